package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

/**
 * The engine's key exchange steps; only the first registered one hears them.
 */
public interface NcKeyListener extends EngineListener {
    void onNcCPSKeyPrepared(SnailPhoneEngine.SID sid, byte[] data, int length, int enableCsp);

    void onNcCRKeyPreparedAndCPSKeyNeeded(SnailPhoneEngine.SID sid, byte[] data, int length, int enableCsp);

    void onNcCSKeyNeeded(SnailPhoneEngine.SID sid);

    void onNcCSKeyPreparedAndCRKeyNeeded(SnailPhoneEngine.SID sid, byte[] data);
}
