package com.melridex.synapse.Utilities.widget;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Field for dial strings filled by the keypad keys: it opens no soft keyboard and keeps the
 * cursor at the end of the digits.
 */
public class DigitsEditText extends EditText {

    public DigitsEditText(Context context) {
        this(context, null);
    }

    public DigitsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShowSoftInputOnFocus(false);
    }

    public String getDigits() {
        Editable text = getText();
        return (text == null) ? "" : text.toString();
    }

    public void setDigits(String digits) {
        setText(digits);
        setSelection(length());
    }

    public void clearDigits() {
        setDigits("");
    }
}
