/*
 * Connects the messaging engine to the local message database for chat rooms and for
 * single-message rooms whose id starts with "smsg". Each outgoing message is first stored as an
 * interim row, and the row's local database id is used as the engine transaction id. Engine
 * callbacks look that id up in mInterimMsgPool, write the final rows and then notify the
 * registered listener lists. An attachment send moves through numbered states: file server URI,
 * optional preview upload, main upload, then the message send that carries the uploaded URI.
 * Downloads are tracked in their own pool under an id derived from the message index, and reading
 * a room turns raw rows into display messages and marks them confirmed.
 */
package com.melridex.synapse.Databases;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.LongSparseArray;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.melridex.neutron.android.SKVParser;
import com.melridex.neutron.android.SKVWriter;
import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.Databases.IMData.IMMsg;
import com.melridex.synapse.Databases.IMData.IMRoom;
import com.melridex.synapse.Databases.IMData.IMSMsg;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.MiscCommonView.IMPopupActivity;
import com.melridex.synapse.SynapseApp;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.CryptoHandler;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.audio.DownloadStreamCallback;
import app.audio.SnailPhoneConfig;
import app.audio.SnailPhoneManager;
import app.audio.EngineMessageSender;
import app.audio.MessageReceiveListener;
import app.audio.MessageSendListener;
import app.audio.MyRoomsListener;
import app.audio.OtherTextListener;
import app.audio.ServerControlListener;
import app.audio.SessionHolder;
import app.audio.UploadStreamCallback;

/**
 * Registers itself with the engine listener set in the constructor, so the engine delivers its
 * message, room, text, control, upload and download callbacks to this object until close() removes
 * it again.
 */
public class IMDBAccessor implements MessageSendListener,
                                     MessageReceiveListener,
                                     MyRoomsListener,
                                     OtherTextListener,
                                     ServerControlListener,
                                     UploadStreamCallback,
                                     DownloadStreamCallback {

    public final static String LOGTAG = "IMDBAccessor";


    private Context mContext;
    /**
     * The manager is a process-wide singleton, and the two handlers below are taken from it once
     * at construction.
     */
    private SnailPhoneManager mSPManager;
    /**
     * IM requests go through this handler: sendMessage directly, and through host.engine the
     * get-messages, room-list, file-server-URI and cancel calls.
     */
    private EngineMessageSender mIMHandler;
    /**
     * File transfers go through session.engine of this handler: stream uploads and downloads and
     * their cancel calls.
     */
    private SessionHolder mFMHandler;

    /**
     * Owns the database connection for rooms, messages, single messages and interim rows; it is
     * closed only in close().
     */
    private IMDBHelper mIMDBHelper;
    private PersonDBAccessor mPersonDBAccessor;

    /**
     * The send and receive lists insert new listeners at index 0, so the most recently added
     * listener is called first. The two attachment lists append, so their listeners are called in
     * the order they were added.
     */
    private List<SendMsgListener> mSendMsgListenerList = null;
    private List<RecvMsgListener> mRecvMsgListenerList = null;
    private List<AttUpStreamListener> mAttUpStreamListenerList = null;
    private List<AttDownStreamListener> mAttDownStreamListenerList = null;

    /**
     * Always ends with the separator, so appending a room id gives a child folder path. Every
     * cache path that is written or deleted is first checked against this base with isInAttCache.
     */
    private String mAttCachePath;


    /**
     * Takes its handlers from the SnailPhoneManager singleton and opens the database helper. All
     * lists and pools are created before the listener is registered at the end, so any callback
     * that runs after registration finds them in place.
     */
    public IMDBAccessor(Context context, PersonDBAccessor personDBAccessor, String baseDirPath) {

        mContext = context;

        mSPManager = SnailPhoneManager.getInstance();
        mIMHandler = mSPManager.authHelper;
        mFMHandler = mSPManager.callHelper;

        mIMDBHelper = new IMDBHelper(context);
        mPersonDBAccessor = personDBAccessor;

        mSendMsgListenerList = new ArrayList<>();
        mRecvMsgListenerList = new ArrayList<>();
        mAttUpStreamListenerList = new ArrayList<>();
        mAttDownStreamListenerList = new ArrayList<>();
        // For a baseDirPath of "base" this gives "base/", and deleteAttCache("r1") then works on
        // "base/r1/".
        mAttCachePath = baseDirPath + File.separator;

        mInterimMsgPool = new LongSparseArray<>();
        mAttUpStreamPool = new LongSparseArray<>();
        mAttDownStreamPool = new LongSparseArray<>();

        // From here on, the engine callbacks implemented below reach this instance; close() undoes
        // this registration.
        mSPManager.engineListener.addListener(this);
    }


    // -------------------------------------------------------------
    // Static Classes
    // -------------------------------------------------------------

    public interface SendMsgListener {

        /**
         * tid is the local database id of the interim message. For a plain message msgIdx is the
         * index the engine assigned. For an invite it is the index chosen in onSendMsgSuccess,
         * which is 0 when initialMembers was given and no text or attachment was sent.
         */
        void onSendMsgSuccess(String rid, long tid, int msgIdx, long ts);
        void onSendMsgFailure(String rid, long tid,
                              SnailPhoneEngine.ErrorType errorType,
                              SnailPhoneEngine.ReasonType reasonType,
                              String details);

        void onProgressForSendMsg(String rid, long tid, long offset, long size);

        /**
         * msgIdxs is text: a "start~end" range for chat rooms, or a single index for an "smsg"
         * read.
         */
        void onReadSuccess(String rid, String msgIdxs);
        void onReadFailure(String rid, String msgIdx);

        void onExitRoomSuccess(String rid);
        void onExitRoomFailure(String rid);
    }


    /**
     * onGetMsgsSuccess and onGetMyRoomsNParticipantsSuccess call onLatestMsgsPrepared once per
     * stored row, each time with a count of 1. onOtherTextReceived asks every listener whether a
     * notification may be shown.
     */
    public interface RecvMsgListener {

        /**
         * numOfNewMsgs is 1 for each stored row. A NotFound result from onGetMsgsFailure arrives
         * here as 0 with a null rid instead of as a failure.
         */
        void onLatestMsgsPrepared(long tid, int numOfNewMsgs, String rid);
        void onLatestMsgsFailure(long tid,
                                 SnailPhoneEngine.ErrorType errorType,
                                 SnailPhoneEngine.ReasonType reasonType,
                                 String details);

        void onProgressForRecvMsgs(long tid, long offset, long size);

        /// false 반환 시 UI 상에 notification 표시하지 않음.
        boolean onNotifReceived(String rid);
    }


    /**
     * isPreview is true while the interim message is in state 1 (preview upload) and false in
     * state 2 (main upload). Callbacks for any other state are not forwarded.
     */
    public interface AttUpStreamListener {

        void onAttUpStreamSuccess(long tid, boolean isPreview);
        void onAttUpStreamFailure(long tid, boolean isPreview,
                                  SnailPhoneEngine.ErrorType errorType,
                                  SnailPhoneEngine.ReasonType reasonType,
                                  String details);
        void onAttUpStreamProgress(long tid, boolean isPreview, long offset, long size);
    }


    /**
     * filePathName is the cache file being written: base/room/name, with ".prev" added for
     * previews.
     */
    public interface AttDownStreamListener {

        void onAttDownStreamSuccess(long tid, int msgIdx, boolean isPreview, String filePathName);
        void onAttDownStreamFailure(long tid, int msgIdx, boolean isPreview, String filePathName,
                                    SnailPhoneEngine.ErrorType errorType,
                                    SnailPhoneEngine.ReasonType reasonType,
                                    String details);
        void onAttDownStreamProgress(long tid, int msgIdx, boolean isPreview, long offset, long size);
    }


    // -------------------------------------------------------------
    // Internal Methods
    // -------------------------------------------------------------

    public void close() {

        // Uploads, downloads and pending IM requests are cancelled first. Then the engine is
        // disconnected, this listener is unregistered, and the database is closed last.
        cancelAllFMUpStreamRequests();
        cancelAllFMDownStreamRequests();
        cancelAllIMRequests();

        mIMHandler.host.engine.imDisconnect();
        mSPManager.engineListener.removeListener(this);
        mIMDBHelper.close();
    }


    // for attachment
    private final long FMTRANSFER_PREVIEW_MASK = 0x100000000L;
    /**
     * Interim messages of sends in flight, keyed by their local database id, which is also the
     * engine tid. Send success and send failure remove the entry; the upload callbacks read it to
     * decide which state they are in.
     */
    private LongSparseArray<IMDBHelper.InterimMsg> mInterimMsgPool;
    /**
     * Open upload streams keyed by tid. An entry is added before each fmUploadStream call and
     * removed on upload success or failure.
     */
    private LongSparseArray<AttUpStream> mAttUpStreamPool;
    /**
     * Open download files keyed by the tid built in requestDownloadingAtt. The entry is removed on
     * download success, on download failure, or when starting the download fails.
     */
    private LongSparseArray<AttDownStream> mAttDownStreamPool;

    /**
     * Paging position for getPartialIMMsgs, kept in static fields and so shared by every instance.
     * page counts the partial reads that returned rows, and offset is the row offset of the next
     * read. initDbMsgsLimit resets both to zero.
     */
    public static class DbMsgsLimit {

        public static int page;
        public static int offset;

        private DbMsgsLimit() {
        }

        static public void reset() {

            page = 0;
            offset = 0;
        }
    }

    /**
     * Row offset of the next getRooms(int) page. Each getRoom call also moves it by one, and
     * initDbIMRoomLimit sets it back to 0.
     */
    private int mDbIMRoomLimitOffset = 0;
    /**
     * Set only after a room list arrived and parsed. Failure and progress callbacks for that
     * request leave it unchanged.
     */
    private boolean mRequestedGetMyRoomsNParticipants = false;


    /**
     * State of one upload. offset counts the bytes actually read so far. readFailed records a read
     * error during a chunk, and onUploadStreamSuccess turns that flag into a failure.
     */
    public static class AttUpStream {

        public BufferedInputStream buf_istream;
        public long offset;
        public long size;
        public boolean readFailed;

        public AttUpStream() {

            buf_istream = null;
            offset = 0;
            size = 0;
            readFailed = false;
        }
    }

    /**
     * State of one download. msgIdx is kept so that every callback can report it. writeFailed
     * records a write error during a chunk, and onDownloadStreamSuccess turns that flag into a
     * failure.
     */
    public static class AttDownStream {

        public int msgIdx;
        public BufferedOutputStream buf_ostream;
        public long offset;
        public long size;
        public String filePathName;
        public boolean writeFailed;

        public AttDownStream() {

            msgIdx = 0;
            buf_ostream = null;
            offset = 0;
            size = 0;
            filePathName = null;
            writeFailed = false;
        }
    }

    /**
     * Removes the room's interim rows (keeping attachment files), then its attachment cache
     * folder, then the room through the helper.
     */
    private void deleteRoom(String rid) {

        deleteAllInterimMsgs(rid);
        deleteAttCache(rid);
        mIMDBHelper.deleteRoom(rid);
    }


    /**
     * Updates the room summary row from one stored message. Only "u" and "m" messages count; any
     * other type leaves the room row unchanged.
     */
    private void updateIMRoom(IMDBHelper.Msg msg) {

        if (msg.mt.equals("u") || msg.mt.equals("m")) {
            String logText = "msg type: " + msg.mt;
            Log.i(LOGTAG, "[IMDBAccessor updateIMRoom] " + logText);

            IMRoom receivedIMRoom = new IMRoom(msg.rid);
            // ts is in seconds. The 1000L keeps the product in long: ts 3,000,000 gives
            // 3,000,000,000 ms, which would overflow an int.
            receivedIMRoom.setLatestMsgTime(new Date(msg.ts * 1000L));
            // The summary text comes from the attachment type first, then from the message text,
            // and is empty when the message has neither.
            if (msg.at != null) {
                receivedIMRoom.setLatestMsgText(mIMDBHelper.getTextForAttachment(msg.at));

            } else if (msg.txt != null) {
                receivedIMRoom.setLatestMsgText(msg.txt);

            } else {
                receivedIMRoom.setLatestMsgText("");
            }

            // An invite only creates the room row when it is missing; an existing summary is never
            // overwritten by an invite.
            if (msg.mt.equals("u")) {
                if (!mIMDBHelper.hasIMRoomByRid(msg.rid)) {
                    mIMDBHelper.createIMRoom(receivedIMRoom);
                }

            } else {
                // For "m" a missing room row is created as for an invite. An equal timestamp still
                // replaces the summary, so the later of two messages in the same second wins.
                IMRoom existingIMRoom = mIMDBHelper.getRoom(msg.rid);
                if (existingIMRoom == null) { mIMDBHelper.createIMRoom(receivedIMRoom); return; }
                logText = "existingIMRoom-text: " + existingIMRoom.getLatestMsgText();
                Log.i(LOGTAG, "[IMDBAccessor updateIMRoom] " + logText);
                // Example: existing time 90,000 ms and received time 90,000 ms give timeDiff 0, so
                // the summary is replaced. A received time of 89,000 ms gives -1,000, and the
                // older message leaves the summary alone.
                long timeDiff = receivedIMRoom.getLatestMsgTime().getTime() - existingIMRoom.getLatestMsgTime().getTime();
                if (timeDiff >= 0) {
                    mIMDBHelper.updateRoom(receivedIMRoom);
                }
            }
        }
    }


    /**
     * Opens the attachment for reading, records its size, stores the stream in mAttUpStreamPool
     * under the interim message's tid, and asks the engine to upload it under attURIString. Every
     * failure goes through onUploadStreamFailure, which also ends in a send failure for the
     * message.
     */
    private void startUploadingStreamAtt(IMDBHelper.InterimMsg interimMsg) {

        // The tid is the interim row id, the same key mInterimMsgPool uses, so the upload
        // callbacks can find both the stream and the message.
        long tid = interimMsg.localDBID;
        AttUpStream attUpStream = new AttUpStream();

        try {
            // content URIs are read through the ContentResolver and sized with the provider's file
            // length; file paths are sized with File.length().
            if (interimMsg.attLocalURIString.startsWith("content")) {
                Uri uri = Uri.parse(interimMsg.attLocalURIString);
                // The content resolver is taken from the activity instance, so this branch needs
                // MainActivity.getInstance() to be non-null.
                InputStream fileStream = MainActivity.getInstance().getContentResolver().openInputStream(uri);
                Log.i(LOGTAG, "[IMDBAccessor startUploadingStreamAtt] " +
                        "scheme=content : interimMsg.attLocalURIString = " + interimMsg.attLocalURIString);

                attUpStream.buf_istream = new BufferedInputStream(fileStream);

                try {
                    // try-with-resources closes the descriptor once its length has been read; the
                    // input stream opened above stays open for the upload.
                    try (AssetFileDescriptor fileDescriptor = MainActivity.getInstance().getContentResolver().openAssetFileDescriptor(uri, "r")) {
                        attUpStream.size = fileDescriptor.getLength();
                    }

                } catch (IOException iOException) {
                    Log.e(LOGTAG, "[IMDBAccessor startUploadingStreamAtt] -> onUploadStreamFailure() " + iOException.toString());
                    String details = "unexpected";
                    // The stream is already open here, so it is put in the pool first;
                    // onUploadStreamFailure then finds it and closes it.
                    mAttUpStreamPool.put(tid, attUpStream);
                    onUploadStreamFailure(tid, SnailPhoneEngine.ErrorType.Failure, SnailPhoneEngine.ReasonType.Unknown, details);

                    return;
                }

            } else {
                // A transformed copy of the attachment is uploaded in place of the original when
                // one exists.
                String fpathName = (interimMsg.xformAttLocalURIString != null) ? interimMsg.xformAttLocalURIString : interimMsg.attLocalURIString;
                File file = new File(fpathName);
                Log.i(LOGTAG, "[IMDBAccessor startUploadingStreamAtt] " +
                        "filePathName = " + fpathName);

                // The file is read through a 1500-byte buffer, and its size is taken from
                // File.length().
                attUpStream.buf_istream = new BufferedInputStream(new FileInputStream(file), 1500);
                attUpStream.size = file.length();
            }

        } catch (FileNotFoundException fileNotFoundException) {

            Log.e(LOGTAG, "[IMDBAccessor startUploadingStreamAtt] -> onUploadStreamFailure() " + fileNotFoundException.toString());
            String details = "unexpected";
            // No stream was opened, so nothing is in the pool; the failure handler skips the close
            // and still reports the failure by state.
            onUploadStreamFailure(tid, SnailPhoneEngine.ErrorType.Failure, SnailPhoneEngine.ReasonType.Unknown, details);

            return;
        }

        // Stored before fmUploadStream starts, because the engine's chunk and ready callbacks look
        // the stream up by tid.
        mAttUpStreamPool.put(tid, attUpStream);

        Log.i(LOGTAG, "[IMDBAccessor startUploadingStreamAtt] --> mFMHandler.uploadStream");
        // If the request fails, the stream stored above is closed and removed through the same
        // failure path as a runtime upload error.
        if (mFMHandler.session.engine.fmUploadStream(tid, interimMsg.attURIString, attUpStream.size, 0).isFail()) {
            String details = "unexpected";
            onUploadStreamFailure(tid, SnailPhoneEngine.ErrorType.Failure, SnailPhoneEngine.ReasonType.Unknown, details);
        }
    }


    /**
     * Uploads the preview file in the same way as the main attachment, under the engine id
     * attURIString plus ".prev". For example, "x/id" gives "x/id.prev".
     */
    private void startUploadingStreamAttPreview(IMDBHelper.InterimMsg interimMsg) {

        long tid = interimMsg.localDBID;
        AttUpStream attUpStream = new AttUpStream();

        try {
            File file = new File(interimMsg.attPreviewLocalURIString);

            attUpStream.buf_istream = new BufferedInputStream(new FileInputStream(file), 1500);
            attUpStream.size = file.length();

        } catch (FileNotFoundException fileNotFoundException) {

            Log.e(LOGTAG, "[IMDBAccessor startUploadingStreamAttPreview] -> onUploadStreamFailure() " + fileNotFoundException.toString());
            String details = "unexpected";
            onUploadStreamFailure(tid, SnailPhoneEngine.ErrorType.Failure, SnailPhoneEngine.ReasonType.Unknown, details);

            return;
        }

        mAttUpStreamPool.put(tid, attUpStream);

        // requestDownloadingAtt adds the same ".prev" suffix to the URL when it fetches a preview,
        // so both sides use the same id.
        String fmUploadStreamID_Preview = interimMsg.attURIString + ".prev";
        if (mFMHandler.session.engine.fmUploadStream(tid, fmUploadStreamID_Preview, attUpStream.size, 0).isFail()) {
            String details = "unexpected";
            onUploadStreamFailure(tid, SnailPhoneEngine.ErrorType.Failure, SnailPhoneEngine.ReasonType.Unknown, details);

        }
    }

    /**
     * Writes one SKV item per member: the section is the member's domain, the item name is the
     * member's position in the list, and the value is the member's email address. Two members of
     * domain d become d/"0" and d/"1". Every element must be a PersonItem, or the cast fails.
     */
    private void writeInitialMembersToSKV(ArrayList<Person> initialMembers, SKVWriter skvWriter) {

        int memberCount = initialMembers.size();
        for (int memberIdx = 0; memberIdx < memberCount; memberIdx++) {
            PersonItem invitedMember = (PersonItem) initialMembers.get(memberIdx);

            String sectionName = invitedMember.getDomain();
            String itemName = "" + memberIdx;
            String itemValue = invitedMember.getEmailAddr();

            skvWriter.setString(sectionName, itemName, itemValue);
        }
    }


    // -------------------------------------------------------------
    // Override/Imple Methods
    // -------------------------------------------------------------

    @Override
    public void onSendMsgSuccess(long tid, int index, long timestamp) {

        // tid must be in the pool; the entry is removed right away and the interim row is deleted
        // with its attachment files kept. The sent SKV doc is then parsed again to build the final
        // stored rows.
        IMDBHelper.InterimMsg interimMsg = mInterimMsgPool.get(tid);
        mInterimMsgPool.remove(tid);
        deleteInterimMsg(interimMsg, false);

        SnailPhoneConfig spConfig = mSPManager.config;
        String myobject = spConfig.getEmailAddr();
        String mt = interimMsg.mt;
        SKVParser skvParser = new SKVParser(interimMsg.msgSKVDoc);

        // The SIP realm is used as the own domain, with the SIP domain as the fallback when the
        // realm is null.
        String myDomain = spConfig.getSipRealm();
        if (myDomain == null) {
            myDomain = spConfig.getSipDomain();
        }

        if (skvParser.isReady()) {
            // Rooms whose id starts with "smsg" keep their messages in the single-message table;
            // every other room uses the chat message table.
            if (interimMsg.rid.startsWith("smsg")) {
                if (mt.equals("m")) {
                    IMDBHelper.SMsg smsg = new IMDBHelper.SMsg();
                    smsg.rid = interimMsg.rid;
                    smsg.fr = myobject;
                    smsg.frd = myDomain;
                    smsg.idx = index;
                    // The engine timestamp is stored as int seconds.
                    smsg.ts = (int) timestamp;
                    // A missing end time is read as 0, and checkValidIMSMsg then treats the
                    // message as shown for 14 days after ts.
                    smsg.ets = skvParser.getUInt32("msg", "ets.ui32", 0);
                    smsg.tit = skvParser.getString("msg", "tit");
                    smsg.cont = skvParser.getString("msg", "cont");
                    smsg.da_t = skvParser.getString("msg", "da_t");
                    smsg.da = skvParser.getString("msg", "da");
                    // cf = 1 marks the own message as already confirmed, unlike received rows,
                    // which are stored with cf = 0.
                    smsg.cf = 1;

                    mIMDBHelper.addSMsg(smsg);
                    broadcastSendMsgSuccess(interimMsg.rid, tid, index, timestamp);

                } else if (mt.equals("r")) {

                    // For a single-message read, the sent index is passed to confirmSMsgs and
                    // reported back as text.
                    mIMDBHelper.confirmSMsgs(index);
                    String resultText = Integer.toString(index);
                    broadcastReadSuccess(interimMsg.rid, resultText);

                } else {
                    Log.e(LOGTAG, "[IMDBAccessor onSendMsgSuccess] unknown single message type");
                }

            } else {
                // An invite stores one "u" row per invited member. Members come from
                // initialMembers when a room is being created; otherwise they come from the member
                // sections of the sent SKV doc.
                if (mt.equals("u")) {
                    int msgIndex = 0;
                    if (interimMsg.initialMembers != null) {
                        String text = "interimMsg.initialMembers : " + interimMsg.initialMembers.size();
                        Log.e(LOGTAG, "[IMDBAccessor onSendMsgSuccess] " + text);
                        for (PersonItem invitedMember : interimMsg.initialMembers) {
                            IMDBHelper.Msg msg = new IMDBHelper.Msg();
                            msg.rid = interimMsg.rid;
                            // fr and frd hold "inviter/invitee" pairs, which convertRawMsgToIMMsg
                            // splits on "/". For example, "me/other" with domains "d1/d2".
                            msg.fr = myobject + "/" + invitedMember.getEmailAddr();
                            msg.frd = myDomain + "/" + invitedMember.getDomain();
                            // Rows for a newly created room get index -1, whatever index the
                            // engine returned.
                            msg.idx = -1;
                            msg.ts = (int) timestamp;
                            msg.mt = mt;
                            msg.cf = 1;

                            mIMDBHelper.addMsg(msg);
                            updateIMRoom(msg);
                        }

                    } else {
                        int numOfSections = skvParser.getNumOfSections();
                        // Section 0 is skipped, and every later section is read as a member domain
                        // whose items are that domain's members.
                        for (int sectionIdx = 1; sectionIdx < numOfSections; sectionIdx++) {
                            String object = skvParser.getSectionName(sectionIdx);
                            int numOfItems = skvParser.getNumOfItems(sectionIdx);
                            for (int itemIdx = 0; itemIdx < numOfItems; itemIdx++) {
                                String itemName = skvParser.getItemName(sectionIdx, itemIdx);
                                String member = skvParser.getString(object, itemName);

                                IMDBHelper.Msg msg = new IMDBHelper.Msg();
                                msg.rid = interimMsg.rid;
                                msg.fr = myobject + "/" + member;
                                msg.frd = myDomain + "/" + object;
                                // An index above 2 is kept on the row, and anything else becomes
                                // -1. Index 5 stays 5; index 2 becomes -1.
                                msg.idx = (index > 2) ? index : -1;
                                msg.ts = (int) timestamp;
                                msg.mt = mt;
                                msg.cf = 1;

                                mIMDBHelper.addMsg(msg);
                                updateIMRoom(msg);
                            }
                        }

                        // For a plain invite with no text or attachment, listeners get the engine
                        // index unchanged.
                        msgIndex = index;
                    }

                    String txt = skvParser.getString("msg", "txt");
                    String at = skvParser.getString("msg", "at");

                    // An invite that also carries text or an attachment stores an extra "m" row
                    // with the engine index, and listeners get that row's index.
                    if ((txt != null) || (at != null)) {

                        IMDBHelper.Msg msg = new IMDBHelper.Msg();
                        msg.rid = interimMsg.rid;
                        msg.fr = myobject;
                        msg.frd = myDomain;
                        msg.idx = index;
                        msg.ts = (int) timestamp;
                        msg.mt = "m";
                        msg.txt = txt;
                        msg.at = at;
                        msg.apr = skvParser.getString("msg", "apr");
                        msg.attPreviewLocalURIString = interimMsg.attPreviewLocalURIString;
                        msg.attLocalURIString = interimMsg.attLocalURIString;
                        msg.attURIString = interimMsg.attURIString;
                        msg.cf = 1;
                        // The unread count of a new own message starts at the room's user count,
                        // read through getUserNum.
                        msg.rd = mIMDBHelper.getUserNum(msg.rid);

                        mIMDBHelper.addMsg(msg);
                        updateIMRoom(msg);

                        msgIndex = msg.idx;
                    }

                    broadcastSendMsgSuccess(interimMsg.rid, tid, msgIndex, timestamp);

                } else if (mt.equals("m")) {

                    IMDBHelper.Msg msg = new IMDBHelper.Msg();
                    msg.rid = interimMsg.rid;
                    msg.fr = myobject;
                    msg.frd = myDomain;
                    msg.idx = index;
                    msg.ts = (int) timestamp;
                    msg.mt = mt;
                    msg.txt = skvParser.getString("msg", "txt");
                    msg.at = skvParser.getString("msg", "at");
                    msg.apr = skvParser.getString("msg", "apr");
                    msg.attPreviewLocalURIString = interimMsg.attPreviewLocalURIString;
                    msg.attLocalURIString = interimMsg.attLocalURIString;
                    msg.attURIString = interimMsg.attURIString;
                    msg.cf = 1;
                    msg.rd = mIMDBHelper.getUserNum(msg.rid);

                    mIMDBHelper.addMsg(msg);
                    updateIMRoom(msg);

                    broadcastSendMsgSuccess(interimMsg.rid, tid, index, timestamp);

                    String logtxt = String.format("[IMDBAccessor onSendMsgSuccess] > MSG_TYPE_MSG >>>>>> " +
                            " idx: %d, mt:%s, ts: %d, txt: %s", index, mt, msg.ts, msg.txt);
                    Log.i(LOGTAG, logtxt);

                } else if (mt.equals("r")) {

                    // For a room read receipt, txt holds the "start~end" range that was sent, and
                    // that text is what listeners receive.
                    String txt = skvParser.getString("msg", "txt");
                    broadcastReadSuccess(interimMsg.rid, txt);

                    String logtxt = String.format("[IMDBAccessor onSendMsgSuccess] > MSG_TYPE_READ >>>>>> " +
                            "idx: %d, mt:%s, ts: %d, txt: %s", index, mt, (int) timestamp, txt);
                    Log.i(LOGTAG, logtxt);

                } else if (mt.equals("x")) {

                    // Once an exit is sent, the room's interim rows, cache folder and stored room
                    // are all removed locally before listeners hear of it.
                    deleteRoom(interimMsg.rid);

                    broadcastExitRoomSuccess(interimMsg.rid);

                } else {
                    Log.e(LOGTAG, "[IMDBAccessor onSendMsgSuccess] unknown message type");
                }
            }

            // The parser is destroyed only when it became ready; when it did not, nothing is
            // stored and no listener is notified.
            skvParser.destroy();
        }
    }


    @Override
    public void onSendMsgFailure(long tid,
                                 SnailPhoneEngine.ErrorType errorType,
                                 SnailPhoneEngine.ReasonType reasonType,
                                 String details) {

        // Removes the pool entry but keeps the interim row, except for exits, so the message can
        // be resent through requestResendingWithTID. tid must be in the pool.
        IMDBHelper.InterimMsg interimMsg = mInterimMsgPool.get(tid);
        mInterimMsgPool.remove(tid);

        String mt = interimMsg.mt;
        SKVParser skvParser = new SKVParser(interimMsg.msgSKVDoc);

        if (skvParser.isReady()) {
            if (interimMsg.rid.startsWith("smsg")) {
                if (mt.equals("m")) {

                    broadcastSendMsgFailure(interimMsg.rid, tid, errorType, reasonType, details);

                } else if (mt.equals("r")) {

                    // A single-message read failure reports the index that
                    // requestSendingReadForSingleMessage put into idx.i32.
                    int msgIdx = skvParser.getInt32("msg", "idx.i32");
                    broadcastReadFailure(interimMsg.rid, Integer.toString(msgIdx));

                }

            } else {

                if (mt.equals("u")) {

                    broadcastSendMsgFailure(interimMsg.rid, tid, errorType, reasonType, details);

                } else if (mt.equals("m")) {

                    broadcastSendMsgFailure(interimMsg.rid, tid, errorType, reasonType, details);

                } else if (mt.equals("r")) {

                    // A failed room read receipt goes back to state 0, and that state is written
                    // to the database.
                    interimMsg.state = 0;
                    mIMDBHelper.updateInterimMsgState(interimMsg);

                    String resultText = skvParser.getString("msg", "txt");
                    broadcastReadFailure(interimMsg.rid, resultText);

                } else if (mt.equals("x")) {

                    // The exit row and its preview and transformed attachment files are deleted
                    // whatever the reason. NotFound is handled like a successful exit: the room is
                    // deleted locally and listeners get exit success.
                    deleteInterimMsg(interimMsg, true);

                    if (reasonType == SnailPhoneEngine.ReasonType.NotFound) {
                        deleteRoom(interimMsg.rid);

                        broadcastExitRoomSuccess(interimMsg.rid);

                    } else {
                        broadcastExitRoomFailure(interimMsg.rid);
                    }
                }
            }

            skvParser.destroy();
        }
    }

    @Override
    public void onProgressForSendMsg(long tid, long offset, long size) {

        // Progress for a tid that is no longer pending is dropped.
        IMDBHelper.InterimMsg interimMsg = mInterimMsgPool.get(tid);
        if (interimMsg != null) {
            broadcastProgressForSendMsg(interimMsg.rid, tid, offset, size);
        }
    }


    @Override
    public void onGetMsgsSuccess(long tid, byte[] msgs) {

        // Each SKV section is one received message. Its rid decides whether it goes to the
        // single-message table or the chat table, and listeners get one prepared call per section.
        if (msgs != null) {
            SKVParser skvParser = new SKVParser(msgs);
            if (skvParser.isReady()) {
                int numOfSections = skvParser.getNumOfSections();

                boolean peekPopup = false;
                MainActivity mainActivity = MainActivity.getInstance();
                if (mainActivity != null) {
                    // More than 100 sections shows a loading dialog, which is hidden after
                    // parsing. Example: 101 sections show it; 100 do not. Without an activity, no
                    // dialog is shown.
                    if (numOfSections > 100) {
                        mainActivity.showLoadingLatestMsgsPD();
                        peekPopup = true;
                    }
                }

                for (int sectionIdx = 0; sectionIdx < numOfSections; sectionIdx++) {
                    String sectionName = skvParser.getSectionName(sectionIdx);
                    String rid = skvParser.getString(sectionName, "rid");

                    if(rid.startsWith("smsg")) {
                        IMDBHelper.SMsg smsg = new IMDBHelper.SMsg();
                        smsg.rid = rid;
                        smsg.fr = skvParser.getString(sectionName, "fr");
                        smsg.frd = skvParser.getString(sectionName, "frd");
                        smsg.idx = skvParser.getInt32(sectionName, "idx.i32");
                        smsg.ts = skvParser.getUInt32(sectionName, "ts.ui32");
                        smsg.ets = skvParser.getUInt32(sectionName, "ets.ui32");
                        String type = skvParser.getString(sectionName, "type");
                        if (type != null) {
                            smsg.type = type;
                        }
                        smsg.tit = skvParser.getString(sectionName, "tit");
                        smsg.cont = skvParser.getString(sectionName, "cont");
                        smsg.da_t = skvParser.getString(sectionName, "da_t");
                        smsg.da_n = skvParser.getString(sectionName, "da_n");
                        smsg.da = skvParser.getString(sectionName, "da");
                        // Received messages are stored unconfirmed (cf = 0) until a room read
                        // confirms them.
                        smsg.cf = 0;
                        // A single message with the same index is deleted and then added again, so
                        // fetching it twice leaves one row holding the newest values.
                        if(mIMDBHelper.hasSameSMsgByIdx(smsg.idx)) {
                            mIMDBHelper.deleteSMsg(smsg.idx);
                        }
                        mIMDBHelper.addSMsg(smsg);

                        String text = "SMSG rid = " + rid + " ==> broadcastLatestMsgsPrepared ";
                        Log.i(LOGTAG, "[IMDBAccessor onGetMsgsSuccess] " + text);
                        broadcastLatestMsgsPrepared(tid, 1, rid);

                    } else {
                        String text = String.format("[IMDBAccessor onGetMsgsSuccess] >> msgs = %s", msgs);
                        Log.i(LOGTAG, text);

                        IMDBHelper.Msg msg = new IMDBHelper.Msg();
                        msg.rid = rid;
                        msg.fr = skvParser.getString(sectionName, "fr");
                        msg.frd = skvParser.getString(sectionName, "frd");
                        msg.idx = skvParser.getInt32(sectionName, "idx.i32");
                        msg.ts = skvParser.getUInt32(sectionName, "ts.ui32");
                        msg.mt = skvParser.getString(sectionName, "mt");
                        msg.txt = skvParser.getString(sectionName, "txt");
                        msg.at = skvParser.getString(sectionName, "at");
                        msg.apr = skvParser.getString(sectionName, "apr");
                        msg.attURIString = skvParser.getString(sectionName, "auri");
                        Log.i(LOGTAG, "[IMDBAccessor onGetMsgsSuccess] "
                                + "at=" + msg.at + " apr= "+ msg.apr + " attUri" + msg.attURIString);
                        msg.cf = 0;
                        if (msg.mt.equals("m")) {
                            // The unread count (scnt) is read only for content messages; other
                            // types keep the default rd.
                            msg.rd = skvParser.getInt32(sectionName, "scnt.i32");
                        }
                        // if the msg already exists, then delete it
                        if (msg.mt.equals("x") || msg.mt.equals("m")) {
                            if (mIMDBHelper.hasSameMsgByIdx(msg.rid, msg.idx)) {
                                String act = "[IMDBAccessor onGetMsgsSuccess] "
                                        + "같은 메시지가 있어서 지웁니다.(MSG_TYPE_EXIT or MSG_TYPE_MSG";
                                Log.i(LOGTAG, act);
                                mIMDBHelper.deleteMsg(msg.rid, msg.idx);

                            }

                        } else if (msg.mt.equals("u")) {
                            // For an invite, an existing matching invite row is removed before the
                            // new one is added, so the same invite is not stored twice.
                            if (mIMDBHelper.hasFirstInvitedMsgIdx(msg)) {
                                String act = "[IMDBAccessor onGetMsgsSuccess] "
                                        + "같은 메시지가 있어서 지웁니다. (MSG_TYPE_USER)";
                                Log.i(LOGTAG, act);
                                mIMDBHelper.deleteMsg(msg.rid, msg.idx);
                            }
                        }
                        // The room summary is updated after each row is added, so the last message
                        // in a batch, if it is the newest, ends up as the room's latest text.
                        mIMDBHelper.addMsg(msg);
                        updateIMRoom(msg);

                        text = "Chat rid = " + rid + " ==> broadcastLatestMsgsPrepared ";
                        Log.i(LOGTAG, "[IMDBAccessor onGetMsgsSuccess] " + text);
                        broadcastLatestMsgsPrepared(tid, 1, msg.rid);

                        String logText = String.format("[IMDBAccessor onGetMsgsSuccess] >> idx: %d, mt: %s, ts: %d, txt: %s, attUri:%s ",
                                msg.idx, msg.mt, msg.ts, msg.txt, msg.attURIString);
                        Log.i(LOGTAG, logText);

                    }
                }
                skvParser.destroy();
                if (peekPopup) {
                    mainActivity.hideLoadingLatestMsgsPD();

                }
            }
        }
    }


    @Override
    public void onGetMsgsFailure(long l,
                                 SnailPhoneEngine.ErrorType errorType,
                                 SnailPhoneEngine.ReasonType reasonType,
                                 String s) {

        // NotFound is reported as a successful fetch with zero new messages and a null rid; every
        // other reason goes to the failure callback.
        if (reasonType == SnailPhoneEngine.ReasonType.NotFound) {
            broadcastLatestMsgsPrepared(l, 0, null);

        } else {

            broadcastLatestMsgsFailure(l, errorType, reasonType, s);
        }
    }

    @Override
    public void onProgressForRecvMsgs(long l, long offset, long size) {

        broadcastProgressForRecvMsgs(l, offset, size);
    }


    @Override
    public void onGetMyRoomsNParticipantsSuccess(long tid, byte[] rooms) {

        // Each section is a room id, and a missing room row is created. Item 0 is read as the
        // domain and item 1 as the inviter. Every item from index 1 on that differs from the own
        // email gets an invite row. Example: items (d, a, c), neither being the own address, give
        // rows "a/a" and "a/c" with frd "d/d".
        if (rooms != null) {
            SKVParser skvParser = new SKVParser(rooms);
            if (skvParser.isReady()) {
                int numOfSections = skvParser.getNumOfSections();
                for (int sectionIdx = 0; sectionIdx < numOfSections; sectionIdx++) {
                    String rid = skvParser.getSectionName(sectionIdx);
                    int numOfItems = skvParser.getNumOfItems((sectionIdx));

                    IMRoom imroom = new IMRoom(rid);
                    if (!mIMDBHelper.hasIMRoomByRid(rid)) {
                        mIMDBHelper.createIMRoom(imroom);
                    }

                    SnailPhoneConfig spConfig = SnailPhoneManager.getInstance().config;
                    String myobject = spConfig.getEmailAddr();
                    String frd = null;
                    String fr = null;
                    for (int itemIdx = 0; itemIdx < numOfItems; itemIdx++) {
                        String itemName = skvParser.getItemName(sectionIdx, itemIdx);
                        String itemValue = skvParser.getString(rid, itemName);
                        if (itemIdx == 0) {
                            frd = itemValue;
                        } else {
                            if (itemIdx == 1) {
                                fr = itemValue;
                            }
                            if (!itemValue.equals(myobject)) {
                                IMDBHelper.Msg msg = new IMDBHelper.Msg();
                                msg.rid = rid;
                                msg.fr = fr + "/" + itemValue;
                                msg.frd = frd + "/" + frd;
                                msg.mt = "u";
                                msg.idx = -1;
                                // Synthetic invite rows get the current time in seconds, because
                                // the room list carries no timestamps.
                                msg.ts = (int) (SynapseUtils.getCurrentTimestampInMillis() / 1000);

                                // The row is added only when no matching invite exists. The room
                                // summary is still updated and listeners are still notified for
                                // every such member.
                                if (!mIMDBHelper.hasFirstInvitedMsgIdx(msg)) {
                                    mIMDBHelper.addMsg(msg);
                                }
                                updateIMRoom(msg);

                                String Text = "rid = " + rid + " ==> broadcastLatestMsgsPrepared ";
                                Log.i(LOGTAG, "[IMDBAccessor onGetMyRoomsNParticipantsSuccess] " + Text);
                                broadcastLatestMsgsPrepared(tid, 1, msg.rid);
                            }
                        }
                    }
                }

                skvParser.destroy();
                // The flag is set only once a room list has arrived and parsed.
                mRequestedGetMyRoomsNParticipants = true;
            }
        }
    }


    @Override
    public void onGetMyRoomsNParticipantsFailure(long l,
                                                 SnailPhoneEngine.ErrorType errorType,
                                                 SnailPhoneEngine.ReasonType reasonType,
                                                 String s) {
    }


    @Override
    public void onProgressForRecvMyRoomsNParticipants(long l, long offset, long size) {

    }


    @Override
    public void onOtherTextReceived(String fr, String frd, int idx, byte[] others) {

        // Only "notif" sections of type "im" are handled; "vc" and other types fall through
        // without effect.
        if (others != null) {
            SKVParser skvParser = new SKVParser(others);
            if (skvParser.isReady()) {
                int numOfSections = skvParser.getNumOfSections();

                for (int sectionIdx = 0; sectionIdx < numOfSections; sectionIdx++) {

                    String sectionName = skvParser.getSectionName(sectionIdx);

                    if (sectionName.equals("notif")) {

                        String t = skvParser.getString(sectionName, "t"); // type
                        if (t.equals("im")) {

                            String frob = skvParser.getString(sectionName, "fr");
                            String frdom = skvParser.getString(sectionName, "frd");
                            String frn = skvParser.getString(sectionName, "frn");
                            int ts = skvParser.getUInt32(sectionName, "ts.ui32");
                            int un = skvParser.getInt32(sectionName, "bn.i32");
                            String rid = skvParser.getString(sectionName, "rid");
                            String txt = skvParser.getString(sectionName, "txt");
                            // Every receive listener is asked, and one false answer makes the
                            // result false; with no listeners the result is true.
                            boolean isChatRoomActive = broadcastNotifReceived(rid);
                            Context context = (Context) ((SynapseApp) SynapseService.getInstance().getApplicationContext());
                            // The notification is handled only if the room is active, the app is
                            // inactive, the screen is off, a call is in progress, or the popup is
                            // ready. In any other case nothing happens for this section.
                            if (isChatRoomActive
                                    ||
                                    ((SynapseApp) context).isInactive()
                                    ||
                                    !SynapseUtils.isScreenOn(this.mContext)
                                    ||
                                    SynapseService.getInstance().isCallingState()
                                    ||
                                    IMPopupActivity.isReady()
                            ) {

                                // For single-message rooms the section's index is passed on, but
                                // processSMsgNotif acts only when rid is exactly "smsg".
                                if (rid.startsWith("smsg")) {
                                    int msgIdx = skvParser.getInt32(sectionName, "idx.i32");
                                    processSMsgNotif(rid, msgIdx, txt, un, ts);

                                } else {
                                    String mt = skvParser.getString(sectionName, "mt");
                                    String at = skvParser.getString(sectionName, "at");
                                    int cnt = skvParser.getInt32(sectionName, "un.i32");
                                    boolean hasIMRoom = mIMDBHelper.hasIMRoomByRid(rid);
                                    // A notification for an unknown room is handled only when it
                                    // is an invite, and in that case the room row is created
                                    // first.
                                    if (hasIMRoom || mt.equals("u")) {
                                        if (!hasIMRoom) {
                                            IMRoom imroom = new IMRoom(rid);
                                            mIMDBHelper.createIMRoom(imroom);
                                        }

                                        // A non-empty attachment type replaces the notified text
                                        // with the text the helper gives for that attachment type.
                                        if (at != null && at.length() > 0) {
                                            txt = mIMDBHelper.getTextForAttachment(at);
                                        }

                                        // skip a message that is already stored
                                        if ((mt.equals("u") || mt.equals("m"))
                                            && txt != null
                                            && txt.length() > 0
                                            && !mIMDBHelper.hasMsg(rid, ts)
                                            && isChatRoomActive
                                        ) {
                                            // Because isChatRoomActive is also required in the
                                            // condition above, for chat rooms the other gate
                                            // reasons only reach the room-row creation and never
                                            // this call.
                                            processMsgNotif(frob, frdom, frn, rid, mt, at, txt, un, cnt, ts);
                                        }
                                    }
                                }
                            }

                        } else if (t.equals("vc")) {

                        }
                    }
                }

                skvParser.destroy();
            }
        }
    }

    /**
     * Forwards to the service only for rid exactly "smsg", converting ts from seconds to
     * milliseconds.
     */
    public void processSMsgNotif(String rid, int idx, String txt, int un, int ts) {

        if (rid.equals("smsg")) {

            SynapseService service = SynapseService.getInstance();
            service.notifyNoticeNotif(idx, txt, un, ts * 1000L);
        }
    }

    public void processMsgNotif(String fr, String frd, String frn,
                                String rid, String mt,
                                String at, String txt,
                                int un, int cnt, int ts) {

        // For attachment messages the shown text comes from the attachment type, not from the
        // sender's text.
        if (at != null) {
            txt = mIMDBHelper.getTextForAttachment(at);
        }

        Person person = mPersonDBAccessor.getCachedPersonRef(fr, frd, null);
        // The count is added to the title only when it is above 2: frn "Team" with cnt 3 gives
        // "Team (3)", and with cnt 2 it gives "Team".
        String titleStr = frn + ((cnt > 2) ? " (" + cnt + ")" : "");

        SynapseService service = SynapseService.getInstance();
        service.notifyIMNotif(titleStr, txt, person, rid, un, cnt, ts * 1000L);
    }


    @Override
    public void onControlSuccess(long l) {
    }

    @Override
    public void onControlFailure(long l, SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String s) {
    }




    //////////////////////////////////////////////////////////
    // IMDBHelper
    //////////////////////////////////////////////////////////

    public void setOwner(String owner) {

        mIMDBHelper.setOwner(owner);
    }

    public void fillRoom(IMRoom imroom) {

        mIMDBHelper.fillRoom(imroom);
    }

    public IMRoom getRoom(String roomId) {

        // Each call moves the paging offset by one, so the next getRooms(int) page starts one row
        // later.
        mDbIMRoomLimitOffset++;     // 1 증가
        return mIMDBHelper.getRoom(roomId);
    }

    public void initDbIMRoomLimit() {

        mDbIMRoomLimitOffset = 0;   //initialize
    }

    public ArrayList<IMRoom> getRooms() {

        return mIMDBHelper.getRooms();
    }

    /**
     * Reads one page from the current offset and then moves the offset by the number of rows
     * returned. Offset 0 with cntPerRead 20 and 20 rows gives 20; a final page of 5 rows then
     * gives 25.
     */
    public ArrayList<IMRoom> getRooms(int cntPerRead) {

        ArrayList<IMRoom> rooms = mIMDBHelper.getRooms(mDbIMRoomLimitOffset, cntPerRead);
        int readCount = rooms.size();
        mDbIMRoomLimitOffset += readCount;
        return rooms;
    }


    public void initDbMsgsLimit() {

        DbMsgsLimit.reset();
    }

    public int getDbMsgsLimitPage() {

        return DbMsgsLimit.page;
    }

    public void updateRoom(IMRoom imroom) {

        mIMDBHelper.updateRoom(imroom);
    }


    /**
     * Splits "start~end" into numbers: "3~7" gives start 3 and end 7. The ASSERT requires at least
     * two tokens, and non-numeric parts make parseInt throw.
     */
    public IMDBHelper.Range parseRangeText(String txt) {

        String[] tokens = txt.split("~");
        SynapseUtils.ASSERT(tokens.length > 1);
        IMDBHelper.Range range = new IMDBHelper.Range();
        range.start = Integer.parseInt(tokens[0]);
        range.end = Integer.parseInt(tokens[1]);

        return range;
    }

    /**
     * Splits "WxH": "640x480" gives w 640 and h 480, under the same two-token ASSERT as
     * parseRangeText.
     */
    public IMMsg.Res parseResText(String txt) {

        String[] tokens = txt.split("x");
        SynapseUtils.ASSERT(tokens.length > 1);
        IMMsg.Res res = new IMMsg.Res();
        res.w = Integer.parseInt(tokens[0]);
        res.h = Integer.parseInt(tokens[1]);

        return res;
    }

    /**
     * Finds the room's unconfirmed content-message range and, when it is valid, refreshes the
     * unread counts for that range. It then stores an "r" interim message carrying the range;
     * nothing is sent here. Finally every message in the room is marked confirmed.
     */
    private void confirmAllMsgs(String roomID) {

        IMDBHelper.Range confirmRange = mIMDBHelper.getUnconfirmedMTypeMsgsRange(roomID);
        String Text = "[confirmAllMsgs] --------> Confirm Range : " + confirmRange.start + " ~ " + confirmRange.end;
        Log.i(LOGTAG, Text);
        // A start of 0, or a start past the end, means there is no range; in that case only the
        // final confirmation below runs.
        if (confirmRange.start != 0 && confirmRange.start <= confirmRange.end) { // if not: there is no unconfirmed msg to confirm.
            mIMDBHelper.refreshMTypeRd(roomID, confirmRange);

            // A range of 4 to 9 becomes the text "4~9", the same format parseRangeText reads back.
            String txt = Integer.toString(confirmRange.start) + "~" + Integer.toString(confirmRange.end);
            SKVWriter skvWriter = new SKVWriter();
            skvWriter.setString("msg", "rid", roomID);
            skvWriter.setString("msg", "mt", "r");
            skvWriter.setString("msg", "txt", txt);

            IMDBHelper.InterimMsg interimMsg;
            interimMsg = new IMDBHelper.InterimMsg();
            interimMsg.rid = roomID;
            interimMsg.mt = "r";
            interimMsg.msgSKVDoc = skvWriter.getDoc();

            mIMDBHelper.addInterimMsg(interimMsg);
            skvWriter.destroy();
        }

        // Runs whether or not a read receipt was stored above.
        mIMDBHelper.confirmAllMsgs(roomID);

    }

    public void discardAll() {

        // An empty rid turns deleteAttCache's path into the base folder plus a separator. That
        // resolves to the base itself, so the whole attachment cache is removed before the
        // database is discarded.
        deleteAttCache("");
        mIMDBHelper.discardAll();
    }


    /////////////////////////////////////////////////////////////
    // signaling for an app activity
    /////////////////////////////////////////////////////////////

    public synchronized void addSendMsgListener(SendMsgListener listener) {

        // A listener that is already registered is not added again; new ones go to the front of
        // the list.
        if (!mSendMsgListenerList.contains(listener)) {
            mSendMsgListenerList.add(0, listener);
        }
    }

    public synchronized void removeSendMsgListener(SendMsgListener listener) {

        mSendMsgListenerList.remove(listener);
    }

    public synchronized void resetSendMsgListenerList() {

        mSendMsgListenerList.clear();
    }

    /**
     * Returns a new list containing the registered listeners of the given type. Broadcasts loop
     * over this copy, so a listener that removes itself during its callback does not disturb the
     * loop.
     */
    private <T> List<T> getSendMsgListenerList(Class<T> type) {

        List<T> resultList = new ArrayList<>();
        for (SendMsgListener listener : mSendMsgListenerList) {
            if (type.isInstance(listener)) {
                resultList.add((T)listener);
            }
        }

        return resultList;
    }


    /**
     * Each listener notified adds one to DbMsgsLimit.offset; with two registered listeners, one
     * sent message moves the shared offset by two.
     */
    private synchronized void broadcastSendMsgSuccess(String rid, long tid, int msgIdx, long ts) {

        for (SendMsgListener l : getSendMsgListenerList(SendMsgListener.class)) {
            l.onSendMsgSuccess(rid, tid, msgIdx, ts);
            DbMsgsLimit.offset += 1;
        }
    }

    private synchronized void broadcastSendMsgFailure(String rid, long tid,
                                                      SnailPhoneEngine.ErrorType errorType,
                                                      SnailPhoneEngine.ReasonType reasonType,
                                                      String details) {

        for (SendMsgListener l : getSendMsgListenerList(SendMsgListener.class)) {
            l.onSendMsgFailure(rid, tid, errorType, reasonType, details);
        }
    }

    private synchronized void broadcastProgressForSendMsg(String rid, long tid, long offset, long size) {

        for (SendMsgListener l : getSendMsgListenerList(SendMsgListener.class)) {
            l.onProgressForSendMsg(rid, tid, offset, size);
        }
    }

    private synchronized void broadcastReadSuccess(String rid, String msgIdxs) {

        for (SendMsgListener l : getSendMsgListenerList(SendMsgListener.class)) {
            l.onReadSuccess(rid, msgIdxs);
        }
    }

    private synchronized void broadcastReadFailure(String rid, String msgIdx) {

        for (SendMsgListener l : getSendMsgListenerList(SendMsgListener.class)) {
            l.onReadFailure(rid, msgIdx);
        }
    }

    private synchronized void broadcastExitRoomSuccess(String rid) {

        for (SendMsgListener l : getSendMsgListenerList(SendMsgListener.class)) {
            l.onExitRoomSuccess(rid);
        }
    }

    private synchronized void broadcastExitRoomFailure(String rid) {

        for (SendMsgListener l : getSendMsgListenerList(SendMsgListener.class)) {
            l.onExitRoomFailure(rid);
        }
    }


    /////////////////////////////////////////////////////////////

    public synchronized void addRecvMsgListener(RecvMsgListener listener) {

        if (!mRecvMsgListenerList.contains(listener)) {
            mRecvMsgListenerList.add(0, listener);
        }
    }

    public synchronized void removeRecvMsgListener(RecvMsgListener listener) {

        mRecvMsgListenerList.remove(listener);
    }

    public synchronized void resetRecvMsgListenerList() {

        mRecvMsgListenerList.clear();
    }

    private <T> List<T> getRecvMsgListenerList(Class<T> type) {

        List<T> resultList = new ArrayList<>();
        for (RecvMsgListener listener : mRecvMsgListenerList) {
            if (type.isInstance(listener)) {
                resultList.add((T)listener);
            }
        }

        return resultList;
    }


    /**
     * The first parameter carries the request tid, passed through as the listener's tid.
     */
    private synchronized void broadcastLatestMsgsPrepared(long offset, int numOfMsgs, String rid) {

        for (RecvMsgListener l : getRecvMsgListenerList(RecvMsgListener.class)) {
            String Text = "[IMDBAccessor broadcastLatestMsgsPrepared] " + l.toString() + " rid = " + rid + " numOfNewMsgs = " + numOfMsgs + " ==> l.onLatestMsgsPrepared";
            Log.i(LOGTAG, Text);
            l.onLatestMsgsPrepared(offset, numOfMsgs, rid);
        }
    }

    private synchronized void broadcastLatestMsgsFailure(long requestID,
                                                         SnailPhoneEngine.ErrorType errorType,
                                                         SnailPhoneEngine.ReasonType reasonType,
                                                         String details) {

        for (RecvMsgListener l : getRecvMsgListenerList(RecvMsgListener.class)) {
            l.onLatestMsgsFailure(requestID, errorType, reasonType, details);
        }
    }

    private synchronized void broadcastProgressForRecvMsgs(long tid, long offset, long size) {

        for (RecvMsgListener l : getRecvMsgListenerList(RecvMsgListener.class)) {
            l.onProgressForRecvMsgs(tid, offset, size);
        }
    }

    /**
     * Every listener is still called after a false answer; the result is true only if none
     * answered false.
     */
    private synchronized boolean broadcastNotifReceived(String rid) {

        boolean result = true;
        for (RecvMsgListener l : getRecvMsgListenerList(RecvMsgListener.class)) {
            if (!l.onNotifReceived(rid)) {
                Log.i(LOGTAG, "[IMDBAccessor broadcastLatestMsgsPrepared] " + l.toString() + " rid = " + rid + " ==> isNotifNeeded = false");
                result = false;
            }
        }

        return result;
    }


    /////////////////////////////////////////////////////////////

    public synchronized void addAttUpStreamListener(AttUpStreamListener listener) {

        // Attachment upload listeners are appended, so they are notified in the order they
        // registered; duplicates are ignored.
        if (!mAttUpStreamListenerList.contains(listener)) {
            mAttUpStreamListenerList.add(listener);
        }
    }

    public synchronized void removeAttUpStreamListener(AttUpStreamListener listener) {

        mAttUpStreamListenerList.remove(listener);
    }

    public synchronized void resetAttUpStreamListenerList() {

        mAttUpStreamListenerList.clear();
    }

    private <T> List<T> getAttUpStreamListenerList(Class<T> type) {

        List<T> resultList = new ArrayList<>();
        for (AttUpStreamListener listener : mAttUpStreamListenerList) {
            if (type.isInstance(listener)) {
                resultList.add((T)listener);
            }
        }

        return resultList;
    }


    public synchronized void addAttDownStreamListener(AttDownStreamListener listener) {

        // Like the upload list, this list appends and ignores duplicates.
        if (!mAttDownStreamListenerList.contains(listener)) {
            mAttDownStreamListenerList.add(listener);
        }
    }

    public synchronized void removeAttDownStreamListener(AttDownStreamListener listener) {

        mAttDownStreamListenerList.remove(listener);
    }

    public synchronized void resetAttDownStreamListenerList() {

        mAttDownStreamListenerList.clear();
    }

    private <T> List<T> getAttDownStreamListenerList(Class<T> type) {

        List<T> resultList = new ArrayList<>();
        for (AttDownStreamListener listener : mAttDownStreamListenerList) {
            if (type.isInstance(listener)) {
                resultList.add((T)listener);
            }
        }

        return resultList;
    }

    ///////////////////////////////////////////////////////////
    // Attachment Cache
    ///////////////////////////////////////////////////////////

    public void deleteAttCache(String rid) {

        // Deletes one room's cache folder and everything in it. The room path must resolve inside
        // the cache base; an empty rid selects the whole cache.
        String roomPathName = mAttCachePath + rid + File.separator;

        // The resolved path must be the base or below it. A rid such as ".." resolves to the
        // base's parent and is refused here.
        if (!isInAttCache(roomPathName)) {
            return;
        }

        try {
            File dir = new File(roomPathName);
            if (dir.exists() && dir.isDirectory()) {
                // The files and folders inside the room folder are removed, then the room
                // folder itself. Any exception is swallowed.
                deleteAttCacheTree(dir);
                // File.delete removes a folder only once it is empty, which is why the tree is
                // cleared first.
                dir.delete();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Depth-first removal of a folder's contents. listFiles returns null for a path that is not a
     * readable folder, and that ends the walk.
     */
    private void deleteAttCacheTree(File dir) {

        File files[] = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File tmpFile : files) {
            // Folders are emptied first; a link leading out of the cache is removed without
            // following it.
            if (tmpFile.isDirectory() && isInAttCache(tmpFile.getPath())) {
                deleteAttCacheTree(tmpFile);
            }
            tmpFile.delete();
        }
    }

    ///////////////////////////////////////////////////////////
    // Attachment
    ///////////////////////////////////////////////////////////

    public String getAttCachePath() {

        return mAttCachePath;
    }

    /**
     * Resolves both paths to canonical form, then walks up from the candidate through its parents
     * until one equals the base. With base "/c", "/c/r/f" matches at "/c", while "/c/../x"
     * resolves to "/x" and never does. An IOException counts as outside.
     */
    private boolean isInAttCache(String pathName) {

        try {
            File base = new File(mAttCachePath).getCanonicalFile();
            for (File f = new File(pathName).getCanonicalFile(); f != null; f = f.getParentFile()) {
                if (f.equals(base)) {
                    return true;
                }
            }
        } catch (IOException e) {
        }

        return false;
    }

    /**
     * Returns the first object name, "_" and the current millisecond time in hex; a time of 255
     * gives "name_ff". The 2 ms sleep spaces consecutive calls apart in time, and an interrupt
     * during it is only printed.
     */
    public String genAttIdentifier(Person me) {

        try {
            Thread.sleep(2);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        long identifier = SynapseUtils.getCurrentTimestampInMillis();

        return me.getObjectName(0) + "_" + Long.toHexString(identifier);
    }

    /**
     * The room id is the config object name directly followed by the current millisecond time in
     * hex, with no separator: a time of 4096 adds "1000".
     */
    public String genRoomID() {

        long timestamp = SynapseUtils.getCurrentTimestampInMillis();
        return mSPManager.config.getObjName() + Long.toHexString(timestamp);
    }

    /**
     * Writes the preview bytes to base/room/identifier.prev and returns that path. It returns null
     * when either path resolves outside the cache or when writing fails.
     */
    public String insertAttPreview(String roomID, String attIdentifier, byte[] buffer) {

        String roomPathName = mAttCachePath + roomID;
        String filePathName = roomPathName + File.separator + attIdentifier + ".prev";
        if (!isInAttCache(roomPathName) || !isInAttCache(filePathName)) {
            return null;
        }
        // The room folder is created only after both paths have passed the cache check.
        SynapseUtils.createPath(roomPathName);

        FileOutputStream fileStream = null;
        try {
            File targetDir = new File(filePathName);
            fileStream = new FileOutputStream(targetDir);

            fileStream.write(buffer);
            fileStream.close();

            return filePathName;

        } catch (Exception e) {
            Log.e(LOGTAG, "[IMDBAccessor insertAttPreview] " + e.toString());
            // On an exception after the stream was opened, the stream is closed again here,
            // ignoring any error from that close.
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Returns the text after the last dot: "a.b.jpg" gives "jpg". With no dot, lastIndexOf returns
     * -1 and the whole string comes back, so "readme" gives "readme".
     */
    public String getExtension(String str) {
        return str.substring(str.lastIndexOf(".") + 1, str.length());
    }

    /**
     * Returns null for a null path, a missing file, or any exception while decoding.
     */
    public Bitmap getAttPreview(String filePathName) {

        if (filePathName != null) {
            try {
                File file = new File(filePathName);
                if (file.exists()) {
                    FileInputStream fileStream = new FileInputStream(file);
                    Bitmap bm = BitmapFactory.decodeStream(fileStream);
                    fileStream.close();

                    return bm;
                }
            } catch (Exception e) {
            }
        }

        return null;
    }

    public Bitmap getAttPreview(byte[] buffer) {

        Bitmap bitmap = null;
        if (buffer != null) {
            // BitmapFactory returns null for bytes it cannot decode, so the result may be null
            // even for a non-null buffer.
            bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        }

        return bitmap;
    }




    //////////////////////////////////////////////////////////////
    // IMSMsg
    //////////////////////////////////////////////////////////////

    public ArrayList<IMSMsg> getIMSMsgs(String rid, boolean desc, boolean confirmedOnly) {

        // Builds display single messages from stored rows. A row whose display period is over is
        // deleted from the database instead of being returned, so this read also removes expired
        // messages. The result is an empty list, never null.
        ArrayList<IMSMsg> imsmsgs = null;

        ArrayList<IMDBHelper.SMsg> smsgs = mIMDBHelper.getSMsgs(rid, desc, confirmedOnly);
        imsmsgs = new ArrayList<IMSMsg>();

        if(smsgs != null) {
            for (IMDBHelper.SMsg smsg : smsgs) {
                IMSMsg imsmsg = new IMSMsg();
                imsmsg.setWriter(mPersonDBAccessor.getCachedPersonRef(smsg.fr, smsg.frd, null));
                imsmsg.setIndex(smsg.idx);
                // ts and ets are in seconds and become Date milliseconds; multiplying by 1000L
                // keeps the product from overflowing an int.
                imsmsg.setTime(new Date(smsg.ts * 1000L));
                imsmsg.setEndTime(new Date(smsg.ets * 1000L));
                imsmsg.setType(smsg.type);
                imsmsg.setTitle(smsg.tit);
                imsmsg.setContent(smsg.cont);
                imsmsg.setDAType(smsg.da_t);
                imsmsg.setDANote(smsg.da_n);
                imsmsg.setDAddr(smsg.da);
                // cf 1 means confirmed; any other value, including the 0 written for received
                // rows, means unconfirmed.
                imsmsg.setConfirmed(smsg.cf == 1 ? true : false);

                if (checkValidIMSMsg(smsg.ts, smsg.ets)) {
                    imsmsgs.add(imsmsg);
                } else {
                    deleteIMSMsg(smsg.idx);
                }
            }
        }
        return imsmsgs;
    }

    /**
     * Same as the other overload, but when fr is non-null the rows are narrowed to that sender
     * through the helper.
     */
    public ArrayList<IMSMsg> getIMSMsgs(String rid, String fr, boolean desc, boolean confirmedOnly) {

        ArrayList<IMSMsg> imsmsgs = null;
        ArrayList<IMDBHelper.SMsg> smsgs;
        if(fr == null) {
            smsgs = mIMDBHelper.getSMsgs(rid, desc, confirmedOnly);
        } else {
            smsgs = mIMDBHelper.getSMsgs(rid, fr, desc, confirmedOnly);
        }
        imsmsgs = new ArrayList<IMSMsg>();

        if(smsgs != null) {
            for (IMDBHelper.SMsg smsg : smsgs) {
                IMSMsg imsmsg = new IMSMsg();
                imsmsg.setWriter(mPersonDBAccessor.getCachedPersonRef(smsg.fr, smsg.frd, null));
                imsmsg.setIndex(smsg.idx);
                imsmsg.setTime(new Date(smsg.ts * 1000L));
                imsmsg.setEndTime(new Date(smsg.ets * 1000L));
                imsmsg.setType(smsg.type);
                imsmsg.setTitle(smsg.tit);
                imsmsg.setContent(smsg.cont);
                imsmsg.setDAType(smsg.da_t);
                imsmsg.setDANote(smsg.da_n);
                imsmsg.setDAddr(smsg.da);
                imsmsg.setConfirmed(smsg.cf == 1 ? true : false);

                if (checkValidIMSMsg(smsg.ts, smsg.ets)) {
                    imsmsgs.add(imsmsg);
                } else {
                    deleteIMSMsg(smsg.idx);
                }
            }
        }
        return imsmsgs;
    }

    public int getNumOfUnconfirmedSMsg(String roomId){
        return mIMDBHelper.getNumOfUnconfirmedSMsg(roomId);
    }

    public void confirmSMsgs(int start){
        mIMDBHelper.confirmSMsgs(start);
    }
    /**
     * Keeps rows whose title contains tit, or all rows when tit is null. Unlike getIMSMsgs,
     * expired rows are neither filtered out nor deleted here.
     */
    public ArrayList<IMSMsg> getFilteredIMSMsgs(String roomId, String fr, String tit, boolean desc, boolean confirmedOnly) {

        ArrayList<IMSMsg> imsmsgs = null;
        ArrayList<IMDBHelper.SMsg> smsgs;
        if(fr == null) {
            smsgs = mIMDBHelper.getSMsgs(roomId, desc, confirmedOnly);
        } else {
            smsgs = mIMDBHelper.getSMsgs(roomId, fr, desc, confirmedOnly);
        }
        imsmsgs = new ArrayList<IMSMsg>();

        if(smsgs != null) {
            for (IMDBHelper.SMsg smsg : smsgs) {

                if(tit == null || smsg.tit.contains(tit)) {
                    IMSMsg imsmsg = new IMSMsg();
                    imsmsg.setWriter(mPersonDBAccessor.getCachedPersonRef(smsg.fr, smsg.frd, null));
                    imsmsg.setIndex(smsg.idx);
                    imsmsg.setTime(new Date(smsg.ts * 1000L));
                    imsmsg.setEndTime(new Date(smsg.ets * 1000L));
                    imsmsg.setType(smsg.type);
                    imsmsg.setTitle(smsg.tit);
                    imsmsg.setContent(smsg.cont);
                    imsmsg.setDAType(smsg.da_t);
                    imsmsg.setDANote(smsg.da_n);
                    imsmsg.setDAddr(smsg.da);
                    imsmsg.setConfirmed(smsg.cf == 1 ? true : false);
                    imsmsgs.add(imsmsg);
                }
            }
        }
        return imsmsgs;
    }

    public void deleteIMSMsg(int index) {
        mIMDBHelper.deleteSMsg(index);
    }

    public void deleteIMSMsgs(String rid) {
        mIMDBHelper.deleteSMsgs(rid);
    }

    /**
     * A message is valid until its end time. When ets is not after ts, the end is ts plus 14 days
     * (1,209,600 s). Example: ts 1,000 and ets 0 give an end of 1,210,600; ts 1,000 and ets 5,000
     * give 5,000.
     */
    private boolean checkValidIMSMsg(int ts, int ets){
        long currentTime = new Date().getTime()/1000;
        int tmpUntilTime;
        if(ets <= ts) {
            int defaultDisplayTime =14*24*60*60;
            tmpUntilTime = ts + defaultDisplayTime;
        }else {
            tmpUntilTime = ets;
        }
        if(currentTime <= (long)tmpUntilTime){
            return true;
        }
        return false;
    }


    //////////////////////////////////////////////////////////////
    // IMMsg
    //////////////////////////////////////////////////////////////

    public ArrayList<IMMsg> getIMMsgs(IMRoom imroom, boolean desc) {

        // Reads all rows of a room and converts them to display messages. Consecutive invites with
        // the same talker and index are merged, a join naming the own user is added after someone
        // else's index-0 invite, and read receipts are applied to unread counts and then deleted.
        // All messages are confirmed at the end. Returns null when the room has no rows.
        ArrayList<IMMsg> immsgs = null;
        Person me = mSPManager.config.getMyPerson();
        String roomID = imroom.getRoomID();
        ArrayList<IMDBHelper.Msg> msgs = mIMDBHelper.getMsgs(roomID, desc);

        if (msgs != null && !msgs.isEmpty()) {
            immsgs = new ArrayList<>();
            IMMsg prevIMMsg = null;
            for (IMDBHelper.Msg msg : msgs) {
                IMMsg immsg = convertRawMsgToIMMsg(imroom, me, msg);

                // When the previous message is someone else's index-0 invite and this invite has a
                // positive index, a join naming the own user is inserted with this invite's index
                // and becomes the previous message.
                if (immsg.getType() == IMMsg.Type.SIGNAL_JOIN) {
                    if (prevIMMsg != null && prevIMMsg.getType() == IMMsg.Type.SIGNAL_JOIN) {
                        if (!prevIMMsg.isMine() && prevIMMsg.getIndex() == 0) {

                            if (immsg.getIndex() > 0) {
                                IMMsg newSignalJoinIMMsg = new IMMsg();
                                newSignalJoinIMMsg.setTalker(prevIMMsg.getTalker());
                                newSignalJoinIMMsg.setMine(prevIMMsg.isMine());
                                newSignalJoinIMMsg.addInvitedMember(me);
                                newSignalJoinIMMsg.setIndex(immsg.getIndex());
                                newSignalJoinIMMsg.setTime(prevIMMsg.getTime());
                                newSignalJoinIMMsg.setType(IMMsg.Type.SIGNAL_JOIN);
                                newSignalJoinIMMsg.setUnreadCount(0);
                                newSignalJoinIMMsg.setTransferState(IMMsg.TransferState.DONE);
                                newSignalJoinIMMsg.setIMRoom(imroom);
                                immsgs.add(newSignalJoinIMMsg);
                                prevIMMsg = newSignalJoinIMMsg;
                            }
                        }

                        // merge invites of the same talker and index into one message
                        if (immsg.getTalker().identityEquals(prevIMMsg.getTalker()) &&
                                immsg.getIndex() == prevIMMsg.getIndex()) {

                            // Each converted invite holds exactly one invited member, so merging
                            // moves that member into the previous message and drops the current
                            // one.
                            prevIMMsg.addInvitedMember(immsg.getInvitedMember(0));
                            immsg = null;

                        }
                    }
                }
                else {  // when immsg.getType() != IMMsg.Type.SIGNAL_JOIN
                    if (prevIMMsg != null && prevIMMsg.getType() == IMMsg.Type.SIGNAL_JOIN) {
                        if (!prevIMMsg.isMine() && prevIMMsg.getIndex() == 0) {
                            IMMsg newSignalJoinIMMsg = new IMMsg();
                            newSignalJoinIMMsg.setTalker(prevIMMsg.getTalker());
                            newSignalJoinIMMsg.setMine(prevIMMsg.isMine());
                            newSignalJoinIMMsg.addInvitedMember(me);
                            // Index -2 marks a join naming the own user that is inserted just
                            // before the first non-join message after someone else's index-0
                            // invite.
                            newSignalJoinIMMsg.setIndex(-2);
                            newSignalJoinIMMsg.setTime(prevIMMsg.getTime());
                            newSignalJoinIMMsg.setType(IMMsg.Type.SIGNAL_JOIN);
                            newSignalJoinIMMsg.setUnreadCount(0);
                            newSignalJoinIMMsg.setTransferState(IMMsg.TransferState.DONE);
                            newSignalJoinIMMsg.setIMRoom(imroom);
                            immsgs.add(newSignalJoinIMMsg);
                        }
                    }

                    // A read receipt refreshes the unread counts for its "start~end" range and
                    // deletes its stored row; the receipt message itself is still added to this
                    // result.
                    if (immsg.getType() == IMMsg.Type.SIGNAL_READ) {

                        IMDBHelper.Range range = parseRangeText(immsg.getText().toString());
                        String Text = "[IMDBAccessor getIMMsgs] fillExtraMsgs --------> READ Msg Range (" + immsg.getTalker().getName() + ") : " + range.start + " ~ " + range.end;
                        Log.i(LOGTAG, Text);
                        mIMDBHelper.refreshMTypeRd(roomID, range);
                        mIMDBHelper.deleteRTypeMsg(roomID, immsg.getIndex());
                    }

                }

                if (immsg != null) {
                    immsgs.add(immsg);
                    prevIMMsg = immsg;
                }
            }

            // if the last one is a join message inviting me, show it (joined room)
            if (prevIMMsg != null
                    && prevIMMsg.getType() == IMMsg.Type.SIGNAL_JOIN
                    && !prevIMMsg.isMine()
                    && prevIMMsg.getIndex() == 0) {

                IMMsg newSignalJoinIMMsg = new IMMsg();
                newSignalJoinIMMsg.setTalker(prevIMMsg.getTalker());
                newSignalJoinIMMsg.setMine(prevIMMsg.isMine());
                newSignalJoinIMMsg.addInvitedMember(me);
                newSignalJoinIMMsg.setIndex(-2);
                newSignalJoinIMMsg.setTime(prevIMMsg.getTime());
                newSignalJoinIMMsg.setType(IMMsg.Type.SIGNAL_JOIN);
                newSignalJoinIMMsg.setUnreadCount(0);
                newSignalJoinIMMsg.setTransferState(IMMsg.TransferState.DONE);
                newSignalJoinIMMsg.setIMRoom(imroom);
                immsgs.add(newSignalJoinIMMsg);
            }

            // Confirming can store a new "r" interim message for the unconfirmed range; this runs
            // only when the room had rows.
            confirmAllMsgs(imroom.getRoomID());
        }

        return immsgs;
     }

    /**
     * Builds the join message naming the own user from the previous invite's talker and time, with
     * the given index, no unread count and a finished transfer state.
     */
    private IMMsg createNewSignalJoinIMMsg(IMMsg prevIMMsg, IMRoom imroom, int index) {

        Person me = mSPManager.config.getMyPerson();

        IMMsg newSignalJoinIMMsg = new IMMsg();
        newSignalJoinIMMsg.setTalker(prevIMMsg.getTalker());
        newSignalJoinIMMsg.setMine(prevIMMsg.isMine());
        newSignalJoinIMMsg.addInvitedMember(me);
        newSignalJoinIMMsg.setIndex(index);
        newSignalJoinIMMsg.setTime(prevIMMsg.getTime());
        newSignalJoinIMMsg.setType(IMMsg.Type.SIGNAL_JOIN);
        newSignalJoinIMMsg.setUnreadCount(0);
        newSignalJoinIMMsg.setTransferState(IMMsg.TransferState.DONE);
        newSignalJoinIMMsg.setIMRoom(imroom);

        return newSignalJoinIMMsg;
    }


    /**
     * Reads one page of a room's rows. When isPartial is true the read starts at
     * DbMsgsLimit.offset, fillExtraMsgs extends the page and moves the offset, and page grows by
     * one. Otherwise the read starts at 0 and the offset grows by limit; limit 30 gives 30.
     * Returns null when the page is empty.
     */
    public ArrayList<IMMsg> getPartialIMMsgs(IMRoom imroom, boolean desc, boolean isPartial, int limit) {

        ArrayList<IMMsg> immsgs = null;

        Person me = mSPManager.config.getMyPerson();
        String roomID = imroom.getRoomID();
        int offset = isPartial ? DbMsgsLimit.offset : 0;
        ArrayList<IMDBHelper.Msg> msgs = mIMDBHelper.getSplitMsgs(roomID, desc, offset, limit);

        if (msgs != null && !msgs.isEmpty()) {
            String txt = "msgs count: " + msgs.size();
            Log.i(LOGTAG, "[IMDBAccessor getPartialIMMsgs] " + txt);

            if (isPartial) {
                fillExtraMsgs(msgs, roomID, desc, limit);

                if(msgs.size() > 0) {
                    DbMsgsLimit.page++;
                }
            } else {
                DbMsgsLimit.offset += limit;
            }

            immsgs = new ArrayList<IMMsg>();
            IMMsg prevIMMsg = null;
            for (IMDBHelper.Msg msg : msgs) {
                IMMsg immsg = convertRawMsgToIMMsg(imroom, me, msg);

                if (immsg.getType() == IMMsg.Type.SIGNAL_JOIN) {
                    if (prevIMMsg != null) {
                        if (!prevIMMsg.isMine()
                                && prevIMMsg.getType() == IMMsg.Type.SIGNAL_JOIN
                                && prevIMMsg.getIndex() == 0) {

                            if (immsg.getIndex() > 0) {
                                prevIMMsg = createNewSignalJoinIMMsg(prevIMMsg, imroom, immsg.getIndex());
                                immsgs.add(prevIMMsg);
                            }
                        }

                        // This merge runs after the insert check, so an invite can also join the
                        // inserted join message when its talker and index match.
                        if (immsg.getTalker().identityEquals(prevIMMsg.getTalker()) && immsg.getIndex() == prevIMMsg.getIndex() ) {
                            prevIMMsg.addInvitedMember(immsg.getInvitedMember(0));
                            immsg = null;
                        }
                    }

                }
                else {
                    if (prevIMMsg != null) {
                        if (!prevIMMsg.isMine() && prevIMMsg.getType() == IMMsg.Type.SIGNAL_JOIN && prevIMMsg.getIndex() == 0) {
                            // Same -2 join naming the own user as in getIMMsgs, made by
                            // createNewSignalJoinIMMsg.
                            immsgs.add(createNewSignalJoinIMMsg(prevIMMsg, imroom, -2));
                        }
                    }

                    if (immsg.getType() == IMMsg.Type.SIGNAL_READ) {
                        IMDBHelper.Range range = parseRangeText(immsg.getText().toString());
                        String Text = "--------> [IMDBAccessor getPartialIMMsgs] READ Msg Range (" + immsg.getTalker().getName() + ") : " + range.start + " ~ " + range.end;
                        Log.i(LOGTAG, Text);
                        mIMDBHelper.refreshMTypeRd(roomID, range);
                        mIMDBHelper.deleteRTypeMsg(roomID, immsg.getIndex());
                    }
                }

                if (immsg != null) {
                    immsgs.add(immsg);
                    prevIMMsg = immsg;
                }
            }

            // if the last one is a join message inviting me, show it (joined room)
            if (prevIMMsg != null
                    && !prevIMMsg.isMine()
                    && prevIMMsg.getType() == IMMsg.Type.SIGNAL_JOIN
                    && prevIMMsg.getIndex() == 0) {

                String Text = "[IMDBAccessor getPartialIMMsgs] createNewSignalJoinIMMsg(prevIMMsg, imRoom, IMMsg.INDEX_INVITE_ME) ### 2";
                Log.i(LOGTAG, Text);

                immsgs.add(createNewSignalJoinIMMsg(prevIMMsg, imroom, -2));
            }

            // As in getIMMsgs, every page read confirms the whole room, not only the rows on the
            // page.
            confirmAllMsgs(imroom.getRoomID());
        }

        return immsgs;
    }


    /**
     * Turns one stored row into a display message, choosing the type by mt: "u" join, "r" read,
     * "x" leave, anything else content. The talker is looked up through the person cache, and
     * isMine compares it with the given own person.
     */
    private IMMsg convertRawMsgToIMMsg(IMRoom imroom, Person me, IMDBHelper.Msg msg) {

        IMMsg immsg = new IMMsg();
        immsg.setTransferState(IMMsg.TransferState.DONE);
        immsg.setIMRoom(imroom);

        if(msg.mt.equals("u")) {

            // fr and frd hold "inviter/invitee"
            String [] frTokens = msg.fr.split("/");
            String [] frdTokens = msg.frd.split("/");
            // Both fields must split into exactly two parts; a value holding more than one "/"
            // fails these assertions.
            SynapseUtils.ASSERT(frTokens.length == 2);
            SynapseUtils.ASSERT(frdTokens.length == 2);
            String transitionPerson = frTokens[0];
            String transitionPersonDomainName = frdTokens[0];
            String invitedUser = frTokens[1];
            String invitedUserDomainName = frdTokens[1];
            Person transitionCharacter = mPersonDBAccessor.getCachedPersonRef(transitionPerson, transitionPersonDomainName, null);
            immsg.setTalker(transitionCharacter);
            immsg.setMine(transitionCharacter.identityEquals(me));
            Person invitedCharacter = mPersonDBAccessor.getCachedPersonRef(invitedUser, invitedUserDomainName, null);
            immsg.addInvitedMember(invitedCharacter);
            immsg.setIndex(msg.idx);

            // A ts of 0 leaves the message time unset.
            if(msg.ts != 0) {
                immsg.setTime(new Date(msg.ts * 1000L));
            }
            immsg.setType(IMMsg.Type.SIGNAL_JOIN);

        } else if(msg.mt.equals("r")) { // txt: start~end
            Person transitionCharacter = mPersonDBAccessor.getCachedPersonRef(msg.fr, msg.frd, null);
            immsg.setTalker(transitionCharacter);
            immsg.setMine(transitionCharacter.identityEquals(me));
            immsg.setIndex(msg.idx);
            if(msg.ts != 0) {
                immsg.setTime(new Date(msg.ts * 1000L));
            }
            immsg.setType(IMMsg.Type.SIGNAL_READ);
            immsg.setText(msg.txt);
        } else if(msg.mt.equals("x")) {

            Person transitionCharacter = mPersonDBAccessor.getCachedPersonRef(msg.fr, msg.frd, null);
            immsg.setTalker(transitionCharacter);
            immsg.setMine(transitionCharacter.identityEquals(me));
            immsg.setIndex(msg.idx);
            if(msg.ts != 0) {
                immsg.setTime(new Date(msg.ts * 1000L));
            }
            immsg.setType(IMMsg.Type.SIGNAL_LEAVE);

        } else {
            Person transitionCharacter = mPersonDBAccessor.getCachedPersonRef(msg.fr, msg.frd, null);
            immsg.setTalker(transitionCharacter);
            immsg.setMine(transitionCharacter.identityEquals(me));
            immsg.setIndex(msg.idx);
            if(msg.ts != 0) {
                immsg.setTime(new Date(msg.ts * 1000L));
            }
            // Only content messages carry the stored unread count.
            immsg.setUnreadCount(msg.rd);
            if(msg.at == null) {
                immsg.setType(IMMsg.Type.CONTENT_TEXT);
                immsg.setText(msg.txt);
                // Text, image and video messages take the current CryptoHandler.Enabled value;
                // audio, data, file and contact messages do not set it.
                immsg.setEncrypted(CryptoHandler.Enabled);
            } else {
                if(msg.at.equals("i")) {
                    immsg.setType(IMMsg.Type.CONTENT_IMAGE);
                    immsg.setEncrypted(CryptoHandler.Enabled);
                } else if(msg.at.equals("v")) {
                    immsg.setType(IMMsg.Type.CONTENT_VIDEO);
                    immsg.setEncrypted(CryptoHandler.Enabled);
                } else if(msg.at.equals("a")) {
                    immsg.setType(IMMsg.Type.CONTENT_AUDIO);
                } else if(msg.at.equals("d")) {
                    immsg.setType(IMMsg.Type.CONTENT_DATA);
                } else if(msg.at.equals("f")) {
                    immsg.setType(IMMsg.Type.CONTENT_FILE);
                    immsg.setText(msg.txt);
                    if(msg.attLocalURIString != null)
                        immsg.setAttLocalURIString(msg.attLocalURIString);
                    if(msg.attURIString != null)
                        immsg.setAttURIString(msg.attURIString);
                } else if(msg.at.equals("c")) {
                    immsg.setType(IMMsg.Type.CONTENT_CONTACT);
                    PersonItem personItem = new PersonItem();
                    // A contact's text is itself an SKV document, parsed from its UTF-8 bytes. The
                    // "act" section holds n (name), e (email), and either dci (device contact id)
                    // or d, p.ui16 and o0 to oN-1 object names.
                    SKVParser skvParser = new SKVParser(SynapseUtils.getUTF8Bytes(msg.txt));
                    String personName = skvParser.getString("act", "n");
                    personItem.setName(personName);
                    String emailAddress = skvParser.getString("act", "e");
                    if(emailAddress != null) {
                        personItem.setEmailAddr(emailAddress);
                    }

                    String devContactID = skvParser.getString("act", "dci");
                    if(devContactID != null) {
                        // The dci value must parse as a long; a non-numeric value makes
                        // Long.parseLong throw.
                        personItem.setDevContactID(Long.parseLong(devContactID));
                    } else {
                        String ownerDomainName = skvParser.getString("act", "d");
                        personItem.setDomain(ownerDomainName);
                        personItem.setPort(skvParser.getUInt16("act", "p.ui16"));
                        int objectCount = skvParser.getInt32("act", "no.i32");
                        if(objectCount > 0) {
                            ArrayList<String> objectNames = new ArrayList<>();

                            for(int objectIdx = 0; objectIdx < objectCount; ++objectIdx) {
                                objectNames.add(skvParser.getString("act", "o" + objectIdx));
                            }

                            personItem.setObjectArray(objectNames);
                        }
                    }

                    // Numbers are read as ct/ctt/cn/ex with index suffixes, from 0 up to nc.i32
                    // minus one, the same keys requestSendingMessage writes.
                    int cnCount = skvParser.getInt32("act", "nc.i32");
                    PersonItem.CNumber cnDescription;
                    if(cnCount > 0) {
                        ArrayList<PersonItem.CNumber> cNumberArray = new ArrayList<PersonItem.CNumber>();

                        for(int cnIdx = 0; cnIdx < cnCount; ++cnIdx) {
                            cnDescription = new PersonItem.CNumber();
                            cnDescription.type = skvParser.getString("act", "ct" + cnIdx);
                            cnDescription.title = skvParser.getString("act", "ctt" + cnIdx);
                            cnDescription.cnumber = skvParser.getString("act", "cn" + cnIdx);
                            cnDescription.extra = skvParser.getString("act", "ex" + cnIdx);
                            cNumberArray.add(cnDescription);
                        }

                        personItem.setCNumberArray(cNumberArray);
                    }

                    skvParser.destroy();
                    immsg.setAttContact(personItem);
                }

                // Large attachments get their preview resolution and any stored local and remote
                // URIs. Those sent by others start in READY, while own ones keep DONE.
                if (immsg.getType().isLargeSizedAtt()) {
                    if (msg.apr != null) {
                        immsg.setAPR(parseResText(msg.apr));
                    }
                    if(msg.attPreviewLocalURIString != null) {
                        immsg.setAttPreviewLocalURIString(msg.attPreviewLocalURIString);
                    }
                    if(msg.attLocalURIString != null) {
                        immsg.setAttLocalURIString(msg.attLocalURIString);
                    }
                    if(msg.attURIString != null) {
                        immsg.setAttURIString(msg.attURIString);
                    }
                    if(!immsg.isMine()) {
                        immsg.setTransferState(IMMsg.TransferState.READY);
                    }
                }
            }

        }

        return immsg;
    }


    /**
     * Makes a page hold limit logical messages, where a run of invite rows with the same index
     * counts as one. Missing rows are read after the first read's range, a trailing invite run is
     * then completed one row at a time, and finally DbMsgsLimit.offset grows by the number of rows
     * now held.
     */
    private void fillExtraMsgs(ArrayList<IMDBHelper.Msg> msgs, String roomID, boolean desc, int limit) {

        int realMsgCount = 0;

        // Extra rows are fetched only when the last row has a positive index or the page is
        // already full.
        if (msgs.get(msgs.size() - 1).idx > 0 || msgs.size() >= limit) {
            // consecutive invite msgs with the same index count as one message
            for (int i = 0; i < msgs.size(); i++) {
                IMDBHelper.Msg curMsg = msgs.get(i);
                if(curMsg.mt.equals("u")) {
                    int j = i + 1;
                    while (j < msgs.size()) {
                        IMDBHelper.Msg nextMsg = msgs.get(j);
                        if (curMsg.mt.equals(nextMsg.mt) && curMsg.idx == nextMsg.idx) {
                            j++;
                            i++;

                        } else {
                            break;
                        }
                    }
                    realMsgCount++;

                } else {
                    realMsgCount++;
                }
            }

            //--------------------------------
            if (realMsgCount < limit) {
                // The extra rows start right after the first read's range, offset plus limit. This
                // takes the first read as having returned limit rows.
                int offsetTot = limit + DbMsgsLimit.offset;
                int extraFromDbCnt = limit - realMsgCount;

                ArrayList<IMDBHelper.Msg> extraMsgs =
                        mIMDBHelper.getSplitMsgs(roomID, desc, offsetTot, extraFromDbCnt);

                if(extraMsgs != null) {
                    msgs.addAll(extraMsgs);
                }
                String txt = String.format("dbLimitCount: %d, realMsgCount: %d, nextOffset: %d, extraMsgs size: %d",
                        limit, realMsgCount, offsetTot, (extraMsgs != null) ? extraMsgs.size() : -1);
                Log.i(LOGTAG, "[IMDBAccessor fillExtraMsgs] >>>  " + txt);
            }

            //--------------------------------
            if (msgs.get(msgs.size() - 1).idx > 0 || realMsgCount >= msgs.size()) {
                // Single-row reads continue from the offset just past the rows held so far.
                int nextOffset = DbMsgsLimit.offset + msgs.size();
                // append the remaining invite msgs that share the last one's index
                boolean foundAny = true;
                while (foundAny) {
                    IMDBHelper.Msg last = msgs.get(msgs.size() - 1);
                    if (last.mt.equals("u")) {
                        ArrayList<IMDBHelper.Msg> extraMsgs =
                                mIMDBHelper.getSplitMsgs(roomID, desc, nextOffset, 1);
                        if (extraMsgs == null || extraMsgs.size() < 1) {
                            break;
                        }

                        IMDBHelper.Msg extraMsg = extraMsgs.get(0);
                        // Rows are appended while they are invites with the same index as the last
                        // row. The first row that differs ends the loop without being kept, and an
                        // empty read ends it as well.
                        if (extraMsg != null && last.mt.equals(extraMsg.mt) && last.idx == extraMsg.idx) {
                            nextOffset++;
                            msgs.add(extraMsg);

                        } else {
                            foundAny = false;
                        }

                    } else {
                        foundAny = false;
                    }
                }
            }

            //--------------------------------
        }


        // The offset moves by every row held, extra rows included, so the next partial read starts
        // after them.
        DbMsgsLimit.offset += msgs.size();
    }


    public void updateAllInterimMsgsStateForRType(String roomID, int state) {

        mIMDBHelper.updateAllInterimMsgsStateForRType(roomID, state);
    }

    /**
     * Converts the room's pending interim rows (those the helper selects for argument 1) into
     * display messages in FAILURE state. Each carries its row id as TID, the key
     * requestResendingWithTID takes. Invites that have member sections become one join message;
     * content messages and invites without members become content messages; exits are skipped.
     */
    public ArrayList<IMMsg> getInterimIMMsgsWithoutRType(IMRoom imroom) {

        Person me = mSPManager.config.getMyPerson();

        ArrayList<IMDBHelper.InterimMsg> interimMsgs =
                mIMDBHelper.getInterimMsgs(imroom.getRoomID(), 1);

        ArrayList<IMMsg> interimIMMsgs = new ArrayList<>();
        for (IMDBHelper.InterimMsg interimMsg : interimMsgs) {
            String mt = interimMsg.mt;
            SKVParser skvParser = new SKVParser(interimMsg.msgSKVDoc);
            if (skvParser.isReady()) {
                int numOfSections = skvParser.getNumOfSections();
                // More than one section means the doc holds member sections after its first
                // section, and each item in them becomes an invited member.
                if (mt.equals("u") && numOfSections > 1) {
                    IMMsg immsg = new IMMsg();
                    immsg.setTalker(me);
                    immsg.setMine(true);
                    for (int sectionIdx = 1; sectionIdx < numOfSections; sectionIdx++) {
                        String domainName = skvParser.getSectionName(sectionIdx);
                        int numOfItems = skvParser.getNumOfItems(sectionIdx);
                        for (int itemIdx = 0; itemIdx < numOfItems; itemIdx++) {
                            String itemName = skvParser.getItemName(sectionIdx, itemIdx);
                            String itemValue = skvParser.getString(domainName, itemName);

                            Person invitedMember =
                                    mPersonDBAccessor.getCachedPersonRef(itemValue, domainName, null);
                            immsg.addInvitedMember(invitedMember);
                        }
                    }
                    immsg.setType(IMMsg.Type.SIGNAL_JOIN);
                    immsg.setIndex(0);
                    immsg.setTransferState(IMMsg.TransferState.FAILURE);
                    immsg.setTID(interimMsg.localDBID);
                    immsg.setIMRoom(imroom);
                    interimIMMsgs.add(immsg);

                } else if (mt.equals("m")
                        || (mt.equals("u") && numOfSections == 1) ) {
                    IMDBHelper.Msg interimCmtMsg = new IMDBHelper.Msg();
                    interimCmtMsg.rid = interimMsg.rid;
                    interimCmtMsg.fr = me.getEmailAddr();
                    interimCmtMsg.frd = me.getDomain();
                    // The stored content row is built in memory only, so that convertRawMsgToIMMsg
                    // can give it the same display form as a sent message.
                    interimCmtMsg.idx = -3; // placeholder for a message not yet sent
                    interimCmtMsg.mt = "m";
                    interimCmtMsg.txt = skvParser.getString("msg", "txt");
                    interimCmtMsg.at = skvParser.getString("msg", "at");
                    interimCmtMsg.apr = skvParser.getString("msg", "apr");
                    interimCmtMsg.attPreviewLocalURIString = interimMsg.attPreviewLocalURIString;
                    interimCmtMsg.attLocalURIString = interimMsg.attLocalURIString;
                    interimCmtMsg.attURIString = interimMsg.attURIString;
                    interimCmtMsg.cf = 1;
                    interimCmtMsg.rd = mIMDBHelper.getUserNum(interimCmtMsg.rid);

                    IMMsg immsg = convertRawMsgToIMMsg(imroom, me, interimCmtMsg);
                    immsg.setTransferState(IMMsg.TransferState.FAILURE);
                    immsg.setTID(interimMsg.localDBID);
                    immsg.setIMRoom(imroom);
                    interimIMMsgs.add(immsg);

                } else if (mt.equals("x")) {

                } else {
                    Log.e(LOGTAG, "[IMDBAccessor getInterimIMMsgsWithoutRType] unknown message type");

                }
                skvParser.destroy();
            }
        }

        return interimIMMsgs;
    }


    /**
     * Returns pending single messages of type "m" for an "smsg" room, each carrying its interim
     * row id as TID. Any other rid gives an empty list.
     */
    public ArrayList<IMSMsg> getInterimIMSMsgsWithoutRType(String rid) {

        ArrayList<IMSMsg> interimIMSMsgs = new ArrayList<>();
        if (rid.startsWith("smsg")) {

            ArrayList<IMDBHelper.InterimMsg> interimMsgs =
                    mIMDBHelper.getInterimMsgs(rid, 1);
            for (IMDBHelper.InterimMsg interimMsg : interimMsgs) {
                String mt = interimMsg.mt;
                SKVParser skvParser = new SKVParser(interimMsg.msgSKVDoc);
                if (skvParser.isReady()) {
                    if (mt.equals("m")) {
                        IMSMsg interimMsgMsg = new IMSMsg();
                        interimMsgMsg.setTitle(skvParser.getString("msg", "tit"));
                        interimMsgMsg.setContent(skvParser.getString("msg", "cont"));
                        interimMsgMsg.setDAType(skvParser.getString("msg", "da_t"));
                        interimMsgMsg.setDAddr(skvParser.getString("msg", "da"));
                        interimMsgMsg.setTID(interimMsg.localDBID);

                        interimIMSMsgs.add(interimMsgMsg);
                    }
                    skvParser.destroy();
                }
            }
        }
        return interimIMSMsgs;
    }


    public void updateMsgAttPreviewLocalURIString(String roomID, int msgIdx, String attPrevLocalURIString) {

        mIMDBHelper.updateMsgAttPreviewLocalURIString(roomID, msgIdx, attPrevLocalURIString);
    }

    public void updateMsgAttLocalURIString(String roomID, int msgIdx, String attLocalURIString) {

        mIMDBHelper.updateMsgAttLocalURIString(roomID, msgIdx, attLocalURIString);
    }


    public ArrayList<String> getRoomIds(String time1, String time2) {

        return mIMDBHelper.getRoomIds(time1, time2);
    }

    /**
     * Converts each media row the helper returns without the merging done in getIMMsgs; returns
     * null when there are none.
     */
    public ArrayList<IMMsg> getMediaMsgs(IMRoom imroom) {

        ArrayList<IMMsg> immsgs = null;

        Person me = mSPManager.config.getMyPerson();
        String roomID = imroom.getRoomID();
        ArrayList<IMDBHelper.Msg> msgs = mIMDBHelper.getMediaMsgs(roomID);

        if (msgs != null && !msgs.isEmpty()) {
            immsgs = new ArrayList<>();
            for (IMDBHelper.Msg msg : msgs) {
                immsgs.add(convertRawMsgToIMMsg(imroom, me, msg));
            }
        }

        return immsgs;
    }



    public int getNumOfUnconfirmedImMsg(String rid) {
        return mIMDBHelper.getNumOfUnconfirmedImMsg(rid);
    }


    public synchronized int getNumOfPersonByRoomId(String rid) {

        return mIMDBHelper.getNumOfPersonByRoomId(rid);
    }


    ////////////////////////////////////////////////////////////
    // IM Messaging
    ////////////////////////////////////////////////////////////

    public boolean isRequestedGetMyRoomsNParticipants() {

        return mRequestedGetMyRoomsNParticipants;
    }

    /**
     * True when any receive listener's toString contains "IMRoomActivity" at a position after 0; a
     * match at position 0 does not count.
     */
    public synchronized Boolean isIMRoomActivated(String rid) {

        for (RecvMsgListener l : getRecvMsgListenerList(RecvMsgListener.class)) {
            String Text = "[isIMRoomActivated] " + l.toString() + " rid = " + rid;
            Log.i(LOGTAG, Text);
            if (l.toString().indexOf("IMRoomActivity") > 0) return true;
        }
        return false;
    }

    public void requestMyRoomsNPartipants() {

        // Requests the room list with tid 0; the answer arrives in
        // onGetMyRoomsNParticipantsSuccess or in the failure callback.
        mIMHandler.host.engine.getMyRoomsNParticipants(0L);
    }


    public boolean requestReceivingLatestMsgs(long tid) {

        String text = "<<<<<<<<<<<<<<<<<< [IMDBAccessor requestReceivingLatestMsgs] >>>>>>>>>>>>>>>>>>";
        Log.i(LOGTAG, text);

        Log.i("SnailPhoneManager", "[SnailPhoneManager.java getMsgs] >>> tid = " + tid);
        // Returns false only when the request could not be issued; the messages themselves arrive
        // through onGetMsgsSuccess or onGetMsgsFailure.
        if (mIMHandler.host.engine.imGetMsgs(tid).isFail()) {
            Log.e(LOGTAG, "mIMHandler.getMsgs failed.");

            return false;
        }

        return true;
    }



    /**
     * Builds the "msg" SKV section, stores the interim row and pool entry, then either asks for a
     * file server URI (attachment) or sends at once. mt is "u" when initialMembers is given and
     * "m" otherwise. Invalid combinations return false before anything is stored; a failed engine
     * call after storing returns false but keeps the interim row.
     */
    public boolean requestSendingMessage(String roomID, IMMsg msg, ArrayList<Person> initialMembers) {

        IMDBHelper.InterimMsg interimMsg = null;
        SKVWriter skvWriter = null;
        long msgLocalDBID;
        String mt = (initialMembers != null) ? "u" : "m";

        skvWriter = new SKVWriter();

        skvWriter.setString("msg", "rid", roomID);
        skvWriter.setString("msg", "mt", mt);


        if (msg.getText() != null && msg.getText().length() > 0) {
            skvWriter.setString("msg", "txt", msg.getText().toString());
        }

        if (msg.getAttLocalURIString() != null) {
            String at = null;
            if (msg.getType() == IMMsg.Type.CONTENT_IMAGE) {
                at = "i";
            } else if (msg.getType() == IMMsg.Type.CONTENT_VIDEO) {
                at = "v";
            } else {
                at = "f";
            }

            // A preview path is allowed only for images and videos. Any other attachment that has
            // a preview path is refused.
            if (msg.getAttPreviewLocalURIString() == null || msg.getType() == IMMsg.Type.CONTENT_IMAGE || msg.getType() == IMMsg.Type.CONTENT_VIDEO ) {

                skvWriter.setString("msg", "at", at);

                if (msg.getAPR() != null) {
                    skvWriter.setString("msg", "apr", msg.getAPR().toString());
                }
            } else {

                skvWriter.destroy();
                return false;
            }
        }

        if(msg.getAttContact() != null) {
            // A contact attachment needs the CONTENT_CONTACT type; any other type with a contact
            // is refused.
            if(msg.getType() != IMMsg.Type.CONTENT_CONTACT) {

                skvWriter.destroy();
                return false;
            }

            skvWriter.setString("msg", "at", "c");

            PersonItem personItem = msg.getAttContact();
            SKVWriter contentWriter = new SKVWriter();
            contentWriter.setString("act", "n", personItem.getName());
            contentWriter.setString("act", "e", personItem.getEmailAddr());
            if(personItem.isDevContact()) {
                // Device contacts carry only their device id and an object count of 0; other
                // contacts carry domain, port and object names.
                contentWriter.setString("act", "dci", Long.toString(personItem.getDevContactID()));
                contentWriter.setInt32("act", "no.i32", 0);
            } else {
                contentWriter.setString("act", "d", personItem.getDomain());
                contentWriter.setUInt16("act", "p.ui16", personItem.getPort());
                if(personItem.getObjectArray() != null) {
                    ArrayList<String> objectArray = personItem.getObjectArray();
                    int objectCount = objectArray.size();
                    contentWriter.setInt32("act", "no.i32", objectCount);
                    if(objectCount > 0) {
                        for(int i = 0; i < objectCount; ++i) {
                            contentWriter.setString("act", "o" + i, objectArray.get(i));
                        }
                    }
                } else {
                    contentWriter.setInt32("act", "no.i32", 0);
                }
            }
            if (personItem.getCNumberArray() != null) {
                ArrayList<PersonItem.CNumber> cnDescription = personItem.getCNumberArray();
                int cnCount = cnDescription.size();
                contentWriter.setInt32("act", "nc.i32", cnCount);
                if(cnCount > 0) {
                    for(int i = 0; i < cnCount; ++i) {
                        PersonItem.CNumber c = cnDescription.get(i);
                        contentWriter.setString("act", "ct" + i, c.type);
                        contentWriter.setString("act", "ctt" + i, c.title);
                        contentWriter.setString("act", "cn" + i, c.cnumber);
                        if(c.extra != null) {
                            contentWriter.setString("act", "ex" + i, c.extra);
                        }
                    }
                }
            } else {
                contentWriter.setInt32("act", "nc.i32", 0);
            }

            // drop the last character of the SKV document text
            String tmpContact = SynapseUtils.getUTF8String(contentWriter.getDoc());
            // Removes one trailing character: a text of length n keeps its first n - 1 characters
            // before being stored as txt.
            tmpContact = tmpContact.substring(0, tmpContact.length() -1);
            skvWriter.setString("msg", "txt", tmpContact);
            contentWriter.destroy();
        }

        interimMsg = new IMDBHelper.InterimMsg();
        interimMsg.rid = roomID;
        interimMsg.mt = mt;
        // The doc is placed on the interim message before any member sections are written to the
        // writer below.
        interimMsg.msgSKVDoc = skvWriter.getDoc();
        interimMsg.initialMembers = initialMembers;

        if (msg.getAttLocalURIString() != null) {
            interimMsg.attIdentifier = msg.getAttIdentifier();
            interimMsg.attPreviewLocalURIString = msg.getAttPreviewLocalURIString();
            interimMsg.attLocalURIString = msg.getAttLocalURIString();
            interimMsg.xformAttLocalURIString = msg.getXFormAttLocalURIString();
        }

        // The new row id becomes the message's TID and the pool key, so every later callback for
        // this send finds it.
        msgLocalDBID = mIMDBHelper.addInterimMsg(interimMsg);
        msg.setTID(msgLocalDBID);
        mInterimMsgPool.put(msg.getTID(), interimMsg);

        if (interimMsg.attLocalURIString != null) {

            // The attachment path continues in onGetAvailFileServerURISuccess, which starts the
            // uploads.
            if (mIMHandler.host.engine.imGetAvailFileServerURI(msg.getTID()).isFail()) {
                Log.e(LOGTAG, "[IMDBAccessor requestSendingMessage] imGetAvailFileServerURI failed.");
                skvWriter.destroy();
                return false;
            }

        } else {
            if (interimMsg.initialMembers != null) {
                writeInitialMembersToSKV(interimMsg.initialMembers, skvWriter);
            }

            if (mIMHandler.sendMessage(msg.getTID(), skvWriter.getDoc()).isFail()) {
                Log.e(LOGTAG, "[IMDBAccessor requestSendingMessage] imSendMsg failed for MSG.");
                skvWriter.destroy();
                return false;
            }
        }

        skvWriter.destroy();

        return true;
    }


    public boolean requestInvite(String roomID, IMMsg msg) {

        IMDBHelper.InterimMsg interimMsg = null;
        boolean success = false;
        SKVWriter skvWriter = null;
        long msgLocalDBID;

        // An empty member list returns false without storing anything.
        if (msg.getInvitedMembers().size() == 0) {

            return false;
        }

        skvWriter = new SKVWriter();
        String mt = "u";

        skvWriter.setString("msg", "rid", roomID);
        skvWriter.setString("msg", "mt", mt);

        // Unlike requestSendingMessage, the member sections are written before the doc is stored,
        // so the interim row holds them.
        for (int userIdx = 0; userIdx < msg.getInvitedMembers().size(); userIdx++) {
            PersonItem invitedMember = (PersonItem) msg.getInvitedMember(userIdx);

            String sectionName = invitedMember.getDomain();
            String itemName = "" + userIdx;
            String itemValue = invitedMember.getEmailAddr();

            skvWriter.setString(sectionName, itemName, itemValue);
        }

        interimMsg = new IMDBHelper.InterimMsg();
        interimMsg.rid = roomID;
        interimMsg.mt = mt;
        interimMsg.msgSKVDoc = skvWriter.getDoc();
        msgLocalDBID = mIMDBHelper.addInterimMsg(interimMsg);
        msg.setTID(msgLocalDBID);
        mInterimMsgPool.put(msg.getTID(), interimMsg);


        if (mIMHandler.sendMessage(msg.getTID(), skvWriter.getDoc()).isFail()) {
            Log.e(LOGTAG, "[IMDBAccessor reqeustInvite] imSendMsg failed for INVITE.");
        } else {
            success = true;
        }

        skvWriter.destroy();

        return success;
    }


    /**
     * Resends a stored interim message from the point its state records. The message comes from
     * the pool, or from the database when the pool has no entry; if neither has it, the result is
     * false.
     */
    public boolean requestResendingWithTID(long localDBID, ArrayList<Person> initialMembers) {

        IMDBHelper.InterimMsg interimMsg = mInterimMsgPool.get(localDBID);
        if (interimMsg == null) {
            interimMsg = mIMDBHelper.getInterimMsgByID(localDBID);
            if (interimMsg == null) {

                return false;
            }
        }

        String mt = interimMsg.mt;
        SKVParser skvParser = new SKVParser(interimMsg.msgSKVDoc);
        SKVWriter skvWriter = new SKVWriter(skvParser.getSKV());

        boolean success = false;

        // mt is changed to match whether members are given: a stored "m" with members becomes "u",
        // and a stored "u" without members becomes "m".
        if (initialMembers != null) {
            if (mt.equals("m")) {
                skvWriter.setString("msg", "mt", "u");
                mt = "u";
            }

        } else {
            if (mt.equals("u")) {
                skvWriter.setString("msg", "mt", "m");
                mt = "m";
            }
        }

        interimMsg.mt = mt;
        interimMsg.msgSKVDoc = skvWriter.getDoc();
        interimMsg.initialMembers = initialMembers;
        // The new type and doc are saved to the database and the pool entry is replaced before
        // anything is sent.
        mIMDBHelper.updateInterimMsgTypeAndMsgSKVDoc(interimMsg);
        mInterimMsgPool.put(localDBID, interimMsg);

        // States: 0 nothing done, 1 preview upload, 2 main upload, 3 uploads done. States 1 and 2
        // restart their upload and report true at once, since upload errors arrive later by
        // callback.
        switch (interimMsg.state) {
            case 0: { // nothing sent yet
                // In state 0 a message with an attachment asks for a file server URI; a message
                // without one is sent as a plain message here.
                if (interimMsg.attLocalURIString != null) {
                    if (mIMHandler.host.engine.imGetAvailFileServerURI(localDBID).isFail()) {
                        success = false;
                        break;
                    }

                    success = true;

                } else {
                    if (interimMsg.initialMembers != null) {
                        writeInitialMembersToSKV(interimMsg.initialMembers, skvWriter);
                    }

                    if (mIMHandler.sendMessage(localDBID, skvWriter.getDoc()).isFail()) {
                        success = false;
                        break;
                    }

                    success = true;
                }
            } break;
            case 1: { // upload the preview again
                startUploadingStreamAttPreview(interimMsg);
                success = true;
            } break;
            case 2: { // upload the attachment again
                startUploadingStreamAtt(interimMsg);
                success = true;
            } break;
            case 3: { // attachment uploaded, send the message
                if (interimMsg.initialMembers != null) {
                    writeInitialMembersToSKV(interimMsg.initialMembers, skvWriter);
                }

                if (mIMHandler.sendMessage(localDBID, skvWriter.getDoc()).isFail()) {
                    success = false;
                    break;
                }

                success = true;
            } break;
            // Any other state, including 4 set by requestSendingReadWithInterimMsgs, reports
            // success without sending.
            default: {
                success = true;
            } break;

        }

        skvParser.destroy();
        skvWriter.destroy();

        return success;
    }


    public boolean requestExit(String roomID) {

        IMDBHelper.InterimMsg interimMsg = null;
        boolean success = false;

        SKVWriter skvWriter = new SKVWriter();
        // success starts true and becomes false only when the engine call fails; the room itself
        // is removed later in onSendMsgSuccess.
        success = true;
        String mt = "x";
        skvWriter.setString("msg", "rid", roomID);
        skvWriter.setString("msg", "mt", mt);

        interimMsg = new IMDBHelper.InterimMsg();
        interimMsg.rid = roomID;
        interimMsg.mt = mt;
        interimMsg.msgSKVDoc = skvWriter.getDoc();

        long msgLocalDBID = mIMDBHelper.addInterimMsg(interimMsg);
        mInterimMsgPool.put(msgLocalDBID, interimMsg);


        if (mIMHandler.sendMessage(msgLocalDBID, skvWriter.getDoc()).isFail()) {
            Log.e(LOGTAG, "[IMDBAccessor requestSendingSingleMessage requestExit] imSendMsg failed for EXIT.");
            success = false;
        }

        skvWriter.destroy();

        return success;
    }


    /**
     * Sends a read receipt for one single message in the "smsg" room, with the index in idx.i32.
     */
    public boolean requestSendingReadForSingleMessage(int msgIdx) {

        boolean success = true;

        SKVWriter skvWriter = new SKVWriter();
        skvWriter.setString("msg", "rid", "smsg");
        skvWriter.setString("msg", "mt", "r");
        skvWriter.setInt32("msg", "idx.i32", msgIdx);

        IMDBHelper.InterimMsg interimMsg = new IMDBHelper.InterimMsg();
        interimMsg.rid = "smsg";
        interimMsg.mt = "r";
        interimMsg.msgSKVDoc = skvWriter.getDoc();

        long msgLocalDBID = mIMDBHelper.addInterimMsg(interimMsg);
        mInterimMsgPool.put(msgLocalDBID, interimMsg);

        if (mIMHandler.sendMessage(msgLocalDBID, skvWriter.getDoc()).isFail()) {
            Log.e(LOGTAG, "[IMDBAccessor requestSendingReadForSingleMessage] imSendMsg failed for SMSG.");
            success = false;
        }

        skvWriter.destroy();

        return success;
    }


    /**
     * Sends the room's interim rows that the helper selects for argument 2. Each is first moved to
     * state 4, saved and put in the pool; the engine's results are not checked.
     */
    public void requestSendingReadWithInterimMsgs(String roomID) {

        ArrayList<IMDBHelper.InterimMsg> interimMsgs = mIMDBHelper.getInterimMsgs(roomID, 2);
        if (interimMsgs.size() > 0) {
            for (IMDBHelper.InterimMsg interimMsg : interimMsgs) {
                interimMsg.state = 4;
                mIMDBHelper.updateInterimMsgState(interimMsg);
                mInterimMsgPool.put(interimMsg.localDBID, interimMsg);
                mIMHandler.sendMessage(interimMsg.localDBID, interimMsg.msgSKVDoc);
            }
        }
    }


    /**
     * Stores and sends a single message with its title, content and address fields. A failed
     * engine call returns false but keeps the interim row and pool entry.
     */
    public boolean requestSendingSingleMessage(String roomID, IMSMsg msg) {

        boolean success = true;

        SKVWriter skvWriter = new SKVWriter();
        skvWriter.setString("msg", "rid", roomID);
        skvWriter.setString("msg", "mt", "m");
        skvWriter.setString("msg", "tit", msg.getTitle());
        skvWriter.setString("msg", "cont", msg.getContent());
        skvWriter.setString("msg", "da_t", msg.getDAType());
        skvWriter.setString("msg", "da", msg.getDAddr());

        IMDBHelper.InterimMsg interimMsg = new IMDBHelper.InterimMsg();
        interimMsg.rid = roomID;
        interimMsg.mt = "m";
        interimMsg.msgSKVDoc = skvWriter.getDoc();

        msg.setTID(mIMDBHelper.addInterimMsg(interimMsg));
        mInterimMsgPool.put(msg.getTID(), interimMsg);

        if (mIMHandler.sendMessage(msg.getTID(), skvWriter.getDoc()).isFail()) {
            Log.e(LOGTAG, "[IMDBAccessor requestSendingSingleMessage] imSendMsg failed for SMSG.");
            success = false;
        }

        skvWriter.destroy();

        return success;
    }


    // for image, att.
    @Override
    public void onGetAvailFileServerURISuccess(long tid, String url) {

        IMDBHelper.InterimMsg interimMsg = mInterimMsgPool.get(tid);

        // The URL is followed directly by the attachment identifier, with no separator added.
        interimMsg.attURIString = url + interimMsg.attIdentifier;

        // With a preview, the preview is uploaded first (state 1) and the main upload follows in
        // onUploadStreamSuccess. Without one, the main upload starts at once (state 2).
        if (interimMsg.attPreviewLocalURIString != null) {
            interimMsg.state = 1;
            mIMDBHelper.updateInterimMsgAttURIAndState(interimMsg);
            startUploadingStreamAttPreview(interimMsg);

        } else {
            interimMsg.state = 2;
            mIMDBHelper.updateInterimMsgAttURIAndState(interimMsg);
            startUploadingStreamAtt(interimMsg);
        }
    }

    @Override
    public void onGetAvailFileServerURIFailure(long tid,
                                               SnailPhoneEngine.ErrorType errorType,
                                               SnailPhoneEngine.ReasonType reasonType,
                                               String details) {

        Log.i(LOGTAG, "[IMDBAccessor onGetAvailFileServerURIFailure] errorType = " + errorType
                + " reasonType = " + reasonType + " details = " + details);

        // A missing file server URI is reported as a send failure for the message.
        onSendMsgFailure(tid, errorType, reasonType, details);
    }

    @Override
    public void onUploadStreamPrepareChunk(long tid, byte[] buffer) {
        // Reads as many bytes as the buffer holds, stopping early at end of stream. With a
        // 1000-byte buffer and 250 bytes left, offset grows by 250 and the rest of the buffer is
        // not filled.
        AttUpStream attUpStream = mAttUpStreamPool.get(tid);
        try {
            // The offset grows by the count actually read. A failed read is remembered and turns
            // the end of the upload into a failure; progress is still reported.
            int total = 0;
            while (total < buffer.length) {
                int count = attUpStream.buf_istream.read(buffer, total, buffer.length - total);
                if (count < 0) {
                    break;
                }
                total += count;
            }
            attUpStream.offset = attUpStream.offset + total;

        } catch (IOException e) {
            Log.e(LOGTAG, "[IMDBAccessor onUploadStreamPrepareChunk] attUpStream.is.read exception: " + e.toString());
            attUpStream.readFailed = true;
        }

        IMDBHelper.InterimMsg interimMsg = mInterimMsgPool.get(tid);
        // Progress is reported as preview progress in state 1 and main progress in state 2; other
        // states report nothing.
        if (interimMsg.state == 1) {
            broadcastAttUpStreamProgress(tid, true, attUpStream.offset, attUpStream.size);

        } else if (interimMsg.state == 2) {
            broadcastAttUpStreamProgress(tid, false, attUpStream.offset, attUpStream.size);
        }
    }


    @Override
    public void onUploadStreamReady(long tid) {

        IMDBHelper.InterimMsg interimMsg = mInterimMsgPool.get(tid);
        AttUpStream attUpStream = mAttUpStreamPool.get(tid);
        // A ready callback resets the offset and reports progress 0 of the total size.
        attUpStream.offset = 0;

        if (interimMsg.state == 1) {
            broadcastAttUpStreamProgress(tid, true, 0, attUpStream.size);

        } else if (interimMsg.state == 2) {
            broadcastAttUpStreamProgress(tid, false, 0, attUpStream.size);
        }
    }


    @Override
    public void onUploadStreamSuccess(long tid) {

        IMDBHelper.InterimMsg interimMsg = mInterimMsgPool.get(tid);
        AttUpStream attUpStream = mAttUpStreamPool.get(tid);

        // A read error during any chunk makes the whole upload fail, even though the engine
        // reported success.
        if (attUpStream.readFailed) {
            String details = "unexpected";
            onUploadStreamFailure(tid, SnailPhoneEngine.ErrorType.Failure, SnailPhoneEngine.ReasonType.Unknown, details);
            return;
        }

        try {
            attUpStream.buf_istream.close();

        } catch (IOException e) {

        }

        // The stream is removed from the pool before the next upload is started, because that
        // upload reuses the same tid.
        mAttUpStreamPool.remove(tid);

        Log.i(LOGTAG, "[IMDBAccessor onUploadStreamSuccess] attUpStream.is.read : Final attUpStream.offset = " + attUpStream.offset);

        // After the preview upload, state 2 is saved and the main upload starts under the same
        // tid.
        if (interimMsg.state == 1) {

            broadcastAttUpStreamSuccess(tid, true);

            interimMsg.state = 2;
            mIMDBHelper.updateInterimMsgAttURIAndState(interimMsg);

            startUploadingStreamAtt(interimMsg);

        } else if (interimMsg.state == 2) {

            // After the main upload, state 3 is saved, so a resend only needs to send the message
            // again.
            interimMsg.state = 3;
            mIMDBHelper.updateInterimMsgAttURIAndState(interimMsg);

            broadcastAttUpStreamSuccess(tid, false);
            SKVParser skvParser = new SKVParser(interimMsg.msgSKVDoc);
            SKVWriter skvWriter = new SKVWriter(skvParser.getSKV());
            skvWriter.setString("msg", "auri", interimMsg.attURIString);

            // The doc with auri is saved on the interim message before member sections are
            // appended to the writer.
            interimMsg.msgSKVDoc = skvWriter.getDoc();

            if (interimMsg.initialMembers != null) {
                writeInitialMembersToSKV(interimMsg.initialMembers, skvWriter);
            }

            if (mIMHandler.sendMessage(tid, skvWriter.getDoc()).isFail()) {
                String details = "unexpected";
                Log.e(LOGTAG, "[IMDBAccessor onUploadStreamSuccess] -> onUploadStreamFailure() unexpected Error");
                onUploadStreamFailure(tid, SnailPhoneEngine.ErrorType.Failure, SnailPhoneEngine.ReasonType.Unknown, details);
            }

            skvParser.destroy();
            skvWriter.destroy();

        } else {
            // An upload finishing in any other state is treated as a failure.
            Log.e(LOGTAG, "[IMDBAccessor onUploadStreamSuccess] -> interimMsg.state = " + interimMsg.state);
            String details = "unexpected";
            onUploadStreamFailure(tid, SnailPhoneEngine.ErrorType.Failure, SnailPhoneEngine.ReasonType.Unknown, details);
        }


    }

    @Override
    public void onUploadStreamFailure(long tid, SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String details) {

        // Closes and removes any open stream, reports an attachment failure for states 1 and 2,
        // then goes through onSendMsgFailure, which removes the pool entry and reports the send
        // failure.
        IMDBHelper.InterimMsg interimMsg = mInterimMsgPool.get(tid);
        AttUpStream attUpStream = mAttUpStreamPool.get(tid);

        if (attUpStream != null) {
            try {
                if (attUpStream.buf_istream != null) {
                    attUpStream.buf_istream.close();
                }

            } catch (IOException e) {

            }

            mAttUpStreamPool.remove(tid);
        }


        if (interimMsg.state == 1) {

            broadcastAttUpStreamFailure(tid, true, errorType, reasonType, details);

        } else if (interimMsg.state == 2) {

            broadcastAttUpStreamFailure(tid, false, errorType, reasonType, details);
        }

        Log.e(LOGTAG, "[IMDBAccessor onUploadStreamFailure] errorType = " + errorType + " reasonType = " + reasonType + " details = " + details);

        this.onSendMsgFailure(tid, errorType, reasonType, details);
    }


    private synchronized void broadcastAttUpStreamSuccess(long tid, boolean isPreviewOnly) {

        for (AttUpStreamListener l : getAttUpStreamListenerList(AttUpStreamListener.class)) {
            l.onAttUpStreamSuccess(tid, isPreviewOnly);
        }
    }

    private synchronized void broadcastAttUpStreamFailure(long tid, boolean isPreviewOnly,
                                                          SnailPhoneEngine.ErrorType errorType,
                                                          SnailPhoneEngine.ReasonType reasonType,
                                                          String details) {

        for (AttUpStreamListener l : getAttUpStreamListenerList(AttUpStreamListener.class)) {
            l.onAttUpStreamFailure(tid, isPreviewOnly, errorType, reasonType, details);
        }
    }

    private synchronized void broadcastAttUpStreamProgress(long tid, boolean isPreviewOnly, long offset, long size) {

        for (AttUpStreamListener l : getAttUpStreamListenerList(AttUpStreamListener.class)) {
            l.onAttUpStreamProgress(tid, isPreviewOnly, offset, size);
        }
    }


    private synchronized void broadcastAttDownStreamSuccess(long tid, int msgIdx, boolean isPreviewOnly, String filePathName) {

        for (AttDownStreamListener l : getAttDownStreamListenerList(AttDownStreamListener.class)) {
            l.onAttDownStreamSuccess(tid, msgIdx, isPreviewOnly, filePathName);
        }
    }

    private synchronized void broadcastAttDownStreamFailure(long tid, int msgIdx, boolean isPreviewOnly, String filePathName,
                                                            SnailPhoneEngine.ErrorType errorType,
                                                            SnailPhoneEngine.ReasonType reasonType,
                                                            String details) {

        for (AttDownStreamListener l : getAttDownStreamListenerList(AttDownStreamListener.class)) {
            l.onAttDownStreamFailure(tid, msgIdx, isPreviewOnly, filePathName, errorType, reasonType, details);
        }
    }

    private synchronized void broadcastAttDownStreamProgress(long tid, int msgIdx, boolean isPreviewOnly, long offset, long size) {

        for (AttDownStreamListener l : getAttDownStreamListenerList(AttDownStreamListener.class)) {
            l.onAttDownStreamProgress(tid, msgIdx, isPreviewOnly, offset, size);
        }
    }

    public void loadAttFile(String fileName, String filePathName, boolean attContact) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        File file = new File(filePathName);
        // The extension comes from fileName when one is given, and otherwise from the file's
        // absolute path.
        String ext = this.getExtension(fileName != null ? fileName : file.getAbsolutePath());
        if (!file.exists()) {
            Log.e(LOGTAG, "[IMDBAccessor loadAttFile]" + file.getAbsolutePath() + "이 존재하지 않습니다.");
            return;
        }

        Uri uri = FileProvider.getUriForFile(this.mContext.getApplicationContext(), "com.melridex.synapse.provider", file);
        intent.setData(uri);
        String mineType = null;
        if (ext.equalsIgnoreCase("mp3") ||
                ext.equalsIgnoreCase("m4a") ||
                ext.equalsIgnoreCase("aiff") ||
                ext.equalsIgnoreCase("wav")) {
            mineType = "audio/*";
        }else if (ext.equalsIgnoreCase("aac")) {
            mineType = "audio/aac";
        } else if (ext.equalsIgnoreCase("mp4")) {
            mineType = "video/*";
        } else if (ext.equalsIgnoreCase("htm") || ext.equalsIgnoreCase("html")) {
            mineType = "text/html";
        } else if (ext.equalsIgnoreCase("jpg") ||
                ext.equalsIgnoreCase("jpeg") ||
                ext.equalsIgnoreCase("gif") ||
                ext.equalsIgnoreCase("png") ||
                ext.equalsIgnoreCase("bmp")) {

            mineType = "image/*";

        } else if (ext.equalsIgnoreCase("txt")) {
            mineType = "text/*";
        } else if (ext.equalsIgnoreCase("csv")) {
            mineType = "text/csv";
        } else if (ext.equalsIgnoreCase("bin")) {
            mineType = "application/octet-stream";
        } else if (ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("docx")) {
            // The joined type strings are passed as given.
            mineType = "application/msword|application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        } else if (ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlsx")) {
            mineType = "application/vnd.ms-excel|application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else if (ext.equalsIgnoreCase("ppt") || ext.equalsIgnoreCase("pptx")) {
            mineType = "application/vnd.ms-powerpoint|application/vnd.openxmlformats-officedocument.presentationml.presentation";
        } else if (ext.equalsIgnoreCase("pdf")) {
            mineType = "application/pdf";
        } else if (ext.equalsIgnoreCase("hwp") || ext.equalsIgnoreCase("hwpx")) {
            mineType = "application/haansofthwp|application/hwp";
        }

        // Only a known extension sets a type; otherwise the intent keeps just the URI set above.
        if (mineType != null) {
            // set together so the content uri is kept
            intent.setDataAndType(uri, mineType);
        }

        Log.i(LOGTAG, "[IMDBAccessor loadAttFile] : fileExt = " + intent.getType() + " | fileName = " + fileName + " | "  + uri.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PackageManager manager = this.mContext.getPackageManager();
        // Android 13 (API 33) and later take the query flags wrapped in ResolveInfoFlags; older
        // versions take the int.
        List<ResolveInfo> infos = Build.VERSION.SDK_INT >= 33 ? manager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(128L)) : manager.queryIntentActivities(intent, 128);
        if (infos.size() == 0) {
            intent.setDataAndType(uri, "*/*");
            infos = Build.VERSION.SDK_INT >= 33 ? manager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(128L)) : manager.queryIntentActivities(intent, 128);
            if (infos.size() == 0) {
                Log.e(LOGTAG, "[IMDBAccessor loadAttFile] [" + fileName + "] 확인할 수 있는 앱이 설치되지 않았습니다.");
                // Toast duration 0 is LENGTH_SHORT; the error toast below uses 1, LENGTH_LONG.
                Toast.makeText(this.mContext, "[" + fileName + "] 확인할 수 있는 앱이 설치되지 않았습니다.", 0).show();
                return;
            }
        }

        try {
            this.mContext.startActivity(intent);
        } catch (Exception error) {
            Log.e(LOGTAG, Log.getStackTraceString(error));
            Toast.makeText(this.mContext, Log.getStackTraceString(error), 1).show();
        }

    }


    /**
     * Starts a download into the room's cache folder. The tid is the message index masked to 32
     * bits, with bit 32 set for a full attachment and clear for a preview. Example: index 5 gives
     * 0x5 for a preview and 0x100000005 for the file.
     */
    public boolean requestDownloadingAtt(int msgIdx, String RID, boolean isPreview, String filePathName, String attURL, long attSize) {

        long reqID = msgIdx;
        reqID &= 0x0FFFFFFFFL;
        reqID = isPreview ? reqID : (reqID | FMTRANSFER_PREVIEW_MASK);

        AttDownStream attDownStream = new AttDownStream();
        Log.i(LOGTAG, ">> [IMDBAccessor requestDownloadingAtt] attURIString = "
                + attURL + " msgIdx = " + msgIdx + " rid = " + RID);

        int loopCnt = 0;
        long tid = reqID;
        // While a download with that tid is pending, the index is raised by one until a free tid
        // is found, keeping the preview bit rule. If 5 is busy, 6 is tried.
        while (mAttDownStreamPool.get(tid) != null) {
            loopCnt++;
            tid = ((msgIdx + loopCnt) & 0x0FFFFFFFFL) | (isPreview ? 0 : FMTRANSFER_PREVIEW_MASK);
        }

        String roomPath = mAttCachePath + RID;
        // Path is base/RID/filePathName, with ".prev" added for previews, and both this path and
        // the room path must resolve inside the cache.
        attDownStream.filePathName = roomPath + File.separator + filePathName + (isPreview ? ".prev" : "");
        if (!isInAttCache(roomPath) || !isInAttCache(attDownStream.filePathName)) {
            Log.e(LOGTAG, "[IMDBAccessor requestDownloadingAtt] invalid path: " + attDownStream.filePathName);

            return false;
        }
        SynapseUtils.createPath(roomPath);
        Log.i(LOGTAG, ">> [IMDBAccessor requestDownloadingAtt] : isPreview = " + isPreview +
                " attDownStream.filePathName = " + attDownStream.filePathName);

        try {
            File targetPathDir = new File(attDownStream.filePathName);

            // FileOutputStream truncates any existing file at this path.
            attDownStream.buf_ostream = new BufferedOutputStream(new FileOutputStream(targetPathDir));
            attDownStream.msgIdx = msgIdx;

            mAttDownStreamPool.put(tid, attDownStream);

        } catch (FileNotFoundException fileNotFoundException) {

            Log.e(LOGTAG, "[IMDBAccessor requestDownloadingAtt] " + fileNotFoundException.toString());

            return false;
        }

        String fmDownloadStreamID = attURL + (isPreview ? ".prev" : "");
        // If the engine refuses, the file stream is closed and the pool entry removed before
        // returning false.
        if (mFMHandler.session.engine.fmDownloadStream(tid, fmDownloadStreamID, attSize).isFail()) {
            Log.e(LOGTAG, "[IMDBAccessor requestDownloadingAtt] mFMHandler.downloadStream failed.");
            try {
                attDownStream.buf_ostream.close();
            } catch (IOException ignored) {
            }
            mAttDownStreamPool.remove(tid);

            return false;
        }

        return true;
    }

    @Override
    public void onDownloadStreamReady(long tid, long size) {

        // A clear bit 32 means preview, matching the tid built in requestDownloadingAtt.
        boolean isPreview = (tid & FMTRANSFER_PREVIEW_MASK) != FMTRANSFER_PREVIEW_MASK;
        AttDownStream attDownStream = mAttDownStreamPool.get(tid);

        attDownStream.offset = 0;
        attDownStream.size = size;
        Log.i(LOGTAG, "[IMDBAccessor onDownloadStreamReady] "
                +"attDownStream = = mAttDownStreamPool.get(Long.valueOf(tid)) offsetv=0"+" "+" size="+size);

        broadcastAttDownStreamProgress(tid, attDownStream.msgIdx, isPreview, 0, attDownStream.size);
    }

    @Override
    public void onDownloadStreamChunkPrepared(long tid, byte[] buffer) {

        boolean isPreview = (tid & FMTRANSFER_PREVIEW_MASK) != FMTRANSFER_PREVIEW_MASK;
        AttDownStream attDownStream = mAttDownStreamPool.get(tid);

        try {
            // A write error is recorded and progress is still reported; onDownloadStreamSuccess
            // then turns the flag into a failure.
            attDownStream.buf_ostream.write(buffer);
            attDownStream.offset = attDownStream.offset + buffer.length;

        } catch (IOException e) {
            Log.e(LOGTAG, "[IMDBAccessor onDownloadStreamChunkPrepared] " +
                    "attDownStrea.offset = " + attDownStream.offset + " read exception: " + e.toString());
            attDownStream.writeFailed = true;
        }

        broadcastAttDownStreamProgress(tid, attDownStream.msgIdx, isPreview, attDownStream.offset, attDownStream.size);
    }

    @Override
    public void onDownloadStreamSuccess(long tid) {

        boolean isPreview = (tid & FMTRANSFER_PREVIEW_MASK) != FMTRANSFER_PREVIEW_MASK;
        AttDownStream attDownStream = mAttDownStreamPool.get(tid);

        if (attDownStream.writeFailed) {
            onDownloadStreamFailure(tid, SnailPhoneEngine.ErrorType.Failure, SnailPhoneEngine.ReasonType.Unknown, "unexpected");
            return;
        }

        try {
            attDownStream.buf_ostream.close();

        } catch (IOException e) {
            Log.e(LOGTAG, "[IMDBAccessor onDownloadStreamSuccess]  attDownStream.buf_ostream.close exception: " + e.toString());
        }

        // The entry is removed only after the file is closed, and listeners get the finished path.
        mAttDownStreamPool.remove(tid);

        Log.i(LOGTAG, "[IMDBAccessor onDownloadStreamSuccess] attDownStream.buf_ostream.close offset = "
                + attDownStream.offset + " | size = " + attDownStream.size);

        broadcastAttDownStreamSuccess(tid, attDownStream.msgIdx, isPreview, attDownStream.filePathName);
    }

    @Override
    public void onDownloadStreamFailure(long tid, SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String details) {

        boolean isPreview = (tid & FMTRANSFER_PREVIEW_MASK) != FMTRANSFER_PREVIEW_MASK;
        // Closes the file, removes the pool entry and reports the failure with the file path.
        AttDownStream attDownStream = mAttDownStreamPool.get(tid);

        try {
            attDownStream.buf_ostream.close();
        } catch (IOException ignored) {

        }

        mAttDownStreamPool.remove(tid);

        Log.e(LOGTAG, "[IMDBAccessor onDownloadStreamFailure] errorType = " + errorType + " reasonType = " + reasonType + " details = " + details);

        broadcastAttDownStreamFailure(tid, attDownStream.msgIdx, isPreview, attDownStream.filePathName, errorType, reasonType, details);
    }

    public boolean cancelAllIMRequests() {

        // True when the engine accepted the cancel call.
        return !mIMHandler.host.engine.imCancelAll(true).isFail();
    }

    public boolean cancelAllFMUpStreamRequests() {

        return !mFMHandler.session.engine.fmCancelAllUpStreams(true).isFail();
    }

    public boolean cancelAllFMDownStreamRequests() {

        return !mFMHandler.session.engine.fmCancelAllDownStreams(true).isFail();
    }


    public void deleteAllInterimMsgs(String roomID) {

        // Deletes every interim row of the room that the helper selects for argument 0, keeping
        // their attachment files.
        ArrayList<IMDBHelper.InterimMsg> interimMsgs = mIMDBHelper.getInterimMsgs(roomID, 0);
        for (IMDBHelper.InterimMsg interimMsg : interimMsgs) {
            deleteInterimMsg(interimMsg, false);
        }
    }

    public void deleteInterimMsgWithTID(long tid, boolean deleteAtt) {

        IMDBHelper.InterimMsg interimMsg = mIMDBHelper.getInterimMsgByID(tid);
        if (interimMsg != null) {
            deleteInterimMsg(interimMsg, deleteAtt);
        }
    }

    /**
     * With deleteAtt, the preview file and the transformed copy are deleted. The file at
     * attLocalURIString is never deleted here; the row itself is always removed.
     */
    public void deleteInterimMsg(IMDBHelper.InterimMsg interimMsg, boolean deleteAtt) {

        if (deleteAtt) {
            if (interimMsg.attPreviewLocalURIString != null) {
                SynapseUtils.deleteFile(interimMsg.attPreviewLocalURIString);
            }

            if (interimMsg.xformAttLocalURIString != null) {
                SynapseUtils.deleteFile(interimMsg.xformAttLocalURIString);
            }
        }

        mIMDBHelper.deleteInterimMsg(interimMsg.localDBID);
    }
}
