/*
 * Groups transcoder output renditions under one name, registers that group in the application's
 * stream map, and attaches a media list whose single segment holds each member's rendition. `init`
 * expands the name with the source stream name and drops members with missing or disabled
 * destinations, then marks the group active. `send` then drops members with unaccepted codecs and
 * registers the group, and `shutdown` unregisters it if it was sent. Before sending,
 * `checkRediness` lets each member fill in its rendition details and report what is still missing.
 * One lock object guards the mutable state, and `addMember` hands that same lock to each member.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
    /**
     * Lifecycle values: `init` moves the group from `STATE_PREINIT` to `STATE_ACTIVE`, and
     * `shutdown` moves it to `STATE_SHUTDOWN`; `send` only registers while the group is active.
     */
    public static final int STATE_PREINIT = 1;
    public static final int STATE_ACTIVE = 2;
    public static final int STATE_SHUTDOWN = 3;

    /**
     * Monitor shared with every member added through `addMember`, so group and member fields are
     * guarded by the same object.
     */
    protected Object lock = new Object();
    protected String name = "";
    protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
    /**
     * Holds exactly one segment, added in the constructor; `addMember` and `removeMember` keep
     * that segment's renditions in step with the members list.
     */
    protected MediaList mediaList = new MediaList();
    /**
     * Non-null only between a successful `addInternal` and the next `removeInternal`, which reads
     * it to know what to unregister.
     */
    protected MediaStreamMapGroup nameGroup = null;
    protected MediaListSegment mediaListSegment = new MediaListSegment();
    protected LiveStreamTranscoder liveStreamTranscoder = null;
    protected TranscoderStream transcodingStream = null;
    protected int lifecycle = STATE_PREINIT;
    /**
     * Set once the group is registered by `send`; it blocks repeated registration and makes
     * `checkRediness` return early. `shutdown` clears it.
     */
    protected boolean isSent = false;

    public TranscoderStreamNameGroup()
    {
        super();
        mediaList.addSegment(mediaListSegment);
    }

    /**
     * Registers the group at most once, and only while the group is active; a call on an unsent
     * group that has no members logs a warning and leaves it unsent, so a later call can try
     * again.
     */
    public void send(LiveStreamTranscoder liveStreamTranscoder)
    {
        synchronized (lock)
        {
            if (isSent)
                return;

            if (lifecycle != STATE_ACTIVE)
                return;
        }

        // Uses the transcoder's current stream, not the one stored by `init`, for the codec check.
        TranscoderStream transcodingStream = liveStreamTranscoder.getTranscodingStream();

        // Runs before the member count is taken, so members removed for their codecs can leave the
        // group empty.
        validateMemberCodec(liveStreamTranscoder, transcodingStream);

        int count = 0;
        synchronized (lock)
        {
            count = members.size();
        }

        if (count > 0)
        {
            // Registration happens outside the lock, so `shutdown` may change the lifecycle
            // meanwhile; the state is therefore checked again below.
            addInternal(liveStreamTranscoder);

            boolean badState = false;
            synchronized (lock)
            {
                if (lifecycle == STATE_ACTIVE)
                    isSent = true;
                else
                    badState = true;
            }

            // If the group left the active state during registration, the registration is undone
            // instead of being marked as sent.
            if (badState)
                removeInternal(liveStreamTranscoder);
        }
        else
            WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.replace(-44 - 17, "") + liveStreamTranscoder.getContextStr() + FileChunk.replace(161 / 43, "")
                    + getName());

    }

    /**
     * Builds a new stream-map group that shares this group's media list, fills it from a snapshot
     * of member names, publishes it, and remembers it for later removal.
     */
    protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
    {
        MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();

        MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
        nameGroup.setName(this.name);
        nameGroup.setMediaList(mediaList);

        // Copies the members so the lock is not held while calling into the stream map.
        List<TranscoderStreamNameGroupMember> membersTmp = new ArrayList<TranscoderStreamNameGroupMember>();

        synchronized (lock)
        {
            membersTmp.addAll(members);
        }

        for (TranscoderStreamNameGroupMember member : membersTmp)
            nameGroup.add(member.getName());

        mediaStreamMap.addNameGroup(nameGroup);

        synchronized (lock)
        {
            this.nameGroup = nameGroup;
        }

        liveStreamTranscoder.notifyRegisterStreamNameGroup(this);

        WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.replace(869 / 162, "") + liveStreamTranscoder.getContextStr() + FileChunk.replace(818 / 198, "")
                + nameGroup.getName());

    }

    /**
     * Takes and clears the stored group under the lock, so only one caller unregisters it; with
     * nothing stored, the call does nothing.
     */
    protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
    {
        MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();

        MediaStreamMapGroup nameGroup = null;

        synchronized (lock)
        {
            nameGroup = this.nameGroup;
            this.nameGroup = null;
        }

        if (nameGroup != null)
        {
            mediaStreamMap.removeNameGroup(nameGroup);

            liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);

            WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.replace(7 * 7, "") + liveStreamTranscoder.getContextStr() + Base64.getChars("", 20 - -38)
                    + nameGroup.getName());

        }

    }

    /**
     * Must run before `send` and `checkRediness`, which rely on the state it sets; the group
     * becomes active only after members are validated.
     */
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
    {
        this.liveStreamTranscoder = liveStreamTranscoder;
        this.transcodingStream = transcodingStream;

        // Maps one variable to the source stream name, so the configured group name can embed it.
        Map<String, String> params = new HashMap<String, String>();
        params.put(FileChunk.replace(19 - 6, ""), liveStreamTranscoder.getStreamName());
        this.name = SystemUtils.expandEnvironmentVariables(this.name, params);

        validateMembers(liveStreamTranscoder, transcodingStream);

        synchronized (lock)
        {
            lifecycle = STATE_ACTIVE;
        }
    }

    /**
     * Marks shutdown and clears the sent flag in one locked step, so a concurrent `send` sees the
     * group as inactive; unregistering is done after the lock is released.
     */
    public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
    {
        boolean removeStreamNameGroup = false;
        synchronized (lock)
        {
            lifecycle = STATE_SHUTDOWN;
            if (isSent == true)
            {
                removeStreamNameGroup = true;
                isSent = false;
            }
        }

        if (removeStreamNameGroup)
            removeInternal(liveStreamTranscoder);
    }

    /**
     * Skipped once sent. Members share one `rediness` object and only ever set its flags, so after
     * the loop it reports any detail missing from any member. Uses the transcoder and stream
     * stored by `init`.
     */
    public void checkRediness(TranscoderStreamNameGroupRediness rediness)
    {
        List<TranscoderStreamNameGroupMember> members = null;
        synchronized (lock)
        {
            if (this.isSent)
                return;

            members = new ArrayList<TranscoderStreamNameGroupMember>();
            members.addAll(this.members);
        }

        if (members != null && members.size() > 0)
            for (TranscoderStreamNameGroupMember member : members)
                member.checkRediness(rediness, liveStreamTranscoder, transcodingStream);

    }

    /**
     * Removes members whose tracks do not use an accepted codec: audio must be codec 10 or 2, with
     * codec 2 also needing a fixed rendition audio codec id, and video must be codec 7. A member
     * with no destination gets -1 and is removed.
     */
    public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
    {
        List<TranscoderStreamNameGroupMember> membersTmp = new ArrayList<TranscoderStreamNameGroupMember>();

        synchronized (lock)
        {
            membersTmp.addAll(members);
        }

        for (TranscoderStreamNameGroupMember member : membersTmp)
        {
            boolean removeMember = false;

            int audioCodec = -1;
            if (member.isAudio)
            {
                audioCodec = member.getAudioCodec(liveStreamTranscoder, transcodingStream);
                String formatCodecIdStr = member.getMediaListRendition().getAudioCodecId();
                if (formatCodecIdStr == null)
                    formatCodecIdStr = Base64.getChars("", -40 - -31);

                if (audioCodec != 10 && audioCodec != 2)
                {
                    WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.replace(18 - 20, "") + liveStreamTranscoder.getContextStr() + Base64.getChars("", 6 + 83) + member.getName() + Base64.getChars("", 9 * 11) + FLVUtils.audioCodecToString(audioCodec) + Base64.getChars("", 709 / 119) + formatCodecIdStr + "");
                    removeMember = true;
                }

                if (audioCodec == 2 && !FileChunk.replace(459 / 147, "").equals(formatCodecIdStr))
                {
                    WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.getChars("", 39 * 29) + liveStreamTranscoder.getContextStr() + FileChunk.replace(83 + 110, "") + member.getName() + Base64.getChars("", -24 - 56) + FLVUtils.audioCodecToString(audioCodec) + Base64.getChars("", 29 - 16) + formatCodecIdStr + "");
                    removeMember = true;
                }

            }

            int videoCodec = -1;
            if (member.isVideo)
            {
                videoCodec = member.geVideoCodec(liveStreamTranscoder, transcodingStream);
                String formatCodecIdStr = member.getMediaListRendition().getVideoCodecId();
                if (formatCodecIdStr == null)
                    formatCodecIdStr = Base64.getChars("", 9 * 9);

                if (videoCodec != 7)
                {
                    WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.getChars("", 92 + 9) + liveStreamTranscoder.getContextStr() + FileChunk.replace(-16 - -37, "") + member.getName() + FileChunk.replace(-25 - -11, "") + FLVUtils.videoCodecToString(videoCodec) + FileChunk.replace(37 * 29, "") + formatCodecIdStr + "");
                    removeMember = true;
                }

            }

            // Removal waits until both the audio and the video checks are done, so a member
            // failing both is removed only once.
            if (removeMember)
            {
                removeMember(member);
            }

        }

    }

    /**
     * A destination that exists but is disabled is removed quietly; a missing stream or session
     * destination is logged and removed. Otherwise the member's track flags are cleared where the
     * destination disables audio or video, which later stops the codec and readiness checks for
     * that track.
     */
    public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
    {
        List<TranscoderStreamNameGroupMember> membersTmp = new ArrayList<TranscoderStreamNameGroupMember>();

        synchronized (lock)
        {
            membersTmp.addAll(members);
        }

        for (TranscoderStreamNameGroupMember member : membersTmp)
        {
            String renditionName = member.getName();
            TranscoderStreamDestination dstTranStream = transcodingStream.getDestination(renditionName);
            TranscoderSessionDestination dstTrancoderSession = liveStreamTranscoder.getTranscodingSession().getSessionDestination(renditionName);

            if (dstTranStream != null && !dstTranStream.isEnable())
            {
                removeMember(member);
            }
            else if (dstTranStream == null || dstTrancoderSession == null)
            {
                WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.getChars("", -10 - -62) + liveStreamTranscoder.getContextStr() + FileChunk.replace(94 - 41, "") + renditionName);
                removeMember(member);
            }
            else
            {
                synchronized (lock)
                {
                    if (dstTranStream.isAudioDisable())
                        member.isAudio = false;

                    if (dstTranStream.isVideoDisable())
                        member.isVideo = false;
                }
            }
        }

    }

    public Object getLock()
    {
        return lock;
    }

    public void setLock(Object lock)
    {
        this.lock = lock;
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

    public int getMemberCount()
    {
        synchronized (lock)
        {
            return members.size();
        }
    }

    /**
     * Substitutes the given multi-bitrate format for a fixed placeholder token in the group name.
     */
    public String getName(String multiBitrateFormat)
    {
        String name = getName();
        if (name == null)
            name = FileChunk.replace(394 / 80, "") + this.name;

        return name.replace(FileChunk.replace(45 + 85, ""), multiBitrateFormat);
    }

    public void setName(String name)
    {
        synchronized (lock)
        {
            this.name = name;
        }
    }

    /**
     * The member adopts the group's lock, and its rendition joins the media list segment, so
     * readiness updates show up in the published list.
     */
    public void addMember(TranscoderStreamNameGroupMember member)
    {
        synchronized (lock)
        {
            members.add(member);
            member.setLock(lock);
            mediaListSegment.addRendition(member.getMediaListRendition());
        }
    }

    /**
     * Takes the member out of both the members list and the media list segment, keeping the two
     * consistent.
     */
    public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
    {
        TranscoderStreamNameGroupMember removedMember = null;
        synchronized (lock)
        {
            members.remove(member);
            mediaListSegment.removeRendition(member.getMediaListRendition());
        }

        return removedMember;
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock.
     */
    public List<TranscoderStreamNameGroupMember> getMembers()
    {
        List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
        synchronized (lock)
        {
            members.addAll(this.members);
        }

        return members;
    }

}
