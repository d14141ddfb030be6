package com.lanteza.wms.module;

import org.junit.Assert;
import org.junit.Test;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.VHost;

public class ModuleFLVPlaybackTest
{
	/**
	 * Connect params: name, transaction id, command object, then the flag under test. A pending
	 * response after accept counts as a started bandwidth check.
	 */
	private static boolean checksBandwidth(boolean param)
	{
		Client client = new Client(new VHost("flvplayback"), 1);
		AMFDataList params = new AMFDataList();
		params.add("connect");
		params.add(1.0);
		params.add(new AMFDataItem());
		params.add(param);
		ModuleFLVPlayback module = new ModuleFLVPlayback();
		module.onConnect(client, null, params);
		module.onConnectAccept(client);
		return client.getRespFunctions().isPending();
	}

	@Test
	public void falseFirstParameterLeavesTheBandwidthCheckOff()
	{
		Assert.assertTrue(checksBandwidth(true));
		Assert.assertFalse(checksBandwidth(false));
	}
}
