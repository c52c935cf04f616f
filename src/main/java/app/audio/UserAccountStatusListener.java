/*
 * Account status callbacks by request ID: success gives a file URI, email and password pattern,
 * and failure adds the server's HTTP digest qop and realm.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine.ErrorType;
import com.melridex.snailphone.SnailPhoneEngine.ReasonType;

public interface UserAccountStatusListener extends EngineListener {
    void onGetUserAccountStatusSuccess(long requestID, String fileURI, String email, String passwordPattern);
    void onGetUserAccountStatusFailure(long requestID, String serverAuthHTTPDigestQop, String serverAuthHTTPDigestRealm,
                                       ErrorType errorType, ReasonType reasonType, String taskDescription);
}
