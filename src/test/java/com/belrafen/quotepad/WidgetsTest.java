package com.belrafen.quotepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.quotepad.model.Category;
import com.belrafen.quotepad.model.Note;
import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.QuoteCache;
import com.belrafen.quotepad.widget.QuoteWidgetProvider;
import com.belrafen.quotepad.widget.WidgetAddNote;
import com.belrafen.quotepad.widget.WidgetIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/** The home screen widgets, started as the launcher starts them, and their settings screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private Application app;
    private QuoteDatabase db;
    private ShadowAppWidgetManager widgets;
    private long work, home;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        db = QuoteDatabase.getInstance(app);
        work = db.saveCategory(new Category("Work", 0, 3));
        home = db.saveCategory(new Category("Home", 1, 5));
        AppSettings.loadSettings(app);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    private void save(String text, long catId, String extra) {
        Note note = new Note();
        note.setTitle(text);
        note.setAuthor("Seneca");
        note.setExtraText(extra);
        note.setCategory(QuoteCache.getById((int) catId));
        db.insertNote(app, note);
    }

    /** Places a quote widget the size of 4x3 cells, as the home screen reports it. */
    private int placeQuoteWidget() {
        int id = widgets.createWidget(QuoteWidgetProvider.class, R.layout.widget_big);
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 260);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, size);
        return id;
    }

    /** The system runs the queued update job: WidgetIntentService.onHandleWork on a worker thread. */
    private void runUpdateJob() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        JobInfo job = null;
        for (JobInfo j : scheduler.getAllPendingJobs())
            if (j.getService().getClassName().equals(WidgetIntentService.class.getName())) job = j;
        assertNotNull("no widget update queued", job);
        scheduler.cancel(job.getId());
        WidgetIntentService service = Robolectric.buildService(WidgetIntentService.class).create().get();
        Method work = WidgetIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                work.invoke(service, new Intent(app, WidgetIntentService.class));
            } catch (Throwable t) {
                failure[0] = t.getCause() != null ? t.getCause() : t;
            }
        });
        worker.start();
        worker.join();
        if (failure[0] != null) throw new AssertionError(failure[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shown(int widgetId, int viewId) {
        TextView view = widgets.getViewFor(widgetId).findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void sendUpdateBroadcast(Class<?> provider, int widgetId) {
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void quoteWidgetShowsANoteAndItsTapOpensThatNote() throws Exception {
        save("Less is more", work, "Letters, 1");
        int id = placeQuoteWidget();
        TestState.reset(); // the update comes to a fresh process: no settings, no categories loaded

        sendUpdateBroadcast(QuoteWidgetProvider.class, id);
        runUpdateJob();
        assertEquals("Less is more", shown(id, R.id.widget_quote_text));
        assertEquals("Seneca", shown(id, R.id.widget_quote_author));
        assertEquals("Letters, 1", shown(id, R.id.widget_quote_extras));

        widgets.getViewFor(id).findViewById(R.id.widget).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivitySingleNote.class.getName(), open.getComponent().getClassName());
        ActivitySingleNote screen = Robolectric.buildActivity(ActivitySingleNote.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView card = screen.findViewById(R.id.random_note);
        assertEquals("Less is more", ((TextView) card.getChildAt(0).findViewById(R.id.cell_quote_text)).getText().toString());
    }

    @Test
    public void settingsScreenFilterAndDisplayStayWithThePlacedWidget() throws Exception {
        save("Work note", work, "extra");
        for (int i = 0; i < 3; i++) save("Home note " + i, home, "extra");
        int id = placeQuoteWidget();

        ActivityConfigFrame settings = Robolectric.buildActivity(ActivityConfigFrame.class, new Intent("widgets")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout list = settings.findViewById(R.id.widget_list);
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).findViewById(R.id.widget_filter).performClick();
        DialogFragment filter = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("DialogFilters");
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout cats = filter.getDialog().findViewById(R.id.filter_cats_container);
        clickChip(cats, "cat" + work);
        filter.getDialog().findViewById(R.id.dialog_button_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        list.getChildAt(0).findViewById(R.id.widget_display).performClick();
        DialogFragment display = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("DialogOptions");
        shadowOf(Looper.getMainLooper()).idle();
        RadioGroup options = display.getDialog().findViewById(R.id.radio_group);
        options.getChildAt(1).performClick(); // "Compact": no extras line
        shadowOf(Looper.getMainLooper()).idle();

        // The screen, opened again, still shows this widget's filter.
        settings = Robolectric.buildActivity(ActivityConfigFrame.class, new Intent("widgets")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String filterText = ((TextView) settings.findViewById(R.id.widget_filter)).getText().toString();
        assertTrue(filterText, filterText.contains("Work"));

        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            QuoteWidgetProvider.requestUpdate(app);
            runUpdateJob();
            seen.add(shown(id, R.id.widget_quote_text));
            assertEquals(null, shown(id, R.id.widget_quote_extras));
        }
        assertEquals(Set.of("Work note"), seen);

        // The display dialog, recreated by a rotation, still keeps the widget's filter.
        String key = "widget" + AppSettings.getWidgetId(id);
        String filterPart = PreferenceManager.getDefaultSharedPreferences(app).getString(key, "").substring(1);
        ActivityController<ActivityConfigFrame> turned = Robolectric.buildActivity(ActivityConfigFrame.class, new Intent("widgets")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        turned.get().findViewById(R.id.widget_display).performClick();
        turned.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        display = (DialogFragment) turned.get().getSupportFragmentManager().findFragmentByTag("DialogOptions");
        ((RadioGroup) display.getDialog().findViewById(R.id.radio_group)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0" + filterPart, PreferenceManager.getDefaultSharedPreferences(app).getString(key, ""));
        QuoteWidgetProvider.requestUpdate(app);
        runUpdateJob();
        assertEquals("extra", shown(id, R.id.widget_quote_extras));
    }

    private static void clickChip(View root, String tag) {
        if (root instanceof FrameLayout && ((FrameLayout) root).getChildCount() > 0
                && tag.equals(((FrameLayout) root).getChildAt(0).getTag())) {
            root.performClick();
            return;
        }
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
                clickChip(((android.view.ViewGroup) root).getChildAt(i), tag);
    }

    @Test
    public void addNoteWidgetOpensAnEmptyEditorThroughTheLauncher() {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        int id = widgets.createWidget(WidgetAddNote.class, R.layout.widget_button);
        sendUpdateBroadcast(WidgetAddNote.class, id);
        assertNotNull(((ImageView) widgets.getViewFor(id).findViewById(R.id.widget_icon)).getDrawable());

        widgets.getViewFor(id).findViewById(R.id.widget_button).performClick();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityLauncher.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(ActivityLauncher.class, launch).setup();
        for (int i = 0; i < 3; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityEditNote.class.getName(), edit.getComponent().getClassName());
        ActivityEditNote editor = Robolectric.buildActivity(ActivityEditNote.class, edit).setup().get();
        assertEquals("", ((EditText) editor.findViewById(R.id.quote_text)).getText().toString());
    }

    @Test
    public void onlinePictureIsInTheWidgetWhenItIsPushed() throws Exception {
        File png = new File(app.getCacheDir(), "online.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Note note = new Note();
        note.setTitle("Pictured");
        note.setCategory(QuoteCache.getById((int) work));
        note.setType(3);
        note.setUri(png.getAbsolutePath());
        db.insertNote(app, note);
        int id = placeQuoteWidget();

        sendUpdateBroadcast(QuoteWidgetProvider.class, id);
        runUpdateJob();
        ImageView pic = widgets.getViewFor(id).findViewById(R.id.widget_pic);
        assertEquals(View.VISIBLE, pic.getVisibility());
        assertNotNull(pic.getDrawable());
        assertEquals("Pictured", shown(id, R.id.widget_quote_text));
    }
}
