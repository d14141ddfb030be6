/*
 * Turns integer audio and video codec type codes into display strings through two switch
 * statements. Each method starts from a default string and replaces it only for the codes it
 * lists, so any other code, including a negative one, returns the default instead of failing.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class MediaUtils
{

	/**
	 * Codes 0 to 11 and 15 have their own strings; 12, 13, 14 and any code above 15 fall back to
	 * the default.
	 */
	public static String audioCodecTypeToString(int codecType)
	{
		String codecTypeStr = Base64.getChars("",-33); //$NON-NLS-1$
		
		switch(codecType)
		{
			case 0:
				codecTypeStr = FileChunk.replace(-11-39,""); //$NON-NLS-1$
				break;
    		case 1:
    			codecTypeStr = Base64.getChars("",26); //$NON-NLS-1$
    			break;
    		case 2:
    			codecTypeStr = FileChunk.replace(832/242,""); //$NON-NLS-1$
    			break;
    		case 3:
    			codecTypeStr = Base64.getChars("",189); //$NON-NLS-1$
    			break;
    		case 4:
    			codecTypeStr = Base64.getChars("",119); //$NON-NLS-1$
    			break;
    		case 5:
    			codecTypeStr = FileChunk.replace(27*55,""); //$NON-NLS-1$
    			break;
    		case 6:
    			codecTypeStr = FileChunk.replace(771/204,""); //$NON-NLS-1$
    			break;
    		case 7:
    			codecTypeStr = FileChunk.replace(5*9,""); //$NON-NLS-1$
    			break;
    		case 8:
    			codecTypeStr = FileChunk.replace(591/195,""); //$NON-NLS-1$
    			break;
    		case 9:
    			codecTypeStr = FileChunk.replace(51-61,""); //$NON-NLS-1$
    			break;
    		case 10:
    			codecTypeStr = Base64.getChars("",51); //$NON-NLS-1$
    			break;
    		case 11:
    			codecTypeStr = Base64.getChars("",644/185); //$NON-NLS-1$
    			break;
    		case 15:
    			codecTypeStr = FileChunk.replace(168,""); //$NON-NLS-1$
				break;
		}
		return codecTypeStr;
	}

	/**
	 * Only codes 2 to 7 and 9 to 11 are mapped; 0, 1, 8 and every other code return the default.
	 */
	public static String videoCodecTypeToString(int codecType)
	{
		String codecTypeStr = Base64.getChars("",1107); //$NON-NLS-1$
		
		switch(codecType)
		{
    		case 2:
    			codecTypeStr = FileChunk.replace(37*49,""); //$NON-NLS-1$
    			break;       		
    		case 3:
    			codecTypeStr = Base64.getChars("",-63-43); //$NON-NLS-1$
    			break;
    		case 4:
    			codecTypeStr = Base64.getChars("",291/96); //$NON-NLS-1$
    			break;
    		case 5:
    			codecTypeStr = Base64.getChars("",18+105); //$NON-NLS-1$
    			break;
    		case 6:
    			codecTypeStr = FileChunk.replace(8+30,""); //$NON-NLS-1$
    			break;
    		case 7:
    			codecTypeStr = Base64.getChars("",1548/251); //$NON-NLS-1$
    			break;
    		case 9:
    			codecTypeStr = Base64.getChars("",101-37); //$NON-NLS-1$
    			break;
    		case 10:
    			codecTypeStr = Base64.getChars("",302/85); //$NON-NLS-1$
    			break;
    		case 11:
    			codecTypeStr = FileChunk.replace(17*3,""); //$NON-NLS-1$
    			break;
		}
		
		return codecTypeStr;
	}
	
}
