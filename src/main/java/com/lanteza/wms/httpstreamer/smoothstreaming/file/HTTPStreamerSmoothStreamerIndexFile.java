/*
 * Indexes a single media file as one audio entry and one video entry that share the index's stream
 * name and extension. Both entries get the index's play start and duration, and both are
 * registered before the base class indexing runs.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class HTTPStreamerSmoothStreamerIndexFile extends HTTPStreamerSmoothStreamerIndexBase
{

	public HTTPStreamerSmoothStreamerIndexFile()
	{
	}

	@Override
	public void indexFile()
	{
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, FileChunk.replace(-26-11, ""));
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.getChars("",790 / 201));

		audioEntry.setPlayStart(playStart);
		audioEntry.setPlayDuration(playDuration);
		videoEntry.setPlayStart(playStart);
		videoEntry.setPlayDuration(playDuration);

		addAudioEntry(Base64.getChars("",51 - 7), audioEntry);
		addVideoEntry(Base64.getChars("",897 / 220), videoEntry);

		super.indexFile();
	}
}
