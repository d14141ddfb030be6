/*
 * Encrypts chunk data with PlayReady and puts an envelope header in front of the first encrypted
 * piece. init builds an envelope id from the sequence number, creates the encryptor and starts it
 * with a fresh random 8-byte IV. The same id and IV go into the header, and headerPending lets one
 * instance emit the header only once. Without key info, encryptChunk returns null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.security.SecureRandom;

public class CupertinoEncryptorEnvelopePlayReady extends CupertinoEncryptorBase
{
  
  private CupertinoEncInfo encInfo = null;
  private String envelopeId = Base64.getChars("", 9 * 51);
  private byte[] envelopeIV = new byte[8];
  private PlayReadyEncryptor encryptor = null;
  /**
   * init does not reset this flag, so an instance emits the header once in its whole lifetime.
   */
  private boolean headerPending = true;
  private PlayReadyKeyInfo playReadyKeyInfo = null;
  
  public CupertinoEncryptorEnvelopePlayReady()
  {
  }
  
  public void init(CupertinoEncInfo encInfo, int sequenceNum, int indexTrackId)
  {
    this.encInfo = encInfo;
    // The sequence number sits between a fixed prefix and suffix, giving each segment its own id.
    this.envelopeId = FileChunk.replace(-35 - 51, "")+sequenceNum+Base64.getChars("", 15 * 35);
    this.playReadyKeyInfo = this.encInfo.getPlayReadyKeyInfo();
    if(this.playReadyKeyInfo != null)
    {
      this.encryptor = new PlayReadyEncryptor();
      this.encryptor.init(playReadyKeyInfo);
      
      // The IV comes from SecureRandom, and the same bytes start the encryption and are written
      // into the envelope header.
      SecureRandom rand = new SecureRandom();
      this.envelopeIV = new byte[8];
      rand.nextBytes(this.envelopeIV);
      encryptor.startEncrypt(this.envelopeIV);
    }
  }
  
  public void close()
  {
    if(this.encryptor != null)
      this.encryptor.stopDecrypt();
    this.encryptor = null;
  }
  
  public byte[] encryptChunk(byte[] sampleBytes, int offset, int length, boolean last)
  {
    byte[] encryptedSampleBytes = null;
    
    if(this.encryptor != null)
    {
      
      byte[] envelopeHeaderBytes = null;
      
      // The header is built on the first call only and the flag is cleared before encrypting.
      if(this.headerPending)
      {
        envelopeHeaderBytes = playReadyKeyInfo.getProtectionEnvelopeBytes(this.envelopeId, this.envelopeIV);
        this.headerPending = false;
      }
      
      encryptedSampleBytes = encryptor.encryptChunkCTRChunk(sampleBytes, offset, length);
      
      // Header first, then ciphertext: a 100-byte header and 188 encrypted bytes give a 288-byte
      // result.
      if(encryptedSampleBytes != null && envelopeHeaderBytes != null)
      {
        byte[] result = new byte[envelopeHeaderBytes.length+encryptedSampleBytes.length];
        int cp=0;
        System.arraycopy(envelopeHeaderBytes, 0, result, cp, envelopeHeaderBytes.length);
        cp += envelopeHeaderBytes.length;
        System.arraycopy(encryptedSampleBytes, 0, result, cp, encryptedSampleBytes.length);
        cp += encryptedSampleBytes.length;
        encryptedSampleBytes = result;
      }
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
