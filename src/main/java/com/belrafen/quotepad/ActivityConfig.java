/*
 * Builds and runs the settings screen. It inflates the configuration body into the shared header
 * layout, then wires each row to toggle a stored setting, open an options, style, premium or
 * delete dialog, or start another screen. Most checkbox rows follow one pattern: the click saves
 * the negation of the current AppSettings value under a numeric key, then re-reads AppSettings to
 * set the checkbox. Dialog results come back through onConfirmed, which picks a branch by the
 * dialog's exact class, and style edits come back through onActivityResult under request code 23
 * with a section extra from 0 to 3. Two background tasks hold only weak references to the
 * activity: one fills in the media paths the first time the photo section is expanded, the other
 * runs a media check while the static progressDialog is showing.
 */
package com.belrafen.quotepad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.AppUtils;
import com.belrafen.quotepad.utils.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Implements one listener interface per dialog type it opens, so every dialog's confirmation
 * arrives in the single onConfirmed method below.
 */
public class ActivityConfig extends TabbedActivity
	implements CheckboxesDialog.CheckboxesListener, ConfirmDialog.ConfirmDialogListener,
              OptionsDialog.OptionsListener, ColorThemeDialog.ColorThemeListener,
              PremiumDialog.PremiumListener {

  /**
   * Inside the anonymous listeners, this refers to the listener, so they use this field to reach
   * the activity for contexts and fragment managers.
   */
  ActivityConfig activity = this;
  private TextView quoteStyleView;
  private TextView authorStyleView;
  private TextView posterQuoteStyleView;
  private TextView posterAuthorStyleView;
  private TextView colorSchemeOption;
  /**
   * Indexed by AppSettings.colorScheme when the screen is created and by the chosen option when
   * the color scheme dialog is confirmed, so both values must stay within the array's length.
   */
  private String[] colorSchemeLabels;
  private CheckBox mediaWarningCheckBox;
  /**
   * Static, so it is shared by every instance of this screen; showProgress sets it and
   * dismissProgress clears it, and GenerateThumbsTask reaches it only through dismissProgress.
   */
  static ProgressDialog progressDialog;
  /**
   * Set to true only by LoadPathsTask after it has written both path texts, so later expansions of
   * the photo section skip reloading them.
   */
  private boolean pathsLoaded = false;
  /**
   * Holds the inverse of the platform-specific first-image warning flag in AppSettings, so a
   * checked box means the warning is shown.
   */
  private boolean mediaWarningEnabled = true;

  /**
   * Wires the collapsible photo and file section: the expand toggle, the media warning checkbox,
   * the copies and thumbnail checkboxes with their path labels, and the button that starts
   * thumbnail generation.
   */
  private void setupPhotoOptions() {
    ImageView moreIcon = findViewById(R.id.config_photo_file_options_more);
    final View photoOptionsContainer = findViewById(R.id.config_photo_file_options_container);
    // The section starts collapsed and its header inactive, so the first click both activates it
    // and shows the container.
    photoOptionsContainer.setVisibility(View.GONE);
    final TextView copiesPathView = findViewById(R.id.config_media_copies_path);
    final TextView thumbsPathView = findViewById(R.id.config_thumbs_path);

    View photoOptions = findViewById(R.id.config_photo_file_options);
    photoOptions.setActivated(false);
    photoOptions.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The header's activated state is the single source of truth for whether the section is
        // open; the container visibility and the more/less icon follow it.
        v.setActivated(!v.isActivated());
        if(v.isActivated()) {
          photoOptionsContainer.setVisibility(View.VISIBLE);
          moreIcon.setImageResource(R.drawable.ic_less);
          // The paths are read on a background thread by LoadPathsTask, and only on the first
          // expansion whose load has completed.
          if(!pathsLoaded) {
            new LoadPathsTask(activity, copiesPathView, thumbsPathView).execute();
          }
        } else {
          photoOptionsContainer.setVisibility(View.GONE);
          moreIcon.setImageResource(R.drawable.ic_more);
        }
      }
    });

    // On Android 10 and later the disclaimer text is replaced, the separate explanation is hidden,
    // and the warning state is read from the Android 11 flag instead of the older one.
    if(AppSettings.isAndroid10Plus) {
      TextView disclaimerView = findViewById(R.id.config_media_disclaimer);
      disclaimerView.setText(R.string.config_use_copies_of_media_android11);
      findViewById(R.id.config_use_copies_of_media_explanation).setVisibility(View.GONE);
      mediaWarningEnabled = !AppSettings.warningFirstImageAndroid11;
    } else {
      mediaWarningEnabled = !AppSettings.warningFirstImage;
    }
    mediaWarningCheckBox = findViewById(R.id.config_warning_media_checkbox);
    mediaWarningCheckBox.setChecked(mediaWarningEnabled);
    findViewById(R.id.config_warning_media).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The setting key follows the same platform branch that chose the flag when the screen was
        // set up.
        if(AppSettings.isAndroid10Plus) {
          // The value saved is mediaWarningEnabled before it is flipped, so the stored value ends
          // up the opposite of the new checkbox state; for example, enabled true saves true and
          // the box then shows unchecked.
          AppSettings.saveBooleanSetting(getBaseContext(), 36, mediaWarningEnabled);
        } else {
          AppSettings.saveBooleanSetting(getBaseContext(), 24, mediaWarningEnabled);
        }
        mediaWarningEnabled = !mediaWarningEnabled;
        mediaWarningCheckBox.setChecked(mediaWarningEnabled);
      }
    });

    // The copies path label is always visible, whereas the thumbnail path label follows the
    // saveThumbs setting.
    copiesPathView.setVisibility(View.VISIBLE);
    final CheckBox copiesCheckBox = findViewById(R.id.config_use_copies_of_photos_checkbox);
    copiesCheckBox.setChecked(AppSettings.clonePhotos);
    findViewById(R.id.config_use_copies_of_photos).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The checkbox is set from AppSettings after the save rather than from a locally flipped
        // value, so it shows whatever the setting holds once the save returns.
        AppSettings.saveBooleanSetting(getBaseContext(),
          35, !AppSettings.clonePhotos);
        copiesCheckBox.setChecked(AppSettings.clonePhotos);
      }
    });

    if(AppSettings.saveThumbs) {
      thumbsPathView.setVisibility(View.VISIBLE);
    } else {
      thumbsPathView.setVisibility(View.GONE);
    }
    final CheckBox thumbsCheckBox = findViewById(R.id.config_save_thumbs_checkbox);
    thumbsCheckBox.setChecked(AppSettings.saveThumbs);
    findViewById(R.id.config_thumbs_autosave).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The thumbnail path label is shown or hidden from the re-read setting, keeping it in step
        // with the checkbox.
        AppSettings.saveBooleanSetting(getBaseContext(),
          37, !AppSettings.saveThumbs);
        thumbsCheckBox.setChecked(AppSettings.saveThumbs);
        if(AppSettings.saveThumbs) {
          thumbsPathView.setVisibility(View.VISIBLE);
        } else {
          thumbsPathView.setVisibility(View.GONE);
        }
      }
    });
    findViewById(R.id.config_thumbs_generate_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          // The task's result is delivered on the main thread only after this click handler
          // returns, so the progress dialog opened on the next line is always showing before the
          // task dismisses it.
          new GenerateThumbsTask(activity).execute();
          showProgress(getString(R.string.processing));
      }
    });
  }

  /**
   * Wires the collapsible quote section: four text style previews that open the style editor, the
   * list style toggle, tag suggestions, and the date display options with their dependent rows.
   */
  private void setupQuoteOptions() {
    ImageView moreIcon = findViewById(R.id.config_quote_options_more);
    View quoteOptions = findViewById(R.id.config_quote_options);
    final View container = findViewById(R.id.config_quote_options_container);
    container.setVisibility(View.GONE);
    quoteOptions.setActivated(false);
    quoteOptions.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        v.setActivated(!v.isActivated());
        if(v.isActivated()) {
          container.setVisibility(View.VISIBLE);
          moreIcon.setImageResource(R.drawable.ic_less);
        } else {
          container.setVisibility(View.GONE);
          moreIcon.setImageResource(R.drawable.ic_more);
        }
      }
    });

    quoteStyleView = findViewById(R.id.default_style_quote_text);
    // The preview view is drawn with the stored style, and onActivityResult redraws it when the
    // editor returns a new one.
    AppUtils.applyStyle(activity, AppSettings.quoteStyle, quoteStyleView);
    View.OnClickListener quoteStyleListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Styling is a premium feature; without the purchase, the same click opens a premium
        // dialog, whose confirmation is handled in onConfirmed.
        if(AppSettings.textStylesPurchased) {
          // Start the styling activity
          Intent i = new Intent(getBaseContext(), ActivityTextStyle.class);
          i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          // The section number is sent to the editor and read back from its result;
          // onActivityResult uses it to pick which preview, setting key and column to update.
          i.putExtra("section", 0);
          i.putExtra("textStyle", AppSettings.quoteStyle);
          i.putExtra("requireConfirm", true);
          // All four style rows share request code 23, so the section extra is the only thing that
          // tells their results apart.
          startActivityForResult(i, 23);
        } else {
          try {
            PremiumDialog dialog = new PremiumDialog();
            dialog.setMessageRes(R.string.dialog_premium_text_styles);
            dialog.setCancelable(true);
            // show can throw IllegalStateException when the fragment manager has already saved its
            // state; the dialog is then simply not shown.
            dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
          } catch (IllegalStateException e) {
            /* Not critical */
          }
        }
      }
    };
    quoteStyleView.setOnClickListener(quoteStyleListener);
    // The preview text and its icon share one listener, so tapping either one opens the editor for
    // the same section.
    findViewById(R.id.style_quote_icon).setOnClickListener(quoteStyleListener);

    authorStyleView = findViewById(R.id.default_style_author_text);
    AppUtils.applyStyle(activity, AppSettings.authorStyle, authorStyleView);
    View.OnClickListener authorStyleListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(AppSettings.textStylesPurchased) {
          // Start the styling activity
          Intent i = new Intent(getBaseContext(), ActivityTextStyle.class);
          i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          i.putExtra("section", 1);
          i.putExtra("textStyle", AppSettings.authorStyle);
          i.putExtra("requireConfirm", true);
          startActivityForResult(i, 23);
        } else {
          try {
            PremiumDialog dialog = new PremiumDialog();
            dialog.setMessageRes(R.string.dialog_premium_text_styles);
            dialog.setCancelable(true);
            dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
          } catch (IllegalStateException e) {
            /* Not critical */
          }
        }
      }
    };
    authorStyleView.setOnClickListener(authorStyleListener);
    findViewById(R.id.style_author_icon).setOnClickListener(authorStyleListener);

    final CheckBox listCheckBox = findViewById(R.id.style_list_checkbox);
    listCheckBox.setChecked(AppSettings.useListStyles);
    findViewById(R.id.style_list_container).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The list style toggle is gated by the same text style purchase as the four editors.
        if(AppSettings.textStylesPurchased) {
          AppSettings.saveBooleanSetting(activity,
            30, !AppSettings.useListStyles);
          listCheckBox.setChecked(AppSettings.useListStyles);
          AppSettings.dbEmptyNotified = true;
          // The hint flag is set from the re-read setting; for example, turning list styles on
          // sets showHintFlag to false.
          AppSettings.showHintFlag = !AppSettings.useListStyles;
        } else {
          try {
            PremiumDialog dialog = new PremiumDialog();
            dialog.setMessageRes(R.string.dialog_premium_text_styles);
            dialog.setCancelable(true);
            dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
          } catch (IllegalStateException e) {
            /* Not critical */
          }
        }
      }
    });

    posterQuoteStyleView = findViewById(R.id.default_style_poster_quote);
    AppUtils.applyStyle(activity, AppSettings.posterQuoteStyle, posterQuoteStyleView);
    View.OnClickListener posterQuoteStyleListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(AppSettings.textStylesPurchased) {
          // Start the styling activity
          Intent i = new Intent(getBaseContext(), ActivityTextStyle.class);
          i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          i.putExtra("section", 2);
          i.putExtra("textStyle", AppSettings.posterQuoteStyle);
          i.putExtra("requireConfirm", true);
          startActivityForResult(i, 23);
        } else {
          try {
            PremiumDialog dialog = new PremiumDialog();
            dialog.setMessageRes(R.string.dialog_premium_text_styles);
            dialog.setCancelable(true);
            dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
          } catch (IllegalStateException e) {
            /* Not critical */
          }
        }
      }
    };
    // Poster quote body, section 2, follows the same purchase check and editor launch as the two
    // sections above.
    posterQuoteStyleView.setOnClickListener(posterQuoteStyleListener);
    findViewById(R.id.style_poster_quote_icon).setOnClickListener(posterQuoteStyleListener);

    posterAuthorStyleView = findViewById(R.id.default_style_poster_author);
    AppUtils.applyStyle(activity, AppSettings.posterAuthorStyle, posterAuthorStyleView);
    View.OnClickListener posterAuthorStyleListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(AppSettings.textStylesPurchased) {
          // Start the styling activity
          Intent i = new Intent(getBaseContext(), ActivityTextStyle.class);
          i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          i.putExtra("section", 3);
          i.putExtra("textStyle", AppSettings.posterAuthorStyle);
          i.putExtra("requireConfirm", true);
          startActivityForResult(i, 23);
        } else {
          try {
            PremiumDialog dialog = new PremiumDialog();
            dialog.setMessageRes(R.string.dialog_premium_text_styles);
            dialog.setCancelable(true);
            dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
          } catch (IllegalStateException e) {
            /* Not critical */
          }
        }
      }
    };
    // Poster author, section 3, completes the four sections that onActivityResult handles.
    posterAuthorStyleView.setOnClickListener(posterAuthorStyleListener);
    findViewById(R.id.style_poster_author_icon).setOnClickListener(posterAuthorStyleListener);

    final CheckBox suggestionsCheckBox = findViewById(R.id.config_tag_suggestions_checkbox);
    suggestionsCheckBox.setChecked(AppSettings.useTagSuggestions);
    findViewById(R.id.config_tag_suggestions).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tag suggestions are not gated by any purchase, unlike the style rows.
        AppSettings.saveBooleanSetting(activity,
          39, !AppSettings.useTagSuggestions);
        suggestionsCheckBox.setChecked(AppSettings.useTagSuggestions);
      }
    });

    final CheckBox showDateCheckBox = findViewById(R.id.show_quote_date_checkbox);
    showDateCheckBox.setChecked(AppSettings.showNoteDate);
    final View dateWithTimeView = findViewById(R.id.date_with_time);
    final View timeFormatView = findViewById(R.id.time_format);
    final View dateInputView = findViewById(R.id.config_date_input);
    // Date input format is offered only below Android 6.0 (API 23); on newer versions its row
    // stays hidden.
    boolean dateInputSupported = false;
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      dateInputSupported = true;
    }
    // The date rows form a chain: with-time appears only when dates are shown, the time format
    // only when dates and time are both shown, and date input only when dates are shown and the
    // platform supports it.
    if(AppSettings.showNoteDate) {
      dateWithTimeView.setVisibility(View.VISIBLE);
      if(AppSettings.showDateWithTime) {
        timeFormatView.setVisibility(View.VISIBLE);
      }
      if(dateInputSupported) {
        dateInputView.setVisibility(View.VISIBLE);
      }
    } else {
      dateWithTimeView.setVisibility(View.GONE);
      timeFormatView.setVisibility(View.GONE);
      dateInputView.setVisibility(View.GONE);
    }
    // A final copy is needed because dateInputSupported is reassigned, so the anonymous listener
    // cannot capture it.
    final boolean dateInputSupportedCopy = dateInputSupported;
    findViewById(R.id.show_quote_date).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Turning dates off hides all three dependent rows; turning them on restores each one only
        // if its own condition holds, so a hidden time format row stays hidden while
        // showDateWithTime is false.
        AppSettings.saveBooleanSetting(activity, 32, !AppSettings.showNoteDate);
        showDateCheckBox.setChecked(AppSettings.showNoteDate);
        if(AppSettings.showNoteDate) {
          dateWithTimeView.setVisibility(View.VISIBLE);
          if(AppSettings.showDateWithTime) {
            timeFormatView.setVisibility(View.VISIBLE);
          }
          if(dateInputSupportedCopy) {
            dateInputView.setVisibility(View.VISIBLE);
          }
        } else {
          dateWithTimeView.setVisibility(View.GONE);
          timeFormatView.setVisibility(View.GONE);
          dateInputView.setVisibility(View.GONE);
        }
        // Each date or time option change sets the same two database flags that onActivityResult
        // sets after a style change.
        AppSettings.dbEmptyNotified = true;
        AppSettings.isDbEmpty = true;
      }
    });

    final CheckBox dateWithTimeCheckBox = findViewById(R.id.date_with_time_checkbox);
    dateWithTimeCheckBox.setChecked(AppSettings.showDateWithTime);
    dateWithTimeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only the time format row depends on this toggle; it is shown or hidden from the re-read
        // setting.
        AppSettings.saveBooleanSetting(activity, 33, !AppSettings.showDateWithTime);
        dateWithTimeCheckBox.setChecked(AppSettings.showDateWithTime);
        if(AppSettings.showDateWithTime) {
          timeFormatView.setVisibility(View.VISIBLE);
        } else {
          timeFormatView.setVisibility(View.GONE);
        }
        AppSettings.dbEmptyNotified = true;
        AppSettings.isDbEmpty = true;
      }
    });

    final CheckBox timeFormatCheckBox = findViewById(R.id.time_format_checkbox);
    timeFormatCheckBox.setChecked(AppSettings.time24h);
    timeFormatView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The checkbox shows AppSettings.time24h, so checked means 24-hour time.
        AppSettings.saveBooleanSetting(activity, 34, !AppSettings.time24h);
        timeFormatCheckBox.setChecked(AppSettings.time24h);
        AppSettings.dbEmptyNotified = true;
        AppSettings.isDbEmpty = true;
      }
    });

    // The dialog for date input is wired only when the row can be shown at all; otherwise the row
    // is forced hidden.
    if(dateInputSupported) {
      final TextView dateInputOptionView = dateInputView.findViewById(R.id.config_date_input_option);
      final String[] dateInputLabels = getResources().getStringArray(R.array.option_texts_date_input);
      // The stored format is used directly as an index into the label array, so it must lie within
      // that array's length.
      dateInputOptionView.setText(dateInputLabels[AppSettings.dateInputFormat]);
      dateInputView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            OptionsDialog dialog = new OptionsDialog();
            dialog.setTitleRes(R.string.config_select_date_input_format);
            dialog.setLabels(dateInputLabels);
            dialog.setTexts(dateInputLabels);
            dialog.setOptionKey(31);
            // This dialog receives the label view directly, whereas the color scheme label is
            // updated in onConfirmed instead.
            dialog.setTargetView(dateInputOptionView);
            dialog.setCancelable(true);
            dialog.show(getSupportFragmentManager(), "DialogOptions");
          } catch (IllegalStateException e) {
            /* Not critical */
          }
        }
      });
    } else {
      dateInputView.setVisibility(View.GONE);
    }
  }

  /**
   * Dismisses and clears the shared dialog; it does nothing if no dialog is open, so it may be
   * called more than once.
   */
  void dismissProgress() {
    if(progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only an accepted result from the style editor with data is applied; a cancelled editor
    // leaves every style unchanged.
    if(requestCode == 23 && resultCode == Activity.RESULT_OK && data != null) {
      int section = data.getIntExtra("section", 0);
      String textStyle = data.getStringExtra("textStyle");
      AppSettings.dbEmptyNotified = true;
      AppSettings.isDbEmpty = true;

      // Section picks the preview, the setting key and the column; for example, section 2 redraws
      // posterQuoteStyleView, saves under key 28 and clears posterQuoteStyle. Any other section
      // value changes nothing except the two flags set above.
      if(section == 0) {
        // Body of quote
        AppUtils.applyStyle(activity, textStyle, quoteStyleView);
        AppSettings.saveStringSetting(activity, 26, textStyle);
        QuoteDatabase.getInstance(activity).clearColumn("quoteStyle");
      } else if(section == 1) {
        // Author part of quote
        AppUtils.applyStyle(activity, textStyle, authorStyleView);
        AppSettings.saveStringSetting(activity, 27, textStyle);
        QuoteDatabase.getInstance(activity).clearColumn("authorStyle");
      } else if(section == 2) {
        // Body of poster quote
        AppUtils.applyStyle(activity, textStyle, posterQuoteStyleView);
        AppSettings.saveStringSetting(activity, 28, textStyle);
        QuoteDatabase.getInstance(activity).clearColumn("posterQuoteStyle");
      } else if(section == 3) {
        // Author part of poster quote
        AppUtils.applyStyle(activity, textStyle, posterAuthorStyleView);
        AppSettings.saveStringSetting(activity, 29, textStyle);
        QuoteDatabase.getInstance(activity).clearColumn("posterAuthorStyle");
      }
    }
  }

  /**
   * Sets up the whole screen; the two setup methods and the listeners below all look up views in
   * the inflated body.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_with_header);
    // The body is inflated into a stub inside the shared header layout, so it must happen before
    // any findViewById on body views.
    ViewStub stub = findViewById(R.id.body_stub);
    stub.setLayoutResource(R.layout.activity_body_config);
    stub.inflate();

    setupTabs(R.id.tab_config);
    setupQuoteOptions();
    setupPhotoOptions();

    findViewById(R.id.config_theme).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int sdkVersion = Build.VERSION.SDK_INT;
        try {
          // Color themes are offered from Android 5.0 (API 21); older versions get an
          // informational dialog instead.
          if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            ColorThemeDialog dialog = new ColorThemeDialog();
            dialog.setCancelable(true);
            dialog.show(getSupportFragmentManager(), "DialogColorTheme");
          } else {
            MessageDialog dialog = new MessageDialog();
            dialog.setTitleAndMessage(R.string.not_supported_title, R.string.not_supported_msg_color_themes);
            dialog.show(getSupportFragmentManager(), "DialogInfo");
          }
        } catch (IllegalStateException e) {
            /* Not critical */
        }
      }
    });

    View option = findViewById(R.id.config_color_scheme);
    colorSchemeOption = findViewById(R.id.config_color_scheme_option);
    colorSchemeLabels = getResources().getStringArray(R.array.color_scheme_labels);
    // The stored color scheme is used as an index into the label array when the screen is created.
    colorSchemeOption.setText(colorSchemeLabels[AppSettings.colorScheme]);
    option.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          OptionsDialog dialog = new OptionsDialog();
          dialog.setTitleRes(R.string.config_color_scheme);
          dialog.setLabels(colorSchemeLabels);
          dialog.setTexts(colorSchemeLabels);
          // No current value is passed to this dialog, unlike the language dialog below; the
          // chosen value is read back in onConfirmed under key 7.
          dialog.setOptionKey(7);
          dialog.setCancelable(true);
          dialog.show(getSupportFragmentManager(), "DialogOptions");
        } catch (IllegalStateException e) {
          /* Not critical */
        }
      }
    });

    ImageView shareMoreIcon = findViewById(R.id.config_share_more);
    View shareOptionsView = findViewById(R.id.config_share_options);
    final View shareOptionsContainer = findViewById(R.id.config_share_options_container);
    shareOptionsContainer.setVisibility(View.GONE);
    shareOptionsView.setActivated(false);
    // Same activated-state toggle as the photo and quote sections, here for the share options.
    shareOptionsView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        v.setActivated(!v.isActivated());
        if(v.isActivated()) {
          shareOptionsContainer.setVisibility(View.VISIBLE);
          shareMoreIcon.setImageResource(R.drawable.ic_less);
        } else {
          shareOptionsContainer.setVisibility(View.GONE);
          shareMoreIcon.setImageResource(R.drawable.ic_more);
        }
      }
    });

    final CheckBox shareTagsCheckBox = findViewById(R.id.config_share_tags_checkbox);
    shareTagsCheckBox.setChecked(AppSettings.shareTags);
    findViewById(R.id.config_share_tags).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Both share toggles are gated by the share purchase and show the same premium message
        // when it is missing.
        if(AppSettings.sharePurchased) {
          AppSettings.saveBooleanSetting(activity,
            15,
            !AppSettings.shareTags);
          shareTagsCheckBox.setChecked(AppSettings.shareTags);
        } else {
          try {
            PremiumDialog dialog = new PremiumDialog();
            dialog.setMessageRes(R.string.dialog_premium_share_watermark);
            dialog.setCancelable(true);
            dialog.show(getSupportFragmentManager(), "DialogConfirm");
          } catch (IllegalStateException e) {
            /* Not critical */
          }
        }
      }
    });

    final CheckBox shareWatermarkCheckBox = findViewById(R.id.config_share_watermark_checkbox);
    shareWatermarkCheckBox.setChecked(AppSettings.shareWatermark);
    findViewById(R.id.config_share_watermark).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(AppSettings.sharePurchased) {
          AppSettings.saveBooleanSetting(activity,
            16,
            !AppSettings.shareWatermark);
          shareWatermarkCheckBox.setChecked(AppSettings.shareWatermark);
        } else {
          try {
            PremiumDialog dialog = new PremiumDialog();
            dialog.setMessageRes(R.string.dialog_premium_share_watermark);
            dialog.setCancelable(true);
            dialog.show(getSupportFragmentManager(), "DialogConfirm");
          } catch (IllegalStateException e) {
            /* Not critical */
          }
        }
      }
    });

    findViewById(R.id.config_widgets).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Widgets and category editing open the same frame screen, told apart only by the intent
        // action string.
        Intent i = new Intent(getBaseContext(), ActivityConfigFrame.class);
        i.setAction("widgets");
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
      }
    });

    findViewById(R.id.config_edit_cats).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent(getBaseContext(), ActivityConfigFrame.class);
        i.setAction("edit_cats");
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
      }
    });

    findViewById(R.id.config_backup).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent(getBaseContext(), ActivityBackupAndRestore2.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
      }
    });

    TextView optionView = findViewById(R.id.config_lang_option);
    final String[] langLabels = getResources().getStringArray(R.array.config_langs);
    // The language index selects the label shown on the row and, in onConfirmed, the matching
    // entry in the parallel array of language codes.
    optionView.setText(langLabels[AppSettings.langIndex]);
    findViewById(R.id.config_lang).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          OptionsDialog dialog = new OptionsDialog();
          dialog.setTitleRes(R.string.config_lang);
          dialog.setLabels(langLabels);
          dialog.setTexts(langLabels);
          dialog.setOptionKey(20);
          // The current language index is passed, so confirming without a change is caught in
          // onConfirmed by comparing against it.
          dialog.setOptionValue(AppSettings.langIndex);
          dialog.setCancelable(true);
          dialog.show(getSupportFragmentManager(), "DialogOptions");
        } catch (IllegalStateException e) {
          /* Not critical */
        }
      }
    });

    // Deletion takes two steps: this dialog collects which items to delete, and its confirmation
    // opens a second ConfirmDialog before anything is removed.
    findViewById(R.id.config_delete_all).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          CheckboxesDialog dialog = new CheckboxesDialog();
          dialog.setTitleResId(R.string.manage_space_title);
          dialog.onOptionChanged(0);
          dialog.setOptions(getResources().getStringArray(R.array.delete_labels));
          dialog.setCancelable(true);
          dialog.show(getSupportFragmentManager(), "DialogCheckboxes");
        } catch (IllegalStateException e) {
              /* Not critical */
        }
      }
    });
  }

  @Override
  protected void onResume () {
    // Disables the transition animation for this resume, matching the no-animation flags used when
    // screens are started from here.
    overridePendingTransition(0, 0);
    super.onResume();
    // The inherited isUpToDate flag gates the refresh of dark mode, the selected tab and the media
    // warning checkbox.
    if(isUpToDate) {
      AppSettings.updateDarkMode(this);
      setSelectedTab(R.id.tab_config);
      if(AppSettings.isAndroid10Plus) {
        // Re-reads the warning flag on every resume so the checkbox matches the stored value when
        // the screen comes back.
        mediaWarningEnabled = !AppSettings.warningFirstImageAndroid11;
      } else {
        mediaWarningEnabled = !AppSettings.warningFirstImage;
      }
      mediaWarningCheckBox.setChecked(mediaWarningEnabled);
    }
  }

  @Override
  public void onConfirmed(androidx.fragment.app.DialogFragment dialog) {
    // Each branch compares the exact class with equals, so a subclass of any of these dialogs
    // would match no branch.
    if(CheckboxesDialog.class.equals(dialog.getClass())) {
      CheckboxesDialog checkboxes = (CheckboxesDialog)dialog;
      List<Integer> selectedIDs = checkboxes.getCheckedOptions();
      // The message depends on the checked IDs: first ID not 0 gives the files message, for
      // example [1, 2]; first ID 0 alone, [0], gives the database-only message; first ID 0 plus
      // others, [0, 2], gives the delete-all message.
      boolean deleteAll = selectedIDs.get(0) == 0;
      int msgId = R.string.dialog_delete_all;
      if (!deleteAll) {
        msgId = R.string.dialog_delete_all_files;
      } else if(selectedIDs.size() == 1) {
        msgId = R.string.dialog_delete_just_db;
      }
      try {
        ConfirmDialog confirmDialog = new ConfirmDialog();
        confirmDialog.setTextIds(R.string.dialog_confirm_delete, msgId, R.string.delete);
        confirmDialog.setIcon(R.drawable.ic_delete);
        // The selected IDs travel with the confirmation dialog, so the deletion branch below reads
        // them back from it instead of from the first dialog.
        confirmDialog.setSelectedIdList(selectedIDs);
        confirmDialog.setCancelable(true);
        confirmDialog.show(getSupportFragmentManager(), "DialogConfirm");
      } catch (IllegalStateException e) {
          /* Not critical */
      }
    } else if(ConfirmDialog.class.equals(dialog.getClass())) {
      ConfirmDialog confirmDialog = (ConfirmDialog)dialog;
      // The positive button text marks this as the delete confirmation; a ConfirmDialog with any
      // other positive text is ignored here.
      if(confirmDialog.getPositiveRes() == R.string.delete) {
        // The boolean result only selects between the success and failure toasts.
        boolean result = AppUtils.deleteData(this, confirmDialog.getSelectedIdList());
        Toast.makeText(this, (!result) ? R.string.config_msg_deleted_ko :
          R.string.config_msg_deleted_ok, Toast.LENGTH_SHORT).show();
      }
    } else if(OptionsDialog.class.equals(dialog.getClass())) {
      OptionsDialog options = (OptionsDialog)dialog;
      if(options.optionKey == 7) {
        // The label comes from the dialog's chosen value, but the night mode comes from
        // AppSettings.colorScheme. That setting is therefore used both as a label index and as an
        // AppCompatDelegate night mode value, where 0 follows the system on API 29 and above.
        colorSchemeOption.setText(colorSchemeLabels[options.getOptionValue()]);
        AppCompatDelegate.setDefaultNightMode(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppSettings.colorScheme == 0 ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM : AppSettings.colorScheme);
        // Dark mode state is refreshed and the screen recreated so the new night mode applies to
        // this screen right away.
        AppSettings.updateDarkMode(activity);
        recreate();
      } else if(options.optionKey == 20) {
        // Picking the language that is already active does nothing, so the screen is neither
        // recreated nor restarted.
        if(options.getOptionValue() != AppSettings.langIndex) {
          AppSettings.langIndex = options.getOptionValue();
          int index = AppSettings.langIndex;
          // The codes array must line up with the label array shown in the dialog, since the same
          // index selects the label and the code.
          String locale = getResources().getStringArray(R.array.config_lang_codes)[index];
          AppSettings.saveStringSetting(this, 20, locale);
          AppSettings.setAppLocale(this, locale);
          // Below Android 9 (API 28) the screen is recreated in place; from Android 9 on, the
          // launcher activity is started instead.
          if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            recreate();
          } else {
            Intent i = new Intent(getApplicationContext(), ActivityLauncher.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
          }
        }
      }
    } else if(ColorThemeDialog.class.equals(dialog.getClass())) {
      // A color theme choice is applied by recreating the screen.
      recreate();
    } else if(PremiumDialog.class.equals(dialog.getClass())) {
      // Confirming any premium dialog opens the purchase screen, marked as reached from a dialog.
      Intent i = new Intent(this, ActivityPremium.class);
      i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      i.putExtra("FROM_DIALOG", true);
      startActivity(i);
    }
  }

  @Override
  protected void onDestroy() {
    // A progress dialog still showing goes with this screen's window.
    dismissProgress();
    super.onDestroy();
  }

  /**
   * Builds a fresh dialog each call and stores it in the shared static field, so it replaces any
   * earlier reference there.
   */
  private void showProgress(String msg) {
    try {
      progressDialog = new ProgressDialog(this);
      SpannableString styledMessage = new SpannableString(msg);
      // AbsoluteSizeSpan with a single int takes the size in pixels, and the span covers the whole
      // message.
      styledMessage.setSpan(new AbsoluteSizeSpan(AppSettings.textSp16Size), 0, styledMessage.length(), 0);
      progressDialog.setMessage(styledMessage);
      progressDialog.show();
    } catch (IllegalStateException e) {
            /* Not critical */
    }
  }

  /**
   * Static, so it holds no implicit reference to the activity; weak references let the activity
   * and both labels be collected while the task runs.
   */
  private static class LoadPathsTask extends AsyncTask<Void, Void, Void> {
    private String copiesPath;
    private String thumbsPath;
    private final WeakReference<ActivityConfig> activityRef;
    private final WeakReference<TextView> copiesViewRef;
    private final WeakReference<TextView> thumbsViewRef;

    LoadPathsTask(ActivityConfig context, TextView copiesView, TextView thumbsView) {
      activityRef = new WeakReference<>(context);
      copiesViewRef = new WeakReference<>(copiesView);
      thumbsViewRef = new WeakReference<>(thumbsView);
    }

    /**
     * Resolves both directories off the main thread and formats each into its label text; nothing
     * is built if the activity is gone or finishing.
     */
    @Override
    protected Void doInBackground(Void... voids) {
      ActivityConfig activity = activityRef.get();
      if (activity == null || activity.isFinishing()) return null;
      File copiesPathFile = FileUtils.getMediaCopiesDir(activity);
      File thumbsPathFile = FileUtils.getSubDir(activity, "thumbs");
      copiesPath = activity.getString(R.string.config_media_copies_path, copiesPathFile.getPath());
      thumbsPath = activity.getString(R.string.config_thumbs_path, thumbsPathFile.getPath());
      return null;
    }

    /**
     * Runs on the main thread after the background step, writes both texts, then marks the paths
     * as loaded so later expansions skip the task.
     */
    @Override
    protected void onPostExecute(Void param) {
      super.onPostExecute(param);
      ActivityConfig activity = activityRef.get();
      if (activity == null || activity.isFinishing()) return;
      copiesViewRef.get().setText(copiesPath);
      thumbsViewRef.get().setText(thumbsPath);
      activity.pathsLoaded = true;
    }
  }

  /**
   * Static like LoadPathsTask; it runs the database media check in the background and reports the
   * result as a toast.
   */
  static class GenerateThumbsTask extends AsyncTask<Void, Void, String> {
    private WeakReference<ActivityConfig> activityRef;

    GenerateThumbsTask(ActivityConfig context) {
      this.activityRef = new WeakReference<>(context);
    }

    @Override
    protected String doInBackground(Void... voids) {
      Activity activity = activityRef.get();
      // When the activity is gone a non-empty placeholder is returned, and onPostExecute then
      // drops it through the same activity check.
      if(activity == null || activity.isFinishing()) return "0/-1";
      QuoteDatabase db = QuoteDatabase.getInstance(activity);
      // An empty string from the media check means success; any other string is treated as an
      // error text.
      return db.checkMediaFiles(activity);
    }

    @Override
    protected void onPostExecute(String errorMsg) {
      super.onPostExecute(errorMsg);
      ActivityConfig activity = activityRef.get();
      if(activity == null || activity.isFinishing()) return;
      String message = activity.getString(R.string.generate_thumbs_ok);
      // A non-empty result is placed into the error message; for example, an empty string keeps
      // the success text.
      if(!errorMsg.isEmpty()) {
        message = activity.getString(R.string.generate_thumbs_error, errorMsg);
      }
      // The progress dialog is dismissed before the toast, and only when the activity is still
      // usable; otherwise onDestroy has already dismissed it.
      activity.dismissProgress();
      Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
  }
}
