/*
 * Checks the screen that lists stored picture grants. setUp saves one note in a Work category and
 * stores one gallery-picture grant row for it in UriPermissions. The test opens
 * ActivityUriPermits, reads the single row it shows, taps release, and expects the list, the
 * layout and the table all to be empty.
 */
package com.belrafen.quotepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.quotepad.model.Attachment;
import com.belrafen.quotepad.model.Category;
import com.belrafen.quotepad.model.Note;
import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.QuoteCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The picture grants screen as CloneConfirmDialog's See more opens it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityUriPermitsTest {

    private Context context;
    private QuoteDatabase db;

    @Before
    public void setUp() throws Exception {
        // TestState.reset runs before anything touches the database or settings, so this test's
        // rows are the only ones it counts on.
        TestState.reset();
        context = RuntimeEnvironment.getApplication();
        db = QuoteDatabase.getInstance(context);
        long work = db.saveCategory(new Category("Work", 0, 3));
        AppSettings.loadSettings(context);

        Note note = new Note();
        note.setTitle("Sunset at sea");
        // The saved id is narrowed to int because QuoteCache looks categories up by int.
        note.setCategory(QuoteCache.getById((int) work));
        long noteId = db.insertNote(context, note);
        // As SaveNoteTask stores the grant of a picked gallery picture.
        Attachment media = new Attachment("content://media/external/images/media/42", Attachment.noteTableId, -1, 10);
        // The note id and table id tie this grant row to the note saved above, so the screen can
        // show that note's title beside the picture.
        media.setNoteId(noteId);
        media.setTableId(Attachment.noteTableId);
        db.insertUriPermission(media);
    }

    /**
     * Counts UriPermissions rows with a raw query, bypassing the screen, so the release is checked
     * in storage as well as on screen; COUNT(*) always yields exactly one row, so moveToFirst
     * needs no check.
     */
    private int storedRows() {
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM UriPermissions", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void listsAGrantAndReleasesIt() {
        ActivityUriPermits activity = Robolectric.buildActivity(ActivityUriPermits.class).setup().get();
        // Idling the main looper runs the work the activity posted while starting, so the list is
        // filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.uri_permits_list);

        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("Sunset at sea", ((TextView) row.findViewById(R.id.note_title)).getText().toString());
        // The file name shown is the last path segment of the grant's URI, here 42.
        assertEquals("42", ((TextView) row.findViewById(R.id.file_name)).getText().toString());

        activity.findViewById(R.id.uri_permits_release).performClick();
        // The release posts its work too, so the looper is idled again before checking.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, list.getAdapter().getItemCount());
        // Both the adapter count and the laid-out child count are checked, so a stale row left on
        // screen also fails.
        assertEquals(0, list.getChildCount());
        assertTrue(activity.findViewById(R.id.uri_permits_empty).isShown());
        assertEquals(0, storedRows());
    }
}
