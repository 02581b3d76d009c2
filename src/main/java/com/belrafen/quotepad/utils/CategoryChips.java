package com.belrafen.quotepad.utils;

import androidx.core.view.ViewCompat;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belrafen.quotepad.QuoteDatabase;
import com.belrafen.quotepad.R;
import com.belrafen.quotepad.model.Category;
import com.belrafen.quotepad.model.Label;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and styles category chips and tag views. It keeps one picked category (selectedCat, used
 * when an activity is given) and a multi-selection of ids (selectedIds, used for filters). Both
 * are looked up in the shared QuoteCache by getId().
 */
public class CategoryChips {
    private Resources resources;
    private Context context;
    /**
     * Id 1 is also the fallback used by getSelectedColor and resetSelectedCat.
     */
    private int selectedCat = 1;
    private List<Integer> selectedIds = new ArrayList<>();
    private List<FrameLayout> catButtons;
    private LinearLayout moreContainer = null;
    private FrameLayout moreButton = null; // + button
    private FrameLayout showMoreButton = null; // show more button
    FrameLayout showLessButton = null;     // show less button

    public CategoryChips(Context context) {
        this.context = context;
        resources = this.context.getResources();
        // The shared cache is filled only when it is empty, so all instances reuse one database
        // load. categoriesById is keyed by getId().
        if (QuoteCache.categories == null || QuoteCache.categories.isEmpty()) {
            List<Category> quoteDbCategories = QuoteDatabase.getInstance(this.context).getCategories(null);
            QuoteCache.categories = quoteDbCategories;
            for (Category catItem : quoteDbCategories) QuoteCache.categoriesById.put(catItem.getId(), catItem);
        }
    }

    private FrameLayout createUnfoldButton() {
        return (FrameLayout) View.inflate(context, R.layout.btn_unfold, null);
    }

    /**
     * Returns currently selected category
     * @return selected category
     */
    public Category getSelectedCategory() { return QuoteCache.getById(selectedCat); }

    /**
     * Returns display color of currently selected category
     * @return color int
     */
    public int getSelectedColor() {
        // A stale selectedCat falls back to id 1, and the cache is reloaded when id 1 is missing
        // as well.
        if (QuoteCache.getById(selectedCat) == null) {
            selectedCat = 1;
            if (QuoteCache.getById(1) == null) {QuoteCache.load(QuoteDatabase.getInstance(context));}
        }
        int baseColor = QuoteCache.getById(selectedCat).getColor();
        // Dark theme uses the display color, and light theme uses the base color.
        return AppSettings.isDarkTheme ? QuoteCache.getById(selectedCat).getDisplayColor() : baseColor;
    }

    /**
     * Returns all selected categories
     * @return categories
     */
    public List<Category> getSelectedCategories() {
        // Ids with no cached category are left out of the result and also removed from
        // selectedIds. The id-string and name-string methods therefore drop them too.
        List<Category> cats = new ArrayList<>(selectedIds.size());
        List<Integer> invalidSelection = new ArrayList<>();

        for(int id : selectedIds) {
            Category cat = QuoteCache.getById(id);
            if(cat == null) {
                invalidSelection.add(id);
                continue;
            }
            cats.add(cat);
        }

        // Removal happens after the loop because removing inside the for-each would throw
        // ConcurrentModificationException.
        if(!invalidSelection.isEmpty()) {
            for (int invalidCat : invalidSelection) {
                // The Integer cast selects remove(Object). A plain int would call remove(int) and
                // remove by index.
                selectedIds.remove((Integer) invalidCat);
            }
        }

        return cats;
    }

    /**
     * Returns the ids of the selected categories
     * @return ids (;-separated)
     */
    public String getSelectedIdsString() {
        // Gives ids joined by ';', e.g. ids 2 and 5 give "2;5". This is the format
        // setSelectedFromString reads back.
        String selected = "";
        for (Category cat : this.getSelectedCategories()) {
            if (!selected.isEmpty()) {
                selected += ";";
            }
            selected += cat.getId();
        }

        return selected;
    }

    /**
     * Returns display names of selected categories as string
     * @return names
     */
    public String getSelectedNamesString() {
        // Gives names joined by ", ", e.g. "Work, Home".
        String selected = "";
        for (Category cat : this.getSelectedCategories()) {
            if (!selected.isEmpty()) {
                selected += ", ";
            }
            selected += cat.getName();
        }

        return selected;
    }

    /**
     * Checks if selection is not empty
     * @return true if there is at least one category selected
     */
    public boolean hasSelection() { return (!selectedIds.isEmpty()); }

    /**
     * Returns current drawing state of category button container
     * @return drawing state
     */
    public boolean isMoreContainerVisible() { return moreContainer != null && moreContainer.getVisibility() == View.VISIBLE; }

    /**
     * Resets selected category ID to initial value
     */
    public void resetSelectedCat() { selectedCat = 1; }

    public FrameLayout getMoreButton() {
        return moreButton;
    }
    public List<FrameLayout> getCatButtons() { return catButtons; }

    public void setSelectedCat(int selectedCat) {
        this.selectedCat = selectedCat;
    }

    /**
     * Styles the quote category button to cat-specific settings
     * @param view Category button
     * @param option Category
     */
    public void styleCatButton(TextView view, Category option) {
        view.setText(option.getName());
        view.setBackground(ContextCompat.getDrawable(context, R.drawable.button_cat));
        // The current drawable must be a GradientDrawable. mutate() lets the color and stroke
        // change without touching other views that share the button_cat drawable state.
        GradientDrawable drawable = (GradientDrawable) view.getBackground().getCurrent().mutate();
        int strokeSize = (int) resources.getDimension(R.dimen.dp4);
        int heightPadding = (int) resources.getDimension(R.dimen.dp12);
        int widthPadding = (int) resources.getDimension(R.dimen.dp14);
        drawable.setColor(option.getColor());
        drawable.setStroke(strokeSize, option.getStrokeColor());
        view.setBackground(drawable);
        view.setPadding(widthPadding, heightPadding, widthPadding, heightPadding);
        ViewCompat.setElevation(view, (int) resources.getDimension(R.dimen.dp3));
    }

    /**
     * Builds category buttons into rows (internal function)
     * @param activity Activity if category is selectable
     * @param layoutCategory Layout for the category container
     * @param width Available remaining width of the container for category buttons
     * @param withAddButton True to add the new category (+) button
     * @param fullHeight True to display all rows
     * @return the filled category layout
     */
    public LinearLayout buildCategoryRows(final Activity activity, final LinearLayout layoutCategory, int width, boolean withAddButton, boolean fullHeight) {
        layoutCategory.removeAllViews();
        catButtons = new ArrayList<>();
        moreContainer = new LinearLayout(context);
        moreContainer.setOrientation(LinearLayout.VERTICAL);
        moreContainer.setTag("moreCatsContainer");

        // The container margin is subtracted once, and every button then reserves dp12Size of
        // spacing on top of its width.
        int widthToFill = width - AppSettings.catContainerMargin;
        int currentWidth = 0;
        LinearLayout currentRow = new LinearLayout(context);
        currentRow.setOrientation(LinearLayout.HORIZONTAL);

        // full category list with selection first
        List<Category> categories = QuoteCache.categories;
        // Order: selected categories first (or the single selectedCat when nothing is selected),
        // then the rest in cache order. List.contains skips duplicates using Category.equals.
        List<Category> selectedCategories = new ArrayList<>(getSelectedCategories());
        if (selectedCategories.isEmpty() && getSelectedCategory() != null) {selectedCategories.add(getSelectedCategory());}
        for(Category cat : categories) {
            if(!selectedCategories.contains(cat)) {
                selectedCategories.add(cat);
            }
        }
        categories = selectedCategories;

        LinearLayout previousRow = null;
        int previousRowWidth = 0;
        int rowCount = 0;
        // Create button for all categories and place them
        for (int catPos = 0; catPos < categories.size(); catPos++) {
            Category cat = categories.get(catPos);
            if(cat == null) {continue;}
            // without an activity only categories that hold notes are shown
            if (cat.getNoteCount() <= 0 && activity == null) continue;

            FrameLayout btn;
            // With an activity, the single picked category is marked. Without one, every id in
            // selectedIds is marked in filter style.
            if (activity != null) {
                boolean preSelected = selectedCat == cat.getId();
                btn = createCatButton(cat, preSelected, false);
            }
            else {
                boolean preSelected = selectedIds.contains(cat.getId());
                btn = createCatButton(cat, preSelected, true);
            }
            // measure(0, 0) uses an unspecified spec, so the measured width is the button's
            // natural width.
            btn.measure(0, 0);
            int btnWidth = btn.getMeasuredWidth();
            // Two rows stay open at a time. A button goes into the previous row if it fits,
            // otherwise into the current row. If neither fits, the previous row is flushed, the
            // current row becomes the previous row, and a new row starts with the button. The
            // first two flushed rows go into layoutCategory, and later ones into moreContainer.
            if (previousRow == null || previousRowWidth + btnWidth >= widthToFill) {
                if (currentWidth + btnWidth >= widthToFill) {
                    if (previousRow != null) {
                        // move old first row to container
                        if(rowCount < 2) {
                            layoutCategory.addView(previousRow);
                        } else {
                            moreContainer.addView(previousRow);
                        }
                        rowCount++;
                    }
                    previousRow = currentRow;
                    previousRowWidth = currentWidth;
                    currentRow = new LinearLayout(context);
                    currentRow.setOrientation(LinearLayout.HORIZONTAL);
                    currentRow.addView(btn);
                    currentWidth = btnWidth + AppSettings.dp12Size;
                } else {
                    currentRow.addView(btn);
                    currentWidth += btnWidth + AppSettings.dp12Size;
                }
            } else {
                previousRow.addView(btn);
                previousRowWidth += btnWidth + AppSettings.dp12Size;
            }

            catButtons.add(btn);
        }
        // Rows beyond the first two go into the collapsible container
        boolean rowHidden = moreContainer.getChildCount() > 0;
        // After any flush previousRow is still pending, so two flushed rows already mean at least
        // three rows in total.
        if(rowCount >= 2) rowHidden = true;

        // New categories button
        if (withAddButton) {
            moreButton = (FrameLayout) View.inflate(context, R.layout.btn_cat, null);
            TextView showCats = (TextView) moreButton.getChildAt(0);
            showCats.setId(AppUtils.newViewId());
            showCats.setText("+");
            showCats.setTypeface(null, Typeface.BOLD);
            showCats.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.textSp28Size);
            showCats.setTextColor(AppSettings.resolveThemeColor(context, R.attr.themeColorAccent));
            showCats.setBackground(ContextCompat.getDrawable(context, R.drawable.button_cat));
            GradientDrawable drawable = (GradientDrawable) showCats.getBackground().getCurrent().mutate();
            int colorResId = (AppSettings.isDarkTheme) ? R.attr.themeColorPrimary : R.attr.themeColorTagBg;
            drawable.setColor(AppSettings.resolveThemeColor(context, colorResId));
            drawable.setStroke(AppSettings.dp4Size, AppSettings.resolveThemeColor(context, R.attr.themeColorAccent));
            showCats.setBackground(drawable);
            showCats.setPadding(AppSettings.dp15Size, AppSettings.dp3Size, AppSettings.dp15Size, AppSettings.dp4Size);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) showCats.setElevation(AppSettings.dp3Size);

            currentRow.measure(0, 0);
            moreButton.measure(0, 0);
            // the + button fits into the current row, so it needs no row of its own
            if (currentRow.getMeasuredWidth() + moreButton.getMeasuredWidth() < (widthToFill - AppSettings.dp10Size)) {
                currentRow.addView(moreButton);
                // From here on, this flag means the + button still needs a row of its own.
                withAddButton = false;
            }
        }

        if (rowHidden) {
            if (previousRow != null) moreContainer.addView(previousRow);
            if (currentRow.getChildCount() > 0) moreContainer.addView(currentRow);
            if (withAddButton) {
                LinearLayout tmpRow = new LinearLayout(context);
                tmpRow.setOrientation(LinearLayout.HORIZONTAL);
                tmpRow.addView(moreButton);
                moreContainer.addView(tmpRow);
            }

            // In this branch layoutCategory holds exactly the first two flushed rows, so child 1
            // is the second visible row.
            LinearLayout row2 = (LinearLayout)layoutCategory.getChildAt(1);
            FrameLayout lastCat;
            View lastChild = row2.getChildAt(row2.getChildCount() - 1);
            if(lastChild.getClass().equals(FrameLayout.class)) {
                lastCat = (FrameLayout) lastChild;
            } else {
                lastCat = (FrameLayout) row2.getChildAt(row2.getChildCount() - 2);
            }
            showMoreButton = createUnfoldButton();
            showMoreButton.setTag("show more");
            row2.measure(0, 0);
            showMoreButton.measure(0, 0);
            boolean lastCatHidden = false;
            // If the second row plus the unfold button and a dp10 margin overflows, its last
            // category is hidden while collapsed. Expanding shows it again.
            if (row2.getMeasuredWidth() + showMoreButton.getMeasuredWidth() + AppSettings.dp10Size > widthToFill) {
                lastCat.setVisibility(View.GONE);
                lastCatHidden = true;
            }

            final FrameLayout finalLastCat = lastCat;
            final boolean finalLastCatHidden = lastCatHidden;
            showMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Expand full category buttons height
                    hideKeyboard(activity);
                    v.setVisibility(View.GONE);
                    finalLastCat.setVisibility(View.VISIBLE);
                    moreContainer.setVisibility(View.VISIBLE);
                }
            });
            row2.addView(showMoreButton);

            // A show-less button is added only when the container holds at least two rows. It goes
            // at the end of the last row, or in a new row if it does not fit.
            if (moreContainer.getChildCount() > 1) {
                boolean tmpRowUsed = false;
                showLessButton = createUnfoldButton();
                ((ImageView)showLessButton.getChildAt(0)).setImageResource(R.drawable.ic_less);
                showLessButton.setTag("show less");
                showLessButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard(activity);
                        showMoreButton.setVisibility(View.VISIBLE);
                        // The last category is hidden again only if the width check hid it in the
                        // first place.
                        if (finalLastCatHidden) finalLastCat.setVisibility(View.GONE);
                        moreContainer.setVisibility(View.GONE);
                    }
                });

                LinearLayout tmpRow = (LinearLayout)moreContainer.getChildAt(moreContainer.getChildCount()-1);
                tmpRow.measure(0, 0);
                showLessButton.measure(0, 0);
                if (tmpRow.getMeasuredWidth() + showLessButton.getMeasuredWidth() + AppSettings.dp10Size > widthToFill) {
                    // Show less button does not fit, put it into a new row
                    tmpRow = new LinearLayout(context);
                    tmpRow.setOrientation(LinearLayout.HORIZONTAL);
                    tmpRowUsed = true;
                }

                tmpRow.addView(showLessButton);
                if (tmpRowUsed) moreContainer.addView(tmpRow);
            }

            // The collapsible container always follows the two visible rows.
            layoutCategory.addView(moreContainer);

            // fullHeight starts in the expanded state, the same result as clicking show more.
            if (fullHeight) {
                //Expand full category buttons height
                showMoreButton.setVisibility(View.GONE);
                lastCat.setVisibility(View.VISIBLE);
                moreContainer.setVisibility(View.VISIBLE);
            } else {
                moreContainer.setVisibility(View.GONE);
            }
        } else {
            // With at most two rows, all rows go straight into layoutCategory. moreContainer is
            // kept only to hold a separate + row; otherwise it is nulled, so
            // isMoreContainerVisible() returns false.
            if (previousRow != null) layoutCategory.addView(previousRow);
            if (currentRow.getChildCount() > 0) layoutCategory.addView(currentRow);
            if (withAddButton) {
                LinearLayout tmpRow = new LinearLayout(context);
                tmpRow.setOrientation(LinearLayout.HORIZONTAL);
                tmpRow.addView(moreButton);
                moreContainer.addView(tmpRow);
                layoutCategory.addView(moreContainer);
            }
            else moreContainer = null;
        }

        return layoutCategory;
    }

    /**
     * Does nothing for a null activity or when no view has focus.
     */
    public void hideKeyboard(Activity activity) {
        if (activity != null) {
            View focus = activity.getCurrentFocus();
            if (focus == null) return;
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Tries to recycle a previously used cat button in a list. Creates a new one if none are available
     * @param btn old button or null
     * @param catId category Id
     * @param forList selects the color variant of the category
     * @return recycled button
     */
    public FrameLayout updateSmallCatButton(FrameLayout btn, int catId, boolean forList) {
        Category item = QuoteCache.getById(catId);
        // An unknown id still renders, as a chip named "Error".
        if(item == null) {item = new Category("Error", 0, 0);}

        if(btn == null) {
            btn = (FrameLayout) View.inflate(context, R.layout.btn_cat_small, null);
        }
        // The tag holds the category id as an Integer. A recycled button also gets a fresh view
        // id.
        btn.setTag(catId);
        btn.setId(AppUtils.newViewId());

        TextView button = (TextView) btn.getChildAt(0);
        button.setText(item.getName());
        button.setPressed(false);
        button.setBackground(ContextCompat.getDrawable(context, R.drawable.button_cat));
        GradientDrawable drawable = (GradientDrawable) button.getBackground().getCurrent().mutate();
        drawable.setColor(item.getColorFor(forList));
        drawable.setStroke(AppSettings.dp2Size, item.getStrokeColorFor(forList));
        button.setBackground(drawable);
        button.setPadding(AppSettings.dp6Size, AppSettings.dp3Size, AppSettings.dp5Size, AppSettings.dp3Size);

        return btn;
    }

    /**
     * Sets the passed category as the only selected one
     * @param category Category or null for an empty selection
     */
    public void setSelectedCategory(Category category) {
        selectedIds = new ArrayList<>();
        if (category != null) {
            selectedIds.add(category.getId());
        }
    }

    /**
     * Deserializes sections Ids in passed string to selected category list
     * @param categories ids (;-separated)
     */
    public void setSelectedFromString(String categories) {
        selectedIds = new ArrayList<>();
        // A null or empty string leaves the selection empty.
        if (categories == null || categories.isEmpty()) return;

        String[] catsInDb = categories.split(";");
        for (String cat : catsInDb) {
            // Every ';'-separated part must be an integer id, e.g. "3;7" selects 3 and 7.
            // Non-numeric parts throw NumberFormatException.
            selectedIds.add(Integer.parseInt(cat));
        }
    }

    /**
     * Adds passed ID to active categories (that is only stores the ID inside the object)
     * @param catId Category ID
     */
    public void addSelectedId(int catId) {
        boolean found = false;
        for (Integer id : selectedIds) {
            // Compares by unboxed value, so an id already present is not added twice.
            if (id == catId) {
                found = true;
            }
        }
        if (!found) selectedIds.add(catId);
    }

    /**
     * Removes category from active categories (that is only removes the ID from the object)
     * @param catId Category ID
     */
    public void removeSelectedId(Integer catId) {
        // The Integer parameter makes this remove(Object), which removes the id value rather than
        // an index.
        selectedIds.remove(catId);
    }

    /**
     * Creates a button for the quote category view.
     * @param option Source category
     * @param selected Initial selection state
     * @param isFilter True for the filter list style
     * @return button
     */
    private FrameLayout createCatButton(Category option, boolean selected, boolean isFilter) {
        FrameLayout catButton = (FrameLayout) View.inflate(context, R.layout.btn_cat, null);
        // The frame and the text view both carry the tag "cat" plus the id, e.g. "cat4", so either
        // can be found by tag.
        catButton.setTag("cat" + option.getId());
        TextView button = catButton.findViewById(R.id.awe_cat_button);
        button.setTag("cat" + option.getId());
        button.setId(AppUtils.newViewId());

        button.setText(option.getName());
        if (AppSettings.isDarkTheme) {
            if (selected) button.setTextColor(ContextCompat.getColor(context, R.color.textDarkGray));
            else button.setTextColor(ContextCompat.getColor(context, R.color.textNormal));
        }
        button.setPressed(false);
        catButton.setActivated(selected);
        button.setBackground(ContextCompat.getDrawable(context, R.drawable.button_cat));
        GradientDrawable drawable = (GradientDrawable) button.getBackground().getCurrent().mutate();

        //Use custom padding for filter list view
        int strokeSize = AppSettings.dp4Size;
        int heightPadding = AppSettings.dp12Size;
        int widthPadding = AppSettings.dp14Size;
        // Filter style uses a thinner stroke, smaller padding and smaller text.
        if (isFilter) {
            strokeSize = AppSettings.dp3Size;
            heightPadding = AppSettings.dp10Size;
            widthPadding = AppSettings.dp12Size;
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.textSp15Size);
        }

        // A selected chip is filled with the category color. An unselected chip is filled with
        // colorBlanco, with the display color as its stroke.
        if (selected) {
            drawable.setColor(option.getColor());
            drawable.setStroke(strokeSize, option.getStrokeColor());
        } else {
            drawable.setColor(ContextCompat.getColor(context,R.color.colorBlanco));
            drawable.setStroke(strokeSize, option.getDisplayColor());
        }

        button.setBackground(drawable);
        button.setPadding(widthPadding, heightPadding, widthPadding, heightPadding);
        if (!AppSettings.isDarkTheme) ViewCompat.setElevation(button, AppSettings.dp3Size);
        return catButton;
    }

    /**
     * Creates a tag view for #tags in the quote list.
     * @param tag Tag to create
     * @param color Passed tag color
     * @return tag
     */
    public FrameLayout createTagItem(Label tag, int color) {
        String tagText = tag.getText();
        FrameLayout tagLayout = (FrameLayout) View.inflate(context, R.layout.btn_tag, null);
        TextView button = (TextView) tagLayout.getChildAt(0);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_sp14));
        // Prefixes the tag with '#', e.g. "work" becomes "#work".
        button.setText(String.format("#%1$s", tagText));
        button.setBackgroundColor(color);
        button.setTextColor(ContextCompat.getColor(context, R.color.colorTagText));
        return tagLayout;
    }

    /**
     * Creates a tag button with the theme's tag background color.
     * @param context Activity context
     * @param tag Text of the tag to display
     * @return button
     */
    public static FrameLayout createTagView(Context context, String tag) {
        return createColoredTagView(context, tag, AppSettings.resolveThemeColor(context, R.attr.themeColorTagBg));
    }

    /**
     * Creates a tag button with custom background color.
     * @param context Activity context
     * @param tag Text of the tag to display
     * @param color Color int of the background
     * @return button
     */
    public static FrameLayout createColoredTagView(Context context, String tag, int color) {
        FrameLayout tagLayout = (FrameLayout)View.inflate(context, R.layout.btn_tag, null);
        // The raw tag text, without '#', is stored as the view tag.
        tagLayout.setTag(tag);
        TextView button = (TextView) tagLayout.getChildAt(0);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.textSp14Size);
        button.setText(String.format("#%1$s", tag));
        button.setBackgroundColor(color);
        button.setTextColor(ContextCompat.getColor(context, R.color.colorTagText));
        return tagLayout;
    }

    /**
     * Fills a label-container with data (for recycling instead of creating a new frame again)
     * @param context Activity context
     * @param frameHolder Frame holding the tag text view
     * @param tag Text of the tag to show
     * @param color Color of the tag
     */
    public static void fillTagView(Context context, FrameLayout frameHolder, String tag, int color) {
        // Expects child 0 to be the text view, as in the btn_tag layout.
        TextView button = (TextView) frameHolder.getChildAt(0);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.textSp14Size);
        button.setText(String.format("#%1$s", tag));
        button.setBackgroundColor(color);
        button.setTextColor(ContextCompat.getColor(context, R.color.colorTagText));
    }
}
