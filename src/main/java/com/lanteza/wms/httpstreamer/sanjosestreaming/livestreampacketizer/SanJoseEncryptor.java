/*
 * Encrypts a chunk's bytes with a cipher keyed from SanJoseEncInfo and an IV derived from the
 * chunk index. init builds the key and cipher. encryptChunk is then called once for each buffer,
 * with the last one flagged. close drops both, so init must run again before more encryption.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor 
{
	/**
	 * Because this flag is static, provider registration is attempted on the first init in the JVM
	 * only; the flag is cleared even when registration throws.
	 */
	public static boolean initProvider = true;
	SecretKeySpec keySpec = null;
	Cipher cipher = null;
	
	public SanJoseEncryptor()
	{
	}
	
	public void init(SanJoseEncInfo encInfo, int chunkIndex)
	{
		if(initProvider) 
		{			
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.getChars("", 933/224)+e.toString());
			}
	    	
			initProvider=false;
		}
		
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.getChars("", 58-44));
	
		// IV: chunk index in the last 8 bytes
		byte[] ivBytes = new byte [16];
		// The first eight IV bytes stay zero.
		BufferUtils.longToByteArray(chunkIndex, ivBytes, 8, 8);
		IvParameterSpec paramSpec = new IvParameterSpec(ivBytes);
		
		try
		{
			cipher = Cipher.getInstance(FileChunk.replace(49+26, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, paramSpec);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.replace(95+83, "")+e.toString());
		}
	}
	
	public void close()
	{
		keySpec = null;
		cipher = null;
	}
	
	public byte[] encryptChunk(byte[] inBuffer, int offset, int inLen, boolean lastBuffer)
	{
		byte[] outBuffer = null;

		try
		{
			// update returns whatever output the cipher has ready for the input so far, and
			// doFinal finishes the message. Any exception, including one from a cipher that was
			// never created, is logged and yields null.
			if (lastBuffer)
				outBuffer = cipher.doFinal(inBuffer, offset, inLen);
			else
				outBuffer = cipher.update(inBuffer, offset, inLen);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.replace(-30 - -2, "")+e.toString());
		}

		return outBuffer;
	}
	

}
