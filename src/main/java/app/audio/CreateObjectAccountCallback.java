/*
 * Reports object account creation as a bare success, or as a failure with error, reason and info.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface CreateObjectAccountCallback extends EngineListener {
    void onCreateObjectAccountSuccess();
    void onCreateObjectAccountFailure(SnailPhoneEngine.ErrorType error, SnailPhoneEngine.ReasonType reason, String info);
}
