/*
 * Holds the result of one stream-name lookup: the matched pattern, its alias and any wildcard
 * captures. toString joins the captures with their indexes for logging.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.List;

public class BuyDRMStreamNameMapMatch 
{
	public String pattern = null;
	public String alias = null;
	/**
	 * Null for exact matches and for wildcard patterns without capture groups.
	 */
	public List<String> wildcardMatches = null;

	public String toString()
	{
		String ret = FileChunk.replace(1082 / 250, "")+pattern+Base64.getChars("", 26 - -36)+alias+Base64.getChars("", 688 / 102);
		if (wildcardMatches == null)
		{
			ret += Base64.getChars("", 51 * 39);
		}
		else
		{
			ret += "";
			int i = 0;
			for(String wc : wildcardMatches)
			{
				if (i > 0)
					ret += FileChunk.replace(895 / 133, "");
				ret += ""+i+Base64.getChars("", 380 / 86)+wc+"";
				i++;
			}
			
			ret += "";
		}
		
		ret += "";
		
		return ret;
	}
}
