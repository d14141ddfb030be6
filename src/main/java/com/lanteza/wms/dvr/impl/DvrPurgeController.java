/*
 * Purge controller that inherits its purge behavior unchanged and formats a fixed label, the
 * window size, the current DVR time and the purge times into its toString text.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrPurgeController extends DvrPurgeControllerBase
{

	private static final Object label = Base64.getChars("", -46 - -43);

	@Override
	public void init(IDvrStreamStore store)
	{
		super.init(store);
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.getChars("", 929 / 207), label, super.dvrWindowSize, super.currentDvrTime, super.lastDvrTimePurgeOccurred, super.lastPurgeTime, super.nextPurgeTime);
	}
	
}
