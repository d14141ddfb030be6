// Stand-in for the MP3BufferedDecoder of the jlayer variant the code was written against: MPEG audio frame
// header sync and decoding on byte buffers, using the served jlayer Header's frequency and bit rate tables.
package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

public class MP3BufferedDecoder
{
	// the 32 bit header word of 4 header bytes, 0 if they don't hold a valid frame sync
	public static int syncHeader(byte syncmode, byte[] header, MP3HeaderData data)
	{
		int headerstring = ((header[0] & 0xff) << 24) | ((header[1] & 0xff) << 16) | ((header[2] & 0xff) << 8) | (header[3] & 0xff);
		boolean sync = (headerstring & 0xffe00000) == 0xffe00000
			&& ((headerstring >>> 19) & 3) != 1
			&& ((headerstring >>> 17) & 3) != 0
			&& ((headerstring >>> 10) & 3) != 3;
		return sync ? headerstring : 0;
	}

	public static void decodeHeader(int headerstring, int syncmode, MP3HeaderData data)
	{
		data.headerstring = headerstring;
		data.h_version = ((headerstring >>> 19) & 1);
		if (((headerstring >>> 20) & 1) == 0)
			data.h_version = Header.MPEG25_LSF;
		data.h_sample_frequency = (headerstring >>> 10) & 3;
		data.h_layer = 4 - ((headerstring >>> 17) & 3);
		data.h_protection_bit = (headerstring >>> 16) & 1;
		data.h_bitrate_index = (headerstring >>> 12) & 0xf;
		data.h_padding_bit = (headerstring >>> 9) & 1;
		data.h_mode = (headerstring >>> 6) & 3;
		data.h_mode_extension = (headerstring >>> 4) & 3;
		data.h_vbr = false;
		data.framesize = calculateFrameSize(data);
	}

	public static int frequency(MP3HeaderData data)
	{
		return Header.frequencies[data.h_version][data.h_sample_frequency];
	}

	public static int bitrate(MP3HeaderData data)
	{
		return Header.bitrates[data.h_version][data.h_layer - 1][data.h_bitrate_index];
	}

	public static int samples_per_frame(MP3HeaderData data)
	{
		if (data.h_layer == 1)
			return 384;
		return data.h_layer == 3 && data.h_version != Header.MPEG1 ? 576 : 1152;
	}

	// frame size in bytes without the 4 header bytes
	public static int calculateFrameSize(MP3HeaderData data)
	{
		int frequency = frequency(data);
		int size;
		if (data.h_layer == 1)
			size = ((12 * bitrate(data)) / frequency + data.h_padding_bit) << 2;
		else
			size = (samples_per_frame(data) / 8 * bitrate(data)) / frequency + data.h_padding_bit;
		return size - 4;
	}
}
