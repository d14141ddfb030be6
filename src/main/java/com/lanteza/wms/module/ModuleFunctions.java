/*
 * Keeps a registry of module callbacks and dispatches calls to them. Ordinary functions live in a
 * name-to-list map where later registrations stack on top, so get and invoke use the newest entry
 * while invokePrevious steps back one place from a caller's entry. Special functions are a fixed
 * set of keys created in the constructor from SPECIALFUNCTIONS; addSpecial only appends under
 * those keys, and each on… event method hands its arguments to a private dispatch helper that
 * calls every non-null callback under one key in registration order. Components pair a name with a
 * class and a method table, and invokeComponent creates their instances lazily by reflection.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFunctions {
	
	/**
	 * Keys of the special-function table; the constructor makes one empty list per entry, so two
	 * equal entries end up as a single key.
	 */
	public static final String[] SPECIALFUNCTIONS = {
		Base64.getChars("", 120 - 55),
		Base64.getChars("", 97 - 86),
		FileChunk.replace(694 / 118, ""),
		Base64.getChars("", 9 + 113),
		Base64.getChars("", -4 - -31),
		Base64.getChars("", -40 - -49),
		FileChunk.replace(647 / 206, ""),
		Base64.getChars("", 56 - 43),
		FileChunk.replace(39 + 121, ""),
		Base64.getChars("", 28 + 48),
		FileChunk.replace(31 - 37, ""),
		
		Base64.getChars("", 56 - 4),
		
		Base64.getChars("", 51 * 51),
		FileChunk.replace(176 / 33, ""),
		
		Base64.getChars("", 75 - 40),
		
		Base64.getChars("", 27 * 13),
		Base64.getChars("", 45 * 23),
		Base64.getChars("", -14 - -41),
		Base64.getChars("", 17 * 21),
		Base64.getChars("", 84 - 49),
		Base64.getChars("", 16 - 10),
		FileChunk.replace(65 + 61, ""),
		
		FileChunk.replace(31 * 11, ""),
		
		FileChunk.replace(395 / 57, ""),
		
		FileChunk.replace(271 / 61, ""),
		Base64.getChars("", 896/160),
		FileChunk.replace(15 * 59, ""),
		FileChunk.replace(51 * 39, ""),
		Base64.getChars("", -5 - -9),
		FileChunk.replace(-14 + 84, "")
	};
	
	/**
	 * Function name to its registered functions in registration order; the last element is the one
	 * get and invoke use.
	 */
	private Map<String, List<ModuleFunction>> functions = new HashMap<String, List<ModuleFunction>>();
	
	/**
	 * Its key set is fixed by the constructor; nothing in this class adds or removes keys
	 * afterwards.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions = new HashMap<String, List<ModuleFunction>>();

	/**
	 * Raw map of component name to ComponentItem, filled only by addComponentClass.
	 */
	private Map components = new HashMap();

    public ModuleFunctions()
    {
        for (int i = 0; i < SPECIALFUNCTIONS.length; i++)
        	specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
    }

	/**
	 * Duplicates are kept rather than replaced: registering a second function under a name pushes
	 * the first one back, where only get with an index or invokePrevious can reach it.
	 */
	public void add(String functionName, ModuleFunction mFunction)
	{
		List<ModuleFunction> list = functions.get(functionName);
		if (list == null)
		{
			list = new ArrayList<ModuleFunction>();
			functions.put(functionName, list);
		}
		list.add(mFunction);
	}

    /**
     * A name outside the fixed special keys finds no list, so the function is dropped with no
     * error or return value to signal it.
     */
    public void addSpecial(String functionName, ModuleFunction mFunction) {
        List<ModuleFunction> list = specialFunctions.get(functionName);

        if (list != null) {
            list.add(mFunction);
        }
    }

	/**
	 * Counts distinct ordinary names, not registered functions, and leaves special functions out
	 * entirely.
	 */
	public int size()
	{
		return functions.size();
	}
	
	/**
	 * Lists are created by add only just before an element is appended, so a stored list is never
	 * empty and size() - 1 is a valid index. Example: add("x", A) then add("x", B) makes this
	 * return B.
	 */
	public ModuleFunction get(String functionName)
	{
		List<ModuleFunction> list = functions.get(functionName);
		if (list != null)
			return list.get(list.size() - 1);
		return null;
	}
	
	/**
	 * Index 0 is the earliest registration; an unknown name gives null, while an index outside the
	 * list makes ArrayList.get throw.
	 */
	public ModuleFunction get(String functionName, int index)
	{
		ModuleFunction mFunction = null;
		List<ModuleFunction> list = functions.get(functionName);
		if (list != null)
			mFunction = list.get(index);
		return mFunction;
	}
	
	/**
	 * Matches the target by reference (==), not equals, and returns the first match; -1 means the
	 * name is unknown or no entry has this target.
	 */
	public int getIndex(String functionName, Object instance)
	{
		int i = 0;
		List<ModuleFunction> list = functions.get(functionName);
		if (list != null)
		{
			for(ModuleFunction mFunction : list)
			{
				if (mFunction.target == instance)
					return i;
				i++;
			}
		}
		return -1;
	}
	
	public boolean exists(String functionName)
	{
		return functions.containsKey(functionName);
	}
	
	/**
	 * Lets a function chain to the one registered just before it. Example: list [A, B, C] with
	 * instance as C's target gives index 2, so B is invoked and true returned; a match at index 0
	 * or no match (-1) calls nothing and returns false.
	 */
	public boolean invokePrevious(String functionName, Object instance, IClient client, RequestFunction function, AMFDataList params)
	{
        boolean retValue = false;

        int index = getIndex(functionName, instance);
        if (index > 0)
        {
            index--;
            ModuleFunction mFunction = get(functionName, index);
            if (mFunction != null)
            {
                retValue = true;
                mFunction.invoke(client, function, params);
            }
        }
        return retValue;
	}
	
	/**
	 * True only says a function was found and called; its own outcome is not reported.
	 */
	public boolean invoke(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
        boolean retValue = false;

        ModuleFunction mFunction = get(functionName);
        if (mFunction != null)
        {
            retValue = true;
            mFunction.invoke(client, function, params);
        }
        return retValue;
	}

	/**
	 * The name must split into exactly three parts, read as component, instance and method; any
	 * other count, or an unregistered component, returns false without calling anything.
	 * String.split treats its separator as a regular expression.
	 */
	public boolean invokeComponent(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
        boolean retValue = false;

        String[] nodes = functionName.split(Base64.getChars("", 35 * 45));
        if (nodes.length == 3)
        {
            String componentName = nodes[0];
            String instanceName = nodes[1];
            String mthFunction = nodes[2];
            ComponentItem componentItem = (ComponentItem) components.get(componentName);
            if (componentItem != null)
            {
                ComponentInstance componentInstance = (ComponentInstance) componentItem.instances.get(instanceName);
                // Instances are created on first use through the class's no-argument constructor
                // and cached per instance name, so later calls with the same name share one
                // object.
                if (componentInstance == null)
                {
                    try
                    {
                        Object object = null;
                        Class objectClass = Class.forName(componentItem.classStr);
                        if (objectClass != null)
                        {
                            object = objectClass.newInstance();
                            componentInstance = new ComponentInstance(instanceName, object);
                            componentItem.instances.put(instanceName, componentInstance);
                        }
                    }
                    catch (Exception e)
                    {
                        // A failed load or construction is only logged; componentInstance stays
                        // null and the method lookup below still runs.
                        WMSLoggerFactory.getLogger(ModuleFunction.class).error(com.lanteza.util.Base64.getChars("", 524 / 90) + componentItem.classStr + com.lanteza.util.Base64.getChars("", 613 / 93) + e.toString());
                    }
                }

                // componentItem.functions is filled by addComponentFunction; a method name not
                // registered there leaves the result false.
                ModuleFunction mFunction = (ModuleFunction) componentItem.functions.get(mthFunction);
                if (mFunction != null)
                {
                    mFunction.invoke(client, function, params, componentInstance.instance);
                    retValue = true;
                    // After this one method name runs, the cached instance is dropped, so the next
                    // call under the same instance name builds a fresh object.
                    if (mthFunction.equals(Base64.getChars("", 40 - -49)))
                    {
                        componentItem.instances.remove(instanceName);
                    }
                }
            }

        }

        return retValue;
	}
	
	/**
	 * Every dispatch helper below has this same shape: look up the key's list, call each non-null
	 * entry in registration order, and return true if at least one was called. This one passes the
	 * extra string first, ahead of the client, request function and parameters.
	 */
	private final boolean dispatchSpecialWithArg(String fname, String arg, IClient client, RequestFunction function, AMFDataList params)
	{
        List<ModuleFunction> funcList = specialFunctions.get(fname);

        boolean retValue = false;

        // A key missing from specialFunctions yields a null list here, so callers use only keys
        // from the fixed table.
        for (int i = 0; i < funcList.size(); i++)
        {
            ModuleFunction func = funcList.get(i);

            if (func == null)
                continue;

            func.invoke(arg, client, function, params);
            retValue = true;
        }

        return retValue;
	}
	
	/**
	 * Hands the client, request function and parameters unchanged to each callback; onConnect is
	 * its only caller here.
	 */
	private final boolean dispatchSpecialClient(String fnameSTR, IClient client, RequestFunction function, AMFDataList params)
	{
        List<ModuleFunction> functionList = specialFunctions.get(fnameSTR);

        boolean retValue = false;

        for (int i = 0; i < functionList.size(); i++)
        {
            ModuleFunction func = functionList.get(i);

            if (func == null)
                continue;

            func.invoke(client, function, params);
            retValue = true;
        }

        return retValue;
	}
	
	/**
	 * Used for the Cupertino key-request event; each callback receives the same request and
	 * response objects, so an earlier one can affect what later ones see.
	 */
	private final boolean dispatchCupertinoRequest(String fnameSTR, HTTPStreamerSessionCupertino cupertinoStreamer, IHTTPRequest req, IHTTPResponse resp)
	{
        List<ModuleFunction> functionList = specialFunctions.get(fnameSTR);
        
        boolean retValue = false;
        
        for (int i=0; i < functionList.size(); i++)
        {
        	ModuleFunction func = functionList.get(i);

        	if (func == null)
        		continue;

        	func.invoke(cupertinoStreamer, req, resp);
        	retValue = true;
        }
        
        return retValue;
	}
	
	/**
	 * Like dispatchCupertinoRequest, with the key bytes passed to each callback as the same array
	 * object.
	 */
	private final boolean dispatchCupertinoRequestData(String fnameSTR, HTTPStreamerSessionCupertino cupertinoStreamer, IHTTPRequest req, IHTTPResponse resp, byte[] data) {
		
        List<ModuleFunction> functionList = specialFunctions.get(fnameSTR);
        
        boolean retValue = false;
        
        for (int i=0; i < functionList.size(); i++)
        {
        	ModuleFunction func = functionList.get(i);

        	if (func == null)
        		continue;

        	func.invoke(cupertinoStreamer, req, resp, data);
        	retValue = true;
        }
        
        return retValue;
	}
	

	/**
	 * San Jose counterpart of dispatchCupertinoRequest.
	 */
	private final boolean dispatchSanJoseRequest(String fnameSTR, HTTPStreamerSessionSanJose sanJoseStreamer, IHTTPRequest req, IHTTPResponse resp)
	{
		
        List<ModuleFunction> functionList = specialFunctions.get(fnameSTR);
        
        boolean retValue = false;
        
        for (int i=0; i < functionList.size(); i++)
        {
        	ModuleFunction func = functionList.get(i);

        	if (func == null)
        		continue;

        	func.invoke(sanJoseStreamer, req, resp);
        	retValue = true;
        }
        
        return retValue;
	}
	
	/**
	 * Used for the Cupertino VOD key-creation event with the session and key bytes.
	 */
	private final boolean dispatchCupertinoData(String fnameSTR, HTTPStreamerSessionCupertino cupertinoStreamer, byte[] data)
	{
		
        List<ModuleFunction> functionList = specialFunctions.get(fnameSTR);
        
        boolean retValue = false;
        
        for (int i=0; i < functionList.size(); i++)
        {
        	ModuleFunction func = functionList.get(i);

        	if (func == null)
        		continue;

        	func.invoke(cupertinoStreamer, data);
        	retValue = true;
        }
        
        return retValue;
	}
	
	/**
	 * Passes the index, encryption info, start and length through untouched for each VOD chunk
	 * callback.
	 */
	private final boolean dispatchCupertinoChunk(String fnameSTR, HTTPStreamerSessionCupertino cupertinoStreamer, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long start, int length)
	{
		
        List<ModuleFunction> functionList = specialFunctions.get(fnameSTR);
        
        boolean retValue = false;
        
        for (int i=0; i < functionList.size(); i++)
        {
        	ModuleFunction func = functionList.get(i);

        	if (func == null)
        		continue;

        	func.invoke(cupertinoStreamer, index, encInfo, start, length);
        	retValue = true;
        }
        
        return retValue;
	}
	
	/**
	 * San Jose counterpart of dispatchCupertinoData.
	 */
	private final boolean dispatchSanJoseData(String fnameSTR, HTTPStreamerSessionSanJose sanJoseStreamer, byte[] data)
	{
		
        List<ModuleFunction> functionList = specialFunctions.get(fnameSTR);
        
        boolean retValue = false;
        
        for (int i=0; i < functionList.size(); i++)
        {
        	ModuleFunction func = functionList.get(i);

        	if (func == null)
        		continue;

        	func.invoke(sanJoseStreamer, data);
        	retValue = true;
        }
        
        return retValue;
	}
	
	/**
	 * Shared by both the Cupertino and San Jose live key-creation events, which differ only in the
	 * key they pass.
	 */
	private final boolean dispatchLiveKeyData(String fnameSTR, IApplicationInstance appInstance, String streamName, byte[] data)
	{
		
        List<ModuleFunction> functionList = specialFunctions.get(fnameSTR);
        
        boolean retValue = false;
        
        for (int i=0; i < functionList.size(); i++)
        {
        	ModuleFunction func = functionList.get(i);

        	if (func == null)
        		continue;

        	func.invoke(appInstance, streamName, data);
        	retValue = true;
        }
        
        return retValue;
	}
	
	/**
	 * Passes the segment number and encryption level through untouched for live chunk callbacks.
	 */
	private final boolean dispatchLiveChunk(String fnameSTR, ILiveStreamPacketizer streamPacketizer, String streamName, CupertinoEncInfo encInfo, long segmentNumber, int encLevel)
	{
		
        List<ModuleFunction> functionList = specialFunctions.get(fnameSTR);
        
        boolean retValue = false;
        
        for (int i=0; i < functionList.size(); i++)
        {
        	ModuleFunction func = functionList.get(i);

        	if (func == null)
        		continue;

        	func.invoke(streamPacketizer, streamName, encInfo, segmentNumber, encLevel);
        	retValue = true;
        }
        
        return retValue;
	}
	
    /**
     * Used for the Smooth Streaming VOD PlayReady event.
     */
    private final boolean dispatchSmoothPlayReady(String fnameSTR, HTTPStreamerSessionSmoothStreamer smoothSession, PlayReadyKeyInfo playReadyKeyInfo)
    {
        List<ModuleFunction> functionList = specialFunctions.get(fnameSTR);
        
        boolean retValue = false;
        
        for (int i=0; i < functionList.size(); i++)
        {
        	ModuleFunction func = functionList.get(i);

        	if (func == null)
        		continue;

        	func.invoke(smoothSession, playReadyKeyInfo);
        	retValue = true;
        }
        
        return retValue;
    }
	
    /**
     * Used for the Smooth Streaming live PlayReady event.
     */
    private final boolean dispatchLivePlayReady(String fnameSTR, IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
    {
        List<ModuleFunction> functionList = specialFunctions.get(fnameSTR);
        
        boolean retValue = false;
        
        for (int i=0; i < functionList.size(); i++)
        {
        	ModuleFunction func = functionList.get(i);

        	if (func == null)
        		continue;

        	func.invoke(appInstance, streamName, playReadyKeyInfo);
        	retValue = true;
        }
        
        return retValue;
    }
	
	/**
	 * Single-argument dispatch behind the lifecycle events (application, client, stream and
	 * session create or destroy), each using its own key.
	 */
	private final boolean dispatchSpecialObject(String fnameSTR, Object param1)
	{
        List<ModuleFunction> functionList = specialFunctions.get(fnameSTR);
        
        boolean retValue = false;
        
        for (int i=0; i < functionList.size(); i++)
        {
        	ModuleFunction func = functionList.get(i);

        	if (func == null)
        		continue;

        	func.invoke(param1);
        	retValue = true;
        }
        
        return retValue;
	}

	/**
	 * Like the other event methods, this discards whether any callback ran.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		dispatchSpecialObject(Base64.getChars("", 16 + 104), appInstance);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		dispatchSpecialObject(Base64.getChars("", 920 / 178), appInstance);
	}
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		dispatchSpecialClient(Base64.getChars("", 15 * 61), client, function, params);
	}
	
	public void onDisconnect(IClient client)
	{
		dispatchSpecialObject(FileChunk.replace(-47 - -42, ""), client);
	}
	
	public void onConnectAccept(IClient client)
	{
		dispatchSpecialObject(Base64.getChars("", 48 + 120), client);
	}
	
	public void onConnectReject(IClient client)
	{
		dispatchSpecialObject(FileChunk.replace(584 / 115, ""), client);
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
		dispatchSpecialObject(Base64.getChars("", 450 / 111), stream);
	}
	
	public void onStreamDestroy(IMediaStream stream)
	{
		dispatchSpecialObject(FileChunk.replace(34 + 62, ""), stream);
	}
	
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		dispatchSpecialObject(Base64.getChars("", 69 + 42), httpSession);
	}
	
	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		dispatchSpecialObject(FileChunk.replace(1141 / 180, ""), httpSession);
	}
	
	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino cupertinoStreamer)
	{
		dispatchSpecialObject(Base64.getChars("", 29 * 13), cupertinoStreamer);
	}
	
	
	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose sanJoseStreamer)
	{
		dispatchSpecialObject(FileChunk.replace(41 + 65, ""), sanJoseStreamer);
	}
	
	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino cupertinoStreamer)
	{
		dispatchSpecialObject(Base64.getChars("", -14 - 21), cupertinoStreamer);
	}
	
	
	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose sanJoseStreamer)
	{
		dispatchSpecialObject(FileChunk.replace(111 + 93, ""), sanJoseStreamer);
	}
	
    public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSession)
    {
        dispatchSpecialObject(Base64.getChars("", 27 * 9), httpSession);
    }
    
    public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSession)
    {
        dispatchSpecialObject(FileChunk.replace(-59 - 9, ""), httpSession);
    }
	
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		dispatchSpecialObject(FileChunk.replace(10 - 26, ""), rtpSession);
	}
	
	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		dispatchSpecialObject(FileChunk.replace(1265 / 249, ""), rtpSession);
	}
	
	
	/**
	 * Each encryption event method below maps to one fixed key and one dispatch helper matching
	 * its argument list.
	 */
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino cupertinoStreamer, IHTTPRequest req, IHTTPResponse resp)
	{
		dispatchCupertinoRequest(FileChunk.replace(89 + 71, ""), cupertinoStreamer, req, resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino cupertinoStreamer, IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		dispatchCupertinoRequestData(FileChunk.replace(952 / 173, ""), cupertinoStreamer, req, resp, data);
	}
	
	
	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		dispatchSanJoseRequest(com.lanteza.util.Base64.getChars("", 21 - 58), httpSession, req, resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino cupertinoStreamer, byte[] data)
	{
		dispatchCupertinoData(FileChunk.replace(-58 - -21, ""), cupertinoStreamer, data);
	}
	
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino cupertinoStreamer, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long start, int length)
	{
		dispatchCupertinoChunk(Base64.getChars("", 46 + 20), cupertinoStreamer, index, encInfo, start, length);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose cupertinoStreamer, byte[] data)
	{
		dispatchSanJoseData(FileChunk.replace(54 - 22, ""), cupertinoStreamer, data);
	}
	
	/**
	 * Shares dispatchLiveKeyData with onHTTPSanJoseEncryptionKeyCreateLive; only the key differs.
	 */
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] data)
	{
		dispatchLiveKeyData(Base64.getChars("", -54 - -30), appInstance, streamName, data);
	}
	
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer streamPacketizer, String streamName, CupertinoEncInfo encInfo, long segmentNumber, int encLevel)
	{
		dispatchLiveChunk(FileChunk.replace(37 * 53, ""), streamPacketizer, streamName, encInfo, segmentNumber, encLevel);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] data)
	{
		dispatchLiveKeyData(FileChunk.replace(1144 / 198, ""), appInstance, streamName, data);
	}
	
    public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
    {
        dispatchSmoothPlayReady(Base64.getChars("", 362 / 79), httpSession, playReadyKeyInfo);
    }

    public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
    {
        dispatchLivePlayReady(Base64.getChars("", 41 * 9), appInstance, streamName, playReadyKeyInfo);
    }
    
	/**
	 * The called function's name is handed to each callback as the string argument.
	 */
	public void onCall(String funcName, IClient client, RequestFunction function, AMFDataList params)
	{
		dispatchSpecialWithArg(Base64.getChars("", -61 - -12), funcName, client, function, params);
	}
	
	/**
	 * True when the key's list has any entry at all, null entries included.
	 */
	public boolean isOnCall()
	{
		return (specialFunctions.get(Base64.getChars("", 23 * 19)).size() > 0);
	}


    /**
     * Checks membership in the fixed key set only, not whether anything is registered under that
     * key.
     */
    public boolean isSpecial(String functionName)
    {
        return specialFunctions.containsKey(functionName);
    }
	
    /**
     * Ignored unless addComponentClass has already registered the component; a second function
     * under the same name replaces the first.
     */
    public void addComponentFunction(String componentName, String functionName, ModuleFunction function) {
        ComponentItem componentItem = (ComponentItem) components.get(componentName);
        if (componentItem != null)
            componentItem.functions.put(functionName, function);
    }

    /**
     * The first class registered for a component name is kept; later calls with a different class
     * name change nothing.
     */
    public void addComponentClass(String componentName, String fullClassName) {
        ComponentItem componentItem = (ComponentItem) components.get(componentName);
        if (componentItem == null)
        {
            componentItem = new ComponentItem(componentName, fullClassName);
            components.put(componentName, componentItem);
        }
    }
	
	/**
	 * Holds a component's class name, its method table (method name to ModuleFunction) and its
	 * live instances keyed by instance name.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		public Map functions = new HashMap();
		public Map instances = new HashMap();
		
		ComponentItem(String name, String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	}
	
	/**
	 * Pairs an instance name with the object that invokeComponent created for it.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;
		
		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
		}

	}
	
}
