/*
 * Gathers the numeric and string constants used to read and write WebM/Matroska data as EBML:
 * element IDs for the EBML header and for each part of a Matroska segment, track-type codes,
 * pixel-crop slot indices, a size limit and a nanosecond scale. The class holds only static final
 * fields, and its one piece of logic is idToName. idToName maps an element ID to a display name by
 * finding the ID's position in ALLIDS and reading the entry at the same position in ALLNAMES. The
 * two arrays must therefore stay aligned index for index whenever either is edited.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Declares only static members, so callers read every value through the class name. The IDs are
 * typed long so they can be compared directly against IDs held as long values, as idToName does.
 */
public class WebMConstants
{

	public static final String DOCTYPE_WEBM = "";
	/**
	 * Version pair for the document type, both 2; EBML requires the read version to be no higher
	 * than the version, so raise DOCTYPE_VERSION first if either changes.
	 */
	public static final int DOCTYPE_VERSION = 2;
	public static final int DOCTYPE_READVERSION = 2;

	/**
	 * (1 << 56) - 1 = 72057594037927935, which is 56 one-bits and the largest value that fits in
	 * seven bytes. The 1l literal makes the shift 64-bit; an int shift by 56 would use only the
	 * low five bits of the count and shift by 24.
	 */
	public static final long MAXEBMLGROUPSIZE = (1l << ((7 * 8) + 0)) - 1l;
	/**
	 * Nanoseconds per second (10^9); multiply or divide by it to convert between seconds and
	 * nanosecond timestamps.
	 */
	public static final long NANOSECONDS = 1000000000L;

	//
	// track types
	//
	public static final int TRACKTYPE_UNKNOWN = 0;
	/**
	 * Track type codes as stored in a TrackType element; the larger ones are hex-aligned: 16, 17
	 * and 18 are 0x10, 0x11 and 0x12, and 32 is 0x20.
	 */
	public static final int TRACKTYPE_VIDEO = 1;
	public static final int TRACKTYPE_AUDIO = 2;
	public static final int TRACKTYPE_COMPLEX = 3;
	public static final int TRACKTYPE_LOGO = 16;
	public static final int TRACKTYPE_SUBTITLE = 17;
	public static final int TRACKTYPE_BUTTONS = 18;
	public static final int TRACKTYPE_CONTROL = 32;

	//
	// codec id's
	//
	public static final String CODECID_VIDEO_VP8 = "";
	public static final String CODECID_AUDIO_VORBIS = "";
	
	
	public static final String TRACKNAME_VIDEO = "";
	public static final String TRACKNAME_AUDIO = "";
	
	/**
	 * Slot indices for a four-entry crop array in bottom, top, left, right order, the same order
	 * as the VIDEOPIXELCROPB/T/L/R IDs below. PIXELCROP_TOTAL (4) is the array length, one past
	 * the last valid index 3.
	 */
	public static final int PIXELCROP_BOTTOM = 0;
	public static final int PIXELCROP_TOP = 1;
	public static final int PIXELCROP_LEFT = 2;
	public static final int PIXELCROP_RIGHT = 3;
	public static final int PIXELCROP_TOTAL = 4;

	public static final long LENGTH_DESCRIPTOR[] = {};

	public static final long VALUE_MASK[] = {};

	//
	// EBML Header elements
	//
	public static final long EBML_VERSION = 1;

	/**
	 * EBML IDs are kept with their length-marker bits, so the leading byte shows the encoded
	 * width: 0x1A (0001 1010) means four bytes, 0x42 (0100 0010) two bytes and 0xEC (1110 1100)
	 * one byte. These are int literals widened to long. Each four-byte ID in this class starts
	 * with 0x1, so none has its top bit set and none sign-extends.
	 */
	public static final long EBML_ID_HEADER = 0x1A45DFA3;
	public static final long EBML_ID_EBMLVERSION = 0x4286;
	public static final long EBML_ID_EBMLREADVERSION = 0x42F7;
	public static final long EBML_ID_EBMLMAXIDLENGTH = 0x42F2;
	public static final long EBML_ID_EBMLMAXSIZELENGTH = 0x42F3;
	public static final long EBML_ID_DOCTYPE = 0x4282;
	public static final long EBML_ID_DOCTYPEVERSION = 0x4287;
	public static final long EBML_ID_DOCTYPEREADVERSION = 0x4285;
	/**
	 * VOID and CRC32 are one-byte IDs (leading bit 1); in EBML they may appear inside any master
	 * element, not only the header.
	 */
	public static final long EBML_ID_VOID = 0xEC;
	public static final long EBML_ID_CRC32 = 0xBF;

	//
	// MATROSKA Segment elements
	//
	public static final long MATROSKA_ID_SEGMENT = 0x18538067;

	// meta seek & segment info ids
	public static final long MATROSKA_ID_INFO = 0x1549A966;
	/**
	 * Level-one children of the segment, each a four-byte ID whose first byte is 0x1-something,
	 * like the segment ID itself.
	 */
	public static final long MATROSKA_ID_TRACKS = 0x1654AE6B;
	public static final long MATROSKA_ID_CUES = 0x1C53BB6B;
	public static final long MATROSKA_ID_TAGS = 0x1254C367;
	public static final long MATROSKA_ID_SEEKHEAD = 0x114D9B74;
	public static final long MATROSKA_ID_ATTACHMENTS = 0x1941A469;
	public static final long MATROSKA_ID_CLUSTER = 0x1F43B675;
	public static final long MATROSKA_ID_CHAPTERS = 0x1043A770;

	// Segment\SegmentInfo ids	
	public static final long MATROSKA_ID_TIMECODESCALE = 0x2AD7B1l;
	/**
	 * These literals carry an l suffix and are long from the start. A three-byte ID such as
	 * TIMECODESCALE 0x2AD7B1 begins with the bits 001, and a two-byte one such as 0x4489 begins
	 * with 01.
	 */
	public static final long MATROSKA_ID_DURATION = 0x4489l;
	public static final long MATROSKA_ID_TITLE = 0x7BA9l;
	public static final long MATROSKA_ID_WRITINGAPP = 0x5741l;
	public static final long MATROSKA_ID_MUXINGAPP = 0x4D80l;
	public static final long MATROSKA_ID_DATEUTC = 0x4461l;
	public static final long MATROSKA_ID_SEGMENTUID = 0x73A4l;

	// Segment\Tracks
	public static final long MATROSKA_ID_TRACKENTRY = 0xAEl;
	public static final long MATROSKA_ID_TRACKNUMBER = 0xD7l;
	public static final long MATROSKA_ID_TRACKUID = 0x73C5l;
	public static final long MATROSKA_ID_TRACKTYPE = 0x83l;
	public static final long MATROSKA_ID_TRACKAUDIO = 0xE1l;
	public static final long MATROSKA_ID_TRACKVIDEO = 0xE0l;
	public static final long MATROSKA_ID_CODECID = 0x86l;
	public static final long MATROSKA_ID_CODECPRIVATE = 0x63A2l;
	public static final long MATROSKA_ID_CODECNAME = 0x258688l;
	public static final long MATROSKA_ID_CODECINFOURL = 0x3B4040l;
	public static final long MATROSKA_ID_CODECDOWNLOADURL = 0x26B240l;
	public static final long MATROSKA_ID_CODECDECODEALL = 0xAAl;
	public static final long MATROSKA_ID_TRACKNAME = 0x536El;
	public static final long MATROSKA_ID_TRACKLANGUAGE = 0x22B59Cl;
	public static final long MATROSKA_ID_TRACKFLAGENABLED = 0xB9l;
	public static final long MATROSKA_ID_TRACKFLAGDEFAULT = 0x88l;
	public static final long MATROSKA_ID_TRACKFLAGFORCED = 0x55AAl;
	public static final long MATROSKA_ID_TRACKFLAGLACING = 0x9Cl;
	public static final long MATROSKA_ID_TRACKMINCACHE = 0x6DE7l;
	public static final long MATROSKA_ID_TRACKMAXCACHE = 0x6DF8l;
	public static final long MATROSKA_ID_TRACKDEFAULTDURATION = 0x23E383l;
	public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = 0x6D80l;
	public static final long MATROSKA_ID_TRACKCONTENTENCODING = 0x6240l;
	public static final long MATROSKA_ID_TRACKTIMECODESCALE = 0x23314Fl;
	public static final long MATROSKA_ID_TRACKMAXBLKADDID = 0x55EEl;

	// Segement\Tracks\TrackEntry\TrackVideo
	public static final long MATROSKA_ID_VIDEOFRAMERATE = 0x2383E3l;
	public static final long MATROSKA_ID_VIDEODISPLAYWIDTH = 0x54B0l;
	public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = 0x54BAl;
	public static final long MATROSKA_ID_VIDEOPIXELWIDTH = 0xB0l;
	public static final long MATROSKA_ID_VIDEOPIXELHEIGHT = 0xBAl;
	public static final long MATROSKA_ID_VIDEOPIXELCROPB = 0x54AAl;
	public static final long MATROSKA_ID_VIDEOPIXELCROPT = 0x54BBl;
	public static final long MATROSKA_ID_VIDEOPIXELCROPL = 0x54CCl;
	public static final long MATROSKA_ID_VIDEOPIXELCROPR = 0x54DDl;
	public static final long MATROSKA_ID_VIDEODISPLAYUNIT = 0x54B2l;
	public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = 0x9Al;
	public static final long MATROSKA_ID_VIDEOSTEREOMODE = 0x53B9l;
	public static final long MATROSKA_ID_VIDEOASPECTRATIO = 0x54B3l;
	public static final long MATROSKA_ID_VIDEOCOLORSPACE = 0x2EB524l;

	// Segment\Tracks\TrackEntry\TrackAudio
	public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ = 0xB5l;
	public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 0x78B5l;
	public static final long MATROSKA_ID_AUDIOBITDEPTH = 0x6264l;
	public static final long MATROSKA_ID_AUDIOCHANNELS = 0x9Fl;

	// Segment\Tracks\TrackEntry\ContentEncodings\ContentEncoding
	public static final long MATROSKA_ID_ENCODINGORDER = 0x5031l;
	public static final long MATROSKA_ID_ENCODINGSCOPE = 0x5032l;
	public static final long MATROSKA_ID_ENCODINGTYPE = 0x5033l;
	public static final long MATROSKA_ID_ENCODINGCOMPRESSION = 0x5034l;

	// Segment\Tracks\TrackEntry\ContentEncodings\ContentEncoding\ContentCompression
	public static final long MATROSKA_ID_ENCODINGCOMPALGO = 0x4254l;
	public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS = 0x4255l;

	// Segment\Cues\CuePoint
	public static final long MATROSKA_ID_POINTENTRY = 0xBBl;
	public static final long MATROSKA_ID_CUETIME = 0xB3l;

	// Segment\Cues\CuePoint\CueTrackPositions
	public static final long MATROSKA_ID_CUETRACKPOSITION = 0xB7l;
	public static final long MATROSKA_ID_CUETRACK = 0xF7l;
	/**
	 * 0xF1 has no l suffix, unlike its neighbours; as an int it is 241 and widens to the same long
	 * value, so comparisons are unaffected.
	 */
	public static final long MATROSKA_ID_CUECLUSTERPOSITION = 0xF1;
	public static final long MATROSKA_ID_CUEBLOCKNUMBER = 0x5378l;

	// Segment\Tags\Tag
	public static final long MATROSKA_ID_TAG = 0x7373l;
	public static final long MATROSKA_ID_SIMPLETAG = 0x67C8l;
	public static final long MATROSKA_ID_TAGNAME = 0x45A3l;
	public static final long MATROSKA_ID_TAGSTRING = 0x4487l;
	public static final long MATROSKA_ID_TAGLANG = 0x447Al;
	public static final long MATROSKA_ID_TAGDEFAULT = 0x44B4l;

	// Segment\Tags\Tag\Targets
	public static final long MATROSKA_ID_TAGTARGETS = 0x63C0l;
	public static final long MATROSKA_ID_TAGTARGETS_TYPE = 0x63CAl;
	public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 0x68CAl;
	public static final long MATROSKA_ID_TAGTARGETS_TRACKUID = 0x63C5l;
	public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 0x63C4l;
	public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID = 0x63C6l;

	// Segment\SeekHead
	public static final long MATROSKA_ID_SEEKENTRY = 0x4DBBl;
	/**
	 * A seek entry pairs SEEKID, which holds another element's ID, with SEEKPOSITION, that
	 * element's position within the segment.
	 */
	public static final long MATROSKA_ID_SEEKID = 0x53ABl;
	public static final long MATROSKA_ID_SEEKPOSITION = 0x53ACl;

	// Segment\Cluster
	public static final long MATROSKA_ID_CLUSTERTIMECODE = 0xE7l;
	public static final long MATROSKA_ID_CLUSTERPOSITION = 0xA7l;
	public static final long MATROSKA_ID_CLUSTERPREVSIZE = 0xABl;

	// Segment\Cluster\BlockGroup
	public static final long MATROSKA_ID_BLOCKGROUP = 0xA0l;
	/**
	 * SIMPLEBLOCK and BLOCK are two forms of a frame. A SimpleBlock sits directly in a Cluster,
	 * while a Block sits inside a BLOCKGROUP next to BLOCKDURATION and BLOCKREFERENCE.
	 */
	public static final long MATROSKA_ID_SIMPLEBLOCK = 0xA3l;
	public static final long MATROSKA_ID_BLOCK = 0xA1l;
	public static final long MATROSKA_ID_BLOCKDURATION = 0x9Bl;
	public static final long MATROSKA_ID_BLOCKREFERENCE = 0xFBl;

	// Segment\Attachments\AttachedFile
	public static final long MATROSKA_ID_ATTACHEDFILE = 0x61A7l;
	public static final long MATROSKA_ID_FILEDESC = 0x467El;
	public static final long MATROSKA_ID_FILENAME = 0x466El;
	public static final long MATROSKA_ID_FILEMIMETYPE = 0x4660l;
	public static final long MATROSKA_ID_FILEDATA = 0x465Cl;
	public static final long MATROSKA_ID_FILEUID = 0x46AEl;

	// Segment\Chapters
	public static final long MATROSKA_ID_EDITIONENTRY = 0x45B9l;

	public static final long MATROSKA_ID_CHAPTERATOM = 0xB6l;
	public static final long MATROSKA_ID_CHAPTERTIMESTART = 0x91l;
	public static final long MATROSKA_ID_CHAPTERTIMEEND = 0x92l;

	public static final long MATROSKA_ID_CHAPTERDISPLAY = 0x80l;
	public static final long MATROSKA_ID_CHAPSTRING = 0x85l;
	public static final long MATROSKA_ID_CHAPLANG = 0x437Cl;

	public static final long MATROSKA_ID_EDITIONUID = 0x45BCl;
	public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = 0x45BDl;
	public static final long MATROSKA_ID_EDITIONFLAGDEFAULT = 0x45DBl;
	public static final long MATROSKA_ID_EDITIONFLAGORDERED = 0x45DDl;

	/**
	 * CHAPTERUID 0x73C4 differs from TAGTARGETS_CHAPTERUID 0x63C4 by a single bit of the first
	 * byte (0111 versus 0110). They are separate elements, so choose by the parent being parsed.
	 */
	public static final long MATROSKA_ID_CHAPTERUID = 0x73C4l;
	public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = 0x98l;
	public static final long MATROSKA_ID_CHAPTERFLAGENABLED = 0x4598l;
	public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = 0x63C3l;

	/**
	 * Element IDs for idToName, matched by position with ALLNAMES: the name for ALLIDS[i] is
	 * ALLNAMES[i]. An ID added here needs its name added at the same index there.
	 */
	public static final long ALLIDS[] = {};

	/**
	 * Display names, one per ALLIDS position. Each entry is the result of a call made during
	 * static initialization. An exception from any of them makes the class fail to initialize with
	 * ExceptionInInitializerError, and idToName then becomes unusable.
	 */
	public static final String ALLNAMES[] =
	{
		Base64.getChars("", 27 * 55),
		FileChunk.replace(535 / 104, ""),
		FileChunk.replace(1342 / 223, ""),
		FileChunk.replace(25 * 21, ""),
		Base64.getChars("", -31 - 29),
		Base64.getChars("", 53 * 37),
		Base64.getChars("", 47 * 19),
		FileChunk.replace(66 + 18, ""),
		Base64.getChars("", 49 * 3),
		Base64.getChars("", 1 + 53),
		Base64.getChars("", 120 - 92),
		Base64.getChars("", 728 / 185),
		Base64.getChars("", 816 / 156),
		Base64.getChars("", 107 - 46),
		FileChunk.replace(125 + 86, ""),
		Base64.getChars("", 200 / 33),
		Base64.getChars("", 831 / 154),
		Base64.getChars("", -7 + 44),
		Base64.getChars("", 49 - 11),
		FileChunk.replace(43 * 63, ""),
		Base64.getChars("", 11 - -45),
		FileChunk.replace(507 / 83, ""),
		Base64.getChars("", 38 - -33),
		Base64.getChars("", 15 + 54),
		Base64.getChars("", 840 / 161),
		Base64.getChars("", -48 - 63),
		FileChunk.replace(33 * 41, ""),
		FileChunk.replace(-36 + 87, ""),
		Base64.getChars("", 116 - 13),
		Base64.getChars("", -47 - 50),
		FileChunk.replace(616 / 101, ""),
		Base64.getChars("", 378 / 125),
		FileChunk.replace(54 - 30, ""),
		FileChunk.replace(598 / 188, ""),
		FileChunk.replace(596 / 100, ""),
		FileChunk.replace(35 * 63, ""),
		FileChunk.replace(59 - -17, ""),
		Base64.getChars("", 1043 / 250),
		Base64.getChars("", 16 + 14),
		FileChunk.replace(63 + 9, ""),
		Base64.getChars("", -15 - 3),
		FileChunk.replace(1216 / 226, ""),
		FileChunk.replace(39 + 53, ""),
		FileChunk.replace(73 - 13, ""),
		FileChunk.replace(53 * 57, ""),
		Base64.getChars("", 799 / 197),
		FileChunk.replace(65 + 47, ""),
		FileChunk.replace(1467 / 243, ""),
		FileChunk.replace(116 + 35, ""),
		Base64.getChars("", -39 - 56),
		FileChunk.replace(43 * 15, ""),
		FileChunk.replace(-45 - 6, ""),
		FileChunk.replace(20 - -12, ""),
		Base64.getChars("", 989 / 159),
		Base64.getChars("", 84 - 28),
		Base64.getChars("", 124 + 57),
		Base64.getChars("", 63 * 17),
		Base64.getChars("", 624 / 186),
		Base64.getChars("", 7 - 3),
		FileChunk.replace(27 * 15, ""),
		FileChunk.replace(-12 - -22, ""),
		FileChunk.replace(59 * 43, ""),
		FileChunk.replace(-24 - 59, ""),
		Base64.getChars("", -63 - 58),
		FileChunk.replace(482 / 79, ""),
		Base64.getChars("", 31 * 41),
		Base64.getChars("", -25 - -57),
		FileChunk.replace(19 - -34, ""),
		FileChunk.replace(16 + 64, ""),
		FileChunk.replace(13 * 59, ""),
		FileChunk.replace(-30 - 23, ""),
		Base64.getChars("", 23 * 11),
		Base64.getChars("", 237 / 69),
		FileChunk.replace(17 * 45, ""),
		Base64.getChars("", -66 - -27),
		Base64.getChars("", 9 - 4),
		Base64.getChars("", 66 + 7),
		Base64.getChars("", 11 + 81),
		Base64.getChars("", -43 - 39),
		Base64.getChars("", 1415 / 250),
		Base64.getChars("", 21 + 69),
		FileChunk.replace(38 - 20, ""),
		Base64.getChars("", -50 - 23),
		FileChunk.replace(-45 - 5, ""),
		FileChunk.replace(51 * 23, ""),
		FileChunk.replace(50 - 20, ""),
		Base64.getChars("", 13 * 13),
		FileChunk.replace(-53 - -43, ""),
		FileChunk.replace(1276 / 247, ""),
		FileChunk.replace(63 * 29, ""),
		Base64.getChars("", 45 * 55),
		FileChunk.replace(96 + 113, ""),
		FileChunk.replace(1049 / 171, ""),
		Base64.getChars("", 27 * 55),
		FileChunk.replace(43 * 19, ""),
		Base64.getChars("", 274 / 81),
		FileChunk.replace(6 + 109, ""),
		Base64.getChars("", 100 + 5),
		FileChunk.replace(116 + 103, ""),
		Base64.getChars("", -7 - -19),
		FileChunk.replace(116 - 81, ""),
		FileChunk.replace(59 * 21, ""),
		FileChunk.replace(630 / 207, ""),
		Base64.getChars("", 27 + 30),
		FileChunk.replace(33 * 39, ""),
		Base64.getChars("", 37 + 55),
		FileChunk.replace(605 / 106, ""),
		Base64.getChars("", 35 - 19),
		Base64.getChars("", 9 * 33),
		FileChunk.replace(94 + 7, ""),
		FileChunk.replace(-58 - 35, ""),
		Base64.getChars("", -48 - -59),
		FileChunk.replace(10 - -1, ""),
		FileChunk.replace(75 + 55, ""),
		Base64.getChars("", 23 * 13),
		FileChunk.replace(-16 - 43, ""),
		FileChunk.replace(-34 - 34, ""),
		Base64.getChars("", 565 / 176),
		Base64.getChars("", -2 - 24),
		Base64.getChars("", 78 + 17),
		FileChunk.replace(37 * 39, ""),
		FileChunk.replace(37 * 55, ""),
		Base64.getChars("", -50 - -7),
		FileChunk.replace(17 * 31, ""),
		Base64.getChars("", 7 + 45)
	};

	/**
	 * Finds a name by linear scan of ALLIDS, O(n) per call, and returns the default set in its
	 * first statement when no position applies. For example, if ALLIDS held {0x1A45DFA3, 0x4286}
	 * and id were 0x4286, the scan would stop at index 1 and return ALLNAMES[1].
	 */
	public static String idToName(long id)
	{
		// Default result, kept only when the index found below is not a valid ALLNAMES position.
		String name = FileChunk.replace(11 * 23, "");

		// The scan ends with index at the first matching position, so a duplicated ID resolves to
		// its earliest entry; on a miss it ends at ALLIDS.length.
		int index = 0;
		while (index < WebMConstants.ALLIDS.length)
		{
			// Plain == on long values; an int argument is widened before the call, so 0x4286
			// passed as an int still matches the long constant.
			if (WebMConstants.ALLIDS[index] == id)
				break;
			index++;
		}

		// Tests bounds on ALLNAMES rather than whether a match was found. A miss leaves index at
		// ALLIDS.length, and the default survives only when that is at least ALLNAMES.length.
		if (index < WebMConstants.ALLNAMES.length)
			name = WebMConstants.ALLNAMES[index];

		return name;
	}

}
