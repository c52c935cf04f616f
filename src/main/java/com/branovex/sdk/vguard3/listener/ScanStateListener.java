package com.branovex.sdk.vguard3.listener;

import com.branovex.sdk.vguard3.data.DetectInfo;

import java.util.List;

/** Progress of a malware scan started with VGuard.startUIProgressMalwareScan, on the main thread. */
public interface ScanStateListener {
    void onStarted(int targetCount);

    void onProgress(int progress, String path);

    void onDetected(DetectInfo detectInfo);

    void onFinished(List<DetectInfo> detectInfos);

    void onCanceled();

    void onError(int errorCode);

    void onPaused();

    void onResumed();
}
