/*
 * Tracks an upload by uploadId through ready, chunk-preparation, success and failure callbacks;
 * the failure callback carries error, reason and info.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface UploadStreamCallback extends EngineListener {
    void onUploadStreamReady(long uploadId);
    void onUploadStreamPrepareChunk(long uploadId, byte[] data);
    void onUploadStreamSuccess(long uploadId);
    void onUploadStreamFailure(long uploadId, SnailPhoneEngine.ErrorType error, SnailPhoneEngine.ReasonType reason, String info);
}
