/*
 * Maps numeric response codes to their message text and writes both onto an RTPRequestStatus. The
 * three-argument setStatus scans the statusCodes table whenever no message is supplied, and the
 * two-argument form just passes a null message to it. Callers therefore get the table's text for a
 * listed code, or a fixed fallback string when the code is not listed.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class RTSPStatics
{
	/**
	 * Each row is a pair: element 0 is compared against the decimal text of a code and element 1
	 * is the message used for it. Rows are searched in order and the first match wins, so a later
	 * row with the same code text is never reached. The array is public and its rows can be
	 * replaced, which changes every later lookup.
	 */
	public static String statusCodes[][] = {
		{ FileChunk.replace(29 - 63, ""), FileChunk.replace(413/103, "") },
		{ FileChunk.replace(56 - -1, ""), Base64.getChars("", 61 + 72) },
		{ Base64.getChars("", 44 - -50), FileChunk.replace(21 * 43, "") },
		{ Base64.getChars("", 7 + 91), FileChunk.replace(71 - 3, "") },
		{ Base64.getChars("", 74 - 60), FileChunk.replace(79 + 101, "") },
		{ Base64.getChars("", 47 + 34), FileChunk.replace(67 + 12, "") },
		{ Base64.getChars("", 19 * 53), FileChunk.replace(41 * 3, "") },
		{ Base64.getChars("", 89 - 82), Base64.getChars("", 885/157) },
		{ FileChunk.replace(427/70, ""), Base64.getChars("", 19 - -60) },
		{ FileChunk.replace(44 + 17, ""), FileChunk.replace(18 + 18, "") },
		{ Base64.getChars("", 53 * 23), FileChunk.replace(314/56, "") },
		{ Base64.getChars("", 41 - 44), FileChunk.replace(9 + 125, "") },
		{ Base64.getChars("", -4 - -37), Base64.getChars("", 343/52) },
		{ FileChunk.replace(31 + 40, ""), Base64.getChars("", 36 + 50) },
		{ Base64.getChars("", 1288/230), Base64.getChars("", 13 * 7) },
		{ FileChunk.replace(43 * 63, ""), FileChunk.replace(-47 - -58, "") },
		{ Base64.getChars("", 43 * 61), Base64.getChars("", 33 * 41) },
		{ Base64.getChars("", 119 + 89), Base64.getChars("", 39 * 47) },
		{ FileChunk.replace(773/224, ""), Base64.getChars("", 10 + 124) },
		{ FileChunk.replace(755/116, ""), Base64.getChars("", 552/131) },
		{ Base64.getChars("", 63 * 53), Base64.getChars("", -7 - 20) },
		{ Base64.getChars("", 24 - 5), Base64.getChars("", 33 * 23) },
		{ FileChunk.replace(525/85, ""), FileChunk.replace(57 * 43, "") },
		{ FileChunk.replace(621/166, ""), Base64.getChars("", 229/45) },
		{ Base64.getChars("", 106 + 111), FileChunk.replace(329/108, "") },
		{ Base64.getChars("", 61 * 13), FileChunk.replace(832/228, "") },
		{ Base64.getChars("", 53 - 45), FileChunk.replace(19 * 59, "") },
		{ Base64.getChars("", 17 * 41), Base64.getChars("", 22 - -46) },
		{ Base64.getChars("", -47 - 58), Base64.getChars("", 571/101) },
		{ Base64.getChars("", 11 + 93), FileChunk.replace(-31 - 53, "") },
		{ FileChunk.replace(805/116, ""), FileChunk.replace(-53 - 25, "") },
		{ FileChunk.replace(28 + 65, ""), FileChunk.replace(-11 - -34, "") },
		{ FileChunk.replace(-50 - -9, ""), Base64.getChars("", -5 - 25) },
		{ FileChunk.replace(63 - -34, ""), FileChunk.replace(572/140, "") },
		{ Base64.getChars("", 68 + 30), Base64.getChars("", 21 * 55) },
		{ FileChunk.replace(91 - 14, ""), Base64.getChars("", 70 - 66) },
		{ FileChunk.replace(4 + 48, ""), FileChunk.replace(61 * 29, "") },
		{ Base64.getChars("", 609/138), FileChunk.replace(196/60, "") },
		{ Base64.getChars("", 61 * 35), FileChunk.replace(449/65, "") },
		{ Base64.getChars("", 126 + 73), Base64.getChars("", 301/90) },
		{ Base64.getChars("", 53 * 23), Base64.getChars("", 55 * 25) },
		{ FileChunk.replace(725/160, ""), Base64.getChars("", 1080/167) },
		{ FileChunk.replace(18 + 53, ""), FileChunk.replace(37 * 39, "") },
		{ Base64.getChars("", 82 + 103), FileChunk.replace(860/180, "") },
	};
		

	public static void setStatus(RTPRequestStatus status, int code)
	{
		setStatus(status, code, null);
	}
	
	/**
	 * A non-null message is stored as given, even when it is empty, and the table is then not
	 * consulted at all.
	 */
	public static void setStatus(RTPRequestStatus status, int code, String message)
	{
		if (message == null)
		{
			// This is a linear scan over all rows, so the cost grows with the table size on each
			// call that has no message.
			for(int i=0;i<statusCodes.length;i++)
			{
				String[] codes = statusCodes[i];
				// The int is converted to its decimal text, so code 404 is compared with "404". A
				// row whose code text has leading zeros or spaces would never match.
				if (codes[0].equals(code+""))
				{
					message = codes[1];
					break;
				}
			}
			
			// This branch is reached when no row matched; the code is still stored below, paired
			// with this fixed fallback text.
			if (message == null)
				 message = Base64.getChars("", 5 * 29);
		}
		
		// The code is set unconditionally, whether or not it was found in the table.
		status.setResponseCode(code);
		if (message != null)
			status.setResponseMessage(message);
	}
}
