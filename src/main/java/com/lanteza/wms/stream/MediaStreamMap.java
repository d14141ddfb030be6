package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap {
	/**
	 * Used only by getDvrRecorders to pick its logger; the other methods pass MediaStreamMap.class
	 * directly.
	 */
	private static final Class<MediaStreamMap> logClass = MediaStreamMap.class;

	public static final int MAXSTREAMINDEX = 65536;
	
	/**
	 * Keyed by registration id; a key can map to null while its index is reserved by
	 * getNextStreamIndex and not yet filled, so every reader of the values has to skip nulls.
	 * Guarded by streamLock.
	 */
	protected Map<Long, IMediaStream> streams  = new HashMap<Long, IMediaStream>();
	/**
	 * Published name to stream, guarded by streamNamesLock; one stream per name, and a later
	 * setStreamName for the same name replaces the earlier entry.
	 */
	protected Map<String, IMediaStream> streamNames  = new HashMap<String, IMediaStream>();
	/**
	 * License holders per registration id and license type; destroyStream removes an entry under
	 * the same write lock that removes the stream, then releases its holders.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses  = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * Same layout as streamLicenses but keyed by the packetizer object itself; also guarded by
	 * streamLock, not by the packetizer map's monitor.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses  = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
	/**
	 * Reverse index from a stream name to every name group listing it; stays null until
	 * initNameGroups runs, so readers check for null first.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next name group id, starting at 1; both getNextNameGroupId and addNameGroup advance it under
	 * the streamNamesLock write lock, so ids they hand out do not collide.
	 */
	protected long nameGroupId = 1;
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
	protected IApplicationInstance appInstance = null;
	/**
	 * Guarded by synchronizing on the list itself; the notify methods copy it before calling out.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
	/**
	 * Counter behind getNextStreamIndex(); only its low 16 bits become an index, so it can grow
	 * without bound.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();
	
	/**
	 * Keyed by buildPacketizerKey(streamName, packetizerName); guarded by the map's own monitor,
	 * which getLiveStreamPacketizerLock also hands to callers.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	/**
	 * Keyed by buildDvrRecorderKey(streamName, recorderName) and guarded by the map's own monitor,
	 * the same way as the packetizer map.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
	
	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Callers that take this lock themselves should do so to read or change the stream table
	 * consistently with this class, which uses it around every access to streams and the license
	 * maps.
	 */
	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}

	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}

    /**
     * Returns a copy of the published names taken under the read lock, so the caller can iterate
     * without holding it; the result is null only if building the copy throws.
     */
    public List<String> getPublishStreamNames()
    {
        List<String> streamNamesList = null;
        streamNamesLock.readLock().lock();
        try
        {
            streamNamesList = new ArrayList<String>(streamNames.keySet());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.replace(138 / 32, "") + e.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }
        return streamNamesList;
    }
	
	/**
	 * The values are copied under the read lock and filtered afterwards, so the lock is held only
	 * for the copy.
	 */
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> streamList = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			streamList.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 116 + 16) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		// Drops the null placeholders left by index reservations; walking backwards lets remove(i)
		// shift only entries already checked.
		for(int i=streamList.size()-1; i>=0; i--)
		{
			if (streamList.get(i) == null)
				streamList.remove(i);
		}
		return streamList;
	}
	

	public IMediaStream getStream(IClient client, int streamIndex)
	{
		return this.getStream(client, streamIndex, false);		
	}
	
	/**
	 * The key is the bare stream index with no owner bits, so these streams share a key space with
	 * indexes from getNextStreamIndex() and with getStream calls made with a null client.
	 */
	public IMediaStream getStreamClientless(int streamIndex, String streamType)
	{
		IMediaStream stream = null;
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamIndex));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.replace(47 * 5, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		if (stream == null)
		{
			// The factory call runs outside any lock, so building a stream does not block readers
			// of the table; the write lock is taken only to store the result.
			stream = MediaStreamFactory.createStream(streamType, this, streamIndex);

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamIndex), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.replace(757 / 114, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
		}
		if (appInstance != null)
		{
			appInstance.getModFunctions().onStreamCreate(stream);
			notifyMediaStreamCreate(stream);
		}
		return stream;
	}
	

	/**
	 * Example: client id 5 and stream index 3 give the key 5 << 32 + 3 = 21474836483; with a null
	 * client the key is just 3.
	 */
	public IMediaStream getStream(IClient client, int streamIndex, boolean createIfMissing)
	{
		IMediaStream stream = null;
		long registrationId = streamIndex;
		if (client != null) 
			registrationId = (((long)client.getClientId()) << 32) + streamIndex;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(registrationId));
			if (createIfMissing == false)
			{
				// look the stream up in the client's stream cache
				Map streamCache = ((Client)client).getStreamCache();
				synchronized(streamCache)
				{
					stream = (IMediaStream)streamCache.get(new Long(registrationId));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.replace(72 - 21, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Creation runs only when asked for and nothing was found; the default type is replaced by
		// the client's own stream type when the client has one.
		if (stream == null && createIfMissing == true)
		{
			String typeToCreate = FileChunk.replace(55 - -34, "");

			String streamType = (client == null) ? null : client.getStreamType();
			if (streamType != null)
				typeToCreate = streamType;

			// The factory gets the plain stream index; the owner-qualified registration id is used
			// only as the table key.
			stream = MediaStreamFactory.createStream(typeToCreate, this, streamIndex);

			streamLock.writeLock().lock();
			try
			{
				// This put replaces a null reservation made by getNextStreamIndex(client) for the
				// same key, which turns the reserved slot into a live entry.
				streams.put(new Long(registrationId), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.replace(15 * 11, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// Only client-owned streams copy client settings, get registered with the client and
			// enter its cache; a clientless stream skips all of this.
			if (client != null)
			{
				// the stream inherits these settings from its client
				stream.setBufferTime(client.getBufferTime());
				stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
				
				((Client)client).registerStream(stream);
				stream.setClient(client);
				
				// record this stream in the client's stream cache
				Map streamCache = ((Client)client).getStreamCache();
				synchronized(streamCache)
				{
					streamCache.put(new Long(registrationId), stream);
				}
			}

			if (appInstance != null)
			{
				// The module callback runs before the registered IMediaStreamNotify listeners, so
				// modules see each new stream first.
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}

		return stream;
	}

	public IMediaStream getStream(INetConnection connection, int streamIndex)
	{
		return this.getStream(connection, streamIndex, false);
	}

	/**
	 * Connection-owned variant: the key packs the net connection id instead of a client id, and
	 * unlike the client variant it calls only the module callback, not notifyMediaStreamCreate.
	 */
	public IMediaStream getStream(INetConnection connection, int streamIndex, boolean createIfMissing)
	{
		IMediaStream stream = null;
		long registrationId = streamIndex;
		if (connection != null)
			registrationId = (((long)connection.getNetConnectionId()) << 32) + streamIndex;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(registrationId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", -1 - -25) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream == null && createIfMissing == true)
		{
			if(connection != null)
			{
				// As in the client path, a stream type set on the connection replaces the default
				// type.
				String typeToCreate = Base64.getChars("", 534 / 177);

				String streamType = connection.getStreamType();
				if (streamType != null)
					typeToCreate = streamType;

				stream = MediaStreamFactory.createStream(typeToCreate, this, streamIndex);
			}
			else
			{
				// Without a connection the stream class is loaded by name and built with its
				// no-argument constructor, and its source index is set directly rather than
				// through the factory.
				try
				{
					Class<?> clazz = Class.forName(Base64.getChars("", 560 / 118));
					if (clazz != null)
					{
						stream = (IMediaStream) clazz.newInstance();
					}
				}
				catch (Exception e) {	}
				
				stream.setSrc(streamIndex);
			}

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(registrationId), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 1088 / 184) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// Registering with the connection lets destroyStream later find and unregister the
			// stream from the connection's side.
			if (connection != null)
				connection.registerStream(stream);

			if (appInstance != null)
				appInstance.getModFunctions().onStreamCreate(stream);
		}

		return stream;
	}


    /**
     * Returns the stream currently published under this exact name, or null when none is.
     */
    public IMediaStream getStream(String streamName)
    {
        IMediaStream stream = null;
        streamNamesLock.readLock().lock();
        try
        {
            stream = streamNames.get(streamName);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.replace(120 - 117, "") + e.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }
        return stream;
    }

    /**
     * Overwrites any stream already mapped to the name; clearStreamName(name, stream) is the
     * variant that removes only a matching entry.
     */
    public void setStreamName(IMediaStream stream, String streamName)
    {
        streamNamesLock.writeLock().lock();
        try
        {
            streamNames.put(streamName, stream);
        }

        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.replace(-3 - -31, "") + e.toString());
        }

        finally
        {
            streamNamesLock.writeLock().unlock();
        }
    }

    /**
     * Removes the mapping whichever stream holds it.
     */
    public void clearStreamName(String streamName)
    {
        streamNamesLock.writeLock().lock();
        try
        {
            streamNames.remove(streamName);
        }

        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.replace(66 + 16, "") + e.toString());
        }

        finally
        {
            streamNamesLock.writeLock().unlock();
        }
    }

    public long streamToIndex(IMediaStream stream)
	{
		// Rebuilds a stream's table key from its source index and client; only the client id is
		// folded in, so a stream with no client yields its bare index.
		long index = stream.getSrc();
		IClient client = stream.getClient();
		if(client != null)
			index = (((long)client.getClientId()) << 32) + index;
		return index;
	}
	
	
    /**
     * Compares registration indexes, not object identity, so cleanup by an older stream does not
     * remove a newer stream that has since taken the same name.
     */
    public void clearStreamName(String streamName, IMediaStream stream)
    {
    	streamNamesLock.writeLock().lock();
        try
        {
            // if given stream is a match clear  otherwise ignore
            IMediaStream testStream = streamNames.get(streamName);
            if (testStream != null && streamToIndex(stream) == streamToIndex(testStream))
            {
            	streamNames.remove(streamName);
            }
       }

        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.replace(40 + 122, "") + e.toString());
        }

        finally
        {
            streamNamesLock.writeLock().unlock();
        }
    }

	/**
	 * Finds the lowest free index from 1 upward for this connection and reserves it. Example:
	 * connection id 2 with indexes 1 and 2 taken skips keys 8589934593 and 8589934594, reserves
	 * 8589934595 and returns 3.
	 */
	public int getNextStreamIndex(INetConnection connection)
	{
		int streamIndex = 0;
		Long streamIndexKey;
		long next;
		while(true)
		{
			streamIndex++;
			next = (((long)connection.getNetConnectionId()) << 32) + streamIndex;
			streamIndexKey = new Long(next);

			// A cheap read-locked check skips indexes already in use before the write lock is
			// tried.
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(streamIndexKey) == true)
					streamIndexKey = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 102 + 21) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if(streamIndexKey == null)
				continue;

			// reserve streamIndex
			streamLock.writeLock().lock();
			try
			{
				// The key is checked again under the write lock because another thread may have
				// reserved it between releasing the read lock and taking the write lock.
				if (streams.containsKey(streamIndexKey) == true)
				{
					streamIndexKey = null;
				}
				else
				{
					// Storing null marks the index as taken until getStream replaces it with the
					// real stream or removeStream deletes it.
					streams.put(streamIndexKey, null);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.replace(737 / 150, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// The loop ends only after a successful reservation; there is no upper limit on the
			// index it tries.
			if(streamIndexKey != null)
				break;
		}

		return streamIndex;
	}

	/**
	 * Same reserve-and-return scheme as the connection version, with the client id in the upper
	 * bits of the key.
	 */
	public int getNextStreamIndex(IClient client)
	{
		int streamIndex = 0;
		Long streamIndexKey;
		long next;
		while(true)
		{
			streamIndex++;
			next = (((long)client.getClientId()) << 32) + streamIndex;
			streamIndexKey = new Long(next);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(streamIndexKey) == true)
					streamIndexKey = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 11 * 29) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if(streamIndexKey == null)
				continue;

			// reserve streamIndex
			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(streamIndexKey) == true)
				{
					streamIndexKey = null;
				}
				else
				{
					streams.put(streamIndexKey, null);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 21 * 5) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if(streamIndexKey != null)
				break;
		}

		return streamIndex;
	}


	/**
	 * Hands out owner-less indexes from the shared counter, kept to 1..65535. Example: counter
	 * values 65535, 65536, 65537 give 65535, then 0 which is skipped, then 1.
	 */
	public int getNextStreamIndex()
	{
		int streamIndex = 0;
		Long streamIndexKey;
		while(true)
		{
			streamIndex = (int) (nextStreamId.incrementAndGet() & 0xFFFF);
			// Zero is never handed out; after masking it comes up once every 65536 increments and
			// the loop just draws the next value.
			if (streamIndex == 0) 
				continue;
			streamIndexKey = new Long(streamIndex);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(streamIndexKey) == true)
					streamIndexKey = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.replace(54 - 16, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if(streamIndexKey == null)
				continue;

			// reserve streamIndex
			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(streamIndexKey) == true)
				{
					streamIndexKey = null;
				}
				else
				{
					streams.put(streamIndexKey, null);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.replace(44 - -8, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if(streamIndexKey != null)
				break;
		}

		return streamIndex;
	}
	
	/**
	 * The count includes keys that are only reserved and still map to null, so it can be larger
	 * than getStreams().size().
	 */
	public int getCount()
	{
		int count = 0;
		streamLock.readLock().lock();
		try
		{
			count = streams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 51 * 17) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Unlike the client variant, this does not touch any client stream cache before destroying the
	 * stream.
	 */
	public void removeStream(INetConnection connection, int streamIndex)
	{
		long registrationId = (((long)connection.getNetConnectionId()) << 32) + streamIndex;
		destroyStream(registrationId, Base64.getChars("", 42 - -40));
	}

	/**
	 * The client's cache entry is removed first so a later lookup through the cache cannot return
	 * the stream being destroyed.
	 */
	public void removeStream(IClient client, int streamIndex)
	{
		long registrationId = (((long)client.getClientId()) << 32) + streamIndex;
		
		// remove from the client's stream cache
		Map streamCache = ((Client)client).getStreamCache();
		synchronized(streamCache)
		{
			streamCache.remove(new Long(registrationId));
		}
		destroyStream(registrationId, FileChunk.replace(-44 - -18, ""));
	}

	public void removeStream(int streamIndex)
	{
		// The bare index is used as the key, matching clientless streams and those created with a
		// null client.
		destroyStream(streamIndex, Base64.getChars("", 1369 / 249));
	}

	/**
	 * Tears a stream down in a fixed order: destroy callbacks, stream shutdown, removal of the
	 * table entry and its licenses, license release, then unregistering from the owning client and
	 * connection. The method argument only labels the warning logged when no stream is found.
	 */
	private final void destroyStream(long registrationId, String method)
	{
		IMediaStream stream = null;
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(registrationId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 47 * 43) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream != null)
		{
			// Module and listener destroy callbacks run before shutdown, so they still see the
			// stream in its running state.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(stream);
				notifyMediaStreamDestroy(stream);
			}

			stream.shutdown();
		}
		else
		{
			// A missing stream is only logged; the removal below still runs, which also clears a
			// null reservation left under this key.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(Base64.getChars("", 45 * 61) + method + Base64.getChars("", 39 * 39) + registrationId);
		}
		Map<Integer, LicenseHolder> licenseMap = null;
		Long key = new Long(registrationId);
		// The stream entry and its license map are removed under one write lock, so addLicense,
		// which checks the table under the same lock, cannot attach a holder to a key being
		// destroyed.
		streamLock.writeLock().lock();
		try
		{
			streams.remove(key);
			licenseMap = streamLicenses.remove(key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.replace(-32 - -16, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		// Licenses are released after streamLock is dropped, so the license counter monitors taken
		// in releaseLicenses are not acquired while the stream table is locked.
		if(licenseMap != null)
		{
			releaseLicenses(licenseMap);
		}

		if (stream != null)
		{
			// The cast assumes the stream's client is a Client; the client drops the stream from
			// its registration, play and publish lists.
			Client client = ((Client)stream.getClient());
			if (client != null)
			{
				client.unregisterStream(stream);
				client.removePlayStreams(stream);
				client.removePublishStreams(stream);
			}

			INetConnection networkConnection = stream.getNetConnection();
			if (networkConnection != null)
			{
				networkConnection.unregisterStream(stream);
			}
			
			// Logs the destroy event with the stream and its source index after all cleanup steps
			// have run.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream, Base64.getChars("", 31 * 25), "", 200, stream.getSrc() + "");
		}
	}

	public String getAppName()
	{
		// With no application instance a fixed fallback name is returned instead of null;
		// getAppInstanceName below does the same.
		if (appInstance != null)
			return appInstance.getApplication().getName();
		return FileChunk.replace(-17 - -47, "");
	}

	public String getAppInstanceName()
	{
		if (appInstance != null)
			return appInstance.getName();
		return Base64.getChars("", 531 / 82);
	}

	public IVHost getVHost()
	{
		// Unlike the name getters, this returns null when there is no application instance.
		if (appInstance != null)
			return appInstance.getVHost();
		return null;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}


    public void notifyPlayUnpublish(IMediaStream stream)
    {
        boolean seen = false;                   // is the given stream the one published under its name?
        // The name is read from the stream being unpublished and looked up in the published-name
        // table.
        String streamName = stream.getName();

        IMediaStream testStream = null;
        streamNamesLock.readLock().lock();
        try
        {
            testStream = streamNames.get(streamName);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.replace(57 * 9, "") + e.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }

        if (testStream != null)
        {
            // if given stream is a match  otherwise ignore
            seen = streamToIndex(testStream) == streamToIndex(stream);
        }

        // notify all the playing clients of this stream name
        if (seen == true)
            notifyPlayUnpublish(streamName);
    }

    /**
     * Copies the table under the read lock and filters afterwards, so callers never hold
     * streamLock while calling into players or clients. Only playing streams whose name equals the
     * argument exactly, case included, are returned; null placeholders are skipped.
     */
    private final List<IMediaStream> getPlayStreamsByName(String streamName)
    {
        List<IMediaStream> playingStreams = new ArrayList<IMediaStream>();

        List<IMediaStream> testStreamList = new ArrayList<IMediaStream>();
        streamLock.readLock().lock();
        try
        {
            testStreamList.addAll(streams.values());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.replace(34 + 87, "") + e.toString());
        }
        finally
        {
            streamLock.readLock().unlock();
        }
        for (IMediaStream testStream: testStreamList)
        {
            if (testStream == null)
                continue;
            if (testStream.isPlay() == false)
                continue;
            if (testStream.getName().equals(streamName) == true)
            {
                playingStreams.add(testStream);
            }
        }
        testStreamList.clear();
        return playingStreams;
    }

    /**
     * Every playing stream with this name has its player reset, even when it has no client or the
     * client is disconnected; the status message goes only to connected clients.
     */
    public void notifyPlayUnpublish(String streamName)
    {
        for (IMediaStream testStream: getPlayStreamsByName(streamName))
        {
            IMediaStreamPlay player = testStream.getPlayer();
            if (player != null)
                player.resetNoLookup();

            IClient testClient = testStream.getClient();
            if(testClient == null)
                continue;

            double clientId = testClient.getClientId();
            if (testClient.isConnected() == true)
            {
                // The response is built on the player stream's own response object and addressed
                // with its source index, so each player receives the status on its own stream.
                ResponseFunction doStatus = new ResponseFunction(testClient, testStream.getRespAMFDataObj());
                doStatus.createDefaultMessage(FileChunk.replace(45 - 29, ""), 0.0);

                doStatus.setSrc(testStream.getSrc());
                AMFDataObj info = null;
                info = new AMFDataObj();
                info.put(Base64.getChars("", 127 + 82), new AMFDataItem(FileChunk.replace(754 / 226, "")));
                info.put(Base64.getChars("", 36 - -39),new AMFDataItem(Base64.getChars("", 43 * 25)));
                info.put(Base64.getChars("", 57 - -51),new AMFDataItem(streamName + FileChunk.replace(431 / 94, "")));
                // The client id is stored as a double, the number type AMF uses.
                info.put(Base64.getChars("", 20 - -56),new AMFDataItem((double) clientId));

                // The message is queued on the client's response function list rather than sent
                // from this method.
                doStatus.addBody(info);
                ((Client)testClient).getRespFunctions().add(doStatus);
            }
        }
    }

    /**
     * Returns the lowest object encoding among the clients playing this name, with -1 as the "none
     * seen yet" mark. Example: players with encodings 3 and 0 give 0; with no players with clients
     * the result falls back to 0.
     */
    public int broadcastGetObjectEncoding(IMediaStream stream)
    {
        int objectEncoding = -1;
        for (IMediaStream testStream: getPlayStreamsByName(stream.getName()))
        {
            IClient testClient = testStream.getClient();
            if(testClient == null)
                continue;
            int testObjectEncoding = testClient.getObjectEncoding();
            if (objectEncoding == -1)
                objectEncoding = testObjectEncoding;
            else if (testObjectEncoding < objectEncoding)
                objectEncoding = testObjectEncoding;
        }
        if (objectEncoding == -1)
            objectEncoding = 0;
        return objectEncoding;
    }

    public void broadcasePlayMessage(IMediaStream stream, long timecode, ByteBuffer data, int messageType)
    {
        // Sends the data to every connected client playing the same name as the given stream;
        // streams without a client or with a disconnected one are skipped.
        for (IMediaStream testStream: getPlayStreamsByName(stream.getName()))
        {
            IClient testClient = testStream.getClient();
            if(testClient == null)
                continue;

            if (testClient.isConnected() == false)
                continue;

            ResponseFunction respFunc = new ResponseFunction(testClient, testStream.getRespAMFDataObj());
            respFunc.createBroadcastMessage(data);

            respFunc.setSrc(testStream.getSrc());
            respFunc.setTimecode(timecode);
            // A message type of 0 maps to 18 and any other value maps to 15.
            respFunc.setType(messageType == 0 ? 18 : 15);

            ((Client)testClient).getRespFunctions().add(respFunc);
        }
    }

    /**
     * Counterpart of notifyPlayUnpublish(String): players get reset(true) instead of
     * resetNoLookup(), and the name in the status body comes from the publishing stream.
     */
    public void notifyPlayPublish(IMediaStream stream)
    {
        for (IMediaStream testStream: getPlayStreamsByName(stream.getName()))
        {
            IMediaStreamPlay player = testStream.getPlayer();
            if (player != null)
                player.reset(true);

            IClient testClient = testStream.getClient();
            if(testClient == null)
                continue;

            double clientId = testClient.getClientId();
            if (testClient.isConnected() == true)
            {
                ResponseFunction doStatus = new ResponseFunction(testClient, testStream.getRespAMFDataObj());
                doStatus.createDefaultMessage(FileChunk.replace(61 * 7, ""), 0.0);

                doStatus.setSrc(testStream.getSrc());
                AMFDataObj info;
                info = new AMFDataObj();
                info.put(FileChunk.replace(5 * 43, ""), new AMFDataItem(FileChunk.replace(55 * 51, "")));
                info.put(FileChunk.replace(12 + 89, ""),new AMFDataItem(FileChunk.replace(1517 / 244, "")));
                info.put(FileChunk.replace(37 * 15, ""),new AMFDataItem(stream.getName() + FileChunk.replace(7 * 23, "")));
                // As in the unpublish message, the client id goes into the body as a double.
                info.put(FileChunk.replace(483 / 118, ""),new AMFDataItem((double) clientId));

                doStatus.addBody(info);
                ((Client)testClient).getRespFunctions().add(doStatus);
            }
        }
    }


    /**
     * Adding the same listener twice stores it twice, and it is then called twice per event.
     */
    public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.add(listener);
		}
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized(mediaStreamListeners)
		{
			// List.remove drops only the first matching entry.
			mediaStreamListeners.remove(listener);
		}
	}

	/**
	 * The listener list is copied under its monitor and the callbacks run outside it, so a
	 * listener may add or remove listeners during the callback without disturbing the loop.
	 */
	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> copyOfListeners = null;
		synchronized(mediaStreamListeners)
		{
			copyOfListeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		
		for(IMediaStreamNotify testListener: copyOfListeners)
		{
			testListener.onMediaStreamCreate(stream);
		}
	}

	/**
	 * Uses the same copy-then-call pattern as notifyMediaStreamCreate.
	 */
	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> copyOfListeners = null;
		synchronized(mediaStreamListeners)
		{
			copyOfListeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		
		for(IMediaStreamNotify testListener: copyOfListeners)
		{
			testListener.onMediaStreamDestroy(stream);
		}
	}
	
	
	
	/**
	 * The packetizer name is the key prefix and the stream name the suffix;
	 * findPacketizerKeysBySuffix relies on that order.
	 */
	private final String buildPacketizerKey(String streamName, String packetizerName)
	{
		return packetizerName + "" + streamName;
	}
	
	/**
	 * The key set is copied under the map's monitor and matched afterwards, so the monitor is not
	 * held while scanning.
	 */
	private final List<String> findPacketizerKeysBySuffix(String suffix)
	{
		List<String> result = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();
		
		synchronized(liveStreamPacketizers) {
			keys.addAll(liveStreamPacketizers.keySet());
		}
			
		String testSuffix = "" + suffix;
		
		for(String key: keys) {
			if(key.endsWith(testSuffix))
				result.add(key);
		}
		
		return result;
	}

	/**
	 * Removes each packetizer whose key ends with the stream name, taking the packetizer name as
	 * the key text before the position indexOf returns, and passes it to the two-argument remove.
	 */
	public void removeLiveStreamPacketizer(String streamName) {
		List<String> keys = findPacketizerKeysBySuffix(streamName);
		for(String key: keys) {
			int pos = key.indexOf("");
			if(pos < 0) {
				continue;
			}
			
			String packetizerName = key.substring(0, pos);
			removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	
	/**
	 * Removing from the map under its monitor comes first, so only one caller gets a non-null
	 * packetizer and runs the shutdown steps.
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName) {
		ILiveStreamPacketizer packetizer = null;
		
		String key = buildPacketizerKey(streamName, packetizerName);
		synchronized(liveStreamPacketizers) {
			packetizer = liveStreamPacketizers.remove(key);
		}
		
		if(packetizer != null) {
			// The application is told about the destroy before the packetizer is shut down; this
			// path dereferences appInstance without the null check used elsewhere.
			appInstance.notifyLiveStreamPacketizerDestroy(packetizer);
			packetizer.shutdown();

			int id = packetizer.getLiveStreamPacketizerId();
			// Ids greater than zero came from the server's id generator in getLiveStreamPacketizer
			// and are handed back to it here.
			if(id > 0)
			{
				Server.getInstance().getClientIdGenerator().releaseId(id);
			}
			
			Map<Integer, LicenseHolder> licenseMap = null;
			// packetizerLicenses shares streamLock with addLicense, so the license map is removed
			// under its write lock and released after the lock is dropped.
			streamLock.writeLock().lock();
			try
			{
				licenseMap = packetizerLicenses.remove(packetizer);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 9 * 51) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if(licenseMap != null)
			{
				releaseLicenses(licenseMap);
			}
			
			WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 777 / 156) + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + FileChunk.replace(848 / 176, "") + packetizerName);
		}
		return packetizer;
	}
	
	/**
	 * Returns the map itself, so callers that synchronize on it exclude this class's own
	 * packetizer map updates.
	 */
	public Object getLiveStreamPacketizerLock() {
		return liveStreamPacketizers;
	}
	
	/**
	 * Returns the packetizer for this stream and packetizer name, building and initializing one
	 * when create is true and none exists; returns null when the definition or class cannot be
	 * found or creation throws.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create) {
		boolean hasChanged = false;
		ILiveStreamPacketizer liveStreamPacketizer = null;
		LiveStreamPacketizerItem liveStreamPacketizerItem = null;

		IApplicationInstance appInstance = getAppInstance();

		String key = buildPacketizerKey(streamName, packetizerName);
		synchronized(liveStreamPacketizers) {
			liveStreamPacketizer = liveStreamPacketizers.get(key);
		}
		
		if(liveStreamPacketizer == null && create) {
			try
			{
				// The packetizer definition is looked up by name on the virtual host; an unknown
				// name is logged and yields null.
				liveStreamPacketizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				if(liveStreamPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.replace(37 * 43, "") + packetizerName + "" + streamName);
					return null;
				}
				
				String baseClass = liveStreamPacketizerItem.getBaseClass();
				
				// The class named in the definition is loaded and built with its no-argument
				// constructor; loading failures throw and end in the catch below.
				Class<?> clazz = Class.forName(baseClass);
				if(clazz == null) {
					WMSLoggerFactory.getLogger(null).warn(FileChunk.replace(45 * 7, "") + packetizerName + "" + streamName + Base64.getChars("", 195 / 34) + baseClass);
					return null;
				}
				
				liveStreamPacketizer = (ILiveStreamPacketizer)clazz.newInstance();
				
				// The id is taken from the generator before the monitor is entered, so the
				// generator is not called while the map is locked.
				int packetizerId = Server.getInstance().getClientIdGenerator().getNextId();
				synchronized(liveStreamPacketizers)
				{
					ILiveStreamPacketizer lookup = liveStreamPacketizers.get(key);
					// Double check under the monitor: if another thread stored a packetizer first,
					// that one is used and the id just taken is released.
					if(lookup == null)
					{
						liveStreamPacketizers.put(key, liveStreamPacketizer);
						liveStreamPacketizer.setLiveStreamPacketizerId(packetizerId);
						hasChanged = true;
					}
					else
					{
						liveStreamPacketizer = lookup;
						Server.getInstance().getClientIdGenerator().releaseId(packetizerId);
					}
				}
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 762 / 128) + packetizerName + "" + streamName + Base64.getChars("", 88 - 13) + e.toString());
			}
		}
		
		// Only the thread that inserted the packetizer sends the create and init notifications and
		// calls init, so each packetizer is initialized once; these run outside the monitor.
		if(hasChanged && liveStreamPacketizer != null) {
			appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);		
			liveStreamPacketizer.init(streamName, packetizerName, appInstance, liveStreamPacketizerItem);
			appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer, streamName);	
			WMSLoggerFactory.getLogger(null).info(FileChunk.replace(206 / 55, "") + packetizerName + "" + streamName);
		}

		return liveStreamPacketizer;
	}
	
	
	
	/**
	 * Builds the name group list and reverse index on first use; every caller holds the
	 * streamNamesLock write lock.
	 */
	private final void initNameGroups()
	{
		if (nameGroups == null)
		{
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		}

		if (streamNameToGroup == null)
		{
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
		}
	}

	/**
	 * Linear scan comparing toHashString() values; the first group with an equal hash string is
	 * returned, or null when none matches or no list exists yet.
	 */
	private final MediaStreamMapGroup findNameGroupByHash(MediaStreamMapGroup mapGroup)
	{
		MediaStreamMapGroup foundGroup = null;
		if (nameGroups != null)
		{
			String testHash = mapGroup.toHashString();
			for (MediaStreamMapGroup testGroup : nameGroups)
			{
				String hash = testGroup.toHashString();
				if(testHash.equals(hash) == true)
				{
					foundGroup = testGroup;
					break;
				}
			}
		}
		return foundGroup;
	}

	/**
	 * Linear scan by id, returning the first match or null.
	 */
	private final MediaStreamMapGroup findNameGroupById(int id)
	{
		MediaStreamMapGroup foundGroup = null;
		if (nameGroups != null)
		{
			for (MediaStreamMapGroup testGroup : nameGroups)
			{
				if (id == testGroup.getId())
				{
					foundGroup = testGroup;
					break;
				}
			}
		}
		return foundGroup;
	}

	/**
	 * Hands out the current counter value and advances it. Example: with nameGroupId at 1 the
	 * result is 1 and the counter becomes 2; the result is -1 only if the increment throws.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup mapGroup)
	{
		long nextId = -1;
		streamNamesLock.writeLock().lock();
		try
		{
			nextId = nameGroupId++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.replace(17 - 53, "") + e.toString());
			return nextId;
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return nextId;
	}

	/**
	 * Registers a group, first dropping any group already registered with the same hash string,
	 * and returns the group now registered.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup mapGroup)
	{
		MediaStreamMapGroup foundGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups(); // just in case

			// see if there is already one registered with the same hash string
			foundGroup = findNameGroupByHash(mapGroup);

			// if we have a match unregister first then register again (hash will be the same)
			if (foundGroup != null)
			{
				unregisterNameGroup(foundGroup);
			}

			foundGroup = mapGroup;

			// A negative id means none was assigned yet; the group takes the current counter
			// value. Example: counter 4 gives the group id 4 and moves the counter to 5.
			if (mapGroup.getId() < 0)
			{
				mapGroup.setId(nameGroupId);
				nameGroupId++;
			}

			// The group is appended to the list before its names are indexed; both happen under
			// the same write lock.
			nameGroups.add(mapGroup);

			// for each stream name found add it to the stream name map recording the parent mapGroup
			for (String streamName : mapGroup.getNames())
			{
				Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(streamName);
				if (groupSet == null)
				{
					groupSet = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(streamName, groupSet);
				}
				groupSet.add(mapGroup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 15 * 19) + e.toString());
			return foundGroup;
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return foundGroup;
	}
	
	/**
	 * Takes no lock itself, so callers must already hold the streamNamesLock write lock, as
	 * addNameGroup and removeNameGroup do.
	 */
	private final void unregisterNameGroup(MediaStreamMapGroup mapGroup)
	{
		// remove from the nameGroups list
		nameGroups.remove(mapGroup);

		// for each streamName in the group object remove the mapping entries for those names tied to the mapGroup
		for(String streamName: mapGroup.getNames())
		{
			Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(streamName);

			if (groupSet == null)
			{
				continue;
			}

			// Removing the group from the set keeps other groups that share this name indexed.
			groupSet.remove(mapGroup);

			if (groupSet.size() > 0)
			{
				continue;
			}

			// no group references this name any more
			streamNameToGroup.remove(streamName);
		}
	}

	/**
	 * Removes the group with this id and returns it, or null when none matches; the early return
	 * still runs the finally block that releases the lock.
	 */
	public MediaStreamMapGroup removeNameGroup(int id)
	{
		MediaStreamMapGroup foundGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups(); // just in case

			foundGroup = findNameGroupById(id);
			if (foundGroup == null)
			{
				return null;
			}

			unregisterNameGroup(foundGroup);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.replace(462 / 88, "") + e.toString());
			return foundGroup;
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return foundGroup;
	}

	/**
	 * Finds the registered group by hash string, so the object returned can be a different
	 * instance from the argument.
	 */
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup removeGroup)
	{
		MediaStreamMapGroup foundGroup = null;

		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups(); // just in case

			foundGroup = findNameGroupByHash(removeGroup);
			if (foundGroup == null)
			{
				return null;
			}

			unregisterNameGroup(foundGroup);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", -31 - 26) + e.toString());
			return foundGroup;
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return foundGroup;
	}

	/**
	 * Returns a copy of the groups so the caller can iterate without the lock; null when no group
	 * was ever added or removed.
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		Set<MediaStreamMapGroup> nameGroupsCopy = null;

		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups == null)
			{
				return nameGroupsCopy;
			}

			nameGroupsCopy = new HashSet<MediaStreamMapGroup>();
			nameGroupsCopy.addAll(nameGroups);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.replace(-50 - 21, "") + e.toString());
			return nameGroupsCopy;
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return nameGroupsCopy;
	}

	/**
	 * Returns the first group whose name equals groupName; a null groupName throws inside the try,
	 * which is logged, and null is returned.
	 */
	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		MediaStreamMapGroup foundGroup = null;

		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups == null)
			{
				return foundGroup;
			}

			for (MediaStreamMapGroup group : nameGroups)
			{
				if (groupName.equals(group.getName()))
				{
					foundGroup = group;
					break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", -55 - -54) + e.toString());
			return foundGroup;
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return foundGroup;
	}

    /**
     * Returns a copy of the groups listing this stream name, or null when the name is in none or
     * no index exists yet.
     */
    public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		Set<MediaStreamMapGroup> foundGroups = null;

		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup == null)
			{
				return foundGroups;
			}

			Set<MediaStreamMapGroup> groups = streamNameToGroup.get(streamName);
			if (groups != null)
			{
				foundGroups = new HashSet<MediaStreamMapGroup>();
				foundGroups.addAll(groups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 765 / 183) + e.toString());
			return foundGroups;
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return foundGroups;
	}

    /**
     * Collects into one set the names of every group that lists this stream name, so names shared
     * by several groups appear once.
     */
    public Set<String> getNameGroupStreamNames(String streamName)
	{
		Set<String> foundStreamNames = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup == null)
			{
				return foundStreamNames;
			}

			Set<MediaStreamMapGroup> groups = streamNameToGroup.get(streamName);
			if (groups != null)
			{
				if (foundStreamNames == null)
				{
					foundStreamNames = new HashSet<String>();
				}

				for (MediaStreamMapGroup group : groups)
				{
					group.addNamesToSet(foundStreamNames);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 693 / 104) + e.toString());
			return foundStreamNames;
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return foundStreamNames;
	}
    
    
    /**
     * Same layout as the packetizer key: recorder name first, stream name last, which
     * findDvrRecorderKeysBySuffix relies on.
     */
    private final String buildDvrRecorderKey(String streamName, String recorderName)
    {
    	return recorderName + "" + streamName;
    }
	
	/**
	 * Returns the DVR recorder for this stream and recorder name, building one when create is true
	 * and none exists; follows the same lookup, reflective build, id allocation and double-checked
	 * insert as getLiveStreamPacketizer.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String recorderName, boolean create)
	{
		boolean hasChanged = false;
		ILiveStreamDvrRecorder dvrRecorder = null;
		DvrRecorderItem dvrRecorderItem = null;
		
		// The log label starts from the recorder name, is replaced by the instance's context
		// string when an instance exists, and then gets the stream name appended.
		String logStreamName = recorderName + "";
		if(this.appInstance!=null)
			logStreamName = this.appInstance.getContextStr() + "";
		logStreamName += streamName;

		IApplicationInstance appInstance = getAppInstance();

		String key = buildDvrRecorderKey(streamName, recorderName);
		synchronized(dvrRecorders) {
			dvrRecorder = dvrRecorders.get(key);
		}
		
		if(dvrRecorder == null && create) {
			try
			{
				// An unknown recorder definition on the virtual host is logged and yields null.
				dvrRecorderItem = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(recorderName);
				if(dvrRecorderItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.replace(110 - 85, "") + logStreamName);
					return null;
				}
			
				String baseClass = dvrRecorderItem.getBaseClass();
				Class<?> clazz = Class.forName(baseClass);
				if(clazz == null) {
					WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 37 + 52) + logStreamName + Base64.getChars("", 1160 / 199) + baseClass);
					return null;
				}
								
				dvrRecorder = (ILiveStreamDvrRecorder)clazz.newInstance();
				// The id comes from the same server id generator as packetizer ids; a thread that
				// loses the insert race returns its id.
				int dvrRecorderId = Server.getInstance().getClientIdGenerator().getNextId();
				synchronized(dvrRecorders)
				{
					ILiveStreamDvrRecorder lookup = dvrRecorders.get(key);
					if(lookup == null)
					{
						dvrRecorders.put(key, dvrRecorder);
						dvrRecorder.setDvrRecorderId(dvrRecorderId);
						hasChanged = true;
					}
					else
					{
						dvrRecorder = lookup;
						Server.getInstance().getClientIdGenerator().releaseId(dvrRecorderId);
					}
				}
				
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(null).error(Base64.getChars("", -59 - -9) + logStreamName + Base64.getChars("", 11 - 22) + e.toString());
			}
		}
		
		// Only the inserting thread sends notifications and calls init, so each recorder is
		// initialized once; this runs outside the monitor.
		if(hasChanged && dvrRecorder != null) {
			appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);		
			dvrRecorder.init(streamName, recorderName, appInstance, dvrRecorderItem);
			appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);	
			WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 105 - 36) + logStreamName);
		}

		return dvrRecorder;
	}

	
	/**
	 * Copies the recorder keys under the monitor and returns those ending with the given suffix.
	 */
	private final List<String> findDvrRecorderKeysBySuffix(String suffix)
	{
		List<String> result = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();
		
		synchronized(dvrRecorders) {
			keys.addAll(dvrRecorders.keySet());
		}
			
		String testSuffix = "" + suffix;
		
		for(String key: keys) {
			if(key.endsWith(testSuffix))
				result.add(key);
		}
		
		return result;
	}
	
	
	/**
	 * Removes each recorder whose key ends with the stream name, taking the recorder name as the
	 * key text before the position indexOf returns.
	 */
	public void removeDvrRecorder(String streamName) {
		List<String> keys = findDvrRecorderKeysBySuffix(streamName);
		for(String key: keys) {
			int pos = key.indexOf("");
			if(pos < 0) {
				continue;
			}
			
			String recorderName = key.substring(0, pos);
			removeDvrRecorder(streamName, recorderName);
		}
	}
	
	/**
	 * Removal under the monitor decides which caller runs shutdown; unlike packetizer removal, no
	 * id is released and no license map is touched here.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String recorderName)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		
		String key = buildDvrRecorderKey(streamName, recorderName);
		synchronized(dvrRecorders)
		{
			dvrRecorder = dvrRecorders.remove(key);
		}
		
		if(dvrRecorder != null) {
			appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);
			dvrRecorder.shutdown();
			
			String logStreamName = recorderName + "";
			if(appInstance!=null)
				logStreamName = appInstance.getContextStr() + "";
			logStreamName += streamName;
			WMSLoggerFactory.getLogger(null).info(FileChunk.replace(109 + 101, "") + logStreamName + Base64.getChars("", -18 - -5) + key);
		}
		return dvrRecorder;
	}
	
	
	/**
	 * Returns a copy of the recorders so the caller can iterate without the monitor.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		List<ILiveStreamDvrRecorder> recorderList = new ArrayList<ILiveStreamDvrRecorder>();
		try
		{
			synchronized(dvrRecorders)
			{
				recorderList.addAll(dvrRecorders.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.replace(370 / 74, "") + e.toString());
		}
		return recorderList;
	}
	
	 /**
	  * For each license type in the map, builds a key, disconnects the holder from the
	  * application's license counter, then rebuilds the key a second way and compares byte by
	  * byte. Types with a null holder are skipped.
	  */
	 private final void releaseLicenses(Map <Integer, LicenseHolder> licenseMap)
	 {
		 for(Integer typeObj: licenseMap.keySet())
		 {
			 int type = (int)typeObj;
			 LicenseHolder licenseHolder = licenseMap.get(typeObj);
			 if(licenseHolder == null)
				 continue;

			 // do this wrapped in case of exceptions
			 try {
				 // Two values are read from the shared sinfo map as BigInteger and turned into
				 // byte arrays used as XOR keys below.
				 BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(-61 - 56, ""));
				 BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(246 / 53, ""));
				 byte[] hostKey = bi.toByteArray();
				 byte[] hostStreamKey = bi2.toByteArray();

				 byte[] lcKey = null;

				 // release the license
				 // copy ModuleConnect.lc so we don't modify original
				 lcKey = new byte[ModuleConnect.lc.length];
				 System.arraycopy(ModuleConnect.lc,0,lcKey,0,ModuleConnect.lc.length);

				 // host
				 for(int i=0;i<lcKey.length;i++)
				 {
					 // Each byte of the copy is XORed with hostKey, starting 11 bytes in and
					 // wrapping with the modulus. Example: with a 4-byte hostKey, byte 0 uses
					 // hostKey[3] and byte 1 uses hostKey[0].
					 lcKey[i] ^= hostKey[(i+11) % hostKey.length];
				 }

				 // The monitor is the server's counter for this type, while disconnect is called
				 // on the application's counter for the same type.
				 synchronized(Server.getInstance().getLicenseCounter(type))
				 {
					 ((ApplicationInstance)this.appInstance).getLicenseCounter(type).disconnect(licenseHolder, lcKey);
				 }

				 // build a second key to verify the one used above
				 byte[] nlcKey = null;
				 nlcKey = new byte[ModuleConnect.lc.length];
				 System.arraycopy(ModuleConnect.lc,0,nlcKey,0,ModuleConnect.lc.length);

				 for(int i=0; i < ModuleConnect.lc.length; i++)
				 {
					 int t1 = nlcKey[i];

					 nlcKey[i] ^= hostKey[(i+11) % hostKey.length];
					 int t2 = nlcKey[i];
					 nlcKey[i] ^= hostStreamKey[(i+8) % hostStreamKey.length];

					 // Any byte mismatch logs the index, the bytes and array lengths, then calls
					 // System.exit(1), which ends the whole process.
					 if(lcKey[i] != nlcKey[i])
					 {
						 byte[] orig = ModuleConnect.lc;
						 WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 51 - 46) + i + Base64.getChars("", -51 - 62) + lcKey[i] + FileChunk.replace(1049 / 171, "") + nlcKey[i] + FileChunk.replace(25 * 3, "") + t1 + "" + t2 + "" + nlcKey[i] + "" + FileChunk.replace(42 - -29, "") + hostKey.length+"" + hostStreamKey.length+ FileChunk.replace(35 * 11, "") + lcKey.length +"" + orig.length + "" + nlcKey.length + "");
						 System.exit(1);
					 }
				 }
	       }
			 catch(Exception e){
				 // An exception is logged and the loop moves on to the next license type.
				 WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.replace(947 / 217, "") + e.toString());
			 }
		 }
	 }
  // Stream versions	
	public LicenseHolder addLicense(IMediaStream mediaStream, int type)
	{
		// Stream version: adds a holder for this license type to a registered stream and runs it
		// through the application's license counter once, when the holder is first created.
		// Returns null when the stream is not in the table.
		boolean hasChanged = false;
		LicenseHolder licenseHolder = null;
		
        // The key comes from streamToIndex, so it matches the table only when it equals the key
        // the stream was stored under.
        long registrationId = streamToIndex(mediaStream);
        Long key = new Long(registrationId);
        Integer typeObj = new Integer(type);

        streamLock.writeLock().lock();
		try
		{
			IMediaStream testStream = streams.get(key);
			// The stream must be present under this key; the check and the holder creation share
			// one write lock with destroyStream's license removal.
			if(testStream != null)
			{
				
				Map <Integer, LicenseHolder> licenseMap = streamLicenses.get(key);
				if(licenseMap == null)
				{
					licenseMap = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(key, licenseMap);
				}
				
				// An existing holder is returned as is; hasChanged is set only for a new holder,
				// so validation runs once per stream and type.
				licenseHolder = licenseMap.get(typeObj);
				if(licenseHolder == null)
				{
					licenseHolder = new LicenseHolder();
					licenseMap.put(typeObj, licenseHolder);
					hasChanged = true;
				}			
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.replace(1111 / 211, "") + e.toString());
		} finally {
			streamLock.writeLock().unlock();
		}
		
		if(licenseHolder != null && hasChanged)
		{
			try {
				BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 621 / 156));
				BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 55 - 29));
				byte[] hostKey = bi.toByteArray();
				byte[] hostStreamKey = bi2.toByteArray();
				
				byte[] lcKey = null;
				byte[] passwordLcKey = null;

			 // lcKey stays a plain copy of the shared array, while passwordLcKey is XORed with
			 // hostKey starting at offset 11, as in releaseLicenses.
			 lcKey = new byte[ModuleConnect.lc.length];
			 passwordLcKey = new byte[ModuleConnect.lc.length];

			 System.arraycopy(ModuleConnect.lc,0,lcKey,0,ModuleConnect.lc.length);
			 System.arraycopy(ModuleConnect.lc,0,passwordLcKey,0,ModuleConnect.lc.length);

			 for(int i=0;i<passwordLcKey.length;i++)
			 {
				 passwordLcKey[i] ^= hostKey[(i+11) % hostKey.length];
			 }
			 
				LicenseCounter licenseCounter = Server.getInstance().getLicenseCounter(type);
				LicenseCounter licenseAppCounter = ((ApplicationInstance)this.appInstance).getLicenseCounter(type);
				synchronized(licenseCounter) 
				{
					// lcKey is passed to validation, and passwordLcKey to accept or reject; in
					// either case the holder stays in the license map and is returned.
					if(licenseAppCounter.validateNewConnection(licenseHolder, lcKey))
					{	
						licenseAppCounter.acceptConnection(licenseHolder, passwordLcKey);
					}
					else
					{
						licenseAppCounter.rejectConnection(licenseHolder, 0, passwordLcKey);
					}
					
		   }

			 if(lcKey != null)
			 {
				// Rebuilds a copy of the shared array with four XOR passes (stream key at offsets
				// 3 and 2, host key at offsets 8 and 1) and compares each byte with lcKey; a
				// mismatch logs and calls System.exit(1).
				byte[] t = new byte[ModuleConnect.lc.length];

				System.arraycopy(ModuleConnect.lc,0,t,0,ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{

					 t[i] ^= hostStreamKey[(i+3) % hostStreamKey.length];
					 t[i] ^= hostKey[(i+8) % hostKey.length];
               t[i] ^= hostStreamKey[(i+2) % hostStreamKey.length];
					 t[i] ^= hostKey[(i+1) % hostKey.length];

					 if(t[i] != lcKey[i])
					 {
						WMSLoggerFactory.getLogger(null).error(FileChunk.replace(55 * 57, "") + lcKey[i] +"" + t[i]);
						System.exit(1);
					 }
				 }
			 }

			 if(passwordLcKey != null)
			 {
			    // A second check repeats the host key pass at offset 11, adds a stream key pass at
			    // offset 8 and compares with passwordLcKey; a mismatch logs and calls
			    // System.exit(1).
			    byte[] t = new byte[ModuleConnect.lc.length];
			    System.arraycopy(ModuleConnect.lc,0,t,0,ModuleConnect.lc.length);
			    for(int i=0;i<ModuleConnect.lc.length;i++)
			    {
				    int s1 = t[i];
				    t[i] ^= hostKey[(i+11) % hostKey.length];
				    int s2 = t[i];
				    t[i] ^= hostStreamKey[(i+8) % hostStreamKey.length];

				    if(passwordLcKey[i] != t[i])
				    {
				    	WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 91 + 104) + i + FileChunk.replace(89 - 11, "") + passwordLcKey[i] + FileChunk.replace(55 * 57, "") + t[i]  + FileChunk.replace(53 * 13, "") + s1 +""  + s2 + "" + t[i] + "" + FileChunk.replace(59 - -5, "") + hostKey.length+"" + hostStreamKey.length+  FileChunk.replace(11 * 63, "") + passwordLcKey.length +""  + ModuleConnect.lc.length + "" + t.length + "");
				      System.exit(1);
				    }
			    }
			 }
			} catch(Exception e){
				// Any exception in the license steps is logged and the holder is still returned.
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 50 - 15) + e.toString());
			}					
		}
		
		return licenseHolder;
	}

  // Packetizer versions	
	public LicenseHolder addLicense(ILiveStreamPacketizer mediaStream, int type)
	{
		// Packetizer version: keyed by the packetizer object, with no check that it is registered,
		// so any packetizer gets an entry; removeLiveStreamPacketizer drops and releases it.
		boolean hasChanged = false;
		LicenseHolder licenseHolder = null;
		
        Integer typeObj = new Integer(type);

        streamLock.writeLock().lock();
		try
		{
				
			Map <Integer, LicenseHolder> licenseMap = packetizerLicenses.get(mediaStream);
			if(licenseMap == null)
			{
				licenseMap = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(mediaStream, licenseMap);
			}
				
			// As in the stream version, only a newly created holder triggers validation.
			licenseHolder = licenseMap.get(typeObj);
			if(licenseHolder == null)
			{
				licenseHolder = new LicenseHolder();
				licenseMap.put(typeObj, licenseHolder);
				hasChanged = true;
			}			
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 505 / 142) + e.toString());
		} finally {
			streamLock.writeLock().unlock();
		}
		
		if(licenseHolder != null && hasChanged)
		{
			try {
				BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 15 + 66));
				BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(29 * 63, ""));
				byte[] hostKey = bi.toByteArray();
				byte[] hostStreamKey = bi2.toByteArray();								 			 
				
				byte[] lcKey = null;
				byte[] passwordLcKey = null;

			 // Same two key copies as the stream version: lcKey plain, passwordLcKey XORed with
			 // hostKey at offset 11.
			 lcKey = new byte[ModuleConnect.lc.length];
			 passwordLcKey = new byte[ModuleConnect.lc.length];

			 System.arraycopy(ModuleConnect.lc,0,lcKey,0,ModuleConnect.lc.length);
			 System.arraycopy(ModuleConnect.lc,0,passwordLcKey,0,ModuleConnect.lc.length);

			 for(int i=0;i<passwordLcKey.length;i++)
			 {
				 passwordLcKey[i] ^= hostKey[(i+11) % hostKey.length];
			 }
			 
				LicenseCounter licenseCounter = Server.getInstance().getLicenseCounter(type);
				LicenseCounter licenseAppCounter = ((ApplicationInstance)this.appInstance).getLicenseCounter(type);
				// Validation and accept or reject run under the server counter's monitor, on the
				// application's counter for this type.
				synchronized(licenseCounter) 
				{
					if(licenseAppCounter.validateNewConnection(licenseHolder, lcKey))
					{	
						licenseAppCounter.acceptConnection(licenseHolder, passwordLcKey);
					}
					else
					{
						licenseAppCounter.rejectConnection(licenseHolder, 0, passwordLcKey);
					}
					
		   }

			 if(lcKey != null)
			 {
				// Same four-pass rebuild and compare against lcKey as the stream version, ending
				// the process on a mismatch.
				byte[] t = new byte[ModuleConnect.lc.length];

				System.arraycopy(ModuleConnect.lc,0,t,0,ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{

					 t[i] ^= hostStreamKey[(i+3) % hostStreamKey.length];
					 t[i] ^= hostKey[(i+8) % hostKey.length];
               t[i] ^= hostStreamKey[(i+2) % hostStreamKey.length];
					 t[i] ^= hostKey[(i+1) % hostKey.length];

					 if(t[i] != lcKey[i])
					 {
						WMSLoggerFactory.getLogger(null).error(Base64.getChars("", -39 - 58) + lcKey[i] +"" + t[i]);
						System.exit(1);
					 }
				 }
			 }

			 if(passwordLcKey != null)
			 {
			    // Same two-pass rebuild and compare against passwordLcKey, ending the process on a
			    // mismatch.
			    byte[] t = new byte[ModuleConnect.lc.length];
			    System.arraycopy(ModuleConnect.lc,0,t,0,ModuleConnect.lc.length);
			    for(int i=0;i<ModuleConnect.lc.length;i++)
			    {
				    int s1 = t[i];
				    t[i] ^= hostKey[(i+11) % hostKey.length];
				    int s2 = t[i];
				    t[i] ^= hostStreamKey[(i+8) % hostStreamKey.length];

				    if(passwordLcKey[i] != t[i])
				    {
				    	WMSLoggerFactory.getLogger(null).error(FileChunk.replace(1031 / 172, "") + i + FileChunk.replace(29 + 55, "") + passwordLcKey[i] + FileChunk.replace(-16 - 2, "") + t[i]  + Base64.getChars("", 44 - -15) + s1 +""  + s2 + "" + t[i] + "" + Base64.getChars("", 14 + 7) + hostKey.length+"" + hostStreamKey.length+  Base64.getChars("", 29 * 61) + passwordLcKey.length +""  + ModuleConnect.lc.length + "" + t.length + "");
				      System.exit(1);
				    }
			    }
			 }
			} catch(Exception e){
				// Exceptions are logged and the holder is returned unchanged.
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 7 * 29) + e.toString());
			}					
		}
		
		return licenseHolder;
	}	
	
	 
	 
}
