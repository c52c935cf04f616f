/*
 * Listener for the engine's object block-flags update: a bare success, or a failure with error
 * type, reason and message.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface ObjectBlockCallback extends EngineListener {
    void onUpdateObjectBlockFlagsFailure(SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String message);

    void onUpdateObjectBlockFlagsSuccess();
}
