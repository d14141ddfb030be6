package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DvrPrimaryManifestParser extends DvrManifestContainerParser
{
	private static final Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class;
	private IDvrFileSystem fileSystem;

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		super(appInstance, fileSystem);
		this.fileSystem = fileSystem;
	}

	// the main manifest holds one element per store property
	public DvrManifestHolder retrieveManifest()
	{
		// Returns null when no reader can be made, when the main manifest file is absent, or when
		// reading or parsing fails; failures are logged.
		try
		{
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, DvrManifestUtils.MAIN_MANIFEST_FILENAME, null);
			if (reader == null || !reader.exists())
				return null;

			char[] text = new char[(int)reader.length()];
			reader.open();
			// Math.max below turns a -1 read result into an empty document.
			int len = reader.read(text, 0, text.length);
			reader.close();

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Stops the parser from pulling in external entities or an external DTD, so only the
			// manifest text itself is parsed.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(new String(text, 0, Math.max(len, 0)))));

			Map<String, String> properties = new HashMap<String, String>();
			NodeList nodes = doc.getDocumentElement().getChildNodes();
			// Only direct child elements of the root count. Each one's trimmed text, with nested
			// markup flattened, becomes the value, and a repeated name keeps the last value.
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE)
					properties.put(node.getNodeName(), node.getTextContent().trim());
			}
			return new DvrManifestHolder(properties);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("retrieveManifest: " + contextStr + " " + e.toString());
		}
		return null;
	}
}
