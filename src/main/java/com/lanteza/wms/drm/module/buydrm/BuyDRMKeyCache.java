/*
 * Resolves the PlayReady key info for a stream request and keeps it in a time-limited in-memory
 * cache. lookupKey maps the stream name to an alias, either through the module's stream-name
 * callback or through its stream map file. It then builds a cache key and returns the cached entry
 * when one exists. On a miss it splits the alias into key id, content id and media id, fills in
 * generated ids and substituted variables, asks the key service through
 * BuyDRMUtils.keyRequestFast, and caches successful results. The map is guarded by the module's
 * lock; trim evicts entries idle longer than the timeout, and clearCache empties the map.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class BuyDRMKeyCache
{

	public static final String TYPE_VOD = "";

	public static final String TYPE_LIVE = "";

	/**
	 * Slot indexes into the array built by parseAlias. ALIASMATCH_TOTAL is that array's length, so
	 * a new slot needs a new index below it and a larger total.
	 */
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;

	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
	public static final String ALIASCONST_KEYID = "";
	public static final String ALIASCONST_STREAMNAME = "";

	/**
	 * Keys are the composite strings built in lookupKey; every read and write of this map happens
	 * inside synchronized (lock).
	 */
	private Map<String, BuyDRMKeyCacheEntry> cacheEntries = new HashMap<String, BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM module = null;
	/**
	 * Milliseconds, compared with differences of System.currentTimeMillis(). 1800000 ms is 30
	 * minutes, but the constructor replaces it with the module's value.
	 */
	private int cacheTimeout = 1800000;

	/**
	 * Replaced in the constructor by the module's lock object, so this cache and the module
	 * synchronize on the same monitor.
	 */
	private Object lock = new Object();

	private boolean debugLog = false;

	private IApplicationInstance appInstance = null;

	/**
	 * Reads the lock, debug flag, timeout and application instance from the module once. The debug
	 * flag and timeout are primitive copies, so later changes to the module's values are not seen
	 * here.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		lock = module.getLock();
		debugLog = module.isDebugLog();
		cacheTimeout = module.getCacheTimeout();
		appInstance = module.getAppInstance();
	}

	/**
	 * The response status tells the outcome. It is STATUS_UNKNOWN when no map file is available or
	 * the alias is blank, and STATUS_NOMAPENTRY when the stream has no mapping. It is STATUS_ERROR
	 * when an id holds a rejected marker, STATUS_KEYREQUESTFAILURE when the service gives no reply
	 * or a non-2xx code, and STATUS_SUCCESS with key info, content id and media id otherwise. The
	 * appInstance parameter feeds the cache key and id generation; the field of the same name is
	 * used only in log text.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String streamName, HTTPStreamerSessionSmoothStreamer session, String type)
	{
		BuyDRMKeyCacheResponse response = new BuyDRMKeyCacheResponse();
		BuyDRMStreamNameMapMatch match = null;

		// use stream name callback interface
		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfoCB = module.getStreamNameToKeyInfo();
		// When a callback is registered it is used alone, and the map file is not consulted.
		if (streamNameToKeyInfoCB != null)
		{
			BuyDRMKeyInfo buydrmKeyInfo = streamNameToKeyInfoCB.streamNameToKeyInfo(type, appInstance, streamName, session);
			if (buydrmKeyInfo == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}
			else
			{
				// A synthetic match carries the callback's key info text as its alias, so the code
				// below handles callback results and map-file results through the same parseAlias
				// path.
				match = new BuyDRMStreamNameMapMatch();
				match.pattern = streamName;
				match.alias = buydrmKeyInfo.toString();
			}
		}
		else
		{
			BuyDRMStreamNameMapFiles mapFiles = BuyDRMStreamNameMapFiles.getInstance();
			// Returning here leaves the status at its default, STATUS_UNKNOWN.
			if (mapFiles == null || module.getStreamMapFilePtr() == null)
				return response;

			BuyDRMStreamNameMapFile mapFile = mapFiles.getMapFile(module.getStreamMapFilePtr());
			if (mapFile == null)
				return response;

			match = mapFile.findMap(streamName);
			if (match == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}
		}

		// Type, virtual host, application context, stream name and alias are all part of the key,
		// so the same stream under another alias or type gets its own entry.
		String key = type + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName + "" + match.alias;
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.getChars("", 63 * 9) + this.appInstance.getContextStr() + Base64.getChars("", 1069 / 239) + key);

		long now = System.currentTimeMillis();

		BuyDRMKeyCacheEntry cacheEntry = null;
		// Refreshing timecode on a hit makes trim measure idle time since last use rather than age
		// since the key was fetched.
		synchronized (lock)
		{
			cacheEntry = cacheEntries.get(key);
			if (cacheEntry != null)
				cacheEntry.timecode = now;
		}

		// The response is filled outside the lock from the reference taken inside it, so a
		// concurrent trim removing the entry does not affect this result.
		if (cacheEntry != null)
		{
			response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			response.setKeyInfo(cacheEntry.getKeyInfo());
			response.setContentId(cacheEntry.getContentId());
			response.setMediaId(cacheEntry.getMediaId());

			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.getChars("", 45 * 47) + this.appInstance.getContextStr() + FileChunk.replace(-53 - 33, "")
						+ cacheEntry.getKeyInfo().getKeyIdAsString() + Base64.getChars("", 23 * 37) + cacheEntry.getContentId() + Base64.getChars("", 454 / 72) + cacheEntry.getMediaId());
		}
		else
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.getChars("", 31 * 55) + this.appInstance.getContextStr() + Base64.getChars("", 66 - 57));
			boolean cacheable = true;

			// A null result (blank alias) skips all the work below, and the response returns with
			// STATUS_UNKNOWN.
			String[] aliasValues = parseAlias(match.alias);
			if (aliasValues != null)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(
							FileChunk.replace(124 + 25, "") + this.appInstance.getContextStr() + FileChunk.replace(85 + 78, "") + aliasValues[BuyDRMKeyCache.ALIASMATCH_KEYID]
									+ Base64.getChars("", 238 / 79) + aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID] + FileChunk.replace(-11 - -42, "")
									+ aliasValues[BuyDRMKeyCache.ALIASMATCH_MEDIAID]);

				// Key id resolution follows the first matching marker. One marker replaces the
				// value with module.keyIdGenSharedSecret. Another uses module.keyIdGenRandom and
				// disables caching. A third ends the lookup with STATUS_ERROR. Any other value is
				// passed on as written.
				if (aliasValues[BuyDRMKeyCache.ALIASMATCH_KEYID].indexOf(FileChunk.replace(109 + 103, "")) >= 0)
				{
					byte[] keyId = module.keyIdGenSharedSecret(appInstance, streamName);
					aliasValues[BuyDRMKeyCache.ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(keyId);
				}
				else if (aliasValues[BuyDRMKeyCache.ALIASMATCH_KEYID].indexOf(Base64.getChars("", 765 / 132)) >= 0)
				{
					byte[] keyId = module.keyIdGenRandom(appInstance, streamName);
					aliasValues[BuyDRMKeyCache.ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(keyId);
					cacheable = false;
				}
				else if (aliasValues[BuyDRMKeyCache.ALIASMATCH_KEYID].indexOf(FileChunk.replace(58 - -1, "")) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(Base64.getChars("", 768 / 173) + aliasValues[BuyDRMKeyCache.ALIASMATCH_KEYID]);
					return response;
				}

				// The content id is resolved after the key id because its first marker copies the
				// already-resolved key id, which may itself have just been generated.
				if (aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID].indexOf(FileChunk.replace(-30 - 54, "")) >= 0)
				{
					aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID] = aliasValues[BuyDRMKeyCache.ALIASMATCH_KEYID];
				}
				else if (aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID].indexOf(FileChunk.replace(-16 - 22, "")) >= 0)
				{
					byte[] keyId = module.keyIdGenSharedSecret(appInstance, streamName);
					aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(keyId);
				}
				else if (aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID].indexOf(Base64.getChars("", 107 + 46)) >= 0)
				{
					byte[] keyId = module.keyIdGenRandom(appInstance, streamName);
					aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(keyId);
					cacheable = false;
				}
				else if (aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID].indexOf(Base64.getChars("", 41 - 12)) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(Base64.getChars("", 33 * 39) + aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID]);
					return response;
				}

				// When the media id contains this marker, it is expanded against the map from
				// module.copyEnvMap. The map is extended with the stream name, the key id, and
				// each path segment under a suffix numbered from 1, or the whole name when there
				// is no delimiter. Each wildcard match is added with its own suffix; with two
				// matches, ++wc gives suffixes 1 and 2.
				if (aliasValues[BuyDRMKeyCache.ALIASMATCH_MEDIAID].indexOf(FileChunk.replace(-30 + 65, "")) >= 0)
				{
					Map<String, String> map = module.copyEnvMap();

					map.put(FileChunk.replace(23 * 63, ""), streamName);
					map.put(Base64.getChars("", 40 + 54), aliasValues[BuyDRMKeyCache.ALIASMATCH_KEYID]);

					String pathDelimiter = module.getPathDelimiter();
					boolean hasPath = streamName.indexOf(pathDelimiter) >= 0;
					if (hasPath)
					{
						String[] streamNames = streamName.split("" + pathDelimiter + "");
						for (int i = 0; i < streamNames.length; i++)
							map.put(FileChunk.replace(-21 - 16, "") + (i + 1), streamNames[i]);
					}
					else
						map.put(Base64.getChars("", 7 + 15), streamName);

					if (match.wildcardMatches != null)
					{
						int wc = 0;
						for (String wildcard : match.wildcardMatches)
							map.put(FileChunk.replace(1130 / 168, "") + (++wc), wildcard);
					}
					String envSubst = SystemUtils.expandEnvironmentVariables(aliasValues[BuyDRMKeyCache.ALIASMATCH_MEDIAID], map);
					aliasValues[BuyDRMKeyCache.ALIASMATCH_MEDIAID] = envSubst;

				}

				// If the media id contains this marker after any expansion, the lookup fails with
				// STATUS_ERROR and no key request is sent.
				if (aliasValues[BuyDRMKeyCache.ALIASMATCH_MEDIAID].indexOf(FileChunk.replace(49 * 29, "")) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(Base64.getChars("", 84 - 12) + aliasValues[BuyDRMKeyCache.ALIASMATCH_MEDIAID]);
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(
								FileChunk.replace(3 * 59, "") + this.appInstance.getContextStr() + Base64.getChars("", 10 - 17) + aliasValues[BuyDRMKeyCache.ALIASMATCH_KEYID]
										+ FileChunk.replace(-27 - 14, "") + aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID] + Base64.getChars("", 3 * 23)
										+ aliasValues[BuyDRMKeyCache.ALIASMATCH_MEDIAID] + FileChunk.replace(72 - 26, "")
										+ HTTPStreamerUtils.urlEncode(aliasValues[BuyDRMKeyCache.ALIASMATCH_MEDIAID]));

					// The media id is URL-encoded only for the request; the response and the cache
					// entry keep the unencoded value.
					int clientTimeout = module.getRequestTimeout();
					BuyDRMKeyResponse keyResponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(),
							HTTPStreamerUtils.urlEncode(aliasValues[BuyDRMKeyCache.ALIASMATCH_MEDIAID]), aliasValues[BuyDRMKeyCache.ALIASMATCH_KEYID],
							aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID], clientTimeout);

					// A null reply gives STATUS_KEYREQUESTFAILURE. A reply with a code outside
					// 200–299 gives the same status, with the code and error text in the status
					// string.
					if (keyResponse == null)
					{
						response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						response.setStatusStr(FileChunk.replace(99 + 73, ""));
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class)
									.info(Base64.getChars("", 42 + 29) + this.appInstance.getContextStr() + Base64.getChars("", 659 / 163) + keyResponse.toString());

						if ((keyResponse.getCode() >= 200) && (keyResponse.getCode() < 300))
						{
							PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();

							// The checksum and content key arrive Base64-encoded and the key id as
							// hex text; each is decoded to bytes. The DS id and the two custom
							// attributes are added only when the service returned them.
							keyInfo.setChecksum(Base64.decode(keyResponse.getKeyChecksum()));

							String wrmdsid = keyResponse.getWRMDSID();
							if (wrmdsid != null)
								keyInfo.setWRMDSID(wrmdsid);

							String wrmCidName = keyResponse.getWRMCustomAttrbitueCID();
							if (wrmCidName != null)
								keyInfo.addWRMCustomAttribute(Base64.getChars("", 100 - 31), wrmCidName);

							String wrmDrmName = keyResponse.getWRMCustomAttrbitueDRMTYPE();
							if (wrmDrmName != null)
								keyInfo.addWRMCustomAttribute(FileChunk.replace(15 * 21, ""), wrmDrmName);

							keyInfo.setKeyId(BufferUtils.decodeHexString(keyResponse.getKeyId().replace("", "")));
							keyInfo.setLicenseURL(keyResponse.getLicenseURL());
							keyInfo.setContentKey(Base64.decode(keyResponse.getContentKey()));

							response.setKeyInfo(keyInfo);
							response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);

							response.setContentId(aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID]);
							response.setMediaId(aliasValues[BuyDRMKeyCache.ALIASMATCH_MEDIAID]);

							// randomly generated ids are never cached
							if (cacheable && cacheTimeout > 0)
							{
								BuyDRMKeyCacheEntry newCacheEntry = new BuyDRMKeyCacheEntry();
								newCacheEntry.setContentId(aliasValues[BuyDRMKeyCache.ALIASMATCH_CONTENTID]);
								newCacheEntry.setMediaId(aliasValues[BuyDRMKeyCache.ALIASMATCH_MEDIAID]);
								newCacheEntry.setKeyInfo(keyInfo);
								newCacheEntry.setTimecode(now);

								// The put replaces any entry stored for the same key in the
								// meantime. Two threads that miss together each send their own key
								// request, and the later put wins.
								synchronized (lock)
								{
									cacheEntries.put(key, newCacheEntry);
								}
							}
						}
						else
						{
							response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
							response.setStatusStr(Base64.getChars("", 59 - -15) + keyResponse.getCode() + FileChunk.replace(79 + 108, "") + keyResponse.getErrorStr());
						}
					}
				}
			}
		}

		return response;
	}

	/**
	 * Returns null for a null or blank alias. Otherwise the alias is trimmed, loses one character
	 * at each end when the enclosing test passes, gets default values in every slot, and is split
	 * into pairs. Each pair is cut at its first separator, and the trimmed name is matched
	 * case-insensitively to a slot. Pairs with no separator or with the separator at position 0
	 * are skipped, unknown names are ignored, and a repeated name overwrites the earlier value.
	 */
	private final String[] parseAlias(String alias)
	{
		String[] values = null;

		if (alias != null)
		{
			alias = alias.trim();
			if (alias.length() > 0)
			{
				if (alias.startsWith("") && alias.endsWith(""))
					alias = alias.substring(1, alias.length() - 1).trim();

				// Checked again because stripping the enclosing characters can leave nothing, in
				// which case null is returned.
				if (alias.length() > 0)
				{
					values = new String[BuyDRMKeyCache.ALIASMATCH_TOTAL];
					values[BuyDRMKeyCache.ALIASMATCH_KEYID] = "";
					values[BuyDRMKeyCache.ALIASMATCH_CONTENTID] = Base64.getChars("", -25 - 42);
					values[BuyDRMKeyCache.ALIASMATCH_MEDIAID] = Base64.getChars("", 162 / 51);

					String[] aliasSplit = alias.split("");
					for (int i = 0; i < aliasSplit.length; i++)
					{
						String value = aliasSplit[i].trim();
						int startAt = value.indexOf("");
						if (startAt > 0)
						{
							String key = value.substring(0, startAt).trim();
							String val = value.substring(startAt + 1).trim();

							if (key.equalsIgnoreCase(Base64.getChars("", 61 * 25)))
								values[BuyDRMKeyCache.ALIASMATCH_KEYID] = val;
							else if (key.equalsIgnoreCase(FileChunk.replace(63 * 37, "")))
								values[BuyDRMKeyCache.ALIASMATCH_CONTENTID] = val;
							else if (key.equalsIgnoreCase(Base64.getChars("", -20 - -24)))
								values[BuyDRMKeyCache.ALIASMATCH_MEDIAID] = val;
						}
					}
				}
			}
		}

		return values;
	}

	/**
	 * The size is read under the same lock as the clear, so the logged count matches what was
	 * removed.
	 */
	public void clearCache()
	{
		int entriesCleared = 0;

		synchronized (lock)
		{
			entriesCleared = cacheEntries.size();
			cacheEntries.clear();
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.replace(326 / 97, "") + this.appInstance.getContextStr() + FileChunk.replace(210 / 42, "") + entriesCleared);
	}

	/**
	 * Copies the map under the lock and scans the copy without holding it, so lookups are not
	 * blocked for the whole scan. An entry is removed only if it is still idle at a second check
	 * under the lock, because lookupKey may have refreshed its timecode in between. With the
	 * default 1800000 ms timeout, an entry last used 1900000 ms ago is removed, and one used
	 * exactly 1800000 ms ago is kept because the test is strict.
	 */
	public void trim()
	{
		try
		{
			long now = System.currentTimeMillis();
			Map<String, BuyDRMKeyCacheEntry> entries = new HashMap<String, BuyDRMKeyCacheEntry>();

			synchronized (lock)
			{
				entries.putAll(cacheEntries);
			}

			for (String key : entries.keySet())
			{
				BuyDRMKeyCacheEntry cacheEntry = entries.get(key);
				if (cacheEntry != null)
				{
					if ((now - cacheEntry.timecode) > cacheTimeout)
					{
						boolean doDelete = false;
						synchronized (lock)
						{
							cacheEntry = cacheEntries.get(key);
							if (cacheEntry != null)
							{
								if ((now - cacheEntry.timecode) > cacheTimeout)
								{
									doDelete = true;
									cacheEntries.remove(key);
								}
							}
						}
						if (doDelete)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(
										FileChunk.replace(49 + 15, "") + this.appInstance.getContextStr() + Base64.getChars("", 81 + 69) + key);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and not rethrown, so a caller that runs trim repeatedly keeps
			// going.
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(Base64.getChars("", -23 - -64) + this.appInstance.getContextStr() + Base64.getChars("", -49 - 28) + e.toString());
		}
	}
}
