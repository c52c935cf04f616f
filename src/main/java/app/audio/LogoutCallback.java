/*
 * Reports a logout as a bare success, or as a failure with error, reason and info.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface LogoutCallback extends EngineListener {
    void onLogoutSuccess();
    void onLogoutFailure(SnailPhoneEngine.ErrorType error, SnailPhoneEngine.ReasonType reason, String info);
}
