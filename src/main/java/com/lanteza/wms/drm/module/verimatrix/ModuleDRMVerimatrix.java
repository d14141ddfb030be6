/*
 * Supplies encryption keys for Cupertino HTTP streams, both VOD sessions and live packetizers,
 * from a key server. onAppStart reads the settings, builds the stream-to-resource mapper and the
 * prefetch cache, then starts a pinger thread that tracks server health. Each encryption callback
 * maps the stream name to a resource, lets fillInResource derive its position and chunk counts,
 * and gets keys through preFetchCache, which can prefetch the next rotation position. Per-index or
 * per-packetizer state lives in a VerimatrixSession kept in that object's properties, and
 * per-chunk state in a VerimatrixKey kept on the CupertinoEncInfo. The lock field guards the
 * server fields and each key's sent flag.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ModuleDRMVerimatrix extends ModuleBase
{
	/**
	 * Per-chunk record of the resource, session and rotation position a VOD key URL was issued
	 * for; the key-bytes request reads it back, and sent marks that bytes were delivered, always
	 * read and written under lock.
	 */
	class VerimatrixKey
	{
		boolean sent = false;
		long resourceId = -1;
		long position = 0;
		String sessionId = null;
	}
	
	/**
	 * State shared by all requests on one VOD index or one live packetizer: keyId comes from the
	 * playlist lookup, needKey stays true until a key is set, and keyReady becomes true once one
	 * has been set.
	 */
	class VerimatrixSession
	{
		String keyId = null;
		String sessionId = null;
		boolean needKey = true;
		boolean keyReady = false;
		
	}
	public final static String SESSIONPROPNAME = "";
	public final static String KEYPROPNAME = "";
	public final static String VTYPE_LIVE = "";
	public final static String VTYPE_VOD = "";
	/**
	 * Length in bytes of every key buffer built here, both the zero-filled VOD placeholder and the
	 * random fallback key.
	 */
	public final static int CUPERTINO_KEYLENGTH  = 16;

	protected boolean debugLog = false;
	protected boolean useBackdoorURL = false;
	protected String serverIpAddress = null;
	protected int serverPort = 12684;
	protected boolean serverSecure = false;
	/**
	 * When true, a failed key lookup still puts a random 16-byte key and failLicenseURL on the
	 * chunk instead of leaving it unset.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL  = Base64.getChars("", 102 + 84);
	protected int requestTimeout = 5000;
	protected int pingTimeout = 4000;
	protected int pingInterval = 4000;
	/**
	 * Default rotation period for resources that give a negative interval; 0 turns rotation off,
	 * and it is divided by the chunk duration targets, so it uses their units.
	 */
	protected int keyRotateInterval = 0;
	protected int defaultPositionCount = 1;
	/**
	 * When true, VOD positions come from the HTTP session id rather than from the chunk index.
	 */
	protected boolean vodPerSessionKeys = false;
	protected boolean callCreate = false;
	protected String streamToResourceMapperPath = FileChunk.replace(7 * 5, "");
	protected String cupertinoLiveStreamPacketizer = Base64.getChars("", 41 * 59);
	protected IApplicationInstance appInstance = null;
	protected VerimatrixPinger pinger = null;
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
	protected boolean serverAvailable = true;
	/**
	 * Guards serverIpAddress, serverAvailable and every VerimatrixKey.sent flag across request
	 * threads and the pinger.
	 */
	protected Object lock = new Object();
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	protected int liveChunkDurationTarget = 10000;
	protected int vodChunkDurationTarget = 10000;

    /**
     * Created in loadProperties, so the fallback paths that synchronize on it depend on onAppStart
     * having run first.
     */
    protected Random rnd = null;

    /**
     * Refuses to build the module unless the server license allows it: a string is produced by
     * RTMPRequestAdapter.fS from two values in MediaStreamBase.sinfo, and two required entries
     * must both appear in it.
     */
    public ModuleDRMVerimatrix() throws LicensingException
    {
        // the server license has to enable this module
        try
        {
            String key = (String) MediaStreamBase.sinfo.get("");
            BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get("");
            String decStr = RTMPRequestAdapter.fS(bi.toByteArray(), key);
            
            
            if (decStr.indexOf(""
            		+ ((String) MediaStreamBase.sinfo.get(FileChunk.replace(316 / 102, ""))) + ""
            		+ RTMPRequestAdapter.fN(ModuleConnect.getN(133)))
            			< 0)
            {
               throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
            }
            if (decStr.indexOf(""
            		+ ((String) MediaStreamBase.sinfo.get(Base64.getChars("", 86 + 30))) + ""
            		+ RTMPRequestAdapter.fN(ModuleConnect.getN(139)))
            			< 0)
            {
               throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
            }  
            return;
        }
        catch (Exception e)
        {
        	// Any failure during the check, such as a missing sinfo entry causing a cast or null
        	// error, or the LicensingException thrown above, ends as one LicensingException with
        	// the same message.
        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }
    }
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.replace(-25 - 54, "") + appInstance.getContextStr() + "");
		// Stored before loadProperties, which reads every setting from this instance, and the
		// pinger starts last so its first ping sees the loaded address.
		this.appInstance = appInstance;
	
		loadProperties();
		startPinger();
	}

	
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.replace(103 - 16, "") + appInstance.getContextStr() + "");
		// The prefetch cache is deactivated before the pinger stops; the pinger's ping also calls
		// trim on this cache.
		preFetchCache.deactivate();
		stopPinger();
	}
	
	
	/**
	 * reqType selects the step: 1 resolves the key id for the index, 2 builds a key URL with a
	 * zero placeholder key, and 3 swaps in the real key bytes; step 2 needs step 1's keyId, and
	 * step 3 needs the VerimatrixKey step 2 attached.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo cupertinoEnc, long chunkIndex, int reqType)
	{
		// The session is keyed by a fixed property name on the index, so every request for that
		// index sees the same needKey and keyId.
		VerimatrixSession vmSession = (VerimatrixSession)cupertinoIndex.getProperties().get(Base64.getChars("", -2 - -59));
		if(vmSession == null)
		{
			vmSession = new VerimatrixSession();
			vmSession.sessionId = Base64.getChars("", -20 - -35);
			cupertinoIndex.getProperties().put(FileChunk.replace(159 / 38, ""), vmSession);
	    	IMediaStream stream = httpCupertinoSession.getStream();
	    	if(stream !=null)
	    		stream.getStreams().addLicense(stream, 7);
		}
		// Resolved on every call, so counts are recomputed from current settings; a null mapping
		// means the stream has no resource and gets no key.
		VerimatrixResourceToStream vmMapping = streamToResource(cupertinoIndex.getStreamName(),httpCupertinoSession);
		String streamName = httpCupertinoSession.getStreamName();
		switch(reqType)
		{
			case 1: // playlist request
				if(vmMapping != null)
				{
					if(callCreate)
					{
						if(debugLog)
							getLogger().info(Base64.getChars("", 436 / 123) + appInstance.getContextStr()
									+ "" + streamName + "" + chunkIndex + FileChunk.replace(28 - 7, "")
									+ vmMapping.resourceId + Base64.getChars("", 17 * 49) + vmMapping.positionCount + Base64.getChars("", 12 + 101) + vmSession.sessionId);
						createKey(vmMapping.resourceId, vmMapping.positionCount, vmSession.sessionId);
					}
					long position = 0; // the playlist request always uses position 0
					// Only the key id is kept from this lookup; the key bytes are fetched again
					// per chunk in step 3.
					VerimatrixResource keyInfo = getKey(vmMapping.resourceId, position, vmSession.sessionId);
					if(keyInfo != null)
					{
						vmSession.keyId = keyInfo.keyId;
						getLogger().info(FileChunk.replace(17 * 47, "") + appInstance.getContextStr() + "" + streamName + FileChunk.replace(1094 / 196, "") + keyInfo.keyId);
					}
					else
					{
						getLogger().warn(Base64.getChars("", 63 + 84) + appInstance.getContextStr() + "" + streamName + FileChunk.replace(33 * 17, "") + position + FileChunk.replace(31 * 57, ""));
					}

				}
				else
				{
					getLogger().warn(Base64.getChars("", 77 - 61) + appInstance.getContextStr() + "" + streamName + FileChunk.replace(470 / 100, ""));
				}
				break;
			case 2: // key URL request
				// Without a keyId from a prior playlist request no URL is built, and only the
				// fallback key can apply.
				if(vmMapping != null && vmSession.keyId != null)
				{
					boolean needKey = false;
					long position = 0;
					if(vodPerSessionKeys)
					{
						needKey = vmSession.needKey;
					}
					else
					{
						if(vmMapping.rotateInterval > 0)
						{
							// With rotation and chunks counted from 1, a new URL is made where
							// chunkIndex-1 is a multiple of vodChunkCount: with a count of 3, at
							// chunks 1, 4, 7 and so on; other chunks set nothing.
							needKey = (chunkIndex-1) % vmMapping.vodChunkCount == 0 || vmSession.needKey;
						}
						else
						{
							needKey = vmSession.needKey;
						}						
					}
					if(needKey)
					{
						if(vodPerSessionKeys)
						{
							// A non-numeric session id leaves 0, so position 0; a numeric one
							// spreads sessions across positions, e.g. id 1234567 with 4 positions
							// gives 1234567 % 4 = 3.
							int sessionid = 0;
							try{
								sessionid = Integer.parseInt(httpCupertinoSession.getSessionId());
							}catch(Exception e){}
							position = sessionid % vmMapping.positionCount;
						}
						else
						{
							// Each interval advances one position and wraps: with vodChunkCount 3
							// and 4 positions, chunk 10 gives (9 / 3) % 4 = 3, and chunk 13 gives
							// 4 % 4 = 0.
							if(vmMapping.rotateInterval > 0)
								position = ((chunkIndex-1) / vmMapping.vodChunkCount) % vmMapping.positionCount;
							else
								position = 0;
						}
						// Left all zero here; the real bytes arrive at the key-bytes request
						// through the VerimatrixKey attached below.
						byte[] encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
						// The URL carries keyId, resourceId, sessionId and position, the same
						// values stored in vmKey for the later bytes lookup.
						String encKeyUrl = vmSession.keyId + FileChunk.replace(-115 + 118, "") + vmMapping.resourceId
								+ Base64.getChars("", -11 - 55) + vmSession.sessionId + FileChunk.replace(1309 / 203, "") + position;
						VerimatrixKey vmKey = new VerimatrixKey();
						vmKey.sent = false;
						vmKey.resourceId = vmMapping.resourceId;
						vmKey.sessionId = vmSession.sessionId;
						vmKey.position = position;
						cupertinoEnc.setEncUrl(encKeyUrl);
						cupertinoEnc.setEncKeyBytes(encKeyBytes);
						cupertinoEnc.getProperties().setProperty(FileChunk.replace(37 + 69, ""), vmKey);
						// Clearing needKey means that without rotation, or with per-session keys,
						// only the first key URL request for this index builds a URL.
						vmSession.needKey = false;
						vmSession.keyReady = true;
						if(debugLog)
							getLogger().info(Base64.getChars("", -17 - -39) + appInstance.getContextStr() + "" + streamName + "" + chunkIndex + FileChunk.replace(853 / 244, "")
									+ vmMapping.resourceId + Base64.getChars("", -11 - 60) + position + Base64.getChars("", 691 / 128) + encKeyUrl);
					}
				}
				else
				{
					getLogger().warn(FileChunk.replace(96 + 97, "") + appInstance.getContextStr() + "" + streamName + Base64.getChars("", 43 * 3));
					// The random key is made under rnd's lock, and it is handed out with
					// failLicenseURL.
					if(ifFailFakeKey)
					{
						byte[] encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
						synchronized(rnd)
						{
							rnd.nextBytes(encKeyBytes);
						}
						cupertinoEnc.setEncUrl(failLicenseURL);
						cupertinoEnc.setEncKeyBytes(encKeyBytes);
						getLogger().warn(FileChunk.replace(903 / 191, "") + appInstance.getContextStr() + "" + streamName + "" + chunkIndex + FileChunk.replace(37 - 40, "")
								+ failLicenseURL);
					}
				}
				break;
			case 3: // key bytes request
				if(vmMapping != null)
				{
					// Only chunks that got a VerimatrixKey in step 2 are handled; without one this
					// request does nothing.
					VerimatrixKey cupKey = (VerimatrixKey)cupertinoEnc.getProperties().getProperty(FileChunk.replace(-32 - 62, ""));
					if(cupKey != null)
					{
						boolean bSentKey = false;
						// sent is read under lock so bytes already delivered for this chunk are
						// not fetched again.
						synchronized(lock)
						{
							bSentKey = cupKey.sent;
						}
						if(!bSentKey)
						{
							boolean bKeySet = false;
							VerimatrixResource keyInfo = getKey(cupKey.resourceId, cupKey.position, cupKey.sessionId);
							if(keyInfo == null)
							{
								getLogger().warn(Base64.getChars("", 17 - -54) + appInstance.getContextStr() + "" + streamName + "" + chunkIndex + Base64.getChars("", 1057 / 175) + cupKey.position + Base64.getChars("", 16 + 95));
							}
							else
							{
								if(keyInfo.keyBytes == null)
								{
									getLogger().warn(Base64.getChars("", -14 - 11) + appInstance.getContextStr() + "" + streamName + "" + chunkIndex + FileChunk.replace(346 / 97, "") + cupKey.position + FileChunk.replace(-3 - -41, ""));
								}
								else
								{
									synchronized(lock)
									{
										cupertinoEnc.setEncKeyBytes(keyInfo.keyBytes);
										cupKey.sent = true;
									}
									bKeySet = true;
									if(debugLog)
										getLogger().info(FileChunk.replace(43 * 23, "") + appInstance.getContextStr() + "" + streamName + "" + chunkIndex + FileChunk.replace(472 / 101, "")
											+ cupKey.resourceId + Base64.getChars("", -13 - 15) + cupKey.position + Base64.getChars("", -63 - -64) + BufferUtils.encodeHexString(keyInfo.keyBytes));
									// Warms the cache for the next position, wrapping at
									// positionCount: position 3 of 4 prefetches 0.
									if(vmMapping.rotateInterval > 0)
										preFetchKey(vmMapping.resourceId, (cupKey.position + 1) % vmMapping.positionCount, vmSession.sessionId);
								}
							}
							// The fallback also sets sent, so a failed chunk is not retried on
							// later requests.
							if(!bKeySet)
							{
								if(ifFailFakeKey)
								{
									byte[] encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
									synchronized(rnd)
									{
										rnd.nextBytes(encKeyBytes);
									}
									synchronized(lock)
									{
										cupertinoEnc.setEncUrl(failLicenseURL);
										cupertinoEnc.setEncKeyBytes(encKeyBytes);
										cupKey.sent = true;
									}
									getLogger().warn(FileChunk.replace(1466 / 219, "") + appInstance.getContextStr() + "" + streamName + "" + chunkIndex + FileChunk.replace(158 / 47, "")
											+ failLicenseURL);
								}
							}
						}
					}
				}
				break;
		}
	}
	

	/**
	 * Live chunks skip the VOD key-id step: step 3 fetches both URL and bytes from the server, and
	 * step 2 does nothing.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer cupertinoPacketizer, String streamName, CupertinoEncInfo cupertinoEnc, long chunkIndex, int reqType)
	{
		// One session per packetizer, shared by all its streams' key requests through the
		// packetizer's properties.
		VerimatrixSession vmSession = (VerimatrixSession)cupertinoPacketizer.getProperties().get(FileChunk.replace(764 / 125, ""));
		if(vmSession == null)
		{
			vmSession = new VerimatrixSession();
			vmSession.sessionId = Base64.getChars("", 20 - 4);
			cupertinoPacketizer.getProperties().put(FileChunk.replace(41 * 29, ""), vmSession);
			appInstance.getStreams().addLicense(cupertinoPacketizer, 6);
		}
		VerimatrixResourceToStream vmMapping = streamToResource( streamName,cupertinoPacketizer);
		switch(reqType)
		{
			case 1: // playlist request
				if(vmMapping != null)
				{
					if(callCreate)
					{
						if(debugLog)
							getLogger().info(Base64.getChars("", 63 * 23) + appInstance.getContextStr() + "" + streamName + "" + chunkIndex + Base64.getChars("", 667 / 159)
									+ vmMapping.resourceId + Base64.getChars("", -13 - 39) + vmMapping.positionCount + Base64.getChars("", 274 / 88) + vmSession.sessionId);
						
						createKey(vmMapping.resourceId, vmMapping.positionCount, vmSession.sessionId);
					}
					
				}
				else
				{
					getLogger().warn(Base64.getChars("", 120 - 20) + appInstance.getContextStr() + "" + streamName + FileChunk.replace(23 * 11, ""));
				}
				break;
			case 3: // key bytes request
				boolean bKeySet = false;
				if(vmMapping != null)
				{
					boolean needKey = false;
					if(vmMapping.rotateInterval > 0)
					{
						// Same boundary rule as VOD but with liveChunkCount, e.g. count 3 means
						// chunks 1, 4, 7; needKey also forces a key after a failure.
						needKey = (chunkIndex-1) % vmMapping.liveChunkCount == 0 || vmSession.needKey;
					}
					else
					{
						needKey = vmSession.needKey;
					}
					
					if(needKey)
					{
						VerimatrixResource keyInfo = null; 
						long position = 0;
						if(vmMapping.rotateInterval > 0)
							position = ((chunkIndex-1)/vmMapping.liveChunkCount) % vmMapping.positionCount;
						else
							position = 0;

						keyInfo = getKey(vmMapping.resourceId, position, vmSession.sessionId);
						if(keyInfo == null)
						{
							getLogger().warn(Base64.getChars("", 671 / 107) + appInstance.getContextStr() + "" + streamName + "" + chunkIndex + Base64.getChars("", 22 + 39) + position + Base64.getChars("", -8 - -15));
							// Setting needKey again makes the next chunk retry even inside the
							// same rotation interval.
							vmSession.needKey = true;
						}
						else
						{
							// Unlike VOD, live needs the server to return the URL as well as the
							// bytes, so both must be present.
							if(keyInfo.keyUrl == null || keyInfo.keyBytes == null)
							{
								getLogger().warn(FileChunk.replace(106 + 33, "") + appInstance.getContextStr() + "" + streamName + "" + chunkIndex + Base64.getChars("", -53 - 61)
										+ position + Base64.getChars("", 53 * 35) + keyInfo.keyUrl + "" + keyInfo.keyBytes);
								vmSession.needKey = true;
							}
							else
							{
							    cupertinoEnc.setEncUrl(keyInfo.keyUrl);
							    cupertinoEnc.setEncKeyBytes(keyInfo.keyBytes);
							    vmSession.needKey = false;
								vmSession.keyReady = true;
								bKeySet = true;
								if(vmMapping.rotateInterval > 0)
									preFetchKey(vmMapping.resourceId, (position + 1) % vmMapping.positionCount, vmSession.sessionId);
							    if(debugLog)
							    	getLogger().info(FileChunk.replace(529 / 102, "") + appInstance.getContextStr() + "" + streamName + "" + chunkIndex + Base64.getChars("", 33 - 30)
							    			+ vmMapping.resourceId + Base64.getChars("", 99 - 18) + position + FileChunk.replace(59 * 21, "") + keyInfo.keyUrl + FileChunk.replace(118 - 81, "") + BufferUtils.encodeHexString(keyInfo.keyBytes));
							}
						}
					}
				}
				if(!bKeySet)
				{
					// The random fallback applies only before any real key was set for this
					// packetizer; once keyReady is true, a failure sets nothing on the chunk.
					if(!vmSession.keyReady && ifFailFakeKey)
					{
						byte[] encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
						synchronized(rnd)
						{
							rnd.nextBytes(encKeyBytes);
						}
						cupertinoEnc.setEncUrl(failLicenseURL);
						cupertinoEnc.setEncKeyBytes(encKeyBytes);
						getLogger().warn(Base64.getChars("", 91 + 4) + appInstance.getContextStr() + "" + streamName + "" + chunkIndex + FileChunk.replace(54 - 30, "")
								+ failLicenseURL);
					}
				}
				break;
				
			case 2: // key URL request
				break;
		}
	}
	
	private final boolean hasServerAddress()
	{
		boolean b = false;
		synchronized(lock)
		{
			b = (serverIpAddress != null);
		}
		return b;
	}
	
	/**
	 * True only when an address is configured and the last completed ping returned a 2xx status.
	 */
	public boolean isServerAvailable()
	{
		boolean b = false;
		synchronized(lock)
		{
			b = (serverIpAddress != null && serverAvailable);
		}
		return b;
	}
	
	/**
	 * Each setting falls back to the field's current value, so the field initializers act as
	 * defaults.
	 */
	private final void loadProperties()
	{
		rnd = new SecureRandom();
		WMSProperties props = appInstance.getProperties();		
		serverIpAddress = props.getPropertyStr(FileChunk.replace(52 - 26, ""), serverIpAddress);
		serverPort = props.getPropertyInt(FileChunk.replace(55 * 9, ""), serverPort);
		serverSecure = props.getPropertyBoolean(Base64.getChars("", 57 * 63), serverSecure);
		if(serverIpAddress == null)
			getLogger().warn(Base64.getChars("", 15 + 12) + appInstance.getContextStr() + Base64.getChars("", 279 / 54));
		requestTimeout = props.getPropertyInt(Base64.getChars("", 289 / 48), requestTimeout);
		pingTimeout = props.getPropertyInt(FileChunk.replace(115 + 125, ""), pingTimeout);
		pingInterval = props.getPropertyInt(Base64.getChars("", -23 - -43), pingInterval);
		ifFailFakeKey = props.getPropertyBoolean(Base64.getChars("", 389 / 94), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.getChars("", 35 * 35), failLicenseURL);
		callCreate = props.getPropertyBoolean(Base64.getChars("", 54 - -15), callCreate);

		keyRotateInterval = props.getPropertyInt(Base64.getChars("", 751 / 197), keyRotateInterval);
		defaultPositionCount = props.getPropertyInt(Base64.getChars("", 42 + 122), defaultPositionCount);
		vodPerSessionKeys = props.getPropertyBoolean(FileChunk.replace(90 + 76, ""), vodPerSessionKeys);
		cupertinoLiveStreamPacketizer = props.getPropertyStr(Base64.getChars("", 54 + 31), cupertinoLiveStreamPacketizer);
		// Chunk duration targets come from the packetizer and streamer settings; fillInResource
		// divides rotation intervals by them.
		liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		debugLog = props.getPropertyBoolean(Base64.getChars("", -49 - 59), debugLog);
		useBackdoorURL = props.getPropertyBoolean(FileChunk.replace(834 / 170, ""), useBackdoorURL);
		// These static flags on VerimatrixUtils are only ever set true here, never reset.
		if(debugLog)
			VerimatrixUtils.debugLog = true;
		if(useBackdoorURL)
			VerimatrixUtils.useBackdoorURL  = true;
		// A named mapper class needs a public no-argument constructor; if loading fails, the error
		// is logged and the default mapper below is used.
		String mapperClass = props.getPropertyStr(FileChunk.replace(641 / 194, ""), null);
		if(mapperClass != null)
		{
			try
			{
				Class<?> newClass = Class.forName(mapperClass);
				if(newClass != null)
				{
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper)newClass.newInstance();
				}
				else
				{
					getLogger().warn(FileChunk.replace(54 - -39, "") + appInstance.getContextStr() + FileChunk.replace(1356 / 223, "") + mapperClass);
				}
			}
			catch(Exception e)
			{
				getLogger().error(FileChunk.replace(911 / 219, "") + appInstance.getContextStr() + FileChunk.replace(-12 - 21, "") + e.toString());
			}
		}
		
		if(streamToResourceMapper == null)
		{
			VerimatrixStreamToResourceMapper defStreamToResourceMapper = new VerimatrixStreamToResourceMapper();
		
			streamToResourceMapperPath = props.getPropertyStr(Base64.getChars("", -60 - 10), streamToResourceMapperPath);
	
			// Supplies vhost, home path, application and instance names for variable expansion in
			// the mapper path.
			Map<String, String> mapEnv = new HashMap<String, String>();
			mapEnv.put(FileChunk.replace(40 - 3, ""), appInstance.getVHost().getName());
			mapEnv.put(Base64.getChars("", 768 / 247), appInstance.getVHost().getHomePath());
			mapEnv.put(FileChunk.replace(73 + 39, ""), appInstance.getApplication().getName());
			mapEnv.put(FileChunk.replace(-39 - 21, ""), appInstance.getName());
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, mapEnv);	
			
			defStreamToResourceMapper.setMapPath(streamToResourceMapperPath);
			streamToResourceMapper = defStreamToResourceMapper;
		}
		
		preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(),this);
		// Cached keys are trimmed after one and a half rotation intervals, e.g. 60000 gives 90000;
		// 0 when rotation is off.
		preFetchCache.setTrimTimeout(keyRotateInterval*3/2);
		if(streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);
	}

	
	/**
	 * A non-positive pingInterval disables the pinger, leaving serverAvailable at its last value;
	 * the daemon flag keeps the thread from holding the JVM open.
	 */
	public void startPinger()
	{
		if(pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(Base64.getChars("", 748 / 111));
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}
	
	
	public void stopPinger()
	{
		if(pinger != null)
			pinger.doStop();
		// Cleared even when no pinger existed, so startPinger can run again.
		pinger = null;
	}
	
	
	/**
	 * Runs on the pinger thread: serverAvailable reflects only 2xx responses, an exception keeps
	 * the previous value, and the cache trim runs even without an address.
	 */
	public void ping()
	{
		if(hasServerAddress())
		{
			try
			{
				VerimatrixKeyResponse response = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);
				synchronized(lock)
				{
					serverAvailable = (response.code >= 200 && response.code < 300);
				}
			}
			catch(Exception e)
			{
			}
		}
		try{
			preFetchCache.trim();
		}catch(Exception e){
		}
	}

	/**
	 * Asks the server to create keys for positionCount positions; any exception yields null, and
	 * the callers here ignore the result.
	 */
	public VerimatrixKeyResponse createKey(long resourceId, long positionCount, String sessionId)
	{
		VerimatrixKeyResponse response = null;
		try
		{
			response = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, requestTimeout, serverSecure, resourceId, sessionId, positionCount);
		}
		catch(Exception e){
		}
		return response;
	}
	
	
	public void preFetchKey(long resourceId, long position, String sessionId)
	{
			preFetchCache.preFetchKey(resourceId, position, sessionId);
	}
	
	
	public VerimatrixResource getKey(long resourceId, long position, String sessionId)
	{
		return preFetchCache.getKey(resourceId, position, sessionId);
	}
	
	
	/**
	 * VOD overload; the entry gets defaults and chunk counts filled in before it is returned.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName,HTTPStreamerSessionCupertino httpstreamerSession)
	{
		 VerimatrixResourceToStream resourceEntry = null;
		 resourceEntry =streamToResourceMapper.streamToResource( streamName, httpstreamerSession);
		 if(resourceEntry != null)
		 {
			 fillInResource(resourceEntry);
		 }
		 return resourceEntry;
	}
	
	
	/**
	 * Live overload, resolving through the packetizer instead of the HTTP session.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName,ILiveStreamPacketizer liveStreamPacketizer)
	{
		 VerimatrixResourceToStream resourceEntry = null;
		 resourceEntry = streamToResourceMapper.streamToResource( streamName, liveStreamPacketizer);
		 if(resourceEntry != null)
		 {
			 fillInResource(resourceEntry);
		 }
		 return resourceEntry;
	}
	
	
	/**
	 * Negative positionCount or rotateInterval means use the module default; chunk counts are
	 * rotateInterval divided by the chunk duration target, at least 1: 30000 over 10000 gives 3,
	 * and 5000 over 10000 gives 0, raised to 1.
	 */
	public void fillInResource(VerimatrixResourceToStream resourceEntry)
	{
		if(resourceEntry.positionCount < 0)
			resourceEntry.positionCount = defaultPositionCount;
		if(resourceEntry.rotateInterval < 0)
			resourceEntry.rotateInterval = keyRotateInterval;
		resourceEntry.liveChunkCount = 0;
		resourceEntry.vodChunkCount = 0;
		if(resourceEntry.rotateInterval > 0)
		{
			resourceEntry.liveChunkCount =  resourceEntry.rotateInterval / liveChunkDurationTarget;
			if(resourceEntry.liveChunkCount <= 0)
			    resourceEntry.liveChunkCount = 1;
			resourceEntry.vodChunkCount =  resourceEntry.rotateInterval / vodChunkDurationTarget;
			if(resourceEntry.vodChunkCount <= 0)
				resourceEntry.vodChunkCount = 1;
		}
	}


}
