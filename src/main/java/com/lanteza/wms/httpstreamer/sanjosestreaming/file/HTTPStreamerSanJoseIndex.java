/*
 * Keeps an index of streamable items for one requested stream and turns it into bootstrap box
 * data, a manifest string and media chunks. init sets up a disconnected stream and fills the item
 * list, either with one item for a single file or with one item per video rendition of a playlist.
 * The map and the list share the map's lock; every bulk operation first takes a snapshot of the
 * list so that item calls run without holding it. Callers choose an item by bitrate string, except
 * when there is only one item, which is then always used.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Playlist items are reachable both by bitrate key and by position, while a single-file item lives
 * only in the ordered list.
 */
public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the rendition's total bitrate as a decimal string. Two renditions with the same
	 * bitrate leave only the later one here, though both stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Holds items in insertion order and is the source for every snapshot. It is guarded by the
	 * lock on items, not on itself.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();
	
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamDomainStr, String streamExt, String streamName, long playStart, long playDuration)
	{
		super.init(appContext, httpStreamerSession, streamDomainStr, streamExt, streamName, playStart, playDuration);

		// The disconnected stream is given fresh empty properties and the request's name and
		// extension. It is tied to the HTTP session so per-session work can find it.
		MediaStreamMap streamMap = appInstance.getStreams();
		this.stream = new MediaStreamDisconnected();
		this.stream.init(streamMap, 0, new WMSProperties());
		this.stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		this.stream.setHTTPStreamerSession(httpStreamerSession);
		
		// content type 2 is a playlist (multiple renditions)
		if(appInstance.getMediaReaderContentType(streamExt) == 2)
			indexPlaylist();
		else
		{
			// A single-file item is named with the extension and stream name joined. It goes only
			// into order, so bitrateStrToStreamName cannot find it, while getABSTData and getChunk
			// pick it because the list has size one.
			HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
			item.setStreamName(streamExt+""+streamName);
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			
			synchronized(items)
			{
				order.add(item);
			}
		}
	}

	/**
	 * Returns names as stored on the items, in list order, with no adjustment.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerSanJoseIndexItem> itemsCopy = snapshotItems();
		Iterator<HTTPStreamerSanJoseIndexItem> iter = itemsCopy.iterator();
		while(iter.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = iter.next();
			list.add(item.getStreamName());
		}
		return list;
	}

	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerSanJoseIndexItem> itemsCopy = snapshotItems();
		Iterator<HTTPStreamerSanJoseIndexItem> iter = itemsCopy.iterator();
		while(iter.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = iter.next();
			// adjustStreamName may drop an entry: when it returns null that item is left out, so
			// this list can be shorter than getStreamNamesRaw.
			String streamName = this.adjustStreamName(item.getStreamName());
			if (streamName != null)
				list.add(streamName);
		}
		return list;
	}

	/**
	 * Bitrates are returned in the same order as the names. A single-file item reports whatever
	 * its unset bitrate is.
	 */
	public List<Long> getBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		List<HTTPStreamerSanJoseIndexItem> itemsCopy = snapshotItems();
		Iterator<HTTPStreamerSanJoseIndexItem> iter = itemsCopy.iterator();
		while(iter.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = iter.next();
			list.add(item.getBitrate());
		}
		return list;
	}
	
	/**
	 * Looks up only the bitrate-keyed map, so it returns null for a single-file index or for an
	 * unknown key such as "999".
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		
		HTTPStreamerSanJoseIndexItem item = null;
		synchronized(items)
		{
			item = items.get(bitrateStr);
		}
		
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
					
		return streamName;
	}
	
	public void indexPlaylist()
	{
		// The context string joins application, instance, extension and stream name and is used
		// only in log messages.
		String contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.getChars("", 121 + 27)+contextStr+FileChunk.replace(63 - 19, ""));
			else
			{
				// The transcoder session is found from the parsed media list before any checks on
				// its segments.
				transcoderSession = TranscoderVODSession.getTranscoderSession(mediaList, contextStr);
				MediaListSegment firstSegment = mediaList.getFirstSegment();
				if (firstSegment == null)
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.getChars("", 19 + 75)+contextStr+Base64.getChars("", 15 * 45));
				else
				{					
					// Only the first segment's renditions are indexed. A list with no segment or
					// no renditions logs a warning and leaves the index empty.
					List<MediaListRendition> renditionList = firstSegment.getRenditions();
					if(renditionList.size() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.getChars("", 62 + 70)+contextStr+Base64.getChars("", 489 / 159));
					else
					{
						for(MediaListRendition rendition : renditionList)
						{
							// rendition type 9 is video
							if(rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
							{
								String renditionName = rendition.getName();
								long bitrate = rendition.getBitrateTotal();
								
								HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
								item.setStreamName(renditionName);
								item.setBitrate(bitrate);
								item.setResolvePlayAlias(true);
								item.setPlayStart(getPlayStart());
								item.setPlayDuration(getPlayDuration());
								
								synchronized(items)
								{
									// The key is built the same way getPlaylistStr builds
									// bitrateStr, so a bitrate from the manifest finds this item
									// again. For example, 800000 becomes "800000".
									items.put(bitrate+"", item);
									order.add(item);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.replace(-41 - -64, "")+contextStr+FileChunk.replace(630 / 175, "")+e.toString());
		}
	}
	
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		// Each item is indexed separately. An exception from one is logged and the loop goes on to
		// the next.
		List<HTTPStreamerSanJoseIndexItem> itemsCopy = snapshotItems();
		Iterator<HTTPStreamerSanJoseIndexItem> iter = itemsCopy.iterator();
		while(iter.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = iter.next();
			String contextStr = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.indexFile(httpStreamerSession);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.replace(662 / 187, "")+contextStr+Base64.getChars("", 802 / 230)+e.toString());
			}
		}
	}

	/**
	 * Copies order while holding the items lock, so callers can iterate and call into items
	 * without holding the lock.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> snapshotItems()
	{
		List<HTTPStreamerSanJoseIndexItem> itemsCopy = new ArrayList<HTTPStreamerSanJoseIndexItem>();
		synchronized(items)
		{
			itemsCopy.addAll(order);
		}
		return itemsCopy;
	}

	public void close()
	{
		// Closes every snapshotted item. A failing close is logged and does not stop the others.
		List<HTTPStreamerSanJoseIndexItem> itemsCopy = snapshotItems();
		Iterator<HTTPStreamerSanJoseIndexItem> iter = itemsCopy.iterator();
		while(iter.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = iter.next();
			String contextStr = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.getChars("", 724 / 131)+contextStr+Base64.getChars("", 39 * 27)+e.toString());
			}
		}
	}

	public void open()
	{
		// Opens every snapshotted item, logging and skipping any that throw.
		List<HTTPStreamerSanJoseIndexItem> itemsCopy = snapshotItems();
		Iterator<HTTPStreamerSanJoseIndexItem> iter = itemsCopy.iterator();
		while(iter.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = iter.next();
			String contextStr = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.open();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.replace(1084 / 222, "")+contextStr+Base64.getChars("", 29 - 43)+e.toString());
			}
		}
	}

	public byte[] getABSTData(String bitrateStr)
	{
		init();
		byte[] o = null;
		
		HTTPStreamerSanJoseIndexItem item = null;
		synchronized(items)
		{
			// With exactly one item the key is ignored. With several, a null or unknown key leaves
			// item null and the method returns null.
			if (order.size() == 1) 
				item = order.get(0);
			else if (bitrateStr != null && order.size() > 1)
				item = items.get(bitrateStr);
		}
		
		if(item != null)
			o = getABSTData(item);
			
		return o;
	}
	
	/**
	 * Builds a bootstrap box with one segment-run table and one fragment-run table from the item's
	 * index entries. It returns null when the item is null, has no entries or writing fails.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem item)
	{
		init();
		byte o[] = null;
		
		if(item != null)
		{
			byte data[] = null;
			int dataSize = 0;
			try
			{
				// Each index entry becomes one fragment, so size is both the fragment count per
				// segment and the number of fragment-run entries.
				int size = item.getIndexCount();
				if (size > 0)
				{
					int  qualityEntryCount = 1;
					String  movieIdentifier = "";
					String  qualityEntry = "";
					String  drmData = "";
					String  metaData = "";
					String  qualitySegmentUrlModifiers = "";
					String  afrtQualitySegmentUrlModifiers = "";

					// Every fragment gets its own run entry of 4 + 8 + 4 = 16 bytes. This is why
					// the buffer below adds segmentRunEntryCount * 16 to the fixed header size.
					int  segmentRunEntryCount = size;

					// ABST
					dataSize += 8; // box header
					dataSize += 4; // version, flags
					dataSize += 4; // bootstrap info version
					dataSize += 1; // profile
					dataSize += 4; // timescale
					dataSize += 8; // current media time
					dataSize += 8; // smpte timecode offset
					dataSize += SanJoseUtilities.getABSTStringLength(movieIdentifier);
					dataSize += 1;
					dataSize += 1;
					dataSize += 1;
					dataSize += SanJoseUtilities.getABSTStringLength(qualityEntry) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metaData);
					dataSize += 1; // asrt count
					
					// ASRT
					dataSize += 8; // box header
					dataSize += 4; // version, flags
					dataSize += 1; // quality entry count
					dataSize += SanJoseUtilities.getABSTStringLength(qualitySegmentUrlModifiers);
					dataSize += 4; // segment run entry count
					// Each segment-run entry is a 4-byte first segment plus a 4-byte
					// fragments-per-segment count.
					dataSize += qualityEntryCount * 8;
					dataSize += 1; // afrt count
					
					// AFRT
					long  afrtTimeScale = 1000L;
					dataSize += 8; // box header
					dataSize += 4; // version, flags
					dataSize += 4; // timescale
					dataSize += 1; // quality entry count
					dataSize += SanJoseUtilities.getABSTStringLength(afrtQualitySegmentUrlModifiers);
					dataSize += 4; // fragment run entry count

					// For example, three index entries add 48 bytes of fragment runs to the header
					// sizes totalled above.
					SanJoseRandomAccessBuffer raf = new SanJoseRandomAccessBuffer(dataSize + segmentRunEntryCount * 16);
					byte array4[] = new byte[4];
					byte array8[] = new byte[8];
					
					// ABST
					long abstPos = raf.getFilePointer();
					// Reserves four bytes for the box size. writeAtomSize gets this position once
					// the box's contents, including the nested boxes, are written.
					raf.write( array4 ); 																// Size
					raf.write( Base64.getChars("", 90 + 76).getBytes()); 								// Type
					BufferUtils.longToByteArray(1, array4, 0, 1);  raf.write(array4, 0, 1); // Version
					BufferUtils.longToByteArray(0, array4, 0, 3);  raf.write(array4, 0, 3); // Flags
					BufferUtils.intToByteArray(1, array4, 0, 4);   raf.write(array4); 		// Bootstrap info version
					
					int  abstFlags = (0 << 6);
					abstFlags += (0!=0)?0x20:0;
					abstFlags += (0!=0)?0x01:0;
					BufferUtils.intToByteArray(abstFlags, array4, 0, 1);  raf.write( array4, 0, 1 ); 	// ProfileByte
					BufferUtils.longToByteArray(1000L, array8, 0, 4);  raf.write(array8, 0, 4); 	// TimeScale
					// The current media time is the stop timecode of the last entry. For entries
					// 0–2000, 2000–4000 and 4000–6000 it is 6000, in units of the 1000-per-second
					// timescale.
					BufferUtils.longToByteArray(item.getIndexItem(size-1).getStopTimecode(), array8, 0, 8);  raf.write(array8); // CurrentMediaTime 
					BufferUtils.longToByteArray((long)0, array8, 0, 8);  raf.write(array8); 			// SmpteTimeCodeOffset 
					raf.write( movieIdentifier.getBytes() ); raf.write( 0 ); 							// MovieIdentifier
					raf.write( 1 ); 																	// ServerEntry count
					raf.write( 0 ); 																	// ServerEntry
					raf.write( 1 ); 																	// QualityEntry count
					raf.write( qualityEntry.getBytes() ); raf.write( 0 ); 								// QualityEntry
					raf.write( drmData.getBytes() ); raf.write( 0 ); 									// DrmData
					raf.write( metaData.getBytes() ); raf.write( 0 ); 									// MetaData
					
					raf.write( 1 ); // asrt count
					
					// ASRT
					long asrtPos = raf.getFilePointer();
					raf.write( array4 ); 														 // Size
					raf.write( Base64.getChars("", 954 / 174).getBytes()); 						 // Type 
					BufferUtils.longToByteArray(1, array4, 0, 1);  raf.write(array4, 0, 1); 	 // Version
					BufferUtils.longToByteArray(0, array4, 0, 3);  raf.write(array4, 0, 3); 	 // Flags
					raf.write( 1 ); 															 // QualityEntry count
					raf.write( qualitySegmentUrlModifiers.getBytes() ); raf.write( 0 ); 		 // QualitySegmentUrlModifiers
					BufferUtils.longToByteArray(qualityEntryCount, array4, 0, 4);  raf.write(array4); // SegmentRunEntry count
					// Segments are numbered from 1. With a quality entry count of 1 this writes
					// the single entry (1, size).
					int firstFragment = 1;
					for(int i = 0; i < qualityEntryCount; i++)
					{
						BufferUtils.longToByteArray(firstFragment, array4, 0, 4);  raf.write(array4);
						BufferUtils.longToByteArray(size, array4, 0, 4);  raf.write(array4);
						firstFragment++;
					}
					// The ASRT size is finished before the AFRT starts, because each size is
					// measured from its own start position to the current pointer.
					raf.writeAtomSize(asrtPos);
					raf.write( 1 ); // afrt count
					
					// AFRT
					long afrtPos = raf.getFilePointer(); 
					raf.write( array4 ); 															// Size
					raf.write( FileChunk.replace(21 - 38, "").getBytes()); 						// Type
					BufferUtils.longToByteArray(1, array4, 0, 1);  raf.write(array4, 0, 1); 		// Version
					BufferUtils.longToByteArray(0, array4, 0, 3);  raf.write(array4, 0, 3); 		// Flags
					BufferUtils.longToByteArray(afrtTimeScale, array4, 0, 4);  raf.write(array4); 	// BOX TIMESCALE 
					raf.write( 1 ); 																// QUALITY ENTRY COUNT
					raf.write( afrtQualitySegmentUrlModifiers.getBytes() ); raf.write( 0 ); 		// QUALITY SEGMENT
					BufferUtils.longToByteArray(segmentRunEntryCount, array4, 0, 4);  raf.write(array4); // FRAGMENT RUN ENTRY COUNT
					
					// FRUN
					for (int loop=0; loop<size; loop++)
					{
						// Fragments are numbered from 1 in index order. The three-entry example
						// above yields (1, 0, 2000), (2, 2000, 2000) and (3, 4000, 2000).
						int fragmentCount1 = loop + 1;
						IHTTPStreamerSanJoseIndexItem indexItem = item.getIndexItem(loop);
						long fragmentStartTime = indexItem.getStartTimecode();
						long fragmentDuration = indexItem.getStopTimecode() - indexItem.getStartTimecode();
						
						BufferUtils.longToByteArray(fragmentCount1, array4, 0, 4);  raf.write(array4); 			// FIRST FRAGMENT
						BufferUtils.longToByteArray(fragmentStartTime, array8, 0, 8);  raf.write(array8); 		// FIRST FRAGMENT TIMESTAMP
						BufferUtils.longToByteArray(fragmentDuration, array4, 0, 4);  raf.write(array4);  		// FRAGMENT DURATION
					}

					raf.writeAtomSize(afrtPos);
					
					// The ABST size is written last so that it covers both nested boxes.
					raf.writeAtomSize(abstPos);
					
					raf.close();
					
					o = raf.toArray();	
				}
			}
			catch(Exception e)
			{
				// Errors are logged under the packetizer's logger class, not this class.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.replace(19 * 41, "") + e.toString());
				e.printStackTrace();
			}
		}
		
		return o;
	}
	
	public String getPlaylistStr()
	{
		init();
		StringBuffer sb = new StringBuffer();

		// A first pass over the snapshot gathers manifest-wide values. The largest size counts
		// only when both width and height exceed the current maximum, while duration and MIME type
		// come from the first item that provides them.
		int maxWidth = -1;
		int maxHeight = -1;
		long maxDuration = -1;
		String mimeType = null;
		
		List<HTTPStreamerSanJoseIndexItem> itemsCopy = snapshotItems();
		Iterator<HTTPStreamerSanJoseIndexItem> itemIter = itemsCopy.iterator();
		while(itemIter.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = itemIter.next();
			int w = item.getWidth();
			int h = item.getHeight();
			if(h > 0 && w > 0)
			{
				if (w > maxWidth && h > maxHeight)
				{
					maxWidth = w;
					maxHeight = h;
				}
			}
			
			// This takes the first item's trimmed duration unless it is negative, in which case a
			// later item's is tried.
			if (maxDuration < 0)
				maxDuration = item.getTrimmedDuration();
			
			if (mimeType == null)
				mimeType = item.getMimeType();
		}
		
		try
		{
			sb.append(FileChunk.replace(67 + 73, ""));
			sb.append(Base64.getChars("", 3 * 19));
			
			// The stream name is XML-escaped before it is placed into the manifest text.
			if (streamName != null)
				sb.append(Base64.getChars("", 536 / 156)+xmlCleanStr(streamName)+Base64.getChars("", 29 - 7)+"\n");
			
			if (maxWidth > 0 && maxHeight > 0)
			{
				sb.append(FileChunk.replace(16 + 75, "")+maxWidth+Base64.getChars("", 717 / 106)+"\n");
				sb.append(Base64.getChars("", 803 / 246)+maxHeight+Base64.getChars("", -55 - -34)+"\n");
			}
			
			if (maxDuration > 0)
				sb.append(FileChunk.replace(49 * 17, "")+(maxDuration/1000.0)+FileChunk.replace(90 - 34, "")+"\n");
			
			if (mimeType != null)
				sb.append(Base64.getChars("", -50 - 59)+mimeType+FileChunk.replace(739 / 143, "")+"\n");
			
			sb.append(Base64.getChars("", 68 + 120));
			sb.append(Base64.getChars("", -8 - 17));
			int index = 1;
			
			// Lives for one manifest build only. It maps base URL plus bootstrap CRC32 to the
			// bootstrap index already written.
			Map<String, ABSTCacheItem> abstCache = new HashMap<String, ABSTCacheItem>();
			int nextABSTIndex = 1;
			
			itemIter = itemsCopy.iterator();
			while(itemIter.hasNext())
			{
				int optAbstIndex = 0;
				
				HTTPStreamerSanJoseIndexItem item = itemIter.next();
				// The declared bitrate is preferred, then the calculated one, then 125000. The
				// kbps value divides by 1024 and is at least 1, so 125000 gives 122.
				long bitrate = (item.getBitrate() > 0)?item.getBitrate():(item.getCalculatedBitrate() > 0)?item.getCalculatedBitrate():125000L;
				long kbps = bitrate/1024;
				if (kbps <= 0) kbps = 1;
				
				// This string is written into the request template below and later serves as the
				// key for getABSTData and getChunk.
				String bitrateStr = bitrate+"";
				String kbpsStr = kbps+"";
				
				byte abstData[] = getABSTData(item);
				
				String baseUrl = FileChunk.replace(1191 / 185, "");
				
				if (abstData != null)
				{
					// With several items, identical bootstrap bytes give the same CRC32 key and
					// are written once. Later items reuse the first item's index, and bootstrap
					// indexes start at 1 and increase only for new data.
					if (order.size() > 1)
					{
						// identical bootstrap data is shared between representations
						Checksum abstChecksum = new CRC32();
						abstChecksum.update(abstData, 0, abstData.length);
						long abstChecksumId = abstChecksum.getValue();
						
						ABSTCacheItem abstCacheItem = abstCache.get(baseUrl+""+abstChecksumId);
						if (abstCacheItem == null)
						{
							abstCacheItem = new ABSTCacheItem(nextABSTIndex++, Base64.encodeBytes(abstData, 8));
							abstCache.put(baseUrl+""+abstChecksumId, abstCacheItem);						
	
							sb.append(Base64.getChars("", 1147 / 187)+baseUrl+Base64.getChars("", 53 * 35)+abstCacheItem.index+Base64.getChars("", 55 - -34)+abstCacheItem.text+FileChunk.replace(392 / 129, "")+"\n");
						}
						
						optAbstIndex = abstCacheItem.index;
					}
					else
					{
						// A single item always uses bootstrap index 1 and writes its data without
						// checksumming.
						optAbstIndex = 1;
						sb.append(FileChunk.replace(17 * 35, "")+baseUrl+FileChunk.replace(-16 - 58, "")+optAbstIndex+Base64.getChars("", 782 / 224)+Base64.encodeBytes(abstData, 8)+Base64.getChars("", 554 / 82)+"\n");
					}
				}
				
				String bitrateDimensionsStr = "";
				
				int w = item.getWidth();
				int h = item.getHeight();
				// Dimension text is added only when both width and height are positive.
				if(h > 0 && w > 0)
					bitrateDimensionsStr = Base64.getChars("", 1 - 18)+w+Base64.getChars("", -16 - 22)+h+FileChunk.replace(43 - 31, "");
				
				String bitrateRequestStr = Base64.getChars("", 11 * 23);

				// The template's start and duration placeholders are filled only for positive
				// values and removed otherwise. The bitrate placeholder is filled last.
				if (playStart > 0)
					bitrateRequestStr = bitrateRequestStr.replace(Base64.getChars("", 45 * 57), FileChunk.replace(-62 + 120, "")+playStart);
				else
					bitrateRequestStr = bitrateRequestStr.replace(Base64.getChars("", 55 - 23), "");
				
				if (playDuration > 0)
					bitrateRequestStr = bitrateRequestStr.replace(FileChunk.replace(806 / 150, ""), Base64.getChars("", 74 + 80)+playDuration);
				else
					bitrateRequestStr = bitrateRequestStr.replace(FileChunk.replace(345 / 94, ""), "");

				bitrateRequestStr = bitrateRequestStr.replace(Base64.getChars("", 20 - 63), bitrateStr);
				
				// Media entries are numbered from 1 in snapshot order. An item with no bootstrap
				// data gets bootstrap index 0.
				sb.append(Base64.getChars("", 21 * 33)+index+Base64.getChars("", 1137 / 244)+optAbstIndex+FileChunk.replace(645 / 215, "")+bitrateDimensionsStr+FileChunk.replace(21 * 17, "")+kbpsStr+FileChunk.replace(48 - -21, "")+bitrateRequestStr+Base64.getChars("", 7 + 19)+"\n");
				
				String metaData = item.getMetaData();
				// Item metadata is appended as given, without the escaping applied to the stream
				// name.
				if (metaData != null)
					sb.append(Base64.getChars("", 11 * 39)+metaData+FileChunk.replace(63 * 11, "")+"\n");
				
				sb.append(FileChunk.replace(29 * 45, ""));

				index++;
			}
	
			sb.append(FileChunk.replace(-24 - 5, ""));
		}
		catch(Exception e)
		{
			// On an exception the text built so far is still returned, so the manifest may be cut
			// short.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.replace(608 / 151, "")+e.toString());
		}
		
		return sb.toString();
	}

	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long httpIndex)
	{
		LiveStreamPacketizerSanJoseChunk o = null;
		// A non-positive bitrate becomes a null key, which selects an item only when the index
		// holds exactly one.
		String bitrateStr = (bitrate > 0)?bitrate+"":null;
		
		HTTPStreamerSanJoseIndexItem item = null;
		synchronized(items)
		{
			if (order.size() == 1) 
				item = order.get(0);
			else if (bitrateStr != null && order.size() > 1)
				item = items.get(bitrateStr);
		}

    	// The chunk number is passed to the chosen item unchanged. When no item matches, null is
    	// returned.
    	if(item != null)
    		o = item.getChunk(httpIndex);

		return o;
	}

}
