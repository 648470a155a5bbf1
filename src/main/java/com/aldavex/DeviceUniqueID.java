package com.aldavex;

import android.os.Build;

public final class DeviceUniqueID {

	public static String GetID() {
		// Build.SERIAL is deprecated from API 26, where getSerial() replaces it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Only API 26+ (8.0+). Without the phone-state permission, and for ordinary apps from
			// API 29, the serial is refused; this then gives "unknown", as Build.SERIAL does there.
			try {
				return android.os.Build.getSerial();
			} catch (SecurityException e) {
				return Build.UNKNOWN;
			}
		} else {
			return android.os.Build.SERIAL;
		}
	}
}
