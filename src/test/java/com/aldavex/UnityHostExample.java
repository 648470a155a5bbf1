/*
 * Runs the plugins as a Unity game would, inside one Robolectric test. It launches
 * UnityPlayerActivityWithPermissionRequests, then calls the identifier, security, permission and
 * token entry points in turn, and prints each result instead of asserting it. Messages sent to
 * Unity also reach the output, because ShadowLog is pointed at standard output before the first
 * call.
 */
package com.aldavex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.aldavex.unityplugins.IdHelperUnityApi;
import com.aldavex.utils.SecurityManager;
import com.aldavex.utils.activity.UnityPlayerActivityWithPermissionRequests;
import com.android.vending.licensing.LicensingService;
import com.elsavio.tokenrefresh.TokenRefresh;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part: launches the game's activity as Android does, then makes the calls that the
 * game's C# scripts make and prints what comes back. Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivityWithPermissionRequests.class).setup().get();
        // This is set before any plugin call, so every logged message, including those addressed
        // to Unity, reaches the console.
        ShadowLog.stream = System.out;

        System.out.println("GetBuildSerial: " + IdHelperUnityApi.GetBuildSerial());
        System.out.println("GetAndroidID: " + IdHelperUnityApi.GetAndroidID());
        System.out.println("GetMacAdress: " + IdHelperUnityApi.GetMacAdress());
        System.out.println("GetDeviceModel: " + IdHelperUnityApi.GetDeviceModel());
        System.out.println("GetFullID: " + IdHelperUnityApi.GetFullID("game"));
        System.out.println("GetDeviceID: " + GoogleMobileAdsUtils.GetDeviceID());

        System.out.println("GetSignature: " + SecurityManager.GetSignature());
        System.out.println("GetInstallerId: " + SecurityManager.GetInstallerId());
        // This run covers the debug, emulator and unauthorized-app checks; whatever it reports,
        // the installer check below is enabled separately and runs on its own.
        SecurityManager.EnableDebugCheck();
        SecurityManager.EnableEmulatorCheck(true);
        SecurityManager.EnableUnauthorizedAppsCheck();
        SecurityManager.StartCheckLicense();
        // Robolectric records no installing store, so this run reports INVALID_INSTALLER_ID.
        SecurityManager.EnableInstallIdCheck();
        SecurityManager.StartCheckLicense();

        // Google Play's licensing service, as on a device with Google Play; its stand-in always refuses
        Intent licensing = new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending");
        // The registered service makes bindService succeed, so the check goes through
        // onServiceConnected instead of failing at once with error 257.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(licensing,
                new ComponentName("com.android.vending", LicensingService.class.getName()), new LicensingService().onBind(licensing));
        // This key is never parsed on a refusal, because only LICENSED answers have their
        // signature checked.
        SecurityManager.EnableGooglePlayLicenseCheck("any licence key");
        SecurityManager.StartCheckLicense();
        // Idling the main looper delivers the service connection and its answer before the
        // response is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("GetLicenseServerResponse: " + SecurityManager.GetLicenseServerResponse());

        String[] permissions = {Manifest.permission.CAMERA};
        System.out.println("CheckPermissions: " + UnityPlayerActivityWithPermissionRequests.CheckPermissions(permissions));
        System.out.println("IsShouldShowRequestPermissionsRationale: "
                + UnityPlayerActivityWithPermissionRequests.IsShouldShowRequestPermissionsRationale(permissions));
        // The explanation dialog shows first; pressing its positive button makes the activity ask
        // for the permission.
        UnityPlayerActivityWithPermissionRequests.RequestPermissionsWithExplanation(permissions,
                "Camera", "The game takes photos.", "OK", "Camera", "The camera is needed.", "Retry", "Skip", "Settings");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the player allows it in the system's prompt
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        // Robolectric shows no system prompt, so the grant is passed to the activity directly,
        // using the code of the last request.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                permissions, new int[] {PackageManager.PERMISSION_GRANTED});

        // the device's Google account, with a token for the game's server
        Account account = new Account("player@example.com", "com.google");
        shadowOf(AccountManager.get(activity)).addAccount(account);
        // The token type is built from the same client id that ClearToken receives below.
        AccountManager.get(activity).setAuthToken(account, "audience:server:client_id:server-client-id", "id-token");
        final String[] received = new String[1];
        // The callback writes into a one-slot array, because a lambda cannot assign a local
        // variable.
        TokenRefresh.InitTokenCallback(token -> received[0] = token);
        TokenRefresh.ClearToken(activity, "server-client-id", account.name);
        // Polls for up to about 5 seconds (500 rounds of 10 ms), idling the main looper each round
        // so posted results can run; a printed null means no token arrived.
        for (int i = 0; i < 500 && received[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("onTokenReceive: " + received[0]);
    }
}
