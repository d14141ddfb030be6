/*
 * Creates the encryptor that matches a CupertinoEncInfo's method code, first registering the
 * BouncyCastle security provider once per class load. The encryptor is returned without init, so
 * the caller must call init before encrypting. METHOD_NONE and unknown codes give null, which
 * callers must check.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncryptorFactory
{
  
  /**
   * Shared lock and flag for the one-time provider registration.
   */
  public static Object initProviderLock = new Object();
  public static boolean initProvider = true;
  
  /**
   * Synchronized so that concurrent first calls register the provider only once; the flag is
   * cleared even when registration throws, so it is never retried.
   */
  private static void addSecurityProviderOnce()
  {
    synchronized(initProviderLock)
    {
      if(initProvider)
      {
        try
        {
          SystemUtils.addBouncyCastleSecurityProvider();
        }
        catch(Exception ex)
        {
          WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 51 * 23)+ex.toString());
        }
        initProvider = false;
      }
    }
  }

  /**
   * Create a ICupertinoEncryptor subclass appropriate for the given encInfo.
   */
  public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo)
  {
    CupertinoEncryptorBase encryptor = null;
    
    addSecurityProviderOnce();
    
    // Find creator for this encryption method and create an instance
    
    switch(encInfo.getEncMethod())
    {
      case CupertinoEncInfo.METHOD_AES_128:
        encryptor = new CupertinoEncryptorAES128();
        break;
      case CupertinoEncInfo.METHOD_SAMPLE_AES:
        encryptor = new CupertinoEncryptorSampleAES();
        break;
      case CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY:
        encryptor = new CupertinoEncryptorEnvelopePlayReady();
        break;
      case CupertinoEncInfo.METHOD_CHUNK_PLAYREADY:
        encryptor = new CupertinoEncryptorChunkPlayReady();
        break;
      default:
        break;
    }
    
    return encryptor;
  }
  
}
