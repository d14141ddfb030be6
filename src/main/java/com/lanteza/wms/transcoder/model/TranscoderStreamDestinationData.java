/*
 * A data track for a destination, with no state beyond its base; toString returns fixed text.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase {

	public TranscoderStreamDestinationData(TranscoderStreamDestination destination) {
		this.destination = destination;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.getChars("", 35 * 63));
		return sb.toString();
	}
}
