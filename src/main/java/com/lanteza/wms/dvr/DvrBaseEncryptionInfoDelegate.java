package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrBaseEncryptionInfoDelegate
{
	/**
	 * Only chunk entries carry encryptions. Any other entry type, or one without encryptions,
	 * yields null.
	 */
	public IDvrEncryptionInfo getEncryptionInfo(int group, int index, DvrManifestEntry entry, IHTTPStreamerApplicationContext appContext, IDvrStreamStore store)
	{
		if (!(entry instanceof DvrManifestChunkEntry))
			return null;

		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry)entry).getEncryptions();
		if (encryptions == null)
			return null;

		return encryptions.getEncryption(group);
	}
}
