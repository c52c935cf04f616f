/*
 * Runs the call history screen. The fragment loads call records from the main DB and groups each
 * run of consecutive same-type records into one RecentItem row. It shows these rows in three
 * parallel lists (all, incoming, outgoing), and a radio group switches between them. Each record
 * sits in the All list and in the list for its direction, so inserts, updates and deletes touch
 * both lists and notify each affected adapter and fast-scroll view. Missed calls fetched by the
 * engine arrive through the MissedCallsCallback methods and are inserted on the UI thread, and
 * bits of the transaction ID decide how the tab badge is refreshed or confirmed. Most resume, tab
 * and insert paths use views from onCreateView and onCreateActionBar without null checks, so those
 * must run first.
 */
package com.melridex.synapse.TabRecents;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melridex.neutron.android.SKVParser;
import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.BaseFragment;
import com.melridex.synapse.Databases.Contact.ContactItem;
import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.Databases.DevContactsDBHelper;
import com.melridex.synapse.Databases.MainDBHelper;
import com.melridex.synapse.Databases.PersonDBAccessor;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseApp;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.SynapseUtils;
import com.melridex.synapse.Utilities.widget.CustomFastScrollView;

import java.util.ArrayList;
import java.util.LinkedList;

import app.audio.SnailPhoneManager;
import app.audio.MissedCallsCallback;
import app.audio.SnailPhoneConfig;

public class RecentsFragment extends BaseFragment
		implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,AbsListView.OnScrollListener, MissedCallsCallback,
		PersonDBAccessor.CallbackListener {
	
	// Log tag
	public static final String LOGTAG = "RecentsFragment";

	// Engine
	private SnailPhoneManager mSPManager;
	/**
	 * The same object as mSPManager.config, assigned in the constructor; both names are used
	 * below.
	 */
	private SnailPhoneConfig mCfgHandler;

	// Activity
	private MainActivity mActivity;

	// Main DB Helper
	private MainDBHelper mMainDBHelper;
    
	// Contact DB Accessor
	private PersonDBAccessor mPersonDBAccessor;
	
	// Animation
	private Animation mAniShow;

	// Action Bar
	private ImageButton mIbtnEdit;
	private Button mBtnClear;
	private Button mBtnDone;
	private TextView mTvTitle;
	
	// RadioGroup
	private RadioGroup mRgRecentsCategory;
	/**
	 * The list getters near the end of the class have no case for Missed and return null for it,
	 * so Missed must not be passed where a list, adapter or view is needed.
	 */
	public enum RecentsCategory {
		All,
		Incoming,
		Outgoing,
		Missed
	}
	/**
	 * The category whose layout is visible; editDone, startEdit and the delete paths act on the
	 * adapter and list of this category.
	 */
	private RecentsCategory mRecentsCategory;
	
	// Relative Layout
	private RelativeLayout mRlAll;
	private RelativeLayout mRlAllIncoming;
	private RelativeLayout mRlAllOutgoing;
	
	// Text View
	private TextView mTvNoItemsForAll;
	private TextView mTvNoItemsForAllIncoming;
	private TextView mTvNoItemsForAllOutgoing;
	
	// Fast Scroll View
	private CustomFastScrollView mCfsvAll;
	private CustomFastScrollView mCfsvAllIncoming;
	private CustomFastScrollView mCfsvAllOutgoing;
	
	// List View
	private ListView mLvAll;
	private ListView mLvAllIncoming;
	private ListView mLvAllOutgoing;
	
	// List Adapter
	private RecentListAdapter mAllListAdapterForAll;
	private RecentListAdapter mAllListAdapterForIncoming;
	private RecentListAdapter mAllListAdapterForOutgoing;
	
	// Recents Data
	private final int MAX_ROWS_OF_RECENTS = 400;	// Recents DB
	/**
	 * Cap on grouped rows checked by deleteLastRecentItemWhenOverMaxRowsOfRecentItem. The 400
	 * above is the row limit passed to deleteOldRecents for the DB table.
	 */
	private final int MAX_ROWS_OF_RECENT_ITEM = 500;	//  Recent Items
	/**
	 * Flat record lists, filled by loadAllRecents in the order getAllRecents returns them; the
	 * direction lists hold the same Recent instances as the All list.
	 */
	private LinkedList<Recent> mAllRecentsForAll;
	private LinkedList<Recent> mAllRecentsForIncoming;
	private LinkedList<Recent> mAllRecentsForOutgoing;
	/**
	 * Grouped rows the adapters display; index 0 is the newest group, and inside a group the
	 * entries run from oldest to newest.
	 */
	private LinkedList<RecentItem> mAllItemsForAll;
	private LinkedList<RecentItem> mAllItemsForIncoming;
	private LinkedList<RecentItem> mAllItemsForOutgoing;
	
	// Edit Mode Flag
	private boolean mIsEditMode;
	
	/**
	 * Lets onActivityResume skip the list refresh on the first resume, right after onCreateView
	 * has already filled the lists.
	 */
	boolean mIsTheFirstActivityResume = true;
	
	// Selected Item
	private int mSelectedItemPosition;
	/**
	 * Row whose delete button is shown in the TWOPASS edit flow; null when no row is selected.
	 */
	private View mSelectedItemView = null;
	
	// Badge
	private int mBadgeNum = 0;
	
	// Main Functions
	// 1. activity
	public RecentsFragment() {
	}
	
	/**
	 * The only constructor that sets the collaborators. With the no-argument one, every field
	 * stays null and onCreateView dismisses the activity.
	 */
	@SuppressLint("ValidFragment")
	public RecentsFragment(MainActivity activity) {
		
		mActivity = activity;
		
		// Both listener registrations below are undone in onActivityDestroy, once the service is
		// ready.
		mSPManager = SnailPhoneManager.getInstance();
		mCfgHandler = mSPManager.config;
		
		SynapseService service = SynapseService.getInstance();
		mMainDBHelper = service.getMainDBHelper();
		mPersonDBAccessor = service.getPersonDBAccessor();
		
		mSPManager.engineListener.addListener(this);
		mPersonDBAccessor.subscribe(this);
		
		// One fade-in animation is shared by the edit buttons, the no-items text and the category
		// switch, so each user cancels it before reusing it.
		mAniShow = new AlphaAnimation(0.0f, 1.0f);
		mAniShow.setDuration(300);	
	}
	
	@Override
	public void onActivityResume() {
		super.onActivityResume();
		
		// The lists are disabled in onItemClick before the info activity opens, and this
		// re-enables them when the user comes back.
		mLvAll.setEnabled(true);
		mLvAllIncoming.setEnabled(true);
		mLvAllOutgoing.setEnabled(true);
		
		// Runs on every resume, so changes to forwarding or do-not-disturb settings made elsewhere
		// show up in the title.
		setTvTitle4DndCallfwd();
		
		// Refreshes only after the first resume and only while this tab is shown. Outgoing is left
		// out because the Outgoing adapter does not use the status request ID.
		if (!mIsTheFirstActivityResume && mActivity.getCurrentTab() == MainActivity.TAB_ID_RECENTS) {
			if (mRecentsCategory == RecentsCategory.All) {
				refreshListForAll();
			} else if (mRecentsCategory == RecentsCategory.Incoming) {
				refreshListForIncoming();
			}
		}
		
		mIsTheFirstActivityResume = false;
	}
	
	@Override
	public void onActivityPause() {
		super.onActivityPause();
		
		// Leaving the screen ends edit mode without animation, so a resume never shows a half-open
		// edit state.
		if (mIsEditMode) {
            editDone(null);
		}

	}
	
	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
		
		// Deregistration is deferred until the service is ready, matching the registrations made
		// in the constructor.
		SynapseService.runIfServiceIsReady(new Runnable() {
	        @Override
	        public void run() {
	    	    mSPManager.engineListener.removeListener(RecentsFragment.this);
	    	    mPersonDBAccessor.unsubscribe(RecentsFragment.this);
	        }
		});
	}
	
	// 2. create view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		// Check
        if (mActivity == null ||
            mMainDBHelper == null ||
            mPersonDBAccessor == null ||
            mSPManager == null) {
			// Terminate Activity
			MainActivity.dismiss();			
			// Returning null after dismiss means no list is set up; the other callbacks assume
			// this path was not taken.
			return null;
        }
		
		// All three category layouts are inflated together and only their visibility changes when
		// switching, so each list keeps its scroll position.
		View view = inflater.inflate(R.layout.frag_recents, container, false);
		
		// Setup Variables
		mRgRecentsCategory = (RadioGroup)(view.findViewById(R.id.frag_recents_rgRecentsCategory));
		
		mRlAll = (RelativeLayout)(view.findViewById(R.id.frag_recents_rlAll));
		mTvNoItemsForAll = (TextView)(view.findViewById(R.id.frag_recents_tvNoItemsForAll));
		mCfsvAll = (CustomFastScrollView)(view.findViewById(R.id.frag_recents_cfsvAll));
		mLvAll = (ListView)(view.findViewById(R.id.frag_recents_lvAll));
		
		mRlAllIncoming = (RelativeLayout)(view.findViewById(R.id.frag_recents_rlAllIncoming));
		mTvNoItemsForAllIncoming = (TextView)(view.findViewById(R.id.frag_recents_tvNoItemsForAllIncoming));
		mCfsvAllIncoming = (CustomFastScrollView)(view.findViewById(R.id.frag_recents_cfsvAllIncoming));
		mLvAllIncoming = (ListView)(view.findViewById(R.id.frag_recents_lvAllIncoming));
		
		mRlAllOutgoing = (RelativeLayout)(view.findViewById(R.id.frag_recents_rlAllOutgoing));
		mTvNoItemsForAllOutgoing = (TextView)(view.findViewById(R.id.frag_recents_tvNoItemsForAllOutgoing));
		mCfsvAllOutgoing = (CustomFastScrollView)(view.findViewById(R.id.frag_recents_cfsvAllOutgoing));
		mLvAllOutgoing = (ListView)(view.findViewById(R.id.frag_recents_lvAllOutgoing));

		// Listener set before any selection, but setRecentsCategory below is called directly and
		// does not check a radio button, so no callback fires here.
		mRgRecentsCategory.setOnCheckedChangeListener(this);
		
		mIsEditMode = false;
		
		mAllRecentsForAll = new LinkedList<Recent>();
		mAllItemsForAll = new LinkedList<RecentItem>();
		mAllRecentsForIncoming = new LinkedList<Recent>();
		mAllItemsForIncoming = new LinkedList<RecentItem>();
		mAllRecentsForOutgoing = new LinkedList<Recent>();
		mAllItemsForOutgoing = new LinkedList<RecentItem>();
		
		// Trims the DB table to MAX_ROWS_OF_RECENTS rows before loading, so the in-memory lists
		// start within the limit.
		mMainDBHelper.deleteOldRecents(MAX_ROWS_OF_RECENTS);
		
		// loadAllRecents must run before loadAllItems, because grouping reads the flat lists it
		// fills.
		loadAllRecents();
		
		loadAllItems(RecentsCategory.All);
		loadAllItems(RecentsCategory.Incoming);
		loadAllItems(RecentsCategory.Outgoing);
		
		// List View - All
		mAllListAdapterForAll = new RecentListAdapter(mActivity, this, mAllItemsForAll, 2000, this);
		// Each adapter gets the live item list, so later changes to that LinkedList show up after
		// notifyDataSetChanged without passing a new list. The All and Incoming adapters get 2000,
		// the request ID onPersonDBEvent accepts, and the Outgoing adapter gets -1.
		mLvAll.setAdapter(mAllListAdapterForAll);
		mLvAll.setOnItemClickListener(this);
		mLvAll.setOnItemLongClickListener(this);
		mCfsvAll.setOnScrollListener(this);

		// List View - All Incoming
		mAllListAdapterForIncoming = new RecentListAdapter(mActivity, this, mAllItemsForIncoming, 2000, this);
		mLvAllIncoming.setAdapter(mAllListAdapterForIncoming);
		mLvAllIncoming.setOnItemClickListener(this);
		mLvAllIncoming.setOnItemLongClickListener(this);
		mCfsvAllIncoming.setOnScrollListener(this);

		// List View - All Outgoing
		mAllListAdapterForOutgoing = new RecentListAdapter(mActivity, this, mAllItemsForOutgoing, -1, this);
		mLvAllOutgoing.setAdapter(mAllListAdapterForOutgoing);
		mLvAllOutgoing.setOnItemClickListener(this);
		mLvAllOutgoing.setOnItemLongClickListener(this);
		mCfsvAllOutgoing.setOnScrollListener(this);
		
		// Selection
		mRecentsCategory = RecentsCategory.Incoming;
		// mRecentsCategory is set to Incoming just before this because setRecentsCategory does
		// nothing when the category is unchanged; the mismatch makes it hide the Incoming layout
		// and lay out All.
		setRecentsCategory(RecentsCategory.All, false);
		
		updateBadgeNumberWithDBValue();
        
        return view;
	}
	
	// 3. create action bar
    @Override
    public void onCreateActionBar(View actBarView) {
		mIbtnEdit = (ImageButton)(actBarView.findViewById(R.id.actbar_recents_btnEdit));
		mBtnClear = (Button)(actBarView.findViewById(R.id.actbar_recents_btnClear));
		mBtnDone = (Button)(actBarView.findViewById(R.id.actbar_recents_btnDone));
		mTvTitle = (TextView)(actBarView.findViewById(R.id.actbar_recents_tvTitle));
    	
		mIbtnEdit.setOnClickListener(this);
		mBtnClear.setOnClickListener(this);
		mBtnDone.setOnClickListener(this);
    }

	// 4. on destroy
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	// 5. on pause
	@Override
	public void onPause() {
		super.onPause();
	}
	
	// 6. on resume
	@Override
	public void onResume() {
		super.onResume();
	}
	
	// 7. on click
	@Override
	public void onClick(View view) {
		int id = view.getId();
		
		switch (id) {
		// The edit, clear and done buttons belong to the action bar, and the two row buttons come
		// from adapter rows that use this fragment as their click listener.
		case R.id.actbar_recents_btnEdit:
			startEdit();
			break;
		case R.id.actbar_recents_btnClear: {
			// Clear-all asks for confirmation first. The title and divider below are recolored
			// after show(), since the dialog views exist only then.
			AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
					.setTitle(view.getResources().getString(R.string.alert_title_clear_all_recents))
					.setMessage(view.getResources().getString(R.string.alert_msg_are_you_sure))
					.setPositiveButton(view.getResources().getString(R.string.button_clear_all),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									// Reads mRecentsCategory when the button is pressed, not when
									// the dialog opened, so the category visible at that time is
									// cleared.
									clearRecents(mRecentsCategory);
								}
							})
					.setNegativeButton(view.getResources().getString(R.string.button_cancel), null)
					.show();
			
			// getIdentifier returns 0 when the platform has no view with that name, and
			// findViewById may still return null, so both checks keep the recoloring optional.
			int dlgTitleId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
			if (dlgTitleId != 0) {
			    TextView dlgTitle = (TextView) alertDialog.findViewById(dlgTitleId);
			    if (dlgTitle != null) dlgTitle.setTextColor(getResources().getColor(R.color.mainAppColor));
			}
			
			int dividerId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
			if (dividerId != 0) {
			    View divider = alertDialog.findViewById(dividerId);
			    if (divider != null) divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
			}
			break;
		}
		case R.id.actbar_recents_btnDone:
			editDone(mAniShow);
			break;
		case R.id.recent_item_ibtnDelete:
			// The row delete button acts only in edit mode, and the row's RecentItem travels in
			// the view tag set by the adapter.
			if (mIsEditMode) {			
				// Alert
				final RecentItem recentItem = (RecentItem) view.getTag();

				AlertDialog alertDialog2 = new AlertDialog.Builder(mActivity)
						.setTitle(view.getResources().getString(R.string.alert_title_delete_the_recent_item))
						.setMessage(view.getResources().getString(R.string.alert_msg_are_you_sure))
						.setPositiveButton(view.getResources().getString(R.string.button_delete),
								new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Double-check Edit Mode
										if (getAllListAdapter(mRecentsCategory).getEditMode() == RecentListAdapter.EditMode.ONEPASS) {
											// The adapter mode is checked again when the button is
											// pressed, because edit mode may have ended while the
											// dialog was open; -1 makes deleteRecent find the row
											// by equals().
											deleteRecent(true, recentItem, -1, mRecentsCategory);
										}
									}
								})
						.setNegativeButton(view.getResources().getString(R.string.button_cancel), null)
						.show();
				
				int dlgTitleId = alertDialog2.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
				if (dlgTitleId != 0) {
				    TextView dlgTitle = (TextView) alertDialog2.findViewById(dlgTitleId);
				    if (dlgTitle != null) dlgTitle.setTextColor(getResources().getColor(R.color.mainAppColor));
				}
				
				int dividerId = alertDialog2.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
				if (dividerId != 0) {
				    View divider = alertDialog2.findViewById(dividerId);
				    if (divider != null) divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
				}
			}
			break;
		case R.id.recent_item_ibtnStatus:
			// Outside edit mode the status button places a call. Its tag holds a single Recent,
			// not a RecentItem as on the delete button.
			if (!mIsEditMode) {	// NOT Edit Mode
				Recent recent = (Recent)view.getTag();
				makeCallWithRecent(recent);
			}				
			break;
		default:
			break;
		}
	}
	
	// 8. on item click
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
	    // The category is captured now so the delete listener below still targets the list that
	    // was tapped, even if the category changes before the delete button is pressed.
	    final RecentsCategory recentsCategory = mRecentsCategory;
	    
		// Edit Mode
		if (mIsEditMode) {
            final RecentListAdapter allListAdapterRef = getAllListAdapter(recentsCategory);
            
		    // TWOPASS shows the delete button on the tapped row first and deletes on a second tap;
		    // only one row can show it at a time.
		    if (allListAdapterRef.getEditMode() == RecentListAdapter.EditMode.TWOPASS) {
                // Restores the previously selected row before selecting the new one.
                if (mSelectedItemView != null) {
                    ImageButton ibtnStatus = (ImageButton) mSelectedItemView.findViewById(R.id.recent_item_ibtnStatus);
                    ImageButton ibtnDelete = (ImageButton) mSelectedItemView.findViewById(R.id.recent_item_ibtnDelete);
                    
                    ibtnStatus.setVisibility(View.VISIBLE);
                    ibtnDelete.setVisibility(View.INVISIBLE);
                }
                
                ImageButton ibtnStatus = (ImageButton) view.findViewById(R.id.recent_item_ibtnStatus);
                ImageButton ibtnDelete = (ImageButton) view.findViewById(R.id.recent_item_ibtnDelete);
                
                ibtnStatus.setVisibility(View.INVISIBLE);
                ibtnDelete.setVisibility(View.VISIBLE);
                
                // The position is stored in a field, so the delete listener uses the latest
                // selection rather than the position captured here.
                mSelectedItemView = view;
                mSelectedItemPosition = position;
                
                // ibtnDelete : CLICK-EVENT :
                ibtnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {            		
                        // Parameter

                        LinkedList<RecentItem> allItems = getAllItems(recentsCategory);
                        // Second tap. The delete goes straight to the DB without a confirmation
                        // dialog, unlike the ONEPASS path in onClick.
                        CustomFastScrollView cfsvAll = getAllCFSV(recentsCategory);
                        
                        // 1. Restore the last selected views
                        ImageButton ibtnStatus = (ImageButton) mSelectedItemView.findViewById(R.id.recent_item_ibtnStatus);
                        ImageButton ibtnDelete = (ImageButton) mSelectedItemView.findViewById(R.id.recent_item_ibtnDelete);
                        
                        ibtnStatus.setVisibility(View.VISIBLE);
                        ibtnDelete.setVisibility(View.INVISIBLE);
                        
                        mSelectedItemView = null;
                        
                        // 2. Delete a Recent Item
                        RecentItem recentItem = allItems.get(mSelectedItemPosition);
                        
                        // Every DB row grouped into this item is deleted, not just its newest
                        // entry.
                        for (Recent recent : recentItem.getRecents()) {
                            mMainDBHelper.deleteRecent(recent.getID());
                        }
                        
                        // Only this list is updated here; the matching entries in the other
                        // category's list are not removed on this path.
                        allItems.remove(mSelectedItemPosition);
                        // After the removal, the neighbours on each side of the gap may be the
                        // same type and are merged into one row.
                        mergeAboveBelowItems(allItems, mSelectedItemPosition);
                        
                        // 3. List View - Adapter
                        allListAdapterRef.notifyDataSetChanged();
                        cfsvAll.listItemsChanged();
                        
                        // 4. No Items
                        if (allItems.size() == 0) {
                            // An emptied list ends edit mode, and editDone then shows the no-items
                            // text with the fade.
                            editDone(mAniShow);
                            
                        }
                        
                        // Any delete counts as seeing the missed calls, so the badge is cleared
                        // and, if it was above 0, the server is asked to confirm them.
                        clearBadgeCount();
                    }
                });
		    }
		} else {	// Not Edit Mode			
			RecentItem item = getAllItems(recentsCategory).get(position);
			// All three lists are disabled until onActivityResume, so repeated taps cannot open
			// the info activity more than once.
			if (item != null) {
				// Disallow bulk clicking
				mLvAll.setEnabled(false);
				mLvAllIncoming.setEnabled(false);
				mLvAllOutgoing.setEnabled(false);
				
				Person person = 
						makePersonFromRecent(item.getLast());
				
				// The Person is built from the newest entry of the group (getLast), and the whole
				// item is passed along for the info screen.
				SynapseApp.startRecentInfoActivity(mActivity, person, true, null, item);
				
				clearBadgeCount();
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (!mIsEditMode) {
			RecentsCategory recentsCategory;
			
			// The category comes from the list that was pressed rather than from mRecentsCategory;
			// an unknown parent returns false so the event is not consumed.
			if (parent == mLvAll) {
				recentsCategory = RecentsCategory.All;
			} else if (parent == mLvAllIncoming) {
				recentsCategory = RecentsCategory.Incoming;
			} else if (parent == mLvAllOutgoing) {
				recentsCategory = RecentsCategory.Outgoing;
			} else {
				return false;
			}
			
			// A long press calls the newest entry of the group right away, with no confirmation.
			RecentItem item = getAllItems(recentsCategory).get(position);
	        makeCallWithRecent(item.getLast());
		}
        // Returns true in edit mode too, so a long press never falls through to other handlers.
        return true;
	}
	
	// 9. onCheckedChanged
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		// Selected radio button
		switch (checkedId) {
		// The list is refreshed before it is made visible. Incoming and Outgoing also clear the
		// badge, since opening either counts as viewing the missed calls.
		case R.id.frag_recents_rbtRecentsCategoryAll:
			refreshListForAll();
			setRecentsCategory(RecentsCategory.All, true);
			break;
		case R.id.frag_recents_rbtRecentsCategoryIncoming:
			refreshListForIncoming();
			setRecentsCategory(RecentsCategory.Incoming, true);
			clearBadgeCount();
			break;
		case R.id.frag_recents_rbtRecentsCategoryOutgoing:
			// Outgoing pending status requests are dropped, because onPersonDBEvent ignores
			// updates while Outgoing is shown.
			mPersonDBAccessor.cancelAllRequests();
			setRecentsCategory(RecentsCategory.Outgoing, true);
			clearBadgeCount();
			break;
		}
	}
	
	// 10. on tab selected
	@Override
	public void onTabSelected() {
		super.onTabSelected();
		
		// Clear badge count
		clearBadgeCount();
	}
	
	// 11. on tab settled
	@Override
	public void onTabSettled() {
		super.onTabSettled();
		
		// Refresh list
		if (mRecentsCategory == RecentsCategory.All) {
			// Only All and Incoming are refreshed, since they are the lists fed by status
			// requests.
			refreshListForAll();
		} else if (mRecentsCategory == RecentsCategory.Incoming) {
			refreshListForIncoming();
		}
	}

	// 11. on tab unselected
	@Override
	public void onTabUnselected() {
		super.onTabUnselected();
		
		// Edit mode never survives a tab change, and switching away also clears and confirms the
		// badge.
		if (mIsEditMode) {
            editDone(null);
		}
		
		// Clear badge count
		clearBadgeCount();
	}
	
	// 12. on scroll
	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {}
	
	@Override
	public void onScrollStateChanged(AbsListView arg0, int scrollState) {
		// When a drag starts, any row showing its delete button is restored and deselected,
		// because list views recycle row views and the stored view could end up showing another
		// item.
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			
			if (mSelectedItemView != null) {
				ImageButton ibtnStatus = (ImageButton) mSelectedItemView.findViewById(R.id.recent_item_ibtnStatus);
				ImageButton ibtnDelete = (ImageButton) mSelectedItemView.findViewById(R.id.recent_item_ibtnDelete);

				ibtnStatus.setVisibility(View.VISIBLE);
				ibtnDelete.setVisibility(View.INVISIBLE);

				mSelectedItemView = null;
			}
		}
	}

	
	// 13. public Callback for MissedCalls
	@Override
	public void onGetMissedCallsSuccess(final long tid, byte[] responseBytes) {
		// Handles only transaction IDs with bit 0x100000000 set; other IDs belong to other
		// listeners on the same engine and are ignored.
		if ((tid & 0x100000000L) != 0x100000000L) {
			return;
		}
		
		int numOfCalls = 0;
		
		// With null bytes or a parser that is not ready, no records are added and numOfCalls stays
		// 0, but the badge step below still runs.
		if (responseBytes != null) {
			SKVParser parser = new SKVParser(responseBytes);
			if (parser.isReady()) {
				numOfCalls = parser.getNumOfSections();
				for (int i = 0; i < numOfCalls; i++) {
					String sectionName = parser.getSectionName(i);
					// Each section is one missed call. Integer.parseInt throws
					// NumberFormatException when ts is not a decimal integer, and that exception
					// leaves the method before the remaining sections and parser.destroy().
					int time = Integer.parseInt(parser.getString(sectionName, "ts"));
					String objName = parser.getString(sectionName, "fo");
					String domain = parser.getString(sectionName, "fd");
					String name = parser.getString(sectionName, "name");
					String email = parser.getString(sectionName, "email");
					
					// Uses the SIP realm when it is set and the SIP domain otherwise; the synced
					// person lookup below is keyed on it.
					String sipRealm = mSPManager.config.getSipRealm();
					if (sipRealm == null) {
						sipRealm = mSPManager.config.getSipDomain();
					}
					
					// Only a synced person counts: an entry still at version 0 has no profile yet.
					ContactItem person = mPersonDBAccessor.getPersonSynced(email, sipRealm);
					// -1 means no contact was matched; sessionType 0 is the default class when
					// neither test below matches.
					long contactID = -1;
					int sessionType = 0;
					
					String org_code = getString(R.string.default_org_code);
					
					// A phone-number source must be at least telObjLen long, start with "0" and
					// not start with telPrefix. The default prefix "!!" cannot match a string that
					// starts with "0", so by default only the length and the leading "0" decide.
					int telObjLen = 5;
					String telPrefix = "!!";
					
					// Example: objName "0212345" (7 chars) gives sessionType 1 with the defaults,
					// but with org code "cb21" it needs 9 chars, so it falls to the domain check.
					if (org_code != null && org_code.equals("cb21")) {
						telObjLen = 9;
						telPrefix = "00";
					}
					
					// Order matters: the phone-number test wins over the external domain test, so
					// a number-like objName on an external domain still gets type 1.
					if (objName.length() >= telObjLen && objName.startsWith("0") && !objName.startsWith(telPrefix)) {	// (1) <ext>-Tel
						sessionType = 1;
					} else if (mSPManager.config.isExternalSipDomain(domain)) {	// (2) EXT Fixed
						sessionType = 2;
				    }	// (3) Synapse - Default
					
					// A synced contact supplies both the cache ID and the display name, replacing
					// the name sent by the server.
					if (person != null) {
						contactID = person.getCacheDBID();
						name = person.getName();
						Log.i(LOGTAG, "[RecentsFragment onGetMissedCallsSuccess] from email >>>> contactID from CacheDBID: " 
								+ contactID + "  objName: " + objName + " name: " + name + " email:" + email);
					} else if (sessionType == 1 && mSPManager.config.isDevContactsUsed()) {
						// For type 1 with no synced contact, the device contacts are searched by
						// the number in objName.
						DevContactsDBHelper devDBHelper = 
								SynapseService.getInstance().getDevContactsDBHelper();
						contactID = devDBHelper.searchFirstContactIDByPhoneNumber(objName, true);
						Log.i(LOGTAG, "[RecentsFragment onGetMissedCallsSuccess] extern domain >>>> contactID from DevCont: " 
								+ contactID + "  objName: " + objName + " name: " + name + " email:" + email);
					}

					// A name that is the bare number itself is shown hyphenated; other names that
					// only look like numbers are left as they are.
					if (name != null && name.startsWith("0") && !name.startsWith(telPrefix) && name.length() >= telObjLen) {
						if (objName.equals(name)) {	// if name = objName, insert hyphen
							name = SynapseUtils.PhoneNumber.insertHyphen(objName);
						}
					}
								
					Log.i(LOGTAG, "[RecentsFragment onGetMissedCallsSuccess] >>>> contactID: " 
							+ contactID + "  objName: " + objName + " name: " 
							+ name + " email: " + email + " domain: " + sipRealm);
					
					// The ID of the synced contact's local DB row is passed, or -1 when none was
					// found.
					final Recent recent = new Recent(
							person == null ? -1 : person.getLocalDBID(),
							objName,
							name,
							domain,
							0,
							email,
							sessionType,
							contactID, 
							true, 
							1, 
							false, 
							time,
							0);

					// Each record is inserted on the UI thread because insertRecent changes
					// adapters and views; the Recent is final so the Runnable can capture it.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							insertRecent(recent);
						}
					});
				}
				
				// Reached only after every section has parsed.
				parser.destroy();
			}
		}
		
		// A copy is needed for the anonymous Runnable; it counts sections, not inserted rows.
		final int finalNumOfCalls = numOfCalls;
		
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				// The three bit tests are separate ifs, so several can run in order. Example:
				// 4294967302L is 0x100000006, which passes the filter above and sets 2 and 4, so
				// the count is added and then the calls are confirmed. 4294967297L is 0x100000001
				// and only reloads the badge from the DB.
				if ((tid & 1L) == 1L) {
					// Refresh badge number with the value loaded from DB
					Log.i(LOGTAG, "<<<<<<<<<<<< [RecentsFragment runOnUiThread]  updateBadgeNumberWithDBValue >>>>>>>>>>>>>>>>>");
					updateBadgeNumberWithDBValue();
				} if ((tid & 2L) == 2L) {
					// Add missed count to badge number
					Log.i(LOGTAG, "<<<<<<<<<<<<  [RecentsFragment runOnUiThread] updateBadgeNumberWithAddCount >>>>>>>>>>>>>>>>>");
		        	updateBadgeNumberWithAddCount(finalNumOfCalls);
				} if ((tid & 4L) == 4L) {
					// Confirm missed calls
					if (mBadgeNum > 0) {
						Log.i(LOGTAG, "<<<<<<<<<<<<  [RecentsFragment runOnUiThread] onGetMissedCallsSuccess + confirmMissedCalls >>>>>>>>>>>>>>>>>");
						// 8589934592L is 0x200000000, the bit the confirm callbacks below test
						// for.
						mSPManager.engine.uamConfirmMissedCalls(8589934592L);
					}
				}
			}
		});
	}

	@Override
	public void onGetMissedCallsFailure(long tid, SnailPhoneEngine.ErrorType et, SnailPhoneEngine.ReasonType rt,
			String d) {
		// Failures are only logged, so the badge keeps its current value.
		if ((tid & 0x100000000L) == 0x100000000L) {
			Log.i(LOGTAG, new StringBuilder("[RecentsFragment onGetMissedCallsFailure] tid=").append(tid)
					.append(" / et=").append(et.toString()).append(" / rt=").append(rt.toString())
					.append(" / d=").append(d).toString());
		}
	}

	// 14. public Callback for ConfirmMissedCalls
	@Override
	public void onConfirmMissedCallsSuccess(long tid) {
		// The server confirmed, so the local DB marks its unconfirmed missed recents as confirmed;
		// the logs show the count before and after.
		if ((tid & 0x200000000L) == 0x200000000L) {
			Log.i(LOGTAG, "[RecentsFragment onConfirmMissedCallsSuccess] >>>> 1, num: " + mMainDBHelper.getNumOfUnconfirmedMissedRecents());
			// After this, updateBadgeNumberWithDBValue reads 0 until new missed recents arrive.
			mMainDBHelper.confirmAllUnconfirmedMissedRecents();
			Log.i(LOGTAG, "[RecentsFragment onConfirmMissedCallsSuccess] >>>> 2, num: " + mMainDBHelper.getNumOfUnconfirmedMissedRecents());
		}
	}

	@Override
	public void onConfirmMissedCallsFailure(long tid, SnailPhoneEngine.ErrorType et,
			SnailPhoneEngine.ReasonType rt, String d) {
		if ((tid & 0x200000000L) == 0x200000000L) {
			Log.i(LOGTAG, new StringBuilder("[RecentsFragment onConfirmMissedCallsFailure] tid=").append(tid)
					.append(" / et=").append(et.toString()).append(" / rt=").append(rt.toString())
					.append(" / d=").append(d).toString());
		}
	}

	// 16. onRequestStatusDone
	@Override
	public void onPersonDBEvent(PersonDBAccessor.PersonDBEventID eventID,
			int requestID, int statusType, final int position, boolean withPhoto, 
			final int version, Object additionalObj) {
		// Only request ID 2000 is handled, the ID given to the All and Incoming adapters in
		// onCreateView; every other request ID is ignored.
		if (requestID != 2000) return;
		
		switch (eventID) {
		case REQUEST_STATUS_DONE:
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						// The Outgoing adapter does not use this request ID, so its rows are
						// skipped.
						if (mRecentsCategory == RecentsCategory.Outgoing) return;
						
						ListView lv = getAllListView(mRecentsCategory);
						
						// position comes from the request and may be stale if the list shrank
						// since; out-of-range positions are dropped.
						if (position > (lv.getAdapter().getCount() - 1)) {	// Safety-check
							return;
						}
						
						// Refresh views now
						int firstVisible = lv.getFirstVisiblePosition();
						int lastVisible = lv.getLastVisiblePosition();
						
				        // Only visible rows are redrawn. Each is compared by username and domain
				        // with the row at the reported position, so every visible row for the same
				        // user updates.
				        for (int i = firstVisible; i <= lastVisible; i++) {
				        	RecentItem recentItem = (RecentItem) lv.getItemAtPosition(position);
				        	String recentUid = recentItem.getLast().getUsername();
				        	String recentDomain = recentItem.getLast().getDomain();
				        	
				        	RecentItem m2mItem = (RecentItem) lv.getItemAtPosition(i);
				        	String m2mUid = m2mItem.getLast().getUsername();
				        	String m2mDomain = m2mItem.getLast().getDomain();
				        	
			            	if (recentUid != null && 
			            			recentDomain != null && 
			            			recentUid.equals(m2mUid) && 
			            			recentDomain.equals(m2mDomain)){
			            		// getView is called with the existing child so the adapter rebinds
			            		// that row in place, avoiding a full notifyDataSetChanged and the
			            		// scroll jump it could cause.
			            		View v = lv.getChildAt(i - firstVisible);
			            		lv.getAdapter().getView(i, v, lv);
			            	}
				        }
					} catch (Exception e) {
						// Any failure while rebinding is only logged, so a status update never
						// breaks the UI thread.
						Log.i(LOGTAG, "[RecentsFragment onPersonDBEvent] >>>>> Exception: " + e.toString());
					}
				}					
			});
			break;
		case REQUEST_STATUS_FAILURE:
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SynapseService service = SynapseService.getInstance();
					if (service != null) {
						// For failures, the version parameter carries a ReasonType value; any
						// value not listed falls through to the generic connection error.
						if (version == SnailPhoneEngine.ReasonType.Incompatible.value()) {
							service.getCADManager().showIncompatibleError(mActivity);
						} else if (version == SnailPhoneEngine.ReasonType.CertVerifyFailed.value()) {
							service.getCADManager().showCertVerifyFailed(mActivity);
						} else if (version == SnailPhoneEngine.ReasonType.Unauthorized.value()) {
							service.getCADManager().showUnauthorized(mActivity);
						} else if (version == SnailPhoneEngine.ReasonType.AuthBlocked.value()) {
							service.getCADManager().showBlockNotice(mActivity, SnailPhoneEngine.ReasonType.AuthBlocked);
						} else if (version == SnailPhoneEngine.ReasonType.OrgBlocked.value()) {
							service.getCADManager().showBlockNotice(mActivity, SnailPhoneEngine.ReasonType.OrgBlocked);
						} else if (version == SnailPhoneEngine.ReasonType.OrgLicenseExpired.value()) {
							service.getCADManager().showBlockNotice(mActivity, SnailPhoneEngine.ReasonType.OrgLicenseExpired);
						} else {
							service.getCADManager().showServerConnFailure(mActivity);
						}
					}
				}			
			});
			break;
		default:
			break;
		}
		}
	
	/* 
	 * Sub Functions
	 */
	
	public void refreshListForAll() {
		// The accessor's status pool is emptied before the redraw, then the adapter and the
		// fast-scroll index are both told the list changed.
		mPersonDBAccessor.clearStatusPool();
		
		mAllListAdapterForAll.notifyDataSetChanged();
        mCfsvAll.listItemsChanged();
	}
	
	/**
	 * Incoming counterpart of refreshListForAll.
	 */
	public void refreshListForIncoming() {
		mPersonDBAccessor.clearStatusPool();
		
		mAllListAdapterForIncoming.notifyDataSetChanged();
        mCfsvAllIncoming.listItemsChanged();
	}
	
	/**
	 * Scans items from the last index down to 0 and, inside each item, from its newest entry
	 * backward, stopping at the first outgoing one. The outer loop keeps going after a match, so
	 * the value returned is the one found in the lowest-index item that has one; null if none.
	 */
	public synchronized Recent getLatestOutgoingRecent() {
		LinkedList<RecentItem> allItems = getAllItems(RecentsCategory.All);			
		
		Recent latestRecent = null;
		
		for (int i = allItems.size() - 1; i >= 0; i--) {
			RecentItem item = allItems.get(i);
			
			for (int j = item.size() - 1; j >= 0; j--) {
				Recent r = item.get(j);
				
				if (!r.isIncoming()) {
					latestRecent = r;
					break;
				}
			}
		}
		
		if (latestRecent != null) {
			return latestRecent;
		}
		
		return null;
	}
	
	/**
	 * The transaction ID tells onGetMissedCallsSuccess what to do with the badge.
	 */
	public void requestReceivingMissedCalls() {
		Log.i(LOGTAG, "=================== [RecentsFragment requestReceivingMissedCalls] ==================");
		if (mActivity.getCurrentTab() == MainActivity.TAB_ID_RECENTS) {
			// On the recents tab, 0x100000006 adds the fetched count and confirms at once; on
			// other tabs, 0x100000001 only reloads the unconfirmed count from the DB.
			mSPManager.engine.uamGetMissedCalls(4294967302L);
		}
		else {
			mSPManager.engine.uamGetMissedCalls(4294967297L);
		}
	}
	
	/**
	 * Entry point for a new call record from any source; it must run on the UI thread because it
	 * touches views.
	 */
	public synchronized void insertRecent(Recent recent) {
		// The DB insert comes first so the record carries its row ID before it enters the lists;
		// updates and deletes find records by that ID.
		recent.setID(mMainDBHelper.addNewRecent(recent));
		
		if (recent.isIncoming()) {
			insertRecent(recent, RecentsCategory.Incoming);
		} else {
			insertRecent(recent, RecentsCategory.Outgoing);
		}
		// The same Recent instance goes into the direction list and the All list.
		insertRecent(recent, RecentsCategory.All);
		
		// Refresh
        selectCategoryAll();
        
        // Delete Last Recent
        deleteLastRecetWhenOverMaxiumRecents();
	}
	
	/**
	 * With a null argument, nothing is copied and only the three adapters are refreshed, which
	 * clearRecents relies on.
	 */
	public synchronized void updateRecents(Recent recentForUpdate) {
		if (recentForUpdate != null) {
			if (recentForUpdate.isIncoming()) {
				updateRecents(recentForUpdate, RecentsCategory.Incoming);
			} else {
				updateRecents(recentForUpdate, RecentsCategory.Outgoing);
			}
			updateRecents(recentForUpdate, RecentsCategory.All);
		}
		
        // Notify data set changed.
        mAllListAdapterForAll.notifyDataSetChanged();
        mCfsvAll.listItemsChanged();
        
        mAllListAdapterForIncoming.notifyDataSetChanged();
        mCfsvAllIncoming.listItemsChanged();
        
        mAllListAdapterForOutgoing.notifyDataSetChanged();
        mCfsvAllOutgoing.listItemsChanged();
	}
	
	/**
	 * Copies new field values into each held record with the same ID; the break only leaves the
	 * inner loop, so the scan moves on to later items.
	 */
	private synchronized void updateRecents(Recent recentForUpdate, RecentsCategory recentsCategory) {
    	LinkedList<RecentItem> allItems = getAllItems(recentsCategory);
        
        for (RecentItem item : allItems) {
			for (Recent recent : item.getRecents()) {
				if (recent.getID() == recentForUpdate.getID()) {
					// copyTo writes into the held instance, so the Recent objects already in the
					// lists keep their identity.
					recentForUpdate.copyTo(recent);
					break;
				}
			}
		}
	}
	
	/**
	 * Places one record into the grouped list of a category by start time, keeping index 0 as the
	 * newest group and merging with a neighbouring group of the same type.
	 */
	private synchronized void insertRecent(Recent recent, RecentsCategory recentsCategory) {
		LinkedList<RecentItem> recentItems = getAllItems(recentsCategory);
        TextView tvNoItems = getAllNoItemsTV(recentsCategory);
        CustomFastScrollView cfsvAll = getAllCFSV(recentsCategory);
        
        BaseAdapter adapter = getAllListAdapter(recentsCategory);
        
        // No items?
        if (recentItems.size() == 0) {
        	// An empty list shows its no-items text, so the first insert swaps in the list and the
        	// matching action bar buttons.
        	if (mIsEditMode) {
        		mBtnClear.setVisibility(View.VISIBLE);
        		mBtnDone.setVisibility(View.VISIBLE);
        	} else {
        		mIbtnEdit.setVisibility(View.VISIBLE);
        	}
        	        	
        	cfsvAll.setVisibility(View.VISIBLE);
        	tvNoItems.setVisibility(View.INVISIBLE);
        	
        	recentItems.addFirst(new RecentItem(recent));
        } else {
        	boolean inserted = false;
        	
        	// Walks the groups from the newest; inside each it looks from the newest entry back
        	// for the first one not newer than the new record.
        	for (int i = 0, size = recentItems.size(); i < size && !inserted; i++) {
    			RecentItem item = recentItems.get(i);
    			
    			Recent tempRecent = null;
    			
    			for (int j = item.size() - 1; j >= 0; j--) {
    				tempRecent = item.get(j);
    				
    				// Equal start times count as newer, so the new record goes after an entry with
    				// the same time.
    				if (recent.getStartTsInSec() >= tempRecent.getStartTsInSec()) {
    					if (recent.equalType(tempRecent)) {
    						item.add(j + 1, recent);
    					} else {
    						// Different type: the new record gets its own group at index i, above
    						// the group it was compared with.
    						recentItems.add(i, new RecentItem(recent));
    						
    						// If the hit was not the newest entry, the group is split. Example:
    						// group times [10,20,30] and a differently typed record at 25 give
    						// rows [30], [25], [10,20].
    						if (j < (item.size() - 1)) {
    							int k = j + 1;
    							
    							RecentItem oldItem = new RecentItem(item.get(k));
    							for (k = k + 1; k < item.size(); k++) {
    								oldItem.add(item.get(k));
    							}
    							// Removes from the end the entries that were just copied into
    							// oldItem, leaving entries 0..j in place.
    							k = item.size() - 1;
    							while (k >= (j + 1)) {
    								item.remove(item.size() - 1);
    								k--;
    							}
    							
    							// Added at index i last, so the newer part ends up above the new
    							// record's group.
    							recentItems.add(i, oldItem);
    						}
    					}
    					
    					inserted = true;
    					break;
    				}
    			}
    		}
    		
    		// Older than every held record, so it becomes the bottom row.
    		if (!inserted) {
    			recentItems.addLast(new RecentItem(recent));
    		}
        }
		
		adapter.notifyDataSetChanged();
        cfsvAll.listItemsChanged();
	}
	
	/**
	 * Shows the DB count of unconfirmed missed recents on the tab and keeps mBadgeNum in step, so
	 * clearBadgeCount knows whether to confirm.
	 */
	public void updateBadgeNumberWithDBValue() {
		mBadgeNum = mMainDBHelper.getNumOfUnconfirmedMissedRecents();
		mActivity.updateTabBadgeNum(MainActivity.TAB_ID_RECENTS, mBadgeNum);
	}
	
	/**
	 * Zero or negative counts leave the badge as it is.
	 */
	private void updateBadgeNumberWithAddCount(int addedNum) {
		if (addedNum > 0) {
			mBadgeNum += addedNum;
			mActivity.updateTabBadgeNum(MainActivity.TAB_ID_RECENTS, mBadgeNum);
		}
	}
	
	/**
	 * The server is asked to confirm only when the badge shows something, but the badge is zeroed
	 * in every case.
	 */
	private void clearBadgeCount() {
		if (mBadgeNum > 0) {
			mSPManager.engine.uamConfirmMissedCalls(8589934592L);
		}
		
		mActivity.updateTabBadgeNum(MainActivity.TAB_ID_RECENTS, 0);
		mBadgeNum = 0;
	}
	
	/**
	 * The direction lists are emptied and refilled from the All list returned by the DB, so all
	 * three share Recent instances.
	 */
	private void loadAllRecents() {
		if (mAllRecentsForAll.size() > 0) {
			mAllRecentsForAll.clear();
		}
		if (mAllRecentsForIncoming.size() > 0) {
			mAllRecentsForIncoming.clear();
		}
		if (mAllRecentsForOutgoing.size() > 0) {
			mAllRecentsForOutgoing.clear();
		}
		
		// Replaces the list object, unlike the item lists, which loadAllItems clears and reuses.
		mAllRecentsForAll = mMainDBHelper.getAllRecents();
		
		for (Recent recent : mAllRecentsForAll) {
			if (recent.isIncoming()) {
				mAllRecentsForIncoming.add(recent);
			} else {
				mAllRecentsForOutgoing.add(recent);
			}
		}
	}
	
	/**
	 * Groups consecutive records whose type equals that of the previous group's newest entry.
	 * Example: A(in), B(in), C(out) becomes [C], [A,B], since each new group is added at the
	 * front.
	 */
	private void loadAllItems(RecentsCategory recentsCategory) {
		LinkedList<RecentItem> mAllItems = getAllItems(recentsCategory);
		
		if (mAllItems.size() > 0) {
			mAllItems.clear();
		}
		
		RecentItem item = null;
		for (Recent recentForAll : getAllRecents(recentsCategory)) {
			// Only neighbouring records are compared, so records of the same type split by another
			// type end up in separate groups.
			if (item == null || !recentForAll.equalType(item.getLast())) {
				item = new RecentItem(recentForAll);
				mAllItems.addFirst(item);
			} else {
				item.add(recentForAll);
			}
		}
	}
	
	/**
	 * Leaves edit mode for the current category. A null animation makes the button and text
	 * changes instant, which the pause, tab and category-switch paths use.
	 */
	private void editDone(Animation animation) {
		// If Item selected?
		if (mSelectedItemView != null) {
			// Puts the status button back on the selected row; mSelectedItemView itself is not
			// cleared here.
			ImageButton ibtnStatus = (ImageButton) mSelectedItemView.findViewById(R.id.recent_item_ibtnStatus);
			ImageButton ibtnDelete = (ImageButton) mSelectedItemView.findViewById(R.id.recent_item_ibtnDelete);
			
			ibtnStatus.setVisibility(View.VISIBLE);
			ibtnDelete.setVisibility(View.INVISIBLE);
		}
		
		// Flag
		mIsEditMode = false;
		
		// Animation
		mAniShow.cancel();
		
		// Clear & Done
		mBtnClear.setAnimation(null);
		// Clear and done are hidden at once; only the edit button or the no-items text fades in.
		mBtnClear.setVisibility(View.INVISIBLE);
		mBtnDone.setAnimation(null);
		mBtnDone.setVisibility(View.INVISIBLE);
		
		// Animation Done?
		if (getAllItems(mRecentsCategory).size() > 0) {
			// The edit button is disabled while the fade runs, so it cannot be tapped
			// mid-animation.
			mIbtnEdit.setVisibility(View.VISIBLE);
			if (animation != null) {
				mIbtnEdit.setAnimation(animation);
				// The listener set here replaces any listener on the shared animation, such as the
				// one startEdit sets.
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						mIbtnEdit.setEnabled(true);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationStart(Animation animation) {
						mIbtnEdit.setEnabled(false);
					}
		        });
				animation.start();
			}
		} else {
			// With nothing left, the edit button and list are hidden and the no-items text is
			// shown instead.
			View tvNoItems = getAllNoItemsTV(mRecentsCategory);
			View fsvAll = getAllCFSV(mRecentsCategory);

			mIbtnEdit.setAnimation(null);
			mIbtnEdit.setVisibility(View.INVISIBLE);
			fsvAll.setAnimation(null);
			fsvAll.setVisibility(View.INVISIBLE);

			tvNoItems.setVisibility(View.VISIBLE);
			if (animation != null) { 
				tvNoItems.setAnimation(animation);
				animation.start();
			}
		}
		
		// Edit Mode
		RecentListAdapter adapter = getAllListAdapter(mRecentsCategory);
		// NONE turns off the adapter's delete controls; only the current category's adapter is
		// reset.
		adapter.setEditMode(RecentListAdapter.EditMode.NONE);
	}
	
	/**
	 * Start edit mode.
	 */
	private void startEdit() {
		// Clears any earlier selection so onItemClick does not restore a view from an old session.
		mIsEditMode = true;
		
		mSelectedItemView = null;
		
		// Animation
		mAniShow.cancel();
		
		// Visibilities 
		mIbtnEdit.setAnimation(null);
		mIbtnEdit.setVisibility(View.INVISIBLE);
		
		mBtnClear.setAnimation(mAniShow);
		mBtnClear.setVisibility(View.VISIBLE);
		mBtnDone.setAnimation(mAniShow);
		mBtnDone.setVisibility(View.VISIBLE);
		
		// Clear and done stay disabled until the fade-in ends.
		mAniShow.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				mBtnClear.setEnabled(true);
				mBtnDone.setEnabled(true);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {
				mBtnClear.setEnabled(false);
				mBtnDone.setEnabled(false);
			}
        });
		mAniShow.start();
		
		// Edit Mode
        RecentListAdapter adapter = getAllListAdapter(mRecentsCategory);
        // ONEPASS is the mode the delete confirmation in onClick checks for, so a delete only goes
        // through while this mode is on.
        adapter.setEditMode(RecentListAdapter.EditMode.ONEPASS);
	}
	
	/**
	 * If recentItem is null, the last item is used. A position of -1 means the item is located
	 * with equals(). If it is not found, nothing is deleted, but the badge is still cleared. Every
	 * DB row in the item is deleted, and then the same recents are removed from the paired list. A
	 * deletion from All touches the list for the recent's direction; a deletion from Incoming or
	 * Outgoing touches All.
	 */
	private void deleteRecent(boolean autoChangeEditMode, RecentItem recentItem, int recentItemPosition, RecentsCategory recentsCategory) {
		// The list, view and adapter are resolved for the given category, not for
		// mRecentsCategory.
		LinkedList<RecentItem> allItems = getAllItems(recentsCategory);
		CustomFastScrollView cfsvAll = getAllCFSV(recentsCategory);
		BaseAdapter allAdapter = getAllListAdapter(recentsCategory);
		
		if (recentItem == null) {
			recentItem = allItems.getLast();
		}
		
		// A lookup by position stays at -1 when no group equals the given item, and then the DB
		// and lists are left alone.
		if (recentItemPosition == -1) {
			for (int i = 0, size = allItems.size(); i < size; i++) {
				RecentItem item = allItems.get(i);
				
				if (item.equals(recentItem)) {
					recentItemPosition = i;
					break;
				}
			}
		}
		
		// The javadoc's null-item rule applies only when a position is also given; the trim path
		// passes both.
		if (recentItemPosition != -1) {
			for (Recent recent : recentItem.getRecents()) {
				mMainDBHelper.deleteRecent(recent.getID());
			}
			
			allItems.remove(recentItemPosition);

			// Merges the groups that became neighbours when the item was removed.
			mergeAboveBelowItems(allItems, recentItemPosition);
			allAdapter.notifyDataSetChanged();
			cfsvAll.listItemsChanged();
			
			// Remove the same recents from the other category.
			Recent latest = recentItem.get(0);
			
			// To opponent category
			RecentsCategory oppoRecentsCategory = RecentsCategory.All;
			
			// A delete from All goes to the direction list of the item's first entry; a delete
			// from Incoming or Outgoing goes to All.
			LinkedList<RecentItem> oppoItems = null;
			if (recentsCategory == RecentsCategory.All) {
				if (latest.isIncoming()) {
					oppoRecentsCategory = RecentsCategory.Incoming;
					oppoItems = getAllItems(oppoRecentsCategory);
				} else {
					oppoRecentsCategory = RecentsCategory.Outgoing;
					oppoItems = getAllItems(oppoRecentsCategory);
				}
			} else {
				oppoItems = getAllItems(oppoRecentsCategory);
			}

			// For each deleted record, the first group holding its ID loses that entry, or the
			// whole group is removed and its neighbours merged if the entry was its only one.
			boolean oppoChanged = false;
			for (Recent deleted : recentItem.getRecents()) {
				for (int i = 0; i < oppoItems.size(); i++) {
					RecentItem item = oppoItems.get(i);
					int j = item.size() - 1;
					// Matching is by DB ID, since entries in the other list may be grouped
					// differently.
					while (j >= 0 && item.get(j).getID() != deleted.getID()) {
						j--;
					}
					if (j >= 0) {
						if (item.size() > 1) {
							item.remove(j);
						} else {
							oppoItems.remove(i);
							mergeAboveBelowItems(oppoItems, i);
						}
						oppoChanged = true;
						break;
					}
				}
			}
			
			if (oppoChanged) {
				
				// For Opponent AdapterView
				BaseAdapter oppoAdapter = getAllListAdapter(oppoRecentsCategory);
				oppoAdapter.notifyDataSetChanged();

				CustomFastScrollView oppoCFSV = getAllCFSV(oppoRecentsCategory);
				oppoCFSV.listItemsChanged();
			}
			
			// The trim path passes false, so an automatic trim never ends edit mode.
			if (autoChangeEditMode) {
				// No Items. Un-select the selected view.
				if (allItems.size() == 0) {
					editDone(mAniShow);
				}
			}
		}
		
		// Runs whether or not anything was deleted, so the badge is cleared and confirmed after
		// every call.
		clearBadgeCount();
	}
	
	/**
	 * When the category holds more than MAX_ROWS_OF_RECENT_ITEM groups, the bottom group and all
	 * its DB rows are deleted.
	 */
	private void deleteLastRecentItemWhenOverMaxRowsOfRecentItem(RecentsCategory recentsCategory) {
		LinkedList<RecentItem> allItems = getAllItems(recentsCategory);
		
		LinkedList<RecentItem> myAllItems = getAllItems(recentsCategory);
		if ((myAllItems.size()) > MAX_ROWS_OF_RECENT_ITEM) {
			deleteRecent(false, null, allItems.size() - 1, recentsCategory);		// delete the last item
		}
	}
	
	/**
	 * This runs only when deleteOldRecents reports a trim. It removes the oldest entry (the first
	 * of the bottom item) from the in-memory lists so they mirror the DB. Only the current
	 * category's adapter is notified.
	 */
	private void deleteLastRecetWhenOverMaxiumRecents() {
		// Runs only when the DB call reports that rows were trimmed.
		if (mMainDBHelper.deleteOldRecents(MAX_ROWS_OF_RECENTS)) {
			// The bottom group is the oldest, and its entry 0 is its oldest record.
			Recent bottomRecentForAll = mAllItemsForAll.getLast().get(0);
			
			if (bottomRecentForAll.isIncoming()) {
				mAllRecentsForIncoming.remove(bottomRecentForAll);
			} else {
				mAllRecentsForOutgoing.remove(bottomRecentForAll);
			}
			mAllRecentsForAll.remove(bottomRecentForAll);
			
			RecentItem bottomRecentItemForAll = mAllItemsForAll.getLast();
			
			// The direction is read from the bottom group's newest entry, and the bottom group of
			// that direction list loses its oldest entry, or the whole group if it has only one.
			if (bottomRecentItemForAll.getLast().isIncoming()) {
				RecentItem bottomRecentItemForIncoming = mAllItemsForIncoming.getLast();
				if (bottomRecentItemForIncoming.size() > 1) {
					bottomRecentItemForIncoming.remove(0);
				} else {
					mAllItemsForIncoming.remove(bottomRecentItemForIncoming);
				}
			} else {
				RecentItem bottomRecentItemForOutgoing = mAllItemsForOutgoing.getLast();
				if (bottomRecentItemForOutgoing.size() > 1) {
					bottomRecentItemForOutgoing.remove(0);
				} else {
					mAllItemsForOutgoing.remove(bottomRecentItemForOutgoing);
				}
			}
			
			if (bottomRecentItemForAll.size() > 1) {
				bottomRecentItemForAll.remove(0);
			} else {
				mAllItemsForAll.remove(bottomRecentItemForAll);
			}
			
			// Only the visible category's adapter is notified; the other lists redraw on their
			// next refresh.
			BaseAdapter adapter = getAllListAdapter(mRecentsCategory);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * check() calls onCheckedChanged only when the checked button changes. The explicit refresh
	 * and switch below cover the case where All was already checked, and do nothing extra
	 * otherwise.
	 */
	private void selectCategoryAll() {
		mRgRecentsCategory.check(R.id.frag_recents_rbtRecentsCategoryAll);
		refreshListForAll();
		setRecentsCategory(RecentsCategory.All, false);
	}
	
	private void setRecentsCategory(RecentsCategory recentsCategory, boolean animateForSelection) {
		
		// A request for the category already shown does nothing.
		if (recentsCategory != mRecentsCategory) {
			// editDone acts on mRecentsCategory, so edit mode is ended before that field changes.
			if (mIsEditMode) {
				editDone(null);
			}
			
			mAniShow.cancel();
			
			// The layout being left is hidden without animation.
			View rlCurrent = getAllRL(mRecentsCategory);
			rlCurrent.setAnimation(null);
			rlCurrent.setVisibility(View.INVISIBLE);
			
			LinkedList<RecentItem> recentItemForNew = getAllItems(recentsCategory);
			
			View rlNew = getAllRL(recentsCategory);
			View tvItemsNew = getAllNoItemsTV(recentsCategory);
			View cfsvNew = getAllCFSV(recentsCategory);
			
			// Selection Animation?
			if (animateForSelection) {
				rlNew.setAnimation(mAniShow);
			}
			rlNew.setVisibility(View.VISIBLE);
			
			// The edit button is shown only when the new category has rows; otherwise the no-items
			// text replaces the list.
			if (recentItemForNew.size() > 0) {
				mIbtnEdit.setVisibility(View.VISIBLE);
				if (animateForSelection) {
					mIbtnEdit.setAnimation(mAniShow);
				}
				
				cfsvNew.setVisibility(View.VISIBLE);
				
				tvItemsNew.setAnimation(null);
				tvItemsNew.setVisibility(View.INVISIBLE);
			} else {
				mIbtnEdit.setAnimation(null);
				mIbtnEdit.setVisibility(View.INVISIBLE);
				cfsvNew.setAnimation(null);
				cfsvNew.setVisibility(View.INVISIBLE);				
				tvItemsNew.setAnimation(null);
				tvItemsNew.setVisibility(View.VISIBLE);
			}
			
			if (animateForSelection) {
				mAniShow.start();
			}
			
			// Set last, so every getter above still resolves the old category until the switch is
			// complete.
			mRecentsCategory = recentsCategory;
		}
	}

	/**
	 * Deletes the DB rows of every record in the category, then rebuilds all three lists from the
	 * DB, so the matching records in the other lists disappear too.
	 */
	private void clearRecents(RecentsCategory recentsCategory) {
		LinkedList<RecentItem> allItems = getAllItems(recentsCategory);
		for (RecentItem recentItem : allItems) {
			for (int j = 0; j < recentItem.size(); j++) {
				Recent recent = recentItem.get(j);
				mMainDBHelper.deleteRecent(recent.getID());
			}
		}
		
		// Reloading is simpler than mirroring each deletion into the paired lists.
		loadAllRecents();
		
		loadAllItems(RecentsCategory.All);
		loadAllItems(RecentsCategory.Incoming);
		loadAllItems(RecentsCategory.Outgoing);

		// With a null argument, updateRecents only notifies the three adapters and fast-scroll
		// views.
		updateRecents(null);
		
		// allItems is the same LinkedList that loadAllItems just cleared and refilled, so its size
		// is the count after the reload.
		if (allItems.size() == 0) {
			editDone(mAniShow);
		}
		
		clearBadgeCount();
	}
	
	// *************************************************************************
	// * Privates
	// *************************************************************************
	
	/**
	 * Merges the item above the given position into the item at the position
	 * when both are of the same type.
	 */
	private void mergeAboveBelowItems(LinkedList<RecentItem> allItems, int itemStartAt) {
		
		// After a removal at itemStartAt, the newer group sits at itemStartAt - 1 and the older
		// one at itemStartAt; either may be missing at the ends.
		int idx_after = itemStartAt;
		int idx_below = itemStartAt - 1;
		
		RecentItem itemAfter;
		RecentItem itemBelow;
		
		if (idx_below < 0) {
			itemBelow = null;
		} else {
			itemBelow = allItems.get(idx_below);
		}
		
		if (idx_after < allItems.size()) {
			itemAfter = allItems.get(idx_after);
		} else {
			itemAfter = null;
		}
		
		// Types are compared on each group's newest entry. Example: [X in], [Y out], [Z in] with Y
		// removed leaves [X], [Z]; X's records are appended to Z and X is removed, so the entries
		// stay ordered from oldest to newest.
		if (itemBelow != null && itemAfter != null && itemBelow.getLast().equalType(itemAfter.getLast())) {
			for (Recent recent : itemBelow.getRecents()) {
				itemAfter.add(recent);
			}
			
			allItems.remove(idx_below);
		}
	}
	
	/**
	 * Builds the Person for the info screen or a call. It tries contacts by email, then synced
	 * persons, then a lookup chosen by session type, and finally falls back to a Person built from
	 * the record's own fields.
	 */
	private Person makePersonFromRecent(Recent recent) {
		// Read from the contact list
		
		Person person = null;
		// Emails of three characters or fewer are treated as absent and skip both email lookups.
		if (recent.getEmail() != null && recent.getEmail().length() > 3) {
			person = mPersonDBAccessor.getPersonByEmailAddrFromContacts(recent.getEmail());
			if (person == null) {
				String sipRealm = mCfgHandler.getSipRealm();
				if (sipRealm == null) {
					sipRealm = mCfgHandler.getSipDomain();
				}
				
				// When the synced person's cache ID differs from the stored one, both the Recent
				// and its DB row are updated, so later lookups start from the new ID.
				if ((person = mPersonDBAccessor.getPersonSynced(recent.getEmail(), sipRealm)) != null) {
					
					if (recent.getContactID() != person.getCacheDBID()) {
						recent.setContactID(person.getCacheDBID());
						mMainDBHelper.updateRecentContactID(recent.getID(), person.getCacheDBID());
					}
				}
			}
		}
		Log.i(LOGTAG, "[RecentsFragment makePersonFromRecent] 1-1 >>>> recent: " + recent.getEmail() + " username: " + recent.getUsername() 
				+ " type:" + recent.getSessionType() + "  cachedID: " + recent.getContactID() + " --> " + (person != null ? person.getDispName() : "NULL"));
		
		// Types 0, 1 and 2 are the values onGetMissedCallsSuccess assigns; any other type falls
		// through to the plain Person at the end.
		switch (recent.getSessionType()) {
		case 0:		// Synapse
			if (person != null) {
				return person;
			}
			
			// Type 0 without an email match looks the person up by username and domain in the
			// contacts.
			person = mPersonDBAccessor.getPersonByObjNameFromContacts(recent.getUsername(), recent.getDomain());
			if (person == null) {
				// No contact found: the person is built from the record's email, username, domain
				// and port.
				person = new Person(recent.getEmail(), recent.getUsername(), recent.getDomain(), recent.getPort());
				return person;
			} else {
				if (recent.getContactID() != person.getCacheDBID()) {
					recent.setContactID(person.getCacheDBID());
					mMainDBHelper.updateRecentContactID(recent.getID(), person.getCacheDBID());
				}
				return person;
			}
		case 1:		// External legacy
			if (person != null) {
				return person;
			}
			
			// Device contacts are searched by number only when there is no usable email and the
			// config turns device contacts on.
			if ((recent.getEmail() == null || recent.getEmail().length() <= 3) && mSPManager.config.isDevContactsUsed()) {
				DevContactsDBHelper devDBHelper = SynapseService.getInstance().getDevContactsDBHelper();
				long contactID = devDBHelper.searchFirstContactIDByPhoneNumber(recent.getUsername(), true);
				if (contactID >= 0) {
					person = devDBHelper.getSimplePerson(contactID);
				}
				if (person != null) {
					person.setDomain(recent.getDomain());
					person.setPort(recent.getPort());
					if (recent.getContactID() != contactID) {
						recent.setContactID(contactID);
						mMainDBHelper.updateRecentContactID(recent.getID(), contactID);
						mAllListAdapterForOutgoing.notifyDataSetChanged();
				        mCfsvAllOutgoing.listItemsChanged();
					}
				}
			}

			// No contact matched, so a one-number Person of kind "gene" is built from the record;
			// the dev contact ID -2 marks that it comes from no device contact.
			if (person == null) {
				person = new Person(recent.getEmail(), null, recent.getDomain(), recent.getPort());
				person.setDevContactID(-2L);
				String dispname = recent.getDispname();
				if (dispname != null && dispname.length() > 0) {
					person.setName(dispname);
				}
				
				PersonItem.CNumber cnumber = new PersonItem.CNumber();
				cnumber.type = "gene";
				cnumber.title = getString(R.string.text_ext_tel);
				cnumber.cnumber = recent.getUsername();
				ArrayList<PersonItem.CNumber> cnumArray = new ArrayList<PersonItem.CNumber>();
				cnumArray.add(cnumber);
				person.setCNumberArray(cnumArray);
				person.setCNumbersVersion(person.getCNumbersVersion());
			}
			return person;
		case 2:		// External fixed
			if (person != null) {
				return person;
			}
			
			// Type 2 always gets a built Person unless an email match was found; its number is of
			// kind "fext", with the domain in the extra field.
			person = new Person(recent.getEmail(), null, recent.getDomain(), recent.getPort());
			person.setDevContactID(-2L);
			
			String dispname = recent.getDispname();
			if (dispname != null && dispname.length() > 0) {
				person.setName(dispname);
			}
			
			PersonItem.CNumber cnumber = new PersonItem.CNumber();
			cnumber.type = "fext";
			cnumber.title = getString(R.string.text_ext_fixed);
			cnumber.cnumber = recent.getUsername();
			cnumber.extra = recent.getDomain();
			
			ArrayList<PersonItem.CNumber> cnumArray = new ArrayList<PersonItem.CNumber>();
			cnumArray.add(cnumber);
			person.setCNumberArray(cnumArray);
			
			person.setCNumbersVersion(person.getCNumbersVersion());
			
			return person;
		}
		
		// Only reached for session types other than 0, 1 and 2, and the email is an empty string.
		return new Person("", recent.getUsername(), recent.getDomain(), recent.getPort());
	}
	
	/**
	 * The call kind follows the record's session type, and the username is the dialled target. For
	 * types other than 0, 1 and 2, the Person is built and no call starts.
	 */
	private void makeCallWithRecent(Recent recent) {
		Person person = makePersonFromRecent(recent);
		int type = recent.getSessionType();
		
		// The "gene" and "fext" kinds passed below match the number types makePersonFromRecent
		// gives to types 1 and 2.
		switch (type) {
		case 0:		// Synapse
			Log.i(LOGTAG, "[RecentsFragment makeCallWithRecent] SessionType = Synapse (" + recent.getSessionType() + ") : " 
					+ recent.getDispname() + " : " + recent.getDomain() + " : " + recent.getEmail());

			SynapseService.getInstance()
					.startOutgoingCallViewForSynapse(mActivity, person, recent.getUsername());
			
			break;
		case 1:		// External legacy
			Log.i(LOGTAG, "[RecentsFragment makeCallWithRecent] SessionType = EXT2LEGAGCY (" + recent.getSessionType() + ") : " 
					+ recent.getDispname() + " : " + recent.getDomain() + " : " + recent.getEmail());

			SynapseService.getInstance()
					.startOutgoingCallViewForExtSIPServer(mActivity, person, recent.getUsername(), "gene", recent.getDomain(), null);
			break;
		case 2:		// External fixed
			Log.i(LOGTAG, "[RecentsFragment makeCallWithRecent] SessionType = EXT2FixedLegacy (" + recent.getSessionType() + ") : " 
					+ recent.getDispname() + " : " + recent.getDomain() + " : " + recent.getEmail());

			SynapseService.getInstance()
					.startOutgoingCallViewForExtSIPServer(mActivity, person, recent.getUsername(), "fext", recent.getDomain(), null);
			break;
		}
	}
	
	/**
	 * These getters map a category to its adapter, list, view or layout; each returns null for
	 * Missed, which has no lists.
	 */
	private RecentListAdapter getAllListAdapter(RecentsCategory recentsCategory) {
		switch (recentsCategory) {
		case All:
			return mAllListAdapterForAll;
		case Incoming:
			return mAllListAdapterForIncoming;
		case Outgoing:
			return mAllListAdapterForOutgoing;
		}
		return null;
	}
	
	/**
	 * Returns the live list, so callers that change it change what the adapter shows.
	 */
	private LinkedList<RecentItem> getAllItems(RecentsCategory recentsCategory) {
		switch (recentsCategory) {
		case All:
			return mAllItemsForAll;
		case Incoming:
			return mAllItemsForIncoming;
		case Outgoing:
			return mAllItemsForOutgoing;
		}
		return null;
	}
	
	private ListView getAllListView(RecentsCategory recentsCategory) {
		switch (recentsCategory) {
		case All:
			return mLvAll;
		case Incoming:
			return mLvAllIncoming;
		case Outgoing:
			return mLvAllOutgoing;
		}
		return null;
	}
	
	private LinkedList<Recent> getAllRecents(RecentsCategory recentsCategory) {
		switch (recentsCategory) {
		case All:
			return mAllRecentsForAll;
		case Incoming:
			return mAllRecentsForIncoming;
		case Outgoing:
			return mAllRecentsForOutgoing;
		}
		return null;
	}
	
	private RelativeLayout getAllRL(RecentsCategory recentsCategory) {
		switch (recentsCategory) {
		case All:
			return mRlAll;
		case Incoming:
			return mRlAllIncoming;
		case Outgoing:
			return mRlAllOutgoing;
		}
		return null;
	}
	
	private TextView getAllNoItemsTV(RecentsCategory recentsCategory) {
		switch (recentsCategory) {
		case All:
			return mTvNoItemsForAll;
		case Incoming:
			return mTvNoItemsForAllIncoming;
		case Outgoing:
			return mTvNoItemsForAllOutgoing;
		}
		return null;
	}
	
	private CustomFastScrollView getAllCFSV(RecentsCategory recentsCategory) {
		switch (recentsCategory) {
		case All:
			return mCfsvAll;
		case Incoming:
			return mCfsvAllIncoming;
		case Outgoing:
			return mCfsvAllOutgoing;
		}
		return null;
	}
	
	/**
	 * Sets the action bar title from the call settings; the first matching case wins: forwarding,
	 * then the week flag, then being outside the time window.
	 */
	private void setTvTitle4DndCallfwd() {
		// mTvTitle is null until onCreateActionBar has run, and onActivityResume may call this
		// before then.
		if (mTvTitle != null) {
            // Status
            String callFwdNum = mCfgHandler.getFwdNumber(mCfgHandler.getObjName());
            String tvTitleText = mTvTitle.getText().toString();
            
            if (callFwdNum != null && callFwdNum.length() > 0) {
            	mTvTitle.setText(getString(R.string.alert_title_call_forward) + "\u2706" + callFwdNum);
                mTvTitle.setBackgroundColor(Color.WHITE);
                mTvTitle.setTextColor(Color.RED);
            } else if (mCfgHandler.isTaficWeekFlagSet()) {
            	mTvTitle.setText("\u2706" + getString(R.string.text_settings_call_donotdisturb_mode));
                mTvTitle.setBackgroundColor(Color.WHITE);
                mTvTitle.setTextColor(Color.RED);
            } else if (!mCfgHandler.isInTaficTime()) {
            	mTvTitle.setText("\u2706" + getString(R.string.text_settings_call_tafic) + "(X)");
                mTvTitle.setBackgroundColor(Color.WHITE);
                mTvTitle.setTextColor(Color.RED);
            } else if (tvTitleText.contains("\u2706")) {
            	mTvTitle.setText("");
                mTvTitle.setBackgroundColor(Color.TRANSPARENT);
            }
		}
	}
}
