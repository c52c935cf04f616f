/*
 * Reports user account creation as a bare success, or as a failure with error, reason and info.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface CreateUserAccountCallback extends EngineListener {
    void onCreateUserAccountSuccess();
    void onCreateUserAccountFailure(SnailPhoneEngine.ErrorType error, SnailPhoneEngine.ReasonType reason, String info);
}
