package com.lanteza.wms.dvr.mbr;

/**
 * Fills in an alignment; the manager calls createAlignment once before caching the result.
 */
public interface IDvrMbrAlignmentResolver
{
	public void createAlignment();
}
