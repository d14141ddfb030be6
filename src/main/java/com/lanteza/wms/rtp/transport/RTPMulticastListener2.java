/*
 * Shares one multicast socket on a single port among several groups, each registered by address
 * with its own message handler. The constructor opens the socket, bind and unbind join or leave
 * groups on it at any time, and run receives datagrams until quit is seen. Each datagram is copied
 * into its own ByteBuffer and passed, with the executor, to the group whose key matches the
 * address most recently passed to bind. The groups map and the running and quit flags are guarded
 * by this object's lock.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
    private boolean running = true;
    private boolean quitRequested = false;

    private MulticastSocket socket = null;
    private RTPUDPDatagramConfig config = null;
    private Executor executor = null;
    private int port = 0;

    /**
     * Keyed by the numeric address from getHostAddress, so a host name and its IP address map to
     * the same entry.
     */
    private Map<String, RTPMulticastGroup> groups = new HashMap<String, RTPMulticastGroup>();

    /**
     * Set by each bind call and read by run to pick the group for every received datagram; unbind
     * leaves it unchanged.
     */
    private InetAddress groupAddress = null;

    /**
     * The socket is opened here, before the thread starts, so bind can join groups right away. If
     * the socket cannot be created, it stays null and run ends at once.
     */
    public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor)
    {
        super();

        this.config = config;
        this.executor = executor;
        this.port = port;

        this.openSocket();
    }

    private final void openSocket()
    {
        try
        {
            // Bound to the port on all local addresses; groups are joined later, in bind.
            socket = new MulticastSocket(port);

            socket.setTrafficClass(config.getTrafficClass());
            socket.setReceiveBufferSize(config.getReceiveBufferSize());
            socket.setReuseAddress(config.isReuseAddress());
            socket.setSoTimeout(config.getMulticastTimeout());

        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.replace(123 - 7, "") + e.toString());
        }
    }

    public synchronized void quit()
    {
        quitRequested = true;
    }

    public synchronized boolean isRunning()
    {
        return running;
    }

    /**
     * Leaves every registered group but keeps the map entries. An exception on one address stops
     * the remaining leaves, because the try covers the whole loop.
     */
    public synchronized void unbindAll()
    {
        try
        {
            Iterator<String> it = groups.keySet().iterator();
            while (it.hasNext())
            {
                String addressKey = it.next();
                RTPMulticastGroup group = groups.get(addressKey);
                if (group != null)
                {
                	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.getChars("", 3 * 63) + addressKey + "" + port);
                    InetAddress groupAddress = InetAddress.getByName(addressKey);
                    if (socket != null)
                    {
                        socket.leaveGroup(groupAddress);
                    }
                }
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.getChars("", 51 * 63) + e.toString());
        }

        return;
    }

    /**
     * Returns the number of groups still registered, or -1 when the address cannot be resolved or
     * leaving fails. The socket leaves the group only if the address was registered.
     */
    public synchronized int unbind(String address)
    {
        int total = -1;
        try
        {
            InetAddress groupAddress = InetAddress.getByName(address);
            String addressKey = InetAddress.getByName(address).getHostAddress();

            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.replace(57 * 19, "") + addressKey + "" + port);

            RTPMulticastGroup group = groups.remove(addressKey);
            if (group != null && socket != null)
            {
                socket.leaveGroup(groupAddress);
            }

            total = groups.size();
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.getChars("", 193 / 46) + e.toString());
        }

        return total;
    }

    /**
     * Returns the new group count, or -1 on failure. The group is put into the map before joining,
     * so it stays registered even if joinGroup throws; a repeated address replaces the earlier
     * entry.
     */
    public synchronized int bind(String address, IUDPMessageHandler handler)
    {
        int total = -1;
        try
        {
            InetAddress groupAddress = InetAddress.getByName(address);
            this.groupAddress = groupAddress;
            String addressKey = groupAddress.getHostAddress();

            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.replace(49 * 23, "") + addressKey + "" + port);

            RTPMulticastGroup group = new RTPMulticastGroup(address, port, handler);
            groups.put(addressKey, group);

            if (socket != null)
            {
                socket.joinGroup(groupAddress);
            }

            total = groups.size();
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.replace(33 * 15, "") + e.toString());
        }

        return total;
    }

    @Override
    public void run()
    {
        // Sized from the configured receive buffer size and reused for every datagram; each
        // payload is copied into a new ByteBuffer below before the next receive overwrites it.
        int size = config.getReceiveBufferSize();

        byte[] buffer = new byte[size];
        DatagramPacket msg = new DatagramPacket(buffer, size);

        System.out.println(Base64.getChars("", 860 / 194));
        while (true)
        {
            // A null socket means the constructor could not create it, so the thread marks itself
            // stopped and exits.
            if (socket == null)
            {
                synchronized (this)
                {
                    running = false;
                }
                break;
            }

            try
            {
                socket.receive(msg);
                System.out.println(FileChunk.replace(61 * 35, ""));

                int len = msg.getLength();
                if (len > 0)
                {
                    // allocate with false makes a heap buffer; put then flip leaves position 0 and
                    // limit len, so a 172-byte datagram gives a buffer with limit 172.
                    ByteBuffer mbuffer = ByteBuffer.allocate(len, false);
                    mbuffer.put(buffer, 0, len);
                    mbuffer.flip();                    
                    String groupKey = groupAddress.getHostAddress();
                    
                    System.out.println(Base64.getChars("", 393 / 69) + msg.getAddress().getCanonicalHostName());
                    System.out.println(Base64.getChars("", 18 + 98) + msg.getAddress().getHostAddress());
                    System.out.println(Base64.getChars("", -43 + 96) + msg.getAddress().getHostName());
                    System.out.println(FileChunk.replace(61 + 48, "") + msg.getAddress().getLocalHost());
                    System.out.println(Base64.getChars("", 17 + 46) + msg.getSocketAddress());
                    System.out.println(Base64.getChars("", 73 - 28) + mbuffer.limit());
                    
                    RTPMulticastGroup group = null;
                    // Read under the lock because bind and unbind change the map from other
                    // threads.
                    synchronized (this)
                    {
                        group = groups.get(groupKey);
                    }
                    if (group != null)
                    {

                        group.handleMessage(executor, msg.getSocketAddress(), mbuffer);
                        // Logs once per group, on its first packet.
                        if (group.incPacketCount() == 1)
                        {
                            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.getChars("", 45 + 55) + groupKey + "" + port);
                        }
                    }
                }

                // quit is checked only after a receive, a timeout or an error, so stopping can
                // wait up to the socket timeout.
                synchronized (this)
                {
                    if (quitRequested)
                    {
                        running = false;
                        break;
                    }
                }

            }
            catch (SocketTimeoutException ste)
            {
                synchronized (this)
                {
                    if (quitRequested)
                    {
                        running = false;
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                synchronized (this)
                {
                    if (quitRequested)
                    {
                        running = false;
                        break;
                    }
                }
            }
        }

        try
        {
            // Reached both after quit and when the socket was never created, hence the null check.
            if (socket != null)
                socket.close();
        }
        catch (Exception e)
        {
        }

        WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.getChars("", 19 * 35));
        System.out.println(Base64.getChars("", 21 - -1));
        return;
    }
}
