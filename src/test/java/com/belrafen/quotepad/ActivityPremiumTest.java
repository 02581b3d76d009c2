/*
 * Exercises ActivityPremium's buy button and its static verifyPurchases against BillingStandIn.
 * BillingStandIn is cleared both before and after every test, so a grant made in one test cannot
 * reach another. The outcome is read from the AppSettings flags and from the default shared
 * preferences, where a product id maps to its token.
 */
package com.belrafen.quotepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.belrafen.quotepad.utils.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import billing.BillingStandIn;

/** The premium screen as the premium dialogs and the menu open it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPremiumTest {

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        BillingStandIn.clearForTest();
    }

    @After
    public void tearDown() {
        BillingStandIn.clearForTest();
    }

    @Test
    public void buyIsAnsweredAsUnpaid() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityPremium.class);
        // FROM_DIALOG is the extra the premium dialogs pass. The second test builds the screen
        // without it.
        intent.putExtra("FROM_DIALOG", true);
        ActivityPremium activity = Robolectric.buildActivity(ActivityPremium.class, intent).setup().get();

        // The buy button lives inside the list row whose view tag is the product id.
        Button buy = activity.findViewById(R.id.premium_list).findViewWithTag("p_qp_search").findViewById(R.id.premium_buy);
        buy.performClick();
        // Lets the purchase answer that was posted to the main looper run before anything is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AppSettings.searchPurchased);
        assertFalse(AppSettings.isPurchased("p_qp_search"));
        // An empty string means no token was stored under the product id key.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("p_qp_search", ""));
        assertEquals(activity.getString(R.string.premium_not_completed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The button stays enabled after the failed purchase, so buying can be tried again.
        assertTrue(buy.isEnabled());
    }

    @Test
    public void grantedPurchaseUnlocksFeatureOnVerify() {
        ActivityPremium activity = Robolectric.buildActivity(ActivityPremium.class).setup().get();
        assertFalse(AppSettings.searchPurchased);

        BillingStandIn.grantForTest("p_qp_search", "token-1");
        // verifyPurchases turns the granted product into its AppSettings flag and stores the token
        // under the product id. Only the search flag changes; the backup flag stays false.
        ActivityPremium.verifyPurchases(activity);

        assertTrue(AppSettings.searchPurchased);
        assertFalse(AppSettings.backupPurchased);
        assertEquals("token-1", PreferenceManager.getDefaultSharedPreferences(activity).getString("p_qp_search", ""));
    }
}
