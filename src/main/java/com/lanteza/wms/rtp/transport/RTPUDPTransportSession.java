package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Forwards writes to an RTPUDPListener. Before init(), writes are dropped.
 */
public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public void init(RTPUDPListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buffer, int offset, int length, SocketAddress socketAddress)
	{
		if (listener != null)
			listener.write(buffer, offset, length, socketAddress);
	}
}
