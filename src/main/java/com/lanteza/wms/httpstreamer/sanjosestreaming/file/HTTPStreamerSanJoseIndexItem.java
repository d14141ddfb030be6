/*
 * Models one rendition of a stream index: it holds facts about the rendition (size, bitrate, AVC
 * level and profile, mime type, duration), an ordered list of chunk entries and a media reader
 * that fills chunk payloads. open resolves the stream name and builds a reader through the media
 * reader factory, indexFile passes this item to that reader's indexFile, getChunk maps a one-based
 * chunk number to an entry and has the reader fill it, and close releases the reader. Every read
 * or write of mediaReader goes through mediaReaderLock, so open, close, indexing and chunk fetches
 * on different threads see one consistent reader.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	/**
	 * Stays -1 until set; getTrimmedDuration falls back to it when there are no entries.
	 */
	protected long duration = -1;	
	protected long bitrate = 0L;
	protected long calculatedBitrate = 0L;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = Base64.getChars("", -30 - -55);
	/**
	 * Chunk entries in play order; an entry's position is the chunk number minus one in getChunk.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	protected IMediaReaderSanJose mediaReader = null;
	/**
	 * Guards mediaReader across open, close, indexFile and getChunk.
	 */
	protected Object mediaReaderLock = new Object();
	protected HTTPStreamerSanJoseIndex index = null;
	/**
	 * When true, open runs the stream name through the application's play alias resolution before
	 * decoding it.
	 */
	protected boolean resolvePlayAlias = false;

    protected long playStart = 0L;
    protected long playDuration = -1L;

	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}
	
	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}

	/**
	 * Returns the new entry's position, e.g. the third call returns 2. The list itself is not
	 * synchronized.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}
	
	/**
	 * Any position at or past the end gives null rather than an exception.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
		return null;
	}
	
	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Span from the first entry's start to the last entry's stop, e.g. a first start of 2000 and a
	 * last stop of 62000 give 60000.
	 */
	public long getTrimmedDuration()
	{
		if (items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem startItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem endItem = items.get(items.size()-1);
			return endItem.getStopTimecode()-startItem.getStartTimecode();
		}
		return duration;
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * Does nothing until open has installed a reader; holding the lock keeps close from clearing
	 * the reader mid-index.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
	}
	
	/**
	 * Releases the reader under the lock; any exception is logged, not propagated.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.getChars("", 7 * 53)+e.toString());				
		}
	}

	/**
	 * Any existing reader is closed first, so a second open replaces it; close takes the same lock
	 * again, which Java monitors allow because they are reentrant.
	 */
	public void open()
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				close();
			mediaReader = null;
		}
		
		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
	    	final String extensionArg = FileChunk.replace(1 - 6, "");
	    	
	    	String streamName = this.streamName;
	    	String queryStr = "";
			// Resolution may return null, in which case no reader is built, mediaReader stays null
			// and getChunk returns null.
			if (resolvePlayAlias)
			{
				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, this.index.getHttpStreamerSession());
			}
			if (streamName != null)
			{
		        // Splits the name into base name and extension; the extension builds the reader
		        // type below.
		        String[] decoded = ModuleUtils.decodeStreamExtension(streamName, extensionArg);
		        streamName = decoded[0];
		        String streamExt = decoded[1];
		        
	        	boolean hasMarker = streamName.indexOf(Base64.getChars("", 71 + 67)) >= 0;
	        	int markerIndex = streamName.indexOf("");
	        	if (!hasMarker && markerIndex >= 0)
	        	{
	    			String resolvedPlayQueryStr = streamName.substring(markerIndex+1);
	    			streamName = streamName.substring(0, markerIndex);
	        	}		        
		        
		        // The reader type is the extension plus a fixed suffix, looked up among the
		        // virtual host's media readers.
		        String readerType = streamExt+FileChunk.replace(82 + 1, "");
				IMediaReader mr = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), readerType);
				if (mr != null)
				{
					String storageDir = appInstance.getStreamStoragePath();
					// init must come before open; both use the application's stream storage path.
					mr.init(appInstance, index.getStream(), readerType, storageDir, streamName);
					mr.open(storageDir, streamName);
					// Only readers implementing IMediaReaderSanJose are kept; any other is closed
					// at once and an error is logged with the index's extension and the item's
					// unresolved name.
					if (mr instanceof IMediaReaderSanJose)
					{
						synchronized(mediaReaderLock)
						{
							// The reader is published only after its open returned, so getChunk
							// never sees a half-opened reader.
							this.mediaReader = (IMediaReaderSanJose)mr;
						}
					}
					else
					{
						mr.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.replace(11 + 76, "")+index.getStreamExt()+""+this.streamName);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.replace(31 * 17, "")+e.toString());				
		}
	}
	
	/**
	 * Chunk numbers are one-based: chunk 1 reads items[0] and builds a chunk with position 0. The
	 * result is null past the end, when no reader is open, or on an exception; chunk 0 gives
	 * position -1, which List.get rejects, and the logged exception leaves null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkNumber)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;

		try
		{
			int pos = (int)(chunkNumber - 1);
			if (pos < items.size())
			{
				IHTTPStreamerSanJoseIndexItem indexItem = items.get(pos);
				chunk = new LiveStreamPacketizerSanJoseChunk(pos);

				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, indexItem, chunk);
					else
						chunk = null;
				}
				
				if (chunk != null)
				{
					// The header is added only after the reader has filled the chunk, outside the
					// lock.
					chunk.addMDATHeader();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.getChars("", -41 - -48)+e.toString());				
		}
		
	
		return chunk;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

    public boolean isResolvePlayAlias()
    {
    	return resolvePlayAlias;
    }

    public void setResolvePlayAlias(boolean resolvePlayAlias)
    {
    	this.resolvePlayAlias = resolvePlayAlias;
    }

    public long getPlayStart()
    {
    	return playStart;
    }

    public void setPlayStart(long start)
    {
    	playStart = start;
    }

    public long getPlayDuration()
    {
    	return playDuration;
    }

    public void setPlayDuration(long duration)
    {
    	playDuration = duration;
    }

}
