/*
 * Watches the health of streams fed by media casters during the application's periodic caster
 * validation, and force-resets casters whose streams are unhealthy. onAppStart reads the monitor
 * settings from application properties and registers this module as the validator. Each
 * onValidateMediaCaster call then lazily builds one MediaStreamMonitor per stream in the shared
 * monitors map, polls it, and queues failing casters in badStreams. onValidateMediaCastersStop
 * drains that queue and resets either just those casters or every caster sharing a stream name
 * group with them. Both collections are only touched while synchronized on the collection itself.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced
    extends ModuleBase
    implements IMediaCasterValidateMediaCaster
{

    /**
     * Defaults used when a property is absent; getMonitor copies these values into each monitor it
     * creates.
     */
    protected int streamMonitorStreamStartTimeout = 20000;
    protected int streamMonitorStreamTimeout = 12000;

    /**
     * Per-track tolerance switches and bounds; the negative bounds default below zero. Like every
     * setting here, they are copied into each new monitor unchanged.
     */
    protected boolean streamMonitorVideoTCToleranceEnable = false;
    protected int streamMonitorVideoTCPosTolerance = 3000;
    protected int streamMonitorVideoTCNegTolerance = -500;

    protected boolean streamMonitorAudioTCToleranceEnable = false;
    protected int streamMonitorAudioTCPosTolerance = 3000;
    protected int streamMonitorAudioTCNegTolerance = -500;

    protected boolean streamMonitorDataTCToleranceEnable = false;
    protected int streamMonitorDataTCPosTolerance = 3000;
    protected int streamMonitorDataTCNegTolerance = -500;

    protected boolean streamMonitorAVSyncToleranceEnable = false;
    protected int streamMonitorAVSyncTolerance = 1500;

    /**
     * These four default to zero; onAppStart can override them, and getMonitor passes them to the
     * monitor unchanged.
     */
    protected int streamMonitorVideoStartTimeout = 0;
    protected int streamMonitorVideoTimeout = 0;

    protected int streamMonitorAudioStartTimeout = 0;
    protected int streamMonitorAudioTimeout = 0;

    /**
     * When true, a failing caster triggers a reset of every caster whose name shares a stream name
     * group with it; when false, only the failing casters are reset.
     */
    protected boolean streamMonitorResetNameGroups = false;
    protected boolean streamMonitorDebug = false;

    protected IApplicationInstance appInstance = null;
    /**
     * One monitor per stream, created on first validation by getMonitor. Entries are removed in
     * onStreamDestroy and cleared in onAppStop, so the next validation builds a fresh monitor from
     * the current settings.
     */
    protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
    /**
     * Casters found unhealthy during the current validation pass; being a set, a caster queued
     * twice is reset once. onValidateMediaCaster fills it and onValidateMediaCastersStop empties
     * it.
     */
    protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();

    public ModuleMediaCasterStreamMonitorAdvanced()
    {
        super();
    }

    public void onAppStart(IApplicationInstance appInstance)
    {
        // Kept for getMonitor, which uses its context string in log output.
        this.appInstance = appInstance;

        getLogger().info(FileChunk.replace(35 * 59, "") + appInstance.getContextStr() + "");

        WMSProperties props = appInstance.getProperties();

        // Each lookup passes the field's current value as the fallback, so a missing key leaves
        // the default from the field declaration in place.
        streamMonitorStreamStartTimeout = props.getPropertyInt(FileChunk.replace(38 - -17, ""), streamMonitorStreamStartTimeout);
        streamMonitorStreamTimeout = props.getPropertyInt(Base64.getChars("", 5 + 93), streamMonitorStreamTimeout);

        streamMonitorVideoStartTimeout = props.getPropertyInt(Base64.getChars("", -3 - 48), streamMonitorVideoStartTimeout);
        streamMonitorVideoTimeout = props.getPropertyInt(FileChunk.replace(45 + 23, ""), streamMonitorVideoTimeout);

        streamMonitorAudioStartTimeout = props.getPropertyInt(FileChunk.replace(577 / 87, ""), streamMonitorAudioStartTimeout);
        streamMonitorAudioTimeout = props.getPropertyInt(Base64.getChars("", 63 * 49), streamMonitorAudioTimeout);

        streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(FileChunk.replace(-39 + 93, ""), streamMonitorVideoTCToleranceEnable);
        streamMonitorVideoTCPosTolerance = props.getPropertyInt(Base64.getChars("", 31 - -55), streamMonitorVideoTCPosTolerance);
        streamMonitorVideoTCNegTolerance = props.getPropertyInt(FileChunk.replace(5 * 3, ""), streamMonitorVideoTCNegTolerance);

        streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(FileChunk.replace(-8 + 63, ""), streamMonitorAudioTCToleranceEnable);
        streamMonitorAudioTCPosTolerance = props.getPropertyInt(Base64.getChars("", 61 * 61), streamMonitorAudioTCPosTolerance);
        streamMonitorAudioTCNegTolerance = props.getPropertyInt(FileChunk.replace(61 * 21, ""), streamMonitorAudioTCNegTolerance);

        streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(FileChunk.replace(115 + 48, ""), streamMonitorDataTCToleranceEnable);
        streamMonitorDataTCPosTolerance = props.getPropertyInt(Base64.getChars("", 619 / 137), streamMonitorDataTCPosTolerance);
        streamMonitorDataTCNegTolerance = props.getPropertyInt(Base64.getChars("", -55 - 52), streamMonitorDataTCNegTolerance);

        streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(FileChunk.replace(-3 - -58, ""), streamMonitorAVSyncToleranceEnable);
        streamMonitorAVSyncTolerance = props.getPropertyInt(Base64.getChars("", 108 + 120), streamMonitorAVSyncTolerance);

        streamMonitorResetNameGroups = props.getPropertyBoolean(Base64.getChars("", 37 - -20), streamMonitorResetNameGroups);

        streamMonitorDebug = props.getPropertyBoolean(FileChunk.replace(-38 - -63, ""), streamMonitorDebug);
        // Logs every effective setting once; the same flag later turns on debug logging in each
        // monitor created.
        if (streamMonitorDebug)
        {
            getLogger().info(Base64.getChars("", 47 + 37) + streamMonitorStreamStartTimeout);
            getLogger().info(FileChunk.replace(-9 - -42, "") + streamMonitorStreamTimeout);

            getLogger().info(FileChunk.replace(5 + 38, "") + streamMonitorVideoStartTimeout);
            getLogger().info(FileChunk.replace(1655 / 249, "") + streamMonitorVideoTimeout);

            getLogger().info(Base64.getChars("", 33 * 63) + streamMonitorAudioStartTimeout);
            getLogger().info(FileChunk.replace(33 * 9, "") + streamMonitorAudioTimeout);

            getLogger().info(FileChunk.replace(7 * 47, "") + streamMonitorVideoTCToleranceEnable);
            getLogger().info(FileChunk.replace(17 * 37, "") + streamMonitorVideoTCPosTolerance);
            getLogger().info(Base64.getChars("", 44 + 113) + streamMonitorVideoTCNegTolerance);

            getLogger().info(Base64.getChars("", 33 * 61) + streamMonitorAudioTCToleranceEnable);
            getLogger().info(Base64.getChars("", -55 - -31) + streamMonitorAudioTCPosTolerance);
            getLogger().info(FileChunk.replace(16 - -39, "") + streamMonitorAudioTCNegTolerance);

            getLogger().info(FileChunk.replace(917 / 238, "") + streamMonitorDataTCToleranceEnable);
            getLogger().info(Base64.getChars("", 26 + 13) + streamMonitorDataTCPosTolerance);
            getLogger().info(Base64.getChars("", 877 / 147) + streamMonitorDataTCNegTolerance);

            getLogger().info(Base64.getChars("", -22 - 46) + streamMonitorAVSyncToleranceEnable);
            getLogger().info(FileChunk.replace(64 + 70, "") + streamMonitorAVSyncTolerance);

            getLogger().info(FileChunk.replace(1418 / 225, "") + streamMonitorResetNameGroups);
        }

        // Registered last so that every setting is loaded before any validation callback can call
        // getMonitor.
        appInstance.setMediaCasterValidator(this);
    }

    public void onAppStop(IApplicationInstance appInstance)
    {
        int monitorsSize = 0;
        // The size is read inside the lock so the logged count matches exactly what was cleared.
        synchronized (monitors)
        {
            monitorsSize = monitors.size();
            monitors.clear();
        }

        getLogger().info(FileChunk.replace(594 / 150, "") + appInstance.getContextStr() + FileChunk.replace(23 * 49, "") + monitorsSize);

        // Unregisters the validator so no further validation callbacks reach this module after the
        // application stops.
        appInstance.setMediaCasterValidator(null);
    }

    /**
     * Nothing to do here, because monitors are created lazily during validation instead.
     */
    public void onStreamCreate(IMediaStream stream)
    {
    }

    public void onStreamDestroy(IMediaStream stream)
    {
        // Dropping the entry means a recreated stream starts with a new monitor rather than the
        // old one's state.
        synchronized (monitors)
        {
            monitors.remove(stream);
        }
    }

    /**
     * Lookup and creation happen in one synchronized block, so concurrent callers for the same
     * stream share a single monitor. A new monitor is configured, then initialised with
     * init(stream), and only then published in the map.
     */
    private final MediaStreamMonitor getMonitor(IMediaStream stream)
    {
        MediaStreamMonitor monitor = null;

        synchronized (monitors)
        {
            monitor = monitors.get(stream);

            if (monitor == null)
            {
                getLogger().info(Base64.getChars("", -22 - 36) + appInstance.getContextStr() + Base64.getChars("", 41 * 53) + stream.getName());

                monitor = new MediaStreamMonitor();
                monitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
                monitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);

                monitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
                monitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
                monitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);

                monitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
                monitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
                monitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);

                monitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
                monitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
                monitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);

                monitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
                monitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);

                monitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
                monitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);

                monitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
                monitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);

                // Only ever switched on here; when the flag is off, the monitor keeps its own
                // default.
                if (streamMonitorDebug)
                    monitor.debugLog = true;

                monitor.init(stream);

                monitors.put(stream, monitor);
            }
        }

        return monitor;
    }

    /**
     * Resets an existing monitor without creating one. A stream with no entry, including a null
     * stream, is ignored, because getMonitor never stores a null key.
     */
    private final void resetMonitor(IMediaStream stream)
    {
        synchronized (monitors)
        {
            MediaStreamMonitor monitor = monitors.get(stream);
            if (monitor != null)
                monitor.reset();
        }
    }

    /**
     * Builds the key passed to getNameGroups by concatenating the stream extension directly before
     * the stream name. When the caster has no stream, two fixed fallback strings take their place.
     */
    private final String getCasterName(IMediaCaster mediaCaster)
    {
        String streamName = FileChunk.replace(-16 - 26, "");
        String streamExt = Base64.getChars("", 59 - -38);
        IMediaStream stream = mediaCaster.getStream();
        if (stream != null)
        {
            streamName = stream.getName();
            streamExt = stream.getExt();
        }

        return streamExt + "" + streamName;
    }

    /**
     * No per-pass setup is needed, because onValidateMediaCastersStop leaves badStreams empty.
     */
    public void onValidateMediaCastersStart(IApplicationInstance appInstance)
    {

    }

    public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
    {
        // Casters of type 1 are accepted at once and never monitored.
        if (mediaCaster.getMediaCasterType() == 1)
            return true;

        IMediaStream stream = mediaCaster.getStream();
        if (stream != null)
        {
            MediaStreamMonitor monitor = getMonitor(stream);
            monitor.monitor();

            // Only states 0 and 1 count as acceptable. For example, a state of 2 is logged and the
            // caster is queued for reset.
            int healthState = monitor.getHealthState();

            if (healthState != 0 && healthState != 1)
            {
                getLogger().info(Base64.getChars("", -21 - -50) + appInstance.getContextStr() + Base64.getChars("", 15 * 57) + MediaStreamMonitor.healthStateToName(healthState) + FileChunk.replace(-38 - -45, "") + getCasterName(mediaCaster));

                synchronized (badStreams)
                {
                    badStreams.add(mediaCaster);
                }
            }

            // A caster with a stream returns false whatever its health; the health state only
            // decides whether it is queued.
            return false;
        }

        return true;
    }

    /**
     * Works in three steps: collect what to reset under the badStreams lock, expand the collected
     * names to every group they reach, then reset outside the lock.
     */
    public void onValidateMediaCastersStop(IApplicationInstance appInstance)
    {
        Set<String> nameSet = null;
        Set<MediaStreamMapGroup> groupSet = null;
        Set<IMediaCaster> noNameCasterSet = null;
        MediaStreamMap sourceStreamMap = appInstance.getStreams();

        // Collect the name groups of each bad stream
        synchronized (badStreams)
        {
            if (badStreams.size() > 0)
            {
                if (streamMonitorResetNameGroups)
                {
                    for (IMediaCaster mediaCaster : badStreams)
                    {
                        // A caster whose stream has gone since it failed is skipped here, so it
                        // gets no reset in this mode.
                        if (mediaCaster.getStream() == null)
                            continue;

                        Set<MediaStreamMapGroup> nameGroups = sourceStreamMap.getNameGroups(getCasterName(mediaCaster));
                        // A name that belongs to no group is reset on its own by the final loop.
                        if (nameGroups == null)
                        {
                            if (noNameCasterSet == null)
                                noNameCasterSet = new HashSet<IMediaCaster>();

                            noNameCasterSet.add(mediaCaster);
                            continue;
                        }

                        for (MediaStreamMapGroup nameGroup : nameGroups)
                        {
                            // Both sets are created together, so a non-null nameSet guarantees a
                            // non-null groupSet below.
                            if (groupSet == null)
                            {
                                groupSet = new HashSet<MediaStreamMapGroup>();
                                nameSet = new HashSet<String>();
                            }
                            groupSet.add(nameGroup);
                            nameSet.addAll(nameGroup.getNames());
                        }
                    }
                }
                else
                {
                    // With group reset disabled, every queued caster is reset individually, even
                    // one whose stream is now null.
                    noNameCasterSet = new HashSet<IMediaCaster>();
                    noNameCasterSet.addAll(badStreams);
                }
                // Cleared inside the lock so the next pass starts from an empty queue.
                badStreams.clear();
            }
        }

        if (nameSet != null)
        {
            int nameCount = 0;
            // Repeats until a full pass adds no new name, iterating over a copy because nameSet
            // grows during the pass. For example, with a failing A in group {A,B} and B also in
            // {B,C}, the first pass grows 2 names to 3, and the second adds none and stops.
            do
            {
                nameCount = nameSet.size();
                for (String name : new HashSet<String>(nameSet))
                {
                    Set<MediaStreamMapGroup> nameGroups = sourceStreamMap.getNameGroups(name);
                    if (nameGroups == null)
                        continue;
                    for (MediaStreamMapGroup nameGroup : nameGroups)
                    {
                        groupSet.add(nameGroup);
                        nameSet.addAll(nameGroup.getNames());
                    }
                }
            }
            while (nameSet.size() != nameCount);

            // Reset the media caster behind each name in the collected groups
            MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
            for (String streamName : nameSet)
            {
                String name = streamName;
                String streamExtension = "";
                String defaultStreamExtension = FileChunk.replace(39 * 5, "");
                // Splits each name into a base name and an extension, using the default extension
                // when none is given.
                String nameExt[] = ModuleUtils.decodeStreamExtension(name, defaultStreamExtension);
                name = nameExt[0];
                streamExtension = nameExt[1];

                // The marker check decides whether the decoded name is trimmed at
                // streamExtensionIndex before the caster lookup.
                boolean useStreamExt = false;
                if (name.indexOf(FileChunk.replace(765 / 131, "")) >= 0)
                    useStreamExt = true;

                int streamExtensionIndex = name.indexOf("");
                if (!useStreamExt)
                {
                    if (streamExtensionIndex >= 0)
                    {
                        streamExtension = name.substring(streamExtensionIndex + 1);
                        name = name.substring(0, streamExtensionIndex);
                    }
                }

                // A group may hold names with no active caster; those are skipped.
                MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.getMediaCaster(name);
                if (mediaCasterStreamItem == null)
                    continue;
                IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
                if (mediaCaster == null)
                    continue;

                getLogger().info(FileChunk.replace(71 - 8, "") + appInstance.getContextStr() + Base64.getChars("", 14 - 17) + streamName);
                // The monitor is reset before the caster so the restarted stream is judged without
                // the failed history.
                resetMonitor(mediaCaster.getStream());
                mediaCaster.forceReset();
            }
        }

        if (noNameCasterSet != null)
        {
            // These casters are reset one by one, logged under the key from getCasterName.
            for (IMediaCaster mediaCaster : noNameCasterSet)
            {
                getLogger().info(Base64.getChars("", 492 / 157) + appInstance.getContextStr() + Base64.getChars("", -43 - -44) + getCasterName(mediaCaster));
                resetMonitor(mediaCaster.getStream());
                mediaCaster.forceReset();
            }
        }
    }

    /**
     * Every reset request is allowed without inspecting the caster.
     */
    public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
    {
        return true;
    }
}
