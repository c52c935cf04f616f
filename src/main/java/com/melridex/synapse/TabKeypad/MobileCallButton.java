/*
 * Mobile-call key that inflates its face layout and listens for its own clicks. It hands the
 * entered digits, after removeSpecialCharactersInPhoneNumber, to onMobileCallButtonClick on the
 * shared KeypadListener.
 */
package com.melridex.synapse.TabKeypad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.melridex.synapse.R;
import com.melridex.synapse.Utilities.SynapseUtils;

public class MobileCallButton extends KeypadButton
        implements View.OnClickListener {

    public MobileCallButton(Context context) {
        super(context);
        setup(context);
    }

    public MobileCallButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public MobileCallButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    private void setup(Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.keypad_mobile_call_button, this);
        setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while no listener is set. KeypadLayout.setDigitsEditTextAndListener
        // assigns the listener and mDetDigits together, so the read below has a field to use.
        if (mListener != null) {
            String digits = mDetDigits.getDigits();
            digits = SynapseUtils.removeSpecialCharactersInPhoneNumber(digits);
            mListener.onMobileCallButtonClick(digits, true);
        }
    }
}
