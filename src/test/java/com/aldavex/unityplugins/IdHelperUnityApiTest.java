/*
 * Sets every identifier source in Robolectric, then checks that the static IdHelperUnityApi
 * getters return those values and that GetFullID joins them after its prefix. A second test
 * installs a Build shadow whose getSerial throws, and checks that DeviceUniqueID.GetID then
 * returns Build.UNKNOWN.
 */
package com.aldavex.unityplugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.aldavex.DeviceUniqueID;
import com.aldavex.utils.activity.UnityPlayerActivityWithPermissionRequests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class IdHelperUnityApiTest {

    @Test
    public void returnsTheDeviceIdentifiers() {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivityWithPermissionRequests.class).setup().get();
        // Serial and model are set after the activity starts; IDHelper reads Build on every call,
        // so the new values apply.
        ShadowBuild.setSerial("serial");
        ShadowBuild.setModel("model");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "androidId");
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("mac");
        // The MAC address must go on the WifiManager from the application context, the same one
        // IDHelper reads.
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        assertEquals("serial", IdHelperUnityApi.GetBuildSerial());
        assertEquals("androidId", IdHelperUnityApi.GetAndroidID());
        assertEquals("mac", IdHelperUnityApi.GetMacAdress());
        assertEquals("model", IdHelperUnityApi.GetDeviceModel());
        // The prefix comes first and the four values follow in getter order, separated by "|".
        assertEquals("x|serial|androidId|mac|model", IdHelperUnityApi.GetFullID("x"));
    }

    /**
     * A device that refuses the serial, as Android 8.0+ does without the phone-state permission.
     */
    @Implements(Build.class)
    public static class ShadowRefusedSerial extends ShadowBuild {
        @Implementation
        protected static String getSerial() {
            throw new SecurityException("READ_PHONE_STATE");
        }
    }

    @Test
    @Config(shadows = ShadowRefusedSerial.class)
    public void refusedSerialGivesUnknown() {
        // A SecurityException from getSerial must give Build.UNKNOWN, not an exception.
        assertEquals(Build.UNKNOWN, DeviceUniqueID.GetID());
    }
}
