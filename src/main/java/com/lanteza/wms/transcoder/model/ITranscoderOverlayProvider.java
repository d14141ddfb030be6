package com.lanteza.wms.transcoder.model;

/**
 * Overlays are addressed by index; clearOverlay removes the overlay at that index.
 */
public interface ITranscoderOverlayProvider
{
	public void addOverlay(int index, TranscoderVideoOverlayFrame overlay);
	public void clearOverlay(int index);
}
