/*
 * Parses an ISO/QuickTime-style box tree from a random-access reader into atom objects.
 * parseQTMediaContainer walks the top-level boxes. It hands the movie box to parseAtommoov, which
 * descends through the track, media, media-info and sample-table parsers. Fragment boxes go to
 * parseAtommoof and parseAtomtraf, which append per-sample durations, sizes, sync samples and
 * chunks to the QTFragmentTrakData held by the container. Each parser reads a header with
 * readAtomHeader, consumes or skips the body, then advances its position counter by the header's
 * full size; many branches also reseek to the body start and skip getDataSize so the reader lands
 * on the next sibling whatever was read. Large sample tables are wrapped in lazily loading buffers
 * when the context supplies an index reader, and each such buffer is counted with
 * incIndexRefCount.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Every method is static; all parsing state lives in the passed reader, the QTParseContext and the
 * atom objects being filled in.
 */
public class QTUtils
{
	public static final boolean debug = false;
	/**
	 * Byte length of the key identifiers read from per-fragment and per-track protection data.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;
	/**
	 * Compared with the 16 identifying bytes read from extension boxes; a match selects which
	 * protection data is parsed (track, fragment, or movie level respectively).
	 */
	public static final byte[] UUID_TRACKBOX = {};
	public static final byte[] UUID_FRAGBOX = {};
	public static final byte[] UUID_PROTECTIONBOX = {};
	
	/**
	 * Moves the pointer relative to its current position by an absolute seek, so a negative count
	 * moves backwards. Any exception is printed and swallowed, so callers carry on from wherever
	 * the pointer was left.
	 */
	public static void skipBytesLong(IRandomAccessReader fileReader, long skipBytes)
	{
		try
		{
			long pos = fileReader.getFilePointer();
			fileReader.seek(pos+skipBytes);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.replace(75 + 51, "")+e.toString());
		}
	}
	
	/**
	 * Same relative skip for a plain RandomAccessFile, with the same print-and-continue handling
	 * of failures.
	 */
	public static void skipBytesLong(RandomAccessFile fileReader, long skipBytes)
	{
		try
		{
			long pos = fileReader.getFilePointer();
			fileReader.seek(pos+skipBytes);
		}
		catch (Exception e)
		{
			System.out.println(Base64.getChars("", 63 * 45)+e.toString());
		}
	}
	
	/**
	 * Reads a box header starting at the current pointer. It reads a 4-byte size and a 4-byte
	 * type; a size of 1 pulls in an 8-byte size, making the header 16 bytes instead of 8. The
	 * returned QTAtom records the header start, the full box size and the header length, which the
	 * parsers use to find the body length. A size of 0 is returned unchanged; every caller rejects
	 * sizes of zero or less.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader fileReader) throws Exception
	{
		try
		{
			int dataRead = 0;
			// Captured before any byte is read, so the atom's position is that of the header
			// itself rather than the body.
			long startFilePos = fileReader.getFilePointer();
			
			byte[] atomSizeB = new byte[4];
			fileReader.read(atomSizeB, 0, 4);
			long atomSize = BufferUtils.byteArrayToLong(atomSizeB,0,4);
			dataRead+=4;
			
			byte[] atomTypeB = new byte[4];
			fileReader.read(atomTypeB, 0, 4);
			dataRead+=4;
			String atomType = new String(atomTypeB, Base64.getChars("", -32 - -55));
			
			// a size of 1 means a 64-bit size follows the type
			if (atomSize == 1)
			{
				// Extended size: the 8 bytes replace the 32-bit value, and dataRead grows to 16 so
				// body length accounts for the longer header.
				byte[] longAtomSizeb = new byte[8];
				fileReader.read(longAtomSizeb, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(longAtomSizeb,0,8);
				dataRead+=8;
			}
			
			return new QTAtom(atomType, startFilePos, atomSize, dataRead);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Same header layout as the reader overload, but readFully makes a short read end in an
	 * EOFException instead of leaving a partly filled buffer.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile fileReader) throws Exception
	{
		try
		{
			int dataRead = 0;
			long startFilePos = fileReader.getFilePointer();
			
			byte[] atomSizeB = new byte[4];
			fileReader.readFully(atomSizeB, 0, 4);
			long atomSize = BufferUtils.byteArrayToLong(atomSizeB,0,4);
			dataRead+=4;
			
			byte[] atomTypeB = new byte[4];
			fileReader.readFully(atomTypeB, 0, 4);
			dataRead+=4;
			String atomType = new String(atomTypeB, Base64.getChars("", 1132 / 175));
			
			// a size of 1 means a 64-bit size follows the type
			if (atomSize == 1)
			{
				byte[] longAtomSizeb = new byte[8];
				fileReader.readFully(longAtomSizeb, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(longAtomSizeb,0,8);
				dataRead+=8;
			}
			
			return new QTAtom(atomType, startFilePos, atomSize, dataRead);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Walks top-level boxes while at least 8 bytes of initialDataSize remain. For example, with
	 * initialDataSize 100 and pos 96, the last 4 bytes are ignored. The pointer must sit on the
	 * first header when this is called. The movie box is required, or an exception is thrown.
	 * Fragment boxes mark the container as fragmented, and each one is paired with a data-box
	 * offset.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader fileReader,long initialDataSize, QTParseContext parseContext) throws Exception
	{
		try
		{
			boolean hasMoov = false;
			boolean hasMoof = false;
			QTAtommoof moofAtom = null;
			boolean mdatWriteSet = false;
			
			// Body position of the most recently seen data box; -1 means none has been seen yet.
			long mdatWriteStartPos = -1;
			
			// The container has no header of its own, so it starts at the current pointer with
			// header length 0 and size initialDataSize.
			QTMediaContainer atom = new QTMediaContainer(Base64.getChars("", 569 / 116),fileReader.getFilePointer(), initialDataSize, 0);
			// parse the top level atoms
			long pos = 0;
			QTAtom tatom = null;
			
			while (pos < initialDataSize && initialDataSize - pos >= 8)
			{
				tatom = QTUtils.readAtomHeader(fileReader);
				
				if (tatom == null)
					break;
				
				if (tatom.isType(Base64.getChars("", 214 / 67)))
				{
					QTAtommoov moovAtom = QTUtils.parseAtommoov(fileReader, tatom, parseContext);
					atom.setMoovAtom(moovAtom);
					hasMoov = true;
				}
				else if (tatom.isType(FileChunk.replace(10 + 86, "")))
				{
					moofAtom = QTUtils.parseAtommoof(fileReader, tatom, parseContext, atom);
					// The pairing mode is fixed at the first fragment box. If a data box came
					// earlier, each fragment gets the latest preceding data box; otherwise each
					// data box is assigned to the fragment just before it. For the layout
					// data,frag,data,frag, each fragment takes the data box before it; for
					// frag,data,frag,data, each takes the one after it.
					if (!hasMoof)
						mdatWriteSet = mdatWriteStartPos>=0;
					hasMoof = true;
						
					if (mdatWriteSet && moofAtom != null)
						moofAtom.setMdatFileOffset(mdatWriteStartPos, atom);
					
					atom.setFragmented(true);
					
				}
				else if (tatom.isType(Base64.getChars("", -3 - 39)))
				{		
					// Pointer is just past the data box's header, so the stored offset is the
					// start of its payload.
					mdatWriteStartPos = fileReader.getFilePointer();
					// Only in the fragment-first layout does a data box fill in the latest
					// fragment's offset.
					if (!mdatWriteSet && moofAtom != null)
						moofAtom.setMdatFileOffset(mdatWriteStartPos, atom);
					skipBytesLong(fileReader, tatom.getDataSize());
				}
				else
				{
					skipBytesLong(fileReader, tatom.getDataSize());
				}
				
				long atomSize = tatom.getSize();
				// A non-positive size would leave pos unchanged and loop forever, so it aborts the
				// parse instead.
				if (atomSize <= 0)
					throw new Exception(Base64.getChars("", 1188 / 238)+atomSize);
				
				// move to the next atom
				pos += atomSize;
			}
			
			// A file with only fragments or data boxes is rejected, because the movie box carries
			// the track tables fragments refer to.
			if (!hasMoov)
				throw new Exception(FileChunk.replace(116 + 50, ""));
			
			// Called once, after every movie and fragment box has been attached.
			atom.flush();
			
			return atom;
	    }
	    catch (Exception e)
	    {
	    	throw e;
	    }
	}
	
	/**
	 * Reads user-data children with raw 4-byte reads instead of readAtomHeader, so only 32-bit
	 * sizes are understood here. tSizeRemaining adds 8 header bytes plus size-8 body bytes per
	 * child, which equals its size. Three child types are decoded: one whose sub-boxes are only
	 * size-checked and skipped, one whose sub-boxes feed the payload and hint data setters, and
	 * one whose body becomes the name. Others are skipped.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader fileReader, QTAtom inatom, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtomudta atom = new QTAtomudta(inatom);
			
			byte[] intSize = new byte[4];			
			
			long tSizeRemaining = 0;
			long startFilePos = fileReader.getFilePointer();
			long dataLen = inatom.getDataSize();
			while (tSizeRemaining < dataLen)
			{
				// size
				fileReader.read(intSize, 0, 4);tSizeRemaining+=4;
				int size = BufferUtils.byteArrayToInt(intSize);
				
				// A size that cannot cover its own header stops the walk. The final reseek below
				// still leaves the pointer after the whole box.
				if (size <= 4)
					break;
				
				// type
				fileReader.read(intSize, 0, 4);tSizeRemaining+=4;
				String atomType = new String(intSize,Base64.getChars("", 1530 / 233));
				
				if (atomType.equals(Base64.getChars("", 37 - 50)))
				{
					int tSize = 0;
					// tSize counts bytes consumed inside this child; each sub-box adds 8 for its
					// header and subSize-8 for its body, until size-8 is reached.
					while (tSize < size-8)
					{
						// sub atom size
						fileReader.read(intSize, 0, 4);tSize+=4;
						int subSize = BufferUtils.byteArrayToInt(intSize);
						
						// sub atom type
						fileReader.read(intSize, 0, 4);tSize+=4;
						String subAtomType = new String(intSize,Base64.getChars("", -50 - 51));
						
						// sub atom data
						if (subSize < 0 || subSize > inatom.getDataSize())
							throw new Exception(FileChunk.replace(15 * 37, "")+subSize+""+inatom.getDataSize());
						
						// Bodies are not kept; the check above limits any sub-box to the length of
						// the enclosing user-data body.
						skipBytesLong(fileReader, subSize-8);tSize+=(subSize-8);
					}
					
					// The child's body length is added only once its sub-box walk finishes, so the
					// outer counter moves by whole children.
					tSizeRemaining+=(size-8);
				}
				else if (atomType.equals(FileChunk.replace(103 + 81, "")))
				{
					int tSize = 0;
					while (tSize < size-8)
					{				
						// sub atom size
						fileReader.read(intSize, 0, 4);tSize+=4;
						int subSize = BufferUtils.byteArrayToInt(intSize);
						
						// sub atom type
						fileReader.read(intSize, 0, 4);tSize+=4;
						
						String subAtomType = new String(intSize,Base64.getChars("", 10 - -9));
						
						if (subSize < 0 || subSize > inatom.getDataSize())
							throw new Exception(FileChunk.replace(-23 - 55, "")+subAtomType+FileChunk.replace(9 * 13, "")+subSize+""+inatom.getDataSize());
						
						if (subAtomType.equals(FileChunk.replace(-48 - 15, "")))
						{
							// Payload sub-box body: a 4-byte payload type, one byte that is read
							// and not kept, then the description text.
							fileReader.read(intSize, 0, 4);tSize+=4;
							int payloadType = BufferUtils.byteArrayToInt(intSize);
							
							fileReader.read(intSize, 0, 1);tSize+=1;
							
							
							// For example, subSize 20 gives 20-8-4-1 = 7 description bytes.
							byte[] tbytes = new byte[subSize-12-1];
							fileReader.read(tbytes, 0, subSize-12-1);tSize+=(subSize-12-1);
							
							String payloadDescription = new String(tbytes,FileChunk.replace(939 / 174, ""));
							
							atom.setPaytType(payloadType);
							atom.setPaytStr(payloadDescription);
						}
						else
						{
							if (subSize < 0 || subSize > inatom.getDataSize())
								throw new Exception(Base64.getChars("", -9 + 47)+subAtomType+Base64.getChars("", 45 - -47)+subSize+""+inatom.getDataSize());
							
							// Sub-boxes other than the payload one are stored raw under their type
							// through addHinfData.
							byte[] tbytes = new byte[subSize-8];
							fileReader.read(tbytes, 0, subSize-8);tSize+=tbytes.length;
							atom.addHinfData(subAtomType, tbytes);
							
							if (subAtomType.equals(FileChunk.replace(-61 - 11, "")))
							{
								int tbr = BufferUtils.byteArrayToInt(tbytes);
								int pps = BufferUtils.byteArrayToInt(tbytes,4);
							}
							else if (subSize - 8 == 4)
							{
								int tInt = BufferUtils.byteArrayToInt(tbytes);
							}
							else if (subSize - 8 == 8)
							{
								long tLong = BufferUtils.byteArrayToLong(tbytes,0,8);
							}
						}
					}
					
					tSizeRemaining+=(size-8);
				}
				else if (atomType.equals(Base64.getChars("", 97 + 13)))
				{					
					// The whole body of this child is read as text and stored as the atom's name.
					byte[] tbytes = new byte[size-8];
					fileReader.read(tbytes, 0, size-8);tSizeRemaining+=(size-8);
					
					atom.setName(new String(tbytes, FileChunk.replace(1031 / 236, "")));
				}	
				else
				{
					skipBytesLong(fileReader, size-8); tSizeRemaining+=(size-8);
				}
			}
			
			// Reseeking to the body start and skipping the declared body length makes the end
			// position independent of early breaks or short children.
			fileReader.seek(startFilePos);
			skipBytesLong(fileReader, inatom.getDataSize());
			
			return atom;
	    }
	    catch (Exception e)
	    {
	    	throw e;
	    }
	}

	/**
	 * Records where this fragment's body begins, then passes each child of the track-fragment type
	 * to parseAtomtraf. parseAtomtraf writes its results into this atom and into the container's
	 * per-track data, so its return value is not kept. All other children are skipped.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader fileReader, QTAtom inatom, QTParseContext parseContext, QTMediaContainer parentAtom ) throws Exception
	{
		try
		{
			QTAtommoof atom = new QTAtommoof(inatom);
			// Pointer is just after the 8-byte header here; parseAtomtraf later subtracts 8 from
			// this to get the box start for default data offsets.
			atom.setMoofFileOffset(fileReader.getFilePointer());
			
			// parse the child atoms
			long pos = 0;
			long atomSize = 0;
			QTAtom tatom = null;
			long dataSize = inatom.getDataSize();
			while (pos < dataSize)
			{
				tatom = QTUtils.readAtomHeader(fileReader);
				
				if (tatom == null)
					break;
				
				if (tatom.isType(Base64.getChars("", 1231 / 231)))
				{
					QTAtomtraf trafAtom = QTUtils.parseAtomtraf(fileReader, tatom, parseContext, atom, parentAtom);
				}
				else if (tatom.isType(FileChunk.replace(91 + 125, "")))
				{
					skipBytesLong(fileReader, tatom.getDataSize());
				}
				else
				{
					skipBytesLong(fileReader, tatom.getDataSize());
				}
				
				atomSize = tatom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.replace(47 + 75, "")+atomSize);
				
				// move to the next atom
				pos += atomSize;
			}
			
			return atom;
	    }
	    catch (Exception e)
	    {
	    	throw e;
	    }
	}

	/**
	 * Builds the atom from the header alone and skips the body; nothing from the body is stored.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader fileReader, QTAtom inatom, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtommfhd atom = new QTAtommfhd(inatom);
			
			byte[] intSize = new byte[4];
			
			long dataSize = inatom.getDataSize();
			
			fileReader.seek(fileReader.getFilePointer());
			
			skipBytesLong(fileReader, inatom.getDataSize());
			
			return atom;
	    }
	    catch (Exception e)
	    {
	        throw e;
	    }
	}
	
	/**
	 * Decodes one track fragment's children in file order. The header-type child must come first:
	 * it picks the QTFragmentMfhdData (per fragment) and QTFragmentTrakData (per track in the
	 * container) by track ID. Every later branch writes into those two objects and dereferences
	 * them. Run children add per-sample timing, sizes, sync samples, composition offsets and one
	 * chunk per run. The sample-dependency child adds sync samples. An extension child may
	 * register a lazily read PlayReady sample index on the track.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader fileReader, QTAtom inatom, QTParseContext parseContext, QTAtommoof moofAtom, QTMediaContainer parentAtom ) throws Exception
	{
		try
		{
			QTAtomtraf atom = new QTAtomtraf(inatom);
			
			byte[] intSize = new byte[4];
			
			long startPos = 0;

			long pos = 0;
			long atomSize = 0;
			QTAtom tatom = null;
			long dataSize = inatom.getDataSize();
			
			QTFragmentMfhdData fragmentMfhdData = null;
			QTFragmentTrakData fragmentTrakData = null;
			QTAtomtrak trakAtom = null;
			QTAtomstbl stblAtom = null;

			while (pos < dataSize)
			{
				tatom = QTUtils.readAtomHeader(fileReader);
				if (tatom == null)
					break;
				
				// Body start of the current child; the branches that read fields reseek here and
				// skip the declared body so the next header is read at the right place.
				startPos = fileReader.getFilePointer();
				
                if (tatom.isType(FileChunk.replace(114 - 36, "")))
                {
                	fileReader.read(intSize, 0, 4);
                	// Skips the version byte and keeps the 3 flag bytes. Each set bit below adds
                	// one field, read in bit order. For example, flags 0x000009 read the 8-byte
                	// base offset and then the default duration.
                	int tfvf = BufferUtils.byteArrayToInt(intSize, 1, 3);
                	
                	fileReader.read(intSize, 0, 4);
                	int trackID = BufferUtils.byteArrayToInt(intSize, 0, 4);
                	
                	// Per-fragment state (offsets, defaults, run counter) and per-track
                	// accumulated tables are both looked up by the track ID just read.
                	fragmentMfhdData = moofAtom.getFragmentTrakData(trackID);
                	fragmentTrakData = parentAtom.getFragmentTrakData(trackID);
                	
                	// Number of samples the track held before this fragment, so sample numbers
                	// assigned in this fragment continue from earlier ones. For example, after 120
                	// samples the first one here is numbered 120.
                	fragmentMfhdData.startSampleOffset = fragmentTrakData.getCurrentSample();
                	
                	QTAtommoov moovAtom = parentAtom.getMoovAtom();
                	if (moovAtom != null)
                	{
                		// The track's sample table is kept for the extension branch, which copies
                		// protection settings from it when a fragment lacks its own.
                		trakAtom = moovAtom.getTrackById(trackID);
                		if (trakAtom != null)
                			stblAtom = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
                	}
                	
					// base data offset
					if ((tfvf & 0x01) == 0x01)
					{
						byte[] longSize = new byte[8];
						fileReader.read(longSize, 0, 8);
						fragmentMfhdData.base_data_offset = BufferUtils.byteArrayToLong(longSize);
					}
					// sampleDescriptionIndex
					if ((tfvf & 0x02) == 0x02)
					{
						fileReader.read(intSize, 0, 4);
						fragmentMfhdData.sample_description_index = BufferUtils.byteArrayToInt(intSize,0,4);
					}
					// default_sample_duration
					if ((tfvf & 0x08) == 0x08)
					{
						fileReader.read(intSize, 0, 4);
						fragmentMfhdData.default_sample_duration = BufferUtils.byteArrayToInt(intSize,0,4);
					}
					// default_sample_size
					if ((tfvf & 0x10) == 0x10)
					{
						fileReader.read(intSize, 0, 4);
						fragmentMfhdData.default_sample_size = BufferUtils.byteArrayToInt(intSize,0,4);
					}
					// default_sample_flags
					if ((tfvf & 0x20) == 0x20)
					{
						fileReader.read(intSize, 0, 4);
						fragmentMfhdData.default_sample_flags = BufferUtils.byteArrayToInt(intSize,0,4);
					}
					
					// Flag bits not tested above (such as 0x04) are never read; the reseek and
					// skip step over them along with anything else in the body.
					fileReader.seek(startPos);
					skipBytesLong(fileReader, tatom.getDataSize());
                }
				else if (tatom.isType(Base64.getChars("", 1008 / 212)))
				{
                	fileReader.read(intSize, 0, 4);
                	// Flags come from bytes 1 to 3, as in the header branch; 0x01 adds a data
                	// offset and 0x04 a first-sample flag word before the per-sample records.
                	int trvf = BufferUtils.byteArrayToInt(intSize, 1, 3);
                	
                	int data_offset = 0;
                	int first_sample_flags = 0;
                	int sample_duration = 0;
                	int sample_size = 0;

                	fileReader.read(intSize, 0, 4);
                	int sample_count = BufferUtils.byteArrayToInt(intSize, 0, 4);
                	
                	// The track's running sample count is advanced for the whole run up front, so
                	// the next fragment's startSampleOffset already includes these samples.
                	fragmentTrakData.incCurrentSample(sample_count);
                	
					// Data Offset
					if ((trvf & 0x01) == 0x01)
					{
						fileReader.read(intSize, 0, 4);
						data_offset = BufferUtils.byteArrayToInt(intSize,0,4);
					}
					// first-sample-flags
					if ((trvf & 0x04) == 0x04)
					{
						fileReader.read(intSize, 0, 4);
						first_sample_flags = BufferUtils.byteArrayToInt(intSize,0,4);
					}
					
					// Each sample record holds, in order, optional duration (0x100), size (0x200),
					// flags (0x400) and composition offset (0x800). Missing values fall back to
					// the header defaults, or to 0 for the composition offset.
					for (int i=0;i<sample_count;i++)
					{
						sample_duration = fragmentMfhdData.default_sample_duration;
						
	                	// sample duration
	                	if ((trvf & 0x100) == 0x100)
	                	{
	                		fileReader.read(intSize, 0, 4);
	                		sample_duration = BufferUtils.byteArrayToInt(intSize,0,4);
						}
	                	fragmentTrakData.addTimeToSample(sample_duration);
	                	
	                	// sample size
	                	sample_size = fragmentMfhdData.default_sample_size;
	                	if ((trvf & 0x200) == 0x200)
	                	{
		                	fileReader.read(intSize, 0, 4);
		                	sample_size = BufferUtils.byteArrayToInt(intSize,0,4);
	                	}
						fragmentTrakData.addSampleSize(sample_size);
						
						// Flag precedence for a sample: the header default, then the first-sample
						// flags for sample 0 only, then explicit per-sample flags, which override
						// both.
						int s_flag = fragmentMfhdData.default_sample_flags;
	                	// first-sample-flags
	                	if (i == 0 && (trvf & 0x04) == 0x04)
	                	{
	                		s_flag = first_sample_flags;
	                	}
	                	// sample flags
	                	if ((trvf & 0x400) == 0x400)
	                	{
		                	fileReader.read(intSize, 0, 4);
		                	s_flag = BufferUtils.byteArrayToInt(intSize,0,4);
	                	}
	                	
	                	// Bits 24 to 25 are the sample-depends-on field; a value of 2 marks a
	                	// sample that depends on no other and is recorded as a sync sample.
	                	int isKeyFrameFlag = (s_flag >> 24) & 0x03;
	                	if (isKeyFrameFlag == 0x02)
	                	{
	                		// Absolute number = samples before this fragment + samples in earlier
	                		// runs of this fragment + index in this run. For example, 120 + 30 + 5
	                		// = 155.
	                		int keyFrameSampleNum = (fragmentMfhdData.startSampleOffset+fragmentMfhdData.trunSampleOffset+i);
	                		fragmentTrakData.addSyncSample(keyFrameSampleNum);
	                	}
	                	
	                	int ctts_offset = 0;
	                	// composition offset flags
	                	if ((trvf & 0x800) == 0x800)
	                	{
		                	fileReader.read(intSize, 0, 4);
		                	ctts_offset = BufferUtils.byteArrayToInt(intSize,0,4);
	                	}
	                	// One composition offset is appended per sample, 0 when absent, so the
	                	// offset list stays aligned with the size and duration lists.
	                	fragmentTrakData.addCTTS(ctts_offset);
					}
					
					// Later runs of the same track in this fragment number their samples after
					// this run.
					fragmentMfhdData.trunSampleOffset += sample_count;
					
	                // Each run becomes one chunk of sample_count samples using the header's sample
	                // description index.
	                fragmentTrakData.addChunk(sample_count, fragmentMfhdData.sample_description_index);
	                
	                long baseDataOffset = fragmentMfhdData.base_data_offset;
                	// With a data offset but no positive base offset, the base is the fragment box
                	// start: the stored body position minus the 8 header bytes.
                	if (data_offset > 0 && baseDataOffset <= 0)
                		baseDataOffset = moofAtom.getMoofFileOffset()-8;
	                // For example, with the body at 1008 and data_offset 500, the chunk offset is
	                // 1000 + 500 = 1500. When the sum is not positive, no offset is added and
	                // doFileoffset is set instead.
	                if (baseDataOffset+data_offset > 0)
	                {
	                	fragmentTrakData.addChunkFileOffset(baseDataOffset+data_offset);
	                }
	                else
	                {
	                	fragmentMfhdData.doFileoffset = true;
	                }
	                
					fileReader.seek(startPos);
					skipBytesLong(fileReader, tatom.getDataSize());
				}
				else if (tatom.isType(Base64.getChars("", 122 + 10)))
				{
					fileReader.read(intSize, 0, 4); // version and flags
					
					// Sync samples from this child are added only for the movie's first video
					// track. It stays true when there is no movie box or the track lookup fails.
					boolean handleSdtp = true;

					QTAtommoov moovAtom = parentAtom.getMoovAtom();
					if (moovAtom != null)
					{
						// The track is looked up by position trakId-1, which depends on
						// parseAtommoov adding a list entry, even a null one, for every track.
						QTAtomtrak thisTrack = moovAtom.getTrak(fragmentMfhdData.trakId-1);
						if (thisTrack != null)
						{
							handleSdtp = thisTrack.equals(moovAtom.getVideoTrack(0));
						}
					}
					
					if (handleSdtp)
					{
						// One byte per sample follows the 4 version/flag bytes; for example, a
						// 34-byte body covers 30 samples.
						int sampleCnt = (int) tatom.getDataSize() - 4;
						byte[] bufr = new byte[sampleCnt];
						fileReader.read(bufr, 0, sampleCnt);
						for (int i=0;i<sampleCnt;i++)
						{
							int s_flag = bufr[i];
							// Bits 4 to 5 of the byte form the depends-on field; value 2 marks a
							// sync sample, numbered from this fragment's startSampleOffset.
							int isKeyFrameFlag = (s_flag >> 4) & 0x03;
		                	if (isKeyFrameFlag == 0x02)
		                	{
		                		int keyFrameSampleNum = (fragmentMfhdData.startSampleOffset+i);
		                		fragmentTrakData.addSyncSample(keyFrameSampleNum);
		                	}
						}
					}
					
					fileReader.seek(startPos);
					skipBytesLong(fileReader, tatom.getDataSize());
				}
				else if (tatom.isType(Base64.getChars("", 597 / 176)))
				{
					// format: 16 extra bytes -> [16] Identifying bytes, then [1] encryption bytes, and the [3] flag bytes. 
					byte[] uuidBytes = new byte[16];
					// Extension body layout: 16 identifying bytes, 1 byte, then 3 flag bytes. Only
					// a match with UUID_FRAGBOX is parsed further.
					fileReader.read(uuidBytes, 0, 16);
										
					fileReader.read(intSize, 0, 1); // encrypt flags
					
					fileReader.read(intSize, 0, 3); // field flags
					int fieldFlags = BufferUtils.byteArrayToInt(intSize, 0, 3);
					
					if (Arrays.equals(UUID_FRAGBOX, uuidBytes))
					{
						PlayReadySampleIndex prsi = new PlayReadySampleIndex();
						prsi.setFlags(fieldFlags);
						
						// Flag bit 0x01 means this fragment carries its own algorithm ID (3
						// bytes), IV size (1 byte) and 16-byte key ID; these are marked as local
						// to the fragment.
						if ((fieldFlags & 0x01) == 0x01)
						{
							fileReader.read(intSize, 0, 3);
							int algorithimID = BufferUtils.byteArrayToInt(intSize, 0, 3);
							
							fileReader.read(intSize, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(intSize, 0, 1);
							
							byte[] bytes = new byte[PLAYREADY_KEYIDSIZE];
							fileReader.read(bytes, 0, bytes.length);
							
							prsi.setAlgorithmID(algorithimID);
							prsi.setIvSize(ivSize);
							prsi.setKeyID(bytes);
							prsi.setLocalKeyId(true);
						}
						else if (stblAtom != null)
						{
							// Without local settings, the index inherits algorithm, IV size and
							// key ID from the track's protection info when the sample table has
							// one.
							PlayReadyTrackInfo prti = stblAtom.getPlayReadyTrackInfo();
							if (prti != null)
							{
								prsi.setAlgorithmID(prti.getAlgorithmID());
								prsi.setIvSize(prti.getIvSize());
								prsi.setKeyID(prti.getKeyID());
							}
						}
						
						// Four more bytes are consumed and not kept before the per-sample entries
						// begin.
						fileReader.read(intSize, 0, 4);
						
						long index_filepos = fileReader.getFilePointer();
						// The entries are not read now; their position and the bytes left in the
						// body are saved for later reading. For example, with local settings and a
						// 100-byte body, 16+1+3+3+1+16+4 = 44 bytes are consumed, leaving 56.
						int lazy_sample_index_size = (int) (tatom.getDataSize() - (index_filepos - startPos));
						
						prsi.setFilePos(index_filepos);
						prsi.setSize(lazy_sample_index_size);
						
						if (trakAtom != null)
						{
							// The index is keyed by the fragment's first absolute sample number.
							// The context's reference count rises only when the index is actually
							// attached to a track.
							trakAtom.addPlayReadyIndex(fragmentMfhdData.startSampleOffset, prsi);
							parseContext.incIndexRefCount();
						}
					}
					
					fileReader.seek(startPos);
					skipBytesLong(fileReader, tatom.getDataSize());
				}
				else
				{
					skipBytesLong(fileReader, tatom.getDataSize());
				}
				
				atomSize = tatom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.replace(4 + 42, "")+atomSize);
				
				// move to the next atom
				pos += atomSize;
			}
			
			return atom;
	    }
	    catch (Exception e)
	    {
	    	throw e;
	    }
	}

	/**
	 * Collects tracks, user data and movie-level PlayReady data from the movie box's children.
	 * Tracks of a media type the context does not want are replaced by null entries, so list
	 * positions still follow file order. parseAtomtrak registers every track by ID with putTrack
	 * even when its list slot is null.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader fileReader, QTAtom inatom, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtommoov atom = new QTAtommoov(inatom);
			
			// parse the child atoms
			long pos = 0;
			long atomSize = 0;
			QTAtom tatom = null;
			long dataSize = inatom.getDataSize();
			
			while (pos < dataSize)
			{
				tatom = QTUtils.readAtomHeader(fileReader);
				
				if (tatom == null)
					break;
				
				// Body start of the current child, used for the size check and the reseek in the
				// extension branch.
				long startPos = fileReader.getFilePointer();
				
				if (tatom.isType(Base64.getChars("", 10 - 5)))
				{
					QTAtomtrak atomTrak = QTUtils.parseAtomtrak(fileReader, atom, tatom, parseContext);
					if (atomTrak.isAudio())
					{
						if (parseContext.isParseAudioTrack())
							atom.addTrak(atomTrak);
						else
							atom.addTrak(null);
					}
					else if (atomTrak.isVideo())
					{
						if (parseContext.isParseVideoTrack())
							atom.addTrak(atomTrak);
						else
							atom.addTrak(null);
					}
					else
					{
						// Tracks that are neither audio nor video are always kept.
						atom.addTrak(atomTrak);
					}
				}
				else if (tatom.isType(FileChunk.replace(21 * 43, "")))
				{
					QTAtomudta udtaAtom = QTUtils.parseAtomudta(fileReader, tatom, parseContext);
					atom.setUdtaAtom(udtaAtom);
				}
				else if (tatom.isType(FileChunk.replace(5 + 1, "")))
				{					
					// format: [16] identifying bytes, then [4] version and flag bytes
					byte[] uuidBytes = new byte[16];
					// Body layout: 16 identifying bytes and 4 version/flag bytes; only a match
					// with UUID_PROTECTIONBOX reads further.
					fileReader.read(uuidBytes, 0, uuidBytes.length);
					
					byte[] bytes = new byte[4];
					fileReader.read(bytes, 0, 4);
					
					if (Arrays.equals(uuidBytes, UUID_PROTECTIONBOX))
					{
						byte[] systemIDBytes = new byte[16];
						fileReader.read(systemIDBytes, 0, systemIDBytes.length);
						
						fileReader.read(bytes, 0, 4);
						int extraDataSize = BufferUtils.byteArrayToInt(bytes, 0, 4);
						
						// Bytes left in this body after the fields read so far. For example, a
						// 80-byte body minus 16+4+16+4 leaves 40, so an extra-data size of 50 is
						// rejected.
						long remainingDataSize = tatom.getDataSize() - (fileReader.getFilePointer() - startPos);
						if (extraDataSize > remainingDataSize)
							throw new Exception("Invalid uuid extra data size: "+extraDataSize+" remaining: "+remainingDataSize);
						
						byte[] extraData = null;
						// Extra data stays null when its size is zero or negative.
						if (extraDataSize > 0)
						{
							extraData = new byte[extraDataSize];
							fileReader.read(extraData, 0, extraData.length);
						}
						
						
						PlayReadyMediaInfo prmi = new PlayReadyMediaInfo();
						prmi.setSystemId(systemIDBytes);
						prmi.setExtraData(extraData);
						
						atom.setPlayReadyInfo(prmi);
					}
					
					// Returns to the body start and skips the whole body, whether or not the
					// identifier matched.
					fileReader.seek(startPos);
					skipBytesLong(fileReader, tatom.getDataSize());
				}
				else
				{
					skipBytesLong(fileReader, tatom.getDataSize());
				}
								
				atomSize = tatom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.getChars("", 43 - 36)+atomSize);
				
				// move to the next atom
				pos += atomSize;
			}
			
			return atom;
	    }
	    catch (Exception e)
	    {
	    	throw e;
	    }
	}
	
	/**
	 * Fills a track from its children: media box, user data, track header and edit box. The header
	 * branch also assigns the track ID, a track index from the context counter, and the entry in
	 * the parent movie's ID map. The edit-box branch adds entries straight to this track, so its
	 * returned atom is not kept.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader fileReader, QTAtommoov parentAtom, QTAtom inatom, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtomtrak atom = new QTAtomtrak(inatom);
			
			byte[] intSize = new byte[4];

			// parse the child atoms
			long pos = 0;
			long atomSize = 0;
			QTAtom tatom = null;
			long dataSize = inatom.getDataSize();
			while (pos < dataSize)
			{
				tatom = QTUtils.readAtomHeader(fileReader);
				
				if (tatom == null)
					break;
				
				if (tatom.isType(FileChunk.replace(113 + 47, "")))
				{
					QTAtommdia mdiaAtom = QTUtils.parseAtommdia(fileReader, tatom, parseContext);
					atom.setMdiaAtom(mdiaAtom);
				}
				else if (tatom.isType(Base64.getChars("", -9 - -44)))
				{
					QTAtomudta udtaAtom = QTUtils.parseAtomudta(fileReader, tatom, parseContext);
					atom.setUdtaAtom(udtaAtom);
				}
				else if (tatom.isType(Base64.getChars("", -59 - 52)))
				{
					QTAtomtkhd tkhdAtom = QTUtils.parseAtomtkhd(fileReader, tatom, parseContext);
					atom.setTkhdAtom(tkhdAtom);
					
					int trackId = (int)tkhdAtom.getTrackId();
					atom.setTrackId(trackId);
					// getAndIncTrackIndex gives tracks consecutive indexes in the order their
					// headers are met.
					atom.setTrackIndex(parseContext.getAndIncTrackIndex());
					
					// Registered by ID before the movie decides whether to keep the track, so ID
					// lookups from fragments still find filtered tracks.
					parentAtom.putTrack(trackId, atom);
				}
				else if (tatom.isType(FileChunk.replace(10 + 46, "")))
				{
					QTAtomedts edtsAtom = QTUtils.parseAtomedts(fileReader, tatom, atom, parseContext);
				}
				else
				{
					skipBytesLong(fileReader, tatom.getDataSize());
				}
								
				atomSize = tatom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.replace(27 * 23, "")+atomSize);
				
				// move to the next atom
				pos += atomSize;
			}
			
			return atom;
	    }
	    catch (Exception e)
	    {
	    	throw e;
	    }
	}
	
	/**
	 * Reads edit-list entries into trakAtom and returns a shell atom. The finally block reseeks to
	 * the body start and skips the declared body whether parsing finished, broke early or threw,
	 * so the pointer always ends after this box. The exception itself is still rethrown.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader fileReader, QTAtom inatom, QTAtomtrak trakAtom, QTParseContext parseContext) throws Exception
	{
		QTAtomedts atom = null;
		
		// Captured before the try so the finally block can use it.
		long startFilePos = fileReader.getFilePointer();
		
		try
		{
			atom = new QTAtomedts(inatom);
			
			byte[] intSize = new byte[4];
			
			// parse the child atoms
			long pos = 0;
			long atomSize = 0;
			QTAtom tatom = null;
			long dataSize = inatom.getDataSize();
			while (pos < dataSize)
			{
				tatom = QTUtils.readAtomHeader(fileReader);
				
				if (tatom == null)
					break;
				
				if (tatom.isType(Base64.getChars("", 92 + 88)))
				{
					fileReader.read(intSize, 0, 1); // version
					int version = intSize[0] & 0xff;
					
					fileReader.read(intSize, 0, 3); // flags
					int flags = BufferUtils.byteArrayToInt(intSize,0,3);
					
					fileReader.read(intSize, 0, 4); // durationCount
					int durationCount = BufferUtils.byteArrayToInt(intSize,0,4);
					
					// Version 1 entries use 8-byte duration and media time fields; any other
					// version uses 4-byte fields.
					byte[] timeSize = new byte[version == 1 ? 8 : 4];
					for (int i=0;i<durationCount;i++)
					{
						QTEditListEntry entry = new QTEditListEntry();
						
						fileReader.read(timeSize, 0, timeSize.length); // duration
						entry.trackDuration = BufferUtils.byteArrayToLong(timeSize,0,timeSize.length);

						fileReader.read(timeSize, 0, timeSize.length); // mediaTime
						entry.mediaTime = (int)BufferUtils.byteArrayToLong(timeSize,0,timeSize.length);
						
						fileReader.read(intSize, 0, 4); // mediaRate
						// The rate is a 16.16 fixed-point value; for example, 0x00010000 / 65536.0
						// = 1.0.
						entry.mediaRate = BufferUtils.byteArrayToInt(intSize,0,4) / 65536.0;	
						
						trakAtom.addEditListEntry(entry);						
					}
				}
				else
				{
					skipBytesLong(fileReader, tatom.getDataSize());
				}
								
				atomSize = tatom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.replace(793 / 205, "")+atomSize);
				
				// move to the next atom
				pos += atomSize;
			}
			
			return atom;
	    }
	    catch (Exception e)
	    {
	        throw e;
	    }
	    finally
	    {
	    	fileReader.seek(startFilePos);
	    	skipBytesLong(fileReader, inatom.getDataSize());
	    }
	}
	
	/**
	 * Reads the track header fields into the atom. Version 0 uses 32-bit times and duration; a
	 * non-zero version uses 64-bit ones. The finally block repositions the pointer after the body
	 * even if a read throws.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader fileReader, QTAtom inatom, QTParseContext parseContext) throws Exception
	{
		QTAtomtkhd atom = null;
		
		byte[] intSize = new byte[4];
		byte[] longSize = new byte[8];
		
		long startFilePos = fileReader.getFilePointer();
		
		try
		{
			atom = new QTAtomtkhd(inatom);
			
			long pos = 0;
			long dataAmount = inatom.getDataSize();
			// An empty body leaves every field at its default.
			if (pos < dataAmount)
			{
				fileReader.read(intSize, 0, 1); // version
				int version = intSize[0] & 0xff;
				
				fileReader.read(intSize, 0, 3); // flags
				int flags = BufferUtils.byteArrayToInt(intSize,0,3);
				atom.setFlags(flags);
				
				// In both layouts a 4-byte reserved field sits between the track ID and the
				// duration and is skipped by seeking.
				if (version > 0)
				{
					fileReader.read(longSize, 0, 8); // creation_time
			        long creation_time = BufferUtils.byteArrayToLong(longSize,0,8);
			        atom.setCreationTime(creation_time);
			        
					fileReader.read(longSize, 0, 8); // modification_time
			        long modification_time = BufferUtils.byteArrayToLong(longSize,0,8);
			        atom.setModificationTime(modification_time);		        
			        
					fileReader.read(intSize, 0, 4); // track_ID
			        long trackId = BufferUtils.byteArrayToLong(intSize,0,4);
			        atom.setTrackId(trackId);
			        
			        // reserved
			        fileReader.seek(fileReader.getFilePointer()+4);
	
					fileReader.read(longSize, 0, 8); // dur
			        long dur = BufferUtils.byteArrayToLong(longSize,0,8);
			        atom.setDuration(dur);
				}
				else
				{
					fileReader.read(intSize, 0, 4); // creation_time
			        long creation_time = BufferUtils.byteArrayToLong(intSize,0,4);
			        atom.setCreationTime(creation_time);
			        
					fileReader.read(intSize, 0, 4); // modification_time
			        long modification_time = BufferUtils.byteArrayToLong(intSize,0,4);
			        atom.setModificationTime(modification_time);
	
					fileReader.read(intSize, 0, 4); // track_ID
			        long trackId = BufferUtils.byteArrayToLong(intSize,0,4);
			        atom.setTrackId(trackId);
			        
			        // reserved
			        fileReader.seek(fileReader.getFilePointer()+4);
			        
					fileReader.read(intSize, 0, 4); // dur
			        long dur = BufferUtils.byteArrayToLong(intSize,0,4);
			        atom.setDuration(dur);
				}

		        // After the duration: 8 reserved bytes, then layer, alternate group and volume as
		        // 2-byte values, then 2 reserved bytes and the 36-byte matrix.
		        fileReader.seek(fileReader.getFilePointer()+8); // Reserved (8 bytes) 
		        
				fileReader.read(intSize, 0, 2); // layer
		        int layer = BufferUtils.byteArrayToInt(intSize,0,2);
		        atom.setLayer(layer);
		        
				fileReader.read(intSize, 0, 2); // alternate_group
		        int alternate_group = BufferUtils.byteArrayToInt(intSize,0,2);
		        atom.setAlternateGroup(alternate_group);
		        
				fileReader.read(intSize, 0, 2); // volume
		        int volume = BufferUtils.byteArrayToInt(intSize,0,2);
		        atom.setVolume(volume);
		        
		        fileReader.seek(fileReader.getFilePointer()+2); // Reserved (2 bytes)
		        
		        // Drop matrix structure [9 4-byte integers]
		        fileReader.seek(fileReader.getFilePointer()+36);

		        fileReader.read(intSize, 0, 4); // width (fixed-point dword 16.16)
		        // Width and height are 16.16 fixed point; shifting right by 16 keeps the integer
		        // part, so 0x01400000 becomes 320.
		        long width = BufferUtils.byteArrayToLong(intSize,0,4) >> 16;
		        atom.setTrackWidth(width);
		        
		        fileReader.read(intSize, 0, 4); // height (fixed-point dword 16.16)
		        long height = BufferUtils.byteArrayToLong(intSize,0,4) >> 16;
		        atom.setTrackHeight(height);
			}
			
			return atom;
	    }
	    catch (Exception e)
	    {
	        throw e;
	    }
	    finally
	    {
	    	fileReader.seek(startFilePos);
	    	skipBytesLong(fileReader, inatom.getDataSize());
	    }
	}

	/**
	 * Handles three children: a header giving timescale, duration and language; a handler giving
	 * the 4-byte subtype; and the media-info box, parsed by parseAtomminf. Other children are
	 * skipped.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader fileReader, QTAtom inatom, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtommdia atom = new QTAtommdia(inatom);
			
			byte[] intSize = new byte[4];
			
			// parse the child atoms
			long pos = 0;
			long atomSize = 0;
			QTAtom tatom = null;
			long dataSize = inatom.getDataSize();
			while (pos < dataSize)
			{
				tatom = QTUtils.readAtomHeader(fileReader);
				
				if (tatom == null)
					break;
				
				if (tatom.isType(FileChunk.replace(4 + 33, "")))
				{
					// Saved so the branch can reseek here and skip the declared body, however many
					// fields were read.
					long startFilePos = fileReader.getFilePointer();
					
				    // note: lengths of duration and creation time are determined by version bits
					fileReader.read(intSize, 0, 1); // version
					int version = intSize[0] & 0xff;
					
			        // 3 byte flags (0);
					fileReader.seek(fileReader.getFilePointer()+3);
					
					// Version 1 has 8-byte creation and modification times (16 bytes to skip),
					// otherwise 4-byte ones (8 bytes). With version 0 the timescale therefore
					// starts 12 bytes into the body.
					if (version == 1)
					{
				        // 8 byte creation and modification time
						fileReader.seek(fileReader.getFilePointer()+16);
					}
					else
					{
				        // 4 byte creation and modification time
						fileReader.seek(fileReader.getFilePointer()+8);
					}
					
			        // 4 byte time scale
			        fileReader.read(intSize, 0, 4);
			        long timescale = BufferUtils.byteArrayToLong(intSize,0,4);
			        
			        // duration
			        long duration = 0;
					if (version == 1)
					{
				        // 8 byte duration
					    byte[] longSize = new byte[8];
				        fileReader.read(longSize, 0, 8);
				        duration = BufferUtils.byteArrayToLong(longSize,0,8);
					}
					else
					{
				        // 4 byte duration
				        fileReader.read(intSize, 0, 4);
				        duration = BufferUtils.byteArrayToLong(intSize,0,4);
					}
					
					atom.setTimescale(timescale);
					atom.setDuration(duration);
					
			        //  2 byte language
			        fileReader.read(intSize, 0, 2);
			        int language = BufferUtils.byteArrayToInt(intSize,0,2);
			        
			        atom.setLanguage(language);
			        
					fileReader.seek(startFilePos);
			        skipBytesLong(fileReader, tatom.getDataSize());
				}
				else if (tatom.isType(Base64.getChars("", -27 - 44)))
				{
					long startFilePos = fileReader.getFilePointer();
					// Skips 8 bytes (version/flags and one 4-byte field) to reach the 4-byte
					// handler subtype.
					fileReader.seek(fileReader.getFilePointer()+8);
					//  4 byte handler subtype
					fileReader.read(intSize, 0, 4);
					String hdlrSubType = new String(intSize,Base64.getChars("", 154 / 50));
					atom.setSubType(hdlrSubType);
			        
					fileReader.seek(startFilePos);
			        skipBytesLong(fileReader, tatom.getDataSize());
				}
				else if (tatom.isType(Base64.getChars("", 432 / 120)))
				{
					QTAtomminf minfAtom = QTUtils.parseAtomminf(fileReader, tatom, parseContext);
					atom.setMinfAtom(minfAtom);
				}
				else
				{
					skipBytesLong(fileReader, tatom.getDataSize());
				}
								
				atomSize = tatom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.getChars("", 41 * 21)+atomSize);
				
				// move to the next atom
				pos += atomSize;
			}
			
			return atom;
	    }
	    catch (Exception e)
	    {
	    	throw e;
	    }
	}

	/**
	 * Makes two passes over the same children. The first sets the media type from whichever
	 * header-type child is present, and a later match overwrites an earlier one. The second
	 * reseeks to the body start and parses the sample table with that type. This way the
	 * sample-table parser knows the media type even when the table comes before the header that
	 * defines it.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader fileReader, QTAtom inatom, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtomminf atom = new QTAtomminf(inatom);
			long dataSize = inatom.getDataSize();
			
			// determine the media type first
			long pos = 0;
			QTAtom tatom = null;
			long startFilePos = fileReader.getFilePointer();
			
			while (pos < dataSize)
			{
				tatom = QTUtils.readAtomHeader(fileReader);
				// Each of the five recognised child types maps to its own media type string; other
				// children leave the type unchanged.
				if (tatom.isType(Base64.getChars("", 50 - 42)))
				{
					atom.setMinfType(Base64.getChars("", 59 - 40));
				}
				else if (tatom.isType(FileChunk.replace(66 + 101, "")))
				{
					atom.setMinfType(FileChunk.replace(286 / 60, ""));
				}
				else if (tatom.isType(FileChunk.replace(39 - 2, "")))
				{
					atom.setMinfType(FileChunk.replace(72 + 60, ""));
				}
				else if (tatom.isType(FileChunk.replace(13 * 43, "")))
				{
					atom.setMinfType(FileChunk.replace(33 * 39, ""));
				}
				else if (tatom.isType(FileChunk.replace(-18 - -31, "")))
				{
					atom.setMinfType(Base64.getChars("", 29 + 80));
				}
				
				skipBytesLong(fileReader, tatom.getDataSize());
				
				long atomSize = tatom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.replace(52 - 21, "")+atomSize);
				
				// move to the next atom
				pos += atomSize;
			}
			
			// now parse the sample table
			fileReader.seek(startFilePos);
			// The pointer was reset to the body start just above; the counters are reset so the
			// second pass walks the same children.
			pos = 0;
			dataSize = inatom.getDataSize();
	
			while (pos < dataSize)
			{
				tatom = QTUtils.readAtomHeader(fileReader);
				
				if (tatom == null)
					break;
				
				if (tatom.isType(Base64.getChars("", 39 * 49)))
				{
					QTAtomstbl stblAtom = QTUtils.parseAtomstbl(fileReader, tatom, atom.getMinfType(), parseContext);
					atom.setStblAtom(stblAtom);
				}
				else
				{
					skipBytesLong(fileReader, tatom.getDataSize());
				}
								
				long atomSize = tatom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.getChars("", -25 - 5)+atomSize);
				
				// move to the next atom
				pos += atomSize;
			}
			
			return atom;
	    }
	    catch (Exception e)
	    {
	    	throw e;
	    }
	}

	/**
	 * Parses each sample-table child into buffers on the atom. Every child branch ends by
	 * reseeking to its body start and skipping its declared body. The loop advances by the child's
	 * full size and stops at the table's data length.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader fileReader, QTAtom inatom, String minfType, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtomstbl atom = new QTAtomstbl(inatom);
	
			byte[] intBytes = new byte[4];
			byte[] intLongSize = new byte[8];
			
			long dataLen = inatom.getDataSize();
			long tSizeRemaining = 0;
			while (tSizeRemaining < dataLen)
			{
				QTAtom patom = QTUtils.readAtomHeader(fileReader);
				if (patom == null)
					break;
				
				if (patom.isType(Base64.getChars("", -18 - -22)))
				{
					long startFilePos = fileReader.getFilePointer();
					fileReader.seek(fileReader.getFilePointer()+4); // verflags
					fileReader.read(intBytes, 0, 4); // entry count
					int entrycount = BufferUtils.byteArrayToInt(intBytes);
					// A zero or negative entry count leaves the time-to-sample table unset.
					if (entrycount > 0)
					{
						int entrySize = 8;
						// Each entry is 8 bytes holding two 4-byte values, hence a data size of
						// entrySize/2.
						int allSize = entrycount * entrySize;
						
						// The product is checked against the whole table's body. A count whose
						// product wrapped negative is rejected: for example, 268435456 × 8 wraps
						// to -2147483648.
						if (allSize < 0 || allSize > inatom.getDataSize())
							throw new Exception(Base64.getChars("", 202 / 43) + patom + FileChunk.replace(1157 / 182, "")+allSize+""+inatom.getDataSize());
						
						IRandomAccessReader indexRandomAccessReader = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();
						
						IFastIntBuffer fastIntBuffer = null;
						// Lazy loading is chosen only when the context provides an index reader
						// and the table is larger than the index buffer size; otherwise the whole
						// table is read into memory.
						if (indexRandomAccessReader != null && allSize > indexBufferSize)
						{
							// on demand loading
							fastIntBuffer = new FastIntBuffer();
							fastIntBuffer.setName(minfType+Base64.getChars("", 57 * 45));
							fastIntBuffer.setEntrySize(entrySize);
							fastIntBuffer.setDataSize(entrySize/2);
							
							fastIntBuffer.setBufferSize(indexBufferSize);
							fastIntBuffer.setRandomAccessReader(indexRandomAccessReader);
							// The lazy buffer records where the first entry begins in the file;
							// the entries themselves are not read here.
							fastIntBuffer.setRandomAccessReaderStartPos(fileReader.getFilePointer());
							fastIntBuffer.setTotalSize(allSize);
							
							fastIntBuffer.allocateBuffer();
							
							// Counts each lazily loaded table, as it keeps its own reference to
							// the index reader.
							parseContext.incIndexRefCount();
						}
						else
						{
							fastIntBuffer = new FastIntDirect();
							fastIntBuffer.setName(minfType+FileChunk.replace(55 + 55, ""));
							fastIntBuffer.setEntrySize(entrySize);
							fastIntBuffer.setDataSize(entrySize/2);
							
							byte[] sttsBuffer = new byte[allSize];
							fileReader.read(sttsBuffer, 0, sttsBuffer.length);
							fastIntBuffer.setData(sttsBuffer);
						}
						
						atom.setTimeToSample(fastIntBuffer);
						
					}
					
					fileReader.seek(startFilePos);
					skipBytesLong(fileReader, patom.getDataSize());
				}
				else if (patom.isType(Base64.getChars("", 62 + 87)))
				{
					long startFilePos = fileReader.getFilePointer();
					// Read the entry count
					fileReader.seek(fileReader.getFilePointer()+4); // verflags
					fileReader.read(intBytes, 0, 4); // entry count
					int entrycount = BufferUtils.byteArrayToInt(intBytes);
					// A zero count is replaced by one derived from the body length: (dataSize-8)/4
					// entries, so a 48-byte body gives 10.
					if (entrycount == 0)
					{
						// derive the entry count from the atom size
						entrycount = (int)((patom.getDataSize()-8) / 4);
					}
					
					if (entrycount > 0)
					{
						int entrySize = 4;
						int allSize = entrycount * entrySize;
						
						IRandomAccessReader indexRandomAccessReader = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();
						
						if (allSize < 0 || allSize > inatom.getDataSize())
							throw new Exception(FileChunk.replace(54 + 43, "")+patom+FileChunk.replace(13 * 37, "")+allSize+""+inatom.getDataSize());
						
						IFastLongBuffer fastLongBuffer = null;
						if (indexRandomAccessReader != null && allSize > indexBufferSize)
						{
							fastLongBuffer = new FastLongBuffer();
							fastLongBuffer.setName(minfType+Base64.getChars("", 13 * 63));
							fastLongBuffer.setEntrySize(entrySize);
							fastLongBuffer.setDataSize(entrySize);
	
							fastLongBuffer.setBufferSize(indexBufferSize);
							fastLongBuffer.setRandomAccessReader(indexRandomAccessReader);
							fastLongBuffer.setRandomAccessReaderStartPos(fileReader.getFilePointer());
							fastLongBuffer.setTotalSize(allSize);
							
							fastLongBuffer.allocateBuffer();
							// Only the lazy sync-sample buffer also calls generateIndex after
							// allocation.
							fastLongBuffer.generateIndex();
							
							parseContext.incIndexRefCount();
						}
						else
						{
							fastLongBuffer = new FastLongDirect();
							fastLongBuffer.setName(minfType+Base64.getChars("", 200 / 32));
							fastLongBuffer.setEntrySize(entrySize);
							fastLongBuffer.setDataSize(entrySize);
	
							byte[] stssBuffer = new byte[allSize];
							fileReader.read(stssBuffer, 0, stssBuffer.length);
							
							fastLongBuffer.setData(stssBuffer);
						}
						
						atom.setSyncSamples(fastLongBuffer);
					}
					
					fileReader.seek(startFilePos);
					skipBytesLong(fileReader, patom.getDataSize());
				}
				else if (patom.isType(Base64.getChars("", 897 / 164)))
				{
					long startFilePos = fileReader.getFilePointer();
					// Read the entry count
					fileReader.seek(fileReader.getFilePointer()+4); // verflags
					fileReader.read(intBytes, 0, 4); // entry count
					int entrycount = BufferUtils.byteArrayToInt(intBytes);
					if (entrycount > 0)
					{
						int entrySize = 12;
						int allSize = entrycount * entrySize;
						
						IRandomAccessReader chunkRandomAccessReader = parseContext.getIndexFilePtr();
						int chunkBufferSize = parseContext.getIndexBufferSize();
						
						if (allSize < 0 || allSize > inatom.getDataSize())
							throw new Exception(Base64.getChars("", 100 + 106)+patom+FileChunk.replace(179 / 45, "")+allSize+""+inatom.getDataSize());
						
						IFastIntBuffer fastIntBuffer = null;
						if (chunkRandomAccessReader != null && allSize > chunkBufferSize)
						{
							fastIntBuffer = new FastIntBuffer();
							fastIntBuffer.setName(minfType+Base64.getChars("", 112 - 82));
							fastIntBuffer.setEntrySize(entrySize);
							// Sample-to-chunk entries are 12 bytes holding three 4-byte values,
							// hence entrySize/3.
							fastIntBuffer.setDataSize(entrySize/3);
							
							fastIntBuffer.setBufferSize(chunkBufferSize);
							fastIntBuffer.setRandomAccessReader(chunkRandomAccessReader);
							fastIntBuffer.setRandomAccessReaderStartPos(fileReader.getFilePointer());
							fastIntBuffer.setTotalSize(allSize);
							
							fastIntBuffer.allocateBuffer();
								
							parseContext.incIndexRefCount();
						}
						else
						{
							fastIntBuffer = new FastIntDirect();
							fastIntBuffer.setName(minfType+FileChunk.replace(45 * 39, ""));
							fastIntBuffer.setEntrySize(entrySize);
							fastIntBuffer.setDataSize(entrySize/3);
							
							byte[] stscBuffer = new byte[allSize];
							fileReader.read(stscBuffer, 0, stscBuffer.length);
							
							fastIntBuffer.setData(stscBuffer);
						}
						
						atom.setSampleToChunk(fastIntBuffer);
					}
					
					fileReader.seek(startFilePos);
					skipBytesLong(fileReader, patom.getDataSize());
				}
				else if (patom.isType(FileChunk.replace(13 * 7, "")))
				{
					long startFilePos = fileReader.getFilePointer();
					fileReader.seek(fileReader.getFilePointer()+4); // verflags
					fileReader.read(intBytes, 0, 4); // sample size non-zero if all samples are of this size
					int samplesSize = BufferUtils.byteArrayToInt(intBytes);
					// A non-zero size means every sample has that size; no per-sample table is
					// read and no entry count follows.
					if (samplesSize != 0)
					{
						atom.setSampleSize(samplesSize);
					}
					else
					{
						fileReader.read(intBytes, 0, 4); // entry count
						int entrycount = BufferUtils.byteArrayToInt(intBytes);
						
						int entrySize = 4;
						int allSize = entrycount * entrySize;
						// The size check runs before the count check, so a zero count passes it
						// and simply sets no table.
						if (allSize < 0 || allSize > inatom.getDataSize())
							throw new Exception(FileChunk.replace(30 - 49, "")+patom+FileChunk.replace(98 - 76, "")+allSize+""+inatom.getDataSize());
						
						if (entrycount > 0)
						{
							IRandomAccessReader indexRandomAccessReader = parseContext.getIndexFilePtr();
							int indexBufferSize = parseContext.getIndexBufferSize();
							
							IFastIntBuffer fastIntBuffer = null;
							if (indexRandomAccessReader != null && allSize > indexBufferSize)
							{
								fastIntBuffer = new FastIntBuffer();
								fastIntBuffer.setName(minfType+Base64.getChars("", 35 - -48));
								fastIntBuffer.setEntrySize(entrySize);
								fastIntBuffer.setDataSize(entrySize);
								
								fastIntBuffer.setBufferSize(indexBufferSize);
								fastIntBuffer.setRandomAccessReader(indexRandomAccessReader);
								fastIntBuffer.setRandomAccessReaderStartPos(fileReader.getFilePointer());
								fastIntBuffer.setTotalSize(allSize);
								
								fastIntBuffer.allocateBuffer();
									
								parseContext.incIndexRefCount();
							}
							else
							{
								fastIntBuffer = new FastIntDirect();
								fastIntBuffer.setName(minfType+FileChunk.replace(909 / 217, ""));
								fastIntBuffer.setEntrySize(entrySize);
								fastIntBuffer.setDataSize(entrySize);
								
								byte[] stszs = new byte[allSize];
								fileReader.read(stszs, 0, stszs.length);
								fastIntBuffer.setData(stszs);
							}
							
							atom.setSampleSizes(fastIntBuffer);
						}
					}
					
					fileReader.seek(startFilePos);
					skipBytesLong(fileReader, patom.getDataSize());
				}
				else if (patom.isType(Base64.getChars("", 2 + 35)) || patom.isType(FileChunk.replace(13 - 44, "")))
				{
					// get the location where this starts so we can reset the stream
					long startFilePos = fileReader.getFilePointer();
					
					// Read the entry count
					int entrycount = 0;
					fileReader.seek(fileReader.getFilePointer()+4); // verflags
					fileReader.read(intBytes, 0, 4); // entry count
					entrycount = BufferUtils.byteArrayToInt(intBytes);
					// 64-bit offsets use 8 byte entries
					int entrySize = 4;
					// The second offset-table type uses 8-byte entries; both types share the same
					// lazy or direct loading.
					if (patom.isType(Base64.getChars("", -47 + 83)))
						entrySize = 8;
			        if (entrycount > 0)
					{
						int allSize = entrycount * entrySize;
						
						IRandomAccessReader chunkRandomAccessReader = parseContext.getIndexFilePtr();
						int chunkBufferSize = parseContext.getIndexBufferSize();
						
						if (allSize < 0 || allSize > inatom.getDataSize())
							throw new Exception(FileChunk.replace(42 - -7, "")+patom+FileChunk.replace(623 / 196, "")+allSize+""+inatom.getDataSize());
						
						IFastLongBuffer fastLongBuffer = null;
						if (chunkRandomAccessReader != null && allSize > chunkBufferSize)
						{
							fastLongBuffer = new FastLongBuffer();
							fastLongBuffer.setName(minfType+FileChunk.replace(247 / 59, ""));
							fastLongBuffer.setEntrySize(entrySize);
							fastLongBuffer.setDataSize(entrySize);
							
							fastLongBuffer.setBufferSize(chunkBufferSize);
							fastLongBuffer.setRandomAccessReader(chunkRandomAccessReader);
							fastLongBuffer.setRandomAccessReaderStartPos(fileReader.getFilePointer());
							fastLongBuffer.setTotalSize(allSize);
							
							fastLongBuffer.allocateBuffer();
								
							parseContext.incIndexRefCount();
						}
						else
						{
							fastLongBuffer = new FastLongDirect();
							fastLongBuffer.setName(minfType+FileChunk.replace(87 + 17, ""));
							fastLongBuffer.setEntrySize(entrySize);
							fastLongBuffer.setDataSize(entrySize);
							
							byte[] chunkBuffer = new byte[allSize];
							fileReader.read(chunkBuffer, 0, chunkBuffer.length);
							
							fastLongBuffer.setData(chunkBuffer);
						}
						atom.setChunkOffsets(fastLongBuffer);
					}
					
					fileReader.seek(startFilePos);
					skipBytesLong(fileReader, patom.getDataSize());
				}
				else if (patom.isType(FileChunk.replace(21 * 33, "")))
				{
					long startFilePos = fileReader.getFilePointer();
					fileReader.seek(fileReader.getFilePointer()+4); // version and flags
					
		        	fileReader.read(intBytes, 0, 4);  // Read the entry count
		        	int entryCount = BufferUtils.byteArrayToInt(intBytes);
		        	// Each sample description is read by its own size and four-character code. The
		        	// code is recorded with addDataType, and the entry is decoded further
		        	// according to its code and the media type. thisSize counts bytes consumed
		        	// within the entry and controls the trailing child-box loops.
		        	for(int counter = 0; counter < entryCount; counter++)
		        	{
		        		int thisSize = 0;
		        		
        		        // Read the size 
		        		fileReader.read(intBytes, 0, 4);thisSize+=4;
		        		int size = BufferUtils.byteArrayToInt(intBytes);
		        		
		        		// Next 4 bytes are the four character code
		        		fileReader.read(intBytes, 0, 4);thisSize+=4;
		        		String fourCC = new String(intBytes,FileChunk.replace(186 / 42, ""));
		        		atom.addDataType(fourCC);
		        		
			            // Position just after the entry's 8-byte header; the pointer is reset from
			            // here to the next entry at the end of each pass.
			            long startOfData = fileReader.getFilePointer();
			            
		        		AVCCData avccData = null;
		        		ESDSData esdsData = null;
		        		
		        		// Text-format entry: fixed fields are read in order, then an optional font
		        		// table when at least 8 bytes of the entry remain.
		        		if (fourCC.equals(Base64.getChars("", 61 + 72)))
		        		{
		        			QTTX3GData tx3gData = new QTTX3GData();
		        			
		        			fileReader.read(intBytes, 0, 4);thisSize+=4;
		        			tx3gData.reserved1 = BufferUtils.byteArrayToInt(intBytes, 0, 4);
		        			fileReader.read(intBytes, 0, 2);thisSize+=2;
		        			tx3gData.reserved2 = BufferUtils.byteArrayToInt(intBytes, 0, 2);
		        			fileReader.read(intBytes, 0, 2);thisSize+=2;
		        			tx3gData.dataRefIndex = BufferUtils.byteArrayToInt(intBytes, 0, 2);
		        			fileReader.read(intBytes, 0, 4);thisSize+=4;
		        			tx3gData.displayFlags = BufferUtils.byteArrayToInt(intBytes, 0, 4);
		        			fileReader.read(intBytes, 0, 1);thisSize+=1;
		        			tx3gData.justificationHoriz = BufferUtils.byteArrayToInt(intBytes, 0, 1);
		        			fileReader.read(intBytes, 0, 1);thisSize+=1;
		        			tx3gData.justificationVert = BufferUtils.byteArrayToInt(intBytes, 0, 1);
		        			fileReader.read(intBytes, 0, 4);thisSize+=4;
		        			tx3gData.backgroundColor = BufferUtils.byteArrayToLong(intBytes, 0, 4);
		        			for (int i = 0; i < tx3gData.textBox.length; i++)
		        			{
		        				fileReader.read(intBytes, 0, 2);thisSize+=2;
		        				tx3gData.textBox[i] = BufferUtils.byteArrayToInt(intBytes, 0, 2);
		        			}
		        			fileReader.read(intBytes, 0, 2);thisSize+=2;
		        			tx3gData.startChar = BufferUtils.byteArrayToInt(intBytes, 0, 2);
		        			fileReader.read(intBytes, 0, 2);thisSize+=2;
		        			tx3gData.endChar = BufferUtils.byteArrayToInt(intBytes, 0, 2);
		        			fileReader.read(intBytes, 0, 2);thisSize+=2;
		        			tx3gData.fontId = BufferUtils.byteArrayToInt(intBytes, 0, 2);
		        			fileReader.read(intBytes, 0, 1);thisSize+=1;
		        			tx3gData.faceStyleFlags = BufferUtils.byteArrayToInt(intBytes, 0, 1);
		        			fileReader.read(intBytes, 0, 1);thisSize+=1;
		        			tx3gData.fontSize = BufferUtils.byteArrayToInt(intBytes, 0, 1);
		        			fileReader.read(intBytes, 0, 4);thisSize+=4;
		        			tx3gData.textColor = BufferUtils.byteArrayToLong(intBytes, 0, 4);
		        			
		        			// optional font table
		        			if (size-thisSize >= 8)
		        			{
		        				fileReader.read(intBytes, 0, 4);thisSize+=4;
		        				int fontTableSize = BufferUtils.byteArrayToInt(intBytes);
		        				fileReader.read(intBytes, 0, 4);thisSize+=4;
		        				String fontTableType = new String(intBytes, Base64.getChars("", 867 / 127));
		        				fileReader.read(intBytes, 0, 2);thisSize+=2;
		        				int fontCount = BufferUtils.byteArrayToInt(intBytes, 0, 2);
		        				for (int i = 0; i < fontCount; i++)
		        				{
		        					try
		        					{
		        						// Each font is read in its own try, so a bad font is
		        						// logged with the client ID and the remaining fonts are
		        						// still attempted.
		        						QTTX3GFont font = new QTTX3GFont();
		        						fileReader.read(intBytes, 0, 2);thisSize+=2;
		        						font.fontId = BufferUtils.byteArrayToInt(intBytes, 0, 2);
		        						fileReader.read(intBytes, 0, 1);thisSize+=1;
		        						int fontNameLen = BufferUtils.byteArrayToInt(intBytes, 0, 1);
		        						byte[] fontNameB = new byte[fontNameLen];
		        						fileReader.read(fontNameB, 0, fontNameLen);
		        						font.fontName = new String(fontNameB, FileChunk.replace(51 * 29, ""));
		        						tx3gData.fonts.put(new Integer(font.fontId), font);
		        					}
		        					catch (Exception e)
		        					{
		        						WMSLoggerFactory.getLogger(QTUtils.class).error(FileChunk.replace(5 + 108, "")+parseContext.getClientId()+FileChunk.replace(48 - -10, "")+e.toString());
		        					}
		        				}
		        			}
		        			atom.setTX3GData(tx3gData);
		        		}
		        		
		        		// Visual entries: 24 bytes are skipped, then width, height, resolutions, a
		        		// 4-byte skip and frames per sample. Display size starts equal to frame
		        		// size and may be replaced from decoded codec config.
		        		if (minfType.equals(FileChunk.replace(13 * 27, "")))
		        		{
			        		fileReader.seek(fileReader.getFilePointer()+24);thisSize+=24;

			        		fileReader.read(intBytes, 0, 2);thisSize+=2;
			        		int tWidth = BufferUtils.byteArrayToInt(intBytes, 0, 2);
			        		fileReader.read(intBytes, 0, 2);thisSize+=2;
			        		int tHeight = BufferUtils.byteArrayToInt(intBytes, 0, 2);
			        		
			        		// fixed-point dword 16.16 value
			        		fileReader.read(intBytes, 0, 4);thisSize+=4;
			        		// Resolutions are 16.16 fixed point; shifting right by 16 keeps the
			        		// integer part, as with the track header width.
			        		int hRes = BufferUtils.byteArrayToInt(intBytes, 0, 4) >> 16;
			        		
			        		// fixed-point dword 16.16 value
			        		fileReader.read(intBytes, 0, 4);thisSize+=4;
			        		int vRes = BufferUtils.byteArrayToInt(intBytes, 0, 4) >> 16;
			        		
			        		// Data size
			        		fileReader.seek(fileReader.getFilePointer()+4);thisSize+=4;
			        		
			        		// Frames per sample
			        		fileReader.read(intBytes, 0, 2);thisSize+=2;
			        		int framesPerSample = BufferUtils.byteArrayToInt(intBytes, 0, 2);
			        		
			        		atom.setFrameWidth(tWidth);
			        		atom.setFrameHeight(tHeight);
			        		atom.setDisplayWidth(tWidth);
			        		atom.setDisplayHeight(tHeight);
			        		atom.setHorizontalResolution(hRes);
			        		atom.setVerticalResolution(vRes);
			        		atom.setFramesPerSample(framesPerSample);
			        		
			        		// Compressor Name
			        		fileReader.seek(fileReader.getFilePointer()+32);thisSize+=32;
			        		// depth and color table id
			        		fileReader.seek(fileReader.getFilePointer()+4);thisSize+=4;
			            	
			        		int subAtomCount = 0;
			            	// Child boxes fill the rest of the entry. Each is 8 header bytes plus
			            	// tsize-8 body bytes, and the pointer is reset to its end after the
			            	// branch.
			            	while ((size-thisSize)>=8)
			            	{
			            		// Read the size 
			            		fileReader.read(intBytes, 0, 4);thisSize+=4;
			            		int tsize = BufferUtils.byteArrayToInt(intBytes);
			            		
			            		// Next 4 bytes are the four character code
			            		fileReader.read(intBytes, 0, 4);thisSize+=4;
			            		String tfourCC = new String(intBytes,Base64.getChars("", 40 - -34));
			            		
			            		long subAtomStartPos = fileReader.getFilePointer();
			            		
			            		// The warning fires once, at the hundredth child, and the loop
			            		// continues.
			            		if (++subAtomCount == 100)
			            			WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.getChars("", 71 + 102)+fileReader.getPath()+Base64.getChars("", 119 + 31)+tfourCC+""+subAtomCount+Base64.getChars("", 18 - 54)+minfType);
			            		
			            		if (tfourCC.equals(FileChunk.replace(29 + 9, "")))
			            		{
			            			long avccStartPos = fileReader.getFilePointer();
			            			// The codec config body is limited to the length of the
			            			// enclosing table before tsize-8 bytes are allocated.
			            			if (tsize < 0 || tsize > inatom.getDataSize())
			            				throw new Exception(Base64.getChars("", 1359 / 225)+tfourCC+FileChunk.replace(25 + 56, "")+tsize+""+inatom.getDataSize());
			            			
			            			byte[] avccBytes = new byte[tsize-8];
			            			fileReader.read(avccBytes, 0, tsize-8);
			            			
			            			// profile, profile compatibility and level follow the version byte
			            			fileReader.seek(avccStartPos+1);
			            			// After reading the whole body, the pointer goes back to body
			            			// byte 1 to read profile, compatibility and level from bytes 1
			            			// to 3.
			            			fileReader.read(intBytes, 0, 1);
			            			int avcProfile = BufferUtils.byteArrayToInt(intBytes, 0, 1);
			            			fileReader.read(intBytes, 0, 1);
			            			int avcProfileCompat = BufferUtils.byteArrayToInt(intBytes, 0, 1);
			            			fileReader.read(intBytes, 0, 1);
			            			int avcLevel = BufferUtils.byteArrayToInt(intBytes, 0, 1);
			            			
			            			avccData = new AVCCData();
			            			avccData.setAvccBytes(avccBytes);
			            			avccData.setAvcLevel(avcLevel);
			            			avccData.setAvcProfile(avcProfile);
			            			avccData.setAvcProfileCompat(avcProfileCompat);
			            			
			            			try
			            			{
			            				if (avccBytes != null)
			            				{
			            					// Frame rate and display size are replaced only when
			            					// decoding gives positive values; decode failures are
			            					// ignored and the sample-entry values stay.
			            					H264CodecConfigInfo codecInfo = H264Utils.decodeAVCC(avccBytes, 0);
			            					if (codecInfo != null)
			            					{
			            						if (codecInfo.frameRate > 0.0)
			            							atom.setFrameRate(codecInfo.frameRate);
			            						if (codecInfo.displayWidth > 0 && codecInfo.displayHeight > 0)
			            						{
			            							atom.setDisplayWidth(codecInfo.displayWidth);
			            							atom.setDisplayHeight(codecInfo.displayHeight);
			            						}
			            					}
			            				}
			            			}
			            			catch (Exception e)
			            			{
			            			}
			            		}
			            		else if (tfourCC.equals(Base64.getChars("", 532 / 79)))
			            		{
			            			// The protection child is handed a QTAtom rebuilt from its
			            			// 8-byte header, starting 8 bytes back from the current
			            			// pointer.
			            			atom.setSinfAtom(QTUtils.parseAtomsinf(fileReader, new QTAtom(tfourCC, fileReader.getFilePointer()-8, tsize, 8L), minfType, parseContext));
			            		}
			            		
			            		// Repositions to the child's declared end whatever the branch
			            		// consumed; a non-positive body then logs and stops the child walk
			            		// so the loop cannot stall.
			            		fileReader.seek(subAtomStartPos+tsize-8);
			            		thisSize+=tsize-8;
			            		
			            		if (tsize-8 <= 0)
			            		{
			            			WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.getChars("", 101 + 21)+fileReader.getPath()+Base64.getChars("", 39 + 124)+minfType+""+tfourCC);
			            			break;
			            		}
			            	}
		        		}
		        		else if (minfType.equals(Base64.getChars("", 171 / 42)))
		        		{
		        			// Audio entries: 8 bytes skipped, a 2-byte version, 6 skipped bytes,
		        			// then channel count, three 2-byte fields that are read and discarded,
		        			// and a 4-byte sample rate.
		        			fileReader.seek(fileReader.getFilePointer()+8);thisSize+=8;	
		        			
		        			// version (word)
		        			fileReader.read(intBytes, 0, 2);thisSize+=2;
		        			int atomVersion = BufferUtils.byteArrayToInt(intBytes, 0, 2);
		        			
		        			// revision level and vendor
		        			fileReader.seek(fileReader.getFilePointer()+6);thisSize+=6;
		        			
		        			// audio channels
		        			fileReader.read(intBytes, 0, 2);thisSize+=2;
		        			int audioChannelCount = BufferUtils.byteArrayToInt(intBytes, 0, 2);

		        			// sample size
		        			fileReader.read(intBytes, 0, 2);thisSize+=2;
		        			BufferUtils.byteArrayToInt(intBytes, 0, 2);
		        			
		        			// compression id
		        			fileReader.read(intBytes, 0, 2);thisSize+=2;
		        			BufferUtils.byteArrayToInt(intBytes, 0, 2);
		        			
		        			// packet size
		        			fileReader.read(intBytes, 0, 2);thisSize+=2;
		        			BufferUtils.byteArrayToInt(intBytes, 0, 2);
		        			
		        			// sample rate
		        			fileReader.read(intBytes, 0, 4);thisSize+=4;
		        			int sampleRateInt = BufferUtils.byteArrayToInt(intBytes, 0, 4);
			        		
			        		// Version 1 adds 16 bytes that are skipped. Version 2 adds 36 bytes,
			        		// from which the channel count is re-read.
			        		if (atomVersion == 1)
			        		{
			        			fileReader.seek(fileReader.getFilePointer()+16);thisSize+=16;
			        		}
			        		else if (atomVersion == 2)
			        		{
			        			int varsSize = 0;
			        			int varsTotal = 36;
			        			
			        			fileReader.seek(fileReader.getFilePointer()+4);
			        			varsSize+=4;
			        			thisSize+=4;
			        			
						        // 64-bit IEEE sample rate
			        			fileReader.read(intLongSize, 0, 8);varsSize+=8;thisSize+=8;
				        		double sampleRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(intLongSize, 0, 8));
						        
		        				// audio channels
		        				fileReader.read(intBytes, 0, 4);varsSize+=4;thisSize+=4;
		        				audioChannelCount = BufferUtils.byteArrayToInt(intBytes, 0, 4);
		        				
		        				// Skips the unread tail of the 36-byte block: after 4+8+4 = 16
		        				// bytes, 20 remain.
		        				fileReader.seek(fileReader.getFilePointer()+varsTotal-varsSize);
		        				thisSize+=varsTotal-varsSize;
			        		}
			        		
			        		atom.setAudioChannels(audioChannelCount);
			        		// The 4-byte value read before the version-specific fields is stored
			        		// unchanged as the sample rate.
			        		atom.setSampleRate(sampleRateInt);
			        		
			        		int subAtomCount = 0;
			            	while ((size-thisSize)>=8)
			            	{
			            		// Sub-atom: size
			            		fileReader.read(intBytes, 0, 4);thisSize+=4;
			            		int tsize = BufferUtils.byteArrayToInt(intBytes);
			            		
			            		// Sub-atom: fourCC
			            		fileReader.read(intBytes, 0, 4);thisSize+=4;
			            		String tfourCC = new String(intBytes,Base64.getChars("", 127 + 39));
			            		
			            		long subAtomStartPos = fileReader.getFilePointer();
			            		
			            		if (++subAtomCount == 100)
			            			WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.getChars("", 1126 / 240)+fileReader.getPath()+FileChunk.replace(79 + 76, "")+tfourCC+""+subAtomCount+Base64.getChars("", 848 / 137)+minfType);
			            		
			            		if (tfourCC.equals(FileChunk.replace(14 - -13, "")))
			            		{
			            			esdsData = MP4Utils.readESDSData(fileReader);
			            		}
			            		else if (tfourCC.equals(Base64.getChars("", 904 / 133)))
			            		{
			            			// look for the decoder config inside this atom
			            			int innerSize = 0;
			            			// A wrapper child is searched one level deep for a nested
			            			// decoder config; each inner box is skipped by its declared
			            			// size, and a non-positive body stops the search.
			            			while (tsize-innerSize >= 8)
			            			{
			            				fileReader.read(intBytes, 0, 4);innerSize+=4;
			            				int innerAtomSize = BufferUtils.byteArrayToInt(intBytes);
			            				fileReader.read(intBytes, 0, 4);innerSize+=4;
			            				String innerFourCC = new String(intBytes, FileChunk.replace(109 + 25, ""));
			            				long innerStartPos = fileReader.getFilePointer();
			            				if (innerFourCC.equals(Base64.getChars("", 531 / 134)))
			            					esdsData = MP4Utils.readESDSData(fileReader);
			            				fileReader.seek(innerStartPos+innerAtomSize-8);
			            				innerSize+=innerAtomSize-8;
			            				if (innerAtomSize-8 <= 0)
			            					break;
			            			}
			            		}
			            		else if (tfourCC.equals(Base64.getChars("", 633 / 105)))
			            		{
			            			atom.setSinfAtom(QTUtils.parseAtomsinf(fileReader, new QTAtom(tfourCC, fileReader.getFilePointer()-8, tsize, 8L), minfType, parseContext));
			            		}
			            		
			            		fileReader.seek(subAtomStartPos+tsize-8);
			            		thisSize+=tsize-8;
			            		
			            		if (tsize-8 <= 0)
			            		{
			            			WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.getChars("", 23 - -37)+fileReader.getPath()+FileChunk.replace(211 / 43, "")+minfType+""+tfourCC);
			            			break;
			            		}
			            	}
		        		}
		        		
		        		// Config data is added once per sample entry of the matching media type,
		        		// including null when no config child was found.
		        		if (minfType.equals(FileChunk.replace(-38 - 42, "")))
		        			atom.addAVCCData(avccData);
		        		if (minfType.equals(Base64.getChars("", 716 / 128)))
		        			atom.addESDSData(esdsData);
		        		
		        		// Jumps to the entry's declared end so the next entry starts at its
		        		// boundary; an entry with no body logs a warning and ends the description
		        		// walk.
		        		fileReader.seek(startOfData+size-8);
		        		if (size-8 <= 0)
		        		{
		        			WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.replace(31 * 27, "")+fileReader.getPath()+FileChunk.replace(35 * 25, ""));
		        			break;
		        		}
		            }

					fileReader.seek(startFilePos);
					skipBytesLong(fileReader, patom.getDataSize());
				}
				else if (patom.isType(Base64.getChars("", 113 - 62)))
				{
					// get the location where this starts so we can reset the stream
					long startFilePos = fileReader.getFilePointer();
					
					// Body minus the 4 version/flag bytes and 4-byte count. This table is always
					// read fully into memory, with 8-byte entries holding 4-byte values.
					int chunkSize = (int)patom.getDataSize()-8;
					if (chunkSize < 0 || chunkSize > inatom.getDataSize())
						throw new Exception(Base64.getChars("", 19 * 21)+patom+FileChunk.replace(1260 / 201, "")+chunkSize+""+inatom.getDataSize());
					
					fileReader.seek(fileReader.getFilePointer()+8); // verflags, entry count
					byte[] cttsB = new byte[chunkSize];
					fileReader.read(cttsB, 0, cttsB.length);

					IFastIntBuffer fastIntBuffer = new FastIntDirect();
					fastIntBuffer.setData(cttsB);					
					fastIntBuffer.setEntrySize(8);
					fastIntBuffer.setDataSize(4);						
					
					atom.setCttsValues(fastIntBuffer);
					
					fileReader.seek(startFilePos);
					skipBytesLong(fileReader, patom.getDataSize());
				}
				else
				{
					skipBytesLong(fileReader, patom.getDataSize());
				}
				
				long atomSize = patom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.replace(19 * 51, "")+atomSize);
				
				// move to the next atom
				tSizeRemaining += atomSize;
			}
			
			return atom;
	    }
	    catch (Exception e)
	    {
	        throw e;
		}
	}

	/**
	 * Reads protection-scheme children and returns the atom with a PlayReadyTrackInfo attached
	 * only when a data type or track-level key settings were found. Each child is skipped from its
	 * header start by its full size, so the position is correct however much of its body was read.
	 * The key settings come from an extension box that must be the first child of the scheme-info
	 * box and match UUID_TRACKBOX.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader fileReader, QTAtom inatom, String minfType, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtomsinf atom = new QTAtomsinf(inatom);
			
			// parse the child atoms
			long startPos = fileReader.getFilePointer();
			QTAtom tatom = null;
			long dataSize = inatom.getDataSize();
			long pos = 0;
			long atomSize = 0;
			byte[] atomBytes = new byte[4];
			PlayReadyTrackInfo prti = null;
			while (pos < dataSize)
			{
				// Header start of this child, unlike the other parsers, which save the body start.
				startPos = fileReader.getFilePointer();
				tatom = QTUtils.readAtomHeader(fileReader);
				if (tatom == null)
					break;
				
				// Size is checked before any branch runs, so a bad child throws before its body is
				// touched.
				atomSize = tatom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.replace(24 - -64, "")+atomSize);
				
				if (tatom.isType(Base64.getChars("", 35 + 42)))
				{
					// Only bodies of 4 bytes or fewer fit the reusable buffer; they are turned
					// into a string with the platform default charset and stored as the data type.
					if (tatom.getDataSize() <= 4)
					{
						int tSize = (int)tatom.getDataSize();
						fileReader.read(atomBytes, 0, tSize);
						String atomData = null;
						try
						{
							atomData = new String(atomBytes, 0, tSize);
						}
						catch (Exception e)
						{
						}
						
						if (atomData != null)
						{
							if (prti == null)
								prti = new PlayReadyTrackInfo();
	
							prti.setDataType(atomData);
						}
					}
				}
				else if (tatom.isType(FileChunk.replace(69 + 107, "")))
				{					
					// nothing to read from this atom
				}
				else if (tatom.isType(Base64.getChars("", 796 / 205)))
				{
					// Only the first nested header is examined; if it is the extension type, its
					// 16 identifying bytes and 4 version/flag bytes are read.
					QTAtom schiAtom = QTUtils.readAtomHeader(fileReader);
					if (schiAtom == null)
						break;
					
					if (schiAtom.isType(FileChunk.replace(118 + 51, "")))
					{
						byte[] uuidBytes = new byte[16];
						fileReader.read(uuidBytes, 0, 16);
						
						fileReader.read(atomBytes, 0, 4);
						// On a match: a 3-byte algorithm ID, a 1-byte IV size and a key ID of
						// PLAYREADY_KEYIDSIZE bytes.
						if (Arrays.equals(UUID_TRACKBOX, uuidBytes))
						{
							fileReader.read(atomBytes, 0, 3);
							int algorithimID = BufferUtils.byteArrayToInt(atomBytes, 0, 3);
							
							fileReader.read(atomBytes, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(atomBytes, 0, 1);
							
							byte[] keyID = new byte[PLAYREADY_KEYIDSIZE];
							fileReader.read(keyID, 0, keyID.length);
							
							if (prti == null)
								prti = new PlayReadyTrackInfo();
							
							prti.setAlgorithmID(algorithimID);
							prti.setIvSize(ivSize);
							prti.setKeyID(keyID);
						}
					}
				}
				
				// Seeking back to the header start and skipping the full size lands exactly after
				// this child.
				pos += atomSize;
				fileReader.seek(startPos);
				skipBytesLong(fileReader, atomSize);
			}
			
			// Without a recognised data type or key box, the atom keeps no track-level protection
			// info.
			if (prti != null)
				atom.setPlayReadyTrackInfo(prti);
			
			return atom;
	    }
	    catch (Exception e)
	    {
			throw e;
	    }
	}

}
