/*
 * Hosts a ContactsFragment that lets the user pick one or more people or a single division, with
 * its mode, titles, exclusions and window flags all read from Intent extras in onCreate. In the
 * person-selection modes it keeps a horizontal strip of removable person boxes, one
 * SelectedPersonViewHolder per box, alongside mSelectedPersonItems, the list it hands to the
 * fragment; the done button turns that list into the activity result. In division mode the
 * division last reported through onDivisionChanged becomes the result. Resume, pause, destroy,
 * back-key and permission callbacks are forwarded to the fragment that onCreate builds.
 */
package com.melridex.synapse.TabContacts;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;


import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.Databases.Contact.DivisionItem;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.Databases.DevContactsDBHelper;
import com.melridex.synapse.Databases.OrgDBAccessor;
import com.melridex.synapse.MiscContactInfo.BaseInfoActivity;
import com.melridex.synapse.MiscIMRoom.IMRoomActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.ImageUtils;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.util.ArrayList;
import java.util.Locale;
import com.melridex.synapse.ReqCode;

/**
 * 연락처 검색/선택 액티비티.
 */
public class ContactSelectActivity extends BaseActivity implements View.OnClickListener, OrgChart.OnDivisionChangeListener {

  // 결과값들
  public static final int RESULT_SELECTED_PERSON_ITEMS = 1;
  /**
   * Each RESULT_ code is passed to setResult. Division mode sends the chosen item in the
   * "com.melridex.synapse.DivisionItem" extra.
   */
  public static final int RESULT_SELECTED_DIVISION     = 2;
  /**
   * Set by onActivityResult when a contact-info child returns, passing that child's data Intent
   * through unchanged.
   */
  public static final int RESULT_CALL_TRANSFER         = 3;
  
  /**
   * Nominal cap on selected people; doesSelectedPersonArrayReachMaxSize lowers it by the number of
   * excluded items.
   */
  public static final int SELECTED_PERSON_MAX_SIZE     = 15;

  /**
   * 부모 IM 채팅방 액티비티. IM:초대 기능때 중복 검사 하기위한 용도
   */
  public static IMRoomActivity parentIMRoomActivity = null;

  /** 선택 뷰모드 */
  public enum ViewMode {
    NORMAL,                 // 선택 아닌 연락처 탭의 일반 모드
    NORMAL_FLOATING,        // 다른 플로팅 화면 모드
    SINGLE_PERSON_SELECTION,      // 단일 인원 선택 모드
    MULTIPLE_PERSON_SELECTION,    // 다중 인원 선택 모드
    DIVISION_SELECTION,           // 단일 부서 선택모드
  }

  /** 인원선택 박스 뷰홀더 */
  public class SelectedPersonViewHolder {
    public PersonItem  personItem;        // 아이템
    public RelativeLayout  rlPersonBox;   // 컨텐츠 뷰
    /**
     * setRightMarginForPrevHolder swaps this view for a new one, so the field always refers to the
     * spacer currently in the strip.
     */
    public View            rightMarginView; // 컨텐츠 우측 마진

    /**
     * Private, so only this activity creates holders, inside addSelectedPerson.
     */
    private SelectedPersonViewHolder() {}
  }

  /** 뷰 모드 판별 함수들 */
  public static boolean VIEW_MODE_IS_NORMAL(ViewMode viewMode) {
    return (viewMode == ViewMode.NORMAL || viewMode == ViewMode.NORMAL_FLOATING);
  }
  /**
   * True for all three selection modes, division selection included.
   */
  public static boolean VIEW_MODE_IS_SELECTION(ViewMode viewMode) {
    return (viewMode == ViewMode.SINGLE_PERSON_SELECTION
    		|| viewMode == ViewMode.MULTIPLE_PERSON_SELECTION
    		|| viewMode == ViewMode.DIVISION_SELECTION
        );
  }
  /**
   * Unlike VIEW_MODE_IS_SELECTION, this excludes DIVISION_SELECTION; it decides whether the strip
   * views and selection lists exist.
   */
  public static boolean VIEW_MODE_IS_PERSON_SELECTION(ViewMode viewMode) {
    return (viewMode == ViewMode.SINGLE_PERSON_SELECTION
    		|| viewMode == ViewMode.MULTIPLE_PERSON_SELECTION
        );
  }
  
  private OrgDBAccessor                mOrgDBAccessor;
  // 뷰 관련
  private ViewMode                     mViewMode;

  // 선택 모드시 필요한 인원선택/부서선택 관련 항목들
  private ImageButton                  mBtnClose;
  private Button                       mBtnSelectDone;
  /**
   * Base text of the done button; setSelectedPersonCount appends the count to it, and onCreate
   * falls back to R.string.button_select when the extra is absent.
   */
  private String                       mDoneButtonTitle;

  // multiple_person_selection & single_person_selection 모드시
  private LinearLayout                 mLlSelectedPersonView;
  private HorizontalScrollView         mHsvSelectedPersonContainer;
  /**
   * Children run in strip order: the shared left margin, then box, spacer, box, spacer, and so on.
   */
  private LinearLayout                 mLlSelectedPersonContainer;

  // 인원 선택 모드시
  private ArrayList<SelectedPersonViewHolder> mSelectedPersonViewHolders = null;

  // 인원 선택 모드시
  private ArrayList<PersonItem>        mSelectedPersonItems = null;
  /**
   * Comes straight from the Intent extra; its size reduces how many more people may be chosen.
   */
  private ArrayList<PersonItem>        mExcludedPersonItems = null;
  // 부서 선택 모드시
  private DivisionItem                 mSelectedDivItem     = null;

  /** 마지막 항목의 우측 여백을 주어진 크기로 다시 설정한다. */
  private void setRightMarginForPrevHolder(int dipMargin) {
    // With no boxes there is no spacer to resize, and the left margin view is left in place for
    // the next add.
    if(mSelectedPersonViewHolders.size() == 0)
      return;

    // Removing the old spacer and appending a new one keeps it at the end of the strip, directly
    // after the last box: 4 dp when another box follows, 10 dp when it is last.
    SelectedPersonViewHolder holder = mSelectedPersonViewHolders.get(mSelectedPersonViewHolders.size() - 1);
    mLlSelectedPersonContainer.removeView(holder.rightMarginView);
    holder.rightMarginView = new View(this);
    holder.rightMarginView.setLayoutParams(new RelativeLayout.LayoutParams(SynapseUtils.getPxFromDIP(getResources(), dipMargin), LinearLayout.LayoutParams.MATCH_PARENT));
    mLlSelectedPersonContainer.addView(holder.rightMarginView);
  }
  
  /**
   * Builds a 58 dp box holding photo, remove badge and name for the person, appends it to the
   * strip and counts it on the done button. Capacity is not checked here;
   * doesSelectedPersonArrayReachMaxSize is a separate query. This method does not add to
   * mSelectedPersonItems itself.
   */
  public void addSelectedPerson(final PersonItem personItem) {
    if(mSelectedPersonViewHolders.size() == 0) {
      if(mLeftMarginView == null) {
        mLeftMarginView = new View(this);
        mLeftMarginView.setLayoutParams(new RelativeLayout.LayoutParams(SynapseUtils.getPxFromDIP(getResources(), 10f), LinearLayout.LayoutParams.MATCH_PARENT));
      } else {
        // A view may have only one parent, so the reused left margin is detached before being
        // added again at the current end of the strip.
        mLlSelectedPersonContainer.removeView(mLeftMarginView);
      }
      mLlSelectedPersonContainer.addView(mLeftMarginView);
    } else {
      // The box that was last now gets a following neighbour, so its trailing spacer shrinks from
      // 10 dp to 4 dp.
      setRightMarginForPrevHolder(4);
    }

    // 선택항목 컨텐츠 생성

    RelativeLayout rlPersonBox = new RelativeLayout(this);
    rlPersonBox.setLayoutParams(new RelativeLayout.LayoutParams(SynapseUtils.getPxFromDIP(getResources(), 58f), LinearLayout.LayoutParams.MATCH_PARENT));
    rlPersonBox.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        // Every non-UP event is consumed so the box keeps the whole gesture; the removal runs only
        // on release, and a touch anywhere on the box removes it, not just on the badge.
        if(motionEvent.getAction() != MotionEvent.ACTION_UP)
          return true;
        SelectedPersonViewHolder holder = null;
        // The holder is found by comparing the touched view with each stored box by reference.
        for(SelectedPersonViewHolder i : mSelectedPersonViewHolders) {
          if(view == i.rlPersonBox) {
            holder = i;
            break;
          }
        }
        mLlSelectedPersonContainer.removeView(holder.rlPersonBox);
        mLlSelectedPersonContainer.removeView(holder.rightMarginView);
        // ArrayList.remove matches by equals, whereas removeSelectedPerson matches holders through
        // identityEquals.
        mSelectedPersonItems.remove(holder.personItem);
        mSelectedPersonViewHolders.remove(holder);
        setSelectedPersonCount(mSelectedPersonViewHolders.size());
        // Restores the 10 dp trailing spacer on whichever box is now last.
        setRightMarginForPrevHolder(10);
        mContactsFragment.refreshListView();
        // Reports the tap as a click, as Android expects from touch listeners that consume
        // ACTION_UP.
        view.performClick();
        return true;
      }
    });

    ImageView ivPhoto = new ImageView(this);
    RelativeLayout.LayoutParams lpPhoto = new RelativeLayout.LayoutParams(SynapseUtils.getPxFromDIP(getResources(), 40f), SynapseUtils.getPxFromDIP(getResources(), 40f));
    // A 40 dp photo, 10 dp from the top and centred across the 58 dp box.
    lpPhoto.setMargins(SynapseUtils.getPxFromDIP(getResources(), 6f), SynapseUtils.getPxFromDIP(getResources(), 10f), 0, 0);
    lpPhoto.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lpPhoto.addRule(RelativeLayout.CENTER_HORIZONTAL);
    ivPhoto.setLayoutParams(lpPhoto);
    rlPersonBox.addView(ivPhoto);

    // Uses the person's small image bytes when present, otherwise the thumb_profile drawable.
    byte[] thumbnail = personItem.getPhoto().getSmallImage();
    if(thumbnail != null) {
      ivPhoto.setImageBitmap(ImageUtils.decodeByteArray(thumbnail));
    } else {
      ivPhoto.setImageBitmap(ImageUtils.decodeResource(this.getResources(), R.drawable.thumb_profile));
    }

    ImageView ivRemove = new ImageView(this);
    // An 18 dp badge in the top-left corner; it only marks the box as removable, since the touch
    // listener sits on the whole box.
    RelativeLayout.LayoutParams lpRemove = new RelativeLayout.LayoutParams(SynapseUtils.getPxFromDIP(getResources(), 18f), SynapseUtils.getPxFromDIP(getResources(), 18f));
    lpRemove.setMargins(0, SynapseUtils.getPxFromDIP(getResources(), 4f), 0, 0);
    lpRemove.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lpRemove.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    ivRemove.setLayoutParams(lpRemove);
    ivRemove.setImageResource(R.drawable.invite_btn_remove);
    rlPersonBox.addView(ivRemove);

    TextView tvName = new TextView(this);
    // The name sits at the bottom, on one line, ellipsized at the end when it is wider than the
    // box.
    RelativeLayout.LayoutParams lpName = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lpName.setMargins(0, 0, 0, SynapseUtils.getPxFromDIP(getResources(), 2f));
    lpName.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    tvName.setLayoutParams(lpName);
    tvName.setTextSize(11);
    tvName.setTypeface(null, Typeface.BOLD);
    tvName.setTextColor(SynapseUtils.getColorCompat(this, R.color.descText));
    tvName.setEllipsize(TextUtils.TruncateAt.END);
    tvName.setLines(1);
    tvName.setGravity(Gravity.CENTER);
    tvName.setText(personItem.getDispName());
    rlPersonBox.addView(tvName);

    View rightMarginView = new View(this);
    // A new box is always last, so it starts with the 10 dp trailing spacer.
    rightMarginView.setLayoutParams(new RelativeLayout.LayoutParams(SynapseUtils.getPxFromDIP(getResources(), 10f), LinearLayout.LayoutParams.MATCH_PARENT));

    SelectedPersonViewHolder holder = new SelectedPersonViewHolder();
    holder.personItem = personItem;
    holder.rlPersonBox = rlPersonBox;
    holder.rightMarginView = rightMarginView;

    // The holder list stays in the same order as the boxes in the strip, which
    // setRightMarginForPrevHolder relies on when it takes the last entry.
    mSelectedPersonViewHolders.add(holder);
    mContactsFragment.refreshListView();

    setSelectedPersonCount(mSelectedPersonViewHolders.size());

    mLlSelectedPersonContainer.addView(holder.rlPersonBox);
    mLlSelectedPersonContainer.addView(holder.rightMarginView);

    // The scroll is posted 100 ms later, after the new box has been laid out, so FOCUS_RIGHT
    // reaches the item just appended.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        mHsvSelectedPersonContainer.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
      }
    }, 100);
  }

  private void setSelectedPersonCount(int count) {
    // With a title of "Select", a count of 3 gives "Select\n(3)" on two lines; a count of 0 shows
    // the bare title.
    String title = count == 0
        ? mDoneButtonTitle
        : String.format(Locale.getDefault(), "%s\n(%d)", mDoneButtonTitle, count)
        ;
    mBtnSelectDone.setText(title);
  }

  public boolean doesSelectedPersonArrayReachMaxSize() {
    // Boxes allowed = 15 + 1 - excluded; with 3 excluded, the limit is 13, so this returns true
    // once 13 boxes exist and shows the notice.
    if(mSelectedPersonViewHolders.size() >= SELECTED_PERSON_MAX_SIZE + 1 - mExcludedPersonItems.size()) {
       SynapseService.getInstance().getCADManager().showSimple(null, "선택 가능한 인원은 최대 15명입니다.");
      return true;
    }
    return false;
  }

  /** 하위 화면(요청 103)의 선택 결과를 통화 전환 결과로 넘기고 종료한다. */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only this request code with result code 1 is forwarded; any other result leaves the activity
    // open.
    if(requestCode == ReqCode.CONTACTINFO_ACTIVITY && resultCode == 1) {
      setResult(RESULT_CALL_TRANSFER, data);
      finish();
    }
  }

  /**
   * Finds the box whose person matches via identityEquals and removes its views and holder. It
   * leaves mSelectedPersonItems and the list view as they are.
   */
  public void removeSelectedPerson(PersonItem personItem) {
    SelectedPersonViewHolder holder = null;
    for(SelectedPersonViewHolder i : mSelectedPersonViewHolders) {
      if(personItem.identityEquals(i.personItem)) {
        holder = i;
        break;
      }
    }

    mLlSelectedPersonContainer.removeView(holder.rlPersonBox);
    mLlSelectedPersonContainer.removeView(holder.rightMarginView);
    mSelectedPersonViewHolders.remove(holder);

    setSelectedPersonCount(mSelectedPersonViewHolders.size());
    // The box that is now last gets back its 10 dp trailing spacer.
    setRightMarginForPrevHolder(10);
  }

  private ContactsFragment.ContactsType mSelectionContactsType;
  private boolean mIsScreenOnOffByProximitySensorUsed;
  /**
   * Exists only between onResume and onPause, and only when the proximity-sensor extra is true.
   */
  private SynapseUtils.ProximitySensor mProximitySenser = null;
  /**
   * Created on the first add and kept for the activity's life; it is re-inserted rather than
   * rebuilt when the strip empties and fills again.
   */
  private View               mLeftMarginView      = null;
  /**
   * Stays null when onCreate finishes early, which is why onDestroy checks it.
   */
  private ContactsFragment   mContactsFragment    = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    {
      // True only when the night-mode bits say UI_MODE_NIGHT_YES, which picks contact_select_v2;
      // undefined night mode falls back to contact_select.
      boolean isNotPanticSec = false;
      int curNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
      switch (curNightMode) {
        case Configuration.UI_MODE_NIGHT_NO:  // Night mode is not active,we're using the light theme
          break;
        case Configuration.UI_MODE_NIGHT_YES: // Night mode is active, we're using dark theme
        	isNotPanticSec = true;
          break;
      }
      if(isNotPanticSec) {
        setContentView(R.layout.contact_select_v2);
      } else {
        setContentView(R.layout.contact_select);
      }
    }

    
    // Both early exits return a cancelled result before any extra is read, so no fragment is
    // created in that case.
    if(SynapseService.doCheckDead(this)) {
      setResult(Activity.RESULT_CANCELED);
      finish();
      return;
    }

    SynapseService synapseService = SynapseService.getInstance();
    if(synapseService == null) {
      setResult(Activity.RESULT_CANCELED);
      finish();
      return;
    }
    mOrgDBAccessor = synapseService.getOrgDBAccessor();

    Intent intent = getIntent();
    
    // switch mode
    mViewMode = (ViewMode) intent.getSerializableExtra("com.melridex.synapse.ContactSelect.ViewMode");
    // mViewMode, read from the preceding extra, decides below which views are bound and which
    // lists are created.
    mSelectionContactsType = (ContactsFragment.ContactsType)intent.getSerializableExtra("com.melridex.synapse.ContactSelect.SelectionContactsType");
    String title = intent.getStringExtra("com.melridex.synapse.ContactSelect.TopBarTitle");
    mDoneButtonTitle     = intent.getStringExtra("com.melridex.synapse.ContactSelect.DoneButtonTitle");
    if(mDoneButtonTitle == null) mDoneButtonTitle = getString(R.string.button_select);

    mExcludedPersonItems = (ArrayList<PersonItem>) intent.getSerializableExtra("com.melridex.synapse.ContactSelect.ExcludedPersonItems");

    // Defaults when the caller omits them: excluded items not pre-checked, Synapse person items
    // on, forced exclusion of device contacts on, screen control by proximity off, hidden contact
    // type 0.
    boolean isExcPersonItemsChecked = intent.getBooleanExtra("com.melridex.synapse.ContactSelect.IsExcPersonItemsChecked", false);
    boolean isSynapsePersonItem     = intent.getBooleanExtra("com.melridex.synapse.ContactSelect.IsSynapsePersonItem", true);
    boolean excludeDevContactsByForce     = intent.getBooleanExtra("com.melridex.synapse.ContactSelect.ExcludeDevContactsByForce", true);
    mIsScreenOnOffByProximitySensorUsed   = intent.getBooleanExtra("com.melridex.synapse.ContactSelect.UseScreenOnOffByProximitySensor", false);
    int hiddenContactType    = intent.getIntExtra("com.melridex.synapse.ContactSelect.HiddenContactType", 0);

    boolean isCalledFromCallActivity = intent.getBooleanExtra("com.melridex.synapse.ContactSelect.CalledFromCallActivity", false);
    // When launched from a call screen, the window shows over the lock screen, dismisses the
    // keyguard, turns the screen on and keeps it on.
    if(isCalledFromCallActivity) {
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    
    // Customizer
    BaseInfoActivity.Customizer infoCustomizer = (BaseInfoActivity.Customizer)intent.getSerializableExtra("com.melridex.synapse.ContactSelect.ContactInfoCustomizer");
    // Without a customizer extra, the fragment gets a default one built on this activity.
    if(infoCustomizer == null) {
      infoCustomizer = new BaseInfoActivity.Customizer(this);
    }

    // Setup Viewibility & Event
    mBtnClose = (ImageButton) findViewById(R.id.contactsel_btnClose);
    mBtnClose.setOnClickListener(this);

    // Outside the person modes these views and both selection lists stay null, and a null selected
    // list is handed to the fragment.
    if(VIEW_MODE_IS_PERSON_SELECTION(mViewMode)) {
      mLlSelectedPersonView       = (LinearLayout) findViewById(R.id.contactsel_llSelectedPersonView);
      mHsvSelectedPersonContainer = (HorizontalScrollView) findViewById(R.id.contactsel_hsvSelectedPersonContainer);
      mLlSelectedPersonContainer  = (LinearLayout) findViewById(R.id.contactsel_llSelectedPersonContainer);
      mBtnSelectDone  = (Button)findViewById(R.id.contactsel_btnSelectDone);
      mBtnSelectDone.setOnClickListener(this);
      mBtnSelectDone.setText(mDoneButtonTitle);

      // Both lists start empty on every creation; nothing is restored from savedInstanceState.
      mSelectedPersonItems = new ArrayList<>();
      mSelectedPersonViewHolders = new ArrayList<>();
    }

    // The fragment receives the selected and excluded lists themselves, so its later changes to
    // mSelectedPersonItems are what onClick reads.
    mContactsFragment = new ContactsFragment(this, mSelectionContactsType, mViewMode, null, mSelectedPersonItems, mExcludedPersonItems, isExcPersonItemsChecked, isSynapsePersonItem, this, excludeDevContactsByForce);
    mContactsFragment.setHiddenContactType(hiddenContactType);
    mContactsFragment.onCreateTopBarForContactSelectActivity(title);
    mContactsFragment.setBaseInfoCustomizer(infoCustomizer);
    getSupportFragmentManager().beginTransaction().add(R.id.contactsel_flFragmentContainer, mContactsFragment, null).commit();


    // Only the two person modes reveal the selection strip; the other known modes keep the
    // layout's default, and any other value finishes the activity.
    switch(mViewMode) {
      // normal 모드
      case NORMAL:
      case NORMAL_FLOATING:
    	      break;

      // person selection view 모드
      case SINGLE_PERSON_SELECTION:            
        mLlSelectedPersonView.setVisibility(View.VISIBLE);
        break;

      case MULTIPLE_PERSON_SELECTION:            
        mLlSelectedPersonView.setVisibility(View.VISIBLE);
        break;
        
      case DIVISION_SELECTION:
        break;
        
      // else
      default:
        finish();
        break;
    }
  }

  @Override
  public void onDestroy() {

    if(mContactsFragment != null)
      mContactsFragment.onActivityDestroy();

    // Closes any child screens still open that were started with these request codes.
    finishActivity(ReqCode.MYINFO_ACTIVITY);
    finishActivity(ReqCode.CONTACTINFO_ACTIVITY);
    super.onDestroy();
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    switch (id) {
      case R.id.contactsel_btnClose:
        setResult(Activity.RESULT_CANCELED);
        finish();
        parentIMRoomActivity = null;
        break;
      case R.id.contactsel_btnSelectDone:
        if(VIEW_MODE_IS_PERSON_SELECTION(mViewMode)) {
          // An empty selection is returned as a cancel rather than an empty array.
          if(mSelectedPersonItems == null || mSelectedPersonItems.isEmpty()) {
            setResult(Activity.RESULT_CANCELED);
            finish();
          } else {
            // If a chosen person is already in the chat room, a notice is shown and the activity
            // stays open so the selection can be changed.
            if(parentIMRoomActivity != null && parentIMRoomActivity.findDuplicatedNewMembers(mSelectedPersonItems)) {
              SynapseService.getInstance().getCADManager().showSimple(null, "초대하려는 멤버는 채팅방에 이미 참여 중입니다.\n다른 멤버가 먼저 초대했을 수 있습니다.");
              return;
            }

            ArrayList<PersonItem> items = new ArrayList<>();
            DevContactsDBHelper devContactsDBHelper = SynapseService.getInstance().getDevContactsDBHelper();
            for(PersonItem i : mSelectedPersonItems) {
              if(i.isDevContact()) {
                // A device contact is replaced by the record read from DevContactsDBHelper when
                // its ID is zero or more and a record is found; otherwise the selected item is
                // kept.
                PersonItem dupItemInPBOK = i.getDevContactID() >= 0
                    ? devContactsDBHelper.getSimplePerson(i.getDevContactID())
                    : null
                    ;
                if(dupItemInPBOK != null)
                  i = dupItemInPBOK;
              }
              // Clears the thumbnail on the item object itself, which may be the one still in
              // mSelectedPersonItems, keeping image bytes out of the result Intent.
              i.getPhoto().setSmallImage(null); // 이미지 삭제
              items.add(i);
            }
            setResult(RESULT_SELECTED_PERSON_ITEMS, new Intent().putExtra("com.melridex.synapse.PersonItemArray", items));
            finish();
          }
          parentIMRoomActivity = null;
        } else if(mViewMode == ViewMode.DIVISION_SELECTION) {
          // Sends whatever onDivisionChanged last stored, under the
          // "com.melridex.synapse.DivisionItem" extra.
          setResult(RESULT_SELECTED_DIVISION, new Intent().putExtra("com.melridex.synapse.DivisionItem", mSelectedDivItem));
          finish();
        }
        break;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The null check avoids starting a second sensor; onPause stops and drops it so the next
    // resume starts a fresh one.
    if(mIsScreenOnOffByProximitySensorUsed && mProximitySenser == null) {
      mProximitySenser = new SynapseUtils.ProximitySensor(this);
      mProximitySenser.start();
    }

    mContactsFragment.onActivityResume();
  }

  @Override
  public void onPause() {
    super.onPause();

    mContactsFragment.onActivityPause();

    if(mIsScreenOnOffByProximitySensorUsed && mProximitySenser != null) {
      mProximitySenser.stop();
      mProximitySenser = null;
    }
  }

  /**
   * Set only by division changes made outside filter mode; once true, Back steps up the division
   * stack instead of leaving.
   */
  private boolean mAtLeastOneDivisionChanged = false;

  /**
   * 실제 백버튼 눌려서 탈피 처리 계산
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back without repeat: while filtering, pop one division level or else stop the filter;
    // otherwise, if no division was ever changed, Back behaves normally, and if one was, pop a
    // level or fall through to the default. Returning false without calling super keeps the
    // activity open.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
      if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
      {
        if(mContactsFragment.isFiltering()) {
          if(mContactsFragment.popDivisionOne()) {
            return false;
          }
          mContactsFragment.stopFilter();
          return false;
        }
        if(!mAtLeastOneDivisionChanged) {
          return super.onKeyDown(keyCode, event);
        }
      }

      if(mContactsFragment.popDivisionOne()) {
        return false;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  
  @Override
  public void onDivisionChanged(DivisionItem divItem, boolean isFocusChange) {
    // Division moves made while a filter is active do not count toward mAtLeastOneDivisionChanged.
    if(!mContactsFragment.isFiltering()) {
      mAtLeastOneDivisionChanged = true;
    }

    if(mViewMode == ViewMode.DIVISION_SELECTION){
      String title;
      if(divItem.getDID() == 0) {
        title = mDoneButtonTitle!=null 
        	? getString(R.string.text_all_divisions)
            : getString(R.string.text_all_divisions);
      } else {
        title = mDoneButtonTitle!=null 
        	? mOrgDBAccessor.getDivisionPath(divItem.getDID())
        	: mOrgDBAccessor.getDivisionPath(divItem.getDID());
        ;
      }
      
    }
    // Stored in every mode and for focus changes too; the done button sends it only in division
    // mode.
    mSelectedDivItem = divItem;
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
	  // Permission results go straight to the fragment, which made the requests.
	  mContactsFragment.onActivityRequestPermissionsResult(requestCode, permissions, grantResults);
  }
  
}
