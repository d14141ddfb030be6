package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SIPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * Writes each message in the order it was added, all to the one output stream taken from the
	 * response.
	 */
	public void serialize()
	{
		OutputStream outputStream = response.getOutputStream();
		for (SIPResponseMessage message : messages)
			message.serialize(outputStream);
	}

	@Override
	public String toString()
	{
		// Concatenates the messages in insertion order; an empty list gives an empty string.
		StringBuffer sb = new StringBuffer();
		for (SIPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
