/*
 * Publishes a playlist of media items under one stream name, using a Publisher and a worker thread
 * that this object runs itself. Callers add, remove and jump between items while holding a shared
 * lock. The run loop picks the item to start, builds a publishing provider for it, and keeps
 * calling the provider's play until it reports the item is done. It then advances, wrapping to the
 * head when repeat is on. Listeners hear each start and stop. Closing only sets a flag, which the
 * loop notices on its next pass before it tears down the provider and publisher.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Stream
		implements Runnable
{
	/**
	 * When true, startItem logs every item switch at info level.
	 */
	private boolean switchLog = true;
	private Publisher publisher = null;
	/**
	 * Provider of the item now being published; startItem swaps it and closes the old one.
	 */
	private IPublishingProvider provider = null;
	private String name = null;
	private boolean closed = false;

	/**
	 * Created and started by the first method that adds an item, and never reset, so each Stream
	 * runs at most one thread.
	 */
	private Thread thread = null;
	/**
	 * Cleared under the lock at the end of run; closeAndWait polls it.
	 */
	private boolean threadRunning = false;
	/**
	 * Each item's index must equal its position; every insert and removal renumbers the items
	 * after the change point. Set to null when the thread finishes.
	 */
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	private PlaylistItem currentItem = null;
	/**
	 * A requested jump, consumed at the top of the next loop pass, where it takes priority over
	 * normal advancing.
	 */
	private PlaylistItem nextItem = null;
	private boolean repeat = true;
	/**
	 * Milliseconds the loop sleeps when idle and between provider play calls; publish may override
	 * it from stream properties.
	 */
	private int pollingInterval = 75;
	/**
	 * Guards the playlist, current and next items, provider, publisher, closed, repeat, name and
	 * threadRunning; listeners use their own list as monitor.
	 */
	private Object lock = new Object();
	private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
	/**
	 * Lets the head item start even with repeat off; true initially and after play with clear,
	 * false once an item has started.
	 */
	private boolean pendingStart = true;
	private boolean sendOnMetadata = false;
	/**
	 * When false, item start and length are seconds and get multiplied by 1000 before reaching the
	 * provider.
	 */
	private boolean timesInMilliseconds = false;
	private long startOnPreviousBufferTime = 4100L;
	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Added to the publisher's max timecode when that is positive, spacing consecutive items.
	 */
	private int timeOffsetBetweenItems = 0;

	/**
	 * Delegates to the four-argument factory with an instance name produced by Base64.getChars.
	 */
	public static Stream createInstance(IVHost vhost, String appName, String streamName)
	{
		return createInstance(vhost, appName, Base64.getChars("", 234 / 66), streamName);
	}

	/**
	 * Returns null when no Publisher can be created. Otherwise the name is published at once, but
	 * no thread runs until an item is added.
	 */
	public static Stream createInstance(IVHost vhost, String appName, String instanceName, String streamName)
	{
		Stream stream = null;
		Publisher publisher = Publisher.createInstance(vhost, appName, instanceName);
		if(publisher != null)
		{
			stream = new Stream();
			stream.publish(publisher, streamName);
		}
		return stream;
	}

	/**
	 * Same monitor that guards playlist state, so a caller holding it also blocks the run loop's
	 * item switches.
	 */
	public Object getLock()
	{
		return lock;
	}

	public static Stream createInstance(IApplicationInstance appInstance, String streamName)
	{
		Stream stream = null;
		Publisher publisher = Publisher.createInstance(appInstance);
		if(publisher != null)
		{
			stream = new Stream();
			stream.publish(publisher, streamName);
		}
		return stream;
	}

	/**
	 * Polling interval comes from the application's stream properties, falling back to the current
	 * value (75 ms by default).
	 */
	private final void publish(Publisher publisher, String streamName)
	{
		pollingInterval = publisher.getAppInstance().getStreamProperties().getPropertyInt(Base64.getChars("",
				495 / 103), pollingInterval);
		this.name = streamName;
		this.publisher = publisher;
		this.publisher.publish(this.name);
	}

	public void run()
	{
		PlaylistItem item = null;
		PlaylistItem parentItem = null;
		int itemCount = 0;
		boolean startItem = true;
		try
		{
			// Each pass first decides what to start: a pending jump wins, otherwise the playlist
			// head when nothing is current.
			while (true)
			{
				item = null;
				itemCount = 0;
				startItem = true;
				parentItem = null;

				synchronized (lock)
				{
					// The old current item becomes parentItem so listeners get its stop before the
					// new item's start.
					if (nextItem != null)
					{
						// check for next item
						item = nextItem;
						parentItem = currentItem;
						currentItem = item;
						nextItem = null;
					}
					else if (currentItem == null)
					{
						// first run
						if (playlist.size() > 0)
						{
							// Once the list ran out with repeat off, currentItem is null and
							// pendingStart false, so the loop idles until a jump, clear or repeat
							// change.
							if (pendingStart || repeat)
							{
								item = playlist.get(0);
								parentItem = currentItem;
								currentItem = item;
							}
							else
							{
								startItem = false;
							}
						}
						else
						{
							// no items to play (maybe later there will be items)
							startItem = false;
						}
					}
				}

				// Listener callbacks run outside the lock, on this thread.
				if (parentItem != null)
					notifyItemStopped(parentItem);

				// Closed is checked only after notifications, so a jump's stop event is still
				// delivered before exiting to cleanup.
				if (closed)
				{
					break;
				}
				else if (!startItem)
				{
					Thread.sleep(pollingInterval);
					continue;
				}
				else if (item != null)
				{
					startItem(item);
				}

				this.pendingStart = false;

				IPublishingProvider _provider = null;
				Publisher _publisher = null;

				// Provider and publisher are read under the lock so the potentially slow play call
				// runs without holding it.
				synchronized (lock)
				{
					if (closed)
						break;
					_provider = provider;
					_publisher = publisher;
				}

				if (_publisher != null && _provider != null)
				{
					// false means the item is finished. The loop then moves to index+1. Example
					// with 3 items and current index 2: itemCount 3 >= 3, so repeat restarts at
					// item 0; without repeat current becomes null and item 2 gets only a stop.
					if (!_provider.play(_publisher))
					{
						item = null;
						parentItem = null;
						synchronized (lock)
						{
							if (currentItem != null)
							{
								itemCount = currentItem.getIndex() + 1;
								if (itemCount >= playlist.size())
								{
									if (playlist.size() <= 0 || !repeat)
									{
										parentItem = currentItem;
										currentItem = null;
									}
									else
									{
										item = playlist.get(0);
										parentItem = currentItem;
										currentItem = item;
									}
								}
								else
								{
									item = playlist.get(itemCount);
									parentItem = currentItem;
									currentItem = item;
								}
							}
						}
						if (parentItem != null)
							notifyItemStopped(parentItem);
						if (item != null)
							startItem(item);
					}
					else
					{
						// true means the item still has data; wait one interval and poll again.
						Thread.sleep(pollingInterval);
						continue;
					}
				}
				else
				{
					// No provider or publisher yet; keep polling.
					Thread.sleep(pollingInterval);
					continue;
				}
			}
		}
		catch (InterruptedException e)
		{
			closed = true;
		}

		// State is detached under the lock and closed outside it; clearing threadRunning here
		// releases closeAndWait.
		IPublishingProvider _provider = null;
		Publisher _publisher = null;

		synchronized (lock)
		{
			_provider = provider;
			_publisher = publisher;

			playlist.clear();
			provider = null;
			publisher = null;
			playlist = null;
			threadRunning = false;
		}
		if (_provider != null)
			_provider.close();
		if (_publisher != null)
		{
			_publisher.publish(null);
			_publisher.close();
		}
	}

	/**
	 * Copies the list under the lock; the items are shared objects whose indexes can change later.
	 */
	public List<PlaylistItem> getPlaylist()
	{
		List<PlaylistItem> _playlist = new ArrayList<PlaylistItem>();
		synchronized (lock)
		{
			_playlist.addAll(playlist);
		}
		return _playlist;
	}

	public PlaylistItem getCurrentItem()
	{
		synchronized (lock)
		{
			return currentItem;
		}
	}

	/**
	 * Appends an item, first emptying the list when clear is set. The old current item is reported
	 * stopped and pendingStart lets the new head replace its provider on the next pass even with
	 * repeat off. Returns false once closed; the thread is started outside the lock.
	 */
	public boolean play(String name, int start, int length, boolean clear)
	{
		PlaylistItem parentItem = null;
		boolean startThread = false;
		synchronized (lock)
		{
			if (closed)
			{
				return false;
			}
			if (clear)
			{
				playlist.clear();
				parentItem = currentItem;
				currentItem = null;
				pendingStart = true;
			}
			int index = playlist.size();
			playlist.add(new PlaylistItem(name, start, length, index));
			if (thread == null)
			{
				thread = new Thread(this);
				threadRunning = true;
				startThread = true;
			}
		}

		if (parentItem != null)
			notifyItemStopped(parentItem);

		if (startThread)
		{
			thread.start();
		}

		return true;
	}

	/**
	 * Index is clamped to 0..size: for a list of 2, index 5 appends at 2 and -3 inserts at 0.
	 * Because currentItem is the same object, an insert before it bumps its index, so advancing
	 * continues after it.
	 */
	public boolean addToPlaylist(int index, String name, int start, int length)
	{
		boolean startThread = false;
		synchronized (lock)
		{
			if (closed)
			{
				return false;
			}

			if (index < 0)
			{
				index = 0;
			}
			else if (index > playlist.size())
			{
				index = playlist.size();
			}

			playlist.add(index, new PlaylistItem(name, start, length, index));

			int size = playlist.size();
			for (int i = index; i < size; i++)
			{
				PlaylistItem item = playlist.get(i);
				item.setIndex(i);
			}

			if (thread == null)
			{
				thread = new Thread(this);
				threadRunning = true;
				startThread = true;
			}
		}
		if (startThread)
		{
			thread.start();
		}
		return true;
	}

	/**
	 * Inserts right after the first item whose name equals afterName and returns false when none
	 * matches.
	 */
	public boolean addToPlaylist(String afterName, String name, int start, int length)
	{
		boolean added = false;
		int i = 0;
		boolean startThread = false;
		synchronized (lock)
		{
			int size = playlist.size();
			for (i = 0; i < size; i++)
			{
				PlaylistItem item = playlist.get(i);
				if (item.getName().equals(afterName))
					break;
			}

			// i == size means the search found no match, and nothing is added.
			if (i < size)
			{
				int index = i + 1;
				playlist.add(index, new PlaylistItem(name, start, length, index));

				added = true;

				for (i = index; i < playlist.size(); i++)
				{
					PlaylistItem item = playlist.get(i);
					item.setIndex(i);
				}

				if (thread == null)
				{
					thread = new Thread(this);
					threadRunning = true;
					startThread = true;
				}
			}
		}
		if (startThread)
		{
			thread.start();
		}
		return added;
	}

	/**
	 * Refuses to remove the current item or a pending jump target and logs a warning instead; an
	 * index at or past the end is also logged and returns false.
	 */
	public boolean removeFromPlaylist(int index)
	{
		boolean removed = false;
		synchronized (lock)
		{
			int currIndex = currentItem == null ? -1 : currentItem.getIndex();
			int nextIndex = nextItem == null ? -1 : nextItem.getIndex();

			if (index < playlist.size())
			{
				int i = index;
				PlaylistItem item = playlist.get(i);
				if (i == currIndex || i == nextIndex)
				{
					WMSLoggerFactory.getLogger(Stream.class).warn(
							Base64.getChars("", -5
									- 49)
									+ i + Base64.getChars("",
											405 / 68) + item.getName());
				}
				else
				{
					playlist.remove(i);
					removed = true;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(Stream.class).warn(
						Base64.getChars("",
								-60 - 32)
								+ index + FileChunk.replace(1173 / 238, "") + playlist.size());
			}
			// Only the items after the removed slot need new indexes.
			if (removed)
			{
				int size = playlist.size();
				for (int i = index; i < size; i++)
				{
					PlaylistItem item = playlist.get(i);
					item.setIndex(i);
				}
			}
		}
		return removed;
	}

	/**
	 * Removes every item with that name except the current one and a pending jump target. Example:
	 * names a,b,a with current index 0 removes only index 2 and warns about index 0.
	 */
	public boolean removeFromPlaylist(String name)
	{
		boolean removed = false;
		synchronized (lock)
		{
			int currIndex = currentItem == null ? -1 : currentItem.getIndex();
			int nextIndex = nextItem == null ? -1 : nextItem.getIndex();
			List<PlaylistItem> itemsToRemove = new ArrayList<PlaylistItem>();
			for (PlaylistItem item : playlist)
			{
				if (item.getName().equals(name))
				{
					int i = item.getIndex();

					if (i == currIndex || i == nextIndex)
					{
						WMSLoggerFactory.getLogger(Stream.class).warn(
								FileChunk.replace(11 * 59, "")
										+ i + Base64.getChars("",
												103 + 68) + item.getName());
					}
					else
					{
						itemsToRemove.add(item);
						removed = true;
					}
				}
			}
			// Indexes are compared before removal, then the whole list is renumbered since
			// removals can be scattered.
			if (removed)
			{
				playlist.removeAll(itemsToRemove);
				int size = playlist.size();
				for (int i = 0; i < size; i++)
				{
					PlaylistItem item = playlist.get(i);
					item.setIndex(i);
				}
			}
			else
			{
				// Also logged when every match was protected.
				WMSLoggerFactory.getLogger(Stream.class).warn(
						Base64.getChars("",
								104 + 121)
								+ name);
			}
		}
		return removed;
	}

	/**
	 * Loads a playlist from an XML file. A root attribute can set repeat when it matches one of
	 * two values, ignoring case. Each matching element becomes an item, and the first one clears
	 * the list. Any exception, including a bad number, returns false, possibly after some items
	 * were already added.
	 */
	public boolean play(String fileName)
	{
		try
		{
			File f = new File(fileName);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// keep the parser from resolving external entities and DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(f);
			doc.getDocumentElement().normalize();

			String strRepeat = doc.getDocumentElement().getAttribute(FileChunk.replace(944 / 189, ""));
			if (strRepeat.length() > 0)
			{
				synchronized (lock)
				{
					if (strRepeat.equalsIgnoreCase(Base64.getChars("", -27 - -17)))
						repeat = true;
					else if (strRepeat.equalsIgnoreCase(FileChunk.replace(127 - 13, "")))
						repeat = false;
				}
			}

			NodeList nodes = doc.getElementsByTagName(FileChunk.replace(89 - 84, ""));
			if (nodes.getLength() == 0)
				return false;
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node node = nodes.item(i);
				// 1 is the DOM element node type.
				if (node.getNodeType() == 1)
				{
					Element element = (Element) node;
					String name = element.getAttribute(Base64.getChars("", 27 * 17));
					String strStart = element.getAttribute(Base64.getChars("", 5 * 23));
					String strLength = element.getAttribute(FileChunk.replace(536 / 158, ""));
					// A missing start means 0 (media from its beginning, no seek); a missing
					// length means -1 (no duration limit).
					int start = strStart.length() > 0 ? Integer.parseInt(strStart) : 0;
					int length = strLength.length() > 0 ? Integer.parseInt(strLength) : -1;
					if (!play(name, start, length, i == 0))
						return false;
				}
			}
		}
		catch (Exception e)
		{
			return false;
		}

		return true;
	}

	/**
	 * Only raises the flag; the loop exits after its current play call or sleep.
	 */
	public void close()
	{
		synchronized (lock)
		{
			closed = true;
		}
	}

	/**
	 * Waits up to 3 seconds, polling every millisecond, then returns whether or not the thread
	 * finished; it returns at once if no thread ever ran.
	 */
	public void closeAndWait()
	{
		boolean running = false;
		synchronized (lock)
		{
			closed = true;
			running = threadRunning;
		}

		long startTime = System.currentTimeMillis();
		while (running)
		{
			if (System.currentTimeMillis() - startTime > 3000L) // 3 second timeout
				break;
			synchronized (lock)
			{
				running = threadRunning;
			}
			try
			{
				Thread.currentThread();
				Thread.sleep(1L);
			}
			catch (Exception exception)
			{
			}
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public boolean getRepeat()
	{
		synchronized (lock)
		{
			return repeat;
		}
	}

	public void setRepeat(boolean repeat)
	{
		synchronized (lock)
		{
			this.repeat = repeat;
		}
	}

	/**
	 * Schedules a jump. Java's % keeps the sign: with 3 items, 4 becomes 1, while -1 stays -1,
	 * fails the range check and is ignored.
	 */
	public void play(int index)
	{
		synchronized (lock)
		{
			if (closed || playlist.isEmpty())
				return;
			index = index % playlist.size();
			if (!(index < 0 || index >= playlist.size()))
				nextItem = playlist.get(index);
		}
	}

	/**
	 * Jumps count items ahead of the current one, wrapping; with nothing current it picks item 0.
	 * Example: current 2 of 3, count 2 gives 4 % 3 = 1.
	 */
	public void next(int count)
	{
		synchronized (lock)
		{
			if (closed)
				return;
			int next = 0;
			if (currentItem != null)
				next = (currentItem.getIndex() + count) % playlist.size();
			if (!(next < 0 || next >= playlist.size()))
				nextItem = playlist.get(next);
		}
	}

	public void next()
	{
		synchronized (lock)
		{
			if (closed)
				return;
			int nextIndex = 0;
			if (currentItem != null)
				nextIndex = (currentItem.getIndex() + 1) % playlist.size();
			if (!(nextIndex < 0 || nextIndex >= playlist.size()))
				nextItem = playlist.get(nextIndex);
		}
	}

	/**
	 * Wraps from the first item to the last; with nothing current it picks the last.
	 */
	public void previous()
	{
		synchronized (lock)
		{
			if (closed)
				return;
			int prevIndex = 0;
			if (currentItem != null)
			{
				prevIndex = currentItem.getIndex() - 1;
				if (prevIndex < 0)
				{
					prevIndex = playlist.size() - 1;
				}
			}
			else
			{
				prevIndex = playlist.size() - 1;
			}
			if (!(prevIndex < 0 || prevIndex >= playlist.size()))
				nextItem = playlist.get(prevIndex);
		}
	}

	public void previous(int count)
	{
		synchronized (lock)
		{
			if (closed)
				return;
			int prevIndex = 0;
			if (currentItem != null)
			{
				prevIndex = currentItem.getIndex() - count;
				if (prevIndex < 0)
				{
					// Double modulo maps any negative into range: current 1, count 5, size 3 gives
					// -4, then (-1 + 3) % 3 = 2.
					prevIndex = (prevIndex % playlist.size() + playlist.size()) % playlist.size();
				}
			}
			else
			{
				prevIndex = playlist.size() - 1;
			}
			if (!(prevIndex < 0 || prevIndex >= playlist.size()))
				nextItem = playlist.get(prevIndex);
		}
	}

	/**
	 * Builds the provider for an item from its start value: -2 or lower publishes a live source,
	 * -1 plays media from the beginning, and 0 or more plays media with a seek when positive.
	 * Example in seconds: start 30, length 10 seeks 30000 and sets duration 10000. The new
	 * provider is swapped in under the lock, the old one is closed, and listeners are told, even
	 * when no publisher left the provider null.
	 */
	private final void startItem(PlaylistItem item)
	{
		IPublishingProvider _provider = null;
		Publisher _publisher = null;

		long startTime = System.currentTimeMillis();

		synchronized (lock)
		{
			_publisher = publisher;
		}

		if (_publisher != null && item != null)
		{
			// Used only in the switch log messages.
			String streamPath = _publisher.getAppInstance().getContextStr() + "" + name;
			String streamName = item.getName();
			int start = item.getStart();
			int length = item.getLength();
			int index = item.getIndex();

			// Continuing from the publisher's highest timecode lets the next item's timestamps
			// follow the previous item's.
			long timeCodeOffset = _publisher.getMaxTimecode();
			if (timeCodeOffset > 0L)
			{
				timeCodeOffset += timeOffsetBetweenItems;
			}

			if (start <= -2)
			{
				// start live
				if (switchLog)
				{
					WMSLoggerFactory.getLogger(Stream.class).info(
							Base64.getChars("", 77
									+ 27)
									+ streamPath
									+ FileChunk.replace(965 / 163, "") + index
									+ FileChunk.replace(-33 - 36, "")
									+ streamName + Base64.getChars("", 45 * 35)
									+ start
									+ FileChunk.replace(3 * 25, "")
									+ length);
				}
				// Only live items use the previous-buffer time and previous-keyframe settings.
				_provider = new PublishingProviderLive(_publisher, timeCodeOffset, item.getName());
				((PublishingProviderLive) _provider).setStartOnPreviousBufferTime(startOnPreviousBufferTime);
				((PublishingProviderLive) _provider).setStartOnPreviousKeyFrame(startOnPreviousKeyFrame);
				_provider.setSendOnMetadata(sendOnMetadata);
				_provider.setRealTimeStartTime(startTime);
				if (length > 0)
					_provider.setDuration((timesInMilliseconds ? 1 : 1000) * length);
			}
			else if (start == -1)
			{
				// start vod from beginning
				if (switchLog)
				{
					WMSLoggerFactory.getLogger(Stream.class).info(
							FileChunk.replace(127 + 73, "") + streamPath
									+ Base64.getChars("", 59 - -29)
									+ index
									+ FileChunk.replace(95 + 54, "")
									+ streamName
									+ Base64.getChars("", -15 - -54) + start
									+ FileChunk.replace(-66 - 52, "")
									+ length);
				}
				_provider = new PublishingProviderMediaReader(_publisher, timeCodeOffset, item.getName());
				_provider.setSendOnMetadata(sendOnMetadata);
				_provider.setRealTimeStartTime(startTime);
				if (length > 0)
					_provider.setDuration((timesInMilliseconds ? 1 : 1000) * length);
			}
			else
			{
				// start vod from offset
				if (switchLog)
				{
					WMSLoggerFactory.getLogger(Stream.class).info(
							FileChunk.replace(59 - 38, "") + streamPath
									+ Base64.getChars("", 43 + 93)
									+ index + FileChunk.replace(292 / 68, "")
									+ streamName + Base64.getChars("", 1128 / 212) + start
									+ Base64.getChars("", 992 / 254)
									+ length);
				}
				_provider = new PublishingProviderMediaReader(_publisher, timeCodeOffset, item.getName());
				_provider.setSendOnMetadata(sendOnMetadata);
				_provider.setRealTimeStartTime(startTime);
				if (start > 0)
					_provider.seek((timesInMilliseconds ? 1 : 1000) * start);
				if (length > 0)
					_provider.setDuration((timesInMilliseconds ? 1 : 1000) * length);
			}
		}

		IPublishingProvider _oldProvider = null;

		synchronized (lock)
		{
			_oldProvider = provider;
			provider = _provider;
		}

		if (_oldProvider != null)
			_oldProvider.close();

		notifyItemStarted(item);
	}

	/**
	 * Not synchronized; the loop rereads it before each sleep.
	 */
	public int getPollingInterval()
	{
		return pollingInterval;
	}

	public void setPollingInterval(int intervalMillis)
	{
		this.pollingInterval = intervalMillis;
	}

	public Publisher getPublisher()
	{
		synchronized (lock)
		{
			return publisher;
		}
	}

	/**
	 * Listeners are guarded by their own list rather than lock. Notifications iterate over a copy,
	 * so a listener may add or remove listeners during a callback.
	 */
	public void addListener(IStreamActionNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeListener(IStreamActionNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	private final void notifyItemStarted(PlaylistItem item)
	{
		List<IStreamActionNotify> _listeners = new ArrayList<IStreamActionNotify>();
		synchronized (listeners)
		{
			_listeners.addAll(listeners);
		}
		for (IStreamActionNotify listener : _listeners)
		{
			listener.onPlaylistItemStart(this, item);
		}
	}

	/**
	 * Runs on the playlist thread, or on the caller's thread when play clears the list.
	 */
	private final void notifyItemStopped(PlaylistItem item)
	{
		List<IStreamActionNotify> _listeners = new ArrayList<IStreamActionNotify>();
		synchronized (listeners)
		{
			_listeners.addAll(listeners);
		}
		for (IStreamActionNotify listener : _listeners)
		{
			listener.onPlaylistItemStop(this, item);
		}
	}

	public boolean isSwitchLog()
	{
		return switchLog;
	}

	public void setSwitchLog(boolean switchLog)
	{
		this.switchLog = switchLog;
	}

	/**
	 * This setting and the ones below are read only in startItem, so changes take effect from the
	 * next item started.
	 */
	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	public boolean isTimesInMilliseconds()
	{
		return timesInMilliseconds;
	}

	public void setTimesInMilliseconds(boolean timesInMilliseconds)
	{
		this.timesInMilliseconds = timesInMilliseconds;
	}

	public boolean isStartLiveOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartLiveOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartLiveOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartLiveOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	public int getTimeOffsetBetweenItems()
	{
		return timeOffsetBetweenItems;
	}

	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems)
	{
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}
}
