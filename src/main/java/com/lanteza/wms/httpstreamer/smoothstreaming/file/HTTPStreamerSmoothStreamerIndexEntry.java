/*
 * Represents one audio or video track of a smooth-streaming index: its stream name, extension,
 * bitrate label, numeric bitrates, play window, media info and fragment maps, plus a reader that
 * serves fragments. open builds a disconnected stream and asks the reader factory for a reader
 * named from the extension. It keeps that reader only if it is a smooth-streamer reader, and the
 * fragment getters then delegate to it. mediaReaderLock guards baseReader and mediaReader so open,
 * close, isOpen and the getters see one consistent pair. After close drops both references, every
 * fragment call returns null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	// entry vars
	protected boolean isVideo = false;
	protected boolean isAudio = false;

	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	/**
	 * Defaults to 9, the value the playlist index treats as a video rendition; 8 is treated there
	 * as audio.
	 */
	protected int entryType = 9;

	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();

	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = null;

	protected IMediaStream stream = null;
	/**
	 * baseReader and mediaReader refer to the same object, once as a plain reader and once cast to
	 * the smooth-streamer interface; both are set together and cleared together.
	 */
	protected IMediaReader baseReader = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	/**
	 * Only these two reader fields are read or written under this lock; the other fields are
	 * accessed without it.
	 */
	protected Object mediaReaderLock = new Object();

	protected int index = 0;
	protected PlayReadyMediaInfo playReadyMediaInfo = null;		// PlayReady Info
	protected boolean isPlayReadyDecrypt = false;

	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;

	protected long playStart = 0;
	protected long playDuration = -1;

	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}

	/**
	 * Returns false when this entry's name or extension is null; it compares name and extension
	 * only, ignoring bitrate, so audio and video entries on one file match. A null argument throws
	 * NullPointerException.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		if (streamName == null)
			return false;

		if (streamExt == null)
			return false;

		return streamName.equals(entry.streamName) && streamExt.equals(entry.streamExt);
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return this.videoFrags;
	}

	public void setVideoFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return this.audioFrags;
	}

	public void setAudioFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}

	/**
	 * Errors from baseReader.close are swallowed so that both references are always cleared; the
	 * outer catch only logs a failure to take the lock or log.
	 */
	public void close()
	{
		try
		{
			synchronized (mediaReaderLock)
			{
				if (baseReader != null)
				{
					try
					{
						baseReader.close();
					}
					catch (Exception e)
					{
					}
				}
				baseReader = null;
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(FileChunk.replace(-49+22, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * True only between a successful open that stored a smooth-streamer reader and the next close.
	 */
	public boolean isOpen()
	{
		boolean ret = false;
		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
				ret = true;
		}
		return ret;
	}

	/**
	 * Failures are logged and not rethrown, so an exception in init or open leaves the reader
	 * fields unchanged and the entry closed if it was closed before.
	 */
	public void open(IHTTPStreamerSession session, IApplicationInstance appInstance, int majorVersion, int minorVersion)
	{
		try
		{
			String name = getStreamName();
			String ext = getStreamExt();

			MediaStreamMap streams = appInstance.getStreams();
			stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setName(name, null, ext, null, 0, -1, 1);
			stream.setHTTPStreamerSession(session);

			// Uses the streamExt field rather than the local ext; they hold the same value here
			// because ext was just read from the same field.
			String readerName = streamExt + FileChunk.replace(9*59, "");

			IMediaReader reader = null;
			IMediaReaderSmoothStreamer mreader = null;

			// The factory may return null or a reader that does not implement the smooth-streamer
			// interface; either case stores nothing.
			reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), readerName);
			if (reader != null)
			{
				if (reader instanceof IMediaReaderSmoothStreamer)
				{
					String mediaFolder = appInstance.getStreamStoragePath();
					mreader = (IMediaReaderSmoothStreamer) reader;
					// Track flags, protocol versions and the session are set before init, and init
					// runs before open, which runs before indexEntry registers this entry with the
					// reader.
					mreader.setSmoothVideo(isVideo);
					mreader.setSmoothAudio(isAudio);
					mreader.setSmoothStreamingMediaMajorVersion(majorVersion);
					mreader.setSmoothStreamingMediaMinorVersion(minorVersion);
					mreader.setHttpStreamerSession(session);
					mreader.init(appInstance, stream, readerName, mediaFolder, name);
					mreader.open(mediaFolder, name);
					mreader.indexEntry(this);

					// The reader is published only after open and indexEntry have returned, so
					// other threads never see a half-opened reader.
					synchronized (mediaReaderLock)
					{
						this.baseReader = reader;
						this.mediaReader = mreader;
					}
				}
			}

			boolean hasNoReaders = false;
			synchronized (mediaReaderLock)
			{
				if (mediaReader == null)
					hasNoReaders = true;
			}
			// With no reader held, both track flags are cleared so the entry reports neither audio
			// nor video.
			if (hasNoReaders)
			{
				this.setVideo(false);
				this.setAudio(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.getChars("", 13*13)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Keeps only the first fragment, with the same buffer and offset but a length shortened by 8
	 * bytes; a fragment of length 100 at offset 20 becomes length 92 at offset 20. An empty list,
	 * or a first fragment of 8 bytes or less, gives an empty list rather than null; later
	 * fragments are dropped.
	 */
	private final PacketFragmentList stripPacketHeader(PacketFragmentList vidPL)
	{
		PacketFragmentList ret = new PacketFragmentList();

		List<IPacketFragment> fragList = vidPL.getFragments();
		if (fragList.size() > 0)
		{
			IPacketFragment frag = fragList.get(0);
			int len = frag.getLen();
			if (len > 8)
			{
				ret.addPacketFragment(new PacketFragment(frag.getBuffer(), frag.getOffset(), frag.getLen()-8));
			}
		}
		return ret;
	}

	/**
	 * The reader is called under the lock, but the header strip runs outside it on the returned
	 * list. Returns null when the entry is closed or the reader returns null.
	 */
	public PacketFragmentList getAudioFragment(long ts, boolean headersonly)
	{
		PacketFragmentList frag = null;
		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
				frag = mediaReader.getAudioFragment(this, ts);
		}

		if (frag != null && headersonly)
			frag = stripPacketHeader(frag);
		return frag;
	}

	/**
	 * Same flow as getAudioFragment, using the reader's video lookup.
	 */
	public PacketFragmentList getVideoFragment(long ts, boolean headersonly)
	{
		PacketFragmentList frag = null;
		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
				frag = mediaReader.getVideoFragment(this, ts);
		}

		if (frag != null && headersonly)
			frag = stripPacketHeader(frag);
		return frag;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null so callers need only a null check.
	 */
	public void setPlaylistBitrate(String playlistBitrate)
	{
		if (playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate = null;
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType()
	{
		return this.entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}

	public long getPlayStart()
	{
		return this.playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return this.playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public boolean isPlayReadyDecrypt()
	{
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt)
	{
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}

}
