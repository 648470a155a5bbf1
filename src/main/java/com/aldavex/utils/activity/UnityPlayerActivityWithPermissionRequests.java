/*
 * Runs Android runtime-permission requests for a Unity game and reports each outcome back to
 * Unity. The static entry points work on the activity that onCreate stores in _Current, so they
 * need onCreate to have run first. RequestPermissions saves the permissions and the warning-dialog
 * texts in static fields, then SendPermissionRequest asks the system. onRequestPermissionsResult
 * either reports a grant or shows a retry or settings warning, and onActivityResult checks again
 * after the settings screen. Each outcome is sent to the Unity object "[PermissionsManager]" with
 * the permission names joined by '|'.
 */
package com.aldavex.utils.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivityWithPermissionRequests extends MessagingUnityPlayerActivity
{
    /**
     * The last created instance. The dialog, check and request methods below all use it.
     */
    private static UnityPlayerActivityWithPermissionRequests _Current;

    /**
     * These texts are saved by RequestPermissions and read later by ShowWarningDialog, which runs
     * only after the request result comes in.
     */
    private static String _WarningDialogTitle = "";
    private static String _WarningDialogText = "";
    private static String _WarningDialogButtonOk = "";
    private static String _WarningDialogButtonCancel = "";
    private static String _WarningDialogButtonSettings = "";

    /**
     * Serves both the permission request and the settings activity, so both result handlers can
     * pick out their own results and pass other codes to the superclass.
     */
    private static final int _RequestID = 12345;

    /**
     * Permissions of the latest request. The result handlers and notifications read it, so a new
     * request replaces what an earlier unfinished one would report.
     */
    private static String[] _Permissions;
    /**
     * Rationale state from just before the system prompt; it is only compared with the later state
     * in a log line.
     */
    private static boolean _ShouldShowRequestPermissionRationaleBefore;

    /**
     * Returns false at the first denied permission, and true for an empty array. Below API 23
     * permissions are granted at install time, so it returns true without checking.
     */
    public static boolean CheckPermissions(String[] p_permissions)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        for (int i = 0; i < p_permissions.length; i++)
        {
            final int permission = ContextCompat.checkSelfPermission(_Current, p_permissions[i]);

            if (permission == PackageManager.PERMISSION_DENIED)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the system advises a rationale for at least one permission; after a denial
     * this means that permission can still be asked for. Below API 23 it always returns false.
     */
    public static boolean IsShouldShowRequestPermissionsRationale(String[] p_permissions)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        for (int i = 0; i < p_permissions.length; i++)
        {
            if (_Current.shouldShowRequestPermissionRationale(p_permissions[i]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows an explanation dialog first. Both its OK button and cancelling it (back key or a touch
     * outside) call RequestPermissions, so the system request follows either way. The dialog is
     * built inside runOnUiThread so this can be called off the UI thread.
     */
    public static void RequestPermissionsWithExplanation(final String[] p_permissions,
                                                         final String p_explanationTitle,
                                                         final String p_explanationText,
                                                         final String p_explanationButtonOk,
                                                         final String p_warningTitle,
                                                         final String p_warningText,
                                                         final String p_warningButtonOk,
                                                         final String p_warningButtonCancel,
                                                         final String p_warningButtonSettings)
    {
        _Current.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(_Current);
                builder.setTitle(p_explanationTitle);
                builder.setMessage(p_explanationText);

                DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface p_dialog, int p_which)
                    {
                        RequestPermissions(p_permissions, p_warningTitle, p_warningText, p_warningButtonOk, p_warningButtonCancel, p_warningButtonSettings);
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface p_dialog)
                    {
                        RequestPermissions(p_permissions, p_warningTitle, p_warningText, p_warningButtonOk, p_warningButtonCancel, p_warningButtonSettings);
                    }
                };

                builder.setPositiveButton(p_explanationButtonOk, onOkListener);
                builder.setOnCancelListener(onCancelListener);

                Log("ShowExplanationDialog");

                builder.show();
            }
        });
    }

    /**
     * Stores the warning texts for a later ShowWarningDialog. Below API 23 SendPermissionRequest
     * does nothing, so no result and no notification follow.
     */
    public static void RequestPermissions(String[] p_permissions,
                                          String p_warningTitle,
                                          String p_warningText,
                                          String p_warningButtonOk,
                                          String p_warningButtonCancel,
                                          String p_warningButtonSettings)
    {
        _Permissions = p_permissions;
        _WarningDialogTitle = p_warningTitle;
        _WarningDialogText = p_warningText;
        _WarningDialogButtonOk = p_warningButtonOk;
        _WarningDialogButtonCancel = p_warningButtonCancel;
        _WarningDialogButtonSettings = p_warningButtonSettings;

        Log("RequestPermission: permissions=" + StringArrayToString(_Permissions));

        SendPermissionRequest();
    }

    @Override
    protected void onCreate(Bundle p_savedInstanceState)
    {
        super.onCreate(p_savedInstanceState);

        // The static entry points depend on this field; it is replaced each time the activity is
        // recreated.
        _Current = this;
        Log("onCreate called!");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        if (requestCode != _RequestID)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else
        {
            // An interrupted request comes back with empty arrays, and grants nothing.
            boolean grantedAll = grantResults.length > 0;
            // Only indices present in both arrays are checked. Results [GRANTED, DENIED] turn
            // grantedAll false at the second step; [GRANTED, GRANTED] leave it true.
            int i = 0;
            while (i < permissions.length && i < grantResults.length)
            {
                grantedAll = grantedAll && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                i++;
            }
            if (grantedAll)
            {
                Log("onRequestPermissionsResult: permissions=" + StringArrayToString(_Permissions) + " GRANTED");
                NotifyOnGranted();
            }
            else
            {
                Log("onRequestPermissionsResult: permissions=" + StringArrayToString(_Permissions) + " DENIED");
                // This is read after the denial. True means the permission can still be asked for,
                // so the retry dialog is shown. False means the system would no longer show its
                // prompt, so the dialog offers the settings screen.
                boolean shouldShowRequestPermissionRationale = IsShouldShowRequestPermissionsRationale(_Permissions);
                Log("ShouldShowRequestPermissionRationale: before=" + _ShouldShowRequestPermissionRationaleBefore + ", after=" + shouldShowRequestPermissionRationale);

                if (shouldShowRequestPermissionRationale == true)
                    ShowWarningDialog(false);
                else
                    ShowWarningDialog(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        // Reached when the user comes back from the settings screen that OpenSettings opened.
        // resultCode is not used; CheckPermissions reads the grant state again and picks OnGranted
        // or OnDenied.
        switch (requestCode)
        {
            case _RequestID:
                Log("onActivityResult");

                if (CheckPermissions(_Permissions))
                {
                    NotifyOnGranted();
                }
                else
                {
                    NotifyOnDenied();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * With p_OpenSettingsButton true, the positive button opens app settings, and cancel or back
     * reports OnDenied. With false, the positive button repeats the system request, and cancel or
     * back reports OnUserSkip.
     */
    private static void ShowWarningDialog(boolean p_OpenSettingsButton)
    {
        _Current.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(_Current);
                builder.setTitle(_WarningDialogTitle);
                builder.setMessage(_WarningDialogText);

                if (p_OpenSettingsButton == true)
                {
                    DialogInterface.OnClickListener onOpenSettingsListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface p_dialog, int p_which)
                        {
                            OpenSettings();
                        }
                    };

                    DialogInterface.OnClickListener onDeniedListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface p_dialog, int p_which)
                        {
                            NotifyOnDenied();
                        }
                    };

                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface p_dialog)
                        {
                            NotifyOnDenied();
                        }
                    };

                    builder.setNegativeButton(_WarningDialogButtonCancel, onDeniedListener);
                    builder.setPositiveButton(_WarningDialogButtonSettings, onOpenSettingsListener);
                    builder.setOnCancelListener(onCancelListener);

                    Log("ShowWarningDialog: settings");
                }
                else
                {
                    DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface p_dialog, int p_which)
                        {
                            SendPermissionRequest();
                        }
                    };

                    DialogInterface.OnClickListener onUserSkip = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface p_dialog, int p_which)
                        {
                            NotifyOnUserSkip();
                        }
                    };

                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface p_dialog)
                        {
                            NotifyOnUserSkip();
                        }
                    };

                    builder.setNegativeButton(_WarningDialogButtonCancel, onUserSkip);
                    builder.setPositiveButton(_WarningDialogButtonOk, onOkListener);
                    builder.setOnCancelListener(onCancelListener);

                    Log("ShowWarningDialog: retry");
                }

                builder.show();
            }
        });
    }

    /**
     * The runtime request is made only from API 23; its result comes to onRequestPermissionsResult
     * under _RequestID. The rationale state is saved first so the result handler can log it beside
     * the later one.
     */
    private static void SendPermissionRequest()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            _ShouldShowRequestPermissionRationaleBefore = IsShouldShowRequestPermissionsRationale(_Permissions);
            Log("SendPermissionRequest: shouldShowRequestPermissionRationale=" + _ShouldShowRequestPermissionRationaleBefore);
            _Current.requestPermissions(_Permissions, _RequestID);
        }
    }

    /**
     * Opens this app's details page in system settings. Starting it for a result with _RequestID
     * makes onActivityResult check the permissions again when the user returns.
     */
    private static void OpenSettings()
    {
        Log("OpenSettings");
        Intent myAppSettings = new Intent();
        myAppSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        myAppSettings.setData(Uri.parse("package:" + _Current.getPackageName()));
        _Current.startActivityForResult(myAppSettings, _RequestID);
    }

    /**
     * Calls OnGranted on the Unity object "[PermissionsManager]", passing the pipe-joined
     * permission names as its one string argument.
     */
    private static void NotifyOnGranted()
    {
        final String permissions = StringArrayToString(_Permissions);

        Log("NotifyOnGranted: " + permissions);

        UnityPlayer.UnitySendMessage("[PermissionsManager]", "OnGranted", permissions);
    }

    /**
     * Uses the same message path, calling OnDenied. It is reached from the settings warning's
     * cancel or back, or after a return from settings without every grant.
     */
    private static void NotifyOnDenied()
    {
        final String permissions = StringArrayToString(_Permissions);

        Log("NotifyOnDenied: " + permissions);

		UnityPlayer.UnitySendMessage("[PermissionsManager]", "OnDenied", permissions);
    }

    /**
     * Calls OnUserSkip; it is reached only when the retry warning is cancelled or dismissed.
     */
    private static void NotifyOnUserSkip()
    {
        final String permissions = StringArrayToString(_Permissions);

        Log("NotifyOnUserSkip: " + permissions);

        UnityPlayer.UnitySendMessage("[PermissionsManager]", "OnUserSkip", permissions);
    }

    public static void Log(String p_message)
    {
        Log.d("ActivityWithPR", p_message);
    }

    /**
     * Joins the items with '|' and adds no trailing separator: {"a","b","c"} gives "a|b|c", one
     * element comes back alone, and an empty array gives an empty string.
     */
    private static String StringArrayToString(String[] p_array)
    {
        final String joinString = "|";
        StringBuilder resultString = new StringBuilder();
        final int arrayLength = p_array.length; 

        for (int i = 0; i < arrayLength; i++)
        {
            resultString.append(p_array[i]);

            if (i < arrayLength - 1)
            {
                resultString.append(joinString);
            }
        }

        return resultString.toString();
    }
}
