package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

/**
 * Adds no members; it only gives DvrRepeaterHolderSerialized a type of its own in this package.
 */
public class SanJoseRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}
