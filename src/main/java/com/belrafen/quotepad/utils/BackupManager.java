/*
 * Saves and restores the app's database and settings, either as a local zip or as a single backup
 * kept in Drive's app data folder. createExportFile snapshots the data into a zip with a meta
 * entry and unzipBackup unpacks one; every Drive method goes through getClient, which signs in,
 * asks for Drive access when needed and caches one authorized client. uploadBackup, restoreById,
 * deleteRemote and verifyBackup block on the network and report through responseCode, which failed
 * sets from the HTTP error. The data paths and the local snapshot are static and shared by all
 * managers, while the account, client and backup list belong to one manager and its screen. The
 * screen feeds sign-in and access answers back through handleResult and onAuthResult.
 */
package com.belrafen.quotepad.utils;

import android.accounts.Account;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;

import com.belrafen.quotepad.ActivityBackupAndRestore2;
import com.belrafen.quotepad.QuoteDatabase;
import com.belrafen.quotepad.R;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Backups of the app's data: the database and the settings file.
 * The local part builds and reads the export zip (the two data files and a "meta" entry
 * "timestamp-noteCount") and keeps the local snapshot (localTimestamp, localCount).
 * The Drive part keeps one backup zip in the app's Drive folder (appDataFolder), named
 * "quotepad_yyyyMMddHHmm_count_label", through the Drive v3 client library. Its root URL is the
 * system property "quotepad.drive.url" (default http://127.0.0.1:8089/, where the Drive stand-in
 * of stubs/drivestub serves on this machine).
 * Sign-in: a missing account is asked with request code 9002 (answered in handleResult), and
 * Drive access the user still has to grant with 9001 (answered in onAuthResult).
 * The Drive methods block: they run in the screens' background tasks. Each sets responseCode
 * to the HTTP status of its last call (503 when the server could not be reached, 401 while
 * nobody is signed in).
 */
public class BackupManager {

    /** One backup file on Drive. */
    public static class BackupEntry {
        /**
         * Drive's file id, used to download or delete this backup.
         */
        public final String id;
        /** "quotepad_yyyyMMddHHmm_count_label". */
        public final String name;

        public BackupEntry(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * The hosting screen passes results with this code to handleResult, and OK results for
     * REQUEST_AUTHORIZATION to onAuthResult.
     */
    public static final int REQUEST_SIGN_IN = 9002;
    public static final int REQUEST_AUTHORIZATION = 9001;
    /** System property with the Drive root URL. */
    public static final String DRIVE_URL_PROPERTY = "quotepad.drive.url";
    /**
     * Used when the property is unset; getClient appends a missing trailing slash to either value.
     */
    public static final String DEFAULT_DRIVE_URL = "http://127.0.0.1:8089/";

    /**
     * Backup names and the listing query both use this prefix followed by '_'.
     */
    private static final String BACKUP_PREFIX = "quotepad";
    /**
     * Both the parent given to uploads and the space that listAppData searches.
     */
    private static final String APP_DATA = "appDataFolder";
    private static final String META_ENTRY = "meta";
    private static final String ZIP_TYPE = "application/zip";

    /**
     * The data files, 0 the database and 1 the settings file: each lives at
     * Environment.getDataDirectory() + dataSubdirs[i] + dataFileNames[i]. The folders are set from
     * the app's real paths once a manager exists or an export runs.
     */
    public static String[] dataFileNames = {"quotepad.db", "com.belrafen.quotepad_preferences.xml"};
    /**
     * Mutable: locateDataFiles rewrites both folders and the settings name in dataFileNames, so
     * readers get the real paths only after a manager was built or an export ran.
     */
    public static String[] dataSubdirs = {"/data/com.belrafen.quotepad/databases/", "/data/com.belrafen.quotepad/shared_prefs/"};
    /** The local snapshot: note count and last change of the data, set by refreshStatus. */
    public static int localCount;
    /**
     * Milliseconds of the later of the database's and its -wal file's modification times;
     * isAutoBackupDue compares it with the time of the last automatic backup.
     */
    public static long localTimestamp;
    /** The account whose Drive access request (9001) is still unanswered. */
    public static Account pendingAccount;

    /**
     * Set by backupNow, handleResult or getClient; null while nobody is signed in.
     */
    public GoogleSignInAccount signedInAccount;
    /** The device account of the signed-in user; access tokens are asked for it. */
    public Account account;
    /** Set while an automatic backup runs for this manager. */
    public boolean inProgress = false;
    /**
     * Starts at 200 so no failure shows before any Drive call; each Drive method overwrites it.
     */
    public int responseCode = 200;
    /** Last part of a backup name: the device model for new backups, read back from the list. */
    public String backupLabel;
    /** The list last shown by the backup screen, newest first. */
    public List<BackupEntry> backupList;

    /** The data files themselves, set with dataSubdirs. */
    private static File[] dataFiles;

    /**
     * Set to null by release; every method that needs it checks first and then does nothing or
     * returns false.
     */
    private Activity activity;
    /**
     * Created with each new client in getClient and shut down by release.
     */
    private NetHttpTransport transport;
    /**
     * Cached by getClient; set to null to force a new token and client on the next call, after a
     * new account, granted access or a 401.
     */
    private Drive drive;

    public BackupManager(Activity activity) {
        this.activity = activity;
        locateDataFiles(activity);
        // '_' separates the parts of a backup name, so the model's own underscores become '-'; a
        // blank model is labelled "Android".
        String model = Build.MODEL == null ? "" : Build.MODEL.replace('_', '-').trim();
        backupLabel = model.isEmpty() ? "Android" : model;
    }

    /** Lets go of the screen and the Drive connection. The manager may be null. */
    public static void release(BackupManager manager) {
        if (manager != null) {
            manager.activity = null;
            manager.drive = null;
            if (manager.transport != null) {
                try {
                    // A failed shutdown is ignored, since the manager is being discarded.
                    manager.transport.shutdown();
                } catch (IOException ignored) {}
                manager.transport = null;
            }
        }
    }

    /**
     * Local part
     *
     * refreshStatus
     * createExportFile
     * unzipBackup
     */

    /** Updates localCount and localTimestamp from the database. */
    public void refreshStatus() {
        // After release this does nothing and the snapshot keeps its old values.
        if (activity != null) {
            updateLocalStatus(activity);
        }
    }

    /**
     * Builds the export zip in the temp folder: the two data files and the meta entry
     * "localTimestamp-localCount". With encode the coded copy (FileCompare) is returned instead
     * and the plain zip removed. Null when a data file is missing or a step fails.
     */
    public static File createExportFile(Context context, boolean encode) {
        // The snapshot is taken before the checkpoint and counts the -wal file's time, so meta
        // records the data's last change rather than the checkpoint's own write.
        updateLocalStatus(context);
        // Without the checkpoint, changes still held in the -wal file would be absent from the
        // copied database file.
        checkpoint(context);
        File dir = FileUtils.getSubDir(context, FileUtils.tempDir);
        dir.mkdirs();
        File zip = new File(dir, "export.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < dataFileNames.length; i++) {
                File data = dataFile(i);
                if (!data.isFile()) {
                    // The throw lands in the catch below, which deletes the partial zip and
                    // returns null.
                    throw new IOException("missing " + data);
                }
                out.putNextEntry(new ZipEntry(dataFileNames[i]));
                try (InputStream in = new FileInputStream(data)) {
                    copy(in, out);
                }
                out.closeEntry();
            }
            out.putNextEntry(new ZipEntry(META_ENTRY));
            // For example a timestamp of 123456 and 42 notes give the line "123456-42".
            out.write((localTimestamp + "-" + localCount + "\n").getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        } catch (IOException e) {
            e.printStackTrace();
            zip.delete();
            return null;
        }
        if (!encode) {
            return zip;
        }
        File coded = new File(dir, "export.bkp");
        int code = FileCompare.copyAndCompare(zip, coded);
        zip.delete();
        // Only a negative result from copyAndCompare counts as success; anything else gives null.
        return code < 0 ? coded : null;
    }

    /**
     * Unpacks an export zip into the temp folder, where the restore reads the data files and the
     * meta entry. Other entries are skipped. True when all three were there.
     */
    public static boolean unzipBackup(Context context, File zip) {
        File dir = FileUtils.getSubDir(context, FileUtils.tempDir);
        dir.mkdirs();
        Set<String> wanted = new HashSet<>(Arrays.asList(dataFileNames));
        wanted.add(META_ENTRY);
        Set<String> found = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Only the known names are written, so no entry can point outside the folder.
                if (!entry.isDirectory() && wanted.contains(entry.getName())) {
                    // Entries go flat into the temp folder under their own names, where
                    // restoreById copies them from.
                    try (OutputStream out = new FileOutputStream(new File(dir, entry.getName()))) {
                        copy(in, out);
                    }
                    found.add(entry.getName());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // A zip lacking any of the three entries gives false even though the others were written;
        // a repeated entry just overwrites its file.
        return found.equals(wanted);
    }

    /**
     * Drive part
     *
     * backupNow, handleResult, onAuthResult
     * getClient
     * listBackups, getLatestMeta, getLatestId
     * uploadBackup, restoreById, deleteRemote, verifyBackup
     * isAutoBackupDue, runAutoBackup
     */

    /**
     * The screen's Drive backup button: signs in when nobody is, then has the screen list the
     * backups.
     */
    public void backupNow() {
        if (activity == null) return;
        // Uses the account remembered from an earlier sign-in, without showing any screen.
        signedInAccount = GoogleSignIn.getLastSignedInAccount(activity);
        if (signedInAccount != null && signedInAccount.getAccount() != null) {
            account = signedInAccount.getAccount();
            // Only an ActivityBackupAndRestore2 host is asked to show the list; with any other
            // host nothing visible happens.
            showBackups();
        } else {
            askSignIn();
        }
    }

    /** The answer to the sign-in (request code 9002). */
    public void handleResult(int resultCode, Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        // The checks run in this order so getResult is reached only on a successful task, where it
        // does not throw.
        if (resultCode == Activity.RESULT_OK && task.isSuccessful() && task.getResult().getAccount() != null) {
            signedInAccount = task.getResult();
            account = signedInAccount.getAccount();
            // A client built for an earlier account must not be reused.
            drive = null;
            showBackups();
        } else {
            // 401 marks that nobody is signed in, and the toast shows that code.
            responseCode = 401;
            Exception error = task.getException();
            log("signin= " + (error != null ? error.getMessage() : "result " + resultCode));
            if (activity != null) {
                Toast toast = Toast.makeText(activity, activity.getString(R.string.backup_connect_error, String.valueOf(responseCode)), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /** The user granted Drive access (request code 9001, result OK): carry on to the list. */
    public void onAuthResult() {
        // Clearing it lets a later recoverable token error ask for access again.
        pendingAccount = null;
        // The next getClient asks for a token again, which now succeeds with the granted access.
        drive = null;
        showBackups();
    }

    /**
     * The Drive service for the signed-in account, or null (responseCode tells why). When nobody
     * is signed in the sign-in is asked, and when Drive access still has to be granted that
     * request is shown; the caller tries again after the answer.
     */
    public Drive getClient() {
        if (drive != null) {
            return drive;
        }
        // Read once into a local, so a release during the blocking token call cannot turn it null
        // halfway.
        Activity host = activity;
        if (host == null) {
            return null;
        }
        if (account == null) {
            signedInAccount = GoogleSignIn.getLastSignedInAccount(host);
            account = signedInAccount != null ? signedInAccount.getAccount() : null;
        }
        if (account == null) {
            responseCode = 401;
            askSignIn();
            return null;
        }

        final String accessToken;
        try {
            // Blocks on the network; the token covers only the app data folder scope.
            accessToken = GoogleAuthUtil.getToken(host, account, "oauth2:" + DriveScopes.DRIVE_APPDATA);
        } catch (UserRecoverableAuthException e) {
            responseCode = 401;
            // One access screen at a time: while pendingAccount is set, further errors return null
            // without opening another.
            if (pendingAccount == null) {
                pendingAccount = account;
                startForResult(e.getIntent(), REQUEST_AUTHORIZATION);
            }
            return null;
        } catch (IOException e) {
            responseCode = 503;
            log("token= " + e.getMessage());
            return null;
        }

        // Read each time a client is built, so a changed property applies after the next reset of
        // drive.
        String rootUrl = System.getProperty(DRIVE_URL_PROPERTY, DEFAULT_DRIVE_URL);
        if (!rootUrl.endsWith("/")) rootUrl += "/";
        transport = new NetHttpTransport();
        drive = new Drive.Builder(transport, GsonFactory.getDefaultInstance(), request -> {
            // The token is fixed into the initializer, so this client keeps sending it until a 401
            // makes failed drop the client.
            request.getHeaders().setAuthorization("Bearer " + accessToken);
            // Each request may wait 20 seconds to connect and 60 seconds between reads.
            request.setConnectTimeout(20000);
            request.setReadTimeout(60000);
        }).setRootUrl(rootUrl).setApplicationName("Quotepad").build();
        return drive;
    }

    /** The backups on Drive, newest first; empty when there are none or the call failed. */
    public List<BackupEntry> listBackups() {
        List<BackupEntry> entries = new ArrayList<>();
        Drive client = getClient();
        if (client == null) {
            return entries;
        }
        try {
            for (com.google.api.services.drive.model.File file : listAppData(client, true)) {
                // The query's "contains" match can take in other names, so only the exact backup
                // pattern is kept.
                if (isBackupName(file.getName())) {
                    entries.add(new BackupEntry(file.getId(), file.getName()));
                }
            }
            responseCode = 200;
        } catch (IOException e) {
            failed(e);
        }
        // A failure also yields an empty list; only responseCode tells it apart from having no
        // backups.
        return entries;
    }

    /** The name of the newest backup in backupList, or "" when it is empty. */
    public String getLatestMeta() {
        // Reads the list from the last getLatestId or screen update; no network call is made.
        return backupList == null || backupList.isEmpty() ? "" : backupList.get(0).name;
    }

    /** Lists the backups again and gives the newest one's id, or "" when there is none. */
    public String getLatestId() {
        List<BackupEntry> entries = listBackups();
        // Also refreshes backupList, which getLatestMeta reads.
        backupList = entries;
        return entries.isEmpty() ? "" : entries.get(0).id;
    }

    /**
     * Uploads the data as a new backup named after the local snapshot, then removes the older
     * backups it replaces. True once the upload is done; a failure after it still sets
     * responseCode.
     */
    public boolean uploadBackup() {
        Drive client = getClient();
        Activity host = activity;
        if (client == null || host == null) {
            return false;
        }
        // Setting 14 is held true while the export is built, as the .bkp export does, so a
        // restored settings file asks the store again.
        AppSettings.saveBooleanSetting(host, 14, true);
        // This refreshes localTimestamp and localCount, so the name below matches the meta entry
        // inside the zip.
        File zip = createExportFile(host, false);
        AppSettings.saveBooleanSetting(host, 14, false);
        if (zip == null) {
            log("upload= no export file");
            return false;
        }
        // For 42 notes and the label "Android" this gives "quotepad_" + the 12-digit key +
        // "_42_Android", which isBackupName accepts.
        String name = BACKUP_PREFIX + "_" + AppUtils.toKey(localTimestamp, true) + "_" + localCount + "_" + backupLabel;
        com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                .setName(name)
                .setMimeType(ZIP_TYPE)
                .setParents(Collections.singletonList(APP_DATA));
        String newId;
        try {
            Drive.Files.Create create = client.files().create(metadata, new FileContent(ZIP_TYPE, zip)).setFields("id,name");
            // Sends metadata and content in one request instead of a resumable session.
            create.getMediaHttpUploader().setDirectUploadEnabled(true);
            newId = create.execute().getId();
            responseCode = 200;
        } catch (IOException e) {
            failed(e);
            return false;
        } finally {
            // The local zip is removed whether or not the upload worked.
            zip.delete();
        }

        // Every listed backup except the new one is deleted, leaving one backup on Drive; if
        // listing fails the list is empty and nothing is deleted.
        List<BackupEntry> entries = listBackups();
        try {
            for (BackupEntry entry : entries) {
                if (!entry.id.equals(newId)) {
                    client.files().delete(entry.id).execute();
                }
            }
        } catch (IOException e) {
            // The first failed delete ends the loop; true is still returned with responseCode
            // holding the error, which runAutoBackup checks.
            failed(e);
        }
        return true;
    }

    /**
     * Downloads the backup id and puts its data files in place of the app's. The database is
     * closed first; the app has to restart afterwards.
     */
    public boolean restoreById(String id) {
        Drive client = getClient();
        Activity host = activity;
        if (client == null || host == null) {
            return false;
        }
        File dir = FileUtils.getSubDir(host, FileUtils.tempDir);
        // Clearing first means leftovers of an earlier run cannot make unzipBackup report a
        // complete backup.
        if (dir.exists()) {
            FileUtils.clearTempDir(host);
        } else {
            dir.mkdirs();
        }
        File zip = new File(dir, "drive.zip");
        try (OutputStream out = new FileOutputStream(zip)) {
            // Downloads the file's content rather than its metadata.
            client.files().get(id).executeMediaAndDownloadTo(out);
            responseCode = 200;
        } catch (IOException e) {
            failed(e);
            return false;
        }

        boolean restored = unzipBackup(host, zip);
        if (restored) {
            // Closed so the database file is not held open while it is overwritten.
            QuoteDatabase.getInstance(host).close();
            // The loop stops at the first failed copy, so false can come back with the database
            // already replaced.
            for (int i = 0; i < dataFileNames.length && restored; i++) {
                File target = dataFile(i);
                if (i == 0) {
                    // Journal files of the old database must not be applied to the restored one.
                    for (String suffix : new String[]{"-wal", "-shm", "-journal"}) {
                        new File(target.getPath() + suffix).delete();
                    }
                }
                restored = FileUtils.copyFile(new File(dir, dataFileNames[i]), target);
            }
        } else {
            log("restore= damaged backup " + id);
        }
        // Emptied after a restore and after a damaged backup alike; a failed download returns
        // earlier and leaves the partial zip.
        FileUtils.clearTempDir(host);
        return restored;
    }

    /** Deletes every backup on Drive. */
    public boolean deleteRemote() {
        Drive client = getClient();
        if (client == null) {
            return false;
        }
        List<BackupEntry> entries = listBackups();
        // A failed listing returns false here instead of counting as nothing to delete.
        if (responseCode > 299) {
            return false;
        }
        try {
            for (BackupEntry entry : entries) {
                client.files().delete(entry.id).execute();
            }
            responseCode = 200;
        } catch (IOException e) {
            failed(e);
            return false;
        }
        // The screen's cached list is emptied to match Drive.
        backupList = new ArrayList<>();
        return true;
    }

    /**
     * Checks that a backup of this version is on Drive, then removes the files an older version
     * left in the app's Drive folder. True when both went through.
     */
    public boolean verifyBackup() {
        Drive client = getClient();
        if (client == null) {
            return false;
        }
        try {
            // All files, not only backups, because the others are what gets removed below.
            List<com.google.api.services.drive.model.File> files = listAppData(client, false);
            boolean found = false;
            for (com.google.api.services.drive.model.File file : files) {
                // A backup counts only with a matching name and a size above 0; listAppData
                // requests the size in its fields.
                found |= isBackupName(file.getName()) && file.getSize() != null && file.getSize() > 0;
            }
            if (!found) {
                // 200 with false means the call worked but found no backup, unlike a network
                // failure.
                responseCode = 200;
                return false;
            }
            for (com.google.api.services.drive.model.File file : files) {
                if (!isBackupName(file.getName())) {
                    // Files are removed only once a backup is known to be there.
                    client.files().delete(file.getId()).execute();
                }
            }
            responseCode = 200;
            return true;
        } catch (IOException e) {
            failed(e);
            return false;
        }
    }

    /**
     * True when automatic backup is on and bought, its interval has passed, and the data changed
     * since the last automatic backup.
     */
    public boolean isAutoBackupDue() {
        refreshStatus();
        // refreshStatus runs first so the comparison uses the current data's timestamp.
        return AppSettings.autoBackup && AppSettings.backupPurchased && AppSettings.backupDue
                && localTimestamp != AppSettings.lastAutobackupDate;
    }

    /** One automatic backup: the upload, on the network the settings allow. */
    public boolean runAutoBackup() {
        if (!AppSettings.backupPurchased || !AppSettings.canBackupOnNetwork()) {
            return false;
        }
        // uploadBackup returns true even when removing old backups failed, so responseCode must
        // also be 299 or below for the run to count.
        boolean done = getClient() != null && uploadBackup() && responseCode <= 299;
        if (done) {
            // Due again once the check on resume finds the interval passed.
            AppSettings.backupDue = false;
        }
        log("upload= " + done + " (" + responseCode + ")");
        return done;
    }

    /**
     * Helpers
     */

    /** The app's files in Drive's app folder (backups only, or all), newest first. */
    private List<com.google.api.services.drive.model.File> listAppData(Drive client, boolean backupsOnly) throws IOException {
        // Both queries skip trashed files; the backup query narrows to names containing the prefix
        // and '_'.
        String q = backupsOnly ? "name contains '" + BACKUP_PREFIX + "_' and trashed = false" : "trashed = false";
        FileList list = client.files().list()
                .setSpaces(APP_DATA)
                .setQ(q)
                .setOrderBy("createdTime desc")
                .setFields("files(id,name,size)")
                .setPageSize(100)
                .execute();
        // A response without a file list is treated as empty.
        return list.getFiles() != null ? list.getFiles() : new ArrayList<com.google.api.services.drive.model.File>();
    }

    /** "quotepad_" + 12-digit time + "_" + count + "_" + label, as uploadBackup names them. */
    private static boolean isBackupName(String name) {
        // For example "quotepad_" + 12 digits + "_42_Android" matches, while a name with 8 digits
        // or no label does not.
        return name != null && name.matches(BACKUP_PREFIX + "_\\d{12}_\\d+_.+");
    }

    private void failed(IOException e) {
        // Errors without an HTTP status, such as a refused connection, count as 503.
        responseCode = e instanceof HttpResponseException ? ((HttpResponseException) e).getStatusCode() : 503;
        if (responseCode == 401) {
            // The token may have run out: the next call asks for a new one.
            drive = null;
        }
        log("drive= " + responseCode + " " + e.getMessage());
    }

    private void showBackups() {
        if (activity instanceof ActivityBackupAndRestore2) ((ActivityBackupAndRestore2) activity).syncBackup();
    }

    private void askSignIn() {
        if (activity != null) {
            // Default sign-in options without the Drive scope; access is asked later through the
            // token request in getClient.
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
            startForResult(GoogleSignIn.getClient(activity, options).getSignInIntent(), REQUEST_SIGN_IN);
        }
    }

    /** Starts a sign-in or access screen on the UI thread; the screen gets the answer. */
    private void startForResult(final Intent intent, final int requestCode) {
        final Activity host = activity;
        if (host == null || intent == null) return;
        // Posted to the UI thread because the callers include the blocking Drive methods running
        // in the background.
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    host.startActivityForResult(intent, requestCode);
                } catch (ActivityNotFoundException e) {
                    // With no screen to answer, the request is only logged and no result ever
                    // arrives.
                    log("signin= no screen for " + intent.getAction());
                }
            }
        });
    }

    private void log(String message) {
        Activity host = activity;
        if (host != null) {
            // After release, messages are dropped.
            FileUtils.logMessage(host, "driveBackup", message);
        }
    }

    private static void updateLocalStatus(Context context) {
        locateDataFiles(context);
        localCount = (int) QuoteDatabase.getInstance(context).countNotes();
        File db = dataFile(0);
        File wal = new File(db.getPath() + "-wal");
        // lastModified gives 0 for a missing file, so without a -wal file the database's own time
        // is used.
        localTimestamp = Math.max(db.lastModified(), wal.lastModified());
    }

    /**
     * Writes what the database keeps in its write-ahead log into the database file, so the file
     * alone holds all the data. Without a log this does nothing.
     */
    private static void checkpoint(Context context) {
        try (Cursor cursor = QuoteDatabase.getInstance(context).getWritableDatabase().rawQuery("PRAGMA wal_checkpoint(FULL)", null)) {
            cursor.moveToFirst();
        } catch (RuntimeException e) {
            // A failed checkpoint does not stop the export.
            e.printStackTrace();
        }
    }

    /**
     * Sets the data files from where this app keeps its database and settings, and dataSubdirs
     * to match for the screens that build the paths from Environment.getDataDirectory().
     */
    private static void locateDataFiles(Context context) {
        // The settings name is built from the package name on every call.
        dataFileNames[1] = context.getPackageName() + "_preferences.xml";
        File[] files = {context.getDatabasePath(dataFileNames[0]),
                new File(new File(context.getApplicationInfo().dataDir, "shared_prefs"), dataFileNames[1])};
        for (int i = 0; i < files.length; i++) {
            dataSubdirs[i] = subdirOf(files[i].getParentFile());
        }
        // From here on dataFile returns these files instead of building paths.
        dataFiles = files;
    }

    /**
     * The folder as a path under Environment.getDataDirectory(), such as
     * "/user/0/com.belrafen.quotepad/databases/". A folder outside it (a test host keeps app data
     * elsewhere) is reached through "..", which works only where the data directory exists.
     */
    private static String subdirOf(File dir) {
        String root = Environment.getDataDirectory().getPath();
        String path = dir.getPath();
        // Testing against root + "/" keeps a sibling such as "/database" from passing as inside a
        // root of "/data"; a path outside becomes e.g. "/../x/y/" for "/x/y".
        return path.startsWith(root + "/") ? path.substring(root.length()) + "/" : "/.." + path + "/";
    }

    /** Data file i (0 the database, 1 the settings), as found by locateDataFiles. */
    private static File dataFile(int i) {
        // Before any locateDataFiles run it falls back to the default paths in dataSubdirs.
        return dataFiles != null ? dataFiles[i] : new File(Environment.getDataDirectory(), dataSubdirs[i] + dataFileNames[i]);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // Streams are neither flushed nor closed here, the callers' try blocks close them; on a
        // ZipInputStream reading stops at the end of the current entry.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
