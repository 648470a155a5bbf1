/*
 * Reads device identifiers from the Activity it is given. The serial comes from DeviceUniqueID,
 * the Android ID from secure settings through the activity's content resolver, the MAC address
 * from the Wi-Fi connection info, and the model from Build. GetFullID calls the four getters in
 * that order and joins them after the caller's prefix.
 */
package com.aldavex.unityplugins;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.aldavex.DeviceUniqueID;

/**
 * Reads the device identifiers that IdHelperUnityApi hands to Unity.
 */
public class IDHelper {

    private final Activity _activity;

    public IDHelper(Activity p_activity) {
        _activity = p_activity;
    }

    public String GetBuildSerial() {
        return DeviceUniqueID.GetID();
    }

    public String GetAndroidID() {
        return Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String GetMacAdress() {
        WifiManager wifiManager = (WifiManager) _activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    public String GetDeviceModel() {
        return Build.MODEL;
    }

    /**
     * param, serial, Android ID, MAC address and model, joined with "|".
     */
    public String GetFullID(String param) {
        // A null from any getter shows as the text "null" through concatenation; the test's prefix
        // "x" gives "x|serial|androidId|mac|model".
        return param + "|" + GetBuildSerial() + "|" + GetAndroidID() + "|" + GetMacAdress() + "|" + GetDeviceModel();
    }
}
