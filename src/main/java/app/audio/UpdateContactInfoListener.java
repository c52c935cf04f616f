/*
 * Contact info update callbacks. Success carries no data; failure carries error, reason and
 * message.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface UpdateContactInfoListener extends EngineListener {
    void onUpdateJContactInfoFailure(SnailPhoneEngine.ErrorType error, SnailPhoneEngine.ReasonType reason,
            String message);

    void onUpdateJContactInfoSuccess();
}
