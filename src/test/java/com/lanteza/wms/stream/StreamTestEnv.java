package com.lanteza.wms.stream;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.List;

/**
 * A vhost, application instance and stream map built as the server builds them (config loading left out),
 * with an optional handler thread pool that close() stops.
 */
public class StreamTestEnv
{
	/**
	 * getHandlerThreadPool answers null unless the env was built with handlerThreads > 0.
	 */
	public static class TestVHost extends VHost
	{
		ThreadPool handlerPool = null;

		public TestVHost(String name)
		{
			super(name);
		}

		@Override
		public ThreadPool getHandlerThreadPool()
		{
			return handlerPool;
		}
	}

	/**
	 * A publish-side stream: what is added to it becomes its play packets, as a live stream's would.
	 */
	public static class PacketStream extends MediaStream
	{
		public List<AMFPacket> packets = new ArrayList<AMFPacket>();
		private long seq = 0;

		public AMFPacket add(int type, long timecode, int... values)
		{
			byte[] data = new byte[values.length];
			for (int i = 0; i < values.length; i++)
				data[i] = (byte)values[i];
			return addBytes(type, timecode, data);
		}

		public synchronized AMFPacket addBytes(int type, long timecode, byte[] data)
		{
			// Tagged with this stream's src. The packet size equals the data length.
			AMFPacket packet = new AMFPacket(type, src, data.length);
			packet.addData(data, 0, data.length);
			packet.setAbsTimecode(timecode);
			packet.setTimecode(timecode);
			// Pre-increment, so the first packet has seq 1.
			packet.setSeq(++seq);
			packets.add(packet);
			return packet;
		}

		public void addAudioData(byte[] data, int offset, int size)
		{
			// Copied so later changes to the caller's buffer do not reach stored packets.
			addBytes(8, getAudioTC(), copy(data, offset, size));
		}

		public void addVideoData(byte[] data, int offset, int size)
		{
			addBytes(9, getVideoTC(), copy(data, offset, size));
		}

		public void addDataData(byte[] data, int offset, int size)
		{
			addBytes(getDataType(), getDataTC(), copy(data, offset, size));
		}

		private static byte[] copy(byte[] data, int offset, int size)
		{
			byte[] ret = new byte[size];
			System.arraycopy(data, offset, ret, 0, size);
			return ret;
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

		@Override
		public synchronized List<AMFPacket> getPlayPackets()
		{
			// Returns a copy, so callers can iterate without the lock while adds continue.
			return new ArrayList<AMFPacket>(packets);
		}

		@Override
		public synchronized AMFPacket getLastKeyFrame()
		{
			// Scans from the newest packet, so the latest key frame wins. Answers null when there
			// is none.
			for (int i = packets.size() - 1; i >= 0; i--)
				if (FLVUtils.isVideoKeyFrame(packets.get(i)))
					return packets.get(i);
			return null;
		}

		@Override
		public synchronized AMFPacket getLastPacket()
		{
			return packets.isEmpty() ? null : packets.get(packets.size() - 1);
		}
	}

	public final TestVHost vhost;
	public final Application application;
	public final IApplicationInstance appInstance;
	public final MediaStreamMap streams;

	public StreamTestEnv()
	{
		this(0);
	}

	public StreamTestEnv(int handlerThreads)
	{
		vhost = new TestVHost("_defaultVHost_");
		if (handlerThreads > 0)
		{
			// Threads run until close() terminates the pool, so tests built with threads must call
			// close.
			vhost.handlerPool = new ThreadPool(vhost, "streams-test-");
			vhost.handlerPool.init(handlerThreads);
		}
		application = new Application("live", vhost);
		appInstance = application.getAppInstance("_definst_");
		streams = appInstance.getStreams();
	}

	public StreamItem addStreamType(String name, Class<?> baseClass, Class<?> playClass)
	{
		// A null play class is stored as a null class name.
		StreamItem item = new StreamItem(name, baseClass.getName(), playClass == null ? null : playClass.getName());
		vhost.getStreamTypes().getStreamDefs().put(name, item);
		return item;
	}

	public void close()
	{
		if (vhost.handlerPool != null)
			vhost.handlerPool.terminate();
	}
}
