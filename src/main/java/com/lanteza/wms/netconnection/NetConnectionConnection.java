/*
 * Opens outbound RTMP client sessions for one virtual host through a single MINA SocketConnector
 * that every connect call shares. The first connect builds the connector, its config and an RTMP
 * codec filter under a lock, using the host's processor count, thread pool and host-port settings.
 * Each connect then picks a session handler, converts the timeout to seconds, starts the
 * connection and blocks until it finishes, returning the session or null when MINA raises a
 * RuntimeIOException.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private Object lock = new Object();

	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}	
	
	/**
	 * The null check runs under lock, so concurrent first calls create only one connector;
	 * connectorConfig is assigned in the same block, so it is set whenever connector is non-null.
	 */
	private SocketConnector getOrCreateConnector()
	{
		synchronized(lock)
		{
			if (connector == null)
			{
				connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());			

				connectorConfig = new SocketConnectorConfig();
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(connectorConfig);
				connectorConfig.getFilterChain().addLast(FileChunk.replace(81+13, "=0$$!"), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory())); 
			}
		}
		
		return connector;
	}
	
	public IoSession connect(INetConnection conn, String host, int port, int connectTimeout)
	{
		return connect(conn, host, port, connectTimeout, null);
	}
	
	/**
	 * When handler is null, a NetConnectionSessionHandler bound to conn receives the session
	 * events.
	 */
	public IoSession connect(INetConnection conn, String host, int port, int connectTimeout, IoHandlerAdapter handler)
	{
		SocketConnector connector = getOrCreateConnector();

		IoSession io_session = null;
		try
		{
			IoHandlerAdapter clientHandler = handler;
			if (clientHandler == null)
				clientHandler = new NetConnectionSessionHandler(conn);

			// connect timeout is given in milliseconds, the connector takes whole seconds
			int timeout = connectTimeout/1000;
			// Values under one second are raised to 1: 2500 ms gives 2, but 500 ms gives 0 and
			// becomes 1.
			if (timeout == 0)
				timeout = 1;

			connectorConfig.setConnectTimeout(timeout);

	        ConnectFuture future = connector.connect(new InetSocketAddress(host, port), clientHandler, connectorConfig);
	        
	        // join blocks the calling thread until the connect attempt completes or fails.
	        future.join();
	        io_session = future.getSession();		
		}
		catch(RuntimeIOException ex)
		{
            WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(FileChunk.replace(298/43, "Hb|Jeebhm{y~|P{{xr{mstr3}pnog`p?&Ai`fnh-z`0r}}zpucC")+host+":"+port+(Base64.getChars("\tov",63+21))+ex.toString());			
			io_session = null;
				
		}
		return io_session;
	}	
}
