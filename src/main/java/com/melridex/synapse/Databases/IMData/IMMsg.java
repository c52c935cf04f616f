/*
 * Holds one chat message: sender, time, Type, text and attachment state (identifier, local and
 * remote URI strings, byte offset and size, transfer state). It also carries an invited-member
 * list, an unread counter, an index and a reference to its room. None of the methods are
 * synchronized. setTalker is the only one with logic beyond storing a value: it fills the talker's
 * photo bitmap cache before the talker is kept.
 */
package com.melridex.synapse.Databases.IMData;

import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.Utilities.ImageUtils;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

@SuppressWarnings("serial")
public class IMMsg implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These preview limits are public, static and not final, so any code can change them, and the
     * change applies to every message.
     */
    public static int PREVIEW_IMAGE_MAX_WIDTH = 264;
    public static int PREVIEW_IMAGE_MAX_HEIGHT = 264;
    public static int PREVIEW_JPEG_QUALITY = 80;

    public enum TransferState {
        READY,
        PREPROCESSING,
        IN_PROGRESS,
        DONE,
        FAILURE,
    }

    /**
     * A width-by-height pair; toString renders new Res(264, 264) as "264x264".
     */
    public static class Res implements Serializable {
        public int w = 0;
        public int h = 0;

        public Res() { }

        public Res(int w, int h) {
            this.w = w;
            this.h = h;
        }

        @Override
        public String toString() {
            return this.w + "x" + this.h;
        }
    }

    /**
     * Negative values are sentinel indexes. INDEX_NOT_ASSIGNED is the default for mIndex.
     */
    public static final int INDEX_FIRST_INVITE = -1;
    public static final int INDEX_INVITE_ME = -2;
    public static final int INDEX_NOT_ASSIGNED = -3;
    public static final int INDEX_INVITED_ON_DIALOGUE = 0;
    
    /**
     * Ids are grouped by hundreds: 1xx signals, 2xx text, 3xx media and files, 4xx contact. The
     * range checks below depend on this ordering, so a new constant must get an id inside the
     * intended range.
     */
    public enum Type {
        NONE (0),
        // Signals
        SIGNAL_JOIN (100),
        SIGNAL_LEAVE (101),
        SIGNAL_READ (102),
        SIGNAL_DATE (103),
        // Contents
        CONTENT_TEXT (200),
        
        CONTENT_IMAGE (300),
        CONTENT_VIDEO (301),
        CONTENT_AUDIO (302),
        CONTENT_DATA (303),
        CONTENT_FILE (304),
        
        CONTENT_CONTACT (400),

        ;

        private final int id;
        Type(int id) { this.id = id; }
        public int id() { return id; }
        /**
         * True only for ids 100 to 103, that is SIGNAL_JOIN through SIGNAL_DATE.
         */
        public boolean isTypeSignal() { return (SIGNAL_JOIN.id <= id && id <= SIGNAL_DATE.id); }
        /**
         * True for ids 300 to 303, so IMAGE, VIDEO, AUDIO and DATA qualify, but CONTENT_FILE (304)
         * does not.
         */
        public boolean isLargeSizedAtt() { return (CONTENT_IMAGE.id <= id && id <= CONTENT_DATA.id); }
    };

    private Person mTalker = null;
    private boolean mIsMine = false;
    private ArrayList<Person> mInvitedMembers = null;
    private int mIndex = INDEX_NOT_ASSIGNED;
    private Date mTime = null;
    private Type mType = Type.NONE;
    private CharSequence mText = null;
    private String mAttIdentifier = null;
    private Res mAPR = null;
    private String mAttPreviewLocalURIString = null;
    private String mAttLocalURIString = null;
    private String mXFormAttLocalURIString = null;
    private String mAttURIString = null;
    private PersonItem mAttContact = null;
    private int mUnreadCount = 0;
    /**
     * A new message starts in READY, with mPrevTs and mTID set to -1 below.
     */
    private TransferState mTransferState = TransferState.READY;
    private long mAttOffset = 0;
    private long mAttSize = 0;
    private long mPrevTs = -1;
    private long mTID = -1;
    private IMRoom mIMRoom = null;
    
    private boolean mIsEncrypted = false;
    
    /**
     * Creates the list on first use, so mInvitedMembers stays null for messages that never get an
     * invitee.
     */
    public void addInvitedMember(Person person) {
        if (mInvitedMembers == null) {
            mInvitedMembers = new ArrayList<Person>();
        }
        mInvitedMembers.add(person);
    }

    /**
     * Has no lower bound, so calling this at zero leaves the count at -1.
     */
    public void decreaseUnreadCount() { mUnreadCount--; }
    
    public Res getAPR() { return mAPR; }
    public PersonItem getAttContact() { return mAttContact; }
    public String getAttIdentifier() { return mAttIdentifier; }
    public String getAttLocalURIString() { return mAttLocalURIString; }
    public long getAttOffset() { return mAttOffset; }
    public String getAttPreviewLocalURIString() { return mAttPreviewLocalURIString; }
    public long getAttSize() { return mAttSize; }
    public String getAttURIString() { return mAttURIString; }
    public IMRoom getIMRoom() { return mIMRoom; }
    public int getIndex() { return mIndex; }
    /**
     * Returns null only when no list exists. With a list, an index out of range throws from
     * ArrayList.get, unlike IMRoom.getMember, which returns null.
     */
    public Person getInvitedMember(int index) {
        if (mInvitedMembers == null) {
            return null;
        } else {
            return mInvitedMembers.get(index);
        }
    }
    /**
     * Returns the internal list itself, or null if no member was ever added or set.
     */
    public ArrayList<Person> getInvitedMembers() { return mInvitedMembers; }
    public long getPrevTs() { return mPrevTs; }
    public long getTID() { return mTID; }
    public Person getTalker() { return mTalker; }
    public CharSequence getText() { return mText; }
    public Date getTime() { return mTime; }
    public TransferState getTransferState() { return mTransferState; }
    public Type getType() { return mType; }
    public int getUnreadCount() { return mUnreadCount; }
    public String getXFormAttLocalURIString() { return mXFormAttLocalURIString; }
    public boolean isEncrypted() { return mIsEncrypted; }
    public boolean isMine() { return mIsMine; }
    
    public void setAPR(Res apr) { mAPR = apr; }
    public void setAttContact(PersonItem personItem) { mAttContact = personItem; }
    public void setAttIdentifier(String identifier) { mAttIdentifier = identifier; }
    public void setAttLocalURIString(String uri) { mAttLocalURIString = uri; }
    public void setAttOffset(long offset) { mAttOffset = offset; }
    public void setAttPreviewLocalURIString(String uri) { mAttPreviewLocalURIString = uri; }
    public void setAttSize(long size) { mAttSize = size; }
    public void setAttURIString(String uri) { mAttURIString = uri; }
    public void setEncrypted(boolean encrypted) { mIsEncrypted = encrypted; }
    public void setIMRoom(IMRoom room) { mIMRoom = room; }
    public void setIndex(int index) { mIndex = index; }
    /**
     * Asserts that no list was added or set before. The given list is stored as is, so later
     * changes by the caller show up here.
     */
    public void setInvitedMembers(ArrayList<Person> members) {
        SynapseUtils.ASSERT(mInvitedMembers == null);
        mInvitedMembers = members;
    }
    public void setMine(boolean isMine) { mIsMine = isMine; }
    public void setPrevTs(long id) { mPrevTs = id; }
    public void setTID(long id) { mTID = id; }
    /**
     * Before storing the talker, decodes the small photo bytes into the photo's bitmap cache when
     * the cache is empty and bytes exist. The person and its photo must be non-null because both
     * are dereferenced. The cache lives on the shared Photo object, so every holder of that person
     * sees the decoded bitmap.
     */
    public void setTalker(Person person) {
        if (person.getPhoto().getSmallImageBitmapCached() == null) {
            byte[] smallImage = person.getPhoto().getSmallImage();
            if (smallImage != null) {
                person.getPhoto().setSmallImageBitmapCached(ImageUtils.decodeByteArray(smallImage));
            }
        }
        mTalker = person;
    }
    public void setText(CharSequence str) { mText = str; }
    public void setTime(Date time) { mTime = time; }
    public void setTransferState(TransferState state) { mTransferState = state; }
    public void setType(Type type) { mType = type; }
    public void setUnreadCount(int count) { mUnreadCount = count; }
    public void setXFormAttLocalURIString(String uri) { mXFormAttLocalURIString = uri; }
}
