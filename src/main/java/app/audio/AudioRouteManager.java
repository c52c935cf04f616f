/*
 * Manages call audio. The constructor wires up a Bluetooth headset receiver and loads two alert
 * sounds. configureAudioInterface picks the Java or the OpenSL ES audio system and writes that
 * choice into the engine config; later calls switch the route, mute the microphone and set the AEC
 * and DRC levels through the engine. audioRoute, micMuted, capturerReady and callActive are state
 * shared between these calls: setRoute records a route and applies it only while a call or the
 * capturer is active. Several actions are posted to the owning manager's handler instead of
 * running on the caller's thread, and audioInterfaceType stays 0 until configureAudioInterface
 * succeeds, which affects getAudioMode and setAecFeedbackDelay.
 */
package app.audio;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import com.ericssonlg.emc.R;
import com.melridex.neutron.android.SystemInfo;
import com.melridex.snailphone.SnailPhoneEngine;
import androidx.core.content.ContextCompat;

/**
 * 通话音频路由管理器。
 * <p>
 * 负责管理通话期间的音频设备状态：
 * <ul>
 *   <li><b>AudioManager 状态</b> - 通过 {@link AudioManager} 管理扬声器外放、音频模式（MODE_NORMAL / MODE_IN_CALL / MODE_IN_COMMUNICATION）。</li>
 *   <li><b>音频路由</b> - 支持听筒(EARPIECE)、扬声器(SPEAKERPHONE)、耳机(HEADPHONE) 三种路由切换，
 *       通过 {@link #setRoute(AudioRoute, boolean)} 管理。</li>
 *   <li><b>提示音</b> - 消息提示音与振动，通过 {@link SoundPool} 和 {@link Vibrator} 播放。</li>
 *   <li><b>蓝牙耳机</b> - 通过 {@link BluetoothAudioManager} 管理蓝牙耳机连接。</li>
 * </ul>
 * </p>
 */
public final class AudioRouteManager {
	/**
	 * Owning manager. Its context field is the Android Context used for system services, receiver
	 * registration and sound loading. It also supplies config, engine, handler, callSession and
	 * deviceParams.
	 */
	public final SnailPhoneManager context;
	// 蓝牙耳机连接管理器。
	public final BluetoothAudioManager bluetoothController;

	public final AudioManager audioManager; // 系统音频管理器。
	public final Vibrator vibrator; // 振动器。

	/**
	 * Stays 0 until configureAudioInterface succeeds. While it is 0, getAudioMode skips the Galaxy
	 * S check and setAecFeedbackDelay falls back to the device default.
	 */
	public int audioInterfaceType; // 音频接口类型：1=Android Java、2=OpenSL ES。

	// 当前音频路由（听筒 / 扬声器 / 耳机）。
    public AudioRoute audioRoute = AudioRoute.EARPIECE;
    /**
     * setRoute clears this before applying a route and applyRoute sets it again at its end, so
     * false means a route change is pending or still in progress.
     */
    public boolean routeApplied = true; // 路由是否已应用到系统。

	// 麦克风是否静音。
    public boolean micMuted = false;

	/**
	 * The pool holds at most one playing stream.
	 */
	public final SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0); // 提示音播放池。
	public final int[] soundIds = new int[2]; // 提示音 ID 数组：[0]=消息音、[1]=嘟嘟音。
	public MediaPlayer mediaPlayer = null;
	public Ringtone ringtone = null;
	/**
	 * When this or capturerReady is true, setRoute applies the route instead of only storing it.
	 */
	public boolean callActive = false;
	public boolean soundStopPending = false;
	public CallExceptionSoundListener exceptionSoundListener = null; // 呼叫异常提示音结束回调。

	/** 麦克风是否已开启（采集就绪）。 */
	public boolean capturerReady = false;
	public boolean audioActive = false;

	/** 音频模式是否已初始化。 */
	public boolean modeInitialized;

	/**
	 * Every controller field is set before registerReceiver, because broadcasts may arrive as soon
	 * as the receiver is registered. connectionState points back at this manager.
	 */
	public AudioRouteManager(SnailPhoneManager context) {
		this.context = context;
        audioManager = (AudioManager) context.context.getSystemService(Context.AUDIO_SERVICE);
        // Device-specific SCO delay, copied into the controller's scoDelayMs.
        long heartbeatMs = context.deviceParams.bluetoothScoDelayMs;
        bluetoothController = new BluetoothAudioManager();
        bluetoothController.headsetConnected = false;
        bluetoothController.useA2dp = true;
        bluetoothController.scoRetryCount = 0;
        bluetoothController.lastScoConnectTime =
                System.currentTimeMillis();
        bluetoothController.scoActive = false;
        bluetoothController.context = context.context;
        bluetoothController.connectionState = this;
        bluetoothController.scoDelayMs = heartbeatMs;
        bluetoothController.audioManager =
                (AudioManager) context.context
                        .getSystemService(Context.AUDIO_SERVICE);
        // The adapter is stored even when the connect permission is missing. The check only logs
        // an error and construction goes on.
        if ((bluetoothController.bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter()) != null
                && ContextCompat.checkSelfPermission(
                context.context, "android.permission.BLUETOOTH_CONNECT")
                != 0) {
            Log.e("BluetoothManager",
                    "*** BluetoothManager : BLUETOOH_CONNECT Is NOT PERMISSION_Granted");
        }
        vibrator = (Vibrator) context.context
                .getSystemService(Context.VIBRATOR_SERVICE);
        // Listens for a vendor headset category, a platform-dependent connection event taken from
        // SystemInfo, adapter connection state changes and vendor headset events.
        IntentFilter btFilter = new IntentFilter();
        btFilter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
        btFilter.addAction(SystemInfo.Compatibility.getAudioManagerEventForBluetoothConnectionStateChangedEvent());
        btFilter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
        btFilter.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");
        context.context.registerReceiver(bluetoothController, btFilter);
        // The retry counter and timestamp are reset again just before connectHeadsetProfile, after
        // registration.
        bluetoothController.scoRetryCount = 0;
        bluetoothController.lastScoConnectTime = System
                .currentTimeMillis();
        bluetoothController.connectHeadsetProfile();
        // useA2dp is true while connectHeadsetProfile runs and becomes false right after it
        // returns.
        bluetoothController.useA2dp = false;
        // Loading is asynchronous. Index 0 is the message sound that playMessageAlert plays; index
        // 1 is not played in this class.
        soundIds[0] = soundPool.load(context.context, R.raw.a_diding, 1);
        soundIds[1] = soundPool.load(context.context,
				R.raw.call_medium_toot_toot, 1);
    }

	/**
	 * 配置 Android 音频接口（Java 层 or OpenSL ES）。
	 * <p>
	 * 根据系统版本和设备能力选择音频框架，并写入采集/播放相关配置。
	 * </p>
	 *
	 * @param audioInterfaceType 偏好类型：0=自动选择，2=强制 OpenSL ES，其他=Java 层
	 * @return true=配置成功，false=当前设备 OpenSL ES 不可用
	 */
	public final boolean configureAudioInterface(
			int audioInterfaceType) {
		// These defaults survive only on the OpenSL ES paths, where the capturer stream stays 3.
		// The Java paths take the capturer stream from deviceParams and leave the renderer stream
		// at 0.
		int streamType = 3;
		int loudspeakerStreamType = 0;
		int device;
		// Example: preference 2 on a device that has OpenSL ES and is not a Galaxy S gives the
		// OpenSLES id, capturer stream 3, renderer stream 1 and audioInterfaceType 2. Any
		// preference other than 0 or 2 takes the Java path.
		if (audioInterfaceType != 0) {
			if (audioInterfaceType != 2) {
				device = com.melridex.snailphone.SnailPhoneEngine.AudioSystemType.AndroidJNI
						.id();
				streamType = context.deviceParams.capturerStreamType;
				this.audioInterfaceType = 1;
			} else {
				// Returns before touching the config or audioInterfaceType, so the previous setup
				// stays in force.
				if (!SystemInfo.Device.hasOpenSLES()) {
					return false;
				}
				device = com.melridex.snailphone.SnailPhoneEngine.AudioSystemType.OpenSLES.id();
				// Galaxy S devices keep renderer stream 0; all others get 1.
				loudspeakerStreamType = !SystemInfo.Device.isGalaxyS() ? 1
						: 0;
				this.audioInterfaceType = 2;
			}
		} else if (!SystemInfo.Version.sdkAboveOrEqual(16) && !SystemInfo.Version.sdkAboveOrEqual(15)) {
			if (SystemInfo.Device.hasOpenSLES()) {
				device = com.melridex.snailphone.SnailPhoneEngine.AudioSystemType.OpenSLES
						.id();
				loudspeakerStreamType = !SystemInfo.Device.isGalaxyS() ? 1
						: 0;
				this.audioInterfaceType = 2;
			} else {
				device = com.melridex.snailphone.SnailPhoneEngine.AudioSystemType.AndroidJNI
						.id();
				streamType = context.deviceParams.capturerStreamType;
				this.audioInterfaceType = 1;
			}
		} else {
			device = com.melridex.snailphone.SnailPhoneEngine.AudioSystemType.AndroidJNI
					.id();
			streamType = context.deviceParams.capturerStreamType;
			this.audioInterfaceType = 1;
		}
		Log.i("SnailPhoneManager", "audio interface type: "
				.concat(this.audioInterfaceType == 1 ? "Android-JAVA" : "OpenSL-ES"));
		Log.i("SnailPhoneManager", (new StringBuilder())
				.append("audio capturer stream type: ").append(streamType)
				.toString());
		Log.i("SnailPhoneManager", (new StringBuilder())
				.append("audio renderer stream type: ")
				.append(loudspeakerStreamType).toString());
		Log.i("SnailPhoneManager", (new StringBuilder())
				.append("audio renderer low delay hack used: ")
				.append(context.config.getConfigBoolean(
						com.melridex.snailphone.SnailPhoneEngine.ConfigType.Main,
						"audio", "enable_renderer_low_delay_hack.b"))
				.toString());

		// The same system type id goes to the capturer, the renderer and both ringback-tone paths.
		// Capture-side keys get streamType and render-side keys get loudspeakerStreamType.
		context.config.setConfigInt32(
				com.melridex.snailphone.SnailPhoneEngine.ConfigType.Main,
				"audio", "capturer_system_type.i32", device);
		context.config.setConfigInt32(
				com.melridex.snailphone.SnailPhoneEngine.ConfigType.Main,
				"audio", "capturer_stream_type.i32", streamType);
		context.config.setConfigInt32(
				com.melridex.snailphone.SnailPhoneEngine.ConfigType.Main,
				"audio", "renderer_system_type.i32", device);
		context.config.setConfigInt32(
				com.melridex.snailphone.SnailPhoneEngine.ConfigType.Main,
				"audio", "renderer_stream_type.i32", loudspeakerStreamType);
		// Copied from deviceParams whichever interface was chosen.
		context.config.setConfigBoolean(
				com.melridex.snailphone.SnailPhoneEngine.ConfigType.Main,
				"audio", "enable_renderer_low_delay_hack.b", context.deviceParams.rendererLowDelayHack);
		context.config.setConfigInt32(
				com.melridex.snailphone.SnailPhoneEngine.ConfigType.Main,
				"audio",
				"local_rbtone_renderer_system_type.i32",
				device);
		context.config.setConfigInt32(
				com.melridex.snailphone.SnailPhoneEngine.ConfigType.Main,
				"audio",
				"local_rbtone_renderer_stream_type.i32",
				loudspeakerStreamType);
		context.config.setConfigInt32(
				com.melridex.snailphone.SnailPhoneEngine.ConfigType.Main,
				"audio",
				"remote_rbtone_capturer_system_type.i32",
				device);
		context.config.setConfigInt32(
				com.melridex.snailphone.SnailPhoneEngine.ConfigType.Main,
				"audio",
				"remote_rbtone_capturer_stream_type.i32",
				streamType);
		context.config.setConfigInt32(
				com.melridex.snailphone.SnailPhoneEngine.ConfigType.Main,
				"audio",
				"remote_rbtone_renderer_system_type.i32",
				device);
		context.config.setConfigInt32(
				com.melridex.snailphone.SnailPhoneEngine.ConfigType.Main,
				"audio",
				"remote_rbtone_renderer_stream_type.i32",
				loudspeakerStreamType);
		return true;
	}

	// 根据音频接口类型和系统版本选择通话时使用的音频模式
	public final int getAudioMode()
	{
		// Only the Java interface can return MODE_NORMAL, and only on devices that SystemInfo
		// flags for the Galaxy S speaker workaround. Otherwise SDK 11 and up gets
		// MODE_IN_COMMUNICATION and older releases get MODE_IN_CALL.
		if (audioInterfaceType == 1) {
			if (SystemInfo.Device.needSpeakerHackForGalaxyS())
				return AudioManager.MODE_NORMAL;
		}
		return SystemInfo.Version.sdkAboveOrEqual(11) ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_IN_CALL;
	}

	// 首次调用时设置系统音频模式
	public static void applyAudioMode(final AudioRouteManager audioService)
	{
		// Runs once per manager. modeInitialized is set before setMode and never cleared in this
		// class, so later calls do nothing.
		if (!audioService.modeInitialized)
		{
			audioService.modeInitialized = true;
			int mode;
			// When a Bluetooth headset is available, the computed mode is used. Otherwise
			// deviceParams.audioMode wins unless it is -3, which falls back to the computed mode;
			// for example, an audioMode of 0 with no headset sets mode 0.
			if (audioService.bluetoothController.isHeadsetAvailable()) {
				mode = audioService.getAudioMode();
			} else {
				mode = audioService.context.deviceParams.audioMode;
				if (mode == -3) {
					mode = audioService.getAudioMode();
				}
			}
			audioService.audioManager.setMode(mode);
		}

	}

	/**
	 * 设置扬声器外放状态。
	 * <p>
	 * 通过 {@link AudioManager#setSpeakerphoneOn(boolean)}
	 * 或 {@link AudioManager#setRouting} 实际切换音频路由。
	 * </p>
	 *
	 * @param on true=开启扬声器（关闭听筒），false=关闭扬声器（开启听筒）
	 */
	public final void setSpeakerphone(boolean on) {
        boolean useRoutingApi = SystemInfo.Device
                .needRoutingAPI();
        // 兼容性：需要路由 API 的设备使用 setRouting() 指定输出，其他设备使用 setSpeakerphoneOn()
        if (useRoutingApi) {
            audioManager.setRouting(0, on ? 2 : 1, -1);
		} else {
            audioManager.setSpeakerphoneOn(on);
		}
	}

	/**
	 * 同步设置扬声器外放状态。
	 * <p>
	 * 在持有本对象锁的情况下调用 {@link #setSpeakerphone(boolean)}。
	 * </p>
	 *
	 * @param on true=设置为扬声器外放，false=设置为听筒
	 */
	public final synchronized void setRoutingSync(boolean on) {
		// Serialises speaker switches with setMicMuted, setRoute and resetAudio, which all lock
		// the same monitor.
		setSpeakerphone(on);
	}

	/**
	 * 设置麦克风静音状态。
	 * <p>采集就绪时同时通知媒体引擎。</p>
	 *
	 * @param muted true=静音，false=取消静音
	 */
	public final synchronized void setMicMuted(boolean muted) {
		// Before the capturer is ready, only the flag is stored and the engine is told nothing.
		if (capturerReady) {
			context.engine.meControl(
					SnailPhoneEngine.MediaEngineControlType.AudioMuteCapturer,
					muted ? 1 : 0, 0, null);
		}
		micMuted = muted;
	}

	/**
	 * 播放消息音和振动反馈（实时通讯消息到达时调用）。
	 * <p>
	 * 根据用户设置的声音/振动开关决定是否播放，并在静音模式下跳过。
	 * </p>
	 */
	public final void playMessageAlert() {
		// Silent ringer mode suppresses both sound and vibration. Vibrate mode still plays the
		// sound when the chatting sound setting is on, and the two settings are checked
		// independently.
		int ringerMode = audioManager.getRingerMode();
		SnailPhoneManager appCtx = context;
		boolean soundEnabled = appCtx.config.getAppSettingsParser().getBoolean("chatting",
				"sound.b");
		boolean vibrateEnabled = appCtx.config.getAppSettingsParser()
				.getBoolean("chatting", "vibration.b");
		if (soundEnabled && ringerMode != AudioManager.RINGER_MODE_SILENT) {
			Log.i("SnailPhoneManager", "[playIMSound]  mSoundPool.play");
			// Plays sound 0 at full volume on both channels, at priority 1, with no loop and at
			// normal rate.
			soundPool.play(soundIds[0], 1.0F, 1.0F, 1, 0, 1.0F);
		}

		if (vibrateEnabled && ringerMode != AudioManager.RINGER_MODE_SILENT) {
			// Starts at once, vibrates for 1000 ms, then pauses for 1000 ms. A repeat index of -1
			// plays the pattern once.
			long[] pattern = {0L, 1000L, 1000L};
			// API 26 and up takes a VibrationEffect; older releases use the array overload.
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				vibrator.vibrate(android.os.VibrationEffect.createWaveform(pattern, -1));
			} else {
				vibrator.vibrate(pattern, -1);
			}
			Log.i("SnailPhoneManager",
					"[playIMSound]   mVibrator.vibrate");
		}
	}


	/**
	 * 设置回声消除（AEC）反馈延迟。
	 * <p>校准 AEC 参考信号的时间延迟，优化回声消除效果。</p>
	 *
	 * @param delay 延迟毫秒数，-1 时使用默认值：OpenSL ES 150ms，其他使用设备参数默认值
	 */
	public final void setAecFeedbackDelay(int delay) {
		// -1 selects a default. With OpenSL ES (type 2) it sends 150; with type 1, or before
		// configuration when the type is 0, it sends deviceParams.aecFeedbackDelay. Any other
		// value is passed through unchanged.
		int actualDelay = delay;
		if (actualDelay == -1) {
			if (audioInterfaceType != 2) {
				actualDelay = context.deviceParams.aecFeedbackDelay;
			} else {
				actualDelay = 150;
			}
		}

		context.engine.meControl(
				com.melridex.snailphone.SnailPhoneEngine.MediaEngineControlType.AudioSetAECFeedbackDelay,
				actualDelay, 0x0, null);
	}

	/**
	 * Always records the route. With no call and no ready capturer, nothing else happens and
	 * routeApplied keeps its value.
	 */
	public final synchronized void setRoute(final AudioRoute route,
			boolean flag) {
		audioRoute = route;

		if (callActive || capturerReady) {
			routeApplied = false;
			// A true flag hands the work to a new thread running CallSoundTask with code 4, so
			// setRoute returns without waiting. A false flag applies the route inline while
			// holding this lock.
			if (flag) {
				new Thread(new CallSoundTask(this, 4))
				.start();
			} else {
				applyRoute(route);
			}
		}
	}


	public final synchronized void resetAudio() {
		// Only the posting happens under the lock. The CallSoundTask with code 2 runs later on the
		// handler's thread.
		context.handler.post(new CallSoundTask(this, 2));
	}

	/**
	 * 设置 DRC（动态范围压缩）放大电平。
	 * <p>控制音频输出的动态范围压缩强度。</p>
	 *
	 * @param level 放大电平值，-1 时使用设备参数默认值
	 */
	public final void setDrcAmpLevel(int level) {
		int level2 = level;
		// -1 selects deviceParams.drcAmpLevel. Any other value, including 0, is sent unchanged.
		if (level2 == -1) {
			level2 = context.deviceParams.drcAmpLevel;
		}
		context.engine
				.meControl(
						com.melridex.snailphone.SnailPhoneEngine.MediaEngineControlType.AudioSetDRCAmpLevel,
						level2,
						0x0, null);
	}

	/**
	 * 设置 DRC（动态范围压缩）初始音量。
	 *
	 * @param volume 初始音量值，-1 时使用设备参数默认值
	 */
	public final void setDrcInitialVolume(int volume) {
		int volume2 = volume;
		// -1 selects deviceParams.drcInitialVolume; other values pass through.
		if (volume2 == -1) {
			volume2 = context.deviceParams.drcInitialVolume;
		}
		context.engine
				.meControl(
						com.melridex.snailphone.SnailPhoneEngine.MediaEngineControlType.AudioSetDRCInitialVolume,
						volume2,
						0, null);
	}

	/**
	 * 设置 DRC（动态范围压缩）主音量。
	 *
	 * @param volume 主音量值，-1 时使用设备参数默认值
	 */
	public final void setDrcMasterVolume(int volume) {
		int volume2 = volume;
		// -1 selects deviceParams.drcMasterVolume. The resolved value is logged before it is sent.
		if (volume2 == -1) {
			volume2 = context.deviceParams.drcMasterVolume;
		}
		Log.i("SnailPhoneManager", ">>>>>>>>>>>>>>>> setDRCMasterVolume >> Changed: " + volume2);
		context.engine
				.meControl(
						com.melridex.snailphone.SnailPhoneEngine.MediaEngineControlType.AudioSetDRCMasterVolume,
						volume2,
						0, null);
	}

	public final void postSpeakerphone(final boolean speakerphone) {
		// StopRingbackToneTask runs on the handler's thread with the given flag, and the caller
		// does not wait for it.
		context.handler.post(new StopRingbackToneTask(this, speakerphone));
	}


	// 播放呼叫异常提示音
	// @param soundTypeValue 提示音类型值
	public final void postExceptionSound(final int soundTypeValue,
			final CallExceptionSoundListener listener) {
		// The listener and sound type go into a StartCallExceptionSoundTask that runs on the
		// handler's thread.
		context.handler.post(new StartCallExceptionSoundTask(this,
				listener, soundTypeValue));
	}

	// 将 StopCallSoundTask 投递到 Handler 执行
	public final void postSpeakerphoneRoute(final boolean on) {
		// StopCallSoundTask runs later on the handler's thread with the given flag.
		context.handler.post(new StopCallSoundTask(this, on));
	}

	// 设置音频路由
	// @param audioRoute 目标音频路由（听筒/扬声器/耳机）
	public final void applyRoute(final AudioRoute audioRoute) {
		// Switches on the ordinal, so the case numbers depend on the declaration order in
		// AudioRoute: 0 is earpiece, 1 is speaker and 2 is headphone. Reordering that enum changes
		// which branch runs.
		switch (audioRoute.ordinal()) {
			// EARPIECE 听筒
			case 0:
				// The earpiece uses the device-specific AEC mode, then starts SCO when the
				// Bluetooth controller reports a route.
				setRoutingSync(false);
				context.callSession.context.engine.meControl(
						SnailPhoneEngine.MediaEngineControlType.AudioSetAECMode,
						context.deviceParams.earpieceAecMode, 0x0, null);

				if (bluetoothController
						.isAudioRouteAvailable()) {
					bluetoothController.startSco();
				}
				break;

			case 1: // SPEAKERPHONE 扬声器
				// SCO is stopped before the speaker is enabled, and the engine gets AEC mode 1.
				bluetoothController.stopSco();
				setRoutingSync(true);
				context.callSession.context.engine
						.meControl(
								com.melridex.snailphone.SnailPhoneEngine.MediaEngineControlType.AudioSetAECMode,
								0x1, 0, null);
				break;

			case 2: // HEADPHONE 耳机
				// Same effect as setRoutingSync(false), with the monitor taken explicitly. This
				// path makes no SCO change.
				synchronized (this) {
					setSpeakerphone(false);
				}
				context.callSession.context.engine
						.meControl(
								com.melridex.snailphone.SnailPhoneEngine.MediaEngineControlType.AudioSetAECMode,
								0xf0, 0x0, null);
				break;
		}
		// Marks the route as applied only after both the system routing and the engine AEC mode
		// have been updated.
		routeApplied = true;
	}
}
