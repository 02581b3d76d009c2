/*
 * Shows the user's saved notes as a paged, sectioned list, with category, tag, poster-only,
 * star-only and text-search filters. Every filter change ends in reloadNotes, which joins the
 * active SQL WHERE fragments from tagFilter, the poster and star flags and searchText. It then
 * starts a LoadNotesTask that reads one page from QuoteDatabase off the UI thread and hands it to
 * showNotes. NoteListAdapter keeps a section-start list and an expanded-state map aligned by
 * position with its notes, so changes to the notes go through setNotes, addNotes or removeNote.
 * Dialog results arrive in onConfirmed, and filter state and search text survive recreation
 * through onSaveInstanceState and onCreate.
 */
package com.belrafen.quotepad;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.quotepad.model.Category;
import com.belrafen.quotepad.model.ColorPalette;
import com.belrafen.quotepad.model.Label;
import com.belrafen.quotepad.model.Note;
import com.belrafen.quotepad.model.NoteViewHolder;
import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.AppUtils;
import com.belrafen.quotepad.utils.CategoryChips;
import com.belrafen.quotepad.utils.CleanupTask;
import com.belrafen.quotepad.utils.ImageLoadTask;
import com.belrafen.quotepad.utils.QuoteCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the listener interfaces of five dialogs; all of their confirmations arrive in
 * onConfirmed, which tells them apart by exact dialog class.
 */
public class ActivityList extends QuoteShareActivity implements ConfirmDialog.ConfirmDialogListener,
        OptionsDialog.OptionsListener, QuoteFilterDialog.FilterDialogListener,
        FeedbackShareDialog.ShareListener, PremiumDialog.PremiumListener {

    /**
     * Alias for this activity, passed as context and listener from inside lambdas, anonymous
     * listeners and the inner adapter.
     */
    final ActivityList self = this;

    // Category filter
    CategoryChips appliedFilter = null;
    /**
     * Category selection currently in force; onConfirmed replaces it with the filter dialog's
     * chips, and the filter button hands the dialog a copy rather than this instance.
     */
    CategoryChips categoryFilter;
    /**
     * SQL WHERE fragment for categories and tags, or null when none apply. It is built by
     * buildCategoryClause plus buildTagFilter, or replaced by a single buildTagClause from a tag
     * tap or an intent extra, and it is saved under the key catFilter.
     */
    String tagFilter = null;
    /**
     * When set, reloadNotes adds AppSettings.getPosterFilter() as an extra WHERE fragment, and
     * filterStarsOnly likewise adds AppSettings.starFilter.
     */
    public boolean filterPostersOnly = false;
    public boolean filterStarsOnly = false;
    /**
     * Poster-only flag of the last committed filter, paired with appliedFilter when the filter
     * dialog is reopened for request code 5.
     */
    boolean savedPostersOnly;

    /**
     * Saved and restored with the instance state, and reset to empty by clearAllFilters.
     */
    String activeTag = "";

    // Date key of the last refresh
    int lastRefresh;

    // Shared objects
    ImageView filterIcon;
    ImageView searchIcon;
    View headerSearch;
    View tabSelector;
    View footer;
    LinearLayout messageBox;
    View noResults;
    View noResChange;
    View noResRemove;
    View noResRemoveSearch;
    View gotoTop;
    RecyclerView recyclerView;
    NoteListAdapter adapter;
    TextView messageText;
    View loadingBackground;

    // Loading more
    boolean loadingMore = false;
    /**
     * Rows per database page. After recreation it holds the previous item count, so one query
     * restores everything that was shown; showNotes then sets it back to 40.
     */
    int pageLimit = 40;
    /**
     * Adapter position that the first visible row must pass while scrolling up before the
     * go-to-top button shows; onCreate sets 15 in landscape and 7 otherwise.
     */
    int scrollThreshold = 15;
    /**
     * Position to scroll back to once notes arrive; showNotes acts on it only when it is above 0
     * and resets it to -1 afterwards.
     */
    int pendingScrollPos = -1;

    // Searching through notes
    SearchView searchView;
    EditText searchEditText;
    InputMethodManager inputMethodManager;
    /**
     * True while pollKeyboard should keep rescheduling itself; clearSearchFocus sets it to false,
     * which stops the loop.
     */
    boolean keyboardWatching = false;
    /**
     * Current search query; empty means no search clause, no highlighting and a hidden search
     * header.
     */
    String searchText = "";

    // Additional controls
    Resources resources;

    // Cached sizes
    int thumbWidth;
    /**
     * Pixel sizes read once in onCreate: thumbWidth sizes list thumbnails, and shotMargin is
     * subtracted from the screen dimension for full images.
     */
    int shotMargin;

    // Last handled intent
    static Intent lastIntent;


    /**
     * Looks up the shared views and sets the search header from searchText, which onCreate has
     * already restored, so a recreated activity with an active search reopens with the header
     * shown. In landscape the tab selector and the search header take turns: one is visible while
     * the other is gone.
     */
    private void initViews() {
        tabSelector = findViewById(R.id.header_tab_selector);
        findViewById(R.id.container);
        loadingBackground = findViewById(R.id.loading_background);
        footer = findViewById(R.id.footer);
        searchIcon = findViewById(R.id.icon_search);
        headerSearch = findViewById(R.id.header_search);
        if (searchText.isEmpty()) {
            headerSearch.setVisibility(View.GONE);
            if (landscape) tabSelector.setVisibility(View.VISIBLE);
        } else {
            headerSearch.setVisibility(View.VISIBLE);
            if (landscape) tabSelector.setVisibility(View.GONE);
        }
        searchView = findViewById(R.id.text_searchbox);
        searchEditText = searchView.findViewById(R.id.search_src_text);
        inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The back arrow closes the header but keeps searchText, so the results stay filtered and
        // the search icon set by updateSearchIcon still shows the search is on.
        findViewById(R.id.search_back_button).setOnClickListener(view -> {
            headerSearch.setVisibility(View.GONE);
            if (landscape) tabSelector.setVisibility(View.VISIBLE);
            clearSearchFocus();
        });

        RelativeLayout listbg = findViewById(R.id.quote_list_bg);
        gotoTop = findViewById(R.id.goto_top);
        recyclerView = findViewById(R.id.quote_list_recycler);
        filterIcon = findViewById(R.id.icon_filter);
        messageBox = findViewById(R.id.quote_list_msg_box);
        messageText = findViewById(R.id.quote_list_msg_text);
        noResults = findViewById(R.id.quote_list_no_results);
        noResChange = findViewById(R.id.quote_list_no_res_change);
        noResRemove = findViewById(R.id.quote_list_no_res_remove);
        noResRemoveSearch = findViewById(R.id.no_res_remove_search);

        // Everything starts hidden; showNotes reveals the list, the message box or the no-results
        // panel once the first page arrives.
        messageBox.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        noResults.setVisibility(View.GONE);
    }

    private void setupButtons() {
        View filterBtn = findViewById(R.id.button_filter);
        // Shared by the filter button and the change link of the no-results panel.
        View.OnClickListener filterButtonClick = view -> {
            // The try guards show(), which throws IllegalStateException once the fragment manager
            // has saved its state; the tap is then ignored.
            try {
                // Prepare quote filter dialog
                CategoryChips current = new CategoryChips(self);
                // Copies the selection by its id string into a fresh CategoryChips, so edits in
                // the dialog leave categoryFilter untouched until onConfirmed replaces it.
                current.setSelectedFromString(categoryFilter.getSelectedIdsString()); // Ids
                QuoteFilterDialog dialog = new QuoteFilterDialog();
                dialog.setCancelable(true);
                dialog.setFilters(current, filterPostersOnly, filterStarsOnly);
                dialog.setActivityListener(self);
                dialog.show(getSupportFragmentManager(), "DialogFilters");
            } catch (IllegalStateException e) { /* Do nothing */ }
        };
        filterBtn.setOnClickListener(filterButtonClick);
        View sortBtn = findViewById(R.id.button_orderby);
        sortBtn.setOnClickListener(view -> {
            try {
                OptionsDialog dialog = new OptionsDialog();
                dialog.setTitleRes(R.string.config_order_by);
                dialog.setLabels(AppSettings.getOrderByOptions());
                dialog.setTexts(AppSettings.getOrderByOptions());
                // Option key 5 is passed to OptionsDialog as is; the chosen order comes back
                // through onConfirmed, which reloads the list.
                dialog.setOptionKey(5);
                dialog.setCancelable(true);
                dialog.show(getSupportFragmentManager(), "DialogOptions");
                // Setting this flag makes the next onResume reload the list; showNotes clears it
                // again after any finished load.
                AppSettings.dbEmptyNotified = true;
            } catch (IllegalStateException e) { /* Do nothing */ }
        });
        View searchBtn = findViewById(R.id.button_search);
        searchBtn.setOnClickListener(view -> {
            if (AppSettings.searchPurchased) { // Allow searching in paid version
                // Toggles the header; closing it also hides the keyboard through clearSearchFocus
                // but keeps searchText.
                if (headerSearch.getVisibility() == View.VISIBLE) {
                    headerSearch.setVisibility(View.GONE);
                    if (landscape) tabSelector.setVisibility(View.VISIBLE);
                    clearSearchFocus();
                } else {
                    headerSearch.setVisibility(View.VISIBLE);
                    if (landscape) tabSelector.setVisibility(View.GONE);
                }
            } else { // Prompt to buy the app
                try {
                    // Confirming this dialog lands in onConfirmed, which opens ActivityPremium.
                    PremiumDialog dialog = new PremiumDialog();
                    dialog.setMessageRes(R.string.dialog_premium_search);
                    dialog.setCancelable(true);
                    dialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                } catch (IllegalStateException e) { /* Do nothing */ }
            }
        });
        View addButton = findViewById(R.id.button_add);
        addButton.setOnClickListener(view -> {
            Intent intent = new Intent(getBaseContext(), ActivityEditNote.class);
            // Request code 2 marks a new note; onActivityResult reloads the list when it returns
            // RESULT_OK. The add link in the no-results panel uses the same code.
            startActivityForResult(intent, 2);
        });
        // Reset used by the category message line and by the remove link of the no-results panel.
        View.OnClickListener resetFilter = view -> clearAllFilters();
        messageText.setOnClickListener(resetFilter);
        noResChange.setOnClickListener(filterButtonClick);
        noResRemove.setOnClickListener(resetFilter);
        // Unlike clearAllFilters, this drops only the search text and keeps the category, tag,
        // poster and star filters.
        noResRemoveSearch.setOnClickListener(view -> {
            searchText = "";
            searchView.setQuery("", false);
            reloadNotes(false);
            headerSearch.setVisibility(View.GONE);
            if (landscape) tabSelector.setVisibility(View.VISIBLE);
        });
        View noResAdd = findViewById(R.id.quote_list_no_res_add);
        noResAdd.setOnClickListener(view -> {
            Intent intent = new Intent(getBaseContext(), ActivityEditNote.class);
            startActivityForResult(intent, 2);
        });
    }

    /**
     * Shows the category names from AppSettings.randomFilterCatIds only when randomFilter is 1;
     * tapping that text clears all filters through the listener set in setupButtons.
     */
    private void updateMessage() {
        if (AppSettings.randomFilter == 1) { // Show category label
            messageText.setText(getCategoryLabel());
            messageBox.setVisibility(View.VISIBLE);
        } else {
            messageBox.setVisibility(View.GONE);
            messageText.setText("");
        }
    }

    private void setupList() {
        // Adapter
        adapter = new NoteListAdapter(this);
        recyclerView.setAdapter(adapter);
        // Check for scroll
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int state) {
                super.onScrollStateChanged(rv, state);
                // Skipped while a page is in flight, so one scroll gesture cannot queue several
                // LoadNotesTasks; showNotes clears loadingMore when a page is appended.
                if (!loadingMore) {
                    int pos = rv.getChildAdapterPosition(rv.getChildAt(0));
                    int limit = adapter.getItemCount();
                    // Loads the next page when fewer than 30 rows remain from the first visible
                    // one to the end, and only once more than 30 rows are loaded. Example: 40
                    // items with row 15 at the top gives 40 - 15 = 25, below 30, so a load starts;
                    // with exactly 30 items no paging happens.
                    if (limit > 30 && limit - pos < 30) {
                        // Load more
                        loadingMore = true;
                        // Load further items
                        reloadNotes(true);
                    }
                    // Hide GoTo if idle
                    if (state == RecyclerView.SCROLL_STATE_IDLE) new Handler().postDelayed(
                            () -> gotoTop.setVisibility(View.GONE), 500);
                }
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                int pos = rv.getChildAdapterPosition(rv.getChildAt(0));
                // The button shows only while scrolling up (negative dy) past scrollThreshold, for
                // example beyond row 7 in portrait; any other movement hides it half a second
                // later.
                if (dy < 0 && pos > scrollThreshold) {
                    gotoTop.setVisibility(View.VISIBLE);
                } else {
                    // Hide the button otherwise
                    new Handler().postDelayed(() -> gotoTop.setVisibility(View.GONE), 500);
                }
            }
        });
        gotoTop.setOnClickListener(view -> recyclerView.scrollToPosition(0));
    }

    private void setupSearchView() {
        // Setup SearchView
        searchView.setIconified(false);
        // Puts the restored searchText back into the expanded box without submitting it.
        searchView.setQuery(searchText, false);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Binds the view to this activity's searchable configuration from the system
        // SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // An empty query after a single character resets the search text
                if (query.isEmpty() && searchText.length() == 1) {
                    searchText = query;
                    searchView.setQuery(query, false);
                } else if (!query.isEmpty()) {
                    searchText = query;
                }
                // Reloads from the first page on every change. When the query arrives empty while
                // searchText holds two or more characters, neither branch runs, so the old text
                // still filters this load.
                reloadNotes(false);
                if (landscape) footer.setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit stores the full query, reloads and closes the keyboard.
                searchText = query;
                reloadNotes(false);
                clearSearchFocus();
                return true;
            }
        });
        // Detect close button
        View closeButton = searchView.findViewById(R.id.search_close_btn);
        // With an empty query the close button hides the whole search header; otherwise it only
        // clears the text and reloads, leaving the header open.
        closeButton.setOnClickListener(view -> {
            if (searchText.isEmpty()) {
                if (getCurrentFocus() != null) {
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                clearSearchFocus();
                headerSearch.setVisibility(View.GONE);
                if (landscape) tabSelector.setVisibility(View.VISIBLE);
            } else {
                // Clicked when some search string was entered
                searchText = "";
                searchEditText.setText("");
                searchView.setQuery("", false);
                reloadNotes(false);
            }
        });
        // Any loss of focus on the SearchView also hides the keyboard and hands focus to the list.
        searchView.setOnFocusChangeListener((v, hasFocus) -> {
            if (!searchView.hasFocus()) {
                clearSearchFocus();
            }
        });

        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_sp18));
        // Gaining focus opens the keyboard and starts pollKeyboard. Losing focus while the
        // keyboard still accepts text also starts polling, so focus is cleared once the keyboard
        // closes.
        searchEditText.setOnFocusChangeListener((view, focus) -> {
            if (searchEditText.hasFocus()) { // Show keyboard
                if (landscape) footer.setVisibility(View.GONE);
                inputMethodManager.showSoftInput(view.findFocus(), 0);
                keyboardWatching = true;
                pollKeyboard();
            } else {
                if (inputMethodManager.isActive() && inputMethodManager.isAcceptingText()) {
                    keyboardWatching = true;
                    pollKeyboard();
                }
            }
        });
        // Catch "Search" button pressing
        searchEditText.setOnEditorActionListener((v, actionId, keyEvent) -> {
            // Search, Done and Go only close the keyboard; onQueryTextChange has already applied
            // the query.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_GO) {
                clearSearchFocus();
                // Clear focus again after a short delay
                new Handler().postDelayed(() -> clearSearchFocus(), 80);
            }
            // Returning true consumes every editor action, including those not listed above.
            return true;
        });
        searchEditText.setOnClickListener(v -> {
            if (landscape) footer.setVisibility(View.GONE);
        });
        // Leaves the box unfocused at start; with no query the keyboard is also hidden and the
        // list takes focus.
        searchView.clearFocus();
        if (searchText.isEmpty()) clearSearchFocus();
    }

    /**
     * Shows the "on" icon whenever searchText is not empty; reloadNotes calls this after each
     * filter change.
     */
    private void updateSearchIcon() {
        if (searchText.isEmpty()) {
            searchIcon.setImageResource(R.drawable.ic_search);
        } else {
            searchIcon.setImageResource(R.drawable.ic_search_on);
        }
    }

    /** Build the category filter clause from the selected ids */
    public static String buildCategoryClause(String selected) {
        // Joins the semicolon-separated ids into one parenthesised OR group, so "3;7" gives
        // (_idCat = 3 OR _idCat = 7). Null or empty input gives an empty string, and each id is
        // inserted exactly as it appears in the input.
        StringBuilder sb = new StringBuilder();
        if (selected != null && !selected.isEmpty()) {
            String[] selectedIds = selected.split(";");
            for (int i = 0; i < selectedIds.length; i++) {
                if (i == 0) {
                    sb.append("(_idCat = ").append(selectedIds[i]);
                } else {
                    sb.append(" OR _idCat = ").append(selectedIds[i]);
                }
            }
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Applies a tagFilter extra: it clears the category selection, replaces tagFilter with a
     * single-tag clause, turns the poster-only filter off and clears searchText. lastIntent is
     * static, so it outlives a recreated activity and lets callers skip an intent that was already
     * handled.
     */
    private void handleIntent(Intent intent) {
        lastIntent = intent;
        // Check if tag filter was passed via intent
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("tagFilter")) {
            categoryFilter.setSelectedCategory((Category) null);
            String tagPassed = extras.getString("tagFilter");
            tagFilter = buildTagClause(tagPassed);
            AppSettings.setSingleTag(tagPassed);
            filterPostersOnly = false;
            searchText = "";
        }
    }

    /**
     * Appends the tags from AppSettings.getTagList(false) to the category clause already in
     * tagFilter. Example: tagFilter (_idCat = 3) with tags a and b becomes (_idCat = 3) AND (tags
     * LIKE "%|a|%" OR tags LIKE "%|b|%"). When both parts are empty, tagFilter ends up null, which
     * reloadNotes reads as no filter.
     */
    private void buildTagFilter() {
        // TagFilter not exists?
        if (tagFilter == null) tagFilter = "";
        // Check if tags selected, add to filter
        List<String> tags = AppSettings.getTagList(false);
        if (!tags.isEmpty()) {
            if (!tagFilter.isEmpty()) tagFilter += " AND ";
            StringBuilder sbClause = new StringBuilder();
            for (String tag : tags) {
                if (sbClause.length() > 0) sbClause.append(" OR ");
                sbClause.append(buildTagClause(tag));
            }
            if (sbClause.length() > 0) tagFilter += "(" + sbClause.toString() + ")";
        }
        // Remaining filter not empty?
        if (tagFilter.isEmpty()) tagFilter = null;
    }

    // Double quotes are escaped for the SQL string literal
    private static String buildTagClause(String tag) {
        // String.valueOf turns a null tag into the text "null" instead of throwing. Doubling each
        // double quote keeps it inside the literal: the tag a"b becomes tags LIKE "%|a""b|%",
        // which matches rows whose tags column contains |a"b|.
        String escaped = String.valueOf(tag).replace("\"", "\"\"");
        return "tags LIKE \"%|" + escaped + "|%\"";
    }

    // Keep checking until the keyboard is closed, then clear the search focus
    private synchronized void pollKeyboard() {
        // Rechecks every 300 ms on the calling thread's looper. The loop ends as soon as
        // keyboardWatching is false or the input method stops accepting text, and that last pass
        // clears the flag and the focus.
        new Handler().postDelayed(() -> {
            if (keyboardWatching && inputMethodManager.isAcceptingText()) {
                pollKeyboard();
            } else {
                keyboardWatching = false;
                clearSearchFocus();
            }
        }, 300);
    }

    /**
     * Matches initViews when the activity resumes: the header follows searchText, and in landscape
     * the footer is shown again in both cases.
     */
    private void updateSearchVisibility() {
        if (searchText.isEmpty()) {
            headerSearch.setVisibility(View.GONE);
            if (landscape) {
                tabSelector.setVisibility(View.VISIBLE);
                footer.setVisibility(View.VISIBLE);
            }
        } else {
            headerSearch.setVisibility(View.VISIBLE);
            if (landscape) {
                tabSelector.setVisibility(View.GONE);
                footer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Requests 2 (new note) and 4 (edit) reload from the first page on RESULT_OK; request 5
     * reopens the filter dialog whatever the result code.
     */
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        // Clears the paging guard so that scrolling can start a new page load after returning.
        loadingMore = false;
        if (reqCode == 2 && resCode == RESULT_OK) {
            reloadNotes(false);
        } else if (reqCode == 4 && resCode == RESULT_OK) {
            reloadNotes(false);
        } else if (reqCode == 5) {
            try {
                // Reopen filter dialog with the last approved filter
                QuoteFilterDialog dialog = new QuoteFilterDialog();
                dialog.setCancelable(true);
                dialog.restoreStarFilter();
                dialog.setFilters(appliedFilter, savedPostersOnly, filterStarsOnly);
                dialog.setActivityListener(self);
                dialog.show(getSupportFragmentManager(), "DialogFilters");
            } catch (IllegalStateException e) { /* Do nothing */ }
        }
    }

    /**
     * Restores state before building the views, because initViews and setupSearchView read
     * searchText. The launching intent is handled only on a fresh start, so a restored filter is
     * not replaced by the intent's tag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        AppSettings.loadSettings(self);

        // Minithumb is used quite often, declare once
        resources = getResources();
        thumbWidth = (int) resources.getDimension(R.dimen.minithumb);
        shotMargin = (int) resources.getDimension(R.dimen.shot_margin);

        categoryFilter = new CategoryChips(this);
        // Starts an empty set; bindNoteBody and bindNoteStatus add each note id here before
        // calling setPending, so setPending runs at most once per id while this activity lives.
        selectedIds = new HashSet<>();

        // Try to restore
        boolean isNewIntent = true;
        if (savedInstanceState != null) {
            isNewIntent = false;
            // The saved limit is the item count at save time, so the first reload fetches every
            // row that was shown. Example: 120 loaded rows are restored by one query with limit
            // 120.
            pageLimit = savedInstanceState.getInt("limit", 40);
            tagFilter = savedInstanceState.getString("catFilter", null);
            // The category selection is restored only when a filter clause was saved.
            if (tagFilter != null) {
                categoryFilter.setSelectedFromString(savedInstanceState.getString("selectedCats", null));
            }
            filterPostersOnly = savedInstanceState.getBoolean("filterPostersOnly");
            filterStarsOnly = savedInstanceState.getBoolean("filterStarsOnly");
            searchText = savedInstanceState.getString("searchText", "");
            activeTag = savedInstanceState.getString("active_tag", "");
        }
        setupTabs(R.id.tab_list);

        // Measure screen sizes
        measureScreen();
        scrollThreshold = landscape ? 15 : 7;

        initViews();
        setupList(); // RecyclerView, GotoTop
        setupSearchView();
        setupButtons();

        // Apply a tag filter passed with the intent
        Intent intent = this.getIntent();
        // The check against lastIntent skips an intent that an earlier instance of this activity
        // already applied.
        if (isNewIntent && intent != null && !intent.equals(lastIntent))  {
            handleIntent(intent);
        }
        // date tracking for new day
        lastRefresh = AppUtils.toDateKey(0L);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same check as in onCreate, so an intent that was already handled does not reset the
        // filters again.
        if (intent != null && !intent.equals(lastIntent)) handleIntent(intent);
    }

    @Override
    protected void onResume() {
        // Passing 0 for both animations turns off the transition when this activity comes back.
        overridePendingTransition(0, 0);
        super.onResume();

        // Returns early when the inherited isUpToDate flag is false, which skips the backup check,
        // the reload and the rating prompt.
        if (!isUpToDate) return;
        setSelectedTab(R.id.tab_list);

        // Date changed => update backup state
        int thisDate = AppUtils.toDateKey(0L);
        // Date keys are compared as integers, so only a later day triggers
        // AppSettings.checkAutoBackup; the new key is stored first, so the check runs once per
        // day.
        if (thisDate > lastRefresh) {
            lastRefresh = thisDate;
            AppSettings.checkAutoBackup(self);
        }

        // Try removing the temporary image Uri
        if (tempImageUri != null && !AppSettings.keepCopyShots) {
            // Removes the temporary shared image in the background unless the user keeps copies.
            new CleanupTask(this, tempImageUri).execute();
        }
        // Reload if the list is empty or a reload was requested
        if (adapter.isEmpty() || AppSettings.dbEmptyNotified) reloadNotes(false);

        // Ask for rating
        if (AppSettings.ratePromptPending) {
            // Showing the prompt also schedules the next reminder with 0; if show() throws, both
            // steps are skipped.
            try {
                RateAppDialog dialog = new RateAppDialog();
                dialog.setCancelable(true);
                dialog.show(getSupportFragmentManager(), "DialogRateApp");
                AppSettings.scheduleRateReminder(this, 0);
            } catch (IllegalStateException e) { /* Do nothing */ }
        }

        // Update filter box on change visibility
        updateSearchVisibility();
        clearSearchFocus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The key catFilter stores the SQL clause held in tagFilter, not category ids; the ids go
        // under selectedCats, and limit stores the loaded row count for the restore query.
        super.onSaveInstanceState(outState);
        outState.putInt("limit", adapter.getItemCount());
        outState.putString("catFilter", tagFilter);
        outState.putString("selectedCats", categoryFilter.getSelectedIdsString());
        outState.putBoolean("filterPostersOnly", filterPostersOnly);
        outState.putBoolean("filterStarsOnly", filterStarsOnly);
        outState.putString("active_tag", activeTag);
        outState.putString("searchText", searchText);
    }

    /**
     * Hides the keyboard, drops focus from both search views, stops pollKeyboard and moves focus
     * to the list. In landscape it also shows the footer again, which typing in the search box
     * hides.
     */
    public void clearSearchFocus() {
        // Hide soft keyboard and clear focus
        View focused = getCurrentFocus();
        if (focused != null) {
            inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        searchEditText.clearFocus();
        searchView.clearFocus();
        keyboardWatching = false;
        if (landscape) footer.setVisibility(View.VISIBLE);
        recyclerView.requestFocus();
    }

    public String getCategoryLabel() {
        return formatCategoryNames(AppSettings.randomFilterCatIds);
    }

    /**
     * Matches searchText at the start of author, text, source or extras, or right after a space in
     * them. Example: "lo" gives author LIKE "lo%" OR author LIKE "% lo%" and so on, so "lovely"
     * and "true love" match but "glow" does not.
     */
    public String buildSearchClause() {
        // Double quotes are escaped for the SQL string literals
        String escaped = searchText.replace("\"", "\"\"");
        return "author LIKE \"" + escaped + "%\"" +
                " OR author LIKE \"% " + escaped + "%\"" +
                " OR text LIKE \"" + escaped + "%\"" +
                " OR text LIKE \"% " + escaped + "%\"" +
                " OR source LIKE \"" + escaped + "%\"" +
                " OR source LIKE \"% " + escaped + "%\"" +
                " OR extras LIKE \"" + escaped + "%\"" +
                " OR extras LIKE \"% " + escaped + "%\"";
    }

    /**
     * Leaves searchText and the tag list stored in AppSettings untouched, so after the reload the
     * filter icon turns off while any search clause still applies.
     */
    public void clearAllFilters() {
        categoryFilter.setSelectedCategory((Category) null);
        tagFilter = null;
        activeTag = "";
        filterPostersOnly = false;
        filterStarsOnly = false;
        reloadNotes(false);
    }

    /** Store the last filter approved */
    public void commitFilters() {
        // Stores a reference, not a copy; onConfirmed later assigns a new object to
        // categoryFilter, so appliedFilter keeps the committed one.
        appliedFilter = categoryFilter;
        savedPostersOnly = filterPostersOnly;
    }

    /** Reload all the notes. If loadMore is set, then paging will apply if available */
    public void reloadNotes(boolean loadMore) {
        shareStarted = false;
        // Query string
        List<String> where = new ArrayList<>();
        if (tagFilter != null) where.add(tagFilter);
        if (filterPostersOnly) where.add(AppSettings.getPosterFilter());
        if (filterStarsOnly) where.add(AppSettings.starFilter);
        // The filter icon reflects only the category, tag, poster and star fragments, because the
        // search clause is added after this check. LoadNotesTask still receives all of them.
        if (where.isEmpty()) {
            filterIcon.setImageResource(R.drawable.ic_filter);
        } else {
            filterIcon.setImageResource(R.drawable.ic_filter_on);
        }
        if (!searchText.isEmpty()) where.add(buildSearchClause());
        updateSearchIcon();
        // Search with paging
        int offset = loadMore ? adapter.getItemCount() : 0;
        new LoadNotesTask(self, where, pageLimit, offset, loadMore).execute();
        // Hidden right away; showNotes shows it again if the new query returns nothing.
        noResults.setVisibility(View.GONE); // Reset
    }

    /** Get category names separated by comma and space, from the raw string */
    public static String formatCategoryNames(String selected) {
        // Looks each id up in QuoteCache: "3;7" becomes the name for 3, a comma and a space, then
        // the name for 7. Null gives an empty string.
        StringBuilder sb = new StringBuilder();
        if (selected != null) {
            String[] selectedIds = selected.split(";");
            for (int i = 0; i < selectedIds.length; i++) {
                if (i == 0) {
                    sb.append(QuoteCache.getNameByIdString(selectedIds[i]));
                } else {
                    sb.append(", ").append(QuoteCache.getNameByIdString(selectedIds[i]));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Runs on the UI thread from LoadNotesTask.onPostExecute. A non-empty page is appended to or
     * replaces the adapter contents. An empty first page shows the no-results panel, whose change
     * and remove links appear when any WHERE fragment was used, search included, and whose
     * remove-search link appears only with a query. An empty extra page changes nothing.
     */
    private void showNotes(List<Note> list, boolean onMoreQuery, boolean hasFilters) {
        // Update from async. thread
        loadingBackground.setVisibility(View.GONE);
        // Ends the enlarged limit restored in onCreate, so later pages are 40 rows again.
        pageLimit = 40;
        if (list.size() > 0) {
            // Set up the Adapter
            recyclerView.setVisibility(View.VISIBLE);
            noResults.setVisibility(View.GONE);
            updateMessage();
            if (onMoreQuery) {
                adapter.addNotes(list);
                loadingMore = false;
            } else {
                adapter.setNotes(list);
            }
            // Return to last scroll
            if (pendingScrollPos > 0) {
                // Jumps near the row first, then after 100 ms smooth-scrolls to it and by dp10Size
                // more, and clears the pending position.
                recyclerView.scrollToPosition(pendingScrollPos);
                new Handler().postDelayed(() -> {
                    if (pendingScrollPos > -1) {
                        recyclerView.smoothScrollToPosition(pendingScrollPos);
                        recyclerView.smoothScrollBy(0, AppSettings.dp10Size);
                        pendingScrollPos = -1;
                    }
                }, 100);
            }
            // Reset the hint flag after a delay
            if (AppSettings.showHintFlag) {
                new Handler().postDelayed(() -> AppSettings.showHintFlag = false, 1500);
            }
        } else {
            // Empty result set
            if (!onMoreQuery) {
                recyclerView.setVisibility(View.GONE);
                messageBox.setVisibility(View.GONE);
                noResults.setVisibility(View.VISIBLE);
                if (hasFilters) {
                    noResChange.setVisibility(View.VISIBLE);
                    noResRemove.setVisibility(View.VISIBLE);
                } else {
                    noResChange.setVisibility(View.GONE);
                    noResRemove.setVisibility(View.GONE);
                }
                if (searchText.isEmpty()) {
                    noResRemoveSearch.setVisibility(View.GONE);
                } else {
                    noResRemoveSearch.setVisibility(View.VISIBLE);
                }
            }
        }
        // Any finished load, empty or not, clears the reload request set by the sort button.
        AppSettings.dbEmptyNotified = false;
    }

    /**
     * Records current and linked as appliedFilter and savedPostersOnly, the pair used to reopen
     * the filter dialog for request code 5.
     */
    public void applyFilters(CategoryChips current, boolean linked, boolean stars) {
        appliedFilter = current;
        savedPostersOnly = linked;
    }

    @Override
    public void onConfirmed(DialogFragment dialog) {
        // Dispatches by exact class with equals, so a subclass of these dialogs falls through to
        // the parent handler at the end.
        if (OptionsDialog.class.equals(dialog.getClass())) { // Sort by changed
            // Resets the inherited last shared id, reloads from the first page in the new order
            // and expands all collapsed sections.
            lastSharedId = -1;
            reloadNotes(false);
            adapter.resetSelection();
        } else if (ConfirmDialog.class.equals(dialog.getClass())) { // Confirm delete
            ConfirmDialog confirmDialog = (ConfirmDialog) dialog;
            Note toDelete = confirmDialog.getNote();
            // Deletion runs in RemoveNoteTask; the adapter drops the row only when the task
            // finishes.
            new RemoveNoteTask(self, toDelete).execute();
        } else if (QuoteFilterDialog.class.equals(dialog.getClass())) {
            // Filter set
            QuoteFilterDialog filterDialog = (QuoteFilterDialog) dialog;
            filterPostersOnly = filterDialog.isPostersOnly();
            filterStarsOnly = filterDialog.isStarOnly();
            categoryFilter = filterDialog.getCategoryFilter();
            // The category clause replaces tagFilter first, and buildTagFilter then appends the
            // stored tag list, so a single tag set earlier by a tag tap or an intent is discarded
            // here.
            tagFilter = buildCategoryClause(categoryFilter.getSelectedIdsString());
            buildTagFilter();
            reloadNotes(false);
            adapter.resetSelection();
        } else if (FeedbackShareDialog.class.equals(dialog.getClass())) {
            // Share the feedback message via another app
            String message = ((FeedbackShareDialog) dialog).getMessage();
            StringBuilder shareMsg = new StringBuilder();
            // An empty message leaves only the links text, without the leading blank lines.
            if (!message.isEmpty()) shareMsg.append(message).append("\n\n");
            shareMsg.append(getString(R.string.feedback_share_msg_links, this.getPackageName()));
            String subject = getString(R.string.feedback_share_subject);
            Intent share = new Intent(Intent.ACTION_SEND);
            // FLAG_ACTIVITY_NEW_DOCUMENT exists from Lollipop on, so older versions send the
            // intent without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            }
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TITLE, subject);
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TEXT, shareMsg.toString());
            // Nothing starts when no app handles a text/plain send. With isAndroid11Plus set, the
            // share intent starts directly; otherwise it starts inside a chooser.
            if (share.resolveActivity(getPackageManager()) != null) {
                if (AppSettings.isAndroid11Plus) {
                    startActivity(share);
                } else {
                    startActivity(Intent.createChooser(share, getString(R.string.share_with)));
                }
            }
        } else if (PremiumDialog.class.equals(dialog.getClass())) {
            // Open the premium screen
            Intent intent = new Intent(this, ActivityPremium.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("FROM_DIALOG", true);
            startActivity(intent);
        } else {
            super.onConfirmed(dialog);
        }
    }

    /** Delete the note in the background */
    private static class RemoveNoteTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityList> activityRef;
        Note note;

        RemoveNoteTask(ActivityList context, Note note) {
            activityRef = new WeakReference<>(context);
            this.note = note;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ActivityList activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                QuoteDatabase.getInstance(activity).deleteNote(activity, note);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityList activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Removes the row on the UI thread and, when the list is now empty, reloads from
                // the database, which either brings in more rows or shows the no-results panel.
                activity.adapter.removeNote(note);
                AppSettings.isDbEmpty = true;
                if (activity.adapter.isEmpty()) activity.reloadNotes(false);
            }
        }
    }

    /** Load notes from the database */
    private static class LoadNotesTask extends AsyncTask<Void, Void, List<Note>> {
        private final WeakReference<ActivityList> activityRef;
        int limit;
        int offset;
        boolean loadMore;
        List<String> filters;

        LoadNotesTask(ActivityList context, List<String> filters, int limit, int offset,
                      boolean loadMore) {
            activityRef = new WeakReference<>(context);
            this.filters = filters;
            this.limit = limit;
            this.offset = offset;
            this.loadMore = loadMore;
        }

        @Override
        protected List<Note> doInBackground(Void... params) {
            // An empty list is returned when the activity is gone, and onPostExecute then skips
            // showNotes as well.
            List<Note> list = new ArrayList<>();
            ActivityList activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                list = QuoteDatabase.getInstance(activity).getNotes(filters, limit, offset);
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<Note> notes) {
            super.onPostExecute(notes);
            ActivityList activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // The non-empty filter list counts the search clause too, so showNotes offers the
                // filter links after an empty search as well.
                activity.showNotes(notes, loadMore, !filters.isEmpty());
            }
        }
    }

    /** RecyclerView Adapter */
    class NoteListAdapter extends RecyclerView.Adapter<NoteViewHolder> {
        List<Note> notes = null;
        /**
         * True at each position where a new section header is drawn.
         */
        List<Boolean> sectionStarts = new ArrayList<>();
        /**
         * Expanded state per position; a key that is absent reads as false.
         */
        SparseBooleanArray selectedItems;
        /**
         * Group key of the last note seen, carried across pages. The start value -5 makes the
         * first note after setNotes open a section unless its own group is -5.
         */
        long lastSectionKey = -5;
        /**
         * Group keys of sections whose rows are hidden; resetSelection empties it.
         */
        ArrayList<Integer> collapsedSections = new ArrayList<>();

        Context context;

        NoteListAdapter(Context context) {
            this.context = context;
        }

        /**
         * Appends one false expanded entry and one section-start flag per note. Because
         * lastSectionKey carries over, a page that continues the previous group adds no header:
         * groups 1,1,2 followed by a page of 2,3 give starts true,false,true then false,true.
         */
        private void updateSections(List<Note> notes) {
            for (Note note : notes) {
                // Keys follow the current size, so appended notes take the next positions.
                selectedItems.put(selectedItems.size(), false);
                long sectionKey = note.getInitialGroup();
                boolean isNewSection = sectionKey != lastSectionKey;
                if (isNewSection) lastSectionKey = sectionKey;
                sectionStarts.add(isNewSection);
            }
        }

        /**
         * Needs a prior setNotes, because notes is null until then.
         */
        void addNotes(List<Note> notes) {
            this.notes.addAll(notes);
            updateSections(notes);
            notifyDataSetChanged();
        }

        public boolean isEmpty() {
            return notes == null || notes.isEmpty();
        }

        void resetSelection() {
            collapsedSections = new ArrayList<>();
        }

        /**
         * Resets expanded states and section tracking, then recomputes the sections for the new
         * list, which is kept by reference.
         */
        void setNotes(List<Note> notes) {
            this.notes = notes;
            selectedItems = new SparseBooleanArray(notes.size());
            lastSectionKey = -5;
            sectionStarts = new ArrayList<>();
            updateSections(notes);
            notifyDataSetChanged();
        }

        /**
         * Rebuilds sections through setNotes, then shifts expanded states down past the removed
         * index. Example: removing index 2 of 5 makes new rows 0 and 1 take old 0 and 1, and new
         * rows 2 and 3 take old 3 and 4. A note not in the list is ignored.
         */
        void removeNote(Note note) {
            int index = notes.indexOf(note);
            if (index > -1) {
                notes.remove(index);
                // Sections and expanded rows are rebuilt for the shifted positions.
                SparseBooleanArray expanded = selectedItems;
                setNotes(notes);
                for (int i = 0; i < notes.size(); i++) selectedItems.put(i, expanded.get(i < index ? i : i + 1));
            }
        }

        /** Highlight matches for the given searched substring */
        private SpannableString highlightMatches(String contents, String searched) {
            // Pattern.quote makes the query match literally, so characters such as . or * are
            // plain text; both sides are lowercased, so matching ignores case.
            Matcher matcher = Pattern.compile(Pattern.quote(searched.toLowerCase()))
                    .matcher(contents.toLowerCase());
            SpannableString highlighted = new SpannableString(contents);
            // Keep the same background for future requests (wrap)
            BackgroundColorSpan highlightSpan = new BackgroundColorSpan(AppSettings.resolveThemeColor(self,
                    R.attr.themeColorHighlight));
            // CharacterStyle.wrap gives each match its own span object with the shared color,
            // because setting the same span object again would move it instead of adding a second
            // highlight.
            while (matcher.find()) {
                highlighted.setSpan(CharacterStyle.wrap(highlightSpan), matcher.start(), matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return highlighted;
        }

        @Override
        public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_list, parent, false);
            return new NoteViewHolder(view);
        }

        /**
         * Fills the expanded cell: bordered background, optional full-size image, poster or plain
         * text layout, description, date and the row of category and tag chips.
         */
        void bindNoteBody(NoteViewHolder holder, Note note) {
            // Quote border, theming
            GradientDrawable background = (GradientDrawable)
                    holder.quoteCell.getBackground().getCurrent().mutate();
            background.setStroke(AppSettings.dp4Size, note.getStrokeColor());
            holder.quoteCell.setBackground(background);

            // Image uri if set
            if (note.getUri() != null && !note.getUri().isEmpty()) {
                holder.posterImage.setVisibility(View.INVISIBLE);
                // Screen width needed for image calculations
                int width = landscape ? screenWidth : screenHeight;
                int imageWidth = width - shotMargin;
                int shotWidth = screenWidth - 2 * AppSettings.dp14Size - 2 * AppSettings.dp5Size;
                ImageLoadTask task = new ImageLoadTask();
                // Types 10 and 3 use their own loader setups; every other type loads the image
                // from its file uri.
                if (note.getType() == 10) {
                    task.configureMedia(self, note.getUri(), note.getMemo(), imageWidth, false);
                    task.setFileMode();
                } else if (note.getType() == 3) {
                    task.configureEmpty(self, note.getUri(), imageWidth, false);
                } else {
                    task.configureFile(context, note.getUri(), note.getMemo(), imageWidth);
                }
                task.setQuote(note);
                task.setHolder(holder, 0, shotWidth);
                task.execute(holder.posterImage);
                // setPending runs only the first time a note id is bound with an image, whether in
                // the small cell or the expanded one.
                if (!selectedIds.contains(note.getNoteId())) {
                    selectedIds.add(note.getNoteId());
                    setPending(note.getNoteId(), note.isHighlighted());
                }
            } else {
                holder.posterImage.setVisibility(View.GONE);
            }
            // Text
            if (note.isHighlighted()) {
                holder.quotePlainTexts.setVisibility(View.GONE);
                holder.posterCell.setVisibility(View.VISIBLE);
                holder.posterTextContainer.setVisibility(View.VISIBLE);
                holder.posterTextContainer.setGravity(AppUtils.alignmentToGravity(note.getLayoutType()));
                holder.posterQuoteText.setText(note.getTitle());
                // Without purchased text styles, the color, size and font come from note fields
                // through the palette, size and typeface helpers.
                if (AppSettings.textStylesPurchased) {
                    AppUtils.applyStyle(self, note.getCellSpec(), holder.posterQuoteText);
                } else {
                    holder.posterQuoteText.setTextColor(ColorPalette.getPaletteColor(note.getWidth()));
                    holder.posterQuoteText.setTextSize(AppSettings.getTextSizeSp(resources,
                            note.getColorSlot(), false));
                    holder.posterQuoteText.setTypeface(AppUtils.getTypeface(self,
                            note.getPositionText()));
                }
                holder.posterQuoteText.setGravity(Gravity.CENTER_HORIZONTAL);
                if (note.hasAuthor()) {
                    holder.posterQuoteAuthor.setText(note.getAuthor());
                    if (AppSettings.textStylesPurchased) {
                        AppUtils.applyStyle(self, note.getPosterSpec(), holder.posterQuoteAuthor);
                    } else {
                        holder.posterQuoteAuthor.setTextColor(ColorPalette.getPaletteColor(note.getWidth()));
                        holder.posterQuoteAuthor.setTextSize(AppSettings.getTextSizeSp(resources,
                                note.getColorSlot(), true));
                    }
                    holder.posterQuoteAuthor.setVisibility(View.VISIBLE);
                } else {
                    holder.posterQuoteAuthor.setVisibility(View.GONE);
                }
            } else {
                holder.posterTextContainer.setVisibility(View.GONE);
                // The poster cell stays visible for non-highlighted notes that have an image, so
                // the picture still shows.
                if (note.hasUri()) {
                    holder.posterCell.setVisibility(View.VISIBLE);
                } else {
                    holder.posterCell.setVisibility(View.GONE);
                }
                // Clearing the poster texts keeps a recycled holder from showing the words of a
                // previous note.
                holder.posterQuoteText.setText("");
                holder.posterQuoteAuthor.setText("");
                holder.quotePlainTexts.setVisibility(View.VISIBLE);
                if (AppSettings.textStylesPurchased) {
                    AppUtils.applyStyle(self, note.getQuoteBgSpec(), holder.quoteText);
                }
                // Highlight search matches (if searched)
                if (searchText.isEmpty()) {
                    holder.quoteText.setText(note.getTitle());
                } else {
                    holder.quoteText.setText(highlightMatches(note.getTitle(), searchText));
                }
                if (note.hasAuthor()) {
                    if (AppSettings.textStylesPurchased) {
                        AppUtils.applyStyle(self, note.getSourceBgSpec(), holder.quoteAuthor);
                    }
                    // Highlight search matches (if searched)
                    if (searchText.isEmpty()) {
                        holder.quoteAuthor.setText(note.getAuthor());
                    } else {
                        holder.quoteAuthor.setText(highlightMatches(note.getAuthor(), searchText));
                    }
                    holder.quoteAuthor.setVisibility(View.VISIBLE);
                } else {
                    holder.quoteAuthor.setVisibility(View.GONE);
                }
                if (note.hasSource()) {
                    // Highlight search matches (if searched)
                    if (searchText.isEmpty()) {
                        holder.quoteSource.setText(getString(R.string.source_dash, note.getSource()));
                    } else {
                        holder.quoteSource.setText(highlightMatches(
                                getString(R.string.source_dash, note.getSource()), searchText
                        ));
                    }
                    holder.quoteSource.setVisibility(View.VISIBLE);
                } else {
                    holder.quoteSource.setVisibility(View.GONE);
                }
            }
            // "Description" note field
            if (note.hasExtraText()) {
                // Highlight search matches (if searched)
                if (searchText.isEmpty()) {
                    holder.quoteExtras.setText(note.getExtraText());
                } else {
                    holder.quoteExtras.setText(highlightMatches(note.getExtraText(), searchText));
                }
                holder.quoteExtras.setVisibility(View.VISIBLE);
            } else {
                holder.quoteExtras.setVisibility(View.GONE);
            }
            if (AppSettings.showNoteDate) {
                holder.quoteDate.setVisibility(View.VISIBLE);
                holder.quoteDate.setText(note.getCreatedDate());
            } else {
                holder.quoteDate.setVisibility(View.GONE);
            }
            // Tag labels for caption
            StringBuilder caption = new StringBuilder();
            List<String> tags = note.getAllTags();
            int catColor = note.getColor();
            // The dark theme uses the display color instead of the base color for the tag chips.
            if (AppSettings.isDarkTheme) catColor = note.getDisplayColor();
            // The chip row is rebuilt on every bind, because holders are recycled between notes.
            holder.cattagsContainer.removeAllViews();
            if (note.isStarred()) {
                View item = View.inflate(self, R.layout.cell_star, null);
                holder.cattagsContainer.addView(item);
            }
            for (int i = 0 ; i < tags.size(); i++) {
                String tag = tags.get(i);
                FrameLayout btnCat;
                // The text of the first entry is used only in the caption; its chip shows the
                // note's category through getSafeCategoryId.
                if (i == 0) {
                    // First section: plain category, not a button
                    btnCat = categoryFilter.updateSmallCatButton(null, note.getSafeCategoryId(), true);
                } else {
                    btnCat = categoryFilter.createTagItem(new Label(tag, -1), catColor);
                    btnCat.setPadding(0, AppSettings.dp3Size, 0, 0);
                    btnCat.setTag(null);
                    final String filterTag = tag;
                    // Tapping a tag chip replaces the category and tag filter with that one tag,
                    // like a tagFilter intent extra, but keeps the poster, star and search
                    // filters.
                    btnCat.setOnClickListener(view -> {
                        categoryFilter.setSelectedCategory((Category) null);
                        tagFilter = buildTagClause(filterTag);
                        AppSettings.setSingleTag(filterTag);
                        reloadNotes(false);
                    });
                }
                caption.append(" #").append(tag);
                holder.cattagsContainer.addView(btnCat);
            }
            // The caption lists every entry as a hashtag, so the entries work and ideas give
            // "#work #ideas".
            holder.caption = caption.toString().trim();
        }

        /**
         * Fills the small row and shows it in place of the big one; onBindViewHolder then decides
         * the final visibility.
         */
        void bindNoteStatus(NoteViewHolder holder, Note note) {
            holder.bigNote.setVisibility(View.GONE);
            holder.smallNote.setVisibility(View.VISIBLE);
            // Set image
            if (note.hasUri()) {
                holder.listQuoteImage.setVisibility(View.INVISIBLE);
                ImageLoadTask task = new ImageLoadTask();
                // Same type split as in bindNoteBody, with the cached thumbWidth as the target
                // width.
                if (note.getType() == 10) {
                    task.configureMedia(self, note.getUri(), note.getMemo(), thumbWidth, true);
                } else if (note.getType() == 3) {
                    task.configureEmpty(self, note.getUri(), thumbWidth, true);
                } else {
                    task.configure(self, note.getUri(), note.getMemo(), thumbWidth, false, true, false);
                }
                task.execute(holder.listQuoteImage);
                task.setQuote(note);
                if (!selectedIds.contains(note.getNoteId())) {
                    selectedIds.add(note.getNoteId());
                    setPending(note.getNoteId(), note.isHighlighted());
                }
            } else {
                holder.listQuoteImage.setVisibility(View.GONE);
            }
            // Using list font styles?
            if (AppSettings.useListStyles) {
                AppUtils.applyStyleWithOffset(self, note.getQuoteBgSpec(), holder.listQuoteText, 2);
            } else if (AppSettings.showHintFlag) {
                AppUtils.applyStyle(self, AppSettings.titleStyleList, holder.listQuoteText);
            }
            // Small cell view with author and star
            if (searchText.isEmpty()) {
                holder.listQuoteText.setText(note.getTitle());
            } else {
                holder.listQuoteText.setText(highlightMatches(note.getTitle(), searchText));
            }
            if (note.hasAuthor()) {
                if (AppSettings.useListStyles) {
                    AppUtils.applyStyleWithOffset(self, note.getSourceBgSpec(), holder.listQuoteAuthor, 2);
                } else if (AppSettings.showHintFlag) {
                    AppUtils.applyStyle(self, AppSettings.authorStyleList, holder.listQuoteAuthor);
                }
                // Highlight search matches (if searched)
                if (searchText.isEmpty()) {
                    holder.listQuoteAuthor.setText(note.getAuthor());
                } else {
                    holder.listQuoteAuthor.setText(highlightMatches(note.getAuthor(), searchText));
                }
                holder.listQuoteAuthor.setVisibility(View.VISIBLE);
            } else {
                holder.listQuoteAuthor.setVisibility(View.GONE);
            }
            if (note.isStarred()) {
                holder.starView.setVisibility(View.VISIBLE);
            } else {
                holder.starView.setVisibility(View.GONE);
            }
        }

        /**
         * Wires the expanded cell's buttons. Edit starts request 4 and records the note as last
         * shared. Save and share store the note and holder in the inherited quote and quoteViews
         * fields, then open ShareFormatDialog with false for save and true for share.
         */
        void bindActions(NoteViewHolder holder, Note note, final int position) {
            holder.quoteActions.setVisibility(View.VISIBLE);
            holder.quoteEditButton.setOnClickListener(view -> {
                Intent intent = new Intent(getBaseContext(), ActivityEditNote.class);
                intent.putExtra("note_id", note.getNoteId());
                startActivityForResult(intent, 4);
                lastSharedId = note.getNoteId();
            });
            holder.quoteDeleteButton.setOnClickListener(view -> {
                try {
                    ConfirmDialog dialog = new ConfirmDialog();
                    dialog.setTextIds(R.string.dialog_confirm_delete,
                            R.string.dialog_delete_note, R.string.delete);
                    dialog.setNote(note);
                    dialog.setCancelable(true);
                    dialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                } catch (IllegalStateException e) { /* Do nothing */ }
            });
            holder.quoteSaveButton.setOnClickListener(view -> {
                quote = note;
                quoteViews = holder;
                try {
                    ShareFormatDialog dialog = new ShareFormatDialog();
                    dialog.configure(false, note.isHighlighted());
                    dialog.show(self.getSupportFragmentManager(), "DialogShareFormat");
                } catch (IllegalStateException e) { /* Do nothing */ }
            });
            holder.quoteShareButton.setOnClickListener(view -> {
                quote = note;
                quoteViews = holder;
                try {
                    ShareFormatDialog dialog = new ShareFormatDialog();
                    dialog.configure(true, note.isHighlighted());
                    dialog.show(self.getSupportFragmentManager(), "DialogShareFormat");
                } catch (IllegalStateException e) { /* Do nothing */ }
            });
            holder.quoteCloseButton.setVisibility(View.VISIBLE);
            holder.quoteCloseButton.setOnClickListener(view -> {
                // Collapsing writes the expanded flag at the position captured at bind time, the
                // row this holder showed when it was bound.
                selectedItems.put(position, false);
                holder.bigNote.setVisibility(View.GONE);
                holder.smallNote.setVisibility(View.VISIBLE);
            });
        }

        @Override
        public int getItemCount() {
            return notes != null ? notes.size() : 0;
        }

        /**
         * Draws the section header where sectionStarts marks this position and sets the separator
         * to the next row. Orders 0 and 1 group by category with a colored bar; higher orders show
         * the initial, or the created text when filterOrderBy is 4.
         */
        void bindSelection(NoteViewHolder holder, Note note, int position) {
            // Toggle the collapsed state of the clicked section
            View.OnClickListener selectSection = view -> {
                // The header's tag holds the group key. Because it is an Integer, remove(Object)
                // removes that value and reports whether it was present, so each tap toggles the
                // key in collapsedSections.
                Integer id = (Integer) view.getTag();
                boolean isSelected = collapsedSections.remove(id); // Former state is returned
                if (!isSelected) collapsedSections.add(id);
                notifyDataSetChanged();
            };
            // Header, if new section
            if (AppSettings.filterOrderBy <= 1) { // By category section
                holder.headerAlfaContainer.setVisibility(View.GONE);
                if (sectionStarts.get(position)) {
                    holder.smallNoteHeader.setVisibility(View.VISIBLE);
                    holder.headerCatContainer.setVisibility(View.VISIBLE);
                    categoryFilter.styleCatButton(holder.headerCatButton, note.getCategory());
                    holder.headerCatBar.setBackgroundColor(note.getStrokeColor());
                    int colorKey = note.getInitialGroup();
                    holder.smallNoteHeader.setTag(colorKey);
                    holder.smallNoteHeader.setOnClickListener(selectSection);
                    // Marker for a collapsed section
                    if (collapsedSections.contains(colorKey)) {
                        holder.catHeaderMore.setVisibility(View.VISIBLE);
                    } else {
                        holder.catHeaderMore.setVisibility(View.GONE);
                    }
                } else {
                    holder.smallNoteHeader.setVisibility(View.GONE);
                }
            } else {
                // Track the initial letter, if changed
                holder.headerCatContainer.setVisibility(View.GONE);
                if (sectionStarts.get(position)) {
                    holder.smallNoteHeader.setVisibility(View.VISIBLE);
                    holder.headerAlfaContainer.setVisibility(View.VISIBLE);
                    if (AppSettings.filterOrderBy == 4) {
                        holder.headerAlfa.setText(note.getCreatedText());
                    } else {
                        holder.headerAlfa.setText(note.getInitial());
                    }
                    int colorKey = note.getInitialGroup();
                    holder.smallNoteHeader.setTag(colorKey);
                    holder.smallNoteHeader.setOnClickListener(selectSection);
                    // Marker for a collapsed section
                    if (collapsedSections.contains(colorKey)) {
                        holder.headerMore.setVisibility(View.VISIBLE);
                    } else {
                        holder.headerMore.setVisibility(View.GONE);
                    }
                } else {
                    holder.smallNoteHeader.setVisibility(View.GONE);
                }
            }
            // Separator between items when no header
            if (notes.size() != position + 1 && !sectionStarts.get(position + 1)) {
                // Reached only when a next row exists and stays in this section; the size check
                // comes first, so sectionStarts is never read past its end.
                holder.smallSeparator.setVisibility(View.VISIBLE);
                // Colored separator when sorting by category
                if (AppSettings.filterOrderBy <= 1) {
                    holder.smallSeparator2.setVisibility(View.VISIBLE);
                    holder.smallSeparator2.setBackgroundColor(note.getStrokeColor());
                } else {
                    holder.smallSeparator2.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.smallSeparator.setVisibility(View.INVISIBLE);
                holder.smallSeparator2.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Binds both cell forms, then picks one: a collapsed section hides both, an expanded
         * position shows the big one, and any other position shows the small one.
         */
        @Override
        public void onBindViewHolder(final NoteViewHolder holder, int position) {
            final Note note = notes.get(holder.getAdapterPosition());
            // Set up separate views
            bindNoteStatus(holder, note);
            bindNoteBody(holder, note);
            bindActions(holder, note, holder.getAdapterPosition());

            // Expand the note on click
            final int adapterPosition = holder.getAdapterPosition();
            // Expanding marks the position in selectedItems and, 100 ms later, smooth-scrolls to
            // it so the taller cell comes into view.
            holder.smallNote.setOnClickListener(view -> {
                selectedItems.put(adapterPosition, true);
                holder.smallNote.setVisibility(View.GONE);
                holder.bigNote.setVisibility(View.VISIBLE);
                // Refresh for dimensions
                new Handler().postDelayed(() -> recyclerView.smoothScrollToPosition(adapterPosition), 100);
            });
            // Section collapsed or note expanded?
            if (collapsedSections.contains(note.getInitialGroup())) {
                holder.smallNote.setVisibility(View.GONE);
                holder.bigNote.setVisibility(View.GONE);
            } else if (selectedItems.get(holder.getAdapterPosition())) {
                holder.smallNote.setVisibility(View.GONE);
                holder.bigNote.setVisibility(View.VISIBLE);
            } else {
                holder.bigNote.setVisibility(View.GONE);
                holder.smallNote.setVisibility(View.VISIBLE);
            }
            // Section headers and separators
            bindSelection(holder, note, holder.getAdapterPosition());
        }
    }
}
