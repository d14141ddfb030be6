/*
 * Sends byte ranges through a MINA IoSession and counts each send on the linked RTPUDPHandler.
 * init must be called first, since write does nothing while session is null.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.BroadcastIoSession;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler = udpHandler;
	}
	public void write(byte[] packet, int offset, int length, SocketAddress socketAddress)
	{
		try
		{
			if (session != null)
			{
				// An explicit target is used only when one is given and the session is a
				// BroadcastIoSession. Otherwise the packet goes to the session's own peer.
				if (socketAddress != null && session instanceof BroadcastIoSession)
					((BroadcastIoSession)session).write(ByteBuffer.wrap(packet, offset, length), socketAddress);
				else
					session.write(ByteBuffer.wrap(packet, offset, length));
				// The count rises once the write has been issued, not when delivery is confirmed.
				if (udpHandler != null)
					udpHandler.incSentPacketCount();
			}			
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class);
			logger.error(FileChunk.replace(686 / 109, "") + e.toString());
		}
	}
}
