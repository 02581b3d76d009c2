/*
 * Robolectric tests that drive ActivityConfig through its rows and dialogs. Each test checks three
 * things: the in-memory AppSettings value, the stored default preference, and the screen that
 * follows, such as a recreated activity, a started intent or a toast. setUp resets the shared test
 * state and BillingStandIn, holds background tasks and builds a resumed ActivityConfig. Tests that
 * need a paid option call buy first, so the same row can be checked with and without the purchase.
 * SettingsTestUtil looks up dialogs by tag and runs pending main-looper work.
 */
package com.belrafen.quotepad;

import static com.belrafen.quotepad.SettingsTestUtil.dialog;
import static com.belrafen.quotepad.SettingsTestUtil.idle;
import static com.belrafen.quotepad.SettingsTestUtil.tapInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.belrafen.quotepad.model.Category;
import com.belrafen.quotepad.model.Note;
import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.QuoteCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

import billing.BillingStandIn;

/** The settings screen (ActivityConfig) as the menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityConfigTest {

    /**
     * Kept so tests can fetch the activity again after a recreate and see whether it is a new
     * instance.
     */
    private ActivityController<ActivityConfig> controller;
    private ActivityConfig config;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so the screen starts from a clean TestState and no
        // purchases.
        TestState.reset();
        BillingStandIn.clearForTest();
        SettingsTestUtil.holdBackgroundTasks();
        // setup() runs the activity through create, start and resume, so its rows can be clicked
        // straight away.
        controller = Robolectric.buildActivity(ActivityConfig.class).setup();
        config = controller.get();
    }

    @After
    public void tearDown() {
        BillingStandIn.clearForTest();
        // Clears the purchases and restores the US default locale after every test, so neither
        // carries into the next one.
        Locale.setDefault(Locale.US);
    }

    private void buy(String product) {
        // Example: buy("p_qp_colors") grants that product with the token "token-p_qp_colors";
        // verifyPurchases then makes the purchase known to the app before any row is tapped.
        BillingStandIn.grantForTest(product, "token-" + product);
        ActivityPremium.verifyPurchases(config);
    }

    /** Taps option index of the OptionsDialog the row opened. */
    private void pickOption(int index) {
        RadioGroup options = dialog(config, "DialogOptions").findViewById(R.id.radio_group);
        // The index is the RadioGroup child position; idle then runs the work the click posted, so
        // the setting is applied before the asserts.
        options.getChildAt(index).performClick();
        idle();
    }

    /** Taps the theme at position in the colour theme dialog's grid. */
    private void pickTheme(int position) {
        GridView grid = dialog(config, "DialogColorTheme").findViewById(R.id.dialog_theme_picker);
        // The adapter builds a fresh item view, and the grid click is sent for that position with
        // id 0.
        View item = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(item, position, 0);
    }

    @Test
    public void colourThemeWithoutPurchaseOffersPremium() {
        // Saved first so the test can show that the theme stayed the same when no purchase is
        // held.
        int theme = AppSettings.theme;
        config.findViewById(R.id.config_theme).performClick();
        pickTheme(2);
        tapInDialog(config, "DialogColorTheme", R.id.dialog_button_positive);

        assertEquals(theme, AppSettings.theme);
        // Without the colours purchase the choice is not applied; a confirm dialog offers the
        // premium screen instead.
        assertNotNull(dialog(config, "DialogConfirm"));
        tapInDialog(config, "DialogConfirm", R.id.dialog_button_positive);
        Intent premium = shadowOf(config).getNextStartedActivity();
        assertEquals(ActivityPremium.class.getName(), premium.getComponent().getClassName());
        // FROM_DIALOG tells ActivityPremium it was opened from this confirm dialog.
        assertTrue(premium.getBooleanExtra("FROM_DIALOG", false));
    }

    @Test
    public void colourThemeWithPurchaseApplies() {
        buy("p_qp_colors");
        config.findViewById(R.id.config_theme).performClick();
        pickTheme(2); // color3green
        tapInDialog(config, "DialogColorTheme", R.id.dialog_button_positive);

        assertEquals(R.style.color3green, AppSettings.theme);
        // Reading with default 0 proves the value was written, not merely defaulted.
        assertEquals(R.style.color3green, PreferenceManager.getDefaultSharedPreferences(config).getInt("theme", 0));
        assertNull(dialog(config, "DialogConfirm"));
        // the screen is built again in the new theme
        ActivityConfig recreated = controller.get();
        // After the recreate, the controller hands out a new instance, which is how the test sees
        // the rebuild.
        assertNotSame(config, recreated);
        assertEquals(R.style.color3green, recreated.lastThemeRes);
    }

    @Test
    public void colourSchemeDarkRecreatesTheScreen() {
        config.findViewById(R.id.config_color_scheme).performClick();
        // Index 2 of the colour scheme options is the dark choice; it changes AppSettings, the
        // night mode of AppCompatDelegate and the stored value together.
        pickOption(2);

        assertEquals(2, AppSettings.colorScheme);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(AppSettings.isDarkTheme);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(config).getInt("colorScheme", 0));
        ActivityConfig recreated = controller.get();
        assertNotSame(config, recreated);
        // The label is read from the rebuilt instance, because the old one is no longer shown.
        assertEquals("Dark", ((TextView) recreated.findViewById(R.id.config_color_scheme_option)).getText().toString());
    }

    @Test
    public void appLanguageChangeRestartsAndScreensRecreate() throws Exception {
        // The menu is paused before the change so the test can check it is marked when it resumes.
        ActivityController<ActivityMenu> menuController = Robolectric.buildActivity(ActivityMenu.class).setup().pause();
        ActivityMenu menu = menuController.get();
        config.findViewById(R.id.config_lang).performClick();
        pickOption(3); // Français

        assertEquals("fr", AppSettings.langCode);
        assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(config).getString("langCode", ""));
        // The language change restarts the app through ActivityLauncher instead of only recreating
        // this screen.
        Intent restart = shadowOf(config).getNextStartedActivity();
        assertEquals(ActivityLauncher.class.getName(), restart.getComponent().getClassName());
        // a screen opened before the change is rebuilt when it comes back
        assertTrue(menu.isUpToDate);
        menuController.resume();
        // isUpToDate is still true while the menu is paused and turns false on resume, which shows
        // a stale screen is found on return.
        assertFalse(menu.isUpToDate);

        // the app's next start shows its screens in French; English brings English back
        TestState.reset();
        ActivityConfig french = Robolectric.buildActivity(ActivityConfig.class).setup().get();
        assertNotNull(EditorSteps.withText(french.findViewById(R.id.config_theme), "Thème de couleurs"));
        assertNotNull(EditorSteps.withText(french.findViewById(R.id.config_lang), "Langue"));
        french.findViewById(R.id.config_lang).performClick();
        ((RadioGroup) dialog(french, "DialogOptions").findViewById(R.id.radio_group)).getChildAt(1).performClick();
        TestState.reset();
        ActivityConfig english = Robolectric.buildActivity(ActivityConfig.class).setup().get();
        assertNotNull(EditorSteps.withText(english.findViewById(R.id.config_theme), "Colour theme"));
    }

    @Test
    public void dateDisplayOptions() {
        config.findViewById(R.id.config_quote_options).performClick();
        View withTime = config.findViewById(R.id.date_with_time);
        View timeFormat = config.findViewById(R.id.time_format);
        // The with-time row stays hidden until the date is shown, and the time-format row stays
        // hidden until the time is shown too.
        assertEquals(View.GONE, withTime.getVisibility());

        config.findViewById(R.id.show_quote_date).performClick();
        assertTrue(AppSettings.showNoteDate);
        assertTrue(((CheckBox) config.findViewById(R.id.show_quote_date_checkbox)).isChecked());
        assertEquals(View.VISIBLE, withTime.getVisibility());
        assertEquals(View.GONE, timeFormat.getVisibility());

        withTime.performClick();
        assertTrue(AppSettings.showDateWithTime);
        assertEquals(View.VISIBLE, timeFormat.getVisibility());
        timeFormat.performClick();
        // One tap on the time format turns 24-hour time off, so its default is on.
        assertFalse(AppSettings.time24h);
        assertFalse(((CheckBox) config.findViewById(R.id.time_format_checkbox)).isChecked());
        // Reading with default true proves false was stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(config).getBoolean("time24h", true));

        // Turning the date off hides both dependent rows again, whatever their own settings are.
        config.findViewById(R.id.show_quote_date).performClick();
        assertFalse(AppSettings.showNoteDate);
        assertEquals(View.GONE, withTime.getVisibility());
        assertEquals(View.GONE, timeFormat.getVisibility());
    }

    @Test
    public void shareOptionsBehindTheSharePurchase() {
        config.findViewById(R.id.config_share_options).performClick();
        CheckBox tags = config.findViewById(R.id.config_share_tags_checkbox);
        assertTrue(tags.isChecked());

        config.findViewById(R.id.config_share_tags).performClick();
        // Without the share purchase the tap leaves shareTags on and offers the premium dialog,
        // which is dismissed before buying.
        assertTrue(AppSettings.shareTags);
        assertNotNull(dialog(config, "DialogConfirm"));
        dialog(config, "DialogConfirm").dismiss();
        idle();

        buy("p_qp_share");
        config.findViewById(R.id.config_share_tags).performClick();
        config.findViewById(R.id.config_share_watermark).performClick();
        assertFalse(AppSettings.shareTags);
        assertFalse(tags.isChecked());
        assertFalse(AppSettings.shareWatermark);
        // Default true in the read proves the watermark setting was stored as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(config).getBoolean("shareWatermark", true));
    }

    @Test
    public void thumbnailsCheckReportsDone() {
        config.findViewById(R.id.config_photo_file_options).performClick();
        config.findViewById(R.id.config_thumbs_generate_button).performClick();
        idle();
        // idle lets the thumbnail check finish, so its result toast is shown and the static
        // progressDialog is cleared.
        assertEquals(config.getString(R.string.generate_thumbs_ok), ShadowToast.getTextOfLatestToast());
        assertNull(ActivityConfig.progressDialog);

        // saving thumbnails is kept over a restart of the app
        config.findViewById(R.id.config_thumbs_autosave).performClick();
        assertTrue(AppSettings.saveThumbs);
        AppSettings.installationDate = null;
        // Both values are cleared in memory, so only the stored preference can make saveThumbs
        // true again after loadSettings.
        AppSettings.saveThumbs = false;
        AppSettings.loadSettings(config);
        assertTrue(AppSettings.saveThumbs);
    }

    @Test
    public void deleteDataEmptiesTheDatabase() {
        QuoteDatabase db = QuoteDatabase.getInstance(config);
        Category cat = new Category("Work", 0, 3);
        // saveCategory returns the new row id; QuoteCache.load is needed so getById can find the
        // category for the note.
        cat.setId((int) db.saveCategory(cat));
        QuoteCache.load(db);
        Note note = new Note();
        note.setTitle("Less is more");
        note.setCategory(QuoteCache.getById(cat.getId()));
        db.insertNote(config, note);
        assertEquals(1, db.countNotes());

        config.findViewById(R.id.config_delete_all).performClick();
        // Deleting takes two steps: the checkbox dialog's positive button, then the confirm dialog
        // showing dialog_delete_all.
        tapInDialog(config, "DialogCheckboxes", R.id.dialog_button_positive);
        TextView message = dialog(config, "DialogConfirm").findViewById(R.id.dialog_confirm_msg);
        assertEquals(config.getString(R.string.dialog_delete_all), message.getText().toString());
        tapInDialog(config, "DialogConfirm", R.id.dialog_button_positive);

        assertEquals(0, db.countNotes());
        // After the delete, the category is gone from the cache as well as the notes from the
        // database.
        assertNull(QuoteCache.getById(cat.getId()));
        assertEquals(config.getString(R.string.config_msg_deleted_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editCategoriesListsTheCategories() {
        QuoteDatabase db = QuoteDatabase.getInstance(config);
        int work = (int) db.saveCategory(new Category("Work", 0, 3));
        QuoteCache.load(db);
        config.findViewById(R.id.config_edit_cats).performClick();
        Intent started = shadowOf(config).getNextStartedActivity();
        // Edit categories opens ActivityConfigFrame through the "edit_cats" action, and the test
        // builds that activity from the same intent.
        assertEquals("edit_cats", started.getAction());

        ActivityConfigFrame frame = Robolectric.buildActivity(ActivityConfigFrame.class, started).setup().get();
        idle();
        // Moves the main looper clock on by 100 ms so delayed posts run and the category rows
        // exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View container = frame.findViewById(R.id.config_cat_container);
        // Each category row is tagged "cat" followed by its id.
        ViewGroup button = container.findViewWithTag("cat" + work);
        assertEquals("Work", ((TextView) button.getChildAt(0)).getText().toString());

        // add a category, then rename and recolour it: the row shows it at once and on reopening
        ((View) EditorSteps.withText(container, "+").getParent()).performClick();
        ((EditText) dialog(frame, "DialogNewCat").findViewById(R.id.dialog_edit_cat_name)).setText("Home");
        tapInDialog(frame, "DialogNewCat", R.id.dialog_button_positive);
        ((View) EditorSteps.withText(container, "Home").getParent()).performLongClick();
        ((EditText) dialog(frame, "DialogEditCat").findViewById(R.id.dialog_edit_cat_name)).setText("House");
        GridView colours = dialog(frame, "DialogEditCat").findViewById(R.id.dialog_edit_cat_color_picker);
        // Picks colour item 7 by building its view and clicking position 7 with id 7, which
        // getColorIndex then shows as 7.
        colours.performItemClick(colours.getAdapter().getView(7, null, colours), 7, 7);
        tapInDialog(frame, "DialogEditCat", R.id.dialog_button_positive);
        assertNotNull(EditorSteps.withText(container, "House"));
        assertEquals(7, EditorSteps.category("House").getColorIndex());
        frame.finish();
        // A fresh frame from the same intent shows the renamed category, so the change was stored
        // and not only drawn.
        frame = Robolectric.buildActivity(ActivityConfigFrame.class, started).setup().get();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(EditorSteps.withText(frame.findViewById(R.id.config_cat_container), "House"));
    }

    @Test
    public void tagSuggestionsSettingDecidesHowTheEditorTakesTags() {
        CheckBox box = config.findViewById(R.id.config_tag_suggestions_checkbox);
        // Tag suggestions start on.
        assertTrue(box.isChecked());
        config.findViewById(R.id.config_tag_suggestions).performClick();
        assertFalse(AppSettings.useTagSuggestions);
        assertFalse(box.isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(config).getBoolean("useTagSuggestions", true));

        // off: the tags are typed in the editor, each ended by a comma
        ActivityEditNote editor = EditorSteps.openNew();
        EditorSteps.tap(editor, R.id.quote_tags_edit);
        // With suggestions off, tapping the tag field starts no activity.
        assertNull(shadowOf(editor).getNextStartedActivityForResult());
        ((EditText) editor.findViewById(R.id.quote_tags_edit)).setText("calm,");
        // Typing a comma ends the tag, which then shows as a "#calm" chip in the tag container.
        assertNotNull(EditorSteps.withText(editor.findViewById(R.id.quote_tag_container), "#calm"));

        // on again: tag entry opens the tag search
        config.findViewById(R.id.config_tag_suggestions).performClick();
        assertTrue(AppSettings.useTagSuggestions);
        assertTrue(box.isChecked());
        // A new editor is opened, so it picks up the changed setting.
        editor = EditorSteps.openNew();
        EditorSteps.tap(editor, R.id.quote_tags_edit);
        // With suggestions on, tapping the tag field starts ActivityTagSearch for a result.
        Intent search = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(ActivityTagSearch.class.getName(), search.getComponent().getClassName());
    }
}
