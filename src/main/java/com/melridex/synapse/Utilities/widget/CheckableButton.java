/*
 * Turns a Button into a checkable control whose checked flag appears as the is_checked drawable
 * state, so selectors can style it. A click toggles the flag (check-box personality) or only sets
 * it (radio personality), unless user interaction is off. Changes through setChecked pass an
 * optional listener that can veto them by returning false, and the flag survives configuration
 * changes through SavedState.
 */
package com.melridex.synapse.Utilities.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;

import com.melridex.synapse.R;

public class CheckableButton extends Button implements Checkable {

    private static final int PERSONALITY_CHECK_BOX = 0;
    private static final int PERSONALITY_RADIO_BUTTON = 1;

    private static final int[] CHECKED_STATE_SET = {
            R.attr.is_checked
    };

    /**
     * True while the listener runs; a setChecked made from inside the listener then only updates
     * the flag and redraws, with no second callback.
     */
    private boolean mIsBroadcasting;

    private boolean mIsChecked;

    private boolean mIsUserInteractionEnabled = true;

    private int mPersonality;

    private OnCheckedChangeListener mOnCheckedChangeListener;

    public CheckableButton(Context context) {
        this(context, null);
    }

    public CheckableButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.CheckableButton);
        // Index 1 is read as the personality (default check box) and index 0 as the initial
        // checked value; the listener is still null here, so this first setChecked never calls
        // back.
        mPersonality = attributes.getInt(1, PERSONALITY_CHECK_BOX);
        setChecked(attributes.getBoolean(0, false));
        attributes.recycle();
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    public synchronized void enableUserInteraction(
            boolean enableUserInteraction) {
        mIsUserInteractionEnabled = enableUserInteraction;
    }

    @Override
    public boolean isChecked() {
        return mIsChecked;
    }

    public synchronized boolean isUserInteractionEnabled() {
        return mIsUserInteractionEnabled;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so the merged checked attribute fits into the array.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            View.mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        CheckableButton.SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());
        // Goes through setChecked, so a set listener is called, and may veto, when the restored
        // value differs.
        setChecked(ss.checked);
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        CheckableButton.SavedState ss = new SavedState(superState);
        ss.checked = isChecked();

        return ss;
    }

    @Override
    public synchronized boolean performClick() {
        // With interaction disabled, or a personality other than 0 or 1, the flag stays as is, but
        // super.performClick still runs and click listeners still fire.
        if (mIsUserInteractionEnabled) {
            if (mPersonality == PERSONALITY_RADIO_BUTTON) {
                setChecked(true);
            } else if (mPersonality == PERSONALITY_CHECK_BOX) {
                toggle();
            }
        }
        return super.performClick();
    }

    @Override
    public synchronized void setChecked(boolean checked) {
        // Example: flag false, setChecked(true) makes it true, the listener returns false, the
        // flag goes back to false and the drawable state is refreshed; passing the current value
        // does nothing.
        if (mIsChecked != checked) {
            boolean oldChecked = mIsChecked;
            mIsChecked = checked;
            if (mIsBroadcasting) {
                refreshDrawableState();
            } else {
                mIsBroadcasting = true;
                // the listener may veto the change by returning false
                if (mOnCheckedChangeListener != null &&
                        !mOnCheckedChangeListener.onCheckedChanged(this, mIsChecked)) {
                    mIsChecked = oldChecked;
                }

                refreshDrawableState();

                mIsBroadcasting = false;
            }
        }

    }

    /**
     * Changes the flag and redraws without calling the listener, so no veto applies.
     */
    public synchronized void setCheckedWithoutCallingListener(boolean checked) {
        if (mIsChecked != checked) {
            mIsChecked = checked;
            refreshDrawableState();
        }
    }

    public void setOnCheckedChangeListener(
            OnCheckedChangeListener onCheckedChangeListener) {
        mOnCheckedChangeListener = onCheckedChangeListener;
    }

    @Override
    public void toggle() {
        setChecked(!mIsChecked);
    }

    public interface OnCheckedChangeListener {

        boolean onCheckedChanged(CheckableButton checkableView, boolean isChecked);
    }

    public static class SavedState extends BaseSavedState {

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            public SavedState createFromParcel(
                    Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        boolean checked;

        private SavedState(Parcel in) {
            super(in);
            // Read as a boxed Boolean after the parent's state, in the order writeToParcel wrote
            // it.
            checked = (Boolean) in.readValue(null);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeValue(checked);
        }

    }

}
