/*
 * Opens outgoing unicast UDP connections over a fixed pool of Mina DatagramConnectors that use the
 * vhost's transport executor. connect picks a connector the same way the incoming side picks
 * acceptors: lazily creating one, filling each up to MINCONNECTIONS, and otherwise using the least
 * loaded. It then starts an asynchronous connect and returns a UnicastOutgoingConnection that
 * holds the ConnectFuture. disconnect lowers the counts and closes the session, and it flags the
 * connection closed under the same monitor that sendMessage uses. init must run before connect.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastOutgoing implements IUDPTransportOutgoing
{
	public static int MINCONNECTIONS = 20;
	
	private IVHost vhost = null;	
	private int maxConnectors = -1;
	private ConnectorHolder[] connectorHolders = null;
	/**
	 * Holds only live connections from this instance; disconnect ignores anything not listed, so a
	 * second disconnect does nothing.
	 */
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionTotal = 0;
	
    class ConnectorHolder
    {
    	public DatagramConnector connector = null;
    	public int count = 0;
    	
    	public ConnectorHolder(DatagramConnector connector)
    	{
    		this.connector = connector;
    	}
    }

    public void init(int maxConnectors, IVHost vhost)
	{
		this.maxConnectors = maxConnectors;
		connectorHolders = new ConnectorHolder[maxConnectors];
		
		this.vhost = vhost;
		executor = this.vhost.getTransportThreadPool().getExecutor();		
	}
	
	/**
	 * With four slots at counts 21, 30, 19 and null, index 2 is returned because 19 is below
	 * MINCONNECTIONS; the null slot is never reached. Must be called while holding lock.
	 */
	private final int findConnectorIndex()
	{
		int connectorIndex = 0;
		int minConnections = Integer.MAX_VALUE;
		for(int i=0; i< connectorHolders.length; i++)
		{
			if (connectorHolders[i] == null)
			{
				connectorHolders[i] = new ConnectorHolder(new DatagramConnector(executor));
				connectorIndex = i;
				break;
			}
			else if (connectorHolders[i].count < MINCONNECTIONS)
			{
				connectorIndex = i;
				break;
			}
			else if (connectorHolders[i].count < minConnections)
			{
				minConnections = connectorHolders[i].count;
				connectorIndex = i;
			}
		}

		return connectorIndex;
	}

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig rtpDatagramConfig, String hostAddr, int port)
	{
		UnicastOutgoingConnection outgoingConnection = null;
		
		try
		{
			synchronized(lock)
			{
				int connectorIndex = findConnectorIndex();
				ConnectorHolder connectorHolder = connectorHolders[connectorIndex];
				
				InetSocketAddress address;
				// A null host targets the wildcard address with the given port.
				if (hostAddr == null)
					address = new InetSocketAddress(port);
				else
					address = new InetSocketAddress(hostAddr, port);
		
				DatagramConnectorConfig cfg = new DatagramConnectorConfig();
			    // MANUAL thread model, so events run only through the ExecutorFilter added on the
			    // next line, on the vhost transport executor.
			    cfg.setThreadModel(ThreadModel.MANUAL);
			    cfg.getFilterChain().addLast(Base64.getChars("", 120 + 76), new ExecutorFilter(new ExecutorExecutor(executor)));
			    cfg.setSessionRecycler(new ExpiringSessionRecycler(0));
			    IoSessionConfig  iocfg = cfg.getSessionConfig();
			    
			    if (rtpDatagramConfig != null && iocfg instanceof DatagramSessionConfig)
			    {
			    	rtpDatagramConfig.configureSessionConfig((DatagramSessionConfig)iocfg); 
			    }
			    
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(null, address, null);
				
				// connect returns at once with a future; the session is not awaited here, so
				// sendMessage drops data until the session exists and is connected.
				ConnectFuture connectFuture = connectorHolder.connector.connect(address, handlerAdapter, cfg);
				
				// The connector index is stored so that disconnect can lower the count of the same
				// connector.
				outgoingConnection = new UnicastOutgoingConnection(this, connectorHolder.connector, connectorIndex, handlerAdapter, connectFuture);
				connections.add(outgoingConnection);
				
				connectorHolder.count++;
				connectionTotal++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.replace(1412 / 254, "")+e.toString());
			e.printStackTrace();
		}
		return outgoingConnection;
	}

	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		IoSession session = null;
		
		UnicastOutgoingConnection unicastConnection = null;
		
		try
		{
			synchronized(lock)
			{
		    	if (connection instanceof UnicastOutgoingConnection && connections.contains(connection))
		    	{
		    		unicastConnection = (UnicastOutgoingConnection)connection;
		    		
			    	int connectorIndex = unicastConnection.connectorIndex;
			    	connectorHolders[connectorIndex].count--;
					connectionTotal--;

			    	// The session is read from the future while the lock is still held, so it can
			    	// be closed after the lock is released.
			    	session = unicastConnection.connectFuture.getSession();
			    	connections.remove(unicastConnection);
		    	}
			}
	    	
	    	if (unicastConnection != null)
	    	{
	    		synchronized(unicastConnection)
	    		{
	    			// Runs under the connection's monitor, the same one that sendMessage is
	    			// synchronized on, so no send can overlap the close or follow it.
	    			unicastConnection.isOpen = false;
		    		if(session != null)
		    			session.close();
	    		}
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.replace(3 * 23, "")+e.toString());		
			e.printStackTrace();
		}
	}
	
	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionTotal;
		}
	}
}
