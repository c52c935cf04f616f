/*
 * Callbacks for fetching the user's rooms and their participants, by request ID: protocol-buffer
 * bytes on success, error and reason types on failure, and byte progress.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine.ErrorType;
import com.melridex.snailphone.SnailPhoneEngine.ReasonType;

public interface MyRoomsListener extends EngineListener {
    void onGetMyRoomsNParticipantsSuccess(long requestID, byte[] myChatRoomsAsProtocolBuffer);
    void onGetMyRoomsNParticipantsFailure(long requestID, ErrorType errorType, ReasonType reasonType, String taskDescription);
    void onProgressForRecvMyRoomsNParticipants(long requestID, long totalSize, long writtenSize);
}
