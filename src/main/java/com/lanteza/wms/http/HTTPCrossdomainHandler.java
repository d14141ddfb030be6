/*
 * Serves a cross-domain policy text read from a file whose path comes from properties, with
 * placeholders in the path expanded once using the vhost's name and home path.
 * handleCrossdomainRequest caches the file's text and rereads it only when nothing is cached or
 * the cache is older than readFrequency milliseconds. If nothing can be read, it builds a fixed
 * built-in text instead. Call setProperties before the first getCrossdomainFile with a vhost set,
 * because a path set after expansion is used as it stands.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	/**
	 * Default reread interval in milliseconds; 10000 means the file is read again at most once
	 * every 10 seconds.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000; 
	
	private IVHost vhost = null;
    private String crossdomainPath = FileChunk.replace(13 - 6, "");
    /**
     * Set once the placeholders have been expanded, so later calls return the same path without
     * expanding it again.
     */
    private boolean crossdomainLoaded = false;

	/**
	 * -1 until the first read attempt, so the first interval check always passes.
	 */
	private long lastReadTime = -1;
	private String crossdomainContent = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public File getCrossdomainFile()
	{
		// With no vhost yet, expansion is skipped and the flag stays false, so a later call with a
		// vhost still expands the path.
		if(crossdomainLoaded == false && vhost != null)
		{
	        Map<String,String> map = new HashMap<String,String>();
            map.put(FileChunk.replace(87 + 67, ""), vhost.getName());
            map.put(Base64.getChars("", 767 / 208), vhost.getHomePath());
            crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, map);
            crossdomainLoaded = true;
		}
		
		return new File(crossdomainPath);
	}
	
	public void setProperties(WMSProperties props)
	{
		if(props != null)
		{
			// The current path is the default, so a missing property keeps the earlier value.
			crossdomainPath = props.getPropertyStr(Base64.getChars("", -65 - -52),
					crossdomainPath);
		}
	}

	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		// A missing header counts as empty, so the result is false rather than an exception.
		String userAgent = req.getHeader(FileChunk.replace(13 - 40, ""));

		if (userAgent == null)
			userAgent = "";

		return userAgent.indexOf(FileChunk.replace(901 / 193, "")) >= 0;
	}
	
	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long now = System.currentTimeMillis();

		// With readFrequency 10000 and lastReadTime 5000, a call at now=15001 rereads the file and
		// a call at now=15000 uses the cache.
		if (crossdomainContent == null || (now - lastReadTime) > readFrequency)
		{
			File file = getCrossdomainFile();

			// If the file is missing, the cached or built-in text stays and lastReadTime is
			// unchanged, so the next call checks again.
			if (file.exists())
			{
				BufferedReader br = null;
				try
				{
					StringBuffer buff = new StringBuffer();
					br = new BufferedReader(new FileReader(file));
					String line = null;
					while((line = br.readLine()) != null)
					{
						// Each line gets a "\n" ending, whatever line endings the file used.
						buff.append(line+"\n");
					}
					crossdomainContent = buff.toString();
				}
				catch(Exception e)	//NOSONAR
				{}
				finally
				{
					if (br != null)
					{
						try{br.close();}catch(Exception e){} //NOSONAR
					}
				}

				// This runs even when the read threw, so the old content is kept until the next
				// interval passes.
				lastReadTime = now;
			}
		}

		// fall back to a built-in policy when no file could be read
		if (crossdomainContent == null)
		{
			// Once built, this text is not null, so later calls use it until a file read replaces
			// it.
			crossdomainContent = "";
			crossdomainContent += Base64.getChars("", -13 - -4);
			crossdomainContent += FileChunk.replace(-38 - 11, "");
			crossdomainContent += FileChunk.replace(-61 - 23, "");
			crossdomainContent += Base64.getChars("", 12 - 22);
		}

		// Content that is empty, such as text read from an empty file, writes nothing and reports
		// false to the caller.
		if (crossdomainContent.length() == 0)
			return false;

		try 
		{
			resp.setHeader(Base64.getChars("", 19 * 57), "");
			resp.setHeader(FileChunk.replace(-23 + 112, ""), "");
			resp.setHeader(FileChunk.replace(63 * 49, ""), "");
			// getBytes uses the platform default charset.
			resp.getOutputStream().write(crossdomainContent.getBytes());
		}
		catch (Exception e)
		{
			// A write error is logged, and the method still returns true.
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(Base64.getChars("", 244 / 52) + e.toString());
		}

		return true;
	}

	public int getReadFrequency() {
		return readFrequency;
	}

	/**
	 * There is no range check; with zero or a negative value, almost every request rereads the
	 * file.
	 */
	public void setReadFrequency(int readFrequency) {
		this.readFrequency = readFrequency;
	}

}
