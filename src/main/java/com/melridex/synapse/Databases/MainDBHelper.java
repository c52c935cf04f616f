/*
 * Stores contacts, call history, recording entries, device-side contacts and a number-to-name
 * table in one SQLite file, and creates and migrates the tables through the SQLiteOpenHelper
 * callbacks. Nearly every read and write is scoped to the account passed to setOwner, so that call
 * must come before the others; the dev_contacts table has no owner column and is shared by every
 * account. A contact's account names and phone numbers live in two side tables keyed by the
 * contact's plain email, and the public add, update, get and delete methods keep them in step
 * through the private underscore helpers. Several text columns pass through CryptoHandler on write
 * and on read, and lookups by email or phone number encrypt the search value before comparing it
 * with the stored text.
 */
package com.melridex.synapse.Databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.audio.SnailPhoneManager;
import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.Databases.Contact.PersonItem.CNumber;
import com.melridex.synapse.R;
import com.melridex.synapse.TabMore.RecordsView.Record;
import com.melridex.synapse.TabRecents.Recent;
import com.melridex.synapse.Utilities.CryptoHandler;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * SQLite 資料庫處理助手。
 * <p>
 * 本物件負責管理、操作整個 SQLite 的資料庫，將機體的以下專案資料儲存於單一個資料庫檔案：
 * <p>
 * <ul>
 * <li>記事簿（通訊錄）
 * <li>歷史紀錄
 * <li>錄音檔記錄
 * </ul>
 */
public class MainDBHelper extends SQLiteOpenHelper {
	/**
	 * Values kept in the recents `cf` column: new rows get 1 or 0 from Recent.isConfirmed, and the
	 * missed-record count and confirm methods select or set these values.
	 */
	public static final int RECENT_UNCONFIRMED = 0; // 未確認
	public static final int RECENT_CONFIRMED = 1; // 已確認

	private static final String DB_NAME = "main.db";
	/**
	 * Version handed to SQLiteOpenHelper; raising it makes onUpgrade run, so every bump needs a
	 * matching oldVersion block there and the same change in onCreate for fresh installs.
	 */
	private static final int DB_VERSION = 38;

	/**
	 * Table and column names carry backticks so they can be concatenated straight into SQL text,
	 * which also lets SQLite accept the keyword `group` as a column name. Names such as `domain`,
	 * `usrid` and `name` repeat across tables, so a constant declared for one table still names
	 * the same column in another.
	 */
	private static final String TABLE_CONTACTS = "`contacts`"; // 聯絡人
	private static final String TABLE_DEV_CONTACTS = "`dev_contacts`"; // 連絡人
	private static final String TABLE_OBJIDS = "`objids`"; // 使用者名稱金鑰表
	private static final String TABLE_CNUMBERS = "`cnumbers`"; // 手機號碼金鑰表
	private static final String TABLE_RECENTS = "`recents`"; // 歷史紀錄
	private static final String TABLE_PNUMBERS = "`pnumbers`";
	private static final String TABLE_RECORDS = "`records`"; // 錄音檔記錄

	/**
	 * Account column present in every table except dev_contacts; it keeps each signed-in account's
	 * rows apart inside the one shared file.
	 */
	private static final String GLOBAL_KEY_OWNER = "`owner`"; // 連線帳號

	//聯絡人的欄位名稱
	private static final String CONTACTS_KEY_EMAIL_ADDR = "`email_addr`"; // Email
	private static final String CONTACTS_KEY_EMAIL_LOCK = "`email_lock`"; // Email lock string
	private static final String CONTACTS_KEY_DOMAIN = "`domain`"; // 網域名稱
	private static final String CONTACTS_KEY_PORT = "`port`"; // 連接埠號
	private static final String CONTACTS_KEY_PROFILE_VER = "`profile_ver`"; // 名片版本
	private static final String CONTACTS_KEY_NAME = "`name`"; // 聯絡人姓名
	private static final String CONTACTS_KEY_DID = "`did`"; // 聯絡人部門ID
	private static final String CONTACTS_KEY_DIVNAME = "`div_name`"; // 部門名稱
	private static final String CONTACTS_KEY_RID = "`rid`"; // 聯絡人階級ID
	private static final String CONTACTS_KEY_RANKNAME = "`rank_name`"; // 階級名稱
	private static final String CONTACTS_KEY_DUTY = "`duty`"; // 聯絡人職稱
	private static final String CONTACTS_KEY_JOB_TITLE = "`job_title`"; // 聯絡人職務
	private static final String CONTACTS_KEY_WORK_TYPE = "`work_type`"; // 聯絡人業務種類
	private static final String CONTACTS_KEY_COMPANY_NAME = "`company_name`"; // 商業目錄公司名稱
	private static final String CONTACTS_KEY_HOMEPAGE = "`homepage`"; // 商業目錄公司網頁
	private static final String CONTACTS_KEY_ADDRESS = "`address`"; // 商業公司地址
	private static final String CONTACTS_KEY_STATUS_MSG = "`status_msg`"; // 狀態訊息
	private static final String CONTACTS_KEY_PHOTO_VER = "`photo_ver`"; // 影像版本
	private static final String CONTACTS_KEY_SMALL_IMG = "`small_img`"; // 小影像
	private static final String CONTACTS_KEY_LARGE_IMG = "`large_img`"; // 大影像
	private static final String CONTACTS_KEY_OBJECTS_VER = "`objects_ver`"; // 所有帳號清單版本
	private static final String CONTACTS_KEY_CNUMBERS_VER = "`cnumbers_ver`"; // 所有行動電話號碼清單版本
	private static final String CONTACTS_KEY_GROUP = "`group`"; // 群組
	private static final String CONTACTS_KEY_FAVORITE = "`favorite`"; // 我愛再撥

	//私有聯絡人的欄位名稱
	private static final String DEV_CONTACTS_KEY_CID = "`cid`"; // 聯絡人資料庫編號
	private static final String DEV_CONTACTS_KEY_NAME = "`name`"; // 聯絡人姓名
	private static final String DEV_CONTACTS_KEY_SMALL_IMG = "`small_img`"; // 小影像
	private static final String DEV_CONTACTS_KEY_GROUP = "`group`"; // 群組
	private static final String DEV_CONTACTS_KEY_FAVORITE = "`favorite`"; // 我愛再撥

	private static final String OBJIDS_KEY_USRID = "`usrid`"; // Email（對應聯絡人的 Email）
	private static final String OBJIDS_KEY_DOMAIN = "`domain`"; // 網域名稱
	private static final String OBJIDS_KEY_OBJID = "`objid`"; // 使用者名稱

	private static final String CNUMBERS_KEY_USRID = "`usrid`"; // Email（對應聯絡人的 Email）
	private static final String CNUMBERS_KEY_DOMAIN = "`domain`"; // 網域名稱
	private static final String CNUMBERS_KEY_TYPE = "`type`"; // 行動電話號碼種類
	private static final String CNUMBERS_KEY_TITLE = "`title`"; // 行動電話號碼用途名稱
	private static final String CNUMBERS_KEY_CNUMBER = "`cnumber`"; // 行動電話號碼
	private static final String CNUMBERS_KEY_EXTRA = "`extra`"; // 額外資訊

	private static final String RECENTS_KEY_USERNAME = "`username`"; // 使用者名稱
	private static final String RECENTS_KEY_DOMAIN = "`domain`"; // 網域名稱
	private static final String RECENTS_KEY_PORT = "`port`"; // 連接埠號
	private static final String RECENTS_KEY_EMAIL = "`email`"; // Email
	private static final String RECENTS_KEY_SESSION_TYPE = "`session_type`"; // 連線種類
	private static final String RECENTS_KEY_CONTACT_ID = "`contact_id`"; // 聯絡人資料庫編號
	private static final String RECENTS_KEY_INCOMING = "`incoming`"; // 來電／被呼
	private static final String RECENTS_KEY_DESC_TYPE = "`desc_type`"; // 紀錄描述種類
	/**
	 * The column itself is named `cf`, and it holds RECENT_CONFIRMED or RECENT_UNCONFIRMED.
	 */
	private static final String RECENTS_KEY_CONFIRMED = "`cf`"; // 確認／未確認
	private static final String RECENTS_KEY_START_TS = "`start_ts`"; // 開始時間
	private static final String RECENTS_KEY_DURATION = "`duration`"; // 連線時間

	private static final String RECORDS_KEY_USERNAME = "`username`"; // 使用者名稱
	private static final String RECORDS_KEY_DOMAIN = "`domain`"; // 網域名稱
	private static final String RECORDS_KEY_PORT = "`port`"; // 連接埠號
	private static final String RECORDS_KEY_TYPE = "`type`"; // 答錄／通話錄音
	private static final String RECORDS_KEY_CONTACT_ID = "`contact_id`"; // 聯絡人資料庫編號
	private static final String RECORDS_KEY_FILENAME = "`filename`"; // 檔案名稱
	private static final String RECORDS_KEY_START_TS = "`start_ts`"; // 開始時間
	private static final String RECORDS_KEY_DURATION = "`duration`"; // 連線時間

	private static final String PNUMBERS_KEY_PNUM = "`pnum`";
	private static final String PNUMBERS_KEY_NAME = "`name`";

	public  static final String LOGTAG = "MainDBHelper";

	/**
	 * Account that owner-filtered queries match and that new rows are written under; it stays null
	 * until setOwner is called.
	 */
	private String mOwner;
	
	/**
	 * These two values decide whether a user or display name counts as an extension-style number:
	 * it must start with "0", must not start with the prefix, and must be at least this many
	 * characters long. With the defaults, "01234" qualifies while "0123" and "!!0123" do not.
	 */
	private int m_extsipleg_dig_len = 5;
	private String m_extsipleg_x_prefix = "!!";
	
	/**
	 * Reads the default organisation code from the string resources; only the code "cb21" switches
	 * the extension-number rule to 9 characters with "00" excluded, so there "0912345678"
	 * qualifies and "0012345678" does not. The database file itself is only opened by the later
	 * getReadableDatabase and getWritableDatabase calls.
	 */
	public MainDBHelper(Context context) {
	    super(context, DB_NAME, null, DB_VERSION);

        String defaultOrgCode = context.getString( R.string.default_org_code );
        m_extsipleg_dig_len = 5;
        if( defaultOrgCode != null && defaultOrgCode.equals("cb21") ) {
            m_extsipleg_dig_len = 9;
            m_extsipleg_x_prefix = "00";
        }

        Log.i(LOGTAG, "defaultOrgCode : " + defaultOrgCode + "  m_extsipleg_dig_len : " + m_extsipleg_dig_len + " m_extsipleg_x_prefix : " + m_extsipleg_x_prefix);
	}

	/**
	 * SQLiteDatabase類別物件事件：建立資料表
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {              

		// 指定SQLite資料庫的語法——建立資料表
		Log.i(LOGTAG, "onCreate");
    
		// Fresh installs get the full current schema here and onUpgrade is not called for them, so
		// any column added in onUpgrade must also appear in these statements or new installs would
		// lack it. Each table uses an autoincrement `_id`, which the add methods read back with
		// MAX(`_id`).
		final String SQL_CREATE_CONTACTS = "CREATE TABLE " + TABLE_CONTACTS +
			  "(" + 
			  "`_id` INTEGER PRIMARY KEY AUTOINCREMENT," +
			  GLOBAL_KEY_OWNER + " TEXT," +
			  CONTACTS_KEY_EMAIL_ADDR + " TEXT," +
			  CONTACTS_KEY_EMAIL_LOCK + " TEXT," +
			  CONTACTS_KEY_DOMAIN + " TEXT," +
			  CONTACTS_KEY_PORT + " INTEGER," +
			  CONTACTS_KEY_PROFILE_VER + " INTEGER," +
			  CONTACTS_KEY_NAME + " TEXT," +
			  CONTACTS_KEY_DID + " INTEGER," +
			  CONTACTS_KEY_DIVNAME + " TEXT," +
			  CONTACTS_KEY_RID + " INTEGER," +
			  CONTACTS_KEY_RANKNAME + " TEXT," +
			  CONTACTS_KEY_DUTY + " TEXT," +
			  CONTACTS_KEY_JOB_TITLE + " TEXT," +
			  CONTACTS_KEY_WORK_TYPE + " TEXT," +
			  CONTACTS_KEY_COMPANY_NAME + " TEXT," +
			  CONTACTS_KEY_HOMEPAGE + " TEXT," +
			  CONTACTS_KEY_ADDRESS + " TEXT," +
			  CONTACTS_KEY_STATUS_MSG + " TEXT," +
			  CONTACTS_KEY_PHOTO_VER + " INTEGER," +
			  CONTACTS_KEY_SMALL_IMG + " BLOB," +
			  CONTACTS_KEY_LARGE_IMG + " BLOB," +
			  CONTACTS_KEY_OBJECTS_VER + " INTEGER," +
			  CONTACTS_KEY_CNUMBERS_VER + " INTEGER," +
			  CONTACTS_KEY_GROUP + " TEXT," +
			  CONTACTS_KEY_FAVORITE + " INTERGER" +
			  ")";
		db.execSQL(SQL_CREATE_CONTACTS);
    	  
		// Device-side contact table with no owner column and no encryption; the contact id `cid`
		// is kept as text, which the readers turn back into a long.
		final String SQL_CREATE_DEV_CONTACTS = "CREATE TABLE " + TABLE_DEV_CONTACTS +
			  "(" + 
			  "`_id` INTEGER PRIMARY KEY AUTOINCREMENT," +
			  DEV_CONTACTS_KEY_CID + " TEXT," +
			  DEV_CONTACTS_KEY_NAME + " TEXT," +
			  DEV_CONTACTS_KEY_SMALL_IMG + " BLOB," +
			  DEV_CONTACTS_KEY_GROUP + " TEXT," +
			  DEV_CONTACTS_KEY_FAVORITE + " INTERGER" +
			  ")";
		db.execSQL(SQL_CREATE_DEV_CONTACTS);
			  
		// Side table mapping a contact's plain email (`usrid`) and domain to each of its account
		// names; one contact may own many rows here.
		final String SQL_CREATE_OBJIDS = "CREATE TABLE " + TABLE_OBJIDS +
			  "(" + 
			  "`_id` INTEGER PRIMARY KEY AUTOINCREMENT," +
			  GLOBAL_KEY_OWNER + " TEXT," +
			  OBJIDS_KEY_USRID + " TEXT," +
			  OBJIDS_KEY_DOMAIN + " TEXT," +
			  OBJIDS_KEY_OBJID + " TEXT" +
			  ")";
		db.execSQL(SQL_CREATE_OBJIDS);
    	  
		// Side table of a contact's phone numbers; `title` and `cnumber` are stored encrypted,
		// while `type` and `extra` are stored as given.
		final String SQL_CREATE_CNUMBERS = "CREATE TABLE " + TABLE_CNUMBERS +
			  "(" +
			  "`_id` INTEGER PRIMARY KEY AUTOINCREMENT," +
			  GLOBAL_KEY_OWNER + " TEXT," +
			  CNUMBERS_KEY_USRID + " TEXT," +
			  CNUMBERS_KEY_DOMAIN + " TEXT," +
			  CNUMBERS_KEY_TYPE + " TEXT," +
			  CNUMBERS_KEY_TITLE + " TEXT," +
			  CNUMBERS_KEY_CNUMBER + " TEXT," +
			  CNUMBERS_KEY_EXTRA + " TEXT" +
			  ")";
		db.execSQL(SQL_CREATE_CNUMBERS);
    	  
		// Call history; `username` may hold "user/display" text joined by addNewRecent, and
		// `contact_id` is text that the readers parse as a long.
		final String SQL_CREATE_RECENTS = "CREATE TABLE " + TABLE_RECENTS +
			  "(" + 
			  "`_id` INTEGER PRIMARY KEY AUTOINCREMENT," +
			  GLOBAL_KEY_OWNER + " TEXT," +
			  RECENTS_KEY_USERNAME + " TEXT," +
			  RECENTS_KEY_DOMAIN + " TEXT," +
			  RECENTS_KEY_PORT + " INTEGER," +
			  RECENTS_KEY_EMAIL + " TEXT," +
			  RECENTS_KEY_SESSION_TYPE + " INTEGER," +
			  RECENTS_KEY_CONTACT_ID + " TEXT," +
			  RECENTS_KEY_INCOMING + " INTEGER," +
			  RECENTS_KEY_DESC_TYPE + " INTEGER," +
			  RECENTS_KEY_CONFIRMED + " INTEGER," +
			  RECENTS_KEY_START_TS + " INTEGER," +
			  RECENTS_KEY_DURATION + " INTEGER" +
			  ")";
		db.execSQL(SQL_CREATE_RECENTS);
    	  
		final String SQL_CREATE_RECORDED = "CREATE TABLE " + TABLE_RECORDS +
			  "(" + 
			  "`_id` INTEGER PRIMARY KEY AUTOINCREMENT," +
			  GLOBAL_KEY_OWNER + " TEXT," +
			  RECORDS_KEY_USERNAME + " TEXT," +
			  RECORDS_KEY_DOMAIN + " TEXT," +
			  RECORDS_KEY_PORT + " INTEGER," +
			  RECORDS_KEY_TYPE + " TEXT," +
			  RECORDS_KEY_CONTACT_ID + " TEXT," +
			  RECORDS_KEY_FILENAME + " TEXT," +
			  RECORDS_KEY_START_TS + " INTEGER," +
			  RECORDS_KEY_DURATION + " INTEGER" +
			  ")";
		db.execSQL(SQL_CREATE_RECORDED);
		
		// Per-owner table linking a number to a name, maintained by addNewPNumber; onUpgrade
		// repeats the same statement for databases older than this table.
		final String SQL_CREATE_PNUMBERS = "CREATE TABLE " + TABLE_PNUMBERS +
		        "(" + 
		        "`_id` INTEGER PRIMARY KEY AUTOINCREMENT," +
		        GLOBAL_KEY_OWNER + " TEXT," +
		        PNUMBERS_KEY_PNUM + " TEXT," +
		        PNUMBERS_KEY_NAME + " TEXT" +
		        ")";
		db.execSQL(SQL_CREATE_PNUMBERS);
	}

	/**
	 * SQLiteDatabase類別物件事件：更新資料表
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The blocks are not chained with else: each tests oldVersion alone, so an old database
		// passes through every later block in order. Upgrading from 30, for example, adds `extra`,
		// then `div_name` and `rank_name`, `email_lock`, the pnumbers table, the three company
		// columns, `job_title`, `work_type` and finally the recents `email` column. SQLite rejects
		// adding a column that already exists, so each block must cover exactly the versions that
		// lack its columns.
		Log.i(LOGTAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

		// The realm configured for the server becomes the domain of rows written before domains
		// were stored and is the reference for reclassifying history below; String.valueOf turns a
		// null realm into the text "null".
		SnailPhoneManager spm = SnailPhoneManager.getInstance();
		final String realm = spm.config.getConfigString(SnailPhoneEngine.ConfigType.Server, "uamserver", "realm");

		// Only databases at version 28 or older lack the two domain columns; every existing row
		// then gets the realm, so later lookups that filter by domain still find these rows.
		if ((oldVersion <= 28) && (newVersion >= 29)) {
			String sql = "ALTER TABLE " + TABLE_OBJIDS + " ADD COLUMN " + OBJIDS_KEY_DOMAIN + " TEXT";
			Log.i(LOGTAG, "SQL: " + sql);
			db.execSQL(sql);

			sql = "ALTER TABLE " + TABLE_CNUMBERS + " ADD COLUMN " + CNUMBERS_KEY_DOMAIN + " TEXT";
			Log.i(LOGTAG, "SQL: " + sql);
			db.execSQL(sql);

			sql = "UPDATE " + TABLE_OBJIDS + " SET " + OBJIDS_KEY_DOMAIN + "=?";
			Log.i(LOGTAG, "SQL: " + sql);
			db.execSQL(sql, new Object[] {String.valueOf(realm)});

			sql = "UPDATE " + TABLE_CNUMBERS + " SET " + CNUMBERS_KEY_DOMAIN + "=?";
			Log.i(LOGTAG, "SQL: " + sql);
			db.execSQL(sql, new Object[] {String.valueOf(realm)});
		}
	
		// Rows whose domain differs from the realm get session type 1, and such recordings get the
		// literal type 'lvoic'. Every existing row gets contact id '-1' because the new columns
		// would otherwise be null, and getAllRecents and getAllRecords would then throw
		// NumberFormatException from Long.parseLong.
		if (oldVersion <= 29) {
			String sql = "ALTER TABLE " + TABLE_RECENTS + " ADD COLUMN " + RECENTS_KEY_CONTACT_ID + " TEXT";
			Log.i(LOGTAG, "SQL: " + sql);
			db.execSQL(sql);

			sql = "ALTER TABLE " + TABLE_RECORDS + " ADD COLUMN " + RECORDS_KEY_CONTACT_ID + " TEXT";
			Log.i(LOGTAG, "SQL: " + sql);
			db.execSQL(sql);

			sql = "UPDATE " + TABLE_RECENTS + " SET "+RECENTS_KEY_SESSION_TYPE+"=1 WHERE " + RECENTS_KEY_DOMAIN + "!=?";
			Log.i(LOGTAG, "SQL: " + sql);
			db.execSQL(sql, new Object[] {String.valueOf(realm)});

			sql = "UPDATE " + TABLE_RECENTS + " SET "+RECENTS_KEY_CONTACT_ID+"='-1'";
			Log.i(LOGTAG, "SQL: " + sql);
			db.execSQL(sql);

			sql = "UPDATE " + TABLE_RECORDS + " SET " + RECORDS_KEY_TYPE + "='lvoic' WHERE " + RECORDS_KEY_DOMAIN + "!=?";
			Log.i(LOGTAG, "SQL: " + sql);
			db.execSQL(sql, new Object[] {String.valueOf(realm)});

			sql = "UPDATE " + TABLE_RECORDS + " SET "+RECORDS_KEY_CONTACT_ID+"='-1'";
			Log.i(LOGTAG, "SQL: " + sql);
			db.execSQL(sql);
		}

		// Databases at version 30 or older lack the cnumbers `extra` column that _addNewCNumbers
		// writes and _getCNumbers reads.
		if (oldVersion <= 30) {
			String sql = "ALTER TABLE " + TABLE_CNUMBERS + " ADD COLUMN " + CNUMBERS_KEY_EXTRA + " TEXT";
			Log.i(LOGTAG, "SQL: " + sql);
			db.execSQL(sql);
		}

		// Division and rank names are added before the email lock column, matching the order the
		// versions introduced them.
		if (oldVersion <= 31) {
			String sql = "ALTER TABLE " + TABLE_CONTACTS + " ADD COLUMN " + CONTACTS_KEY_DIVNAME + " TEXT";
			Log.i(LOGTAG, "SQL: " + sql);
			db.execSQL(sql);

			sql = "ALTER TABLE " + TABLE_CONTACTS + " ADD COLUMN " + CONTACTS_KEY_RANKNAME + " TEXT";
			Log.i(LOGTAG, "SQL: " + sql);
			db.execSQL(sql);
		}

		if (oldVersion <= 32) {
			String sql = "ALTER TABLE " + TABLE_CONTACTS + " ADD COLUMN " + CONTACTS_KEY_EMAIL_LOCK + " TEXT";
			Log.i(LOGTAG, "SQL: " + sql);
			db.execSQL(sql);
		}

		// The pnumbers table first appears here for databases at version 33 or older; the
		// statement matches the one in onCreate so both paths end with the same schema.
		if (oldVersion <= 33) {
		    final String SQL_CREATE_PNUMBERS = "CREATE TABLE " + TABLE_PNUMBERS +
		            "(" + 
		            "`_id` INTEGER PRIMARY KEY AUTOINCREMENT," +
		            GLOBAL_KEY_OWNER + " TEXT," +
		            PNUMBERS_KEY_PNUM + " TEXT," +
		            PNUMBERS_KEY_NAME + " TEXT" +
		            ")";
		        db.execSQL(SQL_CREATE_PNUMBERS);
		}
		
		// These three columns are read by getPerson and _getPersonByEmailAddr, which only apply
		// them for the business directory domain.
		if (oldVersion <= 34) {
			String sql = "ALTER TABLE " + TABLE_CONTACTS + " ADD COLUMN " + CONTACTS_KEY_COMPANY_NAME + " TEXT";
			Log.i(LOGTAG, "SQL: " + sql);
			db.execSQL(sql);

			sql = "ALTER TABLE " + TABLE_CONTACTS + " ADD COLUMN " + CONTACTS_KEY_HOMEPAGE + " TEXT";
			Log.i(LOGTAG, "SQL: " + sql);
			db.execSQL(sql);

			sql = "ALTER TABLE " + TABLE_CONTACTS + " ADD COLUMN " + CONTACTS_KEY_ADDRESS + " TEXT";
			Log.i(LOGTAG, "SQL: " + sql);
			db.execSQL(sql);
		}
		
		if (oldVersion <= 35) {
			String sql = "ALTER TABLE " + TABLE_CONTACTS + " ADD COLUMN " + CONTACTS_KEY_JOB_TITLE + " TEXT";
			Log.i(LOGTAG, "SQL: " + sql);
			db.execSQL(sql);
		}
		
		if (oldVersion <= 36) {
			String sql = "ALTER TABLE " + TABLE_CONTACTS + " ADD COLUMN " + CONTACTS_KEY_WORK_TYPE + " TEXT";
			Log.i(LOGTAG, "SQL: " + sql);
			db.execSQL(sql);
		}
		
		// The recents `email` column is the newest addition and is read back as index 4 by
		// getAllRecents and getMissedRecents.
		if (oldVersion <= 37) {
	          String sql = "ALTER TABLE " + TABLE_RECENTS + " ADD COLUMN " + RECENTS_KEY_EMAIL + " TEXT";
	          Log.i(LOGTAG, "SQL: " + sql);
	          db.execSQL(sql);
		}
	}

	/**
	 * 設定目前使用者的連線帳號。
	 * 
	 * @param usr 虛電話帳號名稱
	 */
	public void setOwner(String usr) {
		// Only stores the name; it decides which rows later calls read, count and delete, and rows
		// already written under other owners are left untouched.
		mOwner = usr;    	
	}
    
	/**
	 * 新增聯絡人。
	 * 
	 * @param p 要新增的聯絡人物件
	 * 
	 * @return 新增到本機資料庫的資料表編號
	 */
	public int addNewPerson(Person p) {
		int result_dbid;

		// Email, name, division, rank, duty and status message are encrypted before storage; email
		// lock, job title, work type, group and company fields are stored as given. p.getPhoto()
		// is dereferenced three times, so a person without a photo object throws
		// NullPointerException here.
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(GLOBAL_KEY_OWNER, mOwner);
		values.put(CONTACTS_KEY_EMAIL_ADDR, CryptoHandler.encryptString(p.getEmailAddr()));
		values.put(CONTACTS_KEY_EMAIL_LOCK, p.getEmailLock());
		values.put(CONTACTS_KEY_NAME, CryptoHandler.encryptString(p.getName()));
		values.put(CONTACTS_KEY_DID, p.getDID());
		values.put(CONTACTS_KEY_DIVNAME, CryptoHandler.encryptString(p.getDivName()));
		values.put(CONTACTS_KEY_RID, p.getRID());
		values.put(CONTACTS_KEY_RANKNAME, CryptoHandler.encryptString(p.getRankName()));
		values.put(CONTACTS_KEY_DUTY, CryptoHandler.encryptString(p.getDuty()));
		values.put(CONTACTS_KEY_JOB_TITLE, p.getJobTitle());
		values.put(CONTACTS_KEY_WORK_TYPE, p.getWorkType());
		values.put(CONTACTS_KEY_STATUS_MSG, CryptoHandler.encryptString(p.getStatusMsg()));
		values.put(CONTACTS_KEY_PHOTO_VER, p.getPhoto().getVersion());
		values.put(CONTACTS_KEY_SMALL_IMG, p.getPhoto().getSmallImage());
		values.put(CONTACTS_KEY_LARGE_IMG, p.getPhoto().getLargeImage());
		values.put(CONTACTS_KEY_OBJECTS_VER, p.getObjectsVersion());
		values.put(CONTACTS_KEY_CNUMBERS_VER, p.getCNumbersVersion());
		values.put(CONTACTS_KEY_GROUP, p.getGroup());
		values.put(CONTACTS_KEY_FAVORITE, p.getFavorite() ? 1 : 0);
		values.put(CONTACTS_KEY_DOMAIN, p.getDomain());
		values.put(CONTACTS_KEY_PORT, p.getPort());
		values.put(CONTACTS_KEY_PROFILE_VER, p.getVersion());

		values.put(CONTACTS_KEY_COMPANY_NAME, p.getCompanyName());
		values.put(CONTACTS_KEY_HOMEPAGE, p.getHomepage());
		values.put(CONTACTS_KEY_ADDRESS, p.getAddress());
		// The contact row stores the email encrypted, but the side tables below are keyed by the
		// plain email, which is why the readers decrypt it before fetching account names and
		// numbers.
		db.insert(TABLE_CONTACTS, null, values);

		// Object array
		ArrayList<String> objectArray = p.getObjectArray();
		// A null list skips the call; an empty list returns early inside the helper, so both leave
		// no side-table rows.
		if (objectArray!= null) {
			_addNewObjIDs(db, p.getEmailAddr(), p.getDomain(), objectArray);
		}

		// CNumber array
		ArrayList<CNumber> cNumberArray = p.getCNumberArray();
		if (cNumberArray!= null) {
			_addNewCNumbers(db, p.getEmailAddr(), p.getDomain(), cNumberArray);
		}

		// 取得新增的資料列本機資料庫編號
		String sql = "SELECT MAX(`_id`) FROM "+TABLE_CONTACTS+" WHERE "+GLOBAL_KEY_OWNER+"=?";
		// The id returned is the highest `_id` among this owner's contacts, taken to be the row
		// just inserted; db.insert's own return value is not used. If the owner's rows had ids 3
		// and 7 and the insert received 8, the method returns 8.
		Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(mOwner)});
		cursor.moveToFirst();
		result_dbid = cursor.getInt(0);     

		cursor.close();
		return result_dbid;
	}

	/**
	 * 刪除聯絡人（依據本機資料庫編號）。
	 * 
	 * @param local_dbid 本機資料庫編號
	 */
	public void deletePerson(int local_dbid) {
		SQLiteDatabase db = getWritableDatabase();

		// 因為聯絡人可能有 obj_ids, c_numbers 的資料，所以要使用 _delete 來刪除
		{
			// The side tables hold the plain email, so the encrypted value read from the contact
			// row is decrypted first; this lookup must run before the contact row is deleted, or
			// the email could no longer be found. When no row has this id, the side tables are
			// left alone and only the final delete runs.
			String query_for_userid = "SELECT `email_addr`,`domain` FROM "+TABLE_CONTACTS+" WHERE `_id`=" + local_dbid;
			Cursor cur_for_userid = db.rawQuery(query_for_userid, null);
			if (cur_for_userid.moveToFirst()) {
				String userid = CryptoHandler.decryptString(cur_for_userid.getString(0));
				String domain = cur_for_userid.getString(1);

				_deleteObjIDs(db,  userid, domain );
				_deleteCNumbers(db, userid, domain );
			}
			cur_for_userid.close();
		}

		// Deletes by `_id` alone, without the owner filter, so the row is removed whichever
		// account it belongs to.
		String sql = "DELETE FROM " + TABLE_CONTACTS + " WHERE `_id`=" + local_dbid;
		db.execSQL(sql);
	}        

	/**
	 * 刪除歷史紀錄表格全部資料列。
	 */
	public void deleteAllRecents() {
		SQLiteDatabase db = getWritableDatabase();

		// Removes only the current owner's history; other accounts' rows stay in the table.
		String sql = "DELETE FROM "+TABLE_RECENTS+" WHERE "+GLOBAL_KEY_OWNER+"=?";
		db.execSQL(sql, new Object[] {String.valueOf(mOwner)});
	}

	/**
	 * 刪除忘記提醒記錄表格全部資料列。
	 */
	public void deleteMissedRecents() {
		SQLiteDatabase db = getWritableDatabase();

		// Desc type 1 is the category all the missed-record methods work on; rows of other types
		// are kept.
		String sql = "DELETE FROM "+TABLE_RECENTS+" WHERE "+GLOBAL_KEY_OWNER+"=? AND "+RECENTS_KEY_DESC_TYPE+"=1";
		db.execSQL(sql, new Object[] {String.valueOf(mOwner)});
	}

	/**
	 * 刪除指定筆數之前的歷史紀錄表格資料列
	 * 
	 * @param save_limit 儲存最新幾則歷史紀錄。
	 * 
	 * @return 若刪除了超過指定儲存筆數的歷史紀錄，則回傳 true。
	 */
	public boolean deleteOldRecents(int save_limit) {
		final int count;
		
		// 資料庫裡面有幾筆歷史紀錄
		SQLiteDatabase db_read = getReadableDatabase();    	
		// Counting first means the write handle is only opened and the delete only run when
		// trimming is needed; the result is true only when rows beyond the limit existed.
		String sql_read = "SELECT `_id` FROM "+TABLE_RECENTS+" WHERE "+GLOBAL_KEY_OWNER+"=?";
		Cursor cursor = db_read.rawQuery(sql_read, new String[] {String.valueOf(mOwner)});
		count = cursor.getCount();
		cursor.close();
		
		if (count > save_limit) {
			// 開啟「歷史紀錄」以寫入作業開啟
			SQLiteDatabase db_write = getWritableDatabase();
	    	
			// 刪除最舊的歷史紀錄，保留最新 save_limit 則歷史紀錄
			String sql_write = "DELETE FROM "+TABLE_RECENTS+" WHERE "+GLOBAL_KEY_OWNER+"=? AND _id NOT IN (SELECT _id FROM "+TABLE_RECENTS+" WHERE "+GLOBAL_KEY_OWNER+"=? ORDER BY "+RECENTS_KEY_START_TS+" DESC LIMIT "+save_limit+")";  	
			// Keeps the save_limit rows with the latest start_ts and deletes the rest of this
			// owner's rows. With 120 rows and save_limit 100, the 20 oldest are removed; with
			// save_limit 0 the subquery is empty and every row of the owner is deleted.
			db_write.execSQL(sql_write, new Object[] {String.valueOf(mOwner), String.valueOf(mOwner)});
			
			return true;
		}
		
		return false;
	}   	

	/**
	 * 刪除歷史紀錄表格資料列。
	 * 
	 * @param local_dbid 本機資料庫編號
	 */
	public void deleteRecent(int local_dbid) {
		SQLiteDatabase db = getWritableDatabase();
	    	
		// Matches `_id` only, so unlike deleteRecord the owner is not checked.
		String sql = "DELETE FROM "+TABLE_RECENTS+" WHERE `_id`=" + local_dbid;
		db.execSQL(sql);
	}   	

	/**
	 * 更新歷史紀錄表格的聯絡人編號欄位內容。
	 * 
	 * @param local_dbid 歷史紀錄表格資料列編號
	 * @param contactid 聯絡人資料庫編號
	 */
	public void updateRecentContactID(int local_dbid, long contactid) {
		SQLiteDatabase db = getWritableDatabase();
    	
		ContentValues values = new ContentValues();
		// Stored as decimal text because the column is TEXT and getAllRecents parses it with
		// Long.parseLong.
		values.put(RECENTS_KEY_CONTACT_ID, Long.toString(contactid));

		db.update(TABLE_RECENTS, values, "`_id`=" + local_dbid, null);
	}
    
	/**
	 * 新增歷史紀錄到系統。
	 * 
	 * @param recent 系統歷史紀錄物件：所有欄位
	 * @return 新增到本機資料庫的資料表編號
	 */
	public int addNewRecent(Recent recent) {
		int result_dbid;

		// 使用者名稱與顯示名稱以 "/" 合併儲存
		String username = recent.getUsername();
		String dispName = recent.getDispname();
		// Only a non-null user name with a non-empty display name is combined; otherwise the bare
		// user name is stored and the readers return a null display name. When the display name is
		// an extension-style number equal to the user name, it is first replaced by the string
		// SynapseUtils.PhoneNumber.insertHyphen returns. With the defaults, user "0212345678" and
		// display "0212345678" pass all three tests (leading "0", no "!!", 10 ≥ 5), so the stored
		// text is "0212345678/" followed by that returned string.
		if ((username != null) && (dispName != null) && (dispName.length() > 0)) {
			if (dispName.startsWith("0") && (!dispName.startsWith(m_extsipleg_x_prefix)) && dispName.length() >= m_extsipleg_dig_len) {
				if (username.equals(dispName)){
					dispName = SynapseUtils.PhoneNumber.insertHyphen(username);
				}
			}
			// The "/" separator is what getAllRecents and getMissedRecents split on; a user or
			// display name that itself contains "/" produces more than two pieces on read, and
			// then no display name is restored.
			username = username + "/" + dispName;
		}

		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(GLOBAL_KEY_OWNER, mOwner);
		values.put(RECENTS_KEY_USERNAME, username);
		values.put(RECENTS_KEY_DOMAIN, recent.getDomain());
		values.put(RECENTS_KEY_PORT, recent.getPort());
		values.put(RECENTS_KEY_EMAIL, recent.getEmail());
		values.put(RECENTS_KEY_SESSION_TYPE, recent.getSessionType());
		// Stored as text for the same reason as in updateRecentContactID, so the readers can parse
		// it back.
		values.put(RECENTS_KEY_CONTACT_ID, Long.toString(recent.getContactID()));
		values.put(RECENTS_KEY_INCOMING, recent.isIncoming() ? 1 : 0);
		values.put(RECENTS_KEY_DESC_TYPE, recent.getDescType());
		values.put(RECENTS_KEY_CONFIRMED, recent.isConfirmed() ? 1 : 0);
		values.put(RECENTS_KEY_START_TS, recent.getStartTsInSec()); // 時間戳記存到資料庫中採「秒」為單位
		values.put(RECENTS_KEY_DURATION, recent.getDuration());
		db.insert(TABLE_RECENTS, null, values);

		// 取得新增的資料列本機資料庫編號
		String sql = "SELECT MAX(`_id`) FROM "+TABLE_RECENTS+" WHERE "+GLOBAL_KEY_OWNER+"=?";
		// Same MAX(`_id`) read-back as addNewPerson, here over this owner's history rows.
		Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(mOwner)});
		cursor.moveToFirst();
		result_dbid = cursor.getInt(0);     

		cursor.close();
		return result_dbid;
	}
    
	/**
	 * 更新忘記提醒記錄表格所有資料列為確認。
	 */
	public void confirmAllUnconfirmedMissedRecents() {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(RECENTS_KEY_CONFIRMED, RECENT_CONFIRMED);

		// Only this owner's unconfirmed rows of desc type 1 change; confirmed rows and other types
		// stay as they are, so a second call changes nothing.
		db.update(TABLE_RECENTS, values, GLOBAL_KEY_OWNER+"=? AND "+RECENTS_KEY_DESC_TYPE+"=1 AND "+RECENTS_KEY_CONFIRMED+"=0", new String[] {String.valueOf(mOwner)});
	}

	/**
	 * 新增錄音檔記錄到系統。
	 * 
	 * @param record 錄音記錄物件
	 * @return 新增到本機資料庫的資料表編號
	 */
	public int addNewRecord(Record record) {
		int result_dbid;

		// Unlike contacts, no field of a recording entry is encrypted, and the contact id is again
		// kept as decimal text for Long.parseLong in getAllRecords.
		SQLiteDatabase db = getWritableDatabase();
	    	    	
		ContentValues values = new ContentValues();
		values.put(GLOBAL_KEY_OWNER, mOwner);
		values.put(RECORDS_KEY_USERNAME, record.getUsername());
		values.put(RECORDS_KEY_DOMAIN, record.getDomain());
		values.put(RECORDS_KEY_PORT, record.getPort());
		values.put(RECORDS_KEY_TYPE, record.getType());
		values.put(RECORDS_KEY_CONTACT_ID, Long.toString(record.getContactID()));
		values.put(RECORDS_KEY_FILENAME, record.getFilePathName());
		values.put(RECORDS_KEY_START_TS, record.getStartTsInSec()); // 時間戳記存到資料庫中採「秒」為單位
		values.put(RECORDS_KEY_DURATION, record.getDuration());
		db.insert(TABLE_RECORDS, null, values);

		// 取得新增的資料列本機資料庫編號
		String sql = "SELECT MAX(`_id`) FROM "+TABLE_RECORDS+" WHERE "+GLOBAL_KEY_OWNER+"=?";
		// Read-back of the new row's id, scoped to this owner's recording entries.
		Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(mOwner)});
		cursor.moveToFirst();
		result_dbid = cursor.getInt(0);     

		cursor.close();
		return result_dbid;	    	
	}

	/**
	 * 更新錄音檔記錄資料表格的聯絡人編號欄位內容
	 * 
	 * @param record_dbid 錄音檔記錄資料表編號
	 * @param contact_id 聯絡人資料庫編號
	 */
	public void updateRecordContactID(int record_dbid, long contact_id) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(RECORDS_KEY_CONTACT_ID, Long.toString(contact_id));

		// Matches `_id` only; the owner is not part of the condition.
		db.update(TABLE_RECORDS, values, "`_id`=" + record_dbid, null);
	}
    
	/**
	 * 刪除錄音檔記錄表格資料列
	 * 
	 * @param record_dbid 錄音檔記錄資料表編號
	 */
	public void deleteRecord(int record_dbid) {
		SQLiteDatabase db = getWritableDatabase();

		// Unlike deleteRecent, this also requires the row to belong to the current owner, so an id
		// from another account deletes nothing.
		String sql = "DELETE FROM "+TABLE_RECORDS+" WHERE "+GLOBAL_KEY_OWNER+"=? AND `_id`=" + record_dbid;
		db.execSQL(sql, new Object[] {String.valueOf(mOwner)});
	}
    
	/**
	 * 刪除錄音檔記錄表格全部資料列。
	 */
	public void deleteAllRecords() {
		SQLiteDatabase db = getWritableDatabase();

		String sql = "DELETE FROM "+TABLE_RECORDS+" WHERE "+GLOBAL_KEY_OWNER+"=?";
		db.execSQL(sql, new Object[] {String.valueOf(mOwner)});
	}

	/**
	 * 更新聯絡人資訊。
	 * 
	 * @param person_dbid 本機資料庫編號
	 * @param p 要更新的聯絡人物件
	 */
	public void updatePerson(int person_dbid, Person p) {
		// Overwrites the contact row found by `_id`, leaving its owner unchanged, and encrypts the
		// same fields as addNewPerson.
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(CONTACTS_KEY_EMAIL_ADDR, CryptoHandler.encryptString(p.getEmailAddr()));
		values.put(CONTACTS_KEY_EMAIL_LOCK, p.getEmailLock());
		values.put(CONTACTS_KEY_NAME, CryptoHandler.encryptString(p.getName()));
		values.put(CONTACTS_KEY_DID, p.getDID());
		values.put(CONTACTS_KEY_DIVNAME, CryptoHandler.encryptString(p.getDivName()));
		values.put(CONTACTS_KEY_RID, p.getRID());
		values.put(CONTACTS_KEY_RANKNAME, CryptoHandler.encryptString(p.getRankName()));
		values.put(CONTACTS_KEY_DUTY, CryptoHandler.encryptString(p.getDuty()));
		values.put(CONTACTS_KEY_JOB_TITLE, p.getJobTitle());
		values.put(CONTACTS_KEY_WORK_TYPE, p.getWorkType());
		values.put(CONTACTS_KEY_STATUS_MSG, CryptoHandler.encryptString(p.getStatusMsg()));
		values.put(CONTACTS_KEY_PHOTO_VER, p.getPhoto().getVersion());
		values.put(CONTACTS_KEY_SMALL_IMG, p.getPhoto().getSmallImage());
		values.put(CONTACTS_KEY_LARGE_IMG, p.getPhoto().getLargeImage());
		values.put(CONTACTS_KEY_OBJECTS_VER, p.getObjectsVersion());
		values.put(CONTACTS_KEY_CNUMBERS_VER, p.getCNumbersVersion());
		values.put(CONTACTS_KEY_GROUP, p.getGroup());
		values.put(CONTACTS_KEY_FAVORITE, p.getFavorite() ? 1 : 0);
		values.put(CONTACTS_KEY_DOMAIN, p.getDomain());
		values.put(CONTACTS_KEY_PORT, p.getPort());
		values.put(CONTACTS_KEY_PROFILE_VER, p.getVersion());

		values.put(CONTACTS_KEY_COMPANY_NAME, p.getCompanyName());
		values.put(CONTACTS_KEY_HOMEPAGE, p.getHomepage());
		values.put(CONTACTS_KEY_ADDRESS, p.getAddress());
		db.update(TABLE_CONTACTS, values, "`_id`=" + person_dbid, null);

		// 需要把原本的 OBJID 先刪除
		_deleteObjIDs(db, p.getEmailAddr(),p.getDomain() );

		// Obj
		ArrayList<String> objectArray = p.getObjectArray();
		// Account names are replaced rather than merged: the delete above already removed the rows
		// for this email, so a null or empty list leaves the contact with none.
		if (objectArray != null) {
			_addNewObjIDs(db, p.getEmailAddr(), p.getDomain(), objectArray);
		}

		// CNumber
		// 需要把原本的 C Numbers 先刪除
		_deleteCNumbers(db, p.getEmailAddr(),p.getDomain() );

		// Phone numbers follow the same delete-then-insert order; because the old rows are gone,
		// the duplicate check in _addNewCNumbers only filters repeats within the new list.
		ArrayList<CNumber> cNumberArray = p.getCNumberArray();
		if (cNumberArray != null) {
			_addNewCNumbers(db, p.getEmailAddr(), p.getDomain(), cNumberArray);
		}
	}
    
	/**
	 * 刪除本機資料庫全部資料列。
	 */
	public void discardAll() {
		// Clears every table for all owners, including the shared device contacts; the tables
		// themselves remain, and SQLite keeps the AUTOINCREMENT counters, so new ids continue
		// above the old ones.
		SQLiteDatabase db = getWritableDatabase();

		// 搭配 Contacts 刪除 objids, cnumbers table 的內容
		String sql = "DELETE FROM "+TABLE_CONTACTS;
		db.execSQL(sql);
		
		sql = "DELETE FROM "+TABLE_DEV_CONTACTS;
		db.execSQL(sql);

		sql = "DELETE FROM "+TABLE_OBJIDS;
		db.execSQL(sql);

		sql = "DELETE FROM "+TABLE_CNUMBERS;
		db.execSQL(sql);

		sql = "DELETE FROM "+TABLE_RECENTS;
		db.execSQL(sql);

		sql = "DELETE FROM "+TABLE_RECORDS;
		db.execSQL(sql);
		
		sql = "DELETE FROM "+TABLE_PNUMBERS;
		db.execSQL(sql);
	}

	/**
	 * 取得目前儲存於資料庫的所有聯絡人（簡易模式）
	 *  
	 * @return 聯絡人物件
	 */
	public LinkedList<PersonItem> getAllSimplePersonItems() {
		LinkedList<PersonItem> resultList = new LinkedList<PersonItem>();

		// Only id, name, group and favorite are read, so these items carry no email, photo or
		// side-table lists; fillPersonItem can add part of that later. Only the name needs
		// decrypting.
		String query = "SELECT `_id`,`name`,`group`,`favorite` FROM "+TABLE_CONTACTS+" WHERE "+GLOBAL_KEY_OWNER+"=?";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(mOwner)});

		// 若該筆查詢結果為「有」
		if (cursor.moveToFirst()) {
			PersonItem p;

			do {
				p = new PersonItem();
				p.setLocalDBID(cursor.getInt(0));
				p.setName(CryptoHandler.decryptString(cursor.getString(1)));
				p.setGroup(cursor.getString(2));
				// Any stored value other than 1 reads as not favorite.
				boolean favorite = (cursor.getInt(3) == 1);
				p.setFavorite(favorite);
	    	
				resultList.add(p);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return resultList;
	}

	/**
	 * 取得目前儲存於資料庫的所有聯絡人
	 *  
	 * @return 聯絡人物件
	 */
	public LinkedList<PersonItem> getAllPersonItems() {
		SQLiteDatabase db = getReadableDatabase();
		LinkedList<PersonItem> resultList = new LinkedList<PersonItem>();
		PersonItem pi;
		// The cursor indexes below follow this select list, so index 13 is `status_msg` and 15 is
		// `small_img`; inserting a column into the list shifts every later index. Duty, the
		// company fields and the large image are not read.
		String query = "SELECT `_id`,`email_addr`,`email_lock`,`domain`,`port`,`profile_ver`,`name`,`did`,`div_name`,`rid`,`rank_name`,`job_title`,`work_type`,`status_msg`,`photo_ver`,`small_img`,`objects_ver`,`cnumbers_ver`,`group`,`favorite` FROM "+TABLE_CONTACTS+" WHERE "+GLOBAL_KEY_OWNER+"=?";
		Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(mOwner)});

		if (cursor.moveToFirst()) {
			do {
				String emailaddr = CryptoHandler.decryptString(cursor.getString(1));
				String domain = cursor.getString(3);
				// Two more queries run for every contact to fetch its account names and numbers by
				// plain email, so the work grows with the number of contacts.
				ArrayList<String> objects = _getObjIDs(db, emailaddr, domain);
				ArrayList<CNumber> cnumbers = _getCNumbers(db, emailaddr, domain);

				pi = new PersonItem(cursor.getInt(0), -1, emailaddr, cursor.getString(2), domain, cursor.getInt(4), cursor.getInt(5), CryptoHandler.decryptString(cursor.getString(6)), cursor.getInt(7), CryptoHandler.decryptString(cursor.getString(8)), cursor.getInt(9), CryptoHandler.decryptString(cursor.getString(10)),
          		cursor.getString(11), cursor.getString(12), 
          		CryptoHandler.decryptString(cursor.getString(13)), cursor.getInt(14), cursor.getBlob(15), cursor.getInt(16), objects, cursor.getInt(17), cnumbers, cursor.getString(18), (cursor.getInt(19)==1?true:false));
          
				resultList.add(pi);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return resultList;
	}

	/**
	 * 取得所有「我愛再撥」聯絡人的摘要記錄
	 * 
	 * @return 聯絡人物件列表
	 */
	public LinkedList<PersonItem> getAllFavSimplePersonItems() {
		LinkedList<PersonItem> resultList = new LinkedList<PersonItem>();
		
		boolean isfavorite;
		// Only rows whose favorite equals 1 are selected, so every item built below ends up with
		// its favorite flag true.
		String query = "SELECT `_id`,`name`,`group`,`favorite` FROM "+TABLE_CONTACTS+" WHERE "+GLOBAL_KEY_OWNER+"=? AND "+CONTACTS_KEY_FAVORITE+"='1'";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(mOwner)});

		// 若該筆查詢結果為「有」
		if (cursor.moveToFirst()) {
			
			PersonItem p;

			do {
				p = new PersonItem();

				p.setLocalDBID(cursor.getInt(0));
				p.setName(CryptoHandler.decryptString(cursor.getString(1)));
				p.setGroup(cursor.getString(2));
				isfavorite = (cursor.getInt(3) == 1);
				p.setFavorite(isfavorite);
	        	
				resultList.add(p);
			} while (cursor.moveToNext());
		}
		    	
		cursor.close();
		
		return resultList;
	}
    
	/**
	 * 判斷指定聯絡人是否為「我愛再撥」。
	 * 
	 * @param person_dbid 本機資料庫編號
	 * 
	 * @return 若指定聯絡人為「我愛再撥」，則回傳 true，否則為 false。
	 */
	public boolean isFavoritePerson(int person_dbid) {
		boolean isFavorite;

		String query = "SELECT `favorite` FROM "+TABLE_CONTACTS+" WHERE `_id`=" + person_dbid;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		// Returns false both when no row has this id and when favorite is anything but 1; the
		// lookup does not check the owner.
		isFavorite = (cursor.moveToFirst()) && (cursor.getInt(0) == 1);
		    	
		cursor.close();
		
		return isFavorite;
	}
    
	/**
	 * 取得目前儲存於資料庫的所有歷史紀錄。
	 * 
	 * @return 歷史紀錄物件列表
	 */
	public LinkedList<Recent> getAllRecents() {
		LinkedList<Recent> resultList = new LinkedList<Recent>();
		Recent r;
		String username, dispname;

		// Rows come back oldest first by start time.
		String query = "SELECT `_id`,`username`,`domain`,`port`,`email`,`session_type`,`contact_id`,`incoming`,`desc_type`,`cf`,`start_ts`,`duration` FROM "+TABLE_RECENTS+" WHERE "+GLOBAL_KEY_OWNER+"=? ORDER BY `start_ts` ASC";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(mOwner)});

		if (cursor.moveToFirst()) {
			do {
				username = cursor.getString(1);
				dispname = null;
				if (username != null) {
					// Splits the stored "user/display" text; with no "/" the display name stays
					// null, "a/" also gives none because split drops the trailing empty piece, and
					// "a/b/c" keeps "a" as user name with no display name.
					String arr[] = username.split("/");
					username = arr[0];
					String tmp = (arr.length == 2) ? arr[1] : null;
					if (tmp != null) {
				        dispname = tmp;
				        // Same extension-number test as addNewRecent, applied again on read, so a
				        // row whose stored display name still equals the user name is also
				        // returned with insertHyphen's form.
				        if (dispname.startsWith("0") && (!dispname.startsWith(m_extsipleg_x_prefix)) && dispname.length() >= m_extsipleg_dig_len) {
							if (username.equals(dispname)){
								dispname = SynapseUtils.PhoneNumber.insertHyphen(username);
							}
				        }
					}
				}

				// Long.parseLong on `contact_id` throws NumberFormatException for null or
				// non-numeric text; addNewRecent, updateRecentContactID and the upgrade to version
				// 30 all write decimal text here.
				r = new Recent(cursor.getInt(0), username, dispname, cursor.getString(2), cursor.getInt(3), cursor.getString(4), cursor.getInt(5), Long.parseLong(cursor.getString(6)), (cursor.getInt(7) == 1 ? true:false), cursor.getInt(8), (cursor.getInt(9) == 1 ? true:false), cursor.getInt(10), cursor.getInt(11));
				resultList.add(r);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return resultList;
	}
	
	/**
	 * 取得目前儲存於資料庫的所有忘記提醒的歷史紀錄。
	 * 
	 * @return 忘記提醒記錄的歷史紀錄物件列表
	 */
	public LinkedList<Recent> getMissedRecents() {
		LinkedList<Recent> resultList = new LinkedList<Recent>();
		Recent r;
		String username, dispname;

		// Same read as getAllRecents restricted to desc type 1; confirmed and unconfirmed rows are
		// both returned.
		String query = "SELECT `_id`,`username`,`domain`,`port`,`email`,`session_type`,`contact_id`,`incoming`,`desc_type`,`cf`,`start_ts`,`duration` FROM "+TABLE_RECENTS+" WHERE "+GLOBAL_KEY_OWNER+"=? AND "+RECENTS_KEY_DESC_TYPE+"=1 ORDER BY `start_ts` ASC";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(mOwner)});

		if (cursor.moveToFirst()) {
			do {
				username = cursor.getString(1);
				dispname = null;
				if (username != null) {
					String arr[] = username.split("/");
					username = arr[0];
					String tmp = (arr.length == 2) ? arr[1] : null;
					if (tmp != null) {
				        dispname = tmp;
				        if (dispname.startsWith("0") && (!dispname.startsWith(m_extsipleg_x_prefix)) && dispname.length() >= m_extsipleg_dig_len) {
							if (username.equals(dispname)){
								dispname = SynapseUtils.PhoneNumber.insertHyphen(username);
							}
				        }
					}
				}

				r = new Recent(cursor.getInt(0), username, dispname, cursor.getString(2), cursor.getInt(3), cursor.getString(4), cursor.getInt(5), Long.parseLong(cursor.getString(6)), (cursor.getInt(7) == 1 ? true:false), cursor.getInt(8), (cursor.getInt(9) == 1 ? true:false), cursor.getInt(10), cursor.getInt(11));
				resultList.add(r);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return resultList;
	}
	
	/**
	 * 取得未確認忘記提醒記錄的筆數。
	 * 
	 * @return 忘記提醒記錄的筆數
	 */
	public int getNumOfUnconfirmedMissedRecents() {
		int num;

		// Only the row count matters, so a single column is selected and counted through the
		// cursor.
		String query = "SELECT `cf` FROM "+TABLE_RECENTS+" WHERE "+GLOBAL_KEY_OWNER+"=? AND "+RECENTS_KEY_DESC_TYPE+"=1 AND "+RECENTS_KEY_CONFIRMED+"=" + RECENT_UNCONFIRMED;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(mOwner)});

		num = cursor.getCount();
		cursor.close();
		return num;
	}
	
	/**
	 * 取得目前儲存於資料庫的所有錄音檔記錄。
	 * 
	 * @return 錄音檔物件列表
	 */
	public LinkedList<Record> getAllRecords() {
		LinkedList<Record> resultList = new LinkedList<Record>();
		Record r;

		// No ORDER BY is given, so the order of entries is whatever SQLite returns.
		String query = "SELECT `_id`,`username`,`domain`,`port`,`type`,`contact_id`,`filename`,`start_ts`,`duration` FROM "+TABLE_RECORDS+" WHERE "+GLOBAL_KEY_OWNER+"=?";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(mOwner)});

		if (cursor.moveToFirst()) {
			do {
				// The contact id at index 5 is parsed from text, so the same NumberFormatException
				// rule as in getAllRecents applies.
				r = new Record(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getString(4), Long.parseLong(cursor.getString(5)), cursor.getString(6), cursor.getInt(7), cursor.getInt(8));
				resultList.add(r);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return resultList;
	}

	/**
	 * 依據本機資料庫編號，取得儲存於資料庫的某個聯絡人
	 *  
	 * @param local_dbid 本機資料庫編號
	 * @return 聯絡人物件
	 */
	public Person getPerson(int local_dbid) {
		Person p = null;
		SQLiteDatabase db = getReadableDatabase();

		// Looks up by `_id` alone, without the owner filter, and returns null when no row matches.
		String query = "SELECT `email_addr`,`email_lock`,`domain`,`port`,`profile_ver`,`name`,`did`,`div_name`,`rid`,`rank_name`,`duty`,`job_title`,`work_type`,`company_name`,`homepage`,`address`,`status_msg`,`photo_ver`,`small_img`,`large_img`,`objects_ver`,`cnumbers_ver`,`group`,`favorite` FROM "+TABLE_CONTACTS+" WHERE `_id`=" + local_dbid;
 		Cursor cursor = db.rawQuery(query, null);
    	
		if (cursor.moveToFirst()) {
			// The side-table lists are fetched with the decrypted email because those tables store
			// it in plain text.
			String emailAddr = CryptoHandler.decryptString(cursor.getString(0));
			String domain = cursor.getString(2);
			ArrayList<String> objects = _getObjIDs(db, emailAddr, domain);
			ArrayList<CNumber> cnumbers = _getCNumbers(db, emailAddr, domain);
    		
			boolean isfavorite;
			isfavorite = (cursor.getInt(23) == 1);
			// Indexes 13 to 15 are skipped in the constructor call and only used below; index 16
			// is the status message and 23 the favorite flag.
			p = new Person(local_dbid, -1, emailAddr, cursor.getString(1),
						domain, cursor.getInt(3),
						cursor.getInt(4), CryptoHandler.decryptString(cursor.getString(5)),
						cursor.getInt(6), CryptoHandler.decryptString(cursor.getString(7)),
						cursor.getInt(8), CryptoHandler.decryptString(cursor.getString(9)),
						CryptoHandler.decryptString(cursor.getString(10)),
						cursor.getString(11), cursor.getString(12), CryptoHandler.decryptString(cursor.getString(16)), cursor.getInt(17), cursor.getBlob(18),
						cursor.getBlob(19), cursor.getInt(20), objects, cursor.getInt(21),
						cnumbers,
						cursor.getString(22), isfavorite);
    		
			// Company name, homepage and address are applied only for the literal domain
			// "domain.jcontact", which also sets directory type 1; for any other domain those
			// stored columns are ignored.
			if( "domain.jcontact".equals(domain) ) {
				p.setCompanyName(cursor.getString(13));
				p.setHomepage(cursor.getString(14));
				p.setAddress(cursor.getString(15));
				p.setCNLType(1); // 商用電話簿
			}
		}
    	
		cursor.close();

		return p;
	}

	/**
	 * 依據行動電話號碼，取得儲存於資料庫的某個聯絡人。
	 *  
	 * @param cnumber 行動電話號碼
	 * @return 聯絡人物件
	 */
	public Person getPersonByCnumber(String cnumber) {
		// A null number returns null without a query. The number is compared in encrypted form, so
		// a match needs encryptString to return the same text for the same input; the found email
		// must then also belong to a contact of the current owner, or null is returned.
		if( cnumber == null ) return null;
		
		Person p = null;

		SQLiteDatabase db = getReadableDatabase();
    	
		String usrid = _getUsrIDByCnumber(db, cnumber);
		if (usrid != null) {
			p = _getPersonByEmailAddr(db, usrid);
		}
    	
		return p;
	}
    
	/**
	 * 依據 Email，取得儲存於資料庫的某個聯絡人。
	 *  
	 * @param emailAddr E-mail 格式的帳號
	 * @return 聯絡人物件
	 */
	public Person getPersonByEmailAddr(String emailAddr) {
		Person p;

		SQLiteDatabase db = getReadableDatabase();
		// Returns null when the current owner has no contact with this email.
		p = _getPersonByEmailAddr(db, emailAddr);
		return p;
	}
    
	/**
	 * 依據使用者名稱及網域名稱，取得儲存於資料庫的所屬的聯絡人。
	 *  
	 * @param username 使用者名稱
	 * @param domain 網域名稱
	 * @return 聯絡人物件
	 */
	public Person getPersonByObjName(String username, String domain) {
		Person p = null;

		SQLiteDatabase db = getReadableDatabase();
    	
		// Two steps: the account name is turned into a plain email through the objids table, with
		// the domain fallback described in _getUsrIDByObjID, and that email is then looked up as a
		// full contact.
		String emailaddr = _getUsrIDByObjID(db, username, domain);
		if (emailaddr != null) {
			p = _getPersonByEmailAddr(db, emailaddr);
		}
    	
		return p;
	}

	/**
	 * 依據 Email，取得儲存於資料庫的某個聯絡人摘要資訊。
	 *  
	 * @param emailaddr E-mail 格式的帳號
	 * @return 聯絡人摘要物件
	 */
	public PersonItem getPersonItemByEmailAddr(String emailaddr) {
		SQLiteDatabase db = getReadableDatabase();
		// Returns null when the current owner has no contact with this email.
		PersonItem pi = _getPersonItemByEmailAddr(db, emailaddr);    	
		return pi;
	}
    
	/**
	 * 依據使用者名稱及網域名稱，取得儲存於資料庫的所屬的聯絡人物件摘要資訊。
	 *  
	 * @param username 使用者名稱
	 * @param domain 網域名稱
	 * @return 聯絡人摘要物件
	 */
	public PersonItem getPersonItemByObjName(String username, String domain) {
		PersonItem pi = null;

		SQLiteDatabase db = getReadableDatabase();    	
		// Same two-step lookup as getPersonByObjName, but producing the smaller PersonItem.
		String emailaddr = _getUsrIDByObjID(db, username, domain);
		if (emailaddr != null) {
			pi = _getPersonItemByEmailAddr(db, emailaddr);
		}

		return pi;
	}
    
	/**
	 * 取得聯絡人的行動電話號碼清單。
	 * 
	 * @param usrid 聯絡人帳號
	 * @param domain 網域
	 * @return 行動電話號碼清單
	 */
	public ArrayList<CNumber> getCNumbers(String usrid, String domain) {
		SQLiteDatabase db = getReadableDatabase();  	
		// Never returns null; a contact without numbers gives an empty list.
		ArrayList<CNumber> cn_array = _getCNumbers( db, usrid, domain );
		return cn_array;
	}

	/**
	 * 取得聯絡人的帳號（使用者名稱）清單。
	 * 
	 * @param usrid 聯絡人帳號
	 * @param domain 網域
	 * @return 聯絡人帳號清單
	 */
	public ArrayList<String> getObjIDs(String usrid, String domain) {
		SQLiteDatabase db = getReadableDatabase();
		// Never returns null; a contact without account names gives an empty list.
		ArrayList<String> obj_array = _getObjIDs( db, usrid, domain );
		return obj_array;
	}
	
	/**
	 * SQLiteDatabase類別物件專供本類別使用的事件：取得聯絡人物件。
	 * 
	 * @param db SQLiteDatabase類別物件        
	 * @param emailaddr E-mail 格式的帳號
	 * @return 聯絡人物件
	 */
	private Person _getPersonByEmailAddr(SQLiteDatabase db, String emailaddr) {
		Person p = null;
    	
		// The email is encrypted and compared with the stored `email_addr`, so a match depends on
		// encryptString returning identical output for identical input. This select starts with
		// `_id` where getPerson starts with `email_addr`; every other position is the same, so
		// both methods build the Person with the same indexes.
		String query = "SELECT `_id`,`email_lock`,`domain`,`port`,`profile_ver`,`name`,`did`,`div_name`,`rid`,`rank_name`,`duty`,`job_title`,`work_type`,`company_name`,`homepage`,`address`,`status_msg`,`photo_ver`,`small_img`,`large_img`,`objects_ver`,`cnumbers_ver`,`group`,`favorite` FROM "+TABLE_CONTACTS+" WHERE "+GLOBAL_KEY_OWNER+"=? AND "+CONTACTS_KEY_EMAIL_ADDR+"=?";
		Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(mOwner), String.valueOf(CryptoHandler.encryptString(emailaddr))});
    	
		if (cursor.moveToFirst()) {
			String domain = cursor.getString(2);
			// The plain email passed in, not a decrypted column, keys the side-table lookups.
			ArrayList<String> objects = _getObjIDs(db, emailaddr, domain);
			ArrayList<CNumber> cnumbers = _getCNumbers(db, emailaddr, domain);
        	
			boolean isfavorite;
			isfavorite = (cursor.getInt(23) == 1);
			p = new Person(cursor.getInt(0), -1, emailaddr, cursor.getString(1),
						domain, cursor.getInt(3),
						cursor.getInt(4), CryptoHandler.decryptString(cursor.getString(5)),
						cursor.getInt(6), CryptoHandler.decryptString(cursor.getString(7)),
						cursor.getInt(8), CryptoHandler.decryptString(cursor.getString(9)),
						CryptoHandler.decryptString(cursor.getString(10)),
						cursor.getString(11), cursor.getString(12), CryptoHandler.decryptString(cursor.getString(16)), cursor.getInt(17), cursor.getBlob(18),
						cursor.getBlob(19), cursor.getInt(20), objects, cursor.getInt(21),
						cnumbers,
						cursor.getString(22), isfavorite);
			
			// Same business-directory rule as in getPerson.
			if( "domain.jcontact".equals(domain) ) {
				p.setCompanyName(cursor.getString(13));
				p.setHomepage(cursor.getString(14));
				p.setAddress(cursor.getString(15));
				p.setCNLType(1); // 商用電話簿
			}
		}
    	
		cursor.close();
		return p;
	}
    
    /**
	 * SQLiteDatabase類別物件專供本類別使用的事件：取得聯絡人摘要資訊物件。
	 * 
	 * @param db SQLiteDatabase類別物件        
	 * @param emailaddr E-mail 格式的帳號
	 * @return 聯絡人摘要物件
	 */
	public PersonItem _getPersonItemByEmailAddr(SQLiteDatabase db, String emailaddr) {
		PersonItem pi = null;
    	
		// Same lookup as _getPersonByEmailAddr, but with 19 columns: duty, the company fields and
		// the large image are left out, so from index 10 on the positions differ from the Person
		// query.
		String query = "SELECT `_id`,`email_lock`,`domain`,`port`,`profile_ver`,`name`,`did`,`div_name`,`rid`,`rank_name`,`job_title`,`work_type`,`status_msg`,`photo_ver`,`small_img`,`objects_ver`,`cnumbers_ver`,`group`,`favorite` FROM "+TABLE_CONTACTS+" WHERE "+GLOBAL_KEY_OWNER+"=? AND "+CONTACTS_KEY_EMAIL_ADDR+"=?";
		Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(mOwner), String.valueOf(CryptoHandler.encryptString(emailaddr))});
    	
		if (cursor.moveToFirst()) {
			String domain = cursor.getString(2);
			ArrayList<String> objects = _getObjIDs(db, emailaddr, domain);
			ArrayList<CNumber> cnumbers = _getCNumbers(db, emailaddr, domain);
        	
			pi = new PersonItem(cursor.getInt(0), -1, emailaddr, cursor.getString(1),
						domain, cursor.getInt(3),
						cursor.getInt(4), CryptoHandler.decryptString(cursor.getString(5)),
						cursor.getInt(6), CryptoHandler.decryptString(cursor.getString(7)),
						cursor.getInt(8), CryptoHandler.decryptString(cursor.getString(9)),
						cursor.getString(10), cursor.getString(11),
						CryptoHandler.decryptString(cursor.getString(12)), cursor.getInt(13), cursor.getBlob(14), cursor.getInt(15),
						objects, cursor.getInt(16),
						cnumbers,
						cursor.getString(17), cursor.getInt(18) == 1);
		}
    	
		cursor.close();
		return pi;
	}
    		
	/**
	 * SQLiteDatabase類別物件專供本類別使用的事件：取得聯絡人虛電話帳號（依據行動電話號碼）。
	 * 
	 * @param db SQLiteDatabase類別物件        
	 * @param cnumber 行動電話號碼
	 * @return E-mail 格式的帳號
	 */
	private String _getUsrIDByCnumber(SQLiteDatabase db, String cnumber) {
		String emailaddr = null;
    	
		// 行動電話號碼以加密形式儲存
		String query = "SELECT `usrid` FROM "+TABLE_CNUMBERS+" WHERE "+GLOBAL_KEY_OWNER+"=? AND "+CNUMBERS_KEY_CNUMBER+"=?";
		// Returns the plain `usrid` stored with the number, or null; if several rows share the
		// number, the first one returned is used.
		Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(mOwner), String.valueOf(CryptoHandler.encryptString(cnumber))});
    	
		if (cursor.moveToFirst()) {
			emailaddr = cursor.getString(0);
		}
    	
		cursor.close();
		return emailaddr;
	}
    
	/**
	 * SQLiteDatabase類別物件專供本類別使用的事件：取得聯絡人虛電話帳號（依據使用者名稱及網域名稱）。
	 * 
	 * @param db SQLiteDatabase類別物件
	 * @param username 使用者名稱
	 * @param domain 網域名稱
	 * 
	 * @return E-mail 格式的帳號
	 */
	private String _getUsrIDByObjID(SQLiteDatabase db, String username, String domain) {
		String emailaddr = null;
    	
		final String baseQuery = "SELECT `usrid` FROM "+TABLE_OBJIDS+" WHERE "+GLOBAL_KEY_OWNER+"=? AND "+OBJIDS_KEY_OBJID+"=?";
		final String[] baseArgs = new String[] {String.valueOf(mOwner), String.valueOf(username)};
		// Extension-style user names are searched in every domain; other names are narrowed to the
		// given domain when one is passed. With the defaults, "01234" ignores the domain, while
		// "alice" with domain "d" first searches for owner, "alice" and "d".
		String query = baseQuery;
		String[] args = baseArgs;
		
		// If domain is null, all queries are done regardless of domain
		if( username != null && username.startsWith("0") && (!username.startsWith(m_extsipleg_x_prefix)) && username.length() >= m_extsipleg_dig_len ) {
			// EXT-SIP/LEG 號碼不加網域條件
		} else {
			if( domain != null ) {
				query = baseQuery + " AND "+OBJIDS_KEY_DOMAIN+"=?";
				args = new String[] {String.valueOf(mOwner), String.valueOf(username), domain};
			}
		}
		
		Cursor cursor = db.rawQuery(query, args);
    	
		// The first row returned wins if several contacts share the account name.
		if (cursor.moveToFirst()) {
			emailaddr = cursor.getString(0);
		} else { // 找不到時，不限網域再查詢一次
			// On a miss with a non-null domain the query is repeated without the domain, so a name
			// registered under another domain is still found; for extension-style names this
			// repeats the same query.
			if( domain != null ) {
				Cursor retryCursor = db.rawQuery(baseQuery, baseArgs);
				
				if (retryCursor.moveToFirst()) {
					emailaddr = retryCursor.getString(0);
				}
				retryCursor.close();
			}
		}    	
	
		// Closed only after any retry cursor, both opened on the same database handle.
		cursor.close();
		return emailaddr;
	}
    
	/**
	 * SQLiteDatabase類別物件専供本類別使用的事件：新增指定聯絡人的虛電話帳號。
	 * 
	 * @param db SQLiteDatabase類別物件
	 * @param usrid 聯絡人帳號
	 * @param domain 聯絡人網域
	 * @param objarray 要新增的帳號（使用者名稱）清單
	 * @return 新增成功，回傳 true。
	 */
	private boolean _addNewObjIDs(SQLiteDatabase db, String usrid, String domain, ArrayList<String> objarray) {
		ContentValues values;
    	
		// Returns false only for a null or empty list and true even if every entry was skipped.
		// Entries starting with a space are not stored, each repeat in the list is inserted again,
		// and a null entry makes startsWith throw NullPointerException.
		if ((objarray == null) || (objarray.size() == 0)) return false;
    	
		HashSet<String> hs = new HashSet<String>(objarray);
    	
		for (int idx = 0; idx < objarray.size(); idx++) {
			values = new ContentValues();
			values.put(GLOBAL_KEY_OWNER, mOwner);
			values.put(OBJIDS_KEY_USRID, usrid);        
			values.put(OBJIDS_KEY_DOMAIN, domain);
			String objid = objarray.get(idx);
			if (!(objid.startsWith(" "))) { /* 以空白開頭的帳號不登錄 */
				values.put(OBJIDS_KEY_OBJID, objarray.get(idx));
				db.insert(TABLE_OBJIDS, null, values);			
			}
			// Logs every entry, including the ones that were skipped.
			Log.i(LOGTAG, "_addNewObjIDs : " + objid);
		}
    	
		return true;
	}
    
	/**
	 * SQLiteDatabase類別物件専供本類別使用的事件：刪除指定聯絡人的虛電話帳號。
	 * 
	 * @param db SQLiteDatabase類別物件
	 * @param usrid 聯絡人帳號
	 * @param domain 網域
	 */
	private void _deleteObjIDs(SQLiteDatabase db, String usrid, String domain) {
		// Deletes every account-name row for this owner and plain email; CNUMBERS_KEY_USRID names
		// the same `usrid` column that objids uses.
		String sql = "DELETE FROM "+TABLE_OBJIDS+" WHERE "+GLOBAL_KEY_OWNER+"=? AND "+CNUMBERS_KEY_USRID+"=?";
		db.execSQL(sql, new Object[] {String.valueOf(mOwner), String.valueOf(usrid)});
	    	        	 
	}
    
	/**
	 * SQLiteDatabase類別物件専供本類別使用的事件：取得聯絡人的虛電話帳號。
	 * 
	 * @param db SQLiteDatabase類別物件
	 * @param usrid 聯絡人帳號
	 * @param domain 網域
	 * 
	 * @return 聯絡人帳號清單
	 */
	private ArrayList<String> _getObjIDs(SQLiteDatabase db, String usrid, String domain) {
		HashSet<String> hs;
		String objid;
		ArrayList<String> objarray;
		// Ordering by `_id` returns the names in the order they were inserted; with no rows an
		// empty list, not null, is returned.
		Cursor objCursor = db.rawQuery("SELECT `objid` FROM "+TABLE_OBJIDS+" WHERE "+GLOBAL_KEY_OWNER+"=? AND "+CNUMBERS_KEY_USRID+"=? ORDER BY "+"`_id`", new String[] {String.valueOf(mOwner), String.valueOf(usrid)});
		if (objCursor.moveToFirst()) {
			objarray = new ArrayList<String>();
			hs = new HashSet<String>();
	        	
			do {
				objid = objCursor.getString(0);
				objarray.add(objid);

				// 重複性
				hs.add(objid);
			} while (objCursor.moveToNext());
		} else {
			objarray = new ArrayList<String>();
		}
		objCursor.close();
	        	        	 
	    return objarray;
	}    
    
	/**
	 * SQLiteDatabase類別物件専供本類別使用的事件：新增聯絡人的行動電話號碼。
	 * 
	 * @param db SQLiteDatabase類別物件
	 * @param usrid 聯絡人帳號
	 * @param domain 網域
	 * @param cnumbers 要新增的行動電話號碼
	 * @return 新增成功回傳 true
	 */
	private boolean _addNewCNumbers(SQLiteDatabase db, String usrid, String domain, ArrayList<CNumber> cnumbers) {
		ContentValues values;
		if ((cnumbers == null) || (cnumbers.size() == 0)) return false;
	        	
		// Each number is inserted only if no row with the same owner, account, type and encrypted
		// number exists, and since every insert happens before the next check, a repeat within the
		// list is stored once. For [home 0911, home 0911, work 0911] two rows are inserted. The
		// title is not part of the check, so a second title for an existing number is dropped.
		for (CNumber cnumber: cnumbers) {
			String sql_query = "SELECT COUNT(*) " +
							 " FROM "+TABLE_CNUMBERS+" " +
							 " WHERE "+GLOBAL_KEY_OWNER+"=? " +
							 " AND "+CNUMBERS_KEY_USRID+"=? " +
							 " AND "+CNUMBERS_KEY_TYPE+"=? " +
							 " AND "+CNUMBERS_KEY_CNUMBER+"=?";

			int found_count = 0;
			// The number is encrypted before the comparison because it is stored encrypted.
			Cursor cursor = db.rawQuery(sql_query, new String[] {String.valueOf(mOwner), String.valueOf(usrid), String.valueOf(cnumber.type), String.valueOf(CryptoHandler.encryptString(cnumber.cnumber))});        	
			if (cursor.moveToFirst()) {
				found_count = cursor.getInt(0);
			}
			cursor.close();

			if (found_count <= 0) {            	
				values = new ContentValues();
				values.put(GLOBAL_KEY_OWNER, mOwner);
				values.put(CNUMBERS_KEY_USRID, usrid);
				values.put(CNUMBERS_KEY_DOMAIN, domain);
				values.put(CNUMBERS_KEY_TYPE, cnumber.type);
				values.put(CNUMBERS_KEY_TITLE, CryptoHandler.encryptString(cnumber.title));
				values.put(CNUMBERS_KEY_CNUMBER, CryptoHandler.encryptString(cnumber.cnumber));
				values.put(CNUMBERS_KEY_EXTRA, cnumber.extra);
				db.insert(TABLE_CNUMBERS, null, values);
			}
		}
    	        	
		// Returns true whenever the list was non-empty, even if every number already existed.
		return true;
	}
    
	/**
	 * SQLiteDatabase類別物件専供本類別使用的事件：刪除聯絡人的行動電話號碼。
	 * 
	 * @param db SQLiteDatabase類別物件
	 * @param usrid 聯絡人帳號
	 * @param domain 網域
	 */
	private void _deleteCNumbers(SQLiteDatabase db, String usrid, String domain) {
		String sql = "DELETE FROM "+TABLE_CNUMBERS+" WHERE "+GLOBAL_KEY_OWNER+"=? AND "+CNUMBERS_KEY_USRID+"=?";
		// Removes every number of this owner and plain email.
		db.execSQL(sql, new Object[] {String.valueOf(mOwner), String.valueOf(usrid)});
	    	        	 
	}
    
	/**
	 * SQLiteDatabase類別物件専供本類別使用的事件：取得聯絡人的行動電話號碼清單。
	 * 
	 * @param db SQLiteDatabase類別物件
	 * @param usrid 聯絡人帳號
	 * @param domain 網域
	 * 
	 * @return 行動電話號碼清單
	 */
	private ArrayList<CNumber> _getCNumbers(SQLiteDatabase db, String usrid, String domain) {
		ArrayList<CNumber> cnumbers = new ArrayList<CNumber>();
		CNumber cnumber;
	    	    
		// Rows come back in insertion order; title and number are decrypted while type and extra
		// are used as stored.
		Cursor cnumberCursor = db.rawQuery("SELECT `type`,`title`,`cnumber`,`extra` FROM "+TABLE_CNUMBERS+" WHERE "+GLOBAL_KEY_OWNER+"=? AND "+CNUMBERS_KEY_USRID+"=? ORDER BY "+"`_id`", new String[] {String.valueOf(mOwner), String.valueOf(usrid)});
		if (cnumberCursor.moveToFirst()) {            	            	
			do {
				cnumber = new CNumber();
				cnumber.type = cnumberCursor.getString(0);
				cnumber.title = CryptoHandler.decryptString(cnumberCursor.getString(1));
				cnumber.cnumber = CryptoHandler.decryptString(cnumberCursor.getString(2));
				cnumber.extra = cnumberCursor.getString(3);
				cnumbers.add(cnumber);
			} while (cnumberCursor.moveToNext());
		}
		cnumberCursor.close();
	        	    
		return cnumbers;
	}

	/*  私有聯絡人 */

	/**
	 * 新增連絡人
	 * 
	 * @param p 要新增的連絡人物件
	 * @return 新增到本機資料庫的資料表編號
	 */
	public int addNewDevContact(PersonItem p) {
		int result_dbid;

		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		// Device contacts are stored without an owner and without encryption, with the cid saved
		// as decimal text.
		values.put(DEV_CONTACTS_KEY_CID, Long.toString(p.getDevContactID()));
		values.put(DEV_CONTACTS_KEY_NAME, p.getName());
		values.put(DEV_CONTACTS_KEY_SMALL_IMG, p.getPhoto().getSmallImage());
		values.put(DEV_CONTACTS_KEY_GROUP, p.getGroup());
		values.put(DEV_CONTACTS_KEY_FAVORITE, p.getFavorite() ? 1 : 0);
		db.insert(TABLE_DEV_CONTACTS, null, values);

		// 取得新增的資料列本機資料庫編號
		String sql = "SELECT MAX(`_id`) FROM "+TABLE_DEV_CONTACTS;
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		result_dbid = cursor.getInt(0);     

		cursor.close();
		return result_dbid;
	}

	/**
	 * 刪除連絡人（依據聯絡人資料庫編號）。
	 * @param cid 聯絡人資料庫編號
	 */
	public void deleteDevContact(long cid) {
		SQLiteDatabase db = getWritableDatabase();

		// Removes every row whose `cid` matches, for every account.
		String sql = "DELETE FROM "+TABLE_DEV_CONTACTS+" WHERE "+DEV_CONTACTS_KEY_CID+"=" + cid;
		db.execSQL(sql);
	}        
    
	/**
	 * 刪除本機連絡人資料庫全部資料列。
	 */
	public void deleteAllDevContacts() {
		SQLiteDatabase db = getWritableDatabase();

		String sql = "DELETE FROM "+TABLE_DEV_CONTACTS;
		db.execSQL(sql);
	}
    
	/**
	 * 更新連絡人資訊。
	 * @param cid 聯絡人資料庫編號
	 * @param p 要更新的聯絡人物件
	 */
	public void updateDevContact(long cid, PersonItem p) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(DEV_CONTACTS_KEY_NAME, p.getName());
		values.put(DEV_CONTACTS_KEY_SMALL_IMG, p.getPhoto().getSmallImage());
		values.put(DEV_CONTACTS_KEY_GROUP, p.getGroup());
		values.put(DEV_CONTACTS_KEY_FAVORITE, p.getFavorite() ? 1 : 0);
		// The row is found by `cid`, which is not changed; a cid without a row updates nothing and
		// adds no row.
		db.update(TABLE_DEV_CONTACTS, values, DEV_CONTACTS_KEY_CID + "=" + cid, null);
	}
    
	/**
	 * 取得目前儲存於資料庫的所有聯絡人
	 *  
	 * @return 聯絡人物件
	 */
	public LinkedList<PersonItem> getAllDevContactItems() {
		SQLiteDatabase db = getReadableDatabase();
		LinkedList<PersonItem> resultList = new LinkedList<PersonItem>();
		PersonItem pi;
		boolean favorite;
		long cid;
		// Every device contact is returned whatever the current owner; items get local id -1 and a
		// cid parsed from text, and a non-numeric cid makes Long.parseLong throw
		// NumberFormatException.
		String query = "SELECT `cid`,`name`,`small_img`,`group`,`favorite` FROM "+TABLE_DEV_CONTACTS;
		Cursor cursor = db.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			do {
				pi = new PersonItem();
				pi.setLocalDBID(-1);
				cid = Long.parseLong(cursor.getString(0));
				pi.setDevContactID(cid);
				pi.setName(cursor.getString(1));
				pi.getPhoto().setSmallImage(cursor.getBlob(2));
				pi.setGroup(cursor.getString(3));
				favorite = (cursor.getInt(4) == 1);
				pi.setFavorite(favorite);
          
				resultList.add(pi);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return resultList;
	}
	
	/**
	 * 取得目前儲存於資料庫的所有聯絡人（簡易模式）
	 *  
	 * @return 聯絡人物件
	 */
	public LinkedList<PersonItem> getAllSimpleDevContactItems() {
		LinkedList<PersonItem> resultList = new LinkedList<PersonItem>();
		long cid;
		boolean favorite;

		// Same as getAllDevContactItems without the image column, so the items carry no photo
		// data.
		String query = "SELECT `cid`,`name`,`group`,`favorite` FROM "+TABLE_DEV_CONTACTS;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		// 若該筆查詢結果為「有」
		if (cursor.moveToFirst()) {
			PersonItem p;

			do {
				p = new PersonItem();
				p.setLocalDBID(-1);
				cid = Long.parseLong(cursor.getString(0));
				p.setDevContactID(cid);
				p.setName(cursor.getString(1));
				p.setGroup(cursor.getString(2));
				favorite = (cursor.getInt(3) == 1);
				p.setFavorite(favorite);
	    	
				resultList.add(p);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return resultList;
	}
	
	/**
	 * 取得目前儲存於資料庫的所有聯絡人 id 值
	 *  
	 * @return 聯絡人id
	 */
	public LinkedList<Long> getAllDevContactIDs() {
		long cid;
		LinkedList<Long> resultList = new LinkedList<Long>();

		String query = "SELECT `cid` FROM "+TABLE_DEV_CONTACTS;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		// 若該筆查詢結果為「有」
		if (cursor.moveToFirst()) {

			do {
				// Unlike the other readers, the cid is read with getLong instead of being parsed
				// from a string.
				cid = cursor.getLong(0);
	        	
				resultList.add(cid);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return resultList;
	}
	
	/**
	 * 取得所有「我愛再撥」連絡人的摘要記錄
	 * 
	 * @return 聯絡人物件列表
	 */
	public LinkedList<PersonItem> getFavoriteDevContactItems() {
		LinkedList<PersonItem> resultList = new LinkedList<PersonItem>();
		
		boolean isfavorite;
		long cid;
		// Favorite is not selected because the WHERE clause already keeps only favorites, which is
		// why each item's flag is set true below.
		String query = "SELECT `cid`,`name`,`small_img`,`group` FROM "+TABLE_DEV_CONTACTS+" WHERE "+DEV_CONTACTS_KEY_FAVORITE+"='1'";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		// 若該筆查詢結果為「有」
		if (cursor.moveToFirst()) {
			PersonItem p;

			do {
				p = new PersonItem();
				p.setLocalDBID(-1);
				cid = Long.parseLong(cursor.getString(0));
				p.setDevContactID(cid);
				p.setName(cursor.getString(1));
				p.getPhoto().setSmallImage(cursor.getBlob(2));
				p.setGroup(cursor.getString(3));
				isfavorite = true;
				p.setFavorite(isfavorite);
	        	
				resultList.add(p);
			} while (cursor.moveToNext());
		}
		    	
		cursor.close();
		
		return resultList;
	}
	
	/**
	 * 取得目前儲存於資料庫的某個連絡人
	 *  
	 * @param cid 聯絡人資料庫編號
	 * @return 聯絡人物件
	 */
	public PersonItem getDevContactItem(long cid) {
		PersonItem pi = null;
		SQLiteDatabase db = getReadableDatabase();

		// Returns null when no row has this cid; the cid passed in is copied into the item instead
		// of being read back.
		String query = "SELECT `name`,`small_img`,`group`,`favorite` FROM "+TABLE_DEV_CONTACTS+" WHERE "+DEV_CONTACTS_KEY_CID+"=" + cid;
		Cursor cursor = db.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			pi = new PersonItem();
			pi.setLocalDBID(-1);
			pi.setDevContactID(cid);
			pi.setName(cursor.getString(0));
			pi.getPhoto().setSmallImage(cursor.getBlob(1));
			pi.setGroup(cursor.getString(2));
			pi.setFavorite(cursor.getInt(3) == 1);
		}
    	
		cursor.close();

		return pi;
	}
	
	/**
	 * 填滿聯絡人摘要資訊。
	 */
	public void fillPersonItem(PersonItem pi) {
		SQLiteDatabase db = getReadableDatabase();
		// Adds email, email lock, domain, status message, photo version and small image to an item
		// built by the simple readers, keyed by its local id; when no row has that id, the item is
		// left unchanged. The quoted id is compared with the integer key, and SQLite converts it
		// to a number for the match.
		String query = "SELECT `email_addr`,`email_lock`,`domain`,`status_msg`,`photo_ver`,`small_img` FROM "+TABLE_CONTACTS+" WHERE `_id`='" + String.valueOf(pi.getLocalDBID()) + "'";
		Cursor cursor = db.rawQuery(query, null);
                
		if (cursor.moveToFirst()) {
			pi.setEmailAddr(CryptoHandler.decryptString(cursor.getString(0)));  
			pi.setEmailLock(cursor.getString(1));
			pi.setDomain(cursor.getString(2));     
			pi.setStatusMsg(CryptoHandler.decryptString(cursor.getString(3))); 
			pi.getPhoto().setVersion(cursor.getInt(4));        
			// 小影像
			pi.getPhoto().setSmallImage(cursor.getBlob(5));        
		}
              
		cursor.close();    
	}
	
	/**
	 * 填滿連絡人摘要資訊。
	 */
	public void fillDevContactItem(PersonItem pi) {
		SQLiteDatabase db = getReadableDatabase();
		// Only the small image is filled in; the name, group and favorite flag already come from
		// the simple readers.
		String query = "SELECT `small_img` FROM "+TABLE_DEV_CONTACTS+" WHERE "+DEV_CONTACTS_KEY_CID+"='" + String.valueOf(pi.getDevContactID()) + "'";
		Cursor cursor = db.rawQuery(query, null);
                
		if (cursor.moveToFirst()) {
			// 小影像
			pi.getPhoto().setSmallImage(cursor.getBlob(0));
		}
              
		cursor.close();    
	}

	/**
	 * 新增．更新號碼記錄
	 * 
	 * @param number 待記錄號碼
	 * @param name 待記錄號碼的記錄名稱 
	 */
	public void addNewPNumber(String number, String name) {
	    // The update runs first and an insert happens only when no row changed, so each number
	    // keeps one row per owner and a repeated call just renames it.
	    if (!updatePNumber(number, name)) insertPNumber(number, name);
	}
	
	/**
	 * 更新號碼記錄
	 * 
	 * @param number 待更新號碼
	 * @param name 待更新號碼的記錄名稱 
	 * 
	 * @return 有資料列被更新時回傳 true
	 */
	private boolean updatePNumber(String number, String name) {
	    boolean result = false;
  
	    SQLiteDatabase db = getWritableDatabase();
	    final String WHERE = GLOBAL_KEY_OWNER + "=? AND " + PNUMBERS_KEY_PNUM + "=?";
	    ContentValues values = new ContentValues();
	    values.put(PNUMBERS_KEY_NAME, name);
	    
	    // Matches owner and number exactly; update returns how many rows changed, so 0 means the
	    // number has no row yet for this owner.
	    int res = db.update(TABLE_PNUMBERS, values, WHERE, new String[] {String.valueOf(mOwner), number});
	    if (res != 0) {
	        Log.i(LOGTAG,"addPNumber - state : updated.");
	        return true;
	    } 
	    
	    return result;
	}
	
	/**
	 * 新增號碼記錄
	 * 
	 * @param number 待記錄號碼
	 * @param name 待記錄號碼的記錄名稱 
	 */
	private void insertPNumber(String number, String name) {
	    SQLiteDatabase db = getWritableDatabase();
	    
	    ContentValues values = new ContentValues();
	    // Nothing here prevents a second row for the same number; uniqueness depends on
	    // addNewPNumber calling updatePNumber first.
	    values.put(GLOBAL_KEY_OWNER, mOwner);
	    values.put(PNUMBERS_KEY_PNUM, number);
	    values.put(PNUMBERS_KEY_NAME, name);
	    db.insert(TABLE_PNUMBERS, null, values);
	}
	
    /**
     * 取得號碼記錄的總筆數
     * 
     * @return 號碼記錄筆數
     */
    public int getPNumbers() {
        int num = 0;
        
        // The count comes from the cursor's row count over this owner's rows, so an owner without
        // numbers gives 0.
        String query = "SELECT `_id`,`name` FROM " + TABLE_PNUMBERS + " WHERE " + GLOBAL_KEY_OWNER + "=?";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(mOwner)});
        num = cursor.getCount();
        
        cursor.close();
        
        return num;
    }
    
    /**
     * 取得號碼記錄的名稱
     * 
     * @param number 號碼
     * 
     * @return 記錄名稱，查無資料時為 null
     */
    public String getPNumberName(String number) {
        // Returns null when the number has no row and an empty string when the row exists with a
        // null name, so callers can tell the two cases apart.
        String name = null;
        
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT `_id`,`name` FROM " + TABLE_PNUMBERS + " WHERE " + GLOBAL_KEY_OWNER + "=? AND " + PNUMBERS_KEY_PNUM + "=?";
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(mOwner), String.valueOf(number)});
     
        // 若該筆查詢結果為「有」
        if (cursor.moveToFirst()) {
            // The id is read but not used; only the name decides the result.
            @SuppressWarnings("unused")
            int id = cursor.getInt(0);
            name = cursor.getString(1);
            if(name == null)
                name = "";
        }        
       
        cursor.close();
        
        return name;
    }

}
