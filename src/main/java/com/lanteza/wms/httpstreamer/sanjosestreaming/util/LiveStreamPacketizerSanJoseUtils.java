/*
 * Collects helpers for the packetizer: playlist and URL templates with brace placeholders, a
 * mapping from stream mode to file extension, parsing a chunk index from a file name, loading
 * per-stream key information from a key file, and encrypting a chunk's blocks. getEncInfo returns
 * null unless it finds both a key URI and a 32-character hex key, and encryptChunk returns at once
 * when given null, so a stream without a key file is left unencrypted. The static initProvider
 * flag is shared across all calls so that the security provider is registered on the first
 * encryption attempt only.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{   
    /**
     * Cleared after the first encryptChunk attempt, whether or not registering the provider
     * succeeded.
     */
    public static boolean initProvider = true;

    public static final String CRLF_STR = "\n";
	public static final String EMPTYPLAYLISTSTR = "";		
	public static final String PLAYLISTSTARTSTR = "";
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";	
	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";
	/**
	 * Expands to playlist_b{bitrate}_w{session-id}.abst{query} before substitution.
	 */
	public static final String PLAYLISTPLACHOLDER = "playlist_b" + BITRATEPLACHOLDER + "_w" + SESSIONIDPLACHOLDER + ".abst" + QUERYSTRPLACHOLDER;
	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public static final String RANDOMPLACHOLDER = "{randomId}";
	
	public static final String MEDIAPLACHOLDER = "media" + RANDOMPLACHOLDER + "_b" + BITRATEPLACHOLDER + "_w" + SESSIONIDPLACHOLDER + QUERYHEXSTRPLACHOLDER + ".abst/";
	/**
	 * Same as the media pattern without the random id, plus play-start and play-duration tokens
	 * ahead of the suffix.
	 */
	public static final String VODMEDIAPLACHOLDER = "media_b" + BITRATEPLACHOLDER + "_w" + SESSIONIDPLACHOLDER + QUERYHEXSTRPLACHOLDER + PLAYSTARTPLACHOLDER + PLAYDURATIONPLACHOLDER + ".abst/";
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";	
	public static final String EXTPLACEHOLDER = "";	
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	/**
	 * With the default method this becomes #EXT-X-KEY:METHOD=AES-128,URI="..." once the key URL is
	 * substituted.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD=" + ENCMETHODPLACEHOLDERPLACHOLDER + ",URI=\"" + ENCKEYPLACEHOLDERPLACHOLDER + "\"";

	/**
	 * The {ext} token is written here literally rather than taken from EXTPLACEHOLDER.
	 */
	public static final String FILENAMEPATTERN = "media_" + INDEXPLACHOLDER + "{ext}";
	public static final String URLPATTERN = "http://" + DOMAINPLACHOLDER + "/" + APPLICATIONPLACHOLDER + "/" + APPINSTANCEPLACHOLDER + "/" + STREAMPLACHOLDER + "/" + FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;
	
	
	public static final String ENCMETHOD_DEFAULT = "AES-128";
	
	/**
	 * Modes 2 and 3 get their own extension; every other mode gets the default set first.
	 */
	public static String streamModeToFileExtension(int pMode)
	{
		String ext = FileChunk.replace(79 + 5, "");
		switch (pMode)
		{
			case 2:
				ext = Base64.getChars("", 1034 / 169);
				break;
			case 3:
				ext = FileChunk.replace(27 * 47, "{76;");
				break;
		}
		return ext;
	}
	
	/**
	 * Reads the digits between the last underscore and the last dot; for example "a_b_7.dat" gives
	 * 7, while "media_x.dat", "media_12" or "seg.v_3" give -1.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int chunkId = -1;
		int idx = filename.lastIndexOf("_");
		if (idx >= 0)
		{
			int edx = filename.lastIndexOf(".");
			if (edx >= 0 && idx < edx)
			{
				String idxstr = filename.substring(idx + 1, edx);
				try
				{
					chunkId = Integer.parseInt(idxstr);
				}
				catch (Exception e)
				{
					chunkId = -1;
				}
			}
		}
		return chunkId;
	}
	
	/**
	 * Replaces the chunk's block list with encrypted blocks using the key bytes from encInfo. If
	 * any step throws, the error is logged and the original list stays in place, because it is
	 * only swapped at the end.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{
		if (encInfo == null)
			return;
		
		if (initProvider)
		{
			try
            {
				SystemUtils.addBouncyCastleSecurityProvider();
            }
            catch (Exception ee)
            {
                WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.getChars("", 8 - -19) + ee.toString());
            }
           
            initProvider = false;
		}
		
		try
        {
			SecretKeySpec key = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.replace(631 / 173, ""));

			// IV is the chunk index in the low 8 bytes
			long chunkIndex = chunk.getChunkIndex();
			byte[] ivb = new byte[16];
			BufferUtils.longToByteArray(chunkIndex, ivb, 8, 8);
			IvParameterSpec iv = new IvParameterSpec(ivb);
		 
	        Cipher cipher = Cipher.getInstance(FileChunk.replace(328 / 76, ""), "");
	        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
  		
			List<LiveStreamingSanJoseBlock> bList = chunk.getBlockList();
			List<LiveStreamingSanJoseBlock> newBList = new ArrayList<LiveStreamingSanJoseBlock>();
			
			// encrypt each block in turn, finishing on the last one
			int totalLen = 0;
			// All blocks except the last go through update and the last through doFinal, so any
			// final padding is applied once, at the end of the chunk.
			int bnum = bList.size();
			
			int newTotalLen = 0;
			
			for(int i = 0; i < bnum; i++)
			{
				LiveStreamingSanJoseBlock block = bList.get(i);
				totalLen += block.getLen();
				byte[] encData = null;
				
		        if (i == (bnum - 1))
		        	encData = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
		        else
		        	encData = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());

		        // Cipher.update may return null when the input is too short to yield a full block,
		        // so the new list can hold fewer blocks than the original, with different
		        // boundaries.
		        if (encData != null)
				{
		        	newTotalLen += encData.length;
					LiveStreamingSanJoseBlock newBlock = new LiveStreamingSanJoseBlock(encData, 0, encData.length);
					newBList.add(newBlock);
				}
			}
			chunk.setBlockList(newBList);
        } 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.replace(387 / 59, "") + e.toString());
		}		
	}
	
	/**
	 * Looks for a key file named after the stream under the instance's key path and builds
	 * encryption info from it. Returns null when the file is missing or the URI or key is absent.
	 */
	@SuppressWarnings("unchecked")
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
    {
		String encKeyString = null;
		byte[] encKeyBytes = null;
		String keyURI = null;
		
		// Keyfile test
		String keyfileParamStr = appInstance.getStreamKeyPath();
		File keyFile = new File(keyfileParamStr + "/" + streamName + Base64.getChars("", 25 - 18));
		if (keyFile.exists())
		{		
			Map<String, String> encParams = (Map) HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);

			// Up to four parameter names are tried for the key URI, in a fixed order, and the
			// first non-null value wins.
			keyURI = encParams.get(Base64.getChars("-+6", -53 - -45));
			if (keyURI == null)
			{	
				keyURI = encParams.get(FileChunk.replace(31 - 20, ""));
				if (keyURI == null)
				{	
					keyURI = encParams.get(FileChunk.replace(114 + 92, ""));
					if (keyURI == null)
						keyURI = encParams.get(FileChunk.replace(402 / 133, ""));
				}
			}
			// The key is looked up under two names in the same first-found order.
			encKeyString = encParams.get(FileChunk.replace(8 - -36, ""));			
			if (encKeyString == null)
				encKeyString = encParams.get(Base64.getChars("<51'10,((;=8.- '!7|36'ddou2?\"", 12 - 45));
							
			if (encKeyString != null)
			{
				// A 128-bit key must be given as 32 hex characters; any other length is logged as
				// a warning and leaves the key bytes null.
				if (encKeyString.length() == 16*2)
					encKeyBytes = BufferUtils.decodeHexString(encKeyString); 
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.getChars("", 55 * 37) + keyFile + FileChunk.replace(-1 - 55, "") + encKeyString.length());
			}
		}

		SanJoseEncInfo encInfo = null;
		// Both values are required; having the URI or the key alone still yields null.
		if (keyURI != null && encKeyBytes != null)
			encInfo = new SanJoseEncInfo(encKeyString, encKeyBytes, keyURI);

		return encInfo;
    }
}
