/*
 * Listener for a user-account-info request. Every callback carries the request id and user id.
 * Successes are split by kind (numbers, objects, photo, profile), each with a count and raw bytes,
 * alongside a target-determined event and one failure callback.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface UserAccountCallback extends EngineListener {
    void onGetUserAccountInfoCNumbersSuccess(int requestId, long userId, int count, byte[] data);

    void onGetUserAccountInfoFailure(int requestId, long userId, SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String message);

    void onGetUserAccountInfoObjectsSuccess(int requestId, long userId, int count, byte[] data);

    void onGetUserAccountInfoPhotoSuccess(int requestId, long userId, int count, byte[] data, byte[] photo);

    void onGetUserAccountInfoProfileSuccess(int requestId, long userId, int count, byte[] data);

    void onGetUserAccountInfoTargetDetermined(int requestId, long userId, String target, String targetName, int targetType);
}
