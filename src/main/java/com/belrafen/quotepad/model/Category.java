/*
 * Represents a category with a name, an id, a palette color index and a note count. It turns the
 * color index into display colors by calling ColorPalette's static tables, so
 * ColorPalette.loadColors must have run first. Every color depends on AppSettings.isDarkTheme as
 * it stands at call time.
 */
package com.belrafen.quotepad.model;

import android.database.Cursor;
import android.os.Build;

import com.belrafen.quotepad.utils.AppSettings;

public class Category {

    private String name;
    /**
     * Stays -1 for categories built from values until setId is called; the cursor constructor
     * always stores at least 1.
     */
    private int id = -1;
    private int colorIndex = 0;
    private int noteCount = 0;

    public Category(String categoryName, int noteCount, int colorIndex) {
        this.name = categoryName;
        this.noteCount = noteCount;
        this.colorIndex = colorIndex;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getNoteCount() {
        return noteCount;
    }

    public int getStrokeColor() {
        return getStrokeColorFor(true);
    }

    public int getDisplayColor() {
        int color50 = ColorPalette.getBg50Color(colorIndex);
        // Before Lollipop, or in dark theme, the 100 shade for the index is returned; otherwise
        // the 50 shade is returned.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || AppSettings.isDarkTheme) ? ColorPalette.getBg100Color(colorIndex) : color50;
    }

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public int getColor() {
        // Passes true, so in dark theme this returns ColorPalette's fixed dark color rather than
        // the category's own 50 shade.
        return getColorFor(true);
    }

    public int getStrokeColorFor(boolean forActive) {
        return ColorPalette.getStroke250ColorFor(colorIndex, forActive);
    }

    public int getColorFor(boolean forActive) {
        return ColorPalette.getBg50ColorFor(colorIndex, forActive);
    }

    /**
     * Reads columns 0 to 3 as id, name, colorIndex and noteCount, so the query's column
     * order must match.
     */
    public Category(Cursor cursor) {
        id = cursor.getInt(0);
        // An id of 0 or -5 from the query becomes 1.
        id = id < 1 ? 1 : id;
        name = cursor.getString(1);
        colorIndex = cursor.getInt(2);
        noteCount = cursor.getInt(3);
    }
}
