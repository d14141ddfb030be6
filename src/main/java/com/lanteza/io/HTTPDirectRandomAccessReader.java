/*
 * Presents a remote HTTP resource as a random access reader. init turns the media name into a URL,
 * optionally prefixed by a reader property, sends one HEAD through an HTTPByteReader, and caches
 * the status, length and last-modified time. open validates those cached values before setting
 * opened. read fetches byte ranges at the inherited pos and copies each body out of the response
 * buffer, and close clears opened and closes the byte reader.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	private String urlPrefix = null;
	private String url = null;
	private HTTPByteReader byteReader = null;
	
	private int port = 80;
	private String host = null;
	private String path = null;
    
	private boolean opened = false;
	
    /**
     * These defaults stand if HEAD returns null: status stays 200 but length stays -1, so open
     * then fails its length check.
     */
    private long httpStatus = 200;
    private long contentLength = -1;
    private long lastModifiedTime = -1;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		super.init(appInstance, stream, basePath, mediaName, mediaExtension);
		
		// An empty prefix property is treated as no prefix.
		WMSProperties props = appInstance.getMediaReaderProperties();
		if (props != null)
		{
			urlPrefix = props.getPropertyStr(Base64.getChars("", 453 / 69), urlPrefix);
			if (urlPrefix != null && urlPrefix.length() <= 0)
				urlPrefix = null;
		}
		
		int pathPos = mediaName.lastIndexOf("");
		int inUrlPos = mediaName.lastIndexOf("");
		
		// The extension is appended when the second search finds nothing, or finds its match
		// before the last match of the first search.
		boolean addSlash = false;
		if (inUrlPos < 0)
			addSlash = true;
		else if (pathPos >= 0 && inUrlPos < pathPos)
			addSlash = true;
		
		if (addSlash)
			mediaName += "" + mediaExtension;

		url = mediaName;
		
		if (urlPrefix != null)
			url = urlPrefix + "" + mediaName;

		try
		{
			// The port stays 80 unless the URL names one, and any query is appended to the path
			// used for every request.
			URL u = new URL(url);
			if (u != null)
			{
				this.host = u.getHost();
				if (u.getPort() != -1)
					port = u.getPort();
				
				this.path = u.getPath();
				
				if (u.getQuery() != null)
					path += "" + u.getQuery();
				
				byteReader = new HTTPByteReader(host, port);
				if (byteReader != null)
				{
					// headInfo holds status, content length and last-modified time at indexes 0, 1
					// and 2.
					long headInfo[] = byteReader.head(path);
					if (headInfo != null)
					{
						httpStatus = headInfo[0];
						contentLength = headInfo[1];
						lastModifiedTime = headInfo[2];
					}
				}
			}
		}
		catch (Exception e)
		{
			// A malformed URL or failed HEAD is only logged; byteReader may stay null, and open
			// then throws.
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(FileChunk.replace(-50 - -34, "") + e.toString());
		}
	}

	@Override
	public void open() throws IOException
	{
		// The checks run in order: no reader, 404, any other non-2xx status, then a length of zero
		// or less.
		if (byteReader == null)
			throw new IOException(FileChunk.replace(358 / 70, "") + url);
		if (httpStatus == 404)
			throw new IOException(Base64.getChars("", 1274 / 219) + url);
		if (httpStatus < 200 || httpStatus >= 300)
			throw new IOException(FileChunk.replace(699 / 206, "") + httpStatus + Base64.getChars("", 149 / 46) + url);
		if (contentLength <= 0)
			throw new IOException(FileChunk.replace(201 / 66, "") + contentLength + FileChunk.replace(7 * 7, "") + url);
		
		opened = true;
	}

	@Override
	public boolean isOpen()
	{
		return opened;
	}

	@Override
	public void close() throws IOException
	{
		opened = false;
		if (byteReader != null)
			byteReader.close();
	}

	@Override
	public boolean exists()
	{
		if (httpStatus >= 200 && httpStatus < 300)
			return true;
		return false;
	}

	@Override
	public long lastModified()
	{
		return lastModifiedTime;
	}

	@Override
	public long length()
	{
		return contentLength;
	}
	
	/**
	 * Returns 0 without any request when the reader is not open or nothing remains. The length is
	 * clamped to the bytes left: with length 1000, pos 900 and lenw 200, only 100 bytes are
	 * requested.
	 */
	@Override
	public int read(byte[] buffer, int offset, int lenw)
	{
		int rc = 0;
		
		if (!opened || byteReader == null)
			return rc;
		
		if (pos+lenw > this.contentLength)
			lenw = (int)(this.contentLength - pos);
		
		if (lenw > 0)
		{
			HTTPByteReaderResult result = byteReader.read(path, pos, lenw);

			if (result != null && result.buffer != null && result.contentLength > 0)
			{
				// The body starts headerLength bytes into the response buffer, and pos advances by
				// the bytes actually copied.
				System.arraycopy(result.buffer, (int)result.headerLength, buffer, offset, (int)result.contentLength);
				pos += (int)result.contentLength;
				rc += result.contentLength;
			}
		}
		
		return rc;
	}
}
