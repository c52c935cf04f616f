/*
 * Base view for keypad keys. It holds the DigitsEditText and KeypadListener that KeypadLayout
 * assigns; subclasses read and write that field on presses and report to that listener.
 */
package com.melridex.synapse.TabKeypad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.melridex.synapse.Utilities.widget.DigitsEditText;

public class KeypadButton
extends LinearLayout {

    protected KeypadListener mListener;
    protected DigitsEditText mDetDigits;

    public KeypadButton(Context context) {
        super(context);
    }

    public KeypadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Silences the lint check on the API level of LinearLayout's three-argument constructor.
     */
    @SuppressLint("NewApi")
    public KeypadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDigitsEditText(DigitsEditText det) {
        mDetDigits = det;
    }

    public void setListener(KeypadListener ll) {
        mListener = ll;
    }
}
