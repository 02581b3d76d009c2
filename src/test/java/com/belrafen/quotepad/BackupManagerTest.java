/*
 * Exercises BackupManager against a local Drive HTTP server. setUp points BackupManager at it and
 * sets a token it accepts through system properties, then loads settings and opens the database as
 * a launch does. One test uploads, lists, restores and deletes a backup, and checks that a
 * different token gets 401 with an empty list. The other builds the coded export file, decodes and
 * unzips it, recodes it for a byte-identical round trip, then flips one byte and expects a decode
 * error from 1 to 9. tearDown stops the server and clears both properties.
 */
package com.belrafen.quotepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.preference.PreferenceManager;

import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.BackupManager;
import com.belrafen.quotepad.utils.FileCompare;
import com.belrafen.quotepad.utils.FileUtils;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import drivestub.DriveStandInServer;

/** The backup manager's export file and its Drive round trip against the Drive stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackupManagerTest {

    private DriveStandInServer drive;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        drive = new DriveStandInServer(0, "test-token");
        // The URL uses the port the server reports, since it was started with port 0.
        System.setProperty(BackupManager.DRIVE_URL_PROPERTY, "http://127.0.0.1:" + drive.getPort() + "/");
        System.setProperty(GoogleAuthUtil.TOKEN_PROPERTY, "test-token");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As at launch: the settings are loaded (and written) and the database opened.
        AppSettings.loadSettings(activity);
        // Only the side effect is wanted: the database gets opened; the count is ignored.
        QuoteDatabase.getInstance(activity).countNotes();
    }

    @After
    public void tearDown() {
        drive.stop();
        System.clearProperty(BackupManager.DRIVE_URL_PROPERTY);
        System.clearProperty(GoogleAuthUtil.TOKEN_PROPERTY);
    }

    private void setMarker(String value) {
        // commit writes synchronously, so the settings file holds the value by the time the backup
        // is taken.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("marker", value).commit();
    }

    private String settingsFile() throws Exception {
        // dataFileNames[1] is read from the shared_prefs folder, so it names the settings file;
        // the restore is checked on disk, apart from any preferences held in memory.
        File file = new File(activity.getApplicationInfo().dataDir + "/shared_prefs", BackupManager.dataFileNames[1]);
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void driveBackupUploadListRestoreDelete() throws Exception {
        setMarker("backed up");
        BackupManager manager = new BackupManager(activity);
        assertTrue(manager.uploadBackup());

        List<BackupManager.BackupEntry> entries = manager.listBackups();
        assertEquals(1, entries.size());
        // The name must be quotepad_, twelve digits, an underscore, the local note count, an
        // underscore and more; the name itself is the failure message.
        assertTrue(entries.get(0).name, entries.get(0).name.matches("quotepad_\\d{12}_" + BackupManager.localCount + "_.+"));
        String id = manager.getLatestId();
        assertEquals(entries.get(0).id, id);

        // Changing the marker after the upload makes the restore visible: the file must go back to
        // the uploaded value.
        setMarker("changed later");
        assertTrue(manager.restoreById(id));
        assertTrue(settingsFile().contains("backed up"));

        assertTrue(manager.deleteRemote());
        assertTrue(manager.listBackups().isEmpty());
        // responseCode holds the status of the last request, here the listing that followed the
        // delete.
        assertEquals(200, manager.responseCode);

        // The server refuses a token it does not know.
        System.setProperty(GoogleAuthUtil.TOKEN_PROPERTY, "other-token");
        BackupManager stranger = new BackupManager(activity);
        // An unknown token also gives an empty list, so only the 401 in responseCode tells a
        // refusal from having no backups.
        assertTrue(stranger.listBackups().isEmpty());
        assertEquals(401, stranger.responseCode);
    }

    @Test
    public void exportFileReadsBackAndDamageGivesErrorCode() throws Exception {
        File coded = BackupManager.createExportFile(activity, true);
        assertNotNull(coded);
        File tempDir = FileUtils.getSubDir(activity, FileUtils.tempDir);

        // As the import does: decode, unzip, read the meta line.
        File zip = new File(tempDir, "temp.zip");
        // decodeCopy and copyAndCompare report success with a negative result; the damaged file
        // below expects a positive code.
        assertTrue(FileCompare.decodeCopy(coded, zip) < 0);
        assertTrue(BackupManager.unzipBackup(activity, zip));
        // The meta's first line is localTimestamp and localCount joined by a dash.
        assertEquals(BackupManager.localTimestamp + "-" + BackupManager.localCount,
                FileUtils.readMetaList(activity, tempDir.getPath(), "meta").get(0));

        // Coding the decoded zip again and decoding that gives the same bytes.
        File again = new File(tempDir, "again.bkp"), zip2 = new File(tempDir, "again.zip");
        assertTrue(FileCompare.copyAndCompare(zip, again) < 0);
        assertTrue(FileCompare.decodeCopy(again, zip2) < 0);
        // Decoding the recoded zip gives back the zip's bytes, so coding and decoding undo each
        // other for this file.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(zip2.toPath())));

        try (RandomAccessFile file = new RandomAccessFile(coded, "rw")) {
            // Every bit of the middle byte is flipped, which damages the data without changing its
            // length; the second seek is needed because the read moved the position on.
            file.seek(file.length() / 2);
            int b = file.read();
            file.seek(file.length() / 2);
            file.write(b ^ 0xFF);
        }
        // The corrupted file is decoded over the earlier zip, and only the returned code is
        // checked.
        int code = FileCompare.decodeCopy(coded, zip);
        assertTrue("code " + code, code >= 1 && code <= 9);
    }
}
