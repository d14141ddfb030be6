/*
 * Computes the sizes of MP4 boxes and writes them into a caller-supplied byte array. It covers
 * init files (ftyp, moov and its trak tree with empty sample tables), DASH segment headers (styp,
 * sidx) and fragments (moof with mfhd, traf, tfhd, tfdt, trun, sdtp, optional uuid and PlayReady
 * boxes, then mdat). Each writer takes an offset and reserves an 8-byte header with startAtom. It
 * writes the payload, calls stopAtom to back-fill the size and type, and returns the new offset.
 * Container boxes instead push their payload start onto the MP4FragmentWriterContext in
 * writeStartX and pop it in writeStopX, so opens and closes must nest. The get*Size methods mirror
 * the writers byte for byte so callers can size buffers first, and any change to one side must be
 * made to the other.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static helpers and constants and keeps no state of its own. Per-call data comes from
 * MP4FragmentWriterMedia, and the only cross-call state is the start-location stack inside
 * MP4FragmentWriterContext.
 */
public class MP4FragmentWriter
{
	/**
	 * Identifier bytes copied at the start of the PlayReady box payload. getPlayReadySize counts
	 * GUIDESIZE bytes for them, so the estimate and the written box agree only when this array is
	 * 16 bytes long.
	 */
	public final static byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.replace(381 / 66, ""));
	public final static String DURATION_GUID = "";
	public final static byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(Base64.getChars("", 20 + 79));
	/**
	 * These offsets match the duration uuid laid out by writeAtomUUIDDuration when measured from
	 * the end of the 8-byte box header with a 16-byte identifier. 16 + 4 version/flags = 20 for
	 * the 8-byte start time, and 20 + 8 = 28 for the 8-byte duration.
	 */
	public final static int DURATION_BUFFER_OFFSET_TO_START = 20;
	public final static int DURATION_BUFFER_OFFSET_TO_DURATION = 28; 
	public final static String READ_AHEAD_GUID = "";
	/**
	 * Copied at the start of the read-ahead uuid payload by writeAtomUUIDReadAhead. The size
	 * helpers count GUIDESIZE bytes for it.
	 */
	public final static byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.replace(17 * 3, ""));
	
	/**
	 * Every box starts with a 4-byte size and a 4-byte type. startAtom skips this many bytes and
	 * stopAtom fills them afterwards.
	 */
	public static final int ATOMHEADERSIZE = 8;
	/**
	 * Full boxes carry one version byte followed by three flag bytes.
	 */
	public static final int VERSIONFLAGSSIZE = 4;
	/**
	 * Bytes counted for each uuid box identifier in every size estimate in this class.
	 */
	public static final int GUIDESIZE = 16;

	/**
	 * Bit values for the trun flags field. getTRUNSize and writeAtomTRUNDASH test media.trunFlags
	 * against the same bits, so the size and the written box stay in step. For example, 0x301
	 * selects data offset, per-sample duration and per-sample size.
	 */
	public static final int MP4_TRUN_DATA_OFFSET = 1; 
	public static final int MP4_TRUN_FIRST_FLAGS = 4; 
	public static final int MP4_TRUN_SAMPLE_DURATION = 256;
	public static final int MP4_TRUN_SAMPLE_SIZE = 512; 
	public static final int MP4_TRUN_SAMPLE_FLAGS = 1024; 
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 2048; 
	
	/**
	 * Sums getSize() over all packets, which is the mdat payload length. An empty packet list
	 * gives 0.
	 */
	public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		int mdatSize = 0;
		for (IMP4MediaPacket p : media.packets)
			mdatSize += p.getSize();
		
		return mdatSize;
	}

	/**
	 * Counts packet payload bytes too, which is the usual case for a complete fragment.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return getFragmentSize(media, true);
	}
	
	/*
	  Fragment Layout:

	    moof
	    moof - mfhd
	    moof - traf
	      traf - tfhd
	      traf - trun
	      traf - sdtp
	      traf - uuid (optional)
	      traf - playready uuid (optional)
	    mdat
	    mdat - data (multiple packet)

		Fragment Size: SIZE MOOF + SIZE MDAT
			SIZE MOOF: 
				atom header							8
				mfhd								16
				traf header							8
				tfhd								16 + optional 4
				traf trun							16 + #samples*12
				traf sdtp							12 + #samples
				traf uuid							optional uuid
				traf samp uuid playready			optional uuid
			SIZE MDAT:
				atom header							8
				Size of Packets						sum of packet sizes
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media, boolean containsTrunPacketSizes)
	{
		// Worked example: two packets of 100 and 200 bytes, no default sample flags, no uuid boxes
		// and no PlayReady data. That gives moof 8 + mfhd 16 + traf 8 + tfhd 16 + trun 40 + sdtp
		// 14 = 102, plus mdat 8 + 300, for 410 bytes in all.
		int fragmentSize = 0;
		int packetCount = media.packets.size();
		int mdatSize = 0;
		
		// 12 bytes per sample matches writeAtomTRUN. Its fixed flags 0xb00 (0x100 | 0x200 | 0x800)
		// write duration, size and composition offset for every packet, 4 bytes each.
		int trunSize = 12 * packetCount;
		
		// compute # of bytes in media payload
		if (containsTrunPacketSizes)
		{
			// When containsTrunPacketSizes is false this loop is skipped. mdatSize then stays 0
			// and only the 8-byte mdat header is counted, leaving the payload to the caller.
			for (IMP4MediaPacket p : media.packets)
				mdatSize += p.getSize();
		}
		
		// compute # of bytes in moof
		fragmentSize += ATOMHEADERSIZE;				// moof header
		
			// mfhd 
		fragmentSize += ATOMHEADERSIZE;				// mfhd header
		fragmentSize += VERSIONFLAGSSIZE;			// version, flags (combined)
		fragmentSize += 4; 	 						// sequence number
		
			// traf
        fragmentSize += ATOMHEADERSIZE;			  	// traf header

        	// tfhd
        fragmentSize += ATOMHEADERSIZE;			  	// tfhd
        fragmentSize += VERSIONFLAGSSIZE;    		// version, flags
        fragmentSize += 4;            				// track id
		// A negative tfhdDefaultSampleFlags means the field is absent. writeAtomTFHD applies the
		// same test both to set flag 0x20 and to write the extra 4 bytes.
		if (media.tfhdDefaultSampleFlags >= 0)
			fragmentSize += 4; 						// track default sample flags

            // trun
		fragmentSize += ATOMHEADERSIZE;				// trun
		fragmentSize += VERSIONFLAGSSIZE;			// version, flags (combined)
        fragmentSize += 4; 							// sample count
		fragmentSize += trunSize; 					// samples
		
			// sdtp
		fragmentSize += ATOMHEADERSIZE;				// sdtp
		fragmentSize += VERSIONFLAGSSIZE;			// version, flags (combined)
		// sdtp carries one byte per packet, as writeAtomSDTP writes.
		fragmentSize += packetCount; 				// samples
		
			// duration and read-ahead uuids
		if (media.writeUUID)
		{
			// Duration uuid: header, 16-byte identifier, version/flags, then an 8-byte start and
			// an 8-byte duration, 44 bytes in all, matching writeAtomUUIDDuration.
			fragmentSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8;
			// Read-ahead uuid: 29 fixed bytes including a one-byte entry count, plus 16 bytes per
			// entry (the shift by 4 multiplies by 16). Two entries give 29 + 32 = 61.
			// readAheadDurations must be non-null whenever writeUUID is set.
			fragmentSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (media.readAheadDurations.length << 4);
		}
		
			// playready uuid
		fragmentSize += getPlayReadySize(media.playReadySampleData); 

		// compute # of bytes in mdat
		fragmentSize += ATOMHEADERSIZE + mdatSize;	// mdat header and data

		return(fragmentSize);
	}

	/**
	 * Sums the boxes of a DASH init file: ftyp, moov header, mvhd, iods, mvex with one trex per
	 * track, then one trak subtree per present track. Either argument may be null but not both,
	 * because the root media is dereferenced for ftyp, mvhd and iods.
	 */
	public static int getDashInitFileSize(MP4FragmentWriterMedia vidmedia, MP4FragmentWriterMedia audmedia)
	{
		int size = 0;
		// Audio media is preferred for the file-level boxes, which is the reverse of the
		// video-first choice in getSTYPSize and writeAtomSIDX.
		MP4FragmentWriterMedia rootmedia = audmedia;
		if (rootmedia == null)
			rootmedia = vidmedia;

		List<MP4FragmentWriterMedia> mediaList = new ArrayList<MP4FragmentWriterMedia>();
		if (audmedia != null)
			mediaList.add(audmedia);
		if (vidmedia != null)
			mediaList.add(vidmedia);

		// ftype
		size += getFTYPSize(rootmedia);

		// moov
		size += ATOMHEADERSIZE;  // moov
		// mvhd is 108 bytes for version 0 and 120 for later versions, decided by the root media's
		// mvhdVersion only.
		size += getMVHDSize(rootmedia); 
		// iods is a fixed 21 bytes; see getIODSSize.
		size += getIODSSize(rootmedia); 

		// mvex
		size += ATOMHEADERSIZE;  // mvex
		for (MP4FragmentWriterMedia m : mediaList)
			size += getTREXSize(m);

		// moov trak
		for (MP4FragmentWriterMedia m : mediaList)
		{
			size += ATOMHEADERSIZE;  // trak
			size += getTKHDSize(m); 
			size += ATOMHEADERSIZE;  // mdia
			size += getMDHDSize(m); 
			size += getHDLRSize(m); 
			size += ATOMHEADERSIZE;  // minf
			// 20 bytes for video, 16 for audio and 12 for any other trackType.
			size += getVMHDSMHDSize(m); 
			size += ATOMHEADERSIZE;  // dinf
			size += getDREFSize(m); 
			size += ATOMHEADERSIZE;  // stbl
			size += getSTSDSize(m); 
			// The four sample tables are written empty because samples are described in fragments.
			// They add 16 (stts), 16 (stsc), 20 (stsz) and 16 (stco) bytes per track.
			size += getSTTSEmpty(m); 
			size += getSTSCEmpty(m); 
			size += getSTSZEmpty(m); 
			size += getSTCOEmpty(m); 
		}


		return size;
	}

	/**
	 * Size of the segment header: styp, whose length depends on the brand strings, plus a
	 * single-reference sidx that is always 44 bytes.
	 */
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia vidmedia, MP4FragmentWriterMedia audmedia)
	{
		int size = 0;

		// styp
		size += getSTYPSize(vidmedia, audmedia);

		// sidx
		size += getSIDXSize(vidmedia, audmedia);

		return size;
	}

	/**
	 * Counts moof and mfhd, then for each present track a traf holding tfhd, tfdt, trun, optional
	 * uuid boxes and PlayReady data, then the 8-byte mdat header. No sdtp and no sample payload
	 * are counted, so the caller adds the media bytes.
	 */
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia vidmedia, MP4FragmentWriterMedia audmedia)
	{
		int size = 0;

		size += ATOMHEADERSIZE;

		// mfhd 
		size += ATOMHEADERSIZE;  // mfhd
		size += VERSIONFLAGSSIZE;
		// The sequence number is 4 bytes. VERSIONFLAGSSIZE is reused here only because it is also
		// 4.
		size += VERSIONFLAGSSIZE; // sequence number

		// Video is counted before audio, and a null media skips its traf entirely. This lets a
		// single call cover audio-only, video-only or muxed fragments.
		for (int i = 0; i < 2; i++)
		{
			MP4FragmentWriterMedia m = null;
			switch (i)
			{
			case 0:
				m = vidmedia;
				break;
			case 1: 
				m = audmedia;
				break;
			}
			if (m == null)
				continue;

			size += ATOMHEADERSIZE; // traf
			// tfhd: header, version/flags and track id, 16 bytes before the optional default
			// sample flags.
			size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;	// tfhd
			if (m.tfhdDefaultSampleFlags >= 0)
				size += 4; 	// tfhd - default sample flags

			size += getTFDTSize(m);
			// trun varies with media.trunFlags and the packet count; see getTRUNSize.
			size += getTRUNSize(m);

			// duration and read-ahead uuids
			if (m.writeUUID)
			{
				size += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8;
				size += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (m.readAheadDurations.length << 4);
			}

			size += getPlayReadySize(m.playReadySampleData);
		}

		// Only the mdat header is counted; the payload bytes are left to the caller.
		size += ATOMHEADERSIZE;	// mdat

		return size;
	}

	/**
	 * Single-track form of getDashFragmentMOOFHeaderSize with the same per-traf accounting and the
	 * same exclusions (no sdtp, no mdat payload).
	 */
	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia media)
	{
		int size = 0;

		size += ATOMHEADERSIZE;

		// mfhd 
		size += ATOMHEADERSIZE;  // mfhd
		size += VERSIONFLAGSSIZE;
		size += VERSIONFLAGSSIZE; // sequence number

		size += ATOMHEADERSIZE; // traf
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;	// tfhd
		if (media.tfhdDefaultSampleFlags >= 0)
			size += 4; 	// tfhd - default sample flags

		size += getTFDTSize(media);
		size += getTRUNSize(media);

		// duration and read-ahead uuids
		if (media.writeUUID)
		{
			size += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8;
			size += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (media.readAheadDurations.length << 4);
		}

		size += getPlayReadySize(media.playReadySampleData);

		size += ATOMHEADERSIZE;	// mdat

		return size;
	}

	/**
	 * With a key id the size is 8 + 16 + 4 + 20 + 4 + getSize(). A getSize() of 40 gives 92, or 72
	 * without a key id. The 20 bytes assume a 16-byte key id after the 3-byte algorithm id and
	 * 1-byte IV length that writeAtomPlayReadyTrackUUID writes.
	 */
	public static int getPlayReadySize(PlayReadySampleData sampleData)
	{
		int size = 0;
		if (sampleData != null)
		{
			int keyIdSize = 0;
			if (sampleData.getKeyId() != null)
			{
				keyIdSize = 3 + 1 + 16;	// algorithm id, iv length, key id
			}
			
			// The trailing 4 is the sample count. For the estimate to match the writer, getSize()
			// must equal the total length of the fragments it copies.
			size += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + keyIdSize + 4 + sampleData.getSize();
		}
		
		return size;
	}
	
	/**
	 * Reserves the 8-byte header by advancing the offset and writes nothing yet. The returned
	 * value is the payload start, which callers later hand back to stopAtom. buffer and context
	 * are not touched here.
	 */
	public static int startAtom(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{
		return offset += ATOMHEADERSIZE;
	}

	/**
	 * Back-fills the header reserved by startAtom. startOffset is the payload start, so the header
	 * sits at startOffset - 8 and holds payload length + 8. Example: a payload from 108 to 140
	 * gives size 40 written at 100. All payload, including nested boxes, must already be written,
	 * and fourcc must yield 4 bytes.
	 */
	public static void stopAtom(byte[] buffer, int offset, MP4FragmentWriterContext context, String fourcc, int startOffset)
	{
		int size = offset - startOffset;
		// offset - size - ATOMHEADERSIZE simplifies to startOffset - 8, the spot startAtom
		// skipped.
		int startatompos = offset - size - ATOMHEADERSIZE;
		BufferUtils.intToByteArray(size + ATOMHEADERSIZE, buffer, startatompos, 4);
		System.arraycopy(fourcc.getBytes(), 0, buffer, startatompos + 4, 4);
	}
	
	/**
	 * Takes the size from frontSize rather than from bytes already written, and places the header
	 * in the 8 bytes before offset. This lets a header be filled before its payload exists: a
	 * frontSize of 3000 writes 3008. startOffset does not affect the result.
	 */
	public static void stopAtom(byte[] buffer, int offset, MP4FragmentWriterContext context, String fourcc, int startOffset, int frontSize)
	{
		int size = frontSize;
		int startatompos = offset - ATOMHEADERSIZE;
		BufferUtils.intToByteArray(size + ATOMHEADERSIZE, buffer, startatompos, 4);
		System.arraycopy(fourcc.getBytes(), 0, buffer, startatompos + 4, 4);
	}


    /**
     * Opens a container: reserves the header and pushes the payload start onto the context stack.
     * The matching writeStop call pops it, so containers must be closed inner first, like nested
     * parentheses.
     */
    public static int writeStartMOOF(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
    	offset = startAtom(buffer, offset, context);
    	context.pushStartLoc(offset);
    	return offset;
    }
    	
    /**
     * Closes the most recently opened container. offset must be the end of everything written
     * inside it. It is returned unchanged because the header lies before it.
     */
    public static int writeStopMOOF(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
    	stopAtom(buffer, offset, context, FileChunk.replace(-34 - -54, ""), context.popStartLoc());
   		return offset;
    }
    	
    /**
     * Same open pattern as writeStartMOOF; the start location stays on the context stack until the
     * paired close.
     */
    public static int writeStartMOOV(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
    	offset = startAtom(buffer, offset, context);
    	context.pushStartLoc(offset);
    	return offset;
    }
    	
    /**
     * Pops whatever start location is on top, so any container opened after the moov open must
     * already be closed.
     */
    public static int writeStopMOOV(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
    	stopAtom(buffer, offset, context, Base64.getChars("", 733 / 126), context.popStartLoc());
   		return offset;
    }
    	
    /**
     * Pushes the payload start so the trak close can size everything written for the track.
     */
    public static int writeStartTRAK(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
    	offset = startAtom(buffer, offset, context);
    	context.pushStartLoc(offset);
    	return offset;
    }
    	
    /**
     * Closes the track container after its mdia subtree has been closed.
     */
    public static int writeStopTRAK(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
    	stopAtom(buffer, offset, context, FileChunk.replace(415 / 63, ""), context.popStartLoc());
   		return offset;
    }
    	
    /**
     * Opened here and closed by either writeStopMDAT overload, each of which pops this start
     * location.
     */
    public static int writeStartMDAT(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
    	offset = startAtom(buffer, offset, context);
    	context.pushStartLoc(offset);
    	return offset;
    }
    	
    /**
     * Pops the top start location, so it must follow the close of every box opened inside the
     * media container.
     */
    public static int writeStopMDIA(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
    	stopAtom(buffer, offset, context, Base64.getChars("", 73 + 67), context.popStartLoc());
   		return offset;
    }
    	
    /**
     * Opens the media container; its size is known only once minf and everything inside it are
     * written.
     */
    public static int writeStartMDIA(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
    	offset = startAtom(buffer, offset, context);
    	context.pushStartLoc(offset);
    	return offset;
    }
    	
    /**
     * Closes the extends container after all trex boxes inside it are written.
     */
    public static int writeStopMVEX(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
    	stopAtom(buffer, offset, context, Base64.getChars("", 542 / 107), context.popStartLoc());
   		return offset;
    }
    	
    /**
     * Opens the container that holds one trex per track.
     */
    public static int writeStartMVEX(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
    	offset = startAtom(buffer, offset, context);
    	context.pushStartLoc(offset);
    	return offset;
    }
    	
    /**
     * Closes the media-information container; its dinf and stbl children must already be closed.
     */
    public static int writeStopMINF(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
    	stopAtom(buffer, offset, context, Base64.getChars("", 51 - 30), context.popStartLoc());
   		return offset;
    }
    	
    /**
     * Opens the media-information container on the context stack.
     */
    public static int writeStartMINF(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
    	offset = startAtom(buffer, offset, context);
    	context.pushStartLoc(offset);
    	return offset;
    }
    	
    /**
     * Closes the data-information container around the dref box.
     */
    public static int writeStopDINF(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
    	stopAtom(buffer, offset, context, Base64.getChars("", 933 / 170), context.popStartLoc());
   		return offset;
    }
    	
   
    /**
     * Opens the sample-table container that holds stsd and the empty sample tables.
     */
    public static int writeStartSTBL(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
    	offset = startAtom(buffer, offset, context);
    	context.pushStartLoc(offset);
    	return offset;
    }
    	
    /**
     * Closes the sample-table container once its children are written.
     */
    public static int writeStopSTBL(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
    	stopAtom(buffer, offset, context, FileChunk.replace(21 + 67, ""), context.popStartLoc());
   		return offset;
    }
    	
    /**
     * Opens the data-information container on the context stack.
     */
    public static int writeStartDINF(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
    	offset = startAtom(buffer, offset, context);
    	context.pushStartLoc(offset);
    	return offset;
    }
    	
    /**
     * Sizes mdat from the bytes written since writeStartMDAT, so all packet data must already be
     * in the buffer.
     */
    public static int writeStopMDAT(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
    	stopAtom(buffer, offset, context, FileChunk.replace(7 * 41, ""), context.popStartLoc());
   		return offset;
    }
    	
    /**
     * Pops the start location to keep the context stack balanced but sizes the box from frontSize.
     * offset must be the payload start returned by writeStartMDAT so the header lands in the 8
     * reserved bytes, which lets the mdat header be written before the media data.
     */
    public static int writeStopMDAT(byte[] buffer, int offset, MP4FragmentWriterContext context, int frontSize)
    {
    	stopAtom(buffer, offset, context, Base64.getChars("", -33 - 36), context.popStartLoc(), frontSize);
   		return offset;
    }
    	
    /**
     * Opens a track fragment; the tfhd, tfdt, trun and other boxes written inside are sized when
     * it closes.
     */
    public static int writeStartTRAF(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
    	offset = startAtom(buffer, offset, context);
    	context.pushStartLoc(offset);
    	return offset;
    }
    	
    /**
     * Closes the track fragment; moof itself is closed later by writeStopMOOF.
     */
    public static int writeStopTRAF(byte[] buffer, int offset, MP4FragmentWriterContext context)
    {
    	stopAtom(buffer, offset, context, FileChunk.replace(-55 - 61, ""), context.popStartLoc());
   		return offset;
    }
    	
    /**
     * 12 bytes plus the byte lengths of the major brand and every compatible brand. A 4-character
     * major brand with two 4-character compatible brands gives 8 + 4 + 4 + 8 = 24. Video media is
     * preferred over audio, and at least one must be non-null.
     */
    public static int getSTYPSize(MP4FragmentWriterMedia vidmedia, MP4FragmentWriterMedia audmedia)
	{
		int size = ATOMHEADERSIZE + 4;	// header, majorBrandVersion

		MP4FragmentWriterMedia primarymedia = vidmedia;
		if (primarymedia == null)
			primarymedia = audmedia;

		// majorBrand
		size += primarymedia.majorBrand.getBytes().length;

		for (int i = 0; i <primarymedia.compatibleBrands.length; i++)
		{
			size += primarymedia.compatibleBrands[i].getBytes().length;
		}
		
		return size;
	}
    
	/**
	 * Writes the major brand, a 4-byte version, then the compatible brands with no separators, so
	 * each brand string must already be in its exact byte form. On any exception, such as a buffer
	 * that is too small, the error is logged and the offset reached so far is returned with the
	 * header possibly unfilled.
	 */
	public static int writeAtomSTYP(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia vidmedia, MP4FragmentWriterMedia audmedia)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			offset = startAtomSection;

			MP4FragmentWriterMedia primarymedia = vidmedia;
			if (primarymedia == null)
				primarymedia = audmedia;

			// majorBrand
			byte[] chars = primarymedia.majorBrand.getBytes();
			System.arraycopy(chars, 0, buffer, offset, chars.length);
			offset += chars.length;

			// majorBrandVersion
			BufferUtils.intToByteArray(primarymedia.majorBrandVersion, buffer, offset, 4);
			offset += 4;

			for (int i = 0; i < primarymedia.compatibleBrands.length; i++)
			{
				chars = primarymedia.compatibleBrands[i].getBytes();
				System.arraycopy(chars, 0, buffer, offset, chars.length);
				offset += chars.length;
			}
			
			// calculate box size
			stopAtom(buffer, offset, context, Base64.getChars("", 39 + 61), startAtomSection);
		}
		catch (Exception e)
		{
			// Every writer in this class handles failure this way, so callers get an offset back
			// rather than an exception and must size buffers from the get*Size helpers to avoid
			// partial boxes.
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars("", 383 / 81) + e.toString());
		}
		return offset;
	}

    /**
     * Same arithmetic as getSTYPSize, but from one media. getDashInitFileSize passes audio when it
     * is present.
     */
    public static int getFTYPSize(MP4FragmentWriterMedia media)
    {
   		int size = ATOMHEADERSIZE + 4;	// header, majorBrandVersion

    	// majorBrand
    	size += media.majorBrand.getBytes().length;

		for (int i = 0; i <media.compatibleBrands.length; i++)
		{
	    	size += media.compatibleBrands[i].getBytes().length;
		}
    	
    	return size;
    }
    
	/**
	 * Same byte layout as writeAtomSTYP, taking brands from the single media passed in.
	 */
	public static int writeAtomFTYP(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			offset = startAtomSection;

			// majorBrand
			byte[] chars = media.majorBrand.getBytes();
			System.arraycopy(chars, 0, buffer, offset, chars.length);
			offset += chars.length;

			// majorBrandVersion
			BufferUtils.intToByteArray(media.majorBrandVersion, buffer, offset, 4);
			offset += 4;

			for (int i = 0; i < media.compatibleBrands.length; i++)
			{
				chars = media.compatibleBrands[i].getBytes();
				System.arraycopy(chars, 0, buffer, offset, chars.length);
				offset += chars.length;
			}
			
			// calculate box size
			stopAtom(buffer, offset, context, FileChunk.replace(1271 / 214, ""), startAtomSection);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars("", 7 * 23) + e.toString());
		}
		return offset;
	}
	
    /**
     * A fixed 44 bytes: 8 header, 4 version/flags and 32 bytes of fields for one reference with
     * 32-bit times. The media arguments do not change the size.
     */
    public static int getSIDXSize(MP4FragmentWriterMedia vidmedia, MP4FragmentWriterMedia audmedia)
    {
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE;	// 4

		size += 4; // reference id;				// 8
		size += 4; // timescale					// 12
		size += 4; // earliest presentation time	// 16
		size += 4; // first offset				// 20
		size += 2; // reserved					// 22
		size += 2; // ref count					// 24
		size += 4; // ref size					// 28	
		size += 4; // ref duration				// 32
		size += 4; // sap info					// 36

    	return size;
    }
    
	/**
	 * Writes a version-0 sidx with one reference. Timescale, reference id, first offset and
	 * duration come from the primary media, which is video if present, else audio. The reference
	 * size is the mdatSize argument plus each present track's mediaSize: an argument of 16 with
	 * video 5000 and audio 800 gives 5816.
	 */
	public static int writeAtomSIDX(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia vidmedia, MP4FragmentWriterMedia audmedia, int mdatSize)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			offset = startAtomSection;
			
			MP4FragmentWriterMedia primarymedia = vidmedia;
			if (primarymedia == null)
				primarymedia = audmedia;

			if (primarymedia != null)
			{
				// version and flags
				buffer[offset] = 0;
				offset += 1;
				BufferUtils.intToByteArray(0, buffer, offset, 3);
				offset += 3;

				// reference
				BufferUtils.intToByteArray(primarymedia.sidxReferenceId, buffer, offset, 4);
				offset += 4;

				// timescale
				BufferUtils.longToByteArray(primarymedia.timescale, buffer, offset, 4);
				offset += 4;

				// earliest presentation time
				long time = Long.MAX_VALUE;
				if (vidmedia != null)
				{
					mdatSize += vidmedia.mediaSize;
					if (vidmedia.startTimecode < time)
						time = vidmedia.startTimecode;
				}
				if (audmedia != null)
				{
					mdatSize += audmedia.mediaSize;
					if (audmedia.startTimecode < time)
						time = audmedia.startTimecode;
				}

				BufferUtils.longToByteArray(time, buffer, offset, 4); 
				offset += 4;

				// first offset
				BufferUtils.longToByteArray(primarymedia.sidxFirstOffset, buffer, offset, 4); 
				offset += 4;

				// reserved
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset += 2;

				// ref count
				BufferUtils.intToByteArray(1, buffer, offset, 2);
				offset += 2;

				// ref size
				BufferUtils.intToByteArray(mdatSize, buffer, offset, 4);

				offset += 4;

				// ref duration
				BufferUtils.longToByteArray(primarymedia.duration, buffer, offset, 4);
				offset += 4;

				// sap info
				long temp = (audmedia!=null) ? 0x80000000 : 0x0;
				BufferUtils.longToByteArray(temp, buffer, offset, 4);
				offset += 4;

				// calculate box size
				stopAtom(buffer, offset, context, Base64.getChars("", -63 - -10), startAtomSection);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.replace(-17 - -32, "") + e.toString());
		}
		return offset;
	}
	
	/**
	 * 16-byte box whose only payload after version/flags is media.sequenceNumber.
	 */
	public static int writeAtomMFHD(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			offset = startAtomSection;

			// version and flags
			buffer[offset] = 0;
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// sequence number
			BufferUtils.intToByteArray(media.sequenceNumber, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset, context, FileChunk.replace(550 / 109, ""), startAtomSection);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.replace(206 / 52, "") + e.toString());
		}
		return offset;
	}

	/**
	 * Flag 0x20 and the trailing default-sample-flags field appear together only when
	 * tfhdDefaultSampleFlags is non-negative, giving 16 or 20 bytes. Every size helper applies the
	 * same test.
	 */
	public static int writeAtomTFHD(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			int bitflags = 0;
			offset = startAtomSection;

			// version and flags
			buffer[offset] = 0;
			offset += 1;

			// bitflags
			if (media.tfhdDefaultSampleFlags >= 0)
				bitflags |= 0x20;
			BufferUtils.intToByteArray(bitflags, buffer, offset, 3);
			offset += 3;

			// track id
			BufferUtils.intToByteArray(media.trackId, buffer, offset, 4);
			offset += 4;

			// default sample flags
			if (media.tfhdDefaultSampleFlags >= 0)
			{
				BufferUtils.longToByteArray(media.tfhdDefaultSampleFlags, buffer, offset, 4);
				offset += 4;
			}
			stopAtom(buffer, offset, context, Base64.getChars("", 15 * 59), startAtomSection);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars("", 633 / 188) + e.toString());
		}
		return offset;
	}

    /**
     * Empty stts: header, version/flags and a zero entry count, 16 bytes.
     */
    public static int getSTTSEmpty(MP4FragmentWriterMedia media)
    {
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
    }

	/**
	 * Writes zero entries; sample timing is carried by each fragment's trun instead.
	 */
	public static int writeAtomSTTSEmpty(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			offset = startAtomSection;

			// version and flags
			buffer[offset] = 0;
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// entry count
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset, context, Base64.getChars("", 121 - 88), startAtomSection);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars("", 2 + 6) + e.toString());
		}
		return offset;
	}

    /**
     * Empty stsc, 16 bytes, the same shape as the empty stts.
     */
    public static int getSTSCEmpty(MP4FragmentWriterMedia media)
    {
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
    }

	public static int writeAtomSTSCEmpty(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			offset = startAtomSection;

			// version and flags
			buffer[offset] = 0;
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// entry count
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset, context, FileChunk.replace(-3 - 56, ""), startAtomSection);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.replace(49 * 31, "") + e.toString());
		}
		return offset;
	}

    /**
     * Empty stsz is 4 bytes longer than the others because it carries both a default sample size
     * and a sample count, both zero.
     */
    public static int getSTSZEmpty(MP4FragmentWriterMedia media)
    {
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 8;
    }

	public static int writeAtomSTSZEmpty(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			offset = startAtomSection;

			// version and flags
			buffer[offset] = 0;
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// sample size
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			// sample count
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset, context, FileChunk.replace(292 / 74, ""), startAtomSection);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.replace(105 - 57, "") + e.toString());
		}
		return offset;
	}

    /**
     * Empty stco, 16 bytes with a zero entry count.
     */
    public static int getSTCOEmpty(MP4FragmentWriterMedia media)
    {
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
    }

	public static int writeAtomSTCOEmpty(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			offset = startAtomSection;

			// version and flags
			buffer[offset] = 0;
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// entry count
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset, context, Base64.getChars("", 115 - 91), startAtomSection);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.replace(117 + 9, "") + e.toString());
		}
		return offset;
	}

	/**
	 * 8 + 4 + 7 payload bytes + 2 descriptor-header bytes (a length of 7 fits in one length byte)
	 * = 21.
	 */
	public static int getIODSSize(MP4FragmentWriterMedia media)
	{
		int	size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 7;	// object descriptor id, profile levels
		int sizeDescriptorHeader = getDescriptorHeaderSize(0x10, 7);
		size += sizeDescriptorHeader;
		return size;
	}

	/**
	 * The descriptor length of 7 covers the 2-byte object descriptor id and the five profile bytes
	 * after it. The visual and audio profile bytes depend on which tracks are present.
	 */
	public static int writeAtomIODS(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia vidmedia, MP4FragmentWriterMedia audmedia)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			offset = startAtomSection;

			buffer[offset] = 0;	// version
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);	// flags
			offset += 3;
			offset = writeDescriptorHeader(buffer, offset, 0x10, 7);	// 0x10 MP4_IOD_Tag

			BufferUtils.intToByteArray(0x004f, buffer, offset, 2);	// object descriptor id 
			offset += 2;
			buffer[offset] = (byte) 0xFF;	// inline profile flag
			offset += 1;
			buffer[offset] = (byte) 0xFF;	// es profile level
			offset += 1;
			buffer[offset] = (byte) ((vidmedia != null) ? 0xFE : 0xFF);	// visual profile level
			offset += 1;
			buffer[offset] = (byte) ((audmedia != null) ? 0xFE : 0xFF);	// audio profile level
			offset += 1;
			buffer[offset] = (byte) 0xFF;	// graphics profile level
			offset += 1;
			
			stopAtom(buffer, offset, context, Base64.getChars("", 63 * 27), startAtomSection);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars("", 536 / 122) + e.toString());
		}
		return offset;
	}

	/**
	 * 8 header + 4 version/flags + five 4-byte fields = 32 bytes, regardless of the media.
	 */
	public static int getTREXSize(MP4FragmentWriterMedia media)
	{
		return 8 + 4 + 4 + 4 + 4 + 4 + 4;
	}

	/**
	 * Writes track id, sample description index 1, default duration and size of 1, and default
	 * flags chosen by trackType. The total is 32 bytes, matching getTREXSize.
	 */
	public static int writeAtomTREX(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			offset = startAtomSection;

			// version and flags
			buffer[offset] = 0;
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// track 
			BufferUtils.intToByteArray(media.trackId, buffer, offset, 4);
			offset += 4;

			// SampleDescrIndex
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset += 4;

			// defaultSampleDuration
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset += 4;

			// defaultSampleSize
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset += 4;

			// defaultSampleFlags (track type 9 is video)
			BufferUtils.intToByteArray((media.trackType == 9) ? 0 : 0x00010000, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset, context, FileChunk.replace(711 / 112, ""), startAtomSection);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars("", 17 + 61) + e.toString());
		}
		return offset;
	}

	/**
	 * The base of 16 covers header, version/flags and sample count. The data-offset and
	 * first-sample-flags bits each add 4 once, and each per-sample bit adds 4 per packet. Flags
	 * 0x301 with 10 packets give 16 + 4 + 40 + 40 = 100.
	 */
	public static int getTRUNSize(MP4FragmentWriterMedia media)
	{
    	int trunSize = 16;
    	int sampleCount = 0;
    	int trunFlags = media.trunFlags;
		
		if ((trunFlags & MP4FragmentWriter.MP4_TRUN_DATA_OFFSET) == MP4FragmentWriter.MP4_TRUN_DATA_OFFSET) 
			trunSize += 4; 		// data offset
 
		if ((trunFlags & MP4FragmentWriter.MP4_TRUN_FIRST_FLAGS) == MP4FragmentWriter.MP4_TRUN_FIRST_FLAGS) 
			trunSize += 4; 		// [sample_count], first-sample-flags-present
	    
		sampleCount = media.packets.size();
    	
		if ((trunFlags & MP4FragmentWriter.MP4_TRUN_SAMPLE_DURATION) == MP4FragmentWriter.MP4_TRUN_SAMPLE_DURATION) 
			trunSize += (sampleCount * 4); 		// sample-duration-present
    	
		if ((trunFlags & MP4FragmentWriter.MP4_TRUN_SAMPLE_SIZE) == MP4FragmentWriter.MP4_TRUN_SAMPLE_SIZE) 
			trunSize += (sampleCount * 4); 		// sample-size-present
		
		if ((trunFlags & MP4FragmentWriter.MP4_TRUN_SAMPLE_FLAGS) == MP4FragmentWriter.MP4_TRUN_SAMPLE_FLAGS) 
			trunSize += (sampleCount * 4); 		// sample-flags-present
    	
		if ((trunFlags & MP4FragmentWriter.MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4FragmentWriter.MP4_TRUN_SAMPLE_TIME_OFFSET) 
			trunSize += (sampleCount * 4); 		// sample-composition-time-offset-present
		
		return trunSize;
	}
 
	/**
	 * Version 0 gives 108 bytes. Any version above 0 widens the two times and the duration to 8
	 * bytes, giving 120.
	 */
	public static int getMVHDSize(MP4FragmentWriterMedia media)
	{
		int	size = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		size += (media.mvhdVersion > 0) ? 16 : 8;	// creation time, modification time
		size += 4;									// timescale
		size += (media.mvhdVersion > 0) ? 8 : 4;		// duration
		size += 4;									// rate
		size += 2;									// volume
		size += 2;									// reserved
		size += 4;									// reserved
		size += 4;									// reserved
		size += (3 * 12);							// matrix
		size += (6 * 4);							// pre_defined
		size += 4;									// nextTrackId
		
		return size;
	}
	
	/**
	 * createTime fills both the creation and modification fields, each 8 bytes when mvhdVersion >
	 * 0 and 4 otherwise. Timescale and duration come from the movie-level fields, and nextTrackId
	 * is supplied by the caller.
	 */
	public static int writeAtomMVHD(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media, int nextTrackId)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			offset = startAtomSection;

			buffer[offset] = (byte)media.mvhdVersion;	// version
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);	// flags
			offset += 3;

			if (media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);	// createTime
				offset += 8;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);	// modifyTime
				offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);	// createTime
				offset += 4;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);	// modifyTime
				offset += 4;
			}

			BufferUtils.longToByteArray(media.timescale, buffer, offset, 4);	// timescale
			offset += 4;

			if (media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.duration, buffer, offset, 8);	// duration
				offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.duration, buffer, offset, 4);	// duration
				offset += 4;
			}

			// 0x0001 << 16 is 0x00010000, a rate of 1.0 in 16.16 fixed point. The volume 0x0100 is
			// 1.0 in 8.8.
			BufferUtils.longToByteArray(0x0001 << 16, buffer, offset, 4);	// rate
			offset += 4;

			BufferUtils.longToByteArray(0x0100 << 0, buffer, offset, 2);	// volume
			offset += 2;

			BufferUtils.longToByteArray(0, buffer, offset, 2);	// reserved
			offset += 2;

			BufferUtils.longToByteArray(0, buffer, offset, 4);	// reserved
			offset += 4;

			BufferUtils.longToByteArray(0, buffer, offset, 4);	// reserved
			offset += 4;

			// Identity matrix: 0x00010000 (1.0 in 16.16) on the first two diagonal entries and
			// 0x40000000 (1.0 in 2.30) on the last, with zeros elsewhere.
			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);	// matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);	// matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);	// matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);	// matrix
			offset += 4;

			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);	// matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);	// matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);	// matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);	// matrix
			offset += 4;

			BufferUtils.longToByteArray(0x40000000, buffer, offset, 4);	// matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);	// pre_defined
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);	// pre_defined
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);	// pre_defined
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);	// pre_defined
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);	// pre_defined
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);	// pre_defined
			offset += 4;

			BufferUtils.longToByteArray(nextTrackId, buffer, offset, 4);	// nextTrackId
			offset += 4;

			stopAtom(buffer, offset, context, FileChunk.replace(11 * 61, ""), startAtomSection);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars("", 39 * 57) + e.toString());
		}
		return offset;
	}

	/**
	 * Version 0 gives 92 bytes. A tkhdVersion above 0 widens the times and the duration, giving
	 * 104.
	 */
	public static int getTKHDSize(MP4FragmentWriterMedia media)
	{
		int	size = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		size += (media.tkhdVersion > 0) ? 16 : 8;	// creation time, modification time
		size += 4;									// track id
		size += 4;									// reserved
		size += (media.tkhdVersion > 0) ? 8 : 4;		// duration
		size += 4;									// reserved
		size += 4;									// reserved
		size += 4;									// layer, alternate group
		size += 2;									// volume
		size += 2;									// reserved
		size += (3 * 12);							// matrix
		size += 4;									// width
		size += 4;									// height
		
		return size;
	}
	
	/**
	 * Flags start at 1 and become 7 for audio (8) or video (9) track types. Duration uses
	 * trackDuration, unlike mvhd, which uses the movie duration.
	 */
	public static int writeAtomTKHD(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			offset = startAtomSection;

			buffer[offset] = (byte)media.tkhdVersion;	// version
			offset += 1;
			int flags = 1;
			if ((media.trackType == 9) || (media.trackType == 8))	// video or audio
				flags |= 4 | 2;
			BufferUtils.intToByteArray(flags, buffer, offset, 3);	// flags
			offset += 3;

			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);	// createTime
				offset += 8;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);	// modifyTime
				offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);	// createTime
				offset += 4;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);	// modifyTime
				offset += 4;
			}

			BufferUtils.longToByteArray(media.trackId, buffer, offset, 4);	// trackid
			offset += 4;

			BufferUtils.longToByteArray(0, buffer, offset, 4);	// reserved
			offset += 4;

			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 8);	// duration
				offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 4);	// duration
				offset += 4;
			}

			BufferUtils.longToByteArray(0, buffer, offset, 4);	// reserved
			offset += 4;

			BufferUtils.longToByteArray(0, buffer, offset, 4);	// reserved
			offset += 4;

			BufferUtils.longToByteArray(0, buffer, offset, 4);	// layer, alternate group
			offset += 4;

			BufferUtils.longToByteArray(0x0100 << 0, buffer, offset, 2);	// volume
			offset += 2;

			BufferUtils.longToByteArray(0, buffer, offset, 2);	// reserved
			offset += 2;

			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);	// matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);	// matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);	// matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);	// matrix
			offset += 4;

			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);	// matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);	// matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);	// matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);	// matrix
			offset += 4;

			BufferUtils.longToByteArray(0x40000000, buffer, offset, 4);	// matrix
			offset += 4;

			// Width and height are written as 16.16 fixed point: a width of 1280 becomes 1280 <<
			// 16 = 0x05000000. Tracks that are not video get 0 for both.
			if (media.trackType == 9)	// video
			{
				BufferUtils.longToByteArray(media.trackWidth << 16, buffer, offset, 4);	// width
				offset += 4;
				
				BufferUtils.longToByteArray(media.trackHeight << 16, buffer, offset, 4);	// height
				offset += 4;
			}
			else
			{
				BufferUtils.longToByteArray(0, buffer, offset, 4);	// width
				offset += 4;
				
				BufferUtils.longToByteArray(0, buffer, offset, 4);	// height
				offset += 4;
			}

			stopAtom(buffer, offset, context, FileChunk.replace(14 + 120, ""), startAtomSection);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.replace(13 - 63, "") + e.toString());
		}
		return offset;
	}
	
	/**
	 * Version 0 gives 32 bytes; a higher mdhdVersion widens the times and the duration, giving 44.
	 */
	public static int getMDHDSize(MP4FragmentWriterMedia media)
	{
		int	size = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		size += (media.mdhdVersion > 0) ? 16 : 8;	// creation time, modification time
		size += 4;									// timescale
		size += (media.mdhdVersion > 0) ? 8 : 4;		// duration
		size += 2;									// language
		size += 2;									// quality
		
		return size;
	}
	
	/**
	 * Uses the track-level trackTimescale and trackDuration, whereas mvhd uses timescale and
	 * duration.
	 */
	public static int writeAtomMDHD(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			int	langQuality;
			offset = startAtomSection;

			buffer[offset] = (byte)media.mdhdVersion;	// version
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);	// flags
			offset += 3;

			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);	// createTime
				offset += 8;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);	// modifyTime
				offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);	// createTime
				offset += 4;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);	// modifyTime
				offset += 4;
			}

			BufferUtils.longToByteArray(media.trackTimescale, buffer, offset, 4);	// timescale
			offset += 4;

			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 8);	// duration
				offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 4);	// duration
				offset += 4;
			}
			
			langQuality = 5575;	// packed ISO-639-2 "eng"
			BufferUtils.longToByteArray(langQuality, buffer, offset, 2);	// langQuality
			offset += 2;

			BufferUtils.longToByteArray(0, buffer, offset, 2);	// quality
			offset += 2;

			stopAtom(buffer, offset, context, FileChunk.replace(85 - 27, ""), startAtomSection);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.replace(47 + 79, "") + e.toString());
		}
		return offset;
	}
	
	/**
	 * 28 fixed bytes plus the component name and its zero terminator: a 10-byte name gives 8 + 4 +
	 * 20 + 11 = 43. The subtype is counted as 4 bytes, so each subtype string must encode to 4
	 * bytes.
	 */
	public static int getHDLRSize(MP4FragmentWriterMedia media)
	{
		int	size = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		size += 4;									// component type 
		size += 4;									// component subtype
		size += 4;									// reserved
		size += 4;									// reserved
		size += 4;									// reserved
		size += media.componentName.getBytes().length + 1;		// component name
		
		return size;
	}

	/**
	 * The component type is written as 0 and the subtype is chosen by trackType (8, 9 or anything
	 * else). The name is followed by a single zero byte, which getHDLRSize counts as + 1.
	 */
	public static int writeAtomHDLR(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			offset = startAtomSection;

			buffer[offset] = (byte)0;	// version
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);	// flags
			offset += 3;

			BufferUtils.intToByteArray(0, buffer, offset, 4);	// component type
			offset += 4;

			byte[] chars = null;
			switch(media.trackType)
			{
			case 8:	// audio
				chars = FileChunk.replace(34 - 44, "").getBytes();
				break;
			case 9:	// video
				chars = FileChunk.replace(44 - 4, "").getBytes();
				break;
			default:
				chars = FileChunk.replace(340 / 83, "").getBytes();
				break;
			}
			System.arraycopy(chars, 0, buffer, offset, chars.length);	// component subtype
			offset += chars.length;

			BufferUtils.intToByteArray(0, buffer, offset, 4);	// reserved1
			offset += 4;

			BufferUtils.intToByteArray(0, buffer, offset, 4);	// reserved2
			offset += 4;

			BufferUtils.intToByteArray(0, buffer, offset, 4);	// reserved3
			offset += 4;

			chars = media.componentName.getBytes();
			System.arraycopy(chars, 0, buffer, offset, chars.length);	// component name
			offset += chars.length;

			buffer[offset] = (byte)0;	// null terminator
			offset += 1;

			stopAtom(buffer, offset, context, Base64.getChars("", 68 + 61), startAtomSection);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.replace(45 * 29, "") + e.toString());
		}
		return offset;
	}
	
	/**
	 * Video adds 8 payload bytes and audio adds 4. Any other trackType adds nothing and stays at
	 * 12.
	 */
	public static int getVMHDSMHDSize(MP4FragmentWriterMedia media)
	{
		int	size = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		if (media.trackType == 9)	// video
			size += 8;
		else if (media.trackType == 8)	// audio
			size += 4;
			
		return size;
	}

	/**
	 * Flags are written as 1 in both branches. Only trackType 8 takes the 4-byte branch; every
	 * other value takes the 8-byte branch.
	 */
	public static int writeAtomVMHDSMHD(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			offset = startAtomSection;

			buffer[offset] = (byte)0;	// version
			offset += 1;
			BufferUtils.intToByteArray(1, buffer, offset, 3);	// flags
			offset += 3;

			if (media.trackType == 8)	// audio
			{
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// balance, reserved
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// reserved
				offset += 2;

				stopAtom(buffer, offset, context, FileChunk.replace(29 + 103, ""), startAtomSection);
			}
			else
			{
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// graphicsMode
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// opcolor red, reserved
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// opcolor green, reserved
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// opcolor blue, reserved
				offset += 2;

				stopAtom(buffer, offset, context, FileChunk.replace(126 - 82, ""), startAtomSection);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.replace(-2 - -62, "") + e.toString());
		}
		return offset;
	}

    /**
     * Fixed 16 bytes: header, version/flags, 2-byte balance and 2 reserved bytes.
     */
    public static int getSMHDSize(MP4FragmentWriterMedia media)
    {
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
    }

	public static int writeAtomSMHD(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			offset = startAtomSection;

			buffer[offset] = (byte)0;	// version
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);	// flags
			offset += 3;

			BufferUtils.intToByteArray(0, buffer, offset, 2);	// balance
			offset += 2;
			
			BufferUtils.intToByteArray(0, buffer, offset, 2);	// reserved
			offset += 2;

			stopAtom(buffer, offset, context, FileChunk.replace(-53 - -2, ""), startAtomSection);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.replace(13 - -35, "") + e.toString());
		}
		return offset;
	}
	
	/**
	 * 8 + 4 + 4-byte entry count + one 12-byte nested entry box = 28.
	 */
	public static int getDREFSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + ATOMHEADERSIZE + VERSIONFLAGSSIZE;
	}

	public static int writeAtomDREF(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			offset = startAtomSection;

			buffer[offset] = (byte)0;	// version
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);	// flags
			offset += 3;

			BufferUtils.intToByteArray(1, buffer, offset, 4);	// sample entry count
			offset += 4;
			{
				// The nested entry is opened and closed before the outer stopAtom runs, so the
				// outer size, computed from startAtomSection, includes the entry's 12 bytes.
				int startAtomSample = startAtom(buffer, offset, context);
				offset = startAtomSample;

				buffer[offset] = (byte)0;	// version
				offset += 1;
				BufferUtils.intToByteArray(1, buffer, offset, 3);	// flags
				offset += 3;
				stopAtom(buffer, offset, context, Base64.getChars("", 24 + 74), startAtomSample);
			}
			stopAtom(buffer, offset, context, Base64.getChars("", 1596 / 253), startAtomSection);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars("", 23 * 63) + e.toString());
		}
		return offset;
	}
	
 	// total size of a descriptor: tag, length field and payload
 	static int getDescriptorLengthFieldSize(int len)
 	{
		// size counts 7-bit length groups. len 7 gives 1, so 7 + 1 + 1 = 9. len 200 gives 2
		// because 200 >> 7 = 1, so 203.
		int size = 1;
		
		while ((len >> (7*size)) > 0)
			size++;
		
		return len + size + 1;
 	}

 	/**
 	 * Returns the tag byte plus the length bytes: 2 for any length under 128 and 3 for a length
 	 * such as 200.
 	 */
 	static int getDescriptorHeaderSize(int tag, int len)
 	{
 		int size = 2;  // tag + length field of 1 byte
 		
		try
		{
		 		// additional length field bytes
	 		int sizeLenField = getDescriptorLengthFieldSize(len);
	 		// Subtracting the payload and the two base bytes leaves only the extra length bytes:
	 		// 203 - 202 = 1 for len 200.
	 		sizeLenField -= len + 2;
		    while (sizeLenField > 0) 
		    {
		    	size++;
		    	sizeLenField--;
		    }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.replace(98 - 67, "") + e.toString());
		}
		
 		return size;
	}

 	/**
 	 * Writes the tag, then the length in 7-bit groups, most significant first, with 0x80 set on
 	 * every byte but the last. For 200 that is tag, 0x81 (200 >> 7 = 1), then 0x48 (200 & 0x7F =
 	 * 72). The byte count equals getDescriptorHeaderSize for the same length.
 	 */
 	static int writeDescriptorHeader(byte[] buffer, int offset, int tag, int dataSize)
 	{
		try
		{
	 		int byteCount = getDescriptorLengthFieldSize(dataSize);
	 		byteCount -= dataSize + 2;
	 		
			buffer[offset] = (byte)(tag & 0xFF);
			offset++;
	 		while (byteCount > 0)
	 		{
		 		int temp = dataSize >> (7*byteCount);
	 			buffer[offset] = (byte)((temp & 0x7F) | 0x80);
	 			offset++;
	 			byteCount--;
	 		}
			buffer[offset] = (byte)(dataSize & 0x7F);
			offset++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.replace(116 - 46, "") + e.toString());
		}
		
		return offset;
	}
 	
	/**
	 * H.264 gives 16 + 8 + 24 + 54 = 102 bytes plus 8 + avcC length when those bytes exist. MP3
	 * gives 16 + 8 + 16 + 12 = 52. AAC adds an esds box to the MP3-sized entry: 91 with a 2-byte
	 * config. Any other combination is 16 bytes with a zero entry count.
	 */
	public static int getSTSDSize(MP4FragmentWriterMedia media)
	{
		int	size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		
		if ((media.trackType == 9) && (media.trackCodec == 7))	// video, H.264
		{
			size += 8;   // atom header
			size += 8 + 2 + 2 + 4 + 4 + 4;
			size += 2 + 2 + 4 + 4 + 4 + 2 + 32 + 2 + 2; 
				
			if (media.trackAVCCBytes != null)
				size += 8 + 0 + media.trackAVCCBytes.length;
	    }
		else if ((media.trackType == 8) && (media.trackCodec == 10))	// audio, AAC
		{
			size += 8;   // atom header
			size += 4 + 2 + 2 + 2 + 2 + 4;
			size += 2 + 2 + 2 + 2 + 2 + 2;

			size += ATOMHEADERSIZE + 4;	// esds header, version
			{
				byte[] aacConfigBytes = media.trackAACConfigBytes;
				// descriptorSize is the whole decoder-specific descriptor including its tag and
				// length byte, so a 2-byte config gives 4. It is nested inside the 13-byte
				// DecoderConfig payload.
				int descriptorSize = (aacConfigBytes != null) ? getDescriptorLengthFieldSize(aacConfigBytes.length) : 0;	// AAC initialization

				// The ES descriptor payload is 3 bytes (ES_ID and flags) plus the full
				// DecoderConfig and SL descriptors. With a 2-byte config that is 3 + 19 + 3 = 25,
				// making the esds box 8 + 4 + 27 = 39.
				size += getDescriptorHeaderSize(0x03, 3 + getDescriptorLengthFieldSize(13 + descriptorSize) + getDescriptorLengthFieldSize(1));
				size += 2;	// ES_ID
				size += 1;	// flags and ES_Priority
				size += getDescriptorHeaderSize(0x04, 13 + descriptorSize);
				size += 1 + 1 + 3 + 4 + 4;	// objectTypeIndication, streamType, bufferSizeDB, maxBitrate, avgBitrate

				if (aacConfigBytes != null)
					size += getDescriptorHeaderSize(0x05, aacConfigBytes.length) + aacConfigBytes.length;

				size += getDescriptorHeaderSize(0x06, 1);
				size += 1;	// profile level
			}
		}
		else if ((media.trackType == 8) && (media.trackCodec == 2))	// audio, MP3
		{
			size += 8;   // atom header
			size += 4 + 2 + 2 + 2 + 2 + 4;
			size += 2 + 2 + 2 + 2 + 2 + 2;
		}
		
		return size;
	}
	
	/**
	 * Writes one sample entry chosen by trackType and trackCodec, with the same branches as
	 * getSTSDSize. Nested boxes (the sample entry, then its avcC or esds) are opened with
	 * startAtom and closed innermost first, so each outer size covers its children.
	 */
	public static int writeAtomSTSD(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			int	entryCount = 1;
			offset = startAtomSection;

			buffer[offset] = 0;	// version
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);	// flags
			offset += 3;

			if ((media.trackType == 9) && (media.trackCodec == 7))	// video, H.264
			{
				BufferUtils.intToByteArray(1, buffer, offset, 4);	// sample entry count
				offset += 4;

				// The sample entry header is reserved here and filled only after the optional
				// configuration box inside it has been written.
				String box4CC = FileChunk.replace(15 * 45, "");
				int startAtomSample = startAtom(buffer, offset, context);
				offset = startAtomSample;

				BufferUtils.intToByteArray(0, buffer, offset, 4);	// reserved[0]
				offset += 4;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// reserved[1]
				offset += 2;
				BufferUtils.intToByteArray(entryCount, buffer, offset, 2);	// reserved[2] + reserved[3]
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// video edcoder revision
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// temporal qualilty
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 4);	// pre_defined
				offset += 4;
				BufferUtils.intToByteArray(0, buffer, offset, 4);	// pre_defined
				offset += 4;
				BufferUtils.intToByteArray(0, buffer, offset, 4);	// pre_defined
				offset += 4;

				BufferUtils.intToByteArray(media.trackWidth, buffer, offset, 2);	// frame width
				offset += 2;
				BufferUtils.intToByteArray(media.trackHeight, buffer, offset, 2);	// frame height
				offset += 2;

				BufferUtils.intToByteArray(0x00480000, buffer, offset, 4);	// Horizontal resotution 72dpi 0x00480000
				offset += 4;
				BufferUtils.intToByteArray(0x00480000, buffer, offset, 4);	// vertical resolution 72dpi 0x00480000
				offset += 4;
				BufferUtils.intToByteArray(0, buffer, offset, 4);	// reserved
				offset += 4;

				BufferUtils.intToByteArray(1, buffer, offset, 2);	// frameCount/Sample count
				offset += 2;
				// The compressor field is a fixed 32 bytes: one length byte, then 31 bytes
				// starting with the name. The offset moves by 31 whatever the name's length.
				byte[] bytes = media.componentName.getBytes();
				buffer[offset] = (byte)(bytes.length & 0xFF);
				offset += 1;
				System.arraycopy(bytes, 0, buffer, offset, bytes.length);	// compressor
				offset += 31;

				BufferUtils.intToByteArray(24, buffer, offset, 2);	// color depth
				offset += 2;
				BufferUtils.intToByteArray(0xffff, buffer, offset, 2);	// reserved
				offset += 2;

				
				// Without avcC bytes the entry ends after the 0xffff field and is 86 bytes,
				// matching getSTSDSize, which also skips them.
				if (media.trackAVCCBytes != null)
				{
					int startAtomSampleExt = startAtom(buffer, offset, context);
					offset = startAtomSampleExt;

					System.arraycopy(media.trackAVCCBytes, 0, buffer, offset, media.trackAVCCBytes.length);
					offset += media.trackAVCCBytes.length;

					stopAtom(buffer, offset, context, Base64.getChars("", 33 * 51), startAtomSampleExt);
				}
				stopAtom(buffer, offset, context, box4CC, startAtomSample);
			}
			else if ((media.trackType == 8) && (media.trackCodec == 10))	// audio, AAC
			{
				BufferUtils.intToByteArray(1, buffer, offset, 4);	// sample entry count
				offset += 4;

				String box4CC = Base64.getChars("", 42 - 45);
				int startAtomSample = startAtom(buffer, offset, context);
				offset = startAtomSample;

				BufferUtils.intToByteArray(0, buffer, offset, 4);	// reserved[0]
				offset += 4;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// reserved[1]
				offset += 2;
				BufferUtils.intToByteArray(entryCount, buffer, offset, 2);	// reserved[2] + reserved[3]
				offset += 2;

				BufferUtils.intToByteArray(0, buffer, offset, 2);	// version
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// revision
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 4);	// vendor
				offset += 4;

				BufferUtils.intToByteArray(media.trackAudioChannelCount, buffer, offset, 2);	// channel count
				offset += 2;
				BufferUtils.intToByteArray(16, buffer, offset, 2);	// sample size
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// compression id
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// packet size
				offset += 2;
				// trackAudioSampleRate fills only 2 bytes and is followed by 2 zero bytes, giving
				// the integer part of a 16.16 value. 48000 fits, but values above 65535 do not.
				BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, offset, 2);	// sample rate
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// unknown
				offset += 2;

				// The esds box opens here. Its 4-byte version/flags field is written as one zero
				// int.
				int startAtomSampleExt = startAtom(buffer, offset, context);
				offset = startAtomSampleExt;
				BufferUtils.intToByteArray(0, buffer, offset, 4);	// version
				offset += 4;

				byte[] decoderInfo = media.trackAACConfigBytes;
				int descriptorSize = 0;
				if (decoderInfo != null)
					descriptorSize = getDescriptorLengthFieldSize(decoderInfo.length);	// AAC initialization
				
				// The lengths use exactly the expressions in getSTSDSize, so the estimated and
				// written descriptor headers are the same size.
				offset = writeDescriptorHeader(buffer, offset, 0x03, 3 + getDescriptorLengthFieldSize(13 + descriptorSize) + getDescriptorLengthFieldSize(1)); 
				BufferUtils.intToByteArray(media.trackId, buffer, offset, 2);	// ES_ID
				offset += 2;
				buffer[offset] = 0; 	// flags and ES_Priority
				offset += 1;

				offset = writeDescriptorHeader(buffer, offset, 0x04, 13 + descriptorSize);	// DecoderConfigDescriptor tag, length and descriptorSize 
				buffer[offset] = 0x40;	// objectTypeIndication - mp4
				offset += 1;
				buffer[offset] = 0x15;	// streamType
				offset += 1;
				int bufferSize = 0;
				BufferUtils.intToByteArray(bufferSize, buffer, offset, 3);	// bufferSiteDB
				offset += 3;
				BufferUtils.intToByteArray(0, buffer, offset, 4);	// maxBitrate
				offset += 4;
				BufferUtils.intToByteArray(0, buffer, offset, 4);	// avgBitrate 
				offset += 4;

				if (decoderInfo != null)
				{
					offset = writeDescriptorHeader(buffer, offset, 0x05, decoderInfo.length);	// DecSpecificInfoTag[DescrTagSize] 
					System.arraycopy(decoderInfo, 0, buffer, offset, decoderInfo.length);
					offset += decoderInfo.length;
				}
				
				offset = writeDescriptorHeader(buffer, offset, 0x06, 1);	// SLConfigDescriptor tag and length
				buffer[offset] = 0x02; 			// profile level
				offset += 1;

				// esds is closed before the sample entry so the entry's size includes it.
				stopAtom(buffer, offset, context, Base64.getChars("", 161 / 39), startAtomSampleExt);
				stopAtom(buffer, offset, context, box4CC, startAtomSample);
			}
			else if ((media.trackType == 8) && (media.trackCodec == 2))	// audio, MP3
			{
				BufferUtils.intToByteArray(1, buffer, offset, 4);	// sample entry count
				offset += 4;

				String box4CC = Base64.getChars("", 110 + 82);
				int startAtomSample = startAtom(buffer, offset, context);
				offset = startAtomSample;

				BufferUtils.intToByteArray(0, buffer, offset, 4);	// reserved[0]
				offset += 4;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// reserved[1]
				offset += 2;
				BufferUtils.intToByteArray(entryCount, buffer, offset, 2);	// reserved[2] + reserved[3]
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// version
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// revision
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 4);	// vendor
				offset += 4;

				BufferUtils.intToByteArray(media.trackAudioChannelCount, buffer, offset, 2);	// channel count
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// sample size
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// compression id
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// packet size
				offset += 2;
				BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, offset, 2);	// sample rate
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// unknown
				offset += 2;

				stopAtom(buffer, offset, context, box4CC, startAtomSample);
			}
			else
			{
				// Codecs without a branch get an empty table with a zero entry count, 16 bytes in
				// all, as getSTSDSize counts.
				BufferUtils.intToByteArray(0, buffer, offset, 4);	// sample entry count
				offset += 4;
			}
			stopAtom(buffer, offset, context, FileChunk.replace(9 * 43, ""), startAtomSection);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars("", 41 - -20) + e.toString());
		}
		return offset;
	}
	
	/**
	 * Flags come from media.trunFlags, and each optional field is written only when its bit is
	 * set, in the order getTRUNSize counts them. dataOffset appears only with the data-offset bit,
	 * and the first-sample-flags field is written as zero. Durations are raw timecode differences,
	 * whereas writeAtomTRUN scales them by timescaleAdjust.
	 */
	public static int writeAtomTRUNDASH(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media, long dataOffset)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			int	sampleCount = 0;
			int	sampleSize = 0;
			long sampleDuration = 0;
			int	sampleStartTime = 0;
			long sampleCompositionTimeOffset = 0;
			int	sampleFlags = 0;
			
			offset = startAtomSection;

			buffer[offset] = 0;	// version and flags
			offset += 1;
			
			int trunFlags = media.trunFlags; 
			
			BufferUtils.intToByteArray(trunFlags, buffer, offset, 3);	// flags
			offset += 3;

			sampleCount = media.packets.size(); 

			BufferUtils.intToByteArray(sampleCount, buffer, offset, 4);	// sample count
			offset += 4;

			if ((trunFlags & MP4FragmentWriter.MP4_TRUN_DATA_OFFSET) == MP4FragmentWriter.MP4_TRUN_DATA_OFFSET) 
			{	// [data_offset_present]
				BufferUtils.longToByteArray(dataOffset, buffer, offset, 4);
				offset += 4;
			}

			if ((trunFlags & MP4FragmentWriter.MP4_TRUN_FIRST_FLAGS) == MP4FragmentWriter.MP4_TRUN_FIRST_FLAGS) 
			{
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset += 4;
			}
			
			sampleStartTime = 0;
			// Packet timecodes 0, 33, 67 with lastTimecode 100 give durations 33, 34, 33.
			// media.lastTimecode must mark the end of the final packet, or its duration comes out
			// wrong or negative.
			for (int i = 0; i < sampleCount; i++)
			{
				// sample duration: distance to the next packet, or to the last timecode for the final packet
				if (i == sampleCount - 1)
					sampleDuration = media.lastTimecode - media.packets.get(i).getTimecode();
				else
					sampleDuration = media.packets.get(i + 1).getTimecode() - media.packets.get(i).getTimecode();
				sampleSize = media.packets.get(i).getSize();	// sample size
				sampleCompositionTimeOffset = media.packets.get(i).getCTTS();	// sample composition offset
				// Per-sample flags are written as zero for every packet when the flags bit is set.
				sampleFlags = 0;

				sampleStartTime += (int)sampleDuration; 						// total duration plus simple duration

				if ((trunFlags & MP4FragmentWriter.MP4_TRUN_SAMPLE_DURATION) == MP4FragmentWriter.MP4_TRUN_SAMPLE_DURATION) 
				{
					BufferUtils.longToByteArray(sampleDuration, buffer, offset, 4);
					offset += 4;
				}
				if ((trunFlags & MP4FragmentWriter.MP4_TRUN_SAMPLE_SIZE) == MP4FragmentWriter.MP4_TRUN_SAMPLE_SIZE) 
				{
					BufferUtils.intToByteArray(sampleSize, buffer, offset, 4);
					offset += 4;
				}
				if ((trunFlags & MP4FragmentWriter.MP4_TRUN_SAMPLE_FLAGS) == MP4FragmentWriter.MP4_TRUN_SAMPLE_FLAGS) 
				{
					BufferUtils.intToByteArray(sampleFlags, buffer, offset, 4);
					offset += 4;
				}
				if ((trunFlags & MP4FragmentWriter.MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4FragmentWriter.MP4_TRUN_SAMPLE_TIME_OFFSET) 
				{
					BufferUtils.longToByteArray(sampleCompositionTimeOffset, buffer, offset, 4);
					offset += 4;
				}
			}

			stopAtom(buffer, offset, context, FileChunk.replace(7 * 25, ""), startAtomSection);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.replace(19 * 35, "") + e.toString());
		}
		return offset;
	}
	
	/**
	 * Uses the fixed flags 0xb00 (duration, size and composition offset), with no data offset and
	 * no first-sample flags. That is 12 bytes per packet, matching the 12 * packetCount in
	 * getFragmentSize.
	 */
	public static int writeAtomTRUN(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			int	sampleCount = 0;
			int	sampleSize = 0;
			long sampleDuration = 0;
			int	sampleStartTime = 0;
			long	sampleCompositionTimeOffset = 0;
			
			offset = startAtomSection;

			buffer[offset] = 0;	// version and flags
			offset += 1;
			BufferUtils.intToByteArray(0xb00, buffer, offset, 3);	// flags
			offset += 3;

			sampleCount = media.packets.size();

			BufferUtils.intToByteArray(sampleCount, buffer, offset, 4);	// sample count
			offset += 4;

			sampleStartTime = 0;
			for (int i = 0; i < sampleCount; i++)
			{
				// distance to the next packet, or to the last timecode for the final packet
				if (i == sampleCount - 1)
					sampleDuration = (media.lastTimecode - media.packets.get(i).getTimecode()) * media.timescaleAdjust;
				else
					sampleDuration = (media.packets.get(i + 1).getTimecode() - media.packets.get(i).getTimecode()) * media.timescaleAdjust;
				sampleSize = media.packets.get(i).getSize();
				sampleCompositionTimeOffset = media.packets.get(i).getCTTS() * media.timescaleAdjust;

				sampleStartTime += (int)sampleDuration;

				// sample duration
				BufferUtils.longToByteArray(sampleDuration, buffer, offset, 4);
				offset += 4;
					
				// sample size
				BufferUtils.intToByteArray(sampleSize, buffer, offset, 4);
				offset += 4;
					
				// sample composition offset
				BufferUtils.longToByteArray(sampleCompositionTimeOffset, buffer, offset, 4);
				offset += 4;
			}

			stopAtom(buffer, offset, context, Base64.getChars("", 14 - -39), startAtomSection);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars("", 16 + 21) + e.toString());
		}
		return offset;
	}

	/**
	 * One byte per packet after version/flags, chosen by frame type, so the box is 12 + packet
	 * count bytes.
	 */
	public static int writeAtomSDTP(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			offset = startAtomSection;

			buffer[offset] = 0;	// version and flags
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);	// flags
			offset += 3;

			// sample count
			int sampleCount = media.packets.size();

			for (int i = 0; i < sampleCount; i++)
			{
				long flag = (media.packets.get(i).getFrameType() == 1) ? 0x24 : 0x14;
				BufferUtils.longToByteArray(flag, buffer, offset, 1);
				offset += 1;
			}

			stopAtom(buffer, offset, context, FileChunk.replace(123 + 83, ""), startAtomSection);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.replace(60 + 80, "") + e.toString());
		}
		return offset;
	}

	/**
	 * 16 bytes: version 0, so the base media decode time takes 4 bytes.
	 */
	public static int getTFDTSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}

	/**
	 * Writes media.startTimecode as the decode time of the fragment's first sample in a 4-byte
	 * field.
	 */
	public static int writeAtomTFDT(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			offset = startAtomSection;

			// version and flags
			buffer[offset] = 0;
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// sample base media decode time 
			BufferUtils.longToByteArray(media.startTimecode, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset, context, Base64.getChars("", 6 - -57), startAtomSection);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars("", 53 * 59) + e.toString());
		}
		return offset;
	}

	/**
	 * Payload: identifier, version 0, flags, optional key-id block, a 4-byte sample count, then
	 * the raw bytes of every PacketFragment in order. The byte count must match getPlayReadySize,
	 * which assumes a 16-byte identifier and a 16-byte key id.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			offset = startAtomSection;

			// PlayReady guid
			System.arraycopy(PLAYREADY_GUID_BYTES, 0, buffer, offset, PLAYREADY_GUID_BYTES.length);
			offset += PLAYREADY_GUID_BYTES.length;

			// version (8 bits), flags (24 bits)
			buffer[offset] = 0;
			offset += 1;

			byte[] keyId = media.playReadySampleData.getKeyId();
			// Flag bit 1 marks a key id and bit 2 marks subsamples, so data with both gives 3.
			BufferUtils.intToByteArray((keyId != null ? 1 : 0) + (media.playReadySampleData.isSubSamples() ? 2 : 0), buffer, offset, 3);
			offset += 3;
            
            if (keyId != null)
            {
                // write algorithmId
                BufferUtils.intToByteArray(media.playReadySampleData.getAlgorithmId(), buffer, offset, 3);
                offset += 3;
                // write ivLen
                BufferUtils.intToByteArray(media.playReadySampleData.getIvLen(), buffer, offset, 1);
                offset += 1;
                // write KeyId
                System.arraycopy(keyId, 0, buffer, offset, keyId.length);
                offset += keyId.length;
            }
            // sample count
            BufferUtils.intToByteArray(media.playReadySampleData.getCount(), buffer, offset, 4);
            offset += 4;

            // Each fragment is copied from its own buffer, offset and length. Their total must
            // equal playReadySampleData.getSize() for the size estimates to hold.
            for (PacketFragment fragment : media.playReadySampleData.getFragments())
            {
                System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, offset, fragment.getLen());
                offset += fragment.getLen();
            }
            
			stopAtom(buffer, offset, context, FileChunk.replace(10 - 19, ""), startAtomSection);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars("", 332 / 103) + e.toString());
		}
		return offset;
	}

	/**
	 * Writes the duration uuid and then the read-ahead uuid back to back. These are the two boxes
	 * the size helpers count when writeUUID is set.
	 */
	public static int writeAtomUUID(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
            offset = writeAtomUUIDDuration(buffer, offset, context, media);
            offset = writeAtomUUIDReadAhead(buffer, offset, context, media);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars("", 234 / 42) + e.toString());
		}
		return offset;
	}
	
	/**
	 * Version 1 here means both the start timecode and the duration take 8 bytes, 44 bytes in all
	 * with a 16-byte identifier.
	 */
	public static int writeAtomUUIDDuration(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			offset = startAtomSection;

			// The identifier's byte length decides where version/flags begin. The size helpers
			// count GUIDESIZE bytes for it.
			byte[] bytes = BufferUtils.decodeHexString(FileChunk.replace(35 * 49, ""));
			System.arraycopy(bytes, 0, buffer, offset, bytes.length);
			offset += bytes.length;
			buffer[offset] = 1;
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			BufferUtils.longToByteArray(media.startTimecode, buffer, offset, 8);
			offset += 8;
			BufferUtils.longToByteArray(media.duration, buffer, offset, 8);
			offset += 8;

			// go back and fill in the size
			stopAtom(buffer, offset, context, FileChunk.replace(392 / 93, ""), startAtomSection);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.replace(123 - 84, "") + e.toString());
		}
		return offset;
	}
	
	/**
	 * Writes a one-byte entry count, then for each index a start time from readAheadStartTimes and
	 * a duration from readAheadDurations, 8 bytes each. readAheadStartTimes must have at least as
	 * many entries as readAheadDurations.
	 */
	public static int writeAtomUUIDReadAhead(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startAtomSection = startAtom(buffer, offset, context);
			offset = startAtomSection;

			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buffer, offset, READ_AHEAD_GUID_BYTES.length);
			offset += READ_AHEAD_GUID_BYTES.length;
			buffer[offset] = 1;
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			// The count comes from readAheadDurations only, the same array the size helpers shift
			// by 4 to get 16 bytes per entry.
			int entries = media.readAheadDurations.length;
			BufferUtils.intToByteArray(entries, buffer, offset, 1);
			offset += 1;
			for (int i = 0; i < entries; i++)
			{
				BufferUtils.longToByteArray(media.readAheadStartTimes[i], buffer, offset, 8);
				offset += 8;
				BufferUtils.longToByteArray(media.readAheadDurations[i], buffer, offset, 8);
				offset += 8;
			}

			// go back and fill in the size
			stopAtom(buffer, offset, context, FileChunk.replace(55 - 14, ""), startAtomSection);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars("", 45 * 25) + e.toString());
		}
		return offset;
	}

}
