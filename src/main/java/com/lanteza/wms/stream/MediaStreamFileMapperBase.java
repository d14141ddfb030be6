package com.lanteza.wms.stream;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	/**
	 * The query string is not used when mapping to a file.
	 */
	public File streamToFileForRead(IMediaStream stream, String name, String ext, String query)
	{
		return streamToFile(stream, name, ext);
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String query)
	{
		return streamToFile(stream, name, ext);
	}

	/**
	 * The extension is added only when the name doesn't already end with it, ignoring case: "clip"
	 * with "mp4" gives "clip.mp4", and "Clip.MP4" is kept as is.
	 */
	private File streamToFile(IMediaStream stream, String name, String ext)
	{
		String fileName = name;
		if (ext != null && ext.length() > 0 && !name.toLowerCase().endsWith("." + ext.toLowerCase()))
			fileName += "." + ext;
		return new File(stream.getStreams().getAppInstance().getStreamStoragePath(), fileName);
	}
}
