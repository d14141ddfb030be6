package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.StreamTestEnv;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class HTTPStreamerSanJoseIndexTest
{
	private StreamTestEnv env = new StreamTestEnv();

	@After
	public void tearDown()
	{
		env.close();
	}

	// the index of a media list hands the list to the VOD transcoder, which reads each rendition's transcoder
	// setting (its name is hidden, so no rendition here has one and the index gets no session)
	@Test
	public void mediaListGoesToTheVODTranscoder()
	{
		// init with the extension hdslist looks up this reader definition, which sets the content
		// type the index acts on.
		MediaReaderItem readerItem = new MediaReaderItem("hdslist", null);
		readerItem.setContentType(2);
		env.vhost.getMediaReaders().getMediaReaderDefs().put("hdslist", readerItem);

		final int[] settingsRead = {0};
		// Counting getProperties calls shows the transcoder reads the rendition's settings exactly
		// once.
		final MediaListRendition rendition = new MediaListRendition()
		{
			@Override
			public WMSProperties getProperties()
			{
				settingsRead[0]++;
				return getProperties(true);
			}
		};
		rendition.setName("mp4:cam1_500.mp4");
		rendition.setType(9);
		rendition.setBitrateTotal(500000);
		((ApplicationInstance)env.appInstance).setMediaListProvider(new IMediaListProvider()
		{
			public MediaList resolveMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
			{
				MediaList mediaList = new MediaList();
				MediaListSegment segment = new MediaListSegment();
				segment.addRendition(rendition);
				mediaList.addSegment(segment);
				return mediaList;
			}
		});

		HTTPStreamerApplicationContextSanJoseStreamer appContext = new HTTPStreamerApplicationContextSanJoseStreamer();
		appContext.init(env.appInstance, new HTTPStreamerItem("sanjosestreaming", null));
		HTTPStreamerSanJoseIndex index = new HTTPStreamerSanJoseIndex();
		index.init(appContext, null, "", "hdslist", "cam1", 0, -1);

		// The index's raw stream names are the rendition names from the media list.
		Assert.assertEquals("[mp4:cam1_500.mp4]", index.getStreamNamesRaw().toString());
		Assert.assertEquals(1, settingsRead[0]);
	}
}
