package com.lanteza.wms.performance;

import java.util.HashMap;

/**
 * Maps a string key to its PerformanceTest; it adds nothing to HashMap.
 */
public class PerformanceTestList extends HashMap<String, PerformanceTest>
{
	private static final long serialVersionUID = 1L;
}
