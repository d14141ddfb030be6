/*
 * Builds a text report of connection and traffic counters and writes it to the HTTP response once
 * authentication passes. onHTTPRequest walks each virtual host, then its applications, then each
 * application instance. At every level it appends counters through appendConnectionCounts and
 * appendIoPerformanceCounts, then one entry per stream name found in the instance's publish list
 * or session-count maps. A count-only mode, chosen by a property or a query parameter, drops the
 * server, host, application and instance sections and writes one flat entry per stream that
 * carries the stream's host, application and instance names.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * Appends the current, total, accepted and rejected counts, each wrapped in its own fixed
	 * opening and closing fragments; the server, host, application and instance levels all reuse
	 * it.
	 */
	private final void appendConnectionCounts(StringBuffer sb, ConnectionCounter connCount)
	{
		sb.append((Base64.getChars("", 510 / 79) + connCount.getCurrent() + Base64.getChars("", 89 - 36)));
		sb.append((FileChunk.replace(1268 / 208, "") + connCount.getTotal() + Base64.getChars("", 124 - 56)));
		sb.append((Base64.getChars("", -34 - 7) + connCount.getTotalAccepted() + FileChunk.replace(31 * 29, "")));
		sb.append((Base64.getChars("", 1114 / 175) + connCount.getTotalRejected() + FileChunk.replace(63 * 23, "")));
	}

	/**
	 * Appends the incoming and outgoing byte rates in the same wrapped form.
	 */
	private final void appendIoPerformanceCounts(StringBuffer sb, IOPerformanceCounter ioPerformanceCount)
	{
		sb.append((Base64.getChars("", -45 - 58) + ioPerformanceCount.getMessagesInBytesRate() + Base64.getChars("", 1 + 52)));
		sb.append((FileChunk.replace(10 + 12, "") + ioPerformanceCount.getMessagesOutBytesRate() + Base64.getChars("", -26 - 3)));
	}

	/**
	 * Treats a missing map entry as zero, adds the value to the per-stream total and returns it so
	 * the caller can print that count. Example: entries 3, null and 2 return 3, 0 and 2 and leave
	 * myCounter.count at 5.
	 */
	private final int accumulateCount(Integer i32, MyCounter myCounter)
	{
		int countInt = (i32 == null) ? 0 : i32.intValue();
		myCounter.count += countInt;
		return countInt;
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, the handler returns without writing anything itself.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		StringBuffer sb = new StringBuffer();
		Map<String, String> paramMap = HTTPUtils.splitQueryStr(req.getQueryString());

		// The property defaults to false. The mere presence of the query parameter turns the mode
		// on whatever its value, and no parameter can turn it off once the property enables it.
		boolean connCountOnly = properties.getPropertyBoolean(Base64.getChars("", 92 - 40), false);
		if (paramMap.containsKey(Base64.getChars("", -30 - -57)))
			connCountOnly = true;

		Set<String> uniqueStreamNames = null;

		try
		{
			// Host names are read once up front; a host whose lookup returns null is skipped.
			List<String> vhostNames = VHostSingleton.getVHostNames();
			// This opening fragment is written in both modes and is matched by the closing
			// fragment after the host loop.
			sb.append(Base64.getChars("", 659 / 96));

			IServer server = Server.getInstance();
			if (!connCountOnly)
			{
				ConnectionCounter connCount = server.getConnectionCounter();
				appendConnectionCounts(sb, connCount);

				IOPerformanceCounter ioPerformanceCount = server.getIoPerformanceCounter();
				appendIoPerformanceCounts(sb, ioPerformanceCount);
			}

			for (String vhostName : vhostNames)
			{
				IVHost vhost1 = VHostSingleton.getInstance(vhostName);
				if (vhost1 != null)
				{
					if (!connCountOnly)
					{
						sb.append(Base64.getChars("", 103 - 80));
						// Each name is URL-encoded before insertion, using an encoding named by a
						// fixed string.
						sb.append(FileChunk.replace(57 * 59, "") + URLEncoder.encode(vhostName, Base64.getChars("", 44 - 1)) + Base64.getChars("", 1049 / 251));
						sb.append(Base64.getChars("", 47 * 19) + vhost1.getTimeRunningSeconds() + FileChunk.replace(25 * 61, ""));
						sb.append(Base64.getChars("", 3 - -55) + vhost1.getConnectionLimit() + Base64.getChars("", 770 / 155));

						ConnectionCounter connCount = vhost1.getConnectionCounter();
						appendConnectionCounts(sb, connCount);

						IOPerformanceCounter ioPerformanceCount = vhost1.getIoPerformanceCounter();
						appendIoPerformanceCounts(sb, ioPerformanceCount);
					}

					List<String> appNameList = vhost1.getApplicationNames();
					for (String appName : appNameList)
					{
						IApplication application = vhost1.getApplication(appName);
						// Applications and instances whose lookup returns null are skipped before
						// their opening fragment, so their closing fragment is skipped too.
						if (application == null)
							continue;

						if (!connCountOnly)
						{
							sb.append(FileChunk.replace(53 * 53, ""));
							sb.append(Base64.getChars("", 15 * 23) + URLEncoder.encode(appName, Base64.getChars("", 104 + 74)) + Base64.getChars("", 496 / 74));
							sb.append(FileChunk.replace(1188 / 174, ""));
							sb.append(Base64.getChars("", 11 * 37) + application.getTimeRunningSeconds() + Base64.getChars("", 124 - 91));

							ConnectionCounter connCount = application.getConnectionCounter();
							appendConnectionCounts(sb, connCount);

							IOPerformanceCounter ioPerformanceCount = application.getIoPerformanceCounter();
							appendIoPerformanceCounts(sb, ioPerformanceCount);
						}

						List<String> appInstNameList = application.getAppInstanceNames();
						for (String appInstName : appInstNameList)
						{
							IApplicationInstance applicationInstance = application.getAppInstance(appInstName);
							if (applicationInstance == null)
								continue;

							if (!connCountOnly)
							{
								sb.append(Base64.getChars("", 59 * 37));
								sb.append(FileChunk.replace(4 - -41, "") + URLEncoder.encode(applicationInstance.getName(), Base64.getChars("", 21 - 29)) + FileChunk.replace(125 - 77, ""));
								sb.append(Base64.getChars("", 40 + 124) + applicationInstance.getTimeRunningSeconds() + Base64.getChars("", 120 + 43));

								ConnectionCounter connCount = applicationInstance.getConnectionCounter();
								appendConnectionCounts(sb, connCount);

								IOPerformanceCounter ioPerformanceCount = applicationInstance.getIOPerformanceCounter();
								appendIoPerformanceCounts(sb, ioPerformanceCount);
							}

							// Three of these maps come from one call with different selector
							// arguments; each is kept in its own variable and printed in its own
							// fragment.
							Map<String, Integer> playStreamCounts = applicationInstance.getPlayStreamCountsByName();
							Map<String, Integer> liveStreamingSessionsCounts = applicationInstance.getHTTPStreamerSessionCountsByName(0);
							Map<String, Integer> liveChunkedStreamingSessionsCounts = applicationInstance.getHTTPStreamerSessionCountsByName(1);
							Map<String, Integer> liveStreamingV1SessionsCounts = applicationInstance.getHTTPStreamerSessionCountsByName(2);
							Map<String, Integer> rtpSessionCounts = applicationInstance.getRTPSessionCountsByName();

							List<String> publishStreamNames = applicationInstance.getStreams().getPublishStreamNames();

							// The union lists each stream once even if it appears in several
							// sources, for example published with no players. A name absent from a
							// map counts as zero for that map.
							uniqueStreamNames = new HashSet<String>();
							uniqueStreamNames.addAll(publishStreamNames);
							uniqueStreamNames.addAll(playStreamCounts.keySet());
							uniqueStreamNames.addAll(liveStreamingSessionsCounts.keySet());
							uniqueStreamNames.addAll(liveChunkedStreamingSessionsCounts.keySet());
							uniqueStreamNames.addAll(liveStreamingV1SessionsCounts.keySet());
							uniqueStreamNames.addAll(rtpSessionCounts.keySet());

							for (String streamName : uniqueStreamNames)
							{
								// A fresh counter per stream makes the total fragment the sum of
								// that stream's five counts alone; for example, play 4 and rtp 1
								// with the rest missing give 5.
								MyCounter myCounter = new MyCounter();

								if (connCountOnly)
								{
									// The counts are gathered into locals first and printed after
									// the host, application, instance and stream names, so each
									// flat entry names its own location.
									int playCount = accumulateCount(playStreamCounts.get(streamName), myCounter);
									int liveStreamV2SessionCount = accumulateCount(liveChunkedStreamingSessionsCounts.get(streamName), myCounter);
									int liveStreamSessionCount = accumulateCount(liveStreamingSessionsCounts.get(streamName), myCounter);
									int liveStreamSessionCountV1 = accumulateCount(liveStreamingV1SessionsCounts.get(streamName), myCounter);
									int rtpSessionCount = accumulateCount(rtpSessionCounts.get(streamName), myCounter);

									sb.append(FileChunk.replace(-12 - 26, ""));

									sb.append(Base64.getChars("", 57 * 23) + URLEncoder.encode(vhostName, Base64.getChars("", 21 + 51)) + Base64.getChars("", -25 - 15));
									sb.append(FileChunk.replace(939 / 136, "") + URLEncoder.encode(appName, FileChunk.replace(610 / 171, "")) + FileChunk.replace(-36 - -19, ""));
									sb.append(FileChunk.replace(51 * 31, "") + URLEncoder.encode(appInstName, Base64.getChars("", 33 * 21)) + FileChunk.replace(37 * 21, ""));
									sb.append(FileChunk.replace(1683 / 242, "") + URLEncoder.encode(streamName, FileChunk.replace(20 + 124, "")) + Base64.getChars("", 524 / 137));

									sb.append(Base64.getChars("", 9 * 23) + playCount + Base64.getChars("", 1 - -38));
									sb.append(Base64.getChars("", -9 - -59) + liveStreamV2SessionCount + FileChunk.replace(11 * 53, ""));
									sb.append(FileChunk.replace(260 / 83, "") + liveStreamSessionCountV1 + FileChunk.replace(9 * 7, ""));
									sb.append(Base64.getChars("", 1250 / 201) + liveStreamSessionCount + Base64.getChars("", 117 + 26));
									sb.append(FileChunk.replace(-28 - -56, "") + rtpSessionCount + Base64.getChars("", 334 / 66));

									sb.append(FileChunk.replace(797 / 159, "") + myCounter.count + Base64.getChars("", -4 - 28));

									sb.append(Base64.getChars("", 37 * 45));

									// This skips the nested full-mode entry, so each stream yields
									// exactly one entry in either mode.
									continue;
								}

								sb.append(Base64.getChars("", -39 - 54));

								sb.append(Base64.getChars("", 45 * 31) + URLEncoder.encode(streamName, Base64.getChars("", 617 / 150)) + FileChunk.replace(23 - 3, ""));

								// Each accumulateCount call here both prints a count and adds it
								// to the total, so the total fragment must follow all five.
								sb.append(Base64.getChars("", 2 + 72) + accumulateCount(playStreamCounts.get(streamName), myCounter) + Base64.getChars("", -40 - -24));

								sb.append(Base64.getChars("", 43 * 43) + accumulateCount(liveChunkedStreamingSessionsCounts.get(streamName), myCounter) + FileChunk.replace(910 / 230, ""));

								sb.append(FileChunk.replace(73 - 18, "") + accumulateCount(liveStreamingV1SessionsCounts.get(streamName), myCounter) + Base64.getChars("", -1 - -33));

								sb.append(FileChunk.replace(-1 + 10, "") + accumulateCount(liveStreamingSessionsCounts.get(streamName), myCounter) + Base64.getChars("", 45 * 37));

								sb.append(Base64.getChars("", -47 - 45) + accumulateCount(rtpSessionCounts.get(streamName), myCounter) + Base64.getChars("", 231 / 42));

								sb.append(Base64.getChars("", 222 / 52) + myCounter.count + FileChunk.replace(1338 / 220, ""));

								sb.append(FileChunk.replace(19 * 47, ""));
							}

							// The closing fragments for instance, application and host mirror the
							// opening ones written in full mode, which keeps the nesting balanced.
							if (!connCountOnly)
								sb.append(FileChunk.replace(61 * 23, ""));
						}

						if (!connCountOnly)
							sb.append(FileChunk.replace(1045 / 234, ""));
					}

					if (!connCountOnly)
					{
						sb.append(FileChunk.replace(-34 - 50, ""));
					}
				}
			}
			sb.append(FileChunk.replace(639 / 204, ""));
		}
		catch (Exception e)
		{
			// An exception ends the walk early; whatever was appended so far is still written
			// below.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.replace(51 * 21, "") + e.toString());
			e.printStackTrace();
		}

		try
		{
			resp.setHeader(Base64.getChars("", 29 * 55), "");
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.replace(21 - -20, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * A mutable int box that lets accumulateCount add to a per-stream total from inside the
	 * expressions that also print each count.
	 */
	class MyCounter
	{
		int count = 0;
	}
}
