/*
 * Group table fetch callbacks. Success gives a size and a byte payload; failure gives error
 * details.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface OrgJGroupTableListener extends EngineListener {
    void onGetOrgJGroupTableFailure(SnailPhoneEngine.ErrorType error, SnailPhoneEngine.ReasonType reason,
            String message);

    void onGetOrgJGroupTableSuccess(int size, byte[] data);
}
