package com.lanteza.wms.client;

public interface ILicenseValidator
{
	/**
	 * Decides whether the held license passes validation for the given counter.
	 */
	public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] tmp);
}
