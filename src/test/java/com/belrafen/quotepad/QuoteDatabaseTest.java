/*
 * Exercises QuoteDatabase directly. setUp saves the categories Work and Home, save builds notes
 * the way the editor does, and tagCount and catTotal read the per-category counters back. The
 * counter test moves a note between categories, deletes it, then deletes a category, and after
 * each step checks the note counts and the num column of Tags. The export test checks the CSV
 * lines that exportBackup writes.
 */
package com.belrafen.quotepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.belrafen.quotepad.model.Category;
import com.belrafen.quotepad.model.Label;
import com.belrafen.quotepad.model.Note;
import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.QuoteCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.List;

/** The database jobs as the editor, the list and the backup screen call them. */
@RunWith(RobolectricTestRunner.class)
public class QuoteDatabaseTest {

    private Context context;
    private QuoteDatabase db;
    /**
     * Ids returned by saveCategory. work must come out as 1, because the category-deletion case
     * expects its notes to land there.
     */
    private long work, home;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        context = RuntimeEnvironment.getApplication();
        db = QuoteDatabase.getInstance(context);
        work = db.saveCategory(new Category("Work", 0, 3));
        home = db.saveCategory(new Category("Home", 0, 4));
        AppSettings.loadSettings(context);
    }

    /** Builds and saves a note as the editor's SaveNoteTask does. */
    private Note save(String text, long catId, String tags) {
        Note note = new Note();
        note.setTitle(text);
        note.setAuthor("Ann");
        note.setSource("Book");
        note.setExtraText("");
        // QuoteCache.getById takes an int, so the long id is narrowed.
        note.setCategory(QuoteCache.getById((int) catId));
        note.setTagList(tags);
        for (String tag : note.getTagNames()) note.addLabel(new Label(tag, note.getSafeCategoryId()));
        note.setId(db.insertNote(context, note));
        return db.getNote(note.getNoteId());
    }

    private int tagCount(long catId, String name) {
        // Reads Tags.num for one category and tag name with plain SQL. A missing row counts as 0,
        // so a removed tag row and one whose num fell to 0 look the same.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT num FROM Tags WHERE _idCat = ? AND name = ?",
                new String[]{String.valueOf(catId), name})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    private int catTotal(long catId) {
        // -1 marks a category id the list does not contain.
        for (Category c : db.getCategories(null)) if (c.getId() == catId) return c.getNoteCount();
        return -1;
    }

    @Test
    public void insertReadUpdateAndDeleteKeepTheCounters() {
        Note saved = save("Less is more", work, "|red|blue|");
        assertEquals("Less is more", saved.getTitle());
        assertEquals("Ann", saved.getAuthor());
        assertEquals("Work", saved.getCategory().getName());
        assertEquals(List.of("red", "blue"), saved.getTagNames());
        assertEquals(1, catTotal(work));
        assertEquals(1, tagCount(work, "red"));

        Note edited = db.getNote(saved.getNoteId());
        edited.setCategory(QuoteCache.getById((int) home));
        edited.setTagList("|blue|green|");
        // Moving the note to Home with a new tag list must take red and blue off Work and count
        // blue and green under Home.
        db.updateNote(context, edited);
        assertEquals("Home", db.getNote(saved.getNoteId()).getCategory().getName());
        assertEquals(0, catTotal(work));
        assertEquals(1, catTotal(home));
        assertEquals(0, tagCount(work, "red"));
        assertEquals(0, tagCount(work, "blue"));
        assertEquals(1, tagCount(home, "blue"));
        assertEquals(1, tagCount(home, "green"));

        db.deleteNote(context, db.getNote(saved.getNoteId()));
        assertNull(db.getNote(saved.getNoteId()));
        assertEquals(0, catTotal(home));
        assertEquals(0, tagCount(home, "green"));

        // deleting a category moves its notes, and their tag counts, to the default category 1 (Work)
        Note moved = save("Moved", home, "|red|");
        Category gone = QuoteCache.getById((int) home);
        // A null name passed to updateCategory is the path taken here to delete the category.
        gone.setName(null);
        db.updateCategory(gone);
        // Confirms Work holds id 1, so the moved note must land in Work.
        assertEquals(1, work);
        assertEquals("Work", db.getNote(moved.getNoteId()).getCategory().getName());
        assertEquals(1, tagCount(work, "red"));
    }

    @Test
    public void exportsTheNotesAsCsvWithTheirDates() throws Exception {
        Note first = save("First; line", work, "|red|");
        // GregorianCalendar months start at 0, so month index 0 is exported as 01.
        first.setCreatedTime(new GregorianCalendar(2024, 0, 2, 15, 30).getTimeInMillis());
        db.updateNote(context, first);
        save("Second", home, "|a|b|");
        File csv = new File(context.getCacheDir(), "notes.csv");

        // A completed export is expected to return the string "-1".
        assertEquals("-1", db.exportBackup(context, Uri.fromFile(csv)));

        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals(2, lines.size());
        // The newest note comes first. Its time field, index 6, is copied from the line itself
        // because it depends on when the test runs. Fields are separated by ';', tags are joined
        // with ", ", and the ';' inside the first note's text is written as '_'.
        assertEquals("Second;Ann;Book;Home;a, b;;" + lines.get(0).split(";")[6] + ";", lines.get(0));
        assertEquals("First_ line;Ann;Book;Work;red;;2024/01/02 15:30;", lines.get(1));
    }
}
