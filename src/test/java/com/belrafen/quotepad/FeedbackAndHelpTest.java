/*
 * Drives the feedback, updates and language-help pages the way a user reaches them. Each test
 * builds ActivityMenu, clicks a row, and opens the Intent that click started as an
 * ActivityConfigFrame through openFromMenu. Outside apps are registered with installHandler before
 * the frame opens. The intents the frame then starts are read back from its Robolectric shadow.
 * setUp resets TestState and holds background tasks for every test, and tearDown restores the
 * default locale that the language test changes.
 */
package com.belrafen.quotepad;

import static com.belrafen.quotepad.SettingsTestUtil.dialog;
import static com.belrafen.quotepad.SettingsTestUtil.idle;
import static com.belrafen.quotepad.SettingsTestUtil.installHandler;
import static com.belrafen.quotepad.SettingsTestUtil.tapInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrafen.quotepad.utils.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

/** Feedback, what's new and language help, opened from the menu tab (ActivityConfigFrame). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackAndHelpTest {

    /**
     * Set by openFromMenu so a test can still inspect the menu after the frame is open;
     * languageHelpPageLeadsToContact reads it.
     */
    private ActivityMenu menu;

    @Before
    public void setUp() throws Exception {
        // Runs before any activity is built, so the menu and frame start from whatever
        // TestState.reset and holdBackgroundTasks set up.
        TestState.reset();
        SettingsTestUtil.holdBackgroundTasks();
    }

    @After
    public void tearDown() {
        // languageHelpPageLeadsToContact switches the JVM default to German. Restoring US here
        // keeps later tests from building their screens in that locale, even when an assertion
        // fails partway through.
        Locale.setDefault(Locale.US);
    }

    /** Opens the menu and taps rowId; returns the frame that row starts, shown. */
    private ActivityController<ActivityConfigFrame> openFromMenu(int rowId) {
        menu = Robolectric.buildActivity(ActivityMenu.class).setup().get();
        menu.findViewById(rowId).performClick();
        // Robolectric only records the start. The recorded Intent is passed to buildActivity, so
        // the frame gets the same action and extras the menu row set.
        Intent started = shadowOf(menu).getNextStartedActivity();
        ActivityController<ActivityConfigFrame> frame = Robolectric.buildActivity(ActivityConfigFrame.class, started).setup();
        // Lets the frame's posted work run so its fragment is in place before callers look up its
        // views.
        idle();
        return frame;
    }

    @Test
    public void rateOpensTheStore() {
        // Built from the app's own package name, so one string serves both the registered handler
        // and the assertion on the started intent.
        String store = "market://details?id=" + RuntimeEnvironment.getApplication().getPackageName();
        // Registering a handler for exactly this VIEW intent gives the frame an app that resolves
        // the store link.
        installHandler(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), "com.android.vending");
        ActivityConfigFrame frame = openFromMenu(R.id.config_feedback).get();
        View loveBox = frame.findViewById(R.id.rate_love_box);
        // The love box stays hidden until an answer is picked.
        assertEquals(View.GONE, loveBox.getVisibility());

        frame.findViewById(R.id.rate_expect_love).performClick();
        // The love answer records rating 3 in AppSettings.lastRating and reveals the box that
        // holds the rate button.
        assertEquals(3, AppSettings.lastRating);
        assertEquals(View.VISIBLE, loveBox.getVisibility());
        frame.findViewById(R.id.dialog_feedback_button_rate).performClick();

        Intent opened = shadowOf(frame).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(store, opened.getDataString());
        // A positive rateDate in the default preferences shows that tapping rate recorded a value;
        // the default of 0 would fail the check.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(frame).getInt("rateDate", 0) > 0);
    }

    @Test
    public void contactOpensEmail() {
        // A mail app. Robolectric resolves the SEND intent itself, not through its mailto: selector.
        installHandler(new Intent(Intent.ACTION_SEND), "com.example.mail");
        ActivityConfigFrame frame = openFromMenu(R.id.config_feedback).get();
        // The "no" answer is the path that makes the contact button visible.
        frame.findViewById(R.id.rate_expect_no).performClick();
        View contact = frame.findViewById(R.id.contact_button);
        assertEquals(View.VISIBLE, contact.getVisibility());

        contact.performClick();
        // Contact first shows DialogEmailInstructions, and only its positive button starts the
        // mail chooser.
        tapInDialog(frame, "DialogEmailInstructions", R.id.dialog_button_positive);

        Intent chooser = shadowOf(frame).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent in EXTRA_INTENT. The selector carries the mailto:
        // scheme, and the first EXTRA_EMAIL address embeds the support code from AppSettings.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("mailto:", email.getSelector().getDataString());
        String address = email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0];
        assertEquals("support+" + AppSettings.getSupportCode(frame) + "@mail.example", address);
    }

    @Test
    public void shareTheAppSendsItsText() {
        installHandler(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.example.chat");
        ActivityConfigFrame frame = openFromMenu(R.id.config_feedback).get();
        frame.findViewById(R.id.dialog_feedback_button_share).performClick();
        // The message is typed into the field inside DialogOptions before the positive button
        // confirms it.
        EditText message = dialog(frame, "DialogOptions").findViewById(R.id.feedback_share_msg);
        message.setText("A good notebook");
        tapInDialog(frame, "DialogOptions", R.id.dialog_button_positive);

        Intent sent = shadowOf(frame).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The sent text is the typed message, a blank line, then the links string formatted with
        // the package name.
        assertEquals("A good notebook\n\n" + frame.getString(R.string.feedback_share_msg_links, frame.getPackageName()),
                sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(frame.getString(R.string.feedback_share_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void updatesPageClearsItsBadge() {
        // commit writes synchronously, so the menu built next reads the flag as true.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("showUpdatesGreenWarning", true).commit();
        ActivityController<ActivityMenu> menuController = Robolectric.buildActivity(ActivityMenu.class).setup();
        ActivityMenu menu = menuController.get();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.updates_warning).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.green_warning).getVisibility());

        menu.findViewById(R.id.menu_updates).performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        // Pausing the menu before the frame is built follows the device's order. Resuming it later
        // makes the menu show the cleared flag.
        menuController.pause();
        ActivityConfigFrame frame = Robolectric.buildActivity(ActivityConfigFrame.class, started).setup().get();
        idle();

        assertTrue(frame.currentFragment instanceof UpdatesFragment);
        assertTrue(frame.findViewById(R.id.updates_contact_button).isShown());
        // The flag must be cleared both in AppSettings and in stored preferences. The default of
        // true passed to getBoolean makes the check fail if the key were removed rather than set
        // to false.
        assertEquals(false, AppSettings.showUpdatesGreenWarning);
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(frame).getBoolean("showUpdatesGreenWarning", true));
        assertEquals(View.GONE, frame.findViewById(R.id.green_warning).getVisibility());
        menuController.resume();
        // The menu hides both badges only once it has been resumed.
        assertEquals(View.GONE, menu.findViewById(R.id.updates_warning).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.green_warning).getVisibility());
    }

    @Test
    public void languageHelpPageLeadsToContact() {
        // The default locale is set before the menu is built. The menu_lang row must still be
        // visible and must lead to LanguageFragment.
        Locale.setDefault(Locale.GERMAN);
        ActivityConfigFrame frame = openFromMenu(R.id.menu_lang).get();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_lang).getVisibility());
        assertTrue(frame.currentFragment instanceof LanguageFragment);

        frame.findViewById(R.id.lang_contact_button).performClick();
        Intent started = shadowOf(frame).getNextStartedActivity();
        // The contact button reopens ActivityConfigFrame itself with the "feedback" action rather
        // than starting an outside app.
        assertEquals(ActivityConfigFrame.class.getName(), started.getComponent().getClassName());
        assertEquals("feedback", started.getAction());
    }

    @Test
    public void fragmentsDoNotPileUpOnResume() {
        ActivityController<ActivityConfigFrame> controller = openFromMenu(R.id.config_feedback);
        // Three pause and resume cycles. Exactly one fragment and one child in frag_container
        // afterwards shows that resuming does not add a fragment each time.
        for (int i = 0; i < 3; i++) {
            controller.pause().resume();
            idle();
        }
        ActivityConfigFrame frame = controller.get();
        assertEquals(1, frame.getSupportFragmentManager().getFragments().size());
        assertEquals(1, ((ViewGroup) frame.findViewById(R.id.frag_container)).getChildCount());
    }
}
