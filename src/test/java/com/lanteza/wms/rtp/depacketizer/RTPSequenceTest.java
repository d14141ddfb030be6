package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTestStream;

import org.junit.Assert;
import org.junit.Test;

public class RTPSequenceTest
{
	/**
	 * JUnit builds a new test instance per method, so each test starts from a fresh sequence.
	 */
	RTPSequence sequence = new RTPSequence();

	long next(int seq)
	{
		byte[] packet = RTPTestStream.rtp(seq, 0, false, new byte[0]);
		sequence.handleRTPPacket(null, packet, 0, packet.length);
		return sequence.longValue();
	}

	@Test
	public void sequenceKeepsCountingAcrossTheWrap()
	{
		long first = next(65534);
		Assert.assertEquals(first + 1, next(65535));
		Assert.assertEquals(first + 2, next(0));
		Assert.assertEquals(first + 3, next(1));
	}

	@Test
	public void reorderedPacketsMapBeforeTheirSuccessors()
	{
		long first = next(1);
		Assert.assertEquals(first + 2, next(3));
		Assert.assertEquals(first + 1, next(2));
		Assert.assertEquals(first + 3, next(4));
		// a packet from before the first one stays positive and below it
		long early = next(65535);
		Assert.assertEquals(first - 2, early);
		Assert.assertTrue(early > 0);
	}
}
