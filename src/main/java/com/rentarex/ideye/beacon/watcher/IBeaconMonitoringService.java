/*
 * Binder interface for the monitoring service: Stub is the service-side Binder that unpacks each
 * transaction and calls the matching method, and Proxy is the client-side wrapper that packs the
 * arguments and sends them. asInterface picks between them: a caller in the same process gets the
 * Stub object itself, while one in another process gets a Proxy. Every proxied call is one-way, so
 * the client does not wait and gets no result back.
 */
package com.rentarex.ideye.beacon.watcher;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBeaconMonitoringService extends IInterface {

    public static abstract class Stub extends Binder implements com.rentarex.ideye.beacon.watcher.IBeaconMonitoringService {

        /**
         * Token written first in each parcel and checked by enforceInterface; both sides must use
         * the same string.
         */
        private static final String DESCRIPTOR = "com.rentarex.ideye.beacon.watcher.IBeaconMonitoringService";

        /**
         * Codes start at FIRST_CALL_TRANSACTION and follow method order, e.g. restartMonitoringAll
         * is FIRST_CALL_TRANSACTION + 2; Proxy and onTransact must agree on them.
         */
        static final int TRANSACTION_startMonitoringRegion = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_stopMonitoringAll = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_restartMonitoringAll = (IBinder.FIRST_CALL_TRANSACTION + 2);

        public Stub() {
            // attachInterface makes queryLocalInterface on this binder return this object, which
            // asInterface relies on for same-process callers.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.rentarex.ideye.beacon.watcher.IBeaconMonitoringService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null result means the binder lives in this process, so its methods are called
            // directly, without parceling.
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (((iIn != null) && (iIn instanceof com.rentarex.ideye.beacon.watcher.IBeaconMonitoringService))) {
                return ((com.rentarex.ideye.beacon.watcher.IBeaconMonitoringService)iIn);
            }
            return new com.rentarex.ideye.beacon.watcher.IBeaconMonitoringService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the framework's descriptor query, answered with
                // DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_startMonitoringRegion: {
                    // enforceInterface reads the token and throws SecurityException if it does not
                    // match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    // Arguments are read in the order Proxy writes them: uuid string, then major,
                    // then minor.
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    int _arg2;
                    _arg2 = data.readInt();
                    this.startMonitoringRegion(_arg0, _arg1, _arg2);
                    // No reply is written, as the proxy sends these calls one-way.
                    return true;
                }
                case TRANSACTION_stopMonitoringAll: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stopMonitoringAll();
                    return true;
                }
                case TRANSACTION_restartMonitoringAll: {
                    data.enforceInterface(DESCRIPTOR);
                    this.restartMonitoringAll();
                    return true;
                }
            }
            // Codes not listed go to Binder.onTransact, which handles the framework's own codes.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.rentarex.ideye.beacon.watcher.IBeaconMonitoringService {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void startMonitoringRegion(String uuid, int major, int minor)
                    throws RemoteException {
                // Parcel.obtain takes a pooled parcel; the finally block recycles it even when
                // transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(uuid);
                    _data.writeInt(major);
                    _data.writeInt(minor);
                    // FLAG_ONEWAY returns without waiting for the service, so no reply parcel is
                    // passed and transact's result is not used.
                    mRemote.transact(Stub.TRANSACTION_startMonitoringRegion, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }

            @Override
            public void stopMonitoringAll() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopMonitoringAll, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }

            @Override
            public void restartMonitoringAll() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_restartMonitoringAll, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }

        }

    }

    /**
     * The uuid must be a string UUID.fromString accepts, as the service builds the region with
     * BeaconWatcher.getBeaconRegion.
     */
    public void startMonitoringRegion(String uuid, int major, int minor) throws RemoteException;

    public void stopMonitoringAll() throws RemoteException;

    public void restartMonitoringAll() throws RemoteException;

}
