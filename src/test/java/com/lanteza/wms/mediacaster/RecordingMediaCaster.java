package com.lanteza.wms.mediacaster;

import com.lanteza.wms.stream.IMediaStreamPlay;

import org.apache.mina.common.IoSession;

import java.util.ArrayList;
import java.util.List;

/**
 * A media caster that connects to nothing and writes down what the stream map asks of it.
 */
public class RecordingMediaCaster extends MediaCaster
{
	/**
	 * Static and never reset, so tests read it as a difference.
	 */
	public static int created = 0;
	public List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	public boolean shutdown = false;

	public RecordingMediaCaster()
	{
		created++;
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		players.add(player);
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		players.remove(player);
	}

	public void sessionOpened(IoSession session)
	{
	}

	public void sessionClosed(IoSession session)
	{
	}

	/**
	 * Only records the call; there is no connection to close.
	 */
	public void shutdown(boolean blocking)
	{
		shutdown = true;
	}
}
