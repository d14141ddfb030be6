/*
 * Contract for a media reader in the segmented HTTP streaming path: indexFile fills an index from
 * the media, and fillChunk writes one index item into a packetizer chunk. ID3 header and footer
 * frames and an encryptor are passed in with each chunk request.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderCupertino extends IMediaReader
{
	public static final String MEDIAREADER_POSTFIX = "cupertino";
	
	public void indexFile(IHTTPStreamerCupertinoIndex index);

	/**
	 * The audioOnly flag, the ID3 frames and the encryptor are supplied for each call, so one
	 * reader can serve differing chunk requests.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter, ICupertinoEncryptor encryptor);

}
