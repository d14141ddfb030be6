/*
 * Serves a still image grabbed from a live stream's transcoder over HTTP. onHTTPRequest
 * authenticates and reads the stream, application, format and size from the query string. It then
 * walks vhost, application, instance, stream, transcoder and source video, logging a warning and
 * stopping at the first missing link. It hands a GrabResult to the source video's grabFrame and
 * polls that object until image bytes appear or maxWaitMillis passes. GrabResult is the only state
 * shared between the request thread and the thread that delivers the frame, and its synchronized
 * accessors guard the byte array; any failure leaves the bytes null and the reply is a 404.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{	
	
	/**
	 * Callback target for one frame grab: it converts the delivered native frame to an image,
	 * encodes it in imageFormat and stores the bytes for the polling request thread to pick up.
	 */
	class GrabResult implements ITranscoderFrameGrabResult
	{
		byte[] imageBytes = null;
		/**
		 * These are defaults only; onHTTPRequest overwrites both fields before starting the grab,
		 * because onGrabFrame reads them when the frame arrives.
		 */
		String imageFormat = FileChunk.replace(372 / 110, "");
		String streamKey = FileChunk.replace(-1 - -62, "");
		
		public void onGrabFrame(TranscoderNativeVideoFrame videoFrame)
		{		
			// A null image stores nothing, so the waiting request times out and answers 404.
			BufferedImage image = TranscoderStreamUtils.nativeImageToBufferedImage(videoFrame);			
			if(image != null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(Base64.getChars("", 22 + 100)+streamKey + Base64.getChars("", 4 - -29)+ imageFormat  + FileChunk.replace(-25 - -27, "")+image.getWidth() + "" +image.getHeight() + FileChunk.replace(25 * 61, "")+videoFrame.getTimecode());
				try
				{
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					// One specific format value is mapped to a different writer name for ImageIO;
					// any other value is passed through unchanged.
					ImageIO.write(image, imageFormat.equals(FileChunk.replace(39 + 118, "")) ? FileChunk.replace(88 + 83, "") : imageFormat, os);
					// Locks the same monitor as the synchronized getBytes, so the request thread
					// polling getBytes sees the completed array.
					synchronized (this) {
						this.imageBytes = os.toByteArray();										
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.getChars("", 21 * 53)+streamKey + FileChunk.replace(-10 - 63, "")  + e.toString());							
				}
			}				
		}

		public synchronized byte[] getBytes()
		{
			return imageBytes;
		}
	}
	
	  
	/**
	 * Upper bound on how long a request waits for a frame, and the sleep between checks; both can
	 * be overridden in setProperties.
	 */
	int maxWaitMillis = 1500;
	int pollIntervalMillis = 50;
	
	@Override
	public void setProperties(WMSProperties properties)
	{
		super.setProperties(properties);
		// Each property falls back to the current field value when absent, so unset properties
		// keep the defaults above.
		maxWaitMillis = properties.getPropertyInt(Base64.getChars("", -58 - -7), maxWaitMillis);
		pollIntervalMillis = properties.getPropertyInt(Base64.getChars("", -36 - -27), pollIntervalMillis);		
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{	    
		// When authentication fails the method returns at once and writes no body or status here.
		if(!doHTTPAuthentication(vhost, req, resp))
			return;
		
		byte[] bytes = null;
		String imageFormat = Base64.getChars("", 27 * 37);
	    String queryStr = req.getQueryString();
	    
	    if (queryStr == null)
	    {
	    	WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.replace(45 * 59, "")); 
	    }
	    else
	    {
		    Map<String, String> paramMap = HTTPUtils.splitQueryStr(queryStr);
	
		    String streamName = paramMap.get(Base64.getChars("", 31 * 33));
			if (streamName == null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.getChars("", -12 - -28));           	
			}
			else
			{
			    String appStr = paramMap.get(FileChunk.replace(63 * 19, ""));
				if (appStr == null)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.replace(37 * 37, "")); 	
				}
				else
				{
				    String streamFormat = paramMap.get(FileChunk.replace(501 / 103, ""));
					if (streamFormat == null)
						streamFormat = Base64.getChars("", 51 * 31);
					
					// The format is trimmed and lower-cased, and one value is rewritten to another
					// before it is used both for encoding and in the reply's content type header.
					imageFormat = streamFormat.trim().toLowerCase();
					if (imageFormat.equals(FileChunk.replace(127 - 76, "")))
						imageFormat = Base64.getChars("", -53 - 25);

					int iThumbWidth = 0;
					int iThumbHeight = 0;	
				    String streamSize = paramMap.get(FileChunk.replace(31 * 53, ""));
					if (streamSize != null)
					{
						// Width and height come from either side of the separator position; if a
						// parse throws, whatever was already parsed stays and the rest stays 0,
						// and the check before grabFrame then falls back to the unsized grab.
						int pos = streamSize.indexOf("");
						try
						{
							String thumbWidth = streamSize.substring(0,pos);
							iThumbWidth = Integer.parseInt(thumbWidth);
	
							String thumbHeight = streamSize.substring(pos+1);
							iThumbHeight = Integer.parseInt(thumbHeight);
						}
						catch(Exception e)
						{
						}
					}		
					
					String appName = appStr;
					String appInstName = Base64.getChars("", 678 / 226);
					// Only a separator after the first character splits the parameter into
					// application and instance names; otherwise the default instance name above is
					// used.
					int pos = appName.indexOf("");
					if (pos > 0)
					{
						appInstName = appName.substring(pos+1);
						appName = appName.substring(0,pos);
					}
					
					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.replace(224 / 59, "") + appName);
					}
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.getChars("", 11 + 91) + appName +  "" + appInstName);
						}
						else			
						{
							IMediaStream mediaStream = appInstance.getStreams().getStream(streamName);
							if (mediaStream == null)
							{
								WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.replace(112 - 70, "") + appName +  "" + appInstName + FileChunk.replace(317 / 90, "")  + streamName);
							}
							else
							{
								// The transcoder is fetched by key and cast; a missing transcoder
								// or transcoding stream only logs and leaves bytes null.
								LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder) mediaStream.getLiveStreamTranscoder(FileChunk.replace(11 * 51, ""));
								if (liveStreamTranscoder == null)
								{
									WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.getChars("", 53 + 15) + appName +  "" + appInstName + "" + streamName + Base64.getChars("", 205 / 48));
								}
								else
								{
									TranscoderStream transcoderStream = liveStreamTranscoder.getTranscodingStream();
									if (transcoderStream == null)
									{
										WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.getChars("", 71 + 82) + appName +  "" + appInstName + "" + streamName + Base64.getChars("", -85 + 111));
									}
									else
									{
										 TranscoderStreamSourceVideo transcoderSourceVideo = transcoderStream.getSource().getVideo();
										 if (transcoderSourceVideo != null)
										 {											
											 // Format and key must be set before grabFrame, since
											 // the frame callback may run as soon as the grab is
											 // requested.
											 GrabResult grabResult = new GrabResult();
											 grabResult.imageFormat = imageFormat;
											 grabResult.streamKey = appName +  "" + appInstName + "" + streamName;
											 // A size is passed only when both dimensions are
											 // positive; for example, 320 by 0 falls back to the
											 // default-size grab.
											 if (iThumbWidth > 0 && iThumbHeight > 0)
											 {
												 transcoderSourceVideo.grabFrame(grabResult,iThumbWidth,iThumbHeight);
											 }
											 else
											 {
												 transcoderSourceVideo.grabFrame(grabResult);
											 }
											 
											 // poll for the grabbed image until it arrives or the wait time runs out
											 long startTime = System.currentTimeMillis();						 
											 while(true)
											 {
												 // Elapsed time is checked before the bytes are read,
												 // so a frame arriving after maxWaitMillis is
												 // ignored; with 1500 and 50 the loop sleeps roughly
												 // 30 times before giving up.
												 if (System.currentTimeMillis() - startTime > maxWaitMillis)
													 break;
												 bytes = grabResult.getBytes();
												 if (bytes != null)
													 break;
												 
												 try
												 {
													 // An interruption is swallowed, and the loop carries
													 // on until the deadline passes or the bytes arrive.
													 Thread.currentThread().sleep(pollIntervalMillis);
												 }
												 catch(Exception e)
												 {
												 }
											 }							 
										 }
										 else
										 {
											 WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.replace(1045 / 233, "") + appName +  "" + appInstName + "" + streamName + Base64.getChars("", 912 / 205));
										 }
									}
								}								
							}
						}
					}
				}
			}
	    }


	    try
	    {
		    // Every earlier failure path leaves bytes null, so all of them end here as a 404 with
		    // no body.
		    if (bytes != null)
		    {
		        resp.setHeader(Base64.getChars("", 53 - 35), Base64.getChars("", 821 / 199) + imageFormat);
		        resp.getOutputStream().write(bytes);
		    }
		    else    
		    {
		        resp.setResponseCode(404);
		    }
	    }
	    catch (Exception e)
	    {
			// Errors while writing the response are logged, not rethrown.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.getChars("", 857 / 230) + e.toString());			        
	    }
	    
	    
	}
}
