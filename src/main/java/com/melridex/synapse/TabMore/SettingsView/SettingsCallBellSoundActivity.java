/*
 * Lets the user choose the incoming-call bell among 11 rows, preview it, and save the choice when
 * leaving through the back button. The rows are found by resource names built from their index,
 * and each row is tagged with that index. A tap moves the check image, updates mCurrentIdx and
 * plays the matching sound. Index 0 plays the system default ringtone through Ringtone, and any
 * other index plays the raw resource "bell"+index through MediaPlayer. stopBellSound releases
 * whichever player is active. It runs before each new preview, on the stop button, on back and in
 * onPause. Back stores the index as a string under "call"/"bell_sound" and passes "bell"+index to
 * the engine.
 */
package com.melridex.synapse.TabMore.SettingsView;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;

import app.audio.SnailPhoneManager;

public class SettingsCallBellSoundActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Row count. Indices 0–10 are used to build the view ids, the labels and the raw resource
	 * names.
	 */
	private static int MAX_COUNT = 11;

	private SnailPhoneManager mSPManager;

	private RelativeLayout[] mRlBellSound;
	private ImageView[] mIvBellSound;
	private ImageButton mBtnBack;

	/**
	 * playBellSound calls stopBellSound before creating a player, so at most one of these two
	 * fields refers to a live player.
	 */
	private MediaPlayer mMediaPlayer = null;
	private Ringtone mRingtone = null;

	/**
	 * Index of the highlighted row. It is read from the saved setting, then replaced by the tag of
	 * each tapped row.
	 */
	private int mCurrentIdx;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		Boolean isDarkModeOn = false;
		// Only the night bits of uiMode are kept; UI_MODE_NIGHT_YES selects the _v2 layout.
		int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		isDarkModeOn = nightMode == Configuration.UI_MODE_NIGHT_YES;

		if(isDarkModeOn == false) {
			setContentView(R.layout.settings_call_bell_sound);
		} else {
			setContentView(R.layout.settings_call_bell_sound_v2);
		}

		if (SynapseService.doCheckDead(this)) {
    		setResult(RESULT_CANCELED);
    		finish();
    		return;
    	}

		mSPManager = SnailPhoneManager.getInstance();

		mRlBellSound = new RelativeLayout[MAX_COUNT];
		mIvBellSound = new ImageView[MAX_COUNT];
		for (int idx = 0; idx < MAX_COUNT; idx++) {
			// For idx 3 the names resolve to settings_call_bell_sound_rlSound3, ivSound3 and
			// tvTitle3. Both layouts must define all 11 of each, or the lookup yields null and the
			// setter throws.
			int resID = getResources().getIdentifier("settings_call_bell_sound_rlSound" + idx, "id", getPackageName());
			mRlBellSound[idx] = (RelativeLayout) findViewById(resID);
			mRlBellSound[idx].setOnClickListener(this);
			// The index tag is what onClick reads back to know which row was tapped.
			mRlBellSound[idx].setTag( new Integer(idx));
			mRlBellSound[idx].setVisibility(View.VISIBLE);

			resID = getResources().getIdentifier("settings_call_bell_sound_ivSound" + idx, "id", getPackageName());
			mIvBellSound[idx] = (ImageView) findViewById(resID);
			mIvBellSound[idx].setVisibility(ImageView.INVISIBLE);

			resID = getResources().getIdentifier("settings_call_bell_sound_tvTitle" + idx, "id", getPackageName());
			TextView tvTitle = (TextView) findViewById(resID);
			// Labels follow the index: 0 gets "(System)", 1–7 get "(음악)" and 8–10 get "(단순)". For
			// example, row 9 reads as the bell-sound string followed by " 9 (단순)".
			String tag = (idx < 8) ? "(음악)" : "(단순)";
			if (idx == 0) {
				tag = "(System)";
			}
			tvTitle.setText(getString(R.string.text_settings_call_bell_sound) + " "+idx+" "+tag);
		}

		mBtnBack = (ImageButton) findViewById(R.id.settings_call_bell_sound_btnBack);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back is the only place the choice is saved, so the last tapped row is stored
				// even if its preview was stopped.
				stopBellSound();
				// 저장...
				saveAppSettings(mCurrentIdx);
				setResult(RESULT_CANCELED);
	    		finish();
			}
		});

		Button btnStop = (Button) findViewById(R.id.settings_call_bell_sound_btnStop);
		btnStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopBellSound();
			}
		});

		// The default is "2" when unset. The stored string must parse as an integer from 0 to 10,
		// or valueOf or the array access throws.
		String appBellSound = mSPManager.config.getAppSettingsParser().getString("call", "bell_sound", "2");
		mCurrentIdx = Integer.valueOf(appBellSound);
		mIvBellSound[mCurrentIdx].setVisibility(RelativeLayout.VISIBLE);
	}

	@TargetApi(24)
	private void playBellSound() {
		stopBellSound();
		// Index 0 plays the device's default ringtone URI. Other indices load a raw resource by
		// name, for example index 5 loads "bell5".
		if (mCurrentIdx == 0) {
			mRingtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			mRingtone.play();
		} else {
			mMediaPlayer = MediaPlayer.create(this, getResources().getIdentifier("bell"+mCurrentIdx, "raw", getPackageName()));
			mMediaPlayer.start();
		}
	}

	private void stopBellSound() {
		if (mRingtone != null) {
			mRingtone.stop();
			mRingtone = null;
		}
		if (mMediaPlayer != null) {
			// If stop or release throws, the exception is only logged, and mMediaPlayer is left
			// non-null.
			try {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch (Exception e) {
				Log.i("BaseActivity", "stopBellSound >>>>>>>>>>>>>>>>>>> Exception : " + e);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		stopBellSound();
	}

	public void onClick(View v) {
		for (int idx = 0; idx < MAX_COUNT; idx++) {
			mIvBellSound[idx].setVisibility(ImageView.INVISIBLE);
		}
		// The tag set in onCreate is unboxed to an index from 0 to 10.
		mCurrentIdx = (Integer) v.getTag();
		mIvBellSound[mCurrentIdx].setVisibility(ImageView.VISIBLE);
		playBellSound();
	}

	/**
	 * The index is persisted as a string, for example "4". "bell"+index, here "bell4", is passed
	 * to the engine as the ring tone name.
	 */
	private void saveAppSettings(int curIdx) {
		mSPManager.config.getAppSettingsWriter().setString("call", "bell_sound", ""+curIdx);
		mSPManager.config.saveAppSettingsFile();

		String strSound = "bell" + curIdx;
		mSPManager.uamHelper.manager.engine.uamUpdateObjectRingTone(strSound);
	}

    private void showAlertView(final int curIdx) {
		// The message shows curIdx+1, so index 3 appears as 4. Only the positive button saves; the
		// negative button has no listener.
		AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.alert_title_alert))
		.setMessage(String.format("벨소리 %d를 선택하였습니다. 확인을 누르면 적용됩니다.", curIdx+1))
		.setPositiveButton(getString(R.string.button_ok),
				   new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
					int whichButton) {
					saveAppSettings(curIdx);
				}
			})
		.setNegativeButton(getString(R.string.button_cancel), null).show();

        // getIdentifier accepts the full "android:id/…" name with null type and package. A result
        // of 0 means the framework has no such id, and the tint is skipped.
        int alertTitleID = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        if (alertTitleID != 0) {
	        TextView tvTemp = (TextView)alertDialog.findViewById(alertTitleID);
	        if (tvTemp != null) {
		        tvTemp.setTextColor(getResources().getColor(R.color.mainAppColor));
	        }
        }

        // The title divider is looked up and tinted in the same way; a missing id or view is
        // simply skipped.
        int dividerID = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        if (dividerID != 0) {
	        View vtitleDividerTemp = alertDialog.findViewById(dividerID);
	        if (vtitleDividerTemp != null) {
		        vtitleDividerTemp.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
	        }
	    }
    }
}
