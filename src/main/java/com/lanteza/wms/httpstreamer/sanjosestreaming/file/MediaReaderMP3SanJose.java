/*
 * Serves a stored MP3 file as timed chunks for the San Jose HTTP streamer, built on the inherited
 * MP3 reader. indexFile splits the requested play range into fixed-length index entries and
 * records metadata, duration, bitrate and file size on the index item and the HTTP session.
 * fillChunk later fills one entry: it seeks only when the reader is not already near the entry's
 * start, then appends MP3 frames until the entry's stop timecode. Both methods run under the
 * inherited lock and share the reader position held in currentSample. loadProperties runs once, on
 * the first indexFile call.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends com.lanteza.wms.mediareader.mp3.MediaReaderMP3 implements IMediaReaderSanJose
{
	private int minIndexBlock = 500;
	/**
	 * Length of each index entry in milliseconds; fillChunk also uses half of it as the tolerance
	 * before it seeks.
	 */
	private int indexBlockDuration = 10000;

	/**
	 * Cleared after the first load, even when no application context is found, so later calls keep
	 * the values already in the fields.
	 */
	private boolean needsProperties = true;

	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		// Each value is read first from the application context properties and then from the
		// instance's HTTP streamer properties. Each read passes the current value as its default,
		// so a value in the second set wins over the first.
		if (needsProperties)
		{
			IHTTPStreamerApplicationContext ctx = indexItem.getIndex().getApplicationContext();
			if (ctx != null)
			{
				WMSProperties props = ctx.getProperties();
				WMSProperties props2 = ctx.getAppInstance().getHTTPStreamerProperties();

				minIndexBlock = props.getPropertyInt(FileChunk.replace(90 - 3, ""), minIndexBlock);
				minIndexBlock = props2.getPropertyInt(Base64.getChars("", -30 - 4), minIndexBlock);

				indexBlockDuration = props.getPropertyInt(FileChunk.replace(-48 - 36, ""), indexBlockDuration);
				indexBlockDuration = props2.getPropertyInt(FileChunk.replace(104 + 63, ""), indexBlockDuration);
			}

			needsProperties = false;
		}
	}

	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadProperties(indexItem);

		synchronized (lock)
		{
			try
			{
				String metaDataStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String mimeType = FileChunk.replace(31 * 37, "");
				if (metaDataStr != null)
					indexItem.setMetaData(metaDataStr);

				indexItem.setDuration(duration);
				indexItem.setMimeType(mimeType);

				if (streamSize > 0 && duration > 0)
					indexItem.setCalculatedBitrate((int) (streamSize * 8000L /duration));

				long startTC = 0;
				long playDuration = duration;

				if (indexItem.getPlayStart() > 0)
					startTC = indexItem.getPlayStart();

				// From here playDuration is the end timecode, not a length. Example: duration
				// 60,000, playStart 5,000 and playDuration 20,000 give an end of min(60,000,
				// 25,000) = 25,000.
				if (indexItem.getPlayDuration() > 0)
					playDuration = Math.min(playDuration, indexItem.getPlayStart() + indexItem.getPlayDuration());

				// split the play range into blocks of indexBlockDuration milliseconds
				int idx = 0;
				do
				{
					long nBlock = indexBlockDuration;
					// The last entry is cut to fit the range. Example: with an end of 25,000 the
					// entries are 0–10,000, 10,000–20,000 and 20,000–25,000.
					if (startTC + nBlock > playDuration)
						nBlock = playDuration - startTC;

					// A start at or past the end, such as playStart beyond the file's duration,
					// adds no entries.
					if (nBlock <= 0)
						break;

					HTTPStreamerSanJoseIndexItemH264 newIndexItem = new HTTPStreamerSanJoseIndexItemH264();

					idx++;

					newIndexItem.setIndex(idx);
					newIndexItem.setStartTimecode(startTC);
					newIndexItem.setStopTimecode(startTC + nBlock);
					// The entries carry no video sample range, so both sample fields are set to
					// -1.
					newIndexItem.setStartVideoSample(-1);
					newIndexItem.setLastVideoSample(-1);

					indexItem.addIndexItem(newIndexItem);

					startTC += nBlock;

				} while (startTC < playDuration);

				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();

				if (httpSession != null)
				{
					// The file info gets the duration in seconds, so 90,500 ms becomes 90.5.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, (double) duration / 1000.0);
					httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				// Entries added before a failure stay on the index item.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.replace(307 / 99, "") + e.toString());
			}
		}
	}

	public void fillChunk(HTTPStreamerSanJoseIndexItem indexList, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized (lock)
		{
			try
			{
				long startTC = indexItem.getStartTimecode();
				long stopTC = indexItem.getStopTimecode();

				chunk.setStartTimecode(startTC);
				chunk.setDuration(stopTC - startTC);
				chunk.setStreamMode(2);

				// A seek happens only when the current frame lies before the entry start or at
				// least half an entry past it, so sequential requests read on without seeking.
				// Example: with 10,000 ms entries and a start of 20,000, a position of 20,000
				// reads on, while 26,000 seeks back. If seek returns null, reading continues from
				// the current position.
				long sampleTC = sample2TC(currentSample);

				if (sampleTC < startTC || sampleTC >= startTC + indexBlockDuration / 2)
				{
					PlaylistSeekResult result = seek(startTC, 3);
					if (result != null)
					{
						setStreamPosition(result.getStreamPos());
						sampleTC = sample2TC(currentSample);
					}
				}

				do
				{
					if ((h = bitstream.readFrame()) == null)
						break;

					// A frame with no length ends the chunk. The error is logged only once per
					// reader.
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars("", 41 + 10) + bitstream.framesize + Base64.getChars("", 1068 / 206));
							bitrateErrorSent = true;
						}
						break;
					}

					if (bitstream.framesize + 5 > 0)
					{
						// Each buffer is one packet-header byte, then the frame's sync header,
						// then the frame bytes.
						byte[] buf = new byte[1 + syncHeader.length + bitstream.framesize];
						int pos = 0;

						h.getSyncHeader(syncHeader);

						buf[pos++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, buf, pos, syncHeader.length);
						pos += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, buf, pos, bitstream.framesize);
						pos += bitstream.framesize;

						// Type 8 is the RTMP audio message type. Each frame is stamped with its
						// own timecode.
						chunk.addRTMPHeader(8, buf.length, sampleTC);
						chunk.addBlock(buf, 0, buf.length);
						chunk.addRTMPFooter(buf.length);
					}

					bitstream.closeFrame();

					// A frame that starts before stopTC is included whole, even if it ends after
					// stopTC.
					currentSample += samplesPerFrame;
					sampleTC = sample2TC(currentSample);

				} while (sampleTC < stopTC);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.replace(-11 - 62, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
}
