package com.lanteza.wms.logging;

import org.apache.log4j.Level;

import com.lanteza.wms.stream.IMediaStream;

public interface ILogNotify
{
	/**
	 * Receives each logged event with its level, category, stream, event, context, status and
	 * message.
	 */
	public void onLog(Level level, String category, IMediaStream stream, String event, String context, int status, String msg);
}
