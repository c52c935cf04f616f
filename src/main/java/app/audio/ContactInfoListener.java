/*
 * Contact info request callbacks, each keyed by request id and contact id. Numbers, profile and
 * photo successes carry a size and raw bytes (photo adds extra bytes); failure carries error,
 * reason and message.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface ContactInfoListener extends EngineListener {
    void onGetJContactInfoCNumbersSuccess(int requestId, long contactId, int size,
            byte[] data);

    void onGetJContactInfoFailure(int requestId, long contactId, SnailPhoneEngine.ErrorType error,
            SnailPhoneEngine.ReasonType reason, String message);

    void onGetJContactInfoPhotoSuccess(int requestId, long contactId, int size,
            byte[] data, byte[] extraData);

    void onGetJContactInfoProfileSuccess(int requestId, long contactId, int size,
            byte[] data);

    void onGetJContactInfoTargetDetermined(int requestId, long contactId, String target);
}
