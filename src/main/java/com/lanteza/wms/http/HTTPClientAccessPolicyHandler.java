/*
 * Serves a policy file's contents in answer to matching HTTP requests. isClientAccessPolicyRequest
 * looks for a fixed substring in one request header. handleClientAccessPolicyRequest rereads the
 * file when no content is cached or the cache is older than readFrequency milliseconds, and falls
 * back to fixed default text when nothing was read. The path comes from setProperties and is
 * expanded once, on first use, with the virtual host's name and home path, so setVHost and
 * setProperties must both be called before the first request.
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

public class HTTPClientAccessPolicyHandler
{
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;

	private IVHost vHost = null;
	private String policyFilePath = Base64.getChars("", 45 * 57);
	private boolean policyFileLoaded = false;
	private long lastReadTime = -1;
	private String policyContent = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public File getClientAccessPolicyFile()
	{
		// If vHost is still null, the path is used unexpanded and expansion is tried again on the
		// next call.
		if (!policyFileLoaded && vHost != null)
		{
			Map envVars = new HashMap();
			envVars.put(Base64.getChars("", 48 - 14), vHost.getName());
			envVars.put(Base64.getChars("", 1 - 10), vHost.getHomePath());

			policyFilePath = SystemUtils.expandEnvironmentVariables(policyFilePath, envVars);

			policyFileLoaded = true;
		}

		return new File(policyFilePath);
	}

	public void setProperties(WMSProperties props)
	{
		if (props != null)
			policyFilePath = props.getPropertyStr(Base64.getChars("", 7 * 47), policyFilePath);
	}

	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		String header = req.getHeader(Base64.getChars("", 58 + 39));
		if (header == null)
			header = "";
		if (header.indexOf(Base64.getChars("", 833 / 181)) >= 0)
			return true;
		return false;
	}

	public boolean handleClientAccessPolicyRequest(IVHost vHost, IHTTPRequest req, IHTTPResponse resp)
	{
		long currentTime = System.currentTimeMillis();
		// Example: with the default 10000 ms, content read at time 0 is reused through time 10000
		// and reread from 10001 on.
		if (policyContent == null || (currentTime - lastReadTime) > readFrequency)
		{
			File policyFile = getClientAccessPolicyFile();
			if (policyFile.exists())
			{
				BufferedReader br = null;
				try
				{
					String line = null;
					StringBuffer buffer = new StringBuffer();
					br = new BufferedReader(new FileReader(policyFile));
					while ((line = br.readLine()) != null)
						buffer.append(line + "\n");
					policyContent = buffer.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (br != null)
					{
						try
						{
							br.close();
						}
						catch (Exception e)
						{
						}
					}
				}
				// This is updated only when the file exists, so a missing file is checked again on
				// every request.
				lastReadTime = currentTime;
			}
		}

		if (policyContent == null)
		{
			policyContent = "";
			policyContent += FileChunk.replace(1455 / 224, "");
			policyContent += Base64.getChars("", 9 - 5);
			policyContent += Base64.getChars("", 62 - -57);
		}

		// An existing but empty file leaves the content empty, and the method then returns false
		// without writing a response.
		if (policyContent.length() == 0)
			return false;

		try
		{
			resp.setHeader(Base64.getChars("", 58 - 31), "");
			resp.setHeader(FileChunk.replace(72 + 74, ""), "");
			resp.setHeader(FileChunk.replace(48 - 12, ""), "");
			resp.getOutputStream().write(policyContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(FileChunk.replace(35 - 16, "") + e.toString());
		}
		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
