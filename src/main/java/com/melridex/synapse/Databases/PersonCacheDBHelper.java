/*
 * Keeps a local SQLite cache of contact profiles: one person_cache row per person, plus objids and
 * cnumbers child rows linked to it by the person's plain email address. Every row stores the owner
 * given to setOwner. Lookups by email, objid or number filter on that owner, while calls that take
 * the `_id` do not, so setOwner has to run before the email and number calls. Public methods are
 * synchronized and hand the open database to underscore-prefixed helpers. Writes go person row
 * first, then children; deletes clear children first. Several text fields are encrypted through
 * CryptoHandler on write and decrypted on read, and lookups compare against the encrypted form of
 * the search value.
 */
package com.melridex.synapse.Databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.R;
import com.melridex.synapse.Utilities.CryptoHandler;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Owns the three cache tables. One instance holds one current owner, and its synchronized methods
 * serialize every call made on that instance.
 */
public class PersonCacheDBHelper extends SQLiteOpenHelper {
	public static final String LOGTAG = "PersonCacheDBHelper";
	
	//==================================================================
	// DATABASE
	//==================================================================
	private static final String DB_NAME = "person_cache.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which needs a matching `oldVersion <= N`
	 * block for any column added to onCreate.
	 */
	private static final int DB_VERSION = 15;
	/**
	 * Minimum objid length at which _getUsrIDByObjID stops matching on domain for 0-leading IDs: 5
	 * by default, 9 for the cb21 org code.
	 */
	private int m_extsipleg_dig_len = 5;
	/**
	 * Prefix that keeps a 0-leading objid domain-scoped even when it is long enough; "!!" by
	 * default, "00" for cb21.
	 */
	private String m_extsipleg_x_prefix = "!!";
	
	/**
	 * Reads the org code from resources once, so the objid lookup rules are fixed for the life of
	 * this instance.
	 */
	public PersonCacheDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		
		//--------------------------------------------------------------
		// extension 번호 관련
		String defaultOrgCode = context.getString(R.string.default_org_code);
		m_extsipleg_dig_len = 5;
		// Only the exact code "cb21" switches the extension rules; any other value, or null, keeps
		// 5 and "!!".
		if(defaultOrgCode != null && defaultOrgCode.equals("cb21"))
		{
			m_extsipleg_dig_len = 9;
			m_extsipleg_x_prefix = "00";
		}
		Log.i(LOGTAG, "defaultOrgCode : "+defaultOrgCode + "  m_extsipleg_dig_len : "+m_extsipleg_dig_len + " m_extsipleg_x_prefix : "+m_extsipleg_x_prefix);
	}
	
	/**
	 * Owner value written into every new row and bound into owner-scoped queries as
	 * String.valueOf(mOwner). While it is unset, those queries bind the text "null", which does
	 * not equal a stored SQL NULL.
	 */
	private String mOwner;
	
	public void setOwner(String owner) {
		mOwner = owner;
	}
	
	
	/**
	 * Names are backquoted so columns such as `group`, an SQL keyword, can be used directly in
	 * CREATE and ALTER statements.
	 */
	private static final String TABLE_PERSON_CACHE = "`person_cache`";
	private static final String GLOBAL_KEY_OWNER = "`owner`";
	private static final String PERSON_CACHE_KEY_EMAIL_ADDR = "`email_addr`";
	private static final String PERSON_CACHE_KEY_EMAIL_LOCK = "`email_lock`";
	private static final String PERSON_CACHE_KEY_DOMAIN = "`domain`"; 
	private static final String PERSON_CACHE_KEY_PORT = "`port`";
	private static final String PERSON_CACHE_KEY_PROFILE_VER = "`profile_ver`";
	private static final String PERSON_CACHE_KEY_NAME = "`name`";
	private static final String PERSON_CACHE_KEY_DID = "`did`";
	private static final String PERSON_CACHE_KEY_DIVNAME = "`div_name`";
	private static final String PERSON_CACHE_KEY_RID = "`rid`";
	private static final String PERSON_CACHE_KEY_RANKNAME = "`rank_name`";
	private static final String PERSON_CACHE_KEY_DUTY = "`duty`";
	private static final String PERSON_CACHE_KEY_JOB_TITLE = "`job_title`";
	private static final String PERSON_CACHE_KEY_WORK_TYPE = "`work_type`";
	private static final String PERSON_CACHE_KEY_COMPANY_NAME = "`company_name`";
	private static final String PERSON_CACHE_KEY_HOMEPAGE = "`homepage`";
	private static final String PERSON_CACHE_KEY_ADDRESS = "`address`";
	private static final String PERSON_CACHE_KEY_STATUS_MSG = "`status_msg`";
	private static final String PERSON_CACHE_KEY_PHOTO_VER = "`photo_ver`";
	private static final String PERSON_CACHE_KEY_SMALL_IMG = "`small_img`";
	private static final String PERSON_CACHE_KEY_LARGE_IMG = "`large_img`";
	private static final String PERSON_CACHE_KEY_OBJECTS_VER = "`objects_ver`";
	private static final String PERSON_CACHE_KEY_CNUMBERS_VER = "`cnumbers_ver`";
	private static final String PERSON_CACHE_KEY_GROUP = "`group`";
	private static final String PERSON_CACHE_KEY_FAVORITE = "`favorite`";	

	private static final String TABLE_OBJIDS = "`objids`";
	private static final String OBJIDS_KEY_USRID = "`usrid`";
	private static final String OBJIDS_KEY_DOMAIN = "`domain`";
	private static final String OBJIDS_KEY_OBJID = "`objid`";

	private static final String TABLE_CNUMBERS = "`cnumbers`";
	private static final String CNUMBERS_KEY_USRID = "`usrid`";
	private static final String CNUMBERS_KEY_DOMAIN = "`domain`";
	private static final String CNUMBERS_KEY_TYPE = "`type`";
	private static final String CNUMBERS_KEY_TITLE = "`title`";
	private static final String CNUMBERS_KEY_CNUMBER = "`cnumber`";
	private static final String CNUMBERS_KEY_EXTRA = "`extra`";

	/**
	 * Builds the latest schema in one step for a fresh install. onUpgrade has to bring older files
	 * to these same columns step by step.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//-- create person_cache
		db.execSQL("CREATE TABLE " + TABLE_PERSON_CACHE + " ("
				+ "`_id` integer primary key autoincrement,"
				+ GLOBAL_KEY_OWNER + " TEXT,"
				+ PERSON_CACHE_KEY_EMAIL_ADDR  + " TEXT,"
				+ PERSON_CACHE_KEY_EMAIL_LOCK + " TEXT,"
				+ PERSON_CACHE_KEY_DOMAIN   + " TEXT,"
				+ PERSON_CACHE_KEY_PORT + " INTEGER,"
				+ PERSON_CACHE_KEY_PROFILE_VER + " INTEGER,"
				+ PERSON_CACHE_KEY_NAME + " TEXT,"
				+ PERSON_CACHE_KEY_DID + " INTEGER,"
				+ PERSON_CACHE_KEY_DIVNAME + " TEXT,"
				+ PERSON_CACHE_KEY_RID + " INTEGER,"
				+ PERSON_CACHE_KEY_RANKNAME + " TEXT,"
				+ PERSON_CACHE_KEY_DUTY + " TEXT,"
				+ PERSON_CACHE_KEY_JOB_TITLE + " TEXT,"
				+ PERSON_CACHE_KEY_WORK_TYPE + " TEXT,"
				+ PERSON_CACHE_KEY_COMPANY_NAME + " TEXT,"
				+ PERSON_CACHE_KEY_HOMEPAGE + " TEXT,"
				+ PERSON_CACHE_KEY_ADDRESS + " TEXT,"
				+ PERSON_CACHE_KEY_STATUS_MSG + " TEXT,"
				+ PERSON_CACHE_KEY_PHOTO_VER + " INTEGER,"
				+ PERSON_CACHE_KEY_SMALL_IMG + " BLOB,"
				+ PERSON_CACHE_KEY_LARGE_IMG + " BLOB,"
				+ PERSON_CACHE_KEY_OBJECTS_VER + " INTEGER,"
				+ PERSON_CACHE_KEY_CNUMBERS_VER + " INTEGER,"		
				+ PERSON_CACHE_KEY_GROUP + " TEXT,"
				+ PERSON_CACHE_KEY_FAVORITE + " INTERGER)");
		
		//-- create objids
		db.execSQL("CREATE TABLE " + TABLE_OBJIDS + " ("
				+ "`_id` integer primary key autoincrement,"
				+ GLOBAL_KEY_OWNER + " TEXT,"
				+ OBJIDS_KEY_USRID + " TEXT,"
				+ OBJIDS_KEY_DOMAIN + " TEXT,"
				+ OBJIDS_KEY_OBJID  + " TEXT)");	

		//-- create cnumbers
		db.execSQL("CREATE TABLE " + TABLE_CNUMBERS + " ("
				+ "`_id` integer primary key autoincrement,"
				+ GLOBAL_KEY_OWNER + " TEXT,"
				+ CNUMBERS_KEY_USRID + " TEXT,"
				+ CNUMBERS_KEY_DOMAIN + " TEXT,"
				+ CNUMBERS_KEY_TYPE + " TEXT,"
				+ CNUMBERS_KEY_TITLE + " TEXT,"
				+ CNUMBERS_KEY_CNUMBER + " TEXT,"
				+ CNUMBERS_KEY_EXTRA + " TEXT)");
	}
	
	/**
	 * Each block applies the columns added after its version. The blocks are cumulative, so an old
	 * file runs every later block in order. Example: from 12 it adds company_name, homepage and
	 * address, then job_title (block 13), then work_type (block 14).
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(LOGTAG, "Upgrading database FROM version " + oldVersion + " TO "
				+ newVersion);
		// Besides adding the domain columns, this step empties all three tables. The cache is
		// refilled from scratch rather than left with child rows that have no domain.
		if (oldVersion <= 8 && newVersion >= 9) {
			Log.i(LOGTAG, "SQL: ALTER TABLE " + TABLE_OBJIDS + " ADD COLUMN " + OBJIDS_KEY_DOMAIN + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_OBJIDS + " ADD COLUMN " + OBJIDS_KEY_DOMAIN + " TEXT");
			Log.i(LOGTAG, "SQL: ALTER TABLE " + TABLE_CNUMBERS + " ADD COLUMN " + CNUMBERS_KEY_DOMAIN + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_CNUMBERS + " ADD COLUMN " + CNUMBERS_KEY_DOMAIN + " TEXT");
			
			db.execSQL("DELETE FROM " + TABLE_PERSON_CACHE);
			db.execSQL("DELETE FROM " + TABLE_OBJIDS);
			db.execSQL("DELETE FROM " + TABLE_CNUMBERS);
		}
		// Covers files at 9 as well as those that just passed the first block, so cnumbers always
		// gains `extra`.
		if (oldVersion <= 9) {
			Log.i(LOGTAG, "SQL: ALTER TABLE " + TABLE_CNUMBERS + " ADD COLUMN " + CNUMBERS_KEY_EXTRA + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_CNUMBERS + " ADD COLUMN " + CNUMBERS_KEY_EXTRA + " TEXT");			
		}
		if (oldVersion <= 10) {
			Log.i(LOGTAG, "SQL: ALTER TABLE " + TABLE_PERSON_CACHE + " ADD COLUMN " + PERSON_CACHE_KEY_DIVNAME + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_PERSON_CACHE + " ADD COLUMN " + PERSON_CACHE_KEY_DIVNAME + " TEXT");
			Log.i(LOGTAG, "SQL: ALTER TABLE " + TABLE_PERSON_CACHE + " ADD COLUMN " + PERSON_CACHE_KEY_RANKNAME + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_PERSON_CACHE + " ADD COLUMN " + PERSON_CACHE_KEY_RANKNAME + " TEXT");			
		}
		if (oldVersion <= 11) {
			Log.i(LOGTAG, "SQL: ALTER TABLE " + TABLE_PERSON_CACHE + " ADD COLUMN " + PERSON_CACHE_KEY_EMAIL_LOCK + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_PERSON_CACHE + " ADD COLUMN " + PERSON_CACHE_KEY_EMAIL_LOCK + " TEXT");		
		}
		if (oldVersion <= 12) {
			Log.i(LOGTAG, "SQL: ALTER TABLE " + TABLE_PERSON_CACHE + " ADD COLUMN " + PERSON_CACHE_KEY_COMPANY_NAME + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_PERSON_CACHE + " ADD COLUMN " + PERSON_CACHE_KEY_COMPANY_NAME + " TEXT");
			Log.i(LOGTAG, "SQL: ALTER TABLE " + TABLE_PERSON_CACHE + " ADD COLUMN " + PERSON_CACHE_KEY_HOMEPAGE + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_PERSON_CACHE + " ADD COLUMN " + PERSON_CACHE_KEY_HOMEPAGE + " TEXT");	
			Log.i(LOGTAG, "SQL: ALTER TABLE " + TABLE_PERSON_CACHE + " ADD COLUMN " + PERSON_CACHE_KEY_ADDRESS + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_PERSON_CACHE + " ADD COLUMN " + PERSON_CACHE_KEY_ADDRESS + " TEXT");
		}
		if (oldVersion <= 13) {
			Log.i(LOGTAG, "SQL: ALTER TABLE " + TABLE_PERSON_CACHE + " ADD COLUMN " + PERSON_CACHE_KEY_JOB_TITLE + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_PERSON_CACHE + " ADD COLUMN " + PERSON_CACHE_KEY_JOB_TITLE + " TEXT");		
		}
		if (oldVersion <= 14) {
			Log.i(LOGTAG, "SQL: ALTER TABLE " + TABLE_PERSON_CACHE + " ADD COLUMN " + PERSON_CACHE_KEY_WORK_TYPE + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_PERSON_CACHE + " ADD COLUMN " + PERSON_CACHE_KEY_WORK_TYPE + " TEXT");		
		}
	}
	
	
	//==================================================================
	// HELPER FUNCTIONS
	//==================================================================
	public synchronized int addPerson(Person new_person) {
		// Stores the person row with the current owner, then its objids and cnumbers under the
		// plain email. It returns the largest `_id` in the table as the new row's id.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(GLOBAL_KEY_OWNER, mOwner);

		values.put(PERSON_CACHE_KEY_EMAIL_ADDR, CryptoHandler.encryptString(new_person.getEmailAddr()));
		values.put(PERSON_CACHE_KEY_EMAIL_LOCK, new_person.getEmailLock());
		values.put(PERSON_CACHE_KEY_DOMAIN, new_person.getDomain());
		values.put(PERSON_CACHE_KEY_PORT, new_person.getPort());
		values.put(PERSON_CACHE_KEY_PROFILE_VER, new_person.getVersion());

		values.put(PERSON_CACHE_KEY_NAME, CryptoHandler.encryptString(new_person.getName()));
		values.put(PERSON_CACHE_KEY_DID, new_person.getDID());
		values.put(PERSON_CACHE_KEY_DIVNAME, CryptoHandler.encryptString(new_person.getDivName()));
		values.put(PERSON_CACHE_KEY_RID, new_person.getRID());
		values.put(PERSON_CACHE_KEY_RANKNAME, CryptoHandler.encryptString(new_person.getRankName()));
		values.put(PERSON_CACHE_KEY_DUTY, CryptoHandler.encryptString(new_person.getDuty()));
		values.put(PERSON_CACHE_KEY_JOB_TITLE, new_person.getJobTitle());
		values.put(PERSON_CACHE_KEY_WORK_TYPE, new_person.getWorkType());
		values.put(PERSON_CACHE_KEY_COMPANY_NAME, new_person.getCompanyName());
		values.put(PERSON_CACHE_KEY_HOMEPAGE, new_person.getHomepage());
		values.put(PERSON_CACHE_KEY_ADDRESS, new_person.getAddress());

		values.put(PERSON_CACHE_KEY_STATUS_MSG, CryptoHandler.encryptString(new_person.getStatusMsg()));
		values.put(PERSON_CACHE_KEY_PHOTO_VER, new_person.getPhoto().getVersion());
		values.put(PERSON_CACHE_KEY_SMALL_IMG, new_person.getPhoto().getSmallImage());
		values.put(PERSON_CACHE_KEY_LARGE_IMG, new_person.getPhoto().getLargeImage());
		values.put(PERSON_CACHE_KEY_OBJECTS_VER, new_person.getObjectsVersion());
		values.put(PERSON_CACHE_KEY_CNUMBERS_VER, new_person.getCNumbersVersion());

		// The return value of insert is not read; the id comes from the MAX query below.
		db.insert(TABLE_PERSON_CACHE, null, values);

		//--------------------------------------------------------
		//-- member extensions
		//--------------------------------------------------------
		//--- objectIDs add 
		ArrayList<String> sipLegs = new_person.getObjectArray();
		// A null list adds no child rows. An empty list also adds none, because _addNewObjIDs
		// returns early.
		if(sipLegs != null)
		{
			_addNewObjIDs(db, new_person.getEmailAddr(), new_person.getDomain(), sipLegs);
		}
		
		//--- cnumbers add
		ArrayList<PersonItem.CNumber> cnumbers = new_person.getCNumberArray();
		if(cnumbers != null)
		{
			_addNewCNumbers(db, new_person.getEmailAddr(), new_person.getDomain(), cnumbers);
		}
		
		//--------------------------------------------------------
		Cursor cursor = db.rawQuery("SELECT MAX(`_id`) FROM " + TABLE_PERSON_CACHE, null);
		cursor.moveToFirst();
		int new_dbid = cursor.getInt(0);
		cursor.close();
		
		return new_dbid;
	}
	
	/**
	 * Overwrites the person row selected by `_id` without changing its owner. It then replaces the
	 * child rows: all objids and cnumbers under the current owner and the new email are deleted,
	 * then refilled from the person's lists.
	 */
	public synchronized void updatePerson(int person_dbid, Person updated_person) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
				
		values.put(PERSON_CACHE_KEY_EMAIL_ADDR, CryptoHandler.encryptString(updated_person.getEmailAddr()));
		values.put(PERSON_CACHE_KEY_EMAIL_LOCK, updated_person.getEmailLock());
		values.put(PERSON_CACHE_KEY_DOMAIN, updated_person.getDomain());
		values.put(PERSON_CACHE_KEY_PORT, updated_person.getPort());
		values.put(PERSON_CACHE_KEY_PROFILE_VER, updated_person.getVersion());

		values.put(PERSON_CACHE_KEY_NAME, CryptoHandler.encryptString(updated_person.getName()));
		values.put(PERSON_CACHE_KEY_DID, updated_person.getDID());
		values.put(PERSON_CACHE_KEY_DIVNAME, CryptoHandler.encryptString(updated_person.getDivName()));
		values.put(PERSON_CACHE_KEY_RID, updated_person.getRID());
		values.put(PERSON_CACHE_KEY_RANKNAME, CryptoHandler.encryptString(updated_person.getRankName()));
		values.put(PERSON_CACHE_KEY_DUTY, CryptoHandler.encryptString(updated_person.getDuty()));
		values.put(PERSON_CACHE_KEY_JOB_TITLE, updated_person.getJobTitle());
		values.put(PERSON_CACHE_KEY_WORK_TYPE, updated_person.getWorkType());
		values.put(PERSON_CACHE_KEY_COMPANY_NAME, updated_person.getCompanyName());
		values.put(PERSON_CACHE_KEY_HOMEPAGE, updated_person.getHomepage());
		values.put(PERSON_CACHE_KEY_ADDRESS, updated_person.getAddress());
		

		values.put(PERSON_CACHE_KEY_STATUS_MSG, CryptoHandler.encryptString(updated_person.getStatusMsg()));
		values.put(PERSON_CACHE_KEY_PHOTO_VER, updated_person.getPhoto().getVersion());
		values.put(PERSON_CACHE_KEY_SMALL_IMG, updated_person.getPhoto().getSmallImage());
		values.put(PERSON_CACHE_KEY_LARGE_IMG, updated_person.getPhoto().getLargeImage());
		values.put(PERSON_CACHE_KEY_OBJECTS_VER, updated_person.getObjectsVersion());
		values.put(PERSON_CACHE_KEY_CNUMBERS_VER, updated_person.getCNumbersVersion());

		// A person_dbid that matches no row updates nothing, but the child delete and insert below
		// still run.
		db.update(TABLE_PERSON_CACHE, values, "`_id`=" + person_dbid, null);			
		
		//--------------------------------------------------------
		//-- member extensions
		//--------------------------------------------------------
		//--- objectIDs add 
		_deleteObjIDs(db, updated_person.getEmailAddr(), updated_person.getDomain());
		// A null list leaves the person with no objids, since the delete above has already run.
		ArrayList<String> objIDs = updated_person.getObjectArray();
		if(objIDs != null)
		{
			_addNewObjIDs(db, updated_person.getEmailAddr(), updated_person.getDomain(), objIDs);
		}
		
		//--- cnumbers add
		_deleteCNumbers(db, updated_person.getEmailAddr(), updated_person.getDomain());
		ArrayList<PersonItem.CNumber> cnumbers = updated_person.getCNumberArray();
		if(cnumbers != null)
		{
			_addNewCNumbers(db, updated_person.getEmailAddr(), updated_person.getDomain(), cnumbers);
		}
	}
	
	/**
	 * Finds the usrid (plain email) that owns an objid. Domain is added to the match except for
	 * long 0-leading IDs. With the defaults, "01012345678" is matched by owner and objid only,
	 * while "0123" (shorter than 5) or "!!0123" also requires the domain. If the domain-scoped
	 * query finds nothing, it retries once without the domain.
	 */
	private String _getUsrIDByObjID(SQLiteDatabase db, String objid, String domain) {
		String usrid = null;

		//- 번호가 0 으로 시작한다고 해서 phone number 라고 단정 지을 수는 없기 때문에 domain값이 which 일때는
		//- whereCaluse를 아래와 같이 처리한다.
		//- 하지만 국번체계를 사용하는 조직의 objid는 사번을 의미하는데, 대부분의 조직이 사번번호를 0 으로 시작하는 번호를 사용하기 때문에 여기서 예외처리를 해주어야 한다.
		String sql = null;
		String[] args = null;
		// && binds tighter than ||, so a null domain selects the owner-and-objid query whatever
		// the objid looks like. A null objid with a non-null domain takes the domain branch and
		// binds the text "null".
		if(objid != null && objid.startsWith("0") && !objid.startsWith(m_extsipleg_x_prefix) && objid.length() >= m_extsipleg_dig_len || domain == null)
		{
			sql = "SELECT " + OBJIDS_KEY_USRID + " FROM " + TABLE_OBJIDS
				+ " WHERE " + GLOBAL_KEY_OWNER + "=?"
				+ " AND "+ OBJIDS_KEY_OBJID + "=?";
			args = new String[] { String.valueOf(mOwner), String.valueOf(objid) };
		}
		else 
		{
			sql = "SELECT " + OBJIDS_KEY_USRID + " FROM " + TABLE_OBJIDS
				+ " WHERE " + GLOBAL_KEY_OWNER + "=?"
				+ " AND "+ OBJIDS_KEY_OBJID + "=?"
				+ " AND "+ OBJIDS_KEY_DOMAIN + "=?";
			args = new String[] { String.valueOf(mOwner), String.valueOf(objid), String.valueOf(domain) };
		}

		Cursor cursor = db.rawQuery(sql, args);
		if(cursor.moveToFirst() == true)
		{
			usrid = cursor.getString(0);
			cursor.close();
		}
		else
		{
			cursor.close();
			//- 처음 쿼러가 실패하면 domain 을 지우고 다시 검색
			if(domain != null)
			{
				// The retry passes a null domain, which takes the first branch and cannot recurse
				// again. The worst case is two queries.
				usrid = _getUsrIDByObjID(db, objid, null);
			}
		}
		
		return usrid;
	}
	
	/**
	 * Returns null when no objid row matches, even after the domain-free retry.
	 */
	public synchronized String getUsrIDByObjID(String objid, String domain) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		return _getUsrIDByObjID(db, objid, domain);
	}

	private String _getUsrIDByCnumber(SQLiteDatabase db, String cnumber) {
		String usrid = null;
		if(cnumber == null)
		{
			return null;
		}
		
		String sql = "SELECT " + CNUMBERS_KEY_USRID + " FROM " + TABLE_CNUMBERS
		+ " WHERE " + GLOBAL_KEY_OWNER + "=?"
		+ " AND " + CNUMBERS_KEY_CNUMBER + "=?";		

		// cnumber values are stored encrypted, so the search value is encrypted first. A match
		// needs encryptString to give the same output for the same input.
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(mOwner), String.valueOf(CryptoHandler.encryptString(cnumber)) });
		if(cursor.moveToFirst() == true)
			usrid = cursor.getString(0);

		cursor.close();
		
		return usrid;
	}
	
	/**
	 * Returns null for a null number without opening the database.
	 */
	public synchronized String getUsrIDByCnumber(String cnumber) {
		if(cnumber == null)
		{
			return null;
		}
		SQLiteDatabase db = this.getReadableDatabase();
		
		return _getUsrIDByCnumber(db, cnumber);
	}
	
	/**
	 * Loads one row by `_id` without an owner filter. It decrypts the encrypted fields and
	 * attaches objids and cnumbers looked up by the decrypted email. Returns null when the id does
	 * not exist.
	 */
	public synchronized Person getPerson(int person_dbid) {
		Person person = null;
		SQLiteDatabase db = this.getReadableDatabase();
		
		String sql = "SELECT `email_addr`,`email_lock`,`domain`,`port`,`profile_ver`,`name`,`did`,`div_name`,`rid`,`rank_name`,`duty`,`job_title`,`work_type`,`company_name`,`homepage`,`address`,`status_msg`,`photo_ver`,`small_img`,`large_img`,`objects_ver`,`cnumbers_ver`"
			+ " FROM " + TABLE_PERSON_CACHE
			+ " WHERE " + "`_id`" + "=" + person_dbid;		

		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			// Each read advances index, so the order of the getters must match the column order in
			// the SELECT above; inserting a column in one place without the other shifts every
			// later field.
			int index = 0;
			String emailAddr = CryptoHandler.decryptString(cursor.getString(index++));
			String email_lock= cursor.getString(index++);
			String domain = cursor.getString(index++);
			int port = cursor.getInt(index++);
			int version = cursor.getInt(index++);
			String name = CryptoHandler.decryptString(cursor.getString(index++));
			int did = cursor.getInt(index++);
			String divname = CryptoHandler.decryptString(cursor.getString(index++));
			int rid= cursor.getInt(index++);
			String rankname = CryptoHandler.decryptString(cursor.getString(index++));
			String duty = CryptoHandler.decryptString(cursor.getString(index++));
			String job_title = cursor.getString(index++);
			String work_type = cursor.getString(index++);
			String company_name = cursor.getString(index++);
			String home_page = cursor.getString(index++);
			String address = cursor.getString(index++);
			String statusmsg = CryptoHandler.decryptString(cursor.getString(index++));

			int PhotoVer = cursor.getInt(index++);
			byte[] small_blob = cursor.getBlob(index++);
			byte[] large_blob = cursor.getBlob(index++);
		
			int objects_ver = cursor.getInt(index++);
			int cnumbers_ver = cursor.getInt(index++);
			
			//- objids
			ArrayList<String> objids = _getObjIDs(db, emailAddr, domain);
			
			//- cnumbers
			ArrayList<PersonItem.CNumber> cnumbers = _getCNumbers(db, emailAddr, domain);

			// The stored company, homepage and address are passed through only in the branch
			// below; for other domains they stay unset on the returned Person.
			person = new Person(-1, person_dbid, emailAddr, email_lock, domain, port, version, name, did, divname, rid, rankname, duty, job_title, work_type, statusmsg,
					PhotoVer, small_blob, large_blob, objects_ver,  objids, cnumbers_ver, cnumbers, "", false);

			// Only the exact domain "domain.jcontact" gets the extra contact fields and CNL type
			// 1.
			if(domain != null && domain.equals("domain.jcontact")){
				person.setCompanyName(company_name);
				person.setHomepage(home_page);
				person.setAddress(address);
				person.setCNLType(1);
			}
		} else {
			person = null;
		}
		cursor.close();
		
		return person;
	}
	
	/**
	 * Matches on owner and encrypted email only; domain does not filter the row. If several rows
	 * share an email, the first row the cursor yields is used. The returned Person carries the
	 * caller's domain argument, not the stored one.
	 */
	public synchronized Person getPersonByEmailAddr(String emailAddr, String domain) {
		SQLiteDatabase db = this.getReadableDatabase();
		Person person = null;
		
		String sql = "SELECT `_id`,`email_lock`,`port`,`profile_ver`,`name`,`did`,`div_name`,`rid`,`rank_name`,`duty`,`job_title`,`work_type`,`company_name`,`homepage`,`address`,`status_msg`,`photo_ver`,`small_img`,`large_img`,`objects_ver`,`cnumbers_ver`"
			+ " FROM " + TABLE_PERSON_CACHE
			+ " WHERE " + GLOBAL_KEY_OWNER + "=?"
			+ " AND " + PERSON_CACHE_KEY_EMAIL_ADDR + "=?";		

		// The plain emailAddr is used later for the child lookups, because child rows store usrid
		// unencrypted.
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(mOwner), String.valueOf(CryptoHandler.encryptString(emailAddr)) });
		if (cursor.moveToFirst()) {
			int index = 0;
			int person_dbid = cursor.getInt(index++);
			String email_lock= cursor.getString(index++);
			int port = cursor.getInt(index++);
			int version = cursor.getInt(index++);
			String name = CryptoHandler.decryptString(cursor.getString(index++));
			int did = cursor.getInt(index++);
			String divname = CryptoHandler.decryptString(cursor.getString(index++));
			int rid= cursor.getInt(index++);
			String rankname = CryptoHandler.decryptString(cursor.getString(index++));
			String duty = CryptoHandler.decryptString(cursor.getString(index++));
			String job_title = cursor.getString(index++);
			String work_type = cursor.getString(index++);
			String company_name = cursor.getString(index++);
			String homepage = cursor.getString(index++);
			String address = cursor.getString(index++);
			String statusmsg = CryptoHandler.decryptString(cursor.getString(index++));

			int PhotoVer = cursor.getInt(index++);
			byte[] small_blob = cursor.getBlob(index++);
			byte[] large_blob = cursor.getBlob(index++);
		
			int objects_ver= cursor.getInt(index++);
			int cnumbers_ver= cursor.getInt(index++);

			//- objids
			ArrayList<String> objids = _getObjIDs(db, emailAddr, domain);

			//- cnumbers
			ArrayList<PersonItem.CNumber> cnumbers = _getCNumbers(db, emailAddr, domain);
		
			// The domain check below tests the caller's domain argument, so the stored domain
			// never decides whether the extra fields are set.
			person = new Person(-1, person_dbid, emailAddr, email_lock, domain, port, version, name, did, divname, rid, rankname, duty, job_title, work_type, statusmsg,
					PhotoVer, small_blob, large_blob, objects_ver,  objids, cnumbers_ver, cnumbers, "", false);

			if(domain != null && domain.equals("domain.jcontact")){
				person.setCompanyName(company_name);
				person.setHomepage(homepage);
				person.setAddress(address);
				person.setCNLType(1);
			}
		} else {
			person = null;
		}
		cursor.close();
		
		return person;
	}
	
	/**
	 * Returns the `_id` of the owner's row with this email, preferring a row whose domain also
	 * matches, or -1 when none exists.
	 */
	public synchronized int getPersonDBIDByEmailAddr(String emailAddr, String domain) {
		int person_dbid = -1;
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		String ownerArg = String.valueOf(mOwner);
		String emailArg = String.valueOf(CryptoHandler.encryptString(emailAddr));
		String sql = "SELECT `_id` FROM " + TABLE_PERSON_CACHE
				+ " WHERE " + GLOBAL_KEY_OWNER + "=?"
				+ " AND " + PERSON_CACHE_KEY_EMAIL_ADDR + "=?";		
		String[] args = new String[] { ownerArg, emailArg };
		
		// Example: ("a@x", "d1") first tries owner+email+domain. If no row has domain d1, the
		// retry below returns any row for a@x.
		if(domain != null)
		{
			sql += " AND " + PERSON_CACHE_KEY_DOMAIN + "=?";
			args = new String[] { ownerArg, emailArg, domain };
		}

		Cursor cursor = db.rawQuery(sql, args);
		if (cursor.moveToFirst()) {
			person_dbid = cursor.getInt(0);
		}else{
			//- Domain 을 지우고 검색 재시도
			if(domain != null)
			{
				// The retry reuses the already-encrypted email argument. The first cursor stays
				// open until the close after this block.
				sql = "SELECT `_id` FROM " + TABLE_PERSON_CACHE
						+ " WHERE " + GLOBAL_KEY_OWNER + "=?"
						+ " AND " + PERSON_CACHE_KEY_EMAIL_ADDR + "=?";

				Cursor cursor1 = db.rawQuery(sql, new String[] { ownerArg, emailArg });
				if (cursor1.moveToFirst()) {
					person_dbid = cursor1.getInt(0);
				}
				cursor1.close();
			}			
		}
		cursor.close();
		
		return person_dbid;
	}
	
	/**
	 * Deletes by owner and plain email only, so every objid under that email goes, whatever its
	 * stored domain.
	 */
	private void _deleteObjIDs(SQLiteDatabase db, String emailAddr, String domain) {
		db.execSQL("DELETE FROM " + TABLE_OBJIDS 
				+ " WHERE " + GLOBAL_KEY_OWNER + "=?"
				+ " AND " + OBJIDS_KEY_USRID + "=?",
				new Object[] { String.valueOf(mOwner), String.valueOf(emailAddr) });		
	}
			
	/**
	 * Returns the objids in insertion order (ascending `_id`), keeping duplicates. It returns an
	 * empty list, never null, when there are none.
	 */
	private ArrayList<String> _getObjIDs(SQLiteDatabase db, String emailAddr, String domain) {
		
		String sql = "SELECT " + OBJIDS_KEY_OBJID + ", _id"
			+ " FROM " + TABLE_OBJIDS
			+ " WHERE " + GLOBAL_KEY_OWNER + "=?"
			+ " AND " + OBJIDS_KEY_USRID + "=?"
			+ " ORDER BY `_id`";		
	
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(mOwner), String.valueOf(emailAddr) });

		HashSet<String> objSet = new HashSet<String>();
		ArrayList<String> objids = new ArrayList<String>();
		if (cursor.moveToFirst()) {
			do {
				String key_objid = cursor.getString(0);
				objSet.add(key_objid);
				objids.add(key_objid);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return objids;
	}
	
	/**
	 * Inserts one objids row per list entry for the current owner, email and domain. Returns true
	 * for any non-empty list, even if every entry was skipped.
	 */
	private boolean _addNewObjIDs(SQLiteDatabase db, String emailAddr, String domain, ArrayList<String> sipLegs) {
		if (sipLegs != null && sipLegs.size() != 0) {
			HashSet<String> objectSet = new HashSet<String>(sipLegs);
			// Entries are not deduplicated here, so repeated IDs in the list become repeated rows.
			// A null entry throws a NullPointerException at startsWith.
			for (int i = 0; i < sipLegs.size(); ++i) {
				ContentValues values = new ContentValues();
				values.put(GLOBAL_KEY_OWNER, mOwner);
				values.put(OBJIDS_KEY_USRID, emailAddr);
				values.put(OBJIDS_KEY_DOMAIN, domain);
				String addingID = sipLegs.get(i);
				// IDs starting with a blank are not stored
				if(!addingID.startsWith(" "))
				{
					values.put(OBJIDS_KEY_OBJID, sipLegs.get(i));
					db.insert(TABLE_OBJIDS, null, values);
				}
				// Skipped entries are logged too, so the log shows every ID the caller passed.
				Log.i(LOGTAG, "_addNewObjIDs : ".concat(addingID));
			}
			return true;
		} 
		return false;
	}
			
	
	/**
	 * Returns the numbers in insertion order with title and cnumber decrypted; type and extra are
	 * stored as given. It returns an empty list when there are none.
	 */
	private ArrayList<PersonItem.CNumber> _getCNumbers(SQLiteDatabase db, String emailAddr, String domain) {
		String sql = "SELECT `type`,`title`,`cnumber`,`extra` FROM " + TABLE_CNUMBERS
				+ " WHERE " + GLOBAL_KEY_OWNER + "=?"
				+ " AND " + CNUMBERS_KEY_USRID + "=?"
				+ " ORDER BY `_id`";		
						
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(mOwner), String.valueOf(emailAddr) });
		
		ArrayList<PersonItem.CNumber> cnumbers = new ArrayList<PersonItem.CNumber>();
		if (cursor.moveToFirst()) {
			do {
				PersonItem.CNumber item = new PersonItem.CNumber();
				item.type = cursor.getString(0);
				// decryptString receives whatever the column holds, including a null title when
				// none was stored.
				item.title = CryptoHandler.decryptString(cursor.getString(1));
				item.cnumber = CryptoHandler.decryptString(cursor.getString(2));
				item.extra = cursor.getString(3);
				cnumbers.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return cnumbers;
	}

	/**
	 * Matches on owner and plain email only, so numbers under every domain for that email are
	 * removed.
	 */
	private void _deleteCNumbers(SQLiteDatabase db, String emailAddr, String domain) {
		db.execSQL("DELETE FROM " + TABLE_CNUMBERS 
				+ " WHERE " + GLOBAL_KEY_OWNER + "=?"
				+ " AND " + CNUMBERS_KEY_USRID + "=?",
				new Object[] { String.valueOf(mOwner), String.valueOf(emailAddr) });			
	}
	
	/**
	 * Inserts each number unless a row with the same owner, email, type and encrypted number
	 * already exists; title and extra are not compared. Earlier inserts in the same loop count, so
	 * ("mobile","0101") listed twice yields one row.
	 */
	private boolean _addNewCNumbers(SQLiteDatabase db, String emailAddr, String domain, ArrayList<PersonItem.CNumber> cnumbers) {
		if (cnumbers != null && cnumbers.size() != 0) {
			for (PersonItem.CNumber cnumber : cnumbers) {
				
				//--- SELECT
				String query = "SELECT COUNT(*)"
						+ " FROM " + TABLE_CNUMBERS
						+ " WHERE " + GLOBAL_KEY_OWNER + "=?"
						+ " AND " + CNUMBERS_KEY_USRID + "=?"
						+ " AND " + CNUMBERS_KEY_TYPE + "=?"
						+ " AND " + CNUMBERS_KEY_CNUMBER + "=?";
					
				// String.valueOf turns a null type into the text "null", which does not equal the
				// NULL stored for a null type. Such entries are therefore inserted on every call.
				Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(mOwner), String.valueOf(emailAddr),
						String.valueOf(cnumber.type), String.valueOf(CryptoHandler.encryptString(cnumber.cnumber)) });

				int count = 0;
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
				cursor.close();
				
				//--- INSERT
				if(count <= 0){
					// Title and number are encrypted as in the person row; type and extra are
					// stored as given, so they can be compared directly.
					ContentValues values = new ContentValues();
					values.put(GLOBAL_KEY_OWNER, mOwner);
					values.put(CNUMBERS_KEY_USRID, emailAddr);
					values.put(CNUMBERS_KEY_DOMAIN, domain);
					values.put(CNUMBERS_KEY_TYPE, cnumber.type); 
					values.put(CNUMBERS_KEY_TITLE, CryptoHandler.encryptString(cnumber.title));
					values.put(CNUMBERS_KEY_CNUMBER, CryptoHandler.encryptString(cnumber.cnumber));
					values.put(CNUMBERS_KEY_EXTRA, cnumber.extra);
					db.insert(TABLE_CNUMBERS, null, values);
				}
			}
			return true;
		}
		return false;
	}
		
	
	/**
	 * Removes the person row by `_id`. Its child rows are found under the current owner and the
	 * email decrypted from that row. For an id that does not exist, only the final delete runs,
	 * and it affects nothing.
	 */
	public synchronized void deletePerson(int dbid) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		//- before person delete, objids and cnumbers must be purged.
		Cursor cursor = db.rawQuery("SELECT `email_addr`,`domain` FROM " + TABLE_PERSON_CACHE + " WHERE `_id`=" + dbid, null);
		// Children are keyed by plain email, so the stored ciphertext has to be decrypted before
		// it can match usrid.
		if(cursor.moveToFirst() == true)
		{
			String email_addr = CryptoHandler.decryptString(cursor.getString(0));
			String domain = cursor.getString(1);
			_deleteObjIDs(db, email_addr, domain);
			_deleteCNumbers(db, email_addr, domain);
		}
		cursor.close();
		
		// The row delete uses only `_id`, so it removes the row even if it belongs to a different
		// owner than mOwner.
		db.execSQL("DELETE FROM " + TABLE_PERSON_CACHE + " WHERE `_id`=" + dbid);		
	}
	
	/**
	 * Unlike the id-based overload, a non-null domain is part of the person-row match. The child
	 * deletes still ignore it.
	 */
	public synchronized void deletePerson(String emailAddr, String domain) {
		SQLiteDatabase db = this.getWritableDatabase();
		// The child tables are matched on the plain email, while the person row below is matched
		// on the encrypted email.
		_deleteObjIDs(db, emailAddr, domain);
		_deleteCNumbers(db, emailAddr, domain);
		if(domain == null)
		{
			db.execSQL("DELETE FROM " + TABLE_PERSON_CACHE 
					+ " WHERE " + GLOBAL_KEY_OWNER + "=?"
					+ " AND " + PERSON_CACHE_KEY_EMAIL_ADDR + "=?",
					new Object[] { String.valueOf(mOwner), String.valueOf(CryptoHandler.encryptString(emailAddr)) });
			return;
		}
		db.execSQL("DELETE FROM " + TABLE_PERSON_CACHE 
				+ " WHERE " + GLOBAL_KEY_OWNER + "=?"
				+ " AND " + PERSON_CACHE_KEY_EMAIL_ADDR + "=?"
				+ " AND " + PERSON_CACHE_KEY_DOMAIN + "=?",
				new Object[] { String.valueOf(mOwner), String.valueOf(CryptoHandler.encryptString(emailAddr)), String.valueOf(domain) });
	}
	
	/**
	 * Drops and recreates all three tables, wiping cached data for every owner, not just mOwner.
	 * Afterwards the tables have the current onCreate schema.
	 */
	public synchronized void discardAll() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PERSON_CACHE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_OBJIDS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CNUMBERS);
		onCreate(db);
	}

	/**
	 * Read-only wrapper; the domain is passed along but the lookup matches on owner and email
	 * only.
	 */
	public synchronized ArrayList<PersonItem.CNumber> getCNumbers(String emailAddr, String domain){
		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList<PersonItem.CNumber> cnumbers = _getCNumbers(db, emailAddr, domain);
		return cnumbers;
	}
	
	/**
	 * Read-only wrapper returning objids in insertion order, or an empty list when the email has
	 * none.
	 */
	public synchronized ArrayList<String> getObjIDs(String emailAddr, String domain){
		
		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList<String> objids = _getObjIDs(db, emailAddr, domain);
		return objids;
		
	}
}
