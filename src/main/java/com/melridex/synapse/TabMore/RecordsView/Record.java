/*
 * Holds one recording's metadata: the remote party's username, domain and port, a type tag, a
 * linked contact ID, the file path, the start time and the duration. The constructor sets every
 * field, and afterwards only the ID and contact ID can be changed.
 */
package com.melridex.synapse.TabMore.RecordsView;

public class Record {
	
	// Definitions
	public final static String TYPE_NORMAL_VOICE = "voice"; // voice
	/**
	 * Type tags are compared by string equality; the list adapter resolves contacts differently
	 * for normal and legacy voice and finds none for other types.
	 */
	public final static String TYPE_LEGACY_VOICE = "lvoic"; // legacy
	public final static String TYPE_VIDEO = "video";
	
		
	private int mID;
	private String mUsername;
	private String mDomain;  
	private int mPort;  
	private String mType; 
	/**
	 * The list adapter treats a negative value as no stored contact.
	 */
	private long mContactID; 
	private String mFilePathName;
	
	// seconds since 1970/1/1
	private int mStartTsInSec; 
	
	// seconds
	private int mDuration;

	public Record(int id, String username, String domain, int port, String type, long contactID, String filePathName, int startTsInSec, int duration) {
		super();
		mID = id;
		mUsername = username;
		mDomain = domain;
		mPort = port;
		mType = type;
		mContactID = contactID;
		mFilePathName = filePathName;
		mStartTsInSec = startTsInSec;
		mDuration = duration;
	} 
	
	public long getContactID() {
		return mContactID;
	}

	public String getDomain() {
		return mDomain;
	}

	public int getDuration() {
		return mDuration;
	}

	public String getFilePathName() {
		return mFilePathName;
	}

	public int getID() {
		return mID;
	}

	public int getPort() {
		return mPort;
	}

	public int getStartTsInSec() {
		return mStartTsInSec;
	}

	public String getType() {
		return mType;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setContactID(long mContactID) {
		this.mContactID = mContactID;
	}
	public void setID(int mID) {
		this.mID = mID;
	}
	
}
