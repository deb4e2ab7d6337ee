// Stand-in for the billing connector library (not served here): a subscription offer and its
// phases; without a store there is no price to quote.
package billingmodels;

import java.util.Collections;
import java.util.List;

public class PricingOffer {

    static final String NO_PRICE = "n/a";

    public List getPricingPhases() {
        return Collections.singletonList(new PricingPhase());
    }

    public static class PricingPhase {

        public String getFormattedPrice() {
            return NO_PRICE;
        }
    }
}
