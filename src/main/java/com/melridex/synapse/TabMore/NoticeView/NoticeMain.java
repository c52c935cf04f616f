/*
 * Shows the notice list and a selected notice's detail page inside a host Activity, using a top
 * bar and a list container that the caller supplies. The constructor wires views, registers with
 * the person and message database accessors, and reads board and search settings. onResume then
 * builds the board selector and search row and loads messages; later reloads come from database
 * callbacks. Loaded messages go into mIMSMsgs and then into IMSMsgListAdapter; tapping a row
 * renders it into mWvContent, and the back paths restore the list. Every mode switch (list,
 * content, edit) reuses one fade animation, mAniShow, and one shared set of top-bar buttons.
 */
package com.melridex.synapse.TabMore.NoticeView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.IMDBAccessor;
import com.melridex.synapse.Databases.IMData.IMSMsg;
import com.melridex.synapse.Databases.OrgDBAccessor;
import com.melridex.synapse.Databases.PersonDBAccessor;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.TabMore.WebView.WebActivity;
import com.melridex.synapse.Utilities.SynapseUtils;
import com.melridex.synapse.Utilities.widget.CustomFastScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import androidx.core.content.ContextCompat;

import app.audio.StringPair;
import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneConfig;

public class NoticeMain implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener,
        PersonDBAccessor.CallbackListener,
        IMDBAccessor.SendMsgListener,
        IMDBAccessor.RecvMsgListener,
        RadioGroup.OnCheckedChangeListener {

    private static final String NOTICE_BOARD_STRING = "게시판";
    private static final String NOTICE_BOARD_TYPE_ALL = "전체";
    /**
     * Board count threshold. Above it, the search row replaces the board radio buttons and the
     * top-bar search toggle is hidden. The layout offers exactly four board radio buttons, which
     * matches this value.
     */
    private static final int SHOW_BOARD_BUTTON_ABOVE_COUNT = 4;

    private Activity mActivity;
    private LinearLayout mLlTopbar;
    private LinearLayout mLlNoticeListMain;

    private PersonDBAccessor mPersonDBAccessor;
    private OrgDBAccessor mOrgDBAccessor;
    private IMDBAccessor mIMDBAccessor;

    private Animation mAniShow;

    private TextView mTvTitle;
    private ImageButton mBtnBack;
    private ImageButton mBtnNew;
    private ImageButton mBtnEdit;
    private ImageButton mBtnSearch;
    private Button mBtnDone;

    private TextView mTvNoItems;
    private CustomFastScrollView mCfsvNotices;
    private WebView mWvContent;

    private EditText mEtSearch;
    private Button mBtnSendSearch;
    private Button mBtnSendVoiceSearch;

    /**
     * Selected board as used by loadIMSMsgsByIdx. 0 means all boards, and n means
     * mNoticeBoards.get(n - 1). It is kept in step by both the dialog and the radio group.
     */
    private int mCheckedNotiBoardIdx = 0;
    private SnailPhoneConfig mCfgHandler;
    private ArrayList<StringPair> mNoticeBoards;
    private AlertDialog mBoardsAlertDialog;

    private LinearLayout mLlNoticeSearchBox;

    /**
     * True between startEdit and editDone. While it is set, row taps do not open content, and
     * processIMSMsgs does not re-show the edit button.
     */
    private boolean mIsEditMode;

    /**
     * Stays null until setupNoticeSearchLayout (or setupNoticeBoard) assigns a button. Every use
     * is null-checked, because the constructor's dialog callback can run before either has
     * happened.
     */
    private Button mBtnNotiBoardCategory = null;
    private RadioGroup mRgBoardType = null;

    private ArrayList<IMSMsg> mIMSMsgs;
    private IMSMsgListAdapter mIMSMsgListAdapter;
    private IMSMsg mSelectedIMSMsg;

    /**
     * Index of a message to open once the list first loads; -1 means none. It is read from the
     * launching Intent and cleared after onResume uses it.
     */
    private int mReqMsgIdx = -1;
    /**
     * Row whose delete button is currently revealed, paired with mSelectedMsgIdx. Both are reset
     * together to null/-1 whenever the list reloads, edit mode changes or the user starts
     * scrolling.
     */
    private View mSelectedItemView = null;
    private int mSelectedMsgIdx = -1;

    /**
     * Must be constructed after SynapseService is available, because it fetches the three
     * accessors immediately. The view ids it looks up must exist in llTopbar and llNoticeListMain.
     */
    public NoticeMain(Activity activity, LinearLayout llTopbar, LinearLayout llNoticeListMain) {
        mActivity = activity;
        mLlTopbar = llTopbar;
        mLlNoticeListMain = llNoticeListMain;

        SynapseService service = SynapseService.getInstance();
        mPersonDBAccessor = service.getPersonDBAccessor();
        mOrgDBAccessor = service.getOrgDBAccessor();
        mIMDBAccessor = service.getIMDBAccessor();
        // These three registrations are undone in onDestroy. Skipping that call leaves this object
        // receiving database callbacks after its views are gone.
        mPersonDBAccessor.subscribe(this);
        mIMDBAccessor.addSendMsgListener(this);
        mIMDBAccessor.addRecvMsgListener(this);
        // A 300 ms fade-in shared by every view that appears on a mode switch. Each switch cancels
        // it, attaches it to the new views, installs a fresh listener and restarts it.
        mAniShow = new AlphaAnimation(0.0f, 1.0f);
        mAniShow.setDuration(300);

        mTvTitle = mLlTopbar.findViewById(R.id.notice_topbar_tvTitle);
        mBtnBack = mLlTopbar.findViewById(R.id.notice_topbar_btnBack);
        mBtnNew = mLlTopbar.findViewById(R.id.notice_topbar_btnNew);
        mBtnEdit = mLlTopbar.findViewById(R.id.notice_topbar_btnEdit);
        mBtnSearch = mLlTopbar.findViewById(R.id.notice_topbar_btnSearch);
        mBtnDone = mLlTopbar.findViewById(R.id.notice_topbar_btnDone);
        mTvNoItems = mLlNoticeListMain.findViewById(R.id.notice_main_tvNoItems);
        mCfsvNotices = mLlNoticeListMain.findViewById(R.id.notice_main_cfsvNotices);
        mWvContent = mLlNoticeListMain.findViewById(R.id.notice_main_wvContent);

        mBtnBack.setOnClickListener(this);
        mBtnNew.setOnClickListener(this);
        mBtnEdit.setOnClickListener(this);
        mBtnSearch.setOnClickListener(this);
        mBtnDone.setOnClickListener(this);

        mEtSearch = mLlNoticeListMain.findViewById(R.id.notice_main_etSearch);
        mBtnSendSearch = mLlNoticeListMain.findViewById(R.id.notice_main_btnSendSearch);
        mBtnSendVoiceSearch = mLlNoticeListMain.findViewById(R.id.notice_main_btnSendVoiceSearch);

        mCfgHandler = SnailPhoneManager.getInstance().config;
        mNoticeBoards = mCfgHandler.getNotiBoards();
        // Position 0 is the "all" entry and board k sits at position k. The dialog's `which` value
        // can therefore be used directly as a board index; for example, picking the third row
        // gives 2, which selects mNoticeBoards.get(1).
        ArrayList<CharSequence> notiBoardNames = new ArrayList<CharSequence>();
        notiBoardNames.add(mActivity.getString(R.string.subtab_title_recents_all));
        for (StringPair c : mNoticeBoards) {
            notiBoardNames.add(c.second);
        }
        mBoardsAlertDialog = new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getString(R.string.text_notice_board) + " " + mActivity.getString(R.string.button_select))
                .setAdapter(new ArrayAdapter<CharSequence>(mActivity, android.R.layout.select_dialog_item, notiBoardNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Remembering the choice lets the search button and a cleared search box
                        // reload the same board later.
                        mCheckedNotiBoardIdx = which;
                        loadIMSMsgsByIdx(which);
                    }
                })
                .create();

        String orgCode = mActivity.getString(R.string.default_org_code);
        // Order matters here. With more than four boards the toggle is hidden outright; the
        // org-code check comes next. Only if the button is still showing is its outline set to
        // reflect the stored search setting.
        if (mNoticeBoards.size() > SHOW_BOARD_BUTTON_ABOVE_COUNT) {
            //게시판이 4개를 넘으면 공지사항 검색탭 버튼 영구 감추기
            mBtnSearch.setVisibility(View.GONE);
        } else if (orgCode != null && orgCode.equals("cb21") && !mCfgHandler.parserHolder.isNoticeSearchAllowed()) {
            //특정 기관 코드에서 검색이 허용되지 않으면 검색 버튼 감추기
            mBtnSearch.setVisibility(View.GONE);
        }else if (mBtnSearch.getVisibility() != View.GONE) {
            // A rounded, outlined background marks search as on, and removing the background marks
            // it as off. onClick toggles between these same two looks.
            if (mCfgHandler.parserHolder.isNoticeSearchEnabled()) {
                //공지사항 검색 버튼 위젯 변경
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setCornerRadius(24);
                shape.setStroke(5, ContextCompat.getColor(mActivity, R.color.mainToneUp2));
                mBtnSearch.setBackground(shape);
            } else {
                mBtnSearch.setBackground(null);
            }
        }

        mLlNoticeSearchBox = mLlNoticeListMain.findViewById(R.id.notice_main_llSearchbox);
        // Uses the same condition as the return at the top of setupNoticeBoard and the re-show in
        // showContent(false). The search row and the board radio buttons are therefore never
        // offered together.
        if (mCfgHandler.parserHolder.isNoticeSearchEnabled() || mNoticeBoards.size() > SHOW_BOARD_BUTTON_ABOVE_COUNT) {
            mLlNoticeSearchBox.setVisibility(View.VISIBLE);
        } else {
            mLlNoticeSearchBox.setVisibility(View.GONE);
        }

        showBackButton(false);

        //현재 사용자가 공지사항을 작성할 수 있는지 확인
        String needToUseNewBtn = mCfgHandler.getAppSettingsParser().getString("notice", "use_btn_write");
        // An app setting of "1" forces the write button on. Otherwise the profile permission value
        // decides.
        if (needToUseNewBtn != null && needToUseNewBtn.equals("1")) {
            mBtnNew.setVisibility(View.VISIBLE);
        } else {
            int permission = mCfgHandler.getProfileParser().getInt32("up", "permission.i32");
            Log.d("SynapseUtils", "[NoticeMain] permission " + permission);
            // The masked test requires both the 2 and 4 bits. For example, 6 or 7 passes, while 4
            // gives (4 & 6) = 4 and fails.
            if (permission == 1 || (permission&6) == 6) {
                mBtnNew.setVisibility(View.VISIBLE);
            } else {
                mBtnNew.setVisibility(View.GONE);
            }
        }

        WebSettings webSettings = mWvContent.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDefaultTextEncodingName("UTF-8");
        mWvContent.setWebViewClient(new Callback());

        //웹뷰의 콘텐츠 폰트가 시스템 글꼴 배율을 따르도록 설정 (최대 120%)
        final float scale = Settings.System.getFloat(mActivity.getContentResolver(), Settings.System.FONT_SCALE, 1);
        if ( scale > 1f ) {
            WebSettings wvWebSettings = mWvContent.getSettings();
            // The result is capped at 120. A scale of 1.15 gives setTextZoom(115), and 1.3 gives
            // 120.
            if ( scale >= 1.2 )
                wvWebSettings.setTextZoom(120);
            else
                wvWebSettings.setTextZoom((int) (scale * 100));
        }

        mIsEditMode = false;
        mIMSMsgs = new ArrayList<IMSMsg>();
        // The adapter receives this object as well as the list. Delete-button clicks reach onClick
        // with the row's IMSMsg in the view tag, and row taps reach onItemClick.
        mIMSMsgListAdapter = new IMSMsgListAdapter(mActivity, R.layout.imsmsg_item, mIMSMsgs, this);
        ListView lvNotices = mLlNoticeListMain.findViewById(R.id.notice_main_lvNotices);
        lvNotices.setAdapter(mIMSMsgListAdapter);
        lvNotices.setOnItemClickListener(this);
        mCfsvNotices.setOnScrollListener(this);
        resetWebView();

        // Set when the screen is opened to show a specific notice; -1 is the absent default.
        mReqMsgIdx = mActivity.getIntent().getIntExtra("com.melridex.synapse.IM.MsgIdx", -1);

        mEtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String searchText = s.toString().trim();
                // Clearing the search text acts as cancelling the search. The current board's full
                // list is reloaded without a keyword and the keyboard is dismissed.
                if( searchText == null || searchText.length() == 0) {
                    int checkedIdx = mCheckedNotiBoardIdx;

                    // When the radio buttons are showing, the checked button decides the board
                    // rather than the value stored from the dialog.
                    if( mRgBoardType.getVisibility() == View.VISIBLE )
                        checkedIdx = getBoardIdxOf(mRgBoardType.getCheckedRadioButtonId());

                    loadIMSMsgsByIdx(checkedIdx);
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEtSearch.getWindowToken(), 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Removes the message from the database, then drops the first list entry with that index and
     * pushes the list to the adapter. The loop stops at the first match, so nothing changes on
     * screen if the index is not in the list.
     */
    private synchronized void deleteIMSMsg(int smsgIdx) {
        mIMDBAccessor.deleteIMSMsg(smsgIdx);

        for (int i = 0; i < mIMSMsgs.size(); i++) {
            if (mIMSMsgs.get(i).getIndex() == smsgIdx) {
                mIMSMsgs.remove(i);
                mIMSMsgListAdapter.reloadData(mIMSMsgs);
                // Deleting the last notice leaves nothing to edit. Calling editDone restores the
                // normal top bar and shows the empty-list message.
                if( mIMSMsgListAdapter.getCount() == 0){
                    editDone();
                }
                break;
            }
        }
    }

    /**
     * Leaves edit mode. It closes any revealed delete button, swaps Done back for the normal
     * buttons with a fade, and tells the adapter to stop showing delete controls.
     */
    private void editDone() {
        if (mSelectedItemView != null) {
            mSelectedItemView.findViewById(R.id.imsmsg_item_ivMore).setVisibility(View.VISIBLE);
            mSelectedItemView.findViewById(R.id.imsmsg_item_btnDelete).setVisibility(View.INVISIBLE);
            mSelectedItemView = null;
            mSelectedMsgIdx = -1;
        }

        mIsEditMode = false;
        mAniShow.cancel();
        mBtnDone.setAnimation(null);
        mBtnDone.setVisibility(View.INVISIBLE);
        // GONE marks a button that is switched off for this user or configuration, and INVISIBLE
        // marks one that is only hidden for the current mode. Only buttons that are not GONE are
        // brought back.
        if (mBtnNew.getVisibility() != View.GONE) {
            mBtnNew.setAnimation(mAniShow);
            mBtnNew.setVisibility(View.VISIBLE);
        }
        if (mBtnSearch.getVisibility() != View.GONE) {
            mBtnSearch.setAnimation(mAniShow);
            mBtnSearch.setVisibility(View.VISIBLE);
        }
        // With no notices left, the edit button is removed and the empty-list text fades in
        // instead of the list.
        if( mIMSMsgListAdapter.getCount() > 0 ) {
            mBtnEdit.setAnimation(mAniShow);
            mBtnEdit.setVisibility(View.VISIBLE);
        }else{
            mBtnEdit.setAnimation(null);
            mBtnEdit.setVisibility(View.GONE);
            mCfsvNotices.setAnimation(null);
            mCfsvNotices.setVisibility(View.INVISIBLE);
            mTvNoItems.setAnimation(mAniShow);
            mTvNoItems.setVisibility(View.VISIBLE);
        }


        if( mBtnNotiBoardCategory != null )
            mBtnNotiBoardCategory.setVisibility(View.VISIBLE);

        // Buttons stay disabled while the fade runs and are re-enabled when it ends. This prevents
        // a tap mid-transition from starting another mode change on views that are still
        // animating.
        mAniShow.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (mBtnNew.getVisibility() != View.GONE) {
                    mBtnNew.setEnabled(false);
                }
                if (mBtnSearch.getVisibility() != View.GONE) {
                    mBtnSearch.setEnabled(false);
                }
                mBtnEdit.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mBtnNew.getVisibility() != View.GONE) {
                    mBtnNew.setEnabled(true);
                }
                if (mBtnSearch.getVisibility() != View.GONE) {
                    mBtnSearch.setEnabled(true);
                }

                mBtnEdit.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mAniShow.start();

        mIMSMsgListAdapter.setEditMode(mIsEditMode);
    }

    /**
     * Looks the index up in the adapter's current items rather than in mIMSMsgs. It only finds
     * messages that processIMSMsgs has already pushed to the adapter, and returns null otherwise.
     */
    private synchronized IMSMsg getIMSMsg(int index) {
        int count = mIMSMsgListAdapter.getCount();
        for (int i = 0; i < count; i++) {
            IMSMsg imSMsg = mIMSMsgListAdapter.getItem(i);
            if (imSMsg.getIndex() == index)
                return imSMsg;
        }

        return null;
    }

    /**
     * Builds the detail page as one HTML document: title, writer, recipients, posted time and end
     * time, followed by the message body. With writerName null, the writer comes from the person
     * database, and a later REQUEST_PERSON_DONE event calls this again with the resolved name.
     */
    private void loadContent(IMSMsg imSMsg, String writerName) {
        String strWriter;
        // The request is tagged with 1012, and onPersonDBEvent only reacts to events carrying that
        // same value. This keeps other person lookups from re-rendering the notice.
        if (writerName == null)
            strWriter = mPersonDBAccessor.requestPerson(
                    1012,
                    0,
                    0,
                    imSMsg.getWriter().getEmailAddr(),
                    imSMsg.getWriter().getDomain(),
                    false,
                    false).getDispName();
        else
            strWriter = writerName;

        String strRecipients = mActivity.getString(R.string.text_notice_recipients);
        // A recipient note from the message takes priority. Otherwise the address type and address
        // decide the text, and the "unknown" string is used when either of them is null.
        if (imSMsg.getDANote() != null) {
            Log.i("SynapseUtils", "imSMsg.getDANote() : " + imSMsg.getDANote());
            strRecipients += imSMsg.getDANote();
        } else {
            if (imSMsg.getDAType() != null && imSMsg.getDAddr() != null) {
                if (imSMsg.getDAType().equals("dv1")) {
                    // The address holds a division index, and 0 stands for all divisions. Any
                    // other value is shown as that division's path.
                    int divIndex1 = Integer.parseInt(imSMsg.getDAddr());
                    if (divIndex1 == 0) {
                        strRecipients += mActivity.getString(R.string.text_all_divisions);
                    } else {
                        Log.i("SynapseUtils", " " + divIndex1 + " : " + mOrgDBAccessor.getDivisionPath(divIndex1));
                        strRecipients += mOrgDBAccessor.getDivisionPath(divIndex1);
                    }
                } else if (imSMsg.getDAType().equals("dv2")) {
                    int divIndex2 = Integer.parseInt(imSMsg.getDAddr());
                    if (divIndex2 == 0) {
                        strRecipients += mActivity.getString(R.string.text_all_divisions);
                    } else {
                        Log.i("SynapseUtils", " " + divIndex2 + " :: " + mOrgDBAccessor.getDivisionPath(divIndex2));
                        // Same as dv1, except that a non-zero division also gets the "including
                        // child divisions" suffix appended.
                        strRecipients += mOrgDBAccessor.getDivisionPath(divIndex2) + " " + mActivity.getString(R.string.text_notice_including_child_div);
                    }
                }
            } else {
                strRecipients += mActivity.getString(R.string.text_unknown);
            }
        }

        // Dates use the app's full-date pattern in the device locale. The time of day is added
        // separately by SynapseUtils.getTimeString.
        SimpleDateFormat sdf = new SimpleDateFormat(mActivity.getResources().getString(R.string.format_full_date), Locale.getDefault());

        String title = (imSMsg.getTitle() == null) ? "" : imSMsg.getTitle();
        String content = (imSMsg.getContent() != null) ? imSMsg.getContent() : "";
        // Title, writer and recipients are HTML-escaped, so characters such as < appear as text.
        // The body is appended unescaped, so its markup is rendered.
        String htmlCode = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
                "<html><body bgcolor=\"#ffffff\" style=\"word-break:break-all\">" +
                "<div style=\"line-height:2.3em\"><bold><font color=\"#000000\" size=\"4\">" + TextUtils.htmlEncode(title) + "</font></bold></div>" +
                "<hr color=\"f2f2f2\" size=\"1\">" +
                "<font color=\"#a0a0a0\" size=\"2\">" + mActivity.getString(R.string.text_notice_writer) + TextUtils.htmlEncode(strWriter == null ? "" : strWriter) + "</font><br>" +
                "<font color=\"#a0a0a0\" size=\"2\">" + TextUtils.htmlEncode(strRecipients) + "</font><br>" +
                "<font color=\"#a0a0a0\" size=\"2\">" + mActivity.getString(R.string.text_notice_date) + sdf.format(imSMsg.getTime()) + " " + SynapseUtils.getTimeString(mActivity, imSMsg.getTime()) + "</font><br>" +
                "<font color=\"#a0a0a0\" size=\"2\">공지기한: " + sdf.format(imSMsg.getEndTime()) + " " + SynapseUtils.getTimeString(mActivity, imSMsg.getEndTime()) + "</font><br>" +
                "<hr color=\"f2f2f2\" size=\"1\">" +
                content + "</body></html>";

        // Clearing cache and history before loading stops a previous notice's page from being
        // reached through WebView history.
        mWvContent.clearCache(true);
        mWvContent.clearHistory();
        mWvContent.loadDataWithBaseURL(null, htmlCode, "text/html", "utf-8", null);
    }

    private void loadFilteredIMSMsgsForNotice(String filterDiv, String filterWriter, boolean byDBEvent) {
        mIMSMsgs = mIMDBAccessor.getFilteredIMSMsgs("smsg", filterDiv, filterWriter, false, false);
        if (byDBEvent) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    processIMSMsgs();
                }
            });
        } else {
            processIMSMsgs();
        }
    }

    /**
     * Converts a radio button id to a board index using the same numbering as
     * mCheckedNotiBoardIdx. Any id other than the four board buttons, including the "all" button
     * or -1 for nothing checked, gives 0.
     */
    private int getBoardIdxOf(int checkedId) {
        switch (checkedId) {
            case R.id.notice_main_rbtBoardType1:
                return 1;
            case R.id.notice_main_rbtBoardType2:
                return 2;
            case R.id.notice_main_rbtBoardType3:
                return 3;
            case R.id.notice_main_rbtBoardType4:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Updates the category button label (when that button exists) and reloads messages for one
     * board. Index 0 loads all boards; for example, index 2 filters by mNoticeBoards.get(1).first
     * and labels the button with its .second.
     */
    private void loadIMSMsgsByIdx(int checkedIdx) {
        SpannableStringBuilder btTtitle = null;
        SpannableString boardString = null;
        SpannableString categoryName = null;

        if( mBtnNotiBoardCategory != null ) {
            btTtitle = new SpannableStringBuilder();
            // The label has two lines: a small 12dp "board ▼" header and, below it, the 16dp board
            // name. setupNoticeSearchLayout builds the same layout.
            boardString = new SpannableString(mActivity.getString(R.string.text_notice_board) + " ▼" + "\n");
            boardString.setSpan(new AbsoluteSizeSpan(12, true), 0, boardString.length(), 0);
        }

        if( checkedIdx == 0 ){
            if( mBtnNotiBoardCategory != null )
                categoryName = new SpannableString(mActivity.getString(R.string.subtab_title_recents_all));
        }else {
            // Index n maps to n - 1 because index 0 is the "all" entry, which has no StringPair.
            StringPair c = mNoticeBoards.get(checkedIdx - 1);
            if( mBtnNotiBoardCategory != null )
                categoryName =  new SpannableString(c.second);
        }

        if( mBtnNotiBoardCategory != null ) {
            categoryName.setSpan(new AbsoluteSizeSpan(16, true), 0, categoryName.length(), 0);
            btTtitle.append(boardString);
            btTtitle.append(categoryName);
            mBtnNotiBoardCategory.setText(btTtitle);
        }

        // A null board filter means every board. The search keyword is added inside
        // loadIMSMsgsForNotice.
        if( checkedIdx == 0)
            loadIMSMsgsForNotice(null, false);
        else{
            StringPair c = mNoticeBoards.get(checkedIdx - 1);
            loadIMSMsgsForNotice(c.first, false);
        }
    }

    /**
     * Loads every notice with no board or keyword filter. onResume and new-message events use this
     * path.
     */
    private void loadIMSMsgsForNotice(boolean byDBEvent) {
        mIMSMsgs = mIMDBAccessor.getIMSMsgs("smsg", false, false);
        // Database events arrive off the UI thread. The query runs on the calling thread, and only
        // the view update is posted to the UI thread.
        if (byDBEvent) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    processIMSMsgs();
                }
            });
        } else {
            processIMSMsgs();
        }
    }

    /**
     * Reads the search box on each call, so any board reload also applies the current keyword. An
     * empty or whitespace-only box falls back to the plain board query.
     */
    private void loadIMSMsgsForNotice(String filterBoardType, boolean byDBEvent) {
        String filterKeyword = mEtSearch.getText().toString().trim();
        // trim never returns null, so the length check alone decides whether a keyword is present.
        if( filterKeyword != null && filterKeyword.length() > 0 ) {
            mIMSMsgs = mIMDBAccessor.getFilteredIMSMsgs("smsg", filterBoardType, filterKeyword, false, false);
        }else {
            mIMSMsgs = mIMDBAccessor.getIMSMsgs("smsg", filterBoardType, false, false);
        }
        if (byDBEvent) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    processIMSMsgs();
                }
            });
        } else {
            processIMSMsgs();
        }
    }
    /**
     * Read notices are deleted at once. An unread notice is first marked as deleting and a read
     * receipt is sent; onReadSuccess then finishes the deletion, and onReadFailure clears the
     * flag.
     */
    private synchronized void onIMSMsgDeleted(IMSMsg imSMsg) {
        if (imSMsg.isConfirmed()) {
            deleteIMSMsg(imSMsg.getIndex());
        } else if (!imSMsg.isDeleting()) {
            imSMsg.setDeleting(true);
            mIMDBAccessor.requestSendingReadForSingleMessage(imSMsg.getIndex());
        }
    }

    /**
     * Marks an unread notice as confirmed locally before the server replies, and onReadFailure
     * reverts this. The notice is then remembered as the selection so a later writer-name lookup
     * knows which notice to re-render.
     */
    private void onIMSMsgSelected(IMSMsg imSMsg) {
        if (!imSMsg.isConfirmed()) {
            imSMsg.setConfirmed(true);
            mIMDBAccessor.requestSendingReadForSingleMessage(imSMsg.getIndex());
        }
        mSelectedIMSMsg = imSMsg;
        loadContent(imSMsg, null);
        showContent(true);
    }

    /**
     * Pushes mIMSMsgs to the screen. An empty result shows only the empty-list text, while a
     * non-empty one reloads the adapter and shows the list.
     */
    private void processIMSMsgs() {
        if (mIMSMsgs.isEmpty()) {
            mBtnEdit.setVisibility(View.GONE);
            mCfsvNotices.setVisibility(View.INVISIBLE);
            mTvNoItems.setVisibility(View.VISIBLE);
        } else {
            // A reload can move rows, so any revealed delete button is closed before the new data
            // binds to reused row views.
            if (mSelectedItemView != null) {
                mSelectedItemView.findViewById(R.id.imsmsg_item_ivMore).setVisibility(View.VISIBLE);
                mSelectedItemView.findViewById(R.id.imsmsg_item_btnDelete).setVisibility(View.INVISIBLE);
                mSelectedItemView = null;
                mSelectedMsgIdx = -1;
            }
            mIMSMsgListAdapter.reloadData(mIMSMsgs);
            // The edit button is kept hidden while editing or while a notice is open, because
            // those modes manage it themselves.
            if (!mIsEditMode && mWvContent.getVisibility() != View.VISIBLE)
                mBtnEdit.setVisibility(View.VISIBLE);
            mCfsvNotices.setVisibility(View.VISIBLE);
            mTvNoItems.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Loads a blank white page, so the previous notice is not briefly visible the next time the
     * WebView is shown.
     */
    private void resetWebView() {
        mWvContent.clearCache(true);
        mWvContent.clearHistory();
        mWvContent.loadDataWithBaseURL(null,
                "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
                        "<html><body bgcolor=\"#ffffff\"></body></html>", "text/html", "utf-8", null);
    }

    /**
     * The arguments are in dp and are converted to pixels with the current display density. For
     * example, 18 at density 2.0 gives 36 px. Views whose layout params have no margins are left
     * as they are.
     */
    private void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
            p.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, l, metrics),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, t, metrics),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, r, metrics),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, b, metrics));
            v.requestLayout();
        }

    }

    /**
     * Rebuilds the board selector from the current config. The radio group is hidden first and
     * shown again only in the few-boards case. onClick calls this again after the search toggle
     * flips, so the choice between the search row and radio buttons follows the new setting.
     */
    private void setupNoticeBoard() {
        mNoticeBoards = mCfgHandler.getNotiBoards();
        mRgBoardType = (RadioGroup) mLlNoticeListMain.findViewById(R.id.notice_main_rgBoardType);
        mRgBoardType.setVisibility(View.GONE);

        // With search on or more than four boards, board choice goes through the category button
        // that setupNoticeSearchLayout sets up. The radio group therefore stays hidden.
        if ( mCfgHandler.parserHolder.isNoticeSearchEnabled() || mNoticeBoards.size() > SHOW_BOARD_BUTTON_ABOVE_COUNT) {
            return;
        } else if (mNoticeBoards.size() > SHOW_BOARD_BUTTON_ABOVE_COUNT) {
            //상단바 버튼으로 게시판 선택창 보여주기
            mBtnNotiBoardCategory = (Button) mLlTopbar.findViewById(R.id.notice_topbar_btnBoard);
            mBtnNotiBoardCategory.setVisibility(View.VISIBLE);
            mBtnNotiBoardCategory.setOnClickListener(this);

            ArrayList<CharSequence> notiBoardNames = new ArrayList<CharSequence>();
            notiBoardNames.add(mActivity.getString(R.string.subtab_title_recents_all));
            for (StringPair c : mNoticeBoards) {
                notiBoardNames.add(c.second);
            }
            mBoardsAlertDialog = new AlertDialog.Builder(mActivity)
                    .setTitle(mActivity.getString(R.string.text_notice_board) + " " + mActivity.getString(R.string.button_select))
                    .setAdapter(new ArrayAdapter<CharSequence>(mActivity, android.R.layout.select_dialog_item, notiBoardNames), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mCheckedNotiBoardIdx = which;
                            loadIMSMsgsByIdx(which);
                        }
                    })
                    .create();

            int textViewId = mBoardsAlertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            if (textViewId != 0) {
                TextView tv = (TextView) mBoardsAlertDialog.findViewById(textViewId);
                if (tv != null) {
                    tv.setTextColor(mBoardsAlertDialog.getContext().getResources().getColor(R.color.mainAppColor));
                }
            }

            int dividerId = mBoardsAlertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            if (dividerId != 0) {
                View divider = mBoardsAlertDialog.findViewById(dividerId);
                if (divider != null) {
                    divider.setBackgroundColor(mBoardsAlertDialog.getContext().getResources().getColor(R.color.mainAppColor));
                }
            }
        } else if (mNoticeBoards.size() > 1) {
            //게시판 버튼 나열
            mRgBoardType.setVisibility(View.VISIBLE);

            // Slot 0 is "all" and slots 1 to 4 are board buttons. This branch only runs with two
            // to four boards, so i + 1 stays within the five slots.
            RadioButton boardTypeButtons[] = new RadioButton[5];
            boardTypeButtons[0] = (RadioButton) mLlNoticeListMain.findViewById(R.id.notice_main_rbtBoardTypeAll);
            boardTypeButtons[1] = (RadioButton) mLlNoticeListMain.findViewById(R.id.notice_main_rbtBoardType1);
            boardTypeButtons[2] = (RadioButton) mLlNoticeListMain.findViewById(R.id.notice_main_rbtBoardType2);
            boardTypeButtons[3] = (RadioButton) mLlNoticeListMain.findViewById(R.id.notice_main_rbtBoardType3);
            boardTypeButtons[4] = (RadioButton) mLlNoticeListMain.findViewById(R.id.notice_main_rbtBoardType4);

            mRgBoardType.setOnCheckedChangeListener(this);

            // Board i is labelled on button i + 1, leaving the "all" button's own text unchanged.
            for (int i = 0; i < mNoticeBoards.size(); i++)
                boardTypeButtons[i + 1].setText(mNoticeBoards.get(i).second);

            // Removes the unused buttons from the top down. For example, with 2 boards, buttons 4
            // and 3 are removed, leaving all, 1 and 2.
            for (int i = 4; i > mNoticeBoards.size(); i--)
                mRgBoardType.removeView(boardTypeButtons[i]);

        } else {
            //게시판 버튼 나열 하지 않음
            mRgBoardType = null;
        }
    }

    /**
     * Styles the search row and attaches the search listeners. If setupNoticeBoard did not pick a
     * top-bar button, the category button inside the list container is used. The label is reset to
     * "all" each time, although mCheckedNotiBoardIdx is not reset.
     */
    private void setupNoticeSearchLayout() {
        //검색 버튼 리스너 설정
        mBtnSendSearch.setOnClickListener(this);
        mBtnSendVoiceSearch.setOnClickListener(this);

        //게시판 종류 및 전체 카테고리 버튼
        if( mBtnNotiBoardCategory == null )
            mBtnNotiBoardCategory = mLlNoticeListMain.findViewById(R.id.notice_main_btnBoardCategory);

        GradientDrawable shapeCategory = new GradientDrawable();
        shapeCategory.setShape(GradientDrawable.RECTANGLE);
        shapeCategory.setCornerRadius(24);
        shapeCategory.setStroke(2, Color.parseColor("#2E7D32"));
        mBtnNotiBoardCategory.setBackground(shapeCategory);

        //검색창 뷰
        GradientDrawable shapeEt = new GradientDrawable();
        shapeEt.setShape(GradientDrawable.RECTANGLE);
        shapeEt.setColor(Color.parseColor("#80E0E0E0"));
        shapeEt.setCornerRadius(24);
        shapeEt.setStroke(0, Color.parseColor("#2E7D32"));
        mEtSearch.setBackground(shapeEt);
        mEtSearch.setHint("\uD83D\uDD0D" + mActivity.getString(R.string.text_search));

        //검색 버튼
        GradientDrawable shapeSend = new GradientDrawable();
        shapeSend.setShape(GradientDrawable.RECTANGLE);
        shapeSend.setCornerRadius(24);
        shapeSend.setStroke(1, Color.parseColor("#2E7D32"));
        mBtnSendSearch.setBackground(shapeSend);

        // Two lines are needed so that the "board ▼" header and the board name in the label each
        // get their own line.
        mBtnNotiBoardCategory.setSingleLine(false);
        mBtnNotiBoardCategory.setMaxLines(2);
        mBtnNotiBoardCategory.setGravity(Gravity.CENTER);

        SpannableStringBuilder btTtitle = new SpannableStringBuilder();
        SpannableString boardString = new SpannableString(mActivity.getString(R.string.text_notice_board) + " ▼" + "\n");
        boardString.setSpan(new AbsoluteSizeSpan(12, true), 0,  boardString.length(), 0);
        SpannableString categoryName = new SpannableString(mActivity.getString(R.string.subtab_title_recents_all));
        categoryName.setSpan(new AbsoluteSizeSpan(16, true), 0, categoryName.length(), 0);

        btTtitle.append(boardString);
        btTtitle.append(categoryName);

        mBtnNotiBoardCategory.setText(btTtitle);
        mBtnNotiBoardCategory.setVisibility(View.VISIBLE);
        mBtnNotiBoardCategory.setOnClickListener(this);
    }

    /**
     * The back button and margin are only managed when the host is MainActivity. When the back
     * button is hidden, the title gets an 18dp left inset so it does not touch the screen edge.
     */
    private void showBackButton(boolean show) {
        if (mActivity instanceof MainActivity) {
            if (show) {
                setMargins(mTvTitle, 0, 0, 0, 0);
                mBtnBack.setVisibility(View.VISIBLE);
            } else {
                setMargins(mTvTitle, 18, 0, 0, 0);
                mBtnBack.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Switches between the open notice (true) and the list (false). Both directions fade in the
     * incoming views with mAniShow and hide the outgoing ones without animation.
     */
    private void showContent(boolean toShow) {
        if (toShow) {
            // Cancelling first stops a running fade, and its listener, from re-enabling buttons
            // that are about to be hidden.
            mAniShow.cancel();
            if (mBtnNew.getVisibility() != View.GONE) {
                mBtnNew.setAnimation(null);
                mBtnNew.setVisibility(View.INVISIBLE);
            }
            mBtnEdit.setAnimation(null);
            mBtnEdit.setVisibility(View.GONE);
            if (mBtnSearch.getVisibility() != View.GONE) {
                mBtnSearch.setAnimation(null);
                mBtnSearch.setVisibility(View.INVISIBLE);
            }
            if( mBtnNotiBoardCategory != null ) {
                mBtnNotiBoardCategory.setVisibility(View.GONE);
            }
            mCfsvNotices.setAnimation(null);
            mCfsvNotices.setVisibility(View.INVISIBLE);
            mWvContent.setAnimation(mAniShow);
            mWvContent.setVisibility(View.VISIBLE);
            if( mRgBoardType != null )
                mRgBoardType.setVisibility(View.GONE);
            mAniShow.start();

            showBackButton(true);

            mLlNoticeSearchBox.setVisibility(View.GONE);
        } else {
            // The page is blanked before hiding, so reopening any notice never shows the old
            // content.
            resetWebView();

            mAniShow.cancel();
            mWvContent.setAnimation(null);
            mWvContent.setVisibility(View.INVISIBLE);
            // The radio group only comes back in the few-boards, search-off setup, matching the
            // rule in setupNoticeBoard.
            if( mRgBoardType != null && (!mCfgHandler.parserHolder.isNoticeSearchEnabled() && mNoticeBoards.size() <= SHOW_BOARD_BUTTON_ABOVE_COUNT)) {
                mRgBoardType.setVisibility(View.VISIBLE);
            }

            if (mBtnNew.getVisibility() != View.GONE) {
                mBtnNew.setAnimation(mAniShow);
                mBtnNew.setVisibility(View.VISIBLE);
            }
            mBtnEdit.setAnimation(mAniShow);
            mBtnEdit.setVisibility(View.VISIBLE);

            if (mBtnSearch.getVisibility() != View.GONE) {
                mBtnSearch.setAnimation(mAniShow);
                mBtnSearch.setVisibility(View.VISIBLE);
            }

            if( mBtnNotiBoardCategory != null ){
                mBtnNotiBoardCategory.setVisibility(View.VISIBLE);
            }
            mCfsvNotices.setAnimation(mAniShow);
            mCfsvNotices.setVisibility(View.VISIBLE);

            mAniShow.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (mBtnNew.getVisibility() != View.GONE) {
                        mBtnNew.setEnabled(false);
                    }
                    mBtnEdit.setEnabled(false);

                    if (mBtnSearch.getVisibility() != View.GONE) {
                        mBtnSearch.setEnabled(false);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (mBtnNew.getVisibility() != View.GONE) {
                        mBtnNew.setEnabled(true);
                    }
                    mBtnEdit.setEnabled(true);

                    if (mBtnSearch.getVisibility() != View.GONE) {
                        mBtnSearch.setEnabled(true);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mAniShow.start();

            showBackButton(false);

            // Reopens the search row under the same condition the constructor used to show it.
            if (mCfgHandler.parserHolder.isNoticeSearchEnabled() || mNoticeBoards.size() > SHOW_BOARD_BUTTON_ABOVE_COUNT) {
                mLlNoticeSearchBox.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Enters edit mode by hiding the normal top-bar buttons and fading in Done. The adapter is
     * then told to show delete controls; any previously revealed row is forgotten first.
     */
    private void startEdit() {
        mSelectedItemView = null;
        mSelectedMsgIdx = -1;

        mIsEditMode = true;
        mAniShow.cancel();
        if (mBtnNew.getVisibility() != View.GONE) {
            mBtnNew.setAnimation(null);
            mBtnNew.setVisibility(View.INVISIBLE);
        }
        if (mBtnSearch.getVisibility() != View.GONE) {
            mBtnSearch.setAnimation(null);
            mBtnSearch.setVisibility(View.INVISIBLE);
        }
        mBtnEdit.setAnimation(null);
        mBtnEdit.setVisibility(View.INVISIBLE);

        if( mBtnNotiBoardCategory != null )
            mBtnNotiBoardCategory.setVisibility(View.GONE);

        mBtnDone.setAnimation(mAniShow);
        mBtnDone.setVisibility(View.VISIBLE);
        mAniShow.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mBtnDone.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mBtnDone.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mAniShow.start();

        mIMSMsgListAdapter.setEditMode(mIsEditMode);
    }

    /**
     * Closes the notice detail if it is showing, and returns whether it did. Returns false and
     * changes nothing while the list is showing.
     */
    public boolean getWvContentVisibility() {
        if (mWvContent.getVisibility() == View.VISIBLE) {
            showContent(false);
            return true;
        }

        return false;
    }

    // implementations of 'RadioGroup.OnCheckedChangeListener'

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Radio ids map to board numbers as in getBoardIdxOf. The "all" button leaves checkedIdx
        // at 0.
        int checkedIdx = 0;
        switch (checkedId) {
            case R.id.notice_main_rbtBoardType1:
                checkedIdx = 1;
                break;
            case R.id.notice_main_rbtBoardType2:
                checkedIdx = 2;
                break;
            case R.id.notice_main_rbtBoardType3:
                checkedIdx = 3;
                break;
            case R.id.notice_main_rbtBoardType4:
                checkedIdx = 4;
                break;
        }
        mCheckedNotiBoardIdx = checkedIdx;
        loadIMSMsgsByIdx(checkedIdx);
    }


    // implementations of 'View.OnClickListener'

    @Override
    public void onClick(View view) {
        // One handler serves the top-bar buttons, the search-row buttons, the board category
        // buttons and the per-row delete buttons, each identified by view id.
        switch (view.getId()) {
            case R.id.notice_main_btnBoardCategory://게시판 리스트 선택창 보여주기
            case R.id.notice_topbar_btnBoard:
                mBoardsAlertDialog.show();
                break;
            case R.id.notice_main_btnSendSearch:
                // Same board resolution as the text watcher: the radio selection wins when it is
                // visible, and otherwise the stored dialog choice is used.
                int checkedId = mCheckedNotiBoardIdx;
                if( mRgBoardType.getVisibility() == View.VISIBLE )
                    checkedId = getBoardIdxOf(mRgBoardType.getCheckedRadioButtonId());

                Log.d("SynapseUtils",
                        "[NoticeMain onClick] notice_main_btnSendSearch : " +
                                "checkedId = " + checkedId + " mCheckedNotiBoardIdx = " + mCheckedNotiBoardIdx);
                loadIMSMsgsByIdx(checkedId);
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEtSearch.getWindowToken(), 0);
                break;
            case R.id.notice_topbar_btnBack: {
                if (mWvContent.getVisibility() == View.VISIBLE)
                    showContent(false);
                else {
                    if (mActivity instanceof NoticeListActivity) {
                        mActivity.finish();
                    }
                }
                break;
            }
            case R.id.notice_topbar_btnNew: {
                // The write page is hosted on the SIP realm. It opens either in the in-app
                // WebActivity or, with extra sign-in parameters, in an external viewer.
                String url = "https://" + mCfgHandler.getSipRealm() + ":4001/notice";
                Log.i("SynapseUtils", "NoticeMain.onCLick btnNew " + url);
                // The in-app path passes the current title along so the web screen can show it.
                if( mCfgHandler.parserHolder.useNoticeWebView() ){
                    Intent intent = (new Intent()).setClass(mActivity, WebActivity.class).
                            putExtra("com.melridex.synapse.WebView.Title", mTvTitle.getText()).
                            putExtra("com.melridex.synapse.WebView.Url", url);
                    mActivity.startActivity(intent);
                }else {
                    if (url != null) {
                        String url2 = url + "/" + mCfgHandler.getOrgCode();
                        url2 += "," + mCfgHandler.getObjName();
                        url2 += "@" + mCfgHandler.getSipRealm();

                        // The URL becomes base/orgCode,objName@realm,seconds,digest. The same
                        // seconds value appears in the URL and inside the hashed token, so the two
                        // stay matched.
                        long timeStamp = System.currentTimeMillis() / 1000L;
                        url2 += "," + String.valueOf(timeStamp);

                        // The token is orgCode:seconds:passphrase, hashed with MD5 via
                        // SynapseUtils.getMD5DigestString. Only the digest is placed in the URL.
                        String tokenString = mCfgHandler.getOrgCode() + ":" + String.valueOf(timeStamp) + ":" + mCfgHandler.getConfigString(SnailPhoneEngine.ConfigType.User, "authinfo", "obj_passphrase");
                        String md5 = SynapseUtils.getMD5DigestString(tokenString);

                        url2 += "," + md5;

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
                        mActivity.startActivity(intent);

                    }
                }

                break;
            }
            case R.id.notice_topbar_btnEdit:
                startEdit();
                break;
            case R.id.notice_topbar_btnSearch://공지검색 버튼 On/Off
            {
                // Flips the persisted notice_search.b setting that isNoticeSearchEnabled reads.
                // Turning search off also clears the box, and through the text watcher this
                // reloads the unfiltered list.
                if (mBtnSearch.getVisibility() != View.GONE) {
                    if (mCfgHandler.parserHolder.isNoticeSearchEnabled()) {
                        mBtnSearch.setBackground(null);
                        mCfgHandler.getAppSettingsWriter().setBoolean("notice", "notice_search.b", false);
                        mLlNoticeSearchBox.setVisibility(View.GONE);
                        mEtSearch.setText("");
                    } else {
                        GradientDrawable shape = new GradientDrawable();
                        shape.setShape(GradientDrawable.RECTANGLE);
                        shape.setCornerRadius(24);
                        shape.setStroke(5, ContextCompat.getColor(mActivity, R.color.mainToneUp2));
                        mBtnSearch.setBackground(shape);
                        mCfgHandler.getAppSettingsWriter().setBoolean("notice", "notice_search.b", true);

                        mLlNoticeSearchBox.setVisibility(View.VISIBLE);
                    }
                    // Re-run because the radio group should appear only while search is off.
                    setupNoticeBoard();
                }
                break;
            }

            case R.id.notice_topbar_btnDone:
                editDone();
                break;
            case R.id.imsmsg_item_btnDelete: {
                // The row's delete button carries its IMSMsg as the view tag. final lets the
                // confirm callback use it after this method returns.
                final IMSMsg imSMsg = (IMSMsg) view.getTag();
                AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                        .setTitle("선택한 공지사항 삭제")
                        .setMessage(view.getResources().getString(R.string.alert_msg_are_you_sure))
                        .setPositiveButton(view.getResources().getString(R.string.button_delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onIMSMsgDeleted(imSMsg);
                            }
                        })
                        .setNegativeButton(view.getResources().getString(R.string.button_cancel), null)
                        .show();

                // The title and divider are recoloured by looking up the platform's internal view
                // ids at runtime. Each step is skipped if the id or view is missing on the device.
                int textViewId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                if (textViewId != 0) {
                    TextView tv = (TextView) alertDialog.findViewById(textViewId);
                    if (tv != null) {
                        tv.setTextColor(alertDialog.getContext().getResources().getColor(R.color.mainAppColor));
                    }
                }

                int dividerId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                if (dividerId != 0) {
                    View divider = alertDialog.findViewById(dividerId);
                    if (divider != null) {
                        divider.setBackgroundColor(alertDialog.getContext().getResources().getColor(R.color.mainAppColor));
                    }
                }
                break;
            }
        }
    }

    /**
     * Unregisters the listeners added in the constructor. This is deferred until the service is
     * ready, since it reads the accessors from the service instance.
     */
    public void onDestroy() {
        SynapseService.runIfServiceIsReady(new Runnable() {
            @Override
            public void run() {
                SynapseService service = SynapseService.getInstance();
                service.getPersonDBAccessor().unsubscribe(NoticeMain.this);
                service.getIMDBAccessor().removeSendMsgListener(NoticeMain.this);
                service.getIMDBAccessor().removeRecvMsgListener(NoticeMain.this);
            }
        });
    }

    /**
     * Order matters. Board and search setup must run before loading, because loading reads the
     * search box and label state. The requested notice is looked up only after loading, because
     * getIMSMsg searches the adapter.
     */
    public void onResume() {
        setupNoticeBoard();
        setupNoticeSearchLayout();
        loadIMSMsgsForNotice(false);

        //인텐트로 요청된 공지가 있으면 바로 보여주기
        if (mReqMsgIdx != -1) {
            // If the requested index is not among the loaded notices, nothing opens.
            IMSMsg imSMsg = getIMSMsg(mReqMsgIdx);
            if (imSMsg != null) {
                onIMSMsgSelected(imSMsg);
            }
            // Cleared whether or not the notice was found, so later resumes do not reopen it.
            mReqMsgIdx = -1;
        }
    }

    // implementation of 'AdapterView.OnItemClickListener'

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's view tag holds a ViewHolder that carries the bound IMSMsg. Taps are ignored in
        // edit mode, where rows offer deletion instead.
        IMSMsg imSMsg = ((IMSMsgListAdapter.ViewHolder) view.getTag()).imSMsg;
        if (!mIsEditMode) {
            onIMSMsgSelected(imSMsg);
        }
    }

    // implementation of 'AbsListView.OnScrollListener'

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Starting a touch scroll closes any revealed delete button, because the remembered row
        // view may be recycled for another item while scrolling.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && mSelectedItemView != null) {
            mSelectedItemView.findViewById(R.id.imsmsg_item_tvTime).setVisibility(View.VISIBLE);
            mSelectedItemView.findViewById(R.id.imsmsg_item_btnDelete).setVisibility(View.INVISIBLE);
            mSelectedItemView = null;
            mSelectedMsgIdx = -1;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    // implementations of 'PersonDBAccessor.CallbackListener'

    @Override
    public void onPersonDBEvent(PersonDBAccessor.PersonDBEventID eventID, int thread, int object, int view, boolean isOk, int resultCode, Object param) {
        // Only successful replies tagged 1012 by loadContent are handled. The notice is
        // re-rendered on the UI thread with the person's name.
        if (thread == 1012 && isOk && eventID == PersonDBAccessor.PersonDBEventID.REQUEST_PERSON_DONE) {
            final Person person = (Person) param;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // mSelectedIMSMsg is read when the Runnable runs, so the page shows whichever
                    // notice is selected at that moment.
                    loadContent(mSelectedIMSMsg, person.getName());
                }
            });
        }
    }

    // implementations of 'IMDBAccessor.RecvMsgListener'

    @Override
    public boolean onNotifReceived(String ind) {
        return true;
    }

    @Override
    public void onProgressForRecvMsgs(long index, long receivedDataSize, long totalDataSize) {
    }

    @Override
    public void onLatestMsgsPrepared(long startIndex, int msgCount, String ind) {
        // Reloads only for a batch starting at index 0 that contains messages. The load is flagged
        // as a database event so the view update is posted to the UI thread.
        if (startIndex == 0 && msgCount > 0)
            loadIMSMsgsForNotice(true);
    }

    @Override
    public void onLatestMsgsFailure(long startIndex, SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String errorMessage) {

    }

    @Override
    public void onReadSuccess(String ind, String msgIdxString) {
        // Only notice ("smsg") receipts are handled, and the index string must parse as an int.
        if (ind.equals("smsg")) {
            IMSMsg imSMsg = getIMSMsg(Integer.parseInt(msgIdxString));
            if (imSMsg != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A notice waiting for deletion is removed now that its read receipt has
                        // succeeded. Any other notice just has its confirmed state kept and
                        // redrawn.
                        if (imSMsg.isDeleting()) {
                            deleteIMSMsg(imSMsg.getIndex());
                        } else {
                            imSMsg.setConfirmed(true);
                            mIMSMsgListAdapter.notifyDataSetChanged();
                        }
                        // The unread-count badge is refreshed from the database after either
                        // outcome, and only when MainActivity has an instance.
                        MainActivity mainActivity = MainActivity.getInstance();
                        if (mainActivity != null)
                            mainActivity.updateNoticeBadgeNum(mIMDBAccessor.getNumOfUnconfirmedSMsg("smsg"));
                    }
                });
            }
        }
    }

    @Override
    public void onReadFailure(String ind, String msgIdxString) {
        if (ind.equals("smsg")) {
            IMSMsg imSMsg = getIMSMsg(Integer.parseInt(msgIdxString));
            if (imSMsg != null) {
                // Undoes whichever optimistic change was pending. A pending delete is cancelled;
                // otherwise the notice returns to unread, reverting onIMSMsgSelected.
                if (imSMsg.isDeleting())
                    imSMsg.setDeleting(false);
                else
                    imSMsg.setConfirmed(false);

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIMSMsgListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public void onExitRoomSuccess(String topicName) {
    }

    @Override
    public void onExitRoomFailure(String topicName) {
    }

    // implementations of 'IMDBAccessor.SendMsgListener'

    @Override
    public void onSendMsgSuccess(String ind, long destIndex, int localMsgIndex, long totalDataSize) {
        if (ind.equals("smsg")) {
        }
    }

    @Override
    public void onSendMsgFailure(String ind, long destIndex, SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String errorMessage) {
        if (ind.equals("smsg")) {
        }
    }

    @Override
    public void onProgressForSendMsg(String ind, long destIndex, long sentDataSize, long totalDataSize) {
    }

    /**
     * WebView client for the detail page. The constructor is private, so only this class can
     * install it.
     */
    public class Callback extends WebViewClient {
        private Callback() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load followed links itself rather than passing them
            // to another app.
            return (false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    /**
     * Opens a notice by index from outside this class. Both -1 and an index not currently in the
     * adapter are ignored.
     */
    public void showMsgContent(int msgIdx) {
        if (msgIdx != -1) {
            IMSMsg imSMsg = getIMSMsg(msgIdx);
            if (imSMsg != null) {
                onIMSMsgSelected(imSMsg);
            }
        }
    }

}
