package com.branovex.sdk.vguard3;

import android.os.Handler;
import android.os.Looper;

import com.branovex.sdk.vguard3.listener.PatternUpdateStateListener;

/**
 * 패턴 업데이트 콜백
 */
class PatternUpdateCallback {
    /**
     * 로그
     */
    private static final String logTag = "[VG3-SDK][PtrnUpdateCb] ";

    /**
     * 패턴 업데이트 상태 리스너
     */
    private PatternUpdateStateListener listener;

    /**
     * 핸들러
     */
    private Handler handler;

    /**
     * 초기 상태 콜백
     */
    private void callInitialize() {
        // The listener field is read when the posted task runs, so whatever listener is set at
        // that moment receives the call.
        PatternUpdateStateListener l = listener;
        if( l != null ) {
            l.onInitialize();
        }
    }

    /**
     * 백신 패턴 업데이트 상태 리스너 설정
     */
    public void setListener(PatternUpdateStateListener listener) {
        this.listener = listener;
        // The handler is created together with the listener, so a non-null listener check also
        // guarantees a handler. Every callback runs on the main thread whatever thread calls
        // notify.
        this.handler = new Handler( Looper.getMainLooper() );
    }

    /**
     * 다운로드 상황 콜백
     */
    private void callUpdating( int progress ) {
        PatternUpdateStateListener l = listener;
        if( l != null ) {
            l.onUpdating( progress );
        }
    }

    /**
     * 업데이트 완료 콜백
     */
    private void callFinished( String version, boolean isSuc ) {
        PatternUpdateStateListener l = listener;
        if( l != null ) {
            l.onFinished(version, isSuc );
        }
    }

    /**
     * 초기 상태에 대한 콜백
     */
    public void notifyInitialize() {
        System.out.println(logTag + "onInitialize called");

        // With no listener set, the call is only logged and nothing is posted.
        if( listener != null ) {
            handler.post( this::callInitialize );
        }
    }

    /**
     * 실패 콜백
     */
    private void callFailed( String errMsg ) {
        PatternUpdateStateListener l = listener;
        if( l != null ) {
            l.onFailed( errMsg );
        }
    }

    /**
     * 다운로드 상황에 대한 콜백
     *
     * @param progress 다운로드율
     */
    public void notifyUpdating( int progress ) {
        System.out.println(logTag + "onUpdating called");

        if( listener != null ) {
            // progress is captured now. Posts run in order on the main looper, so updates arrive
            // in the order they were notified.
            handler.post( () -> callUpdating( progress ) );
        }
    }

    /**
     * 완료 상태에도 대한 콜백
     */
    public void notifyFinished( String version, boolean isSuc ) {
        System.out.println(logTag + "onFinished called");

        if( listener != null ) {
            handler.post( () -> callFinished( version, isSuc ) );
        }
    }

    /**
     * 실패 상태에 대한 콜백
     */
    public void notifyFailed( String errMsg ) {
        System.out.println(logTag + "onFailed called");

        if( listener != null ) {
            handler.post( () -> callFailed( errMsg ) );
        }
    }

    // Entry points of the dispatch runnables (DispatchRunnable, DispatchTask).
    static void runInitialize(PatternUpdateCallback callback) {
        callback.callInitialize();
    }

    static void runUpdating(PatternUpdateCallback callback, int progress) {
        callback.callUpdating(progress);
    }
}
