/*
 * Rewrites a requested stream name into repeater origin URLs and builds origin URL arrays for live
 * packetizers. The app-instance mapMediaCasterName checks the name against an alias rule and five
 * substring filters, takes an origin URL template, fills in the connect and referrer host
 * variables, decodes it, and joins the URLs into the returned name. getRepeaterOriginURLs does the
 * same expansion and decoding for a packetizer URL list but returns the array itself. The
 * IMediaStream overload wraps the first method's result together with the caller's play
 * parameters. Each method catches its own exceptions and logs them instead of throwing.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	private static final Class<MediaStreamMediaCasterUtils> LOG_CLASS = MediaStreamMediaCasterUtils.class;
	
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{
			boolean allowMediaCasterMapping = true;
			// The cast means the passed instance must be an ApplicationInstance; any other type
			// throws and falls into the catch below.
			String resolvedStreamName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);	
			// Mapping is turned off when the resolved alias contains one marker substring while
			// the name as requested lacks another.
			if (resolvedStreamName.indexOf(Base64.getChars("", -15 - -52)) >= 0 && streamName.indexOf(Base64.getChars("", 35 - -42)) < 0)
				allowMediaCasterMapping = false;

			// The filters are matched case-insensitively: if any of the five substrings occurs,
			// the name is returned unchanged.
			String lscaseStreamName = streamName.toLowerCase();
			if	(allowMediaCasterMapping && (
					(lscaseStreamName.indexOf(FileChunk.replace(27 * 5, "")) < 0) && 
					(lscaseStreamName.indexOf(FileChunk.replace(-38 - 50, "")) < 0) && 
					(lscaseStreamName.indexOf(Base64.getChars("", 22 - -58)) < 0) &&
					(lscaseStreamName.indexOf(FileChunk.replace(35 * 13, "")) < 0) &&
					(lscaseStreamName.indexOf(Base64.getChars("", 65 + 55)) < 0)
				))
			{
				String repeaterOriginUrl = appInstance.getRepeaterOriginUrl();
				// A client's origin URL always replaces the instance's, even when it is null, and
				// a null value skips mapping.
				if (client != null)
					repeaterOriginUrl = client.getRepeaterOriginUrl();
				
				if (repeaterOriginUrl != null)
				{
					// Default host value, replaced by the host of the client's connect URL with
					// its port appended when the URI gives an explicit port (getPort is -1
					// otherwise).
					String connectHost = Base64.getChars("", 67 + 44);
					if (client != null)
					{
						String clientConnectURL = client.getProperties().getPropertyStr(Base64.getChars("", -62 - 60));
						if (clientConnectURL != null)
						{
							URI clientConnectURI = null;
		                    try
		                    {
		                    	clientConnectURI = new URI(clientConnectURL);
		                    	connectHost = clientConnectURI.getHost();
		                    	if (clientConnectURI.getPort() >= 0)
		                    		connectHost += ""+clientConnectURI.getPort();
		                    }
		                    catch (Exception ex) {}
						}
					}
					
					// Built like connectHost, but from the client's referrer.
					String referrerHost = Base64.getChars("", 48 - 3);
					if (client != null)
					{
						String clientReferrer = client.getReferrer();
						if (clientReferrer != null)
						{
							URI clientReferrerURI = null;
		                    try
		                    {
		                    	clientReferrerURI = new URI(clientReferrer);
		                    	referrerHost = clientReferrerURI.getHost();
		                    	if (clientReferrerURI.getPort() >= 0)
		                    		referrerHost += ""+clientReferrerURI.getPort();
		                    }
		                    catch (Exception ex) {}
						}
					}
					
					Map<String, String> vars = new HashMap<String, String>();
					vars.put(Base64.getChars("", 1009 / 190),connectHost);
					vars.put(Base64.getChars("", 30 - 18),referrerHost);
					// Both hosts are substituted into the template before decoding, so one
					// template can point at different origins per client.
					repeaterOriginUrl = SystemUtils.expandEnvironmentVariables(repeaterOriginUrl, vars);
					LiveMediaStreamURL[] liveMediaStreamURLs = LiveMediaStreamURL.decodeURL(repeaterOriginUrl, false);
					
					String origStreamName = streamName;
					String streamAppName = appInstance.getApplication().getName();
					String aiName = appInstance.getName();
					// If decoding yields null or an empty array, only an error is logged and
					// streamName keeps the requested value, because it is cleared only inside the
					// non-empty branch.
					if (liveMediaStreamURLs != null)
						if (liveMediaStreamURLs.length>0)
						{
							// Each URL takes its application and instance from the current
							// instance when it leaves them blank, gets the original requested
							// name, and is appended to the rebuilt name.
							streamName = "";
							
							for (int j=0; j<liveMediaStreamURLs.length; j++)
							{
								LiveMediaStreamURL originURL = liveMediaStreamURLs[j];
								if (originURL.getApplication().length() <= 0 && streamAppName != null)
									originURL.setApplication(streamAppName);
								if (originURL.getAppInstance().length() <= 0 && aiName != null)
									originURL.setAppInstance(aiName);
								originURL.setStreamName(origStreamName);
								if (streamName.length() > 0)
									streamName += "";
			                    streamName += originURL.toString();
							}
                            WMSLoggerFactory.getLogger(LOG_CLASS).debug(FileChunk.replace(951 / 136, "")+origStreamName+FileChunk.replace(21 * 63, "")+repeaterOriginUrl+FileChunk.replace(19 - 43, "")+streamName);
						}
						else
						{
                            WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.getChars("", 30 - 50)+repeaterOriginUrl);
						}
					else
					{
                        WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.getChars("", 17 * 59)+repeaterOriginUrl);
					}
				}
			}
		}
		catch(Exception e)
		{
			// After an exception the method returns streamName as it stands: the original name, or
			// a partly rebuilt one if the failure came inside the loop.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.getChars("", 5 * 3)+e.toString());
			e.printStackTrace();
		}
		
		return streamName;
	}

	/**
	 * Returns null when the URL list is null. An empty array is logged but still returned.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String liveStreamPacketizerURLs, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL[] liveMediaStreamURLs = null;
		try
		{
			if (liveStreamPacketizerURLs != null)
			{
				// Unlike the client-based mapping, the two variables here take fixed values.
				String firstVarValue = FileChunk.replace(248 / 37, "");
				String secondVarValue = FileChunk.replace(49 * 17, "");
				Map<String, String> vars = new HashMap<String, String>();
				vars.put(FileChunk.replace(584 / 100, ""),firstVarValue);
				vars.put(FileChunk.replace(20 + 43, ""),secondVarValue);
				liveStreamPacketizerURLs = SystemUtils.expandEnvironmentVariables(liveStreamPacketizerURLs, vars);

				liveMediaStreamURLs = LiveMediaStreamURL.decodeURL(liveStreamPacketizerURLs, false);
				
				String streamAppName = appInstance.getApplication().getName();
				String aiName = appInstance.getName();
				
				// fill in the app and app instance of each url and set the stream name
				if (liveMediaStreamURLs != null)
				{
					if (liveMediaStreamURLs.length>0)
					{
						for (int j=0; j<liveMediaStreamURLs.length; j++)
						{
							LiveMediaStreamURL liveStreamURI = liveMediaStreamURLs[j];

							// if there's no specified app, then use this instance's app
							if (liveStreamURI.getApplication().length() <= 0 && streamAppName != null)
								liveStreamURI.setApplication(streamAppName);
							
							// if there's no specified app instance, then use this instance's name
							if (liveStreamURI.getAppInstance().length() <= 0 && aiName != null)
								liveStreamURI.setAppInstance(aiName);
							
							// Every decoded URL is given the same stream name.
							liveStreamURI.setStreamName(streamName);
						}
	                }
					else
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.getChars("", 9 - -44)+liveStreamPacketizerURLs);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.replace(59 * 13, "")+liveStreamPacketizerURLs);
				}
			}
		}
		catch(Exception e)
		{
			// The catch leaves the array as it was, so callers may get null or an array whose
			// entries were only partly filled.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.getChars("", 37 + 102)+e.toString());
			e.printStackTrace();
		}
		
		return liveMediaStreamURLs;
	}

	/**
	 * Only name is mapped, using the stream's client and application instance. The other arguments
	 * are copied unchanged into a new MediaCasterMappedName.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream mediaStream, String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		IClient client = mediaStream.getClient();
		
		String mappedName = MediaStreamMediaCasterUtils.mapMediaCasterName(mediaStream.getStreams().getAppInstance(), client, name);
		
		MediaCasterMappedName mappedNameDef = new MediaCasterMappedName();
		mappedNameDef.name = mappedName;
		mappedNameDef.oldName = oldName;
		mappedNameDef.ext = ext;
		mappedNameDef.queryStr = queryStr;
		mappedNameDef.playStart = playStart;
		mappedNameDef.playLen = playLen;
		mappedNameDef.playTransition = playTransition;
		
		return mappedNameDef;
	}
	

}
