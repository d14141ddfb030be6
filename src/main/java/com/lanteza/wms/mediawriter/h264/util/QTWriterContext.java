package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

// the state of one MP4 file being written (or appended to): its tracks, open atoms and temp file
public class QTWriterContext
{
	// seconds from 1904-01-01 (the MP4 time base) to 1970-01-01
	public static final long MP4_EPOCH_OFFSET = 2082844800L;

	private static final String MAJOR_BRAND = "isom";
	private static final String[] COMPATIBLE_BRANDS = {"isom", "iso2", "avc1", "mp41"};

	private String outPath = null;
	private RandomAccessFile tmpOut = null;
	/**
	 * Shared 16-byte scratch buffer. Every caller gets the same array, so its contents do not
	 * survive another caller's use.
	 */
	private byte[] workBuffer = new byte[16];
	/**
	 * Start offsets of the atoms now open, most recent on top. Each push must be matched by one
	 * pop in nesting order. Popping when empty throws NoSuchElementException.
	 */
	private Deque<Long> startLocs = new ArrayDeque<Long>();
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	private long timescale = 1000;
	private int highestAtomVersion = 0;

	private boolean append = false;
	private long appendDuration = 0;
	private QTAtom mdatAppendAtom = null;
	private long mdatAppendOffset = -1;
	private long moovAppendOffset = -1;
	private long mdatLocation = -1;
	private QTWriterTmpItem moovAtomTmpItem = null;

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public void pushStartLoc(long loc)
	{
		startLocs.push(loc);
	}

	public long popStartLoc()
	{
		return startLocs.pop();
	}

	public String getMajorBrand()
	{
		return MAJOR_BRAND;
	}

	public int getMajorBrandVersion()
	{
		return 0x200;
	}

	public String[] getCompatibleBrands()
	{
		return COMPATIBLE_BRANDS;
	}

	public long getTime()
	{
		// Whole seconds in the MP4 time base. For example, 1,000,500 ms becomes 1000 s +
		// MP4_EPOCH_OFFSET.
		return System.currentTimeMillis() / 1000 + MP4_EPOCH_OFFSET;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public void updateHighestAtomVersion(int version)
	{
		// Only ever grows, and stays 0 until a higher version is reported.
		highestAtomVersion = Math.max(highestAtomVersion, version);
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}

	public List<QTWriterContextTrack> getTracks()
	{
		return tracks;
	}

	public void addTrack(QTWriterContextTrack track)
	{
		tracks.add(track);
	}

	/**
	 * The first track of the type wins. If there is none, an empty track is created and added, so
	 * the getters below never return null.
	 */
	private QTWriterContextTrack getTrack(int trackType)
	{
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTrackType() == trackType)
				return track;
		}
		QTWriterContextTrack track = new QTWriterContextTrack(this, trackType);
		tracks.add(track);
		return track;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACKTYPE_VIDEO);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACKTYPE_AUDIO);
	}

	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACKTYPE_DATA);
	}

	// movie duration in the movie timescale
	public long getDuration()
	{
		// Each track is converted to the movie timescale and the longest wins. With no tracks this
		// is 0.
		long duration = 0;
		for (QTWriterContextTrack track : tracks)
			duration = Math.max(duration, track.getDuration(timescale));
		return duration;
	}

	// the track ids written are 1 to the count of tracks with samples
	public int getNextTrackId()
	{
		// Tracks with no samples, old or new, get no id.
		int count = 0;
		for (QTWriterContextTrack track : tracks)
			count += track.getTotalSampleCount() > 0 ? 1 : 0;
		return count + 1;
	}

	public void flush(RandomAccessFile mp4File)
	{
		for (QTWriterContextTrack track : tracks)
			track.flush();
	}

	public boolean isAppend()
	{
		return append;
	}

	public void setIsAppend(boolean append)
	{
		this.append = append;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendDurationMillis()
	{
		// Truncates. For example, 90000 at timescale 1000 gives 90000 ms, and at 90000 gives 1000
		// ms.
		return appendDuration * 1000 / timescale;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	public boolean isMoovAboveMDat()
	{
		// False while either offset is still unset (-1).
		return moovAppendOffset >= 0 && moovAppendOffset < mdatAppendOffset;
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}
}
