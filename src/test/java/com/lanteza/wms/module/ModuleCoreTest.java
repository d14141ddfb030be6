package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class ModuleCoreTest
{
	@Test
	public void streamLengthOfAMixedArrayLooksUpEachName()
	{
		VHost vhost = new VHost("modulecore");
		ApplicationInstance appInstance = (ApplicationInstance)new Application("vod", vhost).getAppInstance("_definst_");
		final List<String> names = new ArrayList<String>();
		appInstance.setStreamNameAliasProvider(new IMediaStreamNameAliasProvider()
		{
			public String resolvePlayAlias(IApplicationInstance appInstance, String name)
			{
				names.add(name);
				return null;
			}

			public String resolveStreamAlias(IApplicationInstance appInstance, String name)
			{
				return name;
			}
		});
		Client client = new Client(vhost, 1);
		client.setAppInstance(appInstance);

		AMFDataMixedArray streams = new AMFDataMixedArray();
		streams.put("0", "first");
		streams.put("1", "second");
		AMFDataList params = new AMFDataList();
		params.add("getStreamLength");
		params.add(1.0);
		params.add(new AMFDataItem());
		params.add(streams);
		ModuleCore.getStreamLength(client, null, params);
		Assert.assertEquals(List.of("first", "second"), names);
		Assert.assertTrue(client.getRespFunctions().isPending());
	}
}
