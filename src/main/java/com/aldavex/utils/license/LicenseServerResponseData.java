/*
 * Splits the signed line into its six fields and parses the code, nonce and timestamp as numbers;
 * toString joins the fields back in the same order.
 */
package com.aldavex.utils.license;

/**
 * What the licensing service answered, parsed from its signed data line
 * "responseCode|nonce|packageName|versionCode|userId|timestamp".
 */
public class LicenseServerResponseData
{
	public final int responseCode;
	public final long nonce;
	public final String packageName;
	public final String versionCode;
	public final String userId;
	public final long timestamp;

	public LicenseServerResponseData (String p_signedData)
	{
		// The -1 limit keeps empty fields, so "0|1|p|v||5" still has six fields with an empty
		// userId. Any other count throws, and so does a number field that is not numeric.
		String[] fields = p_signedData.split("\\|", -1);
		if (fields.length != 6)
			throw new IllegalArgumentException("Wrong number of fields: " + p_signedData);

		responseCode = Integer.parseInt(fields[0]);
		nonce = Long.parseLong(fields[1]);
		packageName = fields[2];
		versionCode = fields[3];
		userId = fields[4];
		timestamp = Long.parseLong(fields[5]);
	}

	@Override
	public String toString ()
	{
		return responseCode + "|" + nonce + "|" + packageName + "|" + versionCode + "|" + userId + "|" + timestamp;
	}
}
