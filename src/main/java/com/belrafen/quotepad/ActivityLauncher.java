/*
 * Startup screen that prepares the database and settings on a background thread, then forwards to
 * the single note screen or the note editor. LaunchTask holds the activity through a weak
 * reference, and skips its work when the activity is gone or finishing. On first use it inserts
 * the default categories and loads settings. newSettingsFile carries that first-load fact from
 * doInBackground to onPostExecute, which applies night mode and locale before launching the next
 * screen.
 */
package com.belrafen.quotepad;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.belrafen.quotepad.model.Category;
import com.belrafen.quotepad.utils.AppSettings;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Start activity
 */
public class ActivityLauncher extends AppCompatActivity {

    // =============================================================================================
    // Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        // Start
        new LaunchTask(this).execute();
    }

    private static class LaunchTask extends AsyncTask<Void, Void, Void> {

        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background step completes.
         */
        private boolean newSettingsFile = false;

        private final WeakReference<ActivityLauncher> launcherRef;

        LaunchTask(ActivityLauncher context) {
            launcherRef = new WeakReference<>(context);
        }

        // =========================================================================================
        // Overrides

        @Override
        protected Void doInBackground(Void... params) {
            ActivityLauncher context = launcherRef.get();

            if(context != null && !context.isFinishing()) {
                // First execution, there are no categories at all
                QuoteDatabase quoteDatabase = QuoteDatabase.getInstance(context);

                // Create default categories
                List<Category> categories = quoteDatabase.getCategories(null);
                // Defaults are inserted only when there are no categories at all.
                if(categories.isEmpty()) {
                    String[] defaultCats = context.getResources().getStringArray(R.array.default_cats);
                    // Example: three default names get color indices 20, 1 and 2. The first uses
                    // 20 and each later one takes its own position.
                    int colorIndex = 20;
                    for (int i = 0; i < defaultCats.length; i++) {
                        if (i > 0) colorIndex = i;

                        quoteDatabase.saveCategory(
                                new Category(defaultCats[i], 0, colorIndex));
                    }
                }

                // Commit default settings if necessary
                if (AppSettings.installationDate == null) {
                    newSettingsFile = true;
                    AppSettings.loadSettings(context);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            Activity context = launcherRef.get();
            if(context!=null && !context.isFinishing()) {
                // If first time, set up color scheme and language
                if(newSettingsFile) {
                    // Night mode
                    AppCompatDelegate.setDefaultNightMode(AppSettings.colorScheme);
                    // Language
                    AppSettings.setAppLocale(context, AppSettings.langCode);
                }

                // Launch
                Intent intent = context.getIntent();
                Intent launchIntent = new Intent();
                // The default target is ActivitySingleNote; the widget extra switches it to the
                // editor and passes the flag on.
                Class activity = ActivitySingleNote.class;

                if (intent != null && intent.hasExtra("WidgetAddNew")) { // Add new note from widget
                    activity = ActivityEditNote.class;
                    launchIntent.putExtra("WidgetAddNew", true);
                }

                launchIntent.setClass(context, activity);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(launchIntent);

                // The launcher finishes once the next screen is started, so it does not remain in
                // the stack.
                context.finish();
            }
        }
    }
}
