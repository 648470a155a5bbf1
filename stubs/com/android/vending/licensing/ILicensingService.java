// Stand-in for Google Play's licensing service interface, which cannot be had here: a local binder only.
package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILicensingService extends IInterface {
    void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException;

    abstract class Stub extends Binder implements ILicensingService {
        private static final String DESCRIPTOR = "com.android.vending.licensing.ILicensingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Unlike generated AIDL code, there is no proxy: remote binders give null, and null
         * binders throw.
         */
        public static ILicensingService asInterface(IBinder binder) {
            return (ILicensingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
