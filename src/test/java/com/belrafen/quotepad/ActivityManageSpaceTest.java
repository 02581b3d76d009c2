/*
 * Checks the manage-space screen under Robolectric: a saved note, the delete checkboxes, the
 * confirm dialog and the delayed finish. setUp resets TestState and calls
 * SettingsTestUtil.holdBackgroundTasks before any activity is built. The single test then checks
 * three things in order: the note count in the database, the latest toast, and the finishing flag
 * before and after the main looper is advanced.
 */
package com.belrafen.quotepad;

import static com.belrafen.quotepad.SettingsTestUtil.dialog;
import static com.belrafen.quotepad.SettingsTestUtil.tapInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** ActivityManageSpace, as the system's "manage space" button (the manifest's manageSpaceActivity) starts it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityManageSpaceTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from the state TestState.reset sets up.
        TestState.reset();
        SettingsTestUtil.holdBackgroundTasks();
    }

    @Test
    public void deletingTheNotesEmptiesTheDatabase() {
        QuoteDatabase db = QuoteDatabase.getInstance(RuntimeEnvironment.getApplication());
        HomeSteps.saveNote("Less is more", null, "Work", null, false);

        ActivityManageSpace screen = Robolectric.buildActivity(ActivityManageSpace.class).setup().get();
        ViewGroup options = screen.findViewById(R.id.manage_space_container);
        // The screen builds one row per entry of delete_labels, so the row count must match that
        // array's length.
        assertEquals(screen.getResources().getStringArray(R.array.delete_labels).length, options.getChildCount());
        // nothing checked: Delete does nothing
        for (int i = 0; i < options.getChildCount(); i++) {
            // Each checkbox's view tag is its row index, and each click toggles the box. The notes
            // box comes out checked after one more click, so this loop leaves every box unchecked,
            // which is the state the comment above describes.
            options.getChildAt(i).findViewWithTag(i).performClick();
        }
        TextView delete = screen.findViewById(R.id.dialog_button_positive);
        delete.performClick();
        // A null dialog means Delete showed no confirmation at all.
        assertNull(dialog(screen, "DialogConfirm"));

        CheckBox notes = options.getChildAt(0).findViewWithTag(0);
        notes.performClick();
        assertTrue(notes.isChecked());
        delete.performClick();
        TextView message = dialog(screen, "DialogConfirm").findViewById(R.id.dialog_confirm_msg);
        // With only the notes box checked, the confirmation text is dialog_delete_just_db.
        assertEquals(screen.getString(R.string.dialog_delete_just_db), message.getText().toString());
        tapInDialog(screen, "DialogConfirm", R.id.dialog_button_positive);

        assertEquals(0, db.countNotes());
        assertEquals(screen.getString(R.string.config_msg_deleted_ok), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // The screen finishes on a delayed post. It is not finishing right after the toast, and it
        // is finishing once the main looper has advanced 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(screen.isFinishing());
    }
}
