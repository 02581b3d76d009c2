/*
 * Shows a CalendarView dialog with cancel, OK and a neutral button that switches to
 * DateInputDialog for typed entry. The calendar field follows each picked day at midnight, and OK
 * copies its time into selectedMillis before calling the listener, which reads
 * getSelectedMillis(). A nonzero value given to setSelectedMillis() before creation preselects
 * that date and is passed on to the text dialog. The listener comes from the host in onAttach()
 * unless listenerAttached was set first, in which case the caller must assign listener itself.
 */
package com.belrafen.quotepad;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CalendarView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.quotepad.utils.AppSettings;

import java.util.Calendar;

public class DatePickerDialog2 extends DialogFragment {

    DatePickerListener listener;
    Dialog dialog = null;

    private CalendarView calendarView = null;

    /**
     * Starts at the time this object is created; the calendar view's listener and the OK button
     * write and read it.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * 0 means no date was given or confirmed.
     */
    private long selectedMillis = 0;
    /**
     * When true, onAttach() leaves listener as the caller set it.
     */
    boolean listenerAttached = false;

    /**
     * Package-visible so a caller can change the title before the dialog is shown.
     */
    int titleResId = R.string.dialog_datepicker_pickdate;


    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog == null || dialog.getWindow() == null) return;
        // Taps outside the dialog do not cancel it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    public long getSelectedMillis() {
        return selectedMillis;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View rootView = View.inflate(context, R.layout.dialog_calendar, null);
        calendarView = rootView.findViewById(R.id.calendar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Layout direction exists from API 17; the calendar is kept left-to-right in every
            // locale.
            calendarView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                // Month is zero-based, as CalendarView reports it. The time becomes 00:00:00, but
                // set() leaves the millisecond field as it was.
                calendar.set(year, month, dayOfMonth, 0, 0, 0);
            }
        });
        // 0 counts as no date, so the calendar view then opens on its own default.
        if (selectedMillis != 0) {
            calendarView.setDate(selectedMillis);
            calendar.setTimeInMillis(selectedMillis);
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
                // This is stored before the listener runs so the listener can read
                // getSelectedMillis(). Until a day is picked, calendar holds the given date, or
                // the time this dialog object was created when none was given.
                selectedMillis = calendar.getTimeInMillis();
                // The listener runs before dismissal.
                listener.onConfirmed(DatePickerDialog2.this);
                dialog.dismiss();
            }
        });
        TextView neutralButton = rootView.findViewById(R.id.dialog_button_neutral);
        neutralButton.setText(R.string.text);
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DateInputDialog dateInputDialog = new DateInputDialog();
                dateInputDialog.setCancelable(true);
                // Only a positive date is passed on, so the text dialog gets no initial date when
                // none was set.
                if (selectedMillis > 0) dateInputDialog.setInitialDate(selectedMillis);
                try {
                    // show() can throw IllegalStateException; then the setting is not saved and
                    // this dialog stays open.
                    dateInputDialog.show(requireActivity().getSupportFragmentManager(), "DialogDateInput");
                    AppSettings.saveIntSetting(context, 31, 1);
                    // This dialog closes only after the text dialog is shown, so one replaces the
                    // other.
                    dialog.dismiss();
                } catch (IllegalStateException exception) {
                }
            }
        });

        neutralButton.setVisibility(View.VISIBLE);

        builder.setView(rootView);

        ConstraintLayout titleView = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView title = titleView.findViewById(R.id.dialog_title);
        title.setText(titleResId);
        builder.setCustomTitle(titleView);

        return builder.create();
    }

    void setSelectedMillis(long millis) {
        selectedMillis = millis;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!listenerAttached) {
            // Verify that the host context implements the callback interface
            try {
                // The host must implement DatePickerListener, or attaching throws a
                // ClassCastException naming the context.
                listener = (DatePickerDialog2.DatePickerListener) context;
            } catch (ClassCastException e) {
                // The context doesn't implement the interface, throw exception
                throw new ClassCastException(context.toString()
                        + " must implement NoticeDialogListener");
            }
        }
    }


    public interface DatePickerListener {
        void onConfirmed(DialogFragment dialog);
    }
}
