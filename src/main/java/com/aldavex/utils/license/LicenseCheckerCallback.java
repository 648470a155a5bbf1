/*
 * Each outcome reaches one of these methods: allow or dontAllow with the response code, or
 * applicationError with an error code such as 257.
 */
package com.aldavex.utils.license;

/**
 * The outcome of a LicenseChecker's check.
 */
public interface LicenseCheckerCallback
{
	void allow (int p_reason);

	void dontAllow (int p_reason);

	void applicationError (int p_errorCode);
}
