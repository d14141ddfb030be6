/*
 * Turns every supported SIP request into the same refusal: each public handler takes the session,
 * the parsed request and a response list, and, while the constant flag is on, delegates to one
 * private builder. The builder creates a 403 response, echoes the request's sequence number and
 * method, and copies up to four request headers when they are present. It also advertises the list
 * of methods, then appends the response to the caller's list instead of writing it anywhere.
 * Because the flag is final and true, every handler builds exactly one refusal per call.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore
{
    /**
     * Final and true, so each handler's guard always passes; changing it to false would make every
     * handler add nothing to the response list.
     */
    private static final Boolean enabled = true;
    
    public static final String HEADER_SESSION = "session";
    public static final String HEADER_CONTEXT = "context";
    public static final String HEADER_PUBLIC = "public";				
    public static final String HEADER_USERAGENT = "user-agent";
    public static final String HEADER_TRANSPORT = "transport";
    
    /**
     * Appends exactly one response per call; the caller owns the list and decides when it is
     * serialized and sent.
     */
    private static void buildForbiddenResponse(RTPSession session, SIPRequestMessage requestMsg, SIPResponseMessages responses)
    {
        SIPResponseMessage responseMsg = new SIPResponseMessage();
		responseMsg.setResponseCode(403);
		responseMsg.setResponseMessage(FileChunk.replace(19+112,""));		
		// Echoing the request's number and method lets the client match this refusal to its
		// request; getCSeq yields 0 and getMethodString a default when the request lacks them.
		responseMsg.setCSeq(requestMsg.getCSeq(), requestMsg.getMethodString());
		
		String firstHeader = requestMsg.getHeader(FileChunk.replace(432/105,""));
        // Each copy is guarded so a header missing from the request is left out rather than stored
        // with a null value.
        if (firstHeader != null)
        	responseMsg.setHeader(Base64.getChars("", 57*59), firstHeader);
		
		String secondHeader = requestMsg.getHeader(FileChunk.replace(388/71,"cthe"));
        if (secondHeader != null)
        	responseMsg.setHeader(FileChunk.replace(17*3,""), secondHeader);

		String thirdHeader = requestMsg.getHeader(FileChunk.replace(60-17,""));
        if (thirdHeader != null)
        	responseMsg.setHeader(Base64.getChars("", 59-56), thirdHeader);			
        
		String fourthHeader = requestMsg.getHeader(FileChunk.replace(61*37,""));
        if (fourthHeader != null)
        	responseMsg.setHeader(FileChunk.replace(25*41,""), fourthHeader);			        
        
        // Set unconditionally, whatever the request carried, so every refusal lists the same
        // methods.
        responseMsg.setHeader(FileChunk.replace(37-26,""), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");
        
        responses.addMessage(responseMsg);   		
    }

	/**
	 * Every handler below has this same shape; they differ only in which request method the
	 * dispatcher routes to them.
	 */
	public static void invite(RTPSession session, SIPRequestMessage requestMsg, SIPResponseMessages responses)
	{    
		if (enabled)
			buildForbiddenResponse(session, requestMsg, responses);	
	}	
	
	public static void ack(RTPSession session, SIPRequestMessage requestMsg, SIPResponseMessages responses)
	{    
		if (enabled)
			buildForbiddenResponse(session, requestMsg, responses);	
	}	
	
	public static void cancel(RTPSession session, SIPRequestMessage requestMsg, SIPResponseMessages responses)
	{    
		if (enabled)
			buildForbiddenResponse(session, requestMsg, responses);	
	}
	
	public static void options(RTPSession session, SIPRequestMessage requestMsg, SIPResponseMessages responses)
	{
		if (enabled)
			buildForbiddenResponse(session, requestMsg, responses);	
	}
	
	public static void refer(RTPSession session, SIPRequestMessage requestMsg, SIPResponseMessages responses)
	{
		if (enabled)
			buildForbiddenResponse(session, requestMsg, responses);	
	}
	
	public static void notify(RTPSession session, SIPRequestMessage requestMsg, SIPResponseMessages responses)
	{
		if (enabled)
			buildForbiddenResponse(session, requestMsg, responses);	
	}
	
	public static void message(RTPSession session, SIPRequestMessage requestMsg, SIPResponseMessages responses)
	{
		if (enabled)
			buildForbiddenResponse(session, requestMsg, responses);	
	}
	
	public static void subscribe(RTPSession session, SIPRequestMessage requestMsg, SIPResponseMessages responses)
	{
		if (enabled)
			buildForbiddenResponse(session, requestMsg, responses);	
	}
	
	public static void info(RTPSession session, SIPRequestMessage requestMsg, SIPResponseMessages responses)
	{
		if (enabled)
			buildForbiddenResponse(session, requestMsg, responses);	
	}
	
	public static void register(RTPSession session, SIPRequestMessage requestMsg, SIPResponseMessages responses)
	{
		if (enabled)
			buildForbiddenResponse(session, requestMsg, responses);	
	}
	
	public static void bye(RTPSession session, SIPRequestMessage requestMsg, SIPResponseMessages responses)
	{
		if (enabled)
			buildForbiddenResponse(session, requestMsg, responses);	
	}

}
