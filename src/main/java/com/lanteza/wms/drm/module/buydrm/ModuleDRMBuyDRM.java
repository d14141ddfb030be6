/*
 * Connects a media-server application to a key service so that PlayReady-protected Smooth
 * Streaming sessions get content keys. onAppStart reads the application properties and registers
 * action listeners. It then sets up either a pluggable stream-name-to-key-info class or a stream
 * map file, fills an environment map, builds a key cache and starts a daemon worker. For each VOD
 * session or live stream, the two create handlers check the setup, look the key up through the
 * cache, copy a good result into the PlayReadyKeyInfo, notify listeners and record a license on
 * the stream. onAppStop stops the worker; appInstance and keyCache are only set by onAppStart, so
 * it must run before either handler.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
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

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String CR = "\n";

	public static final String BUYDRM_SERVICEURL = "";
	/**
	 * Default endpoint, replaced in onAppStart when the matching property is present.
	 */
	private String serviceUrl = FileChunk.replace(-45, "");
	/**
	 * Stays null unless a property supplies it, and isSetupGood refuses to run lookups while it is
	 * null.
	 */
	private String userKey = null;
	private String serverKey = Base64.getChars("", 2);
	/**
	 * Prefix of the digest input in keyIdGenSharedSecret; while null, Java string concatenation
	 * puts the text "null" in its place.
	 */
	private String keyIdGenSharedSecret = null;
	
	private IApplicationInstance appInstance = null;
	/**
	 * Filled once in onAppStart; getEnvMap hands out this live map, copyEnvMap a separate copy.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();
	
	/**
	 * Set only when no stream-name-to-key-info class is configured; either one of the two
	 * satisfies isSetupGood.
	 */
	private File streamMapFile = null;
	private boolean debugLog = false;

	private String pathDelimiter = "";
	private String nameDelimiter = "";

	/**
	 * Exposed through getLock and entered by isServerAvailable.
	 */
	private Object lock = new Object();
	private BuyDRMWorker worker = null;
	/**
	 * Passed to the worker once at start, so later changes do not reach a running worker.
	 */
	private int workInterval = 250;

	private int cacheTimeout = 1800000;
	private BuyDRMKeyCache keyCache = null;

	/**
	 * When true, lookups ending in status 3 or 5 receive random key material from setFakeKey
	 * instead of nothing.
	 */
	private boolean ifFailFakeKey = false;
	private String failLicenseURL = Base64.getChars("", 245);
	
	private int requestTimeout = 5000;
	private int connectTimeout = 5000;
	
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	
	/**
	 * Created in the constructor only after the licensing checks pass; used by keyIdGenRandom.
	 */
	private Random random = null;
	
	/**
	 * Guarded by synchronizing on the set itself; as a HashSet it holds a listener that equals one
	 * already present only once.
	 */
	private Set<IBuyDRMStreamActionNotify> actionNotifies = new HashSet<IBuyDRMStreamActionNotify>();
	
	private boolean logKeyInfo = true;
	
	/**
	 * Any failed check, and any exception while reading the values (a missing entry, a wrong
	 * type), ends in LicensingException, so the module cannot be constructed without them.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
        try
        {
	        String serverName = (String)MediaStreamBase.sinfo.get("");
	        
	        // Derives a string from a BigInteger entry's bytes and the server name; the two checks
	        // below then require given substrings to appear in it.
	        String sval1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), serverName);
	        
	        if (sval1.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.replace(4, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
	        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	        if (sval1.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.getChars("", -43)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
	        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }
        catch(java.lang.Exception e)
        {
        	// The catch also wraps the LicensingExceptions thrown inside the try, so callers see
        	// the same message for every failure.
        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }
        random = new SecureRandom();
    }

    public void onAppStart(IApplicationInstance appInstance)
    {
		this.appInstance = appInstance;
		
		WMSLogger log = getLogger();
    	log.info(FileChunk.replace(621, "") + appInstance.getContextStr() + "");
    	
		WMSProperties props = appInstance.getProperties();
		// Each property read passes the current field as its default, so a missing property keeps
		// the built-in value.
		serviceUrl = props.getPropertyStr(Base64.getChars("", 2331), serviceUrl);
		userKey = props.getPropertyStr(FileChunk.replace(5, ""), userKey);
		serverKey = props.getPropertyStr(Base64.getChars("", 31), serverKey);

		debugLog = props.getPropertyBoolean(FileChunk.replace(4, ""), debugLog);
		logKeyInfo = props.getPropertyBoolean(FileChunk.replace(34, ""), logKeyInfo);

		pathDelimiter = props.getPropertyStr(FileChunk.replace(1155, ""), pathDelimiter);
		nameDelimiter = props.getPropertyStr(FileChunk.replace(4, ""), nameDelimiter);

		workInterval = props.getPropertyInt(FileChunk.replace(357, ""), workInterval);
		cacheTimeout = props.getPropertyInt(FileChunk.replace(1083, ""), cacheTimeout);

		ifFailFakeKey = props.getPropertyBoolean(Base64.getChars("", 91), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.getChars("", 231), failLicenseURL);

		requestTimeout = props.getPropertyInt(FileChunk.replace(671, ""), requestTimeout);

		connectTimeout = props.getPropertyInt(Base64.getChars("", 4), connectTimeout);
		
		keyIdGenSharedSecret = props.getPropertyStr(Base64.getChars("", 54), keyIdGenSharedSecret);
		
		String actionListeners = props.getPropertyStr(Base64.getChars("", 142), null);
		// Each trimmed, non-empty entry is loaded as a listener class; one that fails is logged by
		// addActionListener and does not stop the rest.
		if (actionListeners != null)
		{
			String actionListenerList[] = actionListeners.split("");
			for(int i=0;i<actionListenerList.length;i++)
			{
				String className = (actionListenerList[i]).trim();
				if (className.length()>0)
					addActionListener(className);
			}
		}
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// A missing user key is only logged; startup continues, but isSetupGood then returns false
		// and both handlers return early.
		if (userKey == null)
		{
            log.error(Base64.getChars("", 60));
		}
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// Variables used only to expand the stream map file name below.
		Map<String, String> vars = new HashMap<String, String>();
		
    	vars.put(Base64.getChars("", 3), appInstance.getVHost().getName());
    	vars.put(FileChunk.replace(152, ""), appInstance.getVHost().getHomePath());
    	vars.put(FileChunk.replace(125, ""), appInstance.getApplication().getName());
    	vars.put(Base64.getChars("", 69), appInstance.getName());

		String streamNameToKeyInfoModuleName = props.getPropertyStr(FileChunk.replace(507, ""));
		// A configured class takes precedence, and the stream map file is then not read at all.
		if (streamNameToKeyInfoModuleName != null)
		{
			try
			{
				Class<?> c = Class.forName(streamNameToKeyInfoModuleName);
	
				if (c != null)
				{
					// The class needs a public no-argument constructor and must implement
					// IBuyDRMStreamNameToKeyInfo; a load, construction or cast failure is caught
					// below and leaves streamNameToKeyInfo null.
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)c.newInstance();
					if (streamNameToKeyInfo != null)
						streamNameToKeyInfo.init(appInstance);
				}
				else
	            	log.warn(Base64.getChars("", 52) + streamNameToKeyInfoModuleName);			
			}
			catch (Exception e) 
			{
	        	log.error(FileChunk.replace(1519, "") + e.toString());			
			}					
		}
		else
		{
			String streamMapFileName = props.getPropertyStr(Base64.getChars("", 3));
			// With neither a class nor a file name, no stream source exists and every lookup is
			// refused by isSetupGood.
			if (streamMapFileName == null)
			{
		        log.warn(Base64.getChars("", 52));
			}
			else
			{
				streamMapFileName = SystemUtils.expandEnvironmentVariables(streamMapFileName, vars);
				
		    	streamMapFile = new File(streamMapFileName);
				if (debugLog)
					log.info(Base64.getChars("", 3) + streamMapFile.getAbsolutePath());            		
			}			
		}
		
		if (streamMapFile != null)
		{
			// The returned value is discarded; the call is made only for its effect on the shared
			// map-file instance, before any lookup.
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFile);        			
		}

    	envMap.put(FileChunk.replace(385, ""), appInstance.getVHost().getName());
    	envMap.put(FileChunk.replace(2745, ""), appInstance.getApplication().getName());
    	envMap.put(FileChunk.replace(2703, ""), appInstance.getName());
    	// Two keys carry the same value, the application instance name.
    	envMap.put(Base64.getChars("", 363), appInstance.getName());

		// create the BuyDRM key cache
		keyCache = new BuyDRMKeyCache(this);
		
		// The worker is given this module and the configured interval; as a daemon thread it
		// cannot keep the JVM alive, and onAppStop stops it.
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		worker.setDaemon(true);
		worker.setName(Base64.getChars("", 3));
		worker.start();		    	
    }
    
    /**
     * Deterministic key id: the MD5 of secret, vhost name, context string and stream name, with no
     * separators. MD5 yields exactly 16 bytes, so the copy takes the whole digest; the same inputs
     * give the same id on every call and on every server sharing the secret.
     */
    protected byte[] keyIdGenSharedSecret(IApplicationInstance instance, String streamName)
    {			
    	String shared = (getKeyIdGenSharedSecret() + "" + instance.getVHost().getName() + "" + instance.getContextStr() + "" + streamName);
    	byte[] digest = MD5DigestUtils.generateHashBytes(shared);
    	
    	byte[] guid = new byte[16];
    	System.arraycopy(digest, 0, guid, 0, guid.length);
    	
    	return guid;
    }
    
    /**
     * Ignores both arguments and returns 16 fresh random bytes, so every call gives a different
     * id.
     */
    protected byte[] keyIdGenRandom(IApplicationInstance instance, String streamName)
    {
    	byte[] randomBytes = new byte[16];
    	random.nextBytes(randomBytes);
    	return randomBytes;
    }
    
    /**
     * True only when service URL, user key and server key are all non-null and a map file or a
     * key-info class is present. With the defaults, only the user key starts out null.
     */
    public boolean isSetupGood()
    {
    	if (serviceUrl != null && userKey!=null && serverKey!=null)
    	{
    		if (streamMapFile != null || streamNameToKeyInfo != null)
    			return true;
    	}
    	return false;
    }
    
    public Map<String, String> copyEnvMap()
    {
    	// A new map, so callers can add entries without changing envMap.
    	Map<String, String> newMap = new HashMap<String, String>();
    	newMap.putAll(envMap);
    	return newMap;
    }
    
    public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
    {		
    	String streamName = httpSession.getStreamName();
    	// A session without a stream name gets no key and no log entry.
    	if (streamName != null)
    	{	    	
    		if (!isSetupGood())
    		{
            	getLogger().warn(FileChunk.replace(60, "") + appInstance.getContextStr() + "" + streamName + FileChunk.replace(130, ""));
            	return;
    		}
    		
    		// Passes the session along; the live handler passes null because it has none.
    		BuyDRMKeyCacheResponse nKey = keyCache.lookupKey(appInstance, streamName, httpSession, FileChunk.replace(2091, ""));
    		if (nKey == null)
    		{
                getLogger().warn(FileChunk.replace(4, "") + appInstance.getContextStr() + "" + streamName + FileChunk.replace(50, ""));    			
    			return;
    		}
    		
        	int status = nKey.getStatus();
    		
    		boolean addLicense = false;

        	// Status 1 is the only success. 0 only warns, and 2 logs only when debugLog is on. 3
        	// and 5 warn with the status text and may apply a random key. Any other value does
        	// nothing, and the license flag stays false except for status 1.
        	switch(status)
            {
            	case 0:
                    getLogger().warn(FileChunk.replace(5, "") + appInstance.getContextStr() + "" + streamName + Base64.getChars("", 207));
            		break;
            		
            	case 1:
            		
		            if (debugLog)
		            	getLogger().info(Base64.getChars("", 60) + appInstance.getContextStr() + "" + streamName + FileChunk.replace(1435, ""));

		            // Listeners receive this summary of key id, content id and media id, not the
		            // PlayReadyKeyInfo.
		            BuyDRMKeyInfo apiKeyInfo = new BuyDRMKeyInfo(nKey.getKeyInfo().getKeyIdAsString(), nKey.getContentId(), nKey.getMediaId());
		        	
		            if (logKeyInfo)
		            {
		            	StringBuffer keyInfoBuffer = new StringBuffer();
		            	keyInfoBuffer.append(Base64.getChars("", 57));
			            keyInfoBuffer.append(Base64.getChars("", 6) + appInstance.getVHost().getName() + Base64.getChars("", 45));
			            keyInfoBuffer.append(FileChunk.replace(3, "") + appInstance.getContextStr() + Base64.getChars("", 6));
			            keyInfoBuffer.append(FileChunk.replace(4, "") + streamName + FileChunk.replace(1763, ""));
			            keyInfoBuffer.append(FileChunk.replace(69, "") + httpSession.getSessionId() + FileChunk.replace(148, ""));
			        	
			        	keyInfoBuffer.append(FileChunk.replace(4, "") + apiKeyInfo.getKeyId() + FileChunk.replace(-33, ""));
			        	keyInfoBuffer.append(FileChunk.replace(1419, "") + apiKeyInfo.getContentId() + FileChunk.replace(-22, ""));        
				        keyInfoBuffer.append(FileChunk.replace(-95, "") + apiKeyInfo.getMediaId() + "");
				        keyInfoBuffer.append("");

		                getLogger().info(keyInfoBuffer.toString());
		            }
		            
		            // Listener exceptions are swallowed inside the notify loop, so a failing
		            // listener cannot stop the key copy that follows.
		            notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, apiKeyInfo);
		            
		            copyKeyInfo(playReadyKeyInfo, nKey);

		            addLicense = true;	        		
            		break;
            		
            	case 2:
                    
                    if (debugLog)
                    	getLogger().info(Base64.getChars("", 189) + appInstance.getContextStr() + "" + streamName + Base64.getChars("", 6));
            		break;
            		
            	case 3:
                    getLogger().warn(FileChunk.replace(4, "") + appInstance.getContextStr() + "" + streamName + FileChunk.replace(3, "") + nKey.getStatusStr());
            		
            		if (ifFailFakeKey)
            			setFakeKey(playReadyKeyInfo);            		
            		break;            		
            		
            	case 5:
                    getLogger().warn(Base64.getChars("", 6) + appInstance.getContextStr() + "" + streamName + FileChunk.replace(6, "") + nKey.getStatusStr());
            		
            		if (ifFailFakeKey)
            			setFakeKey(playReadyKeyInfo);
            		break;
            }		                	

            // A random key from setFakeKey never sets this flag, so only a real key records a
            // license. The stream comes from the session and may be null, in which case nothing is
            // recorded.
            if (addLicense)
            {
		    	IMediaStream stream = httpSession.getStream();
		    	if (stream != null)
		    		stream.getStreams().addLicense(stream, 10);            	
            }            
    	}		
    }
    
    /**
     * Copies checksum, key id, content key, license URL, WRMDSID and custom attributes from the
     * cache response; called only for status 1, where a key info is present.
     */
    private final void copyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo, BuyDRMKeyCacheResponse response)
    {
		playReadyKeyInfo.setChecksum(response.getKeyInfo().getChecksum());
		playReadyKeyInfo.setKeyId(response.getKeyInfo().getKeyId());
		playReadyKeyInfo.setContentKey(response.getKeyInfo().getContentKey());
		playReadyKeyInfo.setLicenseURL(response.getKeyInfo().getLicenseURL());
		playReadyKeyInfo.setWRMDSID(response.getKeyInfo().getWRMDSID());
		playReadyKeyInfo.addWRMCustomAttributes(response.getKeyInfo().getWRMCustomAttributes());               	
    }
    
    /**
     * Same flow as the VOD handler, but it takes the application instance and stream name as
     * arguments, shadowing the field, and looks the key up with no session.
     */
    public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
    {
		if (!isSetupGood())
		{
        	getLogger().warn(FileChunk.replace(6, "") + appInstance.getContextStr() + "" + streamName + FileChunk.replace(731, ""));
        	return;
		}
		
		BuyDRMKeyCacheResponse nKey = keyCache.lookupKey(appInstance, streamName, null, Base64.getChars("", 1073));
		if (nKey == null)
		{
            getLogger().warn(Base64.getChars("", 4) + appInstance.getContextStr() + "" + streamName + Base64.getChars("", 3));    			
			return;
		}
		
    	int status = nKey.getStatus();
		
		boolean addLicense = false;

    	switch(status)
        {
        	case 0:
                getLogger().warn(Base64.getChars("", 81) + appInstance.getContextStr() + "" + streamName + Base64.getChars("", 2585));
        		break;
        		
        	case 1:
        		
	            if (debugLog)
	            	getLogger().info(FileChunk.replace(885, "") + appInstance.getContextStr() + "" + streamName + Base64.getChars("", 51));

	            BuyDRMKeyInfo apiKeyInfo = new BuyDRMKeyInfo(nKey.getKeyInfo().getKeyIdAsString(), nKey.getContentId(), nKey.getMediaId());
	        	
	            if (logKeyInfo)
	            {
	            	StringBuffer keyInfoBuffer = new StringBuffer();
	            	keyInfoBuffer.append(FileChunk.replace(-39, ""));
		            keyInfoBuffer.append(Base64.getChars("", 3) + appInstance.getVHost().getName() + FileChunk.replace(-7, ""));
		            keyInfoBuffer.append(Base64.getChars("", -2) + appInstance.getContextStr() + FileChunk.replace(71, ""));
		            keyInfoBuffer.append(Base64.getChars("", 2193) + streamName + FileChunk.replace(315, ""));		            
		        	keyInfoBuffer.append(FileChunk.replace(3, "") + apiKeyInfo.getKeyId() + FileChunk.replace(66, ""));
		        	keyInfoBuffer.append(Base64.getChars("", 429) + apiKeyInfo.getContentId() + FileChunk.replace(23, ""));        
			        keyInfoBuffer.append(FileChunk.replace(5, "") + apiKeyInfo.getMediaId() + "");
			        keyInfoBuffer.append("");

	                getLogger().info(keyInfoBuffer.toString());
	            }
	            
	            notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, apiKeyInfo);
	            
	            copyKeyInfo(playReadyKeyInfo, nKey);

	            addLicense = true;	        		
        		break;
        		
        	case 2:
                
                if (debugLog)
                	getLogger().info(FileChunk.replace(27, "") + appInstance.getContextStr() + "" + streamName + Base64.getChars("", 561));
        		break;
        		
        	case 3:
                getLogger().warn(FileChunk.replace(-89, "") + appInstance.getContextStr() + "" + streamName + FileChunk.replace(6, "") + nKey.getStatusStr());
        		
        		if (ifFailFakeKey)
        			setFakeKey(playReadyKeyInfo);            		
        		break;            		
        		
        	case 5:
                getLogger().warn(Base64.getChars("", 58) + appInstance.getContextStr() + "" + streamName + FileChunk.replace(2537, "") + nKey.getStatusStr());
        		
        		if (ifFailFakeKey)
        			setFakeKey(playReadyKeyInfo);
        		break;

        	default:
        		break;
        }		                	

        if (addLicense)
        {
	    	// With no session to ask, the stream is found by name among the instance's streams; if
	    	// it is not there, no license is recorded.
	    	IMediaStream stream = appInstance.getStreams().getStream(streamName);
	    	if (stream != null)
	    		stream.getStreams().addLicense(stream, 9);
        }    	
    }

    /**
     * Fills fresh random values: a 16-byte key id, a 16-byte content key and an 8-byte checksum,
     * plus failLicenseURL. WRMDSID and custom attributes are not touched, so the target keeps
     * whatever it already had.
     */
    protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
    {
	    Random random = new SecureRandom();
	
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);
		
		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checksum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);					
    }

    public void doWork()
    {
		// Removes entries from the cache through its own trim rule; the cache was built with this
		// module, so it can read the settings.
		keyCache.trim();
    }    
    
    public void clearKeyCache()
    {
		// Empties the cache, so the next lookup for any stream starts with no cached entry.
		keyCache.clearCache();
    }
    
	public void onAppStop(IApplicationInstance appInstance)
	{
		// Nulling the reference makes a second stop call a no-op; the key cache is left as it is.
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}

	/**
	 * Always returns true, so no caller is ever refused.
	 */
	public boolean isServerAvailable()
	{
		synchronized (lock)
		{
			// currently we don't maintain a semaphore to limit usage of the server
		}

		return true;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getServiceUrl()
	{
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}

	public String getServerKey()
	{
		return serverKey;
	}
	
	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}

	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter()
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}
	
	public String getNameDelimiter()
	{
		return nameDelimiter;
	}

	/**
	 * Not pushed to BuyDRMStreamNameMapFiles; only the value held at onAppStart is.
	 */
	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}
	
	public int getWorkInterval() 
	{
		return workInterval;
	}

	/**
	 * Affects only a worker started later, since onAppStart hands the value over once.
	 */
	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}
	


	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}

	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}

	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}

	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}
	
	public int getRequestTimeout() 
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	public Map<String, String> getEnvMap()
	{
		return envMap;
	}
	
	public File getStreamMapFilePtr()
	{
		return streamMapFile;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}
	
	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}

	/**
	 * Setting one here lets isSetupGood pass even without a map file, but init is not called on
	 * it, unlike the class loaded in onAppStart.
	 */
	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@SuppressWarnings("unchecked")
	public void addActionListener(String className)
	{
		try
		{
			Class<? extends IBuyDRMStreamActionNotify> c = (Class<? extends IBuyDRMStreamActionNotify>) Class.forName(className);
			if (c != null)
			{
				IBuyDRMStreamActionNotify actionNotify = c.newInstance();
				if (actionNotify != null)
					addActionListener(actionNotify);
			}
			else
			{
            	getLogger().warn(Base64.getChars("", 7) + appInstance.getContextStr() + Base64.getChars("", 627) + className);
			}
		}
		catch (Exception e)
		{
        	getLogger().error(FileChunk.replace(1419, "") + appInstance.getContextStr() + FileChunk.replace(1045, "") + className + FileChunk.replace(6, "") + e.toString());
		}
	}

	public void addActionListener(IBuyDRMStreamActionNotify actionNotify)
	{
		// Synchronized with removal and with the snapshot taken by the notify methods.
		synchronized(actionNotifies)
		{
			actionNotifies.add(actionNotify);
		}
	}
	
	public void removeActionListener(IBuyDRMStreamActionNotify actionNotify)
	{
		synchronized(actionNotifies)
		{
			actionNotifies.remove(actionNotify);
		}
	}
	
	/**
	 * Copies the listeners under the lock, then calls them outside it. A listener can therefore
	 * add or remove listeners without a ConcurrentModificationException, and each listener's
	 * exception is dropped so the rest still run.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance instance, HTTPStreamerSessionSmoothStreamer httpSession, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> items = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionNotifies)
		{
			items.addAll(actionNotifies);
		}
		
		for(IBuyDRMStreamActionNotify xact : items)
		{
			try
			{
				xact.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(instance, httpSession, keyInfo);
			}
			catch (Exception e) 
			{
			}
		}
	}
	
	/**
	 * Same snapshot-then-call pattern as the VOD notification, for live streams identified only by
	 * name.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance instance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> items = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionNotifies)
		{
			items.addAll(actionNotifies);
		}
		
		for(IBuyDRMStreamActionNotify xact : items)
		{
			try
			{
				xact.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(instance, streamName, keyInfo);
			}
			catch (Exception e) 
			{
			}
		}
	}
}
