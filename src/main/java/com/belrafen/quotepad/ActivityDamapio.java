/*
 * Shows a grid of app icons, where tapping a cell makes that cell's detail view the only visible
 * one, together with contact, share and rate panels. Three parallel arrays hold each position's
 * detail view id, icon and optional background; the adapter and selectCell index all three by the
 * same position. selectedIndex records the visible detail view and survives recreation through the
 * saved state. onCreate works out how many rows the icons need at the current screen width, and
 * onResume sets the grid height from that. Contact opens an e-mail dialog, or without a mail app
 * copies a support code and opens a contact link; seeMore opens a store page for the tapped app.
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.belrafen.quotepad.utils.AppSettings;

import java.util.List;

public class ActivityDamapio  extends TabbedActivity
    implements FeedbackShareDialog.ShareListener {

    /**
     * Edge of one grid cell in pixels, truncated from the dp72 dimension.
     */
    int cellSize;
    /**
     * Rows needed to fit every icon; onResume multiplies it by cellSize to get the grid height.
     */
    int rowCount;
    View rateLoveBox;

    /**
     * One detail view per grid position. cellIds, iconIds and backgroundIds must keep the same
     * length and order, since getView and selectCell index them by the same position.
     */
    int[] cellIds = new int[] {
            R.id.app_travelness
            , R.id.app_jar
            , R.id.app_notes
            , R.id.app_travex
            , R.id.app_sile
            , R.id.app_notemanager
            , R.id.app_celebrate
            , R.id.app_names
    };
    int[] iconIds = new int[] {
            R.drawable.ic_app_travelness
            , R.drawable.ic_app_jar
            , R.drawable.ic_app_notes
            , R.drawable.ic_app_travex
            , R.mipmap.ic_launcher_round
            , R.drawable.ic_app_notemanager
            , R.drawable.ic_app_celebrate
            , R.drawable.ic_app_names
    };
    /**
     * -1 marks positions with no background; getView clears the image background for them.
     */
    int[] backgroundIds = new int[] {
            R.drawable.bg_app_travelness
            , R.drawable.bg_app_jar
            , -1
            , R.drawable.bg_app_travex
            , -1
            , -1
            , R.drawable.bg_app_celebrate
            , -1
    };

    /**
     * Position of the detail view currently shown. selectCell hides the view at this index before
     * showing the new one.
     */
    int selectedIndex = 0;

    // Views
    GridView gridView;
    GridAdapter adapter;

    /** Create navigation views */
    private void initViews() {
        gridView = findViewById(R.id.app_grid);
        adapter = new GridAdapter(this);
        gridView.setAdapter(adapter);

        // Rate/Love
        rateLoveBox = findViewById(R.id.damapio_rate_love_box);

        // Contact
        View contactButton = findViewById(R.id.damapio_contact_button);
        final TextView contactCodeView = findViewById(R.id.damapio_contact_code);
        // The code stays hidden unless the no-mail-app branch below reveals it.
        contactCodeView.setVisibility(View.GONE);
        final String contactCode = AppSettings.getSupportCode(this);
        contactCodeView.setText(getString(R.string.contact_code, contactCode));
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The support code is placed in the local part of the recipient address.
                String address = "apps+" + contactCode + "@mail.example";
                String subject = "Appmaker " + getString(R.string.app_name) + " 1.9.1";
                String body = getString(R.string.contact_email_body);

                // The SENDTO mailto selector limits resolution to e-mail apps, while the SEND
                // intent carries the recipient, subject and body.
                Intent selector = new Intent(Intent.ACTION_SENDTO);
                selector.setData(Uri.parse("mailto:"));
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                emailIntent.setSelector(selector);

                ComponentName handler = emailIntent.resolveActivity(getPackageManager());
                // A null handler, or a handler whose class is the platform fallback, counts as
                // having no e-mail app.
                if(handler != null && !handler.getClassName().equals("com.android.fallback.Fallback")) {
                    EmailFeedbackDialog instructionsDialog = new EmailFeedbackDialog();
                    instructionsDialog.setEmailIntent(emailIntent);
                    instructionsDialog.setCancelable(true);
                    instructionsDialog.show(getSupportFragmentManager(), "DialogEmailInstructions");
                } else {
                    // No e-mail app: copy the code and open the contact link
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The copy is skipped when the clipboard service is unavailable, but the link
                    // is still tried.
                    if(clipboard != null)
                        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), contactCode));

                    Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                    linkIntent.setData(Uri.parse(getString(R.string.contact_link)));
                    if(linkIntent.resolveActivity(getPackageManager()) != null)
                        startActivity(linkIntent);
                    else
                        Toast.makeText(ActivityDamapio.this,
                                getString(R.string.no_app_for_intent, getString(R.string.contact_link)),
                                Toast.LENGTH_LONG).show();

                    // Revealed after the copy so the user can read the code as well.
                    contactCodeView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Share
        findViewById(R.id.damapio_button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    FeedbackShareDialog shareDialog = new FeedbackShareDialog();
                    shareDialog.setCancelable(true);
                    shareDialog.show(getSupportFragmentManager(), "DialogOptions");
                } catch (IllegalStateException e) {
                    // Dialog can't be shown after saving instance state
                }
            }
        });
    }

    // =============================================================================================
    // Overrides

    @Override
    public void onBackPressed() {
        // Brings the menu forward without finishing this activity.
        Intent openMenu = new Intent(getApplicationContext(), ActivityMenu.class);
        openMenu.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        startActivity(openMenu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_header);

        // Inflate
        ViewStub stub = findViewById(R.id.body_stub);
        stub.setLayoutResource(R.layout.activity_damapio);
        stub.inflate();

        // Tabs
        setupTabs(R.id.tab_config);

        // Check number of columns
        float cellSizePx = getResources().getDimension(R.dimen.dp72);
        cellSize = (int)cellSizePx;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Example: 1080 px wide, dp10Size 30 and cellSize 216 give (1080 - 60) / 216 = 4 columns.
        // Eight icons then fill 8 / 4 = 2 rows with no remainder; with 3 columns, 8 / 3 = 2 plus a
        // remainder of 2 gives 3 rows.
        int colNum = (metrics.widthPixels - (AppSettings.dp10Size * 2)) / cellSize;
        // Integer division followed by a round-up when there is a remainder gives the ceiling.
        rowCount = iconIds.length / colNum;
        if(iconIds.length%colNum > 0) rowCount++;

        // Restore saved instance state
        if(savedInstanceState !=null) {
            // Restores the selected cell before initViews; selectCell only needs findViewById on
            // the already inflated layout.
            selectCell(savedInstanceState.getInt("activeIndex", 0));
        }

        // Init
        initViews();

        // Rate/Love
        if(AppSettings.lastRating == 3)
            rateLoveBox.setVisibility(View.VISIBLE);
        else
            rateLoveBox.setVisibility(View.GONE);

        // Only while the apps warning flag is set does this save false through setting 19.
        // ActivityMenu.onResume shows its apps warning from AppSettings.showDamapioWarning.
        if(AppSettings.showDamapioWarning)
            AppSettings.saveBooleanSetting(this, 19, false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set grid height
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // Example: 216 px cells over 2 rows give a height of 432 px.
        params.height = cellSize * rowCount;
        gridView.setLayoutParams(params);

        // Select
        selectCell(selectedIndex);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate and applied through selectCell.
        outState.putInt("activeIndex", selectedIndex);
    }

    // =============================================================================================

    public void selectCell(int cellIndex) {
        if(cellIndex != selectedIndex) {
            // Hide
            findViewById(cellIds[selectedIndex]).setVisibility(View.GONE);
            // Show
            findViewById(cellIds[cellIndex]).setVisibility(View.VISIBLE);

            // Store selected cell
            selectedIndex = cellIndex;
        }
    }

    public void seeMore(View view) {
        // The view's tag holds the package suffix of the app to open.
        if(view == null || view.getTag() == null) return;

        String appName = (String)view.getTag();
        // Tapping this app's own entry records a rating of 3, which is the value onCreate checks
        // before showing the rate box.
        if(appName.equals("quotepad")) // Store rating
            AppSettings.setLastRating(this, 3);

        // Package name is "com.belrafen." plus the tag, except for the one app below.
        String packageName = "com.belrafen." + appName;
        if(appName.equals("travelness_travel_diary")) // This app has another package prefix
            packageName = "com.damapio.travelness_travel_diary";

        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        // Example: tag "notes" builds a market URI with id com.belrafen.notes.
        viewIntent.setData(Uri.parse("market://details?id=" + packageName));
        // No Play Store
        List<ResolveInfo> intentActivities = getPackageManager().queryIntentActivities(viewIntent, 0);
        // If no activity handles the market URI, the web store page is used instead.
        if(intentActivities == null || intentActivities.isEmpty())
            viewIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));

        // Start activity
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // Queried again for the final data and flags; if still nothing handles it, no activity is
        // started.
        intentActivities = getPackageManager().queryIntentActivities(viewIntent, 0);
        if(intentActivities != null && !intentActivities.isEmpty())
            startActivity(viewIntent);
    }

    /**
     * Builds each cell straight from the outer arrays; getItem and getItemId return fixed
     * placeholders.
     */
    public class GridAdapter extends BaseAdapter {
        GridAdapter(Context context) {
        }

        @Override
        public int getCount() {
            return iconIds.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = getLayoutInflater();

            // A recycled view is reused, and its tag, listener, icon and background are all reset
            // below so it reflects the new position.
            if(convertView == null) {
                convertView = layoutInflater.inflate(R.layout.cell_damapio, parent, false);
            }

            FrameLayout cellFrame = (FrameLayout) convertView;
            cellFrame.setTag(Integer.valueOf(position));
            cellFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCell(position);
                }
            });

            ImageView imageView = (ImageView) cellFrame.getChildAt(0);
            imageView.setImageResource(iconIds[position]);

            // Set background or unset
            int backgroundId = backgroundIds[position];
            if(backgroundId == -1)
                imageView.setBackground(null);
            else
                imageView.setBackgroundResource(backgroundId);

            // Set new sign
            cellFrame.getChildAt(1).setVisibility(position == 4 ? View.VISIBLE : View.GONE);

            return convertView;
        }
    }

    //--------------------------------------------------------------------------

    @Override
    public void onConfirmed(DialogFragment dialog)
    {
        // Feedback share dialog
        if(FeedbackShareDialog.class.equals(dialog.getClass()))
        {
            // Store rating
            AppSettings.scheduleRateReminder(this, 3);

            // Message add feedback to Play Store and share text
            String userMsg = ((FeedbackShareDialog) dialog).getMessage();
            String msg = (userMsg.isEmpty() ? "" : userMsg + "\n\n")
                    + getString(R.string.feedback_share_msg_links, getPackageName());
            String msgTitle = getString(R.string.feedback_share_subject);

            // Send intent
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TITLE, msgTitle);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);

            if (sendIntent.resolveActivity(getPackageManager()) != null) {
                // This screen always uses a chooser, whatever the Android version.
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_with)));
            }
        }
    }

}
