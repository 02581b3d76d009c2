/*
 * Plays a device's start of the app under Robolectric with native graphics. start optionally saves
 * a note described by the note property, resolves the launcher activity the manifest declares,
 * adds extras from the extras property, starts it, then starts whatever activity the launcher
 * asked for. HomeSteps.inlineTasks comes first and HomeSteps.settle follows each start, so launch
 * work is done before the next step reads it. The resulting screen's texts, and those of a dialog
 * still showing, are printed, and save writes a PNG of the window with that dialog drawn over it,
 * cropped through contentBottom.
 */
package com.belrafen.quotepad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The host's part of a start, as a device's home screen does it: starts the launcher activity the
 * manifest declares, lets its launch task finish, starts the activity it opened, then prints that
 * screen's visible texts and saves a PNG of its window. Not part of the test run (the name matches
 * none of Surefire's patterns); the README gives the command. Properties:
 * -Dextras=NAME[=VALUE],... extras of the launch intent (a bare name is a true boolean);
 * -Dnote="text|author|category|tags" a note already on the device, saved as the editor saves it;
 * -Dshot=FILE where the PNG goes (target/app-shot.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HomeSteps.inlineTasks();

        String note = System.getProperty("note", "");
        if (!note.isEmpty()) {
            // Appending three pipes and splitting with limit -1 guarantees at least four fields
            // and keeps empty trailing ones; "Life|Ann" gives Life, Ann and empty fields, so the
            // category becomes Quotes and the tags null.
            String[] f = (note + "|||").split("\\|", -1);
            // Tags given as a,b are stored as |a|b|, every tag wrapped in pipes.
            HomeSteps.saveNote(f[0], f[1], f[2].isEmpty() ? "Quotes" : f[2],
                    f[3].isEmpty() ? null : "|" + f[3].replace(",", "|") + "|", false);
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(launch, 0);
        // Only the first resolved launcher is used; with none the run stops here with a message
        // that names the cause.
        if (launchers.isEmpty()) throw new AssertionError("the manifest declares no launcher activity");
        // Setting the class name makes the intent explicit, which start needs because it loads the
        // activity class from the component.
        launch.setClassName(context, launchers.get(0).activityInfo.name);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Each comma-separated entry becomes an extra: the split with limit 2 keeps any further =
        // in the value, so a=b=c gives extra a with value b=c, and a bare name puts boolean true.
        // Blank entries, including the one empty entry of an unset property, are skipped.
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.isBlank()) continue;
            String[] kv = extra.split("=", 2);
            if (kv.length == 1) launch.putExtra(kv[0].trim(), true);
            else launch.putExtra(kv[0].trim(), kv[1]);
        }

        Activity launcher = start(launch);
        // The launcher must hand off by starting another activity; getNextStartedActivity returns
        // that intent, and null means it started none.
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        if (opened == null) throw new AssertionError(launcher.getClass().getSimpleName() + " opened nothing");
        Activity screen = start(opened);

        System.out.println("== " + screen.getClass().getSimpleName());
        for (String text : HomeSteps.texts(screen.getWindow().getDecorView())) System.out.println(text);
        // Only the latest dialog is considered, and only while it still shows, both for the
        // printed texts and for the PNG.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            for (String text : HomeSteps.texts(dialog.getWindow().getDecorView())) System.out.println(text);
        }
        File shot = new File(System.getProperty("shot", "target/app-shot.png"));
        save(screen, dialog != null && dialog.isShowing() ? dialog : null, shot);
        System.out.println("== window saved to " + shot.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        // The class is loaded by name from the intent's component, so the intent must be explicit;
        // an implicit one has no component and fails here.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, resume and visible, so its views have
        // sizes when save draws them.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        HomeSteps.settle();
        return activity;
    }

    /** The lowest edge of the views that show something, in the root's coordinates. */
    private static int contentBottom(View root, View view) {
        // Hidden views add nothing, and since isShown also checks ancestors, a hidden group drops
        // its whole subtree.
        if (!view.isShown()) return 0;
        if (!(view instanceof android.view.ViewGroup)) {
            int[] at = new int[2], origin = new int[2];
            view.getLocationInWindow(at);
            root.getLocationInWindow(origin);
            // A leaf's bottom is its top in the window minus the root's top, plus its height; a
            // leaf at y 300 in a root at y 100, 50 high, gives 250.
            return at[1] - origin[1] + view.getHeight();
        }
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        int bottom = 0;
        // A group returns the largest bottom among its children, so its own background or padding
        // below the last child is not counted.
        for (int i = 0; i < group.getChildCount(); i++) bottom = Math.max(bottom, contentBottom(root, group.getChildAt(i)));
        return bottom;
    }

    /** The activity's window, with a showing dialog's window drawn over it, centred. */
    private static void save(Activity activity, Dialog dialog, File file) throws Exception {
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the activity decor view's size; the white fill covers whatever the
        // window leaves transparent.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        window.draw(canvas);
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            // The dialog is cut to its content bottom plus its bottom padding plus 24 pixels,
            // never past its own height; content ending at 400 with padding 16 gives 440 even in a
            // 1000 high dialog.
            int height = Math.min(top.getHeight(), contentBottom(top, top) + top.getPaddingBottom() + 24);
            // Half-transparent black dims the activity drawn so far, as behind a dialog on a
            // device.
            canvas.drawColor(0x80000000);
            canvas.save();
            // Offsetting by half the size difference centres the cropped dialog; a 1080 wide
            // window and a 900 wide dialog give x 90. save and restore confine the translate and
            // the clip to the dialog.
            canvas.translate((window.getWidth() - top.getWidth()) / 2f, (window.getHeight() - height) / 2f);
            canvas.clipRect(0, 0, top.getWidth(), height);
            top.draw(canvas);
            canvas.restore();
        }
        // Missing parent folders are created first; a bare file name has no parent and is written
        // to the working directory.
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
