// Stand-in for the MP3HeaderData of the jlayer variant the code was written against: the fields of one
// decoded MPEG audio frame header (as in jlayer's Header), filled by MP3BufferedDecoder and MP3Bitstream.
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	public int headerstring = 0;
	public int h_version = 0;
	public int h_layer = 0;
	public int h_protection_bit = 0;
	public int h_bitrate_index = 0;
	public int h_padding_bit = 0;
	public int h_sample_frequency = 0;
	public int h_mode = 0;
	public int h_mode_extension = 0;
	public int framesize = 0;
	public boolean h_vbr = false;
	public int h_vbr_frames = 0;
	public int h_vbr_bytes = 0;

	public int frequency()
	{
		return MP3BufferedDecoder.frequency(this);
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(this);
	}

	public int layer()
	{
		return h_layer;
	}

	public int mode()
	{
		return h_mode;
	}

	public boolean vbr()
	{
		return h_vbr;
	}

	public int bitrate_instant()
	{
		return MP3BufferedDecoder.bitrate(this);
	}

	// average bit rate of a VBR stream (from its Xing/VBRI header), else the frame's bit rate
	public int bitrate()
	{
		if (h_vbr && h_vbr_frames > 0 && frequency() > 0)
			return (int)((h_vbr_bytes * 8L * frequency()) / ((long)h_vbr_frames * samples_per_frame()));
		return bitrate_instant();
	}

	public int max_number_of_frames(int streamsize)
	{
		if (h_vbr)
			return h_vbr_frames;
		int size = framesize + 4 - h_padding_bit;
		return size == 0 ? 0 : streamsize / size;
	}

	public void getSyncHeader(byte[] out)
	{
		for (int i = 0; i < 4; i++)
			out[i] = (byte)(headerstring >>> (24 - 8 * i));
	}
}
