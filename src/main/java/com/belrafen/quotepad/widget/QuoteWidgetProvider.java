/*
 * Every refresh request for these widgets takes one path: the options-change callback, onUpdate
 * and the public requestUpdate all call startUpdateService. From API 26 up, that queues work on
 * WidgetIntentService. Below that, it redraws every widget synchronously on the calling thread.
 */
package com.belrafen.quotepad.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class QuoteWidgetProvider extends AppWidgetProvider {


    private static void startUpdateService(Context context) {

        Intent intent = new Intent(context, WidgetIntentService.class);
        // The intent carries no extras, because onHandleWork ignores it and redraws every widget,
        // so the ids and options passed to the callbacks are not forwarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WidgetIntentService.enqueueUpdate(context, intent);
        } else {
            // Older versions update the widgets directly
            WidgetIntentService.updateAllWidgets(context);
        }

    }

    public static void requestUpdate(Context context) {
        startUpdateService(context);
    }


    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        startUpdateService(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        startUpdateService(context);
    }


}
