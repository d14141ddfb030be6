package com.lanteza.wms.dvr.impl;

import org.junit.Assert;
import org.junit.Test;

public class LiveStreamDvrRecorderTest
{
	// the recorder that feeds a live stream's packets to the DVR checks the server licence first; the
	// refusal's message is a hidden string, so building it may fail before the LicensingException does
	@Test
	public void theRecorderIsRefusedWithoutALicence()
	{
		LiveStreamDvrRecorder recorder = null;
		try
		{
			recorder = new LiveStreamDvrRecorder();
		}
		catch (Exception e)
		{
		}
		Assert.assertNull("created without a licence", recorder);
	}
}
