/*
 * Shows a date picker dialog and passes the chosen day, as epoch milliseconds, to the edit-note
 * activity given through setActivity. onCreateDialog seeds the picker from selectedMillis, or from
 * the current time when that is 0. It also applies an optional minimum date and a custom title,
 * and turns the neutral button into a switch to a typed date entry dialog. onDateSet reuses the
 * calendar built in onCreateDialog, so onCreateDialog must run before a date is set.
 */
package com.belrafen.quotepad;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.quotepad.utils.AppSettings;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Assigned in onStart and used by the neutral button's handler to close this picker once the
     * text entry dialog has been shown.
     */
    Dialog dialog = null;
    /**
     * Created in onCreateDialog and reused by onDateSet, so the time of day of the seed value
     * survives into the result.
     */
    private Calendar calendar = null;
    private ActivityEditNote listener;
    /**
     * Zero means no date has been chosen yet; setSelectedMillis or onDateSet fill it.
     */
    private long selectedMillis = 0;
    /**
     * Earliest selectable date in epoch milliseconds; null leaves the picker without a lower
     * bound.
     */
    private Long minDate = null;
    int titleRes = R.string.dialog_datepicker_pickdate;

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Detach the dismiss message of a retained dialog
        if (dialog != null && getRetainInstance()) dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onStart(){
        super.onStart();
        dialog = getDialog();
        // Clearing these two window flags lets the dialog take focus and show the soft keyboard,
        // and outside taps are ignored so a stray touch does not close the picker.
        if( dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        calendar = Calendar.getInstance();
        if(selectedMillis != 0){
            calendar.setTimeInMillis(selectedMillis);
        }
        else {
            calendar.setTime(new Date());
        }
        // Calendar months count from 0, which is what DatePickerDialog expects, so month is passed
        // on unchanged.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(requireContext(), this, year, month, day);

        if(minDate != null) {
            dialog.getDatePicker().setMinDate(minDate);
        }

        ConstraintLayout titleView = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView title = titleView.findViewById(R.id.dialog_title);
        title.setText(titleRes);
        dialog.setCustomTitle(titleView);

        // Set sizes in SP. getButton returns null until the dialog's views exist, so they are
        // created here, before the dialog is shown.
        dialog.create();
        Button pickerButton = dialog.getButton(DatePickerDialog.BUTTON_POSITIVE);
        if(pickerButton != null){
            pickerButton.setTextSize(AppSettings.textSp15Size);
        }

        pickerButton = dialog.getButton(DatePickerDialog.BUTTON_NEGATIVE);
        if(pickerButton != null){
            pickerButton.setTextSize(AppSettings.textSp15Size);
        }

        // The neutral button becomes a switch to typed entry, and the current selection, if any,
        // is handed over so the text dialog starts from the same date.
        pickerButton = dialog.getButton(DatePickerDialog.BUTTON_NEUTRAL);
        if(pickerButton != null){
            pickerButton.setVisibility(View.VISIBLE);
            pickerButton.setTextSize(AppSettings.textSp15Size);
            pickerButton.setText(R.string.text);
            pickerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DateInputDialog dateInputDialog = new DateInputDialog();
                    dateInputDialog.setCancelable(true);
                    if(selectedMillis > 0) {
                        dateInputDialog.setSelectedMillis(selectedMillis);
                    }
                    try {
                        dateInputDialog.show(DatePickerFragment.this.requireActivity().getSupportFragmentManager(), "DialogDateInput");
                        // Setting 31 is stored as 1 only after show succeeds; an
                        // IllegalStateException from show skips both this save and the dismissal
                        // below.
                        AppSettings.saveIntSetting(DatePickerFragment.this.requireActivity(), 31, 1);
                        DatePickerFragment.this.dialog.dismiss();
                    }
                    catch(IllegalStateException e){
                        // Ignored: the text input dialog can't be shown in the current state
                    }
                }
            });
        }

        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // For example, if the picker was seeded at 14:30, any picked day comes back at 14:30 of
        // that day, because set(year, month, day) leaves the time fields untouched.
        calendar.set(year, month, day);
        selectedMillis = calendar.getTimeInMillis();
        // The listener must be set through setActivity before a date is chosen.
        listener.setNoteDate(selectedMillis);
    }

    public void setActivity(ActivityEditNote listener) {
        this.listener = listener;
    }

    /**
     * Takes effect as the starting date only if called before onCreateDialog; 0 keeps the current
     * date.
     */
    void setSelectedMillis(long millis){
        selectedMillis = millis;
    }

}
