/*
 * Reports user account deletion as a bare success, or as a failure with error, reason and info.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface DeleteUserAccountCallback extends EngineListener {
    void onDeleteUserAccountSuccess();
    void onDeleteUserAccountFailure(SnailPhoneEngine.ErrorType error, SnailPhoneEngine.ReasonType reason, String info);
}
