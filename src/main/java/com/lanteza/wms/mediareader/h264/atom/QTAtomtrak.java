/*
 * Models a track atom of an MP4/QuickTime file. It holds the track's media, user-data and
 * track-header child atoms and a list of edit list entries. It classifies the track as video or
 * audio from the media atom's minf type and turns the media language code into a string. It also
 * keeps PlayReady sample-index entries sorted by starting sample number and reads each sample's
 * encryption record (an IV plus an optional subsample table) through a random access reader. It
 * caches the reader position of the next sample, so calls for consecutive samples skip the index
 * lookup and the forward walk.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	/**
	 * Lookup table for getLanguageStr, indexed directly by language codes of 138 or less; slots
	 * holding an empty string give an empty language.
	 */
	static String[] LANGUAGES = { Base64.getChars("", -60 - -27), Base64.getChars("", -29 - -23),
			Base64.getChars("", 1014 / 187), Base64.getChars("", 7 * 13), Base64.getChars("", -53 - 40),
			Base64.getChars("", 33 - 15), FileChunk.replace(815 / 235, ""), FileChunk.replace(59 * 39, ""),
			Base64.getChars("", -49 - 33), Base64.getChars("", 109 + 62), Base64.getChars("", 35 * 63),
			FileChunk.replace(48 - 7, ""), FileChunk.replace(-27 - -12, ""), Base64.getChars("", 57 * 21),
			FileChunk.replace(57 - -58, ""), FileChunk.replace(58 - 15, ""), FileChunk.replace(43 * 61, ""),
			Base64.getChars("", 742 / 216), Base64.getChars("", 77 - 10), Base64.getChars("", -20 - -58),
			FileChunk.replace(3 * 45, ""), Base64.getChars("", 1435 / 232), Base64.getChars("", 19 * 3),
			Base64.getChars("", 1126 / 179), FileChunk.replace(122 + 110, ""),
			FileChunk.replace(-28 - -40, ""), Base64.getChars("", 33 * 63), Base64.getChars("", 43 * 9),
			FileChunk.replace(47 * 63, ""), "", Base64.getChars("", 1103 / 166), "",
			FileChunk.replace(-45 - -33, ""), Base64.getChars("", 115 + 57), "",
			FileChunk.replace(12 + 108, ""), FileChunk.replace(333 / 95, ""), Base64.getChars("", -23 - 7),
			FileChunk.replace(395 / 92, ""), Base64.getChars("", 57 - -53), FileChunk.replace(936 / 252, ""),
			FileChunk.replace(-49 + 100, ""), Base64.getChars("", 63 * 25), Base64.getChars("", 78 + 65),
			FileChunk.replace(41 - 28, ""), Base64.getChars("", 11 * 55), Base64.getChars("", 21 * 3),
			Base64.getChars("", 696 / 157), FileChunk.replace(1004 / 166, ""),
			FileChunk.replace(21 * 33, ""), Base64.getChars("", 12 - -7), Base64.getChars("", 89 + 61),
			Base64.getChars("", 29 + 26), FileChunk.replace(27 - 3, ""), Base64.getChars("", 33 - 17),
			Base64.getChars("", 1037 / 237), FileChunk.replace(43 * 27, ""), Base64.getChars("", 9 * 45),
			"", FileChunk.replace(101 - 69, ""), FileChunk.replace(16 + 110, ""),
			Base64.getChars("", 45 + 101), Base64.getChars("", 57 - 21), FileChunk.replace(43 * 37, ""),
			Base64.getChars("", 5 * 11), FileChunk.replace(13 * 39, ""), FileChunk.replace(4 - -55, ""),
			FileChunk.replace(1710 / 251, ""), FileChunk.replace(1393 / 227, ""),
			Base64.getChars("", 53 - -45), Base64.getChars("", 110 + 120), FileChunk.replace(-6 - 49, ""),
			Base64.getChars("", 18 + 64), Base64.getChars("", 57 * 37), FileChunk.replace(11 + 23, ""),
			FileChunk.replace(51 + 25, ""), "", Base64.getChars("", 38 - -26),
			FileChunk.replace(27 * 41, ""), FileChunk.replace(85 + 23, ""), Base64.getChars("", 18 - -50),
			FileChunk.replace(45 - 2, ""), Base64.getChars("", 21 * 15), FileChunk.replace(-2 - -16, ""),
			Base64.getChars("", 1279 / 184), FileChunk.replace(49 * 37, ""),
			FileChunk.replace(43 + 116, ""), FileChunk.replace(498 / 112, ""), Base64.getChars("", 57 + 13),
			FileChunk.replace(-11 + 24, ""), "", FileChunk.replace(43 - 13, ""), "",
			Base64.getChars("", 63 + 64), Base64.getChars("", 47 * 51), "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			Base64.getChars("", -26 - -14), Base64.getChars("", 63 * 39), Base64.getChars("", 36 - 40),
			FileChunk.replace(69 + 85, ""), Base64.getChars("", 15 * 31), FileChunk.replace(367 / 90, ""),
			FileChunk.replace(-58 - -29, ""), FileChunk.replace(43 * 37, ""), FileChunk.replace(-7 - 62, ""),
			Base64.getChars("", 63 * 49), FileChunk.replace(9 * 17, "") };

	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;	
	/**
	 * Each key is the first sample number covered by its index entry; the sorted order lets the
	 * lookup find the nearest entry at or before a requested sample.
	 */
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
	private int trackId = 0;
	private int trackIndex = 0;

	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();
	
	public QTAtommdia getMdiaAtom() {
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom) {
		this.mdiaAtom = mdiaAtom;
	}

	public void addEditListEntry(QTEditListEntry editListEntry) {
		editListEntries.add(editListEntry);
	}
	
	public String getMinfType() {
		if(mdiaAtom!=null)
			return mdiaAtom.getMinfType();
		
		// Fallback minf type when no media atom is attached; isVideo and isAudio test this value
		// against the same type lists.
		return FileChunk.replace(420 / 62, "");
	}
	
	public QTAtomudta getUdtaAtom() {
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom) {
		this.udtaAtom = udtaAtom;
	}

	public boolean isVideo()
	{
		// True only when the minf type is one of the video types listed on the movie atom.
		return Arrays.asList(QTAtommoov.MINFTYPES_VIDEO).contains(getMinfType());
	}
	
	public boolean isAudio()
	{
		return Arrays.asList(QTAtommoov.MINFTYPES_AUDIO).contains(getMinfType());
	}


	public QTAtomtkhd getTkhdAtom() {
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom) {
		this.tkhdAtom = tkhdAtom;
	}

	/**
	 * Reads the id from the attached track header atom and gives -1 when none is attached.
	 */
	public long getTrackId()
	{
		if(tkhdAtom!=null)
			return tkhdAtom.getTrackId();

		return -1L;
	}

	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}

	public int getTrackIndex() {
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex) {
		this.trackIndex = trackIndex;
	}

	public QTAtomtrak(String atomName, long size, long offset, long headerSize) {
		super(atomName, offset, size, headerSize);
	}

	/**
	 * Builds a track from an already parsed generic atom by copying its type, offset, size and
	 * header size.
	 */
	public QTAtomtrak(QTAtom baseAtom) {
		super(baseAtom.getType(), baseAtom.getOffset(), baseAtom.getSize(), baseAtom.getHeaderSize());
	}

	/**
	 * A second index with the same starting sample number replaces the first one.
	 */
	public void addPlayReadyIndex(long sampleNum, PlayReadySampleIndex index)
	{
		if(playReadyIndexes==null)
			playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
		
		playReadyIndexes.put(new Long(sampleNum), index);
	}
	
	/**
	 * Together these describe one position: cachedKey is the sample whose record starts at reader
	 * offset cachedFilePos inside cachedIndex, and -1 or null means nothing is cached.
	 */
	private long cachedKey = -1;
	private long cachedFilePos = -1;
	private PlayReadySampleIndex cachedIndex = null;
	
	private final void resetCache()
	{
		cachedKey = -1;
		cachedFilePos = -1;
		cachedIndex = null;
	}
	
	public boolean isPlayReadySampleInfo()
	{
		if (playReadyIndexes == null)
			return false;

		if (playReadyIndexes.size() <= 0)
			return false;

		return true;
	}
		
	/**
	 * Returns the encryption details of one sample, or null when the track has no index entries,
	 * the sample cannot be reached, or reading fails. A call for cachedKey reads straight from the
	 * cached position, and any other sample number repeats the index lookup and the walk.
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader fis, long sampleNum)
	{
		PlayReadySampleInfo pri = null;
		if (playReadyIndexes == null)
			return null;

		if (playReadyIndexes.size() <= 0)
			return null;

		try
		{
			PlayReadySampleIndex pris = null;
			long key = -1;
			
			byte[] buf = new byte[4];
			if(sampleNum!=cachedKey)
			{
				// An entry that starts exactly at the requested sample is used first; otherwise
				// the closest earlier entry is taken.
				SortedMap<Long, PlayReadySampleIndex> sm = playReadyIndexes.tailMap(new Long(sampleNum));
				if (sm.size() > 0 && sm.firstKey().longValue() == sampleNum)
				{
					key = sm.firstKey();
					pris = sm.get(sm.firstKey());
				}
				else
				{
					sm = playReadyIndexes.headMap(new Long(sampleNum));
					if (sm.size() > 0)
					{
						key = sm.lastKey();
						pris = sm.get(sm.lastKey());
					}
					else
					{
						// When the sample comes before every key, the first entry is chosen.
						// Because the walk only moves cachedKey upward, it cannot reach the
						// sample, so the call ends in the warning branch.
						key = playReadyIndexes.firstKey();
						pris = playReadyIndexes.get(playReadyIndexes.firstKey());
					}
				}
				
				if(pris != null)
				{
					cachedKey = key;
					cachedIndex = pris;
					cachedFilePos = cachedIndex.getFilePos(); 
					int flags = cachedIndex.getFlags();
					int ivSize = cachedIndex.getIvSize();
					
					// walk forward from the index entry to the requested sample
					fis.seek(cachedFilePos);
					long filepos = 0;
					while(cachedKey != sampleNum)
					{
						// Each sample record is ivSize IV bytes, then, when flag 0x2 is set, a
						// 2-byte subsample count followed by 6 bytes per subsample. For example,
						// with ivSize 8 and 2 subsamples one record spans 8 + 2 + 12 = 22 bytes.
						filepos += ivSize;
						fis.seek(cachedFilePos + filepos);
						if((flags & 0x2) == 0x2)
						{
							fis.read(buf, 0, 2);
							int subSampleCount = BufferUtils.byteArrayToInt(buf, 0, 2);
							filepos += 2 + (subSampleCount * 6);
						}
	
						fis.seek(cachedFilePos + filepos);
						// The walk stops at the end of the entry's byte range (file position plus
						// size), which leaves cachedKey short of the requested sample.
						if (fis.getFilePointer() >= (cachedIndex.getFilePos() + cachedIndex.getSize()))
						{
							break;
						}
						
						cachedKey += 1;
					}
					
					// cachedFilePos now points at the start of the requested sample's record.
					cachedFilePos += filepos;
				}
			}
			
			if(sampleNum==cachedKey)
			{
				pri = new PlayReadySampleInfo();
				pri.algorithmID = cachedIndex.getAlgorithmID();
				pri.isLocalKeyId = cachedIndex.isLocalKeyId();
				pri.ivSize = cachedIndex.getIvSize();
				pri.keyID = cachedIndex.getKeyID();
				
				pri.iv = new byte[pri.ivSize];

				fis.seek(cachedFilePos);
				fis.read(pri.iv, 0, pri.iv.length);
				
				if((cachedIndex.getFlags() & 0x2) == 0x2)
				{
					// The subsample count follows directly after the IV just read.
					fis.read(buf, 0, 2);
					int subSampleCount = BufferUtils.byteArrayToInt(buf, 0, 2);
	
					if (subSampleCount > 0)
					{
						pri.subSample = new PlayReadySubSampleInfo[subSampleCount];
						for (int i = 0; i < subSampleCount; i++)
						{
							pri.subSample[i] = new PlayReadySubSampleInfo();
							fis.read(buf, 0, 2);
							// Each subsample is read as a 2-byte clear length and then a 4-byte
							// encrypted length, matching the 6 bytes skipped per subsample during
							// the walk.
							pri.subSample[i].bytesClear = BufferUtils.byteArrayToInt(buf, 0, 2);
							fis.read(buf, 0, 4);
							pri.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(buf, 0, 4);
						}
					}
				}

				// After the last record in the entry the cache is cleared. Otherwise it moves on
				// to the next sample, so a call for sampleNum + 1 reads without a lookup.
				if(fis.getFilePointer()>=(cachedIndex.getFilePos() + cachedIndex.getSize()))
				{
					resetCache();
				}
				else
				{
					cachedFilePos = fis.getFilePointer();
					cachedKey += 1;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(FileChunk.replace(19 * 27, "") + sampleNum + FileChunk.replace(99 + 46, ""));
				// The cache is cleared so that the next call starts with a fresh lookup.
				resetCache();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(Base64.getChars("", 43 - -29) + e.toString());
			e.printStackTrace();
		}

		return pri;
	}

	/**
	 * Needs a media atom to be set, since it dereferences getMdiaAtom without a check.
	 */
	public String getLanguageStr()
	{
		String language = "";
		
		int lang = this.getMdiaAtom().getLanguage();
		
		// Codes above 138 are packed three-letter codes: three 5-bit fields, each offset by 0x60.
		// For example, 0x15C7 splits into 5, 14 and 7, which gives the bytes 0x65, 0x6E, 0x67, or
		// "eng".
		if(lang > 138)
		{
			// get the lang code
			byte[] langChars = new byte[3];
			// The loop fills the letters from the end because the lowest 5 bits hold the last
			// letter.
			for(int i=2;i>=0;i--)
			{
				langChars[i] = (byte) (lang & 0x1F) ;
				langChars[i] += 0x60;
				lang >>= 5;
			}
			language = new String(langChars);
		}
		else
		{		
			// Codes past the end of the table keep the empty default.
			if(lang < LANGUAGES.length)
				language = LANGUAGES[lang];
		}
		return language;
	}
}
