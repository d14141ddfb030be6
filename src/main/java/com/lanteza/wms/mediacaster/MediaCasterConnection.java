/*
 * Opens outbound TCP sessions for media casters through one MINA socket connector per instance.
 * The connector is created on first use, sized and configured from the virtual host's media caster
 * settings and run on its thread pool. Each connect call blocks until the attempt finishes.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;

	public MediaCasterConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Builds the connector and its config together the first time it is needed, then reuses both
	 * for every later connect.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector(vhost.getMediaCasterSettings().getMediaCasterProcessorCount(), vhost.getThreadPool().getExecutor());
			connectorConfig = new SocketConnectorConfig();
			vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}
		
		return connector;
	}
	
	public IoSession connect(IoHandlerAdapter mediaCasterSessionHandler, String destHost, int destPort, int connectTimeout)
	{
		// Connects without binding to a local address.
		return connect(mediaCasterSessionHandler,destHost,destPort,connectTimeout,null);
	}
	
	/**
	 * A bind address makes the socket bind locally to that address with port 0, so the OS picks
	 * the port. join waits for the attempt to finish. A RuntimeIOException is logged and null is
	 * returned, so callers must check for null.
	 */
	public IoSession connect(IoHandlerAdapter mediaCasterSessionHandler, String destHost, int destPort, int connectTimeout, String destBindAddress)
	{
		SocketConnector connector = getConnector();
		IoSession ret = null;
		
		try
		{
			ConnectFuture connectFuture = null;
			if (destBindAddress != null)
			{
				connectFuture = connector.connect(new InetSocketAddress(destHost, destPort), new InetSocketAddress(destBindAddress, 0), mediaCasterSessionHandler, connectorConfig);
			}
			else
			{
				connectFuture = connector.connect(new InetSocketAddress(destHost, destPort), mediaCasterSessionHandler, connectorConfig);
			}
			
			connectFuture.join();
			ret = connectFuture.getSession();
		}
		catch(RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(Base64.getChars("", 63 * 11)+destHost+""+destPort+Base64.getChars("", 12 + 125)+e.toString());
		}
		return ret;
	}
	
}
