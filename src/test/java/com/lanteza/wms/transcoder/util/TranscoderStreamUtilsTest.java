package com.lanteza.wms.transcoder.util;

import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Element;

public class TranscoderStreamUtilsTest
{
	@Test
	public void overlayWithoutAlignmentIsStillAddedToTheProvider() throws Exception
	{
		String xml = "<overlay/>";
		Element overlayElement = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		TranscoderStreamSourceVideo provider = new TranscoderStreamSourceVideo();

		TranscoderStreamUtils.loadConfigOverlay(overlayElement, provider, new HashSet<Integer>());

		Map<Integer, TranscoderVideoOverlayFrame> overlays = provider.getAndClearPendingOverlays();
		Assert.assertEquals(1, overlays.size());
		Assert.assertNotNull(overlays.get(0));
	}
}
