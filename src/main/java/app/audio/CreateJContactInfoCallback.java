/*
 * Reports JContact info creation as a bare success, or as a failure with error, reason and info.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface CreateJContactInfoCallback extends EngineListener {
    void onCreateJContactInfoSuccess();
    void onCreateJContactInfoFailure(SnailPhoneEngine.ErrorType error, SnailPhoneEngine.ReasonType reason, String info);
}
