/*
 * Static helpers for content URIs: finding a file name for a URI, telling content and media URIs
 * apart, choosing the images collection URI, classifying note type numbers, and deleting an image
 * by URI or path. getUriFileName asks the content resolver first and falls back to
 * fileNameFromPath, which works on the URI text alone. deleteMedia uses isContentUri and
 * isMediaUri to decide how to delete.
 */
package com.belrafen.quotepad.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;

public class MediaUtils {

    public static String getUriFileName(Context context, Uri uri) {
        String name = null;
        String[] projection;
        // From Android 10 the DATA path column is not requested, so only display name and title
        // are tried there; below it, the full path is tried first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            projection = new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.TITLE};
        } else {
            projection = new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.TITLE};
        }
        Cursor cursor = null;

        // A query the provider rejects leaves the cursor null and is only logged, so the name then
        // comes from the URI text.
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
        } catch (IllegalArgumentException e) {
            FileUtils.logError(context,"mediaUtils", "IlArgE getUriFileName: cols=" + projection[0] +
                    "; uri = " + uri.toString() + "; " + e.getMessage());
        } catch (UnsupportedOperationException e) {
            FileUtils.logError(context,"mediaUtils", "UnOpE getUriFileName: cols=" + projection[0] +
                    "; uri = " + uri.toString() + "; " + e.getMessage());
        } catch (SecurityException e) {
            FileUtils.logError(context,"mediaUtils", "SecE getUriFileName: cols=" + projection[0] +
                    "; uri = " + uri.toString() + "; " + e.getMessage());
        }

        if (cursor != null && cursor.moveToFirst()) {
            // Columns are tried in projection order until one gives a non-empty value, and a value
            // with slashes is cut after its last one, so /storage/x/Pictures/a.jpg becomes a.jpg.
            for (String column : projection) {
                int nameIndex = cursor.getColumnIndex(column); // -1 if column does not exist
                if (nameIndex > -1) {
                    name = cursor.getString(nameIndex);
                    if (name != null) {
                        if (name.contains("/")) name = name.substring(name.lastIndexOf("/") + 1);
                    }
                }
                if (name != null && !name.isEmpty()) break;
            }
            cursor.close();
        } else if (cursor != null) cursor.close();
        // Also covers a null cursor and a query with no rows.
        if (name == null || name.isEmpty()) {
            name = fileNameFromPath(uri.toString());
        }
        return name;
    }

    public static boolean isMediaUri(String uri) {
        // The second test finds a media URI that is percent-encoded within a longer URI string.
        return uri.startsWith("content://media") || uri.contains("content%3A%2F%2Fmedia");
    }

    public static boolean isContentUri(String uri) {
        return uri.startsWith("content://");
    }

    /**
     * Strings of length 0 or 1 are returned unchanged; longer ones go to
     * AppUtils.getFileNameFromPath, which drops a trailing slash first.
     * Example: ".../primary%3APictures%2Fa%20b.jpg" decodes to "primary:Pictures/a b.jpg", then
     * gives "a b.jpg".
     */
    public static String fileNameFromPath(String uri) {
        // Null is treated as an empty string and returned as such.
        String name = uri == null ? "" : uri;
        if (name.isEmpty() || name.length() <= 1) {
            return name;
        }
        return AppUtils.getFileNameFromPath(name);
    }

    public static Uri getImagesContentUri(int sdkVersion, boolean isInternal) {
        Uri uri;
        // From Android 10 the collection URI is built from a volume name, while earlier releases
        // use the fixed constants; the branch follows the running device's SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (isInternal) {
                uri = MediaStore.Images.Media.getContentUri("internal");
            } else {
                uri = MediaStore.Images.Media.getContentUri("external");
            }
        } else {
            if (isInternal) {
                uri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
            } else {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
        }
        return uri;
    }

    /**
     * Type 3 is the value that SaveImageTask turns into a hidden poster, which is then downloaded.
     */
    public static boolean isEmptyType(int type) {
        return type == 3;
    }

    /**
     * Covers types 10 and above; SaveImageTask loads type 10 through loadUriImage.
     */
    public static boolean isExtendedType(int type) {
        return type >= 10;
    }

    public static void deleteMedia(Context context, String uriString) {
        boolean canDelete = false;
        if (MediaUtils.isContentUri(uriString)) {
            Uri uri = Uri.parse(uriString);
            try {
                androidx.documentfile.provider.DocumentFile documentFile = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uri);
                // A content URI is removed only when its document no longer exists or no
                // DocumentFile could be made for it, and only if it is a media URI; other content
                // URIs are left alone.
                canDelete = documentFile != null ? !documentFile.exists() : !canDelete;
                if (canDelete && MediaUtils.isMediaUri(uriString)) {
                    context.getContentResolver().delete(uri, null, null);
                }
            } catch (Exception e) {
                FileUtils.logError(context, "mediaUtils",
                        "deleteEmptyGalleryUri: " + uriString + "; " + e.getMessage());
            }
        } else {
            // A string without the content scheme is treated as a file path.
            File file = new File(uriString);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
