/*
 * Activity base with the same lifecycle bookkeeping as the activity base above. It registers with
 * the application, tracks the current and activated activity and the app-wide inactive flag, and
 * notifies the service on foreground and background. It differs in two ways: screen-capture
 * blocking is applied during create as well as on each start, and when a passcode is needed it
 * only launches the passcode screen, without moving or restoring tabs.
 */
package com.melridex.synapse;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.melridex.synapse.Utilities.SynapseUtils;

import app.audio.SnailPhoneManager;

public class BaseFragmentActivity extends FragmentActivity
{
	public final static String LOGTAG = "BaseFragmentActivity";

	/**
	 * Set in create; later callbacks dereference it.
	 */
	protected SynapseApp mApp;
	/**
	 * When false, the activated slot and the service notifications are left untouched.
	 */
	private boolean mIsASNUsed = true;
	private boolean mIsPasscodeCheckUsed = true;
	private boolean mIsSignInPasswordCheckUsed = true;

	private void onActivated() {
		Log.i(LOGTAG, "############## " + this.toString() + ".onActivated() ##############");
		SynapseService.runIfServiceIsReady(new Runnable() {
			@Override
			public void run() {
				SynapseService.getInstance().onActivated();
			} 
		});
	}

	private void onInactivated() {
		Log.i(LOGTAG, "############## " + this.toString() + ".onInactivated() ##############");
		SynapseService.runIfServiceIsReady(new Runnable() {
			@Override
			public void run() {
				SynapseService.getInstance().onInactivated();
			} 
		});
	}

	/**
	 * super.onCreate runs inside create, hence the lint suppression.
	 */
	@Override
	@SuppressLint("MissingSuperCall")
	public void onCreate(Bundle savedInstanceState) {
		create(savedInstanceState);
	}

	private void create(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Applied at creation so content is covered from the first frame, before the application
		// is touched.
		if(!SnailPhoneManager.getInstance().config.parserHolder.isScreenCaptureEnabled()) {
			SynapseUtils.preventScreenCapture(this);
		}

		mApp = (SynapseApp)getApplicationContext();

		mApp.addActivityRef(this);		
	}

	@Override
	public void onDestroy() {
		// Releases the shared slots only if they still point at this instance.
		if(mIsASNUsed) {
			FragmentActivity activatedActivity = mApp.getCurActivatedActivity();

			if(activatedActivity != null && activatedActivity.equals(this))
				mApp.setCurActivatedActivity(null);
		}

		FragmentActivity curActivity = mApp.getCurActivity();

		if(curActivity != null && curActivity.equals(this))
			mApp.setCurActivity(null);

		mApp.removeActivityRef(this);

        Log.i(LOGTAG, ">>>> [BaseFragmentActivity.java] " + this.toString() + ".onDestroy() <<<<");
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mIsASNUsed) {
			Log.i(LOGTAG, ">>>> " + this.toString() + ".onPause() <<<<");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(mIsASNUsed) {
			Log.i(LOGTAG, ">>>> " + this.toString() + ".onResume() <<<<");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if(mIsASNUsed) {
			Log.i(LOGTAG, ">>>> " + this.toString() + ".onStart() <<<<");
			// The shared flag makes only the first start after backgrounding notify the service.
			if(mApp.isInactive()) {
				onActivated();
				mApp.setInactive(false);
			}
			mApp.setCurActivatedActivity(this);
		}		
		mApp.setCurActivity(this);
		// Lock type "1" enables the passcode check; the passcode is read fresh on every start.
		if(SnailPhoneManager.getInstance().config.parserHolder.getAppLockType().equals("1")) {
			if(mIsPasscodeCheckUsed) {
				String passcode = SnailPhoneManager.getInstance().config.getAppSettingsParser().getString("security", "passcode");

				// Requires a non-empty stored passcode and the service's say-so.
				if(passcode != null && passcode.length() > 0 &&
						SynapseService.getInstance().getPasscodeContext().isPasscodeNeeded())
					SynapseApp.startPasscodeActivity(this);
			}}
		else
			if(SnailPhoneManager.getInstance().config.parserHolder.getAppLockType().equals("2")) {
		}

		if(!SnailPhoneManager.getInstance().config.parserHolder.isScreenCaptureEnabled()) {
			SynapseUtils.preventScreenCapture(this);
		}
	}

	@Override
	public void onStop() {
		if(mIsASNUsed) {
			FragmentActivity activatedActivity = mApp.getCurActivatedActivity();

			Log.i(LOGTAG, ">>>> " + this.toString() + ".onStop() : current activated activity= " + (activatedActivity == null ? "null" : activatedActivity.toString()) + " <<<<");
			// No other activity claimed the slot since this one started, so the app counts as
			// backgrounded.
			if(activatedActivity == null || activatedActivity.equals(this)) {
				onInactivated();
				mApp.setInactive(true);
			}

			// Cleared after the inactive check so that check still sees this instance.
			if(activatedActivity != null && activatedActivity.equals(this))
				mApp.setCurActivatedActivity(null);
		}

		FragmentActivity curActivity = mApp.getCurActivity();
		if(curActivity != null && curActivity.equals(this))
			mApp.setCurActivity(null);

		super.onStop();
	}

	/**
	 * The flag is only read from onStart onward, so setting it after create is in time.
	 */
	public void onCreateWithoutActiveStateNotifier(Bundle savedInstanceState) {
		create(savedInstanceState);
		mIsASNUsed = false;
	}

	public void onCreateWithoutPasscodeCheck(Bundle savedInstanceState) {
		create(savedInstanceState);
		mIsPasscodeCheckUsed = false;
	}

	public void onCreateWithoutSignInPasswordCheck(Bundle savedInstanceState) {
		create(savedInstanceState);
		mIsSignInPasswordCheckUsed = false;
	}

	public void onCreateWithoutActiveStateNotifierAndPasscodeCheck(Bundle savedInstanceState) {
		create(savedInstanceState);
		mIsASNUsed = false;
		mIsPasscodeCheckUsed = false;
	}

	public void onCreateWithoutActiveStateNotifierAndSignInPasswordCheck(Bundle savedInstanceState) {
		create(savedInstanceState);
		mIsASNUsed = false;
		mIsSignInPasswordCheckUsed = false;
	}
}
