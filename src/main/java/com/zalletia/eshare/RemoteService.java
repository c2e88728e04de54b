/*
 * A binder interface with its own Stub and Proxy. Stub is the service side: it unpacks each
 * numbered call from a Parcel and invokes the real method. Proxy is the client side: it packs the
 * same calls and blocks on transact. Both sides write or check the same descriptor token first,
 * and every reply begins with the exception slot before any result.
 */
package com.zalletia.eshare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * WebServer's binder: starts and stops its file server and tells its port.
 */
public interface RemoteService extends IInterface {
    void startServing(String path) throws RemoteException;

    int getPort() throws RemoteException;

    void stopServing() throws RemoteException;

    boolean isRunning() throws RemoteException;

    abstract class Stub extends Binder implements RemoteService {
        /**
         * Must match on both sides; enforceInterface rejects a call whose token differs.
         */
        private static final String DESCRIPTOR = "com.zalletia.eshare.RemoteService";

        public Stub() {
            // Registers this object so queryLocalInterface finds it in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service's own object when it runs in this process, otherwise a proxy that
         * transacts with it.
         */
        public static RemoteService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // In-process calls then go straight to the methods, with no parcels.
            if (local instanceof RemoteService) {
                return (RemoteService) local;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes: 1 startServing(path), 2 getPort, 3 stopServing, 4 isRunning (1 or 0).
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The standard interface query is answered with the descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    startServing(data.readString());
                    // Written before the result so the proxy's readException finds the exception
                    // slot where it expects it.
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    int port = getPort();
                    reply.writeNoException();
                    reply.writeInt(port);
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    stopServing();
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    boolean running = isRunning();
                    reply.writeNoException();
                    reply.writeInt(running ? 1 : 0);
                    return true;
                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements RemoteService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            /**
             * Returns the reply still open for the caller to read and recycle; only the request
             * parcel is recycled here.
             */
            private Parcel call(int code, String path) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null path writes nothing after the token, so only startServing passes one.
                    if (path != null) {
                        data.writeString(path);
                    }
                    // Flags 0 make this a two-way call that waits until the service has replied.
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception the service reported, before any result is read.
                    reply.readException();
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            public void startServing(String path) throws RemoteException {
                call(1, path).recycle();
            }

            public int getPort() throws RemoteException {
                Parcel reply = call(2, null);
                // Read after readException, matching the order in which the stub writes.
                int port = reply.readInt();
                reply.recycle();
                return port;
            }

            public void stopServing() throws RemoteException {
                call(3, null).recycle();
            }

            public boolean isRunning() throws RemoteException {
                Parcel reply = call(4, null);
                boolean running = reply.readInt() != 0;
                reply.recycle();
                return running;
            }
        }
    }
}
