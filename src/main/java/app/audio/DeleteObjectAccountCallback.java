package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

/**
 * Result of the engine's uamDeleteObjectAccount; only the last registered one hears it.
 */
public interface DeleteObjectAccountCallback extends EngineListener {
    void onDeleteObjectAccountSuccess();

    void onDeleteObjectAccountFailure(SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String extra);
}
