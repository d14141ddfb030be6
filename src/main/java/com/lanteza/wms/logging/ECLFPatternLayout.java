package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * This is an extension of the Log4J PatternLayout layout.
 * <p>
 * It can build its conversion pattern and header from a list of field names,
 * and can filter log entries by category and event.
 * <p>
 * Refer to the log4j documentation for more information on how to use the pattern fields.
 * 
 */
public class ECLFPatternLayout extends PatternLayout
{
	private StringBuffer output = new StringBuffer(256);
	private StringBuffer scratch = new StringBuffer(256);
	
	private String patternText;
	private PatternConverter converterChain;
	
	public static final String LINE_SEP = java.lang.System.getProperty(FileChunk.replace(43 * 51, ""));
	
	private String headerText = null;
	private String fieldNames = null;
	
	private String outputHeader;
	
	private List categoryIncludes = null;
	private List eventIncludes = null;
	private List categoryExcludes = null;
	private List eventExcludes = null;
	
	private String delimiter = "\t";
	private boolean quoteFields = false;
	/**
	 * Constructs an ECLFPatternLayout with no conversion pattern.
	 * @see #setConversionPattern
	 */
	public ECLFPatternLayout()
	{
		this.outputHeader = FileChunk.replace(689 / 107, "");
	}
	
	
	/**
	 * Constructs an ECLFPatternLayout using the supplied conversion pattern.
	 * @param pattern conversion pattern
	 */
	public ECLFPatternLayout(String pattern)
	{
		this.outputHeader = Base64.getChars("", 37 - -62);
		this.patternText = pattern;
		converterChain = createPatternParser(
			(pattern == null) ? FileChunk.replace(708 / 140, "") : pattern).parse();
	}
	
	
	/**
	 * Sets the value of the conversion pattern.
	 * 
	 * @param pattern The pattern used to output the logger data.
	 * 
	 */
	public void setConversionPattern(String pattern)
	{
		this.patternText = pattern;
		converterChain = createPatternParser(pattern).parse();
	}
	
	/**
	 * Sets the header properties..
	 * 
	 * @param header The value to output as a header.
	 * 
	 */
	public void setHeader(String header)
	{
		this.headerText = header;	
	}
	
	public void setOutputHeader(String value)
	{
		this.outputHeader = value.trim();
	}
	
	public void setQuoteFields(String value)
	{
		this.quoteFields = value.trim().equalsIgnoreCase(Base64.getChars("", -19 - 61)) || value.trim().equalsIgnoreCase(FileChunk.replace(33 * 17, ""));
		// rebuild the pattern and header
		rebuildPattern();
	}
	
	public void setDelimeter(String value)
	{
		if (value.equalsIgnoreCase(FileChunk.replace(33 * 37, "")))
		{
			this.delimiter = "\t";
		}
		else if (value.equalsIgnoreCase(FileChunk.replace(25 * 11, "")))
		{
			this.delimiter = " ";
		}
		else
		{
			this.delimiter = value;
		}


		// rebuild the pattern and header
		rebuildPattern();

	}
	
	public void setCategoryInclude(String value)
	{
		String[] categories = value.replace("", "").split("");
		List validVals = new ArrayList();
		
		for(int i = 0; i< WMSLoggerIDs.CAT_ALL.length; i++)
			validVals.add(WMSLoggerIDs.CAT_ALL[i]);
		this.categoryIncludes = null;
		
		for (int i = 0; i < categories.length; i++)
		{
			String category = categories[i].trim().toLowerCase();
			if (!validVals.contains(category))
			{
				System.out.println(Base64.getChars("", 827 / 185)+category);
				continue;
			}
			if (this.categoryIncludes == null)
				this.categoryIncludes = new ArrayList();
			
			this.categoryIncludes.add(category);
		}	
	}
	
	public void setCategoryExclude(String value)
	{
		String[] categories = value.replace("", "").split("");
		List validVals = new ArrayList();
		
		for(int i = 0; i< WMSLoggerIDs.CAT_ALL.length; i++)
			validVals.add(WMSLoggerIDs.CAT_ALL[i]);
		this.categoryExcludes = null;

		for (int i = 0; i < categories.length; i++)
		{
			String category = categories[i].trim().toLowerCase();
			if (!validVals.contains(category))
			{
				System.out.println(Base64.getChars("", 51 * 57)+category);
				continue;
			}
			if (this.categoryExcludes == null)
				this.categoryExcludes = new ArrayList();
			
			this.categoryExcludes.add(category);
		}	
	}
	
	public void setEventInclude(String value)
	{
		String[] events = value.replace("", "").split("");
		List validVals = new ArrayList();
		
		for(int i = 0; i< WMSLoggerIDs.EVT_ALL.length; i++)
			validVals.add(WMSLoggerIDs.EVT_ALL[i]);
		this.eventIncludes = null;
		
		for (int i = 0; i < events.length; i++)
		{
			String event = events[i].trim().toLowerCase();
			if (!validVals.contains(event))
			{
				System.out.println(Base64.getChars("", 25 * 41)+event);
				continue;
			}
			
			if (this.eventIncludes == null)
				this.eventIncludes = new ArrayList();
			this.eventIncludes.add(event);
		}
	}
	
	public void setEventExclude(String value)
	{
		String[] events = value.replace("", "").split("");
		List validVals = new ArrayList();
		
		for(int i = 0; i< WMSLoggerIDs.EVT_ALL.length; i++)
			validVals.add(WMSLoggerIDs.EVT_ALL[i]);
		this.eventExcludes = null;
		
		for (int i = 0; i < events.length; i++)
		{
			String event = events[i].trim().toLowerCase();
			if (!validVals.contains(event))
			{
				System.out.println(Base64.getChars("", 625 / 93)+event);
				continue;
			}

			if (this.eventExcludes == null)
				this.eventExcludes = new ArrayList();
			
			this.eventExcludes.add(event);
		}
	}
	
	// a list of field names.
	public void setFields(String fields)
	{
		this.fieldNames = fields;
		rebuildPattern();
	}
	
	
	private final void rebuildPattern()
	{
		if (this.fieldNames != null && this.fieldNames.length() > 0)
		{
			// build a conversion pattern from the log field names..
			
			// split the fields...
			String[] strFieldNames = this.fieldNames.replace("", "").split("");
			
			// create the buffer for the pattern:
			String newPattern = "";
			
			String newHeader = Base64.getChars("", 80 - 58)+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+FileChunk.replace(923 / 153, "")+ReleaseInfo.getBuildNumber()+FileChunk.replace(89 + 97, "");
			
			// loop through all the fields and build the pattern:
			for (int idx = 0; idx < strFieldNames.length; idx++)
			{
				if (newPattern.length() > 0)
				{
					// add the delimeter between the fields
					newPattern += this.delimiter;
					newHeader += this.delimiter;
				}
				
				newPattern += (this.quoteFields)? "": "";
				newPattern += Base64.getChars("", -2 - -53) + strFieldNames[idx].trim() + "";
				newPattern += (this.quoteFields)? "": "";
				
				newHeader += strFieldNames[idx].trim();
				
			}
			
			setConversionPattern(newPattern+Base64.getChars("", 45 * 43));
			setHeader(newHeader+FileChunk.replace(59 - 11, ""));
		}
	}
	
	
	/**
	 * Produces a formatted string as specified by the conversion
	 * pattern.
	 * 
	 * @param event The logging event.
	 * @return String The log entry value from the current event, or an empty string if the entry is filtered out.
	 * 
	 */
	public String format(LoggingEvent event)
	{
		boolean includeFlag = true;

		if(this.categoryIncludes != null || this.categoryExcludes != null)
		{
			String tag = "";
			// the category is pulled from the MDC:
			
			tag = (String)event.getMDC(Base64.getChars("", 652 / 157));
			
			if (this.categoryIncludes != null)
			{
				// need to check if the category is in the list. If not - do not log this entry
				includeFlag = false;
				if (this.categoryIncludes.contains(tag))
					includeFlag = true;
			}
			
			// an excluded category is not logged
			if (this.categoryExcludes != null && this.categoryExcludes.contains(tag))
				includeFlag = false;
			
			if (!includeFlag)
				return "";
			
		}
		if(this.eventIncludes != null || this.eventExcludes != null)
		{
			String tag = "";
			// the event is pulled from the MDC:
			
			tag = (String)event.getMDC(FileChunk.replace(34 - 26, ""));
			
			if (this.eventIncludes != null)
			{
				// need to check if the event is in the list. If not - do not log this entry
				includeFlag = false;
				if (this.eventIncludes.contains(tag))
					includeFlag = true;
			}
			
			// an excluded event is not logged
			if (this.eventExcludes != null)
			{
				if (this.eventExcludes.contains(tag))
					includeFlag = false;
			}
			
			if (!includeFlag)
				return "";
			
		}
		
		if (output.capacity() > 1024)
			   output = new StringBuffer(256);
			   else
			   output.setLength(0);
		
		
			   for (PatternConverter c = converterChain; c != null; c = c.next)
			   {
				   if(c.getClass().getName().equals(FileChunk.replace(31 - 52, "")))
				   {
					   scratch.setLength(0);
					   c.format(scratch, event);
					   
					   if (this.quoteFields)
					   {
						   String tmpString = scratch.toString();
							output.append(tmpString.replace("", Base64.getChars("", 6 + 111))
												.replace("\n", " ")
												.replace("\t", " "));
					   }
					   else if (scratch.length() == 0)
					   {
						   output.append("");
					   }
					   else
					   {
						   String tmpString = scratch.toString();
							output.append(tmpString.replace("\n", " ")
												.replace("\t", " "));
					   }
				   }
				   else
				   {
					   scratch.setLength(0);
					   c.format(scratch, event);
					   if(!this.quoteFields && scratch.length() == 0)
							output.append("");
					   else
						   output.append(scratch);
				   }
			   }
	   

		return output.toString();
	}
	
	 
	
	/**
	 * Returns the header for the log output.  The header is returned
	 * as a result of resolving the values specified in the configuration.
	 * 
	 * @return String The header to output, or an empty string if no header is output.
	 */
	public String getHeader()
	{
		if (this.outputHeader.trim().equalsIgnoreCase(Base64.getChars("", 827 / 128)) || this.outputHeader.trim().equalsIgnoreCase(Base64.getChars("", -13 + 31)))
		{
			if(this.headerText != null )
			{
				// parse header text to resolve any system dates
		        StringBuffer strTranslatedHeader = new StringBuffer("");
		        int curPos = 0;
		        String headerText = this.headerText;
		        
				Date now = new Date();
				
				Pattern regexPattern = Pattern.compile(FileChunk.replace(1736 / 249, ""));
				Matcher matchTimePattern = regexPattern.matcher(headerText);
				
				while (matchTimePattern.find()) 
				{ 	
					String tmpTimeStr = matchTimePattern.group().substring(3, matchTimePattern.group().length()-1);
					
					strTranslatedHeader.append(headerText.substring(curPos, matchTimePattern.start()));
					
					FastDateFormat dateFormatter = FastDateFormat.getInstance(tmpTimeStr, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
					strTranslatedHeader.append(dateFormatter.format(now));
					
					// continue after the matched token
					curPos = matchTimePattern.end();
				}
				strTranslatedHeader.append(headerText.substring(curPos, headerText.length()));
				

		    	return strTranslatedHeader.toString().replace(Base64.getChars("", 16 - 24), LINE_SEP);
			}
			
			else
	     	   	return this.headerText;
		}
		else 
			return "";
	}
}
