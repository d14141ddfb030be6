package com.lanteza.wms.client;

import java.util.Date;

/**
 * Connection counter events. Each one carries the start time both as a Date and in milliseconds.
 */
public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date startTime, long startTimeMillis);
	public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int type, Date startTime, long startTimeMillis);
	public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean success, Date startTime, long startTimeMillis);
}
