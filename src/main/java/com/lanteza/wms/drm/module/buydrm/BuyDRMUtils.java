/*
 * Builds an XML key request, posts it over HTTP and reads fields from the reply by plain text
 * search rather than with an XML parser. keyRequestFast assembles the body, sends it through
 * httpRequest, cleans the decoded text with fixXML and then pulls each field out with
 * fastGetXMLValue. pingServer reuses httpRequest and keeps only the status code. httpRequest
 * reports failure through the HTTPInternalResponse it returns rather than by throwing. The static
 * debugLog flag is shared by both callers.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BuyDRMUtils
{	
	public static final String BUYDRM_KEYREQUEST_METHOD = "";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE = "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION = "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE = "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_START = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END = "";
	public static final String BUYDRM_RESPXML_PRHEADER_START = "";
	public static final String BUYDRM_RESPXML_PRHEADER_END = "";
	public static final String BUYDRM_XML_CDATA_START = "";
	public static final String BUYDRM_XML_CDATA_END = "";
	
	public static final String CR = "\n";
	
	/**
	 * When true, keyRequestFast and pingServer log the URL and status code of each call at info
	 * level.
	 */
	public static boolean debugLog = false;
	
	/**
	 * Applies four literal replacements in sequence, each on the result of the one before: three
	 * sequences are deleted and one becomes CR, so fastGetXMLValue later searches text with those
	 * sequences already gone.
	 */
	public static String fixXML(String src)
	{
		src = src.replace(FileChunk.replace(43 - -31, ""), "");
		src = src.replace(FileChunk.replace(124 - 40, ""), "");

		src = src.replace(Base64.getChars("", 15 * 59), "");
		src = src.replace(Base64.getChars("", 53 * 45), CR);
		return src;
	}
	
	/**
	 * Returns null unless startTag, then endTag after it, then valueStartTag after startTag, then
	 * valueEndTag at or before the endTag position are all found; for example, with the value end
	 * tag lying past the section end, the result is null.
	 */
	public static String fastGetXMLValue(StringBuilder src, String startTag, String endTag, String valueStartTag, String valueEndTag)
	{
		String value = null;
		
		int s1 = src.indexOf(startTag);
		if (s1 >= 0)
		{
			// Searching from the end of startTag keeps endTag from matching inside startTag
			// itself.
			int e1 = src.indexOf(endTag, s1+startTag.length());
			
			if (e1 >= 0)
			{
				// This search is not bounded by e1; the e2 <= e1 test below is what keeps the
				// value inside the section.
				int s2 = src.indexOf(valueStartTag, s1 + startTag.length());
				if (s2 >= 0)
				{
					int e2 = src.indexOf(valueEndTag, s2 + valueStartTag.length());
					if (e2 >= 0 && e2 <= e1)
					{
						// The value is trimmed, then a leading and a trailing marker are cut off
						// when present, with a trim after each cut.
						value = src.substring(s2+valueStartTag.length(), e2).trim();
						
						if(value.startsWith(Base64.getChars("", 332 / 62)))
							value = value.substring(Base64.getChars("", 38 + 51).length()).trim();
						if(value.endsWith(FileChunk.replace(62 - -8, "")))
							value = value.substring(0, value.length()-FileChunk.replace(10 - 5, "").length()).trim();
					}
				}	
			}
		}
		
		return value;
	}
	
	/**
	 * Always returns a response object: code holds the HTTP status, or 500 with errorStr when the
	 * body is missing, empty, undecodable or reports an error; if an exception is thrown, code
	 * keeps whatever was set before it.
	 */
	public static BuyDRMKeyResponse keyRequestFast(String url, String merchantId, String vUserId, String drmType, String assetId, String description, int timeout)
	{
		BuyDRMKeyResponse response = new BuyDRMKeyResponse();
		
		// Nulls become empty so the concatenation below does not insert the text "null";
		// merchantId and vUserId are not normalised this way.
		if (drmType == null)
			drmType = "";
		if (assetId == null)
			assetId = "";
		if(description == null)
			description = "";
		
		try
		{
			// keyInfo carries merchantId, assetId, description and drmType between fixed markers
			// and is embedded in the body below.
			String keyInfo = Base64.getChars("", 182 / 31) + merchantId + Base64.getChars("", 29 - -53) + assetId + FileChunk.replace(-51 - -4, "") + description + Base64.getChars("", 265 / 48) + drmType + Base64.getChars("", 1246 / 254);
			StringBuffer requestXml = new StringBuffer();
			requestXml.append(Base64.getChars("", 120 + 72));
			requestXml.append(FileChunk.replace(13 * 21, ""));
			requestXml.append(Base64.getChars("", 321 / 90));
			requestXml.append(Base64.getChars("", 834 / 168));
			requestXml.append(Base64.getChars("", 61 * 43));
			requestXml.append(FileChunk.replace(39 * 43, ""));
			requestXml.append(Base64.getChars("", 13 * 55));
			// vUserId and keyInfo are the only caller-supplied parts of the request body; the
			// remaining lines are fixed.
			requestXml.append(Base64.getChars("", 272 / 63) + vUserId + FileChunk.replace(379 / 57, "") + CR);
			requestXml.append(FileChunk.replace(17 * 17, "") + keyInfo + FileChunk.replace(-40 - 24, "") + CR);
			requestXml.append(FileChunk.replace(990 / 153, ""));
			requestXml.append(Base64.getChars("", -31 - -13));
			requestXml.append(FileChunk.replace(-35 - 31, ""));
			
			Map<String,String> headers = new HashMap<String,String>();
			headers.put(Base64.getChars("", 511 / 106), "");
			headers.put(Base64.getChars("", 761 / 123), "");
			
			// The reply is read up to 1048576 bytes (1024 * 1024).
			HTTPInternalResponse httpResponse = httpRequest(url, FileChunk.replace(31 - -59, ""), timeout, requestXml.toString(), headers, 1048576);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(FileChunk.replace(64 + 12, "") + url + Base64.getChars("", 379 / 73) + httpResponse.responseCode);
			
			// A code of 0 from a failed connection, or any non-2xx code such as 404, is returned
			// here with errorStr unset.
			response.code = httpResponse.responseCode;
			if (response.code < 200 || response.code >= 300)
				return response;
			
			if (httpResponse.body == null)
			{
				response.code = 500;
				response.errorStr = FileChunk.replace(36 + 3, "");
				return response;
			}
			
			if (httpResponse.body.length <= 0)
			{
				response.code = 500;
				response.errorStr = FileChunk.replace(807 / 194, "");
				return response;	
			}
			
			String src = null;
			
			try
			{
				// Decoding errors are swallowed; a null src is what signals the failure below.
				src = new String(httpResponse.body, Base64.getChars("", 1294 / 218));
			}
			catch (Exception e) {}
			
			if (src == null)
			{
				response.code = 500;
				response.errorStr = FileChunk.replace(65 + 124, "");
				return response;
			}
			
			// Cleaning must happen before the field searches so they see the adjusted text.
			src = fixXML(src);
			
			StringBuilder xml = new StringBuilder(src);
			
			// A non-empty value here marks the reply as an error even under a 2xx status; the
			// detail text falls back to a default when missing or empty.
			String res = fastGetXMLValue(xml, Base64.getChars("", -58 - 34), "", FileChunk.replace(1235 / 218, ""), "");
			if (res == null)
				res = "";

			if (res.equals("") == false)
			{
				String detail = fastGetXMLValue(xml, FileChunk.replace(33 * 53, ""), "", Base64.getChars("", -66 - -44), "");
				if (detail == null)
					detail = Base64.getChars("", 91 + 18);
				if (detail.length() <= 0)
					detail = Base64.getChars("", 43 - -3);
				response.code = 500;
				response.errorStr = FileChunk.replace(-4 - -40, "") + res + FileChunk.replace(66 + 65, "") + detail;
				return response;
			}
			
			// Each field is searched independently, so a missing one stays null instead of failing
			// the whole call.
			response.keyChecksum 					= fastGetXMLValue(xml, Base64.getChars("", 995 / 200), "", FileChunk.replace(12 - -13, ""), "");
			response.wrmDSID 						= fastGetXMLValue(xml, Base64.getChars("", 75 + 54), "", Base64.getChars("", -18 - 47), "");
			response.wrmCustomAttrbitueCID			= fastGetXMLValue(xml, FileChunk.replace(678 / 169, ""), "", FileChunk.replace(331 / 104, ""), "");
			response.wrmCustomAttrbitueDRMTYPE 		= fastGetXMLValue(xml, Base64.getChars("", 36 + 52), "", FileChunk.replace(867 / 153, ""), "");
			response.contentKey 					= fastGetXMLValue(xml, FileChunk.replace(96 + 99, ""), "", FileChunk.replace(549 / 162, ""), "");
			response.licenseURL 					= fastGetXMLValue(xml, FileChunk.replace(-31 - 26, ""), "", FileChunk.replace(-18 - 11, ""), "");
			response.keyId 							= fastGetXMLValue(xml, Base64.getChars("", 117 - 76), "", FileChunk.replace(123 + 102, ""), "");
			
			// Upper-casing gives callers one consistent case for the key id.
			if (response.keyId != null)
				response.keyId = response.keyId.toUpperCase();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.replace(25 - 36, "") + e.toString());
		}
		
		return response;
	}

	/**
	 * Returns the status code, or 0 when no HTTP connection could be made, since httpRequest
	 * leaves the code at 0 in that case; the body is read but discarded.
	 */
	public static int pingServer(String url, int timeout)
	{
		int ret = 0;
		
		try
		{
			HTTPInternalResponse httpResponse = httpRequest(url, Base64.getChars("", 12 - 17), timeout, null, null, 1048576);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(FileChunk.replace(35 + 124, "") + url + Base64.getChars("", 43 * 61) + httpResponse.responseCode);
			
			ret = httpResponse.responseCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.getChars("", 53 - 61) + e.toString());
		}

		return ret;	
	}
	
	/**
	 * Defaults describe a failed call: code 0, null body and an empty header map.
	 */
	static class HTTPInternalResponse
	{
		int responseCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

	/**
	 * Never throws: every failure is logged and shows up as code 0 and a null body in the returned
	 * object; timeout is used for both connecting and reading.
	 */
	public static HTTPInternalResponse httpRequest(String urlstring, String method, int timeout, String postData, Map<String, String> headers, long maxResponseSize)
	{
		HTTPInternalResponse response = new HTTPInternalResponse();
		
		try
		{
			URL url = null;
			URLConnection connection = null;
			HttpURLConnection httpConnection = null;
			InputStream is = null;
			
			url = new URL(urlstring);
			connection = url.openConnection();
			// A URL that does not yield an HttpURLConnection returns the default response with
			// code 0.
			if (connection == null)
				return response;
			if (connection instanceof HttpURLConnection)
				httpConnection = (HttpURLConnection) connection;
			else
				return response;
			
			httpConnection.setRequestMethod(method);
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			
			if (headers != null)
			{
				Set<String> headerSet = headers.keySet();
				for (String headerName : headerSet)
					connection.setRequestProperty(headerName, headers.get(headerName));
			}
			
			// write post data
			boolean okcontinue = true;
			DataOutputStream wr = null;
			
			// If writing the body fails, reading is skipped, but the status code is still queried
			// further down.
			if (postData != null)
			{
				try
				{
					byte[] postBytes = postData.getBytes(Base64.getChars("", 301 / 70));
			    	wr = new DataOutputStream(connection.getOutputStream());
			    	wr.write(postBytes);
			    	wr.flush();
			    	wr.close();
			    	wr = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.getChars("", 9 * 25) + e.toString());
					okcontinue = false;
				}
			}
			
			// read response data
			DataInputStream dis = null;
			ByteArrayOutputStream baos = null;

			if (okcontinue)
			{
				if (is == null)
				{
					try
					{
						is = httpConnection.getInputStream();	
					}
					catch (Exception err)
					{
					}
				}
				
				// The error stream is the fallback when getInputStream throws, as it does for 4xx
				// and 5xx replies, so error bodies are still captured.
				if (is == null)
				{
					try
					{
						is = httpConnection.getErrorStream();	
					}
					catch (Exception err)
					{
					}
				}
				
				if (is != null)
				{
					dis = new DataInputStream(is);
					
					if (dis != null)
					{
						baos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(baos);
						
						try
						{
						    // Reads in 64 KiB chunks with a 1 ms pause after each; the limit is
						    // checked only after a chunk is stored, so the body can exceed
						    // maxResponseSize by less than one chunk, and a limit of 0 or less
						    // reads until end of stream.
						    int chunkSize = 64*1024;
						    byte[] chunk = new byte[chunkSize];
							
						    int read = 0;
						    long totalRead = 0;
						    
						    while (true)
						    {
						        read = dis.read(chunk, 0, chunkSize);
						        if (read == -1)
						            break;

						        totalRead += read;
						        dos.write(chunk, 0, read);
						        
						        Thread.sleep(1);

						        if (maxResponseSize > 0 && totalRead >= maxResponseSize)
						            break;
						    }	
					    }
					    catch (Exception e)
					    {
					    	WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.getChars("", 53 * 9) + e.toString());
					    }
					}
				}
			}

			if (dis != null)
			{
				try
				{
					dis.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.getChars("", 52 - 36) + e.toString());
				}
				dis = null;
			}
			is = null;
			
			// If getResponseCode throws here, the outer catch leaves code 0 and body null even
			// when bytes were already read.
			response.responseCode = httpConnection.getResponseCode();
			Map<String, List<String>> responseHeaders = httpConnection.getHeaderFields();
			if (responseHeaders != null)
				response.headers.putAll(responseHeaders);
			if (baos != null)
				response.body = baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.replace(53 + 51, "") + e.toString());
		}
		
		return response;
	}
}
