/*
 * Lists the accepted stores, each tied to the installer package name that VerifyInstallerId
 * compares with the name Android reports.
 */
package com.aldavex.utils.enums;

/**
 * The stores, with the installer package name that Android reports for each.
 */
public enum InstallerId
{
	GOOGLE_PLAY("com.android.vending"),
	AMAZON_APP_STORE("com.amazon.venezia"),
	GALAXY_APPS("com.sec.android.app.samsungapps");

	private final String _PackageName;

	InstallerId (String p_packageName)
	{
		_PackageName = p_packageName;
	}

	public String GetPackageName ()
	{
		return _PackageName;
	}
}
