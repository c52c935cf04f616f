package com.melridex.synapse.Databases.Contact;

import com.melridex.neutron.android.SKVParser;
import com.melridex.neutron.android.SKVWriter;
import com.melridex.synapse.Databases.OrgDBAccessor;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 
 * 한 명의 사람을 나타내는 객체.
 */
public class PersonItem extends ContactItem
{
	/**
	 * A person entry holding organisation fields, status, photo, object names and phone numbers.
	 * Objects and numbers each carry their own version, which copyTo and personEquals compare.
	 */
	protected static final long serialVersionUID = 1L;
	
	protected String mRealm;
	protected String mEmailAddr;
	protected String mEmailLock;
	protected String mDomain;
	protected int mPort;
	protected int mDID; // 부서 코드
	protected String mDivName; // 부서 명
	protected int mRID; // 직위 코드
	protected String mRankName; // 직위 명
	protected String mJobTitle; // 직책
	protected String mStatusMsg; // 상태
	protected String mWorkType; // 근무 형태
	protected Photo mPhoto;
	protected int mObjectsVersion;
	protected ArrayList<String> mObjectArray; // 각 원소에는 Object Name 이 들어가있다.
	protected int mCNumbersVersion;
	protected ArrayList<CNumber> mCNumberArray;
	protected String mGroup;
	protected boolean mFavorite;
	protected int mStatusID;
	protected long mDevContactID; // 단말기 전화번호부에 저장된 주소록의 ID
	protected String mLookupKey; // 안드로이드 단말기 전화번호부에 저장된 주소록의 Lookup Key
	protected String mRawID; // 안드로이드 단말기에 저장된 주소록에 대한 Raw ID
	
	final public static int STATUS_ID_ON = 0;
	final public static int STATUS_ID_ON_RATE_1 = 1;
	final public static int STATUS_ID_ON_RATE_2 = 2;
	final public static int STATUS_ID_ON_RATE_3 = 3;
	final public static int STATUS_ID_ON_RATE_4 = 4;
	final public static int STATUS_ID_ON_RATE_5 = 5;
	final public static int STATUS_ID_ON_RATE_6 = 6;
	final public static int STATUS_ID_ON_RATE_7 = 7;
	final public static int STATUS_ID_ON_RATE_8 = 8;
	final public static int STATUS_ID_ON_RATE_9 = 9;
	final public static int STATUS_ID_UAT = 10;
	final public static int STATUS_ID_OFF = 11;
	
	final public static String STATUS_STRING_ON = "on";
	final public static String STATUS_STRING_UAT = "uat";
	final public static String STATUS_STRING_OFF = "off";
	
	/**
	 * Negative sentinels for mDevContactID. Real device contact IDs are zero or above.
	 */
	final public static long ID_INVALID = -1; // 고유값 할당도 안된 상태를 의미
	final public static long ID_NOT_STORED = -2; // 단말기 전화번호부에 저장되지 않은 주소록을 의미(내선 전화번호부)
	
	// Dev Contact 인지 판별
	public boolean isDevContact()
	{
		if(mDevContactID != -1 || mDevContactID == -2)
			return true;
		else
			return false;
	}
	
	// 단말 전화번호부에 저장되어 있는 Dev Contact 인지 판별
	public boolean isStoredDevContact()
	{
		// Only real device IDs are zero or above. ID_INVALID (-1) and ID_NOT_STORED (-2) both fail
		// this test.
		if(mDevContactID >= 0)
			return true;
		else
			return false;
	}
	
	// Local DB에 저장되어 있는지 판별
	public boolean isStoredInLocalDB()
	{
		// A local DB ID of -1 means the item has no local DB row.
		if(mLocalDBID != -1)
			return true;
		else
			return false;
	}

	/**
	 * Key looked up inside each object section to find that object's status.
	 */
	final String SKV_OBJECTS_SECTION_OBJECT_NAME_KEY_STATUS = "status";
	
	/**
	 * 서버의 상태 문자열("on", "on_N", "uat", 그 외)을 상태 ID 값으로 변환한다.
	 */
	static public final int transToStatisID(String serverStatusValue)
	{
		int statusID = 0;
		
		// The "on" test runs before the "uat" test. Any value containing "on" is parsed as an on
		// status. Anything matching neither test, including null-free unknown strings, becomes
		// STATUS_ID_OFF.
		if(serverStatusValue.contains(STATUS_STRING_ON) == true)
		{
			// "on" alone gives STATUS_ID_ON (0) and "on_3" gives 3. Three or more parts, such as
			// "on_3_x", leave statusID at 0. A non-numeric suffix such as "on_x" makes
			// Integer.valueOf throw NumberFormatException.
			String stringSplitValue[] = serverStatusValue.split("_"); 
			
			if(stringSplitValue.length == 1)
				statusID = STATUS_ID_ON;
			else if(stringSplitValue.length == 2)
				statusID = Integer.valueOf(stringSplitValue[1]);
		}
		else if(serverStatusValue.contains(STATUS_STRING_UAT) == true)
			statusID = STATUS_ID_UAT;
		else
			statusID = STATUS_ID_OFF;
		
		return statusID;
	}
	
	/**
	 * One phone number entry. The fields map to the SKV keys "type", "title", "cnumber" and "ext".
	 * The type is one of the short codes below.
	 */
	public static class CNumber implements Serializable
	{
		public static final String TYPE_MOBILE = "mobi";
		public static final String TYPE_HOME = "home";
		public static final String TYPE_WORK = "work";
		public static final String TYPE_FAX = "fax";
		public static final String TYPE_PAGER = "page";
		public static final String TYPE_FIXED_EXT = "fext";
		public static final String TYPE_GENERAL = "gene";
		public static final String TYPE_LEGACY_MOBILE = "legm";
		public static final String TYPE_LEGACY_FIXED = "legf";

		protected static final long serialVersionUID = 1L;

		public String type = null;
		public String title = null;
		public String cnumber = null;
		public String extra = null;
	}
	
	public PersonItem()
	{
		super();
		mType = ItemType.PERSON;
		mEmailAddr = "";
		mEmailLock = "0";
		// The domain starts as null while the other strings start empty. domainEquals and
		// identityEquals handle null domains explicitly.
		mDomain = null;
		mPort = 0;
		mDID = 0;
		mDivName = "";
		mRID = 0;
		mRankName = "";
		mJobTitle = "";
		mStatusMsg = "";
		mWorkType = "";
		mPhoto = new Photo();
		mObjectsVersion = 0;
		mObjectArray = null;
		mCNumbersVersion = 0;
		mCNumberArray = null;
		mGroup = "";
		mFavorite = false;
		mStatusID = 0;
		// A new item starts with no device contact ID assigned.
		mDevContactID = ID_INVALID;
	}
	
	public PersonItem(
		int inLocalDBID, int inCacheDBID, String inEmailAddr, String inEmailLock, String inDomain, int inPort, 
		int inVersion, String inName, int inDID, String inDivName, int inRID, String inRankName, String inJobTitle,
		String inWorkType, String inStatusMsg, int inPhotoVersion, byte[] inPhotoSmall, int inObjectsVersion, ArrayList<String> inObjectArray, 
		int inCNumbersVersion, ArrayList<CNumber> inCNumberArray, String inGroup, boolean inFavorite)
	{
		super();
		mLocalDBID = inLocalDBID;
		mCacheDBID = inCacheDBID;
		mType = ItemType.PERSON;
		mEmailAddr = inEmailAddr;
		mEmailLock = inEmailLock;
		mDomain = inDomain;
		mPort = inPort;
		mVersion = inVersion;
		setName(inName);
		mDID = inDID;
		mDivName = inDivName;
		mRID = inRID;
		mRankName = inRankName;
		mJobTitle = inJobTitle;
		mWorkType = inWorkType;
		mStatusMsg = inStatusMsg;
		mPhoto = new Photo();
		mPhoto.setVersion(inPhotoVersion);
		mPhoto.setSmallImage(inPhotoSmall);
		mObjectsVersion = inObjectsVersion;
		mObjectArray = inObjectArray;
		mCNumbersVersion = inCNumbersVersion;
		mCNumberArray = inCNumberArray;
		mGroup = inGroup;
		mFavorite = inFavorite;
		mStatusID = 0;
		mDevContactID = ID_INVALID;
	}
	
	public PersonItem(PersonItem person)
	{
		super();
		
		mLocalDBID = person.getLocalDBID();
		mCacheDBID = person.getCacheDBID();
		mType = person.getType();
		mCNLType = person.getCNLType();
		mEmailAddr = person.getEmailAddr();
		mEmailLock = person.getEmailLock();
		mDomain = person.getDomain();
		mPort = person.getPort();
		mVersion = person.getVersion();
		mName = person.getName();
		mChoseong = person.getChoseong();
		mDID = person.getDID();
		mDivName = person.getDivName();
		mRID = person.getRID();
		mRankName = person.getRankName();
		mJobTitle = person.getJobTitle();
		mStatusMsg = person.getStatusMsg();
		mWorkType = person.getWorkType();
		// The copy gets its own Photo holding the same version and images. The object and number
		// lists are shared with the source, not cloned.
		mPhoto = new Photo();
		mPhoto.setVersion(person.getPhoto().getVersion());
		mPhoto.setSmallImage(person.getPhoto().getSmallImage());
		mPhoto.setLargeImage(person.getPhoto().getLargeImage());
		mObjectArray = person.getObjectArray();
		mObjectsVersion = person.getObjectsVersion();
		mCNumbersVersion = person.getCNumbersVersion();
		mCNumberArray = person.getCNumberArray();
		mGroup = person.getGroup();
		mFavorite = person.getFavorite();
		mStatusID = person.getStatusID();
		mDevContactID = person.getDevContactID();
		mLookupKey = person.getLookupKey();
		mRawID = person.getRawID();
	}
	
	public String getEmailAddr()
	{
		return mEmailAddr;
	}
	
	public String getEmailLock()
	{
		return mEmailLock;
	}

	public String getDomain()
	{
		return mDomain;
	}
	
	public int getPort()
	{
		return mPort;
	}
	
	public int getDID()
	{
		return mDID;
	}
	
	public String getDivName()
	{
		return mDivName;
	}
	
	public int getRID()
	{
		return mRID;
	}
	
	public String getRankName()
	{
		return mRankName;
	}
	
	public String getRankNameByHybrid()
	{
		// mRankName이 null이면 mRID를 이용하여 직위명 알아낸다.
		if(mRankName == null)
		{
			// This is used only when no rank name is stored. The rank is looked up by mRID when
			// the org database has its division table. Otherwise the result is null, either from
			// mRankName itself or from the explicit return.
			OrgDBAccessor orgDBAccessor = SynapseService.getInstance().getOrgDBAccessor();
			if(orgDBAccessor == null)
				return mRankName;
			else
			{
				if(orgDBAccessor.hasDivsionTalble() == true)
					return orgDBAccessor.getRankName(mRID);
				else
					return null;
			}
		}
		else
			return mRankName;
	}
	
	public String getJobTitle()
	{
		return mJobTitle;
	}
	
	public String getStatusMsg()
	{
		return mStatusMsg;
	}
	
	public String getWorkType()
	{
		return mWorkType;
	}
	
	public Photo getPhoto()
	{
		return mPhoto;
	}
	
	public int getObjectsVersion()
	{
		return mObjectsVersion;
	}
	
	public ArrayList<String> getObjectArray()
	{
		return mObjectArray;
	}

	public int getCNumbersVersion()
	{
		return mCNumbersVersion;
	}
	
	public ArrayList<CNumber> getCNumberArray()
	{
		return mCNumberArray;
	}
	
	public String getGroup()
	{
		return mGroup;
	}
	
	public boolean getFavorite()
	{
		return mFavorite;
	}

	public int getStatusID()
	{
		return mStatusID;
	}
	
	public String getStatusStr()
	{
		switch(mStatusID)
		{
		case STATUS_ID_ON:
			return STATUS_STRING_ON;
		case STATUS_ID_UAT:
			return STATUS_STRING_UAT;
		default:
			return STATUS_STRING_OFF;
		}
	}
	
	public long getDevContactID()
	{
		return mDevContactID;
	}
	
	public String getLookupKey()
	{
		return mLookupKey;
	}
	
	public String getRawID()
	{
		return mRawID;
	}
	
	public void setRealm(String realm)
	{
		mRealm = realm;
	}
	
	public void setEmailAddr(String emailAddr)
	{
		mEmailAddr = emailAddr;
	}
	
	public void setEmailLock(String emailLock)
	{
		mEmailLock = emailLock;
	}

	public void setDomain(String domain)
	{
		mDomain = domain;
	}
	
	public void setPort(int port)
	{
		mPort = port;
	}
	
	public void setDID(int DID)
	{
		mDID = DID;
	}
	
	public void setDivName(String divName)
	{
		mDivName = divName;
	}
	
	public void setRID(int RID)
	{
		mRID = RID;
	}
	
	public void setRankName(String rankName)
	{
		mRankName = rankName;
	}
	
	public void setJobTitle(String jobTitle)
	{
		mJobTitle = jobTitle;
	}
	
	public void setStatusMsg(String statusMsg)
	{
		mStatusMsg = statusMsg;
	}
	
	public void setWorkType(String workType)
	{
		mWorkType = workType;
	}
	
	public void setPhoto(Photo photo)
	{
		// A null argument is replaced with an empty Photo, so getPhoto never returns null through
		// this setter.
		if(photo == null)
			mPhoto = new Photo();
		else
			mPhoto = photo;
	}
	
	public void setObjectsVersion(int objectsVersion)
	{
		mObjectsVersion = objectsVersion;
	}
	
	public void setObjectArray(ArrayList<String> objectArray)
	{
		mObjectArray = objectArray;
	}
	
	/**
	 * key 값으로 Object Name을 가지고, key 값에 매핑되는 status 값을 알아내어
	 * status 값이 "on"인 것을 먼저, 나머지를 그 뒤에 mObjectArray 에 add 한다.
	 * 
	 * @param objects
	 */
	public void setObjects(byte[] objects)
	{
		// A null or unreadable byte array clears the object list to null.
		if(objects != null)
		{
			SKVParser parser = new SKVParser(objects);
			
			if(parser.isReady() == true)
			{
				setObjectsWithSKVParser(parser);
				
				parser.destroy();
			}
			else
				mObjectArray = null;
		}
		else
			mObjectArray = null;
	}
	
	/**
	 * 오로지 하나의 Object Name 만을 ArrayList에 저장한다.
	 * 
	 * @param name
	 */
	public void setOnlyOneObjectName(String name)
	{
		// Replaces any existing list with a one-element list.
		mObjectArray = new ArrayList<String>();
		mObjectArray.add(name);
	}
	
	/**
	 * key 값으로 Object Name을 가지고, key 값에 매핑되는 status 값을 알아내어
	 * status 값이 "on"인 것을 먼저, 나머지를 그 뒤에 mObjectArray 에 add 한다.
	 * 
	 * @param parser
	 */
	public void setObjectsWithSKVParser(SKVParser parser)
	{
		if(parser.isReady() == true)
		{
			int numSections = parser.getNumOfSections();

			if(numSections > 0)
			{
				// Every section is added exactly once over the two passes. Sections whose status
				// is "on" (compared case-insensitively) come first and the rest follow. Each pass
				// keeps the parser's section order, so getObjectName(0) is the first "on" object
				// when one exists.
				mObjectArray = new ArrayList<String>();

				// Status 가 ON인 아이들을 먼저 받아들인다.
				for(int i = 0; i < numSections; i++)
				{
					String keyName = parser.getSectionName(i);
					String status = parser.getString(keyName, SKV_OBJECTS_SECTION_OBJECT_NAME_KEY_STATUS);
					
					if(status != null && status.equalsIgnoreCase("on"))
						mObjectArray.add(keyName);
				}
				
				// Status 가 ON이 아닌 아이들을 나중에 받아들인다.
				for(int i = 0; i < numSections; i++)
				{
					String keyName = parser.getSectionName(i);
					String status = parser.getString(keyName, SKV_OBJECTS_SECTION_OBJECT_NAME_KEY_STATUS);
					
					// A section with no status value counts as not "on" and lands in this second
					// group.
					if(status == null || !status.equalsIgnoreCase("on"))
						mObjectArray.add(keyName);
				}
			}
			else
				mObjectArray = null;
		}
	}
	
	public void setCNumbersVersion(int CNumbersVersion)
	{
		mCNumbersVersion = CNumbersVersion;
	}
	
	public void setCNumberArray(ArrayList<CNumber> cNumberArray)
	{
		mCNumberArray = cNumberArray;
	}
	
	public void setCNumbers(byte[] cNumbers)
	{
		// A null or unreadable byte array clears the number list to null.
		if(cNumbers != null)
		{
			SKVParser parser = new SKVParser(cNumbers);
			
			if(parser.isReady() == true)
			{
				setCNumbersWithSKVParser(parser);
				
				parser.destroy();
			}
			else
				mCNumberArray = null;
		}
		else
			mCNumberArray = null;
	}
	
	public void setCNumbersWithSKVParser(SKVParser parser)
	{
		if(parser == null)
		{
			mCNumberArray = null;
			return;
		}
		
		int numSections = parser.getNumOfSections();
		
		if(numSections > 0)
		{
			mCNumberArray = new ArrayList<PersonItem.CNumber>();
			
			for(int i = 0; i < numSections; i++)
			{
				// Sections are read by their index names "0", "1", … up to the section count. This
				// matches the names getCNumbersSKV writes, so a written document reads back in the
				// same order.
				String keyName = Integer.toString(i);

				CNumber cnumber = new CNumber();
				cnumber.type = parser.getString(keyName, "type");
				cnumber.title = parser.getString(keyName, "title");
				cnumber.cnumber = parser.getString(keyName, "cnumber");
				cnumber.extra = parser.getString(keyName, "ext");
				
				// 빈 전화번호를 가지고 있는 항목은 삭제한다.
				if(cnumber.cnumber.trim().length() > 0)
					mCNumberArray.add(cnumber);
			}
			
			// When every entry had a blank number, the result is null rather than an empty list,
			// the same as when there are no sections.
			if(mCNumberArray.size() == 0)
				mCNumberArray = null;
		}
		else
			mCNumberArray = null;
	}
	
	public void setGroup(String group)
	{
		mGroup = group;
	}
	
	public void setFavorite(boolean favorite)
	{
		mFavorite = favorite;
	}
	
	public void setStatusID(int statusID)
	{
		mStatusID = statusID;
	}
	
	public void setStatusID(String statusStr)
	{
		mStatusID = transToStatisID(statusStr);
	}
	
	public void setDevContactID(long devContactID)
	{
		mDevContactID = devContactID;
	}
	
	public void setLookupKey(String lookupKey)
	{
		mLookupKey = lookupKey;
	}
	
	public void setRawID(String rawID)
	{
		mRawID = rawID;
	}
	
	/**
	 * PersonItem 이 가지고 있는 Photo가 주어진 PersonItem의 Photo와 동일한지 비교한다.
	 * 
	 * @param person
	 * @return
	 */
	public boolean photoEquals(PersonItem person)
	{
		if(mPhoto.equals(person.getPhoto()) == true)
			return true;
		else
			return false;
	}
	
	/**
	 * PersonItem 의 Object Array의 내용과 주어진 PersonItem 객체의 Object Array의 내용을 비교한다.
	 * 
	 * @param person
	 * @return
	 */
	public boolean objectArrayEquals(PersonItem person)
	{
		ArrayList<String> objectArrayComp = person.getObjectArray();
		
		// Two null lists are equal and one null list is not. The comparison is order-sensitive, so
		// the same names in a different order differ.
		if(mObjectArray == null || objectArrayComp == null)
		{
			if(mObjectArray == null && objectArrayComp == null)
				return true;
			else
				return false;
		}
		
		if(objectArrayComp.size() != mObjectArray.size())
			return false;
		
		for(int index = 0; index < objectArrayComp.size(); index++)
		{
			String objectName = mObjectArray.get(index);
			String objectNameComp = objectArrayComp.get(index);
			
			if(objectName.equals(objectNameComp) == false)
				return false;
		}
		
		return true;
	}
	
	/**
	 * PersonItem 의 CNumber Array의 내용과 주어진 PersonItem 객체의 CNumber Array의 내용을 비교한다.
	 * 
	 * @param person
	 * @return
	 */
	public boolean cnumberArrayEquals(PersonItem person)
	{
		ArrayList<CNumber> cnumberArrayComp = person.getCNumberArray();
		
		// Null handling is the same as for object arrays. Only type, title and number are
		// compared, so extra is ignored, and order matters.
		if(mCNumberArray == null || cnumberArrayComp == null)
		{
			if(mCNumberArray == null && cnumberArrayComp == null)
				return true;
			else
				return false;
		}
		
		if(cnumberArrayComp.size() != mCNumberArray.size())
			return false;
		
		for(int index = 0; index < cnumberArrayComp.size(); index++)
		{
			CNumber cnumber = mCNumberArray.get(index);
			CNumber cnumberComp = cnumberArrayComp.get(index);
			
			if(cnumber.type.equals(cnumberComp.type) == false)
				return false;
			
			if(cnumber.title.equals(cnumberComp.title) == false)
				return false;
			
			if(cnumber.cnumber.equals(cnumberComp.cnumber) == false)
				return false;
		}

		return true;
	}
	
	/**
	 * PersonItem 의 CNumber Array의 내용 중 type을 가진 전화번호 String을 리턴한다.
	 * type 으로 일치한 전화번호를 바로 리턴한다.
	 * 
	 * @param type
	 * @return
	 */
	public String getCNumberStringWithType(String type)
	{
		// Returns the first entry whose type matches, even if later entries share that type.
		if(mCNumberArray == null || mCNumberArray.size() <= 0)
			return null;
		
		for(CNumber cnumber : mCNumberArray)
		{
			if(cnumber.type.equals(type) == true)
				return cnumber.cnumber;
		}
		
		return null;
	}
	
	/**
	 * PersonItem의 CNumber Array를 SKV 형태로 만들어 가져온다.
	 * 
	 * @return
	 */
	public byte[] getCNumbersSKV()
	{
		if(mCNumberArray == null)
			return null;
		if(mCNumberArray.size() == 0)
			return null;
		
		SKVWriter skvWriter = new SKVWriter();
		
		int index = 0;
		for(CNumber cnumber : mCNumberArray)
		{
			// Section names are the running index as a string, e.g. three numbers give sections
			// "0", "1" and "2". These are the keys setCNumbersWithSKVParser reads back.
			String sectionName = Integer.toString(index);
			skvWriter.setString(sectionName, "type", cnumber.type);
			skvWriter.setString(sectionName, "title", cnumber.title);
			skvWriter.setString(sectionName, "cnumber", cnumber.cnumber);
			// "ext" is written only when present. An entry without it reads back with extra as
			// whatever the parser returns for a missing key.
			if(cnumber.extra != null)
				skvWriter.setString(sectionName, "ext", cnumber.extra);
			
			index++;
		}
		
		// The document is taken before destroy() releases the writer.
		byte[] doc = skvWriter.getDoc();
		
		skvWriter.destroy();
		
		return doc;
	}

	/**
	 * CNumberArray 에서 우선순위가 가장 높은 cnumber 하나를 뽑아낸다.
	 * 
	 * @return
	 */
	public CNumber getCNumberByPriority()
	{
		if(mCNumberArray == null || mCNumberArray.size() <= 0)
			return null;

		// Device contacts prefer the first mobile number. Other contacts prefer legacy mobile,
		// then legacy fixed. Both fall back to the first entry.
		if(isDevContact() == true) // Device Contact 인 경우
		{
			// Mobile 전화번호가 있는 경우는 Mobile 전화번호를 돌려준다.
			for(CNumber cnumber : mCNumberArray)
			{
				if(cnumber.type.equals(CNumber.TYPE_MOBILE) == true)
					return cnumber;
			}
			
			return mCNumberArray.get(0);
		}
		else // Synapse Contact 인 경우
		{
			// Legacy Mobile 전화번호가 있는 경우는 Legacy Mobile 전화번호를 돌려준다.
			for(CNumber cnumber : mCNumberArray)
			{
				if(cnumber.type.equals(CNumber.TYPE_LEGACY_MOBILE) == true)
					return cnumber;
			}
			
			// Legacy Fixed 전화번호가 있는 경우는 Legacy Fixed 전화번호를 돌려준다.
			for(CNumber cnumber : mCNumberArray)
			{
				if(cnumber.type.equals(CNumber.TYPE_LEGACY_FIXED) == true)
					return cnumber;
			}
			
			return mCNumberArray.get(0);
		}
	}
	
	/**
	 * 주어진 type과 일치하는 전화번호를 가진 CNumber 객체를 리턴한다.
	 * 
	 * @param type
	 * @param cnumberDigits
	 * @return
	 */
	public CNumber getCNumberByTypeAndDigits(String type, String cnumberDigits)
	{
		String digits = null;
		CNumber cnumber = null;
		
		if(mCNumberArray == null)
			return null;
		
		for(Iterator<CNumber> iter = mCNumberArray.iterator(); iter.hasNext();)
		{
			cnumber = iter.next();
			
			digits = SynapseUtils.removeSpecialCharactersInPhoneNumber(cnumber.cnumber);
			if(cnumber.type.equals(type) == true && digits.equals(cnumberDigits) == true)
				return cnumber;
		}
		
		return null;
	}
	
	/**
	 * PersonItem의 CNumber Array 중에서 주어진 index에 해당하는 CNumber 객체를 리턴한다.
	 * 
	 * @param index
	 * @return
	 */
	public CNumber getCNumberByIndex(int index)
	{
		if(mCNumberArray == null || mCNumberArray.size() <= 0)
			return null;
		
		return mCNumberArray.get(index);
	}
	
	/**
	 * 주어진 PersonItem의 도메인과 이 PersonItem의 도메인을 비교한다.
	 * 
	 * @param person
	 * @return
	 */
	public boolean domainEquals(PersonItem person)
	{
		// Null-safe comparison: two null domains are equal and one null domain is not.
		if(mDomain == null || person.getDomain() == null)
		{
			if(mDomain == null && person.getDomain() == null)
				return true;
			else
				return false;
		}
		
		if(mDomain.equals(person.getDomain()) == true)
			return true;
		else
			return false;
	}
	
	/**
	 * PersonItem의 이름을 알아낸다. 이름 데이터가 없으면 첫 번째 Object Name 값을 리턴한다.
	 * 그것도 없으면 공백(" ")을 출력한다.
	 * 
	 * @return
	 */
	public String getDispName()
	{
		// A name that is null, empty or starts with "anonymous" is replaced by the first object
		// name. With no objects the result is a single space, never null.
		if(mName == null || mName.length() == 0 || mName.indexOf("anonymous") == 0)
		{
			//mName의 값이 없으면 첫 번째 Object Name 을 표시한다.
			String disp_name = getObjectName(0);
			
			return disp_name != null ? disp_name : " ";
		}
		else
			return mName;
	}
	
	/**
	 * PersonItem의 Object Name 들을 ", " 로 이어 붙인 문자열을 알아낸다.
	 * 
	 * @return
	 */
	public String getObjectNames()
	{
		String objectNames;
		
		if(mObjectArray != null && mObjectArray.size() > 0)
		{
			// For example, ["a", "b", "c"] gives "a, b, c". A null or empty list gives "-".
			objectNames = mObjectArray.get(0);
			
			for(int i = 1 ; i < mObjectArray.size() ; i++)
			{
				objectNames += ", " + mObjectArray.get(i);
			}
		}
		else
			objectNames = "-";
		
		return objectNames;
	}
	
	/**
	 * Object Array 중, 주어진 index 에 해당하는 항목 String을 리턴한다.
	 * 
	 * @return
	 */
	public String getObjectName(int index)
	{
		if(mObjectArray != null && mObjectArray.size() > 0)
			return mObjectArray.get(index);
		else
			return null;
	}
	
	/**
	 * 어떤 Object Name String과 PersonItem 객체의 Object Array에 명시된 Object Name
	 * 값 중, 일치하는 option이 있는지 여부를 판단한다.
	 * 
	 * @param option
	 * @return
	 */
	public boolean hasObjectName(String option)
	{
		if(mObjectArray != null)
		{
			for(String oneOption : mObjectArray)
			{
				if(oneOption.equals(option) == true)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 이 PersonItem 객체가 나타내는 주소록의 신원이 주어진 정보와 일치하는지 검증한다. 이메일 주소와 도메인 정보를 사용한다.
	 * 
	 * @param emailAddr
	 * @param domain
	 * @param devContactID
	 * @return
	 */
	public boolean identityEquals(String emailAddr, String domain, long devContactID)
	{
		// Device Contact 주소록이 포함된 경우에는 DevContact ID 값으로 신원을 비교한다.
		if(mDevContactID != -1 || devContactID != -1)
		{
			if(mDevContactID == devContactID)
				return true;
			else
				return false;
		}
		
		boolean emailAddrChk = false;
		boolean domainChk = false;
		
		if(mEmailAddr != null && emailAddr != null)
		{
			if(mEmailAddr.equals(emailAddr) == true)
				emailAddrChk = true;
			else
				emailAddrChk = false;
		}
		else
			emailAddrChk = false;
		
		if(mDomain != null && domain != null)
		{
			if(mDomain.equals(domain) == true)
				domainChk = true;
			else
				domainChk = false;
		}
		else
			domainChk = false;
		
		if(emailAddrChk == true && domainChk == true)
			return true;
		else
			return false;
	}
	
	/**
	 * 이 PersonItem 객체와 주어진 PersonItem 객체가 나타내고 있는 주소록의 신원을 일치하는지 비교한다.
	 * @param person
	 * @return
	 */
	public boolean identityEquals(PersonItem person)
	{
		if(person != null)
		{
			// Device Contact 주소록이 포함된 경우에는 DevContact ID 값으로 신원을 비교한다.
			if(mDevContactID != -1 || person.getDevContactID() != -1)
			{
				// Differing device IDs fall through to return false. Email and domain are never
				// tried in that case.
				if(mDevContactID == person.getDevContactID())
					return true;
			}
			else
			{
				boolean emailAddrChk = false;
				boolean domainChk = false;
				
				if(mEmailAddr != null && person.getEmailAddr() != null)
				{
					if(mEmailAddr.equals(person.getEmailAddr()) == true)
						emailAddrChk = true;
					else
						emailAddrChk = false;
				}
				else
					emailAddrChk = false;

				if(mDomain != null && person.getDomain() != null)
				{
					if(mDomain.equals(person.getDomain()) == true)
						domainChk = true;
					else
						domainChk = false;
				}
				else
					domainChk = false;
				
				if(emailAddrChk == true && domainChk == true)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 이 PersonItem 객체와 주어진 PersonItem 객체를 비교한다.
	 * @param person
	 * @return
	 */
	public boolean personEquals(PersonItem person)
	{
		if(person == null)
			return false;

		if(person.getType() != getType())
			return false;
		if(person.getEmailAddr().equals(getEmailAddr()) == false)
			return false;
		if(person.getEmailLock().equals(getEmailLock()) == false)
			return false;
		if(domainEquals(person) == false)
			return false;
		if(person.getPort() != getPort())
			return false;
		if(person.getVersion() != getVersion())
			return false;
		if(person.getName().equals(getName()) == false)
			return false;
		if(person.getDID() != getDID())
			return false;
		if(person.getRID() != getRID())
			return false;
		if(person.getRankName() == null ? getRankName() != null : person.getRankName().equals(getRankName()) == false)
			return false;
		if(person.getJobTitle() == null ? getJobTitle() != null : person.getJobTitle().equals(getJobTitle()) == false)
			return false;
		if(person.getStatusMsg().equals(getStatusMsg()) == false)
			return false;
		if(person.getPhoto().getVersion() != getPhoto().getVersion())
			return false;
		if(photoEquals(person) == false)
			return false;
		if(person.getObjectsVersion() != getObjectsVersion())
			return false;
		if(objectArrayEquals(person) == false)
			return false;
		if(person.getCNumbersVersion() != getCNumbersVersion())
			return false;
		if(cnumberArrayEquals(person) == false)
			return false;
		if(person.getGroup().equals(getGroup()) == false)
			return false;
		if(person.getFavorite() != getFavorite())
			return false;
		
		return true;
	}
	
	/**
	 * 이 PersonItem 객체가 나타내고 있는 주소록을 주어진 PersonItem 객체에 복사한다.
	 * @param person
	 */
	public void copyTo(PersonItem person)
	{
		super.copyTo(person);
		
		person.setEmailAddr(mEmailAddr);
		person.setEmailLock(mEmailLock);
		person.setDomain(mDomain);
		person.setRealm(mRealm);
		person.setPort(mPort);
		person.setDID(mDID);
		person.setDivName(mDivName);
		person.setRID(mRID);
		person.setRankName(mRankName);
		person.setJobTitle(mJobTitle);
		person.setStatusMsg(mStatusMsg);
		person.setWorkType(mWorkType);
		// Photo fields are written into the target's existing Photo, so the target never shares
		// this Photo instance. The object and number lists, however, are passed by reference and
		// become shared.
		person.getPhoto().setVersion(mPhoto.getVersion());
		person.getPhoto().setSmallImage(mPhoto.getSmallImage());
		person.getPhoto().setLargeImage(mPhoto.getLargeImage());
		person.getPhoto().setSmallImageBitmapCached(mPhoto.getSmallImageBitmapCached());
		// Objects are copied only when the versions differ and this side has a non-zero version. A
		// version of 0 never overwrites the target's objects.
		if(person.getObjectsVersion() != mObjectsVersion && mObjectsVersion != 0)
		{
			// A null object list is stored with version 0. A later copy with a non-zero version
			// will therefore replace it.
			person.setObjectsVersion(mObjectArray == null ? 0 : mObjectsVersion);
			person.setObjectArray(mObjectArray);
		}
		person.setCNumbersVersion(mCNumbersVersion);
		// The number list is always copied, unlike the object list above.
		person.setCNumberArray(mCNumberArray);
		person.setGroup(mGroup);
		person.setFavorite(mFavorite);
		person.setStatusID(mStatusID);
		person.setDevContactID(mDevContactID);
	}
}
