/*
 * Defines a Binder IPC contract that delivers one string argument to a getTimer callback, possibly
 * across processes. Callers get an ITimerListener from asInterface. In the same process that is
 * the Stub object itself; otherwise it is a Proxy that writes the string into a Parcel and
 * transacts it. On the receiving side, Stub.onTransact checks the interface token, reads the
 * string back and calls getTimer, which subclasses implement.
 */
package com.ralderel.blelight;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITimerListener extends android.os.IInterface
{
    void getTimer(String timer) throws android.os.RemoteException;

    abstract class Stub extends Binder implements ITimerListener {
        /**
         * The proxy writes this token and the stub checks it, so it must be identical on both
         * sides.
         */
        private static final String DESCRIPTOR = "com.ralderel.blelight.ITimerListener";
        static final int TRANSACTION_getTimer = FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering the object here is what lets queryLocalInterface in the same process
            // return it directly, so local calls skip marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ITimerListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ITimerListener))) {
                return ((ITimerListener) iin);
            }
            return new ITimerListener.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getTimer: {
                    // Rejects a parcel whose token was not written for this descriptor, before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String timer = data.readString();
                    this.getTimer(timer);
                    // This lets the proxy's readException return normally.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITimerListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void getTimer(String timer) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(timer);
                    // Flags 0 make this a blocking two-way call. readException then rethrows an
                    // exception the stub reported, and the finally block recycles both parcels on
                    // every path.
                    mRemote.transact(Stub.TRANSACTION_getTimer, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
