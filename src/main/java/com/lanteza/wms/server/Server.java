package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.SimpleByteBufferAllocator;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

/**
 * Process-wide singleton that owns the global thread pools, counters and per-vhost acceptors, and
 * runs startup and shutdown of every vhost.
 */
public class Server implements IServer
{
	private static final String LICENSEKEY = "";

	public static ILogNotify logNotifier = null;
	private static Server instance = null;

	private WMSProperties properties = new WMSProperties();
	private VHostList vhostList = new VHostList();
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private HostPort commandInterfaceHostPort = null;
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private String[] userAgents = null;
	private int coreHandlerPoolSize = 100;
	private int coreTransportPoolSize = 100;
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();
	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContexts = new HashSet<String>();
	private ElapsedTimer runningTimer = new ElapsedTimer();
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = UUID.randomUUID().toString();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple[] connectionCounterSimples = new ConnectionCounterSimple[8];
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[20];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private ServerLicenseValidator licenseValidator = new ServerLicenseValidator();
	private Map<String, Map<HostPort, IoAcceptor>> acceptors = new HashMap<String, Map<HostPort, IoAcceptor>>();
	private boolean stopped = false;
	private ServerWatchdog watchdog = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	private AdminAgent adminAgent = null;
	private SubCL subCL = null;

	/**
	 * Private, so getInstance is the only way to get a Server. The counter arrays are filled here,
	 * so every index within their lengths is non-null before any vhost reports into them. Each
	 * licence counter is given its own index.
	 */
	private Server()
	{
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounterSimples[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseTrackers[i] = new LicenseSessionTracker();
		}
		clientIdGenerator.init(properties);
	}

	/**
	 * Synchronized lazy creation, so concurrent first callers all receive the same instance.
	 */
	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	// licence data is only readable with a licence key; none is held, so nothing decodes
	public static String fS(byte[] data, String key)
	{
		return null;
	}

	// no licence key is held to verify a serial number against, so none is accepted
	public static boolean decodeSS(String serialNumber)
	{
		return false;
	}

	private static byte[] licenseKey()
	{
		return ((BigInteger)MediaStreamBase.sinfo.get(LICENSEKEY)).toByteArray();
	}

	/**
	 * XORs data in place with key, starting at key position offset and wrapping around. With a
	 * 4-byte key and offset 11, data[0] uses key[3] and data[1] uses key[0]. Running it twice with
	 * the same key and offset restores data. key must not be empty, because the index is taken
	 * modulo its length.
	 */
	private static void xorKey(byte[] data, byte[] key, int offset)
	{
		for (int i = 0; i < data.length; i++)
			data[i] ^= key[(i + offset) % key.length];
	}

	/**
	 * Returns the whole file decoded as UTF-8. If it cannot be read, logs and returns null.
	 */
	public static String readXMLConfig(String path)
	{
		try
		{
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("readXMLConfig: " + path + ": " + e.toString());
		}
		return null;
	}

	/**
	 * Replaces the file's contents with the UTF-8 bytes. Returns false, after logging, on any
	 * failure.
	 */
	public static boolean writeXMLConfig(String path, String xmlConfig)
	{
		try
		{
			Files.write(new File(path).toPath(), xmlConfig.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("writeXMLConfig: " + path + ": " + e.toString());
		}
		return false;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	public void addServerListener(IServerNotify listener)
	{
		synchronized (serverListeners)
		{
			serverListeners.add(listener);
		}
	}

	/**
	 * The copy is taken under the lock so listeners run without holding it. A listener added
	 * during a notification is only seen on the next pass.
	 */
	private List<IServerNotify> getServerListeners()
	{
		synchronized (serverListeners)
		{
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public void setCommandInterfaceHostPort(HostPort hostPort)
	{
		this.commandInterfaceHostPort = hostPort;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	/**
	 * Marks the context as loaded in the same call. The first call for a context returns false and
	 * every later call returns true.
	 */
	public synchronized boolean isDynamicLogContextLoaded(String context)
	{
		return !dynamicLogContexts.add(context);
	}

	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(82 + 77, ""), new Double(runningTimer.getTime() / 1000.0));
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * type must be 0..7; there is no range check.
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int type)
	{
		return ioPerformanceCounters[type];
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return connectionCounterSimples[type];
	}

	/**
	 * Only this getter returns null for a type at or past the array length; a negative type still
	 * throws.
	 */
	public LicenseCounter getLicenseCounter(int type)
	{
		return type < licenseCounters.length ? licenseCounters[type] : null;
	}

	/**
	 * type must be 0..19.
	 */
	public LicenseSessionTracker getLicenseTracker(int type)
	{
		return licenseTrackers[type];
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return licenseValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public void registerLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] license)
	{
		xorKey(license, licenseKey(), 13);
	}

	/**
	 * Called for each new vhost. One notifier forwards the vhost's connection events and every
	 * licence type's events into the server-wide counters. A failure here is logged and the vhost
	 * keeps its server link.
	 */
	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);
		try
		{
			CounterNotifier notifier = new CounterNotifier();
			vhost.getConnectionCounter().addConnectionListener(notifier);
			for (int i = 0; i < licenseCounters.length; i++)
				vhost.getLicenseCounter(i).addLicenseListener(notifier);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("onNewVHost: " + vhost.getName() + ": " + e.toString());
		}
	}

	public boolean isVHostRunning(String vhostName)
	{
		return VHostSingleton.getInstance(vhostName) != null;
	}

	/**
	 * Does nothing for an unknown name or a vhost that is already running. The acceptor map is
	 * registered before any bind, so stopVHost can unbind whatever did bind even if later ports
	 * fail. Each port binds on its own: a failure is logged and the remaining ports still bind.
	 */
	public synchronized void startVHost(String vhostName)
	{
		VHostItem vhostItem = vhostList.getVHostMap().get(vhostName);
		if (vhostItem == null || isVHostRunning(vhostName))
			return;

		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName, true);
		vhost.setConnectionLimit(vhostItem.getConnectionLimit());
		vhost.getProperties().putAll(vhostItem.getProperties());
		VHostSingleton.init(vhostName, vhostItem.getConfigDir());

		Map<HostPort, IoAcceptor> vhostAcceptors = new HashMap<HostPort, IoAcceptor>();
		acceptors.put(vhostName, vhostAcceptors);
		for (HostPort hostPort : vhost.getHostPortsList().getHostPorts())
		{
			if (hostPort.getSSLConfig() != null)
			{
				WMSLoggerFactory.getLogger(Server.class).warn("startVHost: SSL host port not bound: " + hostPort.toString());
				continue;
			}
			try
			{
				// At least one I/O processor, even when the port reports zero. With
				// ThreadModel.MANUAL, MINA adds no executor of its own, and handler work goes to
				// the vhost handler pool through ServerHandlerThreaded.
				SocketAcceptor acceptor = new SocketAcceptor(Math.max(1, hostPort.getProcessorCount()), vhost.getTransportThreadPool().getExecutor());
				SocketAcceptorConfig config = new SocketAcceptorConfig();
				config.setThreadModel(ThreadModel.MANUAL);
				hostPort.configureSocketAcceptor(config);
				config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
				ServerHandler handler = new ServerHandler(vhostName, false, hostPort, this);
				acceptor.bind(new InetSocketAddress(hostPort.getAddress(), hostPort.getPort()), new ServerHandlerThreaded(handler, vhost.getHandlerThreadPool().getExecutor()), config);
				vhostAcceptors.put(hostPort, acceptor);
				vhost.addAcceptor(hostPort, acceptor, handler);
				for (IHTTPProvider httpProvider : hostPort.getHttpProviders())
					httpProvider.onBind(vhost, hostPort);
				WMSLoggerFactory.getLogger(Server.class).info("startVHost: bound " + vhostName + " " + hostPort.toString());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("startVHost: " + hostPort.toString() + ": " + e.toString());
			}
		}
	}

	/**
	 * Removing the map first means a second stop finds nothing to unbind, though shutdown of the
	 * singleton still runs. HTTP providers hear of the unbind only after their acceptor has
	 * stopped accepting.
	 */
	public synchronized void stopVHost(String vhostName)
	{
		Map<HostPort, IoAcceptor> vhostAcceptors = acceptors.remove(vhostName);
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhostAcceptors != null)
		{
			for (Map.Entry<HostPort, IoAcceptor> entry : vhostAcceptors.entrySet())
			{
				entry.getValue().unbindAll();
				for (IHTTPProvider httpProvider : entry.getKey().getHttpProviders())
					httpProvider.onUnbind(vhost, entry.getKey());
				if (vhost != null)
					((VHost)vhost).removeAcceptor(entry.getKey());
			}
		}
		VHostSingleton.shutdown(vhostName);
	}

	/**
	 * The order matters. Logging comes before config so loading can log. Config comes before the
	 * pools because it sets their sizes. The pools must exist before the command interface, which
	 * uses the transport pool. onServerInit is sent last.
	 */
	public void startServer()
	{
		// Every MINA buffer is a heap buffer from the simple allocator. This is set before any
		// acceptor exists.
		ByteBuffer.setUseDirectBuffers(false);
		ByteBuffer.setAllocator(new SimpleByteBufferAllocator());
		synchronized (this)
		{
			stopped = false;
		}
		String confDir = Bootstrap.getServerHome(2);
		WMSLoggerFactory.initializeLogging(new File(confDir, "log4j.properties").toURI().toString());
		WMSLoggerFactory.getLogger(Server.class).info("startServer: home " + Bootstrap.getServerHome(0));

		ServerUtils.loadConfigFile(this, new File(confDir, "Server.xml").toURI().toString());
		for (IServerNotify listener : getServerListeners())
			if (listener instanceof IServerNotify2)
				((IServerNotify2)listener).onServerConfigLoaded(this);
		WMSLoggerFactory.getLogger(Server.class).info("startServer: config loaded, handler threads " + coreHandlerPoolSize + ", transport threads " + coreTransportPoolSize);

		// Run again because the loaded config may change properties; the constructor ran it with
		// defaults.
		clientIdGenerator.init(properties);
		handlerThreadPool = new ThreadPool(null, "ServerHandler-");
		handlerThreadPool.init(coreHandlerPoolSize);
		transportThreadPool = new ThreadPool(null, "ServerTransport-");
		transportThreadPool.init(coreTransportPoolSize);
		udpPortSharingManager.init(this);
		for (IServerNotify listener : getServerListeners())
			listener.onServerCreate(this);

		VHostSingleton.setServer(this);
		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);

		vhostList.loadConfig();
		WMSLoggerFactory.getLogger(Server.class).info("startServer: vhosts " + vhostList.getVHostNames());
		for (String vhostName : vhostList.getVHostNames())
			startVHost(vhostName);

		startCommandInterface();

		// The watchdog and shutdown hook start only after the vhosts and command interface are up.
		watchdog = new ServerWatchdog(this, 500);
		watchdog.start();
		Runtime.getRuntime().addShutdownHook(new ServerShutdownHook(this));

		// A failure here is logged and startup continues. subCL stays null if anything throws
		// before it is assigned, and doWatchdog then skips it.
		try
		{
			byte[] ltrc = ModuleConnect.lc.clone();
			xorKey(ltrc, licenseKey(), 11);
			subCL = new SubCL();
			subCL.cs(ltrc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("startServer: licence check: " + e.toString());
		}

		for (IServerNotify listener : getServerListeners())
			listener.onServerInit(this);
		WMSLoggerFactory.getLogger(Server.class).info("startServer: running");
	}

	/**
	 * Commands are loaded even when no port is configured. This must run after startServer has
	 * created transportThreadPool.
	 */
	private void startCommandInterface()
	{
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
		if (commandInterfaceHostPort == null)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("startCommandInterface: no host port configured");
			return;
		}
		try
		{
			SocketAcceptor acceptor = new SocketAcceptor(1, transportThreadPool.getExecutor());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setThreadModel(ThreadModel.MANUAL);
			commandInterfaceHostPort.configureSocketAcceptor(config);
			DemuxingProtocolCodecFactory codec = new DemuxingProtocolCodecFactory();
			codec.register(CommandInterfaceRequestDecoder.class);
			codec.register(CommandInterfaceRequestEncoder.class);
			config.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
			acceptor.bind(new InetSocketAddress(commandInterfaceHostPort.getAddress(), commandInterfaceHostPort.getPort()), new CommandInterface(this), config);
			commandInterfaceAcceptor = acceptor;
			WMSLoggerFactory.getLogger(Server.class).info("startCommandInterface: bound " + commandInterfaceHostPort.toString());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("startCommandInterface: " + e.toString());
		}
	}

	/**
	 * Only the first call proceeds. The flag is tested and set under one lock, so two concurrent
	 * stops cannot both run. Listeners are stopped from accepting before the thread pools are
	 * terminated.
	 */
	public void stopServer()
	{
		synchronized (this)
		{
			if (stopped)
				return;
			stopped = true;
		}
		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownStart(this);
		if (watchdog != null)
			watchdog.halt();
		if (commandInterfaceAcceptor != null)
			commandInterfaceAcceptor.unbindAll();
		// Iterates every running vhost known to VHostSingleton, not just those in the loaded
		// config.
		for (Object vhostName : VHostSingleton.getVHostNames())
			stopVHost((String)vhostName);
		udpPortSharingManager.shutdown();
		if (adminAgent != null)
			adminAgent.shutdown();
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		if (transportThreadPool != null)
			transportThreadPool.terminate();
		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownComplete(this);
		WMSLoggerFactory.getLogger(Server.class).info("stopServer: stopped");
	}

	/**
	 * Runs once per watchdog tick. Merges protocol usage from all running vhosts into one 11-slot
	 * array. A vhost that disappears between listing and lookup is skipped.
	 */
	public void doWatchdog()
	{
		clientIdGenerator.doIdle();
		if (subCL != null)
			subCL.pg();
		boolean[] usage = new boolean[11];
		for (Object vhostName : VHostSingleton.getVHostNames())
		{
			IVHost vhost = VHostSingleton.getInstance((String)vhostName);
			if (vhost != null)
				((VHost)vhost).getProtocolUsage(usage);
		}
		protocolUsageTracker.update(usage);
	}

	// Feeds the server's counters from each vhost's counters; the key bytes travel the same check chain as in the vhost.
	class CounterNotifier implements IConnectionNotify, ILicenseNotify
	{
		private byte[] key = ModuleConnect.lc.clone();

		CounterNotifier()
		{
			xorKey(key, licenseKey(), 11);
		}

		/**
		 * Any value other than the reference bytes ends the JVM with status 1. The counter calls
		 * before this check must therefore leave tmp exactly as this check expects.
		 */
		private void checkKey(byte[] tmp)
		{
			xorKey(tmp, licenseKey(), 8);
			if (!Arrays.equals(tmp, key))
			{
				WMSLoggerFactory.getLogger(Server.class).error("licence key mismatch");
				System.exit(1);
			}
		}

		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date time, long stamp)
		{
			byte[] tmp = key.clone();
			connectionCounter.incrementAccept(holder, time, stamp, tmp);
			// getConnectionType must be 0..7 to index the simple counters.
			connectionCounterSimples[holder.getConnectionType()].incrementAccept(holder, time, stamp);
			checkKey(tmp);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date time, long stamp)
		{
			byte[] tmp = key.clone();
			connectionCounter.incrementReject(holder, reason, time, stamp, tmp);
			connectionCounterSimples[holder.getConnectionType()].incrementReject(holder, reason, time, stamp);
			checkKey(tmp);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean connected, Date time, long stamp)
		{
			byte[] tmp = key.clone();
			connectionCounter.decrement(holder, connected, time, stamp, tmp);
			connectionCounterSimples[holder.getConnectionType()].decrement(holder, connected, time, stamp);
			checkKey(tmp);
		}

		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date time, long stamp)
		{
			byte[] tmp = key.clone();
			licenseCounters[counter.getLicenseType()].incrementAccept(holder, time, stamp, tmp);
			licenseTrackers[counter.getLicenseType()].open();
			checkKey(tmp);
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date time, long stamp)
		{
			byte[] tmp = key.clone();
			licenseCounters[counter.getLicenseType()].incrementReject(holder, reason, time, stamp, tmp);
			checkKey(tmp);
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean connected, Date time, long stamp)
		{
			byte[] tmp = key.clone();
			licenseCounters[counter.getLicenseType()].decrement(holder, connected, time, stamp, tmp);
			// Only holders that were counted as connected close a tracker session, matching the
			// open in onAcceptLicense.
			if (connected)
				licenseTrackers[counter.getLicenseType()].close();
			checkKey(tmp);
		}
	}

	// The last link of the validator chain; no licence key is held, so the server grants nothing.
	class ServerLicenseValidator implements IConnectionValidator, ILicenseValidator
	{
		/**
		 * Changes the caller's bytes in place before refusing.
		 */
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] tmp)
		{
			xorKey(tmp, licenseKey(), 1);
			return false;
		}

		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] tmp)
		{
			xorKey(tmp, licenseKey(), 1);
			return false;
		}
	}

	/**
	 * Current, peak and total sessions for one licence type.
	 */
	public static class LicenseSessionTracker
	{
		private long current = 0;
		private long peak = 0;
		private long total = 0;

		public synchronized void open()
		{
			current++;
			total++;
			if (current > peak)
				peak = current;
		}

		/**
		 * Never goes below zero, so an unmatched close is ignored.
		 */
		public synchronized void close()
		{
			if (current > 0)
				current--;
		}

		/**
		 * Returns {current, peak, total} and starts a new period: peak restarts at current and
		 * total at 0. Example: 3 opens and 1 close give {2, 3, 3}, and the next period starts with
		 * peak 2 and total 0. lc is XORed in place.
		 */
		public synchronized long[] getAndClear(byte[] lc)
		{
			xorKey(lc, licenseKey(), 6);
			long[] state = {current, peak, total};
			peak = current;
			total = 0;
			return state;
		}
	}

	/**
	 * current holds the latest tick; shared ORs together every tick since the last read.
	 */
	public static class ProtocolUsageSessionTracker
	{
		private boolean[] current = new boolean[11];
		private boolean[] shared = new boolean[11];

		/**
		 * Cloned so the caller may reuse its array. For shared, slots beyond 11 are ignored.
		 */
		public synchronized void update(boolean[] usage)
		{
			current = usage.clone();
			for (int i = 0; i < shared.length && i < usage.length; i++)
				shared[i] |= usage[i];
		}

		/**
		 * The next period is seeded with the latest snapshot, so a protocol still in use counts in
		 * it even without a further update. The returned shared array is handed over and replaced,
		 * not copied.
		 */
		public synchronized boolean[][] getAndClear(byte[] lc)
		{
			xorKey(lc, licenseKey(), 6);
			boolean[][] state = {current.clone(), shared};
			shared = current.clone();
			return state;
		}
	}
}
