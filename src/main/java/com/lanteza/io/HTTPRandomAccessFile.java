/*
 * Gives file-like random access to a URL over one kept-alive socket. open parses the URL,
 * connects, and sends an initial request whose header supplies the status, length and
 * last-modified date. Each later read sends a range request starting at filePointer, and seek only
 * moves that pointer. sendRequest writes a request and reads into a buffer until the header is
 * parsed and the whole message has arrived. The socket streams, requestBuffer and filePointer are
 * shared instance state, so requests must run one at a time.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{
	/**
	 * The size of the response buffer for requests sent through the two-argument sendRequest, such
	 * as the one in open.
	 */
	static public final int MAXHEADERSIZE = 2048; 
	static public final int TIMEOUT = 4000;
	
	static public final String CRLF = "\r\n";

	private String host = null;
	private int port = 80;
	private String path = "";

	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	
	private long fileLength = 0;
	private Date lastModifiedDate = null;

	private StringBuffer requestBuffer = new StringBuffer();
	private FastDateFormat dateFormat = null;
    private long filePointer = 0;
    
    private InetSocketAddress socketAddress = null;
    
	private boolean doReconnect = false;

	/**
	 * These patterns are passed to DateUtils.parseDate for the last-modified header.
	 */
	protected String[] parseDateFormats = null;

	/**
	 * status defaults to 500, so a response whose header never parses counts as a failure in every
	 * status check here; size() is the total number of bytes expected.
	 */
	class SendResult 
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		
		public long size()
		{
			return contentLength + headerLength;
		}
	}
	
	public HTTPRandomAccessFile()
	{
		super();
		dateFormat = FastDateFormat.getInstance(FileChunk.replace(57 - 24, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
        parseDateFormats = new String[1];
        parseDateFormats[0] = Base64.getChars("", 43 * 51);
	}
	
	/**
	 * Any status of 300 or more fails open; fileLength comes from the content-length header and
	 * stays 0 if that header is missing.
	 */
	public void open(String url) 
		throws IOException
	{
		System.out.println(FileChunk.replace(-29 - -26, "") + url);
		
		URL u = new URL(url); 
		
		host = u.getHost();
		if (u.getPort() > 0)
			port = u.getPort();
		
		if (u.getPath() != null)
			path = u.getPath();
        
		socketAddress = new InetSocketAddress(host, port);
        
		connectSocket();
		
		requestBuffer.setLength(0);
		requestBuffer.append(Base64.getChars("", 94 + 75) + path + FileChunk.replace(1269 / 251, "") + Base64.getChars("", 30 - 25));
		requestBuffer.append(Base64.getChars("", 69 + 77) + host + Base64.getChars("", 548 / 87));
		requestBuffer.append(FileChunk.replace(7 * 25, ""));
		requestBuffer.append(FileChunk.replace(60 - 23, ""));
		requestBuffer.append(FileChunk.replace(105 - 65, ""));
		// doDate makes sendRequest stop once the header is parsed and lets parseHeader record the
		// last-modified date.
		SendResult result = sendRequest(requestBuffer.toString().getBytes(), true);
		
		if (result.status == 404)
			throw new IOException(FileChunk.replace(27 * 63, "") + result.status + FileChunk.replace(57 * 3, "") + url);		
		if (result.status >= 300)
			throw new IOException(Base64.getChars("", 33 * 57) + result.status + FileChunk.replace(-9 + 95, "") + url);		
		
		fileLength = result.contentLength;
	}
	
	public void close()
	{
		closeSocket();
	}
	
	private final void closeSocket() 
	{
		try 
		{ 
			if (socket != null)
				socket.close(); 
			socket = null;
		}
		catch (Exception e) 
		{ 
		}
	}

	/**
	 * Closes any earlier socket first; the send buffer is max(8192, 2048) = 8192 bytes, and
	 * connect is given no timeout.
	 */
	private final void connectSocket() 
		throws IOException
	{
		System.out.println(FileChunk.replace(29 * 19, "") + socketAddress);
		
		closeSocket();
		
        socket = new Socket();
        socket.setKeepAlive(true);
        
        socket.setSendBufferSize(Math.max(8192, 2048));
        
        socket.setReceiveBufferSize(133120);

        socket.connect(socketAddress);
        
        inputStream = socket.getInputStream();
	    outputStream = socket.getOutputStream();
	}
	
	/**
	 * Errors are swallowed, so a failed reconnect surfaces later as a write failure that
	 * sendRequest logs.
	 */
	private final void reconnect()
	{
		try { connectSocket(); } 
		catch (Exception e) { 
		}
	}

	/**
	 * Rescans from the start on each call and looks for CR LF CR LF; if the terminator starts at i
	 * = 120, headerLength is 124. A terminator whose last byte is not yet read is not found until
	 * a later call.
	 */
	private final void parseHeader(SendResult result, byte[] messageBuffer, int offset, int readBytes, boolean doDate) 
	{
		try
		{
			for(int i = 0; i < readBytes; i++)
			{
				if (messageBuffer[i + offset] == 13)
				{
					if (i + 3 < readBytes && (messageBuffer[i + offset] == 13 && messageBuffer[i + offset + 1] == 10 && messageBuffer[i + offset + 2] == 13 && messageBuffer[i + offset + 3] == 10))
					{
						result.gotHeader = true;
						result.headerLength = i + 4;
						
						String headerStr = new String(messageBuffer, offset, (int)result.headerLength);
						
						// remove leading line breaks
						do
						{
							String char1 = headerStr.substring(0, 1);
							if (char1.equals("\n") || char1.equals("\r"))
								headerStr = headerStr.substring(1);
							else
								break;
							
						} while(headerStr.length() != 0);
						
						// After line endings are normalized, the status is the second
						// space-separated token of element 0; a parse failure leaves 500.
						String headers[] = headerStr.replace(Base64.getChars("", 29 - -50), "\n").replace("\r", "\n").split("\n");
						for(int j = 0; j < headers.length; j++)
						{
							if (headers[j].length() == 0)
								continue;

							if (j == 0)
							{
								String status[] = headers[j].split(" ");
								if (status.length > 1)
								{
									try { 
										result.status = Integer.parseInt(status[1]); 
									} catch (Exception e) { 
									}
								}
									
							}
							else
							{
								int index = headers[j].indexOf("");
								if (index >= 0)
								{
									String header = headers[j].substring(0, index).trim();
									String value = headers[j].substring(index+1).trim();
									// A bad length value leaves contentLength at 0, and the date
									// is read only when doDate is set.
									if (header.equalsIgnoreCase(FileChunk.replace(51 + 107, "")))
									{
										try { 
											result.contentLength = Long.parseLong(value); 
										} catch (Exception e) { 
										}
									}
									else if (doDate && header.equalsIgnoreCase(Base64.getChars("", 1030 / 185)))
									{
										try 
										{
											lastModifiedDate = DateUtils.parseDate(value, parseDateFormats);
										} 
										catch (Exception e) 
										{ 
										}
									}
								}
							}
						}
						
						break;
					}					
				}
			}
		} 
		catch (Exception e) { 
			System.out.println(Base64.getChars("", 93 + 83) + e.toString());
		}
	}
	
	public long read(byte[] ba) 
	{
		return read(ba, 0, ba.length);
	}

	/**
	 * The scratch buffer has 2048 extra bytes to hold the response header, and the copy is clamped
	 * to lenw bytes taken from the header offset.
	 */
	public long read(byte[] ba, int offset, int lenw) 
	{
		byte[] buffer = new byte[lenw + 2048];
		long[] result = readDirect(buffer, 0, lenw);
		long rlen = result[1];
		
		if (rlen > lenw)
			rlen = lenw;
		
		if (rlen > 0)
			System.arraycopy(buffer, (int)result[0], ba, offset, (int)rlen);
		
		return rlen;
	}
	
	/**
	 * Returns {headerLength, contentLength}, both 0 on a status of 300 or more or on an error. The
	 * range is inclusive: filePointer 0 with lenw 4096 asks for bytes 0 through 4095.
	 */
	public long[] readDirect(byte[] buffer, int offset, int lenw) 
	{
		long[] rc = new long[2];
		
		try
		{
			// With doReconnect set, every read opens a fresh connection first.
			if (doReconnect)
				reconnect();
			
			requestBuffer.setLength(0);
			requestBuffer.append(FileChunk.replace(739 / 112, "") + path + Base64.getChars("", -40 - -45) + FileChunk.replace(767 / 223, ""));
			requestBuffer.append(FileChunk.replace(-25 - 15, "") + host + FileChunk.replace(57 * 37, ""));
			requestBuffer.append(FileChunk.replace(3 + 42, "") + filePointer + "" + (filePointer + lenw -1) + Base64.getChars("", 5 * 37));
			requestBuffer.append(Base64.getChars("", -42 - 57));
			SendResult result = sendRequest(requestBuffer.toString().getBytes(), buffer, offset, lenw, false);
			if (result.status >= 300)
				return rc;
			
			rc[0] = result.headerLength;
			rc[1] = result.contentLength;
			
			long rlen = rc[1];
			
			if (rlen > lenw)
				rlen = lenw;
			
			// filePointer advances by at most lenw, even if the server returns more.
			filePointer += rlen;
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.replace(30 - 63, "") + e.toString());
		}
		return rc;
	} 
	
	public SendResult sendRequest(byte[] req, boolean doDate)
	{
		return sendRequest(req, new byte[MAXHEADERSIZE], 0, 0, doDate);
	}
	
	/**
	 * Reading stops when the buffer is full, the stream ends, or the header is parsed and either
	 * readBytes covers size() or doDate is set. A message larger than the buffer is cut off, and
	 * exceptions are logged with the partial result returned.
	 */
	public SendResult sendRequest(byte[] req, byte[] messageBuffer, int initialReadAmount, int messageOffset, boolean doDate)
	{
		SendResult result = new SendResult();
		
		try
		{
			outputStream.write(req);
			
			int readBytes = 0;
			
			while(true)
			{
				int tlen = messageBuffer.length - readBytes;
				if  (tlen == 0)
					break;
				
				int r = inputStream.read(messageBuffer, readBytes, tlen);
				
				if (r == -1)
					break;
				
				readBytes += r;
				
				if (!result.gotHeader)
					parseHeader(result, messageBuffer, 0, readBytes, doDate);
				
				if (result.gotHeader)
				{
					if (readBytes >= result.size() || doDate)
						break;					
				}				
			}
		} 
		catch (Exception e) { 
			System.out.println(Base64.getChars("", 1019 / 156) + e.toString());
		}
		
		return result;		
	}
	
	public long getFilePointer()
	{
      return(filePointer);
	}
	
	/**
	 * No bounds check is made; the next read simply requests from this position.
	 */
	public void seek(long where)
	{
      filePointer = where;
	}	

	/**
	 * Returns 0 when no last-modified date was parsed.
	 */
	public long lastModified()
	{
		return lastModifiedDate != null?lastModifiedDate.getTime():0; 
	}
	
	public long length()
	{
		return fileLength;
	}

	public boolean isDoReconnect()
	{
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect)
	{
		this.doReconnect = doReconnect;
	}
}
