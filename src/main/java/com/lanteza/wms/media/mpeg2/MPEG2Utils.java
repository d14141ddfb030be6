/*
 * Parses MPEG-2 video carried in RTPPacket buffers by scanning for 00 00 01 start codes.
 * decodeConfigBytes reads picture size, aspect, frame rate and the optional extension into
 * MPEG2CodecConfigInfo. extractCodecBytes pulls a sequence header, and the extension directly
 * after it, out of a packet. debugPacket prints the start codes it recognises. Both formatPacket
 * methods set a packet's frame type from the picture coding type; the first one also splits a
 * multi-picture packet and spreads timecodes across the pieces using the frame-rate table. Every
 * method is static and none writes shared state.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
    static public final int[][] ff_mpeg2_aspect =
    {
    };

    public static final double[] ff_mpeg1_aspect = {    0.0000, 1.0000, 0.6735, 0.7031, 0.7615, 0.8055, 0.8437, 0.8935, 0.9157, 0.9815, 1.0255, 1.0695, 1.0950, 1.1575, 1.2015};

    /**
     * Rows are numerator/denominator pairs indexed by the 4-bit frame-rate code; row 0 has
     * denominator 0 and is skipped by decodeConfigBytes. Row 4 gives 30000/1001, about 29.97.
     */
    public static final int ff_frame_rate_tab[][] =
    {
        { 0, 0 }, { 24000, 1001 }, { 24, 1 }, { 25, 1 }, { 30000, 1001 }, { 30, 1 }, { 50, 1 }, { 60000, 1001 }, { 60, 1 }
    };

    static long initialTimecode = -1;

    static public MPEG2CodecConfigInfo decodeConfigBytes(byte[] buffer, int pos, int len)
    {
        MPEG2CodecConfigInfo codecConfigInfo = new MPEG2CodecConfigInfo();
        // i stops at len - 5 so the four-byte start-code test stays inside the region. After a
        // match the scan goes on, so a later sequence header overwrites earlier values; either
        // break below ends the whole scan.
        for (int i = 0; i < len - 5; i++)
        {
            if (buffer[i + pos + 0] == 0x00 &&
                    buffer[i + pos + 1] == 0x00 &&
                    buffer[i + pos + 2] == 0x01 &&
                    buffer[i + pos + 3] == (byte) 0xb3)
            {
                int segLen = len - (i + 4);
                if (segLen <= 0)
                    break;
                byte[] segment = new byte[segLen];
                System.arraycopy(buffer, i + pos + 4, segment, 0, segment.length);

                BitReader reader = new BitReader(segment);
                // The header is read in this order: 12-bit width, 12-bit height, 4-bit aspect
                // code, 4-bit frame-rate index.
                codecConfigInfo.frameWidth = reader.getInt(12);
                codecConfigInfo.frameHeight = reader.getInt(12);

                codecConfigInfo.aspect_ratio_info = reader.getInt(4);
                // The bound check keeps the index inside the table; an index at or past its length
                // leaves aspect_num and aspect_den at 0.
                if (codecConfigInfo.aspect_ratio_info < ff_mpeg2_aspect.length)
                {
                    codecConfigInfo.aspect_num = ff_mpeg2_aspect[codecConfigInfo.aspect_ratio_info][0];
                    codecConfigInfo.aspect_den = ff_mpeg2_aspect[codecConfigInfo.aspect_ratio_info][1];
                }
                codecConfigInfo.frame_rate_index = reader.getInt(4);
                // The denominator check skips row 0, so frameRate stays 0 for index 0 and for
                // indexes 9 to 15, which lie beyond the table.
                if (codecConfigInfo.frame_rate_index < ff_frame_rate_tab.length && ff_frame_rate_tab[codecConfigInfo.frame_rate_index][1] > 0)
                {
                    codecConfigInfo.frameRate = (double) ff_frame_rate_tab[codecConfigInfo.frame_rate_index][0] / (double) ff_frame_rate_tab[codecConfigInfo.frame_rate_index][1];
                }

                // 30 bits are skipped in all to reach the two matrix flags.
                reader.skip(29);
                reader.skip(1); // marker_bit

                int loadIntraMatrix = reader.getInt(1);
                if (loadIntraMatrix > 0)
                	reader.skip(64 * 8);
                int loadNonIntraMatrix = reader.getInt(1);
                if (loadNonIntraMatrix > 0)
                	reader.skip(64 * 8);
                
                if (reader.remaining() <= 0)
                    break;

                // start code prefix, not checked
                reader.getInt(16);

                // These are the low 16 bits of the next start code; 0x01b5 selects the extension
                // fields read below.
                int tag = reader.getInt(16);
                if (tag == 0x01b5)
                {
                    reader.skip(4); // id
                    codecConfigInfo.escx = reader.getInt(1);
                    codecConfigInfo.profile = reader.getInt(3);
                    codecConfigInfo.level = reader.getInt(4);
                    codecConfigInfo.progressive = reader.getInt(1) > 0;
                    reader.skip(2); // chroma_format
   
                    // The 2-bit extensions become bits 12 and 13; e.g. width 1920 with extension 1
                    // gives 1920 | 4096 = 6016.
                    int frameWidthExtension = reader.getInt(2); //horiz_size_ext
                    if (frameWidthExtension > 0)
                        codecConfigInfo.frameWidth |= (frameWidthExtension << 12);
                    int frameHeightExtension = reader.getInt(2); //vert_size_ext
                    if (frameHeightExtension > 0)
                        codecConfigInfo.frameHeight |= (frameHeightExtension << 12);
                }
            }
        }

        codecConfigInfo.displayWidth = codecConfigInfo.frameWidth;
        codecConfigInfo.displayHeight = codecConfigInfo.frameHeight;
        if (codecConfigInfo.aspect_num > 0 && codecConfigInfo.aspect_den > 0)
        {
            // Display width is derived from height with integer division; e.g. height 1080 with
            // 16/9 gives 1920.
            codecConfigInfo.displayWidth = (codecConfigInfo.displayHeight * codecConfigInfo.aspect_num) / codecConfigInfo.aspect_den;
        }
        return codecConfigInfo;
    }

    public static byte[] extractCodecBytes(RTPPacket packet)
    {
        int len = packet.getSize();
        byte[] m = packet.toArray();
        if (m == null)
            return null;

        boolean isConfig = false;

        // fl collects the kept pieces and ll their total length, so the result can be allocated at
        // its exact size; fs is where the last start code found begins, or -1 before the first.
        List<PacketFragment> fl = new ArrayList<PacketFragment>();
        int ll = 0;
        int fs = -1;

        // True only while the unit just closed was a sequence header (0xb3), so a 0xb5 unit is
        // kept only when it directly follows one.
        boolean isPrevSeqHdr = false;
        for (int i = 0; i < len - 5; i++)
        {
            // A code with 0xb? in the fourth byte, or with 0x00, 0x01 or 0xaf, ends the previous
            // unit, which runs from fs up to this start code.
            if (m[i + 0] == 0x00 &&
                    m[i + 1] == 0x00 &&
                    m[i + 2] == 0x01 &&
                    ((m[i + 3] & 0xf0) == 0xb0 || m[i + 3] == (byte) 0x00 || m[i + 3] == (byte) 0x01 || m[i + 3] == (byte) 0xaf))
            {
                if (fs >= 0)
                {
                    if (m[fs + 0] == 0x00 &&
                            m[fs + 1] == 0x00 &&
                            m[fs + 2] == 0x01 &&
                            (m[fs + 3] == (byte) 0xb3 ||
                            m[fs + 3] == (byte) 0xb5))
                    {
                        if (m[fs + 3] == (byte) 0xb3)
                            isConfig = true;

                        if (m[fs + 3] == (byte) 0xb3 || isPrevSeqHdr)
                        {
                            fl.add(new PacketFragment(m, fs, i - fs));
                            ll += i - fs;
                        }

                        // A 0xb5 unit clears the flag, so a second extension in a row is dropped.
                        if (m[fs + 3] == (byte) 0xb3)
                            isPrevSeqHdr = true;
                        else
                            isPrevSeqHdr = false;
                    }
                    else
                    {
                        isPrevSeqHdr = false;
                    }
                }
                fs = i;
            }
        }

        // The last unit has no start code after it, so it runs to the end of the buffer.
        if (fs >= 0)
        {
            if (m[fs + 0] == 0x00 &&
                    m[fs + 1] == 0x00 &&
                    m[fs + 2] == 0x01 &&
                    (m[fs + 3] == (byte) 0xb3 ||
                            m[fs + 3] == (byte) 0xb5))
            {
                if (m[fs + 3] == (byte) 0xb3)
                    isConfig = true;

                if (m[fs + 3] == (byte) 0xb3 || isPrevSeqHdr)
                {
                    fl.add(new PacketFragment(m, fs, len - fs));
                    ll += len - fs;
                }
            }
        }

        // Example: units b3, b5, b8, 00 give the b3 and b5 bytes joined; a packet with no 0xb3
        // returns null even if it holds 0xb5 units.
        if (isConfig && fl.size() >= 1)
        {
            byte[] seqBuff = new byte[ll];
            int offset = 0;
            for (PacketFragment pf : fl)
            {
                System.arraycopy(pf.getBuffer(), pf.getOffset(), seqBuff, offset, pf.getLen());
                offset += pf.getLen();
            }
            return seqBuff;
        }

        return null;
    }

    public static void debugPacket(RTPPacket packet)
    {
        int len = packet.getSize();
        byte[] m = packet.toArray();
        if (m == null)
            return;

        // FLV frame types: 1 key, 2 inter, 3 disposable inter
        int frameType = 2;
        StringBuffer sb = new StringBuffer();
        // Maps each 32-bit start-code value to a label; a label is printed with the offset where
        // its code starts.
        Map<Long, String> codeMap = new HashMap<Long, String>();
        codeMap.put(new Long(0x01b3), FileChunk.replace(-33 - 33, ""));
        codeMap.put(new Long(0x01b7), FileChunk.replace(11 - 46, ""));
        codeMap.put(new Long(0x01b8), Base64.getChars("", -24 + 40));
        codeMap.put(new Long(0x0100), Base64.getChars("", 583 / 96));
        codeMap.put(new Long(0x0101), Base64.getChars("", 4 + 51));

        codeMap.put(new Long(0x01af), Base64.getChars("", 48 - 25));
        codeMap.put(new Long(0x01b5), FileChunk.replace(805 / 124, ""));
        codeMap.put(new Long(0x001b2), FileChunk.replace(1071 / 171, ""));

        sb.append(Base64.getChars("", -1 - -45) + packet.getTimecode() + FileChunk.replace(-37 - 10, "") + packet.getTimeoffset() + Base64.getChars("", 100 + 40));

        for (int i = 0; i < len - 3; i++)
        {
            long code = BufferUtils.byteArrayToLong(m, i, 4);
            String codeString = codeMap.get(new Long(code));
            if (codeString != null)
                sb.append(codeString + Base64.getChars("", 17 + 58) + i + "\n");

            if (m[i + 0] == 0x00 && m[i + 1] == 0x00 && m[i + 2] == 0x01 && m[i + 3] == 0x00)
            {
                // Skips the 10 bits before the 3-bit picture coding type. Type 1 gives frame type
                // 1, types 3 and 4 give 3, and other types leave the value unchanged; a later
                // picture overrides an earlier one.
                BitReader bitReader = new BitReader(m, i + 4, m.length - (i + 4));
                bitReader.skip(10);
                int pict_type = bitReader.getInt(3);
                if (pict_type == 1)
                {
                    frameType = 1;
                }
                else if (pict_type == 3 || pict_type == 4)
                {
                    frameType = 3;
                }
            }

        }

        sb.append(Base64.getChars("", 29 * 25));

        // A marker substring in the built text is swapped for the frame-type name before printing.
        System.out.println(sb.toString().replace(FileChunk.replace(774 / 222, ""), FLVUtils.frameTypeToString(frameType)));
    }

    public static List<RTPPacket> formatPacket(RTPPacket cachedVideo, long startTimecode)
    {
        List<RTPPacket> packetList = new ArrayList<RTPPacket>();

        int len = cachedVideo.getSize();
        byte[] m = cachedVideo.toArray();

        if (m == null)
            return packetList;

        long timecode = startTimecode;

        int frameRateNumerator = 0;
        int frameRateDenominator = 0;

        // frameFlag and frameBegin describe the picture being collected; pendingKeyframeStart
        // marks a sequence header seen since that picture began, or -1 when there is none.
        int frameFlag = 2;
        int frameBegin = 0;
        int frameCount = 0;
        int pendingKeyframeStart = -1;

        // Only every third byte is tested: a 00 00 01 prefix spans three consecutive bytes, so one
        // of them always lands on a tested position, and all three are at most 0x01.
        for (int i = 0; i < len - 3; i += 3)
        {
            if ((m[i] & 0xff) <= 0x01)
            {
                // skip to possible pos for 0x00 0x00 0x01
                boolean hasBytes = false;
                // Steps back up to two bytes to where the prefix really starts, and the stride
                // resumes from there.
                for (int b = 0; b <= 2; b++)
                {
                    if (i < b)
                        break;
                    if (m[(i - b) + 0] == 0x00 && m[(i - b) + 1] == 0x00 && m[(i - b) + 2] == 0x01)
                    {
                        hasBytes = true;
                        i = i - b;
                        break;
                    }
                }

                if (!hasBytes)
                    continue;

                // look for sequence header
                if (m[i + 0] == 0x00 && m[i + 1] == 0x00 && m[i + 2] == 0x01 && m[i + 3] == (byte) 0xb3)
                {
                    if ((len - i) >= 8)
                    {
                        // The low nibble of byte 7 is the frame-rate index, because bytes 4 to 6
                        // hold the two 12-bit sizes and the high nibble of byte 7 holds the aspect
                        // code.
                        int temp = m[i + 7] & 0xf;
                        if (temp < ff_frame_rate_tab.length)
                        {
                            frameRateNumerator = ff_frame_rate_tab[temp][0];
                            frameRateDenominator = ff_frame_rate_tab[temp][1];
                        }
                    }
                    // The header is held back so that it opens the packet of the next picture
                    // instead of closing the current one.
                    pendingKeyframeStart = i;
                }

                // pull out individual frames
                if (m[i + 0] == 0x00 && m[i + 1] == 0x00 && m[i + 2] == 0x01 && m[i + 3] == (byte) 0x00)
                {
                    // get frame type
                    int frameTypeTemp = 2;
                    if ((len - i) >= 6)
                    {
                        // Byte 4 and the top two bits of byte 5 come before the 3-bit picture
                        // type, which sits in bits 5..3 of byte 5; the & 7 also removes sign
                        // extension.
                        int pict_type = (m[i + 5] >> 3) & 7;
                        if (pict_type == 1)
                            frameTypeTemp = 1;
                        else if (pict_type == 3 || pict_type == 4)
                            frameTypeTemp = 3;
                    }

                    // split for each frame start
                    frameCount++;
                    // Each new picture closes the previous one as a cloned packet; the first
                    // picture's packet starts at 0, so any bytes before it stay with it.
                    if (frameCount > 1)
                    {
                        RTPPacket writePacket = cachedVideo.clone();
                        int frameEnd = (pendingKeyframeStart >= 0) ? pendingKeyframeStart : i;
                        writePacket.setFrameType(frameFlag);
                        writePacket.clearFragments();
                        writePacket.addFragment(new PacketFragment(m, frameBegin, frameEnd - frameBegin));
                        packetList.add(writePacket);
                    }

                    frameFlag = frameTypeTemp;
                    frameBegin = (pendingKeyframeStart >= 0) ? pendingKeyframeStart : i;
                    pendingKeyframeStart = -1;
                }
            }
        }

        // A single picture reuses the original packet with the whole buffer; when no picture is
        // found the list comes back empty.
        if (frameCount == 1)
        {
            cachedVideo.setFrameType(frameFlag);
            cachedVideo.clearFragments();
            cachedVideo.addFragment(new PacketFragment(m, 0, len));
            packetList.add(cachedVideo);
        }
        else if (frameCount > 1)
        {
            // write last frame
            RTPPacket writePacket = cachedVideo.clone();
            writePacket.setFrameType(frameFlag);
            writePacket.clearFragments();
            writePacket.addFragment(new PacketFragment(m, frameBegin, len - frameBegin));
            packetList.add(writePacket);

            // fill in extra frames DTS offsets
            if (frameRateNumerator <= 0 || frameRateDenominator <= 0)
            {
                frameRateNumerator = 25;
                frameRateDenominator = 1;
            }

            int dtsDCount = 0;
            // Walks backwards so that dtsDCount holds the run of type-3 pieces just after each
            // piece; index 0 is never retimed and keeps whatever timecode it carries.
            for (int i = packetList.size() - 1; i >= 1; i--)
            {
                RTPPacket p = packetList.get(i);
                int pf = p.getFrameType();

                // The slot time is i * den * 1000 / num ms with integer division; e.g. 30000/1001
                // gives 33 ms for i 1.
                long dts = timecode + ((i * frameRateDenominator * 1000) / frameRateNumerator);
                long tsdts = dts;

                if (pf == 3)
                {
                    dtsDCount++;
                }
                else
                {
                    // A non-type-3 piece followed by k type-3 pieces is pushed k+1 slots later;
                    // e.g. at 25 fps with the list 0,P,B,B, the P at index 1 gets timecode 40 ms
                    // and offset 120, while each type-3 piece gets offset 0.
                    dts = timecode + (((i + (dtsDCount > 0 ? dtsDCount + 1 : 0)) * frameRateDenominator * 1000) / frameRateNumerator);
                    dtsDCount = 0;
                }
                p.setTimecodeMillis(tsdts);
                p.setTimeoffset(dts - tsdts);
            }

        }

        return packetList;
    }

    public static boolean formatPacket(RTPPacket packet, byte[] repackedM2)
    {
    	int len = packet.getSize();
    	byte[] m = packet.toArray();
    	if (m == null)
    		return false;

        int frameType = 2;
        int i = 0;
        // Stops at the first picture start code, and len-5 keeps byte i+5 in range; if no picture
        // is found, frameType stays 2.
        while (i < len-5)
        {
            if (m[i+0] == 0x00 &&
            	m[i+1] == 0x00 &&
            	m[i+2] == 0x01 &&
            	m[i+3] == ((byte)0x00))
            {
				// get frame type
                if ((len - i) >= 6)
                {
                    int pict_type = (m[i + 5] >> 3) & 7;
                    if (pict_type == 1)
                        frameType = 1;
                    else if (pict_type == 3 || pict_type == 4)
                        frameType = 3;
                }
                break;
            }
            i++;
        }

        packet.setFrameType(frameType);
        // The whole buffer becomes one fragment; false is returned only when the packet has no
        // byte array.
        packet.clearFragments();
		packet.addFragment(new PacketFragment(m, 0, len));

		return true;
    }
}
