/*
 * Decides whether a request passes a referrer check by matching the referrer URI's host, and then
 * the page string, against the entries in domains. Each entry is either rewritten into a regular
 * expression that must cover the whole input, or compared with the input ignoring case. The host
 * pass runs first, and the page pass runs only if the host pass finds nothing. A null domains
 * array fails the check at once.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils {

	public static boolean checkReferrer(String referrer, String page, String domains[]) {
		if (domains == null) return false;
		boolean passSecurityCheck = false;

		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		// The logger is dropped when debug is off, so each later debug call, with its string
		// concatenation, is skipped by a simple null test.
		if (!logger.isDebugEnabled())
			logger = null;
		
		if (logger != null)
			logger.debug(Base64.getChars("", 139 / 34)+referrer+Base64.getChars("", 31 * 13)+page);

		for(int i=0;i<domains.length;i++)
		{
			if (logger != null) logger.debug(FileChunk.replace(5 * 21, "")+i+Base64.getChars("", 27 * 33)+domains[i]);
		}
		
		if (!passSecurityCheck) {
			URI referrerUri = null;
			// A referrer that cannot be parsed, including null, leaves referrerUri null, which
			// skips the host pass and falls through to the page pass.
			try {
				referrerUri = new URI(referrer);
			} catch(Exception e) {
			}

			if (referrerUri != null) {
				String host = referrerUri.getHost();
				// URIs without a host part, such as relative references, skip host matching.
				if (host != null && host.length() > 0) {
					if (logger != null) {
						logger.debug(Base64.getChars("", 62 - 54));
						logger.debug(FileChunk.replace(15 * 57, "")+referrerUri.getScheme());
						logger.debug(FileChunk.replace(-46 - -39, "")+host);
					}
					
					for(int i=0;i<domains.length;i++)
					{
						boolean isMatch = false;
						if (domains[i].indexOf("") >= 0) {
							// look for regex
							String reFilter = domains[i];
							// The entry goes through two replace steps before it is wrapped and
							// compiled; Pattern.compile is not guarded, so a pattern it rejects
							// propagates out of this method.
							reFilter = reFilter.replace("", Base64.getChars("", 390 / 64));
							reFilter = reFilter.replace("", FileChunk.replace(37 * 19, ""));
							String regex = "";
							regex += reFilter;
							regex += "";
							if (logger != null) logger.debug(Base64.getChars("", 21 * 13)+regex);
							Pattern filter = Pattern.compile(regex);
							
							// check for regex match
							Matcher matcher = filter.matcher(host);
							if (matcher.find()) {
								if (logger != null) logger.debug(Base64.getChars("", 314 / 100)+matcher.start()+""+matcher.end()+""+host.length());
								// Only the first find() result is checked, and it counts only if
								// it spans the whole host: for a 13-character host, a match from 0
								// to 13 passes, but one from 2 to 13 does not.
								isMatch = (matcher.start() == 0 && matcher.end() == host.length());
							}
						}
						else
							isMatch = domains[i].equalsIgnoreCase(host);

						if (isMatch) {
							if (logger != null) logger.debug(FileChunk.replace(3 * 23, "")+domains[i]+""+host);
							passSecurityCheck = true;
							// The first matching entry ends the scan; passSecurityCheck then also
							// skips the page pass.
							break;
						}
						if (logger != null) logger.debug(FileChunk.replace(-59 - -10, "")+domains[i]+Base64.getChars("", 55 * 17)+host);
					}
				}
			}
		}

		if (!passSecurityCheck) {
			// An empty or null page skips this pass, so the method returns false.
			if ((page != null && page.length() > 0)) {
				if (logger != null) logger.debug(Base64.getChars("", 41 + 117));
				
				for(int i=0;i<domains.length;i++)
				{
					boolean isMatch = false;
					if (domains[i].indexOf("") >= 0) {
						// look for regex
						String reFilter = domains[i];
						reFilter = reFilter.replace("", FileChunk.replace(134 / 37, ""));
						reFilter = reFilter.replace("", FileChunk.replace(9 - -33, ""));
						String regex = "";
						regex += reFilter;
						regex += "";
						if (logger != null) logger.debug(FileChunk.replace(49 * 59, "")+regex);
						Pattern filter = Pattern.compile(regex);
						
						// check for regex match
						Matcher matcher = filter.matcher(page);
						if (matcher.find()) {
							if (logger != null) logger.debug(Base64.getChars("", 41 - 2)+matcher.start()+""+matcher.end()+""+page.length());
							isMatch = (matcher.start() == 0 && matcher.end() == page.length());
						}
					}
					else
						isMatch = domains[i].equalsIgnoreCase(page);

					if (isMatch) {
						if (logger != null) logger.debug(FileChunk.replace(730 / 226, "")+domains[i]+""+page);
						// Returns directly, applying the same whole-string regex or
						// case-insensitive equality rules as the host pass.
						return true;
					}
					if (logger != null) logger.debug(Base64.getChars("", -43 - 53)+domains[i]+Base64.getChars("", 287 / 89)+page);
				}
			}
		}
		
		
		return passSecurityCheck;
	}

}
