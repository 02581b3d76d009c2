/*
 * Shows one configuration fragment, chosen by an action string, and returns to the config or menu
 * screen when the action matches nothing. The action comes from the launching intent, from later
 * intents or from saved state. It is read in onCreate and onNewIntent, but the fragment is only
 * built in onResume, so a reused instance shows the newest action when it comes back to the
 * foreground. Back presses and taps on the config tab both leave through openConfigOrMenu, which
 * also finishes this activity. Dialog callbacks either build a share intent or are passed to the
 * category editing fragment.
 */
package com.belrafen.quotepad;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belrafen.quotepad.utils.AppSettings;

/**
 * Main configuration frame Activity
 */
public class ActivityConfigFrame extends TabbedActivity
        implements CategoryDialog.CategoryDialogListener, ConfirmDialog.ConfirmDialogListener
                    , FeedbackShareDialog.ShareListener {

    /**
     * Fragment last placed in the container. openConfigOrMenu reads its class to pick the return
     * screen, and onConfirmed passes category dialogs to it.
     */
    Fragment currentFragment = null;
    /**
     * No case in showSelectedFragment matches this default, so an intent without an action sends
     * the user straight on to the menu.
     */
    String action = "exit";

    /**
     * A null intent or null action leaves the previous action in place instead of clearing it.
     */
    private void readAction(Intent intent) {
        if(intent != null && intent.getAction() != null)
            action = intent.getAction();
    }

    /**
     * The widget and category editors return to ActivityConfig, and everything else returns to
     * ActivityMenu. REORDER_TO_FRONT brings an existing instance forward rather than stacking a
     * new one, and finish then removes this frame.
     */
    private void openConfigOrMenu() {
        setSelectedTab(R.id.tab_config);

        Intent configMenu = new Intent();
        if(currentFragment != null
                && (currentFragment.getClass().equals(WidgetConfigFragment.class)
                    || currentFragment.getClass().equals(CategoryEditFragment.class)) )
            configMenu.setClass(getApplicationContext(), ActivityConfig.class);
        else
            configMenu.setClass(getApplicationContext(), ActivityMenu.class);
        configMenu.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(configMenu);
        finish();
    }

    // =============================================================================================

    private void showSelectedFragment() {
        // Maps the action to an index, then the index to a new fragment. Example: "lang" gives 3
        // and a LanguageFragment, while an unknown action gives -1, a null fragment and a redirect
        // through openConfigOrMenu.
        int selectedFragment = -1;
        switch(action) {
            case "feedback":
                selectedFragment = 0;
                break;
            case "edit_cats":
                selectedFragment = 1;
                break;
            case "widgets":
                selectedFragment = 2;
                break;
            case "lang":
                selectedFragment = 3;
                break;
            case "updates":
                selectedFragment = 4;
                break;
            default:
                selectedFragment = -1;
        }

        switch(selectedFragment) {
            case 0:
                // The feedback fragment is the only one given a reference back to this activity.
                currentFragment = new FeedbackFragment();
                ((FeedbackFragment)currentFragment).setConfigFrame(this);
                break;
            case 1:
                currentFragment = new CategoryEditFragment();
                break;
            case 2:
                currentFragment = new WidgetConfigFragment();
                break;
            case 3:
                currentFragment = new LanguageFragment();
                break;
            case 4:
                currentFragment = new UpdatesFragment();
                break;
            default:
                currentFragment = null;
        }

        if(currentFragment != null) {
            FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
            // replace discards whatever fragment was in the container, so each resume installs a
            // fresh instance.
            fTrans.replace(R.id.frag_container, currentFragment);
            fTrans.commit();
        } else {
            openConfigOrMenu();
        }

    }

    // =============================================================================================
    // Overrides

    @Override
    public void onBackPressed() {
        openConfigOrMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_frame);

        setupTabs(R.id.tab_config);

        findViewById(R.id.tab_config).setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openConfigOrMenu();
            }
        }));

        readAction(getIntent());

        // Saved state overrides the intent read just above, restoring the action that was in use
        // before the activity was recreated.
        if(savedInstanceState!=null)
            action = savedInstanceState.getString("action");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readAction(intent);
    }

    @Override
    protected void onResume() {
        overridePendingTransition(0, 0);
        super.onResume();

        showSelectedFragment();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("action", action);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // selectedTab comes from TabbedActivity; when another tab is active on stop, this frame
        // finishes rather than staying behind.
        if(selectedTab != R.id.tab_config)
            finish();
    }

    @Override
    public void onConfirmed(DialogFragment dialog) {
        // Feedback share dialog
        if(FeedbackShareDialog.class.equals(dialog.getClass())) {
            // Message add feedback to Play Store and share text
            String userMsg = ((FeedbackShareDialog) dialog).getMessage();
            // Any text the user typed comes first, followed by a blank line, then the links string
            // formatted with this package name. An empty message yields only the links text.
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

            // When no app can take plain text, resolveActivity returns null and nothing is
            // started.
            if (sendIntent.resolveActivity(getPackageManager()) != null) {
                // On Android 11 and later the send intent starts directly; earlier versions wrap
                // it in a titled chooser.
                if(AppSettings.isAndroid11Plus)
                    startActivity(sendIntent);
                else
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_with)));
            }
        }
        // Categories Dialogs
        else if(CategoryDialog.class.equals(dialog.getClass())
                || ConfirmDialog.class.equals(dialog.getClass())) {
            ((CategoryEditFragment)currentFragment).onDialogClosed(dialog);
        }


    }



}
