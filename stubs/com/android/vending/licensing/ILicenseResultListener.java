// Stand-in for Google Play's licence result listener interface, which cannot be had here: a local binder only.
package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILicenseResultListener extends IInterface {
    void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException;

    /**
     * Unlike generated AIDL stubs, this has no descriptor, asInterface or onTransact.
     */
    abstract class Stub extends Binder implements ILicenseResultListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
