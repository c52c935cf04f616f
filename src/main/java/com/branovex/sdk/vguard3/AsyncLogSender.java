/*
 * Passes report calls to LogSender, either on a fresh background thread or on the caller's own
 * thread. Each submit method builds a single-thread executor, queues exactly one task and calls
 * shutdown at once. Shutdown still lets that queued task run, and the executor's thread then ends,
 * so callers have nothing to close. The dispatch method makes the same malware-list post
 * synchronously and blocks until LogSender returns.
 */
package com.branovex.sdk.vguard3;

import com.branovex.sdk.vguard3.data.DetectInfo;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class AsyncLogSender {
    public static void submitMalwareDetectList(String mno, String model, String key, List<DetectInfo> maliciousList) {
        // The executor is local and never reused, so every call gets its own thread and calls do
        // not wait on one another.
        ExecutorService sq = Executors.newSingleThreadExecutor();
        sq.execute(new DispatchTask2(mno, model, key, maliciousList));
        sq.shutdown();
    }

    private static void sendMalwareDetectList(String mno, String model, String key, List<DetectInfo> maliciousList) {
        LogSender logSender = new LogSender();
        logSender.postMalwareDetectList(mno, model, key, maliciousList);
    }

    public static void dispatchMalwareDetectList(String mno, String model, String key, List<DetectInfo> maliciousList) {
        sendMalwareDetectList(mno, model, key, maliciousList);
    }

    public static void submitRootDetectResult(String key, String mno, VGuard.RootScanOpt opt, int res) {
        ExecutorService sq = Executors.newSingleThreadExecutor();
        sq.execute(() -> {
            AsyncLogSender.sendRootDetectResult(key, mno, opt, res);
        });
        sq.shutdown();
    }

    private static void sendRootDetectResult(String key, String mno, VGuard.RootScanOpt opt, int res) {
        LogSender logSender = new LogSender();
        logSender.sendRootDetectResult(key, mno, opt, res);
    }

    public static void submitUpdateResult(String key, String model, String mno, String ver, String res) {
        ExecutorService sq = Executors.newSingleThreadExecutor();
        sq.execute(() -> {
            AsyncLogSender.sendUpdateResult(key, model, mno, ver, res);
        });
        sq.shutdown();
    }

    private static void sendUpdateResult(String key, String model, String mno, String ver, String res) {
        LogSender logSender = new LogSender();
        logSender.sendUpdateResult(key, model, mno, ver, res);
    }

    public AsyncLogSender() {
    }
}
