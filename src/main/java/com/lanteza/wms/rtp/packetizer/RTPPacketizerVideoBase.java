/*
 * Video packetizer base whose constructor sets the inherited baseType field.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
    public RTPPacketizerVideoBase()
    {
        this.baseType = Base64.getChars("(6$", 24+70);
    }   
}
