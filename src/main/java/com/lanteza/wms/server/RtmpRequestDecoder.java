/*
 * Decodes incoming request bytes for a MINA demultiplexing codec. The constructor packs constant
 * strings into four-byte integer signatures. decodable uses those signatures to classify a new
 * session's first bytes and waits until a whole request is buffered, and decode turns the buffer
 * into an RtmpRequestMessage. State passes through the RtmpSessionInfo stored as a session
 * attribute: decodable and parseHttpHeader record the protocol, lengths, path and header values
 * there. fillMessage then copies them into the message and resets the header state, so decodable
 * must run before decode for each request.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = (byte)36;

	/**
	 * Distinct signatures built once per decoder. decodable only tests membership, so their order
	 * has no effect, and duplicates are skipped when the list is built.
	 */
	List<Integer> protocolSignatures = new ArrayList<Integer>();;
	
	public RtmpRequestDecoder()
	{
		super();
		String[] protocolStrings = {
				Base64.getChars("",15*15),
				FileChunk.replace(35-43,""),
				Base64.getChars("",-30 - -13),
				Base64.getChars("",582/136),
				FileChunk.replace(65+61,""),
				FileChunk.replace(-58-28,""),
				Base64.getChars("",5*15),
				FileChunk.replace(1247/216,""),
				Base64.getChars("",7*11),
				FileChunk.replace(27+106,""),
				FileChunk.replace(32 - -61,""),
				FileChunk.replace(110+9, ""),
				Base64.getChars("",63 - -32),
				FileChunk.replace(1125/183,""),
				Base64.getChars("",103+104),
				Base64.getChars("",63*61),
				FileChunk.replace(81+99,""),
				Base64.getChars("",15*47),
				FileChunk.replace(77+74,""),
				Base64.getChars("",53*15),
				FileChunk.replace(1537/254,""),
				FileChunk.replace(117+19,""),
				FileChunk.replace(186/37,""),
				Base64.getChars("",4+10),
				Base64.getChars("",-12-40),
				FileChunk.replace(63*37,""),
				FileChunk.replace(827/126,""),
				FileChunk.replace(-38 - -42,""),
				Base64.getChars("",816/156)
		};
		// pack the first four bytes of each string into an int signature
		for(int i=0;i<protocolStrings.length;i++)
		{
			String protocolString = protocolStrings[i];
			// Each string is cut or space-padded to exactly four characters, so a short string
			// such as "AB" becomes "AB  " and matches only input whose third and fourth bytes are
			// spaces.
			if (protocolString.length() > 4)
				protocolString = protocolString.substring(0, 4);
			while (protocolString.length() < 4)
				protocolString = protocolString + " ";
			// getBytes uses the platform default charset, so a non-ASCII character can produce
			// more than four bytes; every byte is shifted in, and the earliest ones fall off the
			// top.
			byte[] protocolData = protocolString.getBytes();
			int intVal = 0;
			for(int j=0;j<protocolData.length;j++)
			{
				int ival = protocolData[j] & 0xFF;
				// This is the same shift-and-OR that decodable applies to the first four input
				// bytes, so equal bytes give equal signatures; for ASCII "ABCD" the result is
				// 0x41424344.
				intVal = intVal << 8 | (byte)ival; 
			}
			Integer protocolSignature = new Integer(intVal);
			if (!protocolSignatures.contains(protocolSignature))
			{
				protocolSignatures.add(protocolSignature);
			}
		}
	}
	
	@Override
	public void finishDecode(IoSession sessionObj, ProtocolDecoderOutput out)
	{
		// Only logs a constant message when the session stops decoding; no buffered data is
		// flushed here.
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(FileChunk.replace(-50-43,""));
	}
	
	/**
	 * Returns OK once a whole request is buffered, NEED_DATA while more must arrive, and NOT_OK on
	 * any exception or on a protocol value that no case handles.
	 */
	@Override
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		try
		{
			// The session info is kept under a constant attribute key. If it is absent, the next
			// call throws, and the catch below turns that into NOT_OK.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.getChars("",-50-24));
			int protocol = sessionInfo.getProtocol();

			// A protocol of 0 means the session has not been classified yet. The first four bytes
			// decide it once, and the stored result makes later calls skip this step.
			if (protocol == 0)
			{
				// Fewer than four bytes cannot form a signature, so the decoder waits for more.
				if (in.limit() < 4)
				{
					return MessageDecoderResult.NEED_DATA;
				}
				int intVal = 0;
				for(int j=0;j<4;j++)
				{
					int ival = (in.get(j) & 0xFF);							
					intVal = intVal << 8 | (byte)ival; 
				}
				Integer protocolSignature = new Integer(intVal);
				// A match with any constructor signature selects 32; any other input selects 1.
				if (protocolSignatures.contains(protocolSignature))
				{
					protocol = 32;
				}
				else
				{
					protocol = 1;
				}
				sessionInfo.setProtocol(protocol);
			}
			
			switch(protocol)
			{
				// Protocol 1 accepts whatever is buffered and records the full buffer size as the
				// content length.
				case 1:
				{
					//unsupported request
					sessionInfo.setContentLength(in.limit());
					
					return MessageDecoderResult.OK;
				}
				case 3:
				case 32:
				case 33:
				case 37:
				{
					// While a chunked body is in progress, the whole buffer from offset 0 goes to
					// the chunk state. Results 0 and 3 mark the message done, 2 waits for more
					// data, and any other result still returns OK with the buffer size as the
					// content length.
					if(sessionInfo.inChunkedMessage())
					{
						switch(sessionInfo.getChunkedInfo().processBytes(in, 0))
						{
							case 0:
							case 3:
							{
								sessionInfo.setChunkedMsgDone(true);
								break;
							}
							case 2:
							{
								return MessageDecoderResult.NEED_DATA;
							}									
						}
						sessionInfo.setContentLength(in.limit());
						
						return MessageDecoderResult.OK;
					}
					
					// The header is parsed once per request; parseHttpHeader stores nothing until
					// the CR LF CR LF terminator is buffered.
					if(!sessionInfo.gotHeader())
						parseHttpHeader(session,in);
					
					// When the header has just started a chunked message, the body is processed
					// from the first byte after the header.
					if (sessionInfo.gotHeader() && sessionInfo.inChunkedMessage())
					{
						int current = sessionInfo.getHeaderLength();						
						switch(sessionInfo.getChunkedInfo().processBytes(in, current))
						{
							case 0:
							case 3:
							{
								sessionInfo.setChunkedMsgDone(true);
								break;
							}
							case 2:
							{
								return MessageDecoderResult.NEED_DATA;
							}									
						}
					}

					// The protocol is re-read because parseHttpHeader may have switched it to 38
					// or 39. Those accept any buffered amount, while the others wait until the
					// buffer holds the size the session info reports.
					int currentProtocol = sessionInfo.getProtocol();
					if (sessionInfo.gotHeader() && 
							(in.limit() >= sessionInfo.getReqSize() || (currentProtocol == 38 || currentProtocol == 39)))
					{
						return MessageDecoderResult.OK;
					}
					else
					{
						return MessageDecoderResult.NEED_DATA;
					}
				}
				// For 34, 38, 39 and 40 the whole buffer is accepted as one request.
				case 34:
				{
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
				case 38:
				case 39:
				{
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
				case 40:
				{
					sessionInfo.setContentLength(in.limit());
					
					return MessageDecoderResult.OK;
				}
			}
		}
		catch (Exception e)
		{
			// The stack trace is printed and control falls through to NOT_OK.
			e.printStackTrace();
		}
		
		return MessageDecoderResult.NOT_OK;
	}

	/**
	 * Scans from index 0 for CR LF CR LF. On finding it, the method reads the header bytes, splits
	 * them into lines and stores the request line and selected header values in the session info.
	 * The bulk get reads from the buffer's current position and advances it by headerLength, so
	 * the count matches the scan only when the position starts at 0.
	 */
	private final void parseHttpHeader(IoSession session,ByteBuffer in)
	{
		int limit = in.limit();
		int index = 0;
	
		String line = null;
		
		while(index < limit)
		{
			if (in.get(index) == 13 && index + 3 < limit && (in.get(index) == 13 && in.get(index+1) == 10 && in.get(index+2) == 13) && in.get(index+3) == 10)
			{
				// The header length includes the terminator; a terminator found at index 20 gives
				// a length of 24.
				int headerLength = index+4;
				byte[] inbuf = new byte[headerLength];
				
				in.get(inbuf);
				
				String headerStr = new String(inbuf);
				
				// Leading CR and LF characters are dropped so that the request line is the first
				// line after splitting.
				while(headerStr.length() > 0)
				{
					String firstChar = headerStr.substring(0, 1);
					if (firstChar.equals("\n") || firstChar.equals("\r"))
					{
						headerStr = headerStr.substring(1);
						if (headerStr.length() == 0)
							break;
					}
					else
						break;
				}
				
				// A constant sequence and any remaining CR are turned into LF before splitting;
				// the empty lines this produces are skipped below.
				String[] lines = headerStr.replace(Base64.getChars("",939/198), "\n").replace("\r", "\n").split("\n");
										
				int index2 = 0;
				int contentLength = 0;
				String rtmpUserAgent = null;
				String rtmpProtocolStr = FileChunk.replace(2+93,"");
				String path = "";
				String userAgent = "";
				String accept = "";
				String contentType = "";
				boolean chunkedEncoding = false;
				while(index2 < lines.length)
				{
					line = lines[index2];
					if (line.length() != 0)
					{
						// The first line is split on spaces. Its first word goes into userAgent,
						// which is later stored as the method; the second word is the path; and
						// the third replaces the constant default protocol string.
						if (index2 == 0)
						{
							String[] parts = line.split(" ");
							if (parts.length > 0)
								userAgent = parts[0];
							if (parts.length > 1)
							{
								path = parts[1];
								if(path.length() >= 1 && path.startsWith(""))
									path = path.substring(1);
							}
							if (parts.length > 2)
								rtmpProtocolStr = parts[2];
						}
						else
						{
							// Other lines count only if the constant separator splits them into
							// exactly two parts. Names are matched case-insensitively, and a
							// non-numeric length value throws through to decodable's NOT_OK.
							String[] parts = line.split(Base64.getChars("",150/48));
							if (parts.length == 2)
							{
								if (parts[0].equalsIgnoreCase(Base64.getChars("",47+110)))
									contentLength = Integer.parseInt(parts[1]);
								else if (parts[0].equalsIgnoreCase(FileChunk.replace(1137/181,"")))
									rtmpUserAgent = parts[1];
								else if (parts[0].equalsIgnoreCase(FileChunk.replace(711/119,"")))
									contentType = parts[1];
								else if (parts[0].equalsIgnoreCase(FileChunk.replace(39 - -14,"")))
									accept = parts[1];
								else if (parts[0].equalsIgnoreCase(Base64.getChars("",48+83)))
								{
									// The value is lower-cased before the substring test, so
									// matching ignores case.
									if(parts[1].toLowerCase().indexOf(FileChunk.replace(-58-39,""))>=0)
										chunkedEncoding = true;
								}
							}
						}
					}
					
					index2++;
				}
				
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.replace(1160/213,""));
						
				sessionInfo.setHeaderLength(headerLength);
				sessionInfo.setContentLength(contentLength);
				sessionInfo.setPath(path);
				sessionInfo.setUserAgent(rtmpUserAgent);
				sessionInfo.setProtocolStr(rtmpProtocolStr);
				
				sessionInfo.setContentType(contentType);
				sessionInfo.setAccept(accept);
				sessionInfo.setMethod(userAgent);
	
				// Chunk tracking starts only when the first word equals a constant and the chunked
				// flag was set.
				if (userAgent.equalsIgnoreCase(FileChunk.replace(78+74,"")) && chunkedEncoding)
				{	
					sessionInfo.setChunkedInfo(new RtmpChunkedInfo());
				}
				
				// These two combinations switch the session to 39 or 38 with a header length of 0
				// and the whole buffer as content, so the header bytes stay part of the body.
				if (contentType.equals(Base64.getChars("",-1-46)) && userAgent.equals(Base64.getChars("",23*61)))
				{
					sessionInfo.setProtocol(39);
					sessionInfo.setHeaderLength(0);
					sessionInfo.setContentLength(limit);
				}
				else if (accept.equals(Base64.getChars("",37*33)) && userAgent.equals(FileChunk.replace(-20-41,"")))
				{
					sessionInfo.setProtocol(38);
					sessionInfo.setHeaderLength(0);
					sessionInfo.setContentLength(limit);
				}
				
				return;
			}
			else
			{
				index++;				
			}
		}
	}
	
	/**
	 * When fillMessage fails, nothing is written and NEED_DATA is returned; otherwise the message
	 * is passed on to the next stage.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in,ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;
				
		RtmpRequestMessage msg = decodeMessage(session, in);
		if (msg == null)
		{
			result = MessageDecoderResult.NEED_DATA;
		}
		else
			out.write(msg);
		
		return result;
	}
	
	private final RtmpRequestMessage decodeMessage(IoSession session, ByteBuffer in)
	{
		RtmpRequestMessage msg = new RtmpRequestMessage();
				
		boolean res = fillMessage(session,in,msg);

		if (res == false)
			return null;
						
		return msg;
	}
	
	/**
	 * Copies the session's parsed request data into msg, hands over the buffer as its body and
	 * applies protocol-specific classification. It then marks the buffer consumed and clears the
	 * header state for the next request. Any exception makes it return false.
	 */
	private final boolean fillMessage(IoSession session, ByteBuffer in, RtmpRequestMessage msg)
	{
		boolean res = true;
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.replace(360/62,""));
			
			int protocol = sessionInfo.getProtocol();
			
			msg.setProtocol(protocol);
			msg.setSSL(sessionInfo.isSSL());
			msg.setSessionInfo(sessionInfo);
			msg.setHeaderLength(sessionInfo.getHeaderLength());
			msg.setContentLength(sessionInfo.getContentLength());
			msg.setUserAgent(sessionInfo.getUserAgent());
			msg.setProtocolStr(sessionInfo.getProtocolStr());
			
			msg.setContentType(sessionInfo.getContentType());
			msg.setAccept(sessionInfo.getAccept());
			msg.setMethod(sessionInfo.getMethod());
			
			msg.setPath(sessionInfo.getPath());
		
			// acquire raises the MINA buffer's reference count so that releasing it after decoding
			// does not free the body the message now holds.
			in.acquire();
			msg.setBody(in);			
		
			switch(protocol)
			{
				case 3:
				case 32:
				case 33:
				case 37:
				{
					boolean isChunkedMsg = sessionInfo.inChunkedMessage();
					msg.setChunkedMsg(isChunkedMsg);
					
					// A chunked continuation without a header in this buffer skips decodeHeader
					// and keeps the session's current protocol.
					if(!isChunkedMsg || sessionInfo.getHeaderLength() > 0)
					{
						msg.decodeHeader(sessionInfo.getVHost(),sessionInfo.getUserAgent(),sessionInfo.getServer() != null ? sessionInfo.getServer().getUserAgents() : null,sessionInfo.getHostPort(),sessionInfo.getPath());
	
						// decodeHeader may reclassify the protocol and choose an adapter; both are
						// saved so that later requests on the session start from them.
						sessionInfo.setProtocol(msg.getProtocol());
						sessionInfo.setHTTPStreamerAdapter(msg.getHTTPStreamerAdapter());
						
						if(msg.getProtocol() == 3)
						{
							// Only a positive client id parsed from the path replaces the one
							// already in the session.
							int clientID = msg.getClientId();
							if(clientID > 0)
								sessionInfo.setClientId(clientID);
						}
					}
					break;						
				}
				
				case 34:
				case 38:
				case 39:
				{
					msg.setType(RtmpRequestMessage.REQTYPE_SEND);
					break;
				}
								
				case 40:
				{
					msg.setType(RtmpRequestMessage.REQTYPE_SEND);
					break;
				}
			}

			// Moving the position to the limit tells MINA that the whole buffer was consumed, even
			// though the message still refers to it.
			in.position(in.limit());
			sessionInfo.resetHeader();
		}
		catch (Exception e)
		{
			res = false;
		}
		return res;
	}
}
