/*
 * Shows a confirmation dialog for cloning, with Cancel and Continue buttons and, when enabled, a
 * third button that opens ActivityUriPermits. The host activity must implement
 * CloneConfirmListener, since onAttach casts the attaching Context to it. onStart keeps the live
 * Dialog in a field, and the button handlers close the dialog through that field. Cancel and Back
 * both reach the host's onCancel, and Continue reaches onConfirmed. enableSeeMore only has an
 * effect if it is called before onCreateDialog runs.
 */
package com.belrafen.quotepad;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

public class CloneConfirmDialog extends DialogFragment {

    /**
     * The host hears of Cancel and Back through onCancel, and of Continue through onConfirmed;
     * each call passes this fragment.
     */
    public interface CloneConfirmListener {
        void onConfirmed(DialogFragment dialog);

        void onCancel(DialogFragment dialog);
    }

    private CloneConfirmListener listener;
    /**
     * Set in onStart from getDialog(). The button handlers dismiss through this field, so they
     * rely on onStart having run before any click.
     */
    private Dialog dialog = null;
    /**
     * Read only in onCreateDialog, so enableSeeMore must come before the dialog is built (that is,
     * before show) to take effect.
     */
    private boolean seeMoreEnabled = false;

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Outside taps do not close the dialog, so the host hears through the two buttons
            // and Back. The flags are cleared so the window can take input focus.
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Back closes the dialog as a cancel, so the host hears of it as from Cancel.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        listener.onCancel(this);
    }

    void enableSeeMore() {
        seeMoreEnabled = true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View view = View.inflate(context, R.layout.dialog_confirm, null);

        TextView msg = view.findViewById(R.id.dialog_confirm_msg);
        msg.setText(R.string.confirm_clone_msg);
        msg.setTextSize(COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_sp17));

        TextView negativeButton = view.findViewById(R.id.dialog_button_negative);
        negativeButton.setText(R.string.cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Tells the host before closing. dismiss() does not run onCancel, so the host
                // hears of this cancel once.
                listener.onCancel(CloneConfirmDialog.this);
                dialog.dismiss();
            }
        });

        TextView positiveButton = view.findViewById(R.id.dialog_button_positive);
        positiveButton.setText(R.string.continue_);
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                listener.onConfirmed(CloneConfirmDialog.this);
                dialog.dismiss();
            }
        });

        // The extra button is set up only when enabled and on KitKat (API 19) or later; otherwise
        // it keeps the visibility the layout gives it.
        if(seeMoreEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TextView seeMoreButton = view.findViewById(R.id.dialog_button_neutral);
            seeMoreButton.setVisibility(View.VISIBLE);
            seeMoreButton.setText(R.string.button_see_more);
            seeMoreButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Starts ActivityUriPermits while this dialog stays open. REORDER_TO_FRONT
                    // brings a running instance of that activity forward rather than starting
                    // another, and NO_ANIMATION skips the transition.
                    Intent intent = new Intent(requireActivity(), ActivityUriPermits.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    requireActivity().startActivity(intent);
                }
            });
        }

        builder.setView(view);

        ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(context,R.layout.dialog_title, null);
        ((TextView) titleLayout.findViewById(R.id.dialog_title)).setText(R.string.confirm_clone_title);
        builder.setCustomTitle(titleLayout);

        return builder.create();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        try {
            // The attaching Context itself must implement the listener; any other Context makes
            // attach fail with ClassCastException.
            listener = (CloneConfirmListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }
}
