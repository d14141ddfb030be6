package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTEditListEntry {
	
	// A 32-bit integer that specifies the edit list duration expressed in the movie's time scale.
	public long trackDuration = 0;

	// A 32-bit integer containing the starting time within the media of this edit list entry. If set to -1, this edit list entry represents an empty edit.
	public int mediaTime = 0;

	// A fixed point 16.16 number that specifies the relative rate at which to play the media corresponding to this edit list entry.
	// If the mediaRate field is 1, the media should be played at its normal rate.
	// If this field is 0, the current edit list entry represents an empty edit. The time offset into the movie's timeline that the empty edit represents is specified by this edit list entry's trackDuration field. The media time (mediaTime field) of an empty edit is undefined.
	public double mediaRate = 0;
	
	public long getTrackDuration() {
		return trackDuration;
	}

	public void setTrackDuration(long trackDuration) {
		this.trackDuration = trackDuration;
	}

	public String toString()
	{
		return FileChunk.replace(27 * 39, "") + trackDuration + Base64.getChars("", 37 - -3) + mediaTime + Base64.getChars("", 336 / 69) + mediaRate + "";
	}

	public int getMediaTime() {
		return mediaTime;
	}

	public void setMediaTime(int mediaTime) {
		this.mediaTime = mediaTime;
	}

	public double getMediaRate() {
		return mediaRate;
	}

	public void setMediaRate(double mediaRate) {
		this.mediaRate = mediaRate;
	}
}
