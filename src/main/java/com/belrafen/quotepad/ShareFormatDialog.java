/*
 * Lets the user pick a format for sharing or saving and reports the choice to the hosting
 * activity. configure() must run first: it sets the title and icon, hides the text option in save
 * mode, and decides whether the poster option is offered. Each option view carries a numeric tag,
 * which the shared click listener parses into format before calling onConfirmed and dismissing.
 * The host then reads getFormat() and isHideAsText(). If posters are allowed but not purchased,
 * the poster option opens PremiumDialog instead of choosing.
 */
package com.belrafen.quotepad;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.quotepad.utils.AppSettings;

/**
 * A dialog to choose the format for sharing or saving
 */
public class ShareFormatDialog extends androidx.fragment.app.DialogFragment {
    
    public interface ShareFormatListener {
        void onConfirmed(androidx.fragment.app.DialogFragment dialog);
    }
    /**
     * Set in onAttach from the hosting activity.
     */
    ShareFormatListener listener;
    /**
     * True in save mode, set by configure as the inverse of its share argument.
     */
    private boolean hideAsText;
    private boolean allowPoster;
    private int iconRes, titleRes;
    /**
     * Stays 0 until an option is clicked. The click listener sets it before notifying the host.
     */
    private int format;
    View dialogView;
    
    int getFormat() {
        return format;
    }
    Dialog dialog = null;
    boolean isHideAsText() {
        return hideAsText;
    }
    Context context;
    
    /**
     * The dialog dismisses itself whenever its view is destroyed or the fragment pauses.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismiss();
    }
    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // A tap outside does not close the dialog; only an option or the cancel button does.
            dialog.setCanceledOnTouchOutside(false);
            // let views in the dialog take focus and the soft keyboard
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = requireContext();
        
        // Use the Builder class for convenient dialog construction
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        
        // The layout
        dialogView = View.inflate(context, R.layout.dialog_share_format, null);
    
        // Shared by every selectable option. Each view's tag must be a numeric string, or
        // Integer.parseInt throws NumberFormatException.
        View.OnClickListener fallbackListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                format = Integer.parseInt(String.valueOf(v.getTag()));
                // When posters are allowed, a parsed 2 is shifted to 3; for example a tag "2"
                // becomes format 3. Other values pass unchanged.
                if (allowPoster && format == 2)
                    format++;
                // The host is notified before dismissal, so it can still call getFormat() on this
                // fragment.
                listener.onConfirmed(ShareFormatDialog.this);
                dialog.dismiss();
            }
        };
        
        View layout = dialogView.findViewById(R.id.as_text);
        // In save mode the text option is removed and gets no listener.
        if (hideAsText) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setOnClickListener(fallbackListener);
        }
        dialogView.findViewById(R.id.screenshot).setOnClickListener(fallbackListener);
        dialogView.findViewById(R.id.just).setOnClickListener(fallbackListener);
        // The "just" option keeps its listener but shows the poster label when posters are
        // allowed.
        if (allowPoster)
            ((TextView) dialogView.findViewById(R.id.text_just)).setText(R.string.config_share_style_poster);
    
        layout = dialogView.findViewById(R.id.full_poster);
        if (allowPoster) {
            // A purchased share feature lets the poster option choose like any other option.
            if (AppSettings.sharePurchased) {
                layout.setOnClickListener(fallbackListener);
            } else {
                // Without the purchase, a click opens PremiumDialog and this dialog stays open
                // with format unchanged.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // show the premium offer instead
                            PremiumDialog premiumDialog = new PremiumDialog();
                            premiumDialog.setMessageRes(R.string.dialog_premium_share);
                            premiumDialog.setCancelable(true);
                            // show() can throw IllegalStateException after the state was saved.
                            // The catch below ignores it.
                            premiumDialog.show(requireActivity().getSupportFragmentManager(), "DialogPremium");
                        } catch (IllegalStateException e) {
                            // the dialog is not shown if the state was already saved
                        }
                    }
                });
            }
        } else {
            // With posters not allowed, the poster option is hidden entirely.
            layout.setVisibility(View.GONE);
        }
    
        TextView negativeButton = dialogView.findViewById(R.id.dialog_button_negative);
        negativeButton.setText(R.string.content_description_button_cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // there is only one button
        (dialogView.findViewById(R.id.dialog_button_positive)).setVisibility(View.GONE);
        
        builder.setView(dialogView);
    
        ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        
        ((TextView) titleLayout.findViewById(R.id.dialog_title)).setText(titleRes);
        
        ImageView icon = titleLayout.findViewById(R.id.dialog_title_icon);
        icon.setImageResource(iconRes);
        // Tints the icon with the textBlack color.
        icon.setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.textBlack));
        icon.setVisibility(View.VISIBLE);
        
        builder.setCustomTitle(titleLayout);
        
        // Create the AlertDialog object and return it
        return builder.create();
    }
    
    @Override
    public void onAttach(Context context) {
        // A host that is not a ShareFormatListener fails here with a ClassCastException.
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            listener = (ShareFormatListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                + " must implement NoticeDialogListener");
        }
    }
    
    /**
     * Must be called before the dialog is created: onCreateDialog() reads these fields once to build the
     * options, title and icon.
     */
    public void configure(boolean share, boolean allowSharePoster) {
        // Sharing shows the text option and saving hides it.
        hideAsText = !share;
        if (share) {
            titleRes = R.string.config_share_format_title;
            iconRes = R.drawable.ic_send;
        } else {
            titleRes = R.string.config_save_format_title;
            iconRes = R.drawable.ic_save;
        }
        // Read both by the click listener's 2-to-3 shift and by the poster option's visibility and
        // relabelling.
        allowPoster = allowSharePoster;
    }
}
