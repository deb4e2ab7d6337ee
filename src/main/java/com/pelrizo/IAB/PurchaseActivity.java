/*
 * Shows the purchase screen, listing the products from ICSOpenVPNApplication.productList through a
 * ProductAdapter in a RecyclerView. When the upgrade button is pressed, the product the user
 * selected is passed to ICSOpenVPNApplication.consentInfo to start a purchase. The button's label
 * depends on the stored "premium" flag. Whether it is enabled depends on the stored subscription
 * ids and on configList. The three underlined text links open external pages through ACTION_VIEW
 * intents, and the back image closes the screen.
 */
package com.pelrizo.IAB;

import app.profile.ProductAdapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrizo.R;
import com.pelrizo.core.ICSOpenVPNApplication;

public class PurchaseActivity extends AppCompatActivity {

    /**
     * Set to the newest instance in onCreate and never cleared here, so it can still point to an
     * activity that has finished.
     */
    public static Activity activity;

    /**
     * Assigned in onCreate before any click listener is attached; onUpgradeClicked reads the
     * current selection from it.
     */
    private ProductAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        activity = this;

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        ImageView backImageView = findViewById(R.id.backImageView);
        TextView manageSubscriptionsTextView = findViewById(R.id.manageSubscriptionsTextView);
        Button upgradeButton = findViewById(R.id.upgradeButton);
        TextView privacyTextView = findViewById(R.id.privacyTextView);
        TextView termsTextView = findViewById(R.id.termsTextView);

        // Only the label follows the premium flag; whether the button can be pressed is decided
        // further down, independently.
        if (ICSOpenVPNApplication.prefs.getBoolean("premium", false)) {
            upgradeButton.setText("Confirm");
        } else {
            upgradeButton.setText("Upgrade to Premium");
        }

        // Underline Privacy Policy
        privacyTextView.setPaintFlags(
                privacyTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG
        );

        // Underline Manage Subscriptions
        manageSubscriptionsTextView.setPaintFlags(
                manageSubscriptionsTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG
        );

        // Underline Terms of Service
        termsTextView.setPaintFlags(
                termsTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG
        );

        adapter = new ProductAdapter(ICSOpenVPNApplication.productList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        backImageView.setOnClickListener(this::onBackClicked);

        manageSubscriptionsTextView.setOnClickListener(this::onManageSubscriptionsClicked);

        privacyTextView.setOnClickListener(this::onPrivacyPolicyClicked);

        termsTextView.setOnClickListener(this::onTermsClicked);

        // The button is disabled when the stored subscription id string is empty or only
        // whitespace, or when configList already holds entries. For example, subscriptionIds "  "
        // disables it, and so does a non-empty configList. Alpha 150 of 255 dims the tint and the
        // text to about 59% opacity.
        if (ICSOpenVPNApplication.prefs.getString("subscriptionIds", "").trim().isEmpty() || !ICSOpenVPNApplication.configList.isEmpty()) {
            upgradeButton.setEnabled(false);
            upgradeButton.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(Color.parseColor("#FF0084FF"), 150)));
            upgradeButton.setTextColor(ColorUtils.setAlphaComponent(Color.WHITE, 150));
        } else {
            upgradeButton.setEnabled(true);
            // The enabled branch replaces the whole background drawable instead of setting a tint.
            upgradeButton.setBackground(getResources().getDrawable(R.drawable.rounded_button_background));
            upgradeButton.setTextColor(Color.WHITE);
        }

        upgradeButton.setOnClickListener(this::onUpgradeClicked);
    }


    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Opens the store's subscription management page in whichever app handles the view intent.
     */
    private void onManageSubscriptionsClicked(View view) {
        String url = "https://play.google.com/store/account/subscriptions";
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void onPrivacyPolicyClicked(View view) {
        String url = "https://vpn-provider.example/privacy-policy.html";
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void onTermsClicked(View view) {
        String url = "https://vpn-provider.example/tos.html";
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void onUpgradeClicked(View v) {
        // A tap does nothing when no product is selected; the selection is read again to get its
        // details.
        if (adapter.getSelectedProduct() != null) {
            ICSOpenVPNApplication.consentInfo.startPurchase(this, adapter.getSelectedProduct().getDetails());
        }
    }
}
