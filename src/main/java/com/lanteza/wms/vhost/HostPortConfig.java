/*
 * Holds socket tuning for a host port and pushes it onto MINA connector and acceptor configs.
 * Because the class extends SocketSessionConfigImpl, its own inherited getters hold the wanted
 * session values. applySessionConfig copies eight of them onto a target session config in a fixed
 * order. configureSocketAcceptor sets reuse-address and backlog before the session settings, and
 * configureSocketConnector sets a connect timeout after them. When debug logging is on, each
 * setting is logged with its old and new value before it is changed.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	/**
	 * All settings share one try block. If one setter throws, the settings after it keep the
	 * target's previous values, and the error is only logged.
	 */
	private final void applySessionConfig(SocketSessionConfig socketSessionConfig)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// Dropping the logger when debug is off avoids building the message strings on every call.
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			if (logger != null)
				logger.debug(Base64.getChars("", 567 / 105)+socketSessionConfig.isReuseAddress() + FileChunk.replace(17 - 62, "")+isReuseAddress());
			socketSessionConfig.setReuseAddress(isReuseAddress());
			
			if (logger != null)
				logger.debug(Base64.getChars("", 9 * 31)+socketSessionConfig.getReceiveBufferSize() + Base64.getChars("", 7 * 19)+getReceiveBufferSize());
			socketSessionConfig.setReceiveBufferSize(getReceiveBufferSize());

			if (logger != null)
				logger.debug(FileChunk.replace(49 - -51, "")+socketSessionConfig.getSendBufferSize() + Base64.getChars("", 585 / 98)+getSendBufferSize());
			socketSessionConfig.setSendBufferSize(getSendBufferSize());

			if (logger != null)
				logger.debug(FileChunk.replace(1562 / 242, "")+socketSessionConfig.getTrafficClass() + FileChunk.replace(15 * 55, "")+getTrafficClass());
			socketSessionConfig.setTrafficClass(getTrafficClass());

			if (logger != null)
				logger.debug(FileChunk.replace(21 * 51, "")+socketSessionConfig.isKeepAlive() + Base64.getChars("", 23 * 3)+isKeepAlive());
			socketSessionConfig.setKeepAlive(isKeepAlive());
		
			if (logger != null)
				logger.debug(FileChunk.replace(92 + 59, "")+socketSessionConfig.isOobInline()+Base64.getChars("", 211 / 70)+isOobInline());
			socketSessionConfig.setOobInline(isOobInline());

			if (logger != null)
				logger.debug(Base64.getChars("", 43 * 45)+socketSessionConfig.getSoLinger()+ Base64.getChars("", 35 - 21)+getSoLinger());
			socketSessionConfig.setSoLinger(getSoLinger());
			
			if (logger != null)
				logger.debug(FileChunk.replace(9 + 110, "")+socketSessionConfig.isTcpNoDelay()+ Base64.getChars("", 1503 / 219)+isTcpNoDelay());
			socketSessionConfig.setTcpNoDelay(isTcpNoDelay());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.replace(1024 / 165, "") + ex.toString());
		}
	}
	
	public void configureSocketConnector(SocketConnectorConfig socketConnectorConfig)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			// A connector with no session config still gets its timeout set.
			SocketSessionConfig socketSessionConfig = socketConnectorConfig.getSessionConfig();
			if (socketSessionConfig != null) 
			{
				applySessionConfig(socketSessionConfig);
			}

			// The timeout is stored in milliseconds, but the connector takes whole seconds.
			// Integer division truncates, and anything under one second is raised to 1: 10000
			// becomes 10, 2500 becomes 2 and 500 becomes 1.
			int csec = getConnectionTimeout() / 1000;
			if (csec < 1)
				csec = 1;
			
			if (logger != null)
				logger.debug(FileChunk.replace(102 + 83, "") + socketConnectorConfig.getConnectTimeout() + Base64.getChars("", 29 - 8) + csec);
			socketConnectorConfig.setConnectTimeout(csec);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.replace(33 - 44, "") + ex.toString());
		}
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig socketAcceptorConfig)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		try
		{
			if (logger != null)
				logger.debug(FileChunk.replace(774 / 116, "")+socketAcceptorConfig.isReuseAddress()+ Base64.getChars("", 116 + 32)+isReuseAddress());
			socketAcceptorConfig.setReuseAddress(isReuseAddress());
			// The backlog is set on the acceptor itself rather than on its session config.
			socketAcceptorConfig.setBacklog(getAcceptorBackLog());
			SocketSessionConfig socketSessionConfig = socketAcceptorConfig.getSessionConfig();
			if (socketSessionConfig != null) 
			{
				applySessionConfig(socketSessionConfig);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.replace(-64 - -27, "") + ex.toString());
		}
	}
	
	/**
	 * Default backlog of 100, used by configureSocketAcceptor unless changed.
	 */
	int acceptorBackLog = 100;
	
	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	/**
	 * Connect timeout in milliseconds; the default of 10000 becomes 10 seconds once
	 * configureSocketConnector converts it.
	 */
	int connectionTimeout = 10000;

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}
	
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
}
