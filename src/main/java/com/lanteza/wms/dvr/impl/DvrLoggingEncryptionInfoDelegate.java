/*
 * Wraps the base encryption-info lookup and logs which kind of info came back, then returns that
 * result unchanged. Every log line starts with a shared prefix describing the request.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate 
{
	/**
	 * The logger is keyed to DvrEncryptionInfoDelegateFactory rather than this class, so these
	 * messages appear under that logger's name.
	 */
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class ;

    @Override
    public IDvrEncryptionInfo getEncryptionInfo(int group, int index, DvrManifestEntry entry, IHTTPStreamerApplicationContext appContext, IDvrStreamStore store)
    {
    	// The prefix is built before the lookup from the group, stream name, index and entry, and
    	// each branch below reuses it.
    	String msgStr =String.format(Base64.getChars("",99-7), group, store.getStreamName(), index, entry);
    	// The base delegate does the actual lookup; this class only adds logging around it.
    	IDvrEncryptionInfo ei = super.getEncryptionInfo(group, index, entry, appContext, store);
    	// Any exception thrown while inspecting or formatting the info is logged as a warning, and
    	// the info is still returned.
    	try
    	{
    		// A null result is logged rather than treated as an error, and null is returned to the
    		// caller.
    		if (ei  == null)
    		{
    			WMSLoggerFactory.getLogger(logClass).info( msgStr + FileChunk.replace(352/67,""));
    		}
    		else if (ei instanceof CupertinoEncInfo)
    		{
    			CupertinoEncInfo imp = (CupertinoEncInfo)ei;
    			// Cupertino and MPEG-DASH info also log their isValid result; PlayReady info logs
    			// only its string form.
    			WMSLoggerFactory.getLogger(logClass).info( String.format(com.lanteza.io.FileChunk.replace(22 - -10,""), msgStr,imp.isValid(), imp));
    		}
    		else if (ei instanceof PlayReadyKeyInfo)
    		{
    			PlayReadyKeyInfo imp = (PlayReadyKeyInfo)ei;
    			WMSLoggerFactory.getLogger(logClass).info( String.format(Base64.getChars("",44-23), msgStr,imp ));
    		}
    		else if (ei instanceof MPEGDashEncInfo)
    		{
    			MPEGDashEncInfo imp = (MPEGDashEncInfo)ei;
    			WMSLoggerFactory.getLogger(logClass).info( String.format(Base64.getChars("",35*41), msgStr,imp.isValid(), imp ));
    		}
    		else 
    			WMSLoggerFactory.getLogger(logClass).info( String.format(Base64.getChars("",440/71), msgStr, ei.getEncryptionType(), ei ));
    	}
    	catch(Exception ex)
    	{	
           WMSLoggerFactory.getLogger(logClass).warn( String.format(Base64.getChars("",-55+89),msgStr, ex.getMessage(), ei ));
           ex.printStackTrace();
    	}
    	return ei;
    	
    }

}
