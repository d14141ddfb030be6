/*
 * Serves a stored media file as an HTTP Cupertino index. init builds a disconnected stream and
 * reads the encryption settings, open attaches a Cupertino-capable media reader, indexFile has the
 * reader index the file and gives each index item its encryption info, and fillChunk fills and
 * encrypts one chunk on demand. init must run before open, because open finds its reader through
 * the stream that init creates. The lock guards every use and replacement of the media reader, so
 * close can run while a chunk is being filled.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase 
{
	/**
	 * Set only by open, and only when the reader it makes implements the Cupertino interface; null
	 * means no file is attached, and indexFile and fillChunk then do nothing with the reader.
	 */
	private IMediaReaderCupertino mediaReader = null;
	private Object lock = new Object();
    private String encUrlPrefix = null;
    private String encKeyUrl = null;

	/**
	 * Two pairs of ID3 frames, one for audio-only chunks and one for the rest; fillChunk and
	 * getID3Bitrate pick a pair with the same audio flag.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();

	private boolean encryptionEnabled = false;
	private String encUrlSuffix = null;

	public HTTPStreamerCupertinoIndexFile()
	{
	}
	
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audio)
	{
		// The cast means this class only works with a Cupertino streamer application context; the
		// start and end notifications around the fill go to its VOD listeners.
		HTTPStreamerApplicationContextCupertinoStreamer listenerForVOD = (HTTPStreamerApplicationContextCupertinoStreamer)this.appContext;
		
		listenerForVOD.notifyVODListenerOnFillChunkStart(this, item, chunk, audio);
		
		ID3Frames id3Header = audio ? id3FramesHeaderAudio : id3FramesHeader;
		ID3Frames id3Footer = audio ? id3FramesFooterAudio : id3FramesFooter;
		CupertinoEncInfo encInfo = item.getEncInfo();
		ICupertinoEncryptor encryptor = null;
		
		// Items with no encryption info get no encryptor, and the chunk is filled as plain data.
		if (encInfo != null)
		{
			// With the module hook enabled, modules can adjust this item's info for this chunk
			// index before the encryptor is built from it.
			if (encryptionEnabled)
				this.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)this.httpStreamerSession, this, encInfo, chunk.getChunkIndex(), 3);
			
			encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
			encryptor.init(encInfo, chunk.getChunkIndex(), chunk.getStreamMode());
		}
		
		synchronized(lock)
		{
			if (mediaReader != null)
				mediaReader.fillChunk(listenerForVOD, this, item, chunk, audio, id3Header, id3Footer, encryptor);
		}
		
		// A chunk encryptor works on the whole chunk after it has been filled; other encryptors
		// have already been handed to the reader during the fill.
		if (encryptor != null && encryptor.isChunkEncryptor())
		{
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
		}

		if (encryptor != null)
			encryptor.close();
		
		listenerForVOD.notifyVODListenerOnFillChunkEnd(this, item, chunk, audio);
	}

	@Override
    public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String streamPath, long playStart, long playDuration)
	{
		super.init(appContext, httpSession, streamName, streamExt, streamPath, playStart, playDuration);
		
		MediaStreamMap streams = appInstance.getStreams();
	    // A disconnected stream carries the name, extension and session without a live source;
	    // open later uses it to reach the application instance and the virtual host's media
	    // readers.
	    stream = new MediaStreamDisconnected();
	    stream.init(streams, 0, new WMSProperties());
	    stream.setName(streamPath, null, streamExt, null, 0.0, -1.0, 1);
	    stream.setHTTPStreamerSession(httpSession);
	    
	    // The raw stream name, which indexFile URL-encodes into the key URL.
	    this.encUrlSuffix = streamName;
	    
	    WMSProperties appCtxProps = appContext.getProperties();
	    WMSProperties appInstanceProps = appInstance.getProperties();

	    // Each setting is read first from the context properties and then from the instance
	    // properties, with the earlier value as default. An instance value therefore overrides a
	    // context value, and the field keeps its old value if neither sets it.
	    encUrlPrefix = appCtxProps.getPropertyStr(FileChunk.replace(20 + 61, ""), encUrlPrefix);
	    encUrlPrefix = appInstanceProps.getPropertyStr(FileChunk.replace(651 / 163, ""), encUrlPrefix);

	    encKeyUrl = appCtxProps.getPropertyStr(Base64.getChars("", -26 - 32), encKeyUrl);
	    encKeyUrl = appInstanceProps.getPropertyStr(FileChunk.replace(62 - -50, ""), encKeyUrl);

	    encryptionEnabled = appCtxProps.getPropertyBoolean(FileChunk.replace(735 / 117, ""), encryptionEnabled);
    	encryptionEnabled = appInstanceProps.getPropertyBoolean(Base64.getChars("", 55 + 7), encryptionEnabled);
	}
    
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		synchronized(lock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
		
	    // Used only in the log lines below.
	    String streamPath = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		
		// Encryption info comes from one of three places: module hooks when enabled, a host key
		// plus the configured URL prefix, or the packetizer utility's lookup by stream name.
		if (encryptionEnabled)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			this.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, encInfo, -1L, 1);
			// An invalid answer from the hooks leaves this.encInfo as it was.
			if (encInfo.isValid()) {
				encInfo.setEncMethodIfNotSet();
				this.encInfo = encInfo;
			}
		}
		else if (encUrlPrefix != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			// If the host has no key for this stream, the prefix alone sets no encryption.
			if (encKey != null)
			{
				if (httpStreamerSession != null)
					this.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpStreamerSession, encKey);
				
				String encKeyUrl = encUrlPrefix;
				if (!encKeyUrl.endsWith(""))
					encKeyUrl += "";
				encKeyUrl += appInstance.getApplication().getName() + ""+appInstance.getName()+""+HTTPStreamerUtils.urlEncode(encUrlSuffix)+FileChunk.replace(53 * 3, "");
				this.encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encKeyUrl);
				this.encInfo.setInternal(true);
			}
		}
		else
		{
			this.encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);			
		}
		
		if (this.encInfo != null)
		{
			if (this.encInfo.getEncKey() != null && this.encInfo.getEncUrl() != null)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.replace(21 - -28, "")+streamPath+FileChunk.replace(23 * 55, "")+this.encInfo.getEncKey().substring(28)+Base64.getChars("", 1174 / 254)+this.encInfo.getEncUrl());
			}
			else if (this.encInfo.getEncMethod() == CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY || this.encInfo.getEncMethod() == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.replace(1134 / 216, "")+streamPath+Base64.getChars("", 44 - 30)+CupertinoEncInfo.encMethodToString(this.encInfo.getEncMethod()));				
			}
		}
		
		// Refers to the field, because the local encInfo above is scoped to its block.
		CupertinoEncInfo prevEncInfo = encInfo;
		long cupertinoChunkIndex = 0;
		Iterator<IHTTPStreamerCupertinoIndexItem> it = items.iterator();
		while(it.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem innerItem = it.next();
			CupertinoEncInfo itemEncInfo = null;

			if (encryptionEnabled)
			{
				if (this.encInfo == null)
					itemEncInfo = new CupertinoEncInfo();
				else
					itemEncInfo = this.encInfo.clone();
				
				// Incremented before the hook call, so the first item is chunk 1; the index-wide
				// call above used -1.
				cupertinoChunkIndex++;
				this.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, itemEncInfo, cupertinoChunkIndex, 2);
				// A valid answer that differs from the last one starts a new key run. Otherwise
				// the item reuses the previous info, so items that share a key share one object.
				// For example, answers A, A, invalid and B give items A, A (first object), A, B.
				if (itemEncInfo.isValid() && !itemEncInfo.equals(prevEncInfo)) {
					itemEncInfo.setEncMethodIfNotSet();
					prevEncInfo = itemEncInfo;
				} else {
					itemEncInfo = prevEncInfo;
				}
			}
			else
				itemEncInfo = encInfo;
			
			innerItem.setEncInfo(itemEncInfo);
		}
	}

	@Override
	public void close() 
	{
		super.close();
		try
		{
			// Taking the lock waits for any fill in progress before the reader is closed and
			// dropped.
			synchronized(lock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.replace(1306 / 208, "")+e.toString());
		}
	}
 
	@Override
	public void open()
	{
		super.open();
		
		synchronized(lock)
		{
			// Releases a reader from an earlier open; the lock is re-entrant, so close can take it
			// again here.
			if (mediaReader != null)
				close();
			mediaReader = null;
		}
		
		try
		{
			String ext = streamExt+Base64.getChars("", 630 / 134);
			IMediaReader mr = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), ext);
			if (mr != null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String rootDirectory = appInstance.getStreamStoragePath();
				mr.init(appInstance, stream, ext, rootDirectory, streamName);
				mr.open(rootDirectory, streamName);
				// A reader that cannot fill Cupertino chunks is closed at once and logged, leaving
				// mediaReader null.
				if (mr instanceof IMediaReaderCupertino)
				{
					synchronized(lock)
					{
						mediaReader = (IMediaReaderCupertino)mr;
					}
				}
				else
				{
					mr.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.replace(29 - -2, "")+streamExt+""+streamName);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.replace(104 - 37, "")+e.toString());
		}
	}

	@Override
	public int getID3Bitrate(boolean isAudio)
	{
		// Extra bitrate caused by the ID3 header and footer repeated in every chunk.
		int id3Bitrate = 0;

		ID3Frames id3Header = isAudio ? id3FramesHeaderAudio : id3FramesHeader;
		ID3Frames id3Footer = isAudio ? id3FramesFooterAudio : id3FramesFooter;

		// A target of zero or less gives 0 and avoids dividing by zero.
		if (chunkDurationTarget > 0)
		{
			// Arithmetic is done in long and narrowed back by the compound assignment. For
			// example, a 1000-byte header with a target of 10000 adds 1000*8*1000/10000 = 800.
			id3Bitrate += (id3Header.getSize() * 8L * 1000L) / chunkDurationTarget;
			id3Bitrate += (id3Footer.getSize() * 8L * 1000L) / chunkDurationTarget;
		}
		return id3Bitrate;
	}

	@Override
	public ID3Frames getID3FramesHeader()
	{
		// Returns the live objects, not copies, so callers can fill in the frames that fillChunk
		// writes.
		return id3FramesHeader;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooter;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3FramesHeaderAudio;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FramesFooterAudio;
	}
}
