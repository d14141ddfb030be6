/*
 * Holds the video decoding settings of a stream source: the pixel format (fourcc, YV12 by
 * default), a GPU id, encoder parameters, and queues of overlay and frame-grab requests. Requests
 * are added under a private lock and drained by the getAndClear methods, which copy and empty a
 * queue in one locked step so each request is handed out once. init adds a default encoding
 * parameter when it is absent and reads the decoding-log flag from the stream source's properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	private int fourcc = TranscoderStream.FOURCC_YV12;										// YV12
	/**
	 * Stays -1 unless setGPUID is called.
	 */
	private int gpuId = -1;

	/**
	 * getEncodingParameters returns this map itself, so callers that modify the returned map
	 * change it.
	 */
	private Map<String, String> encodingParameters = new HashMap<>();		// encoder specific track parameters
	private boolean logDecodingParameters = false;

	/**
	 * Pending overlays keyed by overlay index; a null value records a clear request for that
	 * index.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Object lock = new Object();

    public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";

	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	private boolean deinterlace = false;
	
	public TranscoderStreamSourceVideo()
	{
		super();
	}

	public void init(TranscoderStream transcoderStream)
	{
		super.init(transcoderStream);
		
		WMSProperties properties = transcoderStream.getSource().getProperties();
		// The value is chosen from deinterlace as it is at init time, so calling setDeinterlace
		// after init does not change this map.
		if (!encodingParameters.containsKey(FileChunk.replace(31 - -54, "")))
			encodingParameters.put(FileChunk.replace(86 + 22, ""), deinterlace?"":"");
		
		// The property overrides the current value, and the current value is kept when the
		// property is absent.
		logDecodingParameters = properties.getPropertyBoolean(Base64.getChars("", 28 - -14), logDecodingParameters);
	}
	
	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	
	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}
	
	@Override
	public void addOverlay(int overlayIndex, TranscoderVideoOverlayFrame overlay)
	{
		synchronized(lock)
		{
			overlays.put(new Integer(overlayIndex), overlay);
		}
	}

	@Override
	public void clearOverlay(int overlayIndex)
	{
		synchronized(lock)
		{
			// A null is stored instead of removing the entry, so the index stays queued and
			// isOverlayAvailable reports true until the map is drained; the consumer then receives
			// the null for that index.
			overlays.put(new Integer(overlayIndex), null);
		}
	}
	
	/**
	 * The result is a snapshot taken under the lock and can change as soon as the lock is
	 * released.
	 */
	public boolean isOverlayAvailable()
	{
		boolean rc = false;
		synchronized(lock)
		{
			rc = overlays.size() > 0;
		}
		return rc;
	}
	
	/**
	 * The copy and the clear happen under the same lock, so an overlay added concurrently is
	 * either in this result or left for the next call, never lost or returned twice.
	 */
	public Map<Integer,TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer,TranscoderVideoOverlayFrame> rc = new HashMap<Integer,TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			rc.putAll(overlays);
			overlays.clear();
		}
		return rc;
	}
	
	@Override
	public void grabFrame(ITranscoderFrameGrabResult transcoderFrameGrabResult)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(transcoderFrameGrabResult));
		}
	}
	
	@Override
	public void grabFrame(ITranscoderFrameGrabResult transcoderFrameGrabResult, int requestedWidth, int requestedHeight)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(transcoderFrameGrabResult,requestedWidth,requestedHeight));
		}	
	}
	
	public boolean isFrameGrabAvailable()
	{	
		boolean rc = false;
		synchronized(lock)
		{
			rc = frameGrabs.size() > 0;
		}
		return rc;
	}
	
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> rc = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			rc.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return rc;
		
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}
	
}
