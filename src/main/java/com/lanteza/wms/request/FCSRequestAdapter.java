package com.lanteza.wms.request;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

public class FCSRequestAdapter
{
	/**
	 * Every request is answered with 404; RTMPRequestAdapter sends type 5 requests here.
	 */
	public static void service(RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		resp.setResponseCode(404);
	}
}
