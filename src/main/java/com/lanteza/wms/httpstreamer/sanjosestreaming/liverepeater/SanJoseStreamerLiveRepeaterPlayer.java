/*
 * Feeds a client from a live packetizer's repeater items rather than from normal live packets,
 * writing each item as chunked, header-prefixed packets. init records the stream, the packetizer
 * and repeater names, and whether the application instance holds a packetizer under the repeater
 * name. The first play call then locks the repeater streams once, and close releases them. Each
 * later play call asks the packetizer for items after the last delivered sequence and passes them
 * through sendRepeaterItems to packetOutput, which frames them using state kept in an AMFObj.
 * lastSequence and lastPacketizerId carry progress between calls, so replacing the packetizer
 * restarts the sequence.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private final static Class<SanJoseStreamerLiveRepeaterPlayer> playerClass = SanJoseStreamerLiveRepeaterPlayer.class;
	private IMediaStream stream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence to request next. It is set to the last delivered item's sequence plus one, and
	 * reset to -1 when the packetizer id changes.
	 */
	private long lastSequence = -1;
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer served last. It stays -1 until the first lookup, so the first
	 * packetizer found counts as a change.
	 */
	private int lastPacketizerId = -1;
	private boolean packetizerFound = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean hasPacketizer = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		this.stream = stream;
		this.packetizerName = stream.getLiveStreamPacketizer();
		this.repeaterName = stream.getLiveStreamRepeater();
		
		this.appInstance = streams.getAppInstance();

		// The lookup uses repeaterName, not packetizerName, so play takes the lock only when a
		// packetizer exists under the repeater's name.
		this.hasPacketizer = this.appInstance.containsLiveStreamPacketizer(repeaterName);	
	}
	
	public void close()
	{
		// Runs whether or not play took the lock.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	
	/**
	 * Grows the work buffer to at least bufferSize and never shrinks it. Its old contents are not
	 * carried over to a new buffer.
	 */
	protected void checkWorkBuffer(int bufferSize)
	{
		boolean needBuffer = false;
		if (this.workBuffer == null)
		{
			needBuffer = true;
		}
		else if (this.workBuffer.length < bufferSize)
		{
			needBuffer = true;
		}
		
		if (needBuffer)
		{
			this.workBuffer = new byte[bufferSize];
		}		
	}
	
    /**
     * This overload writes nothing and reports zero bytes.
     */
    public int play(IMediaStream stream,OutputStream out,AMFObj amfObj,AMFObj amfData,AMFObj amfAudioData, long timecode[]) 
    {
        return 0;
    }
    
    public int play(OutputStream out,AMFObj amfObj,AMFObj amfData,AMFObj amfAudioData, long timecode[]) 
    {
    	int videoSize = 0;
    	
    	// We only want to do this lookup on the first play.
    	if (firstPlay)
    	{
	    	if (this.hasPacketizer)
	    	{
		    	String streamName = stream.getName();
		    	String origStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
		    	String lockId = FileChunk.replace(127 - 43, "");		    	
		    	streamLock.lockRepeaterStreams(origStreamName, appInstance, packetizerName, repeaterName, lockId);		    	
	    	}
	    	
    		// Cleared even when no lock was taken, so the lookup is not retried on later calls.
    		firstPlay = false;
    	}
    	
    	// Read on every call, so a change in the client's chunk size reaches both the buffer size
    	// and the chunk splitting in packetOutput.
    	sendChunkSize = ((Client)stream.getClient()).getSendChunkSize();
    	checkWorkBuffer(sendChunkSize);
    	
    	try
    	{
	    	String streamName = stream.getName();
	    	
	    	ILiveStreamPacketizer livePacketizer = stream.getStreams()
	    												.getLiveStreamPacketizer(streamName, packetizerName, false);
	    	if (livePacketizer == null)
	    	{
	    		if (packetizerFound)
	    			packetizerFound = false;
	    	}
	    	else if (livePacketizer instanceof LiveStreamPacketizerSanJose)
	    	{
	    		packetizerFound = true;
	    		
	    	    List<SanJoseRepeaterHolder> resultList = new ArrayList<SanJoseRepeaterHolder>();
	    	    
	    	    // Check the livePacketizerId
	    	    int livePacketizerId = livePacketizer.getLiveStreamPacketizerId();
	    	    // A different id means the packetizer was replaced. Delivery restarts from -1, and
	    	    // a repeater message is queued ahead of the new items so it reaches the client
	    	    // first.
	    	    if (lastPacketizerId != livePacketizerId)
	    	    {
	    	    	lastSequence=-1;
	    	    	
	    	    	// create a message since we changed packetizers
	    	    	String repeaterMessage;
	    	    	// A previous id above zero picks the message in the first branch. The initial
	    	    	// -1, or a previous id of 0, picks the other one.
	    	    	if (lastPacketizerId > 0)
	    	    		repeaterMessage = Base64.getChars("", 83 - 1);
	    	    	else
	    	    		repeaterMessage = FileChunk.replace(-42 - -45, "");
	    	    	resultList.add(SanJoseRepeaterHolder.createRepeaterMessage(repeaterMessage));
	    	    }
	    	    lastPacketizerId = livePacketizerId;
	    	    
	    	    // get any new repeater items
	    	    ((LiveStreamPacketizerSanJose)livePacketizer).getRepeaterItemsSanJose(resultList, lastSequence);
	    	    
	    	    // if we have items to repeat deliver them to the client
	    	    int repeaterItemsCnt = resultList.size();
	    	    if (repeaterItemsCnt > 0)
	    	    {
	    	    	videoSize += sendRepeaterItems(resultList, out, amfObj, amfData, amfAudioData, timecode);
	    	    	
	    	    	// update sequence numbers
	    	    	SanJoseRepeaterHolder item = resultList.get(repeaterItemsCnt - 1);
	    	    	// Only the last item sets the next start, so the items must come in sequence
	    	    	// order. For example, a last item with sequence 41 makes the next request
	    	    	// start at 42.
	    	    	lastSequence = item.getSequence()+1;
	    	    }
	    	}
    	}
    	catch(Exception e)
    	{
			// Any failure is logged, and the call still returns the byte count gathered so far.
			WMSLoggerFactory.getLogger(playerClass).error(Base64.getChars("", 17 - 15)+e.toString());
    	}
    	
    	return videoSize;
    }
    
    public boolean play(IMediaStream stream) 
    {
        return true;
    }
    
	public boolean play() 
    {
        return true;
    }
	
	private final int sendRepeaterItems(List<SanJoseRepeaterHolder> resultList, OutputStream out, AMFObj amfObj, AMFObj amfData, AMFObj amfAudioData, long[] timecode)
	{
		int videoSize = 0;
		try
		{
			for (int i=0; i<resultList.size(); i++)
			{
				SanJoseRepeaterHolder holder = resultList.get(i);
				
				// Holders that serialize to null are skipped. An exception stops the remaining
				// items in this batch.
				SanJoseRepeaterHolderSerialized packet = holder.serialize();
				if (packet == null)
					continue;
				
	            // amfData, not amfObj, goes in as the state object, so its id and its saved
	            // timecode, source, size and type drive the framing.
	            packetOutput(out,
	                    packet.getHeader(),
	                    packet.getHoffset(), 
	                    packet.getHlen(),
	                    packet.getData(),
	                    packet.getDoffset(),
	                    packet.getDlen(),
	                    packet.getTimecode(),
	                    packet.getType(),
	                    amfData, workBuffer, sendChunkSize);				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(playerClass).error(FileChunk.replace(11 * 23, "")+e.toString());
		}

		return videoSize;
	}
    
    /**
     * Frames one message as a chunk header, followed by the header bytes hb and then the payload
     * db, split into chunks of at most bUsable bytes. amfObj holds the per-id state (id, source,
     * last absolute timecode, size, type) that shapes the header, and this method updates it.
     * Returns the number of bytes counted as written, headers included.
     */
    public int packetOutput(OutputStream out, byte[] hb,int hOffset,int headerLen, byte[] db,int dataOffset,int dataLength, long timecode, int type, AMFObj amfObj, byte[] b,int bUsable)
    {
        int sentbytes=0;
        try
        {
	        int clientId = amfObj.getId();
	        int src = 1;
	        int size = headerLen + dataLength;
	        int curLen = 0;
	        boolean newPacket = amfObj.isNew();
	        IFasterByteArrayWriteReference out2 = null;
	        if (out instanceof IFasterByteArrayWriteReference)
	        {
	        	out2 = (IFasterByteArrayWriteReference)out;
	        }
	        	
	        // A message counts as new when the state object says so or when the timecode went
	        // backwards. New messages carry an absolute timecode and others a delta. For example,
	        // a last absolute of 1000 with timecode 1040 sends 40, while timecode 900 sends 900
	        // and forces the long header.
	        if (newPacket != true)
	        	newPacket = timecode < amfObj.getAbsTimecode();
	        
	        long relTimecode = (newPacket) ?timecode:timecode-amfObj.getAbsTimecode();
	        amfObj.setAbsTimecodeLong(timecode);
	        timecode = relTimecode;
	        
	        boolean updatedHeader = newPacket;
	        amfObj.setNew(false);
	        
	        // The header is assembled in b. b[0] holds the id byte, b[1..3] the timecode, b[4..6]
	        // the size, b[7] the type and b[8..11] the source id low byte first. curLen counts how
	        // many of these bytes are used.
	        b[0]=(byte)(clientId&0xff);
	        curLen++;
	        
	        // extended header is included
	        if (updatedHeader || (amfObj.getSrc() != src))
	        {
	            // The source bytes are added for a new message or a source change. This also makes
	            // the header 12 bytes long.
	            b[8]=(byte)(src&0xff);
	            b[9]=(byte)((src>>8)&0xff);
	            b[10]=(byte)((src>>16)&0xff);
	            b[11]=(byte)((src>>24)&0xff);
	            amfObj.setSrc(src);
	            
	            curLen+=4;
	            updatedHeader = true;
	        }
	        
	        // size has changed
	        if (!updatedHeader && (amfObj.getSize() == size))
	        {
	        }
	        
	        // Size and type are always written, so curLen is 8 or 12 once the timecode step has
	        // run.
	        b[4]=(byte)((size>>16)&0xff);
	        b[5]=(byte)((size>>8)&0xff);
	        b[6]=(byte)(size&0xff);
	        
	        b[7]=(byte)type;
	        amfObj.setSize(size);
	        amfObj.setType(type);

	        curLen+=4;
	        
	        // the timecode field is always written; the extended timecode is never sent
	        boolean fullHeader = true;
	        boolean extendedTimecode = false;
	        if (fullHeader || (amfObj.getTimecode() != timecode) || (amfObj.isLastSentAbsTimecode()))
	        {
	            // Only the low 24 bits fit, and the all-ones value is sent as 0 because no
	            // extended timecode follows. For example, 0x1000005 goes out as 0x000005.
	            long headerTimecode = timecode & 0xffffffL;
	            if (headerTimecode==0xffffffL)
	                headerTimecode=0L;

	            b[1] = (byte)(0xff&(headerTimecode>>16));
	            b[2] = (byte)(0xff&(headerTimecode>>8));
	            b[3] = (byte)(0xff&(headerTimecode));
	            // A new message stores 0 as its relative timecode, since setAbsTimecodeLong has
	            // already kept its absolute value.
	            amfObj.setTimecode((newPacket)?0:timecode);
	            curLen+=3;
	        }

	        if(AMFObj.AMFDEBUGHEADERSIZE==true)
	        {
	        	String msg = FileChunk.replace(11 * 59, "")+curLen;
	            
	        	if (curLen <= 4)
	        	{
	        		WMSLoggerFactory.getLogger(null).error(msg);
	        	}
	        	else
	        	{
	        		WMSLoggerFactory.getLogger(null).info(msg);	
	        	}
	        }
	        
	        amfObj.setLastSentAbsTimecode(newPacket);
	        
	        // Ids from 64 up are sent as id minus 64 in one or two extra bytes, low byte first.
	        // The first byte then carries only the header form bits plus (length - 2). For
	        // example, id 70 with an 8-byte header gives 0x40, 0x06.
	        if (clientId >= 64)
	        {
	        	int clientIdLen = (clientId-64) > 255 ? 3 : 2;
	            // multi-byte clientId header
	            byte[] b1 = new byte[clientIdLen];
	            switch (curLen)	            // determine header type for first clientId
	            {
	                case 1:
	                		b1[0] = (byte)(0x00c0+(clientIdLen-2));
	                		break;
	                case 4:
	                		b1[0] = (byte)(0x0080+(clientIdLen-2));
	                		break;
	                case 8:
	                		b1[0] = (byte)(0x0040+(clientIdLen-2));
	                		break;
	                case 12:
	                		b1[0] = (byte)(0x0000+(clientIdLen-2));
	                		break;
	            }

	            b1[1] = (byte)(0xff&(clientId-64));

	            if (clientIdLen == 3)
	                b1[2] = (byte)(0xff&((clientId-64)>>8));

	            if (out2 != null)
	            {
	            	out2.write(b1, 0, b1.length, true);
	            	
	            	// The writer gets its own copies of the header bytes rather than slices of b,
	            	// which is rewritten for each continuation header.
	            	byte b2[] = new byte[curLen-1];
	            	System.arraycopy(b, 1, b2, 0, b2.length);	                		
	            	out2.write(b2, 0, b2.length, true);
	            }
	            else
	            {
	            	out.write(b1,0,b1.length);
		            out.write(b, 1, curLen-1);
	            }
	            // b1 replaces the one-byte id slot b[0], hence curLen plus b1.length minus one.
	            sentbytes=curLen+b1.length-1;
	        }
	        else // a packet
	        {
	            sentbytes=curLen;

	            // The top two bits of the first byte give the header length: 0x40 for 8 bytes,
	            // none for the full 12.
	            switch (curLen)	            // determine header type for first clientId
	            {
	                case 1:	b[0] |= 0x00c0; break;
	                case 4:	b[0] |= 0x0080; break;
	                case 8:	b[0] |= 0x0040; break;
	                case 12: break;
	            }
	            
	            if (out2 != null)
	            {
		            byte[] b2 = new byte[curLen];
		            System.arraycopy(b, 0, b2, 0, b2.length);
		            out2.write(b2, 0, b2.length, true);
	            }
	            else
	            	out.write(b,0,curLen);
	        }
	        
	        if (extendedTimecode)
	        {
	            b[0] = (byte)(0xff&(timecode>>24));
	            b[1] = (byte)(0xff&(timecode>>16));
	            b[2] = (byte)(0xff&(timecode>>8));
	            b[3] = (byte)(0xff&(timecode));
	            if (out2 != null)
	            {
	            	byte[] b2 = new byte[4];
	            	System.arraycopy(b, 0, b2, 0, b2.length);
	            	out2.write(b2, 0, b2.length, true);
	            }
	            else
	            	out.write(b,0,4);
	            
	            sentbytes=4;
	        }
	        
	        // The body, hb then db, is cut into chunks of at most bUsable bytes. For example,
	        // headerLen 10, dataLength 300 and bUsable 128 send 10 header plus 118 data bytes,
	        // then 128, then 54 data bytes. For ids below 64, each of the last two follows a
	        // one-byte continuation header.
	        if (size > 0)
	        {
	            int boffset=0;
	            int doffset=0;
	            int bytesToWrite = dataLength+headerLen;

	            do
	            {
	                // Every chunk after the first starts with a continuation header. This is the
	                // id with both top bits set, or the multi-byte form for ids from 64 up.
	                if (boffset+doffset>0)
	                {
	                    if (clientId >= 64)
	                    {
	                        int clientIdLen = (clientId-64) > 255 ? 3 : 2;
	                        b[0] = (byte)(0xc0+(clientIdLen-2));
	                        b[1] = (byte)(0xff&(clientId-64));
	                        if (clientIdLen == 3)
	                            b[2] = (byte)(0xff&((clientId-64)>>8));
	                        
	                        if (out2 != null)
	                        {
	                        	byte[] b2 = new byte[clientIdLen];
	        		            System.arraycopy(b, 0, b2, 0, b2.length);
	        		            out2.write(b2, 0, b2.length, true);
	                        }
	                        else
	                        	out.write(b,0,clientIdLen);
	                        
	                        sentbytes+=clientIdLen;
	                    }
	                    else
	                    {
	                        b[0]=(byte)((clientId & 0xff) | 0xc0);
	                        if (out2 != null)
	                        {
	                        	byte[] b2 = new byte[1];
	        		            System.arraycopy(b, 0, b2, 0, b2.length);
	        		            out2.write(b2, 0, b2.length, true);
	                        }
	                        else
	                        	out.write(b, 0, 1);
	                        
	                        sentbytes++;
	                    }

	                    if (extendedTimecode)
	                    {
				            b[0] = (byte)(0xff&(timecode>>24));
				            b[1] = (byte)(0xff&(timecode>>16));
				            b[2] = (byte)(0xff&(timecode>>8));
				            b[3] = (byte)(0xff&(timecode));
				            if (out2 != null)
	                        {
	                        	byte[] b2 = new byte[4];
	        		            System.arraycopy(b, 0, b2, 0, b2.length);
	        		            out2.write(b2, 0, b2.length, true);
	                        }
	                        else
	                        	out.write(b,0,4);
				            
		                    sentbytes=4;
	                    }
	                }

	                // Caps this chunk at what remains of header plus data, so the final chunk may
	                // be shorter than bUsable.
	                int bytesWrittenToCurChunk = bUsable;

	                if (bytesWrittenToCurChunk > bytesToWrite-(boffset+doffset))
	                    bytesWrittenToCurChunk=bytesToWrite-(boffset+doffset);

	                // get remainder of header
	                if ((bytesWrittenToCurChunk > 0)&&(boffset<headerLen))
	                {
	                    // Header bytes are drained before any data, and one chunk can finish the
	                    // header and start the data.
	                    int bytesToWriteThisCycle = bytesWrittenToCurChunk;
	                    if (bytesToWriteThisCycle > headerLen-boffset)
	                    	bytesToWriteThisCycle = headerLen-boffset;
	                    
	                    if (out2 != null)
	                        out2.write(hb, boffset+hOffset, bytesToWriteThisCycle, true);
	                    else
	                    	out.write(hb, boffset+hOffset,bytesToWriteThisCycle);
	                    
	                    boffset += bytesToWriteThisCycle;
	                    sentbytes += bytesToWriteThisCycle;
	                    bytesWrittenToCurChunk -= bytesToWriteThisCycle;
	                }

	                // get part of data
	                if ((bytesWrittenToCurChunk > 0)&&(doffset<dataLength))
	                {
	                    int bytesToWriteThisCycle = bytesWrittenToCurChunk;
	                    if (bytesToWriteThisCycle > dataLength-doffset)
	                    	bytesToWriteThisCycle = dataLength-doffset;
	                    
	                    if (out2 != null)
	                        out2.write(db, doffset+dataOffset, bytesToWriteThisCycle, true);
	                    else
	                    	out.write(db, doffset+dataOffset,bytesToWriteThisCycle);
	                    
	                    doffset += bytesToWriteThisCycle;
	                    sentbytes+=bytesToWriteThisCycle;
	                    bytesWrittenToCurChunk -= bytesToWriteThisCycle;
	                }
	            }
	            while ((boffset+doffset < bytesToWrite)); // send more
	        }
        }
        catch(Exception e)
        {
        	// An error ends the write early, and sentbytes still holds what was counted before the
        	// failure.
        	WMSLoggerFactory.getLogger(playerClass).error(FileChunk.replace(57 + 85, "")+e.toString());
        	e.printStackTrace();
        }
        return sentbytes;
    }
}
