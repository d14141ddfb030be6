package com.lanteza.wms.mediawriter.h264.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

// one track of an MP4 file being written: its media is written straight to the file, its sample tables are built here
public class QTWriterContextTrack
{
	/**
	 * Values matched by QTWriterContext.getTrack to find or create a track.
	 */
	public static final int TRACKTYPE_VIDEO = 0;
	public static final int TRACKTYPE_AUDIO = 1;
	public static final int TRACKTYPE_DATA = 2;

	private QTWriterContext context = null;
	private int trackType = -1;
	private int sampleType = -1;
	private long timescale = 0;
	private int width = 0;
	private int height = 0;
	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();
	private QTWriterTmpItem trakAtomTmpItem = null;

	private QTWriterContextTrackSTTS stts = new QTWriterContextTrackSTTS(this);
	private QTWriterContextTrackSTSC stsc = new QTWriterContextTrackSTSC(this);
	private QTWriterContextTrackSTSZ stsz = new QTWriterContextTrackSTSZ(this);
	private QTWriterContextTrackSTCO stco = new QTWriterContextTrackSTCO(this);
	private QTWriterContextTrackSTSS stss = new QTWriterContextTrackSTSS(this);
	private QTWriterContextTrackCTTS ctts = new QTWriterContextTrackCTTS(this);

	private long appendDuration = 0;
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;

	private long sampleCount = 0;
	private long duration = 0;
	/**
	 * -1 means no sample yet. A sample's duration is known only when the next one arrives.
	 */
	private long lastTimecode = -1;
	private long lastDuration = 0;
	/**
	 * -1 forces the first packet after construction or flush to open a new chunk.
	 */
	private long lastWriteEnd = -1;
	private long chunkCount = 0;
	private long chunkSampleCount = 0;
	private long lastSamplesPerChunk = -1;
	/**
	 * Starts at 1, the description index endChunk uses when there is at most one codec config.
	 */
	private long lastSampleDescription = 1;
	private long totalBytes = 0;
	private long maxSampleSize = 0;
	private long secondStart = 0;
	private long secondBytes = 0;
	private long maxSecondBytes = 0;

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public boolean isVideo()
	{
		return trackType == TRACKTYPE_VIDEO;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	// audio tracks default to the sample rate, video to 90kHz
	public long getTimescale()
	{
		if (timescale > 0)
			return timescale;
		// Order of precedence: explicit timescale, then the audio sample rate of the first config,
		// then 90000 for video, then 1000.
		if (trackType == TRACKTYPE_AUDIO && codecConfigs.size() > 0 && codecConfigs.get(0).getAudioSampleRate() > 0)
			return codecConfigs.get(0).getAudioSampleRate();
		return trackType == TRACKTYPE_VIDEO ? 90000 : 1000;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long millisToTimecode(long millis)
	{
		// Multiplies before dividing to keep precision. For example, 2500 ms at 90000 gives
		// 225000.
		return millis * getTimescale() / 1000;
	}

	public int getWidth()
	{
		// An explicit positive width wins. Otherwise the first config's width is used, with its -1
		// default clamped to 0.
		return width > 0 || codecConfigs.isEmpty() ? width : Math.max(codecConfigs.get(0).getVideoWidth(), 0);
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height > 0 || codecConfigs.isEmpty() ? height : Math.max(codecConfigs.get(0).getVideoHeight(), 0);
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void addCodecConfig(QTWriterContextTrackCodecConfig codecConfig)
	{
		codecConfigs.add(codecConfig);
	}

	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		return codecConfigs;
	}

	public int getCodecConfigCount()
	{
		int count = 0;
		for (QTWriterContextTrackCodecConfig codecConfig : codecConfigs)
			count += codecConfig.getItemCount();
		return count;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
		// Takes the last samples-per-chunk from the appended table, so a first new chunk of the
		// same size adds no sample-to-chunk row.
		this.lastSamplesPerChunk = stsc.getAppendLastSamplesPerChunk();
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}

	// duration in the track's timescale: the appended part stretched to the movie's end, then the new samples
	public long getDuration()
	{
		long base = appendDuration;
		if (context.isAppend() && appendSampleCount > 0)
			base = Math.max(base, context.getAppendDuration() * getTimescale() / context.getTimescale());
		return base + duration;
	}

	public long getDuration(long toTimescale)
	{
		// For example, 900000 at 90000 to timescale 1000 gives 10000.
		return getDuration() * toTimescale / getTimescale();
	}

	public long getAudESDSBufferSize()
	{
		return maxSampleSize;
	}

	public long getAudESDSMaxRate()
	{
		// Bytes of the busiest one-second window, the current one included, times 8 for bits.
		return Math.max(maxSecondBytes, secondBytes) * 8;
	}

	public long getAudESDSAvgRate()
	{
		// Bits per second. For example, 48000 bytes over 480000 ticks at 48000 gives 38400. With
		// no duration yet, the peak rate is used.
		return duration > 0 ? totalBytes * 8 * getTimescale() / duration : getAudESDSMaxRate();
	}

	// a data message for the start of the data track; its message and field names are not known here
	public byte[] getOnTimeCoordInfoPacket(double time)
	{
		return null;
	}

	public void addPacket(RandomAccessFile mp4File, byte[] data, int offset, int len, boolean isKeyFrame, long timecode) throws IOException
	{
		addPacket(mp4File, data, offset, len, isKeyFrame, timecode, 0);
	}

	// writes the sample at the file's position and adds it to the sample tables
	public void addPacket(RandomAccessFile mp4File, byte[] data, int offset, int len, boolean isKeyFrame, long timecode, long compositionOffset) throws IOException
	{
		long pos = mp4File.getFilePointer();
		// A write that does not start where this track's last write ended opens a new chunk.
		// Back-to-back packets share a chunk, and another track's write in between splits it.
		if (pos != lastWriteEnd)
		{
			endChunk();
			stco.addOffset(pos);
		}
		mp4File.write(data, offset, len);
		lastWriteEnd = pos + len;
		chunkSampleCount++;

		if (lastTimecode >= 0)
		{
			// The row added belongs to the previous sample. A timecode going backwards gives 0,
			// not a negative duration.
			lastDuration = Math.max(timecode - lastTimecode, 0);
			stts.addDuration(lastDuration);
			duration += lastDuration;
		}
		lastTimecode = timecode;
		stsz.addSize(len);
		ctts.addOffset(compositionOffset);
		sampleCount++;
		if (isKeyFrame)
			stss.addSyncSample(appendSampleCount + sampleCount);

		totalBytes += len;
		maxSampleSize = Math.max(maxSampleSize, len);
		// A window spans one track timescale, counted from the timecode that opened it.
		if (timecode - secondStart >= getTimescale())
		{
			maxSecondBytes = Math.max(maxSecondBytes, secondBytes);
			secondStart = timecode;
			secondBytes = 0;
		}
		secondBytes += len;
	}

	// closes the current chunk: a sample-to-chunk entry when its sample count or description changed
	private void endChunk()
	{
		if (chunkSampleCount <= 0)
			return;
		chunkCount++;
		// The description index is the number of configs, at least 1, so chunks after a new config
		// point to the newest one.
		long sampleDescription = Math.max(codecConfigs.size(), 1);
		if (chunkSampleCount != lastSamplesPerChunk || sampleDescription != lastSampleDescription)
			stsc.addChunk(appendChunkCount + chunkCount, chunkSampleCount, sampleDescription);
		lastSamplesPerChunk = chunkSampleCount;
		lastSampleDescription = sampleDescription;
		chunkSampleCount = 0;
	}

	// completes the tables: the last chunk and the duration of the last sample
	public void flush()
	{
		// The last chunk must be closed before the tables are completed.
		endChunk();
		if (sampleCount > 0)
		{
			// The last sample repeats the previous sample's duration. A lone sample gets 0.
			stts.addDuration(lastDuration);
			duration += lastDuration;
			stts.flush();
			ctts.flush();
		}
		// Makes the next packet start a new chunk.
		lastWriteEnd = -1;
	}
}
