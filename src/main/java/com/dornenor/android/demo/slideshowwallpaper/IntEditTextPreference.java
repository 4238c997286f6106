/*
 * Shows the value as text in its dialog while storing it as an int. Reads turn the stored int into
 * a string for the field, and writes parse the text back.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * A number field that stores its value as an int, which is how both engines read the interval.
 */
public class IntEditTextPreference extends EditTextPreference {

    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // A null default falls back to 1; a default that is not a number throws
        // NumberFormatException here.
        return String.valueOf(getPersistedInt(defaultReturnValue == null ? 1 : Integer.parseInt(defaultReturnValue)));
    }

    @Override
    protected boolean persistString(String value) {
        try {
            return persistInt(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            // Text that is not a whole int, such as empty text or a number too large for an int,
            // is not stored, and the old value stays.
            return false;
        }
    }
}
