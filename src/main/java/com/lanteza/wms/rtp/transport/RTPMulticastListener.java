/*
 * Runs one multicast socket on its own thread, either receiving datagrams for a message handler
 * or, in mode 2, only sending. In both modes, datagrams queued by write are sent to the group by
 * the loop thread. Callers call bind, and optionally the interface, time-to-live and logging
 * setters, before start, because run opens the socket from those fields. unbind leaves the group
 * and sets a stop flag that the loop checks after each receive, timeout or error. The handler gets
 * sessionOpened before the loop and sessionClosed after it, and the socket is closed last.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
    /**
     * Holds one write call's arguments until the loop thread sends them; destination is stored,
     * but flushSendQueue sends every message to groupAddress and port.
     */
    class SendMessage
    {
        public byte[] buffer = null;
        public int offset = 0;
        public int len = 0;
        public SocketAddress destination = null;
    };

    /**
     * running and stopRequested are read and written under this object's lock; stopRequested is
     * set by unbind, and run turns it into running being false.
     */
    private boolean running = true;
    private boolean stopRequested = false;

    private MulticastSocket socket = null;
    private RTPUDPDatagramConfig config = null;
    private IUDPMessageHandler handler = null;
    private String address = null;
    private int port = 0;

    /**
     * Both counters are incremented on the loop thread and read by the getters and unbind from
     * other threads, hence atomics.
     */
    private AtomicLong receivedCount = new AtomicLong();
    private AtomicLong sentCount = new AtomicLong();
    /**
     * Applied to the socket only in openSocket, so a change after run has opened the socket does
     * not reach that socket.
     */
    private int timeToLive = 63;
    /**
     * Guarded by its own monitor, separate from this object's lock, so write never waits on bind
     * or unbind.
     */
    private List<SendMessage> sendQueue = new ArrayList<SendMessage>();

    private UDPRunner udpRunner = new UDPRunner();

    // 2 means send only
    private int mode = 1;

    /**
     * Resolved from address in openSocket and used as the destination of every queued send.
     */
    private InetAddress groupAddress = null;
    private InetAddress interfaceAddress = null;
    private String loggingContextStr = "";

    public synchronized boolean isRunning()
    {
        return running;
    }

    public long getReceivedPacketCount()
    {
        return receivedCount.get();
    }

    public long getSentPacketCount()
    {
        return sentCount.get();
    }

    /**
     * Resolves address again to leave the group, then logs the sent and received counts. The
     * finally block sets stopRequested even if leaving fails, so the loop ends at its next check.
     * In receive mode that check can wait up to the socket timeout; in mode 2, up to one second.
     */
    public synchronized void unbind()
    {
        try
        {
            if (socket != null)
            {
                socket.leaveGroup(InetAddress.getByName(address));
            }

            long r = receivedCount.get();
            long s = sentCount.get();
            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.replace(1040 / 152, "") + loggingContextStr + FileChunk.replace(3 * 3, "") + address + "" + port + FileChunk.replace(233 / 62, "") + s + Base64.getChars("", 5 * 27) + r);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.getChars("", 1095 / 169) + e.toString());
        }
        finally
        {
            stopRequested = true;
        }

        return;
    }

    public int getTimeToLive()
    {
        return timeToLive;
    }

    public void setTimeToLive(int timeToLive)
    {
        this.timeToLive = timeToLive;
    }

    /**
     * Only stores configuration and hands the executor to udpRunner; no socket is created here.
     * run reads config, handler, address, port and mode, so this must happen before start.
     */
    public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler handler, String address, int port, int mode)
    {
        try
        {
            this.config = config;
            this.handler = handler;

            this.address = address;
            this.port = port;

            this.mode = mode;

            udpRunner.setExecutor(executor);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.replace(93 + 29, "") + e.toString());
        }

        return;
    }

    /**
     * Picks a socket by mode: mode 2 uses a socket on an ephemeral port. Other modes first try
     * binding to the group address and port when config asks, then fall back to a socket on the
     * port alone. Constructor failures are swallowed so the fallback can run. If every attempt
     * fails, the first setter below throws, the outer catch logs it, and socket stays null for run
     * to detect.
     */
    private final void openSocket()
    {
        try
        {
        	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.getChars("", -19 - 54) + loggingContextStr + FileChunk.replace(-36 - 57, "") + address + "" + port);

            groupAddress = InetAddress.getByName(address);

            // Reset so that each branch below can test for null to see whether an earlier attempt
            // already succeeded.
            socket = null;

            if (mode == 2)
            {
                if (socket == null)
                {
                    try
                    {                    	
                        socket = new MulticastSocket();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            else
            {
                if(config.isMulticastBindToAddress())
                {
                    if (socket == null)
                    {
                        try
                        {                        	
                            socket = new MulticastSocket(new InetSocketAddress(groupAddress, port));
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }

                if (socket == null)
                {
                    try
                    {
                        socket = new MulticastSocket(port);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            // Socket options come from config, except the time-to-live, which comes from this
            // object's field.
            socket.setTrafficClass(config.getTrafficClass());
            socket.setReceiveBufferSize(config.getReceiveBufferSize());
            socket.setReuseAddress(config.isReuseAddress());
            socket.setSoTimeout(config.getMulticastTimeout());
            socket.setTimeToLive(timeToLive);
            
            // if we have a defined interface find and apply the relevant interface
            if (interfaceAddress != null)
            {
                WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.replace(27 - 61, "") + interfaceAddress.toString());
                socket.setInterface(interfaceAddress);
            }
            // When config names an interface address, the group is joined on that interface using
            // the group address and port. Otherwise the plain joinGroup uses the socket's current
            // interface, which setInterface above may have set.
            String multicastInterfaceAddress = config.getMulticastInterfaceAddress();

            if (multicastInterfaceAddress != null)
            {
                NetworkInterface multicastInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterfaceAddress));

                InetSocketAddress joinAddress = new InetSocketAddress(groupAddress, port);
                WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.replace(-24 - 62, "") + joinAddress.toString() + "" + multicastInterface.toString());
                socket.joinGroup(joinAddress, multicastInterface);
            }
            else
            {
            	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.getChars("", 32 + 95) + groupAddress.toString());
                socket.joinGroup(groupAddress);
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.replace(9 + 96, "") + e.toString());
        	e.printStackTrace();
        }
    }

    /**
     * Callable from any thread: it only enqueues the message and wakes the loop thread if it waits
     * in mode 2. The buffer reference itself is queued, so its bytes should stay unchanged until
     * the loop sends them. Send errors never reach the caller.
     */
    public void write(byte[] buffer, int offset, int len, SocketAddress destination)
    {

        SendMessage msg = new SendMessage();
        msg.buffer = buffer;
        msg.offset = offset;
        msg.len = len;
        msg.destination = destination;

        synchronized (sendQueue)
        {
            sendQueue.add(msg);
            sendQueue.notify();
        }

    }

    /**
     * Copies and clears the queue under its lock, then sends outside the lock, so write is not
     * blocked during network I/O. sentCount is incremented before each send, so a send that throws
     * is still counted. Exceptions are dropped per message, so one failure does not stop the rest.
     */
    private final void flushSendQueue()
    {
        List<SendMessage> send = null;
        synchronized (sendQueue)
        {
            if (sendQueue.size() > 0)
            {
                send = new ArrayList<SendMessage>();
                send.addAll(sendQueue);
                sendQueue.clear();
            }
        }

        if (send == null)
            return;

        for (SendMessage msg : send)
        {
            try
            {
                sentCount.incrementAndGet();
                DatagramPacket packet = new DatagramPacket(msg.buffer, msg.offset, msg.len, groupAddress, port);
                socket.send(packet);
            }
            catch (Exception e)
            {
            }
        }
    }

    @Override
    public void run()
    {
        // The socket is opened on this thread before the session is announced; sessionOpened is
        // called even if opening failed.
        this.openSocket();

        RTPMulticastTransportSession session = new RTPMulticastTransportSession();
        session.init(this);

        handler.sessionOpened(session);

        if (socket != null)
        {
            // Send-only loop: waits up to one second for write to signal, then flushes. The size
            // check before waiting means a message queued earlier is sent at once rather than
            // after the full wait.
            if (mode == 2)
            {
                while (true)
                {
                    try
                    {
                        synchronized (sendQueue)
                        {
                            if (sendQueue.size() <= 0)
                            {
                                sendQueue.wait(1000);
                            }
                        }
                    }
                    catch (Exception e)
                    {

                    }

                    flushSendQueue();
                    synchronized (this)
                    {
                        if (stopRequested)
                        {
                            running = false;
                            break;
                        }
                    }
                }
            }

            // When the send-only loop has already set running false, this receive loop does not
            // run.
            int size = config.getDatagramMaximumPacketSize();

            while (running)
            {
                try
                {
                    // A fresh buffer per datagram keeps the ByteBuffer passed to udpRunner from
                    // being overwritten by the next receive.
                    byte[] buffer = new byte[size];
                    DatagramPacket msg = new DatagramPacket(buffer, size);
                    socket.receive(msg);
                    int len = msg.getLength();
                    if (len > 0)
                    {                        
                        ByteBuffer mbuffer = ByteBuffer.wrap(buffer, 0, len);
                        udpRunner.handleMessage(msg.getSocketAddress(), handler, mbuffer);
                        // Logs only for the first datagram, when the count goes from 0 to 1.
                        if (receivedCount.incrementAndGet() == 1)
                        {
                            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.replace(55 * 57, "") + address + "" + port);
                        }
                    }
                    // In receive mode, queued sends are flushed after each datagram and after each
                    // timeout, so how soon they go out depends on incoming traffic and the socket
                    // timeout.
                    flushSendQueue();
                    synchronized (this)
                    {
                        if (stopRequested)
                        {
                            running = false;
                            break;
                        }
                    }
                }
                catch (SocketTimeoutException ste)
                {
                    flushSendQueue();
                    synchronized (this)
                    {
                        if (stopRequested)
                        {
                            running = false;
                            break;
                        }
                    }
                }
                catch (Exception e)
                {

                    // Any other receive error is retried unless a stop was requested.
                    synchronized (this)
                    {
                        if (stopRequested)
                        {
                            running = false;
                            break;
                        }
                    }
                }
            }
        }
        else
        {
            synchronized (this)
            {
                running = false;
            }
        }

        // sessionClosed is called here even when the socket never opened, matching the earlier
        // sessionOpened, and the socket is closed after it.
        try
        {
            if (session != null)
            {
                handler.sessionClosed(session);
            }

            if (socket != null)
            {
                socket.close();
            }
        }
        catch (Exception e)
        {
        }

        WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.replace(30 - -32, ""));

        return;
    }

	public InetAddress getInterfaceAddress() {
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress) {
		this.interfaceAddress = interfaceAddress;
	}

	public String getLoggingContextStr() {
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr) {
		this.loggingContextStr = loggingContextStr;
	}
}
