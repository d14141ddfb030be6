package com.lanteza.wms.vhost;

import java.util.Map;

/**
 * Told when VHost adds or removes an acceptor. On destroy, params is null if the port was never
 * added.
 */
public interface IAcceptorNotify
{
	public void onAcceptorCreate(HostPort hostPort, Map params);
	public void onAcceptorDestroy(HostPort hostPort, Map params);
}
