/*
 * Draws each instance of a one-button widget with an add icon, and a tap opens ActivityLauncher
 * with the boolean extra WidgetAddNew set to true. One RemoteViews is built per onUpdate call and
 * pushed to every id passed in.
 */
package com.belrafen.quotepad.widget;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.belrafen.quotepad.ActivityLauncher;
import com.belrafen.quotepad.R;
import com.belrafen.quotepad.utils.ImageUtils;

public class WidgetAddNote extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_button);
        // The icon is sent as a bitmap drawn from the vector resource with the context's theme,
        // since the RemoteViews carries the image rather than the drawable.
        remoteViews.setImageViewBitmap(R.id.widget_icon, ImageUtils.drawableToBitmap(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_widget_add, context.getTheme())));

        Intent intent = new Intent(context, ActivityLauncher.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("WidgetAddNew", true);

        // The intent and request code 0 are the same for every instance, so all of them share this
        // one pending intent.
        remoteViews.setOnClickPendingIntent(R.id.widget_button, PendingIntent.getActivity(context, 0, intent, 0));

        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
