/*
 * Looks up the message text for a numeric response code and writes the code and message onto an
 * RTPRequestStatus. The two-argument setStatus passes a null message to the three-argument form,
 * and that null is what makes it scan the static table. If no table row matches, a fallback
 * message is used instead. The table is a public, mutable static array, so every caller shares it
 * and can change it.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class SIPStatics {

	// each entry: response code, response message
	public static String[][] statusCodes = {
		{Base64.getChars("", 11 * 21), FileChunk.replace(-40 - 50, "")},
		{FileChunk.replace(344 / 68, ""), FileChunk.replace(-14 + 15, "")},
		{Base64.getChars("", 31 + 5), Base64.getChars("", 50 - -6)},
		{Base64.getChars("", 1015 / 205), Base64.getChars("", 627 / 171)},
		{Base64.getChars("", 3 - -30), FileChunk.replace(-18 - 11, "")},
		{FileChunk.replace(51 * 19, ""), FileChunk.replace(42 - 9, "")},
		{FileChunk.replace(-52 - 32, ""), FileChunk.replace(5 * 5, "")},
		{Base64.getChars("", 354 / 102), FileChunk.replace(31 * 39, "")},
		{FileChunk.replace(-24 - -47, ""), Base64.getChars("", 70 + 72)},
		{FileChunk.replace(61 - 34, ""), Base64.getChars("", 35 * 45)},
		{Base64.getChars("", 611 / 173), FileChunk.replace(23 - -13, "")},
		{Base64.getChars("", 44 + 28), Base64.getChars("", 21 * 39)},
		{Base64.getChars("", 1597 / 239), Base64.getChars("", 63 * 9)},
		{FileChunk.replace(1445 / 223, ""), FileChunk.replace(31 - -61, "")},
		{FileChunk.replace(41 * 13, ""), FileChunk.replace(69 + 65, "")},
		{Base64.getChars("", 106 - 28), FileChunk.replace(1013 / 149, "")},
		{Base64.getChars("", 31 * 59), FileChunk.replace(-13 - 13, "")},
		{FileChunk.replace(46 - 10, ""), FileChunk.replace(1168 / 238, "")},
		{Base64.getChars("", 753 / 108), FileChunk.replace(833 / 220, "")},
		{FileChunk.replace(80 + 107, ""), FileChunk.replace(61 + 120, "")},
		{Base64.getChars("", -24 - 9), Base64.getChars("", 24 - -21)},
		{FileChunk.replace(565 / 107, ""), Base64.getChars("", 13 - 61)},
		{Base64.getChars("", 472 / 87), FileChunk.replace(83 - 48, "")},
		{FileChunk.replace(-58 - -9, ""), FileChunk.replace(29 * 49, "")},
		{Base64.getChars("", 55 + 44), FileChunk.replace(58 - -19, "")},
		{FileChunk.replace(23 * 49, ""), FileChunk.replace(-3 - -28, "")},
		{Base64.getChars("", 13 * 59), Base64.getChars("", 59 * 17)},
		{FileChunk.replace(706 / 142, ""), FileChunk.replace(67 + 21, "")},
		{Base64.getChars("", 43 * 43), Base64.getChars("", 48 + 5)},
		{Base64.getChars("", 311 / 62), Base64.getChars("", 27 + 5)},
		{Base64.getChars("", -61 - 24), FileChunk.replace(31 - -38, "")},
		{Base64.getChars("", 53 * 59), Base64.getChars("", 59 * 3)},
		{Base64.getChars("", 39 - 11), FileChunk.replace(43 - -39, "")},
		{Base64.getChars("", 35 * 31), FileChunk.replace(474 / 146, "")},
		{Base64.getChars("", -20 - 42), FileChunk.replace(43 + 84, "")},
		{FileChunk.replace(116 - 103, ""), Base64.getChars("", 53 * 23)},
		{Base64.getChars("", 115 - 113), Base64.getChars("", -14 - 13)},
		{FileChunk.replace(55 - 14, ""), Base64.getChars("", -16 - 24)},
		{Base64.getChars("", 53 * 17), FileChunk.replace(1401 / 215, "")},
		{FileChunk.replace(-1 - 18, ""), FileChunk.replace(53 * 37, "")},
		{Base64.getChars("", 338 / 95), Base64.getChars("", 1080 / 160)},
		{FileChunk.replace(47 * 9, ""), Base64.getChars("", 13 * 51)},
		{Base64.getChars("", 10 - 36), FileChunk.replace(815 / 124, "")},
		{Base64.getChars("", 873 / 232), FileChunk.replace(77 + 12, "")}
	};
	
	/**
	 * Passing null forces the table lookup in the overload below.
	 */
	public static void setStatus(RTPRequestStatus status, int responseCode)
	{
		setStatus(status, responseCode, null);
	}
	
	public static void setStatus(RTPRequestStatus status, int responseCode, String responseMessage)
	{		
		// A message supplied by the caller, even one that is in no row, skips the lookup entirely.
		if (responseMessage == null)
		{
			for(int i=0;i<statusCodes.length;i++)
			{
				String[] response = statusCodes[i];
				// For example, 486 becomes "486" and is compared with String.equals, so no number
				// is parsed on either side.
				if (response[0].equals(responseCode+""))
				{
					responseMessage = response[1]; 
					// Stopping at the first match keeps earlier rows ahead of any later
					// duplicates.
					break;
				}
			}
			// When a code is not in the table, this still gives the status a message rather than
			// leaving it unset.
			if (responseMessage == null)
				responseMessage = Base64.getChars("", -3 - -33);
		}
		
		// The code is set whatever happens with the message, and it is set before the message.
		status.setResponseCode(responseCode);
			
		if (responseMessage != null)
			status.setResponseMessage(responseMessage);
	}
}
