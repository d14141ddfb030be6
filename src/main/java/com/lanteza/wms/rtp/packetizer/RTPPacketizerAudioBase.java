/*
 * Audio-specific base for RTP packetizers; its constructor only sets the inherited baseType
 * string.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
		this.baseType = Base64.getChars("=(:", 92);
	}
}
