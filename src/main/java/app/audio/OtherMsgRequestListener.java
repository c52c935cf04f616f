package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

/**
 * Answer to an out-of-call message request; only the first registered one hears it.
 */
public interface OtherMsgRequestListener extends EngineListener {
    void onOtherMsgRequestAnswered(SnailPhoneEngine.SID sid, long token);

    void onOtherMsgRequestFailure(SnailPhoneEngine.SID sid, long token, SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String extra);
}
