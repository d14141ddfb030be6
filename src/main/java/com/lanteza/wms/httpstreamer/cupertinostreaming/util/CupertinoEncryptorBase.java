package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public abstract class CupertinoEncryptorBase implements ICupertinoEncryptor
{
  
  public byte[] encryptChunk(byte[] sampleBytes, int offset, int length, boolean last)
  {
    // optionally implemented in subclass
    return null;
  }

  public byte[] encryptVideoNALUnit(byte[] packet, int offset, int length)
  {
    // optionally implemented in subclass
    return null;
  }

  public byte[] encryptAudioFrame(byte[] packet, int offset, int length, int sampleRate)
  {
    // optionally implemented in subclass
    return null;
  }

}
