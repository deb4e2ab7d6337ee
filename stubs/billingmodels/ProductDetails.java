// Stand-in for the billing connector library (not served here): a product the store lists, named
// by its id; without a store there is no price to quote.
package billingmodels;

import billingtypes.ProductType;

import java.util.Collections;
import java.util.List;

public class ProductDetails {

    private final String productId;

    public ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public ProductType getProductType() {
        return ProductType.SUBS;
    }

    public List getSubscriptionOffers() {
        return Collections.singletonList(new PricingOffer());
    }

    public String getOneTimePrice() {
        return PricingOffer.NO_PRICE;
    }

    /** The store's record of the product that startPurchase takes: here the product itself. */
    public ProductDetails getDetails() {
        return this;
    }
}
