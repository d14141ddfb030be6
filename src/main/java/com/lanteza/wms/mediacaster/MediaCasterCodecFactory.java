/*
 * Builds a MINA demultiplexing codec factory that registers MediaCasterDecoder for incoming data
 * and MediaCasterEncoder for outgoing data, and logs once when it is created.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class MediaCasterCodecFactory extends DemuxingProtocolCodecFactory
{

	public MediaCasterCodecFactory()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.getChars("", 37 * 37));
		super.register( MediaCasterDecoder.class );
		super.register( MediaCasterEncoder.class );
	}

}
