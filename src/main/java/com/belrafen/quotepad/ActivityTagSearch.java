/*
 * Runs a tag picker. The chosen tags live in selectedTags, which is seeded once from the intent or
 * from AppSettings' pending list and kept across recreation through the saved state. Every change
 * to the search text, every pick and every removal redraws the two chip rows. refreshSelected
 * draws the chosen tags. refreshResults queries QuoteDatabase.searchTagNames with the text and the
 * category fragment, then draws the unchosen matches plus the add row. Nothing leaves the screen
 * until OK, where finishWithResult joins the list for the caller and, in filter mode, writes it
 * back to AppSettings.
 */
package com.belrafen.quotepad;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.CategoryChips;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick several tags from the existing ones, filtered as the search text changes.
 * <p>
 * Started two ways, told apart by the "tagString" extra:
 * <ul>
 * <li>from ActivityEditNote (request 5) with "tagString" ("|a|b|", the tags already chosen) and
 * "tagBgColor" (chip colour). OK returns RESULT_OK with "selectedTags" ("a|b", empty for no
 * tags); typed text that matches no tag can be added as a new tag.</li>
 * <li>from QuoteFilterDialog (request 5, no extras). The chosen tags come from and go back to
 * AppSettings' pending list (getTagList(true) / setTagList(true, ...)), and only tags of the
 * categories in AppSettings.currentFilter are offered. ActivityList reopens the filter dialog
 * whatever the result, so Cancel simply leaves the pending list as it was.</li>
 * </ul>
 */
public class ActivityTagSearch extends ThemedActivity {

    /**
     * Separator of the note tag string. It is a regex metacharacter, so split escapes it, and tag
     * names have it removed.
     */
    private static final String LABEL_DELIMITER = "|";

    /**
     * True when started from the note editor, false when started from the filter dialog.
     */
    private boolean fromEditor;
    /**
     * The chosen tags in the order they were picked.
     */
    private ArrayList<String> selectedTags;
    /**
     * Raw WHERE fragment for searchTagNames, empty for tags of every category.
     */
    private String categoryCondition = "";
    /**
     * Colour of every chip drawn on this screen, fixed in onCreate.
     */
    private int tagColor;
    private QuoteDatabase db;

    private EditText searchField;
    private LinearLayout selectedContainer;
    private HorizontalScrollView selectedScroll;
    private LinearLayout resultContainer;
    private TextView addNewView;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_search);

        db = QuoteDatabase.getInstance(this);
        Intent intent = getIntent();
        // The mode depends only on whether the extra is present, even when its value is null.
        fromEditor = intent.hasExtra("tagString");

        // Saved picks take priority over the intent and AppSettings, so a rotation keeps the
        // additions and removals made so far.
        if (savedInstanceState != null) {
            selectedTags = savedInstanceState.getStringArrayList("selectedTags");
        }
        if (selectedTags == null) {
            selectedTags = new ArrayList<>();
            if (fromEditor) {
                // "|a|b|" splits into "", "a" and "b"; the empty pieces are skipped.
                String tagString = intent.getStringExtra("tagString");
                if (tagString != null) {
                    // The backslash makes the regex match a literal '|' rather than act as
                    // alternation.
                    for (String tag : tagString.split("\\" + LABEL_DELIMITER)) {
                        addUnique(tag);
                    }
                }
            } else {
                // A copy, so Cancel leaves the pending list in AppSettings untouched.
                for (String tag : AppSettings.getTagList(true)) {
                    addUnique(tag);
                }
            }
        }

        if (fromEditor) {
            // The caller's colour is used when given, otherwise the theme tag colour.
            tagColor = intent.getIntExtra("tagBgColor", AppSettings.resolveThemeColor(this, R.attr.themeColorTagBg));
        } else {
            tagColor = AppSettings.resolveThemeColor(this, R.attr.themeColorTagBg);
            // Only filter mode restricts results by category; the editor searches the tags of all
            // categories.
            categoryCondition = buildCategoryCondition(AppSettings.currentFilter);
        }

        searchField = findViewById(R.id.tag_search_field);
        selectedContainer = findViewById(R.id.tag_search_selected);
        selectedScroll = findViewById(R.id.tag_search_selected_scroll);
        resultContainer = findViewById(R.id.tag_search_results);
        addNewView = findViewById(R.id.tag_search_add);
        emptyView = findViewById(R.id.tag_search_empty);

        // Every edit re-runs the search, including the setText("") after a pick.
        searchField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                refreshResults();
            }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Done action is consumed; other actions fall through to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    pickTypedText();
                    return true;
                }
                return false;
            }
        });
        addNewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTypedText();
            }
        });

        findViewById(R.id.tag_search_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel returns no data, and nothing has been written to AppSettings on this
                // path.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.tag_search_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        refreshSelected();
        refreshResults();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the picks across recreation. onCreate reads them back before it looks at the
        // intent.
        outState.putStringArrayList("selectedTags", selectedTags);
    }

    /**
     * Turns the ';'-separated category ids of the filter ("2;5") into "_idCat IN (2,5)". Only
     * numeric ids are kept, so the fragment carries no user text.
     */
    private static String buildCategoryCondition(String categoryIds) {
        // Null or empty input gives no restriction.
        if (categoryIds == null || categoryIds.isEmpty()) return "";
        StringBuilder ids = new StringBuilder();
        // Example: "2; x ;5" splits into "2", " x " and "5", which are trimmed. "x" fails to parse
        // and is dropped, giving "_idCat IN (2,5)". If no piece parses, the result is empty, which
        // means no restriction.
        for (String id : categoryIds.split(";")) {
            try {
                int catId = Integer.parseInt(id.trim());
                if (ids.length() > 0) ids.append(',');
                ids.append(catId);
            } catch (NumberFormatException ignore) {}
        }
        return ids.length() == 0 ? "" : "_idCat IN (" + ids + ")";
    }

    /**
     * Adds a trimmed, non-empty tag unless it is already chosen. The delimiter is dropped from the
     * name because it separates tags in the note's tag string.
     */
    private boolean addUnique(String tag) {
        if (tag == null) return false;
        // Example: " a|b " becomes "ab". The duplicate check is case-sensitive, so "Work" and
        // "work" can both be chosen.
        String name = tag.replace(LABEL_DELIMITER, "").trim();
        if (name.isEmpty() || selectedTags.contains(name)) return false;
        selectedTags.add(name);
        return true;
    }

    /**
     * Done key and the add row. In the editor the typed text becomes a tag (commas separate
     * several); in the filter only an existing tag can be chosen, so the first match is taken.
     */
    private void pickTypedText() {
        String text = searchField.getText().toString().trim();
        if (text.isEmpty()) return;
        if (fromEditor) {
            // Example: "red, blue,red" adds "red" and "blue". addUnique skips the repeat and any
            // empty pieces.
            for (String piece : text.split(",")) {
                addUnique(piece);
            }
        } else {
            // Uses the same query as the result list, so the first chip shown is the one taken.
            // With no match the text stays in the field.
            List<String> matches = db.searchTagNames(text, categoryCondition);
            if (matches.isEmpty()) return;
            addUnique(matches.get(0));
        }
        refreshSelected();
        // Clearing the field refreshes the results through the text watcher.
        searchField.setText("");
    }

    /**
     * Rebuilds the chosen chips; a click on one removes it again.
     */
    private void refreshSelected() {
        // Chips are rebuilt from scratch, so selectedTags is the only source of what is shown.
        selectedContainer.removeAllViews();
        for (String tag : selectedTags) {
            FrameLayout chip = CategoryChips.createColoredTagView(this, tag, tagColor);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chip's tag is read as the name to remove. After removal the tag can
                    // appear among the results again.
                    selectedTags.remove((String) v.getTag());
                    refreshSelected();
                    refreshResults();
                }
            });
            selectedContainer.addView(chip);
        }
        // The row is hidden when nothing is chosen.
        selectedScroll.setVisibility(selectedTags.isEmpty() ? View.GONE : View.VISIBLE);
        // Posted so the scroll runs after the new chips are laid out, which brings the last chosen
        // tag into view.
        selectedScroll.post(new Runnable() {
            @Override
            public void run() {
                selectedScroll.smoothScrollTo(selectedContainer.getRight(), 0);
            }
        });
    }

    /**
     * Lists the existing tags matching the search text (at most 20, see searchTagNames), leaving
     * out those already chosen; a click on one chooses it.
     */
    private void refreshResults() {
        String text = searchField.getText().toString().trim();
        // An empty text is passed too. What comes back then is up to searchTagNames.
        List<String> matches = db.searchTagNames(text, categoryCondition);

        resultContainer.removeAllViews();
        boolean exactMatch = false;
        for (String tag : matches) {
            // Checked before the skip, so a match that is already chosen still counts as exact.
            if (tag.equalsIgnoreCase(text)) exactMatch = true;
            if (selectedTags.contains(tag)) continue;
            FrameLayout chip = CategoryChips.createColoredTagView(this, tag, tagColor);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addUnique((String) v.getTag());
                    refreshSelected();
                    // Clearing the field refreshes the results through the text watcher.
                    searchField.setText("");
                }
            });
            resultContainer.addView(chip);
        }
        // Chosen tags that are missing from the results also count as exact, such as new tags
        // typed in the editor. Example: after adding "foo" as a new tag, typing "foo" again shows
        // no add row.
        for (String tag : selectedTags) {
            if (tag.equalsIgnoreCase(text)) exactMatch = true;
        }

        // A new tag can only be made in the editor, and only from text no tag already has.
        if (fromEditor && !text.isEmpty() && !exactMatch) {
            // The label shows the text with the delimiter removed, as addUnique would store it.
            addNewView.setText(getString(R.string.tag_search_add, text.replace(LABEL_DELIMITER, "")));
            addNewView.setVisibility(View.VISIBLE);
        } else {
            addNewView.setVisibility(View.GONE);
        }
        // The empty text appears only when there are no result chips and no add row, as in a
        // filter search with no match.
        emptyView.setVisibility(resultContainer.getChildCount() == 0 && addNewView.getVisibility() != View.VISIBLE
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the chosen tags joined by the delimiter ("a|b"). From the filter they also become
     * the pending tag list that the reopened filter dialog reads.
     */
    private void finishWithResult() {
        // Example: ["a", "b"] gives "a|b", with no leading or trailing delimiter; no tags give "".
        StringBuilder joined = new StringBuilder();
        for (String tag : selectedTags) {
            if (joined.length() > 0) joined.append(LABEL_DELIMITER);
            joined.append(tag);
        }
        if (!fromEditor) {
            // A copy is handed over, so later changes to selectedTags do not reach the pending
            // list.
            AppSettings.setTagList(true, new ArrayList<>(selectedTags));
        }
        Intent result = new Intent();
        result.putExtra("selectedTags", joined.toString());
        setResult(RESULT_OK, result);
        finish();
    }
}
