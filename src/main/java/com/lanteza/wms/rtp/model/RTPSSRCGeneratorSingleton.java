package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.Random;

public class RTPSSRCGeneratorSingleton
{
	private static final RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private Random random = new SecureRandom();
	private long lastSSRC = -1;

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	// random 32-bit synchronization source identifier (RFC 3550, 8.1)
	public synchronized long getNextSSRC()
	{
		long ssrc;
		// Two consecutive calls never return the same value.
		do
		{
			// The mask makes the int unsigned, so -1 becomes 4294967295 and results span 0 to
			// 4294967295.
			ssrc = random.nextInt() & 0xFFFFFFFFL;
		}
		while (ssrc == lastSSRC);
		lastSSRC = ssrc;
		return ssrc;
	}
}
