package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

/**
 * Binds one multicast address and port to its handler. Messages pass through a UDPRunner, so the
 * handler sees them one at a time in arrival order.
 */
public class RTPMulticastGroup
{
	private String address = null;
	private int port = 0;
	private IUDPMessageHandler handler = null;
	private UDPRunner runner = new UDPRunner();
	private AtomicLong packetCount = new AtomicLong();

	public RTPMulticastGroup(String address, int port, IUDPMessageHandler handler)
	{
		this.address = address;
		this.port = port;
		this.handler = handler;
	}

	public void handleMessage(Executor executor, SocketAddress sourceAddress, ByteBuffer buffer)
	{
		// The executor is replaced on every call, so the most recently supplied one runs the next
		// drain.
		runner.setExecutor(executor);
		runner.handleMessage(sourceAddress, handler, buffer);
	}

	public long incPacketCount()
	{
		return packetCount.incrementAndGet();
	}

	@Override
	public String toString()
	{
		return address + ":" + port;
	}
}
