/*
 * Shows a general yes/no dialog whose title, message, positive label and optional title icon come
 * from resource ids set by the caller before showing. The ids, along with the note id or the array
 * of selected ids and the selected id list, are written in onSaveInstanceState and read back in
 * onCreateDialog, so the dialog rebuilds after recreation. Only the positive button calls the
 * host's ConfirmDialogListener. The host can then read getNote, getSelectedIdList,
 * getSelectionCallback and the other getters from the fragment passed to it.
 */
package com.belrafen.quotepad;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.quotepad.model.Note;

import java.util.ArrayList;
import java.util.List;

public class ConfirmDialog extends DialogFragment {

    public interface ConfirmDialogListener {
        void onConfirmed(DialogFragment dialog);
    }

    ConfirmDialogListener listener;

    View dialogView;

    Dialog dialog = null;

    /**
     * Held only for the host to read back with getSelectionCallback; nothing in this class calls
     * it.
     */
    private CategoryDialog selectionCallback;
    /**
     * Saved as an ArrayList under "idList" and restored from it.
     */
    private List<Integer> selectedIdList;
    private boolean hasIcon = false;
    int messageRes;
    int titleRes;
    private int positiveRes;
    private int iconRes;
    private Note note = null;
    /**
     * When non-null, the message is formatted with the array's length.
     */
    private long[] selectedIds = null;
    Context context;
    boolean confirmed = false;

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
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

    /**
     * Must be called before the dialog is built. The three ids are used as string resources for
     * the title, the message and the positive button.
     */
    public void setTextIds(int titleId, int msgId, int posId) {
        titleRes = titleId;
        messageRes = msgId;
        positiveRes = posId;
    }

    /**
     * Marks that an icon was given, so the title shows it and the id is saved with the state.
     */
    public void setIcon(int res) {
        iconRes = res;
        hasIcon = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A note is saved only by its id and reloaded from QuoteDatabase on restore. The id array
        // is saved only when there is no note.
        if (note != null) {
            outState.putLong("NOTE_ID", note.getNoteId());
        } else if(selectedIds != null) {
            outState.putLongArray("SELECTED_IDS", selectedIds);
        }

        outState.putInt("msg", messageRes);
        outState.putInt("title", titleRes);
        outState.putInt("posButton", positiveRes);
        // The icon is saved only when one was set, and the selected list only when there is one.
        if (hasIcon) outState.putInt("icon", iconRes);
        if (selectedIdList != null) outState.putIntegerArrayList("idList", new ArrayList<>(selectedIdList));
    }

    List<Integer> getSelectedIdList() {
        return selectedIdList;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (savedInstanceState != null) {
            if(savedInstanceState.containsKey("NOTE_ID")) {
                note = QuoteDatabase.getInstance(getContext()).getNote(savedInstanceState.getLong("NOTE_ID"));
            }
            else if(savedInstanceState.containsKey("SELECTED_IDS")) {
                selectedIds = savedInstanceState.getLongArray("SELECTED_IDS");
            }

            messageRes = savedInstanceState.getInt("msg");
            titleRes = savedInstanceState.getInt("title");
            positiveRes = savedInstanceState.getInt("posButton");
            // hasIcon follows whether the key was saved. getInt gives 0 when the key is absent,
            // but then hasIcon is false and the value is not used.
            hasIcon = savedInstanceState.containsKey("icon");
            iconRes = savedInstanceState.getInt("icon");
            selectedIdList = savedInstanceState.getIntegerArrayList("idList");
        }

        dialogView = View.inflate(context, R.layout.dialog_confirm, null);

        TextView msg = dialogView.findViewById(R.id.dialog_confirm_msg);
        // With an id array, the message resource is a format string and the count is its argument;
        // for example, three selected ids format it with 3.
        if(selectedIds != null) {
            msg.setText(getString(messageRes, selectedIds.length));
        } else {
            msg.setText(messageRes);
        }
        msg.setTextSize(COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_sp17));

        TextView negativeButton = dialogView.findViewById(R.id.dialog_button_negative);
        negativeButton.setText(R.string.content_description_button_cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Closes without telling the host.
                dialog.dismiss();
            }
        });

        TextView positiveButton = dialogView.findViewById(R.id.dialog_button_positive);
        positiveButton.setText(positiveRes);
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The host is called before dismiss, while the dialog is still showing, so it can
                // read this fragment's getters.
                listener.onConfirmed(ConfirmDialog.this);
                dialog.dismiss();
            }
        });

        builder.setView(dialogView);

        ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        ((TextView) titleLayout.findViewById(R.id.dialog_title)).setText(titleRes);

        if (hasIcon) {
            ImageView icon = titleLayout.findViewById(R.id.dialog_title_icon);
            icon.setImageResource(iconRes);
            // The icon is tinted with the textBlack color, whatever colors the drawable has.
            icon.setColorFilter(androidx.core.content.ContextCompat.getColor(context,R.color.textBlack));
            icon.setVisibility(View.VISIBLE);
        }
        builder.setCustomTitle(titleLayout);

        return builder.create();
    }

    CategoryDialog getSelectionCallback() {
        return selectionCallback;
    }

    public Note getNote() {
        return note;
    }

    int getPositiveRes() {
        return positiveRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    void markConfirmed() {
        confirmed = true;
    }

    void setSelectionCallback(CategoryDialog categoryDialog) {
        selectionCallback = categoryDialog;
    }

    void setSelectedIdList(List<Integer> selectedIdList) {
        this.selectedIdList = selectedIdList;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        try {
            // The attaching Context itself must implement ConfirmDialogListener, or attach fails.
            listener = (ConfirmDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    public void setNote(Note note) {
        this.note = note;
    }
}
