/*
 * Reports register and unregister outcomes for a SID. Each has a success callback and a failure
 * callback carrying error, reason and info.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface RegisterCallback extends EngineListener {
    void onRegisterSuccess(SnailPhoneEngine.SID sid);
    void onRegisterFailure(SnailPhoneEngine.SID sid, SnailPhoneEngine.ErrorType error, SnailPhoneEngine.ReasonType reason, String info);
    void onUnregisterSuccess(SnailPhoneEngine.SID sid);
    void onUnregisterFailure(SnailPhoneEngine.SID sid, SnailPhoneEngine.ErrorType error, SnailPhoneEngine.ReasonType reason, String info);
}
