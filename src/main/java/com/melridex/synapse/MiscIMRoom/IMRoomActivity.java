/*
 * Runs one chat room screen, or a room list when started without a room. onCreate reads the room
 * from the intent, wires the input bar, the attachment and icon panels and the member drawer,
 * subscribes to the person and message accessors, and loads the newest page of messages. Pages
 * from the database and batches reported by accessor callbacks pass through interpretIMMsgs, which
 * builds join and leave text, date separator rows and read ranges before the list adapter merges
 * them by index. Outgoing text, contacts, invites and attachments are added to the adapter as
 * local rows first and then handed to the accessor, whose success and failure callbacks find those
 * rows again by transaction id. Read receipts go out only while the screen is resumed and
 * unlocked; otherwise they are held until onResume.
 */
package com.melridex.synapse.MiscIMRoom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;


import com.melridex.neutron.android.SystemInfo;
import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.Databases.DevContactsDBHelper;
import com.melridex.synapse.Databases.IMDBAccessor;
import com.melridex.synapse.Databases.IMDBHelper;
import com.melridex.synapse.Databases.IMData.IMMsg;
import com.melridex.synapse.Databases.IMData.IMRoom;
import com.melridex.synapse.Databases.PersonDBAccessor;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.MiscContactInfo.BaseInfoActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseApp;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.TabContacts.ContactSelectActivity;
import com.melridex.synapse.TabContacts.ContactsFragment;
import com.melridex.synapse.TabIM.IMFragment;
import com.melridex.synapse.Utilities.ImageUtils;
import com.melridex.synapse.Utilities.MediaViewer.MediaPageViewer;
import com.melridex.synapse.Utilities.SynapseUtils;
import com.melridex.synapse.Utilities.mediapicker.MediaPickerDefinition;
import com.melridex.synapse.Utilities.mediapicker.MediaPickerLauncher;
import com.melridex.synapse.Utilities.widget.CustomFastScrollView;
import com.melridex.synapse.Utilities.widget.GifMovieView;
import com.melridex.synapse.Utilities.widget.PageIndicator.CirclePageIndicator;

import app.audio.SnailPhoneManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import com.melridex.synapse.ReqCode;

/**
 * The class is its own click, long-click, item-click and focus listener, so one onClick switch
 * over view ids serves every button, message-row part and drawer control. The accessor listener
 * interfaces deliver database and network results, and those handlers pass their work to the UI
 * thread through runOnUiThread before they touch any view.
 */
@SuppressLint("NewApi")
public class IMRoomActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnFocusChangeListener, PersonDBAccessor.CallbackListener, IMDBAccessor.SendMsgListener, IMDBAccessor.RecvMsgListener
{
	/**
	 * Media kinds returned by getMediaType, chosen from the top-level part of a MIME type.
	 * Anything other than image, video or audio, or no type at all, maps to MEDIA_TYPE_UNKNOWN.
	 */
	private static final int MEDIA_TYPE_UNKNOWN			= 0;
	private static final int MEDIA_TYPE_IMAGE			= 1;
	private static final int MEDIA_TYPE_VIDEO			= 2;
	private static final int MEDIA_TYPE_AUDIO			= 3;

	private static final int MAX_ATTACHMENT_SIZE_IN_MB	= 100;
	/**
	 * Byte limit for video and file attachments: 100 * 1024 * 1024 = 104,857,600 bytes. The
	 * product is computed in int and then widened to long, which is safe because it stays below
	 * 2^31.
	 */
	private static final long MAX_ATTACHMENT_SIZE		= MAX_ATTACHMENT_SIZE_IN_MB * 1024 * 1024;

	/**
	 * Item positions in the album and camera choice dialogs built by setupMediaPicker. They must
	 * follow the order of the string arrays given to those dialogs' adapters.
	 */
	public static final int ALBUM_SELECTION_PHOTO		= 0;
	public static final int ALBUM_SELECTION_MOVIE		= 1;
	public static final int CAMERA_SELECTION_CAPTURE	= 0;
	public static final int CAMERA_SELECTION_MOVIE		= 1;

	public static final String LOGTAG					=	"IMRoomActivity";

	private View mSelectedItemView;				// a selected IM msg.

	/**
	 * Last scroll state seen by onScrollStateChanged. mIsScrollingUp is true when the first
	 * visible position did not grow since the previous state change; that position is kept in
	 * mLastFirstVisibleItem.
	 */
	public int mScrollState;
	// 채팅방 List Scroll
	public boolean mIsScrollingUp;
	public int mLastFirstVisibleItem;

	/**
	 * Preview strip above the input bar. It shows either a chosen animated sticon through the GIF
	 * view or a static sticker image before sending, and dismissContentPreview hides it and resets
	 * the icon pool selection.
	 */
	private RelativeLayout mRlPreviewArea;
	private GifMovieView mGmvSticonPreview;
	private ImageView mIvStickerPreview;

	/**
	 * True while the list's last visible row is the adapter's last row. New messages scroll the
	 * list to the bottom only in that case; otherwise the new-message label appears.
	 */
	boolean mIsScrollPositionBottom = true;
	/**
	 * Number of rows the last processIMMsgs produced. After an older page loads, the top-of-list
	 * handler uses it to put the selection back.
	 */
	private int mSplitMsgOffset;
	/**
	 * Set when the attachment or icon panel is requested while the keyboard is up. The layout
	 * listener opens the panel once it sees the keyboard gone, so a panel and the keyboard are not
	 * shown together.
	 */
	private boolean mIsInputAttachBaseAreaVisibleRequested = false;
	private boolean mIsInputIconBaseAreaVisibleRequested = false;
	private boolean mIsPrevIMMsgsRequested;

	private AlertDialog mAlbumDialog;
	private AlertDialog mCameraDialog;
	private MediaPickerLauncher mMediaPickerLauncher;

	private Person mMyself;

	private IMMsgListAdapter mIMMsgListAdapter;
	private ArrayList<IMMsg> mIMMsgs;
	private ListView mLvIMMsg;
	private LinearLayout mLlBaseArea;
	private TextView mTvTitle;
	private ImageButton mBtnCall;
	private ImageButton mBtnScrollDown;
	private TextView mTvNewMsgAlram;

	private DrawerLayout mDrawerLayout;
	private TextView mTvMoreViewTitle;

	private LinearLayout mLlInputBarBaseArea;
	private ImageButton mIbtnInputBarAttach;
	private ImageButton mIbtnInputBarIcon;
	private EditText mEtInputBarMessage;
	private Button mBtnInputBarSend;

	private LinearLayout mLlInputAttachBaseArea;

	private LinearLayout mLlInputIconBaseArea;
	private IconPool mIconPool;
	private FrameLayout mFlEmoticonView;
	private FrameLayout mFlSticonView;
	private ImageButton mBtnInputIconSticon;
	private ImageButton mBtnInputIconEmoticon;
	private ImageButton mBtnInputIconRecent;
	private ImageButton mBtnInputIconStickerBusiness;
	private ImageButton mBtnInputIconStickerFeeling;
	private FrameLayout[] mFlStickerView;

	/**
	 * Page size for split-mode loads. The first load and each load triggered at the top of the
	 * list ask the accessor for this many messages.
	 */
	private final int SPLIT_MSG_COUNT = 50;
	private IMDBAccessor mIMDBAccessor;
	private PersonDBAccessor mPersonDBAccessor;
	private IMFragment mIMFragment = null;

	private IMRoom mIMRoom = null;
	/**
	 * Starts as the inverse of mIsNewRoom and becomes true when a send for this room succeeds with
	 * an index of at most 2. While it is false, onDestroy deletes the room's interim messages and
	 * attachment cache, invites add members locally instead of sending an invite message, and
	 * leaving skips the confirmation dialog.
	 */
	private boolean mIsRoomCreatedSuccessfully;

	/**
	 * Text of the long-pressed message, stored from outside through setMenuDataSource. The context
	 * menu's copy action copies it and then clears it.
	 */
	public String currentDataSource;
	public void setMenuDataSource(CharSequence array){
		currentDataSource = array.toString();
	}

	/**
	 * True until a send is accepted by the accessor; while it is true, sends carry the member
	 * list. onSendMsgFailure sets it back when the room has not been confirmed.
	 */
	private boolean mIsNewRoom;

	/**
	 * Keyboard visibility as inferred by the global layout listener in onCreate, not queried from
	 * the input method.
	 */
	private boolean mIsKeyBoardVisible = false;

	/**
	 * Indexed by icon menu type 0 to 4, in the order setupInputIconView registers the pages.
	 * showIconView shows one frame and selects its tab button.
	 */
	private FrameLayout[] mFlIconViews = new FrameLayout[5];
	private ImageButton[] mBtnInputIcons = new ImageButton[5];
	/**
	 * Raw message count of the latest loadIMMsgs call. The top-of-list handler zeroes it first, so
	 * a load that returns null leaves 0 and the selection is not moved.
	 */
	private int mLoadedRawMsgCount = 0;
	private Animation mAniShow;
	private String mSelectedRoomID = null;

	// 전송시 시간(날짜 변경) 체크 변수
	private IMMsg mCompDateIMMsg = null;
	// 채팅창 Split mode
	private ArrayList<IMMsg> mDateIMMsgs = new ArrayList<IMMsg>();
	/**
	 * Set by the leave dialog just before finish(). onDestroy then asks the IM fragment to delete
	 * the room.
	 */
	private boolean mDeleteRoom;
	/**
	 * Split mode of the latest loadIMMsgs call. In split mode interpretIMMsgs also records its
	 * date rows in mDateIMMsgs, so removeDateOverlap can drop a second header for the same day
	 * between pages.
	 */
	private boolean mSplitMode;

	private ProgressDialog mLoadingMsgsProgressDialog = null;

	/**
	 * Heartbeat for the loading dialog. onLatestMsgsPrepared sets it while the timer runs. Each
	 * timer tick either clears it or, finding it already clear, stops the timer and hides the
	 * dialog.
	 */
	private boolean mIsLoadingMsgsWhenOnCreated = false;
	private Timer mLoadingMsgsTimer = null;
	// 비활성 상태에서 읽음 전송이 보류된 경우
	private boolean mIsSendingReadPended = false;

	/**
	 * Menu item id of the only context-menu action; onContextItemSelected checks for it.
	 */
	private static final int MENU_ACTION_COPY = 0;
	/**
	 * Cleared in onCreate and onResume and set in onPause and onDestroy. isActiveState and the
	 * screen receiver read it.
	 */
	private boolean mIsActivityPaused;

	private ListView mLvRoomList;
	private TextView mTvNoItems;
	private CustomFastScrollView mCfsvRoomList;

	// 채팅방 기본 버튼
	private ImageButton mBtnNewRoom;
	private ImageButton mBtnEdit;
	private Button mBtnDone;
	private Button mBtnClear;

	/**
	 * Blocks a second tap that would open another contact or invite screen. It is set before such
	 * a screen is launched and cleared only in onResume, so further taps are ignored until this
	 * screen is back in front.
	 */
	private boolean mDoPreventDoubleTouch=false;
	private boolean mIsEditMode;


	/**
	 * People added by invite messages during a notify-reader-count pass of interpretIMMsgs, minus
	 * those who leave later. findDuplicatedNewMembers checks candidates against this list.
	 */
	private ArrayList<Person> mInvitedNewMembers;
	/** The join rows with their kinds (setJoinText). */
	private final java.util.Map<IMMsg, Integer> mJoinRows = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<IMMsg, Integer>());
	// 채팅방 멤버 List View
	private ListView mLvMoreViewMembers;
	/**
	 * Drawer rows: index 0 is an empty PersonItem placeholder for the invite row, index 1 is the
	 * user, and the room members follow. onItemClick relies on this layout.
	 */
	private ArrayList<PersonItem> mMembers = null;
	private MemberListAdapter mMemberListAdapter = null;
	/**
	 * Registered in onCreate for screen-on, screen-off and user-present broadcasts, and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver mScreenReceiver;

	/**
	 * Shows the loading dialog at most once; the non-null field is what prevents a second dialog.
	 */
	private void showLoadingMsgsProgressDialog()
	{
		if (mLoadingMsgsProgressDialog != null)
			return;

		mLoadingMsgsProgressDialog = new ProgressDialog(this);
		mLoadingMsgsProgressDialog.setTitle(getString(R.string.progress_loading_msgs));
		mLoadingMsgsProgressDialog.setMessage(getString(R.string.progress_please_wait));
		mLoadingMsgsProgressDialog.setCancelable(true);
		mLoadingMsgsProgressDialog.show();
	}

	/**
	 * Dismisses on the UI thread because the caller is the Timer's background thread. Clearing the
	 * field lets the dialog be shown again later.
	 */
	private void hideLoadingMsgsProgressDialog()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				mLoadingMsgsProgressDialog.dismiss();
				mLoadingMsgsProgressDialog = null;
			}
		});
	}

	/**
	 * Shows the loading dialog and polls every 500 ms, with the first tick run at once. A tick
	 * that finds mIsLoadingMsgsWhenOnCreated false stops the timer and hides the dialog; otherwise
	 * it clears the flag. The dialog therefore stays only while batches keep arriving between
	 * ticks. Example: flag set before start and one batch at 0.3 s: tick 0 clears, tick 0.5 finds
	 * it set and clears, tick 1.0 finds it clear and hides.
	 */
	private void startLoadingMsgsTimer()
	{
		showLoadingMsgsProgressDialog();

		TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				if (!mIsLoadingMsgsWhenOnCreated)
				{
					mLoadingMsgsTimer.cancel();
					hideLoadingMsgsProgressDialog();
					mLoadingMsgsTimer = null;
				}

				mIsLoadingMsgsWhenOnCreated = false;
			}
		};

		// Only one timer runs at a time. A second call while it runs schedules nothing, and the
		// dialog guard shows nothing new.
		if (mLoadingMsgsTimer == null)
		{
			mLoadingMsgsTimer = new Timer();
			mLoadingMsgsTimer.schedule(timerTask, 0, 500);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Picks the layout from the system night-mode bits. UI_MODE_NIGHT_UNDEFINED matches no
		// case, so bDarkMode stays false and the light layout is used.
		boolean bDarkMode = false;
		int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		switch (currentNightMode) {
			case Configuration.UI_MODE_NIGHT_NO:
				// Night mode is not active, we're using the light theme
				bDarkMode = false;
				break;
			case Configuration.UI_MODE_NIGHT_YES:
				// Night mode is active, we're using dark theme
				bDarkMode = true;
				break;
		}

		if (!bDarkMode)
			setContentView(R.layout.imroom);
		else
			setContentView(R.layout.imroom_v2);


		// Leaves before any view is wired when the service reports itself dead or is missing, so
		// the rest of onCreate can use the accessors.
		if (SynapseService.doCheckDead(this))
		{
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		Log.i(LOGTAG, "[IMRoomActivity.onCreate] setContentView ");

		Intent intent;
		SynapseService synapseService = SynapseService.getInstance();
		if (synapseService == null)
		{
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}

		intent = getIntent();
		// A null room means the screen was opened to show the room list. IsNewRoom defaults to
		// true when the extra is absent.
		mIMRoom = (IMRoom)intent.getSerializableExtra("com.melridex.synapse.IM.Room");
		Log.i(LOGTAG, "[IMRoomActivity.onCreate] intent.getSerializableExtra(IntentExtraKeys.IM.Room) " + (mIMRoom == null ? "NULL" : ""));
		mIsNewRoom = intent.getBooleanExtra("com.melridex.synapse.IM.IsNewRoom", true);
		Log.i(LOGTAG, "[IMRoomActivity.onCreate] intent.getSerializableExtra(IntentExtraKeys.IM.IsNewRoom) ");

		mPersonDBAccessor = synapseService.getPersonDBAccessor();
		mIMDBAccessor = synapseService.getIMDBAccessor();
		mIMDBAccessor.initDbMsgsLimit();

		// MainActivity supplies the shared IM fragment here and the content resolver in the send
		// tasks; without it the screen closes.
		MainActivity mainActivity = MainActivity.getInstance();
		if (mainActivity == null)
		{
			finish();
			return;
		}

		mLlBaseArea = findViewById(R.id.imroom_llBaseArea);
		// 채팅방을 선택한 경우
		if(mIMRoom != null) {
			// When MainActivity has no IM fragment, this screen builds its own into its action bar
			// and drawer, so later loadIMRoom and updateRoom calls have a target.
			mIMFragment = mainActivity.getIMFragment();
			if (mIMFragment == null) {
				Log.i(LOGTAG, "[IMRoomActivity.onCreate] mIMFragment==null -->  new IMFragment ");
				mIMFragment = new IMFragment(this);
				mIMFragment.onCreateActionBar(mLlBaseArea);

				DrawerLayout drawerLayout = findViewById(R.id.imroom_drawer_layout);
				mIMFragment.onCreateView(getLayoutInflater(), drawerLayout, null);

				findViewById(R.id.imroom_btnBack).setOnClickListener(this);
			}
		}
		// 채팅방 없이 열린 경우 채팅방 목록을 보여준다.
		else
		{
			// Room-list mode: the fragment drives the list and the action-bar buttons, and the
			// call and more buttons are hidden. setupInputBar hides the whole input bar, and
			// onCreate returns before any room wiring, so fields such as mIMMsgListAdapter and
			// mLvIMMsg stay null in this mode.
			mIMFragment = new IMFragment(this);
			findViewById(R.id.imroom_btnMore).setVisibility(View.GONE);
			findViewById(R.id.imroom_btnCall).setVisibility(View.GONE);
			onCreateActionBar();
			mIMFragment.onCreateActionBarFromIMRoomListActivity(mBtnNewRoom, mBtnEdit, mBtnDone, mBtnClear);
			findViewById(R.id.imroom_btnBack).setOnClickListener(this);

			mTvNoItems = findViewById(R.id.imroom_content_tvNoItems);
			mLvRoomList = findViewById(R.id.imroom_content_lvRooms);
			mIMFragment.onCreateViewFromIMRoomListActivity(getLayoutInflater(), mTvNoItems, mLvRoomList);

			String title = getString(R.string.tab_title_im);
			mTvTitle = findViewById(R.id.imroom_tvTitle);
			mTvMoreViewTitle = findViewById(R.id.imroom_more_view_tvTitle);
			mTvTitle.setText(title);
			mTvMoreViewTitle.setText(title);

			mTvNewMsgAlram = findViewById(R.id.imroom_content_tvNewMsgAlram);
			mTvNewMsgAlram.setVisibility(View.INVISIBLE);

			this.setupInputBar();
			return;
		}

		// From here on the screen shows a single room.
		mMyself = SnailPhoneManager.getInstance().config.getMyPerson();
		registerScreenReceiver();

		mLlBaseArea = findViewById(R.id.imroom_llBaseArea);
		// Infers keyboard visibility from layout changes. The gap between the root view height and
		// the visible frame's bottom, less the navigation bar height, is taken as the keyboard.
		// Example: root 2000 px, frame bottom 1880 and bar 120 give 0, so hidden; frame bottom
		// 1100 gives 900 - 120 = 780, so visible.
		mLlBaseArea.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				Rect r = new Rect();

				mLlBaseArea.getWindowVisibleDisplayFrame(r);

				int heightDiff = mLlBaseArea.getRootView().getHeight() - r.bottom;
				int keyboardThreshold = getNavigationBarHeight();

				if (heightDiff - keyboardThreshold <= 0)	// if the keyboard is invisible
				{
					// Acts only on a change of state, since global layouts fire often.
					if (mIsKeyBoardVisible)					// if the keyboard has just been destroyed
					{
						mIsKeyBoardVisible = false;

						// Focus is dropped only when no panel is waiting to open. A pending panel
						// keeps the field focused, as showInputAttach and showInputIcon left it.
						if(!mIsInputAttachBaseAreaVisibleRequested && !mIsInputIconBaseAreaVisibleRequested)
							mEtInputBarMessage.clearFocus();

						if(mIsInputAttachBaseAreaVisibleRequested)
						{
							mIsInputAttachBaseAreaVisibleRequested = false;

							// The requested panel opens on a 100 ms delay instead of inside this
							// layout callback, and its button is shown as selected.
							new Handler().postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									mIbtnInputBarAttach.setSelected(true);
									mLlInputAttachBaseArea.setVisibility(View.VISIBLE);
								}
							}, 100);
						}

						if(mIsInputIconBaseAreaVisibleRequested)
						{
							mIsInputIconBaseAreaVisibleRequested = false;

							new Handler().postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									mIbtnInputBarIcon.setSelected(true);
									mLlInputIconBaseArea.setVisibility(View.VISIBLE);
								}
							}, 100);
						}
					}
				}
				else	// if the keyboard is visible
				{
					// A keyboard that appears closes whichever panel is open, and the list jumps
					// to the bottom so the newest message stays above the keyboard.
					if (!mIsKeyBoardVisible)				// if the keyboard has just been created
					{
						mIsKeyBoardVisible = true;

						if(isInputAttachVisible()) hideInputAttach();
						if(isInputIconVisible()) hideInputIcon();

						scrollListViewToBottom();
					}
				}
			}
		});

		mTvTitle = findViewById(R.id.imroom_tvTitle);
		mBtnCall = findViewById(R.id.imroom_btnCall);
		mBtnScrollDown = findViewById(R.id.imroom_content_ibtnScrollDown);
		mTvNewMsgAlram = findViewById(R.id.imroom_content_tvNewMsgAlram);


		findViewById(R.id.imroom_btnBack).setOnClickListener(this);
		mBtnCall.setOnClickListener(this);

		if(mIMRoom != null)
			findViewById(R.id.imroom_btnMore).setOnClickListener(this);
		else
			findViewById(R.id.imroom_btnMore).setVisibility(View.GONE);

		findViewById(R.id.imroom_content_flBaseArea).setOnClickListener(this);
		mBtnScrollDown.setOnClickListener(this);
		mTvNewMsgAlram.setOnClickListener(this);

		mBtnScrollDown.setVisibility(View.INVISIBLE);
		mTvNewMsgAlram.setVisibility(View.INVISIBLE);

		// Set-up order matters: setupMoreView creates mLvMoreViewMembers, which is used below, and
		// setupInputIconView creates mIconPool, which is passed to the message adapter.
		this.setupInputBar();
		this.setupInputAttachView();
		this.setupInputIconView();
		this.setupMoreView();
		this.setupContentPreview();

		// Registers this screen with both accessors; onDestroy removes the same three
		// registrations.
		mPersonDBAccessor.subscribe(this);
		mIMDBAccessor.addSendMsgListener(this);
		mIMDBAccessor.addRecvMsgListener(this);

		this.mIsActivityPaused = false;
		this.mIsPrevIMMsgsRequested = false;
		// An existing room that was opened counts as created; a new room waits for its first
		// successful send.
		this.mIsRoomCreatedSuccessfully = !mIsNewRoom;
		this.mDeleteRoom = false;

		updateTitle();

		mMembers = new ArrayList<>();
		mInvitedNewMembers = new ArrayList<Person>();
		// Drawer adapter over mMembers. updateMemberList refills that same list in place, so the
		// adapter keeps its data source.
		mMemberListAdapter = new MemberListAdapter(this, mMembers, this);
		mLvMoreViewMembers.setAdapter(mMemberListAdapter);
		mLvMoreViewMembers.setOnItemClickListener(this);
		updateMemberList();

		mIMMsgs = new ArrayList<>();
		mLvIMMsg = (ListView)findViewById(R.id.imroom_content_lvMessages);
		mIMMsgListAdapter = new IMMsgListAdapter(this, this, R.layout.immsg_item, mIconPool, mIMRoom, mIMMsgs, this, this, mLvIMMsg);
		// With notify-on-change off, adapter changes do not redraw the list by themselves; callers
		// refresh with notifyDataSetChanged after making their changes.
		mIMMsgListAdapter.setNotifyOnChange(false);
		mLvIMMsg.setAdapter(mIMMsgListAdapter);

		mLvIMMsg.setOnItemClickListener(this);
		mLvIMMsg.setOnItemLongClickListener(this);

		// Tracks the scroll direction, loads an older page when the list rests at its very top,
		// and shows the scroll-down button whenever the last row is off screen.
		mLvIMMsg.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				if(mIsScrollingUp) {
					if (view.getFirstVisiblePosition() == 0
							&& view.getChildCount() != 0
							&& view.getChildAt(0).getTop() == 0 && !mIsPrevIMMsgsRequested)
					{
						mIsPrevIMMsgsRequested = true;

						mIsPrevIMMsgsRequested = false;
					}
				}
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				mScrollState = scrollState;
				if (view.getId() == mLvIMMsg.getId())
				{
					// Direction comes from comparing first visible positions between state
					// changes, not from scroll offsets. An unchanged position counts as scrolling
					// up.
					int currentFirstVisibleItem = mLvIMMsg.getFirstVisiblePosition();
					if(currentFirstVisibleItem > mLastFirstVisibleItem){
						mIsScrollingUp = false;
						Log.i("IMROOM", "[onScrollStateChanged] mIsScrollingUp :"+"false");
					}
					else if(currentFirstVisibleItem <= mLastFirstVisibleItem){
						mIsScrollingUp = true;
						// always load in the case that it is scrolled to the top.
						if (view.getFirstVisiblePosition() == 0 && view.getChildCount() != 0 && view.getChildAt(0).getTop() == 0)
						{
							Log.i("IMROOM", "[onScrollStateChanged] LOAD SPLIT MSGS :"+mSplitMsgOffset);
							// Cleared first so that a load returning null leaves 0 and the
							// selection below is skipped.
							mLoadedRawMsgCount = 0;

							// Loads the next SPLIT_MSG_COUNT messages in split mode on this
							// thread, so mSplitMsgOffset already holds the new row count when the
							// selection is set. Example: a page that yields 53 rows (50 messages
							// plus 3 date rows) sets the selection to position 52.
							loadIMMsgs(false, null, false, true, SPLIT_MSG_COUNT, false);

							if (mLoadedRawMsgCount > 0)
								mLvIMMsg.setSelection(mSplitMsgOffset > 0 ? mSplitMsgOffset - 1 : 0);
						}
					}
					mLastFirstVisibleItem = currentFirstVisibleItem;
				}

				// At the bottom means the last visible row is the adapter's last row. In that case
				// both the button and the new-message label are hidden.
				mIsScrollPositionBottom = (mLvIMMsg.getLastVisiblePosition() == mIMMsgListAdapter.getCount() - 1);

				if (mIsScrollPositionBottom)
				{
					mBtnScrollDown.setVisibility(View.INVISIBLE);
					mTvNewMsgAlram.setVisibility(View.INVISIBLE);
				}
				else if (mLvIMMsg.getLastVisiblePosition() > mIMMsgListAdapter.getCount()-2)
				{
					mBtnScrollDown.setVisibility(View.INVISIBLE);
					mTvNewMsgAlram.setVisibility(View.INVISIBLE);
				}
				else
					mBtnScrollDown.setVisibility(View.VISIBLE);
			}
		});
		this.setupMediaPicker();

		// A new room opens with the keyboard up and the field focused; an existing room opens with
		// the keyboard hidden.
		if(mIsNewRoom)
		{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

			mEtInputBarMessage.requestFocus();
		}
		else
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// The first page loads last, after all listeners and adapters exist.
		loadIMMsgs();
	}

	/**
	 * Adds the single copy action. The text it copies is whatever setMenuDataSource stored before
	 * the menu opened.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.text_imroom_msg_action_title);
		menu.add(0, MENU_ACTION_COPY, 0, R.string.text_imroom_msg_action_copy);
		super.onCreateContextMenu(menu, v, menuInfo);
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case MENU_ACTION_COPY:
				ClipboardManager clipboard =  (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// API 11 and later use ClipData; older versions fall back to
				// ClipboardManager.setText.
				if(SystemInfo.Version.sdkAboveOrEqual(11)){
					ClipData clip = ClipData.newPlainText("Copy Text", currentDataSource);
					clipboard.setPrimaryClip(clip);
				}
				else{
					clipboard.setText(currentDataSource);
				}
				currentDataSource = "";
				break;
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Binds the room-list action buttons, used only in room-list mode. New and edit start visible,
	 * done and clear start hidden, and the fragment toggles them afterwards.
	 */
	public void onCreateActionBar() {
		mBtnNewRoom = findViewById(R.id.imroom_im_btnNew);
		mBtnEdit = findViewById(R.id.imroom_im_btnEdit);
		mBtnDone  = findViewById(R.id.imroom_im_btnDone);
		mBtnClear = findViewById(R.id.imroom_im_btnClear);

		Log.i(LOGTAG, "[IMRoomActivity.onCreateActionBar]");

		mBtnNewRoom.setVisibility(View.VISIBLE);
		mBtnEdit.setVisibility(View.VISIBLE);
		mBtnDone.setVisibility(View.GONE);
		mBtnClear.setVisibility(View.GONE);

		mBtnNewRoom.setOnClickListener(this);
		mBtnEdit.setOnClickListener(this);
		mBtnDone.setOnClickListener(this);
		mBtnClear.setOnClickListener(this);
	}

	/**
	 * Marks the screen paused so isActiveState stops read receipts, and finishes any child screens
	 * still open for results. The accessor cleanup is left to run once the service is ready.
	 */
	@Override
	public void onDestroy()
	{
		Log.i(LOGTAG, "[IMRoomActivity.onDestroy]");
		mIsActivityPaused = true;

		if (mIMMsgListAdapter != null)
			mIMMsgListAdapter.destroy();

		this.finishActivity(ReqCode.CONTACTSELECT_ACTIVITY_FOR_IM_CONTACT);
		this.finishActivity(ReqCode.CONTACTSELECT_ACTIVITY_FOR_IM_INVITE);
		this.finishActivity(ReqCode.PHOTOVIEW_ACTIVITY);
		this.unregisterScreenReceiver();

		SynapseService.runIfServiceIsReady(new Runnable()
		{
			@Override
			public void run()
			{
				SynapseService synapseService = SynapseService.getInstance();

				// A room that never had a successful send is discarded: its interim messages and
				// attachment cache are deleted.
				if (mIMRoom != null && !mIsRoomCreatedSuccessfully)
				{
					synapseService.getIMDBAccessor().deleteAllInterimMsgs(mIMRoom.getRoomID());

					synapseService.getIMDBAccessor().deleteAttCache(mIMRoom.getRoomID());
				}

				synapseService.getPersonDBAccessor().cancelAllRequests();
				synapseService.getPersonDBAccessor().unsubscribe(IMRoomActivity.this);
				synapseService.getIMDBAccessor().cancelAllFMUpStreamRequests();
				synapseService.getIMDBAccessor().cancelAllFMDownStreamRequests();
				synapseService.getIMDBAccessor().cancelAllIMRequests();
				synapseService.getIMDBAccessor().removeSendMsgListener(IMRoomActivity.this);
				synapseService.getIMDBAccessor().removeRecvMsgListener(IMRoomActivity.this);

				if (mIMFragment != null)
				{
					if (mIMRoom != null)
					{
						// Set only by the leave dialog's confirm button.
						if(mDeleteRoom)
							mIMFragment.deleteRoom(mIMRoom.getRoomID());
					}
				}
			}
		});

		super.onDestroy();
	}

	/**
	 * One click handler for every view registered with this. Message-row views carry their adapter
	 * position in their tag; the drawer status button carries a Person.
	 */
	@SuppressLint("RtlHardcoded")
	@Override
	public void onClick(View v)
	{
		Intent intent;
		int mediaPos = 0;

		switch (v.getId())
		{
			case R.id.immsg_left_ivPhoto:
			{
				// The double-touch guard is re-armed only by onResume, after the opened screen
				// returns.
				if (mDoPreventDoubleTouch) return;
				mDoPreventDoubleTouch = true;

				int position = (Integer)v.getTag();
				IMMsg selectedIMMsg = mIMMsgListAdapter.getItem(position);

				// Signal-type rows open nothing. Other rows prefer the contact-book entry for the
				// talker's email and fall back to the person carried by the message.
				if (!selectedIMMsg.getType().isTypeSignal())
				{
					Person talker = mPersonDBAccessor.getPersonByEmailAddrFromContacts(selectedIMMsg.getTalker().getEmailAddr());
					if (talker == null)
						talker = selectedIMMsg.getTalker();

					BaseInfoActivity.Customizer customizer = new BaseInfoActivity.Customizer(this);
					customizer.isChatButtonUsed = false;
					SynapseApp.startContactInfoActivity(this, talker, true, customizer);
				}
			}
			break;

			case R.id.imroom_btnBack:
				this.finish();
				return;

			case R.id.imroom_btnCall:
			{
				// Builds call targets from every room member through the person cache. With one
				// member the call starts directly. With more, a chooser lists display names in the
				// same order, so 'which' indexes both lists.
				final ArrayList<PersonItem> callAvailPersons = new ArrayList<>();
				final ArrayList<String> callNames = new ArrayList<>();

				for (Person person : mIMRoom.getMemberArray())
				{
					PersonItem personItem = mPersonDBAccessor.getCachedPersonRef(person);
					callAvailPersons.add(personItem);
					callNames.add(personItem.getDispName());
				}

				if(callAvailPersons.size() == 0){
					Toast.makeText(IMRoomActivity.this, v.getContext().getString(R.string.alert_msg_callee_signed_out), Toast.LENGTH_SHORT).show();
				}
				else if(callAvailPersons.size() == 1){
					SynapseService.getInstance().startOutgoingCallViewForSynapse(this, (Person)callAvailPersons.get(0), 0);
				}
				else {
					ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, callNames);
					AlertDialog dialog = new AlertDialog.Builder(this).setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SynapseService.getInstance().startOutgoingCallViewForSynapse(IMRoomActivity.this, (Person)callAvailPersons.get(which), 0);
						}
					}).show();
					// Recolors the dialog's title and divider by looking up the platform's
					// internal view ids by name. A lookup result of 0 or a missing view leaves the
					// default look. The same pattern follows each dialog in this class.
					final int AlertTitleId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
					if (AlertTitleId != 0) {
						final TextView titleTextView = (TextView) dialog.findViewById(AlertTitleId);
						if (titleTextView != null) {
							titleTextView.setTextColor(getResources().getColor(R.color.mainAppColor));
						}
					}

					final int DividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
					if (DividerId != 0) {
						final View titleDivider = dialog.findViewById(DividerId);
						if (titleDivider != null) {
							titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
						}
					}
				}
			}
			return;

			// Closes the keyboard and panels and refreshes the member rows before opening the
			// drawer from the end edge.
			case R.id.imroom_btnMore:
				this.hideAllInputMethod();
				this.updateMemberList();
				mDrawerLayout.openDrawer(GravityCompat.END);
				break;

			// Resend offers three choices for a failed message. Both action handlers read the
			// message again from the tag position when tapped and act only if it is still in
			// FAILURE.
			case R.id.immsg_right_btnResend:
			{
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.button_resend))
						.setMessage(getString(R.string.text_imroom_retry_to_send_msg))
						.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								int position = (Integer)v.getTag();
								IMMsg selectedIMMsg = mIMMsgListAdapter.getItem(position);

								if (selectedIMMsg.getTransferState() == IMMsg.TransferState.FAILURE)
								{
									// Marked READY and redrawn before the request, so the row
									// stops showing failure; a refused request restores FAILURE.
									selectedIMMsg.setTransferState(IMMsg.TransferState.READY);

									mIMMsgListAdapter.notifyDataSetChanged();

									// For a room not yet created, the member list goes with the
									// resend, and success clears mIsNewRoom just as
									// requestSendingMessage does.
									if (mIsNewRoom)
									{
										if (!mIMDBAccessor.requestResendingWithTID(selectedIMMsg.getTID(), mIMRoom.getMemberArray()))
										{
											selectedIMMsg.setTransferState(IMMsg.TransferState.FAILURE);

											mIMMsgListAdapter.notifyDataSetChanged();
										}
										else
											mIsNewRoom = false;
									}
									else
									{
										if (!mIMDBAccessor.requestResendingWithTID(selectedIMMsg.getTID(), null))
										{
											selectedIMMsg.setTransferState(IMMsg.TransferState.FAILURE);

											mIMMsgListAdapter.notifyDataSetChanged();
										}
									}
								}
							}
						})
						.setNeutralButton(getString(R.string.button_delete), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								int position = (Integer)v.getTag();
								IMMsg selectedIMMsg = mIMMsgListAdapter.getItem(position);

								if (selectedIMMsg.getTransferState() == IMMsg.TransferState.FAILURE)
								{
									// Deletes the interim copy in the database, then removes the
									// row from the adapter.
									mIMDBAccessor.deleteInterimMsgWithTID(selectedIMMsg.getTID(), true);

									mIMMsgListAdapter.remove(selectedIMMsg);
								}
							}
						})
						.setNegativeButton(getString(R.string.button_cancel), null)
						.show();

				final int AlertTitleId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
				if (AlertTitleId != 0)
				{
					final TextView titleTextView = (TextView)dialog.findViewById(AlertTitleId);
					if (titleTextView != null)
						titleTextView.setTextColor(this.getResources().getColor(R.color.mainAppColor));
				}

				final int DividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
				if (DividerId != 0)
				{
					final View titleDivider = dialog.findViewById(DividerId);
					if (titleDivider != null)
						titleDivider.setBackgroundColor(this.getResources().getColor(R.color.mainAppColor));
				}
			}
			break;

			// The attach and icon buttons switch between their panel and the keyboard. A visible
			// panel gives way to the keyboard; otherwise the other panel closes and this one
			// opens.
			case R.id.imroom_input_bar_ibtnAttach:
				this.hideInputIcon();

				if(this.isInputAttachVisible())	this.showSoftKeyboard();
				else this.showInputAttach();
				break;

			case R.id.imroom_input_bar_ibtnIcon:
				this.hideInputAttach();

				if(this.isInputIconVisible()) this.showSoftKeyboard();
				else this.showInputIcon();
				break;

			case R.id.imroom_input_bar_btnSend:
			{
				// Sends when there is non-blank text or the icon pool reports a selected menu
				// item. sendText receives the untrimmed text.
				if (mEtInputBarMessage.getText().toString().trim().length() > 0 || mIconPool.isIsMenuItemSelected())
					sendText(mEtInputBarMessage.getText().toString());
			}

			break;

			// The icon panel's delete key sends a DEL key-down through an input connection on the
			// field, so it deletes as the keyboard's delete key would.
			case R.id.imroom_input_icon_btnDelete:
				BaseInputConnection textFieldInputConnection = new BaseInputConnection(mEtInputBarMessage, true);
				textFieldInputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
				break;

			// Menu types 0 to 4 select the icon page; the same numbers index mFlIconViews and
			// mBtnInputIcons.
			case R.id.imroom_input_icon_btnRecent:
				setInputIconType(0);
				break;
			case R.id.imroom_input_icon_btnEmoticon:
				setInputIconType(1);
				break;
			case R.id.imroom_input_icon_btnSticon:
				setInputIconType(2);
				break;
			case R.id.imroom_input_icon_btnStickerBusiness:
				setInputIconType(3);
				break;
			case R.id.imroom_input_icon_btnStickerFeeling:
				setInputIconType(4);
				break;

			case R.id.imroom_input_attach_btnCamera:
				mCameraDialog.show();
				break;

			case R.id.imroom_input_attach_btnAlbum:
				mAlbumDialog.show();
				break;

			// Multi-select picker for contacts to share. The results come back under
			// CONTACTSELECT_ACTIVITY_FOR_IM_CONTACT, and each pick is sent as its own contact
			// message.
			case R.id.imroom_input_attach_btnContact:
				intent = new Intent()
						.setClass(this, ContactSelectActivity.class)
						.putExtra("com.melridex.synapse.ContactSelect.ViewMode", ContactSelectActivity.ViewMode.MULTIPLE_PERSON_SELECTION)
						.putExtra("com.melridex.synapse.ContactSelect.SelectionContactsType", ContactsFragment.ContactsType.Personal)
						.putExtra("com.melridex.synapse.ContactSelect.ExcludeDevContactsByForce", false)
						.putExtra("com.melridex.synapse.ContactSelect.IsSynapsePersonItem", false)
						.putExtra("com.melridex.synapse.ContactSelect.HiddenContactType", 4)
				;

				startActivityForResult(intent, ReqCode.CONTACTSELECT_ACTIVITY_FOR_IM_CONTACT);
				break;

			case R.id.imroom_input_attach_btnFile:
				// System document picker for any MIME type, limited to openable items, so
				// FileSendTask can open the returned URI for its size and name.
				Intent fileSharingIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				fileSharingIntent.setType("*/*");
				fileSharingIntent.addCategory(Intent.CATEGORY_OPENABLE);
				this.startActivityForResult(Intent.createChooser(fileSharingIntent, "Choose a file"), ReqCode.PICK_FILE);
				break;

			// A file row acts only when its state is DONE or READY. The message is found again in
			// the adapter's media list by index. A local path that is not a content URI and exists
			// on disk is opened.
			case R.id.immsg_left_llFile :
			case R.id.immsg_right_llFile :
			{
				int position2 =  (Integer)v.getTag();
				IMMsg selectedIMMsg = mIMMsgListAdapter.getItem(position2);
				Log.i(LOGTAG, "[onClick immsg_"+(v.getId()== R.id.immsg_left_llFile ? "left" : "right")+"_llFile Clicked] selectedIMMsg.getType() = "+ selectedIMMsg.getType());
				if(selectedIMMsg.getType() == IMMsg.Type.CONTENT_FILE) {
					Log.i(LOGTAG, "selectedIMMsg.getTransferState() = "+ selectedIMMsg.getTransferState());
					if(selectedIMMsg.getTransferState() == IMMsg.TransferState.DONE || selectedIMMsg.getTransferState() == IMMsg.TransferState.READY) {

						ArrayList<IMMsg> mediaMsgs = mIMMsgListAdapter.getMediaList();
						IMMsg savedMsg = null;
						for (int i = 0; i < mediaMsgs.size(); i++) {
							if (mediaMsgs.get(i).getIndex() == selectedIMMsg.getIndex()) {
								savedMsg = mediaMsgs.get(i);
								break;
							}
						}
						if(savedMsg != null)
							Log.i(LOGTAG, "[onClick immsg_"+(v.getId()== R.id.immsg_left_llFile ? "left" : "right")+"_llFile Clicked] selectedIMMsg.getType() = "+ savedMsg.getType() + " | " + savedMsg.getAttURIString() + " | " + savedMsg.getAttLocalURIString());
						if(savedMsg != null) {
							String attLocalURIString = savedMsg.getAttLocalURIString();
							File localMediaFile = null;

							if (attLocalURIString != null
									&& !attLocalURIString.startsWith(ContentResolver.SCHEME_CONTENT)) {
								File file = new File(attLocalURIString);
								if (file.exists()) {
									localMediaFile = file;
								}
							}

							// No usable local file: a download is requested under a generated name
							// plus the extension taken from the message text, and this case ends
							// without opening anything.
							if (localMediaFile == null) {
								String fileExt = mIMDBAccessor.getExtension(savedMsg.getText().toString());
								String fileName = mIMDBAccessor.genAttIdentifier(savedMsg.getTalker()) + "." + fileExt;
								mIMDBAccessor.requestDownloadingAtt(selectedIMMsg.getIndex(), savedMsg.getIMRoom().getRoomID(), false, fileName, savedMsg.getAttURIString(), 0L);
								break;
							}
							Log.i(LOGTAG, "[onClick immsg_" + (v.getId() == R.id.immsg_left_llFile ? "left" : "right") + "_llFile Clicked] --> loadAttFile() ");
							mIMDBAccessor.loadAttFile(savedMsg.getText().toString(), attLocalURIString, false);
						}
					}
				}

			}
			break;

			// Resolves the shared contact to a Person. A device contact sent by the user is looked
			// up by its device id, only when that id is non-negative; a device contact not found
			// this way is shown from the shared data with device id -2. For other contacts the
			// contact book, then the person cache, then the shared data are tried in turn. If the
			// result is the user, the user's own info screen opens instead.
			case R.id.immsg_left_llContact:
			case R.id.immsg_right_llContact:
			{
				if (mDoPreventDoubleTouch) return;
				mDoPreventDoubleTouch = true;

				int position2 =  (Integer)v.getTag();
				IMMsg selectedIMMsg = mIMMsgListAdapter.getItem(position2);

				PersonItem personItem = selectedIMMsg.getAttContact();
				Person person = null;
				PersonDBAccessor personDBAccessor;
				boolean isShowOnly = false;

				if (personItem.isDevContact())
				{
					if (selectedIMMsg.isMine())
					{
						DevContactsDBHelper devContactsDBHelper = SynapseService.getInstance().getDevContactsDBHelper();
						if (personItem.getDevContactID() >= 0)
							person = devContactsDBHelper.getSimplePerson(personItem.getDevContactID());

						if (person == null)
						{
							person = new Person(personItem);
							person.setDevContactID(-2L);
							// isShowOnly is set only for the user's own shared device contacts
							// that are no longer on the device.
							isShowOnly = true;
						}
					}
					else
					{
						person = new Person(personItem);
						person.setDevContactID(-2L);
					}
				}
				else
				{
					personDBAccessor = mPersonDBAccessor;
					person = personDBAccessor.getPersonByEmailAddrFromContacts(personItem.getEmailAddr());

					if(person == null)
						person = personDBAccessor.getCachedPersonRef(personItem.getEmailAddr(), personItem.getDomain(), personItem.getObjectName(0));

					if (person == null)
						person = new Person(personItem);
				}

				if (person.identityEquals(mMyself))
				{
					SynapseApp.startMyInfoActivity(this);
					break;
				}

				BaseInfoActivity.Customizer customizer = new BaseInfoActivity.Customizer(this);
				customizer.isChatButtonUsed = false;
				customizer.isShowOnly = isShowOnly;
				SynapseApp.startContactInfoActivity(this, person, true, customizer);
			}
			break;

			// Image or video previews open the pager only after the transfer is DONE. mediaPos is
			// the message's position in the media list, matched by index; it stays 0 when there is
			// no match, so the pager starts at the first item.
			case R.id.immsg_left_rlPreview:
			case R.id.immsg_right_rlPreview:
			{
				int position3 =  (Integer)v.getTag();
				IMMsg selectedIMMsg2 = mIMMsgListAdapter.getItem(position3);

				if ((selectedIMMsg2.getType() == IMMsg.Type.CONTENT_IMAGE) || (selectedIMMsg2.getType() == IMMsg.Type.CONTENT_VIDEO))
				{
					if (selectedIMMsg2.getTransferState() != IMMsg.TransferState.DONE)
						break;

					ArrayList<IMMsg> mediaMsgs = mIMMsgListAdapter.getMediaList();
					for (int i = 0; i < mediaMsgs.size(); i++)
					{
						IMMsg savedMsg = mediaMsgs.get(i);

						if (savedMsg.getIndex() == selectedIMMsg2.getIndex())
						{
							mediaPos = i;
							break;
						}
					}

					// The pager reads its data from static state set here before its activity
					// starts.
					MediaPageViewer.initialize(mediaPos, mIMMsgListAdapter.getMediaList(), mIMMsgListAdapter, mIMRoom.getRoomID());

					intent = new Intent(this, MediaPageViewer.class);
					this.startActivity(intent);
				}
			}
			break;

			// A tap on the empty message area closes the keyboard and panels.
			case R.id.imroom_content_flBaseArea:
				this.hideAllInputMethod();
				break;

			case R.id.imroom_content_ibtnScrollDown:
			case R.id.imroom_content_tvNewMsgAlram:
				mBtnScrollDown.setVisibility(View.INVISIBLE);
				mTvNewMsgAlram.setVisibility(View.INVISIBLE);
				scrollListViewToBottom();
				break;

			case R.id.imroom_more_view_btnClose:
				mDrawerLayout.closeDrawers();
				break;

			case R.id.imroom_content_preview_btnClose:
				dismissContentPreview();
				break;

			// Room title edit. An empty entry clears the custom title, so updateTitle falls back
			// to the member-name title. Either way the room is saved through the accessor before
			// the title refresh.
			case R.id.imroom_more_view_btnChangeTitle:
			{
				LinearLayout linear = new LinearLayout(this);
				linear.setOrientation(LinearLayout.VERTICAL);
				final EditText etText = new EditText(this);
				etText.setInputType(InputType.TYPE_CLASS_TEXT);
				etText.setHint("방 제목");
				etText.setTag(0);


				if(mIMRoom.getCustomTitle() != null){
					etText.setText(mIMRoom.getCustomTitle());
				}
				linear.addView(etText);

				AlertDialog dialog5 = new AlertDialog.Builder(this).setTitle("방 제목 변경").setMessage("변경하실 제목을 입력하세요.")
						.setView(linear)
						.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								String temp = etText.getText().toString();

								if(temp.length() == 0)
									mIMRoom.setCustomTitle(null);
								else
									mIMRoom.setCustomTitle(temp);
								mIMDBAccessor.updateRoom(mIMRoom);
								updateTitle();
							}
						}).setNegativeButton(getString(R.string.button_cancel), null).show();

				final int AlertTitleId2 = dialog5.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
				if (AlertTitleId2 != 0)
				{
					final TextView titleTextView = (TextView)dialog5.findViewById(AlertTitleId2);

					if (titleTextView != null)
						titleTextView.setTextColor(getResources().getColor(R.color.mainAppColor));
				}

				final int DividerId2 = dialog5.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
				if (DividerId2 != 0)
				{
					final View titleDivider = dialog5.findViewById(DividerId2);

					if (titleDivider != null)
						titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
				}
			}
			break;

			// A created room asks for confirmation and then finishes with mDeleteRoom set, so
			// onDestroy deletes it. A room not yet created just closes, and onDestroy discards its
			// interim data.
			case R.id.imroom_more_view_btnLeave :

				if(mIsRoomCreatedSuccessfully) {
					AlertDialog dialog11 = new AlertDialog.Builder(this)
							.setTitle(getString(R.string.alert_imroom_title_exit))
							.setMessage(getString(R.string.alert_imroom_msg_exit))
							.setPositiveButton(getString(R.string.button_leave), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mDeleteRoom = true;

									finish();
								}
							})
							.setNegativeButton(getString(R.string.button_cancel), null).show();
					final int AlertTitleId3 = dialog11.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
					if (AlertTitleId3 != 0) {
						final TextView titleTextView = (TextView) dialog11.findViewById(AlertTitleId3);

						if (titleTextView != null)
							titleTextView.setTextColor(getResources().getColor(R.color.mainAppColor));
					}

					final int DividerId3 = dialog11.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
					if (DividerId3 != 0) {
						final View titleDivider = dialog11.findViewById(DividerId3);

						if (titleDivider != null)
							titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
					}
				}else{
					finish();
				}

				break;

			// The status button carries the member in its tag. Status ids above 9 other than 10
			// show the signed-out toast, and all others start a call. Example: 11 shows the toast;
			// 10 and 3 both call.
			case R.id.imroom_more_view_member_item_ibtnStatus:
			{
				Person personBtn = (Person) v.getTag();

				int statusID = personBtn.getStatusID();
				if (statusID > 9 && statusID != 10) {
					Toast.makeText(IMRoomActivity.this, v.getContext().getString(R.string.alert_msg_callee_signed_out), Toast.LENGTH_SHORT).show();
				} else {

					SynapseService.getInstance().startOutgoingCallViewForSynapse(this, personBtn, 0);
				}
			}
			break;
		}
	}

	/**
	 * Ignored in room-list mode. Positions on the member list follow mMembers' layout: 0 opens the
	 * invite picker, 1 the user's own info, and 2 and up the member at that index.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		Intent intent;

		if (mIMRoom == null)
			return;

		switch (adapterView.getId())
		{
			case R.id.imroom_content_lvMessages:
				hideAllInputMethod();
				break;

			case R.id.imroom_more_view_lvMembers:
				if (mDoPreventDoubleTouch) return;
				mDoPreventDoubleTouch = true;
				if (position == 0)
				{
					// The user and the current members are passed as excluded, pre-checked items,
					// so the picker offers only new people.
					ArrayList<PersonItem> excluded = new ArrayList<PersonItem>();
					excluded.add(mMyself);
					excluded.addAll(mIMRoom.getMemberArray());

					intent = new Intent()
							.setClass(this, ContactSelectActivity.class)
							.putExtra("com.melridex.synapse.ContactSelect.ViewMode", ContactSelectActivity.ViewMode.MULTIPLE_PERSON_SELECTION)
							.putExtra("com.melridex.synapse.ContactSelect.SelectionContactsType", ContactsFragment.ContactsType.Default)
							.putExtra("com.melridex.synapse.ContactSelect.ExcludedPersonItems", excluded)
							.putExtra("com.melridex.synapse.ContactSelect.IsExcPersonItemsChecked", true)
							.putExtra("com.melridex.synapse.ContactSelect.TopBarTitle", getString(R.string.topbar_title_invite))
							.putExtra("com.melridex.synapse.ContactSelect.DoneButtonTitle", getString(R.string.button_invite))
							.putExtra("com.melridex.synapse.ContactSelect.HiddenContactType", 1);
					this.startActivityForResult(intent, ReqCode.CONTACTSELECT_ACTIVITY_FOR_IM_INVITE);


					ContactSelectActivity.parentIMRoomActivity = this;
				}
				else
				{
					PersonItem personItem2 = null;
					if(position == 1){
						SynapseApp.startMyInfoActivity(this);
					}
					else if (position > 1)
					{
						personItem2 = mMembers.get(position);
						BaseInfoActivity.Customizer customizer = new BaseInfoActivity.Customizer(this);
						customizer.isChatButtonUsed = false;
						Person person = new Person(personItem2);
						SynapseApp.startContactInfoActivity(this, person, true, customizer);
					}
				}
				break;

			// The grid cell carries its drawable id as a tag. Menu type 1 inserts an emoticon span
			// into the field; type 2 previews an animated sticon from its resource; sticker types
			// preview the drawable itself. Only the last two set the pool's menu item, which
			// sendText later turns into a keyword.
			case R.id.imroom_input_icon_grid:
				Integer drawableResID = (Integer)view.getTag(R.id.ICON_GRIP_ADAPTER_TAG_ICON_DRAWABLE_ID);
				if (mIconPool.getMenuType() == 1)
				{
					// The cursor position is used only when the field has text; an empty field
					// inserts at 0. Text inserted at the end is appended.
					Integer cursorIdx = 0;
					if (mEtInputBarMessage.getText().toString().length() > 0)
						cursorIdx= mEtInputBarMessage.getSelectionStart();

					Spannable emoticonText = mIconPool.convertImageToText(cursorIdx, drawableResID);

					if (cursorIdx == mEtInputBarMessage.length())
						mEtInputBarMessage.append(emoticonText);
					else
						mEtInputBarMessage.getText().insert(cursorIdx, emoticonText);
				}
				else if(mIconPool.getMenuType() == 2)
				{
					mIconPool.setMenuItem(drawableResID);
					int resId = mIconPool.getMenuSelectedResId();
					mRlPreviewArea.setVisibility(View.VISIBLE);
					mGmvSticonPreview.setVisibility(View.VISIBLE);
					mIvStickerPreview.setVisibility(View.GONE);
					mGmvSticonPreview.setMovieResource(resId);
					mGmvSticonPreview.restart();
				}
				else if(mIconPool.isMenuTypeSticker())
				{
					mIconPool.setMenuItem(drawableResID);
					mRlPreviewArea.setVisibility(View.VISIBLE);
					mGmvSticonPreview.setVisibility(View.GONE);
					mIvStickerPreview.setVisibility(View.VISIBLE);
					mIvStickerPreview.setImageResource(drawableResID);
				}
				break;
		}
	}

	/**
	 * A long press on the message list while the field is focused only drops that focus and
	 * consumes the press. Otherwise the press is not consumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
								   int position, long id) {
		switch(adapterView.getId()) {
			case R.id.imroom_content_lvMessages:
				if (mEtInputBarMessage.isFocused()) {
					mEtInputBarMessage.clearFocus();
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * Copies the text of a text or contact row on API levels below 8, where ClipData does not
	 * exist. On newer levels the press is not consumed here.
	 */
	@Override
	public boolean onLongClick(View v)
	{
		final IMMsg selectedIMMsg;

		switch (v.getId())
		{
			case R.id.immsg_left_tvMsgText:
			case R.id.immsg_right_tvMsgText:
				int position =  (Integer)v.getTag();

				selectedIMMsg = mIMMsgListAdapter.getItem(position);

				if ((selectedIMMsg.getType() == IMMsg.Type.CONTENT_TEXT) || (selectedIMMsg.getType() == IMMsg.Type.CONTENT_CONTACT))
				{
					if (SystemInfo.Version.sdkStrictlyBelow(8))
					{
						ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
						clipboardManager.setText(selectedIMMsg.getText().toString());
						return true;
					}
				}
				break;
		}
		return false;
	}


	@Override
	public void onFocusChange(View view, boolean hasFocus)
	{
	}

	/**
	 * Grows the input bar with the text. One line adds nothing and each further line adds one text
	 * size, capped at three. Example with 40 px text: 2 lines add 40 px, and 4 or more lines add
	 * 120 px. The list follows to the bottom only if it was already showing the last row.
	 */
	private TextWatcher inputMsgTextWathcer = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			ViewGroup.LayoutParams params = mLlInputBarBaseArea.getLayoutParams();

			int height = (int)((mEtInputBarMessage.getLineCount() - 1)*mEtInputBarMessage.getTextSize());
			if(mEtInputBarMessage.getLineCount() > 3)	height = (int)(3*mEtInputBarMessage.getTextSize());

			int toHeight = (int)(IMRoomActivity.this.getResources().getDimension(R.dimen.imroom_input_bar_height)+height);

			params.height = toHeight;

			mLlInputBarBaseArea.setLayoutParams(params);

			if(mLvIMMsg.getLastVisiblePosition() == mIMMsgListAdapter.getCount()-1)
				scrollListViewToBottom();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Back first closes the keyboard or an open panel. Only when none is open does it reach the
	 * default handling, which finishes the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0
				&& (mIsKeyBoardVisible || isInputAttachVisible() || isInputIconVisible())) {

			hideAllInputMethod();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Platform navigation bar height, looked up by its public resource name. It is 0 when the id
	 * is not found, and then any nonzero gap counts as a keyboard.
	 */
	private int getNavigationBarHeight()
	{
		Resources resources = getResources();
		int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");

		if (id > 0)
			return resources.getDimensionPixelSize(id);

		return 0;
	}

	private boolean isInputAttachVisible() {
		return mLlInputAttachBaseArea.getVisibility() == View.VISIBLE;
	}
	private boolean isInputIconVisible() {
		return mLlInputIconBaseArea.getVisibility() == View.VISIBLE;
	}

	private void hideInputAttach() {
		mIbtnInputBarAttach.setSelected(false);
		mLlInputAttachBaseArea.setVisibility(View.GONE);
	}

	private void hideInputIcon() {
		mIbtnInputBarIcon.setSelected(false);
		mLlInputIconBaseArea.setVisibility(View.GONE);
	}

	/**
	 * Focuses the field first. If the keyboard is down the panel opens at once; if it is up, the
	 * request is flagged and the keyboard hidden, and the layout listener opens the panel after
	 * the keyboard has gone.
	 */
	private void showInputAttach() {
		mEtInputBarMessage.requestFocus();

		if(mIsKeyBoardVisible) {
			mIsInputAttachBaseAreaVisibleRequested = true;

			this.hideSoftKeyboard();
		}
		else {
			mIbtnInputBarAttach.setSelected(true);
			mLlInputAttachBaseArea.setVisibility(View.VISIBLE);
		}
	}

	private void showInputIcon() {
		mEtInputBarMessage.requestFocus();

		if(mIsKeyBoardVisible) {
			mIsInputIconBaseAreaVisibleRequested = true;

			this.hideSoftKeyboard();
		}
		else {
			mIbtnInputBarIcon.setSelected(true);
			mLlInputIconBaseArea.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Uses a toggle with SHOW_FORCED. Callers reach it only while a panel is showing, when the
	 * keyboard is expected to be down, so the toggle opens it.
	 */
	private void showSoftKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		inputMethodManager.toggleSoftInputFromWindow(mEtInputBarMessage.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
	}

	private void hideSoftKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		inputMethodManager.hideSoftInputFromWindow(mEtInputBarMessage.getWindowToken(), 0);
	}

	/**
	 * Focus is cleared here only when the keyboard is already down. With the keyboard up, the
	 * layout listener clears focus once it sees the keyboard close.
	 */
	private void hideAllInputMethod() {
		if(!this.mIsKeyBoardVisible && mEtInputBarMessage != null)
			mEtInputBarMessage.clearFocus();

		this.hideSoftKeyboard();
		this.hideInputAttach();
		this.hideInputIcon();
	}

	/**
	 * Records the type in the pool before showing its page; the grid click handler reads the
	 * pool's type to decide what a tap does.
	 */
	private void setInputIconType(int iconType) {
		mIconPool.setMenuType(iconType);

		showIconView(iconType);
	}

	/**
	 * Wires one icon page. Its frame and tab button go into the arrays at menuType, its pager gets
	 * the pool's drawable ids for that type, and its indicator follows the pager. Seven offscreen
	 * pages stay built for swiping.
	 */
	private void initIconView(int menuType, int flID, int viewPagerID, int indicatorID, int btnID){
		mFlIconViews[menuType] = (FrameLayout)this.findViewById(flID);
		final ViewPager viewPager = (ViewPager) this.findViewById(viewPagerID);
		viewPager.setOffscreenPageLimit(7);
		IconPool pool = mIconPool;
		viewPager.setAdapter(new IconPagerAdapter(this, viewPager, pool.getDrawableIDs(menuType), this, menuType));
		CirclePageIndicator indicator = (CirclePageIndicator)findViewById(indicatorID);
		indicator.setPageColor(0xffd0d0d0);
		indicator.setFillColor(0xff159be2);
		indicator.setStrokeWidth(0);
		indicator.setViewPager(viewPager);
		indicator.setSnap(true);
		mBtnInputIcons[menuType] = (ImageButton)this.findViewById(btnID);
		mBtnInputIcons[menuType].setOnClickListener(this);

		// 스티커 메뉴는 smartbiz 빌드에서 숨긴다.
		if (SynapseUtils.isFlavorNameSmartbiz() && (menuType == 3 || menuType == 4))
			mBtnInputIcons[menuType].setVisibility(View.GONE);
	}

	/**
	 * Room-list mode hides the whole bar. In a room, the attach button is made visible only for
	 * three fixed organization codes from the server configuration; otherwise it keeps the
	 * layout's own visibility.
	 */
	private void setupInputBar() {
		mLlInputBarBaseArea = (LinearLayout)this.findViewById(R.id.imroom_input_bar_llBaseArea);
		mIbtnInputBarAttach = (ImageButton)this.findViewById(R.id.imroom_input_bar_ibtnAttach);
		mIbtnInputBarIcon = (ImageButton)this.findViewById(R.id.imroom_input_bar_ibtnIcon);
		mEtInputBarMessage = (EditText)this.findViewById(R.id.imroom_input_bar_etMessage);
		mBtnInputBarSend = (Button)this.findViewById(R.id.imroom_input_bar_btnSend);

		if(mIMRoom == null){
			mLlInputBarBaseArea.setVisibility(View.GONE);
			mIbtnInputBarAttach.setVisibility(View.GONE);
			mIbtnInputBarIcon.setVisibility(View.GONE);
			mEtInputBarMessage.setVisibility(View.GONE);
			mBtnInputBarSend.setVisibility(View.GONE);
		}
		else
		{
			String org_code = SnailPhoneManager.getInstance().config.getConfigString(SnailPhoneEngine.ConfigType.Server, "uamserver", "org_code" );

			if (org_code != null
			&& (org_code.equals("hynix")
					|| org_code.equals("emc1")
					|| org_code.equals("namhae")))
			{
				mIbtnInputBarAttach.setVisibility(View.VISIBLE);
			}

			mIbtnInputBarAttach.setOnClickListener(this);
			mIbtnInputBarIcon.setOnClickListener(this);
			mEtInputBarMessage.setOnFocusChangeListener(this);
			mBtnInputBarSend.setOnClickListener(this);

			mEtInputBarMessage.addTextChangedListener(inputMsgTextWathcer);
		}
	}

	/**
	 * Binds the four attachment buttons and hides the contact button when the configuration
	 * disables contact sharing.
	 */
	private void setupInputAttachView()
	{
		mLlInputAttachBaseArea = (LinearLayout)this.findViewById(R.id.imroom_input_attach_llBaseArea);

		this.findViewById(R.id.imroom_input_attach_btnCamera).setOnClickListener(this);
		this.findViewById(R.id.imroom_input_attach_btnAlbum).setOnClickListener(this);
		this.findViewById(R.id.imroom_input_attach_btnContact).setOnClickListener(this);
		this.findViewById(R.id.imroom_input_attach_btnFile).setOnClickListener(this);

		if(!SnailPhoneManager.getInstance().config.parserHolder.isContactSharingEnabled()) {
			findViewById(R.id.imroom_input_attach_btnContact).setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the shared IconPool when there is one, else creates one on MainActivity's context. All
	 * five pages are set up before setInputIconType(2), because showIconView touches every array
	 * slot.
	 */
	private void setupInputIconView() {
		mLlInputIconBaseArea = (LinearLayout)this.findViewById(R.id.imroom_input_icon_llBaseArea);

		mIconPool = IconPool.getInstance();
		if( mIconPool == null){
			mIconPool = new IconPool(MainActivity.getInstance());
		}

		initIconView(0, R.id.imroom_input_icon_flRecentIconView, R.id.imroom_inpput_icon_vpRecentIcon, R.id.imroom_input_icon_cpiRecentIcon, R.id.imroom_input_icon_btnRecent);
		initIconView(1, R.id.imroom_input_icon_flEmoticonView, R.id.imroom_input_icon_vpEmoticon, R.id.imroom_input_icon_cpiEmoticon, R.id.imroom_input_icon_btnEmoticon);
		initIconView(2, R.id.imroom_input_icon_flSticonView, R.id.imroom_inpput_icon_vpSticon, R.id.imroom_input_icon_cpiSticon, R.id.imroom_input_icon_btnSticon);
		initIconView(3, R.id.imroom_input_icon_flStickerBusinessView, R.id.imroom_input_icon_vpStickerBusiness, R.id.imroom_input_icon_cpiStickerBusiness, R.id.imroom_input_icon_btnStickerBusiness);
		initIconView(4, R.id.imroom_input_icon_flStickerFeelingView, R.id.imroom_input_icon_vpStickerFeeling, R.id.imroom_input_icon_cpiStickerFeeling, R.id.imroom_input_icon_btnStickerFeeling);

		// 아이콘 삭제 버튼 리스너 등록
		this.findViewById(R.id.imroom_input_icon_btnDelete).setOnClickListener(this);

		setInputIconType(2);
	}

	/**
	 * The drawer stays locked closed so it cannot be swiped open. onClick opens it explicitly, and
	 * the listener unlocks it while open and disables the call button. Its width is the screen
	 * width minus 40 scaled dp. Example: 1080 px wide at scaled density 3 gives 1080 - 120 = 960
	 * px.
	 */
	private void setupMoreView()
	{
		mDrawerLayout = (DrawerLayout)this.findViewById(R.id.imroom_drawer_layout);
		mDrawerLayout.setScrimColor(SynapseUtils.getColorCompat(this, R.color.imRoomMoreViewShadow));
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener()
		{
			@Override
			public void onDrawerClosed(View drawerView)
			{
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				mBtnCall.setEnabled(true);
			}

			@Override
			public void onDrawerOpened(View drawerView)
			{
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				mBtnCall.setEnabled(false);
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) { }

			@Override
			public void onDrawerStateChanged(int newState) { }
		});

		mTvMoreViewTitle = (TextView)this.findViewById(R.id.imroom_more_view_tvTitle);
		mLvMoreViewMembers = (ListView)this.findViewById(R.id.imroom_more_view_lvMembers);
		findViewById(R.id.imroom_more_view_btnClose).setOnClickListener(this);
		findViewById(R.id.imroom_more_view_btnChangeTitle).setOnClickListener(this);
		findViewById(R.id.imroom_more_view_btnLeave).setOnClickListener(this);

		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		LinearLayout llBaseArea = (LinearLayout)this.findViewById(R.id.imroom_more_view_llBaseArea);

		ViewGroup.LayoutParams params = llBaseArea.getLayoutParams();
		params.width = (int)(metrics.widthPixels - 40*metrics.scaledDensity);
		llBaseArea.setLayoutParams(params);
	}

	/**
	 * Builds the album and camera choice dialogs once. Each item passes a pair of codes to the
	 * launcher; the second codes (110, 111, 113, 114) are the same values ThumbnailSendTask
	 * branches on.
	 */
	private void setupMediaPicker() {
		mMediaPickerLauncher = new MediaPickerLauncher(this);

		String[] strAlbumItems = {
				this.getResources().getString(R.string.alert_item_album_send_photo_multi),
				this.getResources().getString(R.string.alert_item_album_send_video)
		};

		ArrayAdapter<String> AlbumListAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, strAlbumItems);

		final AlertDialog.Builder AlbumListDialog = new AlertDialog.Builder(this);
		AlbumListDialog.setTitle(this.getResources().getString(R.string.button_album));

		AlbumListDialog.setAdapter(AlbumListAdapter, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				switch (item)
				{
					case	ALBUM_SELECTION_PHOTO:
						mMediaPickerLauncher.StartPickingMedia(1002, 111);
						break;

					case	ALBUM_SELECTION_MOVIE:
						mMediaPickerLauncher.StartPickingMedia(1003, 114);
						break;
				}
			}
		});
		AlertDialog alt = AlbumListDialog.create();
		mAlbumDialog = alt;
		final int AlertTitleId = mAlbumDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
		if (AlertTitleId != 0)
		{
			final TextView titleTextView = (TextView) mAlbumDialog.findViewById(AlertTitleId);

			if (titleTextView != null)
				titleTextView.setTextColor(getResources().getColor(R.color.mainAppColor));
		}

		final int DividerId = mAlbumDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		if (DividerId != 0)
		{
			final View titleDivider = mAlbumDialog.findViewById(DividerId);

			if (titleDivider != null)
				titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
		}


		String[] strCameraItems = {
				this.getResources().getString(R.string.alert_item_take_a_photo),
				this.getResources().getString(R.string.alert_item_take_a_video)
		};

		ArrayAdapter<String> CameraListAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, strCameraItems);

		final AlertDialog.Builder CameraListDialog = new AlertDialog.Builder(this);

		CameraListDialog.setTitle(this.getResources().getString(R.string.button_camera));

		CameraListDialog.setAdapter(CameraListAdapter, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				switch (item)
				{
					case	CAMERA_SELECTION_CAPTURE:

						mMediaPickerLauncher.StartTakingMedia(1000, 110);
						break;

					case	CAMERA_SELECTION_MOVIE:
						mMediaPickerLauncher.StartTakingMedia(1001, 113);
						break;
				}
			}
		});

		AlertDialog alt2 = CameraListDialog.create();
		mCameraDialog = alt2;
		final int AlertTitleId2 = mCameraDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
		if (AlertTitleId2 != 0)
		{
			final TextView titleTextView = (TextView) mCameraDialog.findViewById(AlertTitleId2);

			if (titleTextView != null)
				titleTextView.setTextColor(getResources().getColor(R.color.mainAppColor));
		}

		final int DividerId2 = mCameraDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		if (DividerId2 != 0)
		{
			final View titleDivider = mCameraDialog.findViewById(DividerId2);

			if (titleDivider != null)
				titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
		}
	}


	private void setupContentPreview()
	{
		mRlPreviewArea = (RelativeLayout)this.findViewById(R.id.imroom_content_preview_rlBaseArea);
		mGmvSticonPreview = (GifMovieView)this.findViewById(R.id.imroom_content_preview_gmvSticon);
		mIvStickerPreview = (ImageView)this.findViewById(R.id.imroom_content_sticker_preview_imSticker);
		this.findViewById(R.id.imroom_content_preview_btnClose).setOnClickListener(this);
	}

	/**
	 * Hides all five frames and clears all five tabs before showing the chosen one, so exactly one
	 * page is visible. menuType must be 0 to 4.
	 */
	private void showIconView(int menuType)
	{
		for (int i = 0; i < 5; i++)
		{
			this.mFlIconViews[i].setVisibility(View.GONE);
			this.mBtnInputIcons[i].setSelected(false);
		}

		this.mFlIconViews[menuType].setVisibility(View.VISIBLE);
		this.mBtnInputIcons[menuType].setSelected(true);
	}

	/**
	 * A custom title wins. Without one, the title is the members' display names joined by commas,
	 * using the email when a name is null or a single space. More than one member adds the head
	 * count including the user, so 2 members give " (3)". The call button shows only with at least
	 * one member and when the flavor check is false.
	 */
	private void updateTitle() {
		String title;
		int numOfMember = 0;

		if (mIMRoom == null) {
			title = getString(R.string.tab_title_im);
		}
		else
		{
			numOfMember = mIMRoom.getNumOfMembers();
			title = mIMRoom.getCustomTitle();
		}

		if (mIMRoom != null && title == null) {
			if (numOfMember > 0) {
				String defaultTitle = new String();

				for (int i = 0; i < numOfMember; i++) {
					Person member = mIMRoom.getMember(i);
					PersonItem person = mPersonDBAccessor.getCachedPersonRef(member);

					if (i > 0) {
						defaultTitle = defaultTitle + ", ";
					}
					if (person.getDispName() == null || person.getDispName().equals(" "))
						defaultTitle = defaultTitle + person.getEmailAddr();
					else
						defaultTitle = defaultTitle + person.getDispName();
				}

				mIMRoom.setDefaultTitle(defaultTitle);
				// Input is switched on again here, since a room with no members has it disabled by
				// the branch below.
				mIbtnInputBarIcon.setEnabled(true);
				mIbtnInputBarAttach.setEnabled(true);
				mEtInputBarMessage.setEnabled(true);
				mBtnInputBarSend.setEnabled(true);
			}
			else
			{
				mIMRoom.setDefaultTitle(getString(R.string.text_imroom_no_chat_members));
				mIbtnInputBarAttach.setEnabled(false);
				mEtInputBarMessage.setEnabled(false);
				mBtnInputBarSend.setEnabled(false);
				this.hideAllInputMethod();
			}

			title = mIMRoom.getDefaultTitle();
		}

		if (numOfMember > 1)
			title += " (" + (mIMRoom.getNumOfMembers()+1) + ")";

		mTvTitle.setText(title);
		mTvMoreViewTitle.setText(title);

		if(!SynapseUtils.isFlavorname_eMC()){
			if(numOfMember == 0){
				mBtnCall.setVisibility(View.GONE);
			}
			else{
				mBtnCall.setVisibility(View.VISIBLE);
			}
		}
		else{
			mBtnCall.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears the status pool and rebuilds mMembers in place: the two leading rows, then the cached
	 * reference for each room member. Then it refreshes the drawer.
	 */
	private void updateMemberList()
	{
		if (mIMRoom == null) return;

		mPersonDBAccessor.clearStatusPool();

		mMembers.clear();
		mMembers.add(new PersonItem()); // dummy
		mMembers.add(mMyself);  // dummy
		for (Person member : mIMRoom.getMemberArray())
		{
			PersonItem person = mPersonDBAccessor.getCachedPersonRef(member);
			mMembers.add(person);
		}

		mMemberListAdapter.notifyDataSetChanged();
	}

	/**
	 * True when any picked item shares an email with someone already invited in this session. The
	 * inner break only ends the scan for that invited person.
	 */
	public boolean findDuplicatedNewMembers(ArrayList<PersonItem> personItems)
	{
		boolean found = false;

		for (Person newMember : mInvitedNewMembers)
		{
			for (PersonItem personItem : personItems)
			{
				if (personItem.getEmailAddr().equals(newMember.getEmailAddr()))
				{
					found = true;
					break;
				}
			}
		}

		return found;
	}

	public String getRoomID()
	{
		return mIMRoom == null ? null : mIMRoom.getRoomID();
	}

	/**
	 * The type derived from a file extension in the URI replaces the resolver's type whenever an
	 * extension is found, and can make it null for an unknown extension. The part before the last
	 * slash decides: "video/mp4" gives MEDIA_TYPE_VIDEO, and a null type or one without a slash
	 * gives MEDIA_TYPE_UNKNOWN.
	 */
	private int getMediaType(Uri uri) {
		ContentResolver cR = this.getContentResolver();

		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String type = cR.getType(uri);
		String mimeTypeMapExt = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		if(mimeTypeMapExt != null) {
			type = mime.getMimeTypeFromExtension(mimeTypeMapExt);
		}

		String tempType = null;
		{
			int index;
			if (type != null && (index = type.lastIndexOf("/")) > 0 && index < type.length()) {
				tempType = type.substring(0, index);
			}
		}

		if(tempType != null){
			if(tempType.equalsIgnoreCase("image"))
				return MEDIA_TYPE_IMAGE;
			else if(tempType.equalsIgnoreCase("video"))
				return MEDIA_TYPE_VIDEO;
			else if(tempType.equalsIgnoreCase("audio"))
				return MEDIA_TYPE_AUDIO;
			else
				return MEDIA_TYPE_UNKNOWN;
		}

		return MEDIA_TYPE_UNKNOWN;
	}

	/**
	 * Sends a picked document. All the work happens in onPostExecute on the main thread, so it can
	 * show toasts and dialogs directly.
	 */
	public class FileSendTask extends AsyncTask<String, Void, Void>
	{
		private int mReqCode;
		private Uri mFileUri;

		public FileSendTask(int reqCode, Uri fileUri)
		{
			this.mReqCode = reqCode;
			this.mFileUri = fileUri;
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public Void doInBackground(String... params)
		{
			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			// The size comes from the asset descriptor, which try-with-resources closes right
			// after. A file over MAX_ATTACHMENT_SIZE is refused with a toast; otherwise it is sent
			// as CONTENT_FILE with no preview and the content URI kept whole. An unknown length
			// (-1) passes the check. Any exception is only logged.
			ContentResolver cR = MainActivity.getInstance().getContentResolver();
			String fileName = IMRoomActivity.getFileName(cR, mFileUri);
			File file = new File(MainActivity.getInstance().getCacheDir(), fileName);
			Log.i(LOGTAG, "[FileSendTask.onPostExecute] fileName = " + fileName + " file.length = "+file.length());
			try {
				long inputFileSize;
				try (AssetFileDescriptor fileDescriptor = cR.openAssetFileDescriptor(mFileUri, "r")) {
					inputFileSize = fileDescriptor.getLength();
				}
				Log.i(LOGTAG, "[FileSendTask.onPostExecute] inputFileSize = " + inputFileSize);
				if(inputFileSize > MAX_ATTACHMENT_SIZE)
				{
					String errorString = "input File Size = " + inputFileSize + " : " + getString(R.string.toast_att_size_exceeds) + MAX_ATTACHMENT_SIZE_IN_MB + "MB)";
					Toast.makeText(IMRoomActivity.this, errorString, Toast.LENGTH_SHORT).show();
				}
				else if (!IMRoomActivity.this.sendAttachment(IMMsg.Type.CONTENT_FILE, null, mFileUri, null))
				{
					Dialog dlg = new AlertDialog.Builder(IMRoomActivity.this)
							.setTitle(getString(R.string.alert_imroom_title_send_msg_fail))
							.setMessage(getString(R.string.alert_imroom_msg_send_msg_fail))
							.setPositiveButton(getString(R.string.button_ok), null)
							.show();

					int txtid = dlg.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
					if (txtid != 0)
					{
						TextView txt = (TextView)dlg.findViewById(txtid);
						if (txt != null)
							txt.setTextColor(IMRoomActivity.this.getResources().getColor(R.color.mainAppColor));
					}

					txtid = dlg.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
					if (txtid != 0)
					{
						View divider = dlg.findViewById(txtid);
						if (divider != null)
							divider.setBackgroundColor(IMRoomActivity.this.getResources().getColor(R.color.mainAppColor));
					}
				}
			}
			catch (Exception e)
			{
				Log.e(LOGTAG, "readFile:" + e);
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Makes the preview bitmap in the background, then sends on the main thread. Codes 113 and 114
	 * are treated as video and 110 and 111 as images; any other code leaves the preview null and
	 * sends nothing.
	 */
	public class ThumbnailSendTask extends AsyncTask<String, Void, Void>
	{
		private int mReqCode;
		private String mFilePathName;
		private String mTranscodedPathName;
		private Bitmap mPreviewBitmap;


		public ThumbnailSendTask(int reqCode, String filePathName, String transcodedPathName)
		{
			this.mReqCode = reqCode;
			this.mFilePathName = filePathName;
			this.mTranscodedPathName = transcodedPathName;
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public Void doInBackground(String... params)
		{
			// A failing thumbnail is swallowed and the send goes on with a null preview, which
			// sendAttachment handles by skipping the preview.
			try
			{
				// 동영상
				if (mReqCode == 113 || mReqCode == 114)
				{
					mPreviewBitmap = ThumbnailUtils.createVideoThumbnail(mFilePathName, MediaStore.Images.Thumbnails.MICRO_KIND);
				}
				else if (mReqCode == 110 || mReqCode == 111)// 사진
				{
					mPreviewBitmap = ImageUtils.createPreviewBitmapFromImageFile(mFilePathName, IMMsg.PREVIEW_IMAGE_MAX_WIDTH, IMMsg.PREVIEW_IMAGE_MAX_HEIGHT);
				}
			}
			catch (Exception e)
			{
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			// Code 110 may attach a smaller copy. Photo size setting 0 caps at 640 px and 1 at
			// 1280 px; any other value sends only the original. Example: setting 0 and a 3000x2000
			// photo produce a copy fitted into 640x640, written as JPEG at quality 100 to a temp
			// URI and passed as the transformed attachment.
			if (mReqCode == 110) // 카메라 사진
			{
				File file = new File(mFilePathName);

				// 설정된 사진 크기를 넘으면 축소한 사본을 함께 보낸다.
				int maxSize = 0;
				int photoSizeType = SnailPhoneManager.getInstance().config.getAppSettingsParser().getInt8("chatting", "att_photo_size.i8");
				if (photoSizeType == 0)
					maxSize = 640;
				else if (photoSizeType == 1)
					maxSize = 1280;

				try
				{
					Uri xformUri = null;

					if (maxSize != 0)
					{
						BitmapFactory.Options options = ImageUtils.getBitmapOptionsFromImageFile(mFilePathName);
						// Only photos larger than the cap on either side are copied. Example:
						// 600x400 with a 640 cap sends the original alone.
						if (options.outWidth > maxSize || options.outHeight > maxSize)
						{
							Bitmap resizedBitmap = ImageUtils.createResizedBitmapFromImageFile(mFilePathName, maxSize, maxSize);
							xformUri = SynapseUtils.genTempXFormImageURL();
							File xformFile = new File(xformUri.getPath());
							xformFile.createNewFile();
							FileOutputStream outputStream = new FileOutputStream(xformFile);
							resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
							outputStream.close();
						}
					}

					// The original file is always the attachment; xformUri stays null unless a
					// copy was made.
					if (!IMRoomActivity.this.sendAttachment(IMMsg.Type.CONTENT_IMAGE, mPreviewBitmap, Uri.fromFile(file), xformUri))
					{
						Dialog dlg = new AlertDialog.Builder(IMRoomActivity.this).setTitle(getString(R.string.alert_imroom_title_send_msg_fail)).setMessage(getString(R.string.alert_imroom_msg_send_msg_fail)).setPositiveButton(getString(R.string.button_ok), null)
								.show();
						int txtid = dlg.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
						if (txtid != 0)
						{
							TextView txt = (TextView)dlg.findViewById(txtid);
							if (txt != null)
								txt.setTextColor(getResources().getColor(R.color.mainAppColor));
						}

						txtid = dlg.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
						if (txtid != 0)
						{
							View divider = dlg.findViewById(txtid);
							if (divider != null)
								divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
						}
					}
				}
				catch (Exception e)
				{
					// Any failure while resizing or sending shows the same send-failure dialog as
					// a refused send.
					e.printStackTrace();

					AlertDialog dialog = new AlertDialog.Builder(IMRoomActivity.this).setTitle(getString(R.string.alert_imroom_title_send_msg_fail)).setMessage(getString(R.string.alert_imroom_msg_send_msg_fail)).setPositiveButton(getString(R.string.button_ok), null)
							.show();
					final int AlertTitleId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
					if (AlertTitleId != 0)
					{
						final TextView titleTextView = (TextView)dialog.findViewById(AlertTitleId);

						if (titleTextView != null)
							titleTextView.setTextColor(getResources().getColor(R.color.mainAppColor));
					}

					final int DividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
					if (DividerId != 0)
					{
						final View titleDivider = dialog.findViewById(DividerId);

						if (titleDivider != null)
							titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
					}
				}
			}
			else if (mReqCode == 111) // 앨범 사진
			{
				// Album photos use the picker's transcoded path as the transformed copy only when
				// that path differs from the original.
				File file = new File(mFilePathName);
				Uri outFile = null;

				if(this.mTranscodedPathName != null && !mFilePathName.equals(mTranscodedPathName)) {
					outFile = Uri.fromFile(new File(this.mTranscodedPathName));
				}
				if (!IMRoomActivity.this.sendAttachment(IMMsg.Type.CONTENT_IMAGE, mPreviewBitmap, Uri.fromFile(file), outFile))
				{
					AlertDialog dialog = new AlertDialog.Builder(IMRoomActivity.this).setTitle(getString(R.string.alert_imroom_title_send_msg_fail)).setMessage(getString(R.string.alert_imroom_msg_send_msg_fail)).setPositiveButton(getString(R.string.button_ok), null)
							.show();
					final int AlertTitleId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
					if (AlertTitleId != 0)
					{
						final TextView titleTextView = (TextView)dialog.findViewById(AlertTitleId);

						if (titleTextView != null)
							titleTextView.setTextColor(getResources().getColor(R.color.mainAppColor));
					}

					final int DividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
					if (DividerId != 0)
					{
						final View titleDivider = dialog.findViewById(DividerId);

						if (titleDivider != null)
							titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
					}
				}
			}
			else if (mReqCode == 113 || mReqCode == 114) // 동영상
			{
				// Videos over MAX_ATTACHMENT_SIZE are refused with a toast before any row is
				// added.
				File file = new File(mFilePathName);
				if(file.length() > MAX_ATTACHMENT_SIZE)
				{
					String errorString = getString(R.string.toast_att_size_exceeds) + MAX_ATTACHMENT_SIZE_IN_MB + "MB)";
					Toast.makeText(IMRoomActivity.this, errorString, Toast.LENGTH_SHORT).show();
				}
				else if (!IMRoomActivity.this.sendAttachment(IMMsg.Type.CONTENT_VIDEO, mPreviewBitmap, Uri.fromFile(file), null)) {
					AlertDialog dialog = new AlertDialog.Builder(IMRoomActivity.this).setTitle(getString(R.string.alert_imroom_title_send_msg_fail)).setMessage(getString(R.string.alert_imroom_msg_send_msg_fail)).setPositiveButton(getString(R.string.button_ok), null).show();
					final int AlertTitleId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
					if (AlertTitleId != 0) {
						final TextView titleTextView = (TextView) dialog.findViewById(AlertTitleId);

						if (titleTextView != null)
							titleTextView.setTextColor(getResources().getColor(R.color.mainAppColor));
					}

					final int DividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
					if (DividerId != 0) {
						final View titleDivider = dialog.findViewById(DividerId);

						if (titleDivider != null)
							titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
					}
				}
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Draws overlayBitmap centered over a copy of baseBitmap, with the base's size and config; it
	 * returns null if either is null. Example: a 100x80 base and a 20x20 overlay give a
	 * translation of (40, 30).
	 */
	private Bitmap compositeBitmap(Bitmap baseBitmap, Bitmap overlayBitmap) {
		if(baseBitmap == null|| overlayBitmap == null)
			return null;
		Bitmap resultBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), baseBitmap.getConfig());
		Canvas canvas = new Canvas(resultBitmap);
		Matrix matrix = new Matrix();

		canvas.drawBitmap(baseBitmap, matrix, null);

		matrix.setTranslate(baseBitmap.getWidth() / 2 - overlayBitmap.getWidth() / 2,
				baseBitmap.getHeight() / 2 - overlayBitmap.getHeight() / 2);
		canvas.drawBitmap(overlayBitmap, matrix, null);
		return resultBitmap;
	}

	/**
	 * Display name of a content URI, taken from the provider's first row. It is null when the
	 * query gives no row or no display-name column.
	 */
	private static String getFileName(ContentResolver cR, Uri fileUri) {
		String fileName = null;
		Cursor returnCursor =
				cR.query(fileUri, null, null, null, null);
		if (returnCursor != null && returnCursor.moveToFirst()) {

			int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			if(nameIndex != -1)
				fileName = returnCursor.getString(nameIndex);
			returnCursor.close();
		}
		return fileName;
	}

	/**
	 * Builds a local outgoing row and hands it to requestSendingMessage. It returns false only
	 * when there is no room; failures of the request itself show on the row. An image or video
	 * with a preview stores a JPEG preview through the accessor and records the preview's size.
	 */
	private boolean sendAttachment(IMMsg.Type msgType, Bitmap previewImage, Uri attURI, Uri attXFormURI)
	{
		if (mIMRoom == null) return false;

		IMMsg sendingIMMsg = new IMMsg();
		sendingIMMsg.setTalker(mMyself);
		sendingIMMsg.setMine(true);
		sendingIMMsg.setType(msgType);

		String attIdentifier = mIMDBAccessor.genAttIdentifier(mMyself);
		sendingIMMsg.setAttIdentifier(attIdentifier);

		if(previewImage != null && (msgType == IMMsg.Type.CONTENT_IMAGE || msgType == IMMsg.Type.CONTENT_VIDEO)) {
			String attPreviewURI = mIMDBAccessor.insertAttPreview(mIMRoom.getRoomID(), attIdentifier, ImageUtils.encodeToJPEG(previewImage, IMMsg.PREVIEW_JPEG_QUALITY));
			sendingIMMsg.setAttPreviewLocalURIString(attPreviewURI);
			sendingIMMsg.setAPR(new IMMsg.Res(previewImage.getWidth(), previewImage.getHeight()));
		}

		// Content URIs for files are kept whole, with the display name as the message text; all
		// other URIs are stored by path.
		if (msgType == IMMsg.Type.CONTENT_FILE && attURI.getScheme().equals(ContentResolver.SCHEME_CONTENT))
		{
			sendingIMMsg.setAttLocalURIString(attURI.toString());
			Log.i(LOGTAG, "[sendAttachment] msgType = "+ msgType +" uri.toString() = "+ attURI.toString());
			ContentResolver cR = MainActivity.getInstance().getContentResolver();
			sendingIMMsg.setText(getFileName(cR, attURI));
		}
		else {
			sendingIMMsg.setAttLocalURIString(attURI.getPath());
			Log.i(LOGTAG, "[sendAttachment] msgType = "+ msgType +" uri.getPath() = "+ attURI.getPath());
		}

		if(attXFormURI != null)
			sendingIMMsg.setXFormAttLocalURIString(attXFormURI.getPath());

		// The unread count starts at getNumOfMembers, the count that updateTitle raises by one to
		// include the user.
		sendingIMMsg.setUnreadCount(mIMRoom.getNumOfMembers());
		sendingIMMsg.setIMRoom(mIMRoom);

		// Each local send first lets the adapter add a date row if the day has changed, then adds
		// the message, redraws, and scrolls smoothly to the end before the request goes out.
		mIMMsgListAdapter.putDateIMMsgIfDateChanged();
		mIMMsgListAdapter.putIMMsg(sendingIMMsg);
		mIMMsgListAdapter.notifyDataSetChanged();
		scrollListViewToBottomSmoothly();

		Log.i(LOGTAG, "[sendAttachment] --> requestSendingMessage()" );
		requestSendingMessage(sendingIMMsg);
		return true;
	}

	private void sendContact(PersonItem personItem)
	{
		if (mIMRoom == null) return;

		IMMsg sendIMMsg = new IMMsg();
		sendIMMsg.setTalker(mMyself);
		sendIMMsg.setMine(true);
		sendIMMsg.setType(IMMsg.Type.CONTENT_CONTACT);
		sendIMMsg.setAttContact(personItem);
		sendIMMsg.setUnreadCount(mIMRoom.getNumOfMembers());
		sendIMMsg.setIMRoom(mIMRoom);

		mIMMsgListAdapter.putDateIMMsgIfDateChanged();
		mIMMsgListAdapter.putIMMsg(sendIMMsg);
		mIMMsgListAdapter.notifyDataSetChanged();
		scrollListViewToBottomSmoothly();
		requestSendingMessage(sendIMMsg);
	}

	/**
	 * An empty list sends nothing. The invite row starts with an unread count of 0. When
	 * onSendMsgSuccess reports it, the invited people are added to the room and the member list
	 * and title refresh.
	 */
	private void sendInvite(ArrayList<Person> members)
	{
		if (mIMRoom == null) return;

		if(members.size()>0) {
			IMMsg invitingMsg = new IMMsg();
			invitingMsg.setTalker(mMyself);
			invitingMsg.setMine(true);
			invitingMsg.setInvitedMembers(members);
			invitingMsg.setType(IMMsg.Type.SIGNAL_JOIN);
			makeJoinText(invitingMsg);
			invitingMsg.setUnreadCount(0);
			invitingMsg.setIMRoom(mIMRoom);

			mIMMsgListAdapter.putDateIMMsgIfDateChanged();
			mIMMsgListAdapter.putIMMsg(invitingMsg);
			mIMMsgListAdapter.notifyDataSetChanged();
			scrollListViewToBottomSmoothly();
			requestInviting(invitingMsg);
		}
	}

	private void requestInviting(IMMsg invitingMsg) {
		if (mIMRoom == null) return;

		if(!mIMDBAccessor.requestInvite(mIMRoom.getRoomID(), invitingMsg))
		{
			invitingMsg.setTransferState(IMMsg.TransferState.FAILURE);
			mIMMsgListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Text over 4096 bytes in the platform default charset is refused with a toast and stays in
	 * the field. Example: 1400 Korean syllables are 4200 bytes in UTF-8, so they are refused.
	 * Otherwise the field is cleared, and a selected icon-pool item puts its keyword before the
	 * text, or replaces blank text, and closes the preview.
	 */
	private void sendText(CharSequence text)
	{
		if (mIMRoom == null) return;
		// 메시지는 바이트 길이 기준 4096 바이트로 제한
		int byteLimit = 4096;
		String strTmp = text.toString();
		if(strTmp.getBytes().length > byteLimit) {
			Toast.makeText(IMRoomActivity.this, "보낼 수 있는 메시지 용량(" + byteLimit + " 바이트)을 초과하였습니다. 현재 메시지 용량은 " + strTmp.getBytes().length + " 입니다.", Toast.LENGTH_SHORT).show();
			return;
		}

		mEtInputBarMessage.setText("");

		//Menu Convert
		if (mIconPool.isIsMenuItemSelected()) {
			if (text.toString().trim().length() > 0) {
				text = mIconPool.getMenuKeywordResMsg() + text;
			} else {
				text = mIconPool.getMenuKeywordResMsg();
			}
			dismissContentPreview();
		}

		IMMsg sendIMMsg = new IMMsg();
		sendIMMsg.setTalker(mMyself);
		sendIMMsg.setMine(true);
		sendIMMsg.setType(IMMsg.Type.CONTENT_TEXT);
		// Emoticon keywords in the text become image spans before the row is shown.
		sendIMMsg.setText(mIconPool.convertTextToImage(text));
		Log.i(LOGTAG, "[IMRoomActivity.sendText] >>>>  imMsg.setUnreadCount : "+mIMRoom.getNumOfMembers() );
		sendIMMsg.setUnreadCount(mIMRoom.getNumOfMembers());
		sendIMMsg.setIMRoom(mIMRoom);

		mIMMsgListAdapter.putDateIMMsgIfDateChanged();
		mIMMsgListAdapter.putIMMsg(sendIMMsg);
		mIMMsgListAdapter.notifyDataSetChanged();
		scrollListViewToBottomSmoothly();
		requestSendingMessage(sendIMMsg);
	}

	/**
	 * A new room's request carries the member list, and once the accessor accepts it mIsNewRoom
	 * turns false, so later sends go without it. A refused request marks the row FAILURE, which
	 * makes the resend dialog available.
	 */
	private void requestSendingMessage(IMMsg sendIMMsg) {
		if (mIMRoom == null) return;

		// 메시지 전송을 요청할 때, 신규 방에 대한 전송인지 여부에 따라 수신자 목록과 함께 요청하느냐 여부가 달라진다.
		if (mIsNewRoom)
		{
			Log.i(LOGTAG, "[requestSendingMessage] >>>> mIsNewRoom > mIMRoom.getMemberArray(): "+mIMRoom.getMemberArray());
			if (!mIMDBAccessor.requestSendingMessage(mIMRoom.getRoomID(), sendIMMsg, mIMRoom.getMemberArray()))
			{
				sendIMMsg.setTransferState(IMMsg.TransferState.FAILURE);
				mIMMsgListAdapter.notifyDataSetChanged();
			}
			else
				mIsNewRoom = false;
		}
		else
		{
			if (!mIMDBAccessor.requestSendingMessage(mIMRoom.getRoomID(), sendIMMsg, null))
			{
				sendIMMsg.setTransferState(IMMsg.TransferState.FAILURE);
				mIMMsgListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Callers include accessor callbacks, so the selection is posted to the UI thread. Passing
	 * Integer.MAX_VALUE asks for the last row.
	 */
	private void scrollListViewToBottom()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				mLvIMMsg.setSelection(Integer.MAX_VALUE);
				mLvIMMsg.setSelection(Integer.MAX_VALUE);
			}
		});
	}

	private void scrollListViewToBottomSmoothly()
	{
		// Smooth variant, used after local sends.
		mLvIMMsg.smoothScrollToPosition(Integer.MAX_VALUE);
	}

	/**
	 * Hides the preview strip and drops the icon pool's selection, so the next send carries no
	 * keyword.
	 */
	private void dismissContentPreview()
	{
		mGmvSticonPreview.setPressed(true);
		mRlPreviewArea.setVisibility(View.GONE);
		mIconPool.resetMenuItem();
	}

	/**
	 * Result -1 is Activity.RESULT_OK, used for the camera, pickers and document chooser. The
	 * viewer and contact screens answer with their own codes, 2 and 1.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case ReqCode.PHOTOVIEW_ACTIVITY:
			{
				// The viewer reports a new local path for a message index. -3 is the fallback when
				// the extra is absent, and a message not found in the adapter is ignored.
				if (resultCode == 2)
				{
					int msgIndex = data.getIntExtra("com.melridex.synapse.IM.Msg.Index", -3);

					String msgLocalURIString = data.getStringExtra("com.melridex.synapse.IM.Msg.AttLocalURIString");
					IMMsg findMsg = mIMMsgListAdapter.getIMMsgByMsgIdx(msgIndex);

					if(findMsg != null)
						findMsg.setAttLocalURIString(msgLocalURIString);
				}
			}
			break;

			case ReqCode.VIDEOVIEW_ACTIVITY:
			{
				if (resultCode == 1)
				{
					int msgIndex = data.getIntExtra("com.melridex.synapse.IM.Msg.Index", -3);
					String msgLocalURIString = data.getStringExtra("com.melridex.synapse.IM.Msg.AttLocalURIString");

					IMMsg findMsg = mIMMsgListAdapter.getIMMsgByMsgIdx(msgIndex);

					if(findMsg != null)
						findMsg.setAttLocalURIString(msgLocalURIString);
				}
			}
			break;

			case ReqCode.CONTACTSELECT_ACTIVITY_FOR_IM_INVITE:
			{
				if (resultCode == 1)
				{
					mDrawerLayout.closeDrawers();
					final ArrayList<PersonItem> personItems = (ArrayList<PersonItem>) data.getSerializableExtra("com.melridex.synapse.PersonItemArray");

					// A created room invites through a join message. A room not yet created just
					// adds each picked person to its members and refreshes the title, so they go
					// out with the first send.
					if(mIsRoomCreatedSuccessfully) {
						final ArrayList<Person> members = new ArrayList<Person>();
						for(PersonItem p : personItems){
							members.add(new Person(p));
						}
						sendInvite(members);
					} else {
						for (PersonItem personItem : personItems) {
							mIMRoom.addMember(mPersonDBAccessor.requestPerson(1010, 0, 0, personItem.getEmailAddr(), personItem.getDomain(), false/* isSyncNeeded */, false/* isThumbnailIncluded */));
							updateTitle();
						}
					}
				}
			}
			break;

			case ReqCode.CONTACTSELECT_ACTIVITY_FOR_IM_CONTACT:
			{
				if (resultCode == 1)
				{
					final ArrayList<PersonItem> personItems = (ArrayList<PersonItem>) data.getSerializableExtra("com.melridex.synapse.PersonItemArray");
					for(PersonItem personItem : personItems){
						sendContact(personItem);
					}
				}
			}
			break;

			case ReqCode.CAPT_PHOTO:
			case ReqCode.CAPT_MOVIE:
			{
				if (resultCode == -1)
				{
					// Tells the media scanner about the captured file, then the preview-and-send
					// task runs on the same path.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(MediaPickerDefinition.outputFilePath))));
					new ThumbnailSendTask(requestCode, MediaPickerDefinition.outputFilePath, null).execute();
				}
			}
			break;

			case ReqCode.PICK_PHOTO:
			{
				if (resultCode == -1)
				{
					// Picked photo paths and transcoded paths arrive as parallel arrays matched by
					// position. One task runs per photo, and each is sent as its own message.
					String mediaPathArr[] = data.getStringArrayExtra("mediaPath");
					String transcodePath[] = data.getStringArrayExtra("transcodedPath");
					for(String mediaPath : mediaPathArr) {
						Log.i("[onActivityResult] MediaPicker-MP", mediaPath);
					}
					for(String transcodedPath : transcodePath) {
						Log.i("[onActivityResult] MediaPicker-TMP", transcodedPath);
					}
					int index = 0;
					for (String mediaPath : mediaPathArr) {
						new ThumbnailSendTask(requestCode, mediaPath, transcodePath[index++]).execute();
					}
				}
			}
			break;

			case ReqCode.PICK_MOVIE:
			{
				if(resultCode == -1)
				{
					String mediaPathArr[] = data.getStringArrayExtra("mediaPath");
					for(String mediaPath : mediaPathArr) {
						Log.i("[onActivityResult] MediaPicker - MediaPath", mediaPath);
					}
					for(String mediaPath : mediaPathArr)
						new ThumbnailSendTask(requestCode, mediaPath, null).execute();
				}
			}
			break;

			case ReqCode.PICK_FILE:
			{
				if (resultCode == -1 && data != null)
				{
					Uri fileUri = data.getData();
					Log.i(LOGTAG, "file picking has succeeded. : type = "+ data.getType()+" : fileUri = "+ fileUri);
					FileSendTask fileSendTask = new FileSendTask(requestCode, fileUri);
					fileSendTask.execute();
				}
			}
			break;

			case ReqCode.PICK_FILE2:
			{
				if (resultCode == -1 && data != null) {

					Uri fileUri = data.getData();
					Log.i(LOGTAG, "file picking has succeeded. : type = " + data.getType() + " : fileUri = " + fileUri);
					ContentResolver cR = MainActivity.getInstance().getContentResolver();
					try {
						//read the file size
						InputStream is = cR.openInputStream(fileUri);
						int size = is.available();

						//read the file
						BufferedInputStream bis = new BufferedInputStream(is);
						byte[] stringInBytes = new byte[size];
						bis.read(stringInBytes);

						//get the file information
						String str = fileUri.toString();
						Log.d(LOGTAG, "fileUri.getPath() = " + fileUri.getPath());
						Log.d(LOGTAG, "fileUri.toString() = " + str);
						Log.d(LOGTAG, "getFileName() = " + getFileName(cR, fileUri));
						Log.d(LOGTAG, "ext uri = " + MediaStore.Files.getContentUri("external"));
					} catch (Exception e) {
						Log.e(LOGTAG, "Error in readFile :" + e);
					}

				}
			}
			break;

		} // switch
	}

	/**
	 * Only results for this room count. An index of at most 2 marks the room as created and has
	 * the fragment load it. On the UI thread, the row with this transaction id gets the server
	 * time in seconds (5 becomes 5000 ms) and state DONE. Members from an invite are added to the
	 * room, and the row is placed again by index when the server index differs.
	 */
	@Override
	public void onSendMsgSuccess(final String rid, final long tid, final int msgIdx, final long time)
	{
		if (mIMRoom == null) return;

		if (mIMRoom.getRoomID().equals(rid))
		{
			if(msgIdx <= 2) {
				mIsRoomCreatedSuccessfully = true;

				// 임시방이 진짜 방으로 변경되는 시점의 처리 mIMFragment를 업데이트한다.
				mIMFragment.loadIMRoom(rid);
			}

			runOnUiThread(new Runnable()
			{
				public void run() {
					IMMsg doneIMMsg = mIMMsgListAdapter.getIMMsgByTID(tid);

					if (doneIMMsg != null)
					{
						doneIMMsg.setTime(new Date(time*1000L));
						doneIMMsg.setTransferState(IMMsg.TransferState.DONE);
						if(doneIMMsg.getInvitedMembers()!=null){
							for(Person p : doneIMMsg.getInvitedMembers()){
								mIMRoom.addMember(mPersonDBAccessor.requestPerson(1010, 0, 0, p.getEmailAddr(), p.getDomain(), false, false));
							}
							updateMemberList();
							updateTitle();
						}

						int mIndex = doneIMMsg.getIndex();
						if (mIndex != msgIdx)
						{
							doneIMMsg.setIndex(msgIdx);
							mIMMsgListAdapter.putIMMsgOrderedByIdx(doneIMMsg);
						}

						mIMMsgListAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	/**
	 * An unconfirmed room goes back to new, so the next send carries members again. Reason value
	 * 24 removes the row and its interim copy and shows a dialog whose OK closes the screen when
	 * one member remains. Any other reason marks the row FAILURE.
	 */
	@Override
	public void onSendMsgFailure(final String rid, final long tid, final SnailPhoneEngine.ErrorType errorType, final SnailPhoneEngine.ReasonType reasonType, final String details)
	{
		Log.i(LOGTAG, String.format("[onSendMsgFailure] >>>> onSendMsgFailure >>> errorType: %d, reasonType: %d, details: %s", errorType.value(), reasonType.value(), details));
		if (mIMRoom == null) return;
		if (mIMRoom.getRoomID().equals(rid))
		{
			if (!mIsRoomCreatedSuccessfully)
				mIsNewRoom = true;
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					IMMsg failIMMsg = mIMMsgListAdapter.getIMMsgByTID(tid);

					// 다른 멤버가 이미 초대한 멤버를 중복 초대한 경우
					if (reasonType.value() == 24)
					{
						mIMDBAccessor.deleteInterimMsgWithTID(tid, false);

						mIMMsgListAdapter.remove(failIMMsg);

						Dialog dlg = new AlertDialog.Builder(IMRoomActivity.this).setTitle("초대 실패").setMessage("초대를 할 수 없습니다. 다른 멤버가 중복된 멤버를 초대하였습니다.").setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								if(mIMRoom.getNumOfMembers() == 1){
									finish();
								}
							}
						}).show();

						int txtid = dlg.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
						if (txtid != 0)
						{
							TextView txt = (TextView)dlg.findViewById(txtid);
							if (txt != null)
								txt.setTextColor(IMRoomActivity.this.getResources().getColor(R.color.mainAppColor));
						}

						txtid = dlg.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
						if (txtid != 0)
						{
							View divider = dlg.findViewById(txtid);
							if (divider != null)
								divider.setBackgroundColor(IMRoomActivity.this.getResources().getColor(R.color.mainAppColor));
						}
					}
					else
					{
						if (failIMMsg != null)
						{
							failIMMsg.setTransferState(IMMsg.TransferState.FAILURE);
							mIMMsgListAdapter.notifyDataSetChanged();
						}
					}
				}
			});
		}
	}

	@Override
	public void onExitRoomSuccess(String rid) {
	}

	@Override
	public void onExitRoomFailure(String rid) {
	}

	/**
	 * Only id 0 with a positive count loads anything. It loads that many messages, unconfirmed
	 * only, with the received flag set and the merge done on the UI thread. It also feeds the
	 * loading dialog's heartbeat while its timer runs.
	 */
	@Override
	public void onLatestMsgsPrepared(long id, int offset, String rid)
	{
		Log.i(LOGTAG, "[onLatestMsgsPrepared] rid = "+rid + " numOfNewMsgs = "+ offset);

		if ((id == 0) && (offset > 0))
		{
			if (mLoadingMsgsTimer != null)
				mIsLoadingMsgsWhenOnCreated = true;

			this.loadIMMsgs(true, null, true, false, offset, true);
		}
	}

	@Override
	public void onLatestMsgsFailure(long id, SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String rid)
	{
	}

	@Override
	public void onProgressForSendMsg(String rid, long tid, long currentByte, long totalByte)
	{
	}

	@Override
	public void onProgressForRecvMsgs(long current, long total, long extra)
	{
	}


	/**
	 * Parses the reported range and updates unread counts through the adapter, redrawing only when
	 * the adapter reports a change.
	 */
	@Override
	public void onReadSuccess(final String rid, final String range)
	{
		if(mIMRoom == null) return;
		if (mIMRoom.getRoomID().equals(rid))
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					IMDBHelper.Range r = mIMDBAccessor.parseRangeText(range);
					if (mIMMsgListAdapter.updateUnreadUserCount(r))
						mIMMsgListAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onReadFailure(String rid, String range)
	{
		if(mIMRoom == null) return;
		if (mIMRoom.getRoomID().equals(rid))
		{
		}
	}

	/**
	 * Returns false when the message is for this room and the screen is active, and also in
	 * room-list mode. It returns true when the message is for another room or this screen is
	 * paused or locked.
	 */
	@Override
	public boolean onNotifReceived(String rid)
	{
		if (mIMRoom == null)
			return false;

		if (!rid.equals(mIMRoom.getRoomID()) || !isActiveState())
			return true;

		return false;
	}


	/**
	 * First load for a room. It sets the room's interim messages to state 0, reads back the
	 * interim messages the accessor returns, and loads the newest page in split mode with them
	 * appended as failed rows. Then it builds the media list from the room's media messages,
	 * updates the fragment's copy of the room, and requests each member's record with thumbnail.
	 */
	private void loadIMMsgs()
	{
		if (mIMRoom == null) return;

		mIMDBAccessor.updateAllInterimMsgsStateForRType(mIMRoom.getRoomID(), 0);

		ArrayList<IMMsg> unconfirmedIMMsgs = mIMDBAccessor.getInterimIMMsgsWithoutRType(mIMRoom);

		this.loadIMMsgs(false, unconfirmedIMMsgs, false, true, SPLIT_MSG_COUNT, false);

		mIMMsgListAdapter.buildMediaList(mIMDBAccessor.getMediaMsgs(mIMRoom));

		mIMFragment.updateRoom(mIMRoom);
		int size = mIMRoom.getNumOfMembers();
		if(size > 0 ) {
			for (int i = 0; i < size; i++) {
				PersonItem m = mIMRoom.getMember(i);
				mPersonDBAccessor.requestPerson(1010, 0, 0, m.getEmailAddr(), m.getDomain(), false, true);
			}
		}
	}

	/**
	 * Reads a page from the database on the calling thread and stores its size in
	 * mLoadedRawMsgCount. The page and failed interim rows are merged on the UI thread when
	 * isFMessage is true and inline otherwise. A read receipt then goes out if the screen is
	 * active, or is held for onResume. A null page returns early and sends no receipt.
	 */
	private void loadIMMsgs(boolean onlyUnconfirmedMsg, ArrayList<IMMsg> failedIMMsgs, boolean isFMessage, boolean splitMode, int splitMsgCount, boolean rcvMsgFlag)
	{
		if (mIMRoom == null) return;
		final boolean onlyUnconfirmedIMMsg = onlyUnconfirmedMsg;
		mSplitMode = splitMode;
		final ArrayList<IMMsg> failedInterimIMMsgs = failedIMMsgs;
		final ArrayList<IMMsg> rawIMMsgs = mIMDBAccessor.getPartialIMMsgs(mIMRoom, onlyUnconfirmedIMMsg, mSplitMode, splitMsgCount);
		final boolean recvMsgFlag = rcvMsgFlag;
		if (rawIMMsgs == null) return;

		mLoadedRawMsgCount = rawIMMsgs.size();
		if (isFMessage)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					processIMMsgs(onlyUnconfirmedIMMsg, rawIMMsgs,recvMsgFlag);

					processFailedInterimIMMsgs(failedInterimIMMsgs);

					if (isActiveState())
						mIMDBAccessor.requestSendingReadWithInterimMsgs(mIMRoom.getRoomID());
					else
						mIsSendingReadPended = true;
				}
			});
		}
		else
		{
			processIMMsgs(onlyUnconfirmedIMMsg, rawIMMsgs,recvMsgFlag);

			processFailedInterimIMMsgs(failedInterimIMMsgs);

			if (isActiveState())
				mIMDBAccessor.requestSendingReadWithInterimMsgs(mIMRoom.getRoomID());
			else
				mIsSendingReadPended = true;
		}
	}

	/**
	 * Runs only in split mode with an accessor page count above 0. It compares the last date row
	 * added by this load with the first date row kept from the previous load, using local day
	 * numbers (ms + offset) / 86,400,000. When they match, the earlier row is removed so that day
	 * has one header. Example: offset 0, 90,000,000 ms and 100,000,000 ms are both day 1.
	 */
	private void removeDateOverlap() {
		if (!mSplitMode || mIMDBAccessor.getDbMsgsLimitPage() <= 0)
			return;
		if(mDateIMMsgs.size() < 1)
			return;
		IMMsg topmsgTemp = mDateIMMsgs.get(mDateIMMsgs.size() - 1);

		int timeOffset = SynapseUtils.getTimeOffset();

		int newDay = mCompDateIMMsg == null ? 0 : (int)((mCompDateIMMsg.getTime().getTime()+timeOffset) / 1000 / 60 / 60 / 24);
		int oldDay = (int)((topmsgTemp.getTime().getTime()+timeOffset) / 1000 / 60 / 60 / 24);
		if(newDay == oldDay){
			mIMMsgs.remove(mCompDateIMMsg);
		}
		mCompDateIMMsg = mDateIMMsgs.get(0);
		mDateIMMsgs.clear();
	}

	/**
	 * When interpretIMMsgs produced anything, this removes date overlap, merges the rows and read
	 * ranges into the adapter by index, and rebuilds the media list for non-split loads. It then
	 * scrolls to the bottom, or shows the new-message label for a received page. The member list,
	 * title and mSplitMsgOffset refresh even for an empty page, which sets the offset to 0.
	 */
	private void processIMMsgs(boolean onlyUnconfirmedIMMsg, ArrayList<IMMsg> rawIMMsgs,boolean rcvMsgFlag)
	{
		ArrayList<IMMsg> sortedIMMsgs = new ArrayList<IMMsg>();
		ArrayList<IMDBHelper.Range> readUserRanges = new ArrayList<IMDBHelper.Range>();

		if (interpretIMMsgs(rawIMMsgs, onlyUnconfirmedIMMsg, sortedIMMsgs, readUserRanges,rcvMsgFlag))
		{
			removeDateOverlap();
			mIMMsgListAdapter.putIMMsgsOrderedByIdxAndUpdateUnreadUserCount(sortedIMMsgs, readUserRanges,mSplitMode);
			mIMMsgListAdapter.notifyDataSetChanged();

			if(!mSplitMode) {
				mIMMsgListAdapter.buildMediaList(sortedIMMsgs);
			}

			Log.i(LOGTAG, "[processIMMsgs] >> mIsScrollPositionBottom: " + mIsScrollPositionBottom);

			if (mIsScrollPositionBottom) {
				new Handler().postDelayed(

						new Runnable() {
							public void run() {
								scrollListViewToBottom();
							}
						}, 1);
			}
			// 스크롤이 하단이 아닐 때 메시지가 수신되면 new Message 표시를 띄운다.
			else if (rawIMMsgs != null && rcvMsgFlag) {

				// 수신 메시지가 읽음표시일 경우 띄우지 않는다.
				if (rawIMMsgs.get(0).getType() != IMMsg.Type.SIGNAL_READ) {
					// Only the first raw message's type is checked.
					mTvNewMsgAlram.setVisibility(View.VISIBLE);
				}
			}
		}
		// 멤버 UI를 업데이트 한다.
		updateMemberList();
		updateTitle();
		mSplitMsgOffset = sortedIMMsgs.size();
	}

	/**
	 * Appends interim rows not yet confirmed, rebuilding the text of join rows, each behind a date
	 * row when the day changed. The list stays at the bottom only if it was there before the
	 * additions.
	 */
	private void processFailedInterimIMMsgs(ArrayList<IMMsg> failedInterimIMMsgs)
	{
		if (failedInterimIMMsgs != null)
		{
			if (failedInterimIMMsgs.size() > 0)
			{
				boolean wasLastIMMsgReached = (mLvIMMsg.getLastVisiblePosition() == mIMMsgListAdapter.getCount() - 1);

				for (IMMsg failedIMMsg : failedInterimIMMsgs)
				{
					if(failedIMMsg.getType() == IMMsg.Type.SIGNAL_JOIN){
						makeJoinText(failedIMMsg);
					}
					mIMMsgListAdapter.putDateIMMsgIfDateChanged();
					mIMMsgListAdapter.putIMMsg(failedIMMsg);
				}

				mIMMsgListAdapter.notifyDataSetChanged();

				if (wasLastIMMsgReached)
					scrollListViewToBottom();
			}
		}
	}

	/**
	 * Builds an invite text: talker name, the invite_1 string, each invitee followed by a
	 * separator, then invite_2. All but the last two take and_4, the second to last takes and_1,
	 * and the last takes and_2. Example with A, B, C: A+and_4, B+and_1, C+and_2. The row is not
	 * put in mJoinRows, so person look-ups do not rebuild it.
	 */
	private void makeJoinText(IMMsg invitingMsg) {
		int index = 0;
		int size = invitingMsg.getInvitedMembers().size();
		String msgText = invitingMsg.getTalker().getDispName() + getString(R.string.text_imroom_invite_1);
		for(Person p : invitingMsg.getInvitedMembers()){
			if(index < size-2) {
				msgText = msgText + p.getDispName() + getString(R.string.text_imroom_and_4);
			}else if(index == size - 2)  {
				msgText = msgText + p.getDispName() + getString(R.string.text_imroom_and_1);
			} else {
				msgText = msgText + p.getDispName() + getString(R.string.text_imroom_and_2);
			}
			index++;

		}
		msgText = msgText + getString(R.string.text_imroom_invite_2);
		invitingMsg.setText(msgText);
	}

	/**
	 * Sets a join row's text from its members' names as they are now, and keeps the row with its
	 * kind (-1 first invite, 0 joining, -2 the first message inviting the user, 1 an invite), so
	 * that the text is set again when a person look-up answers.
	 */
	private void setJoinText(IMMsg m, int kind)
	{
		// Registered before the text is built, so a later look-up answer runs this again with the
		// same kind.
		mJoinRows.put(m, kind);
		String msgText;
		int size = m.getInvitedMembers().size();
		int index = 0;
		// The talker is left out of the list, but index still counts that position. If the user
		// sent it, the last name takes and_2; otherwise it takes and_1 and the user's name follows
		// with and_2. Example: talker T, not the user, invites T, A, B: T is skipped, A (index 1
		// of 3) gets and_1, B gets and_1, then the user with and_2.
		if (kind == -1)
		{
			msgText = m.getTalker().getDispName()+ getString(R.string.text_imroom_invite_1);
			boolean selfSent = m.getTalker().getEmailAddr().equals(mMyself.getEmailAddr());
			for(Person p : m.getInvitedMembers()){
				if(!m.getTalker().identityEquals(p)) {
					if(index < size-1) {
						if(index == size-2) {
							msgText = msgText + p.getDispName() + getString(R.string.text_imroom_and_1);
						}
						else {
							msgText = msgText + p.getDispName() + getString(R.string.text_imroom_and_4);
						}
					}else{
						if(selfSent){
							msgText = msgText + p.getDispName() + getString(R.string.text_imroom_and_2);
						}
						else {
							msgText = msgText + p.getDispName() + getString(R.string.text_imroom_and_1);
						}
					}
				}
				index++;
			}
			if(!selfSent) { // 자신이 초대한 방이 아닐경우
				msgText = msgText + mMyself.getDispName() + getString(R.string.text_imroom_and_2);
			}
			msgText = msgText + getString(R.string.text_imroom_invite_2);
		}
		else if (kind == 0)
		{
			// Joining: only names, each but the last with and_4 and the last with and_3, then
			// in_chatroom.
			msgText = new String();
			for(Person p : m.getInvitedMembers()){
				if(index < size-1) {
					msgText = msgText + p.getDispName() + getString(R.string.text_imroom_and_4);
				}
				else{
					msgText = msgText + p.getDispName() + getString(R.string.text_imroom_and_3);
				}
				index++;
			}
			msgText = msgText + getString(R.string.text_imroom_in_chatroom);
		}
		else if (kind == -2)
		{
			// The user was invited: talker, invite_1, the user's name with and_2, then invite_2.
			// The invitee list is not read.
			msgText = m.getTalker().getDispName()+ getString(R.string.text_imroom_invite_1)+mMyself.getDispName()+getString(R.string.text_imroom_and_2)+ getString(R.string.text_imroom_invite_2);
		}
		else
		{
			// Later invites use the same separators as makeJoinText.
			msgText = m.getTalker().getDispName()+ getString(R.string.text_imroom_invite_1);
			for(Person p : m.getInvitedMembers()){
				if(index < size-2){
					msgText = msgText + p.getDispName() + getString(R.string.text_imroom_and_4);
				}else if(index == size - 2) {
					msgText = msgText + p.getDispName() + getString(R.string.text_imroom_and_1);
				}else
				{
					msgText = msgText + p.getDispName() + getString(R.string.text_imroom_and_2);
				}
				index++;
			}
			msgText = msgText + getString(R.string.text_imroom_invite_2);
		}
		m.setText(msgText);
	}

	/**
	 * Turns a raw page into display rows in readyIMMsgs and read ranges in readUserRanges, walking
	 * the raw list from its last element to its first. It returns false only with no room or an
	 * empty page. Join signals add their people to the room and request their records, leaves
	 * remove the talker, read signals yield only ranges, and other rows get emoticon spans.
	 */
	private boolean interpretIMMsgs(ArrayList<IMMsg> rawIMMsgs, boolean isForNotifyReaderCount, ArrayList<IMMsg> readyIMMsgs, ArrayList<IMDBHelper.Range> readUserRanges, boolean rcvMsgFlag)
	{
		if (mIMRoom == null) return false;

		if (rawIMMsgs == null || rawIMMsgs.isEmpty())
			return false;

		IMMsg prevIMMsg = null;
		IMMsg prevDateIMMsg = null;
		boolean appendIMMsgFlag;

		int timeOffset = SynapseUtils.getTimeOffset();

		String format = this.getResources().getString(R.string.format_full_date);
		SimpleDateFormat fullDate = new SimpleDateFormat(format, Locale.getDefault());

		Log.i("채팅방", "[interpretIMMsgs] start !!!!");



		for (int i = rawIMMsgs.size() - 1; i >= 0; i--)
		{
			IMMsg currIMMsg = rawIMMsgs.get(i);
			appendIMMsgFlag = true;

			if (currIMMsg.getType() == IMMsg.Type.SIGNAL_JOIN)
			{
				// A room-creation join with one invitee or none keeps its text but is not shown.
				if(currIMMsg.getIndex() == -1)	// 방 생성 시의 첫 초대
				{
					Log.i("채팅방", "[interpretIMMsgs] IMMsg.Type.SIGNAL_JOIN, IMMsg.INDEX_FIRST_INVITE");
					for(Person m : currIMMsg.getInvitedMembers()){

						mPersonDBAccessor.requestPerson(1010, 0, 0, m.getEmailAddr(), m.getDomain(), false, false);
						Log.i("채팅방", "[interpretIMMsgs] mIsRoomCreatedSuccessfully :"+ mIsRoomCreatedSuccessfully);
						mIMRoom.addMember(m);
					}
					setJoinText(currIMMsg, -1);
					if(currIMMsg.getInvitedMembers().size() <=1){
						appendIMMsgFlag = false;
					}
				}
				else if(currIMMsg.getIndex() == 0)	// 채팅방 참여
				{
					// A join with one person or none is not shown either.
					int size = currIMMsg.getInvitedMembers().size();
					for(Person m : currIMMsg.getInvitedMembers()){

						mPersonDBAccessor.requestPerson(1010, 0, 0, m.getEmailAddr(), m.getDomain(), false, false);
						mIMRoom.addMember(m);
					}
					setJoinText(currIMMsg, 0);
					if (size <=1){
						appendIMMsgFlag = false;
					}
				}
				else if(currIMMsg.getIndex() == -2)	// 나를 초대한 첫 메시지
				{
					setJoinText(currIMMsg, -2);
					currIMMsg.setIndex(0);
				}
				else	// 초대
				{
					for(Person m : currIMMsg.getInvitedMembers()){

						mPersonDBAccessor.requestPerson(1010, 0, 0, m.getEmailAddr(), m.getDomain(), false, false);
						mIMRoom.addMember(m);

						// Only a notify-reader-count pass collects newcomers for
						// findDuplicatedNewMembers.
						if (isForNotifyReaderCount)
							mInvitedNewMembers.add(m);
					}
					setJoinText(currIMMsg, 1);
				}
			}
			else if (currIMMsg.getType() == IMMsg.Type.SIGNAL_LEAVE)
			{
				String msgText = currIMMsg.getTalker().getDispName()+getString(R.string.text_imroom_member_exits);

				currIMMsg.setText(msgText);

				mIMRoom.removeMember(currIMMsg.getTalker().getEmailAddr(), currIMMsg.getTalker().getDomain());

				if (isForNotifyReaderCount)
				{
					for (PersonItem newMember : mInvitedNewMembers)
					{
						if (newMember.getEmailAddr().equals(currIMMsg.getTalker().getEmailAddr()))
						{
							mInvitedNewMembers.remove(newMember);
							break;
						}
					}
				}
				// 이전 메시지가 "누가 나갔습니다."이면서 이전의 메시지의 talker 와 현 talker 가 같을 경우 표시하지 않는다. 
				if (prevIMMsg != null && prevIMMsg.getType() == IMMsg.Type.SIGNAL_LEAVE && prevIMMsg.getTalker().getEmailAddr().equals(currIMMsg.getTalker().getEmailAddr()))
				{
					appendIMMsgFlag = false;
				}

			}
			else if (currIMMsg.getType() == IMMsg.Type.SIGNAL_READ)
			{
				// Read signals carry their range as text. They feed the unread-count update and
				// never become rows.
				IMDBHelper.Range readUserRange = mIMDBAccessor.parseRangeText(currIMMsg.getText().toString());
				readUserRanges.add(readUserRange);

				appendIMMsgFlag = false;
			}
			else
			{
				if (currIMMsg.getText() != null)
					currIMMsg.setText(mIconPool.convertTextToImage(currIMMsg.getText()));
			}

			// The first dated message of a page gets a date row, except on the received path,
			// where it gets one only if it falls on a later local day than the adapter's last row.
			// After that, each later day gets one. With offset 0, 86,399,999 ms is day 0 and
			// 86,400,000 ms is day 1. The date row copies the message's index and time, so index
			// ordering keeps it next to that message.
			if(currIMMsg.getTime() != null && currIMMsg.getType() != IMMsg.Type.SIGNAL_READ) {

				int newDay = (int) ((currIMMsg.getTime().getTime() + timeOffset) / 1000 / 60 / 60 / 24);
				boolean dateChanged;

				if (prevDateIMMsg == null)
				{
					if (rcvMsgFlag)
					{
						// 수신 메시지라면 목록의 마지막 메시지와 날짜를 비교한다.
						dateChanged = false;
						if (mIMMsgListAdapter.getCount() > 0)
						{
							IMMsg lastIMMsg = mIMMsgListAdapter.getItem(mIMMsgListAdapter.getCount() - 1);
							dateChanged = lastIMMsg.getTime() != null
									&& (int) ((lastIMMsg.getTime().getTime() + timeOffset) / 1000 / 60 / 60 / 24) < newDay;
						}
					}
					else
						dateChanged = true;
				}
				else
				{
					dateChanged = prevDateIMMsg.getTime() != null
							&& (int) ((prevDateIMMsg.getTime().getTime() + timeOffset) / 1000 / 60 / 60 / 24) < newDay;
				}

				if (dateChanged)
				{
					IMMsg dateIMMsg = new IMMsg();
					dateIMMsg.setIndex(currIMMsg.getIndex());
					dateIMMsg.setTime(currIMMsg.getTime());

					dateIMMsg.setType(IMMsg.Type.SIGNAL_DATE);
					dateIMMsg.setText(fullDate.format(currIMMsg.getTime()));

					if (readyIMMsgs.size() > 0)
					{
						IMMsg prevSortedIMMsg = readyIMMsgs.get(readyIMMsgs.size() - 1);
					}

					readyIMMsgs.add(dateIMMsg);
					if (mSplitMode) {
						mDateIMMsgs.add(dateIMMsg);
					}
				}
				prevDateIMMsg = currIMMsg;
			}
			if (appendIMMsgFlag) {
				readyIMMsgs.add(currIMMsg);
			}
			prevIMMsg = currIMMsg;
		} // for

		return true;
	}

	/**
	 * Hides the keyboard, marks the screen paused so read receipts are held, and pushes the room's
	 * state to the fragment.
	 */
	@Override
	public void onPause() {
		Log.i(LOGTAG, "[IMRoomActivity.onPause]");
		super.onPause();
		hideSoftKeyboard();
		mIsActivityPaused = true;

		if (mIMFragment != null) {
			if (mIMRoom != null)
				mIMFragment.updateRoom(mIMRoom);
		}
	}

	/**
	 * Re-arms the double-touch guard. A held read receipt is sent only once the screen is active,
	 * meaning unlocked as well as resumed; with the lock screen still up it stays held for the
	 * next call.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		this.mIsActivityPaused = false;
		this.mDoPreventDoubleTouch = false;

		if (isActiveState() && mIsSendingReadPended)
		{
			if(mIMRoom!=null) {
				this.mIMDBAccessor.requestSendingReadWithInterimMsgs(mIMRoom.getRoomID());
			}
			mIsSendingReadPended = false;
		}
	}

	/**
	 * Active means resumed with no keyguard restricting input.
	 */
	private boolean isActiveState()
	{
		KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		return (!this.mIsActivityPaused && !km.inKeyguardRestrictedInputMode());
	}
	private void registerScreenReceiver(){
		final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		mScreenReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Screen-on alone still leaves the lock screen up. Only unlocking reruns onResume,
				// which sends any held read receipt; a paused screen waits for its own onResume.
				if(intent.getAction().equals(Intent.ACTION_USER_PRESENT) && !mIsActivityPaused){
					IMRoomActivity.this.onResume();
				}
			}

		};
		IMRoomActivity.this.registerReceiver(mScreenReceiver, filter);
	}

	/**
	 * The null check makes this harmless in room-list mode, where no receiver is registered.
	 */
	private void unregisterScreenReceiver(){
		if(mScreenReceiver != null) {
			this.unregisterReceiver(mScreenReceiver);
			mScreenReceiver = null;
		}
	}

	/**
	 * Status results refresh only the visible member row that holds the same item as pos. Person
	 * results rebuild the cached round photo, then refresh the title, the join rows' texts and both
	 * lists.
	 */
	@Override
	public void onPersonDBEvent(PersonDBAccessor.PersonDBEventID eventID, int requestType, int relationship, final int pos, boolean isSyncNeeded, int errorCode, final Object extraObj)
	{
		Log.i(LOGTAG, "[onPersonDBEvent] >>>> event: " + eventID.toString() + ", pos: " + pos);
		// Request type 2001 carries status results. For any other type, only completed person
		// requests are handled.
		if (requestType == 2001)
		{
			if (eventID == PersonDBAccessor.PersonDBEventID.REQUEST_STATUS_DONE)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (pos < mMemberListAdapter.getCount())
						{
							int first = mLvMoreViewMembers.getFirstVisiblePosition();
							int last = mLvMoreViewMembers.getLastVisiblePosition();

							// 현재 화면에 보이는 멤버 아이템 중 pos 위치의 아이템과 같은 뷰를 갱신한다.
							for (int i = first; i <= last; i++)
							{
								// Items are compared by identity, so the first visible row holding
								// the same PersonItem as pos is rebound into its existing child
								// view, and the loop stops there.
								if (mLvMoreViewMembers.getItemAtPosition(pos) == mLvMoreViewMembers.getItemAtPosition(i))
								{
									View v = mLvMoreViewMembers.getChildAt(i - first);
									mLvMoreViewMembers.getAdapter().getView(i, v, mLvMoreViewMembers);
									return;
								}
							}
						}
					}
				});
			}
		}
		else if (eventID == PersonDBAccessor.PersonDBEventID.REQUEST_PERSON_DONE)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					final PersonItem person = (Person)extraObj;

					byte[] photo = person.getPhoto().getSmallImage();
					if (photo != null)
					{
						Bitmap bmp = ImageUtils.decodeByteArray(photo);
						// Passes 24 dp in pixels and one tenth of the bitmap width (10 for a 100
						// px photo) to the rounding helper. A photo that fails to decode caches
						// null.
						Bitmap round = (bmp == null) ? null : ImageUtils.createRoundedCornerBitmap(bmp, ImageUtils.dpToPx(getResources(), 24.0F), bmp.getWidth() / 10);
						person.getPhoto().setSmallImageBitmapCached(round);
					}
					else
					{
						person.getPhoto().setSmallImageBitmapCached((Bitmap)null);
					}
					updateTitle();
					// The join rows read the names that just arrived.
					for (IMMsg row : new ArrayList<IMMsg>(mJoinRows.keySet()))
						setJoinText(row, mJoinRows.get(row));
					mIMMsgListAdapter.notifyDataSetChanged();
					mMemberListAdapter.notifyDataSetChanged();
				}
			});
		}
	}
}
