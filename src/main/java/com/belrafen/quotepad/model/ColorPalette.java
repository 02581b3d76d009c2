/*
 * Keeps the app's color tables in static fields that loadColors fills from string-array resources;
 * it must run before any getter, or the getters index null arrays. Callers pass a category color
 * index to pick entries from parallel light and dark arrays, and AppSettings.isDarkTheme is read
 * on each call. The picker list is reached through getColorAt: theme-dependent custom greys come
 * first, then the fixed palette.
 */
package com.belrafen.quotepad.model;

import android.content.Context;
import android.graphics.Color;

import com.belrafen.quotepad.R;
import com.belrafen.quotepad.utils.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ColorPalette {

    public static List<String> customColors;
    public static int customColorCount;
    public static List<String> paletteColors;

    public static String[] bgColors50;
    private static String[] bgColors100;
    private static String[] bgColors100Dark;
    private static String[] colors400;
    private static String[] strokeColors250;
    private static String[] strokeColors250Dark;
    private static String darkSelectedColor = "#FF202020";

    public static void loadColors(Context context) {
        bgColors50 = context.getResources().getStringArray(R.array.default_bg_colors_50);
        bgColors100 = context.getResources().getStringArray(R.array.default_bg_colors_100);

        bgColors100Dark = context.getResources().getStringArray(R.array.default_bg_colors_100_dark);
        strokeColors250 = context.getResources().getStringArray(R.array.default_stroke_colors_250);

        strokeColors250Dark = context.getResources().getStringArray(R.array.default_stroke_colors_250_dark);

        colors400 = context.getResources().getStringArray(R.array.default_colors_400);

        // Palette order is black, white, the 400 shades, the 150 shades, then three greys;
        // getPaletteColor indexes into this order.
        paletteColors = new ArrayList<>();
        paletteColors.add("#000000");
        paletteColors.add("#FFFFFF");
        paletteColors.addAll(Arrays.asList(colors400));
        paletteColors.addAll(Arrays.asList(context.getResources().getStringArray(R.array.default_colors_150)));
        paletteColors.add("#959595");
        paletteColors.add("#676767");
        paletteColors.add("#383838");
        loadCustomColors();
        // Both branches of loadCustomColors add three entries, so the count is 3 in either theme.
        customColorCount = customColors.size();
    }

    public static int getBg100Color(int id) {
        String bgColor = bgColors100[id];
        if (AppSettings.isDarkTheme) bgColor = bgColors100Dark[id];
        return Color.parseColor(bgColor);
    }

    // caller must ensure index is valid
    public static int getColorAt(int index) {
        // Custom colors come first, then the palette. With customColorCount 3, index 4 maps to
        // palette index 1, which is white.
        return index < customColorCount ?
               Color.parseColor(customColors.get(index)) :
               getPaletteColor(index - customColorCount);
    }

    public static int getPaletteColor(int index) {
        return Color.parseColor(paletteColors.get(index));
    }

    public static int getStroke250Color(int id) {
        return getStroke250ColorFor(id, true);
    }

    public static int getStroke250ColorFor(int id, boolean enabled) {
        String strokeColor = strokeColors250[id];
        // With enabled false the light stroke is returned even in dark theme.
        if (enabled && AppSettings.isDarkTheme) {
            strokeColor = strokeColors250Dark[id];
        }
        return Color.parseColor(strokeColor);
    }

    public static void loadCustomColors() {
        customColors = new ArrayList<>();
        if (AppSettings.isDarkTheme) {
            customColors.add("#afafaf");
            customColors.add("#959595");
            customColors.add("#676767");
        } else {
            customColors.add("#000000");
            customColors.add("#383838");
            customColors.add("#5a5a5a");
        }
    }

    public static int getBg50Color(int id) {
        return getBg50ColorFor(id, true);
    }

    public static int getBg50ColorFor(int id, boolean forActive) {
        String bgColor = bgColors50[id];
        // In dark theme an active color is the same fixed dark grey for every id. bgColors50[id]
        // is still read first, so the id must be in range.
        if (forActive && AppSettings.isDarkTheme) bgColor = darkSelectedColor;
        return Color.parseColor(bgColor);
    }

    public static int pickRandomBgIndex() {
        // Math.random is below 1 and the cast truncates, so the result runs from 0 to length minus
        // 3. With 12 entries it is 0 to 9, and the last two are never chosen.
        return (int) (Math.random() *
                      ((double) bgColors50.length - 2));
    }

}
