/*
 * Binder plumbing for a one-method interface. Stub is the service side, answering a transaction
 * with getScanResult's int, and Proxy is the client side, sending that transaction and reading the
 * int back. asInterface picks between them and returns the local object when the binder lives in
 * the same process, so no parceling happens.
 */
package com.branovex.sdk.vguard3.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The root-check service's interface: one call that returns the service's root-state bit mask. */
public interface IRTCheckService extends IInterface {
    int getScanResult() throws RemoteException;

    abstract class Stub extends Binder implements IRTCheckService {
        /**
         * Both sides must use the same descriptor, because the proxy writes it as the interface
         * token and onTransact enforces it.
         */
        private static final String DESCRIPTOR = "com.branovex.sdk.vguard3.service.IRTCheckService";
        static final int TRANSACTION_getScanResult = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRTCheckService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IRTCheckService) {
                return (IRTCheckService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_getScanResult) {
                data.enforceInterface(DESCRIPTOR);
                int result = getScanResult();
                // The reply order must match the proxy's reads, with the no-exception header first
                // and then the int.
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            // Other codes, including the system's interface queries, go to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRTCheckService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int getScanResult() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getScanResult, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
