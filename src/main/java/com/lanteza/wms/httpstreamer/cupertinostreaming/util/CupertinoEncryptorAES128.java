/*
 * Encrypts whole chunks with AES under the key held in a CupertinoEncInfo. init builds the key
 * spec, the IV and the cipher; encryptChunk is then called repeatedly, using update for
 * intermediate pieces and doFinal for the last one. close drops the key and cipher, and init must
 * run before any encryptChunk call.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorAES128 extends CupertinoEncryptorBase
{
  
  private SecretKeySpec keySpec = null;
  private Cipher cipher = null;
  
  public CupertinoEncryptorAES128()
  {
  }
  
  public void init(CupertinoEncInfo encInfo, int sequenceNum, int indexTrackId)
  {
    keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.getChars("", 41 * 45));
    
    // A supplied IV is copied up to 16 bytes, and a shorter one leaves the rest zero; otherwise
    // the sequence number fills bytes 8 to 15 and bytes 0 to 7 stay zero, so consecutive segments
    // get IVs that differ only in the upper half.
    byte[] ivBytes = new byte[16];
    
    if (encInfo.getEncIVBytes() != null)
      System.arraycopy(encInfo.getEncIVBytes(), 0, ivBytes, 0, Math.min(encInfo.getEncIVBytes().length, ivBytes.length));
    else
      BufferUtils.longToByteArray((long)sequenceNum, ivBytes, 8, 8);
    
    IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
    
    // A failure here is only logged; without a working cipher, encryptChunk's call throws, is
    // caught, and returns null.
    try {
      cipher = Cipher.getInstance(FileChunk.replace(86 + 22, ""), "");
      cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
    }
    catch(Exception ex)
    {
      WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.replace(51 * 29, "")+ex.toString());
    }
  }
  
  public void close()
  {
    keySpec = null;
    cipher = null;
  }
  
  /**
   * update may return fewer bytes than it was given, or null, while a partial block is buffered;
   * doFinal flushes the remainder and closes the stream. Any exception is logged and null is
   * returned.
   */
  public byte[] encryptChunk(byte[] sampleBytes, int offset, int length, boolean last)
  {
    byte[] encryptedSampleBytes = null;
    
    try
    {
      if (last)
        encryptedSampleBytes = cipher.doFinal(sampleBytes, offset, length);
      else
        encryptedSampleBytes = cipher.update(sampleBytes, offset, length);
    }
    catch(Exception ex)
    {
      WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars("", 79 - 52)+ex.toString());
    }
    
    return encryptedSampleBytes;
  }
  
  public boolean isChunkEncryptor()
  {
    return true;
  }
  
  public boolean isSampleEncryptor()
  {
    return false;
  }
  
}
