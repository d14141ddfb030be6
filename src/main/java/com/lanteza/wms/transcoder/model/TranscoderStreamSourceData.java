package com.lanteza.wms.transcoder.model;

/**
 * Data source settings; adds nothing to the base class.
 */
public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
}
