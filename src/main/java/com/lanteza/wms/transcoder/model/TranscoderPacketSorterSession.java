/*
 * Reorders audio, video and data packets from several named streams into one packet-timecode order
 * before sending them, running as its own thread that calls flush every flushInterval milliseconds
 * until shutdown. Callers first record when each packet timecode was submitted through the
 * add...SubmitTimecode methods. The add...Packet methods later look that timecode up, stamp the
 * holder with its submit wall-clock time, and queue it by stream and type. flush starts releasing
 * only once some queue head has waited longer than bufferSize milliseconds, and each round takes
 * the lowest packet timecode across all queue heads. The shared lock guards the stream map, the
 * queues, addIndex and running.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderPacketSorterSession extends Thread {
	/**
	 * Default upper bound on the entries kept in each submit-timecode map; beyond it the oldest
	 * recorded timecodes are evicted.
	 */
	public static final int TIMECODEMAPCOUNT = 500;
	/**
	 * Default hold time in milliseconds: a queue head becomes eligible once its submit time is
	 * older than now minus this value.
	 */
	public static final int DEFAULTBUFFERSIZE = 750;
	/**
	 * Default sleep in milliseconds between flush passes in run.
	 */
	public static final int DEFAULTFLUSHINTERVAL = 75;

	/**
	 * Per-stream queues keyed by stream name, created lazily by the add methods and read or
	 * changed only under lock.
	 */
	protected Map<String, SorterStream> sorterStreams = new HashMap<String, SorterStream>();

	/**
	 * One submit-timecode map per packet type, each with its own mapLock, so recording and lookup
	 * never take the session lock.
	 */
	protected SorterTimecodeMap videoTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap audioTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap dataTimecodeMap = new SorterTimecodeMap();

	protected Object lock = new Object();
	protected int timcodeMapCount = TIMECODEMAPCOUNT;
	protected int bufferSize = DEFAULTBUFFERSIZE;
	protected int flushInterval = DEFAULTFLUSHINTERVAL;
	protected boolean running = true;
	protected String sorterName = null;
	/**
	 * Stamped on each queued holder and incremented once per flush, so it tells which flush pass
	 * was current when the packet arrived.
	 */
	protected long addIndex = 0;
	protected TranscoderSession transcoderSession = null;

	/**
	 * Maps packet timecodes to the wall-clock millisecond they were submitted, keeping insertion
	 * order in a parallel list so the oldest entry can be evicted.
	 */
	class SorterTimecodeMap {
		List<Long> timecodes = new ArrayList<Long>();
		SortedMap<Long, Long> timecodeMap = new TreeMap<Long, Long>();
		Object mapLock = new Object();
		boolean debug = false;

		final void recordSubmitTimecode(long packetTimecode) {
			long nowTime = System.currentTimeMillis();
			Long testNow = new Long(nowTime);
			Long testSent = new Long(packetTimecode);
			
			if (debug)
				System.out.println(FileChunk.replace(679 / 164, "") + testSent.longValue() + FileChunk.replace(107 + 35, "") + testNow.longValue());

			// The list and map change together because the sorted map cannot give FIFO eviction
			// order. A repeated timecode overwrites its map entry but adds another list entry.
			synchronized (mapLock) {
				timecodes.add(testSent);
				timecodeMap.put(testSent, testNow);

				// Eviction is driven by map size; with the default of 500, the 501st distinct
				// timecode drops the earliest one recorded.
				while (timecodeMap.size() > timcodeMapCount) {
					Long removeTestSent = timecodes.remove(0);
					timecodeMap.remove(removeTestSent);
				}
			}
		}

		/**
		 * Returns the submit time recorded for the exact timecode, otherwise the one for the
		 * nearest recorded timecode, and -1 only when the map is empty.
		 */
		final long findSubmitTimecode(long originalPacketTimecode) {
			long result = -1;

			Long testSentTime = null;
			Long currentTestSent = new Long(originalPacketTimecode);

			synchronized (mapLock) {
				testSentTime = timecodeMap.get(currentTestSent);

				// With no exact match, the closest key is chosen: headMap holds keys strictly
				// below the lookup and tailMap holds keys at or above it. For example, keys 100
				// and 140 with lookup 125 give distances 25 and 15, so 140 is picked.
				if (testSentTime == null && timecodeMap.size() > 0) {
					SortedMap<Long, Long> greaterThanKeys = timecodeMap.tailMap(currentTestSent);
					SortedMap<Long, Long> lessThanKeys = timecodeMap.headMap(currentTestSent);

					if (lessThanKeys.size() <= 0)
						testSentTime = greaterThanKeys.firstKey();
					else if (greaterThanKeys.size() <= 0)
						testSentTime = lessThanKeys.lastKey();
					else {
						Long key1 = greaterThanKeys.firstKey();
						Long key2 = lessThanKeys.lastKey();

						// The comparison is strict, so on equal distance the lower key wins.
						if (Math.abs(originalPacketTimecode - key1.longValue()) < Math.abs(originalPacketTimecode - key2.longValue()))
							testSentTime = key1;
						else
							testSentTime = key2;
					}
					// The chosen key is converted here into its recorded submit time.
					testSentTime = timecodeMap.get(testSentTime);
				}
			}

			if (testSentTime != null)
				result = testSentTime.longValue();

			return result;
		}
	}

	/**
	 * FIFO queues for one stream, one per packet type, each null until the first packet of that
	 * type arrives.
	 */
	class SorterStream {
		LinkedList<TranscoderPacketSorterHolder> audioPackets = null;
		LinkedList<TranscoderPacketSorterHolder> videoPackets = null;
		LinkedList<TranscoderPacketSorterHolder> dataPackets = null;

		String streamName = null;

		SorterStream(String streamName) {
			this.streamName = streamName;
		}

		/**
		 * Copies the queue lists but shares the holder objects inside them.
		 */
		@Override
		public SorterStream clone() {
			SorterStream result = new SorterStream(streamName);
			if (audioPackets != null) {
				result.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
				result.audioPackets.addAll(audioPackets);
			}
			if (videoPackets != null) {
				result.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
				result.videoPackets.addAll(videoPackets);
			}
			if (dataPackets != null) {
				result.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
				result.dataPackets.addAll(dataPackets);
			}

			return result;
		}
	}

	/**
	 * Pairs a released packet with the queue it came from, for the send pass at the end of flush.
	 */
	class SorterItemHolder {
		SorterListHolder listHolder = null;
		TranscoderPacketSorterHolder packetHolder = null;
		
		public SorterItemHolder(SorterListHolder listHolder, TranscoderPacketSorterHolder packetHolder) {
			this.listHolder = listHolder;
			this.packetHolder = packetHolder;
		}
	}
	
	/**
	 * Binds one queue to its stream and to the type code flush assigns: 18 for data, 8 for audio
	 * and 9 for video.
	 */
	class SorterListHolder {
		LinkedList<TranscoderPacketSorterHolder> packets = null;
		SorterStream stream = null;
		int type = 0;
		
		public SorterListHolder(SorterStream stream, int type, LinkedList<TranscoderPacketSorterHolder> packets) {
			this.stream = stream;
			this.type = type;
			this.packets = packets;
		}
	}
	
	
	public TranscoderPacketSorterSession(TranscoderSession transcoderSession) {
		this.transcoderSession = transcoderSession;
		videoTimecodeMap.debug = false;
	}

	public void shutdown() {
		synchronized (lock) {
			running = false;
		}
	}

	public void addVideoSubmitTimecode(long packetTimecode) {
		videoTimecodeMap.recordSubmitTimecode(packetTimecode);
	}

	public void addAudioSubmitTimecode(long packetTimecode) {
		audioTimecodeMap.recordSubmitTimecode(packetTimecode);
	}

	public void addDataSubmitTimecode(long packetTimecode) {
		dataTimecodeMap.recordSubmitTimecode(packetTimecode);
	}

	/**
	 * The lookup runs before taking lock because the timecode map has its own lock. If nothing was
	 * recorded, the holder keeps the submitTimecode it already had.
	 */
	public void addVideoPacket(String streamName, TranscoderPacketSorterHolder transcoderPacketSorterHolder) {
		long submitTimecode = videoTimecodeMap.findSubmitTimecode(transcoderPacketSorterHolder.packetTimecode);
		if (submitTimecode >= 0)
			transcoderPacketSorterHolder.submitTimecode = submitTimecode;

		synchronized (lock) {
			SorterStream sorterStream = sorterStreams.get(streamName);

			if (sorterStream == null) {
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName, sorterStream);
			}

			if (sorterStream.videoPackets == null)
				sorterStream.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();

			// The clamp keeps each queue's submit times nondecreasing, so flush only has to test
			// the head. For example, if the last queued packet has 1000 and this one maps to 990,
			// it is queued with 1000.
			if (sorterStream.videoPackets.size() > 0) {
				LinkedList<TranscoderPacketSorterHolder> videoPackets = sorterStream.videoPackets;
				TranscoderPacketSorterHolder lastSorterData = videoPackets.get(videoPackets.size() - 1);

				// keep submit timecodes from going backwards relative to the last queued packet
				if (transcoderPacketSorterHolder.submitTimecode < lastSorterData.submitTimecode)
					transcoderPacketSorterHolder.submitTimecode = lastSorterData.submitTimecode;
			}

			// addIndex is read under lock, so it matches the flush pass that increments it under
			// the same lock.
			transcoderPacketSorterHolder.addIndex = addIndex;
			sorterStream.videoPackets.add(transcoderPacketSorterHolder);
		}
	}

	/**
	 * Same steps as addVideoPacket, using the audio timecode map and the audio queue.
	 */
	public void addAudioPacket(String streamName, TranscoderPacketSorterHolder transcoderPacketSorterHolder) {
		long submitTimecode = audioTimecodeMap.findSubmitTimecode(transcoderPacketSorterHolder.packetTimecode);
		if (submitTimecode >= 0)
			transcoderPacketSorterHolder.submitTimecode = submitTimecode;

		synchronized (lock) {
			SorterStream sorterStream = sorterStreams.get(streamName);

			if (sorterStream == null) {
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName, sorterStream);
			}

			if (sorterStream.audioPackets == null)
				sorterStream.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();

			if (sorterStream.audioPackets.size() > 0) {
				LinkedList<TranscoderPacketSorterHolder> audioPackets = sorterStream.audioPackets;
				TranscoderPacketSorterHolder lastSorterData = audioPackets.get(audioPackets.size() - 1);

				// keep submit timecodes from going backwards relative to the last queued packet
				if (transcoderPacketSorterHolder.submitTimecode < lastSorterData.submitTimecode)
					transcoderPacketSorterHolder.submitTimecode = lastSorterData.submitTimecode;
			}

			transcoderPacketSorterHolder.addIndex = addIndex;
			sorterStream.audioPackets.add(transcoderPacketSorterHolder);
		}
	}

	/**
	 * Same steps as addVideoPacket, using the data timecode map and the data queue.
	 */
	public void addDataPacket(String streamName, TranscoderPacketSorterHolder transcoderPacketSorterHolder) {
		long submitTimecode = dataTimecodeMap.findSubmitTimecode(transcoderPacketSorterHolder.packetTimecode);
		if (submitTimecode >= 0)
			transcoderPacketSorterHolder.submitTimecode = submitTimecode;

		synchronized (lock) {
			SorterStream sorterStream = sorterStreams.get(streamName);

			if (sorterStream == null) {
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName, sorterStream);
			}

			if (sorterStream.dataPackets == null)
				sorterStream.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();

			if (sorterStream.dataPackets.size() > 0) {
				LinkedList<TranscoderPacketSorterHolder> dataPackets = sorterStream.dataPackets;
				TranscoderPacketSorterHolder lastSorterData = dataPackets.get(dataPackets.size() - 1);

				// keep submit timecodes from going backwards relative to the last queued packet
				if (transcoderPacketSorterHolder.submitTimecode < lastSorterData.submitTimecode)
					transcoderPacketSorterHolder.submitTimecode = lastSorterData.submitTimecode;
			}

			transcoderPacketSorterHolder.addIndex = addIndex;
			sorterStream.dataPackets.add(transcoderPacketSorterHolder);
		}
	}

	public int getTimcodeMapCount() {
		return timcodeMapCount;
	}

	public void setTimcodeMapCount(int timcodeMapCount) {
		this.timcodeMapCount = timcodeMapCount;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public int getFlushInterval() {
		return flushInterval;
	}

	public void setFlushInterval(int flushInterval) {
		this.flushInterval = flushInterval;
	}

	public String getSorterName() {
		return sorterName;
	}

	public void setSorterName(String sorterName) {
		this.sorterName = sorterName;
	}

	/**
	 * Releases packets in packet-timecode order while any queue head is eligible, then sends them
	 * and runs the sort-adder workers.
	 */
	public void flush() {
		// A head is eligible when it was submitted before this cutoff; at now 10000 with a
		// bufferSize of 750, heads submitted before 9250 qualify.
		long flushTime = System.currentTimeMillis() - bufferSize;
		long lowestPacketTimecode = -1;
		
		LinkedList<SorterListHolder> listHolders = new LinkedList<SorterListHolder>();

		// Queue references are captured once: queues created later wait for the next flush, but
		// packets appended to captured queues during this pass can still be released.
		synchronized (lock) {
			for (SorterStream sorterStream : sorterStreams.values()) {
				if (sorterStream.dataPackets != null)
					listHolders.add(new SorterListHolder(sorterStream, 18, sorterStream.dataPackets));
				if (sorterStream.audioPackets != null)
					listHolders.add(new SorterListHolder(sorterStream, 8, sorterStream.audioPackets));
				if (sorterStream.videoPackets != null)
					listHolders.add(new SorterListHolder(sorterStream, 9, sorterStream.videoPackets));
			}
			long runIndex = addIndex++;
		}
		
		// No stream has queued anything yet.
		if (listHolders.size() <= 0)
			return;

		boolean needsProcessing = true;
		LinkedList<SorterListHolder> lowestItemListHolders = new LinkedList<SorterListHolder>();
		LinkedList<SorterItemHolder> sortedItemHolders = new LinkedList<SorterItemHolder>();

		// Each round continues only while some head is eligible, then releases every head sharing
		// the lowest packet timecode. That lowest head need not be eligible itself, which keeps
		// the output in timecode order.
		while (needsProcessing) {
			needsProcessing = false;
			lowestPacketTimecode = -1;

			synchronized (lock) {
				Iterator<SorterListHolder> listHoldersIterator = listHolders.iterator();
				while (listHoldersIterator.hasNext()) {
					SorterListHolder listHolder = listHoldersIterator.next();

					// Only the head is checked because the add methods keep submit times
					// nondecreasing within a queue.
					if (listHolder.packets.size() > 0) {
						if (listHolder.packets.peek().submitTimecode < flushTime) {
							needsProcessing = true;
							break;
						}
					}
				}
			}

			if (!needsProcessing)
				break;
			
			lowestItemListHolders.clear();

			// collect the lists whose next packet has the lowest packet timecode
			synchronized (lock) {
				Iterator<SorterListHolder> listHoldersIterator = listHolders.iterator();
				while (listHoldersIterator.hasNext()) {
					SorterListHolder listHolder = listHoldersIterator.next();

					if (listHolder.packets.size() > 0) {
						TranscoderPacketSorterHolder nextPacketHolder = listHolder.packets.peek();

						// A lower timecode resets the candidates and an equal one joins them.
						// Audio and video heads both at 4000 are released together, in the capture
						// order of data, audio, then video within a stream.
						if (lowestPacketTimecode < 0 || nextPacketHolder.packetTimecode < lowestPacketTimecode) {
							lowestPacketTimecode = nextPacketHolder.packetTimecode;
							lowestItemListHolders.clear();
						}

						if (nextPacketHolder.packetTimecode == lowestPacketTimecode)
							lowestItemListHolders.add(listHolder);
					}
				}
			}

			if (lowestItemListHolders.size() <= 0)
				break;
			
			synchronized (lock) {
				Iterator<SorterListHolder> listHoldersIterator = lowestItemListHolders.iterator();
				while (listHoldersIterator.hasNext()) {
					SorterListHolder sorterListHolder = listHoldersIterator.next();
					TranscoderPacketSorterHolder sorterDataItem = sorterListHolder.packets.remove();
					sortedItemHolders.add(new SorterItemHolder(sorterListHolder, sorterDataItem));
				}

				lowestItemListHolders.clear();
			}
		}

		// Sending happens outside lock, so the add methods are not blocked while packets are
		// delivered.
		if (sortedItemHolders.size() > 0) {
			Iterator<SorterItemHolder> iterator = sortedItemHolders.iterator();
			while (iterator.hasNext()) {
				SorterItemHolder sorterItemHolder = iterator.next();
				sorterItemHolder.packetHolder.send();
			}

			// Workers are only run when at least one packet was sent.
			List<TranscoderWorkerSortAdder> workers = transcoderSession.getSortAdderWorkers();
			Iterator<?> workersIterator = workers.iterator();
			while (workersIterator.hasNext()) {
				TranscoderWorkerSortAdder sortAdderWorker = (TranscoderWorkerSortAdder) workersIterator.next();
				sortAdderWorker.runIfNeeded();
			}
		}
	}

	@Override
	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		while (true) {
			// An exception from flush is logged with the sorter name and the loop keeps running.
			try {
				flush();
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).info(FileChunk.replace(47 - 12, "") + sorterName + FileChunk.replace(110 - 11, "") + ex.toString());				
			}

			// running is checked both before and after the sleep, so a shutdown during the sleep
			// ends the loop without one more flush.
			synchronized (lock) {
				if (!running)
					break;
			}

			try {
				// An interrupted sleep is ignored, and the loop goes on to the running check.
				Thread.currentThread().sleep(flushInterval);
			} catch (Exception e) {
			}
			
			synchronized (lock) {
				if (!running)
					break;
			}
		}
	}

}
