/*
 * Numbers each failed check from 1 to 6; the tests expect the id after "[SUProxy] ORF ", so
 * NOT_LICENSED gives ORF 6.
 */
package com.aldavex.utils.enums;

/**
 * The failed checks; Unity gets the id with ORF.
 */
public enum SecurityCheckError
{
	SIGNATURE_NOT_VALID(1),
	INVALID_INSTALLER_ID(2),
	USING_DEBUG_APP(3),
	USING_APP_IN_EMULATOR(4),
	PIRATE_APP_INSTALLED(5),
	NOT_LICENSED(6);

	private final int _Id;

	SecurityCheckError (int p_id)
	{
		_Id = p_id;
	}

	public int GetId ()
	{
		return _Id;
	}
}
