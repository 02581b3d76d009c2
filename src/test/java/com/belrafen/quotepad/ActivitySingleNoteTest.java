/*
 * Drives the one-card random note screen: notes are saved through HomeSteps, then the screen is
 * launched, and the helpers act on the first child of the random_note RecyclerView. setUp calls
 * HomeSteps.inlineTasks, and every swipe ends with HomeSteps.settle, so the screen's loads have
 * run before each assertion. filter opens DialogFilters, applies its steps in the given order and
 * confirms. Step order matters: tapping a category that is already picked drops it.
 */
package com.belrafen.quotepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.quotepad.model.Note;
import com.belrafen.quotepad.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/** Jobs 3 to 6 and 13: the random note card, its swipe, its filter, its tag chips, its delete. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySingleNoteTest {

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        HomeSteps.inlineTasks();
    }

    /**
     * Asserts the recycler is visible first, so a screen showing no results fails here rather than
     * on a null child.
     */
    private static View card(ActivitySingleNote activity) {
        RecyclerView recycler = activity.findViewById(R.id.random_note);
        assertEquals(View.VISIBLE, recycler.getVisibility());
        return recycler.getChildAt(0);
    }

    private static String cardText(ActivitySingleNote activity) {
        return ((TextView) card(activity).findViewById(R.id.cell_quote_text)).getText().toString();
    }

    /** A finger drags the card to the left, across the screen, and lifts. */
    private static void swipe(ActivitySingleNote activity) {
        RecyclerView recycler = activity.findViewById(R.id.random_note);
        // Starts 10 px inside the right edge and 20 px below the card's top, so the drag crosses
        // almost the whole width.
        swipe(recycler, recycler.getWidth() - 10, recycler.getChildAt(0).getTop() + 20);
    }

    /** The same drag, from the middle of the given view: it starts slowly, a few pixels at first. */
    private static void swipe(ActivitySingleNote activity, View from) {
        RecyclerView recycler = activity.findViewById(R.id.random_note);
        // r and v receive the window x,y of the recycler and of the view. Their difference puts
        // the view's middle in recycler coordinates. Example: recycler at (0,200) and an 80×30
        // chip at (40,260) give x = 40+40 = 80 and y = 60+15 = 75.
        int[] r = new int[2], v = new int[2];
        recycler.getLocationInWindow(r);
        from.getLocationInWindow(v);
        swipe(recycler, v[0] - r[0] + from.getWidth() / 2f, v[1] - r[1] + from.getHeight() / 2f);
    }

    private static void swipe(RecyclerView recycler, float x, float y) {
        long t = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The first move is only 12 px, so the view under the finger receives the early moves. The
        // ten moves after it each go one tenth of the width further.
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_MOVE, x - 12, y, 0));
        for (int i = 1; i <= 10; i++) {
            // At i = 10 the finger is a full width left of where it started.
            recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * recycler.getWidth() / 10f, y, 0));
        }
        // Lifts 110 ms after the down event at 10 − width, left of the recycler. HomeSteps.settle
        // then lets the card change finish.
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 10 - recycler.getWidth(), y, 0));
        HomeSteps.settle();
    }

    /** Taps the chip with the given text in the filter dialog's category rows. */
    private static void tapCategory(DialogFragment dialog, String name) {
        // Each row in filter_cats_container holds chips whose first child is the label TextView.
        // The search stops at the first exact text match.
        ViewGroup rows = dialog.getDialog().findViewById(R.id.filter_cats_container);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                ViewGroup chip = (ViewGroup) row.getChildAt(i);
                if (name.equals(((TextView) chip.getChildAt(0)).getText().toString())) {
                    chip.performClick();
                    return;
                }
            }
        }
        // A missing name fails loudly instead of leaving the filter unchanged.
        throw new AssertionError("no category chip " + name);
    }

    /**
     * "star" and "remove" are taken as the two buttons, and any other step is a category name. A
     * category literally called "star" or "remove" cannot be tapped through this helper.
     */
    private static void filter(ActivitySingleNote activity, String... steps) {
        activity.findViewById(R.id.button_filter).performClick();
        DialogFragment dialog = HomeSteps.dialog(activity, "DialogFilters");
        for (String step : steps) {
            if (step.equals("star")) dialog.getDialog().findViewById(R.id.filter_star).performClick();
            else if (step.equals("remove")) dialog.getDialog().findViewById(R.id.filter_remove).performClick();
            else tapCategory(dialog, step);
        }
        // The positive button applies the picked filter and closes the dialog.
        HomeSteps.tapIn(dialog, R.id.dialog_button_positive);
    }

    @Test
    public void cardShowsTheNoteWithItsChipsAndStar() {
        // Tags are stored as a pipe-delimited list. The card shows the category chip, then one
        // "#"-prefixed chip per tag, in stored order.
        HomeSteps.saveNote("Less is more", "Mies", "Quotes", "|red|blue|", true);
        ActivitySingleNote activity = HomeSteps.launch();

        View card = card(activity);
        assertEquals("Less is more", ((TextView) card.findViewById(R.id.cell_quote_text)).getText().toString());
        assertEquals("Mies", ((TextView) card.findViewById(R.id.cell_quote_author)).getText().toString());
        LinearLayout chips = card.findViewById(R.id.cell_quote_cattags_container);
        // For a starred note, the star image comes before the text chips.
        assertTrue(chips.getChildAt(0) instanceof ImageView); // the star
        assertEquals(List.of("Quotes", "#red", "#blue"), HomeSteps.texts(chips));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void posterCardShowsThePictureWithTheTextOverIt() throws Exception {
        // NATIVE graphics mode gives real bitmap decoding, so a pixel read from the drawable has
        // the colour pictureFile wrote.
        File picture = HomeSteps.pictureFile(RuntimeEnvironment.getApplication().getFilesDir(), "sea.png", Color.BLUE);
        HomeSteps.saveNote("The sea", "Homer", "Quotes", null, false, picture.getPath());
        ActivitySingleNote activity = HomeSteps.launch();

        View card = card(activity);
        ImageView image = card.findViewById(R.id.poster_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(Color.BLUE, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5));
        assertEquals("The sea", ((TextView) card.findViewById(R.id.poster_quote_text)).getText().toString());
        assertEquals("Homer", ((TextView) card.findViewById(R.id.poster_quote_author)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.poster_text_container).getVisibility());
        // With a picture, the poster text block is shown and the plain text block is gone.
        assertEquals(View.GONE, card.findViewById(R.id.cell_quote_plain_texts).getVisibility());
    }

    @Test
    public void swipeShowsTheNextNoteAndTheFirstComesBack() {
        HomeSteps.saveNote("First", "", "Quotes", null, false);
        HomeSteps.saveNote("Second", "", "Quotes", null, false);
        ActivitySingleNote activity = HomeSteps.launch();

        String shown = cardText(activity);
        swipe(activity);
        String next = cardText(activity);
        // With two notes, a swipe must show the other one.
        assertNotEquals(shown, next);
        // two notes: the seen one went to the end, so it comes back after the next swipe
        swipe(activity);
        assertEquals(shown, cardText(activity));
    }

    /** On a screen where a swipe starts past 16 px, the chip under the finger sees the first moves. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void swipeFromATagChipShowsTheNextNoteAndOpensNoList() {
        HomeSteps.saveNote("Tagged", "", "Quotes", "|red|", false);
        HomeSteps.saveNote("Other", "", "Quotes", "|blue|", false);
        ActivitySingleNote activity = HomeSteps.launch();
        String shown = cardText(activity);

        // The note is not starred, so child 0 is the category chip and child 1 is the note's only
        // tag chip.
        swipe(activity, ((LinearLayout) card(activity).findViewById(R.id.cell_quote_cattags_container)).getChildAt(1));
        assertNotEquals(shown, cardText(activity));
        // No started activity means the chip's own click did not fire during the drag.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void filterByCategoryThenByStarThenClear() {
        HomeSteps.saveNote("A quote", "", "Quotes", null, false);
        HomeSteps.saveNote("A starred note", "", "Notes", null, true);
        HomeSteps.saveNote("A plain note", "", "Notes", null, false);
        ActivitySingleNote activity = HomeSteps.launch();
        ImageView icon = activity.findViewById(R.id.icon_filter);

        filter(activity, "Quotes");
        assertEquals("A quote", cardText(activity));
        // A filter is active, so the icon was created from ic_filter_on.
        assertEquals(R.drawable.ic_filter_on, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // the dialog opens with Quotes picked: drop it, take starred only
        filter(activity, "Quotes", "star");
        assertEquals("A starred note", cardText(activity));

        filter(activity, "remove");
        // After "remove", the icon goes back to ic_filter.
        assertEquals(R.drawable.ic_filter, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Three swipes over three unfiltered notes: the card stays visible throughout, so nothing
        // was left filtered out.
        swipe(activity);
        swipe(activity);
        swipe(activity);
        // all three come round again
        assertEquals(View.VISIBLE, activity.findViewById(R.id.random_note).getVisibility());
    }

    @Test
    public void tagChipOpensTheListFilteredByThatTag() {
        HomeSteps.saveNote("Tagged", "", "Quotes", "|red|", false);
        HomeSteps.saveNote("Other", "", "Quotes", "|blue|", false);
        ActivitySingleNote activity = HomeSteps.launch();
        String shown = cardText(activity);
        // The first card is random, so the expected tag follows whichever note is shown.
        String tag = shown.equals("Tagged") ? "red" : "blue";

        LinearLayout chips = card(activity).findViewById(R.id.cell_quote_cattags_container);
        // Child 1 is the tag chip after the category chip.
        HomeSteps.touch(chips.getChildAt(1));

        Intent next = shadowOf(activity).peekNextStartedActivity();
        // The list is opened with the tag name, without its "#", as the tagFilter extra.
        assertEquals(tag, next.getStringExtra("tagFilter"));
        ActivityList list = HomeSteps.follow(activity, ActivityList.class);
        RecyclerView recycler = list.findViewById(R.id.quote_list_recycler);
        // Only the note carrying that tag is listed.
        assertEquals(1, recycler.getAdapter().getItemCount());
        assertEquals(shown, ((TextView) recycler.getChildAt(0).findViewById(R.id.list_quote_text)).getText().toString());
    }

    @Test
    public void deleteAsksThenRemovesTheNote() {
        Note note = HomeSteps.saveNote("Going away", "", "Quotes", null, false);
        ActivitySingleNote activity = HomeSteps.launch();

        card(activity).findViewById(R.id.cell_quote_delete).performClick();
        DialogFragment confirm = HomeSteps.dialog(activity, "DialogConfirm");
        HomeSteps.tapIn(confirm, R.id.dialog_button_positive);

        // getNote returns null once the row is deleted.
        assertNull(QuoteDatabase.getInstance(activity).getNote(note.getNoteId()));
        // The deleted note was the only one, so the no-results view replaces the card.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.random_no_results).getVisibility());
    }

    /** Slip: the filter label (randomFilter 1) was written into the SQL clause, so the next load failed. */
    @Test
    public void filterLabelLeavesTheClauseAlone() {
        Note quote = HomeSteps.saveNote("A starred quote", "", "Quotes", null, true);
        HomeSteps.saveNote("A note", "", "Notes", null, false);
        ActivitySingleNote activity = HomeSteps.launch();
        // Sets the category filter straight in AppSettings after launch. The category id is stored
        // as a string.
        AppSettings.randomFilter = 1;
        AppSettings.randomFilterCatIds = String.valueOf(quote.getSafeCategoryId());

        filter(activity, "star");
        // With the category filter on, the message line shows the category's name.
        assertEquals("Quotes", ((TextView) activity.findViewById(R.id.random_msg_text)).getText().toString());
        activity.findViewById(R.id.tab_single).performClick(); // reloads with the same filter
        HomeSteps.settle();
        assertEquals("A starred quote", cardText(activity));
    }
}
