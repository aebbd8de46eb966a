/*
 * Wraps a single-line EditText in a FrameLayout. The keyboard's search key submits the typed text,
 * and every edit reports the new text; both go to one OnQueryTextListener that is set later. open
 * and close move the focus and show or hide the soft keyboard, and getEditText gives direct access
 * to the inner field.
 */
package com.nk.hdmusic.music_android_util.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * A search box: the keyboard's search action submits its text to the OnQueryTextListener.
 */
public class SearchEditText extends FrameLayout {

    private final EditText editText;
    /**
     * Null until set; both callbacks check for it before calling it.
     */
    private OnQueryTextListener onQueryTextListener;

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The listener's answer tells the EditText whether the action was handled; with no
        // listener it returns false, so the default editor action runs.
        editText.setOnEditorActionListener((v, actionId, event) ->
                onQueryTextListener != null && onQueryTextListener.onQueryTextSubmit(editText.getText().toString()));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every change, whether typed or set in code with setText.
                if (onQueryTextListener != null) onQueryTextListener.onQueryTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Focuses the box and brings up the keyboard. */
    public void open() {
        editText.requestFocus();
        inputMethodManager().showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Hides the keyboard and takes the focus off the box. */
    public void close() {
        // Uses the field's window token, so it only has an effect while the view is attached to a
        // window.
        inputMethodManager().hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.clearFocus();
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public EditText getEditText() {
        return editText;
    }

    public void setOnQueryTextListener(OnQueryTextListener onQueryTextListener) {
        this.onQueryTextListener = onQueryTextListener;
    }

    public interface OnQueryTextListener {
        /** Returns true when the text was taken. */
        boolean onQueryTextSubmit(String query);

        void onQueryTextChange(String newText);
    }
}
