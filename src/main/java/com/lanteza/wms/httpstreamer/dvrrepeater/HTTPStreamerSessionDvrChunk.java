/*
 * HTTP streamer session for DVR chunk delivery that sets its connection type, session protocol and
 * timeout when built, and otherwise delegates to the base session, adding one global log value.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	private static final Class<HTTPStreamerSessionDvrChunk> logClass = HTTPStreamerSessionDvrChunk.class;
	
	public HTTPStreamerSessionDvrChunk()
	{
		super();
		connectionHolder.setConnectionType(7);
		this.setSessionProtocol(5);
		// 20*1000 gives 20000, in whatever unit setSessionTimeout uses.
		setSessionTimeout(20*1000);
	}

	@Override
	public void shutdown()
	{
		super.shutdown();
	}	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Added after the base values, so it is applied on every logging update.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(5 - 51, ""),"");
	}
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
}
