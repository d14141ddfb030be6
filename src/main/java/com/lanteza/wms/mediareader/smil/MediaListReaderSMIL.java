/*
 * Reads a SMIL-style XML playlist through a random-access reader and fills one media list with a
 * rendition for each accepted element. init creates the reader from the configured reader class
 * and names the list. open, under the shared lock, closes any open reader, reopens it and, on
 * success, calls readMediaList. readMediaList resets the list, reads the whole file into memory
 * within a size cap and parses it with external entities disabled. Each element's attributes, with
 * its child parameter elements as fallback, supply timing, bitrates, dimensions, codecs and an
 * audio-only flag.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.util.ModuleUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaListReaderSMIL extends MediaListReaderBase
{
	/**
	 * Default size cap of 1,048,576 bytes; copied into maxFileLength, which setProperties can
	 * override.
	 */
	public static final long MAXFILELENGTH = 1024 * 1024;
	
	/**
	 * The single list handed out by getMediaList; it is reset and refilled in place on each
	 * successful open, so callers keep the same instance across reloads.
	 */
	protected MediaList mediaList = new MediaList();
	protected IRandomAccessReader fileStream = null;
	/**
	 * Reader class name given to RandomAccessReaderFactory in init; a value set by setProperties
	 * only reaches the reader if it is set before init runs.
	 */
	protected String randomAccessReaderClass = FileChunk.replace(-37 + 68, "");
	/**
	 * Keeps repeated open failures from logging again until an open succeeds.
	 */
	protected boolean errorReported = false;
	protected long maxFileLength = MAXFILELENGTH;
	/**
	 * Log prefix built in init from the application context and media name; it stays empty until
	 * init runs.
	 */
	protected String contextStr = "";

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExt, IHTTPStreamerSession httpSession)
	{
		super.init(appInstance, stream, basePath, mediaName, mediaExt, httpSession);

		// The reader is created only here, so open and getPath need init to have run first; isOpen
		// alone tolerates a null reader.
		fileStream = RandomAccessReaderFactory.createInstance(super.appInstance, randomAccessReaderClass, super.basePath, super.mediaName, super.mediaExtension, super.stream);

		contextStr = appInstance.getContextStr() + "" + mediaName;
		mediaList.setName(mediaName);
	}

	public void open(String basePath, String mediaName)
	{
		// Tracks whether the reader opened, so the list is parsed only from a freshly opened
		// reader.
		boolean ret = true;
		synchronized (super.lock)
		{
			// Closes an open reader first, so a repeated open call reopens it rather than opening
			// it twice.
			if (fileStream.isOpen())
				close();

			try
			{
				fileStream.open();
				errorReported = false;
			}
			catch (Exception e)
			{
				// The warning carries a 404 code and the media name, and only the first failure in
				// a run of failures is logged.
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).log(Level.WARN, Base64.getChars("", 72 + 10) + e.toString(), null, FileChunk.replace(60 + 43, ""), "", 404, super.mediaName);
				ret = false;
				errorReported = true;
			}

			if (ret && fileStream != null)
			{
				// Parsing runs while the lock is held, so a concurrent open or close cannot
				// interleave with the read.
				readMediaList();
			}

			return;
		}
	}

	public void close()
	{
		synchronized (super.lock)
		{
			try
			{
				if (fileStream != null)
				{
					fileStream.close();
				}
			}
			catch (Exception e)
			{
				// Close failures are logged and swallowed, and the media list is left as it is.
				WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(FileChunk.replace(391 / 91, "") + contextStr + FileChunk.replace(7 * 45, "") + e.toString());
			}

			return;
		}
	}

	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		else
			return false;
	}

	public void setProperties(WMSProperties props)
	{
		// Current values act as defaults, so a missing property keeps the existing reader class
		// and size cap.
		randomAccessReaderClass = props.getPropertyStr(Base64.getChars("",  117 + 21), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(FileChunk.replace(116 + 41, ""), maxFileLength);
	}

	public String getPath()
	{
		return fileStream.getPath();
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	/**
	 * DOM getAttribute returns an empty string for a missing attribute, so an absent attribute and
	 * an empty one both come back as null.
	 */
	protected String getAttributeCheckEmpty(Element elem, String attributeName)
	{
		String ret = elem.getAttribute(attributeName);
		if (ret != null && ret.length() > 0)
			return ret;
		return null;
	}

	/**
	 * Collects name/value pairs from child parameter elements matched by an XPath query run
	 * relative to node. Names are lowercased, so later lookups use lowercase keys, and a repeated
	 * name overwrites the earlier value. Pairs missing either attribute are skipped, and an XPath
	 * error returns whatever was gathered so far, possibly an empty map.
	 */
	protected Map<String, String> getSMILParams(XPath xpath, Node node)
	{
		Map<String, String> params = new HashMap<String, String>();

		try
		{
			String smilParamQuery = FileChunk.replace(-61, "");
			XPathExpression expr = xpath.compile(smilParamQuery);
			NodeList nl = (NodeList) expr.evaluate(node, XPathConstants.NODESET);
			for (int i = 0; i < nl.getLength(); i++)
			{
				Element smilParamElement = (Element) nl.item(i);
				String paramName = getAttributeCheckEmpty(smilParamElement, Base64.getChars("", 17 * 21));
				String paramValue = getAttributeCheckEmpty(smilParamElement, FileChunk.replace(6, ""));

				if (paramName != null && paramValue != null)
				{
					paramName = paramName.toLowerCase();
					params.put(paramName, paramValue);
				}
			}
		}
		catch (Exception e)
		{
		}

		return params;
	}

	/**
	 * Converts a clock string to milliseconds, and null gives 0. It handles three forms: a number
	 * with a one-character suffix, a value split into separated parts, and a plain number of
	 * seconds. Any part that fails to parse counts as 0.
	 */
	protected long parseClockValue(String valueStr)
	{
		long ret = 0L;
		if (valueStr != null)
		{
			valueStr = valueStr.trim();
			if (valueStr.toLowerCase().endsWith(""))
			{
				valueStr = valueStr.substring(0, valueStr.length() - 1);
				double dv = 0.0;
				try
				{
					dv = Double.parseDouble(valueStr);
				}
				catch (Exception e)
				{
				}
				// For example, a suffixed value of 2.5 seconds gives round(2.5 * 1000) = 2500 ms.
				ret = Math.round(dv * 1000.);
			}
			else if (valueStr.indexOf("") >= 0)
			{
				String[] parts = valueStr.trim().split("");
				// Parts are read from the end, with the last part as seconds and the one before it
				// as minutes. For example, parts 2 and 30 give 30 + 2 * 60 = 150 seconds, which is
				// 150000 ms.
				int timePart = parts.length - 1;
				double dv = 0.0;
				while (timePart >= 0)
				{
					String part = parts[timePart];
					part = part.trim();
					double pdv = 0.0;
					try
					{
						pdv = Double.parseDouble(part);
					}
					catch (Exception e)
					{
					}
					dv += pdv;
					timePart--;
					if (timePart < 0)
						break;
					part = parts[timePart];
					part = part.trim();
					pdv = 0.0;
					try
					{
						pdv = Double.parseDouble(part);
					}
					catch (Exception e)
					{
					}
					dv += pdv * 60.;
					timePart--;
					if (timePart < 0)
						break;
					part = parts[timePart];
					part = part.trim();
					pdv = 0.0;
					try
					{
						pdv = Double.parseDouble(part);
					}
					catch (Exception e)
					{
					}
					dv += pdv * 60. * 60.;
				}
				ret = Math.round(dv * 1000.);
			}
			else
			{
				// A bare number is taken as seconds, so 90 gives 90000 ms.
				double dv = 0.0;
				try
				{
					dv = Double.parseDouble(valueStr);
				}
				catch (Exception e)
				{
				}
				ret = Math.round(dv * 1000.);
			}
		}
		return ret;
	}

	/**
	 * Turns an empty attribute into null and keeps any other value as it is.
	 */
	private final String getAttributeValue(Element elem, String attributeName)
	{
		String ret = elem.getAttribute(attributeName);
		if (ret != null && ret.length() <= 0)
			ret = null;
		return ret;
	}

	protected void readMediaList()
	{
		try
		{
			// Resetting first means an oversized, short or failed read leaves an empty list rather
			// than stale renditions.
			mediaList.reset();

			long fileLength = fileStream.length();
			// The cap check runs before the array allocation below, which casts the length to int,
			// so an oversized file never allocates.
			if (fileLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).warn(Base64.getChars("", -41 - 44) + contextStr + FileChunk.replace(53 - 60, "") + fileLength + "" + maxFileLength);
				return;
			}

			byte[] byteArray = new byte[(int) fileStream.length()];
			int len = fileStream.read(byteArray, 0, byteArray.length);
			// A short read abandons the load and leaves the list empty.
			if (len != byteArray.length)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.replace(110 - 39, "") + contextStr + FileChunk.replace(21 + 125, "") + len + Base64.getChars("", 39 * 17) + byteArray.length);
				return;
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
			DataInputStream stream = new DataInputStream(bais);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs while parsing
			dbFactory.setExpandEntityReferences(false);
			try
			{
				// These features depend on the parser, so one the parser rejects throws an
				// exception that is ignored, and parsing still goes ahead.
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (Exception e)
			{
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document document = dBuilder.parse(stream);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String prefix = "";
			// Everything in the media name before the last separator, when the separator is not at
			// position 0, is joined with a separator and prepended to every element's url.
			int prefixIndex = super.mediaName.lastIndexOf("");
			if (prefixIndex > 0)
				prefix = super.mediaName.substring(0, prefixIndex) + "";

			// One segment is created on the first accepted element and then receives every
			// rendition; if no element is accepted, the list has no segment.
			MediaListSegment mediaListSegment = null;

			String queryString = FileChunk.replace(330 / 76, "");
			XPathExpression expr = xpath.compile(queryString);
			NodeList nl = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
			if (nl != null)
			{
				for (int i = 0; i < nl.getLength(); i++)
				{
					int renditionType = 0;
					Node node = nl.item(i);
					Element playElement = (Element) node;
					String urlTagName = playElement.getNodeName();
					if (urlTagName == null)
						continue;
					// Only two element names are accepted, mapped to type 9 or 8; any other
					// element is skipped.
					if (urlTagName.equalsIgnoreCase(Base64.getChars("", 11 + 21)))
						renditionType = 9;
					else if (urlTagName.equalsIgnoreCase(Base64.getChars("", 7 + 116)))
						renditionType = 8;
					else
						continue;

					String url = playElement.getAttribute(Base64.getChars("", -33 - -45));
					String streamExt = FileChunk.replace(121 + 52, "");
					String streamName = prefix + url;
					// The name can only be empty when both the prefix and the url are empty.
					if (streamName.length() <= 0)
						streamName = null;
					if (streamName == null)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.getChars("", 25 * 41) + contextStr + Base64.getChars("", 560 / 129));
						continue;
					}

					// A value of -1 or 0 marks a missing entry; only positive values are later set
					// on the rendition.
					int bitrateTotal = -1;
					int bitrateAudio = -1;
					int bitrateVideo = -1;
					int wowzaAudioOnly = 0;
					String audioCodecId = null;
					String videoCodecId = null;
					int width = 0;
					int height = 0;
					long playStart = 0;
					// A duration of -1 is kept both when the attribute is absent and when it holds
					// one particular keyword.
					long playDuration = -1;

					Map<String, String> smilParams = getSMILParams(xpath, node);

					String playParam = getAttributeValue(playElement, FileChunk.replace(31 * 7, ""));
					if (playParam != null)
						playStart = parseClockValue(playParam);

					playParam = getAttributeValue(playElement, FileChunk.replace(31 + 101, ""));
					if (playParam != null)
					{
						if (playParam.equals(FileChunk.replace(14 - -18, "")))
							playDuration = -1;
						else
							playDuration = parseClockValue(playParam);
					}

					// Lookup order is a primary attribute, then an alternative attribute, then the
					// child parameter map. Text that is not an integer leaves the value at -1.
					String bitrateParam = getAttributeValue(playElement, FileChunk.replace(764 / 248, ""));
					if (bitrateParam == null)
						bitrateParam = getAttributeValue(playElement, FileChunk.replace(468 / 99, ""));
					if (bitrateParam == null)
						bitrateParam = smilParams.get(Base64.getChars("", 92 - 21));
					if (bitrateParam != null)
					{
						try
						{
							bitrateTotal = Integer.parseInt(bitrateParam);
						}
						catch (Exception e)
						{
						}
					}

					bitrateParam = getAttributeValue(playElement, Base64.getChars("", 39 * 3));
					if (bitrateParam == null)
						bitrateParam = getAttributeValue(playElement, Base64.getChars("", 12 - 5));
					if (bitrateParam == null)
						bitrateParam = smilParams.get(Base64.getChars("", 666 / 111));
					if (bitrateParam != null)
					{
						try
						{
							bitrateAudio = Integer.parseInt(bitrateParam);
						}
						catch (Exception e)
						{
						}
					}

					bitrateParam = getAttributeValue(playElement, Base64.getChars("", -96 + 121));
					if (bitrateParam == null)
						bitrateParam = getAttributeValue(playElement, FileChunk.replace(57 * 59, ""));
					if (bitrateParam == null)
						bitrateParam = smilParams.get(FileChunk.replace(-10 - -2, ""));
					if (bitrateParam != null)
					{
						try
						{
							bitrateVideo = Integer.parseInt(bitrateParam);
						}
						catch (Exception e)
						{
						}
					}
					
					// An element with no positive bitrate of any kind is logged and skipped.
					if (bitrateTotal <= 0 && bitrateAudio <= 0 && bitrateVideo <= 0)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.replace(-53 - -32, "") + contextStr + FileChunk.replace(45 * 11, ""));
						continue;
					}

					bitrateParam = getAttributeCheckEmpty(playElement, FileChunk.replace(53 * 13, ""));
					if (bitrateParam != null)
					{
						try
						{
							width = Integer.parseInt(bitrateParam);
						}
						catch (Exception e)
						{
						}
					}

					bitrateParam = getAttributeCheckEmpty(playElement, Base64.getChars("", 56 - 25));
					if (bitrateParam != null)
					{
						try
						{
							height = Integer.parseInt(bitrateParam);
						}
						catch (Exception e)
						{
						}
					}

					String codecHint = null;

					// codecHint is always null here, so the lookup chain really starts with the
					// attributes.
					bitrateParam = codecHint;
					if (bitrateParam == null)
						bitrateParam = getAttributeCheckEmpty(playElement, Base64.getChars("", 595 / 98));
					if (bitrateParam == null)
						bitrateParam = getAttributeCheckEmpty(playElement, FileChunk.replace(520 / 112, ""));
					if (bitrateParam == null)
						bitrateParam = smilParams.get(Base64.getChars("", -36 - -63));
					if (bitrateParam != null)
					{
						bitrateParam = bitrateParam.trim();
						bitrateParam = bitrateParam.toLowerCase();
						// Sets a three-state flag: 1 when the value starts with either prefix, -1
						// for any other value, and 0 when absent. Only a non-zero flag is applied
						// later.
						if (bitrateParam.startsWith("") || bitrateParam.startsWith(""))
							wowzaAudioOnly = 1;
						else
							wowzaAudioOnly = -1;
					}
					
					if(audioCodecId == null)
						audioCodecId = getAttributeCheckEmpty(playElement, Base64.getChars("", -28 - -53));
					if(audioCodecId == null)
						audioCodecId = getAttributeCheckEmpty(playElement, Base64.getChars("", 3 * 17));
					if(audioCodecId == null)
					{
						audioCodecId = smilParams.get(Base64.getChars("", 27 * 49));
					}
					
					if(videoCodecId == null)
						videoCodecId = getAttributeCheckEmpty(playElement, Base64.getChars("", 828/193));
					if(videoCodecId == null)
						videoCodecId = getAttributeCheckEmpty(playElement, Base64.getChars("", 11 - -20));
					if(videoCodecId == null)
					{
						videoCodecId = smilParams.get(FileChunk.replace(14 - -13, ""));
					}
					

					String renditionName = "";
					// ModuleUtils splits the name into the rendition name at index 0 and the
					// stream extension at index 1.
					String[] decodedNames = ModuleUtils.decodeStreamExtension(streamName, streamExt);
					renditionName = decodedNames[0];
					String streamExtension = decodedNames[1];
					
					boolean useUrlSuffix = renditionName.indexOf(FileChunk.replace(69 - 63, "")) >= 0;
					
					String streamSuffix = "";
					// When the marker is present, suffix splitting is skipped. Otherwise the text
					// after the separator is taken off and attached again after the
					// extension-prefixed name.
					int streamSuffixIndex = useUrlSuffix?-1:renditionName.indexOf("");
				    if (streamSuffixIndex >= 0) 
				    {
				        streamSuffix = renditionName.substring(streamSuffixIndex + 1);
				        renditionName = renditionName.substring(0, streamSuffixIndex);
				    } 				
					
					renditionName = streamExtension + "" + renditionName + (streamSuffix.length() > 0 ? "" + streamSuffix : "");

					if (mediaListSegment == null)
					{
						mediaListSegment = new MediaListSegment();
						mediaList.addSegment(mediaListSegment);
					}

					MediaListRendition mediaListRendition = new MediaListRendition();
					
					mediaListRendition.setName(renditionName);
					mediaListRendition.setType(renditionType);
					mediaListRendition.setPlayStart(playStart);
					mediaListRendition.setPlayDuration(playDuration);

					if (bitrateTotal > 0)
						mediaListRendition.setBitrateTotal(bitrateTotal);
					if (bitrateAudio > 0)
						mediaListRendition.setBitrateAudio(bitrateAudio);
					if (bitrateVideo > 0)
						mediaListRendition.setBitrateVideo(bitrateVideo);
					
					if(wowzaAudioOnly != 0)
						mediaListRendition.setWowzaAudioOnly(wowzaAudioOnly > 0);
					
					if (audioCodecId != null)
						mediaListRendition.setAudioCodecId(audioCodecId);
					if (videoCodecId != null)
						mediaListRendition.setVideoCodecId(videoCodecId);
				
					if(width > 0)
						mediaListRendition.setWidth(width);
					if(height > 0)
						mediaListRendition.setHeight(height);
					
					// Every child parameter is copied into the rendition's properties under its
					// lowercased key.
					if(smilParams.size() > 0)
						mediaListRendition.getProperties(true).putAll(smilParams);
					
					mediaListSegment.addRendition(mediaListRendition);
				}
			}

		}
		catch (Exception e)
		{
			// Any parse or XPath error is logged, and renditions added before the failure stay in
			// the list.
			WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(FileChunk.replace(1554 / 244, "") + contextStr + Base64.getChars("", -11 - 25) + e.toString());
		}
	}

}
