/*
 * Shows one row per product key in AppSettings.purchaseKeys, each with a Buy button, starts the
 * store purchase flow for a key, and keeps the purchase list stored in AppSettings in step with
 * what the store reports as owned. onCreate builds the rows once and tags each one with its key.
 * refreshRows later reads those tags back to enable or disable the buttons, so rows and
 * AppSettings are matched only through that tag. A purchase result comes back through
 * onPurchaseResult. It re-reads owned purchases through the static verifyPurchases before
 * refreshing, and closes the screen when it was opened from a dialog and the product is now
 * recorded.
 */
package com.belrafen.quotepad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrafen.quotepad.utils.AppSettings;

import java.util.Arrays;
import java.util.List;

import billing.BillingStandIn;

/**
 * Premium screen. It lists the products of AppSettings.purchaseKeys, each with a Buy button that
 * starts the store's purchase flow. It is opened from the menu, or with the extra FROM_DIALOG
 * from a PremiumDialog; then a completed purchase goes back to the screen that asked for it.
 */
public class ActivityPremium extends ThemedActivity implements BillingStandIn.PurchaseListener {

    /**
     * Set from the FROM_DIALOG extra in onCreate and again in onNewIntent. When true, a purchase
     * that ends up recorded closes this screen.
     */
    boolean fromDialog;
    /**
     * Holds the product rows in purchaseKeys order. Each child's tag is its product key, and
     * refreshRows relies on that.
     */
    LinearLayout productList;

    // =============================================================================================
    // Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        fromDialog = getIntent().getBooleanExtra("FROM_DIALOG", false);

        // One row per product, tagged with its key
        productList = findViewById(R.id.premium_list);
        for (final String key : AppSettings.purchaseKeys) {
            // The row is inflated without a parent, so its layout params come from addView on the
            // list rather than from the cell's root attributes.
            View row = View.inflate(this, R.layout.cell_premium, null);
            row.setTag(key);
            ((TextView) row.findViewById(R.id.premium_name)).setText(nameRes(key));
            ((TextView) row.findViewById(R.id.premium_desc)).setText(descriptionRes(key));
            // The final loop variable is captured per row, so each button starts the flow for its
            // own product.
            row.findViewById(R.id.premium_buy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BillingStandIn.launchPurchaseFlow(key, ActivityPremium.this);
                }
            });
            productList.addView(row);
        }
        // Sets the owned state before the first onResume, which refreshes again.
        refreshRows();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Started again with REORDER_TO_FRONT: the new start decides where a purchase returns to.
        setIntent(intent);
        // Without this, the flag from the first start would stay. A purchase started later from
        // the menu could then close the screen.
        fromDialog = intent.getBooleanExtra("FROM_DIALOG", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Purchases may have been verified on another screen meanwhile.
        refreshRows();
    }

    /** The end of a purchase flow: only what the store then reports as owned is recorded. */
    @Override
    public void onPurchaseResult(String productId, int responseCode) {
        // A result that arrives while the screen is closing is dropped, so neither the stored
        // purchases nor the rows are touched.
        if (isFinishing()) return;
        if (responseCode == BillingStandIn.OK) {
            // The store's owned list decides what is recorded, not this single result. An OK for a
            // product the store does not yet list as owned leaves it unrecorded and the screen
            // open.
            verifyPurchases(this);
            refreshRows();
            if (fromDialog && AppSettings.isPurchased(productId)) {
                finish();
            }
        } else {
            // Any code other than OK only shows a short message. The stored purchases are left as
            // they were.
            Toast.makeText(this, R.string.premium_not_completed, Toast.LENGTH_SHORT).show();
        }
    }

    // =============================================================================================
    // Purchases

    /**
     * Re-reads the purchases the store reports as owned and records exactly those in AppSettings,
     * then clears the pending checks (needsValidatePurchases, verifyPremium).
     */
    public static void verifyPurchases(Activity activity) {
        // Does nothing for a null or finishing activity. Storage goes through the application
        // context.
        if (activity == null || activity.isFinishing()) return;
        Context context = activity.getApplicationContext();
        // A list view over the array, used only for the contains check below.
        List<String> keys = Arrays.asList(AppSettings.purchaseKeys);
        // Everything stored is cleared first, so a product the store no longer reports disappears.
        // If the query returns nothing, no purchase stays recorded.
        AppSettings.clearPurchases(context);
        for (BillingStandIn.Purchase purchase : BillingStandIn.queryOwnedPurchases()) {
            // Only the app's own products are recorded.
            if (keys.contains(purchase.productId)) {
                AppSettings.addPurchase(context, purchase.productId, purchase.token);
            }
        }
        // The in-memory flag and its stored setting are cleared together, and only when the flag
        // was set.
        if (AppSettings.needsValidatePurchases) {
            AppSettings.needsValidatePurchases = false;
            AppSettings.saveBooleanSetting(context, 14, false);
        }
        // This second stored setting is cleared on every call, whatever the flag.
        AppSettings.saveBooleanSetting(context, 18, false);
    }

    /** Shows each row as owned or to buy. */
    private void refreshRows() {
        // Guards a call made before onCreate has found the list.
        if (productList == null) return;
        for (int i = 0; i < productList.getChildCount(); i++) {
            View row = productList.getChildAt(i);
            // An owned product gets a disabled button with the owned label. Every other product
            // stays buyable.
            boolean owned = AppSettings.isPurchased((String) row.getTag());
            Button buy = row.findViewById(R.id.premium_buy);
            buy.setEnabled(!owned);
            buy.setText(owned ? R.string.premium_owned : R.string.premium_buy);
        }
    }

    /**
     * Maps a product key to its name string. Any key not listed falls to the default and shows the
     * text-styles name rather than failing.
     */
    private static int nameRes(String key) {
        switch (key) {
            case "p_qp_support": return R.string.premium_name_support;
            case "p_qp_pack3": return R.string.premium_name_pack3;
            case "p_qp_pack2": return R.string.premium_name_pack2;
            case "p_qp_pack1": return R.string.premium_name_pack1;
            case "p_qp_backup": return R.string.premium_name_backup;
            case "p_qp_search": return R.string.premium_name_search;
            case "p_qp_colors": return R.string.premium_name_colors;
            case "p_qp_share": return R.string.premium_name_share;
            case "p_qp_online_pictures": return R.string.premium_name_online_pictures;
            default: return R.string.premium_name_text_styles;
        }
    }

    /**
     * Uses the same key set and default as nameRes. A key added to one switch also needs the
     * other, or its name and description will not match.
     */
    private static int descriptionRes(String key) {
        switch (key) {
            case "p_qp_support": return R.string.premium_desc_support;
            case "p_qp_pack3": return R.string.premium_desc_pack3;
            case "p_qp_pack2": return R.string.premium_desc_pack2;
            case "p_qp_pack1": return R.string.premium_desc_pack1;
            case "p_qp_backup": return R.string.premium_desc_backup;
            case "p_qp_search": return R.string.premium_desc_search;
            case "p_qp_colors": return R.string.premium_desc_colors;
            case "p_qp_share": return R.string.premium_desc_share;
            case "p_qp_online_pictures": return R.string.premium_desc_online_pictures;
            default: return R.string.premium_desc_text_styles;
        }
    }
}
