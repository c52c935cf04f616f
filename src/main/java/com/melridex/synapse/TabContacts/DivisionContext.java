package com.melridex.synapse.TabContacts;

import android.content.Context;

import com.melridex.synapse.Databases.Contact.ContactItem;
import com.melridex.synapse.Databases.Contact.DivisionItem;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;

import java.util.ArrayList;

/**
 * Division context
 *
 */
public class DivisionContext {
	//////////////////////////////////////////////////////////////////////////////////
	// Constants
	//////////////////////////////////////////////////////////////////////////////////
	// Request person info state
	public static final int REQUEST_STATE_READY	= 0;
	public static final int REQUEST_STATE_DONE	= 1;
	public static final int REQUEST_STATE_FAIL	= 2;
	
	//////////////////////////////////////////////////////////////////////////////////
	// Attributes
	//////////////////////////////////////////////////////////////////////////////////
	private Context 			mContext;
	private DivisionItem 		mDivItem;
	
	private ArrayList<ContactItem> mChildNodeArray;		// Sorted array for child nodes
	private boolean[]			mIsPersonCached;		// Person cached flags for each person item in the node array
	
	private boolean				mIsSearchResults;
	private int[]				mRequestPersonInfoState;
	
	//////////////////////////////////////////////////////////////////////////////////
	// Methods
	//////////////////////////////////////////////////////////////////////////////////
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param divItem
	 * @param childNodeArray
	 * @param isSearchResults
	 */
	public DivisionContext(Context context, DivisionItem divItem, ArrayList<ContactItem> childNodeArray, boolean isSearchResults) {
		mContext 		= context;
		mDivItem 		= divItem;
		mChildNodeArray = childNodeArray;
		mIsSearchResults	= isSearchResults;
		
		// Both arrays are sized from the child list here and in updateChildNodeArray, so any index
		// passed to the getters and setters must be below the list size.
		int numPersons = mChildNodeArray.size();
		mIsPersonCached	= new boolean[numPersons];
		
		for (int i = 0; i < numPersons; i++) {
			mIsPersonCached[i] = false;
		}
		
		// Init request person state
		numPersons = mChildNodeArray.size();
		mRequestPersonInfoState 	= new int[numPersons];
		for (int i = 0; i < numPersons; i++) {
			mRequestPersonInfoState[i] = REQUEST_STATE_READY;
		}
	}
	
	/**
	 * Change all request person info state to the new state for matched state
	 * 
	 * @param s
	 * @param newS
	 */
	public void changeAllRequestPersonInfoState(int s, int newS) {
		// Only entries exactly equal to s change. For example, passing REQUEST_STATE_FAIL and
		// REQUEST_STATE_READY resets failed entries and leaves done ones alone.
		for (int i = 0; i < mRequestPersonInfoState.length; i++) {
			if (mRequestPersonInfoState[i] == s) {
				mRequestPersonInfoState[i] = newS;
			}
		}
	}
	
	/**
	 * Returns the child node array
	 * 
	 * @return
	 */
	public ArrayList<ContactItem> getChildNodeArray() {
		// This is the held list itself, so adding or removing items here leaves the per-child
		// arrays at the old size.
		return mChildNodeArray;
	}

	/**
	 * Returns the division item
	 * 
	 * @return
	 */
	public DivisionItem getDivItem() {
		return mDivItem;
	}

	/**
	 * Returns request person info state
	 * 
	 * @param index
	 * @return
	 */
	public int getRequestPersonInfoState(int index) {
		return mRequestPersonInfoState[index];
	}
	
	/**
	 * Return specific person cached flag
	 * 
	 * @return
	 */
	public boolean isPersonCached(int index) {
		return (mIsPersonCached[index]);
	}
	
	/**
	 * Check if this is a root node or not
	 *  
	 * @return
	 */
	public boolean isRoot() {
		// Only a division ID of 0 counts as the root.
		return (mDivItem.getDID() == 0);
	}
	
	/**
	 * Check if this is a root of search results or not
	 * 
	 * @return
	 */
	public boolean isRootOfSearch() {
		// Only a division ID of exactly 32000 counts here. This is separate from the root check,
		// which uses 0.
		return (mDivItem.getDID() == 32000);
	}
	
	/**
	 * Check if this context holds search results or not
	 * 
	 * @return
	 */
	public boolean isSearchResults() {
		return (mIsSearchResults);
	}
	
	/**
	 * Set all persons cached flag
	 * 
	 * @param flag
	 */
	public void setAllPersonCached(boolean flag) {
		for (int i = 0; i < mIsPersonCached.length; i++) {
			mIsPersonCached[i] = flag;
		}
	}

	/**
	 * Set specific person cached flag
	 * 
	 * @param index
	 * @return
	 */
	public void setPersonCached(int index, boolean flag) {
		mIsPersonCached[index] = flag;
	}

	/**
	 * Set specific person info state
	 * 
	 * @param index
	 * @param s
	 */
	public void setRequestPersonInfoState(int index, int s) {
		mRequestPersonInfoState[index] = s;
	}

	/**
	 * Update all division names
	 */
	public void updateAllDivNames() {
		int size = mChildNodeArray.size();
		
		for (int i = 0; i < size; i++) {
			ContactItem item = mChildNodeArray.get(i);
			ContactItem.ItemType type = item.getType();
			
			// Only these three types are cast to DivisionItem. Every other child is skipped.
			if ((type == ContactItem.ItemType.MY_DIVISION) || (type == ContactItem.ItemType.CUR_DIVISION) || (type == ContactItem.ItemType.CHILD_DIVISION)) {
				DivisionItem div = (DivisionItem)item;
				
				// Retrieve SynapseService
				SynapseService service = SynapseService.getInstance();
				
				// Query division name from DB (unknown when there is no service)
				String name;
				// With no running service every division gets the unknown name.
				if (service != null) {
					name = service.getOrgDBAccessor().getDivisionName(div.getDID());
				} else {
					name = null;
				}
				// The unknown flag is set together with the placeholder name, so the placeholder
				// can be told apart from a real name.
				if (name == null) {
					// Set unknown
					name = mContext.getResources().getString(R.string.text_unknown_division);
					div.setUnknown(true);
				} else {
					div.setUnknown(false);
				}
				// Set name
				div.setName(name);
			}
		}
	}
	
	/**
	 * Update child node array
	 * 
	 * @param nodeArray
	 * @param versionInfo
	 */
	public void updateChildNodeArray(ArrayList<ContactItem> nodeArray, int versionInfo) {
		// The new list replaces the old one. Every cached flag and request state is reset because
		// the indices now point at different items.
		mChildNodeArray = nodeArray;
		mDivItem.setVersion(versionInfo);
		
		int numPersons = mChildNodeArray.size();
		mIsPersonCached	= new boolean[numPersons];
		
		for (int i = 0; i < numPersons; i++) {
			mIsPersonCached[i] = false;
		}
		
		// Init request person state
		numPersons = mChildNodeArray.size();
		mRequestPersonInfoState 	= new int[numPersons];
		for (int i = 0; i < numPersons; i++) {
			mRequestPersonInfoState[i] = REQUEST_STATE_READY;
		}
	}
}
