package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

/**
 * Adapter through which HTTP streamer requests for a virtual host are served. It carries its own
 * properties, streamer item and ID, and it also resolves stream names and shuts down the sessions
 * it created.
 */
public interface IHTTPStreamerAdapter
{
	public WMSProperties getProperties();
	public void setProperties(WMSProperties properties);
	public HTTPStreamerItem getHTTPStreamerItem();
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	public IVHost getVHost();
	public void setVHost(IVHost vhost);
	public void init();
	public String getAdapterName();
	public String getID();
	public void setID(String ID);
	public boolean isLive(IApplicationInstance appInstance);
	public boolean isRepeater(IApplicationInstance appInstance);
	public boolean canHandle(String url);
	public int getIdleFrequency();
	public String getRepeaterName(IApplicationInstance appInstance, String inName);
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession);
	/**
	 * Returns the stream name split into parts. useRepeater decides whether a repeater name is
	 * looked up for the requested name.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, boolean useRepeater, String name);
	public String getHTTPDate();
	public String getStreamDomainStr(IApplicationInstance appInstance, String clientStreamName);
	public void service(IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp);
}
