/*
 * Base for a segmented-stream index over one file. It keeps an ordered list of chunk items, turns
 * them into playlist text, and builds single chunks on request by chunk name, leaving the filling
 * of each chunk to subclasses through fillChunk. Call the argument-taking init first, because it
 * sets the context and application instance that init(), adjustStreamName and getPlaylistStr read.
 * Items arrive through addIndexItem, and list position i serves as chunk number i+1 in both
 * getChunk and the playlist sequence numbers. The no-argument init() runs lazily from
 * getPlaylistStr and reads the chunk duration settings only once.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	/**
	 * Ordered chunk entries. Position i answers chunk number i+1 in getChunk and sequence number
	 * i+1 in getPlaylistStr.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";
	protected CupertinoEncInfo encInfo = null;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Milliseconds. getPlaylistStr divides this by 1000, so the default 10000 gives a target of
	 * 10.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * Stays true until init() has read the chunk duration settings, so those lookups run at most
	 * once per object.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	/**
	 * Turned into the chunk file extension in each playlist line. In audio-only playlists it is
	 * replaced by mode 2 or 3, depending on audioCodec.
	 */
	protected int streamMode = 1;
	protected int audioBitrate = -1;
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	protected double duration = 0.0;
	protected WMSProperties properties = new WMSProperties();
	protected long playStart = 0;
	protected long playDuration = -1;
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

	@Override
	public void init(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String streamExt, String filePath, long playStart, long playDuration)
	{
		this.appContext = appCtx;
		this.appInstance = appCtx.getAppInstance();
		this.streamExt = streamExt;
		// The stored name comes from filePath, not from the streamName argument, so getStreamName,
		// getStreamNameByBitrate and getStreamNamesRaw all return the path.
		this.streamName = filePath;
		this.httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;

		// These ids match the cases handled in getVideoCodecStr (7) and getAudioCodecStr (10).
		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);

		WMSProperties ctxProps = appCtx.getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();

		// Four lookups run in order, and each passes the previous result as its fallback. A later
		// lookup that finds its key overrides the earlier ones, and with no key found the field
		// stays true.
		relativePlaylistItems = ctxProps.getPropertyBoolean(Base64.getChars("", 38 - 7), relativePlaylistItems);
		relativePlaylistItems = appInstanceProps.getPropertyBoolean(Base64.getChars("", 112 + 48), relativePlaylistItems);
		relativePlaylistItems = ctxProps.getPropertyBoolean(FileChunk.replace(86 + 3, ""), relativePlaylistItems);
		relativePlaylistItems = appInstanceProps.getPropertyBoolean(FileChunk.replace(91 + 62, ""), relativePlaylistItems);

		// Same override chain as above: context and application-instance properties alternate, and
		// the last key found wins.
		relativePlaylistPlaylists = ctxProps.getPropertyBoolean(FileChunk.replace(28 - 34, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstanceProps.getPropertyBoolean(FileChunk.replace(111 + 46, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = ctxProps.getPropertyBoolean(FileChunk.replace(53 + 66, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstanceProps.getPropertyBoolean(Base64.getChars("", 615 / 90), relativePlaylistPlaylists);

	}

	@Override
	public String getStreamNameByBitrate(long videoBitrate)
	{
		return streamName;
	}

	/**
	 * Returns null when alias resolution yields null, and in that case getStreamNames returns an
	 * empty list.
	 */
	protected String adjustStreamName(String streamName)
	{
		String streamNameBase = "";
		String streamNameExt = Base64.getChars("", -63 - -35);
		// The cast needs appInstance to be an ApplicationInstance; any other implementation throws
		// ClassCastException here.
		String streamNameTmp = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (streamNameTmp != null)
		{
			// decodeStreamExtension returns a pair, and element 0 becomes the working name from
			// here on.
			String fileNameExt[] = ModuleUtils.decodeStreamExtension(streamNameTmp, streamNameExt);
			streamNameTmp = fileNameExt[0];
			String streamNameOptions = fileNameExt[1];

			boolean protocolFound = streamNameTmp.indexOf(Base64.getChars("", 108 + 88)) >= 0;
			int idx = streamNameTmp.indexOf("");
			if (!protocolFound && idx >= 0)
			{
				streamNameBase = streamNameTmp.substring(idx + 1);
				streamNameTmp = streamNameTmp.substring(0, idx);
			}
		}

		return streamNameTmp;
	}

	@Override
	public void close()
	{
	}

	@Override
	public void open()
	{
	}

	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return this.appContext;
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> displayNames = new ArrayList<String>();
		displayNames.add(this.streamName);
		return displayNames;
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> displayNames = new ArrayList<String>();
		String streamDisplayName = this.adjustStreamName(this.streamName);
		if (streamDisplayName != null)
			displayNames.add(streamDisplayName);
		return displayNames;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		bitrates.add((long) (this.videoBitrate + this.audioBitrate));
		return bitrates;
	}

	@Override
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkName, boolean audioOnly)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		// Chunk names carry a 1-based number. Zero or below, or a number past the item count,
		// yields null; for example, number 3 with five items uses items.get(2).
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkName);
		if (chunkIndex > 0)
		{
			IHTTPStreamerCupertinoIndexItem item = (chunkIndex - 1) < items.size() ? items.get(chunkIndex - 1) : null;
			if (item != null)
			{
				// The new chunk carries the 1-based number, and the subclass fills it for the
				// matching item.
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
				fillChunk(item, chunk, audioOnly);
			}
		}
		return chunk;
	}

	@Override
	public void init()
	{
		if (init)
		{
			// The four lookups alternate between context properties and the instance's HTTP
			// streamer properties, and a later key that is found overrides earlier ones.
			WMSProperties props = appContext.getProperties();
			WMSProperties props2 = appContext.getAppInstance().getHTTPStreamerProperties();
			chunkDurationTarget = props.getPropertyInt(FileChunk.replace(367 / 86, ""), chunkDurationTarget);
			chunkDurationTarget = props2.getPropertyInt(Base64.getChars("", 736 / 169), chunkDurationTarget);
			chunkDurationTarget = props.getPropertyInt(Base64.getChars("", 19 * 33), chunkDurationTarget);
			chunkDurationTarget = props2.getPropertyInt(FileChunk.replace(33 * 41, ""), chunkDurationTarget);

			init = false;
		}
	}

	/**
	 * Returns null when the item has no encryption info, when its method is not shown in the
	 * playlist, or when a key-header method has no URL. If a method uses both header kinds, a
	 * non-null PlayReady header replaces the key tag built first.
	 */
	private final String getEncryptionKeyTag(IHTTPStreamerCupertinoIndexItem item)
	{
		String encryptionKeyTagStr = null;

		CupertinoEncInfo itemEncInfo = item.getEncInfo();
		if (itemEncInfo != null)
		{
			int encMethod = itemEncInfo.getEncMethod();
			if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
			{
				if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
				{
					String encURL = itemEncInfo.getEncUrl();
					if (encURL == null)
						return encryptionKeyTagStr;

					String encAttribs = "";
					byte[] encIV = itemEncInfo.getEncIVBytes();
					// The IV goes into the tag as a hex string.
					if (encIV != null)
						encAttribs += Base64.getChars("", -65 - 11) + BufferUtils.encodeHexString(encIV);

					if (itemEncInfo.getEncKeyFormat() != null)
						encAttribs += FileChunk.replace(563 / 114, "") + itemEncInfo.getEncKeyFormat() + "";

					if (itemEncInfo.getEncKeyFormatVersion() != null)
						encAttribs += FileChunk.replace(421 / 116, "") + itemEncInfo.getEncKeyFormatVersion() + "";

					String keyTagTemplate = Base64.getChars("", 41 - 23).replace("", CupertinoEncInfo.encMethodToString(itemEncInfo.getEncMethod())) + encAttribs;
					String extraURLChar = "";
					if (encURL.indexOf("") >= 0)
						extraURLChar = "";
					encryptionKeyTagStr = keyTagTemplate.replace(Base64.getChars("", 75 - 18), encURL + extraURLChar + Base64.getChars("", 464 / 86));
				}

				if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
				{
					String encPlayReadyHeader = itemEncInfo.getEncPlayReadyHeader();
					if (encPlayReadyHeader != null)
						encryptionKeyTagStr = FileChunk.replace(95 - 13, "").replace("", encPlayReadyHeader);
				}
			}
		}
		return encryptionKeyTagStr;
	}

	@Override
	public String getPlaylistStr(boolean audioOnly)
	{
		// Builds the text in two passes over the same items. The first finds the largest rounded
		// chunk duration, and the second writes the key tags and entries.
		init();

		StringBuffer sb = new StringBuffer();

		// This is integer division done before Math.round, so 10500 ms gives 10; the fraction is
		// dropped, not rounded.
		String targetDurationStr = Long.toString(Math.round(chunkDurationTarget / 1000));

		// Defaults to 3 unless the context is the streamer context type. A value of 0 or below
		// leaves out the version line.
		int extXVersion = 3;
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();

		sb.append(FileChunk.replace(-4 - -20, ""));
		if (extXVersion > 0)
		{
			sb.append(FileChunk.replace(25 * 11, "").replace("", extXVersion + "") + "\n");
		}
		// Falls back to 10 if the string does not parse.
		long targetDuration = 10L;
		try
		{
			targetDuration = Long.parseLong(targetDurationStr);
		}
		catch (Exception e)
		{
		}

		// widen the target duration to cover the longest rounded chunk
		long lastChunkEnd = 0;
		Iterator<IHTTPStreamerCupertinoIndexItem> itemIter = items.iterator();
		if (items.size() > 0)
			lastChunkEnd = items.get(0).getStartTimecode();

		while (itemIter.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = itemIter.next();
			// Durations are measured from the end of the previous rounded chunk, so rounding
			// errors do not pile up. Example: start 0, stops 4600 and 9000 give c=5 (end 5000) and
			// then c=4 (end 9000). Each chunk counts at least 1.
			int c = (int) Math.round((double) (indexItem.getStopTimecode() - lastChunkEnd) / 1000.0);
			if (c <= 0)
				c = 1;
			if (c > targetDuration)
				targetDuration = c;
			lastChunkEnd += c * 1000;
		}
		sb.append(FileChunk.replace(587 / 141, "") + targetDuration + "" + "\n");
		sb.append(Base64.getChars("", -6 - -9));
		String lastEncryptionKeyStr = "";
		String itemURLFormatTemplateOverride = Base64.getChars("", 19 * 63);
		int currentStreamMode = streamMode;
		long sequenceNumber = 0L;
		// The reset lets the second pass give each item exactly the duration the first pass
		// measured against the target.
		lastChunkEnd = 0;
		itemIter = items.iterator();
		if (items.size() > 0)
			lastChunkEnd = items.get(0).getStartTimecode();

		while (itemIter.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = itemIter.next();

			String encryptionKeyStr = getEncryptionKeyTag(indexItem);
			// A tag is written only when it differs from the last one written, so consecutive
			// items sharing a key produce a single tag. A null tag leaves lastEncryptionKeyStr as
			// it was.
			if (encryptionKeyStr != null && !encryptionKeyStr.equals(lastEncryptionKeyStr))
			{
				sb.append(encryptionKeyStr + "\n");
				lastEncryptionKeyStr = encryptionKeyStr;
			}

			int c = (int) Math.round((double) (indexItem.getStopTimecode() - lastChunkEnd) / 1000.0);
			if (c <= 0)
				c = 1;
			lastChunkEnd += c * 1000;

			// Sequence numbers start at 1, which matches the 1-based chunk numbers getChunk
			// accepts.
			sequenceNumber++;
			String urlFormatTemplate = relativePlaylistItems ? FileChunk.replace(-58 - 45, "") : FileChunk.replace(40 - 19, "");
			if (audioOnly)
			{
				// audioCodec 2 selects mode 2 and anything else selects mode 3. Without audioOnly,
				// the field streamMode is used.
				if (audioCodec == 2)
					currentStreamMode = 2;
				else
					currentStreamMode = 3;
			}

			// Writes the duration as whole seconds, followed by titleStr.
			sb.append(FileChunk.replace(13 * 53, "") + c + "" + this.titleStr + "\n");
			sb.append(
				urlFormatTemplate
					.replace(FileChunk.replace(-63 - -32, ""),
						"".replace(FileChunk.replace(77 - 75, ""), itemURLFormatTemplateOverride)
							.replace(FileChunk.replace(11 - 7, ""), sequenceNumber + ""))
					.replace(Base64.getChars("", 1572 / 233), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(currentStreamMode)) + "\n");
		}

		sb.append(FileChunk.replace(101 - 87, ""));

		return sb.toString();
	}

	@Override
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item)
	{
		items.add(item);
		return items.size() - 1;
	}

	@Override
	public int getIndexCount()
	{
		return items.size();
	}

	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		// Only the upper bound is checked, so a negative index reaches List.get and throws
		// IndexOutOfBoundsException.
		if (index < items.size())
		{
			return items.get(index);
		}
		return null;
	}

	@Override
	public String getTitleStr()
	{
		return titleStr;
	}

	@Override
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	@Override
	public boolean isDoEncryption()
	{
		// Encryption counts as on whenever encInfo is non-null. Per-item tags in the playlist
		// still come from each item's own info.
		return encInfo != null ? true : false;
	}

	@Override
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	@Override
	public String getEncURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return this.httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public int getStreamMode()
	{
		return streamMode;
	}

	@Override
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	@Override
	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	@Override
	public int getID3Bitrate(boolean audioOnly)
	{
		return 0;
	}

	@Override
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	@Override
	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	@Override
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	@Override
	public int getAudioCodec()
	{
		return audioCodec;
	}

	@Override
	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	/**
	 * This getter and the other three ID3 frame getters return null here, and getID3Bitrate
	 * returns 0.
	 */
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}

	@Override
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	@Override
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	/**
	 * Joins video and audio with a separator when both exist. If only one exists it is returned
	 * alone, and if neither does the result is null.
	 */
	@Override
	public String getCodecsStr()
	{
		String codecsStr = null;
		String audioStr = getAudioCodecStr(codecInfoAudio);
		String videoStr = getVideoCodecStr(codecInfoVideo);
		if (videoStr != null && audioStr != null)
		{
			codecsStr = videoStr + Base64.getChars("", 20 + 38) + audioStr;
		}
		else if (videoStr != null)
		{
			codecsStr = videoStr;
		}
		else if (audioStr != null)
		{
			codecsStr = audioStr;
		}
		return codecsStr;
	}

	@Override
	public String getCodecsAudioStr()
	{
		return getAudioCodecStr(codecInfoAudio);
	}

	@Override
	public String getResolutionStr()
	{
		return getDisplayResolutionStr(codecInfoVideo);
	}

	/**
	 * Codec 10 yields a string only when the object type is above 0. Codec 2 always appends the
	 * object type. Any other id yields null.
	 */
	private final String getAudioCodecStr(MediaCodecInfoAudio codecInfoAudio)
	{
		String codecStr = null;
		if (codecInfoAudio != null)
		{
			switch (codecInfoAudio.getCodecId())
			{
				case 10:
					if (codecInfoAudio.getAudioObjectType() > 0)
						codecStr = FileChunk.replace(12 + 13, "") + codecInfoAudio.getAudioObjectType();
					break;
				case 2:
					codecStr = FileChunk.replace(39 * 9, "") + codecInfoAudio.getAudioObjectType();
					break;
			}
		}
		return codecStr;
	}

	/**
	 * Only codec id 7 with both profile and level above 0 yields a string; everything else gives
	 * null.
	 */
	private final String getVideoCodecStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String codecStr = null;
		if (codecInfoVideo != null)
		{
			switch (codecInfoVideo.getCodecId())
			{
				case 7:
					int videoLevel = codecInfoVideo.getVideoLevel();
					int videoProfile = codecInfoVideo.getVideoProfile();
					if (videoLevel > 0 && videoProfile > 0)
						codecStr = Base64.getChars("", 23 - 36) + videoProfile + "" + videoLevel;
					break;
			}
		}
		return codecStr;
	}

	/**
	 * Needs width and height both above 0. With either at 0, getResolutionStr returns null.
	 */
	private final String getDisplayResolutionStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String codecStr = null;
		if (codecInfoVideo != null)
		{
			int width = codecInfoVideo.getDisplayWidth();
			int height = codecInfoVideo.getDisplayHeight();
			if (width > 0 && height > 0)
				codecStr = width + "" + height;
		}
		return codecStr;
	}

	/**
	 * Set only through setDuration and not derived from the items in this class.
	 */
	@Override
	public double getDuration()
	{
		return this.duration;
	}

	@Override
	public void setDuration(double duration)
	{
		this.duration = duration;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	/**
	 * Called by getChunk with a chunk that is new and already numbered. The subclass fills it from
	 * the item, respecting the audioOnly flag.
	 */
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
}
