// Stand-in for the billing connector library (not served here): an owned product. The store here
// owns none; only a test makes one.
package billingmodels;

public class Purchase {

    private final String productId;
    private final long purchaseTime;
    private boolean acknowledged;

    public Purchase(String productId, long purchaseTime) {
        this.productId = productId;
        this.purchaseTime = purchaseTime;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return "";
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return "";
    }

    public String getPackageName() {
        return "";
    }

    /** 1: purchased. */
    public int getPurchaseState() {
        return 1;
    }

    public int getQuantity() {
        return 1;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void acknowledge() {
        acknowledged = true;
    }
}
