/*
 * Models an ID3v2 attached-picture frame whose body is a text encoding byte, a MIME type string, a
 * picture type byte, a description in the chosen encoding and then the raw picture bytes.
 * serializeBody writes the fields and deserializeBody reads them in that same order. getBodySize
 * must add up the same fields so that the buffer ID3Frames allocates fits. loadFile fills the
 * picture from a PNG or JPEG file and sets the MIME type from its leading bytes. getMapIdStr
 * appends the picture type to the frame id, so an ID3Frames set holds one picture per type.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase 
{
	public static final int PICTURETYPE_OTHER = 0;
	public static final int PICTURETYPE_FILEICON = 1;
	public static final int PICTURETYPE_OTHERFILEICON = 2;
	public static final int PICTURETYPE_COVERFRONT = 3;
	public static final int PICTURETYPE_COVERBACK = 4;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 0x10;// $ 10
	public static final int PICTURETYPE_ILLUSTRATION = 0x12;// $ 12
	public static final int	PICTURETYPE_ARTISTLOGO = 0x13;// $ 13
	public static final int PICTURETYPE_PUBLISHERLOGO = 0x14;// $ 14
	
	public static final String MIMETYPES_JPEG = ""; //$NON-NLS-1$
	public static final String MIMETYPES_PNG = ""; //$NON-NLS-1$
	public static final String MIMETYPES_URL = ""; //$NON-NLS-1$

	private int textEncoding = TEXTENCODING_UTF8;
	private String mimeType;
	private int pictureType;
	private String description;
	private byte[] pictureData;
	// default maximum file size - 1MB
	public static long PICTUREMAXFILESIZE = 1048576;
	
	/**
	 * Starts with picture type 0x10, an empty description and no picture data.
	 */
	public  ID3V2FrameAttachedPicture(String id, int flags) 
	{
		super(id, flags);
		mimeType = FileChunk.replace(44 - 18,"");
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";	 //$NON-NLS-1$
		pictureData = null;
	}
	
	public ID3V2FrameAttachedPicture() 
	{
		super(FileChunk.replace(13 * 29,""),FLAGS_DEFAULT); //$NON-NLS-1$
		mimeType = FileChunk.replace(60 - -41,""); //$NON-NLS-1$
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";	 //$NON-NLS-1$
		pictureData = null;
	}
	
	/**
	 * On an error, the failure is logged and the count of bytes written before it is returned.
	 */
	@Override
	public int serializeBody(byte[] data, int offset) 
	{
		int pos = 0;
		try
		{
			// write text encoding
			data[offset + pos] = (byte)(textEncoding & 0xFF);
			pos++;
			
			pos += serializeString(mimeType, data, offset + pos);
			
			data[offset + pos] = (byte)(pictureType & 0xFF);
			pos++;
			
			// write description, in UTF-16 ended by two zero bytes
			pos += serializeString(description, data, offset + pos, textEncoding);

			// Without picture data, the body ends after the description.
			if(pictureData != null)
			{
				// write picture data
				System.arraycopy(pictureData, 0, data, offset + pos, pictureData.length);
				pos += pictureData.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars("",-33 - 47)+e.toString()); //$NON-NLS-1$
		}
		
		return pos;
	}
	
	/**
	 * dataSize acts as the end index in data, not a length from offset, since the picture takes
	 * dataSize - offset bytes. If a check fails, fields not yet read keep their previous values,
	 * and exceptions are logged and swallowed.
	 */
	@Override
	public void deserializeBody(byte[] data, int offset, int dataSize) 
	{
		try
		{
			if(offset+1 < dataSize)
			{
				textEncoding = data[offset] & 0xFF;
				offset++;
				
				String mimeTypeTmp = deserializeString(data, offset, dataSize);
				if (mimeTypeTmp != null)
				{
					mimeType = mimeTypeTmp;
					// The MIME string is skipped as one byte per character plus a one-byte
					// terminator. Example: a body at 10 ending at 110 with a 9-character MIME type
					// puts the encoding at 10, the MIME type at 11..19, its terminator at 20 and
					// the picture type at 21.
					offset += mimeType.length() + 1;
					if(offset+1 < dataSize)
					{
						pictureType = data[offset] & 0xFF;
						offset++;
						
						// the description ends with one zero byte, in UTF-16 with two
						int descriptionSize = deserializeStringLen(data, offset, dataSize, textEncoding);
						if (descriptionSize >= 0)
						{
							description = byteArrayToString(data, offset, descriptionSize, textEncoding);
							offset += descriptionSize + stringTermSize(textEncoding);
							
							// Everything after the description terminator up to dataSize is
							// picture data. Continuing the example, an empty description with a
							// one-byte terminator at 22 leaves 87 bytes starting at 23.
							int pictureDataSize = dataSize - offset;
							if(pictureDataSize > 0)
							{
								pictureData = new byte[pictureDataSize]; 
								System.arraycopy(data, offset, pictureData, 0, pictureDataSize);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars("",45 * 35)+e.toString()); //$NON-NLS-1$
		}
	}
	
	@Override
	public int getBodySize() 
	{
		// Mirrors serializeBody: one encoding byte, the MIME string, one type byte, the encoded
		// description and the picture bytes.
		return 1 + serializeStringLen(mimeType) + 1 + serializeStringLen(description, textEncoding) + (pictureData == null ? 0 : pictureData.length);
	}

	/**
	 * The key is the frame id, a separator and the picture type in hex, so ID3Frames replaces a
	 * picture of the same type instead of adding a second one.
	 */
	@Override
	public String getMapIdStr() 
	{
		String pictureTypeStr = Integer.toHexString(pictureType);
		if(pictureTypeStr.length() < 2)
			pictureTypeStr = "" + pictureTypeStr;
		return getIdStr() + Base64.getChars("",-29 - 34) + pictureTypeStr; //$NON-NLS-1$
	}
	
	public int getTextEncoding() 
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding) 
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType() 
	{
		return mimeType;
	}

	public void setMimeType(String mimeType) 
	{
		this.mimeType = mimeType;
	}

	public int getPictureType() 
	{
		return pictureType;
	}

	public void setPictureType(int pictureType) 
	{
		this.pictureType = pictureType;
	}

	public String getDescription() 
	{
		return description;
	}

	public void setDescription(String description) 
	{
		this.description = description;
	}

	public byte[] getPictureData() 
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData) 
	{
		this.pictureData = pictureData;
	}
	
	/**
	 * Stores the string's bytes in the platform default charset as picture data; the MIME type is
	 * left unchanged.
	 */
	public void setPictureDataAsURL(String pictureURL)
	{
		this.pictureData = pictureURL.getBytes();
	}
	
	/**
	 * Returns true only when the file exists, is no longer than PICTUREMAXFILESIZE, has more than
	 * 16 bytes and passes the PNG or JPEG check; only then are pictureData and mimeType replaced.
	 * Every failure is logged and leaves both fields as they were. PICTUREMAXFILESIZE is a
	 * non-final static, so changing it affects all instances.
	 */
	public boolean loadFile(File file)
	{
		boolean ret = false;
		RandomAccessFile raf = null;
		try
		{
			if(!file.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.getChars("",-4 + 71)+file.getAbsolutePath()+""); //$NON-NLS-1$
			}
			else if(file.length() > ID3V2FrameAttachedPicture.PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.getChars("",8 - 5)+file.getAbsolutePath()+FileChunk.replace(-38 - 22,"")+file.length()+FileChunk.replace(38 - 13,"")+ID3V2FrameAttachedPicture.PICTUREMAXFILESIZE); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			else
			{
				byte[] data = new byte[(int)file.length()];
				raf = new RandomAccessFile(file, ""); //$NON-NLS-1$
				raf.readFully(data);
				raf.close();
				raf = null;
				// png magic header 89 50 4e 47
				// jpeg magic header ff d8 ff e0 ? ? 4a 46 49 46
				if(data.length > 16)
				{
					ret = true;
					
					// PNG is matched on bytes 1 to 3 and JPEG on the JFIF marker at bytes 6 to 9;
					// any other content is rejected.
					if(data[1] == 0x50 && data[2] == 0x4e && data[3] == 0x47)
						mimeType = Base64.getChars("",618 / 127);
					else if(data[6] == 0x4a && data[7] == 0x46 && data[8] == 0x49 && data[9] == 0x46)
						mimeType = FileChunk.replace(772 / 125,"");
					else ret = false;
					
					if(ret)
					{
						this.pictureData = data;
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(FileChunk.replace(238 / 47,"")+file.getAbsolutePath()+Base64.getChars("",-9 - -51)+mimeType+FileChunk.replace(59 * 39,"")+this.pictureData.length); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					}
					else
					{
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.replace(531 / 123,"")+file.getAbsolutePath()+FileChunk.replace(-40 - 56,"")+BufferUtils.encodeHexString(data, 0, 16)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.replace(463 / 108,"")+file.getAbsolutePath()+Base64.getChars("",35 * 25)+file.length()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.replace(13 * 41,"")+e.toString()); //$NON-NLS-1$
		}
		
		try
		{
			// raf is set to null after a normal close, so this closes only a file left open when
			// reading threw.
			if(raf != null)
				raf.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars("",25 * 53)+e.toString()); //$NON-NLS-1$
		}
		
		return ret;
	}
}
