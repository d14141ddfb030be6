/*
 * Holds what the reader collects about one track's sample table: its sample-entry data types and
 * the audio, video and data format flags derived from them, the codec configuration records for
 * each sample description, the sample-table buffers and the media properties set by the parser.
 * addDataType and setSinfAtom are the only methods that turn the format flags on, and none clears
 * them. When a protection atom supplies a recognised audio or video type, setSinfAtom replaces the
 * recorded data types with that single type. The AVCC and ESDS lookups fall back to lower
 * sample-description indices when the requested one is missing.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TEXT = 2;

	public static final int TIMETOSAMPLE_COUNT = 0;
	public static final int TIMETOSAMPLE_DURATION = 1;
	
	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;

	public static final int CTTS_COUNT = 0;
	public static final int CTTS_DURATION = 1;

	/**
	 * Kept in the order added, with duplicates; setSinfAtom may shrink it to one entry.
	 */
	List<String> dataTypes = new ArrayList<String>();
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int framesPerSample = 0;
	int audioChannels = 0;
	int sampleRate = 0;
	
	double frameRate = 0;
	
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
	
	QTAtomsinf sinfAtom = null;
	
	/**
	 * Defaults to 2 until setAacAOT is called.
	 */
	int aacAOT = 2;

	/**
	 * These flags are only ever set to true, by addDataType or setSinfAtom, and stay true
	 * afterwards.
	 */
	boolean validVideoFormat = false;	
	boolean validAudioFormat = false;
	boolean validDataFormat = false;
	
	IFastIntBuffer timeToSample = null;

	IFastLongBuffer syncSamples = null;
	
	IFastIntBuffer sampleSizes = null;
	
	IFastLongBuffer chunkOffsets = null;
	
	IFastIntBuffer sampleToChunk = null;
	
	IFastIntBuffer cttsValues = null;
	
	long sampleSize = 0;
	
	/**
	 * Stays DATATRACKTYPE_UNKNOWN unless a type passes isDataFormat and also matches the AMF or
	 * text check; a later matching call overwrites it.
	 */
	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	
	QTTX3GData tx3gData = null;

	public QTAtomstbl(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomstbl(QTAtom atom)
	{
		super(atom.getType(), atom.getOffset(), atom.getSize(), atom.getHeaderSize());
	}
	
	private final boolean isAudioDataType(String dataType)
	{
		// Lowercases the input and checks for either of two fixed substrings, so the match is
		// case-insensitive and may hit anywhere in the string; a null input throws
		// NullPointerException.
		return dataType.toLowerCase().indexOf(Base64.getChars("iu5", 306/76)) >= 0 || dataType.toLowerCase().indexOf(Base64.getChars("b`%s", 39*57)) >= 0; 
	}

	private final boolean isVideoDataType(String dataType)
	{
		return dataType.toLowerCase().indexOf(FileChunk.replace(1286/192, "gqk8")) >= 0;
	}

	private final boolean isDataFormat(String dataType)
	{
		// A type counts as a data format if it contains any one of three fixed substrings.
		return dataType.toLowerCase().indexOf(FileChunk.replace(86+38, "=08o")) >= 0 || dataType.toLowerCase().indexOf(FileChunk.replace(243/43, "dka;")) >= 0 || dataType.toLowerCase().indexOf(FileChunk.replace(94-78, "di!t")) >= 0; 
	}

	private final boolean isAmfDataType(String dataType)
	{
		return dataType.toLowerCase().indexOf(FileChunk.replace(23*15, "87=l")) >= 0 || dataType.toLowerCase().indexOf(FileChunk.replace(18+82, "%( t")) >= 0; 
	}

	
	private final boolean isTextDataType(String dataType)
	{
		return dataType.toLowerCase().indexOf(Base64.getChars("1>t/", -34 - -7)) >= 0; 
	}

	/**
	 * Every type is recorded even when no check matches. The audio and video checks are
	 * independent, so one string could set both flags.
	 */
	public void addDataType(String dataType)
	{
		if (isAudioDataType(dataType))
			validAudioFormat = true;
		if (isVideoDataType(dataType))
			validVideoFormat = true;

		if (isDataFormat(dataType))
		{
			validDataFormat = true;
			// AMF is tested before text, so a type matching both checks is classified as AMF.
			if (isAmfDataType(dataType))
				dataTrackType = DATATRACKTYPE_AMF;
			else if (isTextDataType(dataType))
				dataTrackType = DATATRACKTYPE_TEXT;
		}
		
		dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}	
	
	/**
	 * Exact, case-sensitive list membership, unlike the substring checks used by addDataType.
	 */
	public boolean containsDataType(String dataType)
	{
		return dataTypes.contains(dataType);
	}	
	
	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample()
	{
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}
	
	public int getAacAOT()
	{
		return aacAOT;
	}

	public void setAacAOT(int aacAOT)
	{
		this.aacAOT = aacAOT;
	}
	
	public int getAudioChannels()
	{
		return audioChannels;
	}
	
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	
	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}
	
	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}

	public long getSampleSize()
	{
		return sampleSize;
	}
	
	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}
	
	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}
	
	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}
	
	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}
	
	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

	@Override
	public String toString()
	{
		// Only the first recorded data type appears, or a fixed fallback string when the list is
		// empty.
		return Base64.getChars("dbVlvw;gigo%{", 23*19)+ super.getType() + Base64.getChars("*'golxiy4", 797/117) + super.getOffset() + Base64.getChars("{x*3!9g", 19*13) + super.getSize() + Base64.getChars("#0w`rypA~|mr!", 8 - -7) +frameWidth
				+ FileChunk.replace(725/164, "(%`uidoCidigd+") + frameHeight + FileChunk.replace(267/89, "/$ctfely[i\u007f]n}a~v.") + framesPerSample
				+ FileChunk.replace(57*63, "+(z\u007fixt~j*") + (dataTypes.size() > 0 ? dataTypes.get(0) : FileChunk.replace(176/45, "vjnh")) + "}";
	}

	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}

	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}

	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}

	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}
	
	public void addAVCCData(AVCCData avccData)
	{
		avccDataList.add(avccData);
	}
	
	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}
	
	/**
	 * Walks down from the requested index to 0 and returns the first non-null entry within the
	 * list's bounds. Example: with list [A, null] and index 3, indices 3 and 2 are out of range,
	 * index 1 is null, so A at index 0 is returned. A negative index, or a list of nulls, yields
	 * null.
	 */
	public AVCCData getAVCCData(int sampleDescriptionIndex)
	{
		AVCCData retv = null;
		for(int i=sampleDescriptionIndex; i>=0; i--)
		{
			if (i<avccDataList.size())
			{
				retv = avccDataList.get(i);
				if (retv != null)
					break;
			}
		}
			
		return retv;
	}
	
	public void addESDSData(ESDSData esdsData)
	{
		esdsDataList.add(esdsData);
	}
	
	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}
	
	/**
	 * Same downward fallback as getAVCCData, applied to the ESDS list.
	 */
	public ESDSData getESDSData(int sampleDescriptionIndex)
	{
		ESDSData retv = null;
		for(int i=sampleDescriptionIndex; i>=0; i--)
		{
			if (i<esdsDataList.size())
			{
				retv = esdsDataList.get(i);
				if (retv != null)
					break;
			}
		}
			
		return retv;
	}

	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}

	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}
	
	public long getSampleDescriptionCount()
	{
		// Uses the larger list size because a track may fill only one of the two lists; for
		// example 2 AVCC entries and 0 ESDS entries give 2.
		return Math.max(avccDataList.size(), esdsDataList.size());
	}
	
	/**
	 * Null either when no sinf atom is set or when the atom returns no PlayReady info.
	 */
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo retv = null;
		if (sinfAtom != null)
			retv = sinfAtom.getPlayReadyTrackInfo();
		return retv;
	}
	
	/**
	 * Protection is judged solely by whether track info is available, not by the sinf atom alone.
	 */
	public boolean isPlayReadyProtected()
	{
		return getPlayReadyTrackInfo() != null;
	}
	
	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}

	/**
	 * Passing null stores null but leaves the flags and data types as they were. The dataTrackType
	 * field is never changed here.
	 */
	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		if (sinfAtom != null)
		{
			//surface the protected track's original data type on this track
			PlayReadyTrackInfo playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
			if (playReadyTrackInfo != null)
			{
				boolean validTrackInfo = false;
				String dataType = playReadyTrackInfo.getDataType();
				// Audio is tested first, so only one of the two flags can be set by this call.
				if (isAudioDataType(dataType))
				{
					validAudioFormat = true;
					validTrackInfo = true;
				}
				else if (isVideoDataType(dataType))
				{
					validVideoFormat = true;
					validTrackInfo = true;
				}
				// An unrecognised protected type leaves the existing data types untouched.
				if (validTrackInfo)
				{
					// Clearing first makes the protected type the only entry, so getDataTypes and
					// toString report it instead of the wrapper's sample-entry type.
					dataTypes.clear();
					dataTypes.add(dataType);
				}
			}
		}
	}

	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getDataTrackType()
	{
		return dataTrackType;
	}

	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}

	public void setTX3GData(QTTX3GData tx3gData)
	{
		this.tx3gData = tx3gData;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}
}
