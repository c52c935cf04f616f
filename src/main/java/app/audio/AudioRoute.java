package app.audio;

// 音频路由枚举
// EARPIECE 听筒   SPEAKERPHONE 扬声器  HEADPHONE 耳机
public enum AudioRoute {
	/**
	 * applyRoute() switches on ordinal(), so this order must stay EARPIECE, SPEAKERPHONE,
	 * HEADPHONE.
	 */
	EARPIECE, SPEAKERPHONE, HEADPHONE;

	AudioRoute() {
	}
}
