/*
 * Builds the category edit dialog: a name field, a grid of colour swatches, and Cancel, Save and
 * Delete buttons. State lives in category and colorIndex. The swatch grid reads colorIndex on
 * every redraw, and a click only changes it and redraws, so nothing is stored before Save. Save
 * checks the name, then writes the name and colour into a new Category or into the instance
 * QuoteCache holds for the edited id. It then calls the host's listener and dismisses. The buttons
 * close through the dialog field, which onStart sets, and onAttach throws unless the host
 * implements CategoryDialogListener.
 */
package com.belrafen.quotepad;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.quotepad.model.Category;
import com.belrafen.quotepad.model.ColorPalette;
import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.QuoteCache;

/**
 * Creates a category, or renames, recolours or deletes the one given through setCategory(). Save
 * reports to the host, which reads the result through getCategory(): an id of -1 is a new
 * category, anything else an edit of the instance cached for its id. Delete asks a ConfirmDialog first; that
 * dialog reaches back to this one through getSelectionCallback(), and the host then removes the
 * category and closes this dialog with resetDialog().
 */
public class CategoryDialog extends DialogFragment {

    /**
     * Implemented by the host activity and called once per Save with this dialog; getCategory()
     * gives the result.
     */
    public interface CategoryDialogListener {
        void onConfirmed(DialogFragment dialog);
    }

    /**
     * Set in onAttach from the host activity.
     */
    CategoryDialogListener listener;

    /**
     * Set in onStart; the button handlers dismiss through it.
     */
    Dialog dialog = null;

    /** The category being edited, or null until Save for a new one. */
    private Category category = null;

    /** Index into the ColorPalette bg/stroke arrays, as Category.colorIndex. */
    private int colorIndex = -1;

    private EditText nameEdit;
    private int accentColor;

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message keeps the dialog from being
        // dismissed when its view is destroyed on recreation.
        if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog == null || dialog.getWindow() == null) return;
        // An outside tap does not close the dialog, so a typed name is not lost by accident.
        dialog.setCanceledOnTouchOutside(false);
        // Lets the name field take focus and bring up the keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * The category to edit. Without one the dialog creates a new category.
     */
    public void setCategory(Category category) {
        this.category = category;
    }

    /**
     * The edited category, or the new one once saved. Its name and colour are only changed on
     * Save, so after a delete confirmation it still holds the stored values.
     */
    public Category getCategory() {
        return category;
    }

    /**
     * Closes the dialog once the host has handled a confirmed delete.
     */
    public void resetDialog() {
        dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An edited category is kept by id and taken back from the cache on recreation; the typed
        // name is restored by the EditText itself.
        if (category != null) outState.putInt("CAT_ID", category.getId());
        // A colour picked but not yet saved survives recreation.
        outState.putInt("colorIndex", colorIndex);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        // The palette is loaded on first use. The range check below and the swatch count both
        // depend on it.
        if (ColorPalette.bgColors50 == null) ColorPalette.loadColors(context);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("CAT_ID")) {
                // The edited category is rebuilt from the saved id through the cache.
                category = QuoteCache.getById(savedInstanceState.getInt("CAT_ID"));
            }
            colorIndex = savedInstanceState.getInt("colorIndex", -1);
        }
        final boolean isNew = category == null;
        // Example: on first opening colorIndex is -1, so it is replaced with a random colour for a
        // new category or the stored one for an edit. An index past the palette's end is replaced
        // the same way.
        if (colorIndex < 0 || colorIndex >= ColorPalette.bgColors50.length) {
            colorIndex = isNew ? ColorPalette.pickRandomBgIndex() : category.getColorIndex();
        }
        accentColor = AppSettings.resolveThemeColor(context, R.attr.themeColorAccent);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View rootView = View.inflate(context, R.layout.dialog_edit_cat, null);

        nameEdit = rootView.findViewById(R.id.dialog_edit_cat_name);
        // The stored name is filled in only on first creation, so after a rotation the restored
        // typed text is not overwritten. The cursor goes to the end.
        if (!isNew && savedInstanceState == null) {
            nameEdit.setText(category.getName());
            nameEdit.setSelection(nameEdit.getText().length());
        }

        final GridView colorGrid = rootView.findViewById(R.id.dialog_edit_cat_color_picker);
        final SwatchAdapter adapter = new SwatchAdapter();
        colorGrid.setAdapter(adapter);
        colorGrid.setVisibility(View.VISIBLE);
        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position equals the palette index, so it becomes the new colorIndex, and
                // notifyDataSetChanged redraws the outlines.
                colorIndex = position;
                adapter.notifyDataSetChanged();
            }
        });

        TextView negativeButton = rootView.findViewById(R.id.dialog_button_negative);
        negativeButton.setText(R.string.cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves category untouched, and nothing reaches the host.
                dialog.dismiss();
            }
        });

        TextView positiveButton = rootView.findViewById(R.id.dialog_button_positive);
        positiveButton.setText(R.string.save);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString().trim();
                // An empty name is refused; the dialog stays open.
                if (name.isEmpty()) {
                    nameEdit.setError(getString(R.string.error_empty_category_name));
                    return;
                }
                if (category == null) {
                    // New categories keep the default id of -1 until SaveCategoryTask
                    // gives them their database id.
                    category = new Category(name, 0, colorIndex);
                } else {
                    // The host may hold a copy from before the cache was reloaded; the edit goes
                    // to the instance the cache holds for this id.
                    category = QuoteCache.getById(category.getId());
                    category.setName(name);
                    category.setColorIndex(colorIndex);
                }
                // The listener runs before the dismiss, so it can still read this dialog.
                listener.onConfirmed(CategoryDialog.this);
                dialog.dismiss();
            }
        });

        // Delete is offered for stored categories other than the default one (id 1), which takes
        // the notes of deleted categories.
        TextView deleteButton = rootView.findViewById(R.id.dialog_button_neutral);
        if (!isNew && category.getId() != 1) {
            deleteButton.setText(R.string.delete);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ConfirmDialog confirmDialog = new ConfirmDialog();
                        confirmDialog.setTextIds(R.string.dialog_delete_category_title,
                                R.string.dialog_delete_category_msg, R.string.dialog_confirm_delete);
                        confirmDialog.setIcon(R.drawable.ic_delete);
                        confirmDialog.setSelectionCallback(CategoryDialog.this);
                        confirmDialog.setCancelable(true);
                        // show() throws IllegalStateException once the activity has saved its
                        // state. The tap is then ignored and no confirmation appears.
                        confirmDialog.show(requireActivity().getSupportFragmentManager(), "DialogConfirmDeleteCat");
                    } catch (IllegalStateException ignored) {
                    }
                }
            });
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        builder.setView(rootView);

        ConstraintLayout titleView = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        TextView title = titleView.findViewById(R.id.dialog_title);
        // The title tells a new category from an edit by whether a category was given or restored.
        title.setText(isNew ? R.string.dialog_new_category : R.string.dialog_edit_category);
        builder.setCustomTitle(titleView);

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement CategoryDialogListener.
            listener = (CategoryDialogListener) context;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the host, so a missing interface shows up at attach
            // time.
            throw new ClassCastException(context.toString()
                    + " must implement CategoryDialogListener");
        }
    }

    /**
     * One round swatch per category colour, filled and outlined as a category chip. The chosen
     * one gets a thick accent outline.
     */
    private class SwatchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One cell per palette entry. getItem and getItemId return the position, which is the
            // colour index.
            return ColorPalette.bgColors50.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            FrameLayout cell;
            View swatch;
            // The swatch diameter is twice the dp16 dimension.
            int size = (int) context.getResources().getDimension(R.dimen.dp16) * 2;
            // A recycled cell keeps its padding and swatch view; only the tag and drawable are set
            // again below.
            if (convertView == null) {
                cell = new FrameLayout(context);
                int padding = (int) context.getResources().getDimension(R.dimen.dp6);
                cell.setPadding(padding, padding, padding, padding);
                swatch = new View(context);
                cell.addView(swatch, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
            } else {
                cell = (FrameLayout) convertView;
                swatch = cell.getChildAt(0);
            }
            swatch.setTag(position);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            // Same fill as Category.getDisplayColor().
            drawable.setColor(AppSettings.isDarkTheme
                    ? ColorPalette.getBg100Color(position)
                    : ColorPalette.getBg50Color(position));
            if (position == colorIndex) {
                // The selected outline is at least dp4Size, or an eighth of the diameter when that
                // is larger. Example: a 96 px swatch gives 12 px unless dp4Size is bigger.
                drawable.setStroke(Math.max(AppSettings.dp4Size, size / 8), accentColor);
            } else {
                // Other swatches get their palette stroke, at least 2 px even when dp2Size is
                // smaller.
                drawable.setStroke(Math.max(AppSettings.dp2Size, 2), ColorPalette.getStroke250Color(position));
            }
            swatch.setBackground(drawable);
            // The view's selected state matches the accent outline.
            swatch.setSelected(position == colorIndex);
            return cell;
        }
    }
}
