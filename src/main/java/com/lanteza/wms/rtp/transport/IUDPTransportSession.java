package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Outbound half of a UDP session: implementations send or queue one datagram slice.
 */
public interface IUDPTransportSession
{
	public void write(byte[] buffer, int offset, int length, SocketAddress socketAddress);
}
