/*
 * Serves an MP3 file as a stream of RTMP audio messages. init builds a scheduled read-ahead reader
 * over a random-access reader, and open wraps it in an MP3Bitstream and calls readMetadata.
 * readMetadata reads the first frame header for rate, frame size and frame count, collects
 * ID3v2/ID3v1 tags and attached pictures, and builds AMF metadata lists and the one-byte audio
 * header used before every frame. seek maps a millisecond timecode to a byte offset and sample,
 * and the writePackets methods then read frames from the current position, either writing chunked
 * RTMP output to a stream or collecting AMFPacket objects. currentSample, the bitstream and the
 * header bytes are shared state; most work runs under lock.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3Bitstream;
import javazoom.jl.decoder.buffered.MP3HeaderData;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader
{

	/**
	 * Number of bytes seek reads at the estimated offset when looking for the next frame sync.
	 */
	public static final int SYNCBLOCKSIZE = 10240;

	/**
	 * Underlying random-access reader for the media file; open, close and exists are checked on
	 * this one.
	 */
	protected IRandomAccessReader fileStream = null;
	/**
	 * Read-ahead wrapper over fileStream that the bitstream reads from; its file pointer is the
	 * playback position saved by getStreamPosition.
	 */
	protected ScheduledRandomAccessReaderWrapper fileReader = null;

	/**
	 * Frame reader created in open and set to null in close; the write methods end playback when
	 * it is null.
	 */
	protected MP3Bitstream bitstream = null;
	/**
	 * Keeps open and readMetadata from logging more than one error per open; open clears it.
	 */
	protected boolean errorReported = false;

	protected IMediaStream stream = null;
	/**
	 * Monitor for bitstream access; init replaces it with the stream object when one is given, so
	 * reader and stream share one lock.
	 */
	protected Object lock = new Object();

	protected String mediaReaderType = Base64.getChars("", 79 - 59);
	protected String mediaReaderExt = Base64.getChars("", 571 / 148);

	/**
	 * Filled with the four header bytes of each frame before it is written after packetHeader.
	 */
	protected byte[] syncHeader;
	/**
	 * Single audio header byte written as the first body byte of every audio message; readMetadata
	 * sets it from channels and frequency.
	 */
	protected byte[] packetHeader;
	/**
	 * Scratch space for an RTMP chunk header, sized for the largest, 12-byte form, and reused for
	 * extended timestamps and continuation headers.
	 */
	protected byte[] workBuffer;

	protected MediaReaderItem mediaReaderItem = null;

	protected MediaReaderMP3NodeData nodeData = null;

	// metadata
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;

	protected long maxFrames = 0;
	protected long duration = -1;
	protected long length = 0;

	protected int channels = 0;
	protected int layers = 3; // mp3 default =3

	/**
	 * List of ByteBuffers, each a serialized AMF list of a name and an object, returned by
	 * getMetadata.
	 */
	protected List metaData = null;

	/**
	 * When set, both writePackets methods report end of stream at once and send no audio.
	 */
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;

	// mediaProps
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.getChars("", 19 - -43);

	// playback state
	protected long currentSample = 0;
	/**
	 * Makes the zero-frame-size error log only once for the life of this reader.
	 */
	protected boolean bitrateErrorSent = false;

	/**
	 * Read-ahead size in bytes for the scheduled wrapper; the trigger defaults to half of it, 8192
	 * for 16384.
	 */
	protected int readAheadSize = 16384;
	protected int readAheadTrigger = readAheadSize / 2;
	protected String randomAccessReaderClass = Base64.getChars("", 33 * 43);

	protected IApplicationInstance appInstance = null;

	/**
	 * When set and the file is not VBR, frame count and duration are recomputed from the measured
	 * average of the leading frames instead of the header estimate.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;

	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	protected MP3HeaderData h = null;

	/**
	 * Pictures from ID3v2 tags keyed by picture type, so a later picture of the same type replaces
	 * an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();

	/**
	 * Sets up the fixed-size buffers; packetHeader gets a starting value that readMetadata
	 * overwrites.
	 */
	public MediaReaderMP3()
	{
		super();
		this.syncHeader = new byte[4];
		this.packetHeader = new byte[1];
		this.workBuffer = new byte[12];
		this.packetHeader[0] = (byte) 0x2f;
	}

	/**
	 * Reads tuning values from the properties, using the current field values as defaults; must
	 * run before init, since init passes readAheadSize, readAheadTrigger and
	 * randomAccessReaderClass to the readers it creates.
	 */
	public void setProperties(WMSProperties props)
	{
		justID3Tags = props.getPropertyBoolean(FileChunk.replace(313 / 98, ""), false);

		readID3Tags = props.getPropertyBoolean(Base64.getChars("", 9 * 17), readID3Tags);
		readAttachedPictures = props.getPropertyBoolean(Base64.getChars("", 426 / 118), readAttachedPictures);

		readAheadSize = props.getPropertyInt(Base64.getChars("", 1358 / 245), readAheadSize);
		// Trigger is recomputed from the new size first, so a changed size alone still gives a
		// half-size trigger unless the trigger property is set too.
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = props.getPropertyInt(FileChunk.replace(46 - -32, ""), readAheadTrigger);

		randomAccessReaderClass = props.getPropertyStr(FileChunk.replace(695 / 116, ""), randomAccessReaderClass);

		calculateMoreAccurateFrameSize = props.getPropertyBoolean(FileChunk.replace(112 + 10, ""), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = props.getPropertyInt(FileChunk.replace(517 / 109, ""), calculateMoreAccurateFrameWindow);

		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.replace(13 * 57, "") + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.getChars("", 102 + 12) + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.getChars("", 68 + 102) + justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.getChars("", 125 + 80) + readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.getChars("", 55 * 13) + readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.getChars("", 464 / 84) + randomAccessReaderClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Stores context and creates fileStream and fileReader without opening them;
	 * setMediaReaderItem must have been called first, because the extension comes from
	 * mediaReaderItem.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// With no stream, the private lock object from the field initializer stays in use.
		this.lock = stream != null ? stream : lock;

		this.mediaReaderType = mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;

		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();

		// setup file reader
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, this.readAheadSize, this.readAheadTrigger);
		
		appInstance.notifyMediaReaderInit(this, stream);			
	}

	/**
	 * Opens the readers, builds the bitstream and reads metadata under the lock; any failure,
	 * including the exception readMetadata throws for a zero duration, is caught and logged once
	 * instead of reaching the caller.
	 */
	public void open(String streamName, String options)
	{
		synchronized (lock)
		{
			// Reopening closes first, which also resets the derived frame values before
			// readMetadata fills them again.
			if (this.fileStream.isOpen())
				close();

			try
			{
				fileStream.open();
				fileReader.open();

				bitstream = new MP3Bitstream(fileReader);

				errorReported = false;
				appInstance.notifyMediaReaderOpen(this, stream);
				// readMetadata runs between the open and extract-metadata notifications, so
				// listeners of the latter see duration and tags already set.
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars("", 16 - 2) + e.toString());
				errorReported = true;
			}

		}
	}

	/**
	 * Closes bitstream, wrapper and file reader in that order, each failure logged without
	 * stopping the rest, then resets the frame-derived values; duration goes back to -1 so
	 * getDuration recomputes it.
	 */
	public void close()
	{
		try
		{
			synchronized (lock)
			{
				if (bitstream != null)
					bitstream.close();

				bitstream = null;

				try
				{
					if (fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 48 - -22));
						fileReader.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars("", 43 * 45) + e.toString());
				}

				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 9 * 33));
						fileStream.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.replace(-14 - -39, "") + e.toString());
				}

				// channels, layers, metaData and attachedPictures are not reset here and keep
				// their values until the next readMetadata.
				frequency = 0;
				samplesPerFrame = 0;

				streamSize = 0;

				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
				length = 0;

				bitrate = 0;
			}

			// Notification is sent outside the lock, after all readers are closed.
			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.replace(597 / 165, "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	/**
	 * Reads the first frame header and derives rate, offsets, stream size, frame count, duration
	 * and channels, optionally refines the count, builds the metadata lists and the audio header
	 * byte, then rewinds. Throws when duration stays at or below zero, which makes open log an
	 * error.
	 */
	protected void readMetadata() throws Exception
	{
		try
		{
			length = fileStream.length();

			MP3HeaderData header = bitstream.readFrame();
			if (header != null)
			{
				frequency = header.frequency();
				bitrate = header.bitrate();
				samplesPerFrame = header.samples_per_frame();
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				// Stream size excludes leading and trailing non-audio bytes: a 4,200,000-byte file
				// with a 2,048-byte header area and 128-byte tail gives 4,197,824.
				streamSize = length - headerOffset - tailOffset;
				isVBR = header.vbr();

				maxFrames = header.max_number_of_frames((int) streamSize);
				// Duration in ms: 1152 samples per frame, 38,281 frames at 44,100 Hz gives 1000 *
				// 1152 * 38281 / 44100, about 999,993 ms.
				if (frequency > 0)
					duration = Math.round(1000.0 * samplesPerFrame * maxFrames / (double) frequency);
				else
					duration = 0;

				// A mode not matched here leaves channels at its previous value, 0 on a fresh
				// reader.
				switch (header.mode())
				{
					case Header.STEREO:
						channels = 2;
						break;
					case Header.JOINT_STEREO:
						channels = 2;
						break;
					case Header.DUAL_CHANNEL:
						channels = 2;
						break;
					case Header.SINGLE_CHANNEL:
						channels = 1;
						break;
				}

				layers = header.layer();

				// Tags are decoded before the duration list is built below, so the tag list comes
				// first in metaData.
				if (readID3Tags)
				{
					decodeID3V2Tags();
				}

				bitstream.closeFrame();
			}
		}
		catch (Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars("", 35 * 47) + e.toString());

			errorReported = true;
		}

		// Walks frames from the start, summing the distance the file pointer moves across each
		// frame, and stops after window + 1 distances (101 for the default 100) or at end of
		// stream.
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				// average the size of the leading frames
				bitstream.rewind();
				long prevFramePos = -1;
				int totalFrameSize = 0;
				int frameSizeCount = 0;
				while (true)
				{
					// The first pass only records a start position; a distance is added from the
					// second pass on.
					if (prevFramePos > 0)
					{
						totalFrameSize += (int) (fileReader.getFilePointer() - prevFramePos);
						frameSizeCount++;
						if (frameSizeCount > calculateMoreAccurateFrameWindow)
							break;
					}
					prevFramePos = fileReader.getFilePointer();
					if (bitstream.readFrame() == null)
						break;
					bitstream.closeFrame();
				}

				if (frameSizeCount > 0)
				{
					double avgFrameSize = (double) totalFrameSize / (double) frameSizeCount;
					if (avgFrameSize > 0)
					{
						// Example: 101 spans totalling 42,117 bytes give an average of 417, so a
						// 4,170,000-byte stream has 10,000 frames, and at 1152 samples and 44,100
						// Hz a duration of about 261,224 ms.
						maxFrames = (int) Math.round(streamSize / avgFrameSize);

						if (frequency > 0)
							duration = Math.round(1000.0 * samplesPerFrame * maxFrames / (double) frequency);
					}
				}
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.replace(54 + 60, "") + e.toString());

				errorReported = true;
			}
		}

		// Builds one AMF list holding a name and an object with duration in seconds, a fixed text
		// value, the sample rate and an average bitrate, and appends it to metaData.
		if (duration > 0)
		{
			if (metaData == null)
				metaData = new ArrayList();

			AMFDataObj amfMetaData = new AMFDataObj();
			double durationS = duration / 1000.0;
			amfMetaData.put(FileChunk.replace(-7 - -47, ""), new AMFDataItem(durationS));
			amfMetaData.put(FileChunk.replace(629 / 97, ""), new AMFDataItem(Base64.getChars("", 220 / 40)));

			if (frequency > 0)
				amfMetaData.put(FileChunk.replace(-45 - -46, ""), new AMFDataItem(frequency));

			if (streamSize > 0 && duration > 0)
			{
				// Bitrate in units of 1024 bits per second: 16,000,000 bytes over 1,000,000 ms
				// gives 16,000,000 * 8000 / 1,024,000,000 = 125.
				amfMetaData.put(FileChunk.replace(722 / 122, ""), new AMFDataItem((streamSize * 8 * 1000) / (duration * 1024)));
			}

			AMFDataList amfData = new AMFDataList();
			amfData.add(new AMFDataItem(FileChunk.replace(820 / 190, "")));
			amfData.add(amfMetaData);

			// Serialized once here; getMetadata hands out these byte buffers as they are.
			byte[] rawData = amfData.serialize();
			metaData.add(ByteBuffer.wrap(rawData));
		}

		try
		{
			// Rewinds so playback begins at the first frame after the reads above moved the
			// bitstream.
			bitstream.rewind();

			// Base value plus channels - 1 sets the low bit for two channels; the rate bits below
			// follow the frequency bands named in the comments.
			packetHeader[0] = 0x22;
			packetHeader[0] += channels - 1;

			if (frequency >= 32000)
				packetHeader[0] |= 0x0c; // 44K
			else if (frequency >= 22050)
				packetHeader[0] |= 0x08; // 22K
			else if (frequency >= 11025)
				packetHeader[0] |= 0x04;

			// check if the player can decode the codec config
			if (isConfigDecodeCapable(stream))
			{
				// For a capable client the byte is replaced by a fixed value whose rate bits do
				// not depend on frequency; only the stereo bit still follows channels.
				packetHeader[0] = 0x2e;
				if (channels >= 2)
					packetHeader[0] |= 0x01;
			}
		}
		catch (Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.replace(27 * 61, "") + e.toString());
			errorReported = true;
		}

		// Runs after the header byte is set, so a zero-duration file still leaves the reader
		// rewound before open catches this exception.
		if (duration <= 0)
			throw new Exception(FileChunk.replace(556 / 101, "") + mediaName);
	}

	/**
	 * True only when the stream has a client and that client's version test returns zero or more;
	 * a null stream or client gives false.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				return client.testFlashVersion(new int[] {}) >= 0;
			}
		}
		
		return false;
	}

	/**
	 * Reads ID3v2 frames and ID3v1 fields through a separate reader and MP3File, maps tag names
	 * through the virtual host tag map, fills attachedPictures, and replaces metaData with one AMF
	 * list of the tags found; its own reader is closed at the end.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader frStream = null;
		try
		{
			// Opens a second reader only to get a path for MP3File, leaving the playback readers'
			// positions untouched.
			frStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, stream);
			frStream.open();

			int tagCount = 0;
			AMFDataObj amfMetaData = new AMFDataObj();

			MP3File mp3File = new MP3File(new java.io.File(frStream.getPath()), false);
			if (mp3File != null)
			{
				// Without a stream an empty map is used, so every tag keeps its raw identifier as
				// its name.
				Map tagMap = stream != null ? stream.getStreams().getVHost().getMp3TagMap() : new HashMap();

				if (mp3File.hasID3v2Tag())
				{
					Iterator i = mp3File.getID3v2Tag().iterator();
					while (i.hasNext())
					{
						String brfDescription = Base64.getChars("", 120 + 110);
						String tagId = Base64.getChars("", 21 * 25);
						try
						{
							AbstractID3v2Frame id3v2Frame = (AbstractID3v2Frame) i.next();

							AbstractMP3FragmentBody tagBody = id3v2Frame.getBody();
							if (tagBody != null)
							{
								tagId = id3v2Frame.getIdentifier();
								String tagFrameId = tagId;
								// Lookups use at most the first four characters of the frame
								// identifier, while the unmapped fallback stores the full
								// identifier.
								if (tagFrameId.length() > 4)
									tagFrameId = tagFrameId.substring(0, 4);
								brfDescription = tagBody.getBriefDescription();

								// Frames without a brief description are skipped entirely,
								// including for picture extraction and tagCount.
								if (brfDescription != null)
								{
									if (readAttachedPictures)
									{
										if (tagFrameId.equals(Base64.getChars("", 5 * 23)))
										{
											// Defaults used when a field is missing: text encoding
											// 0 and picture type 16.
											int attachedPictureTextEncoding = 0;
											int attachedPictureType = 16;
											String attachedPictureMimeType = null;
											String attachedPictureDescription = null;
											byte[] attachedPictureBytes = null;
											// A failure reading any field is swallowed; the
											// picture is still stored if its bytes were read
											// before the failure.
											try
											{
												Long textEncoding = (Long) tagBody.getObject(Base64.getChars("", 22 + 112));
												if (textEncoding != null)
													attachedPictureTextEncoding = textEncoding.intValue();

												Long pictureType = (Long) tagBody.getObject(Base64.getChars("", 501 / 136));
												if (pictureType != null)
													attachedPictureType = pictureType.intValue();

												attachedPictureMimeType = (String) tagBody.getObject(FileChunk.replace(-32 - -41, ""));
												attachedPictureDescription = (String) tagBody.getObject(FileChunk.replace(7 - -14, ""));
												attachedPictureBytes = ((byte[]) tagBody.getObject(FileChunk.replace(483 / 110, "")));
											}
											catch (Exception e)
											{
											}

											if (attachedPictureBytes != null)
											{
												ID3V2FrameAttachedPicture frame = new ID3V2FrameAttachedPicture();

												frame.setTextEncoding(attachedPictureTextEncoding);
												frame.setPictureType(attachedPictureType);
												frame.setPictureData(attachedPictureBytes);

												if (attachedPictureMimeType != null)
													frame.setMimeType(attachedPictureMimeType);

												if (attachedPictureDescription != null)
													frame.setDescription(attachedPictureDescription);
												// Keyed by picture type, so two pictures of the same
												// type keep only the later one.
												attachedPictures.put(new Integer(attachedPictureType), frame);
											}
										}
									}

									// A mapped frame uses the name stored in its tag map entry
									// when present; otherwise the identifier is the AMF name.
									Map tagFrameMap = (Map) tagMap.get(tagFrameId);
									if (tagFrameMap != null)
									{
										String amfTagName = (String) tagFrameMap.get(FileChunk.replace(-5 - 16, ""));
										if (amfTagName != null)
											amfMetaData.put(amfTagName, new AMFDataItem(brfDescription));
										else
											amfMetaData.put(tagId, new AMFDataItem(brfDescription));
									}
									else
										amfMetaData.put(tagId, new AMFDataItem(brfDescription));

									// tagCount counts values added, and the debug loop below reads
									// that many keys back.
									tagCount++;
								}
							}
						}
						catch (UnsupportedOperationException ignore)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.replace(658 / 137, "") + tagId + FileChunk.replace(15 * 53, "") + brfDescription + FileChunk.replace(-43 - -2, "") + ignore.toString());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars("", 15 + 80) + tagId + Base64.getChars("", -60 - -16) + brfDescription + FileChunk.replace(62 + 8, "") + e.toString());
						}
					}
				}

				// Each ID3v1 field is handled in its own try block, so one failing field does not
				// stop the others; empty or null values are skipped and a tag map entry supplies
				// the name when present.
				if (mp3File.hasID3v1Tag())
				{
					AbstractID3v1 id3v1Tag = mp3File.getID3v1Tag();

					try
					{
						if (id3v1Tag.getSongTitle() != null && id3v1Tag.getSongTitle().length() > 0)
						{
							String tagName = Base64.getChars("", 77 + 120);
							String tagValue = id3v1Tag.getSongTitle();

							Map tagFrameMap = (Map) tagMap.get(tagName);
							if (tagFrameMap != null)
								amfMetaData.put((String) tagFrameMap.get(Base64.getChars("", 953 / 223)), new AMFDataItem(tagValue));
							else
								amfMetaData.put(tagName, new AMFDataItem(tagValue));

							tagCount++;
						}
					}
					catch (UnsupportedOperationException ignore)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.getChars("", 451 / 133) + ignore.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.replace(55 * 19, "") + e.toString());
					}

					try
					{
						if (id3v1Tag.getLeadArtist() != null && id3v1Tag.getLeadArtist().length() > 0)
						{
							String tagName = FileChunk.replace(-62 - 22, "");
							String tagValue = id3v1Tag.getLeadArtist();

							Map tagFrameMap = (Map) tagMap.get(tagName);

							if (tagFrameMap != null)
								amfMetaData.put((String) tagFrameMap.get(FileChunk.replace(727 / 162, "")), new AMFDataItem(tagValue));
							else
								amfMetaData.put(tagName, new AMFDataItem(tagValue));

							tagCount++;
						}
					}
					catch (UnsupportedOperationException ignore)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.replace(13 * 19, "") + ignore.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.replace(19 + 21, "") + e.toString());
					}

					try
					{
						if (id3v1Tag.getAlbumTitle() != null && id3v1Tag.getAlbumTitle().length() > 0)
						{
							String tagName = Base64.getChars("", 30 - -50);
							String tagValue = id3v1Tag.getAlbumTitle();

							Map tagFrameMap = (Map) tagMap.get(tagName);

							if (tagFrameMap != null)
								amfMetaData.put((String) tagFrameMap.get(FileChunk.replace(-43 - 60, "")), new AMFDataItem(tagValue));
							else
								amfMetaData.put(tagName, new AMFDataItem(tagValue));

							tagCount++;
						}
					}
					catch (UnsupportedOperationException ignore)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.replace(198 / 40, "") + ignore.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.replace(7 * 31, "") + e.toString());
					}

					try
					{
						if (id3v1Tag.getYearReleased() != null && id3v1Tag.getYearReleased().length() > 0)
						{
							String tagName = FileChunk.replace(125 - 27, "");
							String tagValue = id3v1Tag.getYearReleased();

							Map tagFrameMap = (Map) tagMap.get(tagName);

							if (tagFrameMap != null)
								amfMetaData.put((String) tagFrameMap.get(FileChunk.replace(56 + 73, "")), new AMFDataItem(tagValue));
							else
								amfMetaData.put(tagName, new AMFDataItem(tagValue));

							tagCount++;
						}
					}
					catch (UnsupportedOperationException ignore)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.getChars("", 33 + 51) + ignore.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars("", 101 - 42) + e.toString());
					}

					try
					{
						if (id3v1Tag.getSongComment() != null && id3v1Tag.getSongComment().length() > 0)
						{
							String tagName = Base64.getChars("", 57 - 33);
							String tagValue = id3v1Tag.getSongComment();

							Map tagFrameMap = (Map) tagMap.get(tagName);

							if (tagFrameMap != null)
								amfMetaData.put((String) tagFrameMap.get(Base64.getChars("", -61 - -29)), new AMFDataItem(tagValue));
							else
								amfMetaData.put(tagName, new AMFDataItem(tagValue));

							tagCount++;
						}
					}
					catch (UnsupportedOperationException ignore)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.getChars("", -44 - 22) + ignore.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.replace(76 + 77, "") + e.toString());
					}

					try
					{
						if (id3v1Tag.getSongGenre() != null && id3v1Tag.getSongGenre().length() > 0)
						{
							String tagName = Base64.getChars("", 58 - 31);
							String tagValue = id3v1Tag.getSongGenre();

							Map tagFrameMap = (Map) tagMap.get(tagName);

							if (tagFrameMap != null)
								amfMetaData.put((String) tagFrameMap.get(FileChunk.replace(819 / 156, "")), new AMFDataItem(tagValue));
							else
								amfMetaData.put(tagName, new AMFDataItem(tagValue));

							tagCount++;
						}
					}
					catch (UnsupportedOperationException ignore)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.replace(12 - 59, "") + ignore.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars("", -36 - 30) + e.toString());
					}

					try
					{
						if (id3v1Tag.getTrackNumberOnAlbum() != null && id3v1Tag.getTrackNumberOnAlbum().length() > 0)
						{
							String tagName = FileChunk.replace(7 - 21, "");
							String tagValue = id3v1Tag.getTrackNumberOnAlbum();

							Map tagFrameMap = (Map) tagMap.get(tagName);

							if (tagFrameMap != null)
								amfMetaData.put((String) tagFrameMap.get(Base64.getChars("", 102 - 93)), new AMFDataItem(tagValue));
							else
								amfMetaData.put(tagName, new AMFDataItem(tagValue));

							tagCount++;
						}
					}
					catch (UnsupportedOperationException ignore)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.replace(596 / 178, "") + ignore.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars("", -42 - 53) + e.toString());
					}
				}
			}

			// A null logger marks debug as off, so the per-tag logging loop is skipped.
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger = null;

			// Clearing here drops lists from an earlier open, since close does not clear metaData;
			// readMetadata appends its duration list after this returns.
			metaData = null;

			// No list is added when no tag values were found, leaving metaData null until
			// readMetadata adds its own.
			if (tagCount > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();

				if (logger != null)
				{
					for (int i = 0; i < tagCount; i++)
					{
						String tagName = amfMetaData.getKey(i);
						AMFDataItem tagValue = (AMFDataItem) amfMetaData.get(tagName);
						logger.debug(Base64.getChars("", 825 / 158) + tagName + "" + tagValue.toString());
					}
				}

				// Same layout as the duration list: a name item followed by the object of tag
				// values.
				AMFDataList amfData = new AMFDataList();
				amfData.add(new AMFDataItem(Base64.getChars("", 23 - 14)));
				amfData.add(amfMetaData);

				byte[] rawData = amfData.serialize();
				metaData.add(ByteBuffer.wrap(rawData));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars("", -40 - 46) + e.toString());
			e.printStackTrace();
		}

		// Closed after the whole decode, whether or not an exception was caught above.
		try
		{
			if (frStream != null)
				frStream.close();
		}
		catch (Exception ignore)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.replace(-3 + 31, "") + ignore.toString());
		}
	}

	/**
	 * Returns the live list, or null when neither tags nor a positive duration were found.
	 */
	public List getMetadata()
	{
		return metaData;
	}

	/**
	 * No-op before open or after close, when bitstream is null.
	 */
	public void rewind()
	{
		if (bitstream == null)
			return;

		synchronized (lock)
		{
			bitstream.rewind();
		}
	}

	/**
	 * Samples to milliseconds: 44,100 samples at 44,100 Hz give 1000; frequency must be nonzero.
	 */
	protected long sample2TC(long sample)
	{
		return sample * 1000 / frequency;
	}

	/**
	 * Samples to a 90,000-per-second clock: 44,100 samples at 44,100 Hz give 90,000.
	 */
	protected long sample290(long sample)
	{
		return sample * 90000 / frequency;
	}

	/**
	 * Milliseconds to samples: 1000 ms at 44,100 Hz gives 44,100.
	 */
	protected long tc2Sample(long tc)
	{
		return tc * frequency / 1000;
	}

	/**
	 * Calls touch on the stream's client when there is one; seek calls it around its blocking read
	 * and decode.
	 */
	public void touchClient()
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				client.touch();
		}
	}

	/**
	 * Maps a millisecond timecode to a file offset and sample by linear interpolation over the
	 * audio bytes, then moves forward to the next frame sync found in a block read at that offset.
	 * The result always carries audio type 8; a null result means the file does not exist.
	 */
	public PlaylistSeekResult seek(long timecode, int seekOptions)
	{
		// Negative timecodes are clamped to 0 here and timecodes past the end to duration below.
		if (timecode <= 0)
			timecode = 0;

		// nothing to seek in when the file is missing
		if (!fileStream.exists())
			return null;

		PlaylistSeekResult playlistSeekResults = null;

		if (duration > 0)
		{
			if (timecode > duration)
				timecode = duration;

			long filePos = -1;
			long sample = 0;

			IRandomAccessReader br = null;

			// Zero goes straight to the first frame without reading the file.
			if (timecode <= 0)
			{
				filePos = headerOffset;
				sample = 0;
			}
			else
			{
				// Linear estimate: header offset 1000, stream 4,000,000 bytes, duration 250,000 ms
				// and timecode 62,500 give 1000 + 1,000,000 = 1,001,000.
				filePos = headerOffset + (streamSize * timecode / duration);

				// An estimate at or past the audio end maps to the end position with the last
				// sample.
				if (filePos >= (headerOffset + streamSize))
				{
					filePos = headerOffset + streamSize;
					sample = maxFrames * samplesPerFrame;
				}
				else
				{
					try
					{
						br = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
						br.open();

						int readBufferSize = SYNCBLOCKSIZE;

						// When a full block would run past the file end, the offset backs off one
						// average frame so a sync can still be found, and the block is shortened
						// to reach exactly the end.
						if (filePos + readBufferSize > br.length())
						{
							// Average frame size from stream size over frame count, or 256 when
							// the count is zero; the back-off is skipped when it would reach
							// offset 0.
							long frameSize = maxFrames > 0 ? (streamSize / maxFrames) : 256;
							if (frameSize > 0 && frameSize < filePos)
								filePos = filePos - frameSize;
							readBufferSize = (int) (br.length() - filePos);
						}

						br.seek(filePos);
						byte[] buf = new byte[readBufferSize];

						touchClient();
						br.read(buf, 0, buf.length);
						touchClient();
						// Returns the offset of the first frame sync in the block, or a negative
						// value when none is found.
						int syncPos = MP3Utils.decodeFirstChunkMP3(buf, 0, buf.length, bitrate);
						touchClient();
						if (syncPos >= 0)
						{
							filePos = filePos + syncPos;
							// Sample scales like the offset: 10,000 frames of 1152 samples at a
							// quarter of the duration gives 2,880,000.
							sample = maxFrames * samplesPerFrame * timecode / duration;
						}
						else
						{
							// test if we are near the end of stream
							double timecodePcnt = timecode * 100.0 / duration;
							// Without a sync in the last five percent of the duration, the
							// position snaps to the end of the audio.
							if (timecodePcnt > 95.0)
							{
								filePos = headerOffset + streamSize;
								sample = maxFrames * samplesPerFrame;
							}
						}
					}
					catch (Exception ignore)
					{
					}
				}
			}

			// The temporary reader is closed whether or not the read or decode threw.
			try
			{
				if (br != null)
					br.close();
			}
			catch (Exception ignore)
			{
			}

			br = null;

			// filePos is always set by this point in the positive-duration branch, so a result is
			// built with sample2TC of the chosen sample as its timecode.
			if (filePos >= 0)
			{
				int diag = 0;
				playlistSeekResults = new PlaylistSeekResult(0);
				playlistSeekResults.setResults(new MP3StreamPosition(filePos, sample), sample2TC(sample), 8, diag);
				playlistSeekResults.setVideoStreamPos(null);
			}
		}

		// Fallback for files with no duration: the first frame at timecode 0.
		if (playlistSeekResults == null)
		{
			playlistSeekResults = new PlaylistSeekResult(0);
			playlistSeekResults.setResults(new MP3StreamPosition(headerOffset, 0), 0, 8, 0);
			playlistSeekResults.setVideoStreamPos(null);
		}

		return playlistSeekResults;
	}

	/**
	 * Captures currentSample and the read-ahead wrapper's file pointer so setStreamPosition can
	 * restore playback at this point.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition msp = new MP3StreamPosition();

		try
		{
			msp.setSample(currentSample);
			if (fileReader != null)
				msp.setFilePos(fileReader.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.replace(28 + 32, "") + e.toString());
		}

		return msp;
	}

	/**
	 * Moves the wrapper to the saved byte offset and restores the sample counter; the argument
	 * must be an MP3StreamPosition or the cast throws before the try.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
	{
		MP3StreamPosition msp = (MP3StreamPosition) streamPosition;
		try
		{
			if (fileReader != null)
				fileReader.seek(msp.getFilePos());
			currentSample = msp.getSample();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars("", 15 * 45) + e.toString());
		}
	}

	public void startPlayback()
	{
		
	}

	/**
	 * Returns the cached duration when readMetadata set one; otherwise computes it from a fresh
	 * reader into locals that shadow the fields, without storing it, and returns 0 when that
	 * fails.
	 */
	public long getDuration()
	{
		if (duration >= 0)
			return duration;

		long duration = 0;

		int frequency = 0;
		int samplesPerFrame = 0;
		long streamSize = 0;
		long maxFrames = 0;
		long headerOffset = 0;
		long tailOffset = 0;
		long thisDuration = 0;
		boolean isVBR = false;
		
		MP3Bitstream bitstream = null;
		
		IRandomAccessReader fR = null;
		
		// Any exception leaves duration at 0 and skips the rest of this block.
		try {
			fR = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, stream);
			fR.open();			
			bitstream = new MP3Bitstream(fR);
			
			MP3HeaderData header = bitstream.readFrame();
			if (header != null)
			{
				frequency = header.frequency();
				samplesPerFrame = header.samples_per_frame();
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				streamSize = fR.length() - headerOffset - tailOffset;
				isVBR = header.vbr();

				maxFrames = header.max_number_of_frames((int) streamSize);
				if (frequency > 0)
					thisDuration = Math.round(1000.0 * samplesPerFrame * maxFrames / (double) frequency);
				else
					thisDuration = 0;

				bitstream.closeFrame();
			}
			
			bitstream.close();
			fR.close();
			// Assigned only after both closes succeed, so a close failure also yields 0 unless the
			// refinement below sets it.
			duration = thisDuration;
		}
		catch (Exception ignore) {}
		
		// Same leading-frame averaging as readMetadata, applied to the local values; exceptions
		// are ignored and keep the header-based result.
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				// average the size of the leading frames
				bitstream.rewind();
				long prevFramePos = -1;
				int totalFrameSize = 0;
				int frameSizeCount = 0;
				while (true)
				{
					if (prevFramePos > 0)
					{
						totalFrameSize += (int) (fR.getFilePointer() - prevFramePos);
						frameSizeCount++;
						if (frameSizeCount > calculateMoreAccurateFrameWindow)
							break;
					}
					prevFramePos = fR.getFilePointer();
					if (bitstream.readFrame() == null)
						break;
					bitstream.closeFrame();
				}

				if (frameSizeCount > 0)
				{
					double avgFrameSize = (double) totalFrameSize / (double) frameSizeCount;
					if (avgFrameSize > 0)
					{
						maxFrames = (int) Math.round(streamSize / avgFrameSize);
						if (frequency > 0)
							thisDuration = Math.round(1000.0 * samplesPerFrame * maxFrames / (double) frequency);
						duration = thisDuration;
					}
				}
			}
			catch (Exception e) {}
		}
		
		// Final close attempt for the case where the try above stopped before its own close.
		try { if (fR != null) fR.close(); } catch (Exception ignore) {}
		fR = null;

		return duration;
	}

	
	/**
	 * Total file length in bytes, or 0 before init.
	 */
	public long getLength()
	{
		return fileStream != null ? fileStream.length() : 0;
	}

	public String getPath()
	{
		return fileStream.getPath();
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * Reads frames from the current position and writes each as an RTMP audio message with chunk
	 * headers, splitting frame bytes at the cursor's chunk size. Updates cursor, results,
	 * currentSample and stats, stops after one frame when maxTC is 0 or once lastAudioTC reaches
	 * maxTC, and returns bytes written.
	 */
	public int writePackets(IMediaStream msFile, OutputStream outS, AMFObj amfStream, AMFObj packetStream, AMFObj indexStream, PlaylistCursor playlistCursor, PlaylistWriteControl options,
			PlaylistReaderWriteResults playlistReadWriteResults, long[] stats, FastPlaySettings fastPlaySettings, boolean isTunneling)
	{
		int totalSize = 0;

		// Tag-only mode, a zero duration or a closed bitstream each end playback with zero bytes
		// written.
		if (justID3Tags)
		{
			playlistReadWriteResults.setHitEnd(true);
			return totalSize;
		}

		if (duration <= 0)
		{
			playlistReadWriteResults.setHitEnd(true);
			return totalSize;
		}

		synchronized (lock)
		{
			if (bitstream == null)
			{
				playlistReadWriteResults.setHitEnd(true);
				return totalSize;
			}
		}

		MP3HeaderData header = null;
		int packetCount = 0;

		long maxTC = options.getMaxTC();
		long lastAudioTC = playlistCursor.getLastAudioTC();
		// Timing starts from currentSample, which seek through setStreamPosition or an earlier
		// call leaves at the next frame.
		long sample = currentSample;
		try
		{
			while ((header = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					// The cursor can stop the loop between frames; the frame just read is then not
					// closed here.
					if (playlistCursor.isBreakLoop())
						break;

					// A non-positive frame size ends this call after logging once; the
					// end-of-stream flag is not set for it.
					if (bitstream.framesize > 0)
					{
						boolean sendAbsAudioTC = playlistCursor.isSendAbsAudioTC();
						int chunkId = amfStream.getId();
						int src = this.stream.getSrc();
						// Body is the frame bytes plus the one-byte audio header and the four-byte
						// sync header.
						int bodySize = bitstream.framesize + 5;
						int packetType = 8;

						// The first message on the chunk stream or an absolute-timecode request
						// forces the full 12-byte header.
						boolean fullHeader = amfStream.isNew() | sendAbsAudioTC;
						amfStream.setNew(false);

						long deltaTC = 0;

						// Absolute mode sends the frame's own time plus the start offset and
						// clears the request, so later frames return to deltas; a negative result
						// closes the frame and moves on to the next one.
						if (playlistCursor.isSendAbsAudioTC())
						{
							playlistCursor.setSendAbsAudioTC(false);
							deltaTC = sample2TC(sample) + playlistCursor.getStartTCOffset();
							if (deltaTC < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							// Delta against the last sent audio time: at 44,100 Hz and 1152
							// samples, successive values are 26 or 27 ms as rounding carries.
							deltaTC = sample2TC(sample) - lastAudioTC;
						}

						// lastAudioTC advances before sample, so each message is stamped with the
						// start time of its frame.
						lastAudioTC = lastAudioTC + deltaTC;
						sample += samplesPerFrame;

						playlistCursor.setLastAudioTC(lastAudioTC);
						playlistCursor.incAudioPacketCount();
						playlistCursor.setLastTC(lastAudioTC);
						currentSample = sample;

						playlistReadWriteResults.setLastTC(lastAudioTC);
						playlistReadWriteResults.incAudioPackets();

						packetCount++;

						// build the RTMP chunk header in workBuffer
						int headerSize = 1;
						// Tunneling writes a zero timestamp, while the cursor and results above
						// still get the advanced time.
						if (isTunneling)
							deltaTC = 0;

						// Low chunk IDs fit in the first header byte; the format bits are ORed in
						// once the header size is known.
						workBuffer[0] = (byte) (0xff & chunkId);

						// A changed message stream source also needs the full header; the source
						// is written little-endian in bytes 8 to 11.
						if (fullHeader || amfStream.getSrc() != src)
						{
							workBuffer[8] = (byte) (0xff & src);
							workBuffer[9] = (byte) (0xff & (src >> 8));
							workBuffer[10] = (byte) (0xff & (src >> 16));
							workBuffer[11] = (byte) (0xff & (src >> 24));
							amfStream.setSrc(src);
							headerSize += 4;
							fullHeader = true;
						}

						// size and type are always sent
						if (!fullHeader && amfStream.getSize() == bodySize)
						{
						}

						// Length is written big-endian in three bytes followed by the type, giving
						// at least the 8-byte header.
						workBuffer[4] = (byte) (0xff & (bodySize >> 16));
						workBuffer[5] = (byte) (0xff & (bodySize >> 8));
						workBuffer[6] = (byte) (0xff & bodySize);
						workBuffer[7] = (byte) packetType;
						amfStream.setSize(bodySize);
						amfStream.setType(packetType);
						headerSize += 4;

						boolean sendTimecode = true;
						boolean extendedTC = false;
						if (sendTimecode || amfStream.getTimecode() != deltaTC)
						{
							// Timestamps of 0xffffff or more put 0xffffff in the header and send
							// the full value as four extra bytes after it.
							if (deltaTC >= 0xffffffL)
							{
								workBuffer[1] = -1;
								workBuffer[2] = -1;
								workBuffer[3] = -1;
								extendedTC = true;
							}
							else
							{
								workBuffer[1] = (byte) (0xffL & (deltaTC >> 16));
								workBuffer[2] = (byte) (0xffL & (deltaTC >> 8));
								workBuffer[3] = (byte) (0xffL & deltaTC);
							}
							amfStream.setTimecode(deltaTC);
							headerSize += 3;
						}

						if (AMFObj.AMFDEBUGHEADERSIZE)
						{
							String msg = Base64.getChars("", 19 * 21) + headerSize;
							if (headerSize <= 4)
								WMSLoggerFactory.getLogger(null).error(msg);
							else
								WMSLoggerFactory.getLogger(null).info(msg);
						}

						// IDs of 64 and above use the two-byte basic header holding ID minus 64,
						// with the format bits in the first byte; the rest of workBuffer after
						// byte 0 follows, so one extra byte is counted.
						if (chunkId >= 64)
						{
							byte[] chunkHeader = new byte[2];
							switch (headerSize)
							{
								case 1:
									chunkHeader[0] = -64;
									break;
								case 4:
									chunkHeader[0] = -128;
									break;
								case 8:
									chunkHeader[0] = 64;
									break;
								case 12:
									chunkHeader[0] = 0;
									break;
							}
							chunkHeader[1] = (byte) ((chunkId - 64) & 0xff);
							outS.write(chunkHeader, 0, 2);
							outS.write(workBuffer, 1, headerSize - 1);
							totalSize += headerSize + 1;
						}
						else
						{
							// The size 12 case adds no bits because the full header's format bits
							// are zero.
							switch (headerSize)
							{
								case 1:
									workBuffer[0] |= 0xc0;
									break;
								case 4:
									workBuffer[0] |= 0x80;
									break;
								case 8:
									workBuffer[0] |= 0x40;
									break;
							}
							outS.write(workBuffer, 0, headerSize);
							totalSize += headerSize;
						}

						// extended timestamp
						if (extendedTC)
						{
							// The four extended bytes reuse the start of workBuffer, which the
							// header write above no longer needs.
							workBuffer[0] = (byte) (0xffL & (deltaTC >> 24));
							workBuffer[1] = (byte) (0xffL & (deltaTC >> 16));
							workBuffer[2] = (byte) (0xffL & (deltaTC >> 8));
							workBuffer[3] = (byte) (0xffL & deltaTC);
							outS.write(workBuffer, 0, 4);
							totalSize += 4;
						}

						// The one-byte audio header and the frame's four header bytes open the
						// body, before the frame bytes from bitstream.frame_bytes.
						header.getSyncHeader(syncHeader);
						outS.write(packetHeader, 0, 1);
						totalSize++;
						outS.write(syncHeader, 0, 4);
						totalSize += 4;

						// stats[1] counts messages and stats[0] receives the byte total at the end
						// of the call.
						stats[1] += 1;

						if (bodySize > 0)
						{
							int frameSize = bitstream.framesize;
							int offset = 0;
							// The five body bytes already sent fill the first chunk, so with chunk
							// size 128 a 417-byte frame goes out as 123, 128, 128 and 38 bytes,
							// with a one-byte continuation header before each of the last three.
							int chunkUsed = 5;
							do
							{
								// continuation chunk header
								if (chunkUsed == 0)
								{
									// Continuation chunks use the one-byte format, or the two-byte
									// form for high IDs, and repeat the extended timestamp when
									// one was sent.
									if (chunkId >= 64)
									{
										workBuffer[0] = -64;
										workBuffer[1] = (byte) ((chunkId - 64) & 0xff);
										outS.write(workBuffer, 0, 2);
										totalSize += 2;
									}
									else
									{
										workBuffer[0] = (byte) ((0xff & chunkId) | 0xc0);
										outS.write(workBuffer, 0, 1);
										totalSize++;
									}

									if (extendedTC)
									{
										workBuffer[0] = (byte) (0xffL & (deltaTC >> 24));
										workBuffer[1] = (byte) (0xffL & (deltaTC >> 16));
										workBuffer[2] = (byte) (0xffL & (deltaTC >> 8));
										workBuffer[3] = (byte) (0xffL & deltaTC);
										outS.write(workBuffer, 0, 4);
										totalSize += 4;
									}
								}

								// Each write is capped at the space left in the current chunk and
								// the frame bytes left; a failed write is logged and the offset
								// still advances, so the loop ends.
								int writeLen = playlistCursor.getWriteControl().getChunkSize() - chunkUsed;
								if (writeLen > frameSize - offset)
									writeLen = frameSize - offset;

								try
								{
									outS.write(bitstream.frame_bytes, offset, writeLen);
									totalSize += writeLen;
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.replace(53 * 45, "") + offset + "" + writeLen + FileChunk.replace(-49 - 11, "") + e.toString());
								}

								offset += writeLen;
								chunkUsed = 0;
							}
							while (offset != frameSize);
						}

						// Releases the frame so the next readFrame call can advance.
						bitstream.closeFrame();

						// check end of playback
						if (maxTC == 0)
						{
							// exit after 1 pass when no writeControl maxTC is set
							if (packetCount > 0)
								break;
						}
						else if (lastAudioTC >= maxTC)
							break;
					}
					else
					{
						// Logs once per reader, since bitrateErrorSent is never cleared.
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars("", 204 / 31) + bitstream.framesize + FileChunk.replace(3 + 76, ""));
							bitrateErrorSent = true;
						}
						break;
					}
				}
			}

			// Only running out of frames sets the end flag; the maxTC and break-loop exits leave
			// it unset.
			if (header == null)
			{
				playlistReadWriteResults.setHitEnd(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.replace(19 * 3, "") + e.toString());
			e.printStackTrace();
		}

		// Runs also after an exception, so results and stats reflect the bytes written before it.
		playlistReadWriteResults.setTotalSize(totalSize);
		stats[0] += totalSize;

		return totalSize;
	}

	/**
	 * Audio-only reader: no key frame is generated and zero bytes are reported.
	 */
	public int writeGeneratedKeyFrame(IMediaStream msFile, OutputStream outS, AMFObj amfStream, AMFObj audioPacketStream, AMFObj videoPacketStream, PlaylistCursor playlistCursor,
			PlaylistWriteControl options, PlaylistReaderWriteResults playlistReadWriteResults, long[] stats, FastPlaySettings fastPlaySettings, boolean doFlush)
	{
		return 0;
	}

	/**
	 * Nothing is rewritten; zero bytes reported.
	 */
	public int rewriteLastPacket(int packetLen, long currentTC, boolean isVideo, IMediaStream msFile, OutputStream outS, AMFObj amfStream, PlaylistCursor playlistCursor, long[] stats,
			FastPlaySettings fastPlaySettings)
	{
		return 0;
	}

	
	/**
	 * No packet is sent; zero bytes reported.
	 */
	public int sendZeroLengthPacket(int packetType, int packetPktType, boolean isVideo, IMediaStream msFile, OutputStream outS, AMFObj amfStream, PlaylistCursor playlistCursor,
			PlaylistWriteControl options, PlaylistReaderWriteResults playlistReadWriteResults, long[] stats, boolean doFlush)
	{
		return 0;
	}

	
	/**
	 * Same frame loop and timing rules as the stream-writing writePackets, but each frame becomes
	 * an AMFPacket appended to the list; totals count packet sizes rather than chunk header bytes.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor playlistCursor, PlaylistWriteControl options, PlaylistReaderWriteResults playlistReadWriteResults, long[] stats,
			FastPlaySettings fastPlaySettings)
	{
		int totalSize = 0;
		if (justID3Tags)
		{
			playlistReadWriteResults.setHitEnd(true);
			return totalSize;
		}

		if (duration <= 0)
		{
			playlistReadWriteResults.setHitEnd(true);
			return totalSize;
		}

		synchronized (lock)
		{
			if (bitstream == null)
			{
				playlistReadWriteResults.setHitEnd(true);
				return totalSize;
			}
		}

		MP3HeaderData header = null;
		int packetCount = 0;

		long maxTC = options.getMaxTC();
		long lastAudioTC = playlistCursor.getLastAudioTC();
		long sample = currentSample;
		try
		{
			while ((header = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if (playlistCursor.isBreakLoop())
						break;

					if (bitstream.framesize > 0)
					{
						long deltaTC = 0;
						long absAudioTC = 0;

						if (playlistCursor.isSendAbsAudioTC())
						{
							playlistCursor.setSendAbsAudioTC(false);
							absAudioTC = sample2TC(sample) + playlistCursor.getStartTCOffset();
							if (absAudioTC < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							absAudioTC = sample2TC(sample) - lastAudioTC;
						}

						deltaTC = absAudioTC;
						lastAudioTC = lastAudioTC + deltaTC;
						sample += samplesPerFrame;

						playlistCursor.setLastAudioTC(lastAudioTC);
						playlistCursor.incAudioPacketCount();
						playlistCursor.setLastTC(lastAudioTC);
						currentSample = sample;

						playlistReadWriteResults.setLastTC(lastAudioTC);
						playlistReadWriteResults.incAudioPackets();

						packetCount++;

						// The packet copies the header byte, sync bytes and frame bytes now,
						// before closeFrame releases the frame.
						AMFPacket amfPacket = createPacket(header);
						// Stamped with the absolute time after the delta is applied, not the delta
						// itself.
						amfPacket.setAbsTimecode(lastAudioTC);
						packets.add(amfPacket);
						
						totalSize += amfPacket.getSize();

						stats[1] += 1;

						bitstream.closeFrame();

						// check end of playback
						if (maxTC == 0)
						{
							// exit after 1 pass when no writeControl maxTC is set
							if (packetCount > 0)
								break;
						}
						else if (lastAudioTC >= maxTC)
							break;
					}
					else
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.replace(315 / 50, "") + bitstream.framesize + FileChunk.replace(111 + 111, ""));
							bitrateErrorSent = true;
						}
						break;
					}
				}
			}

			if (header == null)
			{
				playlistReadWriteResults.setHitEnd(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.replace(13 * 23, "") + e.toString());
			e.printStackTrace();
		}
		
		playlistReadWriteResults.setTotalSize(totalSize);
		stats[0] += totalSize;

		return totalSize;
	}
	

	/**
	 * Builds an audio packet of type 8 with frame size + 5 bytes: the audio header byte at offset
	 * 0, the four sync bytes at offset 1 and the frame bytes from offset 5; a copy failure is
	 * logged and the partly filled packet is still returned.
	 */
	protected AMFPacket createPacket(MP3HeaderData header)
	{
		AMFPacket amfPacket = new AMFPacket(8, 0, bitstream.framesize + 4 + 1);
		try
		{
			amfPacket.getData()[0] = packetHeader[0];
			header.getSyncHeader(syncHeader);
			amfPacket.addDataEx(syncHeader, 0, 1, 4);
			amfPacket.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.replace(51 * 57, "") + e.toString());
			e.printStackTrace();
		}
		
		return amfPacket;
	}
}
