/*
 * Holds one call-history entry: the other party, how the session was carried, direction, an
 * outcome code, and start time with duration. For external SIP leg sessions whose display name is
 * just the username, the display name is replaced by the hyphen-formatted number. This happens at
 * construction and again in getDispname, so later setter changes are covered. equalType decides
 * whether two entries share party, missed state and a compatible domain, and copyTo clones every
 * field into another instance through its setters.
 */
package com.melridex.synapse.TabRecents;

import com.melridex.synapse.Utilities.SynapseUtils;

import java.io.Serializable;

public class Recent implements Serializable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Outcome codes stored in mDescType. Only DESC_TYPE_MISSED gets special handling here, through
	 * isMissed.
	 */
	public static final int DESC_TYPE_MISSED = 1;
	public static final int DESC_TYPE_DECLINED = 2;
	public static final int DESC_TYPE_CANCELED = 3;
	public static final int DESC_TYPE_CANCELED_DURING_CALL = 4;
	public static final int DESC_TYPE_BUSY = 5;
	public static final int DESC_TYPE_TIMED_OUT = 6;
	public static final int DESC_TYPE_CALL_TRANSFERING = 7;
	public static final int DESC_TYPE_CALL_TRANSFERED = 8;
	public static final int DESC_TYPE_CALL_MOBILE_TRANSFER = 9;
	public static final int DESC_TYPE_SAFE_NUMBER_CALL = 10;
	public static final int DESC_TYPE_NULL = -1;
	public static final int DESC_TYPE_NORMAL = 0;
	public static final int SESSION_TYPE_VOICE_SYNAPSE = 0;
	public static final int SESSION_TYPE_VOICE_EXTSIPLEG = 1;
	public static final int SESSION_TYPE_VOICE_EXTSIPFEXT = 2;

	private int mID;
	private String mUsername;
	private String mDispname;
	private String mDomain;
	private int mPort;
	private String mEmail;
	private int mSessionType; // See SESSION_TYPE_xxx above
	/**
	 * Starts at -1, but the constructor always overwrites it with contID.
	 */
	private long mContactID = -1;
	private boolean mIsIncoming;
	private int mDescType;
	private boolean mIsConfirmed;
	/**
	 * Start time in whole seconds, held in an int.
	 */
	private int mStartTsInSec;
	private int mDuration;
	
	public Recent( final int uid, final String username, final String dispname, final String domain,
			final int port, final String email, final int sessionType, long contID, final boolean isIncoming,
			final int descType, final boolean isConfirmed, final int	startTsInSec, final int duration ) {
		mID = uid;
		mUsername = username;
		mDispname = dispname;

		// Both names must be non-null before they are compared. For example, username and dispname
		// both "0212345678" on an EXTSIPLEG session yields the insertHyphen form, while a distinct
		// display name is kept.
		if ( mUsername != null && mDispname != null ) {
			if (
				sessionType == SESSION_TYPE_VOICE_EXTSIPLEG &&
				mDispname.equals( mUsername )
			)
				mDispname = SynapseUtils.PhoneNumber.insertHyphen( mUsername );
		}

		mDomain = domain;
		mPort = port;
		mEmail = email;
		mSessionType = sessionType;
		mContactID = contID;
		mIsIncoming = isIncoming;
		mDescType = descType;
		mIsConfirmed = isConfirmed;
		mStartTsInSec = startTsInSec;
		mDuration = duration;
	}

	private boolean isDomainEqual( final String domain ) {
		// A missing or empty domain on either side counts as a match, so only two non-empty,
		// differing domains make this false.
		return mDomain == null || mDomain.length() <= 0 || domain == null || domain.length() <= 0 ? true : mDomain.equals( domain );
	}
	
	/**
	 * Copies raw field values, so the display name is copied as stored, possibly already
	 * hyphenated.
	 */
	public void copyTo( Recent r ) {
		r.setID( mID );
		r.setUsername( mUsername );
		r.setDispname( mDispname );
		r.setDomain( mDomain );
		r.setPort( mPort );
		r.setEmail( mEmail );
		r.setSessionType( mSessionType );
		r.setContactID( mContactID );
		r.setIncoming( mIsIncoming );
		r.setDescType( mDescType );
		r.setConfirmed( mIsConfirmed );
		r.setStartTsInSec( mStartTsInSec );
		r.setDuration( mDuration );
	}
	
	/**
	 * r must be non-null. Usernames compare null-safely, and two entries match only if both or
	 * neither are missed calls.
	 */
	public boolean equalType( final Recent r ) {
		return ( mUsername == null ? r.getUsername() == null : mUsername.equals( r.getUsername()) ) &&
				isMissed() == r.isMissed() &&
				isDomainEqual( r.getDomain() );
	}
	
	public long getContactID() {
		return mContactID;
	}
	
	public int getDescType() {
		return mDescType;
	}
	
	public String getDispname() {
		// Repeats the constructor's rule because setUsername, setDispname or setSessionType may
		// have changed the fields since. The result is written back into mDispname.
		if ( mUsername != null && mDispname != null ) {
			if ( mSessionType == SESSION_TYPE_VOICE_EXTSIPLEG && mDispname.equals( mUsername ) )
				mDispname = SynapseUtils.PhoneNumber.insertHyphen( mUsername );
		}
		return mDispname;
	}

	public String getDomain() {
		return mDomain;
	}

	public int getDuration() {
		return mDuration;
	}
	
	public String getEmail() {
		return mEmail;
	}

	public int getID() {
		return mID;
	}

	public int getPort() {
		return mPort;
	}

	public int getSessionType() {
		if(mUsername!=null){
			if(mSessionType == SESSION_TYPE_VOICE_EXTSIPLEG) {
				return SESSION_TYPE_VOICE_EXTSIPLEG;
			}
		}
		return mSessionType;
	}
	
	public int getStartTsInSec() {
		return mStartTsInSec;
	}
	
	public String getUsername() {
		return mUsername;
	}

	public boolean isConfirmed() {
		return mIsConfirmed;
	}

	public boolean isIncoming() {
		return mIsIncoming;
	}
	
	public boolean isMissed() {
		return mDescType == Recent.DESC_TYPE_MISSED;
	}

	public void setConfirmed( final boolean flag ) {
		mIsConfirmed = flag;
	}

	public void setContactID( final long contID ) {
		mContactID = contID;
	}
	
	public void setDescType( int type ) {
		mDescType = type;
	}

	public void setDispname( String s ) {
		mDispname = s;
	}

	public void setDomain( String s ) {
		mDomain = s;
	}

	public void setDuration( int dur ) {
		mDuration = dur;
	}
	
	public void setEmail( String s ) {
		mEmail = s;
	}
	
	public void setID( final int id ) {
		mID = id;
	}

	public void setIncoming( final boolean flag ) {
		mIsIncoming = flag;
	}
	
	public void setPort( int port ) {
		mPort = port;
	}
	
	public void setSessionType( int t ) {
		mSessionType = t;
	}
	
	public void setStartTsInSec( final int ts ) {
		mStartTsInSec = ts;
	}

	public void setUsername( String s ) {
		mUsername = s;
	}
}
