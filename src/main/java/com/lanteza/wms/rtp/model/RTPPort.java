/*
 * Binds one RTP track's UDP endpoint through the stream's UDP transport and carries its traffic
 * both ways. setTrack must run before bind, because bind and getUDPTransport reach the transport,
 * vhost and stream through the track. bind passes this port as the message handler, so the
 * transport later calls sessionOpened, handleMessage and sessionClosed on it. Incoming datagrams
 * go to the handler set with setHandler, and sendResponse writes over the session the transport
 * opened. The first sendResponse decides once whether traffic is interleaved or sent over UDP.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;
	private String inIpAddress = FileChunk.replace(-21 - 26, "");
	private String outIpAddress = FileChunk.replace(95 + 95, "");
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	private boolean multicast = false;
	/**
	 * Time-to-live handed to the transport in bind, so setTTL only affects later binds.
	 */
	private int ttl = 63;
	private int addressCount = 1;
	/**
	 * Address returned by the transport's bind; it is non-null only while bound and is the key
	 * unbind passes back to the transport.
	 */
	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession session = null;
	private IUDPTransportOutgoingConnection outConnection = null;
	
	/**
	 * Delivery decision made by the first sendResponse that finds an open session: 0 means
	 * undecided, 1 means interleaved with no UDP writes, and -1 means UDP.
	 */
	private int interleaveState = 0;
	
	/**
	 * When the track has a stream, bind overwrites this from the stream, so a value set through
	 * setBlockUDPOut before bind does not survive it.
	 */
	private boolean blockUDPOut = false;
	
	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;
		
		// Multicast flags for each direction are computed once from the addresses given here.
		inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}

	public RTPTrack getTrack()
	{
		return track;
	}
	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}
	
	public IUDPTransport getUDPTransport()
	{
		// The stream picks the transport by the multicast flag; a null track makes this throw.
		return track.getRTPStream().getUDPTransport(multicast);
	}
	
	public String getInIpAddress()
	{
		return inIpAddress;
	}

	public String getOutIpAddress()
	{
		return outIpAddress;
	}

	public int getInPort()
	{
		return inPort;
	}

	public int getOutPort()
	{
		return outPort;
	}

	public void bind(int direction)
	{
		try
		{
			if (boundAddress != null)
				unbind();

			IUDPTransport udpt = getUDPTransport();
			
			IVHost vhost = track.getVHost();
			udpt.setRTPContext(vhost.getRTPContext());
			udpt.setTimeToLive(ttl);
			InetAddress iaddr = null;
			// The multicast interface comes from an application RTP property. A missing
			// application or property leaves it null. A lookup or resolve failure is only logged,
			// and bind still goes on with a null interface.
			try
			{
				IApplicationInstance appWrapper = track.getRTPStream().getAppInstance();
				if (appWrapper != null)
				{
					String outStr = appWrapper.getRTPProperties().getPropertyStr(Base64.getChars("", -47 - -30), null);
					if (outStr != null)
						iaddr = InetAddress.getByName(outStr);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(FileChunk.replace(-33 - 9, "") + e.toString());
			}
			udpt.setMulticastInterfaceAddress(iaddr);
			
			RTPUDPDatagramConfig datagramConfig = null;
			// Direction 1 selects the vhost's incoming datagram config; any other value selects
			// the outgoing one.
			if (direction == 1)
				datagramConfig = vhost.getRTPDatagramConfigIncoming();
			else
				datagramConfig = vhost.getRTPDatagramConfigOutgoing();
			
			RTPStream rtpStream = track.getRTPStream();
			if(rtpStream != null)
			{
				blockUDPOut = rtpStream.isBlockUDPOut();
			}
			
			// On any failure in this method the error is logged and boundAddress stays null,
			// because any prior binding was already cleared above.
			boundAddress = udpt.bind(datagramConfig, this, inIpAddress, inPort, outIpAddress, outPort, direction);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.getChars("", 47 - -61)+e.toString());
			e.printStackTrace();
		}
	}
	
	public void unbind()
	{
		try
		{
			if (boundAddress != null)
				getUDPTransport().unbind(boundAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.getChars("", 746 / 121)+e.toString());
		}
		finally
		{
			// Cleared even when the transport's unbind throws, so a later bind or unbind does not
			// try this address again.
			boundAddress = null;
		}
	}

	public void shutdown()
	{
		unbind();
	}

	public synchronized IRTPMessageHandler getHandler()
	{
		return handler;
	}

	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}
	
	/**
	 * Does nothing when no outgoing connection is set, and swallows any send error.
	 */
	public void sendMessage(byte[] b, int off, int len)
	{
		try
		{
			if (outConnection != null)
				outConnection.sendMessage(b, off, len);
		}
		catch (Exception e)
		{
		}
	}

	public void sendResponse(byte[] b)
	{
		sendResponse(b, 0, b.length, null);
	}

	public void sendResponse(byte[] b, int off, int len)
	{
		sendResponse(b, off, len, null);
	}

	public void sendResponse(byte[] b, int off, int len, SocketAddress addr)
	{
		
		// Holding the port's monitor stops sessionOpened and sessionClosed from changing the
		// session during the decision and the write.
		synchronized (this)
		{
			if (session == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(FileChunk.replace(463 / 135, ""));
				return;
			}
			
			// determine if we're interleaved or not
			if(interleaveState >= 0)
			{
				// interleaved: nothing is sent over UDP
				if(interleaveState != 0)
					return;

				// Reached only while undecided. In play mode with forced RTSP interleaving, the
				// port switches to interleaved and drops this write and every later UDP write.
				// Otherwise it settles on UDP for good.
				RTPStream rtpStream = track.getRTPStream();
				if( rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved() )
				{
					interleaveState = 1;
					return;
				}

				// disable interleave in all other cases
				interleaveState = -1;

				if(blockUDPOut)
				{
					WMSLoggerFactory.getLogger(RTPPort.class).info(FileChunk.replace(91 + 113, ""));
				}
			}
			
			try
			{
				// By this point interleaveState is -1, so the write happens only when blockUDPOut
				// is false; write errors are logged and not rethrown.
				if( !blockUDPOut || interleaveState >= 0 )
					session.write(b, off, len, addr);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.getChars("", 308 / 59)+e.toString());
			}
		}
	}

	public synchronized void sessionOpened(IUDPTransportSession session)
	{
		this.session = session;
		if(track != null)
		{
			RTPStream rtpStream = track.getRTPStream();
			if(rtpStream != null)
			{
				int deliveryDelay = rtpStream.getUDPManagedDeliveryDelay();
				int deliveryCount = rtpStream.getUDPManagedDeliveryCount();
				// Managed delivery is set up only when delay and count are both positive, the
				// session is MINA-backed and the stream has an application instance. The two
				// values are stored on the underlying MINA session as Integer attributes.
				if(deliveryDelay > 0 && deliveryCount > 0)
				{
					if(session instanceof RTPUDPTransportMinaSession)
					{
						IApplicationInstance appInstance = rtpStream.getAppInstance();
						if(appInstance != null)
						{
							WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.getChars("", 228 / 60)+appInstance.getContextStr()+""+rtpStream.getStreamName()+FileChunk.replace(-27 - 3, "")+deliveryCount+Base64.getChars("", 51 + 61)+deliveryDelay);
							RTPUDPTransportMinaSession minaSession = (RTPUDPTransportMinaSession)session;

							minaSession.session.setAttribute(FileChunk.replace(396 / 96, ""), new Integer(deliveryDelay));
							minaSession.session.setAttribute(FileChunk.replace(56 - 48, ""), new Integer(deliveryCount));
						}
					}
				}
			}
		}
	}

	public synchronized void sessionClosed(IUDPTransportSession session)
	{
		this.session = null;
	}

	/**
	 * The backing array is passed from offset 0 up to the buffer's limit, so the buffer's position
	 * is ignored. A message that arrives with no handler set is dropped, and a non-ByteBuffer
	 * argument fails the cast and is logged.
	 */
	public void handleMessage(SocketAddress addr, Object buf)
	{
		try
		{
			ByteBuffer bb = (ByteBuffer) buf;
			if (handler != null)
			{			
				byte[] b = bb.array();
				handler.handleMessage(addr, b, 0, bb.limit());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.replace(59 * 15, "")+e.toString());
			e.printStackTrace();
		}	
	}

	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}
	
	public boolean isMulticast()
	{
		return multicast;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
}
