package com.lanteza.wms.transport.udp;

/**
 * Common fields for outgoing UDP connections. A new connection starts open, with no parent and not
 * multicast.
 */
public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing parent = null;
	public boolean isMulticast = false;
	public boolean isOpen = true;

	/**
	 * Subclasses send the length bytes of buffer that start at offset.
	 */
	public abstract void sendMessage(byte[] buffer, int offset, int length);
}
