/*
 * Sends an account's message payload through the host's engine and returns the engine's result
 * unchanged, so the result's meaning comes from the engine.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine.RetVal;

public final class EngineMessageSender {

    public final SnailPhoneManager host;

    public EngineMessageSender(SnailPhoneManager host) {
        this.host = host;
    }

    public RetVal sendMessage(long accountId, byte[] payload) {
        return host.engine.imSendMsg(accountId, payload);
    }

}
