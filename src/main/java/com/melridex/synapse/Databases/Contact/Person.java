/*
 * Holds a contact's profile as a PersonItem plus four extra text fields: duty, company name,
 * homepage and address. arrayData turns the profile into an ordered list of single-entry maps for
 * display, skipping empty values and looking up division and rank names in the organisation
 * database when only numeric IDs are known. getProfileSKV writes part of the profile into an SKV
 * document under the "up" section. setProfile and setProfileWithSKVParser read such a document
 * back, replacing missing keys with empty strings or zero. copyTo, personEquals and profileEquals
 * extend the base class's copy and comparison to cover the extra fields.
 */
package com.melridex.synapse.Databases.Contact;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melridex.neutron.android.SKVParser;
import com.melridex.neutron.android.SKVWriter;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.audio.SnailPhoneManager;

public class Person extends PersonItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String LOGTAG = "Person";
	
	/**
	 * Extra profile fields that PersonItem does not hold, read from SKV keys dt, cn, hp and ar;
	 * most constructors start them as empty strings.
	 */
	private String mDuty;
	private String mCompanyName;
	private String mHomepage;
	private String mAddress;

	public Person()
	{
		super();
		mDuty = "";
		mCompanyName = "";
		mHomepage = "";
		mAddress = "";
	}
	
	/**
	 * Duty and the large photo image are not among the base constructor's arguments, so they are
	 * set here after super returns; company name, homepage and address always start empty.
	 */
	public Person(int localDBID, int cacheDBID, String emailAddr, String objectId, String domain, int port, int profileVersion, String name, int did, String divName, int rid, String rankName, String duty, String jobTitle, String workType, String statusMsg, int photoVersion, byte[] photoSmallImage, byte[] photoLargeImage, int objectsVersion, ArrayList<String> objectArray, int cnlType, ArrayList<CNumber> cNumberArray, String group, boolean favorite)
	{
		super(localDBID, cacheDBID, emailAddr, objectId, domain, port, profileVersion, name, did, divName, rid, rankName, jobTitle, workType, statusMsg, photoVersion, photoSmallImage, objectsVersion, objectArray, cnlType, cNumberArray, group, favorite);
		
		mPhoto.setLargeImage(photoLargeImage);
		
		mDuty = duty;
		mCompanyName = "";
		mHomepage = "";
		mAddress = "";
	}

	public Person(PersonItem personItem)
	{
		super(personItem);
		
		mDuty = "";
		mCompanyName = "";
		mHomepage = "";
		mAddress = "";
	}

	public Person(Person person)
	{
		super (person);
		
		mDuty = person.getDuty();
		mCompanyName = person.getCompanyName();
		mHomepage = person.getHomepage();
		mAddress = person.getAddress();
	}

			
	/**
	 * Builds a minimal contact from an address alone. A non-null objectId becomes a one-element
	 * object list and increments the objects version from whatever this() left it at; a null
	 * objectId forces that version to 0.
	 */
	public Person(String emailAddr, String objectId, String domain, int port)
	{
		this();
		
		mEmailAddr = emailAddr;
		if (objectId != null) {
			mObjectArray = new ArrayList<String>();
			mObjectArray.add(objectId);
			mObjectsVersion++;
		} else
			mObjectsVersion = 0;
		
		mDomain = domain;
		mPort = port;
	}

	/**
	 * Returns one single-key map per shown field, in a fixed order: email, object IDs, domain,
	 * each CNumber, division, rank, job title, duty, work type, company, homepage, address and
	 * group. A null or empty value adds no row, so the result can be an empty list.
	 */
	public ArrayList<Map<String,Object>> arrayData(Context context) {
		String divName = null, rankName = null;
		
		ArrayList<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
		
		// The email row is shown only while the lock is null or "0"; setProfileWithSKVParser
		// stores "0" when the document has no e_lock key.
		if (mEmailLock == null || mEmailLock.equals("0")) {
			if (null != mEmailAddr && mEmailAddr.length() > 0) {
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("emailAddr", mEmailAddr);
				data.add(map);		
			}
		}
		
		// Object IDs are joined into one row only when the app configuration allows it; for
		// example ["a", "b"] becomes "a, b".
		if (SnailPhoneManager.getInstance().config.parserHolder.isObjectIdShown()) {
			if (null != mObjectArray && mObjectArray.size() > 0) {
				StringBuilder builder = new StringBuilder();
				builder.append(mObjectArray.get(0));
				for (int i=1; i<mObjectArray.size(); i++)
					builder.append(", " + mObjectArray.get(i));
				
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("objid", builder.toString());
				data.add(map);
			}
		}
		
		// domain
		if (null != mDomain && mDomain.length() > 0) {
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("domain", mDomain);
			data.add(map);
		}
		
		// cnumber list
		if (null != mCNumberArray && mCNumberArray.size() > 0)
		{
			for (CNumber cnumber: mCNumberArray) {
				Map<String,Object> map = new HashMap<String,Object>();
				// Each number gets its own map keyed by its type string, so two numbers of the
				// same type give two rows instead of one overwriting the other.
				map.put(cnumber.type, cnumber);
				data.add(map);
			}
		}
		
		// A stored division name takes precedence. Otherwise, only for CNL type 0 with a DID other
		// than -1, the name is looked up. If the lookup gives null, no row is added.
		if (null != mDivName && mDivName.length() > 0)
			divName = mDivName;
		else if (getCNLType() == 0 && mDID != -1) {
			divName = SynapseService.getInstance().getOrgDBAccessor().getDivisionName(mDID);
		}
		
		if (null != divName) {
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("did", divName);
			data.add(map);
		}
		
		// The rank row appears only for CNL type 0, and it follows the same precedence: first the
		// stored name, then a lookup by RID unless RID is -1.
		if (getCNLType() == 0) {
			if (null != mRankName && mRankName.length() > 0)
				rankName = mRankName;
			else if (mRID != -1) {
				rankName = SynapseService.getInstance().getOrgDBAccessor().getRankName(mRID);
			}
			
			if (null != rankName) {
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("rid", rankName);
				data.add(map);
			}
		}
		
		if (null != mJobTitle && mJobTitle.length() != 0) {
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("jobTitle", mJobTitle);
			data.add(map);
		}
		
		if (null != mDuty && mDuty.length() != 0) {
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("duty", mDuty);
			data.add(map);
		}

		if (null != mWorkType && mWorkType.length() != 0) {
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("workType", mWorkType);
			data.add(map);
		}
		
		if (null != mCompanyName && mCompanyName.length() != 0) {
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("companyName", mCompanyName);
			data.add(map);			
		}
		
		if (null != mHomepage && mHomepage.length() != 0) {
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("homepage", mHomepage);
			data.add(map);			
		}
		
		if (null != mAddress && mAddress.length() != 0) {
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("address", mAddress);
			data.add(map);			
		}
		
		// group
		Map<String,Object> map = new HashMap<String,Object>();
		if (null != mGroup && mGroup.length() != 0) {
			map.put("group", mGroup);
			data.add(map);		
		}
		
		return data;
	}
	
	/**
	 * Runs the base copy first and then the four extra fields, all while holding this object's
	 * lock.
	 */
	public synchronized void copyTo(Person dest) {
		super.copyTo(dest);
		
		dest.setDuty(mDuty);
		dest.setCompanyName(mCompanyName);
		dest.setHomepage(mHomepage);
		dest.setAddress(mAddress);
	}

	public String getAddress() {
		return mAddress;
	}

	public String getCompanyName() {
		return mCompanyName;
	}

	public String getDuty() {
		return mDuty;
	}

	public String getHomepage() {
		return mHomepage;
	}
	
	/**
	 * Writes ten keys into the "up" section. The keys cn, hp, ar and e_lock, which
	 * setProfileWithSKVParser reads, are not written here.
	 */
	public byte[] getProfileSKV() {
		SKVWriter writer = new SKVWriter();
		
		writer.setString("up", "e", mEmailAddr);
		writer.setString("up", "n", mName);
		writer.setString("up", "sm", mStatusMsg);
		// The ID is written as decimal text. On reading, Long.valueOf(...).intValue() keeps only
		// the low 32 bits, so text such as 4294967295 reads back as -1.
		String did = Long.toString(SynapseUtils.getUnsignedInt(mDID));
		writer.setString("up", "di", did);
		writer.setString("up", "dn", mDivName);
		String rid = Long.toString(SynapseUtils.getUnsignedInt(mRID));
		writer.setString("up", "ri", rid);
		writer.setString("up", "rn", mRankName);
		writer.setString("up", "jt", mJobTitle);
		writer.setString("up", "dt", mDuty);
		writer.setString("up", "wt", mWorkType);
		// The document is taken out before destroy releases the writer.
		byte[] ret = writer.getDoc();
		
		writer.destroy();
		
		return ret;
	}

	public boolean personEquals(Person person)
	{
		// The extra fields are compared with equals on this object's values, so those values must
		// not be null here. A null value in the argument makes the result false.
		return super.personEquals(person) &&
			   mDuty.equals(person.getDuty()) &&
			   mCompanyName.equals(person.getCompanyName()) &&
			   mAddress.equals(person.getAddress()) &&
			   mHomepage.equals(person.getHomepage());
	}

	/**
	 * Logs every field at info level; work type is skipped when null, and each object ID and
	 * number is logged with its index.
	 */
	public void print()
	{
		Log.i(LOGTAG, "========= Person =========");
		Log.i(LOGTAG, "localDBID: " + mLocalDBID);
		Log.i(LOGTAG, "cacheDBID: " + mCacheDBID);
		Log.i(LOGTAG, "emailAddr: " + mEmailAddr);
		Log.i(LOGTAG, "emailLock: " + mEmailLock);
		Log.i(LOGTAG, "domain: " + mDomain);
		Log.i(LOGTAG, "port: " + mPort);
		Log.i(LOGTAG, "profileVersion: " + mVersion);
		Log.i(LOGTAG, "name: " + mName);
		Log.i(LOGTAG, "did: " + mDID);
		Log.i(LOGTAG, "div_name: " + mDivName);
		Log.i(LOGTAG, "rid: " + mRID);
		Log.i(LOGTAG, "rank_name: " + mRankName);
		Log.i(LOGTAG, "jobTitle: " + mJobTitle);
		if (mWorkType != null)
			Log.i(LOGTAG, "workType: " + mWorkType);
		Log.i(LOGTAG, "statusMsg: " + mStatusMsg);
		Log.i(LOGTAG, "photoVersion: " + mPhoto.getVersion());		
		Log.i(LOGTAG, "objectVersion: " + mObjectsVersion);
		
		if (mObjectArray != null)
			for (int i=0; i<mObjectArray.size(); i++)
				Log.i(LOGTAG, "objName[" + i + "]: " + mObjectArray.get(i));
		else
			Log.i(LOGTAG, "objName: null");
		
		if (mCNumberArray != null)
			for (int i=0; i<mCNumberArray.size(); i++) {
				CNumber item = mCNumberArray.get(i);
				Log.i(LOGTAG, "cnumber[" + i + "]: " + item.cnumber);
			}
		else
			Log.i(LOGTAG, "cnumber: null");
		
		Log.i(LOGTAG, "duty: " + mDuty);
		Log.i(LOGTAG, "company name: " + mCompanyName);
		Log.i(LOGTAG, "homepage: " + mHomepage);
		Log.i(LOGTAG, "address: " + mAddress);
		Log.i(LOGTAG, "group: " + mGroup);
		Log.i(LOGTAG, "favorite: " + mFavorite);
	}

	// Compares profile fields only; emailAddr and domain are not compared
	public boolean profileEquals(Person person)
	{
		// A null name on this object gives false. Division and rank names use TextUtils.equals, so
		// two nulls count as equal. Job title, duty and status message must be non-null on this
		// object. Company, homepage and address are not compared.
		return (mName != null) && 
			mName.equals(person.getName()) && mDID == person.getDID() &&
			TextUtils.equals(mDivName, person.getDivName()) && mRID == person.getRID() &&
			TextUtils.equals(mRankName, person.getRankName()) && mJobTitle.equals(person.getJobTitle()) &&
			mDuty.equals(person.getDuty()) && mStatusMsg.equals(person.getStatusMsg());
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public void setCompanyName(String companyName) {
		mCompanyName = companyName;
	}

	public void setDuty(String duty) {
		mDuty = duty;
	}

	public void setHomepage(String homepage) {
		mHomepage = homepage;
	}

	public void setProfile(byte[] doc) {
		// A null document is ignored; the parser is destroyed once its values have been applied.
		if (doc == null) return;
		
		SKVParser parser = new SKVParser(doc);
		setProfileWithSKVParser(parser);
		parser.destroy();
	}

	public void setProfileWithSKVParser(SKVParser parser) {
		if (parser == null) return;
		
		String email = parser.getString("up", "e");
		String emailLock = parser.getString("up", "e_lock");
		String name = parser.getString("up", "n");
		String statusMsg = parser.getString("up", "sm");
		String DID = parser.getString("up", "di");
		String divName = parser.getString("up", "dn");
		String RID = parser.getString("up", "ri");
		String rankName = parser.getString("up", "rn");
		String jobTitle = parser.getString("up", "jt");
		String duty = parser.getString("up", "dt");
		String workType = parser.getString("up", "wt");
		String cn = parser.getString("up", "cn");
		String hp = parser.getString("up", "hp");
		String addr = parser.getString("up", "ar");
		
		// Only the email is kept when its key is missing or empty. Every other field is
		// overwritten, so a document that lacks a key clears that field to "" or 0, and clears the
		// lock to "0".
		if (email != null && email.length() > 0)
			mEmailAddr = email;
		mEmailLock = (emailLock != null)? emailLock : "0";
		setName((name != null)? name : "");
		mStatusMsg = (statusMsg != null)? statusMsg : "";			
		// A missing ID becomes 0. ID text that is not a number makes Long.valueOf throw
		// NumberFormatException, which leaves the fields before this line already updated.
		mDID = (DID != null)? Long.valueOf(DID).intValue() : 0;
		mDivName = (divName != null)? divName : "";
		mRID = (RID != null)? Long.valueOf(RID).intValue() : 0;
		mRankName = (rankName != null)? rankName : "";
		mJobTitle = (jobTitle != null)? jobTitle : "";
		mDuty = (duty != null)? duty : "";
		mWorkType = (workType != null)? workType : "";
		mCompanyName = (cn != null)? cn : "";
		mHomepage = (hp != null)? hp : "";
		mAddress = (addr != null)? addr : "";
	}
}
