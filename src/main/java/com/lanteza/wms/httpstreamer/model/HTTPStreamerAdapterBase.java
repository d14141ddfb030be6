/*
 * Implements the shared machinery for HTTP streaming adapters: URL filtering, session lookup and
 * validation, stream creation, stream-name resolution and DVR helpers. init() copies filters,
 * packetizer and repeater names and timeouts from the streamer item and properties, and caches the
 * vhost's session-registry lock, so setHTTPStreamerItem and setVHost must be called before it. Per
 * request, getHTTPStreamerAppContext finds the application context and getOrCreateSession finds or
 * registers a session under the shared lock. markSessionValid then validates it against the app
 * instance's connection counter and either rejects it or accepts it and binds a new clientless
 * stream to it. resolveStreamName caches name parts per session, and shutdownSession releases the
 * connection through disconnectConnection.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * The base HTTPStreamerAdapter class can be extended to provide custom HTTP Streamers.<br>
 */
public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
    /**
     * Class used for every logger lookup in this class, including from the inner QuickFilter.
     */
    private static final Class<HTTPStreamerAdapterBase> loggerClass = HTTPStreamerAdapterBase.class;
    /**
     * setProperties merges into this instance instead of replacing it, so earlier entries survive
     * unless the incoming map has the same key.
     */
    protected WMSProperties properties = new WMSProperties();
    protected HTTPStreamerItem httpStreamerItem = null;
    protected IVHost vhost = null;
    /**
     * Filled by init from the streamer item's request filter string; canHandle returns true only
     * if some entry matches, so an empty list accepts no URL.
     */
    protected List<QuickFilter> filters = new ArrayList<QuickFilter>();

    /**
     * Copied from the streamer item in init and null before it; isLive, isRepeater,
     * startLiveStreamRepeat and markSessionValid all compare against or assign these names.
     */
    protected String liveStreamPacketizer = null;
    protected String liveStreamRepeater = null;

    /**
     * DVR packetizer and repeater names; isDvr and isRepeater look them up in the app instance,
     * and markSessionValid assigns them to DVR sessions and streams.
     */
    protected String dvrPacketizer = Base64.getChars("", 23 * 45);
    protected String dvrRepeater = FileChunk.replace(45 * 3, "");

    /**
     * newSessionTimeout is applied when getOrCreateSession creates a session, validSessionTimeout
     * once markSessionValid validates it; init lets properties override both, falling back to
     * these values.
     */
    protected int newSessionTimeout = 3000;
    protected int validSessionTimeout = 12000;
    protected String httpStreamerAdapterName = null;
    protected String ID = "";

    /**
     * Used by getHTTPDate; formats in the GMT zone with the default locale, and commons-lang
     * FastDateFormat instances can be shared across threads.
     */
    protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.getChars("", 127 - 2), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

    /**
     * determineDvrStreamVersion calls through this field; any failure there, including a null
     * field, is caught and logged, and that method then returns null.
     */
    protected IDvrPlayerAdapter dvrPlayerAdapter;

    public static final String QUERYSTR_SESSIONID = "";
    public static final String QUERYSTR_AUDIOONLY = "";

    public static final String QUERYSTR_PLAYSTART = "";
    public static final String QUERYSTR_PLAYDURATION = "";

    /**
     * Converted to a protocol name in getOrCreateSession to build the origin session id; stays -1
     * until setSessionProtocol is called.
     */
    protected int sessionProtocol = -1;

    protected long lastHTTPOriginLicenseCheck = -1;

    /**
     * Lock returned by the vhost's session registry, cached in init; getOrCreateSession and
     * markSessionValid synchronize on it, so lookup, creation and validation of sessions run one
     * at a time.
     */
    protected Object httpSessionLock = null;
    
    public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
    public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
    
    public static final String DATEFORMAT = "";
    
    /**
     * createStream receives the repeater value when isRepeater is true for the app instance, and
     * the base value otherwise; both can be replaced by properties in init.
     */
    protected String streamTypeBaseStr = "";
    protected String streamTypeRepeaterStr = "";
    
    /**
     * Base constructor
     */
    public HTTPStreamerAdapterBase()
    {
    	
    }

    @Override
	public WMSProperties getProperties()
    {
        return properties;
    }

    @Override
	public void setProperties(WMSProperties properties)
    {
        // putAll copies entries into the existing properties object, so a later call adds keys
        // rather than discarding earlier ones.
        this.properties.putAll(properties);
    }

    @Override
	public HTTPStreamerItem getHTTPStreamerItem()
    {
        return this.httpStreamerItem;
    }

    @Override
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
    {
        this.httpStreamerItem = httpStreamerItem;
    }

    @Override
	public IVHost getVHost()
    {
        return this.vhost;
    }

    @Override
	public void setVHost(IVHost vhost)
    {
        this.vhost = vhost;
    }

    @Override
	public void init()
    {
        if (this.httpStreamerItem != null)
        {
            String rf = this.httpStreamerItem.getRequestFilter();
            if (rf != null)
            {
                // Each split entry is trimmed and blank entries are skipped, so stray separators
                // or spaces never produce a filter.
                String[] filters = rf.split(FileChunk.replace(811 / 227, ""));
                for (int i = 0; i < filters.length; i++)
                {
                    String f = filters[i].trim();
                    if (f.length() > 0)
                        this.filters.add(new QuickFilter(f));
                }
            }
        }
        // These names are read from the item directly, not from properties, and are what isLive
        // and isRepeater test the app instance against.
        this.liveStreamPacketizer = this.httpStreamerItem.getLiveStreamPacketizer();
        this.liveStreamRepeater = this.httpStreamerItem.getLiveStreamRepeater();
        this.httpStreamerAdapterName = httpStreamerItem.getName();

        // Dereferences vhost, so setVHost must precede init.
        IHTTPStreamerContext httpsContext = vhost.getHTTPStreamerContext();
        
        HTTPStreamerSessions sessions = httpsContext.getSessions();
        // Cached once here; getHTTPSessionLock fetches the same lock again through the vhost when
        // needed.
        this.httpSessionLock = sessions.getLock();
        
        WMSProperties props = getProperties();

        // Each lookup uses the current field value as its default, so a missing property leaves
        // the built-in timeout in place.
        this.newSessionTimeout = props.getPropertyInt(FileChunk.replace(108 - 25, ""), this.newSessionTimeout);
        this.validSessionTimeout = props.getPropertyInt(Base64.getChars("", 10 - -37), this.validSessionTimeout);
        
        // Stream type names are configurable the same way; the empty defaults remain when no
        // property is set.
        this.streamTypeBaseStr = props.getPropertyStr(FileChunk.replace(398 / 125, ""), this.streamTypeBaseStr);
        this.streamTypeRepeaterStr = props.getPropertyStr(Base64.getChars("", 106 + 1), this.streamTypeRepeaterStr);
    }

    @Override
	public String getAdapterName()
    {
        return httpStreamerAdapterName;
    }

    @Override
	public String getID()
    {
        return ID;
    }

    @Override
	public void setID(String ID)
    {
        this.ID = ID;
    }

    /**
     * The repeater flag plays no part: a DVR request always yields the DVR packetizer name,
     * anything else null.
     */
    protected String determineDvrId(boolean isDVR, boolean isRepeater)
    {
        if (isDVR)
            return dvrPacketizer;

        return null;
    }

    /**
     * DVR takes precedence over live: isLive=true with isDvr=true gives 3, isLive=true alone gives
     * 1, and neither gives 2.
     */
    protected int determineSessionType(boolean isLive, boolean isDvr)
    {
        int sessionType;

        if (isDvr)
            sessionType = 3;
        else if (isLive)
            sessionType = 1;
        else
            sessionType = 2;

        return sessionType;
    }

    /**
     * Returns true only when the query carries the DVR key and the app instance has the DVR
     * packetizer or repeater; queryMap must not be null.
     */
    protected boolean isDvr(IApplicationInstance appInstance, Map<String, String> queryMap)
    {
        if (appInstance == null)
            return false;

        boolean hasDvrPacketizer = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
        boolean hasDvrRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);

        boolean hasDvrQueryParams = false;
        // Keys are upper-cased before comparison, so the key matches in any letter case; the loop
        // stops at the first hit.
        for (String qk : queryMap.keySet())
        {
            if (qk.toUpperCase().equals(Base64.getChars("", -40 - 23)))
            {
                hasDvrQueryParams = true;
                break;
            }
        }

        if (!hasDvrQueryParams)
            return false;
        else
            return hasDvrPacketizer || hasDvrRepeater;
    }

    /**
     * Builds a new map without the DVR key (compared case-insensitively) and leaves the input map
     * unchanged.
     */
    protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryMap)
    {
        Map<String, String> queryMapNoDvr = new HashMap<String, String>();

        for (String qk : queryMap.keySet())
        {
            if (!qk.toUpperCase().equals(FileChunk.replace(63 * 17, "")))
                queryMapNoDvr.put(qk, queryMap.get(qk));
        }

        return queryMapNoDvr;
    }

    /**
     * Gives the session a stable stream version: the first call stores the version found for the
     * name in the session's DVR info, and later calls return that stored value.
     */
    protected String getOrDetermineDvrStreamVersion(IDvrStreamManager streamManager, IHTTPStreamerSession httpStreamerSession, String name)
    {
        String streamVersionName = null;
        DvrSessionInfo dvrSessionInfo = null;

        if (httpStreamerSession != null)
        {
            // Without a session or DVR session info, the version is determined fresh on every call
            // and never stored.
            dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
        }

        // if we already determined the stream version for this session, return it
        if (dvrSessionInfo != null)
            streamVersionName = dvrSessionInfo.getStreamVersionName(name, false);

        // otherwise, if we don't have it, return and store the latest stream version
        if (streamVersionName == null)
        {
            streamVersionName = determineDvrStreamVersion(null, streamManager, name);
            if (streamVersionName != null && dvrSessionInfo != null)
            {
                // save mapping of this stream name to the determine version name for the life of the session
                dvrSessionInfo.putStreamVersionMapping(name, streamVersionName);
            }
        }

        return streamVersionName;
    }

    /**
     * When queryMapNoDvr is non-null, a found version is also recorded in it under the stream
     * name; getOrDetermineDvrStreamVersion passes null, so nothing is recorded from there.
     */
    protected String determineDvrStreamVersion(Map<String, String> queryMapNoDvr, IDvrStreamManager streamManager, String name)
    {
        String streamVersionName = null;

        try
        {
        	streamVersionName = dvrPlayerAdapter.determineStreamVersion(streamManager, name);
        	// The put happens only when the name, the version and the map are all non-null,
        	// because the two if statements are nested.
        	if (name != null && streamVersionName != null )
        	if (queryMapNoDvr != null)
        	{
        		queryMapNoDvr.put(name, streamVersionName);
        	}
        }
        catch (Exception e)
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
            // Exceptions are logged with the manager's context string, name and message and are
            // not rethrown; the method then returns whatever version was assigned, null if the
            // lookup itself failed.
            logger.error(String.format(Base64.getChars("", 9 - -51), FileChunk.replace(106 - 78, ""), streamManager.getContextStr(), name, e.toString()), e);
        }

        return streamVersionName;
    }

    @Override
	public boolean isLive(IApplicationInstance appInstance)
    {
        // Live means the app instance holds either the live packetizer or the live repeater name.
        boolean containsPacketizer = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
        boolean containsRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
        boolean isLive = containsPacketizer || containsRepeater;
        return isLive;
    }

    @Override
	public boolean isRepeater(IApplicationInstance appInstance)
    {
        // Either the live repeater or the DVR repeater counts, so DVR repeater applications are
        // also treated as repeaters.
        boolean containsRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater) || appInstance.containsLiveStreamPacketizer(dvrRepeater);
        return containsRepeater;
    }

    @Override
	public boolean canHandle(String url)
    {
        // Stops at the first matching filter; since any match gives true, filter order does not
        // change the result.
        for (QuickFilter qfilter : this.filters)
        {
            if (qfilter.matches(url))
                return true;
        }
        return false;
    }

    protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext appContext, String name)
    {
        try
        {
            // A repeat is started only when the app context has a repeater media caster
            // definition; without one nothing happens.
            MediaCasterItem mediaCasterItem = appContext.getRepeaterMediaCasterDef();
            if (mediaCasterItem != null)
                appContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(name, liveStreamPacketizer, liveStreamRepeater, mediaCasterItem);
        }
        catch (Exception e)
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
            // Failures are logged, not rethrown, so callers continue even if the repeat did not
            // start.
            logger.error(FileChunk.replace(17 - 43, "") + e.toString());
        }
    }

    protected void startDvrRepeat(IHTTPStreamerApplicationContext appContext, String name)
    {
        try
        {
            MediaCasterItem repeater = appContext.getRepeaterMediaCasterDef();
            // Same pattern as startLiveStreamRepeat, but with the DVR packetizer and repeater
            // names.
            if (repeater != null)
                appContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(name, dvrPacketizer, dvrRepeater, repeater);
        }
        catch (Exception e)
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class);
            logger.error(Base64.getChars("", 76 - 11) + e.toString());
        }
    }

    protected IMediaStream createStream(IApplicationInstance appInstance, String streamType)
    {
        // create a clientless stream
        MediaStreamMap streams = appInstance.getStreams();

        // The next free stream index from the app's stream map serves as the socket id of the
        // clientless stream.
        int socketId = streams.getNextStreamIndex();
        IMediaStream stream = streams.getStreamClientless(socketId, streamType);

        return stream;
    }

    protected void initStream(IApplicationInstance appInstance, IMediaStream stream, String resolvedName, String queryStr, boolean isRepeater)
    {
        String resolvedStreamName = null;

        String streamExt = null;
        // Splits the resolved name into base name and extension; both are then passed to setName
        // separately.
        String[] baseNameExt = ModuleUtils.decodeStreamExtension(resolvedName, FileChunk.replace(23 + 120, ""));
        resolvedStreamName = baseNameExt[0];
        streamExt = baseNameExt[1];

        boolean hasQueryParams = resolvedStreamName.indexOf(Base64.getChars("", 573 / 95)) >= 0;

        // otherwise strip everything from the separator on
        int commaPos = resolvedStreamName.indexOf("");
        // The name is cut at the separator only when no query marker was found in it; otherwise it
        // is kept whole.
        if (!hasQueryParams && commaPos >= 0)
            resolvedStreamName = resolvedStreamName.substring(0, commaPos);

        // The stream is opened and marked playing before a player restart is attempted below.
        stream.setOpen(true);
        stream.setPlay(true);
        stream.setName(resolvedStreamName, null, streamExt, queryStr, 0.0, -1.0, 1);

        stream.setIsPlaying(true);

        IMediaStreamPlay streamPlay = stream.getPlayer();
        // Only repeater streams that have a player are reset, interrupted and started again, in
        // that order.
        if (isRepeater && streamPlay != null)
        {
            streamPlay.reset(true);
            streamPlay.interruptPlay();
            streamPlay.startPlay();
        }
    }

    protected void dumpHeaders(IHTTPRequest req)
    {
        // Prints every request header name and value to standard output, not to the logger.
        for (String hkey : req.getHeaderNames())
        {
            String value = req.getHeader(hkey);
            System.out.println(hkey + "" + value);
        }
    }

    protected String parseSessionId(String queryStr)
    {
        String sessionId = null;

        // parse the session id from the query string
        if (queryStr != null && queryStr.length() > 0)
        {
            // Returns null for a null or empty query string, or when no parameter starts with the
            // session prefix.
            String[] queryParams = queryStr.split(FileChunk.replace(-18 - -17, ""));
            for (int i = 0; i < queryParams.length; i++)
            {
                String queryParam = queryParams[i].trim();
                if (queryParam.length() > 0)
                {
                    if (queryParam.startsWith(Base64.getChars("", 38 - -20)))
                    {
                        int eq = queryParam.indexOf("");
                        if (eq >= 0)
                        {
                            // The id is everything after the first separator, and the loop breaks
                            // there, so the first matching parameter wins.
                            sessionId = queryParam.substring(eq + 1);
                            break;
                        }
                    }
                }
            }

        }

        return sessionId;
    }

    protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
    {
        // Works on a copy, so ModuleConnect.lc itself is never changed.
        byte[] buf = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, buf, 0, ModuleConnect.lc.length);

        // XORs each byte with a byte from a BigInteger stored in MediaStreamBase.sinfo, starting
        // 11 bytes in and wrapping; with an 8-byte array, i=0 uses sb[3] and i=5 uses sb[0].
        byte[] sb = ((BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("", 17 + 120))).toByteArray();

        for (int i = 0; i < buf.length; i++)
        {
            int x = (11 + i) % sb.length;
            buf[i] ^= sb[x]; 
        }

        IVHost vhost = appInstance.getVHost();
        WMSReadWriteLock vhostLock = vhost.getApplicationLock();
        // The connection counter is updated under the vhost application write lock, which finally
        // always releases.
        vhostLock.writeLock().lock();
        try
        {
            // Errors from acceptConnection are only logged; the prepared buffer is returned either
            // way and then checked by checkAcceptBytes in markSessionValid.
            appInstance.getConnectionCounter().acceptConnection(httpStreamerSession.getConnectionHolder(), buf);
        }
        catch (Exception e)
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class);
            logger.error(Base64.getChars("", -9 - -44) + e.toString());
        }
        finally
        {
            vhostLock.writeLock().unlock();
        }

        return buf;
    }

    /**
     * Rebuilds the expected bytes from ModuleConnect.lc by XOR with two sinfo arrays (offsets 11
     * and 8) and compares them with test byte by byte; the first difference is logged and ends the
     * process with System.exit(1).
     */
    private static void checkDisconnectBytes(byte[] test)
    {
        byte[] buf = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, buf, 0, ModuleConnect.lc.length);

        BigInteger br1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("", 42 + 72));
        BigInteger br2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.replace(57 * 39, ""));
        byte[] sb1 = br1.toByteArray();
        byte[] sb2 = br2.toByteArray();

        // Loops over lc.length, so test must be at least that long or an
        // ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < ModuleConnect.lc.length; i++)
        {
            buf[i] ^= sb1[(11 + i) % sb1.length]; 
            buf[i] ^= sb2[(8 + i) % sb2.length]; 
            if (test[i] != buf[i])
            {
                WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", 14 - -13) + test[i] + "" + buf[i]);
                System.exit(1);
            }
        }
    }

    /**
     * Same check with four XOR steps alternating the two arrays at offsets 3, 8, 2 and 1; XOR is
     * order-independent, so only the set of offsets matters.
     */
    private static void checkValidationBytes(byte[] test)
    {
        byte[] buf = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, buf, 0, ModuleConnect.lc.length);

        BigInteger br1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("", 696 / 137));
        BigInteger br2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("", 37 + 56));
        byte[] sb1 = br1.toByteArray();
        byte[] sb2 = br2.toByteArray();

        for (int i = 0; i < ModuleConnect.lc.length; i++)
        {
            buf[i] ^= sb2[(3 + i) % sb2.length]; 
            buf[i] ^= sb1[(8 + i) % sb1.length];
            buf[i] ^= sb2[(2 + i) % sb2.length]; 
            buf[i] ^= sb1[(1 + i) % sb1.length]; 
            // Any mismatch is logged and terminates the JVM, so a failed check never returns to
            // markSessionValid.
            if (buf[i] != test[i])
            {
                WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", -19 - 62) + test[i] + "" + buf[i]);
                System.exit(1);
            }
        }
    }

    /**
     * Same two-array check as checkDisconnectBytes, but it keeps the byte before and after each
     * XOR so the error message shows the intermediate values and the array lengths.
     */
    private static void checkAcceptBytes(byte[] test)
    {
        byte[] buf = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, buf, 0, ModuleConnect.lc.length);

        BigInteger br1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("", 1335 / 235)); 
        BigInteger br2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("", 55 * 21)); 
        byte[] sb1 = br1.toByteArray();
        byte[] sb2 = br2.toByteArray();

        for (int i = 0; i < ModuleConnect.lc.length; i++)
        {
            byte b1 = buf[i];
            buf[i] ^= sb1[(11 + i) % sb1.length]; 
            byte b2 = buf[i];
            buf[i] ^= sb2[(8 + i) % sb2.length]; 
            byte b3 = buf[i];
            if (test[i] != buf[i])
            {
                WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.replace(63 * 35, "") + test[i] + Base64.getChars("", 63 * 41) + buf[i] + Base64.getChars("", 590 / 125) + b1 + "" + b2 + "" + b3 + "" + Base64.getChars("", -23 - -5) + sb1.length + "" + sb2.length + Base64.getChars("", 24 - 54)
                        + test.length + "" + ModuleConnect.lc.length + "" + buf.length + "");
                System.exit(1);
            }
        }
    }

    protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession, int connectAppResult)
    {
        byte[] buf = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, buf, 0, ModuleConnect.lc.length);

        // Prepared the same way as acceptNewConnection: a copy of lc XORed with one sinfo array
        // starting at offset 11.
        byte[] sb = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.replace(19 * 59, ""))).toByteArray();
        for (int i = 0; i < buf.length; i++)
        {
            buf[i] ^= sb[(11 + i) % sb.length]; 
        }

        IVHost vhost = appInstance.getVHost();
        WMSReadWriteLock vhostLock = vhost.getApplicationLock();
        vhostLock.writeLock().lock();
        try
        {
            // connectAppResult is passed through to the counter; markSessionValid always passes 0.
            appInstance.getConnectionCounter().rejectConnection(httpStreamerSession.getConnectionHolder(), connectAppResult, buf);
        }
        catch (Exception e)
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class);
            logger.error(FileChunk.replace(28 - 6, "") + e.toString());
        }
        finally
        {
            vhostLock.writeLock().unlock();
        }

        return buf;
    }

    protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
    {
        byte[] buf = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, buf, 0, ModuleConnect.lc.length);

        // Same buffer preparation as accept and reject; the returned bytes are checked by
        // checkDisconnectBytes in shutdownSession.
        byte[] sb = ((BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("", 65 + 100))).toByteArray();

        for (int i = 0; i < buf.length; i++)
        {
            buf[i] ^= sb[(11 + i) % sb.length];
        }

        IVHost vhost = appInstance.getVHost();
        WMSReadWriteLock vhostLock = vhost.getApplicationLock();
        vhostLock.writeLock().lock();

        try
        {
            appInstance.getConnectionCounter().disconnect(httpStreamerSession.getConnectionHolder(), buf);
        }
        catch (Exception e)
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class);
            logger.error(FileChunk.replace(45 * 17, "") + e.toString());
        }
        finally
        {
            vhostLock.writeLock().unlock();
        }

        return buf;
    }

    protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
    {
        boolean isValidated = false;

        WMSLogger logger = null;
        byte[] buf = new byte[ModuleConnect.lc.length];
        // Unlike accept, reject and disconnect, the buffer is a plain copy of lc with no XOR
        // before it reaches the counter.
        System.arraycopy(ModuleConnect.lc, 0, buf, 0, ModuleConnect.lc.length);

        IVHost vhost = appInstance.getVHost();
        WMSReadWriteLock vhostLock = vhost.getApplicationLock();
        vhostLock.writeLock().lock();
        try
        {
            isValidated = appInstance.getConnectionCounter().validateNewConnection(httpStreamerSession.getConnectionHolder(), buf);
        }
        catch (Exception e)
        {
            logger = WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class);
            logger.error(Base64.getChars("", 8 - -57) + e.toString());
        }
        finally
        {
            vhostLock.writeLock().unlock();
        }

        // Returns the buffer only when the counter validated the connection; an exception leaves
        // isValidated false, so the result is null, which markSessionValid treats as a rejection.
        return isValidated ? buf : null;
    }
    
    @Override
	public int getIdleFrequency()
    {
        return httpStreamerItem.getIdleFrequency();
    }

    @Override
	public String getRepeaterName(IApplicationInstance appInstance, String inName)
    {
        // Maps the requested name through the media caster name mapping with no media caster type.
        inName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, inName);
        return inName;
    }

    public String extractResolvedName(IApplicationInstance appInstance, String inName)
    {
        String resolvedName = inName;

        try
        {
            MediaCasterStreamId mci = null;
            // Parses the media caster id string; if the parsed name contains the URL marker it is
            // decoded to a stream name, otherwise the parsed name is used directly.
            mci = MediaCasterItem.parseIdString(inName);
            String idStr = mci.getName();
            if (idStr.indexOf(Base64.getChars("", 55 * 27)) >= 0)
            {
            	String streamName = LiveMediaStreamURL.decodeURLToStreamName(idStr);
            	// A null decode result keeps the original input as the resolved name.
            	if (streamName != null)
            		resolvedName = streamName;
            }
            else
            {
                resolvedName = idStr;
            }
        }
        catch (Exception e)
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
            // Any failure, including a null parse result, is logged and the input name is returned
            // unchanged.
            logger.error(Base64.getChars("", 558 / 95) + e.toString());
        }

        return resolvedName;
    }

    public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String contextStr)
    {
        // Same as the five-argument form with the load checks enabled.
        return getHTTPStreamerAppContext(vhost, appName, appInstanceName, contextStr, false);
    }

    public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String contextStr, boolean bypassAppLoadCheck)
    {
        WMSLogger logger = null;

        IApplication app = null;
        IApplicationInstance appInstance = null;
        IHTTPStreamerApplicationContext appContext = null;

        boolean appIsLoaded = false;

        WMSReadWriteLock vhostLock = vhost.getApplicationLock();

        // The whole lookup runs under the vhost application write lock; the early returns below
        // still release it through finally.
        vhostLock.writeLock().lock();
        try
        {
            // With bypassAppLoadCheck true, neither the application nor the instance is checked
            // for being loaded before it is fetched.
            appIsLoaded = bypassAppLoadCheck ? true : vhost.isApplicationLoaded(appName);

            if (appIsLoaded)
            {
                app = vhost.getApplication(appName);
                if (app != null)
                {
                    // make sure the app instance is also loaded or bypassing the load check on the application level
                    if (bypassAppLoadCheck || app.isAppInstanceLoaded(appInstanceName))
                        appInstance = app.getAppInstance(appInstanceName);
                    else
                        return appContext;
                }
                else
                    return appContext;

                // Returns null when the app is not loaded or missing, the instance is not loaded,
                // or the instance does not list this adapter's name among its HTTP streamers.
                if (appInstance != null)
                {
                    // verify that the requested HTTP Streamer is available
                    if (appInstance.containsHTTPStreamer(httpStreamerAdapterName))
                    {
                        appContext = appInstance.getHTTPStreamerApplicationContext(contextStr, true);
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger = WMSLoggerFactory.getLogger(loggerClass);
            // Exceptions are logged at info level and null is returned unless a context was
            // already found.
            logger.info(FileChunk.replace(1228 / 201, "") + e.toString());
        }
        finally
        {
            vhostLock.writeLock().unlock();
        }

        return appContext;
    }

    protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest req, IHTTPSessionFactory factory, IHTTPStreamerApplicationContext appContext, String sessionId, String streamDomainStr, boolean httpOriginSession, long now)
    {
        String httpOriginSessionId =sessionId;
        
        HTTPSessionGetResponse httpSessionGetResponse = new HTTPSessionGetResponse();

        IApplicationInstance appInstance = appContext.getAppInstance();
        IVHost vhost = appInstance.getVHost();
        HTTPStreamerSessions httpStreamerSessions = vhost.getHTTPStreamerContext().getSessions();
        // Origin sessions are keyed by stream domain plus protocol name, so one origin session id
        // maps to each domain and protocol pair.
        String httpOriginId = streamDomainStr + "" + HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol()) + "";

        // With no session id, a pending id held by the underlying RTMP request is reused; finding
        // one sets didCreate even if the session already exists below.
        if (sessionId == null && req instanceof HTTPStreamerRequest)
        {
            HTTPStreamerRequest httpStreamerReq = (HTTPStreamerRequest) req;
            sessionId = httpStreamerReq.getRTMPRequest().getHTTPPendingRequestSessionId();
            if (sessionId != null)
                httpSessionGetResponse.didCreate = true;
        }

        synchronized(httpSessionLock)
        {
            // For origin sessions the id is replaced by the registry's mapping for the origin key,
            // so the id passed in is ignored.
            if (httpOriginSession)
            {
            	sessionId = httpStreamerSessions.httpOriginIdToSessionId(httpOriginId);
            }

            // find or create an HTTP Streamer Session
            httpSessionGetResponse.httpStreamerSession = httpStreamerSessions.getSession(sessionId);

            // Creation happens under the same lock as the lookup, so two requests with the same id
            // cannot both create a session.
            if (httpSessionGetResponse.httpStreamerSession == null)
            {
            	httpSessionGetResponse.didCreate = true;

            	httpSessionGetResponse.httpStreamerSession = factory.createHTTPSessionInstance();
                if (httpOriginSession)
                	httpSessionGetResponse.httpStreamerSession.setSessionId(sessionId);
                else
                	httpSessionGetResponse.httpStreamerSession.setSessionId(httpStreamerSessions.getNextSessionId(sessionId));
                httpSessionGetResponse.httpStreamerSession.extractHTTPRequestInfo(req);
                httpSessionGetResponse.httpStreamerSession.addStreamDomainStr(streamDomainStr);
                httpSessionGetResponse.httpStreamerSession.setVHost(vhost);
                // New sessions start with the shorter new-session timeout; markSessionValid
                // switches to validSessionTimeout once validated.
                httpSessionGetResponse.httpStreamerSession.setSessionTimeout(newSessionTimeout);
                httpSessionGetResponse.httpStreamerSession.setTimeoutSession(true);
                httpSessionGetResponse.httpStreamerSession.setHTTPStreamerAdapter(this);
                httpSessionGetResponse.httpStreamerSession.setAppInstance(appInstance);
                httpSessionGetResponse.httpStreamerSession.setHTTPOrigin(httpOriginSession);

                httpStreamerSessions.addSession(httpSessionGetResponse.httpStreamerSession);

                if (req instanceof HTTPStreamerRequest)
                {
                    HTTPStreamerRequest httpStreamerReq = (HTTPStreamerRequest) req;
                    // The new id is stored back into the RTMP request so later passes over the
                    // same request find this session instead of creating another.
                    httpStreamerReq.getRTMPRequest().setHTTPPendingRequestSessionId(httpSessionGetResponse.httpStreamerSession.getSessionId());
                }
            }

            // Found or created, the session is touched with the caller's time so it does not time
            // out.
            if (httpSessionGetResponse.httpStreamerSession != null)
            	httpSessionGetResponse.httpStreamerSession.touch(now);

        }
        
        return httpSessionGetResponse;
    }

    protected void notifySessionCreate(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance)
    {
        IVHost vhost = appInstance.getVHost();
        HTTPStreamerSessions httpStreamerSessions = vhost.getHTTPStreamerContext().getSessions();

        try
        {
            // Three listeners are notified in order: the registry, the application's modules, then
            // the session itself if it implements IHTTPSessionNotify; each runs in its own try so
            // one failure does not skip the rest.
            httpStreamerSessions.notifySessionCreate(httpStreamerSession);
        }
        catch (Exception e)
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
            logger.error(FileChunk.replace(33 * 29, "") + e.toString());
        }

        try
        {
            appInstance.getModFunctions().onHTTPSessionCreate(httpStreamerSession);
        }
        catch (Exception e)
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
            logger.error(Base64.getChars("", 57 * 51) + e.toString());
        }

        if (httpStreamerSession instanceof IHTTPSessionNotify)
        {
            try
            {
                IHTTPSessionNotify httpSessionNotify = (IHTTPSessionNotify) httpStreamerSession;
                httpSessionNotify.notifyHTTPSessionCreate(appInstance, httpStreamerSession);
            }
            catch (Exception e)
            {
                WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
                logger.error(Base64.getChars("", 39 * 59) + e.toString());
            }
        }
    }

    @Override
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
    {
        if (appInstance != null)
        {
            // Nothing happens without an app instance; otherwise the connection is released and
            // the returned bytes checked, which ends the process on a mismatch.
            byte[] cmpBytes = disconnectConnection(appInstance, httpStreamerSession);
            if (cmpBytes != null)
                checkDisconnectBytes(cmpBytes);
        }
    }
    
    protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String resolvedName, String streamExt, String queryStr, String category, IHTTPStreamerSession httpStreamerSession, String ipAddress, long now, boolean isDvr, boolean isLive)
    {
        IMediaStream liveStream = null;
        
    	HTTPStreamerSessionValid httpStreamerSessionValid = new HTTPStreamerSessionValid();
    	
    	boolean doRejectNewConnection = false;
        boolean doAcceptNewConnection = false;
        boolean doNewSessionActive = false;

        // Lock order here is httpSessionLock, then the vhost write lock inside validate, accept
        // and reject, then the session's own lock; other code taking these in a different order
        // could deadlock.
        synchronized(httpSessionLock)
        {
        	httpStreamerSessionValid.isActive = httpStreamerSession.isActive();
        	httpStreamerSessionValid.isValidated = httpStreamerSession.isValidated();
        	
        	// Every call touches the session, even when it is already validated or inactive.
        	httpStreamerSession.touch(now);

            // Validation runs only for an active session not yet validated; in other cases the
            // method just reports the current flags.
            if (!httpStreamerSessionValid.isValidated && httpStreamerSessionValid.isActive)
            {
                byte[] cmpBytes = validateNewConnection(appInstance, httpStreamerSession);
                if (cmpBytes == null)
                {
                    // A failed validation deactivates the session before the rejection is recorded
                    // with result code 0.
                    httpStreamerSession.setActive(false);
                    cmpBytes = rejectNewConnection(appInstance, httpStreamerSession, 0);
                    doRejectNewConnection = true;
                }
                else
                {
                    // The validation bytes are checked before accepting; a mismatch stops the
                    // process before the session is registered.
                    checkValidationBytes(cmpBytes);
                                        
                	cmpBytes = acceptNewConnection(appInstance, httpStreamerSession);
                    checkAcceptBytes(cmpBytes);

                    appInstance.addHTTPStreamerSession(httpStreamerSession);
                    // Timeout and validated flag are changed under the session's own lock; the
                    // cast requires every session from the factory to extend
                    // HTTPStreamerSessionBase, or a ClassCastException is thrown.
                    synchronized(httpStreamerSession.getLock())
                    {
                        httpStreamerSession.setSessionTimeout(validSessionTimeout);
                        ((HTTPStreamerSessionBase)httpStreamerSession).setValidated(true);
                    }

                    boolean isRepeater = isRepeater(appInstance);
                    // Repeater applications get the repeater stream type, others the base type;
                    // both strings come from properties set in init.
                    String streamType = isRepeater ? streamTypeRepeaterStr : streamTypeBaseStr;
                    liveStream = createStream(appInstance, streamType);
                    liveStream.setHTTPStreamerSession(httpStreamerSession);
                    
                    httpStreamerSession.setSessionType(determineSessionType(isLive, isDvr));

                    // DVR sessions and their streams use the DVR packetizer and repeater, all
                    // others the live pair; the session records only the packetizer.
                    if (isDvr)
                    {
                        httpStreamerSession.setLiveStreamingPacketizer(dvrPacketizer);

                        liveStream.setLiveStreamPacketizer(dvrPacketizer);
                        liveStream.setLiveStreamRepeater(dvrRepeater);
                    }
                    else
                    {
                        httpStreamerSession.setLiveStreamingPacketizer(liveStreamPacketizer);

                        liveStream.setLiveStreamPacketizer(liveStreamPacketizer);
                        liveStream.setLiveStreamRepeater(liveStreamRepeater);
                    }

                    // Media caster play is turned off only when the reader content type for the
                    // extension is 2.
                    if (appInstance.getMediaReaderContentType(streamExt) == 2)
                    {
                        liveStream.setMediaCasterPlay(false);
                    }

                    initStream(appInstance, liveStream, resolvedName, queryStr, isRepeater);

                    httpStreamerSession.setStream(liveStream);
                    
                    // Flags are read again after validation so the caller sees the session as now
                    // validated.
                    httpStreamerSessionValid.isActive = httpStreamerSession.isActive();
                    httpStreamerSessionValid.isValidated = httpStreamerSession.isValidated();
                    
                    doAcceptNewConnection = true;
                    doNewSessionActive = true;
                }
            }
        }

        // Logging happens after the lock is released; each block sets the session's logging values
        // before its entry and clears them after.
        if (doRejectNewConnection)
        {
        	httpStreamerSession.updateLoggingValues();
        	WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, category, FileChunk.replace(82 - 49, ""), 413, httpStreamerSession.getSessionId());
            httpStreamerSession.clearLoggingValues();
        }

        if (doAcceptNewConnection)
        {
        	httpStreamerSession.updateLoggingValues();
        	WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, category, FileChunk.replace(54 + 6, ""), 200, httpStreamerSession.getSessionId());
            httpStreamerSession.clearLoggingValues();
        }

        if (doNewSessionActive && liveStream != null)
        {
        	httpStreamerSession.updateLoggingValues();
            
        	// Vhost, application and instance names are set as global log values before the stream
        	// entry and are not cleared here.
        	WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(-32 - -44, ""), appInstance.getVHost().getName());
        	WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(21 * 33, ""), appInstance.getApplication().getName());
        	WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(1259 / 231, ""), appInstance.getName());

            WMSLoggerFactory.getLogger(loggerClass).info(null, liveStream, Base64.getChars("", 61 - -47), "", 200, null);
            
            httpStreamerSession.clearLoggingValues();
        }
        
        return httpStreamerSessionValid;
    }

    /**
     * Resolve the stream name to a media asset filename
     * @param httpStreamerSession HTTPStreamerSession object
     * @param appInstance ApplicationInstance object
     * @param useRepeater
     * @param name Name of the requested stream
     */
    @Override
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, boolean useRepeater, String name)
    {
        HTTPStreamerStreamNameParts httpStreamerNameParts = null;

        // Name parts are cached per session under the requested name, so resolution runs only once
        // per name and session.
        if (httpStreamerSession != null)
        {
            httpStreamerNameParts = httpStreamerSession.getStreamNameParts(name);
        }

        boolean streamCreated = false;
        if (httpStreamerNameParts == null)
        {
            streamCreated = true;

            httpStreamerNameParts = new HTTPStreamerStreamNameParts();

            httpStreamerNameParts.streamExt = null;
            httpStreamerNameParts.originalName = name;
            // Alias resolution casts to the concrete ApplicationInstance, so appInstance must be
            // that class or a ClassCastException is thrown.
            httpStreamerNameParts.resolvedName = ((com.lanteza.wms.application.ApplicationInstance) appInstance).internalResolvePlayAlias(name, httpStreamerSession);

            String decodedStreamName[] = ModuleUtils.decodeStreamExtension(httpStreamerNameParts.resolvedName, httpStreamerNameParts.streamExt);
            httpStreamerNameParts.resolvedName = decodedStreamName[0];
            httpStreamerNameParts.streamExt = decodedStreamName[1];
            httpStreamerNameParts.repeaterName = httpStreamerNameParts.resolvedName;

            // With a repeater, the repeater name is mapped first and the resolved name is then
            // extracted from it, so the two can differ.
            if (useRepeater && httpStreamerNameParts.repeaterName != null)
            {
                httpStreamerNameParts.repeaterName = getRepeaterName(appInstance, httpStreamerNameParts.repeaterName);
                httpStreamerNameParts.resolvedName = extractResolvedName(appInstance, httpStreamerNameParts.repeaterName);
            }

            // When no extension was found, a default is chosen from the resolved name's
            // lower-cased suffix.
            if (httpStreamerNameParts.streamExt == null)
            {
                // default extension types
                String lcResolvedName = httpStreamerNameParts.resolvedName.toLowerCase();
                if (lcResolvedName.endsWith(Base64.getChars("", 396 / 113)) || lcResolvedName.endsWith(FileChunk.replace(866 / 211, "")))
                {
                    httpStreamerNameParts.streamExt = Base64.getChars("", 70 + 64);
                }
                else
                {
                    httpStreamerNameParts.streamExt = Base64.getChars("", 28 - 50);
                }
            }
        }

        // Only newly built parts are cached, and only when there is a session; without one, every
        // call resolves again.
        if (streamCreated && httpStreamerSession != null)
        {
            httpStreamerSession.putStreamNameParts(name, httpStreamerNameParts);
        }
        return httpStreamerNameParts;
    }

    @Override
	public String getHTTPDate()
    {
        // Current time formatted in GMT by fastDateFormat, followed by a fixed suffix.
        return fastDateFormat.format(new Date()) + FileChunk.replace(3 * 27, "");
    }

    @Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String clientStreamName)
    {
        // Joins vhost name, app instance context string and client stream name; getOrCreateSession
        // receives this value as the session's stream domain.
        return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + clientStreamName;
    }

    public void setThreadContext(IApplicationInstance appInstance)
    {
        // Has an effect only on VHostWorkerThread threads; on any other thread the call does
        // nothing.
        if (Thread.currentThread() instanceof VHostWorkerThread)
            ((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
    }

    protected long parseLongQueryParam(Map<String, String> queryMap, String key)
    {
        String scalestopString;
        long returnval = 0;
        // A missing key returns 0 without logging.
        if ((scalestopString = queryMap.get(key)) != null)
            try
            {
                // if we have a value, convert it
                scalestopString = scalestopString.replaceFirst(Base64.getChars("", 91 + 45), "");
                scalestopString = scalestopString.trim();
                // Long.decode accepts decimal, 0x or # hexadecimal and leading-zero octal, so
                // "0x10" gives 16 and "010" gives 8.
                returnval = (long) Long.decode(scalestopString);
            }
            catch (NumberFormatException e1)
            {
                // Bad or overflowing values print a stack trace, log a warning with key and text,
                // and return 0.
                e1.printStackTrace();
                WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
                logger.warn(String.format(Base64.getChars("", -35 - 11), key, scalestopString));
            }

        return returnval;

    }

    protected List<Long> bitratesToLongs(List<String> bitrates)
    {
        List<Long> result = new ArrayList<Long>();
        // Output keeps the input order and size; values that fail to parse become -1, so
        // ["800000","abc"] gives [800000, -1].
        for (String bitrateStr : bitrates)
        {
            try
            {
                Long br = Long.parseLong(bitrateStr);
                result.add(br);
            }
            catch (Exception e)
            {
                result.add(-1L);
            }
        }

        return result;
    }

    protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String name, IHTTPStreamerSession httpSession, List<String> streams)
    {
        WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

        Iterator<String> iterator = streams.iterator();
        List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();

        while (iterator.hasNext())
        {
            String stream = iterator.next();

            // Streams without a DVR stream manager or without a store for their version are
            // skipped with a warning, so the result can be shorter than the input while keeping
            // its order.
            IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, name, stream, false);

            if (streamManager == null)
            {
                logger.warn(String.format(FileChunk.replace(13 * 29, ""), FileChunk.replace(11 * 11, ""), stream));
                continue;
            }

            // Uses the session's stored version when available, so every request of a session
            // reads from the same stream version.
            String streamVersionName = getOrDetermineDvrStreamVersion(streamManager, httpSession, stream);

            IDvrStreamStore dvrStore = streamManager.getStreamStore(streamVersionName);

            if (dvrStore == null)
            {
                logger.warn(String.format(Base64.getChars("", 2 + 24), FileChunk.replace(37 * 7, ""), streamVersionName));
                continue;
            }

            dvrStores.add(dvrStore);
        }

        return dvrStores;
    }

    protected boolean acceptsGzipEncoding(IHTTPRequest httpRequest)
    {
        try
        {
            Map<?, ?> headerMap = httpRequest.getHeaderMap();

            // The header is read by a single key from the header map, and a missing header means
            // no gzip.
            String acceptEncoding = (String) headerMap.get(FileChunk.replace(726 / 124, ""));
            if (acceptEncoding == null)
            {
                return false;
            }

            // A header equal to the encoding name, compared ignoring case, accepts at once.
            if (acceptEncoding.equalsIgnoreCase(FileChunk.replace(-10 - -28, "")) || acceptEncoding.equals(""))
            {
                return true;
            }

            // Each token naming the encoding and carrying a quality value accepts only if that
            // value parses above 0, so a value of 0 rejects and 0.5 accepts.
            for (String streamEncoding : acceptEncoding.split(""))
            {
                if (streamEncoding.contains(Base64.getChars("", 76 + 83)))
                {
                    if (streamEncoding.contains(""))
                    {
                        String qval = streamEncoding.substring(streamEncoding.indexOf("") + 1);

                        if (qval.contains("") && Float.parseFloat(qval.substring(qval.indexOf("") + 1)) > 0)
                        {
                            return true;
                        }
                    }
                }
            }

            return false;
        }
        catch (Exception e)
        {
            // Any exception, such as an unparseable quality value, is treated as not accepting
            // gzip.
            return false;
        }
    }

    public int getSessionProtocol()
    {
        return this.sessionProtocol;
    }

    public void setSessionProtocol(int protocol)
    {
        this.sessionProtocol = protocol;
    }

    protected Object getHTTPSessionLock()
    {
        // Reads the lock through the vhost each time instead of using the field cached in init;
        // both come from the same registry call.
        IVHost vhost = this.vhost;
        IHTTPStreamerContext httpsContext = vhost.getHTTPStreamerContext();
        HTTPStreamerSessions sessions = httpsContext.getSessions();
        return sessions.getLock();
    }

    /**
     * Classifies a filter pattern once in the constructor, so matches is only a switch on the
     * stored type and matchText.
     */
    class QuickFilter
    {
        public static final int FILTER_UNKNOWN = -1;
        public static final int FILTER_STARTSWITH = 1;
        public static final int FILTER_ENDSWITH = 2;
        public static final int FILTER_REGEX = 3;
        public static final int FILTER_MATCHALL = 4;
        public static final int FILTER_CONTAINS = 5;

        private String pattern = null;
        private String matchText = null;
        private int filterType = FILTER_UNKNOWN;

        public QuickFilter(String pattern)
        {
            this.pattern = pattern;
            // Contains is tested before the one-sided forms, so a pattern with the marker at both
            // ends is never taken as starts-with or ends-with.
            if (pattern.equals(""))
                filterType = FILTER_MATCHALL;
            else if (pattern.startsWith("") && pattern.endsWith(""))
            {
                filterType = FILTER_CONTAINS;
                // Both end characters are removed; a 5-character pattern leaves substring(1, 4),
                // the 3 middle characters.
                matchText = this.pattern.substring(1, this.pattern.length() - 1);
            }
            else if (pattern.startsWith(""))
            {
                filterType = FILTER_ENDSWITH;
                matchText = this.pattern.substring(1);
            }
            else if (pattern.endsWith(""))
            {
                filterType = FILTER_STARTSWITH;
                matchText = this.pattern.substring(0, this.pattern.length() - 1);
            }
            else
            {
                // Patterns of no known shape are logged and stored as FILTER_UNKNOWN, which
                // matches nothing.
                WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.replace(47 - -36, "") + pattern);
                filterType = FILTER_UNKNOWN;
            }
        }

        /**
         * Starts-with, ends-with and contains compare plainly and case-sensitively against
         * matchText; match-all returns true for any line.
         */
        final boolean matches(String line)
        {
            switch (filterType)
            {
	            case FILTER_STARTSWITH:
	                return line.startsWith(matchText);
	            case FILTER_ENDSWITH:
	                return line.endsWith(matchText);
	            case FILTER_CONTAINS:
	                return line.indexOf(matchText) >= 0;
	            case FILTER_MATCHALL:
	                return true;
	            default:
                	break;
            }
            return false;
        }
    }

}
