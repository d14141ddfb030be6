package com.lanteza.wms.rtp.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

// an RTP stream of one session whose media stream records the FLV packets written to it
public class RTPTestStream extends RTPStream
{
	/**
	 * One FLV packet as written: type 8 is audio and 9 is video. Timecode and size are taken when
	 * the packet starts, and data is appended after.
	 */
	public static class Frame
	{
		public int type = 0;
		public long timecode = 0;
		public int size = 0;
		public ByteArrayOutputStream data = new ByteArrayOutputStream();

		public byte[] bytes()
		{
			return data.toByteArray();
		}
	}

	public static class RecordingMediaStream extends MediaStream
	{
		public List<Frame> frames = new ArrayList<Frame>();

		private Frame start(int type, long timecode, int size)
		{
			Frame frame = new Frame();
			frame.type = type;
			frame.timecode = timecode;
			frame.size = size;
			frames.add(frame);
			return frame;
		}

		private void add(int type, byte[] data, int offset, int size)
		{
			// Data goes to the newest frame of its type. If no frame of that type has started, the
			// data is dropped.
			for (int i = frames.size() - 1; i >= 0; i--)
			{
				if (frames.get(i).type == type)
				{
					frames.get(i).data.write(data, offset, size);
					return;
				}
			}
		}

		public void startAudioPacket()
		{
			start(8, getAudioTC(), getAudioSize());
		}

		public void startVideoPacket()
		{
			start(9, getVideoTC(), getVideoSize());
		}

		public void addAudioData(byte[] data, int offset, int size)
		{
			add(8, data, offset, size);
		}

		public void addVideoData(byte[] data, int offset, int size)
		{
			add(9, data, offset, size);
		}

		public void addDataData(byte[] data, int offset, int size)
		{
		}

		public int getAudioMissing()
		{
			return 0;
		}

		public int getVideoMissing()
		{
			return 0;
		}

		public int getDataMissing()
		{
			return 0;
		}
	}

	public RecordingMediaStream mediaStream = new RecordingMediaStream();
	public RTPSession rtpSession = new RTPSession("1");

	public RTPTestStream(RTPContext rtpContext)
	{
		super(rtpContext, "1");
		rtpSession.addRTSPStream(this);
		setAVSyncMethod(AVSYNCMETHODS_RTPTIMECODE);
	}

	@Override
	public IMediaStream getStream()
	{
		return mediaStream;
	}

	// an application instance that only answers its (empty) RTP properties
	public static IApplicationInstance appInstance()
	{
		final WMSProperties rtpProperties = new WMSProperties();
		// Every other method answers null. A call to a method with a primitive return type would
		// therefore throw NullPointerException from the proxy.
		return (IApplicationInstance)Proxy.newProxyInstance(RTPTestStream.class.getClassLoader(), new Class<?>[]{IApplicationInstance.class},
			(proxy, method, args) -> method.getName().equals("getRTPProperties") ? rtpProperties : null);
	}

	// an RTP packet (RFC 3550 fixed header, no CSRC) of source 0x11223344
	public static byte[] rtp(int seq, long timestamp, boolean marker, byte[] payload)
	{
		byte[] packet = new byte[12 + payload.length];
		packet[0] = (byte)0x80;
		// Marker is the top bit of byte 1, and 96 is a dynamic payload type.
		packet[1] = (byte)((marker ? 0x80 : 0) | 96);
		// The byte casts keep only the low 16 bits of seq and the low 32 bits of timestamp.
		packet[2] = (byte)(seq >> 8);
		packet[3] = (byte)seq;
		for (int i = 0; i < 4; i++)
		{
			packet[4 + i] = (byte)(timestamp >> (24 - 8 * i));
			packet[8 + i] = (byte)(0x11223344 >> (24 - 8 * i));
		}
		System.arraycopy(payload, 0, packet, 12, payload.length);
		return packet;
	}

	// an RTSP publishing track: RTPTrack.setup creates its depacketizer from the context's list
	public void setupPublish(RTPTrack track, String dePacketizerClass)
	{
		setMode(MODE_PUBLISH);
		setRTSP(true);
		// The list entry and the track's depacketizer name share the track id, so setup finds this
		// entry. The tests that call this pass a non-null RTPContext.
		getRTPContext().getDePacketizerList().put(track.getTrackId(), new RTPDePacketizerItem(track.getTrackId(), dePacketizerClass));
		track.setRTPDePacketizerName(track.getTrackId());
		track.setup(new RTPRequestStatus(), null);
	}

	public RTPTrack addTestTrack(String trackId, int trackType, int timescale)
	{
		RTPTrack track = new RTPTrack(trackId);
		addTrack(track);
		track.setTrackType(trackType);
		track.setTimescale(timescale);
		return track;
	}
}
