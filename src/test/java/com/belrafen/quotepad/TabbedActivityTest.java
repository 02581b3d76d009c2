package com.belrafen.quotepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the tab bar and Back between the single note and the list. */
@RunWith(RobolectricTestRunner.class)
public class TabbedActivityTest {

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        HomeSteps.inlineTasks();
        HomeSteps.saveNote("Less is more", "Mies", "Quotes", null, false);
    }

    @Test
    public void tabsOpenTheirScreensAndBackReturnsThenLeaves() {
        ActivitySingleNote single = HomeSteps.launch();
        assertTrue(single.findViewById(R.id.tab_single_icon).isEnabled());
        assertFalse(single.findViewById(R.id.tab_list_icon).isEnabled());

        // the current tab starts nothing
        single.findViewById(R.id.tab_single).performClick();
        assertNull(shadowOf(single).getNextStartedActivity());

        single.findViewById(R.id.tab_list).performClick();
        ActivityList list = HomeSteps.follow(single, ActivityList.class);
        assertTrue(list.findViewById(R.id.tab_list_icon).isEnabled());
        assertFalse(list.findViewById(R.id.tab_single_icon).isEnabled());

        list.findViewById(R.id.tab_config).performClick();
        assertEquals(ActivityMenu.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // Back from the list goes to the single note, Back there leaves for the home screen
        list.onBackPressed();
        Intent back = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivitySingleNote.class.getName(), back.getComponent().getClassName());
        single.onBackPressed();
        Intent home = shadowOf(single).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
