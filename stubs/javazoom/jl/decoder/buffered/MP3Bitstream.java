// Stand-in for the random-access jlayer Bitstream variant the code was written against: reads MPEG audio
// frames straight from an IRandomAccessReader at its file pointer (so seeks of the reader take effect),
// skipping an ID3v2 tag at the start; headers are decoded by MP3BufferedDecoder.
package javazoom.jl.decoder.buffered;

import com.lanteza.io.IRandomAccessReader;

import java.io.IOException;

public class MP3Bitstream
{
	private static final byte[][] VBR_TAGS = {{'X', 'i', 'n', 'g'}, {'I', 'n', 'f', 'o'}};

	public int framesize = -1;
	public byte[] frame_bytes = new byte[4096];

	private final IRandomAccessReader reader;
	private final long startPos;
	private int header_pos = 0;
	private final byte[] headerBytes = new byte[10];

	public MP3Bitstream(IRandomAccessReader reader) throws IOException
	{
		this.reader = reader;
		this.startPos = reader.getFilePointer();
		if (reader.read(headerBytes, 0, 10) == 10 && headerBytes[0] == 'I' && headerBytes[1] == 'D' && headerBytes[2] == '3')
		{
			int size = 0;
			for (int i = 6; i < 10; i++)
				size = (size << 7) | (headerBytes[i] & 0x7f);
			header_pos = 10 + size + ((headerBytes[5] & 0x10) != 0 ? 10 : 0);
		}
		reader.seek(startPos + header_pos);
	}

	public int header_pos()
	{
		return header_pos;
	}

	// size of an ID3v1 tag at the end of the file
	public int tail_size() throws IOException
	{
		long pos = reader.getFilePointer();
		long length = reader.length();
		if (length - startPos < 128)
			return 0;
		reader.seek(length - 128);
		int read = reader.read(headerBytes, 0, 3);
		reader.seek(pos);
		return read == 3 && headerBytes[0] == 'T' && headerBytes[1] == 'A' && headerBytes[2] == 'G' ? 128 : 0;
	}

	public void rewind()
	{
		try
		{
			reader.seek(startPos + header_pos);
			closeFrame();
		}
		catch (Exception e)
		{
			framesize = -1;
		}
	}

	// the next frame's header, its body in frame_bytes[0..framesize); null at the end of the stream
	public MP3HeaderData readFrame() throws IOException
	{
		if (reader.read(headerBytes, 0, 4) != 4)
			return null;
		MP3HeaderData header = new MP3HeaderData();
		int headerstring;
		while ((headerstring = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, header)) == 0 || ((headerstring >>> 12) & 0xf) == 0xf)
		{
			System.arraycopy(headerBytes, 1, headerBytes, 0, 3);
			if (reader.read(headerBytes, 3, 1) != 1)
				return null;
		}
		MP3BufferedDecoder.decodeHeader(headerstring, 0, header);
		framesize = Math.max(header.framesize, 0);
		if (frame_bytes.length < framesize)
			frame_bytes = new byte[framesize];
		if (reader.read(frame_bytes, 0, framesize) != framesize)
			return null;
		parseVBR(header);
		return header;
	}

	// Xing/Info header after the side info of the frame, or a VBRI header 32 bytes into it
	private void parseVBR(MP3HeaderData header)
	{
		int offset = header.h_version == 1 ? (header.h_mode == 3 ? 17 : 32) : (header.h_mode == 3 ? 9 : 17);
		if (header.h_protection_bit == 0)
			offset += 2;
		for (byte[] tag : VBR_TAGS)
		{
			if (offset + 16 <= framesize && tagAt(tag, offset))
			{
				int flags = intAt(offset + 4);
				int pos = offset + 8;
				header.h_vbr = true;
				if ((flags & 1) != 0)
					header.h_vbr_frames = intAt(pos);
				if ((flags & 2) != 0)
					header.h_vbr_bytes = intAt((flags & 1) != 0 ? pos + 4 : pos);
				return;
			}
		}
		if (36 + 14 <= framesize && tagAt(new byte[]{'V', 'B', 'R', 'I'}, 32))
		{
			header.h_vbr = true;
			header.h_vbr_bytes = intAt(32 + 10);
			header.h_vbr_frames = intAt(32 + 14);
		}
	}

	private boolean tagAt(byte[] tag, int offset)
	{
		for (int i = 0; i < tag.length; i++)
			if (frame_bytes[offset + i] != tag[i])
				return false;
		return true;
	}

	private int intAt(int offset)
	{
		return ((frame_bytes[offset] & 0xff) << 24) | ((frame_bytes[offset + 1] & 0xff) << 16) | ((frame_bytes[offset + 2] & 0xff) << 8) | (frame_bytes[offset + 3] & 0xff);
	}

	public void closeFrame()
	{
		framesize = -1;
	}

	public void close()
	{
		framesize = -1;
	}
}
