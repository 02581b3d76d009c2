/*
 * Checks that each row of the menu screen starts the expected activity with the expected intent
 * action, and that the language row is hidden. assertOpens clicks a row and takes the next started
 * intent from the activity's shadow, so each call consumes exactly one intent.
 */
package com.belrafen.quotepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The menu tab and what it opens. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMenuTest {

    @Before
    public void setUp() throws Exception {
        TestState.reset();
    }

    /**
     * A null action means the row starts its screen with no action. The two rows that open
     * ActivityConfigFrame are told apart only by their action strings.
     */
    private static void assertOpens(ActivityMenu menu, int rowId, Class<?> screen, String action) {
        menu.findViewById(rowId).performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getAction());
    }

    @Test
    public void menuOpensEachEntry() {
        ActivityMenu menu = Robolectric.buildActivity(ActivityMenu.class).setup().get();

        assertOpens(menu, R.id.config_config, ActivityConfig.class, null);
        assertOpens(menu, R.id.config_feedback, ActivityConfigFrame.class, "feedback");
        assertOpens(menu, R.id.config_premium, ActivityPremium.class, null);
        assertOpens(menu, R.id.menu_damapio, ActivityDamapio.class, null);
        assertOpens(menu, R.id.menu_updates, ActivityConfigFrame.class, "updates");
        // English: no language help row
        assertEquals(View.GONE, menu.findViewById(R.id.menu_lang).getVisibility());
        // After the five rows have each consumed their intent, nothing else may have been started.
        assertNull(shadowOf(menu).getNextStartedActivity());
    }
}
