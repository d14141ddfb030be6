/*
 * Reads an MP4/QuickTime-style media file and turns its audio, video and data samples into chunked
 * tags. These tags are either written straight to an OutputStream or collected as AMFPacket
 * objects. setProperties and setMediaReaderItem come first, then init creates the random-access
 * readers. open parses the container, builds one H264Cursor over the selected video, audio and
 * data tracks, and assembles a single serialized metadata message. The write methods then step
 * that cursor under lock, turning each sample time into an absolute or relative timecode and
 * sending codec configuration whenever a sample's description changes. They fetch payload bytes
 * through read-ahead batches loaded on the stream's IO scheduler, while seek, rewind and
 * setStreamPosition move the same cursor between write calls.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;

/**
 * Also acts as its own IQTDataDataToAMF handler: dataDataToAMF is the default converter handed to
 * every read-ahead request for data-track samples.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF
{
	/**
	 * Must be set through setMediaReaderItem before init, because init reads the file extension
	 * from it.
	 */
	protected MediaReaderItem mediaReaderItem = null;
	protected IMediaStream stream = null;
	/**
	 * Monitor held by every write loop while it reads and advances the cursor. init replaces it
	 * with the stream object when one is given, so all loops on this reader synchronize on that
	 * stream.
	 */
	protected Object lock = new Object();
	
	protected String mediaReaderType = FileChunk.replace(-21 + 42, "");
	protected String mediaReaderExt = Base64.getChars("", 31 * 5);
    protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = FileChunk.replace(272 / 50, "");
	
	protected QTMediaContainer container = null;
	/**
	 * The one playback cursor, created by open with cursorType and cleared by close. The write
	 * loops, seek, rewind, readMetadata and the stream-position methods all move this same
	 * instance, so they must not run unsynchronized against each other.
	 */
	protected H264Cursor cursor = null;
	/**
	 * Ordering used when open builds the cursor. setCursorType only affects the next open, and
	 * debugPackets always uses file order instead.
	 */
	protected int cursorType = H264Cursor.CURSORTYPE_TIMEORDER;
	
	/**
	 * Separate cursor used only to plan read-ahead batches, so planning never moves the playback
	 * cursor. It is created lazily and repositioned before every batch.
	 */
	protected H264Cursor cursorReadAhead = null;
	/**
	 * currReadAhead is the batch payloads are currently taken from. nextReadAhead is a batch
	 * started early, once a packet past its batch's trigger point is used. Both are only changed
	 * while readAheadLock is held.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	protected H264ReadAheadRequest nextReadAhead = null;
	protected boolean cacheReadAhead = false;
	protected Object readAheadLock = new Object();
	/**
	 * Spent requests kept for reuse. Entries are added only when cacheReadAhead is true, and
	 * tiggerNextReadAhead takes the oldest one and clears it before refilling.
	 */
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	/**
	 * Byte budget for one read-ahead batch, 65536 by default. A batch stops after the first sample
	 * that pushes its running total past this value.
	 */
	protected int readAheadSize = 65535 + 1;
	/**
	 * Defaults to half the batch size (32768) and is handed to each request as its trigger point.
	 */
	protected int readAheadTrigger = readAheadSize / 2;

	/**
	 * Buffer size given to the parse context. When bufferSeekIO is on, it is also the wrapper's
	 * buffer, and the wrapper gets half of it as its second argument.
	 */
	protected int indexBufferSize = 16 * 1024;
	/**
	 * Chooses which size readMetadata writes as the main width and height pair: display size when
	 * true, frame size otherwise.
	 */
	protected boolean useDisplaySize = true;
	
	/**
	 * Sample payloads are read through videoFileStream and the index is parsed through
	 * metaFileStream. Both are created by init over the same file and kept by close for reuse by
	 * the next open.
	 */
	protected IRandomAccessReader videoFileStream = null;
	protected IRandomAccessReader metaFileStream = null;
	/**
	 * After a successful open this holds exactly one ByteBuffer with the serialized metadata
	 * message. It is null when not open.
	 */
	protected List metaData = null;
	/**
	 * Total duration in milliseconds, cached by readMetadata and reset to -1 by close. getDuration
	 * recomputes from the file while this is negative.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;
	/**
	 * Scratch buffer for chunk headers and tag prefix bytes, reused by every write.
	 * checkWorkBuffer sizes it to at least the current chunk size before any write.
	 */
	protected byte[] chunkWorkBuffer = null;
    /**
     * Per-sample header slots shared by the write paths: [0] tag type, [1] payload size, [2]
     * timecode (absolute or delta), [3] first payload byte.
     */
    protected int chunkHeaderValues[] = null;
    /**
     * Armed by startPlayback. doSendEnhanceSeek is read and cleared by writeGeneratedKeyFrame, so
     * only the first generated key frame after startPlayback carries the enhanced notices.
     */
    protected boolean doSendVideoTrakInfo = false;
    protected boolean doSendAudioTrakInfo = false;
    protected boolean doSendEnhanceSeek = false;
    /**
     * Keeps repeated open failures to one log entry. A successful open of the readers resets it.
     */
    protected boolean errorReported = false;
    /**
     * audioType is the first byte of every audio tag built by getFirstByte; 175 is 0xAF, the same
     * byte sendAudioTrakData writes first. audioExtraSize is the number of prefix bytes placed
     * before audio payload. readMetadata may switch these to 47 and 1.
     */
    protected int	audioType = 175;
    protected int	audioExtraSize = 2;
      
 	protected String randomAccessReaderClass = FileChunk.replace(466 / 87, "");
  	protected String randomAccessReadOptimizerClass = Base64.getChars("", 1168 / 222);
  	protected IApplicationInstance appInstance = null;

  	/**
  	 * videoCodec 7 lets the video branch of writePackets run even when the stream does not receive
  	 * video, so header-only tags are sent. audioCodec 10 enables audio config packets in the
  	 * packet-list writer; readMetadata sets it to 2 when it switches the audio type.
  	 */
  	protected int videoCodec = 7;
  	protected int audioCodec = 10;
  	
  	/**
  	 * Copied into the parse context by open to choose which track kinds are parsed.
  	 */
  	protected boolean openAudioTrack = true;
  	protected boolean openVideoTrack = true;
  	
  	/**
  	 * Index within each kind of track, read by open, readMetadata, the codec-config lookups and
  	 * the read-ahead planner. Change these before open; the open cursor keeps the tracks it was
  	 * built with.
  	 */
  	protected int trackIndexVideo = 0;
  	protected int trackIndexAudio = 0;
  	protected int trackIndexData = 0;
  	
  	/**
  	 * Charset used by dataDataToAMF to decode text samples.
  	 */
  	protected String trackDataCharSet = FileChunk.replace(33 - 4, "");
  	
	/**
	 * Sample number of the metadata message found among the data samples at time zero, or -1. The
	 * writers skip this sample, since its keys were already merged into metaData.
	 */
	protected long onMetadataSample = -1;
	
	/**
	 * When true, open parses the index through a ScheduledRandomAccessReaderWrapper instead of the
	 * raw reader.
	 */
	protected boolean bufferSeekIO = false;
  	
    /**
     * Converter for data-track samples. It defaults to this object's dataDataToAMF and is set on
     * each new read-ahead request.
     */
    protected IQTDataDataToAMF dataDataToAMFHandler = this;
    
    /**
     * PlayReady key info keyed by the hex form of the key id. A later key with the same id
     * replaces the earlier one.
     */
    protected Map<String, PlayReadyKeyInfo> playReadyDecryptorKeys = new HashMap<String, PlayReadyKeyInfo>();

	public MediaReaderH264()
	{
		// Five slots are allocated; the write paths use the first four.
		chunkHeaderValues = new int[5];
	}
	
	public void setProperties(WMSProperties properties)
	{
		// The trigger is first reset to half of the new batch size and only then read as its own
		// property, so an explicit trigger wins. Example: a batch size of 131072 with no trigger
		// set gives 65536.
		readAheadSize = properties.getPropertyInt(Base64.getChars("", -13 - 14), readAheadSize);
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = properties.getPropertyInt(Base64.getChars("", 306 / 73), readAheadTrigger);
		indexBufferSize = properties.getPropertyInt(Base64.getChars("", 122 + 14), indexBufferSize);
		cacheReadAhead = properties.getPropertyBoolean(Base64.getChars("", 44 + 60), cacheReadAhead);
		// Reader class names are read here but only used by init, so setProperties has to run
		// before init for them to apply.
		randomAccessReaderClass = properties.getPropertyStr(Base64.getChars("", -38 - -63), randomAccessReaderClass);
		randomAccessReadOptimizerClass = properties.getPropertyStr(FileChunk.replace(247 / 48, ""), randomAccessReadOptimizerClass);
		
		useDisplaySize = properties.getPropertyBoolean(FileChunk.replace(12 - 1, ""), useDisplaySize);
		// Two property keys feed bufferSeekIO. The second read defaults to the first result, so
		// either key can turn it on, and the second key wins when both are set.
		bufferSeekIO = properties.getPropertyBoolean(FileChunk.replace(31 * 19, ""), bufferSeekIO);
		bufferSeekIO = properties.getPropertyBoolean(Base64.getChars("", 62 - 15), bufferSeekIO);
		
		// Logs the effective read-ahead, index buffer and reader class settings at debug level
		// only.
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.getChars("", 331 / 49)+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.getChars("", 54 - 63)+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.getChars("", 11 * 17)+indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.getChars("", 910 / 220)+randomAccessReaderClass);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.replace(73 + 37, "")+randomAccessReadOptimizerClass);
		}
	}
	
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String applicationName, String basePath, String mediaName)
	{
		// appInstance is kept for the open, extract-metadata and close notifications sent later.
		this.appInstance = appInstance;
		this.stream = stream;
		// From here on the write loops lock the stream object itself when one is given.
		this.lock = stream != null ? stream : lock;
		
		this.mediaReaderType = mediaReaderType.toLowerCase();
		this.mediaReaderExt = mediaReaderType;
        this.basePath = basePath;
		this.mediaName = mediaName;
		// Precondition: setMediaReaderItem has been called, otherwise this dereferences null.
		this.mediaExtension = this.mediaReaderItem.getFileExtension();
		
		// Two separate reader instances over the same file: one for index parsing, one for sample
		// payloads. Neither is opened until open runs.
		metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		appInstance.notifyMediaReaderInit(this, stream);
	}
	
	public void open(String applicationName, String streamName)
	{
		synchronized(lock)
		{
			// Opening an already open reader first runs close, which clears the container, cursor
			// and metadata and sends the close notification.
			if (metaFileStream.isOpen())
				close();
			
			// If opening either reader throws, the failure is logged once. When metaFileStream
			// then reports it is not open, the parse block is skipped and container stays null, so
			// isOpen returns false.
			try
			{
				metaFileStream.open();				
				videoFileStream.open();
				errorReported = false;
				
			}
			catch(Exception ex)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.replace(-17 - -26, "")+ex.toString(), null, FileChunk.replace(25 * 53, ""), "", 404, mediaName);
				errorReported = true;
			}
			
			if (metaFileStream != null && metaFileStream.isOpen())
			{
				try
				{
					length = metaFileStream.length();
					
					// The parse context carries the client id, buffer size, which track kinds to
					// parse, and metaFileStream as the index reader the parsed atoms are given.
					QTParseContext parseContext = new QTParseContext();
					parseContext.setClientId(stream.getClientId());
					parseContext.setIndexBufferSize(indexBufferSize);
					parseContext.setParseAudioTrack(openAudioTrack);
					parseContext.setParseVideoTrack(openVideoTrack);
					parseContext.setIndexFilePtr(metaFileStream);
					IRandomAccessReader f = metaFileStream;
					
					// The wrapper is used only for the parse and closed right after it.
					// metaFileStream itself stays open.
					if (bufferSeekIO)
					{
						f = new ScheduledRandomAccessReaderWrapper(stream, metaFileStream, indexBufferSize, indexBufferSize/2);
						f.open();
					}
					
					container = QTUtils.parseQTMediaContainer(f, f.length(), parseContext);

					if (bufferSeekIO)
					{
						f.close();
						f=null;
					}
					
					if (container != null)
					{
						// The open notification is sent only after a container was parsed, before
						// the cursor and metadata exist.
						appInstance.notifyMediaReaderOpen(this, stream);
						
						QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
						QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
						QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
						
						// The cursor is built over whichever tracks the current track indexes
						// select; the sample counts are cached for the last-frame check in
						// writePackets.
						cursor = new H264Cursor(videoTrack, audioTrack, dataTrack, cursorType);
						if (cursor != null)
						{
							videoSampleCount = cursor.getVideoSampleCount();
							audioSampleCount = cursor.getAudioSampleCount();
							dataSampleCount = cursor.getDataSampleCount();
						}

						// readMetadata must follow cursor creation, because it scans the cursor's
						// data samples for an embedded metadata message.
						readMetadata();
						
						appInstance.notifyMediaReaderExtractMetaData(this, stream);
						
						// When the parse context reports no index references, the index reader is
						// closed and cleared. Otherwise it stays open, since the parsed atoms were
						// given it as their index reader and the PlayReady getters pass it on.
						if (parseContext.getIndexRefCount() <= 0)
						{
							metaFileStream.close();
							metaFileStream = null;
						}
					}
					
					// A parse that returns no container is logged once with a different code than
					// an IO failure.
					if (container == null)
					{
						if (!errorReported)
							WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.replace(1233 / 213, ""), null, Base64.getChars("", 100 - 25), "", 500, mediaName);
						errorReported = true;
					}
				}
				catch(Exception ex)
				{
					if (!errorReported)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.replace(13 * 47, "")+ex.toString(), null, Base64.getChars("", -51 - -39), "", 404, mediaName);
					errorReported = true;
					// Any exception while parsing drops the container, so a half-built parse is
					// never used by the writers.
					container = null;
				}				
			}
		}
	}
	
	/**
	 * Reflects whether a container was parsed, not whether the readers are open.
	 */
	public boolean isOpen()
	{
		return container != null;
	}
	
	public void close()
	{
		// The container is cleared first, so isOpen and the writers' entry checks fail even if one
		// of the closes below throws.
		container = null;
		try
		{
			// The readers are closed but not cleared, so a later open reopens the same instances
			// that init created. A failure here is logged and the state reset below still runs.
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			if (cursor != null)
				cursor.close();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.getChars("", 174 / 52)+ex.toString());
		}
		
		metaData = null;
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;
		length = 0;
		onMetadataSample = -1;
		
		appInstance.notifyMediaReaderClose(this, stream);
	}
	
	/**
	 * Builds the single metadata message. It merges any metadata the file carries in its first
	 * data samples, then adds per-track info, codec, size, frame-rate, offset and duration values.
	 * It also sets duration and may change the audio tag settings. Clears metaData and returns
	 * when no container was parsed.
	 */
	protected void readMetadata()
	{
		if (container == null)
		{
			metaData = null;
			return;
		}

		metaData = new ArrayList();
		AMFDataMixedArray dataArray = new AMFDataMixedArray();
		QTAtommoov moov = container.getMoovAtom();
		
		QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);
		QTAtomstbl videoStbl = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();

		QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
		QTAtomstbl audioStbl = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		
		// look for a metadata packet among the data samples at the start of the file
		if (cursor != null && cursor.getDataSampleCount() > 0)
		{
			// The scan below moves the playback cursor, so the position is saved here and restored
			// after the loop. Playback then starts where it was.
			IMediaReaderStreamPosition prevPos = getStreamPosition();
			
			// At most 10 samples are checked. The loop stops at the first sample with time above
			// zero, at the first metadata match, or at the end of the cursor.
			for (int x = 0; x < 10; x++)
			{
				int currType = cursor.getCurrentType();
				// only samples at timecode zero are checked
				if (cursor.getTimeMillis() > 0)
					break;
				if (currType == 18 || currType == 15)
				{
					try
					{
						long dataLocation = cursor.getFileLoc();
						final long dataLength = cursor.getSize();
						
						if (dataLength > 0)
						{
							byte data[] = new byte[(int) dataLength];
							
					        int ioResults = 0;
				        	// Seek and read happen under the payload reader's monitor, so another
				        	// thread locking the same reader cannot move its position between the
				        	// two calls.
				        	synchronized(videoFileStream)
	                        {
					        	videoFileStream.seek(dataLocation);       		
					        	ioResults = videoFileStream.read(data, 0, (int) dataLength);
	                        }
				               
							// A short read leaves this sample unparsed, and the scan moves on.
							if (ioResults == dataLength)
							{
								// The payload is parsed as an AMF list. A leading string equal to
								// one fixed name is dropped first. The new first string must then
								// match a second name, ignoring case, and be followed by an object
								// or mixed array.
								AMFDataList notifyListLast = new AMFDataList(data);
								if (notifyListLast != null && notifyListLast.size()>1 && notifyListLast.get(0).getType() == AMFData.DATA_TYPE_STRING)
								{
									if (notifyListLast.getString(0).equals(FileChunk.replace(-35 - -43, "")))
										notifyListLast.remove(0);
									if (notifyListLast.size()>1 && notifyListLast.get(0).getType() == AMFData.DATA_TYPE_STRING && notifyListLast.getString(0).equalsIgnoreCase(Base64.getChars("", 47 * 51)))
									{
										int type = notifyListLast.get(1).getType();
										if (type == AMFData.DATA_TYPE_OBJECT || type == AMFData.DATA_TYPE_MIXED_ARRAY)
										{
											if (type == AMFData.DATA_TYPE_OBJECT)
											{
												AMFDataObj curObj = (AMFDataObj) notifyListLast.get(1);
												// Every key of the embedded object or mixed array is
												// copied into the message being built, before any of
												// the computed values below are added.
												for(String key : (List<String>) (List) curObj.getKeys())
													dataArray.put(key, curObj.get(key));

											}
											else if (type == AMFData.DATA_TYPE_MIXED_ARRAY)
											{
												AMFDataMixedArray curObj = (AMFDataMixedArray) notifyListLast.get(1);
												for(String key : (List<String>) (List) curObj.getKeys())
													dataArray.put(key, curObj.get(key));
											}
											
											// Recording the sample number both ends the scan and
											// makes the writers skip this sample later.
											onMetadataSample = cursor.getSample();
										}
									}
								}								
							}
						}
					}
					catch(Exception ex) {}
				}
				
				// stop as soon as the metadata sample was found
				if (onMetadataSample >= 0)
					break;
				cursor.moveNextSample();
				if (cursor.isAtEnd())
					break;
			}
			
			setStreamPosition(prevPos);
		}
		
		// One entry per track, each with the media timescale, duration, language and a list of its
		// sample types. Tracks the moov returns as null are skipped.
		AMFDataArray allTrackArray = new AMFDataArray();

		int trackCount = moov.getTrakCount();
    	for (int i = 0; i < trackCount;i++)
    	{
			QTAtomtrak track= moov.getTrak(i);
			
			if (track == null)
				continue;

			AMFDataObj durationObj = new AMFDataObj();
        	durationObj.put(FileChunk.replace(71 + 49, ""), new AMFDataItem(track.getMdiaAtom().getTimescale()));
        	durationObj.put(FileChunk.replace(107 - 35, ""), new AMFDataItem(track.getMdiaAtom().getDuration()));
        	String lang = track.getLanguageStr();
			// An empty track language is replaced by a fixed fallback string.
			if (lang.length() <= 0)
				lang = FileChunk.replace(73 - 39, "");
        	durationObj.put(FileChunk.replace(7 * 39, ""), new AMFDataItem(lang));
        	AMFDataArray durationArray = new AMFDataArray();
        	
        	List<String> sampleDataTypes = track.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
        	for (String sampleDataType:sampleDataTypes)
			{
        		AMFDataObj sampleObj = new AMFDataObj();
        		sampleObj.put(Base64.getChars("", 356 / 77), new AMFDataItem(sampleDataType));
        		// For one specific sample type, the track's TX3G text styling is copied in, when
        		// present: display flags, justification, background color, text box, default font
        		// style and a font-id-to-name map.
        		if (sampleDataType.equals(FileChunk.replace(28 - 2, "")))
        		{
        			QTTX3GData tx3gData = track.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
        			if (tx3gData != null)
        			{
        				AMFDataObj fontStyleObj = new AMFDataObj();
        				sampleObj.put(FileChunk.replace(101 - 89, ""), fontStyleObj);
        				
        				AMFDataObj textBoxObj = new AMFDataObj();
        				sampleObj.put(Base64.getChars("", 35 * 31), textBoxObj);
        				
        				sampleObj.put(FileChunk.replace(-34 - -26, ""), new AMFDataItem(tx3gData.displayFlags));
        				sampleObj.put(FileChunk.replace(867 / 190, ""), new AMFDataItem(tx3gData.justificationHoriz));
        				sampleObj.put(FileChunk.replace(27 - 9, ""), new AMFDataItem(tx3gData.justificationVert));
        				sampleObj.put(Base64.getChars("", 5 - -2), new AMFDataItem(tx3gData.backgroundColor));
        				
        				// The four text box values are stored in index order 0, 3, 1, 2 under
        				// their four keys.
        				textBoxObj.put(Base64.getChars("", -34 - -20), new AMFDataItem(tx3gData.textBox[0]));
        				textBoxObj.put(Base64.getChars("", 997 / 146), new AMFDataItem(tx3gData.textBox[3]));
        				textBoxObj.put(FileChunk.replace(291 / 95, ""), new AMFDataItem(tx3gData.textBox[1]));
        				textBoxObj.put(FileChunk.replace(1062 / 153, ""), new AMFDataItem(tx3gData.textBox[2]));
        				
        				fontStyleObj.put(Base64.getChars("", 44 + 110), new AMFDataItem(tx3gData.startChar));
        				fontStyleObj.put(FileChunk.replace(302 / 85, ""), new AMFDataItem(tx3gData.endChar));
        				fontStyleObj.put(FileChunk.replace(58 - 9, ""), new AMFDataItem(tx3gData.fontId));
        				fontStyleObj.put(Base64.getChars("", 107 / 31), new AMFDataItem(tx3gData.faceStyleFlags));
        				fontStyleObj.put(FileChunk.replace(38 + 38, ""), new AMFDataItem(tx3gData.fontSize));
        				fontStyleObj.put(Base64.getChars("", 8 + 15), new AMFDataItem(tx3gData.textColor));
        				
        				if (tx3gData.fonts.size() > 0)
        				{
        					AMFDataObj fontListObj = new AMFDataObj();
        					sampleObj.put(FileChunk.replace(17 * 27, ""), fontListObj);
        					
        					// Font ids become string keys, so font id 1 is stored under "1" with
        					// its font name as the value.
        					for(Integer keyFontId:tx3gData.fonts.keySet())
        					{
        						QTTX3GFont font = tx3gData.fonts.get(keyFontId);
        						fontListObj.put(font.fontId+"", new AMFDataItem(font.fontName));
        					}
        				}
        			}
        		}
        		durationArray.add(sampleObj);
			}
        	durationObj.put(FileChunk.replace(4 - -30, ""), durationArray);
			allTrackArray.add(durationObj);
    	}
    	
    	dataArray.put(Base64.getChars("", 71 + 111), allTrackArray);
    	
     	// Channel count and timescale come from the selected audio track only.
     	if (audioStbl != null)
     	{
     		dataArray.put(FileChunk.replace(13 * 33, ""), new AMFDataItem(audioStbl.getAudioChannels()));
     		dataArray.put(FileChunk.replace(-55 - -25, ""), new AMFDataItem(audioTrack.getMdiaAtom().getTimescale()));
     	}
     	
    	if (videoStbl != null)
    	{
			// Frame rate is the video timescale divided by the value at row 0, column 1 of the
			// time-to-sample table. Example: 90000 / 3000 = 30.0. Without that table, 0.0 is
			// written.
			long videoTimeScale = videoTrack.getMdiaAtom().getTimescale();
			double videoFrameRate = 0.0;
			if (videoStbl.getTimeToSample()!=null)
				videoFrameRate = (double)videoTimeScale / (long)videoStbl.getTimeToSample().get(0,1);

			dataArray.put(Base64.getChars("", 619 / 145), new AMFDataItem(videoFrameRate));
    	}

		// A constant 2.0 is always written under a fixed key.
		dataArray.put(Base64.getChars("", 125 + 79), new AMFDataItem(2.0));
		
		if (videoStbl != null)
		{
			// AVC level and profile are written only when the video sample table has avcC data.
			AVCCData avccData = videoStbl.getAVCCData();
			if (avccData != null)
			{
				dataArray.put(Base64.getChars("", 1053 / 188), new AMFDataItem(avccData.getAvcLevel()));
				dataArray.put(Base64.getChars("", 811 / 176), new AMFDataItem(avccData.getAvcProfile()));
			}
		}

		// For each of audio and video, only the first sample type of its table is written.
		if (audioStbl != null)
			dataArray.put(FileChunk.replace(116 + 19, ""), new AMFDataItem(audioStbl.getDataTypes().get(0)));
		if (videoStbl != null)
			dataArray.put(FileChunk.replace(9 + 27, ""), new AMFDataItem(videoStbl.getDataTypes().get(0)));
		
		if (videoStbl != null)
		{
			// The main width and height pair comes from display size or frame size depending on
			// useDisplaySize. Both sizes are also written under their own keys just below.
			if (useDisplaySize)
			{
				dataArray.put(Base64.getChars("", 588 / 109), new AMFDataItem(videoStbl.getDisplayWidth()));
				dataArray.put(FileChunk.replace(562 / 89, ""), new AMFDataItem(videoStbl.getDisplayHeight()));				
			}
			else
			{
				dataArray.put(Base64.getChars("", 13 - -35), new AMFDataItem(videoStbl.getFrameWidth()));
				dataArray.put(Base64.getChars("", 35 * 45), new AMFDataItem(videoStbl.getFrameHeight()));				
			}
			
			dataArray.put(FileChunk.replace(-10 - -59, ""), new AMFDataItem(videoStbl.getFrameWidth()));
			dataArray.put(FileChunk.replace(5 * 43, ""), new AMFDataItem(videoStbl.getFrameHeight()));
			
			dataArray.put(FileChunk.replace(55 * 9, ""), new AMFDataItem(videoStbl.getDisplayWidth()));
			dataArray.put(FileChunk.replace(17 - 52, ""), new AMFDataItem(videoStbl.getDisplayHeight()));
				
			// The sample table's own frame rate is added only when positive, alongside the
			// timescale-based rate written above.
			double videoRate = videoStbl.getFrameRate();
			if (videoRate > 0)
				dataArray.put(FileChunk.replace(-45 - 30, ""), new AMFDataItem(videoRate));
		}

		// The moov atom offset plus 8, the size-and-type header every ISO base media atom starts
		// with.
		dataArray.put(Base64.getChars("", 61 + 9), new AMFDataItem(container.getMoovAtom().getOffset()+8L));
		
		double audioDuration = 0.0;
		if (audioTrack != null)
		{
			long audioTimescale = audioTrack.getMdiaAtom().getTimescale();
			long audioSampleDuration = audioTrack.getMdiaAtom().getDuration();
			// Example: 480000 units at timescale 48000 gives 10.0 s of audio.
			audioDuration = ((double)audioSampleDuration / (double)audioTimescale);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.replace(92 - 50, "")+audioDuration+""+audioTimescale+""+audioSampleDuration);
		}

		double videoDuration = 0.0;
		if (videoTrack != null)
		{
			long videoTimescale = videoTrack.getMdiaAtom().getTimescale();
			long videoSampleDuration = videoTrack.getMdiaAtom().getDuration();
			// Example: 903000 units at timescale 90000 gives 10.0333 s of video.
			videoDuration = ((double)videoSampleDuration / (double)videoTimescale);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.getChars("", 59 * 53)+videoDuration+""+videoTimescale+""+videoSampleDuration);
		}

		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.getChars("", 951 / 171)+ Math.max(audioDuration, videoDuration));

		// The longer track sets the total: here max(10.0, 10.0333) = 10.0333 s, cached as 10033
		// ms.
		double maxDuration = Math.max(audioDuration, videoDuration);
		this.duration = Math.round(maxDuration * 1000.0);
		dataArray.put(Base64.getChars("", 253 / 69), new AMFDataItem(maxDuration));

		// The message is a name string followed by the mixed array. It is serialized once and
		// wrapped without further copying by this method.
		AMFDataList notify = new AMFDataList();
		notify.add(new AMFDataItem(FileChunk.replace(29 * 9, "")));
		notify.add(dataArray);
        byte[] data = notify.serialize();
        metaData.add(ByteBuffer.wrap(data));

		// make sure audioType is set before audio frames are read
		if (audioStbl != null)
		{
			// The audio settings switch when the types contain one code, or contain another code
			// and track 0 has no ESDS config. audioType becomes 47, the prefix becomes 1 byte, and
			// audioCodec becomes 2, which stops the packet-list writer from sending audio config
			// packets.
			List<String> types = audioStbl.getDataTypes();
			byte[] audioConfig = getAudioCodecConfig(0);
			if (types.contains(FileChunk.replace(62 + 81, "")) || (types.contains(FileChunk.replace(-64 - 54, "")) && audioConfig == null))
			{
				audioType = 47;
				audioExtraSize = 1;
				audioCodec = 2;
			}
		}
	}
	
	/**
	 * Returns the value cached by readMetadata when open. Otherwise it parses the file again with
	 * a fresh reader on every call and returns the longer of the audio and video durations in
	 * milliseconds, or 0 when parsing fails.
	 */
	public long getDuration()
	{
		if (duration >= 0)
			return duration;
		
		double duration = 0;
		
		IRandomAccessReader mediaFileStream = null;
		
		try
		{
			// A separate reader is created and closed here, so the reader instances used for
			// playback are not touched.
			mediaFileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			mediaFileStream.open();
			
			QTParseContext parseContext = new QTParseContext();
			parseContext.setClientId(stream.getClientId());
			parseContext.setIndexFilePtr(mediaFileStream);
			IRandomAccessReader f = mediaFileStream;
			
			QTMediaContainer _container = QTUtils.parseQTMediaContainer(f, f.length(), parseContext);
			
			// Uses the same track indexes as open, so the result matches the tracks a later open
			// would play.
			QTAtomtrak videoTrack = _container.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak audioTrack = _container.getMoovAtom().getAudioTrack(trackIndexAudio);

			double audioDuration = 0.0;
			if (audioTrack != null)
			{
				long audioTimescale = audioTrack.getMdiaAtom().getTimescale();
				long audioSampleDuration = audioTrack.getMdiaAtom().getDuration();
				audioDuration = ((double)audioSampleDuration / (double)audioTimescale);
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.getChars("", 1719 / 248)+audioDuration+""+audioTimescale+""+audioSampleDuration);
			}

			double videoDuration = 0.0;
			if (videoTrack != null)
			{
				long videoTimescale = videoTrack.getMdiaAtom().getTimescale();
				long videoSampleDuration = videoTrack.getMdiaAtom().getDuration();
				videoDuration = ((double)videoSampleDuration / (double)videoTimescale);
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.getChars("", 61 * 11)+videoDuration+""+videoTimescale+""+videoSampleDuration);
			}
			
			duration = Math.max(audioDuration, videoDuration);
		}
		catch(Exception ex) {}
		
		if (mediaFileStream != null)
		{
			try {mediaFileStream.close();} catch(Exception ex){}
		}
		
		mediaFileStream = null;

		// Seconds to milliseconds, rounded: 10.0333 gives 10033.
		return Math.round(duration * 1000);
	}
	
	/**
	 * Snapshot of the cursor's sample number on each track, with -1 for data when the data track
	 * is at its end. Returns an empty position when not open.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
			return new H264StreamPosition();
		
		return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.isAtDataEnd() ? -1 : cursor.getDataSample());
	}
	
	/**
	 * The position must be an H264StreamPosition, as the cast requires. A negative audio or video
	 * sample leaves that track where it is, while a negative data sample moves data to its end,
	 * matching the -1 that getStreamPosition produces.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPos)
	{
		if (container == null)
			return;
		H264StreamPosition pos = (H264StreamPosition)streamPos;
		
		long audioSample = pos.getAudioSample();
		long videoSample = pos.getVideoSample();
		long dataSample = pos.getDataSample();
		
		if (audioSample >= 0)
			cursor.setAudioSample(audioSample);
		if (videoSample >= 0)
			cursor.setVideoSample(videoSample);
		if (dataSample >= 0)
			cursor.setDataSample(dataSample);
		else
			cursor.setDataAtEnd();
	}
	
	public long getLength()
	{
		// Reports the payload reader's current length rather than the length field set during
		// open.
		return videoFileStream != null ? videoFileStream.length() : 0; 
	}
	
	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	public List getMetadata()
	{
		return metaData;
	}
	
	public String getPath() 
	{
		return basePath;
	}
	
	public void rewind()
	{
		if (container == null)
			return;

		// All three tracks go back to sample 0; a reader that is not open is left alone.
		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}
	
	public PlaylistSeekResult seek(long searchTime, int mode)
	{
		// Negative search times are clamped to 0 before mapping to samples.
		if (searchTime <= 0)
			searchTime = 0;
		return internalSeek(searchTime, mode);
	}
	
	/**
	 * Maps a time in milliseconds to a sample on each track. For video, modes 1, 2 and 3 are
	 * passed on to videoFindKeySample, and any other mode finds no key sample. When a key sample
	 * is found, audio and data are realigned to its time to form the video stream position. The
	 * result timecode uses the unaligned search samples.
	 */
	protected PlaylistSeekResult internalSeek(long searchTime, int mode)
	{
		PlaylistSeekResult seekResult = new PlaylistSeekResult(searchTime);
		
		if (container == null)
			return seekResult;
		
		long audioSearchSample = -1;
		long videoSample = -1;
		long videoSearchSample = -1;
		long dataSearchSample = -1;
		
		if (cursor.containsAudio())
			audioSearchSample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(searchTime));
		
		// The data sample is stepped forward at most 10 times until its time is at or after
		// searchTime. Example: search 5000 with sample times 4800, 4900, 5100 ends on the third.
		// Running out of valid samples gives -1.
		if (cursor.containsData())
		{
			dataSearchSample = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(searchTime));
			if (dataSearchSample >= 0)
			{
				for (int i = 0; i < 10; i++)
				{
					long dataTC = cursor.dataSampleToTimecode(dataSearchSample);
					long dataTime = cursor.dataTimecodeToTimeMillis(dataTC);
					if (dataTime >= searchTime)
						break;
					
					if (cursor.getDataSampleValid(dataSearchSample + 1))
						dataSearchSample++;
					else
					{
						dataSearchSample = -1;
						break;
					}
				}
			}
		}

		if (cursor.containsVideo())
		{
			videoSearchSample = cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(searchTime));
			
			switch (mode)
			{
			case 1:
				videoSample = cursor.videoFindKeySample(videoSearchSample, 1);
				break;
			case 2:
				videoSample = cursor.videoFindKeySample(videoSearchSample, 2);
				break;
			case 3:
				videoSample = cursor.videoFindKeySample(videoSearchSample, 3);
				break;
			}
		}

		// Without a key sample the video stream position is all -1, so callers get no aligned
		// position.
		if (videoSample >= 0)
		{
			long videoTimecode = cursor.videoSampleToTimecode(videoSample);
			long videoTime = cursor.videoTimecodeToTimeMillis(videoTimecode);
			
			long audioTimecode = cursor.audioTimeMillisToTimecode(videoTime);
			long audioSample = cursor.audioTimecodeToSample(audioTimecode);
			
			long dataTimecode = cursor.dataTimeMillisToTimecode(videoTime);
			long dataSample = cursor.dataTimecodeToSample(dataTimecode);
			if (dataSample >= 0)
			{
				// Same forward stepping as above, but against the key frame's time instead of the
				// requested time.
				for (int i = 0; i < 10; i++)
				{
					long dataTC = cursor.dataSampleToTimecode(dataSample);
					long dataTime = cursor.dataTimecodeToTimeMillis(dataTC);
					if (dataTime >= videoTime)
						break;
					
					if (cursor.getDataSampleValid(dataSample + 1))
						dataSample++;
					else
					{
						dataSample = -1;
						break;
					}
				}
			}
			
			audioTimecode = cursor.audioSampleToTimecode(audioSample);
			// If the aligned audio sample starts before the key frame, it moves one sample forward
			// when that sample exists. Example: video 4000 ms and audio 3990 ms moves to the next
			// audio sample.
			if (cursor.audioTimecodeToTimeMillis(audioTimecode) < videoTime)
			{
				if (cursor.getAudioSampleValid(audioSample + 1))
				{
					audioSample = audioSample + 1;
					audioTimecode = cursor.audioSampleToTimecode(audioSample);
				}
			}
			
			seekResult.setVideoStreamPos(new H264StreamPosition(audioSample, videoSample, dataSample));
			
			// The reported video time is the earlier of the aligned audio time and the key frame
			// time. Without audio it is the key frame time.
			if (audioSearchSample >= 0)
				seekResult.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(audioTimecode), videoTime));
			else
				seekResult.setResultVideoTimecode(videoTime);

			cursor.resetVideoAtEnd();
		}
		else
			seekResult.setVideoStreamPos(new H264StreamPosition(-1, -1, -1));
		
		// The overall result is the earlier of the audio and video search times when both tracks
		// exist, otherwise whichever track exists. That track's at-end state is reset so the
		// cursor can move again.
		long resultTimecode = 0;
		if (audioSearchSample >= 0 && videoSearchSample >= 0)
		{
			long videoTimecode = cursor.videoSampleToTimecode(videoSearchSample);
			long videoTime = cursor.videoTimecodeToTimeMillis(videoTimecode);
			
			long audioTimecode = cursor.audioSampleToTimecode(audioSearchSample);
			long audioTime = cursor.audioTimecodeToTimeMillis(audioTimecode);

			resultTimecode = Math.min(audioTime, videoTime);

			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else if (videoSearchSample >= 0)
		{
			long videoTimecode = cursor.videoSampleToTimecode(videoSearchSample);
			long videoTime = cursor.videoTimecodeToTimeMillis(videoTimecode);
			resultTimecode = videoTime;
			cursor.resetVideoAtEnd();
		}
		else if (audioSearchSample >= 0)
		{
			long audioTimecode = cursor.audioSampleToTimecode(audioSearchSample);
			long audioTime = cursor.audioTimecodeToTimeMillis(audioTimecode);
			resultTimecode = audioTime;
			cursor.resetAudioAtEnd();
		}
		
		if (dataSearchSample >= 0)
			cursor.resetDataAtEnd();
		
		seekResult.setResults(new H264StreamPosition(audioSearchSample, videoSearchSample, dataSearchSample), resultTimecode, 8, 1);
		seekResult.setResultTimecode(resultTimecode);
		seekResult.setSearchTimecode(searchTime);
		
		return seekResult;
	}

	/**
	 * The buffer only grows. Asking for 4096 and later 128 keeps the 4096-byte buffer.
	 */
	protected void checkWorkBuffer(int sizeNeeded)
	{
		boolean needToExtend = false;
		if (chunkWorkBuffer == null)
			needToExtend = true;
		else if (chunkWorkBuffer.length < sizeNeeded)
			needToExtend = true;
		
		if (needToExtend)
			chunkWorkBuffer = new byte[sizeNeeded];
	}
	
	/**
	 * Arms the enhanced-seek notices for the next generated key frame.
	 */
	public void startPlayback()
	{
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}
	
	/**
	 * True only when the stream has a client and testFlashVersion, called with an empty array,
	 * returns zero or more.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			int version = client.testFlashVersion(new int[]{});
			if (version >= 0)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Takes the description from the read-ahead packet for this sample when one exists, otherwise
	 * from the cursor. The lookup may block until a read-ahead batch completes.
	 */
	protected long getSampleDesc(H264Cursor cursor, final long sampleNum, final int fileType)
	{
		long sampleDesc = 0;
		
		H264ReadAheadPacket packet = getReadAheadPacket(fileType, sampleNum);
		if (packet != null)
			sampleDesc = packet.getSampleDesc();
		else
			sampleDesc = cursor.getSampleDesc();
		
		return sampleDesc;	
	}
	
	/**
	 * Writes video frames only, for a seek. The first frame gets an absolute timecode from the
	 * forced video timecode, or delta 0. With seek mode 4 it keeps writing frames until the
	 * cursor's video sample reaches the seek target; other modes stop after one frame. Non-video
	 * samples are passed over. Enhanced start and end notices wrap the output when the client
	 * qualifies.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outputStream, AMFObj audioState, AMFObj videoState, AMFObj dataState, PlaylistCursor currPos, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long writeStats[], FastPlaySettings fastPlay, boolean noNewTCWrap)
	{
		if (container == null)
			return 0;
		int size = 0;
		int packetsSent = 0;
		boolean sendEnhance = doSendEnhanceSeek;
		doSendEnhanceSeek = false;
		// Here searchTime is a video sample number taken from the seek start position, not
		// milliseconds, and -1 when there is none.
		H264StreamPosition seekPosSrc = currPos.getSeekStartStreamPos() == null ? null : (H264StreamPosition)currPos.getSeekStartStreamPos();
		long searchTime = seekPosSrc == null ? -1 : seekPosSrc.getVideoSample();
		int seekMode = currPos.getSeekTarget();
		// The forced timecode is read once and cleared to -1, so later writes do not reuse it.
		long forceVideoTC = currPos.getForceVideoTC();
		currPos.setForceVideoTC(-1);

		boolean isEnhanceCapable = isEnhancedSeekCapable(stream);
		int maxSendSize = currPos.getWriteControl().getChunkSize();
		checkWorkBuffer(maxSendSize);
		videoFileStream.setDirecton(1);
		boolean doFirstEnhanced = true;
		while (true)
		{
			synchronized(lock)
			{
				if (currPos.isBreakLoop())
					break;
				if (cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}

				// Header slots are filled for every sample, but only type 9 with video enabled is
				// written. Everything else just advances the cursor.
				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				
				final long sampleNum = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sampleNum, chunkHeaderValues[0]);
				
				// Masking reads the int as unsigned 32 bits: an int of -1 becomes 4294967295.
				long timecode = (long) chunkHeaderValues[2] & 0x00FFFFFFFFL;

				switch (chunkHeaderValues[0])
				{
					case 9: // video
						if (stream.isReceiveVideo())
						{
							int hdrSize = 0;
							
							boolean forceTC = currPos.isSendAbsVideoTC();
							
							if (forceTC)
							{
								// Absolute header time is the forced timecode plus the start
								// offset. Example: forced 5000 with offset 1000 gives 6000.
								chunkHeaderValues[2] = (int) (forceVideoTC+currPos.getStartTCOffset());
								timecode = forceVideoTC;
								currPos.setSendAbsVideoTC(false);
							}
							else
								chunkHeaderValues[2] = 0;	// first packet after a seek
							
				        	// The last video timecode is recorded as the forced value, also when
				        	// no absolute timecode was sent.
				        	currPos.setLastVideoTC(forceVideoTC);
				        	currPos.incVideoPacketCount();
				        	
							if (noNewTCWrap)
								chunkHeaderValues[2] = 0;
							
							// send EnhancedSeek capable message
							if (doFirstEnhanced)
							{
								// The start notice goes out once, before the first video tag, and
								// only when the client qualifies and startPlayback armed it. The
								// matching end notice follows the loop.
								doFirstEnhanced = false;
								if (isEnhanceCapable && sendEnhance)
									size += writeEnhancedCmd(87, 0, chunkHeaderValues[2], forceTC, stream, outputStream, videoState, writeStats, maxSendSize);
							}
							
							// send out codec information
							if (sampleDesc != currPos.getVideoSampleDesc())
							{
								byte codecInfo[] = getVideoCodecConfig(sampleDesc);
								// A config tag goes out only when compareAndSetVideoCodecConfig
								// returns false. The description is recorded either way, so the
								// lookup is not repeated until it changes.
								if (!currPos.compareAndSetVideoCodecConfig(codecInfo))
								{
									if (sendVideoTrakData(chunkHeaderValues[2], forceTC, stream, outputStream, videoState, currPos, writeControl, writeResults, writeStats, noNewTCWrap, codecInfo) > 0)
									{
										forceTC = false;	// we already sent absolute timecode
										chunkHeaderValues[2] = 0;	// reset the timecode
									}
								}
								currPos.setVideoSampleDesc(sampleDesc);
							}

							hdrSize = directOutput(chunkHeaderValues, sampleNum, forceTC, stream.getSrc(), outputStream, videoState, chunkWorkBuffer, maxSendSize, cursor, false);

							size += hdrSize;							

							writeResults.incVideoPackets();
							
							writeResults.setLastTC(forceVideoTC);
							writeStats[2] += hdrSize;
							writeStats[3]++;
							
							packetsSent++;
						}
						break;
				}
				
				cursor.moveNextSample();
				// In mode 4 the loop continues until the cursor's video sample reaches the target
				// sample number. Otherwise it ends once one frame has been written.
				if (seekMode == 4)
				{
					if (cursor.getVideoSample() >= searchTime)
						break;
				}
				else if (packetsSent > 0)
					break;
			}
		}
		
		// The end notice is sent only when a video sample was reached and the start notice
		// conditions held.
		if (doFirstEnhanced == false && isEnhanceCapable && sendEnhance)
			size += writeEnhancedCmd(87, 1, 0, false, stream, outputStream, videoState, writeStats, maxSendSize);
		
		writeResults.setTotalSize(size);
		return size;		
	}
	
	/**
	 * First payload byte by tag type: audio gets audioType, video gets 23 (0x17) for key frames
	 * and 39 (0x27) otherwise, and data types and unknown types get 0.
	 */
	public byte getFirstByte(H264Cursor cursor)
	{
		byte firstByte = 0;
		switch(cursor.getCurrentType())
		{
			case 8:
				firstByte = (byte) (audioType);
				break;
			case 9:
				firstByte = (byte) (cursor.isKeyFrame() ? 23 : 39);
				break;
			case 15:
			case 18:
				firstByte = 0;
				break;
		}		
		return firstByte;
	}

	/**
	 * Sends a two-byte video tag holding the command and operation. When the output supports
	 * IFasterByteArrayWriteControl, the tag is bracketed by writeControl calls using 1 for
	 * operation 0 and 2 otherwise. Returns 0 with no client, and logs and returns bytes counted so
	 * far on failure.
	 */
	protected int writeEnhancedCmd(int cmd, int op, int timecode, boolean sendAbsTC, IMediaStream stream, OutputStream outputStream, AMFObj destState, long writeStats[], int maxSendSize)
	{
		int hdrSize = 0;
		
		IClient client = stream.getClient();
		if (client == null)	// no client, then can't send enhanced seek
			return 0;
		
		IFasterByteArrayWriteControl directWriter = outputStream instanceof IFasterByteArrayWriteControl ? (IFasterByteArrayWriteControl)outputStream : null;
		try
		{
			if (directWriter != null)
				directWriter.writeControl(stream.getSrc(), true,  op == 0 ? 1 : 2, null);

			int chunkHeaderValues[] = new int[5];
			chunkHeaderValues[1] = 0;

			chunkHeaderValues[2] = timecode;
			chunkHeaderValues[0] = 9; // video flv block type
			// Payload is [cmd, op & 0xFF]; writeGeneratedKeyFrame sends cmd 87 with op 0 before
			// frames and op 1 after.
			byte data[] = new byte[2];
			data[0] = (byte) cmd;
			data[1] = (byte) (op & 0xFF);
			
			chunkHeaderValues[1] = data.length;
				
			int hdrOutSize = directOutputBuf(chunkHeaderValues, sendAbsTC, stream.getSrc(), outputStream, destState,  chunkWorkBuffer, maxSendSize, data);
			
			hdrSize += hdrOutSize;								
			writeStats[2] += hdrOutSize;
			writeStats[3]++;
			if (directWriter != null)
				directWriter.writeControl(stream.getSrc(), false,  op == 0 ? 1 : 2, null);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.replace(935 / 177, "")+ex.toString());
		}			
		
		return hdrSize;
	}
	
	/**
	 * Only type 9 is handled; any other type returns 0. It writes a 5-byte video tag, 0x17 0x02 0
	 * 0 0, at the given timecode through directOutputBuf.
	 */
	public int sendZeroLengthPacket(int packetType, int timecode, boolean sendAbsTC, IMediaStream stream, OutputStream outputStream, AMFObj destState, PlaylistCursor currPos, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long writeStats[], boolean noNewTCWrap)
	{
		int hdrSize = 0;
		
		switch (packetType)
		{
			case 9: // video
				AVCCData avccData = null;
				QTAtommoov moov = container.getMoovAtom();
				if (moov != null)
				{
					QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);
					if (videoTrack!=null)
					{
						QTAtommdia mdia = videoTrack.getMdiaAtom();
						if (mdia != null)
						{
							QTAtomminf minf = mdia.getMinfAtom();
							if (minf != null)
							{
								QTAtomstbl stbl = minf.getStblAtom();
								if (stbl != null)
								{
									long sampleDesc = currPos.getVideoSampleDesc();
									if (sampleDesc < 0)
										sampleDesc = 0;
									
									avccData = stbl.getAVCCData((int)sampleDesc);
									if (avccData != null)
										avccData.getAvccBytes();
								}
							}
						}
					}
				}
			
				int maxSendSize = currPos.getWriteControl().getChunkSize();
				checkWorkBuffer(maxSendSize);

				byte data[] = new byte[5];
				
				int chunkHeaderValues[] = new int[5];
				chunkHeaderValues[1] = 0;
				chunkHeaderValues[2] = timecode;
				chunkHeaderValues[0] = 9; // video flv block type
				
				data[0] = (byte) 0x17;
				data[1] = 0x02;
				data[2] = 0;
				data[3] = 0;
				data[4] = 0;
				
				chunkHeaderValues[1] = data.length;
				
				int sendCount = 1;

				for (int j = 0; j < sendCount; j++)
				{
					int hdrOutSize = directOutputBuf(chunkHeaderValues, sendAbsTC, stream.getSrc(), outputStream, destState,  chunkWorkBuffer, maxSendSize, data);
					
					hdrSize += hdrOutSize;								
					writeStats[2] += hdrOutSize;
					writeStats[3]++;
				}
				break;
		}
		
		return hdrSize;
	}
	
	/**
	 * Walks moov, trak, mdia, minf and stbl of the selected video track and returns the avcC bytes
	 * for the given description. Returns null when any step is missing. The container must be set.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		AVCCData avccData = null;
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);
			if (videoTrack!=null)
			{
				QTAtommdia mdia = videoTrack.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						QTAtomstbl stbl = minf.getStblAtom();
						if (stbl != null)
						{
							avccData = stbl.getAVCCData((int)sampleDesc);
							if (avccData != null)
								return avccData.getAvccBytes();
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Builds a video tag of a 5-byte prefix 0x17 0x00 0 0 0 followed by the avcC bytes. It always
	 * sends delta timecode 0 with a non-absolute header, whatever timecode and sendAbsTC are
	 * passed. Returns 0 when avccBytes is null, so the caller's absolute-timecode flag stays set
	 * for the frame.
	 */
	public int sendVideoTrakData(int timecode, boolean sendAbsTC, IMediaStream stream, OutputStream outputStream, AMFObj destState, PlaylistCursor currPos, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long writeStats[], boolean noNewTCWrap, byte avccBytes[])
	{
		int hdrSize = 0;
		
		boolean sendAVCCBytesTwice = false;
		
		int maxSendSize = currPos.getWriteControl().getChunkSize();
		checkWorkBuffer(maxSendSize);

		byte data[] = new byte[5 + (avccBytes == null ? 0 : avccBytes.length)];
		int offset = 0;
		
		int chunkHeaderValues[] = new int[5];
		chunkHeaderValues[1] = 0;
		
		chunkHeaderValues[2] = timecode;
		chunkHeaderValues[0] = 9; // video flv block type

		if (avccBytes != null)
		{
			data[0] = (byte) 0x17;
			data[1] = 0x00;
			data[2] = 0;
			data[3] = 0;
			data[4] = 0;
			offset = 5;
			
			System.arraycopy(avccBytes, 0, data, offset, avccBytes.length); // copy in the header information
			
			chunkHeaderValues[1] = data.length;
			chunkHeaderValues[2] = 0;
			boolean sendAbsTimecode = false;
			// With the flag false, exactly one config tag is written.
			int packetCount = sendAVCCBytesTwice ? 2 : 1;

			for (int j = 0; j < packetCount; j++)
			{
				int hdrOutSize = directOutputBuf(chunkHeaderValues, sendAbsTimecode, stream.getSrc(), outputStream, destState,  chunkWorkBuffer, maxSendSize, data);
				
				hdrSize += hdrOutSize;								
				writeStats[2] += hdrOutSize;
				writeStats[3]++;
			}
		}
		
		return hdrSize;
	}

	/**
	 * Returns the ESDS specific data for the selected audio track and description, or null when
	 * the track, any atom on the way or the ESDS entry is missing.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		ESDSData esdsData = null;
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak audioTrak= moov.getAudioTrack(trackIndexAudio);
			
			if (audioTrak != null)
			{
				QTAtommdia mdia = audioTrak.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						QTAtomstbl stbl= minf.getStblAtom();
						if (stbl != null)
							esdsData = stbl.getESDSData((int)sampleDesc);
					}
				}
			}
		}
		
		byte[] config = null;
		if (esdsData != null)
			config = esdsData.specData;
		return config;
	}

	/**
	 * Builds an audio tag of 0xAF, 0, then the config bytes, sent with the given timecode and
	 * absolute flag. It is counted in the audio slots 0 and 1 of writeStats. Returns 0 when the
	 * config is null.
	 */
	public int sendAudioTrakData(int timecode, boolean sendAbsTC, IMediaStream stream, OutputStream outputStream, AMFObj destState, PlaylistCursor currPos, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long writeStats[], boolean noNewTCWrap, byte esdsBytes[])
	{
		int hdrSize = 0;
		
		if (esdsBytes != null)
		{
			int maxSendSize = currPos.getWriteControl().getChunkSize();
			checkWorkBuffer(maxSendSize);
			
			int chunkHeaderValues[] = new int[5];
			chunkHeaderValues[1] = 0;
			
			chunkHeaderValues[2] = timecode;
			chunkHeaderValues[0] = 8; // audio flv block type
			
			byte data[] = new byte[2 + esdsBytes.length];
	    	data[0] = (byte)0xAF;
			data[1] = 0;
			System.arraycopy(esdsBytes, 0, data, 2, esdsBytes.length); // copy in the header information
			chunkHeaderValues[1] = data.length;
			
			int hdrOutSize = directOutputBuf(chunkHeaderValues, sendAbsTC, stream.getSrc(), outputStream, destState,  chunkWorkBuffer, maxSendSize, data);
			
			hdrSize += hdrOutSize;								
			writeStats[0] += hdrOutSize;
			writeStats[1]++;
		}
		
		return hdrSize;
	}

	/**
	 * Fast play with direction 0, or no fast play at all, goes to the normal writer; any other
	 * direction goes to writePacketsFastPlay.
	 */
	public int writePackets(IMediaStream stream, OutputStream outputStream, AMFObj audioState, AMFObj videoState, AMFObj dataState, PlaylistCursor currPos, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long writeStats[], FastPlaySettings fastPlay, boolean noNewTCWrap)
	{
		if (container == null)
			return 0;
		if (fastPlay != null)
		{
			if (fastPlay.getDirection() == 0)
				return writePackets(stream, outputStream, audioState, videoState, dataState, currPos, writeControl, writeResults, writeStats, noNewTCWrap);
			else
				return writePacketsFastPlay(stream, outputStream, audioState, videoState, dataState, currPos, writeControl, writeResults, writeStats, fastPlay, noNewTCWrap);
		}
		else
			return writePackets(stream, outputStream, audioState, videoState, dataState, currPos, writeControl, writeResults, writeStats, noNewTCWrap);
	}

	/**
	 * Writes samples in cursor order until the cursor ends, the loop is told to break, or the stop
	 * rule at the bottom fires. Returns the total bytes written, headers included.
	 */
	public int writePackets(IMediaStream stream, OutputStream outputStream, AMFObj audioState, AMFObj videoState, AMFObj dataState, PlaylistCursor currPos, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long writeStats[], boolean noNewTCWrap)
	{
		int size = 0;
		boolean seekForFramSent = false;
		int packetsSent = 0;
		// A target of 0 means no time limit. The call then ends after the first video frame, or
		// once more than 20 samples were handled.
		long targetTimecode = writeControl.getMaxTC();
		videoFileStream.setDirecton(1);
		int maxSendSize = currPos.getWriteControl().getChunkSize();
		checkWorkBuffer(maxSendSize);
		
		while (true)
		{
			synchronized(lock)
			{
				if (currPos.isBreakLoop())
					break;
				if (cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}
				
				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				
				final long sampleNum = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sampleNum, chunkHeaderValues[0]);
				
				long timecode = (long) chunkHeaderValues[2] & 0x00FFFFFFFFL;
				
				// A sample at or past the target is left unconsumed, so the next call starts with
				// it.
				if (targetTimecode > 0)
				{
					if (timecode >= targetTimecode)
						break;
				}	
	
				switch (chunkHeaderValues[0])
				{
						case 8: // audio
							// Audio is written only when the stream receives audio and the write
							// control neither skips nor filters audio. Otherwise the sample is
							// just passed over.
							if (stream.isReceiveAudio() && !writeControl.isSkipAudio() && !writeControl.isAudioFilter())
							{
								boolean forceTC = currPos.isSendAbsAudioTC();

								if (currPos.isSendAbsAudioTC())
								{
									// Absolute time is sample time plus start offset. A negative
									// result skips the sample and keeps the absolute flag for the
									// next audio sample. Example: time 200 with offset -500 gives
									// -300, so the sample is skipped.
									chunkHeaderValues[2] = (int) (timecode+currPos.getStartTCOffset());
									if (chunkHeaderValues[2] < 0)
										break;
									currPos.setSendAbsAudioTC(false);
								}
								else
									chunkHeaderValues[2] = (int) (((long) timecode - currPos.getLastAudioTC()) & 0x00FFFFFFFFL); // relative timecode

								if (chunkHeaderValues[2] >= 0)
								{
									// With noNewTCWrap every delta is forced to 0.
									if (noNewTCWrap)
										chunkHeaderValues[2] = 0;
									
									if (sampleDesc != currPos.getAudioSampleDesc())
									{
										byte codecInfo[] = getAudioCodecConfig(sampleDesc);
										if (!currPos.compareAndSetAudioCodecConfig(codecInfo))
										{
											int sent = sendAudioTrakData(chunkHeaderValues[2], forceTC, stream, outputStream, audioState, currPos, writeControl, writeResults, writeStats, noNewTCWrap, codecInfo);
											if (sent > 0)
											{
												forceTC = false;	// we already sent absolute timecode
												chunkHeaderValues[2] = 0;	// reset the timecode
											}
										}
										currPos.setAudioSampleDesc(sampleDesc);
									}
									
									// The last audio timecode is updated before the write, so the
									// next delta is measured from this sample.
									currPos.setLastAudioTC(timecode);
									currPos.incAudioPacketCount();
									
									int hdrSize = directOutput(chunkHeaderValues, sampleNum, forceTC, stream.getSrc(), outputStream, audioState,  chunkWorkBuffer, maxSendSize, cursor, false);
									
									size += hdrSize;
									writeResults.incAudioPackets();
									writeStats[0] += hdrSize;
									writeStats[1] ++;
								}
							}
							break;
						case 9: // video
							// Runs when video is received, or when videoCodec is 7, in which case
							// headers are still sent without payload.
							if ((stream.isReceiveVideo()) || videoCodec == 7)
							{
								int hdrSize = 0;
				                
			        			// While waiting for a key frame, non-key video samples are passed
			        			// over; the first key frame clears the wait.
			        			if (currPos.isWaitForKeyFrame())
			        			{
			        				if (FLVUtils.getFrameType(chunkHeaderValues[3]) == FLVUtils.FLV_KFRAME)
			        					currPos.setWaitForKeyFrame(false);
			        				else
										break;
			        			}							
								
								boolean forceTC = currPos.isSendAbsVideoTC();
								
								if (currPos.isSendAbsVideoTC())
								{
									// Absolute video time is sample time plus offset, unless a
									// forced timecode is set, which replaces it and is then
									// cleared. Example: forced 5000 with offset 1000 gives 6000.
									int v = (int) (chunkHeaderValues[2]+currPos.getStartTCOffset());
									long fvtc = currPos.getForceVideoTC();
									if (fvtc >= 0)
									{
										v = (int) (fvtc+currPos.getStartTCOffset());
										timecode = fvtc;
									}
									chunkHeaderValues[2] = v;
									if (chunkHeaderValues[2] < 0)
										break;
									currPos.setForceVideoTC(-1);
									currPos.setSendAbsVideoTC(false);
								}
								else
									chunkHeaderValues[2] = (int) (((long) timecode - currPos.getLastVideoTC() ) & 0x00FFFFFFFFL);
	
								// The write control may reject a frame by its first byte. Rejected
								// frames are counted in writeStats slots 6 and 7 instead of being
								// sent.
								boolean useVideo = writeControl.testVideoFrame(chunkHeaderValues[3]);
								
								if (chunkHeaderValues[2] >= 0 && useVideo)
								{
									if (noNewTCWrap)
										chunkHeaderValues[2] = 0;
									
									if (sampleDesc != currPos.getVideoSampleDesc())
									{
										byte codecInfo[] = getVideoCodecConfig(sampleDesc);
										if (!currPos.compareAndSetVideoCodecConfig(codecInfo))
										{
											int sent = sendVideoTrakData(chunkHeaderValues[2], forceTC, stream, outputStream, videoState, currPos, writeControl, writeResults, writeStats, noNewTCWrap, codecInfo);
											if (sent > 0)
											{
												forceTC = false;	// we already sent absolute timecode
												chunkHeaderValues[2] = 0;	// reset the timecode
											}
											size += sent;
										}
										currPos.setVideoSampleDesc(sampleDesc);
									}
									
									currPos.setLastVideoTC(timecode);
									currPos.incVideoPacketCount();
						        	
						        	// send only the header when video is not received
						        	boolean headerOnly = !stream.isReceiveVideo() && videoCodec == 7;
						        	
									hdrSize = directOutput(chunkHeaderValues, sampleNum, forceTC, stream.getSrc(), outputStream, videoState, chunkWorkBuffer, maxSendSize, cursor, headerOnly);
									
									size += hdrSize;
									writeResults.incVideoPackets();
									// After the last video sample of the track, a second
									// header-only tag with the same header values is written and
									// counted as another video packet.
									if (videoSampleCount > 0 && sampleNum == (videoSampleCount-1))
									{
										size += directOutput(chunkHeaderValues, sampleNum, forceTC, stream.getSrc(), outputStream, videoState, chunkWorkBuffer, maxSendSize, cursor, true);
										writeResults.incVideoPackets();
									}
									seekForFramSent = true;
									writeStats[2] += hdrSize;
									writeStats[3]++;
								}
								else if (!useVideo)
								{
			                        writeStats[6] += chunkHeaderValues[1];
			                        writeStats[7] ++;
								}
							}
							break;
						case 15:
						case 18: // data
						{
							// The embedded metadata sample is skipped, since its keys are already
							// in metaData.
							if (onMetadataSample >= 0 && sampleNum == onMetadataSample)
								break;
							
							boolean forceTC = currPos.isSendAbsBroadcastTC();

							// Data uses the same absolute-or-delta scheme with the broadcast
							// timecode. A negative absolute time skips the sample; deltas are not
							// range-checked.
							if (currPos.isSendAbsBroadcastTC())
							{
								chunkHeaderValues[2] = (int) (timecode+currPos.getStartTCOffset());
								if (chunkHeaderValues[2] < 0)
									break;
								currPos.setSendAbsBroadcastTC(false);
							}
							else
								chunkHeaderValues[2] = (int) (((long) timecode - currPos.getLastBroadcastTC()) & 0x00FFFFFFFFL);
							
							currPos.setLastBroadcastTC(timecode);
							currPos.incDataPacketCount();
							
							if (noNewTCWrap)
								chunkHeaderValues[2] = 0;
							
							int hdrSize = directOutput(chunkHeaderValues, sampleNum, forceTC, stream.getSrc(), outputStream, dataState, chunkWorkBuffer, maxSendSize, cursor, false);
							
							size += hdrSize;
							writeStats[4] += hdrSize;
							writeStats[5] ++;
							break;
						}
					}

					// Every sample handled, written or skipped, updates the last timecode, counts
					// toward the 20-sample limit and advances the cursor.
					writeResults.setLastTC(timecode);
					packetsSent ++;
					cursor.moveNextSample();
					
					if (targetTimecode == 0)
					{
						if (seekForFramSent || packetsSent > 20)
							break;
					}
					else if (timecode >= targetTimecode)
						break;
				}
				
			}
				
		writeResults.setTotalSize(size);
		return size;		
	}
	
	/**
	 * Fast-play writer. After the first absolute frame, only key frames (frame type 1) are sent,
	 * with timecodes compressed by the speed multiplier, and data samples always get absolute
	 * headers. The cursor moves backward when the direction is negative. The call ends after a
	 * video frame once the target is reached, or right away with no target.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream outputStream, AMFObj audioState, AMFObj videoState, AMFObj dataState, PlaylistCursor currPos, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long writeStats[], FastPlaySettings fastPlay, boolean noNewTCWrap)
	{
		int size = 0;
		double fastPlayAdjustSpeed = fastPlay.getMultiplier();
        int direction = fastPlay.getDirection();
		long fastPlayAdjustFactor = Math.round(1000.0/fastPlay.getFps());	// milliseconds per frame
		long fastPlayStartTC = fastPlay.getStartTC();
		boolean packetSent = false;
		// The reader is told the travel direction before any payload is read.
		videoFileStream.setDirecton(direction);
		
		// In reverse, both video frame flags on the playlist cursor are cleared before any frame
		// is sent.
		if (direction < 0)
		{
			currPos.setVideoCanDFrame(false);
			currPos.setVideoCanPFrame(false);
		}
		
		int maxSendSize = currPos.getWriteControl().getChunkSize();
		checkWorkBuffer(maxSendSize);
        
		long targetTimecode = writeControl.getMaxTC();
		
		while (true)
		{
			synchronized(lock)
			{
				if (currPos.isBreakLoop())
					break;
				if (cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
					
				final long sampleNum = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sampleNum, chunkHeaderValues[0]);
				
				long timecode = (long) chunkHeaderValues[2] & 0x00FFFFFFFFL;
					
				if (targetTimecode > 0)
				{
					if (timecode >= targetTimecode) 
						break;
				}
							
				switch (chunkHeaderValues[0])
				{
				case 9: // video 
				{
					int type = FLVUtils.getFrameType(chunkHeaderValues[3]);
					
					if (currPos.isWaitForKeyFrame())
					{
						if (type == 1)
						{
							currPos.setWaitForKeyFrame(false);	// this is a key
						}
						else
						{
							break;
						}
					}
					
					boolean send_pos = true;
					boolean forceTC = currPos.isSendAbsVideoTC();
					boolean forceTC1 = currPos.isSendAbsVideoTC();
										
					if (forceTC)
					{
						// A forced timecode replaces the sample time and is consumed. The time
						// actually used becomes the base for later compressed timecodes.
						long v = currPos.getForceVideoTC();
						if (v >= 0)
						{
							chunkHeaderValues[2] = (int) (v+currPos.getStartTCOffset());
							timecode = v;
						}
						else
							chunkHeaderValues[2] = (int) (chunkHeaderValues[2]+currPos.getStartTCOffset());
						
						if (chunkHeaderValues[2] < 0)
							break;
						currPos.setForceVideoTC(-1);
						
						currPos.setSendAbsVideoTC(false);
	    				// record the TC for the next frame calculation
						currPos.setLastVideoFastTC(timecode);
					} 
					else
					{
						long currFakeTC;
						// Compressed time is the distance from the fast-play start divided by the
						// speed. Example: start 10000, speed 4, base 10000. A key frame at 14000
						// gives 1000 and a delta of 1000, moving the base to 11000. One at 18000
						// gives 2000 against 1000, another delta of 1000.
						currFakeTC = currPos.getLastVideoFastTC() - fastPlayStartTC;	
						long streamTC = timecode;
						// scale the distance from the start timecode by the play speed
						long thisPosFakeTC = Math.round(Math.abs(fastPlayStartTC - streamTC) / fastPlayAdjustSpeed);
						long frameDiff = thisPosFakeTC-currFakeTC;
						
						send_pos = type == 1;	// only key frames are sent
						
						if (send_pos)
						{
							chunkHeaderValues[2] = (int) (frameDiff & 0x00FFFFFFFFL);
							currPos.incLastVideoFastTC(frameDiff);
						}
					}

					if (send_pos)
					{
						if (noNewTCWrap)
							chunkHeaderValues[2] = 0;
						
						if (sampleDesc != currPos.getVideoSampleDesc())
						{
							byte codecInfo[] = getVideoCodecConfig(sampleDesc);
							if (!currPos.compareAndSetVideoCodecConfig(codecInfo))
							{
								// Config is sent with the original absolute flag, forceTC1, which
								// is cleared when a config tag went out.
								int sent = sendVideoTrakData(chunkHeaderValues[2], forceTC1, stream, outputStream, videoState, currPos, writeControl, writeResults, writeStats, noNewTCWrap, codecInfo);
								if (sent > 0)
								{
									forceTC1 = false;	// we already sent absolute timecode
									chunkHeaderValues[2] = 0;	// reset the timecode
								}
							}
							currPos.setVideoSampleDesc(sampleDesc);
						}

						currPos.setLastVideoTC(timecode);
						currPos.incVideoPacketCount();
						int hdrSize = directOutput(chunkHeaderValues, sampleNum, forceTC1, stream.getSrc(), outputStream, videoState, chunkWorkBuffer, maxSendSize, cursor, false);
						size += hdrSize;
						packetSent = true;
						
						writeStats[2] += hdrSize;
						writeStats[3] ++;
						writeResults.incVideoPackets();
						
						// Only when moving forward, a sent frame allows P-frames, and a key frame
						// also allows D-frames. A skipped frame clears them again.
						if (direction > 0)
						{
							currPos.setVideoCanPFrame(true);
							if (type == 1)
								currPos.setVideoCanDFrame(true);
						}
					} 
					else if (direction > 0)
					{
						currPos.setVideoCanPFrame(false);	// wait for another key
						if (type == 1)
							currPos.setVideoCanDFrame(false);
					}
					
					break;
				}
				case 15:
				case 18: // data
				{
					if (onMetadataSample >= 0 && sampleNum == onMetadataSample)
						break;
					
					// Data tags always carry an absolute header. The time is sample time plus
					// offset, passed through calcTCAdj, and samples that would fall before zero
					// are skipped.
					long absTimecode = (((long) chunkHeaderValues[2]) & 0x00FFFFFFFFL)+currPos.getStartTCOffset();
					if (absTimecode < 0)
						break;
					chunkHeaderValues[2] = (int) (currPos.calcTCAdj(absTimecode) & 0x00FFFFFFFFL);
					if (noNewTCWrap)
						chunkHeaderValues[2] = 0;
						
					int hdrSize = directOutput(chunkHeaderValues, sampleNum, true, stream.getSrc(), outputStream, dataState, chunkWorkBuffer, maxSendSize, cursor, false);
					size += hdrSize;
					currPos.setLastBroadcastTC(timecode);
					currPos.incDataPacketCount();
					writeStats[4] += hdrSize;
					writeStats[5] ++;
					
					break;
				}
				}
				
				writeResults.setLastTC(timecode);
				
				// Negative direction walks the cursor backward, otherwise forward.
				if (direction < 0)
					cursor.movePrevSample();
				else
					cursor.moveNextSample();
				
				// packetSent is set only by video frames, so data alone never ends the call. With
				// a target, the adjusted timecode must reach it.
				if (packetSent && (targetTimecode == 0 || currPos.calcTCAdj(timecode) >= targetTimecode))
					break;
			}
		}
		
		writeResults.setTotalSize(size);
		return size;
	}

	/**
	 * Writes one sample as a chunk header followed by payload split into maxSendSize chunks. The
	 * payload comes from the read-ahead packet, and audio and video get their tag prefix bytes in
	 * the first chunk. doBoth sends the header and prefix without payload. Returns every byte
	 * written, payload included, or what was counted before an error.
	 */
	protected int directOutput(final int[] hdr, final long sampleNum, final boolean sendAbsTC, final int stream, final OutputStream outputStream, final AMFObj destState, final byte buffer[],
						   final int maxSendSize, final H264Cursor cursor, final boolean doBoth)
	{
		int hdrSize = 0;
		
        try
        {
			final long timecode = hdr[2] & 0x00FFFFFFFFL;
			int hdrType = hdr[0];
			int size = 0;

			byte packetBuffer[] = null;
			int packetOffset = 0;

			// With no read-ahead packet the size stays 0, so only the prefix bytes are sent.
			H264ReadAheadPacket packet = getReadAheadPacket(hdrType, sampleNum);
			if (packet != null)
			{
				packetBuffer = packet.getBuffer();
				packetOffset = packet.getBufferOffet();
				int packetSize = (int)packet.getSize();
				// data packets whose first byte is zero are sent as type 15
				if (packetSize > 0 && (hdrType == 18 || hdrType == 15) && packetBuffer[packetOffset] == 0)
					hdrType = 15;
				size = packetSize;
			}
	
			if (doBoth)
				size = 0;
			hdr[1] = size;
			
			// audio and video payloads are preceded by their FLV tag bytes
			int extraSize = 0;
			if (hdrType == 8)
				extraSize = audioExtraSize;
			else if (hdrType == 9)
				extraSize = 5;
			
			// Block length is payload plus prefix: a 1000-byte video frame gives 1005.
			int blockLen = size + extraSize;
			
			int streamID = destState.getId();
			// A new destination or an absolute timecode forces the full header with the stream
			// value. The stream value is also sent whenever it differs from the destination's last
			// one.
			boolean sendAll = destState.isNew() | sendAbsTC;
			destState.setNew(false);
			
			// Buffer layout: [0] basic header, [1..3] timecode, [4..6] length big-endian, [7]
			// type, [8..11] stream value little-endian. headerSize ends as 12 with the stream
			// value or 8 without it.
			int headerSize = 1;
			buffer[0] = (byte) ( streamID & 0x00FF);
			
			if (sendAll  || destState.getSrc() != stream)
			{
				buffer[8] = (byte) (0xFF & stream);
				buffer[9] = (byte) (0xFF & (stream >> 8));
				buffer[10] = (byte) (0xFF & (stream >> 16));
				buffer[11] = (byte) (0xFF & (stream >> 24));
				destState.setSrc(stream);
				headerSize += 4;
			}

			// Only the low 24 bits of the block length fit in the header.
			buffer[4] = (byte) (0xFF & (blockLen >> 16));
			buffer[5] = (byte) (0xFF & (blockLen >> 8));
			buffer[6] = (byte) (0xFF & blockLen);
			buffer[7] = (byte) hdrType;
			destState.setSize(blockLen);
			destState.setType(hdrType);
			headerSize += 4;

			boolean extendTimecode = false;
			
            // place the timecode in the header (3 bytes)
			if (timecode >= 0x00FFFFFF)
			{
	            buffer[1] = (byte) (0xFF);
	            buffer[2] = (byte) (0xFF);
	            buffer[3] = (byte) (0xFF);
	            extendTimecode = true;
			}
			else
			{
	            buffer[1] = (byte) (0xFF & (timecode >> 16));
	            buffer[2] = (byte) (0xFF & (timecode >> 8));
	            buffer[3] = (byte) (0xFF & (timecode));
	        }
			destState.setTimecode(timecode);
			headerSize += 3;
			
			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String str = FileChunk.replace(426 / 85, "") + headerSize;
				if (headerSize <= 4)
					WMSLoggerFactory.getLogger(null).error(str);
				else
					WMSLoggerFactory.getLogger(null).info(str);
			}
			
			// Ids of 64 and up use a 2-byte basic header holding id minus 64, or 3 bytes when that
			// exceeds 255. The header size picks the top bits: 8 gives 64, 12 gives 0. Example: id
			// 70 with an 8-byte header writes bytes 64 and 6.
			if (streamID >= 64)
			{
				int streamIDExt = streamID - 64;
				final int streamIDHdrLen = streamIDExt > 255 ? 3 : 2;

				byte buf[] = new byte[streamIDHdrLen];
				switch(headerSize)
				{
					case 1:
						buf[0] = (byte) (192 + (streamIDHdrLen - 2));
						break;
					case 4:
						buf[0] = (byte) (128 + (streamIDHdrLen - 2));
						break;
					case 8:
						buf[0] = (byte) (64 + (streamIDHdrLen - 2));
						break;
					case 12:
						buf[0] = (byte) (0 + (streamIDHdrLen - 2));
						break;
				}
				buf[1] = (byte) (0xFF & streamIDExt);
				if (streamIDHdrLen == 3)
					buf[2] = (byte) (0xFF & (streamIDExt >> 8));
				
				outputStream.write(buf, 0, streamIDHdrLen);							
				outputStream.write(buffer, 1, headerSize-1);
				hdrSize += headerSize + 1;
			}
			else
			{
				// Ids below 64 have the format bits ORed into byte 0: id 5 with an 8-byte header
				// becomes 0x45, while a 12-byte header leaves the bits at 0.
				switch(headerSize)
				{
					case 1:
						buffer[0] |= 192;
						break;
					case 4:
						buffer[0] |= 128;
						break;
					case 8:
						buffer[0] |= 64;
						break;
				}
				outputStream.write(buffer, 0, headerSize);
				hdrSize += headerSize;
			}			

			if (extendTimecode)
			{
				buffer[0] = (byte) (0xff & (timecode >> 24));
				buffer[1] = (byte) (0xff & (timecode >> 16));
				buffer[2] = (byte) (0xff & (timecode >> 8));
				buffer[3] = (byte) (0xff & (timecode));
	            outputStream.write(buffer, 0, 4);

	            hdrSize += 4;
			}
			
			// split the payload into chunks of maxSendSize
			boolean firstBlock = true;
			if (blockLen > 0)
			{
				int off = 0;
				int srcOffset = packetOffset;
				do
				{
					// Continuation pieces get only a basic header with format bits 192, plus the
					// extended timecode when it was needed.
					if (off > 0)
					{
						if (streamID >= 64)
						{
							int streamIDExt = streamID - 64;
							final int streamIDHdrLen = streamIDExt > 255 ? 3 : 2;

							buffer[0] = (byte) (192 + (streamIDHdrLen - 2));
							buffer[1] = (byte) (0xFF & streamIDExt);
							if (streamIDHdrLen == 3)
								buffer[2] = (byte) (0xFF & (streamIDExt >> 8));
	
							outputStream.write(buffer, 0, streamIDHdrLen);							
							hdrSize += streamIDHdrLen;
						}
						else
						{
							buffer[0] = (byte) (0xFF & streamID | 192);
							outputStream.write(buffer, 0, 1);
							++hdrSize;
						}
						
						if (extendTimecode)
						{
							buffer[0] = (byte) (0xff & (timecode >> 24));
							buffer[1] = (byte) (0xff & (timecode >> 16));
							buffer[2] = (byte) (0xff & (timecode >> 8));
							buffer[3] = (byte) (0xff & (timecode));
				            outputStream.write(buffer, 0, 4);

				            hdrSize += 4;
						}
					}
	
					int blockSize = maxSendSize;
					if (blockSize > (blockLen - off))
						blockSize = blockLen - off;
					
					try
					{
						// The first piece starts with the prefix: the first byte, 1, and for video
						// the composition offset in three big-endian bytes. Example: 66 ms gives
						// 00 00 42.
						if (extraSize > 0 && firstBlock)
						{
							buffer[0] = getFirstByte(cursor);
							buffer[1] = 1;
							if (extraSize >= 5 && cursor.getCurrentType() == 9)
							{
								int ctts = cursor.getCTTSMillis();
								buffer[2] = (byte) ((ctts >> 16) & 0xFF);
								buffer[3] = (byte) ((ctts >> 8) & 0xFF);
								buffer[4] = (byte) ((ctts) & 0xFF);
							}
							outputStream.write(buffer, 0, extraSize);
						}
						
						if (packetBuffer != null)
						{
							// In the first piece the payload part shrinks by the prefix size, so
							// prefix plus payload exactly fill the piece.
							int writeSize = firstBlock ? blockSize - extraSize : blockSize;
							outputStream.write(packetBuffer, srcOffset, writeSize);
							srcOffset += writeSize;
						}
						firstBlock = false;
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.getChars("", 57 * 17)+ex.toString());
						ex.printStackTrace();
					}
	
					hdrSize += blockSize;
					off += blockSize;
				}
				while (off != blockLen);
			}
		}
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.replace(-53 - 14, "")+ex.toString());
            ex.printStackTrace();
        }
	
		return hdrSize;
	}

	/**
	 * Same header and chunking rules as directOutput, but the payload comes from the caller's byte
	 * array, sized by hdr[1], with no prefix added. buf is the scratch header buffer.
	 */
	protected int directOutputBuf(final int[] hdr, final boolean sendAbsTC, final int stream, final OutputStream outputStream, final AMFObj destState, final byte buf[],
	   						   final int maxSendSize, byte buffer[])
	{
		int hdrSize = 0;
		
        try
        {
			long timecode = hdr[2] & 0x00FFFFFFFFL;
			int size = hdr[1];
			final int hdrType = hdr[0];
			
			int streamID = destState.getId(); 
			
			boolean sendAll = destState.isNew() | sendAbsTC;
			
			destState.setNew(false);
			
			int headerSize = 1;
			buf[0] = (byte) ( streamID & 0x00FF);
			
			if (sendAll || destState.getSrc() != stream)
			{
				buf[8] = (byte) (0xFF & stream);
				buf[9] = (byte) (0xFF & (stream >> 8));
				buf[10] = (byte) (0xFF & (stream >> 16));
				buf[11] = (byte) (0xFF & (stream >> 24));
				destState.setSrc(stream);
				headerSize += 4;
			}
			
			buf[4] = (byte) (0xFF & (size >> 16));
			buf[5] = (byte) (0xFF & (size >> 8));
			buf[6] = (byte) (0xFF & size);
			buf[7] = (byte) hdrType;
			destState.setSize(size);
			destState.setType(hdrType);
			headerSize += 4;

			boolean extendTimecode = false;
			
            // place the timecode in the header (3 bytes)
			if (timecode >= 0x00FFFFFF)
			{
	            buf[1] = (byte) (0xFF);
	            buf[2] = (byte) (0xFF);
	            buf[3] = (byte) (0xFF);
	            extendTimecode = true;
			}
			else
			{
	            buf[1] = (byte) (0xFF & (timecode >> 16));
	            buf[2] = (byte) (0xFF & (timecode >> 8));
	            buf[3] = (byte) (0xFF & (timecode));
	        }
			destState.setTimecode(timecode);
			headerSize += 3;
			
			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String str = Base64.getChars("", 1130 / 163) + headerSize;
				if (headerSize <= 4)
					WMSLoggerFactory.getLogger(null).error(str);
				else
					WMSLoggerFactory.getLogger(null).info(str);
			}			
			
			if (streamID >= 64)
			{
				int streamIDExt = streamID - 64;
				final int streamIDHdrLen = streamIDExt > 255 ? 3 : 2;

				byte newBuf[] = new byte[streamIDHdrLen];
				switch(headerSize)
				{
					case 1:
						newBuf[0] = (byte) (192 + (streamIDHdrLen - 2));
						break;
					case 4:
						newBuf[0] = (byte) (128 + (streamIDHdrLen - 2));
						break;
					case 8:
						newBuf[0] = (byte) (64 + (streamIDHdrLen - 2));
						break;
					case 12:
						newBuf[0] = (byte) (0 + (streamIDHdrLen - 2));
						break;
				}
				newBuf[1] = (byte) (0xFF & streamIDExt);
				if (streamIDHdrLen == 3)
					newBuf[2] = (byte) (0xFF & (streamIDExt >> 8));
				
				outputStream.write(newBuf, 0, streamIDHdrLen);							
				outputStream.write(buf, 1, headerSize-1);
				hdrSize += headerSize + 1;
			}
			else
			{
				switch(headerSize)
				{
					case 1:
						buf[0] |= 192;
						break;
					case 4:
						buf[0] |= 128;
						break;
					case 8:
						buf[0] |= 64;
						break;
				}
				outputStream.write(buf, 0, headerSize);
				hdrSize += headerSize;
			}			

			if (extendTimecode)
			{
				buf[0] = (byte) (0xff & (timecode >> 24));
				buf[1] = (byte) (0xff & (timecode >> 16));
				buf[2] = (byte) (0xff & (timecode >> 8));
				buf[3] = (byte) (0xff & (timecode));
	            outputStream.write(buf, 0, 4);

	            hdrSize += 4;
			}
			
			// split the payload into chunks of maxSendSize
			if (size > 0)
			{
				int off = 0;
				do
				{
					if (off > 0)
					{
						if (streamID >= 64)
						{
							int streamIDExt = streamID - 64;
							final int streamIDHdrLen = streamIDExt > 255 ? 3 : 2;

							buf[0] = (byte) (192 + (streamIDHdrLen - 2));
							buf[1] = (byte) (0xFF & streamIDExt);
							if (streamIDHdrLen == 3)
								buf[2] = (byte) (0xFF & (streamIDExt >> 8));
	
							outputStream.write(buf, 0, streamIDHdrLen);							
							hdrSize += streamIDHdrLen;
						}
						else
						{
							buf[0] = (byte) (0xFF & streamID | 192);
							outputStream.write(buf, 0, 1);
							++hdrSize;
						}
						
						if (extendTimecode)
						{
							buf[0] = (byte) (0xff & (timecode >> 24));
							buf[1] = (byte) (0xff & (timecode >> 16));
							buf[2] = (byte) (0xff & (timecode >> 8));
							buf[3] = (byte) (0xff & (timecode));
				            outputStream.write(buf, 0, 4);

				            hdrSize += 4;
						}
					}
					
					int blockSize = maxSendSize;
					if (blockSize > (size - off))
						blockSize = size - off;

					try
					{
						outputStream.write(buffer, off, blockSize);
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.replace(73 + 67, "")+ex.toString());					
					}
	
					hdrSize += blockSize;
					off += blockSize;
				}
				while (off != size);
			}
		}
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.getChars("", 3 * 45)+ex.toString());
            ex.printStackTrace();
        }
	
		return hdrSize;
	}

	/**
	 * Walks a file-order cursor over the selected tracks, logging each sample whose size is zero
	 * or less, or at least the given value, then logs the count. Requires an open container.
	 */
	public void debugPackets(int seekBackMS)
	{			
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		
		QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
		
		H264Cursor c = new H264Cursor(videoTrack, audioTrack, dataTrack, H264Cursor.CURSORTYPE_FILEORDER);
		
		int cnt = 0;
		while(true)
		{
			int size = (int) c.getSize();
			c.getTimeMillis();
			
			if (size <= 0 || size >= seekBackMS)
			{
				logger.info(Base64.getChars("", 404 / 62) + size + "" + (seekBackMS));
			}
			
			c.moveNextSample();
			if (c.isAtEnd())
				break;
			cnt++;
		}
		
		logger.info(Base64.getChars("", -39 - 47) + cnt);
		
	}
	
	/**
	 * Plans one batch: from the given request's end position, or the playback cursor when none is
	 * given, it adds samples until the total size exceeds readAheadSize or the track ends. It then
	 * schedules the batch on the stream's IO scheduler. Returns null when the planning cursor is
	 * already at the end.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest readAhead)
	{
		H264ReadAheadRequest aReadAhead = null;
		
		QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
		
		if (cursorReadAhead == null)
			cursorReadAhead = new H264Cursor(videoTrack, audioTrack, dataTrack);
		
		if (readAhead != null)
			cursorReadAhead.setCurrentPosition(readAhead.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());
		if (!cursorReadAhead.isAtEnd())
		{
			if (readAheadCache.size() > 0)
			{
				// A cached request is reused after clear; a fresh request gets the data track and
				// converter.
				aReadAhead = readAheadCache.remove(0);
				aReadAhead.clear();
			}
			else
			{
				aReadAhead = new H264ReadAheadRequest();
				aReadAhead.setDataTrack(dataTrack);
				aReadAhead.setDataDataToAMFHandler(dataDataToAMFHandler);
			}
			aReadAhead.setFileStream(videoFileStream);
			aReadAhead.setReadAheadTrigger(readAheadTrigger);
			
			long currSize = 0;
			
			while (true)
			{
				long size = cursorReadAhead.getSize();
				
				int type = cursorReadAhead.getCurrentType();
				
				final long thisBlockSample = cursorReadAhead.getSample();
				long sampleDesc = cursorReadAhead.getSampleDesc();

				// Example with 20000-byte samples and a 65536 budget: after four samples the total
				// is 80000, so the batch holds four packets.
				aReadAhead.addPacket(type, thisBlockSample, cursorReadAhead.getFileLoc(), size, sampleDesc);
				
				currSize += size;
				
				cursorReadAhead.moveNextSample();				
				
				if (currSize > readAheadSize || cursorReadAhead.isAtEnd())
					break;
	        }
			
			if (aReadAhead != null)
			{
				// send readahead request
				aReadAhead.setCursorPosition(cursorReadAhead.getCurrentPosition());
				// Without a stream the request is built but not scheduled.
				if (stream != null)
				{
					stream.getStreams()
					.getVHost()
					.getIOScheduler()
					.executeRaw(aReadAhead);
				}
			}
		}
		
		return aReadAhead;
	}
	
	/**
	 * Finds the read-ahead packet for a sample in three steps: the current batch, then the
	 * prefetched next batch, then a newly planned batch, each waited on until complete. Batches
	 * that lack the sample are dropped or pooled. Once a packet past its batch's trigger is used,
	 * the following batch is started in the background.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(final int hdrType, final long sampleNum)
	{
		H264ReadAheadPacket readAheadPacket = null;
		
		synchronized(readAheadLock)
		{
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
				readAheadPacket = currReadAhead.getReadAheadPacket(hdrType, sampleNum);
				if (readAheadPacket == null)
				{
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}
			}
			
			if (readAheadPacket == null)
			{
				currReadAhead = nextReadAhead;
				nextReadAhead = null;
				
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					readAheadPacket = currReadAhead.getReadAheadPacket(hdrType, sampleNum);
					if (readAheadPacket == null)
					{
						if (cacheReadAhead)
							readAheadCache.add(currReadAhead);
						currReadAhead = null;
					}
				}
			}
			
			if (readAheadPacket == null)
			{
				currReadAhead = tiggerNextReadAhead(null);
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					readAheadPacket = currReadAhead.getReadAheadPacket(hdrType, sampleNum);
					if (readAheadPacket == null)
					{
						if (cacheReadAhead)
							readAheadCache.add(currReadAhead);
						currReadAhead = null;
					}
				}
			}
			
			// Prefetching starts at most once per batch, since nextReadAhead must be empty.
			if (readAheadPacket != null && nextReadAhead == null && readAheadPacket.isAfterTrigger)
				nextReadAhead = tiggerNextReadAhead(currReadAhead);
		}
				
		return readAheadPacket;
	}
	
	/**
	 * Packet-list writer. It walks the cursor like writePackets, but appends AMFPacket objects
	 * carrying absolute timecodes instead of writing chunk headers. Config packets are created
	 * when the sample description changes, and the same stop rules apply.
	 */
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor currPos, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long writeStats[], FastPlaySettings fastPlay)
	{
		int size = 0;
		
		boolean seekForFramSent = false;
		int packetsSent = 0;
		
		long targetTimecode = writeControl.getMaxTC();
		videoFileStream.setDirecton(1);
		
		while (true)
		{
			synchronized(lock)
			{
				if (currPos.isBreakLoop())
					break;
				if (cursor == null)
					break;
				if (cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}
				
				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				
				final long sampleNum = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sampleNum, chunkHeaderValues[0]);
				
				long timecode = (long) chunkHeaderValues[2] & 0x00FFFFFFFFL; 
				
				if (targetTimecode > 0)
				{
					if (timecode >= targetTimecode)
						break;
				}	
	
				switch (chunkHeaderValues[0])
				{
					case 8: // audio
						if (stream.isReceiveAudio() && !writeControl.isSkipAudio() && !writeControl.isAudioFilter())
						{
							currPos.setLastAudioTC(timecode);
							currPos.incAudioPacketCount();
							
							// Audio config packets are made only while audioCodec is 10. The
							// description is recorded only when such a packet was created.
							if (audioCodec == 10)
							{
								if (sampleDesc != currPos.getAudioSampleDesc())
								{
									byte codecInfo[] = getAudioCodecConfig(sampleDesc);
									if (!currPos.compareAndSetAudioCodecConfig(codecInfo))
									{
										AMFPacket codecPacket = createAudioConfigPacket(chunkHeaderValues[2], codecInfo);
										if (codecPacket != null)
										{
											codecPacket.setAbsTimecode(timecode);
											packetList.add(codecPacket);
											packetsSent ++;
											size += codecPacket.getSize();
											writeStats[0] += codecPacket.getSize();
											writeStats[1] ++;
											currPos.setAudioSampleDesc(sampleDesc);
										}
									}
								}
							}

							AMFPacket packet = getFramePacket(chunkHeaderValues, sampleNum);
							if (packet != null)
							{
								packet.setAbsTimecode(timecode);
								packetList.add(packet);
								packetsSent ++;
								size += packet.getSize();
								writeResults.incAudioPackets();
								seekForFramSent = false;
								writeStats[0] += packet.getSize();
								writeStats[1] ++;
							}
						}
						break;
					case 9: // video
						if ((stream.isReceiveVideo()))
						{
		        			if (currPos.isWaitForKeyFrame())
		        			{
		        				if (FLVUtils.getFrameType(chunkHeaderValues[3]) == FLVUtils.FLV_KFRAME)
		        					currPos.setWaitForKeyFrame(false);
		        				else
		        				{
		        					break;
		        				}
		        			}	
							
		        			// Frames rejected by the write control are counted in slots 6 and 7
		        			// and not added.
		        			boolean useVideo = writeControl.testVideoFrame(chunkHeaderValues[3]);
							if (useVideo)
							{
								if (sampleDesc != currPos.getVideoSampleDesc())
								{
									byte codecInfo[] = getVideoCodecConfig(sampleDesc);
									if (!currPos.compareAndSetVideoCodecConfig(codecInfo))
									{
										AMFPacket codecPacket = createVideoConfigPacket(chunkHeaderValues[2], codecInfo);
										if (codecPacket != null)
										{
											codecPacket.setAbsTimecode(timecode);
											packetList.add(codecPacket);
											packetsSent ++;
											size += codecPacket.getSize();
											writeResults.incVideoPackets();
											
											writeStats[2] += codecPacket.getSize();
											writeStats[3] ++;

											currPos.setVideoSampleDesc(sampleDesc);
										}
									}
								}

								currPos.setLastVideoTC(timecode);
								currPos.incVideoPacketCount();
								AMFPacket packet = getFramePacket(chunkHeaderValues, sampleNum);
								if (packet != null)
								{
									packet.setAbsTimecode(timecode);
									packetList.add(packet);
									packetsSent ++;
									size += packet.getSize();
									writeResults.incVideoPackets();
									writeStats[2] += packet.getSize();
									writeStats[3] ++;
									seekForFramSent = true;
								}
							}
							else
							{
	                        	writeStats[6] += chunkHeaderValues[1];
	                        	writeStats[7] ++;
							}
						}
						break;
					case 15:
					case 18: // data
						// The embedded metadata sample is skipped; the block below handles all
						// other data samples.
						if (onMetadataSample >= 0 && sampleNum == onMetadataSample)
							break;
						{
							currPos.incDataPacketCount();
							AMFPacket packet = getFramePacket(chunkHeaderValues, sampleNum);
							if (packet != null)
							{
								packet.setAbsTimecode(timecode);
								packetList.add(packet);
								packetsSent ++;
								size += packet.getSize();
								writeResults.incDataPackets();
								seekForFramSent = false;
	                        	writeStats[4] += packet.getSize();
	                        	writeStats[5] ++;
							}
						}
						break;
				}
				
				writeResults.setLastTC(timecode);
	
				cursor.moveNextSample();
				
				if (targetTimecode == 0)
				{
					if (seekForFramSent || packetsSent > 20)
						break;
				}
				else if (timecode >= targetTimecode)
					break;
			}
				
		}
		
		writeResults.setTotalSize(size);
		return size;		
	}

	
	/**
	 * Video config packet: a 5-byte prefix 0x17 0 0 0 0 followed by the avcC bytes. Returns null
	 * for null bytes.
	 */
	private final AMFPacket createVideoConfigPacket(int timecode, byte avccBytes[])
	{
		AMFPacket packet = null;
		if (avccBytes != null)
		{
			packet = new AMFPacket(9, 0, 5 + avccBytes.length);
			byte data[] = packet.getData();
			data[0] = 0x17;
			data[1] = 0x00;
			data[2] = 0;
			data[3] = 0;
			data[4] = 0;
			
			packet.addDataEx(avccBytes, 0, 5, avccBytes.length);
		}
		return packet;
	}
	
	/**
	 * Audio config packet: 0xAF and 0 followed by the config bytes. Returns null for null bytes.
	 */
	private final AMFPacket createAudioConfigPacket(int timecode, byte esdsBytes[])
	{
		AMFPacket packet = null;
		if (esdsBytes != null)
		{
			packet = new AMFPacket(8, 0, 2 + esdsBytes.length);
			byte data[] = packet.getData();
	    	data[0] = (byte)0xAF;
			data[1] = 0;
			packet.addDataEx(esdsBytes, 0, 2, esdsBytes.length);
		}
		return packet;
	}
	
	/**
	 * Builds one frame packet from the read-ahead payload with a prefix of 5 bytes for video,
	 * audioExtraSize for audio and 0 for data. Returns null when no payload is found or its size
	 * is 0.
	 */
	protected AMFPacket getFramePacket(final int[] hdr, final long sampleNum)
	{
		AMFPacket packet = null;
		
        try
        {
			int size = 0;
			
			final int hdrType = hdr[0];
	
			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(hdrType, sampleNum);
			if (readAheadPacket != null)
				size = (int)readAheadPacket.getSize();
			if (size > 0)
			{
				int cmdSize = 5;
				
				if (hdrType == 8)	// audio 
				{
					cmdSize = audioExtraSize;
				}
				else if (hdrType == 18 || hdrType == 15)	// data
					cmdSize = 0;
					
				packet = new AMFPacket(hdr[0], 0, size + cmdSize);
				
				byte[] data = packet.getData();
				// The first byte comes from the chunkHeaderValues field, which is the same array
				// the callers pass as hdr.
				data[0] = (byte) chunkHeaderValues[3];
				
				if (cmdSize > 1)
					data[1] = 1;
				
				// Video prefixes carry the cursor's composition offset in bytes 2 to 4,
				// big-endian.
				if (cmdSize == 5)
				{
					int ctts = cursor.getCTTSMillis();
					data[2] = (byte) ((ctts >> 16) & 0xFF ); 
					data[3] = (byte) ((ctts >> 8) & 0xFF );
					data[4] = (byte) ((ctts) & 0xFF );
				}
					
				byte buffer[] = null;
				int boffset = 0;
				if (readAheadPacket != null)
				{
					buffer = readAheadPacket.getBuffer();
					boffset = readAheadPacket.boffset;
				}
				
				// The sample bytes go in after the cmdSize-byte prefix.
				packet.addDataEx(buffer, boffset, cmdSize, size);
			}
    	}
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.replace(1007 / 154, "")+ex.toString());
            ex.printStackTrace();        	
        }		
		
		return packet;
	}
	
	public int getTrackIndexVideo()
	{
		return trackIndexVideo;
	}

	/**
	 * Read by open and the lookups; an already open cursor keeps its tracks until the next open.
	 */
	public void setTrackIndexVideo(int trackIndexVideo)
	{
		this.trackIndexVideo = trackIndexVideo;
	}

	public int getTrackIndexAudio()
	{
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio)
	{
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData()
	{
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData)
	{
		this.trackIndexData = trackIndexData;
	}
	
	/**
	 * Track counts are 0 when no container is open.
	 */
	public int getTrackCountVideo()
	{
		int count = 0;
		if (container != null)
			count = container.getMoovAtom().getVideoTrackCount();
		return count;
	}
	
	public int getTrackCountAudio()
	{
		int count = 0;
		if (container != null)
			count = container.getMoovAtom().getAudioTrackCount();
		return count;
	}
	
	public int getTrackCountData()
	{
		int count = 0;
		
		if (container != null)
			count = container.getMoovAtom().getDataTrackCount();
		return count;
	}
	
	public String getTrackLanguageAudio(int trackIndex)
	{
		String language = "";
		
		if (container != null)
			language = container.getMoovAtom().getAudioTrackLanguage(trackIndex);
		
		return language;
	}
	
	public String getTrackLanguageData(int trackIndex)
	{
		String language = "";
		
		if (container != null)
			language = container.getMoovAtom().getDataTrackLanguage(trackIndex);
		
		return language;
	}
	
	/**
	 * Track id lookups return -1 when not open or when no track of that kind has the index.
	 */
	public long getTrackDataTrackId(int trackIndex)
	{
		long tid = -1;
		
		if (container != null)
		{
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
			if (track != null)
				tid = track.getTkhdAtom().getTrackId();
		}
		return tid;
	}
	
	public long getTrackAudioTrackId(int trackIndex)
	{
		long tid = -1;
		
		if (container != null)
		{
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
			if (track != null)
				tid = track.getTkhdAtom().getTrackId();
		}
		return tid;
	}
	
	public QTAtomtrak getTrackDataAtom(int trackIndex)
	{
		QTAtomtrak track = null;
		
		if (container != null)
			track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
		return track;
	}
	
	public QTAtomtrak getTrackAudioAtom(int trackIndex)
	{
		QTAtomtrak track = null;
		
		if (container != null)
			track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
		return track;
	}
	
	public QTAtomtrak getTrackVideoAtom(int trackIndex)
	{
		QTAtomtrak track = null;
		
		if (container != null)
			track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
		return track;
	}
	
	public long getTrackVideoTrackId(int trackIndex)
	{
		long tid = -1;
		
		if (container != null)
		{
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (track != null)
				tid = track.getTkhdAtom().getTrackId();
		}
		return tid;
	}
	
	/**
	 * Width and height come from the track header and are -1 when not open or the track is
	 * missing.
	 */
	public long getTrackVideoWidth(int trackIndex)
	{
		long width = -1;
		
		if (container != null)
		{
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (track != null)
				width = track.getTkhdAtom().getTrackWidth();
		}
		return width;
	}
	
	public long getTrackVideoHeight(int trackIndex)
	{
		long height = -1;
		
		if (container != null)
		{
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (track != null)
				height = track.getTkhdAtom().getTrackHeight();
		}
		return height;
	}

	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}
	
	public void setTrackDataCharSet(String trackDataCharSet)
	{
		this.trackDataCharSet = trackDataCharSet;
	}
	
	/**
	 * Converts a sample from a text data track into a serialized AMF list of a fixed name and an
	 * object holding track index, language and text. Returns null for tracks of any other type.
	 * The first two bytes are a length; when it is between 1 and the remaining size, all bytes
	 * after it are decoded with trackDataCharSet. A decoding failure leaves the text empty.
	 */
	public byte[] dataDataToAMF(final QTAtomtrak trackAtom, final byte data[], final int offset, final int dataSize)
	{
		byte retData[] = null;
		
		AMFDataList notify = null;
		QTAtomstbl stbl = trackAtom == null ? null : trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
	
		if (stbl != null && stbl.getDataTrackType() == QTAtomstbl.DATATRACKTYPE_TEXT)
		{
			notify = new AMFDataList();
			AMFDataObj dataObj = new AMFDataObj();
			notify.add(new AMFDataItem(FileChunk.replace(1300 / 230, "")));
			notify.add(dataObj);
			
			String lang = trackAtom.getLanguageStr();
			
			dataObj.put(Base64.getChars("", 912 / 209), new AMFDataItem(""));
			dataObj.put(FileChunk.replace(60 + 97, ""), new AMFDataItem(trackAtom.getTrackIndex()));
			dataObj.put(Base64.getChars("", 51 * 33), new AMFDataItem(lang));
			
			if (dataSize >= 2)
			{
				int pos = 0;
				int len = BufferUtils.byteArrayToInt(data, offset, 2);
				pos += 2;
				if (len > 0 &&  len <= dataSize - pos)
				{
					String value = "";
					try { value = new String(data, offset + pos, dataSize-pos,trackDataCharSet); } catch (Exception ex) {}
					dataObj.put(Base64.getChars("", 51 * 33), new AMFDataItem(value));
				}
			}
		}

		if (notify != null)
		{
			retData = notify.serialize(0);
		}
	
		return retData;
	}

	public int getCursorType()
	{
		return cursorType;
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}

	public void addPlayReadyDecryptorKey(PlayReadyKeyInfo keyInfo)
	{
		// A key without an id is stored under a fixed default string, so such keys replace each
		// other.
		String keyStr = FileChunk.replace(54 - -40, "");

		byte[] key = keyInfo.getKeyId();
		if (key != null)
			keyStr = BufferUtils.encodeHexString(key);
		
		playReadyDecryptorKeys.put(keyStr, keyInfo);
	}
	
	/**
	 * Reads PlayReady sample info through metaFileStream, which open closes and clears when no
	 * index references remain. Requires an open container.
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int trackIndexAudio)
	{
		PlayReadySampleInfo sampleInfo = null;
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
			if (audioTrack != null)
			{
				sampleInfo = audioTrack.getPlayReadySampleInfo(metaFileStream, 0);
			}
		}
		return sampleInfo;
	}

	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int trackIndexVideo)
	{
		PlayReadySampleInfo sampleInfo = null;
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);
			if (videoTrack != null)
			{
				sampleInfo = videoTrack.getPlayReadySampleInfo(metaFileStream, 0);
			}
		}
		return sampleInfo;
	}

	/**
	 * Returns the moov atom's PlayReady info, or null when there is no moov atom. Requires an open
	 * container.
	 */
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		PlayReadyMediaInfo mediaInfo = null;
		if (container.getMoovAtom() != null)
		{
			mediaInfo = container.getMoovAtom().getPlayReadyInfo();
		}
		return mediaInfo;
	}
}
