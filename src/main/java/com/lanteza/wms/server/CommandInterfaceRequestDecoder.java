/*
 * Decodes the command protocol in MINA's demultiplexing codec: a text header block ending in CR LF
 * CR LF, followed by a body whose length comes from one header. decodable rejects oversized
 * buffers and otherwise reports OK only once scanHeader finds the header end and enough bytes
 * remain for the declared body. scanHeader works on a copy of the header and always restores the
 * buffer position, so it can be called repeatedly. decode then consumes the header and body, fills
 * a CommandInterfaceRequestMessage with method, path, protocol and headers, and passes it on.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter
{
	/**
	 * Each limit is 2 MiB, and decodable rejects a buffer whose limit is over 4 MiB combined.
	 */
	public static final int HEADERLENGTH_MAX = 2*1024*1024; 
	public static final int CONTENTLENTH_MAX = 2*1024*1024; 
	
	public CommandInterfaceRequestDecoder()
	{
		super();
	}
	
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		MessageDecoderResult result = MessageDecoderResult.NEED_DATA;
		
		if (in.limit() > HEADERLENGTH_MAX+CONTENTLENTH_MAX)
			result = MessageDecoderResult.NOT_OK;
		else if (isComplete(session, in))
			result = MessageDecoderResult.OK;
		
		return result;
		
	}
	
	/**
	 * Returns {headerLength, contentLength}, or null when the header terminator has not arrived
	 * yet; headerLength counts from the current position up to and including the four terminator
	 * bytes.
	 */
	private final int[] scanHeader(IoSession session, ByteBuffer in)
	{
		int headerLength = 0;
		int contentLength = 0;
		
		// Remember the limit and current position.
		int inLimit = in.limit();
		int inPosition = in.position();

		try
		{
			// Scan the buffer from the current position to the limit.
			for(int scanPos = inPosition;scanPos < inLimit;scanPos++)
			{
				// Look for the end of the block \r\n\r\n
				if (in.get(scanPos) == '\r' &&
					scanPos+3 < inLimit &&
					in.get(scanPos) == '\r' &&
					in.get(scanPos+1) == '\n' &&
					in.get(scanPos+2) == '\r' &&
					in.get(scanPos+3) == '\n')
				{
					// Found the end of the block
					headerLength = scanPos + 4 - inPosition;
					
					// Parse the header lines
					byte[] headerBytes = new byte[headerLength];
					// Reading advances the buffer, which the finally block undoes so decode can
					// read the same bytes later.
					in.get(headerBytes);
					String headerString = new String(headerBytes);

					// Strip leading carriage return / line feeds
					while(headerString.length() > 0)
					{
						String firstChar = headerString.substring(0,1);
						if (firstChar.equals("\n") || firstChar.equals("\r"))
						{
							headerString = headerString.substring(1);
							if (headerString.length() == 0)
								break;
						}
						else
						{
							break;
						}
					}
					
					// Split the header string into lines
					headerString = headerString.replace(FileChunk.replace(32+48,""), "\n");
					headerString = headerString.replace("\r", "\n"); // Replace <CR> with line feed 					
					String[] lines = headerString.split("\n");
					
					// process the header string
					for(int i=0;i<lines.length;i++)
					{
						if (lines[i].length() == 0)
							continue;
						
						if (i == 0)
						{
							// Split on spaces
							String[] parts = lines[i].split(" ");
						}
						else
						{
							// Split parts
							String[] parts = lines[i].split(FileChunk.replace(113+85,""));
							// Only lines that split into exactly two parts are considered for the
							// body length.
							if (parts.length == 2)
							{
								if (parts[0].equalsIgnoreCase(Base64.getChars("", 1356/207)))
									contentLength = Integer.parseInt(parts[1]);
							}
						}
					}
					break;
				}
			}
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.getChars("", 61*19)+e.toString());
		}
		finally
		{
			in.position(inPosition);
		}
		
		int[] ret = null;
		if (headerLength > 0)
		{
			ret = new int[2];
			ret[0] = headerLength;
			ret[1] = contentLength;
		}
		
		return ret;
	}
	
	private final boolean isComplete(IoSession session, ByteBuffer in)
	{
		boolean gotAllMessage = false;
		
		int[] blockLengths = scanHeader(session, in);
		if (blockLengths != null)
		{
			int headerLength = blockLengths[0];
			int contentLength = blockLengths[1];
			
			int inLeft = in.remaining();
	
			// With a header of 44 and a content length of 10, 50 remaining bytes keep the decoder
			// waiting, while 54 let decoding proceed.
			if (headerLength > 0 && inLeft >= headerLength+contentLength)
			{
				gotAllMessage = true;
			}
		}
		
		return gotAllMessage;
	}

	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;
		
		CommandInterfaceRequestMessage requestMessage = new CommandInterfaceRequestMessage();
		
		if (decodeRequest(session, in, requestMessage))
		{
			out.write(requestMessage);
		}
		else
		{
			// NEED_DATA is returned when no complete header block is found yet.
			result = MessageDecoderResult.NEED_DATA;
		}
		
		return result;
	}
	
	private final boolean decodeRequest(IoSession session, ByteBuffer in, CommandInterfaceRequestMessage requestMessage)
	{
		boolean done = false;
		
		int[] blockLengths = scanHeader(session, in);
		if (blockLengths != null)
		{
			int headerLength = blockLengths[0];
			int contentLength = blockLengths[1];
	
			if (headerLength > 0)
			{
				requestMessage.setContentLength(contentLength);
				try
				{				
					byte[] inBytes = new byte[headerLength];
					// Consumes the header bytes, which leaves the buffer at the first body byte.
					in.get(inBytes);
					String headerStr = new String(inBytes);

					// The body follows the header block
					if (contentLength > 0)
					{
						if (contentLength > CONTENTLENTH_MAX)
						{
				            WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(Base64.getChars("", 666/96)+contentLength+FileChunk.replace(475/70,"")+CONTENTLENTH_MAX);
						}
						else
						{
		    				byte[] bodyBytes = new byte[contentLength];
		    				// The body is read right after the header, using the length found by
		    				// scanHeader.
		    				in.get(bodyBytes);
		    				requestMessage.setBody(bodyBytes);
						}
					}

					// Strip leading carriage return / line feeds
					while(headerStr.length() > 0)
					{
						String firstChar = headerStr.substring(0,1);
						if (firstChar.equals("\n") || firstChar.equals("\r"))
						{
							headerStr = headerStr.substring(1);
							if (headerStr.length() == 0)
								break;
						}
						else
						{
							break;
						}
					}
					
					// Split the header string into lines
					headerStr = headerStr.replace(Base64.getChars("", 30+111), "\n"); 
					headerStr = headerStr.replace("\r", "\n");
					String[] lines = headerStr.split("\n");
					
					// process the header string
					String action = "";
					String statusCode = "";
					String httpVersion = Base64.getChars("", 3 - -39);
					for(int i=0;i<lines.length;i++)
					{
						if (lines[i].length() == 0)
							continue;
						
						if (i == 0)
						{
							// Split on spaces
							String[] parts = lines[i].split(" ");
							if (parts.length > 0)
								action = parts[0].trim();
							
							if (parts.length > 1)
								statusCode = parts[1].trim();

							if (parts.length > 2)
								httpVersion = parts[2].trim();

							requestMessage.setMethod(action);
							// The second token of the first line becomes the path, which
							// authenticate includes in its hash string.
							requestMessage.setPath(statusCode);
							requestMessage.setProtocolStr(httpVersion);
						}
						else
						{
							// Split parts
							String[] parts = lines[i].split(Base64.getChars("", 7*61));
							if (parts.length == 2)
							{
								if (parts[0].equalsIgnoreCase(Base64.getChars("", 35*35)))
									contentLength = Integer.parseInt(parts[1]);
								
								// Names and values are trimmed, and lines without exactly two
								// parts are dropped.
								requestMessage.setHeader(parts[0].trim(), parts[1].trim());
							}
						}
					}
				}
				catch(Exception e)
	    		{
	                WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.getChars("", 31-2)+e.toString());
	    		}
				
				// Notify the message it has all the data
				requestMessage.decodeMessage();
				
				done = true;
			}
		}
		
		return done;
	}
}
