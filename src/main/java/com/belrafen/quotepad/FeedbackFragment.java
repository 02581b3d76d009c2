/*
 * Shows the feedback part of the settings screen: a three-way rating chooser, a contact area with
 * a per-install support code, and buttons to share, rate in the store and contact support. The
 * chosen rating is stored in AppSettings, and onResume picks which views to show from it, 0
 * meaning not rated yet. setConfigFrame must be called before the view is used, because the click
 * handlers and the support code go through configFrame. The contact button offers an email app
 * when one can handle the message; otherwise it copies the support code to the clipboard and opens
 * the contact link.
 */
package com.belrafen.quotepad;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belrafen.quotepad.utils.AppSettings;

import java.util.List;

public class FeedbackFragment extends Fragment {

    /**
     * Set only through setConfigFrame, not from getActivity().
     */
    private ActivityConfigFrame configFrame = null;
    /**
     * Cached, so AppSettings.getSupportCode is not called again once it has returned a non-null
     * value.
     */
    private String contactCode = null;
    private View rateChooserBox;
    private TextView rateMessage;
    private TextView contactView;
    private TextView contactCodeView;
    private View contactButton;
    private View rateLoveBox;

    private String getContactCode() {
        if (contactCode == null)
            contactCode = AppSettings.getSupportCode(configFrame);
        return contactCode;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A rating of 0 shows only the chooser. Any other value hides the chooser and shows the
        // contact views, and a rating of 3 also shows rateLoveBox.
        if (AppSettings.lastRating == 0) {
            rateChooserBox.setVisibility(View.VISIBLE);
            rateMessage.setVisibility(View.GONE);
            rateLoveBox.setVisibility(View.GONE);
            contactView.setVisibility(View.GONE);
            contactButton.setVisibility(View.GONE);
            contactCodeView.setVisibility(View.GONE);
        } else {
            rateChooserBox.setVisibility(View.GONE);
            rateMessage.setVisibility(View.GONE);
            contactView.setVisibility(View.VISIBLE);
            contactButton.setVisibility(View.VISIBLE);
            // Only the text is filled in here; the code view is made visible just when no email
            // app is found.
            contactCodeView.setText(getString(R.string.contact_code, getContactCode()));
            if (AppSettings.lastRating == 3) {
                rateLoveBox.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setConfigFrame(ActivityConfigFrame configFrame) {
        this.configFrame = configFrame;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.frag_config_feedback, container, false);
        TextView tvAppVersion = view.findViewById(R.id.app_version);
        tvAppVersion.setText(getString(R.string.app_version, "1.9.1"));

        rateChooserBox = view.findViewById(R.id.feedback_rate_chooserbox);
        View rateExpectNo = view.findViewById(R.id.rate_expect_no);
        View rateExpectPsha = view.findViewById(R.id.rate_expect_psha);
        View rateExpectLove = view.findViewById(R.id.rate_expect_love);

        rateMessage = view.findViewById(R.id.rate_msg);
        contactView = view.findViewById(R.id.contact);
        contactCodeView = view.findViewById(R.id.contact_code);
        contactButton = view.findViewById(R.id.contact_button);
        rateLoveBox = view.findViewById(R.id.rate_love_box);

        // Each of the three chooser buttons hides the chooser, shows its own message and the
        // contact views, and stores its rating: 1 here, 2 for the middle choice, 3 for the top
        // one. onResume reads that stored value on the next visit.
        rateExpectNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateChooserBox.setVisibility(View.GONE);
                rateMessage.setVisibility(View.VISIBLE);
                rateMessage.setText(R.string.rate_msg_no);
                contactView.setVisibility(View.VISIBLE);
                contactView.setText(R.string.contact_text_problem);
                contactButton.setVisibility(View.VISIBLE);
                AppSettings.setLastRating(configFrame, 1);
                contactCodeView.setText(getString(R.string.contact_code, getContactCode()));
            }
        });
        rateExpectPsha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateChooserBox.setVisibility(View.GONE);
                rateMessage.setVisibility(View.VISIBLE);
                rateMessage.setText(R.string.rate_msg_ok);
                contactView.setVisibility(View.VISIBLE);
                contactView.setText(R.string.contact_text);
                contactButton.setVisibility(View.VISIBLE);
                AppSettings.setLastRating(configFrame, 2);
                contactCodeView.setText(getString(R.string.contact_code, getContactCode()));
            }
        });
        rateExpectLove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateChooserBox.setVisibility(View.GONE);
                rateMessage.setVisibility(View.VISIBLE);
                rateMessage.setText(R.string.rate_msg_love);
                // Only this choice shows rateLoveBox, matching what onResume shows for a rating of
                // 3.
                rateLoveBox.setVisibility(View.VISIBLE);
                contactView.setVisibility(View.VISIBLE);
                contactView.setText(R.string.contact_text);
                contactButton.setVisibility(View.VISIBLE);
                contactCodeView.setText(getString(R.string.contact_code, getContactCode()));
                AppSettings.setLastRating(configFrame, 3);
            }
        });

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (configFrame != null) {
                    final String TO = "support";
                    // The support code goes into the recipient after a plus sign, so each install
                    // writes to its own tagged address.
                    String emailAddress = TO + "+" + getContactCode() + "@mail.example";
                    final String subject = "Example Apps " + configFrame.getString(R.string.app_name) + " " + "1.9.1";
                    final String body = configFrame.getString(R.string.contact_email_body);

                    final Intent selectorIntent = new Intent(Intent.ACTION_SENDTO); // this finds all available email client apps
                    selectorIntent.setData(Uri.parse("mailto:"));
                    // The send intent carries the recipient, subject and body, while the mailto
                    // selector limits the matching apps to email clients.
                    final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                    emailIntent.setSelector(selectorIntent);

                    // Resolving with the selector applied looks for an email client; a result
                    // naming the platform fallback class counts as none, the same as null.
                    ComponentName handler = emailIntent.resolveActivity(configFrame.getPackageManager());
                    if (handler == null || handler.getClassName().equals("com.android.fallback.Fallback")) {
                        // no email client: copy the contact code and open the contact page instead
                        ClipboardManager clipboard = (ClipboardManager) configFrame.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            ClipData clip = ClipData.newPlainText(getString(R.string.app_name), getContactCode());
                            clipboard.setPrimaryClip(clip);
                        }

                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getString(R.string.contact_link)));
                        // The contact page opens only when some app can view it; otherwise a toast
                        // names the link.
                        if (intent.resolveActivity(configFrame.getPackageManager()) != null) {
                            configFrame.startActivity(intent);
                        } else {
                            Toast.makeText(configFrame, configFrame.getString(R.string.no_app_for_intent, getString(R.string.contact_link)), Toast.LENGTH_LONG).show();
                        }
                        // Shown here so the user sees the code that was just copied.
                        contactCodeView.setVisibility(View.VISIBLE);
                    } else {
                        // With an email client present, the intent is handed to
                        // EmailFeedbackDialog instead of being started here.
                        EmailFeedbackDialog dialog = new EmailFeedbackDialog();
                        dialog.setEmailIntent(emailIntent);
                        dialog.setCancelable(true);
                        dialog.show(configFrame.getSupportFragmentManager(), "DialogEmailInstructions");
                    }
                }
            }
        });
        view.findViewById(R.id.dialog_feedback_button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    FeedbackShareDialog dialog = new FeedbackShareDialog();
                    dialog.setCancelable(true);
                    dialog.show(configFrame.getSupportFragmentManager(), "DialogOptions");
                } catch (IllegalStateException e) {
                }
            }
        });
        view.findViewById(R.id.dialog_feedback_button_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reminder is scheduled with the current rating before the store opens,
                // whether or not any store app is found.
                AppSettings.scheduleRateReminder(configFrame, AppSettings.lastRating);
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                final String packageName = configFrame.getPackageName();
                // The market scheme is tried first; if no activity handles it, the web store page
                // for the same package is used instead.
                intent.setData(Uri.parse("market://details?id=" + packageName));
                List<ResolveInfo> list = configFrame.getPackageManager().queryIntentActivities(intent, 0);
                if ((list == null) || list.isEmpty()) {
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                }
                // The flags are added before the second lookup, so the final check uses the intent
                // exactly as it will be started.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                list = configFrame.getPackageManager().queryIntentActivities(intent, 0);
                // Nothing starts when neither the market nor the web address resolves.
                if ((list != null) && !list.isEmpty()) {
                    configFrame.startActivity(intent);
                }
            }
        });

        return view;
    }
}
