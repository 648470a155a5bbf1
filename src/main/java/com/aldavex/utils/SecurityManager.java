/*
 * Holds static flags that Unity sets through the Enable calls, then runs each enabled check in a
 * fixed order when StartCheckLicense is called, passing each one to SecurityChecker along with the
 * current Unity activity. The first failing check stops the chain and sends a failure code to the
 * "[SUProxy]" object through UnitySendMessage. If every enabled check passes, success is sent
 * instead. Flags are cleared as each check runs and again by Reset on any outcome, so the Enable
 * calls must be repeated before another run.
 */
package com.aldavex.utils;

import com.aldavex.utils.enums.InstallerId;
import com.aldavex.utils.enums.SecurityCheckError;
import com.aldavex.utils.license.LicenseCheckerCallback;
import com.aldavex.utils.license.LicenseServerResponseData;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class SecurityManager
{
	/**
	 * Each flag marks one check as pending. VerifyStep clears a flag before running its check, so
	 * the re-entry from the license callback skips checks that are already done.
	 */
	private static boolean _VerifyGooglePlayLicense = false;
	private static boolean _VerifySigningCertificate = false;
	private static boolean _VerifyInstallerId = false;
	private static boolean _VerifyDebug = false;
	private static boolean _VerifyEmulator = false;
	/**
	 * This is read only by the emulator check, and Reset leaves it at whatever value was last set.
	 */
	private static boolean _DeepCheck = false;
	private static boolean _VerifyUnauthorizedApps = false;

	private static String _LicenseKey;
	private static String _Signature;
	/**
	 * This stays null until EnableInstallIdCheck builds it, and it is read only when the installer
	 * check is enabled.
	 */
	private static ArrayList<InstallerId> _InstallerIds;

	public static String GetSignature ()
	{
		return SecurityChecker.GetCurrentSignature(UnityPlayer.currentActivity);
	}

	public static String GetInstallerId ()
	{
		return SecurityChecker.GetInstallerId(UnityPlayer.currentActivity);
	}

	/**
	 * Returns the text of the stored license server response, or an empty string when
	 * SecurityChecker holds none.
	 */
	public static String GetLicenseServerResponse ()
	{
		LicenseServerResponseData data = SecurityChecker.GetLicenseServerResponseData();
		if (data == null)
		{
			Log("GetLicenseServerResponse: 'empty'");
			return "";
		}
		else
		{
			Log("GetLicenseServerResponse: '" + data.toString() + "'");
			return data.toString();
		}
	}

	public static void EnableGooglePlayLicenseCheck (String p_licenseKey)
	{
		_LicenseKey = p_licenseKey;
		_VerifyGooglePlayLicense = true;
	}

	public static void EnableSigningCertificateCheck (String p_signature)
	{
		_Signature = p_signature;
		_VerifySigningCertificate = true;
	}

	/**
	 * Each call replaces the allowed list with these three store ids rather than adding to it.
	 */
	public static void EnableInstallIdCheck ()
	{
		_InstallerIds = new ArrayList<InstallerId>();
		_InstallerIds.add(InstallerId.GOOGLE_PLAY);
		_InstallerIds.add(InstallerId.AMAZON_APP_STORE);
		_InstallerIds.add(InstallerId.GALAXY_APPS);
		_VerifyInstallerId = true;
	}

	public static void EnableDebugCheck ()
	{
		_VerifyDebug = true;
	}

	public static void EnableEmulatorCheck (boolean p_deepCheck)
	{
		_VerifyEmulator = true;
		_DeepCheck = p_deepCheck;
	}

	public static void EnableUnauthorizedAppsCheck ()
	{
		_VerifyUnauthorizedApps = true;
	}

	/**
	 * With no checks enabled, VerifyStep goes straight to NotifyOnSuccess.
	 */
	public static void StartCheckLicense ()
	{
		VerifyStep();
	}

	// Runs each enabled check once; the license check is asynchronous and re-enters here on success.
	private static void VerifyStep ()
	{
		if (_VerifySigningCertificate)
		{
			_VerifySigningCertificate = false;
			if (!SecurityChecker.VerifySigningCertificate(UnityPlayer.currentActivity, _Signature))
			{
				NotifyOnFailed(SecurityCheckError.SIGNATURE_NOT_VALID);
				return;
			}
			else Log("VerifySigningCertificate: SUCCESS");
		}

		if (_VerifyInstallerId)
		{
			_VerifyInstallerId = false;
			if (!SecurityChecker.VerifyInstallerId(UnityPlayer.currentActivity, _InstallerIds))
			{
				NotifyOnFailed(SecurityCheckError.INVALID_INSTALLER_ID);
				return;
			}
			else Log("VerifyInstallerId: SUCCESS");
		}

		if (_VerifyDebug)
		{
			_VerifyDebug = false;
			if (!SecurityChecker.VerifyDebug(UnityPlayer.currentActivity))
			{
				NotifyOnFailed(SecurityCheckError.USING_DEBUG_APP);
				return;
			}
			else Log("VerifyDebug: SUCCESS");
		}

		if (_VerifyEmulator)
		{
			_VerifyEmulator = false;
			if (!SecurityChecker.VerifyEmulator(_DeepCheck))
			{
				NotifyOnFailed(SecurityCheckError.USING_APP_IN_EMULATOR);
				return;
			}
			else Log("VerifyEmulator: SUCCESS");
		}

		if (_VerifyUnauthorizedApps)
		{
			_VerifyUnauthorizedApps = false;
			if (!SecurityChecker.VerifyUnauthorizedApps(UnityPlayer.currentActivity))
			{
				NotifyOnFailed(SecurityCheckError.PIRATE_APP_INSTALLED);
				return;
			}
			else Log("VerifyUnauthorizedApps: SUCCESS");
		}

		// The license check runs last because its result arrives in a callback. Its flag is
		// cleared first so that the re-entry from allow() falls through to NotifyOnSuccess. For
		// example, with the signature and license checks enabled: the signature check passes, the
		// license request starts, allow() calls VerifyStep again, every flag is now false, and
		// success is sent.
		if (_VerifyGooglePlayLicense)
		{
			_VerifyGooglePlayLicense = false;

			LicenseCheckerCallback callback = new LicenseCheckerCallback()
			{
				@Override
				public void allow (int p_reason)
				{
					Log("VerifyGooglePlayLicense: SUCCESS");
					// Every callback branch destroys the license checker before it reports or
					// continues.
					SecurityChecker.DestroyLicenseChecker();
					VerifyStep();
				}
				@Override
				public void dontAllow (int p_reason)
				{
					SecurityChecker.DestroyLicenseChecker();
					NotifyOnFailed(SecurityCheckError.NOT_LICENSED);
				}
				@Override
				public void applicationError (int p_errorCode)
				{
					SecurityChecker.DestroyLicenseChecker();
					NotifyOnError(p_errorCode);
				}
			};
			SecurityChecker.VerifyGooglePlayLicense(UnityPlayer.currentActivity, _LicenseKey, callback);
		}
		else NotifyOnSuccess();
	}

	/**
	 * Only the flags are cleared; _DeepCheck, _LicenseKey, _Signature and _InstallerIds keep their
	 * values.
	 */
	private static void Reset ()
	{
		_VerifyGooglePlayLicense = false;
		_VerifySigningCertificate = false;
		_VerifyInstallerId = false;
		_VerifyDebug = false;
		_VerifyEmulator = false;
		_VerifyUnauthorizedApps = false;
	}

	private static void NotifyOnSuccess ()
	{
		Reset();
		// The second argument names the method to call on the Unity object. A failure sends the
		// error's GetId() and an error sends the raw code from the license callback, both as
		// decimal strings.
		UnityPlayer.UnitySendMessage("[SUProxy]", "ORS", "");
	}

	private static void NotifyOnFailed (SecurityCheckError p_error)
	{
		Reset();
		UnityPlayer.UnitySendMessage("[SUProxy]", "ORF", String.valueOf(p_error.GetId()));
	}

	private static void NotifyOnError (int p_reason)
	{
		Reset();
		UnityPlayer.UnitySendMessage("[SUProxy]", "ORE", String.valueOf(p_reason));
	}

	public static void Log (String p_text)
	{
		android.util.Log.d("SecurityManager", p_text);
	}
}
