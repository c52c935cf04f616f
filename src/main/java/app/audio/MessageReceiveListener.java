/*
 * Fetch-messages callbacks by request ID: protocol-buffer bytes on success, error and reason types
 * on failure, and progress as bytes written against a total.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine.ErrorType;
import com.melridex.snailphone.SnailPhoneEngine.ReasonType;

public interface MessageReceiveListener extends EngineListener {
    void onGetMsgsSuccess(long requestID, byte[] msgsAsProtocolBuffer);
    void onGetMsgsFailure(long requestID, ErrorType errorType, ReasonType reasonType, String taskDescription);
    void onProgressForRecvMsgs(long requestID, long totalSize, long writtenSize);
}
