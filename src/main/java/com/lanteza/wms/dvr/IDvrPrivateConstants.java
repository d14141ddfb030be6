package com.lanteza.wms.dvr;

interface IDvrPrivateConstants 
{
	/**
	 * Property property name that holds the IDvrMediaChunkInterceptorDelegate implementation
	 */
	public static final String PROPERTY_INTERCEPTOR_CHUNK_DELEGATE = "dvrChunkInterceptorDelegate"; //$NON-NLS-1$

	/**
	 * Property name for specifying the MediaStreamUtcTimeDelegate class
	 */
	public static final String PROPERTY_UTC_DELEGATE_CLASS = "dvrUtcTimeDelegate"; //$NON-NLS-1$
	/**
	 * Property name for specifying whether or not the UTC base time is aligned to the first audio sequence
	 */
	public static final String PROPERTY_UTC_ALIGN_TO_AUDIO = "dvrUtcAlignToAudio"; //$NON-NLS-1$
	/**
	 * Default is true
	 */
	public static final boolean DEFAULT_PROPERTY_UTC_ALIGN_TO_AUDIO = true;
	
	/**
	 * Property name for specifying whether or not to use real time (wall time) for UTC values where required.
	 */
	public static final String PROPERTY_UTC_USE_WOWZA_PACKET_ARRIVAL = "dvrUtcUseWowzaPacketArrivalTime"; //$NON-NLS-1$
	public static final boolean DEFAULT_PROPERTY_UTC_USE_WOWZA_PACKET_ARRIVAL = false;
	
	 /**
	  * Property name for the minimum number of chunks that must be available.
	  */
	public static final String PROPERTY_MINIMUM_AVAILABLE_CHUNKS = "dvrMinimumAvailableChunks"; //$NON-NLS-1$
	public static final int DEFAULT_PROPERTY_MINIMUM_AVAILABLE_CHUNKS = 3;
	
	/**
	 * Property name to specify the size of the index cache when a track is being purged.
	 */
	public static final String PROPERTY_MANIFEST_PURGE_CACHE_SIZE = "dvrManifestPurgeCacheSize"; //$NON-NLS-1$
	public static final int DEFAULT_PROPERTY_MANIFEST_PURGE_SIZE = 10;
	
	/**
	 * Property name that specifies the com.lanteza.wms.dvr.IDvrPurgeControl class dynamically load when creating manifests
	 */
	public static final String PROPERTY_PURGE_CONTROL_CLASS = "dvrPurgeControlClass"; //$NON-NLS-1$
	public static final String DEFAULT_PROPERTY_PURGE_CONTROL_CLASS = ""; //$NON-NLS-1$
	
	/**
	 * Property to force the use of the simple MBR aligner
	 */
	public static final String PROPERTY_MBR_USE_SIMPLEALIGNMENT = "dvrMbrUseSimpleAligner";
	
	public static final String PROPERTY_MAX_ALLOWABLE_CHUNK_DURATION = "dvrMaxAllowableChunkDuration";
	public static final int DEFAULT_PROPERTY_MAX_ALLOWABLE_CHUNK_DURATION = 2*60000;
	
	public static final String PROPERTY_RECALC_DURATION_MAX_AV_DIFFERENCE_TRIGGER = "dvrRecalcDurationMaxAVStartDifference";
	public static final int DEFAULT_PROPERTY_RECALC_DURATION_MAX_AV_DIFFERENCE_TRIGGER = 500;
	
	public static final String PROPERTY_RECALC_DURATION_TRIGGER_SIZE = "dvrRecalcDurationMaxChunkSize";
	public static final int DEFAULT_PROPERTY_RECALC_DURATION_TRIGGER_SIZE = 60000;
	
	public static final String PROPERTY_MAX_SAVE_HOLDER_SIZE = "dvrMaxSaveHolderSize";
	public static final int DEFAULT_PROPERTY_MAX_SAVE_HOLDER_SIZE = 500;
	
	public static final String PROPERTY_WAIT_FOR_CODEC_TIME = "dvrWaitForCodecTime";
	public static final int DEFAULT_PROPERTY_WAIT_FOR_CODEC_TIME = 8000;

	public static final String PROPERTY_AUDIO_GROUP_COUNT = "dvrAudioGroupCount";
	public static final int DEFAULT_PROPERTY_AUDIO_GROUP_COUNT = 3;
	
	public static final int DEFAULT_PROPERTY_STREAM_IDLE_TIMEOUT = 300000;
	public static final int DEFAULT_PROPERTY_STREAM_STARTUP_TIMEOUT = 60000;
	
	public static final String PROPERTY_DEBUG_MBR_RESOLVER = "dvrDebugMbrResolver";
	public static final String PROPERTY_DEBUG_MBR_RESOLVER_GAP_DETAILS = "dvrDebugMbrResolverGapDetails";
	public static final String PROPERTY_DEBUG_MBR_RESOLVER_INTERSECTION_DETAILS = "dvrDebugMbrResolverIntersectionDetails";
	

	public static final String CHUNK_FILENAME_FORMAT_METADATA = ""; //$NON-NLS-1$
	public static final String CHUNK_FILENAME_FORMAT_VIDEO = ""; //$NON-NLS-1$
	public static final String CHUNK_FILENAME_FORMAT_AUDIO = ""; //$NON-NLS-1$
	public static final String CHUNK_FILENAME_FORMAT_DATA = ""; //$NON-NLS-1$
	public static final String CHUNK_FOLDER_FORMAT = ""; //$NON-NLS-1$
	
}
