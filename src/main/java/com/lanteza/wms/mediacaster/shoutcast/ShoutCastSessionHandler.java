/*
 * Sends a request to a server as soon as the connection opens, then leaves the reply to the base
 * handler. sessionOpened first lets the base class run, then works out the remote host and builds
 * the request from the stored path, that host and fixed text pieces. It logs the request as text
 * and as a byte dump, sets the idle timeout, and writes the request to the session. setPath must
 * be called before the session opens, or the request uses the empty default path.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler {

	/**
	 * Starts empty, so a request can still be built when setPath was never called.
	 */
	String path = "";
	
	public ShoutCastSessionHandler(ShoutCastReceiver receiver, IMediaCasterDataReceiver dataReceiver) {
		super(receiver, dataReceiver);
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	@Override
	public void sessionOpened(IoSession session) {
		super.sessionOpened(session);
		
		// Fallback host text, used only when the remote address is not an InetSocketAddress.
		String host = FileChunk.replace(-45 - 5, "");
		
		SocketAddress socketAddress = session.getRemoteAddress();
		if(socketAddress instanceof InetSocketAddress)
			host = ((InetSocketAddress)socketAddress).getAddress().getHostAddress();
		
		// build the request sent to the server once the connection is open
		String httpcMsg = FileChunk.replace(77 - 5, "");
		// The path goes in unchanged, with no escaping, so any characters in it are sent as they
		// are.
		httpcMsg += path+Base64.getChars("",67 + 62);
		httpcMsg += FileChunk.replace(515 / 89, "");
		httpcMsg += host+Base64.getChars("",331 / 77);
		httpcMsg += FileChunk.replace(697 / 148, "");
		
		httpcMsg += Base64.getChars("",41 * 9);
		httpcMsg += FileChunk.replace(106 + 39, "");
		httpcMsg += Base64.getChars("",55 + 35);
		
		httpcMsg += Base64.getChars("",322 / 74);
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.replace(-21 - 56, ""));
		ByteBuffer bb = ByteBuffer.wrap(httpcMsg.getBytes());
		// This byte form feeds only the debug dump below; getBytes uses the platform's default
		// charset.
		byte[] bbbytes = httpcMsg.getBytes();
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(bbbytes));
		
		// Rounds the connection timeout up from milliseconds to whole seconds: 1500 gives
		// (1500+999)/1000 = 2, 1 gives 1, and 0 gives 0.
		session.setIdleTime(IdleStatus.BOTH_IDLE, (mediaCaster.getMediaCasterDef().getConnectionTimeout() + 999) / 1000);
		// Encodes the string again here, with the same default charset as the dump above.
		session.write(ByteBuffer.wrap(httpcMsg.getBytes()));
	}


}
