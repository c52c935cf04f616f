/*
 * Reports an urgent logout as a bare success, or as a failure with error, reason and info.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface LogoutUrgentlyCallback extends EngineListener {
    void onLogoutUrgentlySuccess();
    void onLogoutUrgentlyFailure(SnailPhoneEngine.ErrorType error, SnailPhoneEngine.ReasonType reason, String info);
}
