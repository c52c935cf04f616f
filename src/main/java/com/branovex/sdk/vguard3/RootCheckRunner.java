/*
 * Obtains a root-scan result from RTCheckService by binding to it and calling getScanResult over
 * IRTCheckService. runSynchronousCheck binds only on Android 10 and later, using a bind executor,
 * then blocks on a one-shot latch until the connection callback counts it down and returns the
 * stored result. runAsyncCheck binds without blocking; its callback combines the service result
 * with the supplied hash through RootCheckUtil.parseScanCode, logs positive codes, and posts the
 * outcome to the listener on the main thread. The shared synchronous flag tells the callback which
 * of these two paths to take.
 */
package com.branovex.sdk.vguard3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.branovex.sdk.vguard3.listener.RootCheckListener;
import com.branovex.sdk.vguard3.service.IRTCheckService;
import com.branovex.sdk.vguard3.service.RTCheckService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

class RootCheckRunner {
    private static final String LOG_PREFIX = "[VG3-SDK][RTC] ";

    private final String licenseKey;
    private final String packageName;
    private final Context context;
    private final RootCheckListener listener;
    /**
     * Written in the connection callback and read by runSynchronousCheck after the latch. It stays
     * 0 if the bind fails, the remote call throws on the first check, or the OS is below Android
     * 10.
     */
    private int scanResult = 0;
    /**
     * Count of one, so it can be released only once; after that, any later await on this instance
     * returns at once.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    private final AtomicBoolean synchronous = new AtomicBoolean();
    private String scanTarget = null;
    /**
     * Static, so all instances share the one thread on which the connection callbacks for
     * synchronous binds run.
     */
    private static final ExecutorService bindExecutor = Executors.newSingleThreadExecutor();

    public RootCheckRunner(Context context, String licenseKey, RootCheckListener listener) {
        this.context = context;
        this.licenseKey = licenseKey;
        this.packageName = context.getPackageName();
        this.listener = listener;
    }

    public int runSynchronousCheck() {
        synchronous.set(true);

        // [interact with RTCheckService : synchronous] ====================
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // ## async binding ##
            System.out.println(LOG_PREFIX + "Mgsk Synchronous Check Starting");
            ExecutorService service = bindExecutor;
            Intent rtcIntent = new Intent();
            rtcIntent.setClass(context.getApplicationContext(), RTCheckService.class);
            // Callbacks for this bind are delivered on bindExecutor, not on the calling thread.
            // The latch is awaited only when bindService returns true; otherwise the initial 0 is
            // returned at once.
            boolean bound = context.getApplicationContext().bindService(rtcIntent, Context.BIND_AUTO_CREATE, service, serviceConnection);
            try {
                if (bound) latch.await();
            } catch (InterruptedException e) {
                System.err.println(LOG_PREFIX + "checkNartProcessSyncMode Error : " + e.getLocalizedMessage());
            }
            System.out.println(LOG_PREFIX + "Mgsk Synchronous Check Done");
        } else { // RTCheckService 미구동 <- AOS10 미만
            System.err.println(LOG_PREFIX + "Mgsk Synchronous NonSupport lower AOS 10");
        }

        return scanResult;
    }

    public void runAsyncCheck(String hash) {
        synchronous.set(false);
        scanTarget = hash;
        // [interact with RTCheckService : asynchronous] ====================
        // ## async binding ##
        Intent rtcIntent = new Intent();
        rtcIntent.setClass(context.getApplicationContext(), RTCheckService.class);
        // Flag 1 equals Context.BIND_AUTO_CREATE. Without an executor, the callbacks for this bind
        // arrive on the main thread.
        if (context.getApplicationContext().bindService(rtcIntent, serviceConnection, 1)) {
            System.out.println(LOG_PREFIX + "Mgsk ASynchronous Check Starting");
        } else {
            System.err.println(LOG_PREFIX + "Mgsk ASynchronous Check Starting Failed");
        }
    }

    private void notifyListener(boolean isEvil, int response) {
        if (listener != null) {
            listener.onRootScanResult(isEvil, response);
        }
    }

    // Service Interface ==========================================================
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            System.out.println(LOG_PREFIX + "Connected");
            IRTCheckService rtcService = IRTCheckService.Stub.asInterface(binder);

            // The finally block releases the latch or posts the result even when the remote call
            // throws; in that case scanResult keeps its previous value.
            try {
                scanResult = rtcService.getScanResult();
                System.out.println(LOG_PREFIX + "Mgsk Svc Check : " + ((scanResult > 0) ? "tr" : "fl"));

            } catch (RemoteException e) {
                System.err.println(LOG_PREFIX + "Mgsk Check ERR, " + e.getLocalizedMessage());
            } finally {
                if (!synchronous.get()) {
                    System.out.println(LOG_PREFIX + "Mgsk ASynchronous Check Done");
                    scanAndPost(scanTarget, scanResult);
                } else {
                    latch.countDown();
                }
            }

            // Unbinds after a single read, so each check binds again from scratch.
            context.getApplicationContext().unbindService(serviceConnection);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Releases a waiting synchronous caller if the connection is lost.
            if (synchronous.get())
                latch.countDown();
        }
    };

    /**
     * The local scanResult shadows the field. A positive parsed code is logged through
     * AsyncLogSender before the listener is notified on the main thread, and any positive value is
     * reported as a detection.
     */
    private void scanAndPost(String hash, int svcScanRet) {
        int scanResult = RootCheckUtil.parseScanCode(hash, svcScanRet);
        if (scanResult > 0) {
            AsyncLogSender.submitRootDetectResult(licenseKey, packageName, VGuard.RootScanOpt.HIGHEST, scanResult);
        }
        final boolean isDetected = (scanResult > 0);
        final int checkCode = scanResult;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyListener(isDetected, checkCode);
            }
        });
    }
}
