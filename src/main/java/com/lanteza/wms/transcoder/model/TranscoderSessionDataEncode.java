package com.lanteza.wms.transcoder.model;

public class TranscoderSessionDataEncode
{
	private Object lock = new Object();

	/**
	 * Not synchronized. Replace the monitor before the object is shared between threads.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
