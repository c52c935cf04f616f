/*
 * Shows the chat room list in an activity of its own. onCreate picks a layout by night mode and
 * stops early when the service or the main activity is missing. Otherwise it builds an IMFragment
 * bound to this activity and hands it the action-bar buttons, the empty-list label and the list
 * view it should drive. Intent extras then decide whether the fragment opens a room for a set of
 * person items or the room activity is started for a room passed in or looked up by ID. Arriving
 * messages reload the list, the new-room button opens a multi-select contact picker, and onDestroy
 * removes the listeners and cancels pending requests once the service is ready.
 */
package com.melridex.synapse.TabMore.IMView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.Databases.IMDBAccessor;
import com.melridex.synapse.Databases.IMData.IMMsg;
import com.melridex.synapse.Databases.IMData.IMRoom;
import com.melridex.synapse.Databases.PersonDBAccessor;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseApp;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.TabContacts.ContactSelectActivity;
import com.melridex.synapse.TabContacts.ContactsFragment;
import com.melridex.synapse.TabIM.IMFragment;
import com.melridex.synapse.TabIM.IMRoomListAdapter;
import com.melridex.synapse.Utilities.mediapicker.MediaPickerLauncher;
import com.melridex.synapse.Utilities.widget.CustomFastScrollView;
import com.melridex.synapse.Utilities.widget.GifMovieView;

import java.util.ArrayList;
import java.util.Timer;

import app.audio.SnailPhoneManager;
import com.melridex.synapse.ReqCode;

/**
 * Activity that hosts the room list of an IMFragment it builds itself, outside any fragment
 * manager. Arriving messages reload the room list; the other message and send listener methods
 * are implemented empty.
 */
@SuppressLint("NewApi")
public class IMRoomListActivity extends BaseActivity
	implements 
		View.OnClickListener, View.OnLongClickListener, 
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnFocusChangeListener, 
		PersonDBAccessor.CallbackListener, IMDBAccessor.SendMsgListener, IMDBAccessor.RecvMsgListener
{
	public static final String LOGTAG = "IMRoomListActivity";
	
	/**
	 * Holds the receiver built by registerScreenReceiver; unregisterScreenReceiver sets it back to
	 * null, so a second unregister call does nothing.
	 */
	private BroadcastReceiver mScreenReceiver;

	private View mSelectedItemView;
	private String mSelectedRoomID;

	private final int SPLIT_MSG_COUNT = 50;

	/**
	 * Created in onCreate with this activity as its host, not attached through a fragment manager;
	 * most callbacks check it for null before use.
	 */
	private IMFragment mIMFragment = null;
	/**
	 * Resolved in onCreate from the intent, either as a serialized room or by looking up a room
	 * ID; it stays null when neither gives a room, and several methods treat null as no room being
	 * open.
	 */
	private IMRoom mIMRoom = null;
	private ArrayList<IMRoom> mIMRooms;

	private DrawerLayout mDrawerLayout;
	private LinearLayout mLlBaseArea;
	private TextView mTvTitle;
	private TextView mTvMoreViewTitle;
	private TextView mTvNoItems;
	private ImageButton mBtnBack;
	private ImageButton mBtnCall;
	private ImageButton mBtnScrollDown;
	private TextView mTvNewMsgAlram;
	private boolean mIsEditMode;
	private Animation mAniShow;

    private ImageButton mBtnNewRoom;
	private ImageButton mBtnEdit;
	private Button mBtnDone;
	private Button mBtnClear;

    private ListView mLvRoomList;
    private CustomFastScrollView mCfsvRoomList;
    private ListView mLvIMMsg;
    private ListView mLvMoreViewMembers;

	private LinearLayout mLlInputBarBaseArea;
	private ImageButton mIbtnInputBarAttach;
	private ImageButton mIbtnInputBarIcon;
	private EditText mEtInputBarMessage;
	private Button mBtnInputBarSend;

	private boolean mIsKeyBoardVisible = false;

	private LinearLayout mLlInputAttachBaseArea;

	private boolean mIsInputAttachBaseAreaVisibleRequested = false;

	private LinearLayout mLlInputIconBaseArea;
	private FrameLayout mFlEmoticonView;
	private FrameLayout mFlSticonView;
	private FrameLayout[] mFlStickerView;
    private ImageButton mBtnInputIconEmoticon;
    private ImageButton mBtnInputIconRecent;
    private ImageButton mBtnInputIconSticon;
    private ImageButton mBtnInputIconStickerFeeling;
    private ImageButton mBtnInputIconStickerBusiness;

	private RelativeLayout mRlPreviewArea;
	private ImageView mIvStickerPreview;
	private GifMovieView mGmvSticonPreview;

	private boolean mIsInputIconBaseAreaVisibleRequested = false;

	private AlertDialog mAlbumDialog;
	private AlertDialog mCameraDialog;
	private MediaPickerLauncher mMediaPickerLauncher;

	/**
	 * Set to true in onPause and onDestroy and back to false in onResume.
	 */
	private boolean mIsActivityPaused;
	private PersonDBAccessor mPersonDBAccessor;
	private IMDBAccessor mIMDBAccessor;
    private ArrayList<PersonItem> mMembers = null;
	private ProgressDialog mLoadingMsgsProgressDialog = null;
	private Timer mLoadingMsgsTimer = null;

    private boolean mIsSendingReadPended;
    private boolean mIsLoadingMsgsWhenOnCreated = false;
    private boolean mIsPrevIMMsgsRequested;
    
	public int mLastFirstVisibleItem = 0;
	public int mScrollState;
    /**
     * Blocks repeat taps on the new-room button: the first tap sets it and later taps return at
     * once until onResume clears it.
     */
    private boolean mDoPreventDoubleTouch = false;

	private static final int MAX_ATTACHMENT_SIZE_IN_MB	= 100;
	/**
	 * 100 * 1024 * 1024 = 104,857,600 bytes, which fits in int arithmetic before the value is
	 * widened to long.
	 */
	private static final long MAX_ATTACHMENT_SIZE = 100 * 1024 * 1024;
	
    private IMRoomListAdapter mIMRoomListAdapter = null;
    
    /**
     * Set in onCreate from whether a room was resolved. Invites are sent only when it is true, and
     * onDestroy clears a held room's interim messages and attachment cache only when it is false.
     */
    private boolean mIsRoomCreatedSuccessfully;
    private ArrayList<Person> mInvitedNewMembers;
    
    public String currentDataSource;

    private boolean mSplitMode;
    private int mSplitMsgOffset = 0;
    private int mLoadedRawMsgCount;

    private IMMsg mCompDateIMMsg = null;
    private ArrayList<IMMsg> mDateIMMsgs = new ArrayList<IMMsg>();

    boolean mIsScrollPositionBottom = true;
    public boolean mIsScrollingUp = false;

	/**
	 * Read in onDestroy: when true and both the fragment and the room exist, the room is deleted
	 * through the fragment.
	 */
	private boolean mDeleteRoom;

	/**
	 * Used as the talker of invite messages; makeJoinText starts the invite text with its display
	 * name.
	 */
	private Person mMyself;

	@SuppressLint("RtlHardcoded")
	@Override
	public void onClick(View v) {
		// Dispatches on view ID; IDs with no case, such as the done and clear buttons, reach
		// default and do nothing.
		switch (v.getId()) {
		case R.id.imroom_btnBack:
			finish();
			break;
		case R.id.imroom_more_view_btnClose:
			mDrawerLayout.closeDrawers();
			break;
		case R.id.imroom_content_ibtnScrollDown:
		// The scroll-down button and the new-message label share one path: both are hidden and the
		// message list jumps to the bottom.
		case R.id.imroom_content_tvNewMsgAlram:	{
			mBtnScrollDown.setVisibility(View.INVISIBLE);
			mTvNewMsgAlram.setVisibility(View.INVISIBLE);
			scrollListViewToBottom();
			break;
		}
		case R.id.imroom_btnMore:
			mDrawerLayout.openDrawer(android.view.Gravity.RIGHT);
			break;
		case R.id.imroom_im_btnNew:
			// The first tap sets the guard and goes on to launch the picker; further taps return
			// here until onResume resets the guard, so a quick double tap can't open two pickers.
			if(mDoPreventDoubleTouch == true)
				return;
			else
				mDoPreventDoubleTouch = true;

            ArrayList<PersonItem> excludedPersonItems = new ArrayList<PersonItem> ();
            // The current user's own person item becomes the picker's excluded list, and the extra
            // below marks that list as checked.
            excludedPersonItems.add(SnailPhoneManager.getInstance().config.getMyPerson());

			// The request code is the literal 120, while onActivityResult routes results by
			// comparing the code against ReqCode constants.
			startActivityForResult (
					new Intent().setClass(IMRoomListActivity.this, ContactSelectActivity.class)
							.putExtra("com.melridex.synapse.ContactSelect.ViewMode", ContactSelectActivity.ViewMode.MULTIPLE_PERSON_SELECTION)
							.putExtra("com.melridex.synapse.ContactSelect.SelectionContactsType", ContactsFragment.ContactsType.Default)
							.putExtra("com.melridex.synapse.ContactSelect.ExcludedPersonItems", excludedPersonItems)
							.putExtra("com.melridex.synapse.ContactSelect.IsExcPersonItemsChecked", true)
							.putExtra("com.melridex.synapse.ContactSelect.TopBarTitle", getString(R.string.topbar_title_invite))
							.putExtra("com.melridex.synapse.ContactSelect.DoneButtonTitle", getString(R.string.button_invite))
							.putExtra("com.melridex.synapse.ContactSelect.HiddenContactType", 1),
					120
			);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Night mode uses the v2 layout, every other mode the default one
		int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		switch (currentNightMode) {
			default: {
	                setContentView(R.layout.imroom);
				break;
			}

			case Configuration.UI_MODE_NIGHT_YES: {
	                setContentView(R.layout.imroom_v2);
				break;
			}
		}

		// A service that reports itself dead ends the activity with RESULT_CANCELED; the return
		// keeps the rest of setup from touching service objects.
		if(SynapseService.doCheckDead(this)) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}

		Log.i(LOGTAG, "[IMRoomListActivity.onCreate] setContentView ");

		// A null service instance also ends the activity as cancelled, because both accessors
		// below are fetched from it.
		SynapseService service = SynapseService.getInstance();
		if(service == null) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		mPersonDBAccessor = service.getPersonDBAccessor();

		mIMDBAccessor = service.getIMDBAccessor();
		// The message limit is set up on the accessor right after it is fetched, before any room
		// or message is loaded through it.
		mIMDBAccessor.initDbMsgsLimit();

		// Without the main activity this exits with no result set, unlike the two exits above.
		MainActivity mainActivity = MainActivity.getInstance();
		if (mainActivity == null) {
			finish();
			return;
		}

		// When a room is already held, the main activity's fragment is reused and all view setup
		// below is skipped.
		if(mIMRoom != null) {
			mIMFragment = mainActivity.getIMFragment();
			return;
		}
		mLlBaseArea = findViewById(R.id.imroom_llBaseArea);

        // The fragment is constructed directly with this activity. The calls below give it this
        // activity's views rather than letting it inflate its own.
        mIMFragment = new IMFragment(this);

    	// The More and Call buttons of the shared layout are hidden in this list screen.
    	findViewById(R.id.imroom_btnMore).setVisibility(View.GONE);
        
        findViewById(R.id.imroom_btnCall).setVisibility(View.GONE);
        
        // This must run first, because it fills the four button fields that are passed to the
        // fragment on the next line.
        onCreateActionBar();
        mIMFragment.onCreateActionBarFromIMRoomListActivity(
                mBtnNewRoom,
                mBtnEdit,
                mBtnDone,
                mBtnClear
            );

		Log.i(LOGTAG, "[IMRoomListActivity.onCreate] onCreateActionBarFromIMRoomListActivity ");
		mBtnBack = findViewById(R.id.imroom_btnBack);
        if(mBtnBack != null)
            mBtnBack.setOnClickListener(this);

		Log.i(LOGTAG, "[IMRoomListActivity.onCreate] mBtnBack ");

		mTvNoItems = findViewById(R.id.imroom_content_tvNoItems);
        mLvRoomList = findViewById(R.id.imroom_content_lvRooms);
        if(mLvRoomList == null)
			Log.i(LOGTAG, "[IMRoomListActivity.onCreate] mLvRoomList is NULL.");

        // From here on the fragment renders rooms into mLvRoomList and uses mTvNoItems for the
        // empty state.
        mIMFragment.onCreateViewFromIMRoomListActivity(
                getLayoutInflater(),
				mTvNoItems,
                mLvRoomList
            );
        // Registered only after the fragment holds its list view, so onLatestMsgsPrepared has a
        // list to reload; onDestroy removes the registration again.
        mIMDBAccessor.addRecvMsgListener(this);
        
		// The same tab title is shown in the top bar and in the drawer's title.
		String string = getString(R.string.tab_title_im);
                
        mTvTitle = findViewById(R.id.imroom_tvTitle);
        mTvMoreViewTitle = findViewById(R.id.imroom_more_view_tvTitle);
        mTvTitle.setText(string);
        mTvMoreViewTitle.setText(string);
        
		mTvNewMsgAlram = findViewById(R.id.imroom_content_tvNewMsgAlram);
		mTvNewMsgAlram.setVisibility(View.INVISIBLE);

		// The early return above leaves only the case where mIMRoom is still null, so
		// setupInputBar hides the input bar at this point.
		setupInputBar();

        Intent intent = getIntent();

		if(mIMFragment != null) {
			boolean isNewRoom = intent.getBooleanExtra("com.melridex.synapse.IM.IsNewRoom", false);

			// The serialized room is tried first; if it is absent, the room ID extra is looked up
			// through the fragment, and that lookup may also give null.
			mIMRoom = (IMRoom)intent.getSerializableExtra("com.melridex.synapse.IM.Room");
			if(mIMRoom!=null){
				Log.i(LOGTAG, "[IMRoomListActivity.onCreate] intent.getSerializableExtra(IntentExtraKeys.IM.Room) " + (mIMRoom == null ? "NULL" : ""));
			} else {
				String imRoomID = (String)intent.getSerializableExtra("com.melridex.synapse.IM.RoomID");
		        mIMRoom = mIMFragment.getIMRoom(imRoomID);
			}
			mIsRoomCreatedSuccessfully = mIMRoom != null;

			ArrayList<PersonItem> personItemsInRoom
				= (ArrayList<PersonItem>)intent.getSerializableExtra("com.melridex.synapse.IM.PersonItemArrayInRoom");

			// With no person items, whether the extra is missing or empty, the room activity is
			// started for the resolved room even if it is null. Otherwise the fragment opens a
			// room for those people.
			if (personItemsInRoom == null || personItemsInRoom.isEmpty()) {
	            SynapseApp.startIMRoomActivity(this, mIMRoom, isNewRoom);
			} else {
				mIMFragment.openRoom(personItemsInRoom);
			}
		}

		Log.i(LOGTAG, "[IMRoomListActivity.onCreate] intent.getSerializableExtra(IntentExtraKeys.IM.Room) " + (mIMRoom == null ? "NULL" : ""));
	}


	/**
	 * Looks up the four action-bar buttons, shows new-room and edit, and hides done and clear.
	 * Each one is null-checked because the layout may lack it, and click listeners go only to
	 * new-room, done and clear.
	 */
	public void onCreateActionBar() {
        mBtnNewRoom = findViewById(R.id.imroom_im_btnNew);
		mBtnEdit = findViewById(R.id.imroom_im_btnEdit);
		mBtnDone = findViewById(R.id.imroom_im_btnDone);
		mBtnClear = findViewById(R.id.imroom_im_btnClear);

		Log.i(LOGTAG, "[IMRoomListActivity.onCreateActionBar]");

		if(mBtnNewRoom != null)
			mBtnNewRoom.setVisibility(View.VISIBLE);
		if(mBtnEdit != null)
			mBtnEdit.setVisibility(View.VISIBLE);
		if(mBtnDone != null) 
            mBtnDone.setVisibility(View.GONE);
		if(mBtnClear != null)
            mBtnClear.setVisibility(View.GONE);

        if(mBtnNewRoom != null)
        	mBtnNewRoom.setOnClickListener(this);
		if(mBtnDone != null)
	        mBtnDone.setOnClickListener(this);
		if(mBtnClear != null)
	        mBtnClear.setOnClickListener(this);
	}
    
	/**
	 * With no room, the whole input bar and each of its controls are set to GONE; otherwise the
	 * layout's own visibility is left unchanged.
	 */
	private void setupInputBar() {
		mLlInputBarBaseArea = findViewById(R.id.imroom_input_bar_llBaseArea);
		mIbtnInputBarAttach = findViewById(R.id.imroom_input_bar_ibtnAttach);
		mIbtnInputBarIcon = findViewById(R.id.imroom_input_bar_ibtnIcon);
		mEtInputBarMessage = findViewById(R.id.imroom_input_bar_etMessage);
		mBtnInputBarSend = findViewById(R.id.imroom_input_bar_btnSend);
		
		if (mIMRoom == null) {
			mLlInputBarBaseArea.setVisibility(View.GONE);
			mIbtnInputBarAttach.setVisibility(View.GONE);
			mIbtnInputBarIcon.setVisibility(View.GONE);
			mEtInputBarMessage.setVisibility(View.GONE);
			mBtnInputBarSend.setVisibility(View.GONE);
		}
		
	}
	

	private void showSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		
		// Toggles the keyboard with SHOW_FORCED, using the message field's application window
		// token.
		imm.toggleSoftInputFromWindow(mEtInputBarMessage.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
	}
	
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		
		// Called from onPause, so the keyboard does not stay open over whatever screen comes next.
		imm.hideSoftInputFromWindow(mEtInputBarMessage.getWindowToken(), 0);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		v.getId();
	}

	@Override 
	public void onDestroy() {
		// Marked paused first, before any cleanup runs.
		mIsActivityPaused = true;
		

		// Finishes any picker this activity launched with the invite request code.
		finishActivity(ReqCode.CONTACTSELECT_ACTIVITY_FOR_IM_INVITE);

    	// Does nothing when no receiver was registered, since the method checks the field for
    	// null.
    	unregisterScreenReceiver();
    	
    	// Cleanup waits until the service is ready; the runnable reads the fields when it runs,
    	// not when it is created.
    	SynapseService.runIfServiceIsReady(
    		new Runnable() {
    			@Override
    			public void run() {
    		    	SynapseService service = SynapseService.getInstance();
    		    	
    				// A room's interim messages and attachment cache are dropped only when a room
    				// is held and the created flag is false.
    				if (mIMRoom != null && !mIsRoomCreatedSuccessfully) {
    	    			service.getIMDBAccessor().deleteAllInterimMsgs(mIMRoom.getRoomID());
					service.getIMDBAccessor().deleteAttCache(mIMRoom.getRoomID());
    				}
    				
    				// Pending person requests are cancelled, and this activity stops receiving
    				// person events.
    				service.getPersonDBAccessor().cancelAllRequests();
    				service.getPersonDBAccessor().unsubscribe(IMRoomListActivity.this);
    				
					// Up-stream, down-stream and IM requests still pending on the accessor are all
					// cancelled.
					service.getIMDBAccessor().cancelAllFMUpStreamRequests();
    				service.getIMDBAccessor().cancelAllFMDownStreamRequests();
    				service.getIMDBAccessor().cancelAllIMRequests();
    				
    				// Both listener registrations are removed, so the accessor stops calling back
    				// into this finished activity.
    				service.getIMDBAccessor().removeSendMsgListener(IMRoomListActivity.this);
    				service.getIMDBAccessor().removeRecvMsgListener(IMRoomListActivity.this);
    				if(mIMFragment!=null && mIMRoom != null && mDeleteRoom==true)
	    				mIMFragment.deleteRoom(mIMRoom.getRoomID());
    			}
    		}
    	);
    	
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Hides the keyboard and marks the activity paused, then passes the current room back to
		// the fragment through updateRoom when both exist.
		hideSoftKeyboard();
		mIsActivityPaused = true;

		if(mIMFragment!=null && mIMRoom != null)
			mIMFragment.updateRoom(mIMRoom);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		mIsActivityPaused = false;
		// Clearing the guard here makes the new-room button work again after returning from the
		// picker.
		mDoPreventDoubleTouch = false;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Log.i(LOGTAG, "[IMRoomListActivity.onNewIntent] setIntent(intent); updateUIWithNewData(intent);  ");

		// setIntent makes later getIntent calls return the new intent; the reload that follows
		// does not read its contents.
		setIntent(intent);
		updateUIWithNewData(intent);
	}

	private void updateUIWithNewData(Intent intent) {
		// The intent argument is ignored; the fragment simply reloads its rooms with true.
		if(mIMFragment!=null)
			mIMFragment.loadIMRooms(true);
	}
	private void scrollListViewToBottom() {
		// Posted to the UI thread, so it can be called from callbacks that arrive on other
		// threads.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLvIMMsg.setSelection(Integer.MAX_VALUE);
				mLvIMMsg.setSelection(Integer.MAX_VALUE);
			}
		});
	}

	private void scrollListViewToBottomSmoothly() {
		// Called from sendInvite just before the invite request is made.
		mLvIMMsg.smoothScrollToPosition(Integer.MAX_VALUE);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Item clicks are ignored while no room is held.
		if (mIMRoom == null) {
			return;
		}
		parent.getId();
	}

	@Override
	public void onProgressForSendMsg(String roomId, long msgId, long total, long sent) {
	}

	@Override
	public void onProgressForRecvMsgs(long msgId, long total, long recv)
	{
	}

	@Override
	public void onSendMsgSuccess (
			String roomId, long id, int groupId, long sentTime
	) {
	}

	@Override
	public void onSendMsgFailure (
			String roomId, long id,
			SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String reasonText
	) {
	}

	@Override
	public void onExitRoomSuccess(String roomId) {
	}

	@Override
	public void onExitRoomFailure(String roomId) {
	}

	/**
	 * As on the chat tab, rooms and messages that arrive are read into the room list again.
	 */
	@Override
	public void onLatestMsgsPrepared(long taskID, int totalMsgCount, String talkerID) {
		// Reloads only when taskID is 0 and at least one message arrived: taskID 3 with 10
		// messages is ignored, and so is taskID 0 with 0 messages.
		if (taskID == 0 && totalMsgCount > 0 && mIMFragment != null)
			mIMFragment.loadIMRooms(true);
	}

	@Override
	public void onLatestMsgsFailure(long taskID, SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String reasonText) {
	}

	@Override
	public void onReadSuccess(String roomId, String username) {
	}

	@Override
	public void onReadFailure(String roomId, String username) {
	}

	@Override
	public boolean onLongClick(View view) {
		// The switch has no cases, so this returns false and a long click is never consumed.
		switch(view.getId()){
		}
		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		switch(parent.getId()){
			// A long press on the message list while the message field has focus only clears that
			// focus and consumes the event; in every other case it returns false.
			case (R.id.imroom_content_lvMessages):
				if(mEtInputBarMessage.isFocused()) {
					mEtInputBarMessage.clearFocus();
					return true;
				}
				break;
			default:
					break; 
		}
		return false;
	}

	@Override
	public void onPersonDBEvent(
		PersonDBAccessor.PersonDBEventID eventID,
		int totalItemCount,
		int totalPageCount,
		int pageIdx,
		boolean isLocalData,
		int taskID,
		Object userContext
	) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles two request codes, and both act only on RESULT_FIRST_USER.
		super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ReqCode.CONTACTSELECT_ACTIVITY) {
			if (resultCode == Activity.RESULT_FIRST_USER) {
				Log.i(LOGTAG, "[IMRoomListActivity onActivityResult] openRoom : requestCode = " + requestCode);
				if (mIMFragment != null) {
					// When a fragment exists, the contact-picker result is forwarded to it
					// unchanged.
					mIMFragment.onActivityResult(requestCode, resultCode, data);
				} else {
					ArrayList<PersonItem> personItems = (ArrayList<PersonItem>)data.getSerializableExtra("com.melridex.synapse.PersonItemArray");
					mIMFragment.openRoom(personItems);
				}
			}
        }	else if (requestCode == ReqCode.CONTACTSELECT_ACTIVITY_FOR_IM_INVITE) {
			// Any result other than RESULT_FIRST_USER, such as a cancelled pick, ends handling
			// here.
			if (resultCode != Activity.RESULT_FIRST_USER) {
				return;
			}

			// The drawer is closed before the selection is read.
			mDrawerLayout.closeDrawers();
			
			Log.i(LOGTAG, "[IMRoomListActivity.onActivityResult] ContactSelectActivity.RESULT_SELECTED_PERSON_ITEMS");

			ArrayList<PersonItem> personItems = (ArrayList<PersonItem>)data.getSerializableExtra("com.melridex.synapse.PersonItemArray");

			// Invites go out only for a room that was created; each PersonItem is wrapped in a
			// Person first.
			if(mIsRoomCreatedSuccessfully){
				ArrayList<Person>persons = new  ArrayList<Person>();
				for(PersonItem personItem : personItems){
					persons.add(new Person(personItem));
				}
	            sendInvite(persons);

			}
        }
	}

	private void sendInvite(ArrayList<Person> persons) {
        // An empty list does nothing. Otherwise it builds a SIGNAL_JOIN message from mMyself,
        // marked as mine with zero unread, tied to the current room, then scrolls the list before
        // requesting the invite.
        if(persons.size() > 0) {
            IMMsg imMsg = new IMMsg();
            imMsg.setTalker(mMyself);
            imMsg.setMine(true);
            imMsg.setInvitedMembers(persons);
            imMsg.setType(IMMsg.Type.SIGNAL_JOIN);
            makeJoinText(imMsg);

            imMsg.setUnreadCount(0);
            imMsg.setIMRoom(mIMRoom);

            
            scrollListViewToBottomSmoothly();
            
            requestInviting(imMsg);
        }
	}
    
	private void makeJoinText(IMMsg imMsg) {
        // Builds the text as talker name plus invite_1, then each member with a joiner chosen by
        // position, then invite_2. For three members, i=0 is below size-2=1 and takes and_4, i=1
        // equals 1 and takes and_1, and i=2 takes and_2. A single member (size-2=-1) takes and_2.
        String text = imMsg.getTalker().getDispName() + getString(R.string.text_imroom_invite_1);
        int size = imMsg.getInvitedMembers().size();
        int i = 0;
        for(Person m : imMsg.getInvitedMembers()) {
            if(i < size - 2)
                text += m.getDispName() +getString(R.string.text_imroom_and_4);
            else if (i == size - 2)
                text += m.getDispName() +getString(R.string.text_imroom_and_1);
            else
                text += m.getDispName() +getString(R.string.text_imroom_and_2);
            i++;
        }
        text += getString(R.string.text_imroom_invite_2);
        imMsg.setText(text);
    }

    private void requestInviting(IMMsg imMsg) {
    	// If the request fails, the message is marked FAILURE; on success its transfer state is
    	// left unchanged.
    	boolean isSuccess = mIMDBAccessor.requestInvite(mIMRoom.getRoomID(), imMsg);

    	if (!isSuccess) {
			imMsg.setTransferState(IMMsg.TransferState.FAILURE);
		}
	}
    
    @Override
    public boolean onNotifReceived(String notifText) {
		// Returns false for every notification, so none is handled here.
		return false;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key, back included, ends in the default handling of the superclass.
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				event.getRepeatCount();
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

    private void registerScreenReceiver() {
        // Listens for screen on, screen off and user-present broadcasts; the first two branches
        // below do nothing.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        
    	mScreenReceiver = new BroadcastReceiver() {
    	    @Override
    	    public void onReceive(Context context, Intent intent) {
    	        if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
    	        	;
    	        } else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
    	        	;
    	        } else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
    	        	// Unlocking the screen refreshes the activity state
    	        	IMRoomListActivity.this.onResume();
    	        }
    	    }
    	};
    
        registerReceiver(mScreenReceiver, intentFilter);    
    }
    
    private void unregisterScreenReceiver() { 
        // Setting the field to null afterwards makes repeat calls do nothing and lets a later
        // register store a fresh receiver.
        if(mScreenReceiver != null) {
        	unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        } 
    }
}
