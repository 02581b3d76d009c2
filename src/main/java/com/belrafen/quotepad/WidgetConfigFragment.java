/*
 * Lists the QuoteWidgetProvider widgets on a config screen with their size and current display and
 * filter settings, and opens a dialog to change either. refreshWidgetList runs on each resume and
 * rebuilds the rows from AppWidgetManager and the "widget" + id entries in the default
 * SharedPreferences, whose values hold display index, filter index, category ids and star flag
 * separated by "|". Each click handler re-reads that entry when tapped and passes the row's
 * TextView to its dialog.
 */
package com.belrafen.quotepad;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.CategoryChips;
import com.belrafen.quotepad.utils.AppUtils;
import com.belrafen.quotepad.widget.QuoteWidgetProvider;

import java.util.ArrayList;
import java.util.List;

public class WidgetConfigFragment extends Fragment {

    /**
     * Maps a pixel size to 1 to 4 cells: below widget_d2 gives 1, below widget_d3 gives 2, below
     * widget_d4 gives 3, anything larger gives 4.
     */
    private int widgetSizeCells(int sizePx) {
        if (sizePx < getResources().getDimension(R.dimen.widget_d2)) return 1;
        else if (sizePx < getResources().getDimension(R.dimen.widget_d3)) return 2;
        else if (sizePx < getResources().getDimension(R.dimen.widget_d4)) return 3;
        else return 4;
    }

    @Override
    public void onResume() {
        // Rebuilt on every resume so widgets added or removed while the screen was away show up.
        super.onResume();
        refreshWidgetList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds it to the container.
        return inflater.inflate(R.layout.fragment_config_widgets, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void refreshWidgetList() {
        // The host must be an ActivityConfigFrame, and rows are found through the activity, so the
        // fragment's view must already be in its hierarchy, as it is by onResume.
        final ActivityConfigFrame activity = (ActivityConfigFrame) getActivity();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(activity);
        ComponentName provider = new ComponentName(activity, QuoteWidgetProvider.class);
        int[] widgetIds = appWidgetMgr.getAppWidgetIds(provider);
        List<Integer> idList = new ArrayList<>();
        for (int id : widgetIds) idList.add(id);
        final LinearLayout widgetList = activity.findViewById(R.id.widget_list);
        // With no widgets, the list hides and the empty-list view shows.
        if (idList.isEmpty()) {
            widgetList.setVisibility(View.GONE);
            activity.findViewById(R.id.widget_empty_list).setVisibility(View.VISIBLE);
        } else {
            widgetList.setVisibility(View.VISIBLE);
            activity.findViewById(R.id.widget_empty_list).setVisibility(View.GONE);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Cleared first so repeated refreshes do not duplicate rows.
            widgetList.removeAllViews();
            final String[] shareFormatItems = getResources().getStringArray(R.array.option_texts_shareformat);
            final String[] quoteFilterItems = getResources().getStringArray(R.array.option_texts_widget_filter);
            // Counts only rows actually added, so skipped widgets leave no gap in the numbering.
            int index = 1;
            for (final int widgetId : idList) {
                Bundle options = appWidgetMgr.getAppWidgetOptions(widgetId);
                // Widget options are in dp; they are converted to pixels to compare with the
                // dimension thresholds, which getDimension returns in pixels.
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH), metrics);
                // Widgets only one cell wide get no row.
                if (widgetSizeCells(width) <= 1) //skip 1x1
                    continue;
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT), metrics);
                final LinearLayout cell = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.cell_widget_config, widgetList, false);
                ((TextView) cell.findViewById(R.id.widget_name)).setText(getString(R.string.widget_name_format, index, String.valueOf(widgetSizeCells(width)) + "x" + widgetSizeCells(height)));
                // it must be a final value for the onClick listener
                final int widgetUiId = AppSettings.getWidgetId(widgetId);
                // A missing entry defaults to "0|0": display 0, filter 0, no categories, no star;
                // "1|2" would give display index 1 and filter text quoteFilterItems[2].
                List<String> filters = AppUtils.splitString(prefs.getString("widget" + widgetUiId, "0|0"), "|");
                int displayIndex = Integer.parseInt(filters.get(0));//display
                String filter = quoteFilterItems[Integer.parseInt(filters.get(1))];
                // An optional fourth field of "1" adds the star note to the filter text.
                if (filters.size() > 3 && filters.get(3).equals("1"))
                    filter += " " + getString(R.string.widget_filter_with_star);
                CategoryChips cats = new CategoryChips(activity);
                // An optional third field selects categories, whose names are added only when the
                // field is non-empty.
                if (filters.size() > 2) {
                    String ids = filters.get(2);
                    cats.setSelectedFromString(ids);
                    if (!ids.isEmpty())
                        filter = getString(R.string.widget_filter_with_cats,filter,cats.getSelectedNamesString());
                }
                final TextView filterView = cell.findViewById(R.id.widget_filter);
                filterView.setText(getString(R.string.list_item, filter));
                filterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Re-read at tap time so a change saved since the list was built is used.
                        String setting = prefs.getString("widget" + widgetUiId, "0|0");
                        String[] filters = setting.split("\\|");
                        // Only filter index "1" sets this flag; every other index passes false.
                        boolean filterIsOne = filters[1].equals("1");
                        CategoryChips cats = new CategoryChips(activity);
                        if (filters.length > 2)
                            cats.setSelectedFromString(filters[2]);
                        boolean withStar = filters.length > 3 && filters[3].equals("1");
                        try {
                            QuoteFilterDialog dialog = new QuoteFilterDialog();
                            dialog.setCancelable(true);
                            dialog.setFilters(cats, filterIsOne, withStar);
                            dialog.setWidgetInfo(widgetUiId, filters[0], filterView, quoteFilterItems);
                            dialog.show(activity.getSupportFragmentManager(), "DialogFilters");
                            // Forces the dialog to show at once; an IllegalStateException, as when
                            // showing after state was saved, is ignored and the tap does nothing.
                            activity.getSupportFragmentManager().executePendingTransactions();
                        } catch (IllegalStateException ignore) {
                        }
                    }
                });
                final TextView displayView = cell.findViewById(R.id.widget_display);
                displayView.setText(getString(R.string.list_item, getString(R.string.display_as, shareFormatItems[displayIndex])));
                displayView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String setting = prefs.getString("widget" + widgetUiId, "0|0");
                        String[] filters = setting.split("\\|");
                        int display = Integer.parseInt(filters[0]);
                        // Drops the display field and its separator, taking the display value to
                        // be one character: "2|1|x" gives "1|x" and "0|0" gives "0".
                        String settingsTail = setting.substring(2);
                        try {
                            OptionsDialog dialog = new OptionsDialog();
                            dialog.setTitleRes(R.string.widget_display_format);
                            dialog.setLabels(shareFormatItems);
                            dialog.setTexts(shareFormatItems);
                            dialog.setOptionKey(widgetUiId);
                            dialog.setOptionValue(display);
                            dialog.setSettingsTail(settingsTail);
                            dialog.setTargetView(displayView);
                            dialog.setCancelable(true);
                            dialog.show(activity.getSupportFragmentManager(), "DialogOptions");
                            activity.getSupportFragmentManager().executePendingTransactions();
                        } catch (IllegalStateException ignore) {
                        }
                    }
                });
                widgetList.addView(cell);
                // Advanced only after a row is added, keeping widget numbers consecutive.
                index += 1;
            }
        }

    }

}
