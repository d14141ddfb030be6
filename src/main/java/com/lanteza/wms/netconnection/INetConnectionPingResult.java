package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	/**
	 * pingTime and pingId use the connection-relative millisecond clock.
	 */
	public void onResult(INetConnection conn, long pingTime, int pingId, boolean success);
}
