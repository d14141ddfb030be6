package com.lanteza.wms.server;

/**
 * Handler that says whether it takes a request, then writes its reply into the given response.
 */
public interface ICommandInterfaceCommand
{
	public boolean canHandle(CommandInterfaceRequestMessage requestInfo);
	public void invoke(CommandInterfaceRequestMessage requestInfo, CommandInterfaceResponseMessage responseInfo);
}
