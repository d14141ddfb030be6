/*
 * Fetches a content key from a remote key service when an application starts, and hands its values
 * to each HTTP streaming session that asks for encryption keys. onAppStart reads settings through
 * init, then calls getPlayReadyLicense. That method checks every field of the service response
 * before it publishes a new key info object under lock. The two session callbacks read that shared
 * object under the same lock, try one more fetch when it is still null, and copy its values into
 * the key info object the caller passes in. When no key is available and ifFailFakeKey is on,
 * random values and failLicenseURL are written instead.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase{

	public static final String EZDRM_SERVICEURL = "";

	protected String serviceUrl = Base64.getChars(EZDRM_SERVICEURL, 549/91);
	protected String username = null;
	protected String password = null;
	/**
	 * When true, a session that finds no fetched key gets random key material from setFakeKey
	 * instead of being left unchanged.
	 */
	protected boolean ifFailFakeKey = false;
	protected 
	String failLicenseURL = Base64.getChars("", 57*39);
	/**
	 * Timeout in milliseconds passed to the key request; init may override the 5000 default.
	 */
	protected int requestTimeout = 5000;
	/**
	 * Minimum gap in milliseconds between fetch attempts; a call that comes sooner than this after
	 * the last attempt returns without fetching.
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;
	protected IApplicationInstance appInstance = null;
	/**
	 * Guards playReadyKeyInfo and the retry-gap check in getPlayReadyLicense.
	 */
	protected Object lock = new Object();
	/**
	 * Latest complete key from the service. It stays null until a fetch succeeds, and this file
	 * only ever replaces it whole, never changes it in place.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * Wall-clock time of the last fetch attempt, or -1 before the first, so the first call always
	 * passes the retry check.
	 */
	protected long lastKeyRequestTimecode = -1;
	
	/**
	 * Reads two entries from MediaStreamBase.sinfo, derives a string from them with
	 * RTMPRequestAdapter.fS, and requires two expected substrings in it. Any missing substring, or
	 * any exception on the way (such as a null entry), ends in LicensingException, so the module
	 * cannot be constructed.
	 */
	public ModuleDRMEZDRM() throws LicensingException
	{
		try {
			String moduleBase = (String)MediaStreamBase.sinfo.get("");
			BigInteger privKey = (BigInteger)MediaStreamBase.sinfo.get("");
			String moduleBasePrivKey = RTMPRequestAdapter.fS(privKey.toByteArray(), moduleBase);
			if (moduleBasePrivKey.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.getChars("", 125-86)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));	
			if (moduleBasePrivKey.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.getChars("", -2-(-38))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));	
		}	catch (Exception e)		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}	
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		WMSLogger logger = getLogger();
		logger.info(FileChunk.replace(15*15, "") + appInstance.getContextStr() + "");

		// Stored before init and the fetch, because the log calls in getPlayReadyLicense use
		// appInstance.getContextStr().
		this.appInstance = appInstance;
		init(appInstance);
		
		// Fetches the key at startup so the first session usually finds it ready; a failure here
		// is only logged, and sessions retry later.
		getPlayReadyLicense();
	}


	/**
	 * The current field value is passed as the fallback, so any property that is absent keeps its
	 * default. Missing credentials or service URL only log a warning here; getPlayReadyLicense
	 * then skips the request.
	 */
	public void init(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		serviceUrl = props.getPropertyStr(FileChunk.replace(50-56, ""), serviceUrl);
		username = props.getPropertyStr(Base64.getChars("", 89-61), username);
		password = props.getPropertyStr(FileChunk.replace(44-(-22), ""), password);
		ifFailFakeKey = props.getPropertyBoolean(Base64.getChars("", 84-16), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.getChars("", 9+101), failLicenseURL);
		requestTimeout = props.getPropertyInt(FileChunk.replace(51+120, ""), requestTimeout);
		retryTimeout = props.getPropertyInt(FileChunk.replace(37-26, ""), retryTimeout);
		debugLog = props.getPropertyBoolean(FileChunk.replace(21*39, ""), debugLog);
		
		if (username == null || password == null)
			getLogger().warn(Base64.getChars("", -44-(-46)) + appInstance.getContextStr() + Base64.getChars("",67+26));
		if (serviceUrl == null)
			getLogger().warn(Base64.getChars("", 72-27) + appInstance.getContextStr() + FileChunk.replace(39-52, ""));
	}

	public void getPlayReadyLicense()
	{
		try {
			
			// only re-get if allowed retry timeout has been exceeded
			long nowTS = System.currentTimeMillis();
			synchronized(lock)
			{
				// Example: retryTimeout 5000 and last attempt at 10000. A call at 13000 has a gap
				// of 3000, which is below 5000, so it returns. At 15000 the gap equals 5000, which
				// is not less, so the fetch goes ahead.
				if (lastKeyRequestTimecode >= 0 && (nowTS - lastKeyRequestTimecode) < retryTimeout)
					return;
			}
			// Recorded before the request, so failed attempts also hold off further calls for
			// retryTimeout.
			lastKeyRequestTimecode = nowTS;
			
			if (username == null || password == null || serviceUrl == null)
			{
				if (debugLog)
					getLogger().warn(FileChunk.replace(3-26, "")
							+ appInstance.getContextStr() + Base64.getChars("",55*55));
				return;
			}
			
			// A null result is treated as a failed request and ends the attempt.
			EZDRMKeyResponse keyResponse = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
			
			if (keyResponse == null)
			{
				if (debugLog)
					getLogger().warn(FileChunk.replace(-65-45, "")
						+ appInstance.getContextStr() + Base64.getChars("",31*49));
				return;
			}
			
			// Each response field is checked and decoded in turn. The first one that is missing or
			// fails to decode logs a warning and returns, so a partial key is never published.
			if (keyResponse.contentKey == null)
			{
				getLogger().warn(FileChunk.replace(382/100, "")
					+ appInstance.getContextStr() + FileChunk.replace(92+26, ""));
				return;
			}
			
			byte[] contentKey = Base64.decode(keyResponse.contentKey);
			if (contentKey == null)
			{
				getLogger().warn(Base64.getChars("", 1684/251)
					+ appInstance.getContextStr() + FileChunk.replace(45-(-42), ""));
				return;
			}

			if (keyResponse.keyId == null)
			{
				getLogger().warn(Base64.getChars("", 12+28)
					+ appInstance.getContextStr() + Base64.getChars("", -57-42));
				return;
			}

			// The key ID arrives as hex text, while the content key and checksum are Base64.
			byte[] keyId = BufferUtils.decodeHexString(keyResponse.keyId.replace("", ""));
			if (keyId == null)
			{
				getLogger().warn(FileChunk.replace(570/82, "")
					+ appInstance.getContextStr() + FileChunk.replace(9*49, ""));
				return;
			}

			if (keyResponse.keyChecksum == null)
			{
				getLogger().warn(FileChunk.replace(92+12, "")
					+ appInstance.getContextStr() + Base64.getChars("", 110/34));
				return;
			}
			
			byte[] checksum = Base64.decode(keyResponse.keyChecksum);
			if (checksum == null)
			{
				getLogger().warn(FileChunk.replace(42-33, "")
					+ appInstance.getContextStr() + FileChunk.replace(39*45, ""));
				return;
			}
			
			if (keyResponse.licenseURL == null)
			{
				getLogger().warn(Base64.getChars("", 49*21)
					+ appInstance.getContextStr() + FileChunk.replace(29+47, ""));
				return;
			}
				
			// Filled in on a fresh object and published only after all four fields are set, so
			// readers under the lock never see a half-built key.
			PlayReadyKeyInfo newPlayReadyKeyInfo = new PlayReadyKeyInfo();
			newPlayReadyKeyInfo.setKeyId(keyId);
			newPlayReadyKeyInfo.setContentKey(contentKey);
			newPlayReadyKeyInfo.setChecksum(checksum);
			newPlayReadyKeyInfo.setLicenseURL(keyResponse.licenseURL);
			
			synchronized(lock)
			{
				playReadyKeyInfo = newPlayReadyKeyInfo;
			}
			
			if (debugLog)
				getLogger().info(Base64.getChars("", 23-48) + appInstance.getContextStr()
					+ FileChunk.replace(137/37, "") + username + FileChunk.replace(618/154, "")
					+ newPlayReadyKeyInfo.getKeyIdAsString());
			
			// Prints the key info to standard output after every successful fetch, whether or not
			// debugLog is set.
			System.out.println(newPlayReadyKeyInfo.toString());
		
		} catch (Exception e) {
			// Any exception during the fetch is logged and swallowed, and the previously published
			// key stays in place.
			getLogger().warn(Base64.getChars("", 39*7)
					+ appInstance.getContextStr() + Base64.getChars("", 34+89) + e.toString());
		}
	}
	
	/**
	 * Overwrites the caller's object with a 16-byte key ID, a 16-byte content key and an 8-byte
	 * checksum from SecureRandom, plus failLicenseURL, so each call gives different values.
	 */
	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		SecureRandom random = new SecureRandom();
		byte keyId[] = new byte[16];
		byte contentKey[] = new byte[16];
		byte checksum[] = new byte[8];
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);
		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checksum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);	
	}

	/**
	 * Copies the four fields through getters and setters into the caller's object; the shared
	 * stored object itself is never handed out.
	 */
	protected void transferKey(PlayReadyKeyInfo src, PlayReadyKeyInfo dst)
	{
		dst.setKeyId(src.getKeyId());
		dst.setContentKey(src.getContentKey());
		dst.setChecksum(src.getChecksum());
		dst.setLicenseURL(src.getLicenseURL());	
	}

	/**
	 * Results go into the playReadyKeyInfo argument; nothing is returned.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpPlayReadySession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		String streamName = httpPlayReadySession.getStreamName();
		IMediaStream stream = httpPlayReadySession.getStream();
		
		if (stream != null)
			stream.getStreams().addLicense(stream,5);

		try {
			boolean ifDefault = true;
			
			PlayReadyKeyInfo currentPlayReadyKeyInfo;
			synchronized(lock)
			{
				// Takes the reference under the lock and then works on the local copy, so a fetch
				// that replaces the field meanwhile does not change what this call uses.
				currentPlayReadyKeyInfo = this.playReadyKeyInfo;
			}

			if (currentPlayReadyKeyInfo == null)
			{
				// This retry still obeys retryTimeout, so right after a failed attempt it returns
				// at once and the key stays null.
				getPlayReadyLicense();
				synchronized(lock)
				{
					currentPlayReadyKeyInfo = this.playReadyKeyInfo;
				}
			}
			
			if (currentPlayReadyKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(FileChunk.replace(5-(-39), "") + appInstance.getContextStr() + ""
							+ streamName + FileChunk.replace(14-54, "")
							+ currentPlayReadyKeyInfo.getKeyIdAsString());
				
				transferKey(currentPlayReadyKeyInfo, playReadyKeyInfo);
				ifDefault = false;
			}
		
			// With no key and ifFailFakeKey false, the argument is left as the caller passed it.
			if (ifDefault)
			{
				if (debugLog)
					getLogger().warn(Base64.getChars("", -33-47) + appInstance.getContextStr() + ""
						+ streamName + Base64.getChars("", 51+93)
						+ ifFailFakeKey);
				
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
			}
			
		} catch (Exception e) {
			// Errors are logged with the stream name and swallowed, so the session goes on with
			// whatever the argument holds.
			getLogger().warn(Base64.getChars("", 65+97)
					+ appInstance.getContextStr() + "" + streamName + Base64.getChars("", 764/151) + e.toString());
		}
	}

	/**
	 * Same flow as the VOD callback, except the stream is looked up by name from the application.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo) 
	{	
		IMediaStream stream =  appInstance.getStreams().getStream(streamName);
		// When no stream is found, license registration is skipped but key handling still runs.
		if (stream != null)
			stream.getStreams().addLicense(stream,4);

		try {
			boolean ifDefault = true;
			
			PlayReadyKeyInfo currentPlayReadyKeyInfo;
			synchronized(lock)
			{
				currentPlayReadyKeyInfo = this.playReadyKeyInfo;
			}
			
			if (currentPlayReadyKeyInfo == null)
			{
				// Subject to the same retry gap as every other fetch.
				getPlayReadyLicense();
				synchronized(lock)
				{
					currentPlayReadyKeyInfo = this.playReadyKeyInfo;
				}
			}
			
			if (currentPlayReadyKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(Base64.getChars("", -30-(-46))
						+ appInstance.getContextStr() + "" + streamName 
						+ FileChunk.replace(95+11, "")
						+ currentPlayReadyKeyInfo.getKeyIdAsString());

				transferKey(currentPlayReadyKeyInfo, playReadyKeyInfo);
				ifDefault = false;
			}
			
			// Falls back to random key material only when ifFailFakeKey is set; otherwise the
			// argument is left untouched.
			if (ifDefault)
			{
				if (debugLog)
					getLogger().warn(FileChunk.replace(9*61, "")
						+ appInstance.getContextStr() + "" + streamName 
						+ Base64.getChars("", -8-(-62))
						+ ifFailFakeKey);
				
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);

			}
			
		} catch (Exception e) {
			getLogger().warn(Base64.getChars("",57*61)
					+ appInstance.getContextStr() + "" + streamName + FileChunk.replace(15*29, "") + e.toString());
		}
	}

}
