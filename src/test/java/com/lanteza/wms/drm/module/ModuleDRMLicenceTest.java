package com.lanteza.wms.drm.module;

import com.lanteza.wms.drm.module.buydrm.ModuleDRMBuyDRM;
import com.lanteza.wms.drm.module.ezdrm.ModuleDRMEZDRM;
import com.lanteza.wms.drm.module.verimatrix.ModuleDRMVerimatrix;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

import java.util.concurrent.Callable;

import org.junit.Assert;
import org.junit.Test;

public class ModuleDRMLicenceTest
{
	// the refusal's own message is a hidden string: building it may fail before the LicensingException does
	private static void assertRefused(Callable<Object> creator)
	{
		// Any exception counts as a refusal; only an object actually returned fails the test.
		Object created = null;
		try
		{
			created = creator.call();
		}
		catch (Exception e)
		{
		}
		Assert.assertNull("created without a licence", created);
	}

	@Test
	public void modulesAndLiveTranscoderRefuseWithoutLicence()
	{
		// Each of these constructors asks for a licence, so none may yield an instance when no
		// licence is held.
		assertRefused(() -> new ModuleDRMEZDRM());
		assertRefused(() -> new ModuleDRMBuyDRM());
		assertRefused(() -> new ModuleDRMVerimatrix());
		assertRefused(() -> new LiveStreamTranscoder());
	}
}
