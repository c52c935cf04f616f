/*
 * Reports normal and urgent auth number requests through separate callback pairs. Each success
 * gives authNumber, authId and jid, and each failure gives error, reason and info.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface RequestNewAuthNumberCallback extends EngineListener {
    void onRequestNewAuthNumberSuccess(String authNumber, String authId, String jid);
    void onRequestNewAuthNumberFailure(SnailPhoneEngine.ErrorType error, SnailPhoneEngine.ReasonType reason, String info);

    void onRequestNewAuthNumberUrgentlySuccess(String authNumber, String authId, String jid);
    void onRequestNewAuthNumberUrgentlyFailure(SnailPhoneEngine.ErrorType error, SnailPhoneEngine.ReasonType reason, String info);
}
