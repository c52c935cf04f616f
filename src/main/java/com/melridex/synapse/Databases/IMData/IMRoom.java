/*
 * Describes one chat room, keyed by the ID given at construction. It holds titles, latest-message
 * preview and time, a badge number, an alarm flag, a saved message kept as bytes, and a member
 * list. Methods that touch the member list synchronize on the room; the other fields are not
 * synchronized. Members are kept unique by email address when added, and removal matches on email
 * and phone through Person.identityEquals.
 */
package com.melridex.synapse.Databases.IMData;

import com.melridex.synapse.Databases.Contact.Person;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

@SuppressWarnings("serial")
public class IMRoom implements Serializable {
    protected static final long serialVersionUID = 1L;

    private String mRoomID;
    private String mDefaultTitle;
    private String mCustomTitle;
    private String mLatestMsgText;
    private Date mLatestMsgTime;
    private int mBadgeNum;
    private boolean mIsAlarmEnabled;
    private byte[] mSavedMsgBytes;
    private ArrayList<Person> mMembers;

    private boolean mIsNewRoom;

    /**
     * Every field except the ID starts null, zero or false. Members start as an empty list, so the
     * member methods never see a null list unless setMemberArray passes one.
     */
    public IMRoom(String roomID) {
        mRoomID = roomID;
        mDefaultTitle = null;
        mCustomTitle = null;
        mLatestMsgText = null;
        mLatestMsgTime = null;
        mBadgeNum = 0;
        mIsAlarmEnabled = false;
        mSavedMsgBytes = null;
        mMembers = new ArrayList<Person>();
        mIsNewRoom = false;
    }
    /**
     * Calls the synchronized findExistingMember while already holding the room's lock; Java
     * monitors are reentrant, so the check and the add happen as one step. A member whose email
     * matches one already stored is silently dropped.
     */
    public synchronized void addMember(Person member) {
        // Prevent adding duplicate member
        if (findExistingMember(member.getEmailAddr())) {
            return;
        }
        mMembers.add(member);
    }
    public synchronized void clearAllMembers() { mMembers.clear(); }
    public void enableAlarm(boolean enabled) { mIsAlarmEnabled = enabled; }
    
    // Warning: this function must be synchronized with addMember()
    public synchronized boolean findExistingMember(String emailAddr) {
        // Linear scan with an exact, case-sensitive match. Every stored member needs a non-null
        // email address, because equals is called on it.
        for (Person person : mMembers) {
            if (person.getEmailAddr().equals(emailAddr)) {
                return true;
            }
        }
        return false;
    }
    public int getBadgeNum() { return mBadgeNum; }
    public String getCustomTitle() { return mCustomTitle; }
    public String getDefaultTitle() { return mDefaultTitle; }
    public String getLatestMsgText() { return mLatestMsgText; }
    public Date getLatestMsgTime() { return mLatestMsgTime; }
    /**
     * An index at or past the size gives null. A negative index still reaches ArrayList.get and
     * throws.
     */
    public synchronized Person getMember(int index) { 
        if (mMembers.size() <= index) {
            return null;
        } else {
            return mMembers.get(index); 
        }
    }
    /**
     * Returns the live internal list, not a copy. A caller that iterates or edits it after this
     * returns is outside the room's lock.
     */
    public final synchronized ArrayList<Person> getMemberArray() { return mMembers; }
    public synchronized int getNumOfMembers() { return mMembers.size(); }
    public String getRoomID() { return mRoomID; }
    public byte[] getSavedMsg() { return mSavedMsgBytes; }
    /**
     * Decodes with the platform default charset, the same one setSavedMsgText uses to encode, so a
     * round trip on one device gives back the same text.
     */
    public String getSavedMsgText() {
        if (mSavedMsgBytes == null) {
            return null;
        } else {
            return new String(mSavedMsgBytes);
        }
    }
    public synchronized boolean hasNoMembers() { return mMembers.isEmpty(); }
    public boolean isAlarmEnabled() { return mIsAlarmEnabled; }
    public boolean isNewRoom() { return mIsNewRoom; }
    /**
     * Removes only the first member that identityEquals matches. The break also stops the loop
     * before the shifted indexes and the stale numOfPeople bound can matter.
     */
    public synchronized void removeMember(String emailAddr, String phoneNum) {
        int numOfPeople = mMembers.size();
        for (int i = 0; i < numOfPeople; i++) {
            if (mMembers.get(i).identityEquals(emailAddr, phoneNum, -1L)) {
                mMembers.remove(i);
                break;
            }
        }
    }
    public void setBadgeNum(int badgeNum) { mBadgeNum = badgeNum; }
    public void setCustomTitle(String title) { mCustomTitle = title; }
    public void setDefaultTitle(String title) { mDefaultTitle = title; }
    public void setLatestMsgText(String msg) { mLatestMsgText = msg; }
    public void setLatestMsgTime(Date latestDate) { mLatestMsgTime = latestDate; }
    /**
     * Stores the caller's list by reference, so later changes to it affect the room directly.
     */
    public synchronized void setMemberArray(ArrayList<Person> members) { mMembers = members; }
    public void setNewRoom(boolean isNewRoom) { mIsNewRoom = isNewRoom; }
    public void setSavedMsg(byte[] savedMsgBytes) { mSavedMsgBytes = savedMsgBytes; }
    /**
     * A null message clears the stored bytes, and getSavedMsgText then returns null.
     */
    public void setSavedMsgText(String savedMsg) {
        if (savedMsg == null) {
            mSavedMsgBytes = null; 
        } else {
            mSavedMsgBytes = savedMsg.getBytes();
        }
    }
}
