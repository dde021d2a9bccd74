/*
 * Reads a 24-character license string and an optional OperIdLength value from a license ini
 * handler. It pulls two numeric ids out of fixed positions in the license and records the device
 * id. All of it is exposed through read-only getters.
 */
package com.pelvera.maps.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;

public class LicenseInfo
{
	private final String sDeviceId;
	private final String sLicenseNumber;
	private final int nDbId;
	private final int nMid;
	private final int nOperIdLength;
	
	public LicenseInfo(Context context, IniFileHandler ifhLicense)
	{
		super();
		
		if (ifhLicense == null)
			throw new NullPointerException("ifhLicense == null");
	
		final String sLicense = ifhLicense.getValue("license");
						
		if (TextUtils.isEmpty(sLicense))
			throw new NullPointerException("sLicenseNumber == null");
		
		// The length check keeps the fixed substrings below in range. Indices 18 to 21 become nMid
		// and 22 to 23 become nDbId, and a non-digit character there makes parseInt throw
		// NumberFormatException.
		if (sLicense.length() != 24)
			throw new IllegalArgumentException("sLicenseNumber.length() != 24");

		sDeviceId = Utils.getDeviceId(context);
		sLicenseNumber = sLicense;
		nMid = Integer.parseInt(sLicenseNumber.substring(18, 22));
		nDbId = Integer.parseInt(sLicenseNumber.substring(22, 24));
		// 100 is the fallback handed to SafeToInt.
		nOperIdLength = NumberUtils.SafeToInt(ifhLicense.getValue("OperIdLength"), 100);

	}
	
	public int getDbId() {
		return nDbId;
	}
	
	public int getMid() {
		return nMid;
	}

	public String getLicenseNumber() {
		return sLicenseNumber;
	}

	public String getDeviceId() {
		return sDeviceId;
	}

	public int getOperIdLength() {
		return nOperIdLength;
	}

}
