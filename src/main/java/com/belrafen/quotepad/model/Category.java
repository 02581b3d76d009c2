package com.belrafen.quotepad.model;

import android.database.Cursor;
import android.os.Build;

import com.belrafen.quotepad.utils.AppSettings;

public class Category {

    private String name;
    private int selection = -1;
    private int colorIndex = 0;
    private int sortOrder = 0;

    public Category(String categoryName, int sortOrder, int colorIndex) {
        this.name = categoryName;
        this.sortOrder = sortOrder;
        this.colorIndex = colorIndex;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelection(int selection) {
        this.selection = selection;
    }

    public int getSelection() {
        return selection;
    }

    public String getName() {
        return name;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getStrokeColor() {
        return getStrokeColorFor(true);
    }

    public int getDisplayColor() {
        int color50 = ColorPalette.getBg50Color(colorIndex);
        // Below API 21, or in dark theme, the 100 shade replaces the 50 shade. In dark theme
        // getBg50Color would return the one fixed dark selection color for every index.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || AppSettings.isDarkTheme) ? ColorPalette.getBg100Color(colorIndex) : color50;
    }

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public int getColor() {
        return getColorFor(true);
    }

    public int getStrokeColorFor(boolean forActive) {
        return ColorPalette.getStroke250ColorFor(colorIndex, forActive);
    }

    public int getColorFor(boolean forActive) {
        return ColorPalette.getBg50ColorFor(colorIndex, forActive);
    }

    /**
     * Reads columns 0 to 3 as selection, name, colorIndex and sortOrder, so the query's column
     * order must match.
     */
    public Category(Cursor cursor) {
        selection = cursor.getInt(0);
        // Stored values of 0 or below read as 1, so a category built from a cursor never keeps the
        // -1 default.
        selection = selection < 1 ? 1 : selection;
        name = cursor.getString(1);
        colorIndex = cursor.getInt(2);
        sortOrder = cursor.getInt(3);
    }
}
