package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

/**
 * Session lifecycle hooks, including periodic idle passes, for one connection.
 */
public interface INetConnectionIdle
{
	public void onIdle(INetConnection conn, IoSession session);

	public void onSessionOpened(INetConnection conn, IoSession session);

	public void onSessionClosed(INetConnection conn, IoSession session);
}
