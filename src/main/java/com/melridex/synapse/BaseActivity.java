/*
 * Base activity that registers each instance with the application object. It keeps the app-wide
 * current activity, current activated activity and inactive flag in step with start and stop, so
 * the service hears once when the whole app goes to the foreground or background. On each start it
 * shows the passcode screen when the lock type is "1", and it blocks screen capture when that is
 * configured. Subclasses pick which checks to skip by calling one of the onCreateWithout variants
 * in place of super.onCreate.
 */
package com.melridex.synapse;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.melridex.synapse.Utilities.SynapseUtils;

import app.audio.SnailPhoneManager;

public class BaseActivity extends FragmentActivity
{
	public final static String LOGTAG = "BaseActivity";

	/**
	 * Set in create; onStart, onStop and onDestroy dereference it, so create must have run first.
	 */
	protected SynapseApp mApp;
	/**
	 * Cleared by the ActiveStateNotifier variants; when false, this activity neither notifies the
	 * service nor claims the activated slot.
	 */
	private boolean mIsASNUsed = true;
	/**
	 * When false, onStart skips the passcode screen and tab restore entirely.
	 */
	private boolean mIsPasscodeCheckUsed = true;
	private boolean mIsSignInPasswordCheckUsed = true;

	/**
	 * Tab shown before the pager was moved for the passcode screen; -1 means nothing to restore.
	 */
	private int savedCurTabID = -1;

	/**
	 * The service call happens only if runIfServiceIsReady runs the Runnable.
	 */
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
	 * Delegates to create so the variants share setup. super.onCreate is called inside create,
	 * hence the lint suppression.
	 */
	@Override
	@SuppressLint("MissingSuperCall")
	public void onCreate(Bundle savedInstanceState) {
		create(savedInstanceState);
	}

	private void create(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (SynapseApp)getApplicationContext();

		// Paired with removeActivityRef in onDestroy.
		mApp.addActivityRef(this);		
	}

	@Override
	public void onDestroy() {
		// Clears the shared slot only if it still points here, so a newer activity that already
		// claimed it is left alone.
		if(mIsASNUsed) {
			FragmentActivity activatedActivity = mApp.getCurActivatedActivity();

			if(activatedActivity != null && activatedActivity.equals(this))
				mApp.setCurActivatedActivity(null);
		}

		if(mApp != null) {
			Log.i(LOGTAG, "############## " + this.toString() + " : onDestroy() ##############");
		}
		else {
			Log.i(LOGTAG, "############## " + this.toString() + " : onDestroy() : mApp is NULL ##############");
		}

		FragmentActivity curActivity = mApp.getCurActivity();

		if(curActivity != null && curActivity.equals(this))
			mApp.setCurActivity(null);

		mApp.removeActivityRef(this);

        Log.i(LOGTAG, ">>>> [BaseActivity.java] " + this.toString() + ".onDestroy() <<<<");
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

	/**
	 * Calls FragmentActivity.onResume directly, bypassing this class's override and any subclass
	 * override.
	 */
	public void onResumeOfOriginActivity() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		if(mIsASNUsed) {
			Log.i(LOGTAG, ">>>> " + this.toString() + ".onStart() <<<<");
			// Example: when A opens B, B.onStart runs before A.onStop. B claims the activated
			// slot, so A.onStop sees another activity there and does not mark the app inactive.
			// Only a start after a real background transition notifies.
			if(mApp.isInactive()) {
				onActivated();
				mApp.setInactive(false);
			}
			mApp.setCurActivatedActivity(this);
		}

		mApp.setCurActivity(this);

		if(SnailPhoneManager.getInstance().config.parserHolder.getAppLockType().equals("1")) {
			if(mIsPasscodeCheckUsed) {
				String passcode = SnailPhoneManager.getInstance().config.getAppSettingsParser().getString("security", "passcode");

				// The screen is shown only if a non-empty passcode is stored and the service
				// reports one is needed. Otherwise any saved tab is restored.
				if(passcode != null && passcode.length() > 0 && 
						SynapseService.getInstance().getPasscodeContext().isPasscodeNeeded()) {					
						// Moves the pager off other tabs before the passcode screen and remembers
						// the tab. A tab ID of -1 means that tab does not exist. Without a tab host
						// (for example a popup shown over another app) nothing is moved.
						if(MainActivity.getInstance() != null && MainActivity.getInstance().getCurrentTab() != MainActivity.TAB_ID_KEYPAD && MainActivity.getInstance().getCurrentTab() != MainActivity.TAB_ID_MORE) {
							savedCurTabID = MainActivity.getInstance().getCurrentTab();

							if(MainActivity.TAB_ID_KEYPAD != -1)
								MainActivity.getInstance().onPagerTabSelected(MainActivity.TAB_ID_KEYPAD);
							else if(MainActivity.TAB_ID_MORE != -1)
								MainActivity.getInstance().onPagerTabSelected(MainActivity.TAB_ID_MORE);
						}

					SynapseApp.startPasscodeActivity(this);
				}
				else {
					// savedCurTabID is reset once reselected, so later starts leave the tab alone.
					if(savedCurTabID != -1 && MainActivity.getInstance() != null) {
						MainActivity.getInstance().onPagerTabSelected(savedCurTabID);
						savedCurTabID = -1;
					}
				}
			}
		}
		else
			if(SnailPhoneManager.getInstance().config.parserHolder.getAppLockType().equals("2")) {
		}

		// Reapplied on every start, not only at creation.
		if(!SnailPhoneManager.getInstance().config.parserHolder.isScreenCaptureEnabled()) {
			SynapseUtils.preventScreenCapture(this);
		}
	}

	/**
	 * Calls FragmentActivity.onStart directly, skipping the checks above.
	 */
	public void onStartOfOriginActivity() {
		super.onStart();
	}

	@Override
	public void onStop() {
		if(mIsASNUsed) {
			FragmentActivity activatedActivity = mApp.getCurActivatedActivity();

			Log.i(LOGTAG, ">>>> " + this.toString() + ".onStop() : Fcurrent activated activity= " + (activatedActivity == null ? "null" : activatedActivity.toString()) + " <<<<");
			// Null or this means no other activity has started in the meantime, so the app is
			// treated as backgrounded. The next onStart of any activity then notifies activation.
			if(activatedActivity == null || activatedActivity.equals(this)) {
				onInactivated();
				mApp.setInactive(true);
			}

			if(activatedActivity != null && activatedActivity.equals(this))
				mApp.setCurActivatedActivity(null);
		}

		FragmentActivity curActivity = mApp.getCurActivity();

		if(curActivity != null && curActivity.equals(this))
			mApp.setCurActivity(null);

		super.onStop();
	}

	/**
	 * The flag is set after create because it is first read in onStart.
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
