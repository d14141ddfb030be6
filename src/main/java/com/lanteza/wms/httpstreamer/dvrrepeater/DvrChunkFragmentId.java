/*
 * Parses a DVR chunk URL into a list of integer types and a start/end index range, both taken from
 * the last two path elements. Every parse failure is swallowed, so the caller always gets an
 * object. Types stay null and the indices stay 0 for any element that is missing or too short.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;

import java.util.ArrayList;

public class DvrChunkFragmentId
{
	private ArrayList<Integer> types;
	private int startIndex;
	private int endIndex;
	
	public static DvrChunkFragmentId parseURL(String url)
	{
		DvrChunkFragmentId fragment = new DvrChunkFragmentId();
		String stripToken = FileChunk.replace(37*41,"");
		
		ArrayList<Integer> types = null;
		
		// The token is removed from the whole URL before splitting, so it may also vanish from the
		// middle of an element.
		String[] urlelements = url.replace(stripToken, "").split(FileChunk.replace(32+40,""));

		if (urlelements.length >= 2)
		{
			// get types of the fragment
			if (urlelements[urlelements.length - 2].length() > 12)
			{
				try
				{
					types = parseTypes(urlelements[urlelements.length - 2]);
					fragment.types = types;
				}
				catch (Exception e)
				{
				}
			}
			
			// get the fragment index range
			if (urlelements[urlelements.length - 1].length() > 14)
			{
				try
				{
					int[] range = parseRange(urlelements[urlelements.length - 1]);
					
					if (range.length > 0)
					{
						// A single index gives a one-fragment range: {5,-1} yields 5..5, while
						// {5,9} yields 5..9. {-1,9} leaves start at 0 with end 9.
						if (range[0] != -1)
						{
							fragment.startIndex = range[0];
							fragment.endIndex = range[0];
						}
					}
					if (range.length > 1)
					{
						if (range[1] != -1)
							fragment.endIndex = range[1];
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		
		return fragment;
	}
	
	public ArrayList<Integer> getTypes()
	{
		return types;
	}
	
	public int getStartIndex()
	{
		return startIndex;
	}
	
	public int getEndIndex()
	{
		return endIndex;
	}
	
	private static ArrayList<Integer> parseTypes(String typestring)
	{
		ArrayList<Integer> types = new ArrayList<Integer>();
		
		try
		{
			typestring = typestring.replace(FileChunk.replace(1096/210,""), "").replace("", "");
			String[] typelist = splitBy(typestring, "");
			
			for(String s : typelist)
			{
				try
				{
					// An entry that does not parse is logged and skipped, so the list can be
					// shorter than the number of entries, or empty.
					Integer i = Integer.parseInt(s);
					types.add(i);
				}
				catch (Exception e)
				{ 
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{ 
			e.printStackTrace();
		}
			
		return types;
	}

	private static int[] parseRange(String rangestring)
	{
		// A value of -1 marks a part that is missing or unparsable, and parseURL ignores it.
		int[] range = new int[]{-1, -1};
	
		try
		{ 
			rangestring = rangestring.replace(FileChunk.replace(677/146,""), "").replace("", "");
			String[] rangelist = splitBy(rangestring, "");
			
			if (rangelist.length >= 1)
			{
				try
				{
					range[0] = Integer.parseInt(rangelist[0]);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}		
			if (rangelist.length >= 2)
			{
				try
				{
					range[1] = Integer.parseInt(rangelist[1]);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return range;
	}	
	
	private static String[] splitBy(String source, String delimiter)
	{
		String[] result = null;
		
		// Without the delimiter, the whole source is returned as a single-element array.
		if (source.contains(delimiter))
			result = source.split(delimiter);
		else
			result = new String[]{source};
			
		return result;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.replace(13*33,""), types, startIndex, endIndex);
	}

}
