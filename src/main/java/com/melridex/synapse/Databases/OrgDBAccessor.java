/*
 * Keeps the organization directory for the phone client: the org record and the division, rank,
 * jgroup and org tables are parsed from SKV byte documents into in-memory maps and mirrored as
 * files in a cache directory, while child-node lists are stored through OrgDBHelper. Requests go
 * to the SnailPhone engine through the request* methods, and the replies arrive on the listener
 * callbacks this object registers for in its constructor. Each reply becomes an OrgDBEventID
 * broadcast to the subscribed CallbackListeners. A table request first loads the cached table,
 * stages it and sends its version, and the reply swaps a table in only when its version differs.
 * Three monitors guard the shared state: the listener list, the helper, and a lock for the cache
 * files.
 */
package com.melridex.synapse.Databases;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Filter;

import com.melridex.neutron.android.SKVParser;
import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.Databases.Contact.ContactItem;
import com.melridex.synapse.Databases.Contact.DivisionItem;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.R;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.audio.SnailPhoneConfig;
import app.audio.OrgChildNodeListListener;
import app.audio.OrgJGroupChildNodeListListener;
import app.audio.OrgJGroupTableListener;
import app.audio.OrgTableCallback;
import app.audio.SearchListener;
import app.audio.SnailPhoneManager;
import app.audio.UamRequests;

public class OrgDBAccessor 
	implements 
		OrgTableCallback,
		OrgChildNodeListListener,
		OrgJGroupTableListener,
		OrgJGroupChildNodeListListener,
		SearchListener
	{
	public static final String LOGTAG = "OrgDBAccessor";
	
	/**
	 * File names joined to the cache directory in the constructor; each file holds the raw SKV
	 * bytes last received for one table.
	 */
	public static final String FILENAME_ORG_TBL_SKV		= "org_tbl_skv";
	public static final String FILENAME_ORG_SKV			= "org_skv";
	public static final String FILENAME_DIV_TBL_SKV		= "div_tbl_skv";
	public static final String FILENAME_JGROUP_TBL_SKV		= "jgroup_tbl_skv";
	public static final String FILENAME_RANK_TBL_SKV		= "rank_tbl_skv";
	
	/**
	 * Each request kind has a DONE and a FAILURE event; FAILURE events from engine callbacks carry
	 * the reason value in arg4, while a local parse failure sends 0 there.
	 */
	public static enum OrgDBEventID {
		ORG_INFO_OR_ROOT_CNL_UPDATED,
		REQUEST_ORG_TABLE_DONE,
		REQUEST_ORG_TABLE_FAILURE,
		REQUEST_DIV_AND_RANK_TABLE_DONE,
		REQUEST_DIV_AND_RANK_TABLE_FAILURE,
		REQUEST_CHILD_NODE_LIST_DONE,
		REQUEST_CHILD_NODE_LIST_FAILURE,
		REQUEST_JGROUP_TABLE_DONE,
		REQUEST_JGROUP_TABLE_FAILURE,
		REQUEST_JGROUP_CHILD_NODE_LIST_DONE,
		REQUEST_JGROUP_CHILD_NODE_LIST_FAILURE,
		REQUEST_SEARCH_DONE,
		REQUEST_SEARCH_FAILURE,
	}
	
	/**
	 * The meaning of arg1 to arg4 depends on the event: child-node-list events send the requester
	 * id, group id and position in arg1 to arg3, table DONE events send only a 0/1 changed flag in
	 * arg4, and search events send the two halves of the request key.
	 */
	public static interface CallbackListener {
		public void onOrgDBEvent(OrgDBEventID eventID, int arg1, int arg2, int arg3, int arg4, Object obj);
	}
	
	/**
	 * Non-static inner classes, so every table instance is tied to the accessor that created it.
	 */
	public class Org {
		public int version = 0;
		public String code;
		public String name;
	};
	
	public class OrgTable {
		public int version = 0;
		/**
		 * Keyed by the org code, which is the SKV section name.
		 */
		public HashMap<String, Org> orgs = new HashMap<String, Org>();
	};
	
	public class DivisionTable {
		public int version = 0;
		/**
		 * Keyed by the division id parsed from each section name.
		 */
		public SparseArray<DivisionItem> divisions = new SparseArray<DivisionItem>();
	};
	
	public class RankTable {
		public int version = 0;
		public SparseArray<String> ranks = new SparseArray<String>();
	};
	
	/**
	 * Same shape as DivisionTable; only the items' CNL type, set to 1 by createJGroupTable,
	 * differs.
	 */
	public class JGroupTable extends DivisionTable {
		
	};

	/**
	 * Current tables, read by the getters and the filter; null until loaded from cache or
	 * received.
	 */
	private Org mOrg;
	private OrgTable mOrgTable;
	private DivisionTable mDivTable;
	private RankTable mRankTable;
	private JGroupTable mJGroupTable;
	
	/**
	 * Staging copies: requestDivAndRankTable and requestJGroup seed them with the current tables,
	 * so a reply that carries no bytes compares equal and keeps the old table.
	 */
	private OrgTable mNewOrgTable;
	private DivisionTable mNewDivTable;
	private RankTable mNewRankTable;
	private JGroupTable mNewJGroupTable;
	/**
	 * True only after a non-empty document was parsed; requestSearch uses it to pick local
	 * filtering over a server search.
	 */
	private boolean mHasDivTable;
	private boolean mHasJGroupTable;
	
	private ArrayList<CallbackListener> mListeners = null;
	
	private Context mContext = null;
	private OrgDBHelper mOrgDBHelper = null;
	private PersonDBAccessor mPersonDBAccessor = null;
	
	private SnailPhoneConfig mCfgHandler;
	private UamRequests mUAMHandler;
	
	/**
	 * Serialises reads, writes and deletes of the cache files, so a load never sees a file half
	 * replaced by a store.
	 */
	private Object mOrgCacheLock;
	private String mOrgTblSKVFilePathName;		// org table file (SKV)
	private String mOrgSKVFilePathName;			// org file (SKV)
	private String mDivTblSKVFilePathName;		// div table file (SKV)
	private String mJGroupTblSKVFilePathName;	// jgroup table file (SKV)
	private String mRankTblSKVFilePathName;		// rank table file (SKV)
	
	public OrgDBAccessor(
		Context context, 
		PersonDBAccessor personDBAccessor, 
		String cacheDirPathName) {
		// Registering with the engine listener here is what routes the onGet* and onSearch*
		// callbacks to this object; close removes it.
		this.mOrgDBHelper = new OrgDBHelper(context);
		this.mContext = context;
		this.mPersonDBAccessor = personDBAccessor;
		SnailPhoneManager.getInstance().engineListener.addListener(this);
		this.mCfgHandler = SnailPhoneManager.getInstance().config;
		this.mUAMHandler = SnailPhoneManager.getInstance().uamHelper;
		this.mListeners = new ArrayList<OrgDBAccessor.CallbackListener>();
		this.mOrgCacheLock = new Object();
		this.mOrgTblSKVFilePathName = cacheDirPathName+"/"+FILENAME_ORG_TBL_SKV;
		this.mOrgSKVFilePathName = cacheDirPathName+"/"+FILENAME_ORG_SKV;
		this.mDivTblSKVFilePathName = cacheDirPathName+"/"+FILENAME_DIV_TBL_SKV;
		this.mJGroupTblSKVFilePathName = cacheDirPathName+"/"+FILENAME_JGROUP_TBL_SKV;
		this.mRankTblSKVFilePathName = cacheDirPathName+"/"+FILENAME_RANK_TBL_SKV;
		
		this.mOrgTable = null;
		this.mOrg = null;
		this.mDivTable = null;
		this.mJGroupTable = null;
		this.mRankTable = null;
	}
	
	private void broadcastEvent(
		OrgDBEventID eventID,
		int arg1,
		int arg2,
		int arg3,
		int arg4,
		Object result) {
		// The list stays locked during delivery, so other threads wait in subscribe or unsubscribe
		// until every listener has returned, and a listener must not change the subscriptions from
		// inside onOrgDBEvent because the list is being iterated.
		synchronized (this.mListeners) {
			for (CallbackListener listener : this.mListeners)
				listener.onOrgDBEvent(eventID, arg1, arg2, arg3, arg4, result);
		}
	}
	
	private DivisionTable createDivisionTable(int version, byte[] data) {
		// An empty or null document still yields an empty table carrying the given version; an
		// unreadable one yields null and leaves mHasDivTable false.
		DivisionTable divTable = new DivisionTable();
		divTable.version = version;
		this.mHasDivTable = false;
		
		if (data != null && data.length > 0) {
			int i, idx, numOfSections;
			String did;
			SKVParser parser = new SKVParser(data);
			if (!parser.isReady())
				return null;
			numOfSections = parser.getNumOfSections();
			// A section name that is not a decimal integer makes Integer.parseInt throw
			// NumberFormatException out of this method.
			for (i = 0; i < numOfSections; i++) {
				did = parser.getSectionName(i);
				idx = Integer.parseInt(did);
				String name = parser.getString(did, "name");
				int numOfChildNodes = parser.getUInt32(did, "num_cn.ui32");
				int pdid = parser.getUInt32(did, "pid.ui32");
				// Depth is taken from the parent's entry already read into divTable. A parent not
				// read yet gives depth 0.
				DivisionItem parent = divTable.divisions.get(pdid);
		    	// Depth depends on section order: with sections 10 (pid 0) then 11 (pid 10), 10
		    	// gets depth 0 and 11 gets depth 1; with 11 listed first it gets depth 0.
		    	int depth = 0;
		    	if (parent != null) {
		    		depth = parent.getDepth() + 1;
		    	}
				DivisionItem divItem = new DivisionItem(name, idx, pdid, numOfChildNodes, depth);
				divItem.setFavorite(false);
				divTable.divisions.put(idx, divItem);
			}
			parser.destroy();
			this.mHasDivTable = true;
		}
			
		return divTable;
	}
	
	/**
	 * Same as createDivisionTable, but builds a jgroup table and marks every item with
	 * CNL type 1.
	 */
	private JGroupTable createJGroupTable(int version, byte[] data) {
		// Resetting the flag first means a failed or empty parse reports no jgroup table.
		JGroupTable jgroupTable = new JGroupTable();
		jgroupTable.version = version;
		this.mHasJGroupTable = false;
		
		if (data != null && data.length > 0) {
			int i, idx, numOfSections;
			String did;
			SKVParser parser = new SKVParser(data);
			if (!parser.isReady())
				return null;
			numOfSections = parser.getNumOfSections();
			for (i = 0; i < numOfSections; i++) {
				did = parser.getSectionName(i);
				idx = Integer.parseInt(did);
				String name = parser.getString(did, "name");
				int numOfChildNodes = parser.getUInt32(did, "num_cn.ui32");
				int pdid = parser.getUInt32(did, "pid.ui32");
				DivisionItem parent = jgroupTable.divisions.get(pdid);
		    	int depth = 0;
		    	if (parent != null) {
		    		depth = parent.getDepth() + 1;
		    	}
				DivisionItem divItem = new DivisionItem(name, idx, pdid, numOfChildNodes, depth);
				divItem.setFavorite(false);
				divItem.setCNLType(1);
				jgroupTable.divisions.put(idx, divItem);
			}
			parser.destroy();
			this.mHasJGroupTable = true;
		}
			
		return jgroupTable;
	}
	
	private Org createOrg(int version, byte[] data) {
		// With no data the Org keeps null code and name, so getOrgName returns null rather than
		// "root"; "root" comes only when this method returned null on a parse failure.
		Org org = new Org();
		org.version = version;
		
		if (data != null && data.length > 0) {
			SKVParser parser = new SKVParser(data);
			if (!parser.isReady())
				return null;
			
			// The record is looked up in the section named by the configured org code, so a
			// document without that section leaves name null.
			org.code = this.mCfgHandler.getOrgCode();
			org.name = parser.getString(org.code, "name");
			parser.destroy();
		}
			
		return org;
	}
	
	private OrgTable createOrgTable(int version, byte[] data) {
		// A repeated section name overwrites the earlier entry in the map.
		OrgTable orgTable = new OrgTable();
		orgTable.version = version;
		
		if (data != null && data.length > 0) {
			int i, numOfSections;
			SKVParser parser = new SKVParser(data);
			if (!parser.isReady())
				return null;
			numOfSections = parser.getNumOfSections();
			for (i = 0; i < numOfSections; i++) {
				Org org = new Org();
				org.code = parser.getSectionName(i);
				org.name = parser.getString(org.code, "name");
				orgTable.orgs.put(org.code, org);
			}
			parser.destroy();
		}
			
		return orgTable;
	}
	
	private RankTable createRankTable(int version, byte[] data) {
		// Keys are the numeric section names; a non-numeric name throws NumberFormatException.
		RankTable rankTable = new RankTable();
		rankTable.version = version;
		
		if (data != null && data.length > 0) {
			int i, idx, numOfSections;
			String rid;
			SKVParser parser = new SKVParser(data);
			if (!parser.isReady())
				return null;
			numOfSections = parser.getNumOfSections();
			for (i = 0; i < numOfSections; i++) {
				rid = parser.getSectionName(i);
				idx = Integer.parseInt(rid);
				String name = parser.getString(rid, "name");
				rankTable.ranks.put(idx, name);
			}
			parser.destroy();
		}
			
		return rankTable;
	}
	
	// Division ID (36bit) || ReqOwnerID (12bit) || Position (14bit) || Type (2bit)
	private long makeTID(int reqOwnerID, int did, int pos, int type) {
		// Each field must fit its slot, or the OR below would let it spill into the neighbouring
		// field.
		SynapseUtils.ASSERT(
			reqOwnerID >= 0x0 && reqOwnerID <= 0xFFF	// 12bit
			&& did >= 0 && did <= Integer.MAX_VALUE		// 36bit
			&& pos >= 0 && pos <= 0x3FFF				// 14bit
			&& type >= 0 && type <= 0x3					// 2bit
			);
		// Type sits in bits 0-1, position in bits 2-15, reqOwnerID in bits 16-27 and the division
		// id from bit 28. Example: reqOwnerID 3, did 100, pos 5, type 0 gives 26843545600 + 196608
		// + 20 = 26843742228.
		long tid = ((long) reqOwnerID << 16) | ((long) did << 28) | ((long) pos & 0x3FFF) << 2 | type;
		return tid;
	}
	
	// Division ID (36bit) || ReqOwnerID (12bit) || Position (14bit) || Type (2bit)
	private int getReqOwnerID(long tid) {
		// For the example tid 26843742228 this yields 3.
		return (int)(tid >> 16) & 0xFFF;
	}

	// Division ID (36bit) || ReqOwnerID (12bit) || Position (14bit) || Type (2bit)
	private int getDID(long tid) {
		// The division id is the top field, so a plain shift with no mask recovers it: 26843742228
		// >> 28 is 100.
		return (int)(tid >> 28);
	}
	
	// Division ID (36bit) || ReqOwnerID (12bit) || Position (14bit) || Type (2bit)
	private int getPos(long tid) {
		// For the example tid 26843742228 this yields 5.
		return (int)(tid >> 2) & 0x3FFF;
	}
	
	public void addFavDivItem(DivisionItem divItem) {
		// Helper calls lock on the helper itself, so cache and favorite operations from different
		// threads run one at a time.
		synchronized (this.mOrgDBHelper) {
			this.mOrgDBHelper.addFavDivItem(divItem);
		}
	}
	
	public void cancelAllRequests() {
		this.mUAMHandler.cancelAllRequests(1);
	}
	
	public void clearCNLCache() {
		synchronized (this.mOrgDBHelper) {
			this.mOrgDBHelper.discardAllCNLs();
		}
	}
	
	public void clearOrgInfoCache(boolean removeOrgInfo) {
		// Only the files are removed; the in-memory tables stay until the next load or reply. The
		// org table file is left in place, and delete errors are ignored.
		synchronized (this.mOrgCacheLock) {
			try {
				if (removeOrgInfo) {
					File orgFile = new File(this.mOrgSKVFilePathName);
					if (orgFile.exists())
						orgFile.delete();
				}
				File divTableFile = new File(this.mDivTblSKVFilePathName);
				if (divTableFile.exists())
					divTableFile.delete();
				File jgroupTableFile = new File(this.mJGroupTblSKVFilePathName);
				if (jgroupTableFile.exists())
					jgroupTableFile.delete();
				File rankTableFile = new File(this.mRankTblSKVFilePathName);
				if (rankTableFile.exists())
					rankTableFile.delete();
			} catch (Exception e) {}
		}
	}
	
	public void close() {
		// Requests are cancelled while this object is still registered, then it stops receiving
		// engine callbacks and drops every subscriber before the helper is closed.
		this.cancelAllRequests();
		
		SnailPhoneManager.getInstance().engineListener.removeListener(this);
		this.mListeners.clear();
		this.mOrgDBHelper.close();
	}
	
	public void deleteDivItem(int did) {
		synchronized (this.mOrgDBHelper) {
			this.mOrgDBHelper.deleteFavDivItem(did);
		}
	}
	
	public void fillChildNodeArray(
		int cnlType,
		int did,
		byte[] data,
		ArrayList<ContactItem> list) {
		// Type 0 lists belong to the org tree and use mDivTable; any other type uses mJGroupTable.
		// The chosen table must be loaded, or the lookups below throw NullPointerException.
		boolean isOrgRoot = (cnlType == 0);
		if (data != null) {
			int i, numOfSections;
			String key;
			SKVParser parser = new SKVParser(data);
			if (parser.isReady()) {
				numOfSections = parser.getNumOfSections();
				for (i = 0; i < numOfSections; i++) {
					key = parser.getSectionName(i);
					int type = parser.getUInt32(key, "type.ui32");
					// A section with type 0 is a division keyed by its numeric id; any other type
					// is a person keyed by an email address.
					if (type == 0) {
						int idx = Integer.parseInt(key);
						String name = parser.getString(key, "name");
						boolean isUnknown = false;
						int pid, numChild;
						// A division with no name is shown as unknown, placed under the requested
						// did with no children.
						if (name == null) {
							isUnknown = true;
							pid = did;
							name = mContext.getResources().getString(R.string.text_unknown_division);
							numChild = 0;
						} else {
							pid = parser.getUInt32(key, "pid.ui32");
							numChild = parser.getUInt32(key, "num_cn.ui32");
						}
						int depth = 0;
				    	DivisionItem parent = (isOrgRoot) ? this.mDivTable.divisions.get(pid) : this.mJGroupTable.divisions.get(pid);
				    	if (parent != null) {
				    		depth = parent.getDepth() + 1;
				    	}
				    	
				    	DivisionItem dItem = null;
				    	dItem = (isOrgRoot) ? this.mDivTable.divisions.get(idx) : this.mJGroupTable.divisions.get(idx);
				    	// With a name, a fresh item built from the list replaces the table entry;
				    	// without one, the table's own instance is reused, so the CNL type and
				    	// unknown flag below are set on that shared object.
				    	if (dItem != null) {
				    		if (!isUnknown)
				    			dItem = new DivisionItem(name, idx, pid, numChild, depth);
				    		dItem.setUnknown(false);
				    	} else {
				    		dItem = new DivisionItem(name, idx, pid, numChild, depth);
				    		dItem.setUnknown(isUnknown);
				    	}
						dItem.setCNLType(cnlType);
				    	
						list.add(dItem);
					} else {
						// An existing contact is reused so its stored details survive, and the
						// list's fields are then written over it.
						PersonItem dbPerson = this.mPersonDBAccessor.getPersonItemByEmailAddrFromContacts(key);
						PersonItem pItem;
						if (dbPerson != null)
							pItem = dbPerson;
						else
							pItem = new PersonItem();
						
						pItem.setCNLType(cnlType);
						pItem.setEmailAddr(key);
						if (isOrgRoot)
							pItem.setDomain(parser.getString(key, "domain"));
						else
							pItem.setDomain("domain.jcontact");
						pItem.setName(parser.getString(key, "name"));
						// The person's division is the did whose list was requested, not a value
						// read from the section.
						pItem.setDID(did);
						
						String divName = parser.getString(key, "dn");
						if (divName == null)
							divName = "";
						pItem.setDivName(divName);
		
						pItem.setRID(parser.getUInt32(key, "rid.ui32"));
						
						String rankName = parser.getString(key, "rn");
						if (rankName == null)
							rankName = "";
						pItem.setRankName(rankName);
						
						list.add(pItem);
					}
				}
				parser.destroy();
			}
		}
	}
	
	public void fillSearchResultsArray(	
		int searchOption,
		byte[] data,
		ArrayList<ContactItem> list) {
		if (data != null) {
			int i, numOfSections;
			String key;
			SKVParser parser = new SKVParser(data);
			if (parser.isReady()) {
				numOfSections = parser.getNumOfSections();
				for (i = 0; i < numOfSections; i++) {
					key = parser.getSectionName(i);
					// Option 1 sections are divisions, given pid 0 and depth 1 since a result has
					// no place in the tree; every other option treats sections as people whose did
					// comes from the record.
					if (searchOption == 1) {
						int idx = Integer.parseInt(key);
						String name = parser.getString(key, "name");
				    	DivisionItem dItem = new DivisionItem(name, idx, 0, 0, 1);
				    	dItem.setUnknown(false);
				    	dItem.setFavorite(false);
						list.add(dItem);
					} else {
						PersonItem dbPerson = this.mPersonDBAccessor.getPersonItemByEmailAddrFromContacts(key);
						PersonItem pItem;
						if (dbPerson != null)
							pItem = dbPerson;
						else
							pItem = new PersonItem();
						
						pItem.setEmailAddr(key);
						pItem.setDomain(parser.getString(key, "domain"));
						pItem.setName(parser.getString(key, "name"));
						pItem.setDID(parser.getUInt32(key, "did.ui32"));
						
						String divName = parser.getString(key, "dn");
						if (divName == null)
							divName = "";
						pItem.setDivName(divName);
						
						pItem.setRID(parser.getUInt32(key, "rid.ui32"));
						
						String rankName = parser.getString(key, "rn");
						if (rankName == null)
							rankName = "";
						pItem.setRankName(rankName);
						
						list.add(pItem);
					}
				}
				parser.destroy();
			}
		}
		Log.i(LOGTAG, "arryref size : "+list.size());
	}
	
	public OrgDBHelper.CNL getCNLFromCache(int type, int did) {
		synchronized (this.mOrgDBHelper) {
			return this.mOrgDBHelper.getCNL(type, did);
		}
	}
	
	public ArrayList<DivisionItem> getDivisionHierarchyArray(int did) {
    	ArrayList<DivisionItem> divHierarchy = null;
    	// Precondition: mDivTable must be loaded; a null table throws NullPointerException.
    	DivisionItem dItem = this.mDivTable.divisions.get(did);
    	int pdid;
		DivisionItem copyItem;

    	if (dItem == null)
    		return null;

    	divHierarchy = new ArrayList<DivisionItem>();
    	copyItem = new DivisionItem(dItem);
    	copyItem.setType(ContactItem.ItemType.CUR_DIVISION);
    	divHierarchy.add(copyItem);
    	pdid = copyItem.getPDID();
    	
    	// Walks up through parents, inserting each copy at the front, so did 30 under 20 under 10
    	// under 0 gives [10, 20, 30]. The loop is capped at the table size so a parent cycle
    	// cannot run forever; a missing ancestor returns null, and hitting the cap returns the
    	// list built so far.
    	if (pdid != 0) {
			int i, numOfElements = this.mDivTable.divisions.size();
			for (i = 0; i < numOfElements; i++) {
				dItem = this.mDivTable.divisions.get(pdid);
				if (dItem == null)
					return null;
				copyItem = new DivisionItem(dItem);
		    	copyItem.setType(ContactItem.ItemType.CUR_DIVISION);
				divHierarchy.add(0, copyItem);

	        	pdid = copyItem.getPDID();
				if (pdid == 0)
					break;
			}
    	}
    	
    	return divHierarchy;
	}
    
    public String getDivisionName(int did) {
		// Division id 0 stands for the org root; negative ids and unknown ids give null.
		if (did == 0)
    		return getOrgName();
		
		if (did > 0 && this.mDivTable != null && this.mDivTable.divisions != null) {
			DivisionItem dItem = this.mDivTable.divisions.get(did);
			if (dItem != null)
				return dItem.getName();
		}
		
		return null;
	}
    
    public int getDivisionNumOfChildNodes(int did) {
		if (did > 0 && this.mDivTable != null && this.mDivTable.divisions != null) {
			DivisionItem dItem = this.mDivTable.divisions.get(did);
			if (dItem != null)
				return dItem.getNumOfChildNodes();
		}
		return 0;
    }
    
    public String getDivisionPath(int did) {
    	if (this.mDivTable == null)
    		return null;
    	
    	// An id not in the table, including 0, is reported as the unknown-division text rather
    	// than null.
    	DivisionItem parentDivision = this.mDivTable.divisions.get(did);
    	
    	if (parentDivision == null) {
    		return mContext.getResources().getString(R.string.text_unknown_division);
    	}
    	
    	String divisionFullPath = new String(parentDivision.getName());
    	int pdid = parentDivision.getPDID();
    	if (pdid != 0) {
    		int i, 
    			numOfElements = this.mDivTable.divisions.size();
	    	// Prepends each ancestor with " / " until a parent id of 0, giving e.g. "HQ / Sales /
	    	// East"; a missing ancestor turns the whole result into the unknown-division text, and
	    	// the loop is capped at the table size.
	    	for (i = 0; i < numOfElements; i++) {
	    		parentDivision = this.mDivTable.divisions.get(pdid);
	    		if (parentDivision == null)
	    			return mContext.getResources().getString(R.string.text_unknown_division);
	    		divisionFullPath = parentDivision.getName() + " / " + divisionFullPath;
	    		pdid = parentDivision.getPDID();
				if (pdid == 0)
					break;
	    	}
    	}
    	
    	return divisionFullPath;

    }
	
	public DivisionItem getFavDivItem(int did) {
		synchronized (this.mOrgDBHelper) {
			return this.mOrgDBHelper.getFavDivItem(did);
		}
	}
	
	public ArrayList<DivisionItem> getFavDivItems() {
		synchronized (this.mOrgDBHelper) {
			return this.mOrgDBHelper.getFavDivItems();
		}
	}
	
	public String getOrgName() {
		// Note that a loaded Org whose name was not found returns null, not "root".
		return (this.mOrg == null) ? "root" : this.mOrg.name;
	}
	
	public String getRankName(int rid) {
		// Rank id 0 and negative ids give null.
		if (rid > 0 && this.mRankTable != null && this.mRankTable.ranks != null)
			return this.mRankTable.ranks.get(rid);
		
		return null;
	}
	
	public OrgDBHelper.CNL getRootCNLFromCache(int type) {
		return getCNLFromCache(type, 0);
	}
	
	public boolean hasDivsionTalble() {
		return this.mHasDivTable;
	}
	
	public boolean hasFavDivItem(int did) {
		synchronized (this.mOrgDBHelper) {
			return this.mOrgDBHelper.hasFavDivItem(did);
		}
	}
	
	public boolean hasJGroupTalble() {
		return this.mHasJGroupTable;
	}
	
	public void loadJGroupInfoFromCache() {
		synchronized (this.mOrgCacheLock) {
			byte[] table = null;
			
			try {
				File tableFile = new File(this.mJGroupTblSKVFilePathName);
				// The buffer is sized by available() and filled by a single read; any exception is
				// swallowed and leaves table null, which createJGroupTable turns into an empty
				// table.
				if (tableFile.exists()) {
					FileInputStream fis = new FileInputStream(tableFile);
					table = new byte[fis.available()];
					fis.read(table, 0, fis.available());
					fis.close();
				}
			} catch (Exception e) {}

			// The version comes from the user config metadata, not from the file, so it is what
			// requestJGroup will send.
			this.mJGroupTable = this.createJGroupTable(
				mCfgHandler.getConfigUInt32(SnailPhoneEngine.ConfigType.User, "metadata", "jgroup_tbl_version.ui32"), 
				table
				);
		}
	}
	
	public void loadOrgInfoFromCache() {
		synchronized (this.mOrgCacheLock) {
			byte[] org = null, divTable = null, rankTable = null;
			
			// All three reads share one try block: an exception on one file skips the remaining
			// files, which are then built as empty tables.
			try {
				File orgFile = new File(this.mOrgSKVFilePathName);
				if (orgFile.exists()) {
					FileInputStream fis = new FileInputStream(orgFile);
					org = new byte[fis.available()];
					fis.read(org, 0, fis.available());
					fis.close();
				}
				File divTblFile = new File(this.mDivTblSKVFilePathName);
				if (divTblFile.exists()) {
					FileInputStream fis = new FileInputStream(divTblFile);
					divTable = new byte[fis.available()];
					fis.read(divTable, 0, fis.available());
					fis.close();
				}
				File rankTablFile = new File(this.mRankTblSKVFilePathName);
				if (rankTablFile.exists()) {
					FileInputStream fis = new FileInputStream(rankTablFile);
					rankTable = new byte[fis.available()];
					fis.read(rankTable, 0, fis.available());
					fis.close();
				}
			} catch (Exception e) {
				Log.e(LOGTAG, "[OrgDBAccessor loadOrgInfoFromCache] failed to read files. ("+e.toString()+")");
			}

			this.mOrg = this.createOrg(
				mCfgHandler.getConfigUInt32(SnailPhoneEngine.ConfigType.User, "metadata", "org_version.ui32"), 
				org
				);
			
			// Replaces mDivTable and mHasDivTable, so a reply callback running at the same time
			// may see either the old or the new table.
			this.mDivTable = this.createDivisionTable(
				mCfgHandler.getConfigUInt32(SnailPhoneEngine.ConfigType.User, "metadata", "div_tbl_version.ui32"), 
				divTable
				);
			
			this.mRankTable = this.createRankTable(
				mCfgHandler.getConfigUInt32(SnailPhoneEngine.ConfigType.User, "metadata", "rank_tbl_version.ui32"), 
				rankTable
				);
		}
	}
	
	public DivisionItem makeMyDivItem() {
		// The name falls back from the division table to the name stored on the user's own person
		// record, then to the unknown-division text.
		int myDID = SnailPhoneManager.getInstance().config.getMyPerson().getDID();
		String myDivName = getDivisionName(myDID);
		if (myDivName == null)
			myDivName = SnailPhoneManager.getInstance().config.getMyPerson().getDivName();
		boolean isUnknown = false;
		if (myDivName == null) {
			myDivName = mContext.getResources().getString(R.string.text_unknown_division);
			isUnknown = true;
		}
		// Parent id 0 and depth -1 mark this as a standalone entry rather than a node placed in
		// the tree.
		DivisionItem myDivItem = new DivisionItem(myDivName, myDID, 0, getDivisionNumOfChildNodes(myDID), -1);
		myDivItem.setType(ContactItem.ItemType.MY_DIVISION);
		myDivItem.setUnknown(isUnknown);
		myDivItem.setFavorite(false);
		return myDivItem;
	}
	
	public DivisionItem makeRootDivItem(int myVersion) {
		// Division id 0 with parent -1 is the org root; version is the caller's stored list
		// version.
		DivisionItem divItem = new DivisionItem(
			getOrgName(),
			0,
			-1,
			0,
			0);
        divItem.setType(ContactItem.ItemType.CUR_DIVISION);
        divItem.setVersion(myVersion);
        divItem.setFavorite(false);
        
        return divItem;
	}
	
	// Reloads the org info from the cache and notifies the subscribers.
	public void notifyOrgInfoUpdated() {
		this.loadOrgInfoFromCache();
		this.broadcastEvent(OrgDBEventID.ORG_INFO_OR_ROOT_CNL_UPDATED, 0, 0, 0, 0, null);
	}
	
	@Override
	public void onGetOrgChildNodeListFailure(
		long tid,
		int did,
		int extra,
		SnailPhoneEngine.ErrorType errorType,
		SnailPhoneEngine.ReasonType reasonType,
		String errorMsg) {
		// Aborted replies, such as those from cancelAllRequests, produce no event.
		if (reasonType == SnailPhoneEngine.ReasonType.Aborted)
			return;
		
		int reqOwnerID = getReqOwnerID(tid);
		int groupID = getDID(tid);
		int position = getPos(tid);

		// Only the sign check can fail, since groupID is an int; a negative decoded id drops the
		// reply with no event.
		if (!(groupID >= 0L && groupID <= Integer.MAX_VALUE))
			return;
		
		this.broadcastEvent(OrgDBEventID.REQUEST_CHILD_NODE_LIST_FAILURE, reqOwnerID, groupID, position, reasonType.value(), null);
	}

	@Override
	public void onGetOrgChildNodeListSuccess(
		long tid,
		int did,
		int startPos,
		int ver,
		int ver2,
		byte[] cnl) {
		int reqOwnerID = getReqOwnerID(tid);
		int groupID = getDID(tid);
		int position = getPos(tid);
		int changed = 0;

		if (!(groupID >= 0L && groupID <= Integer.MAX_VALUE))
			return;
		
		// Differing versions mean fresh content, which is cached under the did passed by the
		// engine and flagged in arg4; equal versions leave the cache untouched.
		if (ver != ver2) {
			this.storeCNLToCache(0, did, ver2, cnl);
			changed = 1;
		}
		
		// The listener gets the list as a CNL object even when unchanged, keyed by the group id
		// decoded from the tid.
		this.broadcastEvent(OrgDBEventID.REQUEST_CHILD_NODE_LIST_DONE, reqOwnerID, groupID, position, changed, new OrgDBHelper.CNL(0, groupID, ver2, cnl));
	}
	
	@Override
	public void onGetOrgDivisionAndRankTableFailure(
		SnailPhoneEngine.ErrorType errorType,
		SnailPhoneEngine.ReasonType reasonType,
		String errorMsg) {
		if (reasonType == SnailPhoneEngine.ReasonType.Aborted)
			return;
		
		this.broadcastEvent(OrgDBEventID.REQUEST_DIV_AND_RANK_TABLE_FAILURE, 0, 0, 0, reasonType.value(), null);
	}
	
	@Override
	public void onGetOrgDivisionAndRankTableSuccess(
		int ver, 
		byte[] div, 
		int ver2, 
		byte[] rank) {
		boolean changed = false;
		
		// A null div means no new bytes, so mNewDivTable keeps the copy requestDivAndRankTable
		// staged; bytes are written to cache only after they parse.
		if (div != null) {
			this.mNewDivTable = this.createDivisionTable(ver, div);
			if (this.mNewDivTable == null) {
				this.broadcastEvent(OrgDBEventID.REQUEST_DIV_AND_RANK_TABLE_FAILURE, 0, 0, 0, 0, null);
				return;
			}

			this.storeDivTableToCache(div);
		}
		
		if (rank != null) {
			this.mNewRankTable = this.createRankTable(ver2, rank);
			if (this.mNewRankTable == null) {
				this.broadcastEvent(OrgDBEventID.REQUEST_DIV_AND_RANK_TABLE_FAILURE, 0, 0, 0, 0, null);
				return;
			}

			this.storeRankTableToCache(rank);
		}
		
		// Both tables are swapped together when either version differs, or whenever a current
		// table is missing; otherwise the DONE event reports no change.
		if (this.mDivTable != null && this.mRankTable != null) {
			if (this.mDivTable.version != this.mNewDivTable.version
				|| this.mRankTable.version != this.mNewRankTable.version) {
				this.mDivTable = this.mNewDivTable;
				this.mRankTable = this.mNewRankTable;
				changed = true;
			}
		} else {
			this.mDivTable = this.mNewDivTable;
			this.mRankTable = this.mNewRankTable;
			changed = true;
		}
		
		this.broadcastEvent(
			OrgDBEventID.REQUEST_DIV_AND_RANK_TABLE_DONE, 
			0, 
			0, 
			0, 
			changed ? 1 : 0,
			null
			);
	}
	
	@Override
	public void onGetOrgJGroupChildNodeListFailure(
		long tid,
		int did,
		int extra,
		SnailPhoneEngine.ErrorType errorType,
		SnailPhoneEngine.ReasonType reasonType,
		String errorMsg) {
		if (reasonType == SnailPhoneEngine.ReasonType.Aborted)
			return;
		
		int reqOwnerID = getReqOwnerID(tid);
		int groupID = getDID(tid);
		int position = getPos(tid);

		if (!(groupID >= 0L && groupID <= Integer.MAX_VALUE))
			return;
		
		this.broadcastEvent(OrgDBEventID.REQUEST_JGROUP_CHILD_NODE_LIST_FAILURE, reqOwnerID, groupID, position, reasonType.value(), null);
	}

	@Override
	public void onGetOrgJGroupChildNodeListSuccess(
		long tid,
		int did,
		int startPos,
		int ver,
		int ver2,
		byte[] cnl) {
		int reqOwnerID = getReqOwnerID(tid);
		int groupID = getDID(tid);
		int position = getPos(tid);
		int changed = 0;

		if (!(groupID >= 0L && groupID <= Integer.MAX_VALUE))
			return;
		
		// Same as the org child list, but cached under type 1.
		if (ver != ver2) {
			this.storeCNLToCache(1, did, ver2, cnl);
			changed = 1;
		}
		
		this.broadcastEvent(OrgDBEventID.REQUEST_JGROUP_CHILD_NODE_LIST_DONE, reqOwnerID, groupID, position, changed, new OrgDBHelper.CNL(1, groupID, ver2, cnl));
	}

	@Override
	public void onGetOrgJGroupTableFailure(
		SnailPhoneEngine.ErrorType errorType,
		SnailPhoneEngine.ReasonType reasonType,
		String errorMsg) {
		if (reasonType == SnailPhoneEngine.ReasonType.Aborted)
			return;
		
		this.broadcastEvent(OrgDBEventID.REQUEST_JGROUP_TABLE_FAILURE, 0, 0, 0, reasonType.value(), null);
	}
	
	@Override
	public void onGetOrgJGroupTableSuccess(
		int ver, 
		byte[] jgroupTable) {
		boolean changed = false;
		
		// A null reply keeps the table staged by requestJGroup; parsed bytes are written straight
		// to the jgroup cache file.
		if (jgroupTable != null) {
			this.mNewJGroupTable = this.createJGroupTable(ver, jgroupTable);
			if (this.mNewJGroupTable == null) {
				this.broadcastEvent(OrgDBEventID.REQUEST_JGROUP_TABLE_FAILURE, 0, 0, 0, 0, null);
				return;
			}

			SynapseUtils.storeBytesToFile(this.mJGroupTblSKVFilePathName, jgroupTable);
		}
		
		// A version change, or no previous table, swaps the table in and sets the changed flag in
		// arg4.
		if (this.mJGroupTable == null) {
			this.mJGroupTable = this.mNewJGroupTable;
			changed = true;
		} else {
			if (this.mJGroupTable.version != this.mNewJGroupTable.version) {
				this.mJGroupTable = this.mNewJGroupTable;
				changed = true;
			}
		}
		
		this.broadcastEvent(
			OrgDBEventID.REQUEST_JGROUP_TABLE_DONE, 
			0, 
			0, 
			0, 
			changed ? 1 : 0,
			null
			);
	}

	@Override
	public void onGetOrgTableFailure(
		SnailPhoneEngine.ErrorType errorType, 
		SnailPhoneEngine.ReasonType reasonType,
		String errorMsg) {
		if (reasonType == SnailPhoneEngine.ReasonType.Aborted)
			return;
		
		this.broadcastEvent(OrgDBEventID.REQUEST_ORG_TABLE_FAILURE, 0, 0, 0, reasonType.value(), null);
	}
	
	@Override
	public void onGetOrgTableSuccess(
		int ver, 
		byte[] orgTable) {
		boolean changed = false;
		
		// The parsed bytes are written to the org table cache file only after they parse.
		if (orgTable != null) {
			this.mNewOrgTable = this.createOrgTable(ver, orgTable);
			if (this.mNewOrgTable == null) {
				this.broadcastEvent(OrgDBEventID.REQUEST_ORG_TABLE_FAILURE, 0, 0, 0, 0, null);
				return;
			}

			SynapseUtils.storeBytesToFile(this.mOrgTblSKVFilePathName, orgTable);
		}
		
		if (this.mOrgTable == null) {
			this.mOrgTable = this.mNewOrgTable;
			changed = true;
		} else {
			if (this.mOrgTable.version != this.mNewOrgTable.version) {
				this.mOrgTable = this.mNewOrgTable;
				changed = true;
			}
		}
		
		this.broadcastEvent(
			OrgDBEventID.REQUEST_ORG_TABLE_DONE, 
			0, 
			0, 
			0, 
			changed ? 1 : 0,
			null
			);
	}
	
	@Override
	public void onSearchFailure(
		long tid, 
		int numOfResults,
		SnailPhoneEngine.ErrorType errorType, 
		SnailPhoneEngine.ReasonType reasonType,
		String errorMsg) {
		// The upper 32 bits of tid go out as arg1 and the lower 32 bits as arg2; requestSearch
		// packs reqOwnerID in the upper half and searchSessionID in the lower.
		int searchSessionID = (int)(tid >> 32);
		int searchOption = (int)tid;

		this.broadcastEvent(
			OrgDBEventID.REQUEST_SEARCH_FAILURE, 
			searchSessionID, 
			searchOption, 
			0, 
			reasonType.value(), 
			null
			);
	}
	
	@Override
	public void onSearchSuccess(
		long tid, 
		int searchResultCode, 
		byte[] data) {
		int searchSessionID = (int)(tid >> 32);
		int searchOption = (int)tid;

		this.broadcastEvent(
			OrgDBEventID.REQUEST_SEARCH_DONE, 
			searchSessionID, 
			searchOption, 
			0, 
			searchResultCode, 
			data
			);
	}

	public boolean requestChildNodeList(int reqOwnerID, int did, int startPos, int endPos, int ver) {
		// startPos travels inside the tid's 14-bit position field, so it must be at most 0x3FFF;
		// endPos and ver are sent separately. True only means the request was sent; the result
		// comes through onGetOrgChildNodeList*.
		long tid = makeTID(reqOwnerID, did, startPos, 0);

		return !this.mUAMHandler.manager.engine.uamGetOrgChildNodeList(
				tid, 
				endPos, 
				ver
				).isFail();
	}
	
	public boolean requestDivAndRankTable() {
		// Loading first means the versions sent are those of the cached files, and staging the
		// current tables lets a reply without bytes keep them.
		this.loadOrgInfoFromCache();
		
		this.mNewDivTable = this.mDivTable;
		this.mNewRankTable = this.mRankTable;
		
		return !this.mUAMHandler.manager.engine.uamGetOrgDivisionAndRankTable(
				mDivTable == null ? 0 : this.mDivTable.version, 
				this.mRankTable == null ? 0 : this.mRankTable.version
				).isFail();
	}

	public boolean requestJGroup() {
		this.loadJGroupInfoFromCache();
		
		// Staged so a reply with no bytes leaves mJGroupTable unchanged.
		this.mNewJGroupTable = this.mJGroupTable;
		
		return !this.mUAMHandler.manager.engine.uamGetOrgJGroupTable(
				this.mJGroupTable == null ? 0 : this.mJGroupTable.version
				).isFail();
	}

	public boolean requestJGroupChildNodeList(int reqOwnerID, int did, int startPos, int endPos, int ver) {
		long tid = makeTID(reqOwnerID, did, startPos, 0);

		return !this.mUAMHandler.manager.engine.uamGetOrgJGroupChildNodeList(
				tid,
				endPos,
				ver
				).isFail();
	}

	public boolean requestSearch(
		int reqOwnerID, 
		int searchSessionID, 
		int searchOption, 
		String keyword) {
		if (searchOption == 1) {
			// With a local division table the search is answered by DivisionFilter, whose results
			// come later through REQUEST_SEARCH_DONE; this method returns true before they arrive.
			if (hasDivsionTalble()) {
				DivisionFilter filter = new DivisionFilter();
				filter.setReqOwnerID(reqOwnerID);
				filter.filter(keyword);
			} else {
				// Example: reqOwnerID 5 and searchSessionID 7 give the key 0x0000000500000007.
				long requestKey = ((long)reqOwnerID << 32) | searchSessionID;
		    	if (this.mUAMHandler.manager.engine.uamSearch(
		    			1,
		    			requestKey,
		    			SnailPhoneEngine.SearchType.Division,
		    			keyword,
		    			0
		    		).isFail()) 
		    		return false;
			}
		} else {
			SnailPhoneEngine.SearchType searchType;
			// 2 searches email addresses, 3 duty, 4 number, and any other value, such as 0,
			// searches names.
			switch (searchOption) {
			case 3:
				searchType = SnailPhoneEngine.SearchType.Duty;
				break;
			case 2:
				searchType = SnailPhoneEngine.SearchType.EmailAddr;
				break;
			case 4:
				searchType = SnailPhoneEngine.SearchType.Number;
				break;
			default:
				searchType = SnailPhoneEngine.SearchType.Name;
				break;
			}
			
			long requestKey = ((long)reqOwnerID << 32) | searchSessionID;
	    	if (this.mUAMHandler.manager.engine.uamSearch(
	    			1,
	    			requestKey,
	    			searchType,
	    			keyword,
	    			0
	    		).isFail()) 
	    		return false;
		}
    	
    	return true;
	}

    public void setOwner(String owner) {
    	this.mOrgDBHelper.setOwner(owner);
    }
    
    public void storeCNLToCache(int type, int parentDID, int version, byte[] cnl) {
		synchronized (this.mOrgDBHelper) {
			// Upsert keyed by type and parent division id: a new pair is added, an existing record
			// is updated in place.
			OrgDBHelper.CNL db_cnl = this.mOrgDBHelper.getCNL(type, parentDID);
			if (db_cnl == null) {
				db_cnl = new OrgDBHelper.CNL(type, parentDID, version, cnl);
				this.mOrgDBHelper.addCNL(db_cnl);
			} else {
				db_cnl.type = type;
				db_cnl.ver = version;
				db_cnl.doc = cnl;
				this.mOrgDBHelper.updateCNL(db_cnl);
			}
		}
	}
	
	public boolean storeDivTableToCache(byte[] divTable) {
		synchronized (this.mOrgCacheLock) {
			return SynapseUtils.storeBytesToFile(this.mDivTblSKVFilePathName, divTable);
		}
	}
	
	public boolean storeJGroupTableToCache(byte[] jgroupTable) {
		synchronized (this.mOrgCacheLock) {
			return SynapseUtils.storeBytesToFile(this.mJGroupTblSKVFilePathName, jgroupTable);
		}
	}

	public boolean storeOrgTableToCache(byte[] orgTable) {
		synchronized (this.mOrgCacheLock) {
			return SynapseUtils.storeBytesToFile(this.mOrgTblSKVFilePathName, orgTable);
		}
	}
	
	public boolean storeOrgToCache(byte[] org) {
		synchronized (this.mOrgCacheLock) {
			return SynapseUtils.storeBytesToFile(this.mOrgSKVFilePathName, org);
		}
	}
	
	public boolean storeRankTableToCache(byte[] rankTable) {
		synchronized (this.mOrgCacheLock) {
			return SynapseUtils.storeBytesToFile(this.mRankTblSKVFilePathName, rankTable);
		}
	}
	
	public void storeRootCNLToCache(int type, int version, byte[] cnl) {
		this.storeCNLToCache(type, 0, version, cnl);
	}
	
	public class DivisionFilter extends Filter {
		
		private int mReqOwnerID;

		private DivisionFilter() {}

		@Override
		public FilterResults performFiltering(CharSequence constraint) {
			// Runs on the Filter's worker thread and reads mDivTable without the cache lock.
			final Locale loc = Locale.getDefault();
			FilterResults filterResults = new FilterResults();
			// Both the keyword and each item's choseong and name are lowercased in the default
			// locale, so matching ignores case; an empty keyword gives no results.
			String keyword = constraint.toString().toLowerCase(loc);
			int i, keywordLen = keyword.length(); 
			
			if (keywordLen > 0 && mDivTable != null && mDivTable.divisions != null) {
				int numOfElements = mDivTable.divisions.size();
				if (numOfElements > 0) {
					String upperCaseKeyword = keyword.toLowerCase(loc);
					final ArrayList<ContactItem> 
						list = new ArrayList<ContactItem>();
					
					for (i = 0; i < numOfElements; i++) {
						DivisionItem dItem = mDivTable.divisions.valueAt(i);
						if (dItem.getChoseong().toLowerCase(loc).contains(upperCaseKeyword)) {
							list.add(dItem);
						} else if (dItem.getName().toLowerCase(loc).contains(upperCaseKeyword)) {
							list.add(dItem);
						}
					}
					filterResults.values = list;
					filterResults.count = list.size();	
					return filterResults;
				}
			}

			filterResults.values = null;
			filterResults.count = 0;
			return filterResults;
		}

		@Override
		public void publishResults(CharSequence constraint, FilterResults results) {
			// Called back after performFiltering; the matched list goes out as obj with
			// mReqOwnerID in arg1 and fixed values in the other slots, and values is null when
			// nothing could be searched.
			broadcastEvent(
				OrgDBEventID.REQUEST_SEARCH_DONE, 
				mReqOwnerID, 
				2098462720, 
				1, 
				0, 
				results.values
				);
		}

		public void setReqOwnerID(int reqOwnerID) {
			this.mReqOwnerID = reqOwnerID;
		}

	}
	
	public void subscribe(CallbackListener subscriber) {
		synchronized (this.mListeners) {
			if (subscriber != null) {
				// Duplicate subscriptions are ignored, and null is ignored.
				if (!this.mListeners.contains(subscriber)) {
					this.mListeners.add(subscriber);
				}
				Log.i(LOGTAG, "[OrgDBAccessor subscribe] (count: "+this.mListeners.size()+")");
			}
		}
	}

	public void unsubscribe(CallbackListener subscriber) {
		synchronized (this.mListeners) {
			if (subscriber != null) {
				if (this.mListeners.contains(subscriber)) {
					this.mListeners.remove(subscriber);
				}
				Log.i(LOGTAG, "[OrgDBAccessor unsubscribe] (count: "+this.mListeners.size()+")");
			}
		}
	}
}
