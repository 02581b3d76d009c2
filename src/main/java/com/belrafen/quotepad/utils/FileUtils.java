/*
 * Resolves the app's folders and wraps plain file input and output so callers get booleans, paths,
 * nulls or lists instead of exceptions. Most folder getters end in getMediaDir, which picks
 * external app storage or falls back to internal storage and creates the folder. getPublicDir
 * serves note images that should be visible to other apps. The static backupDir is shared state:
 * prepareBackupDir must set it before readMetaFile or writeMetaList use it, and writeToFile sets
 * it on each call. All stream helpers go through one copy loop, and line files are written and
 * read as UTF-8 with one line per entry.
 */
package com.belrafen.quotepad.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.belrafen.quotepad.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * App folders and plain file helpers. Layout:
 * - media dir: the app's own Pictures folder (internal files when there is no external storage).
 *   It holds camera shots and media copies, with "thumbs", "temp" and the saved notes folder
 *   inside it.
 * - public dir: the shared Pictures folder, where saved note images go when it can be written.
 * - backup dir: "Quotepad" at the root of external storage, for the legacy manual backups.
 * None of the methods throw checked exceptions; failures give false, null or an empty list.
 */
public class FileUtils {

    /** Folder for temporary files (shares, downloads, decoded backups), inside the media dir. */
    public static final String tempDir = "temp";
    /** Every share image is written under this name, which is never announced to the scanner. */
    public static final String tempFileName = "share_temp";
    /** Absolute path of the legacy backup folder; null until prepareBackupDir runs. */
    public static String backupDir;

    /**
     * Used both at the root of external storage and as the name of the app-specific fallback
     * folder in prepareBackupDir.
     */
    private static final String BACKUP_FOLDER = "Quotepad";
    private static final String LOG_FILE = "events.log";
    /** The log starts over once it passes this size. */
    private static final long MAX_LOG_SIZE = 256 * 1024;

    /**
     * The media dir, or the named folder inside it; created when missing. A null name gives the
     * media dir itself.
     */
    public static File getMediaDir(Context context, String name) {
        // getExternalFilesDir gives null when external storage is unavailable; the internal files
        // dir then gets a Pictures folder of the same name.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        if (name != null) dir = new File(dir, name);
        // The mkdirs result is not checked, so the File is returned even when the folder could not
        // be made.
        dir.mkdirs();
        return dir;
    }

    /**
     * The named folder inside the media dir. The media dir is created, the folder itself is not,
     * so callers can test exists() and mkdir() it.
     */
    public static File getSubDir(Context context, String name) {
        // Calling getMediaDir with null only makes sure the parent exists. For example,
        // getSubDir(context, "temp") can return a path with no folder yet, which clearTempDir then
        // simply finds empty.
        return new File(getMediaDir(context, null), name);
    }

    /** Where copies of picked or shot media are kept (see saveStream). */
    public static File getMediaCopiesDir(Context context) {
        return getMediaDir(context, null);
    }

    /**
     * Folder for saveBitmapToFolder: the temp folder stays private; any other folder goes to the
     * public dir, or to the fallback dir when the public one cannot be written.
     */
    public static File getFolder(Context context, String folder) {
        // A null folder never equals tempDir here, so it goes down the public path.
        if (tempDir.equals(folder)) return getMediaDir(context, folder);
        File dir = getPublicDir(context, folder);
        return dir != null ? dir : getFallbackDir(context, folder);
    }

    /**
     * The named folder in the shared Pictures folder, or null when external storage is not
     * mounted or the folder cannot be created or written.
     */
    public static File getPublicDir(Context context, String name) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        // isDirectory short-circuits, so mkdirs only runs when the folder is missing. A folder
        // that exists but cannot be written still gives null, which sends getFolder to the
        // fallback.
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite() ? dir : null;
    }

    /** The named folder inside the media dir, used when the public dir is not available. */
    public static File getFallbackDir(Context context, String name) {
        return getMediaDir(context, name);
    }

    /** Downloaded images are kept in the temp folder while they are rendered. */
    public static File getSaveDir(Context context) {
        return getMediaDir(context, tempDir);
    }

    /** Copies handed to other apps live in the temp folder until cleanUp runs. */
    public static File getShareDir(Context context) {
        return getMediaDir(context, tempDir);
    }

    /**
     * Sets backupDir to the "Quotepad" folder of external storage. When that cannot be created
     * (scoped storage, no card) the app's own external folder is used, then internal storage.
     */
    public static void prepareBackupDir(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), BACKUP_FOLDER);
        // The fallback is taken only when the folder neither exists nor can be created; an
        // existing folder is used even if it cannot be written.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            dir = context.getExternalFilesDir(BACKUP_FOLDER);
            if (dir == null) dir = new File(context.getFilesDir(), BACKUP_FOLDER);
            dir.mkdirs();
        }
        // Stored as a path string; readMetaFile, writeMetaList and writeToFile build their files
        // from it.
        backupDir = dir.getPath();
    }

    /**
     * Empties the media dir (null name) or the named folder inside it, and makes sure it exists;
     * the saved notes folder is the one getFolder writes to. Only files are deleted, so emptying
     * the media dir leaves thumbs, temp and saved notes alone.
     */
    public static boolean createDir(Context context, String name) {
        // Only the saved notes name goes through getFolder, so that folder may be the public one;
        // every other name, including null, is a media dir folder.
        File dir = context.getString(R.string.saved_notes_dir).equals(name)
                ? getFolder(context, name) : getMediaDir(context, name);
        // emptyDir gives true when the folder cannot be listed, so isDirectory is what turns a
        // folder that is missing or failed to create into false.
        return emptyDir(dir) && dir.isDirectory();
    }

    /** Keeps the media scanner out of the media dir. True when the file exists afterwards. */
    public static boolean createNoMediaFile(Context context) {
        File nomedia = new File(getMediaDir(context, null), ".nomedia");
        try {
            // An existing file counts as success, so calling this again is harmless; createNewFile
            // throws when the media dir itself could not be made.
            return nomedia.exists() || nomedia.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean createTempDir(Context context) {
        return createDir(context, tempDir);
    }

    /** Deletes the files in the temp folder; the folder itself stays. */
    public static void clearTempDir(Context context) {
        // getSubDir does not create the temp folder; when it is missing, listFiles gives null and
        // nothing is deleted.
        emptyDir(getSubDir(context, tempDir));
    }

    /** Removes the temporary share image and the other shared or downloaded copies. */
    public static void cleanUp(Context context) {
        clearTempDir(context);
    }

    /** Copies src over dst. */
    public static boolean copyFile(File src, File dst) {
        // FileOutputStream truncates dst first, so a shorter src leaves no old bytes behind.
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Writes the contents of file to the uri (for example a document picked for an export). */
    public static boolean copyUriToFile(Context context, File file, Uri uri) {
        try (InputStream in = new FileInputStream(file);
             OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            // A null stream from the resolver gives false. A null resource is allowed in
            // try-with-resources, so in is still closed.
            if (out == null) return false;
            copy(in, out);
            return true;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Saves the stream as a media copy named name, adding _1, _2... before the extension when
     * that name is taken. Returns the new file's path, or null on failure. The stream is closed.
     */
    public static String saveStream(Context context, InputStream is, String name) {
        File dir = getMediaCopiesDir(context);
        File file = new File(dir, name);
        // The dot index keeps the extension on the new name; dot > 0 makes a leading dot, as in
        // ".nomedia", count as part of the name.
        int dot = name.lastIndexOf('.');
        for (int i = 1; file.exists(); i++) {
            // Example: if "photo.jpg" and "photo_1.jpg" exist, the loop tries photo_1.jpg, then
            // photo_2.jpg and stops there; "notes" without a dot becomes "notes_1".
            file = new File(dir, dot > 0 ? name.substring(0, dot) + "_" + i + name.substring(dot) : name + "_" + i);
        }
        return save(is, file) ? file.getPath() : null;
    }

    /**
     * Saves the stream as dir/name, replacing any file there, and closes it. The path is returned
     * even when writing fails, so callers check the file itself.
     */
    public static String saveStreamAs(Context context, InputStream is, File dir, String name) {
        File file = new File(dir, name);
        // The boolean from save is dropped on purpose, so the path returned here says nothing
        // about whether the data was written.
        save(is, file);
        return file.getPath();
    }

    /** Writes the lines to fileName in the backup folder. */
    public static void writeToFile(Context context, List<String> lines, String fileName) {
        // Called on every write so backupDir is set even if nothing else prepared it.
        prepareBackupDir(context);
        try {
            // writeLines closes the stream, including when writing fails part way.
            writeLines(new FileOutputStream(new File(backupDir, fileName)), lines);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean writeToUri(Context context, Uri uri, List<String> lines) {
        try {
            // The stream is not in a try statement; writeLines closes it once it is opened.
            OutputStream out = context.getContentResolver().openOutputStream(uri);
            if (out == null) return false;
            writeLines(out, lines);
            return true;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Reads backupDir/name line by line; null when it cannot be read. */
    public static List<String> readMetaFile(Context context, String name) {
        // backupDir must already be set by prepareBackupDir; null comes back when the file is
        // missing or unreadable.
        return readLines(new File(backupDir, name));
    }

    /** Reads dir/name line by line; empty when it cannot be read. */
    public static List<String> readMetaList(Context context, String dir, String name) {
        List<String> lines = readLines(new File(dir, name));
        return lines != null ? lines : new ArrayList<String>();
    }

    /** Writes the lines to backupDir/name. */
    public static void writeMetaList(Context context, List<String> lines, String name) {
        try {
            // Unlike writeToFile, this does not call prepareBackupDir, so backupDir must already
            // be set.
            writeLines(new FileOutputStream(new File(backupDir, name)), lines);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends "date tag: message" to the app's log file in internal storage. The other log
     * methods are the same logger under the names their callers use.
     */
    public static synchronized void appendLog(Context context, String tag, String message) {
        File log = new File(context.getFilesDir(), LOG_FILE);
        // A new formatter is made on each call, and the method is synchronized on the class, so
        // concurrent log calls neither share a formatter nor interleave their lines.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (Writer writer = new OutputStreamWriter(
                new FileOutputStream(log, log.length() < MAX_LOG_SIZE), StandardCharsets.UTF_8)) {
            writer.write(date + " " + tag + ": " + message + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void logEvent(Context context, String tag, String message) {
        appendLog(context, tag, message);
    }

    public static void logError(Context context, String tag, String message) {
        appendLog(context, tag, message);
    }

    public static void logMessage(Context context, String tag, String message) {
        appendLog(context, tag, message);
    }

    /** Deletes the files directly inside dir. True when all of them went. */
    private static boolean emptyDir(File dir) {
        boolean deleted = true;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Folders are skipped, not recursed into. &= keeps false once any delete fails,
                // while the loop still tries the remaining files.
                if (file.isFile()) deleted &= file.delete();
            }
        }
        return deleted;
    }

    /** Copies is into file and closes the stream. */
    private static boolean save(InputStream is, File file) {
        // Declaring the caller's stream as a resource closes it even when opening the file fails,
        // because resources opened earlier are closed on the way out.
        try (InputStream in = is; OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same loop as in FileCompare, but out must not be null here.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /** Writes each line followed by a newline, in UTF-8, and closes the stream. */
    private static void writeLines(OutputStream out, List<String> lines) throws IOException {
        try (Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
            for (String line : lines) {
                writer.write(line);
                // Every line gets its own newline, the last one included; an empty list gives an
                // empty file.
                writer.write('\n');
            }
        }
    }

    /**
     * Reads the file back into lines with the terminators stripped, so a list written by
     * writeLines returns unchanged unless a line held a newline; returns null on any IOException,
     * including a missing file.
     */
    private static List<String> readLines(File file) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        } catch (IOException e) {
            return null;
        }
    }
}
