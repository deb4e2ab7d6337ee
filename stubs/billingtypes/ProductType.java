// Stand-in for the billing connector library (not served here): the kinds of product.
package billingtypes;

public enum ProductType {
    SUBS, INAPP, COMBINED
}
