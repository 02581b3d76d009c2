/*
 * Shows a one-button message dialog. Its title, message and optional title icon are resource ids
 * supplied through setTitleAndMessage and setIcon before it is shown. onSaveInstanceState writes
 * these ids and onCreateDialog restores them, so the same content appears after recreation.
 * Tapping OK or outside the dialog closes it.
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

public class MessageDialog extends DialogFragment {

    Dialog dialog = null;
    Context context;
    int messageRes;
    int titleRes;
    int iconRes;
    /**
     * Set by setIcon so the title icon is shown only when one was supplied.
     */
    boolean hasIcon = false;

    @Override
    public void onDestroyView() {
        Dialog dialog = this.getDialog();

        // Detach the dismiss message of a retained dialog
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
        this.dialog.dismiss();
    }

    @Override
    public void onStart(){
        super.onStart();
        dialog = getDialog();
        // An outside tap closes this message, and clearing the two window flags lets the dialog
        // take focus and keyboard input.
        if( dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    public void setTitleAndMessage(int titleRes, int messageRes){
        this.titleRes = titleRes;
        this.messageRes = messageRes;
    }

    public void setIcon(int iconRes){
        this.iconRes = iconRes;
        hasIcon = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putInt("msg", messageRes);
        outState.putInt("title", titleRes);
        // The icon is saved only when one was set.
        if (hasIcon) outState.putInt("icon", iconRes);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        context = requireContext();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        // On recreation the bundle replaces whatever the setters stored. hasIcon follows the
        // presence of the icon key, and getInt returns 0 when that key is missing, in which case
        // hasIcon is false and the icon is not used.
        if (savedInstanceState != null){
            messageRes = savedInstanceState.getInt("msg");
            titleRes = savedInstanceState.getInt("title");
            hasIcon = savedInstanceState.containsKey("icon");
            iconRes = savedInstanceState.getInt("icon");
        }

        final View dialogView = View.inflate(context, R.layout.dialog_confirm, null);
        TextView msg = dialogView.findViewById(R.id.dialog_confirm_msg);
        msg.setText(messageRes);
        // COMPLEX_UNIT_PX applies textSp17Size as raw pixels, so that value must already be scaled
        // for the screen.
        msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.textSp17Size);
        dialogView.findViewById(R.id.dialog_button_negative).setVisibility(View.GONE); // Hide unused buttons
        // Only the positive button is used, relabelled OK; it dismisses through the dialog field
        // assigned in onStart.
        TextView button = dialogView.findViewById(R.id.dialog_button_positive);
        button.setText(android.R.string.ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialogBuilder.setView(dialogView);

        ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView titleText = titleLayout.findViewById(R.id.dialog_title);
        titleText.setText(titleRes);
        if(hasIcon){
            ImageView icon = titleLayout.findViewById(R.id.dialog_title_icon);
            icon.setImageResource(iconRes);
            icon.setVisibility(View.VISIBLE);
        }
        dialogBuilder.setCustomTitle(titleLayout);

        return dialogBuilder.create();
    }

}
