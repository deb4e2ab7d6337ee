/*
 * Drives the purchase screen under Robolectric against a billing connection built in the test,
 * with the application's static product and config lists cleared and the subscription ids stored
 * in preferences. One test checks the product rows, then checks that an upgrade tap without a
 * completed purchase leaves premium false and the config list empty, and that the terms text opens
 * a web page. The other checks that a blank id string disables the upgrade button.
 */
package com.pelrizo.IAB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import billing.PurchaseDates;

import com.pelrizo.Ads.SplashActivity;
import com.pelrizo.R;
import com.pelrizo.core.ICSOpenVPNApplication;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    @Test
    public void listsProductsAndUpgradeEndsUnpaid() {
        ICSOpenVPNApplication.productList.clear();
        ICSOpenVPNApplication.configList.clear();
        // The stored ids have a space after the comma, yet the second row must read exactly
        // vpn_yearly below.
        ICSOpenVPNApplication.prefs.edit().putString("subscriptionIds", "vpn_monthly, vpn_yearly").commit();
        // The store connection as SplashActivity.applyRemoteConfig makes it, SplashActivity listening.
        ICSOpenVPNApplication.consentInfo = new PurchaseDates(RuntimeEnvironment.getApplication(), "key")
                .setProductIds(Arrays.asList("vpn_monthly", "vpn_yearly")).build().start();
        // The listener is a SplashActivity that was built but never created, so any callback
        // reaching it runs without its views set up.
        ICSOpenVPNApplication.consentInfo.setListener(Robolectric.buildActivity(SplashActivity.class).get());
        shadowOf(Looper.getMainLooper()).idle();

        PurchaseActivity activity = Robolectric.setupActivity(PurchaseActivity.class);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // A RecyclerView places no child views until it is measured and laid out; the 1000 by 2000
        // bounds leave room for both rows, so getChildCount sees two.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getChildCount());
        assertEquals("vpn_yearly", ((TextView) list.getChildAt(1)).getText().toString());

        list.getChildAt(1).performClick();
        activity.findViewById(R.id.upgradeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The default of true makes the check strict: it passes only if false was actually stored.
        assertFalse(ICSOpenVPNApplication.prefs.getBoolean("premium", true));
        assertTrue(ICSOpenVPNApplication.configList.isEmpty());

        activity.findViewById(R.id.termsTextView).performClick();
        assertEquals("https://vpn-provider.example/tos.html", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void upgradeIsDisabledWithoutSubscriptionIds() {
        // A lone space counts as no ids, so a value that is blank once trimmed must disable the
        // button.
        ICSOpenVPNApplication.prefs.edit().putString("subscriptionIds", " ").commit();
        PurchaseActivity activity = Robolectric.setupActivity(PurchaseActivity.class);
        assertFalse(activity.findViewById(R.id.upgradeButton).isEnabled());
    }
}
