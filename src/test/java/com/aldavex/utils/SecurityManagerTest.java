/*
 * Drives SecurityManager through its static Enable calls and StartCheckLicense, and checks the
 * messages it sends to Unity. A run sends "[SUProxy] ORS " when every enabled check passes, ORF
 * with a SecurityCheckError id on the first failure, and ORE with the code on a licence error.
 * Each test launches a fresh activity and gives the package one fixed signing certificate, so
 * GetSignature has something to hash. The licence tests bind their own service for Google Play's
 * intent, and idle the main looper so the answer arrives before each assertion.
 */
package com.aldavex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.RemoteException;

import com.aldavex.UnityMessages;
import com.aldavex.utils.activity.UnityPlayerActivityWithPermissionRequests;
import com.aldavex.utils.enums.SecurityCheckError;
import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;
import com.android.vending.licensing.LicensingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SecurityManagerTest {

    private Activity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(UnityPlayerActivityWithPermissionRequests.class).setup().get();
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // A two-byte certificate is enough, because GetCurrentSignature hashes only signatures[0].
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2})};
    }

    /**
     * Builds the failure message for an error; NOT_LICENSED, for example, gives "[SUProxy] ORF 6".
     */
    private static String failed(SecurityCheckError error) {
        return "[SUProxy] ORF " + error.GetId();
    }

    @Test
    public void allChecksPassingSendsORS() {
        // Installing through one of the accepted stores lets the installer check pass.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.amazon.venezia");
        assertEquals("com.amazon.venezia", SecurityManager.GetInstallerId());
        assertEquals("oShx/uIQ+4YZKR6uoZRYHL0lMeSyN1nSJfaAaSP2MiI=", SecurityManager.GetSignature());

        // Expecting the app's own signature makes the certificate check pass.
        SecurityManager.EnableSigningCertificateCheck(SecurityManager.GetSignature());
        SecurityManager.EnableInstallIdCheck();
        SecurityManager.EnableDebugCheck();
        SecurityManager.EnableEmulatorCheck(true);
        SecurityManager.EnableUnauthorizedAppsCheck();
        SecurityManager.StartCheckLicense();

        // A single message proves the run sent nothing else; note the trailing space after ORS.
        assertEquals(Collections.singletonList("[SUProxy] ORS "), UnityMessages.all());
    }

    @Test
    public void eachFailingCheckSendsORFWithItsId() {
        // Each step enables one check and runs it alone, because the previous failure cleared
        // whatever was enabled.
        SecurityManager.EnableSigningCertificateCheck("another signature");
        SecurityManager.StartCheckLicense();
        assertEquals(failed(SecurityCheckError.SIGNATURE_NOT_VALID), UnityMessages.last());

        // installed by no store
        SecurityManager.EnableInstallIdCheck();
        // GetInstallerId is null here, which matches no InstallerId.
        SecurityManager.StartCheckLicense();
        assertEquals(failed(SecurityCheckError.INVALID_INSTALLER_ID), UnityMessages.last());

        // VerifyDebug reads this live ApplicationInfo, so setting the flag makes the check fail.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        SecurityManager.EnableDebugCheck();
        SecurityManager.StartCheckLicense();
        assertEquals(failed(SecurityCheckError.USING_DEBUG_APP), UnityMessages.last());

        ShadowBuild.setHardware("ranchu");
        // A shallow check is enough, because the Build hardware test fails before any file probe.
        SecurityManager.EnableEmulatorCheck(false);
        SecurityManager.StartCheckLicense();
        assertEquals(failed(SecurityCheckError.USING_APP_IN_EMULATOR), UnityMessages.last());

        PackageInfo freedom = new PackageInfo();
        freedom.packageName = "cc.madkite.freedom";
        // One listed package on the device is enough to fail the check.
        shadowOf(activity.getPackageManager()).installPackage(freedom);
        SecurityManager.EnableUnauthorizedAppsCheck();
        SecurityManager.StartCheckLicense();
        assertEquals(failed(SecurityCheckError.PIRATE_APP_INSTALLED), UnityMessages.last());
    }

    @Test
    public void firstFailureEndsTheRunAndClearsTheOtherChecks() {
        // Three checks are enabled, but the signature check fails first, so the later ones never
        // run.
        SecurityManager.EnableSigningCertificateCheck("another signature");
        SecurityManager.EnableInstallIdCheck();
        SecurityManager.EnableGooglePlayLicenseCheck("key");
        SecurityManager.StartCheckLicense();
        assertEquals(Collections.singletonList(failed(SecurityCheckError.SIGNATURE_NOT_VALID)), UnityMessages.all());
        // no licence request was made
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());

        // Nothing is left enabled after the failure, so a run with no checks sends ORS.
        SecurityManager.StartCheckLicense();
        assertEquals("[SUProxy] ORS ", UnityMessages.last());
    }

    /**
     * Binds service where Google Play's licensing service would be, and runs the licence check.
     */
    private void checkLicense(ILicensingService.Stub service) {
        // Binding this intent now reaches service, and the checker's onServiceConnected calls its
        // checkLicense.
        Intent intent = new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.android.vending", "LicensingService"), service);
        SecurityManager.EnableGooglePlayLicenseCheck("key");
        SecurityManager.StartCheckLicense();
        // The connection is posted to the main looper; idling delivers it, along with the
        // listener's answer, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void licenceRefusedByGooglePlaySendsORFAndKeepsTheAnswer() {
        // With no answer kept yet, GetLicenseServerResponse gives the empty string, not null.
        assertEquals("", SecurityManager.GetLicenseServerResponse());
        // Wraps the library's LicensingService, which refuses, so the test can record the nonce
        // and then forward the call.
        final ILicensingService play = ILicensingService.Stub.asInterface(new LicensingService().onBind(null));
        final long[] sentNonce = new long[1];

        checkLicense(new ILicensingService.Stub() {
            @Override
            public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException {
                sentNonce[0] = nonce;
                play.checkLicense(nonce, packageName, listener);
            }
        });

        assertEquals(failed(SecurityCheckError.NOT_LICENSED), UnityMessages.last());
        String[] answer = SecurityManager.GetLicenseServerResponse().split("\\|");
        // The kept answer starts with code 1 (NOT_LICENSED), then the nonce sent by this request
        // and the app's package name.
        assertEquals(Arrays.asList("1", String.valueOf(sentNonce[0]), "com.aldavex.shadowfight"), Arrays.asList(answer).subList(0, 3));
        // The connection was unbound exactly once after the answer.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());

        // a LICENSED answer counts only when its signature verifies against the key
        checkLicense(new ILicensingService.Stub() {
            @Override
            public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException {
                // Code 0 with the right nonce and package still fails: "key" cannot be read as a
                // public key, so IsSignedAnswerToThisRequest returns false and dontAllow leads to
                // ORF.
                listener.verifyLicense(0, "0|" + nonce + "|" + packageName + "|1|user|2", "c2lnbmF0dXJl");
            }
        });
        assertEquals(failed(SecurityCheckError.NOT_LICENSED), UnityMessages.last());

        // any other code is an error
        checkLicense(new ILicensingService.Stub() {
            @Override
            public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException {
                // 0x101 is neither a licensed code nor NOT_LICENSED; it reaches applicationError
                // and shows as ORE 257, and the empty signed data leaves no kept answer.
                listener.verifyLicense(0x101, "", null);
            }
        });
        assertEquals("[SUProxy] ORE 257", UnityMessages.last());
    }
}
