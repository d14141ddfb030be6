/*
 * Moves each decoded video frame from the native decoder buffer into a native encoder buffer slot,
 * then hands it to every non-pass-through video encoder worker. addDecodedFrame and
 * markEncoderFrameDone record their input in the session video state under its lock and then call
 * runIfNeeded. run pairs a free encoder slot with the next decoded frame and applies pending
 * overlay, rectangle and padding changes to the native session. It then performs the transfer,
 * serves pending frame grabs and updates the decoder and encoder counters. The decoder worker and
 * the encoder worker list are fetched once from the session in init.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * The TranscoderWorkerVideoScaler class copies the video frame data from the decoder to the encoder 
 */

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{            
	private TranscoderStreamSourceVideo	sourceVideo = null;
	private TranscoderSessionVideo		sessionVideo = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	/**
	 * Fixed at init. Each scaled frame goes to every worker in this list that is not in
	 * pass-through mode.
	 */
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;
	
    public TranscoderWorkerVideoScaler()
    {        		
    }

    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
    {
		super.init(liveStreamTranscoder);
		sessionVideo = transcodingSession.getSessionVideo();
		lock = sessionVideo.getLock();
		this.sourceVideo = sourceVideo;
		this.videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
		this.videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
    }

    public void addDecodedFrame(TranscoderDecodedFrame frame)
	{
		synchronized (lock)
		{
			sessionVideo.addScalerDecodedFrame(frame);
	    	runIfNeeded();
		}
	}

    /**
     * Records the encoder slot as done. runIfNeeded follows because a run that stopped for lack of
     * an encoder slot may now be able to continue.
     */
    public void markEncoderFrameDone(long paramIndex)
	{
		synchronized (lock)
		{
			sessionVideo.markEncoderFrameDone(paramIndex);
	    	runIfNeeded();
		}
	}

	
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (active)
			{
				// The decision is delegated to the session video state; an inactive worker always
				// reports false.
				return sessionVideo.isScalerWorkWaiting();
			}
		}
		return false;
	}
	/*
	 * run() transfers decoded video frames into the encoder buffers and hands them to the encoder workers
	 */
	public void run() 
	{
        int cycleCount = 0;
        TranscoderDecodedFrame decodedFrame;
        long encoderFrame = -1;

        while(true)
        {
			try 
			{
				decodedFrame = null;
				
				synchronized (lock)
				{
					boolean stopRunning = false;
	                if (!active || (cycleCount > maxCycleCount))
	                {
	                	stopRunning = true;
	                }
	                else
	                {
	                	// A negative index means no encoder slot is available. The check comes
	                	// before popping a decoded frame, so no frame is taken without a slot to
	                	// put it in.
	                	encoderFrame = sessionVideo.getEncoderNextFrame();
	                	if (encoderFrame < 0)
	                	{
	                		stopRunning = true;
	                	}
	                	else
	                	{
		                	decodedFrame = sessionVideo.popScalerDecodedFrame();
		                	if (decodedFrame == null)
		                	{
		                    	stopRunning = true;
		                	}
		                	else
		                	{
		                		cycleCount++;
		                	}
	                	}
	                }
	                
	                if (stopRunning)
	                {
		                isRunning = false;
		                runIfNeeded();
		            	break;
	                }
				}
				
				// frameCount comes from the base class. The before and after notifications receive
				// the same value, and it is incremented only after both.
				sessionVideo.notifyOnBeforeScaleFrame(sourceVideo, frameCount);
				
				if (sourceVideo.isOverlayAvailable())
				{
					Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = sourceVideo.getAndClearPendingOverlays();
					// A null entry clears that overlay id on the decoder buffer. An enabled entry
					// loads its image and is applied only if the native frame is valid, and a
					// disabled entry is left untouched.
					for(int overlayid : pendingOverlays.keySet())
					{
						TranscoderVideoOverlayFrame overlayFrame = pendingOverlays.get(overlayid);
						if (overlayFrame == null)
						{
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayid, null);
						}
						else if (overlayFrame.isEnabled())
						{
							overlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
							TranscoderNativeVideoFrame nativeFrame = overlayFrame.getVideoFrame();
							if (nativeFrame.isValid())
								nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayid, nativeFrame);
						}
					}
				}
				
				TranscoderStream stream = liveStreamTranscoder.getTranscodingStream();
				List<TranscoderStreamDestination> destinations = stream.getDestinations();
				for(TranscoderStreamDestination dstStream : destinations)
				{
					TranscoderStreamDestinationVideo dstVideo = dstStream.getVideo();
					// A missing video section or a negative frame-size index skips the
					// destination. Otherwise the index selects this destination's encoder buffer
					// in the native calls below.
					long index = dstVideo == null ? -1 : dstVideo.getFrameSizeIndex();
					if (index < 0)
					{
						// video disabled
						continue;
					}

					// The check-and-clear means the rectangle is pushed once per change. The int
					// values are widened into a four-element long array, or null is passed when no
					// rectangle is set.
					if (dstVideo.checkAndClearDidDstRectChange())
					{
						int[] dstRect = dstVideo.getDstRect();
						long[] dstRectL = null;
						if (dstRect != null) {
							dstRectL = new long[4];
							for(int i=0; i<4; i++)
								dstRectL[i] = dstRect[i];
						}
						nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, index, dstRectL);
					}

					// Padding follows the same pattern as the rectangle: pushed once per change,
					// widened to longs, or null when absent.
					if (dstVideo.checkAndClearDidPaddingChange())
					{
						int[] padding = dstVideo.getPadding();
						long[] paddingL = null;
						if (padding != null) {
							paddingL = new long[4];
							for(int i=0; i<4; i++)
								paddingL[i] = padding[i];
						}
						nativeSession.videoEncoderBufferSetPadding(nativeObj, index, paddingL);
					}

					if (dstVideo.isOverlayAvailable())
					{
						Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = dstVideo.getAndClearPendingOverlays();
						for(int overlayid : pendingOverlays.keySet())
						{
							TranscoderVideoOverlayFrame overlayFrame = pendingOverlays.get(overlayid);
							if (overlayFrame == null)
							{
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, index, overlayid, null);
							}
							else if (overlayFrame.isEnabled())
							{
								overlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
								TranscoderNativeVideoFrame nativeFrame = overlayFrame.getVideoFrame();
								if (nativeFrame.isValid())
									nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, index, overlayid, nativeFrame);
							}
						}
					}

				}

				try
				{
					// Both counters are reduced modulo their buffer counts, so they grow without
					// bound while the slots are reused as a ring; decoder frame 13 with 10 decoder
					// buffers uses slot 3. A transfer failure is only logged, so frame grabs and
					// counters still advance for this frame.
					nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderFrame % sessionVideo.getEncoderTotalFrames());
					doNativeLogging();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.replace(1221 / 205, "") + e.toString());
				}
				
				if (sourceVideo.isFrameGrabAvailable())
				{
					List<TranscoderFrameGrabHolder> frameGrabList = sourceVideo.getAndClearPendingFrameGrabs();
					for(TranscoderFrameGrabHolder frameGrabItem : frameGrabList)
					{
						TranscoderNativeVideoFrame outputFrame = new TranscoderNativeVideoFrame();
						outputFrame.setWidth(frameGrabItem.width);
						outputFrame.setHeight(frameGrabItem.height);
						// Reads the same decoder slot used for the transfer, at the grab's
						// requested width and height. A grab whose frame comes back without bytes
						// is dropped; otherwise it is finished on the virtual host's handler
						// thread pool.
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), outputFrame);
						if (outputFrame.bytes != null)
						{
							TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrabItem, outputFrame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
						}
					}
	
				}

				sessionVideo.notifyOnAfterScaleFrame(sourceVideo, frameCount);

				frameCount++;
                
	            synchronized (lock)
	            {
					// Counters and encoder hand-off happen together under the lock, after the
					// native work, so the session video state changes in one step relative to the
					// add and mark-done calls.
					videoDecoderWorker.incDecoderCurrentFrame();
                    // Count the frames sent to the encoder workers
					sessionVideo.incEncoderSentFrames();
					int encoderWasSent = 0;
					for(TranscoderWorkerVideoEncoder videoEncoderWorker : videoEncoderWorkers)
					{
						if (videoEncoderWorker.isPassThrough())
							continue;
						
						encoderWasSent++;
						// The same decodedFrame object goes to every encoder, stamped with the
						// encoder slot it was transferred into.
						decodedFrame.encoderNextFrame = encoderFrame;
						videoEncoderWorker.addEncoderFrame(decodedFrame);
					}
					// Records how many encoders received the frame in this slot; nothing is
					// recorded when every encoder is pass-through.
					if (encoderWasSent > 0)
						sessionVideo.addEncoderFrameCounter(encoderFrame, encoderWasSent);
	            }
	            
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.getChars("", 104 + 116) + e.toString());
				e.printStackTrace();
			}
		}
	}

}
