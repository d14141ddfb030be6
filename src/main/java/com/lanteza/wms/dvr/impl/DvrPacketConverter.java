/*
 * Turns DVR packet holders carrying AMF video, audio or data packets into DvrChunk objects whose
 * bytes are an MP4 fragment header followed by the raw payload bytes. Each media create method
 * follows the same steps. It converts the holder with toMediaPackets and toSmoothPacket, computes
 * a bitrate, and copies the holder's encryption entries. It then builds the header with
 * buildMediaHeader, which converts the holder a second time, and joins header and payloads in
 * buildChunkBytes. Metadata chunks take a shorter path whose single moof buffer is the whole
 * chunk. Millisecond timecodes are scaled by 10000 into 100 ns units for the fragment.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketConverter implements IDvrPacketConverter
{
	/**
	 * Sizes the buffer once with getFragmentSize, then writes start-moof, the metadata UUID atom
	 * and stop-moof in that order. Each write returns the offset for the next one, and the same
	 * context is passed to all three. dvrStart and timecode are not used. Any exception is logged
	 * and the method returns null.
	 */
	private final DvrChunkHeader buildMetadataHeader(long dvrStart, long timecode, AMFPacket metadata)
	{
		DvrChunkHeader header = null;
		try
		{
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();

			// The size is computed before any write, so the array is allocated once and must fit
			// every write below.
			int sizeMOOF = DvrOnMetadataChunkWriter.getFragmentSize(metadata);
			byte[] data = new byte[sizeMOOF];

			int offset = 0;

			offset = DvrOnMetadataChunkWriter.writeStartMOOF(data, offset, context);
			offset = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(data, offset, context, metadata);
			offset = DvrOnMetadataChunkWriter.writeStopMOOF(data, offset, context);

			header = new DvrChunkHeader();
			header.setHeaderData(new PacketFragment(data, 0, sizeMOOF));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.getChars("", 29 - -34) + e.toString());
			e.printStackTrace();
		}

		return header;
	}
	
	/**
	 * Fills an MP4FragmentWriterMedia from the holder's packets and writes the atoms in a fixed
	 * nesting order: moof start, DVR chunk header UUID, codec info UUID, mfhd, then traf holding
	 * tfhd, trun, sdtp and UUID, then the traf and moof ends and the mdat header. Only these
	 * header bytes go into the returned fragment. The payload itself is appended later by
	 * buildChunkBytes. Any exception is logged and yields null.
	 */
	private final DvrChunkHeader buildMediaHeader(long dvrStart, int sequenceNumber, int duration, int bitrate, DvrPacketHolder holder)
	{
		DvrChunkHeader header = null;

		try
		{
			// The holder is converted again here, separately from the list the caller already
			// built.
			List<DvrMediaPacket> dvrMediaPackets = toMediaPackets(holder);

			List<IMP4MediaPacket> mediaPackets = new ArrayList<IMP4MediaPacket>(dvrMediaPackets.size());
			for (DvrMediaPacket dvrMediaPacket : dvrMediaPackets)
			{
				mediaPackets.add(dvrMediaPacket.getSmoothMediaPacket());
			}

			MP4FragmentWriterContext context = new MP4FragmentWriterContext();

			MP4FragmentWriterMedia mediaInfo = new MP4FragmentWriterMedia();

			// timecodes are converted from milliseconds to 100ns units
			mediaInfo.packets = mediaPackets;
			// Example: with a first packet at 50,000,000 (5 s in 100 ns units) and a duration of
			// 2000 ms, lastTimecode is 50,000,000 + 20,000,000 = 70,000,000. An empty packet list
			// makes get(0) throw, and the catch then returns a null header.
			mediaInfo.lastTimecode = mediaPackets.get(0).getTimecode() + (duration * 10000);
			mediaInfo.timescaleAdjust = 1;
			mediaInfo.sequenceNumber = sequenceNumber;
			// dvrStart is multiplied as a long, so 12,345 ms becomes 123,450,000. duration is
			// multiplied as an int.
			mediaInfo.startTimecode = (dvrStart) * 10000L;
			mediaInfo.duration = duration * 10000;

			IMediaCodecInfo mediaInfoObj = holder.getCodecInfo();
			int guidFormatCode = holder.getCodec();

			// The size comes from the same mediaInfo and holder that the writes below use, so the
			// buffer matches them.
			int sizeMOOF = DvrChunkCreator.getFragmentSize(mediaInfo, holder, false);

			// mediaSize is passed to writeStopMDAT so that the mdat header can state the length of
			// the payload appended after it.
			int mediaSize = DvrChunkCreator.getMediaSize(mediaInfo);

			byte[] data = new byte[sizeMOOF];

			int offset = 0;

			offset = DvrChunkCreator.writeStartMOOF(data, offset, context);
			offset = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(data, offset, context, holder, dvrStart, duration, bitrate);
			offset = DvrChunkCreator.writeAtomUUIDCodecInfo(data, offset, context, mediaInfoObj, holder.getType(), guidFormatCode);
			offset = DvrChunkCreator.writeAtomMFHD(data, offset, context, mediaInfo);
			offset = DvrChunkCreator.writeStartTRAF(data, offset, context);
			offset = DvrChunkCreator.writeAtomTFHD(data, offset, context, mediaInfo);
			offset = DvrChunkCreator.writeAtomTRUN(data, offset, context, mediaInfo);
			offset = DvrChunkCreator.writeAtomSDTP(data, offset, context, mediaInfo);
			offset = DvrChunkCreator.writeAtomUUID(data, offset, context, mediaInfo);
			offset = DvrChunkCreator.writeStopTRAF(data, offset, context);
			offset = DvrChunkCreator.writeStopMOOF(data, offset, context);
			offset = DvrChunkCreator.writeStartMDAT(data, offset, context);
			offset = DvrChunkCreator.writeStopMDAT(data, offset, context, mediaSize);

			header = new DvrChunkHeader();
			header.setHeaderData(new PacketFragment(data, 0, sizeMOOF));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(FileChunk.replace(14 - -28, "") + e.toString());
			e.printStackTrace();
		}

		return header;
	}

	/**
	 * A group holder yields one entry per sub-holder, in list order. A group with a null or empty
	 * sub-holder list yields an empty list. A plain holder yields a one-element list.
	 */
	private final List<DvrMediaPacket> toMediaPackets(DvrPacketHolder holder)
	{
		List<DvrMediaPacket> packets = new ArrayList<DvrMediaPacket>();
		if (holder.isGroup())
		{
			List<DvrPacketHolder> packetHolders = holder.getHolders();
			if (packetHolders != null && !packetHolders.isEmpty())
			{
				for (DvrPacketHolder subHolder : packetHolders)
				{
					packets.add(toMediaPacket(subHolder));
				}
			}
		}
		else
		{
			packets.add(toMediaPacket(holder));
		}
		return packets;
	}
	
	/**
	 * Only a non-group holder whose AMF packet toSmoothPacket can convert produces a packet;
	 * otherwise the result is null. The holder's 90 kHz timecode is attached to the new packet.
	 */
	private final DvrMediaPacket toMediaPacket(DvrPacketHolder holder)
	{
		DvrMediaPacket packet = null;
		if (!holder.isGroup())
		{
			AMFPacket amfPacket = holder.getPacket();
			SmoothStreamingMediaPacket mediaPacket = toSmoothPacket(amfPacket);
			long timecode90 = holder.getPacketTimecode90();
			
			if (mediaPacket != null)
			{
				packet = new DvrMediaPacket(mediaPacket);
				packet.setTimecode90(timecode90);
			}
		}
		return packet;
	}
	
	/**
	 * Sums the payload sizes in bytes and converts them to bits per second over a duration given
	 * in milliseconds. Example: 250,000 bytes over 2000 ms gives 250,000 × 8 × 1000 / 2000 =
	 * 1,000,000. A zero or negative duration gives 0. The arithmetic is done in long and then cast
	 * to int.
	 */
	private final int computeBitrate(long dvrDuration, List<DvrMediaPacket> packets)
	{
		int bitrate = 0;
		
		long dataSize = 0;
		for (DvrMediaPacket p : packets)
		{
			dataSize += p.getSmoothMediaPacket().getSize();
		}
		
		if (dvrDuration > 0)
		{
			bitrate = (int) ((dataSize * 8 * 1000) / dvrDuration);
		}
		
		return bitrate;
	}
	
	/**
	 * Handles AMF types 9, 8 and 18 and returns null for any other type. The first data byte is
	 * read as the FLV tag header, so data must hold at least one byte. Timecodes go from
	 * milliseconds to 100 ns units, so 1,500 ms becomes 15,000,000.
	 */
	private final SmoothStreamingMediaPacket toSmoothPacket(AMFPacket amfPacket)
	{
		SmoothStreamingMediaPacket smoothPacket = null;
		
		int packetType = amfPacket.getType();
		int packetLength = amfPacket.getSize();
		long timecode = (amfPacket.getAbsTimecode() * 10000L);
		byte[] data = amfPacket.getData();
		
		int headerType = data[0] & 0xFF;
		
		// 9: video, 8: audio, 18: data
		if (packetType == 9)
		{
			int frameType = FLVUtils.getFrameType(headerType);
			int codec = FLVUtils.getVideoCodec(headerType);
			
			int cts = 0;
			// codec 7 (AVC) carries a composition time offset
			if (codec == 7)
			{
				// The offset is read only when the packet has at least 5 bytes. It is scaled like
				// the timecode, so 40 ms becomes 400,000.
				if (packetLength >= 5)
				{
					int timeOffset = FLVUtils.getVideoTimecodeOffset(data);
					cts = timeOffset * 10000;
				}
			}
			
			PacketFragment packetData = null;			
			PacketFragmentList payload = new PacketFragmentList();
			// The first 5 bytes are always skipped for video, whatever the codec. A packet of 1005
			// bytes gives a 1000-byte fragment starting at offset 5.
			payload.addPacketFragment(new PacketFragment(data, 5, packetLength - 5));
			smoothPacket = new SmoothStreamingMediaPacket();
			smoothPacket.setType(9);
			smoothPacket.getFragmentList().addPacketFragments(payload);
			smoothPacket.setTimecode(timecode);
			smoothPacket.setCTTS(cts);
			smoothPacket.setFrameType(frameType);
		}
		else if (packetType == 8)
		{
			// The one-byte audio flags are always skipped. AAC also skips its second header byte,
			// so a 300-byte AAC packet gives a 298-byte fragment starting at offset 2.
			int bytesFromStart = 1;
			// codec 10 (AAC) has an extra header byte
			if (FLVUtils.getAudioCodec(headerType) == 10)
			{
				bytesFromStart = 2;
			}
			
			smoothPacket = new SmoothStreamingMediaPacket();
			smoothPacket.setType(8);
			smoothPacket.setTimecode(timecode);
			smoothPacket.getFragmentList().addPacketFragment(new PacketFragment(data, bytesFromStart, packetLength - bytesFromStart));
		}
		else if (packetType == 18)
		{
			smoothPacket = new SmoothStreamingMediaPacket();
			smoothPacket.setType(18);
			smoothPacket.setTimecode(timecode);
			// Data packets are kept whole, from offset 0.
			smoothPacket.getFragmentList().addPacketFragment(new PacketFragment(data, 0, packetLength));
		}

		return smoothPacket;
	}
	
	/**
	 * Lays out the header fragment first, then every fragment of each packet in list order, and
	 * flattens them into one array.
	 */
	private final byte[] buildChunkBytes(List<DvrMediaPacket> packets, DvrChunkHeader header)
	{
		PacketFragmentList packetList = new PacketFragmentList();
		packetList.addPacketFragment(header.getHeaderData());
	
		SmoothStreamingMediaPacket smPacket;
		for (DvrMediaPacket packet : packets)
		{
			smPacket = packet.getSmoothMediaPacket();
			PacketFragmentList fragList = smPacket.getFragmentList();
			List<IPacketFragment> fragments = fragList.getFragments();
			for (IPacketFragment fragment : fragments)
			{
				packetList.addPacketFragment(fragment);
			}
		}
		return packetList.toByteArray();
	}
	
	/**
	 * A metadata chunk has zero duration. Its 90 kHz start is the millisecond timecode × 90, so
	 * 1000 ms becomes 90,000. Its bytes are the header buffer itself.
	 */
	@Override
	public DvrChunk createDvrOnMetadataChunk(long dvrStart, long timecode, AMFPacket metadata)
	{
		DvrChunk chunk = new DvrChunk();
		chunk.setPacketStart(timecode);
		chunk.setPacketStart90(timecode * 90L);
		chunk.setDvrStart(dvrStart);
		chunk.setDuration(0);
		
		DvrChunkHeader header = buildMetadataHeader(dvrStart, timecode, metadata);
		chunk.setBytes(header.getHeaderData().getBuffer());
		return chunk;
	}
	
	/**
	 * The holder's codec info is cast to MediaCodecInfoVideo, so a holder with other codec info
	 * throws ClassCastException. The bitrate is computed before the header because
	 * buildMediaHeader writes it into the chunk header atom.
	 */
	@Override
	public DvrChunk createDvrVideoChunk(long dvrStart, int sequenceNumber, int duration, DvrPacketHolder holder)
	{
		List<DvrMediaPacket> packets = toMediaPackets(holder);

		DvrChunk chunk = new DvrChunk();

		long packetTimecode = holder.getPacketTimecode();
		long packetTimecode90 = holder.getPacketTimecode90();
		long utcTimecode = holder.getUtcTimecode();

		chunk.setDvrStart(dvrStart);
		chunk.setDuration(duration);
		chunk.setUtcStart(utcTimecode);
		chunk.setPacketStart(packetTimecode);
		chunk.setPacketStart90(packetTimecode90);
		IMediaCodecInfo codec = holder.getCodecInfo();
		chunk.setMediaInfoVideo((MediaCodecInfoVideo) codec);
		
		int bitrate = computeBitrate(duration, packets);
		chunk.setBitrate(bitrate);
		
		// The entries are gathered into a new holder rather than reusing the source one. A null or
		// empty source leaves the new holder empty.
		DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder srcEncrypt = holder.getEncryptions();
		if (srcEncrypt != null)
		{
			if (!CollectionUtils.isEmpty(srcEncrypt.getEncrypts()))
			{
				for (IDvrEncryptionInfo info : srcEncrypt.getEncrypts())
				{
					encrypts.addEncryption(info);
				}
			}
		}
		
		chunk.setEncrypts(encrypts);

		DvrChunkHeader header = buildMediaHeader(dvrStart, sequenceNumber, duration, bitrate, holder);

		chunk.setBytes(buildChunkBytes(packets, header));

		return chunk;
	}

	/**
	 * Same steps as createDvrVideoChunk, except that the codec info is cast to MediaCodecInfoAudio
	 * and stored as audio info.
	 */
	@Override
	public DvrChunk createDvrAudioChunk(long dvrStart, int sequenceNumber, int duration,
			DvrPacketHolder holder)
	{
		List<DvrMediaPacket> packets = toMediaPackets(holder);
		DvrChunk chunk = new DvrChunk();

		long packetTimecode = holder.getPacketTimecode();
		long packetTimecode90 = holder.getPacketTimecode90();
		long utcTimecode = holder.getUtcTimecode();
		
		chunk.setDvrStart(dvrStart);
		chunk.setDuration(duration);
		chunk.setUtcStart(utcTimecode);
		chunk.setPacketStart(packetTimecode);
		chunk.setPacketStart90(packetTimecode90);
		
		IMediaCodecInfo codec = holder.getCodecInfo();
		chunk.setMediaInfoAudio((MediaCodecInfoAudio) codec);
		
		int bitrate = computeBitrate(duration, packets);
		chunk.setBitrate(bitrate);
		
		DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder srcEncrypt = holder.getEncryptions();
		if (srcEncrypt != null)
		{
			if (!CollectionUtils.isEmpty(srcEncrypt.getEncrypts()))
			{
				for (IDvrEncryptionInfo info : srcEncrypt.getEncrypts())
				{
					encrypts.addEncryption(info);
				}
			}
		}
		
		chunk.setEncrypts(encrypts);

		DvrChunkHeader header = buildMediaHeader(dvrStart, sequenceNumber, duration, bitrate, holder);

		chunk.setBytes(buildChunkBytes(packets, header));
		return chunk;
	}
	
	/**
	 * Same steps as the audio and video methods, but no codec info is set on the chunk.
	 */
	@Override
	public DvrChunk createDvrDataChunk(long dvrStart, int sequenceNumber, int duration,
			DvrPacketHolder holder)
	{
		long packetTimecode = holder.getPacketTimecode();
		long packetTimecode90 = holder.getPacketTimecode90();
		long utcTimecode = holder.getUtcTimecode();
		List<DvrMediaPacket> packets = toMediaPackets(holder);
		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(dvrStart);
		chunk.setDuration(duration);
		chunk.setUtcStart(utcTimecode);
		chunk.setPacketStart(packetTimecode);
		chunk.setPacketStart90(packetTimecode90);
		
		int bitrate = computeBitrate(duration, packets);
		chunk.setBitrate(bitrate);
		
		DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder srcEncrypt = holder.getEncryptions();
		if (srcEncrypt != null)
		{
			if (!CollectionUtils.isEmpty(srcEncrypt.getEncrypts()))
			{
				for (IDvrEncryptionInfo info : srcEncrypt.getEncrypts())
				{
					encrypts.addEncryption(info);
				}
			}
		}
		
		chunk.setEncrypts(encrypts);

		DvrChunkHeader header = buildMediaHeader(dvrStart, sequenceNumber, duration, bitrate, holder);
		chunk.setBytes(buildChunkBytes(packets, header));
		return chunk;
	}
}
