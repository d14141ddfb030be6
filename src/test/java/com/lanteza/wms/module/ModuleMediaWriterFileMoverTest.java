package com.lanteza.wms.module;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModuleMediaWriterFileMoverTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void recordingStaysWhenItCannotBeCopied() throws Exception
	{
		File source = tmp.newFile("rec.mp4");
		Files.write(source.toPath(), new byte[]{1, 2, 3});
		// the target name is taken by a folder that holds a file, so the copy fails
		File target = tmp.newFolder("moved");
		new File(target, "other.mp4").createNewFile();

		ModuleMediaWriterFileMover mover = new ModuleMediaWriterFileMover();
		mover.pathTemplate = target.getPath();
		mover.fileExtension = ".mp4";
		mover.versionExisting = false;
		mover.deleteSource = true;
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(new Application("filemover", new VHost("filemover")).getAppInstance("_definst_").getStreams(), 1, null);
		stream.setName("rec");
		mover.onWriteComplete(stream, source);

		Assert.assertTrue(source.exists());
	}
}
