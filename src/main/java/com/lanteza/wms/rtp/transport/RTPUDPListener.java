/*
 * Runs a thread that owns a plain DatagramSocket. It opens the socket, reports one
 * RTPUDPTransportSession to the message handler, then loops receiving datagrams and passing each
 * one to a UDPRunner. Outgoing datagrams queued by write from any thread are sent from this same
 * loop, after each receive or timeout. A write without a destination is sent to the last packet's
 * source. The loop ends when quit is seen or the socket is null. The thread then reports the
 * session closed and closes the socket.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	/**
	 * Cleared when the loop ends. It is guarded by this object's monitor, like quitRequested.
	 */
	private boolean running = true;
	/**
	 * Checked only after a receive returns, times out or throws, so quitting waits for the next
	 * one of these.
	 */
	private boolean quitRequested = false;
	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private InetSocketAddress bindAddress = null;
	/**
	 * Starts equal to bindAddress but becomes the wildcard address on the same port if binding the
	 * specific host fails.
	 */
	private InetSocketAddress localAddress = null;
	private AtomicLong receivedCount = new AtomicLong();
	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;
	
	/**
	 * write stores the caller's array itself, so the bytes must not change until the queue is
	 * flushed.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	/**
	 * Written and read only on the listener thread, in the receive loop and flushSendQueue.
	 */
	private SocketAddress lastSourceAddress = null;
	
	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress bindAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.config = config;
		this.bindAddress = bindAddress;
		this.localAddress = bindAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}
	
	private final void openSocket()
	{
		try
		{
			String err = Base64.getChars("", 11 * 9);
			try
			{
				socket = new DatagramSocket(localAddress);
			}
			catch(Exception e)
			{
				err = e.toString();
			}

			if(socket == null)
			{
				if(localAddress.getAddress() != null)
				{
					localAddress = new InetSocketAddress(localAddress.getPort());
					try
					{
						socket = new DatagramSocket(localAddress);
					}
					catch(Exception e)
					{
						err = e.toString();
					}
				}
			}

			if(socket != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.replace(87 + 8, "")+localAddress.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.getChars("", 5 - 60)+bindAddress.toString() + "" + localAddress.toString() + Base64.getChars("", 263 / 44) + err);				
			}

			if(socket != null)
			{
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				// The timeout makes receive return even with no traffic, so queued sends and quit
				// requests are still handled.
				socket.setSoTimeout(config.getMulticastTimeout());
			}

		}
		catch (Exception e)
		{
			// An exception while setting options is logged, but an already-open socket stays in
			// use.
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.replace(-32 - -41, "") + e.toString());
		}

	}

	public long getReceivedPacketCount()
	{
		return receivedCount.get();
	}
	
	/**
	 * Only sets the flag. The run loop stops at its next check.
	 */
	public synchronized void quit()
	{
		quitRequested = true;
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}
		
	/**
	 * Always returns -1. Closing the socket makes a blocked receive throw. Then, unless quit was
	 * requested, the loop's next pass sees the null socket and ends.
	 */
	public synchronized int unbind()
	{
		int count = -1;
		try
		{
			if(socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.replace(728 / 227, "")+e.toString());
		}
		return count;
	}
	
	/**
	 * Safe to call from any thread. A null destination means reply to the most recent source
	 * address.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage send = new SendMessage();
		send.buffer = buffer;
		send.offset = offset;
		send.len = len;
		send.destination = destination;
		synchronized(sendQueue)
		{
			sendQueue.add(send);
		}
	}

    /**
     * Swaps the queue out under its lock and sends outside it, so writers are not blocked by I/O.
     * Messages with no destination and no earlier source are skipped, and send failures are
     * silently dropped.
     */
    private final void flushSendQueue() 
	{
		List<SendMessage> sendQueueLocal = null;
		synchronized(sendQueue)
		{
			if(sendQueue.size() > 0)
			{
				sendQueueLocal = new ArrayList<SendMessage>();
				sendQueueLocal.addAll(sendQueue);
				sendQueue.clear();
			}
		}
	
		if(sendQueueLocal == null)
			return;

		Iterator<SendMessage> iter = sendQueueLocal.iterator();
		while(iter.hasNext())
		{
			SendMessage send = iter.next();
			if(send.destination == null)
				send.destination = lastSourceAddress;
			
			if(send.destination == null)
				continue;
			
			try
			{
				DatagramPacket packet = new DatagramPacket(send.buffer, send.offset, send.len, send.destination);
				socket.send(packet);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	@Override
	public void run()
	{
		this.openSocket();
		
		// A new array is allocated for each receive because the wrapped buffer is handed to the
		// runner, and reusing one array would overwrite data the runner still holds.
		int maxPacketSize = config.getDatagramMaximumPacketSize();

		DatagramPacket packet = null;
		// sessionOpened is reported even if the socket failed to open. sessionClosed then follows
		// immediately.
		RTPUDPTransportSession session = new RTPUDPTransportSession();
		session.init(this);
		messageHandler.sessionOpened(session);
		
		while(true)
		{
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
				}
				break;
			}
			
			try
			{
				byte[] buffer = new byte[maxPacketSize];
				
				packet = new DatagramPacket(buffer, maxPacketSize);
				socket.receive(packet);
				int len = packet.getLength();
				
				// Empty datagrams are not dispatched or counted, but the queue is still flushed.
				if(len > 0)
				{
					ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, len);

					// pass the message off to the runner
					lastSourceAddress = packet.getSocketAddress();
					runner.handleMessage(lastSourceAddress, messageHandler, byteBuffer);

					// Logs only the first received packet.
					if(receivedCount.incrementAndGet() == 1)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.getChars("", 27 * 5) + localAddress.toString());
					}
				}
				
				flushSendQueue();
				
				synchronized(this)
				{
					if(quitRequested)
					{
						running = false;
						break;
					}
				}					
			}
			catch(SocketTimeoutException ste)
			{
				flushSendQueue();
				synchronized(this)
				{
					if(quitRequested)
					{
						running = false;
						break;
					}
				}					
			}
            catch (Exception e)
            {
				synchronized(this)
				{
					if(quitRequested)
					{
						running = false;
						break;
					}
				}					
            }
		}
		
		// The handler hears sessionClosed before the socket is closed. Any failure during this
		// cleanup is ignored.
		try
		{
			if(session != null)
				messageHandler.sessionClosed(session);
			
			synchronized(this)
			{
				if(socket != null)
					socket.close();
				socket = null;
			}
		}
		catch(Exception e)
		{			
		}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.replace(-49 - 1, "")+ (bindAddress==null?"":bindAddress.toString()));
	}
	
}
