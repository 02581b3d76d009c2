/*
 * Follows the rating question across screens. A stored rateDate makes the list report
 * ratePromptDue, and a note is then saved in ActivityEditNote while the list is paused. On resume
 * the list shows DialogRateApp. Choosing love and then rate opens the store link through the
 * registered handler and closes the dialog.
 */
package com.belrafen.quotepad;

import static com.belrafen.quotepad.SettingsTestUtil.dialog;
import static com.belrafen.quotepad.SettingsTestUtil.idle;
import static com.belrafen.quotepad.SettingsTestUtil.installHandler;
import static com.belrafen.quotepad.SettingsTestUtil.tapInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.belrafen.quotepad.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The "how do you like it" question that follows a saved note once the rating date is due. */
@RunWith(RobolectricTestRunner.class)
public class RateAppDialogTest {

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        SettingsTestUtil.holdBackgroundTasks();
    }

    @Test
    public void afterSavingANoteTheRatingQuestionLeadsToTheStore() {
        // commit writes synchronously, so the list built next reads the stored rateDate.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("rateDate", 20000101).commit();
        String store = "market://details?id=" + RuntimeEnvironment.getApplication().getPackageName();
        installHandler(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), "com.android.vending");
        ActivityController<ActivityList> list = Robolectric.buildActivity(ActivityList.class).setup();
        idle();
        // The list must already treat the prompt as due before any note is saved.
        assertTrue(AppSettings.ratePromptDue);

        // a note is added from the list
        list.pause();
        // The editor is built after the list is paused, following the device's order; the question
        // only appears once the list resumes.
        ActivityEditNote editor = Robolectric.buildActivity(ActivityEditNote.class).setup().get();
        idle();
        ((EditText) editor.findViewById(R.id.quote_text)).setText("Less is more");
        editor.findViewById(R.id.button_ok).performClick();
        idle();
        list.resume();

        // SettingsTestUtil.dialog returns the Dialog itself, so its views are looked up directly.
        Dialog rate = dialog(list.get(), "DialogRateApp");
        assertNotNull(rate);
        rate.findViewById(R.id.rate_expect_love).performClick();
        assertEquals(3, AppSettings.lastRating);
        assertEquals(View.VISIBLE, rate.findViewById(R.id.rate_love_box).getVisibility());
        tapInDialog(list.get(), "DialogRateApp", R.id.dialog_feedback_button_rate);

        // The store intent is taken from the application's shadow rather than from the list's.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(store, opened.getDataString());
        // After rate is tapped the dialog is no longer showing.
        assertFalse(rate.isShowing());
    }
}
