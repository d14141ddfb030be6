package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import org.junit.Assert;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small MPEG-TS demuxer for the tests: checks sync bytes and continuity counters while it gathers
 * the payload units (PSI sections and PES packets) of each PID.
 */
public class TSReader
{
	/**
	 * One payload unit of a PID, opened by a packet whose payload unit start flag is set.
	 * randomAccess and pcr come from that first packet only, and pcr stays -1 when it carried
	 * none.
	 */
	public static class Unit
	{
		public int pid;
		public boolean randomAccess;
		public long pcr = -1;
		public ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		public byte[] data()
		{
			return bytes.toByteArray();
		}

		public int streamId()
		{
			return data()[3] & 0xFF;
		}

		public long pts()
		{
			byte[] d = data();
			// Byte 7 of the PES header holds the PTS/DTS flags. With 0x80 set, the PTS sits at
			// byte 9. With 0x40 set, the DTS follows it at byte 14. Either gives -1 when absent.
			return (d[7] & 0x80) != 0 ? timestamp(d, 9) : -1;
		}

		public long dts()
		{
			byte[] d = data();
			return (d[7] & 0x40) != 0 ? timestamp(d, 14) : -1;
		}

		public int pesLength()
		{
			byte[] d = data();
			return ((d[4] & 0xFF) << 8) | (d[5] & 0xFF);
		}

		public byte[] payload()
		{
			byte[] d = data();
			// The payload begins after the 9 fixed header bytes plus the header data length in
			// byte 8. With a PTS and a DTS, d[8] is 10, so the payload starts at byte 19.
			int start = 9 + (d[8] & 0xFF);
			byte[] ret = new byte[d.length - start];
			System.arraycopy(d, start, ret, 0, ret.length);
			return ret;
		}

		// a PSI section without the pointer field, the CRC checked
		public byte[] section()
		{
			byte[] d = data();
			// Byte 0 is the pointer field, which counts the bytes to skip. section_length is the
			// low 12 bits after the table id. Adding 3 covers the table id and the length field
			// itself.
			int start = 1 + (d[0] & 0xFF);
			int len = 3 + (((d[start + 1] & 0x0F) << 8) | (d[start + 2] & 0xFF));
			byte[] ret = new byte[len];
			System.arraycopy(d, start, ret, 0, len);
			Assert.assertEquals("CRC32 residue", 0, crcResidue(ret));
			return ret;
		}
	}

	public List<Unit> units = new ArrayList<Unit>();
	public int packetCount = 0;
	private Map<Integer, Integer> counters = new HashMap<Integer, Integer>();
	private Map<Integer, Unit> open = new HashMap<Integer, Unit>();

	public TSReader read(byte[] ts)
	{
		Assert.assertEquals("whole transport packets", 0, ts.length % 188);
		for (int pos = 0; pos < ts.length; pos += 188)
		{
			packetCount++;
			Assert.assertEquals("sync byte", 0x47, ts[pos] & 0xFF);
			int pid = ((ts[pos + 1] & 0x1F) << 8) | (ts[pos + 2] & 0xFF);
			boolean start = (ts[pos + 1] & 0x40) != 0;
			int afc = (ts[pos + 3] >> 4) & 0x03;
			int cc = ts[pos + 3] & 0x0F;
			// A PID's first packet only sets its counter. Every later packet must add 1 modulo 16,
			// so 15 is followed by 0.
			Integer last = counters.get(pid);
			if (last != null)
				Assert.assertEquals("continuity counter of PID " + pid, (last + 1) & 0x0F, cc);
			counters.put(pid, cc);

			int p = pos + 4;
			boolean randomAccess = false;
			long pcr = -1;
			if ((afc & 0x02) != 0)
			{
				int afLen = ts[p] & 0xFF;
				if (afLen > 0)
				{
					int flags = ts[p + 1] & 0xFF;
					randomAccess = (flags & 0x40) != 0;
					if ((flags & 0x10) != 0)
						pcr = ((ts[p + 2] & 0xFFL) << 25) | ((ts[p + 3] & 0xFFL) << 17) | ((ts[p + 4] & 0xFFL) << 9) | ((ts[p + 5] & 0xFFL) << 1) | ((ts[p + 6] & 0x80) >> 7);
					// Everything after the flags byte and an optional 6-byte PCR must be 0xFF
					// stuffing. Any other optional adaptation field therefore fails here.
					for (int i = p + 2 + ((flags & 0x10) != 0 ? 6 : 0); i < p + 1 + afLen; i++)
						Assert.assertEquals("stuffing", 0xFF, ts[i] & 0xFF);
				}
				p += 1 + afLen;
			}
			Assert.assertTrue("payload present", (afc & 0x01) != 0);
			if (start)
			{
				Unit unit = new Unit();
				unit.pid = pid;
				unit.randomAccess = randomAccess;
				unit.pcr = pcr;
				units.add(unit);
				open.put(pid, unit);
			}
			else
				Assert.assertFalse("adaptation flags only on a unit's first packet", randomAccess || pcr >= 0);
			// A continuation packet for a PID that never had a start packet fails here.
			Unit unit = open.get(pid);
			Assert.assertNotNull("payload continues a unit", unit);
			unit.bytes.write(ts, p, pos + 188 - p);
		}
		return this;
	}

	public List<Unit> units(int pid)
	{
		List<Unit> ret = new ArrayList<Unit>();
		for (Unit unit : units)
			if (unit.pid == pid)
				ret.add(unit);
		return ret;
	}

	public static long timestamp(byte[] d, int o)
	{
		// Five bytes give a 33-bit timestamp, with the marker bits dropped: 3 bits from byte 0,
		// then 8, 7, 8 and 7 bits.
		return (((d[o] >> 1) & 0x07L) << 30) | ((d[o + 1] & 0xFFL) << 22) | (((d[o + 2] & 0xFF) >> 1) << 15) | ((d[o + 3] & 0xFFL) << 7) | ((d[o + 4] & 0xFF) >> 1);
	}

	// CRC32/MPEG-2 over a section and its CRC leaves 0
	public static int crcResidue(byte[] data)
	{
		// The register starts at all ones and is shifted MSB first, with no final XOR. Running it
		// over a section together with its own CRC leaves 0.
		int crc = -1;
		for (byte v : data)
			for (int b = 7; b >= 0; b--)
			{
				boolean bit = ((crc >>> 31) ^ ((v >> b) & 1)) != 0;
				crc <<= 1;
				if (bit)
					crc ^= 0x04C11DB7;
			}
		return crc;
	}
}
