/*
 * Helpers for building live HTTP playlists and segments. The constants are playlist tag and
 * URL/file-name templates with brace-delimited placeholders. The static methods map chunk file
 * names to an index and stream mode, encrypt chunk block lists, and read a stream's per-stream key
 * file into a CupertinoEncInfo. They also turn codec metadata into resolution and codecs strings
 * and durations into whole seconds. encryptChunk2 shares the static initProvider flag, so its
 * security-provider registration is attempted once per class load.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Cleared by the first encryptChunk2 call that receives encryption info, whether or not
	 * provider registration succeeded, so registration is never retried.
	 */
	public static boolean initProvider = true;
	
	public static final String CRLF_STR = "\n";
	public static final String EMPTYPLAYLISTSTR = "";

	public static final String PLAYLISTSTARTSTR = "";
	public static final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
	/**
	 * The version value is inserted through the {ext-x-version} placeholder rather than being
	 * fixed here.
	 */
	public static final String EXTXVERSIONSTR = "#EXT-X-VERSION:"+EXTXVERSIONPLACEHOLDER;
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";

	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYSTR_NODVR_PLACHOLDER = "{query_no_dvr}";
	
	public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
	public static final String AUDIOONLYPLACHOLDER = "{audioOnly}";

	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYSTARTVALUE = "{playStartValue}";
	public static final String PLAYSTARTPLACHOLDER = PLAYSTARTNAME+"="+PLAYSTARTVALUE;
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String PLAYDURATIONVALUE = "{playDurationValue}";
	public static final String PLAYDURATIONPLACHOLDER = PLAYDURATIONNAME+"="+PLAYDURATIONVALUE;

	public static final String QUERYSTRAUDIOONLYPLACHOLDER = QUERYSTRPLACHOLDER+AUDIOONLYPLACHOLDER;

	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCIVPLACEHOLDER = "";
	public static final String ENCPLAYREADYHEADERPLACEHOLDER = "{playReadyHeader}";
	/**
	 * Key tag template with method and key URL placeholders. The next template adds an explicit IV
	 * attribute.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";
	public static final String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\",IV=\"{encIV}\"";
	public static final String ENCPLAYREADYHEADER = "#EXT-X-INI-PRHDR:"+ENCPLAYREADYHEADERPLACEHOLDER;

	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	
	public static final String RESOLUTIONSTR = ",RESOLUTION="+RESOLUTIONWIDTHPLACEHOLDER+"x"+RESOLUTIONHEIGHTPLACEHOLDER;				
	
	public static final String MEDIANAMEPLACEHOLDER = "{mediaName}";
	public static final String BITRATEPLACEHOLDER = "{bitrate}";
	/**
	 * Chunk names follow media name, bitrate, underscore, index, extension. chunkFilenameToIndex
	 * reads the index back from the text between the last underscore and the last dot.
	 */
	public static final String FILENAMEPATTERN = MEDIANAMEPLACEHOLDER+BITRATEPLACEHOLDER+"_"+INDEXPLACHOLDER+"{ext}";
	/**
	 * Absolute segment URL template. URLPATTERN_RELATIVE keeps only the file name and query.
	 */
	public static final String URLPATTERN = DOMAINPLACHOLDER+"/"+APPLICATIONPLACHOLDER+"/"+APPINSTANCEPLACHOLDER+"/"+STREAMPLACHOLDER+"/"+FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	
	public static final String ENCMETHOD_DEFAULT = "AES-128";
	public static final String DEFAULT_MEDIANAME = "media";
	public static final String DEFAULT_CHUNKLISTNAME = "chunklist";

	/**
	 * Stream modes 2 and 3 get their own extensions, and every other mode gets the default set
	 * first.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String ext = FileChunk.replace(382 / 108, "");
		switch (streamMode)
		{
			case 2:
				ext = Base64.getChars("", 1 + 78);
				break;
			case 3:
				ext = FileChunk.replace(13 * 13, "");
				break;
		}
		return ext;
	}

	/**
	 * Returns -1 when there is no underscore, no dot after the underscore, or a non-integer
	 * between them. For example, "media_12.ext" gives 12, "media_a.ext" gives -1, and "x.y_3"
	 * gives -1.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int chunkIndex = -1;
		
		// parse chunk index parameter 
		int iUndScr = filename.lastIndexOf("_");
		if(iUndScr >= 0)
		{
			int iDot = filename.lastIndexOf(".");
			if(iDot >= 0 && iUndScr < iDot)
			{
				String chunkIndexStr = filename.substring(iUndScr+1,iDot);
				try
				{
					chunkIndex = Integer.parseInt(chunkIndexStr);
				}
				catch(Exception ex)
				{
				}
			}
		}

		return chunkIndex;
	}
	
	/**
	 * Does nothing when the encryptor is null or is sample-only.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, ICupertinoEncryptor encryptor)
	{
		if(encryptor != null && encryptor.isChunkEncryptor())
		{
			List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
			List<LiveStreamingCupertinoBlock> encBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
				
			int blockCount = blockList.size();
			for(int i=0; i<blockCount; i++)
			{
				LiveStreamingCupertinoBlock block = blockList.get(i);
				// The last-block flag lets the encryptor finalise on the final block only.
				byte[] encBytes = encryptor.encryptChunk(block.getBuffer(), block.getOffset(), block.getLen(), i == blockCount-1);
				// Blocks for which the encryptor returns null are dropped from the new list.
				if(encBytes != null)
					encBlockList.add(new LiveStreamingCupertinoBlock(encBytes,0,encBytes.length));
			}
			
			chunk.setBlockList(encBlockList);
		}
	}

	/**
	 * Encrypts a chunk's blocks as one continuous cipher stream with the key from encInfo, using
	 * an IV built from the chunk index.
	 */
	public static void encryptChunk2(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encInfo)
	{
		if(encInfo != null)
		{
			if(initProvider)
			{
				try 
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 27 * 61)+e.toString());
				}
				initProvider = false;
			}

			try
			{
	            SecretKeySpec secretKey = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.getChars("", 61 - 5));
	            long chunkIndex = chunk.getChunkIndex();
				byte[] encIvBytes = new byte[16];
				// The IV is zero except for the chunk index written into its last 8 bytes, so each
				// chunk gets a distinct IV.
				BufferUtils.longToByteArray(chunkIndex, encIvBytes, 8, 8);		            
	            
	            IvParameterSpec ivParameterSpec = new IvParameterSpec(encIvBytes);
	            Cipher cipher = Cipher.getInstance(Base64.getChars("", 87 - 1), "");
	            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);            
	            
				List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
				List<LiveStreamingCupertinoBlock> encBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
					
				int blockCount = blockList.size();
				
				int totalBytes = 0;
				int encryptedBytes = 0;
				for(int i=0; i<blockCount; i++)
				{
					LiveStreamingCupertinoBlock block = blockList.get(i);
					totalBytes += block.getLen();
					byte[] encBytes = null;
					// update carries cipher state across blocks, and only the final block calls
					// doFinal, which emits the remaining output. An empty block list never reaches
					// doFinal and yields an empty list.
					if (i == blockCount-1)
						encBytes = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					else
					{
						encBytes = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
					}
						
					// update may return null when it has no complete output yet, so such blocks
					// are skipped.
					if(encBytes != null)
					{
						encryptedBytes += encBytes.length;
						encBlockList.add(new LiveStreamingCupertinoBlock(encBytes,0,encBytes.length));
					}
				}
				
				// Reached only on success. If anything throws, the chunk keeps its original
				// unencrypted blocks.
				chunk.setBlockList(encBlockList);
            }
			catch(Exception ex)
	        {
		        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars("", 122 - 13)+ex.toString());
	        }            
		}		
	}
	
	/**
	 * Reads the stream's key file from the application's key path and returns null when the file
	 * is missing or lacks the required settings.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		byte[] encKeyBytes = null;
		byte[] encIVBytes = null;
		String encKeyUrl = null;
		String encKeyFormat = null;
		String encKeyFormatVersions = null;
		boolean encGenerateIV = false;
		PlayReadyKeyInfo playReadyKeyInfo = null;
		
		int encType = 0;
		String encKeyHex = null;
		String encIVHex = null;		
		String keyPath = appInstance.getStreamKeyPath();
		// The key file name is the stream name plus a fixed suffix.
		File keyFile = new File(keyPath+"/"+streamName+FileChunk.replace(168 / 32, ""));	// get key file

		if(keyFile.exists())
		{
			Map<String,String> map = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			// Each setting is looked up under a primary name and then under fallback names. The
			// key URL has four candidates, tried in order.
			encKeyUrl = map.get(Base64.getChars("", 1510 / 225));
			if (encKeyUrl == null)
			{
				encKeyUrl = map.get(Base64.getChars("8<&", 17 * 29));
				if (encKeyUrl == null)
				{
					encKeyUrl = map.get(Base64.getChars("", 11 * 59));
					if (encKeyUrl == null)
						encKeyUrl = map.get(Base64.getChars("", 55 * 35));
				}
			}
			encKeyFormat = map.get(FileChunk.replace(15 * 59, ""));
			if (encKeyFormat == null)
				encKeyFormat = map.get(Base64.getChars("", 34 - 6));
			encKeyFormatVersions = map.get(Base64.getChars("", -17 - 45));
			if (encKeyFormatVersions == null)
				encKeyFormatVersions = map.get(Base64.getChars("", 61 * 37));
			String ivrandomVal = map.get(Base64.getChars("", 61 - -30));
			if (ivrandomVal == null)
				ivrandomVal = map.get(Base64.getChars("", 29 + 45));
			String encTypeStr = map.get(Base64.getChars("", 33 * 27));
			if (encTypeStr == null)
				encTypeStr = map.get(Base64.getChars("", 119 + 75));
			encKeyHex = map.get(FileChunk.replace(879 / 177, ""));
			if (encKeyHex == null)
				encKeyHex = map.get(Base64.getChars("", 381 / 108));
			encIVHex = map.get(FileChunk.replace(279 / 66, ""));
			if (encIVHex == null)
				encIVHex = map.get(FileChunk.replace(-31 - 30, ""));
				
			// parse encryption hex value into bytes
			if (encKeyHex != null)
			{
				// Either of two 2-character prefixes is stripped before the length check.
				if (encKeyHex.startsWith(Base64.getChars("{4", 55 * 13)) || encKeyHex.startsWith(FileChunk.replace(59 + 25, "")))
					encKeyHex = encKeyHex.substring(2);			// skip prefix if present

				// The key must be exactly 32 hex characters (16 bytes). Any other length logs a
				// warning and leaves encKeyBytes null.
				if (encKeyHex.length() == 32)
					encKeyBytes = BufferUtils.decodeHexString(encKeyHex);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.replace(225 / 75, "")+keyFile+Base64.getChars("", 375 / 66)+encKeyHex.length());
			}
			
			if (encIVHex != null)
			{
				if (encIVHex.startsWith(FileChunk.replace(25 * 5, "")) || encIVHex.startsWith(Base64.getChars("4]", 820 / 179)))
					encIVHex = encIVHex.substring(2);			// skip prefix if present

				if (encIVHex.length() == 32)
					encIVBytes = BufferUtils.decodeHexString(encIVHex);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.getChars("", 110 + 72)+keyFile+FileChunk.replace(61 * 17, "")+encIVHex.length());
			}

			if (encTypeStr != null)
			{
				// The type name is compared case-insensitively after trimming. An unrecognised
				// name logs a warning and leaves encType at 0.
				String encTypeValue = encTypeStr.toUpperCase().trim();
				if (encTypeValue.equals(Base64.getChars("", 528 / 114)))
					encType = CupertinoEncInfo.METHOD_NONE;
				else if (encTypeValue.equals(Base64.getChars("", 900 / 252)))
					encType = CupertinoEncInfo.METHOD_AES_128;
				else if (encTypeValue.equals(Base64.getChars("", 39 - -51)))
					encType = CupertinoEncInfo.METHOD_SAMPLE_AES;
				else if (encTypeValue.equals(FileChunk.replace(589 / 195, "")))
					encType = CupertinoEncInfo.METHOD_CHUNK_PLAYREADY;
				else if (encTypeValue.equals(Base64.getChars("", 839 / 132)))
					encType = CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY;
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.getChars("", -61 - 43)+encTypeStr+Base64.getChars("", 446 / 126));
			}
			else
			{
				// With no explicit type, a successfully decoded key implies AES-128.
				if (encKeyBytes != null)
					encType = CupertinoEncInfo.METHOD_AES_128;
			}

			if (ivrandomVal != null)
			{
				ivrandomVal = ivrandomVal.toLowerCase();
				if (ivrandomVal.startsWith("") || ivrandomVal.startsWith(""))
					encGenerateIV = true;
			}

			// PlayReady key details are parsed from the same map, and only for the two PlayReady
			// types.
			if (encType == CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY || encType == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY)
			{
				playReadyKeyInfo = PlayReadyUtils.parseKeyFile(map, Base64.getChars("", 87 + 52));
			}
		}

		CupertinoEncInfo encInfo = null;
		// Info is built when PlayReady info exists, or when both a key URL and key hex were found.
		// Key hex of the wrong length still passes this test, with null key bytes.
		if(playReadyKeyInfo != null || (encKeyUrl != null && encKeyHex != null))
		{
			encInfo = new CupertinoEncInfo(encType, encKeyHex, encKeyBytes, encKeyUrl, encKeyFormat, encKeyFormatVersions, encGenerateIV);
			if (playReadyKeyInfo != null)
				encInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
			if (encIVBytes != null)
				encInfo.setEncIVBytes(encIVBytes);
		}
		return encInfo;
	}
	
	/**
	 * Rounds milliseconds to the nearest second with a floor of 1. For example, 1499 gives 1, 1500
	 * gives 2, and 400 or any negative value gives 1.
	 */
	public static int millisToSecondsDuration(long duration)
	{		
		int intduration = (int) Math.round(((double) duration / 1000.0));
		if (intduration <= 0)
			intduration = 1;
		
		return intduration;	
	}
	
	/**
	 * Returns null for missing codec info or a non-positive display width or height.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String resolutionStr = null;
		
		if (codecInfoVideo == null)
			return resolutionStr;
		
		int frameWidth = codecInfoVideo.getDisplayWidth();
		int frameHeight = codecInfoVideo.getDisplayHeight();
		if (frameWidth <= 0 || frameHeight <= 0)
			return resolutionStr;
		
		resolutionStr = frameWidth+""+frameHeight;
		
		return resolutionStr;
	}
	
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio)
	{
		String codecsStr = null;
		if (codecInfoAudio == null)
			return codecsStr;
		
		// Codec id 2 always appends the audio object type to its prefix. Id 10 appends it only
		// when it is positive. Other ids return null.
		switch (codecInfoAudio.getCodecId())
		{
		case 2:
			codecsStr = Base64.getChars("", 97 - 36)+codecInfoAudio.getAudioObjectType();
			break;
		case 10:
			if (codecInfoAudio.getAudioObjectType() > 0)
				codecsStr = FileChunk.replace(164 / 46, "")+codecInfoAudio.getAudioObjectType();
			break;
		}
		
		return codecsStr;
	}
	
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo)
	{
		return codecInfoVideoToCodecsStr(codecInfoVideo, false);
	}
	
	/**
	 * For codec id 7, returns a fixed default string when asked, or else the prefix plus
	 * "profile.level". For example, profile 100 and level 31 give prefix + "100.31". It returns
	 * null when either value is 0 or less, and for any other codec.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, boolean useDefaultProfileAndLevel)
	{
		String codecsStr = null;
		
		if (codecInfoVideo == null)
			return codecsStr;
		
		switch (codecInfoVideo.getCodecId())
		{
		case 7:
			if (useDefaultProfileAndLevel)
			{
				codecsStr = Base64.getChars("", 522 / 136); 
			}
			else
			{
				int level = codecInfoVideo.getVideoLevel();
				int profile = codecInfoVideo.getVideoProfile();
				if (level > 0 && profile > 0)
					codecsStr = FileChunk.replace(19 * 37, "")+profile+"."+level;
			}
			break;
		}
		
		return codecsStr;
	}

	/**
	 * Defaults to mode 1. The extension, taken from the last dot, is tested against two prefixes,
	 * and the second test overrides the first when both match.
	 */
	public static int chunkFilenameToStreamMode(String filename)
	{
		int streamMode = 1;
		int iDot = filename.lastIndexOf(".");
		if (iDot >= 0)
		{
			try
			{
				String fileExtension = filename.substring(iDot);
				if (!StringUtils.isEmpty(fileExtension))
				{
					if (fileExtension.startsWith(FileChunk.replace(105 + 15, "")))
						streamMode = 3;
					if (fileExtension.startsWith(FileChunk.replace(7 + 12, "")))
						streamMode = 2;
				}
			}
			catch (Exception ex)
			{
			}
		}
		
		return streamMode;
	}

}
