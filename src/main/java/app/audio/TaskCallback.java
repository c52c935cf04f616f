package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

/**
 * Listener for the results of the engine's uamGetUAMRealm; only the last registered one hears them.
 */
public interface TaskCallback extends EngineListener {
    void onGetUAMRealmSuccess(String realm);

    void onGetUAMRealmFailure(SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String extra);
}
