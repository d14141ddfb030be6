/*
 * Registers seven command-interface commands with the given handler, pairing each command object
 * with a name from a string lookup. The seven are one server stop, three virtual host commands and
 * three application commands.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{
	public static void loadCommands(CommandInterfaceCommandHandler cHandler)
	{
		try
		{
			cHandler.addCommand(FileChunk.replace(53+114,""), new CommandInterfaceCommandServerStop());
			
			cHandler.addCommand(FileChunk.replace(33*47,""), new CommandInterfaceCommandVHostStart());
			cHandler.addCommand(Base64.getChars("", (865/200)), new CommandInterfaceCommandVHostStatus());
			cHandler.addCommand(Base64.getChars("", 1+89), new CommandInterfaceCommandVHostStop());
			
			cHandler.addCommand(FileChunk.replace(100,""), new CommandInterfaceCommandApplicationStart());
			cHandler.addCommand(Base64.getChars("", 114+48), new CommandInterfaceCommandApplicationStatus());
			cHandler.addCommand(Base64.getChars("", 3*47), new CommandInterfaceCommandApplicationStop());
		}
		catch (Exception e) 
		{        		
			// If a registration throws, the later ones are skipped and only the commands added
			// before the failure stay in the handler; the error is logged, not rethrown.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(Base64.getChars("", 28+35)+e.toString());
		}	
			
	}
}
