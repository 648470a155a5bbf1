package com.aldavex;

import android.os.Build;

public final class DeviceUniqueID {

	public static String GetID() {
		// Build.SERIAL is deprecated from API 26, where getSerial() replaces it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Only API 26+ (8.0+)
			return android.os.Build.getSerial();
		} else {
			return android.os.Build.SERIAL;
		}
	}
}
