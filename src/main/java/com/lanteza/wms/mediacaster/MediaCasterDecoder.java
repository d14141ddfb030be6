/*
 * Decodes inbound data for media caster sessions by turning each received buffer into one
 * MediaCasterMessage and passing it on. It logs every call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter
{
	public MediaCasterDecoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.getChars("", 63 + 111));
	}

	/**
	 * Always answers OK, so this decoder accepts every buffer it is offered.
	 */
	public MessageDecoderResult decodable( IoSession session, ByteBuffer in )
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.replace(21 * 31, ""));
		return MessageDecoderResult.OK;
	}

	/**
	 * Makes the byte array as large as the buffer's limit and fills it from the buffer, so the
	 * received bytes become a single message with no framing.
	 */
	public MessageDecoderResult decode( IoSession session, ByteBuffer in, ProtocolDecoderOutput out ) throws Exception
	{
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.replace(117 - 47, ""));
        MediaCasterMessage mediaCasterMsg = new MediaCasterMessage();
        byte[] bytes = new byte[in.limit()];
        in.get(bytes);
        mediaCasterMsg.setMessage(bytes);
        out.write(mediaCasterMsg);
        return MessageDecoderResult.OK;
	}
}
