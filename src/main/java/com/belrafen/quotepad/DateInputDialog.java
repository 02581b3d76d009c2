/*
 * Shows a dialog where a date is typed into day, month and year fields and hands a checked date
 * back to the host activity. The host attaches as DateInputListener in onAttach, may call
 * setSelectedMillis or setInitialDate before showing, and reads getSelectedMillis from inside
 * onConfirmed. onCreateDialog fills the fields and wires the layout's own buttons, onStart
 * captures the Dialog those buttons dismiss, and readDate turns the text into milliseconds or
 * rejects it. selectedMillis is the only value saved across recreation; the field text comes back
 * through the views' own saved state.
 */
package com.belrafen.quotepad;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Typed date entry, the text alternative to the calendar dialogs (date input format 1). The day,
 * month and year fields start on the given date, or on today when none is set. On OK a valid date
 * is stored in selectedMillis, keeping the time of day of the initial date, and the host's
 * DateInputListener is called; an impossible date marks the fields and keeps the dialog open.
 */
public class DateInputDialog extends DialogFragment {

    /**
     * Called once per confirmed date, after selectedMillis holds it and before the dialog closes;
     * cancelling never calls it.
     */
    public interface DateInputListener {
        void onConfirmed(DialogFragment dialog);
    }

    /**
     * Set in onAttach from the host activity; the OK handler calls it without a null check.
     */
    DateInputListener listener;

    /**
     * Captured in onStart; both buttons dismiss through it, so they only work once the dialog has
     * started.
     */
    Dialog dialog = null;

    /** 0 means no date is set, and the fields start on today. */
    private long selectedMillis = 0;

    private EditText dayEdit, monthEdit, yearEdit;

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message keeps the dialog from being
        // dismissed while its view is torn down, such as on rotation.
        if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog == null || dialog.getWindow() == null) return;
        // A touch outside the dialog does not close it, so typed values are not lost by a stray
        // tap.
        dialog.setCanceledOnTouchOutside(false);
        // Lets the fields take focus and bring up the keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    public long getSelectedMillis() {
        return selectedMillis;
    }

    void setSelectedMillis(long millis) {
        selectedMillis = millis;
    }

    /**
     * Same as setSelectedMillis; used when another date dialog hands over its date.
     */
    void setInitialDate(long millis) {
        selectedMillis = millis;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The typed values are restored by the fields themselves.
        outState.putLong("selectedMillis", selectedMillis);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        // On recreation the saved value replaces whatever the host set, so the dialog keeps the
        // date it had.
        if (savedInstanceState != null) {
            selectedMillis = savedInstanceState.getLong("selectedMillis", 0);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View rootView = View.inflate(context, R.layout.dialog_date_input, null);

        dayEdit = rootView.findViewById(R.id.dialog_date_day);
        monthEdit = rootView.findViewById(R.id.dialog_date_month);
        yearEdit = rootView.findViewById(R.id.dialog_date_year);

        // Filled only on a fresh start; after recreation this would overwrite the text the user
        // had typed.
        if (savedInstanceState == null) {
            Calendar calendar = Calendar.getInstance();
            if (selectedMillis != 0) calendar.setTimeInMillis(selectedMillis);
            dayEdit.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            // Calendar months are zero-based; the field shows 1 to 12.
            monthEdit.setText(String.valueOf(calendar.get(Calendar.MONTH) + 1));
            yearEdit.setText(String.valueOf(calendar.get(Calendar.YEAR)));
        }

        TextView negativeButton = rootView.findViewById(R.id.dialog_button_negative);
        negativeButton.setText(R.string.cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView positiveButton = rootView.findViewById(R.id.dialog_button_positive);
        positiveButton.setText(android.R.string.ok);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These are views of the layout, not dialog buttons, so nothing closes the dialog
                // until dismiss is called; returning early keeps it open for a correction.
                long millis = readDate();
                if (millis == Long.MIN_VALUE) {
                    // The error is shown on the year field whichever field is wrong.
                    yearEdit.setError(getString(R.string.error_invalid_date));
                    return;
                }
                // Stored before the listener runs so it can read getSelectedMillis().
                selectedMillis = millis;
                listener.onConfirmed(DateInputDialog.this);
                dialog.dismiss();
            }
        });

        builder.setView(rootView);

        ConstraintLayout titleView = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        TextView title = titleView.findViewById(R.id.dialog_title);
        title.setText(R.string.dialog_datepicker_pickdate);
        builder.setCustomTitle(titleView);

        return builder.create();
    }

    /**
     * The typed date with the time of day of the initial date (or of now), or Long.MIN_VALUE when
     * a field is empty or the date does not exist, e.g. 31/4 or 29/2 of a common year.
     */
    private long readDate() {
        int day, month, year;
        try {
            day = Integer.parseInt(dayEdit.getText().toString().trim());
            month = Integer.parseInt(monthEdit.getText().toString().trim());
            year = Integer.parseInt(yearEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            return Long.MIN_VALUE;
        }
        // Rejects month 13, day 0, year 0 and negative values before the calendar sees them; the
        // day's upper bound waits until the month is known.
        if (year < 1 || month < 1 || month > 12 || day < 1) return Long.MIN_VALUE;

        Calendar calendar = Calendar.getInstance();
        if (selectedMillis != 0) calendar.setTimeInMillis(selectedMillis);
        // Day 1 comes first because the calendar is lenient: keeping day 31 of the initial date
        // while moving to April would roll over into May, and getActualMaximum would then measure
        // May.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        // Day 31 with month 4 meets a maximum of 30 and is refused; 29 February passes only in a
        // leap year, where the maximum is 29 rather than 28.
        if (day > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) return Long.MIN_VALUE;
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return calendar.getTimeInMillis();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement DateInputListener.
            listener = (DateInputListener) context;
        } catch (ClassCastException e) {
            // Rethrown with the host named, so an activity lacking the interface fails at attach
            // time with a readable message.
            throw new ClassCastException(context.toString()
                    + " must implement DateInputListener");
        }
    }
}
