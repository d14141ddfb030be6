/*
 * Hands out pooled unicast acceptors and connectors in round-robin order, creating each pool entry
 * for the vhost the first time its slot is reached. init must set the vhost before the first
 * getNext call, because newInstance receives it. The unicast processor counts limit the size of
 * each pool, while the multicast counts are only stored and reported by toString. Session closes
 * are deferred: killSession queues a session, and a later doIdle pass closes everything queued so
 * far.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	private IVHost vhost = null;
	private Object lock = new Object();
	
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;
	
	private List<UDPTransportUnicastAcceptor> unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int nextAcceptorIndex = 0;
	private List<UDPTransportUnicastConnector> unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int nextConnectorIndex = 0;
	/**
	 * Filled by killSession and emptied by doIdle, and guarded by synchronizing on the list
	 * itself.
	 */
	private List<IoSession> sessionsToKill = new ArrayList<IoSession>();

	public UDPTransportManager()
	{
	}
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	public void killSession(IoSession session)
	{
		synchronized(sessionsToKill)
		{
			sessionsToKill.add(session);
		}
	}
	public void doIdle()
	{
		// The queue is swapped out under the lock, and closing happens outside it, so killSession
		// callers never wait on a close. Errors are ignored so that one failing session does not
		// stop the others from closing.
		List<IoSession> sessionsToKillByIdle = new ArrayList<IoSession>();
		synchronized(sessionsToKill)
		{
			sessionsToKillByIdle.addAll(sessionsToKill);
			sessionsToKill.clear();
		}
		
		Iterator<IoSession> it = sessionsToKillByIdle.iterator();
		while(it.hasNext())
		{
			IoSession session = it.next();
			try
			{
				session.close();
			}
			catch (Exception e)
			{
			}
		}	
		sessionsToKillByIdle.clear();
	}
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor nextAcceptor = null;
		synchronized (lock)
		{
			
			// The index never exceeds the pool size, so the pool grows by at most one entry per
			// call. With a count of 2, calls return A0 (new), A1 (new), A0, A1, and so on.
			if (nextAcceptorIndex >= unicastAcceptors.size())
				unicastAcceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
			
			nextAcceptor = unicastAcceptors.get(nextAcceptorIndex);

			// The count must be positive, since a count of 0 makes this modulo throw
			// ArithmeticException. Changing the count later only changes where the index wraps
			// from the next call on.
			nextAcceptorIndex = (nextAcceptorIndex+1) % unicastIncomingProcessorCount;
		}
		return nextAcceptor;	
	}
	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector nextConnector = null;
		synchronized (lock)
		{		
			if (nextConnectorIndex >= unicastConnectors.size())
				unicastConnectors.add(UDPTransportUnicastConnector.newInstance(vhost));
			
			nextConnector = unicastConnectors.get(nextConnectorIndex);
			// Same scheme as getNextAcceptor. With the default count of 4, up to four connectors
			// are created, then they are reused in order.
			nextConnectorIndex = (nextConnectorIndex+1) % unicastOutgoingProcessorCount;
		}
			
		return nextConnector;	
	}
	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}
	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}
	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}
	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}
	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}
	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}
	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}
	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}
	@Override
	public String toString()
	{
		// Builds a single-line summary: a header string, then each of the four processor counts
		// preceded by its label string.
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.getChars("", 24 - 53));
		sb.append(Base64.getChars("", 53 * 59) + unicastIncomingProcessorCount + "");
		sb.append(FileChunk.replace(6 - 4, "") + unicastOutgoingProcessorCount + "");
		sb.append(FileChunk.replace(-52 - 26, "") + multicastIncomingProcessorCount + "");
		sb.append(Base64.getChars("", 870 / 207) + multicastOutgoingProcessorCount + "");		
		
		sb.append("");
		
		return sb.toString();
	}
}
