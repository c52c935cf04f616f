/*
 * Tracks a download by downloadId through ready (with totalBytes), chunk, success and failure
 * callbacks; the failure callback carries error, reason and info.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface DownloadStreamCallback extends EngineListener {
    void onDownloadStreamReady(long downloadId, long totalBytes);
    void onDownloadStreamChunkPrepared(long downloadId, byte[] data);
    void onDownloadStreamSuccess(long downloadId);
    void onDownloadStreamFailure(long downloadId, SnailPhoneEngine.ErrorType error, SnailPhoneEngine.ReasonType reason, String info);
}
