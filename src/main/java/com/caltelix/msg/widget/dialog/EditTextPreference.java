package com.caltelix.msg.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;

import com.caltelix.msg.R;

public class EditTextPreference extends DialogPreference {

    private EditText mEditText;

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

        h builder = new h(context);

        builder.g(getDialogTitle()).e(getDialogIcon())
                .b(getNegativeButtonText(), this).a(
                        getPositiveButtonText(), this).h(
                        getDialogMessage());
        b_2 dialog = builder.pS();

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
}
