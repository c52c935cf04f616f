/*
 * Reports JContact info deletion as a bare success, or as a failure with error, reason and info.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface DeleteJContactInfoCallback extends EngineListener {
    void onDeleteJContactInfoSuccess();
    void onDeleteJContactInfoFailure(SnailPhoneEngine.ErrorType error, SnailPhoneEngine.ReasonType reason, String info);
}
