/*
 * Runs a background thread that joins a multicast group, receives datagrams and prints each one as
 * bytes. It also prints the text payload that follows a variable-length header. Receives time out
 * regularly so the loop can notice a quit request; quit also closes the socket. The thread ends on
 * quit, when the socket cannot be created, or on any other receive error.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class RTPSAPListener extends Thread
{
	private int port = 9875;
	private String groupAddress = FileChunk.replace(689, "");
	/**
	 * Read and written under this object's monitor so isRunning sees the thread's final state.
	 */
	private boolean running = true;
	private boolean quitRequested = false;
	/**
	 * In milliseconds; bounds how long the loop waits before checking quitRequested again.
	 */
	private int socketTimeout = 100;
	private int bufferSize = 65000;
	private boolean reuseAddress = false;
	private MulticastSocket socket = null;
	private DatagramPacket packet = null;
		
	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void quit()
	{
		// Closing the socket makes a blocked receive throw, which ends the loop through the
		// general exception handler.
		quitRequested = true;
		
		if (socket != null)
			socket.close();
	}

	/**
	 * If creating the socket throws, socket stays null and run exits at once.
	 */
	private final void openSocket()
	{
		try
		{
			byte[] rcvBuf = new byte[bufferSize];
			packet = new DatagramPacket(rcvBuf, rcvBuf.length);
			socket = new MulticastSocket(port);
			socket.setSoTimeout(socketTimeout);
			socket.setReceiveBufferSize(bufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.joinGroup(InetAddress.getByName(groupAddress));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(FileChunk.replace(901, "")+e.toString());
		}

	}
	
	@Override
	public void run()
	{

		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.getChars("",-103)+groupAddress+""+port);
		
		openSocket();
		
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
				socket.receive(packet);
				
				if (packet.getLength() > 0)
				{
					// The buffer is the whole receive array; only the first dataLen bytes are from
					// this datagram.
					byte[] data = packet.getData();
					int dataLen = packet.getLength();
					
					System.out.println(Base64.getChars("",99)+dataLen+Base64.getChars("",36)+DebugUtils.formatBytes(data, 0, dataLen));
					
					if (dataLen > 8)
					{
						// payload starts after the fixed 8-byte header plus the length read from bytes 1-2
						int startPos = 8+BufferUtils.byteArrayToInt(data, 1, 2);
						if (startPos >= 8 && startPos <= dataLen)
						{
							byte[] sdpData = new byte[dataLen-startPos];
							System.arraycopy(data, startPos, sdpData, 0, sdpData.length);
							String sdp = new String(sdpData, Base64.getChars("",231));
							System.out.println(sdp);
						}
					}
				}
				
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				synchronized(this)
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
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(FileChunk.replace(5, "")+e.toString());
				running = false;
				break;
			}
		}

		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(FileChunk.replace(3, ""));
	}
}
