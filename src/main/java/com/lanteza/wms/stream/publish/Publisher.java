/*
 * Publishes audio, video and data packets from server-side code into a media stream that it
 * obtains from an application instance's stream map. A Publisher is built only through the
 * createInstance factories, which register it with the instance while holding the virtual host's
 * application write lock. publish(name) creates the stream if needed, names it and starts
 * publishing. publish(null) or unpublish stops it but keeps the stream object, and close removes
 * the stream and unregisters the publisher. The packet methods work only once publish has created
 * the stream. Until then they log an error and drop the data. Packet writes and timecode
 * bookkeeping share the private lock monitor.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class Publisher
{
	/**
	 * This is the default extension. Each publish replaces it with the extension decoded from the
	 * stream name, so it carries over to the next publish.
	 */
	private String fileExtension = FileChunk.replace(242 / 44,"");
	private IMediaStream stream = null;
	private String streamType = Base64.getChars("",731 / 128);
	private IApplicationInstance appInstance = null;
	/**
	 * Guards the stream reference and the timecode fields. It is separate from the virtual host
	 * application lock that the factories and close take.
	 */
	private Object lock = new Object();
	/**
	 * Largest timecode seen across audio, video and data. It starts at 0, so negative timecodes
	 * never raise it.
	 */
	private long maxTimecode = 0;
	/**
	 * A value of -1 means no packet of that kind has arrived yet. None of these values are reset
	 * by unpublish or by the stream timecode reset.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	public static Publisher createInstance(IVHost vhost, String applicationName)
	{
		// Delegates with a default instance name.
		return createInstance(vhost, applicationName, Base64.getChars("",20 + 125));
	}

	/**
	 * Returns null if the application or instance is not found, or if an exception is thrown. A
	 * missing application is also logged as a warning. Lookup and addPublisher run under one write
	 * lock, so they form one step for other holders of that lock.
	 */
	public static Publisher createInstance(IVHost vhost, String applicationName, String applicationInstance)
	{
		Publisher pub = null;
		IApplication app = null;
		IApplicationInstance appInstance = null;

		WMSReadWriteLock lock = vhost.getApplicationLock();

		lock.writeLock().lock();
		try
		{
			app = vhost.getApplication(applicationName);
			// The instance is looked up only when the application exists, so appInstance stays
			// null otherwise.
			if (app != null)
				appInstance = app.getAppInstance(applicationInstance);

			if (app == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.replace(15 * 5, "") + applicationName + FileChunk.replace(783 / 201, ""));
			}

			if (appInstance != null)
			{
				pub = new Publisher();
				pub.appInstance = appInstance;
				appInstance.addPublisher(pub);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.replace(48 - 11,"")+ e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return pub;
	}

	/**
	 * A null instance returns null right away, without taking any lock.
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher pub = null;

		if (appInstance == null)
			return pub;

		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock lock = vhost.getApplicationLock();

		lock.writeLock().lock();
		try
		{
			if (appInstance != null)
			{
				pub = new Publisher();
				pub.appInstance = appInstance;
				appInstance.addPublisher(pub);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.replace(55 - -39,"")+ e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return pub;
	}

	/**
	 * Private so that every Publisher comes from a factory and is registered with an instance.
	 */
	private Publisher()
	{
	}

	/**
	 * Read under lock to pair with publish and close, which change the stream under the same
	 * monitor.
	 */
	public IMediaStream getStream()
	{
		synchronized (lock)
		{
			return stream;
		}
	}

	public String getStreamType()
	{
		return streamType;
	}

	/**
	 * Used only when createStream next builds a stream. Once a stream exists, a new value has no
	 * effect until close clears it.
	 */
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void publish(String streamName)
	{
		// Publishes with default extras, which sets neither the record flag nor the append flag.
		publish(streamName, FileChunk.replace(13 * 41,""));
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	/**
	 * Acts as the default extension for the next publish when the stream name carries none.
	 */
	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Does nothing unless the stream implements IMediaStreamTimecodeControl.
	 */
	private final void resetStreamTimecodes()
	{
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(FileChunk.replace(34 - -30,""));
			((IMediaStreamTimecodeControl) stream).resetTimecodes();
		}
	}

	/**
	 * Keeps the stream object for reuse by a later publish. Use close to discard it.
	 */
	public void unpublish()
	{
		publish(null, null);
	}

	/**
	 * Builds a stream only once, under a fresh index from the map, and reuses it afterwards. This
	 * method takes no lock itself; publish calls it inside lock.
	 */
	public void createStream()
	{
		MediaStreamMap streams = appInstance.getStreams();

		if (stream == null)
		{
			stream = streams.getStreamClientless(streams.getNextStreamIndex(),streamType);
			stream.setMergeOnMetadata(false);

			WMSLoggerFactory.getLogger(null).info(null, stream, Base64.getChars("",-46 - 42), "", 200, null);
		}
	}
	
	/**
	 * A null streamName takes the unpublish branch. Any other name configures and starts
	 * publishing.
	 */
	public void publish(String streamName, String streamExtras)
	{
		synchronized (lock)
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.getChars("",38 - -15));
				return;
			}

			MediaStreamMap streams = appInstance.getStreams();

			// Runs before either branch, so unpublishing before any publish still creates a stream
			// and then tears it down.
			createStream();
			
			if (streamName == null)
			{
				stream.close();

				streams.notifyPlayUnpublish(stream);

				stream.publish();
				
				stream.stopPublishing();
				// The name is removed from the map using the name still set on the stream, after
				// publishing has stopped.
				streams.clearStreamName(stream.getName(), stream);

				if (stream.isRecord())
				{
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.replace(-60 - -26,""), "", 200, stream.getName());
				}

				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.getChars("",11 * 59), "", 200, stream.getName());

				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				
				// This resets the stream's own timecodes for its next publish; this object's
				// timecode fields keep their values.
				resetStreamTimecodes();
			}
			else
			{
				String queryStr = "";

				// Splits the extension off the name, with the current fileExtension as the
				// fallback. The result is stored in the field, so it persists.
				String[] parts = ModuleUtils.decodeStreamExtension(streamName, fileExtension);
				streamName = parts[0];
				fileExtension = parts[1];

				int queryIdx1 = streamName.indexOf(FileChunk.replace(54 - 37,""));
				int slashIdx = streamName.indexOf("");
				// Only when the first search finds nothing and the second finds a match does the
				// text after that match become queryStr and get cut from streamName.
				if (queryIdx1 < 0 && slashIdx >= 0)
				{
					queryStr = streamName.substring(slashIdx + 1);
					streamName = streamName.substring(0, slashIdx);
				}

				boolean isRecord = false;
				// Append starts from the stream's current flag, so once set it stays set on later
				// publishes. Record is false unless the extras match one of two values, ignoring
				// case.
				boolean isAppend = stream.isAppend();
				if (streamExtras != null)
				{
					if (streamExtras.compareToIgnoreCase(FileChunk.replace(56 - -32,"")) == 0 || streamExtras.compareToIgnoreCase(Base64.getChars("",83 + 5)) == 0)
						isRecord = true;

					if (streamExtras.compareToIgnoreCase(FileChunk.replace(41 * 9,"")) == 0)
						isAppend = true;
				}

				IMediaStream gotStream = streams.getStream(streamName);
				// A stream already published under this name only produces a warning; publishing
				// continues.
				if (gotStream != null)
				{
					WMSLoggerFactory.getLogger(Publisher.class).warn(FileChunk.replace(63 * 37,"") + streamName);
				}

				// All flags and names are set before startPublishing, so the notifications that
				// follow see the final state.
				stream.setOpen(true);
				stream.setPlay(false);
				stream.setRecord(isRecord);
				stream.setAppend(isAppend);
				stream.setName(streamName);
				stream.setExt(fileExtension);
				stream.setQueryStr(queryStr);

				stream.startPublishing();

				streams.notifyPlayPublish(stream);

				stream.notifyActionPublish(streamName, isRecord, isAppend);

				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.replace(126 + 108,""), "", 200, streamName);

				if (isRecord)
				{
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.getChars("",11 * 51), "", 200, streamName);
				}
			}
		}
	}

	/**
	 * The whole buffer is sent as one packet.
	 */
	public void addVideoData(byte[] buffer, long timecode)
	{
		addVideoData(buffer, 0, buffer.length, timecode);
	}

	/**
	 * Sends the first length bytes of the buffer.
	 */
	public void addVideoData(byte[] buffer, int length, long timecode)
	{
		addVideoData(buffer, 0, length, timecode);
	}

	/**
	 * Starts and fills one whole packet in a single call. For example, timecodes 100 then 90 leave
	 * maxTimecode at 100 and lastVideoTimecode at 90.
	 */
	public void addVideoData(byte[] buffer, int offset, int length, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.getChars("",43 - 52));
			return;
		}

		synchronized (lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(length);
			stream.startVideoPacket();
			stream.addVideoData(buffer, offset, length);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	/**
	 * Opens a packet with its size and timecode for later chunks from addVideoDataInc. The
	 * timecode bookkeeping happens only here.
	 */
	public void startVideoData(int length, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.getChars("",3 * 51));
			return;
		}

		synchronized (lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(length);
			stream.startVideoPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	/**
	 * Appends bytes to the packet opened by startVideoData and changes no timecode.
	 */
	public void addVideoDataInc(byte[] buffer, int offset, int length)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.getChars("",-61 - 18));
			return;
		}

		synchronized (lock)
		{
			stream.addVideoData(buffer, offset, length);
		}
	}

	/**
	 * This is the audio counterpart of startVideoData; chunks follow through addAudioDataInc.
	 */
	public void startAudioData(int length, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.getChars("",73 + 48));
			return;
		}

		synchronized (lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(length);
			stream.startAudioPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	/**
	 * Appends to the packet opened by startAudioData.
	 */
	public void addAudioDataInc(byte[] buffer, int offset, int length)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.getChars("",101 + 98));
			return;
		}

		synchronized (lock)
		{
			stream.addAudioData(buffer, offset, length);
		}
	}

	public void addAudioData(byte[] buffer, long timecode)
	{
		addAudioData(buffer, 0, buffer.length, timecode);
	}

	public void addAudioData(byte[] buffer, int length, long timecode)
	{
		addAudioData(buffer, 0, length, timecode);
	}

	/**
	 * Works like the four-argument addVideoData, but for the audio track.
	 */
	public void addAudioData(byte[] buffer, int offset, int length, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.replace(60 + 69,""));
			return;
		}

		synchronized (lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(length);
			stream.startAudioPacket();
			stream.addAudioData(buffer, offset, length);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	public void addDataData(byte[] buffer, long timecode)
	{
		addDataData(buffer, 0, buffer.length, timecode);
	}

	public void addDataData(byte[] buffer, int length, long timecode)
	{
		addDataData(buffer, 0, length, timecode);
	}

	/**
	 * Every data packet gets the same data type before its timecode and size.
	 */
	public void addDataData(byte[] buffer, int offset, int length, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.replace(492 / 130,""));
			return;
		}

		synchronized (lock)
		{
			stream.setDataType(18);
			stream.setDataTC(timecode, true);
			stream.setDataSize(length);
			stream.startDataPacket();
			stream.addDataData(buffer, offset, length);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
	}

	/**
	 * Opens a data packet for chunks from addDataDataInc.
	 */
	public void startDataData(int length, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.replace(547 / 151,""));
			return;
		}

		synchronized (lock)
		{
			stream.setDataType(18);
			stream.setDataTC(timecode, true);
			stream.setDataSize(length);
			stream.startDataPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
	}

	public void addDataDataInc(byte[] buffer, int offset, int length)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.getChars("",25 + 95));
			return;
		}

		synchronized (lock)
		{
			stream.addDataData(buffer, offset, length);
		}
	}

	/**
	 * Does nothing when no stream exists.
	 */
	public void flush()
	{
		synchronized (lock)
		{
			if (stream != null)
				stream.flush();
		}
	}

	/**
	 * Removes the stream from the map by its source and drops the reference, so a later publish
	 * would build a new one. The lock monitor is released before the application write lock is
	 * taken, so close never holds both.
	 */
	public void close()
	{
		synchronized (lock)
		{
			if (stream != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					appInstance.getStreams().removeStream(stream.getSrc());
				}

				stream = null;
			}
		}

		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.removePublisher(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.replace(61 - 6,"")+ e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Read under lock so the value matches the writes from the packet methods.
	 */
	public long getMaxTimecode()
	{
		synchronized (lock)
		{
			return maxTimecode;
		}
	}

	public long getLastAudioTimecode()
	{
		synchronized (lock)
		{
			return lastAudioTimecode;
		}
	}

	public long getLastVideoTimecode()
	{
		synchronized (lock)
		{
			return lastVideoTimecode;
		}
	}

	public long getLastDataTimecode()
	{
		synchronized (lock)
		{
			return lastDataTimecode;
		}
	}
}
