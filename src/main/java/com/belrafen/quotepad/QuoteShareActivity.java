/*
 * Shares or saves one quote note in the format picked in ShareFormatDialog; onConfirmed writes
 * that choice to AppSettings.shareFormat before it dispatches. Format 0 sends text, with the
 * note's image attached when it has one. The other formats draw a view from QuoteViewHolder into a
 * bitmap after briefly changing which of its views are visible. A pending note in format 4 is
 * handed to SaveImageTask instead, behind a progress dialog with the orientation locked. On
 * Android Q and later, saving first asks the user for a document and resumes in onActivityResult
 * with savedUri, while the static lastSharedId and shareStarted record the latest started share.
 */
package com.belrafen.quotepad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.belrafen.quotepad.model.Note;
import com.belrafen.quotepad.model.QuoteViewHolder;
import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.FileUtils;
import com.belrafen.quotepad.utils.ImageUtils;
import com.belrafen.quotepad.utils.SaveImageTask;
import com.belrafen.quotepad.utils.AppUtils;

import java.io.File;
import java.util.HashSet;

public class QuoteShareActivity extends TabbedActivity implements ShareFormatDialog.ShareFormatListener, PremiumDialog.PremiumListener {

    /**
     * Content URI of the last captured share image; static, so every instance sees the same value
     * and it outlives this one.
     */
    static Uri tempImageUri;
    /**
     * Id of the note whose share or save was last started, -1 until one starts; the text and image
     * share paths set it only after an app resolves the intent.
     */
    static long lastSharedId = -1;
    /**
     * Raised when a share, save or document pick starts; nothing in this class lowers it again.
     */
    static boolean shareStarted;
    /**
     * Destination from the system document picker, cleared before each pick and read by the
     * Android 10+ save path.
     */
    public Uri savedUri = null;
    /**
     * Self-reference so the anonymous Glide listener and Runnables can reach the activity by a
     * plain name.
     */
    QuoteShareActivity activity = this;
    /**
     * Per-note flags keyed by the note id cast to int, created lazily by setPending or isPending.
     */
    SparseBooleanArray pendingFlags;
    HashSet<Long> selectedIds;
    QuoteViewHolder quoteViews;
    Note quote;
    /**
     * Non-null only between a showProgress call and the next hideProgress.
     */
    ProgressDialog progressDialog = null;
    /**
     * Filled by measureScreen in pixels; landscape is derived from the two sizes.
     */
    int screenWidth;
    int screenHeight;
    boolean landscape;

    @Override
    public void onConfirmed(DialogFragment dialog) {
        // The classes are compared exactly, so a subclass of either dialog matches neither branch.
        if (PremiumDialog.class.equals(dialog.getClass())) {
            Intent intent = new Intent(this, ActivityPremium.class);
            // REORDER_TO_FRONT brings an existing ActivityPremium instance forward instead of
            // stacking a new one, and the FROM_DIALOG extra is set to true for it to read.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("FROM_DIALOG", true);
            startActivity(intent);
        } else if (ShareFormatDialog.class.equals(dialog.getClass()) && quote != null && quoteViews != null) {
            ShareFormatDialog formatDialog = (ShareFormatDialog) dialog;
            // Stored globally before dispatch because shareQuote and saveQuoteImage read the
            // format from AppSettings, not from a parameter.
            AppSettings.shareFormat = formatDialog.getFormat();
            // With the dialog's hide-as-text flag set, the quote is saved as an image instead of
            // being shared.
            if (formatDialog.isHideAsText()) {
                // Cleared before a new pick so savedUri only ever holds the result of the latest
                // pick.
                savedUri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Q on, the user chooses the file through the Storage Access Framework;
                    // the answer comes back to onActivityResult under request code 30, which then
                    // calls saveQuoteImage.
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/png");
                    intent.putExtra(Intent.EXTRA_TITLE, quote.getShortTitle() + ".png");
                    startActivityForResult(intent, 30);
                } else saveQuoteImage(quote, quoteViews);
            } else shareQuote(quote, quoteViews);
        }

    }

    /**
     * Dispatches on AppSettings.shareFormat: 0 builds a text share, format 4 on a pending note
     * renders in the background, and any other case captures the poster cell (format 3 on a
     * pending note) or the quote cell and shares it as an image.
     */
    public void shareQuote(Note quote, QuoteViewHolder quoteViews) {
        if (AppSettings.shareFormat == 0) {
            if (quote.getType() == 3) {
                // For type 3 the image at quote.getUri() is fetched through Glide as a File;
                // submit() has no view target, so the listener alone starts the share once the
                // download finishes.
                Glide.with(activity).download(quote.getUri()).listener(new RequestListener<File>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide; no share starts and
                        // the user sees no message.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(File resource, Object model, Target<File> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        // The download completes asynchronously, so the activity may be closing by
                        // then; in that case nothing is shared.
                        if (activity == null || activity.isFinishing()) return false;
                        Intent share = new Intent(Intent.ACTION_SEND);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share.setType("image/*");
                        String oldFileName = AppUtils.getFileNameFromPath(quote.getUri());
                        // The cached download is copied into the share directory under the note's
                        // own file name so FileProvider can hand out a URI, with the package name
                        // plus ".provider" as authority.
                        File file = new File(FileUtils.getShareDir(activity), oldFileName);
                        FileUtils.copyFile(resource, file);//save resource in file used for sharing
                        Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        // The text starts with the title and, when present, the author, each
                        // followed by a newline.
                        String text = quote.getTitle() + "\n";
                        if (quote.hasAuthor()) text += quote.getAuthor() + "\n";
                        //share details unless "text only" has been selected
                        if (AppSettings.shareFormat != 1) {
                            if (quote.hasSource()) text += quote.getSource() + "\n";
                            if (quote.hasExtraText()) text += quote.getExtraText() + "\n";
                            if (AppSettings.showNoteDate) //show created date
                                text += quote.getCreatedDate() + "\n";
                        }
                        // The tag caption is appended with no trailing newline of its own.
                        if (AppSettings.shareTags) //show tags
                            text += quoteViews.caption;
                        if (AppSettings.shareWatermark) {//add subject and watermark
                            String watermark = getString(R.string.quote_from_quotepad);
                            share.putExtra(Intent.EXTRA_TITLE, watermark);
                            share.putExtra(Intent.EXTRA_SUBJECT, watermark);
                            // The gathered text becomes the argument of the shared_from format
                            // string, so the watermark wraps it.
                            text = activity.getString(R.string.shared_from, text);
                        }
                        share.putExtra(Intent.EXTRA_TEXT, text);
                        // A null resolveActivity means no app takes the intent; then nothing
                        // starts and lastSharedId and shareStarted keep their old values.
                        if (share.resolveActivity(activity.getPackageManager()) != null) {//resolve if there is an app to handle this:
                            lastSharedId = quote.getNoteId();
                            shareStarted = true;
                            // On Android 11+ the intent is started directly; earlier versions wrap
                            // it in a chooser titled with share_with.
                            if (AppSettings.isAndroid11Plus) activity.startActivity(share);
                            else
                                activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_with)));
                        }
                        return false;
                    }
                }).submit();
            } else {
                // Other note types share synchronously; a note URI, when present, becomes the
                // attached image.
                Intent share = new Intent(Intent.ACTION_SEND);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//allow receiving activity to read URI
                if (quote.getUri() != null) {
                    Uri uri = null;
                    // Type 10 stores a full URI string used as-is; every other type stores a file
                    // path that must lie under the paths configured for the hard-coded
                    // FileProvider authority.
                    if (quote.getType() == 10) {
                        uri = Uri.parse(quote.getUri());
                    } else
                        try {
                            uri = FileProvider.getUriForFile(activity, "com.belrafen.quotepad.provider", new File(quote.getUri()));
                        } catch (IllegalArgumentException ignore) {
                        }
                    // getUriForFile throws IllegalArgumentException for files outside those paths,
                    // leaving uri null: a toast shows the raw value and the share falls back to
                    // plain text.
                    if (uri == null) {
                        Toast t = Toast.makeText(activity, "Error 43:\n" + quote.getUri(), Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                        share.setType("text/plain");
                    } else {
                        share.setType("image/*");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                    }
                } else share.setType("text/plain");
                // Builds the same text as the downloaded-image branch.
                String text = quote.getTitle() + "\n";
                if (quote.hasAuthor()) text += quote.getAuthor() + "\n";
                //share details unless "text only" has been selected
                if (AppSettings.shareFormat != 1) {
                    if (quote.hasSource()) text += quote.getSource() + "\n";
                    if (quote.hasExtraText()) text += quote.getExtraText() + "\n";
                    if (AppSettings.showNoteDate) //show created date
                        text += quote.getCreatedDate() + "\n";
                }
                if (AppSettings.shareTags) //show tags
                    text += quoteViews.caption;
                if (AppSettings.shareWatermark) {//add subject and watermark
                    String watermark = getString(R.string.quote_from_quotepad);
                    share.putExtra(Intent.EXTRA_TITLE, watermark);
                    share.putExtra(Intent.EXTRA_SUBJECT, watermark);
                    text = activity.getString(R.string.shared_from, text);
                }
                share.putExtra(Intent.EXTRA_TEXT, text);
                if (share.resolveActivity(activity.getPackageManager()) != null) {
                    //resolve if there is an app to handle this:
                    lastSharedId = quote.getNoteId();
                    shareStarted = true;
                    if (AppSettings.isAndroid11Plus) activity.startActivity(share);
                    else
                        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_with)));
                }
            }
        } else if (isPending(quote.getNoteId()) && AppSettings.shareFormat == 4) {
            // A pending note in format 4 is rendered by SaveImageTask at the poster cell's current
            // width; the true flag marks the share case, while saveQuoteImage passes false.
            lastSharedId = quote.getNoteId();
            shareStarted = true;
            showProgress(getString(R.string.processing));
            // Locking keeps a rotation from recreating the activity, and with it the progress
            // dialog, while the task runs.
            lockOrientation();
            new SaveImageTask(activity, quote, quoteViews.posterCell.getWidth(), true).execute();
        } else {
            // For format 3 on a pending note only the poster's "shared by" line and bottom margin
            // are toggled, following shareWatermark.
            if (isPending(quote.getNoteId()) && AppSettings.shareFormat == 3) {
                if (AppSettings.shareWatermark) {
                    quoteViews.posterSharedBy.setVisibility(View.VISIBLE);
                    quoteViews.posterCell.findViewById(R.id.poster_bottom_margin).setVisibility(View.VISIBLE);
                } else quoteViews.posterSharedBy.setVisibility(View.GONE);
            } else {
                //prepare textview
                if (AppSettings.shareFormat == 2) {
                    // Otherwise the quote cell is trimmed for capture: format 2 hides source and
                    // extras, tags hide unless shareTags is on, "shared by" follows
                    // shareWatermark, and the action row always hides; the Runnable undoes each
                    // change after capture.
                    quoteViews.quoteSource.setVisibility(View.GONE);
                    quoteViews.quoteExtras.setVisibility(View.GONE);
                }
                if (!AppSettings.shareTags)
                    quoteViews.cattagsContainer.setVisibility(View.GONE);
                if (AppSettings.shareWatermark)
                    quoteViews.quoteSharedBy.setVisibility(View.VISIBLE);
                else quoteViews.quoteSharedBy.setVisibility(View.GONE);
                quoteViews.quoteActions.setVisibility(View.GONE);
            }
            // The 50 ms delay lets the visibility changes be laid out before the cell is drawn
            // into a bitmap, and the pending and format test is repeated because the settings are
            // read again when it runs.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //get image
                    if (isPending(quote.getNoteId()) && AppSettings.shareFormat == 3) {
                        Bitmap bitmap = ImageUtils.captureViewWithColor(activity, quoteViews.posterCell, quote.getStrokeColor());
                        // Every share writes to the same name, FileUtils.tempFileName, in FileUtils.tempDir.
                        tempImageUri = ImageUtils.saveBitmapToFolder(activity, bitmap, FileUtils.tempDir, FileUtils.tempFileName);
                        //restore textview
                        quoteViews.posterSharedBy.setVisibility(View.GONE);
                        quoteViews.posterCell.findViewById(R.id.poster_bottom_margin).setVisibility(View.GONE);
                    } else {
                        Bitmap bitmap = ImageUtils.captureViewWithColor(activity, quoteViews.quoteCell, quote.getStrokeColor());
                        tempImageUri = ImageUtils.saveBitmapToFolder(activity, bitmap, FileUtils.tempDir, FileUtils.tempFileName);
                        //restore textview
                        if (AppSettings.shareFormat == 2) {
                            if (quote.hasSource())
                                quoteViews.quoteSource.setVisibility(View.VISIBLE);
                            if (quote.hasExtraText())
                                quoteViews.quoteExtras.setVisibility(View.VISIBLE);
                        }
                        // Tags were hidden only when shareTags is off, so only then are they shown
                        // again.
                        if (!AppSettings.shareTags)
                            quoteViews.cattagsContainer.setVisibility(View.VISIBLE);
                        quoteViews.quoteSharedBy.setVisibility(View.GONE);
                        quoteViews.quoteActions.setVisibility(View.VISIBLE);
                    }

                    //prepare Intent
                    Intent share = new Intent(Intent.ACTION_SEND);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.setType("image/*");
                    // Image shares carry no text; title and subject always hold the watermark
                    // string whatever shareWatermark says.
                    share.putExtra(Intent.EXTRA_STREAM, tempImageUri);
                    String watermark = activity.getString(R.string.quote_from_quotepad);
                    share.putExtra(Intent.EXTRA_TITLE, watermark);
                    share.putExtra(Intent.EXTRA_SUBJECT, watermark);

                    //start activity
                    if (share.resolveActivity(activity.getPackageManager()) != null) {
                        //resolve if there is an app to handle this:
                        lastSharedId = quote.getNoteId();
                        shareStarted = true;
                        if (AppSettings.isAndroid11Plus) activity.startActivity(share);
                        else
                            activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_with)));
                    }
                }
            }, 50);
        }
    }

    /**
     * Releases the orientation lock and dismisses the progress dialog if one exists; with no
     * dialog it only unlocks.
     */
    public void hideProgress() {
        unlockOrientation();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Request 30 is the document pick started in onConfirmed.
        if (requestCode == 30) {
            // Set whether the pick succeeded or was cancelled.
            shareStarted = true;
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                savedUri = resultData.getData();
                // The save reuses the quote and quoteViews fields set before the picker opened; a
                // successful result without a data URI only shows an error toast.
                if (savedUri != null) saveQuoteImage(quote, quoteViews);
                else {
                    Toast t = Toast.makeText(activity, "SAF error", Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                }
            }
        }
    }

    /**
     * Reads the current display size in pixels; landscape only when width strictly exceeds height,
     * so 1080x2340 gives false and a square display counts as portrait.
     */
    public void measureScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        landscape = screenWidth > screenHeight;
    }

    /**
     * Fixes the current orientation, including the reversed ones. For example, portrait at
     * ROTATION_180 becomes SCREEN_ORIENTATION_REVERSE_PORTRAIT, and landscape at ROTATION_270
     * becomes SCREEN_ORIENTATION_REVERSE_LANDSCAPE. Any other orientation value leaves request at
     * SCREEN_ORIENTATION_LANDSCAPE.
     */
    void lockOrientation() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return;
        }
        // Rotation alone cannot tell normal from reversed, so it is combined with the
        // configuration orientation.
        int rot = wm.getDefaultDisplay().getRotation();
        int orientation = getResources().getConfiguration().orientation;
        //lock the current screen orientation
        int request = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // Portrait counts as normal at ROTATION_0 or ROTATION_270 and as reversed at
                // ROTATION_90 or ROTATION_180.
                request = (rot == Surface.ROTATION_0 || rot == Surface.ROTATION_270) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                // Landscape counts as normal at ROTATION_0 or ROTATION_90 and as reversed at the
                // other two rotations.
                request = (rot == Surface.ROTATION_0 || rot == Surface.ROTATION_90) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        setRequestedOrientation(request);
    }

    /**
     * Returns orientation to the user's rotation settings with FULL_USER on API 18+, and to
     * UNSPECIFIED before that.
     */
    public void unlockOrientation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Follows shareQuote's image paths but writes to storage: format 4 on a pending note goes to
     * SaveImageTask with false, otherwise the view is captured after 50 ms and written to savedUri
     * on Android 10+ or to saved_notes_dir under the short title plus ".png".
     */
    public void saveQuoteImage(Note quote, QuoteViewHolder quoteViews) {
        if (isPending(quote.getNoteId()) && AppSettings.shareFormat == 4) {
            lastSharedId = quote.getNoteId();
            shareStarted = true;
            showProgress(getString(R.string.processing));
            lockOrientation();
            new SaveImageTask(activity, quote, quoteViews.posterCell.getWidth(), false).execute();
        } else {
            if (isPending(quote.getNoteId()) && AppSettings.shareFormat == 3) {
                if (AppSettings.shareWatermark) {
                    quoteViews.posterSharedBy.setVisibility(View.VISIBLE);
                    quoteViews.posterCell.findViewById(R.id.poster_bottom_margin).setVisibility(View.VISIBLE);
                } else quoteViews.posterSharedBy.setVisibility(View.GONE);
            } else {
                if (AppSettings.shareFormat == 2) {
                    quoteViews.quoteSource.setVisibility(View.GONE);
                    quoteViews.quoteExtras.setVisibility(View.GONE);
                }
                if (!AppSettings.shareTags) quoteViews.cattagsContainer.setVisibility(View.GONE);
                if (AppSettings.shareWatermark) quoteViews.quoteSharedBy.setVisibility(View.VISIBLE);
                else quoteViews.quoteSharedBy.setVisibility(View.GONE);
                quoteViews.quoteActions.setVisibility(View.GONE);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap;
                    Uri uri;
                    if (isPending(quote.getNoteId()) && AppSettings.shareFormat == 3) {
                        bitmap = ImageUtils.captureViewWithColor(activity, quoteViews.posterCell, quote.getStrokeColor());
                        // On Android 10+ the bitmap goes to savedUri from the document pick; older
                        // versions write into the named public folder.
                        if (AppSettings.isAndroid10Plus)
                            uri = ImageUtils.writeBitmapToUri(activity, bitmap, savedUri);
                        else
                            uri = ImageUtils.saveBitmapToFolder(activity, bitmap, getString(R.string.saved_notes_dir), quote.getShortTitle() + ".png");
                        quoteViews.posterCell.findViewById(R.id.poster_bottom_margin).setVisibility(View.GONE);
                        quoteViews.posterSharedBy.setVisibility(View.GONE);
                    } else {
                        bitmap = ImageUtils.captureViewWithColor(activity, quoteViews.quoteCell, quote.getStrokeColor());
                        if (AppSettings.isAndroid10Plus)
                            uri = ImageUtils.writeBitmapToUri(activity, bitmap, savedUri);
                        else
                            uri = ImageUtils.saveBitmapToFolder(activity, bitmap, getString(R.string.saved_notes_dir), quote.getShortTitle() + ".png");
                        //restore textview
                        if (AppSettings.shareFormat == 2) {
                            if (quote.hasSource())
                                quoteViews.quoteSource.setVisibility(View.VISIBLE);
                            if (quote.hasExtraText())
                                quoteViews.quoteExtras.setVisibility(View.VISIBLE);
                        }
                        if (!AppSettings.shareTags)
                            quoteViews.cattagsContainer.setVisibility(View.VISIBLE);
                        quoteViews.quoteSharedBy.setVisibility(View.GONE);
                        quoteViews.quoteActions.setVisibility(View.VISIBLE);
                    }
                    String msg;
                    // A null uri is explained by checking causes in order: no bitmap reads "no
                    // memory", no public folder reads "path error", otherwise the folder path that
                    // was tried.
                    if (uri == null) {
                        File f = FileUtils.getPublicDir(activity, getString(R.string.saved_notes_dir));
                        String path = "";
                        if (bitmap == null) path = "no memory";
                        else if (f == null) path = "path error";
                        else path = f.getPath();
                        msg = getString(R.string.msg_save_error, path);
                    } else msg = getString(R.string.msg_save_ok, uri.getPath());
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                }
            }, 50);
        }
    }

    /**
     * Stores the flag under the id truncated to int, so ids equal modulo 2^32 share a key; an id
     * of 2^32 + 5 lands on 5.
     */
    public void setPending(long id, boolean pending) {
        if (pendingFlags == null) pendingFlags = new SparseBooleanArray();
        pendingFlags.put((int) id, pending);
    }

    /**
     * Any id never set reads false, the SparseBooleanArray default.
     */
    public boolean isPending(long id) {
        if (pendingFlags == null) pendingFlags = new SparseBooleanArray();
        return pendingFlags.get((int) id);
    }

    /**
     * Locks orientation before showing so a rotation cannot drop the dialog; the message gets an
     * absolute size span of AppSettings.textSp16Size pixels.
     */
    void showProgress(String message) {
        lockOrientation();
        try {
            progressDialog = new ProgressDialog(this);
            SpannableString ss = new SpannableString(message);
            ss.setSpan(new AbsoluteSizeSpan(AppSettings.textSp16Size), 0, ss.length(), 0);
            progressDialog.setMessage(ss);
            progressDialog.show();
        } catch (IllegalStateException ignore) {
        }
    }

}
