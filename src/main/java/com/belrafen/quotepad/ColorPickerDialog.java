/*
 * Shows a grid of color swatches in the category-edit layout with its edit fields hidden, plus
 * cancel and save buttons. ColorSwatchAdapter colors each swatch from ColorPalette, tags it with
 * its grid position, and outlines the one at its selected index with a thick accent stroke and
 * elevation, recording it in selectedView. Tapping a different swatch moves that index and redraws
 * the grid; save calls the host's listener, which reads getSelectedColor(), and then dismisses.
 * setSelectedColor() only takes effect if called before onCreateDialog() builds the adapter.
 */
package com.belrafen.quotepad;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.quotepad.model.ColorPalette;
import com.belrafen.quotepad.utils.AppSettings;

public class ColorPickerDialog extends DialogFragment {

    private Context context;

    private ColorPickerListener listener;

    private GridView colorGrid;

    /**
     * The swatch view last drawn or tapped as selected; null until then, and its tag is what
     * getSelectedColor() returns.
     */
    private View selectedView = null;

    /**
     * Initial selected position, handed to the adapter when the dialog is built.
     */
    private int selectedColor;

    private Dialog dialog = null;

    /**
     * When true the grid has ColorPalette.customColorCount extra swatches, and the first that many
     * carry the day/night marker.
     */
    private boolean dayNightMode = true;

    private int accentColor;
    private int hintColor;


    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }



    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog == null || dialog.getWindow() == null) return;
        // A tap outside the dialog does not cancel it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    int getSelectedColor() {
        // Returns the selected swatch's grid position, not a color value; after tapping the fourth
        // swatch it is 3, and it is 0 if no swatch was ever marked.
        return selectedView != null ? ((int) selectedView.getTag()) : 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        accentColor = AppSettings.resolveThemeColor(context, R.attr.themeColorAccent);
        hintColor = ContextCompat.getColor(context, R.color.textHint);

        View rootView = View.inflate(context, R.layout.dialog_edit_cat, null);
        // Hides the edit part of the shared layout so only the color grid shows.
        rootView.findViewById(R.id.cat_edit_container).setVisibility(View.GONE);

        colorGrid = rootView.findViewById(R.id.dialog_edit_cat_color_picker);
        final ColorSwatchAdapter adapter = new ColorSwatchAdapter(selectedColor);
        colorGrid.setAdapter(adapter);
        colorGrid.setVisibility(View.VISIBLE);
        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Each grid cell is a FrameLayout whose first child is the tagged swatch.
                View swatchView = ((FrameLayout) view).getChildAt(0);

                // A tap on the swatch already selected does nothing; otherwise the adapter's index
                // moves and invalidateViews() redraws every cell so the strokes follow.
                if (selectedView == null || !(swatchView.getTag().equals(selectedView.getTag()))) {
                    adapter.setSelectedIndex((int) swatchView.getTag());
                    selectedView = swatchView;
                    colorGrid.invalidateViews();
                }
            }
        });

        TextView negativeButton = rootView.findViewById(R.id.dialog_button_negative);
        negativeButton.setText(android.R.string.cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView positiveButton = rootView.findViewById(R.id.dialog_button_positive);
        positiveButton.setText(R.string.save);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismissal so it can read getSelectedColor().
                listener.onConfirmed(ColorPickerDialog.this);
                dialog.dismiss();
            }
        });

        builder.setView(rootView);
        ConstraintLayout titleView = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        TextView title = titleView.findViewById(R.id.dialog_title);
        title.setText(R.string.pick_color);
        builder.setCustomTitle(titleView);

        return builder.create();
    }

    void disableDayNight() {
        dayNightMode = false;
    }

    void setSelectedColor(int colorIdx) {
        selectedColor = colorIdx;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host Activity must implement ColorPickerListener, or attaching throws a
            // ClassCastException naming the context.
            listener = (ColorPickerListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }

    }

    private class ColorSwatchAdapter extends BaseAdapter {

        /**
         * Position drawn as selected; starts at selectedColor and moves on taps.
         */
        int selectedIndex;

        ColorSwatchAdapter(int index) {
            selectedIndex = index;
        }

        void setSelectedIndex(int idx) {
            selectedIndex = idx;
        }

        @Override
        public int getCount() {
            int size = ColorPalette.paletteColors.size();
            // With 20 palette colors and customColorCount 2, day/night mode gives 22 swatches and
            // the plain mode 20.
            if (dayNightMode) size += ColorPalette.customColorCount;
            return size;
        }

        @Override
        public Object getItem(int position) {
            // The click handler works from view tags, so items and ids are not needed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            FrameLayout frame;
            if (view == null) {
                // The grid passes back recycled cells, so every property set below is reset on
                // each call.
                frame = (FrameLayout) View.inflate(context, R.layout.btn_colorpicker, null);
            } else {
                frame = (FrameLayout) view;
            }
            TextView swatch = (TextView) frame.getChildAt(0);
            // The tag is the position, which the click handler and getSelectedColor() read.
            swatch.setTag(position);

            GradientDrawable background = (GradientDrawable) swatch.getBackground().getCurrent();
            // getCurrent() picks the drawable currently shown by the background, and mutate()
            // gives this swatch its own state so its color and stroke do not change other swatches
            // sharing that background.
            GradientDrawable backgroundDrawable = (GradientDrawable) background.mutate();

            int color;
            if (dayNightMode) {
                color = ColorPalette.getColorAt(position);
                // The first swatches carry the day/night marker
                if (position < ColorPalette.customColorCount) {
                    frame.findViewById(R.id.daynight).setVisibility(View.VISIBLE);
                } else {
                    frame.findViewById(R.id.daynight).setVisibility(View.GONE);
                }
            } else {
                color = ColorPalette.getPaletteColor(position);
            }
            backgroundDrawable.setColor(color);
            // The selected swatch gets the wider dp4 accent stroke and dp3 elevation and becomes
            // selectedView; all others get a dp1 hint stroke and no elevation.
            if (position == selectedIndex) {
                backgroundDrawable.setStroke(AppSettings.dp4Size, accentColor);
                androidx.core.view.ViewCompat.setElevation(swatch, AppSettings.dp3Size);
                selectedView = swatch;
            } else {
                backgroundDrawable.setStroke(AppSettings.dp1Size, hintColor);
                androidx.core.view.ViewCompat.setElevation(swatch, 0);
            }

            swatch.setBackground(backgroundDrawable);

            return frame;
        }

    }

    public interface ColorPickerListener {
        void onConfirmed(DialogFragment dialog);
    }
}
