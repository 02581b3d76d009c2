/*
 * Tracks how one poster is shown: its bitmap, an expanded or collapsed mode, and hidden, locked
 * and pinned flags. The mutators only set flags to true and force mode 2, so none of them can be
 * undone through this class.
 */
package com.belrafen.quotepad.model;

import android.graphics.Bitmap;

public class PosterState {

    private Bitmap bitmap = null;
    // 2 = expanded, 0 = collapsed
    private int mode = 2;
    private boolean hidden = false;
    private boolean ready = false;
    private boolean favorite = false;
    private boolean locked = false;
    private boolean pinned = false;

    public PosterState() { }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isExpanded() {
        return mode == 2;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isCollapsed() {
        return mode == 0;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void expandAndLock() {
        mode = 2;
        locked = true;
    }

    public void pin() {
        pinned = true;
    }

    public void hide() {
        this.hidden = true;
    }

    /**
     * Any mode other than 0 or 2 makes both isExpanded and isCollapsed false.
     */
    public PosterState(Bitmap posterBitmap, int mode) {
        bitmap = posterBitmap;
        this.mode = mode;
    }

}
