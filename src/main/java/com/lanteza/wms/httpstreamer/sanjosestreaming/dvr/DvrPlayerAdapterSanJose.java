/*
 * Turns the contents of a DVR stream store into what an HTTP streaming client fetches. It produces
 * three things: binary bootstrap boxes (one abst holding one asrt and one afrt), media chunks
 * built from DVR audio, video and data chunks, and text manifests for a single stream or for a
 * multi-bitrate set. The bootstrap path selects manifest entries with the inherited getEntries and
 * shifts them with dvrEntriesToShiftedEntries. buildAbstPlaylist then writes the box into a
 * SanJoseRandomAccessBuffer, writing size placeholders first and patching them at the end. The
 * chunk path parses DVR chunks into AMF packets and wraps each in a SanJosePacketHolder, then
 * feeds it through addPacketHolder, addTSHolder (optional encryption) and addBlockToChunk.
 * Settings come from a DvrPlayerAdapterContextSanJose rebuilt from the DVR properties on each
 * call, and sequenceCounter is shared by every bootstrap built on one instance.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSanJose> LOG_CLASS = DvrPlayerAdapterSanJose.class;
	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";

	/**
	 * When set, addTSHolder replaces each block with the bytes returned by encryptChunk; while
	 * null, blocks are added to the chunk unchanged.
	 */
	private SanJoseEncryptor encryptor = null;
	/**
	 * Written as the bootstrap info version of each abst and post-incremented, so boxes built by
	 * one adapter instance carry 0, 1, 2 and so on across all streams and requests.
	 */
	private int sequenceCounter = 0;
	
	/**
	 * Width and height pair where 0 means unknown; every writer of manifest text checks both are
	 * above 0 before emitting them.
	 */
	class DimensionHolder
	{
		public int height;
		public int width;

		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;
		}
	};

	/**
	 * Locates the AMF payload inside an RTMP-style block: block is the whole array, boffset the
	 * first payload byte and bsize the payload length, filled by createMetaBlockHolder.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	};
	
	/**
	 * One fragment run entry: id is the 1-based index of the first fragment in the run, and
	 * startTime and duration are in DVR time units, not yet multiplied by the timescale factor.
	 */
	protected class FragmentEntry
	{
		public long id;
		public long startTime;
		public long duration;

		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			return String.format(FileChunk.replace(96 + 90, ""), id, startTime, duration);
		}
	}
	
	/**
	 * Result of buildFragmentEntries: the run entries plus the summed duration of every shifted
	 * entry, including those folded into an earlier run.
	 */
	protected class FragmentEntries
	{
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		public long totalDuration;

		@Override
		public String toString()
		{
			return String.format(FileChunk.replace(39 * 23, ""), entries.size(), totalDuration);
		}
	}

	/**
	 * Bootstrap bytes with the first and last timecodes, where -1 means the timecode was not set.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long firstTimecode = -1;
		long lastTimecode = -1;
	};


	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext ctx)
	{
		// Starts from the base class setting; a boolean property in the context's properties
		// overrides it, with the base value as default, and a null context keeps the base value.
		boolean debug = super.isDebug(ctx);
		if (ctx != null)
		{
			debug = ctx.getProperties().getPropertyBoolean(Base64.getChars("",123-83), debug);
		}
		return debug;
	}

	/**
	 * Adds a packet holder to a chunk based on the type of data inside. Audio and video codec config packets are skipped.
	 * @param chunk chunk to add the packet to.
	 * @param packetHolder packet holder containing the data
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder packetHolder)
	{

		// Type 8 is audio, 9 video, anything else is data; audio and video codec config packets
		// are dropped, while the config holders built by generateVideoConfigHolder and
		// generateAudioConfigHolder pass because they are constructed with the config flag false.
		// A null result from holderToRTMPBlock drops the packet silently.
		SanJoseTSHolder tsHolder = null;
		if (packetHolder.getType() == 8)
		{
			if (!packetHolder.isCodecConfig())
			{
				byte[] rtmpTSBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (rtmpTSBlock != null)
				{
					tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), rtmpTSBlock, 0, rtmpTSBlock.length, packetHolder.getTimecode());
					// The original payload length is carried over so incDataSize counts media
					// bytes rather than the block length with its RTMP framing.
					tsHolder.setDataLen(packetHolder.getDataLen());
					this.addTSHolder(chunk, tsHolder);
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			if (!packetHolder.isCodecConfig())
			{
				byte[] rtmpTSBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (rtmpTSBlock != null)
				{
					tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), rtmpTSBlock, 0, rtmpTSBlock.length, packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());
					if (packetHolder.getType() == 9)
					{
						// The key flag must reach the TS holder so addBlockToChunk can count key
						// frames in the chunk.
						tsHolder.setKey(packetHolder.isKey());
					}
					this.addTSHolder(chunk, tsHolder);
				}
			}
		}
		else
		{
			// back transform to RTMP block and then to .ts block
			byte[] rtmpTSBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (rtmpTSBlock != null)
			{
				tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), rtmpTSBlock, 0, rtmpTSBlock.length, packetHolder.getTimecode());
				tsHolder.setDataLen(packetHolder.getDataLen());
				this.addTSHolder(chunk, tsHolder);
			}
		}
	}


	/**
	 * Adds the specified stream holder to a chunk for holding data. Data will be encrypted if neccesary
	 * @param chunk the chunk holding the data
	 * @param holder the holder with packet info to add
	 */
	private final  void addTSHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{

		// A null holder adds nothing.
		if (holder != null)
		{
			if (encryptor != null)
			{
				byte[] block = holder.getBlock();
				int offset = holder.getOffset();
				int length = holder.getLen();

				// A null return keeps the plain block, so the chunk still receives the data
				// unencrypted.
				byte[] encryptedData = encryptor.encryptChunk(block, offset, length, true);
				if (encryptedData != null)
				{
					// change holder to hold new block
					holder.setBlock(encryptedData);
					// The encrypted array is new and exactly sized, so offset and length are reset
					// to cover all of it.
					holder.setOffset(0);
					holder.setLen(encryptedData.length);
				}
			}
			addBlockToChunk(chunk, holder);
		}
	}


	private final void addBlockToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		// Nothing is counted or added when the chunk is null; the leading type 18 block from
		// convertDvrChunks raises neither the audio nor the video count.
		if (chunk != null)
		{
			byte[] block = holder.getBlock();
			switch (holder.getType())
			{
				case 8:
					chunk.incAudioCount();
					break;
				case 9:
					chunk.incVideoCount();
					if (holder.isKey())
					{
						chunk.incVideoKeyCount();
					}
					break;
			}
			
			chunk.addBlock(block, holder.getOffset(), holder.getLen());
			// Data size grows by the holder's dataLen, not by the block length just appended.
			chunk.incDataSize(holder.getDataLen());
		}
	}
	
	
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		try
		{
			// Null store or manifest, no entries, or any exception all give null.
			if (dvrStreamStore == null)
				return null;
			
			
			DvrPlaylistAlignmentEntry alignmentEntry = null;
			if (mbrPlaylistAlignment != null)
			{
				// The alignment entry is looked up by this store's stream name, so each bitrate's
				// timeline is shifted to match the others.
				alignmentEntry = mbrPlaylistAlignment.get(dvrStreamStore.getStreamName());
			}

			IDvrManifest manifest = dvrStreamStore.getManifest();
			if (manifest != null)
			{
				// The request is converted into the manifest's time scale before entries are
				// selected; the false third argument differs from the single-stream path, which
				// passes true.
				List<DvrManifestEntry> entries = getEntries(dvrStreamStore, DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest), false);
				
				if(entries != null && !entries.isEmpty())
				{
					byte[] abstBox = buildAbstPlaylist(httpContext, dvrStreamStore, entries, dvrStreamStore.getStreamName(), playlistRequest, alignmentEntry);
					return abstBox;
				}
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(Base64.getChars("",1153/218), FileChunk.replace(-64-(-48),""), dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}
	
	
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
	{
		
		try
		{
			// Same flow as getMultiBitratePlaylistAbst but without an alignment entry, so entries
			// are shifted only by the adapter's own rules.
			if (dvrStreamStore == null)
				return null;

			IDvrManifest manifest = dvrStreamStore.getManifest();
			if (manifest == null)
				return null;

			List<DvrManifestEntry> entries = getEntries(dvrStreamStore, DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest), true);
			if(entries != null && !entries.isEmpty())
			{
				byte[] abstBox = buildAbstPlaylist(httpContext, dvrStreamStore, entries, dvrStreamStore.getStreamName(), playlistRequest, null);
				return abstBox;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(FileChunk.replace(484/146,""), Base64.getChars("",31*47), dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}

	// returns binary abst...
	private final byte[] buildAbstPlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> playlist,
	        String streamName, DvrPlaylistRequest playlistRequest, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		// Builds the abst byte by byte: fixed sizes are tallied first to size the buffer, each box
		// starts with a 4-byte placeholder, and writeAtomSize fills in asrt, then afrt, then the
		// outer box. Returns null for an empty playlist, an empty shifted list or any exception
		// while writing.
		boolean debug = isDebug(httpContext);

		if (CollectionUtils.isEmpty(playlist) || dvrStreamStore == null)
			return null;

		String movieId = streamName;
		DvrPlayerAdapterContextSanJose dvrAdapterContext = this.getAdapterContext(httpContext);
		// DVR times are scaled to the timescale dvrMaxSegments, treating them as thousandths of a
		// second; with dvrMaxSegments 90000 the factor is 90, so a start of 2000 becomes 180000
		// ticks.
		double scaleFactor = ((double)dvrAdapterContext.dvrMaxSegments) / 1000;

		List<DvrMbrShiftedEntry> shiftedEntries = this.dvrEntriesToShiftedEntries(httpContext, dvrStreamStore, playlist, playlistRequest, alignmentEntry);

		int playlistSize = shiftedEntries.size();
		if (playlistSize <= 0)
			return null;

		// The box is marked live only when both the request and the store are live.
		boolean isLive = playlistRequest.isLiveRequest();
		if (dvrStreamStore != null)
		{
			isLive = isLive && dvrStreamStore.isLive();
		}
		// One track means exactly one segment run entry of 8 bytes, matching the numTracks << 3
		// term in the size tally.
		int numTracks = 1;
		SanJoseRandomAccessBuffer randomAccessBuffer = null;
		// Neither timecode is updated below, so ABSTData keeps -1 for both.
		long firstTimecode = -1;
		long lastTimecode = -1;

		try
		{
			String movieTrackId = FileChunk.replace(766/143,"");
			String movieName = "";
			String movieSource = "";
			String trackName = "";
			String movieQuality = "";
			int versionNumber = 1;

			// track entries...
			DvrMbrShiftedEntry firstPlaylistEntry = shiftedEntries.get(0);
			DvrMbrShiftedEntry lastPlaylistEntry = shiftedEntries.get(playlistSize - 1);

			if (debug)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.getChars("",100-36), firstPlaylistEntry));
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.replace(3*3,""), lastPlaylistEntry));
			}

			// Each written fragment entry takes 16 bytes (4 id, 8 start, 4 duration);
			// buildFragmentEntries can only merge entries, so playlistSize entries is an upper
			// bound for the buffer.
			int abstSize = playlistSize;

			// Only the fixed-width fields and the null-terminated strings are counted here;
			// fragment entries are added when the buffer is allocated.
			int boxSize = 0;
			// standard box stuff
			boxSize += 8; // size and type
			boxSize += 4; // version and flags

			// box data
			boxSize += 4; // bootstrap info version
			boxSize += 1; // profile, live, update
			boxSize += 4; // timescale
			boxSize += 8; // current media time
			boxSize += 8; // smpte

			boxSize += SanJoseUtilities.getABSTStringLength(movieId); // movie identifier (null term string)

			boxSize += 1; // server entry count
			boxSize += 1; // empty server entry
			boxSize += 1; // quality entry count

			boxSize += SanJoseUtilities.getABSTStringLength(movieTrackId) + SanJoseUtilities.getABSTStringLength(movieName) + SanJoseUtilities.getABSTStringLength(movieSource); // quality entry, drm data, metadata (null term strings)

			boxSize += 1; // segment run table count

			// asrt section
			boxSize += 8; // size and type
			boxSize += 4; // version and flags
			boxSize += 1; // quality modifier count

			boxSize += SanJoseUtilities.getABSTStringLength(trackName); // quality modifier (null term string)

			boxSize += 4; // segment run entry count
			boxSize += (numTracks << 3); // segment run entries

			boxSize += 1; // fragment run table count

			// afrt section
			boxSize += 8; // size and type
			boxSize += 4; // version and flags
			boxSize += 4; // timescale
			boxSize += 1; // quality modifier count

			boxSize += SanJoseUtilities.getABSTStringLength(movieQuality); // quality modifier (null term string)

			boxSize += 4; // fragment entry count

			// Scratch arrays reused for every field; writes of 1 or 3 bytes use just the leading
			// bytes of iobytes.
			byte[] iobytes = new byte[4];
			byte[] ioLongBytes = new byte[8];

			// fragment entries are 16 bytes each
			randomAccessBuffer = new SanJoseRandomAccessBuffer(boxSize + (abstSize * 16));
			// ------------------ start of header information
			long boxStart = randomAccessBuffer.getFilePointer();
			// box size in bytes including atom header
			randomAccessBuffer.write(iobytes);

			// type
			randomAccessBuffer.write(FileChunk.replace(55*25,"").getBytes());

			// version and flags
			BufferUtils.longToByteArray(1, iobytes, 0, 1);
			// One version byte of 1 followed by three flag bytes taken from ab_profile, which is
			// 0.
			randomAccessBuffer.write(iobytes, 0, 1);

			long ab_profile = 0;
			BufferUtils.longToByteArray(ab_profile, iobytes, 0, 3);
			randomAccessBuffer.write(iobytes, 0, 3);

			// bootstrap info version
			BufferUtils.intToByteArray(sequenceCounter++, iobytes, 0, 4);
			// The counter value before incrementing is written, so the first box built by an
			// instance has version 0.
			randomAccessBuffer.write(iobytes);

			// options 1 byte: profile, live, update
			int liveFlag = 0;
			boolean updateFlag = true;
			
			// With liveFlag 0, a live request with update set gives 0 + 32 + 1 = 33, and a
			// non-live one gives 1; the liveFlag term adds nothing while it is 0.
			int options = (liveFlag << 6) + (isLive ? 32 : 0) + (updateFlag ? 1 : 0);
			if (debug)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.replace(25-(-11),""), liveFlag, isLive, updateFlag, options));
			}
			BufferUtils.intToByteArray(options, iobytes, 0, 1);
			randomAccessBuffer.write(iobytes, 0, 1);

			// timescale
			BufferUtils.longToByteArray(dvrAdapterContext.dvrMaxSegments, ioLongBytes, 0, 4);
			// The 4 low bytes of the timescale are written from the 8-byte scratch array.
			randomAccessBuffer.write(ioLongBytes, 0, 4);

			// currentmediatime
			long currentMediaTime = Math.round(lastPlaylistEntry.start * scaleFactor);
			// Current media time is the last entry's start, not its stop; a start of 60000 with
			// factor 1.0 writes 60000.
			BufferUtils.longToByteArray(currentMediaTime, ioLongBytes, 0, 8);
			randomAccessBuffer.write(ioLongBytes);
			if (debug)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.replace(76+26,""), currentMediaTime));
			}
			
			// SMPTE 8 bytes (long)
			BufferUtils.longToByteArray(0, ioLongBytes, 0, 8);
			// The SMPTE timecode field is written as eight zero bytes.
			randomAccessBuffer.write(ioLongBytes);

			// movie identifier
			randomAccessBuffer.write(movieId.getBytes());
			randomAccessBuffer.write(0); // null term

			// server entries
			randomAccessBuffer.write(1); // server entry count
			randomAccessBuffer.write(0); // empty server entry

			// quality entries
			randomAccessBuffer.write(1); // quality entry count
			randomAccessBuffer.write(movieTrackId.getBytes());
			randomAccessBuffer.write(0); // null term

			// drm data
			randomAccessBuffer.write(movieName.getBytes());
			randomAccessBuffer.write(0); // null term

			// metadata
			randomAccessBuffer.write(movieSource.getBytes());
			randomAccessBuffer.write(0); // null term

			// segment run table count
			randomAccessBuffer.write(1);

			// ------------------ start of asrt data
			long asrtBoxStart = randomAccessBuffer.getFilePointer();

			// size
			randomAccessBuffer.write(iobytes);

			// type
			randomAccessBuffer.write(Base64.getChars("",626/176).getBytes());

			// version and flags
			BufferUtils.longToByteArray(versionNumber, iobytes, 0, 1);
			randomAccessBuffer.write(iobytes, 0, 1);

			// The three flag bytes hold the update flag, so they read 1 here.
			BufferUtils.longToByteArray(updateFlag ? 1 : 0, iobytes, 0, 3);
			randomAccessBuffer.write(iobytes, 0, 3);

			// quality modifiers
			randomAccessBuffer.write(1); // quality modifier count
			randomAccessBuffer.write(trackName.getBytes());
			randomAccessBuffer.write(0); // null term

			// segment run entry count
			BufferUtils.longToByteArray(numTracks, iobytes, 0, 4);
			randomAccessBuffer.write(iobytes);

			// With one track the loop writes a single pair: first segment 1 and fragments per
			// segment equal to the playlist size, for example (1, 30) for 30 entries.
			int abstIndex = 0;
			for (int j = 0; j < numTracks; j++)
			{
				// Segment numbers start at 1, hence the +1 on the zero-based counter.
				long currentAbstIndex = abstIndex + 1;
				// first segment and fragments per segment

				if (debug)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.replace(1290/221,""), j, currentAbstIndex, playlistSize));
				}

				BufferUtils.longToByteArray(currentAbstIndex, iobytes, 0, 4);
				randomAccessBuffer.write(iobytes);

				BufferUtils.longToByteArray(playlistSize, iobytes, 0, 4);
				randomAccessBuffer.write(iobytes);

				abstIndex++;
			}

			// now write in size at beginning of box
			randomAccessBuffer.writeAtomSize(asrtBoxStart);

			// fragment run table count
			randomAccessBuffer.write(1);

			// ------------------ start of afrt data
			long afrtBoxStart = randomAccessBuffer.getFilePointer();

			// size
			randomAccessBuffer.write(iobytes);

			// type
			randomAccessBuffer.write(Base64.getChars("",-22-40).getBytes());

			// version and flags
			BufferUtils.longToByteArray(versionNumber, iobytes, 0, 1);
			randomAccessBuffer.write(iobytes, 0, 1);

			BufferUtils.longToByteArray(updateFlag ? 1 : 0, iobytes, 0, 3);
			randomAccessBuffer.write(iobytes, 0, 3);

			// timescale
			BufferUtils.intToByteArray(dvrAdapterContext.dvrMaxSegments, iobytes, 0, 4);
			// The afrt uses the same timescale as the abst, so fragment times are scaled by the
			// same factor.
			randomAccessBuffer.write(iobytes);

			// quality modifiers
			randomAccessBuffer.write(1); // quality modifier count
			randomAccessBuffer.write(movieQuality.getBytes());
			randomAccessBuffer.write(0); // null term

			// dvrSegmentsPerPage is used as the allowed duration variance when merging
			// equal-length entries into one run.
			FragmentEntries fragmentEntries = buildFragmentEntries(shiftedEntries, dvrAdapterContext.dvrSegmentsPerPage);

			// fragmentEntries stuff
			// count
			BufferUtils.longToByteArray(fragmentEntries.entries.size(), iobytes, 0, 4);
			randomAccessBuffer.write(iobytes);
			// The count written above equals the number of runs, not the number of playlist
			// entries.
			for (FragmentEntry fe : fragmentEntries.entries)
			{
				BufferUtils.longToByteArray(fe.id, iobytes, 0, 4);
				randomAccessBuffer.write(iobytes);

				// Start and duration are rounded per entry, so scaled durations need not sum
				// exactly to the scaled total.
				long feStartTime = Math.round(fe.startTime * scaleFactor);
				int feDuration = (int)Math.round(fe.duration * scaleFactor);
				if (debug)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.getChars("",9*39), fe.id, fe.startTime, feStartTime, fe.duration, feDuration));
				}
				BufferUtils.longToByteArray(feStartTime, ioLongBytes, 0, 8);
				randomAccessBuffer.write(ioLongBytes);

				BufferUtils.intToByteArray(feDuration, iobytes, 0, 4);
				randomAccessBuffer.write(iobytes);
			}

			if (debug)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.replace(-50-2,""), fragmentEntries.totalDuration));
			}

			// update afrt size
			randomAccessBuffer.writeAtomSize(afrtBoxStart);

			// The outer box is patched last, after both inner boxes are complete.
			randomAccessBuffer.writeAtomSize(boxStart);
			
			// The buffer is closed before toArray is called on it below.
			randomAccessBuffer.close();
		}
		catch (Exception e)
		{
			// The stack trace is printed as well as logged, and the caller receives null.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(Base64.getChars("",1021/162), Base64.getChars("",55*51), streamName), e);
			e.printStackTrace();
			return null;
		}

		if (randomAccessBuffer != null)
		{
			ABSTData abstData = new ABSTData();
			abstData.bytes = randomAccessBuffer.toArray();
			abstData.firstTimecode = firstTimecode;
			abstData.lastTimecode = lastTimecode;
		}

		// Reaching this line means the try block completed, so the buffer is not null here.
		return randomAccessBuffer.toArray();
	}


	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> shiftedEntries, int fragmentEntryVariance)
	{
		// Run-length groups shifted entries by duration: with durations 2000, 2000, 2010, 4000,
		// 4000 and variance 20, the result is id 1 with duration 2000, then id 4 with duration
		// 4000, and a total of 14010.
		FragmentEntries result = new FragmentEntries();
		long entriesDuration = 0;

		long currentFragmentDuration = -1;
		for (DvrMbrShiftedEntry shiftedEntry : shiftedEntries)
		{
			long shiftedEntryDuration = shiftedEntry.stop - shiftedEntry.start;
			entriesDuration += shiftedEntryDuration;

			// first entry, or duration differs beyond the variance: start a new fragment entry
			if (currentFragmentDuration == -1 || 
			        (Math.abs(shiftedEntryDuration - currentFragmentDuration) > fragmentEntryVariance))
			{
				long startTime = shiftedEntry.start;
				// Ids are 1-based, so the entry at shifted index 3 becomes fragment 4.
				FragmentEntry fe = new FragmentEntry(shiftedEntry.index + 1, startTime, shiftedEntryDuration);
				result.entries.add(fe);

				currentFragmentDuration = shiftedEntryDuration;
			}
		} // end for loop

		result.totalDuration = entriesDuration;

		return result;
	}
	

	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, int chunkId, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, DvrManifestEntry metadataEntry,
	        DvrChunk metadataChunk, long trailerTimecodeOffset)
	{
		// Returns null for a null store or when neither a complete video pair nor a complete audio
		// pair is given; a metadata pair on its own is not enough.
		if (dvrStreamStore == null)
			return null;

		boolean debug = this.isDebug(httpContext);

		if (debug)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.replace(43*11,""), Base64.getChars("",51*39), dvrStreamStore.getContextStr(), chunkId,
			        videoEntry, audioEntry, metadataEntry, trailerTimecodeOffset));
		}

		boolean isVideo = false;
		boolean isAudio = false;

		// if both null don't do anything...
		if (videoEntry != null && videoChunk != null)
		{
			isVideo = true;
		}
		if (audioEntry != null && audioChunk != null)
		{
			isAudio = true;
		}
		if (!isAudio && !isVideo)
			return null;

		boolean isData = false;
		if (metadataEntry != null && metadataChunk != null)
		{
			isData = true;
		}

		// Every chunk built here uses stream mode 1.
		int streamMode = 1;

		long startTimecode = 0;
		long stopTimecode = 0;
		
		// Start and stop come from the video entry when video is present and from the audio entry
		// otherwise; the duration is not changed by the trailer offset.
		if (isVideo)
		{
			// chunk times are based off video chunks first...
			if (videoEntry != null)
			{
				startTimecode = videoEntry.getStartTimecode();
				stopTimecode = videoEntry.getStopTimecode();
			}
		}
		else if (isAudio)
		{
			if (audioEntry != null)
			{
				startTimecode = audioEntry.getStartTimecode();
				stopTimecode = audioEntry.getStopTimecode();
			}
		}

		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(chunkId);
		long duration = stopTimecode - startTimecode;
		// Only the start timecode is moved by trailerTimecodeOffset.
		chunk.setStartTimecode(startTimecode + trailerTimecodeOffset);
		// Chunks built here are marked not cacheable and carry no encryption URL or repeater
		// bytes.
		chunk.setCacheable(false);
		chunk.setEncUrl(null);
		chunk.setEncRepeaterBytes(null);
		chunk.setStreamMode(streamMode);
		chunk.setDuration(duration);

		if (audioChunk != null)
		{
			MediaCodecInfoAudio mediaInfoAudio = audioChunk.getMediaInfoAudio();
			chunk.setCodecInfoAudio(mediaInfoAudio);
		}
		if (videoChunk != null)
		{
			MediaCodecInfoVideo mediaInfoVideo = videoChunk.getMediaInfoVideo();
			chunk.setCodecInfoVideo(mediaInfoVideo);
		}

		// leading block; its first 4 bytes get the chunk size once all blocks are added
		byte[] initialBytes = new byte[8];
		// Bytes 4 to 7 are filled from a fixed string, and bytes 0 to 3 stay zero until they are
		// patched with the final chunk size near the end. Type 18 keeps this block out of the
		// audio and video counts.
		System.arraycopy(FileChunk.replace(-53 - 52, "").getBytes(), 0, initialBytes, 4, 4); 
		SanJoseTSHolder tsHolder = new SanJoseTSHolder(18, -1, initialBytes, 0, initialBytes.length, startTimecode + trailerTimecodeOffset);
		// This goes through addTSHolder like every other block, so it is encrypted too when an
		// encryptor is set.
		this.addTSHolder(chunk, tsHolder);

		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
		if (videoChunk != null)
		{
			// The parser applies the trailer offset to packet timecodes, which is why later
			// createPacketHolder calls pass 0.
			videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, trailerTimecodeOffset);
		}
		List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
		if (audioChunk != null)
		{
			audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, trailerTimecodeOffset);
		}
		List<AMFPacket> metadataPackets = new ArrayList<AMFPacket>();
		if (metadataChunk != null)
		{
			metadataPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(metadataChunk, trailerTimecodeOffset);
		}

		// Write packets to chunk
		SanJosePacketHolder packetHolder;
		if (videoPackets != null && !videoPackets.isEmpty())
		{
			// Config holders are stamped with the chunk start, so they precede every media packet
			// in time and in block order.
			packetHolder = generateVideoConfigHolder(startTimecode + trailerTimecodeOffset, videoPackets.get(0));
			if (packetHolder != null)
			{
				this.addPacketHolder(chunk, packetHolder);
			}
		}
		if (audioPackets != null && !audioPackets.isEmpty())
		{
			packetHolder = generateAudioConfigHolder(startTimecode + trailerTimecodeOffset, audioPackets.get(0));
			if (packetHolder != null)
			{
				this.addPacketHolder(chunk, packetHolder);
			}
		}
		// Index 0 of each list is only used to derive the config holder above, so media packets
		// start at index 1.
		if (videoPackets != null && !videoPackets.isEmpty())
		{
			for (int i = 1; i < videoPackets.size(); i++)
			{
				this.addPacketHolder(chunk, this.createPacketHolder(videoPackets.get(i), 0));
			}
		}
		if (audioPackets != null && !audioPackets.isEmpty())
		{
			for (int i = 1; i < audioPackets.size(); i++)
			{
				this.addPacketHolder(chunk, this.createPacketHolder(audioPackets.get(i), 0));
			}
		}
		// All metadata packets are written, starting from index 0, after all video and then all
		// audio packets.
		if (metadataPackets != null && !metadataPackets.isEmpty())
		{
			for (int i = 0; i < metadataPackets.size(); i++)
			{
				this.addPacketHolder(chunk, this.createPacketHolder(metadataPackets.get(i), 0));
			}
		}

		// The first block in the list is the leading block added above, so the size is written
		// into its first 4 bytes.
		LiveStreamingSanJoseBlock inBlock = chunk.getBlockList().get(0);
		// The size is read after every block has been added, so it covers the whole chunk
		// including this leading block.
		BufferUtils.longToByteArray((long)chunk.getSize(), inBlock.getBuffer(), inBlock.getOffset(), 4);

		if (debug)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.replace(5*43,""), FileChunk.replace(5*21,""), dvrStreamStore.getContextStr(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));
		}

		return chunk;
	}

	protected SanJosePacketHolder generateVideoConfigHolder(long startTime, AMFPacket videoPacket)
	{
		// Returns null unless the packet is FLV codec 7 (AVC) and createPacketHolder attached
		// codec info, which only happens for a config packet whose avcC decodes.
		SanJosePacketHolder outHolder = null;

		SanJosePacketHolder holder = this.createPacketHolder(videoPacket, 0);
		if (holder.getCodec() == 7)
		{
			MediaCodecInfoVideo mediaCodecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
			if (mediaCodecInfoVideo != null)
			{
				byte[] avcc = mediaCodecInfoVideo.getCodecConfig();
				if (avcc != null)
				{
					int cbytes = avcc.length;
					byte[] configData = new byte[cbytes + 5];
					// 0x17 marks a key frame with codec 7, the next byte 0 marks an AVC sequence
					// header, and bytes 2 to 4 stay zero as the composition time; a 40-byte avcC
					// gives a 45-byte payload.
					configData[0] = 0x17;
					configData[1] = 0x00;
					System.arraycopy(avcc, 0, configData, 5, cbytes);
					AMFPacket inPacket = new AMFPacket(9, 0, configData.length);
					inPacket.setAbsTimecode(startTime);
					inPacket.addData(configData, 0, configData.length);
					outHolder = new SanJosePacketHolder(inPacket, 9, 7, false, startTime);
				}
			}

		}
		return outHolder;
	}

	protected SanJosePacketHolder generateAudioConfigHolder(long startTime, AMFPacket audioPacket)
	{
		// Returns null unless the packet is FLV codec 10 (AAC) with codec info decoded by
		// createPacketHolder.
		SanJosePacketHolder outHolder = null;

		SanJosePacketHolder holder = this.createPacketHolder(audioPacket, 0);
		if (holder.getCodec() == 10)
		{
			MediaCodecInfoAudio mediaCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
			if (mediaCodecInfoAudio != null)
			{
				byte[] aacc = mediaCodecInfoAudio.getCodecConfig();
				if (aacc != null)
				{
					int cbytes = aacc.length;
					byte[] configData = new byte[cbytes + 2];
					// 0xAF is the FLV audio tag byte for AAC with the usual rate, size and stereo
					// bits, and 0x00 marks an AAC sequence header; the config bytes follow at
					// offset 2.
					configData[0] = (byte)0xAF;
					configData[1] = 0x00;
					System.arraycopy(aacc, 0, configData, 2, cbytes);
					AMFPacket inPacket = new AMFPacket(8, 0, configData.length);
					inPacket.setAbsTimecode(startTime);
					inPacket.addData(configData, 0, configData.length);
					outHolder = new SanJosePacketHolder(inPacket, 8, 10, false, startTime);
				}
			}

		}
		return outHolder;
	}

	private final SanJosePacketHolder createPacketHolder(AMFPacket inPacket, long trailerTimeOffset)
	{
		// Type, codec, key and config flags are all read from the FLV tag bytes of the packet, and
		// the stored timecode is the absolute timecode plus trailerTimeOffset.
		long timecode = inPacket.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(inPacket) || FLVUtils.isVideoCodecConfig(inPacket);
		boolean isKey = FLVUtils.isVideoKeyFrame(inPacket);
		int inAMFPacketType = inPacket.getType();
		int codecId = 0;
		if (inAMFPacketType == 8)
		{
			codecId = FLVUtils.getAudioCodec(inPacket);
		}
		else if (inAMFPacketType == 9)
		{
			codecId = FLVUtils.getVideoCodec(inPacket);
		}

		SanJosePacketHolder holder = new SanJosePacketHolder(inPacket, inAMFPacketType, codecId, isCodecConfig, timecode + trailerTimeOffset);
		holder.setKey(isKey);
		if (isCodecConfig)
		{
			if (inAMFPacketType == 9 && codecId == 7)
			{
				H264CodecConfigInfo avcC = null;
				// The AVC config record starts after the 5-byte video tag header, so a packet of 5
				// bytes or fewer is not decoded.
				if (inPacket.getSize() > 5)
				{
					avcC = H264Utils.decodeAVCC(inPacket.getData(), 5);
				}
				if (avcC != null)
				{
					// The codec config kept is everything after the 5-byte header: a 45-byte
					// packet keeps 40 bytes.
					byte[] avccBytes = new byte[inPacket.getSize() - 5];
					System.arraycopy(inPacket.getData(), 5, avccBytes, 0, avccBytes.length);
					MediaCodecInfoVideo infoVideo = new MediaCodecInfoVideo();
					infoVideo.setCodecId(7);
					infoVideo.setVideoLevel(avcC.levelIDC);
					infoVideo.setVideoProfile(avcC.profileIDC);
					infoVideo.setVideoWidth(avcC.width);
					infoVideo.setVideoHeight(avcC.height);
					infoVideo.setDisplayWidth(avcC.displayWidth);
					infoVideo.setDisplayHeight(avcC.displayHeight);
					infoVideo.setFrameRate(avcC.frameRate);
					infoVideo.setCodecConfig(avccBytes);
					holder.setCodecInfo(infoVideo);
				}
			}
			else if (inAMFPacketType == 8)
			{
				if (codecId == 10)
				{
					AACFrame aacFrame = null;
					// The AAC config starts after the 2-byte audio tag header and needs at least 2
					// bytes of its own.
					if (inPacket.getSize() >= 4)
					{
						aacFrame = AACUtils.decodeAACCodecConfig(inPacket.getData(), 2);
					}
					if (aacFrame != null)
					{
						byte[] aacBytes = new byte[inPacket.getSize() - 2];
						System.arraycopy(inPacket.getData(), 2, aacBytes, 0, aacBytes.length);
						MediaCodecInfoAudio infoAudio = new MediaCodecInfoAudio();
						infoAudio.setCodecId(10);
						infoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
						infoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						infoAudio.setAudioChannels(aacFrame.getChannels());
						infoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
						infoAudio.setCodecConfig(aacBytes);
						holder.setCodecInfo(infoAudio);
					}
				}
				else if (codecId == 2)
				{
					if (inPacket.getSize() >= 5) // .mp3 need frame header too
					{
						byte[] frameHeader = new byte[4];
						
						MP3HeaderData headerData = new MP3HeaderData();
						// The 4 bytes copied start after the single FLV audio tag byte, which is
						// why at least 5 bytes are required.
						System.arraycopy(inPacket.getData(), 1, frameHeader, 0, frameHeader.length);
						int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, frameHeader, headerData);
						
						// A zero result means no MPEG audio frame header was found, and the packet
						// keeps no derived info.
						if(syncHeader != 0)
						{
							MP3BufferedDecoder.decodeHeader(syncHeader, 0, headerData);
							
							int audioChannels = 2;
							// In MPEG audio header mode 3 means a single channel; modes 0 to 2 and
							// any other value give 2 channels.
							switch (headerData.h_mode)
							{
								case 0:
									audioChannels = 2;
									break;
								case 1:
									audioChannels = 2;
									break;
								case 2:
									audioChannels = 2;
									break;
								case 3:
									audioChannels = 1;
									break;
								default:
									break;
							}

							MediaCodecInfoAudio infoAudio = new MediaCodecInfoAudio();
							infoAudio.setCodecId(2);
							infoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
							infoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
							infoAudio.setAudioChannels(audioChannels);
							infoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
						}
						
					}
				}
			}
		}

		return holder;
	
	}
	
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
	{
		// Entries are selected with the request as given, and codec and metadata entries are
		// looked up at the first entry's start; the overload below converts the request's start
		// into DVR time itself.
		if (dvrStreamStore == null)
			return null;

		boolean debug = isDebug(httpContext);

		try
		{
			List<DvrManifestEntry> playlist = this.getEntries(dvrStreamStore, playlistRequest, true);
			if (playlist == null || playlist.isEmpty())
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.getChars("",55*57), FileChunk.replace(1015/240,""), dvrStreamStore.getContextStr()));
				return null;
			}

			long firstEntryTimecodeForCodecEntryLookup = playlist.get(0).getStartTimecode();
			
			IDvrManifest manifest = dvrStreamStore.getManifest();
			
			DvrManifestCodecEntry videoCodecEntry = null;
			DvrManifestEntry entryForTime = manifest.getCodecEntryForTime(firstEntryTimecodeForCodecEntryLookup);
			// The instanceof checks drop entries of any other type, leaving the lookups null so
			// the overload falls back or omits those parts.
			if(entryForTime != null && entryForTime instanceof DvrManifestCodecEntry)
			{
				videoCodecEntry = (DvrManifestCodecEntry)entryForTime;
			}
			
			DvrManifestOnMetadataEntry metaDataEntry = null;
			entryForTime = manifest.getMetadataEntryForTime(firstEntryTimecodeForCodecEntryLookup);
			if(entryForTime != null && entryForTime instanceof DvrManifestOnMetadataEntry)
			{
				metaDataEntry = (DvrManifestOnMetadataEntry)entryForTime;
			}

			String manifestStr = getPlaylistF4M(httpContext, dvrStreamStore, dvrStreamStore.getStreamName(), playlist, videoCodecEntry, metaDataEntry, playlistRequest);
			
			if (debug)
			{
				// In debug mode the manifest is also printed to standard output, besides the
				// logging done in the overload.
				System.out.println(Base64.getChars("",3*45) + manifestStr);
			}
			return manifestStr;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(FileChunk.replace(60-12,""), Base64.getChars("",45*7), dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}

	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry metadataRecord)
	{

		// A fresh array copy keeps the new packet from sharing the manifest entry's buffer; null
		// or empty data leaves the packet without a data buffer.
		AMFPacket packet = null;

		// we're creating a new copy of the onMeta packet so don't want to share memory address with data manager
		packet = new AMFPacket();
		byte[] tmpData = metadataRecord.getData();
		if (tmpData != null)
		{
			int dataSize = tmpData.length;
			if (dataSize > 0)
			{
				byte[] data = new byte[dataSize];
				System.arraycopy(tmpData, 0, data, 0, dataSize);
				packet.setDataBuffer(data);
			}
		}

		return packet;
	}

	private final MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry metaDataEntry, long playlistStart)
	{
		// Returns null when there is no metadata entry, otherwise wraps it as a type 18 holder at
		// playlistStart and converts it to an RTMP block.
		MetaBlockHolder result = new MetaBlockHolder();

		if (metaDataEntry == null)
		{
			return null;
		}

		AMFPacket metadataPacket = createAMFPacketFromMetadataRecord(metaDataEntry);
		if (metadataPacket == null)
		{
			return null;
		}

		SanJosePacketHolder packetHolder = new SanJosePacketHolder(metadataPacket, 18, -1, false, playlistStart);
		result.block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
		// Payload size drops the 11-byte header and the 4-byte trailer: a 100-byte block gives
		// boffset 11 and bsize 85.
		result.boffset = 11; // packet header length
		result.bsize = result.block.length - 11 - 4; // remove packet header and packet trailer
		int off = result.boffset;
		if (result.block[off + 0] == (byte)0x00)
			off++;

		return result;
	}

	private final DimensionHolder readDimensions(MetaBlockHolder metadataBlock)
	{
		// Returns 0 by 0 when there is no block or the AMF parse throws, since the exception is
		// swallowed.
		DimensionHolder dimensionHolder = new DimensionHolder(0, 0);
		if ((metadataBlock == null) || (metadataBlock.block == null))
		{
			return dimensionHolder;
		}

		AMFDataList metadataAMFList = null;

		try
		{
			metadataAMFList = new AMFDataList(metadataBlock.block, metadataBlock.boffset, metadataBlock.bsize);
		}
		catch (Exception e)
		{
		}

		if (metadataAMFList == null)
		{
			return dimensionHolder;
		}

		// Dimensions come only from the second AMF value, read as an object (AMF type 3) or a
		// mixed array (type 8); any other type leaves zeros.
		if (metadataAMFList.size() >= 2)
		{
			int type = metadataAMFList.getType(1);
			if (type == 3)
			{
				AMFDataObj dataObj = (AMFDataObj)metadataAMFList.get(1);
				// Two integer properties are read by key into width and height.
				dimensionHolder.width = dataObj.getInt(Base64.getChars("",61*3));
				dimensionHolder.height = dataObj.getInt(Base64.getChars("",2+125));
			}
			else if (type == 8)
			{
				AMFDataMixedArray dataObj = (AMFDataMixedArray)metadataAMFList.get(1);
				dimensionHolder.width = dataObj.getInt(FileChunk.replace(1277/201,""));
				dimensionHolder.height = dataObj.getInt(Base64.getChars("",17*25));
			}
		}

		return dimensionHolder;
	}

	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, String streamName, List<DvrManifestEntry> playlist, DvrManifestCodecEntry videoCodecEntry, DvrManifestOnMetadataEntry metaDataEntry, DvrPlaylistRequest playlistRequest)
	{
		// An empty playlist gives null, and so does any exception while the text is built, which
		// is logged.
		if (CollectionUtils.isEmpty(playlist))
			return null;

		boolean debug = false;
		if (httpContext != null)
		{
			debug = isDebug(httpContext);
		}

		DvrPlayerAdapterContextSanJose dvrAdapterContext = this.getAdapterContext(httpContext);

		try
		{
			long playlistStart = 0;
			// The manifest is live only when both the store and the request are live.
			boolean isLive = dvrStreamStore.isLive() && playlistRequest.isLiveRequest();
			if (playlistRequest != null)
			{
				playlistStart = playlistRequest.getPlaylistStart();
			}

			// Live manifests point at the root path and recorded ones at the index path from the
			// adapter context.
			String streamNameToUse = isLive ? dvrAdapterContext.dvrRootPath : dvrAdapterContext.dvrIndexPath;

			long startTime = 0;
			long endTime = 0;
			int duration = 0;
			int playlistSize = playlist.size();
			// Times are whole seconds by integer division and are computed only for two or more
			// entries; 125400 to 185400 gives 125, 185 and a duration of 60, while a single entry
			// leaves all three at 0.
			if (playlistSize > 1)
			{
				DvrManifestEntry firstEntry = playlist.get(0);
				startTime = firstEntry.getStartTimecode() / 1000;
				DvrManifestEntry lastEntry = playlist.get(playlistSize - 1);
				endTime = lastEntry.getStopTimecode() / 1000;
				duration = (int)(endTime - startTime);
				if (debug)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.getChars("",63*39), firstEntry));
					WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.replace(41-7,""), lastEntry));
					WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.getChars("",-25+66), startTime, endTime, duration));
				}
			}

			StringBuffer manifestBuffer = new StringBuffer();
			DimensionHolder dimensionHolder = new DimensionHolder(0, 0);

			String impressionId = Base64.getChars("", 43*47);
			// Codec entry dimensions take priority, and metadata is read only when either codec
			// value is missing or not positive.
			if (videoCodecEntry != null)
			{
				MediaCodecInfoVideo codecInfoVideo = videoCodecEntry.getVideoCodec();
				if (codecInfoVideo != null && codecInfoVideo.isVideo())
				{
					dimensionHolder.width = codecInfoVideo.getVideoWidth();
					dimensionHolder.height = codecInfoVideo.getVideoHeight();
				}
			}

			if (playlistRequest != null)
			{
				// The request start is converted into the store's DVR time so the metadata block
				// is stamped in the same units as the chunks.
				DvrPlaylistRequest convertToDvrTimeScale = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, playlistRequest);
				if (convertToDvrTimeScale != null)
				{
					playlistStart = convertToDvrTimeScale.getPlaylistStart();
				}
			}

			MetaBlockHolder metaBlockHolder = this.createMetaBlockHolder(metaDataEntry, playlistStart);
			if ((dimensionHolder.height <= 0 || dimensionHolder.width <= 0) && hasMetaBlock(metaBlockHolder))
			{
				// The whole holder is replaced, so it may still be 0 by 0 if the metadata has no
				// dimensions.
				dimensionHolder = readDimensions(metaBlockHolder);
			}

			String metaEntry = null;
			if (hasMetaBlock(metaBlockHolder))
			{
				// Only the AMF payload between boffset and bsize is encoded, without the RTMP
				// header or trailer.
				metaEntry = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
			}
			manifestBuffer.append(FileChunk.replace(27-(-44),""));

			manifestBuffer.append(Base64.getChars("",-13-(-52)) + dvrAdapterContext.dvrChunkPath + Base64.getChars("",-66-5) + "\n");

			if (streamName != null)
			{
				manifestBuffer.append(Base64.getChars("",552/182) + escape(streamName) + Base64.getChars("",1037/235) + "\n");
			}

			if (dimensionHolder.width > 0 && dimensionHolder.height > 0)
			{
				manifestBuffer.append(FileChunk.replace(127-(21),"") + dimensionHolder.width + Base64.getChars("",671/123) + "\n");
				manifestBuffer.append(FileChunk.replace(57-(-61),"") + dimensionHolder.height + Base64.getChars("",417/73) + "\n");
			}
			manifestBuffer.append(FileChunk.replace(41+(45),"") + dvrAdapterContext.dvrArchivePath + FileChunk.replace(124-(10),"") + "\n");

			manifestBuffer.append(FileChunk.replace(15-(47),"") + streamNameToUse + FileChunk.replace(-64-(39),"") + "\n");

			manifestBuffer.append(Base64.getChars("",85+(30)) + dvrAdapterContext.dvrTemplatePath + FileChunk.replace(607/103,"") + "\n");

			String dvrStorageWindowBag = Base64.getChars("",12-(23));
			// The window element is built only when the chunk path differs from a fixed value; a
			// window of zero or less is written as -1.
			if (!Base64.getChars("",-62-51).equals(dvrAdapterContext.dvrChunkPath))
			{
				int minDvrStorageWindow = 0;
				minDvrStorageWindow = dvrStreamStore.getDvrStorageWindowSeconds();
				if (minDvrStorageWindow <= 0)
					minDvrStorageWindow = -1;

				dvrStorageWindowBag = String.format(FileChunk.replace(717/185,""), minDvrStorageWindow);
			}

			// Live manifests carry the storage window and recorded ones the duration in seconds
			// computed above.
			if (isLive)
			{
				manifestBuffer.append("\t" + dvrStorageWindowBag + "\n");
				
			}
			else
			{
				manifestBuffer.append(Base64.getChars("",51*9) + duration + Base64.getChars("",338/94) + "\n");
			}

			String obfuscateString = "";
			String resolutionstr = "";
			// The single-stream manifest states a fixed bitrate of 125000, inserted through the
			// token helpers.
			int bitrate = 125000;
			if (dimensionHolder.width > 0 && dimensionHolder.height > 0)
			{
				resolutionstr = Base64.getChars("",600/112) + dimensionHolder.width + FileChunk.replace(61*25,"") + dimensionHolder.height + Base64.getChars("",37*39);
			}

			manifestBuffer.append(FileChunk.replace(107-(80),"") + resolutionstr + obfuscateString + FileChunk.replace(-40-(-21),"") + replaceLongToken(FileChunk.replace(35*25,"").replace("", getRandomString(dvrStreamStore)), bitrate) + Base64.getChars("",-2-(-16)) + "\n");

			if (metaEntry != null)
			{
				manifestBuffer.append(Base64.getChars("",34-(26)) + metaEntry + Base64.getChars("",-31-(-37)) + "\n");
			}

			manifestBuffer.append(Base64.getChars("",-47+(97)));

			// The timecode token is filled with the bitrate; startTime is passed but the helper
			// substitutes only the bandwidth.
			manifestBuffer.append(Base64.getChars("",-50-(-31)) + impressionId + Base64.getChars("",33*(7)) + replaceTimecodeToken(FileChunk.replace(36-(40),""), startTime, bitrate) + FileChunk.replace(59*51,"") + "\n");

			manifestBuffer.append(Base64.getChars("",-6-(-37)));

			if (debug)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.getChars("",18-8), manifestBuffer.toString()));
			}

			return manifestBuffer.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(FileChunk.replace(47+(89),""), Base64.getChars("",355/82), streamName), e);
			e.printStackTrace();
		}

		return null;
	}

	private final DvrPlayerAdapterContextSanJose getAdapterContext(IHTTPStreamerApplicationContext httpContext)
	{
		// A new adapter context is built from the DVR properties on every call.
		WMSProperties props = getDvrProperties(httpContext);
		return new DvrPlayerAdapterContextSanJose(props, httpContext);
	}

	private final String replaceTimecodeToken(String source, long timecode, long bandwidth)
	{
		// Replaces each occurrence of one fixed token with the bandwidth as decimal text.
		return source.replace(FileChunk.replace(1140/218,""), "" + bandwidth);
	}
	
	private final String replaceLongToken(String source, long bandwidth)
	{
		// Replaces one token with the bandwidth, then removes every occurrence of a second token.
		return source.replace(FileChunk.replace(8-24,""), "" + bandwidth).replace(Base64.getChars("",-61-30), "");
	}
	private final String escape(String input)
	{
		return input;
	}

	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext httpContext, String applicationName, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String baseUrl, IHTTPStreamerSanJoseIndex mbrStreamIndex, DvrPlaylistRequest playlistRequest,
	        IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		// Liveness starts from the request, or true when there is no request, and is cleared by
		// any stream that is not live. Any stream with no store, no entries or no shifted entries
		// makes the whole manifest null.
		boolean isLive = true;
		if (playlistRequest != null)
			isLive = playlistRequest.isLiveRequest();

		boolean debug = this.isDebug(httpContext);
		DvrPlayerAdapterContextSanJose dvrAdapterContext = this.getAdapterContext(httpContext);

		StringBuffer manifestBuff = new StringBuffer();

		if (debug)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.getChars("",-12-(-28)), FileChunk.replace(39*59,""), playlistRequest, appInstance.getName(), dvrSessionInfo, baseUrl));
		}

		long minDurationSeconds = -1;

		try
		{
			int dvrStorageWindowSeconds;
			long bitrate = 0;

			// Largest width and largest height seen across streams, tracked separately, so the
			// pair can come from two different streams.
			DimensionHolder bestDimensions = new DimensionHolder(0, 0);

			// Bitrates and stream names are read as parallel lists by index, and the stream name
			// list sets the loop length.
			List<Long> bitrateList = mbrStreamIndex.getBitrates();
			List<String> indexStreamNameList = mbrStreamIndex.getStreamNames();

			int numEntries = indexStreamNameList.size();

			dvrStorageWindowSeconds = 0;
			StringBuffer mediaElementBuff = new StringBuffer();
			for (int i = 0; i < numEntries; i++)
			{
				DimensionHolder entryDimensions = new DimensionHolder(0, 0);
				int durationSeconds = 0;

				// get IDvrStreamStore for entry
				String realStreamName = indexStreamNameList.get(i);
				// The real name is mapped to this session's versioned DVR stream name before the
				// store lookup.
				String dvrStreamName = dvrSessionInfo.getStreamVersionName(realStreamName, true);
				IDvrStreamStore dvrStreamStore = DvrStreamManagerUtils.getDvrStore(appInstance, dvrSessionInfo.getDvrManagerId(), dvrStreamName);
				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.replace(-38-11,""), Base64.getChars("",76+(84)), realStreamName));
					return null;
				}

				// the playlist is only live if every stream is live
				if (!dvrStreamStore.isLive())
				{
					isLive = false;
				}

				DvrPlaylistAlignmentEntry alignmentEntry = null;
				if (mbrPlaylistAlignment != null)
				{
					alignmentEntry = mbrPlaylistAlignment.get(dvrStreamStore.getStreamName());
				}

				IDvrManifest manifest = dvrStreamStore.getManifest();

				DvrPlaylistRequest streamPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);

				List<DvrManifestEntry> playlist = this.getEntries(dvrStreamStore, streamPlaylistRequest, true);
				if (playlist == null || playlist.isEmpty())
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.replace(54-(-25),""), FileChunk.replace(60+(104),""), dvrStreamStore.getContextStr()));
					return null;
				}

				// Shifting uses the unconverted request together with this stream's alignment
				// entry, while entry selection used the converted one.
				List<DvrMbrShiftedEntry> shiftedEntries = this.dvrEntriesToShiftedEntries(httpContext, dvrStreamStore, playlist, playlistRequest, alignmentEntry);
				if (CollectionUtils.isEmpty(shiftedEntries))
					return null;

				DvrManifestCodecEntry videoCodecEntry = null;

				// get codec info from the playlist request start offset
				long firstEntryTimecodeForCodecEntryLookup = streamPlaylistRequest.getPlaylistStart();

				DvrManifestEntry codecEntry = manifest.getCodecEntryForTime(firstEntryTimecodeForCodecEntryLookup);
				if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
				{
					videoCodecEntry = (DvrManifestCodecEntry)codecEntry;
				}

				DvrManifestOnMetadataEntry metaDataEntry = null;
				DvrManifestEntry metaDataCodecEntry = manifest.getMetadataEntryForTime(firstEntryTimecodeForCodecEntryLookup);
				if (metaDataCodecEntry != null && metaDataCodecEntry instanceof DvrManifestOnMetadataEntry)
				{
					metaDataEntry = (DvrManifestOnMetadataEntry)metaDataCodecEntry;
				}

				String bootstrapIdBag = Base64.getChars("",446/145);

				if (dvrStreamStore.hasVideo())
				{
					if (videoCodecEntry != null)
					{
						MediaCodecInfoVideo codecInfoVideo = videoCodecEntry.getVideoCodec();
						if (codecInfoVideo != null && codecInfoVideo.isVideo())
						{
							entryDimensions.width = codecInfoVideo.getVideoWidth();
							entryDimensions.height = codecInfoVideo.getVideoHeight();
						}
					}
				}
				
				MetaBlockHolder metaBlockHolder = this.createMetaBlockHolder(metaDataEntry, streamPlaylistRequest.getPlaylistStart());
				// Metadata dimensions are used only for video streams and only when wider than the
				// codec ones, and the height is taken together with the width.
				if (dvrStreamStore.hasVideo() && (entryDimensions.width <= 0 || entryDimensions.height <= 0) && hasMetaBlock(metaBlockHolder))
				{
					DimensionHolder mmaDimensionHolder = readDimensions(metaBlockHolder);
					if (mmaDimensionHolder.width > entryDimensions.width)
					{
						entryDimensions.width = mmaDimensionHolder.width;
						entryDimensions.height = mmaDimensionHolder.height;
					}
				}

				String metaEntry = null;
				if (hasMetaBlock(metaBlockHolder))
				{
					metaEntry = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
				}

				long startTime = 0;
				long endTime = 0;
				int playlistSize = shiftedEntries.size();
				// With one entry, start and duration stay 0. The duration uses integer division
				// before rounding, so 60999 gives 60.
				if (playlistSize > 1)
				{
					DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
					startTime = firstEntry.start;
					DvrMbrShiftedEntry lastEntry = shiftedEntries.get(playlistSize - 1);
					endTime = lastEntry.stop;

					startTime = Math.round(startTime) / 1000;
					durationSeconds = Math.round((endTime - firstEntry.start) / 1000);
				}

				// choose the smallest duration!
				if (minDurationSeconds == -1)
				{
					minDurationSeconds = durationSeconds;
				}
				if (minDurationSeconds > 0)
				{
					minDurationSeconds = Math.min(minDurationSeconds, durationSeconds);
				}

				bitrate = bitrateList.get(i);

				// Kilobits use 1024 and a floor of 1: 500000 gives 488, and 800 gives 1.
				long bw_kbps = bitrate / 1024;
				if (bw_kbps <= 0)
					bw_kbps = 1;

				String bwstr = bitrate + "";
				String bw_kbpsstr = bw_kbps + "";
				String resolutionEntry = "";
				if (entryDimensions.width > 0 && entryDimensions.height > 0)
				{
					resolutionEntry = FileChunk.replace(43*57,"") + entryDimensions.width + Base64.getChars("",34+(4)) + entryDimensions.height + FileChunk.replace(1322/244,"");

					if (entryDimensions.width > bestDimensions.width)
					{
						bestDimensions.width = entryDimensions.width;
					}
					if (entryDimensions.height > bestDimensions.height)
					{
						bestDimensions.height = entryDimensions.height;
					}
				}
				
				// get window size for this stream...
				int streamWindowSeconds = dvrStreamStore.getDvrStorageWindowSeconds();
				// Only positive windows count, and the smallest wins: 3600, 0, 1800 gives 1800; if
				// none is positive the value stays 0 and is written as -1 later.
				if (streamWindowSeconds > 0)
				{
					// select smallest of the smallest :)
					if (dvrStorageWindowSeconds == 0)
					{
						dvrStorageWindowSeconds = streamWindowSeconds;
					}
					else
					{
						dvrStorageWindowSeconds = Math.min(dvrStorageWindowSeconds, streamWindowSeconds);
					}
				}

				// The media element id ends with the full bitrate, which keeps it distinct for
				// each stream as long as bitrates differ.
				String mediaElementId = Base64.getChars("",11*(11)) + bwstr;

				mediaElementBuff.append(FileChunk.replace(45*19,"") + mediaElementId + FileChunk.replace(61*55,"") + bootstrapIdBag + Base64.getChars("",1378/223) + replaceTimecodeToken(Base64.getChars("",3*33), startTime, bitrate) + Base64.getChars("",-42-(-45)) + "\n");
				
				mediaElementBuff.append(String.format(FileChunk.replace(55+(2),""), mediaElementId, resolutionEntry, bw_kbpsstr, replaceLongToken(FileChunk.replace(612/189,"").replace("", getRandomString(dvrStreamStore)), bitrate)) + "\n");

				if (metaEntry != null)
				{
					mediaElementBuff.append(Base64.getChars("",66+(68)) + metaEntry + FileChunk.replace(9*7,"") + "\n");
				}

				mediaElementBuff.append(Base64.getChars("",13*(49)));
			}

			// The header is written after the loop because it needs the aggregated dimensions,
			// window and duration, and the buffered media elements follow it.
			manifestBuff.append(Base64.getChars("",26-(-59)));
			manifestBuff.append(Base64.getChars("",86+(48)) + dvrAdapterContext.dvrChunkPath + Base64.getChars("",11+(33)) + "\n");

			if (baseUrl != null)
			{
				manifestBuff.append(FileChunk.replace(11-(1),"") + escape(baseUrl) + Base64.getChars("",51-(-50)) + "\n");
			}

			if (bestDimensions.width > 0 && bestDimensions.height > 0)
			{
				manifestBuff.append(Base64.getChars("",-47-(-34)) + bestDimensions.width + FileChunk.replace(839/149,"") + "\n");
				manifestBuff.append(FileChunk.replace(41*13,"") + bestDimensions.height + Base64.getChars("",91-(62)) + "\n");
			}

			manifestBuff.append(FileChunk.replace(49+(57),"") + dvrAdapterContext.dvrArchivePath + Base64.getChars("",45*(39)) + "\n");

			String streamNameToUse = isLive ? dvrAdapterContext.dvrRootPath : dvrAdapterContext.dvrIndexPath;
			manifestBuff.append(FileChunk.replace(47*53,"") + streamNameToUse + FileChunk.replace(63*29,"") + "\n");

			manifestBuff.append(Base64.getChars("",45-(2)) + dvrAdapterContext.dvrTemplatePath + Base64.getChars("",11*(7)) + "\n");

			String dvrStorageWindowBag = Base64.getChars("",553/110);
			if (!FileChunk.replace(3*51,"").equals(dvrAdapterContext.dvrChunkPath))
			{
				if (dvrStorageWindowSeconds <= 0)
					dvrStorageWindowSeconds = -1;

				dvrStorageWindowBag = String.format(Base64.getChars("",-4-(-19)), dvrStorageWindowSeconds);
			}

			if (isLive)
			{
				manifestBuff.append("\t" + dvrStorageWindowBag + "\n");
			}
			else
			{
				// A recorded multi-bitrate manifest states the shortest stream duration so every
				// listed bitrate can cover it.
				manifestBuff.append(FileChunk.replace(115+(63),"") + minDurationSeconds + FileChunk.replace(19*3,"") + "\n");
			}

			// now add the mediaStuff
			manifestBuff.append(mediaElementBuff);

			manifestBuff.append(Base64.getChars("",20-(-7)));

			if (debug)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.replace(32-(42),""), manifestBuff.toString()));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(FileChunk.replace(26+(85),""), Base64.getChars("",1014/197), applicationName), e);
			e.printStackTrace();
			return null;
		}

		return manifestBuff.toString();
	}

	private final String getRandomString(IDvrStreamStore dvrStore)
	{
		String randomString = "";
		if (dvrStore != null)
		{
			// The store is cast to DvrStreamStoreBase, so another implementation throws
			// ClassCastException, which the callers' catch blocks turn into a null manifest; a
			// null store gives an empty string.
			randomString = ((DvrStreamStoreBase)dvrStore).getSanJoseRandomString();
		}

		return randomString;
	}

	private final boolean hasMetaBlock(MetaBlockHolder metaBlock)
	{
		// A block counts only when it exists with a positive payload size, so a block of header
		// and trailer alone is treated as absent.
		return (metaBlock != null && metaBlock.block != null && metaBlock.bsize > 0);
	}
}
