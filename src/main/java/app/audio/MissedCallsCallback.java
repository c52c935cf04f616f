/*
 * Reports fetching and confirming missed calls for a userId. A fetch success delivers the list as
 * raw bytes, and every failure carries error, reason and info.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface MissedCallsCallback extends EngineListener {
    void onGetMissedCallsSuccess(long userId, byte[] missedCalls);
    void onGetMissedCallsFailure(long userId, SnailPhoneEngine.ErrorType error, SnailPhoneEngine.ReasonType reason, String info);
    void onConfirmMissedCallsSuccess(long userId);
    void onConfirmMissedCallsFailure(long userId, SnailPhoneEngine.ErrorType error, SnailPhoneEngine.ReasonType reason, String info);
}
