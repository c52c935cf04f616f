/*
 * Listener for the engine's call-forward-number update: a bare success, or a failure with error
 * type, reason and message.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface CallForwardCallback extends EngineListener {
    void onUpdateObjectCallForwardNumberFailure(SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String message);

    void onUpdateObjectCallForwardNumberSuccess();
}
