package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

/**
 * Settings shared by UDP transports. copyContext() copies all four fields from another transport.
 */
public abstract class UDPTransportBase
{
	protected RTPContext rtpContext = null;
	protected String loggingContextStr = "";
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;

	public void copyContext(UDPTransportBase transport)
	{
		this.rtpContext = transport.rtpContext;
		this.loggingContextStr = transport.loggingContextStr;
		this.timeToLive = transport.timeToLive;
		this.multicastInterfaceAddress = transport.multicastInterfaceAddress;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	/**
	 * Returns null when there is no context or vhost, in which case UDPRunner delivers on the
	 * caller's thread.
	 */
	protected Executor getExecutor()
	{
		if (rtpContext == null || rtpContext.getVHost() == null)
			return null;
		return rtpContext.getVHost().getTransportThreadPool().getExecutor();
	}

	/**
	 * Requires setRTPContext() to have been called. These helpers do not check for null.
	 */
	protected Object getSocketLock()
	{
		return rtpContext.getLock();
	}

	protected boolean acquireSocketAddress(InetSocketAddress socketAddress)
	{
		return rtpContext.acquireSocketAddress(socketAddress);
	}

	protected boolean releaseSocketAddress(InetSocketAddress socketAddress)
	{
		return rtpContext.releaseSocketAddress(socketAddress);
	}

	/**
	 * The base returns 0. Transports that keep counts return them instead.
	 */
	public long getReceivedPacketCount(InetSocketAddress localAddress)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress localAddress)
	{
		return 0;
	}
}
