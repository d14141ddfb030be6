/*
 * Loads a stored DVR chunk file into memory and turns it into a DvrChunk. Both retrieveChunk
 * overloads follow the same path: get the bytes through an IDvrChunkReader, store them on the
 * chunk, build an atom tree, and look inside the top-level atom for a header child and a
 * codec-info child, each matched by a fixed GUID from DvrChunkCreator. Header values are copied by
 * setChunkFieldsByHeaderData, and codec info becomes the chunk's video or audio info. The
 * store-based overload first builds the reader from the store's configured class name.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> logClass = DvrChunkReaderUtils.class;

	/**
	 * Picks the reader class from the stream store's properties, falling back to a built-in
	 * default name. It returns null when no reader can be created or when reading fails; errors
	 * are logged rather than thrown.
	 */
	private static byte[] readChunkBytes(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkName)
	{

		byte[] chunkBytes = null;
		try
		{

			IDvrFileSystem fileSystem = streamStore.getFileSystem();

			String appInstanceName = appInstance.getContextStr();

			String defaultDvrChunkReader = FileChunk.replace(5, "");
			String dvrChunkReaderName = streamStore.getProperties().getPropertyStr(Base64.getChars("", 82), defaultDvrChunkReader);

			// A null stream is passed, so the factory attaches no I/O performance trackers to this
			// reader.
			IDvrChunkReader chunkReader = DvrChunkReaderFactory.createInstance(appInstance, null, dvrChunkReaderName, fileSystem, chunkName);
			if (chunkReader == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 62), Base64.getChars("", 4), appInstanceName, dvrChunkReaderName));
				return null;
			}

			chunkBytes = readChunkFile(chunkReader);
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 5), Base64.getChars("", 3), chunkName), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.replace(-49, ""), Base64.getChars("", 185), chunkName), e);
			e.printStackTrace();
		}

		return chunkBytes;
	}

	/**
	 * Reads the whole chunk in one call: open, size a buffer to the reader's length, read it, then
	 * close. A null reader or a short read gives null.
	 */
	public static byte[] readChunkFile(IDvrChunkReader chunkReader) throws IOException
	{
		byte[] chunkBytes = null;

		if (chunkReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.replace(6, ""), FileChunk.replace(-65, "")));
			return null;
		}

		String chunkName = chunkReader.getMediaName();

		try
		{

			chunkReader.open();
			// The length is cast to int, so the whole chunk has to fit in a single array.
			chunkBytes = new byte[(int)chunkReader.length()];
			int readCount = chunkReader.read(chunkBytes, 0, chunkBytes.length);

			// A partial read is reported with the name and both counts, e.g. 4000 of 4096 bytes,
			// and the method returns null instead of a truncated buffer.
			if (readCount != chunkBytes.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 4), FileChunk.replace(196, ""), chunkName, readCount, chunkBytes.length));
				return null;
			}

			// Close failures are ignored because the bytes have already been read in full.
			try
			{
				chunkReader.close();
			}
			catch (Exception ex)
			{
			}
			chunkReader = null;

		}
		catch (Exception e)
		{
			// Errors from open, length or read are caught and logged here instead of being passed
			// to the caller.
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.replace(567, ""), Base64.getChars("", 143), chunkName), e);
		}

		return chunkBytes;
	}

	/**
	 * Returns null only when no bytes could be read. If parsing throws, the chunk is still
	 * returned with the bytes and whatever fields were set before the failure.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkName)
	{

		DvrChunk chunk = new DvrChunk();
		try
		{

			byte[] chunkBytes = readChunkBytes(streamStore, appInstance, chunkName);
			if (chunkBytes == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.replace(2773, ""), FileChunk.replace(32, ""), chunkName));
				return null;
			}

			chunk.setBytes(chunkBytes);
			AtomBytesToTree atomTreeBuilder = new AtomBytesToTree();
			// Only the named top-level atom is searched; without it the chunk carries raw bytes
			// and no header or codec fields.
			IAtom uuidAtom = atomTreeBuilder.bytesToAtoms(chunkBytes).getAtom(Base64.getChars("", 585));
			if (uuidAtom != null)
			{
				// The child atom is matched by both its type and the header GUID, so other
				// children of the same type are skipped.
				IAtom dvrHeaderAtom = uuidAtom.getAtom(Base64.getChars("", 105), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (dvrHeaderAtom != null)
				{
					UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(dvrHeaderAtom);
					setChunkFieldsByHeaderData(chunk, headerData);

				}

				IAtom mediaInfoAtom = uuidAtom.getAtom(FileChunk.replace(74, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (mediaInfoAtom != null)
				{
					UUIDCodecInfoData mediaInfo = AtomDetailParser.parseUUIDCodecAtom(mediaInfoAtom);
					// A type of 0x09 fills the video info and 0x08 the audio info; any other type
					// leaves both unset, and codecInfo is cast to match.
					if (mediaInfo.type == 0x09)
						chunk.setMediaInfoVideo((MediaCodecInfoVideo)mediaInfo.codecInfo);
					else if (mediaInfo.type == 0x08)
						chunk.setMediaInfoAudio((MediaCodecInfoAudio)mediaInfo.codecInfo);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 141), FileChunk.replace(3, ""), chunkName), e);
		}

		return chunk;
	}

	/**
	 * Copies the parsed header onto the chunk, mapping realStart to the chunk's UTC start and
	 * keeping both packet start values.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk chunk, UUIDDvrHeaderData headerData)
	{
		chunk.setDvrStart(headerData.dvrStart);
		chunk.setUtcStart(headerData.realStart);
		chunk.setPacketStart(headerData.packetStart);
		chunk.setPacketStart90(headerData.packetStart90);
		chunk.setDuration(headerData.duration);
		chunk.setBitrate(headerData.bitrate);
		chunk.setEncrypts(headerData.encrypts);
	}
	
	/**
	 * Same parsing as the store-based overload, but with a reader the caller has already built. A
	 * null reader or unreadable bytes give null.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader chunkReader)
	{

		if (chunkReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.replace(1175, ""), FileChunk.replace(-63, "")));
			return null;
		}
		
		String chunkName = chunkReader.getMediaName();
		
		DvrChunk chunk = null;
		try
		{

			// The chunk is created inside the try, so any exception after this line still returns
			// it, possibly with only some fields set.
			chunk = new DvrChunk();
			
			byte[] chunkBytes = readChunkFile(chunkReader);
			if (chunkBytes == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", -103), FileChunk.replace(78, ""), chunkName));
				return null;
			}

			chunk.setBytes(chunkBytes);
			AtomBytesToTree atomTreeBuilder = new AtomBytesToTree();
			IAtom uuidAtom = atomTreeBuilder.bytesToAtoms(chunkBytes).getAtom(FileChunk.replace(3, ""));
			if (uuidAtom != null)
			{
				IAtom dvrHeaderAtom = uuidAtom.getAtom(FileChunk.replace(-69, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (dvrHeaderAtom != null)
				{
					UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(dvrHeaderAtom);
					setChunkFieldsByHeaderData(chunk, headerData);
				}

				IAtom mediaInfoAtom = uuidAtom.getAtom(FileChunk.replace(437, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (mediaInfoAtom != null)
				{
					UUIDCodecInfoData mediaInfo = AtomDetailParser.parseUUIDCodecAtom(mediaInfoAtom);
					if (mediaInfo.type == 0x09)
						chunk.setMediaInfoVideo((MediaCodecInfoVideo)mediaInfo.codecInfo);
					else if (mediaInfo.type == 0x08)
						chunk.setMediaInfoAudio((MediaCodecInfoAudio)mediaInfo.codecInfo);
				}
			}

		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.replace(4, ""), Base64.getChars("", 86), chunkName), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.replace(777, ""), Base64.getChars("", 4), chunkName), e);
			e.printStackTrace();
		}

		return chunk;
	}
}
