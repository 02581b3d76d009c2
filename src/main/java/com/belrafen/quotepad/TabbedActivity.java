/*
 * Serves as the base activity for screens that share a bar of three tabs: single note, list and
 * menu. setupTabs records the current tab in a static field shared by all such screens, enables
 * only that tab's icon, and wires each tab to bring its activity to the front without animation.
 * Back on the single-note tab goes to the home screen, and on any other tab returns to the
 * single-note screen. onResume shows or hides a warning view from an AppSettings flag.
 */
package com.belrafen.quotepad;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.belrafen.quotepad.utils.AppSettings;

public class TabbedActivity extends ThemedActivity {

    /**
     * Static, so the value set by the last screen to call setupTabs or go back is shared by all
     * tabbed screens; onBackPressed reads it.
     */
    public static int selectedTab;
    ImageView singleIcon, listIcon, configIcon;
    View warningView = null;

    public void setupTabs(final int thisTab) {
        setSelectedTab(thisTab);

        singleIcon = findViewById(R.id.tab_single_icon);
        listIcon = findViewById(R.id.tab_list_icon);
        configIcon = findViewById(R.id.tab_config_icon);
        warningView = findViewById(R.id.green_warning);
        // An enabled icon marks the current tab, and the click handlers below read it to skip
        // reopening the screen already shown.
        singleIcon.setEnabled(false);
        listIcon.setEnabled(false);
        configIcon.setEnabled(false);
        if (thisTab == R.id.tab_single)
            singleIcon.setEnabled(true);
        else if (thisTab == R.id.tab_list)
            listIcon.setEnabled(true);
        else if (thisTab == R.id.tab_config)
            configIcon.setEnabled(true);

        findViewById(R.id.tab_single).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!singleIcon.isEnabled()) {
                    Intent intent = new Intent(getBaseContext(), ActivitySingleNote.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
            }
        });
        findViewById(R.id.tab_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!listIcon.isEnabled()) {
                    Intent intent = new Intent(getBaseContext(), ActivityList.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
            }
        });
        // Unlike the other two tabs, this one has no enabled check and starts ActivityMenu even
        // from its own tab.
        findViewById(R.id.tab_config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActivityMenu.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
    }

    public void setSelectedTab(int selectedTab) {
        TabbedActivity.selectedTab=selectedTab;
    }

    @Override
    public void onBackPressed() {
        if (selectedTab == R.id.tab_single) {
            // on the first tab, back goes to the home screen
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // NEW_TASK is set because the home screen runs outside this app's task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // Set before starting, so the single-note screen counts as current even before it
            // calls setupTabs.
            selectedTab = R.id.tab_single;
            Intent intent = new Intent(getApplicationContext(), ActivitySingleNote.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Looked up here as well because onResume may run on a screen that has not called
        // setupTabs; the layout must contain green_warning.
        if (warningView == null) warningView = findViewById(R.id.green_warning);
        if (AppSettings.showUpdatesGreenWarning) {
            warningView.setVisibility(View.VISIBLE);
        } else {
            warningView.setVisibility(View.GONE);
        }
    }
}
