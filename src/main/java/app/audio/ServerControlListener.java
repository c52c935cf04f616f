/*
 * Callbacks, by request ID, for two requests: a control request that reports only success or
 * failure, and a lookup that returns an available file server URI.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine.ErrorType;
import com.melridex.snailphone.SnailPhoneEngine.ReasonType;

public interface ServerControlListener extends EngineListener {
    void onControlSuccess(long requestID);
    void onControlFailure(long requestID, ErrorType errorType, ReasonType reasonType, String taskDescription);

    void onGetAvailFileServerURISuccess(long requestID, String availFileServerURI);
    void onGetAvailFileServerURIFailure(long requestID, ErrorType errorType, ReasonType reasonType,
                                        String taskDescription);
}
