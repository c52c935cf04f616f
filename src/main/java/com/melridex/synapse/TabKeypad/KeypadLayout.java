/*
 * Table that inflates the keypad layout into itself and wires each keypad button it finds to one
 * shared DigitsEditText and KeypadListener. setDigitsEditTextAndListener has to run before the
 * buttons are pressed, because their click handlers read those fields.
 */
package com.melridex.synapse.TabKeypad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import com.melridex.synapse.R;
import com.melridex.synapse.Utilities.widget.DigitsEditText;

import java.util.ArrayList;
import java.util.Collection;

public class KeypadLayout
extends TableLayout {

    DigitsEditText mDetDigits;

    public KeypadLayout(Context context) {
        super(context);
        setup(context);
    }

    public KeypadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    /**
     * Depth-first walk that collects views of type cls. It descends into ordinary ViewGroups but
     * not into a KeypadButton, which is itself a LinearLayout, so a button nested inside another
     * button is not collected.
     */
    private final <T> Collection<T> retrieveChildren(ViewGroup root, Class<T> cls ) {
        final Collection<T> views = new ArrayList<T>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if ( child instanceof KeypadButton) {
                if ( cls.isInstance( child ) ) {
                    views.add( cls.cast( child ));
                }
            } else if ( child instanceof ViewGroup ) {
                views.addAll( retrieveChildren( (ViewGroup) child, cls ) );
            }
        }
        return views;
    }

    private void setup(Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.keypad, this);
        setLongClickable(true);

        onFinishInflate();
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * mDetDigits is kept here as well. Calling this again rebinds every collected button to the
     * new field and listener.
     */
    public void setDigitsEditTextAndListener(DigitsEditText det, KeypadListener ll) {
        mDetDigits = det;
        for (KeypadButton kb : retrieveChildren(this, KeypadButton.class)) {
            kb.setDigitsEditText(det);
            kb.setListener(ll);
        }
    }
}
