/*
 * Parses raw RTMP chunk-stream bytes from a connection into whole messages and dispatches them.
 * processNextRequest puts bytes left over from the previous call in front of the new data. It then
 * walks the data chunk by chunk, decoding the basic header and the message header for each format.
 * Per-chunk-stream state lives in AMFObj instances held in the connection's list, and each chunk's
 * payload is appended there. When a message is complete, audio, video and data go to the media
 * stream, protocol control messages are handled inline, and command-type messages go to
 * NetConnectionProcessFunctions. An unfinished trailing chunk is saved back on the connection as
 * left-over data, and still-partial requests are stored there too, so the next call resumes both.
 * The input buffer is released on every path.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{

	/**
	 * The new data is the last `length` bytes before the buffer's limit. pendingFunctions2 is the
	 * caller's list of requests that are being assembled.
	 */
	public static void processNextRequest(INetConnection conn, ByteBuffer in, int offset, int length, List pendingFunctions2)
	{
		int pos = 0;
		try {

			byte[] pktBytes = null;
			
	        // Left-over data is taken and cleared up front, so it is consumed once; if parsing
	        // stops mid-chunk, the tail is stored again at the end.
	        byte[] leftOverData = conn.getLeftOverData();
	        conn.clearLeftOverData();
		    
	        int pktEndOffset = 0;
	        
	        int numBytes = length;
	        
	        int start = pos;
	        
	        int totalBytesRead = 0;
	        if (leftOverData != null)
	        {
	        	// The combined array holds the old tail followed by the new bytes, and parsing
	        	// starts at 0; for example, 5 left-over bytes plus 100 new bytes gives 105.
	        	totalBytesRead = leftOverData.length+numBytes;
	        	pktBytes = new byte[totalBytesRead];
	    		System.arraycopy(leftOverData, 0, pktBytes, 0, leftOverData.length);
		
	    		in.position(in.limit()-numBytes);
	   			in.get(pktBytes, leftOverData.length, numBytes);	    		
	        }
	        else
	        {
	        	totalBytesRead = numBytes;
	        	// read straight from the backing array where the buffer has one
	        	try {
	        		// Indexes are absolute into the backing array: with limit 300 and length 100,
	        		// pos starts at 200 and totalBytesRead becomes 300. If array() throws,
	        		// pktBytes stays null and the copy below is used instead.
	        		pktBytes = in.array();
	        		pos = in.limit()-numBytes;
	        		totalBytesRead += pos;
	        	} catch (Exception ex){}
	        	
	        	if (pktBytes == null)
	        	{
	        		pktBytes = new byte[numBytes];
	        		in.position(in.limit()-numBytes);
	        		in.get(pktBytes);	        		
	        	}	        	
	        }
	        
			// Requests left partial by the previous call are keyed by chunk stream id. They are
			// copied into the local map and the caller's list, then removed from the connection.
			Map pendingFunctions = new HashMap();
			Map partialFunctions = conn.getPartialFunctions();
			for(Integer key : (Set<Integer>)partialFunctions.keySet())
			{
				pendingFunctions.put(key, partialFunctions.get(key));
				pendingFunctions2.add(partialFunctions.get(key));
			}
			conn.clearPartialFunctions();

			List reqAMFObjs = conn.getReqAMFObjs();
			MediaStreamMap streams = conn.getStreams();
			
			// This local copy is updated by a set-chunk-size message, so later chunks in the same
			// buffer use the new size.
			int receiveChunkSize = conn.getReceiveChunkSize();
			
			IMediaStream stream = null;
			// Caches the message stream id of the last audio/video/data message, so the stream
			// lookup runs only when the id changes.
			int lastStreamSrc = -1;
			
			AMFObj amfObj = null;
			int lastAmfCsid = -1;
			int bytesToRead = -1;
			int streamSrc=-1;
			
			boolean haveBadRtmpState = false;
			
			while (true)
			{
				start = pos;
				int amf_header_size = 1;
				
		    	// The top two bits select the header size, counting the basic header byte: 0x00
		    	// gives 12, 0x40 gives 8, 0x80 gives 4 and 0xC0 gives 1.
		    	switch (pktBytes[pos] & 0xC0)
		    	{
					case 0xc0:
						amf_header_size = 1;
						break;				
					case 0x80:
						amf_header_size = 4;
						break;
					case 0x40:
						amf_header_size = 8;
						break;
					case 0x00:
						amf_header_size = 12;
						break;
		    		default:
		    			String hexstr = Integer.toHexString(pktBytes[pos] & 0x000000FF);

		    			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.replace(-38-(-54), "Rpv3|pws}k ") + hexstr + FileChunk.replace(-62-48, "2|rserl#") + pos);
		    			if (haveBadRtmpState == false)
		    			{
		    				conn.close();
		    				haveBadRtmpState = true;
		    				break;
		    			}
		    			break;
		    	}
		    	
				int csLength = 0;
				int channelId = (pktBytes[pos]) & 0x3f;
				
				// The extra bytes are read little-endian and 64 is added; for example, 0x05 0x01
				// gives 0x0105 = 261, which becomes chunk stream 325.
				if (channelId <= 1) { // chunk stream id follows in the next one (0) or two (1) bytes
					pos++;
					csLength += channelId+1;
					// When the extended id is not fully present, pos rewinds to the chunk start
					// and the loop stops, so the whole chunk is kept as left-over data.
					if (pos+csLength > totalBytesRead) {
						pos = start;
						break;
					}
					channelId = 64 + BufferUtils.byteArrayToInt(pktBytes, pos, csLength, true);
					// This leaves pos on the last id byte, so the shared pos+=1 below steps past
					// the basic header in both the short and the extended form.
					pos+=csLength-1;
				}
				

				// State for each chunk stream is kept in reqAMFObjs at the index of its id, and
				// the list is padded with nulls; with size 3 and id 5, nulls fill slots 3 to 5,
				// then slot 5 is set.
				if (lastAmfCsid != channelId)
				{
		 			amfObj = (channelId < reqAMFObjs.size()?(AMFObj)reqAMFObjs.get(channelId):null);
		 			if (amfObj == null)
		 			{
			 			amfObj = new AMFObj(channelId, conn.getObjectEncoding());		 				
			 			while (reqAMFObjs.size() <= channelId)
			 			{
			 				reqAMFObjs.add(null);
			 			}			 			
			 			reqAMFObjs.set(channelId, amfObj);
		 			}
		 			
		 			lastAmfCsid = channelId;
				}	
				
				// The rest of the message header must be present; if not, the chunk is rewound and
				// kept for the next call.
				if (pos+amf_header_size+csLength > totalBytesRead) {
					pos = start;
					break;
				}
				
	            pos+=1;				

				long longTimecode = -1;
				
				// Headers of 4 bytes or more carry a 3-byte timestamp; the value 0xFFFFFF flags
				// that a 4-byte extended timestamp follows the header.
				if (amf_header_size >= 4)
				{
		            // Time Code
					longTimecode = BufferUtils.byteArrayToInt(pktBytes, pos, 3, false);
					if (longTimecode == 0xffffff)
						amfObj.setLongTimecode(true);
					else
						amfObj.setLongTimecode(false);
					pos+=3;
				}
				
				// Only the 8- and 12-byte forms carry length and type; shorter headers reuse the
				// values stored on this chunk stream's AMFObj.
				if (amf_header_size >= 8)
				{				
	                // Length of Body
					int size = BufferUtils.byteArrayToInt(pktBytes, pos, 3, false);
					
					pos+=3;
					
	                // Type
					amfObj.setSize(size);
					amfObj.setType(pktBytes[pos] & 0x000000FF);
					pos++;
				}
				// Only the 12-byte form carries the message stream id; every other form keeps the
				// stored one.
				if (amf_header_size == 12)
				{
	                // Stream Source Id (little endian)
					int src = BufferUtils.byteArrayToInt(pktBytes, pos, 4, true);							
					amfObj.setSrc(src);
					pos+=4;
				}
				
				if (amfObj.isLongTimecode())
				{
					if (pos+4 > totalBytesRead) {
						pos = start;
						break;
					}
					
					longTimecode = BufferUtils.byteArrayToLong(pktBytes, pos, 4, false);
					amfObj.setTimecode(longTimecode);
					pos +=4;
				}
                
                streamSrc = amfObj.getSrc();
                int amfCmd = amfObj.getType();

                // A chunk carries at most receiveChunkSize payload bytes, fewer for the last one;
                // for size 300 with 256 bytes collected and a chunk size of 128, 44 bytes are
                // read.
                bytesToRead = receiveChunkSize;
				// A header of 4 bytes or more starts a new message, so any payload collected
				// earlier for this chunk stream is dropped.
				if (amf_header_size >= 4)
					amfObj.clearByteContainer();

				int dataLeftToRead = amfObj.getSize()-amfObj.getByteContainerLevel();
				
				// A negative value means more bytes were collected than the declared size. The
				// first occurrence closes the connection; later ones continue with 0.
				if (dataLeftToRead < 0)
				{
	    			WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.replace(1348/211, "Dfl)hgcne/cxhv.5")+dataLeftToRead);
	    			if (haveBadRtmpState == false)
	    			{
	    				conn.close();
	    				haveBadRtmpState = true;
	    				break;
	    			}
	    			else
	    			{
	    				dataLeftToRead = 0;
	    			}
				}				
					
				if (bytesToRead > dataLeftToRead)
					bytesToRead = dataLeftToRead;
				
				
                // When the payload of this chunk is not fully present, the chunk is rewound and
                // kept for the next call.
                if (pos+bytesToRead > totalBytesRead) {
					pos = start;
					break;
				}
                
     			// One-byte headers reuse the stored timecode. For 4- and 8-byte headers without an
     			// extended timestamp, the header value is stored so that later one-byte chunks
     			// reuse it.
     			if (longTimecode == -1)
         			longTimecode = amfObj.getTimecode();
                else
                {
                	if (amf_header_size < 12 && !amfObj.isLongTimecode())
                	{
                		amfObj.setTimecode(longTimecode);
                	}
                }

		 		// The absolute timecode changes only on the first chunk of a message, while the
		 		// container is still empty.
		 		if (amfObj.isByteContainerEmpty())
		 		{
		 			long curTimecode = amfObj.getAbsTimecode();
			 		String timecodeSource = "";

			 		if (amfObj.isLongTimecode())
			 		{
			 			amfObj.setAbsTimecodeLong(longTimecode);			 			
				 		timecodeSource = Base64.getChars("xzxp",18+34);
			 		}
			 		else if (amf_header_size == 12)
					{
						// check for wrong absolute timecodes
						long curTimecodeLong = amfObj.getAbsTimecode();
						// The bits above 24 count rollovers. If a rollover happened, the low part
						// is at most 250, and the new value lies within 250 of 0xFFFFFF, the value
						// is placed in the previous epoch: current 0x01000064 with new 0xFFFF9C
						// gives 0x01000000 - 0x01000000 + 0xFFFF9C = 0xFFFF9C.
						long rollOverIncLong = curTimecodeLong & 0xffffffffff000000L;
						long curTimecodeLowLong = (int)(curTimecodeLong & 0x0000000000ffffffL);

						if (rollOverIncLong > 0 && curTimecodeLowLong <= 250 && longTimecode > 0x00FFFFFF-250)
						{
							curTimecodeLong = rollOverIncLong-0x01000000 + longTimecode;
						 	amfObj.setAbsTimecodeLong(curTimecodeLong);	
						 	timecodeSource = Base64.getChars("xux`w",10-(-5));
						 	WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.getChars("O{nudqwTwidmzyOmyo50e{~qvys}9xz\u007fvjm!\")yd*0!$s",37*25)+rollOverIncLong+FileChunk.replace(55*31, ")ycc\u007fz5")+curTimecodeLowLong+Base64.getChars("#j`q=",720/226)+longTimecode+FileChunk.replace(397/87, "$dbm2")+curTimecodeLong);
						}
						else
						{
						 	// Otherwise the 12-byte value is taken as the absolute time; when the
						 	// previous absolute was 0, it also seeds the stored timecode.
						 	amfObj.setAbsTimecodeShort(longTimecode);

						 	if (curTimecode==0)
						 		amfObj.setTimecode(longTimecode);
						 	
						 	timecodeSource = Base64.getChars("uog{~",293/45);
						}
					}
			 		else
			 		{
			 			// For 4- and 8-byte headers, and for one-byte headers that begin a
			 			// message, the timecode is added to the running absolute time.
			 			amfObj.incAbsTimecode(longTimecode);	 
				 		timecodeSource = Base64.getChars("d`l",84-71);
			 		}
		 		}

		 		List amfChunkList = null;
		 		AMFObjChunk lastAmfChunk = null;
	 			// The chunk records this slice of pktBytes, and the fill level advances by the
	 			// same count, which drives dataLeftToRead and isByteContainerFull.
	 			amfObj.addChunk(pktBytes, pos, bytesToRead);
	 			amfObj.incByteContainerLevel(bytesToRead);
                                
                boolean isByteContainerFull = amfObj.isByteContainerFull();

                if (isByteContainerFull)
                {
		 			// The chunk list and its first chunk are fetched before the container is
		 			// cleared; control messages read their fields from the start of the first
		 			// chunk.
		 			amfChunkList = amfObj.getChunks();
		 			if (amfChunkList.size()>0)
		 				lastAmfChunk = (AMFObjChunk)amfChunkList.get(0);

		 			amfObj.clearByteContainer();
		        	amfObj.setLongTimecode(false);
                }

				if (isByteContainerFull)
				{
                    // audio (8), video (9) and data (18, 15) packets for a stream
                    if ((amfCmd == 8 || amfCmd == 9 || amfCmd == 18 || amfCmd == 15) && streamSrc>0)
			        {                
		                // handle AV packets
	                    if (streamSrc != lastStreamSrc)
	                    {
		                	// A target stream set on the connection takes priority over looking up
		                	// streamSrc in the stream map.
		                	IMediaStream targetStream = ((NetConnection)conn).getTargetStream();
		                	if (targetStream != null)
		                		stream = targetStream;
		                	else
		                		stream = streams.getStream(conn, streamSrc);
	                    }
	                    // When no stream is found, lastStreamSrc is reset, so the next media
	                    // message repeats the lookup.
	                    if (stream != null)
	                    {	   
	                    	lastStreamSrc = streamSrc;
	                    	
	                    	int dataSize = amfObj.getSize();
	                    	
	                        // Audio, video and data all follow the same steps: set the size and
	                        // absolute timecode, call start, then feed every chunk slice in order
	                        // and count it as incoming media bytes.
	                        if (amfCmd == 8)
	                        {	                        	
	                        	stream.setAudioSize(dataSize);
	                        	stream.setAudioTC(amfObj.getAbsTimecode());
	                        	
	                        	stream.startAudioPacket();
	                        			                        	
	                        	Iterator itr = amfChunkList.iterator();
	                        	while(itr.hasNext())
	                        	{
	                        		AMFObjChunk objChunk = (AMFObjChunk)itr.next();
	                            	stream.addAudioData(objChunk.buffer, objChunk.offset, objChunk.len);
			                        ((NetConnection)conn).incrementMediaInBytes(objChunk.len);
	                        	}
	                        }
	                        else if (amfCmd == 9)
	                        {
	                        	stream.setVideoSize(dataSize);
	                        	stream.setVideoTC(amfObj.getAbsTimecode());
	                        	
	                        	stream.startVideoPacket();

	                        	Iterator itr = amfChunkList.iterator();
	                        	while(itr.hasNext())
	                        	{
	                        		AMFObjChunk objChunk = (AMFObjChunk)itr.next();
	                            	stream.addVideoData(objChunk.buffer, objChunk.offset, objChunk.len);
			                        ((NetConnection)conn).incrementMediaInBytes(objChunk.len);
	                        	}
	                        }
	                        else if (amfCmd == 18 || amfCmd == 15)
	                        {
	                        	stream.setDataType(amfCmd);
	                        	stream.setDataSize(dataSize);
	                        	stream.setDataTC(amfObj.getAbsTimecode());
	                        					                        							                        	
	                        	stream.startDataPacket();

	                        	Iterator itr = amfChunkList.iterator();
	                        	while(itr.hasNext())
	                        	{
	                        		AMFObjChunk objChunk = (AMFObjChunk)itr.next();
	                            	stream.addDataData(objChunk.buffer, objChunk.offset, objChunk.len);
			                        ((NetConnection)conn).incrementMediaInBytes(objChunk.len);
	                        	}
	                        }
	                    }
	                    else
	                    {
	                    	lastStreamSrc = -1;
	                    }	                    
			        } 

			        // Only audio and video are excluded here, so data messages 18 and 15 also
			        // reach the command branch below after going to the stream.
			        if (amfCmd != 8 && amfCmd != 9)	                    	
			        {
		                if (amfCmd == 1) // set chunk size
		                {
                        	if (lastAmfChunk != null)
                        	{                        		
        						// The new size is the first 4 bytes of the payload; a non-positive
        						// value keeps the old size. The result is saved on the connection
        						// for later calls.
        						int newChunkSize = BufferUtils.byteArrayToInt(lastAmfChunk.buffer, lastAmfChunk.offset);
        						if (newChunkSize > 0)
        							receiveChunkSize = newChunkSize;
                        	}
							conn.setReceiveChunkSize(receiveChunkSize);
                        	WMSLoggerFactory.getLogger(RequestProcessData.class).debug(FileChunk.replace(1297/190, "ub|[ohidxjSyg}\u007fF\u007fm}#:") + receiveChunkSize);
		                }
		                else if (amfCmd == 3) // bytes read report
		                {
		                	int bytesReadReport = 0;
                        	if (lastAmfChunk != null)
                        	{                        		
                        		bytesReadReport = BufferUtils.byteArrayToInt(lastAmfChunk.buffer, lastAmfChunk.offset);
                        	}	
		                }
		                else if (amfCmd == 4) // user control
		                {
		                	int subControl=0;
                        	if (lastAmfChunk != null)
                        	{                        		
                        		// The first 2 bytes give the user control event type; the fields
                        		// of that event follow at offset 2.
                        		subControl = BufferUtils.byteArrayToInt(lastAmfChunk.buffer, lastAmfChunk.offset,2);
                        	}	
	                        if (subControl == 3) // set buffer length
	                        {
		                    	int streamId=0;
		                    	int bufferLen=0;
		                    	
	                        	if (lastAmfChunk != null)
	                        	{
	                        		// Set-buffer-length carries a 4-byte stream id at +2 and a
	                        		// 4-byte length at +6. It is turned into a synthetic AMF0
	                        		// command on that stream and processed at once, like a client
	                        		// call.
	                        		streamId = BufferUtils.byteArrayToInt(lastAmfChunk.buffer, lastAmfChunk.offset+2, 4);
	                        		bufferLen = BufferUtils.byteArrayToInt(lastAmfChunk.buffer, lastAmfChunk.offset+6, 4);
	                        	}
	                        	
                                AMFDataList amf_list = new AMFDataList();
                                // The command items are a name, transaction id 0, an empty item
                                // and the buffer length as a number.
                                amf_list.add(new AMFDataItem(Base64.getChars("}jdSgurpdCqt\u007f",54-8)));
                                amf_list.add(new AMFDataItem(0.0));
                                amf_list.add(new AMFDataItem());
                                amf_list.add(new AMFDataItem((double)bufferLen));

                                byte[] functionBytes = amf_list.serialize();
                                
            		            RequestFunction resp = new RequestFunction();
            		            resp.setSize(functionBytes.length);
            		            resp.setSrc(streamId);
            		            resp.setType(20); // AMF0 command message
            		            resp.setTimecode(amfObj.getAbsTimecode());
            		            resp.setWmsNumber(channelId);
            		            resp.addData(functionBytes, 0, functionBytes.length);
                    			List pendingFuntions = new ArrayList();
                    			pendingFuntions.add(resp);
                    			NetConnectionProcessFunctions.processFunctions(conn, pendingFuntions);
	                        }
	                        else if(subControl == 6) // Ping (Ping Client)
	                        {
		                    	int pingTime=0;
	                        	if (lastAmfChunk != null)
	                        	{
	                        		pingTime  = BufferUtils.byteArrayToInt(lastAmfChunk.buffer, lastAmfChunk.offset+2, 4);
	                        	}
	                        	
	        		            // The reply is a raw chunk with a 12-byte header on chunk stream
	        		            // 2, type 4 and length 6: event 7 followed by the received value,
	        		            // echoed back big-endian. It is queued on the connection's
	        		            // response list.
	        		            byte[] pongReq = {
	    		                        (byte) 0x02,									// chunk basic header
	    		                        (byte) 0x00, (byte) 0x00, (byte) 0x00,	// timecode bytes 1,2,3
	    		                        (byte) 0x00, (byte) 0x00, (byte) 0x06,	// message length bytes 1,2,3
	    		                        (byte) 0x04,												// message type: user control
	    		                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,	// 4-byte message stream id, bytes 1,2,3,4
	    		                        (byte) 0x00, (byte) 0x07,									// request subType pong bytes 1,2
	    		                        (byte) (0x000000FF & (pingTime >> 24)),
	    		                        (byte) (0x000000FF & (pingTime >> 16)),
	    		    		            (byte) (0x000000FF & (pingTime >>  8)),
	    		    	                (byte) (0x000000FF & pingTime)				// ping timecode to return
	    		                };
	        		            
	        		            ResponseFunction pong = new ResponseFunction(conn);
	        		            pong.addBytes(pongReq);
	        		            
	        		            conn.getRespFunctions().add(pong);
	        		            
	                        }
	                        else if (subControl == 7) // Pong (Ping Client Respond)
	                        {
		                    	int pongTime=0;
	                        	if (lastAmfChunk != null)
	                        	{
	                        		pongTime = BufferUtils.byteArrayToInt(lastAmfChunk.buffer, lastAmfChunk.offset+2, 4);
	                        	}
	                            // A pong from the client reports its 4-byte value to the
	                            // connection as a successful ping reply.
	                            conn.handlePingResult(pongTime, true);
	                        }
		                }
		                else if (amfCmd == 20 || amfCmd == 17 || amfCmd == 18 || amfCmd == 15 || amfCmd == 19 || amfCmd == 16) // command, data and shared object messages
		                {
	                    	RequestFunction request = (RequestFunction)pendingFunctions.get(new Integer(channelId));
	                    	// A declared size of 0 or less is logged, and the first occurrence
	                    	// closes the connection.
	                    	if (amfObj.getSize() <=0)
        					{
        		    			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.replace(-22-43, "E%3-c7,<\",i,>\".:&??r{:0\"\u0014774>?)70.hxc0<6\"r")+amfCmd+FileChunk.replace(19*41, "+\u007fdtj*")+amfObj.getSize());
        		    			if (haveBadRtmpState == false)
        		    			{
        		    				conn.close();
        		    				haveBadRtmpState = true;
        		    				break;
        		    			}	        		    			
        					}
		                    boolean startNewRequest = (request==null);
		                    
		                    if (startNewRequest == false)
		                    {
		                    	startNewRequest = true;
		                    }
		                    
		                    // Next command
		                    if (startNewRequest)
		                    {
		                        // Every message that reaches here gets a new RequestFunction,
		                        // which replaces any pending request stored for this chunk stream.
		                        request = new RequestFunction();
		                        request.setSize(amfObj.getSize());
		                        request.setSrc(amfObj.getSrc());
		                        request.setType(amfCmd);
		                        request.setTimecode(amfObj.getAbsTimecode());
		                        request.setWmsNumber(channelId);
					            pendingFunctions.put(new Integer(channelId), request);
					            
					            // Only requests with a positive size are added to the caller's
					            // list.
					            if (amfObj.getSize() > 0)
					            	pendingFunctions2.add(request);
		                    }	

		                    if (request != null)
		                    {			                    
		                    	Iterator itr = amfChunkList.iterator();
		                    	while(itr.hasNext())
		                    	{
		                    		AMFObjChunk objChunk = (AMFObjChunk)itr.next();
		                    		request.addData(objChunk.buffer, objChunk.offset, objChunk.len);
		                    	}
		                        
		                        // If the structure is complete, process
		                        if (isByteContainerFull)
		                        {
		                        	List pendingFuntions = new ArrayList();
		                        	pendingFuntions.add(request);
		                        	NetConnectionProcessFunctions.processFunctions(conn, pendingFuntions);
		                			pendingFunctions2.remove(request);
		                            pendingFunctions.remove(new Integer(channelId));			                        	
		                        }
		                    }
		                    else {
		                        WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.replace(990/197, "Csik}cdb-cfcb{}s"));
		                    }
		                }
			        }
			        
				}
	                
				// Moves past the payload; the loop ends once every byte has been consumed.
				pos+=bytesToRead;				
		        
			    if (pos >= totalBytesRead)
			    	break;			
			} 
			
			// Unconsumed bytes are saved for the next call; with 300 bytes in total and pos at
			// 290, 10 bytes are kept.
			if (pos < totalBytesRead)
			{
				conn.setLeftOverData(pktBytes, pos, totalBytesRead-pos);				
			}
			
			// Requests that are still partial are moved onto the connection, keyed by their chunk
			// stream id, and removed from the caller's list; the next call restores them at the
			// top.
			for(Iterator itr = pendingFunctions2.iterator(); itr.hasNext();)
			{
				RequestFunction request = (RequestFunction)itr.next();
				if (request.isPartial())
				{
					conn.addPartialFunction(new Integer(request.getWmsNumber()), request);
					itr.remove();
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.getChars("~}\u007frw`g[solK\u007fjixmk:!gqvjt=(",-18-(-32)) + ex.toString());
			ex.printStackTrace();
		}
		finally
		{
			// The input buffer is released even when parsing throws.
			in.release();
		}
	}
}
