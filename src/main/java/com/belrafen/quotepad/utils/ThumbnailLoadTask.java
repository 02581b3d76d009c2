/*
 * Loads a poster image for a note off the main thread and shows it in the poster_image view inside
 * the given layout. doInBackground picks its work from mode: 0 decodes a file only when decodeFlag
 * is set, 10 decodes a content URI, and 3 only marks the state hidden. It returns a PosterState
 * and fills the shared bitmap and fileOpenable fields. onPostExecute reads that state to choose
 * between a Glide load, an error image or the decoded bitmap. It then shows the layout and
 * installs a click handler whose action depends on the same flags. The nine-argument constructor
 * links the task to ActivityEditNote, so poster enabling and a second view follow the load result.
 */
package com.belrafen.quotepad.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.belrafen.quotepad.ActivityEditNote;
import com.belrafen.quotepad.R;
import com.belrafen.quotepad.ThemedActivity;
import com.belrafen.quotepad.model.PosterState;

import java.lang.ref.WeakReference;
import java.util.List;

public class ThumbnailLoadTask extends AsyncTask<Void, Void, PosterState>{
	private final WeakReference<ThemedActivity> activityRef;
	private final WeakReference<ConstraintLayout> layoutRef;
	private final WeakReference<View> viewRef;
	private final WeakReference<View> secondViewRef;
    private final int maxSize;
	private boolean decodeFlag;
	private final String path;
	private final String fallbackText;
	private final int mode;

	/**
	 * These are written in doInBackground and read later in onPostExecute and in the click
	 * listener. AsyncTask runs onPostExecute only after doInBackground returns.
	 */
	private Bitmap bitmap;
	private boolean fileOpenable = false;
	/**
	 * This is true only through the nine-argument constructor. Only then is themedActivity cast to
	 * ActivityEditNote and secondViewRef read.
	 */
	private boolean linkedToEdit = false;
	
	public ThumbnailLoadTask(ThemedActivity themedActivity, ConstraintLayout constraintLayout, String imgPath, int mode, String fallbackText, int maxSize, boolean singleQuoteView, View posterLabel) {
		super();
		// Weak references so the activity and views can be garbage collected
		activityRef = new WeakReference<>(themedActivity);
		layoutRef = new WeakReference<>(constraintLayout);
		path = imgPath;
		this.mode = mode;
		this.fallbackText = fallbackText;
		this.maxSize = maxSize;
		decodeFlag = singleQuoteView;
		viewRef = new WeakReference<>(posterLabel);
		// Every read of secondViewRef is guarded by linkedToEdit, which this constructor leaves
		// false, so the null is never dereferenced.
		secondViewRef = null;
	}

    @Override
    protected PosterState doInBackground(Void... params) {
		PosterState posterState = new PosterState();

		final ThemedActivity themedActivity = activityRef.get();
        // If the activity is gone, an untouched PosterState is returned. onPostExecute repeats
        // this check and exits, so nothing is shown.
        if(themedActivity == null || themedActivity.isFinishing()) {
			return posterState;
		}

        if(layoutRef.get() == null) {return posterState;}
        // Any mode other than 0, 3 and 10 returns the default PosterState with no bitmap.
        if(mode == 0) {
			if (decodeFlag) {
				final PosterState newPosterState = ImageUtils.loadFileImage(themedActivity, path, maxSize, false, true, false);
				bitmap = newPosterState.getBitmap();
				posterState = newPosterState;
				// For files, openability follows isCollapsed, while the URI branch below uses the
				// opposite of isExpanded.
				fileOpenable = posterState.isCollapsed();
			}
			else {
				// No file is decoded here, so bitmap stays null and fileOpenable stays false. A
				// click then shows the toast instead of opening the image.
				posterState.expandAndLock();
			}
		} else if (mode == 3) {
			posterState.hide();
		} else if (mode == 10) {
			Uri uri = Uri.parse(path);
			themedActivity.getContentResolver().getType(uri);
			final PosterState newPosterState = ImageUtils.loadUriImage(themedActivity, uri, maxSize, false, true, false);
			bitmap = newPosterState.getBitmap();
			posterState = newPosterState;
			fileOpenable = !posterState.isExpanded();
		}

		return posterState;
	}

	public ThumbnailLoadTask(ThemedActivity themedActivity, ConstraintLayout constraintLayout, String imgPath, int mode, String fallbackText, int maxSize, boolean singleQuoteView, View posterLabel, View extraLayout) {
		super();
		// Weak references so the activity and views can be garbage collected
		activityRef = new WeakReference<>(themedActivity);
		layoutRef = new WeakReference<>(constraintLayout);
		path = imgPath;
		this.mode = mode;
		this.fallbackText = fallbackText;
		this.maxSize = maxSize;
		decodeFlag = singleQuoteView;
		linkedToEdit = true;
		viewRef = new WeakReference<>(posterLabel);
		secondViewRef = new WeakReference<>(extraLayout);
	}

	// Once complete, see if the layout is still around and set the poster image
	@Override
	protected void onPostExecute(PosterState posterState) {
	    super.onPostExecute(posterState);

		final ThemedActivity themedActivity = activityRef.get();
        if(themedActivity == null || themedActivity.isFinishing()) {return;}
        if(layoutRef.get() == null) {return;}

		ImageView imageView = layoutRef.get().findViewById(R.id.poster_image);

        // The branches are tested in order and the first matching flag wins. A hidden state is
        // loaded by Glide from the raw path, whatever its other flags are.
        if(posterState.isHidden()) {
            Glide.with(themedActivity).load(path).thumbnail(0.1f)
                    .override(maxSize).placeholder(R.drawable.ic_online_photo)
                    .error(R.drawable.ic_noimg_cloud).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // Returning false lets Glide still apply the error drawable to the target.
                    if(linkedToEdit) {
                        ((ActivityEditNote) themedActivity).setPosterEnabled(false);
                    }

					return false;
				}

				@Override
				public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
					// The poster label is shown only once a resource actually arrives, not on
					// failure.
					viewRef.get().setVisibility(View.VISIBLE);
					if(linkedToEdit) {
                				((ActivityEditNote) themedActivity).setPosterEnabled(true);
                				secondViewRef.get().setVisibility(View.VISIBLE);
                			}

					return false;
				}
			}).into(imageView);
		} else if (posterState.isFavorite()) {
            imageView.setMinimumWidth(999);
            imageView.setMinimumHeight(999);
            // This branch loads a parsed Uri, while the collapsed branch below hands Glide the
            // plain path string.
            Glide.with(themedActivity).load(Uri.parse(path)).thumbnail(0.1f).override(maxSize).error(R.drawable.ic_noimg).into(imageView);
        } else if (posterState.isReady() && posterState.isCollapsed()) {
            imageView.setMinimumWidth(999);
            imageView.setMinimumHeight(999);
            Glide.with(themedActivity).load(path).thumbnail(0.1f).override(maxSize).error(R.drawable.ic_noimg).into(imageView);
        } else if (posterState.isExpanded()) {
            imageView.setImageResource(R.drawable.ic_noimg);
            if(linkedToEdit) {
                ((ActivityEditNote) themedActivity).setPosterEnabled(false);
            }
        } else {
            // This is the fallback for states matching none of the flags above. It shows the
            // bitmap decoded in doInBackground.
            imageView.setImageBitmap(bitmap);
            viewRef.get().setVisibility(View.VISIBLE);
            if (linkedToEdit) {
                ((ActivityEditNote) themedActivity).setPosterEnabled(true);
                secondViewRef.get().setVisibility(View.VISIBLE);
            }
        }

		// Every branch above reaches this line, so the layout becomes visible even when only an
		// error image is shown.
		layoutRef.get().setVisibility(View.VISIBLE);

		// The flags are copied into finals so the listener uses the state as it was when loading
		// finished.
		final boolean hidden = posterState.isHidden();
		final boolean locked = posterState.isLocked();
		final boolean pinned = posterState.isPinned();
		View.OnClickListener onClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// A hidden poster is opened with ACTION_VIEW when some installed activity resolves
				// the intent. Otherwise a toast names the path.
				if (hidden) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(path));
					List list = themedActivity.getPackageManager().queryIntentActivities(intent, 0);
					if (list.isEmpty()) {
						Toast.makeText(themedActivity, themedActivity.getString(R.string.no_app_for_intent, path), Toast.LENGTH_LONG).show();
					}
					else {
						themedActivity.startActivity(intent);
					}
				}
				else if (fileOpenable) {
					// A pinned path is opened externally as a URI, and any other path goes to the
					// in-app viewer.
					if (pinned) {
						ImageUtils.openUriExternally(themedActivity, Uri.parse(path));
					}
					else {
						ImageUtils.viewImage(themedActivity, path);
					}
				}
				else {
					// The message depends on locked. The name shown is fallbackText, or, when that
					// is null or empty, the display name for a pinned media or download URI.
					// Failing both, it is the raw path: with an empty fallbackText and pinned
					// false, the toast shows the path itself.
					int msgRes = locked ? R.string.permits_msg_show : R.string.file_not_found;
					String name = fallbackText;

					if (fallbackText == null || fallbackText.isEmpty()) {
						name = pinned && (AppUtils.isMediaOrDownloadUri(path)) ? AppUtils.getDisplayName(themedActivity, Uri.parse(path)) : path;
					}

					Toast.makeText(themedActivity, themedActivity.getString(msgRes, name), Toast.LENGTH_SHORT).show();
				}
			}
		};
		layoutRef.get().setOnClickListener(onClickListener);
	}
}
