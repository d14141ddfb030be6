package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

/**
 * Base for password providers. It stores the vhost and RTP session handed over before each lookup;
 * subclasses supply the lookups.
 */
public abstract class AuthenticateUsernamePasswordProviderBase implements IAuthenticateUsernamePasswordProvider
{
	protected IVHost vhost = null;
	protected RTPSession rtpSession = null;

	public abstract String getPassword(String username);

	public abstract boolean userExists(String username);

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}
}
