package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.StreamTestEnv;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.RecordingPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamRunnersTest
{
	/**
	 * One handler thread, so every runner gets a pool.
	 */
	private StreamTestEnv env = new StreamTestEnv(1);
	private MediaStreamDisconnected stream = new MediaStreamDisconnected();

	public LiveStreamRunnersTest()
	{
		stream.init(env.streams, 1, null);
		stream.setName("cam1");
	}

	@After
	public void tearDown()
	{
		env.close();
	}

	private static AMFPacket packet(long timecode)
	{
		AMFPacket packet = new AMFPacket(9, 1, 0);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	/**
	 * Records each method name, with ":timecode" appended when the second argument is a packet.
	 * Throws after recording when the call equals failOn. Boolean returns answer false.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T recorder(Class<T> type, final List<String> calls, final String failOn)
	{
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
			String call = method.getName();
			if (args != null && args.length > 1 && args[1] instanceof AMFPacket)
				call += ":" + ((AMFPacket)args[1]).getAbsTimecode();
			// Locked and notified so a test thread can wait for calls made on the pool thread.
			synchronized (calls)
			{
				calls.add(call);
				calls.notifyAll();
			}
			if (call.equals(failOn))
				throw new IllegalStateException(call);
			return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
		});
	}

	@Test
	public void packetizerIsCreatedAndStartedOnTheFirstPacket() throws Exception
	{
		env.vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("rec", new LiveStreamPacketizerItem("rec", RecordingPacketizer.class.getName()));
		Map<String, Object> names = new LinkedHashMap<String, Object>();
		names.put("rec", null);
		// "undefined" has no definition and is skipped without stopping "rec".
		names.put("undefined", null);
		LiveStreamPacketizerRunner runner = new LiveStreamPacketizerRunner(stream, env.vhost.getHandlerThreadPool());
		runner.setLiveStreamPacketizers(names);

		Assert.assertNull(env.streams.getLiveStreamPacketizer("cam1", "rec", false));
		// The packetizer is created and started lazily, on the first packet.
		runner.handlePacket(packet(10));
		RecordingPacketizer packetizer = (RecordingPacketizer)env.streams.getLiveStreamPacketizer("cam1", "rec", false);
		Assert.assertNotNull(packetizer);
		runner.handlePacket(packet(20));
		runner.resetTimecodes();

		// Events arrive on the pool thread, so they are awaited rather than read at once.
		Assert.assertEquals(Arrays.asList("start:cam1", "packet:10", "packet:20", "reset:cam1"), packetizer.awaitEvents(4));

		// Once removed, the next packet creates a new packetizer. The old one gets no more events.
		env.streams.removeLiveStreamPacketizer("cam1", "rec");
		runner.handlePacket(packet(30));
		RecordingPacketizer next = (RecordingPacketizer)env.streams.getLiveStreamPacketizer("cam1", "rec", false);
		Assert.assertNotSame(packetizer, next);
		Assert.assertEquals(Arrays.asList("start:cam1", "packet:30"), next.awaitEvents(2));
		Assert.assertEquals(4, packetizer.events.size());
	}

	@Test
	public void dvrRecordersAreStartedOnceThenFedEachPacket()
	{
		List<String> a = new ArrayList<String>();
		List<String> b = new ArrayList<String>();
		Map<String, Object> recorders = new LinkedHashMap<String, Object>();
		// a throws on startStream, so packet 1 is lost for it. It is not restarted and gets packet
		// 2 onward.
		recorders.put("a", recorder(ILiveStreamDvrRecorder.class, a, "startStream"));
		recorders.put("b", recorder(ILiveStreamDvrRecorder.class, b, null));
		recorders.put("none", null);
		LiveStreamDvrRunner runner = new LiveStreamDvrRunner(stream, env.vhost.getHandlerThreadPool());
		runner.setLiveStreamDvrs(recorders);

		runner.handlePacket(packet(1));
		runner.handlePacket(packet(2));
		runner.resetTimecodes();

		// Checked without waiting: these calls are expected to be made before handlePacket
		// returns.
		Assert.assertEquals(Arrays.asList("startStream", "handlePacket:1", "handlePacket:2", "resetStream"), b);
		Assert.assertEquals(Arrays.asList("startStream", "handlePacket:2", "resetStream"), a);

		// Setting the map again starts b afresh, so startStream repeats before packet 3.
		runner.setLiveStreamDvrs(Collections.singletonMap("b", recorders.get("b")));
		runner.handlePacket(packet(3));
		Assert.assertEquals(Arrays.asList("startStream", "handlePacket:3"), b.subList(4, 6));
	}

	@Test
	public void transcodersAllGetEachPacketAndShutDownOnThePool() throws Exception
	{
		List<String> a = new ArrayList<String>();
		List<String> b = new ArrayList<String>();
		Map<String, Object> transcoders = new LinkedHashMap<String, Object>();
		// a throws on packet 1, yet it still receives every later call, matching b.
		transcoders.put("a", recorder(ILiveStreamTranscoder.class, a, "handlePacket:1"));
		transcoders.put("b", recorder(ILiveStreamTranscoder.class, b, null));
		LiveStreamTranscoderRunner runner = new LiveStreamTranscoderRunner(stream, env.vhost.getHandlerThreadPool());
		runner.setLiveStreamTranscoders(transcoders);

		runner.handlePacket(packet(1));
		runner.handleOnMetadata(packet(2), 2, false);
		runner.resetTimecodes();
		runner.close();
		runner.shutdown();
		// Comes after shutdown and must reach neither transcoder.
		runner.handlePacket(packet(3));

		// Transcoders run on the pool thread. The wait allows up to 5 seconds for b's five calls.
		synchronized (b)
		{
			long end = System.currentTimeMillis() + 5000;
			while (b.size() < 5 && System.currentTimeMillis() < end)
				b.wait(50);
		}
		Assert.assertEquals(Arrays.asList("handlePacket:1", "handleOnMetadata:2", "resetStream", "close", "shutdown"), b);
		Assert.assertEquals(b, a);
	}
}
