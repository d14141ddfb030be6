package com.lanteza.wms.netconnection;

import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.mina.common.ByteBuffer;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

public class NetConnectionAdapter
{
	/**
	 * A null request means the session has just opened, so C0+C1 is sent. Type 2 carries raw
	 * bytes: handshake bytes are consumed first and any remainder is parsed as chunks. Queued
	 * messages are written only after the handshake, so nothing precedes C2. Errors are logged and
	 * swallowed.
	 */
	public static void service(INetConnection conn, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		NetConnection netConnection = (NetConnection)conn;
		try
		{
			OutputStream out = resp.getOutputStream();
			if (req == null)
			{
				out.write(netConnection.startHandshake());
				return;
			}
			if (req.getType() == 2)
			{
				ByteBuffer body = req.getBody();
				byte[] data = new byte[req.getContentLength()];
				body.position(req.getHeaderLength());
				body.get(data);
				if (!netConnection.isHandshakeDone())
					data = netConnection.onHandshakeData(data, out);
				if (data != null && data.length > 0)
					NetConnectionProcessData.processNextRequest(conn, ByteBuffer.wrap(data), 0, data.length, new ArrayList());
			}
			if (netConnection.isHandshakeDone())
				conn.getRespFunctions().output((IFasterByteArrayOutputStream)out, conn.getSendChunkSize());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error("NetConnectionAdapter.service: " + e.toString());
		}
	}
}
