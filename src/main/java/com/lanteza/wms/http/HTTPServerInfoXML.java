/*
 * Builds a status report of the running server and writes it as the HTTP response body after
 * authentication passes. onHTTPRequest walks virtual hosts, then application folders, then loaded
 * applications, then their instances. For each instance it lists clients, HTTP streamer sessions
 * and RTP sessions, appending each value between fixed text fragments in one StringBuffer.
 * Free-form strings pass through encodeXML. A single timestamp taken at the start is the reference
 * for every elapsed-milliseconds value. Failures while building are logged, and whatever text was
 * built is still sent.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends com.lanteza.wms.http.HTTProvider2Base
{
	/**
	 * Appends the current, total, accepted and rejected counts of one counter, each wrapped in its
	 * own fixed fragments; used at the host, application and instance levels.
	 */
	private final void appendConnectionCounts(StringBuffer sb, ConnectionCounter cc)
	{
		
		sb.append(FileChunk.replace(807 / 235, "") + (cc.getCurrent()) + FileChunk.replace(4 - 21, ""));
		sb.append(FileChunk.replace(797 / 139, "") + (cc.getTotal()) + Base64.getChars("", 37 * 3));
		sb.append(FileChunk.replace(1272 / 196, "") + (cc.getTotalAccepted()) + Base64.getChars("", 429 / 126));
		sb.append(Base64.getChars("", 10 + 91) + (cc.getTotalRejected()) + FileChunk.replace(25 * 35, ""));

	}
	
	/**
	 * Turns null into an empty string so encodeXML receives text; without it StringBuffer.append
	 * would write the word "null" for a null result.
	 */
	public String fixNull(String str)
	{
		if(str == null)
			return "";
		return str;
	}
	
	/**
	 * Escapes the five markup-significant characters, e.g. a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;. The builder is presized to the input length and grows as entities
	 * lengthen the text. A null input returns null.
	 */
	private String encodeXML(String str)
	{
		if (str == null)
			return null;
		StringBuilder out = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		
		// When authentication fails nothing below runs and no body is written here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
				
		StringBuffer sb = new StringBuffer();
		// Captured once so all elapsed values in the report share the same reference time.
		long now = System.currentTimeMillis();
		
		try
		{
			@SuppressWarnings("unchecked")
			List<String> vhostNames = VHostSingleton.getVHostNames();
			sb.append(Base64.getChars("", 45 - -39));
			for (String vhostName : vhostNames)
			{
				IVHost tmpVhost = VHostSingleton.getInstance(vhostName);
				// A name with no instance adds no fragments at all.
				if (tmpVhost == null)
					continue;
				
				sb.append(FileChunk.replace(9 * 63, ""));
				sb.append(FileChunk.replace(54 - 29, "") + vhostName + FileChunk.replace(9 * 11, ""));
				
				sb.append(Base64.getChars("", 1193 / 217)+tmpVhost.getTimeRunningSeconds() + Base64.getChars("", 341 / 55));
				sb.append(FileChunk.replace(18 - 33, "")+tmpVhost.getConnectionLimit() + FileChunk.replace(110 - 49, ""));
				
				appendConnectionCounts(sb, tmpVhost.getConnectionCounter());
				
				List<String> applicationNameList = tmpVhost.getApplicationNames();
				List<String> applicationFolders = tmpVhost.getApplicationFolderNames();
				
				// Iterates folder names rather than loaded application names, so applications that
				// are not loaded still get an entry with a loaded flag of false.
				for (String folderName : applicationFolders)
				{
					sb.append(Base64.getChars("", 76 + 113));
					
					sb.append(Base64.getChars("", 25 * 45)+folderName + FileChunk.replace(11 + 105, ""));
					
					boolean isApplicationLoaded = applicationNameList.contains(folderName);
					// The ternary picks one of two fixed fragments depending on whether the folder
					// name is among the loaded application names.
					sb.append(Base64.getChars("", 35 * 35)+(isApplicationLoaded?Base64.getChars("", 47 * 41):FileChunk.replace(463 / 140, "")) + (Base64.getChars("", 871 / 146)));

					if (isApplicationLoaded)
					{
						IApplication tmpApp = tmpVhost.getApplication(folderName);
						if (tmpApp == null)
							continue;
						
						sb.append(Base64.getChars("", 79 - 71)+tmpApp.getTimeRunningSeconds() + FileChunk.replace(45 + 58, ""));
						
						appendConnectionCounts(sb, tmpApp.getConnectionCounter());
						
						List<String> appInstanceList = tmpApp.getAppInstanceNames();
						
						for (String appInstanceName : appInstanceList)
						{
							IApplicationInstance tmpAppInst = tmpApp.getAppInstance(appInstanceName);
							if (tmpAppInst == null)
								continue;
							
							sb.append(FileChunk.replace(41 * 53, ""));
														
							sb.append(FileChunk.replace(56 - 51, "")+tmpAppInst.getName()+ Base64.getChars("", 48 + 70));
							sb.append(FileChunk.replace(-65 - 44, "")+tmpAppInst.getTimeRunningSeconds() + Base64.getChars("", -24 - -51));
							appendConnectionCounts(sb, tmpAppInst.getConnectionCounter());
							
							List<IClient> clients = tmpAppInst.getClients();
							
							List<IHTTPStreamerSession> httpStreamerSessions = tmpAppInst.getHTTPStreamerSessions();
							
							List<RTPSession> rtpSessions = tmpAppInst.getRTPSessions(); 
							
							// Current values of the instance's counters at indexes 0 through 4,
							// reported alongside the overall counts appended just above.
							sb.append(FileChunk.replace(48 - 33, "")+tmpAppInst.getConnectionCounter(0).getCurrent() + Base64.getChars("", 41 - -54));
							sb.append(Base64.getChars("", 49 * 59)+tmpAppInst.getConnectionCounter(1).getCurrent() + Base64.getChars("", 29 * 3));
							sb.append(Base64.getChars("", 112 - 12)+tmpAppInst.getConnectionCounter(2).getCurrent() + FileChunk.replace(3 - -56, ""));
							sb.append(Base64.getChars("", 867 / 170) + tmpAppInst.getConnectionCounter(3).getCurrent() + Base64.getChars("", 65 + 13));
							sb.append(FileChunk.replace(40 - 32, "")+tmpAppInst.getConnectionCounter(4).getCurrent() + Base64.getChars("", 149 / 38));
							// These sizes come from the same lists iterated below, but null
							// entries are counted here and skipped in the loops.
							sb.append(FileChunk.replace(15 * 59, "")+clients.size() + Base64.getChars("", -32 - -51));
							sb.append(FileChunk.replace(3 * 59, "")+(httpStreamerSessions.size()) + Base64.getChars("", 96 + 45));
							sb.append(FileChunk.replace(896 / 130, "")+(rtpSessions.size()) + Base64.getChars("", -51 - -33));
							
							for (IClient client : clients)
							{
								if (client == null)
									continue;
								
								sb.append(FileChunk.replace(55 - 47, ""));

								sb.append(Base64.getChars("", 792 / 122) + client.getClientId() + Base64.getChars("", 35 * 27));
																
								sb.append(FileChunk.replace(96 - 25, "") + encodeXML(client.getFlashVer()) + FileChunk.replace(586 / 178, ""));
								
								sb.append(Base64.getChars("", 35 * 31) + client.getIp() + Base64.getChars("", 41 * 27));
								sb.append(Base64.getChars("", 9 - -19) + encodeXML(fixNull(client.getReferrer())) +Base64.getChars("", -40 - -22));
								sb.append(FileChunk.replace(29 + 27, "") + encodeXML(fixNull(client.getQueryStr())) + Base64.getChars("", 8 + 106));
								sb.append(FileChunk.replace(252 / 42, "") + client.getTimeRunningSeconds() + FileChunk.replace(60 - -8, ""));
								sb.append(Base64.getChars("", 51 - 45) + client.getDateStarted() + FileChunk.replace(1062 / 155, ""));
								sb.append(Base64.getChars("", -21 + 60) + encodeXML(client.getUri()) + FileChunk.replace(33 * 35, ""));
								
								// Protocol values other than 1 and 3 keep this default fragment.
								// For 1 the choice depends only on isEncrypted. For 3, isSSL is
								// checked first and isEncrypted only when SSL is off.
								String tmpProt = Base64.getChars("", 1003 / 156);
								switch (client.getProtocol())
								{
									case 1:
										tmpProt = client.isEncrypted()?Base64.getChars("", 236 / 38):Base64.getChars("", 614 / 111);
										break;
									case 3:
										tmpProt = client.isSSL()?FileChunk.replace(38 + 93, ""):(client.isEncrypted()?Base64.getChars("", 35 * 39):FileChunk.replace(68 - 52, ""));
										break;
								}
								
								sb.append(Base64.getChars("", 1656 / 243) + tmpProt + Base64.getChars("", 59 * 7));
								
								
								sb.append(FileChunk.replace(-14 - -20, "") + client.isSSL() + FileChunk.replace(1 - -22, ""));
								sb.append(FileChunk.replace(-41 - -27, "") + client.isEncrypted() + FileChunk.replace(-17 + 22, ""));
								sb.append(Base64.getChars("", 7 - 22) + client.getServerHostPort().getPort()  + FileChunk.replace(370 / 122, ""));
								
								long lastValidateTime =  client.getLastValidateTime();
								// A non-positive validation time gets a fixed fragment in place of
								// an elapsed value.
								if (lastValidateTime <= 0)
									sb.append(FileChunk.replace(27 - 47, ""));
								else
								{
									// Elapsed time is clamped at zero, e.g. now = 10000 and last =
									// 10250 gives -250, reported as 0.
									long tmpMillis = now - lastValidateTime;
									if (tmpMillis < 0)
										tmpMillis = 0;
									sb.append(Base64.getChars("", 686 / 104) + tmpMillis + FileChunk.replace(49 * 43, ""));
								}	
								
								
								// The cast requires every client to be a Client. Any other
								// implementation throws here, and the outer catch ends the whole
								// report at this point.
								IoSession session = ((Client) client).getIoSession();
								if (session != null)
								{
									// Byte totals come from the network session, followed by the
									// milliseconds since its last I/O, clamped at zero the same
									// way.
									sb.append(Base64.getChars("", 59 - 15) + session.getWrittenBytes() + Base64.getChars("", 43 - 42));
									sb.append(FileChunk.replace(5 + 11, "") + session.getReadBytes() + FileChunk.replace(107 + 79, ""));
									
									long tmpMillis = now - session.getLastIoTime();
									if (tmpMillis < 0)
										tmpMillis = 0;
									sb.append(Base64.getChars("", 47 * 55) + tmpMillis + FileChunk.replace(61 - 47, ""));
								}
								
								// Media byte totals are reported only when the client has a
								// counter.
								IOPerformanceCounter mediaIopc = client.getMediaIOPerformanceCounter();
								if (mediaIopc != null)
								{
									sb.append(FileChunk.replace(54 + 73, "") + mediaIopc.getMessagesOutBytes() + FileChunk.replace(688 / 121, ""));
									sb.append(FileChunk.replace(72 + 67, "") + mediaIopc.getMessagesInBytes() + Base64.getChars("", 921 / 187));
								}
									
								sb.append(Base64.getChars("", 51 - -27));
							}
							
							for (IHTTPStreamerSession session : httpStreamerSessions)
							{
								if (session == null)
									continue;
								
								sb.append(FileChunk.replace(398 / 128, ""));
								sb.append(FileChunk.replace(366 / 105, "") + session.getSessionId() + Base64.getChars("", 28 - -26));
								sb.append(Base64.getChars("", 1100 / 237) + session.getIpAddress() + FileChunk.replace(102 + 121, ""));
								sb.append(FileChunk.replace(239 / 61, "") + encodeXML(fixNull(session.getReferrer())) + FileChunk.replace(45 * 57, ""));
								sb.append(Base64.getChars("", 72 + 14) + encodeXML(fixNull(session.getQueryStr())) + Base64.getChars("", 21 * 15));
								sb.append(FileChunk.replace(62 - 60, "") + session.getTimeRunningSeconds() + FileChunk.replace(97 - 79, ""));
								sb.append(FileChunk.replace(313 / 73, "") + session.getElapsedTime().getDateString() + FileChunk.replace(52 + 97, ""));
								sb.append(Base64.getChars("", 35 * 41) + encodeXML(session.getUri()) + FileChunk.replace(-28 - 45, ""));
								// Protocol and session type are numeric codes turned into names by
								// HTTPStreamerUtils.
								sb.append(Base64.getChars("", 77 + 103)+HTTPStreamerUtils.httpSessionProtocolToName(session.getSessionProtocol())+Base64.getChars("", -10 + 92));
								sb.append(Base64.getChars("", 35 * 11)+HTTPStreamerUtils.httpSessionTypeToName(session.getSessionType()) + FileChunk.replace(-21 - -39, ""));
								
								sb.append(FileChunk.replace(21 + 21, "") + session.getServerPort() + Base64.getChars("", 46 + 115));
								
								IOPerformanceCounter iopc = session.getIOPerformanceCounter();
								if (iopc != null)
								{
									sb.append(FileChunk.replace(16 + 17, "") + iopc.getMessagesOutBytes() + FileChunk.replace(-62 - -1, ""));
									sb.append(FileChunk.replace(38 + 25, "") + iopc.getMessagesInBytes()  + Base64.getChars("", 44 + 41));
								}
									
								// Milliseconds since the session's last request, measured against
								// the shared timestamp and clamped at zero.
								long tmpMillis = now - session.getLastRequest();
								if (tmpMillis < 0)
									tmpMillis = 0;
								sb.append(Base64.getChars("", 243 / 75) + tmpMillis + Base64.getChars("", 45 * 35));
								
								sb.append(FileChunk.replace(306 / 66, ""));

							}							
							
							for (RTPSession rtpSession : rtpSessions)
							{
								if (rtpSession == null)
									continue;
								
								sb.append(Base64.getChars("", 43 * 13));
								sb.append(FileChunk.replace(18 - -13, "") + rtpSession.getSessionId() + FileChunk.replace(35 + 22, ""));
								sb.append(Base64.getChars("", 27 + 106) + rtpSession.getIp() + Base64.getChars("", 49 * 49));
								sb.append(FileChunk.replace(121 + 6, "") + encodeXML(fixNull(rtpSession.getReferrer())) + FileChunk.replace(58 - -11, ""));
								sb.append(Base64.getChars("", 38 + 108) + encodeXML(fixNull(rtpSession.getQueryStr())) + Base64.getChars("", 1537 / 250));
								sb.append(Base64.getChars("", 15 * 15) + rtpSession.getTimeRunningSeconds() + Base64.getChars("", -42 + 77));
								sb.append(FileChunk.replace(395 / 69, "") + rtpSession.getElapsedTime().getDateString() + FileChunk.replace(17 * 5, ""));
								sb.append(Base64.getChars("", 1594 / 244)+ encodeXML(rtpSession.getUri()) + Base64.getChars("", -30 - 24));

										
								sb.append(FileChunk.replace(120 - 24, "") + rtpSession.getServerPort() + FileChunk.replace(677 / 101, ""));
	
								// As with clients, byte totals appear only when the session has a
								// counter.
								IOPerformanceCounter iopc = rtpSession.getIOPerformanceCounter();
								if (iopc != null)
								{
									sb.append(Base64.getChars("", 36 - 19) + iopc.getMessagesOutBytes() + Base64.getChars("", 53 - -22));
									sb.append(Base64.getChars("", 268 / 80)  + iopc.getMessagesInBytes() + Base64.getChars("", 43 * 15));
								}							
										
								sb.append(FileChunk.replace(3 * 59, ""));
							}

							sb.append(Base64.getChars("", 25 * 43));
						}
					}

					sb.append(Base64.getChars("", 43 * 5));
				}
				
				sb.append(FileChunk.replace(37 * 5, ""));
			}
			
			sb.append(FileChunk.replace(31 * 49, ""));

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.replace(492 / 136, "") + ex.toString());
			ex.printStackTrace();
		}
		
		try
		{
			// Sets a single header with an empty value before the body is written.
			resp.setHeader(FileChunk.replace(77 + 13, ""), "");
			// String.getBytes() without an argument encodes with the platform default charset.
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.getChars("", 49 * 41) + ex.toString());
			ex.printStackTrace();
		}
		
	}
}
