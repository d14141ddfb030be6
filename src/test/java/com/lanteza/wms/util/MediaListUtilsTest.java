package com.lanteza.wms.util;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.mediareader.smil.MediaListReaderSMIL;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SMIL reader opens its file through a reader class whose default name is hidden, so a SMIL item's list is not
 * read: parseMediaList gives null once the reader was created, given its properties, initialised and opened.
 */
public class MediaListUtilsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static List<String> calls = new ArrayList<String>();

	public static class RecordingReader extends MediaListReaderSMIL
	{
		public void setProperties(WMSProperties props)
		{
			calls.add("properties " + props.getPropertyStr("marker"));
			super.setProperties(props);
		}

		public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExt, IHTTPStreamerSession httpSession)
		{
			calls.add("init " + basePath + " " + mediaName + " " + mediaExt);
			super.init(appInstance, stream, basePath, mediaName, mediaExt, httpSession);
		}

		public void open(String basePath, String mediaName)
		{
			calls.add("open " + mediaName);
			super.open(basePath, mediaName);
		}
	}

	@Test
	public void providerFirstThenTheReaderOfTheExtension() throws Exception
	{
		calls.clear();
		VHost vhost = new VHost("medialist");
		ApplicationInstance appInstance = (ApplicationInstance)new Application("vod", vhost).getAppInstance("_definst_");
		String storage = tmp.getRoot().getPath();
		appInstance.setStreamStorageDir(storage);
		MediaReaderItem item = new MediaReaderItem("smil", RecordingReader.class.getName());
		item.getProperties().setProperty("marker", "m1");
		vhost.getMediaReaders().getMediaReaderDefs().put("smil", item);

		Assert.assertNull(MediaListUtils.parseMediaList(appInstance, "show.smil", "SMIL", null));
		Assert.assertEquals(List.of("properties m1", "init " + storage + " show.smil SMIL", "open show.smil"), calls);

		final MediaList provided = new MediaList();
		appInstance.setMediaListProvider(new IMediaListProvider()
		{
			public MediaList resolveMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
			{
				return streamName.startsWith("provided") ? provided : null;
			}
		});
		calls.clear();
		Assert.assertSame(provided, MediaListUtils.parseMediaList(appInstance, "provided.smil", "smil", null));
		Assert.assertTrue(calls.isEmpty());

		// the provider has no list for it: the reader of the extension is asked
		Assert.assertNull(MediaListUtils.parseMediaList(appInstance, "other.smil", "smil", null));
		Assert.assertEquals(3, calls.size());

		calls.clear();
		Assert.assertNull(MediaListUtils.parseMediaList(appInstance, "other.mp4", "mp4", null));
		Assert.assertTrue(calls.isEmpty());
	}

	static IRandomAccessReader fileReader = null;

	// the file reader class that the reader's loader names (its default name is hidden)
	public static class DirectFileReader extends MediaListReaderSMIL
	{
		public DirectFileReader()
		{
			randomAccessReaderClass = DirectRandomAccessReader.class.getName();
		}

		public void open(String basePath, String mediaName)
		{
			fileReader = fileStream;
			super.open(basePath, mediaName);
		}
	}

	@Test
	public void theReaderOpensTheFileOfTheStream() throws Exception
	{
		VHost vhost = new VHost("medialistfile");
		ApplicationInstance appInstance = (ApplicationInstance)new Application("vod", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(tmp.getRoot().getPath());
		vhost.getMediaReaders().getMediaReaderDefs().put("smil", new MediaReaderItem("smil", DirectFileReader.class.getName()));
		File smil = tmp.newFile("show.smil");
		Files.write(smil.toPath(), "<smil><body><switch><video src=\"a.mp4\"/></switch></body></smil>".getBytes());

		// the file is opened with a hidden mode, so the list stays empty
		Assert.assertNotNull(MediaListUtils.parseMediaList(appInstance, "show", "smil", null));
		Assert.assertEquals(smil.getPath(), fileReader.getPath());
	}
}
