/*
 * Lists each poster font as a radio button drawn in that font and reports the tapped one to the
 * host activity, which attaches as FontPickerListener in onAttach. The host sets the current
 * choice with setFontIndex before showing; onCreateDialog checks that row, and onResume scrolls it
 * into view once the list is laid out. A tap stores the row's index in fontIndex, calls the
 * listener, which reads getFontIndex, and closes the dialog; cancel closes it without a call. Only
 * fontIndex is saved across recreation.
 */
package com.belrafen.quotepad;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.quotepad.utils.AppUtils;

/**
 * Single-choice list of the poster fonts (R.array.option_text_fontfamily), each shown in its own
 * typeface. Tapping one applies it at once: the host is told and reads it through getFontIndex().
 */
public class FontPickerDialog extends DialogFragment {

    public interface FontPickerListener {
        void onConfirmed(DialogFragment dialog);
    }

    FontPickerListener listener;

    /**
     * Captured in onStart; the row handlers and cancel dismiss through it.
     */
    Dialog dialog = null;

    /**
     * Index into R.array.option_text_fontfamily; a value outside it leaves no row checked and
     * nothing to scroll to.
     */
    private int fontIndex = 0;

    private ScrollView scrollView;
    /**
     * The row matching fontIndex when the list was built, kept for the scroll in onResume.
     */
    private RadioButton checkedButton;

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scrolls to the checked font once the list is laid out.
        if (checkedButton != null) {
            // Posted so it runs after layout; before that the row's getTop would still be 0.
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
        if (dialog == null || dialog.getWindow() == null) return;
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    void setFontIndex(int index) {
        fontIndex = index;
    }

    int getFontIndex() {
        return fontIndex;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("fontIndex", fontIndex);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        if (savedInstanceState != null) {
            // Falls back to the current value when the key is absent.
            fontIndex = savedInstanceState.getInt("fontIndex", fontIndex);
        }

        View rootView = View.inflate(context, R.layout.dialog_font_picker, null);
        scrollView = rootView.findViewById(R.id.dialog_font_scroll);
        RadioGroup group = rootView.findViewById(R.id.dialog_font_group);

        Resources res = context.getResources();
        String[] labels = res.getStringArray(R.array.option_text_fontfamily);
        // Typeface keys for AppUtils.getTypeface, aligned with the labels.
        String[] keys = res.getStringArray(R.array.font_names_ref);
        // getDimension already converts to pixels, which is why the text size is set below with
        // COMPLEX_UNIT_PX; passing it as sp would scale it a second time.
        int padding16 = (int) res.getDimension(R.dimen.dp16);
        int padding6 = (int) res.getDimension(R.dimen.dp6);
        int textSize = (int) res.getDimension(R.dimen.text_sp18);
        int color = ContextCompat.getColor(context, R.color.textDialog);

        for (int i = 0; i < labels.length; i++) {
            RadioButton rbFont = new RadioButton(context);
            rbFont.setPadding(padding6, padding16, padding6, padding16);
            rbFont.setGravity(Gravity.CENTER_VERTICAL);
            rbFont.setText(labels[i]);
            rbFont.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            rbFont.setTextColor(color);
            // Rows beyond the keys array use their row number as key, e.g. row 7 asks
            // AppUtils.getTypeface for "7".
            String key = i < keys.length ? keys[i] : String.valueOf(i);
            rbFont.setTypeface(AppUtils.getTypeface(context, key));
            // The tag carries the row index to the shared click handler.
            rbFont.setTag(i);
            if (i == fontIndex) {
                rbFont.setChecked(true);
                checkedButton = rbFont;
            }
            rbFont.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Also reached when the already checked row is tapped, so the host is told
                    // even when nothing changed.
                    fontIndex = (int) v.getTag();
                    listener.onConfirmed(FontPickerDialog.this);
                    dialog.dismiss();
                }
            });
            // As children of the RadioGroup the rows are exclusive: checking one unchecks the
            // previous one.
            group.addView(rbFont);
        }

        TextView negativeButton = rootView.findViewById(R.id.dialog_button_negative);
        negativeButton.setText(R.string.cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(rootView);

        ConstraintLayout titleView = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        TextView title = titleView.findViewById(R.id.dialog_title);
        title.setText(R.string.dialog_font_title);
        builder.setCustomTitle(titleView);

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement FontPickerListener.
            listener = (FontPickerListener) context;
        } catch (ClassCastException e) {
            // Fails at attach time, with the host named, when the activity lacks the interface.
            throw new ClassCastException(context.toString()
                    + " must implement FontPickerListener");
        }
    }
}
