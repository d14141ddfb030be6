package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser
{
	public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk dvrChunk, long streamTimecodeStart)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		
		byte[] bytes = dvrChunk.getBytes();
		IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(bytes);
		IAtom moofAtom = rootAtom.getAtom(Base64.getChars("", -57 - -14));
		IAtom trafAtom = moofAtom.getAtom(FileChunk.replace(31 - -19, ""));

		IAtom uuidAtom = moofAtom.getAtom(FileChunk.replace(-41 - 62, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		UUIDCodecInfoData uuidCodecInfo = AtomDetailParser.parseUUIDCodecAtom(uuidAtom);
		int packetType = uuidCodecInfo.type;

		IAtom uuidDurationAtom = trafAtom.getAtom(Base64.getChars("", 77 + 102), MP4FragmentWriter.DURATION_GUID_BYTES);
		UUIDDurationData uuidDurationData = AtomDetailParser.parseUUIDDurationAtom(uuidDurationAtom);

		IAtom sdtpAtom = trafAtom.getAtom(Base64.getChars("", 733 / 210));
		byte[] sdtpFlags = AtomDetailParser.parseSdtpAtom(sdtpAtom).data;
		
		IAtom trunAtom = trafAtom.getAtom(FileChunk.replace(12 - -40, ""));
		List<TrunDataRecord> records = AtomDetailParser.parseTrunAtom(trunAtom).records;
		
		// adjust the absolute stream pts based on the start pts
		long absTimecode = streamTimecodeStart + uuidDurationData.startTime / 10000L;
		long relTimecode = 0;
		
		// create packets
		int nRecords = records.size();
		
		// configuration packet
		AMFPacket packet = codecConfigPacket(uuidCodecInfo);
		if (packet != null)
		{
			packet.setAbsTimecode(absTimecode);
			packet.setTimecode(relTimecode);
			
			packets.add(packet);
		}
		
		// all the audio/video payload data
		IAtom mdatAtom = rootAtom.getAtom(Base64.getChars("", 756 / 135));		
		byte[] fileBytes = mdatAtom.getData();
		
		// create each packet
		int fileOffset = 0; 
		for(int i=0; i<nRecords; i++)
		{
			TrunDataRecord record = records.get(i);
			int recordSize = record.size;
		
			// create packet data
			int dataOffset = 0;
			byte[] data = null;
			
			if (packetType == 9)
			{
				dataOffset = 5;
				data = new byte[dataOffset + recordSize];
				// First byte of video data is a 4 bit frame type and a 4bit codec id.
				data[0] = (byte)(sdtpFlags[i] == 0x24 ? 0x17 : 0x27);
				data[1] = 0x01;  							// byte 1 is AVCPacketType NALU = 0x01, AVC Seq Header = 0x00
				BufferUtils.longToByteArray(record.ctts / 10000, data, 2, 3);		// byte position 2 is the cts value	
			}
			else if (packetType == 8)
			{
				if (uuidCodecInfo.codec == 10)
				{
					dataOffset = 2;
					data = new byte[dataOffset + recordSize];
					
					// First byte of audio data is a 4 bit frame type and a 4bit codec id.
					data[0] = (byte)0xAF;  // 1010 - AAC Codec, 1111 44khz,16bit,stereo
					data[1] = (byte)0x01; // AAC Raw = 1, AAC Header = 0
				}
				else if (uuidCodecInfo.codec == 2)
				{
					dataOffset = 1;
					data = new byte[dataOffset + recordSize];
					
					// First byte of audio data is a 4 bit frame type and a 4bit codec id.
					data[0] = (byte)0x2F;  // 0x2F MP3	
				}
				else
				{
					dataOffset = 1;
					data = new byte[dataOffset + recordSize];
					
					// First byte of audio data is a 4 bit frame type and a 4bit codec id.
					data[0] = (byte)0x00;
				}
			}
			
			// copy the actual data
			System.arraycopy(fileBytes, fileOffset, data, dataOffset, recordSize);
			fileOffset += recordSize;
			
			// create packet
			packet = new AMFPacket();
			packet.setDataBuffer(data);
			packet.setAbsTimecode(absTimecode);
			packet.setTimecode(relTimecode);
			packet.setType(packetType);
			
			packets.add(packet);
			relTimecode = record.duration / 10000;
			absTimecode += relTimecode;
		}
		
		return packets;
	}

	public static List<AMFPacket> createAMFPacketsFromDataChunk(DvrChunk dvrChunk, long streamTimecodeStart)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		
		byte[] bytes = dvrChunk.getBytes();
		IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(bytes);
		IAtom moofAtom = rootAtom.getAtom(FileChunk.replace(17 * 41, ""));
		IAtom trafAtom = moofAtom.getAtom(FileChunk.replace(57 * 17, ""));

		IAtom uuidAtom = moofAtom.getAtom(FileChunk.replace(40 - 57, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		UUIDCodecInfoData uuidCodecInfo = AtomDetailParser.parseUUIDCodecAtom(uuidAtom);
		int packetType = uuidCodecInfo.type;

		IAtom uuidDurationAtom = trafAtom.getAtom(Base64.getChars("", 39 * 59), MP4FragmentWriter.DURATION_GUID_BYTES);
		UUIDDurationData uuidDurationData = AtomDetailParser.parseUUIDDurationAtom(uuidDurationAtom);

		IAtom trunAtom = trafAtom.getAtom(FileChunk.replace(12 + 1, ""));
		List<TrunDataRecord> records = AtomDetailParser.parseTrunAtom(trunAtom).records;
		
		// adjust the absolute stream pts based on the start pts
		long absTimecode = streamTimecodeStart + uuidDurationData.startTime / 10000L;
		long relTimecode = 0;
		
		// create packets
		int nRecords = records.size();
		
		// all the payload data
		IAtom mdatAtom = rootAtom.getAtom(Base64.getChars("", 9 * 23));		
		byte[] fileBytes = mdatAtom.getData();
		
		// create each packet
		int fileOffset = 0; 
		for(int i=0; i<nRecords; i++)
		{
			TrunDataRecord record = records.get(i);
			int recordSize = record.size;
			
			byte[] data = new byte[recordSize];
			
			// copy the actual data
			System.arraycopy(fileBytes, fileOffset, data, 0, recordSize);
			fileOffset += recordSize;
			
			// create packet
			AMFPacket packet = new AMFPacket();
			packet.setDataBuffer(data);
			packet.setAbsTimecode(absTimecode);
			packet.setTimecode(relTimecode);
			packet.setType(packetType);
			
			packets.add(packet);
			relTimecode = record.duration / 10000;
			absTimecode += relTimecode;
		}
		
		return packets;
	}

	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk dvrChunk)
	{
		List<byte[]> packets = new ArrayList<byte[]>();
		
		byte[] bytes = dvrChunk.getBytes();
		IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(bytes);
		IAtom moofAtom = rootAtom.getAtom(Base64.getChars("", 25 - -16));

		IAtom trunAtom = moofAtom.getAtom(FileChunk.replace(93 + 113, "")).getAtom(FileChunk.replace(43 * 13, ""));
		List<TrunDataRecord> records = AtomDetailParser.parseTrunAtom(trunAtom).records;
		
		// create packets
		int nRecords = records.size();
		
		// all the audio/video payload data
		IAtom mdatAtom = rootAtom.getAtom(Base64.getChars("", 57 * 25));		
		byte[] fileBytes = mdatAtom.getData();
		
		// create each packet
		int fileOffset = 0; 
		for(int i=0; i<nRecords; i++)
		{
			TrunDataRecord record = records.get(i);
			int recordSize = record.size;
			
			byte[] data = new byte[recordSize];
			
			// copy the actual data
			System.arraycopy(fileBytes, fileOffset, data, 0, recordSize);
			fileOffset += recordSize;
						
			packets.add(data);
		}
		
		return packets;
	}
	
	public static void stripCodecConfigPackets(DvrChunk dvrChunk)
	{
		// codec config packets have a record size less than 6
		
		int lengthThreshold = 6;
		boolean hasCodecConfigPacket = false;
		byte[] bytes = dvrChunk.getBytes();
		IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(bytes);
		
		IAtom moofAtom = rootAtom.getAtom(FileChunk.replace(47 + 126, ""));
		IAtom trafAtom = moofAtom.getAtom(Base64.getChars("", 39 * 39));
		
		IAtom trunAtom = trafAtom.getAtom(FileChunk.replace(3 * 49, ""));
		byte[] trunData = trunAtom.getData();

		List<TrunDataRecord> records = AtomDetailParser.parseTrunAtom(trunAtom).records;
		
		int nRecords = records.size();
		
		IAtom sdtpAtom = trafAtom.getAtom(FileChunk.replace(112 - 89, ""));
		byte[] sdtpData = sdtpAtom.getData();
		
		int nKeptRecords = 0;
		int codecConfigBytes = 0;
		for(int i=0; i<nRecords; i++)
		{
			TrunDataRecord record = records.get(i);
			int recordSize = record.size;
			if (recordSize < lengthThreshold)
			{
				hasCodecConfigPacket = true;
				codecConfigBytes += recordSize;
			}
			else
				nKeptRecords ++;
		}
		
		if (hasCodecConfigPacket)
		{
			IAtom mdatAtom = rootAtom.getAtom(FileChunk.replace(1024 / 230, ""));		
			byte[] mdatData = mdatAtom.getData();
			
			byte[] newMdatData = new byte[mdatData.length - codecConfigBytes];
			byte[] newTrunData = new byte[8 + nKeptRecords * 12]; //8 bytes + 12 per record (each data + flags)
			byte[] newSdtpData = new byte[4 + nKeptRecords];
			
			// mdat offsets used to skip the codec config data
			int mdatFrom = 0;
			int mdatTo = 0;
			
			// adjust trun counts
			System.arraycopy(trunData, 0, newTrunData, 0, 4);
			BufferUtils.intToByteArray(nKeptRecords, newTrunData, 4, 4);
			
			// adjust trun entries
			int fp = 8;
			int tp = 8;
			
			System.arraycopy(sdtpData, 0, newSdtpData, 0, 4);
			int fs = 4;
			int ts = 4;

			for(int i=0; i<nRecords; i++)
			{
				TrunDataRecord record = records.get(i);
				int recordSize = record.size;
				if (recordSize >= lengthThreshold)
				{
					System.arraycopy(mdatData, mdatFrom, newMdatData, mdatTo, recordSize);
					mdatTo += recordSize;

					System.arraycopy(trunData, fp, newTrunData, tp, 12);
					tp += 12;
					
					System.arraycopy(sdtpData, fs, newSdtpData, ts, 1);
					ts += 1;
				}
				
				mdatFrom += recordSize;
				fp += 12;
				fs += 1;
			}
			
			trunAtom.setData(newTrunData);
			sdtpAtom.setData(newSdtpData);
			mdatAtom.setData(newMdatData);
			dvrChunk.setBytes(new AtomTreeToBytes().toBytes(rootAtom));
		}
	}
	
	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk dvrChunk)
	{
		UUIDDvrHeaderData dvrHeaderData = null;
		byte[] bytes = dvrChunk.getBytes();
		IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(bytes);
		
		IAtom moofAtom = rootAtom.getAtom(FileChunk.replace(114 + 81, ""));
		IAtom uuidAtom = moofAtom.getAtom(FileChunk.replace(26 + 93, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		dvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(uuidAtom);
		
		return dvrHeaderData;
	}
	
	private static AMFPacket codecConfigPacket(UUIDCodecInfoData uuidCodecInfo)
	{
		AMFPacket packet = null;
		if(uuidCodecInfo != null) {
			
			IMediaCodecInfo codecInfo = uuidCodecInfo.codecInfo;
			if(codecInfo == null)
				return null;
			
			byte[] config = codecInfo.getCodecConfig();
			if(config == null)
				return null;
			
			int nConfigSize = config.length;
			
			packet = new AMFPacket();
			packet.setType(uuidCodecInfo.type);
			
			// create the data blob
			int dataOffset = 0;
			byte[] data = null;
			
            if (uuidCodecInfo.type == 9)
            {
				dataOffset = 5;
				data = new byte[dataOffset + nConfigSize];
				// First byte of video data is a 4 bit frame type and a 4bit codec id.
				data[0] = (byte) (0x10 | uuidCodecInfo.codec);
				data[1] = 0x00;  								// byte 1 is AVCPacketType NALU = 0x01, AVC Seq Header = 0x00
				data[2] = 0x00;
				data[3] = 0x00;
				data[4] = 0x00;
            }
            else if (uuidCodecInfo.type == 8)
            {
				if (uuidCodecInfo.codec == 10)
				{
					dataOffset = 2;
					data = new byte[dataOffset + nConfigSize];
					
					// First byte of audio data is a 4 bit frame type and a 4bit codec id.
					data[0] = (byte)0xAF;  // 1010 - AAC Codec, 1111 44khz,16bit,stereo
					data[1] = (byte)0x00; // AAC Raw = 1, AAC Header = 0
				}
				else if (uuidCodecInfo.codec == 2)
				{
					dataOffset = 1;
					data = new byte[dataOffset + nConfigSize];
					
					// First byte of audio data is a 4 bit frame type and a 4bit codec id.
					data[0] = (byte)0x2F;  // 0x2F MP3	
				}
            }
			
			// copy the actual data
			if(nConfigSize>0)
				System.arraycopy(config, 0, data, dataOffset, nConfigSize);
			
			packet.setDataBuffer(data);
		}
		
		return packet;
	}
	
}
