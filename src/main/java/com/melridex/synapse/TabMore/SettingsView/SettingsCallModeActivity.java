/*
 * Settings screen that lets the user turn on a user-chosen call network mode and pick one of four
 * handover policies for calls. onCreate picks a light or dark layout by night mode, stops early if
 * the service check fails, registers for engine stream-data callbacks, and then copies the stored
 * enabled flag and policy into the checkbox, the section's visibility and the four checkmark
 * icons. Checkbox toggles and row taps write back to the "call" section of the app settings and
 * save the file at once. During a stream-data fetch with request id 0, an app-spec arrival
 * followed by success closes the screen if the parsed config no longer enables user network mode.
 */
package com.melridex.synapse.TabMore.SettingsView;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;

import app.audio.SnailPhoneManager;
import app.audio.GetAllStreamDataCallback;
import app.audio.HandoverPolicy;
import app.audio.SnailPhoneConfig;

public class SettingsCallModeActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, GetAllStreamDataCallback {
	private SnailPhoneManager mSPManager;
    private SnailPhoneConfig mCfgHandler;
    private ImageButton bn_back;
    private CheckBox mCbUserSetting;
    private LinearLayout mLlSection1;
    /**
     * Links the two stream-data callbacks: set by onGetAllStreamDataAppSpec for request 0, and
     * cleared by the success or failure callback for request 0.
     */
    private boolean mIsAppSpecUpdated = false;

    private ImageView mIvGeneric;
    private ImageView mIvLteOnly;
    private ImageView mIvLteWifiAutoChange;
    private ImageView mIvLteFirst;

    private RelativeLayout mRlGeneric;
    private RelativeLayout mRlLteOnly;
    private RelativeLayout mRlLteWifiAutoChange;
    private RelativeLayout mRlLteFirst;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only UI_MODE_NIGHT_YES selects the dark layout; night-no and undefined both fall back to
        // the light one.
        Boolean isDarkTheme = false;
        if ( (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ) {
            isDarkTheme = true;
        }

        if( !isDarkTheme ) {
            setContentView(R.layout.settings_call_mode);
        }else{
            setContentView(R.layout.settings_call_mode_v2);
        }

        // Check SynapseService life
        if(SynapseService.doCheckDead(this )){
            // Leaving here skips listener registration and all view wiring, so none of the fields
            // below are assigned on this path.
            setResult(RESULT_CANCELED);
            finish();
            return ;
        }

        mSPManager = SnailPhoneManager.getInstance();
        mCfgHandler = mSPManager.config;
        // Registration is needed for the GetAllStreamData callbacks below to reach this activity;
        // onDestroy removes it.
        mSPManager.engineListener.addListener(this);

        mCbUserSetting = (CheckBox)findViewById(R.id.cb_call_mode_userSetting);
        mLlSection1 = (LinearLayout)findViewById(R.id.ll_call_mode_section1);

        mIvGeneric = (ImageView)findViewById(R.id.iv_call_mode_generic);
        mIvLteOnly = (ImageView)findViewById(R.id.iv_call_mode_lteOnly);
        mIvLteWifiAutoChange = (ImageView)findViewById(R.id.iv_call_mode_lteWifiAtuoChange);
        mIvLteFirst = (ImageView)findViewById(R.id.iv_call_mode_lteFirst);

        mRlGeneric = (RelativeLayout)findViewById(R.id.rl_call_mode_generic);
        mRlLteOnly = (RelativeLayout)findViewById(R.id.rl_call_mode_lteOnly);
        mRlLteWifiAutoChange = (RelativeLayout)findViewById(R.id.rl_call_mode_lteWifiAtuoChange);
        mRlLteFirst = (RelativeLayout)findViewById(R.id.rl_call_mode_lteFirst);

        mRlGeneric.setOnClickListener(this);
        mRlLteOnly.setOnClickListener(this);
        mRlLteWifiAutoChange.setOnClickListener(this);
        mRlLteFirst.setOnClickListener(this);

        bn_back = (ImageButton) findViewById(R.id.settings_call_mode_btnBack);
        bn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // The listener is attached before setChecked, so if the stored state differs from the
        // layout's initial check state, onCheckedChanged runs now and rewrites and saves the same
        // value.
        mCbUserSetting.setOnCheckedChangeListener(this);
        boolean isChecked = mCfgHandler.isUsrNetModeEnabled();
        if(isChecked){
            mCbUserSetting.setChecked(true);
            mLlSection1.setVisibility(View.VISIBLE);
        }
        else {
            mCbUserSetting.setChecked(false);
            // INVISIBLE keeps the section's space in the layout, unlike GONE.
            mLlSection1.setVisibility(View.INVISIBLE);
        }
        // All four checkmarks are cleared first so that exactly one is shown by the switch below.
        mIvGeneric.setVisibility(View.INVISIBLE);
        mIvLteOnly.setVisibility(View.INVISIBLE);
        mIvLteWifiAutoChange.setVisibility(View.INVISIBLE);
        mIvLteFirst.setVisibility(View.INVISIBLE);
        HandoverPolicy type = mCfgHandler.getUsrNetMode();
        switch (type) {
            case OS_DEPENDENT:
            // default shares the OS_DEPENDENT branch, so any policy not listed here shows the
            // generic checkmark.
            default:
                mIvGeneric.setVisibility(View.VISIBLE);
                break;
            case CELLULAR_ONLY:
                mIvLteOnly.setVisibility(View.VISIBLE);
                break;
            case AUTO_HANDOVER:
                mIvLteWifiAutoChange.setVisibility(View.VISIBLE);
                break;
            case CELLULAR_FIRST:
                mIvLteFirst.setVisibility(View.VISIBLE);
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SynapseService.runIfServiceIsReady(new Runnable() {
            @Override
            public void run() {
                // Goes through the singleton rather than mSPManager and only runs once
                // runIfServiceIsReady lets it.
                SnailPhoneManager.getInstance().engineListener.removeListener(SettingsCallModeActivity.this);
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each toggle is persisted immediately: the section is shown or hidden, the alert flag is
        // reset to false, and enable_usr_net_mode.b is written and saved.
        if( isChecked )
            mLlSection1.setVisibility(View.VISIBLE);
        else
            mLlSection1.setVisibility(View.INVISIBLE);
        SynapseService.getInstance().setSharedPreferencesCallNetModeAlertNeverRead(false);
        mCfgHandler.getAppSettingsWriter().setBoolean("call", "enable_usr_net_mode.b",  isChecked);
        mCfgHandler.saveAppSettingsFile();
    }
    @Override
    public void onGetAllStreamDataSuccess(long reqId, boolean isOnline) {
        // Only request 0 matters, and only when an app spec arrived during it; the flag is cleared
        // first so one update triggers one check.
        if(reqId == 0L) {
            if (mIsAppSpecUpdated) {
                mIsAppSpecUpdated = false;
                // The callback's thread is not fixed by this class, so the config check and finish
                // are posted to the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the parsed config rather than the checkbox, so the screen closes
                        // when the updated app spec turns user network mode off.
                        if( !mCfgHandler.parserHolder.isUserNmEnabled() ){
                            SettingsCallModeActivity.this.finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * This and the other empty callbacks exist only to satisfy GetAllStreamDataCallback and ignore
     * their data.
     */
    @Override
    public void onGetAllStreamDataPNumberList(long reqId, int streamId, byte[] streamData) {

    }

    @Override
    public void onGetAllStreamDataOrg(long reqId, int streamId, byte[] streamData) {

    }

    @Override
    public void onGetAllStreamDataJGroupTable(long reqId, int streamId, byte[] streamData) {

    }

    @Override
    public void onGetAllStreamDataCNumbers(long reqId, int streamId, byte[] streamData) {

    }

    @Override
    public void onGetAllStreamDataObjects(long reqId, int streamId, byte[] streamData) {

    }

    @Override
    public void onGetAllStreamDataUserProfile(long reqId, int streamId, byte[] streamData) {

    }

    @Override
    public void onGetAllStreamDataUserImage(long reqId, int streamId, boolean imageavailable, byte[] fullImageData, byte[] thumbnailImageData) {

    }

    @Override
    public void onGetAllStreamDataAppSpec(long reqId, int streamId, String url, byte[] streamData) {
        // Any other request id leaves the flag untouched.
        if(reqId == 0L){
            mIsAppSpecUpdated = true;
        }
    }

    @Override
    public void onGetAllStreamDataServerInfo(long reqId, int streamId, byte[] streamData) {

    }

    @Override
    public void onGetAllStreamDataDivTable(long reqId, int streamId, byte[] streamData) {

    }

    @Override
    public void onGetAllStreamDataRankTable(long reqId, int streamId, byte[] streamData) {

    }

    @Override
    public void onGetAllStreamDataRootCNL(long reqId, int streamId, byte[] streamData) {

    }

    @Override
    public void onGetAllStreamDataRootJCNL(long reqId, int streamId, byte[] streamData) {

    }

    @Override
    public void onGetAllStreamDataNotiBoardInfo(long reqId, int streamId, byte[] streamData) {

    }

    @Override
    public void onGetAllStreamDataExtSIPServerInfo(long reqId, int streamId, byte[] streamData) {

    }

    @Override
    public void onGetAllStreamDataOrgTable(long reqId, int streamId, byte[] streamData) {

    }

    @Override
    public void onClick(View view) {
        // Clears every checkmark, then shows the one for the tapped row; only the four rows are
        // wired to this listener, so one branch always matches.
        mIvGeneric.setVisibility(View.INVISIBLE);
        mIvLteOnly.setVisibility(View.INVISIBLE);
        mIvLteWifiAutoChange.setVisibility(View.INVISIBLE);
        mIvLteFirst.setVisibility(View.INVISIBLE);
        // AUTO_HANDOVER is only the starting value and is replaced by whichever branch matches.
        HandoverPolicy type = HandoverPolicy.AUTO_HANDOVER;
        if(mRlGeneric == view) {
            mIvGeneric.setVisibility(View.VISIBLE);
            type = HandoverPolicy.OS_DEPENDENT;
        }else if(mRlLteOnly == view) {
            mIvLteOnly.setVisibility(View.VISIBLE);
            type = HandoverPolicy.CELLULAR_ONLY;
        }else if(mRlLteWifiAutoChange == view) {
            mIvLteWifiAutoChange.setVisibility(View.VISIBLE);
            type = HandoverPolicy.AUTO_HANDOVER;
        }else if(mRlLteFirst == view) {
            mIvLteFirst.setVisibility(View.VISIBLE);
            type = HandoverPolicy.CELLULAR_FIRST;
        }
        SynapseService.getInstance().setSharedPreferencesCallNetModeAlertNeverRead(false);
        // Maps the policy to the short code stored under usr_net_mode: OS_DEPENDENT to "od",
        // CELLULAR_ONLY to "mo", AUTO_HANDOVER to "ah", CELLULAR_FIRST to "mf"; for example,
        // tapping the LTE-first row stores "mf".
        String value = "od";
        switch (type){
            case OS_DEPENDENT:
                value = "od";
                break;
            case CELLULAR_ONLY:
                value = "mo";
                break;
            case AUTO_HANDOVER:
                value = "ah";
                break;
            case CELLULAR_FIRST:
                value = "mf";
                break;
            default:
                break;
        }
        mCfgHandler.getAppSettingsWriter().setString("call", "usr_net_mode",  value);
        mCfgHandler.saveAppSettingsFile();
    }

    @Override
    public void onGetAllStreamDataFailure(long reqId, SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String description) {
        if(reqId == 0L) {
            // Dropping the flag on a failed request 0 keeps a later success without a fresh app
            // spec from running the close check.
            mIsAppSpecUpdated = false;
        }
    }
}
