/*
 * Static helpers for pushing a server stream out over RTP and for reading RTP session
 * descriptions. startRTPPull creates a session in the virtual host's RTP context, describes and
 * sets up its tracks, plays them and registers an idle handler. stopRTPPull later unregisters that
 * handler and shuts the session down. updateSDPDestination rewrites description text for an
 * RTPDestination, and decodeStreamInfo parses description text into an RTPStream with its tracks.
 * The remaining helpers read de-packetizer definitions from an XML file into the RTP context and
 * build codec-config payloads; the class keeps no state of its own, so all shared state lives in
 * the context, session and stream objects passed in.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Only static methods and no fields, so every call works solely on the objects it is given.
 */
public class RTPUtils
{	
	
	/**
	 * Returns serverSDP unchanged when it is null or when any step throws, because destSDP is
	 * replaced only after the whole loop finishes. Otherwise it drops one kind of line, rewrites
	 * the port on each media line and inserts a freshly built connection line right after it.
	 */
	public static String updateSDPDestination(RTPDestination rtpDestination, String serverSDP)
	{
		String destSDP = serverSDP;
		try
		{ 
			if (serverSDP != null)
			{
				// get server SDP
				String[] serverSDPLines = serverSDP.split(FileChunk.replace(13 - 2, ""));
								
				// update SDP dest
				StringBuffer sbSDPDest = new StringBuffer();
				String connectionLine = null;
				// A single-stream destination uses its stream port for every non-audio media line;
				// otherwise the video port is used. Audio media lines always get the audio port.
				int port = rtpDestination.isStream()?rtpDestination.getStreamPort():rtpDestination.getVideoPort();
				int port2 = rtpDestination.getAudioPort(); 
				boolean isMulticast = rtpDestination.isMulticast();
				int lineCnt, lineLen;
				String lineTmp;
				for(lineCnt=0;lineCnt<serverSDPLines.length;lineCnt++)
				{
					lineTmp = serverSDPLines[lineCnt].trim();
					lineLen = lineTmp.length();
					
					// Trimmed blank lines are skipped, so the output never carries empty lines
					// from the input.
					if (lineLen <= 0)
						continue;

					boolean addLine = true;
					
					// Lines with this prefix are dropped rather than copied, since a connection
					// line is regenerated after each media line instead.
					if (lineTmp.startsWith(FileChunk.replace(13 + 65, "")))
					{
						addLine = false;
					}
					else if (lineTmp.startsWith(FileChunk.replace(61 * 39, "")))
					{
						boolean isAudio = lineTmp.startsWith(Base64.getChars("", 38 - 10));
						int luseport = isAudio?port2:port;
						// Only the first occurrence of the marker is used, and nothing is
						// rewritten when it is absent.
						int mi = lineTmp.indexOf(FileChunk.replace(-28 - -52, ""));
						if (mi>=0)
						{
							// Three characters starting at the match are replaced by the port
							// between spaces; with mi 7 and port 5000, characters 7 to 9 become "
							// 5000 ".
							lineTmp = lineTmp.substring(0,mi)+" "+luseport+" "+lineTmp.substring(mi+3);
						}
						
						String connectionType = rtpDestination.getHostType();
						String connectionIP = isAudio?rtpDestination.getAudioHost():rtpDestination.getVideoHost();
						// The prefix differs for audio and other media, and the address comes from
						// the matching audio or video host. For multicast the TTL is appended
						// directly after the address with no separator.
						connectionLine = (isAudio ? FileChunk.replace(494 / 104, "") : FileChunk.replace(99 + 95, ""))+connectionType+" "+connectionIP+(isMulticast ? (""+rtpDestination.getTTL()) : "");
					}
					
					if (addLine)
					{
						sbSDPDest.append(lineTmp+FileChunk.replace(41 * 31, ""));
						// The pending connection line is written right after the media line it was
						// built for, then cleared so it appears only once.
						if (connectionLine != null)
						{
							sbSDPDest.append(connectionLine+Base64.getChars("", 87 + 28));
							connectionLine = null;
						}
					}
				}
				destSDP = sbSDPDest.toString();
			}
		} 
		catch (Exception e)
		{
			// The failure is only logged; the caller still gets the unmodified input back.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.replace(30 + 118, "")+e.toString());
		}

		return destSDP;
	}

	/**
	 * Returns a two-element array of start and end values in that order. -1 means the value was
	 * absent, could not be parsed or the header was null or had the wrong prefix.
	 */
	public static double[] decodeRangeHeader(String rangeHeader) 
	{
		double[] rangeTime = new double[2];
		rangeTime[0] = -1;
		rangeTime[1] = -1;
		if (rangeHeader != null)
		{
			if (rangeHeader.startsWith(FileChunk.replace(926 / 153, "")))
			{
				// The first four characters are skipped as the header's unit prefix before the
				// start and end text is split.
				String range = rangeHeader.substring(4).trim();
				int separatorIndex = range.indexOf("");

				String strStartTime = range;
				String strEndTime = null;
				if (separatorIndex >= 0)
				{
					strEndTime = range.substring(separatorIndex + 1).trim();
					strStartTime = range.substring(0, separatorIndex).trim();
					// An empty end part is treated the same as no end part, leaving rangeTime[1]
					// at -1.
					if (strEndTime.length() <= 0)
						strEndTime = null;
				}

				// When the start text begins with this prefix, neither value is parsed and both
				// stay -1.
				if (!strStartTime.startsWith(Base64.getChars("", 35 + 112)))
				{
					try
					{
						// A parse failure is swallowed, so that value simply remains -1.
						rangeTime[0] = Double.parseDouble(strStartTime);
					} catch (Exception ex)
					{
					}
					if (strEndTime != null)
					{
						try
						{
							rangeTime[1] = Double.parseDouble(strEndTime);
						} catch (Exception ex)
						{
						}
					}
				}
			} else
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.replace(16 + 15, "")+rangeHeader);
		}

		return rangeTime;
	}
	
	/**
	 * Undoes startRTPPull. The idle handler is unregistered from the virtual host's idle workers
	 * before the session is shut down, so the workers stop calling a handler whose session is
	 * gone. Nothing happens when the wrapped session or its application instance is null, and any
	 * exception is logged and printed rather than thrown.
	 */
	public static void stopRTPPull(RTPPushPublishSession session)
	{
		try
		{
			RTPSession rtpSession = session.getRTPSession();
			if(rtpSession != null)
			{
				IApplicationInstance appInstance = rtpSession.getAppInstance();
				if(appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();
		        	
					RTPIdleHandler idleHandler = rtpSession.getIdleHandler();
					if(idleHandler != null)
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);

					// The status object is created only for the shutdown call and is not read
					// afterwards.
					RTPRequestStatus rtpReqStatus = new RTPRequestStatus();
					if(rtpSession != null)
						rtpSession.shutdown(rtpReqStatus);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.replace(267 / 81, "")+e.toString());
			e.printStackTrace();
		}		
	}

	/**
	 * Single-port variant: videoDstPort is passed as -1, which matters only when isStream is
	 * false.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String dstStreamName, boolean isStream, String hostIP, int streamOrAudioDstPort, boolean isRTPWrapped)
	{
		return startRTPPull(appInstance, dstStreamName, isStream, hostIP, streamOrAudioDstPort, -1, isRTPWrapped);
	}
	
	/**
	 * Same as the overload above but with RTP wrapping always on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String dstStreamName, boolean isStream, String hostIP, int streamOrAudioDstPort)
	{
		return startRTPPull(appInstance, dstStreamName, isStream, hostIP, streamOrAudioDstPort, -1, true);
	}

	/**
	 * Separate audio and video ports, with RTP wrapping always on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String dstStreamName, boolean isStream, String hostIP, int streamOrAudioDstPort, int videoDstPort)
	{
		return startRTPPull(appInstance, dstStreamName, isStream, hostIP, streamOrAudioDstPort, videoDstPort, true);
	}

	/**
	 * Packs the arguments into an RTPDestination. When isStream is true, streamOrAudioDstPort
	 * becomes the single stream port and videoDstPort is ignored; otherwise it becomes the audio
	 * port and videoDstPort the video port.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String dstStreamName, boolean isStream, String hostIP, int streamOrAudioDstPort, int videoDstPort, boolean isRTPWrapped)
	{
		RTPDestination rtpDestination = new RTPDestination();
		rtpDestination.setHost(hostIP);
		if(isStream)
			rtpDestination.setStreamPort(streamOrAudioDstPort);
		else
		{
			rtpDestination.setAudioPort(streamOrAudioDstPort);
			rtpDestination.setVideoPort(videoDstPort);
		}
			
		rtpDestination.setRTPWrapped(isRTPWrapped);
			
		return startRTPPull(appInstance, dstStreamName, rtpDestination);
	}
		
	/**
	 * The session is created and added to the context's session list before describe and setup
	 * run. If a later step throws, the session stays registered and is still returned, possibly
	 * with a null SDP. The result is null only when the exception happens before the RTPSession
	 * exists.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String dstStreamName, RTPDestination rtpDestination)
	{
		RTPPushPublishSession session = null;
			
		int streamDstPort = rtpDestination.getStreamPort();
		int audioDstPort = rtpDestination.getAudioPort();
		int videoDstPort = rtpDestination.getVideoPort();
		String host = rtpDestination.getHost();
		String audioDstAddr = rtpDestination.getAudioHost();
		String videoDstAddr = rtpDestination.getVideoHost();
		// The 1 or -1 is handed to describe to pick single-stream versus separate-track output.
		int streamOrVideo = rtpDestination.isStream()?1:-1;
		boolean isRTPWrapped = rtpDestination.isRTPWrapped();
		boolean isMulticast = rtpDestination.isMulticast();
		int multicastTTL = rtpDestination.getTTL();

		// Host falls back to the video address, then to the audio address. Each missing per-media
		// address then falls back to that host, so a destination with only a host set uses it for
		// both media.
		if(host == null)
			host = videoDstAddr;
		if(host == null)
			host = audioDstAddr;
			
		if(audioDstAddr == null)
			audioDstAddr = host;
		if(videoDstAddr == null)
			videoDstAddr = host;
			
		RTPSession rtpSession = null;
		String describeResponse = null;
			
		try
		{ 
			IVHost vhost = appInstance.getVHost();
			RTPContext rtpContext = vhost.getRTPContext();
				
			RTPSessions rtpSessions = rtpContext.getSessions();
			String id = rtpSessions.getNextSessionId();
				
			rtpSession = new RTPSession(id);

			rtpSessions.addSession(rtpSession);
			
			// The stream's full name joins application name, instance name and destination stream
			// name.
			String streamFullName = appInstance.getApplication().getName()+""+appInstance.getName()+""+dstStreamName;
			RTPStream rtpStream = new RTPStream(rtpContext, streamFullName);
			rtpStream.setRTSP(true);
			rtpStream.setMode(1);
			rtpStream.setOutHost(host);
				
			rtpSession.addRTSPStream(rtpStream);
			rtpSession.setAppInstance(appInstance);

			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());

			// Splits the requested name into base name and extension, with a default extension
			// supplied to the helper.
			String[] streamAndExt = ModuleUtils.decodeStreamExtension(dstStreamName, Base64.getChars("", 41 * 11));
			String streamName = streamAndExt[0];
			String extension = streamAndExt[1];

			rtpStream.setStreamName(streamName);
			rtpStream.setStreamNameLogging(streamName);
			rtpStream.setStreamExt(extension);
				
			// SSRC checking is off while checking of the peer IP address is on.
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);
			
			rtpSessions.notifySessionCreate(appInstance, rtpSession);
			
			RTPRequestStatus rtpReqStatus = new RTPRequestStatus();

			rtpSession.setDescribe(true);
			// The describe response is kept and later stored as the session's SDP data.
			describeResponse = rtpStream.describe(rtpSession, streamOrVideo, rtpReqStatus);
				
			// The stream is created only if describe did not find one, and it is then checked
			// again. Track setup, play and idle registration all happen only when a stream exists
			// after this step.
			if (!rtpStream.streamExists())
				rtpStream.createStream(rtpReqStatus);
				 
			if (rtpStream.streamExists())
			{
				RTPTrack streamTrack = rtpStream.getStreamTrack();
					
				// The track URL prefix depends on whether the stream has a single stream track,
				// and a second part depends on multicast. Port numbers are appended when each
				// track is set up.
				String trackURL = (streamTrack != null ? FileChunk.replace(20 - 17, "") : Base64.getChars("", -6 - -16));
					
				trackURL += (isMulticast ? Base64.getChars("", 19 * 49) : FileChunk.replace(197 / 61, ""));

				if (streamTrack != null) // mpegts
				{
					// RTCP uses the port right after the RTP port; with streamDstPort 10000 the
					// setup string ends with 10000 and then 10001.
					streamTrack.setup(rtpReqStatus, trackURL+FileChunk.replace(85 + 10, "")+streamDstPort+""+(streamDstPort+1));
					streamTrack.setRTPWrapped(isRTPWrapped);
					if(isMulticast)
					{
						// Multicast single-stream output goes to the main host, with the same TTL
						// used for RTP and RTCP.
						streamTrack.setOutHost(host);
						streamTrack.setRTPTTL(multicastTTL);
						streamTrack.setRTCPTTL(multicastTTL);
					}
				}
				else // rtp
				{
					// Without a single stream track, video and audio are set up separately, each
					// with its own address, its port and port+1. A track that is missing is
					// skipped.
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if (videoTrack != null)
					{
						videoTrack.setup(rtpReqStatus, trackURL+FileChunk.replace(1448 / 249, "")+videoDstPort+""+(videoDstPort+1));
						videoTrack.setRTPWrapped(isRTPWrapped);
						if(isMulticast)
						{
							videoTrack.setOutHost(videoDstAddr);
							videoTrack.setRTPTTL(multicastTTL);
							videoTrack.setRTCPTTL(multicastTTL);
						}
					}
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						audioTrack.setup(rtpReqStatus, trackURL+Base64.getChars("", -58 - 37)+audioDstPort+""+(audioDstPort+1));
						audioTrack.setRTPWrapped(isRTPWrapped);
						if(isMulticast)
						{
							audioTrack.setOutHost(audioDstAddr);
							audioTrack.setRTPTTL(multicastTTL);
							audioTrack.setRTCPTTL(multicastTTL);
						}
					}
				}
					
				// play all the tracks
				for(String trackName : rtpStream.getTrackNames())
				{
					rtpStream.getTrack(trackName).play(rtpReqStatus, false);
				}
					
				rtpStream.play(rtpReqStatus);
					
				rtpStream.getMetadataPacket();
					
				// The handler is stored on the session so that stopRTPPull can find and unregister
				// it.
				RTPIdleHandler idleHandler = new RTPIdleHandler(rtpSession);
				rtpSession.setIdleHandler(idleHandler);
				vhost.getIdleWorkers().registerIdleClient(idleHandler);
			}
				
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.replace(19 - 46, "")+e.toString());
			e.printStackTrace();
		}
			
		// The wrapper is built whenever a session object exists, even after a failure partway
		// through.
		if(rtpSession != null)
		{
			session = new RTPPushPublishSession();
			session.setRTPSession(rtpSession);
			session.setSDPData(describeResponse);
		}
		
		return session;
	}
	
	
	/**
	 * Writes one packet made of a small header followed by data. For audio the header is two bytes
	 * with dataType in the high nibble and 0xf in the low one, so dataType 10 gives 0xAF then 0.
	 * For video it is five bytes starting with 0x10 OR dataType, so 7 gives 0x17, then four zeros.
	 */
	public static void writeCodecConfig(RTPTrack streamTrack,int dataType, long ts, byte[] data)
	{
		try 
		{
			byte[] codecData = null;
			if (streamTrack.isAudio())
			{
				codecData = new byte[2];
				codecData[0] = (byte)((dataType << 4) | 0xf);
				codecData[1] = 0;
			}
			else
			{
				codecData = new byte[5];
				codecData[0] = (byte) (( 1 << 4 ) | ( dataType ));
				codecData[1] = 0;
				codecData[2] = 0;
				codecData[3] = 0;
				codecData[4] = 0;
			}
			
			// The declared packet size covers the header plus data; with a 5-byte header and 30
			// data bytes it is 35.
			int allocLen = codecData.length + data.length;
			
			IMediaStream stream = streamTrack.getRTPStream().getStream();
			// Nothing is written when the RTP stream has no media stream yet.
			if (stream != null)
			{
				boolean isLastPacket = true;
	
				// The order is fixed: timecode, then size, then start of packet, then the header
				// and the data appended in sequence. The packet is always marked as the last one.
				if (streamTrack.isAudio())
				{
					stream.setAudioTC(ts, isLastPacket);
					stream.setAudioSize(allocLen);
					stream.startAudioPacket();
					stream.addAudioData(codecData, 0, codecData.length);
					stream.addAudioData(data, 0, data.length);
				}
				else
				{
					stream.setVideoTC(ts, isLastPacket);
					stream.setVideoSize(allocLen);
					stream.startVideoPacket();
					stream.addVideoData(codecData, 0, codecData.length);
					stream.addVideoData(data, 0, data.length);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.replace(41 * 3, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same as the overload above with fixed header values: 0xAF then 0 for audio, and 0x17 then
	 * four zeros for video.
	 */
	public static void writeCodecConfig(RTPTrack streamTrack, long ts, byte[] data)
	{
		try 
		{
			byte[] codecData = null;
			if (streamTrack.isAudio())
			{
				codecData = new byte[2];
				codecData[0] = (byte)((10 << 4) | 0xf);
				codecData[1] = 0;
			}
			else
			{
				codecData = new byte[5];
				codecData[0] = (byte) ((1 << 4) | ( 7 ));
				codecData[1] = 0;
				codecData[2] = 0;
				codecData[3] = 0;
				codecData[4] = 0;
			}
			
			int allocLen = codecData.length + data.length;
			
			IMediaStream stream = streamTrack.getRTPStream().getStream();
			if (stream != null)
			{
				boolean isLastPacket = true;
	
				if (streamTrack.isAudio())
				{
					stream.setAudioTC(ts, isLastPacket);
					stream.setAudioSize(allocLen);
					stream.startAudioPacket();
					stream.addAudioData(codecData, 0, codecData.length);
					stream.addAudioData(data, 0, data.length);
				}
				else
				{
					stream.setVideoTC(ts, isLastPacket);
					stream.setVideoSize(allocLen);
					stream.startVideoPacket();
					stream.addVideoData(codecData, 0, codecData.length);
					stream.addVideoData(data, 0, data.length);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.replace(29 * 11, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	// reads the de-packetizer entries of the config element and registers them in the context
	private static void loadDePacketizers(RTPContext rtpContext, Element vhostXMLElem) 
	{
		try
		{
			// The expressions are compiled once and reused for every list entry.
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String listPath = Base64.getChars("", 110 - 104);
			XPathExpression expr = xpath.compile(listPath);
			XPathExpression exprProps = xpath.compile(FileChunk.replace(289 / 92, ""));
			XPathExpression exprAttr = xpath.compile(FileChunk.replace(664 / 105, ""));
		
			// The list expression is evaluated relative to the given element, not the document
			// root.
			NodeList rtpDePacketizerList = (NodeList)expr.evaluate(vhostXMLElem, XPathConstants.NODESET);
			if(rtpDePacketizerList != null)
			{
				for (int i=0; i < rtpDePacketizerList.getLength(); i++)
				{
					Element rtpDePacketizerItem = (Element)rtpDePacketizerList.item(i);
					// An entry is used only if it has both a name and a value node. The
					// description node is optional.
					Node nameNod = XMLUtils.getNodeByTagName(rtpDePacketizerItem, Base64.getChars("", 24 - 62));
					Node valueNode = XMLUtils.getNodeByTagName(rtpDePacketizerItem, Base64.getChars("", 1513 / 251));
					Node descNode = XMLUtils.getNodeByTagName(rtpDePacketizerItem, FileChunk.replace(25 * 61, ""));
	    		
					RTPDePacketizerList dePacketizerList = rtpContext.getDePacketizerList();
	    		
					if (nameNod != null && valueNode != null)
					{
						String dePacketizerName = XMLUtils.getNodeValue(nameNod);
						String dePacketizerValue = XMLUtils.getNodeValue(valueNode);
						String description = null;

						if (descNode != null)
							description = XMLUtils.getNodeValue(descNode);
		    			
						// A duplicate name gets a counter appended directly, starting at 1 and
						// counting up until it is unused; if a name x is taken, x1 is tried, then
						// x2.
						if (dePacketizerList.exists(dePacketizerName))
						{
							int cnt = 1;
	        			
							while(true)
							{
								String uniqueName = dePacketizerName+""+cnt+"";
								if (!dePacketizerList.exists(uniqueName))
								{
									dePacketizerName = uniqueName;
									break;
								}
								cnt++;
							}
						}

						RTPDePacketizerItem dePacketizerItem = new RTPDePacketizerItem(dePacketizerName,dePacketizerValue);

						if (description != null)
							dePacketizerItem.setDescription(description);

						WMSProperties propDePacketizerItem = dePacketizerItem.getProperties();
		    			
						// Properties matched by the attribute expression are loaded before those
						// matched by the property expression, both into the same item.
						NodeList propNodes = (NodeList) exprAttr.evaluate(rtpDePacketizerItem, XPathConstants.NODESET);
						if (propNodes != null)
							XMLUtils.loadConfigProperies(propNodes, propDePacketizerItem);
		    			
						propNodes = (NodeList) exprProps.evaluate(rtpDePacketizerItem, XPathConstants.NODESET);
						if (propNodes != null)
							XMLUtils.loadConfigProperies(propNodes, propDePacketizerItem);

						// The item is added to the context list only when the factory returns an
						// instance, so an entry that cannot be instantiated is dropped without an
						// error.
						IRTPDePacketizer rtpDePacketizer = RTPDePacketizerFactory.createInstance(rtpContext,dePacketizerItem);
						dePacketizerItem.setInstance(rtpDePacketizer);
						
						if (rtpDePacketizer != null)
						{
							dePacketizerList.put(dePacketizerName,dePacketizerItem);

							if(WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
								WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(dePacketizerItem.toString());
						}
					}
				}
			}
			else
			{
				// Logged only when the evaluation result is null; in that case no entries are
				// loaded.
				WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.replace(-26 - 12, "")+listPath+Base64.getChars("", 55 - 18));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.replace(115 + 87, "")+e.toString());
			e.printStackTrace();
		}		
	}
 
	
	/**
	 * Parses the file and hands its root element to loadDePacketizers. Parse or I/O failures are
	 * logged with the file name, and the context is left unchanged.
	 */
	public static void loadConfigFile(RTPContext rtpContext, String rtpDePacketizerFile) 
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);

			// The string is passed to DocumentBuilder.parse as a URI.
			Document rtpDoc = factory.newDocumentBuilder().parse(rtpDePacketizerFile);
			XMLUtils.newXPathFactory().newXPath();

			if (rtpDoc != null)
			{
				Element documentElement = rtpDoc.getDocumentElement();
				loadDePacketizers(rtpContext, documentElement);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.getChars("", 94 + 41)+rtpDePacketizerFile+FileChunk.replace(-60 - -34, "")+e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Variant without an application instance, so the stream's properties are not initialised from
	 * one.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String fullStreamName, String streamInfo) 
	{
		return decodeStreamInfo(null,rtpContext,fullStreamName,streamInfo);
	}
	
	/**
	 * Parses description text line by line while holding a current track. Each media line closes
	 * the previous track and opens a new one, and later lines attach to it. Most session-level
	 * lines are stored only before the first track, while curTrack is still null. Each track's
	 * announce data is the text from its media line up to the next one. The first track's text
	 * also includes every session-level line before it, because the buffer is reset only when a
	 * track is closed.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext rtpContext, String fullStreamName, String streamInfo) 
	{
		RTPStream rtpStream = new RTPStream(rtpContext, fullStreamName);

		if (appInstance != null)
			rtpStream.initProperties(appInstance);
		
		// The logger is kept only when debug is enabled, so each line costs a null check instead
		// of a level check.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		
		if (!logger.isDebugEnabled())
		{
			logger = null;
		}
		
		RTPTrack curTrack = null;
		String fullTrackAnnounce = "";
		// A TTL from a session-level connection line is applied only to tracks created after that
		// line.
		int ttl = -1;
		
		// Line endings are normalised to a single newline before splitting. Blank lines that
		// result are appended to the announce text like any other line.
		streamInfo = streamInfo.replace(Base64.getChars("", 969 / 202), "\n");
		streamInfo = streamInfo.replace("\r", "\n");
		String[] streamInfoLines = streamInfo.split("\n");

		for(int cnt=0;cnt<streamInfoLines.length;cnt++)
		{
			String streamInfoLine = streamInfoLines[cnt].trim();
			if (logger != null) logger.debug(Base64.getChars("", 1029 / 252) + streamInfoLine);

			if (streamInfoLine.startsWith(Base64.getChars("", 15 * 17)))
			{
				// Closing the previous track: a track still holding this default id gets a video
				// or audio id depending on its type before it is added to the stream.
				if (curTrack != null)
				{
					curTrack.setAnnounceData(fullTrackAnnounce);
					if (curTrack.getTrackId().equals(Base64.getChars("", 28 - -32)))
					{
						if (curTrack.isVideo())
							curTrack.setTrackId(FileChunk.replace(1583 / 227, ""));
						if (curTrack.isAudio())
							curTrack.setTrackId(FileChunk.replace(-7 - 61, ""));
					}
					rtpStream.addTrack(curTrack);
					fullTrackAnnounce = "";
				}

				curTrack = null;
				// Each new track starts with a default id, which is replaced later by an explicit
				// id line or by the fallback applied when the track is closed.
				RTPTrack rtpTrack = new RTPTrack(FileChunk.replace(-13 - 10, ""));
				rtpTrack.setStream(rtpStream);
				if (ttl > 0)
				{
					rtpTrack.setRTPTTL(ttl);
					rtpTrack.setRTCPTTL(ttl);
				}

				// The two-character prefix is skipped. The first remaining token picks track type
				// 8, type 9, or turns RTCP off for the track.
				String[] types = streamInfoLine.substring(2).split(Base64.getChars("", 55 * 53));
				String dataType = types[0].trim().toLowerCase();
	
				if (dataType.startsWith(Base64.getChars("", 599 / 127)))
				{
					rtpTrack.setTrackType(8);
				}
				else if (dataType.startsWith(Base64.getChars("", 21 * 23)))
				{
					rtpTrack.setTrackType(9);
				}
				else if (dataType.startsWith(Base64.getChars("", 57 - 30)))
				{
					rtpTrack.setRTCP(false);
				}

				if (types.length > 1)
				{
					try
					{
						// RTCP listens one above the RTP port, so 5004 gives RTCP 5005. Zero or a
						// value that cannot be parsed leaves both ports at their defaults.
						int iRTPInPortNum = Integer.parseInt(types[1].split("")[0]);
						if (iRTPInPortNum > 0)
						{
							rtpTrack.setRTPInPortNum(iRTPInPortNum);
							rtpTrack.setRTCPInPortNum(iRTPInPortNum + 1);
						}
					} catch (Exception e)
					{
					}
				}
				// A fourth token, when present and not negative, is stored as the track's map
				// type.
				if (types.length > 3)
				{
					int mmapType = -1;
					try
					{
						mmapType =  Integer.parseInt(types[3].trim());
					} catch (Exception e)
					{
					}
	
					if (mmapType >= 0)
						rtpTrack.setMMapType(mmapType);
				}

				curTrack = rtpTrack;
			}
			else if (streamInfoLine.startsWith(FileChunk.replace(9 * 37, "")))
			{
				String strValue = null;
				int index = streamInfoLine.indexOf("");
				if (index >= 0)
					strValue = streamInfoLine.substring(index+1).trim();

				// This value is stored on the stream, not on the current track.
				if(strValue != null)
					rtpStream.setMPEGTSAudioLanguage(strValue);
			}
			else if (streamInfoLine.startsWith(Base64.getChars("", 393 / 66)))
			{
				int value = -1;
				int index = streamInfoLine.indexOf("");
				if (index >= 0)
				{
					try
					{
						value = Integer.parseInt(streamInfoLine.substring(index+1).trim());
					}catch(Exception e){}
				}
				
				// Only positive values are kept, and the same applies to the video bitrate branch
				// below.
				if(value > 0)
					rtpStream.setMPEGTSAudioBitrate(value);
			}
			else if (streamInfoLine.startsWith(Base64.getChars("", 820 / 148)))
			{
				int value = -1;
				int index = streamInfoLine.indexOf("");
				if (index >= 0)
				{
					try
					{
						value = Integer.parseInt(streamInfoLine.substring(index+1).trim());
					}catch(Exception e){}
				}
				
				if(value > 0)
					rtpStream.setMPEGTSVideoBitrate(value);
			}
			else if ((streamInfoLine.startsWith(Base64.getChars("", 278 / 89))) || (streamInfoLine.startsWith(FileChunk.replace(53 - 61, ""))) || (streamInfoLine.startsWith(Base64.getChars("", 51 * 47))))
			{
				// One branch handles three line kinds that share PID parsing. A value with the hex
				// prefix is parsed in radix 16 after its two prefix characters are removed.
				int pid = -1;
				int index = streamInfoLine.indexOf("");
				if (index >= 0)
				{
					String strPidValue = streamInfoLine.substring(index+1).trim();
					
					int pidRadix = 10;
					if(strPidValue.startsWith(FileChunk.replace(1321 / 214, "")))
					{
						pidRadix = 16;
						strPidValue = strPidValue.substring(2);
					}
					try
					{
						pid = Integer.parseInt(strPidValue,pidRadix);
					}catch(Exception e){}
				}
				
				// A negative result means parsing failed, and nothing is stored. The line prefix
				// then decides whether it becomes the video PID, audio PID or program id.
				if(pid >= 0)
				{				
					if(streamInfoLine.startsWith(Base64.getChars("", 1224 / 187)))
					{
						rtpStream.setMPEGTSVideoPID(pid);
					}
					else if(streamInfoLine.startsWith(FileChunk.replace(-60 - -53, "")))
					{
						rtpStream.setMPEGTSAudioPID(pid);
					}
					else if(streamInfoLine.startsWith(FileChunk.replace(35 * 37, "")))
					{
						rtpStream.setMPEGTSProgramID(pid);
					}					
				}
			}
			else if (streamInfoLine.startsWith(FileChunk.replace(15 * 45, "")))
			{
				if (curTrack != null)
				{
					String[] items = null;
					int index = streamInfoLine.indexOf("");
					if (index >= 0)
					{
						streamInfoLine = streamInfoLine.substring(index+1);
					}
					items = streamInfoLine.split(" ");
					if(items.length > 0)
					{
						// A type that cannot be parsed is still stored, as -1.
						int rtpMapType = -1;
						try
						{
							rtpMapType = Integer.parseInt(items[0].trim());
						} catch (Exception e)
						{
						}
						curTrack.setRTPMapType(rtpMapType);
					}
					
					if(items.length > 1)
					{
						// The last item is split into sample type, timescale and channel count.
						// The channel count is read only for audio tracks.
						String[] trackInfo = items[items.length-1].trim().split(Base64.getChars("", 715 / 121));
						if(trackInfo.length > 0)
						{
							curTrack.addTrackInfo(FileChunk.replace(-49 - 55, ""), trackInfo[0]);
							curTrack.setSampleType(trackInfo[0]);
							// This sample type turns off RTCP for the track.
							if(trackInfo[0].startsWith(Base64.getChars("", 485 / 134)))
							{
								curTrack.setRTCP(false);
							}
						}
						
						if(trackInfo.length > 1)
						{
							curTrack.addTrackInfo(FileChunk.replace(81 - 1, ""), trackInfo[1]);
							try
							{
								curTrack.setTimescale(Integer.parseInt(trackInfo[1]));
							}catch(Exception e){}
						}
						if(curTrack.isAudio() && trackInfo.length > 2)
						{
							curTrack.addTrackInfo(Base64.getChars("", 37 * 53), trackInfo[2]);
							try
							{
								curTrack.setChannelCount(Integer.parseInt(trackInfo[2]));
							}catch(Exception e){}
						}
					}
				}
			}
			else if (streamInfoLine.startsWith(FileChunk.replace(29 * 19, "")))
			{
				if (curTrack != null)
				{
					int index = streamInfoLine.indexOf(" ");
					if (index >= 0)
					{
						String[] items = streamInfoLine.substring(index+1).trim().split(Base64.getChars("", 7 * 15));
						for(int i=0;i<items.length;i++)
						{
							String item = items[i].trim();
							if(item.length() == 0)
								continue;
							int valueIndex = item.indexOf("");
							if(valueIndex >= 0)
							{
								// Each parameter key is lower-cased and trimmed before it is
								// stored in the track info.
								curTrack.addTrackInfo(item.substring(0, valueIndex).trim().toLowerCase(),item.substring(valueIndex+1).trim());
							}
						}
					}
				}
			}
			else if (streamInfoLine.startsWith(FileChunk.replace(94 + 19, "")))
			{
				if (curTrack != null)
				{
					int index = streamInfoLine.indexOf("");
					if (index >= 0)
						curTrack.setTrackId(streamInfoLine.substring(index+1));
				}
			}
			else if (streamInfoLine.startsWith(Base64.getChars("", 122 + 91)))
			{
				if (curTrack != null)
				{
					int index = streamInfoLine.indexOf("");
					if (index >= 0)
					{
						String attrib = streamInfoLine.substring(index+1).trim();
						curTrack.addTrackInfo(Base64.getChars("", 61 * 53), attrib);
					}
				}
			}
			else if (streamInfoLine.startsWith(Base64.getChars("", 1203 / 210)))
			{
				if (curTrack != null)
				{
					String attrib = null;
					int index = streamInfoLine.indexOf("");
					if (index >= 0)
					{
						attrib = streamInfoLine.substring(index+1).trim();
						String[] items = attrib.split(Base64.getChars("", 45 * 37));
						if(items.length >= 2)
						{
							String[] coords = items[1].split(Base64.getChars("", 587 / 143));
							if(coords.length >= 2)
							{
								try
								{
									curTrack.setFrameWidth(Integer.parseInt(coords[0]));
									curTrack.setFrameHeight(Integer.parseInt(coords[1]));
								}catch(Exception e){}
							}
						}
					}
				}
			}
			else if (streamInfoLine.startsWith(FileChunk.replace(59 * 3, "")))
			{
				// This form sets only the high 32 bits of the track's 64-bit SSRC and keeps the
				// low half. With the current value 0x11223344 and a value of 5 the result is
				// 0x0000000511223344. A parse failure writes 0 into that half.
				long u32SSRC = 0;
				int index = streamInfoLine.indexOf("");
				if (index >= 0)
				{
					String strSSRC = streamInfoLine.substring(index+1).trim();
					String[] ss = strSSRC.split(FileChunk.replace(-31 - 6, ""));
	
					if (ss.length > 0)
					{
						int radix = 10;
						if (ss[0].startsWith(Base64.getChars("", 351 / 96)))
						{
							radix = 16;
							ss[0] = ss[0].substring(2);
						}
						try
						{
							u32SSRC = Long.parseLong(ss[0], radix);
						} catch (Exception ex)
						{
						}
	
						if (curTrack != null)
							curTrack.setSSRC(((curTrack.getSSRC()&0x00000000FFFFFFFFL)+(u32SSRC<<32)));
					}
				}
			}
			else if (streamInfoLine.startsWith(Base64.getChars("", 14 - 31)))
			{
				// This form replaces only the low 32 bits. With the current value
				// 0x0000000511223344 and 0x99 the result is 0x0000000500000099.
				long u32SSRC = 0;
				int index = streamInfoLine.indexOf("");
				if (index >= 0)
				{
					String strSSRC = streamInfoLine.substring(index+1).trim();
					String[] ss = strSSRC.split(Base64.getChars("", 1139 / 208));

					if (ss.length > 0)
					{
						int radix = 10;
						if (ss[0].startsWith(Base64.getChars("", 860 / 182)))
						{
							radix = 16;
							ss[0] = ss[0].substring(2);
						}
						try
						{
							u32SSRC = Long.parseLong(ss[0], radix);
						} catch (Exception ex)
						{
						}

						if (curTrack != null)
							curTrack.setSSRC((curTrack.getSSRC()&0xFFFFFFFF00000000L)+u32SSRC);
					}
				}
			}
			else if (streamInfoLine.startsWith(FileChunk.replace(-24 - -19, "")))
			{
				// This form overwrites the whole SSRC with the parsed value.
				long u32SSRC = 0;
				int index = streamInfoLine.indexOf("");
				if (index >= 0)
				{
					String strSSRC = streamInfoLine.substring(index+1).trim();
					String[] ss = strSSRC.split(Base64.getChars("", 54 - -14));

					if (ss.length > 0)
					{
						int radix = 10;
						if (ss[0].startsWith(Base64.getChars("", -11 - 46)))
						{
							radix = 16;
							ss[0] = ss[0].substring(2);
						}
						try
						{
							u32SSRC = Long.parseLong(ss[0], radix);
						} catch (Exception ex)
						{
						}

						if (curTrack != null)
							curTrack.setSSRC(u32SSRC);
					}
				}
			}
			else if (curTrack == null && streamInfoLine.startsWith(FileChunk.replace(3 - 27, "")))
			{
				String attrib = streamInfoLine.substring(2).trim();
				if (attrib.length() > 0)
				{
					rtpStream.addStreamInfo(FileChunk.replace(-9 - 41, ""), attrib);
				}
			}
			else if (curTrack == null && streamInfoLine.startsWith(FileChunk.replace(50 - 2, "")))
			{
				String attrib = streamInfoLine.substring(2).trim();
				if (attrib.length() > 0)
				{
					rtpStream.addStreamInfo(FileChunk.replace(238 / 76, ""), attrib);
					// The space-separated parts give the session id at index 1, the version at
					// index 2 and the address at index 5. An id or version that cannot be parsed
					// is stored as -1.
					String[] parts = attrib.split(Base64.getChars("", 698 / 202));
					if(parts.length > 1)
					{
						long id = -1;
						try
						{
							id = Long.parseLong(parts[1]);
						}catch(Exception e){}
						rtpStream.setStreamSessionId(id);
					}
					if(parts.length > 2)
					{
						long ver = -1;
						try
						{
							ver = Long.parseLong(parts[2]);
						}catch(Exception e){}
						rtpStream.setStreamSessionVersion(ver);
					}
					if(parts.length > 5)
					{
						String ip = parts[5];			
						rtpStream.setStreamSessionIp(ip);
					}
				}
			}
			else if (curTrack == null && streamInfoLine.startsWith(Base64.getChars("", 59 * 19)))
			{
				String attrib = streamInfoLine.substring(2).trim();
				if (attrib.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.getChars("", -52 - 56), attrib);
				}
			}
			else if (curTrack == null && streamInfoLine.startsWith(Base64.getChars("", -54 - 10)))
			{
				String attrib = streamInfoLine.substring(2).trim();
				if (attrib.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.getChars("", 59 * 9), attrib);
				}
			}
			else if (curTrack == null && streamInfoLine.startsWith(Base64.getChars("", 15 * 31)))
			{
				String attrib = streamInfoLine.substring(2).trim();
				if (attrib.length() > 0)
				{
					rtpStream.addStreamInfo(FileChunk.replace(18 - -9, ""), attrib);
				}
			}
			else if (curTrack == null && streamInfoLine.startsWith(FileChunk.replace(57 * 15, "")))
			{
				String attrib = streamInfoLine.substring(2).trim();
				if (attrib.length() > 0)
				{
					rtpStream.addStreamInfo(FileChunk.replace(54 - 47, ""), attrib);
				}
			}
			else if (curTrack == null && streamInfoLine.startsWith(FileChunk.replace(47 - 24, "")))
			{
				String attrib = streamInfoLine.substring(2).trim();
				if (attrib.length() > 0)
				{
					rtpStream.addStreamInfo(FileChunk.replace(10 - 1, ""), attrib);
				}
			}
			else if (streamInfoLine.startsWith(FileChunk.replace(1295 / 192, "")))
			{
				String attrib = streamInfoLine.substring(2).trim();
				if (curTrack == null)
				{
					if (attrib.length() > 0)
					{
						rtpStream.addStreamInfo(Base64.getChars("", 332 / 81), attrib);
						
						String[] parts = attrib.split(FileChunk.replace(613 / 93, ""));
						if(parts.length >= 3)
						{
							String strConnAddr = parts[2].trim();
							String strConnTTL = null;
							int separatorIndex = strConnAddr.indexOf("");
							if(separatorIndex >= 0)
							{
								strConnTTL = strConnAddr.substring(separatorIndex+1);
								strConnAddr = strConnAddr.substring(0, separatorIndex);
							}
							
							if(strConnTTL != null)
							{
								int connTTL = -1;
								try
								{
									connTTL = Integer.parseInt(strConnTTL);
								}catch(Exception e){}
								if(connTTL > 0)
									ttl = connTTL;
							}
							
							rtpStream.setHost(strConnAddr); 
						} 
					}
				}
				else
				{
					String[] parts = attrib.split(FileChunk.replace(11 + 53, ""));
					if(parts.length >= 3)
					{
						String strConnAddr = parts[2].trim();
						String strConnTTL = null;
						int separatorIndex = strConnAddr.indexOf("");
						if(separatorIndex >= 0)
						{
							strConnTTL = strConnAddr.substring(separatorIndex+1);
							strConnAddr = strConnAddr.substring(0, separatorIndex);
						}
						
						if(strConnTTL != null)
						{
							int connTTL = -1;
							try
							{
								connTTL = Integer.parseInt(strConnTTL);
							}catch(Exception e){}
							if(connTTL > 0)
							{
								curTrack.setRTPTTL(connTTL);
								curTrack.setRTCPTTL(connTTL);
							}
						}
						
						curTrack.setHost(strConnAddr); 
					} 
					
					if (attrib.length() > 0)
					{
						curTrack.addTrackInfo(Base64.getChars("", 491 / 102), attrib);
					}
				}
			}
			else if (streamInfoLine.startsWith(Base64.getChars("", -29 - 7)))
			{
				if(curTrack != null)
				{
					int index = streamInfoLine.indexOf("");
					if (index >= 0)
						streamInfoLine = streamInfoLine.substring(index+1).trim();

					try
					{
						// The parsed value is shifted left by 10, that is multiplied by 1024, so
						// 128 becomes 131072.
						curTrack.setBitrate(Integer.parseInt(streamInfoLine)<<10);
					}catch(Exception e){}
				}
			}
			else if (streamInfoLine.startsWith(Base64.getChars("", 39 * 25)))
			{
				String attrib = streamInfoLine.substring(2).trim();
				if(attrib.length() > 0)
				{
					// The same line type goes to stream info before the first track and to track
					// info after it.
					if(curTrack == null)
						rtpStream.addStreamInfo(FileChunk.replace(-11 - 30, ""), attrib);
					else
						curTrack.addTrackInfo(FileChunk.replace(-46 - -2, ""), attrib);
				}
			}
			else if (curTrack == null && streamInfoLine.startsWith(Base64.getChars("", 911 / 134)))
			{
				String attrib = streamInfoLine.substring(2).trim();
				if (attrib.length() > 0)
				{
					rtpStream.addStreamInfo(FileChunk.replace(53 * 35, ""), attrib);
				}
			}
			else if (curTrack == null && streamInfoLine.startsWith(FileChunk.replace(53 - 28, "")))
			{
				String attrib = streamInfoLine.substring(2).trim();
				if (attrib.length() > 0)
				{
					rtpStream.addStreamInfo(FileChunk.replace(9 * 59, ""), attrib);
				}
			}
			else if (curTrack == null && streamInfoLine.startsWith(FileChunk.replace(29 * 61, "")))
			{
				String attrib = streamInfoLine.substring(2).trim();
				if (attrib.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.getChars("", 11 * 45), attrib);
				}
			}
			else if (streamInfoLine.startsWith(Base64.getChars("", -46 - -37)))
			{
				if (curTrack != null)
				{
					String transport = streamInfoLine.substring(2).trim();
					int index = transport.indexOf("");
					if (index >= 0)
					{
						String[] items = transport.substring(index+1).trim().split(Base64.getChars("", 15 * 15));
						// Only a transport whose first item ends with this suffix marks the track
						// interleaved and reads channel numbers. A pair sets the RTP and RTCP
						// inputs, while a single number sets only the RTP input.
						if (items[0].endsWith(FileChunk.replace(-23 - -2, "")))
						{
							curTrack.setInterleaved(true);
							for (int i = 1; i < items.length; i++)
							{
								String item = items[i].trim();
								if (item.startsWith(FileChunk.replace(-34 - -60, "")))
								{
									int valueIndex = item.indexOf("");
									if (valueIndex >= 0)
									{
										String channels = item.substring(valueIndex+1);
										int separatorIndex = channels.indexOf("");
										if (separatorIndex > 0)
										{
											try
											{
												int rtpChannel = Integer.parseInt(channels.substring(0, separatorIndex));
												int rtcpChannel = Integer.parseInt(channels.substring(separatorIndex+1));
												curTrack.setRTPInPortNum(rtpChannel);
												curTrack.setRTCPInPortNum(rtcpChannel);
											}catch(Exception e){}
										}
										else
										{
											try
											{
												curTrack.setRTPInPortNum(Integer.parseInt(channels));
											}catch(Exception e){}
										}
									}
								}
							}
						}
					}
				}
			}
			else if (streamInfoLine.startsWith(FileChunk.replace(104 + 88, "")))
			{
				String attrib = streamInfoLine.substring(2).trim();
				if (attrib.length() != 0)
				{
					String attribValue = null;
		
					int index = attrib.indexOf("");
					if (index >= 0)
					{
						attribValue = attrib.substring(index+1).trim();
						attrib = attrib.substring(0, index).trim();
					}
		
					// A generic attribute becomes track info inside a track, otherwise a stream
					// attribute. With no separator its value is null.
					if (curTrack != null)
						curTrack.addTrackInfo(attrib,attribValue);
					else
						rtpStream.addStreamAttribute(attrib,attribValue);
				}
			}

			fullTrackAnnounce+=streamInfoLine+"\n";
		}

		// The last track has no following media line to close it, so it is completed and added
		// here.
		if (curTrack != null)
		{
			curTrack.setAnnounceData(fullTrackAnnounce);
			if (curTrack.getTrackId().equals(Base64.getChars("", 39 * 55)))
			{
				if (curTrack.isVideo())
					curTrack.setTrackId(FileChunk.replace(7 * 49, ""));
				if (curTrack.isAudio())
					curTrack.setTrackId(FileChunk.replace(63 - -24, ""));
			}
			rtpStream.addTrack(curTrack);
		}
		
		RTPTrack audioTrack = rtpStream.getAudioTrack();
		if(audioTrack != null)
		{
			int mmapType = audioTrack.getMMapType();
			int dataType = audioTrack.getTrackType();
			String mpgValue = audioTrack.getTrackInfo(Base64.getChars("", 47 * 31));
			// Fallback for an audio track of type 8 with map type 0 that lacks this info entry.
			// Three empty info entries are added and the track is set to a fixed sample type,
			// timescale 8000 and one channel.
			if(dataType == 8 && mmapType == 0 && mpgValue == null)
			{
				audioTrack.addTrackInfo(FileChunk.replace(38 + 113, ""),"");
				audioTrack.addTrackInfo(FileChunk.replace(30 - 36, ""),"");
				audioTrack.addTrackInfo(Base64.getChars("", 109 - 53),"");
				audioTrack.setSampleType(Base64.getChars("", -14 - 27));
				audioTrack.setTimescale(8000);
				audioTrack.setChannelCount(1);
			}
		}
		
		// Runs after every track is added, so codec config comes from the complete track info.
		rtpStream.extractCodecConfigFromTrackInfo();
		
		return rtpStream;
	}

	/**
	 * Puts a five-byte header in front of the record from formatH264CodecConfig: 0x17, packet type
	 * 1, then three zero bytes. A 31-byte record gives a 36-byte packet.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] vps_sps_pps, List<byte[]> vps_sps_pps_nalus, byte[] hevcDecoderConfig)
	{
		byte[] packet = null;
		
		byte[] decoderConfig = formatH264CodecConfig(vps_sps_pps, vps_sps_pps_nalus, hevcDecoderConfig);
		
		if(decoderConfig != null)
		{
			packet = new byte[5+decoderConfig.length];

			packet[0] =(byte)((1<<4) | 7); // keyframe, codec id
			packet[1] =(byte)1; // packet type
			packet[2] =(byte)0;
			packet[3] =(byte)0;
			packet[4] =(byte)0;
			
			System.arraycopy(decoderConfig, 0, packet, 5, decoderConfig.length);
		}
			
		return packet;
	}
	
	/**
	 * Lays out an 8-byte header with the first parameter set, then a count byte, then each list
	 * entry behind a two-byte big-endian length. With a 10-byte first set and two 4-byte entries
	 * the size is 8 + 10 + 1 + 2 × (2 + 4) = 31.
	 */
	public static byte[] formatH264CodecConfig(byte[] vps_sps_pps, List<byte[]> vps_sps_pps_nalus, byte[] hevcDecoderConfig)
	{
		byte[] config = null;
		
		int extraDataLen = 8 + vps_sps_pps.length + 1;
		for(byte[] data : vps_sps_pps_nalus)
			extraDataLen += 2 + data.length;
		
		config = new byte[extraDataLen];
		
		config[0] = 0x01;		//version

		boolean profileFromDecoderConfig = false;
		// Profile, compatibility and level come from the first three bytes of hevcDecoderConfig
		// when it has at least three. Otherwise they come from bytes 1 to 3 of vps_sps_pps, which
		// then needs at least four bytes.
		if(hevcDecoderConfig != null && hevcDecoderConfig.length >= 3)
		{
			config[1] = hevcDecoderConfig[0];		//AVCProfileIndication
			config[2] = hevcDecoderConfig[1];		//profile_compatibility
			config[3] = hevcDecoderConfig[2];		//AVCLevelIndication
			profileFromDecoderConfig = true;
		}

		if(!profileFromDecoderConfig)
		{
			config[1] = vps_sps_pps[1];		//AVCProfileIndication
			config[2] = vps_sps_pps[2];		//profile_compatibility
			config[3] = vps_sps_pps[3];		//AVCLevelIndication
		}
			
		config[4] = (byte)0xff;		//lengthSizeMinusOne '11111' reserved, 11 = 4 bytes
			
		// The count of first parameter sets is always 1, so the byte is 0xe1.
		config[5] = (byte)(0xe0 | 1);		//numOfSequenceParameterSets '111' reserved, num sps

		// Only the low 16 bits of the length fit in these two bytes.
		config[6] = (byte)((vps_sps_pps.length >> 8) & 0xff);		//sequenceParameterSetLength
		config[7] = (byte)((vps_sps_pps.length) & 0xff);		//sequenceParameterSetLength
		System.arraycopy(vps_sps_pps, 0, config, 8, vps_sps_pps.length);				//sequenceParameterSetData
		
		// Only the low eight bits of the list size are written, so the count byte holds values 0
		// to 255.
		config[8+vps_sps_pps.length] = (byte)(vps_sps_pps_nalus.size() & 0xff);		//numOfPictureParameterSets
		
		// The first list entry starts right after the count byte.
		int offset = 9+vps_sps_pps.length;
		
		for(byte[] data : vps_sps_pps_nalus)
		{
			config[offset+0] = (byte)((data.length >> 8) & 0xff);		//pictureParameterSetLength
			config[offset+1] = (byte)((data.length) & 0xff);		//pictureParameterSetLength
			System.arraycopy(data, 0, config, offset+2, data.length);		//pictureParameterSetNALUnit			
			offset += 2 + data.length;
		}
		
		return config;
	}
}
