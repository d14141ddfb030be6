/*
 * Parses the payload of an MPEG-4 esds box from a random-access reader into an ESDSData record.
 * readESDSData walks the nested descriptors in order, calling readDescriptorHeader for each tag,
 * which calls readDescriptorLength for the variable-length size. The reader's position advances
 * with every call, so the calls must run in this order. One 4-byte scratch buffer is shared by all
 * three methods. Read errors are printed and whatever was parsed so far is returned.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils {
	public static final int MP4_TAG_ESDS_DESCRIPTOR = 0x03;
	public static final int MP4_TAG_CONFIG_DESCRIPTOR = 0x04;
	public static final int MP4_TAG_SPEC_DESCRIPTOR = 0x05;

	static class MP4Descriptor {
		public int tag = 0;
		public int len = 0;

		public MP4Descriptor(int _tag, int _len) {
			tag = _tag;
			len = _len;
		}
	};

	// Length is stored in up to 4 bytes, 7 bits each; the high bit marks a following byte
	static int readDescriptorLength(IRandomAccessReader io, byte[] tmp) {
		int len = 0;
		int k = 4;

		try {
			do {
				int c = 0;

				if (k == 0)
					break;
				k--;
				io.read(tmp, 0, 1);
				c = BufferUtils.byteArrayToInt(tmp, 0, 1);
				// Each byte adds 7 bits. For example, the bytes 0x81 then 0x10 give (1<<7)|0x10 =
				// 144. The k counter stops after 4 bytes, so at most 28 bits are kept.
				len = (len << 7) | (c & 0x7F);
				if ((c & 0x80) == 0x00)
					break;
			} while (true);
		} catch (Exception e) {
			System.out.println(FileChunk
					.replace(
							386 / 48 / 2,
							"Awthz3*yiljB@%Vvgvd~hmuiPxp% ") + e.toString());
		}

		return len;
	}

	static MP4Descriptor readDescriptorHeader(IRandomAccessReader io, byte[] tmp) {
		MP4Descriptor mp4desc = null;

		try {
			io.read(tmp, 0, 1);
			int tag = BufferUtils.byteArrayToInt(tmp, 0, 1);
			int len = readDescriptorLength(io, tmp);
			// On an exception the method returns null, so callers that read tag right away go to
			// their own catch.
			mp4desc = new MP4Descriptor(tag, len);
		} catch (Exception e) {
			System.out.println(FileChunk
					.replace(
							37 * 53,
							"Lxyc\u007f4/btswYE\"S}jyiumjp2{b")
					+ e.toString());
		}

		return mp4desc;
	}

	static ESDSData readESDSData(IRandomAccessReader ifp) {

		ESDSData esdsData = new ESDSData();

		byte[] tmp = new byte[4];

		try {

			// Skips the esds box's 4-byte version and flags field.
			ifp.seek(ifp.getFilePointer() + 4);
			MP4Descriptor mp4desc = readDescriptorHeader(ifp, tmp);

			// After an ES descriptor header the method skips 3 bytes (a 2-byte ES ID and a flags
			// byte); after any other tag it skips 2.
			if (mp4desc.tag == MP4_TAG_ESDS_DESCRIPTOR)
				ifp.seek(ifp.getFilePointer() + 3);
			else
				ifp.seek(ifp.getFilePointer() + 2);

			mp4desc = readDescriptorHeader(ifp, tmp);

			if (mp4desc.tag == MP4_TAG_CONFIG_DESCRIPTOR) {

				ifp.read(tmp, 0, 1);
				esdsData.objecType = BufferUtils.byteArrayToInt(tmp, 0, 1);

				ifp.read(tmp, 0, 1);
				esdsData.streamType = BufferUtils.byteArrayToInt(tmp, 0, 1);

				// The buffer size is a 24-bit big field, so only 3 bytes are read.
				ifp.read(tmp, 0, 3);
				esdsData.bufferSize = BufferUtils.byteArrayToInt(tmp, 0, 3);

				ifp.read(tmp, 0, 4);
				esdsData.maxBitRate = BufferUtils.byteArrayToInt(tmp);

				ifp.read(tmp, 0, 4);
				esdsData.avgBitRate = BufferUtils.byteArrayToInt(tmp);

				mp4desc = readDescriptorHeader(ifp, tmp);
				if (mp4desc.tag == MP4_TAG_SPEC_DESCRIPTOR) {
					if (mp4desc.len > 0) {
						// A zero length leaves specData unset.
						esdsData.specData = new byte[mp4desc.len];
						ifp.read(esdsData.specData, 0, mp4desc.len);
					}
				}

			}

		} catch (Exception e) {
			System.out
					.println(Base64.getChars("Lxyc\u007f4/ttq|ppSD\\J ;", 61 * 61) + e.toString());
		}

		// Fields not reached before a failure keep their defaults.
		return esdsData;

	}

}
