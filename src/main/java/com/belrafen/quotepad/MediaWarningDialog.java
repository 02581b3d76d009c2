/*
 * Warns the user before images are used and asks them to confirm they have read the notice.
 * AppSettings.warningFirstImageAndroid11 decides which text appears; in that variant a second
 * checkbox lets the user choose whether to use copies of media, and continuing saves that choice
 * as setting 35. The continue button does nothing until the read confirmation is toggled on; it
 * then calls the host's onConfirmed and closes. Both toggles live in fields that
 * onSaveInstanceState writes and onCreateDialog reads back, so they survive recreation.
 */
package com.belrafen.quotepad;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.quotepad.utils.AppSettings;

public class MediaWarningDialog extends DialogFragment {

    /**
     * Assigned in onStart; the cancel and continue handlers dismiss through it.
     */
    private Dialog dialog = null;
    /**
     * Whether the read confirmation is ticked; the continue button acts only while it is true.
     */
    private boolean confirmed = false;
    private boolean useCopies; // Selection of the use-copies checkbox

    public interface MediaWarningListener {
        void onConfirmed(DialogFragment dialog);
    }

    /**
     * Set in onAttach from the host context, which must implement MediaWarningListener.
     */
    private MediaWarningListener listener;

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Detach the dismiss message of a retained dialog
        if (dialog != null && getRetainInstance()) dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onStart(){
        super.onStart();
        dialog = getDialog();
        // Clearing these window flags lets the dialog take focus and keyboard input, and an
        // outside tap does not close it.
        if( dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        // A fresh dialog starts unconfirmed and takes use-copies from the current setting. On
        // recreation both values come back from the saved state.
        if(savedInstanceState == null) {
            confirmed = false;
            useCopies = AppSettings.clonePhotos;
        } else {
            confirmed = savedInstanceState.getBoolean("confirmed");
            useCopies = savedInstanceState.getBoolean("useCopies");
        }

        final View dialogView = View.inflate(context, R.layout.dialog_media_warning, null);

        int titleRes;
        // The Android 11 variant uses its own title and body text, reveals the msg_11 view and
        // wires the use-copies row. Otherwise only the generic image warning text is set.
        if(AppSettings.warningFirstImageAndroid11) {
            titleRes = R.string.dialog_title_use_copies;
            ((TextView) dialogView.findViewById(R.id.msg_body)).setText(R.string.config_use_copies_of_media_android11);
            dialogView.findViewById(R.id.msg_11).setVisibility(View.VISIBLE);

            CheckBox copiesCheckBox = dialogView.findViewById(R.id.config_use_copies_of_photos_checkbox);
            copiesCheckBox.setChecked(useCopies);
            // Taps go to the whole row, which flips the field and mirrors it in the checkbox, so
            // the field alone holds the choice.
            dialogView.findViewById(R.id.config_use_copies_of_photos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    useCopies = !useCopies;
                    copiesCheckBox.setChecked(useCopies);
                }
            });
        }
        else {
            titleRes = R.string.disclaimer_title;
            ((TextView) dialogView.findViewById(R.id.msg_body)).setText(R.string.warning_images);
        }


        // confirmButton is the same dialog_button_positive view that is fetched again below for
        // the continue click handler.
        final CheckBox confirmCheckBox = dialogView.findViewById(R.id.read_confirmation_checkbox);
        final TextView confirmButton = dialogView.findViewById(R.id.dialog_button_positive);
        confirmCheckBox.setChecked(confirmed);
        final int accentColor = AppSettings.resolveThemeColor(context, R.attr.themeColorAccent);
        final int grayColor = ContextCompat.getColor(context, R.color.colorGris);
        // The continue button starts gray unless already confirmed. The confirmation toggle
        // switches it between the accent color and gray.
        confirmButton.setTextColor(confirmed ? accentColor : grayColor);

        dialogView.findViewById(R.id.read_confirmation_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag; for example, two taps return it to false and the button
                // to gray.
                confirmed = !confirmed;
                confirmCheckBox.setChecked(confirmed);
                if(confirmed) confirmButton.setTextColor(accentColor);
                else confirmButton.setTextColor(grayColor);
            }
        });

        TextView button;
        // Cancel closes without calling the listener, so the use-copies choice is not saved.
        button =dialogView.findViewById(R.id.dialog_button_negative);
        button.setText(R.string.cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        button = dialogView.findViewById(R.id.dialog_button_positive);
        button.setText(R.string.continue_);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps while unconfirmed are ignored: nothing closes and no callback runs.
                if(MediaWarningDialog.this.confirmed) {
                    if(AppSettings.warningFirstImageAndroid11) {
                        // The use-copies choice is saved only in the Android 11 variant, and
                        // before the listener is notified.
                        AppSettings.saveBooleanSetting(context, 35, useCopies);
                    }
                    listener.onConfirmed(MediaWarningDialog.this);
                    dialog.dismiss();
                }
            }
        });

        dialogBuilder.setView(dialogView);

        ConstraintLayout titleView = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView title = titleView.findViewById(R.id.dialog_title);
        title.setText(titleRes);
        // The title always carries the red warning icon; the icon view has to be made visible for
        // it to appear.
        ImageView icon = titleView.findViewById(R.id.dialog_title_icon);
        icon.setImageResource(R.drawable.ic_warning_red);
        icon.setVisibility(View.VISIBLE);
        dialogBuilder.setCustomTitle(titleView);

        return dialogBuilder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("confirmed", confirmed);
        outState.putBoolean("useCopies", useCopies);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement MediaWarningListener fails here at attach time with a
            // ClassCastException naming the context.
            listener = (MediaWarningListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }
}
