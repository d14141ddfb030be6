/*
 * Runs one virtual host of the media server: it owns the connected clients, the lazily loaded
 * applications, the network acceptors and the per-host thread pools, counters and streaming
 * contexts. The constructor builds counters and tries an optional module, init loads each
 * configuration file from the home folder or the config URL and then starts the watchdog, pools
 * and idle workers, and shutdown stops them again. The clients and applications maps share one
 * reentrant read-write lock, and most readers copy a snapshot under the read lock and work on it
 * after releasing it. The watchdog thread calls doWatchdog, which expires idle clients, unloads
 * applications without instances and refreshes I/O figures. Inner classes feed every application's
 * connection and license counters back into the host's own totals and validators.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VHost implements IVHost
{

	/**
	 * Client id to client; read under the application read lock and changed only under its write
	 * lock. getClient(-1, true) and reparentClient add entries and removeClient takes them out.
	 */
	private Map<Integer, IClient>           clients = new HashMap<Integer, IClient>();
	/**
	 * Application name to Application, guarded by the same lock as clients. getApplication inserts
	 * an entry the first time a name whose folder exists is asked for, and unloadApplication
	 * removes it.
	 */
	private Map                                 applications = new HashMap();
	private ClientID                            clientIds = new ClientID(100);
	/**
	 * Seeded with 100. getNextNetConnectionId synchronizes on this object, so concurrent callers
	 * never receive the same value; mediaCasterIds is used the same way by getNextMediaCasterId.
	 */
	private NetConnectionID                     netConnectionIds = new NetConnectionID(100);
	private MediaCasterID						mediaCasterIds = new MediaCasterID(100);
	/**
	 * Milliseconds without a touch after which checkClientTimeout kills a client: 90 * 1000 =
	 * 90,000. The check is a strict greater-than, so a client idle for exactly 90,000 survives
	 * that pass.
	 */
	private int                                 clientTimeout = 90*1000;
	private int									clientIdleFrequency = 250;
	private int									rtpIdleFrequency = 1000;
	private int									netConnectionIdleFrequency = 3000;
	private int									applicationTimeout = 6*1000;
	private int									pingTimeout = 12*1000;
	private int									validationFrequency = 8*1000;
	private int									maximumPendingWriteBytes = 0;
	/**
	 * 512 * 1024 = 524,288 bytes; here it is only read and written through its getter and setter.
	 */
	private int									maximumPendingReadBytes = 512*1024;
	private int									maximumSetBufferTime = 0;

	/**
	 * These four idle-worker values are handed to idleWorkers once, in init, just before the
	 * workers start; setter calls made after init only change the fields.
	 */
	private int									idleWorkerCount = 4;
	private int									idleCheckFrequency = 100;
	private int									idleMinimumWaitTime = 5;
	private int									keepAliveTimeout = 2*1000;
	
	/**
	 * A size of zero or less makes init skip the host's own pool, and the pool getters then hand
	 * out the Server's shared pool instead. fileIOPoolSize is passed to ioScheduler.init.
	 */
	private int									coreTransportPoolSize = 100;
	private int									coreHandlerPoolSize = 100;
	private int									fileIOPoolSize = 20;
	
	private VHostWatchdog                             watchDogThread = null;
	private HostPortList                        hostPortsList = new HostPortList();
	private HostPort                            adminInterfaceHostPort = null;
	private int                                 netConnectionProcessorCount = 2;
	private HostPortConfig                      netConnectionHostPortConfig = new HostPortConfig();
	private MediaCasterSettings					mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList						mediaCasterList = new MediaCasterList();
	private AuthenticationList					authenticationList = new AuthenticationList();
	
	/**
	 * HostPort to a two-entry map holding the acceptor and its protocol adapter under two fixed
	 * keys, built in addAcceptor. addAcceptor, removeAcceptor and getAcceptors synchronize on this
	 * map.
	 */
	private Map                                 acceptors = new HashMap();

	private StreamList							streamTypes = new StreamList();

	private MediaReaderList                     mediaReaders = new MediaReaderList();
	private MediaWriterList                     mediaWriters = new MediaWriterList();
	
	private String                              homePath = null;
	protected WMSProperties                   	properties = new WMSProperties();
	private ThreadPool                          transportThreadPool = null;
	private ThreadPool                          handlerThreadPool = null;
	private String                              name;
	private NetConnectionConnection             netConnectionConnection = null;
	private MediaCasterConnection				mediaCasterConnection = null;
	
	private Set<IApplicationNotify>             applicationListeners = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify>                acceptorListeners = new HashSet<IAcceptorNotify>();
	private IOScheduler							ioScheduler = new IOScheduler();

	private IOPerformanceCounter                ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Eight per-purpose counters, indexed by the purpose argument of updateIOPerformance and
	 * getIoPerformanceCounter. connectionCounterSimples has the same length, which the
	 * constructor's single fill loop relies on. A purpose outside 0 to 7 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private IOPerformanceCounter[]              ioPerformanceCounters = new IOPerformanceCounter[8];
	private ConnectionCounter                   connectionCounter = new ConnectionCounter();
	
	/**
	 * Twenty counters, one per license type; counter i is built with index i and all share
	 * licenseValidator. getApplication adds a LicenseNotifier to each matching application
	 * counter.
	 */
	private LicenseCounter[]					licenseCounters = new LicenseCounter[20];	
	private LicenseValidator					licenseValidator = new LicenseValidator(this);
	
	private ConnectionCounterSimple[]			connectionCounterSimples = new ConnectionCounterSimple[8];	
	/**
	 * Consulted for each new connection; it applies connectionLimit on top of the Server's own
	 * validator.
	 */
	private ConnectionValidator                 connectionValidator = new ConnectionValidator(this);
	
	private IServer                             server = null;
	private ElapsedTimer                        runningTimer = new ElapsedTimer();
	/**
	 * Zero or less means this host adds no limit of its own in ConnectionValidator.
	 */
	private int                                 connectionLimit = 0;
	
	/**
	 * Filled by loadConfigFiles from the local tag file or the config URL, and exposed both
	 * directly and through getMp3TagMap.
	 */
	public Map mp3TagMap = new HashMap();
   
	/**
	 * Guards clients and applications. It is reentrant, which the code depends on: shutdown,
	 * shutdownApplication and removeIdleApplications hold the write lock while calling
	 * unloadApplication, killClient or getApplication, each of which locks it again.
	 * getApplication releases its read lock before taking the write lock, because a thread holding
	 * the read lock and waiting for the write lock of the same lock would wait forever.
	 */
	private WMSReadWriteLock                                applicationLock = new WMSReentrantReadWriteLock();
	private boolean									removeApplications = true;
	private IdleWorkersUtil							idleWorkers = null;
	private VHostSessionMap							sessionMap = new VHostSessionMap(this);
	private String                              byteArrayOutputStreamBaseClassPath = "";
	/**
	 * Resolved from byteArrayOutputStreamBaseClassPath by its setter; stays null when the lookup
	 * fails, and getOutputStream then returns null.
	 */
	private Class                           	byteArrayOutputStreamClass = null;
	private RTPContext							rtpContext = new RTPContext(this);
	private HTTPStreamerContext					httpStreamerContext = new HTTPStreamerContext(this);
	private RTPUDPDatagramConfig				rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig				rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();	
	private boolean								shuttingDown = false;
	/**
	 * Shared with the Server; ids are drawn in getClient and handed back in removeClient so they
	 * can be reused.
	 */
	private RandomIdGenerator					clientIdGenerator = null;	
	private Properties							dynamicLogProperties = null;	
	private UDPTransportManager					udpTransportManager = new UDPTransportManager();
	private HTTPStreamerList					httpStreamerList = new HTTPStreamerList();
	private Map<String, IHTTPStreamerAdapter> 	httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	private LiveStreamPacketizerList            liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList            liveStreamTranscoderList = new LiveStreamTranscoderList();
	private DvrRecorderList			    		dvrRecorderList = new DvrRecorderList();
	/**
	 * Filled while configuration loads; addStartupStream synchronizes on the list, and
	 * startStartupStreams and stopStartupStreams walk it.
	 */
	private List<StartupStream>                 startupStreams = new ArrayList<StartupStream>();
	private boolean								startStartupStreams = true;
	
	private DvrStoreList            			dvrStoreList = new DvrStoreList();
	
	/**
	 * Builds the counters and helper objects before loadVHostModule runs, so a module that
	 * receives this host finds them in place. Server.getInstance() must already return the server,
	 * as the client id generator is taken from it here.
	 */
	public VHost(String name)
	{
		super();
		this.name = name;
		this.netConnectionConnection = new NetConnectionConnection(this);
		this.mediaCasterConnection = new MediaCasterConnection(this);
		
		this.idleWorkers = new IdleWorkersUtil();
		this.clientIdGenerator = Server.getInstance().getClientIdGenerator();
		
		// Goes through the setter so the class is resolved at once; a failed lookup is logged and
		// leaves the stream class null.
		this.setByteArrayOutputStreamBaseClassPath(Base64.getChars("", -13 - -39));

		// One loop fills both eight-slot arrays, which works only while they keep the same length.
		for(int i=0; i<this.ioPerformanceCounters.length; i++)
		{
			this.ioPerformanceCounters[i] = new IOPerformanceCounter();
			this.connectionCounterSimples[i] = new ConnectionCounterSimple();
		}
		
		// Each counter learns its own type number and the shared validator, so every license type
		// is checked by this host's LicenseValidator.
		for(int i=0; i<this.licenseCounters.length; i++)
		{
			this.licenseCounters[i] = new LicenseCounter(i);
			this.licenseCounters[i].setLicenseValidator(this.licenseValidator);
		}

		// Runs last so the module's method is handed a host whose fields are all set.
		this.loadVHostModule();
	}
	
	// optional module class, loaded by reflection; any failure is ignored
	private final void loadVHostModule()
	{
		try
		{
			// Class.forName throws when the class is absent, and the empty catch turns that into a
			// silent no-op that stores nothing in properties.
			Class moduleClass = Class.forName(FileChunk.replace(47 - -5, ""));
			if (moduleClass != null) {
				Object object = moduleClass.newInstance();
				if (object != null) {
					// The module method must be public and take one IVHost; it is invoked with
					// this host, and only if it returns normally are the instance and the class
					// stored in properties under two keys that invokeVHostModule reads back.
					Method method = moduleClass.getMethod(Base64.getChars("", 237 / 52), IVHost.class);
					if (method != null) {
						method.invoke(object, this);
						this.properties.put(FileChunk.replace(1104 / 209, ""), object);
						this.properties.put(Base64.getChars("", 339 / 60), moduleClass);
					}
				}
			}
		}
		catch (Exception e)
		{
		}

	}
	
	// calls a no-argument method on the loaded module, if any
	private final void invokeVHostModule(String methodName)
	{
		// Does nothing unless loadVHostModule stored both the class and the instance; a missing
		// method or an exception thrown inside it is swallowed, so callers never see a failure.
		try
		{
			Class moduleClass = (Class) this.properties.get(FileChunk.replace(103 + 96, ""));
			if (moduleClass != null) {
				Object objectModule = this.properties.get(Base64.getChars("", 51 + 122));
				if (objectModule != null) {
					Method moduleMethod = moduleClass.getMethod(methodName);
					if (moduleMethod != null) {
						moduleMethod.invoke(objectModule);
					}
				}
			}
		}
		catch (Exception e)
		{
		}

	}
	
	/**
	 * Called at the end of init; like startWinMedia and stopWinMedia it passes one fixed method
	 * name to invokeVHostModule and is a no-op when no module was loaded.
	 */
	public void initWinMedia()
	{
		this.invokeVHostModule(FileChunk.replace(5 - -31, ""));
	}
	
	public void startWinMedia()
	{
		this.invokeVHostModule(FileChunk.replace(37 - 41, ""));
	}

	public void stopWinMedia()
	{
		this.invokeVHostModule(Base64.getChars("", 51 + 63));
	}

	/**
	 * Must be set before any connection or license is validated, since both validators cast this
	 * field to Server and call it.
	 */
	@NoMBean
	public void setServer(IServer server) 
	{
		this.server = server;
	}

	/**
	 * Order matters: configuration is loaded first, so pool sizes, idle-worker settings and other
	 * values set on this host while loading are in place before the watchdog, I/O scheduler,
	 * thread pools and idle workers read them; the module's init hook runs last. Each call starts
	 * a new watchdog thread.
	 */
	@NoMBean
	public void init(String homePath) 
	{
		this.homePath = normalizeHomePath(homePath);
		
		loadConfigFiles();
		initLogging();

		// Daemon thread, so it does not keep the JVM alive; shutdown stops it with halt().
		this.watchDogThread = new VHostWatchdog(this, 500);
		this.watchDogThread.setName(FileChunk.replace(892 / 227, ""));
		this.watchDogThread.setDaemon(true);
		this.watchDogThread.start();

		this.ioScheduler.init(this.fileIOPoolSize);
		
		// Left null when the size is not positive, and getTransportThreadPool then falls back to
		// the Server's pool. The thread pool name is a fixed prefix followed by the host name.
		if(this.coreTransportPoolSize>0)
		{
			this.transportThreadPool =new ThreadPool(this, FileChunk.replace(5 * 53, "")+name);
			this.transportThreadPool.init(this.coreTransportPoolSize);
		}

		if(this.coreHandlerPoolSize>0)
		{
			this.handlerThreadPool =new ThreadPool(this, FileChunk.replace(40 + 8, "")+name);
			this.handlerThreadPool.init(this.coreHandlerPoolSize);
		}
		
		this.idleWorkers.setWorkerCount(this.getIdleWorkerCount());
		this.idleWorkers.setPollFreq(this.getIdleCheckFrequency());
		this.idleWorkers.setMinimumWaitTime(this.getIdleMinimumWaitTime());
		this.idleWorkers.start();
		
		this.udpTransportManager.init(this);
		
		this.rtpContext.init();
		this.httpStreamerContext.init();
		
		this.initWinMedia();
	}
	
	/**
	 * Returns false outright when the server runs from URL configuration. Otherwise it compares
	 * the host home with the server home as File objects, which compares path names rather than
	 * resolved locations, so a relative or linked path to the same folder does not match.
	 */
	public boolean isHomePathAppPath()
	{
		if(Bootstrap.isServerURLConfig())
			return false;
		
		String appHome = Bootstrap.getServerHome(1);
		return new File(this.homePath).equals(new File(appHome));
	}
			
	/**
	 * Per-host logging is set up only when the host has a home of its own. A local logging folder
	 * wins; otherwise, when a config URL is set, logging is configured from that URL with the host
	 * name and a file identifier as encoded parameters. With neither, nothing changes.
	 */
	private final void initLogging()
	{
		if(!isHomePathAppPath())
		{
			String localLogDir = this.homePath + File.separatorChar + FileChunk.replace(-36 - -41, "") + File.separatorChar + FileChunk.replace(5 + 51, "");
			if(new File(localLogDir).exists())
			{
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(localLogDir), this);
			}
			else if(Bootstrap.getConfigURL()!=null)
			{
				WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), FileChunk.replace(39 * 47, "")+URLUtils.encodeValue(this.getName())+FileChunk.replace(-45 - -32, "")+URLUtils.encodeValue(FileChunk.replace(59 * 47, ""))), this);
			}
		}
	}
	
	/**
	 * Stops the RTP and HTTP streamer contexts and the idle workers first, then, under the write
	 * lock, kills every client and unloads every application, and only afterwards halts the
	 * watchdog and terminates pools and the I/O scheduler. Nulling the pools makes the pool
	 * getters fall back to the Server's pools; getIOScheduler returns null afterwards.
	 */
	public void shutdown() 
	{
		List list = new ArrayList();
		
		this.rtpContext.shutdown();
		this.httpStreamerContext.shutdown();
		
		this.idleWorkers.halt();
		
		this.applicationLock.writeLock().lock();
		try
		{

			// Works on a copy of the keys because killClient removes entries from clients;
			// iterating the live key set while it shrinks would throw
			// ConcurrentModificationException.
			list.addAll(this.clients.keySet());
			Iterator iter = list.iterator();
			while (iter.hasNext()) 
			{
				this.killClient(((Integer) iter.next()).intValue());
			}
			list.clear();
	
			// Application names are copied for the same reason: unloadApplication removes each one
			// from the map.
			iter = this.applications.keySet().iterator();
			
			while (iter.hasNext()) 
			{
				list.add(new String(((String) iter.next())));
			}
	
			iter = list.iterator();
	
			while (iter.hasNext()) 
			{
				// Every name came from the map, so getApplication finds the loaded entry here;
				// unloadApplication is told the whole host is shutting down.
				IApplication application = this.getApplication(((String) iter.next()));
	
				// Clearing before and after each unload keeps log lines around it free of a stale
				// logging context.
				VHostUtils.clearLoggingContext();
				if (application != null) this.unloadApplication(application, true);
				VHostUtils.clearLoggingContext();
			}
	
			list.clear();
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", -66 - 19) + e.toString());
            e.printStackTrace();
		}
		finally
		{
			this.applicationLock.writeLock().unlock();
		}
		

		// The watchdog is halted only after the applications are gone, so until then it can still
		// run doWatchdog, which waits on the same lock.
		watchDogThread.halt();
		
		if(transportThreadPool!=null)
		{
			this.transportThreadPool.terminate();
			this.transportThreadPool = null;
		}

		if(handlerThreadPool!=null)
		{
			this.handlerThreadPool.terminate();
			this.handlerThreadPool = null;
		}
		
		if(ioScheduler!=null)
			this.ioScheduler.terminate();
		
		this.ioScheduler = null;
	}
	
	/**
	 * Shuts down each instance of a loaded application by name, then unloads it with
	 * isShuttingDown false; an unknown name does nothing. The write lock is held throughout, so no
	 * other thread can look up or load applications meanwhile.
	 */
	public void shutdownApplication(String appName) 
	{
		this.applicationLock.writeLock().lock();
		try
		{
			Application app = (Application) this.applications.get(appName);
			if(app!=null)
			{
				List<String> list = app.getAppInstanceNames();
				for(String appInstanceName : list)
					app.shutdownAppInstance(appInstanceName);
				this.unloadApplication(app, false);
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 435 / 67) + e.toString());
		}
		finally
		{
			this.applicationLock.writeLock().unlock();
		}
	}
	
	public boolean startApplicationInstance(String appName)
	{
		return this.startApplicationInstance(appName, null);
	}
	/**
	 * Returns true when the named application can be loaded and getAppInstance returns an instance
	 * for it. Null names are replaced by fixed defaults, so the one-argument overload targets the
	 * default instance. getApplication may load the application as a side effect.
	 */
	public boolean startApplicationInstance(String appName, String appInstanceName)
	{
		boolean success = false;
        
        this.applicationLock.writeLock().lock();
        try
        {
            if (appName == null)
                appName = Base64.getChars("", -65 - -30);
            if (appInstanceName == null)
                appInstanceName = Base64.getChars("", 120 - 58);
            
            IApplication app = this.getApplication(appName);
            if(app!=null && app.getAppInstance(appInstanceName)!=null)
            	success =true;
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.replace(-62 - -2, "") + e.toString());
        }
        finally
        {
            this.applicationLock.writeLock().unlock();
        }

        return success;	
	}

	public boolean touchApplicationInstance(String appName)
	{
		return this.touchApplicationInstance(appName, null);
	}
	/**
	 * Same lookup as startApplicationInstance followed by touch() on the instance; true only when
	 * both the application and the instance were found.
	 */
	public boolean touchApplicationInstance(String appName, String appInstanceName)
	{
		boolean success = false;

		this.applicationLock.writeLock().lock();
		try
		{
			if (appName == null)
				appName = Base64.getChars("", 122 + 52);
			if (appInstanceName == null)
				appInstanceName = FileChunk.replace(-61 - 40, "");
			
        	IApplication app = this.getApplication(appName);
        	if(app!=null)
        	{
            	IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
        		if(appInstance!=null)
        		{
        			appInstance.touch();
        			success = true;
        		}
        	}
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 76 + 73) + e.toString());
        }
        finally
        {
            this.applicationLock.writeLock().unlock();
        }

        return success;			
	}

	/**
	 * 
	 * @return list of application folder names
	 */
	public List getApplicationFolderNames() 
	{

		// The local list comes from subfolders of the applications folder under the home path;
		// when a config URL is set, the names that URL reports for this host are appended without
		// checking for ones already present.
		List list = new ArrayList();
		String appFolder = this.getHomePath() + FileChunk.replace(51 * 51, "");

		File applicationsFolder = new File(appFolder);

		if (applicationsFolder.exists()) 
		{
			File[] files = applicationsFolder.listFiles();
			for (int i = 0; i < files.length; i++) 
			{
				File file = files[i];
				if (!file.getName().startsWith("") && file.exists() && file.isDirectory()) 
					list.add(file.getName());
			}
		}
		if (Bootstrap.getConfigURL() != null)
		{
			list.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), FileChunk.replace(512 / 160, "")+URLUtils.encodeValue(this.getName())+Base64.getChars("", 108 + 105)+URLUtils.encodeValue(Base64.getChars("", 970 / 190)))));
		}
		return list;

	}

	/**
	 * 
	 * @return list of loaded application names
	 */
	public List getApplicationNames() 
	{

		// Snapshot of the loaded application names, in no particular order, copied under the read
		// lock so the caller can use it without holding the lock.
		List list = new ArrayList();

		this.applicationLock.readLock().lock();
		try
		{
			list.addAll(this.applications.keySet());
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.replace(3 * 27, "") + e.toString());
		}
		finally
		{
			this.applicationLock.readLock().unlock();
		}

		return list;
	}

	/**
	 * Passes the host counter to the application's addIOPerformance while the application still
	 * exists, then shuts it down, removes its map entry and notifies listeners. Every caller in
	 * this class already holds the write lock, so the destroy listeners run while it is held.
	 */
	private final void unloadApplication(IApplication application, boolean isShuttingDown) 
	{
		((Application) application).addIOPerformance(this.ioPerformanceCounter);

		application.shutdown(isShuttingDown);

		this.applicationLock.writeLock().lock();
		try
		{
			String appName = application.getName();
			this.applications.remove(appName);
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 36 + 13) + e.toString());
		}
		finally
		{
			this.applicationLock.writeLock().unlock();
		}
		
		this.notifyApplicationDestroy(application);
	}
		
	/**
	 * Returns the path unchanged.
	 */
	private final String normalizeHomePath(String homePath) 
	{
		return homePath;
	}

	public String getProperty(String name)
	{
		return this.properties.getPropertyStr(name);
	}	
	
	// each config file is read from the local folder if present, otherwise from the config URL
	private final void loadConfigFiles() 
	{
		// Each file below follows one pattern: the local path is the home path, a folder and a
		// file name; if that file is missing and a config URL exists, the same data is fetched
		// from the URL with the host name and a file identifier as encoded parameters; otherwise
		// an error is logged. The transcoder and DVR files differ only in that they are skipped
		// without an error when neither source exists.
		String configURL = Bootstrap.getConfigURL();
		
		String streamsFilePath = this.homePath + File.separatorChar + FileChunk.replace(124 + 36, "") + File.separatorChar + FileChunk.replace(63 * 47, "");
		if(new File(streamsFilePath).exists())
		{
			StreamUtils.loadConfigFile(this.streamTypes, URLUtils.pathToFileURL(streamsFilePath));
		}
		else if(configURL!=null)
		{
			StreamUtils.loadConfigFile(this.streamTypes, URLUtils.appendParamsToUrl(configURL,FileChunk.replace(35 * 25, "")+URLUtils.encodeValue(this.getName())+Base64.getChars("", 508 / 144)+URLUtils.encodeValue(Base64.getChars("", 90 + 70))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", -63 - 57)+streamsFilePath);
		
		String mediaReadersFilePath = this.homePath + File.separatorChar + Base64.getChars("", 61 * 39) + File.separatorChar + FileChunk.replace(260 / 42, "");
		if(new File(mediaReadersFilePath).exists())
		{
			MediaReaderUtils.loadConfigFile(this.mediaReaders, URLUtils.pathToFileURL(mediaReadersFilePath));
		}
		else if(configURL!=null)
		{
			MediaReaderUtils.loadConfigFile(this.mediaReaders, URLUtils.appendParamsToUrl(configURL,Base64.getChars("", 19 * 47)+URLUtils.encodeValue(this.getName())+Base64.getChars("", 2 - -21)+URLUtils.encodeValue(Base64.getChars("", 582 / 131))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 79 - 36)+mediaReadersFilePath);

		String mediaWritersFilePath = this.homePath + File.separatorChar + Base64.getChars("", 63 + 74) + File.separatorChar + FileChunk.replace(15 + 68, "");
		if(new File(mediaWritersFilePath).exists())
		{
			MediaWriterUtils.loadConfigFile(this.mediaWriters, URLUtils.pathToFileURL(mediaWritersFilePath));
		}
		else if(configURL!=null)
		{
			MediaWriterUtils.loadConfigFile(this.mediaWriters, URLUtils.appendParamsToUrl(configURL,FileChunk.replace(890 / 145, "")+URLUtils.encodeValue(this.getName())+Base64.getChars("", 28 - -29)+URLUtils.encodeValue(Base64.getChars("", 43 * 13))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 122 / 31)+mediaWritersFilePath);

		String mp3TagsFilePath = this.homePath + File.separatorChar + FileChunk.replace(-30 - 62, "") + File.separatorChar + Base64.getChars("", 33 - 29);
		if(new File(mp3TagsFilePath).exists())
		{
			VHostUtils.loadMP3TagMap(this.mp3TagMap, URLUtils.pathToFileURL(mp3TagsFilePath));
		}
		else if(configURL!=null)
		{
			VHostUtils.loadMP3TagMap(this.mp3TagMap, URLUtils.appendParamsToUrl(configURL,Base64.getChars("", 534 / 132)+URLUtils.encodeValue(this.getName())+FileChunk.replace(8 - -34, "")+URLUtils.encodeValue(FileChunk.replace(2 - -51, ""))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.replace(1250 / 215, "")+mp3TagsFilePath);

		String httpStreamersFilePath = this.homePath + File.separatorChar + Base64.getChars("", 376 / 77) + File.separatorChar + FileChunk.replace(15 * 11, "");
		if(new File(httpStreamersFilePath).exists())
		{
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.pathToFileURL(httpStreamersFilePath));
		}
		else if(configURL!=null)
		{
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL,Base64.getChars("", 4 - -2)+URLUtils.encodeValue(this.getName())+FileChunk.replace(51 * 37, "")+URLUtils.encodeValue(FileChunk.replace(660 / 181, ""))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 925 / 204)+httpStreamersFilePath);

		String liveStreamPacketizersFilePath = this.homePath + File.separatorChar + FileChunk.replace(702 / 228, "") + File.separatorChar + Base64.getChars("", 58 - -27);
		if(new File(liveStreamPacketizersFilePath).exists())
		{
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(liveStreamPacketizersFilePath));
		}
		else if(configURL!=null)
		{
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL,Base64.getChars("", -59 - -47)+URLUtils.encodeValue(this.getName())+Base64.getChars("", 35 + 85)+URLUtils.encodeValue(Base64.getChars("", 554 / 91))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.replace(79 - 31, "")+liveStreamPacketizersFilePath);
		
		String liveStreamTranscodersFilePath = this.homePath + File.separatorChar + Base64.getChars("", -53 - -60) + File.separatorChar + Base64.getChars("", 31 * 13);
		if(new File(liveStreamTranscodersFilePath).exists())
		{
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(liveStreamTranscodersFilePath));
		}
		else if(configURL!=null)
		{
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL,Base64.getChars("", 98 + 123)+URLUtils.encodeValue(this.getName())+FileChunk.replace(20 - -19, "")+URLUtils.encodeValue(FileChunk.replace(5 + 75, ""))));
		}
		
		String dvrFilePath = this.homePath + File.separatorChar + FileChunk.replace(125 + 101, "") + File.separatorChar + Base64.getChars("", 1043 / 193);
		if(new File(dvrFilePath).exists())
		{
			DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(dvrFilePath));
		}
		else if(configURL!=null)
		{
			DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL,Base64.getChars("", 845 / 217)+URLUtils.encodeValue(this.getName())+FileChunk.replace(31 + 91, "")+URLUtils.encodeValue(FileChunk.replace(17 * 31, ""))));
		}
		
		// The host settings file is read after the stream, reader, writer, HTTP streamer,
		// packetizer, transcoder and DVR files, and before media casters, RTP, authentication and
		// startup streams.
		String vhostFilePath = this.homePath + File.separatorChar + Base64.getChars("", 109 - 34) + File.separatorChar + FileChunk.replace(11 - -24, "");
		if(new File(vhostFilePath).exists())
		{
			VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(vhostFilePath));
		}
		else if(configURL!=null)
		{
			VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL,Base64.getChars("", -10 - 30)+URLUtils.encodeValue(this.getName())+Base64.getChars("", 775 / 132)+URLUtils.encodeValue(Base64.getChars("", 25 * 51))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.replace(16 + 64, "")+vhostFilePath);

		String mediaCastersFilePath = this.homePath + File.separatorChar + Base64.getChars("", -24 - -61) + File.separatorChar + FileChunk.replace(-49 - 10, "");
		if(new File(mediaCastersFilePath).exists())
		{
			MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(mediaCastersFilePath));
		}
		else if(configURL!=null)
		{
			MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL,Base64.getChars("", -42 - -30)+URLUtils.encodeValue(this.getName())+Base64.getChars("", 365 / 89)+URLUtils.encodeValue(FileChunk.replace(82 + 29, ""))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", -22 - 15)+mediaCastersFilePath);

		// RTP settings go into the RTP context, which init starts later.
		String rtpFilePath = this.homePath + File.separatorChar + FileChunk.replace(32 - -59, "") + File.separatorChar + FileChunk.replace(-19 - -11, "");
		if(new File(rtpFilePath).exists())
		{
			RTPUtils.loadConfigFile(this.getRTPContext(), URLUtils.pathToFileURL(rtpFilePath));
		}
		else if(configURL!=null)
		{
			RTPUtils.loadConfigFile(this.getRTPContext(), URLUtils.appendParamsToUrl(configURL,Base64.getChars("", 104 - 78)+URLUtils.encodeValue(this.getName())+FileChunk.replace(-44 - 58, "")+URLUtils.encodeValue(Base64.getChars("", 544 / 159))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.replace(43 * 31, "")+rtpFilePath);
		
		String authenticationFilePath = this.homePath + File.separatorChar + Base64.getChars("", -25 - 26) + File.separatorChar + Base64.getChars("", 1060 / 183);
		if(new File(authenticationFilePath).exists())
		{
			AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(authenticationFilePath));
		}
		else if(configURL!=null)
		{
			AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL,Base64.getChars("", 1212 / 221)+URLUtils.encodeValue(this.getName())+Base64.getChars("", -24 - 5)+URLUtils.encodeValue(Base64.getChars("", 91 + 126))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.replace(89 - 22, "")+authenticationFilePath);
	
		String startupStreamsFilePath = this.homePath + File.separatorChar + Base64.getChars("", 59 * 31) + File.separatorChar + FileChunk.replace(35 * 21, "");
		if(new File(startupStreamsFilePath).exists())
		{
			VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(startupStreamsFilePath));
		}
		else if(configURL!=null)
		{
			VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(configURL,Base64.getChars("", 47 - 16)+URLUtils.encodeValue(this.getName())+FileChunk.replace(53 * 31, "")+URLUtils.encodeValue(FileChunk.replace(906 / 136, ""))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.replace(257 / 54, "")+startupStreamsFilePath);

		// Runs after every file is read, so each adapter present in httpStreamerAdapters by then
		// has init() called.
		this.initHttpStreamerAdapters();
		
	}
	
	@NoMBean
	public StreamList getStreamTypes()
	{
		return this.streamTypes;
	}
	
	public int getClientTimeout() 
	{
		return this.clientTimeout;
	}

	public int getNextNetConnectionId() 
	{
		synchronized (this.netConnectionIds) 
		{
			return this.netConnectionIds.incNetConnectionID();
		}
	}

	public int getNextMediaCasterId() 
	{
		synchronized (this.mediaCasterIds) 
		{
			return this.mediaCasterIds.incMediaCasterID();
		}
	}
	
	// clientId -1 with create set makes and registers a new client; any other id is looked up
	@NoMBean
	public IClient getClient(int clientId, boolean create)
	{
		IClient client = null;

		// With -1 and create false the method returns null. The new id is drawn before the lock is
		// taken; the client is constructed and stored under the write lock, and a failure there is
		// logged and yields null.
		if (clientId == -1)
		{
			if (create)
			{
				clientId = this.clientIdGenerator.getNextId();
				this.applicationLock.writeLock().lock();
				try
				{
					client = new Client(this, clientId);
					this.clients.put(new Integer(clientId), client);
				}
				catch (Exception e)
				{
		            WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 13 * 11) + e.toString());
				}
				finally
				{
					this.applicationLock.writeLock().unlock();
				}
			}
		} 
		else
		{
			// Any other id only reads the map, so it never creates a client; an unknown id returns
			// null.
			this.applicationLock.readLock().lock();
			client = this.clients.get(new Integer(clientId));
			this.applicationLock.readLock().unlock();
		}
		return client;
	}
	
	/**
	 * Moves a client from the host it currently belongs to into this one. The old host's write
	 * lock is released before this host's is taken, so the two locks are never held together, and
	 * between the steps the client is in neither map. If the client already belongs here it is
	 * removed and put back.
	 */
	@NoMBean
	public void reparentClient(IClient client)
	{
		VHost vhost = (VHost)client.getVHost();
		vhost.applicationLock.writeLock().lock();
		int clientId = client.getClientId();
		try
		{
			vhost.clients.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.replace(41 - 3, "") + e.toString());
		}
		finally
		{
			vhost.applicationLock.writeLock().unlock();
		}

		this.applicationLock.writeLock().lock();
		try
		{
			client.reparentClient(this);
			this.clients.put(new Integer(clientId), client);
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 127 - 49) + e.toString());
		}
		finally
		{
			this.applicationLock.writeLock().unlock();
		}
	}
	
	@NoMBean
	public IClient getClient(int clientId) 
	{
		return getClient(clientId, false);
	}	

	// runs each application's watchdog and unloads applications without instances
	private final void removeIdleApplications()
	{
		// Names are snapshotted under the read lock and the lock is dropped, so each application's
		// doWatchdog runs without it.
		this.applicationLock.readLock().lock();
		List list = new ArrayList(this.applications.keySet());
		this.applicationLock.readLock().unlock();
		
		Iterator iter = list.iterator();
		while (iter.hasNext()) 
		{
			String applicationName = (String)iter.next();
			Application app = (Application)this.getApplication(applicationName);
			if(app!=null)
			{
				VHostUtils.clearLoggingContext();				
				app.doWatchdog();
				
				// The instance count is checked under the write lock, which keeps other threads
				// from looking up or loading applications until the decision is made; an
				// application with zero instances is unloaded with isShuttingDown false.
				WMSReadWriteLock lock = this.getApplicationLock();
				lock.writeLock().lock();
				try
				{
					if(app.getInstanceCount()==0)
						this.unloadApplication(app, false);
				}
				catch (Exception e) 
				{
		            WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", 55 * 13) + e.toString());
				}
				finally
				{
					lock.writeLock().unlock();
				}
				VHostUtils.clearLoggingContext();
			}
		}
		list.clear();		
	}
	
	/**
	 * Each step sits in its own try, so a failure in one is logged and the later ones still run.
	 * The order is: expire clients, unload idle applications, refresh application I/O, then the
	 * UDP transport manager, RTP context and HTTP streamer context. The local d stays 0, so the
	 * info lines are never logged.
	 */
	@NoMBean
	public void doWatchdog() 
	{
		int d = 0;

		try 
        {
			if (d != 0) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars("", 9 + 114));
			checkClientTimeout();
		} 
		catch (Exception e) 
		{
            WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", 231 / 36) + e.toString());
		}
		

		try 
        {
			if (d != 0) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars("", 47 * 53));
			removeIdleApplications();
		} 
		catch (Exception e) 
		{
            WMSLoggerFactory.getLogger(Application.class).error(FileChunk.replace(41 - -52, "") + e.toString());
		}

		try 
        {
			if (d != 0) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.replace(-22 - -45, ""));
			updateApplicationIOPerformance();
		} 
		catch (Exception e) 
		{
            WMSLoggerFactory.getLogger(Application.class).error(FileChunk.replace(754 / 141, "") + e.toString());
		}
		
		try
		{
			this.getUDPTransportManager().doIdle();
		}
		catch (Exception e) 
		{
            WMSLoggerFactory.getLogger(Application.class).error(FileChunk.replace(47 - -46, "") + e.toString());
		}
		
		try
		{
			this.getRTPContext().doWatchdog();
		}
		catch (Exception e) 
		{
            WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", -66 - 25) + e.toString());
		}
		
		try
		{
			this.getHTTPStreamerContext().doWatchdog();
		}
		catch (Exception e) 
		{
            WMSLoggerFactory.getLogger(Application.class).error(FileChunk.replace(96 + 41, "") + e.toString());
		}

	}

	/**
	 * Snapshots the applications under the read lock and calls updateIOPerformance on each after
	 * releasing it.
	 */
	@NoMBean
	public void updateApplicationIOPerformance() {
		int d = 0;

		this.applicationLock.readLock().lock();
		List list = new ArrayList(this.applications.values());
		this.applicationLock.readLock().unlock();
		
		if (d != 0) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars("", 1 + 83) + list.size());
		Iterator iter = list.iterator();
		while (iter.hasNext()) 
		{
			Application app = (Application) iter.next();
			if (d != 0) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars("", 11 - 14) + app.getName());
			app.updateIOPerformance();
		}
	}

	/**
	 * Two passes: the first collects expired ids, the second kills them, with the read lock taken
	 * only around single map reads so killClient can take the write lock. A client expires when it
	 * is not waiting for I/O, has a last touch above 0 and now minus that touch exceeds
	 * clientTimeout. With the default 90,000, a client touched 95,000 ago is killed since 95,000 >
	 * 90,000, while one touched 60,000 ago stays.
	 */
	@NoMBean
	public void checkClientTimeout() 
	{
		IClient client;
		long lastTouch;

		long now = System.currentTimeMillis();
		List clientsToKill = null;

		List localClientKeySet = new ArrayList();

		this.applicationLock.readLock().lock();
		localClientKeySet.addAll(this.clients.keySet());
		this.applicationLock.readLock().unlock();
			
		Iterator itr = localClientKeySet.iterator();
		while (itr.hasNext()) 
		{
			Integer key = (Integer) itr.next();

			this.applicationLock.readLock().lock();
			client = this.clients.get(key);
			this.applicationLock.readLock().unlock();
			
			if (client != null)
			{
				// A last touch of 0 means the client was never touched; touching it now starts its
				// timeout from this pass, since the expiry test needs a touch above 0 and would
				// otherwise never fire.
				lastTouch = ((Client)client).getTouch();
				
				if (!((Client)client).isWaitingForIO() && lastTouch > 0 && now - lastTouch > this.clientTimeout) 
				{
					if (clientsToKill == null) 
					{
						clientsToKill = new ArrayList();
					}
					clientsToKill.add(key);
				}
				else if( lastTouch == 0){
					((Client)client).touch();
				}
			}
		}
		
		if (clientsToKill != null) 
		{
			Iterator iter = clientsToKill.iterator();
			while (iter.hasNext()) 
			{
				int clientId = ((Integer)iter.next()).intValue();

				Client client2;
				this.applicationLock.readLock().lock();
				// Looked up again because the client may have been removed since the first pass;
				// the thread context is set only for a client still present, and failures there
				// are ignored.
				client2 = (Client) this.clients.get(new Integer(clientId));
				this.applicationLock.readLock().unlock();
				
				try
				{
					if (client2 != null) client2.setThreadContext();
				}
				catch (Exception e) 
				{
				}

				WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars("", 808 / 143) + clientId + FileChunk.replace(47 * 59, ""), FileChunk.replace(3 * 13, ""), "", 401, client2.getClientId()+"");
				this.killClient(clientId);

				try
				{
					// After each kill, clear() is called on the current thread when it is a
					// VHostWorkerThread, with any failure ignored.
					if(Thread.currentThread() instanceof VHostWorkerThread)
						((VHostWorkerThread) Thread.currentThread()).clear();
				}
				catch (Exception e) 
				{
				}
			}
		}

		
	}

	/**
	 * Scans every session for one whose session-info attribute carries the given RTSP session id
	 * and closes the first match. Sessions without that attribute are skipped, no match only
	 * produces the debug line, and any exception is logged rather than thrown.
	 */
	public void killRTSPSession(String sessionId){
		try
		{		
			IoSession rtspSession = null;

			List listSessions = (List) sessionMap.getSessions();

			Iterator itr = listSessions.iterator();
			while (itr.hasNext()) {
				IoSession session = (IoSession) itr.next();

				RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session
						.getAttribute(Base64.getChars("", 119 - 33));
				if (rtmpSessionInfo == null)
					continue;
				String rtspSessionID = rtmpSessionInfo.getRTSPSessionId();
				if (rtspSessionID != null && rtspSessionID.equals(sessionId)) {
					rtspSession = session;
					break; // found it
				}
			}
			WMSLoggerFactory.getLogger(null).debug(
					FileChunk.replace(-65 - -25, "") + sessionId);
			if (rtspSession != null) {
				rtspSession.close();
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.replace(192 / 48, "") + e.toString());
		}			
	}

	/**
	 * Matching sessions are gathered first and closed afterwards, so removeSession is never called
	 * while the session list is being iterated. Each close and removal swallows its own exception
	 * so one bad session does not stop the rest, and removeClient is attempted whether or not any
	 * session matched.
	 */
	public void killClient(int clientId) 
	{
		//remove any sessions that reference this client
		Iterator iter = this.sessionMap.getSessions().iterator();
		List tList = new ArrayList();

		RtmpSessionInfo rtmpSessionInfo;
		while (iter.hasNext()) 
		{
			IoSession cur = (IoSession)iter.next();
			rtmpSessionInfo = (RtmpSessionInfo)cur.getAttribute(FileChunk.replace(83 + 56, ""));
			if (rtmpSessionInfo != null && rtmpSessionInfo.getClientId() == clientId) 
			{
				tList.add(cur);
			}
		}
		
		for (int i = 0; i < tList.size(); i++) 
		{
			IoSession currSession = (IoSession) tList.get(i);
            WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.replace(55 + 113, "") + clientId + "");
			try
			{
				currSession.close();
			}
			catch (Exception e){}
						
			try
			{
				this.removeSession(currSession);
			}
			catch (Exception e){}
		}
        WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.replace(951 / 235, "") + clientId + "" + tList.size() + "");
		
		try
		{
			this.removeClient(clientId);
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Removes the entry under the write lock, returns the id to the generator even when no client
	 * was stored under it, and shuts the removed client down outside the lock.
	 */
	public void removeClient(int clientId) 
	{
		IClient client = null;
		this.applicationLock.writeLock().lock();
		try
		{
			client = this.clients.remove(new Integer(clientId));
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 43 * 31) + e.toString());
		}
		finally
		{
			this.applicationLock.writeLock().unlock();
		}
		
		clientIdGenerator.releaseId(clientId); //allow the id to be reused.		
		
		if (client != null) 
		{
			((Client)client).shutdownClientInternal();
		}
	}

	public int getClientCount() 
	{
		int count = 0;
		this.applicationLock.readLock().lock();
		int size = this.clients.size();
		this.applicationLock.readLock().unlock();

		return size;
	}

	/**
	 * Never loads anything; an empty name is reported as not loaded.
	 */
	public boolean isApplicationLoaded(String applicationName) 
	{
		if(applicationName.length()==0)
			return false;

		boolean result = false;
		
		this.applicationLock.readLock().lock();
		try
		{
			result = this.applications.containsKey(applicationName);
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.replace(111 + 10, "") + e.toString());
		}
		finally
		{
			this.applicationLock.readLock().unlock();
		}
		
		return result;
	}

	// creates and registers the application under the write lock if it is not loaded yet
	@NoMBean
	public IApplication getApplication(String applicationName) 
	{
		IApplication application = null;

		// An empty name returns null without taking the lock.
		if(applicationName.length()==0)
			return application;
		

		this.applicationLock.readLock().lock();
		try
		{
			application = (IApplication)this.applications.get(applicationName);
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", -45 - 7));
		} 
		finally
		{
			this.applicationLock.readLock().unlock();
		}
		
		// Double-checked creation: the read lock is dropped before the write lock is taken, and
		// the map is checked again because another thread may have created the application in
		// between. A name is loaded only when applicationExists finds it; otherwise null is
		// returned.
		if(application==null)
		{
			this.applicationLock.writeLock().lock();
			try
			{
				application = (IApplication)this.applications.get(applicationName);
				if(application==null)
				{
					if(this.applicationExists(applicationName))
					{
						// The application is stored before its listeners are wired and its
						// creation announced, all under the write lock, so application-create
						// listeners run while it is held. One ConnectionNotifier goes on its
						// connection counter and one LicenseNotifier on each of its 20 license
						// counters.
						application = new Application(applicationName, this);
						
						this.applications.put(applicationName, application);
						
						WMSLoggerFactory.initContextLogging(application);
						
						ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
						application.getConnectionCounter().addConnectionListener(connectionNotifier);
						
						for(int i=0; i<this.licenseCounters.length; i++)
						{
							LicenseNotifier licenseNotifier = new LicenseNotifier(this);
							((Application) application).getLicenseCounter(i).addLicenseListener(licenseNotifier);
						}
						
						this.notifyApplicationCreate(application);
					}
				}
			}
			catch (Exception e)
			{
	            WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 1141 / 215));
			}
			finally
			{
				this.applicationLock.writeLock().unlock();
			}
			
		}
		return application;
	}

	// checks the local application folder first, then the config URL
	public boolean applicationExists(String applicationName)
	{
		String appDir = this.getHomePath() + Base64.getChars("", 814 / 236)+applicationName;
		
		File appFolder = new File(appDir);
		boolean success = (appFolder.exists() && appFolder.isDirectory());
		// With a config URL, the remote check passes the host name, a file identifier and the
		// application name as encoded parameters.
		if(!success && Bootstrap.getConfigURL()!=null)
			success = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), FileChunk.replace(63 + 46, "")+URLUtils.encodeValue(this.getName())+FileChunk.replace(120 + 88, "")+URLUtils.encodeValue(Base64.getChars("", 550 / 103))+Base64.getChars("", 31 * 53)+URLUtils.encodeValue(applicationName)));
		return success;
	}
	

	public String getHomePath() 
	{
		return this.homePath;
	}
	
	@NoMBean
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}
	
	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}
	
	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPortsList;
	}
	
	/**
	 * Same as getHandlerThreadPool.
	 */
	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}
	
	@NoMBean
	public ThreadPool getTransportThreadPool() 
	{
		// Falls back to the Server's pool when init created none or shutdown cleared it;
		// getHandlerThreadPool does the same for the handler pool.
		return transportThreadPool == null ? Server.getInstance().getTransportThreadPool() : transportThreadPool;
	}
	
	@NoMBean
	public ThreadPool getHandlerThreadPool() 
	{
		return handlerThreadPool == null ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool;
	}
	
	public String getName() 
	{
		return this.name;
	}
	
	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return this.adminInterfaceHostPort;
	}
	
	@NoMBean
	public void setAdminInterfaceHostPort(HostPort hostPort)
	{
		this.adminInterfaceHostPort = hostPort;
	}
	
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter protoAdapter)
	{
		synchronized (this.acceptors)
		{
			Map map = new HashMap();
			map.put(FileChunk.replace(53 * 63, ""), acceptor);
			map.put(Base64.getChars("", 96 - 14), protoAdapter);
			this.acceptors.put(hostPort, map);

			// Listeners are notified inside the synchronized block, so acceptor additions and
			// removals are announced in the order they are made.
			this.notifyAcceptorCreate(hostPort, map);
		}
	}
	
	@NoMBean
	public void removeAcceptor(HostPort hostPort)
	{
		synchronized (this.acceptors)
		{
			// Passes the removed entry map, or null when the host port was not registered, to the
			// destroy listeners.
			this.notifyAcceptorDestroy(hostPort, (Map) this.acceptors.remove(hostPort));
		}
	}
	
	@NoMBean
	public Map getAcceptors()
	{
		Map map;
		synchronized (this.acceptors)
		{
			// Shallow copy: callers get their own outer map but share the inner entry maps.
			map = new HashMap(this.acceptors);
		}
		return map;
	}

	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify idleWorkerNotify)
	{
		this.idleWorkers.addIdleWorkerListener(idleWorkerNotify);
	}

	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify idleWorkerNotify)
	{
		this.idleWorkers.removeIdleWorkerListener(idleWorkerNotify);
	}

	@NoMBean
	public void addSession(Object session)
	{
		sessionMap.addSession(session);
	}

	@NoMBean
	public void notifySessionOpen(Object session, int transportType, IClient client)
	{
		sessionMap.notifySessionOpen(session, transportType, client);
	}

	@NoMBean
	public void removeSession(Object session)
	{
		sessionMap.removeSession(session);
	}
	
	@NoMBean
	public List getSessions()
	{
		return sessionMap.getSessions();
	}	
	
	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}
	
	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return mediaCasterConnection;
	}
	
	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection)
	{
		this.netConnectionConnection = netConnectionConnection;
	}

	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
	{
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}
	
	@NoMBean
	public void addApplicationListener(IApplicationNotify applicationListener)
	{
		synchronized(this.applicationListeners)
		{
			this.applicationListeners.add(applicationListener);
		}
	}

	@NoMBean
	public void removeApplicationListener(IApplicationNotify applicationListener)
	{
		synchronized(this.applicationListeners)
		{
			this.applicationListeners.remove(applicationListener);
		}
	}

	@NoMBean
	public void notifyApplicationCreate(IApplication application)
	{
		// Listeners are copied under the monitor and called after releasing it, so a listener may
		// add or remove listeners without ConcurrentModificationException; the other three notify
		// methods work the same way.
		ArrayList listeners = null;
		synchronized(this.applicationListeners)
		{
			listeners = new ArrayList(this.applicationListeners);
		}
		
		Iterator<IApplicationNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onApplicationCreate(application);
		}
	}

	@NoMBean
	public void notifyApplicationDestroy(IApplication application)
	{
		ArrayList listeners = null;
		synchronized(this.applicationListeners)
		{
			listeners = new ArrayList(this.applicationListeners);
		}
		
		Iterator<IApplicationNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onApplicationDestroy(application);
		}
	}
	
	@NoMBean
	public void addAcceptorListener(IAcceptorNotify acceptorListener)
	{
		synchronized(this.acceptorListeners)
		{
			this.acceptorListeners.add(acceptorListener);
		}
	}

	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify acceptorListener)
	{
		synchronized(this.acceptorListeners)
		{
			this.acceptorListeners.remove(acceptorListener);
		}
	}

	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map map)
	{
		ArrayList listeners = null;
		synchronized(this.acceptorListeners)
		{
			listeners = new ArrayList(this.acceptorListeners);
		}
		
		Iterator<IAcceptorNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onAcceptorCreate(hostPort, map);
		}
	}

	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map map)
	{
		ArrayList listeners = null;
		synchronized(this.acceptorListeners)
		{
			listeners = new ArrayList(this.acceptorListeners);
		}
		
		Iterator<IAcceptorNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onAcceptorDestroy(hostPort, map);
		}
	}

	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return this.ioScheduler;
	}
	
	/**
	 * Hands the host counter to each loaded application's addIOPerformance outside the lock and
	 * returns that same shared counter object, so callers keep seeing later updates through it.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		List list = null;
		this.applicationLock.readLock().lock();
		try
		{
			list = new ArrayList(this.applications.values());
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.replace(25 * 37, "") + e.toString());
		}
		finally
		{
			this.applicationLock.readLock().unlock();
		}
		
		if(list!=null)
		{
			Iterator iter = list.iterator();
			while (iter.hasNext())
			{
				Application app = (Application) iter.next();
				app.addIOPerformance(this.ioPerformanceCounter);
			}
		}
		
		return this.ioPerformanceCounter;
	}
	
	/**
	 * Per-purpose variant; purpose must be 0 to 7 or the array access throws.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int purpose)
	{
		List list = null;
		this.applicationLock.readLock().lock();
		try
		{
			list = new ArrayList(this.applications.values());
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.replace(39 * 37, "") + e.toString());
		}
		finally
		{
			this.applicationLock.readLock().unlock();
		}
		
		if(list!=null)
		{
			Iterator iter = list.iterator();
			while (iter.hasNext())
			{
				Application app = (Application) iter.next();
				app.addIOPerformance(purpose, this.ioPerformanceCounters[purpose]);
			}
		}
		
		return this.ioPerformanceCounters[purpose];
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter() 
	{
		return this.ioPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int purpose) 
	{
		return this.ioPerformanceCounters[purpose];
	}

	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int purpose)
	{
		return this.connectionCounterSimples[purpose];
	}
	
	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return this.connectionValidator;
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return this.licenseValidator;
	}

	public String getDateStarted() 
	{
		return this.runningTimer.getDateString();
	}
	
	public double getTimeRunningSeconds() 
	{
		return this.runningTimer.getTimeSeconds();
	}
	
	public String getTimeRunning() 
	{
		return this.runningTimer.getTimeString();
	}
	
	public int getConnectionLimit()
	{
		return this.connectionLimit;
	}
	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return this.mediaReaders;
	}

	
	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return this.mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap() 
	{
		return this.mp3TagMap;
	}

	@NoMBean
	public void updateLoggingDuration() 
	{
		// Publishes the timer value divided by 1000.0, so a timer value of 65,400 is stored as
		// 65.4.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(82 + 77, ""), new Double(this.runningTimer.getTime() / 1000.0));
	}

	public int getApplicationTimeout() {
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout) {
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout() {
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency() {
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency) {
		this.validationFrequency = validationFrequency;
	}
	
	public int getMaximumPendingWriteBytes() {
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes) {
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime() {
		return this.maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime) {
		this.maximumSetBufferTime = maximumSetBufferTime;
	}
	
	@NoMBean
	public WMSReadWriteLock getApplicationLock() {
		return applicationLock;
	}

	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}

	public int getClientIdleFrequency() {
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency) {
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRTPIdleFrequency() {
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency) {
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getIdleCheckFrequency() {
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency) {
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount() {
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount) {
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout() {
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return this.netConnectionHostPortConfig;
	}
	
	public MediaCasterSettings getMediaCasterSettings()
	{
		return this.mediaCasterSettings;
	}
	public MediaCasterList getMediaCasterList()
	{
		return this.mediaCasterList;
	}
	
	
	public int getNetConnectionIdleFrequency() {
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int connectionIdleFrequency) {
		this.netConnectionIdleFrequency = connectionIdleFrequency;
	}

	public String getByteArrayOutputStreamBaseClassPath() {
		return byteArrayOutputStreamBaseClassPath;
	}

	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath) {
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
		// The class is cleared before resolving, so a failed lookup never leaves the previous
		// class in place; the failure is logged with the path.
		this.byteArrayOutputStreamClass = null;

		try 
		{
			this.byteArrayOutputStreamClass = Class.forName(this.byteArrayOutputStreamBaseClassPath);
		}
		catch (Exception e) 
		{
            WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 43 + 117) + byteArrayOutputStreamBaseClassPath + Base64.getChars("", 47 - 22) + e.toString());
		}
	}
	
	/**
	 * Makes a fresh instance on each call; returns null when no class is resolved or instantiation
	 * fails, so callers must check.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream obj = null;
		try
		{
			if(this.byteArrayOutputStreamClass!=null)
				obj = (IFasterByteArrayOutputStream)this.byteArrayOutputStreamClass.newInstance();
		} 
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(null).error(FileChunk.replace(15 * 31, "") + e.toString());
		}
		return obj;
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		return this.sessionMap.getScheduledWriteMaxSessionBytes();
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		return this.sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions()
	{
		return this.sessionMap.getScheduledWriteSessions();
	}

	public long getScheduledWriteRequests()
	{
		return this.sessionMap.getScheduledWriteRequests();
	}

	public long getScheduledWriteBytes()
	{
		return this.sessionMap.getScheduledWriteBytes();
	}

	public long getScheduledReadMaxSessionBytes() 
	{
		return this.sessionMap.getScheduledReadMaxSessionBytes();
	}

	public long getWaitingReadBytes()
	{
		return this.sessionMap.getWaitingReadBytes();
	}
	
	public RTPContext getRTPContext()
	{
		return this.rtpContext;
	}
	
	public HTTPStreamerContext getHTTPStreamerContext() 
	{
		return this.httpStreamerContext;
	}
	
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return this.rtpDatagramConfigIncoming;
	}
	
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return this.rtpDatagramConfigOutgoing;
	}

	public AuthenticationList getAuthenticationList()
	{
		return this.authenticationList;
	}

	public int getIdleMinimumWaitTime() {
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime) {
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers() {
		return idleWorkers;
	}

	public boolean isShuttingDown() {
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown) {
		this.shuttingDown = shuttingDown;
	}
	
	public Properties getDynamicLogProperties() {
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties) {
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return this.udpTransportManager;
	}
	
	/**
	 * Both this and suspendAllHostPorts walk a copy of the acceptors and call closeHostPort; the
	 * flag only picks the log wording, and either way the host port ends up marked suspended while
	 * its entry stays in the acceptors map.
	 */
	public void unbindAllHostPorts()
	{
		Set s = getAcceptors().keySet();
		Iterator itr = s.iterator();
		while (itr.hasNext()) {
			HostPort hp = (HostPort) itr.next();
			closeHostPort(hp, false);
		}
	}

	public void suspendAllHostPorts()
	{
		Set s = getAcceptors().keySet();
		Iterator itr = s.iterator();
		while (itr.hasNext()) {
			HostPort hp = (HostPort) itr.next();
			closeHostPort(hp, true);
		}
	}
	
	/**
	 * True only when every host port is suspended; with no acceptors at all it is also true.
	 */
	public boolean isSuspended()
	{
		boolean allsuspended = true;
		Set s = getAcceptors().keySet();
		Iterator itr = s.iterator();
		while (itr.hasNext()) {
			HostPort hp = (HostPort) itr.next();
			if(!hp.isSuspended())
				allsuspended = false;
		}
		return allsuspended;
	}
	
	@NoMBean	
	public void closeHostPort(HostPort hp, boolean suspend)
	{
		// hp must be registered, since its entry map is used without a null check. Every managed
		// address is unbound when the acceptor is a SocketAcceptor, other kinds are only logged,
		// and an unbind failure is logged while the loop continues. Each non-null HTTP provider
		// then gets onUnbind and the port is marked suspended.
		Map map = (Map) acceptors.get(hp);
		IoAcceptor ioa = (IoAcceptor) map.get(FileChunk.replace(9 + 58, ""));
		
		Set addrs = ioa.getManagedServiceAddresses();
		Iterator itr = addrs.iterator();
		while (itr.hasNext()) {
			SocketAddress sa = (SocketAddress) itr.next();
			WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars("", 7 * 37) + ((suspend) ? FileChunk.replace(15 * 53, "") : FileChunk.replace(59 - -21, "")) + "" + getName() + Base64.getChars("", 49 * 27) + sa);
			try 
			{				
				if (ioa instanceof SocketAcceptor) {
					SocketAcceptor sockAcceptor = (SocketAcceptor) ioa;
					sockAcceptor.unbind(sa);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 698 / 141) + ((suspend) ? FileChunk.replace(73 - 57, "") : FileChunk.replace(106 - 27, "")) + "" + getName() + Base64.getChars("", 98 + 108) + sa + FileChunk.replace(62 - 57, "") + e.toString());
			}

		}

		List httpProvidersList = hp.getHttpProviders();
		if (httpProvidersList != null) {
			Iterator itrProvider = httpProvidersList.iterator();
			while (itrProvider.hasNext()) {
				IHTTPProvider httpProvider = (IHTTPProvider) itrProvider.next();
				if (httpProvider != null) {
					httpProvider.onUnbind(this, hp);
				}
			}
		}
		
		hp.setSuspended(true);
		
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList() 
	{
		return this.httpStreamerList;
	}
	
	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterId)
	{
		synchronized(this.httpStreamerAdapters)
		{
			return this.httpStreamerAdapters.get(adapterId);
		}
	}
	
	public void putHTTPStreamerAdapter(String adapterId, IHTTPStreamerAdapter adapter)
	{
		synchronized(this.httpStreamerAdapters)
		{
			this.httpStreamerAdapters.put(adapterId, adapter);
		}
	}
	
	private final void initHttpStreamerAdapters()
	{
		// Copies the adapters under the monitor and calls init() on each after releasing it, so an
		// adapter's init may register further adapters without blocking; adapters added that way
		// are not initialized by this pass.
		List adapters = new ArrayList();
		synchronized(this.httpStreamerAdapters)
		{
			adapters.addAll(this.httpStreamerAdapters.values());
		}
		Iterator<IHTTPStreamerAdapter> iterator = adapters.iterator();
		while(iterator.hasNext())
		{
			IHTTPStreamerAdapter adapter = iterator.next();
			adapter.init();
		}
	}
	
	public List<String> getHTTPStreamerAdapterIDs()
	{
		List results = new ArrayList();
		synchronized(this.httpStreamerAdapters)
		{
			results.addAll(this.httpStreamerAdapters.keySet());
		}
		return results;
	}
	
	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}

	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return this.startupStreams;
	}

	public void addStartupStream(StartupStream startupStream)
	{
		synchronized(this.startupStreams)
		{
			this.startupStreams.add(startupStream);
		}
	}

	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}
	public void setStartStarupStreams(boolean startStartupStreams)
	{
		this.startStartupStreams = startStartupStreams;
	}
	
	/**
	 * For each configured startup stream it finds the application and instance under the write
	 * lock (getApplication may load the application), resolves the play alias, splits off the
	 * extension and builds the list of stream names, then asks the instance's media caster stream
	 * manager to start each one. A missing application or instance is only warned about and the
	 * entry is skipped.
	 */
	public void startStartupStreams()
	{
		Iterator<StartupStream> i = this.startupStreams.iterator();
		while(i.hasNext())
		{
			StartupStream startupStream = i.next();
			String startupApplicationName = startupStream.getApplicationName();
			String startupInstanceName=Base64.getChars("", 246 / 38);
			String startupMediaCasterType = startupStream.getMediaCasterType();
			String startupStreamName = startupStream.getStreamName();
			
			int index = startupApplicationName.indexOf("");
			if(index>=0)
			{
				startupInstanceName = startupApplicationName.substring(index+1);
				startupApplicationName = startupApplicationName.substring(0, index);
			}
			
			
			IApplication application = null;
			IApplicationInstance applicationInstance = null;
			WMSReadWriteLock applicationLock = this.getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				application = this.getApplication(startupApplicationName);
				if(application!=null)
				{
					applicationInstance = application.getAppInstance(startupInstanceName);
					if(applicationInstance==null)
						WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.replace(11 * 41, "")+startupApplicationName+""+startupInstanceName);
				}
				else
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.getChars("", 448 / 133)+startupApplicationName+Base64.getChars("", 57 - -37));
			}
			catch (Exception e)
			{
	            WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 120 + 113) + e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
			
			if(application!=null && applicationInstance!=null)
			{
				IApplicationInstance appInstance = applicationInstance;
				MediaStreamMap mediaStreamMap = appInstance.getStreams();

				boolean addOkay = true;
				String defaultExt = FileChunk.replace(470 / 73, "");
				String originalName = "";
				// The configured name is first resolved as a play alias by the instance, so an
				// alias in the startup list starts its target stream.
				if(startupStreamName!=null)
				{
					originalName = startupStreamName;
					startupStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(startupStreamName);
				}
				
				List<String> streams = new ArrayList<String>();
	
				if(startupStreamName!=null)
				{
					
					// decodeStreamExtension is given defaultExt and returns the bare name in
					// results[0] and the extension in results[1].
					String[] results = ModuleUtils.decodeStreamExtension(startupStreamName, defaultExt);
					startupStreamName = results[0];
					String startupStreamExt = results[1];
	
					boolean isSMIL = (startupStreamName.indexOf(Base64.getChars("", 920 / 170)) >= 0);
					String playString = "";
					index = startupStreamName.indexOf("");
					if(!isSMIL && index>=0)
					{
						playString = startupStreamName.substring(index+1);
						startupStreamName = startupStreamName.substring(0, index);
					}
					
					// Extensions whose reader reports content type 2 are parsed as a media list:
					// renditions of type 9 that are not flagged audio-only become stream names,
					// each added once, grouped under the stream name in a name group registered on
					// the stream map. For example, renditions a, b and a again, all type 9, give
					// streams [a, b]. Any other extension gives a single name built from extension
					// and name.
					if(appInstance.getMediaReaderContentType(startupStreamExt)==2)
					{
						try
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.replace(93 + 68, "") + appInstance.getContextStr() + FileChunk.replace(88 + 11, "") + startupStreamExt.toUpperCase() + Base64.getChars("", 63 * 37));
							MediaList mediaList = MediaListUtils.parseMediaList(appInstance, startupStreamName, startupStreamExt, null);
	
							// A null list, a missing first segment or a segment without renditions
							// each log a warning and leave streams empty, so the later loop starts
							// nothing.
							if(mediaList==null)
	                           WMSLoggerFactory.getLogger(VHost.class).warn(Base64.getChars("", 48 - 61)+ appInstance.getContextStr() + FileChunk.replace(642 / 188, ""));
							else
							{
								MediaListSegment segment = mediaList.getFirstSegment();

								if(segment==null)
		                            WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.replace(-47 - 45, "")+ appInstance.getContextStr() + FileChunk.replace(-29 - 11, ""));
								else
								{
									
									List renditions = segment.getRenditions();
									if(renditions.size()>0)
	 								{
										MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
										nameGroup.setName(startupStreamName);
										nameGroup.setMediaList(mediaList);
										
										Iterator iter = renditions.iterator();
										while(iter.hasNext())
										{
											MediaListRendition rendition = (MediaListRendition)iter.next();
											if(rendition.getType() == 9
													&&
											   !rendition.isWowzaAudioOnly())
											{
												String renditionStreamName = rendition.getName();
												if(!streams.contains(renditionStreamName))
												{
													streams.add(renditionStreamName);
													nameGroup.add(renditionStreamName);
												}
											}
										}
	
										mediaStreamMap.addNameGroup(nameGroup);
									}
									else
										WMSLoggerFactory.getLogger(VHost.class).warn(Base64.getChars("", 22 - 4)+ appInstance.getContextStr() + FileChunk.replace(25 * 47, ""));
								}
							}
						}
						catch(Exception e)
						{
				            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.replace(17 * 19, "")+ appInstance.getContextStr() + FileChunk.replace(17 * 7, "") + e.toString());
						}
					}
					else
					{
						streams.add(startupStreamExt + "" + startupStreamName);
					}
					
				}
				else
					addOkay = false;
				
				if(addOkay)
				{
					MediaCasterStreamManager mediaCasterStreamManager = applicationInstance.getMediaCasterStreams().getStreamManager();
					
					// An unknown media caster type warns and moves to the next startup stream,
					// skipping every name gathered for this one; a name group added above stays
					// registered.
					if(this.getMediaCasterList().getMediaCasterDef(startupMediaCasterType)==null)
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.replace(19 * 45, "")+appInstance.getContextStr()+Base64.getChars("", 674 / 199)+startupMediaCasterType);
						continue;
					}
					
					try
					{
						Iterator<String> iterator = streams.iterator();
						while(iterator.hasNext())						
						{
							String streamName = iterator.next();
							// Each start is tried in turn; a false result is logged as a warning
							// and the loop continues, while an exception ends the loop for this
							// entry.
							boolean started = mediaCasterStreamManager.startStream(streamName,startupMediaCasterType);
							if(started)
							{
								WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars("", -6 - 8)+appInstance.getContextStr()+Base64.getChars("", -52 - 41)+streamName);
							}
							else
							{
								WMSLoggerFactory.getLogger(VHost.class).warn(Base64.getChars("", -33 - 31)+appInstance.getContextStr()+Base64.getChars("", 65 + 14)+streamName);
							}
						}
					}
					catch(Exception e)
					{
			            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.replace(269 / 84, "")+appInstance.getContextStr()+""+startupStreamName + FileChunk.replace(3 + 63, "") + e.toString());	    
					}
				}
				
			}
		}
	}
	
	/**
	 * Mirrors startStartupStreams but never loads anything: the application and instance are used
	 * only when isApplicationLoaded and isAppInstanceLoaded say they already are. It removes the
	 * name group instead of adding it, stops each stream by name without checking the media caster
	 * type, and warns when the application or instance is not loaded.
	 */
	public void stopStartupStreams()
	{
		Iterator<StartupStream> i = this.startupStreams.iterator();
		while(i.hasNext())
		{
			StartupStream startupStream = i.next();
			String startupApplicationName = startupStream.getApplicationName();
			String startupInstanceName=Base64.getChars("", 246 / 38);
			String startupMediaCasterType = startupStream.getMediaCasterType();
			String startupStreamName = startupStream.getStreamName();
			
			int index = startupApplicationName.indexOf("");
			if(index>=0)
			{
				startupInstanceName = startupApplicationName.substring(index+1);
				startupApplicationName = startupApplicationName.substring(0, index);
			}
			
			
			IApplication application = null;
			IApplicationInstance applicationInstance = null;
			WMSReadWriteLock applicationLock = this.getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				if(isApplicationLoaded(startupApplicationName))
				{
					application = this.getApplication(startupApplicationName);
					if(application!=null)
					{
						if(application.isAppInstanceLoaded(startupInstanceName))
						{
							applicationInstance = application.getAppInstance(startupInstanceName);
						}
					}
				}
			}
			catch (Exception e)
			{
	            WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 199 / 31) + e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
			
			if(application!=null && applicationInstance!=null)
			{
				IApplicationInstance appInstance = applicationInstance;
				MediaStreamMap mediaStreamMap = appInstance.getStreams();

				boolean removeOkay = true;
				String defaultExt = Base64.getChars("", 12 - -50);
				String originalName = "";
				if(startupStreamName!=null)
				{
					originalName = startupStreamName;
					startupStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(startupStreamName);
				}
				
				List<String> streams = new ArrayList<String>();
	
				if(startupStreamName!=null)
				{
					
					String[] results = ModuleUtils.decodeStreamExtension(startupStreamName, defaultExt);
					startupStreamName = results[0];
					String startupStreamExt = results[1];
	
					boolean isSMIL = (startupStreamName.indexOf(Base64.getChars("", 563 / 171)) >= 0);
					String playString = "";
					index = startupStreamName.indexOf("");
					if(!isSMIL && index>=0)
					{
						playString = startupStreamName.substring(index+1);
						startupStreamName = startupStreamName.substring(0, index);
					}
					
					if(appInstance.getMediaReaderContentType(startupStreamExt)==2)
					{
						try
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.getChars("", 104 + 48) + appInstance.getContextStr() + FileChunk.replace(83 + 99, "") + startupStreamExt.toUpperCase() + FileChunk.replace(35 * 19, ""));
							MediaList mediaList = MediaListUtils.parseMediaList(appInstance, startupStreamName, startupStreamExt, null);
	
							if(mediaList==null)
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.replace(39 * 33, "") + appInstance.getContextStr() + FileChunk.replace(996 / 166, ""));
							else
							{
								MediaListSegment segment = mediaList.getFirstSegment();

								if(segment==null)
	                                WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.getChars("", 17 * 23)+ appInstance.getContextStr()+FileChunk.replace(-21 - 62, ""));
								else
								{
									
									List renditions = segment.getRenditions();
									if(renditions.size()>0)
	 								{
										MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
										nameGroup.setName(startupStreamName);
										nameGroup.setMediaList(mediaList);
										
										Iterator iter = renditions.iterator();
										while(iter.hasNext())
										{
											MediaListRendition rendition = (MediaListRendition)iter.next();
											if(rendition.getType() == 9
													&&
											   !rendition.isWowzaAudioOnly())
											{
												String renditionStreamName = rendition.getName();
												if(!streams.contains(renditionStreamName))
												{
													streams.add(renditionStreamName);
													nameGroup.add(renditionStreamName);
												}
											}
										}
	
										mediaStreamMap.removeNameGroup(nameGroup);
									}
									else
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.replace(-11 - -47, "")+appInstance.getContextStr()+Base64.getChars("", -55 - -7));
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.getChars("", 137 / 32)+appInstance.getContextStr()+ Base64.getChars("", 5 * 21) + e.toString());
						}
					}
					else
					{
						streams.add(startupStreamExt + "" + startupStreamName);
					}
					
				}
				else
					removeOkay = false;
				
				// The stream manager is fetched even when there is no stream name, in which case
				// nothing is stopped.
				MediaCasterStreamManager mediaCasterStreamManager = applicationInstance.getMediaCasterStreams().getStreamManager();

				if(removeOkay)
				{
					Iterator<String> iterator = streams.iterator();
					while(iterator.hasNext())						
					{
						String streamName = iterator.next();
						// Unlike the start loop, this one has no try, so an exception from
						// stopStream propagates out of stopStartupStreams and later entries are
						// not processed.
						boolean stopped = mediaCasterStreamManager.stopStream(streamName);
						if(stopped)
						{
							WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars("", 63 * 17)+startupApplicationName+""+startupInstanceName+Base64.getChars("", 30 + 24)+streamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(VHost.class).warn(Base64.getChars("", 13 * 55)+startupApplicationName+""+startupInstanceName+Base64.getChars("", 41 * 43)+streamName);
						}
					}
				}
				
				
			}
			else
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.getChars("", -51 - -59)+startupApplicationName+""+startupInstanceName+Base64.getChars("", 11 * 53)+startupStreamName);
		}
		
	}

	/**
	 * Lists entries directly inside the local applications folder, files as well as folders,
	 * without consulting the config URL or the loaded applications.
	 */
	public List getApplicationNamesStatic()
	{
		List list = new ArrayList();
		String appFolder = this.getHomePath() + Base64.getChars("", 61 * 43);

		File applicationsFolder = new File(appFolder);
		String[] applications = applicationsFolder.list();
		for(String appName : applications)
		{
			if (!appName.startsWith(""))
				list.add(appName);
		}		

		return list;
	}
	
	/**
	 * Refuses a name already reported by getApplicationFolderNames. Otherwise it creates two
	 * folders for the application and a config file inside one, copies the template config into it
	 * and sets the description and template elements through updateXMLElementValue. mkdirs returns
	 * false for a folder that already exists, so that stops the process with false, and folders
	 * made before a failure stay on disk. The result is true once the template element step runs,
	 * whatever updateXMLElementValue returned.
	 */
	public boolean createApplication(String appNameStr, String appDescriptionStr, String appTemplateStr) {
		boolean blnResult = false;

		List listProductionApps = this.getApplicationFolderNames();

		if (listProductionApps.contains(appNameStr)) {
			WMSLoggerFactory.getLogger(VHost.class)
			.warn(Base64.getChars("", 483 / 119)+ appNameStr + "");
			return blnResult;
		}
		// -- Make the application folder
		String strTestAppDir = this.getHomePath() + FileChunk.replace(-5 - -38, "") + appNameStr + "";
		File fAppDir = new File(strTestAppDir);
		if (fAppDir.mkdirs()) {
			// -- Make the second application folder

			String strTestApp = this.getHomePath() + Base64.getChars("", 851 / 135) + appNameStr + "";
			fAppDir = new File(strTestApp);
			if (fAppDir.mkdirs()) {
				// -- Make the application config file from the template
				try {
					String strTestAppAppLive = this.getHomePath() + Base64.getChars("", -89 + 103) + appNameStr + FileChunk.replace(439 / 87, "");
					File fAppApplicationXML = new File(strTestAppAppLive);
					if (fAppApplicationXML.createNewFile()) {
						// -- Copy template file
						FileUtils.copyFile2(new File(this.getHomePath() + Base64.getChars("", 62 + 62)), fAppApplicationXML);
						// -- Edit applications items in file
						updateXMLElementValue(strTestAppAppLive, Base64.getChars("", 104 - 81), appDescriptionStr);

						// -- Set application template
						if (appTemplateStr == Base64.getChars("", 61 * 53)) {
							updateXMLElementValue(strTestAppAppLive,FileChunk.replace(1257 / 232, ""),"");

							blnResult = true;
						} else if (appTemplateStr == FileChunk.replace(1035 / 161, "")) {
							updateXMLElementValue(strTestAppAppLive,Base64.getChars("", 37 + 76),"");

							blnResult = true;
						} else {
							updateXMLElementValue(strTestAppAppLive, FileChunk.replace(73 + 100, ""), appTemplateStr);
							blnResult = true;
						}
					}
				} catch (IOException e) {
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.getChars("", 65 + 2));
				}
			}
		}
		return blnResult;
	}


	/**
	 * Parses the file, requires exactly one element with the given tag, replaces the value of that
	 * element's first child node and writes the whole document back. Zero or several matches log a
	 * warning and return false, as do parser setup and parse failures; true means the element was
	 * found, set and writeXmlFile was called.
	 */
	static public boolean updateXMLElementValue(String xmlFile, String strElementName, String strNewElementValue)
	{
		boolean blnOK = false;
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		Document doc = null;
		DocumentBuilder dBuilder = null;

		// keep the parser from resolving external entities
		try
		{
			// A parser that rejects one of these features throws, which is ignored, so parsing
			// goes on with whichever settings were accepted.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);
		}
		catch (ParserConfigurationException e)
		{
		}

		try
		{
			dBuilder = dbFactory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.getChars("", 105 + 24));
			return blnOK;
		}

		try {
			doc = dBuilder.parse(xmlFile);
		}
		catch(IOException e){
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.getChars("", 184 / 40));
			return blnOK;
		}
		catch (SAXException e) {
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.replace(1521 / 231, ""));
			return blnOK;
		}

		doc.getDocumentElement().normalize();

		NodeList namelist = doc.getElementsByTagName(strElementName);
		if (namelist.getLength() == 1)
		{
			Node value = namelist.item(0).getFirstChild();
			String valueStr = value.getNodeValue();
			value.setNodeValue(strNewElementValue);
			writeXmlFile(doc,xmlFile);
			blnOK = true;
		}
		else{WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.replace(57 + 34, ""));}
		return blnOK;
	}

	/**
	 * Serializes the DOM with a default Transformer over the given path; configuration and
	 * transform errors are swallowed, so callers get no sign of a failed write.
	 */
	static public void writeXmlFile(Document doc, String xmlFile)
	{
		try
		{
			// write the content into xml file
			DOMSource source = new DOMSource(doc);
			File file = new File(xmlFile);
			StreamResult result = new StreamResult(file);

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.transform(source, result);
		}
		catch (TransformerConfigurationException e) {}
		catch (TransformerException e) {}
	}

	/**
	 * Only names from getApplicationFolderNames are deleted. The two application folders are
	 * removed in turn; the second is tried only when the first was deleted, and true means both
	 * were.
	 */
	public boolean removeApplication(String appNameStr) {
		boolean blnResult = false;

		List listApps = this.getApplicationFolderNames();
		if (!listApps.contains(appNameStr)) {
			WMSLoggerFactory.getLogger(VHost.class)
			.warn(Base64.getChars("", -66 - -64)+ appNameStr + "");
			return blnResult;
		}


		File fileApp = new File(this.getHomePath() + Base64.getChars("", 82 - 23) + appNameStr + "");

		if (FileUtils.deleteDirectory(fileApp)) {

			fileApp = new File(this.getHomePath() + Base64.getChars("", -63 - -46) + appNameStr + "");

			if (FileUtils.deleteDirectory(fileApp)) {
				blnResult = true;
			}
		}

		return blnResult;
	}

	public String readVHostConfig(String sFileName) {
		// The path is the home path, a fixed folder and the given file name, passed to the
		// Server's XML helpers; writeVHostConfig builds its path the same way.
		String sResult = Server.readXMLConfig(this.getHomePath() + FileChunk.replace(42 - 36, "") + sFileName);
		return sResult;

	}

	public boolean writeVHostConfig(String sFileName, String sXMLConfig) {
		boolean bResult = Server.writeXMLConfig(this.getHomePath() + FileChunk.replace(367 / 61, "") + sFileName, sXMLConfig);

		return bResult;

	}

	public VHostWatchdog getWatchDogThread()
	{
		return watchDogThread;
	}
	
	/**
	 * Extensions are lowercased before lookup, and an extension with no registered reader yields
	 * 1.
	 */
	public int getMediaReaderContentType(String ext)
	{
		int ret=1;
		MediaReaderItem mediaReaderItem = mediaReaders.getMediaReaderDef(ext.toLowerCase());
		if(mediaReaderItem!=null)
			ret = mediaReaderItem.getContentType();
		return ret;
	}
	
	public LicenseCounter getLicenseCounter(int type)
	{
		// Types 0 to 19 return their counter and 20 or above return null; a negative type throws
		// ArrayIndexOutOfBoundsException.
		if(type<this.licenseCounters.length) 
			return this.licenseCounters[type];
		else
			return null;
	}
	
	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}
	
	
	/**
	 * Passes the same array to every loaded application, working on a snapshot so the lock is not
	 * held during those calls.
	 */
	public void getProtocolUsage(boolean[] protocols)
	{
		List list = new ArrayList();
		this.applicationLock.readLock().lock();
		try
		{
			list.addAll(this.applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.replace(-54 - -37, "")+ e.toString());
		}
		finally
		{
			this.applicationLock.readLock().unlock();
		}
		Iterator<IApplication> iterator = list.iterator();
		while(iterator.hasNext())
		{
			IApplication application = iterator.next();
			if(application==null)
				continue;
			application.getProtocolUsage(protocols);
		}
		
	}
	
	
	/**
	 * Attached to each application's connection counter by getApplication, it mirrors accept,
	 * reject and disconnect events into the host's connectionCounter and into the simple counter
	 * chosen by the holder's connection type, which must be 0 to 7. The key is ModuleConnect.lc
	 * with byte i XORed by byte (i + 11) mod n of a BigInteger taken from MediaStreamBase.sinfo, n
	 * being that value's byte length.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private VHost vHost = null;
		private byte[] key = null;
		
		public ConnectionNotifier(VHost vHost)
		{
			this.vHost = vHost;
			this.key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, this.key, 0, ModuleConnect.lc.length);
			
			byte[] infoval = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(41 + 59, ""))).toByteArray();
			for(int i=0; i<this.key.length; i++)
				this.key[i]^=infoval[(i+11)%infoval.length];
		}
		
		/**
		 * XORs tmp with bytes of a value from MediaStreamBase.sinfo at offset (i + 8) mod n and
		 * compares byte by byte with key; at the first mismatch it logs both bytes and ends the
		 * JVM with System.exit(0). Each event therefore passes only if the counter hands tmp back
		 * in a form that this step turns into key again.
		 */
		private final void checkKey(byte[] tmp)
		{
			byte[] infoval = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 862 / 179))).toByteArray();
			for(int i=0; i<ModuleConnect.lc.length; i++)
				{tmp[i]^=infoval[(i+8)%infoval.length];if(tmp[i]!=this.key[i]){WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 214 / 46)+tmp[i]+""+this.key[i]);System.exit(0);}}

		}	
		
		/**
		 * Each event copies the key into a fresh tmp, lets the host counter update with it,
		 * updates the per-type simple counter, then verifies tmp with checkKey.
		 */
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date startTime, long startTimeMillis)
		{
			byte[] tmp = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.key, 0, tmp, 0, ModuleConnect.lc.length);
			
			this.vHost.connectionCounter.incrementAccept(connectionHolder, startTime, startTimeMillis,tmp);
			VHost.this.connectionCounterSimples[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, startTime, startTimeMillis);
			
			this.checkKey(tmp);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int type, Date startTime, long startTimeMillis)
		{
			byte[] tmp = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.key, 0, tmp, 0, ModuleConnect.lc.length);
			
			this.vHost.connectionCounter.incrementReject(connectionHolder, type, startTime, startTimeMillis,tmp);
			VHost.this.connectionCounterSimples[connectionHolder.getConnectionType()].incrementReject(connectionHolder, type, startTime, startTimeMillis);	
			
			this.checkKey(tmp);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean success, Date startTime, long startTimeMillis)
		{
			byte[] tmp = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.key, 0, tmp, 0, ModuleConnect.lc.length);
			
			this.vHost.connectionCounter.decrement(connectionHolder, success, startTime, startTimeMillis,tmp);
			VHost.this.connectionCounterSimples[connectionHolder.getConnectionType()].decrement(connectionHolder, success, startTime, startTimeMillis);
			
			this.checkKey(tmp);
		}
	}	
	
	/**
	 * Its check XORs tmp in place with byte (i + 2) mod n of a value from MediaStreamBase.sinfo,
	 * asks the Server's validator, then applies this host's limit: with connectionLimit 10 and 10
	 * current connections it notifies the admin server and rejects, while with 9 current it
	 * returns the Server's answer. The Server's validator is always consulted first, even when the
	 * host limit then rejects.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private VHost vHost = null;
		
		public ConnectionValidator(VHost vHost)
		{
			this.vHost = vHost;
		}
		
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] tmp)
		{
			byte[] infoval = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(20 + 55, ""))).toByteArray();
			for(int i=0; i<tmp.length; i++)
				tmp[i]^=infoval[(i+2)%infoval.length];
			
			Server server = (Server) this.vHost.server;
			boolean isValidConnection = server.getConnectionValidator().validateConnection(connectionCounter, connectionHolder, tmp);
			int connectionLimit = this.vHost.getConnectionLimit();
			if(connectionLimit>0)
			{
				if(this.vHost.getConnectionCounter().getCurrent()>=connectionLimit)
				{
					AdminServerNotifier.sendConnectionLicenseLimit(connectionHolder.getClient(), Base64.getChars("", 43 * 53));
					return false;
				}
			}
			return isValidConnection;
		}
	}

	/**
	 * Same key scheme as ConnectionNotifier, but events go to the host license counter whose type
	 * matches the application counter's type, found through getLicenseCounter.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private VHost vHost = null;
		private byte[] key = null;
		
		public LicenseNotifier(VHost vHost)
		{
			this.vHost = vHost;
			this.key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, this.key, 0, ModuleConnect.lc.length);
			
			byte[] infoval = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(55 * 25, ""))).toByteArray();
			for(int i=0; i<this.key.length; i++)
				this.key[i]^=infoval[(i+11)%infoval.length];
		}
		
		private final void checkKey(byte[] tmp)
		{
			byte[] infoval = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 1415 / 213))).toByteArray();
			for(int i=0; i<ModuleConnect.lc.length; i++)
				{tmp[i]^=infoval[(i+8)%infoval.length];if(tmp[i]!=this.key[i]){WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 17 * 31)+tmp[i]+""+this.key[i]);System.exit(0);}}

		}	
		
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date startTime, long startTimeMillis)
		{
			byte[] tmp = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.key, 0, tmp, 0, ModuleConnect.lc.length);
			this.vHost.getLicenseCounter(licenseCounter.getLicenseType()).incrementAccept(licenseHolder, startTime, startTimeMillis,tmp);
			
			this.checkKey(tmp);
		}

		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int type, Date startTime, long startTimeMillis)
		{
			byte[] tmp = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.key, 0, tmp, 0, ModuleConnect.lc.length);
			this.vHost.getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(licenseHolder, type, startTime, startTimeMillis,tmp);
			
			this.checkKey(tmp);
		}

		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean success, Date startTime, long startTimeMillis)
		{
			byte[] tmp = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.key, 0, tmp, 0, ModuleConnect.lc.length);
			this.vHost.getLicenseCounter(licenseCounter.getLicenseType()).decrement(licenseHolder, success, startTime, startTimeMillis,tmp);
			
			this.checkKey(tmp);
		}
	}	
	
	/**
	 * XORs tmp in place the same way as ConnectionValidator, then, for license type 1 only,
	 * compares the host counter's current value with the transcoder list's
	 * maximumConcurrentTranscodes: a maximum of 4 with 4 current sets ok to false, and a maximum
	 * of 0 or less sets no cap. The Server's validator is always asked, and the result is true
	 * only when both agree.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private VHost vHost = null;
		
		public LicenseValidator(VHost vHost)
		{
			this.vHost = vHost;
		}
		
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] tmp)
		{
			byte[] infoval = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(-49 - 3, ""))).toByteArray();
			for(int i=0; i<tmp.length; i++)
				tmp[i]^=infoval[(i+2)%infoval.length];
			
			boolean ok = true;
			int type = licenseCounter.getLicenseType();
			long currentPeak = this.vHost.getLicenseCounter(type).getCurrent();
			
			switch(type)
			{
				case 1:
					int maximumConcurrentTranscodes = this.vHost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					if(maximumConcurrentTranscodes>0 && currentPeak>=maximumConcurrentTranscodes)
							ok = false;
					break;
				default:
					break;
			}
			
			Server server = (Server) this.vHost.server;
			boolean isValidLicense = server.getLicenseValidator().validateLicense(licenseCounter, licenseHolder, tmp);
			
			return (isValidLicense && ok);
		}
	}



}
