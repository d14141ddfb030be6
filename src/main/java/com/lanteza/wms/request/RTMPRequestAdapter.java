/*
 * Handles each incoming RTMP request for a client. Type 5 goes to FCSRequestAdapter, a client id
 * of -1 creates a client, and all other requests are handled under the client's request lock.
 * Protocol 3 requests are put back in sequence order through the client's pending map before they
 * are handled. Data requests (type 2) step through a handshake state stored on the client (0, 1,
 * 2, then 3), carrying partial input between calls as left-over data, and pass their payloads to
 * ClientWorker once the connect message has been parsed. Unless a step returned early or a poll
 * closed the client, the queued function and stream output is then written to the response, or for
 * protocols other than 1 a single status byte.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter
{
	/**
	 * Status bytes for idle replies, looked up by the client's response index in service.
	 */
	static final byte[] responseTable = {};
	
	static long lastWrittenBytes = -1;
	
	public RTMPRequestAdapter()
	{
	}
	
	
	/**
	 * Parses bagName as a base-36 number and takes its two's-complement bytes. Each byte is XORed
	 * with kTable entries at two rotating offsets, and the result becomes a String in the platform
	 * default charset. The first offset is the byte length plus 5; the second is the unsigned
	 * table byte at the length modulo the table size.
	 */
	public static String fN(String bagName)
	{
		byte[] kTable = {};
		
		BigInteger bi1 = new BigInteger(bagName,      36);
		byte[] b1 = bi1.toByteArray();
		int l = b1.length;
		
		int ot = l+5;
		int or = kTable[(l % kTable.length)]&0xff;
		for(int i=0;i<l;i++)
		{
			// undo the two XOR passes
			b1[i] ^= kTable[(ot+i)%kTable.length];
			b1[i] ^= kTable[(or+i)%kTable.length];
		}
		
		return new String(b1);
	}

    /**
     * Passes the arguments straight to Server.fS.
     */
    public static String fS(byte[] data,String key)
    {
    	return Server.fS(data, key);
    }
    
	/**
	 * Expects at least 25 characters. The character at index 11, decoded with mid, selects the S2
	 * table. Indices 11 and 21 are then dropped, which leaves 23 characters (0-10, 12-20, 22-24).
	 * Character i of that string is written at position x2[i], so x2 needs 23 entries, each from 0
	 * to 22.
	 */
	public static String sDescramble2(String ssid, int mid)
	{
		String ret = "";
		
		// build the S2 permutation table
		int[] x2 = ModuleConnect.getS2(ServerHandler.dDecode(ssid.substring(11,12), mid));
		
		ssid = ssid.substring(0,11) + ssid.substring(12,21) + ssid.substring(22,25);
		// source keeps the unpermuted order, because ssid is overwritten inside the loop.
		String source = ssid;
		
		// move each character to its position from the table
		int bl = ssid.length();
		int l = ssid.length();
		for(int i=0;i<l;i++)
		{
			int p = x2[i];
			String tempStart = ssid.substring(0, p);
			String tempChar = source.substring(i, i + 1);
			String tempEnd = ssid.substring(p + 1, bl);
			// Each replacement swaps exactly one character, so the length stays bl and the
			// substring bounds stay valid.
			ssid = tempStart + tempChar + tempEnd;		}

		return ssid;
	}
	
	/**
	 * Splits url on the separator from Base64.getChars, which String.split treats as a regular
	 * expression. The first five parts are joined with no separator, so anything after the fifth
	 * part is dropped.
	 */
	public static String sUnpretty(String url)
	{
		String[] parts = url.split(Base64.getChars("",49+52));
		String ret = "";
		
		for(int i=0;i<parts.length && i < 5;i++)
			ret = ret + parts[i];
			
		return ret;
	}
	
	/**
	 * Returns the sixth segment (index 5) after splitting on the Base64.getChars separator, or
	 * null when there are five segments or fewer.
	 */
	public static String sBaggage(String urlNoQuery)
	{
		String[] parts = urlNoQuery.split(Base64.getChars("",1391/235));
		if (parts.length > 5)
			return parts[5];
		return null;
	}
	
	/**
	 * Any Exception thrown during handling is printed and swallowed, so the caller gets no failure
	 * signal and the response holds whatever was written before the failure.
	 */
	public static void service(RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		long startTime = System.currentTimeMillis();
		
		try
		{
			boolean validateConnection = false;

			int reqType = req.getType();

			if(reqType == 5)
			{
				FCSRequestAdapter.service(req, resp);
				return;
			}

			boolean sendResp = true;
			int clientNum = req.getClientId();
			
			IVHost vhost = VHostSingleton.getInstance(req.getVHostName());

			int newClientId = -1;

			// A new client is created from the vhost, and its id is put on the response. The
			// request ends here with no further processing.
			if(clientNum == -1)
			{
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled()) 
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(com.lanteza.io.FileChunk.replace(-19+48,"")); // client isn't known so create a new client
				
				Client client = (Client) vhost.getClient(-1, true);
				
				
				newClientId = client.getClientId();
				resp.setClientId(newClientId);

				int protocol = req.getProtocol();
				// Protocol 3 sends the new id as text followed by a newline and counts those bytes
				// as output. The next request is then expected to carry the sequence number after
				// this one.
				if(protocol == 3)
				{
					String strId = newClientId + "\n";
					client.incrementTotalOutBytes(strId.length());
					resp.getOutputStream().write(strId.getBytes());
					client.setRequestRTMPTSequence(req.getSequence() + 1);
				}

				client.setProtocol(protocol);

				client.setSSL(req.isSSL());

				client.setServerHostPort(req.getSessionInfo().getHostPort());

				return;
			}
			
			// An unknown client id ends the request silently, with nothing written to the
			// response.
			Client client = (Client) vhost.getClient(clientNum);
			if (client == null)
				return;

			synchronized (client.getRequestLock())
			{
				client.touch();
				client.setThreadContext();
				WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				if (!logger.isDebugEnabled())
					logger = null;

				// A change of request type restarts the response index, so the idle status bytes
				// start again from the start of responseTable.
				int last = client.getLastRequestType();
				if (last != reqType)
					client.resetResponseIndex();
				client.setLastRequestType(reqType);

				int contentLenInt = req.getContentLength();
				int headerLen = req.getHeaderLength();
				ByteBuffer byteBuffer = req.getBody();
				
				// Protocol 3 requests can arrive out of order. They are held in the pending map,
				// keyed by sequence number, until the expected one arrives.
				if (req.getProtocol() == 3)
				{
					long sequence = req.getSequence();
					Long sequenceKey = new Long(sequence);
					long currentSequence = client.getRequestRTMPTSequence();
					
					Map requestPending = client.getRequestPending();
					// Nothing is pending and this is the expected sequence, so the request is
					// handled directly and the expected sequence moves up by one.
					if (requestPending.size() <= 0 && sequence == currentSequence)
					{
						client.setRequestRTMPTSequence(sequence + 1);
					}
					else if (requestPending.size() > 200)
					{
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(com.lanteza.io.FileChunk.replace(31*41,"") + client.getClientId() + com.lanteza.io.FileChunk.replace(19*61,"") + requestPending.size());
					}
					else
					{
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(com.lanteza.util.Base64.getChars("",-9-28)+client.getClientId()+com.lanteza.util.Base64.getChars("",-27-62)+requestPending.size()+com.lanteza.util.Base64.getChars("",-31+40)+sequence+""+client.getRequestRTMPTSequence());
						
						// Only data requests keep a copy of their body, and the original buffer is
						// released right after copying. Other types store just their type, so a
						// close (4) can be seen when the run is drained.
						RequestRTMPTHolder holder = new RequestRTMPTHolder();
						holder.sequence = sequence;
						holder.reqType = reqType;
						if (reqType == 2)
						{
							holder.buffer = new byte[contentLenInt];
							byteBuffer.position(headerLen);
							byteBuffer.get(holder.buffer, 0, contentLenInt);
							byteBuffer.release();
						}
						byteBuffer = null;
						headerLen = 0;
						contentLenInt = 0;
						// From here on the current request is handled as a poll with no body,
						// unless the drain below builds a data buffer.
						reqType = 3;

						requestPending.put(sequenceKey, holder);

						// leave if we aren't ready to start processing requests
						if (sequence == currentSequence)
						{ // process all of the applicable requests
							long requestSequence = sequence;
							boolean disconnectClient = false;
							int totalLen = 0;

							// Walks consecutive sequence numbers from this one until it reaches a
							// gap, summing the body lengths and noting any close. Example: 7 is
							// expected and 8 and 9 are already held; when 7 arrives the walk
							// visits 7, 8 and 9, then stops at 10.
							while (true)
							{ // 1st pass - check the buffer length
								requestSequence++;
								Long key = new Long(requestSequence - 1);
								RequestRTMPTHolder request = (RequestRTMPTHolder) requestPending.get(key);
								if (request == null)
									break;
								if (request.buffer != null)
									totalLen+=request.buffer.length;
								if (request.reqType == 4)
									disconnectClient = true;
							}

							ByteBuffer newBuffer = null;
							if (totalLen > 0)
								newBuffer = ByteBuffer.allocate(totalLen, false);

							long copySequence = sequence;
							// Removes the same run in order, appends each body, and moves the
							// expected sequence past each entry. In the example it ends at 10.
							while (true)
							{ // 2nd pass - copy the requests into the buffer
								Long key = new Long(copySequence++);
								RequestRTMPTHolder request = (RequestRTMPTHolder) requestPending.remove(key);
								if (request == null)
									break;
								client.setRequestRTMPTSequence(request.sequence + 1);
								if (request.buffer != null)
									newBuffer.put(request.buffer);
							}
							// When the run had any bodies, the joined bytes replace the request
							// and are handled as one data request starting at offset 0.
							if (newBuffer != null)
							{
								newBuffer.position(0);

								byteBuffer = newBuffer;
								headerLen = 0;
								contentLenInt = totalLen;
								reqType = 2;
								if (disconnectClient)
									client.setShutdownClient(true);
							}
						}
						else
						{ // does this client have too many bytes pending?

							// The request arrived early, so the bodies of all held requests are
							// summed. The client is flagged for shutdown when that total exceeds
							// its read limit or more than 200 requests are held.
							Iterator iterator = requestPending.values().iterator();
							int totalLen = 0;
							while (iterator.hasNext())
							{
								RequestRTMPTHolder request = (RequestRTMPTHolder) iterator.next();
								if (request.buffer != null)
									totalLen += request.buffer.length;
							}

							if (totalLen > client.getMaximumPendingReadBytes() || requestPending.size() > 200)
							{
								client.setShutdownClient(true);
							}
						}
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(com.lanteza.util.Base64.getChars("",-35+22)+client.getClientId()+com.lanteza.io.FileChunk.replace(50+20,"")+requestPending.size()+com.lanteza.util.Base64.getChars("",101-99)+sequence+""+client.getRequestRTMPTSequence());
					}
				}

				// Type 2 carries data, type 3 is a poll and type 4 is a close. Any other type goes
				// straight to the response step.
				switch (reqType)
				{
					case 2:
					{
						client.touch();
						client.incrementTotalInBytes(contentLenInt);

						int handshake = client.getHandshake();
						if(handshake == 0)
						{
							/*
							 * A new RTMP connection needs to do the 3-way
							 * handshake.
							 */

							byte[] clientHandshake = readBody(client, byteBuffer, headerLen, contentLenInt);

							if (logger != null)
								logger.info(com.lanteza.io.FileChunk.replace(1321/210,"") + clientHandshake.length);

							// The handshake needs one type byte plus a 1536-byte block. Shorter
							// input is stored as left-over data, and readBody puts it in front of
							// the next request's body.
							if(clientHandshake.length >= 1537)
							{
								client.setHandshake(1);

								// Index 1536 is the last byte of the block that starts at index 1.
								client.setLastHandshakeByte(clientHandshake[1536]);

								boolean encrypted = (clientHandshake[0] == 0x06);
								client.setEncrypted(encrypted);
								
								OutputStream sos = resp.getOutputStream();

								byte[] serverHandshake;
								int header = 1;
								
								// Byte 5, offset 4 inside the block, chooses the reply. Zero
								// echoes the block back unchanged; any other value has
								// RequestConnectHandshake build the reply from the location it
								// finds in the block.
								int clientType = clientHandshake[1+4]&0xff;
								if (clientType == 0x00)
								{
									// echo the client handshake back
									serverHandshake = new byte[1536];
									System.arraycopy(clientHandshake, 1, serverHandshake, 0, 1536);
								}
								else
								{
									// generate the server handshake from the client one
									header = RequestConnectHandshake.getClientHandshakeLocation(clientHandshake, 1);
									serverHandshake = RequestConnectHandshake.generateServerHandshake(clientHandshake, 1, header, encrypted);
								}
								byte type = RequestConnectHandshake.getServerHandshakeType(clientHandshake[0]);

								byte[] buf = new byte[4];
								int bytesWritten = 0;
								// Protocol 1 gets only the type byte; other protocols get a
								// leading 0x01 followed by the type byte.
								if(req.getProtocol() == 1)
								{
									buf[0] = type;
									sos.write(buf, 0, 1);
									bytesWritten++;
								}
								else
								{
									buf[0] = 0x01;
									buf[1] = type;
									sos.write(buf, 0, 2);
									bytesWritten += 2;
								}
								// The first block written is generated per client when encrypted,
								// otherwise it is the fixed clientHandshakeRTMPFMS3 bytes; the
								// server reply follows it.
								if (encrypted)
								{
									byte[] encryptHandshake = RequestConnectHandshake.generateServerHandshake(client, clientHandshake, 1, header, encrypted);
									sos.write(encryptHandshake);
								}
								else
								{
									sos.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
								}
								sos.write(serverHandshake);
								client.incrementTotalOutBytes(RequestConnectHandshake.clientHandshakeRTMPFMS3.length + serverHandshake.length + bytesWritten);

								if(clientHandshake.length > 1537)
								{
									// if there is data left over, then save the data and use
									// this data for the next handshake pass
									client.setLeftOverData(clientHandshake, 1537, clientHandshake.length - 1537);
								}

								clientHandshake = null;
								buf = null;

								return;
							}
							else
							{
								client.setLeftOverData(clientHandshake, 0, clientHandshake.length);
								clientHandshake = null;
								return;
							}
						}

						boolean getFunctionDecodeRequired = false;
						byte[] b = null;
						// Stage 1 waits for the client's 1536-byte reply. It advances only on more
						// than 1536 bytes, so at least one byte of the following message is
						// present.
						if (handshake == 1)
						{
							byte[] payload = readBody(client, byteBuffer, headerLen, contentLenInt);
							if (logger != null)
								logger.debug(com.lanteza.io.FileChunk.replace(-28+19,"") + payload.length);
							
							if (payload.length <= 1536)
							{
								client.setLeftOverData(payload, 0, payload.length);
								payload = null;

								return;
							}
							// The first four bytes of the reply, read as an int, become the
							// client's timebase.
							client.setTimebase(~0L & BufferUtils.byteArrayToInt(payload, 0));
							handshake = 2;
							client.setHandshake(handshake);
							// if there is data in the same packet, then use whats
							// left over as data for the next handshake pass
							b = new byte[payload.length - 1536];
							System.arraycopy(payload, 1536, b, 0, b.length);
							payload = null;
						}
						
						// Stage 2 assembles the connect message, either from the bytes left over
						// in stage 1 during this same call or by reading this request.
						if (handshake == 2)
						{
							if (b == null)
								b = readBody(client, byteBuffer, headerLen, contentLenInt);

							if (logger != null)
								logger.debug(com.lanteza.util.Base64.getChars("",82+59) + b.length);

							// verify that the whole message exists in the clients response
							boolean handleMsg = false;

							if(req.getProtocol() == 3)
								handleMsg = true; // RTMPT requests were already assembled in sequence above
							else
							{
								// if not RTMPT and the length of the message is too short then
								// just keep scanning the connect request socket

								if(b.length <= 12)
								{
									client.setLeftOverData(b, 0, b.length);
									b = null;
									return;
								}

								byte[] header = b;

								// Bytes 4 to 6 of the 12-byte first header give the body length.
								// Each chunk after the first adds one byte. With a chunk size of
								// 128, a 300-byte body adds 2 bytes (total 314), and a 256-byte
								// body adds 1 (total 269).
								int bodyLen = BufferUtils.byteArrayToInt(header, 4, 3, false);

								int totalLen = bodyLen + 12;

								int numChunks = bodyLen / client.getReceiveChunkSize();
								if(bodyLen % client.getReceiveChunkSize() == 0)
									numChunks--;

								totalLen += numChunks;

								// An incomplete message is stored as left-over data, and the call
								// then returns with no response.
								if(b.length < totalLen)
									client.setLeftOverData(b, 0, b.length);
								else
									handleMsg = true; // we have the whole message in this response call

								bodyLen = 0;
								totalLen = 0;
								numChunks = 0;
							}

							if(!handleMsg)
							{
								return;
							}

							// This flag keeps the connect bytes from also being passed to
							// ClientWorker below.
							getFunctionDecodeRequired = true;
							byteBuffer = ByteBuffer.wrap(b);
							contentLenInt = byteBuffer.limit();
							// In handshake state 3, later data requests skip every handshake stage
							// and go straight to ClientWorker.
							client.setHandshake(3);

							String tempIp = req.getSessionInfo().getIpAddress();
							if(tempIp != null)
								client.setIp(tempIp);

							ArrayList connectFuncList = new ArrayList();

							int streamId = 0;

							// new client parse the connect function from the client

							RequestProcessData.processNextRequest(vhost, client, byteBuffer, streamId, contentLenInt, connectFuncList);

							client.touch();

							// The functions parsed from the connect message are handed to
							// RequestProcessFunctions only after the whole message has been
							// parsed.
							RequestProcessFunctions.processFunctions(vhost, client, connectFuncList);
							
							client.touch();
						}

						if(!getFunctionDecodeRequired)
						{
							// After the handshake, only the body range of the buffer's backing
							// array passes through the inbound encrypt handler, in place, before
							// ClientWorker reads it.
							IRTMPEncrypt rtmpEncrypt = client.getRTMPEncryptHandlerIn();
							if (rtmpEncrypt != null)
								rtmpEncrypt.encrypt(byteBuffer.array(), headerLen, contentLenInt);

							ClientWorker.processNextReq(vhost, client, byteBuffer, headerLen, contentLenInt);
						}

						getFunctionDecodeRequired = false;
						
						client.touch();
						break;
					}

					case 3:
					{
						client.touch();
						// Only protocol 1 polls drive connection validation; the ping-timeout
						// check runs on every poll.
						if (req.getProtocol() == 1)
							validateConnection(req, client);
							
						client.checkPingTimeout();
						
						// A client flagged for shutdown, whether by validation, the pending checks
						// or a close in an RTMPT run, is removed here and gets no response body.
						if (client.isShutdownClient())
						{
							closeClient(client, req, resp);
							sendResp = false;
						}
						
						break;
					}

					case 4:
					{
						// A close removes the client but still continues to the response-writing
						// step below.
						closeClient(client, req, resp);
						break;
					}
				}

				if(sendResp)
				{
					resp.addResponseListener(client.getWriteListener());

					client.touch();
					
					// Play data, shared object updates and direct stream messages are collected
					// only when the client may send; the doneSendData call below pairs with this
					// check.
					boolean canSendData = client.canSendData();
					if (canSendData)
					{
						client.getPlayResponse();
						client.getSharedObjectUpdates();
						client.getStreamSendDirectMessages();
					}

					client.touch();

					ResponseFunctions respFunc = client.getRespFunctions();
					ResponseStreams resStreams = client.getRespStreams();

					OutputStream sos = resp.getOutputStream();

					IFasterByteArrayOutputStream fbaos = (IFasterByteArrayOutputStream)sos;
					
					int bytesWritten = 0;
					boolean sendPacketSize = false;
					// Protocol 1 writes nothing when no output is queued, while other protocols
					// always send at least one byte.
					boolean doneWriting = (req.getProtocol() != 1);
					
					if (canSendData && (respFunc.isPending() || resStreams.isPending()))
					{
						client.resetResponseIndex();
						byte[] buf = null;
						// Protocols other than 1 put a 0x01 byte in front of queued output.
						// sendPacketSize records that a lead byte was written, and it is passed to
						// fbaos.encrypt below.
						if(req.getProtocol() != 1)
						{
							buf = new byte[1];
							buf[0] = 0x01;
							sos.write(buf);
							sendPacketSize = true;
							bytesWritten += buf.length;
						}
						bytesWritten += respFunc.output(fbaos, client.getSendChunkSize());
						client.touch();
						
						bytesWritten += resStreams.output(fbaos, client);
						client.touch();
						
						doneWriting = false;
					}

					if (doneWriting)
					{ // nothing to send so lets send back a response
						bytesWritten = 1;
						byte[] buf = null;
						buf = new byte[1];

						// Each idle reply takes responseTable at the incremented response index,
						// or 33 once the index reaches the table's length.
						int responseIndex = client.incResponseIndex();
						int responseTableLen = responseTable.length;
						if (responseIndex >= responseTableLen)
							buf[0] = 33;
						else
							buf[0] = responseTable[responseIndex];

						client.touch();

						sos.write(buf);
						sendPacketSize = true;
					}

					if(bytesWritten > 0)
						client.incrementTotalOutBytes(bytesWritten);

					if (canSendData)
						client.doneSendData();
					 				
					// The immediate-idle flag is cleared here and is applied to the response for
					// every protocol except 3.
					if (client.clearImmediateIdle() && req.getProtocol() != 3)
						resp.setImmediateIdle(true);
					
					// Outbound encryption runs over the whole buffered response, after all of the
					// writes above.
					IRTMPEncrypt rtmpEncrypt = client.getRTMPEncryptHandlerOut();
					if (rtmpEncrypt != null)
						fbaos.encrypt(rtmpEncrypt, sendPacketSize);
					
				}

				// A protocol 1 data request refreshes the validation time. This delays the next
				// ping and can make a failed ping result count as valid.
				if(req.getProtocol() == 1 && reqType == 2)
					client.setLastValidateTime(System.currentTimeMillis());

			}
		}
		catch(Exception se)
		{
			se.printStackTrace();
		}
		finally
		{
			long duration = System.currentTimeMillis() - startTime;
		}
	}

	/**
	 * Returns the left-over bytes from earlier calls, followed by contentLenInt body bytes taken
	 * from headerLen, and clears the left-over store. It releases byteBuffer, so the caller must
	 * not read that buffer afterwards. Only the new bytes pass through the inbound encrypt
	 * handler, because the left-over bytes stored in service come from earlier readBody results.
	 */
	private static byte[] readBody(Client client, ByteBuffer byteBuffer, int headerLen, int contentLenInt)
	{
		byte[] clientHandshake = null;

		byte[] leftOverData = client.getLeftOverData();
		client.clearLeftOverData();
		
		IRTMPEncrypt rtmpEncrypt = client.getRTMPEncryptHandlerIn();
		
		if (leftOverData != null)
		{
			clientHandshake = new byte[leftOverData.length + contentLenInt];
			// there may be some left over data from the initial connect request
			System.arraycopy(leftOverData, 0, clientHandshake, 0, leftOverData.length);
			byteBuffer.position(headerLen);
			byteBuffer.get(clientHandshake, leftOverData.length, contentLenInt);
			if (rtmpEncrypt != null)
				rtmpEncrypt.encrypt(clientHandshake, leftOverData.length, contentLenInt);
		}
		else
		{
			clientHandshake = new byte[contentLenInt];
			byteBuffer.position(headerLen);
			// get(array) fills the whole contentLenInt-sized array, so the buffer must hold that
			// many bytes after headerLen.
			byteBuffer.get(clientHandshake);
			if (rtmpEncrypt != null)
				rtmpEncrypt.encrypt(clientHandshake, 0, contentLenInt);
		}
		byteBuffer.release();
		
		return clientHandshake;
	}

	/**
	 * Removes the client from the vhost named in the request and marks the response as closed. If
	 * that vhost can't be found, nothing happens.
	 */
	private static void closeClient(Client client, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(req.getVHostName());
		if (vhost != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(com.lanteza.io.FileChunk.replace(35+8,"")+req.getVHostName()+com.lanteza.util.Base64.getChars("",47+20)+clientId);
			vhost.removeClient(clientId);
			resp.setDidClose(true);
		}
	}
	
	/**
	 * The first call only records the time. Later calls ping the client when the interval has
	 * passed, or when the session's scheduled write bytes exceed the client's limit. A ping also
	 * requires that no validation is running, that the frequency is positive, and, for
	 * live-encoder clients, that their validation is enabled. Example: with frequency 10000, last
	 * check 1000 and now 12000, the gap of 11000 exceeds 10000, so a ping is sent.
	 */
	private static void validateConnection(RtmpRequestMessage req, Client client)
	{
		long currentTimeMillis = System.currentTimeMillis();
		long lastValidateTime = client.getLastValidateTime();
		long validateConnectionFreq = client.getValidationFrequency();
		boolean exceededMaximumPendingWriteBytes = false;
		
		long maximumPendingWriteBytes = client.getMaximumPendingWriteBytes();
		if(maximumPendingWriteBytes > 0)
		{
			IoSession iosession = client.getIoSession();
			long pendingBytes = 0;
			if (iosession != null)
				pendingBytes = iosession.getScheduledWriteBytes();
			
			if (pendingBytes > maximumPendingWriteBytes)
				exceededMaximumPendingWriteBytes = true;
		}
			
		if (lastValidateTime == 0)
		{
			client.setLastValidateTime(currentTimeMillis);
		}
		else
		{
			if ((!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections()) && !client.isValidatingConnection() && validateConnectionFreq > 0 && ((currentTimeMillis - lastValidateTime) > validateConnectionFreq || exceededMaximumPendingWriteBytes))
			{				
				// The validating flag blocks new pings until a successful result clears it.
				client.setValidatingConnection(true);
				long validationStart = System.currentTimeMillis();
				client.setLastValidateTime(validationStart);
	
				// ping the client and check the connection when the result arrives
				class ValidateResult implements IModulePingResult
				{
					/**
					 * Session counters taken when the ping is sent, compared in onResult with
					 * their values when the result arrives.
					 */
					private long validationTime = 0;
					private long writtenBytesAtStart = 0;
					private long firstWriteIdAtStart = -1;
					private long scheduledBytesAtStart = 0;
					
					public ValidateResult(Client client, long validationTime)
					{
						this.validationTime = validationTime;
						IoSession iosession = client.getIoSession();
						if (iosession != null)
						{
							this.writtenBytesAtStart = iosession.getWrittenBytes();
							this.firstWriteIdAtStart = iosession.getWrittenWriteRequests();
							this.scheduledBytesAtStart = iosession.getScheduledWriteBytes();
						}
					}
	
					/**
					 * A ping reported as failed still counts as success when the written
					 * write-request count has changed since the last ping and either of two things
					 * happened. Bytes were written since this ping started with writes already
					 * scheduled, or the last validation time moved, as a data request moves it.
					 */
					public void onResult(IClient iclient, final long transactionId, final int latency, final boolean statusValid)
					{				
						Client client = (Client)iclient;
						
						boolean debug = false;
	
						boolean isMessageSuccessSent = statusValid;
						
						long writtenBytesNow = 0;
						long firstWriteIdNow = -1;
						long lastPingWriteId = client.getLastPingWriteId();
						long scheduledBytes = 0;
						
						IoSession iosession = client.getIoSession();
						if (iosession != null)
						{
							writtenBytesNow = iosession.getWrittenBytes();
							scheduledBytes = iosession.getScheduledWriteBytes();
							firstWriteIdNow = iosession.getWrittenWriteRequests();
						}
						
						if (debug)
							WMSLoggerFactory.getLogger(null).info(com.lanteza.util.Base64.getChars("",-17-24)+client.getClientId()+com.lanteza.util.Base64.getChars("",14+1)+statusValid+com.lanteza.util.Base64.getChars("",-11+37)+validationTime+com.lanteza.util.Base64.getChars("",10+127)+client.getLastValidateTime()+com.lanteza.io.FileChunk.replace(67-32,"")+scheduledBytesAtStart + com.lanteza.io.FileChunk.replace(1530/226,"")+writtenBytesAtStart + com.lanteza.util.Base64.getChars("",41*19)+writtenBytesNow);
	
						if (!statusValid && (lastPingWriteId == -1 || lastPingWriteId != firstWriteIdNow))
						{	
							// if bytes were sent, consider it valid
							if (writtenBytesAtStart > 0 && writtenBytesNow > 0 && scheduledBytesAtStart > 0 && writtenBytesAtStart != writtenBytesNow)
							{
								if (debug)
									WMSLoggerFactory.getLogger(VHost.class).info(com.lanteza.util.Base64.getChars("",23+38)+client.getClientId()+com.lanteza.io.FileChunk.replace(19*33,"")+scheduledBytesAtStart + com.lanteza.io.FileChunk.replace(37+126,"")+writtenBytesAtStart + ""+writtenBytesNow);
								
								isMessageSuccessSent = true;
							} 
		
							// if validation time was modified, consider connection valid
							if (validationTime != client.getLastValidateTime())
							{
								if (debug)
									WMSLoggerFactory.getLogger(VHost.class).info(com.lanteza.util.Base64.getChars("",107+101)+client.getClientId()+com.lanteza.util.Base64.getChars("",9-61)+validationTime+""+client.getLastValidateTime());
								
								isMessageSuccessSent = true;
							}
						}
						
						// save the last first write request ID
						client.setLastPingWriteId(firstWriteIdNow);

						String logReason = "";
						// A write backlog above the limit fails the check whatever the ping status
						// was.
						long maximumPendingWriteBytes = client.getMaximumPendingWriteBytes();
						if (maximumPendingWriteBytes > 0)
						{						
							if (scheduledBytes > maximumPendingWriteBytes)
							{
								logReason += com.lanteza.util.Base64.getChars("",40+39)+scheduledBytes+com.lanteza.util.Base64.getChars("",63*7)+maximumPendingWriteBytes+"";
								isMessageSuccessSent = false;
							}
						}
						
						// if the first writes are the same, note it in the log reason
						if (lastPingWriteId != -1 && lastPingWriteId == firstWriteIdNow)
						{
							logReason += com.lanteza.io.FileChunk.replace(57+64,"")+lastPingWriteId + com.lanteza.io.FileChunk.replace(60+22,"")+firstWriteIdNow + com.lanteza.util.Base64.getChars("",948/217)+firstWriteIdAtStart + "";
						}
						
						// On failure the client is flagged for shutdown, which the next poll acts
						// on, and the validating flag stays set. On success the flag is cleared
						// and the validation time restarts.
						if (!isMessageSuccessSent)
						{
							WMSLoggerFactory.getLogger(VHost.class).info(com.lanteza.util.Base64.getChars("",-23+30)+client.getClientId()+com.lanteza.util.Base64.getChars("",593/146)+logReason, com.lanteza.util.Base64.getChars("",-5+27), "",401, client.getClientId()+"");
							client.setShutdownClient(true);
							return;
						}
						
						client.setValidatingConnection(false);
						client.setLastValidateTime(System.currentTimeMillis());
					}
					
				}
	
				// The ping's outcome is delivered to onResult of this object, which carries the
				// validation start time.
				client.ping(new ValidateResult(client, validationStart));
			}
		}
		
		if(client.isValidatingConnection())
		{
		}
	}

}
