package com.branovex.sdk.vguard3.listener;

/** Progress of a pattern update started with VGuard.startPatternUpdate(..., listener). */
public interface PatternUpdateStateListener {
    void onInitialize();

    void onUpdating(int progress);

    void onFinished(String version, boolean updated);

    void onFailed(String message);
}
