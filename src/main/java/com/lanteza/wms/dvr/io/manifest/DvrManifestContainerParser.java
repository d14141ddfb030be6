/*
 * Reads one container's manifest text through a text reader created by class name, places that
 * text between fixed prefix and suffix strings, parses the result as XML, and turns each matching
 * element into a DvrEntryHolder. retrieveContainerManifest is the entry point. It calls
 * readContainerText, then parseContainerEntries, which runs parseEntryNode for each element, and
 * parseEntryNode uses the optional-attribute helpers. The application instance, file system,
 * reader class name and context string are set at construction and shared by every call. Errors
 * are logged rather than thrown; an unreadable file gives null, and a failed parse gives an empty
 * or partial list.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser
{
    private static final Class<DvrManifestContainerParser> logClass = DvrManifestContainerParser.class;
    protected IApplicationInstance appInstance = null;
    /**
     * Default reader class name, used unless the three-argument constructor replaces it.
     */
    protected String readerClass = Base64.getChars("",24-17);
    protected String contextStr = "";
    private IDvrFileSystem fileSystem = null;
    
    public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
    {
        this.appInstance = appInstance;
        this.fileSystem = fileSystem;
        // With a null application instance, contextStr stays empty, so log messages carry an empty
        // context.
        if (appInstance != null)
            contextStr = appInstance.getContextStr();
    }
    
    public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
    {
        this(appInstance, fileSystem);
        this.readerClass = readerClass;
    }
    
    /**
     * Returns the whole manifest text, or null when no reader can be created, the manifest does
     * not exist, or one read call returns fewer characters than reader.length().
     */
    private final char[] readContainerText(String containerName)
    {
        char[] textBuffer = null;
        IDvrTextReader reader = null;
        try
        {
            // The path is the container name, the file-system separator, then the per-container
            // manifest name. For container "c1" this is "c1" + separator +
            // DvrManifestUtils.createContainerManifestName("c1").
            String containerManifestName = containerName + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(containerName);
            reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, containerManifestName, null);
            if (reader == null)
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.replace(71 + 66, ""), FileChunk.replace(1353 / 244, ""), contextStr, containerName, readerClass));
                return null;
            }
            else if (!reader.exists())
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.replace(1571 / 236, ""), FileChunk.replace(97 + 40, ""), contextStr, containerName, containerManifestName));
                return null;
            }
            
            reader.open();

            // The buffer is sized from reader.length() cast to int, and the single read below must
            // fill it completely.
            textBuffer = new char[(int) reader.length()];
            int bytesRead = reader.read(textBuffer, 0, textBuffer.length);
            // A short read counts as a failure and is not retried, so a partially written manifest
            // yields null.
            if (bytesRead != textBuffer.length)
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("",118/34), Base64.getChars("",-62-49), contextStr, containerName, bytesRead, textBuffer.length));
                return null;
            }

            // A failure on close is ignored because the text is already in the buffer.
            try
            {
                reader.close();
            }
            catch (Exception g)
            {
            }
            reader = null;

        }
        catch (Exception xc)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("",119-47), Base64.getChars("",43*45), containerName), xc);
            xc.printStackTrace();
        }
        
        return textBuffer;
    }
    
    /**
     * Returns null, not an empty list, when the text cannot be read. DvrManifestReader relies on
     * this to skip the container. A parse failure still returns a list, possibly empty.
     */
    public List<DvrEntryHolder> retrieveContainerManifest(String containerName)
    {
        List<DvrEntryHolder> entryList = new ArrayList<DvrEntryHolder>();
        
        try
        {
            char[] xmlTextBuffer = readContainerText(containerName);
            if (xmlTextBuffer == null)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("",3*27), FileChunk.replace(112 - 24, "")));
                return null;
            }
            
            entryList = parseContainerEntries(xmlTextBuffer);
        }
        catch (Exception xc)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.replace(917 / 174, ""),Base64.getChars("",23 * 51)), xc);
            xc.printStackTrace();
        }
        
        return entryList;
    }
    
    private final List<DvrEntryHolder> parseContainerEntries(char[] xmlTextBuffer)
    {
        DvrEntryHolder entryHolder = null;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(false);
        List<DvrEntryHolder> entryHolders = new ArrayList<DvrEntryHolder>();
        // The file text goes between a fixed prefix and suffix, and only the combined string has
        // to be well-formed XML.
        String buffer = FileChunk.replace(63 * 33, "") + new String(xmlTextBuffer) + Base64.getChars("",1023/151);
        try
        {
            // keep external entities and DTDs out of the parsed manifest
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // String.getBytes() with no argument encodes with the platform default charset before
            // the parser decodes the bytes.
            Document doc = db.parse(new ByteArrayInputStream(buffer.getBytes()));
            // getElementsByTagName matches elements at any depth in document order, so entries
            // keep the order they have in the file.
            NodeList dvrLst = doc.getElementsByTagName(Base64.getChars("",20-27));
            if (dvrLst != null && dvrLst.getLength() > 0)
            {
                for (int i = 0; i < dvrLst.getLength(); i++)
                {
                    Node item = dvrLst.item(i);
                    entryHolder = parseEntryNode(item);
                    // Elements that parseEntryNode rejects are dropped, so the list can be shorter
                    // than the number of matched elements.
                    if (entryHolder != null)
                    {
                        entryHolders.add(entryHolder);
                    }
                }
            }
        }
        catch (Exception xc)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("",592/172), FileChunk.replace(787 / 136, "")), xc);
        }

        return entryHolders;
    }
    
    /**
     * The first three attributes are required. If one is absent, getNamedItem returns null and the
     * dereference throws, and a malformed number also throws. In both cases the catch logs the
     * node and returns null, which drops the whole entry.
     */
    private final DvrEntryHolder parseEntryNode(Node node)
    {
        DvrEntryHolder entryHolder = null;
        Node namedItem = null;
        try
        {
            NamedNodeMap attributes = node.getAttributes();

            namedItem = attributes.getNamedItem(FileChunk.replace(23 * 9, ""));
            // Integer.decode accepts hex and octal forms as well as decimal, for example "0x10"
            // gives 16 and "010" gives 8.
            int entryIndex = Integer.decode(namedItem.getTextContent());

            namedItem = attributes.getNamedItem(Base64.getChars("",39-10));
            int entryType = Integer.decode(namedItem.getTextContent());

            namedItem = attributes.getNamedItem(FileChunk.replace(1230 / 193, ""));
            long entryStart = Long.decode(namedItem.getTextContent());

            // The remaining attributes are optional: an absent or malformed value falls back to 0
            // for numbers and null for strings, and the entry is kept.
            long entryStop = parseOptionalLongItem(attributes, Base64.getChars("",-24-(-14)), 0);
            int entrySize = parseOptionalIntItem(attributes, Base64.getChars("",28-(-28)), 0);
            String chunkPath = parseOptionalStringItem(attributes, FileChunk.replace(127 + 80, ""), null);
            String audioCodec = parseOptionalStringItem(attributes, FileChunk.replace(303 / 49, ""), null);
            String videoCodec = parseOptionalStringItem(attributes, FileChunk.replace(387 / 60, ""), null);
            String metaData = parseOptionalStringItem(attributes, FileChunk.replace(53 * 7, ""), null);
            long dvrTime = parseOptionalLongItem(attributes, FileChunk.replace(14 + 43, ""), 0);
            long packetTime = parseOptionalLongItem(attributes, Base64.getChars("",-27-(-20)), 0);
            int chunkIndex = parseOptionalIntItem(attributes, Base64.getChars("",94+14), 0);
            long utcTime = parseOptionalLongItem(attributes, Base64.getChars("",48-(-37)), 0);
            String name = parseOptionalStringItem(attributes, Base64.getChars("",55*21), null);

            String encBase64 = parseOptionalStringItem(attributes, Base64.getChars("",425/69),null);

            entryHolder = new DvrEntryHolder(entryIndex, entryType, entryStart, entryStop, entrySize, chunkPath, audioCodec,
                    videoCodec, metaData, dvrTime, packetTime, chunkIndex, utcTime, name, encBase64);
        }
        catch (Exception xc)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("",1419/243), FileChunk.replace(1379 / 198, ""), node.getTextContent()), xc);
        }
        
        return entryHolder;
    }
    
    /**
     * Returns defVal when the attribute is absent. Otherwise it returns the attribute's text,
     * which may be an empty string.
     */
    protected String parseOptionalStringItem(NamedNodeMap attributes,String xmlTag,String defVal)
    {
        String value = defVal;
        Node item = attributes.getNamedItem(xmlTag);
        try
        {
            if (item != null)
                value = item.getTextContent();
        }
        catch (Exception xc)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.replace(117 + 102, ""), Base64.getChars("",15*55), xmlTag, item == null ? Base64.getChars("",39*19) : item.getTextContent()), xc);
        }
        return value;
    }
    
    /**
     * Long.decode follows the same radix rules as Integer.decode, so "010" yields 8. A malformed
     * value such as "12a" is logged and defVal is returned.
     */
    protected long parseOptionalLongItem(NamedNodeMap attributes,String xmlTag,long defVal)
    {
        long value = defVal;
        Node item = attributes.getNamedItem(xmlTag);
        try
        {
            if (item != null)
                value = Long.decode(item.getTextContent());
        }
        catch (Exception xc)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.replace(75 + 56, ""), Base64.getChars("",21*29), xmlTag, item == null ? Base64.getChars("",80-29) : item.getTextContent()), xc);
        }
        return value;
    }

    /**
     * A value outside int range, such as "3000000000", makes Integer.decode throw; the error is
     * logged and defVal is returned.
     */
    protected int parseOptionalIntItem(NamedNodeMap attributes,String xmlTag,int defVal)
    {
        int value = defVal;
        Node item = attributes.getNamedItem(xmlTag);
        try
        {
            if (item != null)
                value = Integer.decode(item.getTextContent());
        }
        catch (Exception xc)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.replace(-1-(-13), ""), FileChunk.replace(1048 / 178, ""), xmlTag, item == null ? Base64.getChars("",1028 / 242) : item.getTextContent()), xc);
        }
        return value;
    }
}
