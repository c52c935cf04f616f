/*
 * Delivers call events from the engine, each keyed by the SID passed as its first argument. The
 * seven callbacks from onCallInviting through onCallUpdated must return a SnailPhoneEngine.RetVal;
 * the rest return void. The interface gives no default bodies, so an implementer must write every
 * method.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface CallListener extends EngineListener {
    SnailPhoneEngine.RetVal onCallInviting(SnailPhoneEngine.SID sid, long callType, String uri, int count);

    /**
     * The media endpoint arrives split into a long address and a separate int port, with the
     * earlyMedia flag beside them.
     */
    SnailPhoneEngine.RetVal onCallProceeding(SnailPhoneEngine.SID sid, long agentMediaIp, String remoteUri, int agentMediaPort, boolean earlyMedia);

    SnailPhoneEngine.RetVal onCallRinging(SnailPhoneEngine.SID sid, long remoteUri, boolean earlyMedia);

    SnailPhoneEngine.RetVal onCallUpdating(SnailPhoneEngine.SID sid, long remoteUri);

    SnailPhoneEngine.RetVal onCallStreamPrepared(SnailPhoneEngine.SID sid);

    SnailPhoneEngine.RetVal onCallConnected(SnailPhoneEngine.SID sid, long imsId, long agentIds);

    SnailPhoneEngine.RetVal onCallUpdated(SnailPhoneEngine.SID sid, long remoteUri, SnailPhoneEngine.CallUpdateType remoteUpdated);

    void onCallCancelled(SnailPhoneEngine.SID sid);

    /**
     * Failure details come as an ErrorType, a ReasonType and a free-form extra string.
     * onCallReferFailure, onCallMsgRequestFailure and onCallUpdateFailure use the same triple.
     */
    void onCallFailure(SnailPhoneEngine.SID sid, SnailPhoneEngine.ErrorType type, SnailPhoneEngine.ReasonType reason, String extra);

    void onCallTerminating(SnailPhoneEngine.SID sid);

    void onCallTerminated(SnailPhoneEngine.SID sid);

    /**
     * isHeldByMe is reported here and in onCallUpdateDone, each time paired with the
     * CallUpdateType it belongs to.
     */
    void onCallStreamUpdated(SnailPhoneEngine.SID sid, SnailPhoneEngine.CallUpdateType callUpdateType, boolean isHeldByMe);

    void onCallReleased(SnailPhoneEngine.SID sid);

    void onCallUpdateReady(SnailPhoneEngine.SID sid, SnailPhoneEngine.CallUpdateType callUpdateType, boolean error);

    void onCallUpdateDone(SnailPhoneEngine.SID sid, SnailPhoneEngine.CallUpdateType callUpdateType, boolean isHeldByMe);

    /**
     * Carries the error flag from the update-ready form together with the full failure triple, so
     * one handler receives both.
     */
    void onCallUpdateFailure(SnailPhoneEngine.SID sid, SnailPhoneEngine.CallUpdateType callUpdateType, boolean error, SnailPhoneEngine.ErrorType type, SnailPhoneEngine.ReasonType reason, String extra);

    void onCallReferRequested(SnailPhoneEngine.SID sid, String referTo, String referredBy, int referId, String callId);

    void onCallReferNotified(SnailPhoneEngine.SID sid, int status);

    void onCallReferAccepted(SnailPhoneEngine.SID sid);

    void onCallReferFailure(SnailPhoneEngine.SID sid, SnailPhoneEngine.ErrorType type, SnailPhoneEngine.ReasonType reason, String extra);

    void onCallTextReceived(SnailPhoneEngine.SID sid, String remoteUri, String contentType, int textMsgId, String errorType);

    void onCallMediaProxyPingAck(SnailPhoneEngine.SID sid, SnailPhoneEngine.StreamType streamType, int rtcpPacketLossRate);

    void onCallMsgRequestAnswered(SnailPhoneEngine.SID sid);

    void onCallMsgRequestFailure(SnailPhoneEngine.SID sid, SnailPhoneEngine.ErrorType type, SnailPhoneEngine.ReasonType reason, String extra);
}
