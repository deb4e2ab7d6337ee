// Stand-in for the billing connector library (not served here): the store's answer to a request.
package billingmodels;

public class PurchaseResult {

    public final String message;

    public PurchaseResult(String message) {
        this.message = message;
    }
}
