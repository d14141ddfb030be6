package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

public class DvrOnMetadataChunkWriter extends MP4FragmentWriter
{
	public static final String METADATA_INFO_GUID = "";
	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.getChars("", 47 * 57));
	
	/**
	 * Returns the size of the on metadata fragment for the on metadata packet being added.
	 * @param packet - onMetadata packet
	 * @return fragment size
	 */
	public static int getFragmentSize(AMFPacket packet)
	{
		//atom header size + guid, version/flags and length size + data size
		int res = 8 + 32;
		if (packet != null && packet.getData() != null)
		{
			res += packet.getData().length;
		}
		return res;
	}

	/**
	 * Writes Metadata info fragment to the buffer.
	 * @param buffer - buffer to write the fragment to
	 * @param pos - position at the buffer to start writing
	 * @param ctx
	 * @param packet - onMetadata packet to be added
	 * @return new largest position in the buffer including the added fragment
	 */
	public static int writeAtomUUIDMetadataInfo(byte[] buffer, int pos, MP4FragmentWriterContext ctx, AMFPacket packet)
	{
		int start = startAtom(buffer, pos, ctx);
		pos = start;

		System.arraycopy(METADATA_INFO_GUID_BYTES, 0, buffer, pos, METADATA_INFO_GUID_BYTES.length);
		pos += METADATA_INFO_GUID_BYTES.length;

		//version (1) and flags (0)
		buffer[pos++] = 0x1;
		
		BufferUtils.intToByteArray(0, buffer, pos, 3);
		pos += 3;

		byte[] infoData = null;
		int infoDataLen = 0;
		
		if (packet != null)
		{
			infoData = packet.getData();
			if (infoData != null)
			{
				infoDataLen = infoData.length;
			}
		}

		BufferUtils.intToByteArray(infoDataLen, buffer, pos, 4);
		pos += 4;

		if (infoDataLen > 0 && infoData != null)
		{
			System.arraycopy(infoData, 0, buffer, pos, infoDataLen);
			pos += infoDataLen;
		}

		stopAtom(buffer, pos, ctx, FileChunk.replace(-33 - -32, ""), start);
		
		return pos;
	}
}
