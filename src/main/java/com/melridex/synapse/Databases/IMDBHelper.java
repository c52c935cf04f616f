/*
 * Stores one user's chat data in a local SQLite file, and can hold several users because every row
 * carries the owner string set through setOwner. There are four tables: chat rooms, chat messages
 * (msg_box), system messages (smsg_box) and outgoing messages still being sent (interim_msgs).
 * Room lists are rebuilt from msg_box. Members come from replaying each room's 'u' invite rows and
 * 'x' removal rows in cursor order, the latest message from its newest 'u' or 'm' row, and the
 * badge from unconfirmed 'm' rows. The rooms table adds title, alarm, saved draft and a cached
 * latest message. Message text, the cached latest message, and the sender, title, content and data
 * of system messages pass through CryptoHandler when written and read. Every query filters on
 * mOwner, so results belong to whichever owner was set last; the public synchronized methods share
 * this object's monitor, so a room scan and the deletes it triggers are not interleaved with other
 * such calls.
 */
package com.melridex.synapse.Databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.IMData.IMRoom;
import com.melridex.synapse.R;
import com.melridex.synapse.Utilities.CryptoHandler;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * Opens im.db at schema version DB_VERSION. onCreate builds the full current schema for a new
 * file, and onUpgrade adds columns to older files, so a new column has to be added in both places.
 */
public class IMDBHelper extends SQLiteOpenHelper {
  public static final String LOGTAG = "IMDBHelper";

  /**
   * Table and column names keep their backticks so they can be concatenated straight into SQL. The
   * same quoted strings are used as ContentValues keys, and SQLite accepts the quoted form there
   * as well.
   */
  private static final String TABLE_ROOMS = "`rooms`";
  private static final String TABLE_MSG_BOX = "`msg_box`";
  private static final String TABLE_SMSG_BOX = "`smsg_box`";
  private static final String TABLE_INTERIM_MSGS = "`interim_msgs`";

  /********************************************Field of table rooms ********************************************/
  private static final String ROOMS_KEY_RID = "`rid`";
  /**
   * Custom room title, read back by getRooms() and fillRoom and written by updateRoom.
   */
  private static final String ROOMS_KEY_C_TITLE = "`ctitle`";
  private static final String ROOMS_KEY_ALARM = "`alarm`";
  private static final String ROOMS_KEY_SAVED_MSG = "`saved_msg`";
  private static final String ROOMS_KEY_LATEST_MSG_TS = "`latest_msg_ts`";
  private static final String ROOMS_KEY_LATEST_MSG = "`latest_msg`";
  /********************************************Field of table rooms ********************************************/

  /********************************************Field of table msg_box ********************************************/
  private static final String MSG_BOX_KEY_RID = "`rid`";
  /**
   * Invite rows store fr and frd as two parts joined by '/'. The member code keeps only the part
   * after the slash, and getRoomIds finds users with a '%/' suffix match.
   */
  private static final String MSG_BOX_KEY_FR = "`fr`";
  private static final String MSG_BOX_KEY_FRD = "`frd`";
  /**
   * Per-room message index, used for ordering, de-duplication and deletes. An invite row with idx
   * -1 or 0 is what marks a rid in msg_box as a real room.
   */
  private static final String MSG_BOX_KEY_IDX = "`idx`";
  /**
   * Seconds, not milliseconds; every reader multiplies by 1000L before building a Date.
   */
  private static final String MSG_BOX_KEY_TS = "`ts`";
  /**
   * <i>mt: 'm':IM, 'u':invite user, 'x':user removed
   * */
  private static final String MSG_BOX_KEY_MT = "`mt`";
  /**
   * Stored encrypted through CryptoHandler and decrypted by every reader of msg_box.
   */
  private static final String MSG_BOX_KEY_TXT = "`txt`";
  /**
   * <i>att: 'c':contact, 'i':image, 'v':video, 'a':audio, 'f':file
   * */
  private static final String MSG_BOX_KEY_AT = "`at`";
  private static final String MSG_BOX_KEY_APR = "`apr`";
  private static final String MSG_BOX_KEY_ATT_PREV_LOC_URI = "`att_prev_loc_uri`";
  private static final String MSG_BOX_KEY_ATT_LOC_URI = "`att_loc_uri`";
  private static final String MSG_BOX_KEY_ATT_URI = "`att_uri`";
  private static final String MSG_BOX_KEY_ATT_DNL_OFFSET = "`att_dnl_offset`";
  /**
   * Holds MSG_UNCONFIRMED (0) or MSG_CONFIRMED (1). Unconfirmed 'm' rows are what the room badge
   * counts.
   */
  private static final String MSG_BOX_KEY_CF = "`cf`";
  /**
   * Read counter. refreshMTypeRd lowers it by one per call, and the message readers cap it at the
   * room's current member count.
   */
  private static final String MSG_BOX_KEY_RD = "`rd`";
  /********************************************Field of table msg_box ********************************************/

  /********************************************Field of table smsg_box ********************************************/
  private static final String SMSG_BOX_KEY_RID = "`rid`";
  private static final String SMSG_BOX_KEY_FR = "`fr`";
  private static final String SMSG_BOX_KEY_FRD = "`frd`";
  private static final String SMSG_BOX_KEY_IDX = "`idx`";
  private static final String SMSG_BOX_KEY_TS = "`ts`";
  /**
   * Added by the version-21 upgrade step, so older rows hold NULL here until rewritten.
   */
  private static final String SMSG_BOX_KEY_ETS = "`ets`";
  /**
   * Added by the version-20 upgrade step. Readers keep SMsg's "default" when this column is NULL.
   */
  private static final String SMSG_BOX_KEY_TYPE = "`type`";
  private static final String SMSG_BOX_KEY_TIT = "`tit`";
  private static final String SMSG_BOX_KEY_CONT = "`cont`";
  private static final String SMSG_BOX_KEY_DA_T = "`da_t`";
  private static final String SMSG_BOX_KEY_DA_N = "`da_n`";
  /**
   * Stored encrypted, while da_t and da_n beside it are stored as plain text.
   */
  private static final String SMSG_BOX_KEY_DA = "`da`";
  private static final String SMSG_BOX_KEY_CF = "`cf`";
  /********************************************Field of table smsg_box ********************************************/

  /********************************************Field of table interim_msgs ********************************************/
  private static final String INTERIM_MSGS_KEY_RID = "`rid`";
  /**
   * <i>mt: 'm':IM, 'u':invite user
   * */
  private static final String INTERIM_MSGS_KEY_MT = "`mt`";
  /**
   * Opaque message document kept as a BLOB and passed through unchanged.
   */
  private static final String INTERIM_MSGS_KEY_MSG_SKV_DOC = "`msg_skv_doc`";
  private static final String INTERIM_MSGS_KEY_ATT_IDENTIFIER = "`att_identifier`";
  private static final String INTERIM_MSGS_KEY_ATT_PREV_LOC_URI = "`att_prev_loc_uri`";
  private static final String INTERIM_MSGS_KEY_ATT_LOC_URI = "`att_loc_uri`";
  private static final String INTERIM_MSGS_KEY_XFORM_ATT_LOC_URI = "`xform_att_loc_uri`";
  private static final String INTERIM_MSGS_KEY_ATT_URI = "`att_uri`";
  /**
   * Holds one of the InterimMsg.STATE_* values.
   */
  private static final String INTERIM_MSGS_KEY_STATE = "`state`";
  /********************************************Field of table interim_msgs ********************************************/

  private final static String DB_NAME = "im.db";
  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade with the file's old version the next time
   * the database is opened.
   */
  private final static int DB_VERSION = 21;


  /**
   * Present in all four tables. Every query and update except discardAll filters on it, so each
   * owner sees only its own rows.
   */
  private static final String GLOBAL_KEY_OWNER = "`owner`";


  /**
   * Values of the cf columns in msg_box and smsg_box.
   */
  public final static int MSG_UNCONFIRMED = 0;
  public final static int MSG_CONFIRMED = 1;


  /**
   * Used only to look up attachment label strings in getTextForAttachment.
   */
  private Context mContext = null;
  /**
   * Null until setOwner runs, and it is bound as the first argument of nearly every query.
   */
  private String mOwner = null;


  /**
   * Runs only when im.db does not exist yet. It creates the version-21 layout directly, so none of
   * the onUpgrade steps run on a fresh install.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    Log.i(LOGTAG, "[onCreate]");
    // latest_msg_ts caches the newest message time in seconds. getRooms(int, int) treats 0 as "not
    // computed yet" and fills it from msg_box.
    db.execSQL("CREATE TABLE " + TABLE_ROOMS + " ("
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + GLOBAL_KEY_OWNER + " TEXT, "
        + ROOMS_KEY_RID + " TEXT, "
        + ROOMS_KEY_C_TITLE + " TEXT, "
        + ROOMS_KEY_ALARM + " INTEGER, "
        + ROOMS_KEY_SAVED_MSG + " BLOB, "
        + ROOMS_KEY_LATEST_MSG_TS + " INTEGER, "
        + ROOMS_KEY_LATEST_MSG + " TEXT)");
    // att_dnl_offset is created here but is neither written nor read anywhere in this class.
    db.execSQL("CREATE TABLE " + TABLE_MSG_BOX + " ("
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + GLOBAL_KEY_OWNER + " TEXT,"
        + MSG_BOX_KEY_RID + " TEXT,"
        + MSG_BOX_KEY_FR + " TEXT,"
        + MSG_BOX_KEY_FRD + " TEXT,"
        + MSG_BOX_KEY_IDX + " INTEGER,"
        + MSG_BOX_KEY_TS + " INTEGER,"
        + MSG_BOX_KEY_MT + " TEXT,"
        + MSG_BOX_KEY_TXT + " TEXT,"
        + MSG_BOX_KEY_AT + " TEXT,"
        + MSG_BOX_KEY_APR + " TEXT,"
        + MSG_BOX_KEY_ATT_PREV_LOC_URI + " TEXT,"
        + MSG_BOX_KEY_ATT_LOC_URI + " TEXT,"
        + MSG_BOX_KEY_ATT_URI + " TEXT,"
        + MSG_BOX_KEY_ATT_DNL_OFFSET + " INTEGER,"
        + MSG_BOX_KEY_CF + " INTEGER,"
        + MSG_BOX_KEY_RD + " INTEGER)");
    // Columns marked off by blank lines (ets, type) are the ones later added by onUpgrade, so the
    // fresh and upgraded layouts end up with the same columns.
    db.execSQL("CREATE TABLE " + TABLE_SMSG_BOX + " ("
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + GLOBAL_KEY_OWNER + " TEXT,"
        + SMSG_BOX_KEY_RID + " TEXT,"
        + SMSG_BOX_KEY_FR + " TEXT,"
        + SMSG_BOX_KEY_FRD + " TEXT,"
        + SMSG_BOX_KEY_IDX + " INTEGER,"
        + SMSG_BOX_KEY_TS + " INTEGER,"

        + SMSG_BOX_KEY_ETS + " INTEGER,"
        + SMSG_BOX_KEY_TYPE + " TEXT,"

        + SMSG_BOX_KEY_TIT + " TEXT,"
        + SMSG_BOX_KEY_CONT + " TEXT,"
        + SMSG_BOX_KEY_DA_T + " TEXT,"
        + SMSG_BOX_KEY_DA_N + " TEXT,"
        + SMSG_BOX_KEY_DA + " TEXT,"
        + SMSG_BOX_KEY_CF + " INTEGER)");
    // One row per outgoing message. Its _id becomes InterimMsg.localDBID, and every later update
    // addresses the row by that id.
    db.execSQL("CREATE TABLE " + TABLE_INTERIM_MSGS + " ("
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + GLOBAL_KEY_OWNER + " TEXT,"
        + INTERIM_MSGS_KEY_RID + " TEXT,"
        + INTERIM_MSGS_KEY_MT + " TEXT,"
        + INTERIM_MSGS_KEY_MSG_SKV_DOC + " BLOB,"
        + INTERIM_MSGS_KEY_ATT_IDENTIFIER + " TEXT,"
        + INTERIM_MSGS_KEY_ATT_PREV_LOC_URI + " TEXT,"
        + INTERIM_MSGS_KEY_ATT_LOC_URI + " TEXT,"
        + INTERIM_MSGS_KEY_XFORM_ATT_LOC_URI + " TEXT,"
        + INTERIM_MSGS_KEY_ATT_URI + " TEXT,"
        + INTERIM_MSGS_KEY_STATE + " INTEGER)");
  }

  /**
   * The steps add up: a file at version 18 skips the first two blocks and runs the da_n, type and
   * ets steps in that order. Each block checks only oldVersion, so an upgrade from any older
   * version applies every later column.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.i(LOGTAG, "[onUpgrade] Upgrading database from version " + oldVersion + " to " + newVersion + " ...");
    /* SMsg */
    if (oldVersion <= 16 && newVersion >= 17) {
      // Old system-message rows had no room id, so the column is added and then filled with 'smsg'
      // for every existing row. Without that fill, the rid filters in getSMsgs and getSMsg would
      // not match those rows.
      String sql = "ALTER TABLE `smsg_box` ADD COLUMN `rid` TEXT";
      Log.i(LOGTAG, "[onUpgrade] SQL: " + sql);
      db.execSQL(sql);
      sql = "UPDATE `smsg_box` SET `rid`='smsg'";
      Log.i(LOGTAG, "[onUpgrade] SQL: " + sql);
      db.execSQL(sql);
    }
    /* IMRoom */
    if (oldVersion <= 17) {
      // Both cached-latest-message columns are added together. Existing rooms get NULL here until
      // getRooms(int, int) or updateRoom writes them.
      String sql = "ALTER TABLE `rooms` ADD COLUMN `latest_msg_ts` INTEGER";
      Log.i(LOGTAG, "[onUpgrade] SQL: " + sql);
      db.execSQL(sql);
      sql = "ALTER TABLE `rooms` ADD COLUMN `latest_msg` TEXT";
      Log.i(LOGTAG, "[onUpgrade] SQL: " + sql);
      db.execSQL(sql);
    }
    /* SMsg */
    if (oldVersion <= 18) {
      // Adds da_n. Rows that existed before the upgrade keep NULL in it.
      String sql = "ALTER TABLE `smsg_box` ADD COLUMN `da_n` TEXT";
      Log.i(LOGTAG, "[onUpgrade] SQL: " + sql);
      db.execSQL(sql);
    }
    /* SMsg */
    if (oldVersion <= 19) {
      // Adds type. Rows that existed before the upgrade keep NULL, which the readers replace with
      // "default".
      String sql = "ALTER TABLE `smsg_box` ADD COLUMN `type` TEXT";
      Log.i(LOGTAG, "[onUpgrade] SQL: " + sql);
      db.execSQL(sql);
    }
    /* SMsg */
    if (oldVersion <= 20) {
      // Adds ets. Rows that existed before the upgrade keep NULL in it.
      String sql = "ALTER TABLE `smsg_box` ADD COLUMN `ets` INTEGER";
      Log.i(LOGTAG, "[onUpgrade] SQL: " + sql);
      db.execSQL(sql);
    }
  }

  /**
   * Only records the context. SQLiteOpenHelper opens the file lazily on the first
   * getReadableDatabase or getWritableDatabase call, and that is when onCreate or onUpgrade runs.
   */
  public IMDBHelper(Context context) {
    super(context, DB_NAME, null, DB_VERSION);
    mContext = context;
  }

  /**
   * Changes the scope of every later call at once. Rows written under one owner are invisible
   * after switching to another, until the owner is switched back.
   */
  public void setOwner(String owner) {
    mOwner = owner;
  }

  /**
   * Inserts without checking for an existing row for the same owner and rid. Callers decide
   * whether one exists, for example through the roomsWithoutRecordInDB list in getRooms().
   */
  private void _createIMRoom(SQLiteDatabase db, IMRoom room) {
    ContentValues cv = new ContentValues();
    cv.put(GLOBAL_KEY_OWNER, mOwner);
    cv.put(ROOMS_KEY_RID, room.getRoomID());
    cv.put(ROOMS_KEY_C_TITLE, room.getCustomTitle());
    // A boolean put into ContentValues is stored by SQLite as 1 or 0, which is why readers compare
    // getInt with 1.
    cv.put(ROOMS_KEY_ALARM, room.isAlarmEnabled());
    cv.put(ROOMS_KEY_SAVED_MSG, room.getSavedMsg());
    // Converts milliseconds to seconds by integer division, so 1,234,567 ms is stored as 1,234. A
    // room with no latest time is stored as 0.
    cv.put(ROOMS_KEY_LATEST_MSG_TS,
        room.getLatestMsgTime() != null ? (room.getLatestMsgTime().getTime() / 1000) : 0);
    // The latest text is cached encrypted, the same way as message text in msg_box.
    cv.put(ROOMS_KEY_LATEST_MSG, CryptoHandler.encryptString(room.getLatestMsgText()));
    // Uses the handle the caller passes in, so it can run in the middle of a scan that already
    // holds the database.
    db.insert(TABLE_ROOMS, null, cv);
  }

  /**
   * Removes the room's rooms row and all of its msg_box rows for the current owner. System
   * messages and interim messages with the same rid are not touched.
   */
  private void _deleteRoom(SQLiteDatabase db, String rid) {
    Log.i(LOGTAG, "[_deleteRoom] >>>>  rid: " + rid);
    String sql = "DELETE FROM " + TABLE_ROOMS + " WHERE " +
        GLOBAL_KEY_OWNER + "=?" + " AND " +
        ROOMS_KEY_RID + "=?";
    // Both deletes bind mOwner first, so a room with the same rid under another owner survives.
    db.execSQL(sql, new Object[]{mOwner, rid});
    sql = "DELETE FROM " + TABLE_MSG_BOX + " WHERE " +
        GLOBAL_KEY_OWNER + "=?" + " AND " +
        MSG_BOX_KEY_RID + "=?";
    db.execSQL(sql, new Object[]{mOwner, rid});
  }

  /**
   * Counts the room's unconfirmed 'm' rows by fetching their cf values and taking the cursor's row
   * count. Invite, removal and other row types never add to the badge.
   */
  private int _getUnconfirmedMTypeMsgsCount(SQLiteDatabase db, String rid) {
    int ret = 0;
    String
        sql = "SELECT " + MSG_BOX_KEY_CF + " FROM " + TABLE_MSG_BOX + " WHERE " +
        GLOBAL_KEY_OWNER + "=?" + " AND " +
        MSG_BOX_KEY_RID + "=?" + " AND " +
        MSG_BOX_KEY_MT + "=" + "'" + "m" + "'" + " AND " +
        MSG_BOX_KEY_CF + "=" + "0";
    // With no matching rows the cursor is empty and the count is 0.
    Cursor c = db.rawQuery(sql, new String[]{mOwner, rid});
    ret = c.getCount();
    c.close();
    return ret;
  }

  /**
   * Reports whether the room has at least one invite row with idx -1 or 0. getRooms() uses that as
   * proof that a rid seen in msg_box is a real room.
   */
  private boolean hasMsgByFirstInvitedIdxOrInvitedOnDialogueIdx(SQLiteDatabase db,
      String rid) {
    boolean ret = false;
    String sql = "SELECT _id" + " FROM " + TABLE_MSG_BOX +
        " WHERE " +
        GLOBAL_KEY_OWNER + "=?" +
        " AND " +
        MSG_BOX_KEY_RID + "=?" +
        " AND " +
        MSG_BOX_KEY_MT + "=" + "'" + "u" + "'" +
        " AND " +
        "(" + MSG_BOX_KEY_IDX + "=" + "-1" + " OR " + MSG_BOX_KEY_IDX + "=" + "0" + ")";
    // Any match is enough; the row contents are not read.
    Cursor c = db.rawQuery(sql, new String[]{mOwner, rid});
    if (c.getCount() > 0) {
      ret = true;
    }
    c.close();
    return ret;
  }

  /*************************************************************************************************/


  /********************************* ROOMS **********************************************/
  public synchronized boolean hasIMRoomByRid(String rid) {
    // Looks only at the rooms table, so a rid that appears only in msg_box is reported as missing.
    boolean ret = false;
    SQLiteDatabase db = this.getReadableDatabase();
    String sql = "SELECT _id FROM " + TABLE_ROOMS +
        " WHERE " +
        GLOBAL_KEY_OWNER + "=?" +
        " AND " +
        ROOMS_KEY_RID + "=?";
    Cursor c = db.rawQuery(sql, new String[]{mOwner, rid});
    if (c.getCount() > 0) {
      ret = true;
    }
    c.close();
    return ret;
  }

  /**
   * Deletes rooms that have no invite message or no members in "msg_box".
   */
  public synchronized ArrayList<IMRoom> getRooms() {
    // ret collects the valid rooms. abnormalRooms collects rooms that replay to an impossible
    // member state, and roomsWithoutRecordInDB collects valid rooms that have no row in the rooms
    // table.
    ArrayList<IMRoom> ret = new ArrayList<IMRoom>();
    ArrayList<IMRoom> abnormalRooms = new ArrayList<IMRoom>();
    ArrayList<IMRoom> roomsWithoutRecordInDB = new ArrayList<IMRoom>();

    // A writable handle is needed because this scan can delete rooms and insert rows into rooms.
    SQLiteDatabase db = this.getWritableDatabase();
    // Room ids are discovered from msg_box, not from the rooms table, so every room with messages
    // is checked, even one without a rooms row.
    String sql = "SELECT DISTINCT " + MSG_BOX_KEY_RID +
        " FROM " + TABLE_MSG_BOX +
        " WHERE " +
        GLOBAL_KEY_OWNER + "=?";
    Cursor c = db.rawQuery(sql, new String[]{mOwner});
    String rid;
    // An owner with no messages returns an empty list, and all the later steps are skipped.
    if (c.moveToFirst()) {
      do {
        rid = c.getString(0);
        /* Don't create rooms by rid (or skip finding a room by rid in db)!!! */
        if (hasMsgByFirstInvitedIdxOrInvitedOnDialogueIdx(db, rid)) {
          // Only the rid is set at this point. Members, latest message, title and badge are filled
          // in by the passes below.
          ret.add(new IMRoom(rid));
        } else {
          // A rid whose messages include no idx -1 or 0 invite is removed outright, rooms row
          // included, while the cursor over the distinct rids is still open.
          _deleteRoom(db, rid);
        }
      } while (c.moveToNext());//Iterate through the DISTINCT rids
    }
    c.close();

    // Each pass below walks the list once per room. Member replay and pruning come first, so the
    // latest-message, rooms-table and badge passes never run for rooms that are about to be
    // deleted.
    if (ret.isEmpty() == false) {
      /* Get members */
      sql = "SELECT " + MSG_BOX_KEY_MT + ", " +
          MSG_BOX_KEY_FR + ", " +
          MSG_BOX_KEY_FRD +
          " FROM " + TABLE_MSG_BOX +
          " WHERE " +
          GLOBAL_KEY_OWNER + "=?" +
          " AND " +
          "(" + MSG_BOX_KEY_MT + "=" + "'" + "u" + "'" + " OR " +
          MSG_BOX_KEY_MT + "=" + "'" + "x" + "'" + ")" +
          " AND " +
          MSG_BOX_KEY_RID + "=?";
      // Rows arrive in cursor order without an ORDER BY, so the replay assumes that an invite is
      // seen before its matching removal.
      for (IMRoom room : ret) {
        c = db.rawQuery(sql, new String[]{mOwner, room.getRoomID()});
        if (c.moveToFirst()) {
          do {
            String mt = c.getString(0);
            // Only 'u' and 'x' rows are selected. Any other type falls through both branches
            // without effect.
            if (mt.equals("u")) {
              // For example, "p/42".split("/") gives {"p", "42"}, and only "42" is passed on. The
              // ASSERTs require exactly one slash in each field.
              String[] fr = c.getString(1).split("/");
              String[] frd = c.getString(2).split("/");
              SynapseUtils.ASSERT(fr.length == 2);
              SynapseUtils.ASSERT(frd.length == 2);
              // The Person is built from the parts after the slash, with null and 0 in the other
              // two positions.
              Person member = new Person(fr[1],
                  null,
                  frd[1],
                  0);
              room.addMember(member);
            } else if (mt.equals("x")) {
              // A removal is applied only while the replayed member list is not empty.
              if (room.hasNoMembers() == false) {
                room.removeMember(c.getString(1),
                    c.getString(2));
              } else {
                // A removal arriving when no members are left makes the room abnormal. The same
                // room can be queued more than once, and the repeated delete and remove then find
                // nothing.
                abnormalRooms.add(room);
              }
            }
          } while (c.moveToNext());
        } else {
          /* Empty chat room. */
          abnormalRooms.add(room);
        }
        // Closing the cursor inside the loop keeps one open cursor per room at most.
        c.close();
      }/*****************end for rooms*****************/

      /*
       *
       * Delete abnormal rooms
       * */
      for (IMRoom room : abnormalRooms) {
        // Deletion waits until the loop over ret has finished. Removing from ret while iterating
        // it would throw ConcurrentModificationException.
        _deleteRoom(db, room.getRoomID());
        ret.remove(room);
      }//Delete abnormal rooms

      // The base query is shared by every room. The type filter and ordering are appended per
      // query so the newest row comes first.
      sql = "SELECT " + MSG_BOX_KEY_TXT + ", " +
          MSG_BOX_KEY_AT + ", " +
          MSG_BOX_KEY_TS +
          " FROM " + TABLE_MSG_BOX +
          " WHERE " +
          GLOBAL_KEY_OWNER + "=?" +
          " AND " +
          MSG_BOX_KEY_RID + "=?";
      /* Query latest msg info */
      for (IMRoom room : ret) {
        // Picks the 'u' or 'm' row with the highest idx. LIMIT 1 means the do-while body runs at
        // most once.
        c = db.rawQuery(sql + " AND " +
                "(" + MSG_BOX_KEY_MT + "=" + "'u'" + " OR " + MSG_BOX_KEY_MT + "=" + "'m'" + ")" +
                " ORDER BY " + MSG_BOX_KEY_IDX + " DESC LIMIT 1",
            new String[]{mOwner, room.getRoomID()});
        if (c.moveToFirst()) {
          do {
            // Decrypted before any check, so a row with NULL text passes whatever decryptString
            // returns for null into the branches below.
            String msgInBox = CryptoHandler.decryptString(c.getString(0));
            // The attachment code is read so the branch below can choose between an attachment
            // label and the message text.
            String at = c.getString(1);
            // The 1000L makes this a long multiplication. A ts of 3,000,000 becomes 3,000,000,000
            // ms, which would overflow an int product.
            long msgTime = c.getInt(2) * 1000L;
            // An attachment label wins over any text. For example, at 'i' shows the image label
            // even when txt is set.
            if (at != null) {
              room.setLatestMsgText(getTextForAttachment(at));
            } else {
              // With no attachment, the decrypted text becomes the latest message when it is
              // present.
              if (msgInBox != null) {
                room.setLatestMsgText(msgInBox);
              } else {
                // Invite rows usually carry no text, so a room whose newest row is an invite shows
                // an empty latest message.
                room.setLatestMsgText("");
              }
            }
            // Set even when the text is empty, so the room has a time for sorting as long as it
            // has any 'u' or 'm' row.
            room.setLatestMsgTime(new Date(msgTime));
          } while (c.moveToNext());
        }
        c.close();
      }

      /**
       * Fill room with additional data
       * */
      sql = "SELECT " +
          ROOMS_KEY_C_TITLE + ", " +
          ROOMS_KEY_ALARM + ", " +
          ROOMS_KEY_SAVED_MSG +
          " FROM " + TABLE_ROOMS +
          " WHERE " +
          GLOBAL_KEY_OWNER + "=?" +
          " AND " +
          ROOMS_KEY_RID + "=?";
      // Loads title, alarm and draft from the rooms table. Rooms without a row there are queued so
      // a row can be created for them after the badge pass.
      for (IMRoom room : ret) {
        // Queried per room with the same owner and rid arguments as the passes above.
        c = db.rawQuery(sql,
            new String[]{mOwner, room.getRoomID()});
        // When more than one row exists for the same owner and rid, only the first one is read.
        if (c.moveToFirst()) {
          room.setCustomTitle(c.getString(0));
          // Compares with 1 because the alarm flag was stored as 1 or 0.
          room.enableAlarm(c.getInt(1) == 1 ? true : false);
          room.setSavedMsg(c.getBlob(2));
        } else {
          // The room stays in ret and is still returned, just without a stored title, alarm or
          // draft.
          roomsWithoutRecordInDB.add(room);
        }
        c.close();
      }/*****************end for rooms*****************/
      /**
       * Fill number of unconfirmed "m" type message for each room
       * */
      for (IMRoom room : ret) {
        // Every surviving room gets its badge from the unconfirmed 'm' count, including rooms just
        // queued for creation.
        room.setBadgeNum(_getUnconfirmedMTypeMsgsCount(db, room.getRoomID()));
      }

      if (roomsWithoutRecordInDB.isEmpty() == false) {
        /**
         * Create a row in rooms only
         * */
        for (IMRoom room : roomsWithoutRecordInDB) {
          // Flagged as new before its row is inserted, so callers can tell which rooms this scan
          // created.
          room.setNewRoom(true);
          // The insert runs after the latest-message pass, so the new row already caches that
          // room's latest time and text.
          _createIMRoom(db, room);
        }
      }
      /*************************************/
    }
    // Returns an empty list when the owner has no valid rooms. Rooms pruned above are missing from
    // the result and from the database.
    return ret;
  }

  /**
   * Fills the latest message and the rooms-table extras of a single room. It does no member
   * replay, badge count or pruning, and fields stay unchanged when no rows match.
   */
  public synchronized void fillRoom(IMRoom room) {
    // A readable handle is enough because this method never writes.
    SQLiteDatabase db = this.getReadableDatabase();
    // Same newest-by-idx 'u' or 'm' query as in getRooms(), applied to just this room.
    String sql = "SELECT " + MSG_BOX_KEY_TXT + ", " +
        MSG_BOX_KEY_AT + ", " +
        MSG_BOX_KEY_TS +
        " FROM " + TABLE_MSG_BOX +
        " WHERE " +
        GLOBAL_KEY_OWNER + "=?" +
        " AND " +
        MSG_BOX_KEY_RID + "=?"
        + " AND " +
        "(" + MSG_BOX_KEY_MT + "=" + "'u'" + " OR " + MSG_BOX_KEY_MT + "=" + "'m'" + ")" + " ORDER BY " + MSG_BOX_KEY_IDX
        + " DESC LIMIT 1";
    /* Query latest msg info */
    Cursor c = db.rawQuery(sql, new String[]{mOwner, room.getRoomID()});
    // LIMIT 1 means the loop body runs at most once.
    if (c.moveToFirst()) {
      do {
        String msgInBox = CryptoHandler.decryptString(c.getString(0));
        String at = c.getString(1);
        // The 1000L keeps the seconds-to-milliseconds conversion in long arithmetic.
        long msgTime = c.getInt(2) * 1000L;
        if (at != null) {
          room.setLatestMsgText(getTextForAttachment(at));
        } else {
          if (msgInBox != null) {
            room.setLatestMsgText(msgInBox);
          } else {
            room.setLatestMsgText("");
          }
        }
        room.setLatestMsgTime(new Date(msgTime));
      } while (c.moveToNext());
    }
    // The cursor is closed before reuse because the variable is reassigned by the next query.
    c.close();

    // Title, alarm and saved draft come only from the rooms table. Without a row there, they keep
    // whatever the room object already held.
    sql = "SELECT " +
        ROOMS_KEY_C_TITLE + ", " +
        ROOMS_KEY_ALARM + ", " +
        ROOMS_KEY_SAVED_MSG +
        " FROM " + TABLE_ROOMS +
        " WHERE " +
        GLOBAL_KEY_OWNER + "=?" +
        " AND " +
        ROOMS_KEY_RID + "=?";
    c = db.rawQuery(sql,
        new String[]{mOwner, room.getRoomID()});
    // Only the first matching rooms row is read.
    if (c.moveToFirst()) {
      room.setCustomTitle(c.getString(0));
      room.enableAlarm(c.getInt(1) == 1 ? true : false);
      room.setSavedMsg(c.getBlob(2));
    }
    c.close();

  }

  /**
   * Reads one page of rooms from the rooms table, newest cached latest message first. SQLite's
   * "LIMIT a,b" means skip a rows and return b, so startIndex 20 with offset 10 returns rows 21 to
   * 30.
   */
  public synchronized ArrayList<IMRoom> getRooms(int startIndex, int offset) {
    ArrayList<IMRoom> ret = new ArrayList<IMRoom>();

    // Writable because rooms can be backfilled and abnormal rooms deleted during the read.
    SQLiteDatabase db = this.getWritableDatabase();
    // The sort uses the cached seconds value, so rooms still at 0 sort last until they are
    // backfilled.
    String sql =
        "SELECT " + ROOMS_KEY_RID + ", " + ROOMS_KEY_LATEST_MSG_TS + ", " + ROOMS_KEY_LATEST_MSG +
            " FROM " + TABLE_ROOMS +
            " WHERE " +
            GLOBAL_KEY_OWNER + "=?" +
            " ORDER BY " + ROOMS_KEY_LATEST_MSG_TS + " DESC" +
            " LIMIT " + String.valueOf(startIndex) + "," + String.valueOf(offset);
    // idx tracks each room's position in ret, so emptyRooms can point back to the entries that
    // need a backfill.
    int idx = 0;
    // Holds the positions in ret of rooms whose cached latest time is still 0.
    ArrayList<Integer> emptyRooms = new ArrayList<Integer>();
    Cursor c = db.rawQuery(sql, new String[]{mOwner});
    String rid;
    if (c.moveToFirst()) {
      do {
        rid = c.getString(0);
        IMRoom room = new IMRoom(rid);
        // A cached time of 0 means no latest message has been stored yet. The room is remembered
        // by position and filled from msg_box below.
        if (c.getInt(1) == 0) {
          // The position is recorded before the add and increment below, so it equals the room's
          // later index in ret.
          emptyRooms.add(idx);
        } else {
          // The cached time is in seconds; the 1000L multiplication turns it into milliseconds for
          // the Date.
          room.setLatestMsgTime(new Date(c.getInt(1) * 1000L));
          room.setLatestMsgText(CryptoHandler.decryptString(c.getString(2)));
        }
        // Every row is added, so the positions recorded in emptyRooms stay valid.
        ret.add(room);
        idx++;
      } while (c.moveToNext());
    }
    c.close();

    /* Rooms without a stored latest msg take it from msg_box */
    sql =
        "SELECT " + MSG_BOX_KEY_TXT + ", " + MSG_BOX_KEY_AT + ", " +
            MSG_BOX_KEY_TS +
            " FROM " + TABLE_MSG_BOX +
            " WHERE " +
            GLOBAL_KEY_OWNER + "=?"
            + " AND " + MSG_BOX_KEY_RID + "=?";
    // The backfill runs before pruning, so the positions still match ret. After abnormal rooms are
    // removed below, those positions would shift.
    for (Integer i : emptyRooms) {
      // intValue turns the stored position back into an index into ret.
      IMRoom room = ret.get(i.intValue());
      // Unlike getRooms(), the newest row here is chosen by _id, which means the last one
      // inserted, not by idx.
      c = db.rawQuery(sql +
              " AND (" + MSG_BOX_KEY_MT + "= 'u' OR " + MSG_BOX_KEY_MT + "= 'm' )" +
              " ORDER BY " + "_id" + " DESC LIMIT 1",
          new String[]{mOwner, room.getRoomID()});
      // LIMIT 1 means the loop body runs at most once.
      if (c.moveToFirst()) {
        do {
          String msgInBox = CryptoHandler.decryptString(c.getString(0));
          String at = c.getString(1);
          long msgTime = c.getInt(2) * 1000L;
          if (at != null) {
            room.setLatestMsgText(getTextForAttachment(at));
          } else {
            if (msgInBox != null) {
              room.setLatestMsgText(msgInBox);
            } else {
              room.setLatestMsgText("");
            }
          }
          room.setLatestMsgTime(new Date(msgTime));
        } while (c.moveToNext());
      }
      c.close();
      // The derived latest message is written back to rooms, so later pages sort this room by it.
      // Only the latest-message columns of an existing row are updated.
      ContentValues cv = new ContentValues();
      // A room with no 'u' or 'm' rows keeps a null time and is written back as 0, so it is
      // backfilled again on every page load.
      cv.put(ROOMS_KEY_LATEST_MSG_TS,
          room.getLatestMsgTime() != null ? (room.getLatestMsgTime().getTime() / 1000) : 0);
      cv.put(ROOMS_KEY_LATEST_MSG, CryptoHandler.encryptString(room.getLatestMsgText()));
      // The update matches on owner and rid. The room was read from the rooms table above, so at
      // least one row is updated.
      db.update(TABLE_ROOMS, cv,
          GLOBAL_KEY_OWNER + "=?" + " AND " + ROOMS_KEY_RID + "=?",
          new String[]{mOwner, room.getRoomID()});
    }

    // Same member replay and pruning as in getRooms(), so a page can come back shorter than
    // offset. Title, alarm and draft are not loaded here; fillRoom can supply them.
    if (ret.isEmpty() == false) {
      /* Get members */
      ArrayList<IMRoom> abnormalRooms = new ArrayList<IMRoom>();
      // Only invite and removal rows are fetched, because only they change the member list.
      sql = "SELECT " + MSG_BOX_KEY_MT + ", " +
          MSG_BOX_KEY_FR + ", " +
          MSG_BOX_KEY_FRD +
          " FROM " + TABLE_MSG_BOX +
          " WHERE " +
          GLOBAL_KEY_OWNER + "=?" +
          " AND " +
          "(" + MSG_BOX_KEY_MT + "=" + "'" + "u" + "'" + " OR " +
          MSG_BOX_KEY_MT + "=" + "'" + "x" + "'" + ")" +
          " AND " +
          MSG_BOX_KEY_RID + "=?";
      // Rows arrive in cursor order without an ORDER BY.
      for (IMRoom room : ret) {
        c = db.rawQuery(sql, new String[]{mOwner, room.getRoomID()});
        if (c.moveToFirst()) {
          do {
            String mt = c.getString(0);
            if (mt.equals("u")) {
              String[] fr = c.getString(1).split("/");
              String[] frd = c.getString(2).split("/");
              SynapseUtils.ASSERT(fr.length == 2);
              SynapseUtils.ASSERT(frd.length == 2);
              Person member = new Person(fr[1],
                  null,
                  frd[1],
                  0);
              room.addMember(member);
            } else if (mt.equals("x")) {
              if (room.hasNoMembers() == false) {
                room.removeMember(c.getString(1),
                    c.getString(2));
              } else {
                // A removal while no members are left marks the room abnormal. It may be queued
                // more than once.
                abnormalRooms.add(room);
              }
            }
          } while (c.moveToNext());
        } else {
          // A room that has a rooms row but no invite or removal rows is treated as an empty chat
          // room and deleted.
          abnormalRooms.add(room);
        }
        c.close();
      }/*****************end for rooms*****************/

    /*
     *
     * Delete abnormal rooms
     * */
      for (IMRoom room : abnormalRooms) {
        // Deleted after the loop, so ret is not changed while it is being iterated.
        _deleteRoom(db, room.getRoomID());
        ret.remove(room);
      }//Delete abnormal rooms

      /**
       * Fill number of unconfirmed "m" type message for each room
       * */
      for (IMRoom room : ret) {
        // The badge is counted only for the rooms still in the page.
        room.setBadgeNum(_getUnconfirmedMTypeMsgsCount(db, room.getRoomID()));
      }
    }

    // Returns an empty list when the page is past the end or every room on it was pruned.
    return ret;
  }

  /**
   * Counts distinct (fr, frd) pairs among the room's invite rows. Removals are not subtracted, so
   * someone who left still counts, unlike getUserNum_bak.
   */
  public synchronized int getNumOfPersonByRoomId(String roomId) {
    int ret = 0;
    SQLiteDatabase db = this.getReadableDatabase();
    // DISTINCT makes repeated invites of the same pair count once.
    String sql = "SELECT DISTINCT " + MSG_BOX_KEY_FR + ", " + MSG_BOX_KEY_FRD +
        " FROM " + TABLE_MSG_BOX +
        " WHERE " +
        GLOBAL_KEY_OWNER + "=?" +
        " AND " +
        MSG_BOX_KEY_MT + "=" + "'" + "u" + "'" +
        " AND " +
        MSG_BOX_KEY_RID + "=?";
    Cursor c = db.rawQuery(sql, new String[]{mOwner, roomId});
    // The row count of the DISTINCT result is the number of distinct invitees.
    ret = c.getCount();
    c.close();
    return ret;
  }

  /**
   * Inserts without checking for an existing row, so calling it twice for the same rid leaves two
   * rows. hasIMRoomByRid can be checked first.
   */
  public synchronized void createIMRoom(IMRoom room) {
    SQLiteDatabase db = this.getWritableDatabase();
    // Shares _createIMRoom with getRooms(), so the same seconds conversion and encryption apply.
    _createIMRoom(db, room);
  }

  /**
   * Maps an attachment code to a localized label. Any code other than c, i, v, a or f yields an
   * empty string. Every caller here passes a non-null code.
   */
  public String getTextForAttachment(String att) {
    String ret = "";
    // Each branch compares against a one-letter code.
    if (att.equals("c")) {
      ret = mContext.getString(R.string.text_att_contact);
    } else if (att.equals("i")) {
      ret = mContext.getString(R.string.text_att_image);
    } else if (att.equals("v")) {
      ret = mContext.getString(R.string.text_att_video);
    } else if (att.equals("a")) {
      ret = mContext.getString(R.string.text_att_audio);
    } else if (att.equals("f")) {
      ret = mContext.getString(R.string.text_att_file);
    }
    // ret starts as an empty string, which is what an unknown code returns.
    return ret;
  }

  /**
   * Overwrites title, alarm, draft and cached latest message with whatever the object currently
   * holds. Without a matching rows row nothing is written, because update never inserts.
   */
  public synchronized void updateRoom(IMRoom room) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues cv = new ContentValues();
    // A null title is written as NULL, not skipped.
    cv.put(ROOMS_KEY_C_TITLE, room.getCustomTitle());
    // Stored as 1 or 0, like in _createIMRoom.
    cv.put(ROOMS_KEY_ALARM, room.isAlarmEnabled());
    cv.put(ROOMS_KEY_SAVED_MSG, room.getSavedMsg());
    cv.put(ROOMS_KEY_LATEST_MSG_TS,
        room.getLatestMsgTime() != null ? (room.getLatestMsgTime().getTime() / 1000) : 0);
    cv.put(ROOMS_KEY_LATEST_MSG, CryptoHandler.encryptString(room.getLatestMsgText()));
    // Matches every rows row for this owner and rid.
    db.update(TABLE_ROOMS, cv,
        GLOBAL_KEY_OWNER + "=?" + " AND " + ROOMS_KEY_RID + "=?",
        new String[]{mOwner, room.getRoomID()});
  }

  /**
   * Public entry point for _deleteRoom. It drops the rooms row and the whole msg_box history for
   * the rid.
   */
  public synchronized void deleteRoom(String rid) {
    Log.i(LOGTAG, "[deleteRoom] >>>> rid: " + rid);
    SQLiteDatabase db = this.getWritableDatabase();
    // Passes the writable handle so the two deletes use the same connection.
    _deleteRoom(db, rid);
  }

  /**
   * Without a rooms row for rid (getRoom returns null), the members are counted from msg_box.
   */
  public synchronized int getUserNum(String rid) {
    // getRoom replays the member rows every time it is called, so each call re-runs those queries.
    IMRoom room = getRoom(rid);
    // With a rooms row, the member count comes from the replayed list; otherwise it comes from the
    // net invite and removal count.
    return room != null ? room.getNumOfMembers() : getUserNum_bak(rid);
  }

  /**
   * Net count of invite rows minus removal rows. Three 'u' rows and one 'x' row give 2; more
   * removals than invites give a negative number.
   */
  public synchronized int getUserNum_bak(String rid) {
    int ret = 0;
    SQLiteDatabase db = this.getReadableDatabase();
    // Only the mt column is fetched, because only the row type matters for the count.
    String sql = "SELECT " + MSG_BOX_KEY_MT +
        " FROM " + TABLE_MSG_BOX +
        " WHERE " +
        GLOBAL_KEY_OWNER + "=?" +
        " AND " +
        MSG_BOX_KEY_RID + "=?" +
        " AND " +
        "(" + MSG_BOX_KEY_MT + "=" + "'" + "u" + "'" +
        " OR " +
        MSG_BOX_KEY_MT + "=" + "'" + "x" + "'" + ")";
    Cursor c = db.rawQuery(sql, new String[]{mOwner, rid});
    if (c.moveToFirst()) {
      do {
        // Rows of other types cannot appear, because the query selects only 'u' and 'x'.
        if (c.getString(0).equals("u")) ret++;
        else if (c.getString(0).equals("x")) ret--;
      } while (c.moveToNext());
    }
    c.close();
    // Returns 0 for a rid with no invite or removal rows.
    return ret;
  }

  /**
   * Builds a room from its rooms row, using the cached latest message, the replayed members and
   * the badge. Returns null when no rooms row exists. Abnormal member states are only logged here;
   * nothing is deleted.
   */
  public synchronized IMRoom getRoom(String rid) {
    // Only reads happen here, even though the handle is writable.
    SQLiteDatabase db = this.getWritableDatabase();
    IMRoom ret = null;
    /* Query latest msg info */
    String sql = "SELECT " + ROOMS_KEY_LATEST_MSG_TS + ", " +
        ROOMS_KEY_LATEST_MSG +
        " FROM " + TABLE_ROOMS +
        " WHERE " +
        GLOBAL_KEY_OWNER + "=?" +
        " AND " +
        ROOMS_KEY_RID + "=?";
    // Only the cached latest columns are read, not title, alarm or draft.
    Cursor c = db.rawQuery(sql, new String[]{mOwner, rid});
    // Only the first matching rooms row is used.
    if (c.moveToFirst()) {
      ret = new IMRoom(rid);
      // A cached 0 is not treated as missing here, so such a room gets a Date at epoch zero.
      ret.setLatestMsgTime(new Date(c.getInt(0) * 1000L));
      ret.setLatestMsgText(CryptoHandler.decryptString(c.getString(1)));
    }
    c.close();
    // Without a rooms row the member and badge queries are skipped, and null is returned.
    if (ret != null) {
      // Collected only for logging, since this method does not prune.
      ArrayList<IMRoom> abnormalRooms = new ArrayList<IMRoom>();
      /* Get members */
      sql = "SELECT " + MSG_BOX_KEY_MT + ", " +
          MSG_BOX_KEY_FR + ", " +
          MSG_BOX_KEY_FRD +
          " FROM " + TABLE_MSG_BOX +
          " WHERE " +
          GLOBAL_KEY_OWNER + "=?" +
          " AND " +
          "(" + MSG_BOX_KEY_MT + "=" + "'" + "u" + "'" + " OR " +
          MSG_BOX_KEY_MT + "=" + "'" + "x" + "'" + ")" +
          " AND " +
          MSG_BOX_KEY_RID + "=?";
      // Rows arrive in cursor order without an ORDER BY.
      c = db.rawQuery(sql, new String[]{mOwner, rid});
      if (c.moveToFirst()) {
        do {
          String mt = c.getString(0);
          if (mt.equals("u")) {
            String[] fr = c.getString(1).split("/");
            String[] frd = c.getString(2).split("/");
            SynapseUtils.ASSERT(fr.length == 2);
            SynapseUtils.ASSERT(frd.length == 2);
            Person member = new Person(fr[1],
                null,
                frd[1],
                0);
            ret.addMember(member);
          } else if (mt.equals("x")) {
            // A removal is applied only while members remain.
            if (ret.hasNoMembers() == false) {
              ret.removeMember(c.getString(1),
                  c.getString(2));
            } else {
              // A removal while no members remain is only reported. The room is still returned
              // with its members as replayed.
              abnormalRooms.add(ret);
            }
          }
        } while (c.moveToNext());
      }
      c.close();

    /*
     *
     * Log abnormal rooms
     * */
      for (IMRoom room : abnormalRooms) {
        Log.i(LOGTAG, "[getRoom] >>>> abnormalIMRoom rid: " + room.getRoomID());
      }
      // The badge is set last, from the unconfirmed 'm' count.
      ret.setBadgeNum(_getUnconfirmedMTypeMsgsCount(db, ret.getRoomID()));
    }
    return ret;
  }

  /**
   * Returns the rooms where the given user was invited and has not been removed. Along the way, it
   * deletes msg_box history for rids that have no rooms row.
   */
  public synchronized ArrayList<String> getRoomIds(String fr, String frd) {
    ArrayList<String> ret = new ArrayList<String>();
    // rids holds the candidates that have a rooms row; ret holds the ones the user has not left.
    ArrayList<String> rids = new ArrayList<String>();
    SQLiteDatabase db = this.getWritableDatabase();
    // LIKE '%/' + fr matches the part after the slash. In SQLite, LIKE ignores ASCII case by
    // default, and any '%' or '_' inside fr or frd acts as a wildcard.
    String sql = "SELECT DISTINCT " + MSG_BOX_KEY_RID + " FROM " + TABLE_MSG_BOX +
        " WHERE " + GLOBAL_KEY_OWNER + "=?" +
        " AND " + MSG_BOX_KEY_MT + "=" + "'" + "u" + "'" +
        " AND " + MSG_BOX_KEY_FR + " LIKE ?" +
        " AND " + MSG_BOX_KEY_FRD + " LIKE ?";
    // For fr "42", the pattern is "%/42", which matches a stored "p/42".
    Cursor c = db.rawQuery(sql, new String[]{mOwner, "%/" + fr, "%/" + frd});
    String rid = null;
    if (c.moveToFirst()) {
      do {
        rid = c.getString(0);
        // hasIMRoomByRid is synchronized on the same object. Java monitors are reentrant, so this
        // nested call does not block.
        if (hasIMRoomByRid(rid)) {
          rids.add(rid);
        } else {
          // This deletes the rid's msg_box rows while the cursor over the DISTINCT rids is still
          // open.
          _deleteRoom(db, rid);
        }
      } while (c.moveToNext());
    }
    c.close();
    /* Keep rooms the user has not left */
    sql = "SELECT " + "_id" +
        " FROM " + TABLE_MSG_BOX +
        " WHERE " + GLOBAL_KEY_OWNER + "=?" +
        " AND " + MSG_BOX_KEY_RID + "=?";
    // A room is kept only when it has no 'x' row whose fr and frd equal the given values exactly.
    // This test compares whole values, not suffixes.
    for (String r : rids) {
      // The removal filter and the user's fr and frd are appended to the shared base query for
      // each room.
      c = db.rawQuery(
          sql + " AND " + MSG_BOX_KEY_MT + "=" + "'" + "x" + "'"
              + " AND " + MSG_BOX_KEY_FR + "=?" + " AND " + MSG_BOX_KEY_FRD + "=?",
          new String[]{mOwner, r, fr, frd});
      // Zero matching removal rows means the room is kept.
      if (c.getCount() == 0) {
        ret.add(r);
      }
      c.close();
    }
    return ret;
  }
  /********************************* ROOMS **********************************************/


  /******************************** MSG_BOX *********************************************/
  public static class Msg {
    /**
     * Plain in-memory copy of one msg_box row. txt is plain text here and is encrypted only in the
     * table.
     */
    public String rid = null;
    public String fr = null;
    public String frd = null;
    /**
     * -3 is neither of the invite markers -1 and 0, so a Msg whose idx was never set does not
     * count as a room-opening invite.
     */
    public int idx = -3;
    /**
     * Seconds, matching the ts column.
     */
    public int ts = 0;
    public String mt = null;
    public String txt = null;
    public String at = null;
    public String apr = null;
    public String attPreviewLocalURIString = null;
    public String attLocalURIString = null;
    public String attURIString = null;
    /**
     * 0 is MSG_UNCONFIRMED, so a new Msg counts toward the badge unless cf is set.
     */
    public int cf = 0;
    /**
     * Read counter, capped at the member count when messages are loaded.
     */
    public int rd = 0;
  }

  /**
   * True when the room already holds any row, of any type, with ts at or after the given second.
   */
  public synchronized boolean hasMsg(String rid, int ts) {
    boolean ret = false;
    SQLiteDatabase db = this.getReadableDatabase();
    // ts is an int, so it can be concatenated into the SQL; the string values are still bound as
    // arguments.
    String sql = "SELECT _id FROM " + TABLE_MSG_BOX +
        " WHERE " + GLOBAL_KEY_OWNER + "=?" +
        " AND " + MSG_BOX_KEY_RID + "=?" +
        " AND " + MSG_BOX_KEY_TS + ">=" + ts;
    // Any match is enough; no columns are read.
    Cursor c = db.rawQuery(sql, new String[]{mOwner, rid});
    if (c.getCount() > 0) {
      ret = true;
    }
    c.close();
    return ret;
  }

  /**
   * Inserts one message without any duplicate check. hasSameMsgByIdx is the check available to
   * callers.
   */
  public synchronized void addMsg(Msg msg) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put(GLOBAL_KEY_OWNER, mOwner);
    cv.put(MSG_BOX_KEY_RID, msg.rid);
    cv.put(MSG_BOX_KEY_FR, msg.fr);
    cv.put(MSG_BOX_KEY_FRD, msg.frd);
    cv.put(MSG_BOX_KEY_IDX, msg.idx);
    cv.put(MSG_BOX_KEY_TS, msg.ts);
    cv.put(MSG_BOX_KEY_MT, msg.mt);
    // Only the text is encrypted; sender, attachment URIs and the other fields are stored as
    // given.
    cv.put(MSG_BOX_KEY_TXT, CryptoHandler.encryptString(msg.txt));
    cv.put(MSG_BOX_KEY_AT, msg.at);
    cv.put(MSG_BOX_KEY_APR, msg.apr);
    cv.put(MSG_BOX_KEY_ATT_PREV_LOC_URI, msg.attPreviewLocalURIString);
    cv.put(MSG_BOX_KEY_ATT_LOC_URI, msg.attLocalURIString);
    cv.put(MSG_BOX_KEY_ATT_URI, msg.attURIString);
    cv.put(MSG_BOX_KEY_CF, msg.cf);
    cv.put(MSG_BOX_KEY_RD, msg.rd);
    // SQLiteDatabase.insert returns -1 on failure. The result is only logged, so a failed insert
    // is not reported to the caller.
    long ret = db.insert(TABLE_MSG_BOX, null, cv);
    String bodyString = "mt: " + msg.mt + ", idx: " + msg.idx;
    Log.i(LOGTAG, "[addMsg] " + bodyString + ", " + "ret: " + ret + "," + "fr: " + msg.fr);
  }

  /**
   * Removes every row in the room with this idx, whatever its type.
   */
  public synchronized void deleteMsg(String rid, int msgIdx) {
    String bodyString = "rid: " + rid + "msgIdx: " + msgIdx;
    Log.i("채팅방", "[deleteMsg] " + bodyString);
    SQLiteDatabase db = this.getWritableDatabase();
    // msgIdx is an int, so it is concatenated into the SQL, while owner and rid are bound.
    String sql = "DELETE FROM " + TABLE_MSG_BOX + " WHERE " +
        GLOBAL_KEY_OWNER + "=?" + " AND " +
        MSG_BOX_KEY_RID + "=?" + " AND " +
        MSG_BOX_KEY_IDX + "=" + msgIdx;
    db.execSQL(sql, new Object[]{mOwner, rid});
  }

  /**
   * Removes only 'r' rows with this idx, so 'm' or 'u' rows with the same idx stay.
   */
  public synchronized void deleteRTypeMsg(String rid, int msgIdx) {
    SQLiteDatabase db = this.getReadableDatabase();
    // The DELETE runs through execSQL on the handle from getReadableDatabase.
    String sql = "DELETE FROM " + TABLE_MSG_BOX + " WHERE " +
        GLOBAL_KEY_OWNER + "=?" + " AND " +
        MSG_BOX_KEY_MT + "=" + "'r'" + " AND " +
        MSG_BOX_KEY_RID + "=?" + " AND " +
        MSG_BOX_KEY_IDX + "=" + msgIdx;
    db.execSQL(sql, new Object[]{mOwner, rid});
  }

  /**
   * Marks every unconfirmed row in the room as confirmed, whatever its type, which brings the
   * room's badge count to 0.
   */
  public synchronized void confirmAllMsgs(String rid) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put(MSG_BOX_KEY_CF, MSG_CONFIRMED);
    // The cf=0 filter leaves rows that are already confirmed untouched.
    db.update(TABLE_MSG_BOX, cv,
        GLOBAL_KEY_OWNER + "=?" +
            " AND " +
            MSG_BOX_KEY_RID + "=?" +
            " AND " +
            MSG_BOX_KEY_CF + "=" + MSG_UNCONFIRMED, new String[]{mOwner, rid});
  }

  /**
   * True when any row in the room, of any type, already uses this idx.
   */
  public synchronized boolean hasSameMsgByIdx(String rid, int idx) {
    boolean ret = false;
    SQLiteDatabase db = this.getReadableDatabase();
    // idx is an int and is concatenated into the SQL; owner and rid are bound.
    String sql = "SELECT _id FROM " + TABLE_MSG_BOX +
        " WHERE " + GLOBAL_KEY_OWNER + "=?" +
        " AND " + MSG_BOX_KEY_RID + "=?" + " AND " +
        MSG_BOX_KEY_IDX + "=" + idx;
    Cursor c = db.rawQuery(sql, new String[]{mOwner, rid});
    if (c.getCount() > 0) {
      ret = true;
    }
    c.close();
    return ret;
  }

  /**
   * '-1' represents the first invite user message.
   * */
  public synchronized boolean hasFirstInvitedMsgIdx(Msg msg) {
    // Matches the exact rid, fr and frd of the given Msg together with mt 'u'. Its other fields
    // are ignored.
    boolean ret = false;
    SQLiteDatabase db = this.getReadableDatabase();
    String sql =
        "SELECT _id" + " FROM " + TABLE_MSG_BOX + " WHERE " + GLOBAL_KEY_OWNER + "=?" +
            " AND " + MSG_BOX_KEY_RID + "=?" +
            " AND " + MSG_BOX_KEY_FR + "=?" +
            " AND " + MSG_BOX_KEY_FRD + "=?" +
            " AND " + MSG_BOX_KEY_MT + "=" + "'u'" +
            " AND " + MSG_BOX_KEY_IDX + "=" + "-1";
    Cursor c = db.rawQuery(sql, new String[]{mOwner, msg.rid, msg.fr, msg.frd});
    if (c.getCount() > 0) {
      ret = true;
    }
    c.close();
    return ret;
  }

  /**
   * Updates every row in the room with this idx. Passing null clears the column.
   */
  public synchronized void updateMsgAttPreviewLocalURIString(String rid, int idx, String attPrevLocURI) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put(MSG_BOX_KEY_ATT_PREV_LOC_URI, attPrevLocURI);
    String sql = GLOBAL_KEY_OWNER + "=?" +
        " AND " + MSG_BOX_KEY_RID + "=?" +
        " AND " + MSG_BOX_KEY_IDX + "=" + idx;
    db.update(TABLE_MSG_BOX, cv, sql, new String[]{mOwner, rid});
  }

  /**
   * Same selection as the preview update above, but sets the full attachment's local URI instead.
   */
  public synchronized void updateMsgAttLocalURIString(String rid, int idx, String attLocalURI) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put(MSG_BOX_KEY_ATT_LOC_URI, attLocalURI);
    String sql = GLOBAL_KEY_OWNER + "=?" +
        " AND " + MSG_BOX_KEY_RID + "=?" +
        " AND " + MSG_BOX_KEY_IDX + "=" + idx;
    db.update(TABLE_MSG_BOX, cv, sql, new String[]{mOwner, rid});
  }

  /**
   * Inclusive idx bounds for refreshMTypeRd. Both stay 0 when there is nothing unconfirmed.
   */
  public static class Range {
    /**
     * Filled from the lowest unconfirmed idx; end holds the highest.
     */
    public int start = 0;
    public int end = 0;
  }

  /**
   * Finds the lowest and highest idx among the room's unconfirmed 'm' rows. With unconfirmed idx
   * values 5, 7 and 9, the result is start 5 and end 9.
   */
  public synchronized Range getUnconfirmedMTypeMsgsRange(String rid) {
    Range ret = new Range();
    // ORDER BY idx puts the lowest first and the highest last, so the first and last rows give the
    // bounds.
    String sql = "SELECT " + MSG_BOX_KEY_IDX + " FROM " + TABLE_MSG_BOX +
        " WHERE " +
        GLOBAL_KEY_OWNER + "=?" +
        " AND " +
        MSG_BOX_KEY_RID + "=?" +
        " AND " +
        MSG_BOX_KEY_MT + "=" + "'" + "m" + "'" +
        " AND " +
        MSG_BOX_KEY_CF + "=" + MSG_UNCONFIRMED +
        " ORDER BY " + MSG_BOX_KEY_IDX;
    SQLiteDatabase db = this.getReadableDatabase();
    Cursor c = db.rawQuery(sql, new String[]{mOwner, rid});
    // An empty result leaves both bounds at 0.
    if (c.getCount() > 0) {
      if (c.moveToFirst()) {
        ret.start = c.getInt(0);
      }
      // With a single row, first and last are the same row, so start equals end.
      if (c.moveToLast()) {
        ret.end = c.getInt(0);
      }
    }
    c.close();
    return ret;
  }

  /**
   * For each 'm' row with idx inside the range, lowers rd by one and never goes below 0. BETWEEN
   * is inclusive and ignores cf, so confirmed rows inside the span are lowered too.
   */
  public synchronized void refreshMTypeRd(String rid, Range range) {
    SQLiteDatabase db = this.getReadableDatabase();
    ContentValues cv;
    // For a range of 5 to 9, rows with idx 5, 6, 7, 8 and 9 are selected.
    String sql = "SELECT _id, " + MSG_BOX_KEY_RD + " FROM " + TABLE_MSG_BOX +
        " WHERE " + GLOBAL_KEY_OWNER + "=?" + " AND "
        + MSG_BOX_KEY_RID + "=?" + " AND " + MSG_BOX_KEY_MT
        + "=" + "'m'" + " AND " + MSG_BOX_KEY_IDX + " BETWEEN "
        + Integer.toString(range.start) + " AND " + Integer.toString(range.end);
    Cursor c = db.rawQuery(sql, new String[]{mOwner, rid});
    if (c.moveToFirst()) {
      do {
        /* Update read counter in msg_box */
        cv = new ContentValues();
        int rd = c.getInt(1);
        // rd 3 becomes 2. A row already at 0 adds nothing to cv.
        if (rd > 0) {
          rd--;
          cv.put(MSG_BOX_KEY_RD, rd);
        }
        // Rows whose rd is already 0 are skipped, so no update is issued for them.
        if (cv.size() > 0) {
          // Updates by _id while the selecting cursor is still open, so only this one row changes.
          db.update(TABLE_MSG_BOX, cv, "_id=" + Integer.toString(c.getInt(0)), null);
        }
      } while (c.moveToNext());
    }
    c.close();
  }
  /******************************** MSG_BOX *********************************************/


  /******************************** INTERIM_MSGS *********************************************/
  public static class InterimMsg {
    /**
     * Possible values of the state column, from ready through the attachment upload steps to
     * sending a read notice.
     */
    public static final int STATE_READY = 0;
    public static final int STATE_UPLOADING_ATT_PREVIEW = 1;
    public static final int STATE_UPLOADING_ATT = 2;
    public static final int STATE_ATT_UPLOADED = 3;
    public static final int STATE_SENDING_READ = 4;

    /**
     * -1 until addInterimMsg stores the row's _id here. The update and delete methods address the
     * row by this value.
     */
    public long localDBID = -1;
    public String rid = null;
    public String mt = null;

    /**
     * Stored as a BLOB and returned unchanged.
     */
    public byte[] msgSKVDoc = null;

    /**
     * Has no column in interim_msgs, so it is not saved and comes back null from the getters.
     */
    public ArrayList<Person> initialMembers = null;
    public String attIdentifier = null;

    public String attPreviewLocalURIString = null;
    public String attLocalURIString = null;
    public String xformAttLocalURIString = null;
    public String attURIString = null;
    public int state = InterimMsg.STATE_READY;

    public InterimMsg() {

    }
  }

  /**
   * Inserts the message, then reads this owner's highest _id as the new row's id. AUTOINCREMENT
   * ids only grow, so within this synchronized call the maximum is the row just added.
   */
  public synchronized long addInterimMsg(InterimMsg im) {
    long ret = -1;
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put(GLOBAL_KEY_OWNER, mOwner);
    cv.put(INTERIM_MSGS_KEY_RID, im.rid);
    cv.put(INTERIM_MSGS_KEY_MT, im.mt);
    cv.put(INTERIM_MSGS_KEY_MSG_SKV_DOC, im.msgSKVDoc);
    cv.put(INTERIM_MSGS_KEY_ATT_IDENTIFIER, im.attIdentifier);
    cv.put(INTERIM_MSGS_KEY_ATT_PREV_LOC_URI, im.attPreviewLocalURIString);
    cv.put(INTERIM_MSGS_KEY_ATT_LOC_URI, im.attLocalURIString);
    cv.put(INTERIM_MSGS_KEY_XFORM_ATT_LOC_URI, im.xformAttLocalURIString);
    cv.put(INTERIM_MSGS_KEY_ATT_URI, im.attURIString);
    cv.put(INTERIM_MSGS_KEY_STATE, im.state);
    // The id that insert returns is not used; the id is read back by the query below instead.
    db.insert(TABLE_INTERIM_MSGS, null, cv);
    // MAX(_id) is taken over this owner's rows only.
    String sql = "SELECT MAX(_id) FROM " + TABLE_INTERIM_MSGS +
        " WHERE " + GLOBAL_KEY_OWNER + "=?";
    Cursor c = db.rawQuery(sql, new String[]{mOwner});
    c.moveToFirst();
    // The id is read with getInt and widened to long, then stored both in the return value and on
    // the InterimMsg.
    ret = c.getInt(0);
    im.localDBID = ret;
    c.close();
    return ret;
  }

  /**
   * Deletes a single interim row by id, and only when it belongs to the current owner.
   */
  public synchronized void deleteInterimMsg(long localID) {
    SQLiteDatabase db = this.getWritableDatabase();
    String sql = "DELETE FROM " + TABLE_INTERIM_MSGS +
        " WHERE " + GLOBAL_KEY_OWNER + "=?" +
        " AND " + "_id" + "=" + localID;
    db.execSQL(sql, new Object[]{mOwner});
  }

  /**
   * Removes every interim message of the room, whatever its type or state.
   */
  public synchronized void deleteAllInterimMsgs(String rid) {
    SQLiteDatabase db = this.getWritableDatabase();
    String sql = "DELETE FROM " + TABLE_INTERIM_MSGS +
        " WHERE " + GLOBAL_KEY_OWNER + "=?" +
        " AND " + INTERIM_MSGS_KEY_RID + "=?";
    db.execSQL(sql, new Object[]{mOwner, rid});
  }

  /**
   * Writes only the state column of the row addressed by im.localDBID.
   */
  public synchronized void updateInterimMsgState(InterimMsg im) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put(INTERIM_MSGS_KEY_STATE, im.state);
    String sql = GLOBAL_KEY_OWNER + "=?" +
        " AND " + "_id" + "=" + im.localDBID;
    db.update(TABLE_INTERIM_MSGS, cv, sql, new String[]{mOwner});
  }

  /**
   * Sets the same state on every 'r' row of the room at once.
   */
  public synchronized void updateAllInterimMsgsStateForRType(String rid, int state) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put(INTERIM_MSGS_KEY_STATE, state);
    String sql = GLOBAL_KEY_OWNER + "=?" +
        " AND " + INTERIM_MSGS_KEY_RID + "=?" +
        " AND " + INTERIM_MSGS_KEY_MT + "=" + "'r'";
    db.update(TABLE_INTERIM_MSGS, cv, sql, new String[]{mOwner, rid});
  }

  /**
   * Writes the type and document of the row addressed by im.localDBID, leaving its state and URIs
   * unchanged.
   */
  public synchronized void updateInterimMsgTypeAndMsgSKVDoc(InterimMsg im) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put(INTERIM_MSGS_KEY_MT, im.mt);
    cv.put(INTERIM_MSGS_KEY_MSG_SKV_DOC, im.msgSKVDoc);
    String sql = GLOBAL_KEY_OWNER + "=?" +
        " AND " + "_id" + "=" + im.localDBID;
    db.update(TABLE_INTERIM_MSGS, cv, sql, new String[]{mOwner});
  }

  /**
   * Writes the attachment URI and the state together, in a single update.
   */
  public synchronized void updateInterimMsgAttURIAndState(InterimMsg im) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put(INTERIM_MSGS_KEY_ATT_URI, im.attURIString);
    cv.put(INTERIM_MSGS_KEY_STATE, im.state);
    String sql = GLOBAL_KEY_OWNER + "=?" +
        " AND " + "_id" + "=" + im.localDBID;
    db.update(TABLE_INTERIM_MSGS, cv, sql, new String[]{mOwner});
  }

  /**
   * which 1 selects every non-'r' row, and which 2 selects 'r' rows not in STATE_SENDING_READ (4).
   * Any other value adds no filter and returns all of the room's rows.
   */
  public synchronized ArrayList<InterimMsg> getInterimMsgs(String rid, int which) {
    ArrayList<InterimMsg> ret = new ArrayList<InterimMsg>();
    SQLiteDatabase db = this.getReadableDatabase();
    String sql = "";
    // In SQL, "!=" is never true for NULL, so a row whose mt is NULL is left out of both filtered
    // modes.
    if (which == 1) {
      sql = " AND " + INTERIM_MSGS_KEY_MT + "!='r'";
    } else if (which == 2) {
      // The literal 4 is InterimMsg.STATE_SENDING_READ.
      sql = " AND " + INTERIM_MSGS_KEY_MT + "='r'" + " AND " + INTERIM_MSGS_KEY_STATE + "!=4";
    }
    // The filter built above is appended after the owner and rid conditions.
    sql = "SELECT " + "_id" + ", " + INTERIM_MSGS_KEY_RID + ", " +
        INTERIM_MSGS_KEY_MT + ", " +
        INTERIM_MSGS_KEY_MSG_SKV_DOC + ", " +
        INTERIM_MSGS_KEY_ATT_IDENTIFIER + ", " +
        INTERIM_MSGS_KEY_ATT_PREV_LOC_URI + ", " +
        INTERIM_MSGS_KEY_ATT_LOC_URI + ", " +
        INTERIM_MSGS_KEY_XFORM_ATT_LOC_URI + ", " +
        INTERIM_MSGS_KEY_ATT_URI + ", " +
        INTERIM_MSGS_KEY_STATE + " FROM " + TABLE_INTERIM_MSGS +
        " WHERE " + GLOBAL_KEY_OWNER + "=?" +
        " AND " + INTERIM_MSGS_KEY_RID + "=?" + sql;
    Cursor c = db.rawQuery(sql, new String[]{mOwner, rid});
    InterimMsg msg;
    if (c.moveToFirst()) {
      do {
        msg = new InterimMsg();
        msg.localDBID = c.getInt(0);
        msg.rid = c.getString(1);
        msg.mt = c.getString(2);
        msg.msgSKVDoc = c.getBlob(3);
        msg.attIdentifier = c.getString(4);
        msg.attPreviewLocalURIString = c.getString(5);
        msg.attLocalURIString = c.getString(6);
        msg.xformAttLocalURIString = c.getString(7);
        msg.attURIString = c.getString(8);
        msg.state = c.getInt(9);
        ret.add(msg);
      } while (c.moveToNext());
    }
    c.close();
    return ret;
  }

  /**
   * Loads a single interim row by id for the current owner, or returns null when none matches.
   */
  public synchronized InterimMsg getInterimMsgByID(long localID) {
    InterimMsg ret = null;
    SQLiteDatabase db = this.getReadableDatabase();
    String sql = "SELECT " + INTERIM_MSGS_KEY_RID + ", " +
        INTERIM_MSGS_KEY_MT + ", " +
        INTERIM_MSGS_KEY_MSG_SKV_DOC + ", " +
        INTERIM_MSGS_KEY_ATT_IDENTIFIER + ", " +
        INTERIM_MSGS_KEY_ATT_PREV_LOC_URI + ", " +
        INTERIM_MSGS_KEY_ATT_LOC_URI + ", " +
        INTERIM_MSGS_KEY_XFORM_ATT_LOC_URI + ", " +
        INTERIM_MSGS_KEY_ATT_URI + ", " +
        INTERIM_MSGS_KEY_STATE + " FROM " + TABLE_INTERIM_MSGS +
        " WHERE " + GLOBAL_KEY_OWNER + "=?" +
        " AND " + "_id" + "=" + localID;
    Cursor c = db.rawQuery(sql, new String[]{mOwner});
    // localDBID is copied from the argument, because _id is not among the selected columns.
    if (c.moveToFirst()) {
      ret = new InterimMsg();
      ret.localDBID = localID;
      ret.rid = c.getString(0);
      ret.mt = c.getString(1);
      ret.msgSKVDoc = c.getBlob(2);
      ret.attIdentifier = c.getString(3);
      ret.attPreviewLocalURIString = c.getString(4);
      ret.attLocalURIString = c.getString(5);
      ret.xformAttLocalURIString = c.getString(6);
      ret.attURIString = c.getString(7);
      ret.state = c.getInt(8);
    }
    c.close();
    return ret;
  }
  /******************************** INTERIM_MSGS *********************************************/


  /******************************** SMSG_BOX *********************************************/
  public static class SMsg {
    /**
     * In-memory copy of one smsg_box row. fr, tit, cont and da are plain text here and are
     * encrypted only in the table.
     */
    public String rid = null;
    public String fr = null;
    public String frd = null;
    public int idx = 0;
    public int ts = 0;
    public int ets = 0;
    /**
     * Rows stored before the type column existed keep this default when they are read.
     */
    public String type = "default";
    public String tit = null;
    public String cont = null;
    public String da_t = null;
    public String da_n = null;
    public String da = null;
    public int cf = 0;
  }

  /**
   * Checks idx for the owner across every rid, so the same idx in two system-message rooms counts
   * as a match.
   */
  public synchronized boolean hasSameSMsgByIdx(int idx) {
    boolean ret = false;
    SQLiteDatabase db = this.getReadableDatabase();
    // Unlike msg_box lookups, no rid condition is added.
    String sql = "SELECT _id FROM " + TABLE_SMSG_BOX +
        " WHERE " + GLOBAL_KEY_OWNER + "=?" +
        " AND " + SMSG_BOX_KEY_IDX + "=" + idx;
    Cursor c = db.rawQuery(sql, new String[]{mOwner});
    if (c.getCount() > 0) {
      ret = true;
    }
    c.close();
    return ret;
  }

  /**
   * Confirms all system messages with this idx, across every rid of the owner.
   */
  public synchronized void confirmSMsgs(int idx) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put(SMSG_BOX_KEY_CF, MSG_CONFIRMED);
    db.update(TABLE_SMSG_BOX, cv, GLOBAL_KEY_OWNER + "=?" + " AND " + SMSG_BOX_KEY_IDX + "=" + idx,
        new String[]{mOwner});
  }

  /**
   * Inserts without a duplicate check; hasSameSMsgByIdx is the check available to callers.
   */
  public synchronized void addSMsg(SMsg sMsg) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put(GLOBAL_KEY_OWNER, mOwner);
    cv.put(SMSG_BOX_KEY_RID, sMsg.rid);
    // The sender is encrypted here. Readers decrypt it, so fr cannot be matched in SQL.
    cv.put(SMSG_BOX_KEY_FR, CryptoHandler.encryptString(sMsg.fr));
    cv.put(SMSG_BOX_KEY_FRD, sMsg.frd);
    cv.put(SMSG_BOX_KEY_IDX, sMsg.idx);
    cv.put(SMSG_BOX_KEY_TS, sMsg.ts);
    cv.put(SMSG_BOX_KEY_ETS, sMsg.ets);
    cv.put(SMSG_BOX_KEY_TYPE, sMsg.type);
    cv.put(SMSG_BOX_KEY_TIT, CryptoHandler.encryptString(sMsg.tit));
    cv.put(SMSG_BOX_KEY_CONT, CryptoHandler.encryptString(sMsg.cont));
    cv.put(SMSG_BOX_KEY_DA_T, sMsg.da_t);
    cv.put(SMSG_BOX_KEY_DA_N, sMsg.da_n);
    cv.put(SMSG_BOX_KEY_DA, CryptoHandler.encryptString(sMsg.da));
    cv.put(SMSG_BOX_KEY_CF, sMsg.cf);
    db.insert(TABLE_SMSG_BOX, null, cv);
  }

  /**
   * Returns null when the room has no system message with this idx.
   */
  public synchronized SMsg getSMsg(String rid, int idx) {
    SMsg ret = null;
    SQLiteDatabase db = this.getReadableDatabase();
    String sql = "SELECT " + SMSG_BOX_KEY_FR + ", " +
        SMSG_BOX_KEY_FRD + ", " +
        SMSG_BOX_KEY_TS + ", " +
        SMSG_BOX_KEY_ETS + ", " +
        SMSG_BOX_KEY_TYPE + ", " +
        SMSG_BOX_KEY_TIT + ", " +
        SMSG_BOX_KEY_CONT + ", " +
        SMSG_BOX_KEY_DA_T + ", " +
        SMSG_BOX_KEY_DA_N + ", " +
        SMSG_BOX_KEY_DA + ", " +
        SMSG_BOX_KEY_CF + " FROM " + TABLE_SMSG_BOX +
        " WHERE " + GLOBAL_KEY_OWNER + "=?" +
        " AND " + SMSG_BOX_KEY_RID + "=?" +
        " AND " + SMSG_BOX_KEY_IDX + "=" + idx;
    Cursor c = db.rawQuery(sql, new String[]{mOwner, rid});
    if (c.moveToFirst()) {
      ret = new SMsg();
      ret.rid = rid;
      ret.fr = CryptoHandler.decryptString(c.getString(0));
      ret.frd = c.getString(1);
      ret.idx = idx;
      ret.ts = c.getInt(2);
      ret.ets = c.getInt(3);
      String type = c.getString(4);
      // A NULL type keeps the "default" set in SMsg.
      if (type != null) {
        ret.type = type;
      }
      ret.tit = CryptoHandler.decryptString(c.getString(5));
      ret.cont = CryptoHandler.decryptString(c.getString(6));
      ret.da_t = c.getString(7);
      ret.da_n = c.getString(8);
      ret.da = CryptoHandler.decryptString(c.getString(9));
      ret.cf = c.getInt(10);
    }
    c.close();
    return ret;
  }

  /**
   * Deletes every system message with this idx, across all rids of the owner.
   */
  public synchronized void deleteSMsg(int idx) {
    SQLiteDatabase db = this.getWritableDatabase();
    String sql = "DELETE FROM " + TABLE_SMSG_BOX + " WHERE " +
        GLOBAL_KEY_OWNER + "=?" + " AND " +
        SMSG_BOX_KEY_IDX + "=" + idx;
    db.execSQL(sql, new Object[]{mOwner});
  }

  /**
   * Removes all system messages of one rid.
   */
  public synchronized void deleteSMsgs(String rid) {
    SQLiteDatabase db = this.getWritableDatabase();
    String sql = "DELETE FROM " + TABLE_SMSG_BOX + " WHERE " +
        GLOBAL_KEY_OWNER + "=?" + " AND " +
        SMSG_BOX_KEY_RID + "=?";
    db.execSQL(sql, new Object[]{mOwner, rid});
  }

  /**
   * Returns null, not an empty list, when nothing matches, so callers have to check for null. With
   * isUnconfirmedOnly, only cf=0 rows are returned; asc chooses ascending or descending idx.
   */
  public synchronized ArrayList<SMsg> getSMsgs(String rid, boolean isUnconfirmedOnly, boolean asc) {
    ArrayList<SMsg> ret = null;
    SQLiteDatabase db = this.getReadableDatabase();
    String sql = "SELECT " + SMSG_BOX_KEY_FR + ", " +
        SMSG_BOX_KEY_FRD + ", " +
        SMSG_BOX_KEY_IDX + ", " +
        SMSG_BOX_KEY_TS + ", " +
        SMSG_BOX_KEY_ETS + ", " +
        SMSG_BOX_KEY_TYPE + ", " +
        SMSG_BOX_KEY_TIT + ", " +
        SMSG_BOX_KEY_CONT + ", " +
        SMSG_BOX_KEY_DA_T + ", " +
        SMSG_BOX_KEY_DA_N + ", " +
        SMSG_BOX_KEY_DA + ", " +
        SMSG_BOX_KEY_CF + " FROM " + TABLE_SMSG_BOX +
        " WHERE " + GLOBAL_KEY_OWNER + "=?" +
        " AND " + SMSG_BOX_KEY_RID + "=?" +
        (isUnconfirmedOnly ? (" AND " + SMSG_BOX_KEY_CF + "=" + MSG_UNCONFIRMED) : "") +
        " ORDER BY " + SMSG_BOX_KEY_IDX + (asc ? " ASC" : " DESC");
    Cursor c = db.rawQuery(sql, new String[]{mOwner, rid});
    // An empty result closes the cursor and returns null right away.
    if (c.moveToFirst()) {
      ret = new ArrayList<>();
    } else {
      c.close();
      return ret;
    }
    do {
      SMsg sMsg = new SMsg();
      sMsg.rid = rid;
      sMsg.fr = CryptoHandler.decryptString(c.getString(0));
      sMsg.frd = c.getString(1);
      sMsg.idx = c.getInt(2);
      sMsg.ts = c.getInt(3);
      sMsg.ets = c.getInt(4);
      // A NULL type, which rows from before version 20 can have, keeps "default".
      String type = c.getString(5);
      if (type != null) {
        sMsg.type = type;
      }
      sMsg.tit = CryptoHandler.decryptString(c.getString(6));
      sMsg.cont = CryptoHandler.decryptString(c.getString(7));
      sMsg.da_t = c.getString(8);
      sMsg.da_n = c.getString(9);
      sMsg.da = CryptoHandler.decryptString(c.getString(10));
      sMsg.cf = c.getInt(11);
      ret.add(sMsg);
    } while (c.moveToNext());
    c.close();
    return ret;
  }

  /**
   * Same as the overload above but restricted to one type. Rows with a NULL type never match "=
   * ?", and the result is null when nothing matches.
   */
  public synchronized ArrayList<SMsg> getSMsgs(String rid, String type, boolean isUnconfirmedOnly, boolean asc) {
    ArrayList<SMsg> ret = null;
    SQLiteDatabase db = this.getReadableDatabase();
    // type is not selected here, so every column after ets sits one position earlier than in the
    // other overload.
    String sql = "SELECT " + SMSG_BOX_KEY_FR + ", " +
        SMSG_BOX_KEY_FRD + ", " +
        SMSG_BOX_KEY_IDX + ", " +
        SMSG_BOX_KEY_TS + ", " +
        SMSG_BOX_KEY_ETS + ", " +
        SMSG_BOX_KEY_TIT + ", " +
        SMSG_BOX_KEY_CONT + ", " +
        SMSG_BOX_KEY_DA_T + ", " +
        SMSG_BOX_KEY_DA_N + ", " +
        SMSG_BOX_KEY_DA + ", " +
        SMSG_BOX_KEY_CF + " FROM " + TABLE_SMSG_BOX +
        " WHERE " + GLOBAL_KEY_OWNER + "=?" +
        " AND " + SMSG_BOX_KEY_RID + "=?" +
        " AND " + SMSG_BOX_KEY_TYPE + "=?" +
        (isUnconfirmedOnly ? (" AND " + SMSG_BOX_KEY_CF + "=" + MSG_UNCONFIRMED) : "") +
        " ORDER BY " + SMSG_BOX_KEY_IDX + (asc ? " ASC" : " DESC");
    // type is bound as the third argument, after owner and rid.
    Cursor c = db.rawQuery(sql, new String[]{mOwner, rid, type});
    if (c.moveToFirst()) {
      ret = new ArrayList<>();
    } else {
      c.close();
      return ret;
    }
    do {
      SMsg sMsg = new SMsg();
      sMsg.rid = rid;
      sMsg.fr = CryptoHandler.decryptString(c.getString(0));
      sMsg.frd = c.getString(1);
      sMsg.idx = c.getInt(2);
      sMsg.ts = c.getInt(3);
      sMsg.ets = c.getInt(4);
      // Taken from the argument, since the query already guarantees it.
      sMsg.type = type;
      sMsg.tit = CryptoHandler.decryptString(c.getString(5));
      sMsg.cont = CryptoHandler.decryptString(c.getString(6));
      sMsg.da_t = c.getString(7);
      sMsg.da_n = c.getString(8);
      sMsg.da = CryptoHandler.decryptString(c.getString(9));
      sMsg.cf = c.getInt(10);
      ret.add(sMsg);
    } while (c.moveToNext());
    c.close();
    return ret;
  }

  /**
   * Counts unconfirmed system messages of one rid with COUNT(*), without fetching the rows.
   */
  public synchronized int getNumOfUnconfirmedSMsg(String rid) {
    int ret = 0;
    SQLiteDatabase db = this.getReadableDatabase();
    String sql =
        "SELECT COUNT(*) " + " FROM " + TABLE_SMSG_BOX + " WHERE " + GLOBAL_KEY_OWNER + "=?" +
            " AND " + SMSG_BOX_KEY_RID + "=?" +
            " AND " + SMSG_BOX_KEY_CF + "=" + MSG_UNCONFIRMED;
    Cursor c = db.rawQuery(sql, new String[]{mOwner, rid});
    if (c.moveToFirst()) {
      ret = c.getInt(0);
    }
    c.close();
    return ret;
  }

  /**
   * Counts unconfirmed 'm' rows. A null rid counts across every room of the owner.
   */
  public synchronized int getNumOfUnconfirmedImMsg(String rid) {
    int ret = 0;
    SQLiteDatabase db = this.getReadableDatabase();
    String sql = "SELECT COUNT(*) " +
        " FROM " + TABLE_MSG_BOX +
        " WHERE " + GLOBAL_KEY_OWNER + "=?" +
        " AND " + MSG_BOX_KEY_MT + "=" + "'m'" +
        " AND " + MSG_BOX_KEY_CF + "=" + MSG_UNCONFIRMED;
    String[] args = new String[]{mOwner};
    // The rid condition and its argument are added only when rid is given.
    if (rid != null) {
      sql = sql + " AND " + MSG_BOX_KEY_RID + "=?";
      args = new String[]{mOwner, rid};
    }
    Cursor c = db.rawQuery(sql, args);
    if (c.moveToFirst()) {
      ret = c.getInt(0);
    }
    c.close();
    return ret;
  }

  /**
   * Same count as the room badge, for callers outside this class.
   */
  public synchronized int getUnconfirmedMTypeMsgsCount(String rid) {
    SQLiteDatabase db = this.getReadableDatabase();
    return _getUnconfirmedMTypeMsgsCount(db, rid);
  }
  /******************************** SMSG_BOX *********************************************/

  public synchronized ArrayList<Msg> getMsgs(String rid, boolean isUnconfirmedOnly) {
    // Returns the room's messages of every type in ascending idx order, or null when there are
    // none.
    ArrayList<Msg> ret = null;
    SQLiteDatabase db = this.getReadableDatabase();
    // With isUnconfirmedOnly, only cf=0 rows are fetched.
    String sql = "SELECT " + MSG_BOX_KEY_RID + ", " +
        MSG_BOX_KEY_FR + ", " + MSG_BOX_KEY_FRD + ", " + MSG_BOX_KEY_IDX + ", " +
        MSG_BOX_KEY_TS + ", " + MSG_BOX_KEY_MT + ", " +
        MSG_BOX_KEY_TXT + ", " + MSG_BOX_KEY_AT + ", " +
        MSG_BOX_KEY_APR + ", " +
        MSG_BOX_KEY_ATT_PREV_LOC_URI + ", " +
        MSG_BOX_KEY_ATT_LOC_URI + ", " +
        MSG_BOX_KEY_ATT_URI + ", " +
        MSG_BOX_KEY_CF + ", " + MSG_BOX_KEY_RD +
        " FROM " + TABLE_MSG_BOX +
        " WHERE " + GLOBAL_KEY_OWNER + "=?" +
        " AND " + MSG_BOX_KEY_RID + "=?" +
        (isUnconfirmedOnly ? (" AND " + MSG_BOX_KEY_CF + "=" + "0") : "") +
        " ORDER BY " + MSG_BOX_KEY_IDX;
    Cursor c = db.rawQuery(sql, new String[]{mOwner, rid});
    // ret stays null when there are no rows, so callers get null instead of an empty list.
    if (c.moveToFirst()) {
      ret = new ArrayList<Msg>();
      do {
        Msg msg = new Msg();
        msg.rid = c.getString(0);
        msg.fr = c.getString(1);
        msg.frd = c.getString(2);
        msg.idx = c.getInt(3);
        msg.ts = c.getInt(4);
        msg.mt = c.getString(5);
        msg.txt = CryptoHandler.decryptString(c.getString(6));
        msg.at = c.getString(7);
        msg.apr = c.getString(8);
        msg.attPreviewLocalURIString = c.getString(9);
        msg.attLocalURIString = c.getString(10);
        msg.attURIString = c.getString(11);
        msg.cf = c.getInt(12);
        msg.rd = c.getInt(13);
        /* Read count can't exceed the number of room members */
        int roomNumUsers = getUserNum(msg.rid);
        // rd is capped at the current member count. This calls getRoom for every row, which
        // re-runs the member queries once per message.
        if (roomNumUsers < msg.rd) {
          msg.rd = roomNumUsers;
        }
        ret.add(msg);
      } while (c.moveToNext());
    }
    // The log reports 0 for a null result.
    Log.i(LOGTAG, "[getMsgs] msgArray.size =  " + (ret != null ? ret.size() : 0));
    c.close();
    return ret;
  }

  /**
   * One page of messages, newest idx first. "LIMIT startIndex,offset" skips startIndex rows and
   * returns up to offset rows, so 0 and 30 give the 30 newest. Returns null for an empty page.
   */
  public synchronized ArrayList<Msg> getSplitMsgs(String rid, boolean isUnconfirmedOnly, int startIndex, int offset) {
    ArrayList<Msg> ret = null;
    SQLiteDatabase db = this.getReadableDatabase();
    // Same columns as getMsgs; only the ordering and the LIMIT differ.
    String sql = "SELECT " + MSG_BOX_KEY_RID + ", " +
        MSG_BOX_KEY_FR + ", " + MSG_BOX_KEY_FRD + ", " + MSG_BOX_KEY_IDX + ", " +
        MSG_BOX_KEY_TS + ", " + MSG_BOX_KEY_MT + ", " +
        MSG_BOX_KEY_TXT + ", " + MSG_BOX_KEY_AT + ", " +
        MSG_BOX_KEY_APR + ", " +
        MSG_BOX_KEY_ATT_PREV_LOC_URI + ", " +
        MSG_BOX_KEY_ATT_LOC_URI + ", " +
        MSG_BOX_KEY_ATT_URI + ", " +
        MSG_BOX_KEY_CF + ", " + MSG_BOX_KEY_RD +
        " FROM " + TABLE_MSG_BOX +
        " WHERE " + GLOBAL_KEY_OWNER + "=?" +
        " AND " + MSG_BOX_KEY_RID + "=?" +
        (isUnconfirmedOnly ? (" AND " + MSG_BOX_KEY_CF + "=" + "0") : "") +
        " ORDER BY " + MSG_BOX_KEY_IDX + " DESC" +
        " LIMIT " + String.valueOf(startIndex) + "," + String.valueOf(offset);
    // The page is taken from the newest idx downward.
    Cursor c = db.rawQuery(sql, new String[]{mOwner, rid});
    // An empty page returns null, not an empty list.
    if (c.moveToFirst()) {
      ret = new ArrayList<Msg>();
    } else {
      c.close();
      return ret;
    }
    do {
      Msg msg = new Msg();
      msg.rid = c.getString(0);
      msg.fr = c.getString(1);
      msg.frd = c.getString(2);
      msg.idx = c.getInt(3);
      msg.ts = c.getInt(4);
      msg.mt = c.getString(5);
      msg.txt = CryptoHandler.decryptString(c.getString(6));
      msg.at = c.getString(7);
      msg.apr = c.getString(8);
      msg.attPreviewLocalURIString = c.getString(9);
      msg.attLocalURIString = c.getString(10);
      msg.attURIString = c.getString(11);
      msg.cf = c.getInt(12);
      msg.rd = c.getInt(13);
      /* Read count can't exceed the number of room members */
      int roomNumUsers = getUserNum(msg.rid);
      if (roomNumUsers < msg.rd) {
        msg.rd = roomNumUsers;
      }
      ret.add(msg);
    } while (c.moveToNext());
    c.close();
    return ret;
  }

  /**
   * Returns messages whose attachment is an image, video or file, newest first. Contact and audio
   * attachments are excluded, and null is returned when there are none.
   */
  public synchronized ArrayList<Msg> getMediaMsgs(String rid) {
    ArrayList<Msg> ret = null;
    SQLiteDatabase db = this.getReadableDatabase();
    // Only at codes 'i', 'v' and 'f' are matched.
    String sql =
        "SELECT " + MSG_BOX_KEY_RID + ", " + MSG_BOX_KEY_FR + ", " + MSG_BOX_KEY_FRD + ", " +
            MSG_BOX_KEY_IDX + ", " + MSG_BOX_KEY_TS + ", " + MSG_BOX_KEY_MT + ", " +
            MSG_BOX_KEY_TXT + ", " + MSG_BOX_KEY_AT + ", " +
            MSG_BOX_KEY_APR + ", " +
            MSG_BOX_KEY_ATT_PREV_LOC_URI + ", " +
            MSG_BOX_KEY_ATT_LOC_URI + ", " +
            MSG_BOX_KEY_ATT_URI + ", " +
            MSG_BOX_KEY_CF + ", " +
            MSG_BOX_KEY_RD +
            " FROM " + TABLE_MSG_BOX +
            " WHERE " + GLOBAL_KEY_OWNER + "=?" +
            " AND " + MSG_BOX_KEY_RID + "=?" +
            " AND " + "(" + MSG_BOX_KEY_AT + "=" + "'i'" + " OR " + MSG_BOX_KEY_AT + "=" + "'v'" + " OR " +
            MSG_BOX_KEY_AT + "=" + "'f'" + ")" +
            " ORDER BY " + MSG_BOX_KEY_IDX + " DESC";
    Cursor c = db.rawQuery(sql, new String[]{mOwner, rid});
    // No matching attachments returns null, not an empty list.
    if (c.moveToFirst()) {
      ret = new ArrayList<Msg>();
    } else {
      c.close();
      return ret;
    }
    do {
      Msg msg = new Msg();
      msg.rid = c.getString(0);
      msg.fr = c.getString(1);
      msg.frd = c.getString(2);
      msg.idx = c.getInt(3);
      msg.ts = c.getInt(4);
      msg.mt = c.getString(5);
      msg.txt = CryptoHandler.decryptString(c.getString(6));
      msg.at = c.getString(7);
      msg.apr = c.getString(8);
      msg.attPreviewLocalURIString = c.getString(9);
      msg.attLocalURIString = c.getString(10);
      msg.attURIString = c.getString(11);
      msg.cf = c.getInt(12);
      msg.rd = c.getInt(13);
      /* Read count can't exceed the number of room members */
      int roomNumUsers = getUserNum(msg.rid);
      if (roomNumUsers < msg.rd) {
        msg.rd = roomNumUsers;
      }
      ret.add(msg);
    } while (c.moveToNext());
    c.close();
    return ret;
  }

  /**
   * Empties all four tables for every owner, not only the current one. The schema stays, so the
   * helper can be used again right away.
   */
  public void discardAll() {
    SQLiteDatabase db = this.getWritableDatabase();
    // Tables are cleared one at a time with separate statements, not inside a transaction.
    db.execSQL("DELETE FROM " + TABLE_ROOMS);
    db.execSQL("DELETE FROM " + TABLE_MSG_BOX);
    db.execSQL("DELETE FROM " + TABLE_SMSG_BOX);
    db.execSQL("DELETE FROM " + TABLE_INTERIM_MSGS);
  }

}
