/*
 * Serializes a CommandInterfaceResponseMessage into an HTTP-style byte stream for a MINA demux
 * codec. The stream is a status line of protocol string, numeric code and its text, then one line
 * per header, a length line when the body is non-empty, a blank line, and finally the raw body.
 * getMessageTypes tells the demultiplexer which class to route here, and encode builds everything
 * in one growing buffer and writes it once.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

public class CommandInterfaceRequestEncoder implements MessageEncoder
{
	/**
	 * Only CommandInterfaceResponseMessage objects are routed to this encoder; the set is
	 * unmodifiable, so callers of getMessageTypes cannot change the routing.
	 */
	private static final Set messageTypes; 	static
	{ Set set = new HashSet(); set.add(CommandInterfaceResponseMessage.class); messageTypes = Collections.unmodifiableSet(set); }
	/**
	 * Written after the status line, after each header and after the length line, and once more to
	 * end the header block.
	 */
	private static final byte[] crlf;
	static { crlf = new byte[] { '\r', '\n' }; }
	
	public Set getMessageTypes()
	{ return messageTypes; }
	
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
        CharsetEncoder ce = CharsetUtil.getDefaultCharset().newEncoder();

        ByteBuffer buf = ByteBuffer.allocate(1024);
        // 1024 bytes is only a starting size; auto-expand lets a larger body grow the buffer
        // instead of overflowing it.
        buf.setAutoExpand(true);

        // The cast relies on the demux filter passing only the types listed in getMessageTypes.
        CommandInterfaceResponseMessage msg = (CommandInterfaceResponseMessage)message;
        buf.putString(msg.getProtocolStr()+" ", ce);
        buf.putString(String.valueOf(msg.getResponseCode()), ce);
        buf.putString(" " +  HTTPUtils.statusCodeToStr(msg.getResponseCode()), ce);
        buf.put(crlf);

        // Header order follows the HashSet returned by getHeaderNames, so it is unspecified.
        for(String headerName: msg.getHeaderNames())
        {
        	String headerValue = msg.getHeader(headerName);

        	buf.putString(headerName, ce);
        	// A fixed separator string goes between each header name and its value.
        	buf.putString(Base64.getChars("<'", 6), ce);
        	buf.putString(headerValue, ce);
            
            buf.put(crlf);
        }

        byte[] body = msg.getBody();
        int contentLength = 0;
        if (body!=null)
        	contentLength = body.length;
        // A null or empty body gets no length line; otherwise the length is the body's byte count,
        // e.g. 5 for a 5-byte body.
        if (contentLength > 0)
        {
        	buf.putString(FileChunk.replace(6, ""), ce);
        	buf.putString(Base64.getChars("#:", 185), ce);
        	buf.putString(contentLength+"", ce);
        	buf.put(crlf);
        }
        // This CRLF makes the empty line that ends the header block, and it is written even when
        // there is no body.
        buf.put(crlf);
        if (body != null)
        	buf.put(body);
 
        // flip sets the limit to the bytes written and the position to zero, so the whole message
        // is read out.
        buf.flip();
        out.write(buf);
	}
}
