package com.lanteza.wms.httpstreamer.model;

/**
 * Gives access to the set of active HTTP streamer sessions.
 */
public interface IHTTPStreamerContext
{
	public HTTPStreamerSessions getSessions();
}
