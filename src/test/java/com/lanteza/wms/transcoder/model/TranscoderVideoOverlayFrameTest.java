package com.lanteza.wms.transcoder.model;

import org.junit.Assert;
import org.junit.Test;

public class TranscoderVideoOverlayFrameTest
{
	// the scaler hands an overlay to the codec engine only when its frame holds every row
	@Test
	public void overlayIsGoodOnlyWhenItsBytesHoldTheWholeFrame()
	{
		TranscoderVideoOverlayFrame overlay = new TranscoderVideoOverlayFrame(4, 3, new byte[4 * 3 * 4]);
		Assert.assertTrue(overlay.isGood());
		Assert.assertEquals(16, overlay.getVideoFrame().stride);
		Assert.assertEquals(4, overlay.getDstWidth());

		Assert.assertFalse(new TranscoderVideoOverlayFrame(4, 3, new byte[4 * 3 * 4 - 1]).isGood());
		Assert.assertFalse(new TranscoderVideoOverlayFrame(4, 3, null).isGood());
		Assert.assertFalse(new TranscoderVideoOverlayFrame(0, 3, new byte[48]).isGood());
		Assert.assertFalse(new TranscoderVideoOverlayFrame("overlay.png").isGood());
	}
}
