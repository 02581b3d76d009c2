/*
 * Holds the app's settings and runtime state in static fields. loadSettings loads them once per
 * process from the default SharedPreferences, and setters keyed by small integer codes write
 * changes back. loadSettings must run before most other members, because it fills
 * purchasedProducts, installationDate, the resource arrays and the pixel sizes that the getters,
 * getSupportCode and getTextSizeSp read. The save methods update the static field and the
 * preference together through apply, so later reads in the same process see the new value at once.
 * Purchase flags come from stored tokens, and bundle products switch on their parts. Backup
 * scheduling combines the stored frequency, the last backup time and the network state that
 * refreshNetworkState records.
 */
package com.belrafen.quotepad.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.belrafen.quotepad.QuoteDatabase;
import com.belrafen.quotepad.R;
import com.belrafen.quotepad.model.ColorPalette;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AppSettings {

    static String logTag = "Quotepad";

    //query filters
    static String posterFilter = "isPoster = 1";
    /**
     * Condition strings for query filters; the package-private posterFilter is exposed through
     * getPosterFilter.
     */
    public static String starFilter = "star = 1";

    //random quote filter
    public static int randomFilter;
    /**
     * randomFilterCatIds is set through saveStringSetting key 2, while randomFilter goes through
     * saveIntSetting key 2.
     */
    public static String randomFilterCatIds;

    //sharing
    public static int shareFormat;
    public static boolean shareWatermark = true;
    public static boolean shareTags = true;
    public static boolean keepCopyShots;

    //database state
    public static boolean isDbEmpty, dbEmptyNotified;
    public static boolean pendingStarFilter, legacyMode;
    /**
     * Read in loadSettings and changed through saveBooleanSetting key 12.
     */
    public static boolean restoreDB;

    //dates and rating
    public static Integer installationDate, todayDate;
    /**
     * A rateDate of 0 means no rating reminder is scheduled, since ratePromptDue requires a
     * positive value. installationDate above stays null until loadSettings assigns it, and that
     * null check is what limits loading to one run per process.
     */
    private static int rateDate;
    public static int lastRating;
    /**
     * Stored under the key "ldata" and incremented at the end of each full loadSettings run.
     */
    public static long launchCount;
    public static boolean ratePromptDue, ratePromptPending;
    public static boolean showWelcome, showDamapioWarning, showUpdatesGreenWarning;

    //text sizes and offsets
    private static float[] textSizes = null;
    /**
     * textSizes and textOffsets are filled on first use by getTextSizeSp and getTextOffset.
     */
    private static int[] textOffsets = null;
    private static float density;
    public static float textSizeReduction;
    public static float textSp1Size;
    public static int textSp14Size, textSp15Size, textSp16Size, textSp17Size, textSp28Size;
    public static int dp1Size, dp2Size, dp3Size, dp4Size, dp5Size, dp6Size, dp10Size, dp12Size, dp14Size, dp15Size;
    public static int catContainerMargin;
    public static int posterIntFilter;

    //theme and language
    public static int colorScheme;
    /**
     * colorScheme is passed straight to AppCompatDelegate.setDefaultNightMode, so 1 and 2
     * correspond to MODE_NIGHT_NO and MODE_NIGHT_YES. isDarkTheme is derived from it in
     * updateDarkMode.
     */
    public static boolean isDarkTheme;
    /**
     * Style resource id last applied; resolveThemeColorForTheme restores the context to this id.
     */
    public static int theme;
    public static String langCode, country;
    /**
     * Position of langCode in R.array.config_lang_codes; left unchanged when the code is not
     * listed.
     */
    public static int langIndex;
    public static int grayColor, hintColor, accentColor;

    //home filtering and sorting
    public static int filterOrderBy;
    /**
     * Display labels and query values for home sorting, both indexed by filterOrderBy.
     */
    private static String[] orderByOptions;
    private static String[] orderByValues;
    public static int orderTagsBy = 0;
    private static String[] tagOrderQueries = null;
    public static String currentFilter = "";
    /**
     * After setTagList(false, list) both fields hold the same list object, so a change through one
     * is seen in the other.
     */
    public static List<String> selectedTagNames = new ArrayList<>();
    public static List<String> selectedTagNamesAlt = new ArrayList<>();

    //backup
    public static boolean pendingRestore = false;
    public static boolean autoBackup;
    public static boolean backupDue = false;
    public static boolean backupPromptDue, backupDueSnapshot, firstBackup;
    /**
     * Epoch milliseconds of the last automatic backup, persisted under "lastAutobackupDBdate".
     */
    public static long lastAutobackupDate;
    public static boolean wifiOnlyBackup = true;
    /**
     * Written only by refreshNetworkState; canBackupOnNetwork reads these flags without refreshing
     * them.
     */
    public static boolean networkConnected, wifiConnected;
    /**
     * Index into backupIntervals, where 0 is one hour, 1 six hours and 2 one day; loadSettings
     * defaults it to 2.
     */
    public static int backupFreqOption;
    public static String[] backupFreqLabels;
    /**
     * Created on first need in loadAutoBackupState; checkAutoBackup reads it without creating it.
     */
    private static long[] backupIntervals = null;
    public static boolean deleteOldVersionBackup = true;
    public static boolean backupBlocked = false, backupAttempted = false, backupRetry = false;
    public static boolean useOldBackupSystem;

    //purchases
    public static boolean searchPurchased, backupPurchased, pack1Purchased, supportPurchased;
    public static boolean sharePurchased, colorsPurchased, pack2Purchased;
    public static boolean onlinePicturesPurchased = true, textStylesPurchased = false;
    public static boolean needsValidatePurchases, verifyPremium, purchasesFlag;
    /**
     * Null until loadSettings or resetPurchases creates it. It can hold duplicates because
     * addPurchase adds without checking.
     */
    private static List<String> purchasedProducts;
    /**
     * The order matters to getSupportCode, which encodes the index of the first key found among
     * the purchases.
     */
    public static String[] purchaseKeys = new String[]{"p_qp_support", "p_qp_pack3", "p_qp_pack2", "p_qp_pack1", "p_qp_backup", "p_qp_search",
            "p_qp_colors", "p_qp_share", "p_qp_online_pictures", "p_qp_text_styles"};
    public static HashMap<String, String> purchaseTokens = new HashMap<>(8);

    //fonts and styles
    public static List<String> fontNames = new ArrayList<>();
    /**
     * Once loaded, both font lists are fixed-size Arrays.asList views, so adding or removing
     * entries throws UnsupportedOperationException.
     */
    public static List<String> fontNamesRef = new ArrayList<>();
    /**
     * Pipe-separated style strings; the upgrade step in loadSettings pads any with fewer than six
     * fields.
     */
    public static String quoteStyle, authorStyle, posterQuoteStyle, posterAuthorStyle, titleStyleList, authorStyleList;

    //notes, images and storage
    public static int dateInputFormat;
    public static boolean warningFirstImage, firstFilePermitsExplanation, useListStyles, showHintFlag;
    public static boolean showNoteDate, showDateWithTime, time24h;
    public static boolean isAndroid11Plus, clonePhotos, warningFirstImageAndroid11, saveThumbs;
    public static boolean useTagSuggestions, needsMediaNames, isAndroid10Plus, warningStorageRestrictions;


    /**
     * Only a true argument has an effect: it sets both flags and persists "isDBEmpty". A false
     * argument leaves memory and preferences untouched.
     */
    static void markDbEmpty(Context context, boolean empty) {
        if (empty) {
            isDbEmpty = true;
            dbEmptyNotified = true;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("isDBEmpty", true);
            editor.apply();
        }
    }

    /**
     * Maps a numeric key to one field and one preference name. A key without a case, such as 1 or
     * 4, still applies an empty editor and changes nothing. Key 50 only persists its value. Key 22
     * reruns checkAutoBackup with the new frequency. getIntSetting reads back the same keys except
     * 22, 31 and 50.
     */
    public static void saveIntSetting(Context context, int key, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        switch (key) {
            case 2:
                randomFilter = value;
                editor.putInt("randomFilter", value);
                break;
            case 3:
                shareFormat = value;
                editor.putInt("shareFormat", value);
                break;
            case 5:
                filterOrderBy = value;
                editor.putInt("filterOrderBy", value);
                break;
            case 6:
                orderTagsBy = value;
                editor.putInt("orderTagsBy", value);
                break;
            case 7:
                colorScheme = value;
                editor.putInt("colorScheme", value);
                // Night mode is applied immediately (0 follows the system on API 29 and above, as
                // in init), then the dark flag and cached theme colors are recomputed.
                AppCompatDelegate.setDefaultNightMode(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && colorScheme == 0 ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM : colorScheme);
                updateDarkMode(context);
                break;
            case 22:
                backupFreqOption = value;
                editor.putInt("backupFreqOption", value);
                checkAutoBackup(context);
                break;
            case 31:
                dateInputFormat = value;
                editor.putInt("dateInputFormat", value);
                break;
            case 50:
                editor.putInt("jobIdAutoBackup", value);
                break;
            default:
                break;
        }
        editor.apply();
    }

    /**
     * Clears both prompt flags and stores a new rateDate computed from the current rateDate.
     * loadSettings moves rateDate to today when the prompt is due, so the offset normally counts
     * from today.
     */
    public static void scheduleRateReminder(Context context, int rating) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ratePromptDue = false;
        ratePromptPending = false;
        // Math.random() * 5.0 truncates to 0..4, so the base offset is 30 to 34.
        int days = (int) (Math.random() * 5.0) + 30;
        // A rating above 1 adds lastRating * 15 plus 0..19, using the stored lastRating rather
        // than the argument. For example, with a base of 32, lastRating 3 and a random part of 10,
        // the offset is 32 + 45 + 10 = 87.
        int delay = rating > 1 ? days + (lastRating * 15 + (int) (Math.random() * 20.0)) : days;
        editor.putInt("rateDate", AppUtils.shiftDateKey(rateDate, delay, 0));
        editor.apply();
    }

    /**
     * Returns true, and sets and persists the theme, only when themeId differs from the cached
     * theme; an equal id leaves the context untouched.
     */
    public static boolean applyTheme(Context context, int themeId) {
        boolean changed = themeId != theme;
        if (changed) {
            theme = themeId;
            context.setTheme(themeId);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt("theme", theme);
            editor.apply();
        }
        return changed;
    }

    //builds a short code describing purchases, language, usage and device
    public static String getSupportCode(Context context) {
        // Requires loadSettings to have run, since purchasedProducts, country and installationDate
        // must be non-null. The decimal form of installationDate also needs at least eight digits,
        // or substring throws.
        String code = "QPG34";
        if (!purchasedProducts.isEmpty()) {
            // 'C' remains when purchases exist but none matches purchaseKeys. Otherwise index + 68
            // is used, so the first key gives 'D' and the tenth gives 'M'.
            char productCode = 'C';
            for (int index = 0; index < purchaseKeys.length; index++) {
                if (purchasedProducts.contains(purchaseKeys[index])) {
                    productCode = (char) (index + 1 + 67);
                    break;
                }
            }
            code = code + "P2" + productCode;
        }
        // The device country is preferred; when it is empty, the default language is uppercased so
        // the arithmetic below works on capital letters.
        String lang = country;
        if (lang.isEmpty()) {
            lang = Locale.getDefault().getLanguage();
            if (!lang.isEmpty()) {
                lang = lang.toUpperCase();
            }
        }
        // Codes shorter than two characters add nothing. Each letter is shifted and then lowered
        // by 25 until it is at most 90. For example, "US" gives 'U' 85 + 85 = 170, then 145, 120,
        // 95, 70 = 'F', and 'S' 83 + 70 = 153, then 128, 103, 78 = 'N'.
        if (lang.length() > 1) {
            char firstChar = (char) (lang.charAt(0) + 85);
            while (firstChar > 90) {
                firstChar -= 25;
            }
            char secondChar = (char) (lang.charAt(1) + 70);
            while (secondChar > 90) {
                secondChar -= 25;
            }
            code = code + firstChar;
            code = code + secondChar;
        }
        // With an installationDate of 12345678, the characters at indexes 4–5, "56", become
        // (char)(56 + 65) = 'y'. Index 3, "4", is appended as is. Indexes 6–7, "78", give 78 + 42
        // = 120.
        String installDate = String.valueOf(installationDate);
        code = code + (char) (Integer.parseInt(installDate.substring(4, 6)) + 65);
        code = code + installDate.substring(3, 4);
        code = code + (Integer.parseInt(installDate.substring(6, 8)) + 42);
        // lastRating maps to 9 - 2 * rating, so 0 gives 9 and 4 gives 1.
        code = code + (9 - lastRating * 2);
        int noteCount = (int) QuoteDatabase.getInstance(context).countNotes();
        // Counts of 0 and 1 are appended unchanged. Larger counts fall into buckets 2 to 9 with
        // upper bounds 3, 5, 10, 20, 50, 100 and 500, plus one for anything above; for example, 42
        // notes gives 6.
        if (noteCount >= 2) {
            if (noteCount <= 3) {
                noteCount = 2;
            } else if (noteCount <= 5) {
                noteCount = 3;
            } else if (noteCount <= 10) {
                noteCount = 4;
            } else if (noteCount <= 20) {
                noteCount = 5;
            } else if (noteCount <= 50) {
                noteCount = 6;
            } else if (noteCount <= 100) {
                noteCount = 7;
            } else if (noteCount <= 500) {
                noteCount = 8;
            } else {
                noteCount = 9;
            }
        }
        code = code + noteCount;
        // The same buckets apply to launches. loadSettings has already counted the current run, so
        // subtracting 1 leaves the earlier launches, and values under 2 are appended unchanged.
        int launches = (int) launchCount - 1;
        code = code + (launches < 2 ? launches
                : launches <= 3 ? 2
                : launches <= 5 ? 3 : launches <= 10 ? 4 : launches <= 20 ? 5 : launches <= 50 ? 6 : launches <= 100 ? 7 : launches <= 500 ? 8 : 9);
        // The API level plus 11 ends the code; for example, API 33 appends "44".
        return code + (Build.VERSION.SDK_INT + 11);
    }

    //tells whether the network allowed for backups is connected
    public static boolean canBackupOnNetwork() {
        // Uses the flags from the last refreshNetworkState call, and with wifiOnlyBackup only
        // Wi-Fi counts. It also sets backupBlocked, so a call while a network is available clears
        // an earlier block.
        boolean available = networkConnected;
        if (wifiOnlyBackup) {
            available = wifiConnected;
        }
        backupBlocked = !available;
        return available;
    }

    /**
     * Reloads the strings that depend on the current locale; setAppLocale calls it after changing
     * the configuration so labels and font names follow the new language.
     */
    private static void loadLocalizedArrays(Context context) {
        orderByOptions = context.getResources().getStringArray(R.array.option_texts_orderby);
        backupFreqLabels = context.getResources().getStringArray(R.array.backup_freq_labels);
        fontNames = Arrays.asList(context.getResources().getStringArray(R.array.font_names_display));
    }

    //reads and stores the settings in variables
    public static void loadSettings(Context context) {
        // Later calls in the same process skip everything, because installationDate is assigned
        // further down in this block.
        if (installationDate == null) {
            isAndroid10Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            isAndroid11Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
            ColorPalette.loadColors(context);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            country = Locale.getDefault().getCountry();
            langCode = preferences.getString("langCode", "");
            // A stored langCode means a language was chosen in the app, and only then is the app
            // locale forced. Otherwise the system language is used as is, cut at any underscore.
            boolean langNotSet = langCode.isEmpty();
            if (langNotSet) {
                langCode = Locale.getDefault().getLanguage();
                int index = langCode.indexOf("_");
                if (index > 0) {
                    langCode = langCode.substring(0, index);
                }
            }
            // langIndex keeps its previous value, 0 on the first run, when langCode is not in
            // config_lang_codes.
            String[] langCodes = context.getResources().getStringArray(R.array.config_lang_codes);
            for (int i = 0; i < langCodes.length; i++) {
                if (langCode.equals(langCodes[i])) {
                    langIndex = i;
                    break;
                }
            }
            if (!langNotSet) {
                setAppLocale(context, langCode);
            }
            restoreDB = preferences.getBoolean("restoreDB", false);
            QuoteDatabase database = QuoteDatabase.getInstance(context);
            QuoteCache.load(database);
            AppUtils.initFormats();
            // noteCount feeds the rating schedule below.
            long noteCount = database.countNotes();
            todayDate = AppUtils.toDateKey(0L);
            installationDate = preferences.getInt("installationDate", 0);
            showWelcome = preferences.getBoolean("showWelcome", true);
            launchCount = preferences.getLong("ldata", 0L);
            int lastUpDate = preferences.getInt("lastUpDate", 0);
            // An installationDate of 0 marks a first run. Today is stored, and lastUpDate is set
            // to 34, so none of the upgrade steps below run for a new install.
            if (installationDate.intValue() == 0) {
                installationDate = todayDate;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("installationDate", installationDate);
                editor.putInt("lastUpDate", 34);
                editor.apply();
                lastUpDate = 34;
            }

            //theme and colors
            colorScheme = preferences.getInt("colorScheme", 1);
            context.setTheme(theme = preferences.getInt("theme", R.style.AppTheme));
            // Night mode is changed only on the main thread, while updateDarkMode still runs on
            // any thread and reads the configuration's uiMode.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && colorScheme == 0) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                } else {
                    AppCompatDelegate.setDefaultNightMode(colorScheme);
                }
            }
            updateDarkMode(context);
            grayColor = ContextCompat.getColor(context, R.color.colorGris);
            hintColor = ContextCompat.getColor(context, R.color.textHintDialog);

            //purchases
            purchasedProducts = new ArrayList<>();
            needsValidatePurchases = preferences.getBoolean("needsValidatePurchases", false);
            // When validation was requested, resetPurchases clears every flag and no token is
            // loaded; verifyPremium asks for a fresh check instead.
            if (needsValidatePurchases) {
                resetPurchases();
                verifyPremium = true;
            } else {
                String supportToken = preferences.getString("p_qp_support", "");
                supportPurchased = !supportToken.isEmpty();
                purchaseTokens.put("p_qp_support", supportToken);
                if (supportPurchased) {
                    purchasedProducts.add("p_qp_support");
                }
                String pack2Token = preferences.getString("p_qp_pack2", "");
                pack2Purchased = !pack2Token.isEmpty();
                purchaseTokens.put("p_qp_pack2", pack2Token);
                if (pack2Purchased) {
                    purchasedProducts.add("p_qp_pack2");
                }
                String pack1Token = preferences.getString("p_qp_pack1", "");
                pack1Purchased = !pack1Token.isEmpty();
                purchaseTokens.put("p_qp_pack1", pack1Token);
                if (pack1Purchased) {
                    purchasedProducts.add("p_qp_pack1");
                }
                String searchToken = preferences.getString("p_qp_search", "");
                // Search, backup, share and colors are also granted by support, pack2 or pack1.
                // Online pictures and text styles further down are granted only by support or
                // pack2, not by pack1.
                searchPurchased = supportPurchased || pack2Purchased || pack1Purchased || !searchToken.isEmpty();
                purchaseTokens.put("p_qp_search", searchToken);
                if (searchPurchased) {
                    purchasedProducts.add("p_qp_search");
                }
                String backupToken = preferences.getString("p_qp_backup", "");
                backupPurchased = supportPurchased || pack2Purchased || pack1Purchased || !backupToken.isEmpty();
                purchaseTokens.put("p_qp_backup", backupToken);
                if (backupPurchased) {
                    purchasedProducts.add("p_qp_backup");
                }
                String shareToken = preferences.getString("p_qp_share", "");
                sharePurchased = supportPurchased || pack2Purchased || pack1Purchased || !shareToken.isEmpty();
                purchaseTokens.put("p_qp_share", shareToken);
                if (sharePurchased) {
                    purchasedProducts.add("p_qp_share");
                }
                String colorsToken = preferences.getString("p_qp_colors", "");
                colorsPurchased = supportPurchased || pack2Purchased || pack1Purchased || !colorsToken.isEmpty();
                purchaseTokens.put("p_qp_colors", colorsToken);
                if (colorsPurchased) {
                    purchasedProducts.add("p_qp_colors");
                }
                String onlinePicturesToken = preferences.getString("p_qp_online_pictures", "");
                onlinePicturesPurchased = supportPurchased || pack2Purchased || !onlinePicturesToken.isEmpty();
                purchaseTokens.put("p_qp_online_pictures", onlinePicturesToken);
                if (onlinePicturesPurchased) {
                    purchasedProducts.add("p_qp_online_pictures");
                }
                String textStylesToken = preferences.getString("p_qp_text_styles", "");
                textStylesPurchased = supportPurchased || pack2Purchased || !textStylesToken.isEmpty();
                purchaseTokens.put("p_qp_text_styles", textStylesToken);
                if (textStylesPurchased) {
                    purchasedProducts.add("p_qp_text_styles");
                }
            }

            //rating
            lastRating = preferences.getInt("lastRating", 0);
            rateDate = preferences.getInt("rateDate", 0);
            // A value under the legacy "rateReminderDate" key is moved to "rateDate". It is never
            // set earlier than AppUtils.shiftDateKey(0, 3, 0).
            if (rateDate == 0 && (rateDate = preferences.getInt("rateReminderDate", 0)) > 0) {
                rateDate = Math.max(AppUtils.shiftDateKey(0, 3, 0), AppUtils.shiftDateKey(rateDate, 5, 0));
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("rateDate", rateDate);
                editor.apply();
            }
            // With no date stored, a reminder is scheduled only when there are more than ten notes
            // or any purchase. Otherwise rateDate stays 0 and no prompt becomes due.
            if (rateDate == 0 && (noteCount > 10L || !purchasedProducts.isEmpty())) {
                rateDate = AppUtils.shiftDateKey(0, 5, 0);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("rateDate", rateDate);
                editor.apply();
            }
            showDamapioWarning = preferences.getBoolean("showDamapioWarning", false);

            //upgrades from older versions
            if (lastUpDate < 34) {
                SharedPreferences.Editor editor = preferences.edit();
                if (lastUpDate < 16) {
                    editor.putBoolean("deleteOldVersionBackup", backupPurchased);
                    showDamapioWarning = true;
                    editor.putBoolean("showDamapioWarning", true);
                }
                if (lastUpDate < 28) {
                    database.clearNullPaths();
                }
                if (lastUpDate < 29) {
                    database.refreshUriMediaNames(context);
                    quoteStyle = preferences.getString("defaultQuoteStyle", "0|0|1|2|-1;1|5");
                    authorStyle = preferences.getString("defaultAuthorStyle", "0|-2|2|1|-1;1|6");
                    posterQuoteStyle = preferences.getString("defaultPosterQuoteStyle", "0|0|10|0|1;1|5");
                    posterAuthorStyle = preferences.getString("defaultPosterAuthorStyle", "0|-2|10|1|1;2|6");
                    titleStyleList = preferences.getString("defaultTitleStyleList", "0|-1|2|0|-1;2|5");
                    authorStyleList = preferences.getString("defaultAuthorStyleList", "0|-2|2|1|-1;1|5");
                    // Style strings with fewer than six pipe-separated fields get a final field.
                    // "|5" goes to the quote, poster quote, title and author list styles, and "|6"
                    // to the author and poster author styles. For example, "0|0|1|2|-1;1" splits
                    // into five fields and becomes "0|0|1|2|-1;1|5".
                    if (quoteStyle.split("\\|").length < 6) {
                        quoteStyle = quoteStyle + "|5";
                    }
                    if (posterQuoteStyle.split("\\|").length < 6) {
                        posterQuoteStyle = posterQuoteStyle + "|5";
                    }
                    if (titleStyleList.split("\\|").length < 6) {
                        titleStyleList = titleStyleList + "|5";
                    }
                    if (authorStyleList.split("\\|").length < 6) {
                        authorStyleList = authorStyleList + "|5";
                    }
                    if (authorStyle.split("\\|").length < 6) {
                        authorStyle = authorStyle + "|6";
                    }
                    if (posterAuthorStyle.split("\\|").length < 6) {
                        posterAuthorStyle = posterAuthorStyle + "|6";
                    }
                    editor.putString("defaultQuoteStyle", quoteStyle);
                    editor.putString("defaultAuthorStyle", authorStyle);
                    editor.putString("defaultPosterQuoteStyle", posterQuoteStyle);
                    editor.putString("defaultPosterAuthorStyle", posterAuthorStyle);
                    editor.putString("defaultTitleStyleList", titleStyleList);
                    editor.putString("defaultAuthorStyleList", authorStyleList);
                }
                if (lastUpDate < 30) {
                    editor.putBoolean("needsMediaNames", true);
                    database.resetModifiedDates();
                }
                if (lastUpDate < 31) {
                    // This branch matches API 29 exactly.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                        editor.putBoolean("warningFirstImageAndroid11", true);
                        editor.putBoolean("clonePhotos", true);
                    }
                    if (isAndroid10Plus) {
                        editor.putBoolean("warningStorageRestrictions", true);
                    }
                }
                if (lastUpDate < 31) {
                    editor.putBoolean("showUpdatesGreenWarning", true);
                    lastRating = 0;
                    editor.putInt("lastRating", 0);
                }
                editor.putInt("lastUpDate", 34);
                // A reminder date already reached is replaced by a date derived from today through
                // AppUtils.shiftDateKey.
                if (rateDate > 0 && rateDate <= todayDate.intValue()) {
                    editor.putInt("rateDate", rateDate = AppUtils.shiftDateKey(todayDate.intValue(), 2, 0));
                }
                // After an upgrade, any purchase found leads to a persisted premium check.
                verifyPremium = !purchasedProducts.isEmpty();
                if (verifyPremium) {
                    editor.putBoolean("verifyPremium", true);
                }
                // apply updates the in-memory preferences before returning, so the reads further
                // down see the values written in this block, such as deleteOldVersionBackup,
                // needsMediaNames and clonePhotos.
                editor.apply();
            }
            // When the prompt is due, rateDate moves to today in memory only, so
            // scheduleRateReminder computes the next date from today.
            ratePromptDue = rateDate > 0 && todayDate.intValue() >= rateDate;
            if (ratePromptDue) {
                rateDate = todayDate;
            }

            //sharing and sorting
            randomFilter = 0;
            shareFormat = preferences.getInt("shareFormat", 0);
            shareTags = preferences.getBoolean("shareTags", true);
            shareWatermark = preferences.getBoolean("shareWatermark", true);
            keepCopyShots = preferences.getBoolean("keepCopyShots", false);
            filterOrderBy = preferences.getInt("filterOrderBy", 0);
            // orderByValues and tagOrderQueries are indexed by filterOrderBy and orderTagsBy, so
            // the stored indexes must stay within these resource arrays.
            orderByValues = context.getResources().getStringArray(R.array.option_values_orderby);
            orderTagsBy = preferences.getInt("orderTagsBy", 0);
            tagOrderQueries = context.getResources().getStringArray(R.array.tag_order_by_query);

            //generic density dependent sizes
            dp1Size = (int) context.getResources().getDimension(R.dimen.dp1);
            dp2Size = (int) context.getResources().getDimension(R.dimen.dp2);
            dp3Size = (int) context.getResources().getDimension(R.dimen.dp3);
            dp4Size = (int) context.getResources().getDimension(R.dimen.dp4);
            dp5Size = (int) context.getResources().getDimension(R.dimen.dp5);
            dp6Size = (int) context.getResources().getDimension(R.dimen.dp6);
            dp10Size = (int) context.getResources().getDimension(R.dimen.dp10);
            dp12Size = (int) context.getResources().getDimension(R.dimen.dp12);
            dp14Size = (int) context.getResources().getDimension(R.dimen.dp14);
            dp15Size = (int) context.getResources().getDimension(R.dimen.dp15);
            textSp1Size = context.getResources().getDimension(R.dimen.text_sp1);
            textSp14Size = (int) context.getResources().getDimension(R.dimen.text_sp14);
            textSp15Size = (int) context.getResources().getDimension(R.dimen.text_sp15);
            textSp16Size = (int) context.getResources().getDimension(R.dimen.text_sp16);
            textSp17Size = (int) context.getResources().getDimension(R.dimen.text_sp17);
            textSp28Size = (int) context.getResources().getDimension(R.dimen.text_sp28);

            //fonts and styles
            fontNamesRef = Arrays.asList(context.getResources().getStringArray(R.array.font_names_ref));
            // The style strings are read again here, so they include any padding written by the
            // upgrade step.
            quoteStyle = preferences.getString("defaultQuoteStyle", "0|0|1|2|-1;1|5");
            authorStyle = preferences.getString("defaultAuthorStyle", "0|-2|2|1|-1;1|6");
            posterQuoteStyle = preferences.getString("defaultPosterQuoteStyle", "0|0|10|0|1;1|5");
            posterAuthorStyle = preferences.getString("defaultPosterAuthorStyle", "0|-2|10|1|1;2|6");
            titleStyleList = preferences.getString("defaultTitleStyleList", "0|-1|2|0|-1;2|5");
            authorStyleList = preferences.getString("defaultAuthorStyleList", "0|-2|2|1|-1;1|5");

            //backup
            autoBackup = preferences.getBoolean("autoBackup", false);
            backupFreqOption = preferences.getInt("backupFreqOption", 2);
            deleteOldVersionBackup = preferences.getBoolean("deleteOldVersionBackup", false);
            backupPromptDue = false;
            loadAutoBackupState(context);
            backupDueSnapshot = backupPromptDue;
            preferences.getInt("jobIdAutoBackup", -1);
            firstBackup = preferences.getBoolean("firstBackup", true);
            // This prompt is raised after backupDueSnapshot was taken, so the snapshot does not
            // include it.
            if (backupPurchased && deleteOldVersionBackup) {
                backupPromptDue = true;
            }
            catContainerMargin = (int) context.getResources().getDimension(R.dimen.cat_container_margin);
            loadLocalizedArrays(context);

            //notes, images and storage
            showUpdatesGreenWarning = preferences.getBoolean("showUpdatesGreenWarning", false);
            warningFirstImage = preferences.getBoolean("warningFirstImage", true);
            firstFilePermitsExplanation = preferences.getBoolean("firstFilePermitsExplanation", true);
            useListStyles = preferences.getBoolean("useListStyles", false);
            dateInputFormat = preferences.getInt("dateInputFormat", 0);
            showNoteDate = preferences.getBoolean("showNoteDate", false);
            showDateWithTime = preferences.getBoolean("showDateWithTime", false);
            time24h = preferences.getBoolean("time24h", true);
            clonePhotos = preferences.getBoolean("clonePhotos", isAndroid10Plus);
            saveThumbs = preferences.getBoolean("saveThumbs", false);
            // On API 29 and above, warningFirstImage is forced off and the API-specific warning is
            // read instead.
            if (isAndroid10Plus) {
                warningFirstImageAndroid11 = preferences.getBoolean("warningFirstImageAndroid11", true);
                warningFirstImage = false;
            }
            warningStorageRestrictions = preferences.getBoolean("warningStorageRestrictions", false);
            useTagSuggestions = preferences.getBoolean("useTagSuggestions", true);
            needsMediaNames = preferences.getBoolean("needsMediaNames", false);
            // The old backup system defaults to on below API 23.
            useOldBackupSystem = preferences.getBoolean("useOldBackupSystem", Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
            SharedPreferences.Editor editor = preferences.edit();
            // The pre-increment stores a count that includes the current launch.
            editor.putLong("ldata", ++launchCount);
            editor.apply();
        }
    }

    /**
     * Clears the in-memory flags and list, then blanks each stored purchase token that is
     * non-empty; purchaseTokens keeps its entries.
     */
    public static void clearPurchases(Context context) {
        resetPurchases();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : purchaseKeys) {
            if (!preferences.getString(key, "").isEmpty()) {
                editor.putString(key, "");
            }
        }
        editor.apply();
    }

    /**
     * Sets rateDate from AppUtils.shiftDateKey(0, 2, 0), the same base loadSettings uses for new
     * schedules, and persists it. The prompt flags are left as they are.
     */
    public static void postponeRating(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("rateDate", rateDate = AppUtils.shiftDateKey(0, 2, 0));
        editor.apply();
    }

    public static boolean hasStoragePermission(Context context) {
        // On Android 10 and above this is always true without a permission check.
        return isAndroid10Plus || ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Works in memory only, leaving preferences and purchaseTokens untouched.
     * onlinePicturesPurchased, which starts true, becomes false as well.
     */
    public static void resetPurchases() {
        purchasedProducts = new ArrayList<>();
        searchPurchased = false;
        backupPurchased = false;
        pack1Purchased = false;
        supportPurchased = false;
        sharePurchased = false;
        colorsPurchased = false;
        pack2Purchased = false;
        onlinePicturesPurchased = false;
        textStylesPurchased = false;
    }

    /**
     * Keys 17, 25 and 40 ignore value and always write false, so they can only switch those flags
     * off. Keys 9, 10 and 14 persist without changing a field. Key 14 takes effect at the next
     * full loadSettings run, which happens once per process.
     */
    public static void saveBooleanSetting(Context context, int key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        switch (key) {
            case 4:
                keepCopyShots = value;
                editor.putBoolean("keepCopyShots", value);
                break;
            case 8:
                autoBackup = value;
                editor.putBoolean("autoBackup", value);
                break;
            case 9:
                editor.putBoolean("autoBackupSpOk", value);
                break;
            case 10:
                editor.putBoolean("autoBackupDbOk", value);
                break;
            case 11:
                firstBackup = value;
                editor.putBoolean("firstBackup", value);
                break;
            case 12:
                restoreDB = value;
                editor.putBoolean("restoreDB", value);
                break;
            case 14:
                editor.putBoolean("needsValidatePurchases", value);
                break;
            case 15:
                shareTags = value;
                editor.putBoolean("shareTags", value);
                break;
            case 16:
                shareWatermark = value;
                editor.putBoolean("shareWatermark", value);
                break;
            case 17:
                showWelcome = false;
                editor.putBoolean("showWelcome", false);
                break;
            case 18:
                verifyPremium = value;
                editor.putBoolean("verifyPremium", value);
                break;
            case 19:
                showDamapioWarning = value;
                editor.putBoolean("showDamapioWarning", value);
                break;
            case 21:
                wifiOnlyBackup = value;
                editor.putBoolean("wifiOnlyBackup", value);
                break;
            case 23:
                showUpdatesGreenWarning = value;
                editor.putBoolean("showUpdatesGreenWarning", value);
                break;
            case 24:
                // On API 30 and above the value goes to the Android 11 warning and the general
                // first-image warning is switched off; otherwise only the general warning is set.
                if (isAndroid11Plus) {
                    warningFirstImageAndroid11 = value;
                    editor.putBoolean("warningFirstImageAndroid11", value);
                    warningFirstImage = false;
                    editor.putBoolean("warningFirstImage", false);
                    break;
                }
                warningFirstImage = value;
                editor.putBoolean("warningFirstImage", value);
                break;
            case 25:
                firstFilePermitsExplanation = false;
                editor.putBoolean("firstFilePermitsExplanation", false);
                break;
            case 30:
                useListStyles = value;
                editor.putBoolean("useListStyles", value);
                break;
            case 32:
                showNoteDate = value;
                editor.putBoolean("showNoteDate", value);
                break;
            case 33:
                showDateWithTime = value;
                editor.putBoolean("showDateWithTime", value);
                break;
            case 34:
                time24h = value;
                editor.putBoolean("time24h", value);
                break;
            case 35:
                clonePhotos = value;
                editor.putBoolean("clonePhotos", value);
                break;
            case 36:
                warningFirstImageAndroid11 = value;
                editor.putBoolean("warningFirstImageAndroid11", value);
                break;
            case 37:
                saveThumbs = value;
                editor.putBoolean("saveThumbs", value);
                break;
            case 39:
                useTagSuggestions = value;
                editor.putBoolean("useTagSuggestions", value);
                break;
            case 40:
                warningStorageRestrictions = false;
                editor.putBoolean("warningStorageRestrictions", false);
                break;
            case 41:
                useOldBackupSystem = value;
                editor.putBoolean("useOldBackupSystem", value);
                break;
            case 51:
                deleteOldVersionBackup = value;
                editor.putBoolean("deleteOldVersionBackup", value);
                break;
            default:
                break;
        }
        editor.apply();
    }

    /**
     * Repeats the due check of loadAutoBackupState with the cached values and without reading
     * preferences. With option 1 and a last backup at time T, a backup is due after T + 6 hours.
     * If there is no network and no backup attempt yet, then from T + 6 hours + 3 days it also
     * sets backupBlocked and backupPromptDue.
     */
    public static void checkAutoBackup(Context context) {
        if (autoBackup) {
            try {
                long now = System.currentTimeMillis();
                long interval = backupIntervals[backupFreqOption];
                if (now > lastAutobackupDate + interval) {
                    backupDue = true;
                    refreshNetworkState(context);
                    if (!networkConnected && !backupAttempted && now > lastAutobackupDate + interval + TimeUnit.MILLISECONDS.convert(3L, TimeUnit.DAYS)) {
                        backupBlocked = true;
                        backupPromptDue = true;
                    }
                }
            } catch (Exception e) {
                //intervals not loaded yet or frequency option out of range
            }
        }
    }

    /**
     * Null before loadSettings; the shared array itself is returned.
     */
    public static String[] getOrderByOptions() {
        return orderByOptions;
    }

    public static void refreshNetworkState(Context context) {
        // Both flags are cleared first, so without the ACCESS_NETWORK_STATE permission or a
        // ConnectivityManager they stay false.
        networkConnected = false;
        wifiConnected = false;
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // Below API 28 the Wi-Fi flag comes from the Wi-Fi network's own state, even when
                // another network is active. From API 28, any active network counts as connected,
                // and Wi-Fi means the active network uses Wi-Fi transport.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    networkConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
                    NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (wifiInfo != null) {
                        wifiConnected = wifiInfo.isConnected();
                    }
                } else {
                    Network activeNetwork = connectivityManager.getActiveNetwork();
                    if (activeNetwork != null) {
                        networkConnected = true;
                        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                        if (networkCapabilities != null) {
                            wifiConnected = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the live list, so changes made by callers affect isPurchased and getSupportCode.
     */
    public static List<String> getPurchasedProducts() {
        return purchasedProducts;
    }

    /**
     * Requires loadSettings, and a filterOrderBy outside orderByValues throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getFilterOrderByValue() {
        return orderByValues[filterOrderBy];
    }

    public static void setLastRating(Context context, int rating) {
        lastRating = rating;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("lastRating", lastRating);
        editor.apply();
    }

    /**
     * Scheme 2 is always dark, 0 follows the night bit of the configuration's uiMode, and any
     * other value is light. Custom colors are reloaded only when the result changes; isDarkTheme
     * starts false, so the first call reloads them only when dark.
     */
    public static void updateDarkMode(Context context) {
        boolean wasDark = isDarkTheme;
        isDarkTheme = colorScheme == 2 || (colorScheme == 0
                && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        if (wasDark != isDarkTheme) {
            ColorPalette.loadCustomColors();
        }
    }

    /**
     * Returns an empty string before loadSettings has loaded the queries.
     */
    public static String getTagOrderQuery() {
        String[] queries = tagOrderQueries;
        return queries != null ? queries[orderTagsBy] : "";
    }

    /**
     * Two separate lists are created, so later edits to one do not reach the other. A null or
     * empty name leaves both lists empty.
     */
    public static void setSingleTag(String tagName) {
        selectedTagNames = new ArrayList<>();
        selectedTagNamesAlt = new ArrayList<>();
        if (tagName != null && !tagName.isEmpty()) {
            selectedTagNames.add(tagName);
            selectedTagNamesAlt.add(tagName);
        }
    }

    /**
     * Compares only the language part, ignoring case and country.
     */
    public static boolean isEnglishOrSpanish(Locale locale) {
        return locale.getLanguage().equalsIgnoreCase("en") || locale.getLanguage().equalsIgnoreCase("es");
    }

    /**
     * The keys share numbers with saveIntSetting, but key 2 here stores randomFilterCatIds. Saving
     * key 20 stores langCode without applying it; loadSettings applies a stored code through
     * setAppLocale.
     */
    public static void saveStringSetting(Context context, int key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        switch (key) {
            case 2:
                randomFilterCatIds = value;
                editor.putString("randomFilterCatIds", value);
                break;
            case 20:
                langCode = value;
                editor.putString("langCode", value);
                break;
            case 26:
                quoteStyle = value;
                editor.putString("defaultQuoteStyle", value);
                break;
            case 27:
                authorStyle = value;
                editor.putString("defaultAuthorStyle", value);
                break;
            case 28:
                posterQuoteStyle = value;
                editor.putString("defaultPosterQuoteStyle", value);
                break;
            case 29:
                posterAuthorStyle = value;
                editor.putString("defaultPosterAuthorStyle", value);
                break;
            default:
                // Widget settings: keys from 1000 up, one per placed widget (appWidgetId + 1000).
                if (key >= 1000) editor.putString("widget" + key, value);
                break;
        }
        editor.apply();
    }

    /**
     * Only key 10 is handled; any other key applies an empty editor.
     */
    public static void saveLastAutobackupDate(Context context, int key, long value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (key == 10) {
            lastAutobackupDate = value;
            editor.putLong("lastAutobackupDBdate", value);
        }
        editor.apply();
    }

    /**
     * Reads the cached fields for the first five keys of saveIntSetting; any other key, including
     * 22 and 31, returns -1.
     */
    public static int getIntSetting(int key) {
        switch (key) {
            case 2:
                return randomFilter;
            case 3:
                return shareFormat;
            case 5:
                return filterOrderBy;
            case 6:
                return orderTagsBy;
            case 7:
                return colorScheme;
            default:
                return -1;
        }
    }

    /**
     * Indexes 0 to 4 select sizes from largest (text_sp28) to smallest (text_sp12), each being the
     * pixel dimension divided by display density. If text_sp28 resolves to 56 px at density 2.0,
     * entry 0 is 28. The reduced size subtracts dp2Size / density, for example 4 / 2.0 = 2, giving
     * 26.
     */
    public static float getTextSizeSp(Resources resources, int index, boolean reduced) {
        if (textSizes == null) {
            density = resources.getDisplayMetrics().density;
            float[] sizes = new float[5];
            sizes[0] = resources.getDimension(R.dimen.text_sp28) / density;
            sizes[1] = resources.getDimension(R.dimen.text_sp20) / density;
            sizes[2] = resources.getDimension(R.dimen.text_sp17) / density;
            sizes[3] = resources.getDimension(R.dimen.text_sp14) / density;
            sizes[4] = resources.getDimension(R.dimen.text_sp12) / density;
            textSizes = sizes;
            // dp2Size is read only here on the first call, so loadSettings must run before it or a
            // reduction of 0 is cached.
            textSizeReduction = dp2Size / density;
        }
        float size = textSizes[index];
        return reduced ? size - textSizeReduction : size;
    }

    /**
     * Offsets follow the same index order as getTextSizeSp. The reduced offset subtracts 3, so
     * index 0 gives 11, or 8 when reduced.
     */
    public static int getTextOffset(int index, boolean reduced) {
        if (textOffsets == null) {
            textOffsets = new int[]{11, 3, 0, -3, -5};
        }
        int offset = textOffsets[index];
        return reduced ? offset - 3 : offset;
    }

    public static String getPosterFilter() {
        return posterFilter;
    }

    /**
     * Returns the live list, so edits by callers change the selection. A null field yields a new
     * empty list that is not stored.
     */
    public static List<String> getTagList(boolean alternative) {
        List<String> list = alternative ? selectedTagNamesAlt : selectedTagNames;
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * With alternativeOnly false, both fields reference the same list object afterwards, so edits
     * through either one affect both.
     */
    public static void setTagList(boolean alternativeOnly, List<String> list) {
        if (alternativeOnly) {
            selectedTagNamesAlt = list;
        } else {
            selectedTagNames = list;
            selectedTagNamesAlt = list;
        }
    }

    /**
     * Resolves attr in the context theme, passes the resolved data to obtainStyledAttributes as
     * the style and reads attr from it, falling back to -1 when no color is found. The TypedArray
     * is recycled before returning.
     */
    public static int resolveThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        TypedArray array = context.obtainStyledAttributes(value.data, new int[]{attr});
        int color = array.getColor(0, -1);
        array.recycle();
        return color;
    }

    //resolves a color attribute from another theme, then restores the current one
    public static int resolveThemeColorForTheme(Context context, int themeId, int attr) {
        TypedValue value = new TypedValue();
        context.setTheme(themeId);
        context.getTheme().resolveAttribute(attr, value, true);
        TypedArray array = context.obtainStyledAttributes(value.data, new int[]{attr});
        int color = array.getColor(0, -1);
        array.recycle();
        context.setTheme(theme);
        return color;
    }

    /**
     * Reloads backup state only while autoBackup is on, and a false "autoBackupDbOk" turns it off
     * and raises backupPromptDue. The last backup time defaults to now, so a missing value means
     * no backup is due yet. backupDueSnapshot copies backupPromptDue at the end even when
     * autoBackup is off.
     */
    public static void loadAutoBackupState(Context context) {
        if (autoBackup) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            autoBackup = preferences.getBoolean("autoBackupDbOk", true);
            wifiOnlyBackup = preferences.getBoolean("wifiOnlyBackup", true);
            backupPromptDue = !autoBackup;
            if (autoBackup) {
                long now = System.currentTimeMillis();
                lastAutobackupDate = preferences.getLong("lastAutobackupDBdate", now);
                if (backupIntervals == null) {
                    // The index order matches backupFreqOption: 0 is one hour, 1 six hours and 2
                    // one day, so the option must be 0, 1 or 2.
                    backupIntervals = new long[]{TimeUnit.MILLISECONDS.convert(1L, TimeUnit.HOURS),
                            TimeUnit.MILLISECONDS.convert(6L, TimeUnit.HOURS),
                            TimeUnit.MILLISECONDS.convert(1L, TimeUnit.DAYS)};
                }
                long interval = backupIntervals[backupFreqOption];
                if (now > lastAutobackupDate + interval) {
                    backupDue = true;
                    refreshNetworkState(context);
                    if (!networkConnected && !backupAttempted && now > lastAutobackupDate + interval + TimeUnit.MILLISECONDS.convert(3L, TimeUnit.DAYS)) {
                        backupBlocked = true;
                        backupPromptDue = true;
                    }
                }
            }
        }
        backupDueSnapshot = backupPromptDue;
    }

    /**
     * Requires loadSettings or resetPurchases to have created the list.
     */
    public static boolean isPurchased(String productId) {
        return purchasedProducts.contains(productId);
    }

    /**
     * Bundles switch on their component flags and list them; support and pack2 include online
     * pictures and text styles, while pack1 does not. Entries are added without a check, so buying
     * twice leaves duplicates. Any productId, even one with no case such as "p_qp_pack3", still
     * has its token persisted under its own key, but only matched ids update purchaseTokens.
     */
    public static void addPurchase(Context context, String productId, String token) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        switch (productId) {
            case "p_qp_pack2":
                pack2Purchased = true;
                onlinePicturesPurchased = true;
                textStylesPurchased = true;
                searchPurchased = true;
                backupPurchased = true;
                sharePurchased = true;
                colorsPurchased = true;
                purchasedProducts.add("p_qp_text_styles");
                purchasedProducts.add("p_qp_online_pictures");
                purchasedProducts.add("p_qp_search");
                purchasedProducts.add("p_qp_backup");
                purchasedProducts.add("p_qp_share");
                purchasedProducts.add("p_qp_colors");
                purchasedProducts.add(productId);
                purchaseTokens.put(productId, token);
                break;
            case "p_qp_pack1":
                pack1Purchased = true;
                searchPurchased = true;
                backupPurchased = true;
                sharePurchased = true;
                colorsPurchased = true;
                purchasedProducts.add("p_qp_search");
                purchasedProducts.add("p_qp_backup");
                purchasedProducts.add("p_qp_share");
                purchasedProducts.add("p_qp_colors");
                purchasedProducts.add(productId);
                purchaseTokens.put(productId, token);
                break;
            case "p_qp_support":
                supportPurchased = true;
                onlinePicturesPurchased = true;
                textStylesPurchased = true;
                searchPurchased = true;
                backupPurchased = true;
                sharePurchased = true;
                colorsPurchased = true;
                purchasedProducts.add("p_qp_text_styles");
                purchasedProducts.add("p_qp_online_pictures");
                purchasedProducts.add("p_qp_search");
                purchasedProducts.add("p_qp_backup");
                purchasedProducts.add("p_qp_share");
                purchasedProducts.add("p_qp_colors");
                purchasedProducts.add(productId);
                purchaseTokens.put(productId, token);
                break;
            case "p_qp_text_styles":
                textStylesPurchased = true;
                purchasedProducts.add(productId);
                purchaseTokens.put(productId, token);
                break;
            case "p_qp_colors":
                colorsPurchased = true;
                purchasedProducts.add(productId);
                purchaseTokens.put(productId, token);
                break;
            case "p_qp_search":
                searchPurchased = true;
                purchasedProducts.add(productId);
                purchaseTokens.put(productId, token);
                break;
            case "p_qp_share":
                sharePurchased = true;
                purchasedProducts.add(productId);
                purchaseTokens.put(productId, token);
                break;
            case "p_qp_online_pictures":
                onlinePicturesPurchased = true;
                purchasedProducts.add(productId);
                purchaseTokens.put(productId, token);
                break;
            case "p_qp_backup":
                backupPurchased = true;
                purchasedProducts.add(productId);
                purchaseTokens.put(productId, token);
                break;
            default:
                break;
        }
        editor.putString(productId, token);
        editor.apply();
    }

    /**
     * Changes the process-wide default Locale and the shared Resources configuration in place,
     * then reloads the locale-dependent arrays. The argument is used as a plain language code with
     * no country.
     */
    public static void setAppLocale(Context context, String language) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        Locale.setDefault(configuration.locale = new Locale(language));
        resources.updateConfiguration(configuration, displayMetrics);
        loadLocalizedArrays(context);
    }

    /**
     * Matches French, Portuguese, German and Russian by language code, ignoring case.
     */
    public static boolean isEuropeanLocale(Locale locale) {
        return locale.getLanguage().equalsIgnoreCase("fr") || locale.getLanguage().equalsIgnoreCase("pt")
                || locale.getLanguage().equalsIgnoreCase("de") || locale.getLanguage().equalsIgnoreCase("ru");
    }

    /**
     * Offsets a widget id by 1000 into the range that saveStringSetting treats as widget keys; for
     * example, widget 7 becomes key 1007 and is stored as "widget1007".
     */
    public static int getWidgetId(int widgetId) {
        return widgetId + 1000;
    }

}
