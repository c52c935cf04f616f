/*
 * Passes per-call media socket commands to the engine, which it reaches through the
 * SipController's host. Both methods return without doing anything when the call ID is null or the
 * host has no engine, so calls made before the engine exists have no effect.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.snailphone.SnailPhoneEngine.SID;
import com.melridex.snailphone.SnailPhoneEngine.StreamType;

public final class MediaSocketController {
    public final SipController sipController;

    public MediaSocketController(SipController sipController) {
        this.sipController = sipController;
    }

    public void updateMediaSocket(SID callId, StreamType streamType, String socketAddress) {
        if (callId == null) {
            return;
        }
        SnailPhoneEngine engine = sipController.host.engine;
        if (engine == null) {
            return;
        }
        engine.spalMPUpdateMediaSocket(callId, streamType, socketAddress);
    }

    public void disconnectMedia(SID callId, StreamType streamType) {
        if (callId == null) {
            return;
        }
        SnailPhoneEngine engine = sipController.host.engine;
        if (engine == null) {
            return;
        }
        engine.spalMPDisconnectCtrlSession(callId, streamType);
    }

}
