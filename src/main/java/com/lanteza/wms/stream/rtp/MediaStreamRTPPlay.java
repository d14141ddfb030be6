package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;

/**
 * The play side of a stream that goes out over RTP: hands the work to an RTPPlayer.
 */
public class MediaStreamRTPPlay extends MediaStreamLivePlayAbstract
{
	/**
	 * Stays -1 until setRTPTargetAudioPacketSeq supplies a target sequence; the video field below
	 * works the same way.
	 */
	protected long rtpTargetAudioPacketSeq = -1;
	protected long rtpTargetVideoPacketSeq = -1;

	@Override
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// The player is assigned before super.init runs, so anything the base init does with
		// player already sees this RTPPlayer.
		player = new RTPPlayer();
		super.init(parent, streams);
	}

	public RTPPlayer getInternalPlayer()
	{
		return (RTPPlayer)player;
	}

	public void setRTPTargetAudioPacketSeq(long rtpTargetAudioPacketSeq)
	{
		this.rtpTargetAudioPacketSeq = rtpTargetAudioPacketSeq;
	}

	public void setRTPTargetVideoPacketSeq(long rtpTargetVideoPacketSeq)
	{
		this.rtpTargetVideoPacketSeq = rtpTargetVideoPacketSeq;
	}
}
