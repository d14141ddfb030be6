/*
 * Process-wide registry that reference-counts multicast authorizer threads by group name. Each
 * acquireAuthorizer call issues a new id and creates and starts a thread only for the first id of
 * a name. releaseAuthorizer removes one id and shuts the thread down once its name has no ids
 * left. Both maps and the counter change only under lock. Thread init and shutdown run after the
 * lock is dropped.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers {
	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;

	public static SmoothStreamingMulticastAuthorizers getInstance() {
		synchronized (staticLock) {
			if (instance == null) {
				instance = new SmoothStreamingMulticastAuthorizers();
			}
			return instance;
		}
	}

	/**
	 * Ids start at 1 and only grow, so -1 or 0 never names a live entry.
	 */
	private long nextId = 1L;
	private Map<Long, AuthorizerEntry> entriesById = new HashMap();
	private Map<String, AuthorizerEntry> entriesByName = new HashMap();
	private Object lock = new Object();

	/**
	 * Returns null for an id that was never issued or has already been released.
	 */
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long id) {
		com.lanteza.wms.httpstreamer.smoothstreaming.multicast.SmoothStreamingMulticastAuthorizer authorizer = null;
		Long lid = new Long(id);
		synchronized (this.lock) {
			AuthorizerEntry entry = this.entriesById.get(lid);
			if (entry != null) {
				authorizer = entry.authorizer;
			}
		}
		return authorizer;
	}

	public boolean releaseAuthorizer(long id) {
		boolean response = false;
		Long lid = new Long(id);
		boolean shutdown = false;
		AuthorizerEntry entry = null;
		synchronized (this.lock) {
			// A second release of the same id finds nothing and returns false.
			entry = this.entriesById.remove(lid);
			if (entry != null) {
				response = true;
				entry.ids.remove(lid);

				// Once the last id for a name is gone, the name is freed, so a later acquire
				// starts a new thread.
				if (entry.ids.size() <= 0) {
					this.entriesByName.remove(entry.name);
					shutdown = true;
				}
			}
		}
		// Shuts down outside the lock; the entry was already removed, so no caller can reach this
		// thread again.
		if (shutdown) {
			try {
				entry.authorizer.shutdown();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(FileChunk.replace(38 + 3, "") + e.toString());
			}
		}
		return response;
	}

	public long acquireAuthorizer(String name) {
		return acquireAuthorizer(name, 0);
	}

	/**
	 * Example: acquiring "a" twice yields ids 1 and 2 that share one thread. Releasing 1 keeps it
	 * running; releasing 2 stops it.
	 */
	public long acquireAuthorizer(String name, int flags) {
		long response = -1L;
		AuthorizerEntry entry = null;
		boolean created = false;
		synchronized (this.lock) {
			entry = this.entriesByName.get(name);
			if (entry == null) {
				entry = new AuthorizerEntry();
				entry.name = name;
				entry.authorizer = new SmoothStreamingMulticastAuthorizer(name);
				created = true;

				this.entriesByName.put(name, entry);
			}
			response = this.nextId;

			Long lid = new Long(this.nextId);
			entry.ids.add(lid);

			this.entriesById.put(lid, entry);

			this.nextId += 1L;
		}
		// Only the caller that created the entry starts the thread. If init fails, the entry and
		// its ids stay registered.
		if (created) {
			try {
				entry.authorizer.init();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.getChars("", 321 / 57) + e.toString());
			}
		}
		return response;
	}

	class AuthorizerEntry {
		Set<Long> ids = new HashSet();
		String name = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}
}
