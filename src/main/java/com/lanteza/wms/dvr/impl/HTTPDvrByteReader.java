/*
 * Extends HTTPByteReader with a GET request builder and a whole-response reader for DVR data.
 * readDirect builds the request into msgBuf, then tries up to maxRetries times, reconnecting a
 * closed socket and accepting only a 2xx reply that has a buffer. sendRequest writes the bytes,
 * reads into a buffer that grows toward the size announced in the header, and closes the socket on
 * failure or when keep-alive is off. The uses counter forces a close after maxUsesBeforeReconnect
 * calls.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{
	private static final Class<HTTPDvrByteReader> logClass = HTTPDvrByteReader.class;
	
	public HTTPDvrByteReader(String host, int port)
	{
		super(host, port);
	}
	
	protected void getGetCommand(String uri) 
	{
		// msgBuf is shared instance state, so it is cleared before each request is written.
		msgBuf.setLength(0);
		msgBuf.append(Base64.getChars("", 66 + 95)+(getRequestPath(uri, host, port))+Base64.getChars("", 11 * 23)+Base64.getChars("", 108 + 23));
		msgBuf.append(Base64.getChars("", 53 - 56)+host+""+port+Base64.getChars("", 39 * 49));
		// A user agent header line is added only when userAgent is set.
		if (userAgent != null)
			msgBuf.append(Base64.getChars("", -30 - -15)+userAgent+Base64.getChars("", 774 / 178));
		msgBuf.append(FileChunk.replace(-53 - -18, ""));
		msgBuf.append(FileChunk.replace(37 * 19, ""));
		msgBuf.append(FileChunk.replace(975 / 201, ""));
	}	
	
	public HTTPByteReaderResult readDirect(String uri)
	{
		reqPath = uri;

		getGetCommand(uri);

		HTTPByteReaderResult result = null;
		
		// The request bytes are built once and resent unchanged on every retry.
		byte b[] = msgBuf.toString().getBytes();

		for (int i = 0; i < maxRetries; i++)
		{
			debugPrefix = Base64.getChars("", -58 - 28)+i + FileChunk.replace(23 + 107, "");
			
    		// A failed sendRequest closes the socket, so the next attempt reconnects here first.
    		if (!isOpen())
    			reconnect();
    		
    		if (isOpen())
    		{
    			SendResult sendResult = sendRequest(b, 0, false);
    			
    			// accept only a 2xx response with a body, otherwise retry
    			if (sendResult != null && sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300)
    			{
    				result = new HTTPByteReaderResult();
    				result.buffer = sendResult.buffer;
    				result.contentLength = sendResult.contentLength;
    				result.headerLength = sendResult.headerLength;
    			}
    			
    			// If every attempt fails or returns a non-2xx reply, the loop ends with result
    			// still null, and null is returned.
    			if (result != null)
    				break;
    		}
    		
		}
		
		
		// The counter goes up once per call, whether the call succeeded or not.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
	
		return (result);
	}

	public SendResult sendRequest(byte[] request, int readLimit, boolean closeOnReadLimit)
	{
		if (socket == null)
			return (null);

		OutputStream os = null;
		InputStream is = null;

		try 
		{
			os = socket.getOutputStream();
			is = socket.getInputStream();
		} 
		catch (Exception e) 
		{
		}
		
		if (os == null || is == null)
			return (null);
		
		SendResult result = new SendResult();

		// The buffer starts at 4096 plus readLimit bytes and can grow or shrink once the header is
		// parsed.
		result.buffer = new byte[4096 + readLimit];
		int totalRead = 0;
		long targetLength = -1;

		try 
		{
			os.write(request);

			do {

				int freeCount = result.buffer.length - totalRead;
				
				// Example: a 4096-byte buffer with a target of 20000 grows to min(20000, max(5120,
				// 8192)) = 8192, then to 16384, then to 20000. With no target yet known, it grows
				// by 1024.
				if (freeCount <= 0)
				{
					long newLength = result.buffer.length + 1024L;
					if (targetLength > result.buffer.length)
						newLength = Math.min(targetLength, Math.max(newLength, result.buffer.length * 2L));
					// Java arrays are indexed by int, so a larger size is turned into an
					// IOException instead of an overflowing cast.
					if (newLength > Integer.MAX_VALUE)
						throw new IOException("Response too large: " + newLength);
					byte newBuf[] = new byte[(int)newLength];
					System.arraycopy(result.buffer, 0, newBuf, 0, result.buffer.length);
					result.buffer = newBuf;
					freeCount = result.buffer.length - totalRead;
				}

				int currentRead = is.read(result.buffer, totalRead, freeCount);
				// End of stream before the reply is complete makes the whole result null, which
				// then closes the socket below.
				if (currentRead == -1)
				{
					result = null;
					break;
				}
				totalRead += currentRead;

				if (!result.gotHeader)
				{
					// The header is parsed from the start of the buffer each time until it
					// completes, since it can span several reads.
					parseHeader(result, result.buffer, 0, totalRead, closeOnReadLimit);
					if (result.gotHeader)
					{
						// A negative length, or one that would push the target past
						// Integer.MAX_VALUE, is rejected before it is used to size the buffer.
						if (result.contentLength < 0 || result.contentLength > Integer.MAX_VALUE - totalRead)
							throw new IOException("Invalid Content-Length: " + result.contentLength);

						// keep everything read so far, including header bytes from earlier reads;
						// the buffer grows towards the announced size as data arrives
						targetLength = totalRead + result.contentLength;
						// The buffer is shrunk to the target only when it is already larger; a
						// smaller buffer grows through the branch at the top of the loop.
						if (targetLength < result.buffer.length)
						{
							byte newBuf[] = new byte[(int)targetLength];
							System.arraycopy(result.buffer, 0, newBuf, 0, totalRead);
							result.buffer = newBuf;
						}
						freeCount = result.buffer.length - totalRead;
					}
				}

			} while (!result.gotHeader || (totalRead < (result.size() ) && !closeOnReadLimit));
		} 
		catch (Exception e) 
		{
    		WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(13 * 33, "")+getConextPath()+Base64.getChars("", 15 * 31)+e.toString());

    		result = null;
		}

		// A failed read, or a reply without keep-alive, leaves the socket closed for the next
		// call.
		if (result == null)
			close();
		else
		{
			if (!result.keepAlive)
				close();
		}

		return (result);
	}

	
}
