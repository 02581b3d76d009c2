/*
 * Edits one text style and hands it back to the caller as a pipe-separated string. onCreate parses
 * the "textStyle" extra, or restores saved state, into working fields and keeps an original copy
 * of each; initViews and setupListeners then bind the views, and onResume lays out the size slider
 * after a delay and loads the chosen font. The slider, the bold and italic boxes, the shadow and
 * colour controls and the option dialogs all write those fields and restyle the sample text at
 * once, and dialog results arrive in onConfirmed. finishWithResult returns RESULT_OK only when
 * some field differs from its original. FontPreviewTask loads fonts in the background for list
 * rows and for the sample.
 */
package com.belrafen.quotepad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.belrafen.quotepad.model.ColorPalette;
import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class ActivityTextStyle extends ThemedActivity implements ColorPickerDialog.ColorPickerListener, ConfirmDialog.ConfirmDialogListener, OptionsDialog.OptionsListener {

	/**
	 * Lets the anonymous listeners and tasks refer to the activity without qualifying this.
	 */
	ActivityTextStyle activity = this;

	TextView titleView;
	RecyclerView fontsList;
	FontAdapter fontAdapter;
	View okButton;
	View cancelButton;
	View colorButton;
	View uncollapseButton;
	View sliderView;
	TextView sampleText;
	CheckBox boldCheckBox;
	View boldText;
	CheckBox italicCheckBox;
	View italicText;
	View selectedFontView;
	/**
	 * Created lazily by getFontHandler for font downloads and quit in onDestroy.
	 */
	Handler fontHandler = null;

	/**
	 * Starts the "fonts" HandlerThread on the first call and reuses its Handler afterwards;
	 * FontsContractCompat.requestFont runs its fetch on it.
	 */
	private Handler getFontHandler() {
		if (fontHandler == null) {
			HandlerThread handlerThread = new HandlerThread("fonts");
			handlerThread.start();
			fontHandler = new Handler(handlerThread.getLooper());
		}
		return fontHandler;
	}

	@Override
	protected void onDestroy() {
		// Ends the "fonts" thread that getFontHandler started.
		if (fontHandler != null) fontHandler.getLooper().quitSafely();
		super.onDestroy();
	}
	
	/**
	 * Alignment values are View.TEXT_ALIGNMENT_* constants; originalTextAlign is not put in the
	 * saved state but is parsed again from the intent on each onCreate.
	 */
	int originalTextAlign;
	TextView textAlignOption;
	View textAlignView;
	View shadowDepthView;
	TextView shadowDepthSize;
	View sliderMinButton;
	View barOff;
	View sliderMin;
	float sliderWidth;
	String originalFont = "";
	String selectedFont = "";
	/**
	 * Slider position from 1 to 40; the style's size is sliderPos - 10, so the default 10 means
	 * size 0 and sizes run from -9 to 30.
	 */
	int sliderPos = 10;
	int originalSize = 10;
	/**
	 * Horizontal pixels per slider step, the usable bar width divided by 39; it stays zero until
	 * the bar has a width, which the touch handlers and setupSlider check for.
	 */
	float pixelsPerStep = 0;
	int section = 0;
	int originalColor = 0;
	/**
	 * Palette index passed to ColorPalette.getColorAt.
	 */
	int colorId = 0;
	boolean requireConfirm = false;
	boolean isBold = false;
	boolean isItalic = false;
	boolean useShadow = true;
	CheckBox shadowCheckBox;
	View useShadowView;
	View shadowColorView;
	/**
	 * Set while the shared colour picker is open for the shadow colour.
	 */
	boolean pickingShadowColor = false;
	int originalShadowColor = -1;
	/**
	 * Palette index of the shadow colour; -1 means no shadow, and finishWithResult writes -1
	 * whenever the shadow is off.
	 */
	int shadowColor = -1;
	int originalShadowDx = 2;
	/**
	 * Index into shadowSizeLabels and into AppUtils.shadowScales and shadowOffsets.
	 */
	int shadowDx = 2;
	int shadowColorValue;
	View labelZero;
	int textAlignValue = View.TEXT_ALIGNMENT_VIEW_START;
	String[] textAlignLabels;
	int[] textAlignCodes;
	String[] shadowSizeLabels = null;
	AppBarLayout appBar;
	
	/**
	 * Sends a result only if some field differs from its original. Example: font key "k",
	 * sliderPos 12, colour 3, bold only, shadow colour 1 at depth 2 and VIEW_START alignment give
	 * "k|2|3|1|1;2|5". A depth change counts only while the shadow is on; with the shadow off the
	 * shadow part reads "-1;2", which onCreate parses back as no shadow.
	 */
	private void finishWithResult() {
		
		int size = sliderPos - 10;
		if (!selectedFont.equals(originalFont) || sliderPos != originalSize || boldValue != originalBold || colorId != originalColor || shadowColor != originalShadowColor
				|| (useShadow && shadowDx != originalShadowDx) || textAlignValue != originalTextAlign) {

			Intent returnIntent = new Intent();
			returnIntent.putExtra("textStyle",
					selectedFont + "|" + size + "|" + colorId + "|" + boldValue + "|" + shadowColor + ";" + shadowDx + "|" + textAlignValue);
			returnIntent.putExtra("section", section);
			activity.setResult(RESULT_OK, returnIntent);

		} else {
			activity.setResult(RESULT_CANCELED, null);
		}
		finish();
	}

	private void updateShadow() {
		// Turning the shadow on with no colour chosen yet picks palette index 1; turning it off
		// resets shadowColor to -1 and clears the sample's shadow layer.
		if (useShadow) {
			shadowCheckBox.setChecked(true);
			if (shadowColor == -1) {
				shadowColor = 1;
			}
			shadowColorValue = ColorPalette.getColorAt(shadowColor);
			
			// mutate gives this view its own drawable state, so recolouring the swatch does not
			// change other views sharing the same background.
			GradientDrawable square = (GradientDrawable) shadowColorView.getBackground().getCurrent().mutate();
			square.setColor(shadowColorValue);
			square.setStroke(AppSettings.dp1Size, ColorPalette.getColorAt(0));
			// applyShadow reads shadowColorValue, so it has to come after that field is set above.
			applyShadow(sliderPos - 10);
			shadowColorView.setVisibility(View.VISIBLE);
			shadowDepthView.setVisibility(View.VISIBLE);
			shadowDepthSize.setVisibility(View.VISIBLE);
			shadowDepthSize.setText(shadowSizeLabels[shadowDx]);
		} else {
			shadowCheckBox.setChecked(false);
			shadowColor = -1;
			sampleText.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
			shadowColorView.setVisibility(View.GONE);
			shadowDepthView.setVisibility(View.GONE);
			shadowDepthSize.setVisibility(View.GONE);
		}
	}

	/**
	 * Moves the thumb to match sliderPos and reapplies the text size; the margin is (sliderPos -
	 * 1) * pixelsPerStep, so position 10 with 8 px per step gives 72 px.
	 */
	private void updateSliderPosition() {

		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) sliderMin.getLayoutParams();
		layoutParams.leftMargin = (int) ((sliderPos - 1) * pixelsPerStep);
		sliderMin.setLayoutParams(layoutParams);
		setSliderPosition(sliderPos);
	}

	/**
	 * Attaches a drag handler to the thumb and a tap handler to the bar, then places the thumb
	 * once the bar has a width.
	 */
	private void setupSlider() {

		sliderMinButton.setOnTouchListener(null);
		View.OnTouchListener touchListener = new View.OnTouchListener() {
			float x, y, lx;

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent ev) {
				// The bar may have had no width when setupSlider ran, so the step size is worked
				// out again on the first touch.
				if (pixelsPerStep == 0) {
					sliderWidth = barOff.getRight() - barOff.getLeft() - AppSettings.dp12Size;
					pixelsPerStep = sliderWidth / 39;
				}

				if (ev.getAction() == MotionEvent.ACTION_DOWN) { // down
					x = ev.getX();
					y = ev.getY();
					lx = x;
				} else if (ev.getAction() == MotionEvent.ACTION_MOVE) { // move
					// cx is how far the finger has moved left of where it went down; the thumb's
					// new left edge is its current x minus that.
					float cx = x - ev.getX(),
							moveX = Math.abs(Math.abs(x) - Math.abs(ev.getX())), moveY = Math.abs(Math.abs(y) - Math.abs(ev.getY()));
					// A mostly vertical move of more than 10 px returns false, so this handler
					// does not consume it.
					if (moveY > 10 && moveY > moveX) {
						return false;
					}
					if (moveX > 3) {
						float lmoveX = Math.abs(Math.abs(lx) - Math.abs(ev.getX()));
						// A jump of more than two steps since the last handled event leaves the
						// thumb in place, but lx still advances, so the next move is measured from
						// here.
						if (!(lmoveX > (pixelsPerStep * 2))) {
							ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) sliderMin.getLayoutParams();
							int left = (int) (view.getX() - cx);

							if (left < 0)
								left = 0;
							else if (left > sliderWidth)
								left = (int) sliderWidth;
							// Rounds the clamped edge to the nearest step: left 100 with 8 px per
							// step gives round(12.5) = 13, which is position 14.
							sliderPos = Math.abs(Math.round(left / pixelsPerStep)) + 1;
							layoutParams.leftMargin = (int) ((sliderPos - 1) * pixelsPerStep);
							sliderMin.setLayoutParams(layoutParams);
							setSliderPosition(sliderPos);
						}
						lx = ev.getX();
					}
				}
				return true;
			}
		};
		sliderMinButton.setOnTouchListener(touchListener);

		touchListener = new View.OnTouchListener() {

			// lx starts far outside any real x, so the first release always passes the moveX > 3
			// test; a later release within 3 px of the previous one is ignored.
			float x, y, lx = -1000000000;

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent ev) {
				if (pixelsPerStep == 0) {
					sliderWidth = barOff.getRight() - barOff.getLeft() - AppSettings.dp12Size;
					pixelsPerStep = sliderWidth / 39;
				}

				if (ev.getAction() == MotionEvent.ACTION_DOWN) { // down
					x = ev.getX();
					y = ev.getY();
				} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_POINTER_UP
						|| ev.getAction() == MotionEvent.ACTION_POINTER_2_UP) {

					// Acts only when the touch ends, with the same vertical-swipe check as the
					// thumb.
					float moveX = Math.abs(Math.abs(lx) - Math.abs(ev.getX())), moveY = Math.abs(Math.abs(y) - Math.abs(ev.getY()));
					if (moveY > 10 && moveY > moveX) {
						return false;
					}
					if (moveX > 3) {
						ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) sliderMin.getLayoutParams();
						// The x taken on ACTION_DOWN is in the bar's own coordinates; adding the
						// bar's left edge puts it in the parent's coordinates, where the thumb
						// margin is measured.
						int left = (int) (view.getLeft() + x);

						if (left < 0)
							left = 0;
						else if (left > sliderWidth)
							left = (int) sliderWidth;
						sliderPos = Math.abs(Math.round(left / pixelsPerStep)) + 1;
						layoutParams.leftMargin = (int) ((sliderPos - 1) * pixelsPerStep);
						sliderMin.setLayoutParams(layoutParams);
						setSliderPosition(sliderPos);
						lx = ev.getX();
					}
				}
				return true;
			}
		};
		barOff.setOnTouchListener(touchListener);
			
		// Waits 100 ms for layout, sets the step size and thumb margin, then checks again 300 ms
		// later and redoes the sums if the step size is still zero or the margin does not match
		// sliderPos.
		new Handler().postDelayed(new Runnable() {			
			@Override
			public void run() {
				
				sliderWidth = barOff.getRight() - barOff.getLeft() - AppSettings.dp12Size;
				pixelsPerStep = sliderWidth / 39;
				
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) sliderMin.getLayoutParams();
				layoutParams.leftMargin = (int) ((sliderPos - 1) * pixelsPerStep);
				sliderMin.setLayoutParams(layoutParams);
				
				new Handler().postDelayed(new Runnable() {			
					@Override
					public void run() {
						
						ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) sliderMin.getLayoutParams();
						if (pixelsPerStep == 0 || (sliderPos > 1 && layoutParams.leftMargin == 0) || (layoutParams.leftMargin != (int) ((sliderPos - 1) * pixelsPerStep))) {
							sliderWidth = barOff.getRight() - barOff.getLeft() - AppSettings.dp12Size;
							pixelsPerStep = sliderWidth / 39;
							
							layoutParams.leftMargin = (int) ((sliderPos - 1) * pixelsPerStep);
							sliderMin.setLayoutParams(layoutParams);
							
							updateSliderPosition();
						}
						
					}
				}, 300);
				updateSliderPosition();
			}
		}, 100);
	}

	/**
	 * setTextAlignment exists only from API 17; earlier devices keep the default. Any code other
	 * than CENTER or VIEW_END is labelled as start.
	 */
	@SuppressLint("WrongConstant")
	private void updateTextAlign() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // can use TextAlignment
			sampleText.setTextAlignment(textAlignValue);
			if (textAlignValue == View.TEXT_ALIGNMENT_CENTER) {
				textAlignOption.setText(R.string.text_align_center);
			} else if (textAlignValue == View.TEXT_ALIGNMENT_VIEW_END) {
				textAlignOption.setText(R.string.text_align_end);
			} else {
				textAlignOption.setText(R.string.text_align_start);
			}
		}
	}

	/**
	 * Colours the swatch and the sample text with the palette colour at colorId; palette index 0
	 * gives the swatch border.
	 */
	private void updateColor() {
		int color = ColorPalette.getColorAt(colorId);

		GradientDrawable square = (GradientDrawable) colorButton.getBackground().getCurrent().mutate();
		square.setColor(color);
		square.setStroke(AppSettings.dp1Size, ColorPalette.getColorAt(0));

		sampleText.setTextColor(color);
	}

	private void initViews() {

		titleView = findViewById(R.id.headerTitle);
		
		fontsList = findViewById(R.id.fonts_list);
		fontAdapter = new FontAdapter(this);
		fontsList.setAdapter(fontAdapter);
		
		okButton = findViewById(R.id.button_ok);
		cancelButton = findViewById(R.id.button_cancel);
		
		sampleText = findViewById(R.id.sample_text);
		
		sliderView = findViewById(R.id.slider);
		barOff = sliderView.findViewById(R.id.bar_off);
		sliderMin = sliderView.findViewById(R.id.slider_min);
		sliderMinButton = sliderView.findViewById(R.id.slider_min_button);
		labelZero = findViewById(R.id.label_zero);
		
		colorButton = findViewById(R.id.color);
		uncollapseButton = findViewById(R.id.uncollapse);
		
		boldCheckBox = findViewById(R.id.bold_checkbox);
		boldText = findViewById(R.id.bold_text);
		
		italicCheckBox = findViewById(R.id.italic_checkbox);
		italicText = findViewById(R.id.italic_text);
		
		shadowCheckBox = findViewById(R.id.shadow_checkbox);
		useShadowView = findViewById(R.id.use_shadow);
		shadowColorView = findViewById(R.id.shadow_color);
		shadowDepthView = findViewById(R.id.shadow_depth);
		shadowDepthSize = findViewById(R.id.shadow_depth_size);
		
		textAlignView = findViewById(R.id.text_align);
		// On API 16 the alignment row is hidden and textAlignOption stays null; updateTextAlign
		// leaves it alone there because of its own version check.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) { // can not use ALIGN
			textAlignView.setVisibility(View.GONE);
		} else {
			textAlignOption = findViewById(R.id.text_align_option);
			textAlignOption.setTextColor(AppSettings.resolveThemeColor(activity, R.attr.themeColorAccent));
		}
		appBar = findViewById(R.id.collapsible_header);
		appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
				// rel is how much of the header is still visible; once less than half shows, the
				// colour swatch is swapped for a button that expands the header again.
				int rel = appBarLayout.getTotalScrollRange() - Math.abs(offset);
				if (rel < (appBarLayout.getTotalScrollRange() / 2f)) {
					uncollapseButton.setVisibility(View.VISIBLE);
					colorButton.setVisibility(View.GONE);
				} else {
					uncollapseButton.setVisibility(View.GONE);
					colorButton.setVisibility(View.VISIBLE);
				}
			}
		});
		uncollapseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				appBar.setExpanded(true, true);
				uncollapseButton.setVisibility(View.GONE);
				colorButton.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Shows the parsed or restored state first and then attaches handlers, so initViews must
	 * already have found the views.
	 */
	private void setupListeners() {

		if (titleView != null) {
			titleView.setText(R.string.text_style);
		}
		

		updateShadow();
		setSliderPosition(sliderPos);
		updateColor();
		updateTextAlign();
		
		boldCheckBox.setChecked(isBold);
		View.OnClickListener oclBold = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// boldValue packs the two boxes as bold = 1 plus italic = 2, the same numbers as
				// Typeface.NORMAL, BOLD, ITALIC and BOLD_ITALIC, and loadSelectedFont passes it as
				// the style.
				isBold =! isBold;
				boldCheckBox.setChecked(isBold);
				boldValue = 0;
				if (isBold) {
					boldValue = 1;
				}
				if (isItalic) {
					boldValue += 2;
				}
				loadSelectedFont();
			}
		};
		boldCheckBox.setOnClickListener(oclBold);
		boldText.setOnClickListener(oclBold);
		
		italicCheckBox.setChecked(isItalic);
		View.OnClickListener oclItalic = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				isItalic =! isItalic;
				italicCheckBox.setChecked(isItalic);
				boldValue = 0;
				if (isBold) {
					boldValue = 1;
				}
				if (isItalic) {
					boldValue += 2;
				}
				loadSelectedFont();
			}
		};
		italicCheckBox.setOnClickListener(oclItalic);
		italicText.setOnClickListener(oclItalic);
		
		View.OnClickListener oclUseShadow = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				useShadow =! useShadow;
				updateShadow();
			}
		};
		shadowCheckBox.setOnClickListener(oclUseShadow);
		useShadowView.setOnClickListener(oclUseShadow);
		
		// The depth dialog uses option key -1 so onConfirmed can tell its result from the
		// alignment dialog's; the current depth index is preselected.
		shadowDepthSize.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View view) {					
				// An IllegalStateException from show, such as after the state has been saved, is
				// swallowed and the tap does nothing.
				try {
					OptionsDialog optionsDialog = new OptionsDialog();
					optionsDialog.setTitleRes(R.string.shadow_depth);
					optionsDialog.setLabels(shadowSizeLabels);
					optionsDialog.setTexts(shadowSizeLabels);
					optionsDialog.setOptionKey(-1);
					optionsDialog.setOptionValue(shadowDx);
					optionsDialog.setCancelable(true);
					optionsDialog.show(activity.getSupportFragmentManager(), "DialogOptions");
				} catch (IllegalStateException e) {
				}
			}
		});
		
		// Resets the size to 0, which is slider position 10.
		labelZero.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View view) {					
				sliderPos = 10;
				updateSliderPosition();	
			}
		});
		
		colorButton.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View view) {					
				try {
					// A shadow picker dismissed without a choice leaves the flag set.
					pickingShadowColor = false;
					ColorPickerDialog colorPicker = new ColorPickerDialog();
					colorPicker.setSelectedColor(colorId);
					colorPicker.setCancelable(true);
					colorPicker.show(getSupportFragmentManager(), "DialogColorPicker");
				} catch (IllegalStateException e) {
				}
			}	
		});
		
		shadowColorView.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View view) {					
				try {
					// The same picker dialog serves text and shadow colour. This flag tells
					// onConfirmed which one to set; onConfirmed and the text colour button clear
					// it.
					pickingShadowColor = true;
					ColorPickerDialog colorPicker = new ColorPickerDialog();
					colorPicker.setSelectedColor(shadowColor);
					colorPicker.setCancelable(true);
					colorPicker.show(getSupportFragmentManager(), "DialogColorPicker");
				} catch (IllegalStateException e) {
				}
			}	
		});


		textAlignLabels = getResources().getStringArray(R.array.text_align_labels);
		textAlignCodes = getResources().getIntArray(R.array.text_align_codes);
		textAlignView.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View view) {					
				try {
					OptionsDialog optionsDialog = new OptionsDialog();
					optionsDialog.setTitleRes(R.string.text_align);
					optionsDialog.setLabels(textAlignLabels);
					// Key 38 marks alignment results in onConfirmed; the dialog is given the index
					// of the current code in textAlignCodes, not the code itself.
					optionsDialog.setOptionKey(38);
					int i = 0;
					while (i < textAlignCodes.length) {
						if (textAlignValue == textAlignCodes[i]) {
							break;
						}
						i++;
					}
					optionsDialog.setOptionValue(i);
					optionsDialog.setCancelable(true);
					optionsDialog.show(getSupportFragmentManager(), "DialogOptions");
				} catch (IllegalStateException e) {
				}
			}	
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With requireConfirm set, the result is sent only once ConfirmDialog is
				// confirmed, through onConfirmed.
				if (requireConfirm) {
					ConfirmDialog confirmDialog = new ConfirmDialog();
					confirmDialog.setTextIds(R.string.dialog_confirm_overwrite, R.string.overwrite_style_msg, R.string.overwrite);
					confirmDialog.setCancelable(true);
					confirmDialog.show(getSupportFragmentManager(), "DialogConfirm");
				} else {
					finishWithResult();
				}
			}
		});
		int accentColor = AppSettings.resolveThemeColor(this, R.attr.themeColorAccentMed);
		okButton.setBackgroundColor(accentColor);
		
		// Cancel returns RESULT_CANCELED even when fields have changed.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.setResult(RESULT_CANCELED, null);
				finish();
			}
		});
	}

	/**
	 * Style bits: 1 for bold, 2 for italic.
	 */
	int boldValue = 0;
	int originalBold = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_recycler_with_footer_ok);
		
		// The shared layout holds a stub that is filled here with the text style body; the lookups
		// in initViews need it inflated first.
		ViewStub bodyStub = findViewById(R.id.body_stub);
		bodyStub.setLayoutResource(R.layout.activity_body_text_style);
		bodyStub.inflate();

		
		shadowSizeLabels = getResources().getStringArray(R.array.options_shadow_size);
		
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			
			section = intent.getIntExtra("section", 0);
			String textStyle = intent.getStringExtra("textStyle");
			// format: font|size|color|bold|shadowColor;shadowDx|align
			if (textStyle != null && !textStyle.isEmpty()) {
				// Example: "k|2|3|1|1;2|5" gives font "k", sliderPos 12, colour 3, bold only,
				// shadow colour 1 at depth 2 and alignment 5. A shadow part starting with '-',
				// such as "-1;2", turns the shadow off and leaves the shadow fields at their
				// defaults.
				String[] styleParts = textStyle.split("\\|");
				selectedFont = styleParts[0];
				originalFont = selectedFont;
				sliderPos = Integer.parseInt(styleParts[1]) + 10;
				originalSize = sliderPos;
				colorId = Integer.parseInt(styleParts[2]);
				originalColor = colorId;
				originalBold = Integer.parseInt(styleParts[3]);
				boldValue = originalBold;
				// Odd values carry the bold bit; 2 and 3 carry the italic bit.
				isBold = boldValue % 2 == 1;
				isItalic = boldValue > 1;
				String shadow = styleParts[4];
				if (shadow.charAt(0) == '-') {
					useShadow = false;
				} else {
					useShadow = true;
					String[] shadowParts = shadow.split(";");
					shadowColor = Integer.parseInt(shadowParts[0]);
					originalShadowColor = shadowColor;
					shadowDx = Integer.parseInt(shadowParts[1]);
					originalShadowDx = shadowDx;

				}
				originalTextAlign = View.TEXT_ALIGNMENT_VIEW_START;
				textAlignValue = originalTextAlign;
				// The alignment part is optional; without it, or below API 17, VIEW_START is used.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && styleParts.length > 5) {
					textAlignValue = Integer.parseInt(styleParts[5]);
					originalTextAlign = textAlignValue;					
				}
			}
			// Only the presence of the extra matters, not its value.
			requireConfirm = intent.hasExtra("requireConfirm");
		}
		
		// Saved values replace those just parsed from the intent, so edits survive the activity
		// being recreated.
		if (savedInstanceState != null) { // re-init the activity
			section = savedInstanceState.getInt("section", 0);
			originalSize = savedInstanceState.getInt("originalSize", 10);
			sliderPos = savedInstanceState.getInt("sliderPos", 10);
			originalFont = savedInstanceState.getString("originalFont", "");
			selectedFont = savedInstanceState.getString("selectedFont", "");
			originalColor = savedInstanceState.getInt("originalColor", 0);
			colorId = savedInstanceState.getInt("colorId", 0);
			requireConfirm = savedInstanceState.getBoolean("requireConfirm", false);
			boldValue = savedInstanceState.getInt("bold", 0);
			isBold = boldValue % 2 == 1;
			isItalic = boldValue > 1;
			originalBold = savedInstanceState.getInt("originalBold", 0);
			useShadow = savedInstanceState.getBoolean("useShadow", false);
			shadowColor = savedInstanceState.getInt("shadowColor", 1);
			originalShadowColor = savedInstanceState.getInt("originalShadowColor", 1);
			shadowDx = savedInstanceState.getInt("shadowDx", 2);
			originalShadowDx = savedInstanceState.getInt("originalShadowDx", 2);
			textAlignValue = savedInstanceState.getInt("textAlignValue", View.TEXT_ALIGNMENT_VIEW_START);
		}

		initViews();

		setupListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stays hidden until its place under the slider is known.
		labelZero.setVisibility(View.GONE);
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				setupSlider();

				// measure(0, 0) asks for the unspecified size; the larger of the measured and
				// laid-out widths is used.
				barOff.measure(0, 0);
				
				int sliderWidth = Math.max(barOff.getMeasuredWidth(), barOff.getWidth()) - AppSettings.dp6Size;
				
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) labelZero.getLayoutParams();
				// Puts the zero label at step 9 of 40, the slot of sliderPos 10 where the size is
				// 0.
				layoutParams.leftMargin = (int) ((sliderWidth * 1f / 40) * 9);
				labelZero.setLayoutParams(layoutParams);
				labelZero.setVisibility(View.VISIBLE);
				
				ActivityTextStyle.this.updateSliderPosition();
				// Reapplies the chosen font and style to the sample on every resume.
				loadSelectedFont();				
			}
		}, 50);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("section", section);
		outState.putInt("originalSize", originalSize);
		outState.putInt("sliderPos", sliderPos);
		outState.putString("originalFont", originalFont);
		outState.putString("selectedFont", selectedFont);
		outState.putInt("originalColor", originalColor);
		outState.putInt("colorId", colorId);
		outState.putBoolean("requireConfirm", requireConfirm);
		outState.putInt("bold", boldValue);
		outState.putInt("originalBold", originalBold);
		outState.putBoolean("useShadow", useShadow);
		outState.putInt("originalShadowColor", originalShadowColor);
		outState.putInt("shadowColor", shadowColor);
		outState.putInt("originalShadowDx", originalShadowDx);
		outState.putInt("shadowDx", shadowDx);
		outState.putInt("textAlignValue", textAlignValue);
	}

	/**
	 * size is sliderPos - 10. The shadow radius grows only for positive sizes, as 1 +
	 * shadowScales[shadowDx] * size / 30, so at size 30 it is 1 plus the full scale; the x and y
	 * offsets are equal.
	 */
	private void applyShadow(int size) {
		float scale = 1;
		if (size > 0) {
			scale += AppUtils.shadowScales[shadowDx] * size / 30f;
		}
		sampleText.setShadowLayer(scale, AppUtils.shadowOffsets[shadowDx], AppUtils.shadowOffsets[shadowDx], shadowColorValue);
	}

	/**
	 * Text size in pixels is textSp1Size * (size + 17): position 10 gives 17 units, position 1
	 * gives 8 and position 40 gives 47.
	 */
	private void setSliderPosition(int size) {
		sliderPos = size;
		size -= 10;
		sampleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.textSp1Size * (size + 17));
		if (useShadow) {
			applyShadow(size);
		}
	}

	/**
	 * Loads the font for the sample text only, with no row holder and boldValue as the style;
	 * nothing happens while no font is chosen.
	 */
	private void loadSelectedFont() {
		if (!selectedFont.isEmpty()) {
			new FontPreviewTask(activity, null, selectedFont, boldValue).execute();
		}
	}

	/**
	 * Dispatches on the exact dialog class, and tells option dialogs apart by their key.
	 */
	@Override
	public void onConfirmed(DialogFragment dialog) {

		if (ColorPickerDialog.class.equals(dialog.getClass())) {
			if (pickingShadowColor) {
				pickingShadowColor = false;
				shadowColor = ((ColorPickerDialog) dialog).getSelectedColor();
				updateShadow();
			} else {
				colorId = ((ColorPickerDialog) dialog).getSelectedColor();
				updateColor();
			}
		} else
		if (ConfirmDialog.class.equals(dialog.getClass())) {
			finishWithResult();
		} else
		if (OptionsDialog.class.equals(dialog.getClass())) {
			OptionsDialog optionsDialog = (OptionsDialog) dialog;
			int key = optionsDialog.getOptionKey();
			if (key == -1) {
				shadowDx = optionsDialog.getOptionValue();
				updateShadow();
			}
			else if (key == 38) { // text align
				textAlignValue = textAlignCodes[optionsDialog.getOptionValue()];
				updateTextAlign();
			}
		}
	}


	/**
	 * Lists AppSettings.fontNames as display names with fontNamesRef at the same positions as
	 * keys; each row previews its own font.
	 */
	private class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {

		Typeface defaultTypeface;
		boolean isRussian;
		String russianPrefix;

		FontAdapter(Context context) {
			defaultTypeface = AppUtils.getTypeface(context, "0");
			// In a Russian locale each name gets a bracketed prefix from the cyrillic string
			// resource.
			isRussian = Locale.getDefault().getLanguage().equalsIgnoreCase("ru");
			if (isRussian) {
				russianPrefix = "("+ ActivityTextStyle.this.getString(R.string.cyrillic)+ ") ";
			}
		}

		@Override
		public void onBindViewHolder(FontViewHolder holder, final int position) {
			// - get element from your data set at this position
			// - replace the contents of the view with that element
			String fontName = AppSettings.fontNames.get(position);
			if (isRussian) {
				fontName = russianPrefix + fontName;
			}
			final String fontKey = AppSettings.fontNamesRef.get(position);
			// Remembers the activated row so that a later tap can deactivate it.
			if (selectedFont.equals(fontKey)) {
				holder.selectButton.setActivated(true);
				selectedFontView = holder.selectButton;
			} else {
				holder.selectButton.setActivated(false);
			}
			holder.fontNameView.setText(fontName);
			// Resets recycled rows before the preview task decides whether the buttons should
			// show.
			holder.previewButton.setVisibility(View.GONE);
			holder.downloadButton.setVisibility(View.GONE);
			holder.fontNameView.setTypeface(null);
			// Each bind starts its own task; a result for a row that has since been rebound is
			// dropped in onPostExecute.
			new FontPreviewTask(activity, holder, fontKey, Typeface.NORMAL).execute();

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectedFont = fontKey;
					holder.selectButton.setActivated(true);
					if (selectedFontView != null) {
						selectedFontView.setActivated(false);
					}
					selectedFontView = holder.selectButton;
					loadSelectedFont();
				}
			});
		}

		@Override
		public FontViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.cell_font, parent, false);
			return new FontViewHolder(v);
		}

		@Override
		public int getItemCount() {
			return AppSettings.fontNames.size();
		}

		class FontViewHolder extends RecyclerView.ViewHolder {
			final View itemView;
			final ImageView selectButton;
			final TextView fontNameView;
			final View previewButton;
			final View downloadButton;

			FontViewHolder(View view) {
				super(view);
				itemView = view;
				selectButton = view.findViewById(R.id.button_select);
				fontNameView = view.findViewById(R.id.font_name);
				previewButton = view.findViewById(R.id.button_preview);
				downloadButton = view.findViewById(R.id.button_download);
			}
		}
	}

	/**
	 * Loads a typeface with AppUtils.getTypeface in the background and applies it on the main
	 * thread: with no holder it styles the sample text, with a holder it styles that row's name.
	 * Weak references keep the task from holding on to the activity or the row.
	 */
	private static class FontPreviewTask extends AsyncTask<Void, Void, Void> {

		private final WeakReference<ActivityTextStyle> activityRef;
		private final WeakReference<FontAdapter.FontViewHolder> fontHolderRef;
		private Typeface typeFace = null;
		private String fontName;
		private int style;

		FontPreviewTask(ActivityTextStyle activity, FontAdapter.FontViewHolder fontHolder, String fontName, int style) {
			activityRef = new WeakReference<>(activity);
			fontHolderRef = new WeakReference<>(fontHolder);
			this.fontName = fontName;
			this.style = style;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			final ActivityTextStyle activity = activityRef.get();
			// Skips loading when the activity is gone or finishing.
			if (activity == null || activity.isFinishing()) {
				return null;
			}
			typeFace = AppUtils.getTypeface(activity, fontName);
			return null;
		}


		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			final ActivityTextStyle activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			final FontAdapter.FontViewHolder holder = fontHolderRef.get();
			if (holder == null) {
				activity.sampleText.setTypeface(typeFace, style);
				return;
			}
			// A row rebound to another font meanwhile is left to that font's own task.
			int position = holder.getBindingAdapterPosition();
			if (position == RecyclerView.NO_POSITION || !fontName.equals(AppSettings.fontNamesRef.get(position))) return;
			// A key longer than one character that still resolved to the same typeface as key "0"
			// is treated as not on the device, so the row offers a web specimen page and a
			// download through the Google Play services font provider.
			if (fontName.length() > 1 && typeFace.equals(activity.fontAdapter.defaultTypeface)) {
				holder.previewButton.setVisibility(View.VISIBLE);
				holder.downloadButton.setVisibility(View.VISIBLE);
				holder.previewButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("https://fonts.google.com/specimen/" + holder.fontNameView.getText().toString()));
						activity.startActivity(intent);
					}
				});
				holder.downloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						FontRequest request = new FontRequest("com.google.android.gms.fonts",
								"com.google.android.gms",
								"name=" + fontName + "&weight=400&italic=0",
								R.array.com_google_android_gms_fonts_certs
						);

						FontsContractCompat.FontRequestCallback callback = new FontsContractCompat.FontRequestCallback() {

							@Override
							public void onTypefaceRetrieved(Typeface typeface) {
								super.onTypefaceRetrieved(typeface);
								holder.fontNameView.setTypeface(typeface);
							}

							@Override
							public void onTypefaceRequestFailed(int reason) {
								super.onTypefaceRequestFailed(reason);
								holder.fontNameView.setText("error");
							}
						};
						// The request runs on the "fonts" thread; success restyles the row's name
						// and failure replaces its text with "error".
						FontsContractCompat.requestFont(activity, request, callback, activity.getFontHandler());
					}
				});
				holder.previewButton.setVisibility(View.VISIBLE);
				holder.downloadButton.setVisibility(View.VISIBLE);
			}
			holder.fontNameView.setTypeface(typeFace);
		}
	}
}
