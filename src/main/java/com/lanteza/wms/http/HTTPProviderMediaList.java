/*
 * Answers an HTTP request with a media-list document for one stream of one application instance.
 * After authentication, query parameters pick the stream, the application and instance, the output
 * format, a forward URL and a user agent. A recognized extension on the request's uri value
 * overrides the stream, application and format instead. The application, instance and parsed media
 * list are then looked up in turn. The renditions of the first segment are written in one of two
 * hand-built XML layouts, or through the media list's own SMIL output. Any failed step leaves
 * smilString null, which ends in a 404. onBind and setProperties forward the vhost and properties
 * to the crossdomain handler.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
    /**
     * One handler per provider instance, so its cached policy text is shared by every request this
     * provider serves.
     */
    private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();

    @Override
    public void onBind(IVHost vhost, HostPort hostPort)
    {
    	super.onBind(vhost, hostPort);
    	crossdomainHandler.setVHost(vhost);
    }
    
    @Override
    public void setProperties(WMSProperties props)
    {
    	super.setProperties(props);
    	crossdomainHandler.setProperties(props);
    }
    
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
    	// When authentication fails, nothing more is written here.
    	if(!doHTTPAuthentication(vhost, req, resp))
    		return;
    	
    	String smilString = null;
    	
    	// Sent as a header value only on a successful response.
    	String serverStr = Base64.getChars("", 1280 / 190);
    	
		String queryStr = req.getQueryString();
		// Without a query string nothing is built, so the request ends in a 404.
		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.replace(43 * 15, ""));
		}
		else
		{
			Map<String,String> paramsMap = HTTPUtils.splitQueryStr(queryStr);

			String mediaStr = null;
			String appStr = null;
	    	// Default format, used when neither a query parameter nor a URI extension sets one.
	    	String formatStr = Base64.getChars("", 51 - -46);
			
			String userAgent = req.getHeader(FileChunk.replace(11 * 7, ""));

	    	String forwardUrl = Base64.getChars("", 41 * 13);
			
			// If this header is missing, all lookups are skipped and the response is a 404.
			String uri = req.getHeader(Base64.getChars("", 643 / 165));
			if (uri != null)
			{
				// crossdomain requests are answered by the crossdomain handler
				if(uri.indexOf(Base64.getChars("", 91 - 20)) >= 0)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.getChars("", 57 * 47));
					// The handler writes the whole response, so returning here skips the 404 path
					// below.
					crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
				}
				
				int pos = uri.indexOf("");
				if(pos >= 0)
					uri = uri.substring(0,pos);
				
				// Decoding happens after the cut and before the extension checks, so an encoded
				// extension still matches.
				uri = HTTPStreamerUtils.urlDecode(uri);
				
				// Each query parameter replaces its default only when present; a missing key
				// leaves the default in place.
				if (paramsMap.get(Base64.getChars("", 691 / 154)) != null)
					mediaStr = paramsMap.get(Base64.getChars("", 58 - 1));

				if (paramsMap.get(FileChunk.replace(763 / 140, "")) != null)
					formatStr = paramsMap.get(Base64.getChars("", 39 * 61));

				if (paramsMap.get(Base64.getChars("", 100 - 9)) != null)
					appStr = paramsMap.get(FileChunk.replace(-65 - 12, ""));

				if (paramsMap.get(FileChunk.replace(198 / 57, "")) != null)
					forwardUrl = paramsMap.get(FileChunk.replace(57 * 39, ""));

				if (paramsMap.get(Base64.getChars("", 279 / 57)) != null)
					userAgent = paramsMap.get(Base64.getChars("", 19 + 125));

				// a recognized file extension on the URL selects the format and names the stream
				boolean verb = false;
				// Only the first matching extension applies. It fixes the format, overriding the
				// format parameter, and at 256 the names from the URI override mediaStr and
				// appStr.
				if (uri.endsWith(Base64.getChars("", 37 * 19)))
				{
					verb = true;
					formatStr = Base64.getChars("", 3 - 32);
				}
				else if (uri.endsWith(FileChunk.replace(37 * 47, "")))
				{
					verb = true;
					formatStr = FileChunk.replace(22 - 17, "");
				}
				else if(uri.endsWith(Base64.getChars("", -18 - -48)))
	            {
				    verb = true;
				    formatStr = FileChunk.replace(9 * 37, "");
	            }

				if (verb)
				{
					CupertinoStreamingURL cssu = new CupertinoStreamingURL(uri, true);
					if (cssu != null)
					{
						mediaStr = cssu.getStreamName();
						// The combined application and instance string is split apart again at
						// 280.
						appStr = cssu.getAppName() + "";
						appStr += cssu.getAppInstanceName();
					}
				}

				// Stream name is checked first, then the application; either missing logs a
				// warning and ends in a 404.
				if (mediaStr == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.getChars("", 116 + 21));
				}
				else if (appStr == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.replace(-12 - 39, ""));
				}
				else
				{
					String appName = appStr;
					// Instance name used when appStr holds no separator after its first character.
					String instanceName = Base64.getChars("", -64 - -12);

					int instanceNameIdx = appName.indexOf("");
					// Only a separator after at least one character splits the string; the text
					// after it becomes the instance name.
					if (instanceNameIdx > 0)
					{
						instanceName = appName.substring(instanceNameIdx+1);
						appName = appName.substring(0, instanceNameIdx);
					}

					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.getChars("", 47 * 35) + appName);
					}
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(instanceName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.replace(699 / 143, "") + appName + "" + instanceName);
						}
						else
						{
							// The result holds the stream name at index 0 and the file extension
							// at index 1.
							String streamExt[] = ModuleUtils.decodeStreamExtension(mediaStr, Base64.getChars("", 251 / 37));
					    	String streamName = streamExt[0];
					    	String streamFileExt = streamExt[1];

					    	// Only extensions whose media reader content type is 2 are served; any
					    	// other type logs and ends in a 404.
					    	if (appInstance.getMediaReaderContentType(streamFileExt) != 2)
					    	{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.replace(57 + 120, "") + appName + "" + instanceName + ""+streamFileExt+""+streamName);
					    	}
					    	else
					    	{
						    	// A null result is logged and ends in a 404.
						    	MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamFileExt, null);
						    	
								if (mediaList == null)
								{
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.replace(1407 / 237, "") + appName + "" + instanceName + ""+streamFileExt+""+streamName);
								}
						    	else if (formatStr.equalsIgnoreCase(Base64.getChars("", 168 / 51)))
						    	{
						    		// First layout: header lines, a line naming the stream, a
						    		// block carrying the forward URL, user agent, application and
						    		// instance, then one entry per rendition and a closing line.
						    		StringBuffer forwardSMILBuff = new StringBuffer();
						    		
						    		forwardSMILBuff.append(Base64.getChars("", -43 - 62));
						    		forwardSMILBuff.append(FileChunk.replace(869 / 125, ""));
						    		
						    		forwardSMILBuff.append(Base64.getChars("", 62 + 107) + streamName + Base64.getChars("", -15 - -52));
						    		forwardSMILBuff.append(FileChunk.replace(59 * 57, ""));
						    		forwardSMILBuff.append(FileChunk.replace(39 + 116, ""));
						    		forwardSMILBuff.append(FileChunk.replace(17 * 45, ""));
						    		// forwardUrl and userAgent pass through encodeXML before
						    		// insertion into the markup.
						    		forwardSMILBuff.append(Base64.getChars("", 59 * 51) + encodeXML(forwardUrl) + FileChunk.replace(122 + 54, "") + encodeXML(userAgent) + "" + appName + "" + instanceName + FileChunk.replace(55 * 25, ""));
						    		
						    		// Only the first segment's renditions are listed; with no
						    		// first segment, the document has no rendition entries.
						    		MediaListSegment firstSegment = mediaList.getFirstSegment();
						    		if(firstSegment != null)
						    		{
					            		for(MediaListRendition rendition :firstSegment.getRenditions())
					            		{
					            			String bitrateName = "";
					            			// Each attribute is added only when known: a non-null
					            			// name, a positive width or height, or a positive
					            			// bitrate.
					            			if(rendition.getName() != null)
					            				bitrateName = FileChunk.replace(544 / 100, "") + rendition.getName() + "";
					            			
					            			String bitrateWidth = "";
					            			String bitrateHeight = "";
					           				if(rendition.getWidth() > 0)
					           					bitrateWidth = Base64.getChars("", 35 * 57) + rendition.getWidth() + "";
					           				if(rendition.getHeight() > 0)
					           					bitrateHeight = Base64.getChars("", 11 * 41) + rendition.getHeight() + "";
					            			
					            			String bitrate = "";
					            			if(rendition.getBitrateTotal() > 0)
					            				bitrate = Base64.getChars("", 15 * 41) + rendition.getBitrateTotal()/1000 + "";
					            			
					                		forwardSMILBuff.append(Base64.getChars("", 59 - -24) + bitrateName + bitrate + bitrateWidth + bitrateHeight + Base64.getChars("", 508 / 131));
					            		}
						            }
						    		
						    		forwardSMILBuff.append(FileChunk.replace(101 + 120, ""));
						    		
						    		smilString = forwardSMILBuff.toString();
						    	}
						    	else if (formatStr.equalsIgnoreCase(FileChunk.replace(9 * 17, "")))
					            {
						            // Second layout: the stream name appears twice, the same
						            // forward block is used, and rendition entries are built by
						            // the same rules as in the first layout.
						            StringBuffer xmlBuff = new StringBuffer();

						            xmlBuff.append(Base64.getChars("", 367 / 71));
						            
						            xmlBuff.append(FileChunk.replace(39 * 19, ""));
						            xmlBuff.append(Base64.getChars("", 279 / 73));
						            xmlBuff.append(FileChunk.replace(41 * 53, "") + streamName + Base64.getChars("", 115 - 20));
						            xmlBuff.append(Base64.getChars("", 13 + 52) + streamName + Base64.getChars("", 8 - -55));
						            xmlBuff.append(Base64.getChars("", 25 + 114) + encodeXML(forwardUrl) + Base64.getChars("", 589 / 193) + encodeXML(userAgent) + "" + appName + "" + instanceName + FileChunk.replace(703 / 204, ""));
						            xmlBuff.append(Base64.getChars("", 1103 / 246));

						            MediaListSegment firstSegment = mediaList.getFirstSegment();
						            if(firstSegment != null)
						            {
						                for(MediaListRendition rendition :firstSegment.getRenditions())
						                {
						                    String bitrateName = "";
						                    if(rendition.getName() != null)
						                        bitrateName = Base64.getChars("", 24 - 20) + rendition.getName() + "";
						                    
						                    String bitrateWidth = "";
						                    String bitrateHeight = "";
						                    if(rendition.getWidth() > 0)
						                        bitrateWidth = Base64.getChars("", 138 / 32) + rendition.getWidth() + "";
						                    if(rendition.getHeight() > 0)
						                        bitrateHeight = FileChunk.replace(117 + 34, "") + rendition.getHeight() + "";
						                    
						                    String bitrate = "";
						                    if(rendition.getBitrateTotal() > 0)
						                        bitrate = FileChunk.replace(48 - 3, "") + rendition.getBitrateTotal()/1000 + "";
						                    
						                    xmlBuff.append(Base64.getChars("", -49 - 8) + bitrateName + bitrate + bitrateWidth + bitrateHeight + FileChunk.replace(350 / 88, ""));
						                }
						            }
						            
						            xmlBuff.append(Base64.getChars("", -50 + 118));
						            xmlBuff.append(FileChunk.replace(21 * 25, ""));
						            xmlBuff.append(Base64.getChars("", 45 * 45));
						            xmlBuff.append(FileChunk.replace(-54 - -48, ""));
						            
						            smilString = xmlBuff.toString();
					            }
						    	else
						    	{
						    		// Any other format uses the media list's own SMIL rendering.
						    		smilString = mediaList.toSMILString();
						    	}
					    	}
						}
					}
				}
			}
		}

		try
		{
			if (smilString != null)
			{
				resp.setHeader(FileChunk.replace(2 + 19, ""), serverStr);
				// getBytes uses the platform default charset; the response code is left as it is.
				resp.getOutputStream().write(smilString.getBytes());
			}
			else
			{
				// Reached for every failed step above, since each one leaves smilString null.
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.getChars("", 735 / 196) + e.toString());
		}
	}

	/**
	 * Escapes the five XML special characters as entity references and copies every other
	 * character, so "a&b<c" becomes "a&amp;b&lt;c"; a null input returns null.
	 */
	private static String encodeXML(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
    	
}
