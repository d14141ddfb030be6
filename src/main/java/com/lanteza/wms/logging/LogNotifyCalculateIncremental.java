/*
 * Turns cumulative per-client and per-stream counters into increments since the previous log entry
 * for the same key. Each onLog call first clears five global log values, then, for one of two
 * event kinds, reads the current totals from the global log values and builds a key. It looks up
 * or creates a ClientLogInfo or StreamLogInfo in a map that persists between calls, and writes the
 * computed increments back as global log values. Entries live until a call arrives with a
 * particular context value, which drops that key.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{
	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";
	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";
	public static final String FD_x_duration_inc = "";
	
	/**
	 * Baselines kept between calls; the client map is keyed by session id plus cipStr, and the
	 * stream map adds the stream source to that key.
	 */
	Map<String, ClientLogInfo> clientLogInfos = new HashMap<String, ClientLogInfo>();
	Map<String, StreamLogInfo> streamLogInfos = new HashMap<String, StreamLogInfo>();
	
	/**
	 * Holds the last cumulative totals seen for one client key; each setter stores the new total
	 * and returns the growth since the previous call.
	 */
	class ClientLogInfo
	{
		long csBytes = 0L;
		long scBytes = 0L;
		double duration = 0.0;
		
		public ClientLogInfo(long csBytes, long scBytes, double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}

		public long setCSBytes(long csBytes)
		{
			// Example: stored 1000, new 1500 gives 500 and stores 1500; new 800 gives 0 but still
			// stores 800, so the next delta is measured from 800.
			long change = csBytes - this.csBytes;
			this.csBytes = csBytes;
			if (change < 0)
				change = 0;
			return change;
		}	
		
		public long setSCBytes(long scBytes)
		{
			long change = scBytes - this.scBytes;
			this.scBytes = scBytes;
			if (change < 0)
				change = 0;
			return change;			
		}
		public double setDuration(double duration)
		{
			double change = duration - this.duration;
			this.duration = duration;
			if (change < 0)
				change = 0;
			// Rounds to three decimals: a change of 1.23456 becomes 1234.56, rounds to 1235, and
			// is returned as 1.235.
			return Math.round(change * 1000.0)/1000.0;			
		}
	}
	
	/**
	 * Same delta logic as ClientLogInfo, applied to stream-level totals keyed additionally by
	 * stream source.
	 */
	class StreamLogInfo
	{
		long streamCsBytes = 0L;
		long streamScBytes = 0L;
		double streamDuration = 0.0;

		public StreamLogInfo(long streamCsBytes, long streamScBytes,
				double streamDuration)
		{
			this.streamCsBytes = streamCsBytes;
			this.streamScBytes = streamScBytes;
			this.streamDuration = streamDuration;
		}

		public long setStreamCSBytes(long streamCsBytes)
		{
			long change = streamCsBytes - this.streamCsBytes;
			this.streamCsBytes = streamCsBytes;
			if (change < 0)
				change = 0;
			return change;
		}

		public long setStreamSCBytes(long streamScBytes)
		{
			long change = streamScBytes - this.streamScBytes;
			this.streamScBytes = streamScBytes;
			if (change < 0)
				change = 0;
			return change;
		}
		
		public double setDuration(double duration)
		{
			double change = duration - this.streamDuration;
			this.streamDuration = duration;
			if (change < 0)
				change = 0;
			return Math.round(change * 1000.0)/1000.0;
		}
	}
	
	public void onLog(Level level, String category, IMediaStream stream,
			String event, String context, int status, String msg)
	{
		try
		{
			// Clearing first means that an event of another kind, or a call whose reads throw,
			// leaves no increments from an earlier entry in the global values.
			WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 33 * 63));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(29 + 45, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(1137 / 192, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", -29 - 33));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(15 * 61, ""));
			
			if(event.equals(Base64.getChars("", 1196 / 196)))
			{
				String sessId = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.replace(-35 - -4, ""));
				String cipStr = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.getChars("", 54 - 3))).toString();
				String key = sessId + "" + cipStr;
				long cs_bytes = ((Long)WMSLoggerFactory.getGlobalLogValue(Base64.getChars("", -54 - 36))).longValue();
				long sc_bytes = ((Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.replace(38 - 51, ""))).longValue();
				double duration = ((Double)WMSLoggerFactory.getGlobalLogValue(FileChunk.replace(-38 - -9, ""))).doubleValue();
				ClientLogInfo cli = clientLogInfos.get(key);
				long cs_bytes_inc = 0L;
				long sc_bytes_inc = 0L;
				double x_duration_inc = 0.0;
				// The first sighting of a key only records a baseline, so all three increments are
				// published as zero.
				if(cli==null)
				{
					cli = new ClientLogInfo(cs_bytes,sc_bytes,duration);
					clientLogInfos.put(key, cli);
				}
				else
				{
					cs_bytes_inc = cli.setCSBytes(cs_bytes);
					sc_bytes_inc = cli.setSCBytes(sc_bytes);
					x_duration_inc = cli.setDuration(duration);
				}
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 31 * 35), new Long(cs_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(1373 / 221, ""), new Long(sc_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 45 - -5), new Double(x_duration_inc));
				// For this context value the baseline is dropped, so a later entry with the same
				// key starts again from zero increments.
				if(context.equals(Base64.getChars("", 105 - 30)))
					clientLogInfos.remove(key);
			}
			else if(event.equals(Base64.getChars("", 19 * 17)))
			{
				String sessId = (String)WMSLoggerFactory.getGlobalLogValue(Base64.getChars("", 57 - 62));
				// Session id, cipStr and source fall back to fixed values so a key can always be
				// built, but the byte and duration totals must be present: a null there fails the
				// cast and unboxing, and the catch block ends the call.
				if(sessId==null)
				{
					sessId = Base64.getChars("", -36 - 49);
				}
				String cipStr = Base64.getChars("", 17 * 5);
				if(WMSLoggerFactory.getGlobalLogValue(Base64.getChars("", 1133 / 162))!=null)
					cipStr = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.getChars("", 57 + 66))).toString();
				String srcStr = Base64.getChars("", -24 - -43);
				if(stream!=null)
					srcStr = stream.getSrc() + "";
				// Including the stream source lets several streams in one session keep separate
				// baselines.
				String key = sessId + "" + cipStr + "" + srcStr;
				long cs_stream_bytes = ((Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.replace(34 - -57, ""))).longValue();
				long sc_stream_bytes = ((Long)WMSLoggerFactory.getGlobalLogValue(Base64.getChars("", 192 / 52))).longValue();
				double duration = ((Double)WMSLoggerFactory.getGlobalLogValue(FileChunk.replace(47 * 61, ""))).doubleValue();
				StreamLogInfo sti = streamLogInfos.get(key);
				long streamCsBytesInc = 0L;
				long streamScBytesInc = 0L;
				double durationInc = 0.0;
				// As with clients, a new key records a baseline and publishes zero increments.
				if(sti==null)
				{
					sti = new StreamLogInfo(cs_stream_bytes,sc_stream_bytes,duration);
					streamLogInfos.put(key, sti);
				}
				else
				{
					streamCsBytesInc = sti.setStreamCSBytes(cs_stream_bytes);
					streamScBytesInc = sti.setStreamSCBytes(sc_stream_bytes);
					durationInc = sti.setDuration(duration);
				}
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 3 * 7), new Long(streamCsBytesInc));
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 1654 / 252), new Long(streamScBytesInc));
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 761 / 158), new Double(durationInc));
				if(context.equals(Base64.getChars("", 933 / 175)))
					streamLogInfos.remove(key);
			}
		}
		catch (Exception e)
		{
		}
	}

}
