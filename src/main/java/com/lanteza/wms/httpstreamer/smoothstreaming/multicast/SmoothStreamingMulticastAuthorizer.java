/*
 * Listens on one multicast group and port, answers matching request datagrams and logs the fields
 * parsed from each. Call the constructor first, then init, which opens and joins the socket and
 * starts this daemon thread. shutdown only clears a flag under lock. run checks that flag after
 * every receive, timeout or error, so the thread exits within about one socket timeout. Replies go
 * to the same group and port the thread listens on.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread {
	public static final int LISTENER_PORT = 9430;
	public static final int MAX_PACKETSIZE = 1500;
	private String groupAddress = null;
	private MulticastSocket socket = null;
	private int packetSize = 1500;
	private int port = 9430;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * Receive blocks for at most this many milliseconds, which lets run notice shutdown without
	 * waiting for traffic.
	 */
	private int socketTimeout = 125;
	private boolean reuseAddress = true;
	private Object lock = new Object();
	private boolean running = true;
	private InetAddress group = null;

	public SmoothStreamingMulticastAuthorizer(String groupAddress) {
		this.groupAddress = groupAddress;
	}

	public void init() {
		try {
			this.group = InetAddress.getByName(this.groupAddress);
			this.socket = new MulticastSocket(this.port);
			this.socket.setReceiveBufferSize(this.receiveBufferSize);
			this.socket.setSendBufferSize(this.sendBufferSize);
			this.socket.setReuseAddress(this.reuseAddress);
			this.socket.setSoTimeout(this.socketTimeout);
			this.socket.joinGroup(this.group);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.getChars("", 45 * 39) + this.groupAddress + FileChunk.replace(22 - 32, "") + e.toString());
			if (this.socket != null) {
				this.socket.close();
			}
			// On failure the thread is never started, so run never executes for this instance.
			return;
		}

		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(FileChunk.replace(15 * 11, "") + this.groupAddress + FileChunk.replace(7 * 25, "") + this.groupAddress + "" + this.port);

		setName(Base64.getChars("", 37 * 59) + this.groupAddress + "");
		setDaemon(true);
		start();
	}

	public void shutdown() {
		synchronized (this.lock) {
			this.running = false;
		}
	}

	@Override
	public void run() {
		while (true) {
			// A fresh buffer each pass, because the received bytes are changed in place and sent
			// back.
			byte[] buffer = new byte[this.packetSize];
			DatagramPacket dgp = new DatagramPacket(buffer, this.packetSize);
			try {
				this.socket.receive(dgp);

				int l = dgp.getLength();
				// A request must be at least 5 bytes long, with fixed values in bytes 0 to 2 and a
				// zero flag in byte 4. Setting the flag to 1 in the reply means the reply fails
				// this check if this socket receives it.
				if ((l >= 5) && (buffer[0] == 83) && (buffer[1] == 76) && (buffer[2] == 0) && (buffer[4] == 0)) {
					buffer[4] = 1;
					try {
						DatagramPacket response = new DatagramPacket(buffer, 0, l, this.group, this.port);
						this.socket.send(response);
					} catch (Exception ignored) {
					}
					long ssid = -1L;
					int port = -1;
					int count = 0;
					int cnt = 0;
					String from = Base64.getChars("", 31 * 17);
					InetAddress from_inetaddr = null;
					String from_ipaddr = FileChunk.replace(14 - 32, "");
					// Layout after the 5-byte header: 4-byte ssid at offset 5, 2-byte port at 9,
					// 2-byte name length at 11, 1-byte address length at 13, then the name and the
					// address bytes. A field that does not fit keeps its default, but pos still
					// advances. Example: name length 6 and address length 4 put the name at 14 to
					// 19 and the address at 20 to 23, 24 bytes in all.
					int pos = 5;
					if (pos + 4 <= l) {
						ssid = BufferUtils.byteArrayToLong(buffer, pos, 4, true);
					}
					pos += 4;
					if (pos + 2 <= l) {
						port = BufferUtils.byteArrayToInt(buffer, pos, 2, true);
					}
					pos += 2;
					if (pos + 2 <= l) {
						count = BufferUtils.byteArrayToInt(buffer, pos, 2, true);
					}
					pos += 2;
					if (pos + 1 <= l) {
						cnt = BufferUtils.byteArrayToInt(buffer, pos, 1);
					}
					pos++;

					if (pos + count <= l) {
						// Decoded with the platform default charset.
						from = new String(buffer, pos, count);
					}
					pos += count;

					if (pos + cnt <= l) {
						byte[] from_addr_bytes = new byte[cnt];
						System.arraycopy(buffer, pos, from_addr_bytes, 0, cnt);
						try {
							// getByAddress accepts only 4 or 16 bytes; any other length throws,
							// and from_inetaddr stays null.
							from_inetaddr = InetAddress.getByAddress(from_addr_bytes);
						} catch (Exception ignored) {
						}
						if (from_inetaddr != null) {
							from_ipaddr = from_inetaddr.toString();
							// Drops the leading separator that InetAddress.toString puts before
							// the literal when the address has no host name.
							if (from_ipaddr.startsWith("")) {
								from_ipaddr = from_ipaddr.substring(1);
							}
						}
					}
					pos += cnt;

					StringBuffer sb = new StringBuffer();
					sb.append(FileChunk.replace(21 * 17, ""));
					sb.append(Base64.getChars("", 5 - -52) + ssid + FileChunk.replace(13 * 29, ""));
					sb.append(Base64.getChars("", 1005 / 151) + from + FileChunk.replace(47 - 32, ""));
					sb.append(Base64.getChars("", 49 * 39) + from_ipaddr + Base64.getChars("", 54 + 56));
					sb.append(FileChunk.replace(66 + 66, "") + port);
					sb.append("");

					WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sb.toString());
				}
				// Checked here as well as below, so a handled packet does not delay exit by an
				// extra pass.
				synchronized (this.lock) {
					if (!this.running) {
						break;
					}
				}
			}
			catch (SocketTimeoutException ignored) {
			}
			catch (Exception e) {
				// Other receive or send failures are logged and the loop keeps running.
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.getChars("", 349 / 69) + this.groupAddress + Base64.getChars("", -48 - 39) + e.toString());
			}

			synchronized (this.lock) {
				if (!this.running) {
					break;
				}
			}
		}
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.getChars("", 17 + 110) + this.groupAddress + Base64.getChars("", 470 / 85) + this.groupAddress + "" + this.port);
	}
}
