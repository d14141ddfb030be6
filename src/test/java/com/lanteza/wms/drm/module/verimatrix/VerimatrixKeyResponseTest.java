package com.lanteza.wms.drm.module.verimatrix;

import org.junit.Assert;
import org.junit.Test;

public class VerimatrixKeyResponseTest
{
	private static VerimatrixKeyResponse response(int code, byte[] key)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		response.code = code;
		response.key = key;
		return response;
	}

	@Test
	public void onlyASuccessfulAnswerWithAWholeKeyIsGood()
	{
		// A key is good only with code 200 and exactly CUPERTINO_KEYLENGTH bytes. Shorter, longer
		// or missing keys, or any other code, are refused.
		Assert.assertTrue(response(200, new byte[ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH]).isGoodKey());
		Assert.assertFalse(response(404, new byte[ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH]).isGoodKey());
		Assert.assertFalse(response(0, null).isGoodKey());
		Assert.assertFalse(response(200, null).isGoodKey());
		Assert.assertFalse(response(200, new byte[ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH - 1]).isGoodKey());
		Assert.assertFalse(response(200, new byte[ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH * 2]).isGoodKey());
	}
}
