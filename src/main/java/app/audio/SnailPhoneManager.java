/*
 * Holds the engine and its helper objects for the app and drives their lifecycle. initEngine must
 * run first. It picks a device audio profile, derives file paths from the config folder and
 * creates the engine, then the helpers, each given this manager. It then writes config overrides,
 * initializes the engine, mirrors engine settings into shared preferences, pushes audio tuning to
 * the media engine and starts a 100 ms iteration timer. shutdown reverses this: it stops
 * Bluetooth, clears the static instance, unregisters, destroys the engine and releases config
 * parsers. The static lock guards instance and shutdown, and this object's monitor guards
 * initEngine and destroyEngine.
 */
package app.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ericssonlg.emc.R;
import com.melridex.neutron.android.SystemInfo;
import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.snailphone.SnailPhoneEngine.ConfigType;
import com.melridex.snailphone.SnailPhoneEngine.MediaEngineControlType;
import com.melridex.snailphone.SnailPhoneFactory;

import c.ManagerHolder;

import java.io.IOException;
import java.util.Timer;

public final class SnailPhoneManager {
   /**
    * Must be set before initEngine, which uses it for preference defaults, as do
    * saveCodecPreferences and applyAudioSettings.
    */
   public Context context;
    /**
     * Created in initEngine and null until then.
     */
    public SnailPhoneEngine engine;
    public SnailPhoneConfig config;
    public UamRequests uamHelper;
    public EngineMessageSender authHelper;
    public SessionHolder callHelper;
    public SipController audioHelper;
    public AudioRouteManager callSession;
    public EngineListenerDispatcher engineListener;
    public Handler handler;
    /**
     * Non-null only while the iteration task is scheduled: startIterationTimer sets it and
     * destroyEngine clears it.
     */
    public Timer iterationTimer;
    public ManagerHolder iterationHelper;

    /**
     * These six paths are all built from config_path in initEngine.
     */
    public String alertOnRecordPath;
    public String musicOnHoldPath;
    public String mohPath;
    public String ringbackTonePath;
    public String tonePath;
    public String caCertPath;

    /**
     * Device audio profile found for the device model, read by the logs, saveCodecPreferences and
     * applyAudioSettings.
     */
    public CaptureSettings deviceParams;

    /**
     * Guards instance and the whole of shutdown.
     */
    public static final Object lock = new Object();
    public static SnailPhoneManager instance;

    /**
     * Returns whatever instance holds under lock; once shutdown has finished, this is null.
     */
    public static final SnailPhoneManager getInstance() {
        synchronized(lock) {
            return instance;
        }
    }

    public final synchronized void initEngine(
            String config_path, boolean resetServerVers, boolean resetAppSpec, String cacert_path)
            throws IOException {
        // The profile lookup uses only the device model string.
        DeviceProfileRegistry devParamsFactory = new DeviceProfileRegistry();
        String deviceModel = SystemInfo.Device.getModel();
        this.deviceParams = devParamsFactory.findProfile(deviceModel);
        Log.i("SnailPhoneManager", "++++ Device Params ++++");
        Log.i("SnailPhoneManager", "Product Name: " + this.deviceParams.family);
        Log.i("SnailPhoneManager", "Model: " + this.deviceParams.model);
        Log.i("SnailPhoneManager", "AEC Mode for Earpiece: " + this.deviceParams.earpieceAecMode);
        Log.i("SnailPhoneManager", "AEC Mode for Speaker: 1");
        Log.i("SnailPhoneManager", "AEC Feedback Delay: " + this.deviceParams.aecFeedbackDelay);
        Log.i("SnailPhoneManager", "DRC Amp Level: " + this.deviceParams.drcAmpLevel);
        Log.i("SnailPhoneManager", "DRC Initial Volume: " + this.deviceParams.drcInitialVolume);
        Log.i("SnailPhoneManager", "DRC Master Volume: " + this.deviceParams.drcMasterVolume);
        Log.i("SnailPhoneManager", "TX DRC Amp Level: " + this.deviceParams.txDrcAmpLevel);
        Log.i("SnailPhoneManager", "Audio Out Mode For Call: " + this.deviceParams.audioMode);
        Log.i("SnailPhoneManager",
              "Android Audio Capturer Stream Type: " + this.deviceParams.capturerStreamType);
        Log.i("SnailPhoneManager", "Android Audio Renderer Stream Type; 0");
        Log.i("SnailPhoneManager", "BT SCO Warm-Up Delay: " + this.deviceParams.bluetoothScoDelayMs);
        // All three engine config files and the audio and certificate files live in config_path;
        // for example, /data/cfg gives /data/cfg/main.conf.
        String mainConfPath = config_path + "/main.conf";
        String serverConfPath = config_path + "/server.conf";
        String userConfPath = config_path + "/user.conf";
        Log.i("SnailPhoneManager", "mainConfPath: " + mainConfPath);
        this.ringbackTonePath = config_path + "/ringback_tone.wav";
        this.tonePath = config_path + "/tone_1khz_6s.wav";
        this.mohPath = config_path + "/moh_8k.wav";
        this.alertOnRecordPath = config_path + "/alert_on_record.wav";
        this.musicOnHoldPath = config_path + "/music_on_hold.wav";
        this.caCertPath = config_path + "/cacert.pem";

        // The engine is created before SnailPhoneConfig and the helpers, so it is already set when
        // each of them receives this manager.
        this.engine = SnailPhoneFactory.getInstance().createEngine(mainConfPath, serverConfPath,
                                                                   userConfPath);
        this.config = new SnailPhoneConfig(this, config_path);
        this.uamHelper = new UamRequests(this);
        this.authHelper = new EngineMessageSender(this);
        this.callHelper = new SessionHolder(this);
        this.audioHelper = new SipController(this);
        this.callSession = new AudioRouteManager(this);
        this.iterationHelper = new ManagerHolder(this);
        this.engineListener = new EngineListenerDispatcher(this);

        // All overrides below are written before engine.init. They set a register expiry of 600
        // and, for five servers, the caCertPath root certificate with server certificate
        // verification on.
        this.config.setConfigInt32(ConfigType.Main, "spal", "register_expires.i32", 600);
        this.config.setConfigString(ConfigType.Server, "sipserver", "root_ca_cert_file",
                                    this.caCertPath);
        this.config.setConfigBoolean(ConfigType.Server, "sipserver", "verify_server_cert.b",
                                     true);
        this.config.setConfigString(ConfigType.Server, "uamserver", "root_ca_cert_file",
                                    this.caCertPath);
        this.config.setConfigBoolean(ConfigType.Server, "uamserver", "verify_server_cert.b",
                                     true);
        this.config.setConfigString(ConfigType.Server, "imserver", "root_ca_cert_file",
                                    this.caCertPath);
        this.config.setConfigBoolean(ConfigType.Server, "imserver", "verify_server_cert.b",
                                     true);
        this.config.setConfigString(ConfigType.Server, "fmserver", "root_ca_cert_file",
                                    this.caCertPath);
        this.config.setConfigBoolean(ConfigType.Server, "fmserver", "verify_server_cert.b",
                                     true);
        this.config.setConfigString(ConfigType.Server, "audio_mpserver", "root_ca_cert_file",
                                    this.caCertPath);
        this.config.setConfigBoolean(ConfigType.Server, "audio_mpserver",
                                     "verify_server_cert.b", true);
        // SIP and audio MP transport types are 2 when the matching TLS flag is set, otherwise 1;
        // the UAM, IM and FM servers take a boolean enable_tls instead.
        int transport_type = this.config.parserHolder.isSipTlsEnabled() ? 2 : 1;
        this.config.setConfigInt32(ConfigType.Server, "sipserver", "transport_type.i32",
                                   transport_type);
        this.config.setConfigBoolean(ConfigType.Server, "uamserver", "enable_tls.b",
                                     this.config.parserHolder.isUamTlsEnabled());
        this.config.setConfigBoolean(ConfigType.Server, "imserver", "enable_tls.b",
                                     this.config.parserHolder.isImTlsEnabled());
        this.config.setConfigBoolean(ConfigType.Server, "fmserver", "enable_tls.b",
                                     this.config.parserHolder.isFmTlsEnabled());
        int transport_type2 = this.config.parserHolder.isMpTlsEnabled() ? 2 : 1;
        this.config.setConfigInt32(ConfigType.Server, "audio_mpserver", "transport_type.i32",
                                   transport_type2);
        // Resets the stored server info and extended sips versions; the value written is decided
        // inside setMetadataVersion.
        if (resetServerVers) {
            this.config.setMetadataVersion(ConfigType.User, "server_info_version.ui32");
            this.config.setMetadataVersion(ConfigType.User, "ext_sips_version.ui32");
        }
        // Sets the app spec type back to "default" together with resetting its version.
        if (resetAppSpec) {
            this.config.setConfigString(ConfigType.User, "metadata", "app_spec_type", "default");
            this.config.setMetadataVersion(ConfigType.User, "app_spec_version.ui32");
        }
        // The engine starts in this order: init with the listener dispatcher, network addresses,
        // saved auth info, then dynamic boxes loaded from the cacert_path argument, which is
        // separate from the caCertPath field set above.
        this.engine.init(this.engineListener);
        this.engine.setupNetAddrs();
        this.engine.loadSavedAuthInfo();
        this.engine.loadDynamicSBoxes(cacert_path);

        // With readAgain false, the dev_options defaults are applied only if they were never set
        // before. saveCodecPreferences then overwrites the engine-backed keys, so engine config
        // wins over the XML defaults.
        PreferenceManager.setDefaultValues(this.context, R.xml.dev_options, false);
        saveCodecPreferences();
        // Runs after the preferences are committed, and reads pref_audio_interfaces_key from them.
        applyAudioSettings();

        // Started last, after all setup above.
        startIterationTimer();
    }

    public final void shutdown() {
        synchronized(lock) {
            // Requires initEngine to have run, because callSession is created there.
            BluetoothAudioManager bluetoothAudioManager =
                    this.callSession.bluetoothController;

            // The nested try lets a failed unregister, such as for a receiver that was never
            // registered, be logged without stopping shutdown. A failure in stopBluetooth skips
            // only the unregister.
            try {
                bluetoothAudioManager.stopBluetooth();
                try {
                    bluetoothAudioManager.context.unregisterReceiver(bluetoothAudioManager);
                    Log.d("BluetoothManager", "Bluetooth receiver stopped");
                } catch (Exception exc_0) {
                    exc_0.printStackTrace();
                }
            } catch (Exception exc_1) {
                exc_1.printStackTrace();
            }

            // getInstance blocks on the same lock, so callers wait until shutdown finishes and
            // then get null.
            instance = null;
            // destroyEngine also takes this object's monitor, so it waits for a running initEngine
            // to return.
            destroyEngine();
            this.config.releaseAllParsers();
        }
    }

    public final synchronized void destroyEngine() {
        // Unregistration blocks for up to 4000 ms before the timer and engine are stopped, so
        // iteration stays scheduled while it runs.
        int UNREGISTRATION_TIMEOUT_MS = 4000;
        this.audioHelper.unregisterBlocking(UNREGISTRATION_TIMEOUT_MS);

        // The null check lets a second call skip the cancel. Timer.cancel stops future runs but
        // lets an iteration already running finish before engine.destroy follows.
        if (this.iterationTimer != null) {
            this.iterationTimer.cancel();
            this.iterationTimer = null;
        }
        this.engine.destroy();
    }

    /**
     * Null before initEngine creates config; otherwise the config's object name.
     */
    public final String getSessionId() {
        SnailPhoneConfig config = this.config;
        if (config == null) {
            return null;
        }
        return config.getObjName();
    }

    public final void applyAudioSettings() {
        SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        // The default "android-java" maps to interface 1, "autosel" to 0 and "opensles" to 2; any
        // other stored value makes no configureAudioInterface call at all.
        String audioInterface = defPrefs.getString("pref_audio_interfaces_key", "android-java");
        Log.i("SnailPhoneManager", "audioInterface: " + audioInterface);
        if (audioInterface.equals("autosel")) {
            this.callSession.configureAudioInterface(0);
        } else if (audioInterface.equals("android-java")) {
            this.callSession.configureAudioInterface(1);
        } else if (audioInterface.equals("opensles")) {
            this.callSession.configureAudioInterface(2);
        }

        this.callSession.setAecFeedbackDelay(-1);

        // The TX DRC amp level comes straight from the device profile, unlike the -1 passed to the
        // setters around it.
        MediaEngineControlType txDrcAmpLevelType =
                MediaEngineControlType.AudioSetTXDRCAmpLevel;
        int txDrcAmpLevel = this.callSession.context.deviceParams.txDrcAmpLevel;
        this.callSession.context.engine.meControl(txDrcAmpLevelType, txDrcAmpLevel, 0,
                                                  null);

        this.callSession.setDrcAmpLevel(-1);
        this.callSession.setDrcInitialVolume(-1);
        this.callSession.setDrcMasterVolume(-1);

        // Adaptive noise suppression is sent as 0 for capturer stream type 7 and as 1 for every
        // other type.
        if (this.deviceParams.capturerStreamType == 7) {
            this.callSession.context.engine.meControl(
                    MediaEngineControlType.AudioEnableAdaptNSMode, 0, 0, null);
        } else {
            this.callSession.context.engine.meControl(
                    MediaEngineControlType.AudioEnableAdaptNSMode, 1, 0, null);
        }

        // All five wave dump flags are set to 0, matching the "0" strings saveCodecPreferences
        // stores for the same features.
        this.callSession.context.engine.meControl(
                MediaEngineControlType.AudioSetNSWaveDumpFlags, 0, 0, null);
        this.callSession.context.engine.meControl(
                MediaEngineControlType.AudioSetAECWaveDumpFlags, 0, 0, null);
        this.callSession.context.engine.meControl(
                MediaEngineControlType.AudioSetTXDRCWaveDumpFlags, 0, 0, null);
        this.callSession.context.engine.meControl(
                MediaEngineControlType.AudioSetDRCWaveDumpFlags, 0, 0, null);
        this.callSession.context.engine.meControl(
                MediaEngineControlType.AudioSetWideVoiceWaveDumpFlags, 0, 0, null);
    }

    public final void saveCodecPreferences() {
        // Copies engine config and device profile values into the default shared preferences.
        // Numbers are stored as strings, and everything is written by a single commit at the end.
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(this.context).edit();

        boolean enable_audio_mpserver =
                this.config.getConfigBoolean(ConfigType.Main, "net", "enable_audio_mpserver.b");
        editor.putBoolean("pref_network_enable_audio_mpserver_key", enable_audio_mpserver);

        boolean enable_udp_hole_punching =
                this.config.getConfigBoolean(ConfigType.Main, "net", "enable_udp_hole_punching.b");
        editor.putBoolean("pref_network_enable_udp_hole_punching_key",
                          enable_udp_hole_punching);

        // When called from initEngine, this reads the value set there from the SIP TLS flag, so
        // TLS on stores "2" and TLS off stores "1".
        int sip_transport_type =
                this.config.getConfigInt32(ConfigType.Server, "sipserver", "transport_type.i32");
        editor.putString("pref_sip_transport_type_key", Integer.toString(sip_transport_type));

        boolean use_invite_with_sdp =
                this.config.getConfigBoolean(ConfigType.Main, "spal", "use_invite_with_sdp.b");
        editor.putBoolean("pref_sip_use_invite_with_sdp_key", use_invite_with_sdp);

        boolean use_early_sdp =
                this.config.getConfigBoolean(ConfigType.Main, "spal", "use_early_sdp.b");
        editor.putBoolean("pref_sip_use_early_sdp_key", use_early_sdp);

        // Init buffering time and, below, the tinkle wideband bitrate are fixed to "0" rather than
        // read from config.
        editor.putString("pref_audio_init_buffering_time", "0");

        int audio_ptime =
                this.config.getConfigUInt16(ConfigType.Main, "audio", "ptime.ui16");
        editor.putString("pref_audio_packet_time_key", Integer.toString(audio_ptime));

        editor.putString("pref_audio_tinkle_wb_bitrate", "0");

        int audio_srtp_mode =
                this.config.getConfigInt32(ConfigType.Main, "audio", "encrypt_mode.i32");
        editor.putString("pref_audio_srtp_key", Integer.toString(audio_srtp_mode));

        // The codec flags are read twice: once to log PCMU, PCMA and G729AB, and once to store all
        // eight codec keys.
        Log.i("SnailPhoneManager", "PCMU = " + this.config.getConfigBoolean(
                ConfigType.Main, "audio", "enable_pcmu.b"));
        Log.i("SnailPhoneManager", "PCMA = " + this.config.getConfigBoolean(
                ConfigType.Main, "audio", "enable_pcma.b"));
        Log.i("SnailPhoneManager", "G729AB = " + this.config.getConfigBoolean(
                ConfigType.Main, "audio", "enable_g729ab.b"));
        editor.putBoolean("pref_audio_codecs_pcmu_key", this.config.getConfigBoolean(
                ConfigType.Main, "audio", "enable_pcmu.b"));
        editor.putBoolean("pref_audio_codecs_pcma_key", this.config.getConfigBoolean(
                ConfigType.Main, "audio", "enable_pcma.b"));
        editor.putBoolean("pref_audio_codecs_g729ab_key", this.config.getConfigBoolean(
                ConfigType.Main, "audio", "enable_g729ab.b"));
        editor.putBoolean("pref_audio_codecs_amrnb_key", this.config.getConfigBoolean(
                ConfigType.Main, "audio", "enable_amrnb.b"));
        editor.putBoolean("pref_audio_codecs_amrwb_key", this.config.getConfigBoolean(
                ConfigType.Main, "audio", "enable_amrwb.b"));
        editor.putBoolean("pref_audio_codecs_tinklenb_key", this.config.getConfigBoolean(
                ConfigType.Main, "audio", "enable_tinklenb.b"));
        editor.putBoolean("pref_audio_codecs_tinklewb_key", this.config.getConfigBoolean(
                ConfigType.Main, "audio", "enable_tinklewb.b"));
        editor.putBoolean("pref_audio_codecs_opus_key", this.config.getConfigBoolean(
                ConfigType.Main, "audio", "enable_opus.b"));

        boolean audio_dtx =
                this.config.getConfigBoolean(ConfigType.Main, "audio", "enable_dtx.b");
        editor.putBoolean("pref_audio_dtx_key", audio_dtx);

        boolean audio_embedded_vad =
                this.config.getConfigBoolean(ConfigType.Main, "audio", "enable_encoder_vad.b");
        editor.putBoolean("pref_audio_embedded_vad_key", audio_embedded_vad);

        boolean enable_tx_vad =
                this.config.getConfigBoolean(ConfigType.Main, "audio", "enable_tx_vad.b");
        editor.putBoolean("pref_audio_tx_vad_key", enable_tx_vad);

        boolean enable_rx_vad =
                this.config.getConfigBoolean(ConfigType.Main, "audio", "enable_rx_vad.b");
        editor.putBoolean("pref_audio_rx_vad_key", enable_rx_vad);

        boolean enable_ns =
                this.config.getConfigBoolean(ConfigType.Main, "audio", "enable_ns.b");
        editor.putBoolean("pref_audio_ns_key", enable_ns);

        boolean enable_adapt_ns_mode =
                this.config.getConfigBoolean(ConfigType.Main, "audio", "enable_adapt_ns_mode.b");
        editor.putBoolean("pref_audio_adapt_ns_mode", enable_adapt_ns_mode);

        // Noise suppression mode is fixed to "-1" and each wave dump flag key to "0", independent
        // of engine config.
        editor.putString("pref_audio_ns_sup_mode", "-1");
        editor.putString("pref_audio_ns_wave_dump_flags_key", "0");

        boolean enable_aec =
                this.config.getConfigBoolean(ConfigType.Main, "audio", "enable_aec.b");
        editor.putBoolean("pref_audio_aec_key", enable_aec);

        // The AEC delay and the DRC levels below come from the device profile, not from engine
        // config.
        editor.putString("pref_audio_aec_feedback_delay_key",
                         String.valueOf(this.deviceParams.aecFeedbackDelay));
        editor.putString("pref_audio_aec_wave_dump_flags_key", "0");

        boolean enable_plc =
                this.config.getConfigBoolean(ConfigType.Main, "audio", "enable_plc.b");
        editor.putBoolean("pref_audio_plc_key", enable_plc);

        boolean enable_tx_drc =
                this.config.getConfigBoolean(ConfigType.Main, "audio", "enable_tx_drc.b");
        editor.putBoolean("pref_audio_tx_drc_key", enable_tx_drc);

        editor.putString("pref_audio_tx_drc_amp_level_key",
                         String.valueOf(this.deviceParams.txDrcAmpLevel));
        editor.putString("pref_audio_tx_drc_wave_dump_flags_key", "0");

        boolean enable_drc =
                this.config.getConfigBoolean(ConfigType.Main, "audio", "enable_drc.b");
        editor.putBoolean("pref_audio_drc_key", enable_drc);

        editor.putString("pref_audio_drc_amp_level_key",
                         String.valueOf(this.deviceParams.drcAmpLevel));
        editor.putString("pref_audio_drc_initial_volume_key",
                         String.valueOf(this.deviceParams.drcInitialVolume));
        editor.putString("pref_audio_drc_master_volume_key",
                         String.valueOf(this.deviceParams.drcMasterVolume));
        editor.putString("pref_audio_drc_wave_dump_flags_key", "0");

        boolean enable_widevoice =
                this.config.getConfigBoolean(ConfigType.Main, "audio", "enable_widevoice.b");
        editor.putBoolean("pref_audio_widevoice_key", enable_widevoice);

        editor.putString("pref_audio_widevoice_wave_dump_flags_key", "0");

        // Capturer stream types 6, 7, 1 and 9 map to "0" through "3" in that order; any other type
        // leaves the stored value untouched.
        int captureStreamType = this.deviceParams.capturerStreamType;
        if (captureStreamType == 6) {
            editor.putString("pref_audio_capturer_stream", "0");
        } else if (captureStreamType == 7) {
            editor.putString("pref_audio_capturer_stream", "1");
        } else if (captureStreamType == 1) {
            editor.putString("pref_audio_capturer_stream", "2");
        } else if (captureStreamType == 9) {
            editor.putString("pref_audio_capturer_stream", "3");
        }

        // commit writes synchronously, and its boolean result is ignored.
        editor.commit();
    }

    /**
     * True when either the user account or the object account still needs auth info.
     */
    public final boolean hasAuthInfoNeeded() {
        return this.engine.isUserAuthInfoNeeded() || this.engine.isObjectAuthInfoNeeded();
    }

    public final void removeAuthInfo(boolean local) {
        this.engine.removeAuthInfo(local);
    }

    /**
     * The null check keeps a second call from starting another timer. EngineIterateTask then runs
     * immediately and every 100 ms after, about ten times a second, on the named timer thread
     * until destroyEngine cancels it.
     */
    public final void startIterationTimer() {
        if (this.iterationTimer == null) {
            this.iterationTimer = new Timer("SnailPhone Iteration Timer");
            this.iterationTimer.scheduleAtFixedRate(new EngineIterateTask(this), 0, 100);
        }
    }
}
