package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

/**
 * Chooses the handshake type byte sent back for the received one and fills serverHandshake from
 * the client handshake.
 */
public interface IRTMPTransportSecureHandshakeProvider
{
	public byte getServerHandshakeType(byte receivedHandshakeType);

	public void generateServerHandshake(byte[] serverHandshake, Client client, byte[] clientHandshake, int clientHandshakeType, int foVersion);
}
