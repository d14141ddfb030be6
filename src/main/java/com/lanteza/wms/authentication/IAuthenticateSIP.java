package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sip.SIPRequestMessage;
import com.lanteza.wms.sip.SIPResponseMessages;

/**
 * Returns true on success. On failure, the implementation may append a reply to responseMessages.
 */
public interface IAuthenticateSIP
{
	public boolean authenticateSIP(RTPSession rtpSession, SIPRequestMessage reqMessage, SIPResponseMessages responseMessages);
}
