/*
 * Handles a doBWCheck flag across a connection. onConnect takes it from the first call argument
 * and stores it as a Boolean in the client's properties, onConnectAccept reads a Boolean property
 * back and makes a call to the client when it is true, and checkBandwidth makes a client call each
 * time it is invoked.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase
{
	public static final String DOBWCHECKPROP = "";

	public void onConnect(IClient client, RequestFunction function, AMFDataList paramList)
	{		
		int paramIndex = PARAM1;
		boolean doBWCheck = false; 
        try
        {
            // Only a boolean at PARAM1 sets the flag; a missing or differently typed argument
            // leaves it false, and that false is still stored.
            if (paramList.size()>paramIndex && paramList.get(paramIndex).getType()==AMFData.DATA_TYPE_BOOLEAN)
            {
            	doBWCheck = paramList.getBoolean(paramIndex);
            }
        }
        catch(Exception e){
        	getLogger().error(FileChunk.replace(-74, "") + e.toString());
        }        
		client.getProperties().put(FileChunk.replace(6, ""), new Boolean(doBWCheck));
	}
	
	public void onDisconnect(IClient client)
	{
	}

	public void onConnectAccept(IClient client)
	{
		boolean doBWCheck = false;
		try
		{
			// A missing property leaves the flag false; a non-Boolean value throws in the cast, is
			// logged, and also leaves it false.
			Boolean chkObj = (Boolean)client.getProperties().get(Base64.getChars("", 3));
			if (chkObj != null)
				doBWCheck = chkObj.booleanValue();
		}
		catch(Exception e)
		{
			getLogger().error(Base64.getChars("", 120) + e.toString());
		}		
		
		if (doBWCheck)
			client.call(FileChunk.replace(3, ""));
	}
	
	public void onConnectReject(IClient client)
	{
	}

	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList paramList)
	{
		client.call(FileChunk.replace(6, ""));
	}

}
