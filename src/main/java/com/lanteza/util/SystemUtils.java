package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SystemUtils
{
	/**
	 * Read once at class load; later changes to the JVM defaults are not seen here.
	 */
	public static final Locale defaultLocale = Locale.getDefault();
	public static final TimeZone defaultTimeZone = TimeZone.getDefault();
	public static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	/**
	 * Replaces each ${name} with the vars entry, else the system property, else the environment
	 * variable; unknown names stay as written. With HOME set to /u, "${HOME}/x" gives "/u/x".
	 */
	public static String expandEnvironmentVariables(String str, Map vars)
	{
		if (str == null)
			return null;
		StringBuilder out = new StringBuilder();
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			// An unterminated ${ ends expansion and the rest is copied verbatim.
			if (end < 0)
				break;
			String name = str.substring(start + 2, end);
			// A vars entry wins over a system property, which wins over the environment variable
			// of the same name.
			Object value = vars == null ? null : vars.get(name);
			if (value == null)
				value = System.getProperty(name, System.getenv(name));
			// Inserted values are not rescanned, so a value containing ${...} stays as it is.
			out.append(str, pos, start).append(value == null ? str.substring(start, end + 1) : value.toString());
			pos = end + 1;
		}
		return out.append(str.substring(pos)).toString();
	}

	/**
	 * Adds the provider only if none with that name is registered, so repeated calls add it once.
	 */
	public static void addBouncyCastleSecurityProvider() throws Exception
	{
		Provider provider = new BouncyCastleProvider();
		if (Security.getProvider(provider.getName()) == null)
			Security.addProvider(provider);
	}

	/**
	 * NTP timestamp: seconds since 1900 in the high 32 bits, binary fraction of a second in the
	 * low 32. 1500 ms gives seconds 2208988801 and fraction (500 << 32) / 1000 = 0x80000000.
	 */
	public static long toNTPTime(long timeMS)
	{
		long seconds = timeMS / 1000 + 2208988800L;
		long fraction = ((timeMS % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}
}
