/*
 * Declares the Java face of a telephony, account and messaging engine in three parts. The first is
 * a set of code classes for results, states, reasons and media controls, and the second is a
 * Listener through which the engine reports asynchronous events. The third is the operations an
 * implementation must supply, grouped under MARK headings by prefix: spal for registration and
 * calls, uam for accounts and organisation data, im for messages, fm for file streams, me for
 * media, and nc. Many operations return a RetVal at once, while the Listener handed to init
 * receives Success and Failure callbacks named after them. Codes that cross this boundary as plain
 * ints can be mapped back to shared constant instances through each code class's fromInt, which
 * throws for any int it does not know.
 */
package com.melridex.snailphone;

import java.io.IOException;
import java.util.Vector;

public interface SnailPhoneEngine {
	// MARK: - Constants
	public final static String UAM_OBJ_STATUS_OFFLINE = "off";
	public final static String UAM_OBJ_STATUS_ONLINE = "on";

	/**
	 * Being a String, this value fits the controlType parameter of imControl, which takes control
	 * types as text rather than as one of the typed code classes below.
	 */
	public final static String IM_CONTROL_TYPE_RESOLVE_ZOMBIE_MSGS = "rzm";

	/**
	 * Queue ids are plain ints with no wrapper class. Only 0, 1 and 2 are named, while MAX_CNT is
	 * 5, so anything sized or bounded by MAX_CNT leaves room for ids 3 and 4 that have no constant
	 * here.
	 */
	public final static int    UAM_EVENT_QUEUE_ID_USER = 0;
	public final static int    UAM_EVENT_QUEUE_ID_ORG = 1;
	public final static int    UAM_EVENT_QUEUE_ID_CUSTOM = 2;
	public final static int    UAM_EVENT_QUEUE_ID_MAX_CNT = 5;

	// MARK: - ENUMS

	public class CallUpdateType {
	    /**
	     * Static initialisers run in textual order, so this list must be declared above the
	     * constants. If it were moved below them, the first constructor call would hit addElement
	     * on a null field, and loading the class would fail with ExceptionInInitializerError.
	     */
	    private static Vector<CallUpdateType> mValueList = new Vector<CallUpdateType>(); 

		/**
		 * Null is an ordinary named constant with value 0, not a Java null reference, so
		 * fromInt(0) returns this object.
		 */
		public static CallUpdateType Null = new CallUpdateType(0, "Null");
		public static CallUpdateType CallMuteOn = new CallUpdateType(1, "CallMuteOn");
		public static CallUpdateType CallMuteOff = new CallUpdateType(2, "CallMuteOff");
		public static CallUpdateType CallHoldInactive = new CallUpdateType(3, "CallHoldInactive");
		public static CallUpdateType CallHoldSendOnly = new CallUpdateType(4, "CallHoldSendOnly");
		public static CallUpdateType CallUnhold = new CallUpdateType(5, "CallUnhold");
		public static CallUpdateType CallMOH = new CallUpdateType(6, "CallMOH");

	    private final int mValue;
	    private final String mStringValue;

	    private CallUpdateType(int value, String stringValue) { 
	        this.mValue = value; 
	        this.mStringValue = stringValue;
	        // The constructor is private and is only called from the static field initialisers, so
	        // the list ends up holding exactly the declared constants, in declaration order.
	        mValueList.addElement(this);    
	    }
	       
	    /**
	     * The search is linear and returns the first constant whose value matches. For example,
	     * fromInt(5) compares against 0, 1, 2, 3 and 4 before returning CallUnhold, and fromInt(7)
	     * falls through to the exception. Calling a static method triggers class initialisation
	     * first, so the list is complete before the loop runs.
	     */
	    public static CallUpdateType fromInt(int id) {
	    	for(int index = 0; index<mValueList.size(); index++) {
	    		CallUpdateType value =  mValueList.elementAt(index);
	    		if(value.mValue == id) {
	    			return value;
	    		}
	    	}
	    	
	    	// RuntimeException is unchecked, so nothing forces callers to handle it. Code that
	    	// decodes ints arriving from callbacks, such as the updateType of callUpdateDone, has
	    	// to expect this exception for values with no constant.
	    	throw new RuntimeException("state not found [" + id + "]");
	    }
	        
	    /**
	     * Gives back the int that fromInt matches on, so value() and fromInt round-trip for every
	     * declared constant.
	     */
	    public int value() { 
	        return mValue; 
	    }

		/**
		 * The label comes from the constructor's second argument, not from the field name. The two
		 * happen to match for each constant in this class.
		 */
		@Override
		public String toString() {
			return this.mStringValue;
		}
	};
	
	/**
	 * Result codes returned by most engine operations and by several Listener callbacks. The
	 * constructor is private, so every RetVal in existence is one of the constants below, and
	 * identity comparison such as result == RetVal.OK works. Non-negative values are neutral
	 * outcomes, while failures are -1 or sit just above Integer.MIN_VALUE.
	 */
	public class RetVal {
	    private static Vector<RetVal> mValueList = new Vector<RetVal>(); 

		// MARK: neutral results
		public static RetVal OK = new RetVal(0, "OK");
		/**
		 * Every code from 0 to 5 counts as a non-failure for isFail, including ones such as
		 * SIDMismatched and EventNotProcessed, so a caller that needs exactly OK must compare
		 * against OK rather than rely on isFail.
		 */
		public static RetVal SIDMismatched = new RetVal(1, "SIDMismatched");
		public static RetVal EndOfStream = new RetVal(2, "EndOfStream");
		public static RetVal NoChanges = new RetVal(3, "NoChanges");
		public static RetVal EventProcessed = new RetVal(4, "EventProcessed");
		public static RetVal EventNotProcessed = new RetVal(5, "EventNotProcessed");

		// MARK: failures
		public static RetVal Fail = new RetVal(-1,"Fail");

		/**
		 * Failure values count up from Integer.MIN_VALUE. For example, FailForBusy is -2147483648
		 * + 9 = -2147483639. Offsets 10 to 15 have no constant, so fromInt(Integer.MIN_VALUE + 10)
		 * throws. Any new failure code must stay at or below -1 to be seen by isFail.
		 */
		public static RetVal FailInvalidObject = new RetVal(Integer.MIN_VALUE, "FailInvalidObject");						/* invalid object */
		public static RetVal FailOutOfMemory = new RetVal(Integer.MIN_VALUE+1, "FailOutOfMemory");						/* out of memory */
		public static RetVal FailInvalidSessionID = new RetVal(Integer.MIN_VALUE+2, "FailInvalidSessionID");				/* invalid session id */
		public static RetVal FailInappropriateState = new RetVal(Integer.MIN_VALUE+3, "FailInappropriateState");			/* inappropriate state */
		public static RetVal FailNotImplemented = new RetVal(Integer.MIN_VALUE+4, "FailNotImplemented");					/* not implemented  */
		public static RetVal FailNotSupported = new RetVal(Integer.MIN_VALUE+5, "FailNotSupported");						/* not supported */
		public static RetVal FailAborted = new RetVal(Integer.MIN_VALUE+6, "FailAborted");								/* operation aborted */
		public static RetVal FailNoConfigItem = new RetVal(Integer.MIN_VALUE+7, "FailNoConfigItem");						/* NO config. item */
		public static RetVal FailNoAuthInfo = new RetVal(Integer.MIN_VALUE+8, "FailNoAuthInfo");							/* NO authentication information */
		public static RetVal FailForBusy = new RetVal(Integer.MIN_VALUE+9, "FailForBusy");								/* retry needed for other busy low-level process */
		/**
		 * Offset 16 gives -2147483632 and offset 17 gives -2147483631, still far below -1, so
		 * isFail reports both as failures.
		 */
		public static RetVal FailUnauthorized = new RetVal(Integer.MIN_VALUE+16, "FailUnauthorized");					/* unauthorized object account */
		public static RetVal FailNoTargetUserAccount = new RetVal(Integer.MIN_VALUE+17, "FailNoTargetUserAccount");		/* no target user account */
		
	    /**
	     * mValue alone decides both the fromInt lookup and the isFail range check, while
	     * mStringValue is only used by toString.
	     */
	    private final int mValue;
	    private final String mStringValue;

	    private RetVal(int value, String stringValue) { 
	        this.mValue = value; 
	        this.mStringValue = stringValue;
	        mValueList.addElement(this);    
	    }
	       
	    /**
	     * This is the same linear search as the other code classes. fromInt(-1) returns Fail, and
	     * fromInt(6) throws, because no neutral code above 5 is declared.
	     */
	    public static RetVal fromInt(int id) {
	    	for(int index = 0; index<mValueList.size(); index++) {
	    		RetVal value =  mValueList.elementAt(index);
	    		if(value.mValue == id) {
	    			return value;
	    		}
	    	}
	    	
	    	throw new RuntimeException("state not found [" + id + "]");
	    }
	        
	    public int value() { 
	        return mValue; 
	    }
	    
	    /**
	     * Fail.value() is -1, so any value of -1 or below is a failure. FailForBusy (-2147483639)
	     * gives true, OK (0) gives false, and EndOfStream (2) gives false. The check relies on the
	     * ordering of values, so no listing of failure codes is needed.
	     */
	    public boolean isFail() {
	    	return mValue <= RetVal.Fail.value();
	    }

		@Override
		public String toString() {
			return this.mStringValue;
		}
	};

	/**
	 * A real Java enum, unlike the registry classes. id() is stored apart from ordinal(), so
	 * reordering the constants changes ordinal() but not id(). No fromInt exists here, so mapping
	 * an int back to a constant means looping over values() and comparing id().
	 */
	public enum AudioSystemType {
		AutoSel(0),
		Reserved1(1),		/* reserved */
		Reserved2(2),		/* reserved */
		Reserved3(3),		/* reserved */
		Reserved4(4),		/* reserved */
		Reserved5(5),		/* reserved */
		Reserved6(6),		/* reserved */
		AndroidJNI(7),
		OpenSLES(8),
		Dummy(9);

	    /**
	     * Set once by the constructor. Here it equals the ordinal, but only id() should be relied
	     * on when an int form is needed.
	     */
	    private final int id;

	    AudioSystemType(int id) {
	        this.id = id;
	    }

	    public int id() {
	        return id;
	    }
	}

	/**
	 * Wraps an int used as the handle in spal call methods. Unlike the code classes, the
	 * constructor is public, there is no registry, and equals is not overridden. Two SIDs built
	 * with new SID(4) are therefore different objects, and SIDs must be compared through value().
	 */
	public class SID {
		/**
		 * These three sentinels use negative values, so they can be told apart by value() from
		 * handles built elsewhere with non-negative ints. Comparing with == only matches these
		 * exact objects.
		 */
		public static SID Latest = new SID(-1);
		public static SID All = new SID(-2);
		public static SID Invalid = new SID(-3);
	
	    private final int mValue;
	
	    /**
	     * Any int is accepted, including the sentinel values. new SID(-3) has the same value() as
	     * Invalid, but it is not the same object.
	     */
	    public SID(int value) { 
	        this.mValue = value; 
	    }
	       
	    public int value() { 
	        return mValue; 
	    }
	};

	/**
	 * Constants for the state that spalGetCallState reports. Instances from fromInt are the
	 * registered constants, so == against CallState.Connected holds for them. The values run from
	 * 0 to 5 with no gaps.
	 */
	public class CallState {
	    private static Vector<CallState> mValueList = new Vector<CallState>(); 

		public static CallState Terminated = new CallState(0, "Terminated");
		public static CallState Terminating = new CallState(1, "Terminating");
		public static CallState InvitePrepared = new CallState(2, "InvitePrepared");
		public static CallState Inviting = new CallState(3, "Inviting");
		public static CallState Invited = new CallState(4, "Invited");
		public static CallState Connected = new CallState(5, "Connected");
	
	    private final int mValue;
	    private final String mStringValue;
	
	    /**
	     * Registration happens in declaration order, which here is also value order, so fromInt(0)
	     * matches on the first comparison and fromInt(5) on the sixth.
	     */
	    private CallState(int value, String stringValue) { 
	        this.mValue = value; 
	        this.mStringValue = stringValue;
	        mValueList.addElement(this);    
	    }
	       
	    public static CallState fromInt(int id) {
	    	for(int index = 0; index<mValueList.size(); index++) {
	    		CallState value =  mValueList.elementAt(index);
	    		if(value.mValue == id) {
	    			return value;
	    		}
	    	}
	    	
	    	throw new RuntimeException("state not found [" + id + "]");
	    }
	        
	    public int value() { 
	        return mValue; 
	    }

		@Override
		public String toString() {
			return this.mStringValue;
		}
	};

	/**
	 * Every configGet* and configSet* method, and configSave, takes one of these as its first
	 * argument. id() gives its int form: Main 0, Server 1, User 2.
	 */
	public enum ConfigType {
		Main(0),
		Server(1),
		User(2);
	
	    private final int id;

	    ConfigType(int id) {
	      this.id = id;
	    }
	    
	    public int id() {
	      return id;
	    }
	};

	/**
	 * Four broad error categories, 0 to 3. The Listener's failure callbacks carry errorType as a
	 * raw int, and ErrorType.fromInt turns such an int into one of these. An int outside 0 to 3
	 * makes fromInt throw RuntimeException rather than fall back to Unknown.
	 */
	public class ErrorType {
	    private static Vector<ErrorType> mValueList = new Vector<ErrorType>(); 

		/**
		 * The trailing comments give the meaning of each category. Only the int value takes part
		 * in lookups.
		 */
		public static ErrorType NoResponse = new ErrorType(0,"NoResponse");			/* network failure, no response, timeout */
		public static ErrorType Protocol = new ErrorType(1, "Protocol");			/* protocol related error */
		public static ErrorType Failure = new ErrorType(2, "Failure");				/* some operation failed */
		public static ErrorType Unknown = new ErrorType(3, "Unknown");				/* unknown error */
		
	    private final int mValue;
	    private final String mStringValue;

	    private ErrorType(int value, String stringValue) { 
	        this.mValue = value; 
	        this.mStringValue = stringValue;
	        mValueList.addElement(this);    
	    }
	       
	    public static ErrorType fromInt(int id) {
	    	for(int index = 0; index<mValueList.size(); index++) {
	    		ErrorType value =  mValueList.elementAt(index);
	    		if(value.mValue == id) {
	    			return value;
	    		}
	    	}
	    	
	    	throw new RuntimeException("state not found [" + id + "]");
	    }
	        
	    public int value() { 
	        return mValue; 
	    }

		@Override
		public String toString() {
			return this.mStringValue;
		}
	};
	
	/**
	 * Reason codes, 36 constants with values 0 to 35 and no gaps. Failure callbacks pass
	 * reasonType as a raw int, so ReasonType.fromInt(12) yields TimedOut, and fromInt(36) throws.
	 */
	public class ReasonType {
	    private static Vector<ReasonType> mValueList = new Vector<ReasonType>(); 

		public static ReasonType NetworkFailure = new ReasonType(0, "NetworkFailure");
		public static ReasonType Unauthorized = new ReasonType(1, "Unauthorized");
		public static ReasonType DuplicateAccount = new ReasonType(2, "DuplicateAccount");				/* duplicate user account */
		public static ReasonType Declined = new ReasonType(3, "Declined");
		public static ReasonType Busy = new ReasonType(4, "Busy");
		public static ReasonType RequestTerminated = new ReasonType(5, "RequestTerminated");
		public static ReasonType Redirect = new ReasonType(6, "Redirect");
		public static ReasonType TemporarilyNotAvailable = new ReasonType(7, "TemporarilyNotAvailable");
		public static ReasonType NotFound = new ReasonType(8, "NotFound");
		public static ReasonType DoNotDisturb = new ReasonType(9, "DoNotDisturb");
		public static ReasonType Media = new ReasonType(10, "Media");
		public static ReasonType Forbidden = new ReasonType(11, "Forbidden");
		public static ReasonType TimedOut = new ReasonType(12, "TimedOut");
		public static ReasonType Aborted = new ReasonType(13, "Aborted");
		public static ReasonType NoTargetUserAccount = new ReasonType(14, "NoTargetUserAccount");
		public static ReasonType UnknownOrgCode = new ReasonType(15, "UnknownOrgCode");
		public static ReasonType ObjectAccountFull = new ReasonType(16, "ObjectAccountFull");
		public static ReasonType ObjectErasingRemotely = new ReasonType(17, "ObjectErasingRemotely");
		public static ReasonType ObjectErasedRemotely = new ReasonType(18, "ObjectErasedRemotely");
		public static ReasonType NoParticipants = new ReasonType(19, "NoParticipants");
		public static ReasonType Incompatible = new ReasonType(20, "Incompatible");
		public static ReasonType SecurityEngineFailure = new ReasonType(21, "SecurityEngineFailure");
		public static ReasonType CertVerifyFailed = new ReasonType(22, "CertVerifyFailed");
		public static ReasonType InvalidSID = new ReasonType(23, "InvalidSID");
		/**
		 * Unknown is 24 here, while ErrorType.Unknown is 3. The two classes number their values
		 * independently, so an int must be decoded with the class it belongs to.
		 */
		public static ReasonType Unknown = new ReasonType(24, "Unknown");
		public static ReasonType AuthBlocked = new ReasonType(25, "AuthBlocked");
		public static ReasonType OrgBlocked = new ReasonType(26, "OrgBlocked");
		public static ReasonType IMBlocked = new ReasonType(27, "IMBlocked");
		public static ReasonType UnauthorizedWithAuthFlag = new ReasonType(28, "UnauthorizedWithAuthFlag");
		public static ReasonType DuplicatePassphrase = new ReasonType(29, "DuplicatePassphrase");
		public static ReasonType SipUnregistered = new ReasonType(30, "SipUnregistered");
		public static ReasonType BadRequest = new ReasonType(31, "BadRequest");
		public static ReasonType RequestPending = new ReasonType(32, "RequestPending");
		/**
		 * toString of this constant is "TemporalNotInterworking", which differs from the field
		 * name. Log text and field names do not always match, so search logs by the string
		 * argument.
		 */
		public static ReasonType TemporalNotInterwokring = new ReasonType(33, "TemporalNotInterworking");
		public static ReasonType MaxUnauthorized = new ReasonType(34, "MaxUnauthorized");
		public static ReasonType OrgLicenseExpired = new ReasonType(35, "OrgLicenseExpired"); 
		
	    private final int mValue;
	    private final String mStringValue;

	    /**
	     * The private constructor and registration work as in the other code classes. The list
	     * gains one entry per constant, 36 in all.
	     */
	    private ReasonType(int value, String stringValue) { 
	        this.mValue = value; 
	        this.mStringValue = stringValue;
	        mValueList.addElement(this);    
	    }
	       
	    public static ReasonType fromInt(int id) {
	    	for(int index = 0; index<mValueList.size(); index++) {
	    		ReasonType value =  mValueList.elementAt(index);
	    		if(value.mValue == id) {
	    			return value;
	    		}
	    	}
	    	
	    	throw new RuntimeException("state not found [" + id + "]");
	    }
	        
	    public int value() { 
	        return mValue; 
	    }

		@Override
		public String toString() {
			return this.mStringValue;
		}
	};

	/**
	 * Plain human-readable text, with no ints and no registry. The fields are static but not
	 * final. They share some names with ReasonType constants but not their text:
	 * ReasonDetails.OrgLicenseExpired is "License Expired", while
	 * ReasonType.OrgLicenseExpired.toString() is "OrgLicenseExpired". Compare them to incoming
	 * strings with equals.
	 */
	public class ReasonDetails {
		// MARK: Reason Details
		public static String AuthCodeNeeded = "Auth code needed";
		public static String AuthCodeExpire = "Auth code expire";
		public static String AuthCodeMismatch = "Auth code mismatch";
		public static String DeviceKeyMismatch = "Device key mismatch";
		public static String DeviceKeyCollision = "Device key collision";
		public static String ObjectAccountFull = "Object account full";
		public static String OrgLicenseExpired = "License Expired";
	}
	 
	 /**
	  * The type returned by spalGetRegisterState. Values 0 to 6 are registered in declaration
	  * order. Values 2, 3 and 4 are the in-between states that isProcessing picks out.
	  */
	 public class RegisterState {
	    private static Vector<RegisterState> mValueList = new Vector<RegisterState>(); 

		 public static RegisterState Unregistered = new RegisterState(0, "Unregistered");
		 public static RegisterState Registered = new RegisterState(1, "Registered");
		 public static RegisterState Registering = new RegisterState(2, "Registering");
		 public static RegisterState Refreshing = new RegisterState(3, "Refreshing");
		 public static RegisterState Unregistering = new RegisterState(4, "Unregistering");
		 public static RegisterState Failure = new RegisterState(5, "Failure");
		 /**
		  * toString gives "Failure_No_Response", not the field name Failure_NoRes.
		  */
		 public static RegisterState Failure_NoRes = new RegisterState(6, "Failure_No_Response");
		
	    private final int mValue;
	    private final String mStringValue;

	    private RegisterState(int value, String stringValue) { 
	        this.mValue = value; 
	        this.mStringValue = stringValue;
	        mValueList.addElement(this);    
	    }
	       
	    /**
	     * As in the other code classes, an unknown id such as 7 throws RuntimeException rather
	     * than returning Unregistered or Failure.
	     */
	    public static RegisterState fromInt(int id) {
	    	for(int index = 0; index<mValueList.size(); index++) {
	    		RegisterState value =  mValueList.elementAt(index);
	    		if(value.mValue == id) {
	    			return value;
	    		}
	    	}
	    	
	    	throw new RuntimeException("state not found [" + id + "]");
	    }
	        
	    public int value() { 
	        return mValue; 
	    }
	    
		/**
		 * True only for values 2 to 4, which are Registering, Refreshing and Unregistering.
		 * Unregistered (0), Registered (1), Failure (5) and Failure_NoRes (6) give false. The
		 * check depends on those three keeping consecutive values, so a new transitional state
		 * must be numbered inside that range or the bounds changed.
		 */
		public boolean isProcessing() {
			return mValue >= Registering.value() && mValue <= Unregistering.value(); 
		}

		@Override
		public String toString() {
			return this.mStringValue;
		}
	 };

	/**
	 * Unlike most Listener arguments, this type is passed to mediaEngineStateChange as a typed
	 * constant rather than a raw int, so listener code receives it already decoded.
	 */
	public class MediaEngineState {
	    private static Vector<MediaEngineState> mValueList = new Vector<MediaEngineState>(); 

		/**
		 * Values 0 to 4 in declaration order.
		 */
		public static MediaEngineState Started = new MediaEngineState(0, "Started");
		public static MediaEngineState RefClockStarted = new MediaEngineState(1, "RefClockStarted");
		public static MediaEngineState Paused = new MediaEngineState(2, "Paused");
		public static MediaEngineState Stopped = new MediaEngineState(3, "Stopped");
		public static MediaEngineState MediaProxyReady = new MediaEngineState(4, "MediaProxyReady");
		
	    private final int mValue;
	    private final String mStringValue;

	    private MediaEngineState(int value, String stringValue) { 
	        this.mValue = value; 
	        this.mStringValue = stringValue;
	        mValueList.addElement(this);    
	    }
	       
	    public static MediaEngineState fromInt(int id) {
	    	for(int index = 0; index<mValueList.size(); index++) {
	    		MediaEngineState value =  mValueList.elementAt(index);
	    		if(value.mValue == id) {
	    			return value;
	    		}
	    	}
	    	
	    	throw new RuntimeException("state not found [" + id + "]");
	    }
	        
	    public int value() { 
	        return mValue; 
	    }

		@Override
		public String toString() {
			return this.mStringValue;
		}
	};
	
	/**
	 * Passed typed to the Listener's mediaEngineFailure. Only values 0 and 1 exist, so fromInt(2)
	 * throws.
	 */
	public class MediaEngineFailureType {
	    private static Vector<MediaEngineFailureType> mValueList = new Vector<MediaEngineFailureType>(); 

		public static MediaEngineFailureType RTPRxTimeout = new MediaEngineFailureType(0, "RTPRxTimeout");
		public static MediaEngineFailureType Unexpected = new MediaEngineFailureType(1, "Unexpected");
		
	    private final int mValue;
	    private final String mStringValue;

	    private MediaEngineFailureType(int value, String stringValue) { 
	        this.mValue = value; 
	        this.mStringValue = stringValue;
	        mValueList.addElement(this);    
	    }
	       
	    public static MediaEngineFailureType fromInt(int id) {
	    	for(int index = 0; index<mValueList.size(); index++) {
	    		MediaEngineFailureType value =  mValueList.elementAt(index);
	    		if(value.mValue == id) {
	    			return value;
	    		}
	    	}
	    	
	    	throw new RuntimeException("state not found [" + id + "]");
	    }
	        
	    public int value() { 
	        return mValue; 
	    }

		@Override
		public String toString() {
			return this.mStringValue;
		}
	};
	
	/**
	 * Selects the media stream in mePutSendingRTPPacket, spalSetItfIPAddrForMedia,
	 * spalGetMediaConnectType and the spalMP methods. Callbacks such as callStreamUpdated and
	 * callMediaProxyPingAck carry streamType as an int, which fromInt turns back into one of these
	 * three.
	 */
	public class StreamType {
	    private static Vector<StreamType> mValueList = new Vector<StreamType>(); 

		public static StreamType AUDIO = new StreamType(0, "AUDIO");
		public static StreamType VIDEO = new StreamType(1, "VIDEO");
		public static StreamType OTHER = new StreamType(2, "OTHER");

	    private final int mValue;
	    private final String mStringValue;

	    private StreamType(int value, String stringValue) { 
	        this.mValue = value; 
	        this.mStringValue = stringValue;
	        mValueList.addElement(this);    
	    }
	       
	    public static StreamType fromInt(int id) {
	    	for(int index = 0; index<mValueList.size(); index++) {
	    		StreamType value =  mValueList.elementAt(index);
	    		if(value.mValue == id) {
	    			return value;
	    		}
	    	}
	    	
	    	throw new RuntimeException("state not found [" + id + "]");
	    }
	        
	    public int value() { 
	        return mValue; 
	    }

		@Override
		public String toString() {
			return this.mStringValue;
		}
	};
	
	/**
	 * The type returned per stream by spalGetMediaConnectType. The values run from 0 to 4 in
	 * declaration order.
	 */
	public class MediaConnectType {
	    private static Vector<MediaConnectType> mValueList = new Vector<MediaConnectType>(); 

		public static MediaConnectType NORMAL = new MediaConnectType(0, "NORMAL");
		public static MediaConnectType P2P_LAN = new MediaConnectType(1, "P2P_LAN");
		public static MediaConnectType P2P_WAN = new MediaConnectType(2, "P2P_WAN");
		public static MediaConnectType MEDIAPROXY = new MediaConnectType(3, "MEDIAPROXY");
		public static MediaConnectType CONFERENCE = new MediaConnectType(4, "CONFERENCE");
		
	    private final int mValue;
	    private final String mStringValue;

	    private MediaConnectType(int value, String stringValue) { 
	        this.mValue = value; 
	        this.mStringValue = stringValue;
	        mValueList.addElement(this);    
	    }
	       
	    public static MediaConnectType fromInt(int id) {
	    	for(int index = 0; index<mValueList.size(); index++) {
	    		MediaConnectType value =  mValueList.elementAt(index);
	    		if(value.mValue == id) {
	    			return value;
	    		}
	    	}
	    	
	    	throw new RuntimeException("state not found [" + id + "]");
	    }
	        
	    public int value() { 
	        return mValue; 
	    }

		@Override
		public String toString() {
			return this.mStringValue;
		}
	};
	
	/**
	 * Selects the action for meControl. Values are banded: 0 to 4 for session and recording, 1000s
	 * for audio processing settings, 1100s for wave dump flags, 1200s for audio devices and DTMF,
	 * 1300s for ringback and calibration, and 2000 and 9999 for testing. A new control should take
	 * a free value in its band, since fromInt matches on value alone.
	 */
	public class MediaEngineControlType {
	    private static Vector<MediaEngineControlType> mValueList = new Vector<MediaEngineControlType>(); 

		// MARK: session related
		public static MediaEngineControlType RunCallStreamSession = new MediaEngineControlType(0, "RunCallStreamSession");
		public static MediaEngineControlType StopCallStreamSession = new MediaEngineControlType(1, "StopCallStreamSession");
		public static MediaEngineControlType DestroyCallStreamSession = new MediaEngineControlType(2, "DestroyCallStreamSession");

		// MARK: audio session related
		public static MediaEngineControlType StartRecord = new MediaEngineControlType(3, "StartRecord");
		public static MediaEngineControlType StopRecord = new MediaEngineControlType(4, "StopRecord");
		
		// MARK: Audio Processing related
		public static MediaEngineControlType AudioEnableNS = new MediaEngineControlType(1000, "AudioEnableNS");
		public static MediaEngineControlType AudioEnableAEC = new MediaEngineControlType(1001, "AudioEnableAEC");
		public static MediaEngineControlType AudioSetAECFeedbackDelay = new MediaEngineControlType(1002, "AudioSetAECFeedbackDelay");
		public static MediaEngineControlType AudioSetAECDRCAmpLevel = new MediaEngineControlType(1003, "AudioSetAECDRCAmpLevel");
		public static MediaEngineControlType AudioSetAECMode = new MediaEngineControlType(1004, "AudioSetAECMode");
		public static MediaEngineControlType AudioEnablePLC = new MediaEngineControlType(1005, "AudioEnablePLC");
		public static MediaEngineControlType AudioEnableDRC = new MediaEngineControlType(1006, "AudioEnableDRC");
		public static MediaEngineControlType AudioSetDRCAmpLevel = new MediaEngineControlType(1007, "AudioSetDRCAmpLevel");
		public static MediaEngineControlType AudioSetDRCMasterVolume = new MediaEngineControlType(1008, "AudioSetDRCMasterVolume");
		/**
		 * Declared before the 1009 constant even though its value is higher. The list order
		 * follows declaration, not value, and fromInt matches by value, so lookups are unaffected.
		 */
		public static MediaEngineControlType AudioSetDRCInitialVolume = new MediaEngineControlType(1010, "AudioSetDRCInitialVolume");
		public static MediaEngineControlType AudioEnableWideVoice = new MediaEngineControlType(1009, "AudioEnableWideVoice");
		/**
		 * The label is "AudioEnableAdaptNsMode", and the next constant's label is
		 * "AudioNSSupMode". Neither label is spelled exactly like its field name.
		 */
		public static MediaEngineControlType AudioEnableAdaptNSMode = new MediaEngineControlType(1011, "AudioEnableAdaptNsMode");
		public static MediaEngineControlType AudioSetNSSupMode = new MediaEngineControlType(1012, "AudioNSSupMode");
		public static MediaEngineControlType AudioEnableTXDRC = new MediaEngineControlType(1013, "AudioEnableTXDRC");
		public static MediaEngineControlType AudioSetTXDRCAmpLevel = new MediaEngineControlType(1014, "AudioSetTXDRCAmpLevel");
		public static MediaEngineControlType AudioSetRenderVolume = new MediaEngineControlType(1015, "AudioSetRenderVolume");

		public static MediaEngineControlType AudioSetNSWaveDumpFlags = new MediaEngineControlType(1100, "AudioSetNSWaveDumpFlags");
		public static MediaEngineControlType AudioSetAECWaveDumpFlags = new MediaEngineControlType(1101, "AudioSetAECWaveDumpFlags");
		public static MediaEngineControlType AudioSetDRCWaveDumpFlags = new MediaEngineControlType(1102, "AudioSetDRCWaveDumpFlags");
		public static MediaEngineControlType AudioSetWideVoiceWaveDumpFlags = new MediaEngineControlType(1103, "AudioSetWideVoiceWaveDumpFlags");
		public static MediaEngineControlType AudioSetTXDRCWaveDumpFlags = new MediaEngineControlType(1104, "AudioSetTXDRCWaveDumpFlags");

		// MARK: Audio devices related
		public static MediaEngineControlType AudioResetJitterBuffer = new MediaEngineControlType(1200, "AudioResetJitterBuffer");
		public static MediaEngineControlType AudioMuteCapturer = new MediaEngineControlType(1201, "AudioMuteCapturer");
		public static MediaEngineControlType AudioResetCapturer = new MediaEngineControlType(1202, "AudioResetCapturer");
		public static MediaEngineControlType AudioMuteRenderer = new MediaEngineControlType(1203, "AudioMuteRenderer");
		public static MediaEngineControlType AudioResetRenderer = new MediaEngineControlType(1204, "AudioResetRenderer");
		public static MediaEngineControlType AudioSendDTMF = new MediaEngineControlType(1205, "AudioSendDTMF");
		public static MediaEngineControlType AudioPlayDTMF = new MediaEngineControlType(1206, "AudioPlayDTMF");
		public static MediaEngineControlType AudioMuteDTMFPlayerInputWave = new MediaEngineControlType(1207,"AudioMuteDTMFPlayerInputWave");
		public static MediaEngineControlType AudioSpeakerHackForGalaxyS = new MediaEngineControlType(1208, "AudioSpeakerPhoneForGalaxyS");
		public static MediaEngineControlType AudioMusicOnHold = new MediaEngineControlType(1209, "AudioMusicOnHold");
		/**
		 * No constant uses 1210, so fromInt(1210) throws RuntimeException.
		 */
		public static MediaEngineControlType AudioSetCapturerStreamType = new MediaEngineControlType(1211, "AudioSetCapturerStreamType");

		// MARK: Audio Algorithm
		public static MediaEngineControlType AudioStartLocalRingbackTone = new MediaEngineControlType(1300, "AudioStartLocalRingbackTone");
		public static MediaEngineControlType AudioStopRingbackTone = new MediaEngineControlType(1301, "AudioStopRingbackTone");
		public static MediaEngineControlType AudioStartAECCalibration = new MediaEngineControlType(1302, "AudioStartAECCalibration");
		public static MediaEngineControlType AudioFinishAECCalibration = new MediaEngineControlType(1303, "AudioFinishAECCalibration");

		// MARK: for testing
		public static MediaEngineControlType EnableRTPStreamOnlyMode = new MediaEngineControlType(2000, "EnableRTPStreamOnlyMode");

		/**
		 * Registered last of 43 constants, so fromInt(9999) makes all 43 comparisons before
		 * returning.
		 */
		public static MediaEngineControlType RunTestCase = new MediaEngineControlType(9999,  "RunTestCase");

	    private final int mValue;
	    private final String mStringValue;

	    private MediaEngineControlType(int value, String stringValue) { 
	        this.mValue = value; 
	        this.mStringValue = stringValue;
	        mValueList.addElement(this);    
	    }
	       
	    /**
	     * The linear search grows with the number of constants, 43 here. It runs once per call,
	     * with nothing cached between calls.
	     */
	    public static MediaEngineControlType fromInt(int id) {
	    	for(int index = 0; index<mValueList.size(); index++) {
	    		MediaEngineControlType value =  mValueList.elementAt(index);
	    		if(value.mValue == id) {
	    			return value;
	    		}
	    	}
	    	
	    	throw new RuntimeException("state not found [" + id + "]");
	    }
	        
	    public int value() { 
	        return mValue; 
	    }

		@Override
		public String toString() {
			return this.mStringValue;
		}
	};
 
	/**
	 * A real enum passed as the type argument of uamLogout. id() gives 0, 1 or 2 independently of
	 * ordinal(), though here they coincide.
	 */
	public enum LogoutType {
		RemoveAllAuthInfo(0),
		RemovePasswordOnly(1),
		PreserveAuthInfo(2);

	    private final int id;

	    LogoutType(int id) {
	      this.id = id;
	    }
	    
	    public int id() {
	      return id;
	    }
	};

	/**
	* 
	* These types are used for server queries at user and object account queries.
	*/
	public enum SearchType {
		/**
		 * Passed as the type argument of uamSearch. id() runs from 0 to 5, matching declaration
		 * order.
		 */
		Name(0),				/* query for user name information */
		EmailAddr(1),		/* query for user email information */
		ObjName(2),			/* query for object name information */
		Number(3),			/* query for phone number */
		Division(4),		/* query for organization division information */
		Duty(5);				/* query for name of duty */
		
	    private final int id;

	    SearchType(int id) {
	        this.id = id;
	    }

	    public int id() {
	        return id;
	    }
	}
	
	// MARK: - Listener Definition
	/**
	 * The listener interface for receiving the engine's asynchronous events. 
	 */
	public interface Listener 
	{
		/**
		 * The Listener is a plain interface with no default methods, so every implementation must
		 * define every callback below, even ones it ignores. This one reports a boolean result
		 * rather than a Success and Failure pair.
		 */
		public void setupNetAddrsChecked(SnailPhoneEngine engine, boolean result);

		/**
		 * Media engine callbacks identify the stream by an int channel and include an eventName
		 * string. State and failure arrive as typed constants, while statistics arrive as plain
		 * ints.
		 */
		public void mediaEngineStateChange(SnailPhoneEngine engine, String eventName, int channel, MediaEngineState type);
		public void mediaEngineFailure(SnailPhoneEngine engine, String eventName, int channel, MediaEngineFailureType failureType);
		public void mediaEngineStreamInfo(SnailPhoneEngine engine, String eventName, int channel, int ssoutCodec, int ssinCodec, String info);
		public void mediaEngineRxStatistics(SnailPhoneEngine engine, String eventName, int channel, int lostCounter, int lossRate, int size);
		public void mediaEngineReceivedRTPPacketPrepared(SnailPhoneEngine engine, String eventName, int channel, int bufSize, byte []buf);
		
		public void loginUserAccountSuccess(SnailPhoneEngine engine);
		/**
		 * The int errorType and reasonType can be decoded with ErrorType.fromInt and
		 * ReasonType.fromInt, and an int with no constant makes either one throw. reason,
		 * retryAfter, retryFor and extra come through as given, with no wrapper type.
		 */
		public void loginUserAccountFailure(SnailPhoneEngine engine, int errorType, int reasonType, int reason, int retryAfter, String retryFor, String extra);

		/**
		 * The Urgently variants have callback pairs of their own, separate from
		 * loginUserAccountSuccess and loginUserAccountFailure, so a listener must handle both
		 * pairs.
		 */
		public void loginUserAccountUrgentlySuccess(SnailPhoneEngine engine);
		public void loginUserAccountUrgentlyFailure(SnailPhoneEngine engine, int errorType, int reasonType, int reason, int retryAfter, String retryFor, String extra);

		public void logoutSuccess(SnailPhoneEngine engine);
		public void logoutFailure(SnailPhoneEngine engine, int errorType, int reasonType, String extra);

		public void logoutUrgentlySuccess(SnailPhoneEngine engine);
		public void logoutUrgentlyFailure(SnailPhoneEngine engine, int errorType, int reasonType, String extra);

		public void requestNewAuthCodeSuccess(SnailPhoneEngine engine, String id, String domain, String phone, int codeLength);
		public void requestNewAuthCodeFailure(SnailPhoneEngine engine, int errorType, int reasonType, String extra);

		public void requestNewAuthNumberSuccess(SnailPhoneEngine engine, String id, String domain, String phone);
		public void requestNewAuthNumberFailure(SnailPhoneEngine engine, int errorType, int reasonType, String extra);

		public void requestNewAuthNumberUrgentlySuccess(SnailPhoneEngine engine, String id, String domain, String phone);
		public void requestNewAuthNumberUrgentlyFailure(SnailPhoneEngine engine, int errorType, int reasonType, String extra);

		public void updateUserPassphraseUrgentlySuccess(SnailPhoneEngine engine);
		public void updateUserPassphraseUrgentlyFailure(SnailPhoneEngine engine, int errorType, int reasonType, String extra);

		/**
		 * The rid in these callbacks matches by name the rid argument of uamGetUserAccountInfo,
		 * and infoTypeFlag the request's reqTypeFlag. One request can lead to TargetDetermined
		 * followed by separate CNumbers, Profile, Photo or Objects callbacks, so results should be
		 * joined by rid.
		 */
		public void getUserAccountInfoTargetDetermined(SnailPhoneEngine engine, int infoTypeFlag, long rid, String id, String domain, int num_obj);
		public void getUserAccountInfoCNumbersSuccess(SnailPhoneEngine engine, int count, long rid, int num_info, byte []num_list);
		public void getUserAccountInfoProfileSuccess(SnailPhoneEngine engine, int count, long rid, int num_info, byte []user_profile);
		public void getUserAccountInfoPhotoSuccess(SnailPhoneEngine engine, int count, long rid, int num_info, byte []user_image, byte []user_image_thumb);
		public void getUserAccountInfoObjectsSuccess(SnailPhoneEngine engine, int count, long rid, int num_obj, byte []obj_list);
		public void getUserAccountInfoFailure(SnailPhoneEngine engine, int infoTypeFlag, long rid, int errorType, int reasonType, String extra);

		public void deleteUserAccountSuccess(SnailPhoneEngine engine);
		public void deleteUserAccountFailure(SnailPhoneEngine engine, int errorType, int reasonType, String extra);

		public void createUserAccountSuccess(SnailPhoneEngine engine);
		public void createUserAccountFailure(SnailPhoneEngine engine, int errorType, int reasonType, String extra);

		/**
		 * The status string here can be compared with UAM_OBJ_STATUS_ON and UAM_OBJ_STATUS_OFFLINE
		 * using equals.
		 */
		public void getUserAccountStatusSuccess(SnailPhoneEngine engine, long rid, String user_id, String domain, String status);
		public void getUserAccountStatusFailure(SnailPhoneEngine engine, long rid, String user_id, String domain, int errorType, int reasonType, String extra);
  
		/**
		 * Both callbacks carry the rid passed to uamAuthObjectAccountUrgently and
		 * uamLoginObjectAccount. The object login failure also returns several device fields, so a
		 * listener has all of them at hand when it handles the failure.
		 */
		public void authObjectAccountUrgentlySuccess(SnailPhoneEngine engine, long rid);
		public void authObjectAccountUrgentlyFailure(SnailPhoneEngine engine, long rid, int errorType, int reasonType, int reason, String retryFor, String extra);

		public void loginObjectAccountSuccess(SnailPhoneEngine engine, long rid);
		public void loginObjectAccountFailure(SnailPhoneEngine engine, long rid, int errorType, int reasonType, int reason, String uri, String objAppId, String deviceKey, String deviceModel, int emergencyAuth, String extra);

		/**
		 * expires is a plain int for registration and unregistration alike. Its unit is not given
		 * here.
		 */
		public void registerSuccess(SnailPhoneEngine engine, int expires);
		public void registerFailure(SnailPhoneEngine engine, int errorType, int reasonType, int reason, String extra);

		public void unregisterSuccess(SnailPhoneEngine engine, int expires);
		public void unregisterFailure(SnailPhoneEngine engine, int errorType, int reasonType, int reason, String extra);

		/**
		 * Unlike most callbacks, these return a RetVal, so each listener must choose a code, such
		 * as RetVal.OK or a failure constant, to hand back to the code that raised the event.
		 */
		public RetVal callInviting(SnailPhoneEngine engine, int callId, long rid, String target, int numStreamInfos);
		public RetVal callProceeding(SnailPhoneEngine engine, int callId, long rid, String target, int numStreamInfos, boolean peerSupportsReliableProvisional);
		public RetVal callRinging(SnailPhoneEngine engine, int callId, long rid, boolean readyToRing);
		public RetVal callInvited(SnailPhoneEngine engine, int callId, long rid, long prid, String fromUri, String toUri, int numStreamInfos);
		/**
		 * reason is a raw int with no decoding class named here, unlike errorType and reasonType
		 * in the failure callbacks.
		 */
		public void callInvitedDeclined(SnailPhoneEngine engine, int callId, int reason);
		public void callCancelled(SnailPhoneEngine engine, int callId);
		public RetVal callConnected(SnailPhoneEngine engine, int callId, long rid, long prid);
		public void callFailure(SnailPhoneEngine engine, int callId, int errorType, int reasonType, String extra); 
		public void callTerminating(SnailPhoneEngine engine, int callId);
		public void callTerminated(SnailPhoneEngine engine, int callId);
		public void callItfIPAddrForMediaNeeded(SnailPhoneEngine engine, int callId, int numAddrs);

		public RetVal callStreamPrepared(SnailPhoneEngine engine, int callId);
		public RetVal callUpdating(SnailPhoneEngine engine, int callId, long rid);
		public RetVal callUpdated(SnailPhoneEngine engine, int callId, long rid, int numStreamInfos);
		/**
		 * updateError and updateType arrive as ints. updateType can be turned back into the
		 * CallUpdateType passed to spalUpdateCall through CallUpdateType.fromInt, which throws for
		 * an unknown value.
		 */
		public void callUpdateReady(SnailPhoneEngine engine, int callId, int updateError, boolean silent);
		public void callUpdateDone(SnailPhoneEngine engine, int callId, int updateType, boolean succeed);
		/**
		 * streamType arrives as an int, and StreamType.fromInt maps it to AUDIO (0), VIDEO (1) or
		 * OTHER (2).
		 */
		public void callStreamUpdated(SnailPhoneEngine engine, int callId, int streamType, boolean activated);
		public void callUpdateFailure(SnailPhoneEngine engine, int callId, int updateError, boolean silent, int errorType, int reasonType, String extra);
		public void callMediaProxyPingAck(SnailPhoneEngine engine, int callId, int streamType, int code);

		/**
		 * The parameters mirror those of spalReferCall, which takes scheme, referTo, referExpire
		 * and referredBy in the same order.
		 */
		public void callReferRequested(SnailPhoneEngine engine, int callId, String scheme, String ref_to, int ref_expire, String requested_by);
		public void callReferAccepted(SnailPhoneEngine engine, int callId);
		public void callReferNotified(SnailPhoneEngine engine, int callId, int code);
		public void callReferFailure(SnailPhoneEngine engine, int callId, int errorType, int reasonType, String extra);
		public void callReleased(SnailPhoneEngine engine, int callId);

		public void callTextReceived(SnailPhoneEngine engine, int callId, String from, String to, int size, String msg);
		public void callMsgRequestAnswered(SnailPhoneEngine engine, int callId);
		public void callMsgRequestFailure(SnailPhoneEngine engine, int callId, int errorType, int reasonType, String extra);

		/**
		 * Messages outside a call arrive as a byte array, while callTextReceived delivers a
		 * String. The two paths need different decoding.
		 */
		public void otherTextReceived(SnailPhoneEngine engine, String from, String to, int size, byte []buf);
		public void otherMsgRequestAnswered(SnailPhoneEngine engine, int typeInfo, long token);
		public void otherMsgRequestFailure(SnailPhoneEngine engine, int typeInfo, long token, int errorType, int reasonType, String extra);

		public void setupNetAddrsSuccess(SnailPhoneEngine engine);
		public void setupNetAddrsFailure(SnailPhoneEngine engine);

		public void createObjectAccountSuccess(SnailPhoneEngine engine); 
		public void createObjectAccountFailure(SnailPhoneEngine engine, int errorType, int reasonType, String extra);

		public void updateObjectAccountInfoSuccess(SnailPhoneEngine engine); 
		public void updateObjectAccountInfoFailure(SnailPhoneEngine engine, int errorType, int reasonType, String extra);

		/**
		 * room_list is a raw byte array, and progress for the same rid may arrive through
		 * progressForRecvMyRoomsNParticipants before the final callback.
		 */
		public void getMyRoomsNParticipantsSuccess(SnailPhoneEngine engine, long rid, byte []room_list);
		public void getMyRoomsNParticipantsFailure(SnailPhoneEngine engine, long rid, int errorType, int reasonType, String extra);
  
		public void progressForRecvMyRoomsNParticipants(SnailPhoneEngine engine, long rid, long numTotalRooms, long numEstParticipants);

		/**
		 * The stream data callbacks share rid with uamGetAllStreamData and arrive once per data
		 * class. getAllStreamDataSuccess then closes the sequence with a moreStreams flag, and
		 * getAllStreamDataFailure ends it instead.
		 */
		public void getAllStreamDataUserProfile(SnailPhoneEngine engine, long rid, int classId, byte []stream);
		public void getAllStreamDataUserImage(SnailPhoneEngine engine, long rid, int deviceWidth, boolean is_thumb_requested, byte []user_image, byte []user_image_thumb); 
		public void getAllStreamDataObjects(SnailPhoneEngine engine, long rid, int classId, byte []stream);
		public void getAllStreamDataCNumbers(SnailPhoneEngine engine, long rid, int classId, byte []stream);
		public void getAllStreamDataNotiBoardInfo(SnailPhoneEngine engine, long rid, int classId, byte []stream);
		public void getAllStreamDataOrg(SnailPhoneEngine engine, long rid, int classId, byte []stream);
		public void getAllStreamDataExtSIPServerInfo(SnailPhoneEngine engine, long rid, int classId, byte []stream);

		public void getAllStreamDataDivTable(SnailPhoneEngine engine, long rid, int classId, byte []stream);
		public void getAllStreamDataRankTable(SnailPhoneEngine engine, long rid, int classId, byte []stream);
		public void getAllStreamDataOrgTable(SnailPhoneEngine engine, long rid, int classId, byte []stream);
		public void getAllStreamDataJGroupTable(SnailPhoneEngine engine, long rid, int classId, byte []stream);
		public void getAllStreamDataRootCNL(SnailPhoneEngine engine, long rid, int classId, byte []stream);
		public void getAllStreamDataRootJCNL(SnailPhoneEngine engine, long rid, int classId, byte []stream);
		public void getAllStreamDataPNumberList(SnailPhoneEngine engine, long rid, int classId, byte []stream);

		public void getAllStreamDataServerInfo(SnailPhoneEngine engine, long rid, int classId, byte []stream);
		/**
		 * This is the only stream data callback with an extra appStrId string, placed between
		 * classId and stream.
		 */
		public void getAllStreamDataAppSpec(SnailPhoneEngine engine, long rid, int classId, String appStrId, byte []stream); 

		public void getAllStreamDataSuccess(SnailPhoneEngine engine, long rid, boolean moreStreams);
		public void getAllStreamDataFailure(SnailPhoneEngine engine, long rid, int errorType, int reasonType, String extra);

		public void confirmMissedCallsSuccess(SnailPhoneEngine engine, long rid);
		public void confirmMissedCallsFailure(SnailPhoneEngine engine, long rid, int errorType, int reasonType, String extra);

		public void getMissedCallsSuccess(SnailPhoneEngine engine, long rid, byte []missed_calls);
		public void getMissedCallsFailure(SnailPhoneEngine engine, long rid, int errorType, int reasonType, String extra);

		public void deleteObjectAccountSuccess(SnailPhoneEngine engine);
		public void deleteObjectAccountFailure(SnailPhoneEngine engine, int errorType, int reasonType, String extra);

		/**
		 * Organisation table callbacks report failure as a single int result, not as an errorType
		 * and reasonType pair, so ErrorType.fromInt does not apply to them as it does elsewhere.
		 */
		public void getOrgDivisionAndRankTableSuccess(SnailPhoneEngine engine, int type, byte []divTable, int rankVersion, byte []rankTable);
		public void getOrgDivisionAndRankTableFailure(SnailPhoneEngine engine, int type, int result, String extra);
		public void getOrgTableSuccess(SnailPhoneEngine engine, int type, byte []orgTableStream);
		public void getOrgTableFailure(SnailPhoneEngine engine, int type, int result, String extra);
		public void getOrgJGroupTableSuccess(SnailPhoneEngine engine, int type, byte []jGroupTableStream);
		public void getOrgJGroupTableFailure(SnailPhoneEngine engine, int type, int result, String extra);
		/**
		 * fromIndex and listSize report which slice of a child list arrived, matching the from
		 * argument of uamGetOrgChildNodeList and uamGetOrgJGroupChildNodeList.
		 */
		public void getOrgChildNodeListSuccess(SnailPhoneEngine engine, long rid, int type, int result, int listSize, int fromIndex, byte []childUserNodeList);
		public void getOrgChildNodeListFailure(SnailPhoneEngine engine, long rid, int type, int result, int total_count, int from_index, String extra);
		public void getOrgJGroupChildNodeListSuccess(SnailPhoneEngine engine, long rid, int type, int result, int total_count, int from_index, byte []child_jgroup_node_list);
		public void getOrgJGroupChildNodeListFailure(SnailPhoneEngine engine, long rid, int type, int result, int total_count, int from_index, String extra);

		/**
		 * msgId and reqTokenFromCounterpart are returned for the rid given to imSendMsg.
		 * progressForSendMsg reports id and seq for the same rid.
		 */
		public void sendMsgSuccess(SnailPhoneEngine engine, long rid, int reqTokenFromCounterpart, long msgId);
		public void sendMsgFailure(SnailPhoneEngine engine, long rid, int errorType, int reasonType, String extra);
		public void getMsgsSuccess(SnailPhoneEngine engine, long rid, byte []msgs);
		public void getMsgsFailure(SnailPhoneEngine engine, long rid, int errorType, int reasonType, String extra);
		public void imControlFailure(SnailPhoneEngine engine, long rid, int errorType, int reasonType, String extra);
		public void imControlSuccess(SnailPhoneEngine engine, long rid);
		public void progressForSendMsg(SnailPhoneEngine engine, long rid, long id, long seq);
		public void progressForRecvMsgs(SnailPhoneEngine engine, long rid, long id, long seq);

		public void updateUserAccountInfoSuccess(SnailPhoneEngine engine);
		public void updateUserAccountInfoFailure(SnailPhoneEngine engine, int errorType, int reasonType, String extra);
		public void updateUserAccountTAFICSuccess(SnailPhoneEngine engine);
		public void updateUserAccountTAFICFailure(SnailPhoneEngine engine, int errorType, int reasonType, String extra);
		public void updateObjectCallForwardNumberSuccess(SnailPhoneEngine engine);
		public void updateObjectCallForwardNumberFailure(SnailPhoneEngine engine, int errorType, int reasonType, String extra);
		public void updateObjectBlockFlagsSuccess(SnailPhoneEngine engine);
		public void updateObjectBlockFlagsFailure(SnailPhoneEngine engine, int errorType, int reasonType, String extra);
		public void updateObjectRingToneSuccess(SnailPhoneEngine engine);
		public void updateObjectRingToneFailure(SnailPhoneEngine engine, int errorType, int reasonType, String extra);
		public void updateObjectDeclineMsgIdxSuccess(SnailPhoneEngine engine);
		public void updateObjectDeclineMsgIdxFailure(SnailPhoneEngine engine, int errorType, int reasonType, String extra);
		public void getAvailFileServerURISuccess(SnailPhoneEngine engine, long rid, String availURI);
		public void getAvailFileServerURIFailure(SnailPhoneEngine engine, long rid, int errorType, int reasonType, String extra);
		/**
		 * All download and upload callbacks are keyed by the streamId passed to fmDownloadStream
		 * or fmUploadStream, so a caller running several transfers at once tells them apart by
		 * that id.
		 */
		public void downloadStreamChunkPrepared(SnailPhoneEngine engine, long streamId, byte []chunk);
		public void downloadStreamReady(SnailPhoneEngine engine, long streamId, long contentLen);
		public void downloadStreamSuccess(SnailPhoneEngine engine, long streamId);
		public void downloadStreamFailure(SnailPhoneEngine engine, long streamId, int errorType, int reasonType, String extra);
		/**
		 * Here the chunk array is passed into the listener for the upload, the reverse of
		 * downloadStreamChunkPrepared, which hands a received chunk out.
		 */
		public void uploadStreamPrepareChunk(SnailPhoneEngine engine, long streamId, byte []chunk);
		public void uploadStreamReady(SnailPhoneEngine engine, long streamId);
		public void uploadStreamSuccess(SnailPhoneEngine engine, long streamId);
		public void uploadStreamFailure(SnailPhoneEngine engine, long streamId, int errorType, int reasonType, String extra);

		public void getObjectCallCtrlFlagsSuccess(SnailPhoneEngine engine, long rid, int object_call_ctrl_flags_full);
		public void getObjectCallCtrlFlagsFailure(SnailPhoneEngine engine, long rid, int errorType, int reasonType, String extra);
		public void updateObjectCallCtrlFlagsSuccess(SnailPhoneEngine engine, long rid);
		public void updateObjectCallCtrlFlagsFailure(SnailPhoneEngine engine, long rid, int errorType, int reasonType, String extra);

		/**
		 * These mirror the getUserAccountInfo callbacks: a TargetDetermined call, then per-kind
		 * Success callbacks with a count and rid, or a single Failure.
		 */
		public void getJContactInfoTargetDetermined(SnailPhoneEngine engine, int infoTypeFlag, long rid, String targetUID);
		public void getJContactInfoCNumbersSuccess(SnailPhoneEngine engine, int count, long rid, int numOfCnl, byte []jCNL);
		public void getJContactInfoProfileSuccess(SnailPhoneEngine engine, int count, long rid, int updateTime, byte []jProfile);
		public void getJContactInfoPhotoSuccess(SnailPhoneEngine engine, int count, long rid, int nameLen, byte []nameData, byte []photoData);
		public void getJContactInfoFailure(SnailPhoneEngine engine, int infoTypeFlag, long rid, int errorType, int reasonType, String extra);

		public void updateJContactInfoSuccess(SnailPhoneEngine engine);
		public void updateJContactInfoFailure(SnailPhoneEngine engine, int errorType, int reasonType, String extra);
		public void createJContactInfoSuccess(SnailPhoneEngine engine);
		public void createJContactInfoFailure(SnailPhoneEngine engine, int errorType, int reasonType, String extra);
		public void deleteJContactInfoSuccess(SnailPhoneEngine engine);
		public void deleteJContactInfoFailure(SnailPhoneEngine engine, int errorType, int reasonType, String extra);

		/**
		 * procType arrives as a plain int, not as the SearchType enum given to uamSearch, and
		 * SearchType has no fromInt.
		 */
		public void searchSuccess(SnailPhoneEngine engine, long rid, int procType, byte []info);
		public void searchFailure(SnailPhoneEngine engine, long rid, int procType, int errorType, int reasonType, String extra);

		public void getPrivInfoContSuccess(SnailPhoneEngine engine, long rid, byte []privInfoCont);
		public void getPrivInfoContFailure(SnailPhoneEngine engine, long rid, int errorType, int reasonType, String extra);
		public void getUAMRealmSuccess(SnailPhoneEngine engine, String uamRealm);
		public void getUAMRealmFailure(SnailPhoneEngine engine, int errorType, int reasonType, String extra);

		/**
		 * ncPrepareDiagResult returns a RetVal directly, and this pair reports its later outcome.
		 * The failure side carries only an int code.
		 */
		public void ncPrepareDiagResultSuccess(SnailPhoneEngine engine);
		public void ncPrepareDiagResultFailure(SnailPhoneEngine engine, int code);

		/**
		 * These key callbacks return a RetVal to the code that raised them. offset and length mark
		 * a slice of groupInfo in two of them, while ncCSKeyPreparedAndCRKeyNeeded passes
		 * groupInfo with no bounds.
		 */
		public RetVal ncCPSKeyPrepared(SnailPhoneEngine engine, int dkiType, byte []groupInfo, int offset, int length);
		public RetVal ncCRKeyPreparedAndCPSKeyNeeded(SnailPhoneEngine engine, int dkiType, byte []groupInfo, int offset, int length);
		public RetVal ncCSKeyPreparedAndCRKeyNeeded(SnailPhoneEngine engine, int dkiType, byte []groupInfo);
		public RetVal ncCSKeyNeeded(SnailPhoneEngine engine, int dkiType);
	};

	// MARK: - Public Interface
	abstract public RetVal init(Listener listener);
	/**
	 * init takes the Listener that all callbacks above go to and returns a RetVal, while readiness
	 * is queried on its own through isReady as a boolean.
	 */
	abstract public boolean isReady();
	abstract public void destroy();
	abstract public RetVal iterateProc();
	/**
	 * checkingMode is a raw int. The boolean setupNetAddrsChecked callback on the Listener shares
	 * the net address naming with this method.
	 */
	abstract public RetVal checkNetAddrsSetupStatus( int checkingMode );
	abstract public RetVal debugControl(long category, long code, long value);

	/**
	 * One entry point for every MediaEngineControlType. The two ints and the string are generic
	 * slots whose use depends on the chosen control, and the result comes back as a RetVal.
	 */
	abstract public RetVal meControl(MediaEngineControlType controlType, int parameter1, int parameter2, String additionalBuffer);
	abstract public long meGetCallRunningTime();
	/**
	 * Sending takes a StreamType and a byte array, and received packets come back through
	 * mediaEngineReceivedRTPPacketPrepared with an int channel.
	 */
	abstract public RetVal mePutSendingRTPPacket(StreamType streamType, byte []buf);
	/**
	 * vlc and videoRenderer are typed as Object, so the compiler checks nothing about them, and a
	 * wrong type can only be caught by the implementation at run time.
	 */
	abstract public void vlStart(Object vlc, Object videoRenderer, int preferredVideoHWAccel);
	abstract public void vlStop(); 

	abstract public RetVal resetTLSContext();
	abstract public RetVal setupNetAddrs();

	// MARK: dynamic s-boxes
	abstract public boolean isObjectAuthInfoNeeded();
	abstract public boolean isUserAuthInfoNeeded();
	/**
	 * This is the only method in the interface that declares a checked exception, so every caller
	 * must catch IOException or declare it.
	 */
	abstract public RetVal loadDynamicSBoxes(String sboxPath) throws IOException;

	abstract public RetVal loadSavedAuthInfo();
	abstract public RetVal removeAuthInfo(boolean removeAll);
	/**
	 * Setters return a RetVal, while getters return bare values. A getter's return type alone
	 * therefore cannot show whether a key was found. configSave takes the same ConfigType as the
	 * setters.
	 */
	abstract public RetVal configSetString(ConfigType configtype, String section, String key, String value);
	abstract public boolean configGetBoolean(ConfigType configtype, String section, String key);
	abstract public int configGetInt32(ConfigType configtype, String section, String key);
	/**
	 * Example: an unsigned 3000000000 comes back as -1294967296, and Integer.toUnsignedLong or a
	 * mask with 0xFFFFFFFFL restores 3000000000.
	 */
	abstract public int configGetUInt32(ConfigType configtype, String section, String key); // returns signed int with same bit contents of the unsigned int param
	abstract public String configGetString(ConfigType configtype, String section, String key);
	abstract public RetVal configSetBoolean(ConfigType configtype, String section, String key, boolean value);
	abstract public RetVal configSetInt32(ConfigType configtype, String section, String key, int value);
	abstract public RetVal configSetUInt32(ConfigType configtype, String section, String key, int value); // pass signed int with same bit contents of the original unsigned int
	/**
	 * For the 16-bit pair, only the low 16 bits carry the value, and masking with 0xFFFF keeps
	 * them, so 65535 stays 65535.
	 */
	abstract public RetVal configSetUInt16(ConfigType configtype, String section, String key, int value); // pass signed int with same bit contents of the original unsigned int
	abstract public int configGetUInt16(ConfigType configtype, String section, String key); // returns signed int with same bit contents of the unsigned int param
	abstract public RetVal configSave(ConfigType configtype);
	abstract public boolean checkUserPassword(String password);

	// MARK: SPAL
	abstract public RetVal spalReset();
	abstract public RetVal spalResetTransport();
	/**
	 * Registration requests return a RetVal at once, and registerSuccess or registerFailure later
	 * report the outcome. spalGetRegisterState can be polled, with RegisterState.isProcessing
	 * picking out the in-between states.
	 */
	abstract public RetVal spalRegister();
	abstract public RetVal spalRegisterRefresh();
	abstract public RetVal spalRegisterRefresh2(int expires);
	abstract public RetVal spalUnregister();
	abstract public RetVal spalKeepAlive();
	abstract public RegisterState spalGetRegisterState();
	/**
	 * Returns an SID rather than a RetVal. spalGetRetValForPrepareInvite is the method here that
	 * yields a RetVal for this step. The returned SID is what spalInvite and
	 * spalRemoveInvitePrepared take, and CallState includes an InvitePrepared value.
	 */
	abstract public SID spalPrepareInvite(String target, String displayName, int numStreams, String extra);
	abstract public RetVal spalGetRetValForPrepareInvite();
	abstract public RetVal spalRemoveInvitePrepared(SID sid);
	abstract public RetVal spalInvite(SID sid, SID relatedSid, boolean enableVideo);
	abstract public RetVal spalInviteWithReferredCall(SID sid, SID referredSid, SID referringSid, boolean enableVideo);
	abstract public RetVal spalAcceptCall(SID sid);
	abstract public RetVal spalCloseCall(SID sid);
	/**
	 * updateType is a CallUpdateType constant, and callUpdateDone later carries its value() as a
	 * plain int.
	 */
	abstract public RetVal spalUpdateCall(SID sid, CallUpdateType updateType);
	abstract public RetVal spalUpdateCallMOH(SID sid, String mediaName);
	abstract public RetVal spalReferCall(SID sid, String scheme, String referTo, int referExpire, String referredBy);
	abstract public RetVal spalReferCallWithReplaceCall(SID sid, SID replaceSid);
	abstract public RetVal spalSendDTMF(SID sid, int dtmfCode, int duration);
	abstract public RetVal spalSendTextInCall(SID sid, String text);
	abstract public RetVal spalSetItfIPAddrForMedia(SID sid, StreamType streamType, String ipAddr);
	/**
	 * Returns a typed CallState, so the result can be compared with == against the CallState
	 * constants when it is one of the registered instances.
	 */
	abstract public CallState spalGetCallState(SID sid);
	abstract public MediaConnectType spalGetMediaConnectType(SID sid, StreamType streamType);
	abstract public int spalGetNumOfCalls();
	abstract public int spalGetNumOfActiveCalls();
	/**
	 * Headers are addressed through a raw long msgHandle rather than an SID, so these two methods
	 * do not use the SID type.
	 */
	abstract public RetVal spalAddHeaderWithValueToMsg(long msgHandle, String header, String value);
	abstract public String spalGetValueWithHeaderFromMsg(long msgHandle, String header);
	abstract public RetVal spalMPDisconnectCtrlSession(SID sid, StreamType streamType);
	/**
	 * Each spalMP method takes an SID and a StreamType, and callMediaProxyPingAck reports back
	 * with a callId, an int streamType and a code.
	 */
	abstract public RetVal spalMPPing(SID sid, StreamType streamType, String addr, int port);
	abstract public RetVal spalMPRefresh(SID sid, StreamType streamType, int interval);
	abstract public RetVal spalMPUpdateMediaSocket(SID sid, StreamType streamType, String addr);

	// MARK: UAM
	abstract public RetVal uamReset();
	/**
	 * The outcome arrives through getUAMRealmSuccess, which carries the realm string, or through
	 * getUAMRealmFailure.
	 */
	abstract public RetVal uamGetUAMRealm(String user_name);
	abstract public RetVal uamCancelAll(int typeFlags, boolean disconnectSession);
	abstract public RetVal uamDisconnect(int typeFlags);

	abstract public RetVal uamCreateObjectAccount(String userId);
	abstract public RetVal uamUpdateObjectAccountInfo(String orgCode, String objName, String userEmail, String npa);
	abstract public RetVal uamDeleteObjectAccount(String orgCode, String objId);
	abstract public RetVal uamCreateUserAccount(String userId, String npa, String userEmail, String userName);
	abstract public RetVal uamDeleteUserAccount(String objId);
	abstract public RetVal uamUpdateUserAccountInfo(String userId, String userImagePath, byte []userImageThumb, byte []profileXmlDOMTree, byte []numberListXmlDOMTree, byte []extraBodyXmlDOMTree, int numberCount);
	/**
	 * The rid given here is echoed in every getUserAccountInfo callback, and reqTypeFlag
	 * corresponds to their infoTypeFlag. The photo and count arguments are plain ints with no unit
	 * stated here.
	 */
	abstract public RetVal uamGetUserAccountInfo(int reqTypeFlag, long rid, String objStrId, String userId, int photoNPixels, int photoWidthPixels, int photoHeightPixels, int maxCNumCount, int logicalClock);
	abstract public RetVal uamUpdateUserAccountTAFIC(int user_action_flags_from_ic, int dirty_check_flag);
	abstract public RetVal uamGetUserAccountStatus(int reqTypeFlag, long rid, String objStrId, String userId);
	abstract public RetVal uamSearch(int reqTypeFlag, long rid, SearchType type, String keyWordStr, int maxCNumCount);
	/**
	 * Eight String parameters follow one another, from orgCode to deviceModel. Java has no named
	 * arguments, so swapping two of them still compiles. The outcome comes back through
	 * loginObjectAccountSuccess or loginObjectAccountFailure with the same rid.
	 */
	abstract public RetVal uamLoginObjectAccount(long rid, boolean emergency_auth_forced, String orgCode, String objId, String objPw, String firmwareVersion, String firmwareBuild, String deviceNumber, String deviceKey, String deviceModel, boolean reset); 
	abstract public RetVal uamAuthObjectAccountUrgently(long rid, String orgCode, String objId, String hw_md5_sum, 
			String firmwareVersion, String firmwareBuild, String deviceModel);

	abstract public String uamCalculateAuthNumberDigest(String password, String authStr, String authSafeWord);

	/**
	 * The urgent and normal logins share one parameter list but report through different Listener
	 * pairs: loginUserAccountUrgentlySuccess/Failure and loginUserAccountSuccess/Failure.
	 */
	abstract public RetVal uamLoginUserAccountUrgently(String userId, String authNumber, String authSafeWord, boolean register_anyway);
	abstract public RetVal uamLoginUserAccount(String userId, String authNumber, String authSafeWord, boolean register_anyway);
	abstract public RetVal uamRequestNewAuthNumberUrgently();
	abstract public RetVal uamRequestNewAuthNumber(String userId);
	abstract public RetVal uamRequestNewAuthCode(String numOfDesiredNumbers);
	abstract public RetVal uamUpdateUserPassphraseUrgently(String newPassphrase);

	/**
	 * type is a LogoutType enum, while removeAuthInfo takes only a boolean. Each has its own way
	 * of choosing how much stored auth data to drop.
	 */
	abstract public RetVal uamLogout(LogoutType type, String authDigest);
	abstract public RetVal uamLogoutUrgently();

	abstract public RetVal uamGetOrgDivisionAndRankTable(int reqTypeFlags, int reqOrgVersion); 
	/**
	 * from selects the start of a slice, echoed back as fromIndex or from_index in the child node
	 * list callbacks. Paging through a large list means repeating the call with a larger from.
	 */
	abstract public RetVal uamGetOrgChildNodeList(long deviceTID, int orgId, int from);
	abstract public RetVal uamGetOrgTable(int reqTypeFlags);
	abstract public RetVal uamGetOrgJGroupTable(int reqTypeFlags); 
	abstract public RetVal uamGetOrgJGroupChildNodeList(long deviceTID, int orgId, int from);

	abstract public RetVal uamGetPrivInfoCont(int reqTypeFlags, long user_tid);

	// MARK: IM
	abstract public RetVal imReset();
	/**
	 * The message goes out as a raw byte array, and sendMsgSuccess reports back a long msgId for
	 * the same rid.
	 */
	abstract public RetVal imSendMsg(long rid, byte []msg);
	abstract public RetVal imGetMsgs(long rid);
	/**
	 * Control type and data are Strings, so IM_CONTROL_TYPE_RESOLVE_ZOMBIE_MSGS fits here without
	 * conversion, and results arrive through imControlSuccess or imControlFailure keyed by rid.
	 */
	abstract public RetVal imControl(long rid, String controlType, String controlData);
	abstract public RetVal imCancelAll(boolean disconnectSession);
	abstract public RetVal imDisconnect();

	abstract public RetVal uamGetMissedCalls(long rid);
	abstract public RetVal uamConfirmMissedCalls(long rid);

	/**
	 * lastVersionIDList is a raw byte array sent with the request, and the per-class
	 * getAllStreamData callbacks return data for the same rid.
	 */
	abstract public RetVal uamGetAllStreamData(int reqTypeFlags, long rid, byte []lastVersionIDList);

	abstract public RetVal getMyRoomsNParticipants(long rid);

	abstract public RetVal imGetAvailFileServerURI(long rid);

	// MARK: File transfer
	abstract public RetVal fmReset();
	/**
	 * offset is a long, so downloads can start beyond the 2 GiB an int could address. Chunks then
	 * arrive through downloadStreamChunkPrepared under the same streamId.
	 */
	abstract public RetVal fmDownloadStream(long streamId, String uri, long offset);
	/**
	 * contentLen is a long while chunkSize is an int, so the total size can exceed the int range
	 * but each chunk cannot.
	 */
	abstract public RetVal fmUploadStream(long streamId, String uri, long contentLen, int chunkSize);
	abstract public RetVal fmCancelAllDownStreams(boolean disconnectSession);
	abstract public RetVal fmCancelAllUpStreams(boolean disconnectSession);

	abstract public RetVal uamUpdateObjectCallForwardNumber(String numberStr);
	abstract public RetVal uamUpdateObjectBlockFlags(String objId, int value, String oTAHU, String oTAPW);
	abstract public RetVal uamUpdateObjectRingTone(String mediaName);
	abstract public RetVal uamUpdateObjectDeclineMsgIdx(int value);
	/**
	 * This request has the same shape as uamGetUserAccountInfo. The results come back through the
	 * getJContactInfo callbacks with the same rid.
	 */
	abstract public RetVal uamGetJContactInfo(int reqTypeFlags, long rid, String uid_str, int maxnCount, int photoNPixels, int photoWidthPixels, int photoHeightPixels);
	abstract public RetVal uamUpdateJContactInfo(String uid_str, byte []profileXmlDOMTree, byte []numberListXmlDOMTree, byte []photo, byte []photo_thumb, int contentIntegrityOfPhotoGiven);
	abstract public RetVal uamCreateJContactInfo(String uid_str, String fieldTAJUN, int fieldFlags, String numberListXmlDOMTree);
	abstract public RetVal uamDeleteJContactInfo(String uid_str);

	// MARK: NC
	abstract public byte[] ncLoadRootCACert();
	/**
	 * Named as the counterpart of ncLoadRootCACert, which returns the certificate bytes, while
	 * this method returns only a RetVal.
	 */
	abstract public RetVal ncReleaseRootCACert();
	/**
	 * Several nc methods return a plain int rather than a RetVal, so RetVal.isFail and fromInt do
	 * not apply to those results.
	 */
	abstract public int ncConnect(String uri);
	abstract public int ncBigFileInit(String path);
	abstract public int ncBigFileInitSuccess();
	abstract public int ncBigFileProgress(String path);
	abstract public byte[] ncGetRemoteEraseRes();
	abstract public int ncFinishRemoteErase();
	abstract public int ncEraseByForce();
	/**
	 * These methods return raw byte arrays and take levels and indexes as plain ints or shorts. No
	 * code class here wraps their values.
	 */
	abstract public byte[] ncGetMsgEncSKey(int level, short []secondIdxList);
	abstract public byte[] ncGetMsgDecKss(int level, int index);
	abstract public byte[] ncGetMsgEncHash(byte []data);
	abstract public byte[] ncGetMsgEncKss(int level, int index);
	abstract public RetVal ncInitMsgDec(int targetLevel, byte []index1, byte []index2, byte []index3, byte []msg_hash, int isCSPOnly);
	abstract public RetVal ncInitMsgEnc(byte msg_key[], int msg_key_len);
	abstract public void ncSetCSKey(byte []csKey);
	abstract public RetVal ncPrepareCSKey();
	/**
	 * The names pair with the Listener's key callbacks, such as ncCSKeyPreparedAndCRKeyNeeded and
	 * ncCRKeyPreparedAndCPSKeyNeeded. The setters return void, while the input-and-prepare methods
	 * return a RetVal.
	 */
	abstract public RetVal ncInputCSKeyAndPrepareCRKey(byte []csKey);
	abstract public void ncSetCRKey(byte []crKey);
	abstract public void ncSetCPSKey(byte []cpsKey);
	abstract public RetVal ncInputCPSKey(byte []cpsKey, int nMostImportant, int nTimeOutSecond);
	abstract public RetVal ncInputCRKeyAndPrepareCPSKey(byte []crKey, int nMostImportant, int nTimeOutSecond);
	abstract public int ncPrepareRemoteEraseRes(byte []msg);
	abstract public RetVal ncPrepareDiagResult();
	/**
	 * Each getter returns a raw byte array with no status code, unlike the RetVal-returning input
	 * methods above.
	 */
	abstract public byte[] ncGetCSKey();
	abstract public byte[] ncGetCRKey();
	abstract public byte[] ncGetCPSKey();
	abstract public int ncPrepareModuleInfo();
	abstract public String ncGetModuleKey();
	/**
	 * Module and firmware identifiers come back as long, level as int, and group as long. None of
	 * them is wrapped in a code class.
	 */
	abstract public long ncGetModuleIDBasic();
	abstract public long ncGetModuleIDHigh();
	abstract public long ncGetFwVersion();
	abstract public int ncGetLevel();
	abstract public long ncGetGroup();
	/**
	 * Plain boolean checks with no RetVal, so they report nothing beyond true or false.
	 */
	abstract public boolean ncIsKeyTableIntegritySuccess();
	abstract public boolean ncIsCSPIntegritySuccess();
	abstract public boolean ncIsCSPInstalled();
	abstract public boolean ncIsKeyTableInstalled();
	/**
	 * A single boolean switch that returns void, so this call reports no result code.
	 */
	abstract public void ncEnableRTPKeyCB(boolean enable);
}
