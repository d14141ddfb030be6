/*
 * Produces the session description text for a stream by resolving the stream name through the
 * application instance and then taking one of four paths, chosen by a marker string in the
 * resolved value: build the text from a URI and its query parameters, fetch it through an RTSP
 * worker, fetch it over HTTP, or read a file under the stream storage path. The HTTP and file
 * paths record the source and a baseline (a CRC32 of the bytes, or the file's modification time
 * and length), so that later doIdle calls can poll for changes and force the media caster to
 * reset. init loads timeouts and poll intervals from the media caster properties, and sessionStop
 * clears the worker and all tracking state. Every shared field is guarded by lock, including the
 * result that the background SDPHTTPCheck writes back from a thread pool thread.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Byte cap (25600) passed to the initial HTTP fetch only; the file path uses its own 2 MB
	 * limit.
	 */
	public static final long MAXSDPFILESIZE = 256L*100L;

	/**
	 * At most one RTSP worker exists; each RTSP attempt replaces it, and it is closed after a
	 * failed connect and on sessionStop.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	/**
	 * Monitor for the worker and all polling fields, shared with SDPHTTPCheck, which runs on
	 * another thread.
	 */
	private Object lock = new Object();

	/**
	 * Milliseconds that getSessionDescriptionData waits for the worker to return SDP text after
	 * connecting; defaults to 8000.
	 */
	private int connectTimeout = 8*1000;
	/**
	 * Milliseconds passed to the worker's doConnect; defaults to 8000.
	 */
	private int rtspTimeout = 8*1000;

	/**
	 * Poll intervals in milliseconds; zero or less disables that kind of polling in doIdle.
	 */
	private int fileCheckInterval = 0;
	private int httpCheckInterval = 0;

	private long lastHttpCheckTime = -1;
	private String httpSdpUrl = null;
	private Checksum sdpChecksum = null;
	/**
	 * When true, doIdle schedules no new HTTP check; a finished SDPHTTPCheck sets it back to
	 * false.
	 */
	private boolean httpCheckPending = false;
	/**
	 * Set by SDPHTTPCheck when the fetched bytes differ from the baseline or cannot be fetched;
	 * doIdle acts on it.
	 */
	private boolean httpSdpChanged = false;
	
	/**
	 * A non-null path means file polling is active; the last-modified time and length are the
	 * baseline compared in doIdle.
	 */
	private String sdpFilePath = null;
	private long lastFileCheckTime = -1;
	private long fileLastModified = -1;
	private long fileLength = -1;
	
	private MediaCaster mediaCaster = null;

    public RTPSessionDescriptionDataProviderBasic()
    {
	}

	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;

		// Each setting falls back to its current value when the property is absent, so the
		// defaults above survive.
		connectTimeout = mediaCaster.getProperties().getPropertyInt(FileChunk.replace(-1 - 19, ""), connectTimeout);
		rtspTimeout = mediaCaster.getProperties().getPropertyInt(Base64.getChars("", 44 - -46), rtspTimeout);
		
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.getChars("", 90 + 55), fileCheckInterval);
		// Two property keys feed the same interval; the second read takes the first result as its
		// default, so the second key wins when both are set.
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.getChars("", 57 + 87), fileCheckInterval);
		
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.getChars("", 82 + 58), httpCheckInterval);
		// Same two-key pattern as the file interval: the second key overrides the first.
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.replace(22 - 35, ""), httpCheckInterval);
		
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.replace(31 - -30, "")+connectTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.replace(41 * 27, "")+rtspTimeout);
	}

	/**
	 * Gets the SessionDescription data for the resolved stream name.
	 * 
	 * @return the SessionDescription data
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int attemptNumber, IRTPSessionDescriptionSessionHandler sessionDescriptionSessionHandler, IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData rtpSessionDescriptionData = new RTPSessionDescriptionData();
		String sdp = null;
		boolean portsNegotiated = false;
		boolean singlePort = false;

		byte sdpBytes[] = null;

		// A null result skips every branch, so the method returns filtered null text with both
		// flags false.
		String localSessionDescriptionData = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, mediaCaster);

		if (localSessionDescriptionData != null)
		{
			
			// URI branch: the SDP text is synthesized from the URI host, port and query string,
			// and the stream is marked single-port.
			if (localSessionDescriptionData.indexOf(FileChunk.replace(17 * 55, "")) >= 0)
			{
				singlePort = true;
				
				// Logging only on attempt zero keeps retries from repeating the message.
				if (attemptNumber == 0)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.replace(80 - 14, "") + appInstance.getContextStr() + Base64.getChars("", 5 * 59) + localSessionDescriptionData);
				}
				
				String uriStr = localSessionDescriptionData;
				String host = null;
				String queryString = null;
				int portnum = -1;
				try
				{
					URI uri = new URI(uriStr);
					if (uri != null)
					{
						host = uri.getHost();
						portnum = uri.getPort();
						queryString = uri.getQuery();
					}
				}
				catch(Exception ex)
				{
					// A parse failure leaves host null, which leads to the warning below and no
					// SDP text.
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.replace(59 * 35, "") + ex.toString());
				}

				if (host != null)
				{
					sdp = "";
					sdp += Base64.getChars("", 17 - 55);
					// One time-seeded random value is written twice on the same line.
					int sessionId = (new Random(System.currentTimeMillis())).nextInt();
					sdp += Base64.getChars("", 12 + 110) + sessionId + " " + sessionId + Base64.getChars("", 92 + 126);
					sdp += FileChunk.replace(-23 - 14, "");
					sdp += FileChunk.replace(547 / 156, "");
					sdp += Base64.getChars("", 558 / 115);
					sdp += FileChunk.replace(23 - -21, "") + host + "\n";

					// URI.getPort returns -1 when the URI has no port, so -1 is written in that
					// case.
					sdp += FileChunk.replace(93 - 24, "") + portnum + Base64.getChars("", 35 * 43);
					sdp += FileChunk.replace(78 + 5, "");
					sdp += FileChunk.replace(536 / 90, "");


					String sprops = null;
					String payload = null;
					String fmtp = null;
					String rtpmap = null;

					int bitrate = -1;
					int fps = -1;
					if (queryString != null)
					{
						String queryParams[] = queryString.split(FileChunk.replace(48 - -45, ""));
						for(int i=0;i<queryParams.length;i++)
						{
							String qp = queryParams[i].trim();
							// Empty entries, such as those produced by repeated separators, are
							// skipped.
							if (qp.length() > 0)
							{
								String param = qp;
								String value = null;
								int index = qp.indexOf("");
								if (index >= 0)
								{
									param = qp.substring(0, index).trim();
									value = qp.substring(index+1).trim();
								}
								
								// Names are matched case-insensitively; a repeated parameter
								// overwrites the earlier value.
								if (param.equalsIgnoreCase(FileChunk.replace(25 * 49, "")))
								{
									sprops = value;
								}
								else if (param.equalsIgnoreCase(Base64.getChars("", 51 * 9)))
								{
									payload = value;
								}
								else if (param.equalsIgnoreCase(Base64.getChars("", 5 - -51)))
								{
									fmtp = value;
								}
								else if (param.equalsIgnoreCase(Base64.getChars("", 597 / 96)))
								{
									rtpmap = value;
								}
								else if (param.equalsIgnoreCase(FileChunk.replace(407 / 103, "")))
								{
									try
									{
										// A non-numeric value is ignored and leaves -1, which the
										// bitrate > 0 test below then omits.
										bitrate = Integer.parseInt(value);
									}
									catch(Exception ex){};
								}
								else if (param.equalsIgnoreCase(Base64.getChars("", 47 - 26)))
								{
									try
									{
										fps = Integer.parseInt(value);
									}
									catch(Exception ex){};
								}
							}
						}
					}
					// Only parameters that were supplied are appended, in this fixed order, each
					// ending with a newline.
					if (sprops != null)
						sdp += FileChunk.replace(126 - 78, "") + sprops + "\n";
					if (payload != null)
						sdp += FileChunk.replace(606 / 199, "") + payload + "\n";
					if (fmtp != null)
						sdp += Base64.getChars("", 566 / 145) + fmtp + "\n";
					if (rtpmap != null)
						sdp += FileChunk.replace(45 * 59, "") + rtpmap + "\n";
					if (bitrate > 0)
						sdp += FileChunk.replace(40 + 65, "") + bitrate + "\n";
					if (fps > 0)
						sdp += Base64.getChars("", 783 / 192) + fps + "\n";
				}
				else
				{
					if (attemptNumber == 0)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.replace(41 + 83, "") + localSessionDescriptionData);
					}
				}
			}
			else if (localSessionDescriptionData.indexOf(Base64.getChars("", 589 / 148)) >= 0)
			{
				// RTSP branch: ports count as negotiated whether or not the connection succeeds.
				portsNegotiated = true;

				String uriStr = localSessionDescriptionData;

				boolean connected = false;

				synchronized (lock)
				{
					// The previous worker is closed before a new one is created, so only one
					// connection is ever held.
					if (rtspWorker != null)
						rtspWorker.close();
					rtspWorker = null;

					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance);
					connected = rtspWorker.doConnect(uriStr, rtspTimeout);
				}

				if (connected)
				{
					long currentTime = System.currentTimeMillis();

					// Polls every 250 ms until the worker has SDP text or connectTimeout elapses;
					// with the 8000 ms default that is about 32 polls. On success the worker is
					// kept for sessionStart and doIdle.
					while (true)
					{
						String sdpStr = null;
						synchronized (lock)
						{
							sdpStr = rtspWorker.getSDPData();
						}
						if (sdpStr != null)
						{
							sdp = sdpStr;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.getChars("", 703 / 147) + appInstance.getContextStr() + Base64.getChars("", 27 * 49));
							break;
						}
						if (System.currentTimeMillis() - currentTime > connectTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.replace(-66 - -2, ""));
							break;
						}
						try
						{
							// An interrupt ends the wait with an error log and leaves the text
							// null.
							Thread.currentThread().sleep(250);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.replace(46 + 23, "")+e.toString());
							break;
						}
					}
				}
				else
				{
					if (attemptNumber == 0)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.replace(38 + 110, "") + localSessionDescriptionData);
					}

					// A failed connect discards the worker so sessionStart and doIdle do not use
					// it.
					synchronized (lock)
					{
						if (rtspWorker != null)
							rtspWorker.close();
						rtspWorker = null;
					}
				}
			}
			else if (localSessionDescriptionData.indexOf(Base64.getChars("", 43 + 82)) >= 0)
			{
				String fileUrl = localSessionDescriptionData;
				if (attemptNumber == 0)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.replace(31 * 33, "") + appInstance.getContextStr() + Base64.getChars("", 13 * 33)
							+ localSessionDescriptionData);
				}

				// HTTP branch: the response is read into memory, capped at MAXSDPFILESIZE bytes.
				sdpBytes = HTTPUtils.HTTPRequestToByteArray(fileUrl, FileChunk.replace(89 - 10, ""), null, null, null, MAXSDPFILESIZE);

				synchronized (lock)
				{
					// Cleared first so a failed fetch disables HTTP polling; on success the CRC32
					// of these exact bytes becomes the baseline for SDPHTTPCheck.
					httpSdpUrl = null;
					if (sdpBytes != null)
					{
						httpSdpUrl = localSessionDescriptionData;
						sdpChecksum = new CRC32();
						sdpChecksum.update(sdpBytes, 0, sdpBytes.length);
						lastHttpCheckTime = System.currentTimeMillis();
					}
				}
				
				if (sdpBytes != null)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.getChars("", 205 / 42) + sdpBytes.length);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.getChars("", 25 * 27));
				}
			}
			else
			{
				// File branch: the resolved value is treated as a path relative to the stream
				// storage path.
				String fullPath = appInstance.getStreamStoragePath() + "" + localSessionDescriptionData;
				if (attemptNumber == 0)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.getChars("", 3 * 45) + appInstance.getContextStr() + Base64.getChars("", 77 + 42) + fullPath.replace("", ""));
				}

				File sdpFile = new File(fullPath);
				if (sdpFile.exists())
				{
					int fileSize = (int) sdpFile.length();
					// Files larger than 2 MB (2097152 bytes) are rejected with a warning and give
					// no text.
					if (fileSize <= (1024*1024*2))
					{
						BufferedInputStream in = null;
						try
						{
							ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
							DataOutputStream out = new DataOutputStream(bytesOut);
							int bufferSize = 1024 * 4;
							byte buffer[] = new byte[bufferSize];
							int count;
							in = new BufferedInputStream(new FileInputStream(sdpFile));
							// Copies the file in 4 KB chunks until read signals end of stream.
							while ((count = in.read(buffer, 0, bufferSize)) > 0)
								out.write(buffer, 0, count);
							sdpBytes = bytesOut.toByteArray();
							
							// The baseline is recorded only after a full read, so a failed read
							// never starts file polling.
							synchronized(lock)
							{
								sdpFilePath = fullPath;
								fileLastModified = sdpFile.lastModified();
								fileLength = sdpFile.length();
								lastFileCheckTime = System.currentTimeMillis();
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.getChars("", -59 - 45) + fullPath + Base64.getChars("", 47 * 19)
									+ e.toString());
						}

						// The close runs in its own try, after the read succeeds or fails, so a
						// close failure is logged separately.
						try
						{
							if (in != null)
								in.close();
							in = null;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.replace(-56 - -51, "") + fullPath + FileChunk.replace(51 * 17, "")
									+ e.toString());
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.replace(-18 - 9, "") + fullPath + FileChunk.replace(-14 - -26, "")
								+ fileSize);
					}
				}
				else
				{
					if (attemptNumber == 0)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.replace(1329 / 252, "") + fullPath.replace("", ""));
					}
				}
			}
		}

		if (sdpBytes != null)
		{
			try
			{
				// Bytes from the HTTP and file branches are decoded with the platform default
				// charset; the URI and RTSP branches set the text directly.
				sdp = new String(sdpBytes);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.getChars("", 780 / 124) + localSessionDescriptionData + Base64.getChars("", 710 / 197) + e.toString());
			}
		}
		
		
		// Text from every branch, including null, passes through the overridable filter.
		rtpSessionDescriptionData.setSessionDescriptionData(filterSessionDescriptionData(sdp));
		rtpSessionDescriptionData.setPortsNegotiated(portsNegotiated);
		rtpSessionDescriptionData.setSinglePort(singlePort);

		return rtpSessionDescriptionData;
	}

	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean sessionResetNeeded = false;
		// One timestamp is used for both checks and stored as the new check time.
		long currentTime = System.currentTimeMillis();

		synchronized(lock)
		{
			// Example: with an interval of 5000 and a last check at time 10000, the next file
			// check happens once the time passes 15000.
			if (sdpFilePath != null && fileCheckInterval > 0 && currentTime - lastFileCheckTime > fileCheckInterval)
			{
				try
				{
					File sdpFile = new File(sdpFilePath);
					if (sdpFile.exists())
					{
						long currentFileLastModified = sdpFile.lastModified();
						long currentFileLength = sdpFile.length();
						
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.replace(154 / 32, "")+sdpFile.getAbsolutePath()+FileChunk.replace(9 - 53, "")+fileLastModified+""+currentFileLastModified+FileChunk.replace(9 + 81, "")+fileLength+""+currentFileLength);
						
						// A change in either the modification time or the length counts as an
						// edit; clearing the path stops further polling until the file is read
						// again.
						if (fileLastModified != currentFileLastModified || fileLength != currentFileLength)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.replace(25 * 37, "")+sdpFile.getAbsolutePath()+FileChunk.replace(21 + 122, "")+fileLastModified+""+currentFileLastModified+FileChunk.replace(78 + 27, "")+fileLength+""+currentFileLength);
							sdpFilePath = null;
							sessionResetNeeded = true;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.replace(-64 - -16, "")+sdpFile.getAbsolutePath()+FileChunk.replace(17 * 45, ""));
						sdpFilePath = null;
						sessionResetNeeded = true;
					}
				}
				catch(Exception e) {};
				// The check time advances even when the check throws, so a failing check is
				// retried only after the next interval.
				lastFileCheckTime = currentTime;
			}
			
			
			if (httpSdpUrl != null)
			{
				// A change reported by a finished background check takes priority over scheduling
				// another one.
				if (httpSdpChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.replace(29 * 3, "")+httpSdpUrl+FileChunk.replace(37 * 37, ""));
					httpSdpUrl = null;
					sessionResetNeeded = true;
				}
				else
				{
					if (httpCheckInterval > 0 && currentTime - lastHttpCheckTime > httpCheckInterval && !httpCheckPending)
					{
						// The check receives the current URL and baseline, runs on the virtual
						// host's thread pool, and reports back through httpSdpChanged.
						mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpSdpUrl, sdpChecksum));
						lastHttpCheckTime = currentTime;
					}
				}
			}

			// The worker's idle work is skipped on a cycle that already needs a reset.
			if (!sessionResetNeeded)
			{
				if (rtspWorker != null)
					rtspWorker.doIdle();
			}
		}
		// forceReset is called after the lock is released.
		if (sessionResetNeeded)
			mediaCaster.forceReset();
		return sessionResetNeeded;
	}

	/**
	 * Returns the text unchanged; a subclass can override it to rewrite the SDP before it is
	 * stored, and it receives null when no branch produced text.
	 */
	protected String filterSessionDescriptionData(String sdp)
	{
		return sdp;
	}
	
	/**
	 * Logs the RTSP request only when debug is on, so the request's toString is not built
	 * otherwise; subclasses can override it.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest rtspRequest)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
		{
			logger.debug(Base64.getChars("", 27 - 39) + rtspRequest.toString());
		}
	}

	/**
	 * Passes the session to the RTSP worker if one exists; it does nothing for the URI, HTTP and
	 * file branches.
	 */
	public void sessionStart(RTPSession rtpSession)
	{
		synchronized (lock)
		{
			if (rtspWorker != null)
				rtspWorker.sessionStart(rtpSession);
		}
	}

	/**
	 * Closes the worker and resets all file and HTTP tracking fields to their initial values,
	 * which stops doIdle from polling or forcing resets.
	 */
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized (lock)
		{
			if (rtspWorker != null)
				rtspWorker.close();
			rtspWorker = null;

			sdpFilePath = null;
			lastFileCheckTime = -1;
			fileLastModified = -1;
			fileLength = -1;
			
			httpSdpUrl = null;
			lastHttpCheckTime = -1;
			sdpChecksum = null;
			httpSdpChanged = false;
		}
	}

	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	public void setMediaCaster(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
	}
	
	/**
	 * One background comparison of the URL's current content against the baseline CRC32; a failed
	 * fetch counts as a change, while an exception leaves the state unchanged.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum expectedChecksum = null;
		public SDPHTTPCheck(String url,Checksum expectedChecksum)
		{
			this.url = url;
			this.expectedChecksum = expectedChecksum;
		}
		
		public void run()
		{
			boolean changed = false;
			try
			{
				// This fetch passes no size cap, unlike the initial fetch.
				byte buffer[] = HTTPUtils.HTTPRequestToByteArray(url, Base64.getChars("", 87 + 104), null, null);
				if (buffer != null)
				{
					Checksum checksum = new CRC32();
					checksum.update(buffer, 0, buffer.length);

					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.getChars("", -3 - 4) + url + FileChunk.replace(2 - -40, "") + checksum.getValue() + "" + expectedChecksum.getValue());
					
					// Compares only the 32-bit CRC values, so any byte difference that changes the
					// CRC counts as a change.
					if (checksum.getValue() != expectedChecksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.getChars("", 53 + 120) + url + Base64.getChars("", 118 - 45) + checksum.getValue() + "" + expectedChecksum.getValue());
						changed = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.replace(48 + 91, "") + url + Base64.getChars("", 97 + 125));
					changed = true;
				}
			}
			catch(Exception ex) {};
			
			// Uses the enclosing provider's lock, so the write is seen by the next doIdle call.
			synchronized(lock)
			{
				if (changed)
					httpSdpChanged = true;
				
				httpCheckPending = false;
			}
		}
	}
}
