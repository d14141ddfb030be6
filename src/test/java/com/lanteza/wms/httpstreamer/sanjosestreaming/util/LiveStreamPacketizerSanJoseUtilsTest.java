package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

import org.junit.Assert;
import org.junit.Test;

import java.security.Security;

public class LiveStreamPacketizerSanJoseUtilsTest
{
	// the first fragment to encrypt registers the BouncyCastle provider (the cipher name after it is hidden)
	@Test
	public void encryptChunkRegistersTheBouncyCastleProvider()
	{
		// Removing BC and setting initProvider first means the provider must be registered by this
		// call; otherwise an earlier registration would pass the assertion.
		Security.removeProvider("BC");
		LiveStreamPacketizerSanJoseUtils.initProvider = true;
		LiveStreamPacketizerSanJoseUtils.encryptChunk(new LiveStreamPacketizerSanJoseChunk(1), new SanJoseEncInfo("", new byte[16], ""));
		Assert.assertNotNull(Security.getProvider("BC"));
	}
}
