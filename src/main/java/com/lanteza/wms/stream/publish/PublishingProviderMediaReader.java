/*
 * Publishes a stored media file into a Publisher, pacing output against wall-clock time. The
 * constructor splits the stream name from its extension and builds and opens a reader chosen by
 * that extension. It also allocates the cursor and position buffer that every read reuses. seek()
 * moves the reader and records seekTimecode. Each play() call reads packets up to seekTimecode
 * plus the time since the first call, rebases them to seekTimecode plus timeOffset, sends metadata
 * once, and routes each packet by type. close() releases the reader.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	private String streamName = FileChunk.replace(23 * 49, "");
	private String readerType = Base64.getChars("", 231 / 39);
	private long timeOffset = 0;
	private long playStartTime = -1;
	private Publisher publisher = null;
	/**
	 * Media timecode that maps to output time timeOffset; it is also the base of the pacing window
	 * in play().
	 */
	private long seekTimecode = 0;
	private IMediaReader mediaReader = null;
	private PlaylistCursor playlistCursor = null;
	/**
	 * Reused on every writePackets call so the reader can keep its read state between calls.
	 */
	private long[] positions;
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean metadataPending = true;

	/**
	 * Any failure here is logged and swallowed, leaving the fields at their defaults.
	 */
	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String streamName)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;
		try
		{
			String extension = "";
			// Element 0 is the bare stream name and element 1 its extension, which selects the
			// reader type.
			String[] strData = ModuleUtils.decodeStreamExtension(streamName, FileChunk.replace(59 + 56, ""));
			streamName = strData[0];
			extension = strData[1];

			boolean wildcardInName = streamName.indexOf(FileChunk.replace(15 * 45, "")) >= 0;
			int folderIndex = streamName.indexOf("");
			if (!wildcardInName && folderIndex >= 0)
			{
				@SuppressWarnings("unused")
				String tempStreamName = streamName.substring(folderIndex + 1);
				streamName = streamName.substring(0, folderIndex);
			}
			this.streamName = streamName;
			this.readerType = extension;

			mediaReader = createMediaReader(publisher.getAppInstance());

			playlistCursor = new PlaylistCursor();
			positions = new long[8];

			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.getChars("", -56 - -62) + e.toString());
		}
	}

	/**
	 * The lowercased extension picks the reader from the virtual host's reader list. A found
	 * reader is initialised and opened on the application's storage path; otherwise null is
	 * returned.
	 */
	private final IMediaReader createMediaReader(IApplicationInstance appInstance)
	{
		String extension = readerType.toLowerCase();
		IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), extension);
		if (mediaReader != null)
		{
			String filePath = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, publisher.getStream(), readerType, filePath, streamName);
			mediaReader.open(filePath, streamName);
		}
		return mediaReader;
	}

	@Override
	public boolean seek(long timecode)
	{
		// Delegates with seek mode 3.
		return seek(timecode, 3);
	}

	/**
	 * Returns false when the reader is closed or produced no seek result; otherwise it repositions
	 * the reader and records the reached timecode.
	 */
	public boolean seek(long timecode, int seekMode)
	{
		boolean result = false;
		if (mediaReader.isOpen())
		{
			PlaylistSeekResult seekResult = mediaReader.seek(timecode, seekMode);
			if (seekResult != null)
			{
				long resultTimecode = 0L;

				switch (1)
				{

					case 1:
						// Prefer the video position when the seek produced a valid one
						if (seekResult.getVideoStreamPos() != null ? seekResult.getVideoStreamPos().isValid() : false)
						{
							resultTimecode = seekResult.getResultVideoTimecode();
							mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
						}
						else
						{
							resultTimecode = seekResult.getResultTimecode();
							mediaReader.setStreamPosition(seekResult.getStreamPos());
						}
						break;
					case 3:
						resultTimecode = seekResult.getResultTimecode();
						mediaReader.setStreamPosition(seekResult.getStreamPos());
						break;
					case 4:
						resultTimecode = seekResult.getResultTimecode();
						mediaReader.setStreamPosition(seekResult.getStreamPos());
						break;
				}

				// Later play() calls drop packets before this timecode and measure the pacing
				// window from it.
				seekTimecode = resultTimecode;
				result = true;
			}
		}

		return result;
	}

	/**
	 * Returns false when the reader is not open, reports its end, or passes duration. Exceptions
	 * are logged and the current playing value is returned.
	 */
	public boolean play(Publisher publisher)
	{
		boolean playing = true;

		if (playStartTime == -1)
			playStartTime = System.currentTimeMillis();

		try
		{
			long timeRunning = System.currentTimeMillis() - playStartTime;
			// Example: seekTimecode 10000 and 2500 ms since the first call give 12500, so the
			// reader only returns packets up to that timecode and output keeps pace with real
			// time.
			long maxTimecode = seekTimecode + timeRunning;

			if (mediaReader.isOpen())
			{
				PlaylistWriteControl writeControl = playlistCursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();
				writeControl.setMaxTC(maxTimecode);

				List<AMFPacket> tempList = (new ArrayList<AMFPacket>());
				mediaReader.writePackets(tempList, playlistCursor, writeControl, writeResults, positions, null);
				// Packets already read in this call are still sent even when the reader reports
				// its end.
				playing = !writeResults.isHitEnd();

				for (AMFPacket packet : tempList)
				{
					// Example: with seekTimecode 10000, a packet at 9960 is skipped and one at
					// 10040 goes out at 40 plus timeOffset.
					long timecode = packet.getAbsTimecode() - seekTimecode;
					if (timecode < 0)
						continue;

					// Duration is checked before timeOffset is added; the break also drops the
					// rest of this batch.
					if (duration > 0 && timecode > duration)
					{
						playing = false;
						break;
					}

					timecode = timecode + timeOffset;

					if (metadataPending)
					{
						if (sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> metaDataList = mediaReader.getMetadata();
								for (ByteBuffer byteBuffer : metaDataList)
								{
									byte[] metaData = byteBuffer.array();
									if (metaData == null)
										continue;

									if (debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.replace(70 + 22, "") + timecode);
									publisher.addDataData(metaData, metaData.length, timecode);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.replace(17 * 49, "") + e.toString());
								e.printStackTrace();
							}
						}

						// Cleared even when sending is off or fails, so metadata goes out at most
						// once.
						metadataPending = false;
					}

					switch (packet.getType())
					{
						case 9:
						{
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.getChars("", 113 + 40) + (FLVUtils.isVideoKeyFrame(packet) ? "" : "") + "" + timecode);
							publisher.addVideoData(packet.getData(), packet.getSize(), timecode);
							break;
						}
						case 8:
						{
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.replace(93 + 36, "") + timecode);
							publisher.addAudioData(packet.getData(), packet.getSize(), timecode);
							break;
						}
						case 18:
						case 15:
						{
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.replace(34 + 120, "") + timecode);
							publisher.addDataData(packet.getData(), packet.getSize(), timecode);
							break;
						}
					}
				}
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.replace(55 * 63, "") + e.toString());
			e.printStackTrace();
		}

		return playing;
	}

	@Override
	public void close()
	{
		try
		{
			// Failures while closing are logged, not thrown.
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.replace(41 * 45, "") + e.toString());
		}
	}

	@Override
	public long getDuration()
	{
		return duration;
	}

	@Override
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	@Override
	public void setRealTimeStartTime(long realTimeStart)
	{
		// Replaces the pacing start, which shifts the window computed by play().
		playStartTime = realTimeStart;
	}
}
