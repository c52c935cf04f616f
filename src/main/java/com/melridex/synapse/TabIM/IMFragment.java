/*
 * Shows the user's chat rooms (IMRoom) read from IMDBAccessor, kept newest message first, and lets
 * the user open a room, start one with contacts chosen in ContactSelectActivity, or leave rooms in
 * an edit mode. It runs either inside MainActivity, which uses onCreateView and onCreateActionBar,
 * confirmation dialogs and the IM tab badge, or inside another host that hands over its own views
 * through the two FromIMRoomListActivity methods and gets toasts and the More fragment badge
 * instead. Leaving is asynchronous: deleteRoom and deleteAllRooms only call requestExit, and the
 * list changes later in the onExitRoomSuccess or onExitRoomFailure callbacks. mIMRooms is shared
 * by these callbacks and the UI handlers, so the methods that change it are synchronized and post
 * view work through runOnUiThread. Edit mode is the pair startEdit and editDone, with
 * mSelectedItemView and mSelectedRoomID tracking the one row whose exit button is showing.
 */
package com.melridex.synapse.TabIM;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.BaseFragment;
import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.Databases.IMDBAccessor;
import com.melridex.synapse.Databases.IMData.IMRoom;
import com.melridex.synapse.Databases.PersonDBAccessor;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.MiscIMRoom.IconPool;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseApp;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.TabContacts.ContactSelectActivity;
import com.melridex.synapse.TabContacts.ContactsFragment;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneConfig;
import com.melridex.synapse.ReqCode;

/**
 * Acts as its own listener for row taps, button taps and list scrolling, for person-profile events
 * from PersonDBAccessor, and for the exit-room callbacks delivered through
 * IMDBAccessor.SendMsgListener.
 */
public class IMFragment extends BaseFragment
    implements AdapterView.OnItemClickListener, View.OnClickListener,
                AbsListView.OnScrollListener,
                PersonDBAccessor.CallbackListener, IMDBAccessor.SendMsgListener {

    public  static final String LOGTAG = "IMFragment";

    private final int DB_ROOMS_LIMIT_COUNT = 20;

    /**
     * Host activity; whether it is a MainActivity decides the view ids, dialogs versus toasts, and
     * which badge is updated. Only the one-argument constructor sets it, so with the no-argument
     * constructor both onCreateView variants stop at MainActivity.dismiss().
     */
    private FragmentActivity mActivity;

    private TextView mTvNoItems;
    private ListView mLvRoomList;
    private ImageButton mBtnBack;
    private ImageButton mBtnNewRoom;
    private ImageButton mBtnEdit;
    private Button mBtnDone;
    private Button mBtnClear;

    private TextView mTvTitle;

    /**
     * Rooms shown by the adapter, kept newest message first. loadIMRooms replaces the whole list
     * object, which is why every refresh hands it to the adapter again through updateRooms.
     */
    private ArrayList<IMRoom> mIMRooms;
    private IMRoomListAdapter mIMRoomListAdapter = null;
    private boolean mIsEditMode;    // TRUE: Edit Mode, FALSE: Normal Mode
    /**
     * Row view whose exit button is currently revealed; it is set and cleared together with
     * mSelectedRoomID, and every path that clears it first restores the row's time label and exit
     * button.
     */
    private View mSelectedItemView = null;
    private String mSelectedRoomID = null;           // IMRoom ID


    // SnailPhone related
    private SnailPhoneManager mSPManager;
    private SnailPhoneConfig mCfgHandler;

    // DB related
    private PersonDBAccessor mPersonDBAccessor;
    private IMDBAccessor mIMDBAccessor;

    private int mLastVisiblePos = 0;
    /**
     * One 100 ms fade-in shared by startEdit and editDone; each of them installs its own listener
     * on it, so only the latest caller's enable and disable steps run.
     */
    private Animation mAniShow;


    /**
     * Set when the new-room button starts the contact picker and cleared only in onResume, so
     * extra taps before the fragment resumes do not open a second picker.
     */
    private boolean mDoPreventDoubleTouch = false;

    public IMFragment() {
    }

    /**
     * Reads the service singletons right away, so SynapseService.getInstance() must already return
     * a running service when the fragment is built.
     */
    @SuppressLint("ValidFragment")
    public IMFragment(FragmentActivity activity) {
        mActivity = activity;

        mSPManager = SnailPhoneManager.getInstance();
        mCfgHandler = mSPManager.config;
        SynapseService svc = SynapseService.getInstance();
        mPersonDBAccessor = svc.getPersonDBAccessor();
        mIMDBAccessor = svc.getIMDBAccessor();

        mAniShow = new AlphaAnimation(0.0f, 1.0f);
        mAniShow.setDuration(100);
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();

        // Undoes the subscribe and addSendMsgListener calls made when the view was created and
        // drops pending profile requests, so no callback reaches this fragment after its activity
        // is gone.
        SynapseService.runIfServiceIsReady(new Runnable() {
            @Override
            public void run() {
                mPersonDBAccessor.cancelAllRequests();
                mPersonDBAccessor.unsubscribe(IMFragment.this);
                mIMDBAccessor.removeSendMsgListener(IMFragment.this);
            }
        });
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        Log.i(LOGTAG, "[IMFragment onActivityPause]");

        // Cancel editing mode
        if (mIsEditMode) {
            editDone(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result of the contact picker; the selected PersonItem list comes back under this extra
        // and openRoom either reuses a matching room or starts a new one. A missing extra yields
        // null, which openRoom ignores.
        if (requestCode == ReqCode.CONTACTSELECT_ACTIVITY &&
                resultCode == 1) {
            Log.i(LOGTAG, "[IMFragment onActivityResult] openRoom : requestCode = " + requestCode);
            openRoom((ArrayList<PersonItem>) data.getSerializableExtra("com.melridex.synapse.PersonItemArray"));
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();

        if (mLvRoomList == null) return;

        mLvRoomList.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        ArrayList<PersonItem> exPersonItems;

        switch (v.getId()) {
            case R.id.actbar_im_btnNew:
            case R.id.imroom_im_btnNew:
                // Double-tap guard; see mDoPreventDoubleTouch.
                if (mDoPreventDoubleTouch) {
                    return;
                }
                mDoPreventDoubleTouch = true;

                // 새 채팅방을 요청함
                exPersonItems = new ArrayList<PersonItem>();
                exPersonItems.add(mSPManager.config.getMyPerson());
                startActivityForResult(new Intent().setClass(mActivity, ContactSelectActivity.class)
                        .putExtra("com.melridex.synapse.ContactSelect.ViewMode", ContactSelectActivity.ViewMode.MULTIPLE_PERSON_SELECTION)
                        .putExtra("com.melridex.synapse.ContactSelect.SelectionContactsType", ContactsFragment.ContactsType.Default)
                        .putExtra("com.melridex.synapse.ContactSelect.ExcludedPersonItems", exPersonItems)
                        .putExtra("com.melridex.synapse.ContactSelect.IsExcPersonItemsChecked", true)
                        .putExtra("com.melridex.synapse.ContactSelect.TopBarTitle", getString(R.string.topbar_title_invite))
                        .putExtra("com.melridex.synapse.ContactSelect.DoneButtonTitle", getString(R.string.button_invite))
                        .putExtra("com.melridex.synapse.ContactSelect.HiddenContactType", 1),
                        120);
                break;
            case R.id.actbar_im_btnDone:
            case R.id.imroom_im_btnDone:
                /// 편집 종료
                Log.i(LOGTAG, "[IMFragment OnClick] actbar_im_btnDone");
                editDone(mAniShow);
                break;
            case R.id.actbar_im_btnEdit:
            case R.id.imroom_im_btnEdit:
                /// 편집 시작
                startEdit();
                break;
            // deleteAllRooms only shows a dialog or sends exit requests, so editDone runs against
            // the list as it is now; the rooms disappear later, one at a time, through
            // onExitRoomSuccess.
            case R.id.actbar_im_btnClear:
            case R.id.imroom_im_btnClear:
                /// 채팅방 모두 나가기
                deleteAllRooms();
                editDone(mAniShow);
                break;
            // Exit button drawn by the adapter with the room id in its tag; it is ignored outside
            // edit mode or when the tag is null.
            case R.id.imroom_item_btnExit: {
                /// 채팅방에서 나가기
                if (!mIsEditMode) {
                    break;
                }
                // AlertDialog 생성. 사용자 입력 결과를 처리할 핸들러 지정
                final String rid = (String)v.getTag();

                Log.i(LOGTAG, "[IMFragment OnClick] imroom_item_btnExit : rid = " + rid);

                if(rid == null) {
                    break;
                }

                // Outside MainActivity the exit request is sent at once and the success toast is
                // shown right after the request, without waiting for onExitRoomSuccess; in
                // MainActivity a confirmation dialog sends it instead.
                if (!(mActivity instanceof MainActivity)) {
                    deleteRoom(rid);
                    Toast.makeText(mActivity, mActivity.getString(R.string.alert_imroom_title_exit)
                            + " " + mActivity.getString(R.string.alert_title_success), Toast.LENGTH_LONG).show();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                            .setTitle(mActivity.getString(R.string.alert_imroom_title_exit))
                            .setMessage(mActivity.getString(R.string.alert_imroom_msg_exit))
                            .setPositiveButton(mActivity.getString(R.string.button_leave),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            deleteRoom(rid);
                                        }
                                    })
                            .setNegativeButton(mActivity.getString(R.string.button_cancel), null);
                    AlertDialog dialog = builder.show();

                    /// 알림밖스 타이틀 색상변경 Workaround 시작
                    // title color
                    int alertTitleId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);

                    if (alertTitleId != 0) {
                        TextView alertTitleView = (TextView) dialog.findViewById(alertTitleId);
                        if (alertTitleView != null)
                            alertTitleView.setTextColor(getResources().getColor(R.color.mainAppColor));
                    }

                    // title divider color
                    int alertTitleDividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);

                    if (alertTitleDividerId != 0) {
                        View alertTitleDivider = dialog.findViewById(alertTitleDividerId);
                        if (alertTitleDivider != null)
                            alertTitleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
                    }
                    ///// 알림밖스 타이틀 색상변경 Workaround 끝
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreateActionBar(View view) {
        // The same four buttons exist under different ids in the two host layouts; in the other
        // host the title field is bound to the no-items text view.
        if (mActivity instanceof MainActivity) {
            mBtnNewRoom = (ImageButton) view.findViewById(R.id.actbar_im_btnNew);
            mBtnEdit = (ImageButton) view.findViewById(R.id.actbar_im_btnEdit);
            mBtnDone = (Button) view.findViewById(R.id.actbar_im_btnDone);
            mBtnClear = (Button) view.findViewById(R.id.actbar_im_btnClear);

            mTvTitle = (TextView) view.findViewById(R.id.actbar_im_tvTitle);
        } else {
            mBtnNewRoom = (ImageButton) view.findViewById(R.id.imroom_im_btnNew);
            mBtnEdit = (ImageButton) view.findViewById(R.id.imroom_im_btnEdit);
            mBtnDone = (Button) view.findViewById(R.id.imroom_im_btnDone);
            mBtnClear = (Button) view.findViewById(R.id.imroom_im_btnClear);

            mTvTitle = (TextView) view.findViewById(R.id.imroom_content_tvNoItems);

            mBtnBack = (ImageButton) view.findViewById(R.id.imroom_btnBack);
        }

        mBtnNewRoom.setOnClickListener(this);
        mBtnEdit.setOnClickListener(this);
        mBtnDone.setOnClickListener(this);
        mBtnClear.setOnClickListener(this);
        // In the other host only the back button stays visible, and Done and Clear are removed
        // from the layout (GONE) rather than just hidden.
        if (!(mActivity instanceof MainActivity)) {
            mBtnBack.setVisibility(View.VISIBLE);
            mBtnBack.setOnClickListener(this);

            mBtnNewRoom.setVisibility(View.INVISIBLE);
            mBtnEdit.setVisibility(View.INVISIBLE);
            mBtnDone.setVisibility(View.GONE);
            mBtnClear.setVisibility(View.GONE);
        }
    }

    /**
     * Wiring for a host that owns its own title-bar buttons. Every button may be null, and only
     * Edit, Done and Clear get this fragment as click listener; the new-room button is only
     * stored.
     */
    public void onCreateActionBarFromIMRoomListActivity(ImageButton btnNewRoom, ImageButton btnEdit, Button btnDone, Button btnClear) {
        mBtnNewRoom = btnNewRoom;
        mBtnEdit = btnEdit;
        mBtnDone = btnDone;
        mBtnClear = btnClear;

        if (mBtnEdit != null) {
            mBtnEdit.setOnClickListener(this);
        }

        if (mBtnDone != null) {
            mBtnDone.setOnClickListener(this);
        }

        if (mBtnClear != null) {
            mBtnClear.setOnClickListener(this);
        }
    }

    /**
     * Builds the adapter and binds it to the list before subscribing and loading, because
     * loadIMRooms(false) runs _loadIMRooms inline and that pushes rooms into the adapter and
     * changes view visibility.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        if (mActivity == null) {
            MainActivity.dismiss();
            // Without a host activity no view is built; the fragment returns null after
            // MainActivity.dismiss().
            return null;
        }

        Log.i(LOGTAG, "[IMFragment onCreateView]");

        View view = inflater.inflate(R.layout.frag_im, container, false);

        mTvNoItems = (TextView) view.findViewById(R.id.im_tvNoItems);
        mLvRoomList = (ListView) view.findViewById(R.id.im_lvRooms);

        Log.i(LOGTAG, "[IMFragment onCreateView] mLvRoomList.setOnScrollListener");

        if (mLvRoomList != null) {
            mLvRoomList.setOnScrollListener(this);
        }

        mIsEditMode = false;

        new IconPool(mActivity);

        Log.i(LOGTAG, "[IMFragment onCreateView] IMRoomListAdapter");
        mIMRooms = new ArrayList<IMRoom>();
        mIMRoomListAdapter = new IMRoomListAdapter(mActivity, R.layout.imroom_item, mIMRooms, this);
        // Automatic change notification is turned off; this class refreshes the adapter itself
        // through updateRooms and notifyDataSetChanged after each change to mIMRooms.
        mIMRoomListAdapter.setNotifyOnChange(false);

        Log.i(LOGTAG, "[IMFragment onCreateView] mLvRoomList.setAdapter(mIMRoomListAdapter)");
        mLvRoomList.setAdapter(mIMRoomListAdapter);
        mLvRoomList.setOnItemClickListener(this);

        // DB 관련
        mPersonDBAccessor.subscribe(this);
        mIMDBAccessor.addSendMsgListener(this);

        // IMRoom 갯수 제한 초기화
        mIMDBAccessor.initDbIMRoomLimit();

        // Load Rooms
        loadIMRooms(false);

        return view;
    }

    /**
     * Same setup as onCreateView for a host that supplies the list and empty-state views itself;
     * the list view is null-checked because it comes from the caller.
     */
    public void onCreateViewFromIMRoomListActivity(LayoutInflater inflater, TextView tvNoItems, ListView lvRooms) {
        if (mActivity == null) {
            MainActivity.dismiss();
            return;
        }

        Log.i(LOGTAG, "[IMFragment onCreateViewFromIMRoomListActivity]");

        mTvNoItems = tvNoItems;
        mLvRoomList = lvRooms;

        if (mLvRoomList != null) {
            mLvRoomList.setOnScrollListener(this);
        }

        mIsEditMode = false;

        new IconPool(mActivity);

        mIMRooms = new ArrayList<IMRoom>();
        mIMRoomListAdapter = new IMRoomListAdapter(mActivity, R.layout.imroom_item, mIMRooms, this);
        mIMRoomListAdapter.setNotifyOnChange(false);

        if (mLvRoomList != null) {
            mLvRoomList.setAdapter(mIMRoomListAdapter);
        }

        if (mLvRoomList != null) {
            mLvRoomList.setOnItemClickListener(this);
        }

        // DB 관련
        mPersonDBAccessor.subscribe(this);
        mIMDBAccessor.addSendMsgListener(this);

        // IMRoom 갯수 제한 초기화
        mIMDBAccessor.initDbIMRoomLimit();

        // Load Rooms
        loadIMRooms(false);

        Log.i(LOGTAG, "[IMFragment onCreateViewFromIMRoomListActivity] Done");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reloads from the database with the view work posted to the UI thread, so any change made
     * before the failure is undone, then tells the user: a toast outside MainActivity, a dialog
     * inside it.
     */
    @Override
    public void onExitRoomFailure(String rid) {
        // Reload rooms.
        loadIMRooms(true);

        // 실패 메시지창 출력
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (!(mActivity instanceof MainActivity)) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.alert_imroom_msg_exit_fail), Toast.LENGTH_LONG).show();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                            .setTitle(mActivity.getString(R.string.alert_imroom_title_exit_fail))
                            .setMessage(mActivity.getString(R.string.alert_imroom_msg_exit_fail))
                            .setPositiveButton(mActivity.getString(R.string.button_ok), null);
                    AlertDialog dialog = builder.show();

                    /// 알림밖스 타이틀 색상변경 Workaround 시작
                    // title color
                    int alertTitleId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);

                    if (alertTitleId != 0) {
                        TextView alertTitleView = (TextView) dialog.findViewById(alertTitleId);
                        if (alertTitleView != null)
                            alertTitleView.setTextColor(getResources().getColor(R.color.mainAppColor));
                    }

                    // title divider color
                    int alertTitleDividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);

                    if (alertTitleDividerId != 0) {
                        View alertTitleDivider = dialog.findViewById(alertTitleDividerId);
                        if (alertTitleDivider != null)
                            alertTitleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
                    }
                    ///// 알림밖스 타이틀 색상변경 Workaround 끝
                }
            }
        });
    }

    /**
     * Removes the first room whose id matches rid and clears the selection; an id not in the list
     * changes nothing. The posted UI step refreshes the adapter, leaves edit mode when the last
     * room is gone, so the empty state appears, and recomputes the total badge.
     */
    @Override
    public synchronized void onExitRoomSuccess(final String rid) {
        for (int i = 0; i < mIMRooms.size(); i++) {
            IMRoom imRoom = mIMRooms.get(i);
            if (imRoom.getRoomID().equals(rid)) {

                Log.i(LOGTAG, "onExitRoomSuccess >>>>>>>>>>>>. rid: " + rid);

                // Removing by index inside the loop is followed by break, so the loop never reads
                // past the shifted elements.
                mIMRooms.remove(i);

                mSelectedRoomID = null;

                Log.i(LOGTAG, "onExitRoomSuccess >>>>>>>>>>>>. found: " + rid);

                // 채팅방이 업데이트 되었음을 알림
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mIMRoomListAdapter.updateRooms(mIMRooms);

                        // mIMRooms 가 비었으면
                        if (mIMRooms.size() == 0) {
                            editDone(mAniShow);
                        }
                        updateIMBadgeNum(null);
                    }
                });

                break;
            }
        }
    }

    /**
     * The room is found through the row's ViewHolder rid rather than the position argument, and a
     * rid no longer in mIMRooms makes the tap do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final IMRoomListAdapter.ViewHolder vh = (IMRoomListAdapter.ViewHolder) view.getTag();
        final IMRoom imRoom;

        imRoom = getIMRoom(vh.rid);

        if (imRoom != null) {

            if (mIsEditMode) {  // true
                /// 채팅방 나가기 버튼이 활성화됨
                Log.i(LOGTAG, "[IMFragment.onItemClick] mIsEditMode is False."
                                + "  rid : " + imRoom.getRoomID());
                // Only the adapter's TWOPASS mode reveals the exit button on a tap; in other edit
                // modes the tap does nothing here.
                if (mIMRoomListAdapter.getEditMode() == IMRoomListAdapter.EditMode.TWOPASS) {
                    // 기존 채팅방의 나가기 버튼 OFF
                    if (mSelectedItemView != null) {
                        // Restores the previously revealed row: the time label comes back and the
                        // badge shows again only when that room's count is positive.
                        IMRoom prevRoom = getIMRoom(mSelectedRoomID);

                        mSelectedItemView.findViewById(R.id.imroom_item_tvLastesMsgTime).setVisibility(View.VISIBLE);

                        TextView tvBadgeNum = (TextView) mSelectedItemView.findViewById(R.id.imroom_item_tvBadgeNum);
                        if(prevRoom.getBadgeNum() > 0){
                            tvBadgeNum.setVisibility(View.VISIBLE);
                        }
                        else{
                            tvBadgeNum.setVisibility(View.GONE);
                        }

                        mSelectedItemView.findViewById(R.id.imroom_item_btnExit).setVisibility(View.INVISIBLE);

                        mSelectedItemView = null;
                        mSelectedRoomID = null;
                    }

                    // Hides the time label and any visible badge on the tapped row and reveals its
                    // exit button; the view and room id are stored so that the next tap, a touch
                    // scroll or editDone can undo it.
                    view.findViewById(R.id.imroom_item_tvLastesMsgTime).setVisibility(View.INVISIBLE);

                    TextView tvBadgeNum = (TextView) view.findViewById(R.id.imroom_item_tvBadgeNum);
                    if(tvBadgeNum.getVisibility() == View.VISIBLE){
                        tvBadgeNum.setVisibility(View.INVISIBLE);
                    }

                    ImageButton btnExit = (ImageButton) view.findViewById(R.id.imroom_item_btnExit);
                    btnExit.setVisibility(View.VISIBLE);

                    mSelectedItemView = view;

                    mSelectedRoomID = imRoom.getRoomID();       // IMRoom ID

                    // 선택된 클릭 버튼의 액션 지정
                    btnExit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // AlertDialog 생성. 사용자 입력 결과를 처리할 핸들러 지정

                            Log.i(LOGTAG, "[IMFragment.onItemClick] btnExit.setOnClickListener"
                                    + " rid : " + imRoom.getRoomID());

                            if (!(mActivity instanceof MainActivity)) {
                                deleteSelectedRoom();
                                Toast.makeText(mActivity, mActivity.getString(R.string.alert_imroom_title_exit)
                                        + " " + mActivity.getString(R.string.alert_title_success), Toast.LENGTH_LONG).show();
                            }
                            else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                                        .setTitle(mActivity.getString(R.string.alert_imroom_title_exit))
                                        .setMessage(mActivity.getString(R.string.alert_imroom_msg_exit))
                                        .setPositiveButton(mActivity.getString(R.string.button_leave),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        deleteSelectedRoom();
                                                    }
                                                })
                                        .setNegativeButton(mActivity.getString(R.string.button_cancel), null);
                                AlertDialog dialog = builder.show();

                                /// 알림밖스 타이틀 색상변경 Workaround 시작
                                // title color
                                int alertTitleId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);

                                if (alertTitleId != 0) {
                                    TextView alertTitleView = (TextView) dialog.findViewById(alertTitleId);
                                    if (alertTitleView != null)
                                        alertTitleView.setTextColor(getResources().getColor(R.color.mainAppColor));
                                }

                                // title divider color
                                int alertTitleDividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);

                                if (alertTitleDividerId != 0) {
                                    View alertTitleDivider = dialog.findViewById(alertTitleDividerId);
                                    if (alertTitleDivider != null)
                                        alertTitleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
                                }
                                ///// 알림밖스 타이틀 색상변경 Workaround 끝
                            }
                        }
                    });
                }

            } else {
                // In MainActivity the list is disabled until onActivityResume enables it again, so
                // a second tap cannot open another room while this one starts. Elsewhere only the
                // row's badge text is reset; the IMRoom's own count is not changed here.
                if (mActivity instanceof MainActivity) {
                    mLvRoomList.setEnabled(false);
                }
                else{
                    TextView tvBadgeNum = vh.tvBadgeNum;
                    tvBadgeNum.setText("0");
                    tvBadgeNum.setVisibility(View.GONE);
                    Log.i(LOGTAG, "[IMFragment.onItemClick] imroom_item_tvBadgeNum.tvBadgeNum = 0");
                }

                Log.i(LOGTAG, "[IMFragment.onItemClick]>>>>>>>>>>>>>>>>>>>>>>"
                        + "  SynapseApp.startIMRoomActivity");

                // 방 클릭을 알려 채팅을 연다
                SynapseApp.startIMRoomActivity(mActivity, imRoom, false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancel editing mode
        if (mIsEditMode) {
            editDone(null);
        }
    }

    @Override
    public void onPersonDBEvent(PersonDBAccessor.PersonDBEventID id, int requestID, int err, int offset, boolean success, int limit, final Object arg) {
        // Reacts only to successful REQUEST_PERSON_DONE events with request id 1001, the id
        // _loadIMRooms uses, so profile answers for other screens are ignored.
        if (requestID != 1001 || !success || id != PersonDBAccessor.PersonDBEventID.REQUEST_PERSON_DONE) {
            return;
        }

        // Each matching answer redraws every row on the UI thread so the fetched profile data can
        // appear.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // 리스트 업데이트
                mIMRoomListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onProgressForSendMsg(String msgid, long addr, long curr, long total) {

    }

    @Override
    public void onReadFailure(String roomID, String missedMsgIDs) {

    }

    @Override
    public void onReadSuccess(String roomID, String readMsgIDs) {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the double-tap guard set when the contact picker was started.
        mDoPreventDoubleTouch = false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

                // Starting a touch scroll dismisses the revealed exit button and restores the time
                // label; unlike editDone, the badge visibility is not restored here.
                if (mSelectedItemView != null) {
                    mSelectedItemView.findViewById(R.id.imroom_item_tvLastesMsgTime).setVisibility(View.VISIBLE);

                    mSelectedItemView.findViewById(R.id.imroom_item_btnExit).setVisibility(View.INVISIBLE);

                    mSelectedItemView = null;
                    mSelectedRoomID = null;
                }
                break;
        }

        if(view.getId() == mLvRoomList.getId())
            mLastVisiblePos = mLvRoomList.getLastVisiblePosition();
    }

    @Override
    public void onSendMsgFailure(String msgid, long sendTime, SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String roomID) {
    }

    @Override
    public void onSendMsgSuccess(String msgid, long sendTime, int numRecipients, long roomID) {
    }

    @Override
    public void onTabSelected() {
        super.onTabSelected();
    }

    @Override
    public void onTabSettled() {
        super.onTabSettled();
    }

    @Override
    public void onTabUnselected() {
        super.onTabUnselected();
        // Cancel editing mode
        if (mIsEditMode) {
            editDone(null);
        }
    }

    /**
     * The selection is cleared right after the request is sent; the room itself stays in the list
     * until onExitRoomSuccess removes it.
     */
    private synchronized void deleteSelectedRoom() {
        if (mSelectedRoomID != null) {
            deleteRoom(mSelectedRoomID);
            mSelectedItemView = null;
            mSelectedRoomID = null;
        }
    }

    /**
     * Ends edit mode. With ani null the buttons change at once and stay enabled; with the fade
     * they are disabled until it ends, so taps during the 100 ms are ignored. The layout depends
     * on the list: with rooms, New and Edit come back; with none, the list and Edit are hidden and
     * New plus the no-items text are shown.
     */
    private void editDone(Animation ani) {
        if (mSelectedItemView != null) {
            mSelectedItemView.findViewById(R.id.imroom_item_tvLastesMsgTime).setVisibility(View.VISIBLE);

            final TextView tvBadgeNum = (TextView) mSelectedItemView.findViewById(R.id.imroom_item_tvBadgeNum);
            // Only a badge hidden by the row selection (INVISIBLE) is shown again; a badge removed
            // for a zero count (GONE) stays removed.
            if(tvBadgeNum.getVisibility() == View.INVISIBLE){
                tvBadgeNum.setVisibility(View.VISIBLE);
            }

            mSelectedItemView.findViewById(R.id.imroom_item_btnExit).setVisibility(View.INVISIBLE);

            mSelectedItemView = null;
            mSelectedRoomID = null;
        }

        mIsEditMode = false;

        // Stops a fade still running from startEdit before the same Animation object is reused for
        // other views.
        mAniShow.cancel();
        mBtnDone.setAnimation(null);
        mBtnDone.setVisibility(View.INVISIBLE);

        mBtnClear.setAnimation(null);
        mBtnClear.setVisibility(View.INVISIBLE);

        // Uses the current list size, so a list emptied by exit callbacks ends in the empty state.
        if (mIMRooms.size() > 0) {
            mBtnNewRoom.setVisibility(View.VISIBLE);
            mBtnEdit.setVisibility(View.VISIBLE);

            if (ani != null) {
                mBtnNewRoom.setAnimation(ani);
                mBtnEdit.setAnimation(ani);

                ani.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mBtnNewRoom.setEnabled(false);
                        mBtnEdit.setEnabled(false);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mBtnNewRoom.setEnabled(true);
                        mBtnEdit.setEnabled(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                ani.start();
            }
        } else {
            mBtnEdit.setAnimation(null);
            mBtnEdit.setVisibility(View.INVISIBLE);

            mLvRoomList.setAnimation(null);
            mLvRoomList.setVisibility(View.INVISIBLE);

            mBtnNewRoom.setVisibility(View.VISIBLE);
            mTvNoItems.setVisibility(View.VISIBLE);

            if (ani != null) {
                mBtnNewRoom.setAnimation(ani);
                mTvNoItems.setAnimation(ani);

                ani.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mBtnNewRoom.setEnabled(false);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mBtnNewRoom.setEnabled(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                ani.start();
            }
        }

        // Puts the adapter back in NONE mode so rows stop offering exit actions.
        mIMRoomListAdapter.setEditMode(IMRoomListAdapter.EditMode.NONE);
    }

    /**
     * Database-based search for a room with exactly these other participants. One participant: the
     * first of their room ids whose person count is 1. Several: collects each person's room id
     * list, and stops at the first person with none, which leaves array shorter than the
     * participant list so nothing matches. Then it gathers the ids of the first list that also
     * occur in the others and keeps one whose person count equals the participant count. Returns
     * the room read from the database, or null.
     */
    private synchronized IMRoom getExistingIMRoom(ArrayList<PersonItem> otherParticipants) {
        String rid = null;

        if (otherParticipants != null && !otherParticipants.isEmpty()) {
            ArrayList<ArrayList<String>> array = new ArrayList<ArrayList<String>>();

            if(otherParticipants.size() == 1)
            {
                ArrayList<String> ridArray = mIMDBAccessor.getRoomIds(otherParticipants.get(0).getEmailAddr(), otherParticipants.get(0).getDomain());

                if (!ridArray.isEmpty()) {
                    for (String curRid : ridArray) {
                        if (otherParticipants.size() == mIMDBAccessor.getNumOfPersonByRoomId(curRid)) {
                            rid = curRid;   // 새 채팅방을 열 필요 없이 기존 채팅방을 열면 된다.
                            break;
                        }
                    }
                }
            }
            else {

                for (PersonItem curPerson : otherParticipants) {
                    ArrayList<String> ridArray = mIMDBAccessor.getRoomIds(curPerson.getEmailAddr(), curPerson.getDomain());

                    if (ridArray.isEmpty()) {
                        break;
                    }

                    if (array.isEmpty()) {
                        array.add(ridArray);
                    } else {
                        // The new list goes to the front only when it is shorter than the current
                        // first one, so array.get(0) is the shortest list seen when it was added.
                        // Example: A has [r1, r2] and B has [r2, r3, r4]; B is longer, so it is
                        // appended and [r1, r2] stays the master.
                        if (ridArray.size() < array.get(0).size()) {
                            array.add(0, ridArray);
                        } else {
                            array.add(ridArray);
                        }
                    }
                }

                // A HashSet has no fixed order, so when several common rooms match, which one is
                // returned is not fixed.
                Set<String> commonRIDArray = new HashSet<String>();

                if (array.size() == otherParticipants.size()) {
                    ArrayList<String> masterArray = array.get(0);
                    for (int i = 1; i < array.size(); i++) {
                        ArrayList<String> curArray = array.get(i);

                        for (String masterRid : masterArray) {
                            for (String curRid : curArray) {
                                if (masterRid.equals(curRid)) {
                                    commonRIDArray.add(masterRid);
                                    break;
                                }
                            }
                        }
                    }

                    for (String curRid : commonRIDArray) {
                        if (otherParticipants.size() == mIMDBAccessor.getNumOfPersonByRoomId(curRid)) {
                            rid = curRid;   // 새 채팅방을 열 필요 없이 기존 채팅방을 열면 된다.
                            break;
                        }
                    }
                }
            }
        }
        else{
            rid = null;
        }

        if (rid == null)
            return null;
        else {
            return mIMDBAccessor.getRoom(rid);
        }
    }

    /**
     * Searches the in-memory list instead of the database. A room matches when its member count
     * equals the number of participants and every participant's email is found among its members;
     * the domain is not compared. Because mIMRooms is kept newest first, the most recently active
     * matching room is returned. Example: selecting X matches a room whose only member is X, and
     * skips a room with X and Y on the size check.
     */
    private synchronized IMRoom getExistingIMRoom_V2(ArrayList<PersonItem> otherParticipants) {
        ArrayList<IMRoom> array = new ArrayList<IMRoom>();
        int equalCnt = 0;

        if (otherParticipants == null || otherParticipants.isEmpty()) {
            return null;
        }

        loop:
        for (IMRoom curRoom : mIMRooms) {
            equalCnt = 0;

            if (   otherParticipants.size() == curRoom.getNumOfMembers()  ) {
                for (PersonItem curPerson : otherParticipants) {
                    if (curRoom.findExistingMember(curPerson.getEmailAddr())) {
                        equalCnt++;
                    }
                    else {
                        equalCnt = 0;
                        continue loop;
                    }
                }
            }
            else {
                continue loop;
            }

            if (otherParticipants.size() == equalCnt) {
                array.add(curRoom);
            }
        }

        if (!array.isEmpty()) {
            return array.get(0);    // 새 채팅방을 여는 대신 기존 채팅방 열기
        }

        return null;
    }

    /**
     * Sends one exit request per room; each success removes its room through onExitRoomSuccess.
     * Outside MainActivity there is no confirmation and the toast appears at once. In MainActivity
     * the requests go out only when OK is pressed, over mIMRooms as it is at that moment.
     */
    public synchronized void deleteAllRooms() {
        if (!(mActivity instanceof MainActivity)) {
            for (IMRoom imRoom : mIMRooms) {
                mIMDBAccessor.requestExit(imRoom.getRoomID());
            }
            Toast.makeText(mActivity, mActivity.getString(R.string.alert_imroom_title_exit)
                    + " " + mActivity.getString(R.string.alert_title_success), Toast.LENGTH_LONG).show();
        }
        else {
            AlertDialog dialog = new AlertDialog.Builder(mActivity)
                    .setTitle(mActivity.getString(R.string.alert_title_alert))
                    .setMessage("모든 채팅방에서 나가시겠습니까?")
                    .setPositiveButton(mActivity.getString(R.string.button_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    for (IMRoom imRoom : mIMRooms) {
                                        mIMDBAccessor.requestExit(imRoom.getRoomID());
                                    }
                                }
                            })
                    .setNegativeButton(mActivity.getString(R.string.button_cancel), null).show();

            /// 알림밖스 타이틀 색상변경 Workaround 시작
            // title color
            int alertTitleId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);

            if (alertTitleId != 0) {
                TextView alertTitleView = (TextView) dialog.findViewById(alertTitleId);
                if (alertTitleView != null)
                    alertTitleView.setTextColor(getResources().getColor(R.color.mainAppColor));
            }

            // title divider color
            int alertTitleDividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);

            if (alertTitleDividerId != 0) {
                View alertTitleDivider = dialog.findViewById(alertTitleDividerId);
                if (alertTitleDivider != null)
                    alertTitleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
            }
            ///// 알림밖스 타이틀 색상변경 Workaround 끝
        }
    }

    public synchronized void deleteRoom(final String rid) {
        Log.i(LOGTAG, "[IMFragment.deleteRoom] rid : " + rid);

        mIMDBAccessor.requestExit(rid);

        // DB 콜백 함수 onExitRoomSuccess(), onExitRoomFailure() 에서 모든 것을 처리
    }

    /**
     * Linear search by room id; returns null for an unknown id or an empty list.
     */
    public synchronized IMRoom getIMRoom(String rid) {
        if (mIMRooms.size() > 0) {
            for (IMRoom room : mIMRooms) {
                if (room.getRoomID().equals(rid)) {
                    return room;
                }
            }
        }

        return null;
    }

    /**
     * Refreshes one room from the database while keeping newest-first order without a full sort.
     * If the database no longer has the room, nothing changes and the old copy stays. Otherwise
     * the old copy is removed and the fresh one is placed before the first room with a strictly
     * older latest-message time, or at the end.
     */
    public synchronized void loadIMRoom(final String rid) {
        IMRoom tempRoom = mIMDBAccessor.getRoom(rid);

        if (tempRoom == null) return;

        for (IMRoom imRoom : mIMRooms) {
            if (imRoom.getRoomID().equals(rid)) {
                mIMRooms.remove(imRoom);
                break;
            }
        }

        if (mIMRooms.size() > 0) {
            for (int i = 0; i < mIMRooms.size(); i++) {
                // Example: times [50, 30, 10] and a fresh room at 30. 30 is not greater than 50 or
                // 30 but is greater than 10, so it goes in at index 2, giving [50, 30, 30, 10]; on
                // equal times the fresh room goes after the existing one.
                if (tempRoom.getLatestMsgTime().getTime() > mIMRooms.get(i).getLatestMsgTime().getTime()) {
                    mIMRooms.add(i, tempRoom);
                    break;
                } else {
                    if (i == mIMRooms.size() - 1) {
                        mIMRooms.add(tempRoom);
                        break;
                    }
                }
            }
        } else
            mIMRooms.add(tempRoom);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sets this room's badge to zero before totalling the rest, then shows the list,
                // because a room was just added or refreshed.
                updateIMBadgeNum(rid);               // 특정방

                mIMRoomListAdapter.updateRooms(mIMRooms);

                if (!mIsEditMode) {
                    mBtnEdit.setVisibility(View.VISIBLE);
                }

                mLvRoomList.setVisibility(View.VISIBLE);
                mTvNoItems.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Replaces mIMRooms with a fresh list from the database right away. Pass true from threads
     * that are not the UI thread so that _loadIMRooms runs there; callers already on it pass false
     * and the views update inline.
     */
    public synchronized void loadIMRooms(boolean isUIThreadRunnable) {

        mIMRooms = mIMDBAccessor.getRooms();

        if (isUIThreadRunnable) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    _loadIMRooms();
                }
            });
        } else {
            _loadIMRooms();
        }
    }

    /**
     * Pushes mIMRooms into the views; it must run on the UI thread. An empty list zeroes the
     * MainActivity tab badge, shows the empty state and asks the server for the user's rooms and
     * participants. isRequestedGetMyRoomsNParticipants keeps that request from being sent again on
     * each later empty load.
     */
    private synchronized void _loadIMRooms() {
        if (mIMRooms.isEmpty()) {
            if (mActivity instanceof MainActivity) {
                Log.i(LOGTAG, "[IMFragment._loadIMRooms] mainActivity.updateTabBadgeNum(0)");
                ((MainActivity) mActivity).updateTabBadgeNum(MainActivity.TAB_ID_IM, 0);
            }

            mBtnEdit.setVisibility(View.INVISIBLE);
            mLvRoomList.setVisibility(View.INVISIBLE);
            mTvNoItems.setVisibility(View.VISIBLE);

            if (!mIMDBAccessor.isRequestedGetMyRoomsNParticipants()) {
                mIMDBAccessor.requestMyRoomsNPartipants();
            }
        } else {
            Log.i(LOGTAG, "[IMFragment._loadIMRooms] sortRooms");

            sortRooms();

            // A reload can change what each row view shows, so any revealed exit button is closed
            // and the selection cleared before the adapter gets the new list.
            if (mSelectedItemView != null) {
                mSelectedItemView.findViewById(R.id.imroom_item_tvLastesMsgTime).setVisibility(View.VISIBLE);

                mSelectedItemView.findViewById(R.id.imroom_item_btnExit).setVisibility(View.INVISIBLE);

                mSelectedItemView = null;
                mSelectedRoomID = null;
            }

            updateIMBadgeNum(null);               // 전체
            Log.i(LOGTAG, "[IMFragment._loadIMRooms] updateIMBadgeNum : ");

            mIMRoomListAdapter.updateRooms(mIMRooms);
            Log.i(LOGTAG, "[IMFragment._loadIMRooms] mIMRoomListAdapter.updateRooms");
            // Ask for the members' profiles. Rooms from the server get their rooms row before getRooms
            // reads them, so none is flagged new; requestPerson asks only for people not cached yet.
            for (IMRoom room : mIMRooms) {
                for (Person participant : room.getMemberArray()) {
                    mPersonDBAccessor.requestPerson(1001, 0, 0,
                            participant.getEmailAddr(),
                            participant.getDomain(),
                            false, false);
                }

                // With the flag cleared, a later updateRoom for this room refreshes it in place
                // instead of reloading every room.
                room.setNewRoom(false);
            }

            // Edit comes back only outside edit mode and when the new-room button is visible; in a
            // host where onCreateActionBar hid New, Edit stays hidden too.
            if (!mIsEditMode && mBtnEdit != null && mBtnNewRoom.getVisibility() == View.VISIBLE) {
                mBtnEdit.setVisibility(View.VISIBLE);
            }

            mLvRoomList.setVisibility(View.VISIBLE);
            mTvNoItems.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens a room for the chosen participants and does nothing for a null or empty selection.
     * Under the eMC flavor only a one-person selection looks for an existing room, so every group
     * selection starts a new room; other flavors always look first. A new room gets a generated id
     * and one Person per PersonItem and is only handed to startIMRoomActivity with isNewRoom true;
     * it is not added to mIMRooms here.
     */
    public synchronized void openRoom(ArrayList<PersonItem> otherParticipants) {
        if (otherParticipants == null || otherParticipants.isEmpty()) {
            return;
        }

        IMRoom curRoom;
        if(SynapseUtils.isFlavorname_eMC())
        {
            if(otherParticipants.size() == 1) {
                // 동일 멤버와의 채팅방이 존재하는 경우
                curRoom = getExistingIMRoom_V2(otherParticipants);
            }
            else{
                curRoom = null;
            }
        }
        else {
            // 동일 멤버와의 채팅방이 존재하는 경우
            curRoom = getExistingIMRoom_V2(otherParticipants);
        }

        Log.i(LOGTAG, "[IMFragment.openRoom]>>>>>>>>>>>>>>>>>>>>>>");

        if (curRoom == null) {
            // 동일 멤버와의 채팅방이 존재하지 않음

            // 새 채팅방 생성
            IMRoom imRoom = new IMRoom(mIMDBAccessor.genRoomID());

            // 채팅방에 선택한 연락처 추가
            for (PersonItem person : otherParticipants) {
                imRoom.addMember(new Person(person));
            }
            // 새 채팅방을 열려고 요청함을 알림
            SynapseApp.startIMRoomActivity(mActivity, imRoom, true /* isNewRoom */);
        } else {
            // 동일 멤버와의 채팅방이 이미 존재함

            // 기존의 채팅방을 열어준다.
            SynapseApp.startIMRoomActivity(mActivity, curRoom, false);
        }
    }

    /**
     * Asks the database rather than mIMRooms, so a room not loaded in this list can still report
     * true.
     */
    public synchronized boolean roomExists(String rid) {
        return (mIMDBAccessor.getRoom(rid) != null);
    }

    /**
     * For a room already known (not flagged new) it refills the listed copy from the database and
     * takes the member array of the passed room; an id not in the list leaves the list as it is. A
     * new room triggers a full reload through loadIMRooms(false), which runs _loadIMRooms inline
     * and changes views, so this method expects the UI thread. Afterwards the list is re-sorted,
     * this room's badge is zeroed in the total, and the adapter refreshed.
     */
    public synchronized void updateRoom(IMRoom imRoom) {

        if (!imRoom.isNewRoom()) {
            for (IMRoom tempRoom : mIMRooms) {
                Log.i(LOGTAG, "[IMFragment.updateRoom] " + tempRoom.getRoomID() + " vs " + imRoom.getRoomID());

                if (tempRoom.getRoomID().equals(imRoom.getRoomID())) {
                    mIMDBAccessor.fillRoom(tempRoom);
                    tempRoom.setMemberArray(imRoom.getMemberArray());
                    break;
                }
            }
        } else {
            Log.i(LOGTAG, "[IMFragment.updateRoom] " + imRoom.getRoomID() + " : New IMRoom");

            loadIMRooms(false);              // 현재 모든 방
        }

        // 채팅방 순서변경 필요
        sortRooms();

        updateIMBadgeNum(imRoom.getRoomID());                     // 특정 방

        if (mIMRoomListAdapter != null) {
            Log.i(LOGTAG, "[IMFragment.updateRoom] mIMRoomListAdapter.updateRooms() rid : " + imRoom.getRoomID());

            mIMRoomListAdapter.updateRooms(mIMRooms);
        }
    }

    /**
     * Sorts newest latest-message time first. The comparator compares the longs instead of
     * subtracting them, so no difference can overflow into a wrong sign. Collections.sort is
     * stable, so rooms with equal times keep their order: [10, 50, 30] becomes [50, 30, 10].
     */
    private void sortRooms() {
        Comparator<IMRoom> descending = new Comparator<IMRoom>() {
            @Override
            public int compare(IMRoom obj1, IMRoom obj2) {
                long obj1MsgTime = obj1.getLatestMsgTime().getTime();
                long obj2MsgTime = obj2.getLatestMsgTime().getTime();

                if (obj1MsgTime == obj2MsgTime) {
                    return 0;
                } else if (obj1MsgTime < obj2MsgTime) {
                    return 1;
                } else {
                    return -1;
                }
            }
        };

        Collections.sort(mIMRooms, descending);
    }

    /**
     * Enters edit mode: any old selection is dropped, New and Edit are hidden, and Done and Clear
     * fade in while disabled until the fade ends, so a tap during it cannot end edit mode at once.
     * The adapter is then set to ONEPASS so rows draw in edit form.
     */
    private void startEdit() {

        mSelectedItemView = null;
        mSelectedRoomID = null;

        mIsEditMode = true;

        mAniShow.cancel();

        mBtnNewRoom.setAnimation(null);
        mBtnNewRoom.setVisibility(View.INVISIBLE);

        mBtnEdit.setAnimation(null);
        mBtnEdit.setVisibility(View.INVISIBLE);

        mBtnDone.setAnimation(mAniShow);
        mBtnDone.setVisibility(View.VISIBLE);

        mBtnClear.setAnimation(mAniShow);
        mBtnClear.setVisibility(View.VISIBLE);

        mAniShow.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mBtnDone.setEnabled(false);
                mBtnClear.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mBtnDone.setEnabled(true);
                mBtnClear.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mAniShow.start();

        mIMRoomListAdapter.setEditMode(IMRoomListAdapter.EditMode.ONEPASS);
    }

    /**
     * Recomputes the unread total. With rid null it sums every room's badge; with a rid it first
     * sets that room's count to zero. Example: counts [2, 0, 5] and rid of the first room give 0 +
     * 0 + 5 = 5. The total goes to the IM tab when the host is MainActivity, otherwise to the More
     * fragment through MainActivity.getInstance().
     */
    private synchronized void updateIMBadgeNum(String rid) {

        int badge_num = 0;

        if (!mIMRooms.isEmpty()) {
            if (rid == null) {
                for (IMRoom imRoom : mIMRooms) {

                    badge_num += imRoom.getBadgeNum();
                }
            } else {
                for (IMRoom imRoom : mIMRooms) {

                    if (imRoom.getRoomID().equals(rid)) {

                        imRoom.setBadgeNum(0);

                        Log.i(LOGTAG, "[IMFragment.updateIMBadgeNum] imRoom.setBadgeNum(0)");
                    }

                    badge_num += imRoom.getBadgeNum();
                }
            }
        }

        if (mActivity instanceof MainActivity) {
            Log.i(LOGTAG, "[IMFragment.updateIMBadgeNum] mainActivity.updateTabBadgeNum(" + badge_num + ")");
            ((MainActivity) mActivity).updateTabBadgeNum(MainActivity.TAB_ID_IM, badge_num);
        }
        else {
            Log.i(LOGTAG, "[IMFragment.updateIMBadgeNum] mainActivity.getMoreFragment().updateImBadgeNum(" + badge_num + ")");
            MainActivity.getInstance().getMoreFragment().updateImBadgeNum(badge_num);
        }
    }

}
