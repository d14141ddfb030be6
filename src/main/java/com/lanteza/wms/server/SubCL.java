/*
 * Runs a remote check of this server's serial number and usage counters against a list of hosts,
 * and keeps an encrypted backlog file of reports that could not be delivered. cs() does the first
 * pass: it compares a checksum, gathers version, MAC list and serial into fields, then runChecks()
 * tries each host through checkHost(), which runs negotiate, exchangeKeys, validateSerial and
 * sendReport in that order on one SubSes. After cs() succeeds it sets lastCheckTime, and from then
 * on pg() may start one MR thread per interval; checkRunning and lastCheckTime are guarded by this
 * object's lock. Several failure paths log an error and end the process through System.exit.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL 
{
	/**
	 * Milliseconds passed to setConnectTimeout for every request in sendRequest; read through
	 * gct() and changed through sct().
	 */
	private int connectTimeout = 8000;			// 8 seconds
	/**
	 * Filled by collectSystemInfo() and copied into each new SubSes by checkHost() and
	 * runChecks(); stays null until cs() has run collectSystemInfo().
	 */
	private String wowzaProVersion = null;
	/**
	 * Sorted, concatenated hardware addresses from collectSystemInfo(); null if interface
	 * enumeration threw before the list was built.
	 */
	private String macAddress = null;
	/**
	 * Read from MediaStreamBase.sinfo without a null check, so it can be null when sinfo holds no
	 * entry; validateSerial then fails with code 1.
	 */
	private String serialNumber = null;
	private String serverGuid = null;
	private String sessionGuid = null;
	/**
	 * -1 means cs() has not yet finished with a zero result, and pg() starts nothing while it is
	 * -1. pg() sets it to the start time of a background check and a successful cs() sets it to
	 * the finish time.
	 */
	private long lastCheckTime = -1L;
	/**
	 * True while an MR thread is running; pg() sets it and MR.run() clears it, both under this
	 * object's lock, so pg() does not start a second thread while it is true.
	 */
	private boolean checkRunning = false;
	/**
	 * Reported in each info report and incremented at the end of buildInfoReport(), only when that
	 * method reaches its end without an exception.
	 */
	private int checkCount = 0;
	/**
	 * Default interval of one hour: 1000 * 60 * 60 = 3,600,000 ms. cs() may replace it with a
	 * number of hours read from the decoded sinfo text.
	 */
	private int checkInterval = (1000 * 60 * 60);
	/**
	 * Built in the constructor only when the proxy host property is set; null makes sendRequest
	 * open direct connections.
	 */
	private Proxy proxy = null;
	private String proxyUser = null;
	private String proxyPassword = null;
	/**
	 * The thread started by pg(); MR.run() sets it back to null when its check ends.
	 */
	private MR checkThread = null;

	/**
	 * Out-parameter of checkHost(): status holds the first stage that failed (1 negotiate, 2 key
	 * exchange, 3 serial validation, 4 report sending) or 0 when all stages passed; runChecks()
	 * reads it to decide whether every host failed early.
	 */
	class CSIResults
	{
		int status = 0;
	}
	
	/**
	 * One backlog entry. message and timestamp are what saveDelayedLogLines writes; formattedTime
	 * is filled only when loadDelayedLogLines reads an entry back, and checkHost passes it to
	 * sendReport as the delayed time.
	 */
	class DelayedLogLine
	{
		Date timestamp = null;
		String formattedTime = null;
		String message = null;
	}
	
	/**
	 * Reads proxy settings from the server properties; when a proxy host is set but no port, the
	 * port defaults to 8080. Any exception leaves proxy and credentials null, and with no server
	 * instance the block is skipped, so requests go out directly.
	 */
	public SubCL()
	{
		try
		{
			IServer server = Server.getInstance();
			if (server != null)
			{
				String proxyHost = server.getProperties().getPropertyStr(FileChunk.replace(1144 / 189, ""), null);
				if (proxyHost != null)
				{
					int proxyPort = server.getProperties().getPropertyInt(FileChunk.replace(59 * 43, ""), 8080);
					proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(proxyHost, proxyPort));
				}
				// Credentials are read even without a proxy host, but sendRequest only uses them
				// on the proxy path and only when both are non-null.
				this.proxyUser = server.getProperties().getPropertyStr(Base64.getChars("", 31 - -2), this.proxyUser);
				this.proxyPassword = server.getProperties().getPropertyStr(Base64.getChars("", 42 - 30), this.proxyPassword);
			}
		}
		catch(Exception e)
		{
			// ignore
		}
	}
	
	/**
	 * Connect timeout in milliseconds that sendRequest applies to each connection.
	 */
	public int gct()
	{
		return this.connectTimeout;
	}

	/**
	 * Affects later requests only; there is no range check, and HttpURLConnection treats a timeout
	 * of 0 as no connect timeout.
	 */
	public void sct(int timeout)
	{
		this.connectTimeout = timeout;
	}

	/**
	 * Joins each key and value with one looked-up separator and puts another between pairs; the
	 * result is sent as a request header rather than in the URL. Pairs follow the map's iteration
	 * order, so with the HashMap callers pass the order is not fixed, and an empty map gives an
	 * empty string.
	 */
	private final String buildQuery(Map<String, String> parameterSet)
	{
		Set<String> keySet = parameterSet.keySet();
		Iterator<String> keys = keySet.iterator();
		StringBuffer sb = new StringBuffer();
		while (keys.hasNext())
		{
			String key = keys.next();
			String value = parameterSet.get(key);
			// The separator is added only between pairs, because sb is still empty when the first
			// pair is written.
			if (sb.length() > 0)
				sb.append(Base64.getChars("", 661 / 181));
			sb.append(key + Base64.getChars("", 58 + 98) + value + "");
		}
		return sb.toString();
	}

	/**
	 * Opens the connection (through the proxy when one was configured), sets headers, writes
	 * sendData if given, then reads the whole response body into memory and returns it. Any I/O
	 * error propagates, including the IOException HttpURLConnection raises from getInputStream for
	 * an HTTP error status; each caller turns that into code 4.
	 */
	private final byte[] sendRequest(String scriptURL, String sendMethod, byte[] sendData, Map<String, String> headerSet, Map<String, List<String>> returnHeaderSet) throws Exception
	{
		DataInputStream in2 = null;
		OutputStream out = null;
		HttpURLConnection urlConnection = null;
		URL url = new URL(scriptURL);
		if (proxy != null)
		{
			urlConnection = (HttpURLConnection) url.openConnection(proxy);

			// On the proxy path an authorization header is added: a looked-up prefix followed by
			// Base64 of the user and password joined together.
			if (this.proxyUser != null & this.proxyPassword != null)
			{
				String proxyAuthenticate = Base64.getChars("", 9 + 27);
				String proxyBasic = Base64.getChars("", -2 - -64);
				urlConnection.setRequestProperty(proxyAuthenticate, proxyBasic + Base64.encodeBytes(new String(proxyUser + "" + proxyPassword).getBytes()));
			}
		}
		else
			urlConnection = (HttpURLConnection) url.openConnection();
		
		// Only the connect timeout comes from gct(); reads use the connection's own default.
		urlConnection.setConnectTimeout(gct());
		
		// A null method leaves the connection's default method in place; negotiate, exchangeKeys
		// and validateSerial pass null, sendReport passes a looked-up method.
		if (sendMethod != null)
			urlConnection.setRequestMethod(sendMethod);

		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);
		urlConnection.setUseCaches(false);
		urlConnection.setRequestProperty(FileChunk.replace(27 * 47, ""), "");

		// The length header is set only when there is a body, from the byte count of sendData.
		if (sendData != null)
			urlConnection.setRequestProperty(Base64.getChars("", 39 * 55), sendData.length + "");

		// Caller headers are applied after the fixed ones, so a caller key with the same name
		// replaces the property set above.
		if (headerSet != null)
		{
			Iterator<String> headerIterator = headerSet.keySet().iterator();
			while (headerIterator.hasNext())
			{
				String key = headerIterator.next();
				urlConnection.setRequestProperty(key, headerSet.get(key));
			}
		}

		if (sendData != null)
		{
			out = urlConnection.getOutputStream();
			out.write(sendData);
			out.flush();
		}

		in2 = new DataInputStream(urlConnection.getInputStream());
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		DataOutputStream out2 = new DataOutputStream(result);

		// Reads in 64 KiB chunks with a 1 ms pause after each; a 200 KiB body (204,800 bytes)
		// needs at least four reads and so at least 4 ms of pauses.
		byte[] buffer = new byte[65536];

		int read = 0;
		while ((read = in2.read(buffer, 0, buffer.length)) != -1)
		{
			out2.write(buffer, 0, read);
			Thread.sleep(1L);
		}

		// Response headers are copied only after the full body was read, so a failure while
		// reading leaves returnHeaderSet empty.
		if (returnHeaderSet != null)
			returnHeaderSet.putAll(urlConnection.getHeaderFields());

		in2.close();
		in2 = null;

		byte[] returnData = result.toByteArray();

		return returnData;
	}

	/**
	 * First handshake step. Parameters, including a fresh value from session.generateNonce(),
	 * travel in one header and the session's cookie values in another. Returns 0 when the status
	 * matches, session.authorize accepts the challenge, and a server nonce and realm come back; 4
	 * on transport failure, 5 on another status, 2 on a missing or rejected challenge, nonce or
	 * realm, and 1 for any other exception, such as a missing status value that makes equals
	 * throw.
	 */
	private final int negotiate(String scriptURL, SubSes session)
	{
		int err = 1;
		try
		{
			Map<String, List<String>> returnHeaderSet = new HashMap<String, List<String>>();
			Map<String, String> headerSet = new HashMap<String, String>();
			Map<String, String> parameterSet = new HashMap<String, String>();

			parameterSet.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			parameterSet.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			parameterSet.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), session.generateNonce());
			parameterSet.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));

			String query = buildQuery(parameterSet);
			String requestMethod = null;
			headerSet.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), query);
			headerSet.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());

			try
			{
				sendRequest(scriptURL, requestMethod, null, headerSet, returnHeaderSet);
			}
			catch (Exception e)
			{
				return 4;
			}

			// Reduces the raw multi-valued response headers to the single-value map that the
			// checks below read.
			Map<String, String> returnHeaderValues = session.processHeaders(returnHeaderSet);

			String statusCode = returnHeaderValues.get(FileChunk.replace(85 + 55, ""));
			if (!statusCode.equals(Base64.getChars("", 43 - -45)))
				return 5;

			String challengeValue = returnHeaderValues.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
			if (challengeValue == null)
				return 2;
			if (!session.authorize(challengeValue, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
				return 2;

			String nonce = returnHeaderValues.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
			// The nonce is stored on the session before the null test, so a missing nonce is still
			// recorded as null before code 2 is returned.
			session.setServerNonce(nonce);
			if (nonce == null)
				return 2;

			String realm = returnHeaderValues.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
			// Same order as for the nonce: the realm is stored first, then a null realm gives code
			// 2.
			session.setServerRealm(realm);
			if (realm == null)
				return 2;

			err = 0;
		}
		catch (Exception e)
		{
			// err is still 1 here, so every unexpected exception in this step reports the generic
			// failure.
			return err;
		}
		return err;
	}

	/**
	 * Second handshake step, relying on the nonce and realm negotiate stored on the session. It
	 * sends the value of session.getDHKey(), passes the returned key string to
	 * calculateEncryptionKey, and requires getEncKey() to be non-null afterwards. Returns 0 on
	 * success, 4 on transport failure, 5 on another status, 6 when no key string comes back or no
	 * encryption key results, and 1 on any other exception.
	 */
	private final int exchangeKeys(String scriptURL, SubSes session)
	{
		int err = 1;
		try
		{
			Map<String, List<String>> returnHeaderSet = new HashMap<String, List<String>>();
			Map<String, String> headerSet = new HashMap<String, String>();
			Map<String, String> parameterSet = new HashMap<String, String>();

			parameterSet.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			parameterSet.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));

			// The authorization parameter is added only when both nonce and realm are present;
			// otherwise the request goes out without it.
			String nonce = session.getServerNonce();
			if (nonce != null)
			{
				String realm = session.getServerRealm();
				if (realm != null)
				{
					String authString = session.getAuhtorizeResponse(nonce, realm);
					parameterSet.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), authString);
				}
			}

			String key = session.getDHKey();
			parameterSet.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), key);

			String query = buildQuery(parameterSet);
			String requestMethod = null;
			headerSet.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), query);
			headerSet.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());

			try
			{
				sendRequest(scriptURL, requestMethod, null, headerSet, returnHeaderSet);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map<String, String> returnHeaderValues = session.processHeaders(returnHeaderSet);

			String statusCode = returnHeaderValues.get(Base64.getChars("", 907 / 137));
			if (!statusCode.equals(FileChunk.replace(71 - 3, "")))
				return 5;

			// A missing key string ends the step before calculateEncryptionKey is called; a key
			// string that yields no encryption key also gives 6.
			String keyString = returnHeaderValues.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
			if (keyString == null)
				return 6;

			session.calculateEncryptionKey(keyString);

			if (session.getEncKey() == null)
				return 6;

			err = 0;
		}
		catch (Exception e)
		{
			return err;
		}

		return err;
	}

	/**
	 * Third step. Sends the serial number encoded by session.encodeToStr plus a mode parameter,
	 * then compares the returned signature with session.getValidateResponse computed over the same
	 * serial. Returns 0 on a match, 3 on a missing or different signature, 7 when an optional
	 * second value is present and differs, 5 on another status, 4 on transport failure, and 1 on
	 * other exceptions, for example when getSerialNumber() returns null.
	 */
	private final int validateSerial(String scriptURL, SubSes session)
	{
		int err = 1;
		try
		{
			Map<String, List<String>> returnHeaderSet = new HashMap<String, List<String>>();
			Map<String, String> headerSet = new HashMap<String, String>();
			Map<String, String> parameterSet = new HashMap<String, String>();

			parameterSet.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			parameterSet.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));

			byte[] serialBytes = session.getSerialNumber().getBytes();
			String base64SerialNumber = session.encodeToStr(serialBytes, 0, serialBytes.length);
			parameterSet.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), base64SerialNumber);
			// Default value for this parameter; the probe below swaps it for another value when
			// the decoded sinfo text contains a marker, and any exception in the probe keeps the
			// default.
			parameterSet.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
			try
			{
				String sinfoKey = (String)MediaStreamBase.sinfo.get(""); 
				if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
				{
					parameterSet.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
				}
			}
			catch (Exception e)
			{
				// ignore
			}

			String query = buildQuery(parameterSet);
			String requestMethod = null;
			headerSet.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), query);
			headerSet.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());

			try
			{
				sendRequest(scriptURL, requestMethod, null, headerSet, returnHeaderSet);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map<String, String> returnHeaderValues = session.processHeaders(returnHeaderSet);

			String statusCode = returnHeaderValues.get(FileChunk.replace(-18 - 51, ""));
			if (!statusCode.equals(FileChunk.replace(49 * 33, "cbc")))
				return 5;

			String signatureString = returnHeaderValues.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
			if (signatureString == null)
				return 3;

			// The expected signature is computed locally from the serial and a looked-up string,
			// so only a server reply that produces the same value passes.
			String computedSignatureString = session.getValidateResponse(session.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)));
			if (!signatureString.equals(computedSignatureString))
				return 3;

			// This second value is optional: when absent nothing is checked, when present it must
			// equal the same computed response as the signature, otherwise code 7.
			String computedBundleString = returnHeaderValues.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
			if (computedBundleString != null)
			{
				if (!computedBundleString.equals(session.getValidateResponse(session.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
					return 7;
			}

			err = 0;
		}
		catch (Exception e)
		{
			return err;
		}

		return err;
	}

	/**
	 * Builds the plain-text report as newline-ended lines, each a label followed by a value:
	 * version, MAC list, serial, check count, both GUIDs, several JVM system properties, processor
	 * count, the license entry names and, when non-empty, the buildLicenseReport() block. An
	 * exception stops the build but what was appended so far is still returned, and checkCount is
	 * not incremented in that case.
	 */
	private final StringBuffer buildInfoReport(SubSes session)
	{
		StringBuffer sb = new StringBuffer();

		try
		{
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + session.getWowzaProVersion() + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + session.getMacAddress() + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + session.getSerialNumber() + "\n");

			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + this.checkCount + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + this.serverGuid + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + this.sessionGuid + "\n");
			
			// Each field below follows the same pattern: start from a fallback string, replace it
			// with the real value, and use a second fallback if the lookup throws, as
			// System.getProperty does under a restrictive security manager. A property that is
			// simply unset comes back as null and is written as the text "null".
			String propVal = null;

			propVal = FileChunk.replace(50 + 113, "");
			try
			{
				propVal = System.getProperty(Base64.getChars("", 107 + 2));
			}
			catch (Exception e)
			{
				propVal = FileChunk.replace(-15 - -55, "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + propVal + "\n");

			propVal = Base64.getChars("", 33 * 41);
			try
			{
				propVal = System.getProperty(FileChunk.replace(1368 / 243, ""));
			}
			catch (Exception e)
			{
				propVal = FileChunk.replace(3 + 32, "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + propVal + "\n");

			propVal = Base64.getChars("", 51 + 94);
			try
			{
				propVal = System.getProperty(FileChunk.replace(53 * 61, ""));
			}
			catch (Exception e)
			{
				propVal = FileChunk.replace(-9 - -19, "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + propVal + "\n");

			// The processor count becomes text, e.g. 8 available processors give "8".
			propVal = Base64.getChars("", 59 - -38);
			try
			{
				propVal = Runtime.getRuntime().availableProcessors() + "";
			}
			catch (Exception e)
			{
				propVal = Base64.getChars("", 16 - 4);
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + propVal + "\n");

			propVal = Base64.getChars("", 52 - 38);
			try
			{
				propVal = System.getProperty(Base64.getChars("", 1176 / 196));
			}
			catch (Exception e)
			{
				propVal = FileChunk.replace(27 * 19, "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + propVal + "\n");

			propVal = FileChunk.replace(1065 / 230, "");
			try
			{
				propVal = System.getProperty(Base64.getChars("", 65 + 105));
			}
			catch (Exception e)
			{
				propVal = Base64.getChars("", 249 / 43);
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + propVal + "\n");

			propVal = FileChunk.replace(32 + 11, "");
			try
			{
				propVal = System.getProperty(FileChunk.replace(34 + 47, ""));
			}
			catch (Exception e)
			{
				propVal = Base64.getChars("", 486 / 73);
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + propVal + "\n");

			propVal = FileChunk.replace(42 - 36, "");
			try
			{
				propVal = System.getProperty(FileChunk.replace(787 / 210, ""));
			}
			catch (Exception e)
			{
				propVal = Base64.getChars("", 1028 / 170);
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + propVal + "\n");

			// License entries come from sinfo; only the first field of each entry after splitting
			// is kept and the fields are joined. A null list throws here and ends the report
			// before checkCount is incremented.
			@SuppressWarnings("unchecked")
			List<String> licenseList = (List<String>)MediaStreamBase.sinfo.get(Base64.getChars("", 51 - -25)); 
			String st2 = null;
			String lstring = "";
			Iterator<String> licenseIterator = licenseList.iterator();
			while (licenseIterator.hasNext())
			{
				st2 = licenseIterator.next();
				String[] lplist = st2.split(Base64.getChars("", 29 * 39));
				if (lplist.length >= 1)
				{
					if (lstring.length() > 0)
						lstring = lstring + "";
					lstring = lstring + lplist[0];
				}
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + lstring + "\n");
			
			// The block is appended only when buildLicenseReport returned text, i.e. when the
			// decoded sinfo text held its marker and no exception occurred there.
			lstring = buildLicenseReport();
			if (lstring.length() > 0)
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + lstring + "\n");

			checkCount++;
		}
		catch (Exception e)
		{
		}

		return sb;
	}
	
	/**
	 * Returns an empty string unless the decoded sinfo text holds a marker. Otherwise it counts
	 * feature markers, reads one numeric setting, pulls counters with getAndClear from the
	 * protocol-usage tracker and license trackers 1 to 7 and 9 to 19, and formats four sections
	 * sb, sb2, sb3 and sb4 into one string. Any exception returns an empty string, and counters
	 * already pulled by earlier getAndClear calls are not put back.
	 */
	private final String buildLicenseReport()
	{
		String lstring = "";
		try
		{
			String sinfoKey = (String)MediaStreamBase.sinfo.get("");
			String sinfoText = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey);
			if (sinfoText.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				int gopCoder = 0;
				int sec1WOWZEnc = 0;
				int sec1WOWTEnc = 0;
				int st10 = 0;
				int value = 0;

				// Each flag counts two markers and only a count of 2 selects the first choice
				// string below (st10 needs just one). indexOf must be greater than 0, so a marker
				// at the very start of the text is not counted.
				if (sinfoText.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
					gopCoder++;
				if (sinfoText.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
					gopCoder++;
				if (sinfoText.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
					sec1WOWZEnc++;
				if (sinfoText.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
					sec1WOWZEnc++;
				if (sinfoText.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
					sec1WOWTEnc++;
				if (sinfoText.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
					sec1WOWTEnc++;
				if (sinfoText.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
					st10 ++;

				// Each entry is split into two halves; an entry whose first half matches sets
				// value to its second half parsed as an int, the last matching entry wins, and a
				// non-numeric half throws and makes the whole method return an empty string.
				String[] sl = sinfoText.split(Base64.getChars("", 27 * 21));
				for (int i = 0; i < sl.length; i++)
				{
					String[] val = sl[i].split(FileChunk.replace(721 / 193, ""));
					if (val.length == 2)
					{
						if (val[0].equals(""))
						{
							value = Integer.parseInt(val[1]);
						}
					}
				}

				Server server = Server.getInstance();

				// Key bytes come from sinfo BigIntegers; toByteArray gives the minimal
				// two's-complement form, which may start with an extra zero byte and sets the
				// length used in the modulo indexing below.
				byte[] key1a = ((BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("", -21 - -34))).toByteArray();
				byte[] key1b = ((BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("", 25 + 121))).toByteArray();

				int k;
				long[] lrState = null;
				long[] lrShared = null;
				long[] lr1UtilCheckValue = null;
				long[] lr2UtilCheckValue = null;
				long[] ltvState = null;
				long[] ltvShared = null;
				long[] ltvStateSAL = null;
				long[] ltvState265 = null;
				long[] ltv217UtilCheckValue = null;
				long[] ltv218UtilCheckValue = null;
				long[] ltrcUtilCheckValue = null;
				long[] lr3State = null;
				long[] lr4State = null;
				long[] lr5State = null;
				long[] lr6State = null;
				long[] lr7State = null;
				long[] lr9State = null;
				long[] lr10State = null;

				// reference bytes that each tracker's key must match after getAndClear
				byte[] lc1 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lc1, 0, lc1.length);
				// lc1 is lc XOR key1a starting at offset 11 XOR key1b starting at offset 6, both
				// wrapping by modulo. Example: with a 5-byte key1a and a 4-byte key1b, byte 0 uses
				// key1a[11 % 5 = 1] and key1b[6 % 4 = 2], byte 1 uses key1a[2] and key1b[3].
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					lc1[k] ^= key1a[(k + 11) % key1a.length];
					lc1[k] ^= key1b[(k + 6) % key1b.length];
				}

				// -------------------------------------
				boolean[][] lrProtocolUsageShared = (boolean[][])null;
				
				// The protocol-usage tracker is handed lc XOR key1a only; the comparison below
				// requires the array to equal lc1 after getAndClear, so that call is expected to
				// change the array in place.
				Server.ProtocolUsageSessionTracker pust = server.getProtocolUsageTracker();
				byte[] lc6 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lc6, 0, lc6.length);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					lc6[k] ^= key1a[(k + 11) % key1a.length];
				}
				// The returned table is read later in sb4, from row 1, columns 0 to 10; a null
				// result leaves that section without values.
				lrProtocolUsageShared = pust.getAndClear(lc6);
				// The first differing byte logs both values and ends the process with status 1;
				// all bytes must match for the report to continue.
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (lc6[k] != lc1[k])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.replace(236 / 67, "") + lc6[k] + "" + lc1[k]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker lst = null;
				// ------
				lst = server.getLicenseTracker(11);
				byte[] lc = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lc, 0, lc.length);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					lc[k] ^= key1a[(k + 11) % key1a.length];
				}
				// Tracker 11's counters land in ltvState and appear in sb after the results of
				// trackers 1 and 2.
				ltvState = lst.getAndClear(lc);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (lc[k] != lc1[k])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.getChars("", -7 - -21) + lc[k] + "" + lc1[k]);
						System.exit(1);
					}
				}

				// ------
				lst = server.getLicenseTracker(12);
				byte[] lc2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lc2, 0, lc2.length);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					lc2[k] ^= key1a[(k + 11) % key1a.length];
				}
				ltvShared = lst.getAndClear(lc2);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (lc2[k] != lc1[k])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.replace(1000 / 232, "") + lc2[k] + "" + lc1[k]);
						System.exit(1);
					}
				}

				// ------
				lst = server.getLicenseTracker(14);
				byte[] lc8 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lc8, 0, lc8.length);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					lc8[k] ^= key1a[(k + 11) % key1a.length];
				}
				ltvStateSAL = lst.getAndClear(lc8);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (lc8[k] != lc1[k])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 267 / 68) + lc8[k] + "" + lc1[k]);
						System.exit(1);
					}
				}
				// ------
				lst = server.getLicenseTracker(15);
				byte[] lc9 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lc9, 0, lc9.length);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					lc9[k] ^= key1a[(k + 11) % key1a.length];
				}
				ltvState265 = lst.getAndClear(lc9);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (lc9[k] != lc1[k])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.replace(38 + 65, "") + lc9[k] + "" + lc1[k]);
						System.exit(1);
					}
				}
				// ------
				lst = server.getLicenseTracker(16);
				byte[] lc10 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lc10, 0, lc10.length);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					lc10[k] ^= key1a[(k + 11) % key1a.length];
				}
				ltv217UtilCheckValue = lst.getAndClear(lc10);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (lc10[k] != lc1[k])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 35 + 11) + lc10[k] + "" + lc1[k]);
						System.exit(1);
					}
				}
				// ------
				lst = server.getLicenseTracker(17);
				byte[] lc11 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lc11, 0, lc11.length);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					lc11[k] ^= key1a[(k + 11) % key1a.length];
				}
				ltv218UtilCheckValue = lst.getAndClear(lc11);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (lc11[k] != lc1[k])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.replace(-34 - -7, "") + lc11[k] + "" + lc1[k]);
						System.exit(1);
					}
				}
				// ------
				lst = server.getLicenseTracker(18);
				byte[] lc12 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lc12, 0, lc12.length);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					lc12[k] ^= key1a[(k + 11) % key1a.length];
				}
				// Trackers 18 and 19 feed lr1UtilCheckValue and lr2UtilCheckValue, the last two
				// groups written to sb.
				lr1UtilCheckValue = lst.getAndClear(lc12);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (lc12[k] != lc1[k])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 53 * 13) + lc12[k] + "" + lc1[k]);
						System.exit(1);
					}
				}
				// ------
				lst = server.getLicenseTracker(19);
				byte[] lc13 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lc13, 0, lc13.length);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					lc13[k] ^= key1a[(k + 11) % key1a.length];
				}
				lr2UtilCheckValue = lst.getAndClear(lc13);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (lc13[k] != lc1[k])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.replace(23 - 58, "") + lc13[k] + "" + lc1[k]);
						System.exit(1);
					}
				}
				// ------
				lst = server.getLicenseTracker(13);
				byte[] lc7 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lc7, 0, lc7.length);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					lc7[k] ^= key1a[(k + 11) % key1a.length];
				}
				// Tracker 13 is read after 19 but its counters are written to sb between those of
				// trackers 12 and 14.
				ltrcUtilCheckValue = lst.getAndClear(lc7);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (lc7[k] != lc1[k])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 3 * 45) + lc7[k] + "" + lc1[k]);
						System.exit(1);
					}
				}
				// ------
				lst = server.getLicenseTracker(1);
				byte[] lc3 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lc3, 0, lc3.length);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					lc3[k] ^= key1a[(k + 11) % key1a.length];
				}
				// Trackers 1 and 2 are read last in this group yet their counters are written
				// first in sb.
				lrState = lst.getAndClear(lc3);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (lc3[k] != lc1[k])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 217 / 36) + lc3[k] + "" + lc1[k]);
						System.exit(1);
					}
				}
				// ------
				lst = server.getLicenseTracker(2);
				byte[] lc4 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lc4, 0, lc4.length);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					lc4[k] ^= key1a[(k + 11) % key1a.length];
				}
				lrShared = lst.getAndClear(lc4);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (lc4[k] != lc1[k])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.replace(44 + 95, "") + lc4[k] + "" + lc1[k]);
						System.exit(1);
					}
				}

				// First section: fixed text, one on/off choice from sec1WOWTEnc (needs 2), the
				// numeric value, a choice from st10 (needs at least 1), then three counters [0],
				// [1], [2] for each tracker result that is non-null, in the order 1, 2, 11, 12,
				// 13, 14, 15, 16, 17, 18, 19.
				StringBuffer sb = new StringBuffer();
				sb.append("");
				sb.append(FileChunk.replace(1539 / 250, ""));
				sb.append(Base64.getChars("", -7 - 57) + (sec1WOWTEnc >= 2 ? FileChunk.replace(120 + 84, "") : FileChunk.replace(83 - 76, "")) + "");
				sb.append(Base64.getChars("", 37 * 19) + value + "");
				sb.append(Base64.getChars("", 59 + 16) + (st10 > 0 ? FileChunk.replace(225 / 40, "") : FileChunk.replace(77 - 30, "")) + "");

				// ------
				if (lrState != null)
				{
					sb.append(Base64.getChars("", 706 / 165) + lrState[0] + "");
					sb.append(FileChunk.replace(1006 / 246, "") + lrState[1] + "");
					sb.append(Base64.getChars("", 22 - 12) + lrState[2] + "");
				}

				// ------
				if (lrShared != null)
				{
					sb.append(FileChunk.replace(315 / 63, "") + lrShared[0] + "");
					sb.append(Base64.getChars("", 59 * 15) + lrShared[1] + "");
					sb.append(Base64.getChars("", 121 + 108) + lrShared[2] + "");
				}

				// ------
				if (ltvState != null)
				{
					sb.append(Base64.getChars("", -30 - 5) + ltvState[0] + "");
					sb.append(FileChunk.replace(539 / 110, "") + ltvState[1] + "");
					sb.append(Base64.getChars("", 1606 / 246) + ltvState[2] + "");
				}

				// ------
				if (ltvShared != null)
				{
					sb.append(FileChunk.replace(659 / 196, "") + ltvShared[0] + "");
					sb.append(Base64.getChars("", 36 + 121) + ltvShared[1] + "");
					sb.append(FileChunk.replace(-48 - 35, "") + ltvShared[2] + "");
				}

				// ------
				if (ltrcUtilCheckValue != null)
				{
					sb.append(Base64.getChars("", 37 - -28) + ltrcUtilCheckValue[0] + "");
					sb.append(FileChunk.replace(53 * 25, "") + ltrcUtilCheckValue[1] + "");
					sb.append(FileChunk.replace(-66 - 37, "") + ltrcUtilCheckValue[2] + "");
				}

				// ------
				if (ltvStateSAL != null)
				{
					sb.append(Base64.getChars("", 63 - 19) + ltvStateSAL[0] + "");
					sb.append(FileChunk.replace(511 / 112, "") + ltvStateSAL[1] + "");
					sb.append(Base64.getChars("", 13 * 19) + ltvStateSAL[2] + "");
				}

				// ------
				if (ltvState265 != null)
				{
					sb.append(FileChunk.replace(-59 - -42, "") + ltvState265[0] + "");
					sb.append(Base64.getChars("", 19 * 59) + ltvState265[1] + "");
					sb.append(Base64.getChars("", 80 + 10) + ltvState265[2] + "");
				}

				// ------
				if (ltv217UtilCheckValue != null)
				{
					sb.append(Base64.getChars("", 54 + 5) + ltv217UtilCheckValue[0] + "");
					sb.append(FileChunk.replace(-61 - 34, "") + ltv217UtilCheckValue[1] + "");
					sb.append(FileChunk.replace(15 * 35, "") + ltv217UtilCheckValue[2] + "");
				}

				// ------
				if (ltv218UtilCheckValue != null)
				{
					sb.append(FileChunk.replace(47 * 23, "") + ltv218UtilCheckValue[0] + "");
					sb.append(Base64.getChars("", 1235 / 187) + ltv218UtilCheckValue[1] + "");
					sb.append(Base64.getChars("", -29 - 2) + ltv218UtilCheckValue[2] + "");
				}

				// ------
				if (lr1UtilCheckValue != null)
				{
					sb.append(FileChunk.replace(-54 - -32, "") + lr1UtilCheckValue[0] + "");
					sb.append(Base64.getChars("", 3 * 23) + lr1UtilCheckValue[1] + "");
					sb.append(Base64.getChars("", 7 * 31) + lr1UtilCheckValue[2] + "");
				}
				
				// ------
				if (lr2UtilCheckValue != null)
				{
					sb.append(Base64.getChars("", 21 - 5) + lr2UtilCheckValue[0] + "");
					sb.append(Base64.getChars("", 12 - 46) + lr2UtilCheckValue[1] + "");
					sb.append(Base64.getChars("", 11 * 35) + lr2UtilCheckValue[2] + "");
				}
				// Drops the final character of the last field written before the closing text is
				// appended.
				sb.setLength(sb.length()-1);
				sb.append("");

				// ------
				lst = server.getLicenseTracker(3);
				byte[] lc15 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lc15, 0, lc15.length);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					lc15[k] ^= key1a[(k + 11) % key1a.length];
				}
				// Tracker 3 is read only after the first section is finished and is used only as
				// an on/off choice in sb2.
				lr3State = lst.getAndClear(lc15);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (lc15[k] != lc1[k])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.replace(370 / 114, "") + lc15[k] + "" + lc1[k]);
						System.exit(1);
					}
				}

				// Second section: one choice from sec1WOWZEnc (needs 2), then, when tracker 3
				// returned a result, a choice on whether its element [1] is above 0.
				StringBuffer sb2 = new StringBuffer();
				sb2.append("");
				sb2.append(Base64.getChars("", 35 + 114));
				sb2.append(Base64.getChars("", 1442 / 221) + (sec1WOWZEnc >= 2 ? FileChunk.replace(98 + 3, "") : FileChunk.replace(44 - -3, "")) + "");
				if (lr3State != null)
				{
					sb2.append(Base64.getChars("", 19 - 42) + (lr3State[1] > 0L ? FileChunk.replace(36 - -27, "") : Base64.getChars("", 13 * 53)) + "");
				}
				sb2.setLength(sb2.length()-1);
				sb2.append("");

				// ------
				lst = server.getLicenseTracker(4);
				byte[] lc16 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lc16, 0, lc16.length);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					lc16[k] ^= key1a[(k + 11) % key1a.length];
				}
				lr4State = lst.getAndClear(lc16);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (lc16[k] != lc1[k])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 29 * 15) + lc16[k] + "" + lc1[k]);
						System.exit(1);
					}
				}
				// ------
				lst = server.getLicenseTracker(9);
				byte[] lc17 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lc17, 0, lc17.length);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					lc17[k] ^= key1a[(k + 11) % key1a.length];
				}
				lr9State = lst.getAndClear(lc17);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (lc17[k] != lc1[k])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.replace(37 * 47, "") + lc17[k] + "" + lc1[k]);
						System.exit(1);
					}
				}
				// ------
				lst = server.getLicenseTracker(5);
				byte[] lc18 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lc18, 0, lc18.length);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					lc18[k] ^= key1a[(k + 11) % key1a.length];
				}
				lr5State = lst.getAndClear(lc18);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (lc18[k] != lc1[k])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 100 + 34) + lc18[k] + "" + lc1[k]);
						System.exit(1);
					}
				}
				// ------
				lst = server.getLicenseTracker(10);
				byte[] lc19 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lc19, 0, lc19.length);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					lc19[k] ^= key1a[(k + 11) % key1a.length];
				}
				lr10State = lst.getAndClear(lc19);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (lc19[k] != lc1[k])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.replace(-18 - -48, "") + lc19[k] + "" + lc1[k]);
						System.exit(1);
					}
				}
				// ------
				lst = server.getLicenseTracker(6);
				byte[] lc20 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lc20, 0, lc20.length);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					lc20[k] ^= key1a[(k + 11) % key1a.length];
				}
				lr6State = lst.getAndClear(lc20);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (lc20[k] != lc1[k])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.replace(659 / 118, "") + lc20[k] + "" + lc1[k]);
						System.exit(1);
					}
				}
				// ------
				lst = server.getLicenseTracker(7);
				byte[] lc21 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lc21, 0, lc21.length);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					lc21[k] ^= key1a[(k + 11) % key1a.length];
				}
				lr7State = lst.getAndClear(lc21);
				for (k = 0; k < ModuleConnect.lc.length; k++)
				{
					if (lc21[k] != lc1[k])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 306 / 69) + lc21[k] + "" + lc1[k]);
						System.exit(1);
					}
				}

				// Third section: a choice from gopCoder (needs 2), then for trackers 4, 5, 6, 7, 9
				// and 10 in that order, each non-null result reduced to a choice on whether
				// element [1] is above 0.
				StringBuffer sb3 = new StringBuffer();
				sb3.append("");
				sb3.append(FileChunk.replace(267 / 55, ""));
				sb3.append(Base64.getChars("", 1597 / 250) + (gopCoder >= 2 ? FileChunk.replace(381 / 99, "") : FileChunk.replace(57 * 25, "")) + "");
				if (lr4State != null)
				{
					sb3.append(FileChunk.replace(541 / 132, "") + (lr4State[1] > 0L ? Base64.getChars("", 6 - 32) : FileChunk.replace(767 / 226, "")) + "");
				}
				if (lr5State != null)
				{
					sb3.append(FileChunk.replace(47 * 57, "") + (lr5State[1] > 0L ? Base64.getChars("", 449 / 95) : FileChunk.replace(60 - -41, "")) + "");
				}
				if (lr6State != null)
				{
					sb3.append(Base64.getChars("", -38 - 53) + (lr6State[1] > 0L ? FileChunk.replace(-60 - 28, "") : FileChunk.replace(60 + 23, "")) + "");
				}
				if (lr7State != null)
				{
					sb3.append(Base64.getChars("", 49 * 19) + (lr7State[1] > 0L ? FileChunk.replace(2 + 2, "") : Base64.getChars("", 44 + 106)) + "");
				}
				if (lr9State != null)
				{
					sb3.append(FileChunk.replace(-7 - -28, "") + (lr9State[1] > 0L ? FileChunk.replace(1437 / 213, "") : Base64.getChars("", 1196 / 176)) + "");
				}
				if (lr10State != null)
				{
					sb3.append(Base64.getChars("", 17 - -13) + (lr10State[1] > 0L ? Base64.getChars("", 38 + 92) : Base64.getChars("", 722 / 104)) + "");
				}
				sb3.setLength(sb3.length()-1);
				sb3.append("");

				// ------
				StringBuffer sb4 = new StringBuffer();
				sb4.append("");
				sb4.append(FileChunk.replace(482 / 107, ""));
				if (lrProtocolUsageShared != null)
				{
					sb4.append(Base64.getChars("", 14 + 66) + lrProtocolUsageShared[1][0] + "");
					sb4.append(Base64.getChars("", 102 + 34) + lrProtocolUsageShared[1][1] + "");
					sb4.append(FileChunk.replace(29 - 3, "") + lrProtocolUsageShared[1][2] + "");
					sb4.append(Base64.getChars("", 21 * 25) + lrProtocolUsageShared[1][3] + "");
					sb4.append(Base64.getChars("", 70 + 65) + lrProtocolUsageShared[1][4] + "");
					sb4.append(Base64.getChars("", 338 / 85) + lrProtocolUsageShared[1][5] + "");
					sb4.append(FileChunk.replace(53 * 63, "") + lrProtocolUsageShared[1][6] + "");
					sb4.append(Base64.getChars("", 41 * 3) + lrProtocolUsageShared[1][7] + "");
					sb4.append(Base64.getChars("", 27 * 11) + lrProtocolUsageShared[1][8] + "");
					sb4.append(Base64.getChars("", 80 + 41) + lrProtocolUsageShared[1][9] + "");
					sb4.append(Base64.getChars("", 33 * 57) + lrProtocolUsageShared[1][10] + "");
					// The last character is trimmed only when the table was present, so an absent
					// table leaves the section as just its opening texts.
					sb4.setLength(sb4.length()-1);
				}
				sb4.append("");

				// The sections are joined in the order sb, sb2, sb3, sb4 between looked-up texts;
				// this is what buildInfoReport appends as one line.
				lstring = "" + sb.toString() + "" + sb2.toString() + "" + sb3.toString() + "" + sb4.toString() + "";
			}
		}
		catch (Exception e)
		{
		}

		return lstring;
	}

	/**
	 * The backlog file is the server home path from Bootstrap.getServerHome(2) plus a fixed
	 * suffix; null when no home path is known, and every backlog method then does nothing.
	 */
	private final File getLogFile()
	{
		File fd = null;
		String loggingPath = Bootstrap.getServerHome(2);
		if(loggingPath != null) 
		{
			loggingPath += FileChunk.replace(434 / 91, "");
			fd = new File(loggingPath);
		}
		
		return fd;
	}
		
	/**
	 * Tests that the backlog file can be appended to and read back: it writes a line of a fixed
	 * prefix plus a random long, then reads every non-blank line and returns true only if that
	 * exact line is found. Write or read errors make the result false, and the probe line stays in
	 * the file.
	 */
	private final boolean verifyLogFile()
	{
		boolean canLog = false;
		try
		{
			File fd = getLogFile();
			if(fd != null)
			{
				// The random part can be negative, e.g. nextLong() returning -42 gives the prefix
				// followed by "-42".
				long iRandom = new Random(System.currentTimeMillis()).nextLong();
				String logID = Base64.getChars("", -5 - -55) + iRandom;
				FileWriter fw = null;
				BufferedWriter out = null;
				try
				{
					fw = new FileWriter(fd, true);
					out = new BufferedWriter(fw);
					out.write(logID + "\n");
				}
				catch (Exception e)
				{
				}
				
				// Closing the BufferedWriter flushes it; without this close before reading, the
				// probe line could still be in the buffer and the check would fail.
				try
				{
					if(out != null)
						out.close();
					out = null;
					fw = null;
				}
				catch(Exception e)
				{
				}
				
				// read			
				List<String> logList = new ArrayList<String>();
				BufferedReader in = null;
				try
				{
					in = new BufferedReader(new FileReader(fd));
					
					String line = null;
					while ((line = in.readLine()) != null)
					{
						line = line.trim();
						
						if(line.length() <= 0)
							continue;
						
						if(!line.startsWith(""))
							continue;
						
						logList.add(line);
					}
				}
				catch (Exception e)
				{
				}
				
				try
				{
					if(in != null)
						in.close();
				}
				catch(Exception e)
				{
				}

				// Lines were trimmed when read, and the probe was written with only a trailing
				// newline, so an exact match is possible.
				if(logList.contains(logID))
					canLog = true;
			}
		}
		catch(Exception e)
		{
			canLog = false;
		}
		
		return canLog;
	}

	/**
	 * Reads every non-blank line of the backlog file, deletes the file, then decodes each line
	 * into a DelayedLogLine. The delete happens whether or not any line decodes, so entries
	 * survive only if a caller writes them back, as saveDelayedLogLines does.
	 */
	private final List<DelayedLogLine> loadDelayedLogLines()
	{
		List<DelayedLogLine> dlLog = new ArrayList<DelayedLogLine>();
		
		try
		{
			File fd = getLogFile();
			
			if(fd != null && fd.exists())
			{
				// read			
				List<String> logLines = new ArrayList<String>();
				BufferedReader in = null;
				try
				{
					in = new BufferedReader(new FileReader(fd));
					
					String line = null;
					while ((line = in.readLine()) != null)
					{
						line = line.trim();
						
						if(line.length() <= 0)
							continue;
						
						if(line.startsWith(""))
							continue;
						
						logLines.add(line);
					}
				}
				catch (Exception e)
				{
				}
				
				try
				{
					if(in != null)
						in.close();
				}
				catch(Exception e)
				{
				}
				
				try
				{
					// Deleting here means a later failure to decode loses those lines; checkHost
					// and saveDelayedLogLines rely on the file being empty after this call.
					fd.delete();
				}
				catch(Exception e)
				{
				}
				
				if(logLines.size() > 0)
				{
					// Without an admin GUID the lines were already read and the file deleted, but
					// nothing is returned.
					String adminGuid = Server.getInstance().getAdminGUID();
					if(adminGuid != null)
					{
						// The 16-byte key is the MD5 of the admin GUID plus a looked-up suffix,
						// the same derivation saveDelayedLogLines uses, so entries only decode
						// under the same admin GUID.
						byte[] key = MD5DigestUtils.generateHashBytes(adminGuid + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
	        	    	Iterator<String> logIterator = logLines.iterator();
	        			while(logIterator.hasNext())
	        			{
	        				String logLine = logIterator.next();
	        				try
	        				{
	        					// A new RC4 object is keyed for each line, matching
	        					// saveDelayedLogLines, which also creates one per line.
	        					RC4 rc4 = new RC4();
	        					rc4.setKey(key, 0, 16);
	        					// A line that is not valid hex throws here, is caught, and the raw
	        					// text is then tested against the prefix and suffix unchanged.
	        					byte[] utfstr = BufferUtils.decodeHexString(logLine);
	        					rc4.encrypt(utfstr, 0, utfstr.length);
	        					logLine = new String(utfstr);
	        				}
	        				catch(Exception e)
	        				{
	        				}
	        				
	        				if(logLine != null && logLine.startsWith(FileChunk.replace(37 - 52, "")) &&
	        						logLine.endsWith(Base64.getChars("", 862 / 213)))
	        				{
	        					// At least four fields are needed: field 2 is the time in epoch
	        					// milliseconds and field 3 the Base64 message. A bad timestamp
	        					// falls back to 0, which becomes the start of the epoch.
	        					String[] logParts = logLine.split(Base64.getChars("", -66 - 26));
	        					if(logParts.length >= 4)
	        					{
	        						long timestamp = 0L;
	        						try
	        						{
	        							timestamp = Long.parseLong(logParts[2]);
	        						}
	        						catch (Exception e)
	        						{
	        						}
	        						
	        						Date logTime = null;
	        						String logMessage = null;
	        						try
	        						{
		        						logTime = new Date(timestamp);
		        						logMessage = new String(Base64.decode(logParts[3]));
	        						}
	        						catch (Exception e)
	        						{
	        						}
	        						
	        						if(logTime != null && logMessage != null)
	        						{
		        	    				DelayedLogLine dlLine = new DelayedLogLine();
		        	    				// The formatted time uses the GMT zone with a fixed
		        	    				// suffix; it is what sendReport adds as the delayed time.
		        	    				FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.getChars("", -19 - -40), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
		        	    				dlLine.timestamp = logTime;
		        	    				dlLine.formattedTime = dateFormat.format(logTime) + Base64.getChars("", 57 * 53);
		        	    				dlLine.message = logMessage;
		        	    				dlLog.add(dlLine);
	        						}
	        					}
	        				}
	        			}
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return dlLog;
	}
	
	/**
	 * Merges the existing backlog (read through loadDelayedLogLines, which deletes the file) with
	 * the new entries, keeps the newest ten by dropping from the front, and writes each as an
	 * encrypted hex line. Example: 8 entries on disk plus 4 new make 12, so the two oldest disk
	 * entries are removed. Without an admin GUID the existing file is left as it is and nothing is
	 * saved.
	 */
	private final void saveDelayedLogLines(List<DelayedLogLine> delayedList)
	{
		try
		{
			File fd = getLogFile();
			
			if(fd != null)
			{
				String adminGuid = Server.getInstance().getAdminGUID();
				if(adminGuid != null)
				{
					List<DelayedLogLine> fullList = loadDelayedLogLines();
					if(fullList != null)
					{
						fullList.addAll(delayedList);
						// Front removal keeps order: entries from disk come first and the new ones
						// last, so the oldest go first.
						while(fullList.size() > 10)
							fullList.remove(0);

						byte[] key = MD5DigestUtils.generateHashBytes(adminGuid + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						FileWriter fw = null;
						BufferedWriter out = null;
						try
						{
							// Append mode, but after the delete in loadDelayedLogLines the file
							// starts empty, so this writes the merged list as the whole file.
							fw = new FileWriter(fd, true);
							out = new BufferedWriter(fw);
							
							Iterator<DelayedLogLine> logIterator = fullList.iterator();
							while(logIterator.hasNext())
							{
								DelayedLogLine logLine = logIterator.next();
								// Entries without a message or timestamp are skipped and so
								// dropped from the backlog.
								if(logLine.message == null || logLine.timestamp == null)
									continue;
								
								String logLineB64 = Base64.encodeBytes(logLine.message.getBytes(), 8);
								
								// Builds the plain line that loadDelayedLogLines later splits,
								// with the epoch milliseconds and the Base64 message in the
								// positions it reads.
								String logLineEnc = Base64.getChars("", -20 - -17) + logLine.timestamp.getTime() + "" + logLineB64 + FileChunk.replace(3 * 41, "");

								RC4 rc4 = new RC4();
								rc4.setKey(key, 0, 16);
								byte[] utfstr = logLineEnc.getBytes();
								rc4.encrypt(utfstr, 0, utfstr.length);
								// The encrypted bytes are written as hex so each entry stays on
								// one text line.
								logLineEnc = BufferUtils.encodeHexString(utfstr);

								out.write(logLineEnc + "\n");
							}
						}
						catch (Exception e)
						{
						}
						
						try
						{
							if(out != null)
								out.close();
							out = null;
							fw = null;
						}
						catch(Exception e)
						{
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Fourth step. Appends a delayed-or-fresh flag line and, for delayed entries, their formatted
	 * time to sb, encodes the whole text through session.encodeToStr and sends it as the request
	 * body with a looked-up method. Returns 0 on the expected status, 4 on transport failure, 5 on
	 * another status and 1 on other exceptions. The caller's StringBuffer is modified.
	 */
	private final int sendReport(String scriptURL, SubSes session, StringBuffer sb, boolean delayed, String delayedTime)
	{
		int err = 1;
		try
		{
			Map<String, List<String>> returnHeaderSet = new HashMap<String, List<String>>();
			Map<String, String> headerSet = new HashMap<String, String>();
			Map<String, String> parameterSet = new HashMap<String, String>();

			parameterSet.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			parameterSet.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));

			String query = buildQuery(parameterSet);
			headerSet.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), query);
			headerSet.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());

			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (delayed?Base64.getChars("", 31 - -2):Base64.getChars("", 11 - -64)) + "\n");
			if(delayed)
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + delayedTime + "\n");

			byte[] vi = sb.toString().getBytes();
			String encStr = session.encodeToStr(vi, 0, vi.length);

			try
			{
				sendRequest(scriptURL, Base64.getChars("", 384 / 95), encStr.getBytes(), headerSet, returnHeaderSet);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map<String, String> returnHeaderValues = session.processHeaders(returnHeaderSet);

			String statusCode = returnHeaderValues.get(Base64.getChars("", 3 + 7));
			if (!statusCode.equals(Base64.getChars("", 16 - -59)))
				return 5;

			err = 0;
		}
		catch (Exception e)
		{
			return err;
		}

		return err;
	}

	/**
	 * Rebuilds the expected bytes as lc XOR an sinfo key starting at offset 11 and compares ltrc1
	 * with them byte by byte. Each differing byte prints the tamper warning and ends the process
	 * unless the decoded sinfo text holds a marker; with the marker the loop goes on, so the
	 * warning repeats once per differing byte. ltrc1 must be at least lc.length long or the loop
	 * throws.
	 */
	private final void verifyChecksum(byte[] ltrc1)
	{
		byte[] ltrc2 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, ltrc2, 0, ltrc2.length);
		
		byte[] lrpk = ((BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("", 380 / 85))).toByteArray();

		for (int i = 0; i < ltrc2.length; i++)
		{
			ltrc2[i] ^= lrpk[(i + 11) % lrpk.length];
		}

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			if (ltrc1[i] != ltrc2[i])
			{
				printTamperWarning();
				String sinfoKey = (String)MediaStreamBase.sinfo.get("");
		        String st3 = RTMPRequestAdapter.fN(ModuleConnect.getN(126));
				if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey).indexOf(st3) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.replace(38 - 63, ""));
					System.exit(1);
				}
			}
		}
	}

	/**
	 * Periodic trigger: starts a daemon MR thread only when cs() has succeeded once, no check is
	 * running, and checkInterval ms have passed since lastCheckTime. Setting lastCheckTime before
	 * the start means other callers in the same interval return at once. Example: with a one-hour
	 * interval and a last check at t, a call at t + 59 minutes does nothing and one at t + 60
	 * minutes starts a thread.
	 */
	public void pg()
	{
		try
		{
			long currentTime = System.currentTimeMillis();
			
			synchronized(this)
			{
				if(lastCheckTime != -1 && !checkRunning && (currentTime - lastCheckTime) >= checkInterval)
				{
					lastCheckTime = currentTime;
					checkRunning = true;
					
					checkThread = new MR(this);
					// As a daemon the check thread does not keep the JVM alive at shutdown.
					checkThread.setDaemon(true);
					checkThread.start();
				}
			}
		}
		catch(Exception e)
		{
		}
	}
	
	private final void reportFailure(int fcOrig, String fc)
	{
		String result = "";
		for(int i = 67; i <= 76; i++)
		{
			String instr = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			
			if(instr.trim().equals(""))
				continue;
			
			System.out.println(instr);
			if(!instr.endsWith(" "))
				instr += " ";
			result += instr;
		}
		if(fc == null)
			fc = "" + fcOrig + Base64.getChars("", 47 * 9) + result;
		else
			fc = "" + fc + Base64.getChars("", 5 * 25) + result;
		// Removes the single trailing space left by the joining loop before logging.
		if(fc.endsWith(" "))
			fc = fc.substring(0, fc.length()-1);
		WMSLoggerFactory.getLogger(null).error(fc);
	}
	
	private final void printTamperWarning()
	{
		String result = "";
		for(int i = 86; i <= 94; i++)
		{
			String instr = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			
			if(instr.trim().equals(""))
				continue;
			
			System.out.println(instr);
			if(!instr.endsWith(" "))
				instr += " ";
			result += instr;
		}
		
		if(result.endsWith(" "))
			result = result.substring(0, result.length()-1);
		
		WMSLoggerFactory.getLogger(null).error(result);
	}

	private final void printLicenseWarning()
	{
		String result = "";
		for(int i = 77; i <= 85; i++)
		{
			String instr = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			
			if(instr.trim().equals(""))
				continue;
			
			System.out.println(instr);
			if(!instr.endsWith(" "))
				instr += " ";
			result += instr;
		}
		
		if(result.endsWith(" "))
			result = result.substring(0, result.length()-1);
		
		WMSLoggerFactory.getLogger(null).error(result);
	}

    /**
     * Entry point for the first check, given the checksum bytes. Order matters: verifyChecksum may
     * end the process first, and collectSystemInfo must run before runChecks because checkHost
     * copies its fields into each session. Codes 3 and 7 are kept as they are; other failures
     * become 0 when the decoded sinfo text holds a marker.
     */
    public void cs(byte[] ltrc1)
    {
		verifyChecksum(ltrc1);
		collectSystemInfo();
		int ltrcField = 0;
		
		int resultCode = runChecks();
		
		if(resultCode != 0)
		{
			try
			{
				// A signature or bundle mismatch is not turned into success, whatever the sinfo
				// text holds.
				if(resultCode == 3 || resultCode == 7)
					;
				else
				{
			        String sinfoKey = (String)MediaStreamBase.sinfo.get("");
			        String st3 = RTMPRequestAdapter.fN(ModuleConnect.getN(126));
					if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey).indexOf(st3) >= 0)
					{
						resultCode = 0;
					}
				}
			}
			catch(Exception e)
			{
			}
		}
		
		try
		{
            String sinfoKey = (String)MediaStreamBase.sinfo.get("");
            String st3 = RTMPRequestAdapter.fN(ModuleConnect.getN(128));
			String sinfoText = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey);
			if (sinfoText.indexOf(st3) >= 0)
			{
				// The interval is the two characters 8 to 9 places after the marker's start, in
				// hours. Example: "12" gives 12 * 60 * 60 * 1000 = 43,200,000 ms; non-numeric text
				// gives 1 hour, and text too short for substring throws, leaving the interval
				// unchanged.
				int ep = sinfoText.indexOf(st3);
				int interval = 1;
				String interval1 = sinfoText.substring(ep+8, ep+10);
				try
				{
					interval = Integer.parseInt(interval1);
				}
				catch(Exception e)
				{
					interval = 1;
				}
				
				// set how often we should run the tests
				checkInterval = (interval*60*60*1000);
			}
		}
		catch(Exception e)
		{
		}
		
		// The interval update above runs even when the check failed, so a failed cs() still sets
		// how often pg() would run once lastCheckTime is set.
		if(resultCode != 0)
		{
			switch(resultCode)
			{
    			case 3:
    			case 7:
    				printTamperWarning();
    				break;
    			default:
    				printLicenseWarning();
    				break;
			}
		}
		// Only a zero result changes ltrc1, registers it and sets lastCheckTime; without that,
		// pg() stays inactive.
		if(resultCode == 0)
		{
			byte[] lc = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(1536 / 220, ""))).toByteArray();
			// ltrc1 is XORed in place with another sinfo key starting at offset 8, so the caller
			// sees the changed array.
			for(int i = 0; i < ltrc1.length; i++)
			{
				ltrc1[i] ^= lc[(i+8) % lc.length];	
			}
			
			@SuppressWarnings("unchecked")
			Map<String, Object> tsinfo = (Map<String, Object>)MediaStreamBase.sinfo.get(FileChunk.replace(52 + 35, ""));
			if(tsinfo != null)
			{
				Set<String> tsinfoSet = tsinfo.keySet();
				Iterator<String> tsinfoIterator = tsinfoSet.iterator();
				while(tsinfoIterator.hasNext())
				{
					String tsString = tsinfoIterator.next();
					if(tsString.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						@SuppressWarnings("unchecked")
						List<Object> tsChk = (List<Object>)tsinfo.get(tsString);
						// A copy is registered rather than ltrc1 itself, and each matching key
						// adds two items, the copy and this object, while holding the list's lock.
						byte[] ltrc = new byte[ltrc1.length];
						System.arraycopy(ltrc1, 0, ltrc, 0, ltrc1.length);
						synchronized(tsChk)
						{
							tsChk.add(ltrc);
							tsChk.add(this);	
						}
					}
				}
			}
			
			// Setting lastCheckTime away from -1 is what allows pg() to schedule later checks.
			synchronized(this)
			{
				lastCheckTime = System.currentTimeMillis();
			}
		}
    }
	
	/**
	 * Gathers the version string, serial number, sorted MAC list and both GUIDs, and stores them
	 * in fields only at the end. A failed interface enumeration reports failure 6 and ends the
	 * process unless the decoded sinfo text holds a marker; if it continues, macAddress becomes
	 * null.
	 */
	private final void collectSystemInfo()
	{
		// Combines a prefix with the release version and build number, joined by a looked-up
		// separator.
		String version = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.getChars("", 1044 / 207) + ReleaseInfo.getBuildNumber();
		String macList = null;

		// try for serial number
		String serial = null;
		serial = (String)MediaStreamBase.sinfo.get(Base64.getChars("", 485 / 133));

		// get the MAC address
		try
		{ 
	        String sinfoKey = (String)MediaStreamBase.sinfo.get(""); 
			SortedSet<String> addressSet = new TreeSet<String>();
			
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			String address = null;

			while(e.hasMoreElements())
			{
				try
				{
					// Each null test below reports a numbered failure through reportFailure and
					// ends the process unless the decoded sinfo text holds a marker; any exception
					// inside this block only skips the current interface.
					NetworkInterface nic = e.nextElement();
					if(nic == null)
					{
						reportFailure(1, null);
						if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.replace(17 * 61, ""));
							System.exit(1);
						}
					}
					
					Class<?> niClass = nic.getClass();
					if(niClass == null)
					{
						reportFailure(2, null);
						if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 287 / 60));
							System.exit(1);
						}
					}
					Method niMethod = niClass.getMethod(FileChunk.replace(623 / 165, ""));
					if(niMethod == null)
					{
						reportFailure(3, null);
						if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.getChars("", -37 - 14));
							System.exit(1);
						}
					}
					
					// The hardware address is fetched by calling a looked-up method on the
					// interface through reflection; a null result skips the interface.
					byte[] mac = (byte[])niMethod.invoke(nic);
					if(mac == null) // loopback device
						continue;

					boolean allZero = true;
					address = null;
					// Each byte becomes upper-case hex of its unsigned value, e.g. -1 & 0xFF = 255
					// gives "FF"; an address whose bytes are all zero is not added.
					for (int i = 0; i < mac.length; i++)
					{
						if((mac[i] & 0x00FF) > 0)
							allZero = false;
						String addressPartial = Integer.toHexString(mac[i] & 0x00FF).toUpperCase();
						if(addressPartial.length() < 2)
							addressPartial = "" + addressPartial;
						address = (i > 0?(address+""):"") + addressPartial;
					}
					
					if(allZero == false)
						addressSet.add(address);
				}
				catch(Exception e2)
				{

				}

			}
			
			// The TreeSet keeps addresses sorted and unique, so the list is the same whatever
			// order the interfaces are enumerated in.
			Iterator<String> addressIterator = addressSet.iterator();
			while(addressIterator.hasNext())
			{
				address = addressIterator.next();
				if(macList == null)
					macList = "";
				else
					macList += "";
				macList += address;
			}

			// A looked-up fallback is used when no interface gave a usable address.
			if(macList == null)
				macList = Base64.getChars("", -51 - 23);
		}
		catch(Exception e)
		{
			reportFailure(6, null);
			String sinfoKey = (String)MediaStreamBase.sinfo.get("");
			if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.replace(53 * 11, ""));
				System.exit(1);
			}
		}
		
		wowzaProVersion = version;
		macAddress = macList;
		serialNumber = serial;
		
		// The GUIDs are read on every call, so later reports pick up any change on the server.
		serverGuid = Server.getInstance().getServerGUID();
		sessionGuid = Server.getInstance().getSessionGUID();
	}
	
	/**
	 * Picks one host list and a parallel address list, switching to an alternate pair when a
	 * system property matches a looked-up value, then tries hosts in order with checkHost. Returns
	 * the code of the last host tried; when every host failed at negotiate or key exchange and the
	 * backlog file is usable, the info report is saved for a later attempt.
	 */
	private final int runChecks()
	{
        String modeProperty = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
    	String hostNames = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
    	String hostAddresses = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
    	
    	if(modeProperty != null && modeProperty.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
    	{
        	hostNames = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
        	hostAddresses = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
    	}
    	
    	String[] hostList = hostNames.split(Base64.getChars("", 509 / 158));
    	String[] addressList = hostAddresses.split(Base64.getChars("", 27 - 9));
    	boolean all_failed = true;
    	int err = 1;
        
    	// test connectivity
    	int i = 0;
    	for(; i < hostList.length; i++)
        {
        	String ip = null;
        	
        	try
        	{
        		// A failed lookup falls back to the entry at the same index in addressList, which
        		// must be at least as long as hostList.
        		ip = java.net.Inet4Address.getByName(hostList[i]).getHostAddress();
        	}
        	catch(Exception e)
        	{
        		
        	}
        	if(ip == null)
        		ip = addressList[i];
        	
    		CSIResults results = new CSIResults();
        	err = checkHost(ip, results);
        	
        	// all_failed stays true only while every host's status is 1 or 2, i.e. failed at
        	// negotiate or key exchange; a host reaching validation or beyond counts as reached.
        	if(results.status <= 0 || results.status > 2)
        		all_failed = false;
        	
        	// Stops at the first success or signature or bundle mismatch; other codes try the next
        	// host. Example: host 1 returns 4, host 2 returns 0, so the loop ends with err 0 and i
        	// at 1.
        	if(err == 0 || err == 3 || err == 7)
        		break;
        }
        
        // A backlog entry is written only when the loop ran through every host and all of them
        // failed early; the report is built from a new session that never negotiated.
        if (i == hostList.length && all_failed)
        {
        	// see if logging is allowed
        	if(verifyLogFile())
        	{
        		// build report
      			SubSes session = new SubSes();
      			session.setSerialNumber(serialNumber);
      			session.setMacAddress(macAddress);
      			session.setWowzaProVersion(wowzaProVersion);
      			
      			StringBuffer sb = buildInfoReport(session);
        		if(sb != null)
        		{
        			// save the report for a later check
        			List<DelayedLogLine> delayedList = new ArrayList<DelayedLogLine>();

        			DelayedLogLine dvc = new DelayedLogLine();
        			dvc.message = sb.toString();
        			dvc.timestamp = new Date();
        			delayedList.add(dvc);
                	
                	saveDelayedLogLines(delayedList);
        		}
        	}
        }
        
        return err;
	}
	
	/**
	 * Runs the four steps against one host, each step only when the one before returned 0, with
	 * the URL built from a prefix, the node address and a suffix. After validation the backlog is
	 * sent entry by entry while err stays 0; after the first failed send, the remaining entries
	 * and the fresh report go to delayedRetry and are saved. Example: 3 backlog entries and the
	 * second send fails, so the third and the new report are saved.
	 */
	private final int checkHost(String csiNode, CSIResults results)
	{
		int err = 1;
		SubSes session = new SubSes();

		session.setSerialNumber(serialNumber);
		session.setMacAddress(macAddress);
		session.setWowzaProVersion(wowzaProVersion);

		String scriptURL = Base64.getChars("", 1363 / 199) + csiNode + RTMPRequestAdapter.fN(ModuleConnect.getN(95)); 

		int resultCode = 0;
		
		try
		{
			err = negotiate(scriptURL, session);
			if (err != 0)
			{
				resultCode = 1;
			}
			else
			{
				err = exchangeKeys(scriptURL, session);
				if (err != 0)
				{
					resultCode = 2;
				}
				else
				{
					err = validateSerial(scriptURL, session);
					if (err != 0)
					{
						resultCode = 3;
					}
					else
					{
						// Loading deletes the backlog file, so entries sent without error here are
						// gone from disk.
						List<DelayedLogLine> delayedList = loadDelayedLogLines();
						List<DelayedLogLine> delayedRetry = new ArrayList<DelayedLogLine>();
						
						Iterator<DelayedLogLine> delayedListIterator = delayedList.iterator();

						while(delayedListIterator.hasNext())
						{
							DelayedLogLine dlv = delayedListIterator.next();
							StringBuffer sb = new StringBuffer(dlv.message);
							if(err == 0)
								err = sendReport(scriptURL, session, sb, true, dlv.formattedTime);
							else
								delayedRetry.add(dlv);
						}
						
						StringBuffer sb = buildInfoReport(session);
						if(err == 0)
							err = sendReport(scriptURL, session, sb, false, null);
						else
						{
			    			DelayedLogLine dvc = new DelayedLogLine();
			    			dvc.message = sb.toString();
			    			dvc.timestamp = new Date();
			    			delayedRetry.add(dvc);
						}
						
						if(delayedRetry.size() > 0)
							saveDelayedLogLines(delayedRetry);

						if (err != 0)
						{
							resultCode = 4;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		// status is set even after an exception, holding the last stage reached.
		results.status = resultCode;

		String sinfoKey = (String)MediaStreamBase.sinfo.get(""); 
		String sinfoVal = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey);
		// When the decoded sinfo text holds a marker, two bounds r1 and r2 are read from a
		// matching entry and the date of the last response, formatted as a number, must lie within
		// them, or the process logs an error and exits with status 0. If no entry matches, both
		// stay 0, so any positive date value is outside the window. Parse errors here are not
		// caught in this method.
		if (sinfoVal.indexOf(FileChunk.replace(53 * 17, "")) >= 0)
		{
			int r1 = 0;
			int r2 = 0;
			
			String[] wlist = sinfoVal.split(Base64.getChars("", 126 - 86));
			for (int i = 0; i < wlist.length; i++)
			{
				String[] sl3 = wlist[i].split(Base64.getChars("", 755 / 158));
				if (sl3.length == 2 && sl3[0].equals(""))
				{
					String[] sl4 = sl3[1].split(Base64.getChars("", 551 / 100));
					if (sl4.length == 2)
					{
						// Each bound is a looked-up prefix joined to one half of the entry before
						// parsing.
						r1 = Integer.parseInt(FileChunk.replace(410 / 69, "") + sl4[0]);
						r2 = Integer.parseInt(FileChunk.replace(15 * 27, "") + sl4[1]);
					}
				}
			}
			
			Date lastResponseDate = session.getLastHeaderDate();
			// With no response date, as when no request got through, the window check is skipped.
			if (lastResponseDate != null)
			{
				// get a numeric value for the date...
				int dateValue = Integer.parseInt(FastDateFormat.getInstance(FileChunk.replace(647 / 183, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(lastResponseDate));
				if (dateValue < r1 || dateValue > r2)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(0);
				}
			}
		}
		return err;
	}
	
	/**
	 * Background thread that runs runChecks once for pg(), then clears checkRunning and
	 * checkThread under the owner's lock so the next interval can start a new one. A result of 7
	 * logs an error and ends the process with status 1; other results are ignored, and
	 * lastCheckTime keeps the value pg() set at the start.
	 */
	class MR extends Thread
	{
		SubCL owner = null;
		
		public MR(SubCL ownerObj)
		{
			owner = ownerObj;
		}
		
		@Override
		public void run()
		{
			int err = owner.runChecks();
			// The lock is the same one pg() takes, so pg() cannot see checkRunning still true
			// while this thread has already finished.
			synchronized(owner)
			{
				owner.checkRunning = false;
				owner.checkThread = null;
			}
			if(err == 7)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.replace(75 - 40, ""));
				System.exit(1);
			}
		}
	}
}
