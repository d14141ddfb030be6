package com.lanteza.wms.transcoder.model;

/**
 * Audio source settings; adds nothing to the base class.
 */
public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
}
