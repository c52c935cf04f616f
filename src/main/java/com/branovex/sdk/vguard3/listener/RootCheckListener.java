package com.branovex.sdk.vguard3.listener;

/** Result of an asynchronous root check. */
public interface RootCheckListener {
    void onRootScanResult(boolean isDetected, int code);
}
