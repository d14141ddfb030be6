/*
 * Plain holder for the SSL settings of a host port: key store location, password and type,
 * protocol, key manager algorithm, and optional cipher suite and protocol lists. Setters store
 * values as given, and getters return the stored references, including the arrays.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class HostPortSSLConfig
{
	/**
	 * Path and password stay null until set, while type, protocol and algorithm start with
	 * defaults.
	 */
	String keyStorePath = null;
	String keyStorePass = null;
	String keyStoreType = FileChunk.replace(287 / 52, "");
	String sslProtocol = Base64.getChars("", 96 - 88);
	/**
	 * The default algorithm is the key manager factory algorithm constant of the SSL context
	 * factory class in this package.
	 */
	String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
	/**
	 * Null means no explicit list was configured.
	 */
	String[] cipherSuites = null;
	String[] protocols = null;

	
	public String getKeyStorePath()
	{
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath)
	{
		this.keyStorePath = keyStorePath;
	}

	public String getKeyStorePass()
	{
		return keyStorePass;
	}

	public void setKeyStorePass(String keyStorePass)
	{
		this.keyStorePass = keyStorePass;
	}

	public String getKeyStoreType()
	{
		return keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType)
	{
		this.keyStoreType = keyStoreType;
	}

	public String getSSLProtocol()
	{
		return sslProtocol;
	}

	public void setSSLProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}


	public String getAlgorithm()
	{
		return algorithm;
	}

	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}

	public String[] getCipherSuites()
	{
		return cipherSuites;
	}

	public void setCipherSuites(String[] cipherSuites)
	{
		this.cipherSuites = cipherSuites;
	}

	public String[] getProtocols()
	{
		return protocols;
	}

	public void setProtocols(String[] protocols)
	{
		this.protocols = protocols;
	}


}
