/*
 * Runnable that delivers one captured native video frame to the grab result held by a
 * TranscoderFrameGrabHolder. run does nothing when the frame is null or the holder has no result.
 * Any exception thrown by the callback is logged, so it does not escape run.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;

public class TranscoderFrameGrabRunner implements Runnable
{

	private TranscoderFrameGrabHolder grabHolder = null;
	private TranscoderNativeVideoFrame frame = null;
    
    public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder grabHolder,TranscoderNativeVideoFrame frame)
    {
        this.grabHolder = grabHolder;
        this.frame = frame;
    }
    
    public void run()
    {   
    	if (frame != null && grabHolder.grabResult != null)
    	{
	        try
	        { 
	        	grabHolder.grabResult.onGrabFrame(frame);
	        }
	        catch(Exception e)
	        {
	    		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(89 + 42, "")+e.toString());	    		
	        }
    	}
    }
}
