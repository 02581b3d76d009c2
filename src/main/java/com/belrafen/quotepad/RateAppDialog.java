/*
 * Asks the user how well the app meets their expectations and stores the answer in AppSettings as
 * a rating of 1, 2 or 3. It then shows either a contact path or a rate-and-share path.
 * onCreateDialog inflates the layout and wires every listener. Each of the three answer views
 * hides the chooser box and reveals its own follow-up views, and sets the choiceMade and
 * needsFollowUp flags that the contact and Later buttons read afterwards. The contact and rate
 * buttons schedule a rate reminder with AppSettings.lastRating before leaving, while Later
 * schedules one with 0 only when no answer was picked. The support code is loaded once and reused
 * for the email address, the visible hint and the clipboard.
 */
package com.belrafen.quotepad;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.AppUtils;

import java.util.List;

/**
 * This dialog is called to give the user a chance to rate the app in Google Play
 * It will store the rating in AppSettings and then redirect the user
 */
public class RateAppDialog extends androidx.fragment.app.DialogFragment {

    /**
     * Set in onCreateDialog and used by the click listeners for AppSettings calls.
     */
    private Context context;
    private View dialogView;
    private TextView titleView;
    /**
     * Assigned in onStart. The listeners call dialog.dismiss(), which works because they only run
     * once the dialog is showing, and by then onStart has run.
     */
    private Dialog dialog = null;
    /**
     * Cached support code. It stays null until the first call to getContactCode().
     */
    private String contactCode = null;
    /**
     * choiceMade is set by any of the three answers and stops Later from scheduling its default
     * reminder. needsFollowUp is set only by the two lower answers.
     */
    private boolean choiceMade = false, needsFollowUp = false;
    
    /**
     * Loads the code from AppSettings on the first call and returns the cached value afterwards,
     * so the address, the hint text and the clipboard all carry the same code.
     */
    private String getContactCode() {
        if (contactCode == null)
            contactCode = AppSettings.getSupportCode(getActivity());
        return contactCode;
    }
    
    @Override
    public void onDestroyView() {
        // clear the dismiss message before the view goes away
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Kept in a field so the button listeners can dismiss the dialog.
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // A tap outside does not close the dialog, so it is left through its buttons.
            dialog.setCanceledOnTouchOutside(false);
            // let views in the dialog take focus and the soft keyboard
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stored before the listeners are built, because they capture this field.
        context = requireContext();
        
        // Use the Builder class for convenient dialog construction
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        
        // Get the layout inflater
        dialogView = View.inflate(context, R.layout.dialog_rate_app, null);
        
        // Compares date keys as numbers: once today reaches the installation key shifted by
        // shiftDateKey(…, 10, 2), the question text is replaced.
        if (AppSettings.todayDate >= AppUtils.shiftDateKey(AppSettings.installationDate, 10, 2)) {
            TextView question = dialogView.findViewById(R.id.rate_expectations);
            question.setText(R.string.dialog_rate_update);
        }
    
        // The intermediate question which checks if the user is happy with the app
        View chooserBox = dialogView.findViewById(R.id.dialog_rate_chooserbox);
        View expectNo = dialogView.findViewById(R.id.rate_expect_no);
        View expectPsha = dialogView.findViewById(R.id.rate_expect_psha);
        View expectLove = dialogView.findViewById(R.id.rate_expect_love);
        // The rate or contact option
        TextView rateMessage = dialogView.findViewById(R.id.rate_msg);
        TextView contactText = dialogView.findViewById(R.id.contact);
        TextView contactCodeView = dialogView.findViewById(R.id.contact_code);
        View contactButton = dialogView.findViewById(R.id.contact_button);
        View loveBox = dialogView.findViewById(R.id.rate_love_box);
        
        // First answer: stores rating 1, shows the problem text and the contact button. The
        // support code text is filled in here but the view stays hidden until the contact listener
        // takes its clipboard path.
        View.OnClickListener expectNoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleView.setText(R.string.your_opinion_counts);
                chooserBox.setVisibility(View.GONE);
                rateMessage.setVisibility(View.VISIBLE);
                rateMessage.setText(R.string.rate_msg_no);
                contactText.setVisibility(View.VISIBLE);
                contactText.setText(R.string.contact_text_problem);
                contactButton.setVisibility(View.VISIBLE);
    
                AppSettings.setLastRating(context, 1);
    
                contactCodeView.setText(getString(R.string.contact_code, getContactCode()));
                
                needsFollowUp = true;
                choiceMade = true;
            }
        };
        expectNo.setOnClickListener(expectNoListener);
        
        // Second answer: the same flow as the first, but it stores rating 2 and shows the general
        // contact text.
        View.OnClickListener expectPshaListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleView.setText(R.string.your_opinion_counts);
                chooserBox.setVisibility(View.GONE);
                rateMessage.setVisibility(View.VISIBLE);
                rateMessage.setText(R.string.rate_msg_ok);
                contactText.setVisibility(View.VISIBLE);
                contactText.setText(R.string.contact_text);
                contactButton.setVisibility(View.VISIBLE);
    
                AppSettings.setLastRating(context, 2);
    
                contactCodeView.setText(getString(R.string.contact_code, getContactCode()));
    
                needsFollowUp = true;
                choiceMade = true;
            }
        };
        expectPsha.setOnClickListener(expectPshaListener);
        
        // Third answer: stores rating 3 and shows the love box and the fight_fake view instead of
        // the contact button. needsFollowUp stays false here.
        View.OnClickListener expectLoveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleView.setText(R.string.your_opinion_counts);
                chooserBox.setVisibility(View.GONE);
                rateMessage.setVisibility(View.VISIBLE);
                rateMessage.setText(R.string.rate_msg_love);
                loveBox.setVisibility(View.VISIBLE);
                
                (dialogView.findViewById(R.id.fight_fake)).setVisibility(View.VISIBLE);
                
                AppSettings.setLastRating(context, 3);
    
                choiceMade = true;
            }
        };
        expectLove.setOnClickListener(expectLoveListener);
        
        View.OnClickListener contactClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    
                // requireActivity() throws IllegalStateException if the fragment is no longer
                // attached.
                final Activity activity = requireActivity();
    
                // Schedules the reminder with whatever value AppSettings.lastRating holds at click
                // time.
                AppSettings.scheduleRateReminder(context, AppSettings.lastRating);
                
                // The support code is appended after the plus sign in the local part of the
                // address.
                String addressee = "exampleapps+" + getContactCode() + "@mail.example";
                String subject = "Example Apps " + activity.getString(R.string.app_name) + " 1.9.1";
                String body = activity.getString(R.string.contact_email_body);
        
                // An ACTION_SENDTO selector with a bare mailto: URI makes only email apps resolve,
                // while the ACTION_SEND intent still carries the address, subject and body extras.
                Intent selector = new Intent(Intent.ACTION_SENDTO);
                selector.setData(Uri.parse("mailto:"));
                
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { addressee });
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                
                emailIntent.setSelector(selector);
        
                // A null handler, or the system fallback activity, means no real email app is
                // installed, so the code switches to the clipboard and website path.
                ComponentName handler = emailIntent.resolveActivity(activity.getPackageManager());
                if (handler == null || handler.getClassName().equals("com.android.fallback.Fallback")) {
                    // use the clipboard to copy the code to be used in the website form
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        // The clip is labelled with the app name and holds only the support code.
                        ClipData clipData = ClipData.newPlainText(getString(R.string.app_name), getContactCode());
                        clipboard.setPrimaryClip(clipData);
                    }
                    // open the contact link in the web browser
                    Intent websiteIntent = new Intent(Intent.ACTION_VIEW);
                    websiteIntent.setData(Uri.parse(getString(R.string.contact_link)));
                    // Resolving first avoids starting an intent nothing can handle. If no browser
                    // is found, a toast names the contact link instead.
                    handler = websiteIntent.resolveActivity(activity.getPackageManager());
                    if (handler != null)
                        activity.startActivity(websiteIntent);
                    else
                        Toast.makeText(activity, activity.getString(R.string.no_app_for_intent, getString(R.string.contact_link)), Toast.LENGTH_LONG).show();
                    // give a hint that the clipboard contains the code
                    contactCodeView.setVisibility(View.VISIBLE);
                    
                } else {
                    // An email app exists, so the ready intent is handed to EmailFeedbackDialog,
                    // which is shown under its own tag.
                    EmailFeedbackDialog instructions = new EmailFeedbackDialog();
                    instructions.setEmailIntent(emailIntent);
                    instructions.setCancelable(true);
                    instructions.show(requireActivity().getSupportFragmentManager(), "DialogEmailInstructions");
                    
                    // Only the two unhappy answers set needsFollowUp, so dismiss() runs after the
                    // instructions only in that case.
                    if (needsFollowUp)
                        dismiss();
                }
            }
        };
        contactButton.setOnClickListener(contactClickListener);
        
        // feedback share
        (dialogView.findViewById(R.id.dialog_feedback_button_share)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // show() can throw IllegalStateException after the activity state was saved.
                    // The catch below swallows it and this dialog is still dismissed.
                    FeedbackShareDialog shareDialog = new FeedbackShareDialog();
                    shareDialog.setCancelable(true);
                    shareDialog.show(requireActivity().getSupportFragmentManager(), "DialogOptions");
                } catch (IllegalStateException e) {
                    // the dialog is not shown if the state was already saved
                }
    
                dialog.dismiss();
            }
        });
    
        // feedback rate
        (dialogView.findViewById(R.id.dialog_feedback_button_rate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the contact button, this schedules the reminder with
                // AppSettings.lastRating.
                AppSettings.scheduleRateReminder(context, AppSettings.lastRating);
    
                String packageName = context.getPackageName();

                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                // Tries the market: scheme first. If no activity handles it, the data is replaced
                // with the https store page for the same package.
                marketIntent.setData(Uri.parse("market://details?id=" + packageName));
                List<ResolveInfo> activitiesTested = context.getPackageManager().queryIntentActivities(marketIntent, 0);
                if (activitiesTested == null || activitiesTested.isEmpty())
                    marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
    
                // The two flags are distinct single bits, so adding them equals OR-ing them.
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY + Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                // The final intent is checked again. If nothing handles the https URL either,
                // nothing starts, but the dialog is still dismissed.
                List<ResolveInfo> activitiesFound = context.getPackageManager().queryIntentActivities(marketIntent, 0);
                if (activitiesFound != null && !activitiesFound.isEmpty())
                    context.startActivity(marketIntent);
    
                dialog.dismiss();
            }
        });
        
        // The only visible button. Its label is replaced with the Later text.
        TextView laterButton = dialogView.findViewById(R.id.dialog_button_negative);
        laterButton.setText(R.string.later);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if no choice has been made manually, set a default reminder
                if (!choiceMade)
                    AppSettings.scheduleRateReminder(getContext(), 0);
                
                dialog.dismiss();
            }
        });
        
        // there is only one button
        (dialogView.findViewById(R.id.dialog_button_positive)).setVisibility(View.GONE);
        
        // The custom layout supplies its own buttons, so the builder gets no button callbacks.
        builder.setView(dialogView);
        
        ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        
        // Kept in a field so each answer listener can change the title. The listeners are created
        // earlier but only run after this assignment.
        titleView = titleLayout.findViewById(R.id.dialog_title);
        titleView.setText(R.string.dialog_rate_app_title);
        
        ImageView titleIcon = titleLayout.findViewById(R.id.dialog_title_icon);
        // The icon is shown untinted, unlike ShareFormatDialog, which tints its icon.
        titleIcon.setImageResource(R.drawable.ic_feedback);
        titleIcon.setVisibility(View.VISIBLE);
        // no color filter
        
        builder.setCustomTitle(titleLayout);
        
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
