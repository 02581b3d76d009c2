/*
 * Presents a single-choice list of radio buttons built from labels, preselects the stored value
 * for optionKey, and acts on the first tap. The caller configures it through the setters before
 * showing. Those values are saved in onSaveInstanceState and read back in onCreateDialog, except
 * the target view and listener. A tap either opens the premium or category filter dialog for
 * certain keys, or stores the choice in AppSettings and then writes texts[choice] into the target
 * view or notifies the OptionsListener. After a tap on any option, this dialog dismisses.
 */
package com.belrafen.quotepad;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.CategoryChips;
import com.belrafen.quotepad.widget.QuoteWidgetProvider;

public class OptionsDialog extends DialogFragment {

    /**
     * Not saved in the bundle, so it is null after recreation and only the stored setting and
     * listener paths remain.
     */
    private TextView targetView;
    /**
     * labels are the button captions by position; texts is looked up by the chosen index to fill
     * the target view, so it needs an entry for each reachable choice.
     */
    private String[] texts, labels;
    Dialog dialog = null;
    /**
     * Selects which setting the choice belongs to and which special cases apply: 2 is the category
     * filter, 3 with choice 4 needs a purchase, 20 and non-positive keys are not stored, and 1000
     * and up are widget settings stored as strings.
     */
    int optionKey = -1;
    /**
     * optionValue is the fallback selection when nothing is stored, and after a tap it holds the
     * chosen index read by the listener.
     */
    private int optionValue = -1, iconRes, titleRes;
    private boolean hasIcon = false;
    /**
     * Built only for key 2, from the stored category filter ids; for other keys it stays null.
     */
    private CategoryChips optionSource;
    /**
     * Remembered while the buttons are built so onResume can scroll it into view.
     */
    private RadioButton checkedButton;
    /**
     * When set, three options are shown whatever the label count, and for widget keys the value is
     * stored after a | separator.
     */
    private String extraValue = null;

    // Receives the chosen option when no target view is set
    OptionsListener listener;

    View contentView;
    private ScrollView scrollView;

    @Override
    public void onDestroyView() {
        // clear the dialog's dismiss message before the view goes away
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // scroll to the checked option
        if(checkedButton != null){
            // Posted so the scroll runs after layout, when the button's top position is known.
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0, checkedButton.getTop());
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Outside taps do not dismiss; the dialog closes through Cancel or a choice.
            dialog.setCanceledOnTouchOutside(false);
            // let the dialog window take focus and show the soft keyboard
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    void setTexts(String[] texts) { this.texts = texts; }

    public void setTitleRes(int stringId) { titleRes = stringId; }

    /**
     * hasIcon records that an icon was set, so the icon is saved only then and its presence is
     * restored from the bundle key.
     */
    public void setIconRes(int drawableId) {
        this.iconRes = drawableId;
        hasIcon = true;
    }

    void setOptionKey(int optionKey) {
        this.optionKey = optionKey;
    }

    int getOptionKey() {
        return optionKey;
    }

    void setOptionValue(int optionValue) {
        this.optionValue = optionValue;
    }

    int getOptionValue() {
        return optionValue;
    }

    void setLabels(String[] labels) {
        this.labels = labels;
    }

    void setTargetView(TextView targetView) {
        this.targetView = targetView;
    }

    /**
     * Stored as extraValue; see that field for its effect on the option count and the saved widget
     * value.
     */
    public void setSettingsTail(String value) {
        this.extraValue = value;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("title", titleRes);
        outState.putStringArray("labels", labels);
        outState.putStringArray("texts", texts);
        outState.putInt("optionKey", optionKey);
        outState.putInt("optionValue", optionValue);
        outState.putString("extraValue", extraValue);
        // The icon key is written only when set, and its presence alone restores hasIcon.
        if(hasIcon)
            outState.putInt("icon", iconRes);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        contentView = View.inflate(context, R.layout.dialog_options, null);

        scrollView = contentView.findViewById(R.id.dialog_options_scroll);
        RadioGroup rgOptions = contentView.findViewById(R.id.radio_group);
        RadioButton rbOption;

        Resources res = context.getResources();
        int padding16 = (int) res.getDimension(R.dimen.dp16);
        int padding6 = (int) res.getDimension(R.dimen.dp6);
        int textSize17 = (int) res.getDimension(R.dimen.text_sp17);

        int rbPaddingLeft = padding6;
        // Older platforms take their left padding for the radio buttons from a separate dimension.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rbPaddingLeft = (int) res.getDimension(R.dimen.rbPaddingLeftAPI16);
        }

        if(savedInstanceState != null) {
            titleRes = savedInstanceState.getInt("title");
            labels = savedInstanceState.getStringArray("labels");
            texts = savedInstanceState.getStringArray("texts");
            optionKey = savedInstanceState.getInt("optionKey");
            optionValue = savedInstanceState.getInt("optionValue");
            extraValue = savedInstanceState.getString("extraValue");
            hasIcon = savedInstanceState.containsKey("icon");
            if(hasIcon)
                iconRes = savedInstanceState.getInt("icon");
        }

        // Key 2 shows and edits the stored category filter, so its selection is the source.
        if (optionKey == 2) {
            optionSource = new CategoryChips(context);
            optionSource.setSelectedFromString(AppSettings.randomFilterCatIds);
        }

        // Missing arrays become empty; with no extraValue the option loop then adds no buttons.
        if (labels == null)
            labels = new String[0];

        if (texts == null)
            texts = new String[0];

        // A stored value of -1 means nothing is saved for this key, and optionValue chooses the
        // checked button instead. For example, with nothing stored and optionValue 2, the third
        // button starts checked.
        int selectedValue = AppSettings.getIntSetting(optionKey);
        if(selectedValue == -1)
            selectedValue = optionValue;

        int numOptions = labels.length;
        // With extraValue set the list shows three buttons regardless of the label count, so
        // labels then needs at least three entries.
        if(extraValue != null)
            numOptions = 3;

        int color = ContextCompat.getColor(context, R.color.textDialog);

        for (int i = 0; i < numOptions; i++) {
            String label = labels[i];
            rbOption = new RadioButton(getContext());
            rbOption.setPadding(rbPaddingLeft, padding16, padding6, padding16);
            rbOption.setGravity(Gravity.CENTER_VERTICAL);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                rbOption.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
            } else {
                rbOption.setTextAppearance(android.R.style.TextAppearance_Medium);
            }
            rbOption.setText(label);
            rbOption.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize17);
            rbOption.setTextColor(color);
            // The tag holds the index that the click handler reads back as the chosen value.
            rbOption.setTag(i);

            if (i == selectedValue) {
                rbOption.setChecked(true);
                checkedButton = rbOption;
            }

            // For the category option of key 2 with categories selected, the caption becomes the
            // label, a colon and the selected names string.
            if (optionKey == 2 && i == 1 && optionSource.hasSelection()) {
                String newText = String.format("%1$s: %2$s", label, optionSource.getSelectedNamesString());
                rbOption.setText(newText);
            }

            rbOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int newOptionValue = (int) v.getTag();
                    // Recorded before any branch so the listener and getOptionValue see the tapped
                    // index.
                    optionValue = newOptionValue;

                    // This choice needs the share purchase. Without it the premium dialog opens,
                    // nothing is stored, and this dialog still dismisses below.
                    if(optionKey == 3 && newOptionValue == 4 && !AppSettings.sharePurchased){
                        try {
                            PremiumDialog dialog = new PremiumDialog();
                            dialog.setMessageRes(R.string.dialog_premium_share);
                            dialog.setCancelable(true);
                            // A show that throws IllegalStateException, such as after the activity
                            // state is saved or with no activity, is ignored.
                            dialog.show(requireActivity().getSupportFragmentManager(), "DialogPremium");
                        }catch (IllegalStateException ignored) {
                        }
                    }else if(optionKey == 2 && newOptionValue == 1){ // show filter by category dialog
                        try {
                            FilterDialog filterDialog = new FilterDialog();
                            // The filter dialog gets the key, the category selection and this
                            // dialog's listener, so its own confirmation reaches the same host.
                            filterDialog.setSettingKey(optionKey);
                            filterDialog.setCategoryFilter(optionSource);
                            filterDialog.setListener(listener);
                            filterDialog.setCancelable(true);
                            filterDialog.show(requireActivity().getSupportFragmentManager(), "DialogFilters");
                            // Runs the pending show at once, before this dialog dismisses below.
                            requireActivity().getSupportFragmentManager().executePendingTransactions();
                        }catch (IllegalStateException ignored) {
                        }
                    }else{
                        // Widget keys store the value and extraValue joined by a bar, so choice 2
                        // with extraValue 5 gives 2|5; the widgets are then asked to refresh.
                        if (optionKey >= 1000) { // Widget options
                            AppSettings.saveStringSetting(
                                    getContext(),
                                    optionKey,
                                    newOptionValue + "|" + extraValue
                            );
                            QuoteWidgetProvider.requestUpdate(getContext());
                        } else if (optionKey > 0 && optionKey != 20) {
                            // Ordinary keys store the index as an int; key 20, key 0 and negative
                            // keys are not stored here.
                            AppSettings.saveIntSetting(
                                    getContext(),
                                    optionKey,
                                    newOptionValue
                            );
                        }

                        if (targetView != null) {
                            // The chosen index also indexes texts. For widget keys the text is
                            // wrapped in the display_as format and then in the list_item format.
                            String optionText = texts[newOptionValue];
                            if(optionKey >= 1000){
                                optionText = getString(R.string.display_as, optionText);
                                optionText = getString(R.string.list_item, optionText);
                            }
                            targetView.setText(optionText);
                        } else if (listener != null) {
                            // Without a target view, the host is notified and reads the choice
                            // through getOptionValue. A widget dialog recreated after a rotation
                            // has neither, and its choice is only stored.
                            listener.onConfirmed(OptionsDialog.this);
                        }
                    }
                    // Every tap ends here, including the premium and filter branches.
                    dialog.dismiss();
                }
            });

            rgOptions.addView(rbOption);
        }

        TextView negativeButton = contentView.findViewById(R.id.dialog_button_negative);
        negativeButton.setText(android.R.string.cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The positive button is hidden because tapping an option already confirms it.
        contentView.findViewById(R.id.dialog_button_positive).setVisibility(View.GONE);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(contentView);

        ConstraintLayout dialogTitle = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        if (hasIcon) {
            ImageView icon = dialogTitle.findViewById(R.id.dialog_title_icon);
            icon.setImageResource(iconRes);
            int textColor = ContextCompat.getColor(context, R.color.textBlack);
            icon.setColorFilter(textColor);
            icon.setVisibility(View.VISIBLE);
        }
        TextView tvTitle = dialogTitle.findViewById(R.id.dialog_title);
        tvTitle.setText(titleRes);

        builder.setCustomTitle(dialogTitle);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface. A target view is lost
        // on recreation, so a host that set one (the widget settings) need not be a listener.
        if (targetView == null && !(context instanceof ActivityConfigFrame)) {
            try {
                // Take the host as listener so we can send events to it
                listener = (OptionsDialog.OptionsListener) context;
            } catch (ClassCastException e) {
                // The context doesn't implement the interface, throw exception
                throw new ClassCastException(context.toString()
                        + " must implement NoticeDialogListener");
            }
        }
    }

    /**
     * Called after a stored choice when no target view is set; the passed dialog exposes
     * getOptionKey and getOptionValue for reading it.
     */
    public interface OptionsListener {
        void onConfirmed(DialogFragment dialog);
    }
}
