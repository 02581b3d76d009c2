/*
 * Shows a premium notice with a message string, a Later button that only dismisses, and a Check
 * button that calls the host's PremiumListener and then dismisses. The message resource is set
 * through setMessageRes before showing and defaults to the backup notice. It is saved under msg so
 * a recreated dialog shows the same text.
 */
package com.belrafen.quotepad;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

public class PremiumDialog extends DialogFragment {

    private PremiumListener listener;
    private Dialog dialog = null;
    /**
     * Used as is when the caller sets nothing and no saved msg key exists.
     */
    private int messageRes = R.string.dialog_premium_backup;

    @Override
    public void onDestroyView() {
        // clear the dialog's dismiss message before the view goes away
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Outside taps leave the dialog open, so it is closed through its buttons.
            dialog.setCanceledOnTouchOutside(false);
            // let the dialog window take focus and show the soft keyboard
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    public void setMessageRes(int messageRes) {
        this.messageRes = messageRes;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateDialog before the message view is filled.
        outState.putInt("msg", messageRes);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // A recreated fragment starts with the default message, so the saved one is read back
        // before the text is set.
        if(savedInstanceState != null && savedInstanceState.containsKey("msg"))
            messageRes = savedInstanceState.getInt("msg");

        View contentView = View.inflate(context, R.layout.dialog_premium, null);
        TextView msg = contentView.findViewById(R.id.dialog_premium_msg);
        msg.setText(messageRes);

        TextView negativeButton = contentView.findViewById(R.id.dialog_button_negative);
        negativeButton.setText(R.string.later);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the dialog field assigned in onStart.
                dialog.dismiss();
            }
        });

        TextView positiveButton = contentView.findViewById(R.id.dialog_button_positive);
        positiveButton.setText(R.string.check);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is told before dismissal, and the dialog itself is passed so the host
                // can tell which dialog confirmed.
                listener.onConfirmed(PremiumDialog.this);
                dialog.dismiss();
            }
        });

        builder.setView(contentView);

        ConstraintLayout titleBar = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView tvTitle = titleBar.findViewById(R.id.dialog_title);
        ImageView icon = titleBar.findViewById(R.id.dialog_title_icon);
        icon.setVisibility(View.VISIBLE);
        builder.setCustomTitle(titleBar);
        tvTitle.setText(R.string.dialog_premium_title);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Take the host as listener so we can send events to it
            listener = (PremiumDialog.PremiumListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    /**
     * Must be implemented by the host activity, which onAttach enforces by throwing a
     * ClassCastException for any other host.
     */
    public interface PremiumListener {
        void onConfirmed(DialogFragment dialog);
    }
}
