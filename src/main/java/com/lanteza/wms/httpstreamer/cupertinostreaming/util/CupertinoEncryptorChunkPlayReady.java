/*
 * Encrypts whole chunks with a PlayReadyEncryptor in counter mode. init takes the key info from
 * the CupertinoEncInfo and starts the encryptor with a counter built from the sequence number;
 * each encryptChunk call then continues the same stream. Without key info, or after close,
 * encryptChunk returns null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class CupertinoEncryptorChunkPlayReady extends CupertinoEncryptorBase
{
  
  private CupertinoEncInfo encInfo = null;
  /**
   * Eight-byte starting counter handed to startEncrypt.
   */
  private byte[] counterBytes = new byte[8];
  private PlayReadyEncryptor encryptor = null;
  private PlayReadyKeyInfo playReadyKeyInfo = null;
  
  public CupertinoEncryptorChunkPlayReady()
  {
  }
  
  public void init(CupertinoEncInfo encInfo, int sequenceNum, int indexTrackId)
  {
    this.encInfo = encInfo;
    this.playReadyKeyInfo = this.encInfo.getPlayReadyKeyInfo();
    if(playReadyKeyInfo != null)
    {
      this.encryptor = new PlayReadyEncryptor();
      this.encryptor.init(playReadyKeyInfo);
      // The sequence number fills the whole 8-byte counter, giving each segment a distinct
      // starting point.
      BufferUtils.longToByteArray((long)sequenceNum, counterBytes, 0, 8);
      this.encryptor.startEncrypt(counterBytes);
    }
  }
  
  /**
   * Stops the encryptor and drops it, so later encryptChunk calls return null.
   */
  public void close()
  {
    if(this.encryptor != null)
      this.encryptor.stopDecrypt();
    this.encryptor = null;
  }
  
  /**
   * The last flag is ignored; each call continues the counter stream.
   */
  public byte[] encryptChunk(byte[] sampleBytes, int offset, int length, boolean last)
  {
    byte[] encryptedSampleBytes = null;
    
    if(this.encryptor != null)
    {
      encryptedSampleBytes = encryptor.encryptChunkCTRChunk(sampleBytes, offset, length);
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
