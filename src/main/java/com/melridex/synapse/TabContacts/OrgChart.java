/*
 * Drives the three hierarchical lists of the contacts screen (organization, JGroup and favorites),
 * each kept as a stack of DivisionContext levels whose top level is shown by that list's own
 * OrgChartListAdapter. Tapping a division pushes a level, either at once from the cached child
 * list or after an asynchronous child-node-list request whose reply carries the clicked row's
 * position. popDivision and the hierarchy popup unwind a stack, and most level changes re-request
 * the top level with the marker position 16383 so the reply refreshes that level in place. Replies
 * arrive in onOrgDBEvent and onPersonDBEvent and are matched by owner ID and by mLastSelectedPos;
 * list and stack changes are mostly posted with runOnUiThread. Search results are pushed onto the
 * organization stack as a special level, and favorites are rebuilt by an AsyncTask. Callers pair
 * onResume and onPause for the accessor subscriptions and call close to cancel requests and
 * unsubscribe.
 */
package com.melridex.synapse.TabContacts;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.Databases.Contact.ContactItem;
import com.melridex.synapse.Databases.Contact.DivisionItem;
import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.Databases.Contact.Photo;
import com.melridex.synapse.Databases.MainDBHelper;
import com.melridex.synapse.Databases.OrgDBAccessor;
import com.melridex.synapse.Databases.OrgDBAccessor.OrgDBEventID;
import com.melridex.synapse.Databases.OrgDBHelper;
import com.melridex.synapse.Databases.PersonDBAccessor;
import com.melridex.synapse.Databases.PersonDBAccessor.PersonDBEventID;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.MiscCallView.CallContext;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseApp;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.TabContacts.ContactSelectActivity.ViewMode;
import com.melridex.synapse.TabContacts.ContactsFragment.ContactsType;
import com.melridex.synapse.Utilities.SynapseUtils;
import com.melridex.synapse.Utilities.widget.NSProgressDialog;

import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;

/**
 * Acts as the ContactListAdapter that the contacts fragment uses. Checking calls are forwarded to
 * whichever of the three list adapters matches the fragment's current contacts type. The class
 * also listens to both DB accessors and to item clicks on all three list views.
 */
public class OrgChart implements ContactListAdapter,
		OrgDBAccessor.CallbackListener,
		PersonDBAccessor.CallbackListener,
		OnItemClickListener {
	/**
	 * Called after every level change. isPush is true only from pushDivision; pops and hierarchy
	 * jumps pass false.
	 */
	public interface OnDivisionChangeListener {
		void onDivisionChanged(DivisionItem newDiv, boolean isPush);
	}
	
	/**
	 * POP_ONE drops the top level and POP_TO_ROOT keeps only element 0. POP_ALL_SEARCH_RESULT
	 * removes the lowest search-results level on the organization stack and everything above it.
	 */
	public enum DivisionPopType {
		POP_ONE,
		POP_TO_ROOT,
		POP_ALL_SEARCH_RESULT
	}
	
	public static final String LOGTAG = "OrgChart";

	private FragmentActivity mActivity;
	private ContactsFragment mContactsFragment;
	private ViewMode mViewMode;
	private OnDivisionChangeListener mDivChangeListener;
	private OnClickListener mOnClickListener;
	
	private ProgressDialog mPD = null;
	/**
	 * One dialog is shared by the loading mark and the search mark. A non-null value means a
	 * dialog is showing, so a second show call does nothing and either hide call dismisses it.
	 */
	private NSProgressDialog mNSPD = null;
	/**
	 * Row whose in-cell progress mark is shown in the organization adapter, or -1 when there is
	 * none; hideListViewCellProgressMark skips its work on -1.
	 */
	private int mLastProgressPos = -1;
	
	private ContactFilterResultListener mFilterListener = null;
	/**
	 * Keyword and category of the last search sent. search compares against them to skip repeats,
	 * and the search-done handler uses the category to pick the parser and the sort order.
	 */
	private String mSearchKeyword = "";
	private int mSearchCategory = -1;
	
	/**
	 * Set when no division table was cached and the root list had to be fetched. The first
	 * accepted reply that does not carry 16383 then builds and pushes the root instead of pushing
	 * a child.
	 */
	private boolean mRootDivisionsRequested = false;
	private boolean mRootDivisionsRequestedOnCreated = false;
	/**
	 * True from the moment pushDivision is called until its posted runnable finishes; item clicks
	 * and further pushes are ignored in that window.
	 */
	private boolean mIsPushingDivision = false;
	private boolean mIsDivSearchResultsPrepared = false;
	/**
	 * Limits the jump to the user's own division to one success per setupOrgRootDivision. It stays
	 * false while no hierarchy can be found, so later root refreshes try again.
	 */
	private boolean mIsTheFirstMyDivLoadDone;
	
	/**
	 * Latest favorite divisions and persons. They persist between loads, so a task with update
	 * type 1 or 2 reuses the half it does not reload.
	 */
	private ArrayList<DivisionItem> mDivItems = null;
	private LinkedList<PersonItem> mPersonItems = null;
	
	private SnailPhoneManager mSPManager = SnailPhoneManager.getInstance();
	private OrgDBAccessor mOrgDBAccessor = SynapseService.getInstance().getOrgDBAccessor();
	private PersonDBAccessor mPersonDBAccessor =
			SynapseService.getInstance().getPersonDBAccessor();
	private FavoriteContactsLoadTask mFavoriteContactsLoadTask;

	// Org
	private LinearLayout mLlNoItemsForOrg;
	private ImageButton mIBtnRefreshOrg;
	private LinearLayout mLlDivHierarchy;
	private ListView mLvDivHierarchy;
	private ListView mLvOrgChart;
	private TextView mTvNoItemsForJGroup;
	/**
	 * Owner ID carried by person requests; onPersonDBEvent drops events with any other ID.
	 */
	private int mPersonReqOwnerID;

	// JGroup
	private ListView mLvJGroup;
	private Stack<DivisionContext> mJGroupDivisionStack;
	private OrgChartListAdapter mJGroupListAdapter;
	
	// Favorites
	private TextView mTvNoItemsForFavorites;
	private ListView mLvFavorites;
	private OrgChartListAdapter mFavoriteListAdapter;
	private Stack<DivisionContext> mFavoriteDivisionStack;
	
	/**
	 * 0 in normal view and 1 in the other view modes. Child-list and search replies with a
	 * different owner ID are ignored.
	 */
	private int mOrgReqOwnerID;
	/**
	 * Rebuilt by openDivHierarchy outside filtering. Picking a hierarchy row trims it and installs
	 * it as the JGroup or organization stack.
	 */
	private Stack<DivisionContext> mTempDivisionStack;
	/**
	 * Organization levels. Index 0 is the root, with the My division item as its first row, and
	 * the top is the level shown. Search-results levels are pushed here too.
	 */
	private Stack<DivisionContext> mDivisionStack;
	private OrgChartListAdapter mOrgChartListAdapter;
	
	public OrgChart(final FragmentActivity activity, final ContactsFragment contactsFragement, 
			View parentView, ViewMode viewMode,
			ArrayList<PersonItem> chkOrgArray,
			ArrayList<PersonItem> chkArray, boolean isMember, boolean isMulti,
			OnDivisionChangeListener divChangeListener, OnClickListener onClickListener) {
		super();
		mActivity = activity;
		mContactsFragment = contactsFragement;
		mViewMode = viewMode;
		mDivChangeListener = divChangeListener;
		mOnClickListener = onClickListener;
		
		mLvOrgChart = (ListView) parentView.findViewById(R.id.frag_contacts_lvOrgChart);
		mLlNoItemsForOrg = (LinearLayout) parentView.findViewById(R.id.frag_contacts_llNoItemsForOrg);
		mIBtnRefreshOrg = (ImageButton) parentView.findViewById(R.id.frag_contacts_ibtnRefreshForOrg);
		mLlDivHierarchy = (LinearLayout) parentView.findViewById(R.id.frag_contacts_llDivHierarchy);
		mLvDivHierarchy = (ListView) parentView.findViewById(R.id.frag_contacts_lvDivHierarchy);
		
		mTvNoItemsForJGroup = (TextView) parentView.findViewById(R.id.frag_contacts_tvNoItemsForJGroup);
		mLvJGroup = (ListView) parentView.findViewById(R.id.frag_contacts_lvJGroup);
		
		mTvNoItemsForFavorites = (TextView) parentView.findViewById(R.id.frag_contacts_tvNoItemsForFavorites);
		mLvFavorites = (ListView) parentView.findViewById(R.id.frag_contacts_lvFavorites);
		
		// The refresh button on the "no items" view does not re-request the tree; it asks the
		// service to restart the app.
		mIBtnRefreshOrg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(LOGTAG, "[OrgChart] mIBtnRefreshOrg >>>>>> setupOrgRootDivision ");
				
				SynapseService.getInstance().restartApppProgrammatically();
				
			}
		});
		
		// Tapping the dimmed area around the hierarchy popup closes it.
		mLlDivHierarchy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDivHierarchy();
			}
		});
		
		// Owner IDs are fixed here from the view mode and never change afterwards.
		if (ContactSelectActivity.VIEW_MODE_IS_NORMAL(mViewMode)) {
			mOrgReqOwnerID = 0;
			mPersonReqOwnerID = 0;
		} else {
			mOrgReqOwnerID = 1;
			mPersonReqOwnerID = 1;
		}
		mDivisionStack = new Stack<DivisionContext>();
		mJGroupDivisionStack = new Stack<DivisionContext>();
		
		// Subscribing first lets replies to the requests issued below reach this instance; onPause
		// and close remove these subscriptions.
		mOrgDBAccessor.subscribe(this);
		mPersonDBAccessor.subscribe(this);

		mOrgDBAccessor.loadOrgInfoFromCache();

		// Org
		mOrgChartListAdapter = new OrgChartListAdapter(mActivity, contactsFragement, mViewMode,
				chkOrgArray, chkArray, isMember, isMulti, false, mOnClickListener);
		// With automatic notification off, adapters redraw only on the explicit
		// notifyDataSetChanged calls that follow each setDivContext.
		mOrgChartListAdapter.setNotifyOnChange(false);
		mLvOrgChart.setAdapter(mOrgChartListAdapter);
		mLvOrgChart.setOnItemClickListener(this);
		
		mLvDivHierarchy.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// While filtering, the popup lists the levels from the first search-results level
				// (index i) to the top, so popup row p is stack index i+p. Popping (size-i)-p-1
				// levels leaves that index on top; for example size 5, i 2, row 1 pops one level
				// and leaves index 3.
				if (mContactsFragment.isFiltering()) {
					for (int i=0; i<mDivisionStack.size(); ++i) {
						if (mDivisionStack.get(i).isSearchResults()) {
							// Cancel current division request
							{
								mOrgDBAccessor.cancelAllRequests();
								mPersonDBAccessor.cancelAllRequests();
							}
							
							// Pop divisions
							int popSize = (mDivisionStack.size() - i) - position - 1;
							for (int j=0; j<popSize; ++j)
								mDivisionStack.pop();
							
							DivisionContext divContext = mDivisionStack.peek();
							
							mOrgChartListAdapter.setDivContext(divContext);
							mOrgChartListAdapter.notifyDataSetChanged();

							if (mDivChangeListener != null)
								mDivChangeListener.onDivisionChanged(divContext.getDivItem(), false);
							
							// Row 0 is the search-results level itself, which is shown without a
							// server refresh.
							if (position > 0)
								requestCurChildNodeList(divContext.getDivItem());
							
							break;
						}
					}
					
					closeDivHierarchy();
				} else {
					// Outside filtering, the temporary stack holds the root plus one context per
					// level, so row p is index p. Popping size-p-1 levels leaves p+1 entries; for
					// example 4 entries and row 1 pop two and keep the root and its first child.
					DivisionContext divContext;
					int popSize = (mTempDivisionStack.size()) - position - 1;
					for (int i=0; i<popSize; ++i)
						mTempDivisionStack.pop();
					if (currentContactsType() == ContactsType.JGroup) {
						mJGroupDivisionStack = mTempDivisionStack;
						divContext = mJGroupDivisionStack.peek();
					} else {
						mDivisionStack = mTempDivisionStack;
						divContext = mDivisionStack.peek();
					}
					// Row 0 is the root, which has no back navigation.
					if (position == 0)
						mContactsFragment.setVisibilityForBackButton(false);
					mOrgChartListAdapter.setDivContext(divContext);
					mOrgChartListAdapter.notifyDataSetChanged();
					
					if (mDivChangeListener != null)
						mDivChangeListener.onDivisionChanged(divContext.getDivItem(), false);
					
					requestCurChildNodeList(divContext.getDivItem());
					closeDivHierarchy();
				}
			}
		});
		
		// The organization root is set up first, before the JGroup and favorites adapters exist.
		setupOrgRootDivision();
		
		mJGroupListAdapter = new OrgChartListAdapter(mActivity, mContactsFragment, mViewMode,
				null, null, false, isMulti, false, mOnClickListener);
		mJGroupListAdapter.setNotifyOnChange(false);
		mLvJGroup.setAdapter(mJGroupListAdapter);
		mLvJGroup.setOnItemClickListener(this);
		
		// The JGroup root is built from the cache only when the table exists. Otherwise the stack
		// stays empty and the "no items" text is shown.
		mOrgDBAccessor.loadJGroupInfoFromCache();
		if (mOrgDBAccessor.hasJGroupTalble()) {
			processRootJGroup(false);
			
			DivisionContext divContext = mJGroupDivisionStack.peek();
			if (divContext != null) {
				mJGroupListAdapter.setDivContext(divContext);
				mJGroupListAdapter.notifyDataSetChanged();
			}

		}
		
		if (mJGroupDivisionStack.empty())
			mTvNoItemsForJGroup.setVisibility(View.VISIBLE);
		
		// Favorites
		mFavoriteListAdapter = new OrgChartListAdapter(mActivity, contactsFragement, mViewMode,
				chkOrgArray, chkArray, isMember, isMulti, true, mOnClickListener);
		mFavoriteListAdapter.setNotifyOnChange(false);
		mLvFavorites.setAdapter(mFavoriteListAdapter);
		mLvFavorites.setOnItemClickListener(this);
		
		// The favorites stack must exist before the load task runs, because onPostExecute clears
		// it and pushes onto it.
		mFavoriteDivisionStack = new Stack<DivisionContext>();
		// Update type 0 loads both favorite divisions and favorite persons.
		updateFavoriteContacts(0);
	}
	
	/**
	 * Returns false when the current type's stack is missing or empty, and always for Personal,
	 * which has no stack here. Any other type passes. Person events stop here when it returns
	 * false.
	 */
	private boolean checkCurrentDivsionStack () {
		if (mContactsFragment.getContactsType() == ContactsType.Org) {
			if (mDivisionStack == null || mDivisionStack.isEmpty())
				return false;
		} else if (mContactsFragment.getContactsType() == ContactsType.Personal) {
			return false;
		} else if (mContactsFragment.getContactsType() == ContactsType.JGroup) {
			if (mJGroupDivisionStack == null || mJGroupDivisionStack.isEmpty())
				return false;
		} else if (mContactsFragment.getContactsType() == ContactsType.Favorites) {
			if (mFavoriteDivisionStack == null || mFavoriteDivisionStack.isEmpty())
				return false;
		}
		return true;
	}
	
	private ContactsType currentContactsType () {
		return mContactsFragment.getContactsType();
	}
	
	/**
	 * The list comes from the stack of the current type (JGroup, otherwise organization), not from
	 * divContext. It copies items bottom to top and skips index 0, the root; inserting at 0 while
	 * walking downward keeps that order, so [root, A, B] gives [A, B].
	 */
	private ArrayList<DivisionItem> getDivHierarchyList(DivisionContext divContext) {
		ArrayList<DivisionItem> divList = new ArrayList<DivisionItem>();
		
			Stack<DivisionContext> divStack;
			if (currentContactsType() == ContactsType.JGroup)
				divStack = mJGroupDivisionStack;
			else
				divStack = mDivisionStack;
			
			for (int i=divStack.size()-1; i>0; --i) {
				DivisionItem divItem = divStack.get(i).getDivItem();
				divList.add(0, divItem);
			}				
		
		return divList;
	}
	
	/**
	 * Same walk for a given stack; a null stack gives an empty list.
	 */
	private ArrayList<DivisionItem> getDivHierarchyList(Stack<DivisionContext> divStack) {
		ArrayList<DivisionItem> divList = new ArrayList<DivisionItem>();
		if (divStack != null) {
			for (int i=divStack.size()-1; i>0; --i)
				divList.add(0, divStack.get(i).getDivItem());
		}
		return divList;
	}
	
	/**
	 * Root built from the cached type-0 root list with the My division item placed first. When
	 * nothing is cached, the root holds only that item and has version 0.
	 */
	private DivisionContext makeRootDivisionContext() {
		ArrayList<ContactItem> childNodeArray = new ArrayList<ContactItem>();
		OrgDBHelper.CNL rootCNL = mOrgDBAccessor.getRootCNLFromCache(0);
		if (rootCNL != null)
			mOrgDBAccessor.fillChildNodeArray(0, rootCNL.did, rootCNL.doc, childNodeArray);
		childNodeArray.add(0, mOrgDBAccessor.makeMyDivItem());
		
		DivisionContext divContext = new DivisionContext(mActivity, mOrgDBAccessor.makeRootDivItem (rootCNL!=null ? rootCNL.ver : 0), childNodeArray, false);
		return divContext;
	}
	/**
	 * JGroup root without the My division item. Its CNL type is set to 1 so that refreshing it
	 * goes to the JGroup request.
	 */
	private DivisionContext makeRootJGroupContext() {
		ArrayList<ContactItem> childNodeArray = new ArrayList<ContactItem>();
		OrgDBHelper.CNL rootCNL = mOrgDBAccessor.getRootCNLFromCache(1);
		if (rootCNL != null)
			mOrgDBAccessor.fillChildNodeArray(1, rootCNL.did, rootCNL.doc, childNodeArray);
		DivisionContext divContext = new DivisionContext(mActivity, mOrgDBAccessor.makeRootDivItem(rootCNL!=null ? rootCNL.ver : 0), childNodeArray, false);
		divContext.getDivItem().setCNLType(1);
		return divContext;
	}
	
	/**
	 * Wraps search results in a CUR_DIVISION item named with the search-results string. It is the
	 * only context built here with the last constructor argument true.
	 */
	private DivisionContext makeRootDivisionContextForSearchDivision(ArrayList<ContactItem> searchResults) {
		DivisionItem divItem = new DivisionItem(mActivity.getString(R.string.text_search_results), 32000, 0, 0, 1);
		divItem.setType(ContactItem.ItemType.CUR_DIVISION);
		DivisionContext divContext = new DivisionContext(mActivity, divItem, searchResults, true);
		
		return divContext;
	}

	/**
	 * A new DivisionItem is made from the given one before its type and version are changed, so
	 * the row item passed in is not the object altered. It becomes the first entry of its own
	 * list, the header row; clicking that row opens the hierarchy popup.
	 */
	private DivisionContext makeDivisionContext(DivisionItem divItem, OrgDBHelper.CNL cnl) {
		divItem = new DivisionItem(divItem);
		divItem.setType(ContactItem.ItemType.CUR_DIVISION);
		ArrayList<ContactItem> childArray = new ArrayList<ContactItem>();
		if (cnl != null) {
			divItem.setCNLType(cnl.type);
			divItem.setVersion(cnl.ver);
			mOrgDBAccessor.fillChildNodeArray(cnl.type, divItem.getDID(), cnl.doc, childArray);
		} else
			divItem.setVersion(0);
		childArray.add(0, divItem);
		return new DivisionContext(mActivity, divItem, childArray, false);
	}
	
	/**
	 * Marks the shown level's persons as not cached, changes every row's request state (2 to 0),
	 * and redraws, so the adapter can fetch person data again. An empty stack or the Personal type
	 * does nothing.
	 */
	public void update() {
		DivisionContext divContext = null;
		OrgChartListAdapter orgChartListAdapter = null;
		if (mContactsFragment.getContactsType() == ContactsType.Org) {
			divContext = mDivisionStack.size() == 0 ? null : mDivisionStack.peek();
			orgChartListAdapter = mOrgChartListAdapter;
		} else if (mContactsFragment.getContactsType() == ContactsType.JGroup) {
			divContext = mJGroupDivisionStack.size() == 0 ? null : mJGroupDivisionStack.peek();
			orgChartListAdapter = mJGroupListAdapter;
		} else if (mContactsFragment.getContactsType() == ContactsType.Favorites) {
			divContext = mFavoriteDivisionStack.size() == 0 ? null : mFavoriteDivisionStack.peek();
			orgChartListAdapter = mFavoriteListAdapter;
		}
		if (divContext != null && orgChartListAdapter != null) {
			divContext.setAllPersonCached(false);
			divContext.changeAllRequestPersonInfoState(2, 0);
			orgChartListAdapter.notifyDataSetChanged();
			
		}
	}
	
	/**
	 * Runs once per instance, and only in normal view. A root already on the stack (from the
	 * cache) is refreshed in place.
	 */
	public void requestChildNodeList() {
		if (!mRootDivisionsRequestedOnCreated) {
			mRootDivisionsRequestedOnCreated = true;
			
			// In other view modes, setupOrgRootDivision has already sent the root request when the
			// table was missing.
			if (ContactSelectActivity.VIEW_MODE_IS_NORMAL(mViewMode)) {
				if (!mDivisionStack.empty())
					requestCurChildNodeList(mDivisionStack.get(0).getDivItem());
				else
					requestChildNodeList(0, mOrgReqOwnerID, 0, 0, 0, 0);
			}
		}
	}
	
	/**
	 * Sends a division request for cnlType 0 or a JGroup request for cnlType 1; a true return
	 * means the request went out. On false, the cell progress mark is cleared and a connection
	 * failure is shown. Any other cnlType returns silently.
	 */
	private void requestChildNodeList(int cnlType, int reqOwnerID, int parentDID, int pos, int did, int ver) {
		if (cnlType == 0) {
			Log.i(LOGTAG, "<<<< [OrgChart requestChildNodeList] >>>> CNL_TYPE_DIV ");
			if (mOrgDBAccessor.requestChildNodeList(
					reqOwnerID,
					parentDID,
					pos,
					did,
					ver))
				return;
		} else if (cnlType == 1) {
			Log.i(LOGTAG, "<<<< [OrgChart requestChildNodeList] >>>> CNL_TYPE_JGROUP ");
			if (mOrgDBAccessor.requestJGroupChildNodeList(
					reqOwnerID,
					parentDID,
					pos,
					did,
					ver))
				return;
		} else
			return;

		hideListViewCellProgressMark();
		SynapseService service = SynapseService.getInstance();
		if (service != null)
			service.getCADManager().showServerConnFailure(mActivity);
	}
	
	/**
	 * Returns null for an empty stack and for Personal.
	 */
	public DivisionContext getCurDivContext(ContactsType contactsType) {
		if (contactsType == ContactsType.Org) {
			if (mDivisionStack.size() > 0)
				return mDivisionStack.peek();
		} else if (contactsType == ContactsType.JGroup) {
			if (mJGroupDivisionStack.size() > 0)
				return mJGroupDivisionStack.peek();
		} else if (contactsType == ContactsType.Favorites) {
			if (mFavoriteDivisionStack.size() > 0)
				return mFavoriteDivisionStack.peek();
		}
		return null;
	}
	
	public DivisionContext getCurDivContext() {
		return getCurDivContext(mContactsFragment.getContactsType());
	}
	
	/**
	 * Places a freshly built organization root from the cache ahead of the current stack's
	 * non-root levels. For Personal the stack is null, so the result is just that root item.
	 */
	public ArrayList<DivisionItem> getCurrentDivHierarchyList() {
		DivisionContext divContext = makeRootDivisionContext();
		Stack<DivisionContext> divStack = 
			(currentContactsType() == ContactsType.Org ?
					mDivisionStack :
				(currentContactsType() == ContactsType.JGroup ?
						mJGroupDivisionStack :
					(currentContactsType() == ContactsType.Favorites ?
							mFavoriteDivisionStack : null)
				));		
		ArrayList<DivisionItem> divList = getDivHierarchyList(divStack);
		divList.add(0, divContext.getDivItem());
		return divList;
	}
	
	/**
	 * The checking calls below forward to the current type's adapter. For Personal they do
	 * nothing, and the queries return false.
	 */
	@Override
	public void toggleChecked(int position) {
		if (currentContactsType() == ContactsType.Org)
			mOrgChartListAdapter.toggleChecked(position);
		else if (currentContactsType() == ContactsType.JGroup)
			mJGroupListAdapter.toggleChecked(position);
		else if (currentContactsType() == ContactsType.Favorites)
			mFavoriteListAdapter.toggleChecked(position);
	}
	
	@Override
	public void setChecked(int position, boolean checked) {
		if (currentContactsType() == ContactsType.Org)
			mOrgChartListAdapter.setChecked(position, checked);
		else if (currentContactsType() == ContactsType.JGroup)
			mJGroupListAdapter.setChecked(position, checked);
		else if (currentContactsType() == ContactsType.Favorites)
			mFavoriteListAdapter.setChecked(position, checked);
	}
	
	@Override
	public boolean isChecked(int position) {
		boolean isChecked = false;
		if (currentContactsType() == ContactsType.Org)
			isChecked = mOrgChartListAdapter.isChecked(position);
		else if (currentContactsType() == ContactsType.JGroup)
			isChecked = mJGroupListAdapter.isChecked(position);
		else if (currentContactsType() == ContactsType.Favorites)
			isChecked = mFavoriteListAdapter.isChecked(position);
		
		return isChecked;
	}
	
	@Override
	public void setCheckedAll(boolean checked) {
		if (currentContactsType() == ContactsType.Org)
			mOrgChartListAdapter.setCheckedAll(checked);
		else if (currentContactsType() == ContactsType.JGroup)
			mJGroupListAdapter.setCheckedAll(checked);
		else if (currentContactsType() == ContactsType.Favorites)
			mFavoriteListAdapter.setCheckedAll(checked);
	}

	/**
	 * An empty organization stack forces INVISIBLE whatever value is passed. A null stack takes
	 * the given value.
	 */
	public void setLvOrgVisibility(int visibility) {
		if (mDivisionStack != null && mDivisionStack.empty())
			mLvOrgChart.setVisibility(View.INVISIBLE);
		else
			mLvOrgChart.setVisibility(visibility);
	}
	
	public void setLvJgroupVisibility(int visibility) {
		mLvJGroup.setVisibility(visibility);
	}
	
	public void setLvFavoritesVisibility(int visibility) {
		mLvFavorites.setVisibility(visibility);
	}
	
	public void setEnabled(boolean enabled) {
		mLvOrgChart.setEnabled(enabled);
	}
	
	public void setLvFavoritesEnabled(boolean enabled) {
		mLvFavorites.setEnabled(enabled);
	}
	
	@Override
	public void notifyDataSetChanged() {
		OrgChartListAdapter orgChartListAdapter = getCurrentListAdapter();
		orgChartListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Personal has no adapter of its own and falls back to the organization adapter.
	 */
	public OrgChartListAdapter getCurrentListAdapter() {
		ContactsType type = currentContactsType();
		if (type == ContactsType.Org)
			return mOrgChartListAdapter;
		else if (type == ContactsType.JGroup)
			return mJGroupListAdapter;
		else if (type == ContactsType.Favorites)
			return mFavoriteListAdapter;
		else
			return mOrgChartListAdapter;
	}
	
	public void notifyDataSetChangedForFavorite() {
		mFavoriteListAdapter.notifyDataSetChanged();
	}
	
	public void notifyDataSetChangedForJGroup() {
		mJGroupListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * With a cached division table, the root is built or refreshed in place and shown. Otherwise
	 * mRootDivisionsRequested is set and the root list is requested with the loading dialog.
	 * Outside normal view this happens at once. In normal view with a call context, it happens
	 * only while connecting or connected. Without one, it is delayed 2000 ms when the app is
	 * inactive, and immediate when active.
	 */
	private void setupOrgRootDivision() {
		mIsTheFirstMyDivLoadDone = false;
		
		if (mOrgDBAccessor.hasDivsionTalble()) {
			Log.i(LOGTAG,  "[OrgChart setupOrgRootDivision]mOrgDBAccessor.hasDivsionTalble --> processRootDivision ");
			
			processRootDivision(false);
			
			DivisionContext divContext = mDivisionStack.peek();
			
			if (divContext != null) {
				mOrgChartListAdapter.setDivContext(divContext);
				mOrgChartListAdapter.notifyDataSetChanged();

			}
			
		} else {
			mRootDivisionsRequested = true;
			
			Log.i(LOGTAG,  "[OrgChart setupOrgRootDivision] >>>>>>> mViewMode: " + mViewMode);
			
			if (mViewMode != ViewMode.NORMAL) {
				requestChildNodeList(
						0,
						mOrgReqOwnerID,
						0,
						0,
						0,
						0);
				showLoadingOrgProgressMark();
				
			} else {
			
				CallContext callContext = SynapseService.getInstance().getCallContext();
				if (callContext != null) {
					if (callContext.isConnecting() || callContext.isConnected()) {
						requestChildNodeList(
								0,
								mOrgReqOwnerID,
								0,
								0,
								0,
								0);
						showLoadingOrgProgressMark();
					}
				} else {
					SynapseApp app = (SynapseApp) SynapseService.getInstance().getApplicationContext();
					if (app.isInactive()) {
						
						Log.i(LOGTAG,  "[OrgChart setupOrgRootDivision] app.isInactive >>>>>>> getCallContext is NULL --> postDelay(2000) ");
						
						// new Handler() binds to the calling thread's Looper, so the delayed check
						// runs on that thread.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {

								// If a root arrived during the delay, nothing more is sent.
								if (mDivisionStack.empty()) {
									Log.i(LOGTAG,  "[OrgChart setupOrgRootDivision] app.isInactive >>>>>>> getCallContext is NULL  --> postDelay(2000) --> mDivisionStack.empty : refreshChildNodeList ");
									
									requestChildNodeList(
											0,
											mOrgReqOwnerID,
											0,
											0,
											0,
											0);
									showLoadingOrgProgressMark();
								}else{
									Log.i(LOGTAG,  "[OrgChart setupOrgRootDivision] app.isInactive >>>>>>> getCallContext is NULL  --> postDelay(2000) --> Not mDivisionStack.empty ");
									
								}

							}

						}, 2000);
					} else {
						Log.i(LOGTAG,  "[OrgChart setupOrgRootDivision] app.isActive >>>>>>> getCallContext is NULL --> refreshChildNodeList ");
							requestChildNodeList(
									0,
									mOrgReqOwnerID,
									0,
									0,
									0,
									0);
							showLoadingOrgProgressMark();
					}
				
				}
			}
				
		}
	}
	
	private void setupJGroupRootDivision() {
		
	}
	
	/**
	 * Refreshes the first root context found on the organization stack from the cache, or pushes a
	 * new root when the stack is empty. isUpdated does not change the behaviour.
	 */
	private void processRootDivision(boolean isUpdated) {
		DivisionContext divContext = null;
		synchronized (mDivisionStack) {
			if (mDivisionStack.size() > 0) {
				for (int i=0;i<mDivisionStack.size(); ++i) {
					divContext = mDivisionStack.get(i);
					if (divContext.isRoot()) {
						ArrayList<ContactItem> childNodeArray = new ArrayList<ContactItem>();
						
						OrgDBHelper.CNL rootCNL = mOrgDBAccessor.getRootCNLFromCache(0);
						if (rootCNL != null)
							mOrgDBAccessor.fillChildNodeArray(0, rootCNL.did, rootCNL.doc, childNodeArray);
						childNodeArray.add(0, mOrgDBAccessor.makeMyDivItem());
						
						divContext.updateChildNodeArray (childNodeArray,  rootCNL!=null ? rootCNL.ver : 0);
						break;
					}
				}
			} else {
				mDivisionStack.push(makeRootDivisionContext());
			}
			
			Log.i(LOGTAG,  "[OrgChart processRootDivision] mDivisionStack.size() = " + mDivisionStack.size());
			
			
			// When the settings' def_org_view_type is "my", each entry of the user's division
			// hierarchy is pushed with its cached list, in array order. The last pushed becomes
			// the shown level, and only that one is refreshed from the server.
			if (mIsTheFirstMyDivLoadDone == false) {
				String defView = mSPManager.config.getAppSettingsParser().getString("contacts", 
    					"def_org_view_type"
    					);
    			
    			if (defView != null && defView.equals("my")) {
    				int myDID = mSPManager.config.getMyPerson().getDID();
    				
    				ArrayList<DivisionItem> divisionHierarchy = mOrgDBAccessor.getDivisionHierarchyArray(myDID);
    				if (divisionHierarchy != null) {
    					DivisionContext divContext2 = null;
    					Iterator<DivisionItem> itor = divisionHierarchy.iterator();
    					while (itor.hasNext()) {
    						DivisionItem divItem2 = itor.next();
    						OrgDBHelper.CNL cnl = mOrgDBAccessor.getCNLFromCache(divItem2.getCNLType(), divItem2.getDID());
    						divContext2 = makeDivisionContext(divItem2, cnl);
    						mDivisionStack.push(divContext2);
    					}
    					if (divContext2 != null)
    						requestCurChildNodeList(divContext2.getDivItem());
    					
    					mIsTheFirstMyDivLoadDone = true;
    					Log.i(LOGTAG,  "[OrgChart processRootDivision] mIsTheFirstMyDivLoadDone : FALSE -> TRUE");
    					
    				}

    			}
			}
		}

	}
	
	/**
	 * JGroup counterpart of processRootDivision, without the My division item and without the jump
	 * to the user's own division.
	 */
	private void processRootJGroup(boolean isUpdated) {
		DivisionContext divContext = null;
		synchronized (mJGroupDivisionStack) {
			if (mJGroupDivisionStack.size() > 0) {
				for (int i=0;i<mJGroupDivisionStack.size(); ++i) {
					divContext = mJGroupDivisionStack.get(i);
					if (divContext.isRoot()) {
						ArrayList<ContactItem> childNodeArray = new ArrayList<ContactItem>();
						OrgDBHelper.CNL rootCNL = mOrgDBAccessor.getRootCNLFromCache(1);
						if (rootCNL != null)
							mOrgDBAccessor.fillChildNodeArray(1, rootCNL.did, rootCNL.doc, childNodeArray);
						
						divContext.updateChildNodeArray(
								childNodeArray, 
								rootCNL != null ? rootCNL.ver : 0);
						break;
					}
				}
			} else {
				mJGroupDivisionStack.push(makeRootJGroupContext());
			}
			
		}
	}
	
	// Requests the child node list of the given division; the reply arrives with pos 16383.
	private synchronized void requestCurChildNodeList(DivisionItem divItem) {
		// Setting the marker also means a still-pending reply to a row click, which carries that
		// row's position, no longer matches and is dropped in onOrgDBEvent.
		mLastSelectedPos = 16383;
		
		// The division's own DID is sent both as parent and as target. CNL types other than 0 and
		// 1 send nothing.
		if(divItem.getCNLType() == 0) {
			if (!mOrgDBAccessor.requestChildNodeList(mOrgReqOwnerID, divItem.getDID(),
					mLastSelectedPos, divItem.getDID(), divItem.getVersion())) {
				SynapseService service = SynapseService.getInstance();
				if (service != null) {
					Log.i(LOGTAG, "<<<<<<<<<<<<<<<<< [OrgChart requestcurChildNodeList] DIV: showServerConnFailure>>>>>>>>>>>>>>");
					service.getCADManager().showServerConnFailure(mActivity);
				}
			}
		} else if(divItem.getCNLType() == 1){
			if (!mOrgDBAccessor.requestJGroupChildNodeList(mOrgReqOwnerID, divItem.getDID(),
					mLastSelectedPos, divItem.getDID(), divItem.getVersion())) {
				SynapseService service = SynapseService.getInstance();
				if (service != null) {
					Log.i(LOGTAG, "<<<<<<<<<<<<<<<<< [OrgChart requestcurChildNodeList] JGROUP: showServerConnFailure>>>>>>>>>>>>>>");
					service.getCADManager().showServerConnFailure(mActivity);
				}
			}
		}
	}
	
	public void requestCurChildNodeList() {
		requestCurChildNodeList(getCurDivContext().getDivItem());
	}
	
	public void requestJContactChildNodeList() {
		requestCurChildNodeList(getCurDivContext(ContactsType.JGroup).getDivItem());
	}
	
	/**
	 * The push is posted to the UI thread, but mIsPushingDivision is set immediately so clicks and
	 * pushes before the runnable runs are dropped. The stack and adapter are chosen by the type
	 * current when the runnable runs. requestCNL is false when the context was just built from a
	 * reply, to avoid fetching the same list twice.
	 */
	private void pushDivision(final DivisionContext divContext, final boolean requestCNL) {
		if (mIsPushingDivision)
			return;
		mIsPushingDivision = true;

		mPersonDBAccessor.clearStatusPool();

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (divContext.isSearchResults()) {
					// An empty search-results context is never pushed, and the flag is released so
					// later pushes work.
					if (divContext.getChildNodeArray().size() == 0) {
						mIsPushingDivision = false; 
						return;
					}
					mIsDivSearchResultsPrepared = true;
				}
				if (currentContactsType() == ContactsType.Org) {
					mDivisionStack.push(divContext);
					mOrgChartListAdapter.setDivContext(divContext);
					mOrgChartListAdapter.notifyDataSetChanged();

				} else if (currentContactsType() == ContactsType.JGroup) {
					mJGroupDivisionStack.push(divContext);
					mJGroupListAdapter.setDivContext(divContext);
					mJGroupListAdapter.notifyDataSetChanged();

				} else if (currentContactsType() == ContactsType.Favorites) {
					mFavoriteDivisionStack.push(divContext);
					mFavoriteListAdapter.setDivContext(divContext);
					mFavoriteListAdapter.notifyDataSetChanged();
				}
				

				// The back button shows for any level except a root.
				mContactsFragment.setVisibilityForBackButton(!divContext.isRoot());
				
				if (mDivChangeListener != null)
					mDivChangeListener.onDivisionChanged(divContext.getDivItem(), true);

				if (requestCNL)
					requestCurChildNodeList(divContext.getDivItem());
				
				mIsPushingDivision = false;
			}
		});
		
	}
	
	/**
	 * Returns false without change when the current stack holds one level or fewer. Otherwise the
	 * popup is closed and the push guard released before popping, and pending accessor requests
	 * are cancelled so their replies cannot push onto the reduced stack.
	 */
	public boolean popDivision(DivisionPopType type) {
		if (currentContactsType() == ContactsType.Org 
				&& mDivisionStack.size() <= 1)
			return false;
		else if (currentContactsType() == ContactsType.JGroup 
				&& mJGroupDivisionStack.size() <= 1)
			return false;
		else if (currentContactsType() == ContactsType.Favorites 
				&& mFavoriteDivisionStack.size() <= 1)
			return false;
		
		{
			mIsPushingDivision = false;
			
			closeDivHierarchy();
		}
		switch (type) {
		case POP_ONE:
			{
				// Cancel current division request
				mOrgDBAccessor.cancelAllRequests();
				mPersonDBAccessor.cancelAllRequests();
				mPersonDBAccessor.clearStatusPool();
				

				// Pop division
				if (currentContactsType() == ContactsType.Org)
					mDivisionStack.pop();
				else if (currentContactsType() == ContactsType.JGroup)
					mJGroupDivisionStack.pop();
				else if (currentContactsType() == ContactsType.Favorites)
					mFavoriteDivisionStack.pop();

			}
			break;
		case POP_TO_ROOT:
			{
				// Cancel current division request
				mOrgDBAccessor.cancelAllRequests();
				mPersonDBAccessor.cancelAllRequests();
				mPersonDBAccessor.clearStatusPool();
				if (currentContactsType() == ContactsType.Org) {
					for (int i=mDivisionStack.size()-1; i>0; --i)
						mDivisionStack.pop();
				} else if (currentContactsType() == ContactsType.JGroup) {
					// Pop division
					for (int i=mJGroupDivisionStack.size()-1; i>0; --i)
						mJGroupDivisionStack.pop();
				} else if (currentContactsType() == ContactsType.Favorites) {
					for (int i=mFavoriteDivisionStack.size()-1; i>0; --i)
						mFavoriteDivisionStack.pop();
				}
			}
			break;
		// Stack iteration runs from index 0 upward, and popSize drops by one per non-search level.
		// At the first search level (index i), popSize equals size-i, so popping that many removes
		// it and all above. For example, size 5 with search at index 2 pops 3 and leaves indices 0
		// and 1. This case always works on the organization stack.
		case POP_ALL_SEARCH_RESULT:
			{
				mIsDivSearchResultsPrepared = false;
				int popSize = mDivisionStack.size();
				Iterator<DivisionContext> itor = mDivisionStack.iterator();
				boolean hasSearch = false;
				while (itor.hasNext()) {
					DivisionContext divContext = itor.next();
					if (divContext.isSearchResults()) {
						hasSearch = true;
						
						// Cancel current division request
						mOrgDBAccessor.cancelAllRequests();
						mPersonDBAccessor.cancelAllRequests();
						mPersonDBAccessor.clearStatusPool();
						for (int i=0; i<popSize; ++i)
							mDivisionStack.pop();
						
						break;
					}
					--popSize;
				}
				// Without a search level nothing was popped; the popup has still been closed.
				if (!hasSearch) {
					return false;
				}
			}
			break;
		default:
			return false;
		}
		
		// The new top is shown, its person state reset through update, the listener told, and its
		// child list refreshed from the server.
		DivisionContext divContext = null;
		OrgChartListAdapter orgChartListAdapter = null;
		if (currentContactsType() == ContactsType.Org) {
			divContext = mDivisionStack.peek();
			orgChartListAdapter = mOrgChartListAdapter;
		} else if (currentContactsType() == ContactsType.JGroup) {
			divContext = mJGroupDivisionStack.peek();
			orgChartListAdapter = mJGroupListAdapter;
		} else if (currentContactsType() == ContactsType.Favorites) {
			divContext = mFavoriteDivisionStack.peek();
			orgChartListAdapter = mFavoriteListAdapter;
		}
		
		orgChartListAdapter.setDivContext(divContext);
		orgChartListAdapter.notifyDataSetChanged();
		mContactsFragment.setVisibilityForBackButton(!divContext.isRoot());
		update();
		
		if (mDivChangeListener != null)
			mDivChangeListener.onDivisionChanged(divContext.getDivItem(), false);
		requestCurChildNodeList(divContext.getDivItem());

		return true;
	}
	
	public boolean isDivSearchResultsPrepared() {
		return mIsDivSearchResultsPrepared;
	}
	
	/**
	 * Reports every long click as handled without doing anything.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		return true;
	}

	/**
	 * Position of the pending child-list request: the clicked row, or the marker 16383 after
	 * requestCurChildNodeList. Child-list replies whose pos differs are dropped.
	 */
	private int mLastSelectedPos;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		if (mIsPushingDivision)
			return;
		
		// The adapter comes from the clicked list, so this one handler serves the organization,
		// JGroup and favorites lists.
		final OrgChartListAdapter listAdapter = (OrgChartListAdapter) parent.getAdapter();
		
		final ContactItem item = listAdapter.getItem(position);
		if (item == null)
			return;
		
		switch (item.getType()) {
		case MY_DIVISION:
		case CHILD_DIVISION:
			{
				final DivisionItem divItem = (DivisionItem) item;
				if (divItem.isUnknown())
					return;
				
				// Cancel current division request
				{
					mOrgDBAccessor.cancelAllRequests();
					mPersonDBAccessor.cancelAllRequests();
				} 
				hideListViewCellProgressMark();
			
				OrgDBHelper.CNL cnl = mOrgDBAccessor.getCNLFromCache(divItem.getCNLType(), divItem.getDID());
				// A division with children but no cached list is fetched, keyed by its parent's
				// DID and the clicked position. The matching reply pushes it in onOrgDBEvent. A
				// cached list, or a division with no children, is pushed at once and then
				// refreshed.
				if (cnl == null && divItem.getNumOfChildNodes() != 0) {
					mLastSelectedPos = position;
					requestChildNodeList(divItem.getCNLType(), mOrgReqOwnerID,  listAdapter.getDivContext().getDivItem().getDID(),
							mLastSelectedPos, divItem.getDID(), 0);
				} else {
					
					pushDivision(makeDivisionContext(divItem, cnl), true);
					
				}
				mLvOrgChart.setSelectionAfterHeaderView();
			}
			break;
		case PERSON:
			{
				PersonItem personItem = (PersonItem) item;
				if (ContactSelectActivity.VIEW_MODE_IS_NORMAL(mViewMode)) {
					// Cancel current person request
					{
						mOrgDBAccessor.cancelAllRequests();
						mPersonDBAccessor.cancelAllRequests();
					} 
					
					hideListViewCellProgressMark();

					// A device contact is turned into a Person, filled from the device-contacts
					// store, written back into the main DB, and then opened.
					if (personItem.isDevContact() == true) {
						
						SynapseService service = SynapseService.getInstance();
						MainDBHelper mainDBHelper = service.getMainDBHelper();
						Person devPerson = null;
						if (personItem.isDevContact() == true) {
							devPerson = new Person(personItem);
							service.getDevContactsDBHelper().fillPersonItem(devPerson);
							mainDBHelper.updateDevContact(devPerson.getDevContactID(), devPerson);
						} else {
							devPerson = mainDBHelper.getPerson(personItem.getLocalDBID());
						}
						SynapseApp.startContactInfoActivity(mActivity, devPerson, true,
								mContactsFragment.getBaseInfoCustomizer());
						
					} else {

						if (personItem.identityEquals(mSPManager.config.getMyPerson())) {
							// The organization list is disabled while the info screen opens;
							// setEnabled(true) is the way to turn it back on.
							mLvOrgChart.setEnabled(false);
							SynapseApp.startMyInfoActivity(mActivity);
						} else {
							
							mLvOrgChart.setEnabled(false);
							// Lookup order: local contacts by email, then the person DB by email
							// and domain, where an entry with an empty name counts as missing, and
							// finally a Person made from the row item.
							Person loadedPerson = mPersonDBAccessor.getPersonByEmailAddrFromContacts(personItem.getEmailAddr());
							if (loadedPerson == null) {
								loadedPerson = mPersonDBAccessor.getPerson(personItem.getEmailAddr(), personItem.getDomain());
								if (loadedPerson != null && loadedPerson.getName().length() == 0) {
									loadedPerson = null;
								}
							}
							if (loadedPerson == null) {
								loadedPerson = new Person(personItem);
								
							} else {
								// For organization (CNL type 0) persons, the row's division and
								// rank names replace the stored ones.
								if (loadedPerson.getCNLType() == 0) {
									loadedPerson.setDivName(personItem.getDivName());
									loadedPerson.setRankName(personItem.getRankName());
								}
							}
							SynapseApp.startContactInfoActivity(mActivity, loadedPerson, true,
									mContactsFragment.getBaseInfoCustomizer());
							
						}
					}

					
				} else if (ContactSelectActivity.VIEW_MODE_IS_PERSON_SELECTION(mViewMode)) {
					// Selection only works in the Default selection type, and rows whose object
					// array is null or empty cannot be selected.
					if (mContactsFragment.getSelectionContactsType() != ContactsType.Default)
						return;
					
					if (personItem.getObjectArray() == null || personItem.getObjectArray().isEmpty())
						return;
					
					if (ContactSelectActivity.class.isInstance(mActivity)) {
						ContactSelectActivity contactSelectActivity = (ContactSelectActivity) mActivity;
						
						// Unchecking always works. Checking is refused once the activity's
						// selection has reached its maximum size.
						if (isChecked(position)) {
							contactSelectActivity.removeSelectedPerson(personItem);
							toggleChecked(position);
						} else if (contactSelectActivity.doesSelectedPersonArrayReachMaxSize() == false) { 
							contactSelectActivity.addSelectedPerson(personItem);
							toggleChecked(position);
						}
					}
				}
			}
			break;
		// The header row of the organization list opens the hierarchy popup.
		case CUR_DIVISION:
			if(currentContactsType() == ContactsType.Org){
				DivisionContext divContext = mDivisionStack.peek();
				if (divContext != null)
					openDivHierarchy(divContext);
			}
			break;
		default:
			break;
		}
		
		
	}

	@Override
	public boolean isCheckedAll() {
		boolean isCheckedAll = false;
		if (currentContactsType() == ContactsType.Org)
			isCheckedAll = mOrgChartListAdapter.isCheckedAll();
		else if (currentContactsType() == ContactsType.JGroup)
			isCheckedAll = mJGroupListAdapter.isCheckedAll();
		else if (currentContactsType() == ContactsType.Favorites)
			isCheckedAll = mFavoriteListAdapter.isCheckedAll();
		
		return isCheckedAll;
	}

	/**
	 * Does nothing while the popup is already visible.
	 */
	private void openDivHierarchy(final DivisionContext divContext) {
		if (mLlDivHierarchy.getVisibility() == View.INVISIBLE) {
			ArrayList<DivisionItem> divHierarchyList = null;
			// While filtering, the popup shows the levels from the first search-results level to
			// the top. If there is no search level, it is not opened.
			if (mContactsFragment.isFiltering()) {
				divHierarchyList = new ArrayList<DivisionItem>();
				// 해당 search category의 top element가 search result division이 나올 때까지
				// mDivisionStack을 traverse한다.
				for (int i=0; i<mDivisionStack.size(); ++i) {
					if (mDivisionStack.get(i).isSearchResults()) {
						// mDivisionStack.get(i)가 search resutls division의 첫번째이다.
						for (int j=i; j<mDivisionStack.size(); ++j) {
							DivisionItem divItem = mDivisionStack.get(j).getDivItem();
							divHierarchyList.add(divItem);
						}
						break;
					}
				}
				// when empty, return
				if (divHierarchyList.size() == 0)
					return;
			} else {
				// Otherwise a temporary stack of a fresh root plus one cached context per level is
				// built, and the root item is added first. Popup row p therefore matches temporary
				// stack index p, which the row click handler relies on.
				divHierarchyList = getDivHierarchyList(divContext);
				mTempDivisionStack = new Stack<DivisionContext>();
				DivisionContext root;
				if (currentContactsType() == ContactsType.JGroup)
					root = makeRootJGroupContext();
				else
					root = makeRootDivisionContext();

				mTempDivisionStack.push(root);
				for(DivisionItem divItem : divHierarchyList){
					OrgDBHelper.CNL cnl = mOrgDBAccessor.getCNLFromCache(divItem.getCNLType(), divItem.getDID());
	
					mTempDivisionStack.push(makeDivisionContext(divItem, cnl));
				}
				divHierarchyList.add(0, mTempDivisionStack.get(0).getDivItem());
			}
			
			ArrayAdapter<DivisionItem> divHierarchyListAdapter = new DivHierarchyListAdapter(mActivity, divHierarchyList);
			mLvDivHierarchy.setAdapter(divHierarchyListAdapter);
			
			// The list is capped at 60% of the container's measured height when its rows would
			// exceed that. For example, a 1000 px container caps at 600 px, and seven 97 px rows
			// (48.5 dp at density 2) need 679 px, so the list gets 600.
			int areaHeight = mLlDivHierarchy.getMeasuredHeight() * 60 / 100;
			int itemHeight = SynapseUtils.getPxFromDIP(mActivity.getResources(), 48.5f);
			ViewGroup.LayoutParams param = mLvDivHierarchy.getLayoutParams();
			int count = divHierarchyListAdapter.getCount();
			
			if ((itemHeight * count) > areaHeight) {
				param.height = areaHeight;
			}
			else {
				param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			mLvDivHierarchy.setLayoutParams(param);
			
			// Scrolls to the last row, the current level.
			mLvDivHierarchy.setSelection(divHierarchyListAdapter.getCount() - 1);
			mLlDivHierarchy.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Detaching the adapter drops the popup's list before hiding it.
	 */
	public void closeDivHierarchy() {
		if (mLlDivHierarchy.getVisibility() == View.VISIBLE) {
			mLvDivHierarchy.setAdapter(null);
			mLlDivHierarchy.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Clearing both values makes the next search call send a request even for the same keyword.
	 */
	public void resetSearch() {
		mSearchKeyword = "";
		mSearchCategory = -1;
	}
	public void resetSearchKeyword() {
		mSearchKeyword = "";
	}
	
	/**
	 * Only a changed keyword or category sends a request. The previous search level is popped
	 * first so results never stack on top of each other.
	 */
	public void search(String searchKeyword, int category) {
		// Is new filtering request ?
		if (!mSearchKeyword.equals(searchKeyword) || mSearchCategory != category) {
			// reset div search results
			popDivision(DivisionPopType.POP_ALL_SEARCH_RESULT);
			showSearchProgressMark();
			
			mSearchKeyword = searchKeyword;
			mSearchCategory = category;
			
			if (!mOrgDBAccessor.requestSearch(
					mOrgReqOwnerID, 
					2098462720, 
					category, 
					searchKeyword)) {
				// On a failed send the stored search is cleared, so retrying the same keyword
				// sends again.
				resetSearch();
				hideSearchProgressMark();
				
				SynapseService service = SynapseService.getInstance();
				if (service != null)
					service.getCADManager().showServerConnFailure(mActivity);
			}
		}
	}
	
	@Override
	public void stopFilter() {
		resetSearch();
	}

	@Override
	public void setFilterResultListener(ContactFilterResultListener listener) {
		mFilterListener = listener;
	}

	/**
	 * Returns no Filter; searching is done through search instead.
	 */
	@Override
	public Filter getFilter() {
		return null;
	}
	
	public void onResume() {
		Log.i(LOGTAG, "[OrgChart onResume] >>>>>>>>>> subscribe !!!!!!!!!!!!!");
		mOrgDBAccessor.subscribe(this);
		mPersonDBAccessor.subscribe(this);
	}

	public void onPause() {
		Log.i(LOGTAG, "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
		Log.i(LOGTAG, "[OrgChart onPause] >>>>>>>>>> unsubscribe !!!!!!!!!!!!!");
		Log.i(LOGTAG, "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
		
		mOrgDBAccessor.unsubscribe(this);
		mPersonDBAccessor.unsubscribe(this);
	}
	
	/**
	 * Runs once the service is ready, cancelling and unsubscribing through the accessors the
	 * service holds at that time.
	 */
	public synchronized void close() {
		SynapseService.runIfServiceIsReady(new Runnable() {
			@Override
			public void run() {
				SynapseService service = SynapseService.getInstance();
				OrgDBAccessor orgDBAccessor = service.getOrgDBAccessor();
				orgDBAccessor.cancelAllRequests();
				orgDBAccessor.unsubscribe(OrgChart.this);
				PersonDBAccessor personDBAccessor = service.getPersonDBAccessor();
				personDBAccessor.cancelAllRequests();
				personDBAccessor.unsubscribe(OrgChart.this);
			}
		});
	}
	
	@Override
	public SectionMode getSectionMode() {
		return SectionMode.OrgChart;
	}
	
	@Override
	public void onOrgDBEvent(OrgDBEventID eventID, int reqOwnerID, final int did, 
			final int pos, final int extra, Object extra2) {
		Runnable runnable;
		
		switch (eventID) {
		case REQUEST_CHILD_NODE_LIST_DONE:
		case REQUEST_JGROUP_CHILD_NODE_LIST_DONE:
			Log.i(LOGTAG, "<<<<<<<<<< [OrgChart onOrgDBEvent] REQUEST_CHILD_NODE_LIST_DONE !!!>>>>>>>> (reqOwnerID == mOrgReqOwnerID) : " + (reqOwnerID == mOrgReqOwnerID));
			// Only replies with this owner ID and the pending position are handled; negative
			// positions never are. For example, clicking row 4 sets the pending position to 4 and
			// a reply with pos 4 is taken, but if a refresh set 16383 in the meantime that reply
			// is ignored.
			if (reqOwnerID == mOrgReqOwnerID && pos == mLastSelectedPos && pos >= 0) {
				Log.i(LOGTAG, "<<<<<<<<<< [OrgChart onOrgDBEvent] REQUEST_CHILD_NODE_LIST_DONE S1 !!!>>>>>>>>");
				
				final boolean succeeded = extra == 1;
				final OrgDBHelper.CNL cnl = (OrgDBHelper.CNL) extra2;
				
				// Reply to a refresh of a division already on a stack (see requestCurChildNodeList)
				if (pos == 16383) {
					if (succeeded){
						// The level's rows are about to be replaced, so pending person requests
						// for the old rows are cancelled.
						mPersonDBAccessor.cancelAllRequests();
						
						mActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									ArrayList<ContactItem> childNodeArray = new ArrayList<ContactItem>();
									mOrgDBAccessor.fillChildNodeArray(cnl.type, did, cnl.doc, childNodeArray);
									
									Stack<DivisionContext> stack = null;
									OrgChartListAdapter adapter;
									// DID 0 is the root. Its list goes into element 0 of the
									// organization stack (with the My division item first) or of
									// the JGroup stack. The adapter changes only if the root is
									// the shown level.
									if (did == 0) {
										if (cnl.type == 0) {
											stack = mDivisionStack;
											adapter = mOrgChartListAdapter;
											childNodeArray.add(0, mOrgDBAccessor.makeMyDivItem());
										} else if (cnl.type == 1) {
											stack = mJGroupDivisionStack;
											adapter = mJGroupListAdapter;
										} else {
											adapter = null;
										}
										
										DivisionContext divContext = stack.get(0);
										divContext.updateChildNodeArray(childNodeArray, cnl!=null ? cnl.ver : 0);
										
										if (stack.peek().isRoot()) {
											adapter.setDivContext(divContext);
											adapter.notifyDataSetChanged();
										}
									} else {
										// For another division, the first level with that DID is
										// updated. Organization lists get the division's own item
										// first, as in makeDivisionContext, and the adapter
										// redraws only when that level is on top.
										if (cnl.type == 0) {
											stack = mDivisionStack;
											adapter = mOrgChartListAdapter;
										} else if (cnl.type == 1) {
											stack = mJGroupDivisionStack;
											adapter = mJGroupListAdapter;
										} else {
											adapter = null;
										}
										
										if (stack != null && adapter != null) {
											for (int i=0; i<stack.size(); ++i) {
												DivisionContext curDivContext = stack.get(i);
												if (curDivContext.getDivItem().getDID() == did) {
													if (cnl.type == 0) {
														childNodeArray.add(0, curDivContext.getDivItem());
													}
													curDivContext.updateChildNodeArray(childNodeArray, cnl!=null ? cnl.ver : 0);
													
													if (stack.peek().getDivItem().getDID() == curDivContext.getDivItem().getDID()) {
														adapter.setDivContext(curDivContext);
														adapter.notifyDataSetChanged();
													}
													break;
												}
											}
										}
									}
									
									// After a refresh the division/rank table or the JGroup table
									// is requested; its done event renames the divisions on every
									// level.
									if (cnl.type == 0)
										mOrgDBAccessor.requestDivAndRankTable();
									else if (cnl.type == 1)
										mOrgDBAccessor.requestJGroup();
								}
								
							});
					}
					
				} else if (mRootDivisionsRequested) {
					mRootDivisionsRequested = false;
					
					ArrayList<ContactItem> childNodeArray = new ArrayList<ContactItem>();
					if (cnl != null)
						mOrgDBAccessor.fillChildNodeArray(0, cnl.did, cnl.doc, childNodeArray);
					childNodeArray.add(0, mOrgDBAccessor.makeMyDivItem());
					mDivisionStack.push(
							new DivisionContext(
									mActivity, 
									mOrgDBAccessor.makeRootDivItem (cnl != null ? cnl.ver : 0),
									childNodeArray,
									false));
					
					final DivisionContext divContext = mDivisionStack.peek();
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (divContext != null) {
								mOrgChartListAdapter.setDivContext(divContext);
								mOrgChartListAdapter.notifyDataSetChanged();
							}
						}
					});
				} else {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideListViewCellProgressMark();
						}
					});
					
					if (succeeded) {
						DivisionItem divItem;
						OrgChartListAdapter listAdapter;
						if (currentContactsType() == ContactsType.Org) {
							divItem = (did == 0 ? mDivisionStack.get(0) : mDivisionStack.peek()).getDivItem();
							listAdapter = mOrgChartListAdapter;
						} else if (currentContactsType() == ContactsType.JGroup) {
							divItem = (did == 0 ? mJGroupDivisionStack.get(0) : mJGroupDivisionStack.peek()).getDivItem();
							listAdapter = mJGroupListAdapter;
						} else if (currentContactsType() == ContactsType.Favorites) {
							divItem = (did == 0 ? mFavoriteDivisionStack.get(0) : mFavoriteDivisionStack.peek()).getDivItem();
							listAdapter = mFavoriteListAdapter;
						} else {
							divItem = null;
							listAdapter = null;
						}
						if (listAdapter != null && 
								divItem != null && did == divItem.getDID() && pos>=0 && pos<listAdapter.getCount()) {
							pushDivision(makeDivisionContext((DivisionItem) listAdapter.getItem(pos), cnl), false);
						}
					}
				}
				
				// Every accepted reply ends by dismissing the loading dialog. An organization
				// reply with a non-empty stack also swaps the "no items" view for the list.
				runnable = new Runnable() {
					@Override
					public void run() {
						Log.i(LOGTAG, "<<<<<<<<<< [OrgChart onOrgDBEvent .runOnUiThread] REQUEST_CHILD_NODE_LIST_DONE S2 final !!!>>>>>>>>");
						hideLoadingOrgProgressMark();
						if(cnl.type == 0 && !mDivisionStack.empty()){
							mLlNoItemsForOrg.setVisibility(View.INVISIBLE);
							mLvOrgChart.setVisibility(View.VISIBLE);
						}
						
					}
				};					
					
				mActivity.runOnUiThread(runnable);
				Log.i(LOGTAG, "<<<<<<<<<< [OrgChart onOrgDBEvent] REQUEST_CHILD_NODE_LIST_DONE END !!!>>>>>>>>");
			}
			break;
			
		case REQUEST_CHILD_NODE_LIST_FAILURE:
		case REQUEST_JGROUP_CHILD_NODE_LIST_FAILURE:
			Log.i(LOGTAG, "<<<<<<<<<< [OrgChart onOrgDBEvent] REQUEST_CHILD_NODE_LIST_FAILURE >>>>>>>>");
			// Failures use the same matching. Only row-click failures clear the search and cell
			// marks. NotFound shows no dialog, and other reasons map to specific notices, falling
			// back to a connection failure.
			if (reqOwnerID == mOrgReqOwnerID && pos == mLastSelectedPos && pos >= 0) {
				runnable = new Runnable() {
					@Override
					public void run() {
						if (pos != 16383) {
							hideSearchProgressMark();
							hideListViewCellProgressMark();
						}
						hideLoadingOrgProgressMark();
						
						SynapseService service = SynapseService.getInstance();
						if (service != null && extra != SnailPhoneEngine.ReasonType.NotFound.value()) {
							if (extra == SnailPhoneEngine.ReasonType.Incompatible.value())
								service.getCADManager().showIncompatibleError(mActivity);
							else if (extra == SnailPhoneEngine.ReasonType.CertVerifyFailed.value()) {
								service.getCADManager().showCertVerifyFailed(mActivity);
							} else if (extra == SnailPhoneEngine.ReasonType.Unauthorized.value()) {
								service.getCADManager().showUnauthorized(mActivity);
							} else if (extra == SnailPhoneEngine.ReasonType.AuthBlocked.value()) {
								service.getCADManager().showBlockNotice(mActivity, SnailPhoneEngine.ReasonType.AuthBlocked);
							} else if (extra == SnailPhoneEngine.ReasonType.OrgBlocked.value()) {
								service.getCADManager().showBlockNotice(mActivity, SnailPhoneEngine.ReasonType.OrgBlocked);
							} else if (extra == SnailPhoneEngine.ReasonType.OrgLicenseExpired.value()) {
								service.getCADManager().showBlockNotice(mActivity, SnailPhoneEngine.ReasonType.OrgLicenseExpired);
							} else	{
								service.getCADManager().showServerConnFailure(mActivity);
							}
						}
						
						// With no organization level at all, the "no items" view with its refresh
						// button is shown.
						if (mDivisionStack.empty()) {
							mLlNoItemsForOrg.setVisibility(View.VISIBLE);
							mLvOrgChart.setVisibility(View.INVISIBLE);
							Log.i(LOGTAG, "[OrgChart onOrgDBEvent] mDivisionStack.empty() ->  mLlNoItemsForOrg VISIBLE");
						}
						
						Log.i(LOGTAG, "<<<<<<<<<< [OrgChart onOrgDBEvent] REQUEST_CHILD_NODE_LIST_FAILURE END !!!>>>>>>>>");
					}
				};
				mActivity.runOnUiThread(runnable);
				
			}
			break;
			
		case REQUEST_SEARCH_DONE:
			// 2098462720: division ID used for search requests
			if (reqOwnerID == mOrgReqOwnerID && did == 2098462720) {
				ArrayList<ContactItem> searchResults = null;
				
				// pos 0 means extra2 holds raw bytes, parsed according to the search category.
				// Category 1 is sorted by name and the others by display name as PersonItems. Any
				// other pos delivers a ready list sorted by name.
				if (pos == 0) {
					byte[] binResults = (byte[]) extra2;
					
					searchResults = new ArrayList<ContactItem>();
					mOrgDBAccessor.fillSearchResultsArray(mSearchCategory, binResults, searchResults);
					
					
					final Comparator<ContactItem> comp;
					if (mSearchCategory == 1) {
						comp = new Comparator<ContactItem>() {
							@Override
							public int compare(ContactItem item1, ContactItem item2) {
								return SynapseUtils.nameCompare(item1.getName(), item2.getName());
							}
							
						};
					} else {
						comp = new Comparator<ContactItem>() {
							@Override
							public int compare(ContactItem item1, ContactItem item2) {
								PersonItem personItem1 = (PersonItem) item1;
								PersonItem personItem2 = (PersonItem) item2;
								return SynapseUtils.nameCompare(
										personItem1.getDispName(),
										personItem2.getDispName());
							}
							
						};
					}

					Collections.sort(searchResults,comp);
					
				} else { 
					searchResults = (ArrayList<ContactItem>) extra2;
					
					Collections.sort(searchResults, 
							new Comparator<ContactItem>() {
						@Override
						public int compare(ContactItem item1, ContactItem item2) {
							return SynapseUtils.nameCompare(item1.getName(), item2.getName());
						}
						
					});
				}
				
				final ArrayList<ContactItem> searchResults2 = searchResults;
				
				
				
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideSearchProgressMark();
					}
				});
				
				// The results are pushed as a search level without a server request. An empty
				// result is not pushed, but the listener still receives a count of 0.
				pushDivision(makeRootDivisionContextForSearchDivision(searchResults), false);
				
				if (mFilterListener != null) {
					
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mFilterListener.onFilterResult(ContactFilterResultListener.ContactFilterResultType.RESULT_SUCCESS, OrgChart.this, searchResults2.size());
						}
					});
					
				}
			}
			break;

		case REQUEST_SEARCH_FAILURE:
			if (reqOwnerID == mOrgReqOwnerID && did == 2098462720) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideSearchProgressMark();
						hideListViewCellProgressMark();
						SynapseService service = SynapseService.getInstance();
						if (service != null) {
							if (extra == SnailPhoneEngine.ReasonType.Incompatible.value())
								service.getCADManager().showIncompatibleError(mActivity);
							else if (extra == SnailPhoneEngine.ReasonType.CertVerifyFailed.value())
								service.getCADManager().showCertVerifyFailed(mActivity);
							else if (extra == SnailPhoneEngine.ReasonType.Unauthorized.value())
								service.getCADManager().showUnauthorized(mActivity);
							else
								service.getCADManager().showServerConnFailure(mActivity);
						}
					}
				});
			}
			break;
			
		// When the organization tables are updated
		case ORG_INFO_OR_ROOT_CNL_UPDATED:
			processRootDivision(true);
			final DivisionContext divContext = mDivisionStack.peek();
			if (divContext != null) {
				
				runnable = new Runnable() {		
					@Override
					public void run() {
						
						mOrgChartListAdapter.setDivContext(divContext);
						mOrgChartListAdapter.notifyDataSetChanged();
						
						mContactsFragment.updateBackButtonForOrgChart();
						
					}
				};			

				mActivity.runOnUiThread(runnable);
			}
			break;
		
		// When JGroup tables are updated
		case REQUEST_JGROUP_TABLE_DONE:
			// Only an extra of 1 triggers the rename; for JGroup levels the names are refreshed on
			// every level, and the shown list is redrawn.
			if(extra == 1){
				runnable = new Runnable() {		
					@Override
					public void run() {	
						int count = mJGroupDivisionStack.size();
						for (int i=0; i<count; ++i)
							mJGroupDivisionStack.get(i).updateAllDivNames();
						mJGroupListAdapter.notifyDataSetChanged();
					}
				};
				mActivity.runOnUiThread(runnable);
			}
			break;
			
		// When the Div/Rank tables are updated
		case REQUEST_DIV_AND_RANK_TABLE_DONE:			
			// Same for the organization levels after the division/rank table arrives with an extra
			// of 1.
			if (extra == 1) {				
				runnable = new Runnable() {				
					@Override						
					public void run() {		
						int count = mDivisionStack.size();
						for (int i=0; i<count; ++i)
							mDivisionStack.get(i).updateAllDivNames();
						
						mOrgChartListAdapter.notifyDataSetChanged();
					}
				};				
				mActivity.runOnUiThread(runnable);
			}
			break;
			
		// Table failures show the matching notice, falling back to a connection failure.
		case REQUEST_DIV_AND_RANK_TABLE_FAILURE: 
		case REQUEST_JGROUP_TABLE_FAILURE: 
			runnable = new Runnable() {				
				@Override					
				public void run() {	
					SynapseService service = SynapseService.getInstance();
					if (service != null) {					
						if (extra == SnailPhoneEngine.ReasonType.Incompatible.value())						
							service.getCADManager().showIncompatibleError(mActivity);						
						else if (extra == SnailPhoneEngine.ReasonType.CertVerifyFailed.value())
							service.getCADManager().showCertVerifyFailed(mActivity);						
						else if (extra == SnailPhoneEngine.ReasonType.Unauthorized.value())
							service.getCADManager().showUnauthorized(mActivity);						
						else if (extra == SnailPhoneEngine.ReasonType.AuthBlocked.value())
							service.getCADManager().showBlockNotice(mActivity, SnailPhoneEngine.ReasonType.AuthBlocked);
						else if (extra == SnailPhoneEngine.ReasonType.OrgBlocked.value())
							service.getCADManager().showBlockNotice(mActivity, SnailPhoneEngine.ReasonType.OrgBlocked);
						else if (extra == SnailPhoneEngine.ReasonType.OrgLicenseExpired.value())
							service.getCADManager().showBlockNotice(mActivity, SnailPhoneEngine.ReasonType.OrgLicenseExpired);
						else 						
							service.getCADManager().showServerConnFailure(mActivity);						
					}					
				}
				
			};			
			mActivity.runOnUiThread(runnable);
			break;
			
		default:
			break;			
		}			
	}
	
	@Override
	public void onPersonDBEvent(
			final PersonDBEventID eventID,
			int reqOwnerID,
			final int eventOwnerID,
			final int pos,
			final boolean guaranteed,
			final int extra,
			final Object extraObj) {

		// The work is posted to the UI thread, and checkCurrentDivsionStack drops events when the
		// current type has no level.
		if (reqOwnerID != mPersonReqOwnerID)
			return;

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!checkCurrentDivsionStack())
					return;

				ListView curListView;
				DivisionContext divContext;
				OrgChartListAdapter curListAdapter;
				// Non-JC events address the organization list, and JC events address the JGroup
				// list. When Favorites is current, its list is used instead of either.
				if (eventID == PersonDBEventID.REQUEST_PERSON_DONE ||
						eventID == PersonDBEventID.REQUEST_PHOTO_DONE ||
						eventID == PersonDBEventID.REQUEST_STATUS_DONE ||
						eventID == PersonDBEventID.REQUEST_PERSON_FAILURE ||
						eventID == PersonDBEventID.REQUEST_PHOTO_FAILURE ||
						eventID == PersonDBEventID.REQUEST_STATUS_FAILURE) {
					
					divContext = mDivisionStack.isEmpty() ? null : mDivisionStack.peek();
					curListAdapter = mOrgChartListAdapter;
					curListView = mLvOrgChart;
				} else {
					divContext = mJGroupDivisionStack.isEmpty() ? null : mJGroupDivisionStack.peek();
					curListAdapter = mJGroupListAdapter;
					curListView = mLvJGroup;
				}
				

				if (mContactsFragment.getContactsType() == ContactsType.Favorites) {
					if (mFavoriteDivisionStack == null || mFavoriteDivisionStack.isEmpty()) 
						return;
					divContext = mFavoriteDivisionStack.peek();
					curListAdapter = mFavoriteListAdapter;
					curListView = mLvFavorites;
				}
				
				if (divContext == null)
					return;
				DivisionItem divItem = divContext.getDivItem();
				switch (eventID) {
				case REQUEST_PERSON_DONE:
				case REQUEST_JCPERSON_DONE:
					// Each handler requires the event's owner DID to equal the shown level's DID
					// and pos to be inside the adapter, so events for a level the user has left
					// are dropped.
					if (eventOwnerID == divItem.getDID() && pos >= 0 && pos < curListAdapter.getCount()) {
						if (guaranteed) {
							Person person = (Person) extraObj;
							
							if (curListAdapter.getItem(pos) instanceof PersonItem) {
								PersonItem oldPersonItem = (PersonItem) curListAdapter.getItem(pos);
								// The row must still be a PERSON with the same email before the
								// fetched data is copied into it.
								if (oldPersonItem.getType() == ContactItem.ItemType.PERSON && 
										oldPersonItem.getEmailAddr().equals(person.getEmailAddr())) {
									person.copyTo(oldPersonItem);

									// Redraw the visible row that shows this person
									int firstVisiblePosition = curListView.getFirstVisiblePosition();
									int lastVisiblePosition = curListView.getLastVisiblePosition();
	
									for (int i = firstVisiblePosition; i <= lastVisiblePosition; ++i) {
										// Rebinds only the visible row holding this item, reusing
										// its current child view instead of redrawing the whole
										// list. For example, with first visible 10 and pos 12,
										// child 2 is rebound.
										if (curListView.getItemAtPosition(pos) == curListView.getItemAtPosition(i)) {
											View view = curListView.getChildAt(i - firstVisiblePosition);
											curListView.getAdapter().getView(i, view, curListView);
											break;
										}
									}
									// The updated person is also passed to the app-wide change
									// handler, and recents are refreshed.
									SynapseApp.PersonChangeHandler.updatePerson(oldPersonItem, true);
									SynapseApp.PersonChangeHandler.updateRecents(null);
								}
							}
						}
					}
					break;
					
				case REQUEST_PERSON_FAILURE:
				case REQUEST_JCPERSON_FAILURE:
					if (eventOwnerID == divItem.getDID() && pos >= 0 && pos < curListAdapter.getCount()) {
						// A failure sets the row's request state to 2, the same value update
						// changes back to 0.
						divContext.setRequestPersonInfoState(pos, 2);
					}
					break;

				case REQUEST_PHOTO_DONE:
				case REQUEST_JCPHOTO_DONE:
					if (eventOwnerID == divItem.getDID() && pos >= 0 && pos < curListAdapter.getCount()) {

						if (guaranteed) {

							final Photo photo = (Photo) extraObj;
							ContactItem item = curListAdapter.getItem(pos);
							if (item.getType() == ContactItem.ItemType.PERSON) {
								PersonItem personItem = (PersonItem) item;

								// Only the photo version and small image are copied, then the
								// whole list redraws.
								personItem.getPhoto().setVersion(photo.getVersion());
								personItem.getPhoto().setSmallImage(photo.getSmallImage());
								
								curListAdapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case REQUEST_PHOTO_FAILURE:
				case REQUEST_JCPHOTO_FAILURE:
					if (eventOwnerID == divItem.getDID() && pos >= 0 && pos < curListAdapter.getCount()) {
						divContext.setRequestPersonInfoState(pos, 2);
					}
					break;
					
				case REQUEST_STATUS_DONE:
								
					if (eventOwnerID == divItem.getDID() && pos >= 0 && pos < curListAdapter.getCount()) {
						int firstVisiblePosition = curListView.getFirstVisiblePosition();
						int lastVisiblePosition = curListView.getLastVisiblePosition();

						for (int i = firstVisiblePosition; i <= lastVisiblePosition; ++i) {
							if (curListView.getItemAtPosition(pos) == curListView.getItemAtPosition(i)) {
								View view = curListView.getChildAt(i - firstVisiblePosition);
								curListView.getAdapter().getView(i, view, curListView);
								break;
							}
						}
					}
					break;	
				case REQUEST_STATUS_FAILURE:
					// Already on the UI thread, so runOnUiThread runs this at once. Reasons not
					// listed here show nothing.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {	
							SynapseService service = SynapseService.getInstance();
							if (service != null) {
								if (extra == SnailPhoneEngine.ReasonType.Incompatible.value())
									service.getCADManager().showIncompatibleError(mActivity);
								else if (extra == SnailPhoneEngine.ReasonType.CertVerifyFailed.value())
									service.getCADManager().showCertVerifyFailed(mActivity);
								else if (extra == SnailPhoneEngine.ReasonType.Unauthorized.value())
									service.getCADManager().showUnauthorized(mActivity);
								else if (extra == SnailPhoneEngine.ReasonType.OrgLicenseExpired.value())
									service.getCADManager().showBlockNotice(mActivity, SnailPhoneEngine.ReasonType.OrgLicenseExpired);
							}

						}
					});
					break;
					
				
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * Builds the favorites root level off the UI thread, persons first and divisions after, and
	 * installs it on the favorites stack in onPostExecute.
	 */
	public class FavoriteContactsLoadTask extends AsyncTask<Integer, Void, DivisionContext>{
		
		private int mUpdateType;

		/**
		 * Both lists are made non-null so a partial update can still combine the half it did not
		 * reload.
		 */
		public FavoriteContactsLoadTask(){
			if(mDivItems == null)
				mDivItems = new ArrayList<DivisionItem>();
			
			if(mPersonItems == null)
				mPersonItems = new LinkedList<PersonItem>();
		}
		
		@Override
		public void onPreExecute() {
			
		}
	
		// Update type: 0 = divisions and persons, 1 = divisions only, 2 = persons only
		@Override
		public DivisionContext doInBackground(Integer... arg0) {
			Log.i(LOGTAG, "[OrgChart DivisionContext.doInBackground] FavoriteContactsLoadTask >>>  " + arg0[0]);
			mUpdateType = arg0[0];
			SnailPhoneConfig config = mSPManager.config;
			// With favorites disabled, the division list keeps its previous contents, while the
			// person list becomes empty unless device-contact favorites add to it.
			if(mUpdateType == 0 || mUpdateType == 1){
				if (config.parserHolder.isFavoritesEnabled()) {
					mDivItems = mOrgDBAccessor.getFavDivItems();
				}
			}
			
			if(mUpdateType == 0 || mUpdateType == 2){
				if (config.parserHolder.isFavoritesEnabled()) {
					mPersonItems = SynapseService.getInstance().getMainDBHelper().getAllFavSimplePersonItems();
				} else {
					mPersonItems = new LinkedList<PersonItem>();
				}
				if (config.parserHolder.isDevContactFavoriteEnabled()) {
					mPersonItems.addAll(SynapseService.getInstance().getMainDBHelper().getFavoriteDevContactItems());
				}
			}
			
			ArrayList<ContactItem> favoriteItems = new ArrayList<ContactItem>();
			favoriteItems.addAll(mPersonItems);
			favoriteItems.addAll(mDivItems);
			
			// No items gives a null context, which onPostExecute shows as the empty state.
			DivisionContext divContext = null;
			if (favoriteItems.size() > 0) {
				divContext =  
						new DivisionContext(mActivity, mOrgDBAccessor.makeRootDivItem (0), favoriteItems, false);
				
			}
			return divContext;
		}
		
		@Override
		public void onPostExecute(DivisionContext divContext) {
			super.onPostExecute(divContext);
			// Afterwards the stack holds only the new favorites root. When there are no favorites
			// it is left empty.
			if(!mFavoriteDivisionStack.isEmpty())
				mFavoriteDivisionStack.removeAllElements();
			// A null context clears the adapter, shows the empty text and hides the list.
			if (divContext != null) {
				if (mFavoriteDivisionStack.size() > 0)
					mFavoriteDivisionStack.setElementAt(divContext, 0);
				else
					mFavoriteDivisionStack.push(divContext);
				// After the clear the stack holds just the new root, so the adapter is pointed at
				// it.
				if (mFavoriteDivisionStack.size() < 2) {
					mFavoriteListAdapter.setDivContext(divContext);
					mFavoriteListAdapter.notifyDataSetChanged();
				}
				mTvNoItemsForFavorites.setVisibility(View.GONE);
				mLvFavorites.setVisibility(View.VISIBLE);
			}
			else {
				mFavoriteListAdapter.clear();
				mTvNoItemsForFavorites.setVisibility(View.VISIBLE);
				mLvFavorites.setVisibility(View.GONE);
			}
		}

	}
	/**
	 * Each call starts a new task without cancelling an earlier one.
	 */
	public synchronized void updateFavoriteContacts(int updateType){
		mFavoriteContactsLoadTask = new FavoriteContactsLoadTask();
		mFavoriteContactsLoadTask.execute(updateType);
	}
	
	/**
	 * Marks a row of the organization adapter and remembers it so that one hide call can clear it.
	 */
	private void showListViewCellProgressMark(int pos) {
		mOrgChartListAdapter.showProgress(pos);
		mLastProgressPos = pos;
	}

	private void hideListViewCellProgressMark() {
		if (mLastProgressPos != -1) {
			mOrgChartListAdapter.hideProgress(mLastProgressPos);
			mLastProgressPos = -1;
		}
	}
	
	private void showLoadingOrgProgressMark() {
		// Shown only while the contacts tab is current and no dialog is already up.
		if (MainActivity.getInstance().getCurrentTab() != MainActivity.TAB_ID_CONTACTS)
			return;
		if (mNSPD == null) {
			mNSPD = NSProgressDialog.show(mActivity, "", "업무연락처 로딩중입니다.", true);
			Log.i(LOGTAG, " >>>>>>>>>>  [OrgChart showLoadingOrgProgressMark] 업무연락처 로딩중입니다.");

			final Runnable run = new Runnable() {
				@Override
				public void run() {
					if (mDivisionStack.empty()) {
						Log.i(LOGTAG, "[OrgChart showLoadingOrgProgressMark] mDivisionStack.empty() : mLlNoItemsForOrg VISIBLE ");
						mLlNoItemsForOrg.setVisibility(View.VISIBLE);
						mLvOrgChart.setVisibility(View.INVISIBLE);
					}

				}
			};
			// Show the "no items" view if the organization is still not loaded after the timeout
			Handler handler0 = new Handler(); 
			// After 14000 ms, an organization stack that is still empty shows the "no items" view;
			// the timer does not dismiss the dialog.
			handler0.postDelayed(run, 14000);
		}
	}
	
	/**
	 * Dismisses the shared dialog, whichever mark opened it, and the cell progress mark.
	 */
	public void hideAllProgressMark() {
		Log.i(LOGTAG, ">>>>>>>>>>  [OrgChart hideAllProgressMark] !!!!!!!!!!!!!");
		hideSearchProgressMark();
		hideListViewCellProgressMark();
	}
	
	private void showSearchProgressMark() {		
		if (mNSPD == null)
			mNSPD = NSProgressDialog.show(mActivity, "", mActivity.getResources().getString(R.string.progress_processing), true);
	}		
	
	/**
	 * Identical to hideSearchProgressMark because both marks share mNSPD.
	 */
	private void hideLoadingOrgProgressMark() {
		Log.i(LOGTAG, ">>>>>>>>>>  [OrgChart hideLoadingOrgProgressMark] !!!!!!!!!!!!!");
		if (mNSPD != null)
			mNSPD.dismiss();
		mNSPD = null;
	}
	
	private void hideSearchProgressMark() {
		if (mNSPD != null)
			mNSPD.dismiss();
		mNSPD = null;
	}
}
