/*
 * Serves fragmented MP4 audio and video fragments from an H.264/MP4 file for an HTTP streamer.
 * indexEntry must run first. It reads the moov atom and fills the entry's media info (bitrate,
 * sampling rate, channels, frame size, codec private data). It also builds two sorted maps from
 * relative timecode to fragment start sample: audio fragments spaced about audioDurationTarget
 * apart and video fragments on key frames. getAudioFragment and getVideoFragment look up a request
 * timecode in those maps, walk the shared cursor up to the next fragment start, read the sample
 * bytes, and pass them through prepareVideoPackets and the optional PlayReady decrypt and encrypt
 * steps. createAudioFragment or createVideoFragment then writes the moof/traf/mdat layout; the
 * cursor, file streams and stream position are shared reader state, so all indexing and sample
 * reading runs inside synchronized(this.lock), while fragment writing runs outside it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReadOptimizer;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Reader bound to one MP4 file; the base class supplies the cursor, track indexes, file streams,
 * codec config lookups and the PlayReady decryptor key collection used below.
 */
public class MediaReaderH264SmoothStreamer extends MediaReaderH264HTTPBase implements IMediaReaderSmoothStreamer {
	
	public static final int MINCHUNKDURATION = 10000;
	public static final int SORTBUFFERDURATION = 500;
	public static final int MAXCHUNKCOUNT = 10; 
	public static final int PLAYLISTCHUNKCOUNT = 3; 
	public static final int TARGETDURATION = 10000; 
	public static final int ENCODINGSLOP = 100; 
	public static final int PLAYREADY_BUFFERSIZE = 2048;
	
	private int minChunkDuration = MINCHUNKDURATION;
	private int sortBufferDuration = SORTBUFFERDURATION;
	private int encodingSlop = ENCODINGSLOP;
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT; 
	private int targetDuration = TARGETDURATION;
	private int chunkLookaheadCount = PLAYLISTCHUNKCOUNT;
	
	/**
	 * The major version decides the H.264 payload form: below 2, prepareVideoPackets rewrites each
	 * video sample into delimited NAL units; at 2 or above the length-prefixed form is kept.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 0;
	/**
	 * Set before open, which copies them into openVideoTrack and openAudioTrack.
	 */
	protected boolean isSmoothVideo = false;
	protected boolean isSmoothAudio = false;
	
	/**
	 * Session used by indexEntry to record file info; the fragment getters instead take the
	 * session from the entry's streamer index and touch that one per sample.
	 */
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	/**
	 * Milliseconds a key frame may lie after the requested play start before the previous key
	 * frame is used as the first video fragment instead.
	 */
	protected int playStartTolerance = 500;
	
	/**
	 * Stays true until init finds an application context, so configuration is read once it is
	 * available and not again.
	 */
	protected boolean init = true;
	/**
	 * Whether sample reads are queued through an IRandomAccessReadOptimizer with the buffer size
	 * below, instead of a seek and read per sample.
	 */
	protected boolean optimizeFileReads = false;
	protected int optimizeFileReadsBufferSize = 49152;
	
	public static final int AUDIODURATIONTARGET = 2000;
	/**
	 * Minimum spacing in milliseconds between audio fragment starts when indexEntry builds the
	 * audio map.
	 */
	private int audioDurationTarget = AUDIODURATIONTARGET;
	
	/**
	 * Copies the track flags into the base open flags and resets the cursor type before
	 * delegating, so the base open sees them.
	 */
	@Override
	public void open(String streamName, String streamParam)
    {
		openVideoTrack = isSmoothVideo;
		openAudioTrack = isSmoothAudio;
		setCursorType(0);
        super.open(streamName, streamParam);
    }

	/**
	 * Reads the file-read optimizer settings, alternating application and virtual-host properties.
	 * Each lookup uses the previous result as its default, so the last property found wins. If the
	 * entry has no application context nothing is read, and init stays true so the next call tries
	 * again.
	 */
	public void init(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
    {
		if (init)
		{
			IHTTPStreamerApplicationContext appContext = indexEntry.getStreamerIndex().getAppContext();
			if (appContext!=null)
			{
				WMSProperties appProperties = appContext.getProperties();
				WMSProperties vhostProperties = appContext.getAppInstance().getHTTPStreamerProperties();
				
				optimizeFileReads = appProperties.getPropertyBoolean(Base64.getChars("", 122 - 15), optimizeFileReads);
				optimizeFileReads = vhostProperties.getPropertyBoolean(Base64.getChars("", 54 - -19), optimizeFileReads);
				optimizeFileReads = appProperties.getPropertyBoolean(Base64.getChars("", -27 - -64), optimizeFileReads);
				optimizeFileReads = vhostProperties.getPropertyBoolean(FileChunk.replace(58 - 52, ""), optimizeFileReads);
				
				optimizeFileReadsBufferSize = appProperties.getPropertyInt(FileChunk.replace(46 + 120, ""), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = vhostProperties.getPropertyInt(Base64.getChars("", 432 / 119), optimizeFileReadsBufferSize);
			
				init = false;
			}
		}
    }

    /**
     * Fills indexEntry from the file with media info and a fragment map per track. A play start
     * above zero makes the maps begin near that time. A play duration above zero ends them at
     * start plus duration and sets the last fragment's endTimecode to that time in ms times 10000,
     * the scale of the SL timecodes. Missing or unwanted tracks are switched off on the entry, and
     * exceptions are logged, leaving the entry as far as it got.
     */
    public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
    {
    	init(indexEntry);
    	// Cursor and file stream use below shares reader state with the fragment getters, hence
    	// the lock.
    	synchronized(this.lock)
		{
	    	try
			{
	    		// Play start and duration are in milliseconds; they are compared with sample times
	    		// from audioTimecodeToTimeMillis and videoTimecodeToTimeMillis.
	    		long requestTimecode = indexEntry.getPlayStart();
				long requestSequence = indexEntry.getPlayDuration();
				
				QTAtommoov moov = container.getMoovAtom(); 
				indexEntry.setPlayReadyMediaInfo(moov.getPlayReadyInfo());
				
				QTAtomtrak audioTrak = moov.getAudioTrack(this.trackIndexAudio); 
				if (audioTrak != null && indexEntry.isAudio())
				{
					SmoothStreamingMediaInfoAudio audioInfo = indexEntry.getMediaInfoAudio();
					double fTotalTrackTime = 0.0;
					long mediaTimescale = audioTrak.getMdiaAtom().getTimescale();
					long mediaDuration = audioTrak.getMdiaAtom().getDuration();
					// Track length in seconds from the media header duration and timescale; e.g.
					// 441000 at timescale 44100 gives 10.0.
					double mediaSeconds = (double)mediaDuration / (double)mediaTimescale;
					
					long trackSize = cursor.audioGetTotalTrackSize();
					// Average bitrate in bits per second: total sample bytes times 8 over seconds,
					// e.g. 1,250,000 bytes over 10 s gives 1,000,000.
					if (mediaSeconds >= 0.0)
						audioInfo.setAudioBitrate((int)(Math.round((double)(trackSize*8) / mediaSeconds)));
					
					// Records whether audio samples carry PlayReady sample info and, on the entry,
					// whether decryptor keys are present.
					super.isPlayReadyEncryptedAudio = audioTrak.isPlayReadySampleInfo();
					indexEntry.setPlayReadyDecrypt(hasPlayReadyDecryptorKeys());

					// Track duration in SL units; getAudioFragment uses it as the end of the last
					// fragment when no endTimecode was set.
					audioInfo.setAudioTrackDuration(cursor.audioTimecodeToTimeSL(mediaDuration));
					
					// Map keys are SL timecodes relative to the first fragment start, so the first
					// key is 0; values keep the absolute SL timecode and the start sample.
					SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFragments = new TreeMap<Long, SmoothStreamerIndexBaseFrag>(); 
					indexEntry.setAudioFrags(audioFragments);
						
					// A negative sample count skips indexing and leaves the map empty; a count of
					// zero runs no loop, so only the key 0 entry (added when there is no play
					// start) remains.
					long sampleCount = cursor.getAudioSampleCount(); 
					if (sampleCount >= 0)
					{
						boolean foundFirst = false;
						long startTimecode = 0;
						long lastEndTimecode = 0;
						
						long foundsampleNumber = 0;
						long foundAudioTrackTimecode = 0;
						long foundAudioTimecodeMS = 0;
						long baseTimecode = -1;
						
						// With a play start, audio is anchored to the video start timecode stored
						// on the streamer index, so audio begins next to the video start. Without
						// one, sample 0 opens a fragment at key 0 and the base is fixed at 0.
						if (requestTimecode > 0)
							startTimecode = indexEntry.getStreamerIndex().getIndexVideoStartTimecode();
						else
						{
							baseTimecode = 0;
							audioFragments.put(new Long(0), new SmoothStreamerIndexAudioFrag(0, 0));
						}
							
						// Walks every audio sample except the last; each one is skipped as earlier
						// than the start, becomes the first fragment start, or is checked as a new
						// boundary.
						for (long sampleNumber=0; sampleNumber < sampleCount-1; sampleNumber++)
        		    	{
							long audioTrackTimecode = cursor.audioSampleToTimecode(sampleNumber);
							long audioTimecodeMS = cursor.audioTimecodeToTimeMillis(audioTrackTimecode);
							// Until the start sample is found, samples earlier than the anchor are
							// remembered and skipped. The first sample at or after it is compared
							// with the remembered one, and the closer of the two starts the first
							// fragment. E.g. anchor 5000 ms, samples at 4990 and 5013: 10 < 13, so
							// the 4990 sample is used.
							if (foundFirst == false && requestTimecode > 0)
							{
								if (audioTimecodeMS < startTimecode)
								{
									foundsampleNumber = sampleNumber;
									foundAudioTrackTimecode = audioTrackTimecode;
									foundAudioTimecodeMS = audioTimecodeMS;
	            					continue;
	            				}
            					
	            				long delta = Math.abs(audioTimecodeMS - startTimecode);
	            				
	            				long foundDelta = Math.abs(foundAudioTimecodeMS - startTimecode);
	            				if (foundDelta < delta)
	            				{
	            					sampleNumber = foundsampleNumber;
	            					audioTrackTimecode = foundAudioTrackTimecode;
	            					audioTimecodeMS = foundAudioTimecodeMS;
	            				}
							
	            				// The first fragment's SL timecode becomes the base, so its key is
	            				// 0 and later keys are offsets from it.
	            				long audioTimecode = cursor.audioTimecodeToTimeSL(audioTrackTimecode);
	            				if (baseTimecode < 0)
	            					baseTimecode = audioTimecode;
	            				
	            				audioFragments.put(new Long(audioTimecode-baseTimecode), new SmoothStreamerIndexAudioFrag(audioTimecode, sampleNumber));
            				foundFirst = true;
            			
	            				lastEndTimecode = audioTimecodeMS;
							} 
	            				
							// Stops at the first sample at or past play start plus duration,
							// capping the last fragment there.
							if (requestSequence>0 && audioTimecodeMS >= (requestTimecode+requestSequence))
							{
								// update the end time of the last fragment
								if (audioFragments.size()>0)
									audioFragments.get(audioFragments.lastKey()).endTimecode = (requestTimecode+requestSequence)*10000;
							
								break;
							}
            			
							// A new fragment opens once at least audioDurationTarget ms have
							// passed since the last boundary; with the default 2000 and samples
							// every 23 ms, boundaries fall 87 samples, about 2001 ms, apart.
							if ((audioTimecodeMS - lastEndTimecode) >= audioDurationTarget) 
							{
								long audioTimecode = cursor.audioTimecodeToTimeSL(audioTrackTimecode);
								if (baseTimecode < 0)
									baseTimecode = audioTimecode;
	            				
	            				audioFragments.put(new Long(audioTimecode-baseTimecode), new SmoothStreamerIndexAudioFrag(audioTimecode, sampleNumber));
	            				lastEndTimecode = audioTimecodeMS;
							}
        		    	}
					}
						
					// WaveFormatEx bytes for the codec; stays null for codecs other than the two
					// handled below.
					byte[] audioFormatData = null;
					
					// AAC path: the codec config gives WaveFormatEx, sampling rate and channels,
					// and bits per sample is fixed at 16.
					if (this.audioCodec==10)
					{
						byte[] codecConfig = null;
						codecConfig = getAudioCodecConfig(0);
						if (codecConfig != null)
                        {
                            audioFormatData = AACUtils.codecConfigToWaveFormatEX(codecConfig, 0, codecConfig.length);
              
                            AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
                            if (aacFrame != null)
                            {
                            	audioInfo.setAudioSamplingRate(aacFrame.getSampleRate());
                            	audioInfo.setAudioChannels(aacFrame.getChannels());
                            	audioInfo.setAudioBitsPerSample(16);
                            	// Packet size is channels times 2 bytes for 16-bit samples, e.g. 4
                            	// for stereo.
                            	audioInfo.setAudioPacketSize(aacFrame.getChannels() << 1);
                            }
                            audioInfo.setAudioFourCC(Base64.getChars("", 28 + 63));
                            audioInfo.setAudioTag(Base64.getChars("", 64 + 41));
                        }
			
					}		
					else if (this.audioCodec==2)
					{
						// MP3 path: there is no codec config, so the first audio sample is read
						// from the file and its 4-byte header decoded.
						boolean foundMP3Header = false;
						
						// Steps the shared cursor sample by sample until an audio frame header is
						// found or the file ends, then rewinds the reader.
						do
						{
							int cursor_type = cursor.getCurrentType();
							cursor.getSample();
							if (cursor_type==8)
							{
								long mp3_loc = cursor.getFileLoc();
                            	int mp3_len = (int)cursor.getSize();
                            	
                            	int mp3_offset = 0;
								byte[] mp3FrameData = null;
								// Frames shorter than 4 bytes cannot hold a header and are passed
								// over; a short read also discards the frame.
								if (mp3_len >= 4)
                                {
                                	mp3FrameData = new byte[mp3_len];
                                	int readLen = 0;
                                	// The file stream is shared with other reads, so seek and read
                                	// happen as one step under its lock.
                                	synchronized(videoFileStream)
                                    {
                                		videoFileStream.seek(mp3_loc);
                                		readLen = videoFileStream.read(mp3FrameData, mp3_offset, mp3_len);
                                    }
                                	
                                	if (readLen != mp3_len)
                                		mp3FrameData = null;
                                }
								
								if (mp3FrameData != null)
                                {
                                    byte[] header = new byte[4];
                                    System.arraycopy(mp3FrameData, mp3_offset, header, 0, header.length);
                                    foundMP3Header = true;
                                    audioFormatData = MP3Utils.mp3FrameToWaveFormatEX(header);
               
									MP3HeaderData mp3HeaderData = new MP3HeaderData();
									// When syncHeader returns 0, sampling rate and channels stay
									// unset, while the WaveFormatEx and the FourCC and tag are
									// still stored.
									int mp3HeaderFrameSize = MP3BufferedDecoder.syncHeader((byte)0, header, mp3HeaderData);
									if (mp3HeaderFrameSize != 0)
									{
										MP3BufferedDecoder.decodeHeader(mp3HeaderFrameSize, 0, mp3HeaderData);

										int audioSamplingRate = MP3BufferedDecoder.frequency(mp3HeaderData);
										int audioChannels = 2;
										switch(mp3HeaderData.h_mode)
										{
											case 0 :
												// stereo
												audioChannels = 2;
											break;
											case 1 :
												// joint_stereo
												audioChannels = 2;
											break;
											case 2 :
												// dual_channel (stereo)
												audioChannels = 2;
											break;
											case 3 :
												// single_channel 
												audioChannels = 1;
											break;
										}
										
										audioInfo.setAudioSamplingRate(audioSamplingRate);
										audioInfo.setAudioChannels(audioChannels);
										audioInfo.setAudioBitsPerSample(16);
										audioInfo.setAudioPacketSize(audioChannels << 1);
									}
									audioInfo.setAudioFourCC(FileChunk.replace(1089 / 194, ""));
									// The audio tag depends on whether the layer field from the
									// header is below 3.
									audioInfo.setAudioTag(mp3HeaderData.h_layer < 3 ? FileChunk.replace(60 + 124, "") : Base64.getChars("", 118 - 38));
                                    
                                }
                                
							}
							
							cursor.moveNextSample();
							if (foundMP3Header || cursor.isAtEnd())
							{
								rewind();
								break;
							}
						
						} while(true);
					}
				
					// Stored even when null, so an unhandled codec leaves the entry without
					// WaveFormatEx data.
					audioInfo.setAudioWaveFormatEx(audioFormatData);
				}
				else
				{
					// No audio track at trackIndexAudio, or audio not requested: the entry is
					// marked without audio.
					indexEntry.setAudio(false);
				}
				
				// Video fragments start only at key frames, taken from the cursor's key frame
				// table.
				QTAtomtrak videoTrak = moov.getVideoTrack(this.trackIndexVideo); 
				if (videoTrak != null && indexEntry.isVideo())
				{
					SmoothStreamingMediaInfoVideo videoInfo = indexEntry.getMediaInfoVideo();
					
					QTAtomstbl stblAtom = videoTrak == null ? null : videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();
					super.isPlayReadyEncryptedVideo = videoTrak.isPlayReadySampleInfo();
					indexEntry.setPlayReadyDecrypt(hasPlayReadyDecryptorKeys());
					
					SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFragments = new TreeMap<Long, SmoothStreamerIndexBaseFrag>(); 
					indexEntry.setVideoFrags(videoFragments);
					
					boolean foundFirst = false;
					// Cleared once the index video start timecode has been stored, so it is stored
					// once per pass, from the first video fragment.
					boolean foundFirstTimecode = true;
					long baseTimecode = -1;
					long foundsampleNumber = 0;
					long foundVideoTimecodeMS = 0;
					long foundVideoTimecodeSL = 0;
					
					// With no key frames the video map stays empty, so the video getter finds no
					// fragment.
					int videoKeyFrameCount = cursor.getVideoKeyFrameCount(); 
					if (videoKeyFrameCount > 0)
					{
						for (int keyFrameNumber = 0; keyFrameNumber < videoKeyFrameCount; keyFrameNumber++)
        		    	{
							long sampleNumber = cursor.getVideoKeyFrameSample(keyFrameNumber);
							// Key frame entries that map to no sample are ignored.
							if (sampleNumber < 0)
								continue;
							
							long videoTimecode = cursor.videoSampleToTimecode(sampleNumber);
							long videoTimecodeMS = cursor.videoTimecodeToTimeMillis(videoTimecode);
							
							long videoTimecodeSL = cursor.videoTimecodeToTimeSL(videoTimecode);
							
							// Play start search: key frames before the request are remembered. At
							// the first one at or after it, if it lies more than
							// playStartTolerance ms away, the remembered earlier key frame is
							// added as the first fragment and its time is stored as the video
							// start. E.g. request 10000 ms, key frames at 8000 and 12000: 2000 >
							// 500, so fragments start at 8000 and then 12000; a key frame at 10300
							// would start directly.
							if (foundFirst == false && requestTimecode > 0)
							{
								if (videoTimecodeMS < requestTimecode)
								{
									foundsampleNumber = sampleNumber;
									foundVideoTimecodeMS = videoTimecodeMS;
									foundVideoTimecodeSL = videoTimecodeSL;
	            					continue;
	            				}
	            				
							
	            				long delta = Math.abs(videoTimecodeMS - requestTimecode);
	            				if (delta > playStartTolerance)
								{
									if (foundFirstTimecode)
									{
										indexEntry.getStreamerIndex().setIndexVideoStartTimecode(foundVideoTimecodeMS);
										foundFirstTimecode = false;
									}
	            					if (baseTimecode < 0)
	            						baseTimecode = foundVideoTimecodeSL;
	            					
	            					videoFragments.put(new Long(foundVideoTimecodeSL-baseTimecode), new SmoothStreamerIndexVideoFrag(foundVideoTimecodeSL, foundsampleNumber));
								}
            					foundFirst = true;
							} 
	            				
							// Only a key frame strictly past play start plus duration ends the
							// map, while the audio pass stops at or past it.
							if (requestSequence>0 && (videoTimecodeMS > (requestTimecode+requestSequence)))
							{
								// update the end time of the last fragment
								if (videoFragments.size()>0)
									videoFragments.get(videoFragments.lastKey()).endTimecode = (requestTimecode+requestSequence)*10000;
							
								break;
							}
            			
							// When the first fragment is the current key frame, its time becomes
							// the index video start that the audio pass reads.
							if (foundFirstTimecode)
							{
								indexEntry.getStreamerIndex().setIndexVideoStartTimecode(videoTimecodeMS);
								foundFirstTimecode = false;
							}
	            				
							if (baseTimecode < 0)
								baseTimecode = videoTimecodeSL;
	            				
							// Every key frame reaching this point opens a fragment, keyed relative
							// to the first one.
							videoFragments.put(new Long(videoTimecodeSL-baseTimecode), new SmoothStreamerIndexVideoFrag(videoTimecodeSL, sampleNumber));
        		    	}
					}
					
					double fTotalTrackTime = 0.0;
					long mediaTimescale = videoTrak.getMdiaAtom().getTimescale();
					long mediaDuration = videoTrak.getMdiaAtom().getDuration();
					double mediaSeconds = (double)mediaDuration / (double)mediaTimescale;
					
					// Bitrate is computed as for audio, from total sample bytes and media seconds.
					long trackSize = cursor.videoGetTotalTrackSize();
					if (mediaSeconds >= 0.0)
						videoInfo.setVideoBitrate((int)(Math.round((double)(trackSize*8) / mediaSeconds)));
					// Video track duration in SL units, used as the last fragment's end when no
					// endTimecode is set.
					videoInfo.setVideoTrackDuration(cursor.videoTimecodeToTimeSL(mediaDuration));
					
					videoInfo.setVideoFourCC(Base64.getChars("", 41 * 9));
					
					// Frame and display sizes come from the sample table and stay unset when it is
					// missing.
					if (stblAtom != null)
					{
						videoInfo.setVideoWidth(stblAtom.getFrameWidth());
						videoInfo.setVideoHeight(stblAtom.getFrameHeight());
						videoInfo.setDisplayWidth(stblAtom.getDisplayWidth());
						videoInfo.setDisplayHeight(stblAtom.getDisplayHeight());
					}
					
					// AVCC
					byte[] codecConfig = getVideoCodecConfig(0);
					if (codecConfig != null)
					{
						// The AVC configuration is split into its parameter sets and converted to
						// codec private data; a config that cannot be split leaves it unset.
						H264CodecConfigParts dataWithIPS = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length); 
						if (dataWithIPS != null)
						{
							byte[] privateData = H264Utils.configPartsToSmoothPrivateData(dataWithIPS);
							videoInfo.setVideoCodecPrivateData(privateData);
						}
					}
				}
				else
					indexEntry.setVideo(false);
				
				// Records file length and duration divided by 1000 on the session, when one was
				// set.
				if (httpStreamerSession!=null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexEntry.getStreamName(), length, duration/1000.0);				
					httpStreamerSession.putFileInfo(indexEntry.getStreamName(), fileInfo);
				}
			} 
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.getChars("", -39 - -8)+e.toString());
				e.printStackTrace();
			}
		}
	}
    
	/**
	 * Refreshes the session's activity time; called per sample, so the session sees activity
	 * during long fragment builds.
	 */
	private final void touchSession(IHTTPStreamerSession httpStreamerSession)
	{
		if (httpStreamerSession!=null)
			httpStreamerSession.touch(System.currentTimeMillis());
	}

	/**
	 * Builds the audio fragment that starts at the first map key at or after requestStartTimecode,
	 * which is relative like the keys. It ends at the next map entry's sample or, for the last
	 * entry, at its endTimecode or the track duration. Returns null if no entry matches, no sample
	 * was kept, or writing fails; otherwise the list carries start time and duration in SL units.
	 */
	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long requestStartTimecode)
	{
		PacketFragmentList packetFragmentList = null;

		// Local session from the streamer index, shadowing the field.
		IHTTPStreamerSession httpStreamerSession = null;
		IHTTPStreamerSmoothStreamerIndex streamIndex = indexEntry.getStreamerIndex();
		if (streamIndex != null)
			httpStreamerSession = streamIndex.getHttpStreamerSession();

		long startTime = System.currentTimeMillis();
		long fragDuration = -1;
		long fragStartTime = -1;

		long fragEndSample = -1;
		long fragEndTimecodeNS = -1;

		SmoothStreamingPendingFragment fragment = null;

		PlayReadySampleData playReadySampleData = null;
                
		IRandomAccessReadOptimizer optimizer = null;
		// A new optimizer per request queues sample reads; every use of the packet buffers comes
		// after flushReads below.
		if (optimizeFileReads)
		{
			optimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
			optimizer.setBufferSize(optimizeFileReadsBufferSize);
        	optimizer.setContextStr(Base64.getChars("", 12 - 2)+stream.getContextStr());
		}
        
		// Holds each read sample with its buffer and packet, so decrypt, reformat and encrypt can
		// run over all of them after the reads.
		List<HTTPCryptoHolderSmooth> bufferedItems = new ArrayList<HTTPCryptoHolderSmooth>(); 
        
		synchronized (this.lock)
		{
			try
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = indexEntry.getAudioFrags();
				if (audioFrags != null)
				{
					// tailMap gives the entries with keys at or after the request; e.g. keys 0,
					// 20000000 and 40000000 with request 20000000 select the second, ending at the
					// third.
					SortedMap<Long, SmoothStreamerIndexBaseFrag> audioList = audioFrags.tailMap(new Long(requestStartTimecode));
					if (audioList.size() > 0)
					{
						SmoothStreamerIndexBaseFrag firstAudioSegment = audioList.get(audioList.firstKey());

	            		long firstSampleNumber = firstAudioSegment.sample;
	            		fragStartTime = firstAudioSegment.timecode;
	            		
	            		// A single remaining entry is the last fragment, with no following sample,
	            		// so fragEndSample stays -1 and only the end time limits it.
	            		if (audioList.size() <= 1)
	            		{
	            			// last chunk
	            			if (firstAudioSegment.endTimecode > 0)
	            				fragEndTimecodeNS = firstAudioSegment.endTimecode;
	            			else
	            			{
	            				SmoothStreamingMediaInfoAudio audioInfo = indexEntry.getMediaInfoAudio();
	            				fragEndTimecodeNS = audioInfo.getAudioTrackDuration();
	            			}
	            				
	            		} 
	            		else
	            		{
	            			// find the next item after the current one
	            			Collection<SmoothStreamerIndexBaseFrag> c = audioList.values();
	            			// Skips the current entry; the one after it supplies the end sample
	            			// and end timecode.
	            			Iterator<SmoothStreamerIndexBaseFrag> itr = c.iterator();
	            			
	            			itr.next();
	            		
	            			SmoothStreamerIndexBaseFrag lastFrag = itr.next();
	            			fragEndSample = lastFrag.sample;
	            			fragEndTimecodeNS = lastFrag.timecode;
	            		}
	            		
	            		// Moves the reader to the fragment's first audio sample and to the video
	            		// sample at the same time in ms, so the cursor starts there.
	            		H264StreamPosition streamPosition = (H264StreamPosition)getStreamPosition();
	            		streamPosition.setAudioSample(firstSampleNumber);
	    	        	QTAtomtrak audioTrackAtom = getTrackAudioAtom(this.trackIndexAudio);
	    	        	// Sample info in the file is passed through only when no decryptor keys
	    	        	// exist. Otherwise, or for clear tracks, the push-publish key and
	    	        	// encryptor from the streamer index decide re-encryption.
	    	        	boolean isPlayReady = audioTrackAtom.isPlayReadySampleInfo();
	    	        	if (hasPlayReadyDecryptorKeys())
	    	        		isPlayReady =false;
	    	        	PlayReadyKeyInfo pushPublishPRKeyInfo = null;
	    	        	PlayReadyEncryptor playReadyEncryptor = null;
	    	        	if (isPlayReady == false)
	    	        	{
		    	        	pushPublishPRKeyInfo = indexEntry.getStreamerIndex().getPlayReadyKeyInfo();
		    	        	playReadyEncryptor = indexEntry.getStreamerIndex().getPlayReadyEncryptorAudio();
		    	        }
	    	        	// Sample data is collected only when the output carries PlayReady info,
	    	        	// either copied from the file or produced by encryption.
	    	        	if (isPlayReady || pushPublishPRKeyInfo!=null)
	    	        		playReadySampleData = new PlayReadySampleData();
	    	        	
	            		// seek to the start of the fragment
	            		long audioTimecode = cursor.audioSampleToTimecode(firstSampleNumber);
	            		long requestStartTimecodeMS = cursor.audioTimecodeToTimeMillis(audioTimecode);
	            		long relatedVideoTimecode = cursor.videoTimeMillisToTimecode(requestStartTimecodeMS);
	            		streamPosition.setVideoSample(cursor.videoTimecodeToSample(relatedVideoTimecode));
						setStreamPosition(streamPosition);
	            		
						// The cursor walks interleaved samples of both tracks and video samples
						// are passed over. The loop stops at the end sample, past endTimecode,
						// when audio runs out, or at file end.
						long foundsampleNumber = -1;
						do
	        		    {
	        		    	int foundTrackType = cursor.getCurrentType();
	        		    	foundsampleNumber = -1;
	        		    	
		    	        	if (!cursor.isAtAudioEnd())
		        				foundsampleNumber = cursor.getSample();
		        			
	                    	// Stops at the next fragment's first audio sample; a negative sample
	                    	// number means audio is exhausted.
	                    	if (foundsampleNumber >= 0 && !(foundTrackType==8 && fragEndSample != -1 && foundsampleNumber >= fragEndSample))
	                    	{
	                    		touchSession(httpStreamerSession);
	
	                    		if (foundTrackType==8)
	            		    	{
									long audioTimecodeSL = cursor.audioSampleToTimecode(foundsampleNumber);
									long timecodeSL = cursor.audioTimecodeToTimeSL(audioTimecodeSL);

									// For the last fragment, samples past its capped endTimecode
									// are left out.
									if (firstAudioSegment.endTimecode > 0 && timecodeSL > firstAudioSegment.endTimecode)
	            		    			break;

	            		    		int mp3_offset = 0;
	            		    		long frame_loc = cursor.getFileLoc();
	            		    		int frame_len = (int)cursor.getSize();
                            	
	                            	byte[] packetData = null;
	                            	
	                            	// Zero-length samples get no buffer and are dropped.
	                            	if (frame_len > 0)
	                            	{
                            			packetData = new byte[frame_len];

                            			// With the optimizer the read is only queued; otherwise it
                            			// happens now, and a short read drops the sample.
                            			if (optimizer != null)
                            			{
                            				optimizer.addRequest(frame_loc, frame_len, packetData, 0);
                            			}
                            			else
                            			{
	                                		int readLen = 0;
                            				synchronized(videoFileStream)
                            				{
                            					videoFileStream.seek(frame_loc);
                            					readLen = videoFileStream.read(packetData, mp3_offset, frame_len);
                            				}
                            		
                            				if (readLen != frame_len)
                            					packetData = null;
                            			}
	                            	}
                            	
	                            	if (packetData!=null)
	    	            			{
	    	            				// Packet for the writer: type 8, SL timecode and frame
	    	            				// type 0. Its fragment shares packetData with the holder,
	    	            				// so later in-place changes reach the output.
	    	            				SmoothStreamingMediaPacket packetAudio = new SmoothStreamingMediaPacket();
	    	            				packetAudio.setType(8);
	    	            				packetAudio.setTimecode(timecodeSL);
	    	            				packetAudio.setFrameType(0);
	    	            				packetAudio.getFragmentList().addPacketFragment(new PacketFragment(packetData, mp3_offset, frame_len));
	    	            				if (fragment == null)
	    	            					fragment = new SmoothStreamingPendingFragment();
	    	            				
	    	            				fragment.frames.add(packetAudio);
	    	            				// fragment.startTime is the SL time of the first packet
	    	            				// kept.
	    	            				if (fragment.startTime == -1)
	    	            					fragment.startTime = timecodeSL;
	    	            				// File sample info is copied for this sample only when no
	    	            				// push-publish key re-encrypts; with a key, encryptPackets
	    	            				// adds its results instead.
	    	            				if (pushPublishPRKeyInfo==null && playReadySampleData!=null)
	    	            					playReadySampleData.add(metaFileStream, audioTrackAtom, foundsampleNumber);
	    	            				
	                					bufferedItems.add(new HTTPCryptoHolderSmooth(foundsampleNumber, -1, false, foundTrackType, packetData, mp3_offset, frame_len, packetAudio));
	    	            			}	
	            		    	}
	            		    	
	                    	}
	                    	else
	                    		break;
		    		        
	                    	// Advances before the end test, so the loop ends once the cursor
	                    	// passes the last sample.
	                    	cursor.moveNextSample();
	                    	
	        		    } while(!cursor.isAtEnd());		            		
						
	        		    // All queued reads complete here, before any buffer is decrypted,
	        		    // reformatted or encrypted.
	        		    if (optimizer != null)
	        		    	optimizer.flushReads();
	        		    
						// Decryption gets a copy of the list and runs first, so the later steps
						// work on the decrypted bytes.
						if (hasPlayReadyDecryptorKeys())
						{
							List<HTTPCryptoHolderSmooth> holders = new ArrayList<HTTPCryptoHolderSmooth>();
							holders.addAll(bufferedItems);
							decryptPlayReady(holders);
						} 
						
						// Sums packet sizes into fragment.size; audio holders are otherwise
						// unchanged. fragment is null only when nothing was buffered, and then the
						// loop body never runs.
						prepareVideoPackets(fragment, bufferedItems);
						// Encrypts buffers in place after reformatting, so the encrypted bytes are
						// the ones written.
						if(pushPublishPRKeyInfo!=null)
							encryptPackets(playReadyEncryptor, pushPublishPRKeyInfo, playReadySampleData, bufferedItems);
	        		    
					}
				}
			}
			catch (Exception e)
			{
				// After an error, fragment keeps whatever was gathered and is still written below.
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.getChars("", 1274 / 230)+requestStartTimecode+Base64.getChars("", -10 - -5)+e.toString());
				e.printStackTrace();
			}
		}

		try
		{
			// Flushing sample data and writing the fragment use neither the cursor nor the file
			// streams, so they run outside the lock.
			if (playReadySampleData!=null)
				playReadySampleData.flush();

			if (fragment != null)
				packetFragmentList = createAudioFragment(indexEntry, fragment, playReadySampleData, fragEndTimecodeNS, requestStartTimecode);
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(FileChunk.replace(51 * 45, "")+e.toString());
		}

		if (packetFragmentList != null)
		{
			packetFragmentList.setStartTime(fragStartTime);
			// Duration is end minus start in SL units, e.g. 40000000 - 20000000 = 20000000, which
			// is 2000 ms at 10000 units per ms.
			packetFragmentList.setDuration(fragEndTimecodeNS - fragStartTime);
		}
                
		return packetFragmentList;
	}

	/**
	 * Video counterpart of getAudioFragment, with the same lookup and end rules over the video
	 * map. It reads type 9 samples with their key frame flag, composition offset and sample
	 * description.
	 */
	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long requestStartTimecode)
	{
			PacketFragmentList packetFragmentList = null;
			
			IHTTPStreamerSession httpStreamerSession = null;
			IHTTPStreamerSmoothStreamerIndex streamIndex = indexEntry.getStreamerIndex();
			if (streamIndex!=null)
				httpStreamerSession = streamIndex.getHttpStreamerSession();

	    	long startTime = System.currentTimeMillis();
	    	long fragDuration = -1;
	    	long fragStartTime = -1;
			
	    	long fragEndSample = -1;
	    	long fragEndTimecodeNS = -1;

	    	// Last sample description seen, so the codec config is fetched again only when it
	    	// changes.
	    	long prevFoundSampleDesc = -1;
	    	
	    	SmoothStreamingPendingFragment fragment = null;
	            	
	    	
	    	PlayReadySampleData playReadySampleData = null;

			IRandomAccessReadOptimizer optimizer = null;
			if (optimizeFileReads)
			{
				optimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
				optimizer.setBufferSize(optimizeFileReadsBufferSize);
            	optimizer.setContextStr(FileChunk.replace(93 + 86, "")+stream.getContextStr());
			}
                
			List<HTTPCryptoHolderSmooth> bufferedItems = new ArrayList<HTTPCryptoHolderSmooth>(); 

			synchronized (this.lock)
	    	{
	    		try
				{
	    			SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = indexEntry.getVideoFrags();
	    			if (videoFrags != null)
			    	{
						SortedMap<Long, SmoothStreamerIndexBaseFrag> videoList = videoFrags.tailMap(new Long(requestStartTimecode));
			            if (videoList.size() > 0)
			            {
		            		SmoothStreamerIndexBaseFrag firstVideoSegment = videoList.get(videoList.firstKey());
		            		long firstSampleNumber = firstVideoSegment.sample;
		            		fragStartTime = firstVideoSegment.timecode;
		            		
		            		if (videoList.size() <= 1)
		            		{
		            			// last chunk
		            			if (firstVideoSegment.endTimecode > 0)
		            				fragEndTimecodeNS = firstVideoSegment.endTimecode;
		            			else
		            			{
		            				SmoothStreamingMediaInfoVideo videoInfo = indexEntry.getMediaInfoVideo();
		            				fragEndTimecodeNS = videoInfo.getVideoTrackDuration();
		            			}
		            				
		            		} 
		            		else
		            		{
		            			// find the next item after the current one
		            			Collection<SmoothStreamerIndexBaseFrag> c = videoList.values();
		            			Iterator<SmoothStreamerIndexBaseFrag> itr = c.iterator();
		            			
		            			itr.next();
		            		
		            			SmoothStreamerIndexBaseFrag lastFrag = itr.next();
		            			fragEndSample = lastFrag.sample;
		            			fragEndTimecodeNS = lastFrag.timecode;
		            		}
		            		
		            		H264StreamPosition streamPosition = (H264StreamPosition)getStreamPosition();
		            		streamPosition.setVideoSample(firstSampleNumber);
		    	        	QTAtomtrak videoTrackAtom = getTrackVideoAtom(this.trackIndexVideo);
		    	        	boolean isPlayReady = videoTrackAtom.isPlayReadySampleInfo();
		    	        	if (hasPlayReadyDecryptorKeys())
		    	        		isPlayReady =false;

		    	        	PlayReadyKeyInfo pushPublishPRKeyInfo = null;
		    	        	PlayReadyEncryptor playReadyEncryptor = null;
		    	        	if (isPlayReady == false)
		    	        	{
			    	        	pushPublishPRKeyInfo = indexEntry.getStreamerIndex().getPlayReadyKeyInfo();
			    	        	playReadyEncryptor = indexEntry.getStreamerIndex().getPlayReadyEncryptorVideo();
			    	        }

		    	        	if (isPlayReady || pushPublishPRKeyInfo!=null)
		    	        		playReadySampleData = new PlayReadySampleData();

		    	        	
		            		long videoTimecode = cursor.videoSampleToTimecode(firstSampleNumber);
		            		long requestStartTimecodeMS = cursor.videoTimecodeToTimeMillis(videoTimecode);
		            		// The audio position is aligned to the first video sample's time,
		            		// mirroring the audio getter.
		            		long relatedAudioTimecode = cursor.audioTimeMillisToTimecode(requestStartTimecodeMS);
		            		streamPosition.setAudioSample(cursor.audioTimecodeToSample(relatedAudioTimecode));
							setStreamPosition(streamPosition);
		            		
		    				byte[] videoCodecConfig = null;
		        			Object codecConfig = null;
		        			
		        			H264CodecConfigInfo h264CodecConfigOut = null;
		        			H264CodecConfigParts codecConfigParts = null;
		        		  	
		        			long foundSampleDesc = -1;
		        			long foundsampleNumber = -1;
		        			// This loop stops as soon as no video sample is left, before touching
		        			// the session.
		        			do
		        		    {
		        		    	int foundTrackType = cursor.getCurrentType();
		        		    	foundsampleNumber = -1;
		        		    	
			    	        	if (!cursor.isAtVideoEnd())
			        				foundsampleNumber = cursor.getSample();
		        		    	
		        		    	if (foundsampleNumber < 0)
		        		    		break;
		        		    	
		        		    	touchSession(httpStreamerSession);
		        		    	
		        		    	foundSampleDesc = cursor.getSampleDesc();
	                    		// Stops at the next fragment's first key frame sample; audio
	                    		// samples are passed over.
	                    		if (foundsampleNumber >= 0 && !(foundTrackType==9 && fragEndSample != -1 && foundsampleNumber >= fragEndSample))
	                    		{
		                    		if (foundTrackType==9)
		            		    	{
	                    				// Re-fetches the codec config when the sample description
	                    				// changes; prepareVideoPackets repeats this per holder.
	                    				if (prevFoundSampleDesc!=foundSampleDesc)
										{
											codecConfig = null;
                                            videoCodecConfig = null;
                                    
											videoCodecConfig = getVideoCodecConfig(foundSampleDesc);
											if (videoCodecConfig != null)
											{
                                                codecConfigParts = H264Utils.breakApartAVCC(videoCodecConfig, 0, videoCodecConfig.length);
                                                h264CodecConfigOut = H264Utils.decodeAVCC(videoCodecConfig, 0);
											}
											prevFoundSampleDesc = foundSampleDesc;
										}
											
										// Sample time in track units, converted to SL units; the
										// key flag and composition offset belong to the cursor's
										// current sample.
										long videoTimecodeSL = cursor.videoSampleToTimecode(foundsampleNumber);
			            				long frameTimecodeMS = cursor.videoTimecodeToTimeMillis(videoTimecodeSL);;
										long timecodeSL = cursor.videoTimecodeToTimeSL(videoTimecodeSL);
										boolean isKeyFrame = cursor.isKeyFrame();
										// Composition offset in ms scaled by 10000 to SL units,
										// e.g. 40 ms becomes 400000.
										int cttsTimecodeNS = cursor.getCTTSMillis();
										cttsTimecodeNS = cttsTimecodeNS * 10000;
										
										// For the last fragment, frames past its capped end are
										// left out.
										if (firstVideoSegment.endTimecode > 0 && timecodeSL > firstVideoSegment.endTimecode)
		            		    			break;
		        		    		
		            		    		int mp3_offset = 0;
		                            	long frame_loc = cursor.getFileLoc();
		                            	int frame_len = (int)cursor.getSize();
		                            	
		                            	byte[] mp3FrameData = null;
		                            	
		                            	if (frame_len > 0)
		                            	{
	                            			mp3FrameData = new byte[frame_len];

	                            			// Queued or direct read as in the audio getter; a
	                            			// short direct read drops the frame.
	                            			if (optimizer != null)
	                            			{
	                            				optimizer.addRequest(frame_loc, frame_len, mp3FrameData, 0);
	                            			}
	                            			else
	                            			{
		                                		int readLen = 0;
	                            				synchronized(videoFileStream)
	                            				{
	                            					videoFileStream.seek(frame_loc); // sets the file pointer to offset 
	                            					readLen = videoFileStream.read(mp3FrameData, mp3_offset, frame_len);
	                            				}
	                            		
	                            				if (readLen != frame_len)
	                            					mp3FrameData = null;
	                            			}
		                            	}
		                            	
		                            	if (mp3FrameData!=null)
				            			{
            		    		    		// 1 = key frame, 2 = inter frame
            		    		    		int frameType = 2;
            		    		    		if (isKeyFrame)
				    	            			frameType = 1;
            		    		    
            		    		    		SmoothStreamingMediaPacket packetVideo = new SmoothStreamingMediaPacket();
            		    		    		packetVideo.setType(9);
            		    		    		packetVideo.setTimecode(timecodeSL);
            		    		    		packetVideo.setCTTS(cttsTimecodeNS);
            		    		    		packetVideo.setFrameType(frameType);
            		    		    		packetVideo.getFragmentList().addPacketFragment(new PacketFragment(mp3FrameData, mp3_offset, frame_len));
            		    		    	
            		    		    		// File sample info is copied only when there is no
            		    		    		// re-encryption, as for audio.
            		    		    		if (pushPublishPRKeyInfo==null && playReadySampleData!=null)
            		    		    			playReadySampleData.add(metaFileStream, videoTrackAtom, foundsampleNumber);
            		    		    		
            		    		    		if (fragment == null)
            		    		    			fragment = new SmoothStreamingPendingFragment();
            		    		    		
            		    		    		fragment.frames.add(packetVideo);
            		    		    		
            		    		    		if (fragment.startTime == -1)
            		    		    			fragment.startTime = timecodeSL;
            		    		    		
		                            		// The holder keeps the sample description and key flag
		                            		// that prepareVideoPackets needs for NAL conversion.
		                            		bufferedItems.add(new HTTPCryptoHolderSmooth(foundsampleNumber, foundSampleDesc, isKeyFrame, foundTrackType, mp3FrameData, mp3_offset, frame_len, packetVideo));
	                            		}
		        		    		
		            		    	}
		            		    	
	                    		}
	                    		else
	                    			break;
		        		    		
	                    		// At file end the loop stops after this frame.
	                    		cursor.moveNextSample();
	                    		if (cursor.isAtEnd())
	                    			break;
	                    		
		        		    } while(true);
		        			
		        		    if (optimizer != null)
		        		    	optimizer.flushReads();
		        		    
		    				if (hasPlayReadyDecryptorKeys())
		    				{
		    					List<HTTPCryptoHolderSmooth> holders = new ArrayList<HTTPCryptoHolderSmooth>();
		    					holders.addAll(bufferedItems);
		    					decryptPlayReady(holders);
		    				}
							
		    				// Rewrites NAL units and sums fragment.size before encryption, so
		    				// encryption sees the final layout.
		    				prepareVideoPackets(fragment, bufferedItems);
		    				if (pushPublishPRKeyInfo!=null)
		    					encryptPackets(playReadyEncryptor, pushPublishPRKeyInfo, playReadySampleData, bufferedItems);
	                    }
			            
					}
	    		}
	    		catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(FileChunk.replace(65 + 66, "")+requestStartTimecode+FileChunk.replace(23 * 59, "")+e.toString());
					e.printStackTrace();
				}
	    	}
			
			try
			{
				if (playReadySampleData!=null)
					playReadySampleData.flush();

				if (fragment != null)
					packetFragmentList = createVideoFragment(indexEntry, fragment, playReadySampleData, fragEndTimecodeNS, requestStartTimecode);
				
			}
			catch (Exception e)
			{
                WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(FileChunk.replace(49 - -50, "")+e.toString());
			}

			
			if (packetFragmentList != null)
			{
				packetFragmentList.setStartTime(fragStartTime);
				packetFragmentList.setDuration(fragEndTimecodeNS - fragStartTime);
			}
	                
			return packetFragmentList;
		}
	    
	   /**
	    * Crypto holder extended with what fragment preparation needs: sampleDesc (-1 for audio),
	    * the key frame flag, and the packet whose fragment list must follow buffer replacements.
	    */
	   class HTTPCryptoHolderSmooth extends HTTPCryptoHolder
		{
			   
			   public long sampleDesc = -1;
			   /**
			    * When prepareVideoPackets swaps the buffer, this packet's fragment list is reset
			    * to the new array.
			    */
			   public SmoothStreamingMediaPacket pendingFrame = null;
			   public boolean isKey = false;
			   
				public HTTPCryptoHolderSmooth(long sample, long sampleDesc, boolean isKey, int packetType,  byte[] packetData, int mp3_offset, int packetSize, SmoothStreamingMediaPacket pendingFrame) {
					
					super(sample, packetType, packetData, mp3_offset, packetSize);
					this.sampleDesc = sampleDesc;
					this.isKey = isKey;
					this.pendingFrame = pendingFrame;
				}
		}
	    
	/**
	 * Writes a video fragment: moof with mfhd, traf (tfhd, trun, sdtp and optional uuid atoms) and
	 * the mdat header, then the sample payload. Returns null on failure.
	 */
	public PacketFragmentList createVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData playReadySampleData, long lastTimecode, long requestStartTimecode)
	{
		PacketFragmentList packetFragmentList = null;

		try
		{
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
	
			// Writer input: packets, end timecode, start and duration, sample data, and a sequence
			// number taken from the entry index.
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = pendingFragment.frames;
			media.lastTimecode = lastTimecode;
			media.writeUUID = false;
            media.timescaleAdjust = 1;
			// make 1 based
			media.sequenceNumber = indexEntry.getIndex()+1;
			media.playReadySampleData = playReadySampleData;
			media.startTimecode = pendingFragment.startTime;
			media.duration = pendingFragment.duration;
	
			// fragLen covers everything but the payload, since mediaSize is added separately when
			// the payload is copied.
			int fragLen = MP4FragmentWriter.getFragmentSize(media, false);
			int mediaSize = MP4FragmentWriter.getMediaSize(media); 
			
			// small media is copied into the fragment buffer, large media is appended as separate fragments
			boolean isPacketFragment = true;
			int fragBufferLen = fragLen + mediaSize;
			
			// Above 512000 bytes of media, the buffer holds only headers and the payload arrays
			// are added to the list without copying. E.g. 600000 bytes of media yields the header
			// buffer followed by one entry per packet fragment.
			if (mediaSize > 512000)
			{
				fragBufferLen = fragLen;
				isPacketFragment = false;
			}
			
			byte[] fragBuffer = new byte[fragBufferLen];

			// Each writer returns the offset after what it wrote, so the calls must run in this
			// order.
			int moofOffset = MP4FragmentWriter.writeStartMOOF(fragBuffer, 0, context);
			int mfhdOffset = MP4FragmentWriter.writeAtomMFHD(fragBuffer, moofOffset, context, media);
			int trafOffset = MP4FragmentWriter.writeStartTRAF(fragBuffer, mfhdOffset, context);
			int trafEndOffset = MP4FragmentWriter.writeAtomTFHD(fragBuffer, trafOffset, context, media);
			int trunOffset = MP4FragmentWriter.writeAtomTRUN(fragBuffer, trafEndOffset, context, media);
			int sdtpOffset = MP4FragmentWriter.writeAtomSDTP(fragBuffer, trunOffset, context, media);
			
			int ofs2 = sdtpOffset;
			if (media.writeUUID)
				ofs2 = MP4FragmentWriter.writeAtomUUID(fragBuffer, ofs2, context, media);
			
			// PlayReady track atom only when sample data exists, that is, for passed-through or
			// encrypted output.
			if (media.playReadySampleData!=null)
				ofs2 = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fragBuffer, ofs2, context, media);
			
			ofs2 = MP4FragmentWriter.writeStopTRAF(fragBuffer, ofs2, context);
			ofs2 = MP4FragmentWriter.writeStopMOOF(fragBuffer, ofs2, context);
			ofs2 = MP4FragmentWriter.writeStartMDAT(fragBuffer, ofs2, context);
			
			packetFragmentList = new PacketFragmentList();
			
			// The header buffer is added before any payload entries, so list order is file order.
			packetFragmentList.addPacketFragment(new PacketFragment(fragBuffer, 0, fragBuffer.length));
			
			
			int maxm = media.packets.size();
			for (int i = 0; i < maxm; i++)
			{
				IMP4MediaPacket packet = media.packets.get(i);
				PacketFragmentList fl = packet.getFragmentList();
				
				Collection<IPacketFragment> cl = fl.getFragments();
				for(IPacketFragment fragment : cl)
				{
					
					if (isPacketFragment)
					{
						System.arraycopy(fragment.getBuffer(), fragment.getOffset(), fragBuffer, ofs2, fragment.getLen());
					}
					else
					{
						packetFragmentList.addPacketFragment(new PacketFragment(fragment.getBuffer(), fragment.getOffset(), fragment.getLen()));
					}
					
					// ofs2 advances in both modes, so it ends at header length plus media length.
					ofs2 += fragment.getLen();
				}
			}

			ofs2 = MP4FragmentWriter.writeStopMDAT(fragBuffer, ofs2, context);
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.getChars("", 30 + 71)+e.toString());
		}	

		return packetFragmentList;
	}

	/**
	 * Audio version of createVideoFragment: it allocates one buffer of getFragmentSize(media) and
	 * always copies the payload after the mdat header, so the list holds a single fragment.
	 */
	public PacketFragmentList createAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData playReadySampleData, long lastTimecode, long requestStartTimecode)
	{
		PacketFragmentList packetFragmentList = null;
		
		try
		{
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
	
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = pendingFragment.frames;
			media.lastTimecode = lastTimecode;
			media.writeUUID = false;
            media.timescaleAdjust = 1;
			// make 1 based
			media.sequenceNumber = indexEntry.getIndex()+1;
			media.playReadySampleData = playReadySampleData;
			media.startTimecode = pendingFragment.startTime;
			media.duration = pendingFragment.duration;

			int fragLen = MP4FragmentWriter.getFragmentSize(media);
			byte[] fragBuffer = new byte[fragLen];

			int moofOffset = MP4FragmentWriter.writeStartMOOF(fragBuffer, 0, context);
			int mfhdOffset = MP4FragmentWriter.writeAtomMFHD(fragBuffer, moofOffset, context, media);
			int trafOffset = MP4FragmentWriter.writeStartTRAF(fragBuffer, mfhdOffset, context);
			int trafEndOffset = MP4FragmentWriter.writeAtomTFHD(fragBuffer, trafOffset, context, media);
			int trunOffset = MP4FragmentWriter.writeAtomTRUN(fragBuffer, trafEndOffset, context, media);
			int sdtpOffset = MP4FragmentWriter.writeAtomSDTP(fragBuffer, trunOffset, context, media);
			
			int ofs2 = sdtpOffset;
			if (media.writeUUID)
				ofs2 = MP4FragmentWriter.writeAtomUUID(fragBuffer, ofs2, context, media);
			
			if (media.playReadySampleData!=null)
				ofs2 = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fragBuffer, ofs2, context, media);
			
			ofs2 = MP4FragmentWriter.writeStopTRAF(fragBuffer, ofs2, context);
			ofs2 = MP4FragmentWriter.writeStopMOOF(fragBuffer, ofs2, context);
			ofs2 = MP4FragmentWriter.writeStartMDAT(fragBuffer, ofs2, context);
			
			int maxm = media.packets.size();
			for (int i = 0; i < maxm; i++)
			{
				IMP4MediaPacket packet = media.packets.get(i);
				PacketFragmentList fl = packet.getFragmentList();
				
				Collection<IPacketFragment> cl = fl.getFragments();
				for(IPacketFragment fragment : cl)
				{
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), fragBuffer, ofs2, fragment.getLen());
					ofs2 += fragment.getLen();
				}
			}

			ofs2 = MP4FragmentWriter.writeStopMDAT(fragBuffer, ofs2, context);
			
			packetFragmentList = new PacketFragmentList();
			packetFragmentList.addPacketFragment(new PacketFragment(fragBuffer, 0, fragBuffer.length));
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.getChars("", -25 - 27)+e.toString());
		}	

		return packetFragmentList;
	}

	public int getSmoothStreamingMediaMajorVersion() {
		return smoothStreamingMediaMajorVersion;
	}

	public void setSmoothStreamingMediaMajorVersion(
			int smoothStreamingMediaMajorVersion) {
		this.smoothStreamingMediaMajorVersion = smoothStreamingMediaMajorVersion;
	}

	public int getSmoothStreamingMediaMinorVersion() {
		return smoothStreamingMediaMinorVersion;
	}

	public void setSmoothStreamingMediaMinorVersion(
			int smoothStreamingMediaMinorVersion) {
		this.smoothStreamingMediaMinorVersion = smoothStreamingMediaMinorVersion;
	}

	public boolean isSmoothVideo() {
		return isSmoothVideo;
	}

	public void setSmoothVideo(boolean isSmoothVideo) {
		this.isSmoothVideo = isSmoothVideo;
	}

	public boolean isSmoothAudio() {
		return isSmoothAudio;
	}

	public void setSmoothAudio(boolean isSmoothAudio) {
		this.isSmoothAudio = isSmoothAudio;
	}
	
	public IHTTPStreamerSession getHttpStreamerSession() {
		return httpStreamerSession;
	}

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession) {
		this.httpStreamerSession = httpStreamerSession;
	}

	/**
	 * Post-read pass over the buffered samples in read order. Audio sizes are summed. Video
	 * samples get 4-byte NAL length prefixes and, below major version 2, delimited NAL units, and
	 * their final sizes are summed into fragment.size. Holders with negative sample numbers are
	 * ignored.
	 */
	private final void prepareVideoPackets(SmoothStreamingPendingFragment fragment, List<HTTPCryptoHolderSmooth> bufferedItems) {
		
		long prevFoundSampleDesc = -1;
    	byte[] videoCodecConfig = null;
		H264CodecConfigParts codecConfigParts = null;
		H264CodecConfigInfo h264CodecConfigInfo = null;
		
		for (HTTPCryptoHolderSmooth bufferedItem : bufferedItems) 
		{
    		int packetType = bufferedItem.getPacketType();
            if (bufferedItem.getSample() < 0)
            	continue;
            
            byte[] data = bufferedItem.getBuffer();
            int size = bufferedItem.getSize();
            int offset = bufferedItem.getOffset();

            if (packetType == 8)
            {
            	
				fragment.size += bufferedItem.pendingFrame.getSize();
            }
            else if (packetType == 9)
            {
    	    	
    	    	// The codec config is fetched again only when the sample description differs from
    	    	// the previous holder's.
    	    	if (prevFoundSampleDesc != bufferedItem.sampleDesc)
    			{
        			codecConfigParts = null;
            		videoCodecConfig = getVideoCodecConfig(bufferedItem.sampleDesc);
            		if (videoCodecConfig != null)
            		{
                        codecConfigParts = H264Utils.breakApartAVCC(videoCodecConfig, 0, videoCodecConfig.length);
                        h264CodecConfigInfo = H264Utils.decodeAVCC(videoCodecConfig, 0);
            		}
    				prevFoundSampleDesc = bufferedItem.sampleDesc;
    			}

    	    	// Without a decoded config the length field is taken as 4 bytes and needs no
    	    	// change; e.g. a 2-byte length field is converted to 4.
    	    	int mp4LengthSize = h264CodecConfigInfo != null ? h264CodecConfigInfo.nalUnitLen : 4;
    	    	if (mp4LengthSize != 4)
            	{
                    byte[] newData = H264Utils.fixNALUnitSizeLen(data, offset, size, mp4LengthSize, 4);
                    // A null result keeps the original bytes.
                    if (newData != null)
                	{
                		data = newData;
                		offset = 0;
                		size = data.length;
                		bufferedItem.setBuffer(data);
                		bufferedItem.setOffset(offset);
                		bufferedItem.setSize(size);
                		// The packet's fragment is reset to the new array, so output and holder
                		// keep sharing one buffer.
                		bufferedItem.pendingFrame.getFragmentList().clearFragment();
                		bufferedItem.pendingFrame.getFragmentList().addPacketFragment(new PacketFragment(data, offset, size));
                	}
            	}
            	
        		if (smoothStreamingMediaMajorVersion < 2)
        		{
        			// Rebuilds the sample as delimited NAL units, passing the key flag as 1 or 2
        			// like frameType, along with the parameter sets from the config.
        			byte[] byteData = H264Utils.breakH264PacketIntoDelimitedNALUnits(data, offset, size, bufferedItem.isKey ? 1 : 2, codecConfigParts).toByteArray(false);
            		int byteOffset = 0;
            		size = byteData.length;
            		bufferedItem.setBuffer(byteData);
            		bufferedItem.setOffset(byteOffset);
            		bufferedItem.setSize(size);
            		bufferedItem.pendingFrame.getFragmentList().clearFragment();
            		bufferedItem.pendingFrame.getFragmentList().addPacketFragment(new PacketFragment(byteData, byteOffset, size));
        		} 

				fragment.size += bufferedItem.pendingFrame.getSize();
            }
		}

	}

	/**
	 * Encrypts each buffered sample in place and adds each non-null result to playReadySampleData;
	 * audio and video use their own PlayReadyUtils calls. Buffers are shared with the packets, so
	 * the fragment carries the encrypted bytes.
	 */
	private final void encryptPackets(PlayReadyEncryptor playReadyEncryptor, PlayReadyKeyInfo pushPublishPRKeyInfo, PlayReadySampleData playReadySampleData, List<HTTPCryptoHolderSmooth> bufferedItems) 
	{
		for (HTTPCryptoHolderSmooth bufferedItem : bufferedItems) 
		{
    		int packetType = bufferedItem.getPacketType();
            if (bufferedItem.getSample() < 0)
            	continue;
            
            byte[] data = bufferedItem.getBuffer();
            int size = bufferedItem.getSize();
            int offset = bufferedItem.getOffset();
            
            if (packetType == 8)
            {
            	PlayReadyEncryptionResult encResult = PlayReadyUtils.encryptAudioInPlace(playReadyEncryptor, data, offset, size);
            	if (encResult != null)
            		playReadySampleData.add(encResult);;
            }
            else if (packetType == 9)
            {
            	PlayReadyEncryptionResult encResult = PlayReadyUtils.encryptVideoInPlace(playReadyEncryptor, data, offset, size, 5);
            	if (encResult != null)
            		playReadySampleData.add(encResult);;
            }
		}
	}

	/**
	 * True when the base class holds at least one decryptor key; then file sample info is not
	 * passed through and the buffered samples go to decryptPlayReady.
	 */
	private final boolean hasPlayReadyDecryptorKeys()
	{
		return playReadyDecryptorKeys.size() > 0;
	}

}
