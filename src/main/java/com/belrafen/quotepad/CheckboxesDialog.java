/*
 * Builds a dialog with one checkbox row per option string, a custom title, and cancel and confirm
 * buttons. On first creation every row starts checked; after recreation the options, title and
 * checked indices come back from the saved Bundle. Each click rebuilds checkedOptions from the
 * rows, which are found through generated view ids and read through their index tags, and disables
 * and greys the confirm button while no row is checked. Confirming calls the host's listener,
 * which can read getCheckedOptions(), and then dismisses the dialog. setOptions() and
 * setTitleResId() must run before the first onCreateDialog(), which reads options.length.
 */
package com.belrafen.quotepad;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class CheckboxesDialog extends DialogFragment {

    /**
     * Holds the inflated rows; updateCheckedOptions() finds each checkbox inside it by id.
     */
    LinearLayout container;
    private String[] options;
    Context context;
    private int titleResId;

    /**
     * Generated checkbox ids in option order, so the i-th id belongs to options[i].
     */
    private List<Integer> checkBoxIds;

    /**
     * Indices of checked options in ascending order, rebuilt from the rows and saved across
     * recreation.
     */
    private ArrayList<Integer> checkedOptions;

    /**
     * Assigned in onAttach() from the host context.
     */
    CheckboxesListener listener;

    /**
     * Taken from getDialog() in onStart(); the button handlers dismiss through it.
     */
    Dialog dialog = null;

    /**
     * Starts true because a first creation checks every row; refreshPositiveButton() keeps it in
     * step with checkedOptions.
     */
    private boolean hasSelection = true;
    private TextView positiveButton;


    @Override
    public void onDestroyView() {
        // Clearing the dismiss message of a retained dialog keeps the teardown of its view from
        // dismissing it.
        if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog == null || dialog.getWindow() == null) return;
        dialog.setCanceledOnTouchOutside(true);
        // Clearing these flags lets the dialog window take focus and work with the soft keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }


    /**
     * Must be set before a first onCreateDialog(), which reads the array's length.
     */
    void setOptions(String[] options) {
        this.options = options;
    }

    public void setTitleResId(int resId) {
        titleResId = resId;
    }

    /**
     * Returns the field itself, not a copy, holding the indices as of the last row click or
     * creation.
     */
    List<Integer> getCheckedOptions() {
        return checkedOptions;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = requireContext();
        View rootView = View.inflate(context, R.layout.dialog_checkboxes, null);

        container = rootView.findViewById(R.id.container);
        // After recreation, the options and title come back from onSaveInstanceState().
        if (savedInstanceState != null) {
            options = savedInstanceState.getStringArray("options");
            titleResId = savedInstanceState.getInt("title");
        }
        final int size = options.length;

        checkBoxIds = new ArrayList<>(size);
        checkedOptions = new ArrayList<>(size);
        // Replaces the fresh list with the one saved in onSaveInstanceState(), where an empty list
        // means every row was unchecked.
        if (savedInstanceState != null) checkedOptions = savedInstanceState.getIntegerArrayList("checkedOptions");

        for (int i = 0; i < size; i++) {
            LinearLayout cell = (LinearLayout) View.inflate(context, R.layout.cell_checkbox, null);
            ((TextView) cell.findViewById(R.id.checkboxcell_label)).setText(options[i]);
            final CheckBox checkbox = cell.findViewById(R.id.checkboxcell_checkbox);

            // With nothing saved, every option starts checked
            boolean preSelected = savedInstanceState == null || checkedOptions.contains(i);
            checkbox.setChecked(preSelected);
            // Every cell comes from the same layout, so each checkbox gets a fresh id and can be
            // found apart from the others.
            checkbox.setId(AppUtils.newViewId());
            checkBoxIds.add(checkbox.getId());

            // The tag is the option index that updateCheckedOptions() records.
            checkbox.setTag(i);
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshPositiveButton();
                }
            });
            container.addView(cell);
        }

        // Syncs the list with the rows; on a first creation with three options it becomes [0, 1,
        // 2].
        updateCheckedOptions();

        TextView negativeButton = rootView.findViewById(R.id.dialog_button_negative);
        negativeButton.setText(android.R.string.cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        positiveButton = rootView.findViewById(R.id.dialog_button_positive);
        positiveButton.setText(R.string.delete);
        // A restored dialog may have no row checked, so its button state follows the rows.
        if (savedInstanceState != null) refreshPositiveButton();
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while no row is checked.
                if (hasSelection) {
                    // The listener runs before dismissal so it can still read getCheckedOptions().
                    listener.onConfirmed(CheckboxesDialog.this);
                    dialog.dismiss();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(rootView);
        ConstraintLayout titleView = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        TextView title = titleView.findViewById(R.id.dialog_title);
        title.setText(titleResId);
        builder.setCustomTitle(titleView);


        return builder.create();
    }

    private void updateCheckedOptions() {
        checkedOptions.clear();
        // Walking the ids in option order keeps the recorded indices ascending.
        for (int id : checkBoxIds) {
            CheckBox currCheckbox = container.findViewById(id);
            if (currCheckbox.isChecked()) checkedOptions.add((int) currCheckbox.getTag());
        }
    }

    /**
     * Rebuilds the indices, then gates the confirm button: unchecking every row leaves the list
     * empty, sets hasSelection false and greys the text; checking any row sets it true and
     * restores the accent color.
     */
    private void refreshPositiveButton() {
        updateCheckedOptions();
        if (checkedOptions.isEmpty()) {
            hasSelection = false;
            if(AppSettings.isDarkTheme) positiveButton.setTextColor(AppSettings.grayColor);
            else positiveButton.setTextColor(AppSettings.grayColor);
        } else {
            hasSelection = true;
            positiveButton.setTextColor(AppSettings.resolveThemeColor(context, R.attr.themeColorAccent));
        }
    }

    void onOptionChanged(int idx) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateDialog() together with the options and title saved below.
        outState.putIntegerArrayList("checkedOptions", checkedOptions);
        outState.putStringArray("options", options);
        outState.putInt("title", titleResId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host Activity must implement CheckboxesListener; otherwise attaching throws a
            // ClassCastException naming the context.
            listener = (CheckboxesListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement DialogCheckboxesListener");
        }

    }

    public interface CheckboxesListener {
        void onConfirmed(DialogFragment dialog);
    }
}
