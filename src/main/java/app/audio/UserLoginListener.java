/*
 * Callbacks for a user account login result: failure carrying message id, response code, error and
 * reason types and two strings, or success.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine.ErrorType;
import com.melridex.snailphone.SnailPhoneEngine.ReasonType;

public interface UserLoginListener extends EngineListener {
    void onLoginUserAccountFailure(
            int msgid,
            int respcode,
            ErrorType errortype,
            ReasonType overalltype,
            String extinfo,
            String specificerror);

    void onLoginUserAccountSuccess();
}
