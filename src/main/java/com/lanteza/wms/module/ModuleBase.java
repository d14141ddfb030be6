/*
 * Gives modules static helpers for handling calls that arrive as an AMFDataList, where item 0
 * holds the method name, item 1 holds a result ID and call arguments start at item 3, while
 * callback lists put their arguments from item 1. The string, number and boolean getters read one
 * item by index and fall back to a default when the index is past the end or the item has another
 * type. The sendResult overloads and the two onStatus error senders each build a ResponseFunction
 * and add it to the client's response functions. invokePrevious hands a call on to the module
 * functions of the client's application instance.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public abstract class ModuleBase
{	
	
	/**
	 * Indices into a call's params list: the method name sits at 0 and the first argument at 3,
	 * while item 1 is read as the result ID by isSendResult and sendResult.
	 */
	public static final int PARAMMETHODNAME = 0;
	public static final int PARAM1=3;
	public static final int PARAM2=4;
	public static final int PARAM3=5;
	public static final int PARAM4=6;
	public static final int PARAM5=7;
	public static final int PARAM6=8;
	public static final int PARAM7=9;
	public static final int PARAM8=10;
	public static final int PARAM9=11;
	public static final int PARAM10=12;
	
	/**
	 * Indices for callback lists, whose arguments start at 1 rather than 3.
	 */
	public static final int CALLBACK_PARAM1=1;
	public static final int CALLBACK_PARAM2=2;
	public static final int CALLBACK_PARAM3=3;
	public static final int CALLBACK_PARAM4=4;
	public static final int CALLBACK_PARAM5=5;
	public static final int CALLBACK_PARAM6=6;
	public static final int CALLBACK_PARAM7=7;
	public static final int CALLBACK_PARAM8=8;
	public static final int CALLBACK_PARAM9=9;
	public static final int CALLBACK_PARAM10=10;
	
	public static final String PLAYTRANSITIONSTR_APPEND = "";
	public static final String PLAYTRANSITIONSTR_RESET = "";
	public static final String PLAYTRANSITIONSTR_STOP = "";
	public static final String PLAYTRANSITIONSTR_SWAP = "";
	public static final String PLAYTRANSITIONSTR_SWITCH = "";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = "";

	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public static final int PLAYTRANSITION_STOP = 10;
	public static final int PLAYTRANSITION_SWAP = 12;
	public static final int PLAYTRANSITION_SWITCH = 13;
	public static final int PLAYTRANSITION_UNKNOWN = 14;
	
	/**
	 * Counts the arguments after the three leading items, so a list of size 5 gives 2, meaning
	 * PARAM1 and PARAM2 are present; a list shorter than 3 gives a negative count.
	 */
	protected static int getParamCount(AMFDataList paramsList)
	{
		return paramsList.size()-3;
	}

	/**
	 * Same idea as getParamCount with one leading item, so a callback list of size 4 has 3
	 * arguments.
	 */
	protected static int getCallbackParamCount(AMFDataList paramsList)
	{
		return paramsList.size()-1;
	}
	
	protected static int getParamType(AMFDataList paramsList,int index)
	{
		// 5 is returned when the index is past the end or the item there is null; otherwise the
		// item's own type code comes back.
		int paramType = 5;
		if (paramsList.size() > index)
		{
			AMFData amfdata = paramsList.get(index);
			if (amfdata != null)
				paramType = amfdata.getType();
 		}
 		return paramType;
	}  

	/**
	 * Returns the raw item with no type check, or null when the index is out of range.
	 */
	protected static AMFData getParam(AMFDataList paramsList,int index)
	{
		AMFData amfdata = null;
		if (paramsList.size() > index)
		{
			amfdata = paramsList.get(index);
 		}
 		return amfdata;
	}  

	protected static AMFDataMixedArray getParamMixedArray(AMFDataList paramsList,int index)
	{
		AMFDataMixedArray obj = null;
		// The cast is unchecked, so an item of another type throws ClassCastException, while an
		// out-of-range index gives null.
		if (paramsList.size() > index)
			obj = (AMFDataMixedArray)paramsList.get(index);
 		return obj;
	}  

	protected static AMFDataObj getParamObj(AMFDataList paramsList,int index)
	{
		AMFDataObj obj = null;
		// Same unchecked cast as getParamMixedArray, here to AMFDataObj.
		if (paramsList.size() > index)
			obj = (AMFDataObj)paramsList.get(index);
 		return obj;
	}  
	

	protected static String getParamString(AMFDataList paramsList,int index)
	{
		// Delegates with a null default, so a missing argument and an explicit AMF null both yield
		// null.
		return getParamString(paramsList, index, null);
	}  

	protected static String getParamString(AMFDataList paramsList,int index,String def)
	{
		String paramStr = def;
		if (paramsList.size() > index)
		{
			AMFData amfdata = paramsList.get(index);
				// A string item gives its value, and an AMF null item forces null even over a
				// non-null default; any other type keeps def.
				if (amfdata.getType() == AMFData.DATA_TYPE_STRING)
				paramStr = (String)amfdata.getValue();
			else if (amfdata.getType() == AMFData.DATA_TYPE_NULL)
				paramStr = null;
 		}
 		return paramStr;
	}  

	protected static Date getParamDate(AMFDataList paramsList,int index)
	{
		Date paramDate = null;
		if (paramsList.size() > index)
		{
			AMFData amfdata = paramsList.get(index);
			// Only a date-typed item is read; any other type or a missing index gives null, as
			// there is no default overload.
			if (amfdata.getType() == AMFData.DATA_TYPE_DATE)
				paramDate = (Date)amfdata.getValue();
		}

		return paramDate;
	}  
	
	protected static int getParamInt(AMFDataList paramsList,int index)
	{
		return getParamInt(paramsList, index, 0);
	}  

	protected static int getParamInt(AMFDataList paramsList,int index,int def)
	{
		int paramInt = def;
		if (paramsList.size() > index)
		{
			AMFData amfdata = paramsList.get(index);
			// AMF numbers are Doubles, and intValue truncates toward zero, so 2.9 gives 2 and -2.9
			// gives -2, while values beyond the int range clamp to its limits; non-number items
			// keep def.
			if (amfdata.getType() == AMFData.DATA_TYPE_NUMBER)
				paramInt = ((Double)amfdata.getValue()).intValue();
 		}
 		return paramInt;
	}  
	
	protected static double getParamDouble(AMFDataList paramsList,int index)
	{
		return getParamDouble(paramsList, index, 0.0);
	}  

	protected static double getParamDouble(AMFDataList paramsList,int index,double def)
	{
		double paramDouble = def;
		if (paramsList.size() > index)
		{
			AMFData amfdata = paramsList.get(index);
			// The Double is unboxed with no conversion; non-number items keep def.
			if (amfdata.getType() == AMFData.DATA_TYPE_NUMBER)
				paramDouble = (Double)amfdata.getValue();
 		}
 		return paramDouble;
	}  
	
	protected static long getParamLong(AMFDataList paramsList,int index)
	{
		return getParamLong(paramsList, index, 0);
	}  

	protected static long getParamLong(AMFDataList paramsList,int index,long def)
	{
		long paramLong = def;
		if (paramsList.size() > index)
		{
			AMFData amfdata = paramsList.get(index);
			// longValue truncates like getParamInt but keeps whole values up to the long range, so
			// 3.0e10 survives here where getParamInt would clamp it.
			if (amfdata.getType() == AMFData.DATA_TYPE_NUMBER)
				paramLong = ((Double)amfdata.getValue()).longValue();
 		}
 		return paramLong;
	}  

	protected static boolean getParamBoolean(AMFDataList paramsList,int index)
	{
		return getParamBoolean(paramsList, index, false);
	}  
	
	protected static boolean getParamBoolean(AMFDataList paramsList,int index,boolean def)
	{
		boolean paramBoolean = def;
		if (paramsList.size() > index)
		{
			AMFData amfdata = paramsList.get(index);
				// A boolean item is used as is; a string item becomes true only when it equals one
				// of two fixed strings ignoring case, and false otherwise, so def applies only to
				// a missing index or another type.
				if (amfdata.getType() == AMFData.DATA_TYPE_BOOLEAN)
				paramBoolean = (Boolean)amfdata.getValue();
			else if (amfdata.getType() == AMFData.DATA_TYPE_STRING)
			{
				String value = (String)amfdata.getValue();
				paramBoolean = value.compareToIgnoreCase(Base64.getChars("",63))==0 || value.compareToIgnoreCase(Base64.getChars("", 1125))==0;
			}
		}
 		return paramBoolean;
	}  

	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}

	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}
	
	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}

	protected static boolean isSendResult(AMFDataList paramsList)
	{
		boolean hasResultHandler = false;
		// Item 1 must exist and hold a number; a result ID above zero means the caller asked for a
		// reply, and zero or less means none.
		double nResultID = (Double)paramsList.get(1).getValue();
		if (nResultID > 0.0)
			hasResultHandler = true;
		return hasResultHandler;
	}
	
	protected static boolean sendResult(IClient client,AMFDataList paramsList,String val)
	{
		
		boolean success = false;
		// Same result-ID test as isSendResult; when it passes, a default message tagged with that
		// ID and carrying val is added to the client's response functions and true is returned,
		// otherwise nothing is added and false comes back.
		double nResultID = (Double)paramsList.get(1).getValue();
		if (nResultID > 0.0)
		{
			ResponseFunction resultFunction = new ResponseFunction(client);
			resultFunction.createDefaultMessage(FileChunk.replace(134, ""), nResultID);
			resultFunction.addBody(new AMFDataItem(val));
			client.getRespFunctions().add(resultFunction);
			success = true;
		}
		
		return success;
	}
	
	protected static boolean sendResult(IClient client,AMFDataList paramsList,boolean val)
	{
		
		boolean success = false;
		double nResultID = (Double)paramsList.get(1).getValue();
		if (nResultID > 0.0)
		{
			ResponseFunction resultFunction = new ResponseFunction(client);
			resultFunction.createDefaultMessage(FileChunk.replace(1653, ""), nResultID);
			resultFunction.addBody(new AMFDataItem(val));
			client.getRespFunctions().add(resultFunction);
			success = true;
		}
		
		return success;
	}
	
	protected static boolean sendResult(IClient client,AMFDataList paramsList,int val)
	{
		// Widens to double so the value travels as an AMF number, e.g. 7 is sent as 7.0.
		return sendResult(client, paramsList, (double)val);
	}

	protected static boolean sendResult(IClient client,AMFDataList paramsList,double val)
	{
		
		boolean success = false;
		double nResultID = (Double)paramsList.get(1).getValue();
		if (nResultID > 0.0)
		{
			ResponseFunction resultFunction = new ResponseFunction(client);
			resultFunction.createDefaultMessage(Base64.getChars("", 6), nResultID);
			resultFunction.addBody(new AMFDataItem(val));
			client.getRespFunctions().add(resultFunction);
			success = true;
		}
		
		return success;
	}
	
	protected static boolean sendResult(IClient client,AMFDataList paramsList,AMFData amfData)
	{
		boolean success = false;
		double nResultID = (Double)paramsList.get(1).getValue();
		if (nResultID > 0.0)
		{
			ResponseFunction resultFunction = new ResponseFunction(client);
			resultFunction.createDefaultMessage(Base64.getChars("", 6), nResultID);
			// The caller's AMFData becomes the body as it stands, with no AMFDataItem wrapper.
			resultFunction.addBody(amfData);
			client.getRespFunctions().add(resultFunction);
			success = true;
		}
		
		return success;
	}
	
	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);		
	}
	
	protected static IMediaStream getStream(IClient client,RequestFunction function)
	{
		IMediaStream stream = null;
		// The request's source ID names the stream; 0 or below returns null without a lookup.
		int streamID = function.getSrc();
		if (streamID > 0)
			stream = getAppInstance(client).getStreams().getStream(client, streamID);
		return stream;
	}

	/**
	 * Invokes the previous module method
	 */
	protected static void invokePrevious(Object self,IClient client, RequestFunction function, AMFDataList paramsList) 
	{
		// Each link from client to application instance to module functions is null-checked, and a
		// null anywhere makes the call a silent no-op.
		if (client != null)
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if (appInstance != null)
			{
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				if (moduleFunctions != null)
				{
					// The method name at item 0 selects what to invoke, and self is passed along
					// with the request unchanged.
					String methodName = paramsList.getString(PARAMMETHODNAME); 
					moduleFunctions.invokePrevious(methodName, self, client, function, paramsList);
				}
			}
		}
	}

	/**
	 * Invokes the previous module method
	 */
	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList paramsList) 
	{
		// Instance form for subclasses, passing this as self.
		invokePrevious(this,client, function, paramsList);
	}


	/**
	 * Sends an onStatus error message to the client
	 * @param client				the client to send the message to
	 * @param code					the code to pass in the onStatus error message
	 * @param description			the description to add in the onStatus error message
	 */
	protected static void sendClientOnStatusError(IClient client,String code,String description)
	{
		try
		{
			Object responsePacket = null;
			ResponseFunction responseFunction = new ResponseFunction(client);
			// Sent with result ID 0.0, unlike sendResult, which only sends when the ID is
			// positive.
			responseFunction.createDefaultMessage(Base64.getChars("", 60), 0.0);

			Object responseParams = null;
			
			// The status object carries four entries: one fixed value, the given code and
			// description, and the client ID converted to an AMF number.
			AMFDataObj statusObj = new AMFDataObj();
			statusObj.put(Base64.getChars("", 88), new AMFDataItem(Base64.getChars("", 64))); 
			statusObj.put(FileChunk.replace(6, ""), new AMFDataItem(code));
			statusObj.put(Base64.getChars("", 5), new AMFDataItem(description));
			statusObj.put(Base64.getChars("", 33), new AMFDataItem((double)client.getClientId()));

			responseFunction.addBody(statusObj);
			
			client.getRespFunctions().add(responseFunction);

		}
		catch (Exception e)
		{
			// Failures while building or adding the message are logged and swallowed, so callers
			// get no signal that it was not sent.
			WMSLoggerFactory.getLogger(null).error(FileChunk.replace(-64, "") + e.toString());
		}
	}

	/**
	 * Sends an onStatus error message to the client
	 * @param stream				the stream to send the message to
	 * @param code					the code to pass in the onStatus error message
	 * @param description			the description to add in the onStatus error message
	 */
	protected static void sendStreamOnStatusError(IMediaStream stream,String code,String description)
	{
		// These two reads run outside the try, so a null stream or a failure here reaches the
		// caller instead of being logged.
		String streamName = stream.getName();
		IClient client = stream.getClient();
		try
		{
			Object responsePacket = null;
			// Built on the stream's own response data object and tagged with the stream's source
			// ID, so the message is tied to that stream rather than to the connection.
			ResponseFunction responseFunction = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			responseFunction.createDefaultMessage(Base64.getChars("", 3), 0.0);
			responseFunction.setSrc(stream.getSrc());

			Object responseParams = null;
			
			AMFDataObj statusObj = new AMFDataObj();
			statusObj.put(FileChunk.replace(150, ""), new AMFDataItem(Base64.getChars("", 1517))); 
			statusObj.put(Base64.getChars("", 3), new AMFDataItem(code));
			statusObj.put(Base64.getChars("", 567), new AMFDataItem(description));
			statusObj.put(Base64.getChars("", -19), new AMFDataItem((double)client.getClientId()));

			responseFunction.addBody(statusObj);
			
			// Added to the response functions of the stream's owning client, as in the
			// client-level variant.
			client.getRespFunctions().add(responseFunction);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.replace(3, "") + e.toString());
		}
	}

}
