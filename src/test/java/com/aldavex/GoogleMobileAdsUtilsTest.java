/*
 * Checks GoogleMobileAdsUtils.GetDeviceID against the Android ID stored in Robolectric's secure
 * settings.
 */
package com.aldavex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.provider.Settings;

import com.aldavex.utils.activity.UnityPlayerActivityWithPermissionRequests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleMobileAdsUtilsTest {

    @Test
    public void deviceIdIsTheUppercaseMd5OfTheAndroidId() {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivityWithPermissionRequests.class).setup().get();
        // With no Android ID set, the result is the empty string.
        assertEquals("", GoogleMobileAdsUtils.GetDeviceID());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        // The expected value is 32 uppercase hex digits, the 128-bit digest of "abc" that the test
        // name describes.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", GoogleMobileAdsUtils.GetDeviceID());
    }
}
