/*
 * Writes and re-reads the box tree of an MP4/QuickTime file through RandomAccessFile, both for new
 * recordings and for appending to an existing file. Each box is written by startAtom, which
 * reserves an 8-byte header, then its payload, then stopAtom, which seeks back and patches the
 * size and type. Container boxes keep their start positions on the context's push/pop stack, so
 * each writeStartX must be matched by its writeStopX in reverse order. writeNewFileHeader opens
 * the file, flushForNew closes the mdat box, and writeMOOVAtom emits the moov tree per track from
 * the tables held in QTWriterContextTrack. For appending, loadForAppend copies the old moov into
 * the second file, parses it in the PARSETEMP_OPEN pass to rebuild tracks, and truncates the old
 * file after mdat. flushForAppend then re-parses each copied trak in the PARSETEMP_CLOSE pass, so
 * the remaining sample tables are registered before the moov is written again.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * Holds only static methods and constants. Each method takes the open file and the QTWriterContext
 * (or one of its tracks) as parameters, so any state carried between calls lives in the context
 * and its tracks, not here.
 */
public class QTWriterUtils
{

    /**
     * Pass selector for the loadForAppendParse methods. In this pass they read the movie and media
     * headers, the handler type, the track header size and the sample descriptions, load the
     * tables held by getSTTS and getSTSC, and create the tracks.
     */
    public static final int PARSETEMP_OPEN = 0;
    /**
     * Second pass, used by flushForAppend. Only the tables held by getCTTS, getSTSZ, getSTSS and
     * getSTCO are loaded, as block references into the copied moov.
     */
    public static final int PARSETEMP_CLOSE = 1;

    
    /**
     * Chunk size in bytes (48 KiB) for copying the old moov box in loadForAppend. A moov of
     * 100,000 bytes is copied as 49,152 + 49,152 + 1,696 bytes.
     */
    public static final int MOOVCOPYBUFFERSIZE = 49152;
	
    /**
     * Closes a box opened by startAtom. start is the position just after the reserved 8-byte
     * header, so the payload length is the current position minus start. The header is rewritten
     * in place and the pointer is put back where it was, so writing can continue right after the
     * box. Example: start 1000 and pointer 1100 give offset 100, so size 108 and boxType are
     * written at 992. Errors are only logged and leave the pointer wherever the failure happened.
     */
    public static void stopAtom(RandomAccessFile mp4File, QTWriterContext ctx, String boxType, long start)
    {
    	try
    	{
            // Payload bytes written since the header was reserved.
            long offset = mp4File.getFilePointer() - start;
            // Shared scratch buffer from the context; its first 8 or 16 bytes are overwritten
            // here.
            byte[] tmpArray = ctx.getWorkBuffer();
    		
            // A size above 0xFFFFFFFF cannot go in the 32-bit size field. Widening the header
            // without moving the payload is only possible by also taking over the 8 bytes before
            // the placeholder.
            if((offset + 8) > 0xFFFFFFFFL)
            {
            	// roll back and read the type of the preceding box to see if it can be taken over by an extended header
                mp4File.seek(mp4File.getFilePointer() - offset - 16 + 4);
                	
                // The seek lands at start - 12, the type field of an 8-byte box that ends just
                // before the placeholder. writeNewFileHeader puts the empty box from writeAtomWIDE
                // directly before the mdat placeholder.
                byte b[] = new byte[4];
                mp4File.read(b, 0, 4);
            	// Default value kept if the decoding below throws, so the comparison still has a
            	// string to test.
            	String typecheck = FileChunk.replace(115 - 49, "");
            	// Decodes the 4 bytes just read with the charset name from the lookup; any
            	// exception is swallowed.
            	try{typecheck = new String(b, Base64.getChars("", 575 / 102));}catch(Exception e){}
            		
            	// After the 4-byte read the pointer is at start - 8, so this moves to start - 16.
            	// That is the first byte of the preceding box, where a 16-byte header would begin.
            	mp4File.seek(mp4File.getFilePointer() - 8);
            	// Only the two type strings from the lookup are accepted as a box whose 8 bytes
            	// may be overwritten. Any other type leaves the 32-bit placeholder as it is.
            	if(typecheck.equals(Base64.getChars("", 866 / 181))||typecheck.equals(Base64.getChars("", 20 - 9)))
            	{
                    // for 64 bit use type 1
                    // update atom header
                    BufferUtils.intToByteArray(1, tmpArray, 0, 4);
                    // The type goes in bytes 4 to 7 and the 64-bit size in bytes 8 to 15, after
                    // the size field value 1. The size is offset + 16 because the header now spans
                    // both 8-byte slots.
                    System.arraycopy(boxType.getBytes(), 0, tmpArray, 4, 4);
                    BufferUtils.longToByteArray(offset + 16, tmpArray, 8, 8);
                    // write the header
                    mp4File.write(tmpArray, 0, 16);
                    // The 16-byte header write ends exactly at start, so skipping offset bytes
                    // returns to the end of the payload.
                    mp4File.seek(mp4File.getFilePointer() + offset);
            	}
            	else
            	{
                	// roll forward
                	mp4File.seek(mp4File.getFilePointer() + offset + 16);
                	// The pointer is back at the end of the payload, but the header keeps the zero
                	// bytes written by startAtom. The warning carries the output path and the type
                	// that was found.
                	WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.getChars("", 833 / 224)+ctx.getOutPath()+Base64.getChars("", 25 * 31)+typecheck);
            	}
            }
            else
            {
                // roll back 8 bytes
                mp4File.seek(mp4File.getFilePointer() - offset - 8);
                // update atom header
                BufferUtils.intToByteArray((int) (offset + 8), tmpArray, 0, 4);
                // The 32-bit size placed just above counts the 8 header bytes, so a 100-byte
                // payload gives 108. The int cast is exact because sizes past 0xFFFFFFFF took the
                // other branch.
                System.arraycopy(boxType.getBytes(), 0, tmpArray, 4, 4);
                // write the header
                mp4File.write(tmpArray, 0, 8);
                // The 8-byte write ends at start, so skipping offset bytes restores the
                // end-of-payload position.
                mp4File.seek(mp4File.getFilePointer() + offset);
            }
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(71 + 7, "")+ctx.getOutPath()+FileChunk.replace(13 + 20, "")+e.toString());
    		e.printStackTrace();
    	}
    }
    
    /**
     * Reserves a box header by writing 8 zero bytes and returns the position right after them,
     * which is the start value that stopAtom expects. If the write fails, the error is logged and
     * 0 is returned.
     */
    public static long startAtom(RandomAccessFile mp4File, QTWriterContext ctx)
    {
        long start = 0;

        try{
            // write atom header
            mp4File.writeLong(0);
            // return position
            start = mp4File.getFilePointer();
        }catch(Exception e){
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 542 / 154)+ctx.getOutPath()+FileChunk.replace(35 + 15, "")+e.toString());
        	e.printStackTrace();
        }
        return start;
    }
    
    /**
     * Writes the file-type box: the major brand's bytes, its version as a 4-byte integer, then
     * each compatible brand's bytes in array order. The box is closed with the type from the
     * lookup. Brand strings are written with no padding or length check, so each takes as many
     * bytes as getBytes returns.
     */
    public static void writeAtomFTYP(RandomAccessFile mp4File, QTWriterContext ctx)
    {
    	try{
            long start = startAtom(mp4File, ctx);
            mp4File.write(ctx.getMajorBrand().getBytes());
            mp4File.write(BufferUtils.intToByteArray(ctx.getMajorBrandVersion()));
    		String cba[] = ctx.getCompatibleBrands();
    		// An empty compatible-brand array leaves only the major brand and version in the
    		// payload.
    		for(int i=0;i<cba.length;i++)
    			mp4File.write(cba[i].getBytes());
            stopAtom(mp4File, ctx,Base64.getChars("", 56 - -3),start);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 56 + 51)+ctx.getOutPath()+FileChunk.replace(212 / 35, "")+e.toString());
    	}
    }
    
    /**
     * Writes a box with no payload, 8 bytes in total. writeNewFileHeader places it directly before
     * the mdat placeholder, where stopAtom and writeAppendMDAT may overwrite it with a 16-byte
     * extended mdat header.
     */
    public static void writeAtomWIDE(RandomAccessFile mp4File, QTWriterContext ctx)
    {
    	try{
    		long start = startAtom(mp4File, ctx);
            stopAtom(mp4File, ctx,Base64.getChars("", -18 - 43),start);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 63 - -34)+ctx.getOutPath()+FileChunk.replace(-8 - 58, "")+e.toString());
    	}
    }


    /**
     * Opens the mdat box. Its start position goes on the context stack for writeStopMDAT, and the
     * same position, the first byte of media data, is recorded as the mdat location.
     */
    public static void writeStartMDAT(RandomAccessFile mp4File, QTWriterContext ctx)
    {
    	try{
    		ctx.pushStartLoc(startAtom(mp4File, ctx));
    		// Read right after startAtom returns, so it equals the pushed start: the offset of the
    		// first payload byte.
    		ctx.setMdatLocation(mp4File.getFilePointer());
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(90 - 2, "")+ctx.getOutPath()+Base64.getChars("", 485 / 157)+e.toString());
    	}
    }

    /**
     * Rewrites the size of the existing mdat box found by loadForAppend after new data has been
     * added to its end, then returns the pointer to where it was. The new size is the current
     * position minus the box's header offset, so it includes the header. An existing 64-bit header
     * gets its 64-bit field updated. A 32-bit header whose size no longer fits is widened into the
     * 8 bytes before it when that box's type allows. Otherwise the 32-bit field is rewritten.
     */
    public static void writeAppendMDAT(RandomAccessFile mp4File, QTWriterContext ctx)
    {
    	try
    	{
            // Saved so the final seek can return to the end of the data, where callers continue
            // writing.
            long currentPos = mp4File.getFilePointer();

            QTAtom mdatAppendAtom = ctx.getMdatAppendAtom();
            // Null when loadForAppend recorded no mdat; then only the seek back runs.
            if(mdatAppendAtom != null)
            {
            	
                // Full box size, header included. Example: header at 40 and pointer at 5,000,040
                // give 5,000,000.
                long offset = currentPos - mdatAppendAtom.getOffset();
                // A header longer than 8 bytes means size field 1 followed by a 64-bit size at
                // header offset + 8.
                if (mdatAppendAtom.getHeaderSize() > 8L) {
                	// mdat already has an extended header, update its 64-bit size
                    mp4File.seek(mdatAppendAtom.getOffset() + 8);            
                    byte[] tmpArray = new byte[8];
                    BufferUtils.longToByteArray(offset, tmpArray, 0, 8);
                    // Only the 64-bit size is overwritten; the size field 1 and the type stay as
                    // they were.
                    mp4File.write(tmpArray);
                }
                else if((offset) > 0xFFFFFFFFL) {
                	// the size no longer fits in 32 bits: check the preceding box and, if possible,
                	// take it over with an extended mdat header
                	mp4File.seek(mdatAppendAtom.getOffset() - 4);
                	
                    // Seeking to header offset - 4 and reading 4 bytes picks up the type field of
                    // the 8-byte box that ends right before mdat. In files begun by
                    // writeNewFileHeader, that is the box from writeAtomWIDE.
                    byte b[] = new byte[4];
                    mp4File.read(b, 0, 4);
                	// Default kept when decoding with the lookup's charset name throws.
                	String typecheck = Base64.getChars("", 9 * 19);
                	try{typecheck = new String(b, FileChunk.replace(1274 / 194, ""));}catch(Exception e){}
                    // 16-byte staging area for the new header: size field, type and 64-bit size.
                    byte blocker[] = new byte[16];
                		
                	// The read left the pointer at the mdat header; stepping back 8 bytes reaches
                	// the preceding box's first byte.
                	mp4File.seek(mp4File.getFilePointer() - 8);
                	// Only the two looked-up types allow that box to be overwritten by the wider
                	// mdat header.
                	if(typecheck.equals(Base64.getChars("", 47 * 25))||typecheck.equals(Base64.getChars("", 543 / 91)))
                	{
                        // for 64 bit use type 1
                        // now write header with extended atom size
                        BufferUtils.intToByteArray(1, blocker, 0, 4);
                        // The type written here comes from its own lookup, not from
                        // mdatAppendAtom. The size is offset + 8 because the header now starts 8
                        // bytes earlier than the old one.
                        System.arraycopy((Base64.getChars("", -66 - -34)).getBytes(), 0, blocker, 4, 4);
                        BufferUtils.longToByteArray(offset + 8, blocker, 8, 8);
                        // write the header
                        mp4File.write(blocker, 0, 16);

                	}
                	else
                	{
                		// In this case the mdat header is left unchanged; only a warning with the
                		// type found is logged.
                		WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.getChars("", -12 - 15)+ctx.getOutPath()+FileChunk.replace(-17 - 14, "")+typecheck);
                	}

                }
                else {
                	// otherwise just update the file atom box here
                    mp4File.seek(mdatAppendAtom.getOffset());            
                    // Four bytes are written over the 32-bit size field at the header start; the
                    // type is not touched.
                    byte[] tmpArray = new byte[4];
                    BufferUtils.longToByteArray(offset, tmpArray, 0, 4);
                    mp4File.write(tmpArray);
                }
            }
            // Every case ends here, putting the pointer back at the end of the appended data.
            mp4File.seek(currentPos);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 674 / 201)+ctx.getOutPath()+FileChunk.replace(45 * 19, "")+e.toString());
    	}
    }

    /**
     * Closes the mdat box with the position popped from the context stack. The pointer must be at
     * the end of the media data, and the top of the stack must be the value pushed by
     * writeStartMDAT; otherwise a different box's header is patched.
     */
    public static void writeStopMDAT(RandomAccessFile mp4File, QTWriterContext ctx)
    {
    	try{
            long start = ctx.popStartLoc(); 
            stopAtom(mp4File, ctx,Base64.getChars("", 227 / 44),start);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", -43 - 54)+ctx.getOutPath()+FileChunk.replace(10 + 126, "")+e.toString());
    		e.printStackTrace();
    	}
    }

    /**
     * Opens the moov container. Its start stays on the context stack until writeStopMOOV pops it,
     * so every box written in between becomes its child.
     */
    public static void writeStartMOOV(RandomAccessFile mp4File, QTWriterContext ctx)
    {
    	try{
    		ctx.pushStartLoc(startAtom(mp4File, ctx)); 
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 20 - -59)+ctx.getOutPath()+FileChunk.replace(51 + 78, "")+e.toString());
    	}
    }

    /**
     * Closes the moov container. stopAtom measures from the popped start to the current pointer,
     * so everything written after writeStartMOOV is counted.
     */
    public static void writeStopMOOV(RandomAccessFile mp4File, QTWriterContext ctx)
    {
    	try{
            long start = ctx.popStartLoc(); 
            stopAtom(mp4File, ctx,FileChunk.replace(42 - -4, ""),start);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(102 + 112, "")+ctx.getOutPath()+FileChunk.replace(47 - -61, "")+e.toString());
    	}
    }

    /**
     * Writes the movie header: version and flags, creation and modification times (both from
     * ctx.getTime()), the movie timescale and the duration, then fixed playback fields and the
     * next track id. Version 1, with 8-byte time and duration fields, is chosen when the duration
     * reaches 2^32; otherwise those fields take 4 bytes. Example: a duration of 5,000,000,000
     * selects version 1, while 4,000,000,000 stays at version 0.
     */
    public static void writeAtomMVHD(RandomAccessFile mp4File, QTWriterContext ctx)
    {
    	try{
            long start = startAtom(mp4File, ctx);

            long currentTime = ctx.getTime(); 
            long duration = ctx.getDuration(); 
            long version = 0;
            // setup version number if we need to expand the 32bit limit of atom or duration
            if((duration >= 4294967296L)) {
            	version = 1;
            }
    		int flags = 0;

            // update the global atom version so we can set the latest compatible brand major
            ctx.updateHighestAtomVersion((int) version);
            
    		// write(int) emits a single byte, the version; the 3-byte flags follow.
    		mp4File.write((int)version);
    		
    		mp4File.write(BufferUtils.intToByteArray(flags, 3));
    		
            if (version > 0) {
                // Creation and modification time are written with the same value.
                mp4File.write(BufferUtils.longToByteArray(currentTime));   
                mp4File.write(BufferUtils.longToByteArray(currentTime));                                                                       
            }
            else {
                // In version 0 each time value is written in 4 bytes.
                mp4File.write(BufferUtils.longToByteArray(currentTime, 4));   
                mp4File.write(BufferUtils.longToByteArray(currentTime, 4));                                                                       
            }
            
            // The timescale is cast to int and written in 4 bytes in both versions.
            mp4File.write(BufferUtils.intToByteArray((int)ctx.getTimescale()));
            
            if (version > 0) {
                mp4File.write(BufferUtils.longToByteArray(duration));
            }
            else {
                mp4File.write(BufferUtils.longToByteArray(duration, 4));
            }
            
            // 0x00010000 is 1.0 in 16.16 fixed point, the normal playback rate.
            mp4File.write(BufferUtils.intToByteArray(0x00010000));                   // rate                
            // 256 is 1.0 in 8.8 fixed point, full volume.
            mp4File.write(BufferUtils.intToByteArray(256,2));                        // volume
            mp4File.write(BufferUtils.intToByteArray(0,2));                          // reserved
            mp4File.write(BufferUtils.intToByteArray(0));                            // reserved
            mp4File.write(BufferUtils.intToByteArray(0));                            // reserved
            // Nine 4-byte values form the unity matrix: 0x00010000 (1.0 in 16.16) in the first two
            // diagonal slots and 0x40000000 (1.0 in 2.30) in the last.
            mp4File.write(BufferUtils.intToByteArray(0x00010000));                   // matrix
            mp4File.write(BufferUtils.intToByteArray(0));
            mp4File.write(BufferUtils.intToByteArray(0));
            mp4File.write(BufferUtils.intToByteArray(0));
            mp4File.write(BufferUtils.intToByteArray(0x00010000));
            mp4File.write(BufferUtils.intToByteArray(0));
            mp4File.write(BufferUtils.intToByteArray(0));
            mp4File.write(BufferUtils.intToByteArray(0));
            mp4File.write(BufferUtils.intToByteArray(0x40000000));
            // Six zero words of pre-defined space.
            mp4File.write(BufferUtils.intToByteArray(0));                            // pre_defined
            mp4File.write(BufferUtils.intToByteArray(0));
            mp4File.write(BufferUtils.intToByteArray(0));
            mp4File.write(BufferUtils.intToByteArray(0));
            mp4File.write(BufferUtils.intToByteArray(0));
            mp4File.write(BufferUtils.intToByteArray(0));
    		
            // The next track id comes from the context, not from the number of tracks
            // writeMOOVAtom goes on to write.
            mp4File.write(BufferUtils.intToByteArray(ctx.getNextTrackId()));

            stopAtom(mp4File, ctx,Base64.getChars("", 18 + 62),start);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 96 - 19)+ctx.getOutPath()+FileChunk.replace(-21 - 57, "")+e.toString());
    	}
    }


    /**
     * Opens one trak container by pushing its start; the track argument is not used here.
     */
    public static void writeStartTRAK(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track)
    {
    	try{
        	ctx.pushStartLoc(startAtom(mp4File, ctx)); 
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 55 * 15)+ctx.getOutPath()+Base64.getChars("", 8 - 51)+e.toString());
    	}
    }

    /**
     * Pops the trak start and closes the box. It must come after writeStopMDIA so that the top of
     * the stack is the trak's own start.
     */
    public static void writeStopTRAK(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track)
    {
    	try{
            long start = ctx.popStartLoc(); 
            stopAtom(mp4File, ctx,FileChunk.replace(614 / 181, ""),start);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(31 * 63, "")+ctx.getOutPath()+Base64.getChars("", 636 / 193)+e.toString());
    	}
    }

    /**
     * Writes the track header for one track. trackOffset is the index of the track among those
     * writeMOOVAtom actually writes, and trackOffset + 1 becomes the track id. The duration comes
     * from track.getDuration(ctx.getTimescale()), so it is in the movie timescale. As in
     * writeAtomMVHD, version 1 is chosen when the duration reaches 2^32.
     */
    public static void writeAtomTKHD(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track, int trackOffset)
    {
    	try{
            long start = startAtom(mp4File, ctx);

            long currentTime = ctx.getTime();

            long duration = track.getDuration(ctx.getTimescale());
            long version = 0;
            // setup version number if we need to expand the 32bit limit of atom or duration
            if((duration >= 4294967296L))
            {
            	version = 1;
            }
            

            // update the global atom version so we can set the latest compatible brand major
            ctx.updateHighestAtomVersion((int) version);
            
    		mp4File.write((int)version);
            
    		// Flags start at 1 and become 7 for video and audio tracks, setting all three low
    		// bits; other track types keep 1.
    		int flags = 1;	//track_enabled
    		// track_in_movie
    		// track_in_preview
    		if(track.getTrackType() == QTWriterContextTrack.TRACKTYPE_VIDEO || track.getTrackType() == QTWriterContextTrack.TRACKTYPE_AUDIO)
    			flags += 6;
    		
    		mp4File.write(BufferUtils.intToByteArray(flags, 3));
    		
            if(version > 0)
            {
                mp4File.write(BufferUtils.longToByteArray(currentTime));   
                mp4File.write(BufferUtils.longToByteArray(currentTime));
            }
            else 
            {
                mp4File.write(BufferUtils.longToByteArray(currentTime, 4));   
                mp4File.write(BufferUtils.longToByteArray(currentTime, 4));
            }
           
            // Track ids start at 1: the first written track, with trackOffset 0, gets id 1.
            mp4File.write(BufferUtils.intToByteArray(trackOffset + 1));
            mp4File.write(BufferUtils.intToByteArray(0));    // reserved
            if(version > 0) 
            {
            	mp4File.write(BufferUtils.longToByteArray(duration));
            }
            else
            {
            	mp4File.write(BufferUtils.longToByteArray(duration, 4));
            }

            mp4File.write(BufferUtils.intToByteArray(0));    // reserved
            mp4File.write(BufferUtils.intToByteArray(0));    // reserved
            mp4File.write(BufferUtils.intToByteArray(0));    // layer, alternate group
            // Volume 1.0 in 8.8 fixed point is written for every track type, video included.
            mp4File.write(BufferUtils.intToByteArray(256,2));// volume
            mp4File.write(BufferUtils.intToByteArray(0,2));  // reserved
            // The same unity matrix as in writeAtomMVHD.
            mp4File.write(BufferUtils.intToByteArray(0x00010000));    // matrix
            mp4File.write(BufferUtils.intToByteArray(0));
            mp4File.write(BufferUtils.intToByteArray(0));
            mp4File.write(BufferUtils.intToByteArray(0));
            mp4File.write(BufferUtils.intToByteArray(0x00010000));
            mp4File.write(BufferUtils.intToByteArray(0));
            mp4File.write(BufferUtils.intToByteArray(0));
            mp4File.write(BufferUtils.intToByteArray(0));
            mp4File.write(BufferUtils.intToByteArray(0x40000000));
            
    		if(track.getTrackType() == QTWriterContextTrack.TRACKTYPE_VIDEO)
    		{
    			int width = track.getWidth();
    			int height = track.getHeight();
    	        // Width and height are 16.16 fixed point, so the pixel count is shifted up 16
    	        // bits: 1280 becomes 0x05000000.
    	        mp4File.write(BufferUtils.intToByteArray(width << 16));
    	        mp4File.write(BufferUtils.intToByteArray(height << 16));
    		}
    		else
    		{
    	        // Non-video tracks get zero width and height. loadForAppendParseTRAK ignores such
    	        // zero values when reading them back.
    	        mp4File.write(BufferUtils.intToByteArray(0));
    	        mp4File.write(BufferUtils.intToByteArray(0));    			
    		}
    		
            stopAtom(mp4File, ctx,FileChunk.replace(2 - -57, ""),start);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(47 * 43, "")+ctx.getOutPath()+Base64.getChars("", 27 * 41)+e.toString());
    	}
    }


    /**
     * Pushes the start of the track's media container; paired with writeStopMDIA.
     */
    public static void writeStartMDIA(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track)
    {
    	try{
    		ctx.pushStartLoc(startAtom(mp4File, ctx)); 
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 1103 / 213)+ctx.getOutPath()+FileChunk.replace(706 / 149, "")+e.toString());
    	}
    }

    /**
     * Pops and closes the media container, which spans the header, the handler and the minf
     * subtree written after writeStartMDIA.
     */
    public static void writeStopMDIA(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track)
    {
    	try{
            long start = ctx.popStartLoc(); 
            stopAtom(mp4File, ctx,FileChunk.replace(61 - -44, ""),start);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(46 - 31, "")+ctx.getOutPath()+FileChunk.replace(68 + 81, "")+e.toString());
    	}
    }

    /**
     * Writes the media header with the track's own timescale and duration (track.getDuration()
     * with no argument), unlike the track header, which uses the movie timescale. The version is
     * chosen by the same 2^32 limit as in writeAtomMVHD. Example: a 90,000 timescale and a
     * duration of 900,000 give version 0 with 4-byte fields.
     */
    public static void writeAtomMDHD(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track)
    {
    	try{
            long start = startAtom(mp4File, ctx);

            long currentTime = ctx.getTime();

            long duration = track.getDuration();
            long version = 0;
            // setup version number if we need to expand the 32bit limit of atom or duration
            if((duration >= 4294967296L))
            {
            	version = 1;
            }

            // update the global atom version so we can set the latest compatible brand major
            ctx.updateHighestAtomVersion((int) version);
            
            mp4File.write((int)version);
            mp4File.write(BufferUtils.intToByteArray(0, 3));
            
            if(version > 0)
            {
                mp4File.write(BufferUtils.longToByteArray(currentTime));   
                mp4File.write(BufferUtils.longToByteArray(currentTime));
            }
            else {
                mp4File.write(BufferUtils.longToByteArray(currentTime, 4));   
                mp4File.write(BufferUtils.longToByteArray(currentTime, 4));
            }
           
            mp4File.write(BufferUtils.intToByteArray((int)track.getTimescale()));  // time units per second

            if(version > 0) 
            {
            	mp4File.write(BufferUtils.longToByteArray(duration));
            }
            else
            {
            	mp4File.write(BufferUtils.longToByteArray(duration, 4));
            }
           
            // This constant fills the 16-bit language field for every track; the next 2 bytes are
            // zero.
            mp4File.write(BufferUtils.intToByteArray(5575,2));	// language
            mp4File.write(BufferUtils.intToByteArray(0,2));
            
            stopAtom(mp4File, ctx,Base64.getChars("", 53 * 3),start);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", -54 - 56)+ctx.getOutPath()+Base64.getChars("", 8 + 80)+e.toString());
    	}
    }

    /**
     * Writes the handler box. Version, flags and the pre-defined word are zero, followed by a
     * 4-byte handler type chosen by track type from three lookups (video, audio, anything else).
     * Three reserved words and a name string ended by one zero byte complete it.
     */
    public static void writeAtomMDIAHDLR(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track)
    {
    	try{
            long start = startAtom(mp4File, ctx);

            mp4File.write(0);						// version
    		mp4File.write(BufferUtils.intToByteArray(0, 3));	// writeFlags
    		mp4File.write(BufferUtils.intToByteArray(0));		// pre_defined
    		
    		// Any track type other than video or audio, data included, takes the default handler
    		// type.
    		switch(track.getTrackType())
    		{
    			case QTWriterContextTrack.TRACKTYPE_VIDEO:
    				mp4File.write(FileChunk.replace(40 - -23, "").getBytes());
    				break;
    				
    			case QTWriterContextTrack.TRACKTYPE_AUDIO:
    				mp4File.write(FileChunk.replace(-28 - -39, "").getBytes());
    				break;
    				
    			default:
    				mp4File.write(FileChunk.replace(17 * 63, "").getBytes());
    				break;
    		}
    		
    		mp4File.write(BufferUtils.intToByteArray(0));		// reserved
    		mp4File.write(BufferUtils.intToByteArray(0));		// reserved
    		mp4File.write(BufferUtils.intToByteArray(0));		// reserved		
    		// The name has no length prefix; the zero byte written after it ends the string.
    		mp4File.write(FileChunk.replace(49 * 41, "").getBytes());
    		mp4File.write(0);

            stopAtom(mp4File, ctx,FileChunk.replace(952 / 228, ""),start);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", -18 - -15)+ctx.getOutPath()+FileChunk.replace(112 - 88, "")+e.toString());
    	}
    }


    /**
     * Pushes the start of the media information container; everything up to writeStopMINF becomes
     * its content.
     */
    public static void writeStartMINF(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track)
    {
    	try{
    		ctx.pushStartLoc(startAtom(mp4File, ctx)); 
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(89 - 70, "")+ctx.getOutPath()+FileChunk.replace(76 + 67, "")+e.toString());
    	}
    }

    /**
     * Pops and closes the media information container after its sample table has been closed.
     */
    public static void writeStopMINF(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track)
    {
    	try{
            long start = ctx.popStartLoc(); 
            stopAtom(mp4File, ctx,Base64.getChars("", -3 - 9),start);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(47 * 53, "")+ctx.getOutPath()+Base64.getChars("", 13 * 37)+e.toString());
    	}
    }

    /**
     * Sound media header for audio tracks: version, flags, a 16-bit balance of 0 (centre) and 16
     * reserved bits, 8 payload bytes in total.
     */
    public static void writeAtomMINFSMHD(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track)
    {
    	try{
            long start = startAtom(mp4File, ctx);

            mp4File.write(0);						// version
    		mp4File.write(BufferUtils.intToByteArray(0, 3));		// writeFlags
    		mp4File.write(BufferUtils.intToByteArray(0, 2));		// balance
    		mp4File.write(BufferUtils.intToByteArray(0, 2));		// reserved
    		stopAtom(mp4File, ctx,FileChunk.replace(502 / 88, ""),start);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(32 - -38, "")+ctx.getOutPath()+FileChunk.replace(528 / 80, "")+e.toString());
    	}
    }

    /**
     * Video media header for video tracks: flags 1, then a zero graphics mode and a zero RGB op
     * colour, 12 payload bytes in total.
     */
    public static void writeAtomMINFVMHD(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track)
    {
    	try{
            long start = startAtom(mp4File, ctx);

            mp4File.write(0);						// version
    		mp4File.write(BufferUtils.intToByteArray(0x000001, 3));		// writeFlags, must be 1
    		mp4File.write(BufferUtils.intToByteArray(0, 2));		// graphics mode
    		mp4File.write(BufferUtils.intToByteArray(0, 2));		// opcolor red
    		mp4File.write(BufferUtils.intToByteArray(0, 2));		// opcolor green
    		mp4File.write(BufferUtils.intToByteArray(0, 2));		// opcolor blue
    		stopAtom(mp4File, ctx,FileChunk.replace(309 / 80, ""),start);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 880 / 148)+ctx.getOutPath()+Base64.getChars("", -36 - 24)+e.toString());
    	}
    }

    /**
     * Null media header, which writeMOOVAtom uses for data tracks: only version and flags, 4
     * payload bytes.
     */
    public static void writeAtomMINFNMHD(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track)
    {
    	try{
            long start = startAtom(mp4File, ctx);

            mp4File.write(0);						// version
    		mp4File.write(BufferUtils.intToByteArray(0, 3));		// writeFlags
    		stopAtom(mp4File, ctx,FileChunk.replace(-32 - -21, ""),start);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(39 * 7, "")+ctx.getOutPath()+Base64.getChars("", -4 - -57)+e.toString());
    	}
    }

    /**
     * Writes three nested boxes in one call: an outer container, a table with version/flags and
     * entry count 1, and one entry with flags 1 and no further payload. All three are closed at
     * the same pointer position, so each size spans everything written after its own header. The
     * entry is 12 bytes, its parent 8 + 8 + 12 = 28 and the outer box 36.
     */
    public static void writeAtomMINFDINF(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track)
    {
    	try{
            long start = startAtom(mp4File, ctx);
    		
            long nextStart = startAtom(mp4File, ctx);
    		mp4File.write(0);						// version
    		mp4File.write(BufferUtils.intToByteArray(0, 3));		// writeFlags
    		mp4File.write(BufferUtils.intToByteArray(1));		// entry count
    		
            long pos = startAtom(mp4File, ctx);
    		mp4File.write(0);						// version
    		mp4File.write(BufferUtils.intToByteArray(1, 3));		// writeFlags
    		stopAtom(mp4File, ctx,Base64.getChars("", 870 / 151),pos);
    		
    		stopAtom(mp4File, ctx,FileChunk.replace(-34 - -24, ""),nextStart);
    		
    		stopAtom(mp4File, ctx,Base64.getChars("", 118 + 6),start);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(-14 - -51, "")+ctx.getOutPath()+Base64.getChars("", 58 - 32)+e.toString());
    	}
    }


    /**
     * Pushes the sample table container's start; each table writer between here and writeStopSTBL
     * adds a child.
     */
    public static void writeStartSTBL(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track)
    {
    	try{
    		ctx.pushStartLoc(startAtom(mp4File, ctx)); 
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 60 - -35)+ctx.getOutPath()+FileChunk.replace(53 * 59, "")+e.toString());
    	}
    }

    /**
     * Pops and closes the sample table container; the pop must come before writeStopMINF's.
     */
    public static void writeStopSTBL(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track)
    {
    	try{
            long start = ctx.popStartLoc(); 
            stopAtom(mp4File, ctx,FileChunk.replace(754 / 220, ""),start);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(87 + 98, "")+ctx.getOutPath()+Base64.getChars("", 1188 / 221)+e.toString());
    	}
    }

    /**
     * Writes the sample description box: version/flags, the count from getCodecConfigCount, then
     * one entry per non-null config. Configs that report isPreFormatted are copied with getBytes.
     * Otherwise the track's sample type picks the layout: 3 or 4 give one minimal entry per data
     * type name, 0 a visual entry with an embedded H.264 config box, 1 an audio entry with MPEG-4
     * descriptors, and 2 a shorter audio entry. readId counts the configs written through these
     * layouts and supplies each entry's data reference index.
     */
    public static void writeAtomSTSD(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track, int trackOffset)
    {
    	try{
            long start = startAtom(mp4File, ctx);

            mp4File.write(0);						// version
    		mp4File.write(BufferUtils.intToByteArray(0, 3));		// writeFlags
    		    		
            
            mp4File.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));
    		
    		int readId = 0;
    		Iterator<QTWriterContextTrackCodecConfig> iter = track.getCodecConfigs().iterator();
    		while(iter.hasNext())
    		{
    			QTWriterContextTrackCodecConfig config = iter.next();
    			// Null configs are skipped without advancing readId.
    			if(config == null)
    				continue;

    			// A pre-formatted config already holds its own entry header and body, so it is
    			// written as is. The continue also skips the readId increment.
    			if(config.isPreFormatted())
    			{
    	    		mp4File.write(config.getBytes());
    	    		continue;
    			}
    			else
    			{
    				// Sample types 3 and 4 write one 16-byte entry per data type name: an 8-byte
    				// header, 6 reserved bytes and the 16-bit data reference index.
    				if(track.getSampleType() == 3 || track.getSampleType() == 4)
    				{
    					Iterator<String> iter2 = config.getDataTypes().iterator();
    					while(iter2.hasNext())
    					{
    						String typeName = iter2.next();

    						long pos = startAtom(mp4File, ctx);
    						
    						mp4File.write(BufferUtils.intToByteArray(0)); 		// reserved
    						mp4File.write(BufferUtils.intToByteArray(0,  2)); 	// reserved
    						mp4File.write(BufferUtils.intToByteArray(readId + 1, 2)); // data ref idx
    						
    						// Each data type name becomes the type of its own entry box.
    						stopAtom(mp4File, ctx,typeName,pos);
    					}
    				}
    				else if(track.getSampleType() == 0)
    				{
    					// The entry type for sample type 0 comes from a lookup;
    					// extractH264CodecInfoFromStream sets sample type 0.
    					String cType = Base64.getChars("", 36 - 43);
    					
    					long pos = startAtom(mp4File, ctx);
    					mp4File.write(BufferUtils.intToByteArray(0)); 		// reserved
    					mp4File.write(BufferUtils.intToByteArray(0,  2)); 	// reserved
    					mp4File.write(BufferUtils.intToByteArray(readId + 1, 2)); // data ref idx
    	
    					mp4File.write(BufferUtils.intToByteArray(0, 2)); 	// version
    					mp4File.write(BufferUtils.intToByteArray(0, 2)); 	// revision level
    					mp4File.write(BufferUtils.intToByteArray(0)); 		// vendor
    					mp4File.write(BufferUtils.intToByteArray(0)); 		// temp quality
    					mp4File.write(BufferUtils.intToByteArray(0)); 		// spatial quality

    					// Width and height are plain 16-bit integers here, not 16.16 as in the
    					// track header.
    					mp4File.write(BufferUtils.intToByteArray(config.getVideoWidth(), 2));	// width
    					mp4File.write(BufferUtils.intToByteArray(config.getVideoHeight(), 2));	// height

    					// 0x00480000 is 72.0 in 16.16 fixed point, written for both resolutions.
    					mp4File.write(BufferUtils.intToByteArray(0x00480000)); 	// h resolution
    					mp4File.write(BufferUtils.intToByteArray(0x00480000)); 	// v resolution
    					mp4File.write(BufferUtils.intToByteArray(0)); 		// data size (always 0)
    					mp4File.write(BufferUtils.intToByteArray(0x01, 2)); // frame count

    					// The compressor name goes into a fixed 32-byte field as a Pascal string:
    					// a length byte, the characters, then the zero fill of the new array.
    					String compressorName = FileChunk.replace(37 * 9, "");
    					byte b[] = new byte[32];
    					b[0] = (byte)(compressorName.length()&0xFF);
    					System.arraycopy(compressorName.getBytes(), 0, b, 1, compressorName.length());
    					
    					mp4File.write(b); // fits a 32 byte pascal string

    					mp4File.write(BufferUtils.intToByteArray(24, 2)); // depth
    					// 0xFFFF is -1 as a signed 16-bit value, meaning no colour table.
    					mp4File.write(BufferUtils.intToByteArray(0xFFFF, 2)); // color table id
    					
    					// A child box holding the raw H.264 decoder configuration is nested in the
    					// entry and closed before the entry itself.
    					long posVideo = startAtom(mp4File, ctx);
    					mp4File.write(config.getH264CodecConfig());
    					stopAtom(mp4File, ctx,FileChunk.replace(-16 - -41, ""), posVideo);
    					stopAtom(mp4File, ctx,cType, pos);
    					
    				}
    				else if(track.getSampleType() == 1)
    				{

    					// Entry type for sample type 1, which extractAACCodecInfoFromStream sets.
    					String cType = FileChunk.replace(15 * 7, "");
    					
    					long pos = startAtom(mp4File, ctx);
    					mp4File.write(BufferUtils.intToByteArray(0)); 		// reserved
    					mp4File.write(BufferUtils.intToByteArray(0,  2)); 	// reserved
    					mp4File.write(BufferUtils.intToByteArray(readId + 1, 2)); // data ref idx
    					mp4File.write(BufferUtils.intToByteArray(0, 2)); 	// version
    					mp4File.write(BufferUtils.intToByteArray(0, 2)); 	// revision level
    					mp4File.write(BufferUtils.intToByteArray(0)); 	// vendor                  

    					mp4File.write(BufferUtils.intToByteArray(config.getAudioChannelCount(), 2)); // number of channels
    					mp4File.write(BufferUtils.intToByteArray(16, 2)); // sample size

    					// The sample rate and, further on, the track timescale are each written in
    					// 2 bytes in this layout.
    					mp4File.write(BufferUtils.intToByteArray(config.getAudioSampleRate(), 2)); // sample rate in hz

    					mp4File.write(BufferUtils.intToByteArray(0, 2)); 	// reserved

    					mp4File.write(BufferUtils.intToByteArray((int)track.getTimescale(), 2)); // timescale
    					mp4File.write(BufferUtils.intToByteArray(0, 2)); 	// reserved
    	 
    					// Child box that carries the descriptor chain; its payload begins with 4
    					// zero bytes of version and flags.
    					long posAudio = startAtom(mp4File, ctx);
    					mp4File.write(BufferUtils.intToByteArray(0));		// version/flags

    					byte[] aacCodecConfig = config.getAACCodecConfig();
    					
    					// Full byte size of the decoder-specific descriptor (tag 5). It stays 0
    					// when there is no AAC config, so tag 5 then drops out of every length.
    					int aacPacketSize = 0;
    			    	if(aacCodecConfig != null)
    			    	{
    			    		aacPacketSize = descriptorSizeBytes(aacCodecConfig.length);
    			    	}
    					
    			        // Tag 3 payload = 2-byte ES id + 1 priority byte + full size of the tag-4
    			        // descriptor + full size of tag 6 (3 bytes). Example with a 2-byte AAC
    			        // config: tag 5 takes 4 bytes, tag 4 carries 13 + 4 = 17 and takes 19, so
    			        // tag 3 carries 3 + 19 + 3 = 25.
    			        writeDescriptor(mp4File, 3, 3 + descriptorSizeBytes(13 + aacPacketSize) + descriptorSizeBytes(1));
    			        
    					// The ES id reuses the track id, trackOffset + 1.
    					mp4File.write(BufferUtils.intToByteArray(trackOffset + 1, 2)); 	// track id
    					mp4File.write(0); 		// stream priority
    					
    			        // The tag 4 payload is 13 fixed bytes (object type, stream type, 3-byte
    			        // buffer size, 4-byte maximum and 4-byte average bitrate) plus the nested
    			        // tag 5.
    			        writeDescriptor(mp4File, 4, 13 + aacPacketSize);
    			        // 0x40 is the object type indication for MPEG-4 audio.
    			        mp4File.write(0x40);	// object type
    			        mp4File.write(0x15);	//auStreamtype
    			        mp4File.write(BufferUtils.intToByteArray((int)track.getAudESDSBufferSize(), 3));	// audStreamBuf
    			        mp4File.write(BufferUtils.intToByteArray((int)track.getAudESDSMaxRate()));		// audMaxSF (max)
    			        mp4File.write(BufferUtils.intToByteArray((int)track.getAudESDSAvgRate()));		// audAvgSF (average)

    					if(aacCodecConfig != null)
    					{
    				        // Tag 5 wraps the raw AAC config bytes; this is the size counted in
    				        // aacPacketSize.
    				        writeDescriptor(mp4File, 5, aacCodecConfig.length);
    						mp4File.write(aacCodecConfig);
    					}
    					
    			        // Tag 6 with the one-byte payload 0x02 ends the chain; it is the
    			        // descriptor counted as descriptorSizeBytes(1) in the tag 3 length.
    			        writeDescriptor(mp4File, 6, 1);
    					mp4File.write(0x02);

    					// The descriptor box is closed before the sample entry that contains it.
    					stopAtom(mp4File, ctx,Base64.getChars("", 31 * 23), posAudio); 
    					stopAtom(mp4File, ctx,cType, pos);
    				}
    				else if(track.getSampleType() == 2)
    				{
    					// Entry type for sample type 2, which extractMP3CodecInfoFromPacket sets;
    					// this layout has no child boxes.
    					String cType = FileChunk.replace(-59 - -47, "");
    					
    					long pos = startAtom(mp4File, ctx);
    					mp4File.write(BufferUtils.intToByteArray(0)); 		// reserved
    					mp4File.write(BufferUtils.intToByteArray(0,  2)); 	// reserved
    					mp4File.write(BufferUtils.intToByteArray(readId + 1, 2)); // data ref idx

    					mp4File.write(BufferUtils.intToByteArray(0, 2)); 	// pre version
    					mp4File.write(BufferUtils.intToByteArray(0, 2)); 	// pre revision level
    					mp4File.write(BufferUtils.intToByteArray(0)); 		// reserved
    					
    					mp4File.write(BufferUtils.intToByteArray(config.getAudioChannelCount(), 2)); // channel count
    					mp4File.write(BufferUtils.intToByteArray(0, 2)); 	// compression id
    					mp4File.write(BufferUtils.intToByteArray(0, 2)); 	// version 0
    					mp4File.write(BufferUtils.intToByteArray(0, 2)); 	// revision level 0

    					mp4File.write(BufferUtils.intToByteArray(config.getAudioSampleRate(), 2));

    					mp4File.write(BufferUtils.intToByteArray(0, 2)); 	// reserved 0
    					
    					stopAtom(mp4File, ctx,cType, pos);
    				}
    			}
    			// Advanced only for configs written through the layout branches, so data reference
    			// indexes run 1, 2, 3 among them.
    			readId ++;
    		}
    		// Closes the description box after all entries.
    		stopAtom(mp4File, ctx,Base64.getChars("", 124 + 40),start);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(45 * 11, "")+ctx.getOutPath()+FileChunk.replace(47 * 15, "")+e.toString());
    		e.printStackTrace();
    	}
    }

    // total descriptor size: tag byte, size bytes and payload
    static int descriptorSizeBytes(int len)
    {
        // sizeBytes counts the 7-bit groups needed for len. 13 needs one, giving 13 + 1 + 1 = 15;
        // 200 needs two (200 >> 7 = 1), giving 203; 20,000 needs three, giving 20,004; 0 gives 2.
        int sizeBytes = 1;
        int sizeCheck = len;
        while((sizeCheck >> (7 * sizeBytes)) > 0)
        {
            sizeBytes++;
        }
        return len + 1 + sizeBytes;
    }

    /**
     * Writes an MPEG-4 descriptor tag and its length in variable-length form: 7 bits per byte,
     * most significant group first, with bit 0x80 set on every byte except the last. Example: len
     * 200 gives the tag, 0x81 and 0x48, read back as 1 * 128 + 72 = 200. The caller writes the
     * payload.
     */
    static void writeDescriptor(RandomAccessFile mp4File, int type, int len)
    {
    	try
    	{
    		// Number of size bytes minus one, i.e. the leading bytes that carry the continuation
    		// bit.
    		int sizeBytes = descriptorSizeBytes(len) - len - 2;
    		mp4File.write(type);
    		while(sizeBytes > 0)
    		{
    			// RandomAccessFile.write(int) keeps only the low 8 bits. Higher bits already
    			// emitted land in bit 7, which the 0x80 OR sets anyway, so each byte holds the
    			// right 7-bit group. For 20,000 the bytes are 0x81, 0x9C and 0x20, read back as 1
    			// * 16384 + 28 * 128 + 32.
    			mp4File.write((len >> (7 * sizeBytes)) | 0x80);
    			sizeBytes--;
    		}
    		mp4File.write(len & 0x7F);
    	} 
        catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(-63 - -1, "")+e.toString());
        }
    }


    /**
     * Writes the decoding time-to-sample table. Blocks loaded from the old file come first
     * (indexes below getAppendBlockCount), followed by blocks for new samples, and the entry count
     * is the sum of both counts. In append mode the last loaded entry may be lengthened so that
     * the old samples end at the old movie duration; this can add one entry.
     */
    public static void writeAtomSTTS(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try{
            long start = startAtom(mp4File, ctx);

            mp4File.write(0);						// version
    		mp4File.write(BufferUtils.intToByteArray(0, 3));		// writeFlags
    		QTWriterContextTrackSTTS stts = track.getSTTS();
    		
    		// Replacement for the last loaded block when an entry had to be inserted; null means
    		// the stored blocks are written as returned.
    		byte[] lastEntry = null;
    		
    		int entryCount = 0;
    		if(ctx.isAppend())
    		{
    			// Runs only when old samples exist and at least one block was loaded in the
    			// PARSETEMP_OPEN pass.
    			if(track.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
    			{
    				// get block
    		        long sampleDiff = 0;
    		        long currentDuration = track.getAppendDuration();
    		        // Old movie duration converted from the movie timescale to the track
    		        // timescale: 10,000 at 1,000 per second with a 90,000 track timescale gives
    		        // 900,000. Multiplying before dividing keeps the precision.
    		        long newDuration = ctx.getAppendDuration() * track.getTimescale() / ctx.getTimescale();
    		        sampleDiff = newDuration - currentDuration;

    		        // A track already as long as or longer than the movie is left unchanged.
    		        if(sampleDiff < 0)
    		        	sampleDiff = 0;
    		        if(sampleDiff > 0)
    		        {
    		        	// get the last entry
    		        	byte[] block = stts.getBlock(stts.getAppendBlockCount() - 1);
    		        	// Each entry is 8 bytes, a 4-byte sample count then a 4-byte sample delta,
    		        	// so the last entry starts at (entries - 1) * 8.
    		        	int blockEntryCount = block.length / 8;
    		        	long sampleCount = BufferUtils.byteArrayToLong(block, (blockEntryCount - 1)<<3, 4);
    		        	long sampleDuration = BufferUtils.byteArrayToLong(block, ((blockEntryCount - 1)<<3) + 4, 4);
    		        	
    		        	// A run of several samples is split so that only its final sample is
    		        	// lengthened: (300, 3000) with a gap of 1,000 becomes (299, 3000) and (1,
    		        	// 4000).
    		        	if(sampleCount > 1)
    		        	{
    		        		// add a new entry to the end
    		        		lastEntry = new byte[block.length + 8];
    		        		// The copy is 8 bytes longer to hold the new entry; the block returned
    		        		// by getBlock keeps its size.
    		        		System.arraycopy(block, 0, lastEntry, 0, block.length);
    		        		block = lastEntry;
    		        		
    		        		BufferUtils.longToByteArray(sampleCount - 1, block, ((blockEntryCount - 1)<<3) + 0, 4);
    		        		BufferUtils.longToByteArray(1, block, ((blockEntryCount)<<3) + 0, 4);
    		        		BufferUtils.longToByteArray(sampleDuration + sampleDiff, block, ((blockEntryCount)<<3) + 4, 4);
    		        		// Counts the inserted entry in the header total.
    		        		entryCount++;
    		        	}
    		        	else
    		        	{
    		        		// update the end
    		        		BufferUtils.longToByteArray(sampleDuration + sampleDiff, block, ((blockEntryCount - 1)<<3) + 4, 4);
    		        	}
    		        }
    		        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 427 / 133)+ctx.getOutPath()+FileChunk.replace(19 * 35, "")+currentDuration+""+newDuration+""+sampleDiff+""+track.getTrackType());
    			}
    		}
            // write entry count
            entryCount += stts.getItemCount() + stts.getAppendCount();
    		// With no entries at all only a zero count is written, which gives a 16-byte box.
    		if(entryCount > 0)
    		{
    	        mp4File.write(BufferUtils.intToByteArray(entryCount));

    	        int writeBlockCount = stts.getBlockCount();
    	        int appendBlockCount = stts.getAppendBlockCount();
    	        for(int i=0;i<writeBlockCount;i++)
    	        {
    	        	byte[] block = stts.getBlock(i);
    	        	if(block == null)	// Item that has been deleted in append mode. 
    	        		continue;
    	            	
    	        	// The last loaded block is swapped for the extended copy; every other block,
    	        	// loaded or new, is written as returned by getBlock.
    	        	if(lastEntry != null && i == appendBlockCount - 1)
    	    			mp4File.write(lastEntry);
    	        	else
    	        		mp4File.write(block);
    	        }        	
    		}
    		else
    		{
                mp4File.write(BufferUtils.intToByteArray(0));
    		}
    		
            stopAtom(mp4File, ctx,Base64.getChars("", 24 - 19),start);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 61 - -32)+ctx.getOutPath()+Base64.getChars("", 188 / 31)+e.toString());
        }
    }

    /**
     * Writes the sample-to-chunk table: version/flags, the count of loaded plus new entries, then
     * every non-null block in index order, loaded blocks first. Loaded entries are the 12-byte
     * records read by loadForAppendParseSTBL.
     */
    public static void writeAtomSTSC(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track)
    {
    	try{
            long start = startAtom(mp4File, ctx);

            mp4File.write(0);						// version
    		mp4File.write(BufferUtils.intToByteArray(0, 3));		// writeFlags
    		QTWriterContextTrackSTSC stsc = track.getSTSC();
    		
    		int entryCount = stsc.getItemCount() + stsc.getAppendCount();
            
            // The count is written even when it is zero, so an empty table is still a complete
            // 16-byte box.
            mp4File.write(BufferUtils.intToByteArray(entryCount));
            if(entryCount > 0)
            {
            	// write the block primitive
            	int writeBlockCount = stsc.getBlockCount();
            	for(int i=0;i<writeBlockCount;i++)
            	{
            		byte[] block = stsc.getBlock(i);
            		if(block == null)	// Item that has been deleted in append mode. 
            			continue;
 
            		mp4File.write(block);
            	}        	
            }
            stopAtom(mp4File, ctx,FileChunk.replace(144 / 48, ""),start);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 11 * 27)+ctx.getOutPath()+Base64.getChars("", 47 * 21)+e.toString());
    	}
    }


    /**
     * Writes the sample size table with the sample-size field set to 0, so that samples are listed
     * one by one. When isAppendNeedToExpand is set, the size from getAppendSampleSize is written
     * once per old sample before the new entries. Otherwise the loaded and new blocks are written
     * as stored.
     */
    public static void writeAtomSTSZ(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try{
            long start = startAtom(mp4File, ctx);

            mp4File.write(0);						// version
    		mp4File.write(BufferUtils.intToByteArray(0, 3));		// writeFlags
    		QTWriterContextTrackSTSZ stsz = track.getSTSZ();
    		
            if(stsz.isAppendNeedToExpand())
            {
            	// if we need to expand all of the previous packets into this table 
            	
                track.getSTTS();
                
        		long fixedFrameSize = 0;
                // Entry count = new items + every old sample, since each old sample now needs its
                // own entry.
                int items = (int) (stsz.getItemCount() + track.getAppendSampleCount());
                		
                // write new count       
                mp4File.write(BufferUtils.intToByteArray((int) fixedFrameSize));
                mp4File.write(BufferUtils.intToByteArray(items));	
                // build a block of constant sizes
                long frameSize = stsz.getAppendSampleSize();
                
                // A 16 KiB template of 4096 copies of the same 4-byte size lets the old samples be
                // written in a few large writes.
                byte b[] = new byte[4096 * 4];
                for(int i=0;i<4096;i++)
                {
                	BufferUtils.longToByteArray(frameSize, b, i*4, 4);
                }
            	long sampleCount = track.getAppendSampleCount();
            	long sampleOffset = 0;
                // Writes the template in slices of up to 4096 entries: 10,000 old samples take
                // 4096, 4096 and 1808 entries. With zero old samples, one empty write happens.
                do {
                	long writeSampleCount = sampleCount;
                    if (writeSampleCount > 4096)
                    	writeSampleCount = 4096;
                	
                    mp4File.write(b, 0, (int)(writeSampleCount * 4));
                	
                    sampleOffset += writeSampleCount;
                    sampleCount -= writeSampleCount;
                } while (sampleCount > 0);

                // add the rest of the samples
            	int writeBlockCount = stsz.getBlockCount();
            	// The loader sets the expand flag only on the path where it registers no blocks,
            	// so the blocks written here belong to new samples.
            	for(int i=0;i<writeBlockCount;i++)
            	{
            		byte[] block = stsz.getBlock(i);
            		if(block == null)	// Item that has been deleted in append mode. 
            			continue;
 
            		mp4File.write(block);
            	}        	
            	
            }
            else
            {
        		int fixedFrameSizeFlag = 0;
        		// Loaded plus new entries. With the fixed-size flag at 0 the size field stays 0
        		// and every entry is listed.
        		int items = stsz.getItemCount() + stsz.getAppendCount();
                long fixedFrameSize = 0;
                if (fixedFrameSizeFlag != 0) {
                    fixedFrameSize = stsz.getFixedSize();
                    items = 0;
                }

                mp4File.write(BufferUtils.intToByteArray((int) fixedFrameSize));
                mp4File.write(BufferUtils.intToByteArray(items));

                if(items > 0)
                {
                	// write the block primitive
                	int writeBlockCount = stsz.getBlockCount();
                	for(int i=0;i<writeBlockCount;i++)
                	{
                		byte[] block = stsz.getBlock(i);
                		if(block == null)	// Item that has been deleted in append mode. 
                			continue;
     
                		mp4File.write(block);
                	}        	
                }
            }
            stopAtom(mp4File, ctx,Base64.getChars("", 57 * 35), start);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 94 - 79)+ctx.getOutPath()+FileChunk.replace(15 - 37, "")+e.toString());
        }
    }

    /**
     * Writes the chunk offset table in the box type chosen from the lookups by force64Bit. In
     * append mode, blocks loaded from an old table that was not 64-bit are widened entry by entry
     * before writing; blocks for new chunks are written unchanged.
     */
    public static void writeAtomSTCO(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try{
            boolean force64Bit = true;
            boolean context64Bit = false;
            
            long start = startAtom(mp4File, ctx);

            mp4File.write(0);						// version
    		mp4File.write(BufferUtils.intToByteArray(0, 3));		// writeFlags
    		QTWriterContextTrackSTCO stco = track.getSTCO();

			// 32-bit offsets loaded from the original file are widened to 64 bit
			if(ctx.isAppend() && stco.isAppend64Bit() == false)
				context64Bit = true;
			
    		// Widening changes the bytes per entry but not the number of entries, so the count is
    		// the same either way.
    		int entryCount = stco.getItemCount() + stco.getAppendCount();
            mp4File.write(BufferUtils.intToByteArray(entryCount));
            if(entryCount > 0)
            {
            	// write the block primitive
            	int writeBlockCount = stco.getBlockCount();
            	for(int i=0;i<writeBlockCount;i++)
            	{
            		byte[] block = stco.getBlock(i);
            		if(block == null)	// Item that has been deleted in append mode. 
            			continue;

            		// Only indexes below getAppendBlockCount hold loaded data; later blocks are
            		// new chunk offsets.
            		if(context64Bit && (i < stco.getAppendBlockCount()))
            		{
            			// widen the loaded 32-bit entries
            			int readEntryCount = block.length / 4;
            			// Each 4-byte big-endian value is copied into an 8-byte slot with zero
            			// high bytes: 0x00012345 becomes 00 00 00 00 00 01 23 45.
            			byte b[] = new byte[readEntryCount * 8];
            			for(int j=0;j<readEntryCount;j++)
            			{
            				long offset = BufferUtils.byteArrayToLong(block, j<<2, 4);
            				BufferUtils.longToByteArray(offset, b, j<<3, 8);
            			}
            			mp4File.write(b);
            		}
            		else
            			mp4File.write(block);
            	}        	
            }
            stopAtom(mp4File, ctx,force64Bit?Base64.getChars("", 938 / 143):Base64.getChars("", 51 - 60),start);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(40 + 80, "")+ctx.getOutPath()+FileChunk.replace(-60 - -55, "")+e.toString());
    	}
    }

    /**
     * Writes the sync sample table, which writeMOOVAtom calls only for video tracks: loaded
     * blocks, then new ones, after the count of both.
     */
    public static void writeAtomSTSS(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track)
    {
    	try{
            long start = startAtom(mp4File, ctx);

            mp4File.write(0);						// version
    		mp4File.write(BufferUtils.intToByteArray(0, 3));		// writeFlags
    		QTWriterContextTrackSTSS stss = track.getSTSS();
    		
    		int entryCount = stss.getItemCount() + stss.getAppendCount();
            mp4File.write(BufferUtils.intToByteArray(entryCount));
    		if(entryCount > 0)
    		{
	            // write the block primitve
	            int writeBlockCount = stss.getBlockCount();
	            for(int i=0;i<writeBlockCount;i++)
	            {
	            	byte[] block = stss.getBlock(i);
	            	if(block == null)	// Item that has been deleted in append mode. 
	            		continue;
	            	
	            	mp4File.write(block);
	            }        	
    		}
            stopAtom(mp4File, ctx,Base64.getChars("", 61 - 30),start);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(735 / 137, "")+ctx.getOutPath()+Base64.getChars("", -22 - -23)+e.toString());
    	}
    }

    /**
     * Writes the composition offset table only when needed. With nothing loaded from an old file
     * and all offsets zero, it returns before startAtom and no box is written. In append mode
     * without a loaded table, one extra leading entry with offset 0 covers all old samples, so the
     * new entries line up with their own samples.
     */
    public static void writeAtomCTTS(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track)
    {
    	try{
    		
    		QTWriterContextTrackCTTS ctts = track.getCTTS();
    		if(ctts.getAppendCount() == 0 && ctts.isAllZero())
        		return;
    		
            long start = startAtom(mp4File, ctx);
    		
    		int entryCount = ctts.getItemCount() + ctts.getAppendCount();
    		
    		track.getSTTS();
    		
    		// when appending to a file without composition offsets, one zero-offset entry
    		// covers all previously written samples
    		boolean fixSampleDuration = (ctx.isAppend() && ctts.getAppendCount() == 0 && track.getAppendSampleCount() > 0);

    		// The extra entry must be in the count, which is written before any entry.
    		if(fixSampleDuration)
    		{
    			// add one additional entry
    			entryCount ++;
    		}
    		
    		// version/flags (0) and entry count
    		mp4File.write(BufferUtils.longToByteArray(entryCount));
    		
    		// The 8 bytes just written hold zero version/flags in the high half and the count in
    		// the low half: entryCount 5 gives 00 00 00 00 00 00 00 05.
    		if(entryCount > 0)
    		{
    			if(fixSampleDuration)
    			{
    				// add entry
    				byte[] entry = new byte[8];
    				// The entry is the 4-byte count of all old samples plus a 4-byte offset left
    				// at 0 by the new array: 1,200 old samples give (1200, 0).
    				BufferUtils.longToByteArray(track.getAppendSampleCount(), entry, 0, 4);
    				mp4File.write(entry);
    			}
    			
	            // write the block primitve
	            int writeBlockCount = ctts.getBlockCount();
	            for(int i=0;i<writeBlockCount;i++)
	            {
	            	byte[] block = ctts.getBlock(i);
	            	if(block == null)	// Item that has been deleted in append mode. 
	            		continue;
	            	
	            	mp4File.write(block);
	            }        	
    		}
    		
            stopAtom(mp4File, ctx,Base64.getChars("", 64 + 103),start);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(99 / 31, "")+ctx.getOutPath()+Base64.getChars("", 63 + 35)+e.toString());
    	}
    }
    
    

    /**
     * Walks the children of a sample table box in the copied moov, from the current pointer, for
     * length payload bytes. Each child's header and data size are added to readBytes, and the
     * pointer is moved past the child's data. Handlers that read inside a child save the pointer
     * and seek back to it first, so that skip starts from the child's payload. Which tables are
     * loaded depends on pass. Returns false only when an exception ends the walk.
     */
    public static boolean loadForAppendParseSTBL(int pass, RandomAccessFile mp4File, long length, QTWriterContextTrack track)
    {
    	boolean ret = true;
        try 
        {
            long readBytes = 0;

            do {
            	
            	QTAtom atom = QTUtils.readAtomHeader(mp4File);
                
                // A null header ends the walk early, with readBytes still below length.
                if(atom == null)
                {
                	break;
                }
                
                readBytes += atom.getHeaderSize();
                
		        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 590 / 152)+track.getContext().getOutPath()+Base64.getChars("", -35 - -46)+atom.toString());    			
                
                // Branch that fills getSTTS() in the PARSETEMP_OPEN pass and also sums the number
                // of old samples.
                if(atom.getType().equals(FileChunk.replace(9 * 3, "")))
                {
                	if(pass == PARSETEMP_OPEN)
                	{
                		// load the entire structure
                		
        				long currentLoc = mp4File.getFilePointer();
        				// Skips the 4 version/flags bytes to reach the entry count.
        				mp4File.seek(mp4File.getFilePointer() + 4);
                    	
        		    	// get the entry count
        		    	byte b[] = new byte[4];
        		    	mp4File.readFully(b);
        		    	long entryCount = BufferUtils.byteArrayToLong(b, 0, 4);
        		        
        		        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.replace(101 + 118, "")+track.getContext().getOutPath()+Base64.getChars("", 1094 / 179)+entryCount);    			
        		    	
        		    	
        		    	QTWriterContextTrackSTTS stts = track.getSTTS();
        		    	
	        			// load the primitive into the struct bytes 8 * items, 8=pairs
	                	int blockCount = 0;
	                	long loadedEntries = 0;
	                	
	                	long flushBlockCount = entryCount;
	                	long startOffset = mp4File.getFilePointer();
	                	
	                	// add the index items
	                	
	                	byte blockBuffer[] = new byte[4096 * 8];
	                	long sampleCountSum = 0; 
	                	
	                	// Registers the table in blocks of at most 4096 8-byte entries, each
	                	// described by its file offset and byte length. 10,000 entries give blocks
	                	// at startOffset, +32,768 and +65,536 of 32,768, 32,768 and 14,464 bytes.
	                	// An entry count of 0 still runs the loop once and registers one empty
	                	// block.
	                	do{
	                		long loadBlockCount = flushBlockCount;
	                		if(loadBlockCount > 4096)
	                			loadBlockCount = 4096;
	                		
	                		stts.insertBlock(
	                				blockCount, 
	                				Base64.getChars("", 966 / 179), 
	                				startOffset + (loadedEntries<<3), 
	                				(int)(loadBlockCount<<3));
	                		// The same bytes are read to sum the sample counts; this also advances
	                		// the pointer so the next block's read follows on.
	                		mp4File.readFully(blockBuffer, 0, (int)(loadBlockCount<<3));
	                		
	                		// sum up the sample counts
	                		for(int i=0;i<loadBlockCount;i++)
	                		{
	                			// The first 4 bytes of each 8-byte entry are its sample count;
	                			// their total over all entries is the number of old samples.
	                			sampleCountSum += BufferUtils.byteArrayToLong(blockBuffer, i<<3, 4); // sample count
	                		}
	                			
	                		loadedEntries += loadBlockCount;
	                		flushBlockCount -= loadBlockCount;
	                		
	                		blockCount++;
	                			
	                	}while(flushBlockCount > 0);
	                	
	                    WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 538 / 79)+track.getContext().getOutPath()+FileChunk.replace(33 * 63, "")+sampleCountSum);    			
	                	
	                	// The append count and block count tell the writers how many loaded
	                	// entries and blocks come before the new ones.
	                	stts.setAppendCount((int)(loadedEntries));
	                	// increment the current block count for the next batch of entries
	               		stts.setAppendBlockCount(blockCount);
	                	
	                	// reset the stream position
	               		mp4File.seek(currentLoc);
	               		// Total of old samples, used later by writeAtomSTTS, writeAtomSTSZ,
	               		// writeAtomCTTS and loadForAppendParseMOOV.
	               		track.setAppendSampleCount(sampleCountSum);
                	}
                }
                else if(atom.getType().equals(FileChunk.replace(25 * 45, "")))
                {
                	// Branch that fills getCTTS() in the PARSETEMP_CLOSE pass; only block
                	// references are registered, and the entries are not read here.
                	if(pass == PARSETEMP_CLOSE)
                	{
                		// load the entire structure
                		
        				long currentLoc = mp4File.getFilePointer();
        				mp4File.seek(mp4File.getFilePointer() + 4);
                    	
        		    	// get the entry count
        		    	byte b[] = new byte[4];
        		    	mp4File.readFully(b);
        		    	long entryCount = BufferUtils.byteArrayToLong(b, 0, 4);
        		        
        		        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.replace(687 / 158, "")+track.getContext().getOutPath()+Base64.getChars("", 53 * 59)+entryCount);    			
        		    	
        		    	
        		    	QTWriterContextTrackCTTS ctts = track.getCTTS();
        		    	
	        			// load the primitive into the struct bytes 8 * items, 8=pairs
	                	int blockCount = 0;
	                	long loadedEntries = 0;
	                	
	                	long flushBlockCount = entryCount;
	                	long startOffset = mp4File.getFilePointer();
	                	
	                	// add the index items
	                	
	                	do{
	                		long loadBlockCount = flushBlockCount;
	                		if(loadBlockCount > 4096)
	                			loadBlockCount = 4096;
	                		
	                		// Same blocking of 8-byte entries as the getSTTS branch, at most 4096
	                		// entries per block.
	                		ctts.insertBlock(
	                				blockCount, 
	                				FileChunk.replace(576 / 132, ""), 
	                				startOffset + (loadedEntries<<3), 
	                				(int)(loadBlockCount<<3));
	                		loadedEntries += loadBlockCount;
	                		flushBlockCount -= loadBlockCount;
	                		
	                		blockCount++;
	                			
	                	}while(flushBlockCount > 0);
	                	
	                	ctts.setAppendCount((int)(loadedEntries));
	                	// increment the current block count for the next batch of entries
	               		ctts.setAppendBlockCount(blockCount);
	                	
	                	// reset the stream position
	               		mp4File.seek(currentLoc);
                	}
                }
                else if(atom.getType().equals(Base64.getChars("", 43 - 15)))
                {
                	// Branch that reads the sample descriptions in the PARSETEMP_OPEN pass. Each
                	// entry is copied whole into a codec config, and the first entry's type sets
                	// the track's sample type.
                	if(pass == PARSETEMP_OPEN)
                	{
        				long currentLoc = mp4File.getFilePointer();
        				// Counts the bytes consumed inside the parent's payload, starting with
        				// version/flags and the entry count.
        				int codecBytesRead = 0;
        				mp4File.seek(mp4File.getFilePointer() + 4);
                    	codecBytesRead += 4;
                    	
        		    	byte itemCountBuffer[] = new byte[4];
        		    	mp4File.readFully(itemCountBuffer);
                    	codecBytesRead += 4;
        		    	
        		    	int codecConfigCount = BufferUtils.byteArrayToInt(itemCountBuffer);
        		        
        		        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.replace(61 + 15, "")+track.getContext().getOutPath()+Base64.getChars("", 27 + 83)+codecConfigCount);    			
        		    	
        		        for(int i=0;i<codecConfigCount;i++)
        		        {
                        	QTAtom codecAtom = QTUtils.readAtomHeader(mp4File);
                            
                            if(codecAtom == null)
                            {
                            	break;
                            }
                            
                            int readDataToOffet = (int) (codecBytesRead + codecAtom.getHeaderSize());
                            
                            // Only the first entry decides the sample type. The five recognised
                            // types map to 0 to 4, the values writeAtomSTSD switches on; an
                            // unknown type leaves the sample type unchanged and logs a warning.
                            if(i == 0)
                            {
                            	String srcCodecType = codecAtom.getType();
                                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 5 - 4)+track.getContext().getOutPath()+FileChunk.replace(55 * 21, "")+srcCodecType);    			
                                
                            	if(srcCodecType.equals(FileChunk.replace(47 * 55, "")))
                            	{
                            		track.setSampleType(0);
                            	}
                            	else if(srcCodecType.equals(FileChunk.replace(47 - 9, "")))
                            	{
                            		track.setSampleType(1);
                            	}
                            	else if(srcCodecType.equals(Base64.getChars("", 88 + 39)))
                            	{
                            		track.setSampleType(2);
                            	}
                            	else if(srcCodecType.equals(Base64.getChars("", 808 / 252)))
                            	{
                            		track.setSampleType(3);
                            	}
                            	else if(srcCodecType.equals(Base64.getChars("", -33 - -64)))
                            	{
                            		track.setSampleType(4);
                            	}
                            	else
                            		WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.getChars("", 17 * 29)+track.getContext().getOutPath()+FileChunk.replace(861 / 208, "")+srcCodecType);
                            }
                            
                            int readDataLength = (int)codecAtom.getDataSize();
                            // An entry claiming more data than its parent holds ends the loop
                            // instead of reading past the box.
                            if(readDataLength > atom.getDataSize())
                            {
                            	break;
                            }
                            
                            // The copy gets a fresh 8-byte header, size = data + 8 plus the
                            // entry's type, so writeAtomSTSD can write it back in one piece.
                            byte[] codecConfigBytes = new byte[readDataLength + 8];
                            BufferUtils.longToByteArray(readDataLength + 8, codecConfigBytes, 0, 4);
                		    System.arraycopy(codecAtom.getType().getBytes(), 0, codecConfigBytes, 4, 4);
                            	
                			mp4File.readFully(codecConfigBytes, 8, readDataLength);
                        	codecBytesRead = readDataToOffet + codecConfigBytes.length;
                			QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();
                			config.setBytes(codecConfigBytes);
                			
                			track.addCodecConfig(config);
            			
                			// Stops once the running byte count reaches the parent's payload size,
                			// even if fewer entries than the stated count were read.
                			if(codecBytesRead >= atom.getDataSize())
                            {
                            	break;
                            }
        		        }

                        // Back to the payload start, so the common skip at the end of the loop
                        // lands on the next child.
                        mp4File.seek(currentLoc);
                	}
                }
                else if(atom.getType().equals(FileChunk.replace(633 / 136, "")))
                {
                	// Branch that fills getSTSZ() in the PARSETEMP_CLOSE pass.
                	if(pass == PARSETEMP_CLOSE)
                	{
                		// load the entire structure
                		
        				long currentLoc = mp4File.getFilePointer();
        				mp4File.seek(mp4File.getFilePointer() + 4);
                    	
        		    	// get the sample size, the entry count follows when it is 0
        		    	byte b[] = new byte[4];
        		    	mp4File.readFully(b);
        		    	// This first value is the table's constant sample size; a real entry count
        		    	// follows only when it is 0.
        		    	long entryCount = BufferUtils.byteArrayToLong(b, 0, 4);
        		    	long convertedEntryCount = 0;
        		    	
        		    	if(entryCount == 0)
        		    	{
        		    		mp4File.readFully(b);
        		    		convertedEntryCount = BufferUtils.byteArrayToLong(b, 0, 4);
        		    	}
        		        
        		        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 59 + 81)+track.getContext().getOutPath()+FileChunk.replace(99 + 37, "")+convertedEntryCount+""+entryCount);    			

        		        QTWriterContextTrackSTSZ stsz = track.getSTSZ();
                		// The old file used one size for every sample, so nothing is loaded. The
                		// expand flag is set unless the new samples share one size equal to it:
                		// old 512 with new samples all 512 keeps the compact form, while new 512
                		// and 600 mixed forces expansion.
                		if(entryCount != 0)
                		{
                			if(stsz.isAllSameSize())
                			{
                				if(stsz.getFixedSize() != entryCount)
                				{
                					stsz.setAppendNeedToExpand(true);
                					stsz.setIsAllSameSize(false);
                				}
                			}
                			else
                				stsz.setAppendNeedToExpand(true);
                		}
                		else
                		{
	        		    	// The old file lists per-sample sizes, so the table can no longer be
	        		    	// all one size; 4-byte entries are registered in blocks of 4096
	        		    	// (16,384 bytes).
	        		    	stsz.setIsAllSameSize(false);
	                			
	        			// load the primitive into the struct bytes 4 * items
	                	int blockCount = 0;
	                	long loadedEntries = 0;
	                	
	                	long flushBlockCount = convertedEntryCount;  
	                	long startOffset = mp4File.getFilePointer();
	                	
	                	// add the index items
	                	
	                	do{
	                		long loadBlockCount = flushBlockCount;
	                		if(loadBlockCount > 4096)
	                			loadBlockCount = 4096;
	                		
	                		stsz.insertBlock(
	                				blockCount, 
	                				FileChunk.replace(-5 - 42, ""), 
	                				startOffset + (loadedEntries<<2), 
	                				(int)(loadBlockCount<<2));
	                		loadedEntries += loadBlockCount;
	                		flushBlockCount -= loadBlockCount;
	                		
	                		blockCount++;
	                			
	                	}while(flushBlockCount > 0);
	                	
	                	stsz.setAppendCount((int)(loadedEntries));
	                	// increment the current block count for the next batch of entries
	            		stsz.setAppendBlockCount(blockCount);
	                	
	                	
                		}

	                	// reset the stream position
	               		mp4File.seek(currentLoc);
                	}
                }
                else if(atom.getType().equals(FileChunk.replace(-5 - 31, "")))
                {
                	// Branch that fills getSTSS() in the PARSETEMP_CLOSE pass with 4-byte entries,
                	// at most 4096 per block.
                	if(pass == PARSETEMP_CLOSE)
                	{
                		// load the entire structure
                		
        				long currentLoc = mp4File.getFilePointer();
        				mp4File.seek(mp4File.getFilePointer() + 4);
                    	
        		    	// get the entry count
        		    	byte b[] = new byte[4];
        		    	mp4File.readFully(b);
        		    	long entryCount = BufferUtils.byteArrayToLong(b, 0, 4);
        		        
        		        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", -47 - 38)+track.getContext().getOutPath()+FileChunk.replace(55 + 28, "")+entryCount);    			
        		    	
        		    	
        		    	QTWriterContextTrackSTSS stss = track.getSTSS();
        		    	
	        			// load the primitive into the struct bytes 4 * items
	                	int blockCount = 0;
	                	long loadedEntries = 0;
	                	
	                	long flushBlockCount = entryCount;
	                	long startOffset = mp4File.getFilePointer();
	                	
	                	// add the index items
	                	
	                	do{
	                		long loadBlockCount = flushBlockCount;
	                		if(loadBlockCount > 4096)
	                			loadBlockCount = 4096;
	                		
	                		stss.insertBlock(
	                				blockCount, 
	                				FileChunk.replace(61 * 39, ""), 
	                				startOffset + (loadedEntries<<2), 
	                				(int)(loadBlockCount<<2));
	                		loadedEntries += loadBlockCount;
	                		flushBlockCount -= loadBlockCount;
	                		
	                		blockCount++;
	                			
	                	}while(flushBlockCount > 0);
	                	
	                	stss.setAppendCount((int)(loadedEntries));
	                	// increment the current block count for the next batch of entries
	               		stss.setAppendBlockCount(blockCount);
	                	
	                	// reset the stream position
	               		mp4File.seek(currentLoc);

                	}
                }
                else if(atom.getType().equals(Base64.getChars("", 11 * 41)))
                {
                	// Branch that fills getSTSC() in the PARSETEMP_OPEN pass and works out where
                	// the last chunk run begins.
                	if(pass == PARSETEMP_OPEN)
                	{
                		// load the entire structure
                		
        				long currentLoc = mp4File.getFilePointer();
        				mp4File.seek(mp4File.getFilePointer() + 4);
                    	
        		    	// get the entry count
        		    	byte b[] = new byte[4];
        		    	mp4File.readFully(b);
        		    	long entryCount = BufferUtils.byteArrayToLong(b, 0, 4);
        		        
        		        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.replace(97 / 32, "")+track.getContext().getOutPath()+Base64.getChars("", -29 - -59)+entryCount);    			
        		    	
        		    	QTWriterContextTrackSTSC stsc = track.getSTSC();
        		    	
	        			// load the primitive into the struct bytes 12 * items (first chunk, samples per chunk, description index)
	                	int blockCount = 0;
	                	long loadedEntries = 0;
	                	
	                	long flushBlockCount = entryCount;
	                	long startOffset = mp4File.getFilePointer();
	                	
	                	byte blockBuffer[] = new byte[4096 * 12];
	                	// Running state across blocks: the samples in all runs before the current
	                	// entry, and the previous entry's first chunk and samples per chunk (-1
	                	// until the first entry is seen).
	                	long samplesAccountedFor = 0;
	                	long lastFirstChunk = -1;
	                	long lastSamplesPerChunk = -1;
	                	
	                	do{
	                		long loadBlockCount = flushBlockCount;
	                		if(loadBlockCount > 4096)
	                			loadBlockCount = 4096;
	                		
	                		stsc.insertBlock(
	                				blockCount, 
	                				FileChunk.replace(41 * 25, ""), 
	                				startOffset + (loadedEntries * 12), 
	                				(int)(loadBlockCount * 12));
	                		// Read into blockBuffer so the entries can be summed; the pointer
	                		// moves on for the next block.
	                		mp4File.readFully(blockBuffer, 0, (int)(loadBlockCount * 12));
	                		
	                		// count the samples in all chunks before the last entry
	                		for(int i=0;i<loadBlockCount;i++)
	                		{
	                			long firstChunk = BufferUtils.byteArrayToLong(blockBuffer, i * 12, 4);
	                			long samplesPerChunk = BufferUtils.byteArrayToLong(blockBuffer, i * 12 + 4, 4);
	                			// Each entry closes the previous run: (first chunk - previous
	                			// first chunk) chunks of the previous samples per chunk. Entries
	                			// (1,10), (5,8) and (9,12) give 4*10 + 4*8 = 72, with last first
	                			// chunk 9 and 12 samples per chunk.
	                			if(lastFirstChunk != -1)
	                				samplesAccountedFor += (firstChunk - lastFirstChunk) * lastSamplesPerChunk;
	                			lastFirstChunk = firstChunk;
	                			lastSamplesPerChunk = samplesPerChunk;
	                		}
	                			
	                		loadedEntries += loadBlockCount;
	                		flushBlockCount -= loadBlockCount;
	                		
	                		blockCount++;
	                			
	                	}while(flushBlockCount > 0);
	                	
	                    WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.replace(92 + 109, "")+track.getContext().getOutPath()+FileChunk.replace(14 - -53, "")+samplesAccountedFor);
	                    WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 43 - 17)+track.getContext().getOutPath()+Base64.getChars("", 986 / 194)+lastSamplesPerChunk);
	                    WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.replace(-47 - 2, "")+track.getContext().getOutPath()+FileChunk.replace(116 + 80, "")+lastFirstChunk);
	                	
	                	stsc.setAppendCount((int)(loadedEntries));
	                	// increment the current block count for the next batch of entries
	               		stsc.setAppendBlockCount(blockCount);
	               		// These three values let loadForAppendParseMOOV count the chunks in the
	               		// last run, which has no following entry to bound it.
	               		stsc.setAppendSamplesAccountedFor(samplesAccountedFor);
	               		stsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
	               		stsc.setAppendLastFirstChunk(lastFirstChunk);
	                	
	                	// reset the stream position
	               		mp4File.seek(currentLoc);
                	}
                }
                else if(atom.getType().equals(Base64.getChars("", 32 - 14)) || atom.getType().equals(FileChunk.replace(19 * 43, "")))
                {
                	// Two chunk-offset box types reach this branch. use64Bit records whether the
                	// type matches the lookup tested just below, and setAppend64Bit stores it for
                	// writeAtomSTCO.
                	boolean use64Bit = false;
                	if(atom.getType().equals(Base64.getChars("", 21 * 11)))
                	{
                		use64Bit = true;
                	}
                	
                	if(pass == PARSETEMP_CLOSE)
                	{
                		// load the entire structure
                		
        				long currentLoc = mp4File.getFilePointer();
        				mp4File.seek(mp4File.getFilePointer() + 4);
                    	
        		    	// get the entry count
        		    	byte b[] = new byte[4];
        		    	mp4File.readFully(b);
        		    	long entryCount = BufferUtils.byteArrayToLong(b, 0, 4);
        		        
        		        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.replace(110 + 7, "")+track.getContext().getOutPath()+FileChunk.replace(-32 - 30, "")+entryCount);    			
        		    	
        		    	
        		    	QTWriterContextTrackSTCO stco = track.getSTCO();
        		    	
	        			// load the primitive into the struct bytes 8 * items
	                	int blockCount = 0;
	                	long loadedEntries = 0;
	                	
	                	long flushBlockCount = entryCount;
	                	long startOffset = mp4File.getFilePointer();
	                	
	                	// add the index items
	                	
	                	do{
	                		long loadBlockCount = flushBlockCount;
	                		if(loadBlockCount > 4096)
	                			loadBlockCount = 4096;
	                		
	                		stco.insertBlock(
	                				blockCount, 
	                				FileChunk.replace(12 - -15, ""), 
	                				startOffset + (loadedEntries<<3), 
	                				(int)(loadBlockCount<<3));
	                		loadedEntries += loadBlockCount;
	                		flushBlockCount -= loadBlockCount;
	                		
	                		blockCount++;
	                			
	                	}while(flushBlockCount > 0);
	                	
	                	// These offsets are loaded only in the PARSETEMP_CLOSE pass, which
	                	// flushForAppend runs after extending the old mdat.
	                	stco.setAppendCount((int)(loadedEntries));
	                	// increment the current block count for the next batch of entries
	               		stco.setAppendBlockCount(blockCount);
	                	stco.setAppend64Bit(use64Bit);
	               		
	                	// reset the stream position
	               		mp4File.seek(currentLoc);
                	}
                }
                
                // Skips the child's data from its payload start; each handler above restored that
                // position first.
                QTUtils.skipBytesLong(mp4File, atom.getDataSize());
                readBytes += atom.getDataSize();
            } while(readBytes < length);

        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(493 / 156, "")+track.getContext().getOutPath()+Base64.getChars("", 39 * 21)+e.toString() );
            ret = false;
        }
        return ret;
    }

    
    /**
     * Walks a media information box's children for length bytes. Four child types are matched and
     * ignored, and only the sample table type is descended into with loadForAppendParseSTBL, in
     * either pass. The pointer is saved and restored around the descent, so the skip after it
     * starts at that child's payload.
     */
    public static boolean loadForAppendParseMINF(int pass, RandomAccessFile mp4File, long length, QTWriterContextTrack track)
    {
    	boolean ret = true;
        try 
        {
            long readBytes = 0;

            do {
            	
            	QTAtom atom = QTUtils.readAtomHeader(mp4File);
                
                if(atom == null)
                {
                	break;
                }
                
                readBytes += atom.getHeaderSize();
                
		        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.replace(61 * 59, "")+track.getContext().getOutPath()+Base64.getChars("", 27 * 43)+atom.toString());    			
                
                if(atom.getType().equals(Base64.getChars("", 31 * 23)))
                {
                	// skipped
                }
                else if(atom.getType().equals(FileChunk.replace(51 - -45, "")))
                {
                }
                else if(atom.getType().equals(FileChunk.replace(-28 - 8, "")))
                {
                }
                else if(atom.getType().equals(FileChunk.replace(119 + 44, "")))
                {
                }
                else if(atom.getType().equals(Base64.getChars("", 9 + 42)))
                {
                	long currentLoc = mp4File.getFilePointer();
                	// The return value is not checked; an error inside only ends the walk of that
                	// subtree.
                	loadForAppendParseSTBL(pass, mp4File, atom.getDataSize(), track);
               		mp4File.seek(currentLoc);
                }
                
                QTUtils.skipBytesLong(mp4File, atom.getDataSize());
                readBytes += atom.getDataSize();
            } while(readBytes < length);
            
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 717 / 198)+track.getContext().getOutPath()+Base64.getChars("", 61 * 53)+e.toString() );
            ret = false;
        }
        return ret;
    }

    
    /**
     * Walks a media box's children. In the PARSETEMP_OPEN pass the media header gives the track
     * timescale and old duration, and the handler gives the track type; the information box is
     * descended into in both passes.
     */
    public static boolean loadForAppendParseMDIA(int pass, RandomAccessFile mp4File, long length, QTWriterContextTrack track)
    {
        boolean ret = true;
        try 
        {
            long readBytes = 0;

            do {
            	
            	QTAtom atom = QTUtils.readAtomHeader(mp4File);
                
                if(atom == null)
                {
                	break;
                }
                
                readBytes += atom.getHeaderSize();
                
		        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.replace(51 * 17, "")+track.getContext().getOutPath()+Base64.getChars("", 1259 / 229)+atom.toString());    			
                
                if(atom.getType().equals(Base64.getChars("", 19 * 53)))
                {
                	if(pass == PARSETEMP_OPEN)
                	{
        	    		// read time scale
        	    		long fileFilePointer = mp4File.getFilePointer();
        	    		byte[] readBuffer = new byte[8];
        	    		long timeScale = 0;
        	    		long duration = 0;
                	
        	    		// The version byte decides the field widths: version 0 has 4-byte times
        	    		// and duration, version 1 has 8-byte times and an 8-byte duration.
        	    		int version = mp4File.read() & 0xff;
        	    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.replace(-26 - -2, "")+track.getContext().getOutPath()+Base64.getChars("", 51 + 109)+version);    			

        	    		// expecting 0
        	    		if(version == 0)
        	    		{
        	    			// Version 0: 4 bytes of version/flags plus 8 bytes of creation and
        	    			// modification time put the timescale at payload offset 12.
        	    			mp4File.seek(fileFilePointer + 4 + 8);                	
        	    			mp4File.readFully(readBuffer, 0, 4);
        	                timeScale = BufferUtils.byteArrayToLong(readBuffer, 0, 4);
        	    			mp4File.readFully(readBuffer, 0, 4);
        	                duration = BufferUtils.byteArrayToLong(readBuffer, 0, 4);
        	    		}
        	    		else
        	    		{
        	    			// Version 1: 4 + 16 bytes put the timescale at payload offset 20,
        	    			// followed by the 8-byte duration.
        	    			mp4File.seek(fileFilePointer + 4 + 16);
        	    			mp4File.readFully(readBuffer, 0, 4);
        	                timeScale = BufferUtils.byteArrayToLong(readBuffer, 0, 4);
        	    			mp4File.readFully(readBuffer, 0, 8);
        	                duration = BufferUtils.byteArrayToLong(readBuffer, 0, 8);
        	    		}
        	    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.replace(15 - -50, "")+track.getContext().getOutPath()+FileChunk.replace(-55 - -5, "")+timeScale);    			
        	    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.replace(172 / 42, "")+track.getContext().getOutPath()+Base64.getChars("", -59 + 111)+duration);    			
                		
                		// This duration is in the track timescale, which is how writeAtomSTTS
                		// compares it with the converted movie duration.
                		track.setTimescale(timeScale);
                		track.setAppendDuration(duration);

        	    		// reset seek
        	    		mp4File.seek(fileFilePointer);
                	}
                }
                else if(atom.getType().equals(FileChunk.replace(75 + 93, "")))
                {
                	if(pass == PARSETEMP_OPEN)
                	{
            			long currentLoc = mp4File.getFilePointer();
            			// Skips version/flags and the 4-byte pre-defined field to reach the
            			// handler type.
            			mp4File.seek(currentLoc + 8);
                        	            	     
    		    		byte[] readBuffer = new byte[4];
            			mp4File.readFully(readBuffer);
        	    		String handler = BufferUtils.byteArrayToString(readBuffer);
        		        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 13 * 37)+track.getContext().getOutPath()+FileChunk.replace(-30 - 37, "")+handler);    			

        		        // The three recognised handler types set audio, video or data. Any other
        		        // leaves the track type unchanged, and loadForAppendParseMOOV keeps only
        		        // tracks whose type is not -1.
        		        if(handler.equals(FileChunk.replace(99 - 37, "")))
        	    		{
        		        	track.setTrackType(QTWriterContextTrack.TRACKTYPE_AUDIO);
        	    		}
        		        else if(handler.equals(Base64.getChars("", 61 + 8)))
        	    		{
        		        	track.setTrackType(QTWriterContextTrack.TRACKTYPE_VIDEO);
        	    		}
        		        else if(handler.equals(FileChunk.replace(17 * 25, "")))
        	    		{
        		        	track.setTrackType(QTWriterContextTrack.TRACKTYPE_DATA);
        	    		}
        		        else
        		        {
        			        WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.replace(54 - -39, "")+track.getContext().getOutPath()+Base64.getChars("", 5 - -58)+handler);
        		        }
        		        
            			mp4File.seek(currentLoc);

                	}
                }
                else if(atom.getType().equals(FileChunk.replace(337 / 53, "")))
                {
                }
                else if(atom.getType().equals(FileChunk.replace(111 + 32, "")))
                {
                	long currentLoc = mp4File.getFilePointer();
                	loadForAppendParseMINF(pass, mp4File, atom.getDataSize(), track);
               		mp4File.seek(currentLoc);
                }

                QTUtils.skipBytesLong(mp4File, atom.getDataSize());
                readBytes += atom.getDataSize();
            } while(readBytes < length);
            
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(17 * 37, "")+track.getContext().getOutPath()+FileChunk.replace(15 * 33, "")+e.toString() );
            ret = false;
        }
        return ret;
    }

    
    /**
     * Walks a trak box's children. In the PARSETEMP_OPEN pass the track header supplies width and
     * height; the media box is descended into in both passes and leads to the sample tables.
     */
    public static boolean loadForAppendParseTRAK(int pass, RandomAccessFile mp4File, long length, QTWriterContextTrack track)
    {
        boolean ret = true;

        try {
            QTAtom atom;
            long readBytes = 0;

            do {
                atom = QTUtils.readAtomHeader(mp4File);
                
                if(atom == null)
                {
                	break;
                }
                
                readBytes += atom.getHeaderSize();
                
		        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.replace(23 * 41, "")+track.getContext().getOutPath()+FileChunk.replace(723 / 132, "")+atom.toString());    			
		        
                if(atom.getType().equals(Base64.getChars("", 11 * 35)))
                {
                	if(pass == PARSETEMP_OPEN)
                	{
                		long currentLoc = mp4File.getFilePointer();
                		
                		// read version flags
                		int version = mp4File.read() & 0xff; 
                    	// Skips to the width field. Version 0 gives 4 + 8 + 8 + 4 + 8 + 8 + 36 =
                    	// 76 bytes; version 1 has 16 bytes of times instead of 8 and an 8-byte
                    	// duration instead of 4, giving 88.
                    	if(version == 0)
                    		mp4File.seek(currentLoc + 4L + 8L + 8L + 4L + 8L + 8L + 36L);
                    	else
                    		mp4File.seek(currentLoc + 4L + 16L + 8L + 8L + 8L + 8L + 36L);
        	    		byte[] readBuffer = new byte[4];
        	    			
                    	mp4File.readFully(readBuffer);
        		        // Width and height are 16.16 fixed point, and the shift keeps the integer
        		        // part: 0x05000000 reads as 1280.
        		        long width = BufferUtils.byteArrayToLong(readBuffer, 0, 4) >> 16;
        		            		    		
                    	mp4File.readFully(readBuffer);
        		        long height = BufferUtils.byteArrayToLong(readBuffer, 0, 4) >> 16;	        		        
        	    		
        	    		// Zero values, which writeAtomTKHD writes for non-video tracks, leave the
        	    		// track's existing size in place.
        	    		if(width > 0 && height > 0)
        	    		{
                			track.setWidth((int)width);
                			track.setHeight((int)height);        	    			
        	    		}
                		
        	    		
            	        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 17 * 31)+track.getContext().getOutPath()+FileChunk.replace(25 - 13, "")+width);
            	        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 1463 / 241)+track.getContext().getOutPath()+FileChunk.replace(8 - 45, "")+height);
        			
        			// reset seek
        			mp4File.seek(currentLoc);
                	}
                }
                else if(atom.getType().equals(Base64.getChars("", 2 + 48)))
                {
                	long currentLoc = mp4File.getFilePointer();
                	loadForAppendParseMDIA(pass, mp4File, atom.getDataSize(), track);
               		mp4File.seek(currentLoc);
                }
                
				QTUtils.skipBytesLong(mp4File, atom.getDataSize());
	    		readBytes += atom.getDataSize();	    		
            } while(readBytes < length);
            
        }catch(Exception e){
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", -57 - -27)+track.getContext().getOutPath()+FileChunk.replace(-33 - 35, "")+e.toString() );
            ret = false;
        }
        return ret;
    }


    /**
     * Walks the children of the copied moov box. In the PARSETEMP_OPEN pass the movie header gives
     * the context timescale and old duration. Each trak child becomes a new QTWriterContextTrack
     * that remembers the trak's position, is parsed with loadForAppendParseTRAK, and is added to
     * the context if its type was recognised. For kept tracks, the number of old chunks is worked
     * out from the STSC summary and the old sample count.
     */
    public static boolean loadForAppendParseMOOV(int pass, RandomAccessFile mp4File, long length, QTWriterContext ctx)
    {
        boolean ret = true;
        
        try {
            QTAtom atom = null;
            long readBytes = 0;
            do {
            	// Position of the child's header, kept so the trak can be found again for the
            	// PARSETEMP_CLOSE pass.
            	long initialLocation = mp4File.getFilePointer();
                atom = QTUtils.readAtomHeader(mp4File);
                if(atom == null)
                {
                	break;
                }
                
                readBytes += atom.getHeaderSize();
                
		        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 29 + 104)+ctx.getOutPath()+Base64.getChars("", 38 - -22)+atom.toString());    			
		        
                if(atom.getType().equals(Base64.getChars("", 79 + 88)))
                {
                	if(pass == PARSETEMP_OPEN)
                	{
        	    		// read time scale
        	    		long fileFilePointer = mp4File.getFilePointer();
        	    		byte[] readBuffer = new byte[8];
        	    		long timeScale = 0;
        	    		long duration = 0;
                	
        	    		int version = mp4File.read() & 0xff;
        	    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 72 + 28)+ctx.getOutPath()+FileChunk.replace(95 - 5, "")+version);    			

        	    		// expecting 0
        	    		if(version == 0)
        	    		{
        	    			mp4File.seek(fileFilePointer + 4 + 8);                	
        	    			mp4File.readFully(readBuffer, 0, 4);
        	                timeScale = BufferUtils.byteArrayToLong(readBuffer, 0, 4);
        	    			mp4File.readFully(readBuffer, 0, 4);
        	                duration = BufferUtils.byteArrayToLong(readBuffer, 0, 4);
        	    		}
        	    		else
        	    		{
        	    			mp4File.seek(fileFilePointer + 4 + 16);
        	    			mp4File.readFully(readBuffer, 0, 4);
        	                timeScale = BufferUtils.byteArrayToLong(readBuffer, 0, 4);
        	    			mp4File.readFully(readBuffer, 0, 8);
        	                duration = BufferUtils.byteArrayToLong(readBuffer, 0, 8);
        	    		}
        	    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.replace(91 + 26, "")+ctx.getOutPath()+Base64.getChars("", 19 * 25)+timeScale);    			
        	    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 62 - 15)+ctx.getOutPath()+FileChunk.replace(57 * 51, "")+duration);    			
                		// Movie-level values; writeAtomSTTS converts getAppendDuration from this
                		// timescale.
                		ctx.setTimescale(timeScale);
                		ctx.setAppendDuration(duration);

        	    		// reset seek
        	    		mp4File.seek(fileFilePointer);
                	}
                }
                else if(atom.getType().equals(Base64.getChars("", 9 - -31)))
                {
                	if(pass == PARSETEMP_OPEN)
                	{
                		QTWriterContextTrack track = new QTWriterContextTrack(ctx, -1);
                		
                		// Records the trak box's header offset, full size and header size in the
                		// second file, so flushForAppend can seek to offset + header and parse
                		// size - header bytes again.
                		QTWriterTmpItem trakAtomTmpItem = new QTWriterTmpItem(FileChunk.replace(813 / 225, ""),initialLocation,(int)atom.getSize());	// track atom loc
                		trakAtomTmpItem.setHeaderSize((int)atom.getHeaderSize());
                		track.setTrakAtomTmpItem(trakAtomTmpItem);
                		
                		
                		long currentLoc = mp4File.getFilePointer();
                		loadForAppendParseTRAK(pass, mp4File, atom.getDataSize(), track);
               			mp4File.seek(currentLoc);
               			
               			// A track with no recognised handler keeps type -1 and is dropped,
               			// together with everything loaded for it.
               			if(track.getTrackType() != -1)
               			{
               				QTWriterContextTrackSTSC stsc = track.getSTSC();
               				               				
               				long appendSampleCount = track.getAppendSampleCount();              				
               				// Samples in the last run = all old samples minus those before it. In
               				// the STSC example, 120 - 72 = 48, which gives 48 / 12 = 4 chunks.
               				long samplesAccountedFor = appendSampleCount - stsc.getAppendSamplesAccountedFor();
               				long sampleAccountedForChunks = samplesAccountedFor / stsc.getAppendLastSamplesPerChunk();

               				// A remainder means the last run does not end on a chunk boundary.
               				// After the warning, the rounded-down chunk count is still used.
               				if(samplesAccountedFor != (sampleAccountedForChunks * stsc.getAppendLastSamplesPerChunk()))
               				{
        		                WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.replace(24 + 56, "")+ctx.getOutPath()+Base64.getChars("", 47 - -43)+samplesAccountedFor+Base64.getChars("", 677 / 120)+sampleAccountedForChunks+Base64.getChars("", 13 * 43)+stsc.getAppendLastSamplesPerChunk()+FileChunk.replace(395 / 95, "")+appendSampleCount+Base64.getChars("", -14 + 42)+stsc.getAppendSamplesAccountedFor());
               				}
               				
               				// Chunk numbers start at 1, so the last chunk is first chunk + chunks
               				// - 1: 9 + 4 - 1 = 12 chunks in the old file.
               				long lastChunkOffset = stsc.getAppendLastFirstChunk() + sampleAccountedForChunks - 1;
       		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 1018 / 165)+ctx.getOutPath()+FileChunk.replace(66 + 25, "")+lastChunkOffset);
       		                track.setAppendChunkCount(lastChunkOffset);
	               			
	               			ctx.addTrack(track);
               			}
                	}
                }
                
                QTUtils.skipBytesLong(mp4File, atom.getDataSize());
                readBytes += atom.getDataSize();
	    		// Checked after the skip, so at least one child is read even when length is 0.
	    		if(readBytes >= length)
	    			break;
            } while(true);
            
        }catch(Exception e){
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(-58 - -11, "")+ctx.getOutPath()+Base64.getChars("", 55 - 18)+e.toString() );
            ret = false;
        }
        return ret;
    }
    
    /**
     * Finishes media writing by delegating on ctx.isAppend(), which loadForAppend switches on
     * after a successful preparation.
     */
    public static boolean flush(RandomAccessFile destMP4FileHandler, RandomAccessFile srcMP4FileHandler, QTWriterContext ctx)
    {
    	boolean ret = false;
    	if(ctx.isAppend())
    	{
    		ret = flushForAppend(destMP4FileHandler, srcMP4FileHandler, ctx);
    	}
    	else
    	{
    		ret = flushForNew(destMP4FileHandler, srcMP4FileHandler, ctx);
    	}
    	return ret;
    }
    
    /**
     * Lets the context flush its pending data to the file, then closes the mdat box opened by
     * writeNewFileHeader. The srcMP4FileHandler argument is not used, and true is returned in
     * every case.
     */
    public static boolean flushForNew(RandomAccessFile destMP4FileHandler, RandomAccessFile srcMP4FileHandler, QTWriterContext ctx)
    {
		ctx.flush(destMP4FileHandler);
		
    	// Must run with the pointer at the end of the media data, so that the popped mdat start
    	// yields the right size.
    	writeStopMDAT(destMP4FileHandler, ctx);
    	
    	return true;
    }
    
    /**
     * Lets the context flush pending data and rewrites the old mdat size to cover it. It then
     * re-parses each track that came from the old file in the PARSETEMP_CLOSE pass, registering
     * its CTTS, STSZ, STSS and STCO blocks from the moov copy in the second file. This has to
     * happen before the moov is written, because the table writers read those append counts.
     * Returns true even when a track fails to parse.
     */
    public static boolean flushForAppend(RandomAccessFile destMP4FileHandler, RandomAccessFile srcMP4FileHandler, QTWriterContext ctx)
    {
		ctx.flush(destMP4FileHandler);
		
		// Update the MDAT Box to reflect the new size
    	writeAppendMDAT(destMP4FileHandler, ctx);
    	
		// Tracks created for new streams have no trak item and are skipped.
		for(QTWriterContextTrack track : ctx.getTracks())
		{
			QTWriterTmpItem trakAtomTmpItem = track.getTrakAtomTmpItem();
			if(trakAtomTmpItem != null)
			{
			// Link in the Append data to the Track
				try
				{
					// Seeks past the copied trak header so the walk starts at its first child.
					srcMP4FileHandler.seek(trakAtomTmpItem.getOffset() + trakAtomTmpItem.getHeaderSize());
					loadForAppendParseTRAK(PARSETEMP_CLOSE, srcMP4FileHandler, trakAtomTmpItem.getSize() - trakAtomTmpItem.getHeaderSize(), track);
				}
				catch(Exception e)
				{
	            	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(35 - 19, "")+ctx.getOutPath()+FileChunk.replace(15 * 43, "")+e.toString() );
				}
				
			}
		}
    	return true;
    }

    
    /**
     * Prepares an existing file for appending. It scans the top-level boxes, copies the moov box
     * to the end of the second file, parses that copy in the PARSETEMP_OPEN pass, and truncates
     * the existing file at the end of mdat so new media can follow it. Only when each step
     * succeeds does it switch the context to append mode and return true; any failed check returns
     * false.
     */
    public static boolean loadForAppend(RandomAccessFile destMP4FileHandler, RandomAccessFile srcMP4FileHandler, QTWriterContext ctx)
    {
    	boolean ret = false;	// skip append copy if this file is not suitable for append
    	
    	QTAtom mdatAtom = null;
    	QTAtom moovAtom = null;
    	
    	try
    	{    		
    		long fileLength = destMP4FileHandler.length();
    		// An empty file has nothing to append to.
    		if(fileLength == 0)
    		{
                WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.getChars("", 18 - 40)+ctx.getOutPath()+FileChunk.replace(57 * 17, ""));
                return false;
    		}
    		
    		destMP4FileHandler.seek(0);
    	    int atomCount = 0;
    		
            while(true)
            {
            	
            	// Top-level walk from offset 0. Each box is logged, and the last mdat and moov
            	// seen are kept.
            	QTAtom atom = QTUtils.readAtomHeader(destMP4FileHandler);
                
                if(atom == null)
                {
                	break;
                }
                
                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.replace(1008 / 162, "")+ctx.getOutPath()+FileChunk.replace(109 - 89, "")+atom.toString());    			
                
                if(atom.getType().equals(FileChunk.replace(712 / 190, "")))
                {
                	// Both the offset and the whole atom are stored; writeAppendMDAT later uses
                	// the atom's offset and header size to patch its size.
                	ctx.setMdatAppendOffset(atom.getOffset());
                	ctx.setMdatAppendAtom(atom);
                	mdatAtom = atom;
                }
                else if(atom.getType().equals(FileChunk.replace(39 + 7, "")))
                {
                	ctx.setMoovAppendOffset(atom.getOffset());
                	moovAtom = atom;
                }
                
	    		long atomSize = atom.getDataSize();
                
	    		// A negative data size stops the walk, since skipping by it would move backwards.
	    		if(atomSize < 0)
	    		{
	                WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(5 * 63, "")+ctx.getOutPath()+Base64.getChars("", 68 - 11)+atomSize);
	                break;	// somthing is not right here
	    		}
	    		
	    		atomCount ++;
	    		
	    		// At most 100 top-level boxes are read before the walk is cut off.
	    		if(atomCount > 100)
	    		{
	                WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 769 / 254)+ctx.getOutPath()+FileChunk.replace(45 * 63, "")+atomCount);
	                break;	
	    			
	    		}
	    		
	    		QTUtils.skipBytesLong(destMP4FileHandler, atomSize);
                // Ends once the skip reaches or passes the end of the file.
                if (destMP4FileHandler.getFilePointer() >= fileLength)
                {
                	break;
                }
            }
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(36 + 26, "")+ctx.getOutPath()+FileChunk.replace(283 / 50, "")+e.toString() );
    	}
    	
    	
    	// can not detect good mdat object
    	if(mdatAtom == null)
    	{
            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.replace(323 / 60, "")+ctx.getOutPath()+Base64.getChars("", 786 / 217));
    	}
    	else if(moovAtom == null)
    	{
            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.getChars("", -44 - -23)+ctx.getOutPath()+FileChunk.replace(59 - -39, ""));
    	}
    	else if(ctx.isMoovAboveMDat())
    	{
            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.replace(19 + 83, "")+ctx.getOutPath()+Base64.getChars("", 609 / 128));
    	}
    	else
    	{
    		// Full moov size, header included; it also serves as the count of bytes still to copy,
    		// run down to 0.
    		long moovLength = moovAtom.getHeaderSize() + moovAtom.getDataSize();
    		try
    		{
            	// copy moov box to the end of the temp file
    			destMP4FileHandler.seek(moovAtom.getOffset());
            	// The copy is appended at the end of the second file, after whatever it already
            	// holds.
            	srcMP4FileHandler.seek(srcMP4FileHandler.length());
            	
    			byte[] atomHeader = new byte[8];
    		    // An 8-byte header of the looked-up type, with a 32-bit size equal to moovLength,
    		    // is written before the copy; the copied bytes include the original moov header
    		    // too.
    		    System.arraycopy((FileChunk.replace(43 * 27, "")).getBytes(), 0, atomHeader, 0, 4);
    		    BufferUtils.intToByteArray((int)moovLength, atomHeader, 4, 4);
            	srcMP4FileHandler.write(atomHeader);

            	// Start of the copied moov header in the second file; the trak offsets recorded
            	// while parsing the copy are positions in this file.
            	long tmpBufferStartLoc = srcMP4FileHandler.getFilePointer();
            	int tmpBufferStartLocLen = 0;
            	byte tmpArray[] = new byte[MOOVCOPYBUFFERSIZE];
            	
                do 
                {
                	// Chunks of at most 49,152 bytes: a 200,000-byte moov takes four full chunks
                	// and then 3,392 bytes.
                	int flushLen = (int)moovLength;
                	if(flushLen > tmpArray.length)
                		flushLen = tmpArray.length;
                	
                	destMP4FileHandler.readFully(tmpArray, 0, flushLen);
                	
                	srcMP4FileHandler.write(tmpArray, 0, flushLen);
                	
                	moovLength -= flushLen;
                	tmpBufferStartLocLen += flushLen;
                }
                while(moovLength > 0);
                
                // Remembers where the copy lies and how long it is, so later code can find the old
                // moov in the second file.
                QTWriterTmpItem moovAtomTmpItem = new QTWriterTmpItem((Base64.getChars("", 53 * 53)),tmpBufferStartLoc, tmpBufferStartLocLen);
                moovAtomTmpItem.setHeaderSize((int)moovAtom.getHeaderSize());
                ctx.setMoovAtomTmpItem(moovAtomTmpItem);
                
                // parse the copied moov box
               	srcMP4FileHandler.seek(moovAtomTmpItem.getOffset() + moovAtomTmpItem.getHeaderSize());
                // Parses the copy from its first child, for the moov's data size.
                loadForAppendParseMOOV(PARSETEMP_OPEN, srcMP4FileHandler, moovAtom.getDataSize(), ctx);
                
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(17 * 5, "")+ctx.getOutPath()+Base64.getChars("", 61 * 55)+e.toString() );
    		}

    		// seek to the end of the file
			try{
		    	// The second file's pointer is left at its end whether or not the copy worked.
		    	srcMP4FileHandler.seek(srcMP4FileHandler.length());
			}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.replace(112 + 77, "")+ctx.getOutPath()+FileChunk.replace(16 - -25, "")+e.toString() );
    		}
			
			// the whole moov box must have been copied
			if(moovLength != 0)
			{
	            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.replace(118 - 89, "")+ctx.getOutPath()+Base64.getChars("", 21 * 25));
			}
			else
			{
				// truncate the file at the end of the mdat atom
		    	long containerLen = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize();
		    	// Stays 0 if setLength throws, which makes the check below reject the file.
		    	long truncatedLength = 0;

	    		try
	    		{
	            	destMP4FileHandler.seek(containerLen);
		    		// Cutting the file at mdat's end drops everything after it, including a moov
		    		// placed after mdat; the moov's content survives in the copy.
		    		destMP4FileHandler.setLength(containerLen);	
		    		truncatedLength = destMP4FileHandler.length();
		    		
	    		}
	    		catch(Exception e)
	    		{
	    			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 59 * 37)+ctx.getOutPath()+FileChunk.replace(-66 - -49, "")+e.toString() );
	    		}
	    		
	    		// now test our truncated length
	    		if(truncatedLength != containerLen)
	    		{
		            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.replace(33 * 33, "")+ctx.getOutPath()+Base64.getChars("", -2 - -41));
	    		}
	    		else
	    		{
		    		// From here flush takes the append path, and the table writers use the loaded
		    		// data.
		    		ctx.setIsAppend(true);	// ctx state switch
		    		
					ret = true;
	    		}
			}
    	}
    	
    	return ret;
    }

    
    /**
     * Starts a new file: the file-type box, the empty 8-byte box, then the open mdat box, whose
     * start stays on the context stack until flushForNew closes it. The empty box has to sit
     * directly before mdat, because stopAtom can only widen mdat's header into the 8 bytes in
     * front of it.
     */
    public static void writeNewFileHeader(RandomAccessFile destMP4FileHandler, QTWriterContext ctx)
    {
    	try
    	{
    		writeAtomFTYP(destMP4FileHandler, ctx);
    		writeAtomWIDE(destMP4FileHandler, ctx);
    		writeStartMDAT(destMP4FileHandler, ctx);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 57 * 9)+ctx.getOutPath()+FileChunk.replace(19 + 95, "")+e.toString());
    	}
    }

    

    /**
     * Writes the whole moov box at the current pointer: the movie header, then a trak subtree for
     * each track with samples. Each subtree holds the track header, media header, handler and
     * media information (type-specific media header, data information and sample table). The
     * start/stop calls are strictly nested, so the context stack unwinds stbl, minf, mdia and trak
     * in that order. In append mode the PARSETEMP_CLOSE parse has to have run already, because the
     * sample tables include the loaded data.
     */
    public static void writeMOOVAtom(RandomAccessFile mp4File, QTWriterContext ctx)
    {
		try {			
	    	writeStartMOOV(mp4File, ctx);
			writeAtomMVHD(mp4File, ctx);

			Iterator<QTWriterContextTrack> trackIter = ctx.getTracks().iterator();
			int trackOffset = 0;
			while(trackIter.hasNext())
			{
				QTWriterContextTrack track = trackIter.next();
				
				// Tracks with no samples are skipped without using up a track id, so the written
				// ids run 1, 2, 3.
				if(track.getTotalSampleCount() <= 0)
					continue;
				
				writeStartTRAK(mp4File, ctx, track);
				writeAtomTKHD(mp4File, ctx, track, trackOffset);
				
				writeStartMDIA(mp4File, ctx, track);
				writeAtomMDHD(mp4File, ctx, track);
				writeAtomMDIAHDLR(mp4File, ctx, track);
				
				writeStartMINF(mp4File, ctx, track);
				// Track types other than video, audio and data get no media header box.
				switch(track.getTrackType())
				{
					case QTWriterContextTrack.TRACKTYPE_VIDEO:
						writeAtomMINFVMHD(mp4File, ctx, track);
						break;
					case QTWriterContextTrack.TRACKTYPE_AUDIO:
						writeAtomMINFSMHD(mp4File, ctx, track);
						break;
					case QTWriterContextTrack.TRACKTYPE_DATA:
						writeAtomMINFNMHD(mp4File, ctx, track);
						break;
				}
				writeAtomMINFDINF(mp4File, ctx, track);

				writeStartSTBL(mp4File, ctx, track);
				// Sample description, decoding times, composition offsets (which may be left out),
				// sample-to-chunk, sizes and chunk offsets are written in this fixed order.
				writeAtomSTSD(mp4File, ctx, track, trackOffset);
				writeAtomSTTS(mp4File, ctx, track);
				writeAtomCTTS(mp4File, ctx, track);
				writeAtomSTSC(mp4File, ctx, track);
				writeAtomSTSZ(mp4File, ctx, track);
				writeAtomSTCO(mp4File, ctx, track);		
				// Sync samples are written only for video tracks.
				if(track.isVideo())
				{
					writeAtomSTSS(mp4File, ctx, track);
				}
				writeStopSTBL(mp4File, ctx, track); 

				writeStopMINF(mp4File, ctx, track); 

				writeStopMDIA(mp4File, ctx, track); 
				
				writeStopTRAK(mp4File, ctx, track); 

				// Advanced only for written tracks; it supplies both the track header id and the
				// ES id in the audio descriptor.
				trackOffset ++;
			}
			
			writeStopMOOV(mp4File, ctx);
			
		    // writeAtomMVHD, writeAtomTKHD and writeAtomMDHD report their versions through
		    // updateHighestAtomVersion; if any reached 1, a warning is logged once the moov is
		    // complete.
		    if (ctx.getHighestAtomVersion() >= 1) {
			    WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.replace(61 - 12, "")+ctx.getOutPath()+FileChunk.replace(33 + 122, ""));
		    }
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 631 / 163)+ctx.getOutPath()+Base64.getChars("", 38 - -40)+e.toString());
		}

    }

    /**
     * Builds the audio config of an MP3 track from one packet. The packet's first byte is dropped
     * and the rest goes to extractAudioDataFromMP3Frame. The track gets sample type 2, which
     * writeAtomSTSD writes with its shorter audio entry layout. An empty packet throws when the
     * array is sized, and the error is only logged.
     */
    public static void extractMP3CodecInfoFromPacket(byte[] mp3data, QTWriterContextTrack audioWriteTrack) 
    {
		try
		{			
			int mp3HeaderSize = 1;	// one byte

			byte[] tmpArray = new byte[mp3data.length - mp3HeaderSize];
	        System.arraycopy(mp3data, mp3HeaderSize, tmpArray, 0, tmpArray.length);

			QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();
			config.extractAudioDataFromMP3Frame(tmpArray);
			audioWriteTrack.addCodecConfig(config);
			
			audioWriteTrack.setSampleType(2);

			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.replace(-7 - -2, "")+config.getAudioSampleRate()+FileChunk.replace(909 / 246, "")+config.getAudioChannelCount());			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 64 + 28)+audioWriteTrack.getContext().getOutPath()+FileChunk.replace(-50 - 57, "")+e.toString());
		}

    }
    
    /**
     * Fetches the audio codec config packet valid at absTime, drops its first two bytes and stores
     * the rest as the AAC config, setting sample type 1 (the audio entry with MPEG-4 descriptors).
     * A 4-byte packet gives a 2-byte config; a missing or shorter packet leaves the track
     * unchanged.
     */
    public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack audioWriteTrack, long absTime) 
    {
		try
		{
			int aacHeaderSize = 2; // two bytes
	        AMFPacket packet = stream.getAudioCodecConfigPacket(absTime);
		
			if(packet != null && packet.getSize() >= 4)
			{
				byte[] sourcePacketData = packet.getData();					
				byte[] codecData = new byte[sourcePacketData.length - aacHeaderSize];
		        System.arraycopy(sourcePacketData, aacHeaderSize, codecData, 0, codecData.length);
		            
				QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();
				config.setAACCodecConfig(codecData);
				
				audioWriteTrack.addCodecConfig(config);

				audioWriteTrack.setSampleType(1);

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars("", 1670 / 239)+config.getAudioSampleRate()+FileChunk.replace(45 * 11, "")+config.getAudioChannelCount());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 35 + 115)+audioWriteTrack.getContext().getOutPath()+Base64.getChars("", 705 / 145)+e.toString());
			e.printStackTrace();
		}
    }

    /**
     * Fetches the video codec config packet valid at absTime, drops its first five bytes and
     * stores the rest as the H.264 config that writeAtomSTSD nests in the visual entry, setting
     * sample type 0. If getData returns exactly 5 bytes, the stored config is empty.
     */
    public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack videoWriteTrack, long absTime) 
    {
		try
		{
			int avcHeaderSize = 5; // five bytes
	        AMFPacket packet = stream.getVideoCodecConfigPacket(absTime);
		
			if(packet != null && packet.getSize() >= avcHeaderSize)
			{
				byte[] sourcePacketData = packet.getData();					
				byte[] codecData = new byte[sourcePacketData.length - avcHeaderSize];
		        System.arraycopy(sourcePacketData, avcHeaderSize, codecData, 0, codecData.length);
		            
				QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();
				config.setH264CodecConfig(codecData);
				
				videoWriteTrack.addCodecConfig(config);
				
				videoWriteTrack.setSampleType(0);
				
				H264CodecConfigInfo configInfo = config.getH264CodecConfigInfo();
				if(configInfo != null)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.replace(-19 - -46, "")+configInfo.toString());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars("", 37 * 49)+videoWriteTrack.getContext().getOutPath()+Base64.getChars("", 21 + 90)+e.toString());
		}
    }

    
}
