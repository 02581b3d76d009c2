/*
 * Runs the screen where the user backs up and restores notes: remote backups through BackupManager
 * (create, restore, delete, list) and local file export and import, either through the storage
 * access framework or through a fixed backup directory. Each long operation shows a shared
 * progress dialog with the orientation locked, runs in a static AsyncTask that reaches the
 * activity through a weak reference, and updates the views or restarts the app in onPostExecute.
 * The tasks share state through activity fields: the warning flags, the URIs set by
 * startFileChooser and onActivityResult, and the static counts and timestamps copied from
 * BackupManager in onResume. File import takes two passes: ExportImportTask reads the backup's
 * meta record and asks for confirmation, and only then does RestoreFilesTask copy the data files
 * and restart the app.
 */
package com.belrafen.quotepad;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.AppUtils;
import com.belrafen.quotepad.utils.BackupManager;
import com.belrafen.quotepad.utils.FileCompare;
import com.belrafen.quotepad.utils.FileUtils;
import com.belrafen.quotepad.utils.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Configuration activity for backup & restore operations.
 */

public class ActivityBackupAndRestore2 extends TabbedActivity implements ConfirmDialog.ConfirmDialogListener, OptionsDialog.OptionsListener, PremiumDialog.PremiumListener {
	/**
	 * Counts and times for the remote backup shown in the summary, and for the local data as
	 * BackupManager reports it in onResume. They are static so the static nested tasks can read
	 * them without an activity reference, and they keep their values across activity instances.
	 */
	static int backupCount, localBackupCount;
	static long backupTimestamp, localBackupTimestamp;
	/**
	 * A non-null dialog means an operation is running: onBackPressed ignores Back while it is set,
	 * and hideProgress clears it.
	 */
	static ProgressDialog progressDialog;
    /**
     * Created in onCreate and released and nulled in onDestroy; every task reaches it through its
     * activity, so a task that outlives onDestroy must not touch it.
     */
    private BackupManager backupManager;

    /**
     * Lets the anonymous click listeners and the tasks name the activity without writing
     * ActivityBackupAndRestore2.this.
     */
    ActivityBackupAndRestore2 activity = this;
    View backupContainer, createWarning, restoreWarning, autoBackupView, wifiView, frequencyView, offlineView;
    TextView statusText, summaryText, frequencyText, manualPathText;
    CheckBox autoBackupCheckbox, wifiCheckbox;
    ImageView moreButton;

    /**
     * Set from the remote backup compared with local data (applyBackupList, showBackupSummary, the
     * delete and list tasks); the create and restore buttons read them to decide whether to ask
     * for confirmation first.
     */
    boolean showCreateWarning = false, showRestoreWarning = false;
    /**
     * Which storage action waits for a permission grant: 0 for export (format dialog), 2 for
     * import (file chooser), -1 for none.
     */
    int pendingPermissionAction = -1;
    /**
     * pendingAction is a string resource id that startImport shows as the progress message;
     * pendingFormat becomes ExportImportTask's mode (0 bkp export, 1 other export, 2 import).
     */
    private int pendingAction, pendingFormat;
    /**
     * Becomes true only after PathLoadTask has shown the backup path, so onResume and the
     * old-system toggle do not reload it.
     */
    boolean pathLoaded = false;


    /**
     * Picked backup files keyed 0, 1 and 2 by their name suffix; non-null only after a multi-file
     * pick that covered all three keys.
     */
    private HashMap<Integer, Uri> selectedFiles = null;
    /**
     * The single document opened or created through the storage access framework; null when
     * several files were picked or the fixed backup directory is used.
     */
    private Uri backupUri;
    
    /**
     * Lifecycle
     *
     * onCreate
     * onDestroy
     * onResume
     */

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before setupTabs and bindViews, which both look up views in it.
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_backup_restore);

        setupTabs(R.id.tab_config);
        // The manager must exist before onResume, which calls refreshStatus on it right after
        // onCreate.
        backupManager = new BackupManager(this);
        bindViews();

	}

    @Override
    protected void onDestroy() {
        // Dismisses any open progress dialog and unlocks the orientation before the manager is
        // released, so the static dialog does not outlive this instance.
        hideProgress();
        BackupManager.release(backupManager);
        backupManager = null;

        super.onDestroy();
    }

    /**
     * Runs the action the user asked for before the permission prompt; the request code is not
     * checked, so any permission result with storage access now granted triggers it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If permission is still missing, pendingPermissionAction is kept, and a later grant
        // through the rationale dialog still runs the same action.
        if (AppSettings.hasStoragePermission(activity)) {
            if (pendingPermissionAction == 2) {
                startFileChooser(R.string.backup_import, 2);
            } else if (pendingPermissionAction == 0) {
                showExportFormatDialog();
            }
            // Reset only after the action ran, so a second result cannot run it again.
            pendingPermissionAction = -1;
        }
    }

    /**
     * Refreshes the local note count and time on each return to the screen, because the other tabs
     * may have changed the notes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        backupManager.refreshStatus();
        // Copied into static fields so the summary comparisons and the export meta record use the
        // figures from this refresh.
        localBackupCount = BackupManager.localCount;
        localBackupTimestamp = BackupManager.localTimestamp;

        // Hidden on each resume; only CreateBackupTask and LoadBackupListTask make the backup
        // container visible again once they have results.
        backupContainer.setVisibility(View.GONE);
        // Loads the manual backup path once per instance; PathLoadTask sets pathLoaded only when
        // it actually shows the path.
        if (!pathLoaded) {
            new PathLoadTask(activity, manualPathText).execute();
        }

        // Shows the offline notice and hides the backup container when there is no network.
        updateOfflineView();
    }

    /**
     * Event handling
     *
     * onActivityResult
     * onBackPressed
     * onConfirmed
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 30 is used by startFileChooser for every storage access framework request,
        // both open and create.
        switch (requestCode) {
            case 30:
                // documents picked or created through the storage access framework
                boolean errorSaf = false;
                // A cancelled pick or a null intent does nothing: no progress is shown and the
                // pending action is simply dropped.
                if (resultCode == Activity.RESULT_OK) {
                    if (intent != null) {
                        ClipData clipData = intent.getClipData();
                        // ClipData is present when several documents were picked; each is kept
                        // only if its path ends in 0.bkp, 1.bkp or 2.bkp.
                        if (clipData != null) {
                            selectedFiles = new HashMap<>();
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                // This local shadows the backupUri field, so in the multi-file
                                // branch the field stays null as startFileChooser left it.
                                Uri backupUri = item.getUri();
                                if (backupUri != null) {
                                    String filePath = backupUri.getPath();
                                    if (filePath != null) {
                                        // Keys come from the last digit before .bkp; for example a
                                        // path ending in quotepad1.bkp is stored under key 1, and
                                        // a later file with the same suffix replaces an earlier
                                        // one.
                                        if (filePath.endsWith("0.bkp")) {
                                            selectedFiles.put(0, backupUri);
                                        } else if (filePath.endsWith("1.bkp")) {
                                            selectedFiles.put(1, backupUri);
                                        } else if (filePath.endsWith("2.bkp")) {
                                            selectedFiles.put(2, backupUri);
                                        }
                                    }
                                }
                            }
                            // All three keys must be present; picking only quotepad0.bkp and
                            // quotepad1.bkp gives a size of 2, so the pick is rejected and
                            // selectedFiles is cleared.
                            errorSaf = selectedFiles.keySet().size() != 3;
                            if (errorSaf) {
                                selectedFiles = null;
                            }
                        } else {
                            // A single picked or created document arrives as the intent data and
                            // is stored in the field for startImport.
                            backupUri = intent.getData();
                            errorSaf = backupUri == null;
                        }

                        if (errorSaf) {
                            Toast toast = Toast.makeText(this, "SAF error", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            // startImport reuses the pendingAction and pendingFormat saved by
                            // startFileChooser. Request code 30 serves both opened and created
                            // documents.
                            startImport();
                        }
                    }
                }
                break;
            // Passes remote-service authorization and sign-in results back to BackupManager, which
            // handles them itself.
            case BackupManager.REQUEST_AUTHORIZATION:
                if (resultCode == Activity.RESULT_OK) {
                    backupManager.onAuthResult();
                }
                break;
            case BackupManager.REQUEST_SIGN_IN:
                backupManager.handleResult(resultCode, intent);
                break;
            default:
                // Any other request code is left to the base activity.
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onBackPressed() {
        // While a progress dialog is shown, Back is ignored, so a running task cannot lose its
        // activity to a user exit.
        if (progressDialog == null) {
            super.onBackPressed();
            // Releases the manager before finishing, as the tab buttons do when they leave this
            // screen.
            BackupManager.release(backupManager);
            finish();
        }
    }

    /**
     * Handles the positive button of the three dialog types this screen shows; exact class
     * equality is used, so a subclass of a dialog type would not match.
     */
    @Override
    public void onConfirmed(DialogFragment dialog) {
        if (ConfirmDialog.class.equals(dialog.getClass())) {
            ConfirmDialog confirmDialog = (ConfirmDialog) dialog;
            // ConfirmDialogs are told apart by the string resource of their positive button, set
            // in setTextIds when each dialog was built.
            int res = confirmDialog.getPositiveRes();
            if (res == R.string.delete) {
                deleteBackup();
            } else if (res == R.string.overwrite) {
                createBackup();
            } else if (res == R.string.replace) {
                // confirmed is set through markConfirmed only by ExportImportTask after a file
                // import check, so replace then restores from files; the restore button's dialog
                // leaves it unset and restores the remote backup.
                if (confirmDialog.confirmed) {
                    showProgress(getString(R.string.backup_restoring));
                    new RestoreFilesTask(activity).execute();
                } else {
                    restoreBackup();
                }
            } else if (res == R.string.continue_) {
                // The continue_ button belongs to the storage permission rationale; granting leads
                // to onRequestPermissionsResult, which runs the pending action.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
            }
        } else if (OptionsDialog.class.equals(dialog.getClass()) && ((OptionsDialog) dialog).getOptionKey() == 13) {
            // The chosen export format is passed to startFileChooser.
            startFileChooser(R.string.backup_export, ((OptionsDialog) dialog).getOptionValue());
        } else if (PremiumDialog.class.equals(dialog.getClass())) {
            // The premium dialog's confirm opens the purchase screen, with an extra marking that
            // it came from a dialog.
            Intent myIntent = new Intent(getBaseContext(), ActivityPremium.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            myIntent.putExtra("FROM_DIALOG", true);
            activity.startActivity(myIntent);
        }
    }


    /**
     * Backup and restore
     *
     * createBackup
     * restoreBackup
     * deleteBackup
     * syncBackup
     */

    private void createBackup() {
        // Each of these four wrappers shows the progress dialog before starting its task, because
        // every task's onPostExecute calls hideProgress.
        showProgress(getString(R.string.backup_creating));
        new CreateBackupTask(activity).execute();
    }

    private void restoreBackup() {
        showProgress(getString(R.string.backup_restoring));
        new RestoreFromDriveTask(activity).execute();
    }

    private void deleteBackup() {
        showProgress(getString(R.string.backup_deleting));
        new DeleteBackupTask(activity).execute();
    }

    /**
     * Public so the backup list can be reloaded from outside this class; its result fills the
     * summary and the warnings through LoadBackupListTask.
     */
    public void syncBackup() {
        showProgress(getString(R.string.backup_syncing));
        new LoadBackupListTask(activity).execute();
    }

    /**
     * File import/export
     *
     * exportFiles
     * importFiles
     */

    public void exportFiles(View view) {
        // The View parameter is not used; without storage permission the export waits until the
        // permission result, otherwise the format dialog opens at once.
        if (!AppSettings.hasStoragePermission(activity)) {
            pendingPermissionAction = 0;

            // When Android suggests a rationale, a confirm dialog explains first and its continue_
            // button makes the permission request in onConfirmed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                try {
                    ConfirmDialog dialog = new ConfirmDialog();
                    dialog.setTextIds(R.string.dialog_permits_title, R.string.dialog_permits_msg_import, R.string.continue_);
                    dialog.setCancelable(true);
                    dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                } catch (IllegalStateException ignored) {}
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
            }
        } else {
            showExportFormatDialog();
        }
    }

    /**
     * Mirrors exportFiles, but a grant leads to the file chooser with format 2, the import mode.
     */
    public void importFiles(View view) {
        if (!AppSettings.hasStoragePermission(activity)) {
            pendingPermissionAction = 2;

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                try {
                    ConfirmDialog dialog = new ConfirmDialog();
                    dialog.setTextIds(R.string.dialog_permits_title, R.string.dialog_permits_msg_import, R.string.continue_);
                    dialog.setCancelable(true);
                    dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                } catch (IllegalStateException ignored) {}
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
            }
        } else {
            startFileChooser(R.string.backup_import, 2);
        }
    }

    /**
     * Drive backup
     *
     * initDriveBackup
     */

    public void initDriveBackup(View view) {
        // A manual backup clears the retry flag that a failed auto backup sets.
        AppSettings.backupRetry = false;

        // Only purchasers can back up; updateOfflineView runs first so networkConnected is fresh
        // before it is checked.
        if (AppSettings.backupPurchased) {
            updateOfflineView();
            if (AppSettings.networkConnected) {
                backupManager.backupNow();
            }
        } else {
            try {
                PremiumDialog dialog = new PremiumDialog();
                dialog.setMessageRes(R.string.dialog_premium_backup);
                dialog.setCancelable(true);
                dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
            } catch (IllegalStateException ignored) {}
        }
    }

    /**
     * UI helpers
     *
     * bindViews
     * updateWarnings
     * updateOfflineView
     * showBackupSummary
     */

    private void bindViews() {
        // Every view used by listeners and tasks is looked up here, once, right after the layout
        // is set.
        backupContainer = findViewById(R.id.backup_container);
        statusText = findViewById(R.id.backup_status);
        summaryText = findViewById(R.id.backup_summary);
        createWarning = findViewById(R.id.warning_create);
        restoreWarning = findViewById(R.id.warning_restore);
        autoBackupView = findViewById(R.id.backup_auto);
        autoBackupCheckbox = findViewById(R.id.backup_auto_checkbox);
        wifiView = findViewById(R.id.backup_wifi);
        wifiCheckbox = findViewById(R.id.backup_wifi_checkbox);
        offlineView = findViewById(R.id.backup_offline);

        final View explanation = findViewById(R.id.backup_explanation);
        final View showExplanation = findViewById(R.id.backup_show_explanation);
        // Each remote action first refreshes the network state and does nothing while offline,
        // leaving the offline notice visible.
        findViewById(R.id.backup_create_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                updateOfflineView();

                if (AppSettings.networkConnected) {
                    // With the create warning set, uploading needs confirmation; its overwrite
                    // button leads to createBackup in onConfirmed.
                    if (showCreateWarning) {
                        try {
                            ConfirmDialog dialog = new ConfirmDialog();
                            dialog.setTextIds(R.string.dialog_confirm_overwrite, R.string.dialog_confirm_backup_upload, R.string.overwrite);
                            dialog.setCancelable(true);
                            dialog.show(getSupportFragmentManager(), "DialogConfirm");
                        } catch (IllegalStateException ignored) {}
                    } else {
                        createBackup();
                    }
                }
            }

        });

        findViewById(R.id.backup_restore_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                updateOfflineView();

                if (AppSettings.networkConnected) {
                    // With the restore warning set and no remote notes (backupCount of 0), the
                    // click does nothing; with notes it asks first, and its replace button
                    // restores the remote backup.
                    if (showRestoreWarning) {
                        if (backupCount > 0) {
                            try {
                                ConfirmDialog dialog = new ConfirmDialog();
                                dialog.setTextIds(R.string.dialog_confirm_restore, R.string.dialog_confirm_backup_restore, R.string.replace);
                                dialog.setCancelable(true);
                                dialog.show(getSupportFragmentManager(), "DialogConfirm");
                            } catch (IllegalStateException ignored) {}
                        }
                    } else {
                        restoreBackup();
                    }
                }
            }

        });

        findViewById(R.id.backup_delete_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                updateOfflineView();

                // Deleting the remote backup always asks first; its delete button leads to
                // deleteBackup in onConfirmed.
                if (AppSettings.networkConnected) {
                    try {
                        ConfirmDialog dialog = new ConfirmDialog();
                        dialog.setTextIds(R.string.dialog_confirm_delete, R.string.dialog_delete_backup, R.string.delete);
                        dialog.setIcon(R.drawable.ic_delete);
                        dialog.setCancelable(true);
                        dialog.show(getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {}
                }
            }

        });

        // Turns auto backup off in memory when a failed auto backup has set backupDueSnapshot; for
        // example true and true gives false, and nothing is saved here.
        AppSettings.autoBackup &= !AppSettings.backupDueSnapshot;
        moreButton = findViewById(R.id.backup_create_more);
        // The extra settings start collapsed on each creation of the screen.
        moreButton.setActivated(false);
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Toggles between expanded and collapsed; the Wi-Fi and frequency rows only appear
                // when auto backup is on.
                view.setActivated(!view.isActivated());

                if (view.isActivated()) {
                    moreButton.setImageResource(R.drawable.ic_less);
                    autoBackupView.setVisibility(View.VISIBLE);

                    if (AppSettings.autoBackup) {
                        wifiView.setVisibility(View.VISIBLE);
                        // frequencyView is assigned further down in bindViews, but this listener
                        // only runs after bindViews has returned, so it is set by then.
                        frequencyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    moreButton.setImageResource(R.drawable.ic_more);
                    autoBackupView.setVisibility(View.GONE);
                    wifiView.setVisibility(View.GONE);
                    frequencyView.setVisibility(View.GONE);
                }
            }

        });

        autoBackupCheckbox.setChecked(AppSettings.autoBackup);
        autoBackupView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Turning auto backup off saves setting key 8 as false and hides its sub-options;
                // turning it on also saves key 10 as true and clears backupDueSnapshot.
                if (AppSettings.autoBackup) {
                    autoBackupCheckbox.setChecked(false);
                    AppSettings.saveBooleanSetting(activity, 8, false);
                    wifiView.setVisibility(View.GONE);
                    frequencyView.setVisibility(View.GONE);
                } else {
                    autoBackupCheckbox.setChecked(true);
                    AppSettings.saveBooleanSetting(activity, 8, true);
                    AppSettings.saveBooleanSetting(activity, 10, true);
                    AppSettings.backupDueSnapshot = false;
                    wifiView.setVisibility(View.VISIBLE);
                    frequencyView.setVisibility(View.VISIBLE);
                }
            }

        });

        wifiCheckbox.setChecked(AppSettings.wifiOnlyBackup);
        wifiView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Saves the inverse of the current flag, then sets the checkbox from
                // AppSettings.wifiOnlyBackup as it stands after the save.
                AppSettings.saveBooleanSetting(activity, 21, !AppSettings.wifiOnlyBackup);
                wifiCheckbox.setChecked(AppSettings.wifiOnlyBackup);
            }

        });

        frequencyView = findViewById(R.id.backup_freq);
        frequencyText = findViewById(R.id.backup_freq_text);
        // The label shown is the entry of backupFreqLabels at index backupFreqOption, in the
        // theme's accent color.
        frequencyText.setText(AppSettings.backupFreqLabels[AppSettings.backupFreqOption]);
        frequencyText.setTextColor(AppSettings.resolveThemeColor(this, R.attr.themeColorAccent));
        frequencyView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Option key 22 marks the frequency choice; frequencyText is handed to the dialog
                // as its target view.
                try {
                    OptionsDialog dialog = new OptionsDialog();
                    dialog.setTitleRes(R.string.backup_freq_text);
                    dialog.setIconRes(R.drawable.ic_repeat);
                    dialog.setLabels(AppSettings.backupFreqLabels);
                    dialog.setTexts(AppSettings.backupFreqLabels);
                    dialog.setOptionKey(22);
                    dialog.setTargetView(frequencyText);
                    dialog.setCancelable(true);
                    dialog.show(getSupportFragmentManager(), "DialogOptions");
                } catch (IllegalStateException ignored) {}
            }

        });

        // On the first backup the explanation is shown in full; afterwards it is collapsed behind
        // a link that expands it once.
        if (AppSettings.firstBackup) {
            explanation.setVisibility(View.VISIBLE);
            showExplanation.setVisibility(View.GONE);
        } else {
            explanation.setVisibility(View.GONE);
            showExplanation.setVisibility(View.VISIBLE);
            showExplanation.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    explanation.setVisibility(View.VISIBLE);
                    showExplanation.setVisibility(View.GONE);
                }

            });
        }

        manualPathText = findViewById(R.id.manual_backup_path);
        findViewById(R.id.button_reindex).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Reindexing is refused on Android 11 and later with a message; otherwise
                // ReindexTask runs behind the progress dialog.
                if (AppSettings.isAndroid11Plus) {
                    try {
                        MessageDialog dialog = new MessageDialog();
                        dialog.setTitleAndMessage(R.string.not_supported_title, R.string.not_supported_android11);
                        dialog.show(getSupportFragmentManager(), "DialogInfo");
                    } catch (IllegalStateException ignored) {}
                } else {
                    showProgress(getString(R.string.processing));
                    new ReindexTask(activity).execute();
                }
            }

        });

        // The old backup system choice exists only from Android M up to, but not including,
        // Android Q; elsewhere the row is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            final CheckBox box = findViewById(R.id.use_old_bkp_system_checkbox);
            box.setChecked(AppSettings.useOldBackupSystem);
            findViewById(R.id.use_old_bkp_system).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Saves the inverse under setting key 41 and sets the checkbox from the
                    // resulting flag; the manual path is shown only while the old system is on.
                    AppSettings.saveBooleanSetting(activity, 41, !AppSettings.useOldBackupSystem);
                    box.setChecked(AppSettings.useOldBackupSystem);
                    if (AppSettings.useOldBackupSystem) {
                        // The path is loaded the first time the old system is turned on, and later
                        // toggles just show or hide the already filled text.
                        if (!pathLoaded) {
                            new PathLoadTask(activity, manualPathText).execute();
                        } else {
                            manualPathText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        manualPathText.setVisibility(View.GONE);
                    }
                }

            });
        } else {
            findViewById(R.id.use_old_bkp_system).setVisibility(View.GONE);
        }
    }

    /**
     * The chosen index is returned through onConfirmed under option key 13 and becomes the export
     * format.
     */
    private void showExportFormatDialog() {
        try {
            OptionsDialog dialog = new OptionsDialog();
            dialog.setTitleRes(R.string.config_export_format);
            String[] formats = getResources().getStringArray(R.array.export_format_options);
            dialog.setLabels(formats);
            dialog.setTexts(formats);
            dialog.setOptionKey(13);
            dialog.setCancelable(true);
            dialog.show(getSupportFragmentManager(), "DialogOptions");
        } catch (IllegalStateException ignored) {}
    }

    /**
     * Records the action and format for startImport and either asks the storage access framework
     * for a document or goes straight to the task with the fixed backup directory.
     */
    private void startFileChooser(int action, int format) {
        // Clears earlier selections so a URI from a previous pick cannot be reused by this
        // operation.
        backupUri = null;
        selectedFiles = null;
        pendingAction = action;
        pendingFormat = format;

        // && binds tighter than ||: Android Q or later always uses the storage access framework,
        // Android M to P uses it unless the old system is chosen, and earlier versions never do.
        // Example: SDK 26 with the old system on gives false || (true && false), the direct path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppSettings.useOldBackupSystem) {
            // Format 2 opens several existing files for import. Format 0 creates a .bkp and format
            // 1 a .csv; any other format creates a document with no type or title.
            if (format == 2) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Import lets the user pick several files so the three quotepad files can be
                // chosen at once, and read permission is requested as persistable.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.setType("application/octet-stream");
                ActivityBackupAndRestore2.this.startActivityForResult(intent, 30);
            } else {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                if (format == 1) {
                    intent.setType("text/csv");
                    intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.backup_file_csv) + ".csv");
                } else if (format == 0) {
                    intent.setType("application/octet-stream");
                    // A bkp export proposes a file name of the backup_file_csv string, an
                    // underscore, AppUtils.toKey(0L, true), and .bkp.
                    intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.backup_file_csv) + "_" + AppUtils.toKey(0L, true) + ".bkp");
                }
                ActivityBackupAndRestore2.this.startActivityForResult(intent, 30);
            }
        } else {
            // Without the storage access framework, backupUri and selectedFiles stay null, so the
            // task works on FileUtils.backupDir.
            startImport();
        }
    }

    /**
     * backupUri is passed by value when the task is built, so it must already hold the picked
     * document, as onActivityResult ensures.
     */
    private void startImport() {
        showProgress(getString(pendingAction));
        new ExportImportTask(activity, pendingFormat, backupUri).execute();
    }

    /**
     * Refreshes AppSettings.networkConnected, which the click handlers read right after calling
     * this.
     */
    private void updateOfflineView() {
        AppSettings.refreshNetworkState(this);
        if (AppSettings.networkConnected) {
            offlineView.setVisibility(View.GONE);
        } else {
            offlineView.setVisibility(View.VISIBLE);
            // While offline the backup container is hidden as well, so stale remote details are
            // not shown.
            backupContainer.setVisibility(View.GONE);
        }
    }

    private void updateWarnings() {
        if (showCreateWarning) {
            createWarning.setVisibility(View.VISIBLE);
        } else {
            createWarning.setVisibility(View.GONE);
        }

        if (showRestoreWarning) {
            restoreWarning.setVisibility(View.VISIBLE);
        } else {
            restoreWarning.setVisibility(View.GONE);
        }
    }

    /**
     * Called after a successful upload: the remote backup now matches local data, so the local
     * count and time are copied into the remote fields and both warnings are cleared.
     */
    private void showBackupSummary() {
        backupTimestamp = localBackupTimestamp;
        backupCount = localBackupCount;

        String dateTime = AppUtils.formatDateTime(backupTimestamp);
        statusText.setText(R.string.backup_found);
        // Both sides of each comparison are the local values here, matching the copy just made.
        summaryText.setText(getString(R.string.backup_summary, dateTime, AppUtils.compareDates(activity, backupTimestamp, backupTimestamp), localBackupCount, AppUtils.compareCounts(activity, localBackupCount, localBackupCount), backupManager.backupLabel));

        showCreateWarning = showRestoreWarning = false;
        updateWarnings();
        summaryText.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the remote list on the manager and fills the summary from the newest entry's meta
     * name; an empty meta string leaves the status, summary and warnings as they were.
     */
    private void applyBackupList(List<BackupManager.BackupEntry> entries) {
        BackupManager manager = backupManager;
        manager.backupList = entries;
        String latest = manager.getLatestMeta();
        if (!latest.isEmpty()) {
            // name parts: [1] timestamp, [2] note count, [3] label
            String[] parts = latest.split("_");
            backupTimestamp = AppUtils.parseDateTimeKey(Long.parseLong(parts[1]));
            backupCount = Integer.parseInt(parts[2]);
            backupManager.backupLabel = parts[3];

            String dateTime = AppUtils.formatDateTime(backupTimestamp);
            statusText.setText(R.string.backup_found);
            // The local time is truncated to the minute before it is compared with the remote
            // timestamp, in the summary and in the warnings.
            long localTime = AppUtils.truncateToMinute(localBackupTimestamp);
            summaryText.setText(getString(R.string.backup_summary, dateTime, AppUtils.compareDates(activity, backupTimestamp, localTime), backupCount, AppUtils.compareCounts(activity, backupCount, localBackupCount), backupManager.backupLabel));

            // Example: remote 40 notes and older, local 42 gives no create warning (40 > 42 fails,
            // and the remote is not newer) but a restore warning (40 < 42). Remote 50 and older
            // than local 42 sets both. With local count 0, only the count tests can set a warning.
            showCreateWarning = backupCount > localBackupCount || localBackupCount > 0 && backupTimestamp > localTime;
            showRestoreWarning = backupCount < localBackupCount || localBackupCount > 0 && backupTimestamp < localTime;
            updateWarnings();
            summaryText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the manual backup path text off the main thread, because preparing the backup
     * directory touches storage.
     */
    private static class PathLoadTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityBackupAndRestore2> activityRef;
        private final WeakReference<TextView> pathViewRef;
        private boolean showPath;
        private String pathMessage;

        PathLoadTask(ActivityBackupAndRestore2 activity, TextView textView) {
            activityRef = new WeakReference<>(activity);
            pathViewRef = new WeakReference<>(textView);
            // Decided on the calling thread when the task is built: the path is shown before
            // Android M or when the old backup system is chosen.
            showPath = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || AppSettings.useOldBackupSystem;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ActivityBackupAndRestore2 activity = activityRef.get();
            // Skips the work when the activity has been collected or is finishing; pathMessage
            // then stays null.
            if (showPath && activity != null && !activity.isFinishing()) {
                FileUtils.prepareBackupDir(activity);
                pathMessage = activity.getString(R.string.manual_backup_path, FileUtils.backupDir);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            ActivityBackupAndRestore2 activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // pathLoaded is set only when the path is shown, so a hidden path is checked again
                // on the next resume or toggle.
                if (showPath) {
                    pathViewRef.get().setText(pathMessage);
                    pathViewRef.get().setVisibility(View.VISIBLE);
                    activity.pathLoaded = true;
                } else {
                    pathViewRef.get().setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Rebuilds media data for the notes database behind the progress dialog and reports completion
     * with a toast.
     */
    static class ReindexTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityBackupAndRestore2> activityRef;

        ReindexTask(ActivityBackupAndRestore2 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Media names are filled once; the flag is cleared in memory and in the default
                // shared preferences so later runs and later launches skip it.
                if (AppSettings.needsMediaNames) {
                    QuoteDatabase.getInstance(activity).fillMediaNames();
                    AppSettings.needsMediaNames = false;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                    editor.putBoolean("needsMediaNames", false);
                    editor.apply();
                }
                // After the media paths are refreshed the image cache is cleared, so images are
                // loaded again from the new paths.
                QuoteDatabase.getInstance(activity).refreshMediaPaths();
                ImageUtils.clearCache();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ActivityBackupAndRestore2 activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.hideProgress();
                Toast.makeText(activity, R.string.toast_done, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Copies backed-up data files over the app's data files, from one of three sources chosen by
     * the activity fields, and restarts the app on success.
     */
    static class RestoreFilesTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<ActivityBackupAndRestore2> activityRef;

        RestoreFilesTask(ActivityBackupAndRestore2 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            ActivityBackupAndRestore2 activity = activityRef.get();
            boolean imported = true;
            int i;

            // Multi-file source: for each index the picked document is saved into the temp
            // directory as encrypted<i>.bkp, decoded to dataFileNames[i], and copied over the live
            // file; the loop stops at the first failure.
            if (activity.selectedFiles != null) {
                InputStream is;
                File tempDir = FileUtils.getSubDir(activity, FileUtils.tempDir);
                for (i = 0; i < BackupManager.dataSubdirs.length && imported; i++) {
                    try {
                        is = activity.getContentResolver().openInputStream(activity.selectedFiles.get(i));
                        String savedPath = FileUtils.saveStreamAs(activity, is, tempDir, "encrypted" + i + ".bkp");
                        File saved = new File(savedPath);
                        File decoded = new File(tempDir, BackupManager.dataFileNames[i]);
                        // A negative result from decodeCopy is treated as success, with the
                        // decoded copy left at tempDir/dataFileNames[i]. A non-negative result is
                        // an error code and fails the restore.
                        if (FileCompare.decodeCopy(saved, decoded) < 0) {
                            // The live file is dataSubdirs[i] plus dataFileNames[i] under the data
                            // directory; if that is absent, the same path with /data in front is
                            // used.
                            File db = new File(Environment.getDataDirectory(), BackupManager.dataSubdirs[i] + BackupManager.dataFileNames[i]);
                            if (!db.exists()) {
                                db = new File("/data" + db.getPath());
                            }
                            // The old file is deleted before the copy, so a failed copy leaves the
                            // restore reporting failure rather than mixing old and new data.
                            db.delete();
                            imported = FileUtils.copyFile(decoded, db);
                        } else {
                            imported = false;
                        }
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                        imported = false;
                    }
                }
                // The temp directory is cleared whether or not every file was restored.
                FileUtils.clearTempDir(activity);
            }

            // Single-document source: ExportImportTask has already decoded and unzipped the backup
            // into the temp directory while checking its meta record, so the files are copied from
            // there as they are.
            if (activity.backupUri != null) {
                File tempDir = FileUtils.getSubDir(activity, FileUtils.tempDir);
                for (i = 0; i < BackupManager.dataSubdirs.length && imported; i++) {
                    File src = new File(tempDir, BackupManager.dataFileNames[i]);
                    File dst = new File(Environment.getDataDirectory(), BackupManager.dataSubdirs[i] + BackupManager.dataFileNames[i]);
                    if (!dst.exists()) {
                        dst = new File("/data" + dst.getPath());
                    }
                    imported = FileUtils.copyFile(src, dst);
                }
                FileUtils.clearTempDir(activity);
            } else if (activity.selectedFiles == null) {
                for (i = 0; i < BackupManager.dataSubdirs.length && imported; i++) {
                    File db, backup = new File(FileUtils.backupDir, ActivityBackupAndRestore2.backupFileName(i));
                    if (backup.exists()) {
                        db = new File(FileUtils.backupDir, BackupManager.dataFileNames[i]);
                        if (FileCompare.decodeCopy(backup, db) < 0) {
                            File dst = new File(Environment.getDataDirectory(), BackupManager.dataSubdirs[i] + BackupManager.dataFileNames[i]);
                            if (!dst.exists()) {
                                dst = new File("/data" + dst.getPath());
                            }
                            imported = FileUtils.copyFile(db, dst);
                            if (imported) {
                                db.delete();
                            }
                        } else {
                            imported = false;
                        }
                    }
                }
            }

            // True when no step failed; if the fixed directory holds no backup files at all,
            // nothing is copied and the result is still true.
            return imported;
        }

        @Override
        protected void onPostExecute(Boolean imported) {
            ActivityBackupAndRestore2 activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.hideProgress();
                if (imported) {
                    // restartApp ends the process so the app starts again on the restored data
                    // files.
                    activity.restartApp();
                } else {
                    // Any restore failure reports error code 5.
                    Toast.makeText(activity, activity.getString(R.string.backup_import_fail, 5), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    
    /**
     * Runs export (mode 0 for bkp, any other value below 2 through the database) or the first
     * import step (mode 2); its string result is either an error code or, for import, the backup's
     * meta record.
     */
    static class ExportImportTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<ActivityBackupAndRestore2> activityRef;
        int exportMode;
        Uri selectedUri;

        ExportImportTask(ActivityBackupAndRestore2 activity, int mode, Uri uri) {
            activityRef = new WeakReference<>(activity);
            exportMode = mode;
            selectedUri = uri;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // For import, the default "0" means the backup files were not found, and onPostExecute
            // shows the missing message for it.
            String result = "0";
            int errorCode = -1;

            if (exportMode == 2) {
                boolean exists = true;
                ActivityBackupAndRestore2 activity = activityRef.get();
                if (activity != null && !activity.isFinishing()) {
                    FileUtils.prepareBackupDir(activity);
                    // Kept if the meta record comes back empty, so the import then reports code 4.
                    String readResult = "4";

                    if (activity.selectedFiles != null) {
                        try {
                            // Multi-file import reads only the file under key 2, which holds the
                            // meta record; RestoreFilesTask handles the other files after
                            // confirmation.
                            InputStream is = activity.getContentResolver().openInputStream(activity.selectedFiles.get(2));
                            File tempDir = FileUtils.getSubDir(activity, FileUtils.tempDir);
                            // The temp directory is emptied or created first, so leftovers from an
                            // earlier run cannot be read as this backup.
                            if (tempDir.exists()) {
                                FileUtils.clearTempDir(activity);
                            } else {
                                tempDir.mkdir();
                            }

                            File encrypted = new File(FileUtils.saveStreamAs(activity, is, tempDir, "encrypted2.bkp"));
                            File backup = new File(tempDir, "metas.bkp");
                            // decodeCopy returns a negative value on success, so any non-negative
                            // result aborts with "0".
                            if (FileCompare.decodeCopy(encrypted, backup) >= 0) {
                                return result;
                            }
                            List<String> meta = FileUtils.readMetaList(activity, tempDir.getPath(), "metas.bkp");
                            if (!meta.isEmpty()) {
                                // The first line of the meta list is returned, for example
                                // "500-12" for time 500 and 12 notes.
                                return meta.get(0);
                            }
                        } catch (FileNotFoundException ex) {
                            ex.printStackTrace();
                            return result;
                        }
                    } else if (selectedUri != null) {
                        try {
                            InputStream is = activity.getContentResolver().openInputStream(selectedUri);
                            File tempDir = FileUtils.getSubDir(activity, FileUtils.tempDir);
                            if (tempDir.exists()) {
                                FileUtils.clearTempDir(activity);
                            } else {
                                tempDir.mkdir();
                            }

                            File encrypted = new File(FileUtils.saveStreamAs(activity, is, tempDir, "encrypted.zip"));
                            File backup = new File(tempDir, "temp.zip");
                            // Single-document import saves and decodes the zip, then unzips it
                            // into the temp directory, where RestoreFilesTask later picks up the
                            // data files.
                            if (FileCompare.decodeCopy(encrypted, backup) >= 0 || !BackupManager.unzipBackup(activity, backup)) {
                                return result;
                            }
                            List<String> meta = FileUtils.readMetaList(activity, tempDir.getPath(), "meta");
                            if (!meta.isEmpty()) {
                                return meta.get(0);
                            }
                        } catch (FileNotFoundException ex) {
                            ex.printStackTrace();
                            return result;
                        }
                    } else {
                        File file = null;
                        // Checks quotepad0, 1 and 2 in the backup directory and stops at the first
                        // missing one; afterwards file points at quotepad2.bkp, the meta record.
                        for (int i=0; i<3 && exists; i++) {
                            file = new File(FileUtils.backupDir, ActivityBackupAndRestore2.backupFileName(i));
                            exists = file.exists();
                        }
                        if (!exists) {
                            return result;
                        }
                        File metaFile = new File(FileUtils.backupDir, "meta");
                        int code = FileCompare.decodeCopy(file, metaFile);
                        // A non-negative decode result becomes the import's error code string;
                        // otherwise the first line of the decoded meta is used.
                        if (code > -1) {
                            readResult = String.valueOf(code);
                        } else {
                            List<String> meta = FileUtils.readMetaFile(activity, "meta");
                            if (meta != null && !meta.isEmpty()) {
                                readResult = meta.get(0);
                            }
                        }
                        // The decoded meta file is deleted in every case once read.
                        metaFile.delete();
                    }
                    result = readResult;
                }
            } else if (exportMode == 0) {
                Activity activity = activityRef.get();
                if (activity != null && !activity.isFinishing()) {
                    // Setting key 14 is saved as true for the length of the export and as false
                    // after it.
                    AppSettings.saveBooleanSetting(activity, 14, true);
                    FileUtils.prepareBackupDir(activity);

                    // Media names are filled before export so the exported data includes them,
                    // with the flag persisted as in ReindexTask.
                    if (AppSettings.needsMediaNames) {
                        QuoteDatabase.getInstance(activity).fillMediaNames();
                        AppSettings.needsMediaNames = false;
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                        editor.putBoolean("needsMediaNames", false);
                        editor.apply();
                    }

                    if (selectedUri != null) {
                        boolean success = false;

                        // Export to a picked document builds an export file, copies it to the URI
                        // and deletes the temporary file; failure gives error code 17.
                        File zipFile = BackupManager.createExportFile(activity, true);
                        if (zipFile != null) {
                            success = FileUtils.copyUriToFile(activity, zipFile, selectedUri);
                            zipFile.delete();
                        }

                        if (!success) {
                            errorCode = 17;
                        }
                    } else {
                        int i;
                        // Each live data file is copied to quotepad<i>.bkp by copyAndCompare,
                        // whose negative result means success; the loop stops at the first
                        // non-negative code, and missing source files are skipped.
                        for (i=0; i<BackupManager.dataSubdirs.length && errorCode<0; i++) {
                            File src = new File(Environment.getDataDirectory(), BackupManager.dataSubdirs[i] + BackupManager.dataFileNames[i]);
                            if (!src.exists()) {
                                src = new File("/data" + src.getPath());
                            }
                            if (src.exists()) {
                                errorCode = FileCompare.copyAndCompare(src, new File(FileUtils.backupDir, ActivityBackupAndRestore2.backupFileName(i)));
                            }
                        }

                        if (errorCode < 0) {
                            ArrayList<String> metas = new ArrayList<>(1);
                            // The meta record is the local timestamp and count joined by a dash,
                            // the same format the import step splits on.
                            metas.add(localBackupTimestamp + "-" + localBackupCount);
                            FileUtils.writeMetaList(activity, metas, "meta");
                            File metaFile = new File(FileUtils.backupDir, "meta");
                            if (metaFile.exists()) {
                                // The meta record is stored as quotepad2.bkp, the index import
                                // reads back for its meta record.
                                errorCode = FileCompare.copyAndCompare(metaFile, new File(FileUtils.backupDir, ActivityBackupAndRestore2.backupFileName(2)));
                                metaFile.delete();
                            } else {
                                // If the meta file was not written the code becomes 0, which
                                // onPostExecute, treating only codes above zero as failures, still
                                // reports as success.
                                errorCode = 0;
                            }
                        }
                    }

                    if (activity != null && !activity.isFinishing()) {
                        AppSettings.saveBooleanSetting(activity, 14, false);
                    }
                }
                result = String.valueOf(errorCode);
            } else {
                Activity activity = activityRef.get();
                if (activity != null && !activity.isFinishing()) {
                    // The returned string must be an integer, because onPostExecute parses it for
                    // every mode below 2.
                    result = QuoteDatabase.getInstance(activity).exportBackup(activity, selectedUri);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            ActivityBackupAndRestore2 activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.hideProgress();
                // For export, codes above zero are failures; 0 and negatives show the success
                // message with the target path or the backup directory.
                if (exportMode < 2) {
                    int errorCode = Integer.parseInt(result);
                    String filePath = selectedUri != null ? selectedUri.getPath() : FileUtils.backupDir;
                    String message = activity.getString(R.string.backup_export_success, filePath);
                    if (errorCode > 0) {
                        message = activity.getString(R.string.backup_export_fail, errorCode);
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                } else if (result.length() == 1) {
                    int errorCode = Integer.parseInt(result);
                    String message = activity.getString(R.string.backup_import_fail, errorCode);
                    if (errorCode == 0) {
                        message = activity.getString(R.string.backup_import_missing);
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                } else {
                    // Example: "500-12" gives time 500 and 12 notes. Restore wording is used when
                    // local has more notes, or as many notes and a newer time; otherwise import
                    // wording is used.
                    String[] meta = result.split("-");
                    long ts = Long.parseLong(meta[0]);
                    int noteCount = Integer.parseInt(meta[1]);
                    boolean restore = localBackupCount > noteCount || localBackupCount == noteCount && localBackupTimestamp > ts;
                    int resId = restore ? R.string.dialog_confirm_backup_restore : R.string.dialog_confirm_backup_import;
                    try {
                        ConfirmDialog dialog = new ConfirmDialog();
                        dialog.setTextIds(R.string.dialog_confirm_restore, resId, R.string.replace);
                        // markConfirmed makes onConfirmed start RestoreFilesTask on replace
                        // instead of a remote restore.
                        dialog.markConfirmed();
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {}
                }
            }
        }
    }

    /**
     * Checks the remote backup after an upload and, if it verifies, saves setting key 51 as false.
     */
    static class SyncCheckTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<ActivityBackupAndRestore2> activityRef;

        SyncCheckTask(ActivityBackupAndRestore2 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            ActivityBackupAndRestore2 activity = activityRef.get();

            // && short-circuits, so verifyBackup is called only when the activity is alive and the
            // manager has a client.
            return activity != null && !activity.isFinishing() && activity.backupManager.getClient() != null && activity.backupManager.verifyBackup();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (result) {
                    AppSettings.saveBooleanSetting(activity, 51, false);
                }
            }
        }
    }

    /**
     * Runs an auto backup for any ThemedActivity with a manager supplied by the caller, and
     * records success or failure in the settings.
     */
    public static class AutoBackupTask extends AsyncTask<Void, Void, Boolean> {
        private BackupManager backupManager;
        private final WeakReference<ThemedActivity> activityRef;

        AutoBackupTask(ThemedActivity activity, BackupManager manager) {
            activityRef = new WeakReference<>(activity);
            backupManager = manager;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            ThemedActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Media names are filled first, as before any backup, with the flag persisted.
                if (AppSettings.needsMediaNames) {
                    QuoteDatabase.getInstance(activity).fillMediaNames();
                    AppSettings.needsMediaNames = false;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                    editor.putBoolean("needsMediaNames", false);
                    editor.apply();
                }
                return backupManager.runAutoBackup();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // backupAttempted is cleared even when the activity is gone and nothing else is
            // recorded.
            AppSettings.backupAttempted = false;

            ThemedActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Setting key 10 stores the outcome; on success the last auto backup date takes
                // BackupManager.localTimestamp.
                AppSettings.saveBooleanSetting(activity, 10, result);

                FileUtils.logEvent(activity, "driveBackup", "autobackup= " + result);
                if (result) {
                    AppSettings.saveLastAutobackupDate(activity, 10, BackupManager.localTimestamp);
                    AppSettings.backupAttempted = false;
                } else {
                    // On failure setting key 50 is saved as -1 and the retry and due flags are
                    // raised; backupDueSnapshot later turns auto backup off in bindViews.
                    AppSettings.saveIntSetting(activity, 50, -1);
                    AppSettings.backupRetry = true;
                    AppSettings.backupDueSnapshot = true;
                }

                // The manager is released and its inProgress flag cleared only while the activity
                // is alive.
                BackupManager.release(backupManager);
                backupManager.inProgress = false;
            }
        }
    }

    /**
     * Runs an auto backup only when the manager says one is due, and records the outcome only if
     * it ran.
     */
    public static class AutoBackupOnResumeTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set in the background only when a backup was due, so onPostExecute can tell "not due"
         * from "ran and failed".
         */
        boolean autoBackupDone = false;
        private BackupManager backupManager;
        private final WeakReference<ThemedActivity> activityRef;

        AutoBackupOnResumeTask(ThemedActivity activity, BackupManager manager) {
            activityRef = new WeakReference<>(activity);
            backupManager = manager;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean result = false;
            ThemedActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                result = backupManager.isAutoBackupDue();
                if (result) {
                    autoBackupDone = true;
                    result = backupManager.runAutoBackup();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            ThemedActivity activity = activityRef.get();
            // Results are saved as in AutoBackupTask; when no backup ran, or the activity is gone,
            // backupAttempted is set instead.
            if (activity != null && !activity.isFinishing() && autoBackupDone) {
                AppSettings.saveBooleanSetting(activity, 10, result);

                FileUtils.logEvent(activity, "driveBackup", "autobackup= " + result);
                if (result) {
                    AppSettings.saveLastAutobackupDate(activity, 10, BackupManager.localTimestamp);
                } else {
                    AppSettings.saveIntSetting(activity, 50, -1);
                    AppSettings.backupRetry = true;
                    AppSettings.backupDueSnapshot = true;
                }
            } else {
                AppSettings.backupAttempted = true;
            }
        }
    }

    /**
     * Deletes the remote backup and switches the screen to its empty state, or shows the
     * HTTP-style response code on failure.
     */
    static class DeleteBackupTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<ActivityBackupAndRestore2> activityRef;
        /**
         * Starts at 200 and is replaced with the manager's last response code whenever the
         * activity is alive, even if no client was available.
         */
        int responseCode = 200;

        DeleteBackupTask(ActivityBackupAndRestore2 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            ActivityBackupAndRestore2 activity = activityRef.get();
            boolean result = false;
            if (activity != null && !activity.isFinishing()) {
                if (activity.backupManager.getClient() != null) {
                    result = activity.backupManager.deleteRemote();
                }
                responseCode = activity.backupManager.responseCode;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            ActivityBackupAndRestore2 activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (result) {
                    // After deletion there is no remote backup, so the status reads empty, the
                    // summary hides and only the restore warning is set.
                    activity.statusText.setText(R.string.backup_empty);
                    activity.summaryText.setVisibility(View.GONE);
                    activity.showRestoreWarning = true;
                    activity.showCreateWarning = false;
                    activity.updateWarnings();
                } else {
                    Toast toast = Toast.makeText(activity, activity.getString(R.string.backup_connect_error, String.valueOf(responseCode)), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    activity.summaryText.setVisibility(View.GONE);
                    activity.backupContainer.setVisibility(View.GONE);
                }

                // Progress is hidden after the views are updated, on both outcomes.
                activity.hideProgress();
            }
        }
    }

    /**
     * Restores the newest remote backup and restarts the app; an empty id or a missing client
     * counts as failure.
     */
    static class RestoreFromDriveTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<ActivityBackupAndRestore2> activityRef;
        int responseCode = 200;

        RestoreFromDriveTask(ActivityBackupAndRestore2 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            ActivityBackupAndRestore2 activity = activityRef.get();
            boolean result = false;
            if (activity != null && !activity.isFinishing()) {
                if (activity.backupManager.getClient() != null) {
                    String id = activity.backupManager.getLatestId();
                    if (!id.isEmpty()) {
                        result = activity.backupManager.restoreById(id);
                    }
                }
                responseCode = activity.backupManager.responseCode;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            ActivityBackupAndRestore2 activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.hideProgress();

                if (result) {
                    // The restart makes the app reopen its data from the restored files.
                    activity.restartApp();
                } else {
                    Toast toast = Toast.makeText(activity, activity.getString(R.string.backup_connect_error, String.valueOf(responseCode)), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    activity.summaryText.setVisibility(View.GONE);
                    activity.backupContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Uploads a new remote backup, then either reports an error code or shows the summary and
     * records the backup.
     */
    static class CreateBackupTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<ActivityBackupAndRestore2> activityRef;
        int responseCode = 200;

        CreateBackupTask(ActivityBackupAndRestore2 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean result = false;
            ActivityBackupAndRestore2 activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (activity.backupManager.getClient() != null) {
                    // Media names are filled before upload only when a client exists, with the
                    // flag persisted as in the other tasks.
                    if (AppSettings.needsMediaNames) {
                        QuoteDatabase.getInstance(activity).fillMediaNames();
                        AppSettings.needsMediaNames = false;
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                        editor.putBoolean("needsMediaNames", false);
                        editor.apply();
                    }
                    result = activity.backupManager.uploadBackup();
                }
                responseCode = activity.backupManager.responseCode;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            ActivityBackupAndRestore2 activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.hideProgress();

                // A code above 299 is reported even if the upload returned true; with false and a
                // lower code, only the progress dialog is hidden.
                if (responseCode > 299) {
                    Toast toast = Toast.makeText(activity, activity.getString(R.string.backup_connect_error, String.valueOf(responseCode)), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    activity.summaryText.setVisibility(View.GONE);
                    activity.backupContainer.setVisibility(View.GONE);
                } else if (result) {
                    activity.showBackupSummary();
                    activity.backupContainer.setVisibility(View.VISIBLE);
                    // A manual upload also counts as the last auto backup, dated with the local
                    // timestamp.
                    AppSettings.saveLastAutobackupDate(activity, 10, localBackupTimestamp);

                    AppSettings.backupAttempted = false;
                    // The first successful backup saves setting key 11 as false, so the
                    // explanation starts collapsed from then on.
                    if (AppSettings.firstBackup) {
                        AppSettings.saveBooleanSetting(activity, 11, false);
                    }

                    // When old-version backups are to be deleted, SyncCheckTask verifies the new
                    // upload first.
                    if (AppSettings.deleteOldVersionBackup) {
                        new SyncCheckTask(activity).execute();
                    }
                }
            }
        }
    }

    /**
     * Fetches the list of remote backups and fills the status, summary and warnings from it.
     */
    static class LoadBackupListTask extends AsyncTask<Void, Void, List<BackupManager.BackupEntry>> {
        private final WeakReference<ActivityBackupAndRestore2> activityRef;
        int responseCode = 200;

        LoadBackupListTask(ActivityBackupAndRestore2 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<BackupManager.BackupEntry> doInBackground(Void... voids) {
            // Starts empty, so a gone activity or a missing client with a code of 299 or less is
            // shown as having no remote backup.
            List<BackupManager.BackupEntry> entries = new ArrayList<>();
            ActivityBackupAndRestore2 activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (activity.backupManager.getClient() != null) {
                    entries = activity.backupManager.listBackups();
                }
                responseCode = activity.backupManager.responseCode;
            }
            return entries;
        }

        @Override
        protected void onPostExecute(List<BackupManager.BackupEntry> files) {
            super.onPostExecute(files);

            ActivityBackupAndRestore2 activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.hideProgress();

                if (responseCode > 299) {
                    Toast toast = Toast.makeText(activity, R.string.backup_error_read, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    activity.summaryText.setVisibility(View.GONE);
                    activity.backupContainer.setVisibility(View.GONE);
                } else {
                    // An empty list shows the empty state with only the restore warning set;
                    // otherwise applyBackupList parses the newest entry.
                    if (files.isEmpty()) {
                        activity.statusText.setText(R.string.backup_empty);
                        activity.summaryText.setVisibility(View.GONE);
                        activity.showRestoreWarning = true;
                        activity.showCreateWarning = false;
                        activity.updateWarnings();
                    } else {
                        activity.applyBackupList(files);
                    }

                    activity.backupContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * For example index 0 gives "quotepad0.bkp". Export, import and restore all use this naming.
     */
    static String backupFileName(int index) {
        return "quotepad" + index + ".bkp";
    }

    /**
     * Pins the current orientation while a task runs, since a rotation would normally recreate the
     * activity and the task's weak reference would then find a finishing instance and drop its
     * result.
     */
    void lockOrientation() {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            int rotation = display.getRotation();
            int currentOrientation = activity.getResources().getConfiguration().orientation;
            // An undefined orientation locks to landscape.
            int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

            // Example: portrait with ROTATION_0 or ROTATION_270 locks to portrait and with
            // ROTATION_180 to reverse portrait; landscape with ROTATION_0 or ROTATION_90 locks to
            // landscape, otherwise reverse landscape.
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                // Lock to the current portrait rotation
                orientation = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Lock to the current landscape rotation
                orientation = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }

            activity.setRequestedOrientation(orientation);
        }
    }

    /**
     * FULL_USER exists from Android 4.3 on; older versions fall back to UNSPECIFIED.
     */
    void unlockOrientation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Locks the orientation, then shows a new dialog in the shared static field; the message is
     * sized from AppSettings.textSp16Size.
     */
    private void showProgress(String message) {
        lockOrientation();

        try {
            progressDialog = new ProgressDialog(this);

            SpannableString spanString = new SpannableString(message);
            spanString.setSpan(new AbsoluteSizeSpan(AppSettings.textSp16Size), 0, spanString.length(), 0);
            progressDialog.setMessage(spanString);
            progressDialog.show();
        } catch (IllegalStateException ignored) {}
    }

    /**
     * Unlocks the orientation even when no dialog is open, and can be called more than once.
     */
    void hideProgress() {
        unlockOrientation();

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Marks the config tab as current; a tab is opened only when its icon is disabled, so only the
     * single-note and list tabs react, while the config tab always returns to the menu.
     */
    @Override
    public void setupTabs(int selectedId) {
        setSelectedTab(selectedId);

        singleIcon = findViewById(R.id.tab_single_icon);
        listIcon = findViewById(R.id.tab_list_icon);
        configIcon = findViewById(R.id.tab_config_icon);

        singleIcon.setEnabled(false);
        listIcon.setEnabled(false);
        configIcon.setEnabled(true);

        findViewById(R.id.tab_single).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!singleIcon.isEnabled()) {
                    Intent myIntent = new Intent(getBaseContext(), ActivitySingleNote.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent);
                    // Each tab switch releases the manager before finishing, as onBackPressed
                    // does.
                    BackupManager.release(backupManager);
                    finish();
                }
            }
        });

        findViewById(R.id.tab_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!listIcon.isEnabled()) {
                    Intent myIntent = new Intent(getBaseContext(), ActivityList.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent);
                    BackupManager.release(backupManager);
                    finish();
                }
            }
        });

        findViewById(R.id.tab_config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getBaseContext(), ActivityMenu.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(myIntent);
                BackupManager.release(backupManager);
                finish();
            }
        });
    }

    /**
     * Starts the launcher activity in a fresh task and ends the process, so nothing in memory
     * survives the restored data; with no launch intent nothing happens.
     */
    public void restartApp() {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            startActivity(Intent.makeRestartActivityTask(launchIntent.getComponent()));
            Runtime.getRuntime().exit(0);
        }
    }

}
