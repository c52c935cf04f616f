/*
 * Holds one device model's audio tuning as a value object. The constructor fixes every tuning
 * field once, while family and model stay mutable and are assigned by callers afterwards.
 */
package app.audio;

/**
 * A device's audio tuning, as DeviceProfileRegistry lists it per model.
 */
public final class CaptureSettings {
    /**
     * Not constructor parameters, so family and model stay null until a caller sets them.
     */
    public String family;
    public String model;
    public final int earpieceAecMode;
    public final int aecFeedbackDelay;
    public final int drcAmpLevel;
    public final int txDrcAmpLevel;
    public final int drcInitialVolume;
    public final int drcMasterVolume;
    /** An AudioManager mode, or -3 to let AudioRouteManager choose it. */
    public final int audioMode;
    /** A MediaRecorder.AudioSource for the capturer. */
    public final int capturerStreamType;
    public final long bluetoothScoDelayMs;
    public final boolean rendererLowDelayHack;

    /**
     * The arguments follow the field order. Most are ints, so two values given in the wrong order
     * still compile without error.
     */
    public CaptureSettings(int earpieceAecMode, int aecFeedbackDelay, int drcAmpLevel,
                           int txDrcAmpLevel, int drcInitialVolume, int drcMasterVolume,
                           int audioMode, int capturerStreamType, long bluetoothScoDelayMs,
                           boolean rendererLowDelayHack) {
        this.earpieceAecMode = earpieceAecMode;
        this.aecFeedbackDelay = aecFeedbackDelay;
        this.drcAmpLevel = drcAmpLevel;
        this.txDrcAmpLevel = txDrcAmpLevel;
        this.drcInitialVolume = drcInitialVolume;
        this.drcMasterVolume = drcMasterVolume;
        this.audioMode = audioMode;
        this.capturerStreamType = capturerStreamType;
        this.bluetoothScoDelayMs = bluetoothScoDelayMs;
        this.rendererLowDelayHack = rendererLowDelayHack;
    }
}
