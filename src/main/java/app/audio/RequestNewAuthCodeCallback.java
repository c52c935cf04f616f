/*
 * Reports an auth code request: success gives code, number, id and expiresIn, and failure gives
 * error details.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface RequestNewAuthCodeCallback extends EngineListener {
    void onRequestNewAuthCodeSuccess(String authCode, String authNumber, String authId, int expiresIn);
    void onRequestNewAuthCodeFailure(SnailPhoneEngine.ErrorType error, SnailPhoneEngine.ReasonType reason, String info);
}
