package com.lanteza.wms.stream.rtp;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.live.NullLivePlayer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a stream to an RTP session: takes the packets of the live stream or of the session's media reader
 * (paced to real time) and hands them to the packetizers of the session's tracks.
 */
public class RTPPlayer extends NullLivePlayer
{
	/**
	 * How far, in milliseconds of timecode, VOD reading may run ahead of wall-clock time since
	 * throttling started.
	 */
	public static final int VODLEADTIME = 1000;

	private long lastSeq = -1;
	private long vodBaseTS = 0;
	/**
	 * Set to -1 until throttling starts, and again after reset; getVODPackets then re-bases on the
	 * stream's VOD start timecode.
	 */
	private long vodBaseTime = -1;
	private PlaylistCursor vodCursor = new PlaylistCursor();
	private long[] vodStats = new long[8];

	public int getNextVideoSequence()
	{
		return getNextSequence(stream.getRTPStream().getVideoTrack());
	}

	public int getNextAudioSequence()
	{
		return getNextSequence(stream.getRTPStream().getAudioTrack());
	}

	/**
	 * Returns 1 when the track or its packetizer is absent, so callers always get a usable
	 * sequence number.
	 */
	private int getNextSequence(RTPTrack track)
	{
		if (track == null || track.getRTPPacketizer() == null)
			return 1;
		return track.getRTPPacketizer().getNextSequence();
	}

	public void resetVODThrottling(long baseTS)
	{
		synchronized (lock)
		{
			vodBaseTS = baseTS;
			vodBaseTime = System.currentTimeMillis();
		}
	}

	/**
	 * Reads up to duration ms past the VOD start without moving the reader. The position is saved
	 * and restored, and a fresh cursor and stats array keep vodCursor and vodStats untouched.
	 * Returns an empty list when there is no reader.
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int duration)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		IMediaReader reader = rtpStream.getMediaReader();
		if (reader == null)
			return packets;
		synchronized (lock)
		{
			IMediaReaderStreamPosition position = reader.getStreamPosition();
			PlaylistCursor cursor = new PlaylistCursor();
			cursor.getWriteControl().setMaxTC(rtpStream.getVODStartTimeTC() + duration);
			reader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[8], null);
			reader.setStreamPosition(position);
		}
		return packets;
	}

	public boolean play()
	{
		return stream != null && stream.isOpen() && stream.isPlaying();
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		RTPStream rtpStream = stream.getRTPStream();
		if (rtpStream == null)
			return 0;

		List<AMFPacket> packets = rtpStream.isLive() ? getLivePackets() : getVODPackets(rtpStream);
		int len = 0;
		for (AMFPacket packet : packets)
		{
			RTPTrack track = null;
			// Type 8 goes to the audio track, 9 to the video track, anything else to the stream
			// track. Packets whose track or packetizer is missing are dropped and add nothing to
			// len.
			if (packet.getType() == 8)
				track = rtpStream.getAudioTrack();
			else if (packet.getType() == 9)
				track = rtpStream.getVideoTrack();
			else
				track = rtpStream.getStreamTrack();
			if (track != null && track.getRTPPacketizer() != null)
				len += track.getRTPPacketizer().handleAMFPacket(out, stream, track, packet, packet.getAbsTimecode());
		}
		return len;
	}

	private List<AMFPacket> getLivePackets()
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		IMediaStream source = stream.getStreams().getStream(stream.getName());
		if (source == null)
			return ret;

		List<AMFPacket> packets = source.getPlayPackets();
		synchronized (lock)
		{
			int start = 0;
			// On the first call, or after reset, start at the latest video key frame so the
			// receiver can decode from its first packet. With no key frame in the list, start at
			// 0.
			if (lastSeq < 0)
			{
				for (int i = packets.size() - 1; i >= 0; i--)
				{
					if (FLVUtils.isVideoKeyFrame(packets.get(i)))
					{
						start = i;
						break;
					}
				}
			}
			for (int i = start; i < packets.size(); i++)
			{
				AMFPacket packet = packets.get(i);
				// Packets at or below lastSeq were handed out on an earlier call.
				if (packet.getSeq() <= lastSeq)
					continue;
				ret.add(packet);
				lastSeq = packet.getSeq();
			}
		}
		return ret;
	}

	private List<AMFPacket> getVODPackets(RTPStream rtpStream)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		IMediaReader reader = rtpStream.getMediaReader();
		if (reader == null)
			return packets;
		synchronized (lock)
		{
			long now = System.currentTimeMillis();
			if (vodBaseTime < 0)
				resetVODThrottling(rtpStream.getVODStartTimeTC());
			// Example: base timecode 10000, 3000 ms since reset, plus 1000 lead gives maxTC 14000.
			long maxTC = vodBaseTS + (now - vodBaseTime) + VODLEADTIME;
			long playLen = rtpStream.getVODPlayLen();
			// A positive play length caps reading at start plus length; zero or less leaves it
			// uncapped.
			if (playLen > 0)
				maxTC = Math.min(maxTC, rtpStream.getVODStartTimeTC() + playLen);
			// Returns empty when the cap has not moved past the last timecode already sent.
			if (maxTC <= rtpStream.getVODLastTimeTC())
				return packets;

			vodCursor.getWriteControl().setMaxTC(maxTC);
			reader.writePackets(packets, vodCursor, vodCursor.getWriteControl(), vodCursor.getWriteResults(), vodStats, null);
			if (!packets.isEmpty())
				rtpStream.setVODLastTimeTC(packets.get(packets.size() - 1).getAbsTimecode());
		}
		return packets;
	}

	/**
	 * Clears the live and VOD positions, so the next play call restarts live output from the
	 * latest key frame and VOD throttling from the start timecode.
	 */
	public void reset(boolean reseq)
	{
		synchronized (lock)
		{
			lastSeq = -1;
			vodBaseTime = -1;
			vodCursor.reset();
		}
	}

	public void resetNoLookup()
	{
		reset(false);
	}
}
