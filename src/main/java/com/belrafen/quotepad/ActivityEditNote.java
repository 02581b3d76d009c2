/*
 * Runs the screen that creates or edits a quote note. onCreate picks a starting state from a
 * recreation bundle, a share intent, a widget extra or a note id, then binds views and runs the
 * setup methods that fill the form and attach listeners. A picture can come from a gallery/camera
 * chooser, a shared stream or an online URL. It reaches mediaPath and mediaType through
 * onActivityResult and the uri handlers, and ImportUriTask can copy it into app storage. Dialog
 * results arrive in onConfirmed, while style screens and tag search return through
 * onActivityResult. Static fields carry the edit state across recreation and are cleared when
 * SaveNoteTask saves the note or the user discards it.
 */
package com.belrafen.quotepad;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belrafen.quotepad.model.Attachment;
import com.belrafen.quotepad.model.Category;
import com.belrafen.quotepad.model.ColorPalette;
import com.belrafen.quotepad.model.Label;
import com.belrafen.quotepad.model.Note;
import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.AppUtils;
import com.belrafen.quotepad.utils.CategoryChips;
import com.belrafen.quotepad.utils.FileUtils;
import com.belrafen.quotepad.utils.ImageUtils;
import com.belrafen.quotepad.utils.MediaUtils;
import com.belrafen.quotepad.utils.QuoteCache;
import com.belrafen.quotepad.utils.ThumbnailLoadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements the listener interfaces of the dialogs it opens; confirmed results arrive in
 * onConfirmed and cancels in onCancel, both telling dialogs apart by their exact runtime class.
 */
public class ActivityEditNote extends ThemedActivity implements CategoryDialog.CategoryDialogListener, ConfirmDialog.ConfirmDialogListener,
		OptionsDialog.OptionsListener, ColorPickerDialog.ColorPickerListener, FontPickerDialog.FontPickerListener,
		CloneConfirmDialog.CloneConfirmListener, OnlineMediaDialog.OnlineMediaListener, PremiumDialog.PremiumListener,
		DatePickerDialog2.DatePickerListener, DateInputDialog.DateInputListener, MediaWarningDialog.MediaWarningListener {

	/**
	 * Separates tags in tagString, which both starts and ends with it: "|" alone means no tags,
	 * and "|a|b|" holds a and b. rebuildTags escapes it to use it as a split regex.
	 */
	public static final char LABEL_DELIMITER = '|';
	/**
	 * Request codes checked in onActivityResult; the permission requests use the separate code 22.
	 */
	private static final int REQUEST_IMAGE = 11;
	private static final int REQUEST_TAGS = 5;
	private static final int REQUEST_QUOTE_STYLE = 23;
	/**
	 * Saved-state key whose presence tells onCreate this is a recreation, so it keeps the static
	 * editingNote filled by onSaveInstanceState instead of reading the intent again.
	 */
	static final String BUNDLE_EDIT_NOTE = "rotation";
	/**
	 * Set whenever a category is added, edited or deleted here; cleared by both the save and the
	 * discard paths.
	 */
	static boolean categoriesChanged;
	static int timeFormatMode = 1;
	/**
	 * Static so it outlives recreation: holds the note loaded by id, or the form snapshot from
	 * onSaveInstanceState, for new notes too. Every setup method reads its starting values from it
	 * when it is non-null.
	 */
	static Note editingNote;
	/**
	 * Camera target chosen before launching the chooser, as a content uri string or a file path;
	 * read back in onActivityResult because a capture returns no data, and deleted by
	 * ClearPendingPathTask when left unused.
	 */
	static String cameraImagePath;
	/**
	 * Set in onCreate when a note id loads; collectNote then keeps the note's id and created time,
	 * and SaveNoteTask updates instead of inserting.
	 */
	private static boolean isEditing;
	/**
	 * Record of a picked uri whose persistable permission was taken; the ok button hands it to
	 * SaveNoteTask, which stores it under the note's row id.
	 */
	private static Attachment pendingMedia;
	/**
	 * Starts as the bare delimiter, meaning no tags; addTag appends "tag|" for each chip.
	 */
	String tagString = String.valueOf(LABEL_DELIMITER);
	/**
	 * Id of the category whose edit dialog was open before recreation, parsed from the saved view
	 * tag in onCreate; -1 when none.
	 */
	int editCategoryId = -1;
	/**
	 * Poster settings kept as indexes into the palette and option arrays; collectNote stores them
	 * in the note and setupPosterOptions reads them back through the matching getters.
	 */
	int posterColorIndex = 7;
	int textPositionIndex = 1;
	int textSizeIndex = 2;
	int fontIndex = 0;
	ScrollView scrollView;
	TextView posterTextSizeView;
	TextView posterTextColorView;
	TextView posterTextPositionView;
	TextView posterFontView;
	TextView selectedCategoryView;

	// Default category, selected again when the current one is deleted.
	TextView defaultCategoryView;
	LinearLayout tagContainer;
	boolean hasAuthor;
	boolean isPoster = false;
	/**
	 * Null or empty means no picture; refreshPhotoPreview and collectNote both test for that, and
	 * mediaType -1 goes with it.
	 */
	String mediaPath = "";
	int mediaType = -1;
	/**
	 * Shorter screen side minus a margin, computed in onCreate and passed to ThumbnailLoadTask.
	 */
	int posterWidth;
	boolean isStarred = false;
	/**
	 * AM/PM state of the 12-hour time field; updateNoteDateFromFields uses it to turn the shown
	 * hour into a 24-hour one.
	 */
	boolean isPm;
	boolean isPortrait;
	int screenWidth;
	int screenHeight;
	String sharedText = null;
	// Gallery pick awaiting the clone-confirm / permission flow.
	Uri pendingUri = null;
	/**
	 * Mirrors whether the quote text is non-empty; updateSaveButton keeps it and the ok button
	 * checks it.
	 */
	boolean canSave = false;
	// When true, ActivitySingleNote is opened after saving or closing.
	boolean launchApp = false;
	/**
	 * Rechecked in onCreate and onResume and handed to ThumbnailLoadTask.
	 */
	boolean hasStoragePermission = true;
	/**
	 * Starts true so onCreate wires the media buttons; cleared when the camera button finds no
	 * storage permission, and reset from the check in onRequestPermissionsResult.
	 */
	boolean hasPermission = true;
	/**
	 * Marks a share launch so the first onResume imports the shared stream or asks about cloning;
	 * onResume clears it.
	 */
	boolean fromShare = false;
	/**
	 * True while a stored poster is being restored so setPosterEnabled does not scroll; cleared
	 * one second after setPosterEnabled runs.
	 */
	boolean restoringPoster = false;
	/**
	 * Text style specs start from the app defaults and are replaced from the edited note or from
	 * ActivityTextStyle; collectNote stores them only when text styles are purchased.
	 */
	String quoteStyle = AppSettings.quoteStyle;
	String authorStyle = AppSettings.authorStyle;
	String posterQuoteStyle = AppSettings.posterQuoteStyle;
	String posterAuthorStyle = AppSettings.posterAuthorStyle;
	String[] textSizeOptions;
	String[] positionOptions;
	String[] fontFamilyOptions;
	long noteDate;
	TextView posterQuoteAuthor;
	View okButton;
	View cameraButton;
	View starButton;
	FrameLayout editedCategoryLayout;
	View imageHeader;
	// Lock shown over the online picture button without the premium feature.
	View onlinePicLock;
	TextView posterQuoteText;
	ImageView posterImage;
	ImageView okIcon;
	LinearLayout posterTextContainer;
	CheckBox posterCheckbox;
	InputMethodManager inputMethodManager;
	private Resources resources;
	ConstraintLayout photoContainer;
	EditText quoteText;
	EditText authorEdit;
	EditText sourceEdit;
	EditText extrasEdit;
	EditText tagsEdit;
	LinearLayout categoryContainer;
	CategoryChips categoryBar;
	/**
	 * Reference for use inside anonymous listeners, where this is the listener itself; bindViews
	 * assigns it again.
	 */
	ActivityEditNote activity = this;
	View quoteStyleContainer;
	View authorStyleContainer;
	View makePoster;
	View posterOptions;
	TextView posterQuoteStyleView;
	TextView posterAuthorStyleView;
	ImageView starIcon;
	ImageView deletePicButton;
	TextView noteDateDisplay;
	EditText hoursEdit;
	EditText minsEdit;
	TextView timeAmPm;
	HorizontalScrollView tagScroll;
	View quoteContainer;

	/**
	 * Opens one chooser offering gallery apps and, when the device has a camera, each camera app
	 * pointed at one shared output target. The target is chosen before launch and kept in the
	 * static cameraImagePath, because a capture result carries no uri.
	 */
	@SuppressLint("UnsupportedChromeOsCameraSystemFeature")
	private void pickImageFromSource() {
		Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		galleryIntent.setType("image/*");
		Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.quote_add_picture_from));
		PackageManager packageManager = getPackageManager();
		// FEATURE_CAMERA_ANY exists from API 17; older versions only report the plain camera
		// feature.
		boolean hasCamera = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
				packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) :
				packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);

		if (hasCamera) {
			Uri outputUri = null;
			List<Intent> targetedIntents = new ArrayList<>();
			Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			List<ResolveInfo> cameraActivities = packageManager.queryIntentActivities(captureIntent, 0);

			// On Android 7+, the camera output goes to a new MediaStore entry.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				try {
					ContentValues cv = new ContentValues(1);
					cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					// On Android 10+ the entry gets a generated name and lands in a Pictures
					// subfolder named after the app; Android 7 to 9 insert into the external
					// images table without them.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						cv.put(MediaStore.Images.Media.DISPLAY_NAME, ImageUtils.generateMediaName(true));
						cv.put(MediaStore.Images.Media.RELATIVE_PATH,
								Environment.DIRECTORY_PICTURES + File.separator + getString(R.string.app_name));
						outputUri = getContentResolver().insert(
								MediaStore.Images.Media.getContentUri("external"), cv);
					} else {
						outputUri = getContentResolver().insert(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
					}
				} catch (IllegalArgumentException | UnsupportedOperationException ignored) {}
			}
			// With no MediaStore entry (below Android 7, or after a failed insert),
			// ImageUtils.createFallbackTarget supplies a bundle holding the uri and its path.
			if (outputUri != null) {
				cameraImagePath = outputUri.toString();
			} else {
				Bundle fallback = ImageUtils.createFallbackTarget(activity);
				outputUri = (Uri) fallback.get("uri");
				cameraImagePath = fallback.getString("path");
			}

			// Each camera activity gets its own explicit copy of the capture intent with
			// EXTRA_OUTPUT, so the chooser lists them next to the gallery pick.
			for (ResolveInfo res : cameraActivities) {
				String packageName = res.activityInfo.packageName;
				Intent intent = new Intent(captureIntent);
				intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
				intent.setPackage(packageName);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
				targetedIntents.add(intent);
			}

			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedIntents.toArray(new Parcelable[0]));
		}

		// A single startActivityForResult for gallery + camera; result in onActivityResult.
		startActivityForResult(chooserIntent, REQUEST_IMAGE);
	}

	/**
	 * Both the discard and save paths call this before finishing, so widget and share launches
	 * open ActivitySingleNote afterwards.
	 */
	private void launchSingleNoteIfNeeded() {
		if (launchApp) {
			Intent intent = new Intent(getApplicationContext(), ActivitySingleNote.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}
	}

	/**
	 * Builds a Note from the form without touching the database; used by the ok button and by
	 * onSaveInstanceState. Only an edited note keeps its id and created time. When the date block
	 * is shown, noteDate overwrites the created time in every case.
	 */
	private Note collectNote() {
		Note note = new Note();
		if (isEditing && editingNote != null) {
			note.setId(editingNote.getNoteId());
			note.setCreatedTime(editingNote.getCreatedMillis());
		}
		note.setTitle(quoteText.getText().toString().trim());
		note.setAuthor(authorEdit.getText().toString().trim());
		note.setSource(sourceEdit.getText().toString().trim());
		note.setExtraText(extrasEdit.getText().toString().trim());

		note.setStarred(isStarred);
		note.setCategory(categoryBar.getSelectedCategory());

		// Text still typed in the tags field becomes a tag so it is not lost; this also adds a
		// chip and clears the field.
		String tagsInput = tagsEdit.getText().toString().trim();
		if (!tagsInput.isEmpty()) addTag(tagsInput);
		// A length of 1 is the bare delimiter, so no tags are set.
		if (tagString.length() > 1) note.setTagList(tagString);

		if (AppSettings.showNoteDate) {
			// Hidden time fields are empty and would set midnight; the time is kept then.
			if (AppSettings.showDateWithTime) updateNoteDateFromFields();
			note.setCreatedTime(noteDate);
		}

		// With no picture the memo is cleared; an edited note with a picture carries its old memo
		// over, and a new note keeps Note's default.
		note.setUri(mediaPath);
		note.setType(mediaType);
		if (mediaPath == null || mediaPath.isEmpty()) {
			note.setMemo("");
		} else if (isEditing && editingNote != null) {
			note.setMemo(editingNote.getMemo());
		}
		note.setHighlighted(isPoster);
		// The poster indexes go into fields that setupPosterOptions reads back in the same
		// pairing: size in the color slot, color in width, position in layout type and font in
		// position.
		if (isPoster) {
			note.setColorSlot(textSizeIndex);
			note.setWidth(posterColorIndex);
			note.setLayoutType(textPositionIndex);
			note.setPosition(fontIndex);
		}
		// Style specs are stored only with the purchase, and the poster specs only for posters.
		if (AppSettings.textStylesPurchased) {
			note.setQuoteBgSpec(quoteStyle);
			note.setSourceBgSpec(authorStyle);
			if (isPoster) {
				note.setCellSpec(posterQuoteStyle);
				note.setPosterSpec(posterAuthorStyle);
			}
		}
		return note;
	}

	/**
	 * Does nothing when no view has focus. Moving focus to quoteContainer afterwards takes the
	 * cursor out of the edited field.
	 */
	private void hideKeyboard() {
		View focus = getCurrentFocus();
		if (focus != null) {
			inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			quoteContainer.requestFocus();
		}
	}

	/**
	 * Recreates every chip from tagString, for example after a category change so chips take the
	 * new color. Children are removed from the front until one remains, the view addTag always
	 * inserts before. Example: "|a|b|" splits into "", "a", "b"; tagString resets to "|" and
	 * addTag rebuilds it, skipping the empty piece.
	 */
	private void rebuildTags() {
		while (tagContainer.getChildCount() > 1) {
			tagContainer.removeViewAt(0);
		}

		String[] labels = tagString.split("\\" + LABEL_DELIMITER);
		tagString = String.valueOf(LABEL_DELIMITER);

		for (String label : labels) {
			addTag(label);
		}
	}

	/**
	 * Starts copying pendingUri into app storage and clears it at once, so a second call does
	 * nothing; ImportUriTask refreshes the preview when done.
	 */
	private void importPendingUri() {
		if (pendingUri != null) {
			new ImportUriTask(this, pendingUri).execute();
			pendingUri = null;
		}
	}

	private void applyAuthorStyle() {
		AppUtils.applyStyle(activity, authorStyle, authorEdit);
	}

	/**
	 * Hides the photo block when there is no picture. Otherwise it hides the header and poster
	 * controls and lets ThumbnailLoadTask load the picture; for posters it fills the poster text
	 * first and uses the constructor that also takes posterOptions.
	 */
	private void refreshPhotoPreview() {
		if (mediaPath == null || mediaPath.isEmpty()) {
			photoContainer.setVisibility(View.GONE);
		} else {
			photoContainer.setVisibility(View.VISIBLE);
			imageHeader.setVisibility(View.GONE);
			makePoster.setVisibility(View.GONE);
			posterOptions.setVisibility(View.GONE);
			posterTextContainer.setVisibility(View.GONE);
			ThumbnailLoadTask task;
			if (isPoster) {
				task = new ThumbnailLoadTask(activity, photoContainer, mediaPath, mediaType, photoPath, posterWidth, hasStoragePermission, makePoster, posterOptions);
				posterQuoteText.setText(quoteText.getText());
				posterQuoteAuthor.setText(authorEdit.getText());
				posterTextContainer.setVisibility(View.VISIBLE);
			} else
				task = new ThumbnailLoadTask(activity, photoContainer, mediaPath, mediaType, photoPath, posterWidth, hasStoragePermission, makePoster);
			task.execute();
		}
	}

	private void applyPosterAuthorStyle() {
		AppUtils.applyStyle(activity, posterAuthorStyle, posterQuoteAuthor);
		AppUtils.applyStyle(activity, posterAuthorStyle, posterAuthorStyleView);
	}

	private void applyPosterQuoteStyle() {
		AppUtils.applyStyle(activity, posterQuoteStyle, posterQuoteText);
		AppUtils.applyStyle(activity, posterQuoteStyle, posterQuoteStyleView);
	}

	/**
	 * mutate() gives this swatch its own drawable state so recoloring it leaves other views
	 * sharing the background alone; the poster text then takes the same palette color.
	 */
	private void updateTextColorPreview() {
		int selectedColor = ColorPalette.getPaletteColor(posterColorIndex);

		GradientDrawable drawable = (GradientDrawable) posterTextColorView.getBackground().getCurrent().mutate();
		drawable.setColor(selectedColor);
		drawable.setStroke(AppSettings.dp1Size, ColorPalette.getColorAt(0));
		posterTextColorView.setBackground(drawable);

		posterQuoteText.setTextColor(selectedColor);
		posterQuoteAuthor.setTextColor(selectedColor);
	}

	/**
	 * The font index as a string is the key for AppUtils.getTypeface, and the font name label is
	 * drawn in its own typeface.
	 */
	private void updateFontPreview() {
		posterFontView.setText(fontFamilyOptions[fontIndex]);
		String key = String.valueOf(fontIndex);
		Typeface tf = AppUtils.getTypeface(activity, key);
		posterFontView.setTypeface(tf);
		posterQuoteText.setTypeface(tf);
	}

	/**
	 * alignmentToGravity supplies the vertical placement, and horizontal centering is always
	 * added.
	 */
	private void updatePositionPreview() {
		posterTextPositionView.setText(positionOptions[textPositionIndex]);
		posterTextContainer.setGravity(AppUtils.alignmentToGravity(textPositionIndex) | Gravity.CENTER_HORIZONTAL);
	}

	/**
	 * One index yields two sizes; the last argument picks the author size (true) or the quote size
	 * (false).
	 */
	private void updateSizePreview() {
		posterTextSizeView.setText(textSizeOptions[textSizeIndex]);
		posterQuoteText.setTextSize(AppSettings.getTextSizeSp(resources, textSizeIndex, false));
		posterQuoteAuthor.setTextSize(AppSettings.getTextSizeSp(resources, textSizeIndex, true));
	}

	private void applyQuoteStyle() {
		AppUtils.applyStyle(activity, quoteStyle, quoteText);
	}

	private void updateStarIcon() {
		if (isStarred) {
			starIcon.setImageResource(R.drawable.ic_star);
		} else {
			starIcon.setImageResource(R.drawable.ic_star_off);
		}
	}

	private void showEmptyDataError() {
		Toast toast = Toast.makeText(this, R.string.error_empty_data, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}

	/**
	 * Empty fields count as 0. In 12-hour mode a PM hour below 12 is moved on: "7" with PM gives
	 * 19, "12" with PM stays 12 and "12" with AM gives 0. Only hour and minute change; the day
	 * comes from noteDate.
	 */
	private void updateNoteDateFromFields() {
		int hours = 0;
		if (hoursEdit.length() > 0) {
			hours = Integer.parseInt(hoursEdit.getText().toString());
			if (isPm && hours < 12) hours += 12;
			else if (!isPm && hours == 12 && !AppSettings.time24h) hours = 0;
		}
		int mins = 0;
		if (minsEdit.length() > 0) {
			mins = Integer.parseInt(minsEdit.getText().toString());
		}
		// The calendar keeps the day of noteDate in the default time zone; only hour and minute
		// are replaced, and seconds stay as they were.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(noteDate);
		cal.set(Calendar.HOUR_OF_DAY, hours);
		cal.set(Calendar.MINUTE, mins);
		noteDate = cal.getTimeInMillis();
	}

	// Setup / Callback listeners -----------------------

	private void setupActionButtons() {
		// Main buttons: cancel and ok.
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A focused text field is dismissed first; cancel happens on the next tap.
				if (authorEdit.hasFocus() || quoteText.hasFocus() || tagsEdit.hasFocus()) {
					hideKeyboard();
				} else {
					// Category changes were already written by SaveCategoryTask, so cancelling the
					// note still raises these AppSettings flags.
					if (categoriesChanged) {
						AppSettings.isDbEmpty = true;
						AppSettings.dbEmptyNotified = true;
					}
					discardAndClose();
				}
			}
		});
		// While canSave is false a tap does nothing. The form is collected on the UI thread, and
		// SaveNoteTask writes it and finishes the activity.
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!canSave) return;
				Note note = collectNote();
				AppSettings.ratePromptPending = AppSettings.ratePromptDue;
				SaveNoteTask saveTask = new SaveNoteTask(activity, isEditing);
				// The pending attachment goes to the task, which stores it once the note's row id
				// is known.
				if (pendingMedia != null) saveTask.setPendingMedia(pendingMedia);
				saveTask.execute(note);
			}
		});
		// Sets the button's initial look; setupFields calls it again after refilling the quote.
		updateSaveButton();
	}

	/**
	 * Fills the text fields from a share or from editingNote and attaches their listeners. Shared
	 * text applies only to a new note. The quote and author style specs are loaded only when that
	 * field has text, and they are applied only with the purchase.
	 */
	private void setupFields() {
		if (editingNote == null) {
			if (sharedText != null) {
				quoteText.setText(sharedText);
				updateSaveButton();
			}
		} else {
			if (editingNote.hasTitle()) {
				quoteText.setText(editingNote.getTitle());
				quoteStyle = editingNote.getQuoteBgSpec();
				updateSaveButton();
			}
			if (editingNote.hasAuthor()) {
				authorEdit.setText(editingNote.getAuthor());
				authorStyle = editingNote.getSourceBgSpec();
			} else {
				posterQuoteAuthor.setVisibility(View.GONE);
			}
			if (editingNote.hasSource())
				sourceEdit.setText(editingNote.getSource());
			if (editingNote.hasExtraText())
				extrasEdit.setText(editingNote.getExtraText());
		}
		if (AppSettings.textStylesPurchased) {
			applyQuoteStyle();
			applyAuthorStyle();
		}

		// Each text field scrolls itself to the top 200 ms after gaining focus and hides the
		// keyboard on losing it; the author, source and extras fields repeat the same pattern.
		quoteText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focused) {
				if (focused) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							scrollView.scrollTo(0, quoteText.getTop());
						}
					}, 200);
				} else {
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		});
		quoteText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Keeps the poster preview and the ok button in step with every edit.
			public void afterTextChanged(Editable s) {
				posterQuoteText.setText(s.toString());
				updateSaveButton();
			}
		});
		// Keeps the parent from intercepting move events while dragging in the text.
		quoteText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_MOVE) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
				}
				// Returning false lets the EditText still handle the touch itself.
				return false;
			}
		});
		// Style screen sections used here and below: 0 quote, 1 author, 2 poster quote, 3 poster
		// author. onActivityResult uses the returned section to choose which style to replace.
		findViewById(R.id.quote_style).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (AppSettings.textStylesPurchased) {
					Intent intent = new Intent(getBaseContext(), ActivityTextStyle.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("section", 0);
					intent.putExtra("textStyle", quoteStyle);
					startActivityForResult(intent, REQUEST_QUOTE_STYLE);
				} else {
					// Without the purchase the premium dialog opens, and its confirm leads to
					// ActivityPremium in onConfirmed. show() throws IllegalStateException once
					// state is saved, which is ignored here as in the other dialogs.
					try {
						PremiumDialog dialog = new PremiumDialog();
						dialog.setMessageRes(R.string.dialog_premium_text_styles);
						dialog.setCancelable(true);
						dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
					} catch (IllegalStateException ignore) {}
				}
			}
		});
		authorEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focused) {
				if (focused) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							scrollView.scrollTo(0, authorEdit.getTop());
						}
					}, 200);
				} else {
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		});
		authorEdit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// hasAuthor and the poster author line follow whether the author field has any text.
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					hasAuthor = true;
					posterQuoteAuthor.setVisibility(View.VISIBLE);
					posterQuoteAuthor.setText(s.toString());
				} else {
					hasAuthor = false;
					posterQuoteAuthor.setVisibility(View.GONE);
				}
			}
		});
		authorEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Both branches return false, so the default done handling still runs after the
				// keyboard is hidden.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
					return false;
				}
				return false;
			}
		});

		findViewById(R.id.author_style).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (AppSettings.textStylesPurchased) {
					Intent intent = new Intent(getBaseContext(), ActivityTextStyle.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("section", 1);
					intent.putExtra("textStyle", authorStyle);
					startActivityForResult(intent, REQUEST_QUOTE_STYLE);
				} else {
					try {
						PremiumDialog dialog = new PremiumDialog();
						dialog.setMessageRes(R.string.dialog_premium_text_styles);
						dialog.setCancelable(true);
						dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
					} catch (IllegalStateException ignore) {}
				}
			}
		});

		sourceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focused) {
				if (focused) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							scrollView.scrollTo(0, sourceEdit.getTop());
						}
					}, 200);
				} else {
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		});
		// Source and extras keep their field in view while typing: a jump on each change, then a
		// smooth scroll after it.
		sourceEdit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				scrollView.scrollTo(0, sourceEdit.getTop());
			}

			public void afterTextChanged(Editable s) {
				scrollView.smoothScrollTo(0, sourceEdit.getTop());
			}
		});
		extrasEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focused) {
				if (focused) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							scrollView.scrollTo(0, extrasEdit.getTop());
						}
					}, 200);
				} else {
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		});
		extrasEdit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				scrollView.scrollTo(0, extrasEdit.getTop());
			}

			public void afterTextChanged(Editable s) {
				scrollView.smoothScrollTo(0, extrasEdit.getTop());
			}
		});
		// Stored tags become chips here, after onCreate selected the note's category, so they use
		// that category's color.
		if (editingNote != null && editingNote.getTagsRaw() != null) {
			for (String tag : editingNote.getTagNames()) {
				addTag(tag);
			}
		}
		// With suggestions on, a tap or focus on the tag area opens ActivityTagSearch with the
		// current tagString and chip color, and the new list returns to onActivityResult.
		if (AppSettings.useTagSuggestions) {
			View.OnClickListener tagSearchClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, ActivityTagSearch.class);
					intent.putExtra("tagString", tagString);
					intent.putExtra("tagBgColor", categoryBar.getSelectedColor());
					activity.startActivityForResult(intent, REQUEST_TAGS);
				}
			};
			tagContainer.setOnClickListener(tagSearchClick);
			tagsEdit.setOnClickListener(tagSearchClick);
			tagsEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (tagsEdit.hasFocus()) {
						Intent intent = new Intent(activity, ActivityTagSearch.class);
						intent.putExtra("tagString", tagString);
						intent.putExtra("tagBgColor", categoryBar.getSelectedColor());
						activity.startActivityForResult(intent, REQUEST_TAGS);
					}
				}
			});
		} else {
			// In manual mode a tag is added when the field loses focus, on a comma, or on the done
			// key.
			tagsEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (hasFocus) {
						tagsEdit.setHint(R.string.tags_comma_separated);
						// Both posts scroll to the same spot, five 10 dp steps below the bottom of
						// the tag row.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, tagScroll.getBottom() + 5 * AppSettings.dp10Size);
							}
						}, 200);
						new Handler().postDelayed(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, tagScroll.getBottom() + 5 * AppSettings.dp10Size);
							}
						}, 300);
					} else {
						String tag = tagsEdit.getText().toString().trim();
						if (!tag.isEmpty()) {
							addTag(tag);
						}
						tagsEdit.setHint(R.string.quote_tags);
						inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
				}
			});
			tagsEdit.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
					scrollView.scrollTo(0, tagScroll.getBottom() + 5 * AppSettings.dp10Size);
				}

				// Text before the first comma becomes a tag, so "funny," adds funny and addTag
				// clears the field. indexOf must be above 0, so a leading comma stays in the
				// field.
				public void afterTextChanged(Editable s) {
					String text = tagsEdit.getText().toString();
					if (!text.isEmpty() && text.indexOf(",") > 0) {
						String tag = text.substring(0, text.indexOf(","));
						addTag(tag.trim());
					}
				}
			});
			tagsEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
						String tag = tagsEdit.getText().toString().trim();
						if (!tag.isEmpty()) {
							addTag(tag);
						}
					}
					return false;
				}
			});
		}
	}

	/**
	 * Restores the picture state from editingNote, wires the add, online and delete picture
	 * buttons, then sets up the poster options and shows the preview. onCreate calls it only while
	 * hasPermission is true.
	 */
	private void setupMediaButtons() {
		// editingNote is also a new note's form kept over a rotation, picture included.
		if (editingNote != null) {
			mediaPath = editingNote.getUri();
			mediaType = editingNote.getType();
			isPoster = editingNote.isHighlighted();
			photoPath = editingNote.getMemo();
			// Keeps setPosterEnabled from scrolling while a stored poster is shown again.
			restoringPoster = true;
		} else {
			photoContainer.setVisibility(View.GONE);
		}
		// Add a picture.
		findViewById(R.id.quote_camera_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// While either first-image warning flag is set, MediaWarningDialog opens instead,
				// and its confirm clears a flag and clicks this button again. Without storage
				// permission a rationale dialog or the system request follows, and
				// onRequestPermissionsResult opens the picker if access is granted.
				if (!AppSettings.warningFirstImage && !AppSettings.warningFirstImageAndroid11) {
					if (AppSettings.hasStoragePermission(activity)) {
						pickImageFromSource();
					} else {
						hasPermission = false;
						boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
						if (showRationale) {
							try {
								ConfirmDialog dialog = new ConfirmDialog();
								dialog.setTextIds(R.string.dialog_permits_title, R.string.dialog_permits_msg, R.string.continue_);
								dialog.setCancelable(true);
								dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
							} catch (IllegalStateException ignore) {}
						} else {
							ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
						}
					}
				} else {
					try {
						MediaWarningDialog dialog = new MediaWarningDialog();
						dialog.show(getSupportFragmentManager(), "DialogInfo");
					} catch (IllegalStateException ignore) {}
				}
			}
		});
		// Add an online picture.
		findViewById(R.id.quote_onlinepic_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					OnlineMediaDialog dialog = new OnlineMediaDialog();
					dialog.setUrlCount(1);
					dialog.setCancelable(true);
					dialog.show(activity.getSupportFragmentManager(), "DialogOnlineMedia");
				} catch (IllegalStateException ignore) {}
			}
		});
		// Without the online-pictures purchase the lock view stays, and a tap on it opens the
		// premium dialog.
		if (AppSettings.onlinePicturesPurchased) {
			onlinePicLock.setVisibility(View.GONE);
		} else {
			onlinePicLock.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						PremiumDialog dialog = new PremiumDialog();
						dialog.setMessageRes(R.string.dialog_premium_online_pics);
						dialog.setCancelable(true);
						dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
					} catch (IllegalStateException ignore) {}
				}
			});
		}

		// Delete the current picture.
		deletePicButton.setVisibility(View.VISIBLE);
		deletePicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideKeyboard();
				imageHeader.setVisibility(View.VISIBLE);
				photoContainer.setVisibility(View.GONE);
				posterImage.setImageDrawable(null);
				makePoster.setVisibility(View.GONE);
				posterOptions.setVisibility(View.GONE);

				// Release the persisted permission of the picked picture that is being removed.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
					// Only the grant taken for this pick is released, and only when no stored note
					// still uses the uri; pendingMedia is cleared either way.
					if (pendingMedia != null && mediaPath.equals(pendingMedia.getUriText())) {
						if (QuoteDatabase.getInstance(activity).isUriUnused(mediaPath)) {
							getContentResolver().releasePersistableUriPermission(pendingMedia.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						}
						pendingMedia = null;
					}
				}
				// Resetting path, type and poster flag makes collectNote store no picture and
				// clear the memo.
				mediaPath = "";
				mediaType = -1;
				isPoster = false;
				updatePosterVisibility(true);
				updateSaveButton();
			}
		});
		setupPosterOptions();
		refreshPhotoPreview();
	}

	/**
	 * For a stored poster, the position index always comes back from the note. The style specs
	 * come back with the purchase, and the color, size and font indexes come back without it. Then
	 * the controls for one set or the other are shown and wired.
	 */
	private void setupPosterOptions() {
		if (editingNote != null) {
			if (editingNote.isHighlighted()) {
				isPoster = true;
				textPositionIndex = editingNote.getLayoutType();
				if (AppSettings.textStylesPurchased) {
					posterQuoteStyle = editingNote.getCellSpec();
					posterAuthorStyle = editingNote.getPosterSpec();
				} else {
					posterColorIndex = editingNote.getWidth();
					textSizeIndex = editingNote.getColorSlot();
					fontIndex = editingNote.getPosition();
				}
			}
		}
		// Hide the poster author line while there is no author.
		if (authorEdit.getText().length() == 0) {
			posterQuoteAuthor.setVisibility(View.GONE);
		}
		// Show/hide the poster options without scrolling to them.
		updatePosterVisibility(false);
		// Check/uncheck poster, show/hide options.
		makePoster.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View checkbox) {
				// A tap flips the poster flag; updatePosterVisibility sets the checkbox from it.
				isPoster = !isPoster;
				updatePosterVisibility(true);
			}
		});
		positionOptions = getResources().getStringArray(R.array.options_text_position);
		updatePositionPreview();
		posterTextPositionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					OptionsDialog dialog = new OptionsDialog();
					dialog.setTitleRes(R.string.poster_text_position_title);
					dialog.setLabels(positionOptions);
					dialog.setTexts(positionOptions);
					// The option key tells OptionsDialog results apart in onConfirmed: -2 is
					// position and -1 is size.
					dialog.setOptionKey(-2);
					dialog.setOptionValue(textPositionIndex);
					dialog.setCancelable(true);
					dialog.show(activity.getSupportFragmentManager(), "DialogOptions");
				} catch (IllegalStateException ignore) {}
			}
		});
		// With the purchase, the style screens replace the old font, size and color pickers;
		// otherwise those pickers are wired and the style rows are hidden.
		if (AppSettings.textStylesPurchased) {
			findViewById(R.id.old_poster_font_container).setVisibility(View.GONE);
			findViewById(R.id.old_poster_size_container).setVisibility(View.GONE);
			findViewById(R.id.old_poster_color_container).setVisibility(View.GONE);
			quoteStyleContainer.setVisibility(View.VISIBLE);
			authorStyleContainer.setVisibility(View.VISIBLE);
			applyPosterQuoteStyle();
			applyPosterAuthorStyle();
			quoteStyleContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getBaseContext(), ActivityTextStyle.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("section", 2);
					intent.putExtra("textStyle", posterQuoteStyle);
					startActivityForResult(intent, REQUEST_QUOTE_STYLE);
				}
			});
			authorStyleContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getBaseContext(), ActivityTextStyle.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("section", 3);
					intent.putExtra("textStyle", posterAuthorStyle);
					startActivityForResult(intent, REQUEST_QUOTE_STYLE);
				}
			});
		} else {
			quoteStyleContainer.setVisibility(View.GONE);
			authorStyleContainer.setVisibility(View.GONE);
			textSizeOptions = getResources().getStringArray(R.array.options_text_size);
			updateSizePreview();
			posterTextSizeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						OptionsDialog dialog = new OptionsDialog();
						dialog.setTitleRes(R.string.poster_text_size_title);
						dialog.setLabels(textSizeOptions);
						dialog.setTexts(textSizeOptions);
						dialog.setOptionKey(-1);
						dialog.setOptionValue(textSizeIndex);
						dialog.setCancelable(true);
						dialog.show(activity.getSupportFragmentManager(), "DialogOptions");
					} catch (IllegalStateException ignore) {}
				}
			});
			updateTextColorPreview();
			posterTextColorView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						ColorPickerDialog dialog = new ColorPickerDialog();
						dialog.setCancelable(true);
						dialog.setSelectedColor(posterColorIndex);
						dialog.disableDayNight();
						dialog.show(getSupportFragmentManager(), "DialogColorPicker");
					} catch (IllegalStateException ignore) {}
				}
			});
			fontFamilyOptions = getResources().getStringArray(R.array.option_text_fontfamily);
			updateFontPreview();
			posterFontView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						FontPickerDialog dialog = new FontPickerDialog();
						dialog.setFontIndex(fontIndex);
						dialog.setCancelable(true);
						dialog.show(activity.getSupportFragmentManager(), "DialogTextFont");
					} catch (IllegalStateException ignore) {}
				}
			});
		}
	}

	/**
	 * The star state comes from the edited note, and each tap flips it and swaps the icon.
	 */
	private void setupStar() {
		if (editingNote != null) {
			isStarred = editingNote.isStarred();
		}
		updateStarIcon();
		starButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isStarred = !isStarred;
				updateStarIcon();
			}
		});
	}

	/**
	 * With text, the icon takes the accent color, and in the light theme the button background
	 * takes the medium accent. Without text, the icon is dimmed by theme and the background takes
	 * the footer color.
	 */
	private void updateSaveButton() {
		if (quoteText.length() > 0) {
			canSave = true;
			okIcon.setColorFilter(AppSettings.resolveThemeColor(this, R.attr.themeColorAccent));
			int color = AppSettings.resolveThemeColor(this, R.attr.themeColorAccentMed);
			if (!AppSettings.isDarkTheme) okButton.setBackgroundColor(color);
		} else {
			canSave = false;
			if (AppSettings.isDarkTheme) {
				okIcon.setColorFilter(AppSettings.resolveThemeColor(this, R.attr.themeColorAccentDark));
			} else {
				okIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorGris));
			}
			okButton.setBackgroundColor(AppSettings.resolveThemeColor(this, R.attr.themeColorFooter));
		}
	}

	/**
	 * Clears the static edit state so the next open starts fresh, opens ActivitySingleNote for
	 * widget or share launches, and ends the activity as cancelled.
	 */
	private void discardAndClose() {
		isEditing = false;
		editingNote = null;
		cameraImagePath = null;
		pendingMedia = null;
		categoriesChanged = false;
		launchSingleNoteIfNeeded();
		finish();
		setResult(RESULT_CANCELED, null);
	}

	/**
	 * Must run before the setup methods, which all use these fields.
	 */
	private void bindViews() {
		inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		activity = this;
		makePoster = findViewById(R.id.make_poster);
		makePoster.setVisibility(View.GONE);
		posterOptions = findViewById(R.id.quote_poster_options_container);
		posterQuoteText = findViewById(R.id.poster_quote_text);
		posterQuoteAuthor = findViewById(R.id.poster_quote_author);
		okButton = findViewById(R.id.button_ok);
		okIcon = findViewById(R.id.icon_ok);
		scrollView = findViewById(R.id.quote_scroll);
		tagScroll = findViewById(R.id.quote_tag_scroll);
		quoteContainer = findViewById(R.id.quote_container);
		// A tap on empty space closes the keyboard and takes focus off the fields.
		quoteContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				quoteContainer.requestFocus();
			}
		});
		tagContainer = findViewById(R.id.quote_tag_container);

		quoteText = findViewById(R.id.quote_text);
		authorEdit = findViewById(R.id.quote_author);
		sourceEdit = findViewById(R.id.quote_source);
		extrasEdit = findViewById(R.id.quote_extras);
		tagsEdit = findViewById(R.id.quote_tags_edit);
		categoryContainer = findViewById(R.id.quote_cat_container);
		imageHeader = findViewById(R.id.quote_img_header);
		cameraButton = findViewById(R.id.quote_camera_button);
		photoContainer = findViewById(R.id.quote_photo_container);
		onlinePicLock = findViewById(R.id.onlinepic_locked_bg);
		posterImage = findViewById(R.id.poster_image);
		deletePicButton = findViewById(R.id.note_pic_delete);

		posterCheckbox = findViewById(R.id.poster_checkbox);
		posterTextContainer = findViewById(R.id.poster_text_container);
		posterTextSizeView = findViewById(R.id.poster_text_size);
		posterTextColorView = findViewById(R.id.poster_text_color);
		posterTextPositionView = findViewById(R.id.poster_text_position);
		posterFontView = findViewById(R.id.poster_text_font_family);
		quoteStyleContainer = findViewById(R.id.poster_quote_style_container);
		posterQuoteStyleView = findViewById(R.id.poster_quote_style);
		authorStyleContainer = findViewById(R.id.poster_author_style_container);
		posterAuthorStyleView = findViewById(R.id.poster_author_style);

		starButton = findViewById(R.id.star_button);
		starIcon = findViewById(R.id.star_icon);
		noteDateDisplay = findViewById(R.id.note_date_display);
		hoursEdit = findViewById(R.id.note_date_hours);
		minsEdit = findViewById(R.id.note_date_mins);
		timeAmPm = findViewById(R.id.time_am);
	}

	/**
	 * Reads the current display size. isPortrait is true only when height exceeds width, so a
	 * square screen counts as landscape.
	 */
	private void measureScreen() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		isPortrait = screenHeight > screenWidth;
	}

	/**
	 * The date block is shown only when the setting is on. noteDate starts from the edited note,
	 * or from now when that is 0. The date text and icon share one click handler, and the time
	 * fields are wired only when time is shown too; otherwise they are hidden.
	 */
	public void setupDateField() {
		if (AppSettings.showNoteDate) {
			if (editingNote != null)
				noteDate = editingNote.getCreatedMillis();
			if (noteDate == 0) {
				noteDate = new Date().getTime();
			}

			View.OnClickListener calendarClick = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					hideKeyboard();
					// dateInputFormat 0 opens a calendar picker, which is the legacy fragment up
					// to Android 5.1 and DatePickerDialog2 after that. Other values open
					// DateInputDialog for typed input. DatePickerDialog2 and DateInputDialog
					// report back in onConfirmed.
					if (AppSettings.dateInputFormat == 0) {
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
							try {
								DatePickerFragment legacyDialog = new DatePickerFragment();
								legacyDialog.setCancelable(true);
								legacyDialog.setActivity(activity);
								if (noteDate > 0) legacyDialog.setSelectedMillis(noteDate);
								legacyDialog.show(getSupportFragmentManager(), "DialogOldDatePicker");
							} catch (IllegalStateException ignore) {}
						} else {
							try {
								DatePickerDialog2 dialog = new DatePickerDialog2();
								dialog.setCancelable(true);
								if (noteDate > 0) dialog.setSelectedMillis(noteDate);
								dialog.show(getSupportFragmentManager(), "DialogCalendar");
							} catch (IllegalStateException ignore) {}
						}
					} else {
						try {
							DateInputDialog dialog = new DateInputDialog();
							dialog.setCancelable(true);
							if (noteDate > 0) dialog.setSelectedMillis(noteDate);
							dialog.show(getSupportFragmentManager(), "DialogDateInput");
						} catch (IllegalStateException ignore) {}

					}
				}
			};
			noteDateDisplay.setOnClickListener(calendarClick);
			noteDateDisplay.setText(AppUtils.formatLongDate(noteDate));
			ImageView noteDateIcon = findViewById(R.id.note_date_icon);
			noteDateIcon.setColorFilter(AppSettings.resolveThemeColor(activity, R.attr.themeColorAccent));
			noteDateIcon.setOnClickListener(calendarClick);

			if (AppSettings.showDateWithTime) {
				hoursEdit.addTextChangedListener(new TextWatcher() {
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start, int before, int count) {
						scrollView.scrollTo(0, hoursEdit.getTop());
					}

					// Keeps the hour valid while typing. In 24-hour mode a value above 23 loses
					// its second digit, so "25" becomes "2". In 12-hour mode a lone "0" is
					// removed, and "15" becomes "3" with PM set and focus moved to minutes. Both
					// delete and setText run this watcher again on the new text.
					public void afterTextChanged(Editable s) {
						scrollView.smoothScrollTo(0, hoursEdit.getTop());
						if (s.length() > 0) {
							int hours = Integer.parseInt(s.toString());
							if (hours > 23) {
								s.delete(1, 2);
							}
							if (!AppSettings.time24h) {
								if (hours == 0) {
									s.delete(0, 1);
								} else if (hours > 12) {
									isPm = true;
									timeAmPm.setText(R.string.time_pm);
									hours = hours - 12;
									hoursEdit.setText(String.valueOf(hours));
									minsEdit.requestFocus();
								}
							}
						}
					}
				});
				hoursEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						if (hasFocus) {
							hoursEdit.setHint(null);
							inputMethodManager.showSoftInput(hoursEdit, InputMethodManager.SHOW_IMPLICIT);
						} else {
							hoursEdit.setHint(R.string.zer00);
							inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
						}
					}
				});
				minsEdit.addTextChangedListener(new TextWatcher() {
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start, int before, int count) {
						scrollView.scrollTo(0, minsEdit.getTop());
					}

					public void afterTextChanged(Editable s) {
						scrollView.smoothScrollTo(0, minsEdit.getTop());
						// Minutes above 59 lose their second digit, so "75" becomes "7".
						if (s.length() > 0 && Integer.parseInt(s.toString()) > 59) {
							s.delete(1, 2);
						}
					}
				});
				minsEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							// On done, a single minute digit is padded ("5" becomes "05"), then
							// focus and keyboard are dropped; returning true consumes the action.
							if (minsEdit.getText().length() == 1) {
								minsEdit.getText().insert(0, "0");
							}
							inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
							v.clearFocus();
							hideKeyboard();
							return true;
						}
						return false;
					}
				});
				minsEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						if (hasFocus) {
							minsEdit.setHint(null);
							inputMethodManager.showSoftInput(minsEdit, InputMethodManager.SHOW_IMPLICIT);
						} else {
							minsEdit.setHint(R.string.zer00);
							inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
						}
					}
				});
				// Relies on AppUtils.formatTime putting a colon between hour and minute; a time
				// such as "15:07" gives "15" and "07", shown as 3 PM in 12-hour mode.
				String time = AppUtils.formatTime(noteDate);
				String[] timeComps = time.split(":");
				if (AppSettings.time24h) {
					hoursEdit.setText(timeComps[0]);
				} else {
					// In 12-hour form 15 shows as 3 PM, 12 as 12 PM and 0 as 12 AM.
					int hours = Integer.parseInt(timeComps[0]);
					isPm = hours >= 12;
					if (isPm) {
						if (hours > 12) hours -= 12;
						timeAmPm.setText(R.string.time_pm);
					} else if (hours == 0) {
						hours = 12;
					}
					hoursEdit.setText(String.valueOf(hours));
					timeAmPm.setVisibility(View.VISIBLE);
					// The toggle changes only isPm and the label; the hour text stays unless it is
					// above 12, and then it is cut by 12 when switching to PM. noteDate picks the
					// change up when collectNote runs.
					timeAmPm.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							hideKeyboard();
							isPm = !isPm;
							if (isPm) {
								timeAmPm.setText(R.string.time_pm);
								int hours = 0;
								String hoursText = hoursEdit.getText().toString();
								if (hoursText.length() > 0) {
									hours = Integer.parseInt(hoursText);
									if (hours > 12) {
										hours = hours - 12;
										hoursEdit.setText(String.valueOf(hours));
									}
								}
							} else {
								timeAmPm.setText(R.string.time_am);
							}
						}
					});
				}
				minsEdit.setText(timeComps[1]);
				// A one-digit minute gets a leading zero.
				if (minsEdit.getText().length() == 1) {
					minsEdit.getText().insert(0, "0");
				}
			} else {
				findViewById(R.id.time_at).setVisibility(View.GONE);
				hoursEdit.setVisibility(View.GONE);
				findViewById(R.id.time_colon).setVisibility(View.GONE);
				minsEdit.setVisibility(View.GONE);
				timeAmPm.setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.note_date_container).setVisibility(View.GONE);
		}
	}

	/**
	 * Handles the image chooser, the text style screen and the tag search. For images, mediaPath
	 * is set to null first, so a result that yields nothing leaves no picture.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_IMAGE) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = null;
				int type = -1;
				boolean newCameraShot = false;
				mediaPath = null;
				if (data != null && (data.getClipData() != null || data.getData() != null)) {
					// GALLERY PICK.
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
						new ClearPendingPathTask(activity).execute(); // The camera target is not used.
					}
					uri = data.getData();
					if (uri != null) {
						// In clone mode the uri is only remembered and copied further down;
						// otherwise handlePickedUri sets mediaPath and mediaType now.
						if (AppSettings.clonePhotos) {
							// Imported below.
							pendingUri = uri;
						} else {
							handlePickedUri(uri, requestCode, data);
						}
					}
				} else {
					// Camera shot: no data is returned.
					String assetPath = cameraImagePath;
					// A content uri target gives type 10. A file target counts only if the file
					// exists, giving type 0; otherwise the shot is dropped.
					if (assetPath != null && !assetPath.isEmpty()) {
						if (AppUtils.isMediaUri(cameraImagePath)) {
							type = 10;
						} else {
							File imgFile = new File(cameraImagePath);
							if (imgFile.exists()) {
								type = 0;
								assetPath = cameraImagePath;
							} else {
								assetPath = null;
							}
						}
					}
					if (assetPath != null && !assetPath.isEmpty()) {
						// In clone mode the shot is copied into app storage under a new generated
						// name and becomes a file picture (type 0). newCameraShot makes the
						// preview refresh below, because no ImportUriTask runs for it.
						if (AppSettings.clonePhotos) {
							InputStream inputStream = null;
							try {
								if (AppUtils.isContentUri(assetPath)) {
									inputStream = getContentResolver().openInputStream(Uri.parse(assetPath));
								} else {
									File cameraFile = new File(assetPath);
									inputStream = new FileInputStream(cameraFile);
								}
								String displayName = ImageUtils.generateMediaName(true);
								assetPath = FileUtils.saveStream(activity, inputStream, displayName);
								if (type == 10)
									type = 0;
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} finally {
								if (inputStream != null) {
									try {
										inputStream.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
							newCameraShot = true;
						}
						mediaPath = assetPath;
						mediaType = type;
						// The media scanner is told about the original capture location.
						// cameraImagePath is then cleared so ClearPendingPathTask will not delete
						// the shot.
						Intent assetIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						assetIntent.setData(AppUtils.isMediaUri(cameraImagePath) ? Uri.parse(cameraImagePath) : Uri.fromFile(new File(cameraImagePath)));
						sendBroadcast(assetIntent);
						cameraImagePath = null;
					}
				}
				// When the setting is on, thumbnails are built in the background for the new
				// picture.
				if (AppSettings.saveThumbs && mediaPath != null) {
					new SaveMediaTask(activity, mediaPath, mediaType).execute();
				}
				// pendingUri comes from a clone-mode pick or from handleContentUri after a refused
				// permission. In clone mode it is copied now. Otherwise CloneConfirmDialog asks
				// first: confirming imports it, and cancelling drops it.
				if (pendingUri != null) {
					if (AppSettings.clonePhotos) {
						importPendingUri();
					} else {
						// tell the user permits will be needed.
						try {
							CloneConfirmDialog permDialog = new CloneConfirmDialog();
							permDialog.enableSeeMore();
							permDialog.setCancelable(true);
							permDialog.show(activity.getSupportFragmentManager(), "DialogContentClone");
						} catch (IllegalStateException ignore) {}
					}
				}
				// In clone mode a gallery import refreshes the preview when ImportUriTask
				// finishes, so the refresh is skipped here; a camera shot was already copied
				// above.
				if (!AppSettings.clonePhotos || newCameraShot) {
					refreshPhotoPreview();
				}
			} else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
				// Canceled: remove the unused camera target.
				new ClearPendingPathTask(activity).execute();
			}
		} else if (requestCode == REQUEST_QUOTE_STYLE) {
			// ActivityTextStyle returns the section it was opened with, which picks one of the
			// four styles to replace; a missing style leaves all unchanged.
			if (data != null) {
				int code = data.getIntExtra("section", 0);
				String textStyle = data.getStringExtra("textStyle");
				if (textStyle != null) {
					if (code == 0) {
						quoteStyle = textStyle;
						applyQuoteStyle();
					} else if (code == 1) {
						authorStyle = textStyle;
						applyAuthorStyle();
					} else if (code == 2) {
						posterQuoteStyle = textStyle;
						applyPosterQuoteStyle();
					} else if (code == 3) {
						posterAuthorStyle = textStyle;
						applyPosterAuthorStyle();
					}
				}
			}
		} else if (requestCode == REQUEST_TAGS) {
			// The returned list gets the outer delimiters added, so "a|b" becomes "|a|b|", and an
			// empty string clears every tag. A missing extra keeps the current tags.
			if (data != null) {
				String newTags = data.getStringExtra("selectedTags");
				if (newTags != null) {
					tagString = String.valueOf(LABEL_DELIMITER);
					if (!newTags.isEmpty()) tagString += newTags + LABEL_DELIMITER;
					rebuildTags();
				}
			}
		}
	}

	/**
	 * The order of calls matters. The chip selection is set before views are built. setupFields
	 * must fill authorEdit before setupMediaButtons, because setupPosterOptions hides the poster
	 * author line when that field is empty.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_note);
		AppSettings.loadSettings(this);
		measureScreen();
		resources = getResources();
		// posterWidth uses the shorter side: width in portrait, height in landscape. A 1080 × 2340
		// portrait screen gives 1080 minus the margin.
		posterWidth = screenWidth;
		if (!isPortrait) posterWidth = screenHeight;
		posterWidth -= (int) resources.getDimension(R.dimen.shot_margin);
		categoryBar = new CategoryChips(this);
		hasStoragePermission = AppSettings.hasStoragePermission(activity);

		// On recreation the static editingNote already holds the form, so only the launch flag and
		// the edited category id are restored; a saved tag "cat12" gives 12.
		launchApp = savedInstanceState != null && savedInstanceState.containsKey("launchApp");
		if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_EDIT_NOTE)) {
			String catId = savedInstanceState.getString("editedCatId");
			if (catId != null && catId.length() > 3) editCategoryId = Integer.parseInt(catId.substring(3));
		} else {
			Intent intent = getIntent();
			if (intent != null) {
				// Opened from the widget.
				launchApp = intent.hasExtra("WidgetAddNew");
				// A share fills the quote text and, where storage access allows, takes the shared
				// stream as the picture. Below Android 10 without storage permission, only a toast
				// is shown.
				if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType() != null) {
					launchApp = true;
					// Get our data ready: uri and text.
					sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
					if (sharedText == null) sharedText = intent.getStringExtra(Intent.EXTRA_HTML_TEXT);
					if (!hasStoragePermission && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
						Toast toast = Toast.makeText(activity, R.string.permits_msg_show, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} else if (Intent.ACTION_SEND.equals(intent.getAction())) {
						fromShare = true;
						Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
						if (uri != null) {
							if (AppSettings.clonePhotos) {
								pendingUri = uri;
							} else {
								handlePickedUri(uri, REQUEST_IMAGE, intent);
							}
						}
					}
				} else {
					// A note_id extra loads that note for editing. An intent with no extras clears
					// leftover static edit state from an earlier session.
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						if (bundle.containsKey("note_id")) {
							QuoteDatabase db = QuoteDatabase.getInstance(this);
							editingNote = db.getNote(bundle.getLong("note_id"));
							if (editingNote != null) {
								editingNote.getSafeCategoryId();
								isEditing = true;
							}
						}
					} else {
						if (isEditing) {
							isEditing = false;
							editingNote = null;
						}
					}
				}
			}
		}

		// Resets the chip selection, then selects the edited note's category before the chips are
		// built.
		categoryBar.resetSelectedCat();
		if (editingNote != null) categoryBar.setSelectedCat(editingNote.getSafeCategoryId());

		bindViews();
		setupActionButtons();
		setupFields();
		setupStar();
		rebuildCategories(false);
		if (hasPermission) setupMediaButtons();
		setupDateField();
		quoteContainer.requestFocus();
	}

	/**
	 * Ignores the request code and the results and rechecks the permission itself; when it is
	 * granted, the picker opens right away.
	 */
	@Override
	public void onRequestPermissionsResult(int code, String[] permits, int[] result) {
		hasPermission = AppSettings.hasStoragePermission(activity);
		if (hasPermission) pickImageFromSource();
	}

	@Override
	protected void onResume() {
		super.onResume();
		measureScreen();
		hasStoragePermission = AppSettings.hasStoragePermission(activity);

		// Scroll the tags to the end.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				tagScroll.smoothScrollTo(tagContainer.getRight(), 0);
			}
		}, 100);

		// A shared stream is handled here rather than in onCreate. fromShare is then cleared, so
		// later resumes do not repeat it.
		if (pendingUri != null && fromShare) {
			if (AppSettings.clonePhotos) {
				importPendingUri();
			} else {
				try {
					CloneConfirmDialog confirmDialog = new CloneConfirmDialog();
					confirmDialog.setCancelable(true);
					confirmDialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
				} catch (IllegalStateException ignore) {}
			}
		}
		fromShare = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// editingNote is static and survives recreation, so storing the current form here lets
		// setupFields refill every field after rotation. collectNote also turns pending text in
		// the tags field into a tag and, with the date and time shown, reads the time fields into
		// noteDate.
		editingNote = collectNote();
		outState.putBoolean(BUNDLE_EDIT_NOTE, true);
		// The edited category's view tag lets onCreate find that chip again through
		// editCategoryId.
		if (editedCategoryLayout != null) {
			outState.putString("editedCatId", (String) editedCategoryLayout.getTag());
		}
		if (launchApp) outState.putBoolean("launchApp", true);
	}

	/**
	 * Rebuilds the chips through categoryBar and wires each one. Chip text views carry tags like
	 * "cat5", and the part after "cat" is read back as the category id.
	 */
	private void rebuildCategories(boolean isMoreHidden) {
		categoryContainer.removeAllViews();
		categoryBar.buildCategoryRows(this, categoryContainer, screenWidth, true, isMoreHidden);

		for (FrameLayout catItem : categoryBar.getCatButtons()) {
			final TextView catView = (TextView) catItem.getChildAt(0);
			final Category category = QuoteCache.getById(Integer.parseInt(catView.getTag().toString().substring(3)));

			if (catView.isActivated()) selectedCategoryView = catView;

			// Default category must be reachable for reset/delete actions.
			if (category.getId() == 1)
				defaultCategoryView = catView;

			// After recreation, editCategoryId finds the chip whose edit dialog was open, so
			// onConfirmed can hide that chip on delete.
			if (editCategoryId > -1 && category.getId() == editCategoryId)
				editedCategoryLayout = catItem;

			// A tap deselects the previous chip and selects this one. Because applyCategoryStyle
			// toggles, tapping the selected chip turns it off and on again. Tags are rebuilt so
			// they take the new color.
			catItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideKeyboard();
					applyCategoryStyle(selectedCategoryView, categoryBar.getSelectedCategory()); // Deselect last.
					applyCategoryStyle(catView, category); // New selection.
					selectedCategoryView = catView;
					rebuildTags();
				}
			});
			// Long tap opens the edit category dialog.
			catItem.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					editedCategoryLayout = (FrameLayout) v;
					try {
						CategoryDialog dialog = new CategoryDialog();
						dialog.setCancelable(true);
						dialog.setCategory(category);
						dialog.show(ActivityEditNote.this.getSupportFragmentManager(), "DialogEditCat");
					} catch (IllegalStateException ignore) {}
					return true;
				}
			});
		}
		// Opens the new category dialog.
		categoryBar.getMoreButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				try {
					CategoryDialog dialog = new CategoryDialog();
					dialog.setCancelable(true);
					dialog.show(ActivityEditNote.this.getSupportFragmentManager(), "DialogNewCat");
					// Runs the pending fragment transaction now, so the dialog is added at once.
					ActivityEditNote.this.getSupportFragmentManager().executePendingTransactions();
				} catch (IllegalStateException ignore) {}
			}
		});
	}

	/**
	 * Show/hide the poster options depending on the poster flag.
	 */
	private void updatePosterVisibility(boolean scrolling) {
		posterCheckbox.setChecked(isPoster);
		if (isPoster) {
			posterOptions.setVisibility(View.VISIBLE);
			posterTextContainer.setVisibility(View.VISIBLE);
			// The poster preview copies its text from the fields each time it is shown.
			posterQuoteText.setText(quoteText.getText());
			posterQuoteAuthor.setText(authorEdit.getText());
			// Setup passes false so the screen does not jump while a stored poster is restored.
			if (scrolling) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						scrollView.scrollTo(0, makePoster.getTop());
					}
				}, 100);
			}
		} else {
			posterOptions.setVisibility(View.GONE);
			posterTextContainer.setVisibility(View.GONE);
		}
	}

	// Dismissing dialogFragment.

	@Override
	public void onCancel(androidx.fragment.app.DialogFragment dialog) {
		// Only a cancelled clone dialog matters here: the pending uri is dropped and no picture is
		// set.
		if (CloneConfirmDialog.class.equals(dialog.getClass())) {
			pendingUri = null;
		}
	}

	/**
	 * Toggles one chip. An activated chip turns white, outlined in the category's display color;
	 * an inactive one is filled and becomes categoryBar's selection. A null category changes
	 * nothing, and mutate() keeps the change off other views sharing the drawable.
	 */
	private void applyCategoryStyle(TextView catButton, Category category) {
		if (category != null) {
			GradientDrawable gradientDrawable = (GradientDrawable) catButton.getBackground().getCurrent().mutate();
			if (catButton.isActivated()) {
				catButton.setActivated(false);
				gradientDrawable.setColor(ContextCompat.getColor(activity, R.color.colorBlanco));
				gradientDrawable.setStroke(AppSettings.dp4Size, category.getDisplayColor());
				catButton.setBackground(gradientDrawable);
				if (AppSettings.isDarkTheme) {
					catButton.setTextColor(ContextCompat.getColor(this, R.color.textNormal));
				} else {
					androidx.core.view.ViewCompat.setElevation(catButton, AppSettings.dp3Size);
					catButton.setTextColor(ContextCompat.getColor(this, R.color.textDarkGray));
				}
			} else {
				catButton.setActivated(true);
				gradientDrawable.setColor(category.getColor());
				gradientDrawable.setStroke(AppSettings.dp4Size, category.getStrokeColor());
				catButton.setBackground(gradientDrawable);
				categoryBar.setSelectedCat(category.getId());
				if (AppSettings.isDarkTheme) {
					catButton.setTextColor(ContextCompat.getColor(this, R.color.textDarkGray));
				} else {
					androidx.core.view.ViewCompat.setElevation(catButton, AppSettings.dp1Size);
				}
			}
		}
	}

	/**
	 * Asks the provider for a file path and mime type. An image with both becomes a file picture
	 * (type 0) at that path, and a non-image gets an error toast. A failed query, missing columns
	 * or empty values fall through to handleContentUri.
	 */
	private void handleQueriedUri(Uri uri, int requestCode, Intent data) {
		String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE};
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, projection, null, null, null);
		} catch (IllegalArgumentException | SecurityException iae) {
		}
		if (cursor != null) {
			cursor.moveToFirst();
			// Some providers don't expose these columns.
			int dataColumn = cursor.getColumnIndex(projection[0]);
			int mimeColumn = cursor.getColumnIndex(projection[1]);
			if (dataColumn > -1 && mimeColumn > -1 && cursor.getColumnCount() > Math.max(dataColumn, mimeColumn)) {
				String path = cursor.getString(dataColumn);
				String mime = cursor.getString(mimeColumn);
				// A null mime column falls back to the type the result intent carried.
				if (mime == null) mime = data.getType();
				if (path == null || path.isEmpty() || mime == null || mime.isEmpty()) {
					handleContentUri(uri, requestCode, data);
				} else {
					if (requestCode == REQUEST_IMAGE && (mime.startsWith("image"))) {
						mediaType = 0;
						mediaPath = path;
					} else {
						showEmptyDataError();
					}
				}
			} else {
				handleContentUri(uri, requestCode, data);
			}
			cursor.close();
		} else {
			handleContentUri(uri, requestCode, data);
		}
	}

	/**
	 * Sets the media from a picked uri. Media store uris are unwrapped and checked by their
	 * mime type; anything else is queried for its path.
	 */
	private void handlePickedUri(Uri uri, int requestCode, Intent data) {
		String stringUri = uri.toString();
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			if (AppUtils.isMediaUri(stringUri)) {
				// Unwrap a media store uri encoded inside the picked one.
				if (stringUri.contains("content%3A%2F%2Fmedia")) {
					stringUri = stringUri.substring(stringUri.indexOf("content%3A%2F%2Fmedia"));
					try {
						stringUri = URLDecoder.decode(stringUri, "UTF-8");
						// Cut after the path segment that follows "media" or "file".
						int idStart = stringUri.indexOf("external");
						int idEnd = Math.max(stringUri.indexOf("media", idStart), stringUri.indexOf("file", idStart));
						if (idEnd > 0) {
							idStart = stringUri.indexOf("/", idEnd);
							idEnd = stringUri.indexOf("/", idStart + 1);
							if (idEnd > 0) {
								stringUri = stringUri.substring(0, idEnd);
							}
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				// The mime type is read from the original uri, not the unwrapped one. A non-image
				// type leaves the media unset, and a missing type falls back to the query path.
				String mime = getContentResolver().getType(uri);
				if (mime != null) {
					if (mime.startsWith("image")) {
						mediaType = 10;
						mediaPath = stringUri;
					}
				} else {
					handleQueriedUri(uri, requestCode, data);
				}
			} else {
				handleQueriedUri(uri, requestCode, data);
			}
		} else { // pre 4.4.
			handleQueriedUri(uri, requestCode, data);
		}
	}

	/**
	 * Keeps an image uri as it is (type 10) and takes a persistable grant using the flags the
	 * intent carried, but only when no saved note uses the uri yet. pendingMedia records it for
	 * SaveNoteTask, and download provider uris get neither. A SecurityException leaves the uri in
	 * pendingUri for importing. Non-images and devices below 4.4 get an error toast.
	 */
	private void handleContentUri(Uri uri, int requestCode, Intent data) {
		int permissionType = -1;
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			String mime = getContentResolver().getType(uri);
			if (requestCode == REQUEST_IMAGE && (mime != null && mime.startsWith("image"))) {
				permissionType = 10;
			}
			if (permissionType > -1) {
				try {
					if (!uri.toString().startsWith("content://com.android.providers.downloads")) { // No persisted permission for download uris.
						int permFlags = (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
						String uriText = uri.toString();
						if (QuoteDatabase.getInstance(activity).isUriUnused(uriText)) {
							getContentResolver().takePersistableUriPermission(uri, permFlags);
						}
						long noteId = editingNote != null ? editingNote.getNoteId() : -1;
						pendingMedia = new Attachment(uri.toString(), Attachment.noteTableId, noteId, permissionType);
					}
					mediaPath = uri.toString();
					mediaType = permissionType;
				} catch (SecurityException se) { // Permission rejected: keep the uri for importing.
					pendingUri = uri;
				}
			} else showEmptyDataError();
		} else showEmptyDataError();
	}

	/**
	 * Appends the tag to tagString and adds a chip in the current category's color. Blank input
	 * adds nothing, but the field is cleared and the tags scrolled to the end either way.
	 * Duplicates are not checked.
	 */
	private void addTag(String tag) {
		if (!tag.trim().isEmpty()) {
			tagString += tag + LABEL_DELIMITER;
			FrameLayout tagItem = categoryBar.createTagItem(new Label(tag, -1), categoryBar.getSelectedColor());
			final TextView tagView = (TextView) tagItem.getChildAt(0);
			tagView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.textSp14Size);
			tagItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The shown label starts with a prefix character.
					String tagLabel = tagView.getText().toString().substring(1);
					// Removing "x" turns "|a|x|b|" into "|a|b|".
					tagString = tagString.replace(LABEL_DELIMITER + tagLabel + LABEL_DELIMITER, String.valueOf(LABEL_DELIMITER));
					tagContainer.removeView(view);
					tagScroll.smoothScrollTo(tagContainer.getRight(), 0);
				}
			});
			// Inserting at count - 1 keeps the last child at the end, which rebuildTags relies on.
			tagContainer.addView(tagItem, tagContainer.getChildCount() - 1);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tagItem.getLayoutParams();
			params.setMargins(0, AppSettings.dp12Size, 0, 0);
		}
		tagsEdit.setText("");
		tagScroll.smoothScrollTo(tagContainer.getRight(), 0);
	}

	/**
	 * Branches on the confirmed dialog's exact class. The category branches change QuoteCache and
	 * the chips first, then write the change with SaveCategoryTask.
	 */
	@Override
	public void onConfirmed(androidx.fragment.app.DialogFragment dialog) {
		if (CategoryDialog.class.equals(dialog.getClass())) {
			final Category category = ((CategoryDialog) dialog).getCategory();
			categoriesChanged = true;
			// Id -1 marks a new category: it is cached, selected, and the chips are rebuilt with
			// the more container hidden. A null name marks a deletion. Anything else is an edit,
			// rebuilt keeping the more container's visibility.
			if (category.getId() == -1) {
				QuoteCache.add(category);
				categoryBar.setSelectedCat(category.getId());
				rebuildCategories(true);
			} else if (category.getName() == null) {
				editedCategoryLayout.setVisibility(View.GONE);
				QuoteCache.remove(category);
				hideKeyboard();
				// If the current category was deleted, select the default category and rebuild the tags.
				if (editedCategoryLayout.getTag().equals(selectedCategoryView.getTag())) {
					selectedCategoryView.setVisibility(View.GONE);
					applyCategoryStyle(defaultCategoryView, QuoteCache.getById(1));
					selectedCategoryView = defaultCategoryView;
					rebuildTags();
				}
			} else {
				rebuildCategories(categoryBar.isMoreContainerVisible());
			}
			new SaveCategoryTask(activity).execute(category);
		} else if (ConfirmDialog.class.equals(dialog.getClass())) {
			ConfirmDialog confirmDialog = (ConfirmDialog) dialog;
			// The permission rationale dialog is recognised by its title; any other ConfirmDialog
			// here is a delete confirmation that came from a category dialog.
			if (confirmDialog.getTitleRes() == R.string.dialog_permits_title) {
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
			} else {
				CategoryDialog categoryDialog = confirmDialog.getSelectionCallback();
				if (categoryDialog != null) {
					Category category = categoryDialog.getCategory();
					categoryDialog.resetDialog();
					QuoteCache.remove(category);
					category.setName(null); // Null category names must be deleted from db.
					if (editedCategoryLayout != null) {
						editedCategoryLayout.setVisibility(View.GONE);
						if (editedCategoryLayout.getTag().equals(selectedCategoryView.getTag())) {
							hideKeyboard();
							selectedCategoryView.setVisibility(View.GONE);
							applyCategoryStyle(defaultCategoryView, QuoteCache.getById(1));
							selectedCategoryView = defaultCategoryView;
							rebuildTags();
						}
					}
					new SaveCategoryTask(activity).execute(category);
				}
			}
		} else if (ColorPickerDialog.class.equals(dialog.getClass())) {
			posterColorIndex = ((ColorPickerDialog) dialog).getSelectedColor();
			updateTextColorPreview();
		} else if (OptionsDialog.class.equals(dialog.getClass())) {
			OptionsDialog optionsDialog = (OptionsDialog) dialog;
			int key = optionsDialog.getOptionKey();
			if (key == -1) {
				textSizeIndex = optionsDialog.getOptionValue();
				updateSizePreview();
			} else if (key == -2) {
				textPositionIndex = optionsDialog.getOptionValue();
				updatePositionPreview();
			}
		} else if (FontPickerDialog.class.equals(dialog.getClass())) {
			fontIndex = ((FontPickerDialog) dialog).getFontIndex();
			updateFontPreview();
		} else if (PremiumDialog.class.equals(dialog.getClass())) {
			Intent intent = new Intent(getBaseContext(), ActivityPremium.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("FROM_DIALOG", true);
			startActivity(intent);
		} else if (OnlineMediaDialog.class.equals(dialog.getClass())) {
			// Only the first URL is used, as a picture of type 3.
			List<String> urls = ((OnlineMediaDialog) dialog).getUrls();
			if (urls != null && urls.size() > 0) {
				mediaPath = urls.get(0);
				mediaType = 3;
				refreshPhotoPreview();
			}
		} else if (CloneConfirmDialog.class.equals(dialog.getClass())) {
			importPendingUri();
		} else if (DatePickerDialog2.class.equals(dialog.getClass())) {
			long millis = ((DatePickerDialog2) dialog).getSelectedMillis();
			noteDate = millis;
			noteDateDisplay.setText(AppUtils.formatLongDate(millis));
		} else if (DateInputDialog.class.equals(dialog.getClass())) {
			long millis = ((DateInputDialog) dialog).getSelectedMillis();
			noteDate = millis;
			noteDateDisplay.setText(AppUtils.formatLongDate(millis));
		} else if (MediaWarningDialog.class.equals(dialog.getClass())) {
			// Clears the first warning flag that is set, then clicks the camera button again to
			// continue the same flow; if the other flag is still set, the warning shows once more.
			if (AppSettings.warningFirstImage) {
				AppSettings.saveBooleanSetting(activity, 24, false);
			} else if (AppSettings.warningFirstImageAndroid11) {
				AppSettings.saveBooleanSetting(activity, 36, false);
			}
			cameraButton.performClick();
		}
	}
	/**
	 * Memo of the edited note, passed to ThumbnailLoadTask along with the picture.
	 */
	private String photoPath;

	/**
	 * Public setter for a chosen date; updates noteDate and the display the same way the date
	 * dialog branches of onConfirmed do.
	 */
	public void setNoteDate(long millis) {
		noteDate = millis;
		noteDateDisplay.setText(AppUtils.formatLongDate(millis));
	}

	/**
	 * Public setter for the poster flag. It scrolls to the poster row only when enabled outside a
	 * restore. It always schedules restoringPoster to clear a second later, so scrolling is
	 * suppressed only until then.
	 */
	public void setPosterEnabled(boolean enabled) {
		isPoster = enabled;
		if (enabled && !restoringPoster) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					scrollView.scrollTo(0, makePoster.getTop());
				}
			}, 100);
		}
		// Clear the restoring flag after a second.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				restoringPoster = false;
			}
		}, 1000);
	}

	/**
	 * Deletes the reserved camera target in the background when a gallery pick or a cancel leaves
	 * it unused, then clears cameraImagePath; skipped if the activity is gone or finishing.
	 */
	private static class ClearPendingPathTask extends AsyncTask<Void, Void, Void> {
		private final WeakReference<ActivityEditNote> activityRef;

		ClearPendingPathTask(ActivityEditNote activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected Void doInBackground(Void... entries) {
			ActivityEditNote activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				if (cameraImagePath != null) {
					MediaUtils.deleteMedia(activity, cameraImagePath);
					cameraImagePath = null;
				}
			}
			return null;
		}
	}

	/**
	 * Writes one category in the background, reloads QuoteCache from the database, and returns the
	 * id from updateCategory, or -1 when skipped.
	 */
	private static class SaveCategoryTask extends AsyncTask<Category, Void, Integer> {
		private final WeakReference<ActivityEditNote> activityRef;
		Category category;
		QuoteDatabase noteDb;
		boolean isNewCategory;

		SaveCategoryTask(ActivityEditNote activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected Integer doInBackground(Category... categories) {
			ActivityEditNote activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				category = categories[0];
				isNewCategory = category.getId() == -1;
				noteDb = QuoteDatabase.getInstance(activity);
				long catId = noteDb.updateCategory(category);
				QuoteCache.load(noteDb);
				return (int) catId;
			}
			return -1;
		}

		@Override
		protected void onPostExecute(final Integer newCategoryId) {
			super.onPostExecute(newCategoryId);
			final ActivityEditNote activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				if (newCategoryId > -1) {
					// Chips are tagged with the id known before the write, such as "cat-1" for a
					// new one, and are retagged with the returned id so later lookups match.
					View catView = activity.findViewById(R.id.quote_cat_container).findViewWithTag("cat" + category.getId());
					if (catView != null) {
						catView.setTag("cat" + newCategoryId);
					} else { // Retry once the category views have been rebuilt.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								View newCatView = activity.findViewById(R.id.quote_cat_container).findViewWithTag("cat" + category.getId());
								if (newCatView != null) {
									newCatView.setTag("cat" + newCategoryId);
								}
							}
						}, 1000);
					}
					// The category object takes the stored id, and a new category also becomes the
					// chip bar's selection under it.
					category.setId(newCategoryId);
					if (isNewCategory) activity.categoryBar.setSelectedCat(newCategoryId);
				}
			}
		}
	}

	/**
	 * Saves the collected note in the background, then clears the static edit state and finishes
	 * with RESULT_OK.
	 */
	private static class SaveNoteTask extends AsyncTask<Note, Void, Void> {
		private final WeakReference<ActivityEditNote> activityRef;
		private Attachment pendingMedia = null;
		boolean isExistingNote;

		SaveNoteTask(ActivityEditNote activity, boolean isExisting) {
			this.activityRef = new WeakReference<>(activity);
			this.isExistingNote = isExisting;
		}

		void setPendingMedia(Attachment attachment) {
			pendingMedia = attachment;
		}

		@Override
		protected Void doInBackground(Note... notes) {
			ActivityEditNote activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				Note note = notes[0];
				// Each tag becomes a label tied to the note's category id.
				int selection = note.getSafeCategoryId();
				for (String tag : note.getTagNames()) {
					note.addLabel(new Label(tag, selection));
				}
				QuoteDatabase db = QuoteDatabase.getInstance(activity);
				long rowId;
				// isExistingNote holds the isEditing flag passed in by the ok button. True means an
				// existing note, which is updated under its own id. False means a fresh insert,
				// and the row id comes back from the database.
				if (isExistingNote) {
					rowId = note.getNoteId();
					db.updateNote(activity, note);
				} else {
					rowId = db.insertNote(activity, note);
				}
				// The attachment record is written after the note so it can carry the row id.
				if (pendingMedia != null) {
					pendingMedia.setNoteId(rowId);
					pendingMedia.setTableId(Attachment.noteTableId);
					db.insertUriPermission(pendingMedia);
				}
				// These statics are cleared on the worker thread; the rest are cleared in
				// onPostExecute.
				isEditing = false;
				ActivityEditNote.pendingMedia = null;
				AppSettings.checkAutoBackup(activity);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void entries) {
			super.onPostExecute(entries);
			ActivityEditNote activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				// Clears the remaining statics and the picture so a later open starts fresh, opens
				// ActivitySingleNote for widget or share launches, and finishes.
				AppSettings.isDbEmpty = true;
				editingNote = null;
				activity.mediaPath = "";
				cameraImagePath = null;
				timeFormatMode = 1;
				categoriesChanged = false;
				AppSettings.purchasesFlag = false;
				activity.setResult(RESULT_OK, null);
				activity.launchSingleNoteIfNeeded();
				activity.finish();
			}
		}
	}

	/**
	 * Builds a thumbnail in the background: a full one for file pictures (type 0) and a mini one
	 * for type 10; other types get none.
	 */
	private static class SaveMediaTask extends AsyncTask<Void, Void, Void> {
		private final WeakReference<ActivityEditNote> activityRef;
		String mediaPath = null;
		int mediaType;

		SaveMediaTask(ActivityEditNote activity, String filePath, int type) {
			activityRef = new WeakReference<>(activity);
			mediaPath = filePath;
			mediaType = type;
		}

		@Override
		protected Void doInBackground(Void... entries) {
			ActivityEditNote activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				if (mediaType == 0) {
					ImageUtils.createThumbnail(activity, mediaPath);
				} else if (mediaType == 10) {
					ImageUtils.createMiniThumbnail(activity, mediaPath, mediaType);
				}
			}
			return null;
		}
	}

	/**
	 * Copies the content behind a uri into app storage through FileUtils.saveStream; for images
	 * the copy becomes the note's file picture (type 0) with an optional thumbnail. The fields are
	 * set on the worker thread, and onPostExecute refreshes the preview and tells the media
	 * scanner about the new file.
	 */
	private static class ImportUriTask extends AsyncTask<Void, Void, Void> {
		private final WeakReference<ActivityEditNote> activityRef;
		Uri sourceUri;
		String resultPath = null;

		ImportUriTask(ActivityEditNote activity, Uri sourceUri) {
			activityRef = new WeakReference<>(activity);
			this.sourceUri = sourceUri;
		}

		@Override
		protected Void doInBackground(Void... entries) {
			ActivityEditNote activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				ContentResolver contentResolver = activity.getContentResolver();
				if (sourceUri != null) {
					InputStream istream;
					try {
						istream = contentResolver.openInputStream(sourceUri);
						if (istream != null) {
							String mime = contentResolver.getType(sourceUri);
							// With no type the copy is still made and mediaPath points to it, but
							// mediaType is left unchanged because the text/plain fallback is not
							// an image.
							if (mime == null) mime = "text/plain";
							String name = sourceUri.getLastPathSegment(); // Kept when it has an extension.
							// getName keeps only the last part of the segment. Names without a
							// dot, and "." or "..", are replaced by a guessed name.
							if (name != null) name = new File(name).getName();
							if (name == null || !name.contains(".") || name.equals(".") || name.equals("..")) {
								name = ImageUtils.guessFileName(contentResolver, sourceUri, mime);
							}
							resultPath = FileUtils.saveStream(activity, istream, name);
							if (resultPath != null) {
								activity.mediaPath = resultPath;
								if (mime.startsWith("image")) {
									activity.mediaType = 0;
									if (AppSettings.saveThumbs) {
										ImageUtils.createThumbnail(activity, resultPath);
									}
								}
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void entries) {
			super.onPostExecute(entries);
			ActivityEditNote activity = activityRef.get();
			// Nothing is refreshed when the copy failed or the stream could not be opened.
			if (activity != null && !activity.isFinishing() && resultPath != null) {
				activity.refreshPhotoPreview();
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(Uri.fromFile(new File(resultPath)));
				activity.sendBroadcast(intent);
			}
		}
	}
}
