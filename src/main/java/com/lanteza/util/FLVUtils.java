/*
 * Reads, writes and inspects FLV data: a 13-byte file header, then tags that each have an 11-byte
 * header, a payload and a 4-byte trailer holding the payload size plus 11. The write methods emit
 * that layout to an OutputStream or DataOutput. The read methods parse it back into AMFPacket
 * objects or into an int array of header values. The RandomAccessFile methods step forward and
 * backward through a finished file to patch the duration or to find the last timecode. The
 * interleave and write-packet methods merge separate audio, video and data lists by absolute
 * timecode and carry each stream's running time between calls in a long[3] owned by the caller,
 * while the remaining helpers decode codec, frame-type and composition-offset bits, map codec ids
 * to and from names, and read or rewrite AMF metadata payloads.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * All members are static and the only fields are int constants, so every call works only on the
 * streams, files, lists and arrays passed in.
 */
public final class FLVUtils
{
    // FLV chunk header value indices and sizes
    public static final int FLV_CHUNKHEADER_ITYPE = 0;
    /**
     * FLV_CHUNKHEADER_ITYPE through SECONDBYTE are slots in the int[] that readChunkHeader and
     * readPrevChunkHeader fill: tag type, payload size, full 32-bit timecode, and the first two
     * payload bytes. isVideoKeyFrame(int[]) reads slots 0, 3 and 4 of that same array.
     */
    public static final int FLV_CHUNKHEADER_ISIZE = 1;
    public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
    public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
    public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;
    /**
     * Eleven bytes of tag header as writeChunk lays them out: one type byte, three size bytes,
     * four timecode bytes and three stream-id bytes. It is also added to the payload size to form
     * each tag's trailing size word.
     */
    public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;
    /**
     * Tag header plus the first two payload bytes, which is the amount readChunkHeader reads at
     * once. writeDuration also uses it as the file offset of the first tag, because the file
     * header that writeShortHeader emits is 13 bytes long as well.
     */
    public static final int FLV_CHUNKHEADER_BUFFERSIZE = 13;
    /**
     * Length of the values array that the header readers fill; the slot indices 0 to 4 above must
     * stay below it.
     */
    public static final int FLV_CHUNKHEADER_VALUESIZE = 5;

    // FLV Frame Types
    public static final int FLV_UFRAME = 0;
    /**
     * Frame types are the value of bits 4 and 5 of a video payload's first byte, as extracted by
     * getFrameType. isVideoKeyFrame tests for FLV_KFRAME, and getVideoFrameType falls back to
     * FLV_PFRAME.
     */
    public static final int FLV_KFRAME = 1;
    public static final int FLV_DFRAME = 3;
    public static final int FLV_PFRAME = 2;

    /**
     * Indices into the long[3] offsets array. interleavePackets and writePackets read it at the
     * start and overwrite it at the end with each stream's last absolute timecode.
     */
    public static final int FLV_TCINDEXAUDIO = 0;
    public static final int FLV_TCINDEXVIDEO = 1;
    public static final int FLV_TCINDEXDATA = 2;

    /**
     * Returns one fixed label for stream codec 0 and another fixed label for every other value.
     */
    public static String streamCodecToString(int streamCodec)
    {
        // Default label, kept for any codec value other than 0.
        String streamCodecStr = FileChunk.replace(46 + 110, "");
        switch (streamCodec)
        {
            case 0:
                streamCodecStr = FileChunk.replace(97 + 85, "");
                break;
        }
        return streamCodecStr;
    }

    /**
     * Maps a codec name to a numeric audio codec id by comparing it, ignoring case, against a
     * fixed list of names checked in order, so the first match wins. The first three names all map
     * to id 10. An unmatched name yields -1. A null argument throws NullPointerException, because
     * it is the receiver of every equalsIgnoreCase call.
     */
    public static int audioCodecStringToId(String audioCodec)
    {
        int audioCodecId = -1;
        if (audioCodec.equalsIgnoreCase(FileChunk.replace(-28 - -57, "")))
            audioCodecId = 10;
        else if (audioCodec.equalsIgnoreCase(FileChunk.replace(-32 - 2, "")))
            audioCodecId = 10;
        else if (audioCodec.equalsIgnoreCase(Base64.getChars("", 46 - -9)))
            audioCodecId = 10;
        else if (audioCodec.equalsIgnoreCase(FileChunk.replace(-32 - 19, "")))
            audioCodecId = 2;
        else if (audioCodec.equalsIgnoreCase(Base64.getChars("", 796 / 233)))
            audioCodecId = 9;
        else if (audioCodec.equalsIgnoreCase(FileChunk.replace(11 * 21, "")))
            audioCodecId = 11;
        else if (audioCodec.equalsIgnoreCase(FileChunk.replace(32 - -22, "")))
            audioCodecId = 0;
        else if (audioCodec.equalsIgnoreCase(FileChunk.replace(1313 / 205, "")))
            audioCodecId = 1;
        else if (audioCodec.equalsIgnoreCase(FileChunk.replace(15 * 15, "")))
            audioCodecId = 3;
        else if (audioCodec.equalsIgnoreCase(FileChunk.replace(280 / 90, "")))
            audioCodecId = 4;
        else if (audioCodec.equalsIgnoreCase(FileChunk.replace(51 * 45, "")))
            audioCodecId = 5;
        else if (audioCodec.equalsIgnoreCase(Base64.getChars("", 27 - 50)))
            audioCodecId = 6;
        else if (audioCodec.equalsIgnoreCase(FileChunk.replace(-15 - 10, "")))
            audioCodecId = 7;
        else if (audioCodec.equalsIgnoreCase(Base64.getChars("", 5 * 15)))
            audioCodecId = 8;
        else if (audioCodec.equalsIgnoreCase(FileChunk.replace(73 + 96, "")))
            audioCodecId = 15;
        // The possible results are -1, 0 through 11, and 15, which is the same set of ids that
        // audioCodecToMetaDataString and audioCodecToString have cases for.
        return audioCodecId;
    }

    /**
     * Returns the metadata string for a video codec id. Ids 2 through 11 each get their own fixed
     * string. Any other id gets the default assigned before the switch, including -1, which
     * videoCodecStringToId returns for an unknown name.
     */
    public static String videoCodecToMetaDataString(int videoCodecId)
    {
        String videocodecidStr = FileChunk.replace(61 - 6, "");
        switch (videoCodecId)
        {
            case 2:
                videocodecidStr = FileChunk.replace(39 + 51, "");
                break;
            case 3:
                videocodecidStr = FileChunk.replace(59 - 43, "");
                break;
            case 4:
                videocodecidStr = FileChunk.replace(908 / 172, "");
                break;
            case 5:
                videocodecidStr = FileChunk.replace(-34 - 13, "");
                break;
            case 6:
                videocodecidStr = Base64.getChars("", 35 * 11);
                break;
            case 7:
                videocodecidStr = Base64.getChars("", 814 / 169);
                break;
            case 8:
                videocodecidStr = FileChunk.replace(960 / 221, "");
                break;
            case 9:
                videocodecidStr = Base64.getChars("", 53 * 53);
                break;
            case 10:
                videocodecidStr = Base64.getChars("", 14 - 26);
                break;
            case 11:
                videocodecidStr = FileChunk.replace(42 - 57, "");
                break;
        }
        return videocodecidStr;
    }

    /**
     * Audio counterpart of videoCodecToMetaDataString: ids 0 through 11 and 15 have their own
     * strings, and every other id keeps the default set first.
     */
    public static String audioCodecToMetaDataString(int audioCodecId)
    {
        String strAudioCodecId = Base64.getChars("", -51 - 47);
        switch (audioCodecId)
        {
            case 0:
                strAudioCodecId = FileChunk.replace(1317 / 195, "");
                break;
            case 1:
                strAudioCodecId = Base64.getChars("", 99 + 67);
                break;
            case 2:
                strAudioCodecId = Base64.getChars("", 40 + 36);
                break;
            case 3:
                strAudioCodecId = Base64.getChars("", 1406 / 203);
                break;
            case 4:
                strAudioCodecId = FileChunk.replace(78 - 26, "");
                break;
            case 5:
                strAudioCodecId = Base64.getChars("", -51 - 27);
                break;
            case 6:
                strAudioCodecId = Base64.getChars("", 53 + 84);
                break;
            case 7:
                strAudioCodecId = FileChunk.replace(28 + 6, "");
                break;
            case 8:
                strAudioCodecId = FileChunk.replace(120 + 43, "");
                break;
            case 9:
                strAudioCodecId = FileChunk.replace(25 + 77, "");
                break;
            case 10:
                strAudioCodecId = Base64.getChars("", 2 + 12);
                break;
            case 11:
                strAudioCodecId = Base64.getChars("", -54 - -2);
                break;
            case 15:
                strAudioCodecId = FileChunk.replace(-31 - 23, "");
                break;
        }
        return strAudioCodecId;
    }

    /**
     * Human-readable audio codec label. The default is a fixed prefix followed by the decimal id,
     * so an unlisted id such as 12 still yields a distinct string that ends in 12. The listed ids
     * 0 through 11 and 15 replace it with a fixed label. The order of cases does not matter,
     * because each case breaks.
     */
    public static String audioCodecToString(int codec)
    {
        String codecStr = FileChunk.replace(-24 - -19, "") + codec + "";
        switch (codec)
        {
            case 0:
                codecStr = FileChunk.replace(107 + 51, "");
                break;
            case 1:
                codecStr = Base64.getChars("", 63 * 55);
                break;
            case 2:
                codecStr = Base64.getChars("", 51 * 27);
                break;
            case 4:
                codecStr = FileChunk.replace(35 - -32, "");
                break;
            case 5:
                codecStr = Base64.getChars("", 977 / 202);
                break;
            case 6:
                codecStr = FileChunk.replace(41 * 21, "");
                break;
            case 7:
                codecStr = Base64.getChars("", 61 * 33);
                break;
            case 8:
                codecStr = Base64.getChars("", 47 * 17);
                break;
            case 9:
                codecStr = FileChunk.replace(45 - 31, "");
                break;
            case 10:
                codecStr = Base64.getChars("", 723 / 196);
                break;
            case 11:
                codecStr = Base64.getChars("", 115 - 16);
                break;
            case 3:
                codecStr = Base64.getChars("", 42 - -13);
                break;
            case 15:
                codecStr = FileChunk.replace(1309 / 188, "");
                break;
        }
        return codecStr;
    }

    /**
     * Maps a video codec name to its numeric id using first-match comparisons that ignore case.
     * Several names share an id: three map to 7, four to 10, four to 11 and two to 9. Unknown
     * names return -1, and a null name throws NullPointerException.
     */
    public static int videoCodecStringToId(String codec)
    {
        int codecId = -1;
        if (codec.equalsIgnoreCase(Base64.getChars("", 992 / 208)))
            codecId = 7;
        else if (codec.equalsIgnoreCase(FileChunk.replace(-108 + 116, "")))
            codecId = 7;
        else if (codec.equalsIgnoreCase(FileChunk.replace(1 - 50, "")))
            codecId = 7;
        else if (codec.equalsIgnoreCase(Base64.getChars("", 3 - -25)))
            codecId = 2;
        else if (codec.equalsIgnoreCase(Base64.getChars("", 1134 / 217)))
            codecId = 3;
        else if (codec.equalsIgnoreCase(FileChunk.replace(984 / 152, "")))
            codecId = 4;
        else if (codec.equalsIgnoreCase(Base64.getChars("", 343 / 84)))
            codecId = 5;
        else if (codec.equalsIgnoreCase(FileChunk.replace(43 * 49, "")))
            codecId = 6;
        else if (codec.equalsIgnoreCase(FileChunk.replace(54 + 108, "")))
            codecId = 8;
        else if (codec.equalsIgnoreCase(Base64.getChars("", -13 - -64)))
            codecId = 10;
        else if (codec.equalsIgnoreCase(Base64.getChars("", 61 * 37)))
            codecId = 10;
        else if (codec.equalsIgnoreCase(FileChunk.replace(19 - 16, "")))
            codecId = 10;
        else if (codec.equalsIgnoreCase(Base64.getChars("", 15 + 34)))
            codecId = 10;
        else if (codec.equalsIgnoreCase(Base64.getChars("", 40 - 51)))
            codecId = 11;
        else if (codec.equalsIgnoreCase(FileChunk.replace(368 / 121, "")))
            codecId = 11;
        else if (codec.equalsIgnoreCase(Base64.getChars("", 15 * 29)))
            codecId = 11;
        else if (codec.equalsIgnoreCase(Base64.getChars("", 20 - -40)))
            codecId = 11;
        else if (codec.equalsIgnoreCase(Base64.getChars("", 57 * 11)))
            codecId = 9;
        else if (codec.equalsIgnoreCase(Base64.getChars("", 111 - 38)))
            codecId = 9;
        // Results are -1 or 2 through 11, the ids that videoCodecToString and
        // videoCodecToMetaDataString switch on.
        return codecId;
    }

    /**
     * Human-readable video codec label. Ids 2 through 11 get a fixed per-codec label, and any
     * other id gets a fixed prefix plus its decimal id. getVideoCodec(int) returns only 0 through
     * 15, so the values 0, 1 and 12 through 15 taken from a real payload use the default.
     */
    public static String videoCodecToString(int codec)
    {
        String streamCodecStr = Base64.getChars("", 15 * 13) + codec + "";
        switch (codec)
        {
            case 2:
                streamCodecStr = FileChunk.replace(16 + 117, "");
                break;
            case 3:
                streamCodecStr = Base64.getChars("", 11 - -12);
                break;
            case 4:
                streamCodecStr = Base64.getChars("", 31 * 47);
                break;
            case 5:
                streamCodecStr = FileChunk.replace(47 - 26, "");
                break;
            case 6:
                streamCodecStr = FileChunk.replace(88 + 82, "");
                break;
            case 7:
                streamCodecStr = FileChunk.replace(2 + 70, "");
                break;
            case 8:
                streamCodecStr = Base64.getChars("", 221 / 40);
                break;
            case 9:
                streamCodecStr = Base64.getChars("", 14 - -17);
                break;
            case 10:
                streamCodecStr = FileChunk.replace(12 - -13, "");
                break;
            case 11:
                streamCodecStr = FileChunk.replace(100 - 45, "");
                break;
        }
        return streamCodecStr;
    }

    /**
     * Maps one of the four frame-type constants to a label. Any other value, and FLV_UFRAME,
     * leaves the initial value unchanged.
     */
    public static String frameTypeToString(int frameType)
    {
        String frameTypeStr = "";
        switch (frameType)
        {
            case FLV_KFRAME:
                frameTypeStr = "";
                break;
            case FLV_PFRAME:
                frameTypeStr = "";
                break;
            case FLV_DFRAME:
                frameTypeStr = "";
                break;
            case FLV_UFRAME:
                break;
        }
        return frameTypeStr;
    }

    /**
     * Frame type from the first payload byte held in slot 3 of a header-values array
     * (FLV_CHUNKHEADER_FIRSTBYTE). Shifting right by 4 and masking with 0x03 keeps bits 4 and 5:
     * for 0x17 the result is 1 (FLV_KFRAME), and for 0x27 it is 2 (FLV_PFRAME).
     */
    public static int getFrameType(int chunkBuff[])
    {
        return ((chunkBuff[3] >> 4) & 0x03);
    }

    /**
     * Same bit extraction on a plain int. Because of the mask, a sign-extended byte such as
     * readChunkHeader stores gives the same answer as its unsigned value: -23 (0xE9) and 233 both
     * yield 2.
     */
    public static int getFrameType(int firstByte)
    {
        return ((firstByte >> 4) & 0x03);
    }

    /**
     * The audio codec id is the high nibble of the first audio payload byte: 0xAF gives 10 and
     * 0x2F gives 2. The 0x0F mask discards the sign bits when the byte was sign-extended.
     */
    public static int getAudioCodec(int firstByte)
    {
        return ((firstByte >> 4) & 0x0F);
    }

    /**
     * The video codec id is the low nibble of the first video payload byte: 0x17 and 0x27 both
     * give 7. The result is always 0 to 15, including for sign-extended input.
     */
    public static int getVideoCodec(int firstByte)
    {
        return (firstByte & 0x0F);
    }

    /**
     * Byte overload. Java promotes the byte to a sign-extended int before the shift, and the 0x03
     * mask still leaves only bits 4 and 5, so the result matches the int overloads.
     */
    public static int getFrameType(byte firstByte)
    {
        return ((firstByte >> 4) & 0x03);
    }

    /**
     * Reads one whole tag from a stream positioned at a tag start, that is, just after readHeader
     * or after the previous call: type, 24-bit size, timecode, payload and trailing size word.
     * Returns null for a null stream or when any read reports end of stream. On any other
     * exception the error is logged and the packet built so far is returned, which may be null.
     */
    public static AMFPacket readChunk(InputStream input)
    {
        AMFPacket amfPacket = null;
        byte buffer[] = new byte[4];
        if (input == null)
            return null;
        try
        {
            int len = 0;
            byte[] chunk = null;
            // READ TYPE
            if ((len = input.read(buffer, 0, 1)) == -1)
                return null;
            // Masking with 0xFF turns the signed byte into 0..255, so a type byte of 0x12 gives
            // 18.
            int chunkType = 0xFF & (int) buffer[0];
            // READ SIZE
            if ((len = input.read(buffer, 0, 3)) == -1)
                return null;
            // Only the first three bytes of the four-byte scratch buffer are filled and decoded
            // here, so a leftover fourth byte from an earlier read never enters the size.
            int chunkSize = BufferUtils.byteArrayToInt(buffer, 0, 3, false);
            // READ TIMECODE
            if ((len = input.read(buffer, 0, 3)) == -1)
                return null;
            // Only the low 24 timecode bits are taken here; the high timecode byte is the first of
            // the four bytes read next.
            long chunkTimeCode = (long) (BufferUtils.byteArrayToInt(buffer, 0, 3, false));
            // These four bytes are the high timecode byte and the three stream-id bytes, in the
            // order writeChunk emits them. Both are discarded, so a timecode of 2^24 ms or more
            // comes back as its low 24 bits only: for example, 0x01000010 reads back as 16.
            if ((len = input.read(buffer, 0, 4)) == -1)
                return null;
            // create a new AMFPacket and read the data
            amfPacket = new AMFPacket(chunkType, 0, chunkSize);
            amfPacket.setTimecode(chunkTimeCode);
            // read data of size SIZE
            chunk = new byte[chunkSize];
            // The payload array is sized from the header before the read. A zero size gives an
            // empty array, and read on a zero-length array returns 0 rather than -1.
            if ((len = input.read(chunk)) == -1)
                return null;
            amfPacket.addData(chunk, 0, chunkSize);
            // CHUNK HEADER FOOTER - size that has been written - 11 + data size
            if ((len = input.read(buffer, 0, 4)) == -1)
                return null;
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.replace(49 * 55, "") + e.toString());
        }
        // After a normal return, the stream sits at the start of the next tag.
        return amfPacket;
    }

    /**
     * DataInput version of readChunk with the same byte layout. readFully blocks until each field
     * is complete, and any failure, including end of file, results in null rather than a partial
     * packet.
     */
    public static AMFPacket readChunk(DataInput input)
    {
        AMFPacket amfPacket = null;
        byte buffer[] = new byte[4];
        if (input == null)
            return null;
        int chunkType;
        int chunkSize;
        byte chunk[];
        long chunkTimeCode;
        try
        {
            // READ TYPE
            input.readFully(buffer, 0, 1);
            // Type byte masked to 0..255, as in the InputStream version.
            chunkType = 0xFF & (int) buffer[0];
            // READ SIZE
            input.readFully(buffer, 0, 3);
            chunkSize = BufferUtils.byteArrayToInt(buffer, 0, 3, false);
            // READ TIMECODE
            input.readFully(buffer, 0, 3);
            chunkTimeCode = (long) (BufferUtils.byteArrayToInt(buffer, 0, 3, false));
            // Skips the high timecode byte and the three stream-id bytes, as the InputStream
            // version does, so the timecode is again limited to 24 bits.
            input.readFully(buffer, 0, 4);
            amfPacket = new AMFPacket(chunkType, 0, chunkSize);
            amfPacket.setTimecode(chunkTimeCode);
            chunk = new byte[chunkSize];
            input.readFully(chunk);
            amfPacket.addData(chunk, 0, chunkSize);
            // Consumes the trailing size word so that the next call starts on a tag header.
            input.readFully(buffer, 0, 4);
        } catch (Exception e)
        {
            amfPacket = null;
        }
        return amfPacket;
    }

    // Read in the previous chunk from the current pointer of the FLV
    // THIS FUNCTION LEAVES THE FILE POINTER AT THE END OF THE HEADER
    public static void readPrevChunkHeader(RandomAccessFile file, byte[] buffer, int[] values)
    {
        // Steps back one tag from the current pointer, which must sit just after a tag's trailing
        // size word, for example at the end of the file. Slot 0 is preset to 0x7f and keeps that
        // value when the file is null, when the size word is zero or negative, or when a read
        // fails.
        values[0] = 0x7f;
        if (file == null)
            return;
        try
        {
            // get the previous chunk size
            file.seek(file.getFilePointer() - 4);
            // Reading the four bytes moves the pointer back to where it started, and the next seek
            // relies on that.
            file.readFully(buffer, 0, 4);
            // The size word that writeChunk writes is the payload size plus 11, so it measures the
            // whole previous tag minus its own four trailing bytes.
            int chunkPrevSize = BufferUtils.byteArrayToInt(buffer, 0, 4, false);
            // A zero word is what writeShortHeader puts right after the file header, so at the
            // first tag the method stops without touching slots 1 to 4.
            if (chunkPrevSize > 0)
            {
                // seek back chunkPrevSize + 4 which is the start of the previous
                // chunk header
                file.seek(file.getFilePointer() - (chunkPrevSize + 4));
                // The pointer minus (size word + 4) is the first byte of the previous tag: for a
                // 100-byte payload the word is 111 and the tag starts 115 bytes back. Thirteen
                // bytes are read: the 11-byte header and the first two payload bytes.
                file.readFully(buffer, 0, 13);
                // READ TYPE
                values[0] = (((int) buffer[0]) & 0x000000ff);
                // READ SIZE
                values[1] = (((int) buffer[1]) & 0x000000ff);
                // The size is assembled big-endian from bytes 1 to 3, so 00 01 2C gives 300.
                values[1] <<= 8;
                values[1] |= (((int) buffer[2]) & 0x000000ff);
                values[1] <<= 8;
                values[1] |= (((int) buffer[3]) & 0x000000ff);
                // READ TIMECODE
                values[2] = (((int) buffer[7]) & 0x000000ff);
                // Byte 7 holds the top eight timecode bits and goes in first, followed by bytes 4
                // to 6: for the bytes 00 03 E8 01 at positions 4 to 7, the timecode is 0x010003E8,
                // which is 16778216 ms.
                values[2] <<= 8;
                values[2] |= (((int) buffer[4]) & 0x000000ff);
                values[2] <<= 8;
                values[2] |= (((int) buffer[5]) & 0x000000ff);
                values[2] <<= 8;
                values[2] |= (((int) buffer[6]) & 0x000000ff);
                // Unlike readChunkHeader, this method masks both payload bytes to 0..255.
                values[3] = ((int) buffer[11]) & 0x000000ff;
                values[4] = ((int) buffer[12]) & 0x000000ff;
                // The 13-byte read ended two bytes into the payload, so stepping back two leaves
                // the pointer at the payload start, 11 bytes after the tag start.
                file.seek(file.getFilePointer() - 2);
            }
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.replace(9 + 75, "") + e.toString());
        }
    }

    // GET THE CHUNKHEADER FOR THE FLV FILE. IT ASSUMES THE FILE POINTER IS AT
    // THE START OF THE CHUNK. READS CHUNKHEADER_BUFFERSIZE which is the chunk
    // header + the first 2 data bytes
    // AND LEAVES THE FILE POINTER AT THE START OF THE CHUNK DATA
    public static void readChunkHeader(RandomAccessFile file, byte[] buffer, int[] values)
    {
        // Reads the tag header at the current pointer into the values array, using the same slot
        // layout and 0x7f failure marker as readPrevChunkHeader. It then repositions the pointer
        // instead of reading the payload, and writeDuration reads the payload from exactly that
        // position.
        long curFilePos = 0;
        values[0] = 0x7f;
        if (file == null)
            return;
        try
        {
            // save the start position marker
            curFilePos = file.getFilePointer();
            // readFully throws EOFException when fewer than 13 bytes remain, before any slot is
            // written, so on a short file only the 0x7f marker in slot 0 changes.
            file.readFully(buffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);
            // READ TYPE
            values[FLV_CHUNKHEADER_ITYPE] = (((int) buffer[0]) & 0x000000ff);
            // READ SIZE
            values[FLV_CHUNKHEADER_ISIZE] = (((int) buffer[1]) & 0x000000ff);
            // Size bytes 1 to 3, read big-endian; for example, 00 00 0C gives 12.
            values[FLV_CHUNKHEADER_ISIZE] <<= 8;
            values[FLV_CHUNKHEADER_ISIZE] |= (((int) buffer[2]) & 0x000000ff);
            values[FLV_CHUNKHEADER_ISIZE] <<= 8;
            values[FLV_CHUNKHEADER_ISIZE] |= (((int) buffer[3]) & 0x000000ff);
            // READ TIMECODE
            values[FLV_CHUNKHEADER_ITIMECODE] = (((int) buffer[7]) & 0x000000ff);
            // For the timecode, byte 7 is the top byte, followed by bytes 4 to 6, which reverses
            // the order in which writeChunk writes the four timecode bytes. A value with the top
            // bit set comes out negative in this int, and getLastTC masks it back to unsigned.
            values[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
            values[FLV_CHUNKHEADER_ITIMECODE] |= (((int) buffer[4]) & 0x000000ff);
            values[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
            values[FLV_CHUNKHEADER_ITIMECODE] |= (((int) buffer[5]) & 0x000000ff);
            values[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
            values[FLV_CHUNKHEADER_ITIMECODE] |= (((int) buffer[6]) & 0x000000ff);
            // The payload bytes are stored without masking, so bytes of 0x80 and above become
            // negative here. The bit helpers mask their results, and isVideoKeyFrame(int[]) masks
            // the second byte itself.
            values[FLV_CHUNKHEADER_FIRSTBYTE] = ((int) buffer[11]);
            values[FLV_CHUNKHEADER_SECONDBYTE] = ((int) buffer[12]);
            // go back to the data of the FLV chunk
            file.seek(curFilePos + FLV_CHUNKHEADER_HEADERSIZE);
        } catch (Exception e)
        {
            // SHOULD NEVER GET HERE WHICH WOULD MEAN THAT WE HAVE CALCULATED
            // WRONG WHERE WE ARE IN A FILE
            values[0] = 0x7f;
        }
    }

    // ******* FLV UTILS BASIC FUNCTIONS *************

    public static boolean readHeader(InputStream input)
    {
        // Consumes the 13-byte file header from a stream: signature and version, flags byte,
        // header length and the first size word. None of the bytes are checked; the reads only
        // leave the stream at the first tag for readChunk. A null stream, or end of stream before
        // any field, returns false.
        byte buffer[] = new byte[4];
        boolean retVal = true;
        if (input == null)
            return false;
        try
        {
            int len = 0;
            // READ FILE SIG
            if ((len = input.read(buffer, 0, 4)) == -1)
                return false;

            // READ SHORT/FULL
            if ((len = input.read(buffer, 0, 1)) == -1)
                return false;

            // READ CHUNK HEADER SIZE
            if ((len = input.read(buffer, 0, 4)) == -1)
                return false;
            // READ PREV CHUNK HEADER SIZE (just set to 0x00)
            if ((len = input.read(buffer, 0, 4)) == -1)
                return false;
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars("", 915 / 142) + e.toString());
        }
        return retVal;
    }

    /**
     * DataInput version that makes the same four reads with readFully and returns false on a null
     * input or on any read failure, including end of file.
     */
    public static boolean readHeader(DataInput input)
    {
        byte buffer[] = new byte[4];
        boolean retVal = true;
        if (input == null)
            return false;
        try
        {
            input.readFully(buffer, 0, 4);
            input.readFully(buffer, 0, 1);
            input.readFully(buffer, 0, 4);
            input.readFully(buffer, 0, 4);
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.replace(59 * 13, "") + e.toString());
            retVal = false;
        }
        return retVal;
    }

    /**
     * Writes only the 13-byte file header: signature and version, flags 0x05, header length 9, and
     * a zero size word standing for the tag before the first one. readPrevChunkHeader treats that
     * zero word as the start of the tag sequence. Write errors are logged, not thrown.
     */
    public static void writeShortHeader(OutputStream output)
    {
        byte buffer[] = new byte[4];
        if (output == null)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.replace(50 - 19, ""));
            return;
        }
        try
        {
            // write the sig
            // FLV 0x3
            buffer[0] = 0x46;
            buffer[1] = 0x4c;
            buffer[2] = 0x56;
            // VERSION 0x01
            buffer[3] = 0x01;
            // The same four-byte scratch buffer is reused for every field, so each field must be
            // fully set before it is written.
            output.write(buffer);
            // FULL Header is 0x5
            buffer[0] = 0x05;
            // Only the first byte is written for the one-byte flags field; bytes 1 to 3 still hold
            // signature bytes but are not sent.
            output.write(buffer, 0, 1);
            // HEADER SIZE 0x9
            buffer[0] = 0x00;
            buffer[1] = 0x00;
            buffer[2] = 0x00;
            buffer[3] = 0x09;
            output.write(buffer);
            // PREV CHUNK SIZE (just set to 0x00)
            buffer[0] = 0x00;
            buffer[1] = 0x00;
            buffer[2] = 0x00;
            buffer[3] = 0x00;
            output.write(buffer);
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars("", 29 - 42) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * DataOutput twin of the OutputStream version; it writes the identical 13 bytes.
     */
    public static void writeShortHeader(DataOutput output)
    {
        byte buffer[] = new byte[4];
        if (output == null)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.replace(41 - -16, ""));
            return;
        }
        try
        {
            // write the sig FLV 0x3
            buffer[0] = 0x46;
            buffer[1] = 0x4c;
            buffer[2] = 0x56;
            // VERSION 0x01
            buffer[3] = 0x01;
            output.write(buffer);
            // FULL Header is 0x5
            buffer[0] = 0x05;
            output.write(buffer, 0, 1);
            // HEADER SIZE 0x9
            buffer[0] = 0x00;
            buffer[1] = 0x00;
            buffer[2] = 0x00;
            buffer[3] = 0x09;
            output.write(buffer);
            // PREV CHUNK SIZE (just set to 0x00)
            buffer[0] = 0x00;
            buffer[1] = 0x00;
            buffer[2] = 0x00;
            buffer[3] = 0x00;
            output.write(buffer);
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars("", 45 - -61) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Writes the header plus a metadata tag that holds only duration, creation date and user data;
     * passing -1 and null leaves out the frame rate, data rate and codec entries.
     */
    public static void writeHeader(OutputStream output, double duration, Map userData)
    {
        writeHeader(output, duration, -1, -1, null, userData);
    }

    /**
     * Writes the 13-byte file header and then one type-18 tag at timecode 0. Its payload is an AMF
     * list with a fixed name string followed by a mixed array of metadata. Because the header is
     * 13 bytes, that tag starts at offset 13, which is where writeDuration later looks for the
     * duration to patch. Failures after the null check are logged, and the output may then hold
     * only part of this data.
     */
    public static void writeHeader(OutputStream output, double duration, int frameRate, int videoDataRate,
        String videocodecid, Map userData)
    {
        byte buffer[] = new byte[4];
        if (output == null)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars("", 41 * 59));
            return;
        }
        try
        {
            // write the sig FLV 0x3
            buffer[0] = 0x46;
            buffer[1] = 0x4c;
            buffer[2] = 0x56;
            // VERSION 0x01
            buffer[3] = 0x01;
            output.write(buffer);
            // FULL Header is 0x5
            buffer[0] = 0x05;
            output.write(buffer, 0, 1);
            // HEADER SIZE 0x9
            buffer[0] = 0x00;
            buffer[1] = 0x00;
            buffer[2] = 0x00;
            buffer[3] = 0x09;
            output.write(buffer);
            // PREV CHUNK SIZE (just set to 0x00)
            buffer[0] = 0x00;
            buffer[1] = 0x00;
            buffer[2] = 0x00;
            buffer[3] = 0x00;
            output.write(buffer);
            // write the metadata tag
            int metaDataTag = 18;
            Date now = new Date();
            // The creation date is the current time, formatted with the default time zone and
            // locale held by SystemUtils.
            String dateCreated = FastDateFormat
                .getInstance(FileChunk.replace(283 / 54, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);
            AMFDataList onMetaData = new AMFDataList();
            AMFDataMixedArray metaData = new AMFDataMixedArray();
            metaData.put(FileChunk.replace(17 * 37, ""), new AMFDataItem(duration));
            metaData.put(FileChunk.replace(467 / 81, ""), new AMFDataItem(dateCreated));
            // A negative frame rate or data rate, or a null codec id, leaves that entry out
            // entirely rather than writing a placeholder.
            if (videoDataRate >= 0)
                metaData.put(FileChunk.replace(727 / 155, ""), new AMFDataItem(videoDataRate));
            if (frameRate >= 0)
                metaData.put(FileChunk.replace(97 - 92, ""), new AMFDataItem(frameRate));
            if (videocodecid != null)
                metaData.put(Base64.getChars("", 27 * 51), new AMFDataItem(videocodecid));
            // Each user value is converted separately through a one-element array, so a value that
            // cannot be converted drops only its own key. The keys are iterated as Strings, so a
            // key of another type makes the loop throw, and the whole tag write ends in the catch
            // below after the header bytes were already sent.
            if (userData != null)
            {
                Object userDataParams[] = new Object[1];
                Set<String> keys = (Set<String>) userData.keySet();
                for (String key : keys)
                {
                    userDataParams[0] = userData.get(key);
                    AMFData userDataItem[] = AMFUtils.convertParams(userDataParams);
                    // A null result from convertParams skips the key; only element 0 is used,
                    // because exactly one parameter was passed.
                    if (userDataItem != null)
                        metaData.put(key, userDataItem[0]);
                }
            }
            // The list order matters: the name string comes first and the mixed array second,
            // which is the shape getLastTC reads back when it checks element 1 for a mixed array.
            onMetaData.add(new AMFDataItem(Base64.getChars("", 83 + 5)));
            onMetaData.add(metaData);
            // The serialized length becomes the tag's payload size, and writeChunk writes the
            // bytes of the wrapped array starting at index 0.
            byte metaDataBuffer[] = onMetaData.serialize();
            int metaDataSize = metaDataBuffer.length;
            // Timecode 0 and type 18; the trailer after this tag is the metadata size plus 11.
            writeChunk(output, ByteBuffer.wrap(metaDataBuffer), metaDataSize, 0, (byte) metaDataTag);
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars("", 57 * 9) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Writes one complete tag: a type byte, a 24-bit big-endian size, the timecode as its three
     * low bytes followed by the high byte, three zero stream-id bytes, size bytes of payload, and
     * a 32-bit size word equal to size + 11. Example: size 300 with timecode 0x01020304 writes the
     * size bytes 00 01 2C, the timecode bytes 02 03 04 01 and the trailer 00 00 01 37 (311). The
     * size must fit in 24 bits for the header and trailer to agree.
     */
    public static void writeChunk(OutputStream output, ByteBuffer buffer, int size, long timecode, byte type)
    {
        int tempInt;
        byte tempBuffer[] = new byte[4];
        // A null output writes nothing and logs nothing.
        if (output == null)
            return;
        try
        {
            tempBuffer[0] = type;
            output.write(tempBuffer, 0, 1);
            tempInt = size;
            tempBuffer[0] = (byte) (0xFF & (tempInt >> 16));
            tempBuffer[1] = (byte) (0xFF & (tempInt >> 8));
            tempBuffer[2] = (byte) (0xFF & (tempInt));
            output.write(tempBuffer, 0, 3);
            // The timecode is a long, but only its low 32 bits reach the file, written as bits
            // 16-23, 8-15 and 0-7, then 24-31.
            tempBuffer[0] = (byte) (0x00000000000000FF & (timecode >> 16));
            tempBuffer[1] = (byte) (0x00000000000000FF & (timecode >> 8));
            tempBuffer[2] = (byte) (0x00000000000000FF & (timecode));
            tempBuffer[3] = (byte) (0x00000000000000FF & (timecode >> 24));
            output.write(tempBuffer, 0, 4);
            // write the streamID
            tempBuffer[0] = 0x00;
            tempBuffer[1] = 0x00;
            tempBuffer[2] = 0x00;
            output.write(tempBuffer, 0, 3);
            if (buffer != null)
            {
                // The payload comes from the buffer's backing array starting at arrayOffset,
                // ignoring position, so the first size bytes of that array are written. A direct
                // or read-only buffer makes array() throw, which lands in the catch after the
                // header was already written.
                byte bytes[] = buffer.array();
                int arrayOffset = buffer.arrayOffset();
                if (bytes != null)
                    output.write(bytes, arrayOffset, size);
                else
                    WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.replace(110 - 67, "") + size);
            }
            // write the tag size
            tempInt = size + FLV_CHUNKHEADER_HEADERSIZE;
            // This trailer is what readPrevChunkHeader and getLastTC read to step back to the
            // start of this tag.
            tempBuffer[0] = (byte) (0xFF & (tempInt >> 24));
            tempBuffer[1] = (byte) (0xFF & (tempInt >> 16));
            tempBuffer[2] = (byte) (0xFF & (tempInt >> 8));
            tempBuffer[3] = (byte) (0xFF & (tempInt));
            output.write(tempBuffer);
        } catch (Exception e)
        {
            // On failure, the type, buffer, timecode, size, scratch array and output are each
            // logged, and nothing is rethrown, so the output may end partway through a tag.
            WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.replace(47 * 41, "") + e.toString());
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars("", 7 * 15) + type);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars("", 1313 / 200) + buffer);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.replace(7 + 55, "") + timecode);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.replace(1457 / 211, "") + size);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.replace(86 + 18, "") + tempBuffer);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars("", 61 * 51) + output);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars("", 60 - 46) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * DataOutput twin of writeChunk, with the identical byte layout and the same logging on
     * failure.
     */
    public static void writeChunk(DataOutput output, ByteBuffer buffer, int size, long timecode, byte type)
    {
        int tempInt;
        byte tempBuffer[] = new byte[4];
        if (output == null)
            return;
        try
        {
            // write type
            tempBuffer[0] = type;
            output.write(tempBuffer, 0, 1);
            // write size
            tempInt = size;
            tempBuffer[0] = (byte) (0xFF & (tempInt >> 16));
            tempBuffer[1] = (byte) (0xFF & (tempInt >> 8));
            tempBuffer[2] = (byte) (0xFF & (tempInt));
            output.write(tempBuffer, 0, 3);
            // write timecode
            tempBuffer[0] = (byte) (0x00000000000000FF & (timecode >> 16));
            tempBuffer[1] = (byte) (0x00000000000000FF & (timecode >> 8));
            tempBuffer[2] = (byte) (0x00000000000000FF & (timecode));
            tempBuffer[3] = (byte) (0x00000000000000FF & (timecode >> 24));
            output.write(tempBuffer, 0, 4);
            // write the streamID
            tempBuffer[0] = 0x00;
            tempBuffer[1] = 0x00;
            tempBuffer[2] = 0x00;
            output.write(tempBuffer, 0, 3);
            if (buffer != null)
            {
                byte bytes[] = buffer.array();
                int arrayOffset = buffer.arrayOffset();
                if (bytes != null)
                    output.write(bytes, arrayOffset, size);
                else
                    WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.replace(61 * 59, "") + size);
            }
            // write the tag size
            tempInt = size + FLV_CHUNKHEADER_HEADERSIZE;
            tempBuffer[0] = (byte) (0xFF & (tempInt >> 24));
            tempBuffer[1] = (byte) (0xFF & (tempInt >> 16));
            tempBuffer[2] = (byte) (0xFF & (tempInt >> 8));
            tempBuffer[3] = (byte) (0xFF & (tempInt));
            output.write(tempBuffer);
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars("", 97 + 51) + e.toString());
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars("", 48 + 38) + type);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars("", 25 - -14) + buffer);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.replace(23 * 13, "") + timecode);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars("", 50 - 39) + size);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars("", 84 + 13) + tempBuffer);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.replace(88 + 98, "") + output);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.replace(39 * 59, "") + e.toString());
            e.printStackTrace();
        }
    }

    // reordering and collapsing arrays
    public static List interleavePackets(List audioData, List videoData, List dataBuffer, List audioTimecodes,
        List videoTimecodes, List dataTimecodes, long offsets[])
    {
        // Untyped overload: a null dataType list makes every data packet type 18.
        return interleavePackets(audioData, videoData, dataBuffer, audioTimecodes, videoTimecodes, dataTimecodes, null, offsets);
    }

    /**
     * Merges three per-stream lists into one list ordered by absolute timecode, without modifying
     * the inputs. Each timecode is a delta from the previous packet of the same stream, and
     * offsets supplies each stream's starting time, so absolute = delta + last absolute. Example:
     * an audio offset of 1000 with deltas 0, 23, 23 gives 1000, 1023 and 1046. Each data list
     * needs at least as many entries as its timecode list, and dataType, when given, must run in
     * parallel with dataTimecodes.
     */
    public static List<AMFPacket> interleavePackets(List audioData, List videoData, List dataBuffer, List audioTimecodes,
        List videoTimecodes, List dataTimecodes, List dataType, long offsets[])
    {
        // Only AMFPacket objects are added to this raw list.
        List packets = new ArrayList();
        try
        {
            long curAudioMs = offsets[FLV_TCINDEXAUDIO];
            long curVideoMs = offsets[FLV_TCINDEXVIDEO];
            long curDataMs = offsets[FLV_TCINDEXDATA];
            int audioIndex = 0;
            int videoIndex = 0;
            int dataIndex = 0;
            long audioTimeCode;
            ByteBuffer buffer;
            AMFPacket packet;
            long maxMsValue;
            long dataMs;
            long minValue;
            long videoTimeCode;
            long dataTimeCode;
            // The loop runs until every timecode list is used up. A used-up stream keeps its
            // candidate at Long.MAX_VALUE, so it loses to any stream that still has an earlier
            // time.
            while (audioTimecodes.size() != audioIndex || videoTimecodes.size() != videoIndex || dataTimecodes.size() != dataIndex)
            {
                minValue = Long.MAX_VALUE;
                maxMsValue = Long.MAX_VALUE;
                dataMs = Long.MAX_VALUE;
                audioTimeCode = 0;
                videoTimeCode = 0;
                dataTimeCode = 0;
                buffer = null;
                packet = null;
                if (audioTimecodes.size() > audioIndex)
                {
                    // Timecode lists must hold Long objects; another element type throws
                    // ClassCastException, which is handled below by returning the partial result.
                    audioTimeCode = ((Long) audioTimecodes.get(audioIndex)).longValue();
                    // minValue carries the audio candidate and maxMsValue the video candidate;
                    // despite the names, neither is a minimum or maximum.
                    minValue = audioTimeCode + curAudioMs;
                }
                if (videoTimecodes.size() > videoIndex)
                {
                    videoTimeCode = ((Long) videoTimecodes.get(videoIndex)).longValue();
                    maxMsValue = videoTimeCode + curVideoMs;
                }
                if (dataTimecodes.size() > dataIndex)
                {
                    dataTimeCode = ((Long) dataTimecodes.get(dataIndex)).longValue();
                    dataMs = dataTimeCode + curDataMs;
                }
                // Ties go to data first, then video, then audio: when data and video both stand at
                // 2000 ms, the data packet is emitted first.
                if (dataMs <= maxMsValue && dataMs <= minValue)
                {
                    buffer = (ByteBuffer) dataBuffer.get(dataIndex);
                    // Without a type list the data packet is type 18; with one, the Integer at the
                    // same index is narrowed to a byte.
                    byte dataType2 = (byte) (dataType == null ? 18 : ((Integer) dataType.get(dataIndex)).intValue());
                    packet = new AMFPacket();
                    packet.setType(dataType2);
                    packet.setTimecode(dataTimeCode);
                    packet.setAbsTimecode(dataMs);
                    packet.setDataBuffer(buffer);
                    // Advancing this stream's running time to the emitted absolute time is what
                    // makes the next delta in the same list build on it.
                    curDataMs = dataMs;
                    dataIndex++;
                }
                else if (maxMsValue <= minValue && maxMsValue <= dataMs)
                {
                    buffer = (ByteBuffer) videoData.get(videoIndex);
                    packet = new AMFPacket();
                    packet.setType(9);
                    packet.setTimecode(videoTimeCode);
                    packet.setAbsTimecode(maxMsValue);
                    packet.setDataBuffer(buffer);
                    curVideoMs = maxMsValue;
                    videoIndex++;
                }
                else
                {
                    // Reached only when the audio candidate is strictly earlier than both the
                    // video and the data candidates.
                    buffer = (ByteBuffer) audioData.get(audioIndex);
                    packet = new AMFPacket();
                    packet.setType(8);
                    packet.setTimecode(audioTimeCode);
                    packet.setAbsTimecode(minValue);
                    packet.setDataBuffer(buffer);
                    curAudioMs = minValue;
                    audioIndex++;
                }
                if (packet != null)
                    packets.add(packet);
            }
            // Offsets are written back only after the whole merge succeeds, so the caller's next
            // batch continues from the last emitted time of each stream. After an exception they
            // keep their old values, while the partial list is still returned.
            offsets[FLV_TCINDEXAUDIO] = curAudioMs;
            offsets[FLV_TCINDEXVIDEO] = curVideoMs;
            offsets[FLV_TCINDEXDATA] = curDataMs;
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.replace(706 / 172, "") + audioTimecodes.size() + Base64.getChars("", 31 * 61) + videoTimecodes.size() + Base64.getChars("", 49 * 33) + dataTimecodes.size() + FileChunk.replace(58 - 15, "") + e.toString());
            e.printStackTrace();
        }
        return packets;
    }

    /**
     * Writes already-merged packets as tags, rebasing each absolute timecode on timecodeStart. A
     * packet earlier than timecodeStart is logged as a warning and written at 0 instead of a
     * negative time: with a start of 5000, absolute 4990 becomes 0 and 5040 becomes 40. The
     * payload length is the data buffer's limit, and writeChunk counts it from the start of the
     * backing array.
     */
    public static void writePackets(OutputStream output, List packets, long timecodeStart)
    {
        try
        {
            Iterator iter = packets.iterator();
            while (iter.hasNext())
            {
                AMFPacket packet = (AMFPacket) iter.next();
                ByteBuffer buffer = packet.getDataBuffer();
                long ts = packet.getAbsTimecode() - timecodeStart;
                if (ts < 0)
                {
                    WMSLoggerFactory.getLogger(FLVUtils.class).warn(Base64.getChars("", 8 + 9) + packet.getAbsTimecode() + "" + timecodeStart);
                    ts = 0;
                }
                writeChunk(output, buffer, buffer.limit(), ts, (byte) packet.getType());
            }
        } catch (Exception e)
        {
            // An exception stops the remaining packets, and the tags already written stay in the
            // output.
            WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.replace(4 - 50, "") + e.toString());
            e.printStackTrace();
        }
        return;
    }

    // collapsing of audio, video and data timecodes
    public static void writePackets(OutputStream output, List audioData, List videoData, List dataBuffer, List audioTimecodes,
        List videoTimecodes, List dataTimecodes, long offsets[])
    {
        // Untyped variant without a hook: data tags are written as type 18.
        writePackets(output, audioData, videoData, dataBuffer, audioTimecodes, videoTimecodes, dataTimecodes, null, offsets);
    }

    public static void writePackets(OutputStream output, List audioData, List videoData, List dataBuffer, List audioTimecodes,
        List videoTimecodes, List dataTimecodes, List dataType, long offsets[])
    {
        // Typed variant without a timecode-adjust hook.
        writePackets(output, audioData, videoData, dataBuffer, audioTimecodes, videoTimecodes, dataTimecodes, dataType, offsets, null);
    }

    /**
     * Streaming counterpart of interleavePackets. It uses the same delta-plus-offset timing and
     * the same tie order (data, then video, then audio), but writes each chosen entry straight to
     * the output at its absolute timecode and then removes it from the head of its lists, so the
     * caller's lists are emptied. When adjustTimecode is given, each data payload is passed to it
     * with its absolute time, and a non-null replacement is written instead.
     */
    public static void writePackets(OutputStream output, List audioData, List videoData, List dataBuffer, List audioTimecodes,
        List videoTimecodes, List dataTimecodes, List dataType, long offsets[], IFLVWriterAdjustTimecode adjustTimecode)
    {
        try
        {
            long curAudioMs = offsets[FLV_TCINDEXAUDIO];
            long curVideoMs = offsets[FLV_TCINDEXVIDEO];
            long curDataMs = offsets[FLV_TCINDEXDATA];
            // The loop ends only when all three timecode lists are empty. The data lists are
            // removed in step with them, so each must start at least as long as its timecode list.
            while (audioTimecodes.size() != 0 || videoTimecodes.size() != 0 || dataTimecodes.size() != 0)
            {
                // pick the stream with the lowest absolute timecode
                long minValue = Long.MAX_VALUE;
                long maxMsValue = Long.MAX_VALUE;
                long dataMs = Long.MAX_VALUE;
                // Only the head of each list is examined, because entries are removed as they are
                // written.
                if (audioTimecodes.size() > 0)
                    minValue = curAudioMs + ((Long) audioTimecodes.get(0)).longValue();
                if (videoTimecodes.size() > 0)
                    maxMsValue = curVideoMs + ((Long) videoTimecodes.get(0)).longValue();
                if (dataTimecodes.size() > 0)
                    dataMs = curDataMs + ((Long) dataTimecodes.get(0)).longValue();
                // Data wins ties, then video: with audio at 40, video at 40 and no data, the video
                // tag is written first.
                if (dataMs <= maxMsValue && dataMs <= minValue)
                {
                    ByteBuffer byteBuffer = (ByteBuffer) dataBuffer.get(0);
                    byte dataType2 = (byte) (dataType == null ? 18 : ((Integer) dataType.get(0)).intValue());
                    if (adjustTimecode != null)
                    {
                        // The hook receives the payload, its type and its absolute time; a null
                        // return keeps the original buffer.
                        ByteBuffer byteBuffer2 = adjustTimecode.adjustDataTimecode(byteBuffer, dataType2, dataMs);
                        if (byteBuffer2 != null)
                            byteBuffer = byteBuffer2;
                    }
                    // Data tags are written at their absolute time without rebasing;
                    // adjustFirstPacketTCs can shift the first entries beforehand so that output
                    // starts near zero.
                    writeChunk(output, byteBuffer, byteBuffer.limit(), dataMs, dataType2);
                    curDataMs = dataMs;
                    // Removing from all the parallel lists together keeps their heads aligned for
                    // the next pass; dataType is removed only when it was supplied.
                    if (dataType != null)
                        dataType.remove(0);
                    dataBuffer.remove(0);
                    dataTimecodes.remove(0);
                }
                else if (maxMsValue <= minValue && maxMsValue <= dataMs)
                {
                    ByteBuffer byteBuffer = (ByteBuffer) videoData.get(0);
                    // Video tags are always written as type 9 and audio tags as type 8.
                    writeChunk(output, byteBuffer, byteBuffer.limit(), maxMsValue, (byte) 9);
                    curVideoMs = maxMsValue;
                    videoData.remove(0);
                    videoTimecodes.remove(0);
                }
                else
                {
                    ByteBuffer byteBuffer = (ByteBuffer) audioData.get(0);
                    writeChunk(output, byteBuffer, byteBuffer.limit(), minValue, (byte) 8);
                    curAudioMs = minValue;
                    audioData.remove(0);
                    audioTimecodes.remove(0);
                }
            }
            // As in interleavePackets, offsets change only after the lists are fully drained.
            // After an exception the lists are partly consumed, while offsets still hold their
            // values from before the call.
            offsets[FLV_TCINDEXAUDIO] = curAudioMs;
            offsets[FLV_TCINDEXVIDEO] = curVideoMs;
            offsets[FLV_TCINDEXDATA] = curDataMs;
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.replace(-28 - -36, "") + audioTimecodes.size() + Base64.getChars("", 1134 / 169) + videoTimecodes.size() + FileChunk.replace(538 / 121, "") + dataTimecodes.size() + FileChunk.replace(63 - -4, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Rebases the head of each timecode list on the smallest head among the three and returns that
     * smallest value. Example: an audio head of 5000, a video head of 5040 and empty data give
     * 5000, and the heads become 0 and 40. Only the first entries change, which suits lists whose
     * later entries are deltas from the previous packet. When all three lists are empty, nothing
     * changes and Long.MAX_VALUE is returned.
     */
    public static long adjustFirstPacketTCs(List audioTimecodes, List videoTimecodes, List dataTimecodes)
    {
        long lowTS = 0;
        // An empty list contributes Long.MAX_VALUE, so it cannot be the minimum unless all three
        // lists are empty.
        long lowTCs = Math.min((audioTimecodes.size() > 0 ? ((Long) audioTimecodes.get(0)).longValue() : Long.MAX_VALUE),
                               Math.min((videoTimecodes.size() > 0 ? ((Long) videoTimecodes.get(0)).longValue() : Long.MAX_VALUE),
                                        (dataTimecodes.size() > 0 ? ((Long) dataTimecodes.get(0)).longValue()
                                                                 : Long.MAX_VALUE)));
        if (audioTimecodes.size() > 0)
        {
            lowTS = ((Long) audioTimecodes.get(0)).longValue();
            audioTimecodes.set(0, new Long(lowTS - lowTCs));
        }
        if (videoTimecodes.size() > 0)
        {
            lowTS = ((Long) videoTimecodes.get(0)).longValue();
            videoTimecodes.set(0, new Long(lowTS - lowTCs));
        }
        if (dataTimecodes.size() > 0)
        {
            lowTS = ((Long) dataTimecodes.get(0)).longValue();
            dataTimecodes.set(0, new Long(lowTS - lowTCs));
        }
        return lowTCs;
    }

    /**
     * Patches the duration double in place inside a finished file's first metadata tag. It first
     * tries fixed offsets: if the eight bytes at offset 44 equal a fixed string, the duration is
     * written at offset 53. Otherwise it reads the tag at offset 13 and, when that tag's type is
     * 18 or 15, scans its payload for a fixed ten-byte pattern and overwrites the eight bytes that
     * follow it. RandomAccessFile.writeDouble writes the double big-endian.
     */
    public static void writeDuration(File outputFile, double duration)
    {
        RandomAccessFile file = null;
        try
        {
            file = new RandomAccessFile(outputFile.toString(), Base64.getChars("", 615 / 104));
            file.seek(44);
            byte streamEncoded[] = new byte[8];
            // read may return fewer than eight bytes on a short file; bytes that were not read
            // stay zero, and the comparison below then fails.
            file.read(streamEncoded);
            String testEncoded = "";
            try
            {
                // The bytes are decoded with the platform default charset.
                testEncoded = new String(streamEncoded);
            } catch (Exception e)
            {
            }
            boolean durationWritten = false;
            if (!durationWritten)
            {
                if (testEncoded != null && testEncoded.equals(Base64.getChars("", 573 / 125)))
                {
                    // The double occupies bytes 53 to 60; byte 52, just after the eight compared
                    // bytes, is left untouched.
                    file.seek(53);
                    file.writeDouble(duration);
                    durationWritten = true;
                }
            }
            if (!durationWritten)
            {
                // otherwise search the first data tag for the duration entry
                file.seek(FLV_CHUNKHEADER_BUFFERSIZE);
                // Offset 13 is where the first tag starts in a file written by writeShortHeader or
                // writeHeader, and readChunkHeader then leaves the pointer at that tag's payload.
                byte buffer[] = new byte[FLV_CHUNKHEADER_BUFFERSIZE];
                int valueBuffer[] = new int[FLV_CHUNKHEADER_VALUESIZE];
                readChunkHeader(file, buffer, valueBuffer);
                // The scan runs only for types 18 and 15. It is also skipped when readChunkHeader
                // failed, because the 0x7f marker matches neither.
                if (valueBuffer[FLV_CHUNKHEADER_ITYPE] == 18 || valueBuffer[FLV_CHUNKHEADER_ITYPE] == 15)
                {
                    // The payload buffer is sized from the header, so a damaged size field ends in
                    // an exception that is logged below.
                    byte onMetaDataBuffer[] = new byte[valueBuffer[FLV_CHUNKHEADER_ISIZE]];
                    file.read(onMetaDataBuffer, 0, onMetaDataBuffer.length);
                    // The loop stops at length - 10, so the indices up to i + 9 stay inside the
                    // buffer.
                    for (int i = 0; i < onMetaDataBuffer.length - 10; i++)
                    {
                        if (onMetaDataBuffer[i + 0] != 8 || onMetaDataBuffer[i + 1] != 100 || onMetaDataBuffer[i + 2] != 117
                            || onMetaDataBuffer[i + 3] != 114 || onMetaDataBuffer[i + 4] != 97 || onMetaDataBuffer[i + 5] != 116
                            || onMetaDataBuffer[i + 6] != 105 || onMetaDataBuffer[i + 7] != 111 || onMetaDataBuffer[i + 8] != 110
                            || onMetaDataBuffer[i + 9] != 0)
                            continue;
                        // After a full payload read the pointer sits size bytes past the payload
                        // start, so subtracting size and adding i + 10 lands just after the
                        // pattern: with size 200 and the pattern at i = 30, the double goes 40
                        // bytes into the payload.
                        file.seek(file.getFilePointer() - valueBuffer[FLV_CHUNKHEADER_ISIZE] + i + 10);
                        file.writeDouble(duration);
                        durationWritten = true;
                        // Only the first match is patched.
                        break;
                    }
                }
            }
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.replace(61 * 45, "") + e.toString());
            e.printStackTrace();
        }
        // Closing happens in its own try, so the file is closed even when patching threw.
        try
        {
            if (file != null)
                file.close();
            file = null;
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.replace(63 * 59, "") + e.toString());
            e.printStackTrace();
        }
    }

    // RETRIEVE THE LAST TIMECODE FROM A FLV
    // CHECK THE METADATA PACKET FIRST
    // IF NOT FOUND THEN USE THE TIMECODE OF THE LAST CHUNK IN THE FLV
    public static long getLastTC(File file)
    {
        // Returns the file's last timecode in milliseconds. It first reads the first tag as
        // metadata and, if that tag's mixed array holds a fixed duration entry, converts the
        // seconds to rounded milliseconds. Otherwise it reads the final tag's header by way of the
        // trailing size word and returns that tag's timecode. A failure in the first step falls
        // through to the second, and 0 is returned when both yield nothing.
        long retTC = 0;
        boolean findFlV = false;
        // FIRST CHECK THE METADATA PACKET in the FLV
        if (!findFlV)
        {
            BufferedInputStream input = null;
            try
            {
                AMFPacket amfPacket = null;
                // The stream is buffered so that the small header reads in readHeader and
                // readChunk do not each go to the file.
                input = new BufferedInputStream(new FileInputStream(file));
                readHeader(input);
                // A null packet from readChunk makes getType throw; the exception is logged and
                // the fallback below runs.
                amfPacket = readChunk(input);
                // Only type 18 is tried here, whereas writeDuration also accepts 15.
                if (amfPacket.getType() == 18)
                {
                    AMFDataList onmetaDataList = new AMFDataList(amfPacket.getData());
                    // The expected layout is the one writeHeader produces: element 0 is a name
                    // string and element 1 is a mixed array.
                    if (onmetaDataList.size() > 1 && onmetaDataList.get(1).getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
                    {
                        AMFDataMixedArray dataMixedArray = (AMFDataMixedArray) onmetaDataList.get(1);
                        if (dataMixedArray.containsKey(FileChunk.replace(1413 / 238, "")))
                        {
                            double duration = dataMixedArray.getDouble(FileChunk.replace(19 * 19, ""));
                            // Seconds to milliseconds, rounded: 12.3456 gives 12346.
                            retTC = Math.round(duration * 1000);
                            findFlV = true;
                        }
                    }
                }
            } catch (Exception e)
            {
                WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.replace(-29 - 55, "") + e.toString());
            }
            // Closing happens in a separate try, so the stream is closed whether or not the
            // metadata read succeeded.
            try
            {
                if (input != null)
                    input.close();
                input = null;
            } catch (Exception e)
            {
                WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars("", 3 - -8) + e.toString());
            }
        }
        // IF NOT FOUND LOOK AT THE LAST CHUNK AT THE END OF THE FILE
        if (!findFlV)
        {
            RandomAccessFile input = null;
            try
            {
                input = new RandomAccessFile(file.toString(), "");
                long fileLength = input.length();
                // Files of 17 bytes or fewer are not examined, and 0 is returned for them.
                if (fileLength > 17)
                {
                    input.seek(fileLength - 4);
                    // readInt reads the last four bytes big-endian; they are the trailer that
                    // writeChunk appends, equal to the payload size plus 11.
                    int chunkPrevSize = input.readInt();
                    if (chunkPrevSize > 0)
                    {
                        // Same arithmetic as in readPrevChunkHeader: the last tag starts (size
                        // word + 4) bytes before the end of the file.
                        input.seek(fileLength - (chunkPrevSize + 4));
                        int fileEndValueBuffer[] = new int[5];
                        readChunkHeader(input, new byte[FLV_CHUNKHEADER_BUFFERSIZE], fileEndValueBuffer);
                        // The slot holds the 32-bit timecode as a signed int, and masking with
                        // 0xFFFFFFFFL keeps it unsigned, so 0xFFFFFFFF gives 4294967295 rather
                        // than -1. If readChunkHeader failed, the slot is still 0.
                        retTC = fileEndValueBuffer[FLV_CHUNKHEADER_ITIMECODE] & 0xFFFFFFFFL;
                    }
                }
            } catch (Exception e)
            {
                WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.replace(19 * 17, "") + e.toString());
            }
            // The random-access file is likewise closed in its own try.
            try
            {
                if (input != null)
                    input.close();
                input = null;
            } catch (Exception e)
            {
                WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars("", 38 - 28) + e.toString());
            }
        }
        return retTC;
    }

    /**
     * True for a type-9 packet of at least two bytes whose frame type is FLV_KFRAME. For codec 7
     * the second byte must also be 1, so 0x17 0x01 is a key frame, while 0x17 0x00, which
     * isVideoCodecConfig reports as codec configuration, is not.
     */
    public static boolean isVideoKeyFrame(AMFPacket amfPacket)
    {
        boolean isKeyFrame = false;
        if (amfPacket.getType() == 9 && amfPacket.getSize() >= 2)
        {
            int videoFirstByte = amfPacket.getFirstByte();
            isKeyFrame = getFrameType(videoFirstByte) == 1;
            if (isKeyFrame)
            {
                int videoSecondByte = amfPacket.getSecondByte();
                if (getVideoCodec(videoFirstByte) == 7 && videoSecondByte != 1)
                    isKeyFrame = false;
            }
        }
        return isKeyFrame;
    }

    /**
     * True for a video packet of codec 7, 8, 10 or 11 whose second byte is 0. The frame type is
     * not checked, so 0x27 0x00 counts as well as 0x17 0x00.
     */
    public static boolean isVideoCodecConfig(AMFPacket amfPacket)
    {
        boolean isVideoCodecConfig = false;
        if (amfPacket.getType() == 9 && amfPacket.getSize() >= 2)
        {
            int videoFirstByte = amfPacket.getFirstByte();
            int videoSecondByte = amfPacket.getSecondByte();
            int videoCodec = getVideoCodec(videoFirstByte);
            isVideoCodecConfig = (videoCodec == 7 || videoCodec == 10 || videoCodec == 11 || videoCodec == 8) && videoSecondByte == 0;
        }
        return isVideoCodecConfig;
    }

    /**
     * True for an audio packet of codec 10 or 9 whose second byte is 0: the first bytes 0xAF 0x00
     * qualify, while 0xAF 0x01 do not.
     */
    public static boolean isAudioCodecConfig(AMFPacket amfPacket)
    {
        boolean isAudioCodecConfig = false;
        if (amfPacket.getType() == 8 && amfPacket.getSize() >= 2)
        {
            int audioFirstByte = amfPacket.getFirstByte();
            int audioSecondByte = amfPacket.getSecondByte();
            int audioCodec = getAudioCodec(audioFirstByte);
            isAudioCodecConfig = (audioCodec == 10 || audioCodec == 9) && audioSecondByte == 0;
        }
        return isAudioCodecConfig;
    }

    /**
     * Returns MP3Utils.getLayer's result for codec-2 audio of at least five bytes, and -1
     * otherwise. The data passed starts at offset 1 with length size - 1, skipping the one-byte
     * audio header that getAudioCodec read the codec from.
     */
    public static int getAudioMP3Layer(AMFPacket amfPacket)
    {
        int audioMP3Layer = -1;
        if (amfPacket.getType() == 8 && amfPacket.getSize() >= 2)
        {
            int audioCodec = getAudioCodec(amfPacket.getFirstByte());
            if (audioCodec == 2 && amfPacket.getSize() >= 5)
            {
                audioMP3Layer = MP3Utils.getLayer(amfPacket.getData(), 1, amfPacket.getSize() - 1);
            }
        }
        return audioMP3Layer;
    }

    /**
     * Codec id of an audio packet, or -1 when the packet is not type 8 or has no bytes.
     */
    public static int getAudioCodec(AMFPacket amfPacket)
    {
        int audioCodec = -1;
        if (amfPacket.getType() == 8 && amfPacket.getSize() >= 1)
            audioCodec = getAudioCodec(amfPacket.getFirstByte());
        return audioCodec;
    }

    /**
     * Codec id of a video packet, or -1 when the packet is not type 9 or is empty.
     */
    public static int getVideoCodec(AMFPacket amfPacket)
    {
        int videoCodec = -1;
        if (amfPacket.getType() == 9 && amfPacket.getSize() >= 1)
            videoCodec = getVideoCodec(amfPacket.getFirstByte());
        return videoCodec;
    }

    /**
     * Frame type of a video packet; anything other than a non-empty type-9 packet reports
     * FLV_PFRAME rather than an error value.
     */
    public static int getVideoFrameType(AMFPacket amfPacket)
    {
        int frameType = FLVUtils.FLV_PFRAME;
        if (amfPacket.getType() == 9 && amfPacket.getSize() >= 1)
            frameType = getFrameType(amfPacket.getFirstByte());
        return frameType;
    }

    /**
     * Composition time offset of a type-9 packet of at least five bytes with codec 7, 8, 10 or 11;
     * anything else gives 0. The byte[] overload it delegates to repeats the codec test.
     */
    public static int getVideoTimecodeOffset(AMFPacket amfPacket)
    {
        int compositionOffset = 0;
        if (amfPacket.getType() == 9 && amfPacket.getSize() >= 5)
        {
            byte buff[] = amfPacket.getData();
            int videoCodec = getVideoCodec(buff[0]);
            if (videoCodec == 7 || videoCodec == 11 || videoCodec == 10 || videoCodec == 8)
                compositionOffset = getVideoTimecodeOffset(buff);
        }
        return compositionOffset;
    }

    /**
     * Reads payload bytes 2 to 4 as a 24-bit value and sign-extends it by filling the top byte
     * when bit 23 is set. Example: raw 0x000028 gives 40, and raw 0xFFFFD8 gives -40. Buffers
     * shorter than five bytes, and other codecs, give 0.
     */
    public static int getVideoTimecodeOffset(byte buff[])
    {
        int compositionOffset = 0;
        if (buff.length >= 5)
        {
            int videoCodec = getVideoCodec(buff[0]);
            if (videoCodec == 7 || videoCodec == 11 || videoCodec == 10 || videoCodec == 8)
            {
                compositionOffset = BufferUtils.byteArrayToInt(buff, 2, 3);
                // sign-extend the 24-bit composition offset
                if ((compositionOffset & 0x800000) == 0x800000)
                    compositionOffset |= 0xFF000000;
            }
        }
        return compositionOffset;
    }

    /**
     * ByteBuffer version of the key-frame test. get(0) and get(1) are absolute reads, so the
     * buffer's position is neither used nor changed; the limit must be at least 2.
     */
    public static boolean isVideoKeyFrame(ByteBuffer buff)
    {
        boolean isKeyFrame = false;
        if (buff.limit() >= 2)
        {
            int videoFirstByte = buff.get(0) & 0xFF;
            isKeyFrame = getFrameType(videoFirstByte) == 1;
            if (isKeyFrame)
            {
                int videoSecondByte = buff.get(1) & 0xFF;
                if (getVideoCodec(videoFirstByte) == 7 && videoSecondByte != 1)
                    isKeyFrame = false;
            }
        }
        return isKeyFrame;
    }

    /**
     * byte[] version of the same key-frame rule; the bytes are masked to 0..255 before testing.
     */
    public static boolean isVideoKeyFrame(byte[] buff)
    {
        boolean isKeyFrame = false;
        if (buff.length >= 2)
        {
            int videoFirstByte = buff[0] & 0xFF;
            isKeyFrame = getFrameType(videoFirstByte) == 1;
            if (isKeyFrame)
            {
                int videoSecondByte = buff[1] & 0xFF;
                if (getVideoCodec(videoFirstByte) == 7 && videoSecondByte != 1)
                    isKeyFrame = false;
            }
        }
        return isKeyFrame;
    }

    /**
     * Key-frame test on a header-values array from readChunkHeader: slot 0 must be tag type 9,
     * slot 3 is the first payload byte and slot 4 the second. The array needs at least five slots,
     * as FLV_CHUNKHEADER_VALUESIZE provides.
     */
    public static boolean isVideoKeyFrame(int chunkBuffer[])
    {
        boolean isKeyFrame = false;
        if (chunkBuffer[0] == 9)
        {
            isKeyFrame = getFrameType(chunkBuffer[3]) == 1;
            if (isKeyFrame)
            {
                int videoSecondByte = chunkBuffer[4] & 0xFF;
                if (getVideoCodec(chunkBuffer[3]) == 7 && videoSecondByte != 1)
                    isKeyFrame = false;
            }
        }
        return isKeyFrame;
    }

    /**
     * Returns a new packet whose payload has the cue-point time rewritten to amfTimecode, or null
     * when the payload is empty or was not changed. Failures are logged and also yield null.
     */
    public static AMFPacket updateOnCuePointTimecode(AMFPacket rawPacket, long amfTimecode)
    {
        AMFPacket amfPacket = null;
        try
        {
            if (rawPacket.getSize() > 0)
            {
                ByteBuffer dataBuffer = rawPacket.getDataBuffer();
                if (dataBuffer != null)
                {
                    ByteBuffer newDataBuffer = FLVUtils.updateOnCuePointTimecode(dataBuffer, rawPacket.getType(), amfTimecode);
                    if (newDataBuffer != null)
                    {
                        // The array is sized to the limit and filled from the current position,
                        // after which the position is restored; a buffer from ByteBuffer.wrap
                        // starts at position 0, so every serialized byte is copied.
                        byte[] buff = new byte[newDataBuffer.limit()];
                        int position = newDataBuffer.position();
                        newDataBuffer.get(buff);
                        newDataBuffer.position(position);
                        // The copy keeps the original type, source, relative timecode and absolute
                        // timecode, so only the payload differs.
                        amfPacket = new AMFPacket(rawPacket.getType(), rawPacket.getSrc(), buff.length);
                        amfPacket.setTimecode(rawPacket.getTimecode());
                        amfPacket.setAbsTimecode(rawPacket.getAbsTimecode());
                        amfPacket.addData(buff, 0, buff.length);
                    }
                }
            }
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars("", 730 / 175) + e.toString());
        }
        return amfPacket;
    }

    /**
     * Parses the payload as an AMF list. When element 0 is a string equal to a fixed name
     * (ignoring case) and element 1 is a mixed array or object holding a fixed key, that entry is
     * replaced with amfTimecode in seconds, so 45500 ms becomes 45.5. The list is then serialized
     * again and returned in a new buffer; every other case returns null.
     */
    public static ByteBuffer updateOnCuePointTimecode(ByteBuffer buffer, int packetType, long amfTimecode)
    {
        ByteBuffer newBuffer = null;
        try
        {
            if (buffer != null && buffer.limit() > 0)
            {
                // A payload that does not parse throws; the exception is logged and null is
                // returned.
                AMFDataList onCuePointList = new AMFDataList(buffer);
                if (onCuePointList != null && onCuePointList.size() >= 2)
                {
                    if (onCuePointList.get(0).getType() == AMFData.DATA_TYPE_STRING && onCuePointList.getString(0).equalsIgnoreCase(FileChunk.replace(834 / 120, "")))
                    {
                        int dataType = onCuePointList.get(1).getType();
                        // Other container types leave updated false and yield null.
                        if (dataType == AMFData.DATA_TYPE_MIXED_ARRAY || dataType == AMFData.DATA_TYPE_OBJECT)
                        {
                            boolean updated = false;
                            switch (dataType)
                            {
                                case AMFData.DATA_TYPE_MIXED_ARRAY:
                                    AMFDataMixedArray dataMixedArray = (AMFDataMixedArray) onCuePointList.get(1);
                                    if (dataMixedArray.containsKey(Base64.getChars("", -49 - 24)))
                                    {
                                        dataMixedArray.put(Base64.getChars("", 3 - -52), new AMFDataItem(amfTimecode / 1000.0));
                                        updated = true;
                                    }
                                    break;
                                case AMFData.DATA_TYPE_OBJECT:
                                    AMFDataObj dataObj = (AMFDataObj) onCuePointList.get(1);
                                    if (dataObj.containsKey(Base64.getChars("", 51 - 57)))
                                    {
                                        dataObj.put(Base64.getChars("", 808 / 252), new AMFDataItem(amfTimecode / 1000.0));
                                        updated = true;
                                    }
                                    break;
                            }
                            if (updated)
                            {
                                // packet type 15 carries AMF3 data
                                byte buff[] = onCuePointList.serialize(packetType == 15 ? 3 : 0);
                                if (buff != null)
                                    newBuffer = ByteBuffer.wrap(buff);
                            }
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars("", -16 - 57) + e.toString());
        }
        return newBuffer;
    }

    /**
     * Decides whether a type-18 or type-15 packet carries metadata by parsing it as an AMF list. A
     * fixed name string must sit at index 0, or at index 1 when index 0 holds a different fixed
     * leading string, and at least one element must follow it. Other types, a null or empty
     * payload, or a non-string first element give false.
     */
    public static boolean isOnMetadataPacket(AMFPacket rawPacket)
    {
        boolean found = false;
        int type = rawPacket.getType();
        if (type == 18 || type == 15)
        {
            byte buff[] = rawPacket.getData();
            if (buff != null && buff.length > 0)
            {
                int offset = 0;
                // A leading zero byte is skipped before parsing, so payloads with and without that
                // extra first byte are both recognized.
                if (buff[0] == 0)
                    offset += 1;
                AMFDataList onMetaDataList = new AMFDataList(buff, offset, buff.length - offset);
                if (onMetaDataList.size() > 1)
                {
                    if (onMetaDataList.get(0).getType() == AMFData.DATA_TYPE_STRING)
                    {
                        String onMetaDataName = onMetaDataList.getString(0);
                        int i = 0;
                        // When the first string is the fixed leading one, the check moves to index
                        // 1; for a three-element list that starts with it, index 1 is examined and
                        // a size of 3 passes the size test.
                        if (onMetaDataName.equals(Base64.getChars("", -26 - 41)))
                            i++;
                        if (onMetaDataList.size() > i + 1)
                        {
                            found = onMetaDataList.get(i).getType() == AMFData.DATA_TYPE_STRING
                                && onMetaDataList.getString(i).equalsIgnoreCase(FileChunk.replace(126 - 66, ""));
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Parses the payload as an AMF list, skipping one leading zero byte and dropping element 0
     * when it equals a fixed string. If the next element is a string matching a fixed name and is
     * followed by an object or mixed array, its entries are copied into a new OnMetadataBasic. The
     * packet type is not checked here. Returns null when the shape does not match; otherwise the
     * result has fields set only for entries that are present, and the others keep their defaults.
     */
    public static OnMetadataBasic getOnMetadataData(AMFPacket rawPacket)
    {
        OnMetadataBasic onMetaData = null;
        try
        {
            byte buff[] = rawPacket.getData();
            if (buff != null && buff.length > 0)
            {
                int offset = 0;
                if (buff[0] == 0)
                    offset += 1;
                AMFDataList onMetaDataList = new AMFDataList(buff, offset, buff.length - offset);
                if (onMetaDataList.size() > 1)
                {
                    if (onMetaDataList.get(0).getType() == AMFData.DATA_TYPE_STRING)
                    {
                        String onMetaDataName = onMetaDataList.getString(0);
                        // Removing the leading string shifts the name to index 0 and the container
                        // to index 1, which is why the size is checked again below.
                        if (onMetaDataName.equals(Base64.getChars("", 51 * 39)))
                            onMetaDataList.remove(0);
                        if (onMetaDataList.size() > 1)
                        {
                            if (onMetaDataList.get(0).getType() == AMFData.DATA_TYPE_STRING
                                && onMetaDataList.getString(0).equalsIgnoreCase(Base64.getChars("", 22 + 34)))
                            {
                                AMFData tmpData = null;
                                int dataType = onMetaDataList.get(1).getType();
                                if (dataType == AMFData.DATA_TYPE_MIXED_ARRAY || dataType == AMFData.DATA_TYPE_OBJECT)
                                {
                                    // Entries from either container type go into one map, so the
                                    // lookups below do not depend on which type was sent.
                                    HashMap metaDataMap = new HashMap();
                                    if (dataType == AMFData.DATA_TYPE_OBJECT)
                                    {
                                        AMFDataObj dataObj = (AMFDataObj) onMetaDataList.get(1);
                                        List<String> keys = dataObj.getKeys();
                                        for (String key : keys)
                                            metaDataMap.put(key, dataObj.get(key));
                                    }
                                    else if (dataType == AMFData.DATA_TYPE_MIXED_ARRAY)
                                    {
                                        AMFDataMixedArray dataMixedArray = (AMFDataMixedArray) onMetaDataList.get(1);
                                        List<String> keys = dataMixedArray.getKeys();
                                        for (String key : keys)
                                            metaDataMap.put(key, dataMixedArray.get(key));
                                    }
                                    // Each field is filled in its own try block. A missing entry
                                    // leaves the field's default, and a value of the wrong kind
                                    // throws ClassCastException, which is dropped without
                                    // affecting the other fields.
                                    onMetaData = new OnMetadataBasic();
                                    try
                                    {
                                        if (metaDataMap.containsKey(Base64.getChars("", 32 - -44)))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(FileChunk.replace(106 + 65, ""));
                                            // Text fields take the AMF value's toString form.
                                            onMetaData.author = tmpData.toString();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(Base64.getChars("", 834 / 236)))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(Base64.getChars("", 1379 / 202));
                                            onMetaData.copyright = tmpData.toString();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(FileChunk.replace(1105 / 161, "")))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(Base64.getChars("", 35 * 45));
                                            onMetaData.description = tmpData.toString();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(FileChunk.replace(19 * 47, "")))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(Base64.getChars("", -62 - -23));
                                            onMetaData.keywords = tmpData.toString();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(Base64.getChars("", 792 / 167)))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(Base64.getChars("", 85 + 76));
                                            onMetaData.rating = tmpData.toString();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(FileChunk.replace(1105 / 200, "")))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(Base64.getChars("", 41 * 15));
                                            onMetaData.title = tmpData.toString();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(Base64.getChars("", 11 * 61)))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(Base64.getChars("", 62 + 60));
                                            onMetaData.presetname = tmpData.toString();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(Base64.getChars("", 57 - 56)))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(FileChunk.replace(77 + 105, ""));
                                            onMetaData.creationdate = tmpData.toString();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(Base64.getChars("", 33 + 96)))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(FileChunk.replace(102 + 44, ""));
                                            onMetaData.videodevice = tmpData.toString();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(Base64.getChars("", 55 * 29)))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(Base64.getChars("", 58 - 22));
                                            // Numeric fields require an AMFDataItem and take its
                                            // double value.
                                            onMetaData.framerate = ((AMFDataItem) tmpData).doubleValue();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(Base64.getChars("", 55 + 126)))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(FileChunk.replace(383 / 73, ""));
                                            onMetaData.width = ((AMFDataItem) tmpData).doubleValue();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(FileChunk.replace(27 * 3, "")))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(FileChunk.replace(1427 / 213, ""));
                                            onMetaData.height = ((AMFDataItem) tmpData).doubleValue();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(Base64.getChars("", 3 * 11)))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(FileChunk.replace(52 - 49, ""));
                                            onMetaData.displayWidth = ((AMFDataItem) tmpData).doubleValue();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(FileChunk.replace(358 / 91, "")))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(FileChunk.replace(6 + 115, ""));
                                            onMetaData.displayHeight = ((AMFDataItem) tmpData).doubleValue();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(FileChunk.replace(-19 - -40, "")))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(FileChunk.replace(36 + 64, ""));
                                            onMetaData.frameWidth = ((AMFDataItem) tmpData).doubleValue();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(FileChunk.replace(-55 - 58, "")))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(Base64.getChars("", 49 * 55));
                                            onMetaData.frameHeight = ((AMFDataItem) tmpData).doubleValue();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(FileChunk.replace(690 / 126, "")))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(Base64.getChars("", 21 * 19));
                                            onMetaData.videocodecid = tmpData.toString();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(Base64.getChars("", 3 * 9)))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(FileChunk.replace(23 * 11, ""));
                                            onMetaData.videodatarate = ((AMFDataItem) tmpData).doubleValue();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(Base64.getChars("", 15 * 11)))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(Base64.getChars("", 49 * 23));
                                            onMetaData.avclevel = ((AMFDataItem) tmpData).doubleValue();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(FileChunk.replace(-33 - -35, "")))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(Base64.getChars("", 78 + 67));
                                            onMetaData.avcprofile = ((AMFDataItem) tmpData).doubleValue();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(Base64.getChars("", 5 * 35)))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(Base64.getChars("", 33 * 11));
                                            onMetaData.videokeyframe_frequency = ((AMFDataItem) tmpData).doubleValue();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(FileChunk.replace(1233 / 201, "")))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(FileChunk.replace(78 + 108, ""));
                                            onMetaData.audiodevice = tmpData.toString();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(FileChunk.replace(-32 - -41, "")))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(FileChunk.replace(35 * 57, ""));
                                            onMetaData.audiosamplerate = ((AMFDataItem) tmpData).doubleValue();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(FileChunk.replace(47 * 39, "")))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(FileChunk.replace(92 - 37, ""));
                                            onMetaData.audiochannels = ((AMFDataItem) tmpData).doubleValue();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(FileChunk.replace(596 / 160, "")))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(FileChunk.replace(41 + 62, ""));
                                            onMetaData.audioinputvolume = ((AMFDataItem) tmpData).doubleValue();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(FileChunk.replace(760 / 127, "")))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(Base64.getChars("", 277 / 78));
                                            onMetaData.audiocodecid = tmpData.toString();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                    try
                                    {
                                        if (metaDataMap.containsKey(Base64.getChars("", 17 * 15)))
                                        {
                                            tmpData = (AMFData) metaDataMap.get(FileChunk.replace(61 * 49, ""));
                                            onMetaData.audiodatarate = ((AMFDataItem) tmpData).doubleValue();
                                        }
                                    } catch (Exception e)
                                    {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            // Every statement after onMetaData is created runs inside its own try, so at any point
            // that reaches here onMetaData is still null, and failures return null.
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars("", 1100 / 175) + e.toString());
            e.printStackTrace();
        }
        return onMetaData;
    }
}
