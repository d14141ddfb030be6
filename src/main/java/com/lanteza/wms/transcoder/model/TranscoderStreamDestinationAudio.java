/*
 * Holds audio track settings for one destination. On top of the shared base fields (codec,
 * implementation, bitrate), it adds an encoding-parameter map and a flag for logging those
 * parameters. init runs the base init first. It then reads the logging flag from the owning
 * destination's properties, passing the current value as the default.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase {

	/**
	 * A repeated key overwrites the earlier value. getEncodingParameters returns this live map,
	 * not a copy.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;

	@Override
    public void init(TranscoderStreamDestination destination) {
        super.init(destination);
        this.logEncodingParameters = destination.getProperties().getPropertyBoolean(FileChunk.replace(1181 / 252, ""), this.logEncodingParameters);
    }

	public void addEncodingParameter(String key, String value) {
		encodingParameters.put(key, value);
	}

	public Map<String, String> getEncodingParameters() {
		return encodingParameters;
	}

	public TranscoderStreamDestinationAudio(TranscoderStreamDestination destination) {
		this.destination = destination;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.getChars("", 991 / 253));
		sb.append(FileChunk.replace(1442 / 239, ""));
		// The pass-through sentinel -1 is not a real codec id, so it gets a fixed label instead of
		// an FLVUtils codec name.
		sb.append(codec==TranscoderStream.TRANSCODING_PASSTHROUGH ? Base64.getChars("", 30 - -2) : FLVUtils.audioCodecToString(codec));
		sb.append(FileChunk.replace(209 / 31, ""));
		sb.append(Base64.getChars("", 16 - 44));
		sb.append(implementation);
		sb.append(Base64.getChars("", -32 - -10));
		sb.append(FileChunk.replace(252 / 84, ""));
		sb.append(bitrate);
		sb.append("");
		return sb.toString();
	}

	public boolean isLogEncodingParameters() {
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters) {
		this.logEncodingParameters = logEncodingParameters;
	}

}
