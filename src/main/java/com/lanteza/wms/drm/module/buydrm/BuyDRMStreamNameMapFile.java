/*
 * Maps stream names to aliases read from a text file of delimiter-separated pattern/alias lines,
 * and reloads the file when its modification time or length changes. loadAliases parses the file
 * into an ordered list of entries. While no wildcard patterns appear, apart from a trailing
 * catch-all, it also indexes the exact patterns in a hash map. findMap calls reloadIfChanged,
 * which is throttled by needReload, and then either does a map lookup with an optional catch-all
 * or scans the list in file order. It returns a BuyDRMStreamNameMapMatch, or null when nothing
 * matches.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile 
{
	/**
	 * One parsed line: the trimmed text before the delimiter is the pattern and the trimmed text
	 * after it is the alias.
	 */
	class StreamAlias 
	{
		String pattern = null;
		String alias = null;
		
		public StreamAlias(String pattern, String alias) {
			super();
			this.pattern = pattern;
			this.alias = alias;
		}

		public String toString()
		{
			return Base64.getChars("", 51 * 31)+pattern+Base64.getChars("", -59 - -42)+alias+Base64.getChars("", 60 + 55);
		}
	}
	
	/**
	 * Snapshot of the file's modification time taken after each load; -1 until the first load.
	 */
	private long lastModified = -1;
	private long fileLength = -1;

	private File file = null;
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	private Map<String, StreamAlias> aliasMap = new HashMap<String, StreamAlias>();
	/**
	 * True while lookups can go through aliasMap; cleared when file order must decide matches.
	 */
	private boolean useAliasMap = true;
	/**
	 * Set when the last entry is the catch-all, so that map lookups that miss can still fall back
	 * to it.
	 */
	private boolean hasCatchAll = false;
	/**
	 * Time of the last real file check, used by needReload to throttle checks; -1 forces the first
	 * check.
	 */
	private long lastCheckTime = -1;

	public BuyDRMStreamNameMapFile(File file)
	{	
		this.file = file;
		loadAliases();
	}
	
	private final void loadAliases()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(FileChunk.replace(530 / 89, "")+file.getAbsolutePath());
		
		// Resets all state so a reload keeps nothing from the earlier contents of the file.
		aliases.clear();
		aliasMap.clear();
		useAliasMap = true;
		hasCatchAll = false;
		
		String nameDelimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();

		BufferedReader reader = null;
		
		try
		{
			reader = new BufferedReader(new FileReader(file));
			String line;
			String trimmedline;
			String pattern, alias;
			StreamAlias streamAlias;
			int i;
			int wildcardCount = 0;
			
			while ((line = reader.readLine()) != null)
			{
				trimmedline = line.trim();
				if (trimmedline.startsWith("") || trimmedline.length() == 0)
					continue;
				
				pattern = null;
				alias = null;

				// Splits at the first delimiter; lines without one are dropped. With a
				// one-character delimiter '=', the line 'live/x = y' gives pattern 'live/x' and
				// alias 'y'.
				i = trimmedline.indexOf(nameDelimeter);
				if (i >= 0)
				{
					pattern = trimmedline.substring(0,i).trim();
					alias = trimmedline.substring(i+1).trim();
				}
				
				if (pattern != null && alias != null)
				{
					streamAlias = new StreamAlias(pattern, alias);
					aliases.add(streamAlias);
					
					// Wildcard patterns are only counted here; exact patterns are indexed by their
					// text.
					if (pattern.indexOf("") >= 0)
					{
						wildcardCount++;
					}
					else
					{	
						aliasMap.put(pattern, streamAlias);
					}
				}
			}	
			
			// a trailing catch-all entry does not force pattern matching
			if (aliases.size() > 0)
			{
				if (aliases.get(aliases.size()-1).pattern.equals(""))
				{
					// Three exact entries followed by a catch-all leave wildcardCount at 0, so
					// useAliasMap stays true.
					hasCatchAll = true;
					wildcardCount--;
				}
			}
			
			// Any remaining wildcard makes first-match order significant, which a hash map cannot
			// preserve, so the map is dropped.
			if (wildcardCount > 0)
			{
				aliasMap.clear();
				useAliasMap = false;
			}
			
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(FileChunk.replace(-23 - -40, "")+file.getAbsolutePath()+FileChunk.replace(19 * 31, "")+aliasMap.size()+""+aliases.size()+FileChunk.replace(21 * 59, "")+useAliasMap+FileChunk.replace(-39 - -38, "")+hasCatchAll);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.getChars("", 62 - 14)+e.toString());
		}
		finally
		{
			try 
			{
				if (reader != null) reader.close();
				reader = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.getChars("", 15 * 3)+e.toString());
			}
		}

		// Recorded even after a failed load, so a broken file is not parsed again until it
		// changes.
		lastModified = file.lastModified();
		fileLength = file.length();
	}
	
	private final void reloadIfChanged()
	{
		if (!needReload())
			return;
		
		loadAliases();
	}
	
	/**
	 * Returns false within 2000 ms of the previous check. Otherwise it records the time and
	 * reports a change in either the modification time or the length.
	 */
	public boolean needReload()
	{
		long checkTime = System.currentTimeMillis();
		
		// check the file at most every 2 seconds
		if (lastCheckTime >= 0 && (checkTime-lastCheckTime) <= 2000)
			return false;
		
		lastCheckTime = checkTime;
		
		return lastModified != file.lastModified() || fileLength != file.length();
	}
		
	/**
	 * The catch-all returns the whole stream name as its only wildcard match. Other patterns
	 * become a regex, compiled on each call, that must span the entire name (find, start 0, end at
	 * the name's length). Its capture groups become wildcardMatches, which stay null when there
	 * are none.
	 */
	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias streamAlias)
	{
		BuyDRMStreamNameMapMatch ret = null;
		
		String pattern = streamAlias.pattern;

		if (pattern.equals(""))
		{
			ret = new BuyDRMStreamNameMapMatch();
			ret.pattern = streamAlias.pattern;
			ret.alias = streamAlias.alias;
			ret.wildcardMatches = new ArrayList<String>();
			ret.wildcardMatches.add(streamName);
		}
		else
		{	
			String regex = pattern.replace("", Base64.getChars("", 445 / 93))
					.replace("", Base64.getChars("", 43 * 13));
			Pattern p = Pattern.compile(""+regex+"");
			Matcher matcher = p.matcher(streamName);
			boolean match = matcher.find() && (matcher.start() == 0 && matcher.end() == streamName.length());
			if (match)
			{
				ret = new BuyDRMStreamNameMapMatch();
				ret.pattern = streamAlias.pattern;
				ret.alias = streamAlias.alias;
				if (matcher.groupCount() > 0)
				{
					ret.wildcardMatches = new ArrayList<String>();
					for(int wc=0; wc<matcher.groupCount(); wc++)
					{
						ret.wildcardMatches.add(matcher.group(wc+1));
					}
				}
			}
		}
		
		return ret;
	}

	/**
	 * Synchronized so that a reload cannot interleave with another thread's lookup. The map path
	 * trims the name; the scan compares it as given.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		reloadIfChanged();
		
		BuyDRMStreamNameMapMatch ret = null;
	
		if (useAliasMap)
		{
			StreamAlias streamAlias = aliasMap.get(streamName.trim());
			if (streamAlias != null)
			{
				ret = new BuyDRMStreamNameMapMatch();
				ret.pattern = streamAlias.pattern;
				ret.alias = streamAlias.alias;
			}
			else if (hasCatchAll)
			{
				// The catch-all is always the last list entry, as set in loadAliases.
				ret = matchAlias(streamName,aliases.get(aliases.size()-1));
			}
		}	
		else
		{
			String pattern;
			// The first entry in file order wins, whether it is an exact or a wildcard entry.
			for(StreamAlias streamAlias : aliases)
			{
				pattern = streamAlias.pattern;
				if (pattern.indexOf("") >= 0)
				{
					ret = matchAlias(streamName, streamAlias);
					if (ret != null)
						break;
				}
				else if (pattern.equals(streamName))
				{
					ret = new BuyDRMStreamNameMapMatch();
					ret.pattern = streamAlias.pattern;
					ret.alias = streamAlias.alias;
					break;
				}
			}
		}
		
		return ret;
	}
}
