/*
 * Fills each placed quote widget with a randomly chosen note. For every QuoteWidgetProvider
 * instance it reads that instance's settings string from the default preferences and turns it into
 * a list of filter conditions. It then asks QuoteDatabase for a random note and builds one
 * RemoteViews in a compact or tall layout, chosen by the widget's minimum height. Requests arrive
 * through enqueueUpdate and onHandleWork on the job's background thread, or through a direct
 * updateAllWidgets call. Pictures are loaded synchronously, so the closing updateAppWidget call
 * pushes text, images and the tap intent together.
 */
package com.belrafen.quotepad.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.bumptech.glide.request.transition.Transition;
import com.belrafen.quotepad.ActivitySingleNote;
import com.belrafen.quotepad.QuoteDatabase;
import com.belrafen.quotepad.R;
import com.belrafen.quotepad.model.ColorPalette;
import com.belrafen.quotepad.model.Label;
import com.belrafen.quotepad.model.Note;
import com.belrafen.quotepad.model.PosterState;
import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.AppUtils;
import com.belrafen.quotepad.utils.CategoryChips;
import com.belrafen.quotepad.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no instance state, so each run re-reads preferences and the database from scratch.
 */
public class WidgetIntentService extends JobIntentService {

    // Uniquely identifies the widget update request for JobScheduler.
    static final int JOB_ID = 9082;

    // Semantic wrapper around JobIntentService.enqueueWork() for updating the widgets.
    static void enqueueUpdate(Context context, Intent intent) {
        // JobIntentService expects one job id per service class, so every request uses JOB_ID, and
        // the queued intents are handled one after another by onHandleWork.
        JobIntentService.enqueueWork(
                context,
                WidgetIntentService.class,
                WidgetIntentService.JOB_ID,
                intent
        );
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // The intent's contents are not read, so any number of queued requests just cause that
        // many full redraws.
        updateAllWidgets(getApplicationContext());
    }

    /**
     * Renders the note's chips into one horizontal row, bitmapped at widgetWidth. The first entry
     * of getAllTags is drawn as the category chip in the note's color. The rest become tag chips
     * on the category's light background.
     */
    private static Bitmap buildTagsBitmap(Context context, Note note, int widgetWidth) {

        // Chips are added left to right. Any chip that would bring the row to or past widgetWidth
        // is left out, but a later, narrower chip can still fit.
        LinearLayout tagRow = new LinearLayout(context);
        tagRow.setOrientation(LinearLayout.HORIZONTAL);

        int currentWidth = 0;
        // Despite its name this holds the safe category id, which the category chip is built from;
        // tag chips use bg50Color instead.
        int color = note.getSafeCategoryId();
        List<String> tags = note.getAllTags();

        int bg50Color = ColorPalette.getBg50ColorFor(note.getCategory().getColorIndex(), false);

        FrameLayout newTag;
        CategoryChips catChips = new CategoryChips(context);

        for (int i = 0; i < tags.size(); i++) {

            String tag = tags.get(i);
            if (i == 0)
                newTag = catChips.updateSmallCatButton(null, color, false);
            else {
                // The label carries only the tag text, with -1 as its id.
                Label label = new Label(tag, -1);

                newTag = catChips.createTagItem(label, bg50Color);
                // Clears whatever view tag createTagItem attached to the chip.
                newTag.setTag(null);
            }
            // Both chip kinds are expected to hold their TextView as the first child, and both are
            // restyled with gray text at the text_sp12 size in pixels.
            TextView textView = (TextView) newTag.getChildAt(0);
            textView.setTextColor(ContextCompat.getColor(context, R.color.textGray));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) context.getResources().getDimension(R.dimen.text_sp12));

            // measure(0, 0) passes an UNSPECIFIED spec in both directions, so the measured width
            // is the chip's natural width, which the fit check below relies on.
            newTag.measure(0, 0);

            // The comparison is strict. With widgetWidth 300, chips of 120 and 150 reach 270 and
            // fit; a next chip of 30 would make exactly 300 and is skipped, while one of 29 is
            // added.
            if ((currentWidth + newTag.getMeasuredWidth()) < widgetWidth) {
                tagRow.addView(newTag);
                currentWidth += newTag.getMeasuredWidth();
            }
        }

        // The row is never attached to a window, so captureView renders it directly into a bitmap
        // at widgetWidth.
        return ImageUtils.captureView(tagRow, widgetWidth);
    }

    /**
     * Blocks until each widget's note and pictures are loaded, and pushes each widget at most
     * once.
     */
    public static void updateAllWidgets(Context context) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Only QuoteWidgetProvider instances are listed; WidgetAddNote widgets are drawn by their
        // own provider.
        ComponentName thisWidget = new ComponentName(context, QuoteWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        final QuoteDatabase database = QuoteDatabase.getInstance(context);

        // Settings are reloaded on every pass, before any per-widget lookups.
        AppSettings.loadSettings(context);

        Resources resources = context.getResources();
        SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        for (int appWidgetId : appWidgetIds) {

            //Initialize Widget dimensions
            int widgetWidth;
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);

            // The minimum width option is in dp and is converted to pixels; for example, 250 dp at
            // density 2.0 gives 500 px, the width used for the bitmaps and the chip row.
            widgetWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                    resources.getDisplayMetrics()
            );

            // When the size option is absent, getInt returns 0, so such widgets are skipped and
            // keep what they showed before.
            if (widgetWidth <= 0) continue;

            // The preference key uses this id from AppSettings, not appWidgetId itself.
            final int widgetId = AppSettings.getWidgetId(appWidgetId);

            final String packageName = context.getPackageName();
            final RemoteViews views = new RemoteViews(packageName, R.layout.widget_big);

            //get widget settings

            String widgetSettings = defPrefs.getString("widget" + widgetId, "0|0");
            List<String> settingParts, conditions = new ArrayList<>();
            // Parts are mode, poster flag, category and star flag. The first two are read
            // unconditionally and the default "0|0" supplies them; the last two are read only when
            // present. For example, "1|0" gives mode 1 and no conditions.
            settingParts = AppUtils.splitString(widgetSettings, "|");
            int mode = Integer.parseInt(settingParts.get(0));

            // Each enabled part adds one condition; with both flags off and no category, the list
            // stays empty.
            if (settingParts.get(1).equals("1")) conditions.add(AppSettings.getPosterFilter());
            if (settingParts.size() > 2 && !settingParts.get(2).isEmpty())
                conditions.add(ActivitySingleNote.buildCategoryClause(settingParts.get(2)));

            if (settingParts.size() > 3 && settingParts.get(3).equals("1"))
                conditions.add(AppSettings.starFilter);

            //get a Note from the database with the set conditions
            final Note note = database.getRandomNote(conditions);

            // When no note matches, nothing is pushed, so the widget keeps its earlier content and
            // tap action.
            if (note != null) {

                //initialize views based on widget size
                boolean bigLayout = false;
                // The minimum height is converted the same way as the width. A height of at least
                // widget_d2 pixels selects the tall layout; anything less selects the compact one.
                if ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT),
                        resources.getDisplayMetrics()
                ) >= resources.getDimension(R.dimen.widget_d2)) {
                    views.setViewVisibility(R.id.widget_small_container, View.GONE);
                    views.setViewVisibility(R.id.widget_big_container, View.VISIBLE);
                    bigLayout = true;
                } else {

                    views.setViewVisibility(R.id.widget_big_container, View.GONE);
                    views.setViewVisibility(R.id.widget_imgbg_big, View.VISIBLE);
                    views.setViewVisibility(R.id.widget_small_container, View.VISIBLE);

                    //Widget is small. Set up quick views
                    views.setTextViewText(R.id.widget_small_quote_text, note.getTitle());
                    views.setViewVisibility(R.id.widget_small_quote_text, View.VISIBLE);

                    if (note.hasAuthor()) {
                        views.setTextViewText(R.id.widget_small_quote_author, note.getAuthor());
                        views.setViewVisibility(R.id.widget_small_quote_author, View.VISIBLE);
                    } else views.setViewVisibility(R.id.widget_small_quote_author, View.GONE);

                    if (note.hasUri()) {
                        if (note.getType() == 3) {

                            // Type 3 images are loaded here, on the job's background thread, and
                            // handed to the target at once, so its view changes are in the
                            // updateAppWidget call below (the target's own push is an early one).
                            AppWidgetTarget smallTarget = new AppWidgetTarget(context, R.id.widget_small_quote_image, views, new int[]{appWidgetId}) {

                                        @Override
                                        public void onLoadFailed(Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);
                                            views.setViewVisibility(R.id.widget_small_quote_image, View.GONE);
                                        }

                                        @Override
                                        public void onResourceReady(Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                            super.onResourceReady(resource, transition);
                                            views.setViewVisibility(R.id.widget_small_quote_image, View.VISIBLE);
                                        }

                                    };
                            try {
                                // get() blocks until Glide finishes. Any exception, including a
                                // failed or interrupted load, goes to onLoadFailed, which hides
                                // the image.
                                smallTarget.onResourceReady(Glide.with(context).asBitmap().load(note.getUri()).submit().get(), null);
                            } catch (Exception e) {
                                smallTarget.onLoadFailed(null);
                            }
                        } else {

                            PosterState posterState;
                            // Type 10 notes on API 21 and up are opened as content Uris; every
                            // other case, including type 10 below API 21, is read as a file. Both
                            // are sized to widget_d1.
                            if (note.getType() == 10 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                posterState = ImageUtils.loadUriImage(context, Uri.parse(note.getUri()), (int) resources.getDimension(R.dimen.widget_d1),
                                        false, true, true);
                            } else
                                posterState = ImageUtils.loadFileImage(context, note.getUri(), (int) resources.getDimension(R.dimen.widget_d1), false, true, true);

                            // A null bitmap hides the image view instead of leaving an empty slot.
                            if (posterState.getBitmap() != null) {
                                views.setImageViewBitmap(R.id.widget_small_quote_image, posterState.getBitmap());
                                views.setViewVisibility(R.id.widget_small_quote_image, View.VISIBLE);
                            } else views.setViewVisibility(R.id.widget_small_quote_image, View.GONE);
                        }
                    } else views.setViewVisibility(R.id.widget_small_quote_image, View.GONE);
                }

                // Read only in the tall-layout branch. It becomes 1 once that layout has a
                // picture, and it steers the text, background and highlight choices further down.
                int imageAvailable = 0;

                //for big layout, load image or set default view
                if (bigLayout) {

                    if (note.hasUri()) {

                        if (note.getType() == 3) {

                            AppWidgetTarget bigTarget = new AppWidgetTarget(context, R.id.widget_pic, views, new int[]{appWidgetId}) {
                                        @Override
                                        public void onResourceReady(Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                            super.onResourceReady(resource, transition);
                                            // A highlighted note swaps in the bitmap from
                                            // renderPosterBitmap, replacing the plain picture the
                                            // superclass call just set.
                                            if (note.isHighlighted()) {
                                                Bitmap highlightBitmap = ImageUtils.renderPosterBitmap(context, note, resource);
                                                views.setImageViewBitmap(R.id.widget_pic, highlightBitmap);
                                            }

                                            // These visibility settings are provisional, because
                                            // the text and background rules below run after
                                            // imageAvailable is set to 1. A non-highlighted note
                                            // therefore still shows its text block and background.
                                            views.setViewVisibility(R.id.widget_pic, View.VISIBLE);
                                            views.setViewVisibility(R.id.widget_quote_plain_texts, View.GONE);
                                            views.setViewVisibility(R.id.widget_imgbg_big, View.GONE);
                                        }

                                        @Override
                                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);
                                            // On failure, a highlighted note fills the picture
                                            // slot with a blank bitmap of widgetWidth; for other
                                            // notes this method sets no image of its own.
                                            if (note.isHighlighted())
                                                views.setImageViewBitmap(R.id.widget_pic, ImageUtils.createBlankBitmap(widgetWidth));
                                            views.setViewVisibility(R.id.widget_pic, View.VISIBLE);
                                        }

                                    };
                            // Loaded synchronously like the small image above.
                            try {
                                bigTarget.onResourceReady(Glide.with(context).asBitmap().load(note.getUri()).submit().get(), null);
                            } catch (Exception e) {
                                bigTarget.onLoadFailed(null);
                            }
                            // Set whatever the load's outcome. A highlighted type 3 note therefore
                            // hides its text block even when its picture failed.
                            imageAvailable = 1;
                        } else {
                            PosterState posterState;
                            Bitmap bitmap;
                            // As in the compact case, type 10 on API 21 and up is read as a Uri,
                            // but here both paths are sized to widgetWidth, and the file path uses
                            // loadExactFile.
                            if (note.getType() == 10 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                posterState = ImageUtils.loadUriImage(context, Uri.parse(note.getUri()), widgetWidth, false, true, false);
                            } else {
                                posterState = ImageUtils.loadExactFile(context, note.getUri(), widgetWidth);
                            }

                            // A missing picture falls back to a blank bitmap of widgetWidth.
                            // imageAvailable stays 0, so no highlight is rendered and the text
                            // block is still shown below.
                            if (posterState.getBitmap() != null) {
                                imageAvailable = 1;
                                bitmap = posterState.getBitmap();
                            } else {
                                bitmap = ImageUtils.createBlankBitmap(widgetWidth);
                            }

                            if (imageAvailable == 1) {

                                if (note.isHighlighted())
                                    bitmap = ImageUtils.renderPosterBitmap(context, note, bitmap);
                            }

                            views.setImageViewBitmap(R.id.widget_pic, bitmap);
                            views.setViewVisibility(R.id.widget_pic, View.VISIBLE);
                        }

                    } else {
                        // Without a Uri the picture slot is hidden, and imageAvailable stays 0.
                        views.setViewVisibility(R.id.widget_pic, View.GONE);
                    }

                    //if note shows only image, skip setting up views. Or load plain text with it
                    if (imageAvailable == 1 && note.isHighlighted())
                        views.setViewVisibility(R.id.widget_quote_plain_texts, View.GONE);
                    else if (!note.isHighlighted() || imageAvailable == 0) {

                        // Reached whenever the note is not highlighted or has no picture, so only
                        // a highlighted note with a picture shows the image without text.
                        views.setViewVisibility(R.id.widget_quote_plain_texts, View.VISIBLE);
                        views.setTextViewText(R.id.widget_quote_text, note.getTitle());
                        views.setViewVisibility(R.id.widget_quote_text, View.VISIBLE);

                        if (note.hasAuthor()) {
                            views.setTextViewText(R.id.widget_quote_author, note.getAuthor());
                            views.setViewVisibility(R.id.widget_quote_author, View.VISIBLE);
                        } else views.setViewVisibility(R.id.widget_quote_author, View.GONE);

                        if (note.hasSource()) {
                            views.setTextViewText(R.id.widget_quote_source, note.getSource());
                            views.setViewVisibility(R.id.widget_quote_source, View.VISIBLE);
                        } else views.setViewVisibility(R.id.widget_quote_source, View.GONE);
                    }

                    // Mode 0 shows extras, chips and the star state. Any other mode hides extras
                    // and chips, and mode 2 also hides the background behind a highlighted
                    // picture; for example, mode 2 with a highlighted note whose image loaded
                    // shows the picture alone.
                    if (mode != 0) {

                        views.setViewVisibility(R.id.widget_quote_extras, View.GONE);
                        views.setViewVisibility(R.id.widget_cattags, View.GONE);
                        if (mode == 2 && note.isHighlighted() && imageAvailable == 1)
                            views.setViewVisibility(R.id.widget_imgbg_big, View.GONE);
                        else views.setViewVisibility(R.id.widget_imgbg_big, View.VISIBLE);

                    } else {
                        if (note.hasExtraText()) {
                            views.setTextViewText(R.id.widget_quote_extras, note.getExtraText());
                            views.setViewVisibility(R.id.widget_quote_extras, View.VISIBLE);
                        } else views.setViewVisibility(R.id.widget_quote_extras, View.GONE);

                        // The chip row is rebuilt on every update at the current widget width.
                        Bitmap icons = buildTagsBitmap(context, note, widgetWidth);

                        views.setImageViewBitmap(R.id.widget_cattags, icons);
                        views.setViewVisibility(R.id.widget_cattags, View.VISIBLE);
                        views.setViewVisibility(R.id.widget_imgbg_big, View.VISIBLE);
                        if (note.isStarred()) {
                            views.setImageViewBitmap(R.id.widget_star, ImageUtils.loadResourceBitmap(context, R.drawable.ic_star));
                            views.setViewVisibility(R.id.widget_star, View.VISIBLE);
                        } else views.setViewVisibility(R.id.widget_star, View.GONE);
                    }
                }

                //Put an intent
                Intent intent = new Intent(context, ActivitySingleNote.class);
                // Request code 0 is shared by all widgets, so the action is what tells their
                // pending intents apart; for example, note 42 with settings "1|0" gives
                // "note_id-42-1|0". Two widgets showing the same note with the same settings share
                // one pending intent.
                intent.setAction("note_id-" + note.getNoteId()+"-"+widgetSettings);
                views.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                // This pushes all the content set above, the loaded pictures included.
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }
    }
}
