package com.branovex.sdk.vguard3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.branovex.sdk.vguard3.data.DetectInfo;
import com.branovex.sdk.vguard3.listener.ScanStateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores detections reported by the native engine and forwards scan state to a ScanStateListener
 * on the main thread.
 */
class EngineController {
    private final static String LOG_TAG = "[VG3-SDK][EngineCtrl] ";
    private ScanResultStore detectStore = new ScanResultStore();
    private ScanStateListener listener;
    private Handler handler;

    static {

        // The library name comes from VgResources.decodeK(); it loads once at class
        // initialization, before any native method here can be called.
        System.loadLibrary(VgResources.decodeK());
    }
    public EngineController() {
    }

    // 메인 스레드에 post된 Runnable에서 리스너 통지를 위해 호출됩니다.
    public static void dispatchResumed(EngineController controller) {
        controller.notifyResumed();
    }

    public static void dispatchFinished(EngineController controller) {
        controller.notifyFinished();
    }

    public static void dispatchError(EngineController controller, int errorCode) {
        controller.notifyError(errorCode);
    }

    public static void dispatchScanFinished(EngineController controller) {
        controller.notifyScanFinished();
    }

    public static void dispatchStarted(EngineController controller, int targetCount) {
        controller.notifyStarted(targetCount);
    }

    public static void dispatchDetected(EngineController controller, String path, String vcode, String engine) {
        controller.notifyDetected(path, vcode, engine);
    }

    public static void dispatchCanceled(EngineController controller) {
        controller.notifyCanceled();
    }

    public static void dispatchPaused(EngineController controller) {
        controller.notifyPaused();
    }

    public class ScanResultStore {
        /**
         * Every access locks on this store, and getDetectLists hands out a copy, so callers do not
         * see later additions and clears.
         */
        private ArrayList<DetectInfo> detectLists = new ArrayList<DetectInfo>();

        public synchronized void clear() {
            detectLists.clear();
        }

        public synchronized List<DetectInfo> getDetectLists() {
            return new ArrayList<DetectInfo>(detectLists);
        }

        public synchronized void addDetect(String filePath, String vcode, String engine) {
            // A vcode starting with "file" is stored with a null name; a null vcode throws
            // NullPointerException.
            String vname = vcode.startsWith("file")? null : vcode;
            // Paths under /data or /system/app count as APP and all others as FILE, e.g.
            // "/data/app/x/base.apk" is APP and "/sdcard/a.apk" is FILE.
            DetectInfo.FileType type = filePath.startsWith("/data") || filePath.startsWith("/system/app") ? DetectInfo.FileType.APP : DetectInfo.FileType.FILE;
            detectLists.add(new DetectInfo(filePath, vname, type, engine));
        }
    }

    /**
     * 스캔 방식을 설정합니다.
     * (프로세스, 네트워크, 멀티미디어 스캔 방식 설정)
     */
    public native int setEngineState(int state);
    public native int loadRmcFile(String path);

    /**
     * 단말 정보를 가져옵니다.
     */
    public native String getRootedCheck(Context appContext, String ab, String r, int eu);

    /**
     * X-Engine의 목록 전체 수량을 가져옵니다.
     */
    public native int scanListCnt(Context appContext, int eu, String ab);

    /**
     * 1개의 리스트를 검색합니다.
     */
    public native int scanXEngine(int eu, Context appContext, String ab, String lastPath, String lastRoot);

    /**
     * 지정된 파일을 검사합니다. (File Engine 및 Network Engine)
     */
    public native int scanXEngineForUI(int eu, Context appContext, String ab, String lastPath);

    public native String getScanProgress();
    public native String getEngineVersion();

    /**
     * 엔진에서 악성코드 발견시 사용하는 콜백 함수입니다.
     * @param path 검출된 악성코드 파일의 경로
     * @param vcode 검출된 악성코드명
     * @param engine 엔진 타입
     */
    public void onDetected(String path, String vcode, String engine) {
        // Only stores the detection; unlike onUIScanDetected it never notifies the listener.
        addDetectItem(path, vcode, engine);
    }

    public void addDetectItem(String path, String vcode, String engine) {
        detectStore.addDetect(path, vcode, engine);
    }

    /**
     * Detections build up across scans until this clears them, and onFinished reports everything
     * stored since the last clear.
     */
    public void initializeCacheDetectLists() {
        detectStore.clear();
    }

    public List<DetectInfo> getTotalDetectLists() {
        return detectStore.getDetectLists();
    }

    /**
     * 엔진에서 전체 검사 종료시 사용하는 콜백 함수입니다.
     */
    public void onScanFinished() {
        System.out.println(LOG_TAG+"onScanFinished called");
        // A non-null listener implies a handler, because both are set together in
        // setEngineCallback.
        if(listener != null)
            handler.post(new DispatchRunnable(this, 1));
    }

    /**
     * 엔진에서 사용하는 콜백 함수입니다.
     * 스캔 에러시 호출됩니다.
     * @param errCode 에러 코드
     */
    public void onSDKUIProgressScanErrorSend(int errCode) {
        System.out.println(LOG_TAG+"onSDKUIProgressScanErrorSend called / errCode : "+errCode);
        if(listener != null)
            handler.post(new EngineTask(this, errCode, 0));
    }

    /**
     * 엔진에서 악성코드 발견시 사용하는 콜백 함수입니다.
     * @param path 검출된 악성코드 파일의 경로
     * @param vcode 검출된 악성코드명
     * @param engine 엔진 타입
     */

    public void onUIScanDetected(String path, String vcode, String engine) {
        addDetectItem(path, vcode, engine);
        if(listener != null)
            handler.post(new DispatchTask2(this, path, vcode, engine));
    }

    /**
     * 엔진에서 사용하는 콜백 함수입니다.
     * 스캔이 시작시 호출됩니다.
     * @param count 검사 대상
     */
    public void onUIScanStarted(int count) {
        System.out.println(LOG_TAG+"onUIScanStarted called - " + count);
        if(listener != null)
            handler.post(new EngineTask(this, count, 1));
    }

    /**
     * 엔진에서 사용하는 콜백 함수입니다.
     * 스캔시 프로세스 상태 전달하기 위해 호출되는 콜백함수 입니다.
     * @param progress 진행률
     * @param path 검사중인 대상
     */
    public void onUIScanProgress(int progress, String path) {
        if(listener != null)
            handler.post(() -> { if(listener != null) listener.onProgress(progress, path); });
    }

    /**
     * 엔진에서 사용하는 콜백 함수입니다.
     * 스캔 일시정지시 호출되는 콜백 함수입니다.
     */
    private void onUIScanPaused() {
        System.out.println(LOG_TAG+"onUIScanPaused called");
        if(listener != null)
            handler.post(new DispatchRunnable(this, 2));
    }

    /**
     * 엔진에서 사용하는 콜백 함수입니다.
     * 스캔이 중지시 호출되는 콜백 함수입니다.
     */
    private void onUIScanCanceled() {
        // Only logs; listener notification for cancel comes through onSDKUIProgressScanCanceled.
        System.out.println(LOG_TAG+"onUIScanCanceled called");
    }

    /**
     * 엔진에서 사용하는 콜백 함수입니다.
     * 스캔이 다시 시작시 호출되는 콜백 함수입니다.
     */
    private void onUIScanResumed() {
        System.out.println(LOG_TAG+"onUIScanResumed called");
        if(listener != null)
            handler.post(new DispatchRunnable(this, 4));
    }

    /**
     * 엔진에서 사용하는 콜백 함수입니다.
     * 스캔이 완료시 호출되는 콜백 함수입니다.
     */
    private void onUIScanFinished() {
        // Only logs; listener notification for finish comes through onSDKUIProgressScanFinished.
        System.out.println(LOG_TAG+"onUIScanFinished called");
    }

    /**
     * 엔진에서 사용하는 콜백 함수입니다.
     * 스캔이 완료시 호출되는 콜백 함수입니다.
     */
    public void onSDKUIProgressScanFinished() {
        System.out.println(LOG_TAG+"onUIScanFinished2 called");
        if(listener != null)
            handler.post(new DispatchRunnable(this, 3));
    }

    /**
     * 엔진에서 사용하는 콜백 함수입니다.
     * 스캔이 중지되었을때 호출되는 콜백 함수입니다.
     */
    public void onSDKUIProgressScanCanceled() {
        System.out.println(LOG_TAG+"onUIScanCanceled2 called");
        if(listener != null)
            handler.post(new DispatchRunnable(this, 0));
    }
    /**
     * 등록된 스캔 상태 리스너를 해제합니다.
     */
    public void initializeEngineCallback() {
        // The handler is kept, and runnables already posted still run after the listener is
        // cleared.
        listener = null;
    }

    public void setEngineCallback(ScanStateListener listener) {
        this.listener = listener;
        // Each call creates a new main-looper handler, and every post made after that goes through
        // it.
        handler = new Handler(Looper.getMainLooper());
    }

    private void notifyScanFinished() {
        if(listener != null)
            listener.onFinished(getTotalDetectLists());
    }

    private void notifyStarted(int targetCount) {
        if(listener != null)
            listener.onStarted(targetCount);
    }

    private void notifyDetected(String path, String vcode, String engine) {
        // Uses the same APP or FILE rule as addDetect but passes vcode through unchanged, so a
        // "file..." code reaches the listener while the stored entry has a null name.
        DetectInfo.FileType type = path.startsWith("/data") || path.startsWith("/system/app") ? DetectInfo.FileType.APP : DetectInfo.FileType.FILE;
        DetectInfo di = new DetectInfo(path, vcode, type, engine);
        if(listener != null)
            listener.onDetected(di);
    }

    private void notifyCanceled() {
        if(listener != null)
            listener.onCanceled();
    }

    private void notifyError(int errorCode) {
        if(listener != null)
            listener.onError(errorCode);
    }

    private void notifyFinished() {
        // Checks the listener for null before calling it and logs when it is missing.
        if(listener != null)
            listener.onFinished(getTotalDetectLists());
        else
            System.out.println(LOG_TAG+"mUIScanCallback is null");
    }

    private void notifyPaused() {
        if(listener != null)
            listener.onPaused();
    }

    private void notifyResumed() {
        if(listener != null)
            listener.onResumed();
    }

    /**
     * 지정한 패키지의 인증서 해시값을 반환합니다.
     */
    public String getCertificateHashValue(Context context, String pkg) {
        return RootCheckUtil.computeSha256(RootCheckUtil.getSignatures(context, pkg));
    }
}
