/*
 * One rendition within a name group. It is matched by name against a transcoder stream destination
 * and a session destination. `getAudioCodec` and `geVideoCodec` resolve passthrough destinations
 * to the source codec, so the group can check codecs. `checkRediness` fills the shared media list
 * rendition with bitrate, a codec string and display size, and flags what is still missing. Once
 * nothing is missing, the `isAllReady` latch stops further work. The group replaces the lock with
 * its own when the member is added.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
    protected Object lock = new Object();
    protected String name = "";
    /**
     * The same instance the group places in its media list segment, so values set here appear
     * directly in the published list.
     */
    protected MediaListRendition mediaListRendition = new MediaListRendition();
    /**
     * Cleared by the group's `validateMembers` when the destination disables that track; while
     * false, the codec getters return -1 and `checkRediness` skips the track.
     */
    protected boolean isVideo = true;
    protected boolean isAudio = true;
    /**
     * Latched true by `checkRediness` once a pass finds nothing missing, and never reset in this
     * class.
     */
    protected boolean isAllReady = false;

    public Object getLock()
    {
        return lock;
    }

    public void setLock(Object lock)
    {
        this.lock = lock;
    }

    /**
     * Returns -1 when audio is off, when either destination is missing, or when the destination
     * has no audio settings. A passthrough setting is replaced by the source codec; for example,
     * passthrough with a source audio codec of 10 returns 10.
     */
    public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
    {
        int retv = -1;
        if (isAudio)
        {
            TranscoderStreamDestination dstTranStream = transcodingStream.getDestination(this.name);

            TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
            TranscoderSessionDestination dstTrancoderSession = transcoderSession.getSessionDestination(this.name);

            if (dstTranStream != null && dstTrancoderSession != null)
            {
                TranscoderStreamDestinationAudio dstAudio = dstTranStream.getAudio();
                if (dstAudio != null)
                {
                    retv = dstAudio.getCodec();
                    if (retv == TranscoderStream.TRANSCODING_PASSTHROUGH)
                        retv = transcoderSession.getSourceAudioCodec();
                }
            }
        }

        return retv;
    }

    /**
     * Resolves the video codec in the same way as `getAudioCodec`: -1 for an off track, a missing
     * destination or no video settings, and the source codec in place of passthrough.
     */
    public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
    {
        int retv = -1;
        if (isVideo)
        {
            TranscoderStreamDestination dstTranStream = transcodingStream.getDestination(this.name);

            TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
            TranscoderSessionDestination dstTrancoderSession = transcoderSession.getSessionDestination(this.name);

            if (dstTranStream != null && dstTrancoderSession != null)
            {
                TranscoderStreamDestinationVideo dstVideo = dstTranStream.getVideo();
                if (dstVideo != null)
                {
                    retv = dstVideo.getCodec();
                    if (retv == TranscoderStream.TRANSCODING_PASSTHROUGH)
                        retv = transcoderSession.getSourceVideoCodec();
                }
            }
        }

        return retv;
    }

    /**
     * Does nothing while either destination is missing, so no flags are raised and the member
     * stays unready until a later pass. If the stream destination is disabled, both tracks are
     * skipped, nothing is flagged, and the member becomes ready with only its name set.
     */
    public void checkRediness(TranscoderStreamNameGroupRediness rediness, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
    {
        synchronized (lock)
        {
            if (isAllReady)
                return;
        }

        TranscoderStreamDestination dstTranStream = transcodingStream.getDestination(this.name);

        TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
        TranscoderSessionDestination dstTrancoderSession = transcoderSession.getSessionDestination(this.name);

        if (dstTranStream != null && dstTrancoderSession != null)
        {
            // The rendition name is the destination stream extension followed directly by the
            // destination stream name.
            String renditionName = dstTrancoderSession.getDstStreamExt() + "" + dstTrancoderSession.getDstStreamName();
            mediaListRendition.setName(renditionName);
            boolean bitrateMissing = false;
            boolean videoCodecIdMissing = false;
            boolean audioCodecIdMissing = false;
            boolean sizeMissing = false;

            if (dstTranStream.isEnable() && isAudio)
            {
                TranscoderStreamDestinationAudio dstAudio = dstTranStream.getAudio();
                if (dstAudio == null)
                {
                    // no audio destination: nothing is reported as missing
                }
                else
                {
                    int codec = dstAudio.getCodec();
                    if (codec == TranscoderStream.TRANSCODING_PASSTHROUGH)
                    {
                        // Passthrough audio takes its bitrate from the source, which may not be
                        // known yet early in the session.
                        if (transcoderSession.isSourceAudioBitrateAvailable())
                            mediaListRendition.setBitrateAudio((int) transcoderSession.getSourceAudioBitrate());
                        else
                            bitrateMissing = true;

                        codec = transcoderSession.getSourceAudioCodec();
                        if (codec != -1)
                        {
                            // For source codecs 10 and 2, the codec string comes from the detected
                            // session audio codec info, which may still be absent; any other codec
                            // builds the string from the codec id alone.
                            if (codec == 10)
                            {
                                MediaCodecInfoAudio codecInfo = transcoderSession.getSessionAudio().getCodecInfo();
                                if (codecInfo != null)
                                    mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
                                else
                                    audioCodecIdMissing = true;
                            }
                            else if (codec == 2)
                            {
                                MediaCodecInfoAudio codecInfo = transcoderSession.getSessionAudio().getCodecInfo();
                                if (codecInfo != null)
                                    mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
                                else
                                    audioCodecIdMissing = true;
                            }
                            else
                            {
                                MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
                                codecInfo.setCodecId(codec);
                                mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
                            }
                        }
                        else
                            audioCodecIdMissing = true;
                    }
                    else if (codec == 10 || codec == 9)
                    {
                        int bitrate = dstAudio.getBitrate();
                        if (bitrate > 0)
                            mediaListRendition.setBitrateAudio(bitrate);
                        else
                            bitrateMissing = true;

                        MediaCodecInfoAudio codecInfo = null;
                        TranscoderSessionAudioEncode audioEncode = transcoderSession.getSessionAudio().getEncode(this.name);
                        if (audioEncode != null)
                            codecInfo = audioEncode.getCodecInfo();

                        if (codecInfo != null)
                            mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
                        else
                            audioCodecIdMissing = true;

                    }
                    else
                    {
                        // Other encoded codecs can never report a missing codec id; only a
                        // non-positive configured bitrate is flagged.
                        int bitrate = dstAudio.getBitrate();
                        if (bitrate > 0)
                            mediaListRendition.setBitrateAudio(bitrate);
                        else
                            bitrateMissing = true;

                        MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
                        codecInfo.setCodecId(codec);
                        mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
                    }

                }
            }

            if (dstTranStream.isEnable() && isVideo)
            {
                TranscoderStreamDestinationVideo dstVideo = dstTranStream.getVideo();
                // Unlike audio, a missing video destination flags bitrate, codec id and size all
                // as missing.
                if (dstVideo == null)
                {
                    bitrateMissing = true;
                    videoCodecIdMissing = true;
                    sizeMissing = true;
                }
                else
                {
                    int codec = dstVideo.getCodec();
                    if (codec == TranscoderStream.TRANSCODING_PASSTHROUGH)
                    {
                        if (transcoderSession.isSourceVideoBitrateAvailable())
                            mediaListRendition.setBitrateVideo((int) transcoderSession.getSourceVideoBitrate());
                        else
                            bitrateMissing = true;

                        codec = transcoderSession.getSourceVideoCodec();
                        if (codec != -1)
                        {
                            // Only passthrough codec 7 takes its codec string and display size
                            // from the detected session video info; other passthrough codecs set a
                            // codec string but neither set nor flag the size.
                            if (codec == 7)
                            {
                                MediaCodecInfoVideo codecInfo = transcoderSession.getSessionVideo().getCodecInfo();
                                if (codecInfo != null)
                                {
                                    mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
                                    mediaListRendition.setSize(codecInfo.getDisplayWidth(), codecInfo.getDisplayHeight());
                                }
                                else
                                {
                                    videoCodecIdMissing = true;
                                    sizeMissing = true;
                                }
                            }
                            else
                            {
                                MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
                                codecInfo.setCodecId(codec);
                                mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
                            }
                        }
                        else
                        {
                            videoCodecIdMissing = true;
                            sizeMissing = true;
                        }
                    }
                    else if (codec == 7 || codec == 8)
                    {
                        int bitrate = dstVideo.getBitrate();
                        if (bitrate > 0)
                            mediaListRendition.setBitrateVideo(bitrate);
                        else
                            bitrateMissing = true;

                        MediaCodecInfoVideo codecInfo = null;
                        TranscoderSessionVideoEncode videoEncode = transcoderSession.getSessionVideo().getEncode(this.name);
                        if (videoEncode != null)
                            codecInfo = videoEncode.getCodecInfo();

                        if (codecInfo != null)
                        {
                            mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
                            mediaListRendition.setSize(codecInfo.getDisplayWidth(), codecInfo.getDisplayHeight());
                        }
                        else
                        {
                            videoCodecIdMissing = true;
                            sizeMissing = true;
                        }
                    }
                    else
                    {
                        int bitrate = dstVideo.getBitrate();
                        if (bitrate > 0)
                            mediaListRendition.setBitrateVideo(bitrate);
                        else
                            bitrateMissing = true;

                        MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
                        codecInfo.setCodecId(codec);
                        mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
                    }

                }
            }

            // Flags are only raised, never cleared, because the readiness object is shared by
            // every member in the pass.
            if (bitrateMissing)
                rediness.bitrateMissing = true;

            if (audioCodecIdMissing)
                rediness.audioCodecIdMissing = true;

            if (videoCodecIdMissing)
                rediness.videoCodecIdMissing = true;

            if (sizeMissing)
                rediness.sizeMissing = true;

            synchronized (lock)
            {
                // Becomes ready only when this pass found every checked detail present.
                if (!bitrateMissing && !audioCodecIdMissing && !videoCodecIdMissing && !sizeMissing)
                    this.isAllReady = true;
            }
        }

    }

    /**
     * Substitutes `transName` for a fixed placeholder token in the member name.
     */
    public String getName(String transName)
    {
        String name = getName();
        if (name == null)
            name = Base64.getChars("", 467 / 134) + this.name;

        return name.replace(FileChunk.replace(56 + 102, ""), transName);
    }

    public String getName()
    {
        String name = "";
        synchronized (lock)
        {
            name = this.name;
        }

        return name;
    }

    public void setName(String name)
    {
        synchronized (lock)
        {
            this.name = name;
        }
    }

    public MediaListRendition getMediaListRendition()
    {
        MediaListRendition retv = null;
        synchronized (lock)
        {
            retv = this.mediaListRendition;
        }

        return retv;
    }

}
