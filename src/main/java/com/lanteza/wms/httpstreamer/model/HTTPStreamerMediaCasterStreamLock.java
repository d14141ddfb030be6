/*
 * Acquires and releases repeater media caster stream entries for a set of stream names on behalf
 * of one holder. lockRepeaterStreams resolves the media caster id from stream type and application
 * properties, then acquires one item per mapped stream name under the stream map's write lock and
 * remembers it. unlockRepeaterStreams releases every remembered item under the same lock. The
 * locked flag makes locking one-shot: it is never reset here, so later lock calls on the same
 * object do nothing.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

/**
 * Locks and unlocks entries in IApplicationInstance.getMediaCasterStreams().
 */
public class HTTPStreamerMediaCasterStreamLock
{

    /**
     * Used as the monitor that serializes lock and unlock calls on this object.
     */
    protected List<String> repeaterStreams = new ArrayList<String>();
    protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
    /**
     * Set before any lookup, so when the caster definition is missing or acquiring fails, later
     * lock calls still do not retry.
     */
    protected boolean repeaterStreamsLocked = false;

    public HTTPStreamerMediaCasterStreamLock()
    {
    }

    public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String liveStreamPacketizer, String liveStreamRepeater, String streamTypeStr)
    {
        List<String> stringList = new ArrayList<String>();
        // Wraps the single name so both overloads share one acquire path.
        stringList.add(streamName);
        lockRepeaterStreams(stringList, appInstance, liveStreamPacketizer, liveStreamRepeater, streamTypeStr);
    }

    public void lockRepeaterStreams(List<String> streamNames, IApplicationInstance appInstance, String liveStreamPacketizer, String liveStreamRepeater, String streamTypeStr)
    {
        synchronized (repeaterStreams)
        {
            if (!repeaterStreamsLocked)
            {
                repeaterStreamsLocked = true;

                IVHost vhost = appInstance.getVHost();

                StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamTypeStr);
                String mediaCasterId = Base64.getChars("", 11 * 47);
                mediaCasterId = streamDef.getProperties().getPropertyStr(Base64.getChars("", 59 - 28), mediaCasterId);
                // Precedence: the stream type's property overrides the built-in default, and the
                // application's stream properties override both.
                mediaCasterId = appInstance.getStreamProperties().getPropertyStr(Base64.getChars("", -9 + 24), mediaCasterId);
                MediaCasterStreamMap casterStreams = appInstance.getMediaCasterStreams();
                MediaCasterItem repeaterMediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterId);
                // A missing definition only logs a warning and acquires nothing, yet the locked
                // flag stays set.
                if (repeaterMediaCasterDef == null)
                {
                    WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.getChars("", 745 / 228) + mediaCasterId);
                }
                else
                {
                    WMSReadWriteLock rwl = casterStreams.getLock();
                    rwl.writeLock().lock();
                    try
                    {
                        for (String streamName : streamNames)
                        {
                            String repeaterStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
                            MediaCasterStreamItem mediaCasterStreamItem = casterStreams.acquire(repeaterStreamName, liveStreamPacketizer, liveStreamRepeater, repeaterMediaCasterDef);
                            // Null results are skipped, so the list holds only acquired items for
                            // unlock to release.
                            if (mediaCasterStreamItem != null)
                            {
                                repeaterStreamItems.add(mediaCasterStreamItem);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // An exception stops the loop; items acquired before it stay in the list
                        // and are released by unlock.
                        WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.replace(81 - 13, "") + e.toString());
                    }
                    finally
                    {
                        // In finally so the write lock is freed even when acquiring throws.
                        rwl.writeLock().unlock();
                    }

                    // Logs every requested name, including ones whose acquire returned null or was
                    // never reached.
                    for (String streamName : streamNames)
                    {
                        WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.replace(16 + 86, "") + liveStreamPacketizer + "" + liveStreamRepeater + "" + mediaCasterId
                                + Base64.getChars("", 515 / 89) + streamName);
                    }
                }
            }
        }
    }

    public void unlockRepeaterStreams(IApplicationInstance appInstance)
    {
        synchronized (repeaterStreams)
        {
            // Does nothing unless a lock call acquired at least one item and an application
            // instance is given.
            if (repeaterStreamsLocked && repeaterStreamItems.size() > 0 && appInstance != null)
            {
                // Names are gathered under the write lock and logged after it is released, keeping
                // the locked section short.
                List<String> repeaterStreamNames = new ArrayList<String>();

                MediaCasterStreamMap casterStreams = appInstance.getMediaCasterStreams();
                WMSReadWriteLock rwl = casterStreams.getLock();
                rwl.writeLock().lock();
                try
                {
                    for (MediaCasterStreamItem mediaCasterStreamItem : repeaterStreamItems)
                    {
                        if (mediaCasterStreamItem == null)
                            continue;

                        mediaCasterStreamItem.release();
                        // Each released item's media caster id is what gets logged below.
                        repeaterStreamNames.add(mediaCasterStreamItem.getMediaCasterId());
                    }
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.replace(48 - -12, "") + e.toString());
                }
                finally
                {
                    rwl.writeLock().unlock();
                }

                for (String repeaterStreamName : repeaterStreamNames)
                {
                    WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.replace(61 * 59, "") + repeaterStreamName);
                }
            }
        }
    }
}
