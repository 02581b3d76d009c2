/*
 * Checks the tag picker that the note editor opens. Suggestions are tags already stored in the
 * database, minus those passed in tagString, narrowed by the text in the search field; OK returns
 * the final list as the selectedTags extra. setUp saves a category, loads AppSettings, then saves
 * two notes whose category is looked up through QuoteCache by id.
 */
package com.belrafen.quotepad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belrafen.quotepad.model.Category;
import com.belrafen.quotepad.model.Label;
import com.belrafen.quotepad.model.Note;
import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.QuoteCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The tag picker as the note editor opens it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTagSearchTest {

    private Context context;
    private QuoteDatabase db;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        context = RuntimeEnvironment.getApplication();
        db = QuoteDatabase.getInstance(context);
        // saveCategory returns the new id as a long, which save narrows to int for
        // QuoteCache.getById.
        long work = db.saveCategory(new Category("Work", 0, 3));
        AppSettings.loadSettings(context);
        save("Less is more", work, "|red|blue|");
        save("Carpe diem", work, "|green|");
    }

    private void save(String text, long catId, String tags) {
        Note note = new Note();
        note.setTitle(text);
        note.setCategory(QuoteCache.getById((int) catId));
        note.setTagList(tags);
        // Every tag name in the pipe list is added as a Label carrying the note's category id
        // before the note is inserted.
        for (String tag : note.getTagNames()) note.addLabel(new Label(tag, note.getSafeCategoryId()));
        db.insertNote(context, note);
    }

    /** Clicks the suggestion chip whose tag is the given name. */
    private void pick(ActivityTagSearch activity, String tag) {
        LinearLayout results = activity.findViewById(R.id.tag_search_results);
        for (int i = 0; i < results.getChildCount(); i++) {
            View chip = results.getChildAt(i);
            // Each suggestion chip carries its tag name as its view tag, which is what is compared
            // here rather than its text.
            if (tag.equals(chip.getTag())) {
                chip.performClick();
                return;
            }
        }
        throw new AssertionError("no suggestion " + tag);
    }

    @Test
    public void returnsTheChosenAndPickedTags() {
        Intent intent = new Intent(context, ActivityTagSearch.class)
                .putExtra("tagString", "|red|")
                .putExtra("tagBgColor", 0xFF2196F3);
        ActivityTagSearch activity = Robolectric.buildActivity(ActivityTagSearch.class, intent).setup().get();

        // "red" is already chosen, so only the other two are offered.
        LinearLayout results = activity.findViewById(R.id.tag_search_results);
        // The stored tags are red, blue and green; red is already chosen, which leaves 2.
        assertEquals(2, results.getChildCount());

        ((EditText) activity.findViewById(R.id.tag_search_field)).setText("gr");
        // "gr" matches green only.
        assertEquals(1, results.getChildCount());
        pick(activity, "green");
        ((EditText) activity.findViewById(R.id.tag_search_field)).setText("new one");
        // Add takes the field's text, spaces included, as a new tag.
        activity.findViewById(R.id.tag_search_add).performClick();
        activity.findViewById(R.id.tag_search_ok).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result lists the tags already chosen, then the picked tag, then the added one,
        // joined by "|" with no leading or trailing pipe, unlike the tagString passed in.
        assertEquals("red|green|new one", shadow.getResultIntent().getStringExtra("selectedTags"));
    }
}
