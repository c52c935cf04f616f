/*
 * Result callbacks for an account info update; they carry no request ID, only error and reason
 * types on failure.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine.ErrorType;
import com.melridex.snailphone.SnailPhoneEngine.ReasonType;

public interface UserAccountInfoUpdateListener extends EngineListener {
    void onUpdateUserAccountInfoSuccess();
    void onUpdateUserAccountInfoFailure(ErrorType errorType, ReasonType reasonType, String taskDescription);
}
