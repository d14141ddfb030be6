package com.lanteza.wms.amf;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class AMFPacket
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private int level = 0;
	private byte[] data = null;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		setSize(size);
	}

	/**
	 * The new packet gets its own data array of size bytes. Only bytes up to size are copied.
	 */
	public AMFPacket clone()
	{
		AMFPacket packet = new AMFPacket(type, src, size);
		if (data != null)
			System.arraycopy(data, 0, packet.data, 0, size);
		packet.level = level;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		return packet;
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * Keeps existing bytes up to the new size, pads with zeros when growing, and clamps level to
	 * the new size.
	 */
	public void setSize(int size)
	{
		this.size = size;
		data = data == null ? new byte[size] : Arrays.copyOf(data, size);
		level = Math.min(level, size);
	}

	public void truncatePacket(int size)
	{
		if (size < this.size)
			setSize(size);
	}

	public int getMissing()
	{
		return size - level;
	}

	/**
	 * Copies at most the missing byte count and returns how many are still missing. Any extra
	 * input is ignored.
	 */
	public int addData(byte[] buffer, int offset, int len)
	{
		len = Math.min(len, getMissing());
		System.arraycopy(buffer, offset, data, level, len);
		level += len;
		return getMissing();
	}

	/**
	 * Writes at any offset. level becomes the highest written end, so gaps before it count as
	 * filled.
	 */
	public int addDataEx(byte[] buffer, int offset, int dataOffset, int len)
	{
		System.arraycopy(buffer, offset, data, dataOffset, len);
		level = Math.max(level, dataOffset + len);
		return getMissing();
	}

	public void setDataBuffer(byte[] dataBuffer)
	{
		data = dataBuffer;
		size = level = dataBuffer == null ? 0 : dataBuffer.length;
	}

	/**
	 * Copies from 0 to limit whatever the position is. The duplicate leaves the caller's position
	 * unchanged.
	 */
	public void setDataBuffer(ByteBuffer byteBuffer)
	{
		ByteBuffer buffer = byteBuffer.duplicate();
		buffer.position(0);
		byte[] bytes = new byte[buffer.limit()];
		buffer.get(bytes);
		setDataBuffer(bytes);
	}

	public ByteBuffer getDataBuffer()
	{
		return data == null ? null : ByteBuffer.wrap(data, 0, size);
	}

	public byte[] getData()
	{
		return data;
	}

	/**
	 * Returns 0 for an empty packet, the same as a zero first byte.
	 */
	public int getFirstByte()
	{
		return size > 0 ? data[0] & 0xff : 0;
	}

	public int getSecondByte()
	{
		return size > 1 ? data[1] & 0xff : 0;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}
}
