package com.lanteza.wms.transport.udp;

import java.net.InetSocketAddress;

public interface IUDPTransportIncomingConnection
{
	/**
	 * Host and port of this connection, as one socket address.
	 */
	public InetSocketAddress getAddress();
}
