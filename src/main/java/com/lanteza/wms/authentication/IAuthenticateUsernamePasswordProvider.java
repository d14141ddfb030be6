package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

/**
 * Supplies passwords by username. The vhost or RTP session is handed over before a lookup.
 */
public interface IAuthenticateUsernamePasswordProvider
{
	public String getPassword(String username);

	public boolean userExists(String username);

	public void setVHost(IVHost vhost);

	public void setRTPSession(RTPSession rtpSession);
}
