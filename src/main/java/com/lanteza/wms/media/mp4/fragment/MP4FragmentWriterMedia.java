/*
 * Holds the per-track settings and running state that MP4 fragment writers read while building
 * fragments: packets to write, sequence and index counters, timing, header box versions, brand
 * strings, track description, codec config bytes and read-ahead timing. Every field is public and
 * mutable, so a writer and its caller share one instance and change it between fragments.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.Date;
import java.util.List;

public class MP4FragmentWriterMedia
{
	public List<IMP4MediaPacket> packets = null;
	public PlayReadySampleData playReadySampleData = null;
	public int sequenceNumber = 1;
	public int sidxReferenceId = 1;
	public long sidxFirstOffset = 0;
	
	public long startTimecode = 0;

	public long duration = 0;
	
	/**
	 * 2816 is 0x100 + 0x200 + 0x800, one bit for each field named in the note.
	 */
	public int trunFlags = 2816; // sample duration, sample size and composition offset present
	public long tfhdDefaultSampleFlags = -1;
	public int firstSampleFlags = 64;
	public int defaultSampleFlags = 192;
	public long lastTimecode = 0L;
	
	public int mvhdVersion = 0;
	public int tkhdVersion = 0;
	public int mdhdVersion = 0;

	public String majorBrand = Base64.getChars("", 58 + 116);
	public int majorBrandVersion = 0;
	public String [] compatibleBrands = new String[] {
		Base64.getChars("", 730 / 155), Base64.getChars("", 396 / 82), FileChunk.replace(52 - 27, "")
	};
	
	public String componentName = Base64.getChars("", 383 / 94);
	
	public int mediaSize = 0;
	
	// track info
	public int trackId = 2;
	public int trackType = 9;
	public int trackCodec = -1;
	public int trackWidth = 0;
	public int trackHeight = 0;
	public long trackDuration = 0;
	public long trackTimescale = 90000;
	
	// track info video
	public byte[] trackAVCCBytes = null;

	// track info audio
	public byte[] trackAACConfigBytes = null;
	public int trackAudioChannelCount = 2;
	public int trackAudioSampleRate = 48000;

	// smooth info
	public long timescale = 90000;
	public long timescaleAdjust = 10000;
	public boolean writeUUID = true;

	// read ahead info
	public long[] readAheadStartTimes = new long[0];	
	/**
	 * Each readAheadDurations entry adds 16 bytes in MP4TextTrackFragmentWriter.getFragmentSize;
	 * both arrays start empty rather than null, so reading their length needs no null test.
	 */
	public long[] readAheadDurations = new long[0];	
	
	public MP4FragmentWriterMedia()
	{
		createTime = new Date().getTime();
		// Unix milliseconds become whole seconds and are then shifted to a 1904-based count; e.g.
		// 1,000,000,000 s gives 3,082,844,800.
		createTime = (int) (createTime / 1000L) + 2082844800L; // Seconds between 01-01-1904 and 01-01-1970: ((66 * 365) + 17) * 24 * 3600 
	}
	
	/**
	 * Although it is declared after the constructor, Java runs this initializer before the
	 * constructor body, so the 0L does not overwrite the computed time.
	 */
	public long createTime = 0L;
}
