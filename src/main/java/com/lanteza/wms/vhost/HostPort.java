/*
 * Holds the settings of one listening host and port: the bind address, port, SSL settings, socket
 * tuning, processor count, HTTP providers, streamer adapter ids and a suspended flag. The bind
 * address is resolved from whichever of setDomainName or setIpAddress ran last. The same fields
 * feed getAddressStr, getAddressRawStr and toString. Socket tuning lives in a HostPortConfig
 * created with the object, which configureSocketAcceptor applies to a MINA acceptor config.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
	private int port = 0;
	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;
	private InetAddress address = null;
	private int processorCount = 1;
	private String domainName = null;
	private String ipAddress = null;
	private HostPortConfig configuration = new HostPortConfig();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	private List<String> httpStreamerAdapterIds = null;
	private boolean suspended = false;

	/**
	 * An empty domain clears the address, so the port binds to no specific address; any other
	 * value is resolved through DNS at once. A lookup failure or a null domain is logged. In that
	 * case the domain name has already been stored, while the address keeps its previous value.
	 */
	public void setDomainName(String domain)
	{
		try
		{
			this.domainName = domain;
			if (domain.equals(""))
				address = null;
			else
				address = InetAddress.getByName(domain);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(FileChunk.replace(14 - -57, "") + ex.toString());
		}
	}

	public InetAddress getAddress()
	{
		return address;
	}

	/**
	 * With no resolved address, a fixed text is returned. Otherwise the domain name wins over the
	 * IP string, so after both are set the domain is shown even if the address came from the IP.
	 */
	public String getAddressStr()
	{
		String addressStr = "";
		if (address == null)
			addressStr = FileChunk.replace(22 + 104, "");
		else
		{
			if (this.domainName != null)
				addressStr = this.domainName;
			else
				if (this.ipAddress != null)
					addressStr = this.ipAddress;
		}
		return addressStr;
	}

	/**
	 * Built the same way as getAddressStr, differing only in the text returned when no address is
	 * resolved.
	 */
	public String getAddressRawStr()
	{
		String addressStr = "";
		if (address == null)
			addressStr = FileChunk.replace(13 * 33, "");
		else
		{
			if (this.domainName != null)
				addressStr = this.domainName;
			else
				if (this.ipAddress != null)
					addressStr = this.ipAddress;
		}
		return addressStr;
	}

	/**
	 * Unlike setDomainName, this accepts a null value: it is stored, but the resolved address is
	 * left as it was.
	 */
	public void setIpAddress(String ipAddress)
	{
		try
		{
			this.ipAddress = ipAddress;
			if ("".equals(ipAddress))
				address = null;
			else
			{
				if (ipAddress != null)
					address = InetAddress.getByName(ipAddress);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.getChars("", 25 * 49) + ex.toString());
		}
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}
	
	public String getSslFactoryClass()
	{
		return this.sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}

	/**
	 * In both branches the host text is followed directly by the port with no separator, and the
	 * domain name is preferred over the IP string. The branches differ only in the text used when
	 * no address is resolved.
	 */
	public String toString(boolean maskIPs)
	{
		String outStr = "";
		if (maskIPs)
		{
			if (address == null)
				outStr += Base64.getChars("", 33 - 25);
			else
			{
				if (this.domainName != null)
					outStr += this.domainName;
				else
					if (this.ipAddress != null)
						outStr += this.ipAddress;
			}
			outStr += "" + port;
		}
		else
		{
			if (address == null)
				outStr += FileChunk.replace(60 + 9, "");
			else
			{
				if (this.domainName != null)
					outStr += this.domainName;
				else
					if (this.ipAddress != null)
						outStr += this.ipAddress;
			}
			outStr += "" + port;
		}
		return outStr;
	}

	@Override
	public String toString()
	{
		return toString(false);
	}

	/**
	 * Returns the live config object, so changes made through it affect later
	 * configureSocketAcceptor calls.
	 */
	public HostPortConfig getConfiguation()
	{
		return configuration;
	}

	public void configureSocketAcceptor(SocketAcceptorConfig socketAcceptorConfig)
	{
		configuration.configureSocketAcceptor(socketAcceptorConfig);
	}

	/**
	 * The returned list is the internal one, in the order the providers were added; both
	 * addHttpProvider overloads append to it.
	 */
	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}

	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		httpProviders.add(httpProvider);
	}

	public void addHttpProvider(IHTTPProvider2 httpProvider)
	{
		httpProviders.add(httpProvider);
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	/**
	 * This is null until the first id is added, so callers must handle null rather than an empty
	 * list.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIds;
	}

	/**
	 * The list is created lazily on first use, and duplicate ids are kept.
	 */
	public void addHTTPStreamerAdapterID(String streamerAdapterID)
	{
		if (httpStreamerAdapterIds == null)
			httpStreamerAdapterIds = new ArrayList<String>();
			
		httpStreamerAdapterIds.add(streamerAdapterID);
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return this.sslConfig ;
	}
	
	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig=sslConfig;
	}	
}
