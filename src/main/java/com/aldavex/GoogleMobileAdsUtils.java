/*
 * Builds a device ID from the Android ID of Unity's current activity: it hashes the ID with MD5,
 * writes it as lowercase hex, then upper-cases it. GetAndroidID swallows lookup errors, and MD5
 * gives null for a null or empty ID or a failed digest, so GetDeviceID then returns an empty
 * string.
 */
package com.aldavex;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class GoogleMobileAdsUtils
{
	public static String GetDeviceID()
	{
		final String deviceID = GoogleMobileAdsUtils.MD5(GoogleMobileAdsUtils.GetAndroidID(UnityPlayer.currentActivity));

		if (!TextUtils.isEmpty(deviceID))
		{
			return deviceID.toUpperCase();
		} else {
			return "";
		}
	}

	private static String MD5(String text) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			byte[] messageDigest = algorithm.digest(text.getBytes("UTF-8"));

			StringBuilder hexString = new StringBuilder();
			// Each of the 16 digest bytes becomes two hex digits. Byte 0x0A gives 0x10A, then
			// "10a", then "0a"; byte -1 masks to 0xFF, then gives "1ff" and "ff".
			for (byte aMessageDigest : messageDigest) {
				// 0x100 keeps a leading zero, which substring then strips off
				String h = Integer.toHexString((0xFF & aMessageDigest) | 0x100);
				hexString.append(h.substring(1, 3));
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			// Ignore
		} catch (UnsupportedEncodingException e) {
			// Ignore
		}
		return null;
	}

	private static String GetAndroidID(Context context) {
		String androidID = "";
		try {
			androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			// Ignore
		}
		return androidID;
	}
}
