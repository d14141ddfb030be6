/*
 * Tracks the health of one media stream by polling its play-packet list each time monitor() is
 * called and reducing what it finds to one of the MONITORSTATE codes. Each pass reads only packets
 * with sequence numbers newer than the last one seen. For each track type it updates the last
 * timecode and the wall-clock time of that pass, and counts timecode steps outside the configured
 * tolerances and audio/video gaps beyond the sync tolerance. A fixed order of checks then picks
 * the state. Most state is read and written under the shared lock; init or setStream must attach a
 * stream before any packets are seen, and reset() returns the monitor to NOTSTARTED.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
	/**
	 * Switched on by init when the class logger has debug enabled; when true, each monitor pass
	 * logs one summary line of its counters and timings.
	 */
	public boolean debugLog = false;

	/**
	 * Health codes: 0 is healthy, 1 is the state before the first packet and after reset(), and
	 * the rest name the failed check that monitor() chose; healthStateToName maps each code to a
	 * display name.
	 */
	public static final int MONITORSTATE_HEALTHY = 0;
	public static final int MONITORSTATE_NOTSTARTED = 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;
	
	/**
	 * monitor(), reset() and every getter and setter synchronize on this object; getLock hands it
	 * out so callers can group several calls into one consistent view.
	 */
	protected Object lock = new Object();
	
	protected IMediaStream stream = null;
	protected int healthState = MONITORSTATE_NOTSTARTED;
	
	/**
	 * Sequence number of the newest packet already processed; -1 means none, so the next pass
	 * scans the whole packet list from index 0.
	 */
	protected long lastSeq = -1;
	
	/**
	 * Last absolute timecode seen per track type, -1 until a packet of that type arrives; each new
	 * packet's timecode is compared against it to find jumps.
	 */
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	
	/**
	 * Wall-clock millis of the pass in which a packet of each type last arrived; lastNewPacketsRT
	 * is the pass that last saw any new packet, used by the stream timeout.
	 */
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	protected long lastNewPacketsRT = -1;
	
	/**
	 * firstMonitorTC is the wall clock of the first pass since construction or reset and is the
	 * baseline for every startup timeout; lastMonitorTC only feeds the logged interval between
	 * passes.
	 */
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
	
	protected boolean isStreamStarted = false;
	
	/**
	 * Running totals since reset(), raised once per offending packet rather than once per pass,
	 * and kept whether or not the matching enable flag is set.
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;
	
	/**
	 * Timeouts in milliseconds; a value of 0 or less turns that check off. By default a stream
	 * must start within 20 s and new packets must keep coming within 12 s, while the per-track
	 * timeouts are off.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;

	/**
	 * Bounds in milliseconds on the timecode step between two consecutive packets of one type: a
	 * step above Pos or below Neg counts as a breach. The enable flag only decides whether a
	 * breach changes the health state.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	
	/**
	 * Largest allowed absolute gap in milliseconds between the last video and last audio
	 * timecodes.
	 */
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	
	public MediaStreamMonitor()
	{
	}

	/**
	 * Attaches the stream without taking the lock; the debug flag is only ever switched on here,
	 * never back off.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
		{
			debugLog = true;
		}	
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Drops the stream reference; later monitor passes then see no packets, so the stream and
	 * track timeouts keep running against their old baselines.
	 */
	public void close()
	{
		stream = null;
	}
	
	/**
	 * Clears only the per-track positions, not the counters, start flag or monitor baseline;
	 * reset() uses it, and monitor() uses it when the sequence gap is larger than the packet list.
	 */
	private final void resetLastTimestamps()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;
	}
	
	public void reset()
	{
		// The reset is logged before the lock is taken, so the context string is read from
		// whatever stream is attached at that moment.
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(FileChunk.replace(9 - 52, "\u00183318\t/.8?2\r.,*0*4i:,9.8\u0016")+getStreamContext()+"]");
		synchronized (lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;
			resetLastTimestamps();
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			isStreamStarted = false;
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}
	
	/**
	 * Returns the stream's context string for log lines, or a fixed fallback text when no stream
	 * is attached.
	 */
	private final String getStreamContext()
	{
		String ret = FileChunk.replace(458 / 141, "vjnhh\u007fg");
		if (stream != null)
			ret = stream.getContextStr();
		return ret;
	}
	
	/**
	 * Runs one monitoring pass and is meant to be called repeatedly on a timer; all timing checks
	 * compare this pass's wall clock with values stored by earlier passes.
	 */
	public void monitor()
	{
		
		long monitorTC = System.currentTimeMillis();

		long difMonitorTC = 0;
		// On the first pass lastMonitorTC is -1, so the interval stays 0; the interval is only
		// written to the debug log.
		if (lastMonitorTC > 0)
			difMonitorTC = monitorTC - lastMonitorTC;
		
		lastMonitorTC = monitorTC;
		if (firstMonitorTC < 0)
			firstMonitorTC = monitorTC;

		long firstSeq = -1;
		long currentSeq = -1;
		AMFPacket packet = null;

		try
		{
			boolean isNoPackets = true;
			boolean isNewPackets = false;
			
			boolean isVideoTCPosOut = false;
			boolean isAudioTCPosOut = false;
			boolean isDataTCPosOut = false;

			boolean isVideoTCNegOut = false;
			boolean isAudioTCNegOut = false;
			boolean isDataTCNegOut = false;

			boolean isAVSyncOut = false;

			long newSeq = 0;
			
			int videoPacketCount = 0;
			int audioPacketCount = 0;
			int dataPacketCount = 0;

			long audioTCDif = 0;
			long videoTCDif = 0;
			long dataTCDif = 0;
			
			synchronized (lock)
			{
				if (stream != null)
				{
					List<AMFPacket> packets = stream.getPlayPackets();
					if (packets != null)
					{
						int len = packets.size();
						if (len > 0)
						{
							isNoPackets = false;

							// The newest packet is read first only to learn its sequence number,
							// which fixes where the scan for unseen packets starts.
							packet = packets.get(len-1);

							// start at the first packet not seen by the previous pass
							int pos = 0;
							// The offset is right only when sequence numbers in the list rise by
							// one per packet. Example: len 10, newest seq 105, lastSeq 100 gives
							// pos 10-5 = 5, so indices 5..9 (seqs 101..105) are read. If nothing
							// is new, pos equals len and the loop does not run; if the newest seq
							// is below lastSeq, pos exceeds len and nothing is read.
							if (lastSeq >= 0)
								pos = (int)(len-(packet.getSeq()-lastSeq));
							
							// A negative offset means more packets arrived than the list holds
							// (len 10, newest 120, lastSeq 100 gives -10). Continuity is lost, so
							// per-track timecodes are cleared to keep the gap from counting as a
							// tolerance breach, and the whole list is scanned.
							if (pos<0)
							{
								resetLastTimestamps();
								pos = 0;
							}
							
							for(int i=pos; i<len; i++)
							{
								packet = packets.get(i);
								long seq = packet.getSeq();
								// lastSeq moves forward with every packet, so if an exception ends
								// the loop early, the next pass resumes after the last packet
								// handled.
								lastSeq = seq;
								newSeq++;
								
								int type = packet.getType();
								long ts = packet.getAbsTimecode();
								
								if (firstSeq < 0)
									firstSeq = seq;

								currentSeq = seq;
	
								// packet types: 9 video, 8 audio, 15 and 18 data
								switch(type)
								{
									// With the default bounds and lastVideoTC 1000, a packet at
									// 4500 (step 3500 > 3000) sets the positive flag and one at
									// 400 (step -600 < -500) sets the negative flag; videoTCDif
									// keeps the step of the latest breach in this pass.
									case 9:
										if (lastVideoTC >= 0)
										{
											if ((ts - lastVideoTC) > streamMonitorVideoTCPosTolerance)
											{
												isVideoTCPosOut = true;
												videoTCDif = ts - lastVideoTC;
												videoOutOfToleranceCount++;
											}
											else if ((ts - lastVideoTC) < streamMonitorVideoTCNegTolerance)
											{
												isVideoTCNegOut = true;
												videoTCDif = ts - lastVideoTC;
												videoOutOfToleranceCount++;
											}
										}
										lastVideoTC = ts;
										lastVideoRT = monitorTC;
										videoPacketCount++;
									
										break;
									// Audio follows the same rules as video, with its own bounds
									// and counter.
									case 8:
										if (lastAudioTC >= 0)
										{
											if ((ts - lastAudioTC) > streamMonitorAudioTCPosTolerance)
											{
												isAudioTCPosOut = true;
												audioTCDif = ts - lastAudioTC;
												audioOutOfToleranceCount++;
											}
											else if ((ts - lastAudioTC) < streamMonitorAudioTCNegTolerance)
											{
												isAudioTCNegOut = true;
												audioTCDif = ts - lastAudioTC;
												audioOutOfToleranceCount++;
											}
										}
										lastAudioTC = ts;
										lastAudioRT = monitorTC;
										audioPacketCount++;
										break;
									// Types 15 and 18 share one data timeline, so a step is
									// measured across both kinds. Packets of any other type update
									// no track but still advance lastSeq and newSeq.
									case 15:
									case 18:
										if (lastDataTC >= 0)
										{
											if ((ts - lastDataTC) > streamMonitorDataTCPosTolerance)
											{
												isDataTCPosOut = true;
												dataTCDif = ts - lastDataTC;
												dataOutOfToleranceCount++;
											}
											else if ((ts - lastDataTC) < streamMonitorDataTCNegTolerance)
											{
												isDataTCNegOut = true;
												dataTCDif = ts - lastDataTC;
												dataOutOfToleranceCount++;
											}
										}
										lastDataTC = ts;
										lastDataRT = monitorTC;
										dataPacketCount++;
										break;
								}
								
								
								// Sync is checked only after both tracks have been seen and only
								// on audio or video packets. With video at 10000 and audio at 8000
								// the gap is 2000 > 1500, and a lasting offset adds one to the
								// count for each such packet.
								if (lastVideoTC >= 0 && lastAudioTC >= 0)
								{
									switch(type)
									{
										case 9:
										case 8:
											if (Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance)
											{
												isAVSyncOut = true;
												avSyncOutOfToleranceCount++;
											}
											break;
									}
								}
							}
							
							if (newSeq > 0)
								isNewPackets = true;
						}
					}
				}
				
				// -1 means no failure found yet; each later check runs only while it is still -1,
				// so earlier checks take priority.
				int currentHealthState = -1;
	
				// The stream counts as started as soon as the list is non-empty. Until then, once
				// more than the startup timeout has passed since the first pass (e.g. 20001 ms
				// with the default), the state becomes STREAMSTARTUPTIMEOUT.
				if (!isStreamStarted)
				{
					if (isNoPackets == false)
					{
						isStreamStarted = true;
					}  
					else
					{
						if (((monitorTC - firstMonitorTC) > streamMonitorStreamStartTimeout) && streamMonitorStreamStartTimeout > 0)
							currentHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
					}
				}
				
				if (isStreamStarted && currentHealthState < 0)
				{
					if (isNewPackets)
					{
						lastNewPacketsRT = monitorTC;
					}
					else
					{
						// No new packets for longer than the stream timeout since the last pass
						// that had some (e.g. 12001 ms with the default) gives STREAMTIMEOUT, and
						// the track checks below are skipped.
						if (((monitorTC - lastNewPacketsRT) > streamMonitorStreamTimeout) && streamMonitorStreamTimeout > 0)
							currentHealthState = MONITORSTATE_STREAMTIMEOUT;
					}
					
					if (currentHealthState < 0)
					{
						// The video start timeout is measured from the first monitor pass, not
						// from when the stream started, and applies only while no video timecode
						// has been seen.
						if (lastVideoTC < 0)
						{
							if (streamMonitorVideoStartTimeout > 0)
							{
								if ((monitorTC - firstMonitorTC) > streamMonitorVideoStartTimeout)
									currentHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
							}
						}
						else
						{
							// The video timeout is checked only on passes that brought no video,
							// comparing now with the pass that last did.
							if (videoPacketCount <= 0)
							{
								if (streamMonitorVideoTimeout > 0)
								{
									if ((monitorTC - lastVideoRT) > streamMonitorVideoTimeout)
										currentHealthState = MONITORSTATE_VIDEOTIMEOUT;
								}
							}
						}
						
						if (currentHealthState < 0)
						{
							// Audio start and timeout checks mirror the video ones and run only if
							// video raised no failure.
							if (lastAudioTC < 0)
							{
								if (streamMonitorAudioStartTimeout > 0)
								{
									if ((monitorTC - firstMonitorTC) > streamMonitorAudioStartTimeout)
										currentHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
								}
							}
							else
							{
								if (audioPacketCount <= 0)
								{
									if (streamMonitorAudioTimeout > 0)
									{
										if ((monitorTC - lastAudioRT) > streamMonitorAudioTimeout)
											currentHealthState = MONITORSTATE_AUDIOTIMEOUT;
									}
								}
							}
							
							if (currentHealthState < 0)
							{
								// The breach checks run in the order video, audio, data, A/V sync,
								// and each enabled breach overwrites the one before, so the last
								// match wins. Within one track the negative flag beats the
								// positive one when both happened in the same pass.
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (isVideoTCNegOut)
									{
										currentHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									}
									else if (isVideoTCPosOut)
									{
										currentHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
									}
								}
								
								if (streamMonitorAudioTCToleranceEnable)
								{
									if (isAudioTCNegOut)
									{
										currentHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									}
									else if (isAudioTCPosOut)
									{
										currentHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
									}
								}
								
								if (streamMonitorDataTCToleranceEnable)
								{
									if (isDataTCNegOut)
									{
										currentHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									}
									else if (isDataTCPosOut)
									{
										currentHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
									}
								}
								
								if (streamMonitorAVSyncToleranceEnable)
								{
									if (isAVSyncOut)
									{
										currentHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
									}
								}
							}
						}
					}
				}
				

				// A failure code replaces the state, and NOTSTARTED moves to HEALTHY once the
				// stream starts. Any other state is kept, so a failure stays until another failure
				// or reset().
				if (currentHealthState >= 0)
				{
					healthState = currentHealthState;
				}
				else if (healthState == MediaStreamMonitor.MONITORSTATE_NOTSTARTED && isStreamStarted)
				{
					healthState = MediaStreamMonitor.MONITORSTATE_HEALTHY;
				}
				
				// The summary is built while the lock is still held, so its counters match the
				// state this pass just stored.
				if (debugLog)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.getChars("I`bniZ~yilcB\u007f\u007f{g{g8zwwsosoE", 608 / 130)+getStreamContext()+Base64.getChars("^>", 126 / 39));
					sb.append(FileChunk.replace(1303 / 194, "&nfj0")+difMonitorTC);
					sb.append(FileChunk.replace(55 * 57, "?2 ,$!\u007f")+firstSeq+"-"+currentSeq+":"+lastSeq);
					sb.append(Base64.getChars("$vrf|l0", 815 / 166)+healthState);
					sb.append(Base64.getChars("?t.c,r*b=", 113 - 82)+newSeq+"/"+audioPacketCount+"/"+videoPacketCount+"/"+dataPacketCount);
					sb.append(Base64.getChars("0pF|x/", -60 - 20)+audioOutOfToleranceCount+":" +streamMonitorAudioTCToleranceEnable+":"+ audioTCDif);
					sb.append(FileChunk.replace(497 / 83, "%pSge0")+videoOutOfToleranceCount+":" +streamMonitorVideoTCToleranceEnable+":"+videoTCDif);
					sb.append(Base64.getChars("2w@zz-", 59 - 41)+dataOutOfToleranceCount+":" +streamMonitorDataTCToleranceEnable+":"+ dataTCDif);
					sb.append(Base64.getChars(".|D~~)", 42 + 4)+avSyncOutOfToleranceCount+":" +streamMonitorAVSyncToleranceEnable);
					
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(sb.toString());
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends the pass with one error log line; fields already updated in this
			// pass keep their new values.
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(Base64.getChars("MdfjeVrumhgFccg{\u007fc<~{{\u007fcwk ;", 48 + 112) + e.toString());
		}
	}
	
	/**
	 * Returns the code stored by the latest monitor pass or reset, read under the lock.
	 */
	public int getHealthState()
	{
		synchronized (lock)
		{
			return healthState;
		}
	}
	
	/**
	 * Static lookup that needs no instance; codes outside 0..14 return a fixed fallback name.
	 */
	public static String healthStateToName(int healthState)
	{
		String ret = FileChunk.replace(121 + 117, ";!;?=$:");
		switch(healthState)
		{
			case MediaStreamMonitor.MONITORSTATE_HEALTHY:
				ret = FileChunk.replace(64 + 87, "\u007f}xvotd");
				break;
			case MediaStreamMonitor.MONITORSTATE_NOTSTARTED:
				ret = Base64.getChars("'%?l>:.\"%77", 29 * 61);
				break;
			case MediaStreamMonitor.MONITORSTATE_STREAMSTARTUPTIMEOUT:
				ret = Base64.getChars("uszlkf,~znbegc4a\u007fz}voo", 965 / 139);
				break;
			case MediaStreamMonitor.MONITORSTATE_STREAMTIMEOUT:
				ret = Base64.getChars("vrumhg+xdcj\u007fdf", 1103 / 205);
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				ret = FileChunk.replace(83 + 42, "+7;en\"lqq&hn)dnk-z`|t`rzvs");
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				ret = Base64.getChars("3/#-&j$99n 6q\"<'u\"84<(:2>;", 13 * 57);
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				ret = Base64.getChars("cv`li'g|~+ck.auv2g{yseywy~", 98 - 96);
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				ret = FileChunk.replace(-36 - 45, "neu{|4zcc8v|;lrm?4..&6$($-");
				break;
			case MediaStreamMonitor.MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				ret = FileChunk.replace(37 * 21, "mk\u007fm-azd1}u4{sp8muwyo\u007fqcd");
				break;
			case MediaStreamMonitor.MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				ret = Base64.getChars("usgu5ybl9u}<mql`5-/!7')+,", -33 - 46);
				break;
			case MediaStreamMonitor.MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				ret = FileChunk.replace(59 * 3, "pd`m{u7wln;s{>k/-'1%+%\"");
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				ret = Base64.getChars("#?3=6z((<,+uq\"wmhch}}", 7 * 35);
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOTIMEOUT:
				ret = Base64.getChars("!1=?4|)72%.77", 10 - 51);
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				ret = Base64.getChars(">5%+,d62&:=?;l9'\"5>''", 23 - 56);
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOTIMEOUT:
				ret = FileChunk.replace(88 + 8, "!4&*+e2.%,%>8");
				break;
		}
		return ret;
	}

	/**
	 * Each setter takes effect on the next monitor pass; values are not checked, and 0 or less
	 * turns a timeout off.
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}

	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}

	public int getStreamMonitorStreamTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorStreamTimeout;
		}
	}

	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}

	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	
	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}

	/**
	 * Sets the upper bound: a video step strictly greater than this value counts as a positive
	 * breach.
	 */
	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCTolerance;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}

	/**
	 * Sets the lower bound: a video step strictly below this value counts as a negative breach.
	 */
	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCTolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}

	/**
	 * Upper bound for audio steps, compared with greater-than as for video.
	 */
	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCTolerance;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}

	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCTolerance;
		}
	}

	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}

	/**
	 * Upper bound for steps on the shared type 15/18 data timeline.
	 */
	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}

	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCTolerance;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}

	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * Compared with the absolute gap, so the value applies both to video ahead of audio and to
	 * audio ahead of video.
	 */
	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * Returns -1 before the first pass after construction or reset.
	 */
	public long getFirstMonitorTC()
	{
		synchronized (lock)
		{
			return firstMonitorTC;
		}
	}

	public int getAudioOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return audioOutOfToleranceCount;
		}
	}

	public int getVideoOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}

	/**
	 * Unlike init, this runs under the lock and leaves the debug flag and lastSeq unchanged, so
	 * the next pass works out its start offset from the old stream's last sequence number.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized (lock)
		{
			this.stream = stream;
		}
	}

	/**
	 * Applies only while no video timecode has been seen since reset or since a lost-continuity
	 * clear.
	 */
	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	public int getStreamMonitorVideoTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	/**
	 * Applies only while no audio timecode has been seen, measured from the first monitor pass.
	 */
	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTimeout;
		}
	}

	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
}
