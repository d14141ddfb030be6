/*
 * Models a frame of timed text entries: a header of an encoding byte, a three-byte language, a
 * timestamp-format byte and a content-type byte, followed by descriptors that each pair a string
 * with a four-byte timecode. serializeBody and getBodySize, through computeDescriptorsSize, must
 * describe the same layout so the buffer can be sized before writing. deserializeBody replaces the
 * descriptor list with the entries it parses. Strings go through base-class helpers selected by
 * textEncoding.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	
	/**
	 * Values stored in the contentType byte.
	 */
	public static final int CONTENTTYPE_OTHER = 0;
	public static final int CONTENTTYPE_LYRICS = 1;
	public static final int CONTENTTYPE_TRANSCRPTION = 2;
	public static final int CONTENTTYPE_MOVEMENT = 3;
	public static final int CONTENTTYPE_EVENTS = 4;
	public static final int CONTENTTYPE_CHORD = 5;
	public static final int CONTENTTYPE_TRIVIA = 6;
	public static final int CONTENTTYPE_URLWEBPAGES = 7;
	public static final int CONTENTTYPE_URLIMAGES = 8;


	/**
	 * Values stored in the timeStampFormat byte; both constructors default to milliseconds.
	 */
	public static final int TIMESTAMPFORMAT_MPEG = 1;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 2;
	

	private int textEncoding = TEXTENCODING_UTF8;
	private String language;
	
	private byte timeStampFormat;
	private byte contentType;
	
	/**
	 * Both constructors create this list, and deserializeBody clears it before refilling;
	 * getContentDescriptors hands out this same list, so edits through it change what is
	 * serialized.
	 */
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors;

	
	public ID3V2FrameSynchronizedText(String frameID, int flags)
	{
		super(frameID, flags);
		language = FileChunk.replace(904/192, "");
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors=new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	public ID3V2FrameSynchronizedText()
	{
		super(FileChunk.replace(102+44, ""), FLAGS_DEFAULT);
		language = FileChunk.replace(-26-54, "");
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors=new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}



	public int serializeBody(byte[] extraContent, int offset)
	{
		int n = 0;
		int len=0;
		
		try
		{
			extraContent[offset + n] = (byte)(textEncoding & 0xff);
			n += 1;

			// Copies exactly three bytes of the language in the platform default charset; a
			// language encoding to fewer than three bytes makes arraycopy throw, which is logged
			// and leaves n at 1.
			System.arraycopy(language.getBytes(), 0, extraContent, offset + n, 3);
			n += 3;
			
			extraContent[offset + n] = (byte)(timeStampFormat & 0xff);
			n += 1;

			extraContent[offset + n] = (byte)(contentType & 0xff);
			n += 1;
			
			// With no descriptors a single zero byte is written, matching the 1 counted by
			// computeDescriptorsSize.
			if (this.contentDescriptors.size()>0)
			{
				for(ID3V2FrameSynchronizedTextDescriptor item :this.contentDescriptors){
					// The returned length advances n past the string before the timecode is placed
					// right after it.
					len=serializeString(item.getValue(), extraContent, offset + n);
					n += len;
					BufferUtils.longToByteArray(item.getTimecode(), extraContent, offset + n, 4);
					n += 4;
				}
			}else{
				extraContent[offset + n] = 0;
				n += 1;
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.replace(7*5, "") + e.toString());
		}

		return n;
	}
	
	/**
	 * Mirrors the descriptor part of serializeBody: serializeStringLen for each value plus four
	 * bytes per timecode, or 1 for an empty list; for example strings measured as 6 and 4 bytes
	 * give 6 + 4 + 4 + 4 = 18.
	 */
	private final int computeDescriptorsSize()
	{
		int n = 0;
		
		if (this.contentDescriptors.size()>0)
		{
			for(ID3V2FrameSynchronizedTextDescriptor item :this.contentDescriptors){
				n += serializeStringLen(item.getValue());
				n+=4;
			}
		}else{
			n += 1;
		}
		
		return n;
	}
	
	/**
	 * Reads the header fields in order, each behind its own boundary check, so a body that ends
	 * early leaves the later fields at their previous values.
	 */
	public void deserializeBody(byte[] b, int offset, int boundary)
	{
		try
		{
			if ((offset + 1) < boundary)
			{
				textEncoding = (b[offset + 0] & 0xff);
				offset += 1;
				
				if ((offset + 3) < boundary)
				{
					language = BufferUtils.byteArrayToString(b, offset, 3);
					offset += 3;			

					if ((offset + 1) < boundary)
					{
						timeStampFormat = (byte)(b[offset] & 0xff);
						offset ++;
		
						if ((offset + 1) < boundary)
						{
							contentType = (byte)(b[offset] & 0xff);
							offset ++;
		
		
							String data;
							long timecode;
							
							// Cleared only after the whole header has been read, so descriptors
							// added earlier are discarded here and survive a body too short to
							// reach this point.
							contentDescriptors.clear();		
							
							// Stops at the first entry whose string is missing or empty or whose
							// timecode does not fit before boundary; entries parsed before that
							// point are kept.
							do {
								int dataSize = deserializeStringLen(b, offset, boundary, textEncoding);
								data = (dataSize < 0 ? null : byteArrayToString(b, offset, dataSize, textEncoding));
								if (data !=null && data.length()>0 ){
									// Skips the string bytes plus the terminator width for this
									// encoding so the timecode is read from the byte after the
									// string.
									offset += dataSize + stringTermSize(textEncoding);
									if ((offset + 4) <= boundary)
									{
										timecode = BufferUtils.byteArrayToLong(b, offset, 4);
										offset += 4;
										contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode,data));
									}else{
										break;
									}
								}else{
									break;
								}
							} while(true);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.replace(9*63 , "") + e.toString());
		}
	}

	public int getBodySize()
	{
		// 1 encoding + 3 language + 1 format + 1 content type + descriptors; an empty list gives
		// 7.
		return 1+3+1+1+computeDescriptorsSize();		
	}
	
	/**
	 * @return the textEncoding
	 */
	public int getTextEncoding()
	{
		return textEncoding;
	}


	/**
	 * @param textEncoding the textEncoding to set
	 */
	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}


	/**
	 * @return the language
	 */
	public String getLanguage()
	{
		return language;
	}


	/**
	 * @param language the language to set
	 */
	public void setLanguage(String language)
	{
		this.language = language;
	}


	/**
	 * @return the timeStampFormat
	 */
	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}


	/**
	 * @param timeStampFormat the timeStampFormat to set
	 */
	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}


	/**
	 * @return the contentType
	 */
	public byte getContentType()
	{
		return contentType;
	}


	/**
	 * @param contentType the contentType to set
	 */
	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}


	/**
	 * @return the contentDescriptors
	 */
	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		return contentDescriptors;
	}

	/**
	 * @param descriptor the descriptor to add
	 */
	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor descriptor)
	{
		this.contentDescriptors.add(descriptor);
	}

	/**
	 * @param timecode the timecode of the descriptor to add
	 * @param value the text of the descriptor to add
	 */
	public void addContentDescriptor(long timecode,String value)
	{
		this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode,value));
	}

	

	

	
}
