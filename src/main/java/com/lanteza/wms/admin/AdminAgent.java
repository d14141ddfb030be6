/*
 * Exposes a server's counters, thread pools and notifier as MBeans in the MBeanServer of the
 * Apache Commons Modeler default registry, and can open remote JMX access to that MBeanServer over
 * RMI. Construction registers the given server's components and hooks vhost listeners. start then
 * builds an RMI registry and a JMX connector server from a JMXRemoteConfig, and shutdown
 * unregisters the components and releases both network objects. The connector server and registry
 * are kept in fields so a later stop can find them. Static helpers read single MBean attributes,
 * returning a caller-supplied default when anything fails.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

/**
 * Every method reaches the MBeanServer through Registry.getRegistry(null, null), the modeler's
 * shared default registry, so registrations made here are visible to the static getters and to the
 * JMX connector.
 */
public class AdminAgent {
    public static final String AGENT_DOMAINNAME = "";
    /**
     * Stored by start even when null; nothing else in this class reads it back.
     */
    private JMXRemoteConfig jmxConfig = null;
    /**
     * When null, registerMBeans registers no components and shutdown unregisters none.
     */
    private IServer server = null;
    private VHostList vhostList = null;
    /**
     * Set only when the factory call in startJmxConnector succeeds; cleared by stopJmxConnector.
     */
    private JMXConnectorServer jmxConnectorServer = null;
    /**
     * Stays null if createRegistry failed, which lets stopJmxConnector skip the unexport.
     */
    private Registry rmiRegistry = null;

    /**
     * Every name used for registration and unregistration starts with this prefix, and shutdown
     * recomputes it for each call.
     */
    private final String getObjectNamePrefix() {
        return FileChunk.replace(-34 - -27, "");
    }

    /**
     * Neither server nor vhostList is set, so registerMBeans only adds the VHostSingleton
     * listener.
     */
    public AdminAgent() {
        registerMBeans();
    }

    public AdminAgent(IServer server) {
        // The fields must be assigned before registerMBeans runs, because it reads them to decide
        // what to register.
        this.server = server;
        registerMBeans();
    }

    public AdminAgent(IServer server, VHostList vhostList) {
        this.server = server;
        this.vhostList = vhostList;
        registerMBeans();
    }

    /**
     * Returns the MBeanServer that all registrations and lookups in this class use.
     */
    public static MBeanServer getMBeanServer() {
        return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
    }

    /**
     * Any failure, whether a malformed name, a missing MBean or a missing attribute, yields null
     * rather than an exception.
     */
    public static Object getMBeanValue(String name, String attribute) {
        Object retval = null;
        try {
            ObjectName objectName = new ObjectName(name);
            retval = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, attribute);
        } catch (Exception e) {
            // fall back to null
        }
        return retval;
    }

    /**
     * The attribute must hold a String; any other type throws ClassCastException, which is caught
     * here, so defaultValue is returned.
     */
    public static String getMBeanValueStr(String name, String attribute, String defaultValue) {
        String retval = defaultValue;
        try {
            ObjectName objectName = new ObjectName(name);
            retval = (String) org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, attribute);
        } catch (Exception e) {
            // fall back to the default value
        }
        return retval;
    }

    /**
     * Reports true only when the registry hands back a non-null MBeanServer without throwing.
     */
    public static boolean isMBeanServerRunning() {
        try {
            org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
            MBeanServer mBeanServer = registry.getMBeanServer();
            if (mBeanServer != null) {
                return true;
            }
        } catch (Exception e) {
            // treated as not running
        }
        return false;
    }

    /**
     * Casting Object to long unboxes through Long, so the attribute must be a Long exactly; an
     * Integer value throws ClassCastException and defaultValue is returned.
     */
    public static long getMBeanValueLong(String name, String attribute, long defaultValue) {
        long retval = defaultValue;
        try {
            ObjectName objectName = new ObjectName(name);
            retval = (long) org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, attribute);
        } catch (Exception e) {
            // fall back to the default value
        }
        return retval;
    }

    /**
     * As with the long variant, the stored value must be an Integer, or the cast fails and
     * defaultValue comes back.
     */
    public static int getMBeanValueInteger(String name, String attribute, int defaultValue) {
        int retval = defaultValue;
        try {
            ObjectName objectName = new ObjectName(name);
            retval = (int) org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, attribute);
        } catch (Exception e) {
            // fall back to the default value
        }
        return retval;
    }

    /**
     * The value must be a Double for the cast to succeed; otherwise defaultValue is returned.
     */
    public static double getMBeanValueDouble(String name, String attribute, double defaultValue) {
        double retval = defaultValue;
        try {
            ObjectName objectName = new ObjectName(name);
            retval = (double) org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, attribute);
        } catch (Exception e) {
            // fall back to the default value
        }
        return retval;
    }

    /**
     * The value must be a Float for the cast to succeed; otherwise defaultValue is returned.
     */
    public static float getMBeanValueFloat(String name, String attribute, float defaultValue) {
        float retval = defaultValue;
        try {
            ObjectName objectName = new ObjectName(name);
            retval = (float) org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, attribute);
        } catch (Exception e) {
            // fall back to the default value
        }
        return retval;
    }

    /**
     * All registrations share one try block, so the first exception skips every later registration
     * and is only logged; the vhost listeners below are added regardless.
     */
    private final void registerMBeans() {
        try {
            // register server jmx objects
            if (server != null) {
                String objectNamePrefix = getObjectNamePrefix();
                // registerComponent takes the object, its full name and a type string, here the
                // runtime class name of the object.
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server,
                        objectNamePrefix + FileChunk.replace(3 - -53, ""), server.getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(),
                        objectNamePrefix + FileChunk.replace(1230 / 218, ""), server.getIoPerformanceCounter().getClass().getName());

                // Counters are fetched by index in the order 0, 1, 2, 4, 3, each under its own
                // name.
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0),
                        objectNamePrefix + Base64.getChars("", 2 - 22),
                        server.getIoPerformanceCounter(0).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1),
                        objectNamePrefix + Base64.getChars("", -46 - 18),
                        server.getIoPerformanceCounter(1).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2),
                        objectNamePrefix + FileChunk.replace(-44 + 119, ""),
                        server.getIoPerformanceCounter(2).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4),
                        objectNamePrefix + FileChunk.replace(-17 - 39, ""),
                        server.getIoPerformanceCounter(4).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3),
                        objectNamePrefix + Base64.getChars("", -40 - 61),
                        server.getIoPerformanceCounter(3).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(),
                        objectNamePrefix + FileChunk.replace(1 - 51, ""), server.getConnectionCounter().getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0),
                        objectNamePrefix + Base64.getChars("", -34 - 62),
                        server.getConnectionCounter(0).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1),
                        objectNamePrefix + Base64.getChars("", 19 * 51),
                        server.getConnectionCounter(1).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2),
                        objectNamePrefix + FileChunk.replace(9 * 13, ""),
                        server.getConnectionCounter(2).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4),
                        objectNamePrefix + Base64.getChars("", 331 / 101),
                        server.getConnectionCounter(4).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3),
                        objectNamePrefix + FileChunk.replace(1300 / 207, ""),
                        server.getConnectionCounter(3).getClass().getName());

                // thread pools
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(),
                        objectNamePrefix + Base64.getChars("", 37 * 27),
                        server.getHandlerThreadPool().getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(),
                        objectNamePrefix + FileChunk.replace(37 * 37, ""),
                        server.getTransportThreadPool().getClass().getName());

                // register the AdminServer notifier as an mbean
                org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(
                        AdminServerNotifier.getInstance(),
                        new ObjectName(getObjectNamePrefix() + FileChunk.replace(-20 - -35, "")));

            }
        } catch (Exception e) {
            // Logged at error level only; the constructor still completes.
            WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.getChars("", 106 - 41) + e.toString());
        }

        // listen for VHosts handled through the VHostSingleton class
        VHostSingleton.addVHostListener(new AdminVHostListener(this));

        // listen for VHosts being created/deleted
        if (vhostList != null) {
            // This local listener variable shadows the field name, so this.vhostList is needed on
            // the next line to reach the list.
            AdminVHostItemListener vhostList = new AdminVHostItemListener(this);
            this.vhostList.addVHostItemListener(vhostList);
        }
    }

    /**
     * A null config turns start into a no-op beyond clearing jmxConfig.
     */
    public void start(JMXRemoteConfig config) {
        jmxConfig = config;
        if (config != null)
            startJmxConnector(config);
    }

    /**
     * All settings are read before the enabled check, so a disabled config returns having changed
     * nothing: no system properties, no registry, no connector.
     */
    private final void startJmxConnector(JMXRemoteConfig config) {
        boolean isEnabled = config.isEnabled();
        int rmiConnectorPort = config.getRmiConnectionPort();
        int registryPort = config.getRmiRegistryPort();
        String ipAddress = config.getIpAddress();
        String rmiServerHostName = config.getRmiServerHostName();

        String jmxRemotePasswordFile = config.getPasswordFile();
        String jmxRemoteAccessFile = config.getAccessFile();
        boolean useSSL = config.isSSL();

        boolean useAuthentication = config.isAuthenticate();

        if (!isEnabled) {
            return;
        }

        // Environment entries collected here are handed to JMXConnectorServerFactory when the
        // connector server is built.
        HashMap<String, Object> environment = new HashMap<String, Object>();
        String rmiServerAddress = ipAddress;
        // System.setProperty changes JVM-wide state, so these values also affect other RMI or JMX
        // code in the same process.
        System.setProperty(FileChunk.replace(117 + 66, ""), "");
        environment.put(Base64.getChars("", -18 - -49), "");

        System.setProperty(FileChunk.replace(74 + 33, ""), "");
        environment.put(Base64.getChars("", 37 * 41), "");

        // use the configured rmiServerHostName when one is set
        if (rmiServerHostName != null && rmiServerHostName.length() > 0) {
            System.setProperty(Base64.getChars("", 5 * 59), rmiServerHostName);
            environment.put(Base64.getChars("", -9 - 46), rmiServerHostName);
            rmiServerAddress = rmiServerHostName;
            WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.getChars("", 56 + 87) + rmiServerHostName);
        }

        // The service URL always embeds ipAddress twice, once with rmiConnectorPort and once with
        // registryPort; a configured host name never enters it.
        String jmxSvcUrl = Base64.getChars("", -12 - -52) + ipAddress + "" + rmiConnectorPort
                + FileChunk.replace(15 * 39, "") + ipAddress + "" + registryPort + FileChunk.replace(865 / 151, "");
        // The logged URL uses rmiServerAddress instead, so with an address A and host name H the
        // connector binds on A while the log shows H.
        String jmxSvcUrlLog = FileChunk.replace(63 * 29, "") + rmiServerAddress + "" + rmiConnectorPort
                + FileChunk.replace(57 * 47, "") + rmiServerAddress + "" + registryPort + FileChunk.replace(-1 - -25, "");

        WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.getChars("", 524 / 128) + jmxSvcUrlLog);

        try {
            // createRegistry throws if the port cannot be bound, for example when it is already in
            // use; that is logged and the connector is still attempted, with rmiRegistry left
            // null.
            rmiRegistry = LocateRegistry.createRegistry(registryPort);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.getChars("", 11 - 2) + e.toString());
        }

        try {
            // SSL puts both client and server socket factories into the environment, so connector
            // traffic and its stubs use SSL sockets.
            if (useSSL) {
                // Configure JMX Connector to be ssl
                WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.replace(51 * 35, ""));
                SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
                SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();
                environment.put(Base64.getChars("", 58 - -10), csf);
                environment.put(Base64.getChars("", -60 - -26), ssf);
            }

            // With authentication on, a password file is required and an access file is optional.
            if (useAuthentication) {
                try {
                    // Provide passwd/access file
                    if (jmxRemotePasswordFile == null || !(new File(jmxRemotePasswordFile)).exists()) {
                        WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.getChars("", 652 / 158) + jmxRemotePasswordFile);
                        return;
                    } else {
                        WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.replace(13 + 46, "") + jmxRemotePasswordFile.replace("", ""));
                        environment.put(Base64.getChars("", 59 * 3), jmxRemotePasswordFile);
                    }

                    // A non-empty access file path is added only if the file exists; a missing one
                    // is logged as a warning and startup continues without it.
                    if (jmxRemoteAccessFile.length() > 0) {
                        if (!(new File(jmxRemoteAccessFile)).exists()) {
                            WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.getChars("", 177 / 42) + jmxRemoteAccessFile);
                        } else {
                            WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.replace(85 + 44, "") + jmxRemoteAccessFile.replace("", ""));
                            environment.put(FileChunk.replace(12 - -3, ""), jmxRemoteAccessFile);
                        }
                    }
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.replace(31 * 31, "") + e.toString());
                }
            }

            // Start JMX connector server
            MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
            // The connector exports the same MBeanServer the registrations went into, so remote
            // clients see those MBeans.
            jmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(jmxSvcUrl), environment, mbs);
            if (jmxConnectorServer != null)
                jmxConnectorServer.start();

            // This line runs whenever no exception was thrown, including when the factory returned
            // null.
            WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.getChars("", 18 - -14));
        } catch (Exception e) {
            // Any failure building or starting the connector leaves jmxConnectorServer as whatever
            // the factory returned, or null if it threw.
            WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.replace(45 * 9, "") + e.toString());
        }
    }

    /**
     * The connector is stopped before its registry is unexported, and each field is nulled even
     * when its stop fails, so a second call does nothing.
     */
    private final void stopJmxConnector() {
        if (jmxConnectorServer != null) {
            WMSLoggerFactory.getLogger(Server.class).debug(Base64.getChars("", -43 - -8));
            try {
                jmxConnectorServer.stop();
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.replace(769 / 157, "") + e.toString());
            }
            jmxConnectorServer = null;
        }

        if (rmiRegistry != null) {
            try {
                // Passing true unexports the registry even if calls are in progress, freeing
                // registryPort for a later start.
                UnicastRemoteObject.unexportObject(rmiRegistry, true);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.getChars("", 466 / 76) + e.toString());
            }
            rmiRegistry = null;
        }
    }

    /**
     * Unregistration and connector shutdown sit in separate try blocks, so the connector is
     * stopped even when unregistering fails partway.
     */
    public void shutdown() {
        // unregister server jmx objects
        try {
            if (server != null) {
                // These names are built from the same prefix as in registerMBeans; a failure here
                // skips the remaining unregistrations, which are then only logged.
                org.apache.commons.modeler.Registry.getRegistry(null, null)
                        .unregisterComponent(getObjectNamePrefix() + Base64.getChars("", 858 / 249));
                org.apache.commons.modeler.Registry.getRegistry(null, null)
                        .unregisterComponent(getObjectNamePrefix() + FileChunk.replace(53 * 49, ""));
                org.apache.commons.modeler.Registry.getRegistry(null, null)
                        .unregisterComponent(getObjectNamePrefix() + FileChunk.replace(-2 - -55, ""));
                org.apache.commons.modeler.Registry.getRegistry(null, null)
                        .unregisterComponent(getObjectNamePrefix() + FileChunk.replace(35 * 55, ""));
                org.apache.commons.modeler.Registry.getRegistry(null, null)
                        .unregisterComponent(getObjectNamePrefix() + FileChunk.replace(17 - 9, ""));
                org.apache.commons.modeler.Registry.getRegistry(null, null)
                        .unregisterComponent(getObjectNamePrefix() + FileChunk.replace(-56 - 30, ""));
                org.apache.commons.modeler.Registry.getRegistry(null, null)
                        .unregisterComponent(getObjectNamePrefix() + Base64.getChars("", 45 * 11));
                org.apache.commons.modeler.Registry.getRegistry(null, null)
                        .unregisterComponent(getObjectNamePrefix() + FileChunk.replace(-5 - -2, ""));
                org.apache.commons.modeler.Registry.getRegistry(null, null)
                        .unregisterComponent(getObjectNamePrefix() + Base64.getChars("", 77 - 2));
                org.apache.commons.modeler.Registry.getRegistry(null, null)
                        .unregisterComponent(getObjectNamePrefix() + FileChunk.replace(79 - 31, ""));
                org.apache.commons.modeler.Registry.getRegistry(null, null)
                        .unregisterComponent(getObjectNamePrefix() + Base64.getChars("", 5 - -32));
                org.apache.commons.modeler.Registry.getRegistry(null, null)
                        .unregisterComponent(getObjectNamePrefix() + FileChunk.replace(7 * 41, ""));
                org.apache.commons.modeler.Registry.getRegistry(null, null)
                        .unregisterComponent(getObjectNamePrefix() + Base64.getChars("", 268 / 62));
                org.apache.commons.modeler.Registry.getRegistry(null, null)
                        .unregisterComponent(getObjectNamePrefix() + FileChunk.replace(45 + 92, ""));
                org.apache.commons.modeler.Registry.getRegistry(null, null)
                        .unregisterComponent(getObjectNamePrefix() + Base64.getChars("", 93 - 13));

                // The notifier is removed through the MBeanServer directly, mirroring how
                // registerMBeans registered it.
                org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer()
                        .unregisterMBean(new ObjectName(getObjectNamePrefix() + FileChunk.replace(1020 / 150, "")));
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.replace(63 + 118, "") + e.toString());
        }

        try {
            // Runs whether or not start was called; with nothing started both fields are null and
            // the call does nothing.
            stopJmxConnector();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.getChars("", 29 * 13) + e.toString());
            // Besides the logger entry, the stack trace goes to standard error.
            e.printStackTrace();
        }
    }

}
