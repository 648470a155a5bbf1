/*
 * Static methods that forward each request to one shared IDHelper, created on first use from the
 * activity UnityPlayer currently holds.
 */
package com.aldavex.unityplugins;

import com.unity3d.player.UnityPlayer;

public class IdHelperUnityApi {

    /**
     * Stays null until the first call through GetIdHelper; every later call reuses it.
     */
    private static IDHelper _iDHelper;

    public static String GetBuildSerial() {
        return GetIdHelper().GetBuildSerial();
    }

    public static String GetAndroidID() {
        return GetIdHelper().GetAndroidID();
    }

    public static String GetMacAdress() {
        return GetIdHelper().GetMacAdress();
    }

    public static String GetDeviceModel() {
        return GetIdHelper().GetDeviceModel();
    }

    public static String GetFullID(String param) {
        return GetIdHelper().GetFullID(param);
    }

    /**
     * UnityPlayer.currentActivity is read only at the first call, so a later activity change does
     * not reach the cached helper.
     */
    private static IDHelper GetIdHelper() {
        if (_iDHelper == null) {
            _iDHelper = new IDHelper(UnityPlayer.currentActivity);
        }
        return _iDHelper;
    }
}
