package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

/**
 * Request wrapper that keeps the RTMP request message it was built from.
 */
public class HTTPStreamerRequest extends HTTPRequest
{
	private RtmpRequestMessage rtmpRequest = null;

	public HTTPStreamerRequest(RtmpRequestMessage rtmpRequest)
	{
		super(rtmpRequest);
		this.rtmpRequest = rtmpRequest;
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return rtmpRequest;
	}

	// parses a single "bytes=first-last", "bytes=first-" or "bytes=-suffix" range, null if absent or not single
	public HTTPStreamerByteRange getByteRange()
	{
		String range = getHeader("range");
		if (range == null)
			return null;
		range = range.trim();
		int eq = range.indexOf('=');
		if (eq < 0 || !range.substring(0, eq).trim().equalsIgnoreCase("bytes"))
			return null;
		String spec = range.substring(eq + 1).trim();
		int dash = spec.indexOf('-');
		if (dash < 0 || spec.indexOf(',') >= 0)
			return null;
		try
		{
			HTTPStreamerByteRange byteRange = new HTTPStreamerByteRange();
			String first = spec.substring(0, dash).trim();
			String last = spec.substring(dash + 1).trim();
			// An empty first part is the suffix form: "bytes=-500" gives start -1 and length 500,
			// the count of final bytes.
			if (first.length() == 0)
			{
				byteRange.setRangeStart(-1);
				byteRange.setRangeLen(Long.parseLong(last));
			}
			else
			{
				long start = Long.parseLong(first);
				byteRange.setRangeStart(start);
				// "bytes=100-199" gives start 100 and length 100; "bytes=100-" leaves the length
				// unset.
				if (last.length() > 0)
				{
					long end = Long.parseLong(last);
					// A reversed range is treated as not parsable, the same as an absent header.
					if (end < start)
						return null;
					byteRange.setRangeLen(end - start + 1);
				}
			}
			return byteRange;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
