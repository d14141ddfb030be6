package com.lanteza.wms.rtp.transport;

import org.junit.Assert;
import org.junit.Test;

public class RTPMulticastTransport2Test
{
	@Test
	public void bindToAnAddressThatDoesNotResolveGivesNoAddress() throws Exception
	{
		RTPMulticastTransport2 transport = new RTPMulticastTransport2();
		Assert.assertNull(transport.bind(new RTPUDPDatagramConfig(), null, "nosuchgroup.invalid", RTPUDPTransportTest.freePort(), null, 0, 0));
	}
}
