package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Map;

/**
 * Answers playlist questions from players about DVR stores.
 */
public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager streamMgr, String userVersion);
	public boolean isPlaylistReady(IDvrStreamStore streamStore, DvrPlaylistRequest request);
	/**
	 * The list overloads serve a request that spans several stores together, next to the
	 * single-store forms.
	 */
	public boolean isPlaylistReady(List<IDvrStreamStore> streamStores, DvrPlaylistRequest request);
	public int calcBitrate(IDvrStreamStore streamStore, int mediaType, long packetStart);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore streamStore, Map<String, String> params);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpCtx, List<IDvrStreamStore> streamStores, Map<String, String> params);
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession);
}
