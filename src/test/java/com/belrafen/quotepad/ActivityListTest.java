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

import billing.BillingStandIn;

/** Jobs 7 to 10 and 13: the list, its pages, sections, sort, search, filter and delete. */
@RunWith(RobolectricTestRunner.class)
public class ActivityListTest {

    @Before
    public void setUp() throws Exception {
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
        for (int i = 1; i <= 45; i++) HomeSteps.saveNote("Note " + i, "", i % 2 == 0 ? "Quotes" : "Notes", null, false);
        ActivityList list = openList();
        RecyclerView recycler = recycler(list);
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

    @Test
    public void sortByTextOrdersTheListAndHeadsItByInitials() {
        HomeSteps.saveNote("banana", "", "Quotes", null, false);
        HomeSteps.saveNote("Cherry", "", "Quotes", null, false);
        HomeSteps.saveNote("apple", "", "Notes", null, false);
        ActivityList list = openList();

        list.findViewById(R.id.button_orderby).performClick();
        DialogFragment options = HomeSteps.dialog(list, "DialogOptions");
        RadioGroup group = options.getDialog().findViewById(R.id.radio_group);
        group.getChildAt(3).performClick(); // Text (A–Z)
        HomeSteps.settle();

        assertEquals(3, AppSettings.filterOrderBy);
        assertEquals("apple", rowText(list, 0));
        assertEquals("banana", rowText(list, 1));
        assertEquals("Cherry", rowText(list, 2));
        assertEquals(View.VISIBLE, recycler(list).getChildAt(0).findViewById(R.id.header_alfa_container).getVisibility());
    }

    @Test
    public void searchWithoutThePurchaseOffersPremium() {
        HomeSteps.saveNote("Carpe diem", "Horace", "Quotes", null, false);
        ActivityList list = openList();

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
        BillingStandIn.grantForTest("p_qp_search", "token-1");
        ActivityPremium.verifyPurchases(list);

        list.findViewById(R.id.button_search).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.header_search).getVisibility());
        SearchView search = list.findViewById(R.id.text_searchbox);
        ((EditText) search.findViewById(R.id.search_src_text)).setText("diem");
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
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        HomeSteps.settle();
        dialog = HomeSteps.dialog(list, "DialogFilters");
        HomeSteps.tapIn(dialog, R.id.dialog_button_positive);

        assertEquals(1, recycler(list).getAdapter().getItemCount());
        assertEquals("Red quote", rowText(list, 0));
    }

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
        ActivityList list = openList();
        int row = rowText(list, 0).equals("Going away") ? 0 : 1;

        recycler(list).getChildAt(row).findViewById(R.id.cell_note_small).performClick();
        HomeSteps.settle();
        recycler(list).getChildAt(row).findViewById(R.id.cell_quote_delete).performClick();
        HomeSteps.tapIn(HomeSteps.dialog(list, "DialogConfirm"), R.id.dialog_button_positive);

        assertNull(QuoteDatabase.getInstance(list).getNote(note.getNoteId()));
        assertEquals(1, recycler(list).getAdapter().getItemCount());
        assertEquals("Staying", rowText(list, 0));
    }

    /** Slip: the filter label (randomFilter 1) was written into the SQL clause, so the next load failed. */
    @Test
    public void filterLabelLeavesTheClauseAlone() {
        Note quote = HomeSteps.saveNote("Starred quote", "", "Quotes", null, true);
        HomeSteps.saveNote("A note", "", "Notes", null, false);
        ActivityList list = openList();
        AppSettings.randomFilter = 1;
        AppSettings.randomFilterCatIds = String.valueOf(quote.getSafeColorIndex());

        list.findViewById(R.id.button_filter).performClick();
        DialogFragment dialog = HomeSteps.dialog(list, "DialogFilters");
        dialog.getDialog().findViewById(R.id.filter_star).performClick();
        HomeSteps.tapIn(dialog, R.id.dialog_button_positive);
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
