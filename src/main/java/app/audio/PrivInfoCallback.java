/*
 * Listener for a priv-info request. Success and failure both carry the request id, along with raw
 * bytes or error details.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface PrivInfoCallback extends EngineListener {
    void onGetPrivInfoContFailure(long requestId, SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String message);

    void onGetPrivInfoContSuccess(long requestId, byte[] data);
}
