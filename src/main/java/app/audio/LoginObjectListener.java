/*
 * Callbacks for a login-object request, keyed by request ID; a failure also carries the server
 * code, error and reason types, credentials used, file server URI and retry count.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine.ErrorType;
import com.melridex.snailphone.SnailPhoneEngine.ReasonType;

public interface LoginObjectListener extends EngineListener {
    void onLoginObjectAccountSuccess(long requestID);
    void onLoginObjectAccountFailure(long requestID, int serverCode, ErrorType errorType, ReasonType reasonType,
                                     String loginId, String password, String passphrase,
                                     String fileServerURI, int numRetries, String taskDescription);
}
