/*
 * Delete key: a short press removes the last character of the entered digits and a long press
 * clears them. Each press reports to onDelButtonClick with its long-press flag.
 */
package com.melridex.synapse.TabKeypad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.melridex.synapse.R;
import com.melridex.synapse.Utilities.SynapseUtils;

public class DelButton
extends KeypadButton
implements View.OnClickListener, View.OnLongClickListener {

    private boolean mIsHyphenInserted = false;

    public DelButton(Context context) {
        super(context);
        setup(context);
    }

    public DelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public DelButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setup(context);
    }

    private void setup(Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.keypad_del_button, this);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String digits = mDetDigits.getDigits();
        digits = SynapseUtils.PhoneNumber.removeHyphen(digits);
        // removeHyphen runs first, so the trim acts on its output. An empty string skips
        // substring, which would throw for an end index of -1.
        if (digits.length() > 0) {
            digits = digits.substring(0,digits.length()-1);
        }

        // insertHyphen is applied to the shortened text only when mIsHyphenInserted is true;
        // otherwise the text is written back as is.
        mDetDigits.setDigits((mIsHyphenInserted)
                ? SynapseUtils.PhoneNumber.insertHyphen(digits)
                : digits);

        mListener.onDelButtonClick(false);
    }

    @Override
    public boolean onLongClick(View v) {
        mDetDigits.clearDigits();
        mListener.onDelButtonClick(true);
        // Returning true consumes the long press, so no click, and no one-character delete,
        // follows on release.
        return true;
    }
}
