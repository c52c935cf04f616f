/*
 * Hosts the app's main tabbed screen and the launcher that comes before it. onResume starts the
 * Launcher once: it waits for SynapseService, walks the overlay and runtime permission requests,
 * signs in or logs in again automatically, and ends in initialize(). initialize() decodes the
 * configured top-menu flag into tab positions, builds each tab's fragment and action-bar view,
 * wires the ViewPager and the PagerTabIndicator, and restores the last selected tab. Afterwards
 * the activity relays paging, key, permission and activity-result events to the fragments and
 * keeps the tab badges and the launcher-icon badge in step with unread counts from IMDBAccessor.
 * One live instance is kept in a static field, and the TAB_ID_* statics let other classes look up
 * tab positions.
 */
package com.melridex.synapse;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.audio.LoginObjectListener;
import app.audio.NetAddrsCheckListener;
import app.audio.ListenerMarker;
import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneConfig;
import app.audio.UserLoginListener;

import com.melridex.neutron.android.SystemInfo;
import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.Databases.Contact.DivisionItem;
import com.melridex.synapse.Databases.DevContactsDBHelper;
import com.melridex.synapse.Databases.IMDBAccessor;
import com.melridex.synapse.SignView.AnonymousSignUp;
import com.melridex.synapse.TabContacts.ContactSelectActivity;
import com.melridex.synapse.TabContacts.ContactsFragment;
import com.melridex.synapse.TabContacts.OrgChart;
import com.melridex.synapse.TabIM.IMFragment;
import com.melridex.synapse.TabKeypad.KeypadFragment;
import com.melridex.synapse.TabMore.MoreFragment;
import com.melridex.synapse.TabNotice.NoticeFragment;
import com.melridex.synapse.TabRecents.RecentsFragment;
import com.melridex.synapse.Utilities.SynapseUtils;
import com.melridex.synapse.Utilities.widget.NSProgressDialog;
import com.melridex.synapse.Utilities.widget.PagerTabIndicator;
import com.melridex.vguard3.AutoBackgroundProcedure;
import com.branovex.sdk.vguard3.VGuard;
import com.branovex.sdk.vguard3.exception.InvalidParamException;
import com.branovex.sdk.vguard3.exception.LicenseErrorException;

import java.util.ArrayList;

/**
 * Main screen activity that also receives contacts-division changes, pager and tab-indicator
 * events and IM database callbacks. Most behaviour depends on mIsInitialized: until initialize()
 * has run, the lifecycle methods take the launcher paths and the fragments are not touched.
 */
public class MainActivity
	extends BaseActivity
	implements ViewPager.OnPageChangeListener, PagerTabIndicator.PagerTabIndicatorListener, ContactsFragment.Listener,
		OrgChart.OnDivisionChangeListener, IMDBAccessor.RecvMsgListener {

	public static final String LOGTAG = "MainActivity";


	/**
	 * The single live MainActivity, read and written only through the synchronized accessors
	 * below. onStart, onResume and onPause set it again, and onDestroy clears it only when this
	 * object is the one onCreate registered.
	 */
	private static MainActivity instance = null;
	/**
	 * Minimum time in milliseconds the splash stays up. Launcher.dismiss fades it out only after
	 * this much time has passed since Launcher.start, and onReady waits this long before opening
	 * sign-in.
	 */
	private static final long SPLASH_DURATION = 800;

	public static final int TAB_ID_NONE = -1;
	/**
	 * Codes that a 4-bit slot of the top-menu flag may hold. initialize() maps each code it finds
	 * to one tab, so 0 or any code from 7 to 15 gives no tab.
	 */
	public static int TOP_MENU_IDX_CONTACTS = 1;
	public static int TOP_MENU_IDX_RECENTS = 2;
	public static int TOP_MENU_IDX_KEYPAD = 3;
	public static int TOP_MENU_IDX_IM = 4;
	public static int TOP_MENU_IDX_MORE = 5;
	public static int TOP_MENU_IDX_NOTICE = 6;
	/**
	 * Zero-based ViewPager positions of each tab, or TAB_ID_NONE when the tab is not built.
	 * initialize() resets all of them and then assigns them in the order the tabs are created, so
	 * they are only meaningful after it has run.
	 */
	public static int TAB_ID_CONTACTS = TAB_ID_NONE;
	public static int TAB_ID_RECENTS = TAB_ID_NONE;
	public static int TAB_ID_KEYPAD = TAB_ID_NONE;
	public static int TAB_ID_IM = TAB_ID_NONE;
	public static int TAB_ID_MORE = TAB_ID_NONE;
	public static int TAB_ID_NOTICE = TAB_ID_NONE;


	/**
	 * Set only by the instance that passed the singleton check in onCreate, so a duplicate that
	 * finishes at once does not clear the registered instance when it is destroyed.
	 */
	private boolean mIsInstantiated = false;
	/**
	 * Lets the back key end the app while the main screen is not yet initialized. Launcher sets it
	 * when login fails or when sign-in is needed.
	 */
	private boolean mIsExitAvail = false;
	/**
	 * Last sum computed by updateTabBadgeNum and pushed to the service as the launcher-icon badge.
	 */
	private int  mTotalBadgeNumber = 0;


	private ViewGroup mRootView;
	private LayoutInflater mInflater;

	private RelativeLayout mActionBar;
	/**
	 * Action-bar view for each tab, indexed by tab ID. onTabSelected swaps the matching view into
	 * mActionBar.
	 */
	private View[] mActionBarView;


	/**
	 * Set when a notification intent switches tabs, so that the next onPause delays the fragments'
	 * pause calls instead of making them at once.
	 */
	private boolean mDoProcessNotifPendingIntent = false;

	public ImageButton btnSort;

	// database and service
	private SynapseService mMainService;
	private SnailPhoneManager mSPManager;
	private SnailPhoneConfig mCfgHandler;
	private IMDBAccessor mIMDBAccessor;

	// room / notice message to open once the latest messages are received
	public String mTargetRID = null;
	/**
	 * Message index for a notice target held in mTargetRID; -1 means no specific message.
	 */
	private int mTargetMsgIdx = -1;
	/**
	 * Loading dialog shown while the latest messages are fetched; it is null whenever no dialog is
	 * up.
	 */
	private NSProgressDialog mNSPD = null;

	/**
	 * Each getter returns the fragment at that tab's position, or null when the tab was not built
	 * in initialize().
	 */
	public IMFragment getIMFragment() {
		return (TAB_ID_IM==TAB_ID_NONE)?
				null : (IMFragment)mFragment[TAB_ID_IM];
	}

	public ContactsFragment getContactsFragment() {
		return (TAB_ID_CONTACTS==TAB_ID_NONE)?
				null : (ContactsFragment)mFragment[TAB_ID_CONTACTS];
	}

	public NoticeFragment getNoticeFragment() {
		return (TAB_ID_NOTICE==TAB_ID_NONE)?
				null : (NoticeFragment)mFragment[TAB_ID_NOTICE];
	}

	public RecentsFragment getRecentsFragment() {
		return (TAB_ID_RECENTS==TAB_ID_NONE)?
				null : (RecentsFragment)mFragment[TAB_ID_RECENTS];
	}

	public KeypadFragment getKeypadFragment() {
		return (TAB_ID_KEYPAD==TAB_ID_NONE)?
				null : (KeypadFragment)mFragment[TAB_ID_KEYPAD];
	}

	public MoreFragment getMoreFragment() {
		return (TAB_ID_MORE==TAB_ID_NONE)?
				null : (MoreFragment)mFragment[TAB_ID_MORE];
	}


	// UI frament
	private BaseFragment[] mFragment;
	/**
	 * Number of tabs built so far. It is also the page count the pager adapter reports and the
	 * loop bound for the fragment callbacks.
	 */
	private int mNumOfTabs = 0;
	
	private MainViewPager mViewPager;
	private MainFragmentPagerAdapter mPagerAdapter;
	private PagerTabIndicator mPagerTabIndicator;

	/**
	 * Set at the end of initialize(); it guards a second run and switches the lifecycle and key
	 * methods to their main-screen paths.
	 */
	private boolean mIsInitialized = false;
	/**
	 * Runs the splash, service start, permission and login sequence that comes before
	 * initialize().
	 */
	private Launcher mLauncher = null;
	/**
	 * Makes onResume schedule Launcher.start only on the first resume before initialization.
	 */
	private boolean mIsLauncherStarted = false;
	/**
	 * Set once a contacts division change happens while no filter is active. The back key then
	 * tries to pop a division level before leaving the contacts tab.
	 */
	private boolean mAtLeastOneDivisionChanged = false;

	/**
	 * Static access to the registered instance, synchronized on the class together with
	 * setInstance and dismiss.
	 */
	public static final synchronized MainActivity getInstance() {
		return instance;
	}

	private static final synchronized void setInstance(MainActivity inst) {
		instance = inst;
	}


	/**
	 * Finishes the registered instance if one exists; a no-op when no instance is registered.
	 */
	public static final synchronized void dismiss() {
		MainActivity inst = getInstance();
		if (inst != null) {
			inst.finish();
		}
	}


	/**
	 * Adds a tab button from the given layout. The order of these calls must match the TAB_ID
	 * numbering, because tab IDs are indexes into the indicator's custom views.
	 */
	private void createTab(int layoutID) {
		mPagerTabIndicator.addCustomView(layoutID);
	}

	/**
	 * Builds the main screen once the service is up and the user is signed in; it is reached from
	 * Launcher.onReady, the object-login success callback or a successful sign-in result. It
	 * decodes the tab layout, creates fragments and action bars, attaches the pager adapter, loads
	 * the badges, starts the first data requests, and then handles a pending notification intent
	 * or restores the last tab. It ends by calling onStart and onResume itself, which now take
	 * their initialized branches.
	 */
	public void initialize() {
		// Repeat calls are ignored once the screen is built, so a second login or sign-in result
		// cannot duplicate the tabs.
		if (mIsInitialized) return ;
		
		// A dead or missing service ends the activity with RESULT_CANCELED before any of its
		// objects are used.
		if (SynapseService.doCheckDead(this)) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		SynapseService svc = SynapseService.getInstance();
		if (svc == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}


		// Registers this activity for received-message callbacks; onDestroy removes it again once
		// the service is ready.
		mIMDBAccessor = svc.getIMDBAccessor();
		mIMDBAccessor.addRecvMsgListener(this);



		// Tab IDs are static, so values from an earlier instance are cleared before they are
		// reassigned below.
		TAB_ID_CONTACTS = TAB_ID_NONE;
		TAB_ID_RECENTS = TAB_ID_NONE;
		TAB_ID_KEYPAD = TAB_ID_NONE;
		TAB_ID_IM = TAB_ID_NONE;
		TAB_ID_MORE = TAB_ID_NONE;
		TAB_ID_NOTICE = TAB_ID_NONE;
		//-------------------------------------------------------------------------------------------
		int topMenIdx[] = new int[5];
		   // 5-depth menu
		int topMenuFlag = mCfgHandler.parserHolder.getTopMenuFlag();
		// Each 4-bit nibble of the flag is one menu slot, lowest nibble first. For example, flag
		// 0x54321 gives {1,2,3,4,5}: contacts, recents, keypad, IM and more, in that order.
		topMenIdx[0]= topMenuFlag & 0x0000000F;   //1111
        topMenIdx[1]= (topMenuFlag & 0x000000F0) >> 4;
        topMenIdx[2]= (topMenuFlag & 0x00000F00) >> 8;
        topMenIdx[3]= (topMenuFlag & 0x0000F000) >> 12;
        topMenIdx[4]= (topMenuFlag & 0x000F0000) >> 16;

		//-------------------------------------------------------------------------------------------

		Log.i(LOGTAG, "[MainActivity initialize] getResources().getConfiguration().uiMode = " + getResources().getConfiguration().uiMode);

		Boolean isThemeEnabled = false;
		// Night mode selects the _v2 layouts for every action bar inflated below.
		if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
			isThemeEnabled = true;
		}

		// Slots are visited in order, and each accepted code takes the next tab position. Recents
		// and keypad also need a call feature enabled, and IM needs IM enabled, so a disabled slot
		// takes no position and the later tabs move up.
		for (int i=0; i<topMenIdx.length; ++i) {
			if (topMenIdx[i] == TOP_MENU_IDX_CONTACTS) {
				TAB_ID_CONTACTS = mNumOfTabs++;
				createTab(R.layout.actionbar_tab_contacts);
			} else if (topMenIdx[i] == TOP_MENU_IDX_RECENTS) {
				if (mCfgHandler.parserHolder.isAnyCallEnabled() && mCfgHandler.parserHolder.isRecentsEnabled()) {
					TAB_ID_RECENTS = mNumOfTabs++;
					createTab(R.layout.actionbar_tab_recents);
				}
			} else if (topMenIdx[i] == TOP_MENU_IDX_KEYPAD) {
				if (mCfgHandler.parserHolder.isAnyCallEnabled() && mCfgHandler.parserHolder.isKpadEnabled()) {
					TAB_ID_KEYPAD = mNumOfTabs++;
					createTab(R.layout.actionbar_tab_keypad);
				}
			} else if (topMenIdx[i] == TOP_MENU_IDX_IM) {
				if (mCfgHandler.parserHolder.isImEnabled()) {
					TAB_ID_IM = mNumOfTabs++;
					createTab(R.layout.actionbar_tab_im);
				}
			} else if (topMenIdx[i] == TOP_MENU_IDX_MORE) {
				TAB_ID_MORE = mNumOfTabs++;
				createTab(R.layout.actionbar_tab_more);
			} else if (topMenIdx[i] == TOP_MENU_IDX_NOTICE) {
				TAB_ID_NOTICE = mNumOfTabs++;
				createTab(R.layout.actionbar_tab_notice);
			}
		}

		// When at most one tab was built and none of them is contacts, a contacts tab is appended
		// so the screen has at least one more page. For example, a flag holding only code 5 yields
		// More at 0 and contacts at 1.
		if (mNumOfTabs <= 1 && TAB_ID_CONTACTS == TAB_ID_NONE) {
			createTab(R.layout.actionbar_tab_contacts);
			TAB_ID_CONTACTS = mNumOfTabs++;
			Log.i(LOGTAG, "[MainActivity initialize] topMenIdx.length = "+topMenIdx.length+" mNumOfTabs = 0 -->  " + mNumOfTabs);
		} else {
			Log.i(LOGTAG, "[MainActivity initialize] topMenIdx.length = "+topMenIdx.length+" mNumOfTabs = " + mNumOfTabs);
		}


		// Sized one larger than the tab count so that a More tab appended further down still has a
		// slot.
		mActionBarView = new View[mNumOfTabs+1];


		Log.i(LOGTAG, "[MainActivity initialize] mFragment.length ="+mFragment.length + (mFragment.length==0?"  new BaseFragment[]" : "")  );
		if(mFragment.length == 0  ) {
		    mFragment = new BaseFragment[mNumOfTabs+1];
		}
		mPagerTabIndicator.equalHeightToWidth();
		mPagerTabIndicator.setListener(this);

		// Starts fading out the splash now that the tabs are being built.
		mLauncher.dismiss(false);


		// Each built tab gets its action-bar view before its fragment, because onCreateActionBar
		// binds the fragment to that view.
		if(TAB_ID_CONTACTS != TAB_ID_NONE){
			if(!isThemeEnabled) {
				mActionBarView[TAB_ID_CONTACTS] = mInflater.inflate(R.layout.actionbar_contacts, mRootView, false);
			}else {
				mActionBarView[TAB_ID_CONTACTS] = mInflater.inflate(R.layout.actionbar_contacts_v2, mRootView, false);
			}
			mFragment[TAB_ID_CONTACTS] = new ContactsFragment(this, ContactsFragment.ContactsType.Default, ContactSelectActivity.ViewMode.NORMAL, null, null, null, false, true, this, false);
			mFragment[TAB_ID_CONTACTS].onCreateActionBar(mActionBarView[TAB_ID_CONTACTS]);

		}


		if (TAB_ID_RECENTS != TAB_ID_NONE) {
			if(!isThemeEnabled) {
				mActionBarView[TAB_ID_RECENTS] = mInflater.inflate(R.layout.actionbar_recents, mRootView, false);
			}else {
				mActionBarView[TAB_ID_RECENTS] = mInflater.inflate(R.layout.actionbar_recents_v2, mRootView, false);
			}
			mFragment[TAB_ID_RECENTS] = new RecentsFragment(this);
			mFragment[TAB_ID_RECENTS].onCreateActionBar(mActionBarView[TAB_ID_RECENTS]);
		}


		if(TAB_ID_KEYPAD != TAB_ID_NONE){
			if(!isThemeEnabled) {
				mActionBarView[TAB_ID_KEYPAD] = mInflater.inflate(R.layout.actionbar_keypad, mRootView, false);
			}else {
				mActionBarView[TAB_ID_KEYPAD] = mInflater.inflate(R.layout.actionbar_keypad_v2, mRootView, false);
			}
			mFragment[TAB_ID_KEYPAD] = new KeypadFragment(this);
			mFragment[TAB_ID_KEYPAD].onCreateActionBar(mActionBarView[TAB_ID_KEYPAD]);
		}


		if(TAB_ID_IM != TAB_ID_NONE){
			if(!isThemeEnabled) {
				mActionBarView[TAB_ID_IM] = mInflater.inflate(R.layout.actionbar_im, mRootView, false);
			}else {
				mActionBarView[TAB_ID_IM] = mInflater.inflate(R.layout.actionbar_im_v2, mRootView, false);
			}
			mFragment[TAB_ID_IM] = new IMFragment(this);
			mFragment[TAB_ID_IM].onCreateActionBar(mActionBarView[TAB_ID_IM]);
		}


		if(TAB_ID_MORE != TAB_ID_NONE) {
			if(!isThemeEnabled) {
				mActionBarView[TAB_ID_MORE] = mInflater.inflate(R.layout.actionbar_more, mRootView, false);
			}else {
				mActionBarView[TAB_ID_MORE] = mInflater.inflate(R.layout.actionbar_more_v2, mRootView, false);
			}
			mFragment[TAB_ID_MORE] = new MoreFragment(this);
			mFragment[TAB_ID_MORE].onCreateActionBar(mActionBarView[TAB_ID_MORE]);
		}

		if(TAB_ID_NOTICE != TAB_ID_NONE) {
			if(!isThemeEnabled) {
				mActionBarView[TAB_ID_NOTICE] = mInflater.inflate(R.layout.actionbar_notice, mRootView, false);
			}else {
				mActionBarView[TAB_ID_NOTICE] = mInflater.inflate(R.layout.actionbar_notice_v2, mRootView, false);
			}
			// The notice action bar also has a top bar inflated into its container, with the
			// layout chosen by theme like the others.
			LinearLayout viewContainer = (LinearLayout)mActionBarView[TAB_ID_NOTICE].
					findViewById(R.id.actbar_notice_llTopbar);
			if(!isThemeEnabled) {
				mInflater.inflate(R.layout.notice_topbar, viewContainer);
			}else {
				mInflater.inflate(R.layout.notice_topbar_v2, viewContainer);
			}
			mFragment[TAB_ID_NOTICE] = new NoticeFragment(this);
			mFragment[TAB_ID_NOTICE].onCreateActionBar(mActionBarView[TAB_ID_NOTICE]);
		}


		// A More tab is always added at the end when the flag did not place one, so the badge sums
		// and the More-based fallbacks for IM and notice always have a target.
		if(TAB_ID_MORE==TAB_ID_NONE){
			TAB_ID_MORE = mNumOfTabs;
			++mNumOfTabs;

			createTab(R.layout.actionbar_tab_more);
			if(!isThemeEnabled) {
				mActionBarView[TAB_ID_MORE] = mInflater.inflate(R.layout.actionbar_more, mRootView, false);
			}else {
				mActionBarView[TAB_ID_MORE] = mInflater.inflate(R.layout.actionbar_more_v2, mRootView, false);
			}
			mFragment[TAB_ID_MORE] = new MoreFragment(this);
			mFragment[TAB_ID_MORE].onCreateActionBar(mActionBarView[TAB_ID_MORE]);
		}

		// last selected tab
		final SharedPreferences pref =
				getSharedPreferences("generic", MODE_PRIVATE);

		// The saved tab position is checked against this run's tab count, because the flag or the
		// enabled features may have changed since it was saved; out-of-range values fall back to
		// 0.
		int tabID = pref.getInt("generic_last_selected_tab", 0);
		if (tabID < 0 || tabID >= mNumOfTabs) {
			tabID = 0;
		}


		setCurrentTab(tabID);


		// Each fragment's view is created here, before the adapter is attached. The loop skips
		// positions whose fragment is null.
		for (int t=0; t<mNumOfTabs; ++t) {
			if (mFragment[t] != null) {
	        	Log.i(LOGTAG, "[MainActivity initialize] mFragment["+t+"].onCreateView(getLayoutInflater()) ");
				mFragment[t].onCreateView(getLayoutInflater(), mViewPager, null);
			} else {
				Log.i(LOGTAG, "[MainActivity initialize] mFragment["+t+"] is NULL. ");
			}
		}


        Log.i(LOGTAG, "[MainActivity initialize] MainFragmentPagerAdapter() ");
		mPagerAdapter = new MainFragmentPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
        // With an off-screen limit equal to the tab count, every tab page is kept alive while
        // paging.
        mViewPager.setOffscreenPageLimit(mNumOfTabs);

        // Badge counts come from unconfirmed messages in the local database: room "smsg" for
        // notices and all rooms for IM.
        if(mCfgHandler.parserHolder.isNoticeEnabled()) {
			int numOfSMsg =  mIMDBAccessor.getNumOfUnconfirmedSMsg("smsg");
			Log.i(LOGTAG, "[MainActivity initialize] updateNoticeBadgeNum : " + numOfSMsg);
			updateNoticeBadgeNum(numOfSMsg);
		}

		if(mCfgHandler.parserHolder.isImEnabled()) {
			int  numOfNMsg = mIMDBAccessor.getNumOfUnconfirmedImMsg(null);
			Log.i(LOGTAG, "[MainActivity initialize] updateImBadgeNum : " + numOfNMsg);
			updateImBadgeNum(numOfNMsg);
		}

		if (mCfgHandler.parserHolder.isVoipOrFextOrLeg()) {
			RecentsFragment recentsFragment = getRecentsFragment();
			if(recentsFragment != null) {
	        	Log.i(LOGTAG, "[Mainactivity initialize]"+" ++ >> "+"requestReceivingMissedCalls");
				recentsFragment.requestReceivingMissedCalls();
			}
		}

		if(mCfgHandler.parserHolder.isBizContactsEnabled()){
			ContactsFragment contactsFragment = getContactsFragment();
			if(contactsFragment != null) {
	        	Log.i(LOGTAG, "[Mainactivity initialize]"+" ++ >> "+"requestRootChildNodeList");
				contactsFragment.requestRootChildNodeList();
			}
		}


		// A notification intent that launched the activity takes priority. Otherwise the restored
		// tab is selected and settled explicitly, since no page-change callback fires for the
		// first page.
		Intent intent = getIntent();
		if (intent != null) {
			if(!processNotifPendingIntent(intent)) {
				onTabSelected(tabID);
				onTabSettled(tabID);
			}
		} else {
			onTabSelected(tabID);
			onTabSettled(tabID);
		}


		mIsInitialized = true;

		// Clears the failed-grant counter that showAlertForPemissionsNotGranted uses, so the next
		// permission failure offers Retry again.
		mCfgHandler.getAppSettingsWriter().setInt32("android", "num_of_permit_grant_try.i32", 0);
		mCfgHandler.saveAppSettingsFile();

		// These run again now that mIsInitialized is true, so the fragments get onActivityResume
		// and the service version, passcode and guide checks run.
		onStart();
		onResume();
	}


	public boolean isInitialized() {
		return mIsInitialized;
	}

	/**
	 * Shows the tab's action bar and border, moves the pager, saves the tab as last selected, and
	 * then tells the fragment. Out-of-range IDs, including TAB_ID_NONE, are ignored.
	 */
	private void onTabSelected(int tabID) {
		if (tabID < 0 ||
			tabID >= mFragment.length) {
			return ;
		}

		mActionBar.removeAllViews();
		mActionBar.addView(mActionBarView[tabID]);
		mViewPager.setCurrentItem(tabID);
		mPagerTabIndicator.getCustomView(tabID).findViewById(R.id.actionbar_tab_topBorder).setVisibility(View.VISIBLE);

		final SharedPreferences pref =
				getSharedPreferences("generic", MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("generic_last_selected_tab", tabID);
		// Committed synchronously so that the next initialize() reads this tab even if the process
		// ends soon after.
		edit.commit();

		mFragment[tabID].onTabSelected();
	}

	/**
	 * Counterpart of onTabSelected for the tab being left: the fragment is told first, then its
	 * top border is hidden.
	 */
	private void onTabUnselected(int tabID) {
		if (tabID < 0 ||
			tabID >= mFragment.length) {
			return ;
		}
		mFragment[tabID].onTabUnselected();
		mPagerTabIndicator.getCustomView(tabID).findViewById(R.id.actionbar_tab_topBorder).setVisibility(View.INVISIBLE);
	}

    /**
     * Called once paging has come to rest on a tab (idle scroll state), and directly after a
     * programmatic selection.
     */
    private void onTabSettled(int tabID) {
		if (tabID < 0 ||
			tabID >= mFragment.length) {
			return ;
		}
		mFragment[tabID].onTabSettled();
	}

	/**
	 * Handles the extras a notification puts on the launch intent and returns true when it
	 * switched tabs. Missed calls open recents. An IM notification opens the IM tab, or More when
	 * there is no IM tab, and marks the room to open. A notice notification does the same with the
	 * notice tab and room "smsg". The message fetch requested here uses request ID 0, so the
	 * result comes back through onLatestMsgsPrepared.
	 */
	private boolean processNotifPendingIntent(Intent intent) {
		if (intent.getBooleanExtra("com.melridex.synapse.IsMissedCallNotifPendingIntent", false)) {
			if (TAB_ID_RECENTS != TAB_ID_NONE) {
				onPageSelected(TAB_ID_RECENTS);
				onTabSettled(TAB_ID_RECENTS);
				return true;
			}
		} else if (intent.getBooleanExtra("com.melridex.synapse.IM.IsIMNotifPendingIntent", false)) {
			if (!mCfgHandler.parserHolder.isImEnabled()) {
				return false;
			}
			Log.i(LOGTAG, "[MainActivity processNotifPendingIntent] IntentExtraKeys.IM.Notif.IsIMNotifPendingIntent");

			// Falls back to the More tab when IM has no tab of its own. Because initialize()
			// always creates More, the check below only fails when tabs were never built.
			int tabID = TAB_ID_IM;
			if (tabID == TAB_ID_NONE) {
				tabID = TAB_ID_MORE;
			}
			if (tabID != TAB_ID_NONE) {
				mDoProcessNotifPendingIntent = true;
				onPageSelected(tabID);
				onTabSettled(tabID);
				// The target is stored before the fetch is requested so that onLatestMsgsPrepared
				// can open it when the fetch completes.
				mTargetRID = intent.getStringExtra("com.melridex.synapse.IM.RoomID");
				mTargetMsgIdx = -1;
				mIMDBAccessor.requestReceivingLatestMsgs(0L);

				// When the room is already known, or when routing through More, the target is
				// opened now through onLatestMsgsPrepared with one fake new message, without
				// waiting for the fetch. Once that clears the target, the later callback only
				// refreshes the badges.
				if (tabID == TAB_ID_IM && getIMFragment() != null && getIMFragment().roomExists(mTargetRID)) {
					Log.i(LOGTAG, "[MainActivity processNotifPendingIntent] getIMFragment().roomExists : TRUE <-- mTargetRID = " + mTargetRID + " --> onLatestMsgsPrepared ");
					onLatestMsgsPrepared(0L, 1, mTargetRID);
				} else if (tabID == TAB_ID_MORE) {
					Log.i(LOGTAG, "[MainActivity processNotifPendingIntent] tabID==TAB_ID_MORE mTargetRID = " + mTargetRID + " --> onLatestMsgsPrepared ");
					onLatestMsgsPrepared(0L, 1, mTargetRID);
				} else {
					Log.i(LOGTAG, "[MainActivity processNotifPendingIntent] getIMFragment().roomExists : FALSE <-- mTargetRID = " + mTargetRID);
				}
				return true;
			}
		} else if (intent.getBooleanExtra("com.melridex.synapse.IM.IsNoticeNotifPendingIntent", false)) {
			// Notices have a fixed target room "smsg", and the message index comes from the
			// intent, defaulting to -1.
			mMainService.resetNotificationBuilder();

			int tabID = TAB_ID_NOTICE;
			if (tabID == TAB_ID_NONE) {
				tabID = TAB_ID_MORE;
			}
			if (tabID != TAB_ID_NONE) {
				mDoProcessNotifPendingIntent = true;
				onPageSelected(tabID);
				onTabSettled(tabID);
				mTargetRID = "smsg";
				mTargetMsgIdx = intent.getIntExtra("com.melridex.synapse.IM.MsgIdx", -1);
				Log.i(LOGTAG, "[MainActivity processNotifPendingIntent] IntentExtraKeys.IM.Notif.IsNoticeNotifPendingIntent <-- mTargetRID = " + mTargetRID + " --> mIMDBAccessor.requestReceivingLatestMsgs");
				mIMDBAccessor.requestReceivingLatestMsgs(0L);
				return true;
			}
		}
		return false;
	}


	/**
	 * Makes MainActivity's own component the enabled launcher entry. If the activity was started
	 * through a different component, that component is disabled and MainActivity enabled, without
	 * killing the app. When they already match, nothing changes.
	 */
	public void changeAppIcon(String iconName) {
		PackageManager pm = getApplicationContext().getPackageManager();
		final ComponentName current = getComponentName();
		final ComponentName next = new ComponentName(getBaseContext(), "com.melridex.synapse.MainActivity");
		if(!next.toString().equals(current.toString())) {
			pm.setComponentEnabledSetting(current, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			pm.setComponentEnabledSetting(next, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}
	}


    /**
     * Initializes the VGuard SDK with the application context. Launcher.onReady calls it on a
     * background thread, so the license-error handler posts its toast and finish() to the UI
     * thread.
     */
    public void VGuard3Initialize() {

		try {
			VGuard.getInstance().initialize(getApplicationContext());
		} catch (InvalidParamException e) {
			e.printStackTrace();
		} catch (LicenseErrorException e) {
			e.printStackTrace();
			runOnUiThread(() -> {
				Toast.makeText(this, "라이선스 오류가 발생하였습니다. 앱을 종료 합니다.", Toast.LENGTH_SHORT).show();
				finish();
			});
		}
    }

    /**
     * Sets up views only; the service, permissions and tabs come later through the Launcher
     * started from onResume.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

		// A second MainActivity finishes at once and leaves the registered instance in place;
		// mIsInstantiated stays false, so its onDestroy does not clear that instance.
		if (getInstance() != null) {
			Log.i(LOGTAG, "[MainActivity onCreate] MainActivity is already created.");
			finish();
			return ;
		}
		mIsInstantiated = true;
		setInstance(this);
        Log.i(LOGTAG, "[MainActivity onCreate] mFragment = new BaseFragment[6]");
		// Six slots, one more than the five menu slots. initialize() reuses this array because its
		// length is not zero.
		mFragment = new BaseFragment[6];

		mRootView = (ViewGroup)findViewById(android.R.id.content).getRootView();
		mInflater = LayoutInflater.from(this);

		mActionBar = (RelativeLayout)findViewById(R.id.actionBar);

		// Of the two indicators in the layout, the _v2 one is hidden and the plain one is kept as
		// mPagerTabIndicator.
		mPagerTabIndicator = (PagerTabIndicator)findViewById(R.id.pagerTabIndicator_v2);
		mPagerTabIndicator.setVisibility(View.GONE);

		mPagerTabIndicator = (PagerTabIndicator)findViewById(R.id.pagerTabIndicator);
		mPagerTabIndicator.setVisibility(View.VISIBLE);

		mViewPager = (MainViewPager)findViewById(R.id.pager);

		// The launcher view is the splash overlay that Launcher.dismiss fades out or hides.
		mLauncher = new Launcher(this, findViewById(R.id.launcher));
    }

    /**
     * Stops the realtime scanning service when security functions apply, tells every built
     * fragment the activity is going away, and unregisters from IMDBAccessor once the service is
     * ready. The static instance is cleared last, and only by the registered instance.
     */
    @Override
	public void onDestroy() {
		if(SynapseUtils.enabledSecurityFunctions(getString(R.string.default_org_code))) {
			try {
				if(VGuard.getInstance().isRealtimeScanningServiceRunning(getApplicationContext())) {
					Toast.makeText(this, "실시간 검사 서비스를 종료합니다.", Toast.LENGTH_SHORT).show();
					VGuard.getInstance().stopRealtimeScanningService(getApplicationContext());
				}
			} catch (InvalidParamException e) {
				e.printStackTrace();
			}
		}


		for (int t=0; t<mNumOfTabs; ++t) {
			mFragment[t].onActivityDestroy();
		}

		super.onDestroy();


		// Unregistering is deferred until the service is ready, since the accessor is reached
		// through the service instance.
		SynapseService.runIfServiceIsReady(new Runnable() {
			@Override
			public void run() {
				SynapseService svc = SynapseService.getInstance();
				IMDBAccessor dbAccessor = svc.getIMDBAccessor();
				dbAccessor.removeRecvMsgListener(MainActivity.this);
			}
		});

		if (mIsInstantiated) {
			setInstance(null);
		}
	}

	/**
	 * Records that the user changed division outside filter mode, which makes the back key try
	 * popDivisionOne on the contacts tab.
	 */
	@Override
	public void onDivisionChanged(DivisionItem division, boolean changed) {
		ContactsFragment contactsFragment = getContactsFragment();
		if (contactsFragment != null && !contactsFragment.isFiltering()) {
			mAtLeastOneDivisionChanged = true;
		}
	}

	/**
	 * The splash can fade once personal contacts have loaded.
	 */
	@Override
	public void onPersonalContactsLoaded() {
		mLauncher.dismiss(false);
	}

	/**
	 * Before initialization, back only ends the app when mIsExitAvail is set, and every other key
	 * returns false without reaching the base class. After initialization, back on the contacts
	 * tab first leaves division or filter levels, back on the notice tab asks the fragment whether
	 * to go on, and anything not consumed goes to the base handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean doSuper = true;

		if (mIsInitialized) {
			int currentTab = getCurrentTab();
			if (currentTab == TAB_ID_CONTACTS) {
				ContactsFragment contactsFragment = getContactsFragment();
				if (contactsFragment != null) {
					// While filtering, back pops one division and stops the filter when there is
					// nothing left to pop; the key is consumed either way.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
						if (contactsFragment.isFiltering()) {
							if (!contactsFragment.popDivisionOne()) {
								contactsFragment.stopFilter();
							}
							doSuper = false;
						} else if (mAtLeastOneDivisionChanged == true) {
							if (contactsFragment.popDivisionOne()) {
								doSuper = false;
							}
						}
					}
				}

			} else if (currentTab == TAB_ID_NOTICE) {
				NoticeFragment noticeFragment = getNoticeFragment();
				if (noticeFragment != null) {
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
						// backToList returns whether the base handler should still run, so the
						// notice detail view can take the back press.
						doSuper = noticeFragment.backToList();
					}
				}

			}

			return  (doSuper) ? super.onKeyDown(keyCode, event) : doSuper;

		} else {
			if (mIsExitAvail && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				((SynapseApp)getApplicationContext()).terminate();
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Before initialization the base class's origin start path runs instead of its normal onStart.
	 * initialize() calls this again afterwards to take the normal path.
	 */
	@Override
	public void onStart() {
		if (mIsInitialized) {
			super.onStart();
		} else {
			super.onStartOfOriginActivity();
		}
		setInstance(this);
	}

	/**
	 * Notification taps while the activity is running arrive here. Intents before initialization
	 * are ignored, because the tab IDs and fragments do not exist yet.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i(LOGTAG, "[MainActivity onNewIntent] -> processNotifPendingIntent");
		if (intent != null && mIsInitialized) {
			processNotifPendingIntent(intent);
		}
	}

	/**
	 * A non-null alarm counts as handled whenever IM or notices are enabled. The message fetch is
	 * skipped only when the app is inactive and push delivery is enabled.
	 */
	@Override
	public boolean onNotifReceived(String alarm) {
		if (mCfgHandler != null) {
			if (alarm != null && mCfgHandler.parserHolder.isImOrNoticeEnabled()) {
				SynapseApp ma = (SynapseApp)getApplicationContext();
        		Log.i(LOGTAG, "[MainActivity onNotifReceived] --> mIMDBAccessor.requestReceivingLatestMsgs");
                if(!ma.isInactive() || !mCfgHandler.parserHolder.isGcmEnabled()) {
                	mIMDBAccessor.requestReceivingLatestMsgs(0);
                }
				return true;
			}
		}
		return false;
	}

	/**
	 * Only failures of request ID 0, the ID this class uses, drop the pending room or notice
	 * target.
	 */
	@Override
	public void onLatestMsgsFailure(long requestID, SnailPhoneEngine.ErrorType errorType,
			SnailPhoneEngine.ReasonType reasonType, String errorMessage) {
		if (requestID == 0) {
			mTargetRID = null;
			mTargetMsgIdx = -1;
		}
	}

	/**
	 * For request ID 0, the badges are refreshed on the UI thread when messages arrived, and then
	 * any pending target is opened once. A notice target opens in the notice tab, or in a notice
	 * list activity when there is no notice tab. A room target opens through the IM fragment, or
	 * through a room list activity when there is no IM tab.
	 */
	@Override
	public void onLatestMsgsPrepared(long requestID, final int numOfNewMsgs, final String rid) {
		if (requestID == 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// With no new messages the badges stay as they are, but a pending target is
					// still opened below.
					if (numOfNewMsgs > 0) {
						int numOfSMsg = mIMDBAccessor.getNumOfUnconfirmedSMsg("smsg");
						Log.i(LOGTAG, "[MainActivity onLatestMsgsPrepared] rid = " + rid + " ==> updateNoticeBadgeNum() ");
						updateNoticeBadgeNum(numOfSMsg);

						int numOfNMsg = mIMDBAccessor.getNumOfUnconfirmedImMsg(null);
						Log.i(LOGTAG, "[MainActivity onLatestMsgsPrepared] rid = " + rid + " ==> updateImBadgeNum() ");
						updateImBadgeNum(numOfNMsg);

						// The IM tab's room list is read again, so rooms and messages that just
						// arrived show in it.
						IMFragment imFragment = getIMFragment();
						if (imFragment != null && imFragment.getView() != null) {
							imFragment.loadIMRooms(false);
						}
					}

					if (mTargetRID != null) {
						if (mTargetRID.equals("smsg")) {
							NoticeFragment noticeFragment = getNoticeFragment();
							if (noticeFragment != null) {
								noticeFragment.showContent(mTargetMsgIdx);
							} else {
								SynapseApp.startNoticeListActivity(MainActivity.this, mTargetMsgIdx);
							}
						} else {
							IMFragment imFragment = getIMFragment();
							if (imFragment != null) {
								Log.i(LOGTAG, "[MainActivity onLatestMsgsPrepared] imFragment ==>  startIMRoomActivity : mTargetRID = " + mTargetRID);
								SynapseApp.startIMRoomActivity(MainActivity.this, imFragment.getIMRoom(mTargetRID), false);
							} else {
								Log.i(LOGTAG, "[MainActivity onLatestMsgsPrepared] imFragment is NULL  mTargetRID = " + mTargetRID);
								SynapseApp.startIMRoomListActivity(MainActivity.this, mTargetRID, null);
							}
						}
						// The target is cleared after use so that a later fetch does not open the
						// same room again.
						mTargetRID = null;
						mTargetMsgIdx = -1;
					}
				}
			});
		}
	}

	@Override
	public void onProgressForRecvMsgs(long requestID, long received, long total) {}

	/**
	 * Hides any earlier dialog first. Both steps are posted through runOnUiThread in order, so the
	 * show runs after the hide and creates at most one dialog.
	 */
	public void showLoadingLatestMsgsPD() {
		hideLoadingLatestMsgsPD();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mNSPD == null) {
					mNSPD = NSProgressDialog.show(MainActivity.this, "", "최근 메시지들을 불러오는 중입니다...", true);
				}
			}
		});
	}

	/**
	 * Dismisses the loading dialog if one is shown and clears the reference so that
	 * showLoadingLatestMsgsPD can create a new one.
	 */
	public void hideLoadingLatestMsgsPD() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mNSPD != null) {
					mNSPD.dismiss();
				}
				mNSPD = null;
			}
		});
	}




	/**
	 * Serves the prebuilt fragments from mFragment; the count follows mNumOfTabs, and positions
	 * outside it give null.
	 */
	public class MainFragmentPagerAdapter extends FragmentPagerAdapter {
		public MainFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mNumOfTabs;
		}

		@Override
		public Fragment getItem(int position) {
			if (position < 0 ||
				position >= mNumOfTabs) {
				return null;
			} else {
				return mFragment[position];
			}
		}
	}

	/**
	 * After initialization this runs the service checks, resumes every tab fragment and registers
	 * the instance again. Before initialization it takes the base class's origin resume path and
	 * schedules Launcher.start once, 200 ms later.
	 */
	@Override
	public void onResume() {
		if (mIsInitialized) {
			super.onResume();


            Log.i(LOGTAG, "[MainActivity onResume] -> mMainService.checkNewVersion() ");
            mMainService.checkNewVersion();
            Log.i(LOGTAG, "[MainActivity onResume] -> mMainService.requestToSetPasscode() ");
            mMainService.requestToSetPasscode();
            Log.i(LOGTAG, "[MainActivity onResume] ->  mMainService.showCallDirectoryGuide() ");
            mMainService.showCallDirectoryGuide();

			// Calls onActivityResume on every position below mNumOfTabs, so each of them must hold
			// a fragment.
			for (int t=0; t<mNumOfTabs; ++t)
				mFragment[t].onActivityResume();

			setInstance(this);
		} else {
        	Log.i(LOGTAG, "[MainActivity onResume] -> super.onResumeOfOriginActivity() ");
			super.onResumeOfOriginActivity();
			// The flag stops further resumes during the permission and sign-in screens from
			// starting the launcher again.
			if(( mIsLauncherStarted != true)){
				 mIsLauncherStarted = true;
				 new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mLauncher.start();
						}
				}, 200);
			}

		}
	}

	/**
	 * On API 23 and above, opens the system request to exempt this package from battery
	 * optimization after a one-second delay.
	 */
	@SuppressLint("InlinedApi")
	public void requestIgnoreBatteryOptimization() {
		if (SystemInfo.Version.sdkAboveOrEqual(android.os.Build.VERSION_CODES.M)) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivity(intent);
				}
			}, 1000);
		}
	}

	/**
	 * After a notification switched tabs, the fragments' onActivityPause calls wait 5000 ms, and
	 * the flag is cleared so only this one pause is delayed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mDoProcessNotifPendingIntent) {
			mDoProcessNotifPendingIntent = false;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					for (int t=0; t<mNumOfTabs; ++t)
						mFragment[t].onActivityPause();
				}
			}, 5000);
		} else {
			for (int t=0; t<mNumOfTabs; ++t)
				mFragment[t].onActivityPause();
		}
		setInstance(this);
	}

	
	/**
	 * Shows the new-version count on More and recomputes the More tab badge. That badge adds the
	 * new-version count to the IM and notice counts for those features that have no tab of their
	 * own. For example, with no IM tab, a notice tab, badgeNum 1 and an IM count of 4 in More, the
	 * More badge shows 5.
	 */
	public void updateNewVersionBadgeNum(int badgeNum) {
		MoreFragment moreFragment = getMoreFragment();
		if (moreFragment != null) {

			int badgeSum = 0;
			// Only terms for features without their own tab are added, so a count never shows on
			// two tab badges at once.
			badgeSum = (TAB_ID_MORE!=TAB_ID_NONE? badgeNum : 0) +
					    (TAB_ID_IM!=TAB_ID_NONE ?  0 : moreFragment.getImBadgeNum()) +
					    (TAB_ID_NOTICE!=TAB_ID_NONE ?  0 : moreFragment.getNoticeBadgeNum());
			updateTabBadgeNum(TAB_ID_MORE, badgeSum);
			moreFragment.updateNewVersionBadgeNum(badgeNum);

			Log.i(LOGTAG, "[MainActivity updateNewVersionBadgeNum" + "] >>>>>>>>>>>> " +"updateNewVersionBadgeNum :"+" badgeNum = " + badgeNum +" -> " + badgeSum  );
		}
	}

	/**
	 * With a notice tab, the count goes to that tab's badge. Without one, it is folded into the
	 * More tab's sum. In both cases More also stores the count for its own list.
	 */
	public void updateNoticeBadgeNum(int badgeNum) {
		Log.i(LOGTAG, "[MainActivity updateNoticeBadgeNum" + "] >>>>>>>>>>>> " +"updateNoticeBadgeNum :"+" badgeNum = " + badgeNum  );
		MoreFragment moreFragment = getMoreFragment();
		NoticeFragment noticeFragment = getNoticeFragment();

		if (moreFragment != null) {

			// The More sum is rebuilt only when there is no notice tab, because otherwise the
			// notice count belongs on the notice tab.
			if (noticeFragment == null) {
				int badgeSum = 0;
				badgeSum = (TAB_ID_MORE!=TAB_ID_NONE? moreFragment.getNewVersionBadgeNum() : 0) +
						(TAB_ID_IM!=TAB_ID_NONE ?  0 : moreFragment.getImBadgeNum()) +
						(TAB_ID_NOTICE!=TAB_ID_NONE ?  0 : badgeNum);

				updateTabBadgeNum(TAB_ID_MORE, badgeSum);
			}

			moreFragment.updateNoticeBadgeNum(badgeNum);
		}

		if (noticeFragment != null) {
			updateTabBadgeNum(TAB_ID_NOTICE, badgeNum);
		}
	}

	/**
	 * Same as updateNoticeBadgeNum for the IM count: the IM tab shows it when present; otherwise
	 * it joins the More tab's sum along with the new-version and tabless notice counts.
	 */
	public void updateImBadgeNum(int badgeNum) {
		Log.i(LOGTAG, "[MainActivity updateImBadgeNum" + "] >>>>>>>>>>>> " +"updateImBadgeNum :"+" badgeNum = " + badgeNum  );
		MoreFragment moreFragment = getMoreFragment();
		IMFragment imFragment = getIMFragment();

		if (moreFragment != null) {

		    if (imFragment == null) {
		    	int badgeSum = 0;
				 // moreTab 로 옮겨질 mNewVersion mIM mNotice Msg 개수 추출
				 badgeSum = (TAB_ID_MORE!=TAB_ID_NONE? moreFragment.getNewVersionBadgeNum() : 0) +
						(TAB_ID_IM!=TAB_ID_NONE ?  0 : badgeNum) +
						(TAB_ID_NOTICE!=TAB_ID_NONE ?  0 : moreFragment.getNoticeBadgeNum());
		   	    updateTabBadgeNum(TAB_ID_MORE, badgeSum);
		   	    Log.i(LOGTAG, "[MainActivity updateImBadgeNum" + "] >>>>>>>>>>>> " +"moreFragment.updateImBadgeNum :"+" badgeNum = " + badgeNum +" totalBadgeNum = "+badgeSum  );
		    }
		   moreFragment.updateImBadgeNum(badgeNum);
		}

		if (imFragment != null) {
		   updateTabBadgeNum(TAB_ID_IM, badgeNum);
		}
	}

	/**
	 * Sets one tab's badge text, and then rebuilds the launcher-icon total by reading back the
	 * visible badges of the recents, IM, More and notice tabs. Keypad and contacts badges are not
	 * counted. Zero or less hides the badge.
	 */
	public void updateTabBadgeNum(int tabID, int badgeNum) {
		View tab = mPagerTabIndicator.getCustomView(tabID).findViewById(R.id.actionbar_tab_tvBadgeNum);

		int totalBadgeNum = 0;

		TextView tvBadgeNum = (TextView)tab;
		if (badgeNum > 0) {
	       // Counts above 999 are shown as 999 on every tab except contacts. For example, 1200 IM
	       // messages show "999" and add 999 to the total.
	       if(badgeNum > 999 && tabID != TAB_ID_CONTACTS) {
		      badgeNum = 999;
	       }
	       tvBadgeNum.setText(Integer.toString(badgeNum));
	       tvBadgeNum.setVisibility(View.VISIBLE);
		} else {
			tvBadgeNum.setVisibility(View.GONE);
		}
		Log.i(LOGTAG, "[MainActivity updateTabBadgeNum" + "] >>>>>>>>>>>> " +"tabID: " + tabID + ", badgeNum:" + badgeNum + " tvBadgeNum:" + tvBadgeNum.getText());

 	    // The total is parsed back from each visible badge's text, so it uses the capped values
 	    // shown on screen.
 	    if(TAB_ID_RECENTS != TAB_ID_NONE) {
			tab = mPagerTabIndicator.getCustomView(TAB_ID_RECENTS).findViewById(R.id.actionbar_tab_tvBadgeNum);
			TextView tvRecentsBadgeNum = (TextView) tab;
			if (tvRecentsBadgeNum.getVisibility() == View.VISIBLE) {
				int num = Integer.valueOf(tvRecentsBadgeNum.getText().toString());
				totalBadgeNum += num;
			}
	    }


		if (TAB_ID_IM != TAB_ID_NONE && mPagerTabIndicator.getCustomView(TAB_ID_IM) != null) {
			tab = mPagerTabIndicator.getCustomView(TAB_ID_IM).findViewById(R.id.actionbar_tab_tvBadgeNum);
			TextView tvImBadgeNum = (TextView)tab;
			if (tvImBadgeNum.getVisibility() == View.VISIBLE) {
				int num = Integer.valueOf(tvImBadgeNum.getText().toString());
				totalBadgeNum += num;
			}
		}

		if(TAB_ID_MORE != TAB_ID_NONE) {
			tab = mPagerTabIndicator.getCustomView(TAB_ID_MORE).findViewById(R.id.actionbar_tab_tvBadgeNum);
			TextView tvMoreBadgeNum = (TextView)tab;
			if (tvMoreBadgeNum.getVisibility() == View.VISIBLE) {
				int num = Integer.valueOf(tvMoreBadgeNum.getText().toString());
				totalBadgeNum += num;
			}
		}


		if (TAB_ID_NOTICE != TAB_ID_NONE && mPagerTabIndicator.getCustomView(TAB_ID_NOTICE) != null) {
			tab = mPagerTabIndicator.getCustomView(TAB_ID_NOTICE).findViewById(R.id.actionbar_tab_tvBadgeNum);
			TextView tvNoticeBadgeNum = (TextView)tab;
			if (tvNoticeBadgeNum.getVisibility() == View.VISIBLE) {
				int num = Integer.valueOf(tvNoticeBadgeNum.getText().toString());
				totalBadgeNum += num;
			}
		}
		Log.i(LOGTAG, "[MainActivity updateTabBadgeNum" + "] >>>>>>>>>>>> " +"updateBadgeIcon-totalNum: " + totalBadgeNum);

		// Stored for getTotalBadgeNumber and sent to the service, which sets the badge on the app
		// icon.
		mTotalBadgeNumber = totalBadgeNum;
		mMainService.updateBadgeIcon(totalBadgeNum);

	}

	/**
	 * Parses the tab's badge text; an empty text or a missing badge view gives 0.
	 */
	public int getTabBadgeNum(int tabID) {
		View tab = mPagerTabIndicator.getCustomView(tabID).findViewById(R.id.actionbar_tab_tvBadgeNum);
		if (tab != null) {
			TextView tvBadgeNum = (TextView)tab;
			if (tvBadgeNum.getText().length() > 0) {
				return Integer.parseInt(tvBadgeNum.getText().toString());
			}
		}
		return 0;
	}

	public int getTotalBadgeNumber() {
		return mTotalBadgeNumber;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	/**
	 * Page changes, whether by swiping or through setCurrentItem, update the indicator and then
	 * move the unselect and select work from the previous tab to this one.
	 */
	@Override
	public void onPageSelected(int position) {
		setCurrentTab(position);

		// The previous index is read from the indicator after setCurrentTab, so onTabUnselected
		// receives the tab being left.
		onTabUnselected(mPagerTabIndicator.getPreviousIndex());
		onTabSelected(position);
	}

	/**
	 * A tab counts as settled only when scrolling goes idle, so onTabSettled is not called for
	 * pages passed over during a swipe.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		switch (state) {
		case ViewPager.SCROLL_STATE_IDLE:
			onTabSettled(mViewPager.getCurrentItem());
			break;
		default:
			break;
		}
	}


	public View getActionBarView() {
		return mActionBar;
	}

	public View getPagerTabIndicator() {
		return mPagerTabIndicator;
	}

	public int getCurrentTab() {
		return mViewPager.getCurrentItem();
	}


	/**
	 * A tap on the indicator only moves the pager; the pager's page-change callback then runs
	 * onPageSelected.
	 */
	@Override
	public void onPagerTabSelected(int item) {
		mViewPager.setCurrentItem(item);
	}

    /**
     * Updates only the indicator's highlight; onTabSelected, called after it, moves the pager.
     */
    public void setCurrentTab(int item){
         mPagerTabIndicator.setSelectedItem(item);
    }

	public void setViewPagerSwipeEnabled(boolean enabled) {
		mViewPager.setSwipeEnabled(enabled);
	}


    /**
     * When the app may not draw over other apps, shows a non-cancelable dialog whose OK button
     * opens the overlay settings screen, and returns true. The result then arrives in
     * onActivityResult and continues the permission sequence there. Returns false when the
     * permission is already held.
     */
    private boolean requestOverlaySettingsPermission() {
    	if (!Settings.canDrawOverlays(this)) {
    		AlertDialog alertDialog =
    			new AlertDialog.Builder(MainActivity.this)
    				.setTitle(getString(R.string.alert_title_appear_on_top_permission_request))
    				.setMessage(
    						getString(R.string.alert_msg_appear_on_top_permission_request) +
    						" " + getString(R.string.app_name) +
    						" " + getString(R.string.alert_msg_appear_on_top_permission_request2))
    				.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent =
								new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
								Uri.parse("package:" + getPackageName()));
							// This request code must equal ReqCode.OVERLAY_SETTINGS_ACTIVITY for
							// the result to reach the overlay case in onActivityResult.
							startActivityForResult(intent, 0x000000C9);
						}
					})
					.setCancelable(false)
    				.show();

    		// These platform resource IDs may not exist, in which case getIdentifier returns 0 and
    		// the title and divider are not tinted.
    		int titleDividerID = alertDialog.getContext().getResources()
    				.getIdentifier("android:id/titleDivider", null, null);


    		// Title
    		int textViewId = alertDialog.getContext().getResources()
    				.getIdentifier("android:id/alertTitle", null, null);
    		if (textViewId != 0) {
    			TextView tv = (TextView)alertDialog.findViewById(textViewId);
    			if (tv != null) tv.setTextColor(getResources().getColor(R.color.mainAppColor));
    		}

    		if (titleDividerID != 0) {
    			View titleDivider = alertDialog.findViewById(titleDividerID);
    			if (titleDivider != null) {
    				titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
    			}
    		}
    		return true;
    	}
    	return false;
    }

    /**
     * Collects every required runtime permission not yet held and asks for them under
     * PERMISSIONS_REQUEST_INDISPENSABLE. The list depends on the API level (media permissions from
     * 33, storage below it) and on whether Bluetooth is enabled. Returns true when a request or
     * dialog is pending, so the caller waits for its result. When everything is held, the
     * read-contacts request decides the result.
     */
    @SuppressLint("NewApi")
    private boolean requestIndispensiblePermissions() {
        ArrayList<String> permissionsArray = new ArrayList<String>();

		Log.i(LOGTAG, "[MainActivity requestIndispensiblePermissions] " + (0) + " : " + "GET_ACCOUNTS = " + checkSelfPermission(Manifest.permission.GET_ACCOUNTS));
		if(checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			permissionsArray.add(Manifest.permission.GET_ACCOUNTS);
		}

		Log.i(LOGTAG, "[MainActivity requestIndispensiblePermissions] " + (1) + " : " + "CAMERA = " + checkSelfPermission(Manifest.permission.CAMERA));
        if(checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsArray.add(Manifest.permission.CAMERA);
        }

		Log.i(LOGTAG, "[MainActivity requestIndispensiblePermissions] " + (2) + " : " + "RECORD_AUDIO = " + checkSelfPermission(Manifest.permission.RECORD_AUDIO));
        if(checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionsArray.add(Manifest.permission.RECORD_AUDIO);
        }

		Log.i(LOGTAG, "[MainActivity requestIndispensiblePermissions] " + (3) + " : " + "READ_PHONE_STATE = " + checkSelfPermission(Manifest.permission.READ_PHONE_STATE));
        if(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionsArray.add(Manifest.permission.READ_PHONE_STATE);
        }

		Log.i(LOGTAG, "[MainActivity requestIndispensiblePermissions] " + (4) + " : " + "CALL_PHONE = " + checkSelfPermission(Manifest.permission.CALL_PHONE));
        if(checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            permissionsArray.add(Manifest.permission.CALL_PHONE);
        }

		Log.i(LOGTAG, "[MainActivity requestIndispensiblePermissions] " + (5) + " : " + "PROCESS_OUTGOING_CALLS = " + checkSelfPermission(Manifest.permission.PROCESS_OUTGOING_CALLS));
        if(checkSelfPermission(Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED) {
            permissionsArray.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
        }

		// menuIndex only numbers the log lines and is counted up as each permission is checked.
		int menuIndex = 6;
		if (Build.VERSION.SDK_INT >= 33) {
			Log.i(LOGTAG, "[MainActivity requestIndispensiblePermissions] " + (6) + " : " + "POST_NOTIFICATIONS = " + checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS));
			if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				permissionsArray.add(Manifest.permission.POST_NOTIFICATIONS);
			}
			menuIndex++;
		}

		if (Build.VERSION.SDK_INT >= 33) {
			Log.i(LOGTAG, "[MainActivity requestIndispensiblePermissions] " + (menuIndex++) + " : " + "READ_MEDIA_IMAGES = " + checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES));
			if(checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
				permissionsArray.add(Manifest.permission.READ_MEDIA_IMAGES);
			}

			Log.i(LOGTAG, "[MainActivity requestIndispensiblePermissions] " + (menuIndex++) + " : " + "READ_MEDIA_VIDEO = " + checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO));
			if(checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
				permissionsArray.add(Manifest.permission.READ_MEDIA_VIDEO);
			}

			Log.i(LOGTAG, "MainActivity [requestIndispensiblePermissions] " + (menuIndex++) + " : " + "READ_MEDIA_AUDIO = " + checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO));
			if(checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				permissionsArray.add(Manifest.permission.READ_MEDIA_AUDIO);
			}
		} else {
			Log.i(LOGTAG, "[MainActivity requestIndispensiblePermissions] " + (menuIndex++) + " : " + "READ_EXTERNAL_STORAGE = " + checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE));
			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissionsArray.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}

			Log.i(LOGTAG, "[MainActivity requestIndispensiblePermissions] " + (menuIndex++) + " : " + "WRITE_EXTERNAL_STORAGE = " + checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissionsArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		}
        Log.i(LOGTAG, "[MainActivity requestIndispensiblePermissions] " + (menuIndex++) + " : " + "READ_CALL_LOG = " + checkSelfPermission(Manifest.permission.READ_CALL_LOG));
        if(checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            permissionsArray.add(Manifest.permission.READ_CALL_LOG);
        }

		if(mCfgHandler.parserHolder.isBluetoothEnabled()){

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				Log.i(LOGTAG, "[MainActivity requestIndispensiblePermissions] " + (menuIndex++) + " : " + "BLUETOOTH_CONNECT = " + checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT));
				if(checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
					permissionsArray.add(Manifest.permission.BLUETOOTH_CONNECT);
				}

				Log.i(LOGTAG, "[MainActivity requestIndispensiblePermissions] " + (menuIndex++) + " : " + "BLUETOOTH_SCAN = " + checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN));
				if(checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
					permissionsArray.add(Manifest.permission.BLUETOOTH_SCAN);
				}

				Log.i(LOGTAG, "[MainActivity requestIndispensiblePermissions] " + (menuIndex++) + " : " + "BLUETOOTH_ADVERTISE = " + checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE));
				if(checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
					permissionsArray.add(Manifest.permission.BLUETOOTH_ADVERTISE);
				}
			} else {
				Log.i(LOGTAG, "[MainActivity requestIndispensiblePermissions] " + (menuIndex++) + " : " + "BLUETOOTH = " + checkSelfPermission(Manifest.permission.BLUETOOTH));
				if(checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
					permissionsArray.add(Manifest.permission.BLUETOOTH);
				}
			}
		}

        if (permissionsArray.size() > 0 &&  menuIndex > permissionsArray.size()) {
            String[] permissions = new String[permissionsArray.size()];
            permissionsArray.toArray(permissions);
            requestPermissions(permissions, PERMISSIONS_REQUEST_INDISPENSABLE);


        } else {
			// This dialog asks before requesting the permissions again, and its OK button sends
			// the same request as above.
			if (permissionsArray.size() > 0) {
				final String[] permissions = new String[permissionsArray.size()];
				permissionsArray.toArray(permissions);


				AlertDialog alertDialog = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.app_name) + " " + getString(R.string.alert_title_permission_requests))
						.setMessage(getString(R.string.alert_msg_permission_requests))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestPermissions(permissions, PERMISSIONS_REQUEST_INDISPENSABLE);
							}
						})
						.show();

				int titleDividerID = alertDialog.getContext().getResources()
						.getIdentifier("android:id/titleDivider", null, null);

				// Title
				int textViewId = alertDialog.getContext().getResources()
						.getIdentifier("android:id/alertTitle", null, null);
				if (textViewId != 0) {
					TextView tv = (TextView) alertDialog.findViewById(textViewId);
					if (tv != null) tv.setTextColor(getResources().getColor(R.color.mainAppColor));
				}

				if (titleDividerID != 0) {
					View titleDivider = alertDialog.findViewById(titleDividerID);
					if (titleDivider != null) {
						titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
					}
				}

				return true;
			}
			// With the main permissions held, the next step is the contacts permission, requested
			// only when device contacts are in use.
			if (requestReadContactsPermission() == true) {
				return true;
			} else {
				return false;
			}


		}



        return true;
    }


	/**
	 * Tells the user that required permissions are missing and offers exit or a second action. The
	 * action depends on a try counter kept in app settings: on the first failure it restarts the
	 * app; after that it opens this app's system details screen on API 26 and above, or requests
	 * the permissions again below it. Each press of that button adds one to the counter, and
	 * initialize() sets it back to 0.
	 */
	private void showAlertForPemissionsNotGranted() {
		int num_of_alert_try = 0;
		// The counter persists across the restart below, which is how the second failure shows the
		// settings action instead of Retry.
		num_of_alert_try = mCfgHandler.getAppSettingsParser().getInt32("android", "num_of_permit_grant_try.i32", 0);
		Log.i(LOGTAG, "[MainActivity showAlertForPemissionsNotGranted] Retry Clicked Clint = "+ num_of_alert_try);

		Log.i(LOGTAG, "[MainActivity showAlertForPemissionsNotGranted] Start");

		final int finalAlertRetry = num_of_alert_try;


		AlertDialog alertDialog =
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.app_name) + " " + getString(R.string.alert_title_permission_requests)
								+ " : " + getString(R.string.alert_title_incompat_problem))
						.setMessage(getString(R.string.alert_msg_permission_not_granted))
						.setNegativeButton(getString(R.string.button_exit), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((SynapseApp) getApplicationContext()).terminate();
							}
						})
					.setPositiveButton(num_of_alert_try==0? getString(R.string.button_retry) :getString(R.string.text_settings) + " "+ getString(R.string.button_go)
										, new DialogInterface.OnClickListener() {
							@SuppressLint("NewApi")
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The counter is saved before the restart or settings jump so that
								// the change survives System.exit.
								mCfgHandler.getAppSettingsWriter().setInt32("android", "num_of_permit_grant_try.i32",finalAlertRetry+1);
								mCfgHandler.saveAppSettingsFile();

								// Retry relaunches the app's launch activity in a new task and
								// ends the process, so the whole launcher sequence runs again from
								// the start.
								if(finalAlertRetry ==0) {
									Log.i(LOGTAG, "[MainActivity showAlertForPemissionsNotGranted] Retry Clicked --> restart App. ");
									Context context = ((SynapseApp) getApplicationContext());
									PackageManager pm = context.getPackageManager();

									String packageName = context.getPackageName();
									Intent intent = pm.getLaunchIntentForPackage(packageName);
									intent = Intent.makeRestartActivityTask(intent.getComponent());
									context.startActivity(intent);
									System.exit(0);
								}else {
									// From API 26 on, a second failure opens this app's details
									// screen in system settings, where the user can grant the
									// permissions by hand.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
										// 오레오 버젼 부터 즉, 다시 요청했는데도 거부당했을 때 상세설정 페이지로 가야한다.
										Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
												.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
										intent.addCategory(Intent.CATEGORY_DEFAULT);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
										dialog.cancel();

									} else {
										requestIndispensiblePermissions();
									}

								}
							}

						})
						.show();

		int titleDividerID = alertDialog.getContext().getResources()
				.getIdentifier("android:id/titleDivider", null, null);


		// Title
		int textViewId = alertDialog.getContext().getResources()
				.getIdentifier("android:id/alertTitle", null, null);
		if (textViewId != 0) {
			TextView tv = (TextView) alertDialog.findViewById(textViewId);
			if (tv != null) tv.setTextColor(getResources().getColor(R.color.mainAppColor));
		}

		if (titleDividerID != 0) {
			View titleDivider = alertDialog.findViewById(titleDividerID);
			if (titleDivider != null) {
				titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
			}
		}

	}
    
    /**
     * Shown again when the user returns from overlay settings without granting the permission. It
     * repeats the request dialog of requestOverlaySettingsPermission without a grant check, and OK
     * reopens the same settings screen.
     */
    private void showAlertForOverlayPemissionsNotGranted(){
        	Log.i(LOGTAG, "[MainActivity showAlertForOverlayPemissionsNotGranted] ");

        	AlertDialog alertDialog =
        			new AlertDialog.Builder(MainActivity.this)	
        			.setTitle(getString(R.string.alert_title_appear_on_top_permission_request))	
        			.setMessage(
        					getString(R.string.alert_msg_appear_on_top_permission_request) + 
        					" " + getString(R.string.app_name) +
        					" " + getString(R.string.alert_msg_appear_on_top_permission_request2))
        					.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Log.i(LOGTAG, "[MainActivity showAlertForOverlayPemissionsNotGranted] OK button : clicked ");
									Intent intent =
											new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
													Uri.parse("package:" + getPackageName()));
									startActivityForResult(intent, 0x000000C9);
								}
        			})
					.setCancelable(false)
        			.show();

			int titleDividerID = alertDialog.getContext().getResources()
					.getIdentifier("android:id/titleDivider", null, null);


			// Title
			int textViewId = alertDialog.getContext().getResources()
					.getIdentifier("android:id/alertTitle", null, null);
			if (textViewId != 0) {
				TextView tv = (TextView) alertDialog.findViewById(textViewId);
				if (tv != null) tv.setTextColor(getResources().getColor(R.color.mainAppColor));
			}

			if (titleDividerID != 0) {
				View titleDivider = alertDialog.findViewById(titleDividerID);
				if (titleDivider != null) {
					titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
				}
			}
    }


    /**
     * Request codes for requestPermissions. Other codes come from fragments and are passed on to
     * them in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_INDISPENSABLE = 100;
	private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 101;
	private static final int PERMISSIONS_REQUEST_BLUETOOTH = 102;
    /**
     * Continues the launcher's permission sequence. Indispensable permissions are checked first,
     * then contacts, then the overlay permission, and when nothing remains to ask,
     * Launcher.onReady runs. Codes this activity does not own go to every tab fragment.
     */
    @SuppressLint("NewApi")
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(LOGTAG, "[MainActivity onRequestPermissionsResult] requestCode = " + requestCode);

        if(requestCode == PERMISSIONS_REQUEST_INDISPENSABLE) {
            for(int index=0; index<permissions.length; ++index) {
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                	// Bluetooth denials are only logged and do not stop the launch. Any other
                	// denial shows the not-granted dialog and stops the sequence here.
                	if(permissions[index].equals(Manifest.permission.BLUETOOTH)
                			|| permissions[index].equals(Manifest.permission.BLUETOOTH_CONNECT)
                			|| permissions[index].equals(Manifest.permission.BLUETOOTH_SCAN)
                			|| permissions[index].equals(Manifest.permission.BLUETOOTH_ADVERTISE)
                			) {
                		Log.e(LOGTAG, "[MainActivity onRequestPermissionsResult]" +
                				" (NOT PERMISSION_GRANTED) : " + permissions[index] + " : " + grantResults[index]);

                	} else {

                		Log.e(LOGTAG, "[MainActivity onRequestPermissionsResult]" +
                				" (NOT PERMISSION_GRANTED) : " + permissions[index] + " : " + grantResults[index]);

                                showAlertForPemissionsNotGranted();
                        return;
                	}

                }
            }

            // With storage granted, the service's path getters are called one after another; their
            // return values are not used here.
            mMainService.getExtStoragePathName();
            mMainService.getRecordsPathName();
            mMainService.getAttCachePathName();
            mMainService.getExportedPhotoPathName();
            mMainService.getExportedVideoPathName();
            mMainService.getExportedFilePathName();
            mMainService.getDumpPathName();

            // onReady runs here only when no contacts request is pending; otherwise the
            // READ_CONTACTS result continues the sequence.
            if (!requestReadContactsPermission()) {
            	mLauncher.onReady();
            }
            
        } else if(requestCode == PERMISSIONS_REQUEST_READ_CONTACTS){
            // A contacts denial turns device contacts off: the first-sync flag is marked done, the
            // stored device contacts are deleted and use_dev_contacts is set to false in app
            // settings.
            if(grantResults[0] != PackageManager.PERMISSION_GRANTED) {
    			SharedPreferences.Editor edit =
    					getSharedPreferences("generic", MODE_PRIVATE).edit();
    			edit.putBoolean("generic_is_not_first_dev_contact_sync", true);
    			edit.commit();
    			mMainService.getMainDBHelper().deleteAllDevContacts();
    			mCfgHandler.getAppSettingsWriter().setBoolean("contacts", "use_dev_contacts.b", false);
    			mCfgHandler.saveAppSettingsFile();
            }

            // The overlay check runs again before onReady; if its dialog opens, the overlay
            // settings result continues the sequence.
            if (!requestOverlaySettingsPermission()) {
            	mLauncher.onReady();
            }

	    } else if(requestCode == PERMISSIONS_REQUEST_BLUETOOTH){
			for(int nI=0; nI < permissions.length; nI++)
			{
				if (grantResults[nI] != PackageManager.PERMISSION_GRANTED) {
					Log.e(LOGTAG, "[MainActivity onRequestPermissionsResult] BT_RequestPermissionResult" +
							" (NOT PERMISSION_GRANTED) : " + permissions[nI] + " : " + grantResults[nI]);

				}
			}
			if (!requestOverlaySettingsPermission()) {
				mLauncher.onReady();
			}
		} else {
			// requestCodes for external app
			for(int t=0; t<mNumOfTabs; ++t) {
				// Every built fragment receives the result and checks the request code itself.
				mFragment[t].onActivityRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
    }
	
	/**
	 * Routes activity results by request code. Sign-in ends the app or builds the screen; the
	 * permission settings screens continue the launcher sequence; contact results go to the
	 * contacts, IM or keypad fragment. Codes not listed here are ignored.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
	        // This 100 is an activity request code and is separate from
	        // PERMISSIONS_REQUEST_INDISPENSABLE, which only reaches onRequestPermissionsResult.
	        // Any result other than RESULT_OK ends the app; RESULT_OK (signed in) brings up the tabs.
	        case ReqCode.SIGNIN_ACTIVITY: {
	        	if (resultCode != RESULT_OK) {
	        		((SynapseApp)getApplicationContext()).terminate();
	        	} else {
	        		initialize();
	        	}
	            break;
	        }
	        // A contact selection is passed on only while IM is the current tab, because the IM
	        // fragment started that selection.
	        case ReqCode.CONTACTSELECT_ACTIVITY: {
	            if (TAB_ID_IM != TAB_ID_NONE && getCurrentTab() == TAB_ID_IM) {
	                IMFragment imFragment = getIMFragment();

	                if (imFragment != null) {
	                	imFragment.onActivityResult(requestCode, resultCode, data);
	                }
	            }
	            break;
	        }

	        // Without write-settings access, the not-granted dialog is shown; with it, the
	        // launcher continues with onReady.
	        case ReqCode.WRITE_SETTINGS_ACTIVITY: {
	    	    if (!Settings.System.canWrite(this)) {
	    	        Log.w(LOGTAG, "[MainActivity onActivityResult]" + " Settings.System.canWrite is NULL");
	    	    	showAlertForPemissionsNotGranted();
	    	    } else {
	    	    	mLauncher.onReady();
	    	    }
	        	break;
	        }

			// When the overlay is granted, the sequence goes on to the indispensable permissions
			// on API 23 and above. If they are all held, onReady runs at once.
			case ReqCode.OVERLAY_SETTINGS_ACTIVITY: {
				if (!Settings.canDrawOverlays(this)) {
					showAlertForOverlayPemissionsNotGranted();
				} else {
					if (SystemInfo.Version.sdkAboveOrEqual(android.os.Build.VERSION_CODES.M)) {
						if (!requestIndispensiblePermissions()) {
							mLauncher.onReady();
						}
					}
				}
				break;
			}

			// After the system insert-contact screen, device contacts added since the last check
			// are read from the device contacts database and inserted into the contacts tab one by
			// one.
			case ReqCode.INSERT_CONTACT:
	            if (mCfgHandler.isDevContactsUsed()) {
	            	ContactsFragment f = getContactsFragment();
	            	if (f != null) {
	    	            DevContactsDBHelper devDBHelper = mMainService.getDevContactsDBHelper();
	            		for (Long ctctID : f.detectAppendedDevContacts()) {
	            			f.insertPerson(devDBHelper.getSimplePerson(ctctID));
	            		}
	            	}
	            }
	            break;

			case ReqCode.PICK_PERSONAL_CONTACTS_ACTIVITY:
				if (data != null) {
					String name;
					String number;
					// Reads the display name and number columns of the picked contact's first row.
					Cursor c = getContentResolver().query(data.getData(), new String[]{"display_name", "data1"}, null, null, null);

					c.moveToFirst();
					name = c.getString(0);
					number = c.getString(1);
					c.close();


					Log.i(LOGTAG, "[MainActivity onActivityResult] name: " + name + ", number: " + number);

					if (number != null) {
						// Hyphens are removed before dialing, so "12-34" is dialed as "1234".
						final String numberWithoutHypen = number.replace("-", "");

						Log.i(LOGTAG, "[MainActivity onActivityResult]name: " + name + ", number: " + number);

						// dialog
						AlertDialog alertDialog =
								new AlertDialog.Builder(MainActivity.this)
										.setTitle(getString(R.string.alert_title_make_a_call))

										.setMessage(
												getString(R.string.alert_msg_make_a_call) + " " + name + "(" + number + ")")
										.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {

												// The outgoing call view opens 1.5 seconds after OK
												// is pressed.
												new Handler().postDelayed(new Runnable() {
													@Override
													public void run() {
														mMainService.startOutgoingCallViewForExtSIPServer(MainActivity.this,
																									      numberWithoutHypen,
																									      "legf",
																									      null,
																										  null);
													}
												}, 1500);
											}
										})
										.setNegativeButton(getString(R.string.button_cancel), null)
										.show();


						int titleDividerID = alertDialog.getContext().getResources()
								.getIdentifier("android:id/titleDivider", null, null);


						// Title
						int textViewId = alertDialog.getContext().getResources()
								.getIdentifier("android:id/alertTitle", null, null);
						if (textViewId != 0) {
							TextView tv = (TextView) alertDialog.findViewById(textViewId);
							if (tv != null) tv.setTextColor(getResources().getColor(R.color.mainAppColor));
						}

						if (titleDividerID != 0) {
							View titleDivider = alertDialog.findViewById(titleDividerID);

							if (titleDivider != null) {
								titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
							}
						}

					}
				}
				break;

		    // After a new contact is saved with RESULT_OK, the keypad searches again for the
		    // entered number; contact info below does the same.
		    case ReqCode.NEWCONTACT_ACTIVITY:{
	        	if(resultCode == RESULT_OK)
	        	{
	        		KeypadFragment keypadFragment = getKeypadFragment();
	        		if (keypadFragment != null) {
	        			keypadFragment.tryToSearchPerson();
	        		}
	        	}
	        	break;
	        }
		    case ReqCode.CONTACTINFO_ACTIVITY:{
	        	if(resultCode == RESULT_OK)
	        	{
	        		KeypadFragment keypadFragment = getKeypadFragment();
	        		if (keypadFragment != null) {
	        			keypadFragment.tryToSearchPerson();
	        		}
	        	}
	        	break;
	        }
	        default:
	        	break;
		}
	}




	/**
	 * Drives start-up before initialize(): it starts the service, runs the permission chain, then
	 * chooses sign-in, automatic login or direct initialization. It also shows the splash and
	 * receives the account-login callbacks registered in loginAutomatically.
	 */
	public class Launcher
			implements NetAddrsCheckListener, UserLoginListener, ListenerMarker, LoginObjectListener {

		private FragmentActivity mActivity;
    	private View mView;
		/**
		 * Time start() was called, or -1 before that; dismiss measures the splash's time on screen
		 * from it.
		 */
		private long mStartTime;

		public Launcher(FragmentActivity activity, View view) {
			mActivity = activity;
			mView = view;
			mStartTime = -1;
		}


		/**
		 * Starts the background protection procedure; its callback shows a toast once realtime
		 * monitoring is on.
		 */
		public void startAutoBackgroundProcedure() {
		    AutoBackgroundProcedure.ProcedureDoneCallback callBack = new AutoBackgroundProcedure.ProcedureDoneCallback() {
				@Override
				public void onAutoProcedureDone() {
					Toast.makeText(MainActivity.this, "실시간 감시가 켜졌습니다", Toast.LENGTH_SHORT).show();
					Log.d(LOGTAG, "[MainActivity VGuard3:startAutoBackgroundProcedure] 실시간 감시가 켜졌습니다");
				}
			};

			AutoBackgroundProcedure.start(MainActivity.this, callBack);
		}


		/**
		 * Uses the service at once when it is ready. Otherwise it starts the service, ending the
		 * app when start returns a nonzero code, and polls isReady every 10 ms on a worker thread.
		 * onServiceStarted then runs on the UI thread.
		 */
		public void start() {
    		mStartTime = System.currentTimeMillis();
			if (SynapseService.isReady()) {
				mSPManager = SnailPhoneManager.getInstance();
          		onServiceStarted();
        	} else {
        		if (SynapseService.start(getApplicationContext(), true, false) != 0) {
        			((SynapseApp)getApplicationContext()).terminate();
        			return;
        		}
        		mSPManager = SnailPhoneManager.getInstance();

    			(new Thread(new Runnable() {
    				@Override
    				public void run() {
    					while (!SynapseService.isReady()) {
    						try {
    							Thread.sleep(10);
    						} catch (InterruptedException e) {}
    					}
    					runOnUiThread(new Runnable() {
    						@Override
    						public void run() {
    							onServiceStarted();
    						}
    					});
    				}
    			})).start();
    		}
    	}

		/**
		 * Takes the service, manager and config references that the rest of the activity depends
		 * on, and then starts the permission chain with the overlay check. When neither the
		 * overlay dialog nor a permission request is pending, onReady runs at once.
		 */
		private void onServiceStarted() {
			mMainService = SynapseService.getInstance();
			mSPManager = SnailPhoneManager.getInstance();
        	mCfgHandler = SnailPhoneManager.getInstance().config;


        	Log.i(LOGTAG, "[MainActivity onServiceStarted] " + "requestOverlaySettingsPermission");
        	// Overlay 상시 권한 부터 확인
        	if (! requestOverlaySettingsPermission()) {

		       if (SystemInfo.Version.sdkAboveOrEqual(android.os.Build.VERSION_CODES.M)) {
        	        if (requestIndispensiblePermissions() == true) {
            				Log.i(LOGTAG, "[MainActivity onServiceStarted] " + "requestIndispensiblePermissions() : TRUE");
            				return;
            	    } else {
            				Log.i(LOGTAG, "[MainActivity onServiceStarted] " + "requestIndispensiblePermissions() : FALSE");
            	    }
        	  }
        	  // With overlay granted, onReady runs now unless a permission request is pending; its
        	  // result continues the chain.
        	  onReady();
		}
    	}

        /**
         * With animate set, the splash is hidden at once. Otherwise it fades out over 300 ms,
         * after whatever is left of SPLASH_DURATION: elapsed 300 ms gives a 500 ms start offset,
         * and 800 ms or more gives none. An already hidden splash is left alone.
         */
        public void dismiss(boolean animate) {
        	if (animate) {
        		mView.setVisibility(View.GONE);
        	} else {
        		if (mView.getVisibility() == View.GONE) return ;

        		// Before start() has run, mStartTime is -1 and elapsed is large, so the fade
        		// starts at once; a negative value from a clock change is clamped to 0.
        		long elapsed = System.currentTimeMillis() - mStartTime;
        		if (elapsed < 0) elapsed = 0;
        		final long delay = (elapsed < SPLASH_DURATION)?
        							(SPLASH_DURATION - elapsed) : 0;
	        	Animation finishAnim = new AlphaAnimation(1f, 0f);
				finishAnim.setStartOffset(delay);
				finishAnim.setDuration(300);
				finishAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						mView.setVisibility(View.GONE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationStart(Animation animation) {}
				});
				mView.setAnimation(finishAnim);
				mView.startAnimation(finishAnim);
        	}
		}


		/**
		 * Logs in object account 1 with this device's key. onLoginObjectAccountSuccess reacts only
		 * to ID 1, and a failed call is reported as an unknown login failure.
		 */
		public void onSetupFCMSuccess() {
			if (mSPManager.uamHelper.loginObjectAccount(1, false, null, null, null, null, SynapseUtils.getDevKey(mActivity)).isFail()) {
				onLoginUserAccountFailure(-1,
						-1,
						SnailPhoneEngine.ErrorType.Failure,
						SnailPhoneEngine.ReasonType.Unknown,
						"Unexpected error",
						null);
			}
		}


		public void onSetupFCMFailure(String errorMessage) {

		}

		/**
		 * Result of the address check started in loginAutomatically. When the server is reachable,
		 * the user account login follows; otherwise the failure is reported as NetworkFailure,
		 * which shows the server-connection dialog.
		 */
		@Override
		public void onSetupNetAddrsChecked(boolean isReachable) {
			if (isReachable) {
				if (mSPManager.uamHelper.loginUserAccount(null, null).isFail()) {
					onLoginUserAccountFailure(-1,
							-1,
							SnailPhoneEngine.ErrorType.Failure,
							SnailPhoneEngine.ReasonType.Unknown,
							"Unexpected error",
							null);
				}
			} else {
				onLoginUserAccountFailure(-1,
						-1,
						SnailPhoneEngine.ErrorType.Failure,
						SnailPhoneEngine.ReasonType.NetworkFailure,
						"Network failure",
						null);
			}
		}

		/**
		 * User login success goes straight on to the object login in onSetupFCMSuccess.
		 */
		@Override
		public void onLoginUserAccountSuccess() {
        	Log.i(LOGTAG, "[MainActivity onLoginUserAccountSuccess] +++++++++++++++++++++++++++++++++ is FCM used ??? " + mCfgHandler.parserHolder.isGcmEnabled() + " +++++++++++++++++++++++++++++++++");
			onSetupFCMSuccess();
		}


		/**
		 * Treats a successful exec of "su" as a rooted device and shows a dialog that ends the app
		 * on its button or on cancel. Returns whether root was detected.
		 */
		private boolean hasRootingAuthority() {
		      boolean rooted = false;
		      try{
		           Runtime.getRuntime().exec("su");
		           rooted = true;
		       }catch(Exception e){}
			   if (rooted) {
				   AlertDialog alertDialog =
						   new AlertDialog.Builder(MainActivity.this)
								   .setTitle("알림")
								   .setMessage("루팅이 탐지되었습니다.\n앱을 종료합니다.")
								   .setPositiveButton(getString(R.string.button_exit), new DialogInterface.OnClickListener() {
									   @Override
									   public void onClick(DialogInterface dialog, int which) {
										   ((SynapseApp) getApplicationContext()).terminate();
									   }
								   })
								    .setOnCancelListener(new DialogInterface.OnCancelListener() {
									   @Override
									   public void onCancel(DialogInterface dialogInterface) {
										   ((SynapseApp) getApplicationContext()).terminate();
									   }
								   })
								   .show();

				   int titleDividerID = alertDialog.getContext().getResources()
						   .getIdentifier("android:id/titleDivider", null, null);


				   // Title
				   int textViewId = alertDialog.getContext().getResources()
						   .getIdentifier("android:id/alertTitle", null, null);
				   if (textViewId != 0) {
					   TextView tv = (TextView) alertDialog.findViewById(textViewId);
					   if (tv != null) tv.setTextColor(getResources().getColor(R.color.mainAppColor));
				   }

				   if (titleDividerID != 0) {
					   View titleDivider = alertDialog.findViewById(titleDividerID);
					   if (titleDivider != null) {
						   titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
					   }
				   }
			   }

			return rooted;

		}

		/**
		 * Reports any login failure on the UI thread and enables back-to-exit. NetworkFailure and
		 * the default case show dialogs that end the app. Incompatible resets the stored versions
		 * and auth info before its error. Cert, unauthorized and expired-license failures are
		 * handed to the service's CAD manager.
		 */
		@Override
		public void onLoginUserAccountFailure(int UAMPerformingType,
        		                              int errorCode,
        		                              SnailPhoneEngine.ErrorType errorType,
        		                              final SnailPhoneEngine.ReasonType reasonType,
        		                              String errorMessage,
        		                              String humanReadableInfo) {

			final SnailPhoneEngine.ReasonType finalReasonType = reasonType;

			runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	mIsExitAvail = true;


	            	if (finalReasonType == SnailPhoneEngine.ReasonType.NetworkFailure) {
	            		AlertDialog alertDialog =
	            				new AlertDialog.Builder(MainActivity.this)
	            					.setTitle(getString(R.string.alert_title_server_conn_failure))
	            					.setMessage(getString(R.string.alert_msg_server_conn_failure))
	            					.setCancelable(false)
	            					.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
	            						@Override
	            						public void onClick(DialogInterface dialog, int which) {
	            							((SynapseApp)getApplicationContext()).terminate();
	            						}
	            					})
	            					.show();

						int titleDividerID = alertDialog.getContext().getResources()
								.getIdentifier("android:id/titleDivider", null, null);


						// Title
						int textViewId = alertDialog.getContext().getResources()
								.getIdentifier("android:id/alertTitle", null, null);
						if (textViewId != 0) {
							TextView tv = (TextView) alertDialog.findViewById(textViewId);
							if (tv != null)
								tv.setTextColor(getResources().getColor(R.color.mainAppColor));
						}

						if (titleDividerID != 0) {
							View titleDivider = alertDialog.findViewById(titleDividerID);
							if (titleDivider != null) {
								titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
							}
						}
				}
	            	else if (finalReasonType == SnailPhoneEngine.ReasonType.Incompatible) {
	            		// On incompatibility the stored versions and auth info are removed, so the
	            		// next launch goes through sign-in again.
	            		mSPManager.config.resetVersions();
	            		mSPManager.removeAuthInfo(true);
						mMainService.getCADManager().showIncompatibleError(MainActivity.this);
					}
	            	else if (finalReasonType == SnailPhoneEngine.ReasonType.CertVerifyFailed) {
						mMainService.getCADManager().showCertVerifyFailed(MainActivity.this);
					}
	            	else if (finalReasonType == SnailPhoneEngine.ReasonType.Unauthorized) {
						mMainService.getCADManager().showUnauthorized(MainActivity.this);
					}
					else if (finalReasonType == SnailPhoneEngine.ReasonType.OrgLicenseExpired) {
						mMainService.getCADManager().showBlockNotice(MainActivity.this, reasonType);
					}

	            	else {
	            		AlertDialog alertDialog =
	            				new AlertDialog.Builder(MainActivity.this)
	            					.setTitle(getString(R.string.alert_title_alert))
	            					.setMessage("앱을 안정성을 위해 종료합니다. " + "재시작하여 주시기 바랍니다.")
	            					.setCancelable(false)
	            					.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
	            						@Override
	            						public void onClick(DialogInterface dialog, int which) {
											// The default case removes the user's personal data
											// before ending the app.
											mMainService.removeAllMyPersonalData();
	            							((SynapseApp)getApplicationContext()).terminate();
	            						}
	            					})
	            					.show();

						int titleDividerID = alertDialog.getContext().getResources()
								.getIdentifier("android:id/titleDivider", null, null);


						// Title
						int textViewId = alertDialog.getContext().getResources()
								.getIdentifier("android:id/alertTitle", null, null);
						if (textViewId != 0) {
							TextView tv = (TextView) alertDialog.findViewById(textViewId);
							if (tv != null)
								tv.setTextColor(getResources().getColor(R.color.mainAppColor));
						}

						if (titleDividerID != 0) {
							View titleDivider = alertDialog.findViewById(titleDividerID);
							if (titleDivider != null) {
								titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
							}
						}
	            	}
	            }
	        });
		}

		/**
		 * Completes the automatic login: it turns off the boot-time auto login, saves the app and
		 * OS versions under authinfo, stores the user's own person record and builds the main
		 * screen on the UI thread.
		 */
		@Override
		public void onLoginObjectAccountSuccess(long objectID) {
			 if (objectID == 1) {
                 mMainService.enableAutoLoginNeededAtBootup(false);

                 mCfgHandler.setConfigString(SnailPhoneEngine.ConfigType.User,
                					         "authinfo",
                					         "save_app_version",
                					         SynapseUtils.getAppVersionString(mActivity));
                 mCfgHandler.setConfigString(SnailPhoneEngine.ConfigType.User,
                					         "authinfo",
                					         "save_os_version",
                					         Build.VERSION.RELEASE);

                 mMainService.getPersonDBAccessor().insertPerson(mSPManager.config.getMyPerson());


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initialize();
                    }
                });
			   }
		}

		/**
		 * Object login failures for ID 1 are handled like user login failures, keeping their error
		 * and reason so the matching dialog is shown.
		 */
		@Override
		public void onLoginObjectAccountFailure(long objectID,
                     int errorCode,
                     SnailPhoneEngine.ErrorType errorType,
                     SnailPhoneEngine.ReasonType reasonType,
                     String errorMessage,
                     String humanReadableInfo,
                     String UUID,
                     String FQDN,
                     int connType,
                     String SNIName) {

            if (objectID == 1) {
				Log.i(LOGTAG, "[MainActivity onLoginObjectAccountFailure] +++++++++++++++++++++++++++++++++ onLoginObjectAccountFailure +++++++++++++++++++++++++++++++++");

                onLoginUserAccountFailure(-1,
                			errorCode,
                			errorType,
                			reasonType,
                			errorMessage,
                			null);
            }
		}

        /**
         * Last launcher step once permissions are settled. It starts VGuard on a worker thread
         * when security functions apply and sets the splash image. It then chooses a path: when
         * auth info is needed, it opens sign-up or sign-in after the splash time; when obj_status
         * is "off", it logs in automatically; otherwise it builds the main screen directly.
         */
        public void onReady() {
        	if (SynapseUtils.enabledSecurityFunctions(getString(R.string.default_org_code))) {
     	       Log.i(LOGTAG, "[MainActivity VGuard3 onReady] Start : Device " + Build.DEVICE);
     	       new Thread(new Runnable() {
     	    	   @Override
     	    	   public void run() {
     	    		   try {
     	    			   Log.i(LOGTAG, "[MainActivity onReady] VGuard3Initialize() ");
     	    			   VGuard3Initialize();
     	    			   Log.i(LOGTAG, "[MainActivity onReady] VGuard3Initialize() Complete");
     	    		   } catch (Throwable e) {
     	    			   Log.e(LOGTAG, "[MainActivity onReady] VGuard3Initialize Failed", e);
     	    		   }
     	    	   }
     	       }).start();
           }
        	
        	ImageView v = (ImageView)findViewById(R.id.launcher_splash);
        	

    		// The splash image is shown only when a server org_code is configured; otherwise the
    		// image is cleared.
    		if (mCfgHandler.getConfigString(SnailPhoneEngine.ConfigType.Server,
    									   "uamserver",
    									   "org_code") != null &&
    			v != null) {

        		v.setImageDrawable(getResources().getDrawable(R.drawable.splash));
        	} else {
        		v.setImageDrawable(null);
        	}


        	// A fresh sign-in starts on the first tab, so the saved tab position is reset to 0.
        	if (mSPManager.hasAuthInfoNeeded()) {

           		final SharedPreferences pref =
        				mActivity.getSharedPreferences("generic", MODE_PRIVATE);
        		SharedPreferences.Editor edit = pref.edit();
        		edit.putInt("generic_last_selected_tab", 0);
        		edit.commit();

        		Log.i(LOGTAG, "[MainActivity VGuard3 onReady] mSPManager.isAuthInfoNeeded()");
        		new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    	mIsExitAvail = true;

                        Boolean isSignupEnabled = false;
            			// The spec is read while holding the parser holder's lock; sign-up is
            			// enabled only when launcher/use_signup is exactly "1".
            			synchronized (mCfgHandler.parserHolder) {
                            String use_signup = mCfgHandler.parserHolder.getSpec().getString("launcher", "use_signup");
                            if (use_signup != null && use_signup.equals("1")) {
                            	isSignupEnabled = true;
                            }
            			}

            			// Anonymous sign-up needs both the spec flag and the config setting; the
            			// non-short-circuit & still gives true only when both are true.
            			Boolean useAnonymousId = mSPManager.config.parserHolder.isAnonymousIdEnabled() &
            			    mSPManager.config.isAnonymousIdUsed();


                        // Sign-in returns through onActivityResult with ReqCode.SIGNIN_ACTIVITY;
                        // the splash is hidden 500 ms after that activity starts.
                        if (isSignupEnabled && useAnonymousId) {
                            new AnonymousSignUp(mActivity).start();
                        } else {
                        	Log.i(LOGTAG, "[MainActivity onReady]  SynapseApp.startSignInActivity() ");
                            SynapseApp.startSignInActivity(mActivity);

                            new Handler().postDelayed(new Runnable() {
        						@Override
        						public void run() {
        							mLauncher.dismiss(true);
        						}
        					}, 500);
                        }
                    }
                }, SPLASH_DURATION);
        	} else {
        		// Only an obj_status of exactly "off" triggers automatic login; null or any other
        		// value initializes directly.
        		if ("off".equals(mSPManager.config.getConfigString(SnailPhoneEngine.ConfigType.User,
        				                              "authinfo",
        				                              "obj_status"))) {
        			loginAutomatically();
        		} else {
        			initialize();
        		}
        	}
        }

        /**
         * Starts the chain setupNetAddrs, then onSetupNetAddrsChecked, user login, object login
         * and finally initialize(). A failure to start the setup or to check its status is
         * reported as an unknown login failure.
         */
        private void loginAutomatically() {
    		Log.i(LOGTAG, "[loginAutomatically] login automatically...");
        	// Registered before the setup starts so that the engine's callbacks, such as
        	// onSetupNetAddrsChecked, reach this launcher.
        	mSPManager.engineListener.addListener(this);
        	if (mSPManager.engine.setupNetAddrs().isFail()) {
                onLoginUserAccountFailure(-1,
                						  -1,
                						  SnailPhoneEngine.ErrorType.Failure,
                						  SnailPhoneEngine.ReasonType.Unknown,
                                          "Unexpected error",
                                          null);

            } else if (mSPManager.engine.checkNetAddrsSetupStatus(10000).isFail()) {
                onLoginUserAccountFailure(-1,
                						  -1,
                						  SnailPhoneEngine.ErrorType.Failure,
                						  SnailPhoneEngine.ReasonType.Unknown,
                                          "Unexpected error",
                                          null);
            }
        }

	}

	/**
	 * Asks for READ_CONTACTS only when device contacts are in use and the permission is missing,
	 * and returns true while that request is pending.
	 */
	@SuppressLint("NewApi")
	private boolean requestReadContactsPermission() {
   	    Log.i(LOGTAG, "[MainActivity requestReadContactsPermission] >>>>>>>>>>>>>>>>>>>>>>>>>>.");

        if (mCfgHandler.isDevContactsUsed()) {
		    if(checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){
		    	requestPermissions(new String[]{ Manifest.permission.READ_CONTACTS },
                                   PERMISSIONS_REQUEST_READ_CONTACTS);

		    	return true;
		    }
        }
		return false;
	}

	/**
	 * Opens the system screen for modifying settings when this app may not write them, and returns
	 * true; the result is handled under ReqCode.WRITE_SETTINGS_ACTIVITY.
	 */
	@SuppressLint("NewApi")
	private boolean requestWriteSettingsPermission() {

		if(!Settings.System.canWrite(this)) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			intent.setData(Uri.parse("package:"+getPackageName()));
			startActivityForResult(intent, ReqCode.WRITE_SETTINGS_ACTIVITY);
			return true;
		}
		return false;
	}
}
