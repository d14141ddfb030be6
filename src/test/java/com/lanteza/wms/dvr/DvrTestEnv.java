package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.impl.DvrPurgeController;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A DVR stream manager and its stores as the server builds them for a recording application. The class names
 * the server would take from its (hidden) properties are filled in through the bases' own hooks: a store
 * records into a directory on disk and keeps its manifest in memory. The packet converter of the program
 * can't build a chunk (the box names it writes are hidden), so a store's converter here keeps each chunk's
 * times and payload only.
 */
public class DvrTestEnv
{
	public static class Manager extends DvrStreamManagerBase
	{
		private final File baseDir;

		Manager(File baseDir)
		{
			this.baseDir = baseDir;
		}

		@Override
		protected IDvrStreamStore constructStreamStore(String streamName)
		{
			return new Store(this, streamName, baseDir);
		}
	}

	public static class Store extends DvrStreamStoreBase
	{
		private final File baseDir;
		public final List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();

		Store(IDvrStreamManager manager, String streamName, File baseDir)
		{
			super(manager, streamName);
			this.baseDir = baseDir;
		}

		@Override
		protected void initializeStorageSystem()
		{
			fileSystem = new DvrDefaultFileSystem();
			fileSystem.init(getAppInstance(), baseDir.getPath(), streamName);
			fileSystem.createFileSystem();
		}

		@Override
		protected void initPacketConverter()
		{
			packetConverter = new IDvrPacketConverter()
			{
				public DvrChunk createDvrOnMetadataChunk(long dvrStart, long timecode, AMFPacket metadata)
				{
					return chunk(dvrStart, 0, metadata.getData());
				}

				public DvrChunk createDvrVideoChunk(long dvrStart, int sequenceNumber, int duration, DvrPacketHolder holder)
				{
					return chunk(dvrStart, duration, DvrPacketHolder.getFirstPacket(holder).getData());
				}

				public DvrChunk createDvrAudioChunk(long dvrStart, int sequenceNumber, int duration, DvrPacketHolder holder)
				{
					return chunk(dvrStart, duration, DvrPacketHolder.getFirstPacket(holder).getData());
				}

				public DvrChunk createDvrDataChunk(long dvrStart, int sequenceNumber, int duration, DvrPacketHolder holder)
				{
					return chunk(dvrStart, duration, DvrPacketHolder.getFirstPacket(holder).getData());
				}
			};
		}

		private static DvrChunk chunk(long dvrStart, int duration, byte[] bytes)
		{
			DvrChunk chunk = new DvrChunk();
			chunk.setDvrStart(dvrStart);
			chunk.setDuration(duration);
			chunk.setBytes(bytes);
			return chunk;
		}

		/**
		 * Keeps raw chunks in a memory cache of the given class, as the store does when its properties name one.
		 */
		public void cacheChunksIn(String className)
		{
			chunkMemoryCacheClass = className;
			initChunkCaching();
		}

		@Override
		protected void initPurgeController()
		{
			purgeController = new DvrPurgeController();
			purgeController.init(this);
		}

		@Override
		public void createManifest()
		{
			manifest = new DvrInternalManifest();
		}

		@Override
		protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry)
		{
			return null;
		}

		@Override
		protected void removeArtifacts(Collection<DvrManifestEntry> entries)
		{
			removed.addAll(entries);
		}
	}

	public final IApplicationInstance appInstance;
	public final Manager manager;

	public DvrTestEnv(File baseDir, int windowSeconds)
	{
		VHost vhost = new VHost("_defaultVHost_");
		appInstance = new Application("dvr", vhost).getAppInstance("_definst_");
		appInstance.setDvrRecorderList("dvrrecorder");
		appInstance.getDvrApplicationContext().setWindowDuration(windowSeconds);
		manager = new Manager(baseDir);
		manager.init("cam1", "dvrpacketizer", appInstance, null);
	}

	public Store createStore(String versionedName)
	{
		return (Store)manager.createStreamStore(versionedName);
	}

	public static MediaCodecInfoVideo videoInfo(int width)
	{
		MediaCodecInfoVideo info = new MediaCodecInfoVideo();
		info.setCodecId(7);
		info.setVideoWidth(width);
		info.setVideoHeight(width * 9 / 16);
		info.setVideoProfile(66);
		info.setVideoLevel(30);
		return info;
	}

	public static MediaCodecInfoAudio audioInfo()
	{
		MediaCodecInfoAudio info = new MediaCodecInfoAudio();
		info.setCodecId(10);
		info.setAudioObjectType(2);
		info.setAudioChannels(2);
		info.setAudioSampleFrequency(44100);
		return info;
	}

	public static AMFPacket packet(int type, long absTimecode, long timecode, byte... data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(absTimecode);
		packet.setTimecode(timecode);
		return packet;
	}

	/**
	 * A chunk's worth of packets of one type as the DVR packet handler groups them: count packets,
	 * stepMs apart, from start; video packets are AVC NAL units (the first a key frame), audio packets AAC frames.
	 */
	public static DvrPacketHolder holder(int type, long start, int count, int stepMs, long utc)
	{
		DvrPacketHolder group = new DvrPacketHolder();
		group.setType(type);
		group.setCodec(type == 9 ? 7 : 10);
		group.setCodecInfo(type == 9 ? videoInfo(640) : audioInfo());
		group.setUtcTimecode(utc);
		for (int i = 0; i < count; i++)
		{
			long tc = start + (long)i * stepMs;
			byte[] data = type == 9
				? new byte[] {(byte)(i == 0 ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)i}
				: new byte[] {(byte)0xAF, 1, 0x21, (byte)i};
			group.addHolder(new DvrPacketHolder(packet(type, tc, stepMs, data), type, group.getCodec(), false, tc, tc * 90));
		}
		return group;
	}

	/**
	 * An object of a class whose constructor checks the licence, made without running any constructor: a test
	 * begins behind the check, and sets by hand the fields it needs, as the constructor and the loader would.
	 */
	public static <T> T createBehindLicenceCheck(Class<T> cls) throws Exception
	{
		Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		field.setAccessible(true);
		Object unsafe = field.get(null);
		return cls.cast(unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, cls));
	}

	/**
	 * Sets a field of the object or of one of its bases, as the (hidden) configuration or a skipped constructor would.
	 */
	public static void setField(Object target, String name, Object value) throws Exception
	{
		for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass())
		{
			try
			{
				Field field = cls.getDeclaredField(name);
				field.setAccessible(true);
				field.set(target, value);
				return;
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		throw new NoSuchFieldException(name);
	}
}
