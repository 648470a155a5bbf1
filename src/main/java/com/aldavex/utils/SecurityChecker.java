/*
 * Holds stateless device and install checks plus one stateful licence check. Each Verify method
 * reads the package manager, the application info or Build values, and returns true when its check
 * passes; the signature and installer checks compare against values the caller supplies.
 * VerifyGooglePlayLicense keeps its LicenseChecker in a static field, and the answer reaches the
 * callback later. DestroyLicenseChecker must follow to unbind and to copy the answer into the
 * second static field, which GetLicenseServerResponseData reads.
 */
package com.aldavex.utils;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.util.Base64;

import com.aldavex.utils.enums.InstallerId;
import com.aldavex.utils.license.LicenseChecker;
import com.aldavex.utils.license.LicenseCheckerCallback;
import com.aldavex.utils.license.LicenseServerResponseData;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * The checks that SecurityManager runs; each Verify... returns true when its check passes.
 */
public final class SecurityChecker
{
	/**
	 * Packages of apps that patch out licence and purchase checks.
	 */
	private static final String[] UNAUTHORIZED_APPS = {
			"com.chelpus.lackypatch", "com.dimonvideo.luckypatcher", "com.forpda.lp", "cc.madkite.freedom"
	};

	private static final String[] EMULATOR_FILES = { "/dev/socket/qemud", "/dev/qemu_pipe" };

	private static LicenseChecker _LicenseChecker;
	private static LicenseServerResponseData _LicenseServerResponseData;

	/**
	 * SHA-256 of the first signing certificate, in Base64; null when it can't be read.
	 */
	public static String GetCurrentSignature (Activity p_activity)
	{
		try
		{
			PackageInfo info = p_activity.getPackageManager().getPackageInfo(p_activity.getPackageName(), PackageManager.GET_SIGNATURES);
			// Only the first signature is hashed; a package with no signatures throws inside the
			// try and yields null.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray());
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static boolean VerifySigningCertificate (Activity p_activity, String p_signature)
	{
		String signature = GetCurrentSignature(p_activity);
		// A null current signature never matches, even when p_signature is also null.
		return signature != null && signature.equals(p_signature);
	}

	public static String GetInstallerId (Activity p_activity)
	{
		return p_activity.getPackageManager().getInstallerPackageName(p_activity.getPackageName());
	}

	public static boolean VerifyInstallerId (Activity p_activity, ArrayList<InstallerId> p_installerIds)
	{
		String installerId = GetInstallerId(p_activity);
		for (InstallerId id : p_installerIds)
		{
			// Comparing in this direction means a null installer, as for an app installed by no
			// store, matches nothing and fails the check.
			if (id.GetPackageName().equals(installerId))
				return true;
		}
		return false;
	}

	public static boolean VerifyDebug (Activity p_activity)
	{
		// Fails either when the manifest marks the app debuggable or when a debugger is attached
		// at this moment.
		boolean debuggable = (p_activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		return !debuggable && !Debug.isDebuggerConnected();
	}

	public static boolean VerifyEmulator (boolean p_deepCheck)
	{
		// One matching Build value is enough to fail; the tests set the hardware to "ranchu" to
		// reach this return.
		if (Build.FINGERPRINT.startsWith("generic")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| Build.HARDWARE.contains("goldfish")
				|| Build.HARDWARE.contains("ranchu"))
			return false;

		// The file probe runs only for a deep check, and only after every Build test has passed.
		if (p_deepCheck)
		{
			for (String path : EMULATOR_FILES)
			{
				if (new File(path).exists())
					return false;
			}
		}
		return true;
	}

	public static boolean VerifyUnauthorizedApps (Activity p_activity)
	{
		PackageManager packageManager = p_activity.getPackageManager();
		for (String packageName : UNAUTHORIZED_APPS)
		{
			try
			{
				// getPackageInfo throws NameNotFoundException for an absent package, so reaching
				// the next line means this one is installed, and the first one found fails the
				// check.
				packageManager.getPackageInfo(packageName, 0);
				return false;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// Not installed.
			}
		}
		return true;
	}

	public static void VerifyGooglePlayLicense (Activity p_activity, String p_licenseKey, LicenseCheckerCallback p_callback)
	{
		// The checker stays in the static field so that DestroyLicenseChecker can later read its
		// answer and unbind it.
		_LicenseChecker = new LicenseChecker(p_activity, p_licenseKey);
		_LicenseChecker.checkAccess(p_callback);
	}

	/**
	 * The checker's answer is kept, so GetLicenseServerResponseData still has it afterwards.
	 */
	public static void DestroyLicenseChecker ()
	{
		if (_LicenseChecker != null)
		{
			// The answer is read before onDestroy so it survives the checker; it stays null if no
			// answer came.
			_LicenseServerResponseData = _LicenseChecker.GetResponseData();
			_LicenseChecker.onDestroy();
			_LicenseChecker = null;
		}
	}

	public static LicenseServerResponseData GetLicenseServerResponseData ()
	{
		return _LicenseServerResponseData;
	}
}
