/*
 * Single no-argument callback for when a call-exception sound stops.
 */
package app.audio;

// 呼叫异常提示音停止时的回调
public interface CallExceptionSoundListener {
	void onCallExceptionSoundStopped();
}
