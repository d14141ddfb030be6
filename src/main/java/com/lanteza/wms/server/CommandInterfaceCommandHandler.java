/*
 * Keeps a registry from command names to ordered lists of handlers, with every read and write of
 * the map done under one lock object. Handlers can be registered directly or by class name, which
 * is instantiated by reflection. getCommand walks the list for a name in order and returns the
 * first handler whose canHandle accepts the request. The other read methods return copies, so
 * callers can iterate without holding the lock.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler 
{
	/**
	 * Keys are case-sensitive, and CommandInterface looks commands up by lowercased name.
	 */
	private Map<String, List<ICommandInterfaceCommand>> commands = new HashMap<String, List<ICommandInterfaceCommand>>();
	private Object lock = new Object();
	
	public void addCommand(String commandName, String handlerClass)
	{
		addCommand(commandName, handlerClass, -1);
	}

	public void addCommand(String commandName, ICommandInterfaceCommand handler)
	{
		addCommand(commandName, handler, -1);
	}
	
	/**
	 * Instantiates the class through its no-argument constructor; any failure, including a class
	 * that does not implement ICommandInterfaceCommand, is logged and nothing is registered.
	 */
	public void addCommand(String commandName, String handlerClass, int index) 
	{
	 	ICommandInterfaceCommand handler = null;
		try
		{
            Class cls = Class.forName(handlerClass);
            
            if (cls == null)
            {
                WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.replace(45-22,"")+handlerClass);
            }
            else
            {
                handler = (ICommandInterfaceCommand)cls.newInstance();
                
                if (handler == null)
                {
                    WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.getChars("", 35 - -6)+handlerClass);
                }
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(Base64.getChars("", 23*33)+e.toString());
        }
        
        if (handler != null)
        {
        	addCommand(commandName, handler, index);
        }
	}

	public void addCommand(String commandName, ICommandInterfaceCommand handler, int index) 
	{
        synchronized(lock)
        {
        	List<ICommandInterfaceCommand> commandHandlers = commands.get(commandName);
        	if (commandHandlers == null)
        	{
        		commandHandlers = new ArrayList<ICommandInterfaceCommand>();
        		commands.put(commandName, commandHandlers);
        	}
        	
        	// A negative or out-of-range index appends; with two handlers, index 1 inserts between
        	// them, while index 5 or -1 adds at the end.
        	if (index < 0 || index >= commandHandlers.size())
        		commandHandlers.add(handler);
        	else
        		commandHandlers.add(index, handler);
        }
	}
	
	public Set<String> getCommandNames()
	{
		// A copy is returned, so later registrations do not change a set the caller holds.
		Set<String> commandNames = new HashSet<String>();
        synchronized(lock)
        {
        	commandNames.addAll(commands.keySet());
        }
        return commandNames;
	}
	
	public List<ICommandInterfaceCommand> getCommands(String commandName)
	{
		List<ICommandInterfaceCommand> commandList = new ArrayList<ICommandInterfaceCommand>();
        synchronized(lock)
        {
        	List<ICommandInterfaceCommand> commandHandlers = commands.get(commandName);
        	if (commandHandlers != null)
        		commandList.addAll(commandHandlers);
        	
        }
		return commandList;
	}
	
	public ICommandInterfaceCommand getCommand(String commandName, CommandInterfaceRequestMessage request)
	{
		ICommandInterfaceCommand returnHandler = null;
        synchronized(lock)
        {
        	List<ICommandInterfaceCommand> commandHandlers = commands.get(commandName);
        	
        	if (commandHandlers != null)
        	{
	        	for(ICommandInterfaceCommand handler : commandHandlers)
	        	{
	        		boolean canHandle = false;
	        		try
	        		{
	        			// A handler whose canHandle throws is treated as unable to handle the
	        			// request, and the search moves on.
	        			canHandle = handler.canHandle(request);
	        		}
	        		catch(Exception e) {}
	        		
	        		if (canHandle)
	        		{
	        			returnHandler = handler;
	        			break;
	        		}
	        	}
        	}
        }
        
        return returnHandler;
	}
}
