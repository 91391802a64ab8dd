/*
 * Declares a three-method Binder interface for a push service and writes out its IPC plumbing by
 * hand. Each call travels as an interface token followed by its string arguments in parameter
 * order, and the reply carries only the exception marker.
 */
package com.caldalin.ezsdk.push;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of EasyPushService, written out in the shape the AIDL tool gives: Stub is
 * the service side, Proxy the client side that asInterface hands out for a remote binder.
 */
public interface IEasyPushService extends IInterface {

	public void checkUpdate(String packageName, String packageList) throws RemoteException;

	public void updateMainStay() throws RemoteException;

	public void checkAppFloodUpdate(String key, String secret, String packageName,
			String packageList, String type) throws RemoteException;

	public static abstract class Stub extends Binder implements IEasyPushService {
		private static final String DESCRIPTOR = "com.caldalin.ezsdk.push.IEasyPushService";

		/**
		 * Proxy and onTransact share these codes. Methods are numbered upward from
		 * FIRST_CALL_TRANSACTION in declaration order, so both sides must agree on that order.
		 */
		static final int TRANSACTION_checkUpdate = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_updateMainStay = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_checkAppFloodUpdate = IBinder.FIRST_CALL_TRANSACTION + 2;

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface finds it when the
			// caller and the service share a process.
			attachInterface(this, DESCRIPTOR);
		}

		public static IEasyPushService asInterface(IBinder obj) {
			// A null binder gives null rather than a Proxy that wraps nothing.
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IEasyPushService) {
				return (IEasyPushService) local;
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_checkUpdate:
				// Rejects a parcel whose interface token is not DESCRIPTOR before any argument is
				// read.
				data.enforceInterface(DESCRIPTOR);
				// Arguments are evaluated left to right, so they are read in the order Proxy wrote
				// them.
				checkUpdate(data.readString(), data.readString());
				reply.writeNoException();
				return true;
			case TRANSACTION_updateMainStay:
				data.enforceInterface(DESCRIPTOR);
				updateMainStay();
				reply.writeNoException();
				return true;
			case TRANSACTION_checkAppFloodUpdate:
				data.enforceInterface(DESCRIPTOR);
				checkAppFloodUpdate(data.readString(), data.readString(), data.readString(),
						data.readString(), data.readString());
				reply.writeNoException();
				return true;
			}
			// Any other code goes to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IEasyPushService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public void checkUpdate(String packageName, String packageList) throws RemoteException {
				call(TRANSACTION_checkUpdate, packageName, packageList);
			}

			public void updateMainStay() throws RemoteException {
				call(TRANSACTION_updateMainStay);
			}

			public void checkAppFloodUpdate(String key, String secret, String packageName,
					String packageList, String type) throws RemoteException {
				call(TRANSACTION_checkAppFloodUpdate, key, secret, packageName, packageList, type);
			}

			private void call(int code, String... args) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					// Writes the token first and then the strings in parameter order, which is
					// exactly what onTransact reads back.
					data.writeInterfaceToken(DESCRIPTOR);
					for (String arg : args) {
						data.writeString(arg);
					}
					// Flags of 0 make this a blocking two-way call.
					mRemote.transact(code, data, reply, 0);
					// Rethrows an exception that the service wrote into the reply; otherwise it
					// consumes the no-exception marker.
					reply.readException();
				} finally {
					// Both parcels come from the pool, so they are returned here even when
					// transact throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
