package com.belrafen.quotepad.model;

import android.database.Cursor;
import android.net.Uri;

import com.belrafen.quotepad.R;
import com.belrafen.quotepad.utils.AppUtils;

public class Attachment {

    public static int instanceCount = 0;
    private String uriText;
    private String caption;
    private int order, kind, iconRes;
    private long timestamp;

    public Attachment(String targetValue, int order, long createdTime, int quoteKind) {
        this.uriText = targetValue;
        this.timestamp = createdTime;
        this.kind = quoteKind;
        this.order = order;
    }

    /**
     * Only kind 10 gets an icon. Other kinds, and objects built with the four-argument
     * constructor, leave iconRes at 0.
     */
    private void resolveIcon(int kind) {
        if (kind == 10) { iconRes = R.drawable.ic_camera; }
    }

    public Uri getUri() {
        return Uri.parse(uriText);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getCaption() {
        return caption;
    }

    public int getOrder() {
        return order;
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

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getFileName() {
        return AppUtils.getFileNameFromPath(uriText);
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Columns 1 to 4 are read as uri, timestamp, kind and order.
     */
    public Attachment(Cursor cursor) {
        cursor.getInt(0);
        uriText = cursor.getString(1);
        timestamp = cursor.getLong(2);
        kind = cursor.getInt(3);
        // kind must be read before this call, which maps it to an icon.
        resolveIcon(kind);
        order = cursor.getInt(4);
        // Caption is optional, so queries returning only five columns leave it null.
        if (cursor.getColumnCount() > 5) caption = cursor.getString(5);
    }

}
