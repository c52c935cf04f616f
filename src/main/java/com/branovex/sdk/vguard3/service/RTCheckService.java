package com.branovex.sdk.vguard3.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elnoto.nart.NART;

/**
 * Bound service that runs the native root-state checks (NART) in its own context and returns
 * their bit mask: 4 = malware app, 2 = rooting package, 1 = rooting binary runs.
 */
public class RTCheckService extends Service {
    private final IRTCheckService.Stub binder = new IRTCheckService.Stub() {
        @Override
        public int getScanResult() {
            return new NART().detectRootState(RTCheckService.this);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
