/*
 * SQLite helper for org.db with two tables whose rows are each tagged with an owner: a cache of
 * CNL blobs looked up by type and division id with a version, and a list of favorite divisions.
 * Every insert stores mOwner and every query, update and delete filters on it, so setOwner decides
 * which rows callers see. The CNL methods are synchronized on the helper; the favorite methods are
 * not. addCNL stores a new cache entry, while updateCNL only rewrites one that already exists.
 */
package com.melridex.synapse.Databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.melridex.synapse.Databases.Contact.DivisionItem;

import java.util.ArrayList;

public class OrgDBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "org.db";
	private static final int DB_VERSION = 3;

	private static final String TABLE_CNL_CACHE = "`cnl_cache`";
	private static final String CNL_CACHE_KEY_DOC = "`doc`";
	private static final String CNL_CACHE_KEY_VER = "`ver`";
	private static final String CNL_CACHE_KEY_DID = "`did`";
	private static final String CNL_CACHE_KEY_TYPE = "`type`";

	/**
	 * Type values for the cache's type column; CNL_TYPE_DIV is also the default for ContactItem
	 * and for a CNL built with no arguments.
	 */
	public static final int CNL_TYPE_DIV = 0;
	public static final int CNL_TYPE_JGROUP = 1;

	/* 자주 가는 조직  DB */
	private static final String TABLE_FAV_DIV_ITEM = "`fav_div_item`";
	private static final String FAV_DIV_ITEM_KEY_NAME = "`name`";
	private static final String FAV_DIV_ITEM_KEY_PID = "`pid`";
	private static final String FAV_DIV_ITEM_KEY_CNUM = "`cnum`";
	private static final String FAV_DIV_ITEM_KEY_DID = "`did`";

	/* global common DB scheme */
	private static final String GLOBAL_KEY_OWNER = "`owner`";

	private String mOwner;

	public static final String LOGTAG = "OrgDBHelper";

	public OrgDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Has no IF NOT EXISTS, so it is only called where the table is absent: in onCreate and right
	 * after discardAllCNLs drops it.
	 */
	private void createCNLCacheTable(SQLiteDatabase sqLiteDatabase) {
		sqLiteDatabase.execSQL(
				"CREATE TABLE " + TABLE_CNL_CACHE + " ("
						+ "`_id` INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ GLOBAL_KEY_OWNER + " TEXT,"
						+ CNL_CACHE_KEY_TYPE + " INTEGER,"
						+ CNL_CACHE_KEY_DID + " INTEGER,"
						+ CNL_CACHE_KEY_VER + " INTEGER,"
                        + CNL_CACHE_KEY_DOC + " BLOB"
						+ ")"
		);
	}

	/**
	 * IF NOT EXISTS lets onUpgrade call this on a database that may already have the table.
	 */
	private void createDivItemTable(SQLiteDatabase sqLiteDatabase) {
		sqLiteDatabase.execSQL(
				"CREATE TABLE IF NOT EXISTS " + TABLE_FAV_DIV_ITEM + " ("
						+ "`_id` INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ GLOBAL_KEY_OWNER + " TEXT,"
						+ FAV_DIV_ITEM_KEY_DID + " INTEGER,"
						+ FAV_DIV_ITEM_KEY_NAME + " TEXT,"
						+ FAV_DIV_ITEM_KEY_PID + " INTEGER,"
						+ FAV_DIV_ITEM_KEY_CNUM + " INTEGER" + ")"
		);
	}

	public synchronized int addCNL(CNL cnl) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(GLOBAL_KEY_OWNER, this.mOwner);
		values.put(CNL_CACHE_KEY_TYPE, cnl.type);
		values.put(CNL_CACHE_KEY_DID, cnl.did);
		values.put(CNL_CACHE_KEY_VER, cnl.ver);
		values.put(CNL_CACHE_KEY_DOC, cnl.doc);

		db.insert(TABLE_CNL_CACHE, null, values);

		// Returns the largest _id in the whole table, across all owners, rather than the rowid
		// from insert; an empty table yields NULL, which getInt reads as 0.
		Cursor cursor = db.rawQuery("SELECT MAX(`_id`) FROM " + TABLE_CNL_CACHE, null);
		cursor.moveToFirst();
		int result = cursor.getInt(0);
		cursor.close();

		return result;
	}

	/**
	 * No duplicate check is made, so adding the same DID twice gives two rows; hasFavDivItem can
	 * be used first. The return is MAX(_id), as in addCNL.
	 */
	public int addFavDivItem(DivisionItem item) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(GLOBAL_KEY_OWNER, this.mOwner);
		values.put(FAV_DIV_ITEM_KEY_DID, item.getDID());
		values.put(FAV_DIV_ITEM_KEY_NAME, item.getName());
		values.put(FAV_DIV_ITEM_KEY_PID, item.getPDID());
		values.put(FAV_DIV_ITEM_KEY_CNUM, item.getNumOfChildNodes());

		db.insert(TABLE_FAV_DIV_ITEM, null, values);

		Cursor cursor = db.rawQuery("SELECT MAX(`_id`) FROM " + TABLE_FAV_DIV_ITEM, null);
		cursor.moveToFirst();
		int result = cursor.getInt(0);
		cursor.close();

		return result;
	}

	public void deleteFavDivItem(int did) {
		SQLiteDatabase db = getWritableDatabase();

		// The match is on owner and did, so only mOwner's row is removed.
		db.execSQL("DELETE FROM " + TABLE_FAV_DIV_ITEM + " WHERE " + GLOBAL_KEY_OWNER + "=?"
				+ " AND " + FAV_DIV_ITEM_KEY_DID + "=" + did, new Object[]{String.valueOf(this.mOwner)});
	}

	public synchronized void discardAllCNLs() {
		SQLiteDatabase db = getWritableDatabase();

		// Dropping the table clears cached entries of every owner, not just mOwner.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CNL_CACHE);

		createCNLCacheTable(db);
	}

	public synchronized CNL getCNL(int type, int did) {
		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT "
				+ CNL_CACHE_KEY_VER + "," + CNL_CACHE_KEY_DOC
				+ " FROM " + TABLE_CNL_CACHE
				+ " WHERE " + GLOBAL_KEY_OWNER + "=?"
				+ " AND " + CNL_CACHE_KEY_TYPE + "=" + type
				+ " AND " + CNL_CACHE_KEY_DID + "=" + did, new String[]{String.valueOf(mOwner)});
		CNL ret = null;
		// A missing row yields null; if several rows match, only the first is read.
		if(cursor.moveToFirst()) {
			ret = new CNL(type, did, cursor.getInt(0), cursor.getBlob(1));
		}
		cursor.close();
		return ret;
	}

	public DivisionItem getFavDivItem(int did) {
		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT"
				+ " " + FAV_DIV_ITEM_KEY_NAME
				+ "," + FAV_DIV_ITEM_KEY_PID
				+ "," + FAV_DIV_ITEM_KEY_CNUM
				+ " FROM " + TABLE_FAV_DIV_ITEM
				+ " WHERE " + GLOBAL_KEY_OWNER + "=?"
				+ " AND " + FAV_DIV_ITEM_KEY_DID + "=" + did, new String[]{String.valueOf(this.mOwner)});
		DivisionItem item = null;
		if(cursor.moveToFirst()) {
			// Depth is fixed at 1 and the favorite flag is left false here, unlike getFavDivItems,
			// which sets it.
			item = new DivisionItem(cursor.getString(0), did, cursor.getInt(1), cursor.getInt(2), 1);
		}
		cursor.close();

		return item;
	}

	public ArrayList<DivisionItem> getFavDivItems() {
		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT " +
				FAV_DIV_ITEM_KEY_DID
						+ "," + FAV_DIV_ITEM_KEY_NAME
						+ "," + FAV_DIV_ITEM_KEY_PID
						+ "," + FAV_DIV_ITEM_KEY_CNUM
						+ " FROM " + TABLE_FAV_DIV_ITEM
						+ " WHERE " + GLOBAL_KEY_OWNER + "=?"
				, new String[]{String.valueOf(this.mOwner)});
		// Never null: with no rows for the owner the list stays empty.
		ArrayList<DivisionItem> items = new ArrayList<>();
		if(cursor.moveToFirst()) {
			do {
				// Column order here is did, name, pid, cnum, while the constructor takes name,
				// did, pid, cnum, hence the shuffled indices.
				DivisionItem item = new DivisionItem(
						cursor.getString(1)
						, cursor.getInt(0)
						, cursor.getInt(2)
						, cursor.getInt(3)
						, 1);
				item.setFavorite(true);
				items.add(item);
			} while(cursor.moveToNext());
		}
		cursor.close();

		return items;
	}

	public boolean hasFavDivItem(int did) {
		return getFavDivItem(did) != null;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		Log.i(LOGTAG, "onCreate");
		createCNLCacheTable(sqLiteDatabase);
		createDivItemTable(sqLiteDatabase);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		Log.i(LOGTAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		// Steps are cumulative: from version 1 both blocks run, and from version 2 only the ALTER
		// adds the type column to the cache.
		if(oldVersion < 2) {
			createDivItemTable(sqLiteDatabase);
		}

		if(oldVersion < 3) {
			final String CREATE_TYPE_COL
					= "ALTER TABLE "
					+ TABLE_CNL_CACHE
					+ " ADD COLUMN "
					+ CNL_CACHE_KEY_TYPE
					+ " INTEGER";
			Log.i(LOGTAG, "SQL: " + CREATE_TYPE_COL);
			sqLiteDatabase.execSQL(CREATE_TYPE_COL);
		}
	}

	public void setOwner(String owner) {
		this.mOwner = owner;
	}

	/**
	 * Only ver and doc change, on rows matching owner, type and did; when none match, nothing is
	 * written and no row is inserted.
	 */
	public synchronized void updateCNL(CNL cnl) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(CNL_CACHE_KEY_VER, cnl.ver);
		values.put(CNL_CACHE_KEY_DOC, cnl.doc);

		db.update(TABLE_CNL_CACHE, values,
				GLOBAL_KEY_OWNER + "=?"
				+ " AND " + CNL_CACHE_KEY_TYPE + "=" + cnl.type
				+ " AND " + CNL_CACHE_KEY_DID + "=" + cnl.did
				, new String[]{String.valueOf(this.mOwner)});
	}

	/**
	 * Plain holder for one cache row; the no-argument form gives type CNL_TYPE_DIV, did -1, ver 0
	 * and a null doc.
	 */
	public static class CNL {
        public int type;
        public int did;
		public int ver;
		public byte[] doc;

		public CNL() {
			this.type = CNL_TYPE_DIV;
			this.did = -1;
			this.ver = 0;
			this.doc = null;
		}

		public CNL(int type, int did, int ver, byte[] doc) {
			this.type = type;
			this.did = did;
			this.ver = ver;
			this.doc = doc;
		}
	}
}
