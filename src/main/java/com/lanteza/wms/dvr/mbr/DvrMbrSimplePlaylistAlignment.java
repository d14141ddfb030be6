/*
 * Sets up the simple multi-bitrate playlist alignment: the constructor merges the first store's
 * application DVR properties, then picks alignment type, gap sizes, debug flags and time scale;
 * recalculateAlignment reruns alignment through a new resolver.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrSimplePlaylistAlignment
	extends DvrMbrPlaylistAlignmentBase 
	implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	public DvrMbrSimplePlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		super(bitRates, stores);

		// Only the first store's application instance supplies DVR properties, merged into the
		// inherited properties before any setting is read.
		IApplicationInstance appInstance = null;
		for(IDvrStreamStore store: stores)
		{
			if (appInstance == null)
				appInstance = store.getAppInstance();
			// align on audio entries when a store has no video
			if (!store.hasVideo())
				alignmentType = 8;
		}
		if (appInstance != null)
		{
			WMSProperties dvrProperties = appInstance.getDvrProperties();
			properties.putAll(dvrProperties);
		}
		
		minimumPacketTimeGapSize = properties.getPropertyInt(Base64.getChars("", 1148/180), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.getChars("", 553/81), minimumUtcTimeGapSize);
		// This default reads doDebug before the next line replaces it, so these two reads must
		// stay in this order.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.getChars("", -36-45), doDebug);
		doDebug = properties.getPropertyBoolean(FileChunk.replace(7*3, ""), doDebug);

		// A boolean property forces UTC time; otherwise packet time is used unless some store's
		// packet times fail to strictly increase.
		if (properties.getPropertyBoolean(FileChunk.replace(59*27, ""), false))
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}
	
	@Override
	public void recalculateAlignment()
	{
		DvrMbrSimpleAlignmentResolver resolver = new DvrMbrSimpleAlignmentResolver(this);
		resolver.updateAlignment();
	}
}
