/*
 * Exercises the note list opened from the single-note screen's list tab. Notes are saved through
 * HomeSteps, then the RecyclerView's adapter count and its laid-out rows are read to check paging,
 * section headers, row expansion, the five sort orders, folding, search and filtering. It also
 * checks deleting a row and that a reload keeps the current filter. Search depends on a purchase
 * granted through BillingStandIn, which is cleared around every test so one grant cannot reach
 * another test. The heads() helper turns the visible headers and rows into one string, so a whole
 * ordering can be asserted in a single line.
 */
package com.belrafen.quotepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.quotepad.model.Note;
import com.belrafen.quotepad.utils.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import billing.BillingStandIn;

/** Jobs 7 to 10 and 13: the list, its pages, sections, sort, search, filter and delete. */
@RunWith(RobolectricTestRunner.class)
public class ActivityListTest {

    @Before
    public void setUp() throws Exception {
        // Tasks run inline, so loads started by a click have finished by the time the next assert
        // reads the views.
        TestState.reset();
        HomeSteps.inlineTasks();
        BillingStandIn.clearForTest();
    }

    @After
    public void tearDown() {
        BillingStandIn.clearForTest();
    }

    /** The list as the user opens it: the app's icon, then the list tab. */
    private static ActivityList openList() {
        // Goes in through the launcher and the list tab, so the list is built from the intent the
        // app actually sends.
        ActivitySingleNote single = HomeSteps.launch();
        single.findViewById(R.id.tab_list).performClick();
        return HomeSteps.follow(single, ActivityList.class);
    }

    private static RecyclerView recycler(ActivityList list) {
        return list.findViewById(R.id.quote_list_recycler);
    }

    private static String rowText(ActivityList list, int child) {
        return ((TextView) recycler(list).getChildAt(child).findViewById(R.id.list_quote_text)).getText().toString();
    }

    @Test
    public void listPagesGroupsAndExpands() {
        // 45 notes alternate between the two categories: even numbers go to "Quotes" and odd
        // numbers to "Notes".
        for (int i = 1; i <= 45; i++) HomeSteps.saveNote("Note " + i, "", i % 2 == 0 ? "Quotes" : "Notes", null, false);
        ActivityList list = openList();
        RecyclerView recycler = recycler(list);
        // Only 40 of the 45 notes load as the first page.
        assertEquals(40, recycler.getAdapter().getItemCount());

        // the first row opens a section with its category's header
        View first = recycler.getChildAt(0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.cell_note_small_header).getVisibility());
        String category = ((TextView) first.findViewById(R.id.header_cat_button)).getText().toString();
        assertTrue(category.equals("Quotes") || category.equals("Notes"));

        // a tap expands the row into its full card
        first.findViewById(R.id.cell_note_small).performClick();
        HomeSteps.settle();
        first = recycler.getChildAt(0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.cell_note_big).getVisibility());
        assertEquals(rowText(list, 0), ((TextView) first.findViewById(R.id.cell_quote_text)).getText().toString());

        // scrolling near the end loads the next page
        recycler.smoothScrollToPosition(39);
        HomeSteps.settle();
        HomeSteps.settle();
        assertEquals(45, recycler.getAdapter().getItemCount());
    }

    /**
     * The radio button's child index must equal the stored order value, which the assert at the
     * end confirms.
     */
    private static void sort(ActivityList list, int order) {
        list.findViewById(R.id.button_orderby).performClick();
        RadioGroup group = HomeSteps.dialog(list, "DialogOptions").getDialog().findViewById(R.id.radio_group);
        group.getChildAt(order).performClick();
        HomeSteps.settle();
        assertEquals(order, AppSettings.filterOrderBy);
    }

    /** The shown section headers, then the rows, as "[headers] [rows]". */
    private static String heads(ActivityList list) {
        // Every visible row adds its text, but only rows with a shown header add a header.
        // Category headers are read from the category button, other headers from the letter view.
        java.util.List<String> heads = new java.util.ArrayList<>(), rows = new java.util.ArrayList<>();
        for (int i = 0; i < recycler(list).getChildCount(); i++) {
            View row = recycler(list).getChildAt(i);
            rows.add(rowText(list, i));
            if (row.findViewById(R.id.cell_note_small_header).getVisibility() != View.VISIBLE) continue;
            boolean byCategory = row.findViewById(R.id.header_cat_container).getVisibility() == View.VISIBLE;
            heads.add(((TextView) row.findViewById(byCategory ? R.id.header_cat_button : R.id.header_alfa)).getText().toString());
        }
        return heads + " " + rows;
    }

    /**
     * A 2000dp-tall screen lays out every row at once, so getChildAt reaches each row and heads()
     * sees the whole list.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void eachSortHeadsItsRowsAndAHeaderFolds() {
        HomeSteps.saveNote("banana", "Zola", "Quotes", null, false);
        HomeSteps.saveNote("Cherry", "Austen", "Notes", null, false);
        HomeSteps.saveNote("apple", "Bacon", "Quotes", null, false);
        HomeSteps.saveNote("avocado", "Zeno", "Notes", null, false);
        ActivityList list = openList();

        // the default order: one header per category, newest first within it
        assertEquals("[Quotes, Notes] [apple, banana, avocado, Cherry]", heads(list));
        sort(list, 1);
        assertEquals("[Quotes, Notes] [banana, apple, Cherry, avocado]", heads(list));
        sort(list, 3);
        // Order 3 heads by the author's first letter: Austen, Bacon, then Zeno and Zola under Z.
        assertEquals("[A, B, Z] [Cherry, apple, avocado, banana]", heads(list));
        sort(list, 4);
        // Only the row order is fixed here. The single header's text is matched loosely by the
        // regex, and the message shows the actual string if the match fails.
        assertTrue(heads(list), heads(list).matches("\\[[^,]+\\] \\[avocado, apple, Cherry, banana\\]"));
        sort(list, 2);
        // Order 2 sorts by text without regard to case, so "Cherry" comes after "banana" and gets
        // its own C header.
        assertEquals("[A, B, C] [apple, avocado, banana, Cherry]", heads(list));

        // a header's tap folds its section's rows
        recycler(list).getChildAt(0).findViewById(R.id.cell_note_small_header).performClick();
        HomeSteps.settle();
        assertEquals(View.GONE, recycler(list).getChildAt(1).findViewById(R.id.cell_note_small).getVisibility());
        assertEquals(View.VISIBLE, recycler(list).getChildAt(2).findViewById(R.id.cell_note_small).getVisibility());
    }

    /** A text of spaces saves as blank: sorted by text, it stands under no letter. */
    @Test
    public void aBlankTextSortsByTextUnderNoLetter() {
        HomeSteps.saveNote("", "Nobody", "Quotes", null, false);
        HomeSteps.saveNote("apple", "Bacon", "Quotes", null, false);
        ActivityList list = openList();
        sort(list, 2);
        // The blank text sorts first and stands under the "(---)" header instead of under a
        // letter.
        assertEquals("[(---), A] [, apple]", heads(list));
    }

    @Test
    public void searchWithoutThePurchaseOffersPremium() {
        HomeSteps.saveNote("Carpe diem", "Horace", "Quotes", null, false);
        ActivityList list = openList();

        // Without the search purchase the search header stays hidden and a confirm dialog opens
        // instead. Its positive button starts the premium screen with FROM_DIALOG set.
        list.findViewById(R.id.button_search).performClick();
        assertEquals(View.GONE, list.findViewById(R.id.header_search).getVisibility());
        DialogFragment premium = HomeSteps.dialog(list, "DialogConfirm");
        HomeSteps.tapIn(premium, R.id.dialog_button_positive);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivityPremium.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("FROM_DIALOG", false));
    }

    @Test
    public void searchWithThePurchaseFindsMatchingNotes() {
        HomeSteps.saveNote("Carpe diem", "Horace", "Quotes", null, false);
        HomeSteps.saveNote("Less is more", "Mies", "Quotes", null, false);
        ActivityList list = openList();
        // The purchase is granted and then checked before the search button is clicked, so the
        // button already sees search as bought.
        BillingStandIn.grantForTest("p_qp_search", "token-1");
        ActivityPremium.verifyPurchases(list);

        list.findViewById(R.id.button_search).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.header_search).getVisibility());
        SearchView search = list.findViewById(R.id.text_searchbox);
        ((EditText) search.findViewById(R.id.search_src_text)).setText("diem");
        // Typing "diem" and settling must narrow the adapter to the one matching note.
        HomeSteps.settle();

        assertEquals(1, recycler(list).getAdapter().getItemCount());
        assertEquals("Carpe diem", rowText(list, 0));
    }

    @Test
    public void filterByCategoryAndPickedTag() {
        HomeSteps.saveNote("Red quote", "", "Quotes", "|red|", false);
        HomeSteps.saveNote("Blue quote", "", "Quotes", "|blue|", false);
        HomeSteps.saveNote("Red note", "", "Notes", "|red|", false);
        ActivityList list = openList();

        list.findViewById(R.id.button_filter).performClick();
        DialogFragment dialog = HomeSteps.dialog(list, "DialogFilters");
        ViewGroup rows = dialog.getDialog().findViewById(R.id.filter_cats_container);
        // Picks "Quotes" in the filter dialog, then opens the tag picker from the dialog's tag
        // button.
        chip(rows, "Quotes").performClick();
        HomeSteps.tapIn(dialog, R.id.filter_tag_button);

        // the tag picker, then its answer back to the list, which reopens the filter
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        ActivityTagSearch picker = HomeSteps.start(ActivityTagSearch.class, pick);
        LinearLayout results = picker.findViewById(R.id.tag_search_results);
        for (int i = 0; i < results.getChildCount(); i++) {
            if ("red".equals(results.getChildAt(i).getTag())) results.getChildAt(i).performClick();
        }
        picker.findViewById(R.id.tag_search_ok).performClick();
        // The result is passed to the list by hand with RESULT_OK, as in the editor's tag test.
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        HomeSteps.settle();
        dialog = HomeSteps.dialog(list, "DialogFilters");
        HomeSteps.tapIn(dialog, R.id.dialog_button_positive);

        // Category "Quotes" together with tag "red" leaves only "Red quote". The red note in
        // "Notes" and the blue quote are both filtered out.
        assertEquals(1, recycler(list).getAdapter().getItemCount());
        assertEquals("Red quote", rowText(list, 0));
    }

    /**
     * Searches each row of chips for the first chip whose first child's text equals the name, and
     * fails the test when none matches.
     */
    private static View chip(ViewGroup rows, String name) {
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                ViewGroup chip = (ViewGroup) row.getChildAt(i);
                if (name.equals(((TextView) chip.getChildAt(0)).getText().toString())) return chip;
            }
        }
        throw new AssertionError("no category chip " + name);
    }

    @Test
    public void deleteFromTheExpandedRowAfterConfirm() {
        Note note = HomeSteps.saveNote("Going away", "", "Quotes", null, false);
        HomeSteps.saveNote("Staying", "", "Quotes", null, false);
        HomeSteps.saveNote("Other", "", "Notes", null, false);
        ActivityList list = openList();
        // "Staying" was saved last, so it heads the Quotes section, and row 1 is "Going away".
        assertEquals("[Quotes, Notes] [Staying, Going away, Other]", heads(list));

        // The row is expanded first, because the delete button belongs to the expanded card. The
        // delete only happens after the confirm dialog.
        recycler(list).getChildAt(1).findViewById(R.id.cell_note_small).performClick();
        HomeSteps.settle();
        recycler(list).getChildAt(1).findViewById(R.id.cell_quote_delete).performClick();
        HomeSteps.tapIn(HomeSteps.dialog(list, "DialogConfirm"), R.id.dialog_button_positive);

        assertNull(QuoteDatabase.getInstance(list).getNote(note.getNoteId()));
        // the next section keeps its header, and the row that moved up is not shown expanded
        assertEquals("[Quotes, Notes] [Staying, Other]", heads(list));
        assertEquals(View.VISIBLE, recycler(list).getChildAt(1).findViewById(R.id.cell_note_small).getVisibility());
    }

    /** Slip: the filter label (randomFilter 1) was written into the SQL clause, so the next load failed. */
    @Test
    public void filterLabelLeavesTheClauseAlone() {
        // Only the quote is starred, so a starred-only filter on its category leaves exactly that
        // one note.
        Note quote = HomeSteps.saveNote("Starred quote", "", "Quotes", null, true);
        HomeSteps.saveNote("A note", "", "Notes", null, false);
        ActivityList list = openList();
        // Sets the filter mode and the category ids the way the list reads them, before the filter
        // dialog opens.
        AppSettings.randomFilter = 1;
        AppSettings.randomFilterCatIds = String.valueOf(quote.getSafeCategoryId());

        list.findViewById(R.id.button_filter).performClick();
        DialogFragment dialog = HomeSteps.dialog(list, "DialogFilters");
        dialog.getDialog().findViewById(R.id.filter_star).performClick();
        HomeSteps.tapIn(dialog, R.id.dialog_button_positive);
        // The list's message line shows the filtered category's name, "Quotes".
        assertEquals("Quotes", ((TextView) list.findViewById(R.id.quote_list_msg_text)).getText().toString());

        // a new sort reloads with the same filter
        list.findViewById(R.id.button_orderby).performClick();
        RadioGroup group = HomeSteps.dialog(list, "DialogOptions").getDialog().findViewById(R.id.radio_group);
        group.getChildAt(1).performClick();
        HomeSteps.settle();
        assertEquals(1, recycler(list).getAdapter().getItemCount());
        assertEquals("Starred quote", rowText(list, 0));
    }
}
