/*
 * Static helpers for media streams. The first group asks a media reader, picked by stream
 * extension, for a stored stream's duration and byte length, and turns them into seconds or bits
 * per second. Those helpers return 0 when no reader exists or when anything throws. The second
 * group writes one message as a chunk header plus payload fragments to an OutputStream, and keeps
 * per-channel header state in the AMFObj across calls so later headers can be shorter.
 * loadConfigFile fills a StreamList from an XML file of stream definitions.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamUtils
{
	/**
	 * Opens a reader on the stream's own extension under the application's storage path and
	 * returns the reported duration in seconds. It returns 0 when no reader matches or on any
	 * exception.
	 */
	public static double getStreamLength(IMediaStream stream)
	{
		double ret = 0;

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();

		try
		{
			// The factory picks a reader by extension; a null reader leaves ret at 0.
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (mediaReader != null)
			{
				String rootPath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, stream.getExt(), rootPath, stream.getName());
				double lengthMS = mediaReader.getDuration();
				// getDuration is in milliseconds, so 90500 ms becomes 90.5 seconds.
				ret = lengthMS / 1000.0;
				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			// Failures are only logged; the caller gets 0 and cannot tell an error from a
			// zero-length stream.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.replace(45 + 39, "") + appInstance + "" + streamName + FileChunk.replace(-60 - -48, "") + e.toString());
		}

		return ret;
	}

	/**
	 * Average bitrate is total stored bytes times 8 divided by duration in seconds, using the same
	 * reader lookup and init as getStreamLength.
	 */
	public static double getStreamBitrate(IMediaStream stream)
	{
		double ret = 0;

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();

		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (mediaReader != null)
			{
				String rootPath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, stream.getExt(), rootPath, stream.getName());
				double lengthMS = mediaReader.getDuration();
				long length = mediaReader.getLength();
				// A zero duration would divide by zero, so ret stays 0. Example: 1,000,000 bytes
				// over 8000 ms gives 8,000,000 / 8 = 1,000,000 bits per second.
				if (lengthMS != 0)
					ret = length * 8.0 / (lengthMS / 1000.0);
				mediaReader.close();

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.replace(84 + 72, "") + appInstance + "" + streamName + Base64.getChars("", -8 - 58) + e.toString());
		}

		return ret;
	}

	/**
	 * Name-based variant for when no IMediaStream object is at hand. It splits the extension and
	 * query part out of the name and builds a stand-alone stream for the reader to bind to.
	 */
	public static double getStreamLength(IApplicationInstance appInstance, String streamName)
	{
		double ret = 0;

		String streamExtension = FileChunk.replace(39 + 60, "");
		// decodeStreamExtension returns the bare name in result[0] and the resolved extension in
		// result[1], starting from the default passed in.
		String[] result = ModuleUtils.decodeStreamExtension(streamName, streamExtension);
		streamName = result[0];
		streamExtension = result[1];
		
		boolean streamLiveDigit = streamName.indexOf(Base64.getChars("", 25 * 57)) >= 0;
		int queryIdx = streamName.indexOf("");
		String queryStr = "";
		// Unless streamLiveDigit is set, the text after queryIdx moves to queryStr and the name is
		// cut before it, so the reader is opened on the bare name.
		if (streamLiveDigit == false && queryIdx >= 0)
		{
			queryStr = streamName.substring(queryIdx + 1);
			streamName = streamName.substring(0, queryIdx);
		}
        String name = null;
		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExtension);
			if (mediaReader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				// A MediaStreamDisconnected is created and initialised against the application's
				// stream map because the reader's init needs a stream object, even though nothing
				// is playing.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamName, name, streamExtension, queryStr, 0.0, -1.0, 1);

				mediaReader.init(appInstance, stream, streamExtension, appInstance.getStreamStoragePath(), streamName);
				double lengthMS = mediaReader.getDuration();
				ret = lengthMS / 1000.0;
				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.getChars("", 47 + 72) + appInstance + "" + streamName + Base64.getChars("", 55 - -22) + e.toString());
		}

		return ret;
	}

	/**
	 * Name-based bitrate. It uses the same name and query split and disconnected stream as
	 * getStreamLength(IApplicationInstance, String), then the same bytes*8/seconds formula with a
	 * zero-duration guard.
	 */
	public static double getStreamBitrate(IApplicationInstance appInstance, String streamName)
	{
		double ret = 0;

		String streamExtension = FileChunk.replace(33 * 39, "");
		String[] result = ModuleUtils.decodeStreamExtension(streamName, streamExtension);
		streamName = result[0];
		streamExtension = result[1];

		boolean streamLiveDigit = streamName.indexOf(Base64.getChars("", 11 + 63)) >= 0;
		int queryIdx = streamName.indexOf("");
		String queryStr = "";
		if (streamLiveDigit == false && queryIdx >= 0)
		{
			queryStr = streamName.substring(queryIdx + 1);
			streamName = streamName.substring(0, queryIdx);
		}

		String name = null;
		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExtension);
			if (mediaReader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamName, name, streamExtension, queryStr, 0.0, -1.0, 1);

				mediaReader.init(appInstance, stream, streamExtension, appInstance.getStreamStoragePath(), streamName);
				double lengthMS = mediaReader.getDuration();
				long length = mediaReader.getLength();
				if (lengthMS != 0)
					ret = length * 8.0 / (lengthMS / 1000.0);
				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.replace(27 * 17, "") + appInstance + "" + streamName + FileChunk.replace(-35 - 40, "") + e.toString());
		}

		return ret;
	}

    /**
     * Writes one message as a chunk header followed by data split into fragmentSize pieces, and
     * returns the bytes written. header holds {type, size, timecode}, and header[1] must not
     * exceed data.length. localBuffer must hold at least 12 bytes. amfObj is read and updated so
     * the next call on the same channel can compare stream id and timecode.
     */
    public static int directOutput(byte[] data, int[] header, boolean addHeader, int streamid, OutputStream outputStream, AMFObj amfObj, byte[] localBuffer, int fragmentSize) {
        int writeLen = 0;

        try {
            // The timecode is masked to an unsigned 32-bit value so a negative int in header[2]
            // reads as a large positive timecode.
            long timecode = header[2] & 0xFFFFFFFFL;
            int dataSize = header[1];
            int dataType = header[0];

            int chunkId = amfObj.getId();

            // make sure to pick up new channel id
            addHeader |= amfObj.isNew();
            // Clearing the new flag here means only the first message on a channel is forced to
            // carry the stream id.
            amfObj.setNew(false);

            int chunkHeaderSize = 1;
            localBuffer[0] = (byte) (chunkId & 0xff);
                        
            // The stream id is stored little-endian in bytes 8 to 11, unlike the big-endian size
            // and timecode fields. A change of stream id forces the full 12-byte form.
            if (addHeader || amfObj.getSrc() != streamid) {
                localBuffer[8] = (byte) (streamid & 0xff);
                localBuffer[9] = (byte) ((streamid >> 8) & 0xff);
                localBuffer[10] = (byte) ((streamid >> 16) & 0xff);
                localBuffer[11] = (byte) ((streamid >> 24) & 0xff);
                amfObj.setSrc(streamid);
                chunkHeaderSize += 4;
                addHeader = true;
            }
            if (!addHeader)
            {
            	if(amfObj.getSize()==dataSize)
            	{
            		
            	}
            }
            // The size takes three big-endian bytes, so only the low 24 bits are sent; the type
            // byte follows at index 7.
            localBuffer[4] = (byte) ((dataSize >> 16) & 0xff);
            localBuffer[5] = (byte) ((dataSize >> 8) & 0xff);
            localBuffer[6] = (byte) (dataSize & 0xff);
            localBuffer[7] = (byte) dataType;
            amfObj.setSize(dataSize);
            amfObj.setType(dataType);
            chunkHeaderSize += 4;
            
            boolean updateTimeStampOnFirstPacket = true;
            boolean writeExtendedTimecode = false;
            // Bytes 1 to 3 carry the timecode, adding 3 to the header size; with the stream id
            // block the header becomes 12 bytes, without it 8.
            if (updateTimeStampOnFirstPacket || amfObj.getTimecode() != timecode) {
				// Values of 16,777,215 and above do not fit in 3 bytes, so 0xFFFFFF is sent as a
				// marker and the full 32-bit value follows the header.
				if (timecode >= 16777215L) {
					writeExtendedTimecode = true;
                    localBuffer[1] = (byte) 0xFF;
                    localBuffer[2] = (byte) 0xFF;
                    localBuffer[3] = (byte) 0xFF;
                }
                else
                {
                    localBuffer[1] = (byte) ((timecode >> 16) & 0xFF);
                    localBuffer[2] = (byte) ((timecode >> 8) & 0xFF);
                    localBuffer[3] = (byte) (timecode & 0xFF);
                }
                amfObj.setTimecode(timecode);
                chunkHeaderSize += 3;
            }

            if(AMFObj.AMFDEBUGHEADERSIZE)
            {
            	String msg = Base64.getChars("", 56 + 117)+chunkHeaderSize;
            	if (chunkHeaderSize <= 4)
            		WMSLoggerFactory.getLogger(null).error(msg);
            	else
            		WMSLoggerFactory.getLogger(null).info(msg);
            }

            // Channel ids of 64 and above use a two-byte id form. The first byte holds only the
            // format bits, the second holds chunkId - 64, and localBuffer is then sent from index
            // 1.
            if (chunkId >= 64) {
                byte channel[] = new byte[2];
                
                switch (chunkHeaderSize) {
                    case 1:
                        channel[0] = (byte) (0xC0 | 0x00);
                        break;
                    case 4:
                        channel[0] = (byte) 0x80;
                        break;
                    case 8:
                        channel[0] = (byte) 0x40;
                        break;
                    case 12:
                        channel[0] = (byte) 0x00;
                        break;
                }

                // Example: chunkId 70 with a 12-byte header sends 0x00, 6, then 11 header bytes,
                // so writeLen grows by 13.
                channel[1] = (byte) ((chunkId - 64) & 0xff);
                outputStream.write(channel, 0, 2);
                outputStream.write(localBuffer, 1, chunkHeaderSize - 1);
                writeLen += chunkHeaderSize + 1;
            } else {
                // The top two bits of the first byte encode the header size: 0xC0 for 1, 0x80 for
                // 4, 0x40 for 8, and none for 12, which leaves the byte equal to chunkId.
                switch (chunkHeaderSize) {
                    case 1:
                        localBuffer[0] |= 0xC0;
                        break;
                    case 4:
                        localBuffer[0] |= 0x80;
                        break;
                    case 8:
                        localBuffer[0] |= 0x40;
                        break;
                }
                
                outputStream.write(localBuffer, 0, chunkHeaderSize);
                writeLen += chunkHeaderSize;
            }
            
            // The 4-byte full timecode goes after the basic and message header, and again after
            // each continuation header in the loop below.
            if(writeExtendedTimecode)
            {
	            localBuffer[0] = (byte)(0xFF & (timecode >> 24));
	            localBuffer[1] = (byte)(0xFF & (timecode >> 16));
	            localBuffer[2] = (byte)(0xFF & (timecode >> 8));
	            localBuffer[3] = (byte)(0xFF & (timecode));
                outputStream.write(localBuffer, 0, 4);
                writeLen += 4;
            }

            // Data is sent in pieces of at most fragmentSize, each after the first preceded by a
            // one- or two-byte continuation header. Example: 300 bytes with fragmentSize 128 go
            // out as 128, 128 and 44 bytes with two continuation headers.
            if (dataSize > 0) {
                int length = dataSize;
                int offset = 0;

                boolean isFirst = true;
                do {
                    if (offset > 0) {
                        if (chunkId >= 64) {
                            localBuffer[0] = (byte) (0xC0 | 0x00);
                            localBuffer[1] = (byte) ((chunkId - 64) & 0xff);
                            
                            outputStream.write(localBuffer, 0, 2);
                            
                            writeLen += 2;
                        } else {
                            // & binds tighter than |, so this is (chunkId & 0xFF) | 0xC0, the
                            // 1-byte continuation form.
                            localBuffer[0] = (byte) (0xFF & chunkId | 0xC0);
                            
                            outputStream.write(localBuffer, 0, 1);
                            
                            writeLen += 1;
                        }
                        if(writeExtendedTimecode)
                        {
        		            localBuffer[0] = (byte)(0xFF & (timecode >> 24));
        		            localBuffer[1] = (byte)(0xFF & (timecode >> 16));
        		            localBuffer[2] = (byte)(0xFF & (timecode >> 8));
        		            localBuffer[3] = (byte)(0xFF & (timecode));
                            outputStream.write(localBuffer, 0, 4);
                            writeLen += 4;
                        }
                        isFirst = false;
                    }

                    // The last piece is clamped to what remains; in the 300/128 example, 300 - 256
                    // = 44.
                    int fragmentLength = fragmentSize;
                    if (fragmentLength > length - offset) {
                        fragmentLength = length - offset;
                    }

                    outputStream.write(data, offset, fragmentLength);
                    writeLen += fragmentLength;
                    offset += fragmentLength;
                } while (offset != length);
            }
        } catch (Exception e) {
            // On an I/O error the stream may hold a partial message; the return value counts only
            // the bytes written before the failure.
            WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.replace(77 - 66, "") + e.toString());
            e.printStackTrace();
        }

        return writeLen;
    }
    
	/**
	 * Uses the reference-write path whenever the output stream supports it.
	 */
	public static int packetOutput(OutputStream outputStream, IMediaStream stream, AMFPacket packet, long timecode, AMFObj amfObj,byte[] localBuffer, int fragmentSize) {
		return packetOutput(outputStream, stream, packet, timecode, amfObj, localBuffer, fragmentSize, true);
	}

    /**
     * Writes a packet with a timecode that is delta-encoded against the channel's last absolute
     * timecode held in amfObj. The channel id may take one, two or three bytes.
     * useByteArrayWriteReferenceIO chooses between IFasterByteArrayWriteReference writes and plain
     * OutputStream writes; the bytes sent are the same either way.
     */
    public static int packetOutput(OutputStream outputStream, IMediaStream stream, AMFPacket packet, long timecode, AMFObj amfObj, byte[] localBuffer, int fragmentSize, boolean useByteArrayWriteReferenceIO) {
        IFasterByteArrayWriteReference fasterByteArrayIO = null;
        int writeLen = 0;

        try {
            byte[] data = packet.getData();

            int channelID = amfObj.getId();
            int streamid = stream.getSrc();

            // A packet without data is sent as a zero-length message: header only, no payload.
            int dataSize = data != null ? data.length : 0;
            int dataType = packet.getType();

            boolean addHeader = amfObj.isNew();

            long delta = 0L;

            // The faster writer is used only when the caller allows it and the stream implements
            // the interface; otherwise fasterByteArrayIO stays null and every branch below falls
            // back to outputStream.
            if( useByteArrayWriteReferenceIO && outputStream instanceof IFasterByteArrayWriteReference) {
            	fasterByteArrayIO = (IFasterByteArrayWriteReference) outputStream;
            }
            
            // A full header is also forced when time goes backwards, since a delta cannot be
            // negative, or when the stream id on this channel changes.
            if (!addHeader) {
                addHeader = (timecode < amfObj.getAbsTimecode() || amfObj.getSrc() != streamid);
            }
            
            // With a full header the timecode field is absolute, otherwise it is a delta. Example:
            // last absolute 1000 and new timecode 1040 give delta 40.
            if (addHeader) {
                delta = timecode;
            } else {
                delta = timecode - amfObj.getAbsTimecode();
            }
            
            // The new absolute timecode is stored before writing so the next call computes its
            // delta from it.
            amfObj.setAbsTimecodeLong(timecode);

            amfObj.setNew(false);
            
            int chunkHeaderSize = 1;
            localBuffer[0] = (byte) (channelID & 0xff);
            
            if (addHeader || amfObj.getSrc() != streamid) {
                localBuffer[8] = (byte) (streamid & 0xff);
                localBuffer[9] = (byte) ((streamid >> 8) & 0xff);
                localBuffer[10] = (byte) ((streamid >> 16) & 0xff);
                localBuffer[11] = (byte) ((streamid >> 24) & 0xff);
                amfObj.setSrc(streamid);
                chunkHeaderSize += 4;
            }

            localBuffer[4] = (byte) ((dataSize >> 16) & 0xff);
            localBuffer[5] = (byte) ((dataSize >> 8) & 0xff);
            localBuffer[6] = (byte) (dataSize & 0xff);
            localBuffer[7] = (byte) dataType;
            amfObj.setSize(dataSize);
            amfObj.setType(dataType);
            chunkHeaderSize += 4;
            
            boolean updateTimeStampOnFirstPacket = true;
            boolean writeExtendedTimecode = false;
            if (updateTimeStampOnFirstPacket || amfObj.getTimecode() != delta || amfObj.isLastSentAbsTimecode()) {
                // a 3-byte value of 0xFFFFFF is sent as 0
                long shortDelta = delta & 0x00ffffffL;
                // Only the low 24 bits of delta are sent. Example: 0x1000005 becomes 5, and a
                // masked value of exactly 0xFFFFFF is sent as 0.
                if(shortDelta==0x00ffffffL)
                	shortDelta = 0;

                localBuffer[1] = (byte) ((shortDelta >> 16) & 0xFF);
                localBuffer[2] = (byte) ((shortDelta >> 8) & 0xFF);
                localBuffer[3] = (byte) (shortDelta & 0xFF);
                // After a full header the stored timecode is 0, because the field held an absolute
                // value, not a delta.
                amfObj.setTimecode((addHeader) ? 0L : delta);
                chunkHeaderSize += 3;
            }

            if(AMFObj.AMFDEBUGHEADERSIZE)
            {
            	String msg = FileChunk.replace(17 * 15, "")+chunkHeaderSize;
            	if (chunkHeaderSize <= 4)
            		WMSLoggerFactory.getLogger(null).error(msg);
            	else
            		WMSLoggerFactory.getLogger(null).info(msg);
            }

            // Records whether this message carried an absolute timecode; the next call's condition
            // reads it back through isLastSentAbsTimecode.
            amfObj.setLastSentAbsTimecode(addHeader);
            if (channelID >= 64) {
                // Ids from 64 to 319 fit one extra byte; above that, a second byte carries the
                // high part, and the low bits of the first byte (len - 2) mark the 3-byte form.
                int len  = channelID - 64 > 255 ? 3 : 2;
                boolean extendedAMFStreamID = len == 3;
                byte channel[] = new byte[len];

                switch (chunkHeaderSize) {
                    case 1:
                        channel[0] = (byte) (0xC0 | (0x00 + (len - 2)));
                        break;
                    case 4:
                        channel[0] = (byte) (0x80 + (len - 2));
                        break;
                    case 8:
                        channel[0] = (byte) (0x40 + (len - 2));
                        break;
                    case 12:
                        channel[0] = (byte) (0x00 + (len - 2));
                        break;
                }

                // Example: channelID 400 gives 336, sent as low byte 0x50 then high byte 0x01.
                channel[1] = (byte) ((channelID - 64) & 0xFF);
                if (extendedAMFStreamID) {
                    channel[2] = (byte) (((channelID - 64) >> 8) & 0xFF);
                }

                // The reference writer gets fresh arrays holding just the needed bytes, since
                // localBuffer is rewritten by later steps of this method.
                if (fasterByteArrayIO != null) {
                    boolean synch = true;
                    fasterByteArrayIO.write(channel, 0, len, synch);
                    byte[] buf = new byte[chunkHeaderSize - 1];
                    System.arraycopy(localBuffer, 1, buf, 0, chunkHeaderSize - 1);
                    fasterByteArrayIO.write(buf, 0, buf.length, synch);
                } else {
                    outputStream.write(channel, 0, len);
                    outputStream.write(localBuffer, 1, chunkHeaderSize - 1);
                }
                
                // The basic header takes len bytes, and the message header is chunkHeaderSize - 1
                // bytes from index 1. Example: len 2 with a 12-byte header counts 13.
                writeLen += chunkHeaderSize + len - 1;
            } else {
                switch (chunkHeaderSize) {
                    case 1:
                        localBuffer[0] |= 0xC0;
                        break;
                    case 4:
                        localBuffer[0] |= 0x80;
                        break;
                    case 8:
                        localBuffer[0] |= 0x40;
                        break;
                }
                
                // Same copy-before-write rule as the long-id branch, here for the whole 1 to 12
                // byte header.
                if (fasterByteArrayIO != null) {
                    byte buf[] = new byte[chunkHeaderSize];
                    System.arraycopy(localBuffer, 0, buf, 0, chunkHeaderSize);
                    boolean synch = true;
                    fasterByteArrayIO.write(buf, 0, buf.length, synch);
                } else {
                    outputStream.write(localBuffer, 0, chunkHeaderSize);
                }
                writeLen += chunkHeaderSize;
            }
            
            if(writeExtendedTimecode)
            {
	            localBuffer[0] = (byte)(0xFF & (delta >> 24));
	            localBuffer[1] = (byte)(0xFF & (delta >> 16));
	            localBuffer[2] = (byte)(0xFF & (delta >> 8));
	            localBuffer[3] = (byte)(0xFF & (delta));
                if (fasterByteArrayIO != null) {
                    byte buf[] = new byte[4];
                    System.arraycopy(localBuffer, 0, buf, 0, 4);
                    boolean synch = true;
                    fasterByteArrayIO.write(buf, 0, buf.length, synch);
                } else {
                    outputStream.write(localBuffer, 0, 4);
                }
                writeLen = 4;
            }

            if (dataSize > 0) {
                
            	// Payloads that fit in one fragment go out in a single write with no continuation
            	// headers.
            	if(dataSize <= fragmentSize)
            	{
                    if( fasterByteArrayIO != null)
                    {
                        boolean synch = true;
                        fasterByteArrayIO.write(data, 0, dataSize, synch);
                    }
                    else
                    {
                        outputStream.write(data, 0, dataSize);
                    }
                    writeLen += dataSize;
            	}
            	else
            	{
                    // Here dataSize equals data.length, so the loop covers the whole array, with
                    // one continuation header before every fragment after the first.
                    int length = data.length;
                    int offset = 0;
    
                    boolean isFirst = true;
                    do {
                        if (offset > 0) {
                            if (channelID >= 64) {
                                // Continuation headers repeat the same 2- or 3-byte id form chosen
                                // above, always with the 0xC0 format bits.
                                int len = channelID - 64 > 255 ? 3 : 2;
                                boolean extendedAMFStreamID = len == 3;
                                localBuffer[0] = (byte) (0xC0 | (0x00 + (len - 2)));
                                localBuffer[1] = (byte) ((channelID - 64) & 0xFF);
                                if (extendedAMFStreamID)
                                    localBuffer[2] = (byte) (((channelID - 64) >> 8) & 0xFF);
                                
                                if( fasterByteArrayIO != null )
                                {
                                	byte buf[] = new byte[len];
                                	System.arraycopy(localBuffer, 0, buf, 0, len);
                                    boolean synch = true;
                                	fasterByteArrayIO.write(buf, 0, buf.length, synch);
                                }
                                else
                                	outputStream.write(localBuffer, 0, len);
                                writeLen += len;
                            } else {
                                localBuffer[0] = (byte) (0xFF & channelID | 0xC0);
                                
                                if( fasterByteArrayIO != null )
                                {
                                    byte buf[] = new byte[1];
                                	System.arraycopy(localBuffer, 0, buf, 0, 1);
                                    boolean synch = true;
                                	fasterByteArrayIO.write(buf, 0, buf.length, synch);
                                }
                                else
                                	outputStream.write(localBuffer, 0, 1);
                                writeLen += 1;
                            }
                            if(writeExtendedTimecode)
                            {
            		            localBuffer[0] = (byte)(0xFF & (delta >> 24));
            		            localBuffer[1] = (byte)(0xFF & (delta >> 16));
            		            localBuffer[2] = (byte)(0xFF & (delta >> 8));
            		            localBuffer[3] = (byte)(0xFF & (delta));
                                if( fasterByteArrayIO != null )
                                {
                                	byte buf[] = new byte[4];
                                	System.arraycopy(localBuffer, 0, buf, 0, 4);
                                    boolean synch = true;
                                	fasterByteArrayIO.write(buf, 0, buf.length, synch);
                                }
                                else
                                	outputStream.write(localBuffer, 0, 4);
                                writeLen = 4;
                            }
                            isFirst = false;
                        }
    
                        int fragmentLength = fragmentSize;
                        if (fragmentLength > length - offset) {
                            fragmentLength = length - offset;
                        }

                        if( fasterByteArrayIO != null )
                        {
                            boolean synch = true;
                            fasterByteArrayIO.write(data, offset, fragmentLength, synch);
                        }
                        else
                            outputStream.write(data, offset, fragmentLength);
                        writeLen += fragmentLength;
                        offset += fragmentLength;
                    } while (offset != length);
            	}
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.replace(21 + 125, "") + e.toString());
            e.printStackTrace();
        }

        return writeLen;
    }
	
	/**
	 * Parses filename as XML and adds one StreamItem per matching element to streamlist's stream
	 * definitions, keyed by stream name. Each item also gets an optional description and any
	 * property entries under its element. Errors are logged and not rethrown, so items added
	 * before a failure stay in the list.
	 */
	public static void loadConfigFile(StreamList streamlist,String filename)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("", 47 - 18) + filename);

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or external DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// parse(String) treats filename as a URI; a missing or malformed file throws and lands
			// in the catch below.
			Document doc = builder.parse(filename);
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();

			String xpathstream = FileChunk.replace(55 * 19, "");
			String xpathproperty = FileChunk.replace(57 * 11, "");

			if (doc != null)
			{
				Element docElem = doc.getDocumentElement();

				// compile some xpath queries
				XPathExpression xstreamxef = xpath.compile(xpathstream);
				// Both queries are compiled once before the loop rather than once per stream
				// element.
				XPathExpression xproperty = xpath.compile(xpathproperty);

				Node node = null;

				// Stream elements are found relative to the document root.
				NodeList nodeList = (NodeList)xstreamxef.evaluate(docElem, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for (int i = 0; i < nodeList.getLength(); i++)
					{
						node = nodeList.item(i);
						Element el = (Element)node;

						Node streamNameNode = XMLUtils.getNodeByTagName(el, FileChunk.replace(59 * 7, ""));
						Node srcUrlNode = XMLUtils.getNodeByTagName(el, FileChunk.replace(24 - 39, ""));
						Node streamTypeNode = XMLUtils.getNodeByTagName(el, FileChunk.replace(71 + 107, ""));

						// An element missing any of the three required children is skipped
						// silently.
						if (streamNameNode == null || srcUrlNode == null || streamTypeNode == null)
							continue;

						String streamName = XMLUtils.getNodeValue(streamNameNode);
						String srcUrl = XMLUtils.getNodeValue(srcUrlNode);
						String streamType = XMLUtils.getNodeValue(streamTypeNode);
						
						// The comparison ignores case; on a match the type is stored as null in
						// the StreamItem.
						if (streamType.compareToIgnoreCase(Base64.getChars("", 17 + 61)) == 0)
							streamType = null;

						StreamItem streamItem = new StreamItem(streamName, srcUrl, streamType);
						// Items are keyed by stream name in the list's stream definitions.
						streamlist.getStreamDefs().put(streamName, streamItem);

						Element descNode = (Element)XMLUtils.getNodeByTagName(el, Base64.getChars("", -18 - 8));
						if (descNode != null)
							streamItem.setDescription(XMLUtils.getNodeValue(descNode));

						WMSProperties streamProps = streamItem.getProperties();

						// The property query runs relative to the current stream element, so each
						// item only gets the entries nested under its own element.
						NodeList entryNodeList = (NodeList)xproperty.evaluate(node, XPathConstants.NODESET);
						if (entryNodeList != null)
						{
							// load properties
							XMLUtils.loadConfigProperies(entryNodeList, streamProps);
						}

						WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamItem.toString());
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.getChars("", -19 - 60) + filename + FileChunk.replace(43 * 39, "") + xpathstream + Base64.getChars("", 644 / 127));
					return;
				}

			}
		}
		catch (Exception e)
		{
			// Parse and XPath errors end the load, logged with the file name; the method returns
			// normally either way.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.getChars("", 17 - -48) + filename + FileChunk.replace(945 / 210, "") + e.toString());
			e.printStackTrace();
		}
	}
}
