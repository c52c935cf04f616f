/*
 * Keeps the state of one audio call and links the call engine, the audio route manager, the
 * foreground service and one UI screen. The caller describes the peer with setPerson,
 * setSelectedCID and setIncomingCall, plus port, transport and prefix for outgoing calls. It then
 * calls ready(), which prepares the invite and posts the notification, and startUserInteraction(),
 * which attaches the screen's listeners and starts ringing or inviting. The constructor registers
 * this object for engine callbacks, and those whose session ID matches mSID update hold, timer and
 * failure state before being forwarded to the listeners attached under mListenerLock. Ending runs
 * terminating() and then terminated(), each guarded by a flag so repeats do nothing, and reports
 * both to the Listener; onCallReleased detaches everything, while side timers and threads refresh
 * and ping the media proxy, count running time, wait for registration and move the media socket
 * between WiFi and cellular.
 */
package com.melridex.synapse.MiscCallView;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.melridex.neutron.android.SystemInfo;
import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.snailphone.SnailPhoneEngine.CallState;
import com.melridex.snailphone.SnailPhoneEngine.CallUpdateType;
import com.melridex.snailphone.SnailPhoneEngine.ConfigType;
import com.melridex.snailphone.SnailPhoneEngine.ErrorType;
import com.melridex.snailphone.SnailPhoneEngine.MediaConnectType;
import com.melridex.snailphone.SnailPhoneEngine.MediaEngineControlType;
import com.melridex.snailphone.SnailPhoneEngine.MediaEngineFailureType;
import com.melridex.snailphone.SnailPhoneEngine.MediaEngineState;
import com.melridex.snailphone.SnailPhoneEngine.ReasonType;
import com.melridex.snailphone.SnailPhoneEngine.RegisterState;
import com.melridex.snailphone.SnailPhoneEngine.RetVal;
import com.melridex.snailphone.SnailPhoneEngine.SID;
import com.melridex.snailphone.SnailPhoneEngine.StreamType;
import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.DevContactsDBHelper;
import com.melridex.synapse.Databases.PersonDBAccessor;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.ImageUtils;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.io.Serializable;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.audio.AccountInfo;
import app.audio.AudioRoute;
import app.audio.AudioRouteManager;
import app.audio.BluetoothStateListener;
import app.audio.CallExceptionSoundListener;
import app.audio.CallSoundTask;
import app.audio.ListenerMarker;
import app.audio.SipController;
import app.audio.SnailPhoneManager;
import app.audio.StartRingtoneTask;
import app.audio.StartCallStreamTask;
import app.audio.StartRingbackToneTask;
import app.audio.StopCallStreamTask;

/**
 * Registers itself as engine and Bluetooth listener in the constructor and detaches in
 * onCallReleased; callbacks are filtered by mSID, so the instance follows one session at a time,
 * and startOutgoingCallWithReferredTarget can point it at a new outgoing session.
 */
public class CallContext implements Serializable, app.audio.CallListener, app.audio.MediaEngineListener,
        CallExceptionSoundListener, BluetoothStateListener {

    private static final long serialVersionUID = 1L;
    public static final String LOGTAG = "CallContext";

    public static final String RtpPayloadMimetypePCMU = "PCMU";                //  0
    public static final String RtpPayloadMimetypePCMA = "PCMA";                //  8
    public static final String RtpPayloadMimetypeG7221 = "G7221";
    public static final String RtpPayloadMimetypeAMRNB = "AMR";
    public static final String RtpPayloadMimetypeAMRWB = "AMR-WB";
    public static final String RtpPayloadMimetypeTINKLENB = "tkl-nb";
    public static final String RtpPayloadMimetypeTINKLEWB = "tkl-wb";
    public static final String RtpPayloadMimetypeG723 = "G723";                //  4
    public static final String RtpPayloadMimetypeG729 = "G729";                // 18
    public static final String RtpPayloadMimetypeOPUS = "OPUS";

    private static final int RtpPayloadNumberPCMU = 0;
    private static final int RtpPayloadNumberPCMA = 8;
    private static final int RtpPayloadNumberG7222 = 9;
    private static final int RtpPayloadNumberG723 = 4;
    private static final int RtpPayloadNumberG729 = 18;

    /**
     * Synapse calls invite with fallback on, while both external SIP kinds invite with fallback
     * off and get the "callee not exist" message on NotFound. startOutgoingCallWithReferredTarget
     * picks Synapse or ExtSIPLeg; ExtSIPFExt is reached in the shown code only through
     * setCallType.
     */
    public enum CallType {
        Synapse,
        ExtSIPLeg,
        ExtSIPFExt
    }

    /**
     * Receives the end of the call: onCallContextTerminating from terminating() with the running
     * seconds, then onCallContextTerminated from terminated(). Set through setListener and cleared
     * in onCallReleased.
     */
    public interface Listener {
        void onCallContextTerminating(CallContext callContext, int totalRunningTime);
        void onCallContextTerminated(CallContext callContext);
    }

    /**
     * Screen-side mirror of the engine callbacks, plus onCallRunning and onCallTimeStarted from
     * the running-time refresher. CallContext calls it only after a session ID match and while a
     * listener is attached; for the RetVal methods, no listener means RetVal.OK goes back to the
     * engine.
     */
    public interface CallListener {
        void onCallCancelled(SID sid);

        RetVal onCallConnected(SID sid, long calMsg, long audioSSRC);

        void onCallFailure(SID sid, ErrorType errType, ReasonType rt, String detail);

        RetVal onCallInviting(SID sid, long calMsg, String peerUserID, int serviceType);

        void onCallMediaProxyPingAck(SID sid, StreamType strType, int rtt);

        RetVal onCallProceeding(SID sid, long calMsg, String addr, int port, boolean ringbackToneAvail);

        void onCallReferAccepted(SID sid);

        void onCallReferFailure(SID sid, ErrorType errType, ReasonType rt, String det);

        void onCallReferNotified(SID sid, int sipStatus);

        void onCallReferRequested(SID sid, String extid, String domain, int port, String transport);

        void onCallReleased(SID sid);

        RetVal onCallRinging(SID sid, long calMsg, boolean ringbackToneAvail);

        void onCallRunning(SID sid, int hour, int minute, int second, String runningTime);

        RetVal onCallStreamPrepared(SID sid);

        void onCallStreamUpdated(SID sid, CallUpdateType calType, boolean incom);

        void onCallTerminated(SID sid);

        void onCallTerminating(SID sid);

        void onCallTimeStarted(SID sid);

        void onCallUpdateDone(SID sid, CallUpdateType calType, boolean incom);

        void onCallUpdateFailure(SID sid, CallUpdateType calType, boolean incom,
                                 ErrorType et, ReasonType rt, String details);

        void onCallUpdateReady(SID sid, CallUpdateType calType, boolean incom);

        RetVal onCallUpdated(SID sid, long msg, CallUpdateType calType);

        RetVal onCallUpdating(SID sid, long msg);
    }

    /**
     * Receives media engine events for the "Call" subject after this object has filtered and
     * processed them; MediaProxyReady state changes stay here and are not forwarded.
     */
    public interface MediaEngineListener extends ListenerMarker {
        void onMediaEngineFailure(String subject, SID sid, MediaEngineFailureType meFailureType);

        void onMediaEngineRxStatistics(String subject, SID sid, int totalCount, int lostCount, int discardedCount);

        void onMediaEngineStateChange(String subject, SID sid, MediaEngineState meState);
    }

    private Listener mListener = null;
    /**
     * Set by startUserInteraction and cleared by finishUserInteraction or onCallReleased; while
     * null, engine events are still processed here but nothing reaches a screen.
     */
    private CallListener mCallListener = null;
    private MediaEngineListener mMediaEngineListener = null;
    private BluetoothStateListener mBluetoothManagerListener = null;

    /**
     * mListenerLock guards the listener fields; mCallUpdateLock guards the hold flags and
     * serializes the call-update callbacks with holdCall, unholdCall and refreshCall. Where both
     * are taken, mCallUpdateLock comes first, and new code should keep that order.
     */
    private Object mListenerLock = new Object();
    private Object mCallUpdateLock = new Object();

    private TimerHandler mTimerHandler = new TimerHandler();

    private Context mContext;
    private SynapseService mMainService;
    private SnailPhoneManager mSPManager;
    private SipController mSPALHandler;
    private AudioRouteManager mAudioController;
    /**
     * True until the first startUserInteraction; later attaches only swap listeners and do not
     * start the call again.
     */
    private boolean mIsCallContextTheFirstStart;
    private Person mPerson = null;

    private String mSelectedCID = null;
    private boolean mIsIncomingCall;
    private int mToPort = 0;
    private String mToTransport = null;

    /**
     * Invalid until prepareOutgoingCall succeeds or setSID sets it; the callback filters compare
     * against its value().
     */
    private SnailPhoneEngine.SID mSID = SnailPhoneEngine.SID.Invalid;
    private long mStartTsInMillis;
    /**
     * Starts at 1, becomes 0 on connect and takes other values on the close and failure paths;
     * callers read it through getRecentDescType.
     */
    private int mRecentDescType;
    private boolean mIsRinging;
    /**
     * Non-null only while the first outgoing start waits for registration; terminating() kills and
     * clears it.
     */
    private RegisterChecker mRegisterChecker;
    private boolean mIsRegCheckFailed;
    /**
     * The switcher thread most recently created by changeNetworkForMediaSession; killed before a
     * new one is made, on a typed network change and in terminating().
     */
    private MediaSessionNetworkSwitcher mMediaSessionNetworkSwitcher;
    private boolean mIsTerminatedByHandover;
    /**
     * Set by onMediaEngineFailure for the Call subject; terminating() reads both to choose the
     * alert and to shorten the running time.
     */
    private boolean mIsMEFailed;
    private MediaEngineFailureType mMEFailureType;
    private boolean mIsFailure;
    /**
     * Set by refer closes and by closing an incoming call that is still connecting; only exposed
     * through isNotifDisabled.
     */
    private boolean mIsNotifDisabled;
    /**
     * True from a signalled holdCall until onCallUpdateReady or onCallUpdateFailure for the local
     * side clears it; while set, holdCall and unholdCall both refuse.
     */
    private boolean mIsOutHolding;
    private boolean mIsHoldingByInterrupt;
    /**
     * Follows the syn-hold-case header of the peer's last update, set in onCallUpdated.
     */
    private boolean mIsHoldedByInterrupt;
    private boolean mIsOutHolded;            // for Outgoing Call
    private boolean mIsIncHolded;            // for Incoming Call
    /**
     * Direction of the last switcher move: true after WiFi to cellular, false after a move back or
     * a typed network change. changeNetworkForMediaSession only runs when asked for the other
     * direction.
     */
    private boolean mIsWiFiToCellHandoverDone;

    /**
     * Running time in whole seconds: mBaseTime is the wall-clock second the current media run
     * started, mCurRunningTime the seconds since then, and mStartRunningTime the sum of earlier
     * runs, added when the media engine stops.
     */
    private int mBaseTime;
    private int mStartRunningTime;
    private int mCurRunningTime;

    private String mFailAlertTitle = null;
    private String mFailAlertMsg = null;

    /**
     * mCallEnded is set by terminated, failure and release. mEndCallSound decides whether
     * terminated() posts exception sound 3. mCallRunningDelayed makes the first media start wait
     * 800 ms and moves an outgoing call's speakerphone switch from onCallConnected to that start.
     */
    private boolean mCallEnded = false;
    private boolean mEndCallSound = true;
    private boolean mCallRunningDelayed = true;

    private Timer mCallEndByReferErrorTimer = null;

    private CallType mCallType = CallType.Synapse;
    private String mPrefix = "";

    /**
     * Payload details reported by onMediaEngineStreamInfo; until then they default to PCMU at
     * 8000.
     */
    private int mRtpPayloadNumber = 0;
    private String mRtpPayloadMimeType = RtpPayloadMimetypePCMU;
    private int mRtpPayloadClockRate = 8000;

    private Timer mActivateCellItfTimer = null;
    private ConnectivityManager mConnMan = null;

    /**
     * Static, so all instances share one slot; each start stops the previous timer first, which
     * keeps at most one refresher running across contexts.
     */
    private static Timer CallRunningTimeRefresher;

    /**
     * Filter settings for media proxy ping round trips, in the units of the ping ack's rtt: eight
     * samples seeded at 20; above 180 the media moves to cellular and below 80 it moves back. The
     * gap between the two thresholds keeps a value near one of them from flipping the network
     * every second.
     */
    private final int RTT_FILTER_SIZE = 8;
    private final float RTT_INIT_VALUE = 20.0f;
    private final float RTT_THRESHOLD_C2W = 80.0f;
    private final float RTT_THRESHOLD_W2C = 180.0f;

    /**
     * Ring buffer of the last eight RTT samples and their weights; mRTTIdx is the slot for the
     * next sample and mFilteredRTT keeps the last result for getFilteredRTT.
     */
    private float[] mRTTWFactor;
    private float[] mRTTArray;
    private int mRTTIdx;
    private float mFilteredRTT;
    private final int RTT_SAMPLE_DURATION = 1000;

    private float[] mRxRatioArray;
    private int mRxRatioIdx;
    private float mFilteredRxRatio;

    /**
     * Sent as the ping timeout and used in place of a negative rtt, so a lost ping enters the
     * filter as a 320 sample.
     */
    private final int AUDIO_MP_PING_TIMEOUT = 320;

    /**
     * Fixed in the constructor; handover is forced off when cellular is forced.
     */
    private final boolean mIsWiFiToCellHandoverEnabled;
    private final boolean mForceToUseCellular;
    private boolean mIsCallContextTerminatingProcessed;
    private boolean mIsCallContextTerminatedProcessed;
    /**
     * Set on Busy and timeout failures, so onCallTerminated skips terminated() and isTerminated()
     * stays false; onCallExceptionSoundStopped then finishes the context and clears it.
     */
    private boolean mIsCallContextTerminatedPended;
    private boolean mIsB2buaCallSupported;
    private boolean mIsRingbackToneEnabled;

    /**
     * Owns the two media proxy timers. onCallUpdateReady stops both before a re-negotiation,
     * onCallUpdateDone or MediaProxyReady start them again, and terminating() stops both. Each
     * start cancels a timer of the same kind still running, so repeated starts never leave two of
     * one kind.
     */
    public class TimerHandler {
        private Timer mAudioMediaProxyRefreshTimer = null;
        private Timer mAudioMediaProxyPingTimer = null;
        private int mAudioMediaProxyLifetime;

        public TimerHandler() {
        }

        public void stopAll() {
            stopAudioMPRefreshTimer();
            stopAudioMPPingTimer();
        }

        public void startAudioMPRefreshTimer() {
            if (null != mAudioMediaProxyRefreshTimer) {
                mAudioMediaProxyRefreshTimer.cancel();
                mAudioMediaProxyRefreshTimer.purge();
            }

            // The lifetime is read from the server config on every start, and the same number goes
            // out with each refresh.
            mAudioMediaProxyLifetime = mSPManager.config.getConfigInt32(ConfigType.Server,
                    "audio_mpserver", "lifetime.i32");

            mAudioMediaProxyRefreshTimer  = new Timer("CallContext - Timer for Refreshment of Audio Media Proxy");

            // refresh at 8/9 of the media proxy lifetime
            final int period = 8 * mAudioMediaProxyLifetime / 9;

            // The first run comes one period in, and every run renews the proxy before the
            // lifetime runs out; a lifetime of 900 gives 8 * 900 / 9 = 800 in integer math. A
            // lifetime below 2 gives a period of 0, which Timer.scheduleAtFixedRate rejects with
            // IllegalArgumentException.
            mAudioMediaProxyRefreshTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            Log.i(LOGTAG, "### MP Refresh ===> lifetime: " + mAudioMediaProxyLifetime);
                            // The session ID and lifetime are read once per run, and a null engine
                            // skips the refresh.
                            SID sid = mSID;
                            int lifetime = mAudioMediaProxyLifetime;
                            if (sid != null) {
                                SnailPhoneEngine engine = mSPALHandler.media.sipController.host.engine;
                                if (engine != null) {
                                    engine.spalMPRefresh(sid, StreamType.AUDIO, lifetime);
                                }
                            }
                        }
                    },
                    /* delay */ period,
                    /* period */ period);
        }

        /**
         * Pings the media proxy every 1000 ms starting at once, each with a 320 timeout; answers
         * arrive in onCallMediaProxyPingAck and feed the RTT filter, which every start resets.
         */
        public void startAudioMPPingTimer() {
            if (null != mAudioMediaProxyPingTimer) {
                mAudioMediaProxyPingTimer.cancel();
                mAudioMediaProxyPingTimer.purge();
            }

            initFilteredRTT();

            mAudioMediaProxyPingTimer  = new Timer("CallContext - Timer for Audio Media Proxy Ping");

            final int period = RTT_SAMPLE_DURATION;

            mAudioMediaProxyPingTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            // Pings only go out from the WiFi address; with no WiFi address the
                            // tick is skipped and no sample enters the filter.
                            String interfaceAddressForAudioStream = SynapseUtils.Network.getWiFiIPAddress();
                            if (null != interfaceAddressForAudioStream) {
                                Log.i(LOGTAG, "### MP Ping ===> interface address: " + interfaceAddressForAudioStream);
                                SID sid = mSID;
                                if (sid != null) {
                                    SnailPhoneEngine engine = mSPALHandler.media.sipController.host.engine;
                                    if (engine != null) {
                                        engine.spalMPPing(sid, StreamType.AUDIO, interfaceAddressForAudioStream, AUDIO_MP_PING_TIMEOUT);
                                    }
                                }
                            } else {
                                Log.i(LOGTAG, "### MP Ping ===> interface address: " + interfaceAddressForAudioStream);
                            }
                        }
                    },
                    /* delay */ 0,
                    /* period */ period);
        }

        /**
         * Both stop methods do nothing when no timer is set and null the field, so stopAll can run
         * from any state.
         */
        public void stopAudioMPRefreshTimer() {
            if (null != mAudioMediaProxyRefreshTimer) {
                mAudioMediaProxyRefreshTimer.cancel();
                mAudioMediaProxyRefreshTimer.purge();
                mAudioMediaProxyRefreshTimer = null;
            }
        }

        public void stopAudioMPPingTimer() {
            if (null != mAudioMediaProxyPingTimer) {
                mAudioMediaProxyPingTimer.cancel();
                mAudioMediaProxyPingTimer.purge();
                mAudioMediaProxyPingTimer = null;
            }
        }
    }

    /**
     * Used when an outgoing call is started before registration: polls the register state every 10
     * ms and sends the invite once registered. terminating() ends it through kill().
     */
    public class RegisterChecker extends Thread {
        private int mTimeout = 10000;
        private boolean mIsRunning = true;

        private RegisterChecker() {
            super();
        }

        /**
         * The timeout is in milliseconds and must be set before the thread starts, since run()
         * derives its try count from it.
         */
        public void start(int timeout) {
            mTimeout = timeout;
            super.start();
        }

        /**
         * Asks the loop to stop and blocks until the thread has exited, so after it returns no
         * invite from this thread is in progress.
         */
        public void kill() {
            mIsRunning = false;
            try {
                this.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            // Each try sleeps 10 ms, so a timeout of 20000 gives 2000 tries and a wait of about 20
            // s plus the time the state reads take.
            int maxTry = mTimeout / 10;
            int tryCount = 0;

            while (tryCount < maxTry && mIsRunning) {
                RegisterState regState = mSPManager.audioHelper.getRegisterState();
                if (regState == RegisterState.Registered) {
                    mIsRunning = false;
                    // A successful invite returns without marking failure; a failed invite breaks
                    // out to the failure tail below.
                    if (startOutgoingCall() == true) {
                        return;
                    } else {
                        break;
                    }
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    tryCount++;
                }
            }

            // Reached on timeout, on kill() and on a failed invite. The flag makes terminating()
            // choose the server-connection alert. The prepared invite is dropped, and the engine's
            // failed-call callbacks run terminating(), which tells the UI; the speakerphone path is
            // turned off.
            mIsRegCheckFailed = true;
            removePreparedOutgoingCall();
            mAudioController.postSpeakerphone(false);
            mIsRunning = false;
        }
    }

    /**
     * Moves the audio media socket between WiFi and the cellular interface, optionally
     * re-registers and refreshes the call, then runs one of two callbacks: positive on success,
     * negative when unavailable or killed. changeNetworkForMediaSession either starts it as a
     * thread or runs it on the caller's thread.
     */
    public class MediaSessionNetworkSwitcher extends Thread {
        private boolean mIsRunning = true;
        private int mSimState;
        private String mMobNetItfName;
        private int mAudioMPServerIPAddr;
        private boolean mIsWiFiToCell;
        private boolean mDoRegisterRefresh;
        private Runnable mPostProcPositive;
        private Runnable mPostProcNegative;

        /**
         * Takes the SIM state, the mobile interface name saved under generic_mob_net_itf_name and
         * the audio media proxy address as an int at construction, so isAvailable reflects the
         * moment the switch was requested.
         */
        public MediaSessionNetworkSwitcher(boolean isWiFiToCellular, boolean registerRefresh,
                                           Runnable posProc, Runnable negProc) {
            super();
            mIsWiFiToCell = isWiFiToCellular;
            mDoRegisterRefresh = registerRefresh;
            mPostProcPositive = posProc;
            mPostProcNegative = negProc;
            mSimState = SynapseUtils.Connectivity.getSimState(mContext);
            mMobNetItfName = mContext.getSharedPreferences("generic",
                    Context.MODE_PRIVATE).getString("generic_mob_net_itf_name", null);
            mAudioMPServerIPAddr = mSPManager.config.audioMpIpAddrInt;
        }

        /**
         * Needs a ready SIM, a non-empty interface name and a positive proxy address; with any of
         * them absent, run() only calls the negative callback.
         */
        public boolean isAvailable() {
            boolean isAvail = false;
            if (mSimState == TelephonyManager.SIM_STATE_READY) {
                if (mMobNetItfName != null && mMobNetItfName.length() > 0 && mAudioMPServerIPAddr > 0) {
                    isAvail = true;
                }
            }
            return isAvail;
        }

        /**
         * Stops the registration wait and joins; join on a thread that was never started, as after
         * a synchronous run(), returns at once.
         */
        public void kill() {
            mIsRunning = false;
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void run() {
            String localItfIPAddr = null;

            if (isAvailable() == true) {
                // A kill() before this point turns the run into just the negative callback.
                if (mIsRunning == false) {
                    if (mPostProcNegative != null) {
                        mPostProcNegative.run();
                    }
                    return;
                }

                if (mIsWiFiToCell) {
                    boolean rrthRes = true;
                    Log.i(LOGTAG, "[0] ConnectivityManager.requestRouteToHost 'TYPE_MOBILE_HIPRI' rrthRes=" + rrthRes);
                } else {
                    boolean rrthRes = true;
                    Log.i(LOGTAG, "[0] ConnectivityManager.requestRouteToHost 'TYPE_WIFI' rrthRes=" + rrthRes);
                }
                // Order: disconnect the audio media, record the new local address for the audio
                // stream, then rebind the socket to it. The address comes from the named mobile
                // interface for WiFi to cellular and from WiFi otherwise.
                mSPALHandler.media.disconnectMedia(mSID, StreamType.AUDIO);
                localItfIPAddr = (mIsWiFiToCell == true) ? SynapseUtils.Network.getNetItfIPAddrWithNetItfName(mMobNetItfName)
                        : SynapseUtils.Network.getWiFiIPAddress();
                mSPALHandler.setInterfaceAddress(mSID, StreamType.AUDIO, localItfIPAddr);
                mSPALHandler.media.updateMediaSocket(mSID, StreamType.AUDIO, localItfIPAddr);

                // Recorded before the registration wait, so a kill during that wait still leaves
                // the flag showing the socket has moved.
                mIsWiFiToCellHandoverDone = mIsWiFiToCell;

                // With register refresh, the transport is reset and registration redone, then the
                // loop polls every 200 ms with no time limit until registered or killed; a kill
                // runs the negative callback and returns.
                if (mDoRegisterRefresh) {
                    mSPALHandler.resetTransport();
                    mSPALHandler.register();

                    while (mSPALHandler.getRegisterState() != RegisterState.Registered) {
                        if (mIsRunning == false) {
                            if (mPostProcNegative != null) {
                                mPostProcNegative.run();
                            }
                            return;
                        }
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException ie) {
                        }
                    }

                    // After registration, a connected call gets a call update of type Null through
                    // refreshCall.
                    if (isConnected() == true) {
                        refreshCall();
                    }
                }

                // The positive callback runs on the switcher's thread (or the caller's, when run
                // synchronously) after the move and any re-registration.
                if (mPostProcPositive != null) {
                    mPostProcPositive.run();
                }

                Log.i(LOGTAG, "++ Media Session Handover - SUCCESS: " + (mIsWiFiToCell == true ? " WiFi->Cell" : "Cell->WiFi")
                        + " / localItfIPAddr = " + localItfIPAddr);
            } else {
                if (mPostProcNegative != null) {
                    mPostProcNegative.run();
                }

                Log.i(LOGTAG, "++ Media Session Handover - NOT AVAILABLE: simState = " + mSimState + " / mobNetItfName = " + mMobNetItfName
                        + " / audioMPServerIPAddr = " + mAudioMPServerIPAddr);
            }

            mIsRunning = false;
        }
    }

    /**
     * Only below API 23 and only one timer at a time: the task runs at once and then every 20 s
     * until stopActivatingCellularNetwork, which has the same API guard.
     */
    private void startActivatingCellularNetwork() {
        if (!SystemInfo.Version.sdkStrictlyBelow(23)) {
            return;
        }
        if (mActivateCellItfTimer != null) {
            return;
        }

        mActivateCellItfTimer = new Timer("CallContext - Timer for Activating Cellular Interface");

        final int period = 20000;

        mActivateCellItfTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        Log.i(LOGTAG, "--------------> START UsingNetworkFeature - ConnectivityManager.TYPE_MOBILE / enableHIPRI");
                    }
                },
                /* delay */ 0,
                /* period */ period);
    }

    private void stopActivatingCellularNetwork() {
        if (!SystemInfo.Version.sdkStrictlyBelow(23)) {
            return;
        }
        if (mActivateCellItfTimer != null) {
            mActivateCellItfTimer.cancel();
            mActivateCellItfTimer.purge();
            Log.i(LOGTAG, "--------------> STOP UsingNetworkFeature - ConnectivityManager.TYPE_MOBILE / enableHIPRI");
            mActivateCellItfTimer = null;
        }
    }

    /**
     * Seeds all three slots with 100, so the first filtered values lean toward full reception; the
     * first sample goes to slot 2. Called on each media engine Started for the Call subject.
     */
    private void initFilteredRxRatio() {

        mRxRatioArray = new float[3];
        mRxRatioArray[0] = 100.0f;
        mRxRatioArray[1] = 100.0f;
        mRxRatioArray[2] = 100.0f;

        mRxRatioIdx = 2;
        mFilteredRxRatio = 100.0f;
    }

    // weighted average of the last three rx ratios (0.5 / 0.3 / 0.2)
    private void calcFilteredRxRatio(float rxRatio) {

        mRxRatioArray[mRxRatioIdx] = rxRatio;
        // zidx and zzidx are the previous slot and the one before it, wrapping by +2 and +1: index
        // 2 uses 1 and 0, index 0 uses 2 and 1. First sample 90 after init: 90 * 0.5 + 100 * 0.3 +
        // 100 * 0.2 = 95.
        int zidx = mRxRatioIdx - 1;
        if (zidx < 0) {
            zidx = mRxRatioIdx + 2;
        }
        int zzidx = mRxRatioIdx - 2;
        if (zzidx < 0) {
            zzidx = mRxRatioIdx + 1;
        }

        mFilteredRxRatio = mRxRatioArray[mRxRatioIdx] * 0.5f + mRxRatioArray[zidx] * 0.3f + mRxRatioArray[zzidx] * 0.2f;

        mRxRatioIdx = (mRxRatioIdx + 1) % 3;
    }

    /**
     * Starts counting running time from now and, while connected, refreshes the notification and
     * the screen every second starting at once. Before that, it switches an outgoing call's
     * speakerphone on if that switch was delayed and tells the screen through onCallTimeStarted.
     */
    private void startCallRunningTimeRefresher() {

        mBaseTime = (int) (System.currentTimeMillis() / 1000);

        if (!mIsIncomingCall && mCallRunningDelayed) {
            mAudioController.postSpeakerphone(true);
        }

        synchronized (mListenerLock) {
            if (mCallListener != null) {
                mCallListener.onCallTimeStarted(mSID);
            }
        }

        // The refresher timer is static, so a previous start, here or in another context, may
        // still be running and is stopped first.
        stopCallRunningTimeRefresher();

        if (isConnected()) {
            CallRunningTimeRefresher = new Timer("CallContext - Call Running Time Refresher");

            final int period = 1000;

            CallRunningTimeRefresher.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            refreshRunningTime();
                        }
                    },
                    /* delay */ 0,
                    /* period */ period);
        } else {
            stopCallRunningTimeRefresher();
        }

        // Cleared after the first start, so later media starts run the refresher at once and
        // onCallConnected switches the speakerphone itself.
        mCallRunningDelayed = false;
    }

    public void stopCallRunningTimeRefresher() {

        if (CallRunningTimeRefresher != null) {
            Log.i(LOGTAG,"stopCallRunningTimeRefresher");
            CallRunningTimeRefresher.cancel();
            CallRunningTimeRefresher.purge();
            CallRunningTimeRefresher = null;
        }
    }

    /**
     * Takes the service and engine singletons, registers for engine and Bluetooth callbacks and
     * resets all call state; the connectivity manager is fetched only when some handover mode
     * needs it.
     */
    public CallContext(Context context, boolean isWiFiToCellularHandoverEnabled, boolean forceToUseCellular) {
        super();
        this.mContext = context;
        this.mMainService = SynapseService.getInstance();
        this.mSPManager = SnailPhoneManager.getInstance();
        this.mSPALHandler = mSPManager.audioHelper;
        this.mAudioController = mSPManager.callSession;

        mSPManager.engineListener.addListener(this);
        // Bluetooth has one state listener slot, so the newest context takes it over;
        // onCallReleased sets it back to null.
        mAudioController.bluetoothController.stateListener = this;

        mIsCallContextTheFirstStart = true;

        resetContext();

        // Forcing cellular turns automatic WiFi-to-cellular handover off, so the RTT filter never
        // moves the media on its own.
        mIsWiFiToCellHandoverEnabled = (forceToUseCellular == false) ? isWiFiToCellularHandoverEnabled : false;
        mForceToUseCellular = forceToUseCellular;
        mIsRingbackToneEnabled = true;

        if (mIsWiFiToCellHandoverEnabled || mForceToUseCellular) {
            mConnMan = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    /**
     * Stores the sample at mRTTIdx and sums weight i times the sample i steps back, wrapping by 8,
     * so the newest gets 8/36 and the oldest 1/36. From a fresh filter, three timeouts of 320 give
     * (320 * 8 + 20 * 28) / 36 = 86.7, then 145, then (320 * 21 + 20 * 15) / 36 = 195, above the
     * 180 threshold.
     */
    private float calcFilteredRTT(float rtt) {
        mRTTArray[mRTTIdx] = rtt;
        float result = 0.0f;

        for (int i = 0; i < RTT_FILTER_SIZE; i++) {
            int rttIdx = mRTTIdx - i;
            if (rttIdx < 0) {
                rttIdx += RTT_FILTER_SIZE;
            }
            result += mRTTWFactor[i] * mRTTArray[rttIdx];
        }

        mRTTIdx = (mRTTIdx + 1) % RTT_FILTER_SIZE;
        mFilteredRTT = result;

        return result;
    }

    private void initFilteredRTT() {
        mRTTWFactor = new float[RTT_FILTER_SIZE];
        mRTTArray = new float[RTT_FILTER_SIZE];

        // linearly decreasing weights, normalized to a sum of 1
        for (int i = 0; i < RTT_FILTER_SIZE; i++) {
            mRTTWFactor[i] = (float) (RTT_FILTER_SIZE - i);
        }
        float sum = 0.0f;
        for (int i = 0; i < RTT_FILTER_SIZE; i++) {
            sum += mRTTWFactor[i];
        }
        for (int i = 0; i < RTT_FILTER_SIZE; i++) {
            mRTTWFactor[i] /= sum;
        }

        for (int i = 0; i < RTT_FILTER_SIZE; i++) {
            mRTTArray[i] = RTT_INIT_VALUE;
        }

        // The index starts at the last slot, so the first sample lands in slot 7 and the next
        // index wraps to 0.
        mRTTIdx = RTT_FILTER_SIZE - 1;

        mFilteredRTT = 0.0f;
    }

    private void startCallEndByReferErrorTimer() {
        cancelCallEndByReferErrorTimer();

        mCallEndByReferErrorTimer = new Timer();
        mCallEndByReferErrorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                closeCallByRefer(false);
            }
        }, 5000);
    }

    /**
     * Does nothing when no timer is set; closeCallWithRecentDescType and onCallReferFailure call
     * it.
     */
    private void cancelCallEndByReferErrorTimer() {
        if (null != mCallEndByReferErrorTimer) {
            mCallEndByReferErrorTimer.cancel();
            mCallEndByReferErrorTimer.purge();
            mCallEndByReferErrorTimer = null;
        }
    }

    /**
     * Returns call state to a fresh outgoing start: Invalid session, new start timestamp,
     * outgoing, no hold, failure or handover flags, refresher stopped, both end-step flags
     * cleared. Listeners, person, CID, prefix, call type, payload info, the TimerHandler timers
     * and mCallRunningDelayed are left unchanged, which matters when a referred call reuses the
     * context.
     */
    private void resetContext() {
        mIsCallContextTerminatingProcessed = false;
        mIsCallContextTerminatedProcessed = false;
        mIsCallContextTerminatedPended = false;
        mSID = SID.Invalid;
        mStartTsInMillis = SynapseUtils.getCurrentTimestampInMillis();
        mRecentDescType = 1;
        mIsIncomingCall = false;
        mIsRinging = false;
        mRegisterChecker = null;
        mIsRegCheckFailed = false;
        mMediaSessionNetworkSwitcher = null;
        mIsTerminatedByHandover = false;
        mIsMEFailed = false;
        mMEFailureType = MediaEngineFailureType.Unexpected;
        mIsFailure = false;
        mIsNotifDisabled = false;
        synchronized (mCallUpdateLock) {
            mIsOutHolded = false;
            mIsIncHolded = false;
            mIsOutHolding = false;
            mIsHoldingByInterrupt = false;
            mIsHoldedByInterrupt = false;
        }
        mIsWiFiToCellHandoverDone = false;

        stopCallRunningTimeRefresher();

        mStartRunningTime = 0;
        mCurRunningTime = 0;
        mFailAlertTitle = null;
        mFailAlertMsg = null;
        mCallEnded = false;
        mEndCallSound = true;
    }

    /**
     * Builds the target as prefix plus CID, for example "ext" and "1234" give "ext1234", and asks
     * the engine to prepare an invite. The engine returns the session ID and reports success
     * through a separate call, so mSID is replaced only after that check passes. Incoming calls
     * get FailInappropriateState, and mPerson must be set for its domain.
     */
    private SnailPhoneEngine.RetVal prepareOutgoingCall() {
        if (!mIsIncomingCall) {

            String toObjID = mPrefix + mSelectedCID;
            SID sid = mSPALHandler.host.engine.spalPrepareInvite(toObjID, mPerson.getDomain(), mToPort, mToTransport);
            RetVal ret = mSPALHandler.host.engine.spalGetRetValForPrepareInvite();
            if (ret.isFail()) {
                Log.e(LOGTAG, "prepareInvite failed.");
                return ret;
            }
            mSID = sid;
        } else {
            return RetVal.FailInappropriateState;
        }

        return RetVal.OK;
    }

    /**
     * Drops the prepared invite for mSID; used on the failure paths of an outgoing start.
     */
    private void removePreparedOutgoingCall() {
        SID sid = mSID;
        if (sid != null) {
            SnailPhoneEngine engine = mSPALHandler.host.engine;
            if (engine != null) {
                engine.spalRemoveInvitePrepared(sid);
            }
        }
    }

    /**
     * Sends the prepared invite. It needs a CID, an outgoing call and a valid session ID, and
     * invites only while the engine reports InvitePrepared, so a second call does not re-invite.
     * Returns true when the invite was sent or handed to the network switcher.
     */
    private boolean startOutgoingCall() {
        if (mSelectedCID != null && !mIsIncomingCall && mSID != SID.Invalid) {
            // With cellular forced while on WiFi, the invite waits for the switcher thread to move
            // the media to cellular and re-register; its positive callback invites if the call is
            // still prepared, its negative one drops the invite. If the switch does not start (API
            // 23 or above, switcher unavailable, or already on cellular), neither callback runs
            // and the code falls through to invite on the current network.
            if (mForceToUseCellular == true) {
                if (mMainService.isWiFiUsed() == true) {
                    boolean changeNetworkForMediaSessionResult = changeNetworkForMediaSession(true, true, true,
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (mSPALHandler.getCallState(mSID) == CallState.InvitePrepared) {
                                        boolean fallback = !isExtSIPCall();
                                        SID sid = mSID;
                                        RetVal ret;
                                        if (sid == null) {
                                            ret = RetVal.FailInvalidObject;
                                        } else {
                                            SnailPhoneEngine engine = mSPALHandler.host.engine;
                                            ret = engine == null ? RetVal.FailInvalidObject
                                                    : engine.spalInvite(SID.Latest, sid, fallback);
                                        }
                                        if (ret.isFail()) {
                                            Log.e(LOGTAG, "invite failed.");
                                        }
                                    }
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    removePreparedOutgoingCall();
                                }
                            });
                    if (changeNetworkForMediaSessionResult == true) {
                        return true;
                    }
                }
            }

            CallState state = mSPALHandler.getCallState(mSID);
            if (state == CallState.InvitePrepared) {
                // Synapse calls invite with fallback on, external SIP calls with it off.
                boolean fallback = !isExtSIPCall();
                SID sid = mSID;
                RetVal ret;
                if (sid == null) {
                    ret = RetVal.FailInvalidObject;
                } else {
                    SnailPhoneEngine engine = mSPALHandler.host.engine;
                    ret = engine == null ? RetVal.FailInvalidObject : engine.spalInvite(SID.Latest, sid, fallback);
                }
                if (ret.isFail()) {
                    Log.e(LOGTAG, "invite failed.");
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Attaches the screen's listeners unless isTerminated() reports the call ended, then on the
     * first attach starts the call. Returns false when the listeners were refused or the first
     * start failed; a pending registration wait counts as success.
     */
    public boolean startUserInteraction(CallListener callListener,
                                        MediaEngineListener meListener,
                                        BluetoothStateListener blManagerListener) {
        synchronized (mListenerLock) {
            if (isTerminated()) return false;
            mCallListener = callListener;
            mMediaEngineListener = meListener;
            mBluetoothManagerListener = blManagerListener;
        }
        if (mIsCallContextTheFirstStart) {
            mIsCallContextTheFirstStart = false;

            if (isIncomingCall()) {
                if (startIncomingCall() == false) {
                    return false;
                }
            } else {
                RegisterState regState = mSPManager.audioHelper.getRegisterState();
                if (regState == RegisterState.Registered) {
                    if (startOutgoingCall() == false) {
                        removePreparedOutgoingCall();
                        return false;
                    }
                } else {
                    // Not yet registered: the RegisterChecker sends the invite within 20 s or
                    // takes its failure tail, and the ringback task below is still posted right
                    // away.
                    mRegisterChecker = new RegisterChecker();
                    mRegisterChecker.start(20000);
                }
                // Ringback starts as soon as an outgoing call is started or queued;
                // onCallProceeding and onCallRinging post it again from the engine's reports.
                if (mIsRingbackToneEnabled) {
                    AudioRouteManager callSession = mSPManager.callSession;
                    callSession.context.handler.post(new StartRingbackToneTask(callSession, false));
                }
            }
        }
        return true;
    }

    /**
     * Detaches the screen but keeps the call; engine events keep updating state here, and
     * CallSoundTask 0 is posted to the audio handler.
     */
    public void finishUserInteraction() {
        synchronized (mListenerLock) {
            mCallListener = null;
            mMediaEngineListener = null;
            mBluetoothManagerListener = null;
        }

        mAudioController.context.handler.post(new CallSoundTask(mAudioController, 0));
    }


    public void setListener(Listener listener) {
        synchronized (mListenerLock) {
            mListener = listener;
        }
    }

    /**
     * Posts speakerphone route true before accepting the incoming session; a failed accept is only
     * logged.
     */
    public void acceptCall() {
        mAudioController.postSpeakerphoneRoute(true);

        SID sid = mSID;
        RetVal ret;
        if (sid == null) {
            ret = RetVal.FailInvalidObject;
        } else {
            SnailPhoneEngine engine = mSPALHandler.host.engine;
            ret = engine == null ? RetVal.FailInvalidObject : engine.spalAcceptCall(sid);
        }
        if (ret.isFail()) {
            Log.e(LOGTAG, "Failed to accept call.");
        }
    }

    /**
     * Final end step, guarded by a flag that only resetContext clears: moves the media back to
     * WiFi synchronously if a cellular handover was done and then re-runs registration, tells the
     * Listener, marks the call ended and posts exception sound 3 unless enableEndCallSound turned
     * it off. Later calls, such as the one from onCallExceptionSoundStopped after that sound, do
     * nothing.
     */
    private void terminated() {
        if (!mIsCallContextTerminatedProcessed) {
            Log.i(LOGTAG, "===================> terminated (sid: " + mSID.value() + ") <===================");

            if (changeNetworkForMediaSession(false, false, false, null, null) == true) {
                mMainService.runRegWorker(true, true, false);
            }

            if (mListener != null) mListener.onCallContextTerminated(this);
            mIsCallContextTerminatedProcessed = true;
            mCallEnded = true;

            if (mEndCallSound == true) mAudioController.postExceptionSound(3, this);
        }
    }

    /**
     * First end step, guarded by its own flag: stops proxy timers, picks the alert, stops the
     * running-time refresher, kills and joins the register and switcher threads, tells the screen
     * unless xfer is set, resets audio and reports the running seconds to the Listener.
     */
    private void terminating(boolean xfer) {
        if (!mIsCallContextTerminatingProcessed) {
            int totalRunningTime = 0;

            mIsCallContextTerminatingProcessed = true;

            mTimerHandler.stopAll();

            // Alert priority: registration failure, then handover, then a media engine failure
            // other than an RTP receive timeout. Alerts already set by onCallFailure stay when
            // none of these apply.
            if (isRegCheckFailed() == true) {
                mFailAlertTitle = mContext.getString(R.string.alert_title_call_failure);
                mFailAlertMsg = mContext.getString(R.string.alert_msg_server_conn_failure);
            } else if (isTerminatedByHandover() == true) {
                mFailAlertTitle = mContext.getString(R.string.alert_title_call_terminated);
                mFailAlertMsg = mContext.getString(R.string.alert_msg_call_terminated_by_handover);
            } else if (isMEFailed() == true && getMEFailureType() != MediaEngineFailureType.RTPRxTimeout) {
                mFailAlertTitle = mContext.getString(R.string.alert_title_call_unexpected_error);
                mFailAlertMsg = mContext.getString(R.string.alert_msg_call_unexpected_error);
            }

            stopCallRunningTimeRefresher();

            // kill() joins, so this waits for a running invite or network switch on those threads
            // to finish before continuing.
            if (null != mRegisterChecker) {
                mRegisterChecker.kill();
                mRegisterChecker = null;
            }
            if (null != mMediaSessionNetworkSwitcher) {
                mMediaSessionNetworkSwitcher.kill();
                mMediaSessionNetworkSwitcher = null;
            }

            // xfer is true only from a completed refer, where the screen goes on to the referred
            // target.
            if (!xfer)
                synchronized (mListenerLock) {
                    if (null != mCallListener) {
                        mCallListener.onCallTerminating(mSID);
                    }
                }

            // A call still connecting has no running time: only the speaker state is reset and
            // totalRunningTime stays 0.
            if (isConnecting()) {
                if (mIsIncomingCall) {
                    mAudioController.postSpeakerphoneRoute(false);
                } else {
                    mAudioController.postSpeakerphone(false);
                }
            } else {
                mAudioController.context.handler.post(new CallSoundTask(mAudioController, 3));

                mAudioController.context.handler.post(new StopCallStreamTask(mAudioController));

                long mediaEngineStartDateTimeInMillis = 0;
                if (isMEFailed() == true) {
                    mediaEngineStartDateTimeInMillis = mSPManager.config.getConfigUInt32(ConfigType.Main, "net", "audio_underflow_timeout.ui32");
                    Log.i(LOGTAG, "========== mediaTimeout : " + mediaEngineStartDateTimeInMillis);
                }

                // Seconds since connect, minus the configured audio underflow timeout when the
                // media engine failed. Connected 65000 ms ago with a failure and a timeout of
                // 5000: (65000 - 5000) / 1000 = 60.
                totalRunningTime = (int) ((SynapseUtils.getCurrentTimestampInMillis() - mediaEngineStartDateTimeInMillis - mStartTsInMillis) / 1000);
            }

            if (mListener != null) mListener.onCallContextTerminating(this, totalRunningTime);
        }
    }

    public void enableRingbackTone(boolean enable) {
        mIsRingbackToneEnabled = enable;
    }

    /**
     * Passes 2 for incoming and 3 for outgoing as the recent description type, which is stored
     * only if the call is still connecting.
     */
    public void closeCall() {
        if (mIsIncomingCall) {
            closeCallWithRecentDescType(2);
        } else {
            closeCallWithRecentDescType(3);
        }
    }

    /**
     * The flag makes terminating() choose the handover alert.
     */
    public void closeCallByHandover() {
        Log.i(LOGTAG, "closeCallByHandover");

        mIsTerminatedByHandover = true;
        closeCall();
    }

    /**
     * With false this only records 7, disables notifications and resets the speaker; the call
     * stays up. With true it records 8 and closes the call without ending the screen
     * (terminating(true)): the screen goes on to the referred target, or ends itself after its
     * own transfer.
     */
    public void closeCallByRefer(boolean referComplete) {
        mRecentDescType = referComplete == true ? 8 : 7;
        mIsNotifDisabled = true;

        if (isConnecting()) {
            if (mIsIncomingCall) {
                mAudioController.postSpeakerphoneRoute(false);
            } else {
                mAudioController.postSpeakerphone(false);
            }
        }

        if (!referComplete) {
            return;
        }

        terminating(referComplete);

        RetVal ret = mSPALHandler.closeCall(mSID);
        if (ret.isFail()) {
            Log.e(LOGTAG, "Failed to close call. (sid: " + mSID.value() + " / ret: " + ret.toString() + ")");
            terminated();
        }
    }

    /**
     * Records 9 and closes with a normal terminating step, so the screen is told; a failed engine
     * close calls terminated() directly.
     */
    public void closeCallByMobileTransfer() {
        mRecentDescType = 9;

        terminating(false);

        RetVal ret = mSPALHandler.closeCall(mSID);
        if (ret.isFail()) {
            Log.e(LOGTAG, "Failed to close call. (sid: " + mSID.value() + " / ret: " + ret.toString() + ")");
            terminated();
        }
    }

    /**
     * Common close: terminating() runs before the engine close so screen and audio are reset at
     * once, and when the engine rejects the close, terminated() runs here instead of waiting for
     * onCallTerminated.
     */
    public void closeCallWithRecentDescType(int recentDescType) {
        cancelCallEndByReferErrorTimer();

        // The description type and, for incoming calls, the notification flag change only while
        // still connecting; a connected call keeps the 0 set in onCallConnected.
        if (isConnecting()) {
            mRecentDescType = recentDescType;
            if (mIsIncomingCall) {
                mIsNotifDisabled = true;
                mAudioController.postSpeakerphoneRoute(false);
            } else {
                mAudioController.postSpeakerphone(false);
            }
        }

        terminating(false);

        RetVal ret = mSPALHandler.closeCall(mSID);
        if (ret.isFail()) {
            Log.e(LOGTAG, "Failed to close call. (sid: " + mSID.value() + " / ret: " + ret.toString() + ")");
            terminated();
        }
    }

    /**
     * Sends a DTMF sequence in the call: star, 8, the characters of callID, pound, then the 0 of
     * mergeAddedCall.
     */
    public SnailPhoneEngine.RetVal addCall(String callID) {
        mSPALHandler.sendDtmf(mSID, 10/*DTMF_STAR*/, 80);
        mSPALHandler.sendDtmf(mSID, 8, 80);

        for (int idx = 0; idx < callID.length(); ++idx) {
            char ch = callID.charAt(idx);
            // Mapping: '*' to 10, '#' to 11, any other character to its offset from '0'; '5' gives
            // 5, and a non-digit such as 'a' gives 49. An empty callID sends only the fixed codes.
            int digit = 11/*DTMF_POUND*/;
            if (ch == '*') {
                digit = 10/*DTMF_STAR*/;
            } else if (ch != '#') {
                digit = ch - '0';
            }

            mSPALHandler.sendDtmf(mSID, digit, 80);
        }

        mSPALHandler.sendDtmf(mSID, 11, 80);

        mergeAddedCall();
        return RetVal.OK;
    }

    public SnailPhoneEngine.RetVal attXferCall_bak(String callID) {
        try {
            Thread.sleep(5);
            mSPALHandler.sendDtmf(mSID, 10/*DTMF_STAR*/, 100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            Thread.sleep(120);
            mSPALHandler.sendDtmf(mSID, 8, 100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        for (int idx = 0; idx < callID.length(); ++idx) {
            try {
                Thread.sleep(idx * 120 + 250);
                char ch = callID.charAt(idx);
                int digit = 11/*DTMF_POUND*/;
                if (ch == '*') {
                    digit = 10/*DTMF_STAR*/;
                } else if (ch != '#') {
                    digit = ch - '0';
                }

                mSPALHandler.sendDtmf(mSID, digit, 100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            Thread.sleep(callID.length() * 120 + 250);
            mSPALHandler.sendDtmf(mSID, 11/*DTMF_POUND*/, 100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return RetVal.OK;
    }

    /**
     * Same sequence as addCall without the final 0 of mergeAddedCall.
     */
    public SnailPhoneEngine.RetVal attXferCall(String callID) {
        mSPALHandler.sendDtmf(mSID, 10/*DTMF_STAR*/, 80);
        mSPALHandler.sendDtmf(mSID, 8, 80);

        for (int idx = 0; idx < callID.length(); ++idx) {
            char ch = callID.charAt(idx);
            int digit = 11/*DTMF_POUND*/;
            if (ch == '*') {
                digit = 10/*DTMF_STAR*/;
            } else if (ch != '#') {
                digit = ch - '0';
            }

            mSPALHandler.sendDtmf(mSID, digit, 80);
        }

        mSPALHandler.sendDtmf(mSID, 11/*DTMF_POUND*/, 80);
        return RetVal.OK;
    }


    /**
     * A single pound; mergeAddedCall below sends a single 0.
     */
    public void closeAddedCall() {
        mSPALHandler.sendDtmf(mSID, 11/*DTMF_POUND*/, 80);
    }

    public void mergeAddedCall() {
        mSPALHandler.sendDtmf(mSID, 0, 80);
    }

    public void setCallType(CallType callType) {
        mCallType = callType;
    }

    public CallType getCallType() {
        return mCallType;
    }

    public Person getPerson() {
        return mPerson;
    }

    public void setSelectedCID(String cid) {
        mSelectedCID = cid;
    }

    public String getSelectedCID() {
        return mSelectedCID;
    }

    public boolean isIncomingCall() {
        return mIsIncomingCall;
    }

    public void setIncomingCall(boolean value) {
        mIsIncomingCall = value;
    }

    public SnailPhoneEngine.SID getSID() {
        return mSID;
    }

    /**
     * Keeps a new Person built from the argument, not the argument itself; must be set before
     * ready(), prepareOutgoingCall and startOutgoingCallWithReferredTarget.
     */
    public void setPerson(Person person) {
        mPerson = new Person(person);
    }

    public void setSID(SnailPhoneEngine.SID sid) {
        mSID = sid;
    }

    public void setToPort(int toPort) {
        mToPort = toPort;
    }

    public void setToTransport(String toTransport) {
        mToTransport = toTransport;
    }

    /**
     * Null becomes an empty string because prepareOutgoingCall puts the prefix in front of the
     * CID.
     */
    public void setPrefix(String prefix) {
        Log.i(LOGTAG, mPrefix + " --> " + prefix);

        if (prefix == null) {
            mPrefix = "";
        } else {
            mPrefix = prefix;
        }
    }

    public long getStartTsInMillis() {
        return mStartTsInMillis;
    }

    public int getRecentDescType() {
        return mRecentDescType;
    }

    public boolean isRinging() {
        return mIsRinging;
    }

    /**
     * True from the first terminating() on; only resetContext clears it.
     */
    public boolean isTerminating() {
        return mIsCallContextTerminatingProcessed;
    }

    public boolean getCallEnded() {
        return mCallEnded;
    }

    public boolean isInUserInteraction() {
        synchronized (mListenerLock) {
            return (mCallListener != null);
        }
    }

    /**
     * Asks the engine for mSID's state; Terminating or Terminated counts only when no exception
     * sound is pending, so during a busy or timeout tone the context still reports as live.
     */
    public boolean isTerminated() {
        CallState state = mSPALHandler.getCallState(mSID);
        if ((state == CallState.Terminating
                || state == CallState.Terminated)
                && mIsCallContextTerminatedPended == false) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isMEFailed() {
        return mIsMEFailed;
    }

    public MediaEngineFailureType getMEFailureType() {
        return mMEFailureType;
    }

    public boolean isFailure() {
        return mIsFailure;
    }

    public boolean isNotifDisabled() {
        return mIsNotifDisabled;
    }

    public String getFailAlertTitle() {
        return mFailAlertTitle;
    }

    public String getFailAlertMsg() {
        return mFailAlertMsg;
    }

    public boolean isOutHolded() {
        synchronized (mCallUpdateLock) {
            return mIsOutHolded;
        }
    }

    public boolean isIncHolded() {
        synchronized (mCallUpdateLock) {
            return mIsIncHolded;
        }
    }

    public boolean isHoldingByInterrupt() {
        synchronized (mCallUpdateLock) {
            return mIsHoldingByInterrupt;
        }
    }

    public boolean isRegCheckFailed() {
        return mIsRegCheckFailed;
    }

    public boolean isTerminatedByHandover() {
        return mIsTerminatedByHandover;
    }

    public boolean isWiFiToCellHandoverDone() {
        return mIsWiFiToCellHandoverDone;
    }

    public boolean isB2buaCallSupported() {
        return mIsB2buaCallSupported;
    }

    public void setB2buaCallSupported(boolean val) {
        mIsB2buaCallSupported = val;
    }

    public void setRtpPayloadNumber(int payloadNumber) {
        mRtpPayloadNumber = payloadNumber;
    }

    public int getRtpPayloadNumber() {
        return mRtpPayloadNumber;
    }

    public void setRtpPayloadMimeType(String payloadMimeType) {
        mRtpPayloadMimeType = payloadMimeType;
    }

    public String getRtpPayloadMimeType() {
        return mRtpPayloadMimeType;
    }

    public void setRtpPayloadClockRate(int payloadClockRate) {
        mRtpPayloadClockRate = payloadClockRate;
    }

    public int getRtpPayloadClockRate() {
        return mRtpPayloadClockRate;
    }

    /**
     * Payload numbers 0 and 8 are the static RTP types for PCMU and PCMA.
     */
    public boolean isRtpPayloadG711() {
        return mRtpPayloadNumber == RtpPayloadNumberPCMU
                || mRtpPayloadNumber == RtpPayloadNumberPCMA;
    }

    public boolean isSynapseCall() {
        return (getCallType() == CallType.Synapse);
    }

    public boolean isExtSIPCall() {
        return (getCallType() == CallType.ExtSIPLeg
                || getCallType() == CallType.ExtSIPFExt);
    }

    public boolean isExtSIPFExt() {
        return (getCallType() == CallType.ExtSIPFExt);
    }

    public float getFilteredRTT() {
        return mFilteredRTT;
    }

    public float getFilteredRxRatio() {
        return mFilteredRxRatio;
    }

    public void setCallRunningDelayed(boolean delayed) {
        mCallRunningDelayed = delayed;
    }

    public MediaConnectType getAudioConnectionType() {
        return mSPALHandler.getMediaConnectType(mSID, StreamType.AUDIO);
    }

    /**
     * Any state other than Connected, Terminating and Terminated counts as connecting, including
     * InvitePrepared and Invited.
     */
    public boolean isConnecting() {
        CallState state = mSPALHandler.getCallState(mSID);
        Log.i(LOGTAG,"isConnecting >>>>>>>>>>>>>>> state: " + state);
        if (state != CallState.Connected && state != CallState.Terminating && state != CallState.Terminated) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only in the Connected state.
     */
    public boolean isConnected() {
        CallState state = mSPALHandler.getCallState(mSID);
        if (state == CallState.Connected && state != CallState.Terminating && state != CallState.Terminated) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds earlier media runs to the current one: a first run stopped at 65 s (mStartRunningTime
     * 65) and a second run started 10 s ago give 75. Also updates mCurRunningTime, which the
     * Stopped state adds to mStartRunningTime.
     */
    public int getCurrentRunningTime() {

        mCurRunningTime = (int) (System.currentTimeMillis() / 1000) - mBaseTime;
        return mStartRunningTime + mCurRunningTime;
    }

    /**
     * Called every second by the refresher: updates the service notification and the screen. With
     * hour 0, minute 1 and second 15 from getTimeBySeconds the text is 01:15; a non-zero hour adds
     * a leading field, as in 01:02:03.
     */
    private void refreshRunningTime() {

        SynapseUtils.TimeHMS timeHMS = SynapseUtils.getTimeBySeconds(getCurrentRunningTime());
        String strRunningTime = (timeHMS.hour > 0)
                ? String.format(Locale.getDefault(), "%02d:%02d:%02d", timeHMS.hour, timeHMS.minute, timeHMS.second)
                : String.format(Locale.getDefault(), "%02d:%02d", timeHMS.minute, timeHMS.second);

        String notifContext = mContext.getString(R.string.text_notif_call_in_progress)
                + " - " + strRunningTime;
        mMainService.updateCallNotif(notifContext);

        Log.i(LOGTAG, "refreshRunningTime >>> pre-onCallRunning >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> time: " + strRunningTime);

        synchronized (mListenerLock) {
            if (null != mCallListener) {
                mCallListener.onCallRunning(mSID, timeHMS.hour, timeHMS.minute, timeHMS.second, strRunningTime);
            }
        }
    }

    /**
     * Same text as the notification, computed on demand.
     */
    public String getCurrentRunningTimeText() {
        SynapseUtils.TimeHMS timeHMS = SynapseUtils.getTimeBySeconds(getCurrentRunningTime());
        String strRunningTime = (timeHMS.hour > 0)
                ? String.format(Locale.getDefault(), "%02d:%02d:%02d", timeHMS.hour, timeHMS.minute, timeHMS.second)
                : String.format(Locale.getDefault(), "%02d:%02d", timeHMS.minute, timeHMS.second);
        return strRunningTime;
    }

    public void enableEndCallSound(boolean enable) {
        mEndCallSound = enable;
    }

    /**
     * Starts a media network switch only when WiFi is in use and the API level is below 23,
     * killing and joining any previous switcher first. Returns true only when the switch was
     * started, that is when the switcher is available and the requested direction differs from
     * mIsWiFiToCellHandoverDone; on false neither callback runs, so callers handle that case
     * themselves.
     */
    public boolean changeNetworkForMediaSession(boolean isWiFiToCell, boolean isRegisterRefresh, boolean isPositiveAsync,
                                                Runnable postProcOnPositive, Runnable postProcOnNegative) {
        if (mMainService.isWiFiUsed() == true && SystemInfo.Version.sdkStrictlyBelow(23)) {
            if (mMediaSessionNetworkSwitcher != null) {
                mMediaSessionNetworkSwitcher.kill();
            }
            mMediaSessionNetworkSwitcher = new MediaSessionNetworkSwitcher(isWiFiToCell, isRegisterRefresh,
                    postProcOnPositive, postProcOnNegative);
            if (mMediaSessionNetworkSwitcher.isAvailable() == true) {
                if (isWiFiToCell == true) {
                    startActivatingCellularNetwork();
                } else {
                    stopActivatingCellularNetwork();
                }

                // After a WiFi-to-cellular move the flag is true, so another request for cellular
                // returns false and only a request back to WiFi runs.
                if (mIsWiFiToCellHandoverDone != isWiFiToCell) {
                    if (isPositiveAsync == true) {
                        mMediaSessionNetworkSwitcher.start();
                    } else {
                        // With isPositiveAsync false the switcher runs on the caller's thread,
                        // blocking through any registration wait.
                        mMediaSessionNetworkSwitcher.run();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Prepares the outgoing invite (skipped for incoming calls), keeps the CPU and WiFi awake,
     * resets audio to earpiece with the microphone on and posts the call notification. Returns
     * false only when preparing the invite fails, before any lock is taken; onCallTerminated
     * releases both locks.
     */
    public boolean ready() {
        if (isIncomingCall() == false) {
            if (prepareOutgoingCall().isFail() == true) {
                return false;
            }
        }

        mMainService.acquireWakeLockFull();
        mMainService.acquireWifiLockFullHighPerf();
        mAudioController.setRoute(AudioRoute.EARPIECE, false);
        mAudioController.setMicMuted(false);

        // Shows the display name when the person has a name, otherwise the CID with hyphens
        // inserted; a thumbnail is decoded only when a small photo exists.
        String text = (mPerson.getName().length() > 0) ?
                mPerson.getDispName() :
                SynapseUtils.PhoneNumber.insertHyphen(getSelectedCID());
        String description = (isIncomingCall() == true) ?
                mContext.getString(R.string.text_notif_incoming_call) :
                mContext.getString(R.string.text_notif_calling);
        byte[] smallPhoto = mPerson.getPhoto().getSmallImage();
        Bitmap thumbnail = smallPhoto != null ? ImageUtils.decodeByteArray(smallPhoto) : null;
        mMainService.notifyCallNotif(text, thumbnail, description);

        return true;
    }

    /**
     * Starts ringing only when the CID is set, the call is incoming, the engine's active call
     * count is non-zero and this session is Invited; otherwise startUserInteraction fails.
     */
    private boolean startIncomingCall() {
        if (mSelectedCID != null && mIsIncomingCall && mSPALHandler.getActiveCallCount() != 0) {
            CallState state = mSPALHandler.getCallState(mSID);
            if (state == CallState.Invited) {
                mAudioController.context.handler.post(new CallSoundTask(mAudioController, 5));
                return true;
            }
        }
        return false;
    }

    /**
     * For an external domain with an account, the prefix comes from accountInfo.note, or from
     * accountInfo.photoUrl when note does not match. Only a match replaces mPrefix and strips the
     * prefix from the ID, and the call becomes ExtSIPLeg. Otherwise the call is Synapse, and the
     * person is looked up by object ID, then by name. A person not found becomes a new Person with
     * an empty name. copyTo needs mPerson already set.
     */
    public boolean startOutgoingCallWithReferredTarget(String peerObjID, String peerDomain, int peerPort, String peerTransport) {
        Person person = null;
        AccountInfo accountInfo = mSPManager.config.isExternalSipDomain(peerDomain) ? mSPManager.config.findExternalServerByDomain(peerDomain) : null;
        if (accountInfo != null) {
            String selectedPrefix = accountInfo.note;
            String referredObjID = SynapseUtils.removePrefix(peerObjID, selectedPrefix);
            if (null == referredObjID) {
                selectedPrefix = accountInfo.photoUrl;
                referredObjID = SynapseUtils.removePrefix(peerObjID, selectedPrefix);
            }
            if (null != referredObjID) {
                setPrefix(selectedPrefix);
                peerObjID = referredObjID;
            }

            if (mSPManager.config.isDevContactsUsed()) {
                DevContactsDBHelper localPhoneDBHelper = SynapseService.getInstance().getDevContactsDBHelper();
                long contactID = localPhoneDBHelper.searchFirstContactIDByPhoneNumber(peerObjID, true);
                if (contactID >= 0) {
                    person = localPhoneDBHelper.getSimplePerson(contactID);
                }
            }

            setCallType(CallContext.CallType.ExtSIPLeg);
        } else {
            PersonDBAccessor accessor = mMainService.getPersonDBAccessor();
            person = accessor.getPersonByObjID(peerObjID, peerDomain);
            if (person == null) {
                person = accessor.getPersonByObjNameFromContacts(peerObjID, peerDomain);
            }

            setCallType(CallContext.CallType.Synapse);
        }
        // Clears the previous session's ID and flags before preparing a new one; the call type and
        // prefix set above survive because resetContext does not touch them.
        resetContext();
        if (person == null) {
            // A person not found keeps the peer ID as object ID with the referred domain and port.
            person = new Person("", peerObjID, peerDomain, peerPort); // External User
        } else {
            person.setDomain(peerDomain);
            person.setPort(peerPort);
        }

        person.copyTo(mPerson);
        setSelectedCID(peerObjID);
        setToPort(peerPort);
        setToTransport(peerTransport);
        setIncomingCall(false);

        // Unlike the first start, this sends the invite at once without checking registration.
        if (prepareOutgoingCall().isFail() == true) {
            return false;
        }
        if (startOutgoingCall() == false) {
            removePreparedOutgoingCall();
            return false;
        } else {
            return true;
        }
    }

    // sendUpdate: hold via call update; otherwise play music on hold locally
    public boolean holdCall(boolean isByInterrupt, boolean sendUpdate) {
        // Only when connected and no signalled hold is pending. With sendUpdate the hold goes out
        // as a CallHoldInactive update and mIsOutHolding stays set until its result; without it,
        // music on hold starts in the local media engine, using musicOnHoldPath at a 16000 clock
        // rate and mohPath otherwise. Returns false when refused or when the engine call fails,
        // with no flag changed.
        synchronized (mCallUpdateLock) {
            if (isConnected() == true && mIsOutHolding == false) {
                if (sendUpdate) {
                    Log.i(LOGTAG,"holdCall >>>>>>>>>> CallType.Synapse >>>>> updateCall:hold ");

                    SID sid = mSID;
                    RetVal ret;
                    if (sid == null) {
                        ret = RetVal.FailInvalidObject;
                    } else {
                        SnailPhoneEngine engine = mSPALHandler.host.engine;
                        ret = engine == null ? RetVal.FailInvalidObject
                                : engine.spalUpdateCall(sid, CallUpdateType.CallHoldInactive);
                    }
                    if (ret.isFail()) {
                        return false;
                    }
                } else if (mRtpPayloadClockRate == 16000) {
                    Log.i(LOGTAG,"holdCall >>>>>>>>>> CallType.Synapse >>>>> playMusicOnHold16k");
                    SnailPhoneManager manager = mAudioController.context;
                    if (manager.engine.meControl(MediaEngineControlType.AudioMusicOnHold, 1, 0, manager.musicOnHoldPath).isFail()) {
                        return false;
                    }
                } else {
                    Log.i(LOGTAG,"holdCall >>>>>>>>>> CallType.Synapse >>>>> playMusicOnHold08k");
                    SnailPhoneManager manager = mAudioController.context;
                    if (manager.engine.meControl(MediaEngineControlType.AudioMusicOnHold, 1, 0, manager.mohPath).isFail()) {
                        return false;
                    }
                }
                // isByInterrupt makes onCallUpdating add the syn-hold-case header to the outgoing
                // update.
                mIsHoldingByInterrupt = isByInterrupt;
                mIsOutHolding = sendUpdate;
                return true;
            }
            return false;
        }
    }

    /**
     * Mirror of holdCall: sends CallUnhold or stops local music on hold. It is refused while a
     * signalled hold is still pending, and on success clears both the interrupt and pending flags.
     */
    public boolean unholdCall(boolean sendUpdate) {
        synchronized (mCallUpdateLock) {
            if (isConnected() == true && mIsOutHolding == false) {
                if (sendUpdate) {
                    Log.i(LOGTAG,"unholdCall >>>>>>>>>> CallType.Synapse >>>>> updateCall:Unhold ");

                    SID sid = mSID;
                    RetVal ret;
                    if (sid == null) {
                        ret = RetVal.FailInvalidObject;
                    } else {
                        SnailPhoneEngine engine = mSPALHandler.host.engine;
                        ret = engine == null ? RetVal.FailInvalidObject
                                : engine.spalUpdateCall(sid, CallUpdateType.CallUnhold);
                    }
                    if (ret.isFail()) {
                        return false;
                    }
                } else if (mRtpPayloadClockRate == 16000) {
                    Log.i(LOGTAG,"unholdCall >>>>>>>>>> CallType.Synapse >>>>> playMusicOnHold16k");
                    SnailPhoneManager manager = mAudioController.context;
                    if (manager.engine.meControl(MediaEngineControlType.AudioMusicOnHold, 0, 0, manager.musicOnHoldPath).isFail()) {
                        return false;
                    }
                } else {
                    Log.i(LOGTAG,"unholdCall >>>>>>>>>> CallType.Synapse >>>>> playMusicOnHold08k");
                    SnailPhoneManager manager = mAudioController.context;
                    if (manager.engine.meControl(MediaEngineControlType.AudioMusicOnHold, 0, 0, manager.mohPath).isFail()) {
                        return false;
                    }
                }
                mIsHoldingByInterrupt = false;
                mIsOutHolding = false;
                return true;
            }
            return false;
        }
    }

    /**
     * Sends a call update of type Null while connected; the network switcher uses it after
     * re-registration.
     */
    public void refreshCall() {
        Log.i(LOGTAG,"refreshCall");

        synchronized (mCallUpdateLock) {
            if (isConnected() == true) {
                SID sid = mSID;
                if (sid != null) {
                    SnailPhoneEngine engine = mSPALHandler.host.engine;
                    if (engine != null) {
                        engine.spalUpdateCall(sid, CallUpdateType.Null);
                    }
                }
            }
        }
    }

    /**
     * Returns the engine's result, or FailInvalidObject when there is no session or engine.
     */
    public SnailPhoneEngine.RetVal referCall(String extid, String domain, int port, String transport) {
        SID sid = mSID;
        RetVal ret;
        if (sid == null) {
            ret = RetVal.FailInvalidObject;
        } else {
            SnailPhoneEngine engine = mSPALHandler.host.engine;
            ret = engine == null ? RetVal.FailInvalidObject : engine.spalReferCall(sid, extid, domain, port, transport);
        }
        return ret;
    }

    /**
     * Rebinds the audio socket with a null interface address regardless of call state, without the
     * checks of the typed overload.
     */
    public void networkChanged() {
        mSPALHandler.media.disconnectMedia(mSID, StreamType.AUDIO);
        mSPALHandler.setInterfaceAddress(mSID, StreamType.AUDIO, null);
        mSPALHandler.media.updateMediaSocket(mSID, StreamType.AUDIO, null);
    }

    /**
     * Only for a connected call: any running switcher is killed and the handover flag cleared,
     * then proxy media is rebound according to the new network type.
     */
    public void networkChanged(SynapseUtils.Connectivity.Type type) {
        if (isConnected()) {
            if (mMediaSessionNetworkSwitcher != null) {
                mMediaSessionNetworkSwitcher.kill();
                mMediaSessionNetworkSwitcher = null;
            }
            mIsWiFiToCellHandoverDone = false;

            MediaConnectType mediaConnectType = mSPALHandler.getMediaConnectType(mSID, StreamType.AUDIO);
            switch (type) {
                // On WiFi, a media proxy session is rebound, ping monitoring resumes when handover
                // is enabled, and forced-cellular calls move straight back to cellular on this
                // thread.
                case WIFI:
                    Log.i(LOGTAG, "networkChanged >>> WIFI");
                    if (mediaConnectType == MediaConnectType.MEDIAPROXY) {
                        mSPALHandler.media.disconnectMedia(mSID, StreamType.AUDIO);
                        mSPALHandler.setInterfaceAddress(mSID, StreamType.AUDIO, null);
                        mSPALHandler.media.updateMediaSocket(mSID, StreamType.AUDIO, null);
                        if (mIsWiFiToCellHandoverEnabled) {
                            mTimerHandler.startAudioMPPingTimer();
                        }
                        if (mForceToUseCellular) {
                            changeNetworkForMediaSession(true, false, false, null, null);
                        }
                    }
                    break;
                // On cellular, the activation timer and the pings stop, since pings need a WiFi
                // address, and proxy media is rebound.
                case WWAN:
                    Log.i(LOGTAG, "networkChanged >>> WWAN");
                    stopActivatingCellularNetwork();
                    if (mediaConnectType == MediaConnectType.MEDIAPROXY) {
                        mTimerHandler.stopAudioMPPingTimer();
                        mSPALHandler.media.disconnectMedia(mSID, StreamType.AUDIO);
                        mSPALHandler.setInterfaceAddress(mSID, StreamType.AUDIO, null);
                        mSPALHandler.media.updateMediaSocket(mSID, StreamType.AUDIO, null);
                    }
                    break;
                // Any other type only disconnects proxy media.
                default:
                    stopActivatingCellularNetwork();
                    if (mediaConnectType == MediaConnectType.MEDIAPROXY) {
                        mSPALHandler.media.disconnectMedia(mSID, StreamType.AUDIO);
                    }
                    break;
            }
        }
    }

    /**
     * Reacts to the device's own phone calls under mCallUpdateLock: idle posts the ringtone task
     * for a connected call held by the peer, ringing resets audio, and off-hook closes a call
     * still connecting or posts CallSoundTask 3 for a connected call held by the peer.
     */
    public void notifyLegacyPhoneCallStateChanged(int state) {
        synchronized (mCallUpdateLock) {
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (isConnected() && isIncHolded()) {
                    mAudioController.context.handler.post(new StartRingtoneTask(mAudioController));
                }
            } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                mAudioController.resetAudio();
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (isConnecting()) {
                    closeCall();
                } else if (isConnected() && isIncHolded()) {
                    mAudioController.context.handler.post(new CallSoundTask(mAudioController, 3));
                }
            }
        }
    }

    /**
     * Refer events are forwarded to the screen with no local state change, except that a refer
     * failure also cancels the end-by-refer timer.
     */
    @Override
    public void onCallReferRequested(SID sid, String extid, String domain, int port, String transport) {
        if (mSID.value() != sid.value()) {
            return;
        }

        synchronized (mListenerLock) {
            if (null != mCallListener) {
                mCallListener.onCallReferRequested(sid, extid, domain, port, transport);
            }
        }
    }

    @Override
    public void onCallReferAccepted(SID sid) {
        if (mSID.value() != sid.value()) {
            return;
        }

        Log.i(LOGTAG,"onCallReferAccepted");
        synchronized (mListenerLock) {
            if (null != mCallListener) {
                mCallListener.onCallReferAccepted(sid);
            }
        }
    }

    @Override
    public void onCallReferFailure(SID sid, ErrorType errType, ReasonType rt, String det) {
        if (mSID.value() != sid.value()) {
            return;
        }

        Log.i(LOGTAG,"onCallReferFailure");
        cancelCallEndByReferErrorTimer();
        synchronized (mListenerLock) {
            if (null != mCallListener) {
                mCallListener.onCallReferFailure(sid, errType, rt, det);
            }
        }
    }

    @Override
    public void onCallReferNotified(SID sid, int sipStatus) {
        if (mSID.value() != sid.value()) {
            return;
        }

        Log.i(LOGTAG,"onCallReferNotified");
        synchronized (mListenerLock) {
            if (null != mCallListener) {
                mCallListener.onCallReferNotified(sid, sipStatus);
            }
        }
    }

    /**
     * End of a call update: restarts the proxy refresh timer, plus the ping timer on WiFi with
     * handover enabled; onCallUpdateReady stopped both.
     */
    @Override
    public void onCallUpdateDone(SID sid, CallUpdateType calType, boolean incom) {
        synchronized (mCallUpdateLock) {
            if (mSID.value() != sid.value()) {
                return;
            }

            Log.i(LOGTAG, "onCallUpdateDone >>>>>>>>>>>>>>>>>>> updateType: " + calType.toString());

            MediaConnectType mediaConnectType = mSPALHandler.getMediaConnectType(mSID, StreamType.AUDIO);
            if (mediaConnectType == MediaConnectType.MEDIAPROXY) {
                mTimerHandler.startAudioMPRefreshTimer();
                if (mMainService.isWiFiUsed() == true && mIsWiFiToCellHandoverEnabled) {
                    mTimerHandler.startAudioMPPingTimer();
                }
            }

            synchronized (mListenerLock) {
                if (null != mCallListener) {
                    mCallListener.onCallUpdateDone(sid, calType, incom);
                }
            }
        }
    }

    /**
     * Logged before the session check, so failures of other sessions also reach the log.
     */
    @Override
    public void onCallUpdateFailure(SID sid, CallUpdateType calType, boolean incom,
                                    ErrorType et, ReasonType rt, String details) {
        Log.i(LOGTAG,"<<<<< onCallUpdateFailure >>>> " + "updateType: " + calType.toString()
                + ", errType: " + et.toString()
                + ", rt: " + rt.toString()
                + ", det: " + details);

        synchronized (mCallUpdateLock) {
            if (mSID.value() != sid.value()) {
                return;
            }

            synchronized (mListenerLock) {
                if (null != mCallListener) {
                    mCallListener.onCallUpdateFailure(sid, calType, incom, et, rt, details);
                }
            }

            // A failed local hold, music on hold or unhold clears the pending flag so holdCall and
            // unholdCall work again; the held flags keep their previous values.
            if (calType == CallUpdateType.CallHoldInactive
                    || calType == CallUpdateType.CallMOH
                    || calType == CallUpdateType.CallUnhold) {

                if (incom == false) {
                    mIsOutHolding = false;
                }
            }
        }
    }

    /**
     * Start of a call update: proxy timers pause until onCallUpdateDone. A local hold sets
     * mIsOutHolded and clears mIsOutHolding, the peer's hold sets mIsIncHolded, and the peer's
     * unhold clears it and posts CallSoundTask 3.
     */
    @Override
    public void onCallUpdateReady(SID sid, CallUpdateType calType, boolean incom) {
        synchronized (mCallUpdateLock) {
            if (mSID.value() != sid.value()) {
                return;
            }

            mTimerHandler.stopAudioMPRefreshTimer();
            mTimerHandler.stopAudioMPPingTimer();

            Log.i(LOGTAG, "onCallUpdateReady >>>>>>>>>>>>>>>>>>> updateType: " + calType.toString());

            if (calType == CallUpdateType.CallHoldInactive
                    || calType == CallUpdateType.CallMOH) {
                if (incom == true) {
                    mIsIncHolded = true;
                } else {
                    mIsOutHolded = true;
                    mIsOutHolding = false;
                }
            } else if (calType == CallUpdateType.CallUnhold) {
                if (incom == true) {
                    mIsIncHolded = false;
                    mAudioController.context.handler.post(new CallSoundTask(mAudioController, 3));
                } else {
                    mIsOutHolded = false;
                    mIsOutHolding = false;
                }
            }

            synchronized (mListenerLock) {
                if (null != mCallListener) {
                    mCallListener.onCallUpdateReady(sid, calType, incom);
                }
            }
        }
    }

    /**
     * Starts the audio stream on the audio handler before asking the screen; the screen's result
     * goes back to the engine.
     */
    @Override
    public RetVal onCallStreamPrepared(SID sid) {
        if (mSID.value() != sid.value()) {
            return RetVal.SIDMismatched;
        }

        mAudioController.context.handler.post(new StartCallStreamTask(mAudioController));

        synchronized (mListenerLock) {
            if (null != mCallListener) {
                return mCallListener.onCallStreamPrepared(sid);
            } else {
                return RetVal.OK;
            }
        }
    }

    @Override
    public void onCallStreamUpdated(SID sid, CallUpdateType calType, boolean incom) {
        if (mSID.value() != sid.value()) {
            return;
        }

        synchronized (mCallUpdateLock) {
            Log.i(LOGTAG, "onCallStreamUpdated >>>>>>>>>>>>>>>>>>> updateType: " + calType.toString());
            // When the peer holds and getPhoneState() returns 0, the ringtone task is posted.
            if (calType == CallUpdateType.CallHoldInactive && incom && mMainService.getPhoneState() == 0) {
                mAudioController.context.handler.post(new StartRingtoneTask(mAudioController));
            }
        }

        synchronized (mListenerLock) {
            if (null != mCallListener) {
                mCallListener.onCallStreamUpdated(sid, calType, incom);
            }
        }
    }

    @Override
    public RetVal onCallInviting(SID sid, long calMsg, String peerUserID, int serviceType) {
        if (mSID.value() != sid.value()) {
            return RetVal.SIDMismatched;
        }

        synchronized (mListenerLock) {
            if (null != mCallListener) {
                return mCallListener.onCallInviting(sid, calMsg, peerUserID, serviceType);
            } else {
                return RetVal.OK;
            }
        }
    }

    /**
     * Overwrites the person's domain and port with the address and port the engine reports, then
     * posts ringback when the engine reports a tone and the call is not ending.
     */
    @Override
    public RetVal onCallProceeding(SID sid, long calMsg, String addr, int port, boolean ringbackToneAvail) {
        if (mSID.value() != sid.value()) {
            return RetVal.SIDMismatched;
        }

        mPerson.setDomain(addr);
        mPerson.setPort(port);

        if (ringbackToneAvail && !mIsCallContextTerminatingProcessed) {
            if (mIsRingbackToneEnabled) {
                mAudioController.context.handler.post(new StartRingbackToneTask(mAudioController, false));
            }
        }

        synchronized (mListenerLock) {
            if (null != mCallListener) {
                return mCallListener.onCallProceeding(sid, calMsg, addr, port, ringbackToneAvail);
            } else {
                return RetVal.OK;
            }
        }
    }

    /**
     * Marks ringing and posts ringback with the engine's tone flag unless the call is ending;
     * onCallConnected clears the ringing flag.
     */
    @Override
    public RetVal onCallRinging(SID sid, long calMsg, boolean ringbackToneAvail) {
        if (mSID.value() != sid.value()) {
            return RetVal.SIDMismatched;
        }

        mIsRinging = true;

        if (!mIsCallContextTerminatingProcessed) {
            if (mIsRingbackToneEnabled) {
                mAudioController.context.handler.post(new StartRingbackToneTask(mAudioController, ringbackToneAvail));
            }
        }

        synchronized (mListenerLock) {
            if (null != mCallListener) {
                return mCallListener.onCallRinging(sid, calMsg, ringbackToneAvail);
            } else {
                return RetVal.OK;
            }
        }
    }

    /**
     * Outgoing update hook: when the hold was started by an interrupt, the header syn-hold-case
     * with value int is added to the message before the screen sees it.
     */
    @Override
    public RetVal onCallUpdating(SID sid, long msg) {
        synchronized (mCallUpdateLock) {
            if (mSID.value() != sid.value()) {
                return RetVal.SIDMismatched;
            }

            if (mIsHoldingByInterrupt) {
                SnailPhoneEngine engine = mSPALHandler.host.engine;
                if (engine != null) {
                    engine.spalAddHeaderWithValueToMsg(msg, "syn-hold-case", "int");
                }
            }

            synchronized (mListenerLock) {
                if (null != mCallListener) {
                    return mCallListener.onCallUpdating(sid, msg);
                } else {
                    return RetVal.OK;
                }
            }
        }
    }

    /**
     * Incoming update: mIsHoldedByInterrupt is true only when the peer's message carries
     * syn-hold-case equal to int, and a missing header clears it. A failure from the screen goes
     * back to the engine.
     */
    @Override
    public RetVal onCallUpdated(SID sid, long msg, CallUpdateType calType) {
        synchronized (mCallUpdateLock) {
            if (mSID.value() != sid.value()) {
                return RetVal.SIDMismatched;
            }

            String caseText = mSPALHandler.host.engine.spalGetValueWithHeaderFromMsg(msg, "syn-hold-case");
            if (caseText != null && caseText.equals("int")) {
                mIsHoldedByInterrupt = true;
            } else {
                mIsHoldedByInterrupt = false;
            }

            synchronized (mListenerLock) {
                if (null != mCallListener) {
                    RetVal ret = mCallListener.onCallUpdated(sid, msg, calType);
                    if (ret.isFail()) {
                        return ret;
                    }
                }

                return RetVal.OK;
            }
        }
    }

    /**
     * Connect resets the bookkeeping: not ringing, description type 0, start timestamp now (which
     * terminating() uses for running time) and no earlier running time. Once the running delay is
     * used up, an outgoing call switches speakerphone here; before that,
     * startCallRunningTimeRefresher does it.
     */
    @Override
    public RetVal onCallConnected(SID sid, long calMsg, long audioSSRC) {
        if (mSID.value() != sid.value()) {
            return RetVal.SIDMismatched;
        }

        mIsRinging = false;

        if (!mCallRunningDelayed) {
            if (!mIsIncomingCall) {
                mAudioController.postSpeakerphone(true);
            }
        }

        mRecentDescType = 0;
        mStartTsInMillis = SynapseUtils.getCurrentTimestampInMillis();
        mStartRunningTime = 0;

        synchronized (mListenerLock) {
            if (null != mCallListener) {
                RetVal ret = mCallListener.onCallConnected(sid, calMsg, audioSSRC);
                if (ret.isFail()) {
                    return ret;
                }
            }

            return RetVal.OK;
        }
    }


    /**
     * Turns a failure into an alert title and message, a recent description type for some reasons,
     * a failure flag and an exception sound, then runs terminating(false), forwards to the screen
     * and marks the call ended. Busy and timeouts set the pended flag, so onCallTerminated leaves
     * terminated() to onCallExceptionSoundStopped: Busy records 5, posts sound 1, and the context
     * finishes when that sound stops.
     */
    @Override
    public void onCallFailure(SID sid, ErrorType errType, ReasonType rt, String detail) {
        Log.i(LOGTAG,"<<<<< onCallFailure >>>> " + "errType: " + errType.toString() + ", rt: " + rt.toString() + ", det: " + detail);
        if (mSID.value() != sid.value()) {
            return;
        }

        if (rt == ReasonType.Declined) {
            mFailAlertTitle = null;
            mFailAlertMsg = mContext.getString(R.string.alert_msg_call_declined);
            mRecentDescType = 2;

            mAudioController.postExceptionSound(3, this);
        } else if (rt == ReasonType.Busy) {
            mFailAlertTitle = null;
            mFailAlertMsg = mContext.getString(R.string.alert_msg_callee_is_busy);
            mRecentDescType = 5;
            mIsCallContextTerminatedPended = true;

            mAudioController.postExceptionSound(1, this);
        } else if (rt == ReasonType.TimedOut || (rt == ReasonType.Unknown && detail.equals("Request Timeout"))) {
            mFailAlertTitle = mContext.getString(R.string.alert_title_call_failure);
            mFailAlertMsg = mContext.getString(R.string.alert_msg_request_timeout);
            mRecentDescType = 6;
            mIsCallContextTerminatedPended = true;

            mAudioController.postExceptionSound(0, this);
        } else if (rt == ReasonType.Media) {
            mFailAlertTitle = mContext.getString(R.string.alert_title_call_failure);
            mFailAlertMsg = mContext.getString(R.string.alert_msg_media_type_mismatch);
            mIsFailure = true;

            // A security engine failure also closes the session here; if the engine refuses,
            // terminated() runs at once.
            if (detail.equals("Security Engine Failure")) {
                RetVal ret = mSPALHandler.closeCall(sid);
                if (ret.isFail()) {
                    Log.e(LOGTAG, "Failed to close call. (sid: " + sid.value() + " / ret: " + ret.toString() + ")");
                    terminated();
                }
            }

            mAudioController.postExceptionSound(3, this);
        } else if (rt == ReasonType.NoTargetUserAccount) {
            mFailAlertTitle = mContext.getString(R.string.alert_title_call_failure);
            mFailAlertMsg = mContext.getString(R.string.alert_msg_callee_not_exist);
            mIsFailure = true;

            mAudioController.postExceptionSound(3, this);
        } else if (rt == ReasonType.NotFound) {
            mFailAlertTitle = mContext.getString(R.string.alert_title_call_failure);
            if (isExtSIPCall() == true) {
                mFailAlertMsg = mContext.getString(R.string.alert_msg_callee_not_exist);
            } else {
                mFailAlertMsg = mContext.getString(R.string.alert_msg_callee_not_connected);
            }
            mIsFailure = true;

            mAudioController.postExceptionSound(3, this);
        } else if (rt == ReasonType.TemporarilyNotAvailable) {
            Log.i(LOGTAG,"===================> onCallFailure >  TemporarilyNotAvailable" + "> details: " + detail);

            mFailAlertTitle = mContext.getString(R.string.alert_title_call_failure);

            if (detail.equals("Temporarily not available (logoff)")) {
                mFailAlertMsg = mContext.getString(R.string.alert_msg_callee_signed_out);
                mAudioController.postExceptionSound(3, this);
            } else if (detail.equals("Temporarily not available (tafic)")) {
                mFailAlertMsg = mContext.getString(R.string.alert_msg_forbidden_tafic);
                mAudioController.postExceptionSound(2, this);
            } else {
                // Without a known detail string, the person's status ID chooses the message: 10
                // and 11 give the same messages as the tafic and logoff details, any other value a
                // fixed literal.
                if ( mPerson.getStatusID() == 10 ) {
                    mFailAlertMsg = mContext.getString(R.string.alert_msg_forbidden_tafic);
                    mAudioController.postExceptionSound(2, this);
                } else if ( mPerson.getStatusID() == 11 ) {
                    mFailAlertMsg = mContext.getString(R.string.alert_msg_callee_signed_out);
                    mAudioController.postExceptionSound(3, this);
                } else {
                    mFailAlertMsg = "현재 상대방이 응대 가능하지 않습니다.";
                    mAudioController.postExceptionSound(3, this);
                }
            }
            mIsFailure = true;
        } else if (rt == ReasonType.Forbidden) {
            mFailAlertTitle = mContext.getString(R.string.alert_title_call_failure);

            if (detail.equals("Forbidden (blk-cvo)")) {
                mFailAlertMsg = mContext.getString(R.string.alert_msg_forbidden_cvo);
            } else if (detail.equals("Forbidden (blk-cvi)")) {
                mFailAlertMsg = mContext.getString(R.string.alert_msg_forbidden_cvi);
            } else if (detail.equals("Forbidden (blk-clo)")) {
                mFailAlertMsg = mContext.getString(R.string.alert_msg_forbidden_clo);
            } else if (detail.equals("Forbidden (rcp-out)")) {
                mFailAlertMsg = mContext.getString(R.string.alert_msg_forbidden_rcp_out);
            } else if (detail.equals("Forbidden (rcp-fw)")) {
                mFailAlertMsg = mContext.getString(R.string.alert_msg_forbidden_rcp_fw);
            } else {
                mFailAlertMsg = mContext.getString(R.string.alert_msg_call_unexpected_error);
            }
            mIsFailure = true;

            mAudioController.postExceptionSound(3, this);
        } else if (rt == ReasonType.DoNotDisturb) {
            mFailAlertTitle = mContext.getString(R.string.alert_title_call_failure);
            mFailAlertMsg = "사용자가 착신허용시간이 아니라 통화를 할 수 없습니다.";
            mIsFailure = true;

            mAudioController.postExceptionSound(2, this);
        } else if (errType == ErrorType.Failure && detail.equals("Call Myself")) {
            mFailAlertTitle = mContext.getString(R.string.alert_title_call_failure);
            mFailAlertMsg = mContext.getString(R.string.alert_msg_call_myself);
            mIsFailure = true;

            mAudioController.postExceptionSound(3, this);
        } else if (errType == ErrorType.Failure && detail.equals("Request Pending")) {
            mFailAlertTitle = mContext.getString(R.string.alert_title_call_failure);
            mFailAlertMsg = mContext.getString(R.string.alert_msg_call_unexpected_error);
            mIsFailure = true;

            mAudioController.postExceptionSound(3, this);
        } else if (errType == ErrorType.Failure && rt == ReasonType.RequestTerminated) {
            mAudioController.postExceptionSound(3, this);
        } else {
            // For unmatched reasons no alert is set while the engine still has active calls;
            // otherwise a generic message is used, with error type, reason and detail appended
            // unless the eMC flavor is built.
            if (mSPALHandler.getActiveCallCount() > 0) {
                mFailAlertTitle = null;
                mFailAlertMsg = null;
            } else {
                mFailAlertTitle = mContext.getString(R.string.alert_title_call_failure);
                mFailAlertMsg = mContext.getString(R.string.toast_unexpected_error)
                        + (SynapseUtils.isFlavorname_eMC() ? ""
                        : " (" + errType.toString() + " / " + rt.toString() + " / " + detail + ")");
            }
            mIsFailure = true;

            mAudioController.postExceptionSound(3, this);
        }

        // Runs after the alert is set, so terminating() replaces it only for registration,
        // handover or media engine failures.
        terminating(false);

        synchronized (mListenerLock) {
            if (null != mCallListener) {
                mCallListener.onCallFailure(sid, errType, rt, detail);
            }
        }
        mCallEnded = true;
    }

    @Override
    public void onCallCancelled(SID sid) {
        if (mSID.value() != sid.value()) {
            return;
        }

        synchronized (mListenerLock) {
            if (null != mCallListener) {
                mCallListener.onCallCancelled(sid);
            }
        }
    }

    /**
     * Engine-side termination runs the same flag-guarded terminating step as a local close.
     */
    @Override
    public void onCallTerminating(SID sid) {
        if (mSID.value() != sid.value()) {
            return;
        }

        Log.i(LOGTAG, "onCallTerminating >> isRegCheckFailed: " + isRegCheckFailed());
        terminating(false);
    }

    /**
     * Releases the wake and WiFi locks taken in ready(), tells the screen, and finishes the
     * context unless an exception sound is pending.
     */
    @Override
    public void onCallTerminated(SID sid) {
        if (mSID.value() != sid.value()) {
            return;
        }

        mMainService.releaseWakeLockFull();
        mMainService.releaseWifiLockFullHighPerf();

        synchronized (mListenerLock) {
            if (null != mCallListener) {
                mCallListener.onCallTerminated(sid);
            }
        }

        if (!mIsCallContextTerminatedPended) {
            terminated();
        }
    }

    /**
     * Called by the audio controller when an exception sound ends. terminated() is flag-guarded,
     * so the sound terminated() posts itself ends here with no effect; clearing the pended flag
     * afterwards lets isTerminated() report the end.
     */
    @Override
    public void onCallExceptionSoundStopped() {
        terminated();
        mIsCallContextTerminatedPended = false;
    }

    /**
     * Last event: forwards, drops every listener and unregisters from engine and Bluetooth, so no
     * later engine callback reaches this context; the running-time refresher is stopped too.
     */
    @Override
    public void onCallReleased(SID sid) {
        if (mSID.value() != sid.value()) {
            return;
        }

        synchronized (mListenerLock) {
            if (null != mCallListener) {
                mCallListener.onCallReleased(sid);
            }

            mCallListener = null;
            mMediaEngineListener = null;
            mBluetoothManagerListener = null;

            mListener = null;
        }

        mSPManager.engineListener.removeListener(this);
        mAudioController.bluetoothController.stateListener = null;

        mCallEnded = true;

        stopCallRunningTimeRefresher();

        Log.i(LOGTAG, "===================> onCallReleased (sid: " + mSID.value() + ") <===================");
    }


    /**
     * MediaProxyReady starts the proxy timers for media proxy sessions and is not forwarded; other
     * states are handled and forwarded only for the Call subject.
     */
    @Override
    public void onMediaEngineStateChange(String subject, SID sid, MediaEngineState meState) {
        if (mSID.value() != sid.value()) return;

        if (meState == MediaEngineState.MediaProxyReady) {
            Log.i(LOGTAG, "********************************************************************************************************");
            Log.i(LOGTAG, "**********************************   MediaEngineState.MediaProxyReady   ********************************");
            Log.i(LOGTAG, "********************************************************************************************************");

            if (mSPALHandler.getMediaConnectType(mSID, StreamType.AUDIO)
                    == MediaConnectType.MEDIAPROXY) {
                mTimerHandler.startAudioMPRefreshTimer();
                if (mMainService.isWiFiUsed() == true && mIsWiFiToCellHandoverEnabled) {
                    mTimerHandler.startAudioMPPingTimer();
                }
            }
        } else if (subject.equals("Call")) {
            if (meState == MediaEngineState.Started) {
                Log.i(LOGTAG, "************************************************************************************************");
                Log.i(LOGTAG, "**********************************   MediaEngineState.Started   ********************************");
                Log.i(LOGTAG, "************************************************************************************************");

                // Started: resets the receive filter, shows 00:00 in the notification and starts
                // the running-time refresher.
                initFilteredRxRatio();

                String notifContext = mContext.getString(R.string.text_notif_call_in_progress)
                        + " - " + "00:00";
                mMainService.updateCallNotif(notifContext);

                if (mCallRunningDelayed) {
                    // Engine callbacks come on the iterate timer's thread, which has no Looper,
                    // so the delay runs on the main Looper. The refresher starts 800 ms later.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startCallRunningTimeRefresher();
                        }
                    }, 800);
                } else {
                    startCallRunningTimeRefresher();
                }

                // Incoming forced-cellular calls move their proxy media to cellular once media
                // starts, on a new thread with re-registration; outgoing ones did so before the
                // invite in startOutgoingCall.
                if (mSPALHandler.getMediaConnectType(mSID, StreamType.AUDIO) == MediaConnectType.MEDIAPROXY) {
                    if (mForceToUseCellular == true && isIncomingCall() == true) {
                        changeNetworkForMediaSession(true, true, true, null, null);
                    }
                }

            } else if (meState == MediaEngineState.Stopped) {
                Log.i(LOGTAG, "************************************************************************************************");
                Log.i(LOGTAG, "**********************************   MediaEngineState.Stopped   ********************************");
                Log.i(LOGTAG, "************************************************************************************************");

                // Keeps the seconds of the run that just ended, so the next Started continues the
                // count instead of starting from zero.
                mStartRunningTime += mCurRunningTime;
                stopCallRunningTimeRefresher();

            }

            synchronized (mListenerLock) {
                if (null != mMediaEngineListener) {
                    mMediaEngineListener.onMediaEngineStateChange(subject, sid, meState);
                }
            }
        }
    }

    /**
     * A Call media failure records its type for terminating()'s alert and running-time correction,
     * closes the call and then tells the screen.
     */
    @Override
    public void onMediaEngineFailure(String subject, SID sid, MediaEngineFailureType meFailureType) {
        if (mSID.value() != sid.value()) return;

        if (subject.equals("Call") == true) {
            mIsMEFailed = true;
            mMEFailureType = meFailureType;
            closeCall();
            synchronized (mListenerLock) {
                if (null != mMediaEngineListener) {
                    mMediaEngineListener.onMediaEngineFailure(subject, sid, meFailureType);
                }
            }
        }
    }

    @Override
    public void onMediaEngineReceivedRTPPacketPrepared(String subject,
                                                       int payloadType, StreamType streamType, byte[] packet) {
    }

    /**
     * With packets counted, the receive percentage is 100 minus lost plus discarded over total:
     * 200 total with 10 lost and 10 discarded gives 90. An outgoing Call report with a zero total
     * posts speakerphone true instead and is not forwarded.
     */
    @Override
    public void onMediaEngineRxStatistics(String subject, SID sid, int totalCount, int lostCount, int discardedCount) {
        if (mSID.value() != sid.value()) return;

        if (subject.equals("Call") && totalCount > 0) {
            calcFilteredRxRatio(100.0f - (float) (lostCount + discardedCount) / (float) totalCount * 100.0f);
            synchronized (mListenerLock) {
                if (null != mMediaEngineListener) {
                    mMediaEngineListener.onMediaEngineRxStatistics(subject, sid, totalCount, lostCount, discardedCount);
                }
            }
        } else if (subject.equals("Call") && mIsIncomingCall == false) {
            mAudioController.postSpeakerphone(true);
        }
    }

    /**
     * Stream info carries a raw session value; only the Call subject of this session updates
     * payload number, MIME type and clock rate, and holdCall picks the music-on-hold file by that
     * clock rate.
     */
    @Override
    public void onMediaEngineStreamInfo(String subject, int sidValue, int payloadNumber, int clockRate, String mimeType) {
        Log.i(LOGTAG, "onMediaEngineStreamInfo: callSID=" + mSID.value() + " subject=" + subject
                + " ptNum=" + payloadNumber + " mime=" + mimeType + " clock=" + clockRate);

        if (mSID.value() == sidValue && subject.equals("Call")) {
            setRtpPayloadNumber(payloadNumber);
            setRtpPayloadMimeType(mimeType);
            setRtpPayloadClockRate(clockRate);
        }
    }

    /**
     * Feeds the RTT filter when handover is enabled: above 180 on WiFi the media moves to
     * cellular, below 80 after that move it moves back, both on new threads with re-registration.
     * The screen gets the rtt after a negative value has been replaced by the timeout.
     */
    @Override
    public void onCallMediaProxyPingAck(SID sid, StreamType strType, int rtt) {
        if (mSID.value() != sid.value()) return;

        if (rtt < 0) {
            rtt = AUDIO_MP_PING_TIMEOUT;
        }
        if (mIsWiFiToCellHandoverEnabled == true) {
            float filteredRTT = calcFilteredRTT((float) rtt);
            if (mIsWiFiToCellHandoverDone == true) {
                if (filteredRTT < RTT_THRESHOLD_C2W) {
                    changeNetworkForMediaSession(false, true, true, null, null);
                }
            } else {
                if (filteredRTT > RTT_THRESHOLD_W2C) {
                    changeNetworkForMediaSession(true, true, true, null, null);
                }
            }
        }

        synchronized (mListenerLock) {
            if (null != mCallListener) {
                mCallListener.onCallMediaProxyPingAck(sid, strType, rtt);
            }
        }
    }

    /**
     * State 1 sets the earpiece route while the call is live; each state is forwarded to the
     * screen's Bluetooth listener when one is attached.
     */
    @Override
    public void onBluetoothStateChanged(int newState) {
        if (newState == 1) {
            if (isTerminated() == false) {
                mAudioController.setRoute(AudioRoute.EARPIECE, true);
            }
        }

        synchronized (mListenerLock) {
            if (null != mBluetoothManagerListener) {
                mBluetoothManagerListener.onBluetoothStateChanged(newState);
            }
        }
    }

    @Override
    public void onCallTextReceived(SID sid, String type, String text, int correlator, String from) {

    }

    @Override
    public void onCallMsgRequestAnswered(SID sid) {

    }

    @Override
    public void onCallMsgRequestFailure(SID sid, ErrorType errType, ReasonType rt, String detail) {

    }

}
