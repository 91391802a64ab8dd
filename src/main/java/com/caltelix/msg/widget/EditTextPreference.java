package com.caltelix.msg.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;

import com.caltelix.msg.R;
import com.caltelix.msg.widget.dialog.AlertDialog;

/**
 * A text preference shown in the app's own dialog: the text typed and confirmed is stored under
 * the preference's key and shown in the edit box the next time the dialog opens.
 */
public class EditTextPreference extends DialogPreference {

    private EditText mEditText;

    private String mText;

    public EditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // One EditText is built from the same attributes and kept for the preference's lifetime,
        // so text typed survives between dialog openings.
        mEditText = new EditText(context, attrs);

        // Using android.R.id.edit gives the field the id the platform uses for a preference's edit
        // box.
        mEditText.setId(android.R.id.edit);

        mEditText.setEnabled(true);

        mEditText.setBackgroundResource(R.drawable.dialog_message_edit_text_bg);
    }

    public EditTextPreference(Context context, AttributeSet attrs) {
        // Falls back to the platform edit-text preference style when no style is given.
        this(context, attrs, android.R.attr.editTextPreferenceStyle);
    }

    @Override
    public void showDialog(Bundle state) {
        Context context = getContext();
        // Back or a touch outside closes the dialog without a button, so an earlier OK must not
        // count for it.
        onClick(null, DialogInterface.BUTTON_NEGATIVE);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(getDialogTitle()).setIcon(getDialogIcon())
                .setNegativeButton(getNegativeButtonText(), this).setPositiveButton(
                        getPositiveButtonText(), this).setMessage(
                        getDialogMessage());
        AlertDialog dialog = builder.create();
        // The preference hears the dismiss, which tells onDialogClosed which button closed it.
        dialog.setOnDismissListener(this);
        mEditText.setText(getText());

        // The edit text is reused across dialogs, so detach it from any previous one
        ViewGroup parent = (ViewGroup) mEditText.getParent();
        // A view can have only one parent; adding it to a new dialog while still attached to the
        // old one would throw.
        if (parent != null) {
            parent.removeView(mEditText);
        }
        dialog.setView(mEditText);
        dialog.show();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            String value = mEditText.getText().toString();
            if (callChangeListener(value)) {
                setText(value);
            }
        }
    }

    /**
     * Stores the text under the preference's key.
     */
    public void setText(String text) {
        mText = text;
        persistString(text);
        notifyChanged();
    }

    public String getText() {
        return mText;
    }

    public EditText getEditText() {
        return mEditText;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setText(restoreValue ? getPersistedString(mText) : (String) defaultValue);
    }
}
