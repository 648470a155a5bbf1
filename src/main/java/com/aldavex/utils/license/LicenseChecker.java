/*
 * Binds to Google Play's licensing service, sends a random nonce with the package name, and turns
 * the service's answer into one call on the LicenseCheckerCallback. checkAccess must run first,
 * because it sets the callback and nonce that onServiceConnected and VerifyLicense use. The answer
 * arrives later through the listener passed to checkLicense. onDestroy unbinds, and
 * GetResponseData returns the parsed signed data of the last answer.
 */
package com.aldavex.utils.license;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Asks Google Play's licensing service whether this app is licensed, and tells the callback.
 */
public class LicenseChecker implements ServiceConnection
{
	/**
	 * These are the service's response codes; 0x101, which is 257, is also reported locally when
	 * binding or the remote call fails.
	 */
	private static final int LICENSED = 0;
	private static final int NOT_LICENSED = 1;
	private static final int LICENSED_OLD_KEY = 2;
	private static final int ERROR_CONTACTING_SERVER = 0x101;

	private final Context _Context;
	private final String _LicenseKey;
	private LicenseCheckerCallback _Callback;
	private long _Nonce;
	private boolean _Bound;
	private LicenseServerResponseData _ResponseData;

	public LicenseChecker (Context p_context, String p_licenseKey)
	{
		_Context = p_context;
		_LicenseKey = p_licenseKey;
	}

	public void checkAccess (LicenseCheckerCallback p_callback)
	{
		_Callback = p_callback;
		// nextInt gives a 32-bit value widened to long, and a LICENSED answer counts only when the
		// signed data echoes it exactly.
		_Nonce = new SecureRandom().nextInt();
		Intent intent = new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending");
		_Bound = _Context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		// When binding fails no answer will ever arrive, so the callback hears the error at once.
		if (!_Bound)
			_Callback.applicationError(ERROR_CONTACTING_SERVER);
	}

	/**
	 * The last answer, or null before any.
	 */
	public LicenseServerResponseData GetResponseData ()
	{
		return _ResponseData;
	}

	public void onDestroy ()
	{
		// _Bound prevents unbinding twice, or unbinding a service that was never bound.
		if (_Bound)
		{
			_Bound = false;
			_Context.unbindService(this);
		}
	}

	@Override
	public void onServiceConnected (ComponentName p_name, IBinder p_service)
	{
		try
		{
			ILicensingService.Stub.asInterface(p_service).checkLicense(_Nonce, _Context.getPackageName(), new ILicenseResultListener.Stub()
			{
				@Override
				public void verifyLicense (int p_responseCode, String p_signedData, String p_signature)
				{
					VerifyLicense(p_responseCode, p_signedData, p_signature);
				}
			});
		}
		catch (RemoteException e)
		{
			_Callback.applicationError(ERROR_CONTACTING_SERVER);
		}
	}

	@Override
	public void onServiceDisconnected (ComponentName p_name)
	{
	}

	private void VerifyLicense (int p_responseCode, String p_signedData, String p_signature)
	{
		try
		{
			// Parsing comes first so that IsSignedAnswerToThisRequest can compare the nonce and
			// package. A malformed or null line leaves null here, which makes that comparison
			// throw and count as unverified.
			_ResponseData = new LicenseServerResponseData(p_signedData);
		}
		catch (RuntimeException e)
		{
			_ResponseData = null;
		}

		// LICENSED and LICENSED_OLD_KEY still need a verified signature; NOT_LICENSED is refused
		// without checking one, and every other code, such as 257, goes to applicationError.
		if (p_responseCode == LICENSED || p_responseCode == LICENSED_OLD_KEY)
		{
			if (IsSignedAnswerToThisRequest(p_signedData, p_signature))
				_Callback.allow(p_responseCode);
			else
				_Callback.dontAllow(p_responseCode);
		}
		else if (p_responseCode == NOT_LICENSED)
			_Callback.dontAllow(p_responseCode);
		else
			_Callback.applicationError(p_responseCode);
	}

	private boolean IsSignedAnswerToThisRequest (String p_signedData, String p_signature)
	{
		try
		{
			// The licence key is a Base64 X.509 public key. The signed line must verify under
			// SHA1withRSA and must also carry this request's nonce and this app's package name.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(_LicenseKey, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(key);
			signature.update(p_signedData.getBytes("UTF-8"));
			return signature.verify(Base64.decode(p_signature, Base64.DEFAULT))
					&& _ResponseData.nonce == _Nonce
					&& _ResponseData.packageName.equals(_Context.getPackageName());
		}
		catch (Exception e)
		{
			// A key, signature or data line that can't be read verifies nothing.
			return false;
		}
	}
}
