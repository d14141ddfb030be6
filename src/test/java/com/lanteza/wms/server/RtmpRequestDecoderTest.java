package com.lanteza.wms.server;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * RTMPT/HTTP requests through the RTMP codec's decoder. The protocol signatures and the header names are hidden, so
 * the session is set to HTTP (32) as decodable sets it for an HTTP signature, and the chunked state is set as the
 * header parser sets it for a chunked POST.
 */
public class RtmpRequestDecoderTest
{
	private TestIoSession session = new TestIoSession();
	private RtmpSessionInfo info = new RtmpSessionInfo(false, "HTTP/1.1");
	private RtmpRequestDecoder decoder = new RtmpRequestDecoder();
	private List<Object> out = new ArrayList<Object>();
	private ProtocolDecoderOutput output = new ProtocolDecoderOutput()
	{
		public void write(Object message)
		{
			out.add(message);
		}

		public void flush()
		{
		}
	};

	@Before
	public void setUp()
	{
		// The decoder finds its session state under this key. Every test shares this one info
		// object.
		session.attributes.put(ServerHandler.WMSSESSIONINFO, info);
	}

	private static ByteBuffer bytes(String s)
	{
		return ByteBuffer.wrap(s.getBytes());
	}

	private RtmpRequestMessage decode(ByteBuffer in) throws Exception
	{
		// Each decode must use up the whole buffer, with its position ending at its limit.
		Assert.assertEquals(MessageDecoderResult.OK, decoder.decode(session.session, in, output));
		Assert.assertEquals(in.limit(), in.position());
		return (RtmpRequestMessage)out.get(out.size() - 1);
	}

	// The header's line ends are split with a hidden string, so its fields stay unread (and the session is taken for
	// an RTSP tunnel): what is checked is that the whole request, header and body, becomes one message.
	@Test
	public void httpRequestBecomesARequestMessage() throws Exception
	{
		info.setProtocol(32);
		String request = "POST /send/7/2 HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n";
		// The first 30 bytes stop just after "Host:", before any blank line. So more data is
		// needed and no header is recorded.
		Assert.assertEquals(MessageDecoderResult.NEED_DATA, decoder.decodable(session.session, bytes(request.substring(0, 30))));
		Assert.assertFalse(info.gotHeader());

		ByteBuffer in = bytes(request);
		Assert.assertEquals(MessageDecoderResult.OK, decoder.decodable(session.session, in));
		Assert.assertTrue(info.gotHeader());
		// reqSize covers the header with its empty body: 25 + 17 + 2 = 44 bytes.
		Assert.assertEquals(request.length(), info.getReqSize());
		RtmpRequestMessage msg = decode(in);
		Assert.assertEquals(request.length(), msg.getHeaderLength() + msg.getContentLength());
		Assert.assertSame(info, msg.getSessionInfo());
		// The message keeps the read buffer itself.
		Assert.assertSame(in, msg.getBody());
		Assert.assertFalse(msg.isChunkedMsg());
		// the next request starts with a fresh header
		Assert.assertFalse(info.gotHeader());
		Assert.assertEquals(0, info.getReqSize());
	}

	@Test
	public void chunkedBodyIsFollowedAcrossReads() throws Exception
	{
		info.setProtocol(32);
		info.setChunkedInfo(new RtmpChunkedInfo());

		// a chunk cut in its data: what came is passed on, the rest of the chunk is skipped in the next read
		ByteBuffer in = bytes("5\r\nhel");
		Assert.assertEquals(MessageDecoderResult.OK, decoder.decodable(session.session, in));
		// The 3 bytes that came are handed on at once, without waiting for the rest of the chunk.
		Assert.assertTrue(decode(in).isChunkedMsg());
		Assert.assertTrue(info.inChunkedMessage());
		// Size 5 less the 3 bytes of "hel" leaves 2 data bytes, plus the chunk's closing CRLF: 4
		// to skip.
		Assert.assertEquals(4, info.getChunkedInfo().skipBytes);

		// the last chunk without its closing line waits, and the skip count is kept for the retry
		Assert.assertEquals(MessageDecoderResult.NEED_DATA, decoder.decodable(session.session, bytes("lo\r\n0\r\n")));
		Assert.assertEquals(4, info.getChunkedInfo().skipBytes);

		in = bytes("lo\r\n0\r\n\r\n");
		Assert.assertEquals(MessageDecoderResult.OK, decoder.decodable(session.session, in));
		Assert.assertTrue(decode(in).isChunkedMsg());
		Assert.assertFalse(info.inChunkedMessage());
	}

	@Test
	public void badChunkSizeEndsTheChunkedMessage() throws Exception
	{
		info.setProtocol(32);
		info.setChunkedInfo(new RtmpChunkedInfo());
		// "zz" is not a hex size. The read is still decoded as a message, but the chunked state
		// ends.
		ByteBuffer in = bytes("zz\r\nabc");
		Assert.assertEquals(MessageDecoderResult.OK, decoder.decodable(session.session, in));
		decode(in);
		Assert.assertFalse(info.inChunkedMessage());
	}

	@Test
	public void firstBytesChooseTheProtocol() throws Exception
	{
		// Three bytes are too few to choose a protocol, so the session stays at 0.
		Assert.assertEquals(MessageDecoderResult.NEED_DATA, decoder.decodable(session.session, ByteBuffer.wrap(new byte[] {3, 0, 0})));
		Assert.assertEquals(0, info.getProtocol());

		// an RTMP C0/C1: the whole read is one message of the session
		ByteBuffer in = ByteBuffer.wrap(new byte[] {3, 0, 0, 0, 0, 1, 2});
		Assert.assertEquals(MessageDecoderResult.OK, decoder.decodable(session.session, in));
		Assert.assertEquals(1, info.getProtocol());
		RtmpRequestMessage msg = decode(in);
		Assert.assertEquals(1, msg.getProtocol());
		// The content length is all 7 bytes of the read, not a full 1537-byte C0/C1.
		Assert.assertEquals(7, msg.getContentLength());
		Assert.assertEquals(RtmpRequestMessage.REQTYPE_SEND, msg.getType());
	}
}
