/*
 * Dialog fragment that shows the platform TimePickerDialog, preset by setTime, and reports the
 * picked hour and minute together with the caller's id to a Listener. The id, hour and minute are
 * written to the saved-instance bundle and restored when the dialog is rebuilt, so setTime must be
 * called before the fragment is shown.
 */
package com.melridex.synapse.TabMore.SettingsView;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    public interface Listener {
                void onTimeSet(int whichBtn, int hourOfDay, int minute);
    };

    private int     mID   = 0;
    private int     mHour = 0;
    private int     mMin  = 0;

    private Listener mListener = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated fragment starts with all three values at 0, so the bundle restores what
        // setTime gave; the clock uses 12- or 24-hour style per the device setting.
        if (savedInstanceState != null) {
            mID   = savedInstanceState.getInt("mID", mID);
            mHour = savedInstanceState.getInt("mHour", mHour);
            mMin  = savedInstanceState.getInt("mMin", mMin);
        }
        return new TimePickerDialog(getActivity(), this, mHour, mMin, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mID", mID);
        outState.putInt("mHour", mHour);
        outState.putInt("mMin", mMin);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // With no listener set, a parent fragment or activity that is a Listener is used; otherwise
        // the picked time is dropped.
        if (mListener == null) {
            if (getParentFragment() instanceof Listener) {
                mListener = (Listener) getParentFragment();
            } else if (getActivity() instanceof Listener) {
                mListener = (Listener) getActivity();
            }
        }
        if (mListener != null) {
            mListener.onTimeSet(mID, hourOfDay, minute);
        }
    }

    /**
     * Held only in memory; it is not written to the saved-instance bundle.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setTime(int id, int hour, int minute) {
        mID = id;
        mHour = hour;
        mMin  = minute;
    }
}
