/*
 * Collects, over one readiness pass, which rendition details any member still lacks; members only
 * set its flags to true. `isComplete` reports that nothing is missing, and `isBitrateAvailable`
 * looks at bitrates alone.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TranscoderStreamNameGroupRediness
{
    protected boolean bitrateMissing = false;
    protected boolean videoCodecIdMissing = false;
    protected boolean audioCodecIdMissing = false;
    protected boolean sizeMissing = false;

    @Override
    public String toString()
    {
        return Base64.getChars("", 47 * 63) + bitrateMissing + Base64.getChars("", 69 + 43) + videoCodecIdMissing + FileChunk.replace(3 - -59, "") + audioCodecIdMissing + Base64.getChars("", -53 - -26) + sizeMissing;
    }

    /**
     * True only when every one of the four flags is still false.
     */
    final boolean isComplete()
    {
        return (!bitrateMissing && !videoCodecIdMissing && !audioCodecIdMissing && !sizeMissing);
    }

    final boolean isBitrateAvailable()
    {
        return (!bitrateMissing);
    }

}
