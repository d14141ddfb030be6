/*
 * Plain settings holder for a remote JMX connector. It holds RMI connection and registry ports,
 * which default to 8084 and 8085, a bind address, an RMI server host name, password and access
 * file paths, and SSL, enable and authentication flags. Every field is package-private with a
 * matching getter and setter and no validation, so any value set is returned unchanged.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;

public class JMXRemoteConfig 
{
	int rmiConnectionPort = 8084;
	int rmiRegistryPort = 8085;
	String ipAddress = Base64.getChars("", 4*196/220);
	String rmiServerHostName = null;
	/**
	 * Null until set; kept only as a path string and never opened in this class.
	 */
	String passwordFile = null;
	String accessFile = null;
	boolean ssl = false;
	/**
	 * Off by default, so isEnabled stays false until setEnabled(true) is called.
	 */
	boolean enabled = false;
	boolean authenticate = false;
	
	public JMXRemoteConfig()
	{}

	public String getAccessFile() {
		return accessFile;
	}
	
	public void setAccessFile(String accessFile) {
		this.accessFile = accessFile;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	
	public boolean isSSL() {
		return ssl;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

	public String getPasswordFile() {
		return passwordFile;
	}

	public void setPasswordFile(String passwordFile) {
		this.passwordFile = passwordFile;
	}

	public int getRmiConnectionPort() {
		return rmiConnectionPort;
	}

	public void setRmiConnectionPort(int rmiConnectionPort) {
		this.rmiConnectionPort = rmiConnectionPort;
	}

	public int getRmiRegistryPort() {
		return rmiRegistryPort;
	}

	public void setRmiRegistryPort(int rmiRegistryPort) {
		this.rmiRegistryPort = rmiRegistryPort;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isAuthenticate() {
		return authenticate;
	}

	public void setAuthenticate(boolean authenticate) {
		this.authenticate = authenticate;
	}

	public String getRmiServerHostName() {
		return rmiServerHostName;
	}

	public void setRmiServerHostName(String rmiServerHostName) {
		this.rmiServerHostName = rmiServerHostName;
	}
	
}
