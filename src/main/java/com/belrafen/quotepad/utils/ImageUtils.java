/*
 * Decodes, scales, rotates and caches image bitmaps from file paths and content URIs, renders a
 * note's quote text over an image into a poster bitmap, and writes bitmaps and small square JPEG
 * thumbnails to storage. The four loaders (loadUriImage, loadFileImage, loadExactFile,
 * loadHiResFile) share a static LruCache weighed in kilobytes and a set of keys that failed; each
 * builds that state on first use. Each loader looks up a key made from the source plus its size
 * flags, then decodes in two passes (bounds first, then a power-of-two sample size), applies the
 * EXIF rotation and stores the result. When a full decode yields nothing, loadUriImage and
 * loadFileImage fall back to the on-disk thumbnail that createThumbnail or createMiniThumbnail
 * wrote into getThumbsDir, found through the same "th_" naming rule in loadCachedThumbnail. Poster
 * rendering inflates the cell_poster layout, styles the note text, sizes the views to the image
 * and draws them onto a new bitmap.
 */
package com.belrafen.quotepad.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.belrafen.quotepad.R;
import com.belrafen.quotepad.model.ColorPalette;
import com.belrafen.quotepad.model.Note;
import com.belrafen.quotepad.model.PosterState;
import com.belrafen.quotepad.model.QuoteViewHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class ImageUtils {

    /**
     * Decoded bitmaps keyed by the source plus suffixes such as "_full", "_exact", "_crop",
     * "_hires", "_th_" and the target size, so one source can have several entries at different
     * sizes.
     */
    private static LruCache<String, Bitmap> memCache;
    /**
     * Created on the first generateMediaName call and reused afterwards; it formats with the
     * default locale.
     */
    private static SimpleDateFormat dateFormat;
    /**
     * Raw URI keys and thumbnail keys whose decode produced nothing; loadUriImage skips decoding
     * for a raw key found here, and loadFileImage skips the disk-thumbnail lookup when its cache
     * key is present.
     */
    private static HashSet<String> failedKeys;

    /**
     * Replaces only the failed-key set, so sources that failed earlier are decoded again on their
     * next request while bitmaps already in memCache stay cached. If called before any loader,
     * initCache later replaces the set once more.
     */
    public static void clearCache() {
        failedKeys = new HashSet<>();
    }

    private static void initCache() {
        // maxMemory is in bytes, so dividing by 1024 gives kilobytes, the same unit sizeOf
        // returns. For a 256 MB heap: 262144 KB, and one eighth gives a 32768 KB cache budget.
        int memoryClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = memoryClass / 8;
        memCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Each entry costs its pixel bytes in KB; a 1000x1000 ARGB_8888 bitmap is
                // 4,000,000 bytes, counted as 3906.
                return bitmap.getByteCount() / 1024;
            }
        };
        // Resetting the failed set here means the first loader call always starts with no sources
        // marked as failed.
        failedKeys = new HashSet<>();
    }

    /**
     * In-app viewer used when no outside app can show the image; the path travels in the "imgPath"
     * extra, and the context must be an Activity because of the cast below.
     */
    private static void openFullscreen(Context context, String filePath) {
        Intent intent = new Intent(context, FullscreenImageActivity.class);
        intent.putExtra("imgPath", filePath);
        ((Activity) context).startActivityForResult(intent, 13);
    }

    /**
     * Tries an outside ACTION_VIEW handler first and falls back to the in-app full-screen activity
     * only when no handler resolves or starting it throws.
     */
    public static void viewImage(Context context, String path) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        PackageManager packageManager = context.getPackageManager();
        String filePath = path;
        // Only an upper-case ".JPG" suffix is rewritten; the "JPG$" pattern anchors to the end, so
        // "/a/IMG.JPG" becomes "/a/IMG.jpg". The rewritten path is what the URI and the fallback
        // viewer receive.
        if (filePath.endsWith(".JPG"))
            filePath = filePath.replaceAll("JPG$", "jpg");
        boolean insideApp = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.setDataAndType(Uri.parse("file://" + filePath), "image/*");
        } else {
            File file = new File(filePath);
            Uri contentUri = FileProvider.getUriForFile(context, "com.belrafen.quotepad.provider", file);
            intent.setData(contentUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // An empty result skips the start attempt entirely and goes straight to the in-app viewer.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        if (!list.isEmpty()) {
            try {
                ((Activity) context).startActivityForResult(intent, 13);
                // Cleared only after the start call returns normally; any exception leaves
                // insideApp true, so the fallback below still opens the image.
                insideApp = false;
            } catch (Exception e) {}
        }
        if (insideApp)
            openFullscreen(context, filePath);
    }

    /**
     * Produces "IMG_<yyyyMMdd>_<HHmmss>.jpg" for images or "VID_<yyyyMMdd>_<HHmmss>.mp4"
     * otherwise; two calls within the same second return the same name.
     */
    public static String generateMediaName(boolean image) {
        if (dateFormat == null) dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = dateFormat.format(new Date());
        return (image ? "IMG" : "VID") + "_" + date + (image ? ".jpg" : ".mp4");
    }

    public static Bundle createFallbackTarget(Context context) {
        File picturesDirectory = FileUtils.getMediaDir(context, null);
        File picture = new File(picturesDirectory, generateMediaName(true));
        Bundle bundle = new Bundle();
        bundle.putString("path", picture.getAbsolutePath());
        bundle.putParcelable("uri", Uri.fromFile(picture));
        return bundle;
    }

    /**
     * Returns a pinned PosterState for a content URI: a cached or freshly decoded bitmap (state
     * 0), a disk thumbnail (state 1) or a failure state. The raw key is "URI_" plus the last path
     * segment; full size adds "_full", otherwise "_exact" for covered, then "_crop" for smart and
     * "_" plus the side. Segment "42", covered, smart, side 300 gives "URI_42_exact_crop_300". The
     * full-size key ignores the side.
     */
    public static PosterState loadUriImage(Context context, Uri imgUri, int imgSideLength, boolean isFullSize, boolean isCovered, boolean smart) {
        if (memCache == null) initCache();
        Bitmap scaled;
        String cacheKey;
        String rawKey = "URI_" + imgUri.getLastPathSegment();
        PosterState posterState;
        if (isFullSize)
            cacheKey = rawKey + "_full";
        else {
            String baseKey = isCovered ? rawKey + "_exact" : rawKey;
            cacheKey = (smart ? baseKey + "_crop" : baseKey) + "_" + imgSideLength;
        }
        scaled = memCache.get(cacheKey);
        // actualSize starts as the requested side and may be changed below; it also feeds the
        // thumbnail key and the square crop.
        int actualSize = imgSideLength;
        // A URI that failed before is not decoded again until clearCache runs. The null
        // bitmap then falls through to the thumbnail lookup below.
        if (scaled != null || failedKeys.contains(rawKey))
            posterState = new PosterState(scaled, 0);
        else {
            try {
                // From Android Q the resolver builds a thumbnail near the requested square; its
                // sides can differ from the request, which the block below corrects for covered or
                // smart mode. In plain mode the thumbnail is used as returned.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Size size = new Size(imgSideLength, imgSideLength);
                    scaled = context.getContentResolver().loadThumbnail(imgUri, size, null);
                    boolean rescaleNeeded = false;
                    // When both sides exceed the target the bitmap is shrunk; when either side is
                    // short, it is reloaded at twice the side first, so the later scaling reduces
                    // rather than enlarges. A 300x225 result for side 300 triggers a reload at
                    // 600.
                    if (isCovered || smart) {
                        if (scaled.getWidth() > imgSideLength && scaled.getHeight() > imgSideLength)
                            rescaleNeeded = true;
                        if (scaled.getWidth() < imgSideLength || scaled.getHeight() < imgSideLength) {
                            rescaleNeeded = true;
                            size = new Size(imgSideLength * 2, imgSideLength * 2);
                            scaled = context.getContentResolver().loadThumbnail(imgUri, size, null);
                        }
                        if (rescaleNeeded) {
                            if (isCovered && !smart) {
                                // Covered mode fits the longest side to the target: 800x600 at
                                // side 300 gives scale 0.375 and 300x225.
                                float scale = imgSideLength * 1f / Math.max(scaled.getWidth(), scaled.getHeight());
                                scaled = Bitmap.createScaledBitmap(scaled, Math.round(scaled.getWidth() * scale), Math.round(scaled.getHeight() * scale), false);
                            } else if (smart) {
                                // Smart mode fits the shortest side to the target so a square crop
                                // can follow: 800x600 at side 300 gives scale 0.5, 400x300, later
                                // cropped to 300x300.
                                float scale = imgSideLength * 1f / Math.min(scaled.getWidth(), scaled.getHeight());
                                scaled = Bitmap.createScaledBitmap(scaled, Math.round(scaled.getWidth() * scale), Math.round(scaled.getHeight() * scale), false);
                            }
                        }
                    }
                } else {
                    // Before Q the image is read twice: a bounds-only pass for its size, then a
                    // sampled decode.
                    InputStream uriFileStream = null;
                    BitmapFactory.Options bitmapSizeOptions = new BitmapFactory.Options();
                    bitmapSizeOptions.inJustDecodeBounds = true;
                    boolean error = false;
                    try {
                        uriFileStream = context.getContentResolver().openInputStream(imgUri);
                        BitmapFactory.decodeStream(uriFileStream, null, bitmapSizeOptions);
                    } catch (NullPointerException npe) {
                        error = true;
                    } catch (UnsupportedOperationException e) {
                        FileUtils.logEvent(context, "DImg", "Unsupported operation " + imgUri.toString() + " -- " + e.getMessage());
                        error = true;
                    }
                    if (uriFileStream != null) uriFileStream.close();
                    if (!error) {
                        // Integer test for portrait images taller than 1.5 times their width:
                        // 1000x1600 gives 1066 > 1000, tall; 1200x1600 gives 1066 > 1200, not
                        // tall.
                        boolean tall = bitmapSizeOptions.outHeight * 2 / 3 > bitmapSizeOptions.outWidth;
                        int scale = 1;
                        boolean rescaleNeeded = false;
                        if (isFullSize) {
                            // Full size keeps sample 1 and decodes at the source resolution;
                            // actualSize becomes the source width for the thumbnail key.
                            actualSize = bitmapSizeOptions.outWidth;
                        } else {
                            // Plain grid mode aims for a third of the side, doubled for tall
                            // images: side 900 gives 300, or 600 when tall.
                            if (!isCovered && !smart) {
                                actualSize = imgSideLength / 3;
                                if (tall) actualSize *= 2;
                            }
                            // Doubles the sample while halving once more still keeps both sides at
                            // or above actualSize. A 4000x3000 source at 300 goes 1, 2, 4, 8 and
                            // stops because 250x187 would be too small, giving 500x375.
                            while (bitmapSizeOptions.outWidth / scale / 2 >= actualSize && bitmapSizeOptions.outHeight / scale / 2 >= actualSize) {
                                scale *= 2;
                            }
                            // Not in smart mode, if a sampled side still exceeds the requested
                            // side (not actualSize), one halving is undone to keep more pixels for
                            // the exact rescale below. Covered at 300, the 500x375 case goes back
                            // to sample 4 (1000x750). Sample 1 halves to 0, reset to 1.
                            rescaleNeeded = !smart && (bitmapSizeOptions.outWidth / scale > imgSideLength || bitmapSizeOptions.outHeight / scale > imgSideLength);
                            if (rescaleNeeded) {
                                scale /= 2;
                                if (scale == 0)
                                    scale = 1;
                            }
                        }
                        bitmapSizeOptions.inJustDecodeBounds = false;
                        bitmapSizeOptions.inSampleSize = scale;
                        try {
                            int orientation;
                            try {
                                uriFileStream = context.getContentResolver().openInputStream(imgUri);
                                scaled = BitmapFactory.decodeStream(uriFileStream, null, bitmapSizeOptions);
                                // The decoder has already read the first stream, so it is closed
                                // and EXIF is read from a freshly opened one.
                                if (uriFileStream != null) uriFileStream.close();
                                uriFileStream = context.getContentResolver().openInputStream(imgUri);
                                // A null stream yields no EXIF reader and the image is treated as
                                // upright.
                                ExifInterface exif = (uriFileStream != null) ? new ExifInterface(uriFileStream) : null;
                                orientation = (exif != null) ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) :
                                        ExifInterface.ORIENTATION_NORMAL;
                            } catch (OutOfMemoryError ignore) {
                                orientation = ExifInterface.ORIENTATION_NORMAL;
                            }
                            if (uriFileStream != null) uriFileStream.close();
                            if (scaled != null) {
                                // Only 90, 180 and 270 degree tags add a rotation; any other
                                // non-normal tag leaves the matrix as identity before
                                // createBitmap.
                                if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                                    Matrix matrix = new Matrix();
                                    switch (orientation) {
                                        case ExifInterface.ORIENTATION_ROTATE_90:
                                            matrix.postRotate(90);
                                            break;
                                        case ExifInterface.ORIENTATION_ROTATE_180:
                                            matrix.postRotate(180);
                                            break;
                                        case ExifInterface.ORIENTATION_ROTATE_270:
                                            matrix.postRotate(270);
                                            break;
                                    }
                                    scaled = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true);
                                }
                                // Scaling runs after rotation. Covered fits the longest side to
                                // actualSize; rescale or smart fits the shortest. In grid mode
                                // with side 900, a 4000x3000 source samples to 500x375, no side
                                // exceeds 900, so it is kept as decoded.
                                if (!isFullSize) {
                                    if (isCovered && !smart) {
                                        float scale2 = actualSize * 1f / Math.max(scaled.getWidth(), scaled.getHeight());
                                        scaled = Bitmap.createScaledBitmap(scaled, Math.round(scaled.getWidth() * scale2), Math.round(scaled.getHeight() * scale2), false);
                                    } else if (rescaleNeeded || smart) {
                                        float scale2 = actualSize * 1f / Math.min(scaled.getWidth(), scaled.getHeight());
                                        scaled = Bitmap.createScaledBitmap(scaled, Math.round(scaled.getWidth() * scale2), Math.round(scaled.getHeight() * scale2), false);
                                    }
                                }
                            }
                        } catch (OutOfMemoryError ignore) {
                        }
                    }
                }
                // A usable bitmap is cropped square to actualSize in smart mode and cached under
                // the full key; a null or empty one gives state 2 and marks the raw key as failed.
                if (scaled != null && scaled.getWidth() > 0 && scaled.getHeight() > 0) {
                    if (smart)
                        scaled = cropSquare(scaled, actualSize);
                    posterState = new PosterState(scaled, 0);
                    memCache.put(cacheKey, scaled);
                } else {
                    posterState = new PosterState(null, 2);
                    failedKeys.add(rawKey);
                }
            } catch (IOException e) {
                posterState = new PosterState();
            } catch (SecurityException e) {
                posterState = new PosterState();
            }
        }
        // Reached for a failed raw key with a cache miss or a decode that produced nothing. The
        // thumbnail key extends the cache key, e.g. "URI_42_300_th_300"; memory is checked first,
        // then the disk thumbnail named from the full URI string, unless that key already failed.
        if (scaled == null) {
            failedKeys.add(rawKey);
            String cacheKey2 = cacheKey + "_th_" + actualSize;
            Bitmap thumbnail = memCache.get(cacheKey2);
            if (thumbnail != null) {
                posterState = new PosterState(thumbnail, 1);
            } else if (!failedKeys.contains(cacheKey2)) {
                posterState = loadCachedThumbnail(context, imgUri.toString(), actualSize, true);
                // When isExpanded reports true the thumbnail key is marked failed so the disk is
                // not read again; otherwise the bitmap is cached for the next call.
                if (posterState.isExpanded())
                    failedKeys.add(cacheKey2);
                else
                    memCache.put(cacheKey2, posterState.getBitmap());
            } else {
                posterState = new PosterState();
            }
        }
        // Every state leaving this method, including failures, is pinned.
        posterState.pin();
        return posterState;
    }

    /**
     * Decodes a file at full resolution with sample 1, applies EXIF rotation and caches it under
     * the path plus "_hires". A missing file or a cache hit skips the decode and the cache write;
     * a hit still returns the cached bitmap as state 0.
     */
    static PosterState loadHiResFile(Context context, String fileName) {
        if (memCache == null) initCache();
        PosterState posterState;
        boolean finished = true;
        Bitmap scaled;
        String cacheKey = fileName + "_hires";
        scaled = memCache.get(cacheKey);
        File file = new File(fileName);

        if (file.exists() && scaled == null) {
            try {
                BitmapFactory.Options bitmapSizeOptions = new BitmapFactory.Options();
                bitmapSizeOptions.inJustDecodeBounds = false;
                bitmapSizeOptions.inSampleSize = 1;
                scaled = BitmapFactory.decodeFile(fileName, bitmapSizeOptions);
                ExifInterface exif = new ExifInterface(fileName);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                    Matrix matrix = new Matrix();
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.postRotate(90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix.postRotate(180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix.postRotate(270);
                            break;
                    }
                    scaled = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true);
                }
            } catch (Throwable error) {
                error.printStackTrace();
                finished = false;
            }
        } else {
            finished = false;
        }

        if (scaled == null) {
            posterState = new PosterState(null, 2);
        } else {
            posterState = new PosterState(scaled, 0);
            if (finished)
                memCache.put(cacheKey, posterState.getBitmap());
        }
        return posterState;
    }

    /**
     * Fits the longest side of a file to size without enlarging smaller images, applies EXIF
     * rotation and caches under the path plus "_exact". The key carries no size, so a cached
     * bitmap is returned whatever size is asked for later.
     */
    public static PosterState loadExactFile(Context context, String fileName, int size) {
        if (memCache == null) initCache();
        PosterState posterState;
        boolean finished = true;
        Bitmap scaled;
        String cacheKey = fileName + "_exact";
        scaled = memCache.get(cacheKey);

        File file = new File(fileName);
        if (file.exists() && scaled == null) {
            try {
                BitmapFactory.Options bitmapSizeOptions = new BitmapFactory.Options();
                bitmapSizeOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fileName, bitmapSizeOptions);
                int scale = 1;
                // A 3000x2000 source at 1000 doubles to sample 2 (1500x1000), stops because 750 is
                // short, then halves back to 1; it decodes 3000x2000 and scales by 1000/3000 to
                // 1000x667. After a full decode outWidth and outHeight hold the decoded size,
                // matching the bitmap being scaled.
                if (bitmapSizeOptions.outWidth > size || bitmapSizeOptions.outHeight > size) {
                    while (bitmapSizeOptions.outWidth / scale / 2 >= size
                            && bitmapSizeOptions.outHeight / scale / 2 >= size) {
                        scale *= 2;
                    }
                    scale /= 2;
                    if (scale == 0)
                        scale = 1;
                    bitmapSizeOptions.inJustDecodeBounds = false;
                    bitmapSizeOptions.inSampleSize = scale;
                    scaled = BitmapFactory.decodeFile(fileName, bitmapSizeOptions);
                    float resizeF = size * 1f / Math.max(bitmapSizeOptions.outWidth, bitmapSizeOptions.outHeight);
                    scaled = Bitmap.createScaledBitmap(scaled, Math.round(scaled.getWidth() * resizeF), Math.round(scaled.getHeight() * resizeF), false);
                } else {
                    bitmapSizeOptions.inJustDecodeBounds = false;
                    bitmapSizeOptions.inSampleSize = scale;
                    scaled = BitmapFactory.decodeFile(fileName, bitmapSizeOptions);
                }
                ExifInterface exif = new ExifInterface(fileName);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                    Matrix matrix = new Matrix();
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.postRotate(90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix.postRotate(180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix.postRotate(270);
                            break;
                    }
                    scaled = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true);

                }
            } catch (Throwable error) {
                error.printStackTrace();
                finished = false;
            }
        } else {
            finished = false;
        }

        // A null bitmap, from a missing file or a failed decode, gives state 2; a bitmap from an
        // interrupted run is returned but not cached.
        if (scaled == null) {
            posterState = new PosterState(null, 2);
        } else {
            posterState = new PosterState(scaled, 0);
            if (finished)
                memCache.put(cacheKey, posterState.getBitmap());
        }
        return posterState;
    }

    /**
     * Opens a content URI in an outside viewer with the MIME type reported by the resolver and a
     * read grant. A security failure shows its own message; any other start failure, or no
     * resolving activity, shows the no-app message formatted with the MIME type, which may be
     * null.
     */
    static void openUriExternally(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mime = context.getContentResolver().getType(uri);
        intent.setDataAndType(uri, mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        List<ResolveInfo> list = context.getPackageManager().
                queryIntentActivities(intent, 0);
        boolean noApp = true;
        if (!list.isEmpty()) {
            noApp = false;
            try {
                ((Activity) context).startActivityForResult(intent, 4);
            } catch (SecurityException e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                noApp = true;
            }
        }
        if (noApp)
            Toast.makeText(context, context.getString(R.string.no_app_for_intent, mime), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds an on-screen poster cell for the note over the given bitmap; renderPosterBitmap
     * captures it. The quote and optional author take purchased styles from the note's specs or,
     * otherwise, colour, size and typeface from ColorPalette, AppSettings and AppUtils through the
     * note's getters.
     */
    private static View inflatePosterView(Context context, Note note, Bitmap imageBitmap) {
        Resources res = context.getResources();
        View cell = View.inflate(context, R.layout.cell_poster, null);
        QuoteViewHolder qvh = new QuoteViewHolder(cell);
        qvh.posterTextContainer.setVisibility(View.VISIBLE);
        qvh.posterTextContainer.setGravity(AppUtils.alignmentToGravity(note.getLayoutType()));
        qvh.posterQuoteText.setText(note.getTitle());
        qvh.posterQuoteText.setGravity(Gravity.CENTER_HORIZONTAL);
        if (AppSettings.textStylesPurchased) {
            AppUtils.applyStyle(context, note.getCellSpec(), qvh.posterQuoteText);
        } else {
            qvh.posterQuoteText.setTextColor(ColorPalette.getPaletteColor(note.getWidth()));
            qvh.posterQuoteText.setTextSize(AppSettings.getTextSizeSp(res, note.getColorSlot(), false));
            qvh.posterQuoteText.setTypeface(AppUtils.getTypeface(context, note.getPositionText()));
        }
        if (note.hasAuthor()) {
            qvh.posterQuoteAuthor.setText(note.getAuthor());
            qvh.posterQuoteAuthor.setVisibility(View.VISIBLE);
            if (AppSettings.textStylesPurchased) {
                AppUtils.applyStyle(context, note.getPosterSpec(), qvh.posterQuoteAuthor);
            } else {
                qvh.posterQuoteAuthor.setTextColor(ColorPalette.getPaletteColor(note.getWidth()));
                qvh.posterQuoteAuthor.setTextSize(AppSettings.getTextSizeSp(res, note.getColorSlot(), true));
            }
        } else
            qvh.posterQuoteAuthor.setVisibility(View.GONE);
        qvh.posterImage.setImageBitmap(imageBitmap);
        qvh.posterImage.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = qvh.posterCell.getLayoutParams();
        // When posterCell has no params, new ones are made at the bitmap size; otherwise the
        // existing ones are resized in place.
        if (layoutParams == null)
            qvh.posterCell.setLayoutParams(new ViewGroup.LayoutParams(imageBitmap.getWidth(), imageBitmap.getHeight()));
        else {
            layoutParams.width = imageBitmap.getWidth();
            layoutParams.height = imageBitmap.getHeight();
            qvh.posterCell.setLayoutParams(layoutParams);
        }
        // posterTextContainer and posterQuoteText are expected to have params from the layout. The
        // container covers the whole image, while the quote spans its width and wraps its height.
        layoutParams = qvh.posterTextContainer.getLayoutParams();
        layoutParams.width = imageBitmap.getWidth();
        layoutParams.height = imageBitmap.getHeight();
        qvh.posterTextContainer.setLayoutParams(layoutParams);
        layoutParams = qvh.posterQuoteText.getLayoutParams();
        layoutParams.width = imageBitmap.getWidth();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        qvh.posterQuoteText.setLayoutParams(layoutParams);
        return qvh.posterCell;
    }

    /**
     * Like loadUriImage but for file paths, with the same key scheme built from the path. Rotation
     * here happens after scaling; fitting the longest or shortest side gives the same sizes either
     * way for 90-degree turns.
     */
    public static PosterState loadFileImage(Context context, String fileName, int size, boolean isFullSize, boolean isCovered, boolean smart) {
        if (memCache == null) initCache();
        Bitmap scaled;
        boolean finished = false;
        String cacheKey;
        if (isFullSize)
            cacheKey = fileName + "_full";
        else {
            String baseKey = isCovered ? fileName + "_exact" : fileName;
            cacheKey = (smart ? baseKey + "_crop" : baseKey) + "_" + size;
        }
        scaled = memCache.get(cacheKey);
        int actualSize = size;
        if (scaled == null) {
            File file = new File(fileName);
            if (file.exists()) {
                try {
                    BitmapFactory.Options bitmapSizeOptions = new BitmapFactory.Options();
                    bitmapSizeOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(fileName, bitmapSizeOptions);
                    int sampleSize = 1;
                    boolean tall = bitmapSizeOptions.outHeight * 2 / 3 > bitmapSizeOptions.outWidth;
                    // Only plain grid mode changes the target: side 900 gives 300, or 600 for a
                    // tall image. Full size keeps size as the target, so the sample loop below
                    // still runs.
                    if (!isFullSize && !isCovered && !smart) {
                        actualSize = size / 3;
                        if (tall)
                            actualSize *= 2;
                    }
                    // Same doubling rule as the URI path: a 4000x3000 file at target 300 reaches
                    // sample 8 and 500x375.
                    while (bitmapSizeOptions.outWidth / sampleSize / 2 >= actualSize
                            && bitmapSizeOptions.outHeight / sampleSize / 2 >= actualSize) {
                        sampleSize *= 2;
                    }
                    // When not smart and a sampled side still exceeds size, one halving is undone
                    // so the exact rescale below starts from more pixels.
                    boolean rescaleNeeded = !smart && (bitmapSizeOptions.outWidth / sampleSize > size
                            || bitmapSizeOptions.outHeight / sampleSize > size);
                    if (rescaleNeeded) {
                        sampleSize /= 2;
                        if (sampleSize == 0)
                            sampleSize = 1;
                    }
                    bitmapSizeOptions.inJustDecodeBounds = false;
                    bitmapSizeOptions.inSampleSize = sampleSize;
                    scaled = BitmapFactory.decodeFile(fileName, bitmapSizeOptions);
                    // After the sampled decode outWidth and outHeight hold the decoded size, so
                    // the factor is relative to the bitmap being scaled. Covered fits the longest
                    // side to actualSize; rescale or smart fits the shortest.
                    if (isCovered && !smart) {
                        float resizeF = actualSize * 1f / Math.max(bitmapSizeOptions.outWidth, bitmapSizeOptions.outHeight);
                        scaled = Bitmap.createScaledBitmap(scaled, Math.round(scaled.getWidth() * resizeF), Math.round(scaled.getHeight() * resizeF), false);
                    } else if (rescaleNeeded || smart) {
                        float resizeF = actualSize * 1f / Math.min(bitmapSizeOptions.outWidth, bitmapSizeOptions.outHeight);
                        scaled = Bitmap.createScaledBitmap(scaled, Math.round(scaled.getWidth() * resizeF), Math.round(scaled.getHeight() * resizeF), false);
                    }
                    ExifInterface exif = new ExifInterface(fileName);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                        Matrix matrix = new Matrix();
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                matrix.postRotate(90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                matrix.postRotate(180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                matrix.postRotate(270);
                                break;
                        }
                        scaled = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true);
                    }
                    // The square crop runs after rotation so the centre is taken from the upright
                    // image.
                    if (smart)
                        scaled = cropSquare(scaled, actualSize);
                    // finished is set only when every step completed; a Throwable, including a
                    // null decode feeding the scaler, leaves it false and scaled as it was.
                    finished = true;
                } catch (Throwable error) {
                    error.printStackTrace();
                }
            }
        }
        PosterState posterState;
        // Fallback thumbnail key is the path plus "_th_" and actualSize, without the mode
        // suffixes. A memory hit returns state 1 and clears finished so it is not stored again;
        // otherwise the disk thumbnail is read unless the cache key is marked failed, and is
        // stored under the thumbnail key.
        if (scaled == null) {
            String thumbKey = fileName + "_th_" + actualSize;
            scaled = memCache.get(thumbKey);
            if (scaled != null) {
                posterState = new PosterState(scaled, 1);
                finished = false;
            } else {
                if (!failedKeys.contains(cacheKey)) {
                    posterState = loadCachedThumbnail(context, fileName, actualSize, false);
                    scaled = posterState.getBitmap();
                    cacheKey = thumbKey;
                } else {
                    posterState = new PosterState();
                }
                finished = true;
            }
        } else {
            posterState = new PosterState(scaled, 0);
        }
        // Only finished results reach the cache; a finished lookup that still has no bitmap
        // becomes state 2. A bitmap from an interrupted decode is returned as state 0 without
        // caching.
        if (finished) {
            if (scaled == null)
                posterState = new PosterState(scaled, 2);
            else
                memCache.put(cacheKey, posterState.getBitmap());
        }

        return posterState;
    }

    /**
     * Reads a stored thumbnail and stretches it to size by size, state 1. Content URIs drop a
     * trailing slash and take the last segment, stripping an extension or prefixing "ms_":
     * ".../media/42" gives "th_ms_42.jpg". Paths take the base name without extension:
     * "/x/IMG_1.jpg" gives "th_IMG_1.jpg"; "/a.b/c" gives "wrongFileName.jpg".
     */
    public static PosterState loadCachedThumbnail(Context context, String fileName, int size, boolean uri) {
        PosterState posterState;
        Bitmap bitmap;
        if (size > 999) size = 999; // maximum allowed size
        File thumbDir = getThumbsDir(context);
        String thumbName = "th_";
        if (uri) {
            if (fileName.endsWith("/"))
                fileName = fileName.substring(0, fileName.length() - 1);
            String baseName = fileName.substring(fileName.lastIndexOf("/") + 1);
            if (baseName.contains("."))
                thumbName += baseName.substring(0, baseName.lastIndexOf("."));
            else
                thumbName += "ms_" + baseName;
        } else if (fileName.contains("/") && fileName.contains(".")) {
            if (fileName.lastIndexOf("/") < fileName.lastIndexOf("."))
                thumbName += fileName.substring(fileName.lastIndexOf("/") + 1, fileName.lastIndexOf("."));
            else
                thumbName = "wrongFileName";
        }
        File file = new File(thumbDir, thumbName + ".jpg");
        if (file.exists()) {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), new BitmapFactory.Options());
            // A missing file, undecodable data, a non-positive size or running out of memory all
            // return a default state.
            if (bitmap == null || size <= 0 || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                posterState = new PosterState();
            } else {
                try {
                    // Aspect ratio is not kept; the stored thumbnails are square crops, so
                    // stretching only changes their scale.
                    bitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
                    posterState = new PosterState(bitmap, 1);
                } catch (OutOfMemoryError error) {
                    posterState = new PosterState();
                }
            }
        } else {
            posterState = new PosterState();
        }
        return posterState;
    }

    /**
     * Draws the view at its current laid-out size over a solid colour; a view not yet laid out has
     * zero size, which createBitmap rejects.
     */
    public static Bitmap captureViewWithColor(Context c, View v, int color) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(),
                v.getHeight(), Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        canvas.drawColor(color);
        v.draw(canvas);
        return bitmap;
    }

    /**
     * Writes the bitmap as PNG into the named folder, overwriting a file of the same name, and
     * returns a content URI from the app's FileProvider authority. Every file except
     * FileUtils.tempFileName is announced to the media scanner. Any failure returns null, and the
     * stream is closed in all cases.
     */
    public static Uri saveBitmapToFolder(Context context, Bitmap bitmap, String folder, String fileName) {
        Uri uri = null;
        File appDir = FileUtils.getFolder(context, folder);
        FileOutputStream fileOutputStream = null;
        File file = new File(appDir, fileName);
        try {
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            if (!fileName.equals(FileUtils.tempFileName) && uri != null) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(file);
                mediaScanIntent.setData(contentUri);
                context.sendBroadcast(mediaScanIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            uri = null;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return uri;
    }

    /**
     * Returns the same URI after compressing the bitmap into it as PNG, or null after logging when
     * opening or writing throws.
     */
    public static Uri writeBitmapToUri(Context context, Bitmap bitmap, Uri uri) {
        OutputStream outStream = null;
        try {
            outStream = context.getContentResolver().openOutputStream(uri);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        } catch (Exception e) {
            FileUtils.logEvent(context, "Exceptions", "getAsUri: " + uri + "; " + e.getMessage());
            uri = null;
        } finally {
            if (outStream != null) try {
                outStream.close();
            } catch (IOException ignore) {
            }
        }
        return uri;
    }

    /**
     * Renders a view off screen at the given width and its own natural height. The first
     * unspecified measure only supplies the height; both sizes are clamped to at least 1 so
     * createBitmap accepts them. The view is then measured exactly to the canvas and laid out
     * before its drawing cache is copied.
     */
    public static Bitmap captureView(View v, int width) {
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        if (width <= 0) width = 1;
        int cvHeight = v.getMeasuredHeight();
        if (cvHeight <= 0) cvHeight = 1;
        Bitmap bitmap = Bitmap.createBitmap(width, cvHeight, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        v.setDrawingCacheEnabled(true);
        v.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY);
        v.measure(widthSpec, heightSpec);
        v.layout(0, 0, width, v.getMeasuredHeight());
        // If the drawing cache is unavailable, the failure is swallowed and the transparent bitmap
        // is returned blank. The drawing cache stays enabled on the view afterwards.
        try {
            canvas.drawBitmap(v.getDrawingCache(), 0, 0, new Paint());
        } catch (Exception ignore) {
        }
        return bitmap;
    }

    /**
     * Treats the URI path as a file path and asks the media scanner to refresh it after deleting.
     * Returns true whenever no exception occurs, even if the file was absent or the delete failed.
     */
    public static boolean deleteUriFile(Context context, Uri uri) {
        try {
            File file = new File(uri.getPath());
            if (file.exists()) {
                file.delete();
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(uri);
                context.sendBroadcast(mediaScanIntent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns a side by side square taken from the centre. 400x300 at 300 crops from (50,0). A
     * side shorter than the target takes the central square of the short side and scales it up:
     * 200x300 at 300 crops 200x200 from (0,50). 500x200 at 300 crops 200x200 from (150,0). A
     * bitmap already side by side, or a failure, is returned unchanged.
     */
    public static Bitmap cropSquare(Bitmap bitmap, int side) {
        Bitmap cropped = bitmap;
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            boolean horizontalCrop = false;
            boolean verticalCrop = false;
            int startWidth = 0;
            int startHeight = 0;
            if (bitmap.getWidth() > side) {
                startWidth = (bitmap.getWidth() - side) / 2;
                horizontalCrop = true;
            }
            if (bitmap.getHeight() > side) {
                startHeight = (bitmap.getHeight() - side) / 2;
                verticalCrop = true;
            }
            boolean isInBounds = true;
            if (startWidth + side > bitmap.getWidth() || startHeight + side > bitmap.getHeight())
                isInBounds = false;
            try {
                if (isInBounds && (horizontalCrop || verticalCrop))
                    cropped = Bitmap.createBitmap(bitmap, startWidth, startHeight, side, side);
                else if (bitmap.getWidth() < side) {
                    startHeight = (bitmap.getHeight() - bitmap.getWidth()) / 2;
                    // When width is below side but height is even smaller, startHeight is
                    // negative, no crop happens and the whole bitmap is stretched to a square.
                    if (startHeight >= 0)
                        cropped = Bitmap.createBitmap(bitmap, startWidth, startHeight, bitmap.getWidth(), bitmap.getWidth());
                    cropped = Bitmap.createScaledBitmap(cropped, side, side, false);
                } else if (bitmap.getHeight() < side) {
                    startWidth = (bitmap.getWidth() - bitmap.getHeight()) / 2;
                    if (startWidth >= 0)
                        cropped = Bitmap.createBitmap(bitmap, startWidth, startHeight, bitmap.getHeight(), bitmap.getHeight());
                    cropped = Bitmap.createScaledBitmap(cropped, side, side, false);
                }
            } catch (Exception ignore) {
            }
        }
        return cropped;
    }

    /**
     * Rasterises a vector drawable resource at its intrinsic size, using the context theme for
     * themed attributes.
     */
    public static Bitmap loadResourceBitmap(Context context, int resource) {
        return drawableToBitmap(VectorDrawableCompat.create(context.getResources(), resource, context.getTheme()));
    }

    /**
     * A BitmapDrawable hands back its own bitmap rather than a copy. Other drawables are drawn
     * into a new ARGB bitmap at their intrinsic size, or 1x1 when they report none, such as a
     * plain colour.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Composes a full-size poster: the image fills the canvas, the quote block sits inside a small
     * inset, and an optional watermark strip runs along the bottom. Text sizes are multiplied by
     * the ratio of the image width to maxWidth, so a 2160-wide image with maxWidth 1080 doubles
     * them. Views are measured and laid out by hand because they are never attached to a window.
     */
    static Bitmap renderPoster(Context context, Note note, Bitmap bitmap, int maxWidth) {
        float scale = bitmap.getWidth() * 1f / maxWidth;
        ConstraintLayout posterContainer = (ConstraintLayout) View.inflate(context, R.layout.cell_poster, null);
        Resources res = context.getResources();
        ImageView posterImage = posterContainer.findViewById(R.id.poster_image);
        TextView cellQuoteText = posterContainer.findViewById(R.id.poster_quote_text);
        TextView cellQuoteAuthor = posterContainer.findViewById(R.id.poster_quote_author);
        int posterWidth = bitmap.getWidth(), posterHeight = bitmap.getHeight();
        ViewGroup.LayoutParams layoutParams = posterContainer.getLayoutParams();
        if (layoutParams == null)
            layoutParams = new ViewGroup.LayoutParams(posterWidth, posterHeight);
        else {
            layoutParams.width = posterWidth;
            layoutParams.height = posterHeight;
        }
        posterContainer.setLayoutParams(layoutParams);
        posterContainer.measure(View.MeasureSpec.makeMeasureSpec(posterWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(posterHeight, View.MeasureSpec.EXACTLY));
        // The container is laid out before its children get their sizes, again after the text
        // block is set, and once more right before drawing.
        posterContainer.layout(0, 0, posterContainer.getMeasuredWidth(), posterContainer.getMeasuredHeight());
        layoutParams = posterImage.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(posterWidth, posterHeight);
        } else {
            layoutParams.width = posterWidth;
            layoutParams.height = posterHeight;
        }
        posterImage.setLayoutParams(layoutParams);
        posterImage.measure(View.MeasureSpec.makeMeasureSpec(posterWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(posterHeight, View.MeasureSpec.EXACTLY));
        posterImage.layout(0, 0, posterImage.getMeasuredWidth(), posterImage.getMeasuredHeight());
        posterImage.setImageBitmap(bitmap);
        posterImage.setVisibility(View.VISIBLE);
        LinearLayout posterTextContainerImage = posterContainer.findViewById(R.id.poster_text_container);
        layoutParams = posterTextContainerImage.getLayoutParams();
        // Reserves bottom space for the watermark: twice dp12Size when it is shown, otherwise
        // twice dp3Size to match the top inset.
        int maxHeight = posterHeight - (AppSettings.shareWatermark ? AppSettings.dp12Size : AppSettings.dp3Size) * 2;
        if (layoutParams == null) {
            // The text block is narrower than the poster by dp3Size on each side.
            layoutParams = new ViewGroup.LayoutParams(posterWidth - AppSettings.dp3Size * 2, maxHeight);
        } else {
            layoutParams.width = posterWidth - AppSettings.dp3Size * 2;
            layoutParams.height = maxHeight;
        }
        posterTextContainerImage.setGravity(AppUtils.alignmentToGravity(note.getLayoutType()));
        cellQuoteText.setText(note.getTitle());
        cellQuoteText.setGravity(Gravity.CENTER_HORIZONTAL);
        if (AppSettings.textStylesPurchased) {
            AppUtils.applyStyleScaled(context, note.getCellSpec(), cellQuoteText, scale);
        } else {
            cellQuoteText.setTextColor(ColorPalette.getPaletteColor(note.getWidth()));
            cellQuoteText.setTextSize(AppSettings.getTextSizeSp(res, note.getColorSlot(), false) * scale);
            cellQuoteText.setTypeface(AppUtils.getTypeface(context, note.getPositionText()));
        }
        if (note.hasAuthor()) {
            cellQuoteAuthor.setText(note.getAuthor());
            cellQuoteAuthor.setVisibility(View.VISIBLE);
            if (AppSettings.textStylesPurchased) {
                AppUtils.applyStyleScaled(context, note.getPosterSpec(), cellQuoteAuthor, scale);
            } else {
                cellQuoteAuthor.setTextColor(ColorPalette.getPaletteColor(note.getWidth()));
                cellQuoteAuthor.setTextSize(AppSettings.getTextSizeSp(res, note.getColorSlot(), true) * scale);
            }
        } else
            cellQuoteAuthor.setVisibility(View.GONE);
        posterTextContainerImage.setLayoutParams(layoutParams);
        posterTextContainerImage.setBackgroundColor(Color.TRANSPARENT);
        posterTextContainerImage.measure(View.MeasureSpec.makeMeasureSpec(posterWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY));
        // Placed at dp3Size from the top-left corner.
        posterTextContainerImage.layout(AppSettings.dp3Size, AppSettings.dp3Size, posterTextContainerImage.getMeasuredWidth() - AppSettings.dp3Size, posterTextContainerImage.getMeasuredHeight());

        posterContainer.layout(0, 0, posterContainer.getMeasuredWidth(), posterContainer.getMeasuredHeight());
        if (AppSettings.shareWatermark) {
            View sharedBy = posterContainer.findViewById(R.id.poster_shared_by);
            sharedBy.setVisibility(View.VISIBLE);
            View icon = posterContainer.findViewById(R.id.icon);
            layoutParams = icon.getLayoutParams();
            // The watermark icon is a square of dp12Size plus dp6Size.
            int iconSize = AppSettings.dp12Size + AppSettings.dp6Size;
            if (layoutParams == null)
                layoutParams = new ViewGroup.LayoutParams(iconSize, iconSize);
            else {
                layoutParams.width = iconSize;
                layoutParams.height = iconSize;
            }
            icon.setLayoutParams(layoutParams);
            icon.measure(View.MeasureSpec.makeMeasureSpec(iconSize, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconSize, View.MeasureSpec.EXACTLY));
            layoutParams = sharedBy.getLayoutParams();
            // The watermark strip is two dp14Size tall and sits flush with the bottom edge of the
            // poster.
            maxHeight = AppSettings.dp14Size * 2;
            if (layoutParams == null)
                layoutParams = new ViewGroup.LayoutParams(posterWidth - AppSettings.dp3Size, maxHeight);
            else {
                layoutParams.width = posterWidth - AppSettings.dp3Size;
                layoutParams.height = maxHeight;
            }
            sharedBy.setLayoutParams(layoutParams);
            sharedBy.measure(View.MeasureSpec.makeMeasureSpec(posterWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY));
            sharedBy.layout(0, posterHeight - maxHeight, posterWidth - AppSettings.dp3Size, posterHeight);
        }
        Bitmap posterBitmap = Bitmap.createBitmap(posterWidth, posterHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(posterBitmap);
        posterContainer.layout(0, 0, posterContainer.getMeasuredWidth(), posterContainer.getMeasuredHeight());
        posterContainer.draw(canvas);
        return posterBitmap;
    }

    /**
     * Simpler poster path: builds the styled cell and captures it at the image width; height comes
     * from measuring the cell.
     */
    public static Bitmap renderPosterBitmap(Context context, Note note, Bitmap imageBitmap) {
        View cell = inflatePosterView(context, note, imageBitmap);
        return captureView(cell, imageBitmap.getWidth());
    }

    /**
     * A transparent strip size pixels wide and one pixel high; size must be positive.
     */
    public static Bitmap createBlankBitmap(int size) {
        return Bitmap.createBitmap(size, 1, Bitmap.Config.ARGB_8888);
    }

    /**
     * Picks a display file name for a content URI. Before Android Q the base name of the "_data"
     * column is tried first, then DISPLAY_NAME when still null or empty, then the URI's last
     * segment, then "copy". A name without a dot gets the MIME extension: segment "42" with
     * image/jpeg gives "42.jpg".
     */
    public static String guessFileName(ContentResolver resolver, Uri uri, String mime) {
        String name = null;
        Cursor cursor = null;
        try {
            // A security failure leaves the cursor null, so only the URI-based fallbacks apply.
            cursor = resolver.query(uri, null, null, null, null);
        } catch (SecurityException ignore) {
        }
        if (cursor != null && cursor.moveToFirst()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                try {
                    int index = cursor.getColumnIndex("_data");
                    if (index > -1) {
                        name = cursor.getString(index);
                        if (name != null) name = name.substring(name.lastIndexOf("/") + 1);
                    }
                } catch (Exception ignore) {
                }
            }
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if ((name == null || name.isEmpty()) && nameIndex > -1) name = cursor.getString(nameIndex);
            cursor.close();
        } else if (cursor != null) cursor.close();

        if (name == null) {
            name = uri.getLastPathSegment();
            if (name == null) name = "copy";
        }
        if (!name.contains(".")) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            if (ext != null && !ext.isEmpty())
                name += "." + ext;
        }
        return name;
    }

    /**
     * Writes a square JPEG thumbnail of at most 100 pixels for a local file, named "th_" plus the
     * base name without extension. Returns true when the thumbnail exists or was written, and also
     * when the source file is missing. A path with no dot after its last slash throws in
     * substring, caught below as false.
     */
    public static boolean createThumbnail(Context context, String filePath) {
        File file = new File(filePath);
        boolean result = true;
        if (file.exists()) {
            Bitmap bitmap;
            try {
                File thumbDir = getThumbsDir(context);
                String thumbName = "th_" +
                        filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
                file = new File(thumbDir, thumbName + ".jpg");
                if (file.exists()) return true;
                result = false;
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, opts);
                // Sources within 100x100 are decoded as they are; others are sampled down and
                // scaled so the shorter side is 100.
                if (opts.outWidth <= 100 && opts.outHeight <= 100) {
                    opts.inJustDecodeBounds = false;
                    opts.inSampleSize = 1;
                    bitmap = BitmapFactory.decodeFile(filePath, opts);
                } else {
                    int sizeForCompare = 100;
                    int scale = 1;
                    // 4000x3000 doubles to sample 16 (250x187 stops the loop), halves back to 8
                    // and decodes 500x375; outHeight is then 375, so the factor 100/375 gives
                    // 133x100, cropped below to 100x100. A 50x2000 source stays at sample 1 and
                    // becomes 100x4000 before the crop.
                    while (opts.outWidth / scale / 2 >= sizeForCompare
                            && opts.outHeight / scale / 2 >= sizeForCompare) {
                        scale *= 2;
                    }
                    scale /= 2;
                    if (scale == 0) scale = 1;
                    opts.inJustDecodeBounds = false;
                    opts.inSampleSize = scale;
                    bitmap = BitmapFactory.decodeFile(filePath, opts);
                    float resizeF = 100 * 1f / Math.min(opts.outWidth, opts.outHeight);
                    bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * resizeF), Math.round(bitmap.getHeight() * resizeF), false);
                }

                ExifInterface exif = new ExifInterface(filePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                    Matrix matrix = new Matrix();
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.postRotate(90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix.postRotate(180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix.postRotate(270);
                            break;
                    }
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                // Cropping to the shorter side yields a square of that side without scaling.
                bitmap = cropSquare(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()));
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 25, fileOutputStream);
                // result turns true only once compression returns; a write failure leaves it
                // false.
                result = true;
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * The ".nomedia" marker tells media scanners to skip the folder, so thumbnails stay out of
     * galleries. A failure to create it is printed and the directory is still returned.
     */
    public static File getThumbsDir(Context context) {
        File thumbDir = FileUtils.getMediaDir(context, "thumbs");
        File nomedia = new File(thumbDir, ".nomedia");
        if (!nomedia.exists())
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        return thumbDir;
    }

    /**
     * Writes a 100x100 JPEG thumbnail for a content URI, named by the same rule as the URI branch
     * of loadCachedThumbnail so that method can find it; an existing thumbnail is overwritten.
     * From Q the resolver builds it for any mime; before Q only mime value 10 is decoded. Returns
     * true only when the file was written.
     */
    public static boolean createMiniThumbnail(Context context, String sourceFile, int mime) {
        File thumbDir = getThumbsDir(context);
        String trimmedName = sourceFile.endsWith("/")? sourceFile.substring(0, sourceFile.length() - 1) : sourceFile;
        String thumbName;
        thumbName = trimmedName.substring(trimmedName.lastIndexOf("/") + 1);
        if (thumbName.contains("."))
            thumbName = thumbName.substring(0, thumbName.lastIndexOf("."));
        else
            thumbName = "ms_" + thumbName;
        thumbName = "th_" + thumbName;
        File targetFile = new File(thumbDir, thumbName + ".jpg");
        Bitmap bitmap = null;
        Uri uri = Uri.parse(sourceFile);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Size size = new Size(100, 100);
                bitmap = context.getContentResolver().loadThumbnail(uri, size, null);
            } else {
                if (mime == 10) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    InputStream inputStream = context.getContentResolver().openInputStream(uri);
                    BitmapFactory.decodeStream(inputStream, null, opts);
                    if (inputStream != null) inputStream.close();
                    int sizeForCompare = 100;
                    int scale = 1;
                    // Unlike createThumbnail the sample is not halved back, so a source at least
                    // 100 pixels on both sides still decodes with both sides at 100 or more.
                    while (opts.outWidth / scale / 2 >= sizeForCompare
                            && opts.outHeight / scale / 2 >= sizeForCompare) {
                        scale *= 2;
                    }
                    opts.inJustDecodeBounds = false;
                    opts.inSampleSize = scale;
                    inputStream = context.getContentResolver().openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
                    if (inputStream != null) inputStream.close();
                }
            }
            if (bitmap != null) {
                // The shorter side is scaled to exactly 100 so the crop below can take a 100x100
                // centre square.
                float resizeF = 100 * 1f / Math.min(bitmap.getWidth(), bitmap.getHeight());
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * resizeF), Math.round(bitmap.getHeight() * resizeF), false);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            // Security failures are logged with the source rather than printed; every caught
            // failure leaves bitmap null and the method returns false.
            FileUtils.logEvent(context, "Exceptions", "uriMiniThumb: " + sourceFile + "; " + e.getMessage());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (bitmap != null) {
            bitmap = cropSquare(bitmap, 100);
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(targetFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 25, fileOutputStream);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }
}
