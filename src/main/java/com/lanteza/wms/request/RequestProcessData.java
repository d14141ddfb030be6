/*
 * Splits the bytes a client sends into chunks, rebuilds each message per chunk id and hands off
 * every message once its declared size has arrived. Audio, video and data messages go to the
 * client's published stream, control messages change client settings, and command, shared object
 * and data messages become RequestFunction objects added to respList. State that must survive
 * between reads lives on the Client: leftover bytes with their missing-byte count, partial
 * functions, the per-id AMFObj list, the receive chunk size and a chunk counter. An incomplete
 * tail is saved back on the client for the next call, and the input buffer is released in every
 * case.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{
	/**
	 * Tolerance around the 24-bit timestamp boundary, in the same units as the timecodes: the low
	 * 24 bits of the stored absolute time must be at most this, and the new timestamp at least
	 * 0x1000000 minus this, for a wrap to be assumed.
	 */
	public final static long TIMEROLLOVERSLOP = 250L;

	/**
	 * Logs, closes the session (any close exception is ignored) and removes the client from the
	 * vhost by id; when vhost or client is null only the log happens. It does not stop the caller,
	 * which keeps parsing after calling it.
	 */
	private static void disconnectClient(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.replace(5*21,""));

		if(vhost != null && client != null)
		{
			IoSession session = client.getIoSession();
			if(session != null)
			{
				try{ session.close(); }
				catch(Exception e) {}
			}

			vhost.removeClient(client.getClientId());
		}
	}

	/**
	 * offset is where the new bytes start in inBuffer's backing array and vline is how many
	 * arrived; inBuffer.array() requires a heap-backed buffer. Whole messages are appended to
	 * respList, and RequestFunctions still partial at the end are moved out of it onto the client.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer inBuffer, int offset, int vline, List respList)
	{
		boolean badPacketSizeError = false;

		ContentChunk chunks[] = null;

		try
		{
			Map partialFunctions = new HashMap();

			// The leftover is taken and cleared at once, so a new tail can be stored at the end of
			// this call without mixing with the old one.
			byte[] saveChunk = client.getLeftOverData();
			int missingBytes = client.getLeftOverMissing();
			client.clearLeftOverData();

			inBuffer.position(0);
			int byteContainerIndex = offset;
			byte[] inBytes = inBuffer.array();

			if(saveChunk != null)
			{
				// The saved tail stopped inside a payload that needs exactly missingBytes more,
				// and at least that many arrived. The first chunk joins tail plus those bytes; the
				// rest is parsed in place. Example: tail 10, missing 30, vline 100 gives a 40-byte
				// joined chunk, then offset+30 up to offset+100.
				if(missingBytes > 0 && missingBytes <= vline)
				{
					// When missingBytes equals vline, the join consumes all new bytes, so no
					// second chunk is needed.
					int chunkCount = missingBytes < vline?2:1;
						
					chunks = new ContentChunk[chunkCount];
						
					chunks[0] = new ContentChunk();
					chunks[0].myDataLen = saveChunk.length + missingBytes;
					chunks[0].myData = new byte[chunks[0].myDataLen];
					System.arraycopy(saveChunk, 0, chunks[0].myData, 0, saveChunk.length);
					System.arraycopy(inBytes, byteContainerIndex, chunks[0].myData, saveChunk.length, missingBytes);

					if(chunks.length > 1)
					{
						chunks[1] = new ContentChunk();
						// myDataLen serves as the end position in the array, not a length, because
						// parsing starts at index inside the shared array.
						chunks[1].myDataLen = byteContainerIndex + vline;
						chunks[1].myData = inBytes;
						chunks[1].index = byteContainerIndex + missingBytes;
					}
				}
				else
				{
					// Missing count unknown (zero) or larger than what arrived: tail and all new
					// bytes are concatenated and parsed from position 0.
					chunks = new ContentChunk[1];
					chunks[0] = new ContentChunk();
					chunks[0].myDataLen = saveChunk.length + vline;
					chunks[0].myData = new byte[chunks[0].myDataLen];
					System.arraycopy(saveChunk, 0, chunks[0].myData, 0, saveChunk.length);
					System.arraycopy(inBytes, byteContainerIndex, chunks[0].myData, saveChunk.length, vline);
				}
			}
			else
			{
				// No leftover, so the new bytes are parsed in place, from offset to offset+vline.
				chunks = new ContentChunk[1];
				chunks[0] = new ContentChunk();
				chunks[0].myDataLen = byteContainerIndex + vline;
				chunks[0].myData = inBytes;
				chunks[0].index = byteContainerIndex;
			}

			// Partial functions kept from the previous call are put in the local map under their
			// chunk id and re-added to respList, so the final pass decides again whether each is
			// complete.
			Map clientPartialFunctions = client.getPartialFunctions();
			for(Integer k : (Set<Integer>)clientPartialFunctions.keySet())
			{
				partialFunctions.put(k, clientPartialFunctions.get(k));
				respList.add(clientPartialFunctions.get(k));
			}
			client.clearPartialFunctions();

			// Indexed by chunk id; each entry keeps header fields and buffered payload across
			// chunks and across calls.
			List reqAMFObjs = client.getReqAMFObjs();
			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streams = null;
			if(appInstance != null)
				streams = appInstance.getStreams();

			AMFObj obj = null;
			// lastObjVline caches which chunk id obj belongs to; lastSrc caches the message stream
			// id that stream was looked up for.
			int lastObjVline = -1;
			IMediaStream stream = null;
			int lastSrc = -1;
			int receiveChunkSize = client.getReceiveChunkSize();

			int byteContainerRemaining;
			
			int newChunkSize;
			
			for(int i=0; i<chunks.length; i++)
			{
				byteContainerIndex = chunks[i].index;	
				inBytes = chunks[i].myData;
				vline = chunks[i].myDataLen;
				
				do
				{
					// Start of this chunk's header. Every break for lack of bytes resets the index
					// here so the whole chunk, header included, is saved and parsed again next
					// call.
					int oldByteContainerIndex = byteContainerIndex;
					missingBytes = 0;

					// chunk header format is given by the top two bits of the first byte
					int firstByte = 0x00c0  & (int)inBytes[byteContainerIndex];
					// Header bytes with a one-byte chunk id: type 3 has none beyond that byte,
					// type 2 adds a 3-byte timestamp, type 1 adds size and message type, type 0
					// adds the 4-byte stream id.
					int headerSize = 1;

					switch(firstByte)
					{
					case 0x00c0:
						headerSize = 1;
						break;
					case 0x0080:
						headerSize = 4;
						break;
					case 0x0040:
						headerSize = 8;
						break;
					case 0x0000:
						headerSize = 12;
						break;
					default:
					{
						// unknown value at first position of AMFObj/Chunk header - log it and disconnect the client

						String flashVersion = client.getFlashVer();
						if(flashVersion == null)
							flashVersion = Base64.getChars("",113 - 55);					

						String encodedHex = "";
						if(oldByteContainerIndex >= 0)
						{
							int problemLength = 128;
							if(problemLength > vline-oldByteContainerIndex)
								problemLength = vline-oldByteContainerIndex;
							
							if(problemLength > 0)
								encodedHex = BufferUtils.encodeHexString(inBytes, oldByteContainerIndex, problemLength);
						}
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.getChars("",12 - 46) +client.getClientId()+ "" +flashVersion+ FileChunk.replace(1694/243,"")+(inBytes[byteContainerIndex]&0x00c0)+ Base64.getChars("",51*27) +encodedHex);
						if(!badPacketSizeError)
							badPacketSizeError = true;
						disconnectClient(vhost, client);
						break;
					}
					}

					// Read AMFObj/Chunk ID
					int vidFieldLength = 0;
					// The low six bits hold the chunk id; for example a first byte 0x03 is a
					// 12-byte header on chunk id 3.
					int vobjid = inBytes[oldByteContainerIndex] & 0x003f;
					// if the 6 bits are 0 or 1, then the ID is located in the following byte(s)
					if(vobjid <= 1)
					{
						// 0 or 1
						// adjusting offset
						byteContainerIndex++;
						// we need an additional byte, which can be:
						// from 64(hex 0x40) to 319 (hex 13f), if ID-field has a length of 2 bytes
						// from 64 (hex 0x40) to 65599 (hex 1 003f), if ID-field has a length of 3 bytes
						vidFieldLength = vobjid + 1;

						// The extended id bytes are not all here yet, so the chunk waits for more
						// data with missingBytes still zero.
						if(byteContainerIndex+vidFieldLength > vline)
						{								
							byteContainerIndex = oldByteContainerIndex;
							break;
						}
						else
						{
							// calculate actual AMFObj/Chunk ID
							vobjid = 64 + BufferUtils.byteArrayToInt(inBytes, byteContainerIndex, vidFieldLength, true);
							// adjusting offset to point on the last byte if ID-field, the next one is time stamp's first byte
							byteContainerIndex += vidFieldLength - 1;
						}
					}

					AMFObj newObj;

					// Consecutive chunks on the same id reuse obj; otherwise the list is grown
					// with nulls up to the id, e.g. id 5 on a 3-entry list adds three entries, and
					// a new AMFObj fills the slot.
					if(lastObjVline != vobjid)
					{
						newObj = vobjid<reqAMFObjs.size()?(AMFObj)reqAMFObjs.get(vobjid):null;
						
						if(newObj == null)
						{
							newObj = new AMFObj(vobjid, client.getObjectEncoding());
							while(reqAMFObjs.size() <= vobjid)
								reqAMFObjs.add(null);
							reqAMFObjs.set(vobjid, newObj);
						}
						obj = newObj;
						lastObjVline = vobjid;
					}

					// The whole message header must be present before any field is read; otherwise
					// the chunk is saved untouched.
					if(byteContainerIndex + headerSize + vidFieldLength > vline)
					{
						missingBytes = 0;
						byteContainerIndex = oldByteContainerIndex;
						break;
					}

					// Analyze ByteContainer Header fields
					byteContainerIndex++;

					// -1 marks a type 3 header, which carries no timestamp; it is replaced below
					// by the object's stored timecode.
					long timecode = -1;

					if(headerSize >= 4)
					{
						timecode = BufferUtils.byteArrayToInt(inBytes, byteContainerIndex, 3, false);
						// The value 0xffffff flags that the real timestamp follows the header as
						// four extra bytes.
						obj.setLongTimecode(timecode == 0x00ffffff);
						byteContainerIndex += 3;
					}
					if(headerSize >= 8)
					{
						int newSize = BufferUtils.byteArrayToInt(inBytes, byteContainerIndex, 3, false);
						byteContainerIndex += 3;
						// Size, type and source are stored on obj, so later type 2 and 3 headers
						// on this id inherit them.
						obj.setSize(newSize);
						obj.setType(0x00ff & (int)inBytes[byteContainerIndex]);
						byteContainerIndex++;
					}
					if(headerSize == 12)
					{
						int src = BufferUtils.byteArrayToInt(inBytes, byteContainerIndex, 4, true);
						byteContainerIndex += 4;
						obj.setSrc(src);
					}

					if(obj.isLongTimecode())
					{
						if(byteContainerIndex + 4 > vline)
						{
							byteContainerIndex = oldByteContainerIndex;
							break;
						}
						timecode = BufferUtils.byteArrayToLong(inBytes, byteContainerIndex, 4, false);
						byteContainerIndex += 4;
					}									
					
					int ublock = obj.getSrc();
					int utype = obj.getType();
					
					newChunkSize = receiveChunkSize;

					//										
					// Analyze ByteContainer data
					//

					if(headerSize >= 4)
					{
						// Any header carrying a timestamp starts a new message, dropping payload
						// still buffered for this id.
						obj.clearByteContainer();
					}
						

					// Remaining payload of the current message. A negative value means the
					// declared size is below what is already buffered; the client is disconnected
					// and the value forced to 0, so no payload is read from this chunk.
					byteContainerRemaining = obj.getSize() - obj.getByteContainerLevel();
					if(byteContainerRemaining < 0)
					{
						String flashVersion = client.getFlashVer();
						if(flashVersion == null)
							flashVersion = FileChunk.replace(681/100,"");	
						String encodedHex = "";
						if(oldByteContainerIndex >= 0)
						{
							int problemLength = 128;
							if(problemLength > vline-oldByteContainerIndex)
								problemLength = vline-oldByteContainerIndex;
							
							if(problemLength > 0)
								encodedHex = BufferUtils.encodeHexString(inBytes, oldByteContainerIndex, problemLength);
						}

						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.getChars("",115 - 21) +client.getClientId()+ "" +flashVersion+ Base64.getChars("",885/178) +headerSize+ "" +obj.getByteContainerLevel()+ "" +encodedHex);
						
						if(!badPacketSizeError)
							badPacketSizeError = true;
						disconnectClient(vhost, client);
						byteContainerRemaining = 0;
					}

					// A chunk carries at most receiveChunkSize payload bytes: size 300, chunk size
					// 128, 256 buffered gives 44.
					if(newChunkSize > byteContainerRemaining)
						newChunkSize = byteContainerRemaining;

					// Payload is cut off: the needed count is kept for the next join, e.g. index
					// 90, vline 100, 44 needed gives 34 missing.
					if(byteContainerIndex + newChunkSize > vline)
					{
						missingBytes = newChunkSize - (vline - byteContainerIndex);
						byteContainerIndex = oldByteContainerIndex;
						break;
					}

					// Type 3 reuses the last timecode; types 1 and 2 store their new value as the
					// object's timecode unless it came from the extended field.
					if(timecode == -1)
						timecode = obj.getTimecode();
					else
					{
						if(headerSize < 12 && !obj.isLongTimecode())
						{
							obj.setTimecode(timecode);
						}
					}

					// The absolute timecode changes only on a message's first chunk: set directly
					// for extended or type 0 timestamps, otherwise advanced by the value as a
					// delta.
					if(obj.isByteContainerEmpty())
					{
						long currentAbsTC = obj.getAbsTimecode();
						String msg = "";
						if(obj.isLongTimecode())
						{
							obj.setAbsTimecodeLong(timecode);
							msg += Base64.getChars("",119 + 107);
						}
						else
						{
							if(headerSize == 12)
							{
								// c1 keeps the bits above 24, c2 the low 24. With cabs 0x1000064
								// and timecode 0xFFFFA0 the test holds and adjusted is 0xFFFFA0,
								// so a late timestamp from before the wrap stays in the lower
								// range instead of jumping forward.
								long cabs = obj.getAbsTimecode();
								long c1 = cabs & ~0xffffffL;
								long c2 = cabs & 0x00000000ffffff;
								// 24-bit timestamp wrapped: move back into the previous upper range
								if(c1 > 0 && c2 <= TIMEROLLOVERSLOP && timecode >= 0x1000000L-TIMEROLLOVERSLOP)
								{
									long adjusted = c1 - 0x1000000L + timecode;
									obj.setAbsTimecodeLong(adjusted);
									msg += FileChunk.replace(47*21,"");	
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.replace(14 + 106,"")+c1+ Base64.getChars("",48 + 44) +c2+ FileChunk.replace(116 + 111,"")+timecode+Base64.getChars("",25*63)+adjusted);
								}
								else
								{
									obj.setAbsTimecodeShort(timecode);	
									// On the first absolute timecode the relative timecode is
									// seeded too.
									if(currentAbsTC == 0)
										obj.setTimecode(timecode);

									msg += FileChunk.replace(74 - 31,"");	
								}
							}
							else
							{
								obj.incAbsTimecode(timecode);
								msg += Base64.getChars("",1162/189);
							}		
						}
					}

					
					//									
					// Adding data from network packet to AMFObj byte container
					//
					
					List objChunks = null;
					long ucchunk = 0;
					AMFObjChunk objChunk = null;

					// A per-client counter numbers every chunk; stamping it on obj lets the check
					// below see which objects have gone quiet.
					long chunkCounter = client.incAndGetLastReqChunkCounter();
					ucchunk = chunkCounter;
					
					obj.addChunk(inBytes, byteContainerIndex, newChunkSize);
					obj.incByteContainerLevel(newChunkSize);
					obj.setChunkCounter(ucchunk);

					// Once full, the chunk list is taken and the container reset so the next chunk
					// on this id starts a fresh message; objChunk is the first piece, read by
					// fixed-layout control messages.
					boolean newLastObj = obj.isByteContainerFull();
					// Byte container is full - the current AMFObj has been read completely

					// The rest of the method handles recognized data types: video, audio, control, metadata, (queue) command
					if(newLastObj)
					{
						objChunks = obj.getChunks();

						if(objChunks.size()>0)
							objChunk = (AMFObjChunk)objChunks.get(0);

						obj.clearByteContainer();
						obj.setLongTimecode(false);
					}		
					
					// Every 100 chunks check how many bytes are pending in unfinished streaming objects
					if((chunkCounter % 100) == 0)
					{
						long remainingBytes = 0;
						long objremainingbytes = 0;
						long remainingBytesStreaming = 0;
						for(Object o : reqAMFObjs)
						{
							AMFObj obj1 = (AMFObj)o;
							
							if(obj1 == null)
								continue;
							long cbyteContainerLevel = obj1.getByteContainerLevel();
							if(cbyteContainerLevel <= 0)
								continue;

							objremainingbytes += cbyteContainerLevel;	

							if(obj1.getChunkCounter() == chunkCounter)
								continue;

							if(obj1.getId() <= 63)
								continue;

							long delta = chunkCounter - obj1.getChunkCounter();
							if(delta > remainingBytes)
								remainingBytes = delta;

							remainingBytesStreaming += cbyteContainerLevel;	
						}
						long maxPendingReadBytes = client.getMaximumPendingReadBytes();

						if(maxPendingReadBytes > 0 && remainingBytesStreaming > maxPendingReadBytes)
						{
							String flashVersion = client.getFlashVer();
							if(flashVersion == null)
								flashVersion = FileChunk.replace(-28 - -64,"");					

							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.getChars("",26 - -16) +client.getClientId()+ "" +flashVersion+ FileChunk.replace(51 - -31,"")+utype+ Base64.getChars("",36 + 39) +obj.getSize()+FileChunk.replace(53*37,"") +remainingBytesStreaming+"" +maxPendingReadBytes);								

							disconnectClient(vhost, client);	
						}
					}


					//									
					// Processing streams
					//
					
					if(newLastObj)
					{
						// Types 8, 9, 0x12 and 0x0f on a non-zero message stream id carry media or
						// data for a published stream.
						if((utype == 0x08 || utype == 0x09 || (utype == 0x12 || utype == 0x0f)) && ublock > 0)
						{
							// audio, video or data packet of a published stream
							if(ublock != lastSrc)
							{
								// Only look up the stream when the source id changes
								stream = streams.getStream(client, ublock);
							}
							
							if(stream != null)
							{
								IClient sclient = stream.getClient();
								// A stream owned by another client is ignored, and lastSrc is
								// reset so the next message looks it up again.
								if(sclient != null && sclient.getClientId() != client.getClientId())
								{
									stream = null;
								}
							}
							
							if(stream != null)
							{
								lastSrc = ublock;
								int uObjSize = obj.getSize();

								// av
								if(utype == 0x08)
								{
									stream.setAudioSize(uObjSize);
									stream.setAudioTC(obj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startAudioPacket();
									for(Object onext : objChunks)
									{						
										AMFObjChunk next = (AMFObjChunk)onext;
										stream.addAudioData(next.buffer, next.offset, next.len);
									}
								}	
								else if(utype == 0x09)
								{
									stream.setVideoSize(uObjSize);
									stream.setVideoTC(obj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startVideoPacket();													
									for(Object onext : objChunks)
									{						
										AMFObjChunk next = (AMFObjChunk)onext;
										stream.addVideoData(next.buffer, next.offset, next.len);
									}
								}	
								else if(utype == 0x12 || utype == 0x0f)
								{
									stream.setDataType(utype);
									stream.setDataSize(uObjSize);														
									stream.setDataTC(obj.getAbsTimecode());
									stream.setHeaderSize(headerSize);													
									stream.startDataPacket();
									for(Object onext : objChunks)
									{						
										AMFObjChunk next = (AMFObjChunk)onext;
										stream.addDataData(next.buffer, next.offset, next.len);
									}														
								}

								// Wire-size estimate: header, payload and one byte per chunk
								// boundary, e.g. 1000 bytes at chunk size 128 with a 12-byte
								// header gives 12+1000+7=1019.
								int totalBytesRead = headerSize+uObjSize+(uObjSize/receiveChunkSize);
								client.incrementMediaInBytes(totalBytesRead);
								stream.incrementMediaInBytes(totalBytesRead);
							}
							else
							{												
								lastSrc = -1;
							}
						}

						// Data types 0x12 and 0x0f pass both paths: forwarded to the stream above
						// and also turned into a RequestFunction below.
						if(utype != 0x08 && utype != 0x09)
						{
							if(utype == 0x01)
							{
								// RTMP control type 1 - set chunk size
								if(objChunk != null)
								{
									// A non-positive requested size is ignored; the new value
									// governs later chunks of this call and is stored on the
									// client for later reads.
									int requestedChunkSize = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset);
									if(requestedChunkSize > 0)
										receiveChunkSize = requestedChunkSize;
								}
								client.setReceiveChunkSize(receiveChunkSize);			
							}
							else if(utype == 0x03)
							{
								// RTMP control type 3 - Acknowledgement
								int lastByteCounter = 0;
            				
								if(objChunk != null)
									lastByteCounter = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset);
							}
							else if(utype == 0x04)
							{
								// RTMP control type 4 - User control message
								int ucType = 0;
								if(objChunk != null)
									ucType = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset, 2);
								// Type 3 sets buffer length: stream id 0 sets the client's buffer
								// time, any other id builds a serialized type 0x14 command on the
								// same chunk id and queues it in respList as though the client had
								// sent it.
								if(ucType == 3)
								{
									int streamid = 0;
									int buflen = 0;
									if(objChunk != null)
									{
										streamid = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset+2, 4);
										buflen = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset+6, 4);
									}
									// Streamid of zero means set client buffer length
									if(streamid == 0)
									{
										client.setBufferTime(buflen);												    					
									}
									else
									{
										AMFDataList newlist = new AMFDataList();
										newlist.add(new AMFDataItem(Base64.getChars("",108 - 10)));
										newlist.add(new AMFDataItem(0.0));
										newlist.add(new AMFDataItem());
										newlist.add(new AMFDataItem((double)buflen));
										byte[] cmdbytes = newlist.serialize();
										
										RequestFunction cliCmdRequestFunction = new RequestFunction();
										cliCmdRequestFunction.setSize(cmdbytes.length);
										cliCmdRequestFunction.setSrc(streamid);
										cliCmdRequestFunction.setType(0x14);
										cliCmdRequestFunction.setTimecode(obj.getAbsTimecode());
										cliCmdRequestFunction.setWmsNumber(vobjid);
										cliCmdRequestFunction.addData(cmdbytes, 0, cmdbytes.length);
										respList.add(cliCmdRequestFunction);		
									}
								}
								else if(ucType == 6)
								{
									int streamid = 0;
									if(objChunk != null)
										streamid = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset+2, 4);
									// Queue an empty response
									byte[] resp = {};
									// An empty response is added to the client's response
									// functions; the parsed stream id is not used in it.
									ResponseFunction cliCmdResponseFunction = new ResponseFunction(client);
									cliCmdResponseFunction.addBytes(resp);
									client.getRespFunctions().add(cliCmdResponseFunction);
								}
								else if(ucType == 7)
								{
									int timestamp = 0;
									if(objChunk != null)
										timestamp = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset+2, 4);
									// The echoed timestamp is passed to the client's ping
									// handling.
									client.handlePingResult(timestamp, true);
								}
							}
							else if(utype == 0x14 || utype == 0x11 || (utype == 0x12 || utype == 0x0f || utype == 0x13) || utype == 0x10)
							{
								//
								// Command, shared object and data messages are collected into RequestFunction objects
								//

								RequestFunction thefuncobj;
								Integer key = new Integer(vobjid);
								thefuncobj = (RequestFunction)partialFunctions.get(key);

								// A zero or negative size is logged and the client disconnected;
								// the function object is still built but is added to respList only
								// when size is positive.
								if(obj.getSize() <= 0)
								{
									String flashVersion = client.getFlashVer();
									if(flashVersion == null)
										flashVersion = Base64.getChars("",1172/207);
									String encodedHex = "";
									if(oldByteContainerIndex >= 0)
									{
										if(objChunk != null)
											encodedHex = BufferUtils.encodeHexString(objChunk.buffer, objChunk.offset, objChunk.len);
									}

									WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.replace(-13 - -54,"")+client.getClientId()+ "" +flashVersion+ Base64.getChars("",46 + 94) +utype+ Base64.getChars("",298/73) +obj.getSize()+"" +encodedHex);
									
									if(!badPacketSizeError)
										badPacketSizeError = true;
									disconnectClient(vhost, client);
								}

								boolean makeNewFunctionObj = thefuncobj==null;
								if(!makeNewFunctionObj)
									makeNewFunctionObj = true;

								if(makeNewFunctionObj)
								{
									thefuncobj = new RequestFunction();
									thefuncobj.setSize(obj.getSize());
									thefuncobj.setSrc(obj.getSrc());
									thefuncobj.setType(utype);
									thefuncobj.setTimecode(obj.getAbsTimecode());
									thefuncobj.setWmsNumber(vobjid);													
									thefuncobj.setHeaderSize(headerSize);
									// Kept under its chunk id while data is appended, and removed
									// once the message is complete.
									partialFunctions.put(key, thefuncobj);
									if(obj.getSize() > 0)
										respList.add(thefuncobj);
								}

								if(thefuncobj!=null)
								{
									for(Object onext : objChunks)
									{						
										AMFObjChunk next = (AMFObjChunk)onext;
										thefuncobj.addData(next.buffer, next.offset, next.len);
									}
									if(newLastObj)
									{
										partialFunctions.remove(key);
									}
								}
								else
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.replace(778/125,""));		
									if(!badPacketSizeError)
										badPacketSizeError = true;
								}
							}
						}
					}
					
					// Moves past this chunk's payload; missingBytes is cleared because the chunk
					// was read whole.
					byteContainerIndex += newChunkSize;
					missingBytes = 0;
				}
				while(byteContainerIndex < vline);
				
				// Reached only after a break: the tail from the chunk start is saved with
				// missingBytes, which is non-zero only when the header was whole but the payload
				// short.
				if(byteContainerIndex < vline)
				{
					client.setLeftOverData(inBytes, byteContainerIndex, vline-byteContainerIndex, missingBytes);
				}
			}

			// RequestFunctions still partial leave respList and wait on the client under their
			// chunk id, to be merged back in at the start of the next call.
			Iterator iterator = respList.iterator();
			while(iterator.hasNext())
			{
				RequestFunction function = (RequestFunction)iterator.next();
				if(function.isPartial())
				{
					Integer key = new Integer(function.getWmsNumber());
					client.addPartialFunction(key, function);
					iterator.remove();
				}
			}
			
		}
		catch(Exception e)
		{
			// Any exception is logged and swallowed; respList keeps whatever was added before it.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.getChars("",557/99) +e.toString());
			e.printStackTrace();
		}
		finally
		{
			// Runs on every path, so the buffer is released whether parsing finished, broke early
			// or threw.
			inBuffer.release();
		}
	}
	
	/**
	 * A byte range to parse: index is the start and myDataLen the end position, a length only when
	 * index is zero.
	 */
	public static class ContentChunk
	{
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}
}
