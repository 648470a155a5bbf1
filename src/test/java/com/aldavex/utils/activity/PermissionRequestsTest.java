/*
 * Tests the permission flow of UnityPlayerActivityWithPermissionRequests through its static entry
 * points, answering each request by calling onRequestPermissionsResult with the code Robolectric
 * recorded. Results reach Unity as "[PermissionsManager]" messages that name the outcome and list
 * the permissions joined with "|". A denial shows a dialog: with a rationale it offers retry or
 * skip, and without one it opens the app's settings. Returning from settings reports the
 * permissions as they stand at that moment.
 */
package com.aldavex.utils.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.aldavex.UnityMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestsTest {

    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * Camera is granted and audio denied; one denied permission makes the whole request count as
     * denied.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};

    private Activity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(UnityPlayerActivityWithPermissionRequests.class).setup().get();
    }

    private static void request() {
        // The tests later find "ok" on the positive button of the retry dialog built from these
        // texts.
        UnityPlayerActivityWithPermissionRequests.RequestPermissions(PERMISSIONS, "title", "text", "ok", "cancel", "settings");
    }

    /**
     * Answers the last permission request and returns the dialog that then shows, if any.
     */
    private AlertDialog answer(int[] grantResults) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Confirms the activity asked for exactly PERMISSIONS, in order, before the answer is
        // given.
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grantResults);
        // Returns null when no dialog has been shown in this test.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Clicks post work to the main looper; idling runs it before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checksPermissionsAndRationale() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);

        assertTrue(UnityPlayerActivityWithPermissionRequests.CheckPermissions(new String[] {Manifest.permission.CAMERA}));
        // CheckPermissions needs every permission granted, so CAMERA alone passes and the pair
        // fails.
        assertFalse(UnityPlayerActivityWithPermissionRequests.CheckPermissions(PERMISSIONS));
        assertFalse(UnityPlayerActivityWithPermissionRequests.IsShouldShowRequestPermissionsRationale(new String[] {Manifest.permission.CAMERA}));
        // The rationale check holds when any permission asks for one, so the pair that includes
        // RECORD_AUDIO gives true.
        assertTrue(UnityPlayerActivityWithPermissionRequests.IsShouldShowRequestPermissionsRationale(PERMISSIONS));
    }

    @Test
    public void grantedRequestSendsOnGranted() {
        request();
        // an interrupted request comes back with empty arrays and grants nothing
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        // No message follows empty results, so last() is still null.
        assertEquals(null, UnityMessages.last());

        answer(new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Only with every result granted does OnGranted list the permissions, in request order.
        assertEquals("[PermissionsManager] OnGranted android.permission.CAMERA|android.permission.RECORD_AUDIO", UnityMessages.last());
    }

    @Test
    public void deniedWithRationaleOffersRetryOrSkip() {
        // A rationale for the denied permission selects the retry dialog instead of the settings
        // one.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        request();
        AlertDialog retry = answer(DENIED);
        assertEquals("ok", retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // The negative button skips instead of retrying, and Unity hears OnUserSkip.
        click(retry, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[PermissionsManager] OnUserSkip android.permission.CAMERA|android.permission.RECORD_AUDIO", UnityMessages.last());
    }

    @Test
    public void deniedForGoodOpensSettingsAndReportsOnReturn() {
        request();
        // With no rationale, the denial dialog's positive button opens the settings screen for a
        // result.
        click(answer(DENIED), DialogInterface.BUTTON_POSITIVE);

        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The settings intent points at this app's own package URI.
        assertEquals("package:com.aldavex.shadowfight", settings.intent.getDataString());

        // The result code does not decide the outcome; audio is still missing, so the report is
        // OnDenied.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[PermissionsManager] OnDenied android.permission.CAMERA|android.permission.RECORD_AUDIO", UnityMessages.last());

        // Granting both before a second return turns the report into OnGranted, so the permissions
        // are checked again on every return.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[PermissionsManager] OnGranted android.permission.CAMERA|android.permission.RECORD_AUDIO", UnityMessages.last());
    }

    @Test
    public void explanationLeadsToTheRequest() {
        UnityPlayerActivityWithPermissionRequests.RequestPermissionsWithExplanation(PERMISSIONS,
                "why", "because", "ok", "title", "text", "ok", "cancel", "settings");
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        // The explanation dialog makes no request until its positive button is pressed.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());

        click(explanation, DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
