/*
 * Holds the runtime state of one named instance of an application: its connected clients, RTP and
 * HTTP streamer sessions, publishers, play-stream bookkeeping, listener sets, I/O and connection
 * counters, and the settings that the constructor copies from the virtual host and then from the
 * loaded config. Clients enter through initClient, which copies instance-wide settings onto them,
 * and leave through shutdownClient, which folds their I/O totals into the instance counters before
 * the connection counter records the disconnect. One read-write lock, clientsLock, guards the
 * client, session and publisher collections and the lifetime total, while each listener set and
 * name list is guarded by its own monitor. Event notifiers copy a listener set under its monitor
 * and call the listeners outside it. Alias resolution, packetizing, transcoding and DVR recording
 * decisions go through replaceable provider and control objects that default to this instance.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationInstance
  implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	/**
	 * Instance name; the constructor passes it through fixName, so an empty name is replaced by a
	 * default, while setName stores whatever it is given.
	 */
	private String name = "";
	/**
	 * Published and playing streams of this instance; created in the constructor with this
	 * instance as owner, and also used to register media list name groups and to remove DVR
	 * recorders at shutdown.
	 */
	private MediaStreamMap streams = null;
	private IApplication application = null;
	/**
	 * Default stream type handed to every client in initClient and used by the constructor to look
	 * up the stream definition it checks when packetizers are configured.
	 */
	private String streamType = FileChunk.replace(-49+95,"");
	/**
	 * General instance properties; the constructor reads the debug application timeout flag from
	 * here after loadConfig has had the chance to fill it.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	/**
	 * Copied onto each client in initClient, so changing it later affects only clients that
	 * connect afterwards.
	 */
	private boolean acceptConnection = true;
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";
	/**
	 * Live client list guarded by clientsLock; getClients hands out copies so callers never
	 * iterate the shared list.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Lifetime count of clients and sessions, incremented in initClient, addRTPSession,
	 * registerPlayRTPSession, addHTTPStreamerSession and incClientCountTotal, and never
	 * decremented.
	 */
	private int clientCountTotal = 0;
	/**
	 * Guards clients, clientCountTotal, the RTP and HTTP session collections, publishers and
	 * lastTouchTime; it is separate from the virtual host application lock taken in shutdownClient
	 * and disconnectAllClients.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
	/**
	 * The boolean argument selects the store kind: false here for the plain store, true below for
	 * the persistent one that init points at the RSO storage path and loads.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Per-type I/O counters indexed 0 to 7; updateIOPerformance(int) fills index 0 from clients, 1
	 * from RTP sessions, and 2, 3 and 4 from HTTP streamer protocols 1, 0 and 2.
	 */
	private IOPerformanceCounter ioPerformanceByType[] = new IOPerformanceCounter[8];
	/**
	 * Clone of the aggregate counter taken at the previous addIOPerformance(IOPerformanceCounter)
	 * call, used as the baseline for the next one; null before the first call.
	 */
	private IOPerformanceCounter lastIOPerformance = null;
	/**
	 * Last clone handed out per type by addIOPerformance(int, ...), the per-type baseline for the
	 * next call; every entry starts null.
	 */
	private IOPerformanceCounter lastIOPerformanceByType[] = new IOPerformanceCounter[8];
	/**
	 * Does the counted connect and disconnect bookkeeping; the constructor attaches a
	 * ConnectionNotifier that mirrors its events into connectionCounters by connection type.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One counter per license type 0 to 19, each created in the constructor with licenseValidator
	 * attached; getLicenseCounter returns null above this range.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Per-connection-type counters updated by ConnectionNotifier; a holder whose type is outside 0
	 * to 7 makes the notifier throw on the array index.
	 */
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	/**
	 * Created with the instance, so the date-started and time-running getters measure this
	 * instance's lifetime.
	 */
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Time in milliseconds of the last client, RTP or HTTP session removal, set in shutdownClient,
	 * removeRTPSession and removeHTTPStreamerSession.
	 */
	private long clientRemoveTime = 0L;
	/**
	 * This map and playStreamNames are inverse indexes kept under the monitor of
	 * playStreamsByName: each stream sits in exactly one name list and maps back to that name.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();
	private MediaCasterStreamMap mediaCasterStreams = null;
	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> packetizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> transcoderListeners = new HashSet<ILiveStreamTranscoderNotify>();
	private ModuleFunctions moduleFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();
	/**
	 * These defaults stay only when the application has no virtual host; otherwise the constructor
	 * copies the virtual host values, and the config load that runs afterwards may set them again.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	private int maximumPendingReadBytes = 524288;
	private int maximumSetBufferTime = 0;
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	private String allowDomains[] = null;
	/**
	 * The default -1 means unset: initClient passes the value to clients only when it is positive.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	/**
	 * Fallback returned by the RTP publish and play authentication getters while their own field
	 * is null.
	 */
	private String defaultAuthenticationMethod = Base64.getChars("",1057/179);
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;
	private int rtpAVSyncMethod = 1;
	private int rtpMaxRTCPWaitTime = 10000;
	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	/**
	 * Six per-protocol lists indexed by a session's protocol number, all filled in the constructor
	 * so no slot is null; a session whose protocol is outside 0 to 5 stays only in
	 * httpStreamerSessions.
	 */
	private List<IHTTPStreamerSession> httpStreamerSessionsByProtocol[] = (List<IHTTPStreamerSession>[])new ArrayList[6];
	/**
	 * For each protocol index, stream name to sessions; a name is removed once its last session
	 * leaves.
	 */
	private Map<String, List<IHTTPStreamerSession>> httpStreamerSessionsByNameAndProtocol[] = (Map<String, List<IHTTPStreamerSession>>[])new HashMap[6];
	private List<Publisher> publishers = new ArrayList<Publisher>();
	/**
	 * Upper bound on how many missing parent directories createStorageDirs walks; zero or less
	 * turns directory creation off.
	 */
	private int maxStorageDirDepth = 25;
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	/**
	 * Parsed names from liveStreamPacketizerList, rebuilt by the setter and read by
	 * containsLiveStreamPacketizer under this list's own monitor.
	 */
	private List<String> liveStreamPacketizerNames = new ArrayList<String>();
	private List<String> liveStreamTranscoderNames = new ArrayList<String>();
	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();
	/**
	 * Defaults to this instance, so resolvePlayAlias and resolveStreamAlias below are used until
	 * another provider is set.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	/**
	 * Lazily created HTTP streamer contexts keyed by streamer name, guarded by the map's own
	 * monitor.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	/**
	 * Null means no incoming RTP port is accepted; the add methods create the list on first use.
	 */
	private List<DatagramPortRange> rtpIncomingPortRanges = null;
	/**
	 * The three control fields default to this instance, whose decision methods are
	 * isLiveStreamPacketize, isLiveStreamTranscode and shouldDvrRecord.
	 */
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	/**
	 * Stays -1 until touch is first called; read and written under clientsLock.
	 */
	private long lastTouchTime = -1L;
	private int applicationInstanceTouchTimeout = 5000;
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.getChars("",10+22);
	private String rtspConnectionAddressType = Base64.getChars("",528/140);
	private String rtspOriginIpAddress = Base64.getChars("",210/35);
	private String rtspOriginAddressType = Base64.getChars("",-16-(-50));
	private boolean validateFMLEConnections = false;
	protected WMSProperties dvrProperties = new WMSProperties();
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();
	private IMediaListProvider mediaListProvider = null;
	private int mediacasterRTPRTSPRTPTransportMode = 2;
	private boolean debugAppTimeout = false;

	/**
	 * Installed on connectionCounter after loadConfig; it transforms the byte buffer it receives
	 * and forwards the decision to the owning Application's connection validator.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance owner = null;

		public ConnectionValidator(ApplicationInstance _owner)
		{
			owner = _owner;
		}

		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte cv[])
		{
			// The key bytes come from the shared sinfo map; BigInteger.toByteArray gives the
			// big-endian two's-complement form of the stored number.
			byte xv[] = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(184/39,""))).toByteArray();

			// Each buffer byte is XORed in place with the key byte three positions ahead, wrapping
			// by modulo, so the caller's array is changed; with a 4-byte key, byte 0 uses key byte
			// 3 and byte 1 uses key byte 0.
			for(int i=0;i<cv.length;i++)
			{
				cv[i] ^= xv[(i+3)%xv.length];
			}

			// The cast requires the owning application to be an Application; otherwise a
			// ClassCastException reaches the counter that called this validator.
			return ((Application)owner.application).getConnectionValidator().validateConnection(counter, holder, cv);
		}
	}

	/**
	 * Same transform-and-forward scheme as ConnectionValidator, for license checks; the
	 * constructor attaches it to every license counter.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance owner = null;

		public LicenseValidator(ApplicationInstance _owner)
		{
			owner = _owner;
		}

		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte cv[])
		{
			// Reads a different sinfo entry from ConnectionValidator but uses the same offset of
			// three.
			byte xv[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("",-31-(-24)))).toByteArray();

			for(int i=0;i<cv.length;i++)
			{
				cv[i] ^= xv[(i+3)%xv.length];
			}

			// Forwards the transformed bytes to the Application's license validator, with the same
			// cast requirement as the connection path.
			return ((Application)owner.application).getLicenseValidator().validateLicense(counter, holder, cv);
		}
	}

	/**
	 * Listener on connectionCounter that mirrors each accept, reject and disconnect into the
	 * simple counter chosen by the holder's connection type.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance owner = null;

		public ConnectionNotifier(ApplicationInstance _owner)
		{
			owner = _owner;
		}

		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date time, long stamp)
		{
			// The connection type indexes the eight-slot connectionCounters array directly, so it
			// must be 0 to 7 for all three callbacks.
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, time, stamp);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int rejectReason, Date time, long stamp)
		{
			connectionCounters[holder.getConnectionType()].incrementReject(holder, rejectReason, time, stamp);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean licensedUser, Date time, long stamp)
		{
			connectionCounters[holder.getConnectionType()].decrement(holder, licensedUser, time, stamp);
		}
	}

	/**
	 * Builds the instance in a fixed order: owned maps and contexts, then counter arrays, then
	 * virtual host defaults, then the config, and only after that the connection validator and the
	 * debug flag, so config values are in place before they are read.
	 */
	ApplicationInstance(String name, IApplication application)
	{
		this.name = fixName(name);
		this.application = application;

		// These helpers receive this before the constructor finishes, so they cannot rely on
		// anything set further down, such as the loaded config.
		this.streams = new MediaStreamMap(this);
		this.mediaCasterStreams = new MediaCasterStreamMap(this);
		this.transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		this.dvrApplicationContext = new DvrApplicationContext(this);

		ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
		// Registered before any client exists, so the per-type counters see every accept and
		// disconnect from the start.
		this.connectionCounter.addConnectionListener(connectionNotifier);

		// Every slot of the per-protocol arrays is filled here so later lookups index them without
		// null checks.
		for(int i=0;i<httpStreamerSessionsByNameAndProtocol.length;i++)
			httpStreamerSessionsByNameAndProtocol[i] = new HashMap<String, List<IHTTPStreamerSession>>();

		for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();

		// ioPerformanceByType and connectionCounters both have eight slots, so one loop fills
		// both.
		for(int i=0;i<ioPerformanceByType.length;i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// License counters are numbered by their index, 0 to 19.
		for(int i=0;i<licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// Virtual host values replace the field defaults; without a virtual host the defaults
		// stay.
		IVHost vhost = application.getVHost();
		if (vhost != null)
		{
			this.applicationTimeout = vhost.getApplicationTimeout();
			this.pingTimeout = vhost.getPingTimeout();
			this.validationFrequency = vhost.getValidationFrequency();
			this.maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			this.maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			this.rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}

		// Runs after the virtual host values are copied, so anything the config sets overrides
		// them.
		loadConfig();

		// Attached only after the config load, so connections counted from here on pass through
		// this validator.
		this.connectionCounter.setConnectionValidator(connectionValidator);

		// Read after loadConfig, keeping the current field value, false, when the property is
		// absent.
		debugAppTimeout = properties.getPropertyBoolean(Base64.getChars("",-49-(-44)),debugAppTimeout);

		// When packetizers are configured, the stream definition of the default stream type is
		// checked and a warning is logged if one of its boolean properties is false or absent;
		// construction still completes.
		if (this.liveStreamPacketizerNames.size() > 0)
		{
			String srcStreamType = this.getStreamType();
			StreamItem streamDef = this.getVHost().getStreamTypes().getStreamDef(srcStreamType);
			if (streamDef != null && streamDef.getProperties().getPropertyBoolean(Base64.getChars("",1243/220),false)==false)
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars("",23-(-14))+getContextStr()+Base64.getChars("",23-15)+srcStreamType+FileChunk.replace(-5-8,"")+liveStreamPacketizerList+Base64.getChars("",228/49));
		}
	}

	/**
	 * Must run after the constructor, since the RSO storage path depends on the loaded config; it
	 * points the persistent shared objects at that directory and loads them.
	 */
	public void init()
	{
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();
	}

	/**
	 * Copies the instance settings onto a new client, registers it, then tells client listeners;
	 * each setter receives the current value, so later changes here do not reach clients already
	 * connected.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);
		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		client.setValidateFMLEConnections(validateFMLEConnections);

		// An idle frequency of zero or less, including the default -1, leaves the client's own
		// setting untouched.
		if (getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());

		// The list and the lifetime total change together under the write lock, so readers under
		// the read lock see them consistent.
		clientsLock.writeLock().lock();
		try
		{
			clients.add(client);
			clientCountTotal++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("",7*51)+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// Listeners run after the lock is released, so a listener may call getClients or
		// getClientCount without blocking on this thread's lock.
		notifyClientConnect(client);
	}

	// Compares the checksum returned by the connection counter with the expected value; exits the process on mismatch.
	private static void verifyChecksum(byte checksum[])
	{
		// The expected value is a copy of ModuleConnect.lc with each byte XORed with two sinfo
		// keys, at offsets eleven and eight, each wrapping by its own key length.
		byte checksum_validation[] = new byte[ModuleConnect.lc.length];

		System.arraycopy(ModuleConnect.lc, 0, checksum_validation, 0, ModuleConnect.lc.length);

		BigInteger sk = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(45+62,""));
		BigInteger sk2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(3*3,""));

		byte sts[] = sk.toByteArray();
		byte sts2[] = sk2.toByteArray();

		for(int i=0;i<ModuleConnect.lc.length;i++)
		{
			checksum_validation[i] ^= sts[(i+11)%sts.length];
			checksum_validation[i] ^= sts2[(i+8)%sts2.length];

			// Compares byte by byte and stops at the first difference, which logs both bytes and
			// ends the whole process with exit status 1; the caller's buffer must be at least as
			// long as ModuleConnect.lc, and shutdownClient allocates exactly that length.
			if (checksum[i] != checksum_validation[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.replace(-19-(-59),"")+checksum[i]+""+checksum_validation[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Tears a client down in a fixed order, each step in its own try block so a failure is logged
	 * and the next step still runs: module handlers, client listeners, shared objects, the client
	 * list, I/O totals, then the counted disconnect and its checksum check.
	 */
	public void shutdownClient(IClient client)
	{
		try
		{
			// Modules hear about the disconnect before client listeners, and both before the
			// client leaves the client list, so they can still find it there.
			ModuleFunctions mf = getModFunctions();
			if (mf != null)
				mf.onDisconnect(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("",37*35)+e.toString());
		}

		try
		{
			notifyClientDisconnect(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(59-10,"")+e.toString());
		}

		try
		{
			// Both the plain and the persistent store drop the client.
			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(-13-(-61),"")+e.toString());
		}

		// Removal runs under the write lock; the lifetime total is left unchanged.
		clientsLock.writeLock().lock();
		try
		{
			clients.remove(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("",60-16)+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// The client's totals are folded into the aggregate counter and the type 0 counter before
		// it disappears, so later updateIOPerformance sums keep them; a client that is not a
		// Client instance fails the cast and is only logged.
		try
		{
			((Client)client).addIOPerformance(ioPerformance);
			((Client)client).addIOPerformance2(ioPerformanceByType[0]);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("",65+40)+e.toString());
		}

		try
		{
			BigInteger sk = null;
			// The buffer starts as a copy of ModuleConnect.lc XORed with the first sinfo key at
			// offset eleven, the same first pass verifyChecksum applies to its expected value.
			byte checksum[] = new byte[ModuleConnect.lc.length];

			System.arraycopy(ModuleConnect.lc, 0, checksum, 0, ModuleConnect.lc.length);

			sk = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(17*43,""));

			byte sts[] = sk.toByteArray();
			for(int i=0;i<checksum.length;i++)
			{
				checksum[i] ^= sts[(i+11)%sts.length];
			}

			// The disconnect is counted while holding the virtual host application lock, so it is
			// serialized with other holders of that lock such as disconnectAllClients.
			WMSReadWriteLock vhostWriteLock = this.getVHost().getApplicationLock();
			vhostWriteLock.writeLock().lock();
			try
			{
				connectionCounter.disconnect(((Client)client).getConnectionHolder(), checksum);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(354/65,"")+e.toString());
			}
			finally
			{
				vhostWriteLock.writeLock().unlock();
			}

			// Runs after the lock is released and checks the same array that was passed to
			// disconnect.
			verifyChecksum(checksum);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(-32-19,"")+e.toString());
		}

		// Stamped last, and only reached when verifyChecksum returns rather than ending the
		// process.
		clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Kills every client through the virtual host while holding the virtual host application lock
	 * for the whole pass; the list is copied under the read lock first so that lock is not held
	 * while clients are killed.
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = application.getVHost();
		WMSReadWriteLock vhostWriteLock = vhost.getApplicationLock();
		vhostWriteLock.writeLock().lock();
		try
		{
			List clientCopy = new ArrayList();
			clientsLock.readLock().lock();
			try
			{
				clientCopy.addAll(clients);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(86+48,"")+e.toString());
			}
			finally
			{
				clientsLock.readLock().unlock();
			}

			for(Object clientObj : clientCopy)
			{
				IClient client = (IClient)clientObj;
				// Null entries are skipped, and a failure killing one client is logged with its id
				// before the loop moves on.
				if (client == null)
					continue;

				try
				{
					vhost.killClient(client.getClientId());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("",10+119)+client.getClientId()+Base64.getChars("",37*57)+e.toString());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.replace(1155/243,"")+e.toString());
		}
		finally
		{
			vhostWriteLock.writeLock().unlock();
		}
	}

	/**
	 * Stops media caster streams, removes the DVR recorders of every current stream, calls the
	 * modules' onAppStop, then sends module unload notifications, in that order.
	 */
	public void shutdown(boolean doWait, boolean forceShutdown)
	{
		mediaCasterStreams.shutdown(true);

		shutdownDvrRecorders();

		getModFunctions().onAppStop(this);
		notifyModuleUnloadAll();
	}

	/**
	 * Asks the stream map to remove the DVR recorder under each current stream's name, working
	 * from the list getStreams returns.
	 */
	protected void shutdownDvrRecorders()
	{
		List<IMediaStream> streamList = streams.getStreams();
		for(IMediaStream stream : streamList)
		{
			String streamName = stream.getName();
			streams.removeDvrRecorder(streamName);
		}
	}

	/**
	 * Replaces an empty name with a fixed default name; a null name throws NullPointerException at
	 * the length check.
	 */
	public static String fixName(String name)
	{
		if (name.length() == 0)
			name = FileChunk.replace(57*45,"");
		return name;
	}

	/**
	 * Picks the config source in order: the application's config path if that file exists, else
	 * the bootstrap config URL with the virtual host name, a fixed value and the application name
	 * appended as encoded parameters, else it logs an error and leaves every setting as it is.
	 */
	private final void loadConfig()
	{
		String configPathStr = application.getConfigPath();
		if (new File(configPathStr).exists())
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPathStr));
		else if (Bootstrap.getConfigURL() != null)
			ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),Base64.getChars("",20-(-3))+URLUtils.encodeValue(getVHost().getName())+FileChunk.replace(-46+88,"")+URLUtils.encodeValue(Base64.getChars("",-13-(-21)))+FileChunk.replace(305/91,"")+URLUtils.encodeValue(getApplication().getName())));
		else
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("",25-(-2))+configPathStr);
		}
	}

	/**
	 * Looks each module up again by its key before notifying, so listeners get the ModuleItem
	 * stored under each name; the order follows the map's key iteration.
	 */
	public void notifyModuleLoadAll()
	{
		Set<String> moduleNameSet = moduleList.getModuleItems().keySet();
		for(String moduleName : moduleNameSet)
		{
			ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
			notifyModuleLoad(moduleItem);
		}
	}

	/**
	 * Same walk as notifyModuleLoadAll, sending unload events; shutdown calls it after the
	 * modules' onAppStop.
	 */
	public void notifyModuleUnloadAll()
	{
		Set<String> moduleNameSet = moduleList.getModuleItems().keySet();
		for(String moduleName : moduleNameSet)
		{
			ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
			notifyModuleUnload(moduleItem);
		}
	}

	public IApplication getApplication()
	{
		return application;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	/**
	 * Not cached; each call asks the application, so it reflects the application's current virtual
	 * host.
	 */
	public IVHost getVHost()
	{
		return application.getVHost();
	}

	/**
	 * Returns the configured stream storage directory, or when none is set builds one under the
	 * application path from a fixed folder name and this instance's name, creating each level if
	 * missing; the default is rebuilt on every call.
	 */
	public String getStreamStoragePath()
	{
		String streamStoragePathStr = this.streamStorageDir;
		if (streamStoragePathStr.length() == 0)
		{
			// First level is the application path, a separator and the fixed folder name; for an
			// application path /apps/live and instance inst1 the result is /apps/live, separator,
			// that folder, separator, inst1.
			String streamStoragePathObjStr = application.getApplicationPath() + File.separatorChar + Base64.getChars("",540/123);
			File streamStoragePathObj = null;
			try
			{
				streamStoragePathObj = new File(streamStoragePathObjStr);
				if (!streamStoragePathObj.exists())
					streamStoragePathObj.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("",32-48)+e.toString());
			}

			// Appending to the empty configured value is plain assignment here, since this branch
			// runs only when the configured directory is empty.
			streamStoragePathStr+=streamStoragePathObjStr + File.separatorChar + name;
			streamStoragePathObj = null;
			// An exception while creating either level is logged only; the path is returned either
			// way.
			try
			{
				streamStoragePathObj = new File(streamStoragePathStr);
				if (!streamStoragePathObj.exists())
					streamStoragePathObj.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("",373/74)+e.toString());
			}
		}

		return streamStoragePathStr;
	}

	/**
	 * Same derivation as getStreamStoragePath with a different fixed folder name; a non-empty
	 * streamKeyDir is returned unchanged.
	 */
	public String getStreamKeyPath()
	{
		String streamKeyPathStr = this.streamKeyDir;
		if (streamKeyPathStr.length() == 0)
		{
			String streamKeyPathObjStr = application.getApplicationPath() + File.separatorChar + FileChunk.replace(667/176,"");
			File streamKeyPathObj = null;
			try
			{
				streamKeyPathObj = new File(streamKeyPathObjStr);
				if (!streamKeyPathObj.exists())
					streamKeyPathObj.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("",287/55)+e.toString());
			}

			streamKeyPathStr+=streamKeyPathObjStr + File.separatorChar + name;
			streamKeyPathObj = null;
			try
			{
				streamKeyPathObj = new File(streamKeyPathStr);
				if (!streamKeyPathObj.exists())
					streamKeyPathObj.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(1043/177,"")+e.toString());
			}
		}

		return streamKeyPathStr;
	}

	/**
	 * Same derivation again for persistent shared object storage; init uses the result as the
	 * persistent store's directory.
	 */
	public String getRsoStoragePath()
	{
		String rsoStoragePathStr = this.rsoStorageDir;
		if (rsoStoragePathStr.length() == 0)
		{
			String rsoStoragePathObjStr = application.getApplicationPath() + File.separatorChar + FileChunk.replace(1634/241,"");
			File rsoStoragePathObj = null;
			try
			{
				rsoStoragePathObj = new File(rsoStoragePathObjStr);
				if (!rsoStoragePathObj.exists())
					rsoStoragePathObj.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(207/55,"")+e.toString());
			}

			rsoStoragePathStr+=rsoStoragePathObjStr + File.separatorChar + name;
			rsoStoragePathObj = null;
			try
			{
				rsoStoragePathObj = new File(rsoStoragePathStr);
				if (!rsoStoragePathObj.exists())
					rsoStoragePathObj.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(39*33,"")+e.toString());
			}
		}

		return rsoStoragePathStr;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	/**
	 * Exposes the lock itself so callers can hold it across several of the getters below, all of
	 * which take its read lock.
	 */
	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}

	/**
	 * Current size under the read lock, unlike getClientCountTotal, which counts every
	 * registration since creation.
	 */
	public int getClientCount()
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			result = clients.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("",-57-38)+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	public int getClientCountTotal()
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			result = clientCountTotal;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(729/208, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	public void incClientCountTotal()
	{
		clientsLock.readLock().lock();
		try
		{
			clientCountTotal++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("",37*13)+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
	}

	/**
	 * Returns a new list on each call, so callers may iterate or change it while clients come and
	 * go.
	 */
	public List<IClient> getClients()
	{
		List clientCopy = new ArrayList();
		clientsLock.readLock().lock();
		try
		{
			clientCopy.addAll(clients);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(3+21, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return clientCopy;
	}

	public IClient getClient(int clientId)
	{
		IClient client = null;

		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.replace(926/160, ""));

		return client;
	}

	/**
	 * The lookup goes to the virtual host rather than to this instance's client list.
	 */
	public IClient getClientById(int clientId)
	{
		return this.getVHost().getClient(clientId);
	}

	/**
	 * Without an argument the plain, non-persistent store is returned.
	 */
	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}

	public ISharedObjects getSharedObjects(boolean persistent)
	{
		return persistent ? persistentSharedObjects : sharedObjects;
	}

	/**
	 * Listener sets are HashSets, so adding the same listener twice keeps one entry and
	 * notification order is not defined.
	 */
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized(packetizerListeners)
		{
			packetizerListeners.add(listener);
		}
	}

	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized(packetizerListeners)
		{
			packetizerListeners.remove(listener);
		}
	}

	/**
	 * A packetizer that is also a DVR stream manager is reported only to DVR stream manager
	 * listeners and the method returns, so packetizer listeners never see it.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager)liveStreamPacketizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> eventListeners = null;
		// The set is copied under its monitor and listeners are called outside it, so a listener
		// may add or remove listeners during its callback; an exception from one listener skips
		// the rest and reaches the caller.
		synchronized(packetizerListeners)
		{
			eventListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}

		for(ILiveStreamPacketizerActionNotify eventListener : eventListeners)
		{
			eventListener.onLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
		}
	}

	/**
	 * Same DVR redirect as the create event, to the DVR destroy notification.
	 */
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager)liveStreamPacketizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> eventListeners = null;
		synchronized(packetizerListeners)
		{
			eventListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}

		for(ILiveStreamPacketizerActionNotify eventListener : eventListeners)
		{
			eventListener.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
		}
	}

	/**
	 * Same DVR redirect, to the DVR init notification.
	 */
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager)liveStreamPacketizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> eventListeners = null;
		synchronized(packetizerListeners)
		{
			eventListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}

		for(ILiveStreamPacketizerActionNotify eventListener : eventListeners)
		{
			eventListener.onLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
		}
	}

	/**
	 * Transcoder listeners use the same HashSet and copy-then-call scheme as packetizer listeners,
	 * without any redirect.
	 */
	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(transcoderListeners)
		{
			transcoderListeners.add(listener);
		}
	}

	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(transcoderListeners)
		{
			transcoderListeners.remove(listener);
		}
	}

	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder transcoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> eventListeners = null;
		synchronized(transcoderListeners)
		{
			eventListeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}

		for(ILiveStreamTranscoderNotify eventListener : eventListeners)
		{
			eventListener.onLiveStreamTranscoderCreate(transcoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder transcoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> eventListeners = null;
		synchronized(transcoderListeners)
		{
			eventListeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}

		for(ILiveStreamTranscoderNotify eventListener : eventListeners)
		{
			eventListener.onLiveStreamTranscoderDestroy(transcoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder transcoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> eventListeners = null;
		synchronized(transcoderListeners)
		{
			eventListeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}

		for(ILiveStreamTranscoderNotify eventListener : eventListeners)
		{
			eventListener.onLiveStreamTranscoderInit(transcoder, stream);
		}
	}

	/**
	 * Media reader listeners follow the same add, remove and copy-then-call scheme.
	 */
	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(mediaReaderListeners)
		{
			mediaReaderListeners.add(listener);
		}
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(mediaReaderListeners)
		{
			mediaReaderListeners.remove(listener);
		}
	}

	/**
	 * Reader notifications have no type filtering; every reader listener gets each create, init,
	 * open, metadata and close event.
	 */
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		ArrayList<IMediaReaderActionNotify> eventListeners = null;
		synchronized(mediaReaderListeners)
		{
			eventListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for(IMediaReaderActionNotify eventListener : eventListeners)
		{
			eventListener.onMediaReaderCreate(mediaReader);
		}
	}

	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> eventListeners = null;
		synchronized(mediaReaderListeners)
		{
			eventListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for(IMediaReaderActionNotify eventListener : eventListeners)
		{
			eventListener.onMediaReaderInit(mediaReader, stream);
		}
	}

	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> eventListeners = null;
		synchronized(mediaReaderListeners)
		{
			eventListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for(IMediaReaderActionNotify eventListener : eventListeners)
		{
			eventListener.onMediaReaderOpen(mediaReader, stream);
		}
	}

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> eventListeners = null;
		synchronized(mediaReaderListeners)
		{
			eventListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for(IMediaReaderActionNotify eventListener : eventListeners)
		{
			eventListener.onMediaReaderExtractMetaData(mediaReader, stream);
		}
	}

	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> eventListeners = null;
		synchronized(mediaReaderListeners)
		{
			eventListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for(IMediaReaderActionNotify eventListener : eventListeners)
		{
			eventListener.onMediaReaderClose(mediaReader, stream);
		}
	}

	/**
	 * Both overloads store into one set; adding an IMediaCasterNotify2 to a Set of
	 * IMediaCasterNotify compiles only because it is a subtype, so the single remove method serves
	 * both kinds.
	 */
	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	public void addMediaCasterListener(IMediaCasterNotify2 listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.remove(listener);
		}
	}

	/**
	 * Create, destroy, player registration and source stream events reach every media caster
	 * listener.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> eventListeners = null;
		synchronized(mediaCasterListeners)
		{
			eventListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify eventListener : eventListeners)
		{
			eventListener.onMediaCasterCreate(mediaCaster);
		}
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> eventListeners = null;
		synchronized(mediaCasterListeners)
		{
			eventListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify eventListener : eventListeners)
		{
			eventListener.onMediaCasterDestroy(mediaCaster);
		}
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> eventListeners = null;
		synchronized(mediaCasterListeners)
		{
			eventListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify eventListener : eventListeners)
		{
			eventListener.onRegisterPlayer(mediaCaster,player);
		}
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> eventListeners = null;
		synchronized(mediaCasterListeners)
		{
			eventListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify eventListener : eventListeners)
		{
			eventListener.onUnRegisterPlayer(mediaCaster,player);
		}
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
	{
		ArrayList<IMediaCasterNotify> eventListeners = null;
		synchronized(mediaCasterListeners)
		{
			eventListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify eventListener : eventListeners)
		{
			eventListener.onSetSourceStream(mediaCaster,stream);
		}
	}

	/**
	 * Connection and stream lifecycle events go only to listeners that implement
	 * IMediaCasterNotify2; the other listeners in the set are skipped without notice.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> eventListeners = null;
		synchronized(mediaCasterListeners)
		{
			eventListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify eventListener : eventListeners)
		{
			if (eventListener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)eventListener).onConnectStart(mediaCaster);
		}
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> eventListeners = null;
		synchronized(mediaCasterListeners)
		{
			eventListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify eventListener : eventListeners)
		{
			if (eventListener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)eventListener).onConnectSuccess(mediaCaster);
		}
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> eventListeners = null;
		synchronized(mediaCasterListeners)
		{
			eventListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify eventListener : eventListeners)
		{
			if (eventListener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)eventListener).onConnectFailure(mediaCaster);
		}
	}

	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> eventListeners = null;
		synchronized(mediaCasterListeners)
		{
			eventListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify eventListener : eventListeners)
		{
			if (eventListener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)eventListener).onStreamStart(mediaCaster);
		}
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> eventListeners = null;
		synchronized(mediaCasterListeners)
		{
			eventListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify eventListener : eventListeners)
		{
			if (eventListener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)eventListener).onStreamStop(mediaCaster);
		}
	}

	/**
	 * Client listeners follow the same HashSet and copy-then-call scheme.
	 */
	public void addClientListener(IClientNotify listener)
	{
		synchronized(clientListeners)
		{
			clientListeners.add(listener);
		}
	}

	public void removeClientListener(IClientNotify listener)
	{
		synchronized(clientListeners)
		{
			clientListeners.remove(listener);
		}
	}

	public void addMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.add(listener);
		}
	}

	public void removeMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.remove(listener);
		}
	}

	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		ArrayList<IMediaWriterActionNotify> eventListeners = null;
		synchronized(mediaWriterListeners)
		{
			eventListeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for(IMediaWriterActionNotify eventListener : eventListeners)
		{
			eventListener.onWriteComplete(stream, file);
		}
	}

	/**
	 * The metadata map is passed by reference, so a change one listener makes is seen by later
	 * listeners and by the caller.
	 */
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> flvMetaData)
	{
		ArrayList<IMediaWriterActionNotify> eventListeners = null;
		synchronized(mediaWriterListeners)
		{
			eventListeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for(IMediaWriterActionNotify eventListener : eventListeners)
		{
			eventListener.onFLVAddMetadata(stream, flvMetaData);
		}
	}

	/**
	 * Module listeners follow the same scheme; notifyModuleLoadAll and notifyModuleUnloadAll call
	 * the single-module notifiers below once per module.
	 */
	public void addModuleListener(IModuleNotify listener)
	{
		synchronized(moduleListeners)
		{
			moduleListeners.add(listener);
		}
	}

	public void removeModuleListener(IModuleNotify listener)
	{
		synchronized(moduleListeners)
		{
			moduleListeners.remove(listener);
		}
	}

	public void notifyModuleLoad(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> eventListeners = null;
		synchronized(moduleListeners)
		{
			eventListeners = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for(IModuleNotify eventListener : eventListeners)
		{
			eventListener.onModuleLoad(moduleItem);
		}
	}

	public void notifyModuleUnload(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> eventListeners = null;
		synchronized(moduleListeners)
		{
			eventListeners = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for(IModuleNotify eventListener : eventListeners)
		{
			eventListener.onModuleUnload(moduleItem);
		}
	}

	/**
	 * initClient calls this after the client is registered, and shutdownClient calls
	 * notifyClientDisconnect before removing it.
	 */
	public void notifyClientConnect(IClient client)
	{
		ArrayList<IClientNotify> eventListeners = null;
		synchronized(clientListeners)
		{
			eventListeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for(IClientNotify eventListener : eventListeners)
		{
			eventListener.onClientConnect(client);
		}
	}

	public void notifyClientDisconnect(IClient client)
	{
		ArrayList<IClientNotify> eventListeners = null;
		synchronized(clientListeners)
		{
			eventListeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for(IClientNotify eventListener : eventListeners)
		{
			eventListener.onClientDisconnect(client);
		}
	}

	public void notifyClientAccept(IClient client)
	{
		ArrayList<IClientNotify> eventListeners = null;
		synchronized(clientListeners)
		{
			eventListeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for(IClientNotify eventListener : eventListeners)
		{
			eventListener.onClientAccept(client);
		}
	}

	public void notifyClientReject(IClient client)
	{
		ArrayList<IClientNotify> eventListeners = null;
		synchronized(clientListeners)
		{
			eventListeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for(IClientNotify eventListener : eventListeners)
		{
			eventListener.onClientReject(client);
		}
	}

	/**
	 * Stream listeners are held by the stream map, not by this instance.
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.addMediaStreamListener(listener);
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.removeMediaStreamListener(listener);
	}

	/**
	 * The flag picks which store gets the listener, so a listener for both stores must be added
	 * twice.
	 */
	public void addSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		(persistent ? persistentSharedObjects : sharedObjects).addSharedObjectListener(listener);
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		(persistent ? persistentSharedObjects : sharedObjects).removeSharedObjectListener(listener);
	}

	/**
	 * Adds the live totals of every client, HTTP streamer session and RTP session into the
	 * aggregate counter and returns it; the lists are copied under the read lock and summed after
	 * releasing it.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		List<IClient> clientCopy = null;
		List<RTPSession> rtpSessionsCopy = null;
		List<IHTTPStreamerSession> httpStreamerSessionsCopy = null;
		clientsLock.readLock().lock();
		try
		{
			// Copies are made only for non-empty lists, so a null copy below means nothing to add.
			if (clients.size() > 0)
			{
				clientCopy = new ArrayList();
				clientCopy.addAll(clients);
			}

			if (rtpSessions.size() > 0)
			{
				rtpSessionsCopy = new ArrayList();
				rtpSessionsCopy.addAll(rtpSessions);
			}

			if (httpStreamerSessions.size() > 0)
			{
				httpStreamerSessionsCopy = new ArrayList();
				httpStreamerSessionsCopy.addAll(httpStreamerSessions);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("",860/136)+e.toString());
			e.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		// Each client is cast to Client; another IClient implementation throws ClassCastException
		// here, outside any catch.
		if (clientCopy != null)
		{
			for(IClient client : clientCopy)
			{
				((Client)client).addIOPerformance(ioPerformance);
			}
		}

		if (httpStreamerSessionsCopy != null)
		{
			for(IHTTPStreamerSession session : httpStreamerSessionsCopy)
			{
				session.addIOPerformance(ioPerformance);
			}
		}

		if (rtpSessionsCopy != null)
		{
			for(RTPSession rtpSession : rtpSessionsCopy)
			{
				rtpSession.addIOPerformance(ioPerformance);
			}
		}

		return ioPerformance;
	}

	/**
	 * Like updateIOPerformance() but feeds one of the eight per-type counters through
	 * addIOPerformance2; the counter is read before the lock, so a type outside 0 to 7 throws
	 * without touching the lock.
	 */
	public IOPerformanceCounter updateIOPerformance(int type)
	{
		List<IClient> clientCopy = null;
		List<RTPSession> rtpSessionsCopy = null;
		List<IHTTPStreamerSession> httpStreamerSessionsCopy = null;
		IOPerformanceCounter ioPerf = ioPerformanceByType[type];
		clientsLock.readLock().lock();
		try
		{
			// Type 0 sums clients and type 1 sums RTP sessions; types 5 to 7 match no branch and
			// their counters come back unrefreshed.
			if (type == 0 && clients.size() > 0)
			{
				clientCopy = new ArrayList();
				clientCopy.addAll(clients);
			}
			if (type == 1 && rtpSessions.size() > 0)
			{
				rtpSessionsCopy = new ArrayList();
				rtpSessionsCopy.addAll(rtpSessions);
			}
			if (type == 2 || type == 3 || type == 4)
			{
				int i = -1;
				// Maps the counter type to a protocol list: type 2 reads protocol 1, type 3 reads
				// protocol 0, type 4 reads protocol 2, the same mapping removeHTTPStreamerSession
				// uses when a session leaves.
				switch(type)
				{
					case 2:
						i = 1;
						break;
					case 3:
						i = 0;
						break;
					case 4:
						i = 2;
						break;
				}

				// Checked against the six protocol lists, so all three mapped indexes pass.
				if (i >= 0 && i < httpStreamerSessionsByProtocol.length)
				{
					if (httpStreamerSessionsByProtocol[i].size() > 0)
					{
						httpStreamerSessionsCopy = new ArrayList();
						httpStreamerSessionsCopy.addAll(httpStreamerSessionsByProtocol[i]);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("",-48-(-37))+e.toString());
			e.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}


		if (clientCopy != null)
		{
			for(IClient client : clientCopy)
			{
				((Client)client).addIOPerformance2(ioPerf);
			}
		}

		if (httpStreamerSessionsCopy != null)
		{
			for(IHTTPStreamerSession session : httpStreamerSessionsCopy)
			{
				session.addIOPerformance2(ioPerf);
			}
		}

		if (rtpSessionsCopy != null)
		{
			for(RTPSession rtpSession : rtpSessionsCopy)
			{
				rtpSession.addIOPerformance2(ioPerf);
			}
		}

		return ioPerf;
	}

	/**
	 * Refreshes the per-type counter, passes a fresh clone and the previous clone to
	 * ioPerf.addDifference, and keeps the fresh clone as the next baseline; on the first call for
	 * a type the previous clone is null.
	 */
	public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter ioPerf)
	{
		updateIOPerformance(type);

		// A clone is kept rather than the live counter, because the live counter keeps changing
		// and would otherwise always be compared with itself.
		IOPerformanceCounter ioPerformanceCopy = ioPerformanceByType[type].clone();

		ioPerf.addDifference(ioPerformanceCopy, lastIOPerformanceByType[type]);

		lastIOPerformanceByType[type] = ioPerformanceCopy;
		return ioPerformanceByType[type];
	}

	/**
	 * Same baseline scheme for the aggregate counter, using lastIOPerformance.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerf)
	{
		updateIOPerformance();

		IOPerformanceCounter ioPerformanceCopy = ioPerformance.clone();

		ioPerf.addDifference(ioPerformanceCopy, lastIOPerformance);

		lastIOPerformance = ioPerformanceCopy;
		return ioPerformance;
	}

	/**
	 * Returns the counter without refreshing it; call updateIOPerformance first for current
	 * totals.
	 */
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIOPerformanceCounter(int type)
	{
		return ioPerformanceByType[type];
	}

	/**
	 * The message getters read the aggregate counter as last refreshed, not live values.
	 */
	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * The type must be 0 to 7, the size of the connectionCounters array.
	 */
	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return connectionCounters[type];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	/**
	 * Publishes the running time as a global log value, dividing the timer value by 1000, so 90500
	 * becomes 90.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(292/66,""), new Double(elapsedTimer.getTime()/1000.00));
	}

	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}

	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}

	/**
	 * Sends the call only to the listed clients; this form passes a null parameter array to the
	 * overload below.
	 */
	public void broadcastMsg(List<IClient> clients, String command)
	{
		broadcastMsg(clients, command, null);
	}

	/**
	 * The parameters are converted to AMF once and the same array goes to every client; null
	 * entries are skipped and each entry must be a Client.
	 */
	public void broadcastMsg(List<IClient> clients, String command, Object ... params)
	{
		AMFData data[] = AMFUtils.convertParams(params);
		for(Client client : (List<Client>)(List)clients)
		{
			if (client == null)
				continue;
			client.callInternal(command, null, data);
		}
	}

	public void broadcastMsg(String command)
	{
		broadcastMsg(command, null);
	}

	/**
	 * Sends to every client in a snapshot taken under the read lock; unlike the list overload it
	 * does not skip null entries.
	 */
	public void broadcastMsg(String command, Object ... params)
	{
		AMFData data[] = AMFUtils.convertParams(params);
		List<Client> clientCopy = null;
		clientsLock.readLock().lock();
		try
		{
			clientCopy = new ArrayList(clients);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(33*61,"")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		for(Client client : clientCopy)
		{
			client.callInternal(command, null, data);
		}
	}

	/**
	 * Indexes a playing stream under a name, first removing any earlier name for it; calling it
	 * with name a and then b leaves the stream only under b.
	 */
	public void addPlayStreamByName(IMediaStream myStream, String streamName)
	{
		synchronized(playStreamsByName)
		{
			removePlayStreamByName(myStream);
			playStreamNames.put(myStream, streamName);

			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams == null)
			{
				streams = new ArrayList<IMediaStream>();
				streams.add(myStream);
				playStreamsByName.put(streamName, streams);
			}
			else
			{
				streams.add(myStream);
			}
		}
	}

	/**
	 * Removes the stream from both maps and drops a name whose list becomes empty, so counts never
	 * include zero-size entries.
	 */
	public void removePlayStreamByName(IMediaStream myStream)
	{
		synchronized(playStreamsByName)
		{
			String streamName = playStreamNames.get(myStream);
			if (streamName != null)
			{
				playStreamNames.remove(myStream);
				List<IMediaStream> streams = playStreamsByName.get(streamName);
				if (streams != null)
				{
					streams.remove(myStream);
					if (streams.size() == 0)
						playStreamsByName.remove(streamName);
				}
			}
		}
	}

	/**
	 * Builds a fresh name-to-count map under the monitor, which callers may keep or change.
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> streamCounts = new HashMap<String, Integer>();
		synchronized(playStreamsByName)
		{
			Set<String> streamNames = playStreamsByName.keySet();
			for(String streamName : streamNames)
			{
				streamCounts.put(streamName, new Integer(playStreamsByName.get(streamName).size()));
			}
		}
		return streamCounts;
	}

	/**
	 * Zero for a name with no playing streams.
	 */
	public int getPlayStreamCount(String streamName)
	{
		int result = 0;
		synchronized(playStreamsByName)
		{
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams != null)
				result = streams.size();
		}
		return result;
	}

	/**
	 * Returns a copy, or null rather than an empty list when nothing plays under the name.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		synchronized(playStreamsByName)
		{
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			return streams == null ? null : new ArrayList<IMediaStream>(streams);
		}
	}

	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}

	/**
	 * This watchdog pass checks only the media caster streams.
	 */
	public void doWatchdog()
	{
		mediaCasterStreams.doWatchdog();
	}

	public int getStreamCount()
	{
		return streams.getCount();
	}

	public ModuleFunctions getModFunctions()
	{
		return moduleFunctions;
	}

	public ModuleList getModuleList()
	{
		return moduleList;
	}

	/**
	 * Null when no module is registered under the name.
	 */
	public Object getModuleInstance(String moduleName)
	{
		Object result = null;
		ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
		if (moduleItem != null)
		{
			result = moduleItem.getInstance();
		}

		return result;
	}

	/**
	 * Returns -1 when no stream is published under the name, otherwise that stream's src value.
	 */
	public int getPublishStreamIdByName(String streamName)
	{
		IMediaStream stream = streams.getStream(streamName);
		if (stream == null)
			return -1;
		else
			return stream.getSrc();
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	/**
	 * Returns the stored array itself, so changing its elements changes this instance's setting.
	 */
	public String[] getAllowDomains()
	{
		return allowDomains;
	}

	public void setAllowDomains(String allowDomains[])
	{
		this.allowDomains = allowDomains;
	}

	/**
	 * Splits on a fixed delimiter, trims each part and drops empty ones; null, or a string whose
	 * parts are all empty, leaves allowDomains null rather than an empty array, so parts " a " and
	 * "" give the single entry "a".
	 */
	public void parseAllowDomains(String allowDomains)
	{
		if (allowDomains == null)
		{
			this.allowDomains = null;
			return;
		}

		this.allowDomains = null;
		List domainList = new ArrayList();
		String domains[] = allowDomains.split(Base64.getChars("",-14-62));
		for(int i=0;i<domains.length;i++)
		{
			String domain = domains[i].trim();
			if (domain.length() > 0)
				domainList.add(domain);
		}

		if (domainList.size() > 0)
			this.allowDomains = (String[])domainList.toArray(new String[0]);
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	/**
	 * Builds the substitution map for SystemUtils.expandEnvironmentVariables, with the virtual
	 * host name and home path when a virtual host exists plus the application and instance names,
	 * and logs input and result at debug level.
	 */
	public String decodeStorageDir(String path)
	{
		Map<String, String> inMap = new HashMap<String, String>();

		if (getVHost() != null)
		{
			inMap.put(Base64.getChars("",57*41), getVHost().getName());
			inMap.put(Base64.getChars("",674/145), getVHost().getHomePath());
		}
		inMap.put(FileChunk.replace(1-45,""), getApplication().getName());

		if (this != null)
			inMap.put(FileChunk.replace(32+115, ""), getName());

		String dirString = SystemUtils.expandEnvironmentVariables(path, inMap);

		WMSLoggerFactory.getLogger(null).debug(Base64.getChars("",581/120)+path+""+dirString);

		return dirString;
	}

	/**
	 * Creates the missing directories of a path from the top down: it walks up parents until one
	 * exists, collecting each missing part, then creates them in order.
	 */
	private final void createStorageDirs(String path)
	{
		if (maxStorageDirDepth <= 0)
			return;

		ArrayList<String> subDirs = new ArrayList<String>();
		String dirString = path.replace("","");
		File dirObj = new File(dirString);

		WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(1133/241,"")+dirObj);

		// Paths that start with a fixed prefix are left alone.
		if (dirString.startsWith(Base64.getChars("",123+20)))
			return;

		int depth = 0;
		// For /data/x/y where only /data exists, the loop takes /y then /x, stores them as /x, /y
		// because each is inserted at the front, and ends with depth 2.
		while(!dirObj.exists())
		{
			String parent = dirObj.getParent();

			WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(277/43,"")+parent);

			// A null parent ends the walk at the top of the path.
			if (parent == null)
				break;

			String subDir = dirObj.toString().substring(parent.length(), dirObj.toString().length());

			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("",1-(-15))+subDir);

			subDirs.add(0, subDir);
			dirObj = new File(parent);
			depth++;
			// Reaching maxStorageDirDepth logs a warning, and the check after the loop then
			// returns without creating anything.
			if (depth >= maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.replace(72+106,"")+maxStorageDirDepth+FileChunk.replace(701/141,"")+path);
				break;
			}
		}

		if (depth >= maxStorageDirDepth)
			return;

		// Starts from the absolute form of the existing ancestor and appends each collected part,
		// which carries its own leading separator.
		String subDirNameStr = dirObj.getAbsolutePath();

		for(String subDir : subDirs)
		{
			subDirNameStr+=subDir;
			File subDirNameObj = new File(subDirNameStr);
			try
			{
				WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(33*33,"")+subDirNameObj);
				// An exception while creating one level stops creation of the deeper ones.
				subDirNameObj.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars("",13*53)+subDirNameStr+Base64.getChars("",-7-62)+e.toString());
				break;
			}
		}
	}

	/**
	 * Returns the expanded value stored by the setter, or empty when unset, in which case
	 * getStreamStoragePath derives a default.
	 */
	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	/**
	 * Expands variables first and then creates the directories, so the stored value is the
	 * expanded path.
	 */
	public void setStreamStorageDir(String streamStorageDir)
	{
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		createStorageDirs(this.streamStorageDir);
	}

	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}

	public void setStreamKeyDir(String streamKeyDir)
	{
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		createStorageDirs(this.streamKeyDir);
	}

	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}

	public void setRsoStorageDir(String rsoStorageDir)
	{
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		createStorageDirs(this.rsoStorageDir);
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	/**
	 * Falls back to defaultAuthenticationMethod while no RTP publish method has been set; the play
	 * getter below does the same.
	 */
	public String getRTPPublishAuthenticationMethod()
	{
		return rtpPublishAuthenticationMethod != null ? rtpPublishAuthenticationMethod : defaultAuthenticationMethod;
	}

	public void setRTPPublishAuthenticationMethod(String rtpDigestPublishAuthenticationMethod)
	{
		this.rtpPublishAuthenticationMethod = rtpDigestPublishAuthenticationMethod;
	}

	public String getRTPPlayAuthenticationMethod()
	{
		return rtpPlayAuthenticationMethod != null ? rtpPlayAuthenticationMethod : defaultAuthenticationMethod;
	}

	public void setRTPPlayAuthenticationMethod(String rtpDigestPlayAuthenticationMethod)
	{
		this.rtpPlayAuthenticationMethod = rtpDigestPlayAuthenticationMethod;
	}

	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRTCPWaitTime;
	}

	public void setRTPMaxRTCPWaitTime(int maxWaitTimeMs)
	{
		this.rtpMaxRTCPWaitTime = maxWaitTimeMs;
	}

	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}

	public void setRTPAVSyncMethod(int avSyncMethod)
	{
		this.rtpAVSyncMethod = avSyncMethod;
	}

	/**
	 * Copy of the sessions registered under the stream name, empty when there are none.
	 */
	public List<RTPSession> getRTPSessions(String streamName)
	{
		List<RTPSession> retc = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> lc = rtpSessionsByName.get(streamName);
			if (lc != null)
				retc.addAll(lc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(140/36,"")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return retc;
	}

	/**
	 * Copy of the flat RTP session list, which also holds sessions that have no stream name.
	 */
	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> retc = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			retc.addAll(rtpSessions);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(43*45,"")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return retc;
	}

	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> streamCounts = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			Set<String> streamNames = rtpSessionsByName.keySet();
			for(String streamName : streamNames)
			{
				streamCounts.put(streamName, new Integer(rtpSessionsByName.get(streamName).size()));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("",42-13)+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return streamCounts;
	}

	/**
	 * Zero when no RTP session is registered under the name.
	 */
	public int getRTPSessionCount(String streamName)
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			List<?> lc = rtpSessionsByName.get(streamName);
			if (lc != null)
				result = lc.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(55*9,"")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	public int getRTPSessionCount()
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			result = rtpSessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(-44-(-43),"")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	/**
	 * Increments the lifetime total and appends without a duplicate check; unlike
	 * registerPlayRTPSession, calling it twice for one session lists and counts it twice.
	 */
	public void addRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;

			rtpSessions.add(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(1364/222,"")+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Adds the session under its RTSP stream's name when there is one, and to the flat list and
	 * lifetime total only if not already listed, so repeated calls change nothing.
	 */
	public void registerPlayRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> rl = rtpSessionsByName.get(streamName);
					if (rl == null)
					{
						rl = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, rl);
					}

					if (!rl.contains(rtpSession))
						rl.add(rtpSession);
				}
			}

			if (!rtpSessions.contains(rtpSession))
			{
				clientCountTotal++;

				rtpSessions.add(rtpSession);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("",27*35)+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Folds the session's totals into the aggregate and type 1 counters outside the lock, then
	 * removes it from the name index, dropping an empty name, and from the flat list, stamping
	 * clientRemoveTime.
	 */
	public void removeRTPSession(RTPSession rtpSession)
	{
		rtpSession.addIOPerformance(ioPerformance);
		rtpSession.addIOPerformance2(ioPerformanceByType[1]);
		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> rl = rtpSessionsByName.get(streamName);
					if (rl != null)
					{
						rl.remove(rtpSession);
						if (rl.size() <= 0)
							rtpSessionsByName.remove(streamName);
					}
				}
			}

			clientRemoveTime = System.currentTimeMillis();	
			rtpSessions.remove(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(24-7,"")+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * A protocol outside 0 to 5 yields an empty list.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol)
	{
		List<IHTTPStreamerSession> retc = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				retc.addAll(httpStreamerSessionsByProtocol[protocol]);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("",691/112)+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return retc;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> retc = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			retc.addAll(httpStreamerSessions);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(1284/245,"")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return retc;
	}

	/**
	 * Applies both filters, protocol and stream name.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String streamName)
	{
		List<IHTTPStreamerSession> retc = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> lc = httpStreamerSessionsByNameAndProtocol[protocol].get(streamName);
				if (lc != null)
					retc.addAll(lc);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(59-(-44),"")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return retc;
	}

	/**
	 * Gathers the name's sessions across all six protocols.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> retc = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
			{
				List<IHTTPStreamerSession> lc = httpStreamerSessionsByNameAndProtocol[i].get(streamName);
				if (lc != null)
					retc.addAll(lc);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("",9+3)+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return retc;
	}

	/**
	 * Counts for one protocol only; an out-of-range protocol gives an empty map.
	 */
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol)
	{
		Map<String, Integer> streamCounts = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByNameAndProtocol.length)
			{
				Set<String> streamNames = httpStreamerSessionsByNameAndProtocol[protocol].keySet();
				for(String streamName : streamNames)
				{
					streamCounts.put(streamName, new Integer(httpStreamerSessionsByNameAndProtocol[protocol].get(streamName).size()));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(43*9,"")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return streamCounts;
	}

	public int getHTTPStreamerSessionCount(String streamName)
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
			{
				List<?> lc = httpStreamerSessionsByNameAndProtocol[i].get(streamName);
				if (lc != null)
				{
					result += lc.size();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(52-23,"")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	public int getHTTPStreamerSessionCount(int protocol, String streamName)
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByNameAndProtocol.length)
			{
				List<IHTTPStreamerSession> lc = httpStreamerSessionsByNameAndProtocol[protocol].get(streamName);
				if (lc != null)
					result = lc.size();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(13*13,"")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	/**
	 * Checked against the name-and-protocol array, which has the same six slots as the
	 * per-protocol lists.
	 */
	public int getHTTPStreamerSessionCount(int protocol)
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByNameAndProtocol.length)
			{
				result = httpStreamerSessionsByProtocol[protocol].size();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(650/95,"")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	/**
	 * Counts the flat list, which also holds sessions whose protocol fell outside 0 to 5.
	 */
	public int getHTTPStreamerSessionCount()
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			result = httpStreamerSessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(93+79,"")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	/**
	 * Registers a session in the flat list and, for protocol 0 to 5, in that protocol's list and
	 * name index; each step skips duplicates, but the lifetime total grows on every call.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;

			if (!httpStreamerSessions.contains(httpStreamerSession))
				httpStreamerSessions.add(httpStreamerSession);

			int sessionProtocol = httpStreamerSession.getSessionProtocol();
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
			{
				if (!httpStreamerSessionsByProtocol[sessionProtocol].contains(httpStreamerSession))
					httpStreamerSessionsByProtocol[sessionProtocol].add(httpStreamerSession);
				String streamName = httpStreamerSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> rl = httpStreamerSessionsByNameAndProtocol[sessionProtocol].get(streamName);
					if (rl == null)
					{
						rl = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByNameAndProtocol[sessionProtocol].put(streamName, rl);
					}

					if (!rl.contains(httpStreamerSession))
						rl.add(httpStreamerSession);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("",96+108)+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Folds the session's totals into the aggregate counter and the per-type counter for its
	 * protocol, 0 into type 3, 1 into type 2, 2 into type 4 and others into none, before removing
	 * it from all three indexes under the write lock.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		try
		{
			httpStreamerSession.addIOPerformance(ioPerformance);
			int sessionprotocol = httpStreamerSession.getSessionProtocol();
			if (sessionprotocol == 0)
				httpStreamerSession.addIOPerformance2(ioPerformanceByType[3]);
			else if (sessionprotocol == 1)
				httpStreamerSession.addIOPerformance2(ioPerformanceByType[2]);
			else if (sessionprotocol == 2)
				httpStreamerSession.addIOPerformance2(ioPerformanceByType[4]);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(9*39,"")+e.toString());
		}

		clientsLock.writeLock().lock();
		try
		{
			clientRemoveTime = System.currentTimeMillis();	
			httpStreamerSessions.remove(httpStreamerSession);
			// The protocol and name are read again here; they must match the values seen at
			// registration, or the session stays in the old protocol's lists.
			int sessionProtocol = httpStreamerSession.getSessionProtocol();
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[sessionProtocol].remove(httpStreamerSession);
				String streamName = httpStreamerSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> rl = httpStreamerSessionsByNameAndProtocol[sessionProtocol].get(streamName);
					if (rl != null)
					{
						rl.remove(httpStreamerSession);
						if (rl.size() <= 0)
							httpStreamerSessionsByNameAndProtocol[sessionProtocol].remove(streamName);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("",342/78)+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Publishers share clientsLock with clients and sessions.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> retc = new ArrayList<Publisher>();
		clientsLock.readLock().lock();
		try
		{
			retc.addAll(publishers);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(3*49,"")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return retc;
	}

	public int getPublisherCount()
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			result = publishers.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(53*33,"")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	/**
	 * No duplicate check; a publisher added twice stays listed until removed twice, since each
	 * removal takes one occurrence.
	 */
	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.add(publisher);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(55+106,"")+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.remove(publisher);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("",39-(-36))+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}

	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}

	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}

	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}

	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}

	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}

	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}
	
	public void setStreamFileMapper(IMediaStreamFileMapper streamFNFilter)
	{
		this.streamFileMapper = streamFNFilter;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	/**
	 * Stores the raw list and rebuilds the parsed names: parts are split on a fixed delimiter,
	 * trimmed and kept when non-empty, with a warning for any name the virtual host does not
	 * define, though that name is kept too.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;

		String packetizers[] = null;
		// A null list leaves the names empty after the clear below.
		if (liveStreamPacketizerList != null)
			packetizers = liveStreamPacketizerList.replace("","").replace("","").split(FileChunk.replace(-5-42,""));

		LiveStreamPacketizerList streamPacketizerList = null;
		IVHost vHost = getVHost();
		if (vHost != null)
			streamPacketizerList = vHost.getLiveStreamPacketizerList();

		// The clear and refill run under one monitor, so containsLiveStreamPacketizer never sees a
		// half-built list.
		synchronized(liveStreamPacketizerNames)
		{
			liveStreamPacketizerNames.clear();
			if (packetizers != null)
			{
				for(int i=0;i<packetizers.length;i++)
				{
					String packetizerName = packetizers[i].trim();
					if (packetizerName.length() > 0)
					{
						if (streamPacketizerList != null && !streamPacketizerList.containsLiveStreamPacketizerDef(packetizerName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.replace(78+83, "")+getApplication().getName()+""+getName()+Base64.getChars("",630/96)+packetizerName);

						liveStreamPacketizerNames.add(packetizerName);
					}
				}
			}
		}
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	/**
	 * Same parsing and checking as setLiveStreamPacketizerList, against the virtual host
	 * transcoder definitions.
	 */
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;

		String transcoders[] = null;
		if (liveStreamTranscoderList != null)
			transcoders = liveStreamTranscoderList.replace("","").replace("","").split(Base64.getChars("",124-14));

		LiveStreamTranscoderList streamTranscoderList = null;
		IVHost vHost = getVHost();
		if (vHost != null)
			streamTranscoderList = vHost.getLiveStreamTranscoderList();

		synchronized(liveStreamTranscoderNames)
		{
			liveStreamTranscoderNames.clear();
			if (transcoders != null)
			{
				for(int i=0;i<transcoders.length;i++)
				{
					String transcoderName = transcoders[i].trim();
					if (transcoderName.length() > 0)
					{
						if (streamTranscoderList != null && !streamTranscoderList.containsLiveStreamTranscoderDef(transcoderName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars("",20+35)+getApplication().getName()+""+getName()+Base64.getChars("",-59-39)+transcoderName);

						liveStreamTranscoderNames.add(transcoderName);
					}
				}
			}
		}
	}

	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	/**
	 * Same parsing and checking again, against the virtual host HTTP streamer definitions.
	 */
	public void setHTTPStreamerList(String httpStreamerList)
	{
		this.httpStreamerList = httpStreamerList;

		String httpStreamers[] = null;
		if (httpStreamerList != null)
			httpStreamers = httpStreamerList.replace("","").replace("","").split(Base64.getChars("",412/82));

		HTTPStreamerList streamHTTPStreamerList = null;
		IVHost vHost = getVHost();
		if (vHost != null)
			streamHTTPStreamerList = vHost.getHTTPStreamerList();

		synchronized(httpStreamerNames)
		{
			httpStreamerNames.clear();
			if (httpStreamers != null)
			{
				for(int i=0;i<httpStreamers.length;i++)
				{
					String streamerName = httpStreamers[i].trim();
					if (streamerName.length() > 0)
					{
						if (streamHTTPStreamerList != null && !streamHTTPStreamerList.containsHTTPStreamerDef(streamerName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars("",30+35)+getApplication().getName()+""+getName()+FileChunk.replace(21*41,"")+streamerName);

						httpStreamerNames.add(streamerName);
					}
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive match against the trimmed names from the configured list.
	 */
	public boolean containsHTTPStreamer(String httpStreamerName)
	{
		synchronized(httpStreamerNames)
		{
			return httpStreamerNames.contains(httpStreamerName);
		}
	}

	public boolean containsLiveStreamPacketizer(String packetizerName)
	{
		synchronized(liveStreamPacketizerNames)
		{
			return liveStreamPacketizerNames.contains(packetizerName);
		}
	}

	public boolean containsDvrRecorder(String dvrRecorderName)
	{
		synchronized(dvrRecorderNames)
		{
			return dvrRecorderNames.contains(dvrRecorderName);
		}
	}

	public boolean containsLiveStreamTranscoder(String transcoderName)
	{
		synchronized(liveStreamTranscoderNames)
		{
			return liveStreamTranscoderNames.contains(transcoderName);
		}
	}

	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return streamNameAliasProvider;
	}

	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}

	/**
	 * Returns the cached context for a streamer, creating it on first use when createIfNull is
	 * true; lookup and creation run under the map's monitor, so two threads never build two
	 * contexts for one name.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String httpStreamerName, boolean createIfNull)
	{
		IHTTPStreamerApplicationContext context = null;
		synchronized(httpStreamerContexts)
		{
			context = httpStreamerContexts.get(httpStreamerName);

			if (context == null && createIfNull)
			{
				// The do-while(false) block lets each missing prerequisite log a warning and break
				// out, leaving context null and nothing cached.
				do
				{
					IVHost vHost = getVHost();
					if (vHost == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.replace(38-(-41),""));
						break;
					}

					HTTPStreamerList streamerList = vHost.getHTTPStreamerList();
					if (streamerList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.replace(913/157,""));
						break;
					}

					HTTPStreamerItem httpStreamerDef = streamerList.getHTTPStreamerDef(httpStreamerName);
					if (httpStreamerDef == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.replace(18-(-56),"")+httpStreamerName);
						break;
					}

					String sourceApplicationContextClass = httpStreamerDef.getApplicationContextClass();
					if (sourceApplicationContextClass == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.replace(92+93,"")+httpStreamerName);
						break;
					}

					Class<?> scc = null;
					try
					{
						// The class named by the streamer definition is loaded, built through its
						// no-argument constructor, then given this instance and the definition.
						scc = Class.forName(sourceApplicationContextClass);
						if (scc != null)
						{
							context = (IHTTPStreamerApplicationContext)scc.newInstance();
							context.init(this, httpStreamerDef);
						}
						else
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars("",644/102)+httpStreamerName+Base64.getChars("",25+115));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.replace(600/121,"")+httpStreamerName+FileChunk.replace(102+23,"")+e.toString());
					}

					// Only a non-null context is cached; with createIfNull false a missing context
					// simply comes back null.
					if (context != null)
					{
						httpStreamerContexts.put(httpStreamerName, context);
					}
				}
				while(false);
			}
		}

		return context;
	}

	/**
	 * Ranges accumulate; nothing here removes them.
	 */
	public void addRTPIncomingDatagramPortRange(int portBegin, int portEnd)
	{
		if (rtpIncomingPortRanges == null)
			rtpIncomingPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingPortRanges.add(new DatagramPortRange(portBegin, portEnd));
	}

	/**
	 * Adds the range from DatagramPortRange.createAllPorts, after which the port check depends on
	 * that range.
	 */
	public void addRTPIncomingDatagramPortAll()
	{
		if (rtpIncomingPortRanges == null)
			rtpIncomingPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingPortRanges.add(DatagramPortRange.createAllPorts());
	}

	/**
	 * Returns false when no range was ever added; with one range it asks that range directly,
	 * otherwise it accepts the port if any range does.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if (rtpIncomingPortRanges == null)
			return false;

		if (rtpIncomingPortRanges.size() == 1)
			return rtpIncomingPortRanges.get(0).isValid(port);

		boolean isValid = false;
		for(DatagramPortRange range : rtpIncomingPortRanges)
		{
			if (range.isValid(port))
			{
				isValid = true;
				break;
			}
		}

		return isValid;
	}

	/**
	 * The config name is appended to the stream storage path with no separator added, so it must
	 * start with one to land inside that directory.
	 */
	public String readAppInstConfig(String configName)
	{
		return Server.readXMLConfig(getStreamStoragePath()+""+configName);
	}

	public boolean writeAppInstConfig(String configName, String xmlConfig)
	{
		return Server.writeXMLConfig(getStreamStoragePath()+""+configName, xmlConfig);
	}

	/**
	 * Default decision while this instance is its own packetizer control: every stream is
	 * packetized.
	 */
	public boolean isLiveStreamPacketize(String packetizer, IMediaStream stream)
	{
		return true;
	}

	/**
	 * Default transcoder decision: a stream that is itself a transcoder result is not transcoded.
	 */
	public boolean isLiveStreamTranscode(String transcoder, IMediaStream stream)
	{
		return !stream.isTranscodeResult();
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return liveStreamTranscoderControl ;
	}

	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}

	/**
	 * Uses a fixed default stream type.
	 */
	public boolean resetMediaCasterStream(String streamName)
	{
		return resetMediaCasterStream(streamName, Base64.getChars("",33*53));
	}

	/**
	 * Works out the media caster names for a stream and forces a reset on each one found; it
	 * returns true whether or not any caster was found.
	 */
	public boolean resetMediaCasterStream(String fullStreamName, String streamType)
	{
		boolean result = true;
		IApplicationInstance appInstance = this;
		try
		{
			List<String> mediaCasterNames = new ArrayList<String>();
			// For content type 2 the name is parsed as a media list: each rendition of the first
			// segment with type 9 that is not audio-only becomes a caster name, duplicates are
			// dropped, and the names are registered as a group under the full stream name.
			if (appInstance.getMediaReaderContentType(streamType) == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, fullStreamName, streamType, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars("",7*59)+appInstance.getContextStr()+FileChunk.replace(25*63,""));
					}
					else
					{
						MediaListSegment firstSegment = mediaList.getFirstSegment();
						if (firstSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.replace(47*25,"")+appInstance.getContextStr()+Base64.getChars("",13*55));
						}
						else
						{
							List<MediaListRendition> renditions = firstSegment.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars("",61*57)+appInstance.getContextStr()+Base64.getChars("",-2-63));
							}
							else
							{
								MediaStreamMapGroup group = new MediaStreamMapGroup();
								group.setName(fullStreamName);
								group.setMediaList(mediaList);
								for(MediaListRendition rendition : renditions)
								{
									String renditionName = rendition.getName();
									if (rendition.getType() == 9 && rendition.isWowzaAudioOnly() == false)
									{
										if (!mediaCasterNames.contains(renditionName))
										{
											mediaCasterNames.add(renditionName);
											group.add(renditionName);
										}
									}
								}

								streams.addNameGroup(group);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(1-(-2),"")+appInstance.getContextStr()+FileChunk.replace(59+4,"")+e.toString());
				}
			}
			else
			{
				// For other content types the single caster name is the stream type followed
				// directly by the stream name.
				mediaCasterNames.add(streamType+""+fullStreamName);
			}

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			result = true;
			for(String mediaCasterName : mediaCasterNames)
			{
				// Casters that are not currently running are only logged.
				MediaCasterStreamItem mediaCasterItem = mediaCasterStreams.getMediaCaster(mediaCasterName);
				if (mediaCasterItem != null)
				{
					mediaCasterItem.getMediaCaster().forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.replace(11*39,"")+appInstance.getContextStr()+Base64.getChars("",11*57)+mediaCasterName);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.replace(23*23,"")+appInstance.getContextStr()+Base64.getChars("",11*47)+mediaCasterName);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("",25-16)+appInstance.getContextStr()+FileChunk.replace(58-53,"")+e.toString());
		}

		return result;
	}

	public boolean startMediaCasterStream(String fullStreamName, String mediaCasterName)
	{
		String delim = FileChunk.replace(102+32,"");
		String destinationId = "";
		// Splits the full name into base name and type on a fixed delimiter; the three-argument
		// form below does the work.
		String sa[] = ModuleUtils.decodeStreamExtension(fullStreamName, delim);
		String streamName = sa[0];
		String streamType = sa[1];

		int streamParamsIdx = streamName.indexOf(Base64.getChars("",103-55));
		int streamDestIdx = streamName.indexOf("");

		if (streamParamsIdx < 0 && streamDestIdx >= 0)
		{
			destinationId = streamName.substring(streamDestIdx+1);
			streamName = streamName.substring(0,streamDestIdx);
		}

		return startMediaCasterStream(streamName, streamType, mediaCasterName);
	}

	/**
	 * Expands the stream into caster names the same way as resetMediaCasterStream, then starts
	 * each through the stream manager; it returns false when the caster has no definition on the
	 * virtual host or a start reports failure.
	 */
	public boolean startMediaCasterStream(String fullStreamName, String streamType, String mediaCasterName)
	{
		boolean result = false;
		IApplicationInstance appInstance = this;
		try
		{
			List<String> mediaCasterNames = new ArrayList<String>();
			if (appInstance.getMediaReaderContentType(streamType) == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, fullStreamName, streamType, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.replace(13*9,"")+appInstance.getContextStr()+Base64.getChars("",57*7));
					}
					else
					{
						MediaListSegment firstSegment = mediaList.getFirstSegment();
						if (firstSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars("",61*57)+appInstance.getContextStr()+Base64.getChars("",30-4));
						}
						else
						{
							List<MediaListRendition> renditions = firstSegment.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars("",45*31)+appInstance.getContextStr()+Base64.getChars("",494/108));
							}
							else
							{
								MediaStreamMapGroup group = new MediaStreamMapGroup();
								group.setName(fullStreamName);
								group.setMediaList(mediaList);
								for(MediaListRendition rendition : renditions)
								{
									if (rendition.getType() == 9 && rendition.isWowzaAudioOnly() == false)
									{
										String renditionName = rendition.getName();
										if (!mediaCasterNames.contains(renditionName))
										{
											mediaCasterNames.add(renditionName);
											group.add(renditionName);
										}
									}
								}

								streams.addNameGroup(group);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(41*17,"")+appInstance.getContextStr()+FileChunk.replace(421/98,"")+e.toString());
				}
			}
			else
			{
				mediaCasterNames.add(streamType+""+fullStreamName);
			}

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreams.getStreamManager();
			// The caster definition is checked once before any start, so an unknown caster starts
			// nothing.
			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars("",91+61)+appInstance.getContextStr()+FileChunk.replace(29*29,"")+mediaCasterName);
			}
			else
			{
				result = true;

				try
				{
					for(String streamOutName : mediaCasterNames)
					{
						// A failed start sets the result to false, but the remaining names are
						// still tried.
						if (mediaCasterStreamManager.startStream(streamOutName, mediaCasterName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.getChars("",64+10)+appInstance.getContextStr()+FileChunk.replace(6-(-3),"")+streamOutName);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars("",-49+99)+appInstance.getContextStr()+Base64.getChars("",27*37)+streamOutName);
							result = false;
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.getChars("",12+21)+appInstance.getContextStr()+Base64.getChars("",46-42)+e.toString());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(3*33,"")+appInstance.getContextStr()+FileChunk.replace(270/66,"")+e.toString());
		}

		return result;
	}

	/**
	 * Logs whether the stream manager reports the stop as done; exceptions are logged and not
	 * rethrown.
	 */
	public void stopMediaCasterStream(String streamName)
	{
		try
		{
			MediaCasterStreamManager mediaCasterStreamManager = getMediaCasterStreams().getStreamManager();
			if (mediaCasterStreamManager.stopStream(streamName))
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.getChars("",703/145)+streamName);
			else
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.replace(43+61,"")+streamName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.replace(15+107,"")+e.toString());
		}
	}

	/**
	 * Application name followed directly by the instance name, used in this class's log messages.
	 */
	public String getContextStr()
	{
		return application.getName()+""+getName();
	}

	public List<String> getPublishStreamNames()
	{
		return streams.getPublishStreamNames();
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}

	/**
	 * Records the current time under the write lock; getLastTouchTime reads it under the read lock
	 * and returns -1 before the first touch.
	 */
	public void touch()
	{
		clientsLock.writeLock().lock();
		try
		{
			lastTouchTime = System.currentTimeMillis();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("",49-50)+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public long getLastTouchTime()
	{
		long lastTouchTimeCopy = 0L;
		clientsLock.readLock().lock();
		try
		{
			lastTouchTimeCopy = lastTouchTime;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("",357/104)+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return lastTouchTimeCopy;
	}

	public int getApplicationInstanceTouchTimeout()
	{
		return applicationInstanceTouchTimeout;
	}

	public void setApplicationInstanceTouchTimeout(int applicationInstanceTouchTimeout)
	{
		this.applicationInstanceTouchTimeout = applicationInstanceTouchTimeout;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	/**
	 * Default alias behaviour while this instance is the provider: both kinds of name are resolved
	 * through MediaCasterUtils alias files.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
	}

	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
	}

	/**
	 * The internal resolvers go through the current provider, so one set with
	 * setStreamNameAliasProvider replaces these defaults.
	 */
	public String internalResolvePlayAlias(String streamName)
	{
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * Providers implementing IMediaStreamNameAliasProvider2 also receive the client; others get
	 * the plain two-argument call.
	 */
	public String internalResolvePlayAlias(String streamName, IClient client)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, client);

		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * Same dispatch, passing the HTTP streamer session to providers that accept it.
	 */
	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, httpSession);

		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * Same dispatch, passing the RTP session.
	 */
	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);

		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * Same dispatch, passing the packetizer.
	 */
	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer packetizer)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, packetizer);

		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName)
	{
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	/**
	 * Stream aliases receive the media caster when the provider supports the extended interface.
	 */
	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);

		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

 	public boolean isValidateFMLEConnections()
 	{
 		return validateFMLEConnections;
 	}

 	public void setValidateFMLEConnections(boolean validateFMLEConnections)
 	{
 		this.validateFMLEConnections = validateFMLEConnections;
 	}

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderApplicationContext;
	}

	public DvrApplicationContext getDvrApplicationContext()
	{
		return dvrApplicationContext;
	}

	/**
	 * Default DVR decision: every stream is recorded.
	 */
	public boolean shouldDvrRecord(String recorderName, IMediaStream stream)
	{
		return true;
	}

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return liveStreamDvrRecorderControl;
	}

	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	/**
	 * Same parsing and checking as the packetizer list, against the virtual host DVR recorder
	 * definitions.
	 */
	public void setDvrRecorderList(String recorderList)
	{
		this.dvrRecorderList = recorderList;

		String recorders[] = null;
		if (recorderList != null)
			recorders = recorderList.replace("","").replace("","").split(Base64.getChars("",-34-(-55)));

		DvrRecorderList dvrRecorderList = null;
		IVHost vHost = getVHost();
		if (vHost != null)
			dvrRecorderList = vHost.getDvrRecorderList();

		synchronized(dvrRecorderNames)
		{
			dvrRecorderNames.clear();
			if (recorders != null)
			{
				for(int i=0;i<recorders.length;i++)
				{
					String recorderName = recorders[i].trim();
					if (recorderName.length() > 0)
					{
						if (dvrRecorderList != null && !dvrRecorderList.containsDvrRecorderDef(recorderName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.replace(115+36, "")+getApplication().getName()+""+getName()+FileChunk.replace(47*51,"")+recorderName);

						dvrRecorderNames.add(recorderName);
					}
				}
			}
		}
	}

	/**
	 * DVR recorder listeners follow the copy-then-call scheme and are a separate set from the DVR
	 * stream manager listeners.
	 */
	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.add(listener);
		}
	}

	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(listener);
		}
	}

	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> eventListeners = null;
		synchronized(dvrRecorderListeners)
		{
			eventListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for(ILiveStreamDvrRecorderActionNotify eventListener : eventListeners)
		{
			eventListener.onLiveStreamDvrRecorderCreate(liveStreamRecorder, streamName);
		}
	}

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamRecorder)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> eventListeners = null;
		synchronized(dvrRecorderListeners)
		{
			eventListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for(ILiveStreamDvrRecorderActionNotify eventListener : eventListeners)
		{
			eventListener.onLiveStreamDvrRecorderDestroy(liveStreamRecorder);
		}
	}

	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> eventListeners = null;
		synchronized(dvrRecorderListeners)
		{
			eventListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for(ILiveStreamDvrRecorderActionNotify eventListener : eventListeners)
		{
			eventListener.onLiveStreamDvrRecorderInit(liveStreamRecorder, streamName);
		}
	}

	/**
	 * DVR stream manager listeners also receive the packetizer events that the
	 * notifyLiveStreamPacketizer methods redirect for DVR stream managers.
	 */
	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(listener);
		}
	}

	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(listener);
		}
	}

	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> eventListeners = null;
		synchronized(dvrStreamManagerListeners)
		{
			eventListeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for(IDvrStreamManagerActionNotify eventListener : eventListeners)
		{
			eventListener.onDvrStreamManagerCreate(dvrStreamManager);
		}
	}

	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> eventListeners = null;
		synchronized(dvrStreamManagerListeners)
		{
			eventListeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for(IDvrStreamManagerActionNotify eventListener : eventListeners)
		{
			eventListener.onDvrStreamManagerInit(dvrStreamManager);
		}
	}

	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> eventListeners = null;
		synchronized(dvrStreamManagerListeners)
		{
			eventListeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for(IDvrStreamManagerActionNotify eventListener : eventListeners)
		{
			eventListener.onDvrStreamManagerDestroy(dvrStreamManager);
		}
	}

	/**
	 * Delegates to the virtual host; resetMediaCasterStream and startMediaCasterStream treat a
	 * result of 2 as a media list.
	 */
	public int getMediaReaderContentType(String streamType)
	{
		return application.getVHost().getMediaReaderContentType(streamType);
	}

	/**
	 * Returns null for a type of 20 or more; a negative type throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	public IMediaListProvider getMediaListProvider()
	{
		return mediaListProvider;
	}

	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}
	
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return mediacasterRTPRTSPRTPTransportMode;
	}

	public void setMediacasterRTPRTSPRTPTransportMode(int mediacasterRTPRTSPRTPTransportMode)
	{
		this.mediacasterRTPRTSPRTPTransportMode = mediacasterRTPRTSPRTPTransportMode;
	}

	/**
	 * Returns an eleven-flag array filled by getProtocolUsage(boolean[]).
	 */
	public boolean[] getProtocolUsage()
	{
		boolean usage[] = new boolean[11];
		getProtocolUsage(usage);
		return usage;
	}

	/**
	 * Only sets flags for protocols in use and never clears any, so a caller can pass one array
	 * through several instances to collect combined usage.
	 */
	public void getProtocolUsage(boolean usage[])
	{
		try
		{
			List<IClient> clients = getClients();
			for(IClient client : clients)
			{
				if (client == null)
					continue;

				int protocol = client.getProtocol();
				boolean isEncrypted = client.isEncrypted();
				boolean isSSL = client.isSSL();

				// Client protocol 1 sets flag 2 for SSL, else 4 when encrypted, else 0; protocol 3
				// uses 3, 5 and 1 the same way, and SSL wins when both are true.
				if (protocol == 1)
				{
					if (isSSL)
						usage[2] = true;
					else if (isEncrypted)
						usage[4] = true;
					else
						usage[0] = true;
				}
				else if (protocol == 3)
				{
					if (isSSL)
						usage[3] = true;
					else if (isEncrypted)
						usage[5] = true;
					else
						usage[1] = true;
				}
			}
		}
		catch(Exception e){}

		// Any exception from the client pass has already been discarded, and this session pass
		// still runs.
		try
		{
			clientsLock.readLock().lock();
			try
			{
				// Any RTP session sets flag 6; HTTP protocol lists 0, 1, 2 and 3 set flags 8, 7, 9
				// and 10, while protocols 4 and 5 set none.
				if (rtpSessions.size() > 0)
					usage[6] = true;
				for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
				{
					if (httpStreamerSessionsByProtocol[i] != null && httpStreamerSessionsByProtocol[i].size() > 0)
					{
						switch(i)
						{
							case 0:
								usage[8] = true;
								break;
							case 1:
								usage[7] = true;
								break;
							case 2:
								usage[9] = true;
								break;
							case 3:
								usage[10] = true;
								break;
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("",29*7)+e.toString());
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
		}
		catch(Exception e2){}
	}

	/**
	 * Read from properties in the constructor; the setter changes it afterwards.
	 */
	public boolean isDebugAppTimeout()
	{
		return debugAppTimeout;
	}

	public void setDebugAppTimeout(boolean debugAppTimeout)
	{
		this.debugAppTimeout = debugAppTimeout;
	}
}
