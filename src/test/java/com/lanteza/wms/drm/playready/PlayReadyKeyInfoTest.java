package com.lanteza.wms.drm.playready;

import org.junit.Assert;
import org.junit.Test;

public class PlayReadyKeyInfoTest
{
	@Test
	public void aCloneKeepsTheHeaderSettings() throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		keyInfo.setLicenseURL("http://localhost/license");
		keyInfo.setWRMDSID("AH+03juKbUGbHl1V/QIwRA==");
		keyInfo.setWRMHeaderXMLNS("urn:example:header");
		keyInfo.setWRMHeaderVersion("4.0.0.0");
		keyInfo.setWRMCustomAttributeXMLNS("urn:example:custom");
		keyInfo.addWRMCustomAttribute("ContentID", "movie-1");

		PlayReadyKeyInfo clone = (PlayReadyKeyInfo)keyInfo.clone();
		Assert.assertEquals(keyInfo, clone);
		Assert.assertEquals("movie-1", clone.getWRMCustomAttributes("ContentID"));
		Assert.assertEquals(keyInfo.getWRMHeaderStr(), clone.getWRMHeaderStr());
	}
}
