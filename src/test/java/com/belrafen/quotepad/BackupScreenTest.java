/*
 * Works ActivityBackupAndRestore2 as a user would: file export and import through the document
 * picker, restores from picked old-style files, the bought Drive backup against a local server,
 * automatic backups started by ActivitySingleNote, their settings, and the picture re-index. setUp
 * resets state, runs AsyncTask work inline, grants network state, caches a Work category and
 * points BackupManager at the server. The helpers keep steps ordered: tap and tapIn settle the
 * looper after each click, dialog and answer handle dialogs and pickers, and confirmUntilRestart
 * catches the app's exit so notesAfterRestart can count what a new process reads.
 */
package com.belrafen.quotepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.belrafen.quotepad.model.Category;
import com.belrafen.quotepad.model.Note;
import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.BackupManager;
import com.belrafen.quotepad.utils.FileCompare;
import com.belrafen.quotepad.utils.FileUtils;
import com.belrafen.quotepad.utils.QuoteCache;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import billing.BillingStandIn;
import drivestub.DriveStandInServer;

/** The backup screen as a user works it: the backup file and the Drive backup. */
@RunWith(RobolectricTestRunner.class)
public class BackupScreenTest {

    private Context context;
    private DriveStandInServer drive;
    private Category category;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        BillingStandIn.clearForTest();
        // Background steps of AsyncTasks run on the calling thread; their results still come
        // through the main looper, which settle drains.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        context = RuntimeEnvironment.getApplication();
        // A normal permission: a device grants it at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        AppSettings.loadSettings(context);
        long id = QuoteDatabase.getInstance(context).saveCategory(new Category("Work", 0, 3));
        QuoteCache.load(QuoteDatabase.getInstance(context));
        // The category is read back from the cache after QuoteCache.load, and note() attaches that
        // object to every note it saves.
        category = QuoteCache.getById((int) id);
        drive = new DriveStandInServer(0, "test-token");
        System.setProperty(BackupManager.DRIVE_URL_PROPERTY, "http://127.0.0.1:" + drive.getPort() + "/");
        // The token property must match the one the server was started with, or every Drive call
        // is refused.
        System.setProperty(GoogleAuthUtil.TOKEN_PROPERTY, "test-token");
    }

    @After
    public void tearDown() {
        drive.stop();
        System.clearProperty(BackupManager.DRIVE_URL_PROPERTY);
        System.clearProperty(GoogleAuthUtil.TOKEN_PROPERTY);
        BillingStandIn.clearForTest();
    }

    @Test
    public void exportedFileRestoresItsTwoNotes() throws Exception {
        note("one");
        note("two");
        ActivityBackupAndRestore2 screen = start().get();
        File file = new File(context.getExternalFilesDir(null), "mine.bkp");

        tap(screen.findViewById(R.id.backup_export_button));
        // The export first asks for a format; picking one starts the document request that answer
        // then replies to.
        DialogFragment formats = dialog(screen, "DialogOptions");
        ((RadioGroup) formats.getDialog().findViewById(R.id.radio_group)).getChildAt(0).performClick(); // .bkp
        settle();
        // Answering with a file URI makes the export write to that file, and the toast must name
        // its path.
        answer(screen, Intent.ACTION_CREATE_DOCUMENT, new Intent().setData(Uri.fromFile(file)));
        assertEquals(screen.getString(R.string.backup_export_success, file.getPath()), ShadowToast.getTextOfLatestToast());

        // A third note saved after the export makes the restore visible: afterwards the count must
        // drop back to two.
        note("three");
        tap(screen.findViewById(R.id.backup_import_button));
        answer(screen, Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(Uri.fromFile(file)));
        // The import opens a document, then asks for confirmation; confirming restores the data
        // and ends the process.
        confirmUntilRestart(screen, dialog(screen, "DialogConfirm"));
        assertEquals(2, notesAfterRestart());
    }

    @Test
    public void threePickedFilesAreRestoredOverTheBackupFolder() throws Exception {
        // An older device's backup: quotepad0.bkp (database), 1 (settings) and 2 (meta), picked together.
        note("one");
        note("two");
        ActivityController<ActivityBackupAndRestore2> controller = start();
        ActivityBackupAndRestore2 screen = controller.get();
        File picked = new File(context.getExternalFilesDir(null), "picked");
        oldStyleBackup(screen, picked);
        // The backup folder holds another backup, of three notes.
        note("three");
        // The backup folder gets the same three coded files, now from three notes, so restoring
        // from the wrong place gives 3 instead of 2.
        FileUtils.prepareBackupDir(screen);
        oldStyleBackup(screen, new File(FileUtils.backupDir));
        // Pause and resume put the screen through onResume again with the backup folder filled.
        controller.pause().resume();

        // A picked file that does not decode stops the restore: no restart, the failure is shown.
        File bad = new File(context.getExternalFilesDir(null), "bad");
        oldStyleBackup(screen, bad);
        // The coded database file is overwritten with plain text, so its decode fails and the
        // toast is expected to show the code 5.
        java.nio.file.Files.write(new File(bad, "quotepad0.bkp").toPath(), "not a backup".getBytes("UTF-8"));
        pick(screen, bad);
        // confirmUntilRestart fails with its own message when the app does not exit, which is how
        // the stopped restore is seen.
        AssertionError stayed = assertThrows(AssertionError.class, () -> confirmUntilRestart(screen, dialog(screen, "DialogConfirm")));
        assertEquals("the app did not restart", stayed.getMessage());
        assertEquals(screen.getString(R.string.backup_import_fail, 5), ShadowToast.getTextOfLatestToast());

        // After the failure the same screen takes another pick, and the good files bring back the
        // two-note state.
        pick(screen, picked);
        confirmUntilRestart(screen, dialog(screen, "DialogConfirm"));
        assertEquals(2, notesAfterRestart());
    }

    /**
     * Answers the chooser with the three files as ClipData items in order 0, 1, 2 instead of a
     * single data URI, as a multiple pick returns them; the started intent's action is not
     * checked.
     */
    private static void pick(ActivityBackupAndRestore2 screen, File dir) {
        tap(screen.findViewById(R.id.backup_import_button));
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        ClipData files = ClipData.newRawUri("", Uri.fromFile(new File(dir, "quotepad0.bkp")));
        files.addItem(new ClipData.Item(Uri.fromFile(new File(dir, "quotepad1.bkp"))));
        files.addItem(new ClipData.Item(Uri.fromFile(new File(dir, "quotepad2.bkp"))));
        Intent result = new Intent();
        result.setClipData(files);
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, result);
        settle();
    }

    /** Before Android 10, Continue on the storage explanation asks for the permission. */
    @Test
    public void continueOnThePermissionExplanationAsksForIt() {
        ActivityBackupAndRestore2 screen = start().get();
        // The flag is changed after the screen is up, so only the export path reads it; the
        // rationale flag makes the screen explain before asking.
        AppSettings.isAndroid10Plus = false;
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        tap(screen.findViewById(R.id.backup_export_button));
        tapIn(dialog(screen, "DialogConfirm"), R.id.dialog_button_positive);
        // The first permission of the last request must be storage writing.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void purchasedDriveBackupUploadsListsRestoresAndDeletes() throws Exception {
        note("one");
        note("two");
        ActivityController<ActivityBackupAndRestore2> controller = start();
        ActivityBackupAndRestore2 screen = controller.get();
        BillingStandIn.grantForTest("p_qp_backup", "token-backup");
        // verifyPurchases makes the screen treat the backup as bought; without it the Drive button
        // shows PremiumDialog, as a later test checks.
        ActivityPremium.verifyPurchases(screen);
        TextView status = screen.findViewById(R.id.backup_status);
        View container = screen.findViewById(R.id.backup_container);

        tap(screen.findViewById(R.id.backup_drive_button));
        // With the purchase the Drive button shows the backup container and, on an empty server,
        // the empty status.
        assertEquals(screen.getString(R.string.backup_empty), status.getText().toString());
        assertEquals(View.VISIBLE, container.getVisibility());

        tap(screen.findViewById(R.id.backup_create_button));
        assertEquals(screen.getString(R.string.backup_found), status.getText().toString());
        assertEquals(1, driveBackups(screen));

        // A third note, then back on the screen: the list shows the backup of two, older than the device.
        note("three");
        // The screen is paused and resumed after the third note and then looks up Drive again; the
        // summary still counts 2 notes and the restore warning shows.
        controller.pause().resume();
        tap(screen.findViewById(R.id.backup_drive_button));
        assertEquals(screen.getString(R.string.backup_found), status.getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.backup_summary)).getText().toString().contains("Notes: 2"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.warning_restore).getVisibility());

        tap(screen.findViewById(R.id.backup_restore_button));
        confirmUntilRestart(screen, dialog(screen, "DialogConfirm"));
        assertEquals(2, notesAfterRestart());

        // Delete has its own confirmation, which does not restart the app, so a plain tapIn is
        // enough.
        tap(screen.findViewById(R.id.backup_delete_button));
        tapIn(dialog(screen, "DialogConfirm"), R.id.dialog_button_positive);
        assertEquals(screen.getString(R.string.backup_empty), status.getText().toString());
        assertEquals(0, driveBackups(screen));
    }

    @Test
    public void driveRestoreHasTheStoreCheckThePurchasesAgain() throws Exception {
        note("one");
        ActivityController<ActivityBackupAndRestore2> controller = start();
        ActivityBackupAndRestore2 screen = controller.get();
        BillingStandIn.grantForTest("p_qp_backup", "token-backup");
        ActivityPremium.verifyPurchases(screen);
        AppSettings.saveBooleanSetting(screen, 17, false); // the welcome message was seen
        tap(screen.findViewById(R.id.backup_drive_button));
        tap(screen.findViewById(R.id.backup_create_button));

        // the store drops the purchase; the backup's settings still hold its token
        BillingStandIn.clearForTest();
        note("two");
        controller.pause().resume();
        // The Drive lookup is repeated after resume so the restore button acts on the backup made
        // before the purchase was dropped.
        tap(screen.findViewById(R.id.backup_drive_button));
        tap(screen.findViewById(R.id.backup_restore_button));
        confirmUntilRestart(screen, dialog(screen, "DialogConfirm"));
        assertEquals(1, notesAfterRestart());
        // ActivitySingleNote acts as the first screen of the restarted app; the restored settings
        // alone must not leave backupPurchased true.
        Robolectric.buildActivity(ActivitySingleNote.class).setup();
        settle();
        assertFalse(AppSettings.verifyPremium); // the store was asked
        assertFalse(AppSettings.backupPurchased);
    }

    @Test
    public void driveButtonOffersPremiumWithoutThePurchase() {
        ActivityBackupAndRestore2 screen = start().get();
        tap(screen.findViewById(R.id.backup_drive_button));
        DialogFragment offer = dialog(screen, "DialogConfirm");
        // The premium offer uses the DialogConfirm tag but must be a PremiumDialog; its positive
        // button opens ActivityPremium.
        assertTrue(offer instanceof PremiumDialog);
        tapIn(offer, R.id.dialog_button_positive);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityPremium.class.getName(), next.getComponent().getClassName());
        assertEquals(View.GONE, screen.findViewById(R.id.backup_container).getVisibility());
        // The screen stays without the Drive container and nothing reaches the server.
        assertEquals(0, driveBackups(screen));
    }

    @Test
    public void dueAutomaticBackupRunsWhenTheNotesScreenResumes() throws Exception {
        note("one");
        BillingStandIn.grantForTest("p_qp_backup", "token-backup");
        // verifyPurchases needs an activity, so a bare one is built; the backup screen is never
        // opened in this test.
        ActivityPremium.verifyPurchases(Robolectric.buildActivity(Activity.class).setup().get());
        // Automatic backup on, over any network, last run two days ago; no welcome message.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("autoBackup", true)
                .putBoolean("wifiOnlyBackup", false).putBoolean("showWelcome", false)
                .putLong("lastAutobackupDBdate", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();
        TestState.reset(); // the app starts anew with these settings

        ActivitySingleNote notes = Robolectric.buildActivity(ActivitySingleNote.class).setup().get();
        settle();
        // Bringing up the notes screen ran the overdue backup, since any network is allowed.
        assertEquals(1, driveBackups(notes));
    }

    @Test
    public void overdueAutomaticBackupOfflineAsksToCheckTheBackup() throws Exception {
        note("one");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("autoBackup", true)
                .putBoolean("showWelcome", false)
                .putLong("lastAutobackupDBdate", System.currentTimeMillis() - 5 * 24 * 3600 * 1000L).commit();
        // Five days overdue but with no active network, the notes screen offers AutoBackupDialog
        // instead of uploading; its positive button opens the backup screen.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        TestState.reset();

        ActivitySingleNote notes = Robolectric.buildActivity(ActivitySingleNote.class).setup().get();
        settle();
        DialogFragment prompt = dialog(notes, "DialogOptions");
        assertTrue(prompt instanceof AutoBackupDialog);
        tapIn(prompt, R.id.dialog_button_positive);
        assertEquals(ActivityBackupAndRestore2.class.getName(), shadowOf(notes).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void csvExportWritesOneLinePerNote() throws Exception {
        note("one");
        // A text with a semicolon and a newline checks the escaping: the line expects _ for ; and
        // | for the newline, so each note stays on one CSV line.
        note("Less; more\nor less");
        ActivityBackupAndRestore2 screen = start().get();
        File file = new File(context.getExternalFilesDir(null), "notes.csv");

        tap(screen.findViewById(R.id.backup_export_button));
        ((RadioGroup) dialog(screen, "DialogOptions").getDialog().findViewById(R.id.radio_group)).getChildAt(1).performClick(); // .csv
        settle();
        // peek reads the request's MIME type without taking the request, which answer then
        // consumes.
        assertEquals("text/csv", shadowOf(screen).peekNextStartedActivityForResult().intent.getType());
        answer(screen, Intent.ACTION_CREATE_DOCUMENT, new Intent().setData(Uri.fromFile(file)));

        assertEquals(screen.getString(R.string.backup_export_success, file.getPath()), ShadowToast.getTextOfLatestToast());
        List<String> lines = java.nio.file.Files.readAllLines(file.toPath());
        assertEquals(2, lines.size());
        // newest first; text;author;source+extras;category;tags;picture;date;
        assertTrue(lines.get(0), lines.get(0).startsWith("Less_ more|or less;Ann;;Work;;;"));
        assertTrue(lines.get(1), lines.get(1).startsWith("one;Ann;;Work;;;"));
    }

    @Test
    public void automaticBackupSettingsAreSaved() {
        BillingStandIn.grantForTest("p_qp_backup", "token-backup");
        ActivityController<ActivityBackupAndRestore2> controller = start();
        ActivityBackupAndRestore2 screen = controller.get();
        ActivityPremium.verifyPurchases(screen);
        tap(screen.findViewById(R.id.backup_drive_button));
        // The more button reveals the automatic backup options; wifi and frequency stay hidden
        // while automatic backup is off.
        tap(screen.findViewById(R.id.backup_create_more));
        View wifi = screen.findViewById(R.id.backup_wifi), frequency = screen.findViewById(R.id.backup_freq);
        assertFalse(wifi.isShown());

        tap(screen.findViewById(R.id.backup_auto));
        assertTrue(AppSettings.autoBackup);
        assertTrue(((CheckBox) screen.findViewById(R.id.backup_auto_checkbox)).isChecked());
        tap(wifi);
        assertTrue(AppSettings.wifiOnlyBackup);
        assertTrue(((CheckBox) screen.findViewById(R.id.backup_wifi_checkbox)).isChecked());
        tap(frequency);
        ((RadioGroup) dialog(screen, "DialogOptions").getDialog().findViewById(R.id.radio_group)).getChildAt(0).performClick();
        settle();
        // Each setting is checked in the AppSettings fields and in the default preferences, so it
        // lasts into a new start.
        assertEquals(0, AppSettings.backupFreqOption);
        assertEquals(AppSettings.backupFreqLabels[0], ((TextView) screen.findViewById(R.id.backup_freq_text)).getText().toString());
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertTrue(prefs.getBoolean("autoBackup", false));
        assertTrue(prefs.getBoolean("wifiOnlyBackup", false));
        assertEquals(0, prefs.getInt("backupFreqOption", -1));

        // Turning automatic backup off hides the wifi and frequency rows again.
        tap(screen.findViewById(R.id.backup_auto));
        assertFalse(AppSettings.autoBackup);
        assertFalse(prefs.getBoolean("autoBackup", true));
        assertFalse(wifi.isShown());
        assertFalse(frequency.isShown());

        // A frequency picked in a dialog that outlived a rotation is saved and starts no export.
        tap(screen.findViewById(R.id.backup_auto));
        tap(frequency);
        // recreate rebuilds the activity while the DialogOptions fragment is restored with it, so
        // the pick reaches the new screen through the restored dialog.
        controller.recreate();
        settle();
        screen = controller.get();
        ((RadioGroup) dialog(screen, "DialogOptions").getDialog().findViewById(R.id.radio_group)).getChildAt(1).performClick();
        settle();
        assertEquals(1, AppSettings.backupFreqOption);
        // DialogOptions also picks the export format, so a started document request here would
        // mean the restored dialog was taken for an export.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void reindexGivesARestoredPictureItsNewMediaId() throws Exception {
        // A device on Android 10, where the screen offers the re-index (it says "not supported" from 11 on).
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 29 through reflection and put back in finally, so later tests see the
        // real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            TestState.reset();
            // State is reset and settings loaded again after the change, so anything read from the
            // SDK level now sees 29.
            AppSettings.loadSettings(context);
            Robolectric.setupContentProvider(MediaStandIn.class, "media");
            String images = "content://media/external/images/media/";
            // The note was saved with the gallery picture that had media id 55 on the old device ...
            MediaStandIn.names.put(55L, "beach.jpg");
            Note note = new Note();
            note.setTitle("Sea");
            note.setCategory(QuoteCache.getById(category.getId()));
            note.setUri(images + 55);
            note.setType(10);
            long id = QuoteDatabase.getInstance(context).insertNote(context, note);
            // ... and after the restore on this device the same picture has id 7.
            MediaStandIn.names.clear();
            MediaStandIn.names.put(7L, "beach.jpg");

            ActivityBackupAndRestore2 screen = start().get();
            // The re-index is expected to replace the id in the note's URI by matching the display
            // name: beach.jpg was 55 and is now 7.
            tap(screen.findViewById(R.id.button_reindex));
            assertEquals(screen.getString(R.string.toast_done), ShadowToast.getTextOfLatestToast());
            assertEquals(images + 7, QuoteDatabase.getInstance(context).getNote(id).getUri());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** The device's media store: picture ids and their display names. */
    public static class MediaStandIn extends ContentProvider {
        /**
         * Static, so the test fills it directly and every query of the provider sees it.
         */
        static final Map<Long, String> names = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map.Entry<Long, String> e : names.entrySet()) {
                boolean byId = String.valueOf(e.getKey()).equals(uri.getLastPathSegment());
                boolean byName = args != null && e.getValue().equals(args[0]);
                if (!byId && !byName) continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) row[i] = "_id".equals(projection[i]) ? e.getKey() : e.getValue();
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is typed as JPEG.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert returns null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---------------------------------------------------------------------------------------------

    private void note(String text) {
        Note note = new Note();
        note.setTitle(text);
        // Every note gets author Ann and the cached category; the CSV lines expect that author and
        // Work.
        note.setAuthor("Ann");
        note.setCategory(category);
        QuoteDatabase.getInstance(context).insertNote(context, note);
    }

    private static ActivityController<ActivityBackupAndRestore2> start() {
        // setup takes the screen through create, start, resume and visible; the settle after it
        // runs the tasks it posted.
        ActivityController<ActivityBackupAndRestore2> controller = Robolectric.buildActivity(ActivityBackupAndRestore2.class).setup();
        settle();
        return controller;
    }

    private static void settle() {
        // Runs main-looper tasks due within the next 200 ms of simulated time, so short posted
        // delays also fire; a longer delay would not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static void tap(View view) {
        // A tap on a hidden view fails the test here, before the click.
        assertTrue(view.isShown());
        view.performClick();
        settle();
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that is still added but whose dialog is gone or dismissed counts as missing.
        assertTrue("no dialog " + tag, dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing());
        return dialog;
    }

    private static void tapIn(DialogFragment dialog, int id) {
        // Unlike tap, no visibility check is made on the dialog's button.
        dialog.getDialog().findViewById(id).performClick();
        settle();
    }

    /** The document picker's answer to the request the screen started. */
    private static void answer(Activity screen, String action, Intent result) {
        // Takes the oldest untaken request for a result, checks its action, and replies RESULT_OK
        // to that same intent so the screen matches the reply to its request.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, result);
        settle();
    }

    /**
     * Confirms the restore. Once the data is back the app restarts: it starts the launcher and
     * ends its process. The end of the process is stopped here, and the test ends the run there.
     */
    private static void confirmUntilRestart(Activity screen, DialogFragment confirm) {
        SecurityManager before = System.getSecurityManager();
        // While the tap runs, checkExit turns the app's System.exit into ProcessEnd, and the empty
        // checkPermission lets every other check pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ProcessEnd();
            }
        });
        try {
            tapIn(confirm, R.id.dialog_button_positive);
            // Reached only when the tap returned without the app asking to exit.
            fail("the app did not restart");
        } catch (RuntimeException e) {
            Throwable cause = e;
            while (cause != null && !(cause instanceof ProcessEnd)) cause = cause.getCause();
            if (cause == null) throw e;
        } finally {
            // The previous manager is restored in every case, so System.exit elsewhere is not
            // caught.
            System.setSecurityManager(before);
        }
        Intent restart = shadowOf(screen).getNextStartedActivity();
        // Before exiting, the app must have started ActivityLauncher.
        assertEquals(ActivityLauncher.class.getName(), restart.getComponent().getClassName());
    }

    /**
     * SecurityException is a RuntimeException, so this passes through code that declares nothing
     * and is caught above.
     */
    private static class ProcessEnd extends SecurityException {
    }

    private static int driveBackups(Activity screen) {
        // A new BackupManager each call, reading the current URL and token properties.
        return new BackupManager(screen).listBackups().size();
    }

    /** The notes the next process finds; it reads the settings from their file again. */
    private int notesAfterRestart() throws Exception {
        TestState.reset();
        // Clearing ContextImpl's sSharedPrefsCache by reflection makes preferences load again from
        // the restored file, not from memory.
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
        // countNotes opens the database again, so it counts the restored file.
        return (int) QuoteDatabase.getInstance(context).countNotes();
    }

    /** What the export did before Android 10: each data file coded into quotepadN.bkp, then the meta. */
    private static void oldStyleBackup(ActivityBackupAndRestore2 screen, File dir) throws Exception {
        dir.mkdirs();
        File zip = BackupManager.createExportFile(screen, false); // also writes the database file out
        // Only the data files the export leaves are needed; deleting the zip also asserts it was
        // made.
        assertTrue(zip.delete());
        for (int i = 0; i < 2; i++) {
            // Indexes 0 and 1 pick the database and the settings file from dataSubdirs and
            // dataFileNames under the data directory, coded into quotepad0.bkp and quotepad1.bkp.
            File data = new File(android.os.Environment.getDataDirectory(), BackupManager.dataSubdirs[i] + BackupManager.dataFileNames[i]);
            assertTrue(FileCompare.copyAndCompare(data, new File(dir, "quotepad" + i + ".bkp")) < 0);
        }
        File meta = new File(dir, "meta");
        // The meta is one line of localTimestamp, a dash and localCount, coded into quotepad2.bkp;
        // the plain copy is removed so the folder holds only the three coded files.
        java.nio.file.Files.write(meta.toPath(), (BackupManager.localTimestamp + "-" + BackupManager.localCount + "\n").getBytes("UTF-8"));
        assertTrue(FileCompare.copyAndCompare(meta, new File(dir, "quotepad2.bkp")) < 0);
        assertTrue(meta.delete());
    }
}
