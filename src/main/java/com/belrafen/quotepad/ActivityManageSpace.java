/*
 * Lists data deletion options as checkboxes built from a string array, tracks which are checked,
 * and deletes the chosen data after confirmation. Each checkbox gets a generated view id, stored
 * in allCheckIds, and its option index as its tag. collectChecked rebuilds checkedOptions from
 * those tags. The delete button works only while at least one box is checked. It opens a
 * ConfirmDialog carrying the checked indices, and onConfirmed passes them to AppUtils.deleteData,
 * shows the result and closes shortly after.
 */
package com.belrafen.quotepad;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.quotepad.utils.AppUtils;

import java.util.ArrayList;

/**
 * Space manager activity
 */
public class ActivityManageSpace extends AppCompatActivity
        implements ConfirmDialog.ConfirmDialogListener
{
    /**
     * Generated view ids in option order, needed because the ids only exist at runtime.
     */
    ArrayList<Integer> allCheckIds;
    /**
     * Option indices, not view ids, of the checked boxes. collectChecked walks allCheckIds in
     * order, so they come out ascending; the list is saved across recreation.
     */
    ArrayList<Integer> checkedOptions;
    TextView deleteButton;

    /**
     * Checked by the delete click handler; while false the button text is only greyed, not
     * disabled.
     */
    boolean deleteEnabled = true;

    private void collectChecked() {
        checkedOptions.clear();

        for(Integer checkId: allCheckIds) {
            CheckBox checkBox = findViewById(checkId);
            if(checkBox.isChecked())
                checkedOptions.add((Integer)checkBox.getTag());
        }
    }

    private void updateDeleteState() {
        collectChecked();

        if(checkedOptions.isEmpty()) {
            deleteEnabled = false;
            deleteButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorGris));
        }  else {
            deleteEnabled = true;
            deleteButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorAccentMed));
        }
    }

    private void confirmDelete() {
        // Example: checked [0] gives dialog_delete_just_db, [0, 2] gives dialog_delete_all, and
        // [1] or [1, 2] gives dialog_delete_all_files because the first entry is not option 0.
        // This step reads get(0), so it runs only behind the deleteEnabled check.
        int stdOption = (checkedOptions.size() == 1) ?
                R.string.dialog_delete_just_db
                : R.string.dialog_delete_all;
        int optionText = (checkedOptions.get(0) == 0) ?
                stdOption
                : R.string.dialog_delete_all_files;

        try {
            ConfirmDialog dialog = new ConfirmDialog();
            dialog.setTextIds(R.string.dialog_confirm_delete, optionText, R.string.delete);
            dialog.setIcon(R.drawable.ic_delete);
            // The indices go with the dialog, and onConfirmed reads them back through
            // getSelectedIdList.
            dialog.setSelectedIdList(checkedOptions);
            dialog.setCancelable(true);
            dialog.show(getSupportFragmentManager(), "DialogConfirm");
        } catch (IllegalStateException e) {
            // Dialog can't be shown after saving instance state when leaving the activity before it is shown
        }
    }

    // =============================================================================================
    // Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_space);
        setTitle(R.string.app_name);

        LinearLayout checkboxContainer = findViewById(R.id.manage_space_container);

        String[] options = getResources().getStringArray(R.array.delete_labels);
        int optLength = options.length;
        allCheckIds = new ArrayList<>(optLength);
        checkedOptions = new ArrayList<>(optLength);
        if(savedInstanceState!=null)
            checkedOptions = savedInstanceState.getIntegerArrayList("checkedOptions");

        for(int i=0; i<optLength; i++) {
            // Inflate
            LayoutInflater layoutInflater = getLayoutInflater();
            LinearLayout rootLayout = (LinearLayout) layoutInflater
                    .inflate(R.layout.cell_checkbox, null);

            // Text
            TextView labelTextView = rootLayout.findViewById(R.id.checkboxcell_label);
            String optionLabel = options[i];
            labelTextView.setText(optionLabel);

            // Checkbox
            CheckBox checkBox = rootLayout.findViewById(R.id.checkboxcell_checkbox);
            // On a fresh start every box is preselected, which matches deleteEnabled starting as
            // true. A restored list checks its own boxes, even none.
            checkBox.setChecked(savedInstanceState == null || checkedOptions.contains(i));
            // Every inflated cell carries the same layout ids, so a fresh id lets findViewById
            // tell the boxes apart later.
            checkBox.setId(AppUtils.newViewId());
            allCheckIds.add(checkBox.getId());
            checkBox.setTag(Integer.valueOf(i));
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDeleteState();
                }
            });

            // Add to container
            checkboxContainer.addView(rootLayout);
        }

        // Fills checkedOptions from the boxes as they are now checked.
        collectChecked();

        // Cancel | Save buttons
        TextView cancelButton = findViewById(R.id.dialog_button_negative);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        deleteButton = findViewById(R.id.dialog_button_positive);
        deleteButton.setText(R.string.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(deleteEnabled)
                    confirmDelete();
            }
        });
        // A restored list may be empty, so the delete button follows the boxes.
        if(savedInstanceState!=null)
            updateDeleteState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList("checkedOptions", checkedOptions);
    }

    @Override
    public void onConfirmed(DialogFragment dialog) {
        if(ConfirmDialog.class.equals(dialog.getClass())) {
            ConfirmDialog confirmDialog = (ConfirmDialog) dialog;
            // Deletion runs only for the dialog whose positive button text is the delete string.
            if (confirmDialog.getPositiveRes() == R.string.delete) {
                // Delete stuff
                boolean deleted = AppUtils.deleteData(this, confirmDialog.getSelectedIdList());
                int message = deleted ? R.string.config_msg_deleted_ok
                        : R.string.config_msg_deleted_ko;

                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

                // Close after the message
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1500L);
            }

        }
    }

}
