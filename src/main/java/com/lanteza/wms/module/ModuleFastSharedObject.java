/*
 * Sets many shared object properties in one call and then wakes each affected client once. The
 * argument at PARAM1 is a mixed array whose keys combine a shared object name and a property name,
 * and an optional boolean after it picks the persistent or non-persistent shared objects of the
 * caller's application instance. All properties are set first while the clients of every touched
 * shared object are gathered into one set. Only after that loop does each gathered client get
 * doIdle, so a client holding several touched objects is idled once.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{
	
	public void setSharedObjectProperties(IClient client,RequestFunction function,AMFDataList paramsList)
	{
		
		try
        {
			Set<Client> sendSet = new HashSet<Client>();
			Set<String> vistSet = new HashSet<String>();

        	int paramIndex = PARAM1;

        	// Cast without a type check: any other type, or a missing argument, throws into the
        	// catch before anything is set.
        	AMFDataMixedArray propArray = (AMFDataMixedArray)paramsList.get(paramIndex++);
        	
        	boolean persistant = false;
        	// Without the optional second argument, the non-persistent shared objects are used.
        	if (paramIndex < paramsList.size())
        		persistant = paramsList.getBoolean(paramIndex++);
        	
        	WMSLogger logger = null;
        	// The logger is kept only when info level is enabled and is null otherwise, so each
        	// debug line below checks it first.
        	if (WMSLoggerFactory.getLogger(null).isInfoEnabled())
        		logger = WMSLoggerFactory.getLogger(null);
        	
        	if (logger != null)
        		logger.debug(Base64.getChars("", 3));

        	
			IApplicationInstance appInstance = getAppInstance(client);
			ISharedObjects sharedObjectList = appInstance.getSharedObjects(persistant);
        	
        	int len = propArray.size();
        	
        	ISharedObject sharedObjectVolitale = null;
	    	String lastName = "";  
	        for(int i=0;i<len;i++)
	        {
	        	String name = propArray.getKey(i);
	        	AMFData value = propArray.get(i);
	        	
	        	// Characters before the separator name the shared object and those after it name
	        	// the property; a key where the separator is not found is skipped.
	        	int ppos = name.indexOf("");
	        	if (ppos >= 0)
	        	{
	        		String sharedObjectName = name.substring(0,ppos);
	        		String propName = name.substring(ppos+1);
	        		
	        		ISharedObject sharedObject = null;
	        		
	        		// Consecutive keys with the same object name reuse the previous lookup,
	        		// including a null result, so keys grouped by object save lookups, while
	        		// interleaved names trigger a fresh lookup at each change.
	        		if (sharedObjectName.equals(lastName))
	        		{
	        			sharedObject = sharedObjectVolitale;
	        		}
	        		else
	        		{
	        			sharedObject = sharedObjectList.get(sharedObjectName);
	        			lastName = sharedObjectName;
	        			sharedObjectVolitale = sharedObject;
	        		}	        			
		        	
		        	if (sharedObject != null)
		        	{
		        		if (logger != null)
		        			logger.debug(Base64.getChars("", 861) + sharedObjectName +Base64.getChars("", -72)+ propName + "");
		        		
		        		sharedObject.setProperty(propName, value);

		        		// vistSet makes the client scan run once per shared object, however many
		        		// of its properties are set; sendSet, a HashSet, then keeps each client
		        		// once across objects by the client's equals and hashCode.
		        		if (!vistSet.contains(sharedObjectName))
		        		{
		        			Collection<SharedObjectClient> clientsList = sharedObject.getClients();
			
				            Iterator<SharedObjectClient> itr = clientsList.iterator();
				            while (itr.hasNext())
				            {
				            	SharedObjectClient sharedObjectClient = itr.next();
				            	Client sendClient = sharedObjectClient.getClient();
				            	sendSet.add(sendClient);
				            }
				            vistSet.add(sharedObjectName);
		        		}
		        	}
		        	else
		        	{
		        		// A key naming an unknown shared object is only logged, and the loop goes
		        		// on.
		        		if (logger != null)
		        			logger.debug(Base64.getChars("", 3) + sharedObjectName + Base64.getChars("", 5) + propName + Base64.getChars("", 403));
		        		
		        	}
	        	}
	        }

	        Iterator<Client> clientItr = sendSet.iterator();
            while (clientItr.hasNext())
            {
            	Client sendClient = clientItr.next();
    			if (logger != null)
    				logger.debug(Base64.getChars("", 80) + sendClient.getClientId());
            	sendClient.doIdle();
            }
            
        }
    	catch (Exception e)
        {
    		// An exception in the property loop leaves earlier properties set but sends no doIdle,
    		// because that loop runs afterwards; the error is logged and its stack printed, not
    		// rethrown.
    		getLogger().error(Base64.getChars("", 4) + e.toString());
    		e.printStackTrace();
        }
	}

}
