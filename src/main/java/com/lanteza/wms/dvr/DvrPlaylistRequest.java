package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

public class DvrPlaylistRequest
{
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	private long playlistStart = 0;
	//with playlistEnd being 0 the end of the current acquisition is assumed
	//specifying playlistEnd explicitly means we are generating Video On Demand style playlist
	private long playlistEnd = 0; 

	public DvrPlaylistRequest()
	{
		
	}
	
	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	/**
	 * Sets the time,  from which the playlist should be generated
	 * @param playlistStart
	 */
	public void setPlaylistStart(long playlistStart)
	{
		this.playlistStart = playlistStart;
	}
	
	/**
	 * Returns the time,  from which the playlist should be generated
	 * @return
	 */
	public long getPlaylistStart()
	{
		return playlistStart;
	}

	/**
	 * Sets the time, the playlist should end (when generating vod), ignored for live playlist.
	 * @param playlistEnd
	 */
	public void setPlaylistEnd(long playlistEnd)
	{
		this.playlistEnd = playlistEnd;
	}
	
	/**
	 * Returns the time, the playlist should end (when generating vod), ignored for live playlist.
	 * @return
	 */
	public long getPlaylistEnd()
	{
		return playlistEnd;
	}
	
	/**
	 * Sets scale in which the start and end are specified
	 * @param timeScale
	 */
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}
	
	/**
	 * Returns if the playlist is for live tracking or vod.
	 * @return true if live request is indicated/detected
	 */
	public final boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}

	public boolean hasSpecifiedEnd()
	{
		return playlistEnd > 0;
	}
	
	@Override
	public String toString()
	{
		String ts = isLiveRequest() ? Base64.getChars("", 21 - 43) : Base64.getChars("", 89 + 85);
		final String REPRESENTATION = Base64.getChars("", 44 - 3); 
		String end = hasSpecifiedEnd() ? ("" + playlistEnd) : Base64.getChars("", 651 / 128);
		String res =  String.format(REPRESENTATION, ts, timeScale, playlistStart, end );
		return res;
	}
	
}
