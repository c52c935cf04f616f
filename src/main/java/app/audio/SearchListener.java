/*
 * Search callbacks echo requestId and type. Success returns raw bytes; failure returns the
 * engine's error, reason and message.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface SearchListener extends EngineListener {
    void onSearchFailure(long requestId, int type, SnailPhoneEngine.ErrorType error,
            SnailPhoneEngine.ReasonType reason, String message);

    void onSearchSuccess(long requestId, int type, byte[] data);
}
