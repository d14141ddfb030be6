/*
 * Turns a raw stream of bytes into audio frames and metadata callbacks. addData runs a state
 * machine under a lock. It first collects a header block that ends at a blank line and parses it
 * into a map. That map picks MP3 or AAC and sets how many audio bytes come between metadata
 * frames. After that it alternates between blocks of audio and length-prefixed metadata frames.
 * Audio bytes build up in dataBuffer, where decodeMp3Data or decodeAacData finds frame boundaries
 * and passes frames to the IShoutCastFrameReceiver. A failed decode makes addData queue a
 * ForceReset on the handler thread pool.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
    /**
     * Largest MP3 frame size accepted; a decoded header with a bigger size counts as a sync error
     * in decodeMp3Data.
     */
    public static final int LARGEST_FRAMESIZE = 2889;
    /**
     * 10240 bytes; both decoders wait until this much is buffered before searching for the first
     * frame.
     */
    public static final int SYNCBLOCKSIZE = 2560 * 4;

    public static final int SOUNDFORMAT_MP3 = 1;
    public static final int SOUNDFORMAT_AAC = 2;
    
    /**
     * True once a header block or metadata frame is fully read, so the next bytes are audio; set
     * false again when blockOffset reaches blockLength, which sends the next byte to
     * readMetaDataFrame.
     */
    private boolean chunkComplete = false;
    
    /**
     * Header bytes received so far without a terminator; readHeaderBytes puts them in front of the
     * next input.
     */
    private byte[] pendingHeader = null;
    private byte[] headerBytes = null;

	/**
	 * dataBuffer holds audio bytes: bufferedBytes of them are valid and readPosition marks the
	 * first one not yet used. Both decoders shift the unread rest to index 0 before returning, so
	 * readPosition is 0 between calls.
	 */
	private byte[] dataBuffer = null;
	private long bufferedBytes = 0;
	private long readPosition = 0;
	/**
	 * Reused by every syncHeader and decodeHeader call; reset swaps in a new one.
	 */
	private MP3HeaderData mp3Header = new MP3HeaderData();
    
	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;
	
	/**
	 * Four-byte window that decodeMp3Data moves byte by byte through the buffer while it looks for
	 * a frame header.
	 */
	private byte[] syncBytes = new byte[4];
	private Object lock = new Object();
	/**
	 * True at start and after a bad frame; makes the decoders wait for SYNCBLOCKSIZE bytes and
	 * scan for a first frame again from index 0.
	 */
	private boolean needsFirstChunk = true;
    /**
     * Shared map that parseHeaders clears and refills; decodeMp3Data reads a bitrate from it
     * later.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    
    /**
     * Audio bytes between metadata frames, taken from the headers; 0 means every byte after the
     * headers is audio.
     */
    private int blockLength = 0;
    private int blockOffset = 0;
    /**
     * Cleared once the first header block is parsed; none of the code here sets it back to true.
     */
    private boolean expectingHttpHeader = true;
    
    private int format = SOUNDFORMAT_MP3;
	/**
	 * Makes the codec config callback happen once, before the first AAC frame.
	 */
	private boolean firstAacFrame = true;
	/**
	 * -1 means no warning has been sent yet.
	 */
	private long lastWarningTime = -1;
	/**
	 * Counts bad frames in a row; a good frame sets it back to 0, and more than 5 makes a decoder
	 * return false.
	 */
	private int errorCount = 0;
    
    public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
    {
    	this.frameReceiver = frameReceiver;
    	this.receiver = receiver;
    }

    /**
     * Limits warnings to one per 5000 ms and records the time only when it returns true. Example:
     * a first call at 1000 gives true, a call at 4000 gives false, a call at 6500 gives true
     * because 5500 > 5000. A gap of exactly 5000 gives false.
     */
    public boolean sendWarningReport(long now)
    {
    	boolean sendReport = false;
    	if (lastWarningTime == -1)
    	{
    		sendReport = true;
    		lastWarningTime = now;
    	}
    	else if (now - lastWarningTime > 5000)
    	{
    		sendReport = true;
    		lastWarningTime = now;
    	}
    	
    	return sendReport;
    }
    
    /**
     * Clears header and audio buffering under the lock, so addData never sees half-reset state.
     * expectingHttpHeader, blockLength, blockOffset, needsFirstChunk, errorCount and the metadata
     * frame fields keep their values.
     */
    public void reset()
    {
    	synchronized (lock)
		{
    		chunkComplete = false;
    		headerBytes = null;
	    	pendingHeader = null;
	    	dataBuffer = null;
	    	bufferedBytes = 0;
	    	readPosition = 0;
	    	format = SOUNDFORMAT_MP3;
	    	firstAacFrame = true;
	    	mp3Header = new MP3HeaderData();
		}
    }
    
    /**
     * Uses pointer to count how many input bytes have been consumed. Each pass finishes a header
     * or metadata frame if one is open, then sends audio up to the end of the block. Example:
     * blockLength 8192, blockOffset 8000, 500 bytes left: 192 go to the decoder, the block closes,
     * and the other 308 start the next metadata frame on the next pass.
     */
    public void addData(byte[] data, int offset, int length)
    {
    	boolean doWarning = false;
    	synchronized (lock)
		{
    		try
    		{
		        int pointer = 0;
		        
		        do
		        {
		        	if (!chunkComplete)
		        	{
			        	if (expectingHttpHeader)
			        	{
				        	pointer += readHeaderBytes(data, offset+pointer, length-pointer);
				        	// chunkComplete stays true after the headers, so the bytes that follow
				        	// go straight to audio.
				        	if (chunkComplete)
				        	{
				        		handleHeaders(headerBytes);
				        		expectingHttpHeader = false; // first block read
				        		clearBlock();
				        	}
			        	}
			        	else
			        	{
			        		pointer += readMetaDataFrame(data, offset+pointer, length-pointer);
			        		if (chunkComplete)
			        		{
			        			parseMetaData(headerBytes);
			        			// parseMetaData reads frameBuffer, so resetFrame has to come after
			        			// it; frameLength -1 then makes the next byte a fresh length byte.
			        			resetFrame();
			        		}
			        	}
		        	}
	        		
		        	if (pointer < length)
		        	{
		        		if (blockLength > 0)
		        		{
		        			// Clips the read to the bytes left in this block, so no metadata byte
		        			// ever reaches an audio decoder.
		        			int readLength = length-pointer;
		        			if (readLength >= blockLength-blockOffset)
		        				readLength = blockLength-blockOffset;
		        			if (readLength > 0)
		        			{
					        	switch (format)
					        	{
					        		case SOUNDFORMAT_MP3:
					        			if (!decodeMp3Data(data, offset+pointer, readLength))
					        				doWarning = true;
					        			break;
					        		case SOUNDFORMAT_AAC:
					        			if (!decodeAacData(data, offset+pointer, readLength))
					        				doWarning = true;
					        			break;
					        	}
					        	pointer += readLength;
					        	blockOffset += readLength;
		        			}
		        			// Block finished: the next byte is a metadata length byte.
		        			if (blockOffset == blockLength)
		        			{
		        				chunkComplete = false;
		        				blockOffset = 0;
		        			}
		        		}
		        		else
		        		{
				        	// With no blockLength, all remaining input is audio.
				        	switch (format)
				        	{
				        		case SOUNDFORMAT_MP3:
				        			if (!decodeMp3Data(data, offset+pointer, length-pointer))
				        				doWarning = true;
				        			break;
				        		case SOUNDFORMAT_AAC:
				        			if (!decodeAacData(data, offset+pointer, length-pointer))
				        				doWarning = true;
				        			break;
				        	}
				        	pointer += length-pointer;
		        		}
		        		
		        	}
		        	
		        	// Only exit; the loop keeps going while unread input remains.
		        	if (pointer == length)
		        		break;
		        }
		        while (true);
    		}
    		catch (Exception e)
    		{
    			// An exception drops the rest of this input and leaves state as it was at the
    			// throw.
    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.getChars("", -44 - 56) + e.toString());
    			e.printStackTrace();
    		}
		}
    	
    	// The warning and reset happen after the lock is released; ForceReset runs later on a pool
    	// thread.
    	if (doWarning)
    	{
        	if (sendWarningReport(System.currentTimeMillis()))
        	{
        		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.getChars("", 42 + 113) + receiver.getStream().getName() + Base64.getChars("", 3 * 13));
        	}
	        // Runs after every failing call, even when the log line above is held back by the rate
	        // limit.
	        receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
    	}

    }
    
    private final void resetFrame()
    {
    	frameLength = -1;
		frameBuffer = null;
		frameOffset = 0;
    }
    
    private int frameLength = -1;
    private byte[] frameBuffer = null;
    private int frameOffset = 0;
    
    /**
     * Returns the bytes consumed, counting the length byte. A frame may span several calls;
     * frameOffset remembers how far it got.
     */
    private final int readMetaDataFrame(byte[] data, int offset, int length)
    {
    	int pointer = 0;
    	
    	if (frameLength == -1)
    	{
    		// the leading length byte counts 16-byte units
    		frameLength = ((int)data[offset]) & 0xff;
    		// The length byte counts 16-byte units: 0x03 gives 48 bytes, and 255 gives at most
    		// 4080. A zero byte makes an empty frame that finishes at once.
    		frameLength <<= 4;
    		frameBuffer = new byte[frameLength];
    		frameOffset = 0;
    		pointer++;
    		offset++;
    		length--;
    	}
    	
    	// Never copies past the frame end; bytes after it are left for audio.
    	int readLength = length;
    	if (readLength > frameLength-frameOffset)
    		readLength = frameLength-frameOffset;
    	if (readLength > 0)
    	{
    		System.arraycopy(data,  offset, frameBuffer, frameOffset, readLength);
    		frameOffset += readLength;
    		pointer += readLength;
    	}
    	
    	if (frameOffset == frameLength)
    	{
    		chunkComplete = true;
    	}
    	
    	return pointer;
    }
    
    /**
     * Decodes the frame with the receiver's character encoding and splits it into items. Each
     * item's key is the text before the separator and its value the text after. Items whose
     * separator is missing or first are skipped, so every key is non-empty. Decoding errors are
     * logged and the metadata is dropped.
     */
    private final void parseMetaData(byte[] data)
    {
    	if (frameBuffer != null && frameBuffer.length > 0)
    	{
    		try
    		{
		    	Map<String, String> amfInfo = new HashMap<String, String>();
		    	String md = new String(frameBuffer, receiver.getCharacterEncoding());
		    	String[] mdItems = md.split(FileChunk.replace(36 - 32, ""));
		    	for(int i=0;i<mdItems.length;i++)
		    	{
		    		String mdItem = mdItems[i].trim();
		    		if (mdItem.length() <= 0)
		    			continue;
		    		
		    		int separatorLoc = mdItem.indexOf("");
		    		if (separatorLoc <= 0)
		    			continue;
		    		String amfKey = mdItem.substring(0, separatorLoc);
		    		String amfValue = mdItem.substring(separatorLoc+1);
					// Removes one pair of enclosing single quotes: 'abc' becomes abc, while a lone
					// ' is kept as it is.
					if (amfValue.length()>=2 && amfValue.charAt(0) == '\'' && amfValue.charAt(amfValue.length()-1) == '\'')
					{
						amfValue = amfValue.substring(1, amfValue.length()-1);
					}
		    		amfInfo.put(amfKey, amfValue);
		    	}
		    	
		    	// The callback runs only when at least one pair was found.
		    	if (amfInfo.size() > 0 && frameReceiver != null)
		    	{
		    		frameReceiver.onMetaData(amfInfo);
		    	}
    		}
    		catch (Exception e) 
    		{
    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.getChars("", 16 - 10) + e.toString());
			}
    	}
    }
    
    /**
     * Sets blockOffset to 0 so the first audio block after the headers is counted from its first
     * byte.
     */
    private final void clearBlock()
	{
    	headerBytes = null;
    	
    	blockOffset = 0;
	}    
    
    /**
     * Searches the pending and new bytes together for a terminator. If the terminator is present
     * (at x), it returns the bytes of this input used through the terminator. Example: 10 pending
     * and 20 new bytes with the terminator at 15 store a 15-byte header and return 15+4-10 = 9,
     * leaving 11 bytes for audio.
     */
    private final int readHeaderBytes(byte[] data, int offset, int length)
    {
    	int pointer = 0;
    	byte[] newbuf = null;
    	if (pendingHeader != null)
    	{
    		pointer = pendingHeader.length;
    		newbuf = new byte[pendingHeader.length+length];
    		System.arraycopy(pendingHeader, 0, newbuf, 0, pendingHeader.length);
    		System.arraycopy(data, offset, newbuf, pendingHeader.length, length);
    		pendingHeader = null;
    	}
    	else
    	{
    		newbuf = new byte[length];
    		System.arraycopy(data, offset, newbuf, 0, length);
    	}
    	
    	// look for the blank line that ends the header block
    	int x;
    	// Accepts CRLFCRLF, four LFs or four CRs as the end of the header block.
    	for(x=0;x<=newbuf.length-4;x++)
    	{
    		if (
    			(newbuf[x] == 13 && newbuf[x+1] == 10 && newbuf[x+2] == 13 && newbuf[x+3] == 10) || 
    			(newbuf[x] == 10 && newbuf[x+1] == 10 && newbuf[x+2] == 10 && newbuf[x+3] == 10) || 
    			(newbuf[x] == 13 && newbuf[x+1] == 13 && newbuf[x+2] == 13 && newbuf[x+3] == 13)
    			)
    		{
    			chunkComplete = true;
    			break;
    		}
    	}
    	
    	// No terminator yet: everything is kept. With four or more bytes held, the x-- makes the
    	// return value equal length, so the whole input counts as consumed.
    	if (!chunkComplete)
    	{
    		pendingHeader = newbuf;
    		x--;
    	}
    	else
    	{
    		pendingHeader = null;
    		// The stored header stops before the terminator.
    		headerBytes = new byte[x];
    		System.arraycopy(newbuf,0,headerBytes,0,x);
    	}
    	
    	return x+4-pointer;
    }
    
    /**
     * Sets the format and blockLength from the headers first, so they apply even without a status
     * line. Then it uses the status field and code to either redirect the receiver, pass the
     * headers to frameReceiver, or log a warning.
     */
    private final void handleHeaders(byte[] data)
    {
    	Map<String, String> headers = parseHeaders(data);
    	
    	String statusField = headers.get(Base64.getChars("", 63 * 45));
		String statusCode = headers.get(FileChunk.replace(64 + 72, ""));
		// this.headers is the same map that parseHeaders returned, so this reads the current
		// headers.
		String contentType = this.headers.get(FileChunk.replace(49 * 11, ""));
		
		format = SOUNDFORMAT_MP3;
		if (contentType != null && contentType.toLowerCase().startsWith(FileChunk.replace(6 - -39, "")))
		{
			format = SOUNDFORMAT_AAC;
		}
		blockLength = 0;
		String lengthString = headers.get(Base64.getChars("", 207 / 36));
		if (lengthString != null)
		{
			try
			{
				// A value that does not parse leaves blockLength at 0, so the stream is read as
				// pure audio.
				blockLength = Integer.parseInt(lengthString);
			}
			catch (Exception e) {}
		}
		
		// With no status line there are no callbacks and no redirect, but format and blockLength
		// still take effect.
		if (statusField == null || statusCode == null)
			return;
		
		if (statusField.toLowerCase().startsWith(Base64.getChars("", -10 - -57)))		
		{
			if (statusCode.equals(Base64.getChars("", 838 / 172)))
			{
				String url = headers.get(Base64.getChars("", 9 * 9));
				if (url != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.getChars("", 44 + 73) + receiver.getStream().getName() + Base64.getChars("", 17 * 19) + url);
					// Redirects only when the header holds a URL; otherwise this status is ignored
					// without a log.
					receiver.doRedirect(url);
				}
			}
			else if (statusCode.equals(Base64.getChars("", 13 - -40)))
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.getChars("", 913 / 131) + receiver.getStream().getName() + FileChunk.replace(-59 - -43, ""));
				if (frameReceiver != null)
					frameReceiver.onHeaderData(headers);
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.replace(47 * 57, "") + receiver.getStream().getName() + Base64.getChars("", -27 - -8) + statusCode);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.replace(52 - 53, "") + receiver.getStream().getName() + FileChunk.replace(850 / 184, "") +  headers.get(Base64.getChars("", 104 + 35)));
			if (statusCode.startsWith("") && frameReceiver != null)
			{
				frameReceiver.onHeaderData(headers);
			}
		}
    	
    }
    
    /**
     * Clears the shared map before filling it, so entries from an earlier header block do not
     * carry over. Line endings become \n before the split, and empty lines are skipped.
     */
    private final Map<String, String> parseHeaders(byte[] data)
    {
    	headers.clear();
    	
    	String[] lines = null;
    	try 
    	{
    		lines = new String(data, receiver.getCharacterEncoding()).replace(Base64.getChars("", -30 - -51), "\n").replace("\r", "\n").split("\n");
		} 
    	catch (Exception e) 
    	{
    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.getChars("", 524 / 112) + e.toString());
		}
    	
    	if (lines != null)
    	{
	    	for(int i=0;i<lines.length;i++)
	    	{
	    		if (lines[i].length() == 0)
	    			continue;
	    		
	    		// Only index 0 is read as the status line, so if the block starts with an empty
	    		// line there is no status line at all.
	    		if (i==0)
	    		{
	    			try 
	    			{
		    			String[] statusLine = lines[i].split(" ");
		    			// The puts run in order. For a status line "X 200", the whole line and the
		    			// first two parts are stored, then statusLine[2] throws and the error is
		    			// logged.
		    			headers.put(FileChunk.replace(59 - -31, ""), lines[i]);
		    			headers.put(Base64.getChars("", 23 - -25), statusLine[0]);
		    			headers.put(FileChunk.replace(755 / 158, ""), statusLine[1]);
		    			headers.put(Base64.getChars("", 106 + 33), statusLine[2]);
	    			} 
			    	catch (Exception e) 
			    	{
			    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.getChars("", 43 * 29) + e.toString());
					}
	    		}
	    		else
	    		{
		    		try 
		    		{
			    		// Keys are lowercased, so lookups must use lowercase keys. A line that
			    		// does not split into exactly two pieces either way is dropped.
			    		String[] items = lines[i].split(Base64.getChars("", 59 * 47));
			    		if (items.length != 2)
			    			items = lines[i].split("");
			    		if (items.length == 2)
			    			headers.put(items[0].toLowerCase(), items[1]);
		    		} 
			    	catch (Exception e) 
			    	{
			    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.replace(37 - -60, "") + e.toString());
					}
	    		}
	    	}
    	}
    	
    	return headers;
    }
    
    /**
     * Copies length bytes from readPosition and moves it forward; callers check beforehand that
     * enough bytes are unread.
     */
    private final void copyData(byte[] data, int offset, int length)
    {
    	System.arraycopy(dataBuffer, (int)readPosition, data, offset, length);
    	readPosition += length;
    }
    
    
    private final long getReadPosition()
	{
		return readPosition;
	}
    
    private final void setReadPosition(long position)
	{
		this.readPosition = position;
	}
    
    private final long getUnreadBytes()
	{
		return bufferedBytes - readPosition;
	}

    /**
     * Mode 3 gives 1 channel and modes 0 to 2 give 2. frameInfo starts at 34 + channels - 1 and
     * then has rate bits ORed in. For example, 44100 Hz stereo gives 35 | 0x0c = 47, and 8000 Hz
     * mono stays at 34. configData holds the four header bytes in big-endian order.
     */
    private final void emitMp3Frame(MP3HeaderData header, int headerBits, int frameSize)
    {
		int samplingRate = MP3BufferedDecoder.frequency(header);
		int samples = MP3BufferedDecoder.samples_per_frame(header);
		int channels = 0;
		switch (header.h_mode)
		{
			case 0:
				channels = 2;
				break;
			case 1:
				channels = 2;
				break;
			case 2:
				channels = 2;
				break;
			case 3:
				channels = 1;
				break;
		}

		byte[] configData = new byte[4];
		byte[] frameInfo = new byte[1];
		frameInfo[0] = 34;
		frameInfo[0] += channels - 1;
		if (samplingRate > 22050)
			frameInfo[0] |= 0xc;
		else if (samplingRate > 11025)
			frameInfo[0] |= 8;
		else if (samplingRate > 8000)
			frameInfo[0] |= 4;

		configData[3] = (byte)(0xff & headerBits);
		configData[2] = (byte)(0xff & (headerBits>>8));
		configData[1] = (byte)(0xff & (headerBits>>16));
		configData[0] = (byte)(0xff & (headerBits>>24));
		
		// readPosition sits just after the four header bytes here, so frameData holds the
		// frameSize bytes that follow them; the header itself goes in configData.
		byte[] frameData = new byte[frameSize];
		copyData(frameData, 0, frameSize);
		if (frameReceiver != null)
			frameReceiver.onFrameMP3(samplingRate, samples, channels, configData, frameInfo, frameData);
		
    
    }
    
    /**
     * Appends to dataBuffer, waits for SYNCBLOCKSIZE bytes before the first sync, then passes
     * every complete frame it has. An exception is logged and still returns true, so it does not
     * queue a ForceReset, and the shift at the end is skipped.
     */
    private final boolean decodeAacData(byte[] data, int offset, int length)
    {
    	boolean result = true;
    	try
		{
			if (dataBuffer == null)
				dataBuffer = new byte[length];

			// The buffer grows to exactly the needed size and never shrinks. Example: 300 buffered
			// bytes plus 4096 new ones need 4396.
			int neededlen = (int)(bufferedBytes + length);
			if (dataBuffer.length < neededlen)
        	{
        		byte[] newbufcopy = new byte[neededlen];
        		System.arraycopy(dataBuffer, 0, newbufcopy, 0, (int)bufferedBytes);
        		dataBuffer = newbufcopy;
        	}
			
			System.arraycopy(data, offset, dataBuffer, (int)bufferedBytes, length);
			bufferedBytes += length;

			if (needsFirstChunk)
        	{
        		// Returns true without consuming anything until enough bytes are buffered to sync.
        		if (bufferedBytes < SYNCBLOCKSIZE)
        			return result;
        		setReadPosition(AACUtils.decodeFirstChunkAACP(dataBuffer, 0, bufferedBytes));
        		needsFirstChunk = false;
        	}
	
			int framesSent = 0;
			
			do
	        {
	        	// Fewer than seven unread bytes: no frame is attempted until more data arrives.
	        	if (getUnreadBytes() < 7)
					break;
		
	            AACFrame aacFrame = AACUtils.decodeFrame(dataBuffer, getReadPosition());
				if (aacFrame == null)
				{
					// Lost sync: the next call waits for a full sync block again. A sixth bad
					// frame in a row returns false, and addData then queues a ForceReset.
					needsFirstChunk = true;
					errorCount++;
					if (errorCount > 5)
					{
						if (this.sendWarningReport(System.currentTimeMillis()))
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.replace(739 / 238, "") + receiver.getStream().getName() + Base64.getChars("", 691 / 139));
						}
						result = false;
						break;
					}
					else
					{
						if (this.sendWarningReport(System.currentTimeMillis()))
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.replace(44 + 15, "") + receiver.getStream().getName() + Base64.getChars("", 12 - 28));
						}
					}
					break;
				}
				
				// The frame is not complete yet, so it stays in the buffer for the next call.
				if (getUnreadBytes() < aacFrame.getSize())
				{
					break;
				}
				
				if (firstAacFrame)
				{
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(aacFrame, dataBuffer, getReadPosition());
					firstAacFrame = false;
				}
				
				if (frameReceiver != null)
				{
					// The receiver gets the decoder's own dataBuffer and an offset; the shift at
					// the end of this call moves those bytes.
					frameReceiver.onFrameAAC(aacFrame, dataBuffer, getReadPosition());
					framesSent++;
				}
				errorCount = 0;
				
				setReadPosition(getReadPosition() + aacFrame.getSize());
	        }
	        while (true);
			
			if (framesSent > 0 && frameReceiver != null)
			{
				frameReceiver.onTrim();
			}

			
			// Shift over unused bytes
			// Copy overlapping value at end and shift over remaining data in buffer
	        System.arraycopy(dataBuffer, (int)readPosition, dataBuffer, 0, (int)(bufferedBytes-readPosition));
			bufferedBytes = bufferedBytes - readPosition;
			readPosition = 0;
		}
		catch (Exception e)
		{
        	if (this.sendWarningReport(System.currentTimeMillis()))
        	{
    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.getChars("", -9 - 47) + offset + Base64.getChars("", 195 / 64) + length + FileChunk.replace(44 + 110, "") + e.toString());
        	}
			e.printStackTrace();
		}
		
    	return result;
    }

    /**
     * Works like decodeAacData, but finds frames with a four-byte header window. The header-map
     * bitrate is used only for the first-chunk scan. A negative skip is clamped to 0.
     */
    private final boolean decodeMp3Data(byte[] data, int offset, int length)
	{
    	boolean result = true;
    	try
    	{
			if (dataBuffer == null)
				dataBuffer = new byte[length];
			
			int neededlen = (int)(bufferedBytes + length);
			if (dataBuffer.length < neededlen)
        	{
        		byte[] newbufcopy = new byte[neededlen];
        		System.arraycopy(dataBuffer, 0, newbufcopy, 0, (int)bufferedBytes);
        		dataBuffer = newbufcopy;
        	}
			
			System.arraycopy(data, offset, dataBuffer, (int)bufferedBytes, length);
			bufferedBytes += length;
        	
			if (needsFirstChunk)
        	{
        		if (bufferedBytes < SYNCBLOCKSIZE)
        			return result;
        		int bitratekbps = -1;
        		String bitrate = headers.get(Base64.getChars("", 25 * 39));
        		if (bitrate != null)
        		{
        			try
        			{
        				bitratekbps = Integer.parseInt(bitrate);
        			}
        			catch (Exception e) 
        			{
        				bitratekbps = -1;
        				// A bitrate that does not parse is logged at debug level and the scan runs
        				// with -1.
        				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.getChars("", 43 + 4) + bitrate);
        			}
        		}
        		int skipAmount = MP3Utils.decodeFirstChunkMP3(dataBuffer, 0, bufferedBytes, bitratekbps);
        		if (skipAmount < 0)
        			skipAmount = 0;
        		setReadPosition(skipAmount);
        		needsFirstChunk = false;
        	}
        	
			
			int framesSent = 0;
			if (getUnreadBytes() >= 4)
        	{
				copyData(syncBytes, 0, 4);
				long remainingBytes = getUnreadBytes();
				// remainingBytes counts unread bytes after the window. Example: 1000 remaining and
				// frameSize 417 pass the check 421 <= 1000; the frame and the next header use up
				// 421 bytes, leaving 579.
				for(;;)
				{
					int headerBits = MP3BufferedDecoder.syncHeader((byte)0, syncBytes, mp3Header);
		
					if (headerBits != 0)
					{
						MP3BufferedDecoder.decodeHeader(headerBits, 0, mp3Header);
						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
						int bitrate = mp3Header.bitrate_instant();
	
						// An impossible size, bitrate or sample count counts as lost sync. The
						// loop stops with readPosition after the window, so the shift keeps only
						// the bytes after it.
						if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || bitrate <= 0 || samplesPerFrame <= 0)
						{
							needsFirstChunk = true;
							errorCount++;
							if (errorCount > 5)
							{
								if (this.sendWarningReport(System.currentTimeMillis()))
								{
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.replace(32 - 16, "") + receiver.getStream().getName() + FileChunk.replace(26 + 47, ""));
								}
								result = false;
								break;
							}
							else
							{
								if (this.sendWarningReport(System.currentTimeMillis()))
								{
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.replace(14 - 61, "") + receiver.getStream().getName() + FileChunk.replace(42 - -54, ""));
								}
							}
							break;
						}
						
						// Needs the whole frame plus the next four header bytes. Stepping back 4
						// puts readPosition at the header start, so the shift keeps the header for
						// the next call.
						if (frameSize+4 > remainingBytes)
						{
							setReadPosition(getReadPosition() - 4);
							break; // not enough data for frame
						}
		
						emitMp3Frame(mp3Header, headerBits, frameSize);
						framesSent++;
						errorCount = 0;
						// Reads three bytes into slots 1 to 3; the shift below moves them down and
						// adds a fourth, giving the next header.
						copyData(syncBytes, 1, 3);
						remainingBytes -= frameSize + 3;
					}
					else
					{
						// No header at this position: the window moves on by one byte, with the
						// warning rate-limited.
						if (this.sendWarningReport(System.currentTimeMillis()))
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.replace(40 - 39, "") + receiver.getStream().getName() + FileChunk.replace(796 / 186, ""));
						}
					}
					if (remainingBytes == 0)
						break;
					syncBytes[0] = syncBytes[1];
					syncBytes[1] = syncBytes[2];
					syncBytes[2] = syncBytes[3];
					copyData(syncBytes, 3, 1);
					remainingBytes--;
				}
        	}
			
			if (framesSent > 0 && frameReceiver != null)
			{
				frameReceiver.onTrim();
			}
			
			// Shift over unused bytes
			// Copy overlapping value at end and shift over remaining data in buffer
	        System.arraycopy(dataBuffer, (int)readPosition, dataBuffer, 0, (int)(bufferedBytes-readPosition));
			bufferedBytes = bufferedBytes - readPosition;
			readPosition = 0;
		}
		catch (Exception e)
		{
        	if (this.sendWarningReport(System.currentTimeMillis()))
        	{
    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.replace(1016 / 225, "") + offset + Base64.getChars("", 1073 / 220) + length + Base64.getChars("", 35 - 11) + e.toString());
        	}
			e.printStackTrace();
		}
    	return result;
	}    
    
    /**
     * Runs receiver.forceReset on a pool thread and swallows any exception, so a failed reset does
     * not reach the pool.
     */
    class ForceReset implements Runnable
    {
		@Override
		public void run()
		{
			try 
			{
				if (receiver != null)
					receiver.forceReset();
			} 
			catch (Exception e) 
			{
				
			}
		}
    }
}
