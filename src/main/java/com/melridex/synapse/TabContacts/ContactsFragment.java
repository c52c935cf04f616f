/*
 * Runs the contacts tab of the main screen and the contact picker. It switches among an
 * organisation chart, personal (device) contacts, joint group and favourites panels, offers a
 * search mode, and keeps the personal lists in step with the device address book. The action bar
 * or selection top bar must be bound before onCreateView, because that method's first
 * setContactsType call touches those buttons. After the views are built, a
 * PersonalContactsLoadTask syncs the main DB with the device IDs off the UI thread and builds two
 * PersonalContactListAdapter instances, one sectioned by name and one by group.
 * mContactListAdapterRef tracks whichever adapter is on screen, with mOrgChart standing for every
 * non-personal type. PersonDB status replies come back through onPersonDBEvent and redraw single
 * visible rows.
 */
package com.melridex.synapse.TabContacts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melridex.neutron.android.SystemInfo;
import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.BaseFragment;
import com.melridex.synapse.Databases.Contact.DivisionItem;
import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.Databases.DevContactsDBHelper;
import com.melridex.synapse.Databases.MainDBHelper;
import com.melridex.synapse.Databases.OrgDBAccessor;
import com.melridex.synapse.Databases.PersonDBAccessor;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.MiscContactInfo.BaseInfoActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseApp;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.TabIM.IMFragment;
import com.melridex.synapse.Utilities.Selectors.GroupSelector;
import com.melridex.synapse.Utilities.SynapseUtils;
import com.melridex.synapse.Utilities.contactSync.ContactSyncTask;
import com.melridex.synapse.Utilities.widget.CircularProgress.CircularProgressView;
import com.melridex.synapse.Utilities.widget.CustomFastScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneConfig;
import com.melridex.synapse.ReqCode;

/**
 * The fragment is also its own listener for clicks, long clicks, radio groups, list scrolling,
 * group selection, filter results and PersonDB events, so widget handlers route back into the
 * switch statements of onClick and onCheckedChanged. It has two hosts. MainActivity supplies an
 * action bar through onCreateActionBar, and ContactSelectActivity supplies a top bar through
 * onCreateTopBarForContactSelectActivity. Many methods branch on which of these mActivity is.
 */
public class ContactsFragment
	extends BaseFragment
	implements View.OnClickListener,
			   View.OnLongClickListener,
			   RadioGroup.OnCheckedChangeListener,
			   AbsListView.OnScrollListener,
			   GroupSelector.DialogListener,
			   ContactFilterResultListener,
			   PersonDBAccessor.CallbackListener
{



	/**
	 * Tag for debugging.
	 */
	public static final String LOGTAG = "ContactsFragment";



	/**
	 * Host activity given to the constructor. The no-argument constructor leaves it null, and
	 * onCreateView then bails out through MainActivity.dismiss().
	 */
	private FragmentActivity mActivity = null;

	/**
	 * Service instance captured in the constructor. The DB helpers and accessors below are taken
	 * from it there and are never reassigned afterwards.
	 */
	private SynapseService mMainService = null;
	private MainDBHelper mMainDBHelper = null;
	/**
	 * Reads the device address book: all contact IDs, simple persons and full person details.
	 * mMainDBHelper holds the app's own copy of those contacts, and detectAppendedDevContacts and
	 * detectDeletedDevContacts diff the two ID sets.
	 */
	private DevContactsDBHelper mDevContactsDBHelper = null;
	/**
	 * Asynchronous person and status requests. This fragment subscribes in the constructor and
	 * unsubscribes in onActivityDestroy. Many paths call cancelAllRequests or clearStatusPool
	 * before changing what is on screen, so that replies for old rows are dropped.
	 */
	private PersonDBAccessor mPersonDBAccessor = null;
	private OrgDBAccessor mOrgDBAccessor = null;
	/**
	 * Shared configuration of the SnailPhone manager. Its parserHolder flags decide which contacts
	 * types exist and whether personal contacts come from the system picker instead of an in-app
	 * list.
	 */
	private SnailPhoneConfig mCfgHandler = null;



	/**
	 * ContactsFragment.Listener
	 *
	 */
	public interface Listener
	{
		/**
		 * Callback invoked when dev contacts are loaded.
		 */
		public void onPersonalContactsLoaded();
	}



	/**
	 * ContactsFragment type
	 *
	 */
	public enum ContactsType
	{
		Org,       // There is a corresponding radio button.
		Personal,  // There is a corresponding radio button.
		JGroup,    // There is a corresponding radio button.
		Favorites, // There is a corresponding radio button.
		/**
		 * Default has no panel or radio button. onCreateView replaces it with Org or Personal
		 * before any panel is shown, and setVisibilityForContactType ignores it.
		 */
		Default;
	}



	/**
	 * TextBox filter type
	 *
	 */
	public enum FilterType
	{
		/**
		 * None means no search field is applied. stopFilter and the speech listener reset to it.
		 * Because setFilterType only acts on a change of type, returning to None makes the next
		 * startFilter reapply the hint and the keyboard type.
		 */
		None,
		/**
		 * The ForOrg values belong to the org search radio group. uam_search_user maps the same
		 * radio buttons to numeric codes for OrgChart.search.
		 */
		NameForOrg,
		DivisionForOrg,
		EmailForOrg,
		DutyForOrg,
		ObjNameForOrg,
		/**
		 * The ForPersonal values filter the local adapters as the user types. GroupForPersonal
		 * also replaces the keyboard with a GroupSelector popup.
		 */
		NameForPersonal,
		GroupForPersonal
	}



	// for TopBar on MainActivity (action buttons)
	private ImageButton mBtnBack = null;
	/**
	 * Exactly one of mBtnSearch and mIBtnSearch is non-null after onCreateActionBar, chosen by the
	 * org_code setting. In ContactSelectActivity both stay null, so every use of them is
	 * null-checked.
	 */
	private Button mBtnSearch = null;
	private Button mBtnSearchByVoice = null;
	private Button mBtnPersonal = null;
	/**
	 * Flips the personal list between name and group sections. It is shown only for the Personal
	 * type, and never for the eMC flavor.
	 */
	private ImageButton mBtnSort = null;
	private ImageButton mBtnNew = null;
	private ImageButton mBtnNewJContact = null;
	/**
	 * Title of the MainActivity action bar, where setTvTitle4DndCallfwd writes forwarding and
	 * do-not-disturb notices. It is never bound for ContactSelectActivity, so each user checks it
	 * for null.
	 */
	private TextView mTvTitle = null;
	
	private ImageButton mIBtnSearch = null;

	// for frag_contacts (UI components)
	private RelativeLayout mRlSearch = null;
	
	/**
	 * Ends search mode through stopFilter.
	 */
	private ImageButton mBtnBackFromSearch = null;
	/**
	 * Search box. While search mode is on, typed text filters the personal adapters. The IME done
	 * action and the send button submit org searches.
	 */
	private EditText mEtSearch = null;
	
	// Button for Clearing Text on Search
	private ImageButton mIbtnClearSearchText =null;
	
	// Buttons for sending search to the main searching function
	private Button mBtnSendSearch = null;
	/**
	 * Restarts search mode with the voice box shown, which makes setFilterType start the
	 * recogniser.
	 */
	private Button mBtnSendVoiceSearch = null;
	
	/**
	 * Radio group that selects the contacts type. A check lands in onCheckedChanged, which calls
	 * setContactsType. The group is hidden during search and by the support checks in
	 * onCreateView.
	 */
	private RadioGroup mRgContactsType = null;
	private RadioButton mRbtContactsTypeOrg = null;
	private RadioButton mRbtContactsTypePersonal = null;
	private RadioButton mRbtContactsTypeJGroup = null;
	private RadioButton mRbtContactsTypeFavorite = null;
	
	/**
	 * Radio groups that pick the search field. startFilter shows the org group or the personal
	 * group, depending on mContactsType.
	 */
	private RadioGroup mRgSearchTypeForOrg = null;
	private RadioGroup mRgSearchTypeForPersonal = null;

	//Voice Search Box
	private LinearLayout mLlVoiceSearchBoxForOrg=null;
	
	private RelativeLayout mRlOrgChart = null;
	
	/**
	 * Shortcut to the system phone picker. It is visible only under the conditions in
	 * showPersonalContactsButton and is hidden while searching.
	 */
	private ImageView mBtnPersonalContacts = null;

	private RelativeLayout	mRlPersonal	   = null;
	private TextView	    mTvNoItemsForPersonal = null;
	/**
	 * Fast-scroll wrappers around the name and group lists. listItemsChanged is called on them
	 * after each adapter data change so that their section index matches the list.
	 */
	private CustomFastScrollView mCfsvNames       = null;
	private ListView    	mLvNames         = null;
	
	private CustomFastScrollView mCfsvGroups      = null;
	private ListView      mLvGroups        = null;

	/**
	 * The two personal adapters are always rebuilt together, by the load task, refreshDevContacts
	 * or deleteAllDevContacts. The group adapter always receives its own PersonItem copies, so an
	 * edit to one list's item does not reach the other list.
	 */
	private PersonalContactListAdapter mNameListAdapter = null;
	private PersonalContactListAdapter mGroupListAdapter = null;
	/**
	 * Popup of group section titles. It is created anew each time group search needs input and
	 * reports the choice through onGroupSelected.
	 */
	private GroupSelector mGroupSelector = null;

	private RelativeLayout mRlJGroup   = null;
	private RelativeLayout mRlFavorites  = null;


	/**
	 * Overlay shown in search mode until results arrive. Outside the eMC flavor, a tap on it ends
	 * the search unless the no-results text is showing.
	 */
	private RelativeLayout mRlBlankForSearch = null;
	
	private TextView mTvNoSearchResults = null;
	
	private CircularProgressView mCpvContactsLoading = null;
	
	/**
	 * Notified on the UI thread after the personal contacts load task has built its adapters.
	 */
	private Listener mListener = null;


	// for contact select
	private RelativeLayout mRlContactSelTopbar = null;
	/**
	 * Lets onActivityResume skip its refresh on the first resume, which follows view creation
	 * directly.
	 */
	private boolean mIsTheFirstActivityResume = true;
	
	// for organizational chart
	private OrgChart mOrgChart = null;

	/**
	 * Search mode flag. It is read through the synchronized isFiltering and written by
	 * startFilter, stopFilter and the speech listener.
	 */
	private boolean mIsFiltering = false;
	private FilterType mFilterType = FilterType.None;
	/**
	 * Type currently shown. It starts at Default, so the first setContactsType call never hits its
	 * early return.
	 */
	private ContactsType mContactsType = ContactsType.Default;
	
	private ContactSelectActivity.ViewMode mViewMode = null;

	/**
	 * Section mode remembered for the Personal type. The load task sets it to Name, and
	 * setContactsType reapplies it whenever Personal is shown again.
	 */
	private ContactListAdapter.SectionMode mPersonalSectionMode = ContactListAdapter.SectionMode.Group;
	/**
	 * When the host sets this, a tap on a contact's status button shows a call menu, a chat menu
	 * or both, built from its flags, instead of calling straight away.
	 */
	private BaseInfoActivity.Customizer mBaseInfoCustomizer = null;
	
	/**
	 * Passed through to the adapters and OrgChart so that selection mode can show people as
	 * pre-checked or excluded.
	 */
	private ArrayList<PersonItem> mSelectedPersonItems = null;
	private ArrayList<PersonItem> mExcludedPersonItems = null;
	
	private boolean mIsExPersonItemChecked=false;
        private boolean mIsSynapsePersonItem= false;

	private Animation mAniShow = null;
	/**
	 * Passed to the adapters. When it is non-null, row 0 of each personal list opens the user's
	 * own info screen instead of a contact.
	 */
	private String mMyNumber = null;
	/**
	 * Type requested for the first view. onCreateView normalises it. For Personal or Favorites,
	 * the load task later checks the matching radio button once the adapters exist.
	 */
	private ContactsType mTempContactsType;
	/**
	 * Type given at construction and never changed. The list item handlers compare it with
	 * Personal to decide whether a tap toggles selection.
	 */
	private ContactsType mSelectionContactsType;
	/**
	 * Base owner ID for PersonDB requests. The name adapter uses the base and the group adapter
	 * uses base plus one, and onPersonDBEvent maps replies back to a list with the same offsets.
	 * onCreateView picks the base from the view mode.
	 */
	private int mPersonReqOwnerID;
	/**
	 * Adapter behind the list on screen: mOrgChart for non-personal types, otherwise one of the
	 * two personal adapters. Filtering, select-all and stopFilter all act through it, so it must
	 * be set before search starts.
	 */
	private ContactListAdapter mContactListAdapterRef;
	/**
	 * Running ContactSyncTask, if any. It is cancelled on pause, when a new task replaces it, and
	 * inside its own finish callback.
	 */
	private ContactSyncTask mDevContactSyncTask = null;
	/**
	 * Observer of the device contacts provider. It is registered in onCreateView when personal
	 * contacts are supported and unregistered in onDestroy.
	 */
	private ContactObserver mContactObserver = null;
	
	private OrgChart.OnDivisionChangeListener mDivChangeListener = null;
	/**
	 * Support flags. onCreateView computes them from mHiddenContactType and then ANDs them with
	 * the configuration flags. stopFilter reuses them to decide whether the type radio group
	 * reappears.
	 */
	private boolean mIsBizContactsSupported;
	private boolean mIsDevContactsSupported;
	private boolean mIsJointContactsSupported;
	private boolean mIsFavContactsSupported;
	/**
	 * Constructor value held until onCreateView. It is copied into mIsDevContactsExcludedByForce
	 * only when personal contacts are supported; otherwise that field stays false.
	 */
	private boolean mTempIsDevContactsExcludedByForce;
	private boolean mIsDevContactsExcludedByForce;
	/**
	 * Set by the load task after its adapters exist. isPersonalContactsLoaded reports true anyway
	 * when personal contacts are unsupported or excluded.
	 */
	private boolean mIsPersonalContactsLoaded = false;
	/**
	 * Set through setHiddenContactType, which must be called before onCreateView reads it. 1
	 * leaves organisation only, 2 drops personal, 3 drops favourites, and 4 leaves personal only.
	 * Any other value hides nothing beyond what the configuration hides.
	 */
	private int mHiddenContactType = 0;


	/**
	 * No-argument constructor for fragment recreation. It leaves every dependency null, so
	 * onCreateView dismisses MainActivity instead of building views.
	 */
	public ContactsFragment()
	{
	}

	
	/**
	 * Captures all dependencies up front and subscribes to PersonDB events; onActivityDestroy
	 * removes the subscription. No view work happens here, since the views exist only after
	 * onCreateView.
	 */
	@SuppressLint("ValidFragment")
	public ContactsFragment(
		FragmentActivity activityRef,
		ContactsType typeForViewPager,
		ContactSelectActivity.ViewMode viewMode,
		String myEmailAddr,
		ArrayList<PersonItem> selectedPersonItems,
		ArrayList<PersonItem> excludedPersonItems,
		boolean isExPersonItemChecked,
        boolean isSynapsePersonItem,
		OrgChart.OnDivisionChangeListener listenerForContactsType_DIVISION_SELECTION,
		boolean isDevContactsExcludedByForce )
	{
		super();

		mActivity = activityRef;

		mMainService  = SynapseService.getInstance();
		mMainDBHelper = mMainService.getMainDBHelper();
		mDevContactsDBHelper = mMainService.getDevContactsDBHelper();
		mPersonDBAccessor = mMainService.getPersonDBAccessor();
		mOrgDBAccessor = mMainService.getOrgDBAccessor();
		mCfgHandler = SnailPhoneManager.getInstance().config;
		mMyNumber = myEmailAddr;
		mTempContactsType = typeForViewPager;
		mSelectionContactsType = typeForViewPager;
		mViewMode = viewMode;
		mBaseInfoCustomizer = null;
		mSelectedPersonItems = selectedPersonItems;
		mExcludedPersonItems = excludedPersonItems;
		mIsExPersonItemChecked = isExPersonItemChecked;
		mIsSynapsePersonItem = isSynapsePersonItem;
		mDivChangeListener = listenerForContactsType_DIVISION_SELECTION;
		mTempIsDevContactsExcludedByForce = isDevContactsExcludedByForce;
		
		// To allow this fragment to retrieve information
		// from the PersonDB asynchronously.
		mPersonDBAccessor.subscribe(this);
	}
	
	
	
	/**
	 * Unsubscribing and closing the org chart are deferred through runIfServiceIsReady, so they
	 * run once the service is available.
	 */
	@Override
	public void onActivityDestroy()
	{
		super.onActivityDestroy();
		SynapseService.runIfServiceIsReady(
			new Runnable()
			{
				@Override
				public void run()
				{
					// Unsubscribes for the events of PersonDB.
					mPersonDBAccessor.unsubscribe(ContactsFragment.this);
					
					mOrgChart.close();
				}
			}
		);
	}
	
	
	
	/**
	 * Pauses the org chart and cancels any running device contact sync, so that sync does not keep
	 * going while the host is in the background.
	 */
	@Override
	public void onActivityPause()
	{
		super.onActivityPause();
		mOrgChart.onPause();
		
		if ( mDevContactSyncTask != null )
		{
			mDevContactSyncTask.cancel();
		}
	}
	
	
	
	/**
	 * Refreshes the title notices on every resume. After the first resume it also drops cached
	 * statuses and redraws the current adapter and the org chart. This happens only when the host
	 * is not MainActivity or when the contacts tab is the current one.
	 */
	@Override
	public void onActivityResume()
	{
		super.onActivityResume();

		// The item click handlers disable these lists to block a second tap while a detail screen
		// opens. Re-enabling them here undoes that on return.
		mLvNames.setEnabled(true);
		mLvGroups.setEnabled(true);
		mOrgChart.setEnabled(true);
		mOrgChart.setLvFavoritesEnabled(true);

		mOrgChart.onResume();
		setTvTitle4DndCallfwd();

		if (!mIsTheFirstActivityResume)
		{
			// MainActivity or its contiguous activities have been
			// resumed at the background. Update(s) is needed to
			// eliminate the possibility of a mis-UI.
			if (
				!MainActivity.class.isInstance(mActivity) ||
				((MainActivity) mActivity).getCurrentTab() ==
				MainActivity.TAB_ID_CONTACTS
			)
			{
				mPersonDBAccessor.clearStatusPool();
				if (mContactListAdapterRef != null)
				{
					mContactListAdapterRef.notifyDataSetChanged();
				}
				mOrgChart.update();
			}
		}
		
		mIsTheFirstActivityResume = false;
	}
	
	
	
	/**
	 * One handler serves three radio groups. The contacts type group switches panels, clearing
	 * pending requests and animating. The two search groups change the search field.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		switch ( checkedId )
		{
		case R.id.frag_contacts_rbtContactsTypeFavorites:
			setContactsType(ContactsType.Favorites, true, true);
			break;

		case R.id.frag_contacts_rbtContactsTypeJGroup:
			setContactsType(ContactsType.JGroup, true, true);
			break;

		case R.id.frag_contacts_rbtContactsTypeOrg:
			setContactsType(ContactsType.Org, true, true);
			break;

		case R.id.frag_contacts_rbtContactsTypePersonal:
			// Only in normal view mode with the picker-intent setting does Personal open the
			// system picker. Elsewhere it switches the panel like the other types.
			if ( mViewMode == ContactSelectActivity.ViewMode.NORMAL &&
				 mCfgHandler.parserHolder.isDevContactsIntent() )
			{
				// The personal contacts are picked from the system picker,
				// and the previous radio button is restored.
				Intent intentPick = new Intent("android.intent.action.PICK");
				intentPick.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
				mActivity.startActivityForResult(intentPick, ReqCode.PICK_PERSONAL_CONTACTS_ACTIVITY);

				// Re-checking the previous button fires onCheckedChanged again, but
				// setContactsType returns early because the type has not changed. Example: from
				// Org, a tap on Personal opens the picker and Org is checked again with no panel
				// change. From JGroup, Personal is simply unchecked.
				if (mContactsType == ContactsType.Org)
				{
					mRbtContactsTypeOrg.setSelected(true);
					mRbtContactsTypeOrg.setChecked(true);
				}
				else if (mContactsType == ContactsType.Favorites)
				{
					mRbtContactsTypeFavorite.setSelected(true);
					mRbtContactsTypeFavorite.setChecked(true);
				}
				else
				{
					mRbtContactsTypePersonal.setSelected(false);
					mRbtContactsTypePersonal.setChecked(false);
				}
				break;
			}
			setContactsType(ContactsType.Personal, true, true);
			break;

		// Search field buttons. setFilterType ignores them unless search mode is active.
		case R.id.frag_contacts_rbtnSerachByNameInOrg:
			setFilterType(FilterType.NameForOrg);
			break;
		case R.id.frag_contacts_rbtnSerachByDivisionInOrg:
			setFilterType(FilterType.DivisionForOrg);
			break;
		
		case R.id.frag_contacts_rbtnSerachByEmailAddrInOrg:
			setFilterType(FilterType.EmailForOrg);
			break;
		
		case R.id.frag_contacts_rbtnSerachByDutyInOrg:
			setFilterType(FilterType.DutyForOrg);
			break;
		
		case R.id.frag_contacts_rbtnSerachByObjNameInOrg:
			setFilterType(FilterType.ObjNameForOrg);
			break;
		
		case R.id.frag_contacts_rbtnSerachByNameInPersonal:
			setFilterType(FilterType.NameForPersonal);
			break;
		
		case R.id.frag_contacts_rbtnSerachByGroupInPersonal:
			setFilterType(FilterType.GroupForPersonal);
			break;
		}
	}
	
	/**
	 * Single dispatcher for every clickable view wired to this fragment. This includes row buttons
	 * in list items, which carry their PersonItem or DivisionItem in the view tag.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View view)
	{
		
		int id = view.getId();
		switch ( id )
		{
		// Opens the system new-contact screen. The result returns to the host activity under
		// ReqCode.INSERT_CONTACT.
		case R.id.actbar_contacts_btnNew:
			Intent intentInsert = new Intent("android.intent.action.INSERT");
			intentInsert.setType("vnd.android.cursor.dir/contact");
			if (SystemInfo.Version.sdkAboveOrEqual(15))
			{
				// SDK 15 이상인 경우에만 완료 후 액티비티 종료하는 옵션 추가
				intentInsert.putExtra("finishActivityOnSaveCompleted", true);
			}
			mActivity.startActivityForResult(intentInsert, ReqCode.INSERT_CONTACT);
			break;
			
		// New button for J-Contact
		case R.id.actbar_contacts_btnNewJContact:
		{
			// A new joint contact is assigned in advance to the division open in the org chart,
			// using that division's name and DID.
			DivisionContext divContext = mOrgChart.getCurDivContext();
			DivisionItem divItem = divContext.getDivItem();
			Log.i(LOGTAG, "actbar_contacts_btnNewJContact >>>> name: " + divItem.getName() +
							", did: " + divItem.getDID());
			
			BaseInfoActivity.Customizer cust =
				new BaseInfoActivity.Customizer(mActivity);
			cust.isNewJContact = true;
			cust.jContactGroupName = divItem.getName();
			cust.jContactGroupDid = divItem.getDID();

			Person newPerson = new Person();
			newPerson.setCNLType(1);
			newPerson.setDomain("domain.jcontact");

			SynapseApp.startContactInfoActivity(
				mActivity, newPerson, false, cust);
		}
		
		break;
		
		// Back pops one division level, but only while the button is visible, that is, away from
		// the root.
		case R.id.actbar_contacts_btnBack:
			// MainActivity
			if (mBtnBack.getVisibility() == View.VISIBLE)
			{
				mOrgChart.popDivision(OrgChart.DivisionPopType.POP_ONE);
			}
			break;
		
		case R.id.contactsel_btnBack:
			// ContactSelectActivity
			if (mBtnBack.getVisibility() == View.VISIBLE)
			{
				mOrgChart.popDivision(OrgChart.DivisionPopType.POP_ONE);
			}
			break;
			
		// For Search Button
		case R.id.contactsel_btnSearch:
		case R.id.contactsel_btnSearch2:
		case R.id.actbar_contacts_btnSearch:
		case R.id.actbar_contacts_btnSearch2:
			// Text search hides the voice box first, so startFilter does not treat the call as a
			// voice restart.
			mLlVoiceSearchBoxForOrg.setVisibility(View.GONE);
			startFilter();
			break;

		case R.id.actbar_contacts_btnSearchByVoice:
			// Voice search always searches by name. Checking the name button first and then
			// showing the voice box makes startFilter restart search mode, and setFilterType then
			// starts the recogniser.
			mRgSearchTypeForOrg.check(R.id.frag_contacts_rbtnSerachByNameInOrg);
			mLlVoiceSearchBoxForOrg.setVisibility(View.VISIBLE);
			startFilter();
			break;
			
		// For Button on MainActivity
		case R.id.actbar_contacts_btnPersonal:
			Intent intentPickNumber = new Intent("android.intent.action.PICK");
			intentPickNumber.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			mActivity.startActivityForResult(intentPickNumber, ReqCode.PICK_PERSONAL_CONTACTS_ACTIVITY);
			break;

		// The action bar sort button falls through to the selection screen's one. Both flip
		// between Name and Group sections, and setPersonalSectionMode ignores the flip unless
		// Personal is shown.
		case R.id.actbar_contacts_btnSort:
			
		// For Button on ContactSelectActivity
		case R.id.contactsel_btnSort:
			
			if (mPersonalSectionMode == ContactListAdapter.SectionMode.Name)
			{
				setPersonalSectionMode(ContactListAdapter.SectionMode.Group);
			}
			else
			{
				setPersonalSectionMode(ContactListAdapter.SectionMode.Name);
			}
			break;
		
		case R.id.frag_contacts_btnBack:
			stopFilter();
			break;
			
		// Status button in a contact row. A tap on one's own entry does nothing. A status ID up to
		// 9 starts a call or a chat. A higher ID only shows a toast for that status.
		case R.id.contact_item_ibtnStatus:
		case R.id.orgchart_item_contact_ibtnStatus:
		{
			PersonItem personItem = (PersonItem) view.getTag();
			Person myself = mCfgHandler.getMyPerson();
			if (personItem.identityEquals(myself))
			{
				return;
			}
			else if( personItem.getStatusID() <= 9 )
			{
				final PersonItem fPersonItem = personItem;

				// With a customizer, the menu holds the call entry, the chat entry or both, and
				// chat counts only when IM is enabled. If the customizer enables neither, the tap
				// does nothing.
				if (mBaseInfoCustomizer != null)
				{
					// BaseInfoActivity is started with mBaseInfoCustomizer.
					boolean isChatButtonUsed = false;

					if (mCfgHandler.parserHolder.isImEnabled())
					{
						isChatButtonUsed = mBaseInfoCustomizer.isChatButtonUsed;
					}

					if( mBaseInfoCustomizer.isCallButtonUsed && isChatButtonUsed )
					{
						// The order of items fixes the indexes the click handler switches on: 0 is
						// the call title and 1 is chat.
						ArrayList<String> titles = new ArrayList<String>();
						titles.add(mBaseInfoCustomizer.callButtonTitle);

						titles.add(mActivity.getString(R.string.button_chatting));
						ArrayAdapter<String> adapter =
							new ArrayAdapter<String>(
								mActivity,
								android.R.layout.select_dialog_item,
								titles);

						AlertDialog dialog =
							new AlertDialog.Builder(mActivity)
							.setTitle(fPersonItem.getDispName())
							.setAdapter(
								adapter,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(
										DialogInterface dialog,
										int which )
									{
										switch (which)
										{
										// When the call button title matches the transfer or
										// add-call string, the chosen person goes back to the
										// calling activity as an extra and this activity finishes,
										// instead of placing a new call.
										case 0:		
											// Call
											if (mBaseInfoCustomizer.callButtonTitle.equals(mActivity.getString(R.string.button_call_transfering)) ||
												mBaseInfoCustomizer.callButtonTitle.equals(mActivity.getString(R.string.button_addcall))) 
											{
												Person callTransPerson = mPersonDBAccessor
														.getPersonByEmailAddrFromContacts(fPersonItem.getEmailAddr());
												if (callTransPerson == null) {
													callTransPerson = new Person(fPersonItem);
												}
												Intent intent = new Intent().putExtra(
														"com.melridex.synapse.Person",
														callTransPerson);
												mActivity.setResult(3, intent);
												mActivity.finish();
												return;
											}
											
											// The stored contact record is preferred. If no record
											// matches the email address, a Person built from the
											// row item is used.
											Person person 
												= mPersonDBAccessor.getPersonByEmailAddrFromContacts(
														fPersonItem.getEmailAddr());
									
											if ( null == person )
											{
												person = new Person(fPersonItem);
											}
											SynapseService.getInstance().startOutgoingCallViewWithPerson(mActivity, person);														
											break;
									
										case 1:
											// Chat
											if( mActivity instanceof MainActivity )
											{
												// Chat works only inside MainActivity. The room
												// opens in its IM fragment when that fragment
												// exists, otherwise through the room list activity.
												ArrayList<PersonItem> personItems = new ArrayList<PersonItem>();
												personItems.add(fPersonItem);
				
												MainActivity mainActivity = (MainActivity) mActivity;
												if( mainActivity != null )
												{
													IMFragment imFragment = mainActivity.getIMFragment();
				
													if (imFragment !=null )
													{
														imFragment.openRoom(personItems);
													}
													else
													{
														SynapseApp.startIMRoomListActivity(
																mainActivity, null, personItems);
													}
												}
											}
											break;
										}
									}
								}) .show();
						// The dialog title and divider take the app color.
						int titleId = dialog.getContext().getResources().getIdentifier( "android:id/alertTitle", null, null );
						// The platform IDs are looked up by name. getIdentifier returns 0 when a
						// build lacks one, and the styling is then skipped.
						if (titleId != 0)
						{
							TextView textView = (TextView) dialog.findViewById( titleId );
							if (textView != null)
							{
								textView.setTextColor( getResources().getColor( R.color.mainAppColor ) );
							}
						}

						int divierId = dialog.getContext().getResources().getIdentifier( "android:id/titleDivider", null, null );
						if (divierId != 0)
						{
							View titleDivider = dialog.findViewById( divierId );
							if (titleDivider != null)
							{
								titleDivider.setBackgroundColor( getResources().getColor( R.color.mainAppColor ) );
							}
						}
						return;
					}

					else if( (mBaseInfoCustomizer.isCallButtonUsed) && (!isChatButtonUsed) )
					{
						// Call-only menu. Its single item always means call, so the handler does
						// not look at which.
						ArrayList<String> titles = new ArrayList<String>();
						titles.add(mBaseInfoCustomizer.callButtonTitle);

						ArrayAdapter<String> adapter =
							new ArrayAdapter<String>(
								mActivity,
								android.R.layout.select_dialog_item,
								titles);

						AlertDialog dialog =
							new AlertDialog.Builder(mActivity)
							.setTitle(fPersonItem.getDispName())
							.setAdapter(
								adapter,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										if (mBaseInfoCustomizer.callButtonTitle.equals(mActivity.getString(R.string.button_call_transfering)) ||
											mBaseInfoCustomizer.callButtonTitle.equals(mActivity.getString(R.string.button_addcall))) 
										{

											Person callTransPerson = mPersonDBAccessor
														.getPersonByEmailAddrFromContacts(fPersonItem.getEmailAddr());
											if (callTransPerson == null) {
												callTransPerson = new Person(fPersonItem);
											}
											Intent intent = new Intent().putExtra(
														"com.melridex.synapse.Person",
														callTransPerson);
											mActivity.setResult(3, intent);
											mActivity.finish();
											return;
										}
											
										// Call
										Person person =
												mPersonDBAccessor.getPersonByEmailAddrFromContacts(
												fPersonItem.getEmailAddr());

										if ( null == person )
										{
											person = new Person( fPersonItem );
										}

										SynapseService.getInstance().startOutgoingCallViewWithPerson(
											mActivity, person );
										
									}
								})
							.show();
						// The dialog title and divider take the app color.
						int titleId = dialog.getContext().getResources().getIdentifier( "android:id/alertTitle", null, null );
						if (titleId != 0)
						{
							TextView textView = (TextView)dialog.findViewById( titleId );
							if (textView != null)
							{
								textView.setTextColor( 
									getResources().getColor( R.color.mainAppColor ) );
							}
						}

						int divierId = dialog.getContext().getResources().getIdentifier( "android:id/titleDivider", null, null );
						if (divierId != 0)
						{
							View titleDivider = dialog.findViewById( divierId );
							if (titleDivider != null)
							{
								titleDivider.setBackgroundColor(
									getResources().getColor( R.color.mainAppColor ) );
							}
						}
					}

					else if( (!mBaseInfoCustomizer.isCallButtonUsed) && (isChatButtonUsed) )
					{
						// Chat-only menu. Its single item opens the chat, again only inside
						// MainActivity.
						ArrayList<String> titles = new ArrayList<String>();

						titles.add(mActivity.getString(R.string.button_chatting));

						ArrayAdapter<String> adapter =
							new ArrayAdapter<String>(
								mActivity,
								android.R.layout.select_dialog_item,
								titles);

						AlertDialog dialog =
							new AlertDialog.Builder(mActivity)
							.setTitle(fPersonItem.getDispName())
							.setAdapter(
								adapter,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(
										DialogInterface dialog,
										int which )
									{
			            
										if( mActivity instanceof MainActivity )
										{
											ArrayList<PersonItem> personItems = new ArrayList<PersonItem>();
											personItems.add(fPersonItem);
				
											MainActivity mainActivity = (MainActivity) mActivity;
											if( mainActivity != null )
											{
												IMFragment imFragment = mainActivity.getIMFragment();
												if( imFragment != null )
												{
													imFragment.openRoom(personItems); 
												}
												else
												{
													SynapseApp.startIMRoomListActivity(
														mainActivity, null, personItems);
												}
											}
										}
										return;
									}
								})
							.show();
						// The dialog title and divider take the app color.
						int titleId = dialog.getContext().getResources().getIdentifier( "android:id/alertTitle", null, null );
						if (titleId != 0)
						{
							TextView textView = (TextView)dialog.findViewById( titleId );
							if (textView != null)
							{
								textView.setTextColor( 
									getResources().getColor( R.color.mainAppColor ) );
							}
						}

						int divierId = dialog.getContext().getResources().getIdentifier( "android:id/titleDivider", null, null );
						if (divierId != 0)
						{
							View titleDivider = dialog.findViewById( divierId );
							if (titleDivider != null)
							{
								titleDivider.setBackgroundColor(
									getResources().getColor( R.color.mainAppColor ) );
							}
						}
					}
				}
				else
				{
					// Without a customizer, the status tap calls straight away, with the same
					// contact lookup and fallback as the menu.
					Person person =	mPersonDBAccessor.getPersonByEmailAddrFromContacts( fPersonItem.getEmailAddr() );

					if ( null == person )
					{
						person = new Person( fPersonItem );
					}

					SynapseService.getInstance().startOutgoingCallViewWithPerson( mActivity, person );
				}

			}
			else
			{
				// For IDs above 9, only the status is reported to the user.
				SynapseService.CommmonToast.showStatusID(
					personItem.getStatusID() );
			}
			break;
		}

		case R.id.orgchart_item_division_ibtnFavorite:
		{
			// The favourite star on a division row toggles the icon, the item's flag and the
			// stored favourite record together, then asks the org chart to rebuild its favourites.
			ImageButton ibtnFavorite = (ImageButton) view;
			DivisionItem divItem = (DivisionItem) ibtnFavorite.getTag();
			if ( divItem.isFavorite() )
			{
				ibtnFavorite.setImageResource(R.drawable.nav_icn_fav);
				divItem.setFavorite(false);
				mOrgDBAccessor.deleteDivItem(divItem.getDID());
			}
			else
			{
				ibtnFavorite.setImageResource(R.drawable.nav_icn_fav_press);
				divItem.setFavorite(true);
				mOrgDBAccessor.addFavDivItem(divItem);
			}
			mOrgChart.updateFavoriteContacts(1);
			break;
		}
		
		case R.id.frag_contacts_rlBlankForSearch:
			
			/*
			 * CAUTION:
			 * frag_contacts_rlBlankForSearch is for filtering,
			 * but you should check whether there are no results
			 * for filtering.
			 */
			if (mTvNoSearchResults.getVisibility() == View.INVISIBLE)
			{
				stopFilter();
			}
			break;
			
		case R.id.frag_contacts_ibtnClearSearchText:
			resetFilter();
			break;
		// Submitting runs an org search for non-empty text. resetFilter then clears the box and
		// reopens the keyboard for the next query.
		case R.id.frag_contacts_btnSendSearch:
			String searchData = mEtSearch.getText().toString().trim();
			if ( searchData.length() > 0 )
			{
				uam_search_user( searchData );
			}
			resetFilter();
			break;
		// Shows the voice box and re-enters search mode. setFilterType then starts listening.
		case R.id.frag_contacts_btnSendVoiceSearch:
			mLlVoiceSearchBoxForOrg.setVisibility(View.VISIBLE);
			startFilter();
			break;
			
		// The picked contact returns to the host activity under
		// ReqCode.PICK_PERSONAL_CONTACTS_ACTIVITY, as with the other picker buttons.
		case R.id.frag_contacts_ibtnPersonalContacts:
			Intent intent = new Intent("android.intent.action.PICK");
			intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			mActivity.startActivityForResult(intent, ReqCode.PICK_PERSONAL_CONTACTS_ACTIVITY);
			break;
			
		default:
			break;
		}
	}



	/**
	 * This is a callback method for MainActivity.
	 * 
	 * @param actbarView
	 *            The LinearLayout for a relevant action bar. <br>
	 *            In this method, the following items are set. <br>
	 * <li>{@link #mTvTitle} </li>
	 * <li>{@link #mBtnSearch} and the click handler</li>
	 * <li>{@link #mBtnSort} and the click handler</li>
	 * <li>{@link #mBtnBack} and the click handler </li>
	 * 
	 */
	@Override
	public void onCreateActionBar(View actbarView)
	{
		// Binds MainActivity's action bar buttons. This must happen before onCreateView, because
		// setContactsType there changes their visibility and animation.
		mBtnBack = (ImageButton) actbarView.findViewById(R.id.actbar_contacts_btnBack);
		mBtnSort = (ImageButton) actbarView.findViewById(R.id.actbar_contacts_btnSort);
		mBtnNew = (ImageButton) actbarView.findViewById(R.id.actbar_contacts_btnNew);
		mBtnNewJContact = (ImageButton) actbarView.findViewById(R.id.actbar_contacts_btnNewJContact);
		
		// The organisation code setting picks between a text search button with a two-line label
		// and an icon search button. The unused one is left null.
		String useOrgChartStr = mCfgHandler.getConfigString(
			SnailPhoneEngine.ConfigType.Server,
			"uamserver",
			"org_code");

		if (useOrgChartStr != null &&
		useOrgChartStr.equals("gbgs"))
		{
			mBtnSearch = (Button) actbarView.findViewById(R.id.actbar_contacts_btnSearch);
			mBtnSearch.append("\n\uc9c1\uc6d0");
			mBtnSearch.append(mActivity.getString(R.string.text_search));
			mBtnSearch.setVisibility(View.VISIBLE);
			mIBtnSearch = null;
		}
		else
		{
			mIBtnSearch =
				(ImageButton) actbarView.findViewById(R.id.actbar_contacts_btnSearch2);
			mIBtnSearch.setVisibility(View.VISIBLE);
			mBtnSearch = null;
		}
		
		mBtnSearchByVoice = 
			(Button) actbarView.findViewById(R.id.actbar_contacts_btnSearchByVoice);
		mBtnSearchByVoice.setVisibility(View.VISIBLE);
		
		mBtnPersonal = (Button) actbarView.findViewById(R.id.actbar_contacts_btnPersonal);
		// The personal picker button starts invisible but still gets the click listener below.
		mBtnPersonal.setVisibility(View.INVISIBLE);
		
		mTvTitle = (TextView) actbarView.findViewById(R.id.actbar_contacts_tvTitle);
		
		mBtnBack.setOnClickListener(this);
		mBtnBack.setOnLongClickListener(this);
		mBtnSort.setOnClickListener(this);
		mBtnNew.setOnClickListener(this);
		mBtnNewJContact.setOnClickListener(this);
		
		if (mBtnSearch != null)
		{
			mBtnSearch.setOnClickListener(this);
		}
		if (mBtnSearchByVoice != null)
		{
			mBtnSearchByVoice.setOnClickListener(this);
		}
		if (mIBtnSearch != null)
		{
			mIBtnSearch.setOnClickListener(this);
		}
		
		mBtnPersonal.setOnClickListener(this);
		
	}



	/**
	 * This is a callback method for ContactSelectActivity.
	 * 
	 * @param titleStr
	 */
	public void onCreateTopBarForContactSelectActivity(String titleStr)
	{
		// Hidden placeholder buttons for avoiding null pointer exceptions
		mBtnNew = new ImageButton(mActivity);
		mBtnNew.setVisibility(View.GONE);
		Log.i(LOGTAG, "onCreateTopBarForContactSelectActivity : " + titleStr);
		
		mBtnNewJContact = new ImageButton(mActivity);
		mBtnNewJContact.setVisibility(View.GONE);
		
		// A non-null top bar marks ContactSelectActivity mode. startFilter and stopFilter hide and
		// restore this bar instead of MainActivity's action bar.
		mRlContactSelTopbar =
			(RelativeLayout) mActivity.findViewById(R.id.contactsel_rlTopbar);
		mBtnBack = (ImageButton) mActivity.findViewById(R.id.contactsel_btnBack);
		mBtnSort = (ImageButton) mActivity.findViewById(R.id.contactsel_btnSort);
		
		// The search buttons are not used in ContactSelectActivity.
		mIBtnSearch = null;
		mBtnSearch = null;
		mBtnSearchByVoice = null;
		
		mBtnBack.setOnClickListener(this);
		mBtnBack.setOnLongClickListener(this);
		mBtnSort.setOnClickListener(this);

		if (mBtnSearch != null)
		{
			mBtnSearch.setOnClickListener(this);
		}
		if (mBtnSearchByVoice != null)
		{
			mBtnSearchByVoice.setOnClickListener(this);
		}
		if (mIBtnSearch != null)
		{
			mIBtnSearch.setOnClickListener(this);
		}
		
		if (titleStr != null && mTvTitle != null)
		{
			mTvTitle.setText(titleStr);
		}
	}
	
	
	
	/*
	 * Because ContactsFragment has dependencies on several things,
	 * only when they are evaluated correctly, the body of this method
	 * is really executed.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container)
	{
		
		// The no-argument constructor leaves these null, and so does a service that lacks any of
		// them. Returning null gives the fragment no view.
		if ( null == mActivity            ||
			 null == mMainDBHelper        ||
			 null == mDevContactsDBHelper ||
			 null == mCfgHandler          ||
			 null == mPersonDBAccessor )
		{
			/*
			 * Without the services, we cannot do anything. 
			 */
			Log.i(LOGTAG, "[ContactsFragment onCreateView] MainActivity.dismiss()");
			MainActivity.dismiss();
			return null;
		}

		Log.i(LOGTAG, "[ContactsFragment onCreateView] inflater.inflate() ");
		View contentsView = inflater.inflate( R.layout.frag_contacts, container, false );

		mRlSearch = (RelativeLayout) contentsView.findViewById(R.id.frag_contacts_flSearch);
				
		
		mBtnBackFromSearch =
			(ImageButton) contentsView.findViewById(R.id.frag_contacts_btnBack);
		mEtSearch = (EditText) contentsView.findViewById(R.id.frag_contacts_etSearch);
		
		// ImageButton: Clearing Text on Search
		mIbtnClearSearchText = (ImageButton) contentsView.findViewById(R.id.frag_contacts_ibtnClearSearchText);
		
		// Button: Sending search to the main searching function
		mBtnSendSearch = (Button) contentsView.findViewById(R.id.frag_contacts_btnSendSearch);
		mBtnSendVoiceSearch = (Button) contentsView.findViewById(R.id.frag_contacts_btnSendVoiceSearch);

		
		mRgContactsType = (RadioGroup) contentsView.findViewById(R.id.frag_contacts_rgContactsType);
		mRbtContactsTypeOrg = (RadioButton) contentsView.findViewById(R.id.frag_contacts_rbtContactsTypeOrg);
		mRbtContactsTypePersonal = (RadioButton) contentsView.findViewById(R.id.frag_contacts_rbtContactsTypePersonal);
		mRbtContactsTypeJGroup = (RadioButton) contentsView.findViewById(R.id.frag_contacts_rbtContactsTypeJGroup);
		mRbtContactsTypeFavorite= (RadioButton) contentsView.findViewById(R.id.frag_contacts_rbtContactsTypeFavorites);
		
		
		mRgSearchTypeForOrg = (RadioGroup) contentsView.findViewById(R.id.frag_contacts_rgOrgSearchType);
		mRgSearchTypeForPersonal = (RadioGroup) contentsView.findViewById(R.id.frag_contacts_rgPrivateSearchType);
		
		mLlVoiceSearchBoxForOrg = (LinearLayout) contentsView.findViewById(R.id.frag_contacts_llvoicesearchbox_layout);
        
		mRlOrgChart = (RelativeLayout) contentsView.findViewById(R.id.frag_contacts_rlOrgChart);
		
		mRlPersonal = (RelativeLayout) contentsView.findViewById(R.id.frag_contacts_rlPersonal);
		
		mTvNoItemsForPersonal =
			(TextView) contentsView.findViewById(R.id.frag_contacts_tvNoItemsForPersonal);
		
		mCfsvNames = (CustomFastScrollView) contentsView.findViewById(R.id.frag_contacts_cfsvNames);
		mLvNames = (ListView) contentsView.findViewById(R.id.frag_contacts_lvNames);
		mCfsvGroups = (CustomFastScrollView) contentsView.findViewById(R.id.frag_contacts_cfsvGroups);
		mLvGroups = (ListView) contentsView.findViewById(R.id.frag_contacts_lvGroups);
		
		mRlJGroup  = (RelativeLayout) contentsView.findViewById(R.id.frag_contacts_rlJGroup);
		
		mRlFavorites  = (RelativeLayout) contentsView.findViewById(R.id.frag_contacts_rlFavorites);

		
		mRlBlankForSearch = (RelativeLayout) contentsView.findViewById(R.id.frag_contacts_rlBlankForSearch);
		mTvNoSearchResults = (TextView) contentsView.findViewById(R.id.frag_contacts_tvNoSearchResults);
		
		mCpvContactsLoading = (CircularProgressView) contentsView.findViewById(R.id.frag_contacts_cpvContactsLoading);
		
		mBtnPersonalContacts = (ImageView) contentsView.findViewById(R.id.frag_contacts_ibtnPersonalContacts);
		
		
		Log.i(LOGTAG, "[ContactsFragment onCreateView] showPersonalContactsButton()");
		showPersonalContactsButton();

		
		// for animation
		mAniShow = new AlphaAnimation(0.0f, 1.0f);
		// A 300 ms fade-in shared by every view that setContactsType animates. setContactsType
		// cancels it and detaches it everywhere before reuse.
		mAniShow.setDuration(300);
		
		// Owner ID base for each view mode. Both personal adapters and onPersonDBEvent derive
		// their IDs from it.
		if (ContactSelectActivity.VIEW_MODE_IS_NORMAL(mViewMode))
		{
				mPersonReqOwnerID = 10;
		}
		else
		{
				mPersonReqOwnerID = 13;
		}

		Log.i(LOGTAG, "[ContactsFragment onCreateView] OrgChart()");			
		// OrgChart binds its own org, joint and favourite lists inside contentsView. It acts as
		// the adapter for the Org, JGroup and Favorites types.
		mOrgChart = new OrgChart( 
			mActivity, this, contentsView, mViewMode,
			mSelectedPersonItems, mExcludedPersonItems, mIsExPersonItemChecked, mIsSynapsePersonItem,
			mDivChangeListener, this );

		// setFilterResultListener() MUST BE CALLED.
		mOrgChart.setFilterResultListener(this);

		/* "&" is used for each variable below, so that
		 * the hidden types and the org options both apply.
		 */
		mIsBizContactsSupported = true;
		mIsDevContactsSupported = true;
		mIsJointContactsSupported = false;
		mIsFavContactsSupported = true;
		
		// Example: type 2 with every configuration flag on leaves Org and Favorites, so the group
		// shows with Personal and JGroup hidden. Type 1 leaves only Org, so the test below fails
		// and the whole group is hidden.
		if ( mHiddenContactType == 1 )
		{
			mIsDevContactsSupported = false;
			mIsJointContactsSupported = false;
			mIsFavContactsSupported = false;
		}
		
		else if ( mHiddenContactType == 2 )
		{
			mIsDevContactsSupported = false;
		}
		
		else if ( mHiddenContactType == 3 )
		{
			mIsFavContactsSupported = false;
		}
		
		else if ( mHiddenContactType == 4 )
		{
			mIsBizContactsSupported = false;
			mIsDevContactsSupported = true;
			mIsJointContactsSupported = false;
			mIsFavContactsSupported = false;
		}
		
		// mRgContactsType SHALL be defined after org option codes.
		mIsBizContactsSupported =
			mCfgHandler.parserHolder.isBizContactsEnabled() & mIsBizContactsSupported;
		mIsDevContactsSupported =
			mCfgHandler.parserHolder.isDevContactsEnabled() & mIsDevContactsSupported;
		
		mIsJointContactsSupported =
			mCfgHandler.parserHolder.isJointContactsSupported() & mIsJointContactsSupported;
		
		// Joint contacts end up unsupported whatever the configuration says, so the JGroup button
		// is hidden whenever the group is shown.
		mIsJointContactsSupported = false;
		
		mIsFavContactsSupported =
			mCfgHandler.parserHolder.isFavoritesEnabled() & mIsFavContactsSupported;
		
		// The type group appears when both org and personal are offered, or when favourites are.
		// Within it, the buttons of unsupported types are hidden.
		if ( (mIsBizContactsSupported && mIsDevContactsSupported) ||
			 mIsJointContactsSupported                            ||
			 mIsFavContactsSupported )
		{
			if ( !mIsBizContactsSupported )
			{
				mRbtContactsTypeOrg.setVisibility(View.GONE);
			}
			if ( !mIsDevContactsSupported )
			{
				mRbtContactsTypePersonal.setVisibility(View.GONE);
			}
			if ( !mIsJointContactsSupported )
			{
				mRbtContactsTypeJGroup.setVisibility(View.GONE);
			}
			
			if ( !mIsFavContactsSupported )
			{
				mRbtContactsTypeFavorite.setVisibility(View.GONE);
			}
		}
		
		else
		{
			mRgContactsType.setVisibility(View.GONE);
		}
		
		// All panels start invisible. setContactsType, called here or after loading, reveals one
		// of them.
		mRlOrgChart.setVisibility(View.INVISIBLE);
		mRlPersonal.setVisibility(View.INVISIBLE);
		mRlJGroup.setVisibility(View.INVISIBLE);
		mRlFavorites.setVisibility(View.INVISIBLE);

		mRgContactsType.setOnCheckedChangeListener(this);
		mRgSearchTypeForOrg.setOnCheckedChangeListener(this);
		mRgSearchTypeForPersonal.setOnCheckedChangeListener(this);
		
		mBtnBackFromSearch.setOnClickListener(this);
		mBtnBackFromSearch.setVisibility(View.VISIBLE);
		
		mIbtnClearSearchText.setOnClickListener(this);
		
		mBtnSendSearch.setOnClickListener(this);
		mBtnSendVoiceSearch.setOnClickListener(this);
		
		// The eMC flavor gives the search overlay no click listener, so tapping it there does not
		// end the search.
		if ( !SynapseUtils.isFlavorname_eMC() ) 
		{
			mRlBlankForSearch.setOnClickListener(this);
		}
		
		mBtnPersonalContacts.setOnClickListener(this);
		
		// Voice Recognizer
		if (mSpeechRecognizer != null)
		{
			// A recogniser from an earlier view creation is destroyed before the new one is made,
			// so only one stays alive.
			mSpeechRecognizer.destroy();
		}
		mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(
				mActivity.getApplicationContext());
			
		mSpeechRecognizer.setRecognitionListener(speechRecognizerListener);

		// Focusing the box while searching by personal group hands input to a GroupSelector
		// instead. The keyboard is hidden, and the popup lists the group section titles if the
		// group list has any people.
		mEtSearch.setOnFocusChangeListener(
			new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					
					if ( isFiltering() )
					{
						if ((v.getId() == R.id.frag_contacts_etSearch)
						&& hasFocus && (mFilterType == FilterType.GroupForPersonal))
						{
							mEtSearch.clearFocus();
							hideSoftKeyboard();
					
							if (mGroupListAdapter.getPersonItemCount() > 0)
							{
								mGroupSelector =
									new GroupSelector(
									mActivity, getGroupStrings(), false, ContactsFragment.this );
									mGroupSelector.show();
							}
						}
					}
				}
			});

		// Text changes outside search mode are ignored. Non-empty text filters the personal
		// adapter chosen by the personal radio group. Org searches wait for an explicit submit.
		// Empty text resets the overlay, the clear button and the org search keyword.
		mEtSearch.addTextChangedListener(
			new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable arg0)
				{
				}
				
				@Override
				public void beforeTextChanged(
					CharSequence s, int start, int count, int after)
				{
					
				}

				@Override
				public void onTextChanged(
					CharSequence s, int start, int before, int count)
				{
					/*
					 * This means that text is changed
					 * EVEN IF mIsFiltering is false.
					 */
						if ( isFiltering() )
						{ 
							String filterString = s.toString().trim();
							if (filterString.length() > 0)
							{
							// Should be displayed TextClear button
							if (mFilterType != FilterType.GroupForPersonal)
							{
								mIbtnClearSearchText.setVisibility(View.VISIBLE);
							}
							if (mContactsType == ContactsType.Personal)
							{
								Filter curFilter = null;
								if( mRgSearchTypeForPersonal.getCheckedRadioButtonId()
									== R.id.frag_contacts_rbtnSerachByNameInPersonal )
								{
								curFilter = mNameListAdapter.getFilter();
									Log.i(LOGTAG, "[ContactsFragment onCreateView] onTextChanged,  mNameListAdapter>>>> curFilter");
								}
								else
								{
								curFilter = mGroupListAdapter.getFilter();
									Log.i(LOGTAG, "[ContactsFragment onCreateView] onTextChanged,  mGroupListAdapter>>>> curFilter");
								}
								
								if (curFilter != null)
								{
									// Pending PersonDB requests are cancelled first, since
									// filtering changes which rows exist and where they are.
									mPersonDBAccessor.cancelAllRequests();

									Log.i(LOGTAG, "[ContactsFragment onCreateView] onTextChanged,  mGroupListAdapter>>>> filter: r" + filterString);
									curFilter.filter(filterString);
									}
								}
							}
							else
							{
							/*
							 * If there is no filter string, TextClear button
							 *  and "no string" message should be cleaned.
							 */
							mIbtnClearSearchText.setVisibility(View.GONE);
							mRlBlankForSearch.setVisibility(View.VISIBLE);
							mTvNoSearchResults.setVisibility(View.INVISIBLE);
							mOrgChart.resetSearchKeyword();
						}
					}
				}
			});
		
		// The IME done action submits an org search for non-empty text. The method returns false
		// so that the editor still runs its default handling.
		mEtSearch.setOnEditorActionListener(
			new TextView.OnEditorActionListener()
			{
				
				@Override
				public boolean onEditorAction(
					TextView v, int actionId, KeyEvent event )
				{
					boolean handledHere = false;
					
					if ( isFiltering() )
					{ 
						if (v.getId() == R.id.frag_contacts_etSearch)
						{
							switch ( actionId )
							{
							case EditorInfo.IME_ACTION_DONE:
								
								String keyword = v.getText().toString().trim();
								
								if ( keyword.length() > 0 )
								{
									uam_search_user( keyword );
								}
								break;
							}
						}
					}
					return handledHere;
				}
			});

		// The observer is registered only when personal contacts are supported. A failed
		// registration is logged, and the lists then get no live updates.
		if (mIsDevContactsSupported)
		{
			// When a contact is changed, the prepared callback will be invoked.
			try
			{
				mContactObserver = new ContactObserver();
				mActivity.getContentResolver().registerContentObserver(
					ContactsContract.Contacts.CONTENT_URI, true, mContactObserver);
			}
			catch (Exception e)
			{
				Log.i(LOGTAG, "[ContactsFragment onCreateView] registerContentObserver Exception : " + e.toString());
			}
			
			mIsDevContactsExcludedByForce =
				mTempIsDevContactsExcludedByForce;
		}
		// mContactsType and mRgContactsType should be set.
		if (mViewMode != ContactSelectActivity.ViewMode.DIVISION_SELECTION)
		{
			// Division selection shows only the org chart and skips the load task. Every other
			// mode turns Default into Org, or into Personal when org contacts are unsupported, and
			// starts the load.
			if (mTempContactsType == ContactsType.Default )
			{
				if( mIsBizContactsSupported )
				{
					mTempContactsType = ContactsType.Org;
				}
				else
				{
					mTempContactsType = ContactsType.Personal;
				}
			}
			
			// JGroup, or any other leftover type, falls back to Org. Personal and Favorites are
			// not set here because the personal adapters do not exist until the load task
			// finishes. onPostExecute checks their radio button then.
			switch ( mTempContactsType )
			{
			default:
				mTempContactsType = ContactsType.Org;
				// fall through
			case Org:
				setContactsType(mTempContactsType, false, false);
				break;
			case Personal:
			case Favorites:
				// Selected after the personal contacts are loaded.
				break;
			}
			
			new PersonalContactsLoadTask().execute();
		}
		else
		{
			mTempContactsType = ContactsType.Org;
			setContactsType(mTempContactsType, false, false);	
		}

		return contentsView;
	}

	

	/**
	 * Releases what onCreateView acquired: the provider observer and the speech recogniser.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mContactObserver != null)
		{
			mActivity.getContentResolver().unregisterContentObserver(mContactObserver);
		}
		if (mSpeechRecognizer != null)
		{
			mSpeechRecognizer.destroy();
			mSpeechRecognizer = null;
		}
	}



	/**
	 * Adapters report each finished filter here. A positive count hides the overlay. If the
	 * reporting adapter is a personal one not already current, it becomes current and its list is
	 * shown. A count of 0 shows the no-results text. Other result types are ignored.
	 */
	@Override
	public synchronized void onFilterResult(
		ContactFilterResultType type,
		ContactListAdapter adapter,
		int count)
	{
		if (type == ContactFilterResultType.RESULT_SUCCESS)
		{
			if (count > 0)
			{
				mRlBlankForSearch.setVisibility(View.GONE);
				
				if (
					(adapter.equals(mNameListAdapter) ||
					 adapter.equals(mGroupListAdapter)) &&
					!adapter.equals(mContactListAdapterRef)
					)
				{
					if (adapter.getSectionMode() ==
						ContactListAdapter.SectionMode.Name)
					{
						mContactListAdapterRef = mNameListAdapter;
						mCfsvNames.setVisibility(View.VISIBLE);
						mCfsvGroups.setVisibility(View.INVISIBLE);
					}
					else if (adapter.getSectionMode() ==
							 ContactListAdapter.SectionMode.Group)
					{
						mContactListAdapterRef = mGroupListAdapter;
						mCfsvNames.setVisibility(View.INVISIBLE);
						mCfsvGroups.setVisibility(View.VISIBLE);
						mLvGroups.setVisibility(View.VISIBLE);
					}
				}
			}
			else
			{
				mRlBlankForSearch.setVisibility(View.VISIBLE);
				mTvNoSearchResults.setVisibility(View.VISIBLE);
			}
		}
	}



	/**
	 * Putting the chosen group name into the box triggers onTextChanged, which filters the group
	 * list. The cursor then moves to the end of the text.
	 */
	@Override
	public void onGroupSelected( String group )
	{
		mEtSearch.setText(group);
		mEtSearch.setSelection(group.length());
	}

	

	/**
	 * If {@link #mBtnBack} is long clicked,
	 * {@link #mOrgChart} is popped all the hierarchy until the root.
	 */
	@Override
	public boolean onLongClick(View view)
	{
		// The long click counts as consumed even when the back button is hidden, so no default
		// long-press handling follows.
		boolean consumed = false;
		
		switch (view.getId())
		{
		case R.id.actbar_contacts_btnBack:
			// MainActivity
		case R.id.contactsel_btnBack:
			// ContactSelectActivity
			if (mBtnBack.getVisibility() == View.VISIBLE)
			{
				mOrgChart.popDivision(OrgChart.DivisionPopType.POP_TO_ROOT);
			}
			consumed = true;
			break;
		
		default:
			break;
		}
		
		return consumed;
	}

	

	@Override
	public void onPause()
	{
		super.onPause();
		Log.i(LOGTAG, "[ContactsFragment onPause] >>>>>>>>>>>>>>>>");
	}
	
	
	
	@Override
	public void onPersonDBEvent(
		PersonDBAccessor.PersonDBEventID eventID,
		int ownerID,
		int personDBID,
		final int reqID,
		boolean isB2E,
		final int reasonID,
		Object arg )
	{
		// Events may arrive off the UI thread, which is why all view work below is posted with
		// runOnUiThread. reqID is used as the list position of the row the request was made for.
		Log.i( LOGTAG, new StringBuilder(">>>>>>>>>>>>>>[ContactsFragment.onPersonDBEvent] pos = ").append(reqID)
				.append(" reqOwnerID = ").append(ownerID).append(" mPersonReqOwnerID = ")
			.append(mPersonReqOwnerID).toString() );
		
		// Find the list view by the request owner ID.
		ListView targetLv = null;
		
		// The list is picked by comparing the event's owner ID with this fragment's owner IDs.
		if (ownerID == mPersonReqOwnerID)
		{
			targetLv = mLvNames;
		}
		else if (ownerID == (mPersonReqOwnerID + 1))
		{
			targetLv = mLvGroups;
		}
		else if (ownerID == (mPersonReqOwnerID + 2))
		{
			// Base plus two is a known owner, but no list here matches it, so its events are
			// dropped like those of unknown owners.
			targetLv = null;
		}
		else
		{
			// Unknown entry!
			return;
		}
		
		if (targetLv == null)
		{
			// Not supported
			return;
		}
		
		final ListView finalListView = targetLv;
		
		switch ( eventID )
		{
		case REQUEST_STATUS_DONE:

			mActivity.runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{				
						int start = finalListView.getFirstVisiblePosition();
						Log.i(
							LOGTAG,
							">>>>>>>>>>>>>>[onPersonDBEvent] start = " + start + " pos = " + reqID +
							" finalListView.getLastVisiblePosition() = " +
							finalListView.getLastVisiblePosition());
	
						// Only rows currently on screen are redrawn, by passing the existing child
						// view back through getView. Example: with positions 20 to 30 visible,
						// reqID 25 updates child 5. reqID 40 is skipped, because that row is built
						// fresh when it scrolls in.
						if (start <= reqID && reqID <= finalListView.getLastVisiblePosition() )
						{
							View toBeUpdated = finalListView.getChildAt(reqID - start);
							finalListView.getAdapter().getView(reqID, toBeUpdated, finalListView);
						}
					}
				});
				
			break;
			
		case REQUEST_STATUS_FAILURE:

			mActivity.runOnUiThread(

				new Runnable()
				{

					@Override
					public void run()
					{

						SynapseService mainService = SynapseService.getInstance();
						if(mainService!= null)
						{
							// Failure reasons that have a dedicated notice show it. Any other
							// reason is ignored.
							if(reasonID ==SnailPhoneEngine.ReasonType.Incompatible.value())
							{
							   mainService.getCADManager().showIncompatibleError( mActivity );
							}
							else if(reasonID ==SnailPhoneEngine.ReasonType.CertVerifyFailed.value())
							{
							   mainService.getCADManager().showCertVerifyFailed( mActivity );
							}
							else if(reasonID ==SnailPhoneEngine.ReasonType.Unauthorized.value())
							{
							   mainService.getCADManager().showUnauthorized( mActivity );
							}
							else if(reasonID ==SnailPhoneEngine.ReasonType.OrgLicenseExpired.value())
							{
							   mainService.getCADManager().showBlockNotice( mActivity,SnailPhoneEngine.ReasonType.OrgLicenseExpired );
							}
						}
					}
				}
			);

			break;
		}
	}
	
	

	@Override
	public void onResume()
	{
		super.onResume();
		Log.i(LOGTAG, "[ContactsFragment onResume] >>>>>>>>>>>>>>>>");
	}



	@Override
	public void onScroll(AbsListView a, int b, int c, int d)
	{
	}



	/**
	 * Starting a touch scroll hides the keyboard so that it does not cover the list.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL)
		{
			hideSoftKeyboard();
		}
	}
	
	

	@Override
	public void onTabSelected()
	{
		super.onTabSelected();
	}
	
	
	
	/**
	 * When the tab settles, cached statuses are dropped and the current adapter and the org chart
	 * are redrawn.
	 */
	@Override
	public void onTabSettled()
	{
		super.onTabSettled();
		
		mPersonDBAccessor.clearStatusPool();
		if (mContactListAdapterRef != null)
		{
			mContactListAdapterRef.notifyDataSetChanged();
		}
		mOrgChart.update();
	}
	
	

	@Override
	public void onTabUnselected()
	{
		super.onTabUnselected();
	}


	
	// Shows call forwarding, do-not-disturb or traffic status on the title.
	private void setTvTitle4DndCallfwd(){
		if (mTvTitle != null){			
			SnailPhoneConfig cfg = mCfgHandler;
			String to = cfg.getFwdNumber(cfg.getObjName()); //Call Forward status
    	  		String text = mTvTitle.getText().toString();
          	if(to != null && to.length() > 0){	        		    			
				mTvTitle.setText(getString(R.string.alert_title_call_forward) +"\u2706"+to);
				mTvTitle.setBackgroundColor(Color.WHITE);	
				mTvTitle.setTextColor(Color.RED);
			}
          	else if(mCfgHandler.isTaficWeekFlagSet()){
				mTvTitle.setText("\u2706"+getString(R.string.text_settings_call_donotdisturb_mode)); //DND status
				mTvTitle.setBackgroundColor(Color.WHITE);
				mTvTitle.setTextColor(Color.RED);
			}
			else if(!mCfgHandler.isInTaficTime()){
				mTvTitle.setText("\u2706"+getString(R.string.text_settings_call_tafic) + "(X)"); //Traffic status
				mTvTitle.setBackgroundColor(Color.WHITE);
				mTvTitle.setTextColor(Color.RED);
			}
			// If the message is not related with Call fw, dnd and traffic,
			// Title message has to be removed.
			else if(text.contains("\u2706")) {
				mTvTitle.setText("");		
				mTvTitle.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}
		
	
	
	/**
	 * Pops the current hierarchy by one level.
	 * 
	 * @return Return true ONLY IF the current hierarchy
	 *         is popped to the parent LEVEL.
	 *         Otherwise, return false.
	 */
	public boolean popDivisionOne()
	{
		// In search mode, only division search results can be popped, and never above the search
		// root. Otherwise the Org, JGroup and Favorites trees pop until their root. Personal never
		// pops and always returns false.
		boolean poppedOne = false;
		
		if ( isFiltering() )
		{
			if ( mFilterType == FilterType.DivisionForOrg                  &&
				 mOrgChart.isDivSearchResultsPrepared()                      &&
				 !mOrgChart.getCurDivContext().isRootOfSearch() )
			{
				mOrgChart.popDivision(OrgChart.DivisionPopType.POP_ONE);
				poppedOne = true;
			}
		}
		
		else if ( ( mContactsType == ContactsType.Org       ||
                mContactsType == ContactsType.JGroup ||
                mContactsType == ContactsType.Favorites) &&
                !mOrgChart.getCurDivContext().isRoot() )
		{
			mOrgChart.popDivision(OrgChart.DivisionPopType.POP_ONE);
			poppedOne = true;
		}
		
		return poppedOne;
	}



	/**
	 * Rebuilds the personal contact adapters from the dev contacts
	 * stored in the main DB.
	 */
	public void refreshDevContacts()
	{
		// Personal contacts come in only when supported and not excluded; otherwise both adapters
		// are rebuilt empty. The item click listeners stay attached to the ListViews and read the
		// adapter fields, so they pick up the new adapters.
		LinkedList<PersonItem> listOfPersonItemToUse = new LinkedList<PersonItem>();
		LinkedList<PersonItem> copiedListOfPersonItemToConsume = new LinkedList<PersonItem>();
		LinkedList<PersonItem> favoriteListOfPersonItemToOrgChart = new LinkedList<PersonItem>();
		
		if ( mIsDevContactsSupported &&
			 !mIsDevContactsExcludedByForce )
		{
			listOfPersonItemToUse.addAll(0, mMainDBHelper.getAllSimpleDevContactItems());
		}
		
		for (PersonItem p : listOfPersonItemToUse)
		{
			copiedListOfPersonItemToConsume.add(new PersonItem(p));
			if (p.getFavorite())
			{
				favoriteListOfPersonItemToOrgChart.add(new PersonItem(p));
			}
		}

		mNameListAdapter = 
			new PersonalContactListAdapter(
				mActivity, this, mViewMode,
				ContactListAdapter.SectionMode.Name,
				mMyNumber, false, true,
				mPersonReqOwnerID,
				listOfPersonItemToUse, mSelectedPersonItems, mExcludedPersonItems, mIsExPersonItemChecked, mIsSynapsePersonItem ,this);
		mLvNames.setAdapter(mNameListAdapter);
		mNameListAdapter.setFilterResultListener(this);
		
		mGroupListAdapter = 
			new PersonalContactListAdapter(
				mActivity, this, mViewMode,
				ContactListAdapter.SectionMode.Group,
				mMyNumber, false, true,
				mPersonReqOwnerID + 1,
				copiedListOfPersonItemToConsume, mSelectedPersonItems, mExcludedPersonItems, mIsExPersonItemChecked, mIsSynapsePersonItem, this);
		mLvGroups.setAdapter(mGroupListAdapter);
		mGroupListAdapter.setFilterResultListener(this);
		
		refreshListViewsForPersonalContacts();
		checkNoItemsForPersonal();
		
		if ( mContactsType == ContactsType.Personal )
		{
			mBtnNew.setVisibility(View.GONE);
		}
	}
	
	
	
	public void refreshListView()
	{
		// JGroup and Default redraw nothing here.
		switch ( mContactsType )
		{
		case Org:
			mOrgChart.notifyDataSetChanged();
			break;
		case Personal:
			mNameListAdapter.notifyDataSetChanged();
			mGroupListAdapter.notifyDataSetChanged();
			break;
		case Favorites:
			mOrgChart.notifyDataSetChangedForFavorite();
			break;
		}
	}
	
	
	
	/**
	 * Each list gets a data notice, a rebuild of its fast-scroll index and a width jiggle, which
	 * also sets the adapter again. Both adapters must already exist.
	 */
	public void refreshListViewsForPersonalContacts()
	{
		mNameListAdapter.notifyDataSetChanged();
		mCfsvNames.listItemsChanged();
		jiggleWidth(mLvNames, mNameListAdapter);
		
		mGroupListAdapter.notifyDataSetChanged();
		mCfsvGroups.listItemsChanged();
		jiggleWidth(mLvGroups, mGroupListAdapter);
	}
	
	
	
	public void requestChildNodeList()
	{
		mOrgChart.requestChildNodeList();
	}
	
	
	
	public void requestCurChildNodeList()
	{
		mOrgChart.requestCurChildNodeList();
	}
	
	
	
	public void requestJContactChildNodeList()
	{
		mOrgChart.requestJContactChildNodeList();
	}


	
	public void requestRootChildNodeList()
	{
		mOrgChart.requestChildNodeList();
	}
	
	
	/**
	 * Clearing non-empty text fires onTextChanged, which hides the clear button and resets the
	 * overlay. When the box is already empty that handler does not run, so the same resets are
	 * done here. Either way the box regains focus and the keyboard.
	 */
	public synchronized void resetFilter()
	{
		if (mIsFiltering)
		{
			mPersonDBAccessor.cancelAllRequests();
			if (mEtSearch.getText().length() > 0)
			{
				mEtSearch.getText().clear();
			}
			else
			{
			mIbtnClearSearchText.setVisibility(View.GONE);
			mRlBlankForSearch.setVisibility(View.VISIBLE);
			mTvNoSearchResults.setVisibility(View.INVISIBLE);
			}
			mOrgChart.resetSearchKeyword();
			mEtSearch.requestFocus();
			showSoftKeyboard();
		}
	}


	
	/**
	 * Shows or hides the action bar and the pager tab indicator
	 * of MainActivity.
	 * 
	 * @param visibility
	 */
	public void setActionBarVisible(int visibility)
	{
		
		// Only MainActivity has these bars. In ContactSelectActivity the top bar is toggled
		// directly instead.
		if (mActivity instanceof MainActivity)
		{
			MainActivity mainActivity = (MainActivity) mActivity;
			mainActivity.getActionBarView().setVisibility(visibility);
			mainActivity.getPagerTabIndicator().setVisibility(visibility);
		}
	}

	
	
	public void setBaseInfoCustomizer(BaseInfoActivity.Customizer  baseInfoCustomizer)
	{
		mBaseInfoCustomizer = baseInfoCustomizer;
	}
	
	
	
	public BaseInfoActivity.Customizer getBaseInfoCustomizer()
	{
		return mBaseInfoCustomizer;
	}
	
	
	
	public ContactsType getContactsType()
	{
		return mContactsType;
	}
	
	
	
	public ContactsType getSelectionContactsType()
	{
		return mSelectionContactsType;
	}
	
	
	
	/**
	 * Returns the names of the current division hierarchy
	 * without the root, joined by " > ".
	 */
	public String getCurrentDivHierachyName()
	{
		// The root entry is skipped, each name is cut at the first " | ", and " > " goes between
		// names. Example: [root, "Sales | S01", "East"] gives "Sales > East". A hierarchy holding
		// only the root gives an empty string.
		ArrayList<DivisionItem> divHierarchyList = mOrgChart.getCurrentDivHierarchyList();
		String hierarchyName = "";
		int index = 0;
		for (DivisionItem divItem : divHierarchyList)
		{
			if (index != 0)
			{
				hierarchyName = hierarchyName + divItem.getName().split(" \\| ")[0]
					+ (index < divHierarchyList.size() - 1 ? " > " : "");
			}
			index++;
		}
		return hierarchyName;
	}
	
	
	
	public void setHiddenContactType(int hiddenContactType)
	{
		mHiddenContactType = hiddenContactType;
	}



	public void setListener(Listener listener)
	{
		mListener = listener;
	}
	
	// The add button is always hidden.
	public void setVisibilityForAddButton(boolean isVisible)
	{
		mBtnNew.setVisibility(View.GONE);
	}
	
	/**
	 * Acts only on a real change of visibility. The title's left margin becomes 0 dp while the
	 * back button shows and 14 dp while it is hidden.
	 */
	public void setVisibilityForBackButton(boolean isVisible)
	{
		if (isVisible)
		{
			if (mBtnBack.getVisibility() == View.GONE)
			{
				mBtnBack.setVisibility(View.VISIBLE);
				if (mTvTitle != null)
				{
					RelativeLayout.LayoutParams layoutParams =
						(android.widget.RelativeLayout.LayoutParams) mTvTitle.getLayoutParams();
					layoutParams.leftMargin = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 
							0, 
							mActivity.getResources().getDisplayMetrics());
					mTvTitle.setLayoutParams(layoutParams);
				}
			}
		}
		else // false
		{
			if (mBtnBack.getVisibility() == View.VISIBLE)
			{
				mBtnBack.setVisibility(View.GONE);
				if (mTvTitle != null)
				{
					RelativeLayout.LayoutParams layoutParams =
						(android.widget.RelativeLayout.LayoutParams) mTvTitle.getLayoutParams();
					layoutParams.leftMargin = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 
							14, 
							mActivity.getResources().getDisplayMetrics());
					mTvTitle.setLayoutParams(layoutParams);
				}
			}
		}
	
	}

	

	/**
	 * Shows the soft keyboard for {@link #mEtSearch}.
	 */
	public void showSoftKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) 
				mActivity.getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.showSoftInput(mEtSearch, InputMethodManager.SHOW_IMPLICIT);
	}

	
	
	/**
	 * Hides the soft keyboard of {@link #mEtSearch}.
	 */
	public void hideSoftKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) 
				mActivity.getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(mEtSearch.getWindowToken(), 0);
	}

	
	
	/**
	 * For {@link #mGroupSelector},
	 * mEtSearch SHALL NOT acquire the focus.
	 */
	public synchronized void startFilter()
	{
		// A visible voice box clears the flag, so the body runs again: it re-reads the radio
		// groups and, through setFilterType, restarts recognition.
		if (mLlVoiceSearchBoxForOrg.getVisibility() == View.VISIBLE)	
		{
			// The voice search box restarts the filter.
			mIsFiltering = false;
		}
		
		if (!mIsFiltering)
		{
			mIsFiltering = true;
			// Org closes the open division hierarchy and applies the field of the checked org
			// button. Personal applies name or group. JGroup and Favorites enter search mode with
			// the filter type unchanged.
			switch (mContactsType)
			{
			case Org:
				mOrgChart.closeDivHierarchy();

				mRgSearchTypeForOrg.setVisibility(View.VISIBLE);
				mRgSearchTypeForPersonal.setVisibility(View.GONE);

				if( mRgSearchTypeForOrg.getCheckedRadioButtonId()
					== R.id.frag_contacts_rbtnSerachByNameInOrg )
				{
					setFilterType(FilterType.NameForOrg);
				}
				else if( mRgSearchTypeForOrg.getCheckedRadioButtonId() 
					== R.id.frag_contacts_rbtnSerachByDivisionInOrg )
				{
					setFilterType(FilterType.DivisionForOrg);
				}
				else if( mRgSearchTypeForOrg.getCheckedRadioButtonId()
					== R.id.frag_contacts_rbtnSerachByEmailAddrInOrg )
				{
					setFilterType(FilterType.EmailForOrg);
				}
				else if( mRgSearchTypeForOrg.getCheckedRadioButtonId()
					== R.id.frag_contacts_rbtnSerachByDutyInOrg )
				{
					setFilterType(FilterType.DutyForOrg);
				}
				else if( mRgSearchTypeForOrg.getCheckedRadioButtonId()
					== R.id.frag_contacts_rbtnSerachByObjNameInOrg )
				{
					setFilterType(FilterType.ObjNameForOrg);
				}
				break;

			case Personal:
				mRgSearchTypeForOrg.setVisibility(View.GONE);
				// In the eMC flavor the personal field buttons are hidden, so whichever button is
				// already checked decides between name and group.
				if ( SynapseUtils.isFlavorname_eMC() ) 
				{
					mRgSearchTypeForPersonal.setVisibility(View.GONE);
				}
				else 
				{
					mRgSearchTypeForPersonal.setVisibility(View.VISIBLE);
				}

				if( mRgSearchTypeForPersonal.getCheckedRadioButtonId()
					== R.id.frag_contacts_rbtnSerachByNameInPersonal )
				{
					setFilterType(FilterType.NameForPersonal);
				}
				else
				{
					setFilterType(FilterType.GroupForPersonal);
				}
				break;
			}

			// Swiping between tabs stays off until stopFilter turns it back on.
			if (mActivity instanceof MainActivity)
			{
				((MainActivity) mActivity).setViewPagerSwipeEnabled(false);
			}
			if (mRlContactSelTopbar == null) 
			{
				setActionBarVisible(View.GONE);
			}
			else
			{
				mRlContactSelTopbar.setVisibility(View.GONE);
			}

			mRgContactsType.setVisibility(View.GONE);
			mRlSearch.setVisibility(View.VISIBLE);
			mBtnPersonalContacts.setVisibility(View.GONE);
		}
	}

	
	
	/**
	 * mEtSearch SHALL NOT acquire the focus (i.e. requests it) using this method.
	 */
	public synchronized void stopFilter()
	{
		// Undoes startFilter. It restores the bars and the type group, re-enables swiping, stops
		// the adapter filter, refreshes the visible personal list and pops org search results.
		// Then it clears focus and the flags. mContactListAdapterRef must be non-null here.
		if (mIsFiltering)
		{
			if (mRlContactSelTopbar == null)
			{
				setActionBarVisible(View.VISIBLE);
			}
			else
			{
				mRlContactSelTopbar.setVisibility(View.VISIBLE);
			}

			// Same visibility rule as in onCreateView, without the joint contacts term.
			if (mIsFavContactsSupported || ( mIsBizContactsSupported && mIsDevContactsSupported ))
			{
				mRgContactsType.setVisibility(View.VISIBLE);
			}
			else
			{
				mRgContactsType.setVisibility(View.GONE);
			}

			mRlSearch.setVisibility(View.GONE);
			mRlBlankForSearch.setVisibility(View.GONE);
			
			if (mActivity instanceof MainActivity)
			{
				((MainActivity) mActivity).setViewPagerSwipeEnabled(true);
			}
			
			mContactListAdapterRef.stopFilter();
			if (mContactListAdapterRef.equals(mNameListAdapter))
			{
				mCfsvNames.listItemsChanged();
				jiggleWidth(mLvNames, mNameListAdapter);
			}
			else if (mContactListAdapterRef.equals(mGroupListAdapter))
			{
				mCfsvGroups.listItemsChanged();
				jiggleWidth(mLvGroups, mGroupListAdapter);
			}
			
			if (mContactsType == ContactsType.Org )
			{
				mOrgChart.popDivision(
					OrgChart.DivisionPopType.POP_ALL_SEARCH_RESULT);
			}
			else
			{
				// INVISIBLE keeps the add button's space in the bar, unlike the GONE used
				// elsewhere.
				if (
					ContactSelectActivity.VIEW_MODE_IS_NORMAL(mViewMode) &&
					mCfgHandler.isDevContactsUsed()
				)
				{
					mBtnNew.setVisibility(View.INVISIBLE);
				}
				if (mPersonalSectionMode ==
					ContactListAdapter.SectionMode.Name)
				{
					mContactListAdapterRef = mNameListAdapter;
					mCfsvNames.setVisibility(View.VISIBLE);
					mCfsvGroups.setVisibility(View.INVISIBLE);

				}
				else if (mPersonalSectionMode ==
						 ContactListAdapter.SectionMode.Group)
				{
					mContactListAdapterRef = mGroupListAdapter;
					mCfsvNames.setVisibility(View.INVISIBLE);
					mCfsvGroups.setVisibility(View.VISIBLE);
				}
			}
			
			mOrgChart.resetSearch();
			mEtSearch.clearFocus();
			hideSoftKeyboard();
			
			mFilterType = FilterType.None;
			mIsFiltering = false;
			showPersonalContactsButton();
		}
	}

	
	
	/**
	 * Applies to whichever adapter is on screen: all checked becomes none checked, and anything
	 * else becomes all checked.
	 */
	public void toggleAllItemsInCurrentMode()
	{
		mContactListAdapterRef.setCheckedAll(!mContactListAdapterRef.isCheckedAll());
	}



	/**
	 * The back button follows division depth only for Org outside search. In search mode, the
	 * search handling leaves the button as it is.
	 */
	public synchronized void updateBackButtonForOrgChart()
	{
		if (mContactsType == ContactsType.Org && !isFiltering())
		{
			setVisibilityForBackButton(!mOrgChart.getCurDivContext().isRoot());
		}
	}
	
	
	
	public void updateFavoritPerson()
	{
		mOrgChart.updateFavoriteContacts(2);
	}
	
	

	public void updateOrgChart()
	{
		mOrgChart.update();
	}

	
	
	/**
	 * Loads personal contacts through the main DB in the background, then builds the adapters and
	 * list handlers on the UI thread. onCreateView is the only caller of execute. While the
	 * preference flag is unset, a run only sets the flag and leaves the first import to
	 * importDevContacts.
	 */
	public class PersonalContactsLoadTask
		extends AsyncTask<Void, Void, LinkedList<PersonItem>>
	{
		
		/**
		 * Set on the background thread during the first run and read afterwards on the UI thread
		 * to show the import prompt once.
		 */
		private boolean mIsFirstDevContactsImport = false;



		@Override
		public void onPreExecute()
		{
			mActivity.runOnUiThread(new Runnable()
			{
				
				@Override
				public void run()
				{
					mCpvContactsLoading.setVisibility(View.VISIBLE);
				}
			});
		}



		@Override
		public LinkedList<PersonItem> doInBackground(Void... params)
		{

			LinkedList<PersonItem> personItems = new LinkedList<PersonItem>();

			// Nothing loads when the app setting is off or personal contacts are excluded. The
			// result is an empty list and therefore empty adapters.
			if ( mCfgHandler.getAppSettingsParser().getBoolean("contacts", "use_dev_contacts.b") && !mIsDevContactsExcludedByForce)
			{
				SharedPreferences sp =
					mActivity.getSharedPreferences("generic", 0);

				// On later runs the main DB is diffed against the device. IDs found only in the
				// main DB are deleted, and IDs found only on the device are added as simple
				// persons.
				if (sp.getBoolean(
					"generic_is_not_first_dev_contact_sync", false))
				{
					// Synchronizes the main DB with the dev contacts.
					Set<Long> deletedDevContacts = detectDeletedDevContacts();
					if (deletedDevContacts.size() > 0)
					{
						for (Long deletedDevContact : deletedDevContacts)
						{
							mMainDBHelper.deleteDevContact(deletedDevContact);
						}
					}
					
					Set<Long> appendedDevContacts = detectAppendedDevContacts();
					if (appendedDevContacts.size() > 0)
					{
						for (Long appendedDevContact : appendedDevContacts)
						{
							Person answer = mDevContactsDBHelper.getSimplePerson(appendedDevContact);
							
							mMainDBHelper.addNewDevContact(answer);
						}
					}
				}
				
				else
				{
					// First run: only the flag is written, and the import prompt follows in
					// onPostExecute.
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean(
						"generic_is_not_first_dev_contact_sync", true);
					editor.commit();
					mIsFirstDevContactsImport = true;
				}

				personItems = mMainDBHelper.getAllDevContactItems();
			}

			return personItems;
		}



		@Override
		public void onPostExecute(LinkedList<PersonItem> listOfPersonItemToUse)
		{
			super.onPostExecute(listOfPersonItemToUse);

			// The group adapter gets its own copies so that the two adapters never share
			// PersonItem instances.
			LinkedList<PersonItem> copiedListOfPersonItemToConsume = new LinkedList<PersonItem>();
			for (PersonItem p : listOfPersonItemToUse)
			{
				copiedListOfPersonItemToConsume.add(new PersonItem(p));
			}
			
			mNameListAdapter =
				new PersonalContactListAdapter(
					mActivity, ContactsFragment.this, mViewMode,
					ContactListAdapter.SectionMode.Name,
					mMyNumber, false, true,
					mPersonReqOwnerID,
					listOfPersonItemToUse, mSelectedPersonItems, mExcludedPersonItems, mIsExPersonItemChecked, mIsSynapsePersonItem ,ContactsFragment.this);
			// Contacts already in the main DB are loaded: checkNoItemsForPersonal imports only into an empty list.
			mNameListAdapter.setDevContactLoaded(!listOfPersonItemToUse.isEmpty());
			mLvNames.setAdapter(mNameListAdapter);
			mLvNames.setOnItemClickListener(
				new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(
						AdapterView<?> parent, View view, int position, long id )
					{
						// Row 0 is the user's own entry when mMyNumber is set and no search text
						// narrows the list. Disabling the list blocks a second tap until
						// onActivityResume re-enables it.
						if (position == 0 &&
							(mEtSearch.getText().length() == 0 || !isFiltering()) &&
							mMyNumber != null )
						{
							mLvNames.setEnabled(false);
							SynapseApp.startMyInfoActivity(mActivity);
						}
						else
						{
							PersonItem item =
									(PersonItem) mNameListAdapter.getItem(position);
							
							if (item != null)
							{
								// Normal mode opens the contact screen. A device contact is first
								// completed from the address book and written back to the main DB.
								// An app contact is read from the main DB by its local ID.
								if ( ContactSelectActivity.VIEW_MODE_IS_NORMAL(mViewMode))
								{
									mLvNames.setEnabled(false);
									Person person;
									
									if ( item.isDevContact() )
									{
										person = new Person(item);
										mDevContactsDBHelper.fillPersonItem(person);
										mMainDBHelper.updateDevContact(person.getDevContactID(), person);
									}
									
									else
									{
										person = mMainDBHelper.getPerson(item.getLocalDBID());
									}
									
									SynapseApp.startContactInfoActivity( mActivity, person, true, mBaseInfoCustomizer );
								}
								else if ( getSelectionContactsType() == ContactsType.Personal)
								{
									// Personal selection mode toggles the row's check and mirrors
									// the change into ContactSelectActivity's selected list. The
									// check state is read before the toggle.
									if ( ContactSelectActivity.class.isInstance(mActivity) )
									{
										ContactSelectActivity selActivity = (ContactSelectActivity) mActivity;
										if (mNameListAdapter.isChecked(position))
										{
											selActivity.removeSelectedPerson(item);
										}
										else
										{
											selActivity.addSelectedPerson(item);
										}
										mNameListAdapter.toggleChecked(position);
									}
								}
								
								else if (
									item.getObjectArray() != null &&
									!item.getObjectArray().isEmpty() )
								{
									// For other selection types, only rows whose object array is
									// non-empty can be toggled.
									if (ContactSelectActivity.class.isInstance(mActivity) )
									{
										ContactSelectActivity selActivity =
											(ContactSelectActivity) mActivity;
										if (mNameListAdapter.isChecked(position))
										{
											selActivity.removeSelectedPerson(item);
										}
										else
										{
											selActivity.addSelectedPerson(item);
										}
										mNameListAdapter.toggleChecked(position);
									}
								}
							}
						}
					}
				});
			mCfsvNames.setSectionBaseThumbDrag(false);
			mCfsvNames.setOnScrollListener( ContactsFragment.this );

			mNameListAdapter.setFilterResultListener(ContactsFragment.this);

			mGroupListAdapter = 
				new PersonalContactListAdapter(
					mActivity, ContactsFragment.this, mViewMode,
					ContactListAdapter.SectionMode.Group,
					mMyNumber, false, true,
					mPersonReqOwnerID + 1,
					copiedListOfPersonItemToConsume, mSelectedPersonItems, mExcludedPersonItems, mIsExPersonItemChecked, mIsSynapsePersonItem ,ContactsFragment.this);
			mLvGroups.setAdapter(mGroupListAdapter);
			mLvGroups.setOnItemClickListener(
				new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(
						AdapterView<?> parent, View view, int position, long id )
					{
						// Same rules as the name list, applied to the group adapter and its
						// positions.
						if ( position == 0 &&
							 (mEtSearch.getText().length() == 0 || !isFiltering()) &&
							 mMyNumber != null )
						{
							mLvGroups.setEnabled(false);
							SynapseApp.startMyInfoActivity(mActivity);
						}
						else
						{
							PersonItem item = (PersonItem) mGroupListAdapter.getItem(position);
							if (item != null)
							{
								if ( ContactSelectActivity.VIEW_MODE_IS_NORMAL(mViewMode))
								{
									mLvGroups.setEnabled(false);
									Person person;
									
									if ( item.isDevContact() )
									{
										person = new Person(item);
										mDevContactsDBHelper.fillPersonItem(person);
										mMainDBHelper.updateDevContact(person.getDevContactID(), person);
									}
									
									else
									{
										person = mMainDBHelper.getPerson(item.getLocalDBID());
									}

									SynapseApp.startContactInfoActivity( mActivity, person, true, mBaseInfoCustomizer );
								}
								
								else if ( getSelectionContactsType() == ContactsType.Personal)
								{
									if ( ContactSelectActivity.class.isInstance(mActivity) )
									{
										ContactSelectActivity selActivity = (ContactSelectActivity) mActivity;
										if (mGroupListAdapter.isChecked(position))
										{
											selActivity.removeSelectedPerson(item);
										}
										else
										{
											selActivity.addSelectedPerson(item);
										}
										mGroupListAdapter.toggleChecked(position);
									}
								}
								
								else if (
									item.getObjectArray() != null &&
									!item.getObjectArray().isEmpty() )
								{
									if (ContactSelectActivity.class.isInstance(mActivity) )
									{
										ContactSelectActivity selActivity =
											(ContactSelectActivity) mActivity;
										if (mGroupListAdapter.isChecked(position))
										{
											selActivity.removeSelectedPerson(item);
										}
										else
										{
											selActivity.addSelectedPerson(item);
										}
										mGroupListAdapter.toggleChecked(position);
									}
								}
							}
						}
					}
				});
			mCfsvGroups.setSectionBaseThumbDrag(false);
			mCfsvGroups.setOnScrollListener( ContactsFragment.this );
			mGroupListAdapter.setFilterResultListener(ContactsFragment.this);
			
			// The first view is always name-sectioned. This also sets mContactListAdapterRef and
			// runs checkNoItemsForPersonal, which may start a ContactSyncTask.
			_setPersonalSectionMode(ContactListAdapter.SectionMode.Name);

			mIsPersonalContactsLoaded = true;

			// A non-empty load turns the use_dev_contacts.b setting on and saves it.
			if (!listOfPersonItemToUse.isEmpty())
			{
				mCfgHandler.getAppSettingsWriter().setBoolean(
						"contacts", "use_dev_contacts.b", true);
				mCfgHandler.saveAppSettingsFile();
			}
			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					mCpvContactsLoading.setVisibility(View.GONE);
					// Checking the stored type's button fires onCheckedChanged, which performs the
					// deferred setContactsType for Personal or Favorites.
					switch ( mTempContactsType )
					{
					case Personal:
						if (!mCfgHandler.parserHolder.isDevContactsEnabled())
						{
							mRbtContactsTypePersonal.setSelected(false);
						}
						else
						{
							mRbtContactsTypePersonal.setSelected(true);
						}
						mRbtContactsTypePersonal.setChecked(true);
						break;
					case Favorites:
						mRbtContactsTypeFavorite.setChecked(true);
						break;
					case Org:
					case JGroup:
					default:
						
						break;
					}
					// The flag is cleared before the prompt, so later runs of this code do not
					// show it again.
					if (mIsFirstDevContactsImport)
					{
						mIsFirstDevContactsImport = false;
						importDevContacts();
					}
					if (mListener != null)
					{
						mListener.onPersonalContactsLoaded();
					}
				}

			});
		}

	}



	/**
	 * Switches the visible contacts type.
	 *
	 * @param contactsType
	 * @param clearPending
	 * @param isVisible
	 */
	private synchronized void setContactsType(
		ContactsType contactsType, boolean clearPending, boolean isVisible)
	{
		// A call with the current type returns at once. This is what lets onCheckedChanged
		// re-check an old button without any redraw.
		if ( contactsType == mContactsType )
		{
			return;
		}
		// Animations left over from a previous switch are detached before any visibility changes.
		mAniShow.cancel();
		mBtnNew.setAnimation(null);
		mBtnNewJContact.setAnimation(null);
		mBtnSort.setAnimation(null);
		
		if (mBtnSearch != null)
		{
			mBtnSearch.setAnimation(null);
		}
		if (mBtnSearchByVoice != null)
		{
			mBtnSearchByVoice.setAnimation(null);
		}
		if (mIBtnSearch != null)
		{
			mIBtnSearch.setAnimation(null);
		}
		
		mRlOrgChart.setAnimation(null);
		mRlPersonal.setAnimation(null);
		mRlJGroup.setAnimation(null);
		mRlFavorites.setAnimation(null);
		
		// Switches made by the user drop pending requests, cached statuses and progress marks. The
		// initial switch from onCreateView keeps them.
		if (clearPending)
		{
			mPersonDBAccessor.cancelAllRequests();
			mPersonDBAccessor.clearStatusPool();
			mOrgChart.hideAllProgressMark();
		}
		
		mOrgChart.closeDivHierarchy(); 
		
		mBtnSort.setVisibility(View.GONE);

		mBtnNew.setVisibility(View.GONE);
		mBtnNewJContact.setVisibility(View.GONE);
		
		if (mBtnSearch != null)
		{
			mBtnSearch.setVisibility(View.GONE);
		}
		if (mIBtnSearch != null)
		{
			mIBtnSearch.setVisibility(View.GONE);
		}
		
		if (mBtnSearchByVoice != null)
		{
			mBtnSearchByVoice.setVisibility(View.GONE);
		}
		
		setVisibilityForBackButton(false);

		// Every panel is hidden first, so exactly one panel is visible afterwards, or none for
		// Default.
		for (ContactsType item : ContactsType.values())
		{
			setVisibilityForContactType(item, View.INVISIBLE);
		}
		setVisibilityForContactType(contactsType, View.VISIBLE);
		mContactsType = contactsType;


		// Every type except Personal is backed by mOrgChart, so it becomes the current adapter,
		// and the back button follows that type's division depth.
		if (mContactsType != ContactsType.Personal)
		{
			DivisionContext divContext =
				mOrgChart.getCurDivContext(contactsType);
			setVisibilityForBackButton(
				divContext != null && !divContext.isRoot());
			mContactListAdapterRef = mOrgChart;
			mContactListAdapterRef.notifyDataSetChanged();
		}

		switch (mContactsType)
		{
		case Org:
			if (mBtnSearch != null)
			{
				mBtnSearch.setVisibility(View.VISIBLE);
			}
			if (mBtnSearchByVoice != null)
			{
				mBtnSearchByVoice.setVisibility(View.VISIBLE);
			}
			if (mIBtnSearch != null)
			{
				mIBtnSearch.setVisibility(View.VISIBLE);
			}
			if (isVisible)
			{
				if (mBtnSearch != null)
				{
					mBtnSearch.setAnimation(mAniShow);
				}
				if (mBtnSearchByVoice != null)
				{
					mBtnSearchByVoice.setAnimation(mAniShow);
				}
				if (mIBtnSearch != null)
				{
					mIBtnSearch.setAnimation(mAniShow);
				}
				mRlOrgChart.setAnimation(mAniShow);
				mAniShow.start();
			}
			break;
			
		case Personal:
			// Personal restores the remembered section mode, which points mContactListAdapterRef
			// at a personal adapter. Those adapters must already exist at this point.
			_setPersonalSectionMode(mPersonalSectionMode);
			mContactListAdapterRef.notifyDataSetChanged();
			
			setVisibilityForAddButton(isVisible);
			
			if (mBtnSearch != null)
			{
				mBtnSearch.setVisibility(View.VISIBLE);
			}
			if (mBtnSearchByVoice != null)
			{
				mBtnSearchByVoice.setVisibility(View.VISIBLE);
			}
			if (mIBtnSearch != null)
			{
				mIBtnSearch.setVisibility(View.VISIBLE);
			}
			
			if ( !SynapseUtils.isFlavorname_eMC() )
			{
				mBtnSort.setVisibility(View.VISIBLE);
			}

			if (isVisible)
			{
				if (mBtnSearch != null)
				{
					mBtnSearch.setAnimation(mAniShow);
				}
				if (mBtnSearchByVoice != null)
				{
					mBtnSearchByVoice.setAnimation(mAniShow);
				}
				if (mIBtnSearch != null)
				{
					mIBtnSearch.setAnimation(mAniShow);
				}
				
				mBtnSort.setAnimation(mAniShow);
				
				mRlPersonal.setAnimation(mAniShow);
				mAniShow.start();
			}
			break;
		case JGroup:
			mBtnNewJContact.setVisibility(View.VISIBLE);
			if (isVisible)
			{
				mBtnNewJContact.setAnimation(mAniShow);
				mRlJGroup.setAnimation(mAniShow);
				mAniShow.start();
			}
			break;
		case Favorites:
			if (isVisible)
			{
				mRlFavorites.setAnimation(mAniShow);
				mAniShow.start();
			}
			break;

		default:
			break;
		}
	}



	/**
	 * Acts only in search mode. A new type stops the current adapter filter, clears the text and
	 * sets the hint and keyboard type. Repeating the current type skips that step but still
	 * reaches the voice block. None returns before it.
	 */
	private synchronized void setFilterType(FilterType filterType)
	{
		if ( mIsFiltering )
		{
			if ( mFilterType != filterType )
			{
				mFilterType = filterType;
				mContactListAdapterRef.stopFilter();
				resetFilter();
				switch ( filterType )
				{
				case NameForOrg:
					
					mEtSearch.setHint(mActivity.getString(R.string.hint_search_by_name));
					mEtSearch.setInputType(96);
					break;
				
				case DivisionForOrg:
					mEtSearch.setHint(mActivity.getString(R.string.hint_search_by_division));
					mEtSearch.setInputType(1);
					break;
				
				case EmailForOrg:
					mEtSearch.setHint(mActivity.getString(R.string.hint_search_by_email_addr));
					mEtSearch.setInputType(32);
					break;
				
				case DutyForOrg:
					mEtSearch.setHint(mActivity.getString(R.string.hint_search_by_duty));
					mEtSearch.setInputType(1);
					break;
				
				case ObjNameForOrg:
					mEtSearch.setHint(mActivity.getString(R.string.hint_search_by_tel));
					mEtSearch.setInputType(3);
					break;
				
				case NameForPersonal:
					mEtSearch.setHint(mActivity.getString(R.string.hint_search_by_name));
					mEtSearch.setInputType(96);
					break;
				
				// Group search takes no typing. The keyboard is hidden, and the popup offers the
				// group titles if the group list has people.
				case GroupForPersonal:
					
					mEtSearch.setHint(mActivity.getString(R.string.hint_search_by_group));
					mEtSearch.setInputType(1);
						mEtSearch.clearFocus();

						hideSoftKeyboard();
						
						if (mGroupListAdapter.getPersonItemCount() > 0)
						{
							mGroupSelector =
								new GroupSelector(
								mActivity, getGroupStrings(), false, ContactsFragment.this );
								mGroupSelector.show();
						}
					break;
				
				default:
					return;
				}
			}

			// Voice search: starts listening while the voice search box is shown.
			if (mLlVoiceSearchBoxForOrg.getVisibility() == View.VISIBLE)	
			{
				// The recogniser listens with a tag mapped from the device locale: for example ko
				// becomes ko-KR, and any language other than ko, ja or zh becomes en-US.
				mEtSearch.setHint(mActivity.getString(R.string.hint_search_by_voice));
				if (mSpeechRecognizer != null)
				{
					Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
					intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
					String language = mActivity.getApplicationContext().getResources().getConfiguration().locale.getLanguage();
					String str_language = ""; //default
					if (language.equals("ko")) {
						str_language = "ko-KR";
					}else if (language.equals("ja")) {
						str_language = "ja-JP";
					}else if (language.equals("zh")) {
						str_language = "zh-CN";
					}else{
						str_language = "en-US";
					}
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, str_language);
					mSpeechRecognizer.startListening(intent);
					Log.i(LOGTAG, "[mLlVoiceSearchBoxForOrg.VISIBLE] " + mSpeechRecognizer);
				}
			}
		}
	}



	/**
	 * Guarded form of _setPersonalSectionMode. It runs only while Personal is shown and the mode
	 * actually changes, and it drops cached statuses before redrawing.
	 */
	private void setPersonalSectionMode(ContactListAdapter.SectionMode mode)
	{
		if (
			mContactsType != ContactsType.Personal ||
			mPersonalSectionMode == mode )
		{
			return;
		}
		
		mPersonDBAccessor.clearStatusPool();
		_setPersonalSectionMode(mode);
		mContactListAdapterRef.notifyDataSetChanged();
	}



	/**
	 * Each type shows or hides its container together with the list inside it. The Org, JGroup and
	 * Favorites lists are owned by OrgChart.
	 */
	private void setVisibilityForContactType(
		ContactsType contactType, int visibility)
	{
		switch (contactType)
		{
		case Org:
			mRlOrgChart.setVisibility(visibility);
			mOrgChart.setLvOrgVisibility(visibility);
			break;
			
		case Personal:
			mRlPersonal.setVisibility(visibility);
			mLvNames.setVisibility(visibility);
			mLvGroups.setVisibility(visibility);
			break;
			
		case JGroup:
			mRlJGroup.setVisibility(visibility);
			mOrgChart.setLvJgroupVisibility(visibility);
			break;

		case Favorites:
			mRlFavorites.setVisibility(visibility);
			mOrgChart.setLvFavoritesVisibility(visibility);
			break;
			
		case Default:
			break;
		}
	}
	
	
	
	/*
	 * This sends the user's search keyword to the organizational
	 * chart with the filter type of the checked radio button.
	 */
	private void uam_search_user(String keyword)
	{
		// Only the Org type searches. The checked org button maps to a code from 0 to 4, in the
		// order name, division, email, duty and ObjName, with 0 when none of them matches.
		if ( mContactsType == ContactsType.Org )
		{
			int uamFilterType = 0; // default, by name
			if ( mRgSearchTypeForOrg.getCheckedRadioButtonId() ==
				 R.id.frag_contacts_rbtnSerachByNameInOrg )
			{
				uamFilterType = 0;
			}
			
			else if ( mRgSearchTypeForOrg.getCheckedRadioButtonId() ==
					  R.id.frag_contacts_rbtnSerachByDivisionInOrg )
			{
				uamFilterType = 1;
			}
			else if ( mRgSearchTypeForOrg.getCheckedRadioButtonId() ==
					  R.id.frag_contacts_rbtnSerachByEmailAddrInOrg )
			{
				uamFilterType = 2;
			}
			else if ( mRgSearchTypeForOrg.getCheckedRadioButtonId() ==
					  R.id.frag_contacts_rbtnSerachByDutyInOrg )
			{
				uamFilterType = 3;
			}
			else if ( mRgSearchTypeForOrg.getCheckedRadioButtonId() ==
					R.id.frag_contacts_rbtnSerachByObjNameInOrg )
			{
				uamFilterType = 4;
			}
			mOrgChart.search(keyword, uamFilterType);
		}
	}

	
	
	/**
	 * Callbacks from a ContactSyncTask. finish clears the task reference in both cases. On true it
	 * deletes every dev contact from the main DB, rebuilds the lists from the remaining items and
	 * turns use_dev_contacts.b off. On false it refreshes the lists and turns the setting on.
	 */
	public class CommandSync
		implements ContactSyncTask.Listener
	{
		
		@Override
		public void finish(boolean suceesfull)
		{
			if ( mDevContactSyncTask != null )
			{
				mDevContactSyncTask.cancel();
			}
			mDevContactSyncTask = null;
			
			if (suceesfull)
			{
				mMainDBHelper.deleteAllDevContacts();
				deleteAllDevContacts();
				mCfgHandler.getAppSettingsWriter().setBoolean(
						"contacts", "use_dev_contacts.b", false);
				mCfgHandler.saveAppSettingsFile();
			}
			else
			{
				refreshListViewsForPersonalContacts();
				mCfgHandler.getAppSettingsWriter().setBoolean(
						"contacts", "use_dev_contacts.b", true);
				mCfgHandler.saveAppSettingsFile();
			}
			
			checkNoItemsForPersonal();
		}
		
		
		
		/**
		 * Items streamed by the task go into both adapters without a redraw, and the group adapter
		 * gets a copy. The refresh happens when finish runs.
		 */
		@Override
		public void insert(PersonItem personItem)
		{
			insertPersonItem(mLvNames, mCfsvNames, mNameListAdapter,
							 personItem, false);
			insertPersonItem(mLvGroups, mCfsvGroups, mGroupListAdapter,
							 new PersonItem(personItem), false);
		}
	}
	
	
	
	/**
	 * The purpose of this class is to detect the changes
	 * in the dev contacts by system.
	 */
	public class ContactObserver
		extends ContentObserver
	{
		
		/**
		 * No handler is passed, so onChange may arrive on another thread. It posts its work to the
		 * main looper.
		 */
		public ContactObserver()
		{
			super(null);
		}
		
		
		@SuppressWarnings("deprecation")
		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);


			Handler handler = new Handler(mActivity.getMainLooper());
			handler.post(
				new Runnable()
				{
					
					@Override
					public void run()
					{
						// Runs the same diff as the load task, but through deletePerson and
						// insertPerson, so the lists update together with the main DB. The lists
						// refresh once, after both passes.
						if (mCfgHandler.isDevContactsUsed())
						{
							boolean doesPersonalItemsChanged = false;
							
							Set<Long> deletedDevContacts = detectDeletedDevContacts();
							if (deletedDevContacts.size() > 0)
							{
								Person tempPerson;

								for (Long deletedDevContact : deletedDevContacts)
								{
									tempPerson = new Person();
									tempPerson.setDevContactID(deletedDevContact);
									deletePerson(tempPerson);
								}
								doesPersonalItemsChanged = true;
							}
							
							Set<Long> appendedDevContacts = detectAppendedDevContacts();
							if (appendedDevContacts.size() > 0)
							{
								for (Long appendedDevContact : appendedDevContacts)
								{
									Person answer = mDevContactsDBHelper.getSimplePerson(appendedDevContact);
									insertPerson(answer);
								}
								doesPersonalItemsChanged = true;
							}
							
							if (doesPersonalItemsChanged)
							{
									refreshListViewsForPersonalContacts();
							}
						}
					}
				}
			);
		}
		
		
		
		/**
		 * Changes this app makes itself are also reported, so they run the same diff.
		 */
		@Override
		public boolean deliverSelfNotifications()
		{
			return true;
		}
	}



	/**
	 * Applies a section mode unconditionally: the sort icon, the current adapter, the visible list
	 * and the remembered mode, followed by the empty-state check.
	 */
	private void _setPersonalSectionMode(ContactListAdapter.SectionMode mode)
	{
		if (mode == ContactListAdapter.SectionMode.Name)
		{
			mBtnSort.setImageResource(R.drawable.button_contacts_sort_name);
			
			mContactListAdapterRef = mNameListAdapter;
			mLvNames.setVisibility(View.VISIBLE);
			mLvGroups.setVisibility(View.INVISIBLE);
		}
		else
		{
			mBtnSort.setImageResource(R.drawable.button_contacts_sort_group);
			
			mContactListAdapterRef = mGroupListAdapter;
			mLvNames.setVisibility(View.INVISIBLE);
			mLvGroups.setVisibility(View.VISIBLE);
		}
		
		mPersonalSectionMode = mode;
		checkNoItemsForPersonal();
	}
	
	
	
	/**
	 * {@link #mTvNoItemsForPersonal} is displayed
	 * IF AND ONLY IF there are no Personal contacts.
	 * In this case, {@link #mCfsvNames} and {@link #mCfsvGroups}
	 * are not displayed.
	 */
	private void checkNoItemsForPersonal()
	{
		// There is nothing to check when personal contacts are disabled or come from the system
		// picker.
		if ( !mCfgHandler.parserHolder.isDevContactsEnabled() || mCfgHandler.parserHolder.isDevContactsIntent() )
		{
			return;
		}
		
		if ( mNameListAdapter == null )
		{
			return;
		}

		// The first check on an adapter not yet marked loaded starts a ContactSyncTask and marks
		// the adapter, so each adapter starts at most one sync from here.
		if ( !mNameListAdapter.isDevContactLoaded() )
		{
			Log.i(LOGTAG,
				"[checkNoItemsForPersonal] mDevContactSyncTask = null --> new ContactSyncTask() ");
			
			mDevContactSyncTask = new ContactSyncTask(mActivity, new CommandSync());
			mDevContactSyncTask.execute(Integer.valueOf(0));
			mNameListAdapter.setDevContactLoaded(true);
		}
			
		// The empty text and the lists exclude each other. With items present, the list of the
		// current section mode is the one shown.
		if (mNameListAdapter.getPersonItemCount() > 0) 
		{
			mTvNoItemsForPersonal.setVisibility(View.INVISIBLE); 
			if (mPersonalSectionMode == ContactListAdapter.SectionMode.Name) 
			{
				mCfsvNames.setVisibility(View.VISIBLE);
				mCfsvGroups.setVisibility(View.INVISIBLE);
			}
			else
			{
				mCfsvNames.setVisibility(View.INVISIBLE);
				mCfsvGroups.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			mTvNoItemsForPersonal.setVisibility(View.VISIBLE);
			mCfsvNames.setVisibility(View.INVISIBLE);
			mCfsvGroups.setVisibility(View.INVISIBLE);
		}
	}
	
	
	
	/**
	 * Rebuilds both adapters from every person item in the main DB, so after dev contacts are
	 * removed they hold only app contacts. These adapters get no selected list and no filter
	 * result listener.
	 */
	public void deleteAllDevContacts()
	{
		LinkedList<PersonItem> items =	mMainDBHelper.getAllSimplePersonItems();
		// Each item is copied so that the adapters do not share instances.
		LinkedList<PersonItem> listForGroupList = new LinkedList<PersonItem>();
		LinkedList<PersonItem> listForFavoriteList = new LinkedList<PersonItem>();
		
		for (PersonItem p : items)
		{
			listForGroupList.add(new PersonItem(p));
			if (p.getFavorite())
			{
				listForFavoriteList.add(new PersonItem(p));
			}
		}
		mNameListAdapter =
			new PersonalContactListAdapter(
				mActivity, ContactsFragment.this, mViewMode,
				ContactListAdapter.SectionMode.Name,
				mMyNumber, false, true,
				mPersonReqOwnerID,
				items, null, mExcludedPersonItems, mIsExPersonItemChecked, mIsSynapsePersonItem, ContactsFragment.this);
		mLvNames.setAdapter(mNameListAdapter);
		mNameListAdapter.setFilterResultListener(null);
		
		mGroupListAdapter =
			new PersonalContactListAdapter(
				mActivity, ContactsFragment.this, mViewMode,
				ContactListAdapter.SectionMode.Group,
				mMyNumber, false, true,
				mPersonReqOwnerID + 1,
				listForGroupList, null, mExcludedPersonItems, mIsExPersonItemChecked, mIsSynapsePersonItem, ContactsFragment.this);
		mLvGroups.setAdapter(mGroupListAdapter);
		mGroupListAdapter.setFilterResultListener(null);

		refreshListViewsForPersonalContacts();
		checkNoItemsForPersonal();
		updateFavoritPerson();
		
		mBtnNew.setVisibility(View.GONE);
	}
	
	
	
	/*
	 * Returns the IDs of the dev contacts that are not yet
	 * in the main DB.
	 */
	public Set<Long> detectAppendedDevContacts()
	{
		// Device IDs minus the IDs in the main DB. Example: device {1, 2, 3} and main DB {2, 3, 4}
		// give {1}.
		Long[] devContactsList = 
				new Long[mDevContactsDBHelper.getAllContactID().size()]; 
		mDevContactsDBHelper.getAllContactID().toArray(devContactsList);
		Long[] mainDBList =
				new Long[mMainDBHelper.getAllDevContactIDs().size()];
		mMainDBHelper.getAllDevContactIDs().toArray(mainDBList);
		
		Set<Long> devContacts = new HashSet<Long>(Arrays.asList(devContactsList));
		Set<Long> mainDB = new HashSet<Long>(Arrays.asList(mainDBList));
		devContacts.removeAll(mainDB);
		
		return devContacts;
	}
	
	
	
	/*
	 * Returns the IDs of the dev contacts in the main DB
	 * that no longer exist on the device.
	 */
	private Set<Long> detectDeletedDevContacts()
	{
		// Main DB IDs minus the device IDs. With device {1, 2, 3} and main DB {2, 3, 4} the result
		// is {4}.
		Long[] devContactsList =
			new Long[mDevContactsDBHelper.getAllContactID().size()]; 
		mDevContactsDBHelper.getAllContactID().toArray(devContactsList);
		Long[] mainDBList =
				new Long[mMainDBHelper.getAllDevContactIDs().size()];
		mMainDBHelper.getAllDevContactIDs().toArray(mainDBList);
		
		Set<Long> devContacts = new HashSet<Long>(Arrays.asList(devContactsList));
		Set<Long> mainDB = new HashSet<Long>(Arrays.asList(mainDBList));
		mainDB.removeAll(devContacts);
		
		return mainDB;
	}
	
	
	
	/**
	 * If the first dev contacts are imported,
	 * this method is called for delivering the alert message.
	 * 
	 * This message is shown if and only if
	 * there are one or more dev contacts in the android system
	 * and none in the main DB.
	 */
	private void importDevContacts()
	{
		if (
			!mCfgHandler.parserHolder.isDevContactsEnabled() ||
			mCfgHandler.parserHolder.isDevContactsIntent() ||
			mDevContactsDBHelper.getAllContactsCount() <= 0 ||
			mMainDBHelper.getAllSimpleDevContactItems().size() != 0 )
		{
			return;
		}
		
		// The dialog cannot be cancelled. Its OK button replaces any running sync task with a new
		// one and marks the name adapter loaded, so checkNoItemsForPersonal does not start a
		// second sync.
		mImportDevContactsAlertDialog =
			new AlertDialog.Builder( mActivity )
			.setTitle(
				mActivity.getString(
					R.string.alert_title_import_dev_contacts))
			.setMessage(
				mActivity.getString(
					R.string.alert_msg_import_dev_contacts))
			.setCancelable(false)
			.setPositiveButton(
				mActivity.getString(R.string.button_ok),
				new DialogInterface.OnClickListener()
				{
		            public void onClick(DialogInterface dialog, int whichButton)
		            {
		            	if ( mContactsType == ContactsType.Personal )
		            	{
		            		mBtnNew.setVisibility(View.INVISIBLE);
		            	}
		            	
		            	if ( mDevContactSyncTask != null )
		        		{
		        			mDevContactSyncTask.cancel();
		        		}
		        		mDevContactSyncTask =
		        				new ContactSyncTask(mActivity, new CommandSync());
		        		mDevContactSyncTask.execute(Integer.valueOf(0));
		        		mNameListAdapter.setDevContactLoaded(true);
		            }
				})
			.create();
		mImportDevContactsAlertDialog.show();
		
		// The dialog title and divider take the app color.
		int id = mImportDevContactsAlertDialog.getContext().getResources().getIdentifier( "android:id/alertTitle", null, null );
		if (id != 0)
		{
			TextView textView = (TextView)mImportDevContactsAlertDialog.findViewById( id );
			if (textView != null)
			{
				textView.setTextColor( 
						mImportDevContactsAlertDialog.getContext().getResources().getColor( R.color.mainAppColor ) );
			}
		}

		int divierId = mImportDevContactsAlertDialog.getContext().getResources().getIdentifier( "android:id/titleDivider", null, null );
		if (divierId != 0)
		{
			View titleDivider = mImportDevContactsAlertDialog.findViewById( divierId );
			if (titleDivider != null)
			{
				titleDivider.setBackgroundColor(
					mImportDevContactsAlertDialog.getContext().getResources().getColor( R.color.mainAppColor ) );
			}
		}
	}
	
	
	
	/**
	 * Inserts the item into the adapter and, if requested,
	 * refreshes the list view.
	 */
	private void insertPersonItem(
		ListView lv,
		CustomFastScrollView cfsv,
		PersonalContactListAdapter adapter,
		PersonItem pItem,
		boolean doesMakeChangesDirectly)
	{
		// The adapter reports whether the insert needs a redraw. With doesMakeChangesDirectly
		// false, as in CommandSync.insert, all refreshing is left to the caller.
		boolean doesNecessitateRedraw = adapter.insertPersonItem(pItem);

		if (doesMakeChangesDirectly)
		{
			adapter.notifyDataSetChanged();
			if (cfsv != null)
			{
				cfsv.listItemsChanged();
			}
			if (doesNecessitateRedraw)
			{
				jiggleWidth(lv, adapter);
			}
		}
	}

	
	
	/**
	 * Direction of the next one-pixel width change in jiggleWidth. Both lists share it.
	 */
	private boolean FLAG_THUMB_PLUS = false;
	
	// Changes the list width by one pixel back and forth to force a relayout.
	private void jiggleWidth(ListView lv, PersonalContactListAdapter adapter)
	{
		// Lists that are not measured yet are skipped. Example: width 480 with the flag false
		// becomes 481 and the flag turns true; the next call sees 481 and sets 480. The width
		// stays within a pixel, while the layout pass and setAdapter force a full redraw.
		if (lv.getWidth() <= 0)
		{
			return;
		}
		
		int tempWidth;
		
		if (FLAG_THUMB_PLUS)
		{
			tempWidth = lv.getWidth() - 1;
		}
		else
		{
                  tempWidth = lv.getWidth() + 1;
		}

		ViewGroup.LayoutParams lp = lv.getLayoutParams();
		lp.width = tempWidth;
		lv.setLayoutParams(lp);
		
		FLAG_THUMB_PLUS = !FLAG_THUMB_PLUS;

		lv.setAdapter(adapter);
	}



	/**
	 * Group section titles of the group adapter, used to fill the GroupSelector.
	 */
	public String[] getGroupStrings()
	{
		return mGroupListAdapter.getSectionTitleStrings();
	}
	
	
	
	/**
	 * Shows the personal contacts button only for eMC in normal view mode
	 * when the personal contacts are picked from the system.
	 */
	private void showPersonalContactsButton()
	{
		if (
			!SynapseUtils.isFlavorname_eMC() ||
			mViewMode != ContactSelectActivity.ViewMode.NORMAL ||
			mCfgHandler.parserHolder.isDevContactsEnabled() ||
			!mCfgHandler.parserHolder.isDevContactsIntent() )
		{
			mBtnPersonalContacts.setVisibility(View.GONE);
			return;
		}
		
		mBtnPersonalContacts.setVisibility(View.VISIBLE);
	}
	
	
	// Voice Search
	private SpeechRecognizer mSpeechRecognizer = null;
	/**
	 * Only end of speech, errors and results do anything. End of speech and errors both hide the
	 * voice box, reset the flags and re-enter text search through startFilter. Results put the
	 * first hypothesis into the box and run an org search.
	 */
	private RecognitionListener speechRecognizerListener = new RecognitionListener(){

		@Override
		public void onReadyForSpeech(Bundle arg0) {

		}

		@Override
		public void onBeginningOfSpeech() {

		}

		@Override
		public void onRmsChanged(float arg0) {

		}

		@Override
		public void onBufferReceived(byte[] arg0) {

		}

		@Override
		public void onEndOfSpeech() {
			mLlVoiceSearchBoxForOrg.setVisibility(View.GONE);
			mFilterType = FilterType.None;
			mIsFiltering = false;
			startFilter();
		}

		@Override
		public void onError(int arg0) {
			mLlVoiceSearchBoxForOrg.setVisibility(View.GONE);
			mFilterType = FilterType.None;
			mIsFiltering = false;
			startFilter();
		}

		@Override
		public void onResults(Bundle results) {
			ArrayList<String> resultList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
					
			// Only the first hypothesis is used. Setting the text also runs onTextChanged.
			if( resultList != null && !resultList.isEmpty()){
				String data = resultList.get(0);
				mEtSearch.setText(data);
				
				mLlVoiceSearchBoxForOrg.setVisibility(View.GONE);
				uam_search_user(data);
			}
		}

		@Override
		public void onPartialResults(Bundle arg0)
		{
		}

		@Override
		public void onEvent(int arg0, Bundle arg1)
		{
		}
		
			
	};


	/**
	 * Kept so that dismissmportDevContactsAlertDialog can reach the import prompt after it is
	 * shown.
	 */
	private AlertDialog mImportDevContactsAlertDialog = null;
	
	
	
	/**
	 * Resets the first-sync flag and dismisses the import alert dialog.
	 */
	public void dismissmportDevContactsAlertDialog()
	{
		// Resetting the flag makes the next load task treat the sync as the first one again, so
		// the import prompt can appear once more.
		if (mImportDevContactsAlertDialog != null)
		{
			SharedPreferences sp =
				mActivity.getSharedPreferences("generic", 0);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(
				"generic_is_not_first_dev_contact_sync", false);
			editor.commit();
			
			mImportDevContactsAlertDialog.dismiss();
		}
	}

	public View getActionBarView()
	{
		// Looks up the platform action bar container by resource name, starting from the decor
		// view.
		return getActivity().getWindow().getDecorView()
				.findViewById(getResources()
				.getIdentifier( "action_bar_container", "id", "android"));
	}


	
	/**
	 * Stores the person to the app DB and, for a dev contact,
	 * inserts it into the personal contact lists.
	 * 
	 * @param person
	 * @return See {@link MainDBHelper#addNewPerson(Person)}.
	 */
	public int insertPerson(Person person)
	{
		// Dev contacts go into the main DB and into both lists with local ID -1, and the empty
		// state is then checked again. Other persons are only stored, and the items get the new
		// ID. An active search runs again with the current text so that the new row is filtered
		// like the rest.
		PersonItem item1 = new PersonItem(person);
		PersonItem item2 = new PersonItem(person);
		PersonItem item3 = new PersonItem(person);
		int localDBID = -1;
		if ( person.isDevContact() )
		{
			localDBID = mMainDBHelper.addNewDevContact(person);
			
			item1.setLocalDBID(-1);
			item2.setLocalDBID(-1);
			item3.setLocalDBID(-1);
			
			insertPersonItem(
				mLvNames, mCfsvNames,
				mNameListAdapter, item1, true);
		   insertPersonItem(mLvGroups, mCfsvGroups, mGroupListAdapter, item2, true);
 
			
			checkNoItemsForPersonal();
		}
		else
		{
			localDBID = mMainDBHelper.addNewPerson(person);
			item1.setLocalDBID(localDBID);
			item2.setLocalDBID(localDBID);
			item3.setLocalDBID(localDBID);
		}
		
		// Filter update
		if ( isFiltering() )
		{
			Filter filter = mContactListAdapterRef.getFilter();
			if (filter != null)
			{
				filter.filter(mEtSearch.getText());
			}
		}
		return localDBID;
	}
	
	
	
	public boolean isContactsTypeFavorite()
	{
		return (mContactsType == ContactsType.Favorites);
	}
	
	
	
	public synchronized boolean isFiltering()
	{
		return mIsFiltering;
	}



	/**
	 * True when personal contacts are unsupported or excluded, so callers do not wait for a load
	 * that never runs.
	 */
	public boolean isPersonalContactsLoaded()
	{
		if ( !mIsDevContactsSupported ||
			 mIsDevContactsExcludedByForce   )
		{
			return true;
		}
		return mIsPersonalContactsLoaded;
	}
	
	
	
	/**
	 * Updates the person in the app DB and, for a dev contact,
	 * in the personal contact lists.
	 * 
	 * @param srcPerson
	 * @param destPerson
	 */
	public void updatePerson(Person srcPerson, Person destPerson)
	{
		// Only dev contacts live in the personal lists, so only they update in memory before the
		// main DB is written.
		if ( srcPerson.isDevContact() )
		{
			updatePersonItem(
				mLvNames, mCfsvNames, mNameListAdapter,
				srcPerson, destPerson );
			updatePersonItem(
				mLvGroups, mCfsvGroups, mGroupListAdapter,
				srcPerson, destPerson );
			mMainDBHelper.updateDevContact(
				srcPerson.getDevContactID(),
				srcPerson);
		}
		else
		{
			mMainDBHelper.updatePerson(srcPerson.getLocalDBID(), srcPerson);
		}
		
		// Filter update
		if ( isFiltering() )
		{
			Filter filter = mContactListAdapterRef.getFilter();
			if (filter != null)
			{
				filter.filter(mEtSearch.getText());
			}
		}
	}



	public void deletePerson(Person person)
	{
		// The lists are updated before the main DB delete, and the empty state is checked in
		// between.
		if ( person.isDevContact() )
		{
			deletePersonItem(mLvNames, mCfsvNames,
							 mNameListAdapter, person);
			deletePersonItem(mLvGroups, mCfsvGroups,
							 mGroupListAdapter, person);
			
			checkNoItemsForPersonal();
			mMainDBHelper.deleteDevContact(
					person.getDevContactID());
		}
		else
		{
			mMainDBHelper.deletePerson(person.getLocalDBID());
		}
		
		// Filter update
		if ( isFiltering() )
		{
			Filter filter = mContactListAdapterRef.getFilter();
			if (filter != null)
			{
				filter.filter(mEtSearch.getText());
			}
		}
	}
	
	

	private void updatePersonItem(
		ListView lv,
		CustomFastScrollView cfsv,
		PersonalContactListAdapter adapter,
		PersonItem src,
		PersonItem dest)
	{
		// A person not found in this adapter is ignored. A true return from
		// adapter.updatePersonItem means a redraw is needed, so the width jiggle forces one.
		PersonItem tempItem = null;
		if ( src.isDevContact() )
		{
			tempItem = adapter.getPersonItemByDevContactID(
						src.getDevContactID());
		}
		else
		{
			tempItem = adapter.getPersonItemByLocalDBID(
							src.getLocalDBID());
		}
		
		if ( tempItem != null )
		{
			if (adapter.updatePersonItem(tempItem, src, dest))
			{
				jiggleWidth(lv, adapter);
			}
			adapter.notifyDataSetChanged();
			if (cfsv != null)
			{
				cfsv.listItemsChanged();
			}
		}
	}
	
	

	/**
	 * Removes the item of the person from the adapter
	 * and refreshes the list view.
	 */
	private void deletePersonItem(
		ListView lv,
		CustomFastScrollView cfsv,
		PersonalContactListAdapter adapter,
		Person person)
	{
		PersonItem itemForUpdate = null;
		if ( person.isDevContact() )
		{
			itemForUpdate = adapter.getPersonItemByDevContactID(
				person.getDevContactID());
		}
		else
		{
			itemForUpdate = adapter.getPersonItemByLocalDBID(
				person.getLocalDBID());
		}

		if ( itemForUpdate != null )
		{
			if (adapter.deletePersonItem(itemForUpdate))
			{
				jiggleWidth(lv, adapter);
			}
			adapter.notifyDataSetChanged();
			if (cfsv != null)
			{
				cfsv.listItemsChanged();  
			}
		}
	}


	

}
