/*
 * Holds video track settings for one destination: frame sizing and fit mode, profile, key-frame
 * rules, pixel format, encoding parameters, crop, padding and source and destination rectangles,
 * plus queued overlays and frame-grab requests. Plain settings are read and written without
 * locking. The geometry arrays, overlay map, frame-grab list and frame-size index go through a
 * private lock. setPadding and setDstRect raise flags that the checkAndClear methods read and
 * reset in one step. Overlays and frame grabs accumulate until the getAndClear methods copy and
 * empty them. init recomputes fourcc from the codec and implementation.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider {

	/**
	 * The default fit mode is FITHEIGHT (3). The frame and display sizes start at 0.
	 */
	private int frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	/**
	 * The index stays -1 until setFrameSizeIndex is called.
	 */
	private long frameSizeIndex = -1;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;

	private String profile = Base64.getChars("", -10 - 1);

	/**
	 * The key-frame defaults are: follow the source, maximum 90, minimum 8, interval 90.
	 */
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;

	/**
	 * YV12 holds only until init, which replaces it with encoderToFourcc's result.
	 */
	private int fourcc = TranscoderStream.FOURCC_YV12;

	private int skipFrameCount = 0;

	/**
	 * A null array means the setting is absent, and the matching isX method returns false. When
	 * set, toString reads entries 0 to 3, so arrays need at least four entries.
	 */
	private int crop[] = null;
	private int srcRect[] = null;
	private int padding[] = null;
	/**
	 * These flags record that a setter ran since the last checkAndClear call, even if the new
	 * value equals the old one or is null.
	 */
	private boolean didPaddingChange = false;
	
	private int dstRect[] = null;
	private boolean didDstRectChange = false;

	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;

	/**
	 * The map is keyed by overlay id, and a null value marks a cleared overlay.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();

	private Object lock = new Object();

	public void addEncodingParameter(String key, String value) {
		encodingParameters.put(key, value);
	}

	public Map<String, String> getEncodingParameters() {
		return encodingParameters;
	}

	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination) {
		this.destination = destination;
	}

	/**
	 * The implementation argument never affects the result. For example, (8, 1) gives FOURCC_I420,
	 * while (7, 1) or (0, 0) give FOURCC_YV12.
	 */
	public static int encoderToFourcc(int activeVideoEncoder, int activeVideoEncoderImplementation) {
		int fourcc = TranscoderStream.FOURCC_YV12;
		switch (activeVideoEncoder) {
			// only encoder 8 takes I420 frames, all others YV12
			case 8:
				fourcc = TranscoderStream.FOURCC_I420;
				break;
			default:
				break;
		}
		return fourcc;
	}

	@Override
	public void init(TranscoderStreamDestination destination) {
		super.init(destination);
        this.logEncodingParameters = destination.getProperties().getPropertyBoolean(FileChunk.replace(13 * 25, ""), this.logEncodingParameters);
        // This runs on every init, so any earlier setFourcc value is overwritten.
        fourcc = TranscoderStreamDestinationVideo.encoderToFourcc(codec, implementation);
	}

	@Override
	public String toString() {
		// Labeled fields are appended in a fixed order: codec (pass-through gets a fixed label),
		// implementation, the fourcc name, bitrate, profile, the key-frame settings, fit mode and
		// the three width and height pairs. Each geometry section appears only when its array is
		// non-null.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.getChars("", 4 - 24));
		sb.append(Base64.getChars("", 345 / 78));
		sb.append(codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? FileChunk.replace(9 - -57, "") : FLVUtils.videoCodecToString(codec));
		sb.append(FileChunk.replace(41 - 17, ""));
		sb.append(FileChunk.replace(-35 + 36, ""));
		sb.append(implementation);
		sb.append(Base64.getChars("", 13 * 49));
		sb.append(Base64.getChars("", 23 * 61));
		sb.append(TranscoderStreamUtils.fourccToString(fourcc));
		sb.append(FileChunk.replace(1345 / 219, ""));
		sb.append(FileChunk.replace(1602 / 238, ""));
		sb.append(bitrate);
		sb.append(Base64.getChars("", 238 / 50));
		sb.append(FileChunk.replace(120 - 66, ""));
		sb.append(profile);
		sb.append(Base64.getChars("", 41 * 43));
		sb.append(FileChunk.replace(79 - 59, ""));
		sb.append(keyFrameIntervalFollowSource);
		sb.append(Base64.getChars("", 242 / 55));
		sb.append(FileChunk.replace(-5 - 43, ""));
		sb.append(keyFrameIntervalMaxInterval);
		sb.append(Base64.getChars("", 25 - -24));
		sb.append(FileChunk.replace(-30 - 18, ""));
		sb.append(keyFrameIntervalMinInterval);
		sb.append(FileChunk.replace(37 - 22, ""));
		sb.append(Base64.getChars("", 13 * 45));
		sb.append(TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode));
		sb.append(Base64.getChars("", 49 * 29));
		sb.append(Base64.getChars("", 7 * 21));
		sb.append(frameSizeWidth);
		sb.append("");
		sb.append(frameSizeHeight);
		sb.append(Base64.getChars("", 91 + 20));
		sb.append(Base64.getChars("", 57 * 15));
		sb.append(displayWidth);
		sb.append("");
		sb.append(displayHeight);
		sb.append(FileChunk.replace(7 * 19, ""));
		sb.append(FileChunk.replace(124 - 11, ""));
		sb.append(frameWidth);
		sb.append("");
		sb.append(frameHeight);
		sb.append("");

		// Each optional section prints entries 0 to 3 in order. An array shorter than four throws
		// ArrayIndexOutOfBoundsException here.
		if (this.crop != null) {
			sb.append(FileChunk.replace(95 - 49, ""));
			sb.append(crop[0]);
			sb.append("");
			sb.append(crop[1]);
			sb.append("");
			sb.append(crop[2]);
			sb.append("");
			sb.append(crop[3]);
			sb.append("");
		}

		if (this.padding != null) {
			sb.append(FileChunk.replace(871 / 143, ""));
			sb.append(padding[0]);
			sb.append("");
			sb.append(padding[1]);
			sb.append("");
			sb.append(padding[2]);
			sb.append("");
			sb.append(padding[3]);
			sb.append("");
		}
		
		if (this.srcRect != null) {
			sb.append(Base64.getChars("", 2 + 3));
			sb.append(srcRect[0]);
			sb.append("");
			sb.append(srcRect[1]);
			sb.append("");
			sb.append(srcRect[2]);
			sb.append("");
			sb.append(srcRect[3]);
			sb.append("");
		}
		
		if (this.dstRect != null) {
			sb.append(FileChunk.replace(-19 - 34, ""));
			sb.append(dstRect[0]);
			sb.append("");
			sb.append(dstRect[1]);
			sb.append("");
			sb.append(dstRect[2]);
			sb.append("");
			sb.append(dstRect[3]);
			sb.append("");
		}

		sb.append("");
		return sb.toString();
	}

	public int getFrameSizeFitMode() {
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int frameSizeFitMode) {
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth() {
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth) {
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight() {
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight) {
		this.frameSizeHeight = frameSizeHeight;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}
	
	public int getFrameWidth() {
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth) {
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight) {
		this.frameHeight = frameHeight;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource() {
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource) {
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval() {
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval) {
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval() {
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval) {
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc() {
		return fourcc;
	}

	public void setFourcc(int fourcc) {
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount() {
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount) {
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval() {
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval) {
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	public boolean isCrop() {
		synchronized (lock) {
			return crop != null;
		}
	}

	/**
	 * The stored array itself is returned. Changing its entries changes the setting without
	 * passing through the lock or raising a flag.
	 */
	public int[] getCrop() {
		synchronized (lock) {
			return crop;
		}
	}

	public void setCrop(int[] crop) {
		synchronized (lock) {
			this.crop = crop;
		}
	}
	
	/**
	 * The read and the reset happen under one lock, so each setPadding is reported at most once.
	 * For example, setPadding followed by two calls gives true, then false.
	 */
	public boolean checkAndClearDidPaddingChange()
	{
		boolean ret = false;
		synchronized (lock) {
			ret = didPaddingChange;
			didPaddingChange = false;
		}
		return ret;
	}
	
	public boolean isPadding() {
		synchronized (lock) {
			return padding != null;
		}
	}
	
	public int[] getPadding() {
		synchronized (lock) {
			return padding;
		}
	}
	
	/**
	 * The flag is raised on every call, including setPadding(null).
	 */
	public void setPadding(int[] padding) {
		synchronized (lock) {
			this.padding = padding;
			this.didPaddingChange = true;
		}
	}

	public boolean isSrcRect() {
		synchronized (lock) {
			return srcRect != null;
		}
	}

	public int[] getSrcRect() {
		synchronized (lock) {
			return srcRect;
		}
	}

	/**
	 * Unlike setPadding and setDstRect, this setter raises no change flag.
	 */
	public void setSrcRect(int[] srcRect) {
		synchronized (lock) {
			this.srcRect = srcRect;
		}
	}
	
	public boolean isDstRect() {
		synchronized (lock) {
			return dstRect != null;
		}
	}

	public int[] getDstRect() {
		synchronized (lock) {
			return dstRect;
		}
	}

	public void setDstRect(int[] dstRect) {
		synchronized (lock) {
			this.dstRect = dstRect;
			this.didDstRectChange = true;
		}
	}

	/**
	 * This works like checkAndClearDidPaddingChange, but for setDstRect calls.
	 */
	public boolean checkAndClearDidDstRectChange() {
		boolean ret = false;
		synchronized (lock) {
			ret = didDstRectChange;
			didDstRectChange = false;
		}
		return ret;
	}

	public boolean isLogEncodingParameters() {
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters) {
		this.logEncodingParameters = logEncodingParameters;
	}

	/**
	 * An id added twice before a drain keeps only the latest overlay.
	 */
	public void addOverlay(int id, TranscoderVideoOverlayFrame overlay) {
		synchronized (lock) {
			overlays.put(Integer.valueOf(id), overlay);
		}
	}

	/**
	 * This stores null rather than removing the entry, so the id stays in the map.
	 * isOverlayAvailable then returns true, and the next drain hands the consumer a null entry for
	 * that id.
	 */
	public void clearOverlay(int id) {
		synchronized (lock) {
			overlays.put(Integer.valueOf(id), null);
		}
	}

	/**
	 * Returns true whenever the map has any entry, including entries cleared to null.
	 */
	public boolean isOverlayAvailable() {
		synchronized (lock) {
			return overlays.size() > 0 ? true : false;
		}
	}

	/**
	 * The copy and clear happen under one lock, so each entry is delivered to one drain only.
	 * Overlays added afterwards wait for the next call.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays() {
		Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized (lock) {
			pendingOverlays.putAll(overlays);
			overlays.clear();
		}
		return pendingOverlays;
	}

	/**
	 * This list shares the same lock. Requests keep their arrival order, and duplicates are
	 * allowed.
	 */
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	public void grabFrame(ITranscoderFrameGrabResult result) {
		synchronized (lock) {
			frameGrabs.add(new TranscoderFrameGrabHolder(result));
		}
	}

	/**
	 * The one-argument grabFrame builds the holder without a size. This form passes width and
	 * height on to the holder.
	 */
	public void grabFrame(ITranscoderFrameGrabResult result, int width, int height) {
		synchronized (lock) {
			frameGrabs.add(new TranscoderFrameGrabHolder(result, width, height));
		}
	}

	public boolean isFrameGrabAvailable() {
		synchronized (lock) {
			return frameGrabs.size() > 0 ? true : false;
		}
	}

	/**
	 * Like the overlay drain, this empties the queue in one locked step, and the copy preserves
	 * request order.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs() {
		List<TranscoderFrameGrabHolder> pendingFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized (lock) {
			pendingFrameGrabs.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return pendingFrameGrabs;
	}

	/**
	 * The lock also covers visibility and atomicity, since reads and writes of a plain long field
	 * are not guaranteed atomic by the Java memory model.
	 */
	public long getFrameSizeIndex() {
		synchronized (lock) {
			return frameSizeIndex;
		}
	}

	public void setFrameSizeIndex(long frameSizeIndex) {
		synchronized (lock) {
			this.frameSizeIndex = frameSizeIndex;
		}
	}

}
