/*
 * Receives a text message as raw bytes, together with the remote URI, content type and message id.
 */
package app.audio;

public interface OtherTextListener extends EngineListener {
    void onOtherTextReceived(String remoteUri, String contentType, int textMsgId, byte[] data);
}
