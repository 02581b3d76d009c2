/*
 * Lets the user pick one of twelve color themes from a grid of swatches and save it. The style id
 * of the current pick is kept as the tag of the title icon. Grid taps move that tag, recolor the
 * title icon and buttons with the picked theme's accent, and move the check mark between items.
 * Save closes the dialog and, if colors were purchased, applies the tagged theme through
 * AppSettings; the host is told through ColorThemeListener when a restart is needed. Without the
 * purchase, a premium prompt is shown instead.
 */
package com.belrafen.quotepad;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.quotepad.utils.AppSettings;

public class ColorThemeDialog extends DialogFragment {

    public interface ColorThemeListener {
        void onConfirmed(DialogFragment dialog);
    }

    ColorThemeListener listener;

    View dialogView;

    /**
     * Filled in onStart from getDialog(); the Cancel and Save handlers close the dialog through
     * it.
     */
    Dialog dialog = null;

    Resources resources;

    private GridView themeGrid;
    /**
     * The grid item whose check icon (child 1) is showing. It stays null until getView or a tap
     * picks one.
     */
    private ConstraintLayout selectedItem = null;
    /**
     * The theme in force when the dialog was built. Taps never change it; they move titleIcon's
     * tag instead.
     */
    private int selectedTheme;
    /**
     * Besides showing the accent color, its tag holds the style id of the picked theme, and Save
     * reads the choice from that tag.
     */
    private ImageView titleIcon;
    private TextView positiveButton;
    private TextView negativeButton;

    /**
     * Grid position indexes this array, so reordering it reorders the swatches. Each entry is a
     * style resource whose attributes give the swatch's colors.
     */
    private int[] themeStyles = new int[]{R.style.color2crimson, R.style.color1blue, R.style.color3green, R.style.color4purple, R.style.color5red, R.style.color9turquoise,
            R.style.color8mustard, R.style.color7pink, R.style.color10orange, R.style.color11brown, R.style.color6lime, R.style.color12grayblue};

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Clearing the dismiss message means no Message is sent when this dialog is dismissed. It
        // is done before super.onDestroyView() runs.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the check on the picked item again when the fragment resumes.
        if (selectedItem != null) {
            selectedItem.getChildAt(1).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        ((TextView) titleLayout.findViewById(R.id.dialog_title)).setText(R.string.config_theme);
        titleIcon = titleLayout.findViewById(R.id.dialog_title_icon);
        titleIcon.setImageResource(R.drawable.ic_colors);
        titleIcon.setVisibility(View.VISIBLE);
        builder.setCustomTitle(titleLayout);

        resources = context.getResources();

        dialogView = View.inflate(context, R.layout.dialog_color_theme, null);

        negativeButton = dialogView.findViewById(R.id.dialog_button_negative);
        positiveButton = dialogView.findViewById(R.id.dialog_button_positive);
        themeGrid = dialogView.findViewById(R.id.dialog_theme_picker);

        // applyAccentColor uses titleIcon and both buttons, so this must stay after they are
        // looked up above.
        final int startingTheme = AppSettings.theme;
        int startingThemeColor = AppSettings.resolveThemeColorForTheme(context, AppSettings.theme, R.attr.themeColorAccent);
        applyAccentColor(startingThemeColor);

        selectedTheme = startingTheme;
        // Seeds the tag with the starting theme, so Save without any tap reapplies the current
        // theme.
        titleIcon.setTag(startingTheme);

        themeGrid.setAdapter(new ColorThemeAdapter(context));
        themeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                ConstraintLayout listItem = (ConstraintLayout) view;
                View preview = listItem.getChildAt(0);

                // Acts only when nothing is picked yet or the tapped theme differs from the tagged
                // one; tapping the picked swatch again does nothing. Example: starting on
                // color1blue and tapping the first swatch (color2crimson), the tags differ. The
                // tag becomes color2crimson, the title and buttons take crimson's accent, that
                // item's check shows tinted, and the blue item's check is hidden.
                if (selectedItem == null || !preview.getTag().equals(titleIcon.getTag())) {
                    titleIcon.setTag(preview.getTag());

                    int themeColor = AppSettings.resolveThemeColorForTheme(context, ((Integer) preview.getTag()), R.attr.themeColorAccent);
                    applyAccentColor(themeColor);
                    ImageView icon = (ImageView) listItem.getChildAt(1);
                    icon.setColorFilter(themeColor);

                    listItem.getChildAt(1).setVisibility(View.VISIBLE);
                    if (selectedItem != null) {
                        selectedItem.getChildAt(1).setVisibility(View.GONE);
                    }
                    selectedItem = listItem;

                }
            }
        });

        negativeButton.setText(R.string.content_description_button_cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the dialog without touching settings or calling the listener.
                dialog.dismiss();
            }
        });

        positiveButton.setText(R.string.save);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Without the colors purchase, the pick is dropped and a premium prompt is shown
                // instead.
                if (AppSettings.colorsPurchased) {
                    // The host is called only when applyTheme reports that a restart is needed.
                    boolean needsRestart = AppSettings.applyTheme(getActivity(), (int) titleIcon.getTag());
                    if (needsRestart) {
                        listener.onConfirmed(ColorThemeDialog.this);
                    }
                } else {
                    // requireActivity() and show() throw IllegalStateException when the fragment
                    // is detached or state has been saved. In that case the prompt is skipped
                    // silently.
                    try {
                        PremiumDialog premiumDialog = new PremiumDialog();
                        premiumDialog.setMessageRes(R.string.dialog_premium_colors);
                        premiumDialog.setCancelable(true);
                        premiumDialog.show(requireActivity().getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
        });

        builder.setView(dialogView);

        return builder.create();
    }

    /**
     * Uses one color for the title icon's tint and for the text of both buttons.
     */
    private void applyAccentColor(int themeColor) {
        titleIcon.setColorFilter(themeColor);
        negativeButton.setTextColor(themeColor);
        positiveButton.setTextColor(themeColor);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        try {
            // The attaching Context itself must implement ColorThemeListener, or attach fails.
            listener = (ColorThemeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement DialogColorThemeListener");
        }
    }

    /**
     * Gives the grid one swatch per themeStyles entry. getItem and getItemId return placeholders
     * because the click handler reads the theme from the view's tag.
     */
    private class ColorThemeAdapter extends BaseAdapter {

        Context context;

        ColorThemeAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return themeStyles.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ConstraintLayout btn;

            if (convertView == null) {
                // A recycled item is reused as is, so every property it shows must be reset below
                // for its new position.
                btn = (ConstraintLayout) View.inflate(context, R.layout.btn_themepicker, null);
            } else {
                btn = (ConstraintLayout) convertView;
            }

            // Child 0 is the swatch and child 1 the check icon. The swatch's tag carries the style
            // id, which the click handler and the check logic compare.
            TextView themeColorBtn = (TextView) btn.getChildAt(0);
            int theme = themeStyles[position];
            themeColorBtn.setTag(theme);

            // getCurrent() picks the drawable now showing if the background is a state list.
            // mutate() gives this view its own drawable state, so the colors set here do not
            // spread to other swatches sharing the resource.
            GradientDrawable background = (GradientDrawable)
                    themeColorBtn.getBackground().getCurrent().mutate();

            int fillColor = AppSettings.resolveThemeColorForTheme(context, themeStyles[position], R.attr.themeColorFooter);
            background.setColor(fillColor);

            // The border uses the theme's dark accent when the app is in dark mode, and its
            // primary color otherwise.
            int stroke = AppSettings.isDarkTheme ? R.attr.themeColorAccentDark : R.attr.themeColorPrimary;

            background.setStroke((int) resources.getDimension(R.dimen.cat_stroke), AppSettings.resolveThemeColorForTheme(context, themeStyles[position], stroke));
            themeColorBtn.setBackground(background);

            // Show the check mark on the item of the currently chosen theme
            if (selectedItem == null && titleIcon.getTag().equals(theme)) {
                selectedItem = btn;
                btn.getChildAt(1).setVisibility(View.VISIBLE);

            } else if (selectedTheme != theme) {

                // Any item whose theme is not the starting theme has its check hidden, so a
                // recycled view drops a check shown at its old position.
                btn.getChildAt(1).setVisibility(View.GONE);
            }

            return btn;
        }
    }
}
