/*
 * Activity that edits a weekly schedule: seven day toggles, an all-day checkbox and start/finish
 * times, packed into two ints (weeks and times). onCreate registers with the engine listener and
 * calls loadTAFICWeeksAndTimes to fill the views from the "tafic" section of the app settings.
 * Toggles and time-picker callbacks then edit only mNewWeeks and mNewTimes. The back button or
 * back key runs onBackButtonClick, which finishes at once if nothing changed, or sends the update
 * through the engine and waits. The engine's success callback saves the values and finishes, and
 * its failure callback offers a retry. A stream-data success for task 0 reloads the values the
 * user has not edited.
 */
package com.melridex.synapse.TabMore.SettingsView;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melridex.neutron.android.SKVParser;
import com.melridex.neutron.android.SKVWriter;
import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.BaseFragmentActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.widget.CheckableButton;
import com.melridex.synapse.Utilities.widget.CircularProgress.CircularProgressView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.audio.GetAllStreamDataCallback;
import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneConfig;
import app.audio.UserAccountTAFICListener;

public class SettingsTAFICActivity extends BaseFragmentActivity
        implements View.OnClickListener,
        View.OnTouchListener,
        CheckableButton.OnCheckedChangeListener,
        TimePickerFragment.Listener,
        UserAccountTAFICListener,
        GetAllStreamDataCallback {

    private SnailPhoneManager mSPManager;
    private SnailPhoneConfig mCfgHandler;

    private CheckableButton mCbtnMon;
    private CheckableButton mCbtnTue;
    private CheckableButton mCbtnWed;
    private CheckableButton mCbtnThu;
    private CheckableButton mCbtnFri;
    private CheckableButton mCbtnSat;
    private CheckableButton mCbtnSun;

    private TextView mTvStartTime;
    private TextView mTvFinishTime;

    private RelativeLayout mLlStartTime;
    private RelativeLayout mLlFinishTime;

    private CheckBox mCbUseAllDay;

    private ImageButton mBtnBack;
    private CircularProgressView mCpvProgress;

    // Week bits: Mon = 0x40, Tue = 0x20, Wed = 0x10, Thu = 0x08, Fri = 0x04, Sat = 0x02, Sun = 0x01
    private int mOldWeeks;
    /**
     * Holds the edited day bits; mOldWeeks keeps the value from the last forced load, and
     * loadTAFICWeeksAndTimes compares the two to tell whether the user has edited the days.
     */
    private int mNewWeeks;

    // Time bytes, high to low: start hour, start minute, finish hour, finish minute (0 = all day)
    private int mOldTimes;
    /**
     * Holds the edited times; it keeps the last picked times even while "all day" is checked, so
     * unchecking restores them.
     */
    private int mNewTimes;
    /**
     * Value actually sent to the server and persisted, set only in onBackButtonClick; it is 0 when
     * all day is checked or start equals finish.
     */
    private int mFinalTimes;

    /**
     * Parses the 24-hour "HH:mm" strings built from the time bytes, e.g. "22:00".
     */
    SimpleDateFormat srcFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * Renders a parsed time as an AM/PM marker plus a 12-hour clock, e.g. 22:00 becomes "PM 10:00"
     * in an English locale.
     */
    SimpleDateFormat dstFormat = new SimpleDateFormat("aa hh:mm", Locale.getDefault());

    /**
     * Keeps the next-day suffix on the finish label in step with mNewTimes, so it is called after
     * every change to either label or to the times.
     */
    private void appendNextDayTextToTvFinishTime() {
        final String szNextDay = getString(R.string.text_settings_tafic_next_day);

        // The finish time lies on the next day when it is not after the start time
        boolean nextDayIsRequired = ((mNewTimes & 0xff000000) >> 24) -
                                    ((mNewTimes & 0x0000ff00) >>  8) > 0 ||

                                    (((mNewTimes & 0xff000000) >> 24) -
                                     ((mNewTimes & 0x0000ff00) >>  8) == 0 &&

                                     ((mNewTimes & 0x00ff0000) >> 16) -
                                     ((mNewTimes & 0x000000ff) >>  0) >= 0);

        // The suffix is detected by endsWith on the current label text, so repeated calls never
        // double it and a freshly set label (which has no suffix) gets it again only if needed.
        String szPrevText = mTvFinishTime.getText().toString();

        // Example: start 22:00, finish 06:00 gives 22 - 6 = 16 > 0, so the suffix is added; 09:00
        // to 18:00 gives -9, so any suffix is removed; 09:00 to 09:00 has equal hours and a minute
        // difference of 0, so it counts as next day.
        if (nextDayIsRequired) {
            if (!szPrevText.endsWith(szNextDay)) {
                String szFinalText = szPrevText + szNextDay;
                mTvFinishTime.setText(szFinalText);
            }
        }
        else {
            if (szPrevText.endsWith(szNextDay)) {
                int idxSubStr = szPrevText.lastIndexOf(szNextDay);
                String szFinalText = szPrevText.substring(0, idxSubStr);
                mTvFinishTime.setText(szFinalText);
            }
        }
    }

    /**
     * Compares the edits with the values currently stored in the app settings, not with
     * mOldWeeks/mOldTimes, so a background reload that changed the stored values is taken into
     * account.
     */
    private void onBackButtonClick() {
        SKVParser appSettingsParser = mCfgHandler.getAppSettingsParser();
        int oldWeeks = appSettingsParser.getUInt32("tafic", "weeks.ui32");
        int oldTimes = appSettingsParser.getUInt32("tafic", "times.ui32");

        // All day always sends 0, whatever times are still kept in mNewTimes.
        if (mCbUseAllDay.isChecked()) {
            mFinalTimes = 0;
        }
        else if (((mNewTimes & 0xff000000) >> 24) == ((mNewTimes & 0x0000ff00) >> 8)) {
            // Equal start and finish, e.g. 09:00 to 09:00, is also sent as 0, the all-day
            // encoding.
            if (((mNewTimes & 0x00ff0000) >> 16) == ((mNewTimes & 0x000000ff) >> 0)) {
                mFinalTimes = 0;
            }
            else {
                mFinalTimes = mNewTimes;
            }
        }
        else {
            mFinalTimes = mNewTimes;
        }

        // Nothing to send, so the screen closes without contacting the server.
        if (oldWeeks == mNewWeeks && oldTimes == mFinalTimes) {
            setResult(RESULT_OK);
            finish();
        }
        else {
            // Hiding the back button also makes onKeyDown ignore the back key, so no second
            // request can start while this one is pending.
            mBtnBack.setVisibility(View.INVISIBLE);
            mCpvProgress.setVisibility(View.VISIBLE);

            // The result arrives asynchronously in onUpdateUserAccountTAFICSuccess or
            // onUpdateUserAccountTAFICFailure, which restore the UI or finish.
            mSPManager.uamHelper.manager.engine.uamUpdateUserAccountTAFIC(mNewWeeks, mFinalTimes);
        }
    }

    /**
     * Reads the stored day bits and times and pushes them into the toggles, the all-day checkbox
     * and the time labels.
     */
    public void loadTAFICWeeksAndTimes(boolean bForce) {
        SKVParser appSettingsParser = mCfgHandler.getAppSettingsParser();

        // A forced load resets both the old and new copies, discarding any edits; onCreate uses
        // this for the initial fill.
        if (bForce) {
            mOldWeeks = mNewWeeks = appSettingsParser.getUInt32("tafic", "weeks.ui32");
            mOldTimes = mNewTimes = appSettingsParser.getUInt32("tafic", "times.ui32");
        }
        else {
            // A non-forced load refreshes a value only if it still equals its old copy, so pending
            // user edits survive a background refresh; the old copies themselves are not updated
            // here.
            if (mOldWeeks == mNewWeeks)
                mNewWeeks = appSettingsParser.getUInt32("tafic", "weeks.ui32");

            if (mOldTimes == mNewTimes)
                mNewTimes = appSettingsParser.getUInt32("tafic", "times.ui32");
        }

        // Each toggle reflects one bit; e.g. weeks 0x41 checks Monday (0x40) and Sunday (0x01)
        // only.
        mCbtnMon.setChecked((mNewWeeks & 0x40) >> 6 == 1);
        mCbtnTue.setChecked((mNewWeeks & 0x20) >> 5 == 1);
        mCbtnWed.setChecked((mNewWeeks & 0x10) >> 4 == 1);
        mCbtnThu.setChecked((mNewWeeks & 0x08) >> 3 == 1);
        mCbtnFri.setChecked((mNewWeeks & 0x04) >> 2 == 1);
        mCbtnSat.setChecked((mNewWeeks & 0x02) >> 1 == 1);
        mCbtnSun.setChecked((mNewWeeks & 0x01) >> 0 == 1);

        // Times 0 is the all-day encoding; checking the box runs its listener, which disables the
        // time rows and shows "-".
        if (mNewTimes == 0) {
            mCbUseAllDay.setChecked(true);
        }
        else {
            mCbUseAllDay.setChecked(false);

            // Example: times 0x16000600 yields start "22:00" (bytes 0x16, 0x00) and finish "06:00"
            // (bytes 0x06, 0x00).
            final String szStrHours = String.format(Locale.getDefault(), "%02d:%02d", ((mNewTimes & 0xff000000) >> 24),
                                                                                      ((mNewTimes & 0x00ff0000) >> 16));
            final String szFshHours = String.format(Locale.getDefault(), "%02d:%02d", ((mNewTimes & 0x0000ff00) >> 8),
                                                                                      ((mNewTimes & 0x000000ff) >> 0));

            Date szStrDate = null;
            Date szFshDate = null;
            try {
                szStrDate = srcFormat.parse(szStrHours);
                szFshDate = srcFormat.parse(szFshHours);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Replacing the finish text drops any earlier suffix, so
            // appendNextDayTextToTvFinishTime must run afterwards.
            mTvStartTime.setText(dstFormat.format(szStrDate));
            mTvFinishTime.setText(dstFormat.format(szFshDate));

            appendNextDayTextToTvFinishTime();
        }
    }

    /**
     * Always reports the change as handled; the updated bits stay local until the back path sends
     * them.
     */
    @Override
    public boolean onCheckedChanged(CheckableButton checkableButton, boolean isChecked) {
        // Sets or clears one day bit; the other bits, do-not-disturb (0x80) among them, stay.
        switch (checkableButton.getId()) {
            case R.id.settings_tafic_btnMon: {
                if (isChecked) mNewWeeks |= 0x40;
                else mNewWeeks &= ~0x40;
            }break;

            case R.id.settings_tafic_btnTue: {
                if (isChecked) mNewWeeks |= 0x20;
                else mNewWeeks &= ~0x20;
            }break;

            case R.id.settings_tafic_btnWed: {
                if (isChecked) mNewWeeks |= 0x10;
                else mNewWeeks &= ~0x10;
            }break;

            case R.id.settings_tafic_btnThu: {
                if (isChecked) mNewWeeks |= 0x08;
                else mNewWeeks &= ~0x08;
            }break;

            case R.id.settings_tafic_btnFri: {
                if (isChecked) mNewWeeks |= 0x04;
                else mNewWeeks &= ~0x04;
            }break;

            case R.id.settings_tafic_btnSat: {
                if (isChecked) mNewWeeks |= 0x02;
                else mNewWeeks &= ~0x02;
            }break;

            case R.id.settings_tafic_btnSun: {
                if (isChecked) mNewWeeks |= 0x01;
                else mNewWeeks &= ~0x01;
            }break;

            default:
                break;
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.settings_tafic_btnBack: {
                onBackButtonClick();
            }break;
            default:
                break;
        }
    }

    /**
     * Sets up the layout and engine registration, wires the views, then does a forced load as the
     * last step, so every view and listener exists before values are pushed into them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Boolean isDarkMode = false;
        // Only the night-mode bits of uiMode are checked; night mode selects the alternate layout.
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                isDarkMode = true;
                break;
        }

        if (!isDarkMode) setContentView(R.layout.settings_tafic);
        else setContentView(R.layout.settings_tafic_v2);

        // When the service check reports it dead, the screen closes as cancelled before any view
        // lookup or engine registration.
        final boolean isSystemAppAndServiceDied = SynapseService.doCheckDead(this);
        if (isSystemAppAndServiceDied) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        mSPManager = SnailPhoneManager.getInstance();
        mCfgHandler = mSPManager.config;
        // Registration makes this activity receive the engine's stream-data and update callbacks;
        // onDestroy removes it.
        mSPManager.engineListener.addListener(this);

        mCbtnMon = (CheckableButton) findViewById(R.id.settings_tafic_btnMon);
        mCbtnTue = (CheckableButton) findViewById(R.id.settings_tafic_btnTue);
        mCbtnWed = (CheckableButton) findViewById(R.id.settings_tafic_btnWed);
        mCbtnThu = (CheckableButton) findViewById(R.id.settings_tafic_btnThu);
        mCbtnFri = (CheckableButton) findViewById(R.id.settings_tafic_btnFri);
        mCbtnSat = (CheckableButton) findViewById(R.id.settings_tafic_btnSat);
        mCbtnSun = (CheckableButton) findViewById(R.id.settings_tafic_btnSun);

        mCbUseAllDay = (CheckBox) findViewById(R.id.settings_tafic_cbUseAllDay);

        mLlStartTime = (RelativeLayout) findViewById(R.id.settings_tafic_rlStartTime);
        mLlFinishTime = (RelativeLayout) findViewById(R.id.settings_tafic_rlFinishTime);

        mTvStartTime = (TextView) findViewById(R.id.settings_tafic_tvStartTime);
        mTvFinishTime = (TextView) findViewById(R.id.settings_tafic_tvFinishTime);

        mCbtnMon.setOnCheckedChangeListener(this);
        mCbtnTue.setOnCheckedChangeListener(this);
        mCbtnWed.setOnCheckedChangeListener(this);
        mCbtnThu.setOnCheckedChangeListener(this);
        mCbtnFri.setOnCheckedChangeListener(this);
        mCbtnSat.setOnCheckedChangeListener(this);
        mCbtnSun.setOnCheckedChangeListener(this);

        mBtnBack = (ImageButton) findViewById(R.id.settings_tafic_btnBack);
        mCpvProgress = (CircularProgressView) findViewById(R.id.settings_tafic_cpvProgress);
        mBtnBack.setOnClickListener(this);

        // Keeps the time rows and labels in step with the all-day checkbox, both for user taps and
        // for setChecked calls from loadTAFICWeeksAndTimes.
        mCbUseAllDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Disabled rows stop delivering touches to onTouch, so the pickers cannot open;
                // mNewTimes is left untouched here.
                if (b) {
                    mLlStartTime.setEnabled(false);;
                    mLlFinishTime.setEnabled(false);

                    mTvStartTime.setText("-");
                    mTvFinishTime.setText("-");

                    return;
                }

                int nStrHour, nStrMin, nFshHour, nFshMin;

                mLlStartTime.setEnabled(true);
                mLlFinishTime.setEnabled(true);

                // With no stored times the rows are seeded with 09:00 to 18:00, i.e. (9 << 24) |
                // (0 << 16) | (18 << 8) | 0 = 0x09001200.
                if (mNewTimes == 0) {
                    nStrHour = 9;
                    nStrMin  = 0;
                    nFshHour = 18;
                    nFshMin  = 0;

                    mNewTimes = ((nStrHour << 24) |
                                 (nStrMin  << 16) |
                                 (nFshHour << 8)  |
                                 (nFshMin));
                }
                else {
                    nStrHour = ((mNewTimes & 0xff000000) >> 24);
                    nStrMin  = ((mNewTimes & 0x00ff0000) >> 16);
                    nFshHour = ((mNewTimes & 0x0000ff00) >> 8);
                    nFshMin  = ((mNewTimes & 0x000000ff) >> 0);
                }

                final String szStrHours = String.format(Locale.getDefault(), "%02d:%02d", nStrHour, nStrMin);
                final String szFshHours = String.format(Locale.getDefault(), "%02d:%02d", nFshHour, nFshMin);

                Date szStrDate = null;
                Date szFshDate = null;
                try {
                    szStrDate = srcFormat.parse(szStrHours);
                    szFshDate = srcFormat.parse(szFshHours);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                mTvStartTime.setText(dstFormat.format(szStrDate));
                mTvFinishTime.setText(dstFormat.format(szFshDate));

                // The seeded or restored times may cross midnight, so the suffix is recomputed.
                appendNextDayTextToTvFinishTime();
            }
        });

        mLlStartTime.setOnTouchListener(this);
        mLlFinishTime.setOnTouchListener(this);

        // Must run after the listeners are set so the all-day listener can update the rows during
        // the initial fill.
        loadTAFICWeeksAndTimes(true);
    }

    /**
     * Undoes the listener registration made in onCreate, through
     * SynapseService.runIfServiceIsReady.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        SynapseService.runIfServiceIsReady(new Runnable() {
            @Override
            public void run() {
                SnailPhoneManager.getInstance().engineListener.removeListener(SettingsTAFICActivity.this);
            }
        });
    }

    /**
     * Of the stream-data callbacks only onGetAllStreamDataSuccess does any work here; the others
     * are empty.
     */
    @Override
    public void onGetAllStreamDataAppSpec(long taskID, int contentLen, String strVer, byte[] contentBlock) {

    }

    @Override
    public void onGetAllStreamDataCNumbers(long taskID, int contentLen, byte[] contentBlock) {

    }

    @Override
    public void onGetAllStreamDataDivTable(long taskID, int contentLen, byte[] contentBlock) {

    }

    @Override
    public void onGetAllStreamDataExtSIPServerInfo(long taskID, int contentLen, byte[] contentBlock) {

    }

    @Override
    public void onGetAllStreamDataFailure(long taskID, SnailPhoneEngine.ErrorType error, SnailPhoneEngine.ReasonType reason, String specifiedReason) {

    }

    @Override
    public void onGetAllStreamDataJGroupTable(long taskID, int contentLen, byte[] contentBlock) {

    }

    @Override
    public void onGetAllStreamDataNotiBoardInfo(long taskID, int contentLen, byte[] contentBlock) {

    }

    @Override
    public void onGetAllStreamDataObjects(long taskID, int contentLen, byte[] contentBlock) {

    }

    @Override
    public void onGetAllStreamDataOrg(long taskID, int contentLen, byte[] contentBlock) {

    }

    @Override
    public void onGetAllStreamDataOrgTable(long taskID, int contentLen, byte[] contentBlock) {

    }

    @Override
    public void onGetAllStreamDataPNumberList(long taskID, int contentLen, byte[] contentBlock) {

    }

    @Override
    public void onGetAllStreamDataRankTable(long taskID, int contentLen, byte[] contentBlock) {

    }

    @Override
    public void onGetAllStreamDataRootCNL(long taskID, int contentLen, byte[] contentBlock) {

    }

    @Override
    public void onGetAllStreamDataRootJCNL(long taskID, int contentLen, byte[] contentBlock) {

    }

    @Override
    public void onGetAllStreamDataServerInfo(long taskID, int contentLen, byte[] contentBlock) {

    }

    @Override
    public void onGetAllStreamDataSuccess(long taskID, boolean bSuccess) {
        // Only task 0 triggers a reload; any other task id is ignored.
        if (taskID == 0) {
            // Posted to the UI thread because loadTAFICWeeksAndTimes touches views; the non-forced
            // load keeps the user's unsaved edits.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadTAFICWeeksAndTimes(false);
                }
            });
        }
    }

    @Override
    public void onGetAllStreamDataUserImage(long taskID, int contentLen, boolean isLink, byte[] tokenBlock, byte[] contentBlock) {

    }

    @Override
    public void onGetAllStreamDataUserProfile(long taskID, int contentLen, byte[] contentBlock) {

    }

    /**
     * Routes the first back press through the same save path as the back button and consumes it,
     * so the activity does not close on its own before the update completes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                int nRepeatCnt = event.getRepeatCount();
                if (0 == nRepeatCnt) {
                    // While an update is pending the back button is invisible and the key press is
                    // swallowed without effect.
                    if (mBtnBack.getVisibility() == View.VISIBLE) {
                        onBackButtonClick();
                    }
                    b = true;
                }
                else {
                    // Repeated key events (repeat count above 0) fall through to the default
                    // handling.
                    b = super.onKeyDown(keyCode, event);
                }
            }break;
            default: {
                b = super.onKeyDown(keyCode, event);
            }break;
        }

        return b;
    }

    /**
     * Receives a picked time from TimePickerFragment; id 0 is the start time and any other id the
     * finish time, matching the ids passed in onTouch.
     */
    @Override
    public void onTimeSet(int id, int hourOfDay, int minute) {
        // The calendar only carries the hour and minute for formatting; its date is the current
        // day and is not stored.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        final Date d = calendar.getTime();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("aa hh:mm", Locale.getDefault());
        String szTime = dateFormat.format(d);

        if (id == 0) {
            mTvStartTime.setText(szTime);
            // Both start bytes are cleared before the new value is ORed in; otherwise old bits
            // would mix with the new ones.
            mNewTimes &= (~0xff000000);
            mNewTimes &= (~0x00ff0000);
            // Example: 22:30 gives ((22 << 8) | 30) << 16 = 0x161E0000 in the top two bytes.
            mNewTimes |= ((hourOfDay << 8) | minute) << 16;
        }
        else {
            mTvFinishTime.setText(szTime);
            mNewTimes &= (~0x0000ff00);
            mNewTimes &= (~0x000000ff);
            // Example: 06:15 gives (6 << 8) | 15 = 0x060F in the low two bytes.
            mNewTimes |= (hourOfDay << 8) | minute;
        }

        // Either time may change whether the finish is on the next day, so the suffix is
        // recomputed after both branches.
        appendNextDayTextToTvFinishTime();
    }

    /**
     * Opens a time picker on finger-up over a time row, preset from the current bytes of
     * mNewTimes; all touch events are consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_UP: {
                switch (view.getId()) {
                    case R.id.settings_tafic_rlStartTime: {
                        int nStrHour = ((mNewTimes & 0xff000000) >> 24);
                        int nStrMin  = ((mNewTimes & 0x00ff0000) >> 16);

                        final TimePickerFragment timePicker = new TimePickerFragment();
                        // The id passed here comes back as the first argument of onTimeSet and
                        // selects which bytes are written.
                        timePicker.setTime(0, nStrHour, nStrMin);
                        // This listener reference is not saved by the fragment; after recreation
                        // the fragment finds this activity through getActivity() instead.
                        timePicker.setListener(this);
                        timePicker.show(getSupportFragmentManager(), "timePickerForStart");
                    }break;

                    case R.id.settings_tafic_rlFinishTime: {
                        int nFshHour = ((mNewTimes & 0x0000ff00) >> 8);
                        int nFshMin  = ((mNewTimes & 0x000000ff) >> 0);

                        final TimePickerFragment timePicker = new TimePickerFragment();
                        timePicker.setTime(1, nFshHour, nFshMin);
                        timePicker.setListener(this);
                        timePicker.show(getSupportFragmentManager(), "timePickerForFinish");
                    }break;
                    default:
                        break;
                }

                // Reports the touch as a click, since the touch listener consumes the events.
                view.performClick();
            }break;

            default:
                break;
        }

        return true;
    }

    /**
     * Restores the back button, hides the progress view and asks the user to retry or cancel;
     * nothing has been saved yet.
     */
    @Override
    public void onUpdateUserAccountTAFICFailure(SnailPhoneEngine.ErrorType error, SnailPhoneEngine.ReasonType reason, String specifiedReason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBtnBack.setVisibility(View.VISIBLE);
                mCpvProgress.setVisibility(View.INVISIBLE);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsTAFICActivity.this);

                dialogBuilder.setTitle(getResources().getString(R.string.alert_title_update_failed));
                dialogBuilder.setMessage(getResources().getString(R.string.alert_msg_update_failed));

                // Retry runs the whole back path again, re-reading the stored values and resending
                // if they still differ.
                dialogBuilder.setPositiveButton(getResources().getString(R.string.button_retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onBackButtonClick();
                    }
                });
                // Cancel closes the screen without saving the edits.
                dialogBuilder.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });

                AlertDialog alertDialog = dialogBuilder.create();

                alertDialog.show();

                // getIdentifier returns 0 when the platform has no such view id, and findViewById
                // may return null, so both are checked before tinting the title and divider.
                int textViewID = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                if (0 != textViewID) {
                    TextView tv = (TextView) alertDialog.findViewById(textViewID);
                    if (null != tv) {
                        tv.setTextColor(alertDialog.getContext().getResources().getColor(R.color.mainAppColor));
                    }
                }

                int dividerId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);

                if (0 != dividerId) {
                    View divider = alertDialog.findViewById(dividerId);

                    if (null != divider) {
                        divider.setBackgroundColor(alertDialog.getContext().getResources().getColor(R.color.mainAppColor));
                    }
                }
            }
        });
    }

    /**
     * Runs on the UI thread because it finishes the activity; the values are written to the app
     * settings only after the server accepted them.
     */
    @Override
    public void onUpdateUserAccountTAFICSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SKVWriter wHandler = mCfgHandler.getAppSettingsWriter();
                wHandler.setUInt32("tafic", "weeks.ui32", mNewWeeks);
                // mFinalTimes, not mNewTimes, is stored, so all day or equal start and finish is
                // saved as 0.
                wHandler.setUInt32("tafic", "times.ui32", mFinalTimes);
                mCfgHandler.saveAppSettingsFile();

                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
