/*
 * Drives the note editor through real taps and typing, using the EditorSteps helpers (freshDevice,
 * setting, openNew, openNote, type, tap, chip, dialog, tapIn, settle) to reach the editor, its
 * dialogs and the database. Each test builds state either in the database or through the settings,
 * then opens the editor, acts on it and checks what was saved. The checks cover the text, author,
 * source, category, tags, star and created time. Category dialogs, the tag search activity and the
 * calendar and typed-date dialogs are each reached from the editor and answered back into it. The
 * date tests go through the calendar's accessibility nodes to pick a day.
 */
package com.belrafen.quotepad;

import static com.belrafen.quotepad.EditorSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.quotepad.model.Category;
import com.belrafen.quotepad.model.Note;
import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The note editor: add, edit, share into, categories, tags and the date. */
@RunWith(RobolectricTestRunner.class)
public class ActivityEditNoteTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from the same fresh device state, so settings and saved notes from one
        // test never reach the next.
        freshDevice();
    }

    /**
     * Reads a saved note's millisecond timestamp back as a local calendar, so hour, minute and day
     * can be asserted in the device's time zone.
     */
    private static Calendar calendarOf(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    @Test
    public void addsANoteWithAllItsFields() {
        setting(32, true); // show the note date
        setting(33, true); // with its time
        setting(39, false); // tags typed, without suggestions
        ActivityEditNote editor = openNew();

        type(editor, R.id.quote_text, "Less is more");
        type(editor, R.id.quote_author, "Mies");
        type(editor, R.id.quote_source, "Interview");
        // The "+" chip opens the new-category dialog. Its positive button creates the category and
        // selects it for this note.
        chip(editor, "+").performClick();
        DialogFragment newCat = dialog(editor, "DialogNewCat");
        ((EditText) newCat.getDialog().findViewById(R.id.dialog_edit_cat_name)).setText("Design");
        tapIn(newCat, R.id.dialog_button_positive);
        EditText tags = editor.findViewById(R.id.quote_tags_edit);
        // A trailing comma turns the typed text into a tag, so each setText adds one tag and the
        // saved order is calm, then bold.
        tags.setText("calm,");
        tags.setText("bold,");
        tap(editor, R.id.star_button);
        // The hours and minutes are typed as text. "05" must parse to minute 5, as the asserts
        // below check.
        type(editor, R.id.note_date_hours, "9");
        type(editor, R.id.note_date_mins, "05");
        tap(editor, R.id.button_ok);

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Note note = lastSaved();
        assertEquals("Less is more", note.getTitle());
        assertEquals("Mies", note.getAuthor());
        assertEquals("Interview", note.getSource());
        assertEquals("Design", note.getCategory().getName());
        assertEquals(Arrays.asList("calm", "bold"), note.getTagNames());
        assertTrue(note.isStarred());
        // The typed 9 and 05 must end up in the stored created time, which only works because
        // settings 32 and 33 show the date and time fields.
        Calendar date = calendarOf(note.getCreatedMillis());
        assertEquals(9, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, date.get(Calendar.MINUTE));
    }

    @Test
    public void emptyTextCannotBeSaved() {
        ActivityEditNote editor = openNew();
        type(editor, R.id.quote_author, "Nobody");
        // Text is typed and then cleared, so the editor sees a change to empty rather than a field
        // that was never touched.
        type(editor, R.id.quote_text, "x");
        type(editor, R.id.quote_text, "");
        tap(editor, R.id.button_ok);

        assertFalse(editor.isFinishing());
        assertEquals(0, db().countNotes());
        // With empty text the OK icon is tinted grey with SRC_ATOP, and the tap neither finishes
        // the editor nor writes a row.
        int grey = ContextCompat.getColor(editor, R.color.colorGris);
        assertEquals(new PorterDuffColorFilter(grey, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) editor.findViewById(R.id.icon_ok)).getColorFilter());
    }

    @Test
    public void editsASavedNote() {
        // Tags are given in the stored form, each name between pipes, which reads back as the
        // single name "latin".
        Note saved = savedNote("Carpe diem", "Work", "|latin|");
        ActivityEditNote editor = openNote(saved.getNoteId());
        assertEquals("Carpe diem", ((TextView) editor.findViewById(R.id.quote_text)).getText().toString());

        type(editor, R.id.quote_text, "Carpe noctem");
        type(editor, R.id.quote_author, "Horace");
        tap(editor, R.id.button_ok);

        assertTrue(editor.isFinishing());
        // Still one note, so saving an opened note updates its row instead of adding a new one,
        // and it keeps the category and tags it was not edited in.
        assertEquals(1, db().countNotes());
        Note note = db().getNote(saved.getNoteId());
        assertEquals("Carpe noctem", note.getTitle());
        assertEquals("Horace", note.getAuthor());
        assertEquals("Work", note.getCategory().getName());
        assertEquals(Arrays.asList("latin"), note.getTagNames());
    }

    @Test
    public void sharedTextBecomesANewNote() {
        // An ACTION_SEND of plain text, aimed at the editor, fills the note text from EXTRA_TEXT.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClass(context(), ActivityEditNote.class)
                .putExtra(Intent.EXTRA_TEXT, "Shared words");
        ActivityEditNote editor = open(share);
        assertEquals("Shared words", ((TextView) editor.findViewById(R.id.quote_text)).getText().toString());

        tap(editor, R.id.button_ok);

        assertEquals("Shared words", lastSaved().getTitle());
        // After saving shared text the editor goes on to the single-note screen instead of only
        // returning a result.
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(ActivitySingleNote.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void renamesRecoloursAndDeletesACategory() {
        // The saved note puts a "Work" category in the database, so the editor shows a chip for it
        // that can be long-pressed.
        savedNote("Carpe diem", "Work", null);
        ActivityEditNote editor = openNew();
        // an added category reloads the cache the chips were built from
        chip(editor, "+").performClick();
        DialogFragment add = dialog(editor, "DialogNewCat");
        ((EditText) add.getDialog().findViewById(R.id.dialog_edit_cat_name)).setText("Home");
        tapIn(add, R.id.dialog_button_positive);

        // A long press on a category chip opens its edit dialog, and settle() lets the dialog show
        // before it is looked up by tag.
        chip(editor, "Work").performLongClick();
        settle();
        DialogFragment edit = dialog(editor, "DialogEditCat");
        ((EditText) edit.getDialog().findViewById(R.id.dialog_edit_cat_name)).setText("Job");
        GridView colours = edit.getDialog().findViewById(R.id.dialog_edit_cat_color_picker);
        // Clicks grid position 9 with id 9, and the test then expects the saved category's colour
        // index to be 9.
        colours.performItemClick(colours.getAdapter().getView(9, null, colours), 9, 9);
        tapIn(edit, R.id.dialog_button_positive);

        assertNotNull(chip(editor, "Job"));
        Category job = category("Job");
        assertEquals(9, job.getColorIndex());

        chip(editor, "Job").performLongClick();
        settle();
        // The edit dialog's neutral button asks for deletion, and deletion only happens after the
        // confirm dialog's positive button.
        tapIn(dialog(editor, "DialogEditCat"), R.id.dialog_button_neutral);
        tapIn(dialog(editor, "DialogConfirmDeleteCat"), R.id.dialog_button_positive);

        assertNull(category("Job"));
        // Deleting the category also removes its chip from the editor's category container.
        assertNull(withText(editor.findViewById(R.id.quote_cat_container), "Job"));
        // its note went to the default category
        assertEquals(1, lastSaved().getSafeCategoryId());
    }

    @Test
    public void tagsComeFromTheTagSearchAndCanBeRemoved() {
        savedNote("Carpe diem", "Work", "|red|blue|");
        ActivityEditNote editor = openNew();
        type(editor, R.id.quote_text, "Tagged");

        // Tapping the tag field starts the tag search for a result instead of accepting typed
        // tags. The started intent is then used to build that activity.
        tap(editor, R.id.quote_tags_edit);
        Intent search = shadowOf(editor).getNextStartedActivityForResult().intent;
        ActivityTagSearch tagSearch = Robolectric.buildActivity(ActivityTagSearch.class, search).setup().get();
        ((EditText) tagSearch.findViewById(R.id.tag_search_field)).setText("re");
        tagSearch.findViewById(R.id.tag_search_results).findViewWithTag("red").performClick();
        ((EditText) tagSearch.findViewById(R.id.tag_search_field)).setText("green");
        tagSearch.findViewById(R.id.tag_search_add).performClick();
        tagSearch.findViewById(R.id.tag_search_ok).performClick();
        // The tag search's result code and intent are handed back to the editor by hand, because
        // Robolectric does not route results between separately built activities.
        shadowOf(editor).receiveResult(search, shadowOf(tagSearch).getResultCode(), shadowOf(tagSearch).getResultIntent());
        settle();

        LinearLayout chips = editor.findViewById(R.id.quote_tag_container);
        assertEquals(Arrays.asList("#red", "#green"), chipTexts(chips));
        ((View) withText(chips, "#red").getParent()).performClick();
        tap(editor, R.id.button_ok);

        assertEquals(Arrays.asList("green"), lastSaved().getTagNames());
    }

    /**
     * Collects each tag chip's label, the first child of every chip.
     */
    private static List<String> chipTexts(ViewGroup chips) {
        List<String> texts = new ArrayList<>();
        // The container's last child is left out of the list, so only the children before it are
        // read as chips.
        for (int i = 0; i < chips.getChildCount() - 1; i++) {
            texts.add(((TextView) ((ViewGroup) chips.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return texts;
    }

    @Test
    public void picksTheDateInTheCalendarAndByTyping() {
        setting(32, true);
        ActivityEditNote editor = openNew();
        type(editor, R.id.quote_text, "Dated");
        TextView shown = editor.findViewById(R.id.note_date_display);

        tap(editor, R.id.note_date_display);
        DialogFragment calendar = dialog(editor, "DialogCalendar");
        Calendar day = Calendar.getInstance();
        // Day 15 is chosen, or 14 when today is the 15th, so the tap always moves the date and the
        // displayed text really changes.
        day.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH) == 15 ? 14 : 15);
        // Picks the day through the calendar's accessibility action, which is the only way this
        // helper clicks a day.
        tapDay(calendar.getDialog().findViewById(R.id.calendar), day);
        tapIn(calendar, R.id.dialog_button_positive);
        // The expected text is the picked day at 00:00, because a day picked in the calendar is
        // expected to carry no time of day.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        assertEquals(AppUtils.formatLongDate(day.getTimeInMillis()), shown.getText().toString());

        tap(editor, R.id.note_date_display);
        // The calendar's neutral button switches to the typed-date dialog.
        tapIn(dialog(editor, "DialogCalendar"), R.id.dialog_button_neutral);
        DialogFragment typed = dialog(editor, "DialogDateInput");
        ((EditText) typed.getDialog().findViewById(R.id.dialog_date_day)).setText("29");
        ((EditText) typed.getDialog().findViewById(R.id.dialog_date_month)).setText("2");
        ((EditText) typed.getDialog().findViewById(R.id.dialog_date_year)).setText("2024");
        tapIn(typed, R.id.dialog_button_positive);
        tap(editor, R.id.button_ok);

        Calendar saved = calendarOf(lastSaved().getCreatedMillis());
        assertEquals(2024, saved.get(Calendar.YEAR));
        assertEquals(Calendar.FEBRUARY, saved.get(Calendar.MONTH));
        assertEquals(29, saved.get(Calendar.DAY_OF_MONTH));
        // the typed way is kept for the next time
        assertEquals(1, AppSettings.dateInputFormat);
    }

    @Test
    public void legacyDatePickerTextButtonOpensTypedEntry() {
        ActivityEditNote editor = openNew();
        // The older date picker is shown on its own with its activity set by hand, then its
        // neutral button must open the same typed-entry dialog.
        DatePickerFragment picker = new DatePickerFragment();
        picker.setActivity(editor);
        picker.show(editor.getSupportFragmentManager(), "DialogOldDatePicker");
        settle();
        ((android.app.AlertDialog) picker.getDialog()).getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        assertNotNull(dialog(editor, "DialogDateInput"));
    }

    /** Taps a day of the calendar as a screen reader user does: the day's own click action. */
    private static void tapDay(CalendarView calendarView, Calendar day) {
        // The day's content description must match this "dd MMMM yyyy" text exactly. That check
        // tells the wanted month apart from neighbouring months that hold the same day number.
        String description = android.text.format.DateFormat.format("dd MMMM yyyy", day).toString();
        // More than one month view can be present, so each one is tried until its node for this
        // day number carries the matching description.
        for (View month : monthViews(calendarView, new ArrayList<>())) {
            AccessibilityNodeProvider days = month.getAccessibilityNodeProvider();
            // The virtual view id used for a day is its day of month, and performAction then uses
            // that same id.
            AccessibilityNodeInfo node = days.createAccessibilityNodeInfo(day.get(Calendar.DAY_OF_MONTH));
            if (node != null && description.contentEquals(node.getContentDescription())) {
                days.performAction(day.get(Calendar.DAY_OF_MONTH), AccessibilityNodeInfo.ACTION_CLICK, null);
                return;
            }
        }
        // Reached only when no month view has a node whose description matches, so a missing day
        // fails the test instead of passing silently.
        throw new AssertionError("no day " + description);
    }

    private static List<View> monthViews(View view, List<View> found) {
        // Month views are found by their simple class name, because the walk searches the
        // calendar's view tree without a public type to match on.
        if (view.getClass().getSimpleName().equals("SimpleMonthView")) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) monthViews(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    @Test
    public void calendarOkWithoutATapKeepsTheNotesDate() {
        setting(32, true);
        Note saved = savedNote("Old one", "Work", null);
        // The note's created time is moved to 3 March 2020, 10:20, and stored before the editor
        // opens it.
        Calendar old = Calendar.getInstance();
        old.set(2020, Calendar.MARCH, 3, 10, 20);
        saved.setCreatedTime(old.getTimeInMillis());
        db().updateNote(context(), saved);
        ActivityEditNote editor = openNote(saved.getNoteId());

        tap(editor, R.id.note_date_display);
        // OK is pressed without tapping a day, and the stored date must stay in 2020 on the 3rd
        // instead of becoming today.
        tapIn(dialog(editor, "DialogCalendar"), R.id.dialog_button_positive);
        tap(editor, R.id.button_ok);

        Calendar date = calendarOf(db().getNote(saved.getNoteId()).getCreatedMillis());
        assertEquals(2020, date.get(Calendar.YEAR));
        assertEquals(3, date.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void twelveHourTimesKeepMidnightAndNoon() {
        setting(32, true);
        setting(33, true);
        setting(34, false); // 12-hour clock
        Note saved = savedNote("At midnight", "Work", null);
        // 00:30 on a 12-hour clock must show as "12". Saving it back must keep hour 0, not turn it
        // into noon.
        Calendar time = Calendar.getInstance();
        time.set(2021, Calendar.JUNE, 1, 0, 30);
        saved.setCreatedTime(time.getTimeInMillis());
        db().updateNote(context(), saved);

        ActivityEditNote editor = openNote(saved.getNoteId());
        assertEquals("12", ((TextView) editor.findViewById(R.id.note_date_hours)).getText().toString());
        tap(editor, R.id.button_ok);
        assertEquals(0, calendarOf(db().getNote(saved.getNoteId()).getCreatedMillis()).get(Calendar.HOUR_OF_DAY));

        // The note is read again so the second half edits its current row. Noon must show the pm
        // label and save back as hour 12.
        saved = db().getNote(saved.getNoteId());
        time.set(Calendar.HOUR_OF_DAY, 12);
        saved.setCreatedTime(time.getTimeInMillis());
        db().updateNote(context(), saved);
        editor = openNote(saved.getNoteId());
        assertEquals(editor.getString(R.string.time_pm), ((TextView) editor.findViewById(R.id.time_am)).getText().toString());
        tap(editor, R.id.button_ok);
        assertEquals(12, calendarOf(db().getNote(saved.getNoteId()).getCreatedMillis()).get(Calendar.HOUR_OF_DAY));
    }
}
