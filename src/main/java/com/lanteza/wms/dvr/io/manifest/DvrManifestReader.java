/*
 * Builds an in-memory DVR manifest from the file system. The primary manifest is read first, then
 * every container's entries are converted into typed manifest entries and added, and finally old
 * entries may be purged based on two time properties of the primary manifest. Each load replaces
 * the manifest and the primary-manifest holder, so getManifest and getMainManifestInfo reflect the
 * latest load. setArtifactDoesntNeedToExistToLoad must be called before loading to change which
 * chunk and metadata entries are kept.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader
{
    private static final Class<DvrManifestReader> logClass = DvrManifestReader.class;
    private IDvrFileSystem fileSystem = null;
    private IApplicationInstance appInstance = null;
    /**
     * Starts as an empty manifest so getManifest never returns null, even before a load.
     */
    private IDvrManifest manifest = new DvrInternalManifest();
    private DvrManifestHolder mainManifestHolder = null;
    /**
     * When false, chunk and metadata entries whose artifact is not found in the file system are
     * skipped.
     */
    private boolean allowMissingArtifacts = false;
    
    public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
    {
        this.fileSystem = fileSystem;
        this.appInstance = appInstance;
    }
    
    public IDvrManifest getManifest()
    {
        return manifest;
    }
    
    public DvrManifestHolder getMainManifestInfo()
    {
    	return mainManifestHolder;
    }
    
    /*
     * Allows manifest entries to be loaded even when their chunk artifacts
     * do not exist in the file system.
     */
    public void setArtifactDoesntNeedToExistToLoad(boolean allowMissingArtifacts)
    {
        this.allowMissingArtifacts = allowMissingArtifacts;
    }
    
    /**
     * Returns true only when the primary manifest is found and every container, plus the purge
     * step, finishes without an exception. After an exception, entries already added from earlier
     * containers stay in the manifest.
     */
    public boolean loadManifestFromFileSystem()
    {
        
        boolean isDvrAvailable = false;
        manifest = new DvrInternalManifest();
        mainManifestHolder = null;

        try
        {
            DvrPrimaryManifestParser primaryManifestParser = new DvrPrimaryManifestParser(appInstance, fileSystem);
            mainManifestHolder = primaryManifestParser.retrieveManifest();
            // Without a primary manifest, the load fails and leaves the fresh empty manifest in
            // place.
            if (mainManifestHolder == null)
                return isDvrAvailable;

            DvrManifestContainerParser containerParser = new DvrManifestContainerParser(appInstance, fileSystem);
            String[] containerList = fileSystem.listContainers();
            // Having no containers is still a successful load that yields an empty manifest.
            if (containerList != null && containerList.length > 0)
            {
                for (int i = 0; i < containerList.length; i++)
                {
                    String containerName = containerList[i];
                    List<DvrManifestEntry> entryList = null;

                    List<DvrEntryHolder> entryHolders = containerParser.retrieveContainerManifest(containerName);
                    // A null result means the container's manifest could not be read, and that
                    // container adds nothing. An empty list is still passed to addToManifest.
                    if (entryHolders != null)
                    {
                        entryList = new ArrayList<DvrManifestEntry>();
                        for (DvrEntryHolder entryHolder : entryHolders)
                        {
                            DvrManifestEntry dvrEntry = null;
                            DvrChunkArtifact chunkArtifact = null;
                            MediaCodecInfoAudio audioCodec = null;
                            MediaCodecInfoVideo videoCodec = null;
                            // The numeric type selects the entry class, and types 8, 9 and 18
                            // share the same chunk handling.
                            switch (entryHolder.type)
                            {
                                case 8:
                                case 9:
                                case 18:
                                    if (allowMissingArtifacts || doesArtifactExist(containerName, entryHolder.path))
                                    {
                                        chunkArtifact = new DvrChunkArtifact(containerName, entryHolder.path, entryHolder.size);
                                        dvrEntry = new DvrManifestChunkEntry(entryHolder.type, entryHolder.index, entryHolder.start, entryHolder.stop, entryHolder.packetTime, entryHolder.utcTime, chunkArtifact);
                                        // Encryption info is attached only when the entry carried
                                        // the encoded encryption attribute.
                                        if (entryHolder.encBase64 != null)
                                        {
                                            DvrEncryptionInfoHolder encInfo = new DvrEncryptionInfoHolder();
                                            encInfo.deserializeBase64(entryHolder.encBase64);
                                            ((DvrManifestChunkEntry)dvrEntry).setEncryptions(encInfo);
                                        }
                                    }
                                    break;
                                case 0:
                                    if (allowMissingArtifacts || doesArtifactExist(containerName, entryHolder.path))
                                    {
                                        chunkArtifact = new DvrChunkArtifact(containerName, entryHolder.path, entryHolder.size);
                                        // The metadata attribute holds Base64 text, which is
                                        // decoded to bytes for the entry.
                                        byte[] metaData = Base64.decode(entryHolder.metadata);
                                        dvrEntry = new DvrManifestOnMetadataEntry(entryHolder.index, entryHolder.start, entryHolder.packetTime, entryHolder.utcTime, chunkArtifact, metaData);
                                    }
                                    break;
                                case 998:
                                    // Time-map entries involve no artifact, so they load whether
                                    // or not allowMissingArtifacts is set.
                                    TimeMapRecord timeMapRecord = new TimeMapRecord(entryHolder.dvrTime, entryHolder.packetTime, entryHolder.utcTime, entryHolder.name);
                                    dvrEntry = new DvrManifestTimeMapEntry(entryHolder.index, entryHolder.chunkIndex, entryHolder.start, entryHolder.packetTime, entryHolder.utcTime, timeMapRecord);
                                    break;
                                case 999:
                                    byte[] audioCodecBuffer = Base64.decode(entryHolder.audioCodec);
                                    // An empty or null decoded buffer leaves that codec null, so a
                                    // codec entry may carry audio only, video only or neither.
                                    if (audioCodecBuffer != null && audioCodecBuffer.length > 0)
                                    {
                                        audioCodec = new MediaCodecInfoAudio();
                                        audioCodec.deserialize(audioCodecBuffer, 0, audioCodecBuffer.length);
                                    }
                                    byte[] videoCodecBuffer = Base64.decode(entryHolder.videoCodec);
                                    if (videoCodecBuffer != null && videoCodecBuffer.length > 0)
                                    {
                                        videoCodec = new MediaCodecInfoVideo();
                                        videoCodec.deserialize(videoCodecBuffer, 0, videoCodecBuffer.length);
                                    }
                                    dvrEntry = new DvrManifestCodecEntry(entryHolder.index, entryHolder.start, entryHolder.packetTime, entryHolder.utcTime, audioCodec, videoCodec);
                                    break;
                                default:
                                    // Unknown types are logged with the entry's toString and
                                    // skipped.
                                    WMSLogger.getLogger(logClass).warn(FileChunk.replace(19 * 31, "") + entryHolder);
                            }
                            // dvrEntry is still null when the artifact check fails or the type is
                            // unknown, and such entries are not added.
                            if (dvrEntry != null)
                            {
                                entryList.add(dvrEntry);
                            }
                        }
                        manifest.addToManifest(entryList);
                    }
                }
            }
            
            // see if any entries need to be removed now
            long dvrStartTime = mainManifestHolder.getPropertyLong(FileChunk.replace(63 * 51, ""), 0);
            // Purging needs both properties to be positive and more than 10000 apart in either
            // direction. For example, with a start of 50000 and the other value at 55000, the
            // difference of 5000 means no purge. With the other value at 70000, the difference of
            // 20000 purges the entries that getEntriesToPurge(50000) reports.
            if (dvrStartTime > 0)
            {
                long byeTime = mainManifestHolder.getPropertyLong(Base64.getChars("",84+5), 0);
                if (byeTime > 0 && Math.abs(byeTime - dvrStartTime) > 10000)
                {
                    DvrManifestEntryRangeGroup purgeInfo = manifest.getEntriesToPurge(dvrStartTime);
                    manifest.purgeEntries(purgeInfo);
                }
            }
            isDvrAvailable = true;
        }
        catch (Exception xc)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("",122-3), FileChunk.replace(1048 / 211, "")), xc);
            xc.printStackTrace();
        }
        return isDvrAvailable;
    }
    
    /**
     * Without a file system every artifact counts as missing, so chunk and metadata entries then
     * load only when allowMissingArtifacts is set.
     */
    protected boolean doesArtifactExist(String containerName, String artifactName)
    {
        boolean artifactExists  = false;
        if (fileSystem != null)
            artifactExists = fileSystem.exists(containerName, artifactName);
        return artifactExists;
    }
    

}
