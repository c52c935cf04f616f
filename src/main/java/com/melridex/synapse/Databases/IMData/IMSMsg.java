/*
 * Holds one message-like record as plain fields: writer, index, start and end times, a free-form
 * string type, title, content, three DA-prefixed strings, confirmed and deleting flags, and a TID.
 * Each method only reads or writes a single field, with no validation or synchronization.
 */
package com.melridex.synapse.Databases.IMData;

import com.melridex.synapse.Databases.Contact.Person;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings("serial")
public class IMSMsg implements Serializable {
    protected static final long serialVersionUID = 1L;
    
    private Person mWriter = null;
    /**
     * Defaults to 0, unlike IMMsg, whose index defaults to the negative INDEX_NOT_ASSIGNED
     * sentinel.
     */
    private int mIndex = 0;
    private Date mTime = null;
    private Date mEndTime = null;
    /**
     * Type is an arbitrary string rather than an enum, and it starts as "default" instead of null.
     */
    private String mType = "default";
    private String mTitle = null;
    private String mContent = null;
    private String mDAType = null;
    private String mDANote = null;
    private String mDAddr = null;
    private boolean mIsConfirmed = false;
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean mIsDeleting = false;
    /**
     * Defaults to -1, the same starting value IMMsg uses for its TID.
     */
    private long mTID = -1;
    
    public String getContent() { return mContent; }
    public String getDANote() { return mDANote; }
    public String getDAType() { return mDAType; }
    public String getDAddr() { return mDAddr; }
    public Date getEndTime() { return mEndTime; }
    public int getIndex() { return mIndex; }
    public long getTID() { return mTID; }
    public Date getTime() { return mTime; }
    public String getTitle() { return mTitle; }
    public String getType() { return mType; }
    public Person getWriter() { return mWriter; }
    public boolean isConfirmed() { return mIsConfirmed; }
    public boolean isDeleting() { return mIsDeleting; }
    
    public void setConfirmed(boolean confirmed) { mIsConfirmed = confirmed; }
    public void setContent(String content) { mContent = content; }
    public void setDANote(String note) { mDANote = note; }
    public void setDAType(String type) { mDAType = type; }
    public void setDAddr(String addr) { mDAddr = addr; }
    public void setDeleting(boolean isDeleting) { mIsDeleting = isDeleting; }
    public void setEndTime(Date time) { mEndTime = time; }
    public void setIndex(int index) { mIndex = index; }
    public void setTID(long tid) { mTID = tid; }
    public void setTime(Date time) { mTime = time; }
    public void setTitle(String str) { mTitle = str; }
    public void setType(String type) { mType = type; }
    public void setWriter(Person person) { mWriter = person; }
}
