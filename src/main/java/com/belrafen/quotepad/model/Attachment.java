/*
 * Holds one attachment: a URI string tied to a note id, a kind and a table id, with an optional
 * caption. An attachment is built either from explicit values or from a database cursor, and only
 * the cursor path sets the icon resource. getUri and getFileName work from the stored URI text
 * each time they are called.
 */
package com.belrafen.quotepad.model;

import android.database.Cursor;
import android.net.Uri;

import com.belrafen.quotepad.R;
import com.belrafen.quotepad.utils.AppUtils;

public class Attachment {

    public static int noteTableId = 0;
    private String uriText;
    private String caption;
    private int tableId, kind, iconRes;
    private long noteId;

    public Attachment(String uriText, int tableId, long noteId, int kind) {
        this.uriText = uriText;
        this.noteId = noteId;
        this.kind = kind;
        this.tableId = tableId;
    }

    /**
     * Only kind 10 maps to R.drawable.ic_camera; for any other kind, or when this is never called,
     * iconRes keeps its default 0.
     */
    private void resolveIcon(int kind) {
        if (kind == 10) { iconRes = R.drawable.ic_camera; }
    }

    public Uri getUri() {
        return Uri.parse(uriText);
    }

    public long getNoteId() {
        return noteId;
    }

    public String getCaption() {
        return caption;
    }

    public int getTableId() {
        return tableId;
    }

    public int getKind() {
        return kind;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getUriText() {
        return uriText;
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    public String getFileName() {
        return AppUtils.getFileNameFromPath(uriText);
    }

    public void setTableId(int tableId) {
        this.tableId = tableId;
    }

    /**
     * Columns 1 to 4 are read as uri, noteId, kind and tableId.
     */
    public Attachment(Cursor cursor) {
        cursor.getInt(0);
        uriText = cursor.getString(1);
        noteId = cursor.getLong(2);
        kind = cursor.getInt(3);
        resolveIcon(kind);
        tableId = cursor.getInt(4);
        // The caption is read only when the query returns a sixth column; otherwise it stays null.
        if (cursor.getColumnCount() > 5) caption = cursor.getString(5);
    }

}
