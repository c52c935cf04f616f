/*
 * Send-message callbacks by request ID: a results code and message ID on success, error and reason
 * types on failure, and progress as bytes written against a total.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine.ErrorType;
import com.melridex.snailphone.SnailPhoneEngine.ReasonType;

public interface MessageSendListener extends EngineListener {
    void onSendMsgSuccess(long requestID, int results, long messageId);
    void onSendMsgFailure(long requestID, ErrorType errorType, ReasonType reasonType, String taskDescription);
    void onProgressForSendMsg(long requestID, long totalSize, long writtenSize);
}
