/*
 * Applies the saved theme, night mode and language before a screen is shown, and restarts the
 * activity when these change while it is in the background. onCreate loads AppSettings and keeps
 * the theme, dark flag and language it used. onResume loads them again and calls recreate when any
 * of them differs, so subclasses pick up setting changes on return. Layout direction is forced to
 * left-to-right whatever the language.
 */
package com.belrafen.quotepad;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.belrafen.quotepad.utils.AppSettings;

import java.util.Locale;

public class ThemedActivity extends AppCompatActivity {
    /**
     * Snapshot of the settings this activity was built with; onResume compares against these three
     * fields.
     */
    boolean lastDarkMode;
    int lastThemeRes;
    String lastLanguage;
    /**
     * Set to false once onResume finds a change, just before recreate.
     */
    boolean isUpToDate = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSettings.loadSettings(this);

        lastThemeRes = AppSettings.theme;
        setTheme(lastThemeRes);
        // On Android 10 and later a color scheme of 0 follows the system. Otherwise colorScheme is
        // passed on as the AppCompat night mode, so it must hold one of its constants.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppSettings.colorScheme == 0) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppSettings.colorScheme);
        }
        lastDarkMode = AppSettings.isDarkTheme;
        lastLanguage = AppSettings.langCode;
        AppSettings.setAppLocale(this, lastLanguage);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Resources r = getResources();
            Configuration config = new Configuration(r.getConfiguration());
            // Taking the direction from Locale.US gives left-to-right, even for right-to-left
            // languages.
            config.setLayoutDirection(Locale.US);
            r.updateConfiguration(config, r.getDisplayMetrics());
        }

        isUpToDate = true;
        // Read after setTheme, so the accent comes from the theme just applied.
        AppSettings.accentColor = AppSettings.resolveThemeColor(this, R.attr.themeColorAccent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppSettings.loadSettings(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppSettings.colorScheme == 0) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppSettings.colorScheme);
        }
        // Runs before the comparison below, which reads isDarkTheme.
        AppSettings.updateDarkMode(this);
        if (lastDarkMode != AppSettings.isDarkTheme ||
                lastThemeRes != AppSettings.theme ||
                !lastLanguage.equals(AppSettings.langCode)) {
            isUpToDate = false;
            // Before Lollipop the recreate is posted 50 ms later instead of running inside
            // onResume.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ThemedActivity.this.recreate();
                    }
                }, 50);
            } else {
                ThemedActivity.this.recreate();
            }
        }
    }

}
