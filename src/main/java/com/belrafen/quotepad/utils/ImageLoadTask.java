/*
 * Loads one poster image for an ImageView off the main thread, then shows it, sets its click
 * action and fits an optional list row to it. A caller picks the source with one configure method,
 * plus optional setFileMode, setHolder and setQuote, before calling execute. doInBackground reads
 * those flags to choose the ImageUtils loader, and onPostExecute branches on the returned
 * PosterState. A hidden poster means Glide fetches the image from the URI string itself, and an
 * expanded one means it was not found. Context and view are held weakly, so a collected context
 * makes onPostExecute do nothing.
 */
package com.belrafen.quotepad.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.belrafen.quotepad.QuoteDatabase;
import com.belrafen.quotepad.QuoteShareActivity;
import com.belrafen.quotepad.R;
import com.belrafen.quotepad.model.Note;
import com.belrafen.quotepad.model.PosterState;
import com.belrafen.quotepad.model.QuoteViewHolder;

import java.lang.ref.WeakReference;

public class ImageLoadTask extends AsyncTask<ImageView, Void, PosterState> {

    private boolean localFile = false;
    /**
     * Every configure method sets this, and execute must come after one of them, because
     * doInBackground dereferences this field.
     */
    private WeakReference<Context> contextRef;
    /**
     * Filled in doInBackground from the first argument of execute; any further views passed to
     * execute are ignored.
     */
    private WeakReference<ImageView> viewRef;
    private String uriString;
    private String displayName = "";
    private int size;
    private boolean useCache;
    private boolean square;
    /**
     * Set only by configureEmpty; it makes doInBackground skip loading and return a hidden poster,
     * so onPostExecute hands the URI straight to Glide.
     */
    private boolean emptyResult  = false;
    private QuoteViewHolder holder = null;
    private Note quote;
    /**
     * Turns on fitting the holder's background to the row height; setHolder always sets it, and
     * configure can set it either way.
     */
    private boolean adjustHeight;
    private int height;
    private int width;
    /**
     * Set only by configureMedia; it routes loading through loadUriImage on Lollipop and later,
     * and lets the not-found message look up a display name from the content resolver.
     */
    private boolean useMediaUri = false;

    public void configure(Context context, String uri, String displayName, int size, boolean useCache, boolean square,
                          boolean adjustHeight) {
        contextRef = new WeakReference<>(context);
        this.uriString = uri;
        this.displayName = displayName;
        this.size = size;
        this.useCache = useCache;
        this.square = square;
        this.adjustHeight = adjustHeight;
    }

    public void configureEmpty(Context context, String uri, int size, boolean square) {
        contextRef = new WeakReference<>(context);
        this.uriString = uri;
        this.emptyResult = true;
        this.size = size;
        this.square = square;
    }

    public void configureMedia(Context context, String uri, String displayName, int size, boolean square) {
        contextRef = new WeakReference<>(context);
        this.uriString = uri;
        this.displayName = displayName;
        this.size = size;
        this.useMediaUri = true;
        this.square = square;
    }

    /**
     * Leaves square at its default false, so a file-mode result gets the non-square layout and the
     * click listener.
     */
    public void configureFile(Context context, String uri, String displayName, int size) {
        this.localFile = true;
        contextRef = new WeakReference<>(context);
        this.uriString = uri;
        this.displayName = displayName;
        this.size = size;
    }

    public void setFileMode() {
        this.localFile = true;
    }

    /**
     * Passing a holder also forces adjustHeight on; height and width are the row size in pixels
     * used for the banner measurement in onPostExecute.
     */
    public void setHolder(QuoteViewHolder holder, int height, int width) {
        this.holder = holder;
        this.height = height;
        this.width = width;
        this.adjustHeight = true;
    }

    public void setQuote(Note quote) {
        this.quote = quote;
    }

    @Override
    protected PosterState doInBackground(ImageView... imageViews) {
        viewRef = new WeakReference<>(imageViews[0]);
        Context context = contextRef.get();
        PosterState poster;
        // The media branch is tested first, so a media task below Lollipop falls through to the
        // later checks. The argument square || localFile lets setFileMode ask for the same
        // treatment a square tile gets.
        if (useMediaUri && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            poster = ImageUtils.loadUriImage(context, Uri.parse(uriString), size, useCache, square || localFile, square);
        } else if (emptyResult) {
            poster = new PosterState();
            poster.hide();
        } else if (localFile) {
            poster = ImageUtils.loadExactFile(context, uriString, size);
        } else {
            poster = ImageUtils.loadFileImage(context, uriString, size, useCache, square, square);
        }
        return poster;
    }

    @Override
    protected void onPostExecute(final PosterState poster) {
        super.onPostExecute(poster);

        final Context context = contextRef.get();

        // A null poster or a collected context skips all view work, including the click listener
        // and the holder sizing.
        if (poster != null && context != null) {
            // Hidden means nothing was decoded locally, so Glide loads uriString itself, with a
            // placeholder while it loads and an error drawable if it fails.
            if (poster.isHidden()) {
                if (square) {
                    // Square tiles reserve a size-by-size box and center-crop the image to it.
                    viewRef.get().setMinimumWidth(size);
                    viewRef.get().setMinimumHeight(size);
                    Glide.with(context).load(uriString).thumbnail(0.1f).centerCrop()
                            .override(size, size)
                            .placeholder(R.drawable.ic_online_photo).error(R.drawable.ic_noimg_cloud_sqr)
                            .into(viewRef.get());

                } else {
                    // Non-square posters reserve a large minimum box while the remote image loads,
                    // and override(size) bounds both sides of the loaded image by size.
                    viewRef.get().setMinimumWidth(999);
                    viewRef.get().setMinimumHeight(999);
                    Glide.with(context).load(uriString).thumbnail(0.1f).override(size)
                            .placeholder(R.drawable.ic_online_photo).error(R.drawable.ic_noimg_cloud)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // The row is measured again once the remote image arrives,
                                    // repeating the sizing done at the end of onPostExecute.
                                    if (holder != null) {
                                        if (quote == null || quote.isHighlighted()) {
                                            holder.posterTextContainer.setVisibility(View.VISIBLE);
                                        }
                                        Resources res = contextRef.get().getResources();
                                        int bannerWidth = width - (((int) res.getDimension(R.dimen.dp14)) * 2);
                                        holder.quoteCell.measure(View.MeasureSpec.makeMeasureSpec(bannerWidth, View.MeasureSpec.EXACTLY),
                                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                        if (adjustHeight && height - holder.quoteCell.getMeasuredHeight() > ((int) res.getDimension(R.dimen.dp5))) {
                                            ViewGroup.LayoutParams params = holder.bgContainer.getLayoutParams();
                                            params.height = height - holder.quoteCell.getMeasuredHeight();
                                            holder.bgContainer.setLayoutParams(params);
                                        }
                                    }
                                    // Returning false lets Glide still place the drawable into the
                                    // view.
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .into(viewRef.get());
                }
            } else if (poster.isExpanded()) {
                // Expanded means the image was not found: for a quote, its stored poster is
                // cleared and its pending flag dropped, which requires the context to be a
                // QuoteShareActivity.
                if (quote != null) {
                    QuoteShareActivity activity = (QuoteShareActivity) contextRef.get();
                    QuoteDatabase.getInstance(activity).clearPoster(quote.getNoteId());
                    activity.setPending(quote.getNoteId(), false);
                }
                if (square) {
                    viewRef.get().setImageResource(R.drawable.ic_noimg_sqr);
                    viewRef.get().setMinimumWidth(size);
                    viewRef.get().setMinimumHeight(size);
                } else {
                    viewRef.get().setImageResource(R.drawable.ic_noimg);
                    viewRef.get().setAdjustViewBounds(true);
                }
            } else {
                // Any other state carries a decoded bitmap.
                viewRef.get().setImageBitmap(poster.getBitmap());
            }
            viewRef.get().setVisibility(View.VISIBLE);
            // Only non-square views get a click action. The branch order matters: a hidden poster
            // opens the URI in an app that handles ACTION_VIEW, a poster that is not collapsed
            // shows the not-found message, and the pinned check is reached only by collapsed
            // posters.
            if (!square) viewRef.get().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = contextRef.get();
                    if (poster.isHidden()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(uriString));
                        // Checking for a handler first avoids the ActivityNotFoundException that
                        // startActivity throws when none exists; the user gets a toast with the
                        // URI instead.
                        if (context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
                            Toast.makeText(context, context.getString(R.string.no_app_for_intent, uriString), Toast.LENGTH_LONG).show();
                        } else {
                            context.startActivity(intent);
                        }
                    } else if (!poster.isCollapsed()) {
                        String noOpenMessage = displayName;
                        // An empty display name falls back to the resolver's name for media or
                        // download URIs in media mode, and otherwise to the raw URI string.
                        if (noOpenMessage.isEmpty()) {
                            noOpenMessage = useMediaUri && AppUtils.isMediaOrDownloadUri(uriString) ? AppUtils.getDisplayName(context, Uri.parse(uriString)) : uriString;
                        }
                        noOpenMessage = context.getString(R.string.img_not_found, noOpenMessage);
                        Toast.makeText(context,  noOpenMessage, Toast.LENGTH_SHORT).show();
                    } else if (poster.isPinned()) {
                        ImageUtils.openUriExternally(context, Uri.parse(uriString));
                    } else {
                        ImageUtils.viewImage(context, uriString);
                    }
                }
            });
            if (holder != null) {
                // Expanded posters leave the text container as it is; the others show it when
                // there is no quote or the quote is highlighted.
                if (!poster.isExpanded() && (quote == null || quote.isHighlighted())) {
                    holder.posterTextContainer.setVisibility(View.VISIBLE);
                }
                Resources res = contextRef.get().getResources();
                // The cell is measured at the row width less a dp14 margin on each side: a width
                // of 1080 with dp14 at 42 px gives 996.
                int bannerWidth = width - (((int) res.getDimension(R.dimen.dp14)) * 2);
                holder.quoteCell.measure(View.MeasureSpec.makeMeasureSpec(bannerWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // The background takes the height the cell leaves, but only when more than dp5
                // remains. A height of 900 with a measured 300 gives 600; a measured 895 with dp5
                // at 15 px leaves 5, so nothing changes.
                if (adjustHeight && height - holder.quoteCell.getMeasuredHeight() > ((int) res.getDimension(R.dimen.dp5))) {
                    ViewGroup.LayoutParams params = holder.bgContainer.getLayoutParams();
                    params.height = height - holder.quoteCell.getMeasuredHeight();
                    holder.bgContainer.setLayoutParams(params);
                }
            }
        }
    }
}
