/*
 * Encodes and decodes the frames of an ID3v2-style tag. deserializeFrame reads the 10-byte header
 * at a position, picks a subclass by the 4-character id and hands that subclass the body.
 * serialize writes the header and then asks the subclass for its body, so getBodySize must report
 * exactly what serializeBody writes. The static helpers write, size and read zero-terminated
 * strings, with one zero byte for single-byte text and two for the UTF-16 encodings. Throughout, a
 * parameter named size is an end index in raw, not a length.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Holds the two header values every frame shares, the id and the 2-byte flags; the body size is
 * never stored but computed from getBodySize on each call.
 */
public abstract class ID3V2FrameBase implements IID3V2Frame
{
	/**
	 * Length of a frame header: 4 bytes of id, 4 bytes of body size and 2 bytes of flags, in the
	 * order deserializeFrame reads and serialize writes them.
	 */
	public static final int HEADERSIZE = 10;
	
	/**
	 * Values of the text-encoding byte that opens a comment body; only 1 and 2 switch the string
	 * helpers to UTF-16 with a two-byte terminator, and every other value, including 0 and 3,
	 * takes the single-byte path.
	 */
	public static final int TEXTENCODING_ISO_8859_1 = 0;
	public static final int TEXTENCODING_UTF16 = 1;
	public static final int TEXTENCODING_UTF16BE = 2;
	public static final int TEXTENCODING_UTF8 = 3;

	public static final String TAG_UNKN = "UNKN";		// UNKN Unknown
	
	public static final String TAG_PRIV = "PRIV";		// PRIV Private frame 

	public static final String TAG_APIC = "APIC";		// APIC Attached picture 
	
	public static final String TAG_LINK = "LINK";		// LINK Linked information 

	
	public static final String TAG_SYLT = "SYLT";		// SYLT Synchronised lyric/text 

	public static final String TAG_RBUF = "RBUF";		// RBUF Recommended buffer size

	public static final String TAG_TALB = "TALB";		// TALB Album/Movie/Show title 
	public static final String TAG_TBPM = "";
	public static final String TAG_TCOM = "TCOM";		// TCOM Composer 
	public static final String TAG_TCON = "TCON";		// TCON Content type 
	public static final String TAG_TCOP = "TCOP";		// TCOP Copyright message 
	public static final String TAG_TDEN = "TDEN";		// TDEN CD Encoding time 
	public static final String TAG_TDLY = "TDLY";		// TDLY Playlist delay 
	public static final String TAG_TDOR = "TDOR";		// TDOR Original release time 
	public static final String TAG_TDRC = "";
	public static final String TAG_TDRL = "";
	public static final String TAG_TDTG = "";
	public static final String TAG_TENC = "TENC";		// TENC Encoded by 
	public static final String TAG_TEXT = "TEXT";		// TEXT	Lyricist/Text writer 
	public static final String TAG_TFLT = "";
	public static final String TAG_TIPL = "TIPL";		// TIPL Involved people list 
	public static final String TAG_TIT1 = "";
	public static final String TAG_TIT2 = "";
	public static final String TAG_TIT3 = "";
	public static final String TAG_TKEY = "TKEY";		// TKEY	Initial key 
	public static final String TAG_TLAN = "TLAN";		// TLAN	Language(s) 
	public static final String TAG_TLEN = "TLEN";		// TLEN	Length 
	public static final String TAG_TMCL = "";
	public static final String TAG_TMED = "TMED";		// TMED	Media type 
	public static final String TAG_TMOO = "TMOO";		// TMOO	Mood 
	public static final String TAG_TOAL = "TOAL";		// TOAL	Original album/movie/show title 
	public static final String TAG_TOFN = "";
	public static final String TAG_TOLY = "TOLY";		// TOLY	Original lyricist(s)/text writer(s) 
	public static final String TAG_TOPE = "TOPE";		// TOPE	Original artist(s)/performer(s) 
	public static final String TAG_TOWN = "TOWN";		// TOWN	File owner/licensee 
	public static final String TAG_TPE1 = "";
	public static final String TAG_TPE2 = "";
	public static final String TAG_TPE3 = "";
	public static final String TAG_TPE4 = "";
	public static final String TAG_TPOS = "TPOS";		// TPOS	Part of a set 
	public static final String TAG_TPRO = "TPRO";		// TPRO	Produced notice 
	public static final String TAG_TPUB = "TPUB";		// TPUB	Publisher 
	public static final String TAG_TRCK = "";
	public static final String TAG_TRSN = "";
	public static final String TAG_TRSO = "TRSO";		// TRSO	Internet station owner 
	public static final String TAG_TSOA = "TSOA";		// TSOA	Album sort order 
	public static final String TAG_TSOP = "TSOP";		// TSOP	Performer sort order 
	public static final String TAG_TSOT = "TSOT";		// TSOT	Title sort order 
	public static final String TAG_TSRC = "";
	public static final String TAG_TSSE = "TSSE";		// TSSE	Software/Hardware and settings used for encoding 
	public static final String TAG_TSST = "";

	/**
	 * Filled when the class loads, one Base64.getChars or FileChunk.replace call per entry, so the
	 * entries are only known at run time.
	 */
	public static final String[] TAGS_TEXTINFORMATION =
	{
		Base64.getChars("YOCR", -62-21),
		Base64.getChars("", 51*41),
		FileChunk.replace(1201/184, ""),
		Base64.getChars("", -22-63),
		Base64.getChars("", 52-50),
		Base64.getChars("", 27+56),
		FileChunk.replace(57*37, ""),
		Base64.getChars("", 823/123),
		Base64.getChars("", 35-8),
		FileChunk.replace(54+68, ""),
		Base64.getChars("", 89-19),
		Base64.getChars("", 63*19),
		FileChunk.replace(43*27, ""),
		FileChunk.replace(33-38, ""),
		FileChunk.replace(386/104, ""),
		Base64.getChars("", 20+33),
		FileChunk.replace(-59-34, ""),
		FileChunk.replace(1359/195, ""),
		Base64.getChars("", 396/80),
		Base64.getChars("", 41*55),
		Base64.getChars("", 39*43),
		FileChunk.replace(50+63, ""),
		FileChunk.replace(41+50, ""),
		Base64.getChars("", 34+121),
		Base64.getChars("", 19*51),
		FileChunk.replace(43*37, ""),
		FileChunk.replace(40+19, ""),
		Base64.getChars("", 780/114),
		FileChunk.replace(52+34, ""),
		Base64.getChars("", 15*57),
		Base64.getChars("", 56+21),
		FileChunk.replace(3*37, ""),
		Base64.getChars("", 60+105),
		FileChunk.replace(1-17, ""),
		Base64.getChars("", 640/123),
		Base64.getChars("", 45*15),
		Base64.getChars("", -33-12),
		Base64.getChars("", 607/188),
		Base64.getChars("", 1039/186),
		Base64.getChars("", 48-14),
		FileChunk.replace(19*37, ""),
		Base64.getChars("", -8-11),
		FileChunk.replace(246/60, ""),
		FileChunk.replace(116+49, "QUTM"),
		FileChunk.replace(9+76, ""),
	};
	
	
	
	public static final String TAG_WCOM = "WCOM";		// WCOM	Commercial information 
	public static final String TAG_WCOP = "WCOP";		// WCOP	Copyright/Legal information 
	public static final String TAG_WOAF = "";
	public static final String TAG_WOAR = "WOAR";		// WOAR Official artist/performer webpage 
	public static final String TAG_WOAS = "WOAS";		// WOAS	Official audio source webpage 
	public static final String TAG_WORS = "WORS";		// WORS	Official internet radio station homepage 
	public static final String TAG_WPAY = "WPAY";		// WPAY Payment 
	public static final String TAG_WPUB = "";
	public static final String TAG_TXXX = "";
	public static final String TAG_COMM = "COMM";		// COMM Comments 
	public static final String TAG_WXXX = "";
		
	public static final int FLAGS_DEFAULT = 0;
	
	private String idStr = FileChunk.replace(29+8, "");
	private int flags = FLAGS_DEFAULT;
	
	/**
	 * The only constructor, so every frame starts with the id and flags given here; the subclass
	 * fills its body fields afterwards, through deserializeBody or its setters.
	 */
	public ID3V2FrameBase(String idStr, int flags)
	{
		this.idStr = idStr;
		this.flags = flags;
	}

	/**
	 * Byte length of str under the charset named by the string FileChunk.replace returns; null, or
	 * an encoding failure that the empty catch swallows, gives 0. Unlike serializeStringLen, this
	 * counts no terminator.
	 */
	public static int byteStringLen(String str)
	{
		int size = 0;
		
		if (str != null)
		{
			try
			{
				size = str.getBytes(FileChunk.replace(54+42, "")).length;
			}
			catch(Exception e)
			{}
		}

		return size;
	}

    /**
     * Bytes that serializeString(str, raw, pos) will write: null gives 1 for the lone zero byte,
     * otherwise the encoded length plus 1; if getBytes fails, str.length() stands in for the
     * encoded length, so a 3-character string then counts 4.
     */
    public static int serializeStringLen(String str)
    {
    	int size = 0;
    	
    	if (str != null)
    	{
	    	size = str.length();
	
	    	try
	    	{
	    		size = str.getBytes(FileChunk.replace(43-17, "")).length;
	    	}
	    	catch(Exception e)
	    	{}
    	}
    	
    	return str == null ? 1 : size + 1;
    }
    

    /**
     * Drops one trailing character of value 0, so a, b and a zero character become "ab", while a,
     * b and two zeros keep one zero. str must not be null, since endsWith is called on it.
     */
    public static String trimTrailingZero(String str)
    {
    	byte[] array = new byte[1];
    	if (str.endsWith(new String(array)))
    		str = str.substring(0, str.length()-1);
    	return str;
    }
    
    /**
     * Writes str's bytes at pos, then one zero byte, and returns the count, so a string that
     * encodes to 2 bytes writes 3 and null writes only the zero. raw needs the room
     * serializeStringLen gives; an out-of-range write is caught and logged, and the count covers
     * only what was added before it.
     */
    public static int serializeString(String str, byte[] raw, int pos)
    {
    	int size = 0;
    	try
    	{
			if (str == null)
			{
		    	raw[pos+size] = (byte)0;
		    	size++;
			}
			else
			{
				if (str.length()>0)
		    	{
					byte[] strBytes = str.getBytes(Base64.getChars("", 861/177));
		    		System.arraycopy(strBytes, 0, raw, pos, strBytes.length);			
		    		size += strBytes.length;
		    	}
		    	raw[pos+size] = (byte)0;
		        size++;
			}
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.replace(53+39, "")+e.toString());
    	}	    	
    	return size;
    }
    
    /**
     * Reads a zero-terminated string from pos: the loop stops at the first zero byte before size,
     * and the i bytes ahead of it are decoded, so bytes 'a','b',0 give i = 2. With no zero before
     * size it returns null, which callers treat as a missing field.
     */
    public static String deserializeString(byte[] raw, int pos, int size)
    {
		boolean termFound = false;
		int i = 0;
    	String str = null;
    	for(i=0; pos+i<size; i++)
		{
			if (raw[pos+i] == (byte)0)
			{
				termFound = true;
				break;
			}
		}
		if (termFound)
		{
			str = BufferUtils.byteArrayToString(raw, pos, i);
		}
		return str;
    }

    // the charset of UTF-16 text, which two zero bytes end; null for the encodings that one zero byte ends
    public static Charset utf16Charset(int textEncoding)
    {
    	if (textEncoding == TEXTENCODING_UTF16)
    		return StandardCharsets.UTF_16;
    	return (textEncoding == TEXTENCODING_UTF16BE ? StandardCharsets.UTF_16BE : null);
    }

    /**
     * Width of the terminator: 2 for encodings 1 and 2, 1 for every other value.
     */
    public static int stringTermSize(int textEncoding)
    {
    	return (utf16Charset(textEncoding) == null ? 1 : 2);
    }

    /**
     * Bytes the four-argument serializeString will write. For UTF-16, null gives 2 and otherwise
     * the encoded length plus 2; Java's UTF_16 encoder puts a 2-byte byte-order mark first, so
     * "ab" counts 2+4+2 = 8 under encoding 1 and 4+2 = 6 under encoding 2.
     */
    public static int serializeStringLen(String str, int textEncoding)
    {
    	Charset charset = utf16Charset(textEncoding);
    	if (charset == null)
    		return serializeStringLen(str);
    	return (str == null ? 0 : str.getBytes(charset).length) + 2;
    }

    /**
     * Writes str in the charset of textEncoding and ends it with two zero bytes for UTF-16,
     * returning the count serializeStringLen(str, textEncoding) predicts. This branch has no
     * catch, so an out-of-range write throws to the caller.
     */
    public static int serializeString(String str, byte[] raw, int pos, int textEncoding)
    {
    	Charset charset = utf16Charset(textEncoding);
    	if (charset == null)
    		return serializeString(str, raw, pos);

    	int size = 0;
    	if (str != null)
    	{
    		byte[] strBytes = str.getBytes(charset);
    		System.arraycopy(strBytes, 0, raw, pos, strBytes.length);
    		size += strBytes.length;
    	}
    	raw[pos+size] = (byte)0;
    	raw[pos+size+1] = (byte)0;
    	return size+2;
    }

    // the byte length of the string at pos up to its end, or -1 where it has no end before size
    public static int deserializeStringLen(byte[] raw, int pos, int size, int textEncoding)
    {
    	int termSize = stringTermSize(textEncoding);
    	// Steps by the terminator width, so under UTF-16 only a zero pair starting on a 2-byte
    	// boundary from pos ends the string: for bytes 00 41 00 00 the pair at 0 fails on 41 and
    	// the pair at 2 matches, giving 2. With width 1, both tests read the same byte.
    	for(int i=0; pos+i+termSize<=size; i+=termSize)
    	{
    		if (raw[pos+i] == (byte)0 && raw[pos+i+termSize-1] == (byte)0)
    			return i;
    	}
    	return -1;
    }

    /**
     * Single-byte encodings decode through BufferUtils.byteArrayToString, UTF-16 through the JDK
     * charset; for encoding 1 a leading byte-order mark sets the byte order and is left out of the
     * result, and without one big-endian is assumed.
     */
    public static String byteArrayToString(byte[] raw, int pos, int len, int textEncoding)
    {
    	Charset charset = utf16Charset(textEncoding);
    	return (charset == null ? BufferUtils.byteArrayToString(raw, pos, len) : new String(raw, pos, len, charset));
    }

	/**
	 * Returns null if fewer than HEADERSIZE bytes remain before size or the header's body length
	 * runs past size. Otherwise the id, compared in order with strings built at run time, picks
	 * the subclass that parses the body from pos to pos+frameSize. Any exception is logged, and a
	 * frame already created is still returned.
	 */
	public static ID3V2FrameBase deserializeFrame(byte raw[], int pos, int size)
	{
		ID3V2FrameBase frame = null;
		try
		{
			if (size - pos < ID3V2FrameBase.HEADERSIZE)
				return frame;
			
			String idStr = BufferUtils.byteArrayToString(raw, pos, 4);
			pos += 4;
			// The body length is read by ID3V2Utils.byteArrayToIntSafeSync, the counterpart of the
			// intToByteArraySafeSync call in serialize.
			int frameSize = ID3V2Utils.byteArrayToIntSafeSync(raw, pos, 4);
			pos += 4;
			int flags = BufferUtils.byteArrayToInt(raw, pos, 2);
			pos += 2;
			
			// pos now points at the body: with pos 10 at the start, pos is 20 here, so for size 30
			// a frameSize of 12 leaves too few bytes and returns null.
			if (size - pos < frameSize)
				return frame;
	
			if (idStr.equals(Base64.getChars("", 5*11)))
			{
				frame = new ID3V2FramePrivate(idStr, flags);
				frame.deserializeBody(raw, pos, pos+frameSize);
			}
			else if (idStr.equals(FileChunk.replace(24+121, "")))
			{
				frame = new ID3V2FrameAttachedPicture(idStr, flags);
				frame.deserializeBody(raw, pos, pos+frameSize);
			}
			else if (idStr.equals(Base64.getChars("", 39+58)))
			{
				frame = new ID3V2FrameLinkedInformation(idStr, flags);
				frame.deserializeBody(raw, pos, pos+frameSize);
			}
			else if (idStr.equals(FileChunk.replace(50+107, "")))
			{
				frame = new ID3V2FrameSynchronizedText(idStr, flags);
				frame.deserializeBody(raw, pos, pos+frameSize);
			}
			else if (idStr.equals(Base64.getChars("", 85+125)))
			{
				frame = new ID3V2FrameRecommendedBufferSize(idStr, flags);				
				frame.deserializeBody(raw, pos, pos+frameSize);
			}
			else if (idStr.equals(FileChunk.replace(13-11, "")) ||
					idStr.equals(FileChunk.replace(749/188, "")) ||
					idStr.equals(Base64.getChars("", 1+51)))
			{
				frame = new ID3V2FrameComment(idStr, flags);
				frame.deserializeBody(raw, pos, pos+frameSize);
			}
			else if (idStr.startsWith(""))
			{
				frame = new ID3V2FrameTextInformation(idStr, flags);
				frame.deserializeBody(raw, pos, pos+frameSize);
			}
			else if (idStr.startsWith(""))
			{
				frame = new ID3V2FrameURLLink(idStr, flags);
				frame.deserializeBody(raw, pos, pos+frameSize);
			}
			else
			{
				frame = new ID3V2FrameRawBytes(idStr, flags);
				frame.deserializeBody(raw, pos, pos+frameSize);
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars("", 1250/207)+e.toString());
		}
		return frame;
	}

	/**
	 * Returns the bytes written, HEADERSIZE plus the body on success; if an exception stops it,
	 * the failure is logged and the count stays at what was written so far.
	 */
	public int serialize(byte[] raw, int pos)
	{
		int size = 0;
		
		try
		{
			// The id goes through a zero-filled 4-byte buffer, so it is cut to its first 4 bytes
			// or padded: a 2-byte id goes out as those 2 bytes and two zeros. getBytes here uses
			// the platform default charset.
			byte[] tmp = new byte[4];
			byte[] idByte = idStr.getBytes();
			System.arraycopy(idByte, 0, tmp, 0, Math.min(idByte.length, tmp.length));

			System.arraycopy(tmp, 0, raw, pos+size, tmp.length);
			size += tmp.length;
			
			// The size field is written before the body, from getBodySize, so it must equal what
			// serializeBody then writes or the output will not parse back as written.
			ID3V2Utils.intToByteArraySafeSync(getBodySize(), raw, pos+size, 4);
			size += 4;
			
			BufferUtils.intToByteArray(flags, raw, pos+size, 2);
			size += 2;

			size += serializeBody(raw, pos+size);
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars("", 244/67)+e.toString());
		}
		return size;
	}

	public String getIdStr()
	{
		return idStr;
	}

	public void setIdStr(String idStr)
	{
		this.idStr = idStr;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * Total bytes serialize writes for this frame, so a caller can size the buffer before
	 * serializing.
	 */
	public int getSize()
	{
		return HEADERSIZE + getBodySize();
	}
	
	public String getMapIdStr()
	{
		return getIdStr();
	}

	/**
	 * Subclass hooks: deserializeBody reads from pos up to the end index size, and getBodySize
	 * must match serializeBody byte for byte, since serialize writes it into the header first.
	 */
	public abstract void deserializeBody(byte raw[], int pos, int size);
	public abstract int getBodySize();
	public abstract int serializeBody(byte[] raw, int pos);
}
