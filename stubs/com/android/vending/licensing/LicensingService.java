// Stand-in for Google Play's licensing service, which cannot run here: it always refuses, with
// NOT_LICENSED, the data line built from what it was given, and no signature.
package com.android.vending.licensing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

public class LicensingService extends Service {
    private static final int NOT_LICENSED = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return new ILicensingService.Stub() {
            @Override
            public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException {
                // Answers synchronously on the caller's thread, whereas Play replies later on a
                // binder thread.
                listener.verifyLicense(NOT_LICENSED,
                        NOT_LICENSED + "|" + nonce + "|" + packageName + "|0|" + android.os.Process.myUid() + "|" + System.currentTimeMillis(),
                        null);
            }
        };
    }
}
