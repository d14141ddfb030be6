package com.lanteza.wms.media.h264;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;

import java.util.Arrays;

import org.junit.Test;

public class H264SEIMessagesTest
{
	/**
	 * The 5 byte FLV AVC video tag header.
	 */
	static final byte[] HEADER = {0x17, 1, 0, 0, 0};
	static final byte[] IDR = {0x65, (byte)0x88, (byte)0x80, 0x40};

	static AMFPacket packet(byte[]... nals)
	{
		AMFPacket packet = new AMFPacket();
		// NAL units carry 4 byte length prefixes, matching the 4 passed to extract and inject.
		packet.setDataBuffer(H264UtilsTest.concat(HEADER, H264UtilsTest.lengthPrefixed(4, nals)));
		return packet;
	}

	// SEI NAL unit with one user data message (type 5) of 3 bytes
	static final byte[] SEI = {0x06, 0x05, 0x03, 0x0a, 0x0b, 0x0c, (byte)0x80};

	// as the live receiver does: extract, let a listener change the messages, inject them back
	@Test
	public void extractModifyInject()
	{
		AMFPacket packet = packet(SEI, IDR);
		H264SEIMessages messages = H264SEIMessages.extractSEIMessages(packet, 4);
		assertEquals(1, messages.messages.size());
		assertEquals(5, messages.messages.get(0).payloadType);
		assertArrayEquals(new byte[]{0x0a, 0x0b, 0x0c}, messages.messages.get(0).payload);
		assertFalse(messages.isModified());

		// type and size of 300 need 0xff extension bytes; the payload needs emulation prevention
		byte[] big = new byte[300];
		// Bytes 8 to 10 become 00 00 01, which inject must escape and extract must unescape.
		big[10] = 1;
		messages.messages.add(new H264SEIMessages.SEIMessage(300, big));
		assertTrue(messages.isModified());
		messages.injectSEIMessages(packet, 4);
		// Injecting clears the modified flag.
		assertFalse(messages.isModified());

		byte[] data = packet.getData();
		assertArrayEquals(HEADER, Arrays.copyOf(data, 5));
		H264SEIMessages again = H264SEIMessages.extractSEIMessages(packet, 4);
		assertEquals(2, again.messages.size());
		assertEquals(300, again.messages.get(1).payloadType);
		assertArrayEquals(big, again.messages.get(1).payload);
		// The IDR slice is still the last unit, unchanged: its 4 byte length plus 4 bytes.
		byte[] tail = Arrays.copyOfRange(data, packet.getSize() - 8, packet.getSize());
		assertArrayEquals(H264UtilsTest.lengthPrefixed(4, IDR), tail);
	}

	@Test
	public void noSEIGivesNull()
	{
		assertNull(H264SEIMessages.extractSEIMessages(packet(IDR), 4));
	}

	// messages added to an SEI-less packet go in front of the first slice; removing all drops the SEI unit
	@Test
	public void injectIntoPacketWithoutSEIAndRemoveAll()
	{
		AMFPacket packet = packet(SEI, IDR);
		H264SEIMessages messages = H264SEIMessages.extractSEIMessages(packet, 4);
		messages.messages.clear();
		// An empty message list removes the SEI unit entirely.
		messages.injectSEIMessages(packet, 4);
		assertArrayEquals(H264UtilsTest.concat(HEADER, H264UtilsTest.lengthPrefixed(4, IDR)), Arrays.copyOf(packet.getData(), packet.getSize()));

		messages.messages.add(new H264SEIMessages.SEIMessage(5, new byte[]{0x0a, 0x0b, 0x0c}));
		messages.injectSEIMessages(packet, 4);
		assertArrayEquals(H264UtilsTest.concat(HEADER, H264UtilsTest.lengthPrefixed(4, SEI, IDR)), Arrays.copyOf(packet.getData(), packet.getSize()));
	}
}
