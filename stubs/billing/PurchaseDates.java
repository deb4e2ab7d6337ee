// Stand-in for the billing connector library (not served here): there is no store, so it lists
// the requested product ids, owns nothing and ends every purchase unpaid.
package billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import billingmodels.ProductDetails;
import billingmodels.Purchase;
import billingmodels.PurchaseResult;
import billingtypes.ProductType;

import java.util.ArrayList;
import java.util.List;

public class PurchaseDates {

    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    /** The purchases the store reports as owned: none here; only a test adds one. */
    public static final List<Purchase> owned = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<String> productIds = new ArrayList<>();
    private PurchaseListener listener;

    public PurchaseDates(Context context, String licenseKey) {
    }

    public PurchaseDates setProductIds(List<String> productIds) {
        this.productIds = productIds;
        return this;
    }

    public PurchaseDates build() {
        return this;
    }

    /** Connects later on the main thread, so the listener set after this call hears the answers. */
    public PurchaseDates start() {
        handler.post(() -> {
            List<ProductDetails> products = new ArrayList<>();
            for (String id : productIds) {
                products.add(new ProductDetails(id));
            }
            listener.onProductsFetched(products);
            listener.onPurchaseProductsFetched(ProductType.SUBS, new ArrayList<>(owned));
        });
        return this;
    }

    public void setListener(PurchaseListener listener) {
        this.listener = listener;
    }

    public boolean isPurchased() {
        return !owned.isEmpty();
    }

    /** No store takes the payment: the purchase ends unpaid with a billing error. */
    public void startPurchase(Activity activity, ProductDetails details) {
        handler.post(() -> listener.onBillingError(this, new PurchaseResult("Store not available")));
    }

    /** The longest time left on the given purchases, in ms. */
    public long getDurationMs(List purchases) {
        long left = 0;
        for (Object purchase : purchases) {
            left = Math.max(left, expireTime((Purchase) purchase) - System.currentTimeMillis());
        }
        return left;
    }

    /** Purchase time plus the product's period: 365 days for a yearly id, else 30. */
    public static long expireTime(Purchase purchase) {
        return purchase.getPurchaseTime() + (purchase.getProductId().contains("year") ? 365 : 30) * DAY_MS;
    }

    public static String remainingTime(Purchase purchase) {
        return Math.max(0, (expireTime(purchase) - System.currentTimeMillis()) / DAY_MS) + " days";
    }

    public static String describeExpiry(Purchase purchase) {
        return remainingTime(purchase);
    }
}
