package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

/**
 * Listener for the results of the engine's uamUpdateObjectAccountInfo; only the last registered one hears them.
 */
public interface SpecCallback extends EngineListener {
    void onUpdateObjectAccountInfoSuccess();

    void onUpdateObjectAccountInfoFailure(SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String extra);
}
