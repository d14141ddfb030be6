/*
 * Encodes outgoing media caster data by writing ByteBuffer messages through unchanged. It declares
 * ByteBuffer as its only handled message type.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements MessageEncoder
{
	/**
	 * Built once in the static block and wrapped as unmodifiable, so callers of getMessageTypes
	 * cannot change it.
	 */
	private static final Set messageTypes;

	static
	{
		Set types = new HashSet();
		types.add( ByteBuffer.class );
		
		messageTypes = Collections.unmodifiableSet( types );
	}

	public MediaCasterEncoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.getChars("", 123 - 40));
	}
	
	/**
	 * Writes the message without copying or framing it; a message that is not a ByteBuffer makes
	 * the cast throw.
	 */
	public void encode( IoSession session, Object message, ProtocolEncoderOutput out ) throws Exception
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.getChars("", 109 - 17));
		
		ByteBuffer buffer = ( ByteBuffer ) message;
	    out.write( buffer );
	}

	public Set getMessageTypes()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.getChars("", 123 + 46));
		return messageTypes;
	}

}
