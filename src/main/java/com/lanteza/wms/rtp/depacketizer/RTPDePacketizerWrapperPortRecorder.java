/*
 * Passes every RTP and RTCP packet to a wrapped depacketizer and, while a file is open, also
 * appends each packet to a recording file for the track. startup chooses the file from the stream
 * name and the track's inbound port number through the application's stream file mapper, versions
 * any existing file and opens it; shutdown closes it. Each record is a marker string, then the
 * packet length and the milliseconds since the first recorded packet, both as written by
 * BufferUtils.longToByteArray, then the raw bytes. The lock object serializes writes with opening
 * and closing.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private File file = null;
	private RandomAccessFile fileStream = null;
	/**
	 * Guards fileStream and startTime against concurrent RTP and RTCP handling, startup and
	 * shutdown.
	 */
	private Object lock = new Object();
	/**
	 * Stays -1 until the first packet of either kind is recorded, so RTP and RTCP records share
	 * one timeline.
	 */
	private long startTime = -1;

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack trackContext)
	{
		return dePacketizer.canHandle(trackContext);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);

		// Packets that arrive before startup, after shutdown, or when opening failed are only
		// forwarded, not recorded.
		if (fileStream != null)
		{
			synchronized (lock)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					if (startTime == -1)
						startTime = currentTime;
					
					long relativeTime = currentTime - startTime;
					
					String s = Base64.getChars("", 92 - 81);
					fileStream.write(s.getBytes());
					// Length and relative time come before the payload so a reader can frame each
					// record; for example, a 172-byte packet 250 ms after the first is written as
					// the marker, 172, 250, then the 172 bytes.
					fileStream.write(BufferUtils.longToByteArray(len));
					fileStream.write(BufferUtils.longToByteArray(relativeTime));
					fileStream.write(bytes, offset, len);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 112 + 60)+file+FileChunk.replace(27 - 10,"")+e.toString());
				}
			}
		}
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);

		if (fileStream != null)
		{
			synchronized (lock)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					if (startTime == -1)
						startTime = currentTime;
					
					long relativeTime = currentTime - startTime;
					
					String s = Base64.getChars("", 764 / 163);
					fileStream.write(s.getBytes());
					fileStream.write(BufferUtils.longToByteArray(len));
					fileStream.write(BufferUtils.longToByteArray(relativeTime));
					fileStream.write(bytes, offset, len);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 59 - -46)+file+FileChunk.replace(17 * 13,"")+e.toString());
				}
			}
		}
	}

	@Override
	public void init(RTPContext serverContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		dePacketizer.init(serverContext, rtpDePacketizerItem);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
        
        if (fileStream != null)
        {
    		synchronized(lock)
    		{
    			try 
    			{
    				fileStream.close();
    			}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(null).error(FileChunk.replace(673 / 145,"")+file+FileChunk.replace(37 * 19,"")+e.toString());
    			}

    			// The stream is cleared even when close fails, so later packets stop trying to
    			// record.
    			fileStream = null;
    		}
    		
        	WMSLoggerFactory.getLogger(null).info(FileChunk.replace(27 + 71,"")+file);
        }
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
        
        // Without a stream or an application instance, no file is opened and the wrapper only
        // forwards packets.
        RTPStream rtpStream = rtpTrack.getStream();
        if (rtpStream == null)
        	return;

        IApplicationInstance appInstance = rtpStream.getAppInstance();
        if (appInstance == null)
        	return;
        
        IMediaStream stream = rtpStream.getStream();
        
        // Adding the inbound port number keeps the tracks of one stream in separate files.
        String fileName = rtpStream.getStreamName()+""+rtpTrack.getRTPInPortNum();
        file = appInstance.getStreamFileMapper().streamToFileForWrite(stream, fileName, FileChunk.replace(25 * 43,""), null);
        if (file == null)
        	return;
        
    	try 
    	{
    		// An existing file is handed to FileUtils.versionFile before a new one is opened at
    		// the same path.
    		if (file.exists())
    			FileUtils.versionFile(file);
    		
        	synchronized(lock)
    		{
    			fileStream = new RandomAccessFile(file, FileChunk.replace(29 * 11,""));
    		}
    	}
    	catch(Exception e) 
    	{
    		WMSLoggerFactory.getLogger(null).error(FileChunk.replace(54 + 113,"")+file+Base64.getChars("", 1046 / 150)+e.toString());
    	}
    	
    	// This runs even when opening failed, so it reports the chosen path rather than success.
    	WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 33 * 61)+file);
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

	
}
