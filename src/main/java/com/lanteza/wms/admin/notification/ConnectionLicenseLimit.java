/*
 * Holds five strings (vhost name, application name, application instance name, IP address and
 * referrer) with a getter and setter for each, and joins them into one line of text in toString.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.util.Base64;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{
	/**
	 * Every field starts as null and keeps that value until its setter runs; no setter checks its
	 * argument.
	 */
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;
	

	public String getApplicationInstanceName()
	{
		return applicationInstanceName;
	}
	public void setApplicationInstanceName(String applicationInstanceName)
	{
		this.applicationInstanceName = applicationInstanceName;
	}
	public String getApplicationName()
	{
		return applicationName;
	}
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}
	public String getIpAddress()
	{
		return ipAddress;
	}
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	public String getVhostName()
	{
		return vhostName;
	}
	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
	public String getReferrer()
	{
		return referrer;
	}
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}
	
	@Override
	public String toString()
	{
		// Appends a leading label, then each field after its own label from Base64.getChars,
		// always in this order; a null field prints as the text null through string concatenation.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.getChars("",100 - 75));
		sb.append(Base64.getChars("",-30 - -34) + vhostName);
		sb.append(Base64.getChars("",1082/241) + applicationName);
		sb.append(Base64.getChars("",-26 - 42) + applicationInstanceName);
		sb.append(Base64.getChars("",727/189) + ipAddress);
		sb.append(Base64.getChars("",117 - 55) + referrer);
		sb.append("");
		return sb.toString();
	}
}
