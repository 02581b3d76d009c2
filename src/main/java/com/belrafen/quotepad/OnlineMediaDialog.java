/*
 * Collects up to six image addresses typed by the user and hands them to the hosting activity. The
 * host sets the visible field count through setUrlCount before showing, and onCreateDialog hides
 * the remaining fields. Every field gets a shared text watcher that revalidates all six through
 * isValidUrl. On save, the non-empty trimmed entries are gathered into urls and
 * OnlineMediaListener.onConfirmed is called, and the host reads them with getUrls. Field text and
 * the count survive recreation through onSaveInstanceState and the saved bundle.
 */
package com.belrafen.quotepad;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.quotepad.utils.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class OnlineMediaDialog extends DialogFragment {

    /**
     * All six fields are validated, saved and collected, including the ones hidden by urlCount.
     */
    private EditText urlEdit0, urlEdit1, urlEdit2, urlEdit3, urlEdit4, urlEdit5;
    private TextView saveButton;
    /**
     * Scratch holder for the field being read in the save handler; it carries nothing from one
     * save to the next.
     */
    private String currentUrl;
    /**
     * Set in onStart and used by the button handlers to dismiss, so those clicks rely on onStart
     * having run.
     */
    private Dialog dialog = null;
    private InputMethodManager inputMethodManager;
    private OnlineMediaListener listener;
    private Context context;
    /**
     * saveEnabled mirrors the last result of updateSaveState and gates the save click; while
     * allowNonImageUrls is false, isValidUrl accepts only image file endings.
     */
    private boolean saveEnabled = false, allowNonImageUrls = false;
    /**
     * Replaced with a new list on each accepted save, so a reference kept from an earlier getUrls
     * call does not see later saves.
     */
    private List<String> urls = new ArrayList<>();
    /**
     * Number of fields left visible, from setUrlCount or the restored bundle; see the switch in
     * onCreateDialog.
     */
    private int urlCount;

    /**
     * Enables saving only when every field is empty or passes isValidUrl, and shows that with the
     * accent or grey text color. Six empty fields count as valid, so save is enabled and then
     * yields an empty list.
     */
    private void updateSaveState() {
        boolean allValid = isValidUrl(urlEdit0.getText().toString().trim()) &&
                isValidUrl(urlEdit1.getText().toString().trim()) &&
                isValidUrl(urlEdit2.getText().toString().trim()) &&
                isValidUrl(urlEdit3.getText().toString().trim()) &&
                isValidUrl(urlEdit4.getText().toString().trim()) &&
                isValidUrl(urlEdit5.getText().toString().trim());

        if (allValid) {
            saveEnabled = true;
            saveButton.setTextColor(AppSettings.resolveThemeColor(context, R.attr.themeColorAccent));
        } else {
            saveEnabled = false;
            saveButton.setTextColor(ContextCompat.getColor(context, R.color.colorGris));
        }
    }

    @Override
    public void onDestroyView() {
        // clear the dialog's dismiss message before the view goes away
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // enable dismiss by outside touch
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(true);
            // let the dialog window take focus and show the soft keyboard
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        // Recomputed here because text restored in onCreateDialog is set before the watchers are
        // added, so restoring it does not trigger them.
        updateSaveState();
    }

    /**
     * Gives the host the entries from the latest accepted save in field order, or an empty list if
     * no save was accepted.
     */
    List<String> getUrls() {
        return urls;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in a field because updateSaveState needs it for theme and color lookups.
        context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View rootView = View.inflate(getActivity(), R.layout.dialog_online_media, null);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        TextView buttonNegative = rootView.findViewById(R.id.dialog_button_negative);
        saveButton = rootView.findViewById(R.id.dialog_button_positive);
        urlEdit0 = rootView.findViewById(R.id.dialog_url_edit);
        urlEdit1 = rootView.findViewById(R.id.dialog_url_edit1);
        urlEdit2 = rootView.findViewById(R.id.dialog_url_edit2);
        urlEdit3 = rootView.findViewById(R.id.dialog_url_edit3);
        urlEdit4 = rootView.findViewById(R.id.dialog_url_edit4);
        urlEdit5 = rootView.findViewById(R.id.dialog_url_edit5);

        builder.setView(rootView);

        ConstraintLayout titleBar = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView tvTitle = titleBar.findViewById(R.id.dialog_title);
        ImageView icon = titleBar.findViewById(R.id.dialog_title_icon);
        icon.setVisibility(View.VISIBLE);
        builder.setCustomTitle(titleBar);
        tvTitle.setText(R.string.online_media_title);
        icon.setImageResource(R.drawable.ic_media_online_pic);

        // Text is restored under keys url0 to url5, and the field count under urlCount, which
        // must match the keys written when state is saved.
        if(savedInstanceState != null){
            urlCount = savedInstanceState.getInt("urlCount");
            urlEdit0.setText(savedInstanceState.getString("url0"));
            urlEdit1.setText(savedInstanceState.getString("url1"));
            urlEdit2.setText(savedInstanceState.getString("url2"));
            urlEdit3.setText(savedInstanceState.getString("url3"));
            urlEdit4.setText(savedInstanceState.getString("url4"));
            urlEdit5.setText(savedInstanceState.getString("url5"));
        }

        // hide the fields beyond urlCount
        switch (urlCount){
            // The cases fall through with no break, so a count of 3 enters at case 3 and hides
            // fields 3, 4 and 5, leaving fields 0 to 2. A count of 0 or above 5 matches no case
            // and leaves all six visible.
            case 1:
                urlEdit1.setVisibility(View.GONE);
            case 2:
                urlEdit2.setVisibility(View.GONE);
            case 3:
                urlEdit3.setVisibility(View.GONE);
            case 4:
                urlEdit4.setVisibility(View.GONE);
            case 5:
                urlEdit5.setVisibility(View.GONE);
        }

        // One watcher shared by all six fields, so any edit revalidates the whole set, not just
        // the changed field.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveState();
            }
        };

        urlEdit0.addTextChangedListener(textWatcher);
        urlEdit1.addTextChangedListener(textWatcher);
        urlEdit2.addTextChangedListener(textWatcher);
        urlEdit3.addTextChangedListener(textWatcher);
        urlEdit4.addTextChangedListener(textWatcher);
        urlEdit5.addTextChangedListener(textWatcher);

        TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the keyboard, clears focus and consumes the action; any other action
                // returns false so the field handles it normally.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.clearFocus();
                    return true;
                }
                return false;
            }
        };

        urlEdit0.setOnEditorActionListener(editorActionListener);
        urlEdit1.setOnEditorActionListener(editorActionListener);
        urlEdit2.setOnEditorActionListener(editorActionListener);
        urlEdit3.setOnEditorActionListener(editorActionListener);
        urlEdit4.setOnEditorActionListener(editorActionListener);
        urlEdit5.setOnEditorActionListener(editorActionListener);

        buttonNegative.setText(R.string.cancel);
        buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the dialog field assigned in onStart.
                dialog.dismiss();
            }
        });

        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks while any field is invalid do nothing, and the dialog stays open.
                if(saveEnabled){
                    // A fresh list per save. Trimmed entries are added in field order and empty
                    // fields are skipped, so with only fields 0 and 2 filled the list holds those
                    // two in that order.
                    urls = new ArrayList<>();

                    currentUrl = urlEdit0.getText().toString().trim();
                    if(!currentUrl.isEmpty())
                        urls.add(currentUrl);
                    currentUrl = urlEdit1.getText().toString().trim();
                    if(!currentUrl.isEmpty())
                        urls.add(currentUrl);
                    currentUrl = urlEdit2.getText().toString().trim();
                    if(!currentUrl.isEmpty())
                        urls.add(currentUrl);
                    currentUrl = urlEdit3.getText().toString().trim();
                    if(!currentUrl.isEmpty())
                        urls.add(currentUrl);
                    currentUrl = urlEdit4.getText().toString().trim();
                    if(!currentUrl.isEmpty())
                        urls.add(currentUrl);
                    currentUrl = urlEdit5.getText().toString().trim();
                    if(!currentUrl.isEmpty())
                        urls.add(currentUrl);

                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // The host is notified before the dialog is dismissed, so it can read getUrls
                    // from the passed dialog.
                    listener.onConfirmed(OnlineMediaDialog.this);
                    dialog.dismiss();
                }
            }
        });

        return builder.create();
    }

    private boolean isValidUrl(String url) {
        if (url.isEmpty()) return true;

        boolean isValid = url.length() > 12 && url.contains(".") && url.contains("/");

        if (isValid && !allowNonImageUrls) {
            String lowerUrl = url.toLowerCase();
            isValid = lowerUrl.endsWith(".jpg") ||
                    lowerUrl.endsWith(".jpeg") ||
                    lowerUrl.endsWith(".png") ||
                    lowerUrl.endsWith(".gif");
        }

        return isValid;
    }

    /**
     * Must be called before the dialog is created, since onCreateDialog reads the count; after
     * recreation the bundle value replaces it.
     */
    void setUrlCount(int urlCount) {
        this.urlCount = urlCount;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Text is saved trimmed under url0 to url5, matching the keys read back in onCreateDialog.
        outState.putString("url0", urlEdit0.getText().toString().trim());
        outState.putString("url1", urlEdit1.getText().toString().trim());
        outState.putString("url2", urlEdit2.getText().toString().trim());
        outState.putString("url3", urlEdit3.getText().toString().trim());
        outState.putString("url4", urlEdit4.getText().toString().trim());
        outState.putString("url5", urlEdit5.getText().toString().trim());
        outState.putInt("urlCount", urlCount);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Binds the host activity as listener at attach time, so a host that does not implement
        // OnlineMediaListener fails here rather than on save.
        try {
            // Take the host as listener so we can send events to it
            listener = (OnlineMediaDialog.OnlineMediaListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    /**
     * Callback through which the save button hands this dialog to the host, which then calls
     * getUrls.
     */
    public interface OnlineMediaListener {
        void onConfirmed(DialogFragment dialog);
    }
}
