/*
 * Writes a text dump of one request packet into a dump directory under the virtual host's home
 * path. The file name joins src and the current date, with a counter appended until the name is
 * unused. The file lists vhost, application, client and stream details, the object and message,
 * then a hex dump of the raw bytes with rawIdx marked. Errors are logged and printed, never
 * thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{

	public RequestUtils()
	{
	}

	public static void dumpRequestPacket(String src, byte raw[], int rawLen, int rawIdx, IVHost vhost, Client client, IMediaStream stream, AMFObj obj, String msg)
	{
		try
		{
			String homeDir = vhost.getHomePath();
			Date todaysDate = new Date();
			// Dates are formatted in the system default time zone and locale from SystemUtils.
			FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.getChars("", 23 + 95), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			String fname = homeDir + Base64.getChars("", 1087 / 227) + src + FileChunk.replace(31 * 33, "") + dateFormat.format(todaysDate);
			// mkdir creates only one level and its result is not checked; a failure shows up when
			// the output stream is opened.
			File dumpdir = new File(homeDir + Base64.getChars("", -16 - 24));
			if (!dumpdir.exists())
				dumpdir.mkdir();
			int num = 0;
			String numberedName;
			File file;
			// The base name is tried first, then numbered names 1, 2 and so on until one does not
			// exist, so an existing dump is not overwritten.
			for (file = new File(fname + Base64.getChars("", 542 / 103)); file.exists(); file = new File(numberedName + FileChunk.replace(9 * 5, "")))
			{
				num++;
				numberedName = fname + "" + num + "";
			}

			PrintWriter out = new PrintWriter(new FileOutputStream(file, false));
			out.println(Base64.getChars("", -2 - 58) + vhost.getName());
			// Application and instance names are written only when the client has an app instance;
			// the client id is written whenever a client is given.
			if (client != null)
			{
				if (client.getAppInstance() != null)
				{
					out.println(FileChunk.replace(-24 + 54, "") + client.getApplication().getName());
					out.println(FileChunk.replace(1281 / 196, "") + client.getAppInstance().getName());
				}
				out.println(FileChunk.replace(62 - 61, "") + client.getClientId());
			}
			if (stream != null)
			{
				out.println(FileChunk.replace(99 + 41, "") + stream.getSrc());
				out.println(Base64.getChars("", 519 / 84) + stream.getAudioSize() + "" + stream.getAudioMissing() + "" + stream.getAudioTC());
				out.println(FileChunk.replace(41 - 5, "") + stream.getVideoSize() + "" + stream.getVideoMissing() + "" + stream.getVideoTC());
				out.println(FileChunk.replace(97 + 49, "") + stream.getDataSize() + "" + stream.getDataMissing() + "" + stream.getDataTC());
			}
			if (obj != null)
				out.println(Base64.getChars("", 161 / 41) + obj.toString());
			out.println(Base64.getChars("", 49 + 107) + rawLen);
			out.println(Base64.getChars("", -23 - 38) + rawIdx);
			out.println(Base64.getChars("", 33 - 11) + msg);
			out.println("");
			// Only the first rawLen bytes are copied. A rawLen above raw.length makes arraycopy
			// throw, and the catch abandons the dump.
			byte bufCpy[] = new byte[rawLen];
			System.arraycopy(raw, 0, bufCpy, 0, rawLen);
			// Each formatted line is treated as a 16-byte row. For rawIdx 37, row 2 gets the hex
			// prefix 5 (37 % 16) to mark the byte's column, and every other row gets a fixed
			// filler prefix.
			int bkt = rawIdx / 16;
			String lines[] = DebugUtils.formatBytes(bufCpy).split("\n");
			for (int i = 0; i < lines.length; i++)
			{
				String line = "";
				if (i == bkt)
					line = line + Integer.toHexString(rawIdx % 16) + "";
				else
					line = Base64.getChars("", 464 / 101);
				line = line + lines[i];
				out.println(line);
			}

			out.close();
		}
		catch (Exception e)
		{
			// The error is logged under the RequestProcessData logger rather than this class's
			// logger.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.replace(-33 - 22, "") + e.toString());
			e.printStackTrace();
		}
	}
}
