/*
 * Shows a confirmation dialog about automatic backup whose message depends on static flags in
 * AppSettings. The dialog has a "later" button that only dismisses, and a "check" button that
 * stores two boolean settings, notifies the host and then dismisses. The host is reached through
 * ConfirmListener, which onAttach takes from the attaching context, so the host activity must
 * implement it or attaching fails. onCreateDialog builds the buttons before onStart fills in the
 * dialog field, so the click handlers rely on onStart having run first.
 */
package com.belrafen.quotepad;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.quotepad.utils.AppSettings;

public class AutoBackupDialog extends DialogFragment {

    /**
     * Set in onStart from getDialog(); both button handlers dismiss through it.
     */
    private Dialog dialog = null;

    public interface ConfirmListener {
        public void onConfirmed(DialogFragment d);
    }

    /**
     * Taken from the host context in onAttach and called by the positive button. A host that does
     * not implement ConfirmListener makes onAttach throw, so this is set once attaching succeeds.
     */
    private AutoBackupDialog.ConfirmListener listener;

    @Override
    public void onDestroyView() {
        // When the fragment is retained, clearing the dismiss message keeps the dialog from being
        // dismissed as its view is torn down on a configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(true);
            // Clearing these flags lets the dialog window take focus and work with the input
            // method.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View content = View.inflate(context, R.layout.dialog_confirm, null);
        TextView tvMessage = content.findViewById(R.id.dialog_confirm_msg);
        // The old-version-backup message wins over the prompt-due one. Only the prompt-due branch
        // also sets backupBlocked, and it does so when the dialog is built, not when a button is
        // pressed.
        if (AppSettings.deleteOldVersionBackup) {
            tvMessage.setText(R.string.dialog_autobackup_change);
        } else if (AppSettings.backupPromptDue) {
            AppSettings.backupBlocked = true;
            tvMessage.setText(R.string.dialog_autobackup_connection);
        } else {
            tvMessage.setText(R.string.dialog_autobackup_msg);
        }
        // The size is applied in pixels, so textSp16Size must already hold a pixel value.
        tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.textSp16Size);

        TextView btnNegative = content.findViewById(R.id.dialog_button_negative);
        btnNegative.setText(R.string.later);
        btnNegative.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView btnPositive = content.findViewById(R.id.dialog_button_positive);
        btnPositive.setText(R.string.check);
        btnPositive.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Both settings are saved before the listener runs, so the host sees them already
                // stored.
                AppSettings.saveBooleanSetting(getContext(), 9, true);
                AppSettings.saveBooleanSetting(getContext(), 10, true);
                listener.onConfirmed(AutoBackupDialog.this);
                dialog.dismiss();
            }
        });

        builder.setView(content);
        ConstraintLayout titleView = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView titleText = titleView.findViewById(R.id.dialog_title);
        titleText.setText(R.string.dialog_autobackup_title);
        ImageView titleImage = titleView.findViewById(R.id.dialog_title_icon);
        titleImage.setImageResource(R.drawable.ic_sync_cloud);
        titleImage.setVisibility(View.VISIBLE);
        builder.setCustomTitle(titleView);

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            listener = (AutoBackupDialog.ConfirmListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }

}
