package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EZDRMUtils
{
	/**
	 * The limit is checked before each write, so the body can go up to one 8 KiB buffer past 1
	 * MiB.
	 */
	private static final int MAXRESPONSESIZE = 1024*1024;

	// asks the key server for a key; null when the request or its answer fails
	public static EZDRMKeyResponse keyRequest(String serviceUrl, String username, String password, int timeout)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(serviceUrl).openConnection();
			// The same timeout applies to the connect and to each read.
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setUseCaches(false);
			String credentials = username + ":" + password;
			connection.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));

			int code = connection.getResponseCode();
			// Only 2xx answers are parsed. Any other status is logged and gives null.
			if (code < 200 || code >= 300)
			{
				WMSLoggerFactory.getLogger(EZDRMUtils.class).warn("key request: HTTP " + code);
				return null;
			}

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream is = connection.getInputStream();
			try
			{
				byte[] buffer = new byte[8192];
				int read;
				// A body that reaches the limit is cut short. The truncated XML usually fails to
				// parse, and the method then returns null.
				while ((read = is.read(buffer)) != -1 && body.size() < MAXRESPONSESIZE)
					body.write(buffer, 0, read);
			}
			finally
			{
				is.close();
			}
			return parseKeyResponse(body.toByteArray());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error("key request: " + e.toString());
		}
		return null;
	}

	// reads the answer's elements named like the response fields, in any case
	private static EZDRMKeyResponse parseKeyResponse(byte[] body) throws Exception
	{
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		// External entities are turned off, so the parser does not fetch files or URLs named in
		// the answer.
		builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document document = builderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(body));

		EZDRMKeyResponse response = new EZDRMKeyResponse();
		NodeList elements = document.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++)
		{
			Element element = (Element)elements.item(i);
			// The factory is not namespace aware, so the local name is null. The tag name is used
			// and its prefix stripped, e.g. "ns:KeyId" becomes "KeyId".
			String name = element.getLocalName() != null ? element.getLocalName() : element.getTagName();
			int colon = name.indexOf(':');
			if (colon >= 0)
				name = name.substring(colon + 1);
			// Text includes the text of descendants. Blank elements are skipped so they never
			// overwrite an earlier value, but a later non-blank match does.
			String value = element.getTextContent().trim();
			if (value.length() <= 0)
				continue;

			if (name.equalsIgnoreCase("keyId"))
				response.keyId = value;
			else if (name.equalsIgnoreCase("contentKey"))
				response.contentKey = value;
			else if (name.equalsIgnoreCase("keyChecksum"))
				response.keyChecksum = value;
			else if (name.equalsIgnoreCase("licenseURL"))
				response.licenseURL = value;
		}
		return response;
	}
}
