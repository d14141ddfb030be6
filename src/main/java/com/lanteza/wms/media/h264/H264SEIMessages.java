package com.lanteza.wms.media.h264;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class H264SEIMessages
{
	public static class SEIMessage
	{
		public int payloadType = 0;
		public byte[] payload = null;

		public SEIMessage(int payloadType, byte[] payload)
		{
			this.payloadType = payloadType;
			this.payload = payload;
		}
	}

	public List<SEIMessage> messages = new ArrayList<SEIMessage>();
	private byte[] originalRBSP = null;

	// SEI messages of the SEI NAL units of a length prefixed FLV video packet, null if it has none
	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int sizeBytes)
	{
		H264SEIMessages result = null;
		byte[] data = packet.getData();
		int end = packet.getSize();
		// Skips the 5-byte FLV AVC video header before the first length prefix.
		int pos = 5;
		// Stops at the first zero, negative or overrunning length; later units are not examined.
		while (pos + sizeBytes < end)
		{
			int len = BufferUtils.byteArrayToInt(data, pos, sizeBytes);
			if (len <= 0 || pos + sizeBytes + len > end)
				break;
			if ((data[pos + sizeBytes] & 0x1f) == 6)
			{
				if (result == null)
					result = new H264SEIMessages();
				// Drops the one-byte NAL header and removes emulation prevention bytes before
				// parsing.
				result.parse(H264Utils.nalUnescape(data, pos + sizeBytes + 1, len - 1));
			}
			pos += sizeBytes + len;
		}
		if (result != null)
			result.originalRBSP = result.toRBSP();
		return result;
	}

	private void parse(byte[] rbsp)
	{
		int pos = 0;
		// A lone 0x80 as the last byte is the RBSP stop bit, not another message.
		while (pos < rbsp.length && !(pos == rbsp.length - 1 && rbsp[pos] == (byte)0x80))
		{
			int type = 0;
			// Type and size are each a run of 0xff bytes worth 255 each plus a final byte, e.g. ff
			// ff 05 = 515.
			while (pos < rbsp.length && rbsp[pos] == (byte)0xff)
				type += rbsp[pos++] & 0xff;
			if (pos >= rbsp.length)
				break;
			type += rbsp[pos++] & 0xff;
			int size = 0;
			while (pos < rbsp.length && rbsp[pos] == (byte)0xff)
				size += rbsp[pos++] & 0xff;
			if (pos >= rbsp.length)
				break;
			size += rbsp[pos++] & 0xff;
			// A payload running past the end ends parsing; messages already read are kept.
			if (pos + size > rbsp.length)
				break;
			messages.add(new SEIMessage(type, Arrays.copyOfRange(rbsp, pos, pos + size)));
			pos += size;
		}
	}

	private byte[] toRBSP()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (SEIMessage message : messages)
		{
			int payloadSize = message.payload == null ? 0 : message.payload.length;
			for (int v : new int[]{message.payloadType, payloadSize})
			{
				// Same coding as parse, e.g. size 300 is written as ff 2d.
				for (; v >= 255; v -= 255)
					out.write(0xff);
				out.write(v);
			}
			out.write(message.payload == null ? new byte[0] : message.payload, 0, payloadSize);
		}
		out.write(0x80);
		return out.toByteArray();
	}

	public boolean isModified()
	{
		return !Arrays.equals(originalRBSP, toRBSP());
	}

	// replaces the packet's SEI NAL units with one built from the messages
	public void injectSEIMessages(AMFPacket packet, int sizeBytes)
	{
		byte[] data = packet.getData();
		int end = packet.getSize();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(data, 0, 5);
		byte[] lenBytes = new byte[sizeBytes];
		// With no messages nothing is inserted, so the packet just loses its SEI units.
		boolean injected = messages.isEmpty();
		int pos = 5;
		while (pos + sizeBytes < end)
		{
			int len = BufferUtils.byteArrayToInt(data, pos, sizeBytes);
			if (len <= 0 || pos + sizeBytes + len > end)
				break;
			int type = data[pos + sizeBytes] & 0x1f;
			// The new SEI unit goes before the first SEI or slice unit (types 1 and 5), so it
			// always precedes the picture data.
			if (!injected && (type == 6 || type == 1 || type == 5))
			{
				byte[] rbsp = toRBSP();
				byte[] nal = H264Utils.nalEscape(rbsp, 0, rbsp.length);
				// The length counts the NAL header byte 6 plus the escaped payload.
				BufferUtils.intToByteArray(nal.length + 1, lenBytes, 0, sizeBytes);
				out.write(lenBytes, 0, sizeBytes);
				out.write(6);
				out.write(nal, 0, nal.length);
				injected = true;
			}
			// Existing SEI units are dropped; every other unit is copied unchanged.
			if (type != 6)
				out.write(data, pos, sizeBytes + len);
			pos += sizeBytes + len;
		}
		// Trailing bytes that do not parse as a unit are kept as they are.
		if (pos < end)
			out.write(data, pos, end - pos);
		packet.setDataBuffer(out.toByteArray());
		// The written messages become the new baseline for isModified.
		originalRBSP = toRBSP();
	}
}
