/*
 * Drives one video output rendition of a live transcode: it configures a native encoder for a
 * destination, takes decoded frames or pass-through packets onto a queue, and, when scheduled,
 * encodes them and forwards the results. init must run before setupEncoder. setupEncoder walks a
 * chain of native setter calls that ends in initialization, and it then marks the session encode
 * record as set up on every path. Producers call addEncoderFrame or addPassThroughPacket; both
 * enqueue under the lock shared with the video session and call runIfNeeded, and run then drains
 * the queue in batches. For each encoded packet, run first sends a codec configuration while the
 * destination asks for one, then sends the frame with a small header, either to the session's
 * packet sorter or straight to the destination publisher.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Worker for one destination. frameQueue and the skip counters are read and written under
 * this.lock. init takes that lock from the video session, so producers, run and the session code
 * all share one monitor.
 */
public class TranscoderWorkerVideoEncoder extends
		TranscoderWorkerBase
{
	/**
	 * Destination name, used as the key for the session destination, the sort sender, the encode
	 * record and the packet sorter queue.
	 */
	private String destinationName = null;
	private TranscoderStreamDestinationVideo streamDestination = null;

	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;

	private TranscoderWorkerVideoScaler videoScaler = null;

	/**
	 * Index of this destination's frame size in the native encoder buffers. It stays -1 until
	 * setupEncoder finds a matching frame-size holder.
	 */
	private long frameSizeIndex = -1;
	/**
	 * Native encoder handle filled from videoEncoderAdd; it stays -1 when no encoder was added.
	 */
	private long encoderHandle = -1;
	/**
	 * Passed unchanged to videoEncoderSetDefaults; nothing in this class changes it.
	 */
	private long defaultsFlags = 0;
	private long profileId = 0;

	/**
	 * FIFO of work items, each holding either a decoded-frame reference or a pass-through packet.
	 * It is only touched under this.lock.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();

	/**
	 * passThrough and disabled are copied in init. When either is set, no frame size is registered
	 * and setupEncoder adds no encoder; a disabled destination still drains frames but writes
	 * none.
	 */
	private boolean passThrough = false;
	private boolean disabled = false;

	private int codecId = -1;
	private int skipFrameCount = 0;

	private TranscoderSessionVideoEncode sessionVideoEncode = null;

	/**
	 * Timecode of the last H.264 frame sent, -1 before the first one.
	 */
	private long previousTimecode = -1;

	/**
	 * When this is false, run forces key frames every keyFrameInterval written frames instead of
	 * leaving the choice to the encoder.
	 */
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameInterval = 60;

	/**
	 * Handed to every packet sorter holder so the sorter can deliver this destination's packets.
	 */
	private ITranscoderWorkerSorterSender sortSender = null;

	public TranscoderWorkerVideoEncoder()
	{
	}

	/**
	 * Copies the destination's settings into fields and, for an encoding destination, registers
	 * its frame size with the video session so setupEncoder can later resolve it to a buffer
	 * index.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo streamDestination)
	{
		// super.init runs first; the lookups below read transcodingSession.
		super.init(liveStreamTranscoder);

		this.destinationName = streamDestination.getDestination().getName();
		this.sessionVideo = this.transcodingSession.getSessionVideo();
		this.sessionDestination = this.transcodingSession.getSessionDestination(this.destinationName);
		this.sortSender = this.transcodingSession.getSortAdderWorker(this.destinationName);

		// Uses the video session's lock rather than a private one, so queue access here is
		// serialized with the session's own updates.
		this.lock = this.sessionVideo.getLock();

		this.passThrough = streamDestination.isPassThrough();
		this.disabled = streamDestination.isDisable();

		if (!this.passThrough && !this.disabled)
		{
			// Rounding passed to the frame-size calculation: 4 for codec 9 (h.263), 2 for every
			// other codec.
			int round = 2;
			if (streamDestination.getCodec() == 9) // h.263
				round = 4;

			this.frameSize = new TranscoderVideoFrameSize(streamDestination.getFrameSizeWidth(), streamDestination.getFrameSizeHeight(), streamDestination.getFrameSizeFitMode(), streamDestination.getCrop(), streamDestination.getSrcRect(), streamDestination.getFourcc(), round);
			// Registration happens here so that sessionVideo.getEncoderFrameSize can return a
			// holder for this same frameSize object in setupEncoder.
			this.sessionVideo.addEncoderFrameSize(this.frameSize);
		}

		this.streamDestination = streamDestination;
		this.videoScaler = this.transcodingSession.getVideoScalerWorker();

		this.profileId = TranscoderStreamUtils.videoProfileToId(streamDestination.getProfile());
		this.codecId = streamDestination.getCodec();
		this.skipFrameCount = streamDestination.getSkipFrameCount();

		// This encode record is used by setupEncoder, run and the codec-config senders for skip
		// settings, codec info and setup state.
		this.sessionVideoEncode = this.sessionVideo.getEncode(this.destinationName);

		this.keyFrameIntervalFollowSource = streamDestination.isKeyFrameIntervalFollowSource();
		this.keyFrameInterval = streamDestination.getKeyFrameIntervalInterval();
	}

	public boolean isPassThrough()
	{
		return this.passThrough;
	}

	/**
	 * Stores the decoder's size and rate under the lock; setupEncoder and sendVP8CodecConfig later
	 * read the frame rate from the session.
	 */
	public void setSourceVideoParams(int width, int height, double frameRate)
	{
		synchronized (this.lock)
		{
			this.sessionVideo.setDecoderWidth(width);
			this.sessionVideo.setDecoderHeight(height);
			this.sessionVideo.setDecoderFrameRate(frameRate);
		}
	}

	/**
	 * Each native step runs only when the previous one returned status 0. The first non-zero
	 * status logs a warning and skips the rest, leaving the encode record's sizes unset. Failures
	 * while applying or reading encoding parameters are logged, but the chain still goes on to
	 * initialization.
	 */
	public void setupEncoder()
	{
		// Declared outside the try so the catch can log the last native status.
		long status = 0;

		try
		{
			if (!this.streamDestination.isPassThrough() && !this.streamDestination.isDisable())
			{
				// find frame size details for this video dependencies
				TranscoderVideoFrameSizeHolder frameSizeHolder = this.sessionVideo.getEncoderFrameSize(this.frameSize);
				// No holder means the frame size was never registered. No encoder is added and
				// frameSizeIndex stays -1, so later native frame calls receive -1.
				if (frameSizeHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 65 - 28) + this.destinationName + FileChunk.replace(18 + 49, "") + this.frameSize.toString());
				}
				else
				{
					this.frameSizeIndex = frameSizeHolder.getFrameIndex();

					// Also stored on the destination, so code holding the destination can find the
					// buffer index.
					this.streamDestination.setFrameSizeIndex(this.frameSizeIndex);

					int[] crop = this.streamDestination.getCrop();
					int[] srcRect = this.streamDestination.getSrcRect();

					// Crop wins over srcRect when both are set. Only the first four elements are
					// copied, widened into the long[] the native call takes.
					if (crop != null)
					{
						long[] cropRect = new long[4];
						for (int i = 0; i < 4; i++)
							cropRect[i] = crop[i];

						nativeSession.videoEncoderBufferSetCrop(nativeObj, this.frameSizeIndex, cropRect);
					}
					else if (srcRect != null)
					{
						long[] sourceRect = new long[4];
						for (int i = 0; i < 4; i++)
							sourceRect[i] = srcRect[i];

						nativeSession.videoEncoderBufferSetSourceRect(nativeObj, this.frameSizeIndex, sourceRect);
					}

					// Out parameter; value holds the new encoder handle only when videoEncoderAdd
					// returns 0.
					TranscoderLongByReference refVideoEncHandle = new TranscoderLongByReference();

					// Add an encoder of appropriate type
					if ((status = this.nativeSession.videoEncoderAdd(this.nativeObj, this.streamDestination.getCodec(), this.streamDestination.getImplementation(), refVideoEncHandle)) != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(695 / 177, "") + this.destinationName + Base64.getChars("", 55 * 11) + FLVUtils.videoCodecToString(this.streamDestination.getCodec()));
					}
					else
					{
						this.encoderHandle = refVideoEncHandle.value;
						// Ties the native handle to the destination name in the session's log
						// context map.
						this.transcodingSession.addLogContextMap(Base64.getChars("", 134 / 44) + this.encoderHandle, this.destinationName);

						doNativeLogging();

						// set defaults
						status = this.nativeSession.videoEncoderSetDefaults(this.nativeObj, this.encoderHandle, this.profileId, this.defaultsFlags);

						doNativeLogging();

						if (status != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(-16 - 55, "") + this.destinationName + Base64.getChars("", 38 - 9) + FLVUtils.videoCodecToString(this.streamDestination.getCodec()) + Base64.getChars("", -33 - -26) + status);
						}
						else
						{
							// framerate
							status = this.nativeSession.videoEncoderSetFrameRate(this.nativeObj, this.encoderHandle, this.sessionVideo.getDecoderFrameRate());

							doNativeLogging();

							if (status != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(76 + 24, "") + this.destinationName + Base64.getChars("", 343 / 84) + FLVUtils.videoCodecToString(this.streamDestination.getCodec()) + Base64.getChars("", 9 * 5) + status);
							}
							else
							{
								// bitrate
								status = this.nativeSession.videoEncoderSetBitrate(this.nativeObj, this.encoderHandle, this.streamDestination.getBitrate());

								doNativeLogging();

								if (status != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(13 + 9, "") + this.destinationName + Base64.getChars("", 235 / 39) + FLVUtils.videoCodecToString(this.streamDestination.getCodec()) + FileChunk.replace(9 * 13, "") + status);
								}
								else
								{
									// size
									status = this.nativeSession.videoEncoderSetFrameSize(this.nativeObj, this.encoderHandle, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());

									doNativeLogging();

									if (status != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(476 / 113, "") + this.destinationName + FileChunk.replace(84 + 39, "") + FLVUtils.videoCodecToString(this.streamDestination.getCodec()) + FileChunk.replace(15 * 11, "") + status);
									}
									else
									{
										// key frame interval follow
										status = this.nativeSession.videoEncoderSetKeyFrameFollow(this.nativeObj, this.encoderHandle, streamDestination.isKeyFrameIntervalFollowSource() ? 1L : 0L);

										doNativeLogging();

										if (status != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(271 / 48, "") + this.destinationName + FileChunk.replace(429 / 90, "") + FLVUtils.videoCodecToString(this.streamDestination.getCodec()) + Base64.getChars("", 780 / 208) + status);
										}
										else
										{
											// GPU Id
											status = this.nativeSession.videoEncoderSetGPUID(this.nativeObj, this.encoderHandle, this.streamDestination.getGPUID());

											doNativeLogging();

											if (status != 0)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(42 + 85, "") + this.destinationName + Base64.getChars("", 97 - 68) + FLVUtils.videoCodecToString(this.streamDestination.getCodec()) + FileChunk.replace(919 / 213, "") + status);
											}
											else
											{
												// set encoder parameters on encoder
												Map<String, String> encodingParameters = this.streamDestination.getEncodingParameters();
												if (encodingParameters != null && encodingParameters.size() > 0)
												{
													// Resolves the name/value map against the encoder
													// implementation. A null or empty result sends
													// nothing to the native encoder.
													List<TranscoderNativeParameterValue> encodingParametersList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters, this.streamDestination.getImplementation());

													if (encodingParametersList != null && encodingParametersList.size() > 0)
													{
														TranscoderNativeParameterValue[] encodingParameterValues = encodingParametersList.toArray(new TranscoderNativeParameterValue[encodingParametersList.size()]);

														status = this.nativeSession.videoEncoderSetParameterValues(this.nativeObj, this.encoderHandle, encodingParameterValues);

														doNativeLogging();

														if (status != 0)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 100 + 70) + this.destinationName + Base64.getChars("", 5 * 57) + FLVUtils.videoCodecToString(this.streamDestination.getCodec()) + FileChunk.replace(68 + 115, "") + status);
															// carry on
														}
													}
												}

												// log encoding parameters
												if (this.streamDestination.isLogEncodingParameters())
												{
													// Fetches the implementation's full parameter list
													// so the current values can be read back. The
													// holders are passed as the value array and filled
													// in place.
													List<TranscoderNativeParameterHolder> parameterList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(this.streamDestination.getImplementation(), true);

													if (parameterList != null && parameterList.size() > 0)
													{
														TranscoderNativeParameterValue[] encodingParameterValues = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);

														status = this.nativeSession.videoEncoderGetParameterValues(this.nativeObj, this.encoderHandle, encodingParameterValues);

														doNativeLogging();

														if (status != 0)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 281 / 67) + this.destinationName + FileChunk.replace(-29 - 51, "") + FLVUtils.videoCodecToString(this.streamDestination.getCodec()) + Base64.getChars("", 37 * 11) + status);
															// carry on
														}
														else
														{
															WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
															String log;

															log = Base64.getChars("", 3 * 47) + this.destinationName + Base64.getChars("", 47 * 19);
															logger.info(log);

															for (int i = 0; i < encodingParameterValues.length; i++)
															{
																// Every element came from parameterList, so the cast
																// back to the holder type matches what was put in.
																TranscoderNativeParameterHolder holder = (TranscoderNativeParameterHolder)encodingParameterValues[i];

																log = Base64.getChars("", 822 / 131) + holder.dataTypeToString() + Base64.getChars("", 21 - -55) + holder.getDescription();
																logger.info(log);

																log = holder.getGroupName() + "" + holder.getVariableName() + Base64.getChars("", 25 * 51) + holder.valueToString();
																logger.info(log);
															}
														}
													}
												}

												// Initialize encoder
												if ((status = this.nativeSession.videoEncoderInitialize(this.nativeObj, this.encoderHandle)) != 0)
												{
													WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 66 - 29) + this.destinationName + FileChunk.replace(57 * 61, "") + FLVUtils.videoCodecToString(this.streamDestination.getCodec()) + Base64.getChars("", 47 + 7) + status);
												}
												else
												{
													// we are done so copy the final settings to the holder for this encoder
													synchronized (this.lock)
													{
														// Runs only after initialization succeeded. The
														// video session lock is taken first and then the
														// encode record's own lock, and both stay nested in
														// that order. The encoder rate is recorded as the
														// decoder rate because that is what
														// videoEncoderSetFrameRate was given.
														TranscoderSessionVideoEncode sessionEncode = this.sessionVideo.getEncode(this.destinationName);
														if (sessionEncode != null)
														{
															synchronized (sessionEncode.getLock())
															{
																sessionEncode.setEncoderWidth((int)frameSizeHolder.getActualWidth());
																sessionEncode.setEncoderHeight((int)frameSizeHolder.getActualHeight());
																sessionEncode.setEncoderFrameRate(this.sessionVideo.getDecoderFrameRate()); // decoder and encoder frame rate currently the same
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 19 + 40) + this.destinationName + Base64.getChars("", 97 - 79) + status);
		}

		// Reached on every path, including exceptions and pass-through or disabled destinations,
		// so waiting code learns that setup finished even when no encoder exists.
		this.sessionVideoEncode.setSetup(true);

		liveStreamTranscoder.notifySessionVideoEncodeSetup(this.sessionVideoEncode);
	}

	/**
	 * Builds one summary line with the bitrate and, when codec info is set, the codec, profile,
	 * level, sizes and rate. For codec 7, profile and level are rendered as H264Utils names; for
	 * any other codec they are raw numbers. The line is written only when getAndSetLogStop returns
	 * false.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoVideo codecInfoVideo = this.sessionVideoEncode.getCodecInfo();

		StringBuffer sb = new StringBuffer();

		sb.append(FileChunk.replace(38 + 55, "") + this.destinationName + Base64.getChars("", 59 - 13));
		sb.append(FileChunk.replace(50 - 31, "") + this.streamDestination.getBitrate() + Base64.getChars("", 780 / 213));

		if (codecInfoVideo != null)
		{
			sb.append(FileChunk.replace(1094 / 161, "") + FLVUtils.videoCodecToString(codecInfoVideo.getCodecId()) + FileChunk.replace(1155 / 231, ""));
			sb.append(Base64.getChars("", -38 - -45) + ((codecInfoVideo.getCodecId() == 7) ? H264Utils.profileIDCToString(codecInfoVideo.getVideoProfile()) : codecInfoVideo.getVideoProfile() + "") + FileChunk.replace(39 * 31, ""));
			sb.append(FileChunk.replace(25 * 5, "") + ((codecInfoVideo.getCodecId() == 7) ? H264Utils.levelIDCToString(codecInfoVideo.getVideoLevel()) : codecInfoVideo.getVideoLevel() + "") + FileChunk.replace(-7 + 60, ""));
			sb.append(FileChunk.replace(58 - 38, "") + codecInfoVideo.getVideoWidth() + "" + codecInfoVideo.getVideoHeight() + FileChunk.replace(53 - 48, ""));
			sb.append(Base64.getChars("", 699 / 164) + codecInfoVideo.getDisplayWidth() + "" + codecInfoVideo.getDisplayHeight() + FileChunk.replace(7 * 43, ""));
			sb.append(Base64.getChars("", 54 + 117) + codecInfoVideo.getFrameRate());
		}

		boolean logStop = this.streamDestination.getAndSetLogStop();
		if (!logStop)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + sb.toString() + "", null, Base64.getChars("", 117 + 69), "", 200, this.liveStreamTranscoder.getStreamName());
		}
	}

	/**
	 * Queues a packet to be forwarded untouched. runIfNeeded is called inside the lock so the
	 * worker is scheduled after the item is visible.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized (this.lock)
		{
			TranscoderEncodeFrameHolder frame = new TranscoderEncodeFrameHolder(packet);
			this.frameQueue.add(frame);

			runIfNeeded();
		}
	}

	/**
	 * Queues a decoded-frame reference for encoding. The frame is released to the scaler by run
	 * once it has been handled.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (this.lock)
		{
			TranscoderEncodeFrameHolder frame = new TranscoderEncodeFrameHolder(decodedFrame);
			this.frameQueue.add(frame);

			runIfNeeded();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.transcoder.model.TranscoderWorkerBase#isWorkWaiting()
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		// Returns true only when the worker is active and the queue is non-empty, and reads both
		// under the lock.
		synchronized (this.lock)
		{
			if (!active)
				return false;

			if (this.frameQueue.size() > 0)
				return true;
		}

		return false;
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String destinationName)
	{
		this.destinationName = destinationName;
	}

	/**
	 * Returns false for a null or empty buffer. Otherwise it returns true even if the sorter or
	 * publisher throws, because that inner failure is only logged.
	 */
	public boolean sendH264Frame(TranscoderPacket packet)
	{
		boolean ok = false;

		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				int compositionTime = 0;
				long frameTimecode = 0;

				if (previousTimecode >= 0)
				{
					frameTimecode = packet.timecode - previousTimecode;
				}

				previousTimecode = packet.timecode;

				// create frame header
				byte[] header = new byte[5];
				// Byte 0 packs the frame type into the high nibble and the codec id into the low
				// one; for example, frameType 1 with codec 7 gives 7 + 16 = 23. Byte 1 is 1 for
				// frame data, while config packets use 0. Bytes 2-4 hold a 24-bit big-endian
				// composition time, which is always 0 here.
				header[0] = (byte)(codecId + (packet.frameType << 4));
				header[1] = (byte)1;
				header[2] = (byte)((compositionTime >> 16) & 0xff);
				header[3] = (byte)((compositionTime >> 8) & 0xff);
				header[4] = (byte)(compositionTime & 0xff);

				try
				{
					// With a sorter, the header and payload are queued as two fragments under the
					// destination name with the packet timecode. Without one, they are written
					// straight to the publisher under the destination lock. With no publisher, the
					// packet is dropped without a log.
					TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{
						TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(this.sortSender, 9, packet.timecode);
						packetHolder.addFragment(header, 0, header.length);
						packetHolder.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorterSession.addVideoPacket(this.destinationName, packetHolder);
					}
					else
					{
						synchronized (this.sessionDestination.getLock())
						{
							Publisher publisher = this.sessionDestination.getPublisher();
							if (publisher != null)
							{
								// The publisher is told the total size first, so the two
								// incremental adds must together supply exactly header.length +
								// len bytes.
								publisher.startVideoData(header.length + (int)packet.len, packet.timecode);
								publisher.addVideoDataInc(header, 0, header.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 285 / 67) + this.destinationName + FileChunk.replace(23 * 63, "") + e.toString());
				}

				ok = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 15 + 43) + this.destinationName + Base64.getChars("", 15 * 9) + e.toString());
		}

		return ok;
	}

	/**
	 * Same delivery path as sendH264Frame, but the composition-time bytes are written as literal
	 * zeros and no timecode is tracked.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		boolean ok = false;

		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				// create frame header
				byte[] header = new byte[5];
				header[0] = (byte)(codecId + (packet.frameType << 4));
				header[1] = (byte)1;
				header[2] = (byte)0;
				header[3] = (byte)0;
				header[4] = (byte)0;

				try
				{
					TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{
						TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(this.sortSender, 9, packet.timecode);
						packetHolder.addFragment(header, 0, header.length);
						packetHolder.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorterSession.addVideoPacket(this.destinationName, packetHolder);
					}
					else
					{
						synchronized (this.sessionDestination.getLock())
						{
							Publisher publisher = this.sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData(header.length + (int)packet.len, packet.timecode);
								publisher.addVideoDataInc(header, 0, header.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.replace(1204 / 233, "") + this.destinationName + FileChunk.replace(84 + 75, "") + e.toString());
				}

				ok = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 511 / 130) + this.destinationName + FileChunk.replace(127 - 76, "") + e.toString());
		}

		return ok;
	}

	/**
	 * Only a one-byte header is built: the frame type in the high nibble and the codec id in the
	 * low one, with no packet-type or composition-time bytes.
	 */
	public boolean sendH263Frame(TranscoderPacket packet)
	{
		boolean ok = false;

		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				// create frame header
				byte[] header = new byte[1];
				header[0] = (byte)(codecId + (packet.frameType << 4));

				try
				{
					TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{
						TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(this.sortSender, 9, packet.timecode);
						packetHolder.addFragment(header, 0, header.length);
						packetHolder.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorterSession.addVideoPacket(this.destinationName, packetHolder);
					}
					else
					{
						synchronized (this.sessionDestination.getLock())
						{
							Publisher publisher = this.sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData(header.length + (int)packet.len, packet.timecode);
								publisher.addVideoDataInc(header, 0, header.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 734 / 186) + this.destinationName + Base64.getChars("", -4 - 33) + e.toString());
				}

				ok = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 262 / 43) + this.destinationName + Base64.getChars("", 109 + 102) + e.toString());
		}

		return ok;
	}

	/**
	 * Builds no header and forwards the packet's data unchanged with its absolute timecode. A
	 * single publisher addVideoData call replaces the start-then-increment sequence. Returns false
	 * only if an exception is thrown.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean ok = false;

		try
		{
			TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
			if (packetSorterSession != null)
			{
				TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(this.sortSender, 9, packet.getAbsTimecode());
				packetHolder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorterSession.addVideoPacket(this.destinationName, packetHolder);
			}
			else
			{
				synchronized (this.sessionDestination.getLock())
				{
					Publisher publisher = this.sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}

			ok = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.replace(6 + 19, "") + this.destinationName + Base64.getChars("", 86 - 62) + e.toString());
		}

		return ok;
	}

	/**
	 * Sends nothing and always returns true. In run, this means the first codec 9 packet clears
	 * the destination's send-config flag and is then sent as an ordinary frame.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket packet)
	{
		boolean ok = true;

		return ok;
	}

	/**
	 * Builds codec info from this destination's encoder frame size rather than from the encoded
	 * bytes, so display size equals coded size. It records the info on the encode record and the
	 * destination, notifies the transcoder, logs it, and then sends the WebM track bytes as the
	 * config packet.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		boolean ok = false;

		try
		{
			MediaCodecInfoVideo mediaCodecInfo = new MediaCodecInfoVideo();
			// The holder is looked up again here. If it is null, the dereference below throws, the
			// outer catch returns false, and the send-config flag stays set.
			TranscoderVideoFrameSizeHolder frameSizeHolder = this.sessionVideo.getEncoderFrameSize(this.frameSize);

			mediaCodecInfo.setCodecId(8);
			mediaCodecInfo.setVideoWidth((int)frameSizeHolder.getActualWidth());
			mediaCodecInfo.setVideoHeight((int)frameSizeHolder.getActualHeight());
			mediaCodecInfo.setDisplayWidth((int)frameSizeHolder.getActualWidth());
			mediaCodecInfo.setDisplayHeight((int)frameSizeHolder.getActualHeight());

			double frameRate = this.sessionVideo.getDecoderFrameRate();
			// A rate of zero or less is left unset in the codec info rather than stored.
			if (frameRate > 0)
				mediaCodecInfo.setFrameRate(frameRate);

			this.sessionVideoEncode.setCodecInfo(mediaCodecInfo);

			this.sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, mediaCodecInfo);

			this.liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(this.sessionVideoEncode, mediaCodecInfo);

			logCodecInfo();

			byte data[] = WebMUtils.videoCodecConfigToWebMTrack(mediaCodecInfo, 0, 5);
			// The first five bytes of the track data are overwritten with the header. Byte 0 is 8
			// | 16 = 24: codec 8 in the low nibble and frame type 1 in the high nibble. Bytes 1-4
			// are zero.
			data[0] = 8 | (1 << 4);
			data[1] = 0;
			data[2] = 0;
			data[3] = 0;
			data[4] = 0;

			try
			{
				TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
				if (packetSorterSession != null)
				{
					TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(this.sortSender, 9, packet.timecode);
					packetHolder.addFragment(data, 0, data.length);
					packetSorterSession.addVideoPacket(this.destinationName, packetHolder);
				}
				else
				{
					synchronized (this.sessionDestination.getLock())
					{
						Publisher publisher = this.sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData(data.length, packet.timecode);
							publisher.addVideoDataInc(data, 0, data.length);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", -8 - -19) + this.destinationName + FileChunk.replace(-16 - 18, "") + e.toString());
			}

			ok = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 51 * 59) + this.destinationName + FileChunk.replace(251 / 53, "") + e.toString());
		}

		return ok;
	}

	/**
	 * Derives the config from the encoded frame itself: it extracts the parameter sets, converts
	 * them to AVCC bytes, and then decodes those bytes back to get profile, level, sizes and rate.
	 * Any null step returns false, so a frame that carries no config leaves the flag set and the
	 * next packet tries again.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean ok = false;

		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				// extract config
				RTPPacketCodecConfigInfo avccConfig = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
				if (avccConfig != null)
				{
					byte[] data = H264Utils.codecConfigInfoToAVCC(avccConfig);
					if (data != null)
					{
						H264CodecConfigInfo config = H264Utils.decodeAVCC(data, 0);
						if (config != null)
						{
							MediaCodecInfoVideo mediaCodecInfo = new MediaCodecInfoVideo();

							mediaCodecInfo.setCodecId(7);
							mediaCodecInfo.setVideoLevel(config.levelIDC);
							mediaCodecInfo.setVideoProfile(config.profileIDC);
							mediaCodecInfo.setVideoWidth(config.width);
							mediaCodecInfo.setVideoHeight(config.height);
							mediaCodecInfo.setDisplayWidth(config.displayWidth);
							mediaCodecInfo.setDisplayHeight(config.displayHeight);
							mediaCodecInfo.setFrameRate(config.frameRate);
							mediaCodecInfo.setCodecConfig(data);

							this.sessionVideoEncode.setCodecInfo(mediaCodecInfo);

							this.sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, mediaCodecInfo);

							this.liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(this.sessionVideoEncode, mediaCodecInfo);

							logCodecInfo();

							int compositionTime = 0;

							// create frame header
							byte[] header = new byte[5];
							// Same layout as the frame header with frame type forced to 1, but
							// byte 1 is 0 to mark a config packet. For codec 7 the header is 23,
							// 0, 0, 0, 0, followed by the AVCC bytes.
							header[0] = (byte)(this.codecId + (1 << 4));
							header[1] = 0;
							header[2] = (byte)((compositionTime >> 16) & 0xff);
							header[3] = (byte)((compositionTime >> 8) & 0xff);
							header[4] = (byte)(compositionTime & 0xff);

							try
							{
								TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
								if (packetSorterSession != null)
								{
									TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(this.sortSender, 9, packet.timecode);
									packetHolder.addFragment(header, 0, header.length);
									packetHolder.addFragment(data, 0, data.length);
									packetSorterSession.addVideoPacket(this.destinationName, packetHolder);
								}
								else
								{
									synchronized (this.sessionDestination.getLock())
									{
										Publisher publisher = this.sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData(header.length + data.length, packet.timecode);
											publisher.addVideoDataInc(header, 0, header.length);
											publisher.addVideoDataInc(data, 0, data.length);
										}
									}
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 93 + 122) + this.destinationName + Base64.getChars("", 30 + 40) + e.toString());
							}

							ok = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 21 + 35) + this.destinationName + FileChunk.replace(659 / 124, "") + e.toString());
		}

		return ok;
	}

	/**
	 * Sets the publish codec on the publisher's stream under the destination lock; it does nothing
	 * without a publisher. run calls it before each config attempt.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized (this.sessionDestination.getLock())
		{
			Publisher publisher = this.sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishVideoCodecId(codecId);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		// Holds the last native status so warnings can report it.
		long status = 0;
		// Counts items taken in this run only. Once it exceeds maxCycleCount the run ends, so at
		// most maxCycleCount + 1 items are handled; for example, with a limit of 10 the 12th check
		// stops the run and the remaining items wait for the next scheduling.
		int workCount = 0;

		// keep working after an error; only an empty queue or inactivity ends the run
		while (true)
		{
			try
			{
				while (true)
				{
					boolean done = false;

					TranscoderEncodeFrameHolder encodeFrame = null;

					// check if we can continue working
					synchronized (this.lock)
					{
						done = !this.active || workCount > this.maxCycleCount;
						if (!done)
						{
							if (this.frameQueue.size() > 0)
							{
								encodeFrame = this.frameQueue.remove(0);
								workCount++;
							}
							else
								done = true;
						}

						// isRunning is cleared before runIfNeeded, so items left by the batch
						// limit, or added meanwhile, can schedule this worker again. This return
						// is the only way out of run.
						if (done)
						{
							// done working for now
							this.isRunning = false;

							// see if we need to re-attach this worker
							runIfNeeded();

							return;
						}
					}

					if (encodeFrame.encoderNextFrame != null)
					{
						boolean writeFrame = true;

						// keep track of if we should skip this encoder frame or not
						synchronized (this.lock)
						{
							// The effective skip count is the destination's fixed count plus the
							// session encode record's count.
							int skipCount = this.skipFrameCount + this.sessionVideoEncode.getSkipFrameCount();

							boolean keyFramesOnly = this.sessionVideoEncode.isKeyFramesOnly();
							int framesSkipped = this.sessionVideoEncode.getFramesSkipped();

							// In key-frames-only mode, only frameType 1 is written and the skip
							// counter is kept at 0.
							if (keyFramesOnly)
							{
								writeFrame = (encodeFrame.encoderNextFrame.frameType == 1);
								framesSkipped = 0;
							}
							else if (skipCount > 0)
							{
								// Example with skipCount 2 and non-key frames, starting from
								// framesSkipped 0: skip (1), skip (2), then write and reset to 0,
								// so one in three non-key frames is written. A key frame is always
								// written and resets the counter.
								if (encodeFrame.encoderNextFrame.frameType == 1 || framesSkipped >= skipCount)
								{
									framesSkipped = 0;
								}
								else
								{
									writeFrame = false;
									framesSkipped++;
								}
							}
							else
								framesSkipped = 0;

							// if this encoder is disabled always skip the frame
							if (this.disabled)
								writeFrame = false;

							// update the skipped frame count
							this.sessionVideoEncode.setFramesSkipped(framesSkipped);
						}

						// Now actually encode the frame
						if (writeFrame)
						{
							try
							{
								List<TranscoderPacket> packets = new ArrayList<TranscoderPacket>();
								long frameFlags = 0;

								// The count only advances for frames that are actually encoded,
								// because skipped frames never reach this call.
								long frameCount = incFrameCount();

								// A flag of 0 leaves key frames to the encoder. Otherwise 1 forces
								// a key frame and 2 requests a non-key frame. With interval 60,
								// frameCount 120 gives 1 and 121 gives 2; with interval 1, every
								// frame gets 1.
								if (!this.keyFrameIntervalFollowSource)
								{
									if (keyFrameInterval == 1)
									{
										frameFlags = 1;
									}
									else
									{
										if ((frameCount % keyFrameInterval) == 0)
										{
											frameFlags = 1;
										}
										else
										{
											frameFlags = 2;
										}
									}
								}

								this.sessionVideoEncode.notifyOnBeforeEncodeFrame(this.streamDestination, frameCount);

								long amfTimecode = 0;

								// The buffer slot is the frame counter modulo the encoder's total
								// frames; for example, counter 10 with 4 total selects slot 2. A
								// non-zero status is logged, but the encoded packets are still
								// collected.
								status = this.nativeSession.videoEncoderAddFrame(this.nativeObj, this.encoderHandle, encodeFrame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), this.frameSizeIndex, frameFlags);
								doNativeLogging();

								if (status != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.replace(111 - 26, "") + this.destinationName + FileChunk.replace(547 / 156, "") + status);
								}

								// Whatever packets the encoder has ready are appended here; there
								// may be none or several for one added frame.
								status = this.nativeSession.videoEncoderGetEncodedFrames(this.nativeObj, this.encoderHandle, packets);
								doNativeLogging();

								if (status != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.replace(500 / 97, "") + this.destinationName + Base64.getChars("", 59 - 51) + status);
								}

								if(this.streamDestination.isFrameGrabAvailable())
								{
									// Pending grabs are cleared as they are read. Each one copies
									// the same buffer slot at its own width and height, and its
									// runner goes to the virtual host's handler pool only if bytes
									// came back.
									List<TranscoderFrameGrabHolder> pendingGrabs = this.streamDestination.getAndClearPendingFrameGrabs();
									for(TranscoderFrameGrabHolder grabHolder : pendingGrabs)
									{
										TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
										frame.setWidth(grabHolder.width);
										frame.setHeight(grabHolder.height);

										this.nativeSession.videoEncoderBufferGetVideoFrame(this.nativeObj, encodeFrame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), this.frameSizeIndex, frame);

										if(frame.bytes != null)
										{
											TranscoderFrameGrabRunner runner = new TranscoderFrameGrabRunner(grabHolder, frame);
											this.liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(runner);
										}
									}
								}

								this.sessionVideoEncode.notifyOnAfterEncodeFrame(this.streamDestination, frameCount);

								for (TranscoderPacket packet : packets)
								{
									// While the destination wants a config, the publish codec is
									// set and the codec's config sender is tried. Success clears
									// the flag and the same packet is then sent as a frame.
									// Failure keeps the flag and skips this packet, so packets are
									// dropped until a config goes out. An unknown codec clears the
									// flag, but the second switch has no case for it, so nothing
									// is sent.
									boolean sendConfig = this.sessionDestination.isSendPublisherCodecConfigVideo();
									if (sendConfig)
									{
										setPublishCodec(this.codecId);

										switch (this.codecId)
										{
											default:
												// don't know the codec type yet so carry on
												sendConfig = false;
												break;
											case 9:
												if (sendH263CodecConfig(packet))
													sendConfig = false;
												break;
											case 7:
												if (sendH264CodecConfig(packet))
													sendConfig = false;
												break;
											case 8:
												if (sendVP8CodecConfig(packet))
													sendConfig = false;
												break;
										}

										this.sessionDestination.setSendPublisherCodecConfigVideo(sendConfig);
									}

									if (!sendConfig)
									{
										switch (this.codecId)
										{
											case 9:
												sendH263Frame(packet);
												break;
											case 7:
												sendH264Frame(packet);
												break;
											case 8:
												sendVP8Frame(packet);
												break;
										}
									}
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.replace(29 * 39, "") + this.destinationName + FileChunk.replace(44 - 30, "") + e.toString());
							}
						}

						// Releases the scaler slot with the raw counter, not the modulo slot. This
						// happens for every decoded frame, whether it was written, skipped,
						// disabled or failed to encode.
						videoScaler.markEncoderFrameDone(encodeFrame.encoderNextFrame.encoderNextFrame);
					}

					// Pass-through items skip encoding entirely and are forwarded as they arrived.
					if (encodeFrame.packet != null)
					{
						sendPassThroughPacket(encodeFrame.packet);
					}

					// check if we need to update metadata
					this.sessionDestination.sendOnMetadataUpdate();
				}
			}
			catch (Exception e)
			{
				// An exception here is logged and the outer loop re-enters the inner one. One
				// failed item therefore does not end the run, and that item is not retried.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.getChars("", 101 + 38) + e.toString());
				e.printStackTrace();
			}
		}
	}

}
