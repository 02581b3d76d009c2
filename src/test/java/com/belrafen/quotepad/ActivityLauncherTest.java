/*
 * Starts the launcher the two ways a user does, from the home screen icon and from the add-note
 * widget. The first start creates the three default categories, finishes the launcher and leads to
 * the single-note screen, which shows its no-results box and a welcome dialog. A second start
 * carrying the widget's extra must go to the editor, pass the extra on, and leave the category
 * count unchanged.
 */
package com.belrafen.quotepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.belrafen.quotepad.model.Category;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job 1: the start from the home screen's icon and from the add-note widget. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // State is reset and tasks run inline before the context is taken, so the database the
        // launcher creates is the one categoryNames() reads.
        TestState.reset();
        HomeSteps.inlineTasks();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Reads category names straight from the database, with null passed to getCategories, so the
     * check does not depend on any screen.
     */
    private List<String> categoryNames() {
        List<String> names = new ArrayList<>();
        for (Category c : QuoteDatabase.getInstance(context).getCategories(null)) names.add(c.getName());
        return names;
    }

    @Test
    public void firstStartMakesTheDefaultCategoriesOnceAndOpensTheSingleNote() {
        Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, ActivityLauncher.class);
        // A MAIN/LAUNCHER intent aimed at the launcher, as the home screen icon sends it.
        ActivityLauncher launcher = HomeSteps.start(ActivityLauncher.class, icon);
        assertTrue(launcher.isFinishing());
        ActivitySingleNote single = HomeSteps.follow(launcher, ActivitySingleNote.class);

        List<String> names = categoryNames();
        // Exactly three categories after the first start, so the count check after the widget
        // start shows that no defaults were created twice.
        assertEquals(3, names.size());
        assertTrue(names.containsAll(List.of("General", "Quotes", "Notes")));
        // an empty notebook: the no-results box and the welcome message
        assertEquals(View.VISIBLE, single.findViewById(R.id.random_no_results).getVisibility());
        HomeSteps.dialog(single, "DialogComment");

        // the widget's "add" goes through the launcher again, into the editor; nothing is added twice
        Intent widget = new Intent(context, ActivityLauncher.class).putExtra("WidgetAddNew", true);
        // The same launcher with the "WidgetAddNew" extra set. It must start the editor and pass
        // the extra through unchanged.
        launcher = HomeSteps.start(ActivityLauncher.class, widget);
        Intent editor = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ActivityEditNote.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getBooleanExtra("WidgetAddNew", false));
        assertEquals(3, categoryNames().size());
    }
}
