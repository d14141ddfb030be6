package com.lanteza.wms.client;

import java.util.Date;

/**
 * License counterpart of IConnectionNotify. The start time is given both as a Date and in
 * milliseconds.
 */
public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date startTime, long startTimeMillis);
	public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int type, Date startTime, long startTimeMillis);
	public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean success, Date startTime, long startTimeMillis);
}
