/*
 * Collects static helpers: date and time formatting around two numeric key forms, an 8-digit
 * yyyyMMdd date key and a 12-digit yyyyMMddHHmm date-time key, plus URI checks, file-name
 * extraction, TextView styling from a pipe-separated style string, view id generation and a
 * step-driven data reset. The formatters are static fields created by initFormats, which has to
 * run before any method that uses them. Several date methods reuse one shared Calendar and
 * overwrite its fields on each call. Styling resolves fonts through a lazily filled Typeface
 * cache, and the reset reloads QuoteCache after rebuilding the database.
 */
package com.belrafen.quotepad.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.belrafen.quotepad.QuoteDatabase;
import com.belrafen.quotepad.R;
import com.belrafen.quotepad.model.Category;
import com.belrafen.quotepad.model.ColorPalette;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class AppUtils {

    /**
     * These stay null until initFormats runs; formatDate, formatDateTime, formatDateTimeAmPm,
     * formatLongDate, formatMonth, formatDateKey, toDateKey, toKey and shiftDateKey each
     * dereference one of them.
     */
    private static SimpleDateFormat dateFormat;
    private static SimpleDateFormat dayFormat;
    private static SimpleDateFormat minuteFormat;
    private static SimpleDateFormat dateTimeFormat;
    private static SimpleDateFormat monthFormat;
    private static SimpleDateFormat longDateFormat;
    private static SimpleDateFormat dateTimeAmPmFormat;
    /**
     * Shared by shiftDateKey, formatDateKey, formatTime, parseDateTimeKey and truncateToMinute.
     * set(year, month, day) leaves the hour and minute of the previous use in place, which the two
     * date-only callers ignore because they format just the date fields.
     */
    private static Calendar calendar = Calendar.getInstance();

    /**
     * A source key of 0 means today. Digits are sliced by position, so the key needs at least
     * eight digits with the year first, and the month is made zero-based for Calendar. Months are
     * added before days, so a missing day is clamped first: the 31st shifted by one month into a
     * 30-day month becomes the 30th, and one added day then gives the 1st of the following month.
     * Negative counts shift backwards.
     */
    public static int shiftDateKey(int sourceDateKey, int numberOfDays, int numberOfMonths) {
        String key = String.valueOf(sourceDateKey == 0 ? AppUtils.toDateKey(0) : sourceDateKey);
        int year = Integer.parseInt(key.substring(0, 4));
        int month = Integer.parseInt(key.substring(4, 6)) - 1;
        int day = Integer.parseInt(key.substring(6, 8));
        calendar.set(year, month, day);
        calendar.add(Calendar.MONTH, numberOfMonths);
        calendar.add(Calendar.DAY_OF_YEAR, numberOfDays);
        return Integer.parseInt(dayFormat.format(calendar.getTimeInMillis()));
    }

    /**
     * Keeps the default locale only when one of the two AppSettings checks accepts it, otherwise
     * uses Locale.US. The locale decides month names for the MMM patterns and the AM/PM marker,
     * while dayFormat and minuteFormat output is read back with parseInt or parseLong, so those
     * two must produce plain digits.
     */
    static void initFormats() {
        Locale defaultLocale = Locale.getDefault();
        if (!AppSettings.isEnglishOrSpanish(defaultLocale)
                && !AppSettings.isEuropeanLocale(defaultLocale)) {// safety
            defaultLocale = Locale.US;
        }
        dateFormat = new SimpleDateFormat("yyyy/MM/dd", defaultLocale);
        dayFormat = new SimpleDateFormat("yyyyMMdd", defaultLocale);
        minuteFormat = new SimpleDateFormat("yyyyMMddHHmm", defaultLocale);
        dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", defaultLocale);
        dateTimeAmPmFormat = new SimpleDateFormat("yyyy/MM/dd h:mm a", defaultLocale);
        monthFormat = new SimpleDateFormat("MMM", defaultLocale);
        longDateFormat = new SimpleDateFormat("yyyy MMM d", defaultLocale);
    }

    public static String formatDateTimeAmPm(long dateTime) {
        return dateTimeAmPmFormat.format(dateTime);
    }

    /**
     * Takes a 12-digit date-time key, converts it to epoch milliseconds, then picks the output by
     * two flags: date only when showDateWithTime is off, with time24h then ignored; otherwise
     * yyyy/MM/dd HH:mm or yyyy/MM/dd h:mm a.
     */
    public static String formatDateBySettings(long dateTimeKey) {
        long dateTime = parseDateTimeKey(dateTimeKey);
        if (AppSettings.showDateWithTime) {
            if (AppSettings.time24h) {
                return formatDateTime(dateTime);
            } else {
                return formatDateTimeAmPm(dateTime);
            }
        }
        return formatDate(dateTime);
    }

    public static String formatLongDate(long date) {
        return longDateFormat.format(new Date(date));
    }

    /**
     * Reads only the first eight digits, so both a date key and a 12-digit date-time key work; any
     * time digits are dropped and the result follows yyyy MMM d.
     */
    public static String formatDateKey(long dateTimeKey) {
        String key = String.valueOf(dateTimeKey);
        int year = Integer.parseInt(key.substring(0, 4));
        int month = Integer.parseInt(key.substring(4, 6)) - 1;
        int day = Integer.parseInt(key.substring(6, 8));
        calendar.set(year, month, day);
        return longDateFormat.format(calendar.getTimeInMillis());
    }

    /**
     * The hour is not zero-padded but the minute is, so 9 hours and 5 minutes gives "9:05";
     * Locale.US keeps the minute digits ASCII.
     */
    public static String formatTime(long dateTime) {
        calendar.setTimeInMillis(dateTime);
        return calendar.get(Calendar.HOUR_OF_DAY) + ":" + String.format(Locale.US, "%02d", calendar.get(Calendar.MINUTE));
    }

    /**
     * Needs at least twelve digits: an 8-digit date key throws StringIndexOutOfBoundsException at
     * the hour slice. Fields are read in the Calendar's time zone.
     */
    public static long parseDateTimeKey(long dateTimeKey) {
        String key = String.valueOf(dateTimeKey);
        int year = Integer.parseInt(key.substring(0, 4));
        int month = Integer.parseInt(key.substring(4, 6)) - 1;
        int day = Integer.parseInt(key.substring(6, 8));
        int hour = Integer.parseInt(key.substring(8, 10));
        int minute = Integer.parseInt(key.substring(10, 12));
        calendar.set(year, month, day, hour, minute, 0);
        // The six-argument set does not touch milliseconds, so without this line the result would
        // carry whatever milliseconds the shared Calendar held before.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Zero means the current moment. The yyyyMMdd result fits in an int, since eight digits stay
     * at or below 99991231.
     */
    public static int toDateKey(long dateTime) {
        if (dateTime == 0L) {
            dateTime = new Date().getTime();
        }
        return Integer.parseInt(dayFormat.format(dateTime));
    }

    /**
     * An instant 42.317 seconds past a minute loses both the 42 seconds and the 317 milliseconds.
     */
    public static long truncateToMinute(long dateTime) {
        calendar.setTimeInMillis(dateTime);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The second test catches a media content URI embedded percent-encoded inside another URI
     * string, where "://" appears as "%3A%2F%2F".
     */
    public static boolean isMediaUri(String uri) {
        return uri.startsWith("content://media")
                || uri.contains("content%3A%2F%2Fmedia");
    }

    public static boolean isContentUri(String path) {
        return path.startsWith("content://");
    }

    /**
     * True for any content URI except those of external media and of the downloads provider.
     */
    public static boolean isUserContentUri(String path) {
        return path.startsWith("content://")
                && !path.startsWith("content://media/external")
                && !path.startsWith("content://com.android.providers.downloads");
    }

    /**
     * Zero means now. With time the yyyyMMddHHmm form has twelve digits, beyond int range, hence
     * the long; without time the value equals toDateKey's.
     */
    public static long toKey(long date, boolean withTime) {
        if (date == 0L) {
            date = new Date().getTime();
        }
        SimpleDateFormat format = withTime ? minuteFormat : dayFormat;
        return Long.parseLong(format.format(date));
    }

    public static String formatDateTime(long dateTime) {
        return dateTimeFormat.format(dateTime);
    }

    public static boolean isMediaOrDownloadUri(String path) {
        return isMediaUri(path)
                || path.startsWith("content://com.android.providers.downloads");
    }

    /**
     * Runs the listed steps from the end of the list to the start, so the last entry runs first.
     * Step 0 rebuilds the database with one default category and marks it empty; steps 1 to 4
     * create storage directories. The result is false if any directory step failed; step 0 never
     * changes it, other values are ignored, and an empty list returns true.
     */
    public static boolean deleteData(Context context, List<Integer> list) {
        boolean success = true;
        for (int i = list.size() - 1; i >= 0; i--) {
            int step = list.get(i);
            if (step == 0) {
                QuoteDatabase database = QuoteDatabase.getInstance(context);
                database.resetDatabase(context);
                AppSettings.markDbEmpty(context, true);
                String name = context.getString(R.string.default_cat_0);
                database.saveCategory(new Category(name, 0, 20));
                // Reloaded after the default category is saved, so the cache lists it.
                QuoteCache.load(database);
                AppSettings.dbEmptyNotified = true;
                AppSettings.isDbEmpty = true;
                continue;
            }
            if (step == 1) {
                // The &= operator still evaluates each call after a failure, so later directory
                // steps run regardless.
                success &= FileUtils.createDir(context, null);
                success &= FileUtils.createNoMediaFile(context);
            }
            if (step == 2) {
                success &= FileUtils.createDir(context,
                        context.getString(R.string.saved_notes_dir));
            }
            if (step == 3) {
                success &= FileUtils.createDir(context, "thumbs");
            }
            if (step == 4) {
                success &= FileUtils.createTempDir(context);
            }
        }
        return success;
    }

    /**
     * Counter for API levels below the branch that uses View.generateViewId: it counts down from
     * 0xFFFFFF and restarts there on reaching 0, so fallback ids stay within 1 to 0xFFFFFE.
     */
    private static final AtomicInteger viewIdCounter = new AtomicInteger(0xFFFFFF);
    public static int newViewId() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            return View.generateViewId();
        } else {
            int id = viewIdCounter.decrementAndGet();
            if (id == 0) {
                viewIdCounter.set(0xFFFFFF);
                id = viewIdCounter.decrementAndGet();
            }
            return id;
        }
    }

    /**
     * A larger present date gives the newer string, a smaller one older, equal ones same;
     * compareCounts orders the same way with its own labels.
     */
    public static String compareDates(Context context, long datePresent, long dateFuture) {
        return datePresent > dateFuture
                ? context.getString(R.string.newer)
                : (datePresent < dateFuture
                ? context.getString(R.string.older) : context.getString(R.string.same));
    }

    public static String compareCounts(Context context, int countPresent, int countFuture) {
        return countPresent > countFuture
                ? context.getString(R.string.backup_more)
                : (countPresent < countFuture ?
                context.getString(R.string.less) : context.getString(R.string.same));
    }

    public static String formatDate(long timeInMillis) {
        return dateFormat.format(timeInMillis);
    }

    public static boolean isAtLeastTen(int number) {
        return number >= 10;
    }

    /**
     * Returns the abbreviated month name of the Calendar's date in the locale chosen by
     * initFormats.
     */
    public static String formatMonth(Calendar sundayOfFirstWeek) {
        return monthFormat.format(sundayOfFirstWeek.getTime());
    }

    /**
     * The separator is matched as literal text and empty parts are kept at both ends and between
     * adjacent separators: splitString(",a,,b,", ",") yields "", "a", "", "b", "". An empty input
     * gives a single empty string.
     */
    public static List<String> splitString(String full, String separator) {
        List<String> list = new ArrayList<>();

        String part;
        int index = full.indexOf(separator);
        while (index >= 0) {
            if (index > 0) {
                part = full.substring(0, index);
                list.add(part);
            } else {// it starts with the separator
                list.add("");
            }
            // When the separator ends the string the remainder becomes empty, so the final add
            // records a trailing empty part.
            if (full.length() > (index + separator.length())) {
                full = full.substring(index + separator.length());
            } else {
                full = "";
            }
            index = full.indexOf(separator);
        }
        list.add(full);

        return list;
    }

    /**
     * Queries the content resolver for name columns and keeps the first non-empty one in column
     * order; below Android Q the DATA path is tried first and trimmed to its last segment. A query
     * that throws IllegalArgumentException or SecurityException, no rows, or only empty values
     * fall back to parsing the URI string with getFileNameFromPath.
     */
    public static String getDisplayName(Context context, Uri uri) {
        String name = null;
        Cursor cursor;
        String[] columns = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new String[]{MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.TITLE}
                : new String[]{MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.TITLE};
        try {
            cursor = context.getContentResolver().query(uri, columns, null, null, null);
        } catch (IllegalArgumentException | SecurityException e) {
            cursor = null;
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                for (String colName : columns) {
                    int index = cursor.getColumnIndex(colName);
                    if (index > -1) {
                        name = cursor.getString(index);
                        if (name != null && name.contains("/")) {
                            name = name.substring(name.lastIndexOf("/") + 1);
                        }
                    }
                    if (name != null && !name.isEmpty()) {
                        break;
                    }
                }
            }

            cursor.close();
        }
        if (name == null || name.isEmpty()) {
            name = getFileNameFromPath(uri.toString());
        }
        return name;
    }

    /**
     * Drops a trailing slash, takes the text after the last slash, percent-decodes it, then keeps
     * what follows the last ':' and after that the last '/'. For example
     * ".../primary%3ADocs%2Fa+b.txt" decodes to "primary:Docs/a+b.txt" and yields "a+b.txt".
     */
    public static String getFileNameFromPath(String fullPath) {
        String name;
        if (fullPath.endsWith("/")) {
            fullPath = fullPath.substring(0, fullPath.length() - 1);
        }
        name = fullPath.substring(fullPath.lastIndexOf("/") + 1);
        try {
            // A plus sign is a plus in a path, not an encoded space.
            name = URLDecoder.decode(name.replace("+", "%2B"), "UTF-8");
            if (name.contains(":")) {
                name = name.substring(name.lastIndexOf(":") + 1);
            }
            if (name.contains("/")) {// a sub directory?
                name = name.substring(name.lastIndexOf("/") + 1);
            }
        } catch (UnsupportedEncodingException e) {
            // Fallback that handles only encoded spaces and encoded slashes by hand.
            name = name.replace("%20", " ");
            if (name.contains("%2F")) {// a sub directory?
                name = name.substring(name.lastIndexOf("%2F") + 3);
            }
        } catch (IllegalArgumentException ignored) {
            // malformed escape: keep the name as it is
        }
        return name;
    }

    // the input string will look like "fontFamily|size|color|weight|shadow|alignment"
    public static void applyStyle(Context context, String style, TextView textView) {
        // Offset 0 means full size, and alignment is applied when present.
        applyStyleWithOffset(context, style, textView, 0);
    }

    /**
     * Splits the style into font, size step, palette color index, typeface style, shadow and an
     * optional alignment at index 5; at least five parts are required. The offset is subtracted
     * from the size step, and any non-zero offset also skips alignment.
     */
    public static void applyStyleWithOffset(Context context, String style, TextView textView, int offset) {
        if (style == null || style.isEmpty()) {
            return;
        }
        String[] parts = style.split("\\|");
        String fontFamily = parts[0];
        int fontWeight = Integer.parseInt(parts[3]);
        // The weight number is passed as the Typeface style int, such as bold or italic.
        textView.setTypeface(getTypeface(context, fontFamily), fontWeight);

        int textSize = Integer.parseInt(parts[1]) - offset;
        // Pixel size is textSp1Size times (step + 17): size step 3 with offset 1 gives 19 ×
        // textSp1Size.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.textSp1Size * (textSize + 17));

        textView.setTextColor(ColorPalette.getColorAt(Integer.parseInt(parts[2])));

        // shadow// shadow color;shadow style
        String shadowDef = parts[4];
        // A shadow part starting with '-' clears any shadow; otherwise it reads
        // "colorIndex;sizeIndex", and sizeIndex must be 0 to 2 to index shadowOffsets and
        // shadowScales.
        if (shadowDef.charAt(0) == '-') {
            textView.setShadowLayer(0f, 0f, 0f, 0);
        } else {
            String[] shadow = shadowDef.split(";");
            int shadowColor = Integer.parseInt(shadow[0]);
            int shadowSize = Integer.parseInt(shadow[1]);
            // Size index 1 with size step 10 gives offset 1 and radius 1 + 6 × 10 / 30 = 3; a step
            // of 0 or below keeps the radius at 1.
            float shadowOffset = shadowOffsets[shadowSize];

            // shadow radius is scaled with font size
            float shadowRadius = textSize > 0
                    ? (1f + shadowScales[shadowSize] * textSize / 30f)
                    : 1f;
            textView.setShadowLayer(shadowRadius, shadowOffset, shadowOffset,
                    ColorPalette.getColorAt(shadowColor));
        }

        // alignment
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && offset == 0 && parts.length > 5) {
            // Runs only on API 17 or later, with offset 0 and a sixth part: view-start aligns to
            // start, view-end to end, any other value centers, and every case sits at the bottom.
            int alignment = Integer.parseInt(parts[5]);
            textView.setTextAlignment(alignment);
            if (alignment == View.TEXT_ALIGNMENT_VIEW_START) {
                textView.setGravity(Gravity.START | Gravity.BOTTOM);
            } else if (alignment == View.TEXT_ALIGNMENT_VIEW_END) {
                textView.setGravity(Gravity.END | Gravity.BOTTOM);
            } else {
                textView.setGravity(Gravity.CENTER | Gravity.BOTTOM);
            }
        }
    }

    /**
     * Same parsing as applyStyleWithOffset but without a size offset or alignment; text size,
     * shadow offset and shadow radius are all multiplied by scale. Size step 3 at scale 0.5 gives
     * 10 × textSp1Size, and shadow index 0 gives offset 1 and radius 0.5 × (1 + 10 × 3 / 30) = 1.
     */
    public static void applyStyleScaled(Context context, String style, TextView textView, float scale) {
        if (style == null || style.isEmpty()) {
            return;
        }
        String[] parts = style.split("\\|");
        String fontFamily = parts[0];
        int fontWeight = Integer.parseInt(parts[3]);

        textView.setTypeface(getTypeface(context, fontFamily), fontWeight);

        int textSize = Integer.parseInt(parts[1]);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                AppSettings.textSp1Size * (textSize + 17) * scale);

        textView.setTextColor(ColorPalette.getColorAt(Integer.parseInt(parts[2])));

        // shadow// shadow color;shadow style
        String shadowDef = parts[4];
        if (shadowDef.charAt(0) == '-') {
            textView.setShadowLayer(0f, 0f, 0f, 0);
        } else {
            String[] shadow = shadowDef.split(";");
            int shadowColor = Integer.parseInt(shadow[0]);
            int shadowSize = Integer.parseInt(shadow[1]);
            float shadowOffset = scale * shadowOffsets[shadowSize];

            // shadow radius is scaled with font size
            float shadowRadius = scale * (textSize > 0
                    ? (1f + shadowScales[shadowSize] * textSize/ 30f)
                    : 1f);
            textView.setShadowLayer(shadowRadius, shadowOffset, shadowOffset,
                    ColorPalette.getColorAt(shadowColor));
        }
    }

    /**
     * Indexed by the shadow size from the style string; a higher index gives a smaller offset and
     * slower radius growth with text size.
     */
    public static float[] shadowOffsets = new float[]{2f, 1f, .2f};
    public static float[] shadowScales = new float[]{10f, 6f, 3f};

    /**
     * Keys "0" to "5" hold the built-in and layout-provided fonts; any other name is resolved once
     * as a font resource, and its result, fallback included, is cached under that name.
     */
    private static HashMap<String, Typeface> fontCache = new HashMap<>();

    /**
     * Fills only an empty cache; the custom fonts are read back from TextViews of an inflated
     * layout that carry them.
     */
    static void loadFonts(Context context) {
        if (fontCache.isEmpty()) {
            fontCache.put("0", Typeface.SANS_SERIF);
            fontCache.put("1", Typeface.SERIF);
            fontCache.put("2", Typeface.MONOSPACE);

            // a trick to retrieve the Typeface of our custom fonts
            View layout = View.inflate(context, R.layout.absurd_text_font, null);
            fontCache.put("3", ((TextView) layout.findViewById(R.id.font_serif_mono))
                    .getTypeface());
            fontCache.put("4", ((TextView) layout.findViewById(R.id.font_casual)).getTypeface());
            fontCache.put("5", ((TextView) layout.findViewById(R.id.font_cursive)).getTypeface());
        }
    }

    public static Typeface getTypeface(Context context, String fontName) {
        if (fontCache.isEmpty()) {
            loadFonts(context);
        }

        // A name outside the preloaded keys is looked up as a font resource of that name; if that
        // throws NotFoundException or NullPointerException, sans serif is used instead.
        Typeface typeface = fontCache.get(fontName);
        if (typeface == null) {
            try {
                typeface = ResourcesCompat.getFont(context, context.getResources().getIdentifier(fontName, "font", context.getPackageName()));
            } catch (Resources.NotFoundException | NullPointerException e) {
                typeface = Typeface.SANS_SERIF;
            }
            fontCache.put(fontName, typeface);
        }
        return typeface;
    }

    /**
     * 0 maps to top, 2 to bottom and every other value to center vertical.
     */
    public static int alignmentToGravity(int alignment) {
        return alignment == 0 ? Gravity.TOP : (alignment == 2 ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL);
    }

}
