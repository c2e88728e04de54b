/*
 * Declares a remote control for screen capture (start, stop, running state and quality) and a
 * Binder stub that turns incoming transactions into calls on it. A subclass supplies the five
 * methods. The stub registers itself under DESCRIPTOR, so a caller in the same process gets the
 * object back directly.
 */
package com.zalletia.escreen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ScreenCapController extends IInterface {
    int getQuality();
    boolean isRunning();

    void setQuality(int quality);

    void start();

    void stop();

    public static abstract class ScreenCapControllerStub extends Binder
            implements ScreenCapController {
        private static final String DESCRIPTOR = "com.zalletia.escreen.ScreenCapController";

        public ScreenCapControllerStub() {
            attachInterface(this,DESCRIPTOR);
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Each code checks the descriptor, calls one method and writes the no-exception header
         * before any result. Code 1 returns isRunning as int 1 or 0, 2 calls start, 3 calls stop
         * and 4 reads one int for setQuality. Code 5 has an empty case that leaves the switch, so
         * getQuality runs after it. Every other code goes to Binder.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply,
                                  int flags) throws RemoteException {
            switch (code) {
                default:
                    return super.onTransact(code, data, reply, flags);
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    boolean running = isRunning();
                    reply.writeNoException();
                    int runningValue = 0;
                    if (running)
                        runningValue = 1;
                    reply.writeInt(runningValue);
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    start();
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    stop();
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    setQuality(data.readInt());
                    reply.writeNoException();
                    return true;
                case 5:
            }
            data.enforceInterface(DESCRIPTOR);
            int quality = getQuality();
            reply.writeNoException();
            reply.writeInt(quality);
            return true;
        }
    }
}
