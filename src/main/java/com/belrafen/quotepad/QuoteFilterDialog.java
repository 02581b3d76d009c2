/*
 * Lets the user narrow the quote list, or a home screen widget, by categories, a posters-only flag
 * and a starred-only flag, and by tags when opened from the list activity. CategoryChips builds
 * the category chips, and refreshCategoryChips rebuilds them with click handlers once the dialog
 * window exists; the flags and tag chips sit in fields toggled by row clicks. When setWidgetInfo
 * supplied a title view, the filter button appends the choice to the widget state string, saves it
 * and requests a widget update; otherwise it calls the host's onConfirmed. Opening the tag search
 * stores the current choice in AppSettings, and restoreStarFilter reads the star flag back for a
 * later dialog.
 */
package com.belrafen.quotepad;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.quotepad.model.Category;
import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.CategoryChips;
import com.belrafen.quotepad.utils.QuoteCache;
import com.belrafen.quotepad.widget.QuoteWidgetProvider;

import java.util.ArrayList;
import java.util.List;

public class QuoteFilterDialog extends DialogFragment {

    /**
     * Assigned in onStart; refreshCategoryChips and every button handler depend on it, so chips
     * cannot be rebuilt before onStart.
     */
    Dialog dialog = null;
    View dialogView;
    Context context;
    /**
     * Holds the selected category ids and builds the chip rows; supplied by setFilters, or created
     * in onCreateDialog when none was given.
     */
    private CategoryChips categoryFilter;
    private boolean postersOnly = false;
    private boolean starOnly = false;
    /**
     * Non-null only in widget mode; it decides whether onAttach needs a listener and which path
     * the filter button takes.
     */
    private TextView titleView = null;
    /**
     * Widget filter labels indexed by the posters flag, 0 when off and 1 when on, so at least two
     * entries are needed.
     */
    private String[] filterLabels;
    private int widgetId;
    /**
     * Widget filter state that the filter button extends with three '|' separated fields before
     * saving it under widgetId.
     */
    private String widgetState;
    private LinearLayout tagContainer; // Selected tags
    private View tagButton; // Select tags button
    private View tagScroll;
    private TextView removeFilterText;
    private View posterRow;
    private CheckBox posterCheckBox;
    private View starRow;
    private CheckBox starCheckBox;
    /**
     * Tag names shown as removable chips, loaded in onCreateDialog from AppSettings.getTagList.
     */
    private List<String>selectedTags = new ArrayList<>();
    /**
     * Set by restoreStarFilter so that onCreateDialog loads the tag list stored when the tag
     * search was opened.
     */
    private boolean tagSearchPending = false;
    /**
     * Non-null only when the list activity set it; it enables tag search and receives the
     * applyFilters and commitFilters calls.
     */
    private ActivityList activityListener = null;

    FilterDialogListener listener;

    public interface FilterDialogListener{
        void onConfirmed(DialogFragment dialog);
    }

    @Override
    public void onDestroyView(){
        Dialog dialog = getDialog();

        // Detach the dismiss message of a retained dialog
        if ((dialog != null) && getRetainInstance()) dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Rebuilds the category chips and rewires their click handlers. It does nothing until the
     * field dialog has a window, and that field is assigned in onStart().
     */
    private void refreshCategoryChips(){
        if(dialog != null && dialog.getWindow() != null) {
            LinearLayout categoryContainer = dialog.findViewById(R.id.filter_cats_container);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Resources r = context.getResources();
            dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // maxWidth is the larger of the fixed dialog width and the dialog_ptj dimension taken
            // as a percentage of the screen width; for example, with dialog_ptj at 90 and a 1080
            // pixel screen the second term is 972 pixels.
            int widthPixels = displayMetrics.widthPixels;
            int maxWidth = (int) Math.max(r.getDimension(R.dimen.dialog_width),
                    (r.getDimension(R.dimen.dialog_ptj) * widthPixels / 100F));
            categoryFilter.buildCategoryRows(null, categoryContainer, maxWidth, false, categoryFilter.isMoreContainerVisible());

            int white = ContextCompat.getColor(context, R.color.colorBlanco);
            int textNormal = ContextCompat.getColor(context, R.color.textNormal);
            int textDarkGray = ContextCompat.getColor(context, R.color.textDarkGray);
            int underBorderPadding = (int) r.getDimension(R.dimen.dp1);

            // Each time this method runs, click handlers are attached to whatever chip views
            // getCatButtons returns after the rows are built.
            List<FrameLayout> catButtons = categoryFilter.getCatButtons();
            for (FrameLayout catBtn : catButtons) {
                TextView chip = (TextView) catBtn.getChildAt(0);
                // The chip's tag carries the category id after a three character prefix, so a tag
                // of abc7 yields id 7; the id is looked up in the QuoteCache loaded by
                // onCreateDialog.
                final Category category = QuoteCache.getById(Integer.parseInt(chip.getTag().toString().substring(3)));

                catBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mutate gives this chip its own background state, so recoloring it does
                        // not change other drawables made from the same resource.
                        GradientDrawable bgShape = (GradientDrawable) chip.getBackground().getCurrent().mutate();

                        // An activated chip is being deselected: it gets a white fill, a border in
                        // its category's display color and a higher elevation, and its id leaves
                        // the selection. Otherwise it takes the category fill and stroke and a
                        // lower elevation, and its id is added.
                        if (v.isActivated()) {
                            v.setActivated(false);
                            bgShape.setColor(white);
                            bgShape.setStroke(AppSettings.dp4Size, category.getDisplayColor());
                            chip.setBackground(bgShape);
                            androidx.core.view.ViewCompat.setElevation(v, AppSettings.dp3Size);
                            categoryFilter.removeSelectedId(Integer.valueOf(category.getId()));
                            if (AppSettings.isDarkTheme) {
                                chip.setTextColor(textNormal);
                            } else {
                                chip.setTextColor(textDarkGray);
                            }
                        } else {
                            v.setActivated(true);
                            bgShape.setColor(category.getColor());
                            bgShape.setStroke(AppSettings.dp4Size, category.getStrokeColor());
                            chip.setBackground(bgShape);
                            androidx.core.view.ViewCompat.setElevation(v, underBorderPadding);
                            categoryFilter.addSelectedId(category.getId());
                            // On selection only the dark theme changes the text color; in the
                            // light theme the text keeps its color.
                            if (AppSettings.isDarkTheme) {
                                chip.setTextColor(textDarkGray);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // onStart has already run at this point, so the dialog field is set and the chips can be
        // built.
        refreshCategoryChips();
    }

    @Override
    public void onStart(){
        super.onStart();
        dialog = getDialog();
        if( dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    CategoryChips getCategoryFilter(){
        return categoryFilter;
    }

    boolean isPostersOnly() {
        return postersOnly;
    }

    boolean isStarOnly(){ return starOnly; }

    /**
     * Reads back the star flag stored before the tag search was opened and clears it, so it is
     * taken only once. This must run before onCreateDialog() for the pending tag list to be loaded.
     */
    void restoreStarFilter(){
        tagSearchPending = true;
        starOnly = AppSettings.pendingStarFilter;
        AppSettings.pendingStarFilter = false;
    }

    /**
     * The category ids, the posters flag and the star flag are written. The keys must match those
     * read in onCreateDialog().
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        outState.putString("selectedCats", categoryFilter.getSelectedIdsString());
        outState.putBoolean("postersOnly", postersOnly);
        outState.putBoolean("starOnly", starOnly);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = requireContext();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        QuoteDatabase db = QuoteDatabase.getInstance(context);
        // Fills the category cache that the chip handlers read through QuoteCache.getById.
        QuoteCache.load(db);

        dialogView = View.inflate(context, R.layout.dialog_filters, null);

        tagContainer = dialogView.findViewById(R.id.filter_tag_container);
        tagButton = dialogView.findViewById(R.id.filter_tag_button);
        tagScroll = dialogView.findViewById(R.id.filter_tag_scroll);

        // tagSearchPending chooses between the list saved for a pending tag search and the regular
        // list.
        selectedTags = AppSettings.getTagList(tagSearchPending);

        // The bundle is read only when setFilters supplied no CategoryChips, so filters handed in
        // by the caller take precedence over saved state.
        if(categoryFilter == null){
            categoryFilter = new CategoryChips(getActivity());
            if(savedInstanceState != null){
                categoryFilter.setSelectedFromString(savedInstanceState.getString("selectedCats", ""));
                postersOnly = savedInstanceState.getBoolean("postersOnly", false);
                starOnly = savedInstanceState.getBoolean("starOnly", false);
            }
        }

        removeFilterText = dialogView.findViewById(R.id.filter_remove);
        removeFilterText.setText(getString(R.string.no_res_remove).toLowerCase());
        posterRow = dialogView.findViewById(R.id.filter_poster);
        posterCheckBox = dialogView.findViewById(R.id.filter_poster_checkbox);
        posterCheckBox.setChecked(postersOnly);
        posterRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postersOnly = !postersOnly;
                posterCheckBox.setChecked(postersOnly);
            }
        });
        starRow = dialogView.findViewById(R.id.filter_star);
        starCheckBox = dialogView.findViewById(R.id.filter_star_checkbox);
        starCheckBox.setChecked(starOnly);
        starRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                starOnly = !starOnly;
                starCheckBox.setChecked(starOnly);
            }
        });

        // The remove option appears only when categories, posters or starred filtering are active
        // at creation; selected tags alone do not show it.
        if(categoryFilter.hasSelection() || postersOnly || starOnly){
            removeFilterText.setVisibility(View.VISIBLE);
            androidx.vectordrawable.graphics.drawable.VectorDrawableCompat removeIcon = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_remove_filter, removeFilterText.getContext().getTheme());
            removeFilterText.setCompoundDrawablesWithIntrinsicBounds(removeIcon, null, null, null);
            removeFilterText.setCompoundDrawablePadding(AppSettings.dp4Size * 2);


            removeFilterText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing null clears the category selection before the chips are rebuilt to
                    // match.
                    categoryFilter.setSelectedCategory((Category)null);
                    refreshCategoryChips();
                    removeFilterText.setVisibility(View.GONE);
                    postersOnly = false;
                    posterCheckBox.setChecked(false);
                    starOnly = false;
                    starCheckBox.setChecked(false);
                    selectedTags = new ArrayList<>();
                    AppSettings.selectedTagNamesAlt = new ArrayList<>();
                    tagContainer.setVisibility(View.GONE);
                }
            });
        }

        if(activityListener == null){ // Tag search is only offered from the list activity
            tagButton.setVisibility(View.GONE);
            tagScroll.setVisibility(View.GONE);
        }
        else {
            if(!selectedTags.isEmpty()) {
                for (final String tag : selectedTags) {
                    FrameLayout tagView = CategoryChips.createTagView(getActivity(), tag);
                    tagView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tagContainer.removeView(v);
                            // Removal matches the tag string stored on the clicked view, and
                            // List.remove drops only the first equal entry.
                            selectedTags.remove((String) v.getTag());
                            if (selectedTags.isEmpty()) { // Hide the scrollview when no tag chips remain
                                tagScroll.setVisibility(View.GONE);
                            }
                        }
                    });
                    tagContainer.addView(tagView);
                }
            }
            else {
                tagScroll.setVisibility(View.GONE);
            }

            tagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current choice is pushed to the activity and stored in AppSettings with
                    // the pending flag, so restoreStarFilter and getTagList(true) can read it back
                    // into a later dialog.
                    if(activityListener != null) {
                        activityListener.applyFilters(categoryFilter, postersOnly, starOnly);
                    }

                    AppSettings.currentFilter = categoryFilter.getSelectedIdsString();
                    AppSettings.setTagList(true, selectedTags);
                    AppSettings.pendingStarFilter = starOnly;

                    Intent intent = new Intent(getActivity(), ActivityTagSearch.class);
                    // Started from the activity with request code 5, so the result goes to the
                    // activity's onActivityResult, not to this fragment.
                    requireActivity().startActivityForResult(intent, 5);

                    dialog.dismiss();
                }
            });
        }

        TextView button;
        button = dialogView.findViewById(R.id.dialog_button_negative);
        button.setText(android.R.string.cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel still asks the list activity to commit its filters, and it clears the
                // alternate tag list and the pending star flag.
                if(activityListener != null) {
                    activityListener.commitFilters();
                }
                AppSettings.selectedTagNamesAlt = new ArrayList<>();
                AppSettings.pendingStarFilter = false;
                dialog.dismiss();
            }
        });

        button = dialogView.findViewById(R.id.dialog_button_positive);
        button.setText(R.string.filter);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches below run after the tags are saved as the regular list and the
                // pending star flag is cleared.
                AppSettings.setTagList(false, selectedTags);
                AppSettings.pendingStarFilter = false;

                if(titleView == null) {
                    listener.onConfirmed(QuoteFilterDialog.this);
                }
                else {
                    // For widgets, update the title and save the filter state
                    int filterReference = postersOnly ? 1 : 0;
                    int starFilter = starOnly ? 1 : 0;
                    // Three fields are appended: "|" with the posters flag, "|" with the category
                    // id string, then "|" with the star flag; for example, posters on and star off
                    // add "|1", the ids and "|0".
                    widgetState += "|" + filterReference;

                    String newFilterText = filterLabels[filterReference];
                    if(starOnly){
                        newFilterText += " " + getString(R.string.widget_filter_with_star);
                    }

                    widgetState += "|" + categoryFilter.getSelectedIdsString();

                    if (categoryFilter.hasSelection()) {
                        // The title is built from the posters label, then the star suffix, then
                        // the category names when any are selected.
                        newFilterText = getString(R.string.widget_filter_with_cats, newFilterText, categoryFilter.getSelectedNamesString()); // Add the selected categories, if any
                    }
                    titleView.setText(getString(R.string.list_item, newFilterText));

                    widgetState += "|" + starFilter;
                    AppSettings.saveStringSetting(getActivity(), widgetId, widgetState);
                    QuoteWidgetProvider.requestUpdate(context);
                }

                dialog.dismiss();
            }
        });

        dialogBuilder.setView(dialogView);

        ConstraintLayout cl = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        TextView tv = cl.findViewById(R.id.dialog_title);
        tv.setText(getString(R.string.filters_title));
        dialogBuilder.setCustomTitle(cl);

        return dialogBuilder.create();
    }

    /**
     * Call before showing; a non-null filter here keeps onCreateDialog from creating its own chips
     * or restoring saved categories.
     */
    void setFilters(CategoryChips filter, boolean postersOnly, boolean starOnly){
        this.categoryFilter = filter;
        this.postersOnly = postersOnly;
        this.starOnly = starOnly;
    }

    void setActivityListener(ActivityList listener){
        activityListener = listener;
    }

    // Set the info for use in a widget
    void setWidgetInfo(int widgetId, String widgetState, TextView titleView, String[] filterLabels){
        this.widgetId = widgetId;
        this.widgetState = widgetState;
        this.titleView = titleView;
        this.filterLabels = filterLabels;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // titleView is only set when filtering for a widget
        if(titleView == null) {
            try {
                // Outside widget mode the host must implement FilterDialogListener; otherwise a
                // ClassCastException naming the host is thrown at attach.
                listener = (FilterDialogListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
            }
        }
    }
}
