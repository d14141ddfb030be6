package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

// walks the samples of the video, audio and data tracks of a file in one sequence: by decode time
// (cursor type 2) or by file location (cursor type 1)
public class H264Cursor
{
	public static final int CURSORTYPE_FILEORDER = 1;
	public static final int CURSORTYPE_TIMEORDER = 2;

	private static final int DATA = 0;
	private static final int VIDEO = 1;
	private static final int AUDIO = 2;
	/**
	 * Gives the type code for each track index: data 18, video 9, audio 8.
	 */
	private static final int[] TYPES = {18, 9, 8};

	private final QTMediaCursor[] tracks = new QTMediaCursor[3];
	private final boolean[] atEnd = new boolean[3];
	private final int cursorType;
	private int current = -1;

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack)
	{
		this(videoTrack, audioTrack, dataTrack, CURSORTYPE_TIMEORDER);
	}

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack, int cursorType)
	{
		this.cursorType = cursorType;
		// Arranged in DATA, VIDEO, AUDIO order so that traks[i] lines up with tracks[i], atEnd[i]
		// and TYPES[i].
		QTAtomtrak[] traks = {dataTrack, videoTrack, audioTrack};
		for (int i = 0; i < traks.length; i++)
		{
			tracks[i] = traks[i] == null ? null : new QTMediaCursor(traks[i]);
			// A missing track, or one with no samples, counts as ended from the start and is never
			// selected.
			atEnd[i] = tracks[i] == null || tracks[i].getSampleCount() <= 0;
		}
		selectCurrent();
	}

	private void selectCurrent()
	{
		// Picks the earliest track not at its end. The strict comparison means ties keep the lower
		// index, so at an equal position data comes before video, and video before audio. current
		// stays -1 once every track has ended.
		current = -1;
		for (int i = 0; i < tracks.length; i++)
		{
			if (!atEnd[i] && (current < 0 || isBefore(i, current)))
				current = i;
		}
	}

	private boolean isBefore(int a, int b)
	{
		if (cursorType == CURSORTYPE_FILEORDER)
			return tracks[a].getFileLoc() < tracks[b].getFileLoc();
		// Compares in seconds because tracks use different timescales. Timecode 3000 at scale 1000
		// and timecode 132300 at scale 44100 are both 3.0 s, which is a tie.
		return (double)tracks[a].getTimecode() / tracks[a].getTimescale() < (double)tracks[b].getTimecode() / tracks[b].getTimescale();
	}

	public void close()
	{
		for (int i = 0; i < tracks.length; i++)
		{
			// After close, every contains method returns false and isAtEnd returns true.
			tracks[i] = null;
			atEnd[i] = true;
		}
		current = -1;
	}

	public boolean isAtEnd()
	{
		return current < 0;
	}

	public int getCurrentType()
	{
		return current < 0 ? -1 : TYPES[current];
	}

	/**
	 * These accessors need a current track. Once the cursor has reached its end, current is -1 and
	 * indexing tracks with it throws.
	 */
	public long getSample()
	{
		return tracks[current].getSample();
	}

	public long getTimeMillis()
	{
		return tracks[current].timecodeToTimeMillis(tracks[current].getTimecode());
	}

	public long getTimeScaled(int scale)
	{
		return tracks[current].timecodeToTimeScaled(tracks[current].getTimecode(), scale);
	}

	public long getFileLoc()
	{
		return tracks[current].getFileLoc();
	}

	public long getSize()
	{
		return tracks[current].getSize();
	}

	public long getSampleDesc()
	{
		return tracks[current].getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		return tracks[current].isKeyFrame();
	}

	public int getCTTSMillis()
	{
		// The millisecond value is narrowed to int.
		return (int)tracks[current].timecodeToTimeMillis(tracks[current].getCTTS());
	}

	public void moveNextSample()
	{
		if (current < 0)
			return;
		// Only the current track advances, so the next sample may come from a different track.
		if (!tracks[current].moveNext())
			atEnd[current] = true;
		selectCurrent();
	}

	public void movePrevSample()
	{
		if (current < 0)
			return;
		QTMediaCursor track = tracks[current];
		// Steps only the current track back, and does nothing at sample 0. Reselection afterwards
		// may make a different track current.
		if (track.getSample() > 0)
			track.moveToSample(track.getSample() - 1);
		selectCurrent();
	}

	public H264CursorPosition getCurrentPosition()
	{
		return new H264CursorPosition(position(VIDEO), position(AUDIO), position(DATA));
	}

	private long position(int index)
	{
		// An ended track is recorded as -1, which setCurrentPosition reads back as ended.
		return atEnd[index] ? -1 : tracks[index].getSample();
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		// Reorders the position's fields into DATA, VIDEO, AUDIO index order.
		long[] samples = {position.dataSample, position.videoSample, position.audioSample};
		for (int i = 0; i < tracks.length; i++)
		{
			// Missing tracks are skipped and stay ended.
			if (tracks[i] != null)
				atEnd[i] = samples[i] < 0 || !tracks[i].moveToSample(samples[i]);
		}
		selectCurrent();
	}

	private void setSample(int index, long sample)
	{
		if (tracks[index] == null)
			return;
		atEnd[index] = !tracks[index].moveToSample(sample);
		selectCurrent();
	}

	private void resetAtEnd(int index)
	{
		// Recomputes the flag from the track's current sample, so a track marked ended by
		// setDataAtEnd becomes selectable again if that sample is still valid.
		atEnd[index] = tracks[index] == null || !tracks[index].isValid(tracks[index].getSample());
		selectCurrent();
	}

	private long sample(int index)
	{
		return tracks[index] == null ? -1 : tracks[index].getSample();
	}

	private long sampleCount(int index)
	{
		return tracks[index] == null ? 0 : tracks[index].getSampleCount();
	}

	private long sampleToTimecode(int index, long sample)
	{
		return tracks[index] == null ? -1 : tracks[index].sampleToTimecode(sample);
	}

	private long timecodeToSample(int index, long timecode)
	{
		return tracks[index] == null ? -1 : tracks[index].timecodeToSample(timecode);
	}

	private long timecodeToTimeMillis(int index, long timecode)
	{
		return tracks[index] == null ? -1 : tracks[index].timecodeToTimeMillis(timecode);
	}

	private long timeMillisToTimecode(int index, long millis)
	{
		return tracks[index] == null ? -1 : tracks[index].timeMillisToTimecode(millis);
	}

	// timecode in 100 nanosecond units
	private long timecodeToTimeSL(int index, long timecode)
	{
		// Uses 10,000,000 units per second, so 1.5 s gives 15,000,000.
		return tracks[index] == null ? -1 : tracks[index].timecodeToTimeScaled(timecode, 10000000L);
	}

	public boolean containsVideo()
	{
		return tracks[VIDEO] != null;
	}

	public boolean containsAudio()
	{
		return tracks[AUDIO] != null;
	}

	public boolean containsData()
	{
		return tracks[DATA] != null;
	}

	public boolean isAtVideoEnd()
	{
		return atEnd[VIDEO];
	}

	public boolean isAtAudioEnd()
	{
		return atEnd[AUDIO];
	}

	public boolean isAtDataEnd()
	{
		return atEnd[DATA];
	}

	public void resetVideoAtEnd()
	{
		resetAtEnd(VIDEO);
	}

	public void resetAudioAtEnd()
	{
		resetAtEnd(AUDIO);
	}

	public void resetDataAtEnd()
	{
		resetAtEnd(DATA);
	}

	public void setDataAtEnd()
	{
		// Removes the data track from selection without moving its sample position.
		atEnd[DATA] = true;
		selectCurrent();
	}

	public long getVideoSample()
	{
		return sample(VIDEO);
	}

	public long getAudioSample()
	{
		return sample(AUDIO);
	}

	public long getDataSample()
	{
		return sample(DATA);
	}

	public void setVideoSample(long sample)
	{
		setSample(VIDEO, sample);
	}

	public void setAudioSample(long sample)
	{
		setSample(AUDIO, sample);
	}

	public void setDataSample(long sample)
	{
		setSample(DATA, sample);
	}

	public long getVideoSampleCount()
	{
		return sampleCount(VIDEO);
	}

	public long getAudioSampleCount()
	{
		return sampleCount(AUDIO);
	}

	public long getDataSampleCount()
	{
		return sampleCount(DATA);
	}

	public boolean getAudioSampleValid(long sample)
	{
		return tracks[AUDIO] != null && tracks[AUDIO].isValid(sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return tracks[DATA] != null && tracks[DATA].isValid(sample);
	}

	public long getAudioTimescale()
	{
		return tracks[AUDIO] == null ? 0 : tracks[AUDIO].getTimescale();
	}

	public long videoGetTotalTrackSize()
	{
		return tracks[VIDEO] == null ? 0 : tracks[VIDEO].getTotalTrackSize();
	}

	public long audioGetTotalTrackSize()
	{
		return tracks[AUDIO] == null ? 0 : tracks[AUDIO].getTotalTrackSize();
	}

	public int getVideoKeyFrameCount()
	{
		return tracks[VIDEO] == null ? 0 : tracks[VIDEO].getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		return tracks[VIDEO] == null ? -1 : tracks[VIDEO].getKeyFrameSample(index);
	}

	public long videoFindKeySample(long sample, int mode)
	{
		return tracks[VIDEO] == null ? -1 : tracks[VIDEO].findKeySample(sample, mode);
	}

	public long videoSampleToTimecode(long sample)
	{
		return sampleToTimecode(VIDEO, sample);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return timecodeToSample(VIDEO, timecode);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return timecodeToTimeMillis(VIDEO, timecode);
	}

	public long videoTimeMillisToTimecode(long millis)
	{
		return timeMillisToTimecode(VIDEO, millis);
	}

	public long videoTimecodeToTimeSL(long timecode)
	{
		return timecodeToTimeSL(VIDEO, timecode);
	}

	public long audioSampleToTimecode(long sample)
	{
		return sampleToTimecode(AUDIO, sample);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return timecodeToSample(AUDIO, timecode);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return timecodeToTimeMillis(AUDIO, timecode);
	}

	public long audioTimeMillisToTimecode(long millis)
	{
		return timeMillisToTimecode(AUDIO, millis);
	}

	public long audioTimecodeToTimeSL(long timecode)
	{
		return timecodeToTimeSL(AUDIO, timecode);
	}

	public long dataSampleToTimecode(long sample)
	{
		return sampleToTimecode(DATA, sample);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return timecodeToSample(DATA, timecode);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return timecodeToTimeMillis(DATA, timecode);
	}

	public long dataTimeMillisToTimecode(long millis)
	{
		return timeMillisToTimecode(DATA, millis);
	}
}
