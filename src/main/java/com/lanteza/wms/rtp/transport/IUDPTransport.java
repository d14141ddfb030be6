package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	/**
	 * Returns the bound local address. The same address is what unbind takes to release the
	 * binding.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String localHost, int localPort, String remoteHost, int remotePort, int direction);
	public void unbind(InetSocketAddress localAddress);
	public void unbindAll();
	public void setRTPContext(RTPContext rtpContext);
	public void setTimeToLive(int timeToLive);
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
	public void setLoggingContextStr(String loggingContextStr);
	/**
	 * Takes over context settings from another transport.
	 */
	public void copyContext(UDPTransportBase transport);
}
