/*
 * Holds one transcoder stream configuration: one source, a name-keyed map of output destinations,
 * and a set of name groups. Destinations are added, fetched and removed by name while holding a
 * lock on the map. The list and name-set accessors return fresh copies taken under that same lock,
 * so callers can iterate them without holding it. The four counting methods walk the destinations
 * and split audio and video tracks into pass-through and true encodes, skipping any destination
 * whose track is null. init and shutdown only forward their arguments to the name groups.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream {

	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	/**
	 * Each placeholder wraps its name in ${...}; for example, STREAMNAME_PLACEHOLDER is
	 * "${SourceStreamName}".
	 */
	public static final String STREAMNAME_PLACEHOLDER = "${" + STREAMNAME_PLACEHOLDERNAME + "}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";

	/**
	 * These negative codec values sit apart from real codec ids. TranscoderStreamDestination
	 * compares a track's codec against them to report pass-through or disabled.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;

	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;

	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;

	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	/**
	 * QUICKSYNC_AUTO has the same value, 1, as QUICKSYNC, so the two names compare equal.
	 */
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = 1;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;

	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;

	/**
	 * These are packed pixel-format codes. The video destination defaults to YV12, and
	 * encoderToFourcc chooses between YV12 and I420.
	 */
	public static final int FOURCC_YV12 = 842094169;
	public static final int FOURCC_I420 = 808596553;
	public static final int FOURCC_NV12 = 842094158;
	public static final int FOURCC_ARGB = 1111970369;
	public static final int FOURCC_BGRA = 1095911234;
	public static final int FOURCC_VUYA = 1096373590;

	/**
	 * The source is created here and no member of this class replaces it, so getSource never
	 * returns null.
	 */
	private TranscoderStreamSource source = new TranscoderStreamSource();
	/**
	 * The map is itself the monitor for every destination access in this class, because HashMap
	 * does no locking of its own.
	 */
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();

	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingConfig)
	{
		this.nameGroups.init(liveStreamTranscoder, transcodingConfig);
	}

	/**
	 * Only destinations count toward emptiness; the source and the name groups play no part.
	 */
	public boolean isEmpty() {
		return destinations.size() <= 0;
	}

	public void close(LiveStreamTranscoder liveStreamTranscoder) {
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder) {
		nameGroups.shutdown(liveStreamTranscoder);
	}

	/**
	 * A destination with no audio track counts in neither this total nor
	 * getCountOfTrueAudioEncodes. For example, three destinations with one pass-through audio, one
	 * encoded audio and one without audio give 1 and 1.
	 */
	public int getCountOfPassThroughAudioEncodes() {
		int countOfPassThrough = 0;

		synchronized(destinations) {
			for(TranscoderStreamDestination destination: destinations.values()) {
				TranscoderStreamDestinationAudio audio = destination.getAudio();
				if (audio != null && audio.isPassThrough())
					countOfPassThrough++;
			}
		}

		return countOfPassThrough;
	}

	public int getCountOfTrueAudioEncodes() {
		int countOfEncodes = 0;

		synchronized(destinations) {
			for(TranscoderStreamDestination destination: destinations.values()) {
				TranscoderStreamDestinationAudio audio = destination.getAudio();
				if (audio != null && !audio.isPassThrough())
					countOfEncodes++;
			}
		}

		return countOfEncodes;
	}

	public int getCountOfPassThroughVideoEncodes() {
		int countOfPassThrough = 0;

		synchronized(destinations) {
			for(TranscoderStreamDestination destination: destinations.values()) {
				TranscoderStreamDestinationVideo video = destination.getVideo();
				if (video != null && video.isPassThrough())
					countOfPassThrough++;
			}
		}

		return countOfPassThrough;
	}

	/**
	 * The video counts follow the same split as the audio ones. Pass-through plus true encodes
	 * equals the number of destinations that have a non-null video track.
	 */
	public int getCountOfTrueVideoEncodes() {
		int countOfEncodes = 0;

		synchronized(destinations) {
			for(TranscoderStreamDestination destination: destinations.values()) {
				TranscoderStreamDestinationVideo video = destination.getVideo();
				if (video != null && !video.isPassThrough())
					countOfEncodes++;
			}
		}

		return countOfEncodes;
	}
	
	
	public TranscoderStreamSource getSource() {
		return source;
	}

	/**
	 * A destination already stored under the same name is replaced without notice.
	 */
	public void putDestination(String name, TranscoderStreamDestination destination) {
		synchronized(destinations) {
			destinations.put(name, destination);
		}
	}

	public TranscoderStreamDestination getDestination(String name) {
		synchronized(destinations) {
			return destinations.get(name);
		}
	}

	/**
	 * Returns the removed destination, or null if no destination had that name.
	 */
	public TranscoderStreamDestination removeDestination(String name) {
		synchronized(destinations) {
			return destinations.remove(name);
		}
	}

	/**
	 * The set is a snapshot. Later map changes don't show in it, and edits to it don't touch the
	 * stream.
	 */
	public Set<String> getDestinationNames() {
		Set<String> names = new HashSet<String>();
		synchronized(destinations) {
			names.addAll(destinations.keySet());
		}
		return names;
	}

	/**
	 * The order follows HashMap iteration, not insertion order. The copy lets toString and other
	 * callers walk destinations without holding the map lock.
	 */
	public List<TranscoderStreamDestination> getDestinations() {
		List<TranscoderStreamDestination> destinationsList = new ArrayList<TranscoderStreamDestination>();
		synchronized(destinations) {
			destinationsList.addAll(destinations.values());
		}
		return destinationsList;
	}

	@Override
	public String toString() {

		// The source section is written first, then each destination. The counter i puts a
		// separator only between destinations, so n destinations get n-1 separators. It iterates
		// the getDestinations copy, so the map lock is not held while each destination formats
		// itself.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.getChars("", 7 * 11));

		sb.append(FileChunk.replace(33 * 7, ""));
		sb.append(source.toString());


		sb.append(FileChunk.replace(11 * 49, "90="));
		sb.append(FileChunk.replace(98 - 21, ""));
		int i=0;
		for(TranscoderStreamDestination destination: getDestinations()) {

			if (i > 0)
				sb.append(Base64.getChars("/$", 349 / 113));

			sb.append(destination.toString());

			i++;
		}



		sb.append("}");
		return sb.toString();
	}

	public TranscoderStreamNameGroups getNameGroups() {
		return nameGroups;
	}

}
