/*
 * Lets the user pick categories as toggleable chips and saves the choice under a setting key
 * supplied by the caller. The caller must pass the CategoryChips through setCategoryFilter and the
 * key through setSettingKey before showing the dialog; an optional listener receives the confirm
 * callback. onCreateDialog loads the category cache and wires the buttons. onStart stores the live
 * dialog and sets whether confirm is enabled, and onResume then lays the chips out in that dialog.
 * Each chip click flips the chip's look and its entry in the CategoryChips selection, then makes
 * confirm's enabled state follow hasSelection() again.
 */
package com.belrafen.quotepad;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.quotepad.model.Category;
import com.belrafen.quotepad.utils.CategoryChips;
import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.QuoteCache;

/**
 * A dialog that contains filter options
 */
public class FilterDialog extends DialogFragment {

    Context context;
    /**
     * When no listener is set, this is shown before a colon and the selected category names.
     */
    String filterPrefix;

    private OptionsDialog.OptionsListener listener;
    private CategoryChips categoryFilter;
    private TextView filterLabel;
    /**
     * Passed to AppSettings when the selection is confirmed; it stays zero until setSettingKey is
     * called.
     */
    private int settingKey;

    Dialog dialog = null;

    private void updateConfirmButton() {
        if (dialog != null) {
            // Does nothing until onStart has stored the dialog.
            dialog.findViewById(R.id.dialog_button_positive).setEnabled(categoryFilter.hasSelection());
        }
    }

    private void buildCategoryChips() {
        // Depends on the dialog stored in onStart; onResume runs after onStart, so the field is
        // set by the time this is called.
        if (dialog != null && dialog.getWindow() != null) {

            LinearLayout categoryContainer = dialog.findViewById(R.id.filter_cats_container);
            DisplayMetrics displayMetrics = new DisplayMetrics();

            final Resources resources = context.getResources();

            dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Takes the larger of a fixed width and a percentage of the screen width. For example,
            // with a 1080-pixel screen and dialog_ptj resolving to 80, the result is 864, unless
            // dialog_width is larger.
            int width = (int) Math.max(resources.getDimension(R.dimen.dialog_width),
                    displayMetrics.widthPixels * resources.getDimension(R.dimen.dialog_ptj) / 100.0f);

            final int whiteColor = ContextCompat.getColor(context, R.color.colorBlanco);

            // Passes on whether the more-categories area is currently visible, so a rebuild keeps
            // its expanded state.
            categoryFilter.buildCategoryRows(null, categoryContainer, width, false, categoryFilter.isMoreContainerVisible());

            for (FrameLayout cButton : categoryFilter.getCatButtons()) {

                final TextView label = (TextView) cButton.getChildAt(0);

                // Skips the first three characters of the label's tag and parses the rest as a
                // category id; a remainder that is not numeric throws NumberFormatException.
                final Category category = QuoteCache.getById(Integer.parseInt(label.getTag().toString().substring(3)));

                cButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        GradientDrawable gd = (GradientDrawable) label.getBackground().getCurrent();

                        // mutate() gives this chip its own drawable state, so recoloring it does
                        // not change other views that share the same background.
                        gd = (GradientDrawable) gd.mutate();

                        // An activated chip counts as selected. Deselecting restores a white fill
                        // with the category color as outline and raises the elevation; selecting
                        // fills with the category color, outlines with its stroke color and lowers
                        // the elevation.
                        if (view.isActivated()) {
                            view.setActivated(false);
                            gd.setColor(whiteColor);
                            gd.setStroke((int) resources.getDimension(R.dimen.cat_stroke), category.getColor());

                            label.setBackground(gd);
                            androidx.core.view.ViewCompat.setElevation(view, resources.getDimension(R.dimen.dp3));

                            categoryFilter.removeSelectedId(Integer.valueOf(category.getId()));
                        } else {
                            view.setActivated(true);
                            gd.setColor(category.getColor());
                            gd.setStroke((int) resources.getDimension(R.dimen.cat_stroke), category.getStrokeColor());

                            label.setBackground(gd);
                            androidx.core.view.ViewCompat.setElevation(view, resources.getDimension(R.dimen.dp1));

                            categoryFilter.addSelectedId(category.getId());
                        }
                        // Re-evaluated after every toggle, so removing the last selection disables
                        // confirm at once.
                        updateConfirmButton();
                    }
                });
            }
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the chips are rebuilt and their click listeners are reattached
        // to the new views.
        buildCategoryChips();
    }

    @Override
    public void onStart() {
        super.onStart();

        dialog = getDialog();

        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        // Sets the initial enabled state from any selection that categoryFilter already holds.
        updateConfirmButton();
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        context = requireContext();

        // Fills QuoteCache so the ids parsed from chip tags can be resolved to categories when the
        // chips are built.
        QuoteDatabase database = QuoteDatabase.getInstance(getActivity());

        QuoteCache.load(database);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View alertView = View.inflate(context, R.layout.dialog_filters, null);

        TextView negativeButton = alertView.findViewById(R.id.dialog_button_negative);
        negativeButton.setText(android.R.string.cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView positiveButton = alertView.findViewById(R.id.dialog_button_positive);
        positiveButton.setText(R.string.filter);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guardar ajustes
                AppSettings.saveIntSetting(getActivity(), settingKey, 1);
                // Saved before the listener runs, so a listener that reads this setting sees the
                // new selection.
                AppSettings.saveStringSetting(getActivity(), settingKey, categoryFilter.getSelectedIdsString());

                // Aplicar los cambios
                if (listener != null) {
                    listener.onConfirmed(FilterDialog.this);
                } else {
                    // Without a listener, the result is written directly to filterLabel as the
                    // prefix, a colon and the selected names.
                    String catsText = filterPrefix + ": " + categoryFilter.getSelectedNamesString();
                    filterLabel.setText(catsText);
                }

                dialog.dismiss();
            }
        });

        builder.setView(alertView);

        ViewGroup titleView = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);

        TextView titleText = titleView.findViewById(R.id.dialog_title);
        titleText.setText(getString(R.string.filters_title));

        builder.setCustomTitle(titleView);

        return builder.create();
    }

    /**
     * When set, confirming delegates to this listener instead of updating the label.
     */
    void setListener(OptionsDialog.OptionsListener listener) {
        this.listener = listener;
    }

    void setSettingKey(int settingKey) {
        this.settingKey = settingKey;
    }

    void setCategoryFilter(CategoryChips filter) {
        categoryFilter = filter;
    }
}
