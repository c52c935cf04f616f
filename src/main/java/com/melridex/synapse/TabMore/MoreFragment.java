/*
 * Drives the More tab. onCreateView binds seven fixed button slots. setupConfigurableButtons then
 * hands the slots out in a fixed order to the features the app spec enables, hides the rest, and
 * records each feature's slot in a *_BUTTON_ID field that stays -1 when the feature is absent.
 * onClick, onLongClick and the badge update methods find buttons through those slot fields. The
 * fragment adds itself to the engine listener when its tab is selected or the activity resumes,
 * and removes itself on the opposite events; its logout and stream callbacks switch to the UI
 * thread before touching views.
 */
package com.melridex.synapse.TabMore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melridex.neutron.android.SKVParser;
import com.melridex.snailphone.SnailPhoneEngine.ErrorType;
import com.melridex.snailphone.SnailPhoneEngine.LogoutType;
import com.melridex.snailphone.SnailPhoneEngine.ReasonType;
import com.melridex.synapse.BaseFragment;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseApp;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.TabMore.IMView.IMRoomListActivity;
import com.melridex.synapse.Utilities.ImageUtils;
import com.melridex.synapse.Utilities.SynapseUtils;
import com.melridex.synapse.Utilities.widget.NSProgressDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.audio.GetAllStreamDataCallback;
import app.audio.LogoutCallback;
import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneAppSpec;
import app.audio.SnailPhoneConfig;

/**
 * Acts as its own click, long-click, logout and stream-data listener. Of the stream callbacks,
 * only onGetAllStreamDataSuccess does any work; the rest are empty.
 */
public class MoreFragment extends BaseFragment 
		implements View.OnClickListener, 
						View.OnLongClickListener,
						LogoutCallback,
						GetAllStreamDataCallback
{
	public static final String LOGTAG = "MoreFragment";

	private MainActivity mActivity;
	private NSProgressDialog mNSPD;
	private TextView mTvTitle;

	private SynapseService mMainService;
	private SnailPhoneManager mSPManager;
	private SnailPhoneConfig mCfgHandler;

	private Resources mRes;
	
	private static final int MAX_NUM_BUTTONS = 7;
	/**
	 * Highest valid slot index (6); loops use it with <= so that they cover every slot.
	 */
	private static final int MAX_BUTTON_ID = MAX_NUM_BUTTONS - 1;
	
	/**
	 * Slot index of each feature in the three arrays below, or -1 when the feature has no button.
	 * Indexing an array with -1 would throw, so every use checks for -1 first.
	 */
	private int MY_INFO_BUTTON_ID = -1;
	private int WEB_BUTTON_ID = -1;
	private int NOTICE_BUTTON_ID = -1;
	private int SETTINGS_BUTTON_ID = -1;
	private int RECORDS_BUTTON_ID = -1;
	private int STATISTICS_BUTTON_ID = -1;
	private int SIGNOUT_BUTTON_ID = -1;
	private int LOG_BUTTON_ID = -1;
	private int IM_BUTTON_ID = -1;
	
	/**
	 * Parallel arrays indexed by slot: entry i holds the frame, the button inside it and that
	 * button's badge.
	 */
	private FrameLayout mFlButtonArray[] = new FrameLayout[MAX_NUM_BUTTONS];	
	private Button mButtonArray[] = new Button[MAX_NUM_BUTTONS];
	private TextView mTvBadgeNumArray[] = new TextView[MAX_NUM_BUTTONS];
	
	/**
	 * Badge counts are stored even while the matching button is absent, so
	 * setupConfigurableButtons can redraw them whenever the buttons are rebuilt.
	 */
	private int mNewVersionBadgeNum = 0;		
	private int mNoticeBadgeNum = 0;
	private int mImBadgeNum = 0;

	private ImageView mIvAppIcon;
	private TextView mTvVersion;
	private TextView mTvOrgCode;
	
	/**
	 * Set by the first navigation tap and cleared only in onResume, so later taps are ignored
	 * until this fragment resumes again.
	 */
	private boolean mDoubleTouchPrevention = false;
	/**
	 * Chosen in setupConfigurableButtons: true opens the web URL in the in-app web activity, false
	 * hands it to an external browser.
	 */
	private boolean mIsWebViewOpen;

	private static final int MAX_SHOW_BUILD_NUMBER = 8;
	/**
	 * Counts down once per touch event on the app-info area. Starting at 8, eight events bring it
	 * to 0, and the ninth shows the build number and resets it to 8.
	 */
	private int mShowBuildNumberCount = MAX_SHOW_BUILD_NUMBER;
	
	/**
	 * Message 100 is posted for 3 seconds after a finger goes down on the second button and is
	 * removed on up or cancel, so it is handled only when the finger stays down that long.
	 */
	private Handler mLongTouchHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 100){
				SynapseUtils.showSendLogByEmailAlertDialog(mActivity);
			}			
		}
	};
	
	/**
	 * Returns false on the first call and sets the flag; every later call returns true until
	 * onResume clears the flag.
	 */
	private boolean didTapDouble() {
		if(mDoubleTouchPrevention == false) mDoubleTouchPrevention = true;				
		else return true;
		return false;
	}
	
	public int getNoticeBadgeNum(){
		return mNoticeBadgeNum;
	}
	
	public int getImBadgeNum(){
		return mImBadgeNum;
	}
	
	public int getNewVersionBadgeNum(){
		return mNewVersionBadgeNum;
	}
	
	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
	}

	@Override
	public void onActivityPause() {
		super.onActivityPause();

		// Pairs with the addListener calls in onActivityResume and onTabSelected, so callbacks
		// stop while the activity is paused.
		mSPManager.engineListener.removeListener(this);
	}

	@Override
	public void onActivityResume() {
		super.onActivityResume();

		// Refreshes the forwarding and do-not-disturb marker in the title each time the activity
		// comes back.
		setTvTitle4DndCallfwd();
		
		mSPManager.engineListener.addListener(this);
	}

	@Override
	public void onClick(View v) {
		
		// Each branch checks that its slot is assigned before indexing, because unassigned
		// features hold -1.
		if (MY_INFO_BUTTON_ID != -1 && v.equals(mButtonArray[MY_INFO_BUTTON_ID])) {			
			if(didTapDouble())
				return;
			
			SynapseApp.startMyInfoActivity(mActivity);
		}
		else if (NOTICE_BUTTON_ID != -1 && v.equals(mButtonArray[NOTICE_BUTTON_ID])) {
			if(didTapDouble())
				return;
			
			SynapseApp.startNoticeListActivity(mActivity, -1);
		}
		else if (IM_BUTTON_ID != -1 && v.equals(mButtonArray[IM_BUTTON_ID])) {
			if(didTapDouble())
				return;
			
			SynapseApp.startIMRoomListActivity(mActivity, null, null);
		}
		else if (WEB_BUTTON_ID != -1 && v.equals(mButtonArray[WEB_BUTTON_ID])) {
			if(didTapDouble())
				return;
			
			// get webUrl from ParserHolder in cfgHandler
			String webUrl = mCfgHandler.parserHolder.getSpec().getString("web", "url");
			
			// The same URL is used either way. Only the external-browser path checks it for null
			// before use.
			if (mIsWebViewOpen) {
				SynapseApp.startWebActivity(mActivity, webUrl);
			} else {
				// open external browser
				if (null != webUrl) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
					startActivity(intent);
				}
			}
		}
		else if (SETTINGS_BUTTON_ID != -1 && v.equals(mButtonArray[SETTINGS_BUTTON_ID])) {
			if(didTapDouble())
				return;
			
			SynapseApp.startSettingsActivity(mActivity);
		}
		else if (RECORDS_BUTTON_ID != -1 && v.equals(mButtonArray[RECORDS_BUTTON_ID])) {
			if(didTapDouble())
				return;
			
			SynapseApp.startRecordsActivity(mActivity);
		}
		else if (STATISTICS_BUTTON_ID != -1 && v.equals(mButtonArray[STATISTICS_BUTTON_ID])) {
			if(didTapDouble())
				return;
		}
		else if (SIGNOUT_BUTTON_ID != -1 && v.equals(mButtonArray[SIGNOUT_BUTTON_ID])) {
			
			// Sign-out has no double-tap guard; a second tap simply opens another confirmation
			// dialog.
			AlertDialog alertDialog = 
					new AlertDialog.Builder(mActivity).
					setTitle(mRes.getString(R.string.alert_title_sign_out)).
					setMessage(mRes.getString(R.string.alert_msg_sign_out)).
					setPositiveButton(mRes.getString(R.string.button_signout), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling the progress dialog terminates the whole app instead of
							// returning to this screen.
							Runnable onCancel = new Runnable() {
								@Override
								public void run() {
									SynapseApp synapseApp = (SynapseApp) mActivity.getApplicationContext();
									synapseApp.terminate();
								}
							};
							mNSPD = NSProgressDialog.show(mActivity, "", mRes.getString(R.string.progress_signingout), true, onCancel);
							
							// Calls are closed, the registration worker is stopped and audio is
							// unregistered, all before the logout request is sent.
							mMainService.closeAllCalls(4000L);
							mMainService.disableRegWorker();
							mSPManager.audioHelper.unregisterBlocking(4000);
							
							String uuid = SynapseUtils.getDevKey(mActivity);
							// When the request fails at once, the registration worker is restored
							// and the dialog is dismissed here. Otherwise the dialog stays up
							// until onLogoutSuccess or onLogoutFailure dismisses it.
							if (mSPManager.uamHelper.manager.engine.uamLogout(LogoutType.RemovePasswordOnly, uuid).isFail()) {
								mMainService.enableRegWorker();
								mNSPD.dismiss();
								mMainService.getCADManager().showServerConnFailure(mActivity);
							}
						}
					}).
					setNegativeButton(mRes.getString(R.string.button_cancel), null).show();
			
			// color the dialog title and divider with the main app color
			int titleId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
			// getIdentifier returns 0 when the platform has no such id, and findViewById can
			// return null, so both are checked before recoloring. The same pattern appears in
			// every dialog in this class.
			if (titleId != 0) {
				TextView tvDialogTitle = (TextView) alertDialog.findViewById(titleId);
				if (tvDialogTitle != null) {
					tvDialogTitle.setTextColor(getResources().getColor(R.color.mainAppColor));
				}
			}
			int dividerId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
			if (dividerId != 0) {
				View divider = alertDialog.findViewById(dividerId);
				if (divider != null) {
					divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
				}
			}
		}
		else if (LOG_BUTTON_ID != -1 && v.equals(mButtonArray[LOG_BUTTON_ID])) {
			
			// Dumps logcat to a timestamped text file, then asks whether to send it by e-mail.
			AlertDialog alertDialog = 
					new AlertDialog.Builder(mActivity).
					setTitle(mRes.getString(R.string.alert_title_write_log)).
					setMessage(mRes.getString(R.string.alert_msg_write_log)).
					setPositiveButton(mRes.getString(R.string.button_log), new DialogInterface.OnClickListener() {
						
						@Override
						@SuppressLint("NewApi")
						public void onClick(DialogInterface dialog, int which) {
							String logPath;
							String logFile;

							// getExternalFilesDirs needs API 19, hence the NewApi suppression. The
							// log goes to the parent of the first external app directory.
							logPath = SynapseService.getInstance().getApplication().getExternalFilesDirs(null)[0].getParent();
							// The file name is emc_log_ followed by the current local time in
							// yyyyMMdd_HHmmss form; .txt is appended below.
							logFile = "emc_log_" + (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date());
							
							try {
								// The -d option makes logcat dump its current buffer and exit.
								// exec starts the process and returns without waiting for it to
								// finish.
								Runtime.getRuntime().exec(
										"logcat -d -v time -f " + logPath + "/" + logFile + ".txt ");
							} catch (Exception e) {}
							
							showEmailSendAlertDialog(logPath + "/" + logFile + ".txt");
						}
					}).
					setNegativeButton(mRes.getString(R.string.button_cancel), null).show();

			// color the dialog title and divider with the main app color
			int titleId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
			if (titleId != 0) {
				TextView tvDialogTitle = (TextView) alertDialog.findViewById(titleId);
				if (tvDialogTitle != null) {
					tvDialogTitle.setTextColor(getResources().getColor(R.color.mainAppColor));
				}
			}
			int dividerId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
			if (dividerId != 0) {
				View divider = alertDialog.findViewById(dividerId);
				if (divider != null) {
					divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
				}
			}
		}
	}

	@Override
	public void onCreateActionBar(View customActionBarView) {
		// mTvTitle stays null until the action bar is created, which is why setTvTitle4DndCallfwd
		// checks it first.
		mTvTitle = (TextView) customActionBarView.findViewById(R.id.actbar_more_tvTitle);	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		
		// With no activity (as after construction through the no-argument constructor) nothing
		// here can be built, so the main activity is dismissed and no view is returned.
		if (mActivity == null) {
			MainActivity.dismiss();
			return null;
		}

		View rootView = inflater.inflate(R.layout.frag_more, container, false);
		
		// Slots 0 to 6 map to the layout's boxes 1 to 7. The arrays must be filled before
		// setupConfigurableButtons runs.
		mFlButtonArray[0] = (FrameLayout) rootView.findViewById(R.id.more_flBox1);
		mButtonArray[0] = (Button) rootView.findViewById(R.id.more_button1);
		mTvBadgeNumArray[0] = (TextView) rootView.findViewById(R.id.more_tvBadgeNum1);
	
		mFlButtonArray[1] = (FrameLayout) rootView.findViewById(R.id.more_flBox2);
		mButtonArray[1] = (Button) rootView.findViewById(R.id.more_button2);
		mTvBadgeNumArray[1] = (TextView) rootView.findViewById(R.id.more_tvBadgeNum2);

		mFlButtonArray[2] = (FrameLayout) rootView.findViewById(R.id.more_flBox3);
		mButtonArray[2] = (Button) rootView.findViewById(R.id.more_button3);
		mTvBadgeNumArray[2] = (TextView) rootView.findViewById(R.id.more_tvBadgeNum3);
	
		mFlButtonArray[3] = (FrameLayout) rootView.findViewById(R.id.more_flBox4);
		mButtonArray[3] = (Button) rootView.findViewById(R.id.more_button4);
		mTvBadgeNumArray[3] = (TextView) rootView.findViewById(R.id.more_tvBadgeNum4);
	
		mFlButtonArray[4] = (FrameLayout) rootView.findViewById(R.id.more_flBox5);
		mButtonArray[4] = (Button) rootView.findViewById(R.id.more_button5);
		mTvBadgeNumArray[4] = (TextView) rootView.findViewById(R.id.more_tvBadgeNum5);		
	
		mFlButtonArray[5] = (FrameLayout) rootView.findViewById(R.id.more_flBox6);
		mButtonArray[5] = (Button) rootView.findViewById(R.id.more_button6);
		mTvBadgeNumArray[5] = (TextView) rootView.findViewById(R.id.more_tvBadgeNum6);	
	
		mFlButtonArray[6] = (FrameLayout) rootView.findViewById(R.id.more_flBox7);
		mButtonArray[6] = (Button) rootView.findViewById(R.id.more_button7);
		mTvBadgeNumArray[6] = (TextView) rootView.findViewById(R.id.more_tvBadgeNum7);	

		LinearLayout llAppInfo = (LinearLayout) rootView.findViewById(R.id.more_llAppInfo);		
		mIvAppIcon = (ImageView) rootView.findViewById(R.id.more_ivAppIcon);
		
		mTvVersion = (TextView) rootView.findViewById(R.id.more_tvAppVersion);
		mTvOrgCode = (TextView) rootView.findViewById(R.id.more_tvOrgCode);
		
		// a 3-second long touch on the second button offers to send the log by e-mail
		mButtonArray[1].setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent ev) {
				switch (ev.getAction()) {
					case MotionEvent.ACTION_DOWN:
						Log.i(LOGTAG, "mButtonArray[1] >>> onTouch >>> ACTION_DOWN");
						// getDownTime and sendEmptyMessageAtTime both use the uptime clock, so the
						// message fires exactly 3000 ms after the finger went down.
						mLongTouchHandler.sendEmptyMessageAtTime(100, ev.getDownTime() + 3000); 
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						Log.i(LOGTAG, "mButtonArray[1] >>> onTouch >>> not ACTION_DOWN: " + ev.getAction());
						mLongTouchHandler.removeMessages(100);
						break;
				}

				// Returning false leaves the button's normal click handling in place.
				return false;
			}
		});
		
		llAppInfo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (mShowBuildNumberCount == 0) {
					// Show app build number as a toast
					int version = SynapseUtils.getAppVersionCodeString(mActivity);
					// The version code is concatenated directly into a fixed label, which does not
					// come from string resources.
					Toast.makeText(mActivity, "빌드 번호: " + version, Toast.LENGTH_SHORT).show();
					mShowBuildNumberCount = MAX_SHOW_BUILD_NUMBER;
				}
				else {
					mShowBuildNumberCount--;
				}
				
				return false;
			}
		});

		// Reads the org code through the singleton's config, which is the same object mCfgHandler
		// was taken from in the constructor.
		String OrgCode = SnailPhoneManager.getInstance().config.getOrgCode();		
		mTvOrgCode.setText(mRes.getString(R.string.text_org_code) + ": " + OrgCode);
		
		// Both calls need the views bound above; loadAppInfo writes into mTvVersion and hides
		// mIvAppIcon.
		setupConfigurableButtons();
		loadAppInfo();
		
        return rootView;
    }

	/**
	 * Leaves the activity, service, manager and resources null; onCreateView detects this through
	 * mActivity.
	 */
	public MoreFragment() {}

    @SuppressLint("ValidFragment")
	public MoreFragment(MainActivity activity) {
		mMainService = SynapseService.getInstance();
		mSPManager = SnailPhoneManager.getInstance();
		mCfgHandler = mSPManager.config;
		mActivity = activity;
		mRes = mActivity.getResources();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onGetAllStreamDataAppSpec(long evtId, int reason, String rid, byte[] secDelta) {}

	@Override
	public void onGetAllStreamDataCNumbers(long evtId, int reason, byte[] cnumbers) {}

	@Override
	public void onGetAllStreamDataDivTable(long evtId, int reason, byte[] divTable) {}

	@Override
	public void onGetAllStreamDataExtSIPServerInfo(long evtId, int reason, byte[] extSIPServerInfo) {}

	@Override
	public void onGetAllStreamDataFailure(long evtId, ErrorType errorType, ReasonType reason, String msg) {}

	@Override
	public void onGetAllStreamDataJGroupTable(long evtId, int reason, byte[] jgroupTable) {}

	@Override
	public void onGetAllStreamDataNotiBoardInfo(long evtId, int reason, byte[] notiBoardInfo) {}

	@Override
	public void onGetAllStreamDataObjects(long evtId, int reason, byte[] objects) {}

	@Override
	public void onGetAllStreamDataOrg(long evtId, int reason, byte[] orgData) {}

	@Override
	public void onGetAllStreamDataOrgTable(long evtId, int reason, byte[] orgTable) {}

	@Override
	public void onGetAllStreamDataPNumberList(long evtId, int reason, byte[] pnumbers) {}

	@Override
	public void onGetAllStreamDataRankTable(long evtId, int reason, byte[] rankTable) {}

	@Override
	public void onGetAllStreamDataRootCNL(long evtId, int reason, byte[] rootCNL) {}

	@Override
	public void onGetAllStreamDataRootJCNL(long evtId, int reason, byte[] rootJCNL) {}

	@Override
	public void onGetAllStreamDataServerInfo(long evtId, int reason, byte[] serverInfo) {}

	/**
	 * Reacts only to success with evtId 0, reloading the version text on the UI thread because the
	 * callback touches views.
	 */
	@Override
	public void onGetAllStreamDataSuccess(long evtId, boolean finished) {
		if (evtId == 0) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadAppInfo();
				}
			});
		}
	}

	@Override
	public void onGetAllStreamDataUserImage(long evtId, int reason, boolean isLarge, byte[] thumb, byte[] larg) {}

	@Override
	public void onGetAllStreamDataUserProfile(long evtId, int reason, byte[] userProfile) {}

	@Override
	public void onLogoutFailure(ErrorType errorType, final ReasonType reason, String msg) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mMainService.enableRegWorker();
				if (mNSPD != null) mNSPD.dismiss();
				
				if (reason == ReasonType.Incompatible) {
					mMainService.getCADManager().showIncompatibleError(mActivity);
				} 
				else if (reason == ReasonType.CertVerifyFailed) {
					mMainService.getCADManager().showCertVerifyFailed(mActivity);
				}
				else if (reason == ReasonType.Unauthorized) {
					mMainService.getCADManager().showUnauthorized(mActivity);
				}
				else {
					mMainService.getCADManager().showServerConnFailure(mActivity);
				}
			}
		});
	}

	@Override
	public void onLogoutSuccess() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mNSPD != null) mNSPD.dismiss();
				SynapseApp synapseApp = (SynapseApp) mActivity.getApplicationContext();
				synapseApp.terminate();
			}
		});
	}

	@Override
	public boolean onLongClick(View v) {
		// A long press on my-info opens developer options. Returning true consumes the press, so
		// the normal click does not follow.
		if (MY_INFO_BUTTON_ID != -1 && v.equals(mButtonArray[MY_INFO_BUTTON_ID])) {
			SynapseApp.startDeveloperOptionsActivity(mActivity);
			return true;
		}
		
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-arms navigation taps blocked by didTapDouble.
		mDoubleTouchPrevention = false;
	}

	@Override
	public void onTabSelected() {
		super.onTabSelected();
	
		mSPManager.engineListener.addListener(this);
	}

	@Override
	public void onTabSettled() {
		super.onTabSettled();
	}

	@Override
	public void onTabUnselected() {
		super.onTabUnselected();

		mSPManager.engineListener.removeListener(this);
	}

	/**
	 * Assigns slots in this order: my-info, web, notice, IM, settings (always), records, sign-out.
	 * At most seven features take a slot, matching MAX_NUM_BUTTONS. For example, with only a
	 * non-empty web URL and no anonymous ID: web=0, settings=1, sign-out=2, and slots 3 to 6 are
	 * hidden.
	 */
	public void setupConfigurableButtons()
	{
		int counter = 0;
		// All badges start hidden; the update*BadgeNum calls below show them again for counts
		// above zero.
		for (int i=0; i<=MAX_BUTTON_ID; ++i) {
			mTvBadgeNumArray[i].setVisibility(View.GONE);
		}
				
		if (mCfgHandler.parserHolder.isMyInfoEnabled()) {
			MY_INFO_BUTTON_ID = counter++;
			// My-info does not go through setupButton, because its icon is the profile picture
			// drawn by updateMyInfoButton and it also takes a long-click listener.
			mFlButtonArray[MY_INFO_BUTTON_ID].setVisibility(View.VISIBLE);
			mButtonArray[MY_INFO_BUTTON_ID].setOnClickListener(this);
			mButtonArray[MY_INFO_BUTTON_ID].setOnLongClickListener(this);
			
			updateMyInfoButton();
		} else {
			MY_INFO_BUTTON_ID = -1;
		}
		
		SnailPhoneAppSpec parserHolder = mCfgHandler.parserHolder;
		String webUrl;
		// The URL is read while holding parserHolder's monitor.
		synchronized (parserHolder) {
			webUrl = parserHolder.getSpec().getString("web", "url");
		}
		// A web button exists only for a non-null, non-empty URL; isWebEnabled then picks in-app
		// or external opening.
		if (webUrl != null) {
			if (!webUrl.isEmpty()) {
				if (mCfgHandler.parserHolder.isWebEnabled()) {
					mIsWebViewOpen = true;
				} else {
					mIsWebViewOpen = false;
				}
				
				WEB_BUTTON_ID = counter++;
				setupButton(WEB_BUTTON_ID, mRes.getString(R.string.button_more_web), R.drawable.more_icn_web);
			} else {
				WEB_BUTTON_ID = -1;
			}
		} else {
			WEB_BUTTON_ID = -1;
		}
		
		// Notice and IM get a button here only when MainActivity.TAB_ID_NOTICE or TAB_ID_IM,
		// respectively, is -1.
		if (mCfgHandler.parserHolder.isNoticeEnabled() && MainActivity.TAB_ID_NOTICE == -1) {
			NOTICE_BUTTON_ID = counter++;
			setupButton(NOTICE_BUTTON_ID, mRes.getString(R.string.button_more_notice), R.drawable.more_icn_notice);
			updateNoticeBadgeNum(mNoticeBadgeNum);
		} else {
			NOTICE_BUTTON_ID = -1;
		}
		
		if (mCfgHandler.parserHolder.isImEnabled() && MainActivity.TAB_ID_IM == -1) {
			IM_BUTTON_ID = counter++;
			setupButton(IM_BUTTON_ID, mRes.getString(R.string.button_chatting), R.drawable.more_icn_chat);
			updateImBadgeNum(mImBadgeNum);
		} else {
			IM_BUTTON_ID = -1;
		}
		
		// Settings always takes a slot, and its badge shows the new-version count.
		SETTINGS_BUTTON_ID = counter++;
		setupButton(SETTINGS_BUTTON_ID, mRes.getString(R.string.button_more_settings), R.drawable.more_icn_settings);
		updateNewVersionBadgeNum(mNewVersionBadgeNum);
				
		if (mCfgHandler.parserHolder.isRecEnabled() && mCfgHandler.parserHolder.isVoipOrFextOrLeg()) {
			RECORDS_BUTTON_ID = counter++;
			setupButton(RECORDS_BUTTON_ID, mRes.getString(R.string.button_more_records), R.drawable.more_icn_records);
		} else {
			RECORDS_BUTTON_ID = -1;
		}
		
		STATISTICS_BUTTON_ID = -1;
		
		// The non-short-circuit & evaluates both checks. Sign-out gets a slot unless both are
		// true.
		boolean isAnonymousIdHandled = mSPManager.config.parserHolder.isAnonymousIdEnabled() & mSPManager.config.isAnonymousIdUsed();
		
		if (!isAnonymousIdHandled) {
			SIGNOUT_BUTTON_ID = counter++;
			setupButton(SIGNOUT_BUTTON_ID, mRes.getString(R.string.button_signout), R.drawable.more_icn_logout);
		} 

		LOG_BUTTON_ID = -1;
		
		// Hide unused buttons
		for (int i=counter; i<=MAX_BUTTON_ID; ++i) {
			mFlButtonArray[i].setVisibility(View.INVISIBLE);
			mButtonArray[i].setOnClickListener(null);
		}
	}
	
	/**
	 * Clamps to 999 (1500 shows as "999"). The count is stored only on the last line, so the
	 * comparison below still sees the previous value.
	 */
	public void updateImBadgeNum(int badgeNum) {
		if (badgeNum > 999) {
			badgeNum = 999;
		}
		
		if (IM_BUTTON_ID != -1) {
			Log.i(LOGTAG, "[updateImBadgeNum] IM_BUTTON_ID badgeNum = " + badgeNum);
			
			if (badgeNum > 0) {
				mTvBadgeNumArray[IM_BUTTON_ID].setVisibility(View.VISIBLE);	
				mTvBadgeNumArray[IM_BUTTON_ID].setText(Integer.toString(badgeNum));
			}
			else {
				mTvBadgeNumArray[IM_BUTTON_ID].setVisibility(View.GONE);
			}

			// Reacts only to a positive count that differs from the stored one, so repeated
			// updates with the same count do nothing.
			if (badgeNum > 0 
					&& mImBadgeNum != badgeNum) {		
				
				// 탭#2 채팅 방목록 액티비티 활성화 시 --> 자동으로 방목록 갱신 되도록!
				// 단, 채팅방 액티비티가 활성화 되어 있는 경우는 제외!!!!
				if (SynapseApp.isIMRoomListActivityActivated()
						&& !SynapseApp.isIMRoomActivityActivated(null)) {					
					
					Intent intent = new Intent(mActivity, IMRoomListActivity.class);
					mActivity.stopService(intent);
					
					// CLEAR_TOP with SINGLE_TOP brings an existing room-list instance to the front
					// and hands it the intent, rather than creating a new instance.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					mActivity.startActivity(intent);					
				}
			}
		}
		else {
			Log.i(LOGTAG, "[updateIMBadgeNum] IM_BUTTON_ID=-1 badgeNum = " + badgeNum);
		}

		
		mImBadgeNum = badgeNum;
	}
	
	/**
	 * Falls back to thumb_profile when no picture is stored. It rounds the corners, scales the
	 * picture to the settings icon's intrinsic size so that it matches the other buttons, and
	 * draws thumb_overlay, rounded and scaled the same way, on top.
	 */
	public void updateMyInfoButton() {
		Bitmap mySmallImage = mCfgHandler.loadSmallImage();
		if (mySmallImage == null) {
			Log.i(LOGTAG, "[updateMyInfoButton] mySmallImage is NULL --> thumb_profile");
			mySmallImage = ImageUtils.decodeResource(mRes, R.drawable.thumb_profile);
		} else {
			Log.i(LOGTAG, "[updateMyInfoButton] getMySmallImageBitmap() Success");
		}

		// Profile imageView for tabFragMore
		int photoCornerRadius =	18;		
		Bitmap tempTabPhotoBitmap = ImageUtils.createRoundedCornerBitmap(mySmallImage, photoCornerRadius, 0);
		BitmapDrawable tabPhotoDrawable = null;

		Drawable drawable = SynapseUtils.getDrawableCompat(mActivity, R.drawable.more_icn_settings);
		tempTabPhotoBitmap = Bitmap.createScaledBitmap(tempTabPhotoBitmap, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), true);
						
		Bitmap thumb_overlay = ImageUtils.decodeResource(mRes, R.drawable.thumb_overlay);
		Bitmap overlayFinalBitmap = ImageUtils.createRoundedCornerBitmap(thumb_overlay, photoCornerRadius, 0);
		Bitmap overlay = Bitmap.createScaledBitmap(overlayFinalBitmap, tempTabPhotoBitmap.getWidth(), tempTabPhotoBitmap.getHeight(), true);
		
		// merge profile picture and thumb_overlay picture
		
		Bitmap.Config config = tempTabPhotoBitmap.getConfig();
		// getConfig can return null for some bitmap formats, so ARGB_8888 is used instead.
		if (config == null) {
			config = Bitmap.Config.ARGB_8888;
		}
		
		// create a bitmap the size of the scaled profile picture
		Bitmap result = Bitmap.createBitmap(tempTabPhotoBitmap.getWidth(), tempTabPhotoBitmap.getHeight(), config);
		
		// create canvas object and draw bitmaps over it
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(tempTabPhotoBitmap, 0, 0, null);
		canvas.drawBitmap(overlay, 0, 0, null);
		
		// set the imageView 
		tabPhotoDrawable = new BitmapDrawable(mRes, result);
		
		// The image is composed even without a my-info slot, but it is only applied when one is
		// assigned.
		if (MY_INFO_BUTTON_ID > -1) {
			mButtonArray[MY_INFO_BUTTON_ID].setCompoundDrawablesWithIntrinsicBounds(null, tabPhotoDrawable, null, null);
		}
	}
	
	/**
	 * Stores the count as given, with no 999 clamp, before checking whether the settings slot
	 * exists.
	 */
	public void updateNewVersionBadgeNum(int badgeNum) {
		mNewVersionBadgeNum = badgeNum;

		if (SETTINGS_BUTTON_ID >= 0) {			
			if (badgeNum > 0) {
				mTvBadgeNumArray[SETTINGS_BUTTON_ID].setVisibility(View.VISIBLE);	
				mTvBadgeNumArray[SETTINGS_BUTTON_ID].setText(Integer.toString(badgeNum));
			}
			else {
				mTvBadgeNumArray[SETTINGS_BUTTON_ID].setVisibility(View.GONE);
			}			
		}
	}
	
	/**
	 * Clamps to 999 and stores the count even when there is no notice button, so a later
	 * setupConfigurableButtons can show it.
	 */
	public void updateNoticeBadgeNum(int badgeNum) {
		if (badgeNum > 999) {
			badgeNum = 999;
		}
		
		mNoticeBadgeNum = badgeNum;

		if (NOTICE_BUTTON_ID != -1) {
			Log.i(LOGTAG, "[updateNoticeBadgeNum] NOTICE_BUTTON_ID badgeNum = " + badgeNum);
			
			if (badgeNum > 0) {
				mTvBadgeNumArray[NOTICE_BUTTON_ID].setVisibility(View.VISIBLE);	
				mTvBadgeNumArray[NOTICE_BUTTON_ID].setText(Integer.toString(badgeNum));
			}
			else {
				mTvBadgeNumArray[NOTICE_BUTTON_ID].setVisibility(View.GONE);
			}			
		}
	}
	
	/**
	 * Compares the installed version with the server's app_version; missing values are first
	 * replaced with the "unknown" text. A result of 0 shows a single version; any other result
	 * shows both the current and the new version.
	 */
	private void loadAppInfo () {
		SKVParser skvParser = mCfgHandler.parserHolder.getSpec();
		String strCurrentVersion = SynapseUtils.getAppVersionString(mActivity);
		String strServerSideMaxVersion = skvParser.getString("generic", "app_version");

		if (strCurrentVersion == null || strCurrentVersion.length() == 0) {
			strCurrentVersion = mRes.getString(R.string.text_unknown);
		}	
		
		if (strServerSideMaxVersion == null || strServerSideMaxVersion.length() == 0) {
			strServerSideMaxVersion = mRes.getString(R.string.text_unknown);
		}				
		
		// Only the part before the first "/" is compared. For example, "3.2.0/x" gives "3.2.0",
		// and a value with no slash yields the whole string.
		String[] version = strServerSideMaxVersion.split("/");

		if (SynapseUtils.compareAppVersionToSSM(strCurrentVersion, version[0]) == 0) {
			mTvVersion.setText(mRes.getString(R.string.text_version) + " " + strCurrentVersion);
		}
		else {
			mTvVersion.setText(mRes.getString(R.string.text_cur_version) + ": " + strCurrentVersion
							+ " / "
							+ mRes.getString(R.string.text_new_version) + ": " + version[0]);	
		}
		
		// The app icon is hidden for that flavor but keeps its space.
		if (SynapseUtils.isFlavorname_eMC()) {
			mIvAppIcon.setVisibility(View.INVISIBLE);
		}
	}
	
	private void setTvTitle4DndCallfwd() {
		if (mTvTitle != null) {
			// 착신전환 번호를 설정한 경우
			final String fwdNumber = mCfgHandler.getFwdNumber(mCfgHandler.getObjName());
			String curTvTitle = mTvTitle.getText().toString();
			
			if (fwdNumber != null && fwdNumber.length() > 0) {
				mTvTitle.setText(getString(R.string.alert_title_call_forward) + "\u2706" + fwdNumber);
				mTvTitle.setBackgroundColor(Color.WHITE);
				mTvTitle.setTextColor(Color.RED);
			} else if (mCfgHandler.isTaficWeekFlagSet()) {
				// 방해금지 모드를 설정한 경우
				mTvTitle.setText("\u2706" + getString(R.string.text_settings_call_donotdisturb_mode));
				mTvTitle.setBackgroundColor(Color.WHITE);
				mTvTitle.setTextColor(Color.RED);
				
			} else if ( !mCfgHandler.isInTaficTime() ) {
				mTvTitle.setText("\u2706" + getString(R.string.text_settings_call_tafic) + "(X)");
				mTvTitle.setBackgroundColor(Color.WHITE);
				mTvTitle.setTextColor(Color.RED);
				
			} else if (curTvTitle.contains("\u2706")) { // 원복 시키자!
				mTvTitle.setText("");
				mTvTitle.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}
	
	/**
	 * A negative index is ignored, and imgResId -1 keeps the icon from the layout. The label and
	 * click listener are always set.
	 */
	private void setupButton(int index, String label, int imgResId) {		
		if (index < 0) {
			return;
		}
		
		mFlButtonArray[index].setVisibility(View.VISIBLE);			
		
		if (imgResId != -1) {
			Drawable drawable = SynapseUtils.getDrawableCompat(mActivity, imgResId);
			mButtonArray[index].setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
		}
		mButtonArray[index].setText(label);
		mButtonArray[index].setOnClickListener(this);
	}

	/**
	 * The e-mail body joins the OS release, app version, device model and SIP object name with
	 * commas, and attaches the file at pathname.
	 */
	private void showEmailSendAlertDialog(final String pathname)
	{
		AlertDialog alertDialog = 
			new AlertDialog.Builder(mActivity).
			setTitle("로그 이메일 전송").
			setMessage("로그를 이메일로 보내겠습니까?").			
			setPositiveButton("이메일 전송", new DialogInterface.OnClickListener() {
				
				@Override
				@SuppressLint("NewApi")	
				public void onClick(DialogInterface dialog, int which) {	
					String OSVersion = "Android " + Build.VERSION.RELEASE;
					String appVersion = SynapseUtils.getAppVersionString(mActivity);
					String modelName = android.os.Build.MODEL;
					String sipIdLog = mCfgHandler.getObjName();
					String body = OSVersion + ", " + appVersion + ", " + modelName + ", " + sipIdLog;
					SynapseUtils.sendEmail(mActivity, "[emc] 로그를 전송합니다.", body, pathname);
				}
			}).			
			setNegativeButton(mRes.getString(R.string.button_cancel), null).show();

		// color the dialog title and divider with the main app color
		int titleId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
		if (titleId != 0) {
			TextView tvDialogTitle = (TextView) alertDialog.findViewById(titleId);
			if (tvDialogTitle != null) {
				tvDialogTitle.setTextColor(getResources().getColor(R.color.mainAppColor));
			}
		}
		int dividerId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		if (dividerId != 0) {
			View divider = alertDialog.findViewById(dividerId);
			if (divider != null) {
				divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
			}
		}
	}

}
