package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Receives datagrams and session open and close events from a UDP transport.
 */
public interface IUDPMessageHandler
{
	public void handleMessage(SocketAddress address, Object message);
	public void sessionOpened(IUDPTransportSession session);
	public void sessionClosed(IUDPTransportSession session);
}
