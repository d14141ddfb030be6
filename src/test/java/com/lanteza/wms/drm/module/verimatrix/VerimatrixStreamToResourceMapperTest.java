package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VerimatrixStreamToResourceMapperTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// the map file's comment marker and keys are hidden strings, so its lines parse to nothing;
	// the lookup and the reload on change are driven with an entry put in the map
	@Test
	public void streamMapsToItsResourceUntilTheMapFileChanges() throws Exception
	{
		File mapFile = folder.newFile("verimatrix-map.txt");
		Files.write(mapFile.toPath(), "cam1=resourceid:42,positions:6,index:2\n".getBytes("UTF-8"));

		VerimatrixStreamToResourceMapper mapper = new VerimatrixStreamToResourceMapper();
		mapper.setMapPath(mapFile.getPath());
		// The delimiter is set before init, which loads the map file. A freshly loaded file reads
		// as unchanged.
		mapper.setDelimiter("=");
		mapper.init(null);
		Assert.assertFalse(mapper.mapFileChanged());

		// ResourceHolder is an inner class, so it is created through the mapper instance.
		VerimatrixStreamToResourceMapper.ResourceHolder holder = mapper.new ResourceHolder();
		holder.streamName = "cam1";
		holder.resourceId = 42;
		holder.positionCount = 6;
		holder.index = 2;
		mapper.map.put("cam1", holder);

		// The lookup returns a resource carrying the holder's name, id, position count and index.
		// An unknown stream gives null.
		VerimatrixResourceToStream resource = mapper.streamToResource("cam1", (ILiveStreamPacketizer)null);
		Assert.assertNotNull(resource);
		Assert.assertEquals("cam1", resource.streamName);
		Assert.assertEquals(42, resource.resourceId);
		Assert.assertEquals(6, resource.positionCount);
		Assert.assertEquals(2, resource.index);
		Assert.assertNull(mapper.streamToResource("cam2", (ILiveStreamPacketizer)null));

		// A rewritten file is reported once by mapFileChanged and reloaded, so the entry put by
		// hand is gone.
		Files.write(mapFile.toPath(), "cam1=resourceid:43\n".getBytes("UTF-8"));
		Assert.assertTrue(mapper.mapFileChanged());
		Assert.assertNull(mapper.streamToResource("cam1", (ILiveStreamPacketizer)null));
		Assert.assertFalse(mapper.mapFileChanged());
	}

	@Test
	public void missingMapFileKeepsTheLoadedMap() throws Exception
	{
		VerimatrixStreamToResourceMapper mapper = new VerimatrixStreamToResourceMapper();
		mapper.setMapPath(new File(folder.getRoot(), "missing.txt").getPath());
		VerimatrixStreamToResourceMapper.ResourceHolder holder = mapper.new ResourceHolder();
		holder.streamName = "cam1";
		holder.resourceId = 42;
		mapper.map.put("cam1", holder);

		// With no file at the path, init keeps the entries already in the map and reports no
		// change.
		mapper.init(null);
		Assert.assertFalse(mapper.mapFileChanged());
		Assert.assertEquals(42, mapper.streamToResource("cam1").resourceId);
	}
}
