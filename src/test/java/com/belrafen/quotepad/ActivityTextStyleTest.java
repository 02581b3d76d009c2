/*
 * Runs the text style screen from its two callers. From the settings screen, a new default quote
 * style is confirmed and then also written over stored notes' styles; from the note editor, OK
 * returns at once. Styles travel as a delimited string in the textStyle extra both ways, and the
 * tests compare whole strings or single "|" fields. The text-styles purchase gates the settings
 * entry, so the tests that need it grant it through BillingStandIn and call
 * ActivityPremium.verifyPurchases; BillingStandIn is cleared around every test. settle must run
 * before any style view is touched.
 */
package com.belrafen.quotepad;

import static com.belrafen.quotepad.SettingsTestUtil.dialog;
import static com.belrafen.quotepad.SettingsTestUtil.idle;
import static com.belrafen.quotepad.SettingsTestUtil.tapInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import billing.BillingStandIn;

/** Text styles (ActivityTextStyle): the defaults from the settings screen, and one note's from the editor. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTextStyleTest {

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        BillingStandIn.clearForTest();
        SettingsTestUtil.holdBackgroundTasks();
    }

    @After
    public void tearDown() {
        BillingStandIn.clearForTest();
    }

    /** Lets the screen's delayed slider and font set-up run. */
    private static void settle() {
        // The first idle runs work already posted, and the one-second advance runs delayed posts
        // up to that time. The last idle runs whatever those delayed posts queued.
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
    }

    @Test
    public void defaultQuoteStyleBehindTheTextStylesPurchase() {
        ActivityConfig config = Robolectric.buildActivity(ActivityConfig.class).setup().get();
        QuoteDatabase db = QuoteDatabase.getInstance(config);
        Note note = new Note();
        note.setTitle("Less is more");
        note.setCategory(QuoteCache.getById((int) db.saveCategory(new Category("Work", 0, 3))));
        // The note starts with its own style, different from the one written later, so the final
        // assertion proves it was overwritten.
        note.setQuoteBgSpec("1|5|3|1|-1;1|5");
        QuoteCache.load(db);
        long noteId = db.insertNote(config, note);
        // Opens the quote options section, where the default style row is.
        config.findViewById(R.id.config_quote_options).performClick();

        // without the purchase: the premium offer
        config.findViewById(R.id.default_style_quote_text).performClick();
        // Without the purchase, the row shows an offer dialog and starts nothing.
        assertNotNull(dialog(config, "DialogConfirm"));
        assertNull(shadowOf(config).getNextStartedActivity());
        dialog(config, "DialogConfirm").dismiss();
        // The offer is dismissed and the looper idled, so the next click is not answered by the
        // old dialog.
        idle();

        BillingStandIn.grantForTest("p_qp_text_styles", "token-1");
        ActivityPremium.verifyPurchases(config);
        config.findViewById(R.id.default_style_quote_text).performClick();
        // The request intent is reused both to build the style screen and in receiveResult, so the
        // result reaches the settings screen as an answer to this request.
        ShadowActivity.IntentForResult request = shadowOf(config).getNextStartedActivityForResult();
        assertEquals(ActivityTextStyle.class.getName(), request.intent.getComponent().getClassName());
        // The current default style is handed in as the starting point.
        assertEquals(AppSettings.quoteStyle, request.intent.getStringExtra("textStyle"));

        // the style screen: shadow on, OK, confirm the overwrite
        ActivityTextStyle style = Robolectric.buildActivity(ActivityTextStyle.class, request.intent).setup().get();
        settle();
        RecyclerView fonts = style.findViewById(R.id.fonts_list);
        // The list has one row per entry of AppSettings.fontNames.
        assertEquals(AppSettings.fontNames.size(), fonts.getAdapter().getItemCount());
        CheckBox shadow = style.findViewById(R.id.shadow_checkbox);
        assertEquals(false, shadow.isChecked());
        // Clicking the use_shadow row toggles its checkbox.
        style.findViewById(R.id.use_shadow).performClick();
        assertTrue(shadow.isChecked());
        style.findViewById(R.id.button_ok).performClick();
        // Changing the default asks before overwriting, and the screen finishes only after the
        // positive button.
        tapInDialog(style, "DialogConfirm", R.id.dialog_button_positive);
        assertTrue(style.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(style).getResultCode());
        Intent result = shadowOf(style).getResultIntent();
        assertEquals("0|0|1|2|1;2|5", result.getStringExtra("textStyle"));

        // back in the settings: saved as the default, the notes' own quote styles cleared
        shadowOf(config).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals("0|0|1|2|1;2|5", AppSettings.quoteStyle);
        assertEquals("0|0|1|2|1;2|5", PreferenceManager.getDefaultSharedPreferences(config).getString("defaultQuoteStyle", ""));
        // The note's own style has been replaced by the new default.
        assertEquals("0|0|1|2|1;2|5", db.getNote(noteId).getQuoteBgSpec());
    }

    @Test
    public void perNoteStyleFromTheEditor() {
        QuoteDatabase db = QuoteDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Saved with no author, the Work category, no tags and no star.
        long noteId = HomeSteps.saveNote("Less is more", null, "Work", null, false).getNoteId();
        String defaultStyle = AppSettings.quoteStyle;

        // the card's edit button opens the editor on the note
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ActivityEditNote.class);
        edit.putExtra("note_id", noteId);
        ActivityEditNote editor = Robolectric.buildActivity(ActivityEditNote.class, edit).setup().get();
        settle();
        BillingStandIn.grantForTest("p_qp_text_styles", "token-1");
        // The purchase is granted after the editor is built but before the style button is
        // clicked.
        ActivityPremium.verifyPurchases(editor);
        editor.findViewById(R.id.quote_style).performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(ActivityTextStyle.class.getName(), request.intent.getComponent().getClassName());

        // no overwrite question for one note: OK returns at once
        ActivityTextStyle style = Robolectric.buildActivity(ActivityTextStyle.class, request.intent).setup().get();
        settle();
        style.findViewById(R.id.use_shadow).performClick();
        style.findViewById(R.id.button_ok).performClick();
        // For one note there is no overwrite question, so no confirm dialog exists.
        assertNull(dialog(style, "DialogConfirm"));
        assertEquals(Activity.RESULT_OK, shadowOf(style).getResultCode());
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(style).getResultIntent());

        // The editor's OK saves the note, and settle lets that save run before the database is
        // read.
        editor.findViewById(R.id.button_ok).performClick();
        settle();
        assertEquals("0|0|1|2|1;2|5", db.getNote(noteId).getQuoteBgSpec());
        // A per-note style leaves the default untouched.
        assertEquals(defaultStyle, AppSettings.quoteStyle);
    }

    @Test
    public void googleFontPreviewAndDownload() {
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivityTextStyle.class).putExtra("textStyle", AppSettings.quoteStyle);
        ActivityTextStyle style = Robolectric.buildActivity(ActivityTextStyle.class, open).setup().get();
        settle();
        RecyclerView fonts = style.findViewById(R.id.fonts_list);
        // The index in fontNamesRef is used as the list position, so the list rows follow
        // fontNamesRef's order.
        int lobster = AppSettings.fontNamesRef.indexOf("Lobster");
        fonts.scrollToPosition(lobster);
        settle();
        android.view.View row = fonts.getLayoutManager().findViewByPosition(lobster);
        // The first row has no preview button, unlike the Lobster row used below.
        assertEquals(android.view.View.GONE, fonts.getChildAt(0).findViewById(R.id.button_preview).getVisibility());

        // a Google font that is not on the device: preview opens its page, download asks the font provider
        row.findViewById(R.id.button_preview).performClick();
        // Preview opens the font's specimen page, built from its name, as a view intent.
        assertEquals("https://fonts.google.com/specimen/Lobster", shadowOf(style).getNextStartedActivity().getDataString());
        row.findViewById(R.id.button_download).performClick();
        // the request runs on the screen's "fonts" thread, then answers on the main thread
        for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) {
            if ("fonts".equals(looper.getThread().getName())) shadowOf(looper).idle();
        }
        settle();
        // no Google font provider on this machine: the row says so
        assertEquals("error", ((android.widget.TextView) row.findViewById(R.id.font_name)).getText().toString());
    }

    @Test
    public void okWithoutChangeCancelsAndBoldAloneIsAChange() {
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
        // Builds both screens from the same intent, so both start from the same style.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivityTextStyle.class).putExtra("textStyle", "0|0|1|0|-1;1|5");
        ActivityTextStyle unchanged = Robolectric.buildActivity(ActivityTextStyle.class, open).setup().get();
        settle();
        unchanged.findViewById(R.id.button_ok).performClick();
        // OK with nothing changed returns RESULT_CANCELED rather than the same string.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());

        ActivityTextStyle bold = Robolectric.buildActivity(ActivityTextStyle.class, open).setup().get();
        settle();
        bold.findViewById(R.id.bold_checkbox).performClick();
        bold.findViewById(R.id.button_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(bold).getResultCode());
        // Bold alone changes field index 3 to "1", which makes it a change.
        assertEquals("1", shadowOf(bold).getResultIntent().getStringExtra("textStyle").split("\\|")[3]);
    }

    @Test
    public void textColourAfterADismissedShadowPickerGoesToTheText() {
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivityTextStyle.class).putExtra("textStyle", "0|0|1|0|1;1|5");
        ActivityTextStyle style = Robolectric.buildActivity(ActivityTextStyle.class, open).setup().get();
        settle();
        // Opens the shadow colour picker and dismisses it with the negative button.
        style.findViewById(R.id.shadow_color).performClick();
        tapInDialog(style, "DialogColorPicker", R.id.dialog_button_negative);
        style.findViewById(R.id.color).performClick();
        android.widget.GridView grid = dialog(style, "DialogColorPicker").findViewById(R.id.dialog_edit_cat_color_picker);
        // Clicks grid item 5, passing 5 as both position and id.
        grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
        tapInDialog(style, "DialogColorPicker", R.id.dialog_button_positive);
        style.findViewById(R.id.button_ok).performClick();
        // Only field index 2 changed, from 1 to 5, and the part after ";" is as it was. The picked
        // colour reached the text, not the shadow whose picker was dismissed.
        assertEquals("0|0|5|0|1;1|5", shadowOf(style).getResultIntent().getStringExtra("textStyle"));
    }
}
