/*
 * Edge-side player for an HTTP streamer repeater that ties live playback to a media caster. init
 * reads the media caster type from the parent stream's properties, falling back to the field's
 * default, then resolves the application's media caster stream map and the virtual host's caster
 * definition for that type. When the parent is flagged for media caster play, startPlay and
 * switchPlay register this player before the superclass runs, and close unregisters it after the
 * superclass closes. init must run first, because the other methods use the fields it sets.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{
	
	protected String mediaCasterType = FileChunk.replace(-20 + 58, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	public MediaStreamHTTPStreamerRepeaterEdgePlay()
	{
	}
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		
		com.lanteza.wms.application.WMSProperties props = getParent().getProperties();
		
		if (props != null)
			mediaCasterType = props.getPropertyStr(Base64.getChars("", 57 * 15), mediaCasterType);
		
		IApplicationInstance appInstance = streams.getAppInstance();
		// Requires a non-null application instance and virtual host; a missing one makes init
		// throw.
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		// A missing definition is only logged; mediaCasterDef stays null and is still passed to
		// registerPlayer and unregisterPlayer later.
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.getChars("", 46+31)+mediaCasterType);
	}
	
	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.getChars("", 48 - -59));
		// Registration happens before super.startPlay, so the player is known to the caster map by
		// the time playback begins.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.startPlay();
	}
	
	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.getChars("", 115+112));
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.switchPlay();
	}
	
	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.replace(-32 - -24, ""));
		// The order is the reverse of startup: playback is closed first, then the player is
		// unregistered.
		super.close();
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}

}
