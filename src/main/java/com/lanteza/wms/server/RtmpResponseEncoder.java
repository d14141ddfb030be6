package com.lanteza.wms.server;

import com.lanteza.util.HTTPUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class RtmpResponseEncoder implements MessageEncoder
{
	private static final Set messageTypes = Collections.singleton(RtmpResponseMessage.class);

	public Set getMessageTypes()
	{
		return messageTypes;
	}

	/**
	 * Writes the status line, the headers, then Content-Length and a blank line. With buf null it
	 * only measures. Either way it returns the header size in bytes.
	 */
	public static int outputHeader(RtmpResponseMessage msg, ByteBuffer buf)
	{
		StringBuilder header = new StringBuilder();
		header.append(msg.getProtocolStr()).append(' ').append(msg.getResponseCode()).append(' ').append(HTTPUtils.statusCodeToStr(msg.getResponseCode())).append("\r\n");
		for (Map.Entry<String, String> entry : msg.getHeaders().entrySet())
			header.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
		header.append("Content-Length: ").append(msg.getBodyLength()).append("\r\n\r\n");
		byte[] headerBytes = header.toString().getBytes();
		if (buf != null)
			buf.put(headerBytes);
		return headerBytes.length;
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage msg = (RtmpResponseMessage)message;
		// The header is built twice. The first pass sizes the buffer exactly, e.g. a 120-byte
		// header plus a 300-byte body gives 420.
		ByteBuffer buf = ByteBuffer.allocate(outputHeader(msg, null) + msg.getBodyLength());
		outputHeader(msg, buf);
		for (ByteBuffer body : msg.getBodyList())
			buf.put(body);
		// flip so the bytes written are read from position 0.
		buf.flip();
		out.write(buf);
	}
}
