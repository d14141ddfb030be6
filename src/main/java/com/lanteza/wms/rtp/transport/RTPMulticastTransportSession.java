package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Handed to the handler as the session. Writes go to the listener's send queue and are dropped if
 * init() was never called.
 */
public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buffer, int offset, int length, SocketAddress socketAddress)
	{
		if (listener != null)
			listener.write(buffer, offset, length, socketAddress);
	}
}
