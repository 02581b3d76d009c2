/*
 * Runs the other-apps screen the way the menu opens it, under Robolectric. A stored preference
 * makes the menu show its warning, and the menu's entry starts the screen through the intent that
 * the click produced. The test then checks that opening the screen clears the warning flag and
 * that the grid holds eight apps. It also checks that one grid cell swaps which app panel is
 * shown, and that the panel's button records a rating and starts a view intent for the registered
 * URI.
 */
package com.belrafen.quotepad;

import static com.belrafen.quotepad.SettingsTestUtil.idle;
import static com.belrafen.quotepad.SettingsTestUtil.installHandler;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;

import com.belrafen.quotepad.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The other-apps screen (ActivityDamapio) as the menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDamapioTest {

    @Before
    public void setUp() throws Exception {
        // Shared state is reset before background tasks are held, so no task left over from an
        // earlier test is caught by the hold.
        TestState.reset();
        SettingsTestUtil.holdBackgroundTasks();
    }

    @Test
    public void otherAppsShowOneAppAtATimeAndOpenItsStorePage() {
        // commit() writes synchronously, so the menu built on the next lines already reads the
        // warning flag as true.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("showDamapioWarning", true).commit();
        String store = "market://details?id=com.belrafen.quotepad";
        // Registers a handler for exactly this view intent, so the button's launch has an activity
        // to resolve to and can be read back afterwards.
        installHandler(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), "com.android.vending");
        ActivityMenu menu = Robolectric.buildActivity(ActivityMenu.class).setup().get();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.damapio_warning).getVisibility());
        menu.findViewById(R.id.menu_damapio).performClick();

        // The screen is built from the intent the menu click actually started, so it gets the same
        // extras the menu sent.
        ActivityDamapio apps = Robolectric.buildActivity(ActivityDamapio.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        // Held background work runs here, and only after that is the warning flag expected to have
        // been cleared.
        idle();
        assertEquals(false, AppSettings.showDamapioWarning);
        GridView grid = apps.findViewById(R.id.app_grid);
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, apps.findViewById(R.id.app_travelness).getVisibility());

        // Index 4 is the fifth cell. Its tap hides the first app's panel and shows the panel that
        // holds the view tagged "quotepad".
        grid.getChildAt(4).performClick();
        assertEquals(View.GONE, apps.findViewById(R.id.app_travelness).getVisibility());
        View quotepad = apps.findViewById(R.id.app_sile);
        assertEquals(View.VISIBLE, quotepad.getVisibility());
        quotepad.findViewWithTag("quotepad").performClick();

        // The tap stores a rating of 3 and starts one activity, whose data string must equal the
        // URI registered as handled above.
        assertEquals(3, AppSettings.lastRating);
        Intent opened = shadowOf(apps).getNextStartedActivity();
        assertEquals(store, opened.getDataString());
    }
}
