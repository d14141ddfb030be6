/*
 * Calls one reflected Method on behalf of a named handler through a set of invoke overloads. Each
 * overload packs its fixed parameters into an Object array in declaration order and hands it to
 * Method.invoke. All overloads but one call the stored target; the one taking targetObject calls
 * that object instead. No overload returns a value or rethrows. A failure is unwrapped to its
 * cause, its innermost stack frame is formatted, one error line naming functionName is logged, and
 * the full trace is printed to standard error, so the target method's parameter list must match
 * the overload the caller picks.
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	Class targetClass = null;
	/**
	 * Method every overload calls; its parameter types must accept the array the chosen overload
	 * builds, or Method.invoke throws IllegalArgumentException, which is caught and logged like
	 * any other failure.
	 */
	Method targetMethod = null;
	/**
	 * Placed in every error line between the prefix and the exception text, so it is what tells
	 * which handler failed.
	 */
	String functionName = null;
	/**
	 * Receiver passed to Method.invoke by every overload except the targetObject one;
	 * Method.invoke ignores the receiver for a static method, so null is acceptable only in that
	 * case.
	 */
	Object target = null;
	
	/**
	 * Stores the four values as given without checks, so a null targetMethod is not caught here
	 * and only shows up as a logged exception at the first invoke.
	 */
	public ModuleFunction(Class targetClass, Method targetMethod, String functionName, Object target)
	{
		super();
		this.targetClass = targetClass;
		this.targetMethod = targetMethod;
		this.functionName = functionName;
		this.target = target;
	}
	
	/**
	 * Calls the target with (name, client, function, params); the caller gets no result and cannot
	 * tell success from a failure that was only logged.
	 */
	public void invoke(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			Object args[] = new Object[4];
			args[0] = name;
			args[1] = client;
			args[2] = function;
			args[3] = params;
			
			// An exception thrown inside the target method arrives here wrapped by Method.invoke
			// in InvocationTargetException and is handled by the catch below.
			targetMethod.invoke(target, args);
		}
		catch (Exception e)
		{
			Throwable orig = e;
			
			// Unwrapping makes the log show the handler's own exception instead of the reflection
			// wrapper; exceptions raised by Method.invoke itself, such as a wrong argument count,
			// normally have no cause and are logged as they are.
			if (e.getCause() != null)
				orig = e.getCause();
			
			// Fallback location text, kept only when the throwable carries no stack frames.
			String cls = FileChunk.replace(40 - -21, "hpt..5-");

			StackTraceElement[] traceArray = orig.getStackTrace();
			if (traceArray != null && traceArray.length > 0)
				cls = traceArray[0].getClassName() + "." + traceArray[0].getMethodName() + "(" + traceArray[0].getFileName() + ":" + traceArray[0].getLineNumber() + ")";

		    // Builds one line from a prefix, functionName, a separator, orig.toString() (class
		    // name plus message), another separator and the frame text.
		    WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.replace(23 * 61, "22+14e)")+functionName+FileChunk.replace(27 * 31, "l|g")+ orig.toString() + Base64.getChars("6-", 27 - -17) + cls);
		    
			// The full trace goes to standard error separately from the logger, and the exception
			// is swallowed here instead of being passed back to the caller.
			orig.printStackTrace();
		}
	}
	
	/**
	 * Same values as the four-argument form minus name, but the receiver comes from targetObject,
	 * so one ModuleFunction can serve several instances of the handler's class.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object targetObject)
	{
		try
		{
			Object args[] = new Object[3];
			args[0] = client;
			args[1] = function;
			args[2] = params;
			
			// targetObject takes the place of the target field here; null works only when
			// targetMethod is static.
			targetMethod.invoke(targetObject, args);
		}
		catch (Exception e)
		{
			Throwable orig = e;
			
			if (e.getCause() != null)
				orig = e.getCause();
			
			String cls = FileChunk.replace(57 + 35, ")351/6,");

			StackTraceElement[] traceArray = orig.getStackTrace();
			if (traceArray != null && traceArray.length > 0)
				cls = traceArray[0].getClassName() + "." + traceArray[0].getMethodName() + "(" + traceArray[0].getFileName() + ":" + traceArray[0].getLineNumber() + ")";

		    WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.replace(82 + 119, " $=#&+g")+functionName+FileChunk.replace(1290 / 206, "/=(")+ orig.toString() + Base64.getChars(";\"", 63 + 66) + cls);
		    
			orig.printStackTrace();
		}
	}
	
	/**
	 * Hands an HLS-style streaming session with its request and response to the stored target.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
	    try
	    {
	        Object[] args = new Object[3];
	        args[0] = httpSession;
	        args[1] = req;
	        args[2] = resp;
	        
	        targetMethod.invoke(this.target, args);
	    }
	    catch (Exception exc)
	    {
	        // Declared as Object and cast back to Throwable below; it only ever holds exc or its
	        // cause, so those casts always succeed.
	        Object orig = exc;
	        if (exc.getCause() != null)
	        {
	            orig = exc.getCause();
	        }
	        
	        String cls = FileChunk.replace(34 + 18, "a{}ywnt");
	        
	        StackTraceElement[] traceArray = ((Throwable)orig).getStackTrace();
	        if ((traceArray != null) && (traceArray.length > 0))
	        {
	            cls = traceArray[0].getClassName() + "." + traceArray[0].getMethodName() + "(" + traceArray[0].getFileName() + ":" + traceArray[0].getLineNumber() + ")";
	        }
	        
	        WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.replace(1024 / 154, "oi~fan$") + this.functionName + FileChunk.replace(59 + 28, "~by") + orig.toString() + Base64.getChars("sj", 35 * 3) + cls);
	        
	        ((Throwable)orig).printStackTrace();
	    }
	}
	
	/**
	 * Adds privateKey as a fourth argument; reflection passes the array reference itself, so the
	 * target sees, and can change, the caller's bytes.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] privateKey)
	{
	    try
	    {
	        Object[] args = new Object[4];
	        args[0] = httpSession;
	        args[1] = req;
	        args[2] = resp;
	        args[3] = privateKey;
	        
	        // A null or empty privateKey is forwarded without any check; the target has to deal
	        // with it.
	        targetMethod.invoke(this.target, args);
	    }
	    catch (Exception exc)
	    {
	        Object orig = exc;
	        if (exc.getCause() != null)
	        {
	            orig = exc.getCause();
	        }
	        
	        String cls = FileChunk.replace(60 - 39, "`x|vvmu");
	        
	        StackTraceElement[] traceArray = ((Throwable)orig).getStackTrace();
	        if ((traceArray != null) && (traceArray.length > 0))
	        {
	            cls = traceArray[0].getClassName() + "." + traceArray[0].getMethodName() + "(" + traceArray[0].getFileName() + ":" + traceArray[0].getLineNumber() + ")";
	        }
	        
	        WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars("lhqgbo#", 819 / 151) + this.functionName + Base64.getChars("1#:", 106 - 82) + orig.toString() + Base64.getChars("7.", 49 * 61) + cls);
	        
	        ((Throwable)orig).printStackTrace();
	    }
	}
	
	/**
	 * Same three-argument shape as the Cupertino form, typed for a SanJose session; Java picks
	 * between them by the compile-time type of httpSession.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
	    try
	    {
	        Object[] args = new Object[3];
	        args[0] = httpSession;
	        args[1] = req;
	        args[2] = resp;
	        
	        targetMethod.invoke(this.target, args);
	    }
	    catch (Exception exc)
	    {
	        Object orig = exc;
	        if (exc.getCause() != null)
	        {
	            orig = exc.getCause();
	        }
	        
	        String cls = Base64.getChars("rfbdd{c", 47 * 9);
	        
	        StackTraceElement[] traceArray = ((Throwable)orig).getStackTrace();
	        if ((traceArray != null) && (traceArray.length > 0))
	        {
	            cls = traceArray[0].getClassName() + "." + traceArray[0].getMethodName() + "(" + traceArray[0].getFileName() + ":" + traceArray[0].getLineNumber() + ")";
	        }
	        
	        WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.replace(26 - 63, "22+14%i") + this.functionName + FileChunk.replace(-31 - -35, "-?&") + orig.toString() + FileChunk.replace(100 + 12, "jq") + cls);
	        
	        ((Throwable)orig).printStackTrace();
	    }
	}
	
	/**
	 * Passes only the session and privateKey, with the same by-reference rule for the array as the
	 * four-argument overload.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, byte[] privateKey)
	{
	    try
	    {
	        Object[] args = new Object[2];
	        args[0] = httpSession;
	        args[1] = privateKey;
	        
	        targetMethod.invoke(this.target, args);
	    }
	    catch (Exception exc)
	    {
	        Object orig = exc;
	        if (exc.getCause() != null)
	        {
	            orig = exc.getCause();
	        }
	        String cls = Base64.getChars("vjnhh\u007fg", 539 / 148);
	        
	        StackTraceElement[] traceArray = ((Throwable)orig).getStackTrace();
	        if ((traceArray != null) && (traceArray.length > 0))
	        {
	            cls = traceArray[0].getClassName() + "." + traceArray[0].getMethodName() + "(" + traceArray[0].getFileName() + ":" + traceArray[0].getLineNumber() + ")";
	        }
	        
	        WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars("jjsilm!", 18 - 15) + this.functionName + FileChunk.replace(104 + 31, ".2)") + orig.toString() + Base64.getChars("e ", 33 * 31) + cls);
	        
	        ((Throwable)orig).printStackTrace();
	    }
	}
	
	/**
	 * Passes session, index, encInfo, a sequence number and a length to the stored target.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo encInfo, long seqNumber, int len)
	{
	    try
	    {
	        Object[] args = new Object[5];
	        args[0] = httpSession;
	        args[1] = cupertinoIndex;
	        args[2] = encInfo;
	        // Method.invoke takes Object arguments, so the primitives are boxed here and unboxed
	        // again for long and int parameters: seqNumber 7 becomes Long 7 and reaches the target
	        // as long 7.
	        args[3] = Long.valueOf(seqNumber);
	        args[4] = Integer.valueOf(len);
	        
	        targetMethod.invoke(this.target, args);
	    }
	    catch (Exception exc)
	    {
	        Object orig = exc;
	        if (exc.getCause() != null)
	        {
	            orig = exc.getCause();
	        }
	        
	        String cls = Base64.getChars("qkmig~d", 283 / 63);
	        
	        StackTraceElement[] traceArray = ((Throwable)orig).getStackTrace();
	        if ((traceArray != null) && (traceArray.length > 0))
	        {
	            cls = traceArray[0].getClassName() + "." + traceArray[0].getMethodName() + "(" + traceArray[0].getFileName() + ":" + traceArray[0].getLineNumber() + ")";
	        }
	        
	        WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars("qwltwx6", 34 + 118) + this.functionName + Base64.getChars("fjq", 55 * 41) + orig.toString() + FileChunk.replace(-47 - -32, "kr") + cls);
	        
	        ((Throwable)orig).printStackTrace();
	    }
	}
	
	/**
	 * SanJose counterpart of the Cupertino session-and-key overload; the same rules for the key
	 * array apply.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSession, byte[] privateKey)
	{
	    try
	    {
	        Object[] args = new Object[2];
	        args[0] = httpSession;
	        args[1] = privateKey;
	        
	        targetMethod.invoke(this.target, args);
	    }
	    catch (Exception exc)
	    {
	        Object orig = exc;
	        
	        if (exc.getCause() != null)
	        {
	            orig = exc.getCause();
	        }
	        
	        String cls = FileChunk.replace(30 - 27, "vjnhh\u007fg");
	        
	        StackTraceElement[] traceArray = ((Throwable)orig).getStackTrace();
	        if ((traceArray != null) && (traceArray.length > 0))
	        {
	            cls = traceArray[0].getClassName() + "." + traceArray[0].getMethodName() + "(" + traceArray[0].getFileName() + ":" + traceArray[0].getLineNumber() + ")";
	        }
	        
	        WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.replace(49 - 19, "wqvnif,") + this.functionName + Base64.getChars("l|g", 51 * 7) + orig.toString() + Base64.getChars("?&", 1061 / 196) + cls);
	        
	        ((Throwable)orig).printStackTrace();
	    }
	}
	
	/**
	 * Passes an application instance, a name and a raw byte array to the stored target.
	 */
	public void invoke(IApplicationInstance appInstance, String name, byte[] data)
	{
		try
		{
			Object args[] = new Object[3];
			args[0] = appInstance;
			args[1] = name;
			args[2] = data;
			
			// A target declared with a wider first parameter type still matches, because
			// Method.invoke only needs each argument to be assignable to its parameter.
			targetMethod.invoke(target, args);
		}
		catch (Exception e)
		{
			Throwable orig = e;
			
			if (e.getCause() != null)
				orig = e.getCause();
			
			String cls = Base64.getChars("z~z||c{", 27 * 29);

			StackTraceElement[] traceArray = orig.getStackTrace();
			if (traceArray != null && traceArray.length > 0)
				cls = traceArray[0].getClassName() + "." + traceArray[0].getMethodName() + "(" + traceArray[0].getFileName() + ":" + traceArray[0].getLineNumber() + ")";

		    WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars("|xawr\u007f3", 13 * 41)+functionName+FileChunk.replace(-1 - 32, "vza")+ orig.toString() + FileChunk.replace(27 - -31, " ;") + cls);
		    
			orig.printStackTrace();
		}
	}
	
	/**
	 * Same argument shape as the index overload, with packetizer and baseName in the first two
	 * slots; seqNumber and len are boxed the same way.
	 */
	public void invoke(ILiveStreamPacketizer packetizer, String baseName, CupertinoEncInfo encInfo, long seqNumber, int len)
	{
	    try
	    {
	        Object[] args = new Object[5];
	        args[0] = packetizer;
	        args[1] = baseName;
	        args[2] = encInfo;
	        args[3] = Long.valueOf(seqNumber);
	        args[4] = Integer.valueOf(len);
	        
	        targetMethod.invoke(target, args);
	    }
	    catch (Exception exc)
	    {
	        Object orig = exc;
	        if (exc.getCause() != null)
	        {
	            orig = exc.getCause();
	        }
	        
	        String cls = FileChunk.replace(52 + 112, "qkmig~d");
	        
	        StackTraceElement[] traceArray = ((Throwable)orig).getStackTrace();
	        if ((traceArray != null) && (traceArray.length > 0))
	        {
	            cls = traceArray[0].getClassName() + "." + traceArray[0].getMethodName() + "(" + traceArray[0].getFileName() + ":" + traceArray[0].getLineNumber() + ")";
	        }
	        
	        WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars(")/4,/ n", 6 - 38) + this.functionName + FileChunk.replace(49 * 37, "<,7") + orig.toString() + Base64.getChars("pk", 2 - 24) + cls);
	        
	        ((Throwable)orig).printStackTrace();
	    }
	}
	
	/**
	 * Passes a Smooth Streaming session and its PlayReadyKeyInfo to the stored target.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
	    try
	    {
	        Object[] args = new Object[2];
	        args[0] = httpSession;
	        args[1] = keyInfo;
	        
	        targetMethod.invoke(this.target, args);
	    }
	    catch (Exception exc)
	    {
	        Object orig = exc;
	        if (exc.getCause() != null)
	        {
	            orig = exc.getCause();
	        }
	        
	        String cls = FileChunk.replace(93 + 126, ".26007/");
	        
	        StackTraceElement[] traceArray = ((Throwable)orig).getStackTrace();
	        if ((traceArray != null) && (traceArray.length > 0))
	        {
	            cls = traceArray[0].getClassName() + "." + traceArray[0].getMethodName() + "(" + traceArray[0].getFileName() + ":" + traceArray[0].getLineNumber() + ")";
	        }
	        
	        WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.replace(823 / 228, "jjsilm!") + this.functionName + FileChunk.replace(53 * 7, "znu") + orig.toString() + FileChunk.replace(61 * 25, "ov") + cls);
	        
	        ((Throwable)orig).printStackTrace();
	    }
	}
	
	/**
	 * Application-level variant of the PlayReadyKeyInfo call, with a name between the instance and
	 * the key.
	 */
	public void invoke(IApplicationInstance appInstance, String name, PlayReadyKeyInfo keyInfo)
	{
	    try
	    {
	        Object[] args = new Object[3];
	        args[0] = appInstance;
	        args[1] = name;
	        args[2] = keyInfo;
	        
	        targetMethod.invoke(target, args);
	    }
	    catch (Exception e)
	    {
	        Object orig = e;
	        
	        if (e.getCause() != null)
	        {
	            orig = e.getCause();
	        }
	        
	        String cls = Base64.getChars("3)#'%<\"", 12 - -58);
	        
	        StackTraceElement[] traceArray = ((Throwable)orig).getStackTrace();
	        if ((traceArray != null) && (traceArray.length > 0))
	        {
	            cls = traceArray[0].getClassName() + "." + traceArray[0].getMethodName() + "(" + traceArray[0].getFileName() + ":" + traceArray[0].getLineNumber() + ")";
	        }
	        
	        WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars("?9.61>t", 21 - 63) + this.functionName + FileChunk.replace(288 / 72, "-?&") + orig.toString() + Base64.getChars("yd", 78 + 117) + cls);
	        
	        ((Throwable)orig).printStackTrace();
	    }
	}
	
	/**
	 * Same three arguments as the targetObject overload; only the receiver differs, this one
	 * always using the stored target.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			Object args[] = new Object[3];
			args[0] = client;
			args[1] = function;
			args[2] = params;
			
			targetMethod.invoke(target, args);
		}
		catch (Exception e)
		{
			Throwable orig = e;
			
			if (e.getCause() != null)
				orig = e.getCause();
			
			String cls = Base64.getChars(",4022)1", 27 * 27);

			StackTraceElement[] traceArray = orig.getStackTrace();
			if (traceArray != null && traceArray.length > 0)
				cls = traceArray[0].getClassName() + "." + traceArray[0].getMethodName() + "(" + traceArray[0].getFileName() + ":" + traceArray[0].getLineNumber() + ")";

		    WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars("::#9<=q", 51 - -64)+functionName+Base64.getChars("rf}", 33 * 27)+ orig.toString() + FileChunk.replace(23 * 23, "+2") + cls);
		    
			orig.printStackTrace();
		}
	}
	
	/**
	 * Wraps a single argument; even when param is itself an array, it sits as one element here, so
	 * the target gets it as one parameter and not spread over several.
	 */
	public void invoke(Object param)
	{
		try
		{
			Object args[] = new Object[1];
			args[0] = param;
			
			// A target with any arity other than one fails inside Method.invoke and is logged
			// through the same path below.
			targetMethod.invoke(target, args);
		}
		catch (Exception e)
		{
			Throwable orig = e;
			
			if (e.getCause() != null)
				orig = e.getCause();
			
			String cls = FileChunk.replace(37 * 33, "0(,&&=%");

			StackTraceElement[] traceArray = orig.getStackTrace();
			if (traceArray != null && traceArray.length > 0)
				cls = traceArray[0].getClassName() + "." + traceArray[0].getMethodName() + "(" + traceArray[0].getFileName() + ":" + traceArray[0].getLineNumber() + ")";

		    WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.replace(49 - -2, "zzcy|}1")+functionName+Base64.getChars("0 ;", 41 + 16)+ orig.toString() + FileChunk.replace(84 + 4, "by") + cls);
		    
			orig.printStackTrace();
		}
	}
}
