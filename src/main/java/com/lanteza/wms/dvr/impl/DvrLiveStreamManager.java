/*
 * Manages a DVR live stream whose behaviour turns on the inherited hasStorage flag. With storage,
 * init loads archived recordings and new stream stores are recordable. Without storage, stream
 * stores are repeaters and loadRecordings only logs a warning. hasStorage is read only after
 * super.init returns.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
	private static final Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;

	@Override
    public void init(String streamName, String streamStore, IApplicationInstance appInstance, LiveStreamPacketizerItem parent)
    {
    	super.init(streamName, streamStore, appInstance, parent);
    	// Loading runs only after the base init, so the storage flag and stream context it reads
    	// are already in place.
    	if (hasStorage)
    		loadRecordings();
    }
    public void loadRecordings()
    {
    	 // This guard also covers direct callers: without storage, a warning with the stream
    	 // context is logged and nothing is loaded.
    	 if (!hasStorage)
    	 {
         	WMSLoggerFactory.getLogger(logClass).warn( String.format(com.lanteza.io.FileChunk.replace(51*31,""), FileChunk.replace(27*31,""), getContextStr()));
        	return;
    	 }
    	
    	// The loader is built from the class named in dvrRecordingsLoaderClass; a null result
    	// makes this method skip loading without logging.
    	IDvrRecordingsLoader recordingsLoader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
    	
    	if (recordingsLoader != null)
    		recordingsLoader.loadArchivedRecordings();
    }
    /**
     * The store type follows the same storage flag that init uses.
     */
    protected IDvrStreamStore constructStreamStore(String streamName)
    {
    	if (hasStorage)
    		return new DvrRecordableStreamStore(this, streamName);  
    	else
    		return new DvrRepeaterStreamStore(this, streamName);  
    	
    }
	@Override
	public String toString()
	{
		// Puts the name, the stores, the role flags, the streams and nextVersion into one
		// diagnostic string.
		return String.format( Base64.getChars("",17+87) , com.lanteza.io.FileChunk.replace(692/227, ""), streamName, streamingStore, recordingStore, hasStorage, isRepeater, isRecorder, streams, nextVersion);
	}
}
