/*
 * Shows a one-button confirmation dialog that, when accepted, opens the system chooser for
 * composing a feedback email and then closes itself. onCreateDialog builds the view and wires the
 * button. onStart stores the live dialog in the field that the button handler later dismisses, and
 * stops touches outside the window from cancelling it. The email intent is built on the first
 * click from the support code and string resources, unless setEmailIntent supplied one beforehand,
 * in which case that intent is sent as given.
 */
package com.belrafen.quotepad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.quotepad.utils.AppSettings;

/**
 * Dialog that send an email to the developer to reach him for some contact
 */
public class EmailFeedbackDialog extends DialogFragment {

    private Dialog dialog = null;
    /**
     * Reused across clicks once set: a non-null value, whether from setEmailIntent or an earlier
     * click, skips building a new intent.
     */
    private Intent emailIntent = null;

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // With a retained instance, clearing the dismiss message keeps tearing down the view from
        // dismissing the dialog, so it survives configuration changes.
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
            // Clearing these flags lets the dialog window take focus and bring up the soft
            // keyboard.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        @SuppressLint("InflateParams") View view = View.inflate(context, R.layout.dialog_confirm, null);

        ((TextView) view.findViewById(R.id.dialog_confirm_msg)).setText(getString(R.string.dialog_contact_email_text, getString(R.string.app_name), "1.9.1"));

        // Hides the cancel button so the shared confirm layout shows only OK.
        view.findViewById(R.id.dialog_button_negative).setVisibility(View.GONE);

        TextView positiveButton = view.findViewById(R.id.dialog_button_positive);
        positiveButton.setText(android.R.string.ok);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = requireActivity();

                if (emailIntent == null) {
                    // The support code read from AppSettings goes into the plus-tag of the
                    // address, so the recipient varies with that code.
                    String address = "feedback+" + AppSettings.getSupportCode(activity) + "@developer.example";
                    Uri mailtoUri = Uri.parse("mailto:" + address);

                    emailIntent = new Intent(Intent.ACTION_SENDTO, mailtoUri);

                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Example Studio " + activity.getString(R.string.app_name) + " 1.9.1");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.contact_email_body));
                }

                // ACTION_SENDTO with a mailto URI limits the targets to apps handling that scheme,
                // and the chooser lets the user pick among them.
                activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.contact_email_chooser)));

                // Uses the field assigned in onStart rather than getDialog().
                dialog.dismiss();
            }
        });

        builder.setView(view);

        @SuppressLint("InflateParams") ViewGroup titleView = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);

        TextView titleText = titleView.findViewById(R.id.dialog_title);
        titleText.setText(R.string.contact_email_chooser);

        ImageView titleIcon = titleView.findViewById(R.id.dialog_title_icon);
        titleIcon.setImageResource(R.drawable.ic_feedback);
        titleIcon.setVisibility(View.VISIBLE);

        builder.setCustomTitle(titleView);

        return builder.create();
    }

    /**
     * Takes effect only if called before the first click; a later call replaces whichever intent
     * is stored.
     */
    void setEmailIntent(Intent email) {
        emailIntent = email;
    }
}
