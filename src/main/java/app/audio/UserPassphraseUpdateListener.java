/*
 * Result callbacks for an urgent passphrase update, without a request ID; a failure gives error
 * and reason types and a task description.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine.ErrorType;
import com.melridex.snailphone.SnailPhoneEngine.ReasonType;

public interface UserPassphraseUpdateListener extends EngineListener {
    void onUpdateUserPassphraseUrgentlySuccess();
    void onUpdateUserPassphraseUrgentlyFailure(ErrorType errorType, ReasonType reasonType, String taskDescription);
}
