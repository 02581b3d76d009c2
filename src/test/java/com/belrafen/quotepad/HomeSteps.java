/*
 * Shared helpers for Robolectric home-screen tests. saveNote writes notes through QuoteDatabase
 * the way the editor does, and launch starts ActivityLauncher and follows it to
 * ActivitySingleNote. dialog, tapIn, touch and texts then drive and read the resulting screen.
 * Most steps end in settle, which advances the paused main looper by 500 ms, so callers see the
 * state after posted work and short delays. inlineTasks has to be called before anything starts an
 * AsyncTask, because it swaps the executor those tasks run on.
 */
package com.belrafen.quotepad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.belrafen.quotepad.model.Category;
import com.belrafen.quotepad.model.Label;
import com.belrafen.quotepad.model.Note;
import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.QuoteCache;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the home-screen tests and AppHost share: notes on the device, the launch, taps, texts. */
public class HomeSteps {

    /** AsyncTasks run inline; their results wait on the main looper like on a device. */
    public static void inlineTasks() {
        // InlineExecutorService runs each background body at once on the calling thread. The
        // result step is still posted to the main looper, which is why settle follows the actions
        // that start tasks.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    /** Lets posted work, delayed taps and animations run. */
    public static void settle() {
        // Advances the paused looper's clock by 500 ms, running everything posted or delayed
        // within that window; work delayed longer stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A note as the editor saves it, in the named category (created when missing). */
    public static Note saveNote(String text, String author, String category, String tags, boolean starred) {
        // A null picture makes it a plain note.
        return saveNote(text, author, category, tags, starred, null);
    }

    /** With a picture file, the note is a poster: its text over the picture. */
    public static Note saveNote(String text, String author, String category, String tags, boolean starred, String picture) {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings.loadSettings(context);
        QuoteDatabase db = QuoteDatabase.getInstance(context);
        Category cat = null;
        // Categories are matched by exact name; if several share the name, the last one listed
        // wins.
        for (Category c : db.getCategories(null)) if (c.getName().equals(category)) cat = c;
        if (cat == null) {
            // A missing category is saved with 0 and 5, then looked up again by name to get it as
            // the database stores it.
            db.saveCategory(new Category(category, 0, 5));
            for (Category c : db.getCategories(null)) if (c.getName().equals(category)) cat = c;
        }
        // Reloads QuoteCache from the database, so a category created just above is in the cache
        // before the note refers to it.
        QuoteCache.load(db);
        Note note = new Note();
        note.setTitle(text);
        note.setAuthor(author);
        note.setCategory(cat);
        note.setTagList(tags);
        note.setStarred(starred);
        // A picture path sets the uri, type 0 and highlighted together, the combination the poster
        // cases rely on.
        if (picture != null) {
            note.setUri(picture);
            note.setType(0);
            note.setHighlighted(true);
        }
        // One Label per tag name, tied to the note's category id, added before insert as the
        // editor does.
        for (String tag : note.getTagNames()) note.addLabel(new Label(tag, note.getSafeCategoryId()));
        note.setId(db.insertNote(context, note));
        // Read back from the database, so the caller gets the stored form with its id.
        return db.getNote(note.getNoteId());
    }

    /** Starts an activity as the system does and lets its tasks finish. */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs create, start, postCreate, resume and visible in turn. settle then lets the
        // activity's posted and task work finish.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /** Starts the next activity the given one asked for, with its intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Consumes the next started intent. A missing intent, or one for another class, fails with
        // the class that was started.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError("nothing was started");
        if (!expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("started " + next.getComponent().getClassName());
        }
        return start(expected, next);
    }

    /** A solid-colour PNG of the given size. */
    public static byte[] png(int width, int height, int color) {
        // Fills an ARGB_8888 bitmap with one colour and compresses it as PNG. PNG is lossless, so
        // the quality value 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A 300 x 200 picture of one colour, written as dir/name. */
    public static File pictureFile(File dir, String name, int color) throws Exception {
        File file = new File(dir, name);
        // try-with-resources closes the stream, so the file is complete before anyone reads it.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(png(300, 200, color));
        }
        return file;
    }

    /** The start as the home screen's icon does it: the launcher, then the screen it opened. */
    public static ActivitySingleNote launch() {
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
        // the welcome message is covered by the start test; here it would only cover the card
        AppSettings.saveBooleanSetting(RuntimeEnvironment.getApplication(), 17, false);
        // An explicit MAIN and LAUNCHER intent aimed at ActivityLauncher, the way the home-screen
        // icon starts the app.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ActivityLauncher.class);
        ActivityLauncher launcher = start(ActivityLauncher.class, intent);
        // The launcher must start ActivitySingleNote; follow fails the test otherwise.
        return follow(launcher, ActivitySingleNote.class);
    }

    /**
     * Settles first so a dialog shown by posted work has appeared. Fails unless a fragment with
     * that tag exists and its Dialog is showing.
     */
    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        settle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing()) {
            throw new AssertionError("no dialog " + tag);
        }
        return dialog;
    }

    /** Taps a view inside a shown dialog. */
    public static void tapIn(DialogFragment dialog, int id) {
        // Looks the id up on the Dialog itself, so views in the dialog's own layout are found.
        dialog.getDialog().findViewById(id).performClick();
        settle();
    }

    /** A finger's tap: down and up on the view, as the chips' touch listeners expect. */
    public static void touch(View view) {
        // Sends both events at point 5,5 of the view, with the up event 50 ms after the down.
        // dispatchTouchEvent reaches touch listeners, which performClick would skip.
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        settle();
    }

    /** The texts a person sees under the view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Skips hidden views and everything below them. isShown is false if the view or any
        // ancestor is not visible.
        if (!view.isShown()) return;
        // Collects depth-first, each view before its children and children in index order. Empty
        // texts are left out.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
