/*
 * Receives media engine events, each tagged with a mediaId string. State changes, receive
 * statistics and failures also carry a SID; stream info and received RTP packets do not.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface MediaEngineListener extends EngineListener {
    void onMediaEngineStateChange(String mediaId, SnailPhoneEngine.SID sid, SnailPhoneEngine.MediaEngineState state);

    void onMediaEngineStreamInfo(String mediaId, int streamCount, int streamParam1, int streamParam2, String streamInfo);

    void onMediaEngineReceivedRTPPacketPrepared(String mediaId, int rtpReady, SnailPhoneEngine.StreamType rtpPort, byte[] rtpPacket);

    void onMediaEngineRxStatistics(String mediaId, SnailPhoneEngine.SID sid, int stat1, int stat2, int stat3);

    void onMediaEngineFailure(String mediaId, SnailPhoneEngine.SID sid, SnailPhoneEngine.MediaEngineFailureType type);
}
