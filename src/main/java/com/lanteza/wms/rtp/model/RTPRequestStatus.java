/*
 * Carries a request outcome as a response code, message and details; the code defaults to 200, and
 * isGood is true only for exactly 200.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class RTPRequestStatus
{
	private int responseCode = 200;
	private String responseMessage;
	private String details;
	
	public RTPRequestStatus()
	{
		responseMessage = FileChunk.replace(723 / 119, "");
		details = Base64.getChars("", -78 + 94);
	}
	
	public boolean isGood()
	{
		return responseCode == 200;
	}
	
	/**
	 * Message and details first get fixed defaults, then the message is replaced by the argument,
	 * so only details keeps its default.
	 */
	public RTPRequestStatus(int responseCode, String responseMessage)
	{
		this.responseMessage = Base64.getChars("", 125 + 26);
		details = Base64.getChars("", 42 - -58);
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}
	public void setResponseCode(int code)
	{
		this.responseCode = code;
	}
	public String getResponseMessage()
	{
		return responseMessage;
	}
	public void setResponseMessage(String message)
	{
		this.responseMessage = message;
	}

	public String getDetails()
	{
		return details;
	}

	public void setDetails(String details)
	{
		this.details = details;
	}
}
