/*
 * Builds smooth-streaming index entries from a parsed media list. indexFile takes renditions from
 * the list's first segment only and makes two passes over them. Type-8 renditions become audio
 * entries, and type-9 renditions become video entries numbered by a running counter. Each
 * rendition name is resolved through the application's play alias and split into name and
 * extension; renditions whose alias is null are skipped. If the first pass added no audio entry,
 * the first video entry also gets an audio entry on the same file.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	private long chunkSize = 1024 * 65;

	public HTTPStreamerSmoothStreamerIndexPlaylist()
	{
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
		for (HTTPStreamerSmoothStreamerIndexEntry entry : this.videoEntries.values())
		{
			indexEntry = entry;
			String streamName = indexEntry.getStreamName();
			if (!streamNames.contains(streamName))
				streamNames.add(streamName);
		}
		for (HTTPStreamerSmoothStreamerIndexEntry entry : this.audioEntries.values())
		{
			indexEntry = entry;
			String streamName = indexEntry.getStreamName();
			if (!streamNames.contains(streamName))
				streamNames.add(streamName);
		}
		return streamNames;
	}

	@Override
	public void indexFile()
	{
		// Used only in the log messages below.
		String asxEntryName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			// A missing list, a missing first segment and an empty rendition list each log a
			// warning; this method then adds no entries and still calls super.indexFile.
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.getChars("",63*57) + asxEntryName + Base64.getChars("",1653/240));
			}
			else
			{
				// let's use the first chunk to get the renditions
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.replace(1296 / 203, "") + asxEntryName + FileChunk.replace(41 - -55, ""));
				}
				else
				{
					List<MediaListRendition> renditions = mediaListSegment.getRenditions();
					if (renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.getChars("",15 - 38) + asxEntryName + FileChunk.replace(-31 - -53, ""));
					}
					else
					{
						// process the audio entries
						int trackNum = 0;
						MediaListRendition instreamRendition = null;
						for (MediaListRendition rendition : renditions)
						{
							if (rendition.getType() == 8)
							{
								// Renditions flagged by the audio-only check are skipped in both
								// passes.
								if (rendition.isWowzaAudioOnly())
									continue;

								String asxName = Base64.getChars("",90 - 11);
								String name = rendition.getName();
								String playlistBitrate = rendition.getBitrateTotal() + "";
								String asxBitrate = "";

								String streamAlias = ((ApplicationInstance) appInstance).internalResolvePlayAlias(name, httpStreamerSession);
								// A null alias skips the rendition without adding an entry or
								// counting a track.
								if (streamAlias != null)
								{
									String[] nameParts = ModuleUtils.decodeStreamExtension(streamAlias, asxName);
									String realName = nameParts[0];
									String realExt = nameParts[1];

									boolean foundAudioTrackIndex = realName.indexOf(FileChunk.replace(85+83, "")) >= 0;
									int posEQ = realName.indexOf("");
									// When the first search fails and the second position is
									// non-negative, the name is split there: the part after it
									// replaces asxName and the part before it becomes realName.
									if (foundAudioTrackIndex == false && posEQ >= 0)
									{
										asxName = realName.substring(posEQ + 1);
										realName = realName.substring(0, posEQ);
									}

									// Audio entries all get the same fixed bitrate label, while
									// video labels append a track number.
									HTTPStreamerSmoothStreamerIndexEntry rep = new HTTPStreamerSmoothStreamerIndexEntry(realName, realExt, Base64.getChars("",-36+43));

									// The playlist bitrate is the rendition's total as a decimal
									// string; a total of 1500000 gives "1500000".
									rep.setPlaylistBitrate(playlistBitrate);

									rep.setEntryBitrateTotal(rendition.getBitrateTotal());
									rep.setEntryBitrateAudio(rendition.getBitrateAudio());
									rep.setEntryBitrateVideo(rendition.getBitrateVideo());
									rep.setPlayStart(rendition.getPlayStart());
									rep.setPlayDuration(rendition.getPlayDuration());
									rep.setEntryType(rendition.getType());

									addAudioEntry(Base64.getChars("",1423/252), rep);

									trackNum++;
								}
							}
						}

						// process the video entries
						int videoTrackNum = 0;
						for (MediaListRendition rendition : renditions)
						{
							if (rendition.getType() == 9)
							{
								if (rendition.isWowzaAudioOnly())
								{
									continue;
								}

								String name = rendition.getName();
								String playlistBitrate = rendition.getBitrateTotal() + "";
								String asxBitrate = "";

								String asxName = FileChunk.replace(84 + 14, "");
								String streamAlias = ((ApplicationInstance) appInstance).internalResolvePlayAlias(name, httpStreamerSession);
								if (streamAlias != null)
								{
									String[] nameParts = ModuleUtils.decodeStreamExtension(streamAlias, asxName);
									String realName = nameParts[0];
									String realExt = nameParts[1];

									boolean foundAudioTrackIndex = realName.indexOf(FileChunk.replace(61-32, "")) >= 0;
									int posEQ = realName.indexOf("");
									if (foundAudioTrackIndex == false && posEQ >= 0)
									{
										asxName = realName.substring(posEQ + 1);
										realName = realName.substring(0, posEQ);
									}

									// The label and the map key both append videoTrackNum, so the
									// first accepted video is 0 and the next is 1; skipped
									// renditions use up no number.
									HTTPStreamerSmoothStreamerIndexEntry rep = new HTTPStreamerSmoothStreamerIndexEntry(realName, realExt, Base64.getChars("",543/113) + videoTrackNum);

									rep.setPlaylistBitrate(playlistBitrate);

									rep.setEntryBitrateTotal(rendition.getBitrateTotal());
									rep.setEntryBitrateAudio(rendition.getBitrateAudio());
									rep.setEntryBitrateVideo(rendition.getBitrateVideo());
									rep.setPlayStart(rendition.getPlayStart());
									rep.setPlayDuration(rendition.getPlayDuration());
									rep.setEntryType(rendition.getType());

									addVideoEntry(Base64.getChars("",23*49) + videoTrackNum, rep);

									// Runs only for the first accepted video and only when the
									// audio pass added nothing; for renditions [video A, video B]
									// with no type 8, one audio entry on A's file is added. That
									// entry copies A's bitrates, window and type but no playlist
									// bitrate.
									if (videoTrackNum == 0 && trackNum == 0)
									{
										// add a associated audio entry that point's at the video entry

										rep = new HTTPStreamerSmoothStreamerIndexEntry(realName, realExt, Base64.getChars("",1003/238));
										rep.setEntryBitrateTotal(rendition.getBitrateTotal());
										rep.setEntryBitrateAudio(rendition.getBitrateAudio());
										rep.setEntryBitrateVideo(rendition.getBitrateVideo());
										rep.setPlayStart(rendition.getPlayStart());
										rep.setPlayDuration(rendition.getPlayDuration());
										rep.setEntryType(rendition.getType());
										addAudioEntry(Base64.getChars("",1399/229), rep);

										trackNum++;
									}

									videoTrackNum++;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Entries added before the failure are kept, and super.indexFile still runs.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(FileChunk.replace(81+119, "") + asxEntryName + Base64.getChars("",828/225) + e.toString());
		}

		super.indexFile();
	}
}
