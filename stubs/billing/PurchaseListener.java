// Stand-in for the billing connector library (not served here): the calls it makes to the app.
package billing;

import billingmodels.Purchase;
import billingmodels.PurchaseResult;
import billingtypes.ProductType;

import java.util.List;

public interface PurchaseListener {

    void onProductsFetched(List productDetailsList);

    void onPurchaseProductsFetched(ProductType productType, List products);

    void onProductsPurchased(List purchases);

    void onPurchaseAcknowledged(Purchase purchase);

    void onPurchaseFailed(Purchase purchase);

    void onBillingError(PurchaseDates billingConnector, PurchaseResult error);
}
