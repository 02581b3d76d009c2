/*
 * Shared steps for the editor tests: the Robolectric application context and the app database
 * singleton, a first-start device setup, opening ActivityEditNote with or without a note id, and
 * typing, taps and dialog lookups. Every step that can post work ends with settle, so the next
 * assertion sees its result. dialog() fails with an AssertionError instead of returning a missing
 * or hidden dialog. withText and chip find a category chip by its shown text.
 */
package com.belrafen.quotepad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.belrafen.quotepad.model.Category;
import com.belrafen.quotepad.model.Note;
import com.belrafen.quotepad.utils.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/** What the note editor's tests share: the device, opening the editor, typing, taps and dialogs. */
public class EditorSteps {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static QuoteDatabase db() {
        return QuoteDatabase.getInstance(context());
    }

    /** A fresh device after its first start: the default categories exist, settings loaded. */
    static void freshDevice() throws Exception {
        // AsyncTasks then run inline on the calling thread, so database work started by a step
        // finishes before the step returns.
        TestState.reset();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // as ActivityLauncher does on an empty database
        String[] names = context().getResources().getStringArray(R.array.default_cats);
        // The first default category gets 20 as its third constructor argument, the others their
        // index.
        for (int i = 0; i < names.length; i++) db().saveCategory(new Category(names[i], 0, i == 0 ? 20 : i));
        AppSettings.loadSettings(context());
    }

    /** A setting as the settings screen saves it (AppSettings.saveBooleanSetting keys). */
    static void setting(int key, boolean value) {
        AppSettings.saveBooleanSetting(context(), key, value);
    }

    /** Lets posted work, the editor's delayed scrolls and its one-second poster flag run. */
    static void settle() {
        // Advances the paused main looper's clock by 1.5 seconds, so anything posted with a delay
        // up to that runs, the one-second poster flag included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    static ActivityEditNote open(Intent intent) {
        // setup() takes the activity through create, start and resume before settling.
        ActivityEditNote activity = Robolectric.buildActivity(ActivityEditNote.class, intent).setup().get();
        settle();
        return activity;
    }

    /** The editor as the + button of the note screens opens it. */
    static ActivityEditNote openNew() {
        return open(new Intent(context(), ActivityEditNote.class));
    }

    /** The editor as a note card's edit button opens it. */
    static ActivityEditNote openNote(long noteId) {
        return open(new Intent(context(), ActivityEditNote.class).putExtra("note_id", noteId));
    }

    /** A note saved earlier, in the named category (created when missing). */
    static Note savedNote(String text, String category, String tags) {
        return HomeSteps.saveNote(text, null, category, tags, false);
    }

    static Category category(String name) {
        // Returns the first category whose name matches exactly, case-sensitively, or null.
        for (Category c : db().getCategories(null)) if (name.equals(c.getName())) return c;
        return null;
    }

    static Note lastSaved() {
        // The note with the id the database reports as last, so it assumes the step just saved a
        // note.
        return db().getNote(db().getLastNoteId());
    }

    static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void tap(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    static DialogFragment dialog(FragmentActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Fails when the fragment is missing, has no dialog yet, or its dialog is no longer
        // showing.
        if (dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing()) {
            throw new AssertionError("no dialog " + tag);
        }
        return dialog;
    }

    static void tapIn(DialogFragment dialog, int id) {
        dialog.getDialog().findViewById(id).performClick();
        settle();
    }

    /** The shown view under root whose text is the given one. */
    static View withText(View root, String text) {
        // Depth-first in child order; a hidden view never matches, since isShown needs the view
        // and all its ancestors visible.
        if (root.isShown() && root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The category chip (the tappable frame) that shows the given name. */
    static View chip(ActivityEditNote activity, String name) {
        View text = withText(activity.findViewById(R.id.quote_cat_container), name);
        if (text == null) throw new AssertionError("no category chip " + name);
        // The text's parent is the tappable frame; the cast assumes that parent is a View.
        return (View) text.getParent();
    }
}
