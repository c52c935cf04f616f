/*
 * Implements a developer settings screen that pushes each edited preference straight into the
 * voice engine reached through the SnailPhoneManager singleton, and that offers two reset actions.
 * onCreate first stores the singleton and its config handler, then attaches a change listener to
 * every key. Each listener parses the new value and writes it either to a config entry or to a
 * media-engine control. Both reset actions write hard-coded defaults twice, once to the default
 * SharedPreferences so the UI shows them and once to the engine through the private setX helpers.
 * The device-tuning reset then overlays values from the singleton's deviceParams. onDestroy hands
 * the saving of the Main and Server configs to SynapseService.
 */
package com.melridex.synapse.TabMore.SettingsView;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;

import java.util.Timer;

import app.audio.CaptureSettings;
import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneConfig;

public class DeveloperOptionsActivity extends PreferenceActivity
{
	/**
	 * Each key must match a preference key in the dev_options XML, because onCreate calls
	 * findPreference with these strings and immediately calls a method on the result; a missing
	 * key yields null and a NullPointerException.
	 */
	public static final String KEY_NETWORK_ENABLE_AUDIO_MPSERVER = "pref_network_enable_audio_mpserver_key";
    public static final String KEY_NETWORK_ENABLE_UDP_HOLE_PUNCHING = "pref_network_enable_udp_hole_punching_key";
	
    public static final String KEY_AUDIO_SRTP = "pref_audio_srtp_key";
	
	public static final String KEY_AUDIO_INIT_BUFFERING_TIME = "pref_audio_init_buffering_time";
	public static final String KEY_AUDIO_TINKLE_WB_BITRATE = "pref_audio_tinkle_wb_bitrate";
	public static final String KEY_AUDIO_PACKET_TIME = "pref_audio_packet_time_key";
	
	public static final String KEY_AUDIO_CODECS_TINKLEWB = "pref_audio_codecs_tinklewb_key";
	public static final String KEY_AUDIO_CODECS_TINKLENB = "pref_audio_codecs_tinklenb_key";
	public static final String KEY_AUDIO_CODECS_PCMU     = "pref_audio_codecs_pcmu_key";
	public static final String KEY_AUDIO_CODECS_PCMA     = "pref_audio_codecs_pcma_key";
	public static final String KEY_AUDIO_CODECS_G729AB   = "pref_audio_codecs_g729ab_key";
	public static final String KEY_AUDIO_CODECS_AMRWB    = "pref_audio_codecs_amrwb_key";
	public static final String KEY_AUDIO_CODECS_AMRNB    = "pref_audio_codecs_amrnb_key";
	public static final String KEY_AUDIO_CODECS_OPUS	 = "pref_audio_codecs_opus_key";
	public static final String KEY_AUDIO_CODECS_TELEPHONE_EVENT = "pref_audio_codecs_telephone_event_key";
	public static final String KEY_AUDIO_DTX               = "pref_audio_dtx_key";
	public static final String KEY_AUDIO_EMBEDDED_VAD      = "pref_audio_embedded_vad_key";
	public static final String KEY_AUDIO_TX_VAD            = "pref_audio_tx_vad_key";
	public static final String KEY_AUDIO_RX_VAD            = "pref_audio_rx_vad_key";
	public static final String KEY_AUDIO_NS                = "pref_audio_ns_key";
	public static final String KEY_AUDIO_ADAPT_NS_MODE     = "pref_audio_adapt_ns_mode";
	public static final String KEY_AUDIO_NS_SUP_MODE       = "pref_audio_ns_sup_mode";
	public static final String KEY_AUDIO_NS_WAVE_DUMP_FLAGS = "pref_audio_ns_wave_dump_flags_key";
	public static final String KEY_AUDIO_AEC               = "pref_audio_aec_key";
	public static final String KEY_AUDIO_AEC_FEEDBACK_DELAY = "pref_audio_aec_feedback_delay_key";
    public static final String KEY_AUDIO_AEC_WAVE_DUMP_FLAGS = "pref_audio_aec_wave_dump_flags_key";
	public static final String KEY_AUDIO_PLC               = "pref_audio_plc_key";
	public static final String KEY_AUDIO_TX_DRC            = "pref_audio_tx_drc_key";
	public static final String KEY_AUDIO_TX_DRC_AMP_LEVEL  = "pref_audio_tx_drc_amp_level_key";
	public static final String KEY_AUDIO_TX_DRC_WAVE_DUMP_FLAGS = "pref_audio_tx_drc_wave_dump_flags_key";
	public static final String KEY_AUDIO_DRC               = "pref_audio_drc_key";
	public static final String KEY_AUDIO_DRC_AMP_LEVEL     = "pref_audio_drc_amp_level_key";
	public static final String KEY_AUDIO_DRC_INITIAL_VOLUME= "pref_audio_drc_initial_volume_key";
	public static final String KEY_AUDIO_DRC_MASTER_VOLUME = "pref_audio_drc_master_volume_key";
	public static final String KEY_AUDIO_DRC_WAVE_DUMP_FLAGS = "pref_audio_drc_wave_dump_flags_key";
	public static final String KEY_AUDIO_WIDEVOICE         = "pref_audio_widevoice_key";
	public static final String KEY_AUDIO_WIDEVOICE_WAVE_DUMP_FLAGS = "pref_audio_widevoice_wave_dump_flags_key";
	public static final String KEY_AUDIO_INTERFACES        = "pref_audio_interfaces_key";
	public static final String KEY_AUDIO_CAPTURER_STREAM   = "pref_audio_capturer_stream";

    public static final String KEY_SIP_USE_INVITE_WITH_SDP ="pref_sip_use_invite_with_sdp_key";
    public static final String KEY_SIP_USE_EARLY_SDP	   ="pref_sip_use_early_sdp_key";
    public static final String KEY_SIP_TRANSPORT_TYPE	   ="pref_sip_transport_type_key";
	public static final String KEY_RESET                   ="pref_reset_key";
    public static final String KEY_DEVICE_TUNNING_RESET     ="pref_device_tunning_reset_key";
	
	/**
	 * Set in onCreate to mSPManager.config. The network and SIP listeners write through it, while
	 * the audio listeners go through mSPManager.callSession.context.config instead.
	 */
	private SnailPhoneConfig mCfgHandler;
	/**
	 * Set in onCreate before any listener is attached; every helper and listener dereferences it
	 * without a null check.
	 */
	private SnailPhoneManager mSPManager;
	
	/**
	 * Writes the default audio values into the default SharedPreferences, so the preference
	 * widgets show them the next time the screen is built. Only the keys listed here are
	 * overwritten. The network, SIP, SRTP, G.729, AMR, Opus, telephone-event and NS suppression
	 * keys keep whatever is already stored.
	 */
	private void initPreferences()
	{
		SharedPreferences           prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor    editor = prefs.edit();
		
		/* Reset */
		editor.putString  (KEY_AUDIO_TINKLE_WB_BITRATE, "0");
		// Numeric settings are stored as strings because the matching listeners cast newValue to
		// String and parse it, so the stored form must stay parseable.
		editor.putString  (KEY_AUDIO_INIT_BUFFERING_TIME, "0");
		editor.putString  (KEY_AUDIO_PACKET_TIME, "20");
		editor.putBoolean (KEY_AUDIO_CODECS_TINKLEWB, true);
		editor.putBoolean (KEY_AUDIO_CODECS_TINKLENB, true);
		editor.putBoolean (KEY_AUDIO_CODECS_PCMU, true);
		editor.putBoolean (KEY_AUDIO_CODECS_PCMA, true);
		editor.putBoolean (KEY_AUDIO_DTX, true);
		editor.putBoolean (KEY_AUDIO_EMBEDDED_VAD, false);
		editor.putBoolean (KEY_AUDIO_TX_VAD, true);
		editor.putBoolean (KEY_AUDIO_RX_VAD, true);
		editor.putBoolean (KEY_AUDIO_NS, true);
		editor.putBoolean (KEY_AUDIO_ADAPT_NS_MODE, false);
		editor.putString  (KEY_AUDIO_NS_WAVE_DUMP_FLAGS, "0");
		editor.putBoolean (KEY_AUDIO_AEC, true);
		// "-1" is the value that the AEC, DRC and TX DRC helpers also use for blank input. Of
		// these helpers, only setTXDRCAmpLevel turns it into a concrete device level; the others
		// pass -1 on to callSession unchanged.
		editor.putString  (KEY_AUDIO_AEC_FEEDBACK_DELAY, "-1");
		editor.putString  (KEY_AUDIO_AEC_WAVE_DUMP_FLAGS, "0");
		editor.putBoolean (KEY_AUDIO_PLC, true);
		editor.putBoolean (KEY_AUDIO_TX_DRC, true);
		editor.putString  (KEY_AUDIO_TX_DRC_AMP_LEVEL, "-1");
		editor.putString  (KEY_AUDIO_TX_DRC_WAVE_DUMP_FLAGS, "0");
		editor.putBoolean (KEY_AUDIO_DRC, true);
		editor.putString  (KEY_AUDIO_DRC_AMP_LEVEL, "-1");
		editor.putString  (KEY_AUDIO_DRC_INITIAL_VOLUME, "-1");
		editor.putString  (KEY_AUDIO_DRC_MASTER_VOLUME, "-1");
		editor.putString  (KEY_AUDIO_DRC_WAVE_DUMP_FLAGS, "0");
		editor.putBoolean (KEY_AUDIO_WIDEVOICE, false);
		editor.putString  (KEY_AUDIO_WIDEVOICE_WAVE_DUMP_FLAGS, "0");
		editor.putString (KEY_AUDIO_INTERFACES, "android-java");
		// "1" is the list index that the capturer-stream listener maps to VOICE_COMMUNICATION,
		// which matches the stream type that initSPManagerConfig applies.
		editor.putString (KEY_AUDIO_CAPTURER_STREAM, "1");
		// commit writes synchronously, so the values are stored before the reset dialog's onClick
		// goes on to call finish.
		editor.commit();
	}

    /**
     * Overlays device-specific tuning from mSPManager.deviceParams onto the stored preferences.
     * The device-tuning reset calls it after initPreferences so that these values replace the
     * defaults. Keys it does not write keep the defaults from initPreferences.
     */
    private void initPreferencesWithDeviceParams()
    {
        CaptureSettings deviceParams;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        deviceParams = mSPManager.deviceParams;
        // Levels are stored as strings to match how the listeners read them back. For example, a
        // deviceParams value of -1 is stored as "-1".
        editor.putString(KEY_AUDIO_AEC_FEEDBACK_DELAY,  String.valueOf(deviceParams.aecFeedbackDelay));
        editor.putString(KEY_AUDIO_DRC_AMP_LEVEL,       String.valueOf(deviceParams.drcAmpLevel));
        editor.putString(KEY_AUDIO_DRC_INITIAL_VOLUME,  String.valueOf(deviceParams.drcInitialVolume));
        editor.putString(KEY_AUDIO_DRC_MASTER_VOLUME,   String.valueOf(deviceParams.drcMasterVolume));
        editor.putString(KEY_AUDIO_TX_DRC_AMP_LEVEL,    String.valueOf(deviceParams.txDrcAmpLevel));

        // Reverses the index-to-source mapping in the capturer-stream listener, so the list shows
        // the device's stream. For example, MIC is stored as "2" with adaptive NS true. A stream
        // type that matches no case leaves the "1" and false written by initPreferences in place.
        switch(deviceParams.capturerStreamType)
        {
            case MediaRecorder.AudioSource.VOICE_RECOGNITION:
                editor.putString(KEY_AUDIO_CAPTURER_STREAM, "0");
                editor.putBoolean(KEY_AUDIO_ADAPT_NS_MODE, true);
                break;
            case MediaRecorder.AudioSource.VOICE_COMMUNICATION:
                editor.putString(KEY_AUDIO_CAPTURER_STREAM, "1");
                // Only VOICE_COMMUNICATION turns adaptive NS off, which mirrors the rule in
                // setJavaAudioCapturerStreamType.
                editor.putBoolean(KEY_AUDIO_ADAPT_NS_MODE, false);
                break;
            case MediaRecorder.AudioSource.MIC:
                editor.putString(KEY_AUDIO_CAPTURER_STREAM, "2");
                editor.putBoolean(KEY_AUDIO_ADAPT_NS_MODE, true);
                break;
            case MediaRecorder.AudioSource.UNPROCESSED:
                editor.putString(KEY_AUDIO_CAPTURER_STREAM, "3");
                editor.putBoolean(KEY_AUDIO_ADAPT_NS_MODE, true);
                break;
        }
        // The overlay is committed separately from initPreferences; a later commit wins for any
        // key both methods write.
        editor.commit();
    }
	
	/**
	 * Pushes the same defaults into the engine that initPreferences stores. Each call goes through
	 * the matching setX helper. It also sets SRTP to "1", which initPreferences does not store.
	 */
	private void initSPManagerConfig()
	{
		/* Reset */
		setAudioSRTPEnabled ("1");
		setTinkleWBBitrate       ("0");
		setInitBufferingTime     ("0");
		setPacketTime            ("20");
		setTinkleWBEnabled       (true);
		setTinkleNBEnabled       (true);
		setPCMUEnabled           (true);
		setPCMAEnabled           (true);
		setDTXEnabled            (true);
		setEmbeddedVADEnabled    (false);
		setTxVADEnabled          (true);
		setRxVADEnabled          (true);
		setNSEnabled             (true);
		// Not the final adaptive-NS state. The last call in this method,
		// setJavaAudioCapturerStreamType(VOICE_COMMUNICATION), sets adaptive NS back to false, so
		// the engine ends up matching the false that initPreferences stores.
		setAdaptiveNSEnabled     (true);
		setNSWaveDumpFlags       ("0");
		setAECEnabled            (true);
		// Blank-safe helper. "-1" parses to -1 and is handed to callSession.setAecFeedbackDelay as
		// is.
		setAECFeedbackDelay      ("-1");
		setAECWaveDumpFlags      ("0");
		setPLCEnabled            (true);
		setTXDRCEnabled          (true);
		// setTXDRCAmpLevel replaces -1 with context.deviceParams.txDrcAmpLevel, so the TX DRC
		// level actually applied is the device's level, not -1.
		setTXDRCAmpLevel         ("-1");
		setTXDRCWaveDumpFlags    ("0");
		setDRCEnabled            (true);
		setDRCAmpLevel           ("-1");
		setDRCInitialVolume      ("-1");
		setDRCMasterVolume       ("-1");
		setDRCWaveDumpFlags      ("0");
		setWideVoiceEnabled      (false);
		setWideVoiceDumpFlags    ("0");
		// With "android-java", setInterfaces calls configureAudioInterface(1) and shows no toast.
		setInterfaces            ("android-java");
		// Kept last so that its adaptive-NS decision overrides the earlier
		// setAdaptiveNSEnabled(true).
		setJavaAudioCapturerStreamType(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
	}

    /**
     * Engine-side counterpart of initPreferencesWithDeviceParams. It must run after
     * initSPManagerConfig, otherwise the defaults would overwrite the device values.
     */
    private void initSPManagerConfigWithDeviceParams()
    {
        CaptureSettings deviceParams;

        deviceParams = mSPManager.deviceParams;
        // Values are turned into strings only because the helpers take strings; for example, 40
        // becomes "40" and is parsed back to 40.
        setAECFeedbackDelay(String.valueOf(deviceParams.aecFeedbackDelay));
        setDRCAmpLevel(String.valueOf(deviceParams.drcAmpLevel));
        setDRCInitialVolume(String.valueOf(deviceParams.drcInitialVolume));
        setDRCMasterVolume(String.valueOf(deviceParams.drcMasterVolume));
        // If deviceParams.txDrcAmpLevel is itself -1, the helper replaces it with the same field,
        // so the engine receives -1.
        setTXDRCAmpLevel(String.valueOf(deviceParams.txDrcAmpLevel));
        // A negative capturerStreamType skips all config writes in the helper but still turns
        // adaptive NS on, because the helper checks for VOICE_COMMUNICATION separately.
        setJavaAudioCapturerStreamType(deviceParams.capturerStreamType);
    }
	
	/**
	 * Multiplies the parsed value by 1000 before handing it to debugControl; for example, "3"
	 * becomes 3000. There is no blank guard, so the caller must pass numeric text or
	 * Long.parseLong throws NumberFormatException.
	 */
	private void setInitBufferingTime (final String time)
	{
		mSPManager.engine.debugControl(0L, 5L, Long.parseLong(time) * 1000L);
	}
	
	private void setTinkleWBBitrate (final String bitrate)
	{
		// Unlike the buffering time, the bitrate is passed unscaled; "0" becomes 0.
		mSPManager.engine.debugControl(0L, 6L, Long.parseLong(bitrate));
	}
	
	private void setPacketTime (final String ptime)
	{
		// The text is parsed as an int and stored in the 16-bit ptime.ui16 entry; the default "20"
		// becomes 20.
		mSPManager.callSession.context.config.setConfigUInt16(SnailPhoneEngine.ConfigType.Main, "audio", "ptime.ui16", Integer.parseInt(ptime));
	}
	
	private void setTinkleWBEnabled (boolean enabled)
	{
		// This setter and the other codec and VAD enable setters below write a boolean into the
		// Main config's "audio" section, each under its own entry name.
		mSPManager.callSession.context.config.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "audio", "enable_tinklewb.b", enabled);
	}
	
	private void setTinkleNBEnabled (boolean enabled)
	{
		mSPManager.callSession.context.config.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "audio", "enable_tinklenb.b", enabled);
	}
	
	private void setPCMUEnabled (boolean enabled)
	{
		mSPManager.callSession.context.config.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "audio", "enable_pcmu.b", enabled);
	}
	
	private void setPCMAEnabled (boolean enabled)
	{
		mSPManager.callSession.context.config.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "audio", "enable_pcma.b", enabled);
	}
	
	private void setDTXEnabled (boolean enabled)
	{
		mSPManager.callSession.context.config.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "audio", "enable_dtx.b", enabled);
	}
	
	private void setEmbeddedVADEnabled (boolean enabled)
	{
		// The embedded-VAD key maps to the enable_encoder_vad.b entry, not to an entry named after
		// the key.
		mSPManager.callSession.context.config.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "audio", "enable_encoder_vad.b", enabled);
	}
	
	private void setTxVADEnabled (boolean enabled)
	{
		mSPManager.callSession.context.config.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "audio", "enable_tx_vad.b", enabled);
	}
	
	private void setRxVADEnabled (boolean enabled)
	{
		mSPManager.callSession.context.config.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "audio", "enable_rx_vad.b", enabled);
	}
	
	private void setNSEnabled (boolean enabled)
	{
		// The NS, AEC, PLC, DRC and WideVoice toggles go through meControl instead of the config
		// store: true is sent as 1, false as 0, with 0 and null as the remaining arguments.
		mSPManager.callSession.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioEnableNS, enabled ? 1 : 0, 0, null);
	}

	private void setAdaptiveNSEnabled(boolean enabled)
	{
		mSPManager.callSession.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioEnableAdaptNSMode, enabled ? 1 : 0, 0, null);
	}
	
	private void setNSWaveDumpFlags (String flags)
	{
		// trim() makes whitespace-only text count as blank; blank becomes "0" so parseInt does not
		// throw. Non-numeric text still throws.
		if (flags.trim().length() == 0) {
			flags = "0";
		}
		mSPManager.callSession.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioSetNSWaveDumpFlags, Integer.parseInt(flags), 0, null);
	}
	
	private void setAECEnabled (boolean enabled)
	{
		mSPManager.callSession.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioEnableAEC, enabled ? 1 : 0, 0, null);
	}
	
	private void setAECFeedbackDelay (String delay)
	{
		// Blank text falls back to -1; for example, "  " is passed on as -1.
		if (delay.trim().length() == 0) {
			delay = "-1";
		}
		mSPManager.callSession.setAecFeedbackDelay(Integer.parseInt(delay));
	}
	
	private void setAECWaveDumpFlags (String flags)
	{
		if (flags.trim().length() == 0) {
			flags = "0";
		}
		mSPManager.callSession.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioSetAECWaveDumpFlags, Integer.parseInt(flags), 0, null);
	}
	
	private void setPLCEnabled (boolean enabled)
	{
		mSPManager.callSession.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioEnablePLC, enabled ? 1 : 0, 0, null);
	}
	
	private void setTXDRCEnabled (boolean enabled)
	{
		mSPManager.callSession.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioEnableTXDRC, enabled ? 1 : 0, 0, null);
	}
	
	private void setTXDRCAmpLevel (String ampLevel)
	{
		// The same blank guard as the other level setters. After parsing, a resulting -1 is
		// replaced before the value reaches the engine.
		if (ampLevel.trim().length() == 0) {
			ampLevel = "-1";
		}
		int level = Integer.parseInt(ampLevel);
		// deviceParams is read from callSession.context, which is typed as SnailPhoneManager, not
		// from mSPManager directly.
		SnailPhoneManager context = mSPManager.callSession.context;
		// -1 falls back to the device-specific level
		if (level == -1) {
			level = context.deviceParams.txDrcAmpLevel;
		}
		// For example, with a device txDrcAmpLevel of 6, both "" and "-1" send 6, while "3" sends
		// 3.
		context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioSetTXDRCAmpLevel, level, 0, null);
	}

	
	private void setTXDRCWaveDumpFlags (String flags)
	{
		if (flags.trim().length() == 0) {
			flags = "0";
		}
		mSPManager.callSession.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioSetTXDRCWaveDumpFlags, Integer.parseInt(flags), 0, null);
	}
	
	private void setDRCEnabled (boolean enabled)
	{
		mSPManager.callSession.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioEnableDRC, enabled ? 1 : 0, 0, null);
	}
	
	private void setDRCAmpLevel (String ampLevel)
	{
		if (ampLevel.trim().length() == 0) {
			ampLevel = "-1";
		}
		// Unlike setTXDRCAmpLevel, -1 is handed to callSession.setDrcAmpLevel unchanged; the same
		// holds for both DRC volume setters below.
		mSPManager.callSession.setDrcAmpLevel(Integer.parseInt(ampLevel));
	}
	
	private void setDRCInitialVolume (String volume)
	{
		if (volume.trim().length() == 0) {
			volume = "-1";
		}
		mSPManager.callSession.setDrcInitialVolume(Integer.parseInt(volume));
	}
	
	private void setDRCMasterVolume (String volume)
	{
		if (volume.trim().length() == 0) {
			volume = "-1";
		}
		mSPManager.callSession.setDrcMasterVolume(Integer.parseInt(volume));
	}
	
	private void setDRCWaveDumpFlags (String flags)
	{
		if (flags.trim().length() == 0) {
			flags = "0";
		}
		mSPManager.callSession.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioSetDRCWaveDumpFlags, Integer.parseInt(flags), 0, null);
	}
	
	private void setWideVoiceEnabled (boolean enabled)
	{
		mSPManager.callSession.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioEnableWideVoice, enabled ? 1 : 0, 0, null);
	}
	
	private void setWideVoiceDumpFlags (String flags)
	{
		if (flags.trim().length() == 0) {
			flags = "0";
		}
		mSPManager.callSession.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioSetWideVoiceWaveDumpFlags, Integer.parseInt(flags), 0, null);
	}
	
	/**
	 * Maps the list value to configureAudioInterface codes 0, 1 and 2. Any other string makes no
	 * call. Only the OpenSL ES case checks the boolean result and shows a toast when it is false;
	 * this helper does not undo the stored preference.
	 */
	private void setInterfaces (String interfaces)
	{
		if (interfaces.equals("autosel")) {
			mSPManager.callSession.configureAudioInterface(0);
		} else if (interfaces.equals("android-java")) {
			mSPManager.callSession.configureAudioInterface(1);
		} else if (interfaces.equals("opensles")) {
			boolean supported = mSPManager.callSession.configureAudioInterface(2);
			if (!supported) {
				Toast.makeText(getBaseContext(), 
						getString(com.melridex.synapse.R.string.toast_opensles_not_supported), 
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void setAudioSRTPEnabled (final String enabled)
	{
		// Integer.parseInt requires numeric text; the reset always passes "1".
		mSPManager.callSession.context.config.setConfigInt32(SnailPhoneEngine.ConfigType.Main, "audio", "encrypt_mode.i32", Integer.parseInt(enabled));
	}

    /**
     * A value of 0 or more is written to both capturer entries in the Main config and applied to
     * the engine through meControl. The adaptive-NS toggle that follows always runs, even for
     * negative values.
     */
    private void setJavaAudioCapturerStreamType(int streamType)
    {
        if (streamType >= 0) {
            SnailPhoneManager context = mSPManager.callSession.context;
            SnailPhoneEngine.ConfigType type = SnailPhoneEngine.ConfigType.Main;
            context.config.setConfigInt32(type, "audio", "capturer_stream_type.i32", streamType);
            context.config.setConfigInt32(type, "audio", "remote_rbtone_capturer_stream_type.i32", streamType);
            context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioSetCapturerStreamType, streamType, 0, null);
            Log.i("SnailPhoneManager", "setAudioCapturerStream >> Changed: " + streamType);
        }
        // VOICE_COMMUNICATION turns adaptive NS off and every other value turns it on. This only
        // changes the engine; the stored adaptive-NS preference is not touched here.
        if (streamType == MediaRecorder.AudioSource.VOICE_COMMUNICATION) {
            setAdaptiveNSEnabled(false);
        } else {
            setAdaptiveNSEnabled(true);
        }

    }

	@Override
	public void onCreate (final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Both fields are filled before any listener is attached, because every listener and
		// helper dereferences them.
		mSPManager   = SnailPhoneManager.getInstance();
		mCfgHandler = mSPManager.config;
		// Builds the preference hierarchy; the findPreference calls below depend on this having
		// run first.
		addPreferencesFromResource(R.xml.dev_options);
		
		// Returning true lets Android store the new value; returning false makes it keep the old
		// one. Most listeners here always return true.
		findPreference(KEY_NETWORK_ENABLE_AUDIO_MPSERVER).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object nNewValue)
			{
				// The cast assumes a Boolean value; a value of any other type would throw
				// ClassCastException.
				mCfgHandler.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "net", "enable_audio_mpserver.b", (Boolean)nNewValue);
				return true;
			}
		});

        findPreference(KEY_NETWORK_ENABLE_UDP_HOLE_PUNCHING).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                mCfgHandler.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "net", "enable_udp_hole_punching.b", (Boolean)newValue);
                return true;
            }
        });
				
		// Changing the SIP transport restarts signalling in this order: write the new value to the
		// Server config, stop the registration worker, unregister blocking with 4000 as the
		// argument, cancel the iteration timer, then reset the engine. Only a successful reset
		// restarts the timer and the worker.
		findPreference(KEY_SIP_TRANSPORT_TYPE).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (final Preference preference, Object newValue)
			{
				// The list value arrives as a string such as "1" and is parsed into the
				// transport_type.i32 entry of the Server config.
				mCfgHandler.setConfigInt32(SnailPhoneEngine.ConfigType.Server, "sipserver", "transport_type.i32", Integer.parseInt((String)newValue));
                com.melridex.synapse.SynapseService.getInstance().disableRegWorker();

				mSPManager.audioHelper.unregisterBlocking(4000);
				SnailPhoneManager host = mSPManager;
				Timer timer = host.iterationTimer;
				// The timer may be absent. Setting the field to null after cancel means a later
				// start creates a new timer, since a cancelled java.util.Timer cannot schedule
				// again.
				if (timer != null) {
					timer.cancel();
					host.iterationTimer = null;
				}
                SnailPhoneEngine.RetVal resetProc;
                SnailPhoneEngine engine;
                // A missing engine is treated as a failed reset, so the rollback branch below
                // handles both cases.
                if ((engine = mSPManager.audioHelper.host.engine) == null)
                    resetProc = SnailPhoneEngine.RetVal.FailInvalidObject;
                else
                    resetProc = engine.spalReset();

                // Returning false keeps the previously stored transport value, and the Server
                // config entry is set back to that stored value.
                if (resetProc.isFail()) {
					// The listener runs before Android stores newValue, so this read returns the
					// old transport value. If nothing was ever stored, it returns null and the
					// Server config keeps the new value.
					String previous = preference.getSharedPreferences().getString(KEY_SIP_TRANSPORT_TYPE, null);
					if (previous != null) {
						mCfgHandler.setConfigInt32(SnailPhoneEngine.ConfigType.Server, "sipserver", "transport_type.i32", Integer.parseInt(previous));
					}
					// In the failure path, neither startIterationTimer nor enableRegWorker is
					// called.
					return false;
				}
				
				// The timer restarts only after the engine reset succeeded, and before the
				// registration worker is re-enabled.
				mSPManager.startIterationTimer();
                com.melridex.synapse.SynapseService.getInstance().enableRegWorker();
				
		        return true;
			}
		});
		
		findPreference(KEY_SIP_USE_INVITE_WITH_SDP).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
		        mCfgHandler.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "spal", "use_invite_with_sdp.b", (Boolean)newValue);
		        return true;
			}
		});
		
		findPreference(KEY_SIP_USE_EARLY_SDP).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
		        mCfgHandler.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "spal", "use_early_sdp.b", (Boolean)newValue);
		        return true;
			}
		});
		
		findPreference(KEY_AUDIO_INIT_BUFFERING_TIME).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				// Repeats setInitBufferingTime inline: "5" is sent as 5000.
				mSPManager.engine.debugControl(0L, 5L, Long.parseLong((String)newValue) * 1000L);
				
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_PACKET_TIME).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				mSPManager.callSession.context.config.setConfigUInt16(SnailPhoneEngine.ConfigType.Main, "audio", "ptime.ui16", Integer.parseInt((String)newValue));
				
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_TINKLE_WB_BITRATE).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				// Like setTinkleWBBitrate, the parsed value is sent unscaled.
				mSPManager.engine.debugControl(0L, 6L, Long.parseLong((String)newValue));
				return true;
			}
		});

		// Audio SRTP
		findPreference(KEY_AUDIO_SRTP).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				// The list value is parsed as an int into encrypt_mode.i32 in the Main config;
				// non-numeric text throws.
				mSPManager.callSession.context.config.setConfigInt32(SnailPhoneEngine.ConfigType.Main, "audio", "encrypt_mode.i32", Integer.parseInt((String)newValue));
				
				return true;
			}
		});
		
		// The codec listeners write Main config booleans directly. The G.729, AMR, Opus and
		// telephone-event entries set here are not touched by either reset action.
		findPreference(KEY_AUDIO_CODECS_PCMU).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				mSPManager.callSession.context.config.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "audio", "enable_pcmu.b", (Boolean)newValue);
				
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_CODECS_PCMA).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				mSPManager.callSession.context.config.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "audio", "enable_pcma.b", (Boolean)newValue);
				
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_CODECS_G729AB).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				mSPManager.callSession.context.config.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "audio", "enable_g729ab.b", (Boolean)newValue);
				
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_CODECS_AMRNB).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				mSPManager.callSession.context.config.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "audio", "enable_amrnb.b", (Boolean)newValue);
				
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_CODECS_AMRWB).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				mSPManager.callSession.context.config.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "audio", "enable_amrwb.b", (Boolean)newValue);
				
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_CODECS_TINKLENB).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				mSPManager.callSession.context.config.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "audio", "enable_tinklenb.b", (Boolean)newValue);
				
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_CODECS_TINKLEWB).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				mSPManager.callSession.context.config.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "audio", "enable_tinklewb.b", (Boolean)newValue);
				
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_CODECS_OPUS).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				mSPManager.callSession.context.config.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "audio", "enable_opus.b", (Boolean)newValue);
				
				return true;
			}
		});

		findPreference(KEY_AUDIO_CODECS_TELEPHONE_EVENT).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				mSPManager.callSession.context.config.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "audio", "enable_tel_event.b", (Boolean)newValue);

				return true;
			}
		});
		
		findPreference(KEY_AUDIO_DTX).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				mSPManager.callSession.context.config.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "audio", "enable_dtx.b", (Boolean)newValue);
				
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_EMBEDDED_VAD).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				mSPManager.callSession.context.config.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "audio", "enable_encoder_vad.b", (Boolean)newValue);
				
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_TX_VAD).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				mSPManager.callSession.context.config.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "audio", "enable_tx_vad.b", (Boolean)newValue);
				
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_RX_VAD).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				mSPManager.callSession.context.config.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "audio", "enable_rx_vad.b", (Boolean)newValue);
				
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_NS).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				// The Boolean is turned into 1 or 0 for meControl, the same as in setNSEnabled.
				mSPManager.callSession.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioEnableNS, ((Boolean)newValue) ? 1 : 0, 0, null);
				
				return true;
			}
		});

		findPreference(KEY_AUDIO_ADAPT_NS_MODE).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				// A manual change here can later be overridden by the capturer-stream listener,
				// which sets adaptive NS from the chosen stream.
				mSPManager.callSession.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioEnableAdaptNSMode, ((Boolean)newValue) ? 1 : 0, 0, null);

				return true;
			}
		});
		
		findPreference(KEY_AUDIO_NS_SUP_MODE).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				// NS suppression mode has no helper and no reset default; blank becomes "0" before
				// it is parsed.
				String flags = (String)newValue;
				if (flags.trim().length() == 0) {
					flags = "0";
				}
				mSPManager.callSession.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioSetNSSupMode, Integer.parseInt(flags), 0, null);
				
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_NS_WAVE_DUMP_FLAGS).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				String flags = (String)newValue;
				if (flags.trim().length() == 0) {
					flags = "0";
				}
				mSPManager.callSession.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioSetNSWaveDumpFlags, Integer.parseInt(flags), 0, null);
				
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_AEC).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				mSPManager.callSession.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioEnableAEC, ((Boolean)newValue) ? 1 : 0, 0, null);
				
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_AEC_FEEDBACK_DELAY).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				// Blank text falls back to -1, matching setAECFeedbackDelay.
				String delay = (String)newValue;
				if (delay.trim().length() == 0) {
					delay = "-1";
				}
				mSPManager.callSession.setAecFeedbackDelay(Integer.parseInt(delay));
				
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_AEC_WAVE_DUMP_FLAGS).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				String flags = (String)newValue;
				if (flags.trim().length() == 0) {
					flags = "0";
				}
				mSPManager.callSession.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioSetAECWaveDumpFlags, Integer.parseInt(flags), 0, null);
				
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_PLC).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				mSPManager.callSession.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioEnablePLC, ((Boolean)newValue) ? 1 : 0, 0, null);
				
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_TX_DRC).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				// Delegates to the same helper the reset uses, so both paths send identical
				// values.
				setTXDRCEnabled((Boolean)newValue);
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_TX_DRC_AMP_LEVEL).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				// The helper handles blank text and -1. For example, "" becomes -1 and is then
				// replaced by the device's txDrcAmpLevel before it reaches the engine.
				setTXDRCAmpLevel((String)newValue);
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_TX_DRC_WAVE_DUMP_FLAGS).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				setTXDRCWaveDumpFlags((String)newValue);
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_DRC).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				mSPManager.callSession.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioEnableDRC, ((Boolean)newValue) ? 1 : 0, 0, null);
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_DRC_AMP_LEVEL).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				// Blank falls back to -1; this level and the DRC volumes below reach callSession
				// as is, with no device substitution.
				String ampLevel = (String)newValue;
				if (ampLevel.trim().length() == 0) {
					ampLevel = "-1";
				}
				mSPManager.callSession.setDrcAmpLevel(Integer.parseInt(ampLevel));
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_DRC_INITIAL_VOLUME).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				String volume = (String)newValue;
				if (volume.trim().length() == 0) {
					volume = "-1";
				}
				mSPManager.callSession.setDrcInitialVolume(Integer.parseInt(volume));
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_DRC_MASTER_VOLUME).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				String volume = (String)newValue;
				if (volume.trim().length() == 0) {
					volume = "-1";
				}
				mSPManager.callSession.setDrcMasterVolume(Integer.parseInt(volume));
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_DRC_WAVE_DUMP_FLAGS).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				String flags = (String)newValue;
				if (flags.trim().length() == 0) {
					flags = "0";
				}
				mSPManager.callSession.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioSetDRCWaveDumpFlags, Integer.parseInt(flags), 0, null);
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_WIDEVOICE).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				mSPManager.callSession.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioEnableWideVoice, ((Boolean)newValue) ? 1 : 0, 0, null);
				
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_WIDEVOICE_WAVE_DUMP_FLAGS).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				String flags = (String)newValue;
				if (flags.trim().length() == 0) {
					flags = "0";
				}
				mSPManager.callSession.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioSetWideVoiceWaveDumpFlags, Integer.parseInt(flags), 0, null);
				
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_INTERFACES).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				// Unlike setInterfaces, this listener returns false when OpenSL ES is not
				// supported, so the previous selection stays stored. Unrecognized strings are
				// accepted without any engine call.
				String interfaces = (String)newValue;
				if (interfaces.equals("autosel")) {
					mSPManager.callSession.configureAudioInterface(0);
				} else if (interfaces.equals("android-java")) {
					mSPManager.callSession.configureAudioInterface(1);
				} else if (interfaces.equals("opensles")) {
					boolean supported = mSPManager.callSession.configureAudioInterface(2);
					if (!supported) {
						Toast.makeText(getBaseContext(), 
								getString(com.melridex.synapse.R.string.toast_opensles_not_supported), 
								Toast.LENGTH_SHORT).show();
						return false;
					}
				}
				
				return true;
			}
		});
		
		findPreference(KEY_AUDIO_CAPTURER_STREAM).setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
                int streamType;
                // Integer.valueOf throws NumberFormatException on non-numeric text; the result is
                // unboxed into an int.
                int value = Integer.valueOf((String)newValue);

                // Map the list index to an audio source
                if      (value == 0) streamType = MediaRecorder.AudioSource.VOICE_RECOGNITION;
                else if (value == 2) streamType = MediaRecorder.AudioSource.MIC;
                else if (value == 3) streamType = MediaRecorder.AudioSource.UNPROCESSED;
                else                 streamType = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

                // For example, "2" maps to MIC: both capturer entries receive MIC, the engine is
                // told to use it, and adaptive NS is turned on. Any index other than 0, 2 or 3
                // maps to VOICE_COMMUNICATION.
                setJavaAudioCapturerStreamType(streamType);
				
				return true;
			}
		});
		
		// On confirmation the full reset writes the stored defaults first, then the engine
		// defaults, and then closes the screen, so the widgets show the new values when it is next
		// built. Cancel does nothing.
		Preference resetPerf = findPreference(KEY_RESET);
		resetPerf.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick (Preference preference)
			{
				// The color is read before the dialog is shown so that it can be applied to the
				// title views afterwards.
				final int cMainColor = getResources().getColor(com.melridex.synapse.R.color.mainAppColor);
				
				// Create an alert dialog
				final AlertDialog dlg = new AlertDialog.Builder(DeveloperOptionsActivity.this)
						.setTitle("설정 초기화")
						.setMessage("설정 초기화 하시겠습니까?")
						.setNegativeButton(getString(com.melridex.synapse.R.string.button_cancel), null)
						.setPositiveButton(getString(com.melridex.synapse.R.string.button_ok), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick (DialogInterface dialog, int arg1)
							{
								// This order means both the UI store and the engine get the same
								// defaults before finish runs.
								initPreferences();
								initSPManagerConfig();
								
								finish();
							}
						})
						.show();
			    // Set alert dialog title & divider color
				int resID = dlg.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
				// getIdentifier returns 0 when the platform has no resource by that name, and
				// findViewById may return null, so both checks skip the styling instead of
				// failing. The styling happens after show() because the dialog's views exist only
				// once it has been shown.
				if (resID != 0){
					final TextView tv = (TextView)dlg.findViewById(resID);
					if (tv != null) {
						tv.setTextColor(cMainColor);
					}
			    }
				resID = dlg.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
			    if (resID != 0){
		            final View v = dlg.findViewById(resID);
		            if (v != null) {
		                v.setBackgroundColor(cMainColor);
		            }
		        }
				
				return true;
			}
		});

        // Works like the full reset, but also applies device-specific tuning on top of the
        // defaults.
        Preference deviceTunningPerf = findPreference(KEY_DEVICE_TUNNING_RESET);
        deviceTunningPerf.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                final int cMainColor = getResources().getColor(com.melridex.synapse.R.color.mainAppColor);

                // Create an alert dialog
                final AlertDialog dlg = new AlertDialog.Builder(DeveloperOptionsActivity.this)
                        .setTitle("설정 초기화")
                        .setMessage("설정 초기화 하시겠습니까?")
                        .setNegativeButton(getString(com.melridex.synapse.R.string.button_cancel), null)
                        .setPositiveButton(getString(com.melridex.synapse.R.string.button_ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick (DialogInterface dialog, int arg1)
                            {
                                initPreferences();
                                initSPManagerConfig();

                                // Runs after the defaults so that the device values replace the
                                // default levels and the capturer stream, both in preferences and
                                // in the engine.
                                initPreferencesWithDeviceParams();
                                initSPManagerConfigWithDeviceParams();
                                finish();
                            }
                        })
                        .show();
                // Set alert dialog title & divider color
                int resID = dlg.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                if (resID != 0){
                    final TextView tv = (TextView)dlg.findViewById(resID);
                    if (tv != null) {
                        tv.setTextColor(cMainColor);
                    }
                }
                resID = dlg.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                if (resID != 0){
                    final View v = dlg.findViewById(resID);
                    if (v != null) {
                        v.setBackgroundColor(cMainColor);
                    }
                }

                return true;
            }
        });
	}
	
	/**
	 * Edits made through the listeners change the in-memory configs. Here, the saving of both the
	 * Main and Server configs is handed to SynapseService.runIfServiceIsReady instead of being
	 * called directly.
	 */
	@Override
	public void onDestroy ()
	{
		super.onDestroy();
		SynapseService.runIfServiceIsReady(new Runnable() {
            @Override
            public void run() {
                // Uses SnailPhoneManager.getInstance() again instead of the mSPManager field. Both
                // config types are saved because the SIP transport listener writes to the Server
                // config.
                SnailPhoneManager.getInstance().config.saveConfig(SnailPhoneEngine.ConfigType.Main);
                SnailPhoneManager.getInstance().config.saveConfig(SnailPhoneEngine.ConfigType.Server);
            }
        });
        }
}
