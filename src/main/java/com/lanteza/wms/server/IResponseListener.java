package com.lanteza.wms.server;

/**
 * Told when the writing of an RtmpResponseMessage starts and when it stops.
 */
public interface IResponseListener
{
	public void onResponseWriteStart(RtmpResponseMessage responseMessage);
	public void onResponseWriteStop(RtmpResponseMessage responseMessage);
}
