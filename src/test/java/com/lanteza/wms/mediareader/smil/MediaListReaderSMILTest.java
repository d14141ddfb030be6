package com.lanteza.wms.mediareader.smil;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediareader.ByteArrayReader;
import com.lanteza.wms.vhost.VHost;

import org.junit.Assert;
import org.junit.Test;

// the reader's file-reader class is a hidden default, so the file stream is set by hand after init, as its factory would
public class MediaListReaderSMILTest
{
	@Test
	public void listAndLogContextAreNamedAfterTheMedia()
	{
		IApplicationInstance appInstance = new Application("vod", new VHost("smil")).getAppInstance("_definst_");
		MediaListReaderSMIL reader = new MediaListReaderSMIL();
		reader.init(appInstance, null, "/content", "concert", "smil", null);
		// Set after init and before open, so open parses this minimal SMIL from memory.
		reader.fileStream = new ByteArrayReader("<smil><body><switch/></body></smil>".getBytes());
		reader.open("/content", "concert");
		Assert.assertEquals("concert", reader.getMediaList().getName());
		// The log context ends with the media name, so log lines name the list.
		Assert.assertTrue(reader.contextStr.endsWith("concert"));
		reader.close();
	}
}
