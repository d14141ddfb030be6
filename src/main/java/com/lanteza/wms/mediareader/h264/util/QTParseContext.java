/*
 * Holds one parse session's settings and counters. These are the shared index-file reader, its
 * buffer size, a reference count on that reader, a client id, a track index counter, and flags
 * that choose whether video and audio tracks are parsed. Both flags default to true.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

public class QTParseContext {
	IRandomAccessReader indexFilePtr = null;
	/**
	 * The default is 65536 bytes.
	 */
	int indexBufferSize = 64*1024;
	int indexRefCount = 0;
	int clientId = 0;
	boolean parseVideoTrack = true;
	boolean parseAudioTrack = true;
	
	int trackIndex = 0;
	
	public int getAndIncTrackIndex() {
		// Returns the index before the increment, so the first call gives 0, then 1, and so on.
		int idx = trackIndex;
		trackIndex++;
		return idx;
	}
	
	public IRandomAccessReader getIndexFilePtr() {
		return indexFilePtr;
	}
	
	public void setIndexFilePtr(IRandomAccessReader indexFilePtr) {
		this.indexFilePtr = indexFilePtr;
	}
	
	public int getIndexRefCount() {
		return indexRefCount;
	}

	public void setIndexRefCount(int indexRefCount) {
		this.indexRefCount = indexRefCount;
	}
	
	public int incIndexRefCount() {
		indexRefCount++;
		// Unlike getAndIncTrackIndex, this returns the value after the increment.
		return indexRefCount;
	}
	
	public int getIndexBufferSize() {
		return indexBufferSize;
	}
	
	public void setIndexBufferSize(int indexBufferSize) {
		this.indexBufferSize = indexBufferSize;
	}
	
	public int getClientId() {
		return clientId;
	}
	
	public void setClientId(int clientId) {
		this.clientId = clientId;
	}
	
	public boolean isParseVideoTrack() {
		return parseVideoTrack;
	}
	
	public void setParseVideoTrack(boolean parseVideoTrack) {
		this.parseVideoTrack = parseVideoTrack;
	}
	
	public boolean isParseAudioTrack() {
		return parseAudioTrack;
	}
	
	public void setParseAudioTrack(boolean parseAudioTrack) {
		this.parseAudioTrack = parseAudioTrack;
	}
	
}
