/*
 * doInBackground loads a poster bitmap for the note according to its type, and onPostExecute acts
 * on the resulting PosterState. A hidden result downloads the remote image with Glide, copies it
 * into the save directory and starts a new task on the local copy. A collapsed result is rendered
 * at the given scale, written out, and optionally shared through a chooser. The activity's
 * progress indicator is hidden after a failed download or a save, and its orientation is unlocked
 * after a save.
 */
package com.belrafen.quotepad.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.belrafen.quotepad.QuoteShareActivity;
import com.belrafen.quotepad.R;
import com.belrafen.quotepad.model.Note;
import com.belrafen.quotepad.model.PosterState;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Renders a note with its image to a PNG, saves it, and can open a share chooser. For a collapsed
 * result or a failed download the context must be a QuoteShareActivity.
 */
public class SaveImageTask extends AsyncTask<Void, Void, PosterState> {

    /**
     * After a download the note is changed in place, both its type and its URI, so the caller's
     * object also ends up holding the local path.
     */
    private Note note;
    /**
     * Scale factor handed to renderPoster.
     */
    private int scale;
    private WeakReference<Context> contextRef;
    /**
     * When true, the image always goes through saveBitmapToFolder and a share chooser follows.
     */
    private boolean share;

    public SaveImageTask(Context context, Note note, int scale, boolean share) {
        contextRef = new WeakReference<>(context);
        this.note = note;
        this.scale = scale;
        this.share = share;
    }

    @Override
    protected PosterState doInBackground(Void... voids) {
        PosterState poster;
        Context context = contextRef.get();
        // Type 3 returns a hidden poster without loading anything, which sends onPostExecute down
        // the download path.
        if (note.getType() == 3) {
            poster = new PosterState();
            poster.hide();
        } else if (note.getType() == 10){
            // Type 10 is read from its content URI with -1 as the size and caching on.
            poster = ImageUtils.loadUriImage(context, Uri.parse(note.getUri()), -1, true,
                    true, false);
        } else {
            // Every other type is treated as a file path and loaded at high resolution.
            poster = ImageUtils.loadHiResFile(context, note.getUri());
        }
        return poster;
    }

    @Override
    protected void onPostExecute(PosterState poster) {
        super.onPostExecute(poster);
        if (poster.isHidden()) {
            final Context ctx = contextRef.get();
            // download the remote image to a local file, then retry with the file
            Glide.with(ctx).download(note.getUri()).listener(new RequestListener<File>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                    // Glide calls back on its own thread; the message and the release of the
                    // progress and orientation run on the main one.
                    ((QuoteShareActivity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ctx, "error 42: " + note.getUri(), Toast.LENGTH_LONG).show();
                            ((QuoteShareActivity) ctx).hideProgress();
                        }
                    });
                    return false;
                }

                @Override
                public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                    // Switching the note to type 0 with the local path makes the follow-up task
                    // take the loadHiResFile branch, so the image is downloaded only once.
                    String fileName = AppUtils.getFileNameFromPath(note.getUri());
                    File file = new File(FileUtils.getSaveDir(ctx), fileName);
                    FileUtils.copyFile(resource, file);
                    note.setType(0);
                    note.setUri(file.getPath());
                    new SaveImageTask(ctx, note, scale, share).execute();
                    return false;
                }
            }).submit();
        } else if (poster.isCollapsed()) {
            // The collapsed result's bitmap is rendered with the note at the given scale; the
            // context is cast to QuoteShareActivity for its saved URI, progress indicator and
            // orientation.
            Context context = contextRef.get();
            QuoteShareActivity activity = (QuoteShareActivity) context;
            Bitmap bitmap = ImageUtils.renderPoster(context, note, poster.getBitmap(), scale);
            // A save on Android 10+ goes to the document the user picked, as saveQuoteImage does.
            Uri savedFileUri = !share && AppSettings.isAndroid10Plus
                    ? ImageUtils.writeBitmapToUri(context, bitmap, activity.savedUri)
                    : ImageUtils.saveBitmapToFolder(context, bitmap,
                    context.getString(R.string.saved_notes_dir),
                    note.getShortTitle() + ".png");
            // Released before the chooser opens, so the activity is usable whether or not sharing
            // follows.
            activity.unlockOrientation();
            activity.hideProgress();
            if (share) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                // Lets the receiving app read the saved image through the URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, savedFileUri);
                // The watermark setting adds the same caption as both title and subject.
                if (AppSettings.shareWatermark) {
                    String msg = context.getString(R.string.quote_from_quotepad);
                    intent.putExtra(Intent.EXTRA_TITLE, msg);
                    intent.putExtra(Intent.EXTRA_SUBJECT, msg);
                }
                // If no app accepts ACTION_SEND for images, the chooser is skipped but the save
                // message below still shows; request code 13 identifies the result in the
                // activity.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    activity.startActivityForResult(Intent.createChooser(intent,
                            context.getString(R.string.share_with)),
                            13);
                }
            }
            String message;
            // A null URI means the save failed: a null bitmap is reported as out of memory;
            // otherwise the fallback folder path is shown, or "path error" if there is no folder.
            if (savedFileUri == null) {
                File dir = FileUtils.getFallbackDir(activity, context.getString(R.string.saved_notes_dir));
                message = context.getString(R.string.msg_save_error,
                        poster.getBitmap() != null ? (dir != null ? dir.getPath() : "path error") : "no memory");
            } else {
                message = context.getString(R.string.msg_save_ok, savedFileUri.getPath());
            }
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
