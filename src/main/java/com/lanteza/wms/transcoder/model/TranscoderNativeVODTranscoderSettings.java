package com.lanteza.wms.transcoder.model;

/**
 * Per-stream video settings. The fit mode starts as stretch, videoCodec and videoGPUID start at
 * -1, and the other fields start at 0 or null.
 */
public class TranscoderNativeVODTranscoderSettings
{
	public int videoCodec = -1;
	public int videoImplementation = 0;
	public int videoGPUID = -1;
	public int videoProfile = 0;
	public int videoFitMode = TranscoderStream.FRAMESIZE_FITMODE_STRETCH;
	public int videoWidth = 0;
	public int videoHeight = 0;
	public int videoBitrate = 0;
	public byte[] videoHeader = null;
}
