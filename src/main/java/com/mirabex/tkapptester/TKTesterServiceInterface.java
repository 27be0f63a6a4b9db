/*
 * Defines a cross-process Binder interface for reading and setting two boolean flags, debug and
 * save-stream. Stub is the service side: asInterface hands callers either the local object or a
 * Proxy, and onTransact decodes each incoming transaction code and calls the implementation. Proxy
 * is the client side: each method writes the interface token and any argument into a Parcel, makes
 * a blocking transact call and reads back an exception header and then the result. Booleans travel
 * as int 1 or 0, and the codes and parcel order must match on both sides.
 */
package com.mirabex.tkapptester;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface TKTesterServiceInterface extends IInterface {
	public abstract boolean isDebug() throws RemoteException;
	public abstract void setDebug(boolean d) throws RemoteException;

	public abstract boolean isSaveStream() throws RemoteException;
	public abstract void setSaveStream(boolean saveStream) throws RemoteException;
	
	public static abstract class Stub extends Binder implements TKTesterServiceInterface {
		private static final String DESCRIPTOR = "com.mirabex.tkapptester.TKTesterServiceInterface";
		/**
		 * Transaction codes shared by Stub and Proxy; they start at 1, the first value Binder
		 * allows for user-defined calls.
		 */
		static final int TRANSACTION_isDebug = 1;
	    static final int TRANSACTION_setDebug = 2;
	    static final int TRANSACTION_isSaveStream = 3;
	    static final int TRANSACTION_setSaveStream = 4;

		public Stub() {
			// Registering under the descriptor lets queryLocalInterface find this object from
			// within the same process.
			attachInterface(this, "com.mirabex.tkapptester.TKTesterServiceInterface");
		}

		/**
		 * Returns null for a null binder, the object itself when it lives in this process (so
		 * calls skip marshalling), and a Proxy otherwise.
		 */
		public static TKTesterServiceInterface asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface("com.mirabex.tkapptester.TKTesterServiceInterface");
			if ((iin != null) && (iin instanceof TKTesterServiceInterface)) {
				return (TKTesterServiceInterface) iin;
			}
			return new TKTesterServiceInterface.Stub.Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}
		
		@Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		    switch (code) {
            case INTERFACE_TRANSACTION: {
                // Answers the descriptor query without any interface token check.
                reply.writeString("com.mirabex.tkapptester.TKTesterServiceInterface");
                return true;
            }
            case TRANSACTION_isDebug: {
                // Throws SecurityException if the token the caller wrote does not match the
                // descriptor.
                data.enforceInterface("com.mirabex.tkapptester.TKTesterServiceInterface");
                boolean _result = isDebug();
                // The exception header must come before the result because the proxy reads it
                // first with readException.
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_setDebug: {
                data.enforceInterface("com.mirabex.tkapptester.TKTesterServiceInterface");
                // Any nonzero int decodes as true, so 1 gives true and 0 gives false.
                boolean arg0 = (0 != data.readInt());
                setDebug(arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_isSaveStream: {
                data.enforceInterface("com.mirabex.tkapptester.TKTesterServiceInterface");
                boolean _result = isSaveStream();
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_setSaveStream: {
                data.enforceInterface("com.mirabex.tkapptester.TKTesterServiceInterface");
                boolean arg0 = (0 != data.readInt());
                setSaveStream(arg0);
                reply.writeNoException();
                return true;
            }
		    }
		    // Unknown codes fall back to Binder's default handling.
		    return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy implements TKTesterServiceInterface {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return "com.mirabex.tkapptester.TKTesterServiceInterface";
			}

			public boolean isDebug() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				boolean _result;
				try {
					_data.writeInterfaceToken("com.mirabex.tkapptester.TKTesterServiceInterface");
					// Flags 0 makes this a blocking call that waits for the reply.
					mRemote.transact(TKTesterServiceInterface.Stub.TRANSACTION_isDebug, _data, _reply, 0);
					// Rethrows any exception the service side wrote into the reply, before the
					// result is read.
					_reply.readException();
					if (0 != _reply.readInt()) {
						_result = true;
					} else {
						_result = false;
					}
				} finally {
					// Both parcels are recycled even when transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}

				return _result;
			}

			public void setDebug(boolean d) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.mirabex.tkapptester.TKTesterServiceInterface");
					_data.writeInt(d ? 1 : 0);
					mRemote.transact(TKTesterServiceInterface.Stub.TRANSACTION_setDebug, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isSaveStream() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				boolean _result;
				try {
					_data.writeInterfaceToken("com.mirabex.tkapptester.TKTesterServiceInterface");
					mRemote.transact(TKTesterServiceInterface.Stub.TRANSACTION_isSaveStream, _data, _reply, 0);
					_reply.readException();
					if (0 != _reply.readInt()) {
						_result = true;
					} else {
						_result = false;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}

				return _result;
			}
			
			@Override
			public void setSaveStream(boolean saveStream) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.mirabex.tkapptester.TKTesterServiceInterface");
					_data.writeInt(saveStream ? 1 : 0);
					mRemote.transact(TKTesterServiceInterface.Stub.TRANSACTION_setSaveStream, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

}
