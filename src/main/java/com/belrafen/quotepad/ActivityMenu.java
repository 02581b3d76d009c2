/*
 * Builds the settings menu, where each row starts another screen. Several rows send an action
 * string to ActivityConfigFrame, which picks its fragment from that string. Every start uses
 * REORDER_TO_FRONT and NO_ANIMATION, so an existing instance comes forward without a transition.
 * The language row is hidden for English or Spanish locales, and otherwise gets a title based on
 * the locale. onResume refreshes the config tab and two warning markers from AppSettings flags
 * each time the menu returns.
 */
package com.belrafen.quotepad;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.belrafen.quotepad.utils.AppSettings;

import java.util.Locale;

/**
 * Menu Activity
 */
public class ActivityMenu extends TabbedActivity {

    /**
     * Marker views whose visibility onResume sets from AppSettings flags.
     */
    View appsWarning;
    View updatesWarning;

    // =============================================================================================
    // Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_header);

        // Inflate
        ViewStub stub = findViewById(R.id.body_stub);
        stub.setLayoutResource(R.layout.activity_body_menu);
        stub.inflate();

        // Tabs
        setupTabs(R.id.tab_config);

        // Menus
        // Config
        findViewById(R.id.config_config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent configOptions = new Intent(getBaseContext(), ActivityConfig.class);
                configOptions.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                configOptions.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(configOptions);
            }
        });
        // Feedback Activity
        findViewById(R.id.config_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent configOptions = new Intent(getBaseContext(), ActivityConfigFrame.class);
                // "feedback" matches a case in ActivityConfigFrame.showSelectedFragment, which
                // then shows FeedbackFragment.
                configOptions.setAction("feedback");
                configOptions.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                configOptions.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(configOptions);
            }
        });
        // Premium
        findViewById(R.id.config_premium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent premiumIntent = new Intent(getBaseContext(), ActivityPremium.class);
                premiumIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                premiumIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(premiumIntent);
            }
        });
        // Apps Activity
        findViewById(R.id.menu_damapio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent configOptions = new Intent(getBaseContext(), ActivityDamapio.class);
                configOptions.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                configOptions.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(configOptions);
            }
        });
        // Looked up once here and only toggled later, in onResume.
        appsWarning = findViewById(R.id.damapio_warning);
        // Updates Fragment Activity
        findViewById(R.id.menu_updates).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent configOptions = new Intent(getBaseContext(), ActivityConfigFrame.class);
                // "updates" makes ActivityConfigFrame show UpdatesFragment.
                configOptions.setAction("updates");
                configOptions.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                configOptions.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(configOptions);
            }
        });
        updatesWarning = findViewById(R.id.updates_warning);

        // Language Activity
        // Current locale
        Locale locale = Locale.getDefault();

        // If English or Spanish remove option
        if(AppSettings.isEnglishOrSpanish(locale)) {
            // The row and its separator are hidden together so no stray divider is left.
            findViewById(R.id.menu_lang).setVisibility(View.GONE);
            findViewById(R.id.separator_lang).setVisibility(View.GONE);
        } else {
            // European locales get the generic title; other locales get a title that includes the
            // locale's display language name.
            TextView titleTextView = findViewById(R.id.title_lang);

            // If another European language, don't show specific language name
            if(AppSettings.isEuropeanLocale(locale))
                titleTextView.setText(R.string.lang_title);
            else // If another non-European language, show specific language name
                titleTextView.setText(
                        getString(R.string.title_lang, locale.getDisplayLanguage()));

            // The title is captured once at creation and sent with the intent as the langTitle
            // extra.
            final String langTitle = titleTextView.getText().toString();
            findViewById(R.id.menu_lang).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent languageOption = new Intent(getBaseContext(), ActivityConfigFrame.class);
                    // "lang" makes ActivityConfigFrame show LanguageFragment.
                    languageOption.setAction("lang");
                    languageOption.putExtra("langTitle", langTitle);
                    languageOption.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    languageOption.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(languageOption);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        overridePendingTransition(0, 0);
        super.onResume();

        // isUpToDate comes from TabbedActivity; the config tab is reselected only while it is
        // true.
        if(isUpToDate)
            setSelectedTab(R.id.tab_config);

        // The flags are read on every resume, so a change made elsewhere, for example in
        // ActivityDamapio, shows up when the user comes back to the menu.
        if(AppSettings.showDamapioWarning)
            appsWarning.setVisibility(View.VISIBLE);
        else
            appsWarning.setVisibility(View.GONE);

        if(AppSettings.showUpdatesGreenWarning)
            updatesWarning.setVisibility(View.VISIBLE);
        else
            updatesWarning.setVisibility(View.GONE);
    }

}
