package com.lanteza.wms.plugin.test.serverlistener;

/**
 * Declares no members, so it holds no state or behaviour.
 */
public class ServerListenerWebMDemoPublisher
{
}
