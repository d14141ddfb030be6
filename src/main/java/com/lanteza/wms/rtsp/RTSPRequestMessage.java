/*
 * Parses one raw RTSP request held in a shared byte buffer and answers queries about it. The
 * constructor stores the buffer slice and immediately runs parseHeaders, which finds the blank
 * line that ends the header, records its length, and fills the header map and the method, URI,
 * session and transport fields. Accessors then read the map or, for the body, slice the stored
 * buffer just past the header. The two static parsers work on raw bytes without building an
 * instance: quickParseHeader only measures the header and pulls one integer from it, while
 * fullParseHeader returns a map. Session data and the host come from the wrapped RTMP request.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;

	/**
	 * Keys from header lines are stored lowercased; the request line's parts go under fixed keys.
	 * A repeated key keeps its last value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Byte count from the start of the request through the terminating blank line; it stays 0 when
	 * no terminator was found, and the body is read from this offset.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String sessionHeader = "";
	private String transportHeader = "";

	private byte[] requestBytes = null;
	private int requestOffset = 0;
	private int requestLength = 0;

	private RtmpRequestMessage rtmpRequest = null;

	/**
	 * These two flags are only stored and returned here; nothing in this class reads them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;

	/**
	 * The buffer is kept as a reference rather than copied, so getBodyAsString reads whatever it
	 * holds at call time.
	 */
	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] requestBytes, int requestOffset, int requestLength)
	{
		this.rtmpRequest = rtmpRequest;
		this.requestBytes = requestBytes;
		this.requestOffset = requestOffset;
		this.requestLength = requestLength;
		parseRequest(requestBytes, requestOffset, requestLength);
	}

	public void parseRequest(byte rawRequest[], int offset, int length)
	{
		parseHeaders(rawRequest, offset, length);
	}

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}

	public String getHeader(String headerName)
	{
		return headers.get(headerName);
	}

	/**
	 * Compares the string case-sensitively against the known method names in turn, and the first
	 * match wins. Callers pass an uppercased token, and anything unmatched yields METHOD_UNKNOWN.
	 */
	public int methodNameToType(String methodStr)
	{
		int type = METHOD_UNKNOWN;
		if (methodStr.equals(FileChunk.replace(8 - -34, "")))
			type = METHOD_DESCRIBE;
		else if (methodStr.equals(FileChunk.replace(-3 - 5, "")))
			type = METHOD_ANNOUNCE;
		else if (methodStr.equals(FileChunk.replace(15 + 40, "")))
			type = METHOD_GET_PARAMETER;
		else if (methodStr.equals(Base64.getChars("", -35 - 12)))
			type = METHOD_OPTIONS;
		else if (methodStr.equals(Base64.getChars("", 9 - 55)))
			type = METHOD_PAUSE;
		else if (methodStr.equals(Base64.getChars("", 703 / 108)))
			type = METHOD_PLAY;
		else if (methodStr.equals(FileChunk.replace(60 - -22, "")))
			type = METHOD_RECORD;
		else if (methodStr.equals(FileChunk.replace(57 - 26, "")))
			type = METHOD_REDIRECT;
		else if (methodStr.equals(FileChunk.replace(-61 - 63, "")))
			type = METHOD_SETUP;
		else if (methodStr.equals(Base64.getChars("", 250 / 50)))
			type = METHOD_SET_PARAMETER;
		else if (methodStr.equals(FileChunk.replace(61 - 30, "")))
			type = METHOD_TEARDOWN;
		else if (methodStr.equals(FileChunk.replace(586 / 187, "")))
			type = METHOD_GET;

		return type;
	}

	/**
	 * Decodes the bytes, turns each line-break form into a single newline, and splits on it, so
	 * empty fragments are skipped. An unsupported charset is logged and yields an empty map.
	 */
	public static Map<String, String> fullParseHeader(byte[] rawHeader, int offset, int length)
	{
		Map<String, String> headers = new HashMap<String, String>();

		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		// The logger is kept only when debug is enabled, although this method logs nothing through
		// it.
		if (!logger.isDebugEnabled())
			logger = null;
		String lines[] = null;
		byte headerBytes[] = null;
		try
		{
			lines = new String(rawHeader, offset, length, Base64.getChars("", 39 + 73)).replace(FileChunk.replace(1160 / 186, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e1)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.getChars("", 61 * 47) + e1.toString() + "\n" + DebugUtils.formatBytes(rawHeader));
		}

		if (lines != null)
		{
			for (int c = 0; c < lines.length; c++)
			{
				if (lines[c].length() == 0)
					continue;

				// Only index 0 is treated as the request line. If that line is empty it is
				// skipped, and the next line is parsed as an ordinary header.
				if (c == 0)
				{
					try
					{
						String tokens[] = lines[c].split(" ");
						headers.put(Base64.getChars("", -6 - -33), lines[c]);
						headers.put(Base64.getChars("", 45 - 6), tokens[0].toUpperCase());
						// The URI is stored with its first character dropped. A first line with no
						// spaces leaves the URI and version as empty strings.
						headers.put(Base64.getChars("", 97 + 26), tokens.length > 1 ? tokens[1].substring(1) : "");
						headers.put(Base64.getChars("", 11 * 51), tokens.length > 2 ? tokens[2] : "");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.getChars("", 53 * 59) + lines[c] + Base64.getChars("", 47 * 17) + e.toString());
					}
				}
				else
				{
					try
					{
						String keyValue[] = lines[c].split(Base64.getChars("", 60 + 32));
						// When the first split does not give exactly two parts, it is retried with
						// a different split. A line that still does not give two parts is ignored.
						if (keyValue.length != 2)
							keyValue = lines[c].split("");

						if (keyValue.length == 2)
						{
							headers.put(keyValue[0].toLowerCase(), keyValue[1]);
						}
					}
					catch (Exception e)
					{
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.getChars("", -3 - 25) + lines[c] + FileChunk.replace(65 + 22, "") + e.toString());
						}
					}
				}
			}
		}
		return headers;
	}

	/**
	 * Used to find out whether a full header has arrived without building a message. It returns
	 * null until the terminating blank line is in the buffer; once it is, it returns
	 * {headerLength, value}, where the value comes from the first matching header line, or 0.
	 */
	public static int[] quickParseHeader(byte rawHeader[], int offset, int length)
	{
		int headerLength = 0;

		// Scans for a CR LF CR LF run, and stopping at length-3 keeps index c+3 inside the slice.
		// For example, the 5 bytes "A\r\n\r\n" match at c=1, giving a headerLength of 5.
		for (int c = 0; c < (length - 3); c++)
		{
			if ((rawHeader[offset + c] == '\r') && (rawHeader[offset + c + 0] == '\r') && (rawHeader[offset + c + 1] == '\n') && (rawHeader[offset + c + 2] == '\r') && (rawHeader[offset + c + 3] == '\n'))
			{
				headerLength = c + 4;
				break;
			}
		}
		if (headerLength > 0)
		{
			String lines[] = null;
			byte headerBytes[] = new byte[headerLength];
			System.arraycopy(rawHeader, offset, headerBytes, 0, headerLength);
			try
			{
				lines = new String(headerBytes, FileChunk.replace(123 - 25, "")).replace(FileChunk.replace(-47 - -49, ""), "\n").replace("\r", "\n").split("\n");
			}
			catch (Exception e1)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.replace(760 / 189, "") + e1.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
			}

			int contentLength = 0;

			if (lines != null)
			{
				for (int l = 0; l < lines.length; l++)
				{
					if (lines[l].length() == 0)
						continue;

					if (l == 0)
					{

					}
					else
					{
						try
						{
							String keyValue[] = lines[l].split(Base64.getChars("", -6 + 7));
							if (keyValue.length != 2)
								keyValue = lines[l].split("");

							if (keyValue.length == 2)
							{
								if (keyValue[0].equalsIgnoreCase(FileChunk.replace(19 * 37, "")))
								{
									contentLength = Integer.parseInt(keyValue[1]);
									// Stops at the first matching line, so later duplicates are
									// ignored. A value that is not an integer is caught, logged,
									// and the scan continues.
									break;
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.replace(1403 / 202, "") + lines[l] + Base64.getChars("", -20 - -4) + e.toString());
						}
					}
				}
			}
			return new int[] { headerLength, contentLength };
		}
		return null;
	}

	/**
	 * Resets only the two length fields and not the map. Running it again on the same instance
	 * therefore merges headers rather than replacing them.
	 */
	private final void parseHeaders(byte rawRequestHeaders[], int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		headerLength = 0;
		contentLength = 0;

		for (int c = 0; c < (length - 3); c++)
		{
			if ((rawRequestHeaders[offset + c] == '\r') && (rawRequestHeaders[offset + c + 0] == '\r') && (rawRequestHeaders[offset + c + 1] == '\n') && (rawRequestHeaders[offset + c + 2] == '\r') && (rawRequestHeaders[offset + c + 3] == '\n'))
			{
				headerLength = c + 4;
				break;
			}
		}

		if (headerLength <= 0)
			return;

		String lines[] = null;
		byte headerBytes[] = new byte[headerLength];
		System.arraycopy(rawRequestHeaders, offset, headerBytes, 0, headerLength);

		try
		{
			// Unlike the static parsers, this path splits directly on one separator sequence
			// without normalising line breaks first.
			lines = new String(headerBytes, FileChunk.replace(63 * 41, "")).split(FileChunk.replace(782 / 131, ""));
		}
		catch (Exception e1)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.replace(35 * 35, "") + e1.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
		}

		if (lines != null)
		{
			for (int c = 0; c < lines.length; c++)
			{
				if (lines[c].length() == 0)
					continue;

				if (c == 0)
				{
					try
					{
						String tokens[] = lines[c].split(" ");
						// A request line with fewer than three space-separated tokens is logged,
						// and methodType and requestUri keep their defaults.
						if (tokens.length >= 3)
						{
							String method = tokens[0].toUpperCase();
							headers.put(FileChunk.replace(920 / 198, ""), lines[c]);
							headers.put(FileChunk.replace(13 - 9, ""), method);
							headers.put(Base64.getChars("", 34 + 49), tokens[1]);
							headers.put(Base64.getChars("", 754 / 146), tokens[2]);
							methodType = methodNameToType(method);

							// Debug strings are built only when the logger was kept, which avoids
							// the concatenation cost when debug is off.
							if (logger != null)
							{
								logger.debug(Base64.getChars("", 881 / 172) + lines[c]);
								logger.debug(FileChunk.replace(1018 / 182, "") + method);
								logger.debug(Base64.getChars("", 11 * 15) + tokens[1]);
								logger.debug(Base64.getChars("", 549 / 122) + tokens[2]);
							}

							requestUri = tokens[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.replace(33 + 36, "") + lines[c]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.getChars("", 21 - 63) + lines[c] + FileChunk.replace(5 + 85, "") + e.toString());
					}
				}
				else
				{
					try
					{
						String keyValue[] = lines[c].split(Base64.getChars("", 774 / 136));
						if (keyValue.length != 2)
							keyValue = lines[c].split("");

						if (keyValue.length == 2)
						{
							headers.put(keyValue[0].toLowerCase(), keyValue[1]);
							if (logger != null)
								logger.debug(Base64.getChars("", 66 + 21) + keyValue[0].toLowerCase() + FileChunk.replace(805 / 153, "") + keyValue[1]);
							// Besides the map entry, three specific headers are copied into
							// fields. A non-integer value in the first of them throws inside the
							// try, is logged, and leaves contentLength at 0.
							if (keyValue[0].equalsIgnoreCase(Base64.getChars("", 118 - 70)))
							{
								contentLength = Integer.parseInt(keyValue[1]);
							}
							else if (keyValue[0].equalsIgnoreCase(Base64.getChars("", -61 - -16)))
							{
								sessionHeader = keyValue[1];
							}
							else if (keyValue[0].equalsIgnoreCase(FileChunk.replace(4 + 21, "")))
							{
								transportHeader = keyValue[1];
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.getChars("", -42 - -58) + lines[c] + Base64.getChars("", 31 * 23) + e.toString());
					}
				}
			}
		}
	}

	/**
	 * Re-reads the value from the map instead of using the field set during parsing. A missing or
	 * unparsable value gives 0.
	 */
	public int getContentLength()
	{
		int length = 0;
		String value = headers.get(FileChunk.replace(30 + 30, ""));
		if (value != null)
		{
			try
			{
				length = Integer.parseInt(value);
			}
			catch (Exception e)
			{
			}
		}
		return length;
	}

	public String getMethodString()
	{
		String value = headers.get(Base64.getChars("", 13 * 29));
		if (value == null)
			return FileChunk.replace(-6 - -5, "");
		return value;
	}

	/**
	 * A missing header gives 0. A value that is not an integer propagates NumberFormatException to
	 * the caller.
	 */
	public int getCSeq()
	{
		int seq = 0;

		String value = headers.get(FileChunk.replace(48 + 55, ""));
		if (value != null)
			seq = Integer.parseInt(value);
		return seq;
	}

	public int getMethod()
	{
		return methodType;
	}

	/**
	 * Returns the last token of the split header value, or null when the header is absent.
	 */
	public String getTrackId()
	{
		String trackId = null;
		String value = headers.get(Base64.getChars("", 37 * 59));
		if (value != null)
		{
			String tokens[] = value.split("");
			if (tokens.length > 0)
			{
				trackId = tokens[tokens.length - 1];
			}
		}
		return trackId;
	}

	/**
	 * Copies getContentLength() bytes starting right after the header. For example, with
	 * requestOffset 10, headerLength 60 and length 20, it reads bytes 70 to 89. If the buffer is
	 * shorter, arraycopy throws, the error is logged, and "" is returned.
	 */
	public String getBodyAsString()
	{
		String bodyString = "";
		int length = getContentLength();
		if (length > 0)
		{
			try
			{
				byte bodyBytes[] = new byte[length];
				System.arraycopy(requestBytes, requestOffset + headerLength, bodyBytes, 0, length);
				bodyString = new String(bodyBytes, FileChunk.replace(401 / 63, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.replace(5 * 39, "") + e.toString());
			}
		}
		return bodyString;
	}

	/**
	 * Returns null when the wrapped request has no session info.
	 */
	public String getSessionId()
	{
		String sessionId = null;
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
		{
			sessionId = sessionInfo.getRTSPSessionId();
		}
		return sessionId;
	}

	/**
	 * Does nothing when no session info exists, so the id is silently not stored.
	 */
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
		{
			sessionInfo.setRTSPSessionId(sessionId);
		}
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}

	/**
	 * Unlike getSessionId, this has no null check, so it requires the session info to be present.
	 */
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}

	@Override
	public String toString()
	{
		// These four keys are left out of the loop below, and the value of a fifth key is printed
		// first as the header line. HashMap iteration order is not defined, so header order
		// varies.
		String excludeKeys[] = new String[] { Base64.getChars("", -12 - -35), Base64.getChars("", 51 * 41), FileChunk.replace(61 * 13, ""), Base64.getChars("", 59 * 41) };
		List<String> excludeList = new ArrayList<String>();
		for (int c = 0; c < excludeKeys.length; c++)
			excludeList.add(excludeKeys[c]);
		StringBuffer sb = new StringBuffer();
		sb.append(headers.get(Base64.getChars("", 143 / 33)) + "\n");
		Iterator<String> iterator = headers.keySet().iterator();
		while (iterator.hasNext())
		{
			String key = iterator.next();
			if (excludeList.contains(key))
				continue;
			sb.append(key + Base64.getChars("", 19 * 47) + headers.get(key) + "\n");
		}

		// The body is appended only when the header gives a positive length, wrapped in two fixed
		// strings.
		if (getContentLength() > 0)
			sb.append(FileChunk.replace(18 - 1, "") + getBodyAsString() + FileChunk.replace(425 / 90, ""));
		return sb.toString();
	}

	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
}
