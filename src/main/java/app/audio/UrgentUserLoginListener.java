/*
 * Callbacks for an urgent user account login: failure with message id, response code, error and
 * reason types and two text details, or success.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine.ErrorType;
import com.melridex.snailphone.SnailPhoneEngine.ReasonType;

public interface UrgentUserLoginListener extends EngineListener {
    void onLoginUserAccountUrgentlyFailure(
            int msgid,
            int respcode,
            ErrorType errortype,
            ReasonType overalltype,
            String extinfo,
            String specificerror);

    void onLoginUserAccountUrgentlySuccess();
}
