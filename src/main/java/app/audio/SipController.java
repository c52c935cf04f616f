/*
 * Wraps the host's engine for call signalling: registration, unregistration, closing calls, DTMF,
 * transport reset, the media interface address and state queries, and it owns a
 * MediaSocketController for media socket calls. Commands read host.engine again on each call, and
 * return early or give FailInvalidObject when it or the call ID is null. getMediaConnectType and
 * getCallState answer a null call ID with NORMAL and Terminated. unregisterBlocking polls the
 * engine on the calling thread and records the outcome in the unregistered flag.
 */
package app.audio;

import android.util.Log;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.snailphone.SnailPhoneEngine.CallState;
import com.melridex.snailphone.SnailPhoneEngine.MediaConnectType;
import com.melridex.snailphone.SnailPhoneEngine.RegisterState;
import com.melridex.snailphone.SnailPhoneEngine.RetVal;
import com.melridex.snailphone.SnailPhoneEngine.SID;
import com.melridex.snailphone.SnailPhoneEngine.StreamType;

public final class SipController {

    public final SnailPhoneManager host;
    /**
     * Outcome of the last unregisterBlocking; it starts true and becomes false when the engine is
     * missing, needs auth info, or is not Unregistered at the end.
     */
    public boolean unregistered;

    public final MediaSocketController media;

    public SipController(SnailPhoneManager host) {
        this.host = host;

        unregistered = true;
        media = new MediaSocketController(this);
    }

    public RetVal closeCall(SID callId) {
        if (callId == null) {
            return RetVal.FailInvalidObject;
        }

        SnailPhoneEngine engine = host.engine;
        if (engine == null) {
            return RetVal.FailInvalidObject;
        } else {
            return engine.spalCloseCall(callId);
        }
    }

    public void register() {
        SnailPhoneEngine engine = host.engine;
        if (engine == null) {
            return;
        } else {
            engine.spalRegister();
        }
    }

    /**
     * Blocks the caller, polling about every 4 ms and driving the engine with iterateProc, until
     * the register state is Unregistered or the round budget runs out.
     */
    public void unregisterBlocking(int timeout) {
        Log.i("SnailPhoneManager","[SnailphoneManager unregisterWithBlock] "+timeout+" ms");
        SnailPhoneManager host = this.host;
        boolean doneUnregister = false;
        // Example: a timeout of 100 gives count 25; the loop breaks when count is -1, so there are
        // at most 27 rounds and about 108 ms of sleep, plus engine time.
        int count = timeout / 4;	// 4ms
        while (true)
        {
            // Checked before each attempt. When there is no engine or auth info is needed, this
            // returns at once with unregistered false.
            if (host.engine == null || host.engine.isObjectAuthInfoNeeded()) {
                unregistered = false;
                return;
            }

            // spalUnregister is retried each round until it returns a non-failure; after that,
            // rounds only iterate and poll.
            if (!doneUnregister) {
                RetVal unregisterRetVal;
                SnailPhoneEngine engine = host.engine;
                if (engine == null) {
                    unregisterRetVal = RetVal.FailInvalidObject;
                } else {
                    unregisterRetVal = engine.spalUnregister();
                }
                if (!unregisterRetVal.isFail()) {
                    doneUnregister = true;
                } else if (unregisterRetVal == RetVal.FailInappropriateState) {
                    Log.i("SnailPhoneManager","unregisterWithBlock >>> RetVal.FailInappropriateState");
                    return;
                }
            }

            host.engine.iterateProc();

            try {
                Thread.sleep(4);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (getRegisterState() == RegisterState.Unregistered) {
                break;
            }

            if (count < 0) {
                break;
            }
            count--;
        }
        // Decided from the final state, so reaching Unregistered in the last round counts as
        // success even when the count has run out.
        if (getRegisterState() != RegisterState.Unregistered) {
            unregistered = false;
        }
        else {
            unregistered = true;
        }
    }

    public void resetTransport() {
        SnailPhoneEngine engine = host.engine;
        if (engine == null) {
            return;
        } else {
            engine.spalResetTransport();
        }
    }

    public void sendDtmf(SID callId, int mediaId, int tone) {
        if (callId == null) {
            return;
        }

        SnailPhoneEngine engine = host.engine;
        if (engine == null) {
            return;
        } else {
            engine.spalSendDTMF(callId, mediaId, tone);
        }
    }

    public void setInterfaceAddress(SID callId, StreamType streamType, String address) {
        if (callId == null) {
            return;
        }

        SnailPhoneEngine engine = host.engine;
        if (engine == null) {
            return;
        } else {
            engine.spalSetItfIPAddrForMedia(callId, streamType, address);
        }
    }

    public RegisterState getRegisterState() {
        return host.engine.spalGetRegisterState();
    }

    public MediaConnectType getMediaConnectType(SID callId, StreamType streamType) {
        if (callId == null) {
            return MediaConnectType.NORMAL;
        }

        return host.engine.spalGetMediaConnectType(callId, streamType);
    }

    public CallState getCallState(SID callId) {
        if (callId == null) {
            return CallState.Terminated;
        }

        return host.engine.spalGetCallState(callId);
    }

    public int getActiveCallCount() {
        return host.engine.spalGetNumOfActiveCalls();
    }
}
