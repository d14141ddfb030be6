/*
 * Shares one process-wide helper that opens outbound TCP connections through a MINA
 * SocketConnector, configured for address reuse and keep-alive. connect blocks until the attempt
 * finishes and returns the session, or null after logging a failure.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object instanceLock = new Object();
	
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostPortConfig = new HostPortConfig();

	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}
	
	/**
	 * Created lazily under instanceLock, so concurrent first calls get the same instance.
	 */
	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		synchronized(instanceLock)
		{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			return instance;
		}
	}

	/**
	 * The connector and its configuration are built on the first call from hostPortConfig and
	 * reused afterwards.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
		}
		
		return connector;
	}
	
	public IoSession connect(IoHandlerAdapter handler, String host, int port, int timeout, String publicAddress)
	{
		IoSession session = null;
		
		try
		{
			ConnectFuture future;
			SocketConnector c = this.getConnector();
			
			// The timeout is written to the shared configuration on every call before connecting.
			connectorConfig.setConnectTimeout(timeout);

			// A public address is bound as the local address with port 0, letting the system pick
			// the port.
			if (publicAddress != null)
				future = c.connect(new InetSocketAddress(host, port), new InetSocketAddress(publicAddress, 0), handler, connectorConfig);
			else
				future = c.connect(new InetSocketAddress(host, port), handler, connectorConfig);
			
			// join blocks the calling thread until the attempt completes; a failed attempt
			// surfaces as a RuntimeIOException, which is logged, and null is returned.
			future.join();
			session = future.getSession();
		}
		catch (RuntimeIOException ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(Base64.getChars("", 433 / 121)+host+""+port+FileChunk.replace(804 / 244, "")+ex.toString());
		}
		
		return session;
	}

}
