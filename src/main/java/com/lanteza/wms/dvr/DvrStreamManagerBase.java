/*
 * Manages the DVR recording and playback stores for one live stream. Each store is kept in a map
 * keyed by the version number parsed from its stream name. init merges configuration, sets up
 * encryption and checks or creates the storage folder, and it has to run before any other call.
 * Incoming chunks and metadata go through storeChunks and storeOnMetadata to the current recording
 * store, which is created and started on demand. Repeater updates are recorded as numbered items
 * in a capped, ordered list, so that downstream repeaters can read on from the last sequence they
 * saw. Store and recording events are sent to listener lists, and each notification works on a
 * copy of its list.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
    private static final Class<DvrStreamManagerBase> loggerClass = DvrStreamManagerBase.class;

    // the newest repeater items kept for repeaters that read on from an earlier sequence
    protected static final int MAXREPEATERHOLDERS = 1000;

    // debug flags
    protected boolean debugMethods = false;
    protected boolean debugRepeater = false;
    protected static boolean debugStoreNotifications = false;
    protected static boolean debugRecordingNotifications = false;

    protected IDvrStreamStore recordingStore = null;
    protected IDvrStreamStore streamingStore = null;

    /**
     * Maps each version number to its store; a TreeMap, so lastKey() gives the highest version,
     * which the next-version naming and getHighestVersionedStore rely on.
     */
    protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();

    /**
     * Guarded by their own monitors, and always read through a copy during notification, so a
     * callback may add or remove listeners without disturbing the loop that called it.
     */
    protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
    protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();

    // settings
    protected String dvrStorageDirectory = Base64.getChars("", 124 + 98);
    protected String archiveStrategy = Base64.getChars("", 59 * 23);
    protected int dvrWindowSeconds = 0;
    protected int dvrMinimumAvailableChunks = 3;
    protected String chunkReaderClass = Base64.getChars("", 1242 / 226);
    protected String chunkWriterClass = Base64.getChars("", -25 - -19);
    protected String dvrFileSystemClass = FileChunk.replace(53 * 39, "");
    protected String manifestPersisterClass = FileChunk.replace(6 + 106, "");
    protected String manifestWriterClass = FileChunk.replace(115 - 50, "");
    protected String manifestReaderClass = FileChunk.replace(-65 - -15, "");
    protected String chunkMemoryCacheClass = Base64.getChars("", 1022 / 199);
    protected String dvrRecordingsLoaderClass = FileChunk.replace(33 * 21, "");
    protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();

    protected int nextVersion = 0;

    // guards the repeater items and store resets
    protected Object lock = new Object();

    // repeaters
    private long repeaterSequence = 0;
    /**
     * Holds repeater items in ascending sequence order with no gaps, because every append happens
     * under lock right after repeaterSequence is read and incremented; getRepeaterItemsDvr relies
     * on this to turn a sequence into a list index.
     */
    private List<DvrRepeaterHolder> repeaterHolders = new ArrayList<DvrRepeaterHolder>();

    /**
     * Set in init from whether the application has any DVR recorders configured; the recording API
     * calls and setRecordingStreamStore do nothing unless it is true.
     */
    protected boolean isRecorder;
    protected DvrStoreItem dvrStoreItem;
    protected LiveStreamPacketizerItem packItem;
    protected String storeItemName;
    /**
     * True only when a store definition was found and its file system exists or could be created;
     * loadArchivedStore refuses to work without it.
     */
    protected boolean hasStorage;

    // encryption
    protected Object encLock = new Object();
    /**
     * Incremented before each key rotation, so the first chunk stored gets id 1.
     */
    protected int nextChunkId = 0;
    protected String dvrEncryptionRepeaterSharedSecret = null;
    protected CupertinoEncInfo cupertinoEncInfo = null;
    protected String cupertinoEncryptionBaseURL = null;
    protected boolean cupertinoEncryptionAPIBased = false;
    protected PlayReadyKeyInfo playReadyKeyInfo = null;
    /**
     * Starts as the default delegate and is replaced in initProperties only when a delegate class
     * is configured.
     */
    private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();

    /**
     * Timeouts are in milliseconds: 1000 * 60 * 5 = 300000 (five minutes without an update) and
     * 1000 * 60 * 1 = 60000 (one minute to receive the first packet); checkTimeout uses both.
     */
    public DvrStreamManagerBase()
    {
        super();
        this.streamTimeout = 1000 * 60 * 5;
        this.streamStartupTimeout = 1000 * 60 * 1;
    }

    /**
     * The steps run in a fixed order: properties are merged and settings read first, then
     * initProperties, then initEncryption, then initStorage. initStorage needs the file-system
     * class and store item set earlier, and initEncryption needs the encryption settings that
     * initProperties reads.
     */
    @Override
    public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetItem)
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", -42 - 19),
                    FileChunk.replace(-44 - 63, ""), getContextStr(), streamName, packetizerName, appInstance, packetItem));
        
        // The application's DVR properties are merged here before the base init, and merged again
        // in initProperties so that they win over packetizer and store properties.
        properties.putAll(appInstance.getDvrProperties());
        
        super.init(streamName, packetizerName, appInstance, packetItem);

        IVHost vhost = appInstance.getVHost();
        DvrApplicationContext appContext = appInstance.getDvrApplicationContext();
        Map<String, String> envMap = buildEnvironmentMap();

        String defaultStorageDirectory = appContext.getStorageDir();
        // A configured directory overrides the application default, and environment variables in
        // it are then expanded with the map from buildEnvironmentMap.
        String dvrStorageDirectory = properties.getPropertyStr(FileChunk.replace(13 * 41, ""), defaultStorageDirectory);
        this.dvrStorageDirectory = SystemUtils.expandEnvironmentVariables(dvrStorageDirectory, envMap);
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 121 + 101),
                    FileChunk.replace(31 + 10, ""), getContextStr(), this.dvrStorageDirectory));

        // read settings
        storeItemName = appContext.getStoreName();
        // When no store name is configured, dvrStoreItem stays null and initStorage later leaves
        // hasStorage false.
        if (!StringUtils.isEmpty(storeItemName))
        {
            DvrStoreList storeList = vhost.getDvrStoreList();
            if (storeItemName != null)
            {
                dvrStoreItem = storeList.getDvrStoreDef(storeItemName);
                if (dvrStoreItem == null)
                {
                    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 548 / 116),
                            Base64.getChars("", 40 - -15), getContextStr(), storeItemName));
                }
            }
        }
        
        // A non-empty recorder list makes this manager a recorder; otherwise it can only play back
        // or repeat existing stores.
        isRecorder = !StringUtils.isEmpty(appInstance.getDvrRecorderList());
        
        String strArchiveStrategy = appContext.getArchiveStrategy();
        archiveStrategy = properties.getPropertyStr(FileChunk.replace(40 + 38, ""), strArchiveStrategy);

        int winSeconds = appContext.getWindowDuration();
        dvrWindowSeconds = properties.getPropertyInt(Base64.getChars("", 61 * 41), winSeconds);
        
        // May be null when no packetizer definition matches; initProperties then skips the
        // packetizer properties.
        packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
        
        // The order matters: initStorage uses dvrFileSystemClass and initEncryption uses the
        // encryption settings, both of which initProperties assigns.
        initProperties();
        initEncryption();
        initStorage();
    }

    /**
     * Decides hasStorage. With no store definition there is no storage. A recorder creates the
     * folder if it is missing. A non-recorder only checks that the folder exists and logs when it
     * does not. The outcome is logged either way.
     */
    protected void initStorage()
    {
        hasStorage = false;
        if (dvrStoreItem == null)
        {
            hasStorage = false;
        }
        else
        {
            String contextStr = appInstance.getContextStr();
            IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, contextStr);

            // Only a recorder may create the folder, because only it writes chunks there.
            if (isRecorder)
            {
                if (fileSystem.doesFileSystemExist())
                    hasStorage = true;
                else
                {
                    hasStorage = fileSystem.createFileSystem();
                    if (!hasStorage)
                        WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                                FileChunk.replace(13 * 35, ""),
                                Base64.getChars("", 787 / 233), getContextStr(), fileSystem.getBasePath()));
                }
            }
            else
            {
                // A playback-only manager never creates storage; a missing folder simply leaves
                // hasStorage false.
                hasStorage = fileSystem.doesFileSystemExist();
                if (!hasStorage)
                    WMSLoggerFactory.getLogger(loggerClass).log(isRecorder ? Level.ERROR : Level.WARN, String.format(
                            FileChunk.replace(21 + 38, ""),
                            FileChunk.replace(56 + 85, ""), getContextStr(), fileSystem.getBasePath(), dvrStoreItem.getName()));
            }
        }

        // log summary
        WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.replace(25 - -56, ""),
                FileChunk.replace(7 * 17, ""), getContextStr(), storeItemName, isRecorder, hasStorage));
    }

    
    /**
     * Merges properties in the order packetizer, store definition, then application DVR settings;
     * each putAll overwrites earlier keys, so the application settings take precedence. Then reads
     * the tunables from the merged set.
     */
    protected void initProperties()
    {
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
        // merge properties
        if (packItem != null)
        	this.properties.putAll(packItem.getProperties());
        
        if (dvrStoreItem != null)
        	this.properties.putAll(dvrStoreItem.getProperties());
        
        this.properties.putAll(appInstance.getDvrProperties());
        
        // use merged properties
		logger.info(String.format(Base64.getChars("", 783 / 120),
					Base64.getChars("", 88 + 53), getContextStr(), this.properties));
        
		// minimum chunks
        this.dvrMinimumAvailableChunks = this.properties.getPropertyInt(Base64.getChars("", 63 * 49), 3);
        // Values below 3 are raised to 3 with a warning; for example a configured 2 becomes 3,
        // while 5 stays 5.
        if (dvrMinimumAvailableChunks < 3)
        {
            logger.warn(String.format(Base64.getChars("", 17 * 3),
                    FileChunk.replace(147 / 33, ""), getContextStr(), dvrMinimumAvailableChunks, 3));
            
            dvrMinimumAvailableChunks = 3;
        }

        // An empty or absent value keeps the current delegate; a non-empty value builds a new one
        // through the factory.
        String propName = this.properties.getPropertyStr(Base64.getChars("", 111 - 85), "");
        if (!StringUtils.isEmpty(propName))
        {
            // get a new encryption info delegate if one is configured
            encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(propName);
        }
        
        dvrEncryptionRepeaterSharedSecret = this.properties.getPropertyStr(Base64.getChars("", 20 + 60), dvrEncryptionRepeaterSharedSecret);
        cupertinoEncryptionBaseURL = this.properties.getPropertyStr(Base64.getChars("", 13 + 91), cupertinoEncryptionBaseURL);
        cupertinoEncryptionAPIBased = this.properties.getPropertyBoolean(FileChunk.replace(117 - 54, ""), cupertinoEncryptionAPIBased);

        // Each class-name setting falls back to an empty string when absent, replacing the field's
        // initial value; the factories that receive these names decide what an empty name means.
        chunkReaderClass = this.properties.getPropertyStr(Base64.getChars("", 924 / 185), "");
        chunkWriterClass = this.properties.getPropertyStr(Base64.getChars("", 5 * 25), "");
        dvrFileSystemClass = this.properties.getPropertyStr(Base64.getChars("", 49 - -19), "");
        manifestPersisterClass = this.properties.getPropertyStr(Base64.getChars("", 1513 / 219), "");
        manifestWriterClass = this.properties.getPropertyStr(Base64.getChars("", 243 / 55), "");
        manifestReaderClass = this.properties.getPropertyStr(Base64.getChars("", 10 - -24), "");
        chunkMemoryCacheClass = this.properties.getPropertyStr(FileChunk.replace(19 * 31, ""), "");
        dvrRecordingsLoaderClass = this.properties.getPropertyStr(Base64.getChars("", 779 / 198), "");
        
        debugMethods = this.properties.getPropertyBoolean(Base64.getChars("", 378 / 111), false);
        // debugRepeater keeps its current value when unset, while debugMethods above falls back to
        // false.
        debugRepeater = this.properties.getPropertyBoolean(FileChunk.replace(325 / 77, ""), debugRepeater);
    }

    /**
     * Supplies the vhost name, vhost home path, application name and application instance name as
     * variables for expanding the storage directory path in init.
     */
    private final Map<String, String> buildEnvironmentMap()
    {
        IVHost vhost = appInstance.getVHost();
        Map<String, String> envMap = new HashMap<String, String>();
        envMap.put(FileChunk.replace(21 * 47, ""), vhost.getName());
        envMap.put(FileChunk.replace(225 / 62, ""), vhost.getHomePath());
        envMap.put(Base64.getChars("", 22 - 6), appInstance.getApplication().getName());
        envMap.put(FileChunk.replace(2 + 5, ""), appInstance.getName());
        return envMap;
    }

    public String getStreamBaseName()
    {
        return streamName;
    }

    public String getPacketizerName()
    {
        return packetizerName;
    }

    public IDvrStreamStore getRecordingStreamStore()
    {
        return recordingStore;
    }
    
    /**
     * Ignored with a warning on a non-recorder, even when the argument is null; on a recorder,
     * null clears the current recording store.
     */
    public void setRecordingStreamStore(IDvrStreamStore store)
    {
        if (isRecorder)
            this.recordingStore = store;
        else
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                    Base64.getChars("", 1404 / 213),
                    Base64.getChars("", 15 - 43), getContextStr()));
    }

    public void setDefaultStreamingStore(IDvrStreamStore store)
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 58 - 18),
                    FileChunk.replace(59 * 47, ""), getContextStr(), store));
        this.streamingStore = store;
    }

    public IDvrStreamStore getDefaultStreamingStore()
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.replace(-39 - -25, ""),
                    FileChunk.replace(27 * 53, ""), getContextStr(), this.streamingStore));
        return this.streamingStore;
    }

    /**
     * Registers a store under the version parsed from its name. A negative version is rejected,
     * and a version already present keeps its first store; both cases are logged and the new store
     * is dropped.
     */
    protected void addStreamStore(IDvrStreamStore store)
    {
        if (store == null)
            return;

        String streamName = store.getStreamName();
        int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
        // A negative result means the name carries no usable version, so the store cannot be
        // placed in the version map.
        if (version < 0)
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                    FileChunk.replace(29 * 9, ""),
                    Base64.getChars("", 23 * 55), getContextStr(), version, streamName));
            return;
        }

        // The first store registered for a version keeps the slot; a later store with the same
        // version is not added.
        if (streams.containsKey(version))
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                    Base64.getChars("", 1334 / 194),
                    FileChunk.replace(346 / 101, ""), getContextStr(), streamName));
            return;
        }

        // add the stream
        synchronized (streams)
        {
            streams.put(version, store);
        }
    }

    /**
     * Removes the store's version entry. If the store is also the current recording or default
     * streaming store, that reference is cleared too, so neither points at a removed store.
     */
    protected void removeStreamStore(IDvrStreamStore store)
    {
        WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 182 / 42),
                FileChunk.replace(495 / 71, ""), getContextStr(), store));

        if (store == null)
            return;

        String streamName = store.getStreamName();
        int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);

        synchronized (this)
        {
            // remove the stream
            if (streams.containsKey(version))
                streams.remove(version);
            else
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                        FileChunk.replace(31 * 59, ""),
                        FileChunk.replace(728 / 126, ""), getContextStr(), streamName));

            // Stores are matched by stream name rather than by identity, so any store with the
            // same name clears the reference.
            if (getRecordingStreamStore() != null && streamName.equals(getRecordingStreamStore().getStreamName()))
                setRecordingStreamStore(null);

            if (getDefaultStreamingStore() != null && streamName.equals(getDefaultStreamingStore().getStreamName()))
                setDefaultStreamingStore(null);
        }
    }

    /**
     * Returns a snapshot, so callers such as shutdown and startRecording can remove stores while
     * iterating it.
     */
    public synchronized List<IDvrStreamStore> getStreamStores()
    {
        return new ArrayList<IDvrStreamStore>(streams.values());
    }

    /**
     * Returns null when no store is registered; otherwise the store with the largest version key.
     */
    public synchronized IDvrStreamStore getHighestVersionedStore()
    {
        if (streams == null || streams.isEmpty())
            return null;
            
        return streams.get(streams.lastKey());
    }

    /**
     * Returns -1 when empty, so buildNextStreamName starts numbering at 0.
     */
    public synchronized int getHighestVersion()
    {
        if (streams == null || streams.isEmpty())
            return -1;
        
        return streams.lastKey();
    }

    /**
     * Finds a store by parsing the version from the given name, so any name that carries the same
     * version finds the same store; touch() also marks activity on each lookup.
     */
    public IDvrStreamStore getStreamStore(String streamName)
    {
        if (streamName == null)
            return null;

        synchronized (this)
        {
            touch();
            if (streams == null)
                return null;

            int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
            return streams.get(version);
        }
    }

    // API methods
    public IDvrStreamStore startRecording()
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.replace(-42 - -64, ""),
                    FileChunk.replace(-13 + 98, ""), getContextStr(), this));
        
        if (!isRecorder)
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                    Base64.getChars("", 75 + 122),
                    Base64.getChars("", 1347 / 242), getContextStr()));
            return null;
        }
        
        // Refuses to start twice; a second call while the store is recording returns null and the
        // existing recording is left unchanged.
        if (isRecording())
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                    FileChunk.replace(51 * 21, ""),
                    Base64.getChars("", -47 - 10), getContextStr()));
            return null;
        }

        IDvrStreamStore storeToRecord = null;
        synchronized (this)
        {
            // Store choice, in order: the current recording store, then an existing store picked
            // by the version handler, then a newly created store for the next version.
            storeToRecord = getRecordingStreamStore();
            if (storeToRecord == null)
            {
                // the DVR System may need to use an existing stream store for
                // recording. ask the version strategy.
                storeToRecord = getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);
            }

            // createStreamStore also registers the store, sends the create notification, calls
            // init and sends the init notification before it returns.
            if (storeToRecord == null)
            {
                // there is no store to record, we need to create a new one
                String nextStreamName = buildNextStreamName();
                storeToRecord = createStreamStore(nextStreamName);
    
                if (storeToRecord == null)
                {
                    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                            Base64.getChars("", 29 * 61),
                            FileChunk.replace(7 * 15, ""), getContextStr(), nextStreamName));
                    return null;
                }
            }
    
            // When the store will not start, nothing is marked as recording, but a store created
            // above stays registered.
            if (!storeToRecord.startRecording())
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                        FileChunk.replace(-24 - 8, ""),
                        Base64.getChars("", 47 + 97), getContextStr(), storeToRecord.getStreamName()));
                return null;
            }

            // The store becomes both the recording store and the default streaming store, so
            // playback follows the new recording; it is also marked with whether encryption is
            // configured.
            setRecordingStreamStore(storeToRecord);
            setDefaultStreamingStore(storeToRecord);
            storeToRecord.setHasEncryption(hasEncryption());

            // The recording store is removed from the snapshot first, so the handler can never
            // delete the store that has just started recording.
            if (streamVersionHandler != null)
            {
                // we started recording. go through the other stream stores and
                // let the version handler decide which of them are deleted.
                List<IDvrStreamStore> storesToCheck = getStreamStores();
                storesToCheck.remove(storeToRecord);
                removeStoresOnRecord(storesToCheck);
            }
        }
        
        // send notifications
        notifyRecordingStarted(storeToRecord);

        return storeToRecord;
    }

    /**
     * Each candidate is passed to the version handler; deletion goes through deleteArchivedStore,
     * which unregisters the store and removes its folder in the background.
     */
    protected void removeStoresOnRecord(List<IDvrStreamStore> storesToCheck)
    {
        if (streamVersionHandler == null)
            return;
        
        for (IDvrStreamStore storeToCheck : storesToCheck)
        {
            String streamName = storeToCheck.getStreamName();
            // ask the version strategy which stream stores needs to be deleted as we start recording
            if (streamVersionHandler.shouldDeleteArchivedStream(this, storeToCheck))
            {
                deleteArchivedStore(streamName);
            }
        }
    }

    /**
     * Names the store after the highest registered version plus one; with versions 0, 1 and 2
     * present the name carries 3, and with none present it carries 0.
     */
    private final String buildNextStreamName()
    {
        int highestVersion = getHighestVersion();
        String nextStreamName = String.format(FileChunk.replace(-49 - 63, ""), streamName, highestVersion + 1);
        return nextStreamName;
    }

    /**
     * Stopping clears only the recording store. The default streaming store still points at the
     * stopped store, so playback of it continues. Listeners are told after the lock is released.
     */
    public IDvrStreamStore stopRecording()
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", -59 - 36),
                    FileChunk.replace(17 * 31, ""), getContextStr(), this));

        if (!isRecorder)
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                    Base64.getChars("", 18 - 34),
                    FileChunk.replace(52 - -15, ""), getContextStr()));
            return null;
        }

        IDvrStreamStore storeToRecord = null;
        synchronized (this)
        {
            storeToRecord = getRecordingStreamStore();
            if (storeToRecord == null)
                return null;

            if (!isRecording())
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                        Base64.getChars("", 464 / 92),
                        Base64.getChars("", 598 / 111), getContextStr()));
                return null;
            }

            if (!storeToRecord.stopRecording())
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                        Base64.getChars("", -54 - 61),
                        FileChunk.replace(58 - -10, ""), getContextStr(), storeToRecord.getStreamName()));
                return null;
            }

            // Cleared only after the store confirms the stop; a failed stop leaves it as the
            // recording store.
            setRecordingStreamStore(null);
        }

        notifyRecordingStopped(storeToRecord);

        return storeToRecord;
    }

    /**
     * Pause and resume keep the same recording store and only forward the call to it, returning
     * null when there is no store or the store refuses.
     */
    public IDvrStreamStore pauseRecording()
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 52 + 16),
                    FileChunk.replace(-54 - -50, ""), getContextStr(), this));
        
        if (!isRecorder)
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                    Base64.getChars("", 63 - 27),
                    FileChunk.replace(45 * 33, ""), getContextStr()));
            return null;
        }

        IDvrStreamStore storeToRecord = null;
        synchronized (this)
        {
            storeToRecord = getRecordingStreamStore();
            if (storeToRecord == null)
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                        Base64.getChars("", 3 * 11),
                        FileChunk.replace(255 / 54, ""), getContextStr()));
                return null;
            }

            if (!storeToRecord.pauseRecording())
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                        Base64.getChars("", 43 * 9),
                        FileChunk.replace(129 / 41, ""), getContextStr(), storeToRecord.getStreamName()));
                return null;
            }
        }

        notifyRecordingPaused(storeToRecord);

        return storeToRecord;
    }

    /**
     * Mirrors pauseRecording: no store, a non-recorder or a refusal from the store gives null, and
     * success notifies listeners outside the lock.
     */
    public IDvrStreamStore resumeRecording()
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 35 * 55),
                    FileChunk.replace(76 + 47, ""), getContextStr(), this));
        
        if (!isRecorder)
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                    FileChunk.replace(53 * 31, ""),
                    Base64.getChars("", 1069 / 174), getContextStr()));
            return null;
        }

        IDvrStreamStore storeToRecord = null;
        synchronized (this)
        {
            storeToRecord = getRecordingStreamStore();
            if (storeToRecord == null)
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                        FileChunk.replace(49 + 17, ""),
                        FileChunk.replace(59 * 57, ""), getContextStr()));
                return null;
            }

            if (!storeToRecord.resumeRecording())
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                        Base64.getChars("", 101 + 66),
                        Base64.getChars("", 5 * 5), getContextStr(), storeToRecord.getStreamName()));
                return null;
            }
        }

        notifyRecordingResumed(storeToRecord);

        return storeToRecord;
    }

    /**
     * Rebuilds a store from files already on disk. The record, play and encryption flags come from
     * the holder passed in, not from the loaded manifest. Manifest refresh is switched off while
     * the imported manifest is put in place.
     */
    public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder dvrHolder)
    {
        if (!hasStorage)
        {
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(
                    FileChunk.replace(-33 - -60, ""),
                    FileChunk.replace(604 / 109, ""), getContextStr()));
            return null;
        }

        IDvrStreamStore storeToLoad = null;

        // get control fields from DVR holder
        boolean canRecord = dvrHolder.getPropertyBoolean(Base64.getChars("", 40 - -12), false);
        // All three flags default to false, so a holder without them yields a store that can
        // neither record nor play.
        boolean canPlay = dvrHolder.getPropertyBoolean(FileChunk.replace(-45 - 1, ""), false);
        boolean hasEncryption = dvrHolder.getPropertyBoolean(Base64.getChars("", -40 - 58), false);

        synchronized (this)
        {
            // create the store
            storeToLoad = createStreamStore(streamName);
            // A null here means construction failed, which createStreamStore has already logged;
            // nothing is loaded and no loaded notification is sent.
            if (storeToLoad != null)
            {
                IDvrManifest manifest = storeToLoad.getManifest();
                // Refresh is disabled only for DvrManifestBase manifests, and switched back on
                // below, so the import does not race a refresh.
                if (manifest instanceof DvrManifestBase)
                    ((DvrManifestBase)manifest).disableManifestRefresh(true);

                // load manifest from the file system on the caller's thread
                IDvrFileSystem fileSystem = storeToLoad.getFileSystem();
                DvrManifestReader reader = new DvrManifestReader(fileSystem, appInstance);
                // When reading fails, the store keeps its empty manifest but still gets the
                // control flags below.
                if (reader.loadManifestFromFileSystem())
                {
                    IDvrManifest loadedManifest = reader.getManifest();
                    DvrManifestHolder mainHolder = reader.getMainManifestInfo();
                    manifest.importManifest(loadedManifest, false);

                    int chunkGroupDuration = mainHolder.getPropertyInt(Base64.getChars("", 50 - -10), 0);
                    // A zero or missing chunk group duration leaves the chunker's own setting in
                    // place; a positive value overrides it.
                    if (chunkGroupDuration > 0)
                        storeToLoad.getChunker().setChunkGroupDuration(chunkGroupDuration);
                }

                // set some control flags so clients can save / play recording
                storeToLoad.setCanRecord(canRecord);
                storeToLoad.setCanPlay(canPlay);
                storeToLoad.setHasEncryption(hasEncryption);

                if (manifest != null && manifest instanceof DvrManifestBase)
                    ((DvrManifestBase)manifest).disableManifestRefresh(false);
            }
        }
        
        // Listeners hear about the load after the lock is released, and only when a store was
        // created.
        if (storeToLoad != null)
            notifyDvrStreamStoreLoaded(storeToLoad);

        return storeToLoad;
    }

    /**
     * Unregisters the in-memory store if one exists, renames its folder to an unused name, then
     * deletes that folder on the vhost's handler thread pool. When the rename fails, the original
     * folder is deleted in place. Any exception is logged and nothing is rethrown.
     */
    public void deleteArchivedStore(String streamName)
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 108 + 80),
                    Base64.getChars("", 1015 / 220), getContextStr(), streamName));

        // The store may not be loaded, so storeToDelete can be null; the folder is still deleted
        // and the runnable receives the null store.
        IDvrStreamStore storeToDelete = getStreamStore(streamName);
        if (storeToDelete != null)
            removeStreamStore(storeToDelete);

        try
        {
            // create a file system for our top base folder
            String appInstanceName = appInstance.getContextStr();
            // This file system is rooted at the application instance folder, so the rename works
            // on the stream folder as a child path.
            IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), appInstanceName);

            // rename the stream folder out of the way before deleting it
            String deleteSuffix = determineUniqueDeleteFolderName(fileSystem, streamName);
            // Renaming first frees the stream's own name, so a store created under the same name
            // is not caught by the background delete.
            if (fileSystem.rename(streamName, deleteSuffix))
            {
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(
                        Base64.getChars("", 318 / 58),
                        FileChunk.replace(-56 - -4, ""), getContextStr(), streamName, deleteSuffix));
            }
            else
            {
                // the rename failed, so delete under the original name
                deleteSuffix = streamName;
            }

            // reset the file system to the stream name under deletion
            String filePath = appInstanceName + IDvrFileSystem.separator + deleteSuffix;
            // A second file system rooted at the folder being deleted, whether renamed or not, is
            // what the background task works on.
            IDvrFileSystem deleteFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), filePath);

            IVHost vhost = appInstance.getVHost();
            vhost.getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, storeToDelete, deleteFileSystem));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(
                    FileChunk.replace(101 + 5, ""),
                    FileChunk.replace(26 - 23, ""), getContextStr()));
        }
    }

    /**
     * Returns the first folder name that does not exist: the stream name with a suffix, then the
     * stream name with 0, 1, 2 and so on before a second suffix. For example, if the first two
     * candidates exist, the result carries the number 1.
     */
    protected String determineUniqueDeleteFolderName(IDvrFileSystem fs, String streamName)
    {
        // try just the stream name
        String deleted = streamName + Base64.getChars("", 50 - 20);
        if (!fs.exists(deleted))
            return deleted;
        
        // try suffix numbers
        int nextSuffix = 0;
        // The loop ends only when exists reports a free name.
        while (true)
        {
            deleted = streamName + "" + nextSuffix + Base64.getChars("", 32 - 22);
            if (!fs.exists(deleted))
                return deleted;
            else
                nextSuffix++;
        }
    }

    @Override
    public void resetStream(IMediaStream stream)
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(
                    String.format(FileChunk.replace(21 * 21, ""), FileChunk.replace(-28 - 16, ""), getContextStr(), stream));

        super.resetStream(stream);
    }

    /**
     * Reached from the base class reset path; it resets the recording store through resetStream().
     */
    @Override
    public void internalResetStream(IMediaStream stream)
    {
        WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.replace(29 * 33, "") + getContextStr() + "");

        resetStream();
    }

    /**
     * Resets only the recording store, holding lock so the reset does not interleave with repeater
     * updates. Listeners are notified even when there is no recording store, in which case they
     * receive null.
     */
    public void resetStream()
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 340 / 77),
                    FileChunk.replace(-25 + 32, ""), getContextStr()));

        IDvrStreamStore storeToReset = getRecordingStreamStore();
        if (storeToReset != null)
        {
            synchronized (lock)
            {
                storeToReset.reset();
            }
        }

        notifyRecordingReset(storeToReset);
    }

    public boolean canRecord()
    {
        return isRecorder;
    }

    /**
     * False on a non-recorder or when no recording store is set; otherwise the store's own state
     * decides.
     */
    public boolean isRecording()
    {
        if (!canRecord())
        	return false;
        IDvrStreamStore storeToRecord = getRecordingStreamStore();
        if (storeToRecord == null)
        	return false;
        return storeToRecord.isRecording();
    }

    public boolean isRecordingPaused()
    {
    	if (!canRecord())
    		return false;
        IDvrStreamStore storeToRecord = getRecordingStreamStore();
        if (storeToRecord == null)
        	return false;
        return storeToRecord.isRecordingPaused();
    }

    /**
     * The subclass builds the store through constructStreamStore. An exception there is logged and
     * yields null. The new store is registered under the manager's monitor, and the create
     * notification, init and init notification follow outside it, so listeners see create before
     * the store is initialised.
     */
    protected IDvrStreamStore createStreamStore(String streamName)
    {
        IDvrStreamStore streamStore = null;
        synchronized (this)
        {
            try
            {
                streamStore = constructStreamStore(streamName);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                        Base64.getChars("", 389 / 93),
                        Base64.getChars("", 737 / 227), getContextStr(), this.streamName, e.toString()));
            }

            // addStreamStore can still drop the store when its version is bad or already taken,
            // yet the store is returned and initialised below.
            if (streamStore != null)
                addStreamStore(streamStore);
        }
        
        if (streamStore != null)
        {
            notifyDvrStreamStoreCreate(streamStore);
            streamStore.init();
            notifyDvrStreamStoreInit(streamStore);

            if (debugMethods)
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.replace(1596 / 229, ""),
                        Base64.getChars("", 92 + 4), getContextStr(), streamStore));
        }

        return streamStore;
    }
    
    protected abstract IDvrStreamStore constructStreamStore(String streamName);

    /**
     * The base class shuts down first. The recording store is then shut down ahead of the others,
     * and each store is removed from the map and reported as destroyed.
     */
    @Override
    public void shutdown()
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.replace(54 - 62, ""),
                    Base64.getChars("", 6 - 2), getContextStr()));

        super.shutdown();

        IDvrStreamStore activeStreamStore = getRecordingStreamStore();
        if (activeStreamStore != null)
            shutdownStore(activeStreamStore);

        // Iterates a snapshot, because shutdownStore removes each store from the map.
        List<IDvrStreamStore> storeList = getStreamStores();
        if (!storeList.isEmpty())
        {
            for (IDvrStreamStore storeToStop : storeList)
            {
                if (storeToStop == activeStreamStore)
                    continue;
                shutdownStore(storeToStop);
            }
        }
    }

    /**
     * Repeaters and repeater edges never time out here. Otherwise a stream that never sends a
     * first packet within streamStartupTimeout, or stops updating for longer than streamTimeout,
     * is removed so it can be restarted.
     */
    @Override
    protected void checkTimeout(long timeNow)
    {
        // if the stream isn't updated within the timeout amount of time
        // then remove the recorder and the packetizer so they can be restarted.
        // this is based on wall clock time so the timeout stays close to real time

        if (isRepeater)
        {
        	return;
        }
        
        if (isRepeaterEdge)
            return;

        boolean doTimeout = false;
        // lastStreamUpdate of -1 means no packet has been seen yet. The first such check stamps
        // the start time, and a later check times out once more than streamStartupTimeout has
        // passed; for example, with a start at 0, a check at 60001 ms fires.
        synchronized (timeoutLock)
        {
            // check for the first packet timeout
            if (lastStreamUpdate == -1)
            {
                if (lastStreamStartTime == -1)
                    lastStreamStartTime = timeNow;
                else if (timeNow - lastStreamStartTime > streamStartupTimeout)
                    doTimeout = true;
            }
            else if (timeNow - lastStreamUpdate > streamTimeout)
                doTimeout = true;
        }
        
        // The recorder is removed before the packetizer, and only when a recording store exists.
        if (doTimeout)
        {
            if (recordingStore != null)
            {
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(
                        Base64.getChars("", 287 / 84),
                        FileChunk.replace(61 + 104, ""), getContextStr()));

                // remove the recorder so it can be restarted
                appInstance.getStreams().removeDvrRecorder(streamName);
            }

            WMSLoggerFactory.getLogger(loggerClass).info(String.format(
                    FileChunk.replace(90 + 72, ""),
                    Base64.getChars("", 22 + 109), getContextStr()));

            appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
        }
    }

    /**
     * Shuts the store down, removes it from the map (clearing recording or default references that
     * match its name), then notifies store listeners.
     */
    protected void shutdownStore(IDvrStreamStore store)
    {
        store.shutdown();
        removeStreamStore(store);
        
        notifyDvrStreamStoreDestroy(store);
    }

    /**
     * Returns -1 when recording is paused, when auto-start fails or when there is no recording
     * store; otherwise it returns the store's result. A first call on an idle recorder starts
     * recording automatically.
     */
    public long storeChunks(int videoDuration, DvrPacketHolder videoPacket, int audioDuration, DvrPacketHolder audioPacket, int dataDuration, DvrPacketHolder dataPacket)
    {
        touch();

        // Pause is checked before auto-start, so a paused recording is never restarted by incoming
        // chunks.
        if (isRecordingPaused())
            return -1;

        // auto start
        if (!isRecording())
            startRecording();
        if (!isRecording())
            return -1;

        long storeTimeMs = -1;
        IDvrStreamStore streamStore = getRecordingStreamStore();
        if (streamStore == null)
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                    FileChunk.replace(35 * 7, ""),
                    FileChunk.replace(898 / 216, ""), getContextStr()));
            return -1;
        }
        
        // handle encryption of the chunks
        nextChunkId++;
        // Keys rotate once per call; nextChunkId has already been incremented, so the first call
        // rotates with id 1.
        rotateEncryptionKeys(nextChunkId);

        // get the encryption info for the chunks
        List<IDvrEncryptionInfo> encryptInfoList = getCurrentEncryptions();
        // Encryption info is attached only to audio and video; the data packet goes through
        // without it.
        if (audioPacket != null)
            audioPacket.addEncryptions(encryptInfoList);
        if (videoPacket != null)
            videoPacket.addEncryptions(encryptInfoList);

        // The store's return value is passed back unchanged.
        storeTimeMs = streamStore.storeChunks(videoDuration, videoPacket, audioDuration, audioPacket, dataDuration, dataPacket);
        return storeTimeMs;
    }

    /**
     * Returns false when paused, when the metadata is null, when auto-start fails or when there is
     * no recording store; the null check comes after the pause check, so a paused stream drops
     * null metadata silently.
     */
    public boolean storeOnMetadata(long frameTimecodeRaw, long frameTimecodeMs, AMFPacket amfdata)
    {
        touch();

        if (isRecordingPaused())
            return false;

        if (amfdata == null)
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                    FileChunk.replace(108 + 46, ""),
                    Base64.getChars("", 1067 / 243), FileChunk.replace(58 + 30, ""), getContextStr()));
            return false;
        }

        // auto start
        if (!isRecording())
            startRecording();
        if (!isRecording())
            return false;

        IDvrStreamStore streamStore = getRecordingStreamStore();
        if (streamStore == null)
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                    FileChunk.replace(17 * 37, ""),
                    FileChunk.replace(-13 - 7, ""), Base64.getChars("", 45 - 33), getContextStr()));
            return false;
        }
        
        return streamStore.storeOnMetadata(frameTimecodeRaw, frameTimecodeMs, amfdata);
    }

    // Notifications
    public void addDvrRecordingListener(IDvrRecordingListener listener)
    {
        synchronized (dvrRecordingListeners)
        {
            dvrRecordingListeners.add(listener);
        }
    }

    public void removeDvrRecordingListener(IDvrRecordingListener listener)
    {
        synchronized (dvrRecordingListeners)
        {
            dvrRecordingListeners.remove(listener);
        }
    }

    /**
     * Copies under the list's monitor; the notify methods then call listeners without holding it,
     * so a callback may change the listener list.
     */
    private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
    {
        ArrayList<IDvrRecordingListener> listenerCopy = null;
        synchronized (dvrRecordingListeners)
        {
            listenerCopy = new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
        }
        return listenerCopy;
    }

    /**
     * Each recording notification takes a fresh copy of the listeners and calls them in
     * registration order.
     */
    protected void notifyRecordingStarted(IDvrStreamStore streamStore)
    {
        if (debugRecordingNotifications)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", -63 - 44),
                    getContextStr(), streamStore));

        ArrayList<IDvrRecordingListener> listListeners = copyRecordingListeners();
        for (IDvrRecordingListener listener : listListeners)
        {
            listener.recordingStarted(streamStore);
        }
    }

    protected void notifyRecordingPaused(IDvrStreamStore streamStore)
    {
        if (debugRecordingNotifications)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.replace(14 + 67, ""),
                    getContextStr(), streamStore));

        ArrayList<IDvrRecordingListener> listListeners = copyRecordingListeners();
        for (IDvrRecordingListener listener : listListeners)
        {
            listener.recordingPaused(streamStore);
        }
    }

    protected void notifyRecordingResumed(IDvrStreamStore streamStore)
    {
        if (debugRecordingNotifications)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", -44 - -2),
                    getContextStr(), streamStore));

        ArrayList<IDvrRecordingListener> listListeners = copyRecordingListeners();
        for (IDvrRecordingListener listener : listListeners)
        {
            listener.recordingResumed(streamStore);
        }
    }

    protected void notifyRecordingReset(IDvrStreamStore storeToReset)
    {
        if (debugRecordingNotifications)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.replace(375 / 83, ""),
                    getContextStr(), storeToReset));

        ArrayList<IDvrRecordingListener> listListeners = copyRecordingListeners();
        for (IDvrRecordingListener listener : listListeners)
        {
            listener.recordingReset(storeToReset);
        }
    }

    protected void notifyRecordingStopped(IDvrStreamStore storeToStop)
    {
        if (debugRecordingNotifications)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", -64 - 44),
                    getContextStr(), storeToStop));

        ArrayList<IDvrRecordingListener> listListeners = copyRecordingListeners();
        for (IDvrRecordingListener listener : listListeners)
        {
            listener.recordingStopped(storeToStop);
        }
    }

    /**
     * Passes the new timecode, the raw delta and the time map record on to every recording
     * listener unchanged.
     */
    public void notifyTimeReset(IDvrStreamStore storeToReset, long newFrameTimecodeMs, long frameTimecodeRawDelta, TimeMapRecord record)
    {
        if (debugRecordingNotifications)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(
                    FileChunk.replace(29 * 11, ""),
                    getContextStr(), frameTimecodeRawDelta, newFrameTimecodeMs, record));

        ArrayList<IDvrRecordingListener> listListeners = copyRecordingListeners();
        for (IDvrRecordingListener listener : listListeners)
        {
            listener.timeReset(storeToReset, newFrameTimecodeMs, frameTimecodeRawDelta, record);
        }
    }

    public void addDvrStoreListener(IDvrStoreListener listener)
    {
        synchronized (dvrStoreListeners)
        {
            dvrStoreListeners.add(listener);
        }
    }

    public void removeDvrStoreListener(IDvrStoreListener listener)
    {
        synchronized (dvrStoreListeners)
        {
            dvrStoreListeners.remove(listener);
        }
    }

    /**
     * Store notifications follow the same copy-then-call pattern as recording notifications, with
     * their own list and monitor.
     */
    public void notifyDvrStreamStoreCreate(IDvrStreamStore storeToCreate)
    {
        if (debugStoreNotifications)
            WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.replace(3 - -17, "") + storeToCreate);

        ArrayList<IDvrStoreListener> listListeners = copyStoreListeners();
        for (IDvrStoreListener listener : listListeners)
        {
            listener.dvrStreamStoreCreate(storeToCreate);
        }
    }

    public void notifyDvrStreamStoreInit(IDvrStreamStore storeToCreate)
    {
        if (debugStoreNotifications)
            WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.replace(21 * 51, "") + storeToCreate);

        ArrayList<IDvrStoreListener> listListeners = copyStoreListeners();
        for (IDvrStoreListener listener : listListeners)
        {
            listener.dvrStreamStoreInit(storeToCreate);
        }
    }

    public void notifyDvrStreamStoreDestroy(IDvrStreamStore storeToDestroy)
    {
        if (debugStoreNotifications)
            WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars("", 52 - -60) + storeToDestroy);

        ArrayList<IDvrStoreListener> listListeners = copyStoreListeners();
        for (IDvrStoreListener listener : listListeners)
        {
            listener.dvrStreamStoreDestroy(storeToDestroy);
        }

    }

    /**
     * Loaded listeners also receive this manager, unlike the create, init and destroy callbacks.
     */
    public void notifyDvrStreamStoreLoaded(IDvrStreamStore storeToLoad)
    {
        if (debugStoreNotifications)
            WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars("", 40 - -56) + storeToLoad);

        ArrayList<IDvrStoreListener> listListeners = copyStoreListeners();
        for (IDvrStoreListener listener : listListeners)
        {
            listener.dvrStreamStorageLoaded(this, storeToLoad);
        }
    }

    /**
     * stateOK is passed through unchanged; this method does not check whether the deletion
     * succeeded.
     */
    public void notifyDvrStreamStorageDeleted(IDvrStreamStore deletedStore, IDvrFileSystem fileSystem, boolean stateOK)
    {
        if (debugStoreNotifications)
            WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.replace(25 * 57, "") + stateOK + Base64.getChars("", 819 / 179) + deletedStore + Base64.getChars("", 1103 / 183) + fileSystem);

        ArrayList<IDvrStoreListener> listListeners = copyStoreListeners();
        for (IDvrStoreListener listener : listListeners)
        {
            listener.dvrStreamStorageDeleted(deletedStore, fileSystem, stateOK);
        }
    }

    /**
     * Same snapshot pattern as copyRecordingListeners, for store listeners.
     */
    private final ArrayList<IDvrStoreListener> copyStoreListeners()
    {
        ArrayList<IDvrStoreListener> listenerCopy = null;
        synchronized (dvrStoreListeners)
        {
            listenerCopy = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
        }
        return listenerCopy;
    }

    // getters and setters
    @Override
    public IApplicationInstance getApplicationInstance()
    {
        return appInstance;
    }

    @Override
    public WMSProperties getProperties()
    {
        return properties;
    }

    public int getDvrStorageWindowSeconds()
    {
        return dvrWindowSeconds;
    }

    public int getMinimumAvailableChunks()
    {
        return dvrMinimumAvailableChunks;
    }

    public String getArchiveStrategy()
    {
        return archiveStrategy;
    }

    public String getDvrStorageDir()
    {
        return dvrStorageDirectory;
    }

    public IDvrStreamVersionHandler getStreamVersionHandler()
    {
        return streamVersionHandler;
    }

    public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
    {
        this.streamVersionHandler = streamVersionHandler;
    }

    public String getChunkReaderClass()
    {
        return chunkReaderClass;
    }

    public String getChunkWriterClass()
    {
        return chunkWriterClass;
    }

    public String getDvrFileSystemClass()
    {
        return dvrFileSystemClass;
    }


    @Override
    public void startStream(IMediaStream stream)
    {
        super.startStream(stream);
    }

    @Override
    public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
    {
    }

    /**
     * Only logs; starting the stream needs no other work here.
     */
    @Override
    public void internalStartStream(IMediaStream stream)
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(
                    String.format(FileChunk.replace(26 + 78, ""), Base64.getChars("", 102 + 96), getContextStr(), stream.getName()));
    }
    
    /**
     * Packets are not handled here; each one only counts as activity for the timeout check.
     */
    @Override
    public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
    {
    	touch();
    }

    /**
     * Returns the sequence of the newest kept item, or -1 when none has been recorded yet.
     */
    @Override
    public long getRepeaterLastSeqence()
    {
        long lastSeq = -1;
        synchronized (lock)
        {
            int count = repeaterHolders.size();
            if (count > 0)
            {
                DvrRepeaterHolder lastRepeater = repeaterHolders.get(count - 1);
                lastSeq = lastRepeater.getSequence();
            }
        }
        return lastSeq;
    }

    // called holding lock: a repeater further behind than the kept items gets none of them
    private void addRepeaterHolder(DvrRepeaterHolder repeaterHolder)
    {
        // When the 1001st item arrives, the oldest is dropped, so the list always covers the
        // latest MAXREPEATERHOLDERS sequences.
        repeaterHolders.add(repeaterHolder);
        if (repeaterHolders.size() > MAXREPEATERHOLDERS)
            repeaterHolders.remove(0);
    }

    /**
     * Adds a heartbeat item, so repeaters see the sequence advance even when nothing else changes.
     */
    public void addRepeaterHeartBeatItem()
    {
        touch();

        synchronized (lock)
        {
            // The item takes the current sequence and the counter then advances; every repeater
            // item below follows the same take-then-increment step under lock.
            DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.createRepeaterMessage(repeaterSequence, FileChunk.replace(37 * 53, ""));
            repeaterSequence++;

            if (debugRepeater)
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 1236 / 224),
                        Base64.getChars("", 429 / 89), getContextStr(), repeaterHolder));
            addRepeaterHolder(repeaterHolder);
        }
    }

    /**
     * Records a store state change for repeaters, and passes the live flag to repeater stores. The
     * item is recorded even when no store of that name exists, so repeaters still receive it.
     */
    public void stateChange(String streamName, DvrStreamStoreState newState)
    {
        touch();

        if (debugRepeater)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 902 / 160),
                    Base64.getChars("", 53 - 48), getContextStr(), streamName, newState));

        // Null state or null name returns before any item is recorded, so neither uses up a
        // sequence number.
        if (newState == null)
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                    Base64.getChars("", 1174 / 214),
                    Base64.getChars("", 57 * 43), getContextStr()));
            return;
        }

        if (streamName == null)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(
                    FileChunk.replace(1325 / 247, ""),
                    Base64.getChars("", 19 * 9), getContextStr(), streamName));
            return;
        }

        // lock is taken here before getStreamStore takes the manager's own monitor.
        synchronized (lock)
        {
            IDvrStreamStore streamStore = getStreamStore(streamName);
            if (streamStore == null)
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                        FileChunk.replace(744 / 167, ""),
                        Base64.getChars("", 489 / 89), getContextStr(), streamName));
            }
            else
            {
                // Only DvrRepeaterStreamStore instances take the live flag; other store types are
                // left as they are.
                if (streamStore != null && newState != null && streamStore instanceof DvrRepeaterStreamStore)
                {
                    DvrRepeaterStreamStore repeaterStore = (DvrRepeaterStreamStore)streamStore;
                    repeaterStore.setIsLive(newState.isLive());
                }
            }

            DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_STATE_INFO, repeaterSequence, streamName, newState);
            repeaterSequence++;
            
            if (debugRepeater)
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.replace(50 - 17, ""),
                        FileChunk.replace(3 * 45, ""), getContextStr(), repeaterHolder));
            addRepeaterHolder(repeaterHolder);
        }
    }

    /**
     * Begins an incoming manifest for a stream. A missing store is created, may record only on a
     * recorder, is marked playable, and becomes the default streaming store if there is none. An
     * existing store is reset before new entries arrive.
     */
    public void initialManifest(String streamName, IDvrManifest manifest)
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", -60 - -48),
                    FileChunk.replace(25 * 3, ""), getContextStr(), isRepeater));
        
        touch();

        synchronized (lock)
        {
            // locate or create
            IDvrStreamStore streamStore = getStreamStore(streamName);
            // createStreamStore can return null, in which case the setter calls on the next line
            // fail.
            if (streamStore == null)
            {
                streamStore = createStreamStore(streamName);
                streamStore.setCanRecord(isRecorder);
                streamStore.setCanPlay(true); // initial manifest means this system has content to play
                
                if (getDefaultStreamingStore() == null)
                    setDefaultStreamingStore(streamStore);
            }
            else
                streamStore.reset();

            // The whole manifest travels in the item, so downstream repeaters receive the same
            // starting point.
            DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST, repeaterSequence, streamName, manifest);
            repeaterSequence++;
            
            if (debugRepeater)
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 100 - 1),
                        Base64.getChars("", 35 * 59), getContextStr(), repeaterHolder));
            addRepeaterHolder(repeaterHolder);
        }
    }
    
    /**
     * Ends the initial manifest. Base stores are flagged as loaded, and an end marker is added for
     * repeaters whether or not the store exists.
     */
    public void initialManifestEnd(String streamName)
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 53 - -62),
                    Base64.getChars("", 23 * 47), getContextStr(), isRepeater));
        
        touch();

        synchronized (lock)
        {
            IDvrStreamStore streamStore = getStreamStore(streamName);
        	// A null or non-base store skips the flag but still produces the marker item.
        	if(streamStore instanceof DvrStreamStoreBase)
        	{
        		DvrStreamStoreBase streamStoreBase = (DvrStreamStoreBase)streamStore;
        		streamStoreBase.isManifestLoaded = true;
        	}

        	DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END, repeaterSequence, streamName);
            repeaterSequence++;
            
            if (debugRepeater)
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.replace(51 * 39, ""),
                        Base64.getChars("", 111 + 42), getContextStr(), repeaterHolder));
            addRepeaterHolder(repeaterHolder);
        	
        }
    }

    /**
     * Builds a full snapshot for a new repeater: a manifest-start item, the recorded entries, a
     * state item and a manifest-end item. Every item is stamped with the current last sequence, so
     * the repeater can then ask getRepeaterItemsDvr for later changes from that point.
     */
    public void getInitialRepeaterItems(List<DvrRepeaterHolder> groupItems)
    {
        IDvrStreamStore streamStore = getDefaultStreamingStore();
        if (streamStore == null)
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                    FileChunk.replace(356 / 97, ""),
                    FileChunk.replace(-57 - -7, ""), getContextStr(), streamStore));
            return;
        }

        IDvrManifest dvrManifest = streamStore.getManifest();
        // Read without holding lock, so new items may be added between this read and the
        // repeater's next request.
        long lastSeq = getRepeaterLastSeqence();
        
        if (debugRepeater)
        {
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 14 - -56),
                    Base64.getChars("", 95 + 24), getContextStr()));
            DvrManifestDebugUtils.dumpManifest(String.format(Base64.getChars("", 45 + 105), getContextStr()), dvrManifest);
        }
        
        // add initial manifest token
        String currentStreamName = streamStore.getStreamName();
        // The snapshot describes the default streaming store, which may not be the recording
        // store.
        DvrRepeaterHolder manifestHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST, lastSeq, currentStreamName, dvrManifest);
        groupItems.add(manifestHolder);
        
        // add the recorded entries of each manifest group
        List<DvrManifestEntry> manifestEntries = dvrManifest.getRecordedEntries(999);
        // Entries are fetched and appended for six group ids in a fixed order; a repeater receives
        // them in that order.
        DvrRepeaterHolder.addEntriesToRepeaterHolders(currentStreamName, lastSeq, groupItems, manifestEntries);

        manifestEntries = dvrManifest.getRecordedEntries(0);
        DvrRepeaterHolder.addEntriesToRepeaterHolders(currentStreamName, lastSeq, groupItems, manifestEntries);

        manifestEntries = dvrManifest.getRecordedEntries(998);
        DvrRepeaterHolder.addEntriesToRepeaterHolders(currentStreamName, lastSeq, groupItems, manifestEntries);

        manifestEntries = dvrManifest.getRecordedEntries(8);
        DvrRepeaterHolder.addEntriesToRepeaterHolders(currentStreamName, lastSeq, groupItems, manifestEntries);

        manifestEntries = dvrManifest.getRecordedEntries(9);
        DvrRepeaterHolder.addEntriesToRepeaterHolders(currentStreamName, lastSeq, groupItems, manifestEntries);

        manifestEntries = dvrManifest.getRecordedEntries(18);
        DvrRepeaterHolder.addEntriesToRepeaterHolders(currentStreamName, lastSeq, groupItems, manifestEntries);

        // add state change item
        DvrStreamStoreState initialState = new DvrStreamStoreState(streamStore.isRecording(), streamStore.isRecordingPaused(), streamStore.isLive(), streamStore.canRecord(), streamStore.canPlay());
        // The state item rebuilds the store's current record, pause, live, can-record and can-play
        // flags.
        DvrRepeaterHolder stateChangeHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_STATE_INFO, lastSeq, currentStreamName, initialState);
        groupItems.add(stateChangeHolder);
        
        //add initial end manifest token
        DvrRepeaterHolder initialManifestEndHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END, lastSeq, currentStreamName);
        // The end marker closes the snapshot.
        groupItems.add(initialManifestEndHolder);
    }

    /**
     * Applies a purge to the named store and records it for repeaters. When the store is missing,
     * the purge is still recorded so that downstream copies stay in step.
     */
    public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup rangeGroup)
    {
    	touch();
        
        if (debugRepeater)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 50 - 48),
                    FileChunk.replace(-45 - 9, ""), getContextStr(), streamName));
        
        // An empty or null range group is dropped before any sequence is used.
        if (rangeGroup == null || rangeGroup.isEmpty())
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                    Base64.getChars("", 15 * 53),
                    FileChunk.replace(438 / 139, ""), getContextStr()));
            return;
        }

        if (streamName == null)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(
                    FileChunk.replace(39 * 33, ""),
                    Base64.getChars("", 1056 / 173), getContextStr(), streamName));
            return;
        }

        synchronized (lock)
        {
            // find store by name
            IDvrStreamStore streamStore = getStreamStore(streamName);
            // A missing store only logs; the item below is still recorded.
            if (streamStore == null)
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                        Base64.getChars("", 41 * 19),
                        Base64.getChars("", 42 + 33), getContextStr(), streamName));
            }
            else
                streamStore.purgeEntries(rangeGroup);

            // The range group itself travels in the item, so repeaters purge the same span.
            DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES, repeaterSequence, streamName, rangeGroup);
            repeaterSequence++;

            if (debugRepeater)
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 13 + 43),
                        FileChunk.replace(444 / 135, ""), getContextStr(), repeaterHolder));
            addRepeaterHolder(repeaterHolder);
        }
    }

    /**
     * Same pattern as purgeManifestEntries: apply to the store when present, then always record an
     * item carrying the entry list.
     */
    public void addManifestEntries(String streamName, List<DvrManifestEntry> entries)
    {
    	touch();
        
        if (debugRepeater)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.replace(37 * 23, ""),
                    Base64.getChars("", 41 - 2), getContextStr(), streamName, entries));

        // Empty or null entry lists are dropped without taking a sequence number.
        if (entries == null || entries.isEmpty())
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                    Base64.getChars("", 738 / 143),
                    Base64.getChars("", -28 - -61), getContextStr()));
            return;
        }

        if (streamName == null)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(
                    Base64.getChars("", 39 * 29),
                    FileChunk.replace(22 - 19, ""), getContextStr(), streamName));
            return;
        }

        synchronized (lock)
        {
            // find store by name
            IDvrStreamStore streamStore = getStreamStore(streamName);
            if (streamStore == null)
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
                        Base64.getChars("", 4 + 48),
                        Base64.getChars("", 19 + 107), getContextStr(), streamName));
            }
            else
                streamStore.addManifestEntries(entries);

            // The entry list is stored in the holder as passed in, so later changes to the list by
            // the caller would show in the item.
            DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, repeaterSequence, streamName, entries);
            repeaterSequence++;

            if (debugRepeater)
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.replace(-41 - 20, ""),
                        FileChunk.replace(-10 - 6, ""), getContextStr(), repeaterHolder));
            addRepeaterHolder(repeaterHolder);
        }
    }
    
    /**
     * Appends kept items from lastInboundSeqId onward into groupItems. A negative id returns every
     * kept item; an id older than the oldest kept item returns nothing.
     */
    public void getRepeaterItemsDvr(List<DvrRepeaterHolder> groupItems, long lastInboundSeqId)
    {
        synchronized (lock)
        {
            int groupSize = repeaterHolders.size();
            // A negative id means the repeater has no position yet, so the whole current list is
            // returned.
            if (lastInboundSeqId < 0)
            {
            	// special case, they want the entire current holder list
                if (debugRepeater)
                {
                    for (DvrRepeaterHolder repeaterHolder : repeaterHolders)
                    {
                        WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 53 - 13),
                                getContextStr(), repeaterHolder));
                    }
                }
                groupItems.addAll(repeaterHolders);
            }
            else if (groupSize > 0)
            {
                // Because sequences are contiguous, an item's index equals its sequence minus the
                // first kept sequence.
                long firstSeqId = repeaterHolders.get(0).getSequence();
                // Example: kept sequences run from 500 to 1499; with id 1200 the index is 700, and
                // items with sequences 1200 to 1499 are added. The item equal to the id is
                // included.
                int startIndex = (int)(lastInboundSeqId - firstSeqId);
                // A negative index means the repeater is behind the kept window (for example, id
                // 400 with the first kept item at 500), so nothing is returned; an id past the
                // newest item gives an index at or beyond the size and the loop adds nothing.
                if (startIndex >= 0)
                {
                    for (int i = startIndex; i < groupSize; i++)
                    {
                        DvrRepeaterHolder repeaterHolder = repeaterHolders.get(i);
                        if (debugRepeater)
                            WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.replace(27 * 39, ""),
                                    getContextStr(), repeaterHolder));
                        groupItems.add(repeaterHolder);
                    }
                }
            }
        }
    }

    /**
     * Hands the current wall-clock time to the base class's touch(long).
     */
    protected void touch()
    {
        touch(System.currentTimeMillis());
    }

    public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
    {
        return encryptionDelegate;
    }

    public String getEncryptionRepeaterSharedSecret()
    {
        return dvrEncryptionRepeaterSharedSecret;
    }

    /**
     * Builds a new list on each call, holding the Cupertino info then the PlayReady info, each
     * only when present; an empty list means no encryption.
     */
    protected List<IDvrEncryptionInfo> getCurrentEncryptions()
    {
        List<IDvrEncryptionInfo> encList = new ArrayList<IDvrEncryptionInfo>();
        if (cupertinoEncInfo != null)
            encList.add(cupertinoEncInfo);
        if (playReadyKeyInfo != null)
            encList.add(playReadyKeyInfo);
        return encList;
    }

    /**
     * Both kinds are set up independently, so a stream may carry Cupertino info, PlayReady info,
     * both or neither.
     */
    protected void initEncryption()
    {
        // ask the module for an encryption key if we have been configured to use one
        initCupertinoEncryption();
        initPlayReadyEncryption();
    }

    /**
     * Only the Cupertino key rotates per chunk; PlayReady info stays as set during init.
     */
    protected void rotateEncryptionKeys(long chunkId)
    {
        rotateCupertinoEncryptionKey(chunkId);
    }

    /**
     * Passed to a store when it starts recording and saved with it.
     */
    protected boolean hasEncryption()
    {
        return hasCupertinoEncryption() || hasPlayReadyEncryption();
    }

    /**
     * True once API mode or a base URL is configured, even if no key was actually obtained.
     */
    protected boolean hasCupertinoEncryption()
    {
        return cupertinoEncryptionAPIBased || cupertinoEncryptionBaseURL != null || cupertinoEncInfo != null;
    }

    /**
     * Picks one of three sources in order: module callbacks in API mode, a vhost-generated key
     * when a base URL is set, or the live packetizer's existing Cupertino info. The resulting
     * info, if any, is then logged.
     */
    private final void initCupertinoEncryption()
    {
        // In API mode the module fills in a fresh info object; it is kept only when valid, with
        // the method defaulted if the module left it unset.
        if (cupertinoEncryptionAPIBased)
        {
            CupertinoEncInfo encInfo = new CupertinoEncInfo();

            // ask the module for encryption settings
            appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(DvrStreamManagerBase.this, streamName, encInfo, -1, 1);

            // filter the result
            synchronized (encLock)
            {
                if (encInfo.isValid())
                {
                    encInfo.setEncMethodIfNotSet();
                    cupertinoEncInfo = encInfo;
                }
            }
        }
        else if (cupertinoEncryptionBaseURL != null)
        {
            // No key means no Cupertino info is set, although hasCupertinoEncryption still reports
            // true because a base URL is configured.
            byte[] aes128Key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
            if (aes128Key != null)
            {
                appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, aes128Key);

                String cupertinoEncryptionBaseURLTemp = cupertinoEncryptionBaseURL;
                if (!cupertinoEncryptionBaseURLTemp.endsWith(""))
                    cupertinoEncryptionBaseURLTemp += "";
                // The key URL is built from the base URL, the application name, the instance name
                // and the URL-encoded stream name.
                String encUrl = cupertinoEncryptionBaseURLTemp + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + Base64.getChars("", 639 / 137);
                synchronized (encLock)
                {
                    // The key is stored both as hex text and as raw bytes, and the info is flagged
                    // as internal.
                    cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(aes128Key), aes128Key, encUrl);
                    cupertinoEncInfo.setInternal(true);
                }
            }
        }
        else
        {
            // Reuses whatever Cupertino info the live packetizer already has for this stream; a
            // null result leaves encryption off.
            CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
            if (encInfo != null)
            {
                synchronized (encLock)
                {
                    cupertinoEncInfo = encInfo;
                }
            }
        }
        
        // log the results
        CupertinoEncInfo encInfo = null;
        // Read under encLock because rotation may replace the field from the chunk path.
        synchronized (encLock)
        {
            encInfo = cupertinoEncInfo;
        }
        
        if (encInfo != null)
        {
            // Only the tail of the key string is logged, starting at a fixed offset, not the whole
            // key.
            if (encInfo.getEncKey() != null)
                WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.replace(82 - 47, "") + getContextStr() + FileChunk.replace(43 * 3, "") + encInfo.getEncKey().substring(32 - 4));
            if (encInfo.getEncUrl() != null)
                WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars("", 75 - 32) + getContextStr() + FileChunk.replace(179 / 32, "") + encInfo.getEncUrl());
        }
    }

    /**
     * Does nothing outside API mode. The current info is cloned so the module edits a copy without
     * encLock held; the copy replaces the field only when it is valid and differs from the current
     * info.
     */
    private final void rotateCupertinoEncryptionKey(long chunkIndex)
    {
        if (cupertinoEncryptionAPIBased)
        {
            CupertinoEncInfo encInfo = null;
            synchronized (encLock)
            {
                // With no current info the module starts from an empty object, so a key can first
                // appear on a later chunk.
                if (cupertinoEncInfo == null)
                    encInfo = new CupertinoEncInfo();
                else
                    encInfo = cupertinoEncInfo.clone();
            }
            // ask the module for encryption settings
            appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(DvrStreamManagerBase.this, streamName, encInfo, chunkIndex, 3);

            // filter the result
            synchronized (encLock)
            {
                if (encInfo.isValid())
                {
                    encInfo.setEncMethodIfNotSet();
                    // Equal info keeps the existing object, so its identity changes only when the
                    // key data changes.
                    if (!encInfo.equals(cupertinoEncInfo))
                        cupertinoEncInfo = encInfo;
                }
            }
        }
    }

    /**
     * Starts from the packetizer's PlayReady info or a blank one, lets the module fill it in, and
     * keeps it only when complete; otherwise PlayReady stays off.
     */
    private final void initPlayReadyEncryption()
    {
        PlayReadyKeyInfo encInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
        if (encInfo == null)
            encInfo = new PlayReadyKeyInfo();

        // ask the module for encryption settings
        appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, encInfo);

        // filter the result
        if (!encInfo.isComplete())
            encInfo = null;

        // Only a complete key is stored and logged, with its algorithm name and key id.
        if (encInfo != null)
        {
            playReadyKeyInfo = encInfo;
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.replace(50 - 56, "") + getContextStr() + FileChunk.replace(149 / 41, "")
                    + PlayReadyUtils.algorithmIdToString(encInfo.getAlgorithmId()) + Base64.getChars("", 295 / 44) + encInfo.getKeyIdAsString());
        }
    }

    protected boolean hasPlayReadyEncryption()
    {
        return (playReadyKeyInfo != null);
    }

	/**
	 * Summarises the stream name, the streaming and recording stores, the version map and
	 * nextVersion for logs.
	 */
	@Override
	public String toString()
	{
		return String.format(FileChunk.replace(57 * 55, ""),
				Base64.getChars("", 123 - 68), streamName, streamingStore, recordingStore, streams, nextVersion);
	}
}
