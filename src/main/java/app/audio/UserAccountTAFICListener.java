/*
 * Result callbacks for a TAFIC account update, with no request ID; a failure reports error and
 * reason types and a task description.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine.ErrorType;
import com.melridex.snailphone.SnailPhoneEngine.ReasonType;

public interface UserAccountTAFICListener extends EngineListener {
    void onUpdateUserAccountTAFICSuccess();
    void onUpdateUserAccountTAFICFailure(ErrorType errorType, ReasonType reasonType, String taskDescription);
}
