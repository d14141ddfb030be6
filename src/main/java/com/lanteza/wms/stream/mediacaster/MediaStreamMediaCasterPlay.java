/*
 * Plays a live stream that is fed by a media caster. During init it reads the caster type from the
 * parent stream's properties, looks up that type's definition on the virtual host, and keeps the
 * application instance's caster stream map. startPlay, switchPlay and close then register or
 * unregister this player in that map, but only when the parent reports caster play. Both play
 * overloads find the source stream by an id built from the parent's name, packetizer and repeater,
 * then pass it to the live-play superclass. init must run first, because the other methods use the
 * fields it sets.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type, kept unless the parent's properties supply a value under the looked-up
	 * key.
	 */
	protected String mediaCasterType = Base64.getChars("", 404 / 125);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	@Override
	public void init(IMediaStream parent, MediaStreamMap streamMap)
	{
		super.init(parent, streamMap);
		
		WMSProperties props = getParent().getProperties();
		if (props != null)
		{
			mediaCasterType = props.getPropertyStr(Base64.getChars("", 23 * 41), mediaCasterType );
		}

        IApplicationInstance appInstance = streamMap.getAppInstance();
        mediaCasterStreams = appInstance.getMediaCasterStreams();
        // A missing definition is only logged, so init finishes and later registration calls
        // receive a null definition.
        mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
        if (mediaCasterDef == null)
        	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.getChars("", 43 * 7)+mediaCasterType);
	}
	
	@Override
    public void startPlay()
    {
    	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.getChars("", 54 - -39));
    	
        // Registration happens before the superclass starts playback.
        if (parent.isMediaCasterPlay())
        	mediaCasterStreams.registerPlayer(this, mediaCasterDef);
        
    	super.startPlay();
    }

	@Override
    public void switchPlay()
    {
    	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.getChars("", 123 - 68));
    	
        if (parent.isMediaCasterPlay())
        	mediaCasterStreams.registerPlayer(this, mediaCasterDef);
        
    	super.switchPlay();
    }

	@Override
	public void close()
	{
    	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.getChars("", 63 - -24));

    	// Teardown runs in the reverse order of start: the superclass closes first and the player
    	// is unregistered afterwards.
    	super.close();
    	
        if (parent.isMediaCasterPlay())
        	mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters) {
		IMediaStream mediaStream = getParent();
        // The id is built the same way in both play overloads, so both resolve the same source
        // stream.
        String id = MediaCasterItem.getIdString(mediaStream.getName(), mediaStream.getLiveStreamPacketizer(), mediaStream.getLiveStreamRepeater());
        IMediaStream mediaCaster = getParent().getStreams().getStream(id);
        
        // With no source stream under that id, nothing is delegated and the result is 0.
        if (mediaCaster == null)
        	return 0;

		return super.play(mediaCaster, out, audioObj, videoObj, dataObj, counters);
	}

	public boolean play() {
		IMediaStream mediaStream = getParent();
        String id = MediaCasterItem.getIdString(mediaStream.getName(), mediaStream.getLiveStreamPacketizer(), mediaStream.getLiveStreamRepeater());
        IMediaStream mediaCaster = getParent().getStreams().getStream(id);

        // Returns false instead of delegating when the source stream is not found.
        if (mediaCaster == null)
        	return false;
        
		return super.play(mediaCaster);
	}
	

}
