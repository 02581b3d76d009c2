/*
 * Collects a free-text feedback message and hands it to the hosting activity. onAttach requires
 * the host context to implement ShareListener. Pressing share copies the typed text into a field,
 * calls the listener with this fragment, and then dismisses the dialog. The listener reads the
 * text back through getMessage, which returns null until share has been pressed. onStart keeps the
 * live dialog in the field that both button handlers dismiss.
 */
package com.belrafen.quotepad;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog that asks the user for a feedback message to share
 */
public class FeedbackShareDialog extends DialogFragment {

    /**
     * Callback to the host; it receives the fragment so the host can call getMessage on it.
     */
    public interface ShareListener {
        void onConfirmed(DialogFragment dialog);
    }

    ShareListener listener;
    View dialogView;
    Dialog dialog = null;
    private EditText messageInput;
    private String message;

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // With a retained instance, clearing the dismiss message keeps view teardown from
        // dismissing the dialog across configuration changes.
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        dialog = getDialog();

        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(false);
            // Clearing these flags lets the window take focus and show the soft keyboard for the
            // message field.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    String getMessage() {
        return message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        dialogView = View.inflate(context, R.layout.dialog_feedback_share, null);
        messageInput = dialogView.findViewById(R.id.feedback_share_msg);

        TextView negativeButton = dialogView.findViewById(R.id.dialog_button_negative);
        negativeButton.setText(R.string.content_description_button_cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView positiveButton = dialogView.findViewById(R.id.dialog_button_positive);
        positiveButton.setText(R.string.share_button);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Captured before the callback, so getMessage already returns the typed text while
                // the listener runs; an empty field yields an empty string, not null.
                message = messageInput.getText().toString();

                listener.onConfirmed(FeedbackShareDialog.this);

                dialog.dismiss();
            }
        });

        builder.setView(dialogView);

        @SuppressLint("InflateParams") ViewGroup titleView = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);

        TextView titleText = titleView.findViewById(R.id.dialog_title);
        titleText.setText(getString(R.string.feedback_share_title));

        builder.setCustomTitle(titleView);

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement ShareListener fails at attach time with a
            // ClassCastException whose message carries the context's description.
            listener = (ShareListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }
}
