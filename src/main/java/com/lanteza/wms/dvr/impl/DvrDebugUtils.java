package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

public class DvrDebugUtils
{
	/**
	 * Logs all three media holders under one message; null holders are skipped.
	 */
	public static void logChunk(WMSLogger logger, Level level, String message, int vDuration, DvrPacketHolder vPackets, int aDuration, DvrPacketHolder aPackets, int mDuration, DvrPacketHolder mPackets)
	{
		logPacketHolder(logger, level, message + " video:" + vDuration, vPackets);
		logPacketHolder(logger, level, message + " audio:" + aDuration, aPackets);
		logPacketHolder(logger, level, message + " data:" + mDuration, mPackets);
	}

	public static void logPacketHolder(WMSLogger logger, Level level, String message, DvrPacketHolder holder)
	{
		if (holder == null)
			return;

		logger.log(level, message + " " + holder);
		// Group holders also log each sub-holder, with one extra space of indent.
		if (holder.isGroup())
		{
			for (DvrPacketHolder subHolder : holder.getHolders())
				logger.log(level, message + "  " + subHolder);
		}
	}
}
