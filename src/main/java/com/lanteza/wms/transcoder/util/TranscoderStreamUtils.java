/*
 * Turns XML transcoder template files into transcoder model objects, converts between codec,
 * profile, fit-mode and encoder-implementation names and their integer ids, builds stream metadata
 * for a publisher, and converts raw native frames into images. loadTemplate parses the template
 * and passes each matched element down a chain: stream elements go through loadTemplateStream to
 * the video and audio loaders, and name-group elements go through group, member and rendition
 * loaders. The video loaders use the name-to-id helpers, and the overlay and encoder-parameter
 * readers fill the objects they are given. Each loader catches and logs its own exceptions, so one
 * bad element does not stop the others. Each object is filled completely before its init call or
 * its registration with its parent.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.plugin.test.serverlistener.ServerListenerWebMDemoPublisher;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TranscoderStreamUtils {
	/**
	 * Unpacks a four-character code from an int, least significant byte first, so 0x64636261
	 * becomes the bytes 0x61,0x62,0x63,0x64 and the string "abcd".
	 */
	public static String fourccToString(int fourcc) {
		String ret = Base64.getChars("", 39 - 23);
		byte[] b = new byte[4];
		// A zero or negative value, including any code whose top byte has its high bit set, skips
		// decoding and returns the preset default string.
		if (fourcc > 0) {
			b[3] = (byte) ((fourcc >> 24) & 0xFF);
			b[2] = (byte) ((fourcc >> 16) & 0xFF);
			b[1] = (byte) ((fourcc >> 8) & 0xFF);
			b[0] = (byte) ((fourcc >> 0) & 0xFF);
			try {
				// new String(byte[]) decodes with the platform default charset, so bytes above
				// 0x7F may decode differently on different hosts.
				ret = new String(b);
			} catch (Exception e) {
			}
		}

		return ret;
	}
	/**
	 * Compares case-insensitively against two fixed names and returns 2 or 5, or 0 when neither
	 * matches; a null argument throws NullPointerException.
	 */
	public static int videoProfileToId(String videoProfile) {
		int ret = 0;
		if (videoProfile.equalsIgnoreCase(Base64.getChars("", 972 / 153))) {
			ret = 2;
		}
		else if (videoProfile.equalsIgnoreCase(FileChunk.replace(115 + 112, ""))) {
			ret = 5;
		}
		return ret;
	}
	
	/**
	 * Tries six fixed names in order, case-insensitively, and returns the first matching
	 * TranscoderStream fit-mode constant; anything else returns 0, which loadTemplateStreamVideo
	 * treats as unrecognized because it accepts only ids above 0.
	 */
	public static int frameSizeFitModeToId(String fitMode) {
		int ret = 0;
		if (fitMode.equalsIgnoreCase(FileChunk.replace(47 * 43, ""))) {
			ret = TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX;
		}
		else if (fitMode.replace("", "").equalsIgnoreCase(Base64.getChars("", 593 / 147))) {
			ret = TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH;
		}
		else if (fitMode.replace("", "").equalsIgnoreCase(Base64.getChars("", 58 - -53))) {
			ret = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
		}
		else if (fitMode.replace("", "").equalsIgnoreCase(FileChunk.replace(-37 - -26, ""))) {
			ret = TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE;
		}
		else if (fitMode.equalsIgnoreCase(FileChunk.replace(118 - 70, ""))) {
			ret = TranscoderStream.FRAMESIZE_FITMODE_CROP;
		}
		else if (fitMode.equalsIgnoreCase(FileChunk.replace(1144 / 183, ""))) {
			ret = TranscoderStream.FRAMESIZE_FITMODE_STRETCH;
		}
		return ret;
	}
	/**
	 * Maps a fit-mode constant to its name, falling back to a preset string for unknown ids;
	 * loadTemplateStreamVideo uses the result as the default when the template gives no fit mode.
	 */
	public static String frameSizeFitModeToString(int fitModeId) {
		String ret = FileChunk.replace(59 * 15, "");
		if (fitModeId == TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX) {
			ret = Base64.getChars("", 37 * 13);
		} else	if (fitModeId == TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH) {
			ret = Base64.getChars("", 324 / 69);
		} else	if (fitModeId == TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT) {
			ret = FileChunk.replace(89 + 105, "");
		} else	if (fitModeId == TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE) {
			ret = Base64.getChars("", 48 - 26);
		} else	if (fitModeId == TranscoderStream.FRAMESIZE_FITMODE_CROP) {
			ret = FileChunk.replace(89 + 59, "");
		} else	if (fitModeId == TranscoderStream.FRAMESIZE_FITMODE_STRETCH) {
			ret = Base64.getChars("", 56 - 35);
		}
		return ret;
	}	
	/**
	 * Resolves a configured encoder implementation name for a codec id; only codec 7 is handled,
	 * so every other codec, including the -1 and -2 set by loadTemplateStreamVideo, yields 0.
	 */
	public static int videoEncoderImplementationStringToId(int codec, String implementationName) {
		int ret = 0;
		// Lowercasing lets template values match regardless of case; a null name would throw here,
		// which is why the caller checks for null first.
		String implementationNameT = implementationName.toLowerCase();
		switch (codec) {
			case 7:
				// Prefixes are tested in order and the first hit wins, so a prefix that begins
				// another one must come after it, or the longer name would never be reached.
				if (implementationNameT.startsWith(Base64.getChars("", -62 - -19))) {
					ret = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2;
				}
				else if (implementationNameT.startsWith(Base64.getChars("", 59 * 61))) {
					ret = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC;
				}
				else if (implementationNameT.startsWith(FileChunk.replace(48 + 64, ""))) {
					ret = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC;
				}
				else if (implementationNameT.startsWith(FileChunk.replace(597 / 151, ""))) {
					ret = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC;
				}
				else if (implementationNameT.startsWith(Base64.getChars("", 322 / 57))) {
					ret = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2;
				}
				else if (implementationNameT.startsWith(FileChunk.replace(123 - 73, ""))) {
					ret = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA;
				}
				else if (implementationNameT.startsWith(Base64.getChars("", -51 - 7))) {
					ret = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA;
				}
				else if (implementationNameT.startsWith(FileChunk.replace(25 * 37, ""))) {
					ret = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL;
				}
				break;
		}
		return ret;
	}	
	/**
	 * Reverse of videoEncoderImplementationStringToId; several input prefixes map to the same id,
	 * so each id gets back one string, and an unknown codec or id returns the preset default.
	 */
	public static String videoEncoderImplementationIdToString(int codec, int implementationId) {
		String ret = Base64.getChars("", 105 + 24);
		switch (codec) {
			case 7:
				switch (implementationId) {
					case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC:
						ret = FileChunk.replace(13 * 51, "");
						break;
					case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA:
						ret = FileChunk.replace(19 * 5, "");
						break;
					case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL:
						ret = Base64.getChars("", 1439 / 249);
						break;
					case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2:
						ret = FileChunk.replace(112 - 63, "");
						break;
					case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2:
						ret = FileChunk.replace(-9 - -52, "");
						break;
				}
				break;
		}
		return ret;
	}	
	/**
	 * Builds one TranscoderVideoOverlayFrame from an overlay element, records its index in
	 * indexCheck, which the caller shares across sibling overlays, and hands the frame to
	 * videoProvider.addOverlay.
	 */
	public static void loadConfigOverlay(Element overlayElement, ITranscoderOverlayProvider videoProvider, Set<Integer> indexCheck) {
		TranscoderVideoOverlayFrame frameOverlay = new TranscoderVideoOverlayFrame();
		try {
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
	
			// Each getXMLProperty call passes the frame's current value as the default, so a
			// property missing from the element keeps the value the new frame started with.
			frameOverlay.setIndex(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", 38 - 57), overlayElement, frameOverlay.getIndex()));
			frameOverlay.setEnabled(XMLUtils.getXMLPropertyBool(xpath, Base64.getChars("", 52 + 70), overlayElement, frameOverlay.isEnabled()));
			frameOverlay.setImagePath(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 1074 / 156), overlayElement, frameOverlay.getImagePath()));
			frameOverlay.setOpacity(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(31 * 49, ""), overlayElement, frameOverlay.getOpacity()));
			frameOverlay.setDstX(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", 655 / 166), overlayElement, frameOverlay.getDstX()));
			frameOverlay.setDstY(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", 51 + 6), overlayElement, frameOverlay.getDstY()));

			String dstWidth = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", -59 - -52), overlayElement);
			if (dstWidth != null) {
				dstWidth = dstWidth.trim();
				if (!dstWidth.startsWith("")) {
					int i = -1;
					try {
						i = Integer.parseInt(dstWidth);
					}
					catch (Exception e) {}
					
					frameOverlay.setDstWidth(i);
				}
			}

			String dstHeight = XMLUtils.getXMLPropertyStr(xpath, FileChunk.replace(39 - -64, ""), overlayElement);
			if (dstHeight != null) {
				dstHeight = dstHeight.trim();
				if (!dstHeight.startsWith("")) {
					int i = -1;
					try {
						i = Integer.parseInt(dstHeight);
					}
					catch (Exception e) {}
					
					frameOverlay.setDstHeight(i);
				}
			}

			// dstAlign collects bit flags: each recognized piece ORs in its bit (1, 2, 4, 0x10,
			// 0x20 or 0x40), unrecognized pieces add nothing, and repeats are harmless; pieces
			// matching the first and third tests give 1 | 2 = 3.
			Integer dstAlign = 0;
			String dstAlignText = XMLUtils.getXMLPropertyStr(xpath, FileChunk.replace(101 - 97, ""), overlayElement);
			if (dstAlignText != null) {
				dstAlignText = dstAlignText.trim();
				String[] dstAlignArray = dstAlignText.split("");
    			for (int i=0; i<dstAlignArray.length; i++) {
    				String str = dstAlignArray[i].trim();
    				// Pieces that are blank after trimming are skipped before any comparison.
    				if (str.length() > 0) {
            			if (str.equalsIgnoreCase(FileChunk.replace(2 - -12, ""))) {
            				dstAlign |= 1;
            			}
            			else if (str.equalsIgnoreCase(Base64.getChars("", -31 - -57))) {
            				dstAlign |= 4;
            			}
            			else if (str.equalsIgnoreCase(FileChunk.replace(31 * 49, ""))) {
            				dstAlign |= 2;
            			}
            			else if (str.equalsIgnoreCase(FileChunk.replace(44 + 61, ""))) {
            				dstAlign |= 0x10;
            			}
            			else if (str.equalsIgnoreCase(Base64.getChars("", 505 / 127))) {
            				dstAlign |= 0x40;
            			}
            			else if (str.equalsIgnoreCase(Base64.getChars("", 1029 / 212))) {
            				dstAlign |= 0x20;
            			}
    				}
    			}
			}
			frameOverlay.setDstAlign(dstAlign);

			// The index read from the element, or the frame's default, becomes the key used for
			// duplicate detection and for addOverlay.
			int indexKey = frameOverlay.getIndex();
			Integer indexKeyObj = new Integer(indexKey);
			// A duplicate index is only logged; the frame is still recorded and passed to
			// addOverlay, so what happens to the earlier overlay with that index is up to the
			// provider.
			if (indexCheck.contains(indexKeyObj)) {
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.getChars("", -45 - -59)+frameOverlay.getImagePath()+FileChunk.replace(-43 - -16, "") + indexKey);
			}
			indexCheck.add(indexKeyObj);
			
			// add the frame overlay only if it's fully loaded
			videoProvider.addOverlay(indexKey, frameOverlay);
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(63 - 58, "") + e.toString());
		}		
	}
	/**
	 * Evaluates expressionStr as an XPath node-set relative to videoElement and loads each match
	 * as an overlay with loadConfigOverlay.
	 */
	private static void loadConfigOverlays(Element videoElement, String expressionStr, ITranscoderOverlayProvider videoProvider) {
		try {
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			XPathExpression compiledExpression = xpath.compile(expressionStr);
			
		    // A new set for each call, so duplicate indexes are detected only among overlays
		    // matched by this one expression under this element.
		    Set<Integer> indexCheck = new HashSet<Integer>();

			NodeList elementList = (NodeList) compiledExpression.evaluate(videoElement, XPathConstants.NODESET);
			if (elementList != null) {
			    for(int i=0; i<elementList.getLength(); i++) {
	                Node elementNode = elementList.item(i);
	                // The cast is done here, outside loadConfigOverlay's own try, so a matched
	                // node that is not an Element throws ClassCastException, which the catch below
	                // logs, and the remaining matches are skipped.
	                loadConfigOverlay((Element)elementNode, videoProvider, indexCheck);
			    }
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.getChars("", 61 * 27) + e.toString());
		}
	}
	/**
	 * Reads one video element into a new video part of the destination: codec, encoder
	 * implementation, fit mode, bitrate, GPU and frame settings, key-frame interval settings, crop
	 * and source rectangles, encoder parameters and overlays, then calls init.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination destination, Element videoElement, String templateSource) {
		try {
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
	
			// The video object is obtained before any parsing, so a later exception is logged and
			// leaves it without the init call at the end.
			TranscoderStreamDestinationVideo destinationVideo = destination.addVideo();
			
			boolean useCodecString = false;
			String videoCodecStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.replace(713 / 186, ""), videoElement);
			// codec stays -1 when the template has no codec entry; setCodec is then not called,
			// and the implementation lookup below gets -1 and yields 0.
			int codec = -1;
			if (videoCodecStr != null) {
				videoCodecStr = videoCodecStr.trim();

				// The first prefix switches the destination to string-based bitrate: it presets a
				// bitrate string, keeps codec at -1 and sets useCodecString, which later decides
				// how the bitrate entry is read.
				if (videoCodecStr.toLowerCase().startsWith(Base64.getChars("", 748 / 189))) {
					destinationVideo.setBitrateStr(Base64.getChars("", 61 * 29));
					codec = -1;
					useCodecString = true;
				}
				else if (videoCodecStr.toLowerCase().startsWith(FileChunk.replace(-57 - -35, ""))) {
					codec = -2;
				}
				else {
					// A -1 from FLVUtils.videoCodecStringToId means the name was not recognized;
					// it is logged but still stored as the codec.
					codec = FLVUtils.videoCodecStringToId(videoCodecStr);
					if (codec == -1) {
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.getChars("", -32 - -28) + templateSource + "" + destination.getName() + Base64.getChars("", 7 - -56)+videoCodecStr);
					} 
				}
				destinationVideo.setCodec(codec);
			}
			
			String videoImplementation = XMLUtils.getXMLPropertyStr(xpath, FileChunk.replace(105 + 36, ""), videoElement);
			if (videoImplementation != null) {
				// Depends on codec parsed above, so this must stay after the codec step; an
				// implementation name is resolved only when the codec is 7.
				int id = videoEncoderImplementationStringToId(codec, videoImplementation);
				destinationVideo.setImplementation(id);
			}
				
			// The default is the name of the destination's current fit mode, so with no entry in
			// the template the current mode is looked up again and set again.
			String fitModeName = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 11 * 57), videoElement, frameSizeFitModeToString(destinationVideo.getFrameSizeFitMode()));
			if (fitModeName != null) {
				fitModeName = fitModeName.trim().toLowerCase();
				int fitModeId =frameSizeFitModeToId(fitModeName); 
				// Only ids above 0 are applied; an unknown name is logged and the existing fit
				// mode is kept.
				if (fitModeId > 0) {
					destinationVideo.setFrameSizeFitMode(fitModeId);
				}
				else {
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.getChars("", 17 - 58) + templateSource + "" + destination.getName() + FileChunk.replace(193 / 42, "") + fitModeName);
				}
			}
				

			String bitrateStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.replace(3 * 21, ""), videoElement);
			if (bitrateStr != null) {
				bitrateStr = bitrateStr.trim();
				
				if (bitrateStr.startsWith("")) {
					if (!useCodecString) {
						int bitrate = 250000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.getChars("", 363 / 74) + templateSource + "" + destination.getName() + Base64.getChars("", -37 - 8) + FileChunk.replace(20 + 16, "") + Base64.getChars("", 1175 / 243) + bitrate);
						destinationVideo.setBitrate(bitrate);
						destinationVideo.setBitrateStr(null);
					}
					else {
						destinationVideo.setBitrateStr(bitrateStr);
					}
				}
				else {
					int bitrate = 0;
					try {
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch (Exception e) {}
					destinationVideo.setBitrate(bitrate);
					destinationVideo.setBitrateStr(null);
				}
			}
			else if (useCodecString) {
				// if no bitrate is specified, use the default bitrate string
				destinationVideo.setBitrateStr(Base64.getChars("", 573 / 110));
			}

			// As in the overlay loader, each of these reads falls back to the destination's
			// current value, so absent entries leave defaults untouched.
			destinationVideo.setGPUID(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", 827 / 211), videoElement, destinationVideo.getGPUID()));
			
			destinationVideo.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(-1 - 28, ""), videoElement, destinationVideo.getFrameSizeWidth()));
			destinationVideo.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(47 * 7, ""), videoElement, destinationVideo.getFrameSizeHeight()));
			destinationVideo.setProfile(XMLUtils.getXMLPropertyStr(xpath, FileChunk.replace(121 + 95, ""), videoElement, destinationVideo.getProfile()));

			destinationVideo.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xpath, Base64.getChars("", -27 - -37), videoElement, destinationVideo.isKeyFrameIntervalFollowSource()));
			destinationVideo.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(63 + 76, ""), videoElement, destinationVideo.getKeyFrameIntervalMaxInterval()));
			destinationVideo.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", 1005 / 165), videoElement, destinationVideo.getKeyFrameIntervalMinInterval()));
			destinationVideo.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", 492 / 140), videoElement, destinationVideo.getKeyFrameIntervalInterval()));
			
			destinationVideo.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(88 + 28, ""), videoElement, destinationVideo.getSkipFrameCount()));

			// Both rectangles follow the same rule: the trimmed text is split, at least four
			// pieces are needed, only the first four are parsed, and fewer than four leave the
			// rectangle unset.
			String videoCrop = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 88 + 100), videoElement);
			if (videoCrop != null) {
				videoCrop = videoCrop.trim();
				String[] videoCropArray = videoCrop.split("");
				if (videoCropArray.length >= 4) {
					int[] cropRect = new int[4];
	    			for (int i=0; i<4; i++) {
	    				cropRect[i] = 0;
	    				try {
	    					// A piece that Integer.parseInt rejects stays 0, so pieces "10", "x",
	    					// "20", "30" give {10, 0, 20, 30}.
	    					cropRect[i] = Integer.parseInt(videoCropArray[i].trim());
	    				}
	    				catch(Exception e) {}
	    			}
	    			destinationVideo.setCrop(cropRect);
				}
			}

			String videoSrcRect = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 35 * 51), videoElement);
			if (videoSrcRect != null) {
				videoSrcRect = videoSrcRect.trim();
				String[] videoSrcRectArray = videoSrcRect.split("");
				if (videoSrcRectArray.length >= 4) {
					int[] srcRect = new int[4];
	    			for (int i=0; i<4; i++) {
	    				srcRect[i] = 0;
	    				try {
	    					srcRect[i] = Integer.parseInt(videoSrcRectArray[i].trim());
	    				}
	    				catch(Exception e) {}
	    			}
	    			destinationVideo.setSrcRect(srcRect);
				}
			}
			
			// encoder parameters
			loadProperties(videoElement, Base64.getChars("", 745 / 153), destinationVideo.getEncodingParameters());
			
			// add frame overlays
			loadConfigOverlays(videoElement, Base64.getChars("", 245 / 53), destinationVideo);

			// init runs last so it sees every value read above; an exception anywhere earlier
			// skips it.
			destinationVideo.init(destination);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 57 * 27) + templateSource + "" + destination.getName() + Base64.getChars("", -21 - -59) + e.toString());
		}
	}
	/**
	 * Audio counterpart of loadTemplateStreamVideo: reads codec, implementation, bitrate, sample
	 * rate and encoder parameters into a new audio part of the destination, then calls init.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination destination, Element audioElement, String templateSource) {
		try {
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
	
			TranscoderStreamDestinationAudio destinationAudio = destination.addAudio();
			
			boolean useCodecString = false;
			// Unlike the video loader, the codec is found with getNodeByTagName rather than an
			// XPath property lookup; when the node is absent, setCodec is never called.
			Node audioCodecNode = XMLUtils.getNodeByTagName(audioElement, FileChunk.replace(30 + 42, ""));
			if (audioCodecNode != null) {
				int codec = -1;
				String audioCodecStr = XMLUtils.getNodeValue(audioCodecNode);
				audioCodecStr = audioCodecStr.trim();
				if (audioCodecStr.toLowerCase().startsWith(FileChunk.replace(-30 - 56, ""))) {
					destinationAudio.setBitrateStr(Base64.getChars("", -55 - 14));
					codec = -1;
					useCodecString = true;
				}
				else if (audioCodecStr.toLowerCase().startsWith(FileChunk.replace(659 / 173, ""))) {
					codec = -2;
				}
				else {
					// As for video, -1 means FLVUtils did not recognize the name; it is logged and
					// stored anyway.
					codec = FLVUtils.audioCodecStringToId(audioCodecStr);
					if (codec == -1) {
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.getChars("", -43 - -61) + templateSource + "" + destination.getName() + FileChunk.replace(-38 - -40, "")+audioCodecStr);
					}
				}
				destinationAudio.setCodec(codec);
			}

			// Only the presence of this node matters; its text is ignored and the implementation
			// is always set to 0.
			if (XMLUtils.getNodeByTagName(audioElement, FileChunk.replace(662 / 214, "")) != null) {
				destinationAudio.setImplementation(0);
			}

			String bitrateStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 993 / 233), audioElement);
			if (bitrateStr != null) {
				bitrateStr = bitrateStr.trim();
				if (bitrateStr.startsWith("")) {
					if (!useCodecString) {
						int bitrate = 96000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.replace(-1 - 53, "") + templateSource + "" + destination.getName() + FileChunk.replace(-4 - -56, "") + Base64.getChars("", -34 - -29) + FileChunk.replace(359 / 68, "") + bitrate);
						destinationAudio.setBitrate(bitrate);
						destinationAudio.setBitrateStr(null);
					}
					else {
						destinationAudio.setBitrateStr(bitrateStr);
					}
				}
				else {
					int bitrate = 0;
					try {
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch (Exception e) {}
					destinationAudio.setBitrate(bitrate);
					destinationAudio.setBitrateStr(null);
				}
			}
			else if (useCodecString) {
				// if no bitrate is specified, use the default bitrate string
				destinationAudio.setBitrateStr(Base64.getChars("", -16 - 37));
			}

			// The current sample rate is the fallback when the template does not give one.
			destinationAudio.setSampleRate(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(30 - -52, ""), audioElement, destinationAudio.getSampleRate()));
			
			// encoder parameters
			loadProperties(audioElement, FileChunk.replace(1053 / 200, ""), destinationAudio.getEncodingParameters());
			
			// init is called after all audio settings are read; any exception above skips it.
			destinationAudio.init(destination);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(32 + 113, "") + templateSource + "" + destination.getName() + FileChunk.replace(25 * 41, "") + e.toString());
		}
	}
	public static void loadTemplateStreamData(TranscoderStreamDestination destination, Element dataElement, String templateSource) {
	}
	/**
	 * Creates one destination from a stream element, gives it a name not yet used in
	 * transcoderStream, registers it, and then loads its video, audio and data parts.
	 */
	public static void loadTemplateStream(TranscoderStream transcoderStream, Element streamElement, String templateSource) {
		try {
			Node destinationNameNode = XMLUtils.getNodeByTagName(streamElement, FileChunk.replace(106 - 65, ""));
			Node streamNameNode = XMLUtils.getNodeByTagName(streamElement, FileChunk.replace(-29 - -5, ""));
			Node destinationVideoNode = XMLUtils.getNodeByTagName(streamElement, Base64.getChars("", 728 / 201));
			Node destinationAudioNode = XMLUtils.getNodeByTagName(streamElement, FileChunk.replace(51 * 21, ""));
			Node destinationDataNode = XMLUtils.getNodeByTagName(streamElement, FileChunk.replace(984 / 211, ""));
			
			Node destinationEnableNode = XMLUtils.getNodeByTagName(streamElement, Base64.getChars("", 48 - -51));

			// A destination name, a stream name, and at least one of the video or audio nodes are
			// all required; otherwise the element is logged and skipped without creating anything.
			if (destinationNameNode == null || streamNameNode == null || (destinationVideoNode == null && destinationAudioNode == null)) {
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.getChars("", 41 * 27) + templateSource + FileChunk.replace(18 + 67, ""));
			}
			else {
				String destinationName = XMLUtils.getNodeValue(destinationNameNode);
				String streamName = XMLUtils.getNodeValue(streamNameNode);
				
				TranscoderStreamDestination destination = new TranscoderStreamDestination();
				destination.setName(destinationName);
				destination.setStreamName(streamName);
				
				// When the name is taken, numbered names are tried by appending 1, 2, and so on;
				// with "out" and "out1" already present, index 1 is taken, index 2 is free, and
				// the destination becomes "out2".
				TranscoderStreamDestination destinationTest = transcoderStream.getDestination(destinationName);
				if (destinationTest != null) {
					String baseDestinationName = destinationName;
					int index=1;
					destinationTest = transcoderStream.getDestination(baseDestinationName+""+index);
					while (destinationTest != null) {
						index++;
						destinationTest = transcoderStream.getDestination(baseDestinationName+""+index);
					}
					destinationName = baseDestinationName+""+index;
					destination.setName(destinationName);
				}

				// The enable flag is touched only when its node exists and has a value; otherwise
				// the destination keeps its default.
				if (destinationEnableNode != null) {
					String enabled = XMLUtils.getNodeValue(destinationEnableNode);
					if (enabled != null) {
						enabled = enabled.trim().toLowerCase();
						destination.setEnable(enabled.startsWith("") || enabled.startsWith(""));
					}
				}

				// Extra properties are loaded into the destination's own property map before it is
				// registered.
				XMLUtils.loadConfigProperies(streamElement, FileChunk.replace(275 / 66, ""), destination.getProperties());

				// The destination is registered before its video and audio parts are loaded; those
				// loaders catch their own errors, so a failure there still leaves the destination
				// in transcoderStream.
				transcoderStream.putDestination(destinationName, destination);
				
				if (destinationVideoNode != null) {
					loadTemplateStreamVideo(destination, (Element) destinationVideoNode, templateSource);
				}
				if (destinationAudioNode != null) {
					loadTemplateStreamAudio(destination, (Element) destinationAudioNode, templateSource);
				}
				if (destinationDataNode != null) {
					loadTemplateStreamData(destination, (Element) destinationDataNode, templateSource);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(23 * 3, "") + templateSource + Base64.getChars("", 16 + 24) + e.toString());
		}
	}

	/**
	 * Adds one key/value pair from an element; when either child node is missing, the element is
	 * skipped without a log.
	 */
	private static void loadPropertyPair(Element element, Map<String, String> properties) {
		Node pairKeyNode = XMLUtils.getNodeByTagName(element, Base64.getChars("", -33 - -28));
		Node pairValueNode = XMLUtils.getNodeByTagName(element, FileChunk.replace(832 / 252, ""));
		if (pairKeyNode == null || pairValueNode == null) {
		}
		else {
			// Map.put replaces an earlier value, so when a key repeats, the last pair in document
			// order wins.
			properties.put(XMLUtils.getNodeValue(pairKeyNode), XMLUtils.getNodeValue(pairValueNode));
		}
	}

	/**
	 * Same XPath node-set loop as loadConfigOverlays, but each match is read as a key/value pair
	 * into the given map; a non-Element match or XPath error is logged and ends the loop.
	 */
	private static void loadProperties(Element element, String expressionStr, Map<String, String> properties) {
		try {
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			XPathExpression compiledExpression = xpath.compile(expressionStr);
			
			NodeList elementList = (NodeList) compiledExpression.evaluate(element, XPathConstants.NODESET);
			if (elementList != null) {
			    for(int i=0; i<elementList.getLength(); i++) {
	                Node elementNode = elementList.item(i);
	                loadPropertyPair((Element)elementNode, properties);
			    }
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.replace(48 - 2, "") + e.toString());
		}
	}

	/**
	 * Copies optional fields from one rendition element onto mediaListRendition; each field is set
	 * only when present and valid, so missing entries leave earlier values in place.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition mediaListRendition, Element renditionElement, String templateSource) {
		// The XPath objects are created outside the try, so an exception from the factory reaches
		// the caller instead of being logged here.
		XPathFactory factory = XMLUtils.newXPathFactory();
		XPath xpath = factory.newXPath();
		try {
			String str = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 492 / 108), renditionElement, null);
			if (str != null) {
				mediaListRendition.setName(str);
			}
			
			str = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 5 * 31), renditionElement, null);
			if (str != null) {
				// Three fixed names map case-insensitively to types 8, 9 and 18; any other value
				// leaves the type unchanged.
				if (str.equalsIgnoreCase(Base64.getChars("", 344 / 73))) {
					mediaListRendition.setType(8);
				}
				else if (str.equalsIgnoreCase(FileChunk.replace(-30 + 40, ""))) {
					mediaListRendition.setType(9);
				}
				else if (str.equalsIgnoreCase(Base64.getChars("", 33 * 37))) {
					mediaListRendition.setType(18);
				}
			}
			
			
			int i = -1;
			// -1 is the default for each integer field, and only values above 0 are applied, so 0,
			// negative or missing values are all ignored.
			i = XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", 91 + 115), renditionElement, -1);
			if (i > 0) {
				mediaListRendition.setBitrateTotal(i);
			}

			i = XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(490 / 87, ""), renditionElement, -1);
			if (i > 0) {
				mediaListRendition.setBitrateAudio(i);
			}
			
			i = XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(21 * 57, ""), renditionElement, -1);
			if (i > 0) {
				mediaListRendition.setBitrateVideo(i);
			}

			str = XMLUtils.getXMLPropertyStr(xpath, FileChunk.replace(38 - -39, ""), renditionElement, null);
			if (str != null) {
				mediaListRendition.setVideoCodecId(str);
			}

			str = XMLUtils.getXMLPropertyStr(xpath, FileChunk.replace(392 / 70, ""), renditionElement, null);
			if (str != null) {
				mediaListRendition.setAudioCodecId(str);
			}

			str = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("", 60 - 13), renditionElement, null);
			if (str != null) {
				str = str.toLowerCase();
				mediaListRendition.setWowzaAudioOnly(str.startsWith("") || str.startsWith(""));
			}

			i = XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(46 - 23, ""), renditionElement, -1);
			if (i > 0) {
				mediaListRendition.setWidth(i);
			}

			i = XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(1126 / 220, ""), renditionElement, -1);
			if (i > 0) {
				mediaListRendition.setHeight(i);
			}


		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(-19 - -56, "") + templateSource + FileChunk.replace(35 * 43, "") + e.toString());
		}		
	}
	
	/**
	 * Builds one name-group member from an element that must have a name node, loads its
	 * renditions, and only then adds it to nameGroup.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream transcoderStream, TranscoderStreamNameGroup nameGroup, Element memberElement, String templateSource) {
		XPathFactory factory = XMLUtils.newXPathFactory();
		XPath xpath = factory.newXPath();
		try {
			Node nameNode = XMLUtils.getNodeByTagName(memberElement, FileChunk.replace(619 / 107, ""));
			if (nameNode != null) {
				String name = XMLUtils.getNodeValue(nameNode);
				TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
				member.setName(name);
				
				XPathExpression compiledExpression = null;
				NodeList elementList = null;
				
				compiledExpression = xpath.compile(Base64.getChars("", 233 / 72));
				elementList = (NodeList) compiledExpression.evaluate(memberElement, XPathConstants.NODESET);
				if (elementList != null) {
				    for(int i=0; i<elementList.getLength(); i++) {
		                Node elementNode = elementList.item(i);
						// Every matching rendition element is loaded through
						// member.getMediaListRendition() rather than into a new rendition per
						// element, so later elements overwrite only the fields they set.
						loadTemplateStreamNameGroupMemberRendition(member.getMediaListRendition(), (Element)elementNode, templateSource);
				    }
				}
				
				// The member is added only after its renditions are loaded; an exception before
				// this point logs and drops it.
				nameGroup.addMember(member);
			}
			else {
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.getChars("", 39 * 11) + templateSource + Base64.getChars("", 58 + 66));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 37 * 47) + templateSource + Base64.getChars("", 33 * 51) + e.toString());
		}		
	}
	
	/**
	 * Builds a named group from an element, loads every matched member into it, and registers it
	 * with the stream's name groups; an element without a name node is logged and skipped.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream transcoderStream, Element nameGroupElement, String templateSource) {
		XPathFactory factory = XMLUtils.newXPathFactory();
		XPath xpath = factory.newXPath();
		try {
			Node nameNode = XMLUtils.getNodeByTagName(nameGroupElement, Base64.getChars("", 749 / 144));
			if (nameNode != null) {
				String name = XMLUtils.getNodeValue(nameNode);
				TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
				nameGroup.setName(name);

				XPathExpression compiledExpression = null;
				NodeList elementList = null;
				
				compiledExpression = xpath.compile(Base64.getChars("", 5 - 2));
				elementList = (NodeList) compiledExpression.evaluate(nameGroupElement, XPathConstants.NODESET);
				if (elementList != null) {
				    for(int i=0; i<elementList.getLength(); i++) {
		                Node elementNode = elementList.item(i);
						loadTemplateStreamNameGroupMember(transcoderStream, nameGroup, (Element)elementNode, templateSource);
				    }
				}
				
				// Registration comes after all members are loaded, so the group is complete when
				// it is added.
				transcoderStream.getNameGroups().addNameGroup(nameGroup);
			}
			else {
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.replace(124 + 111, "") + templateSource + FileChunk.replace(35 * 15, ""));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 72 + 110) + templateSource + Base64.getChars("", 54 + 95) + e.toString());
		}
	}
	/**
	 * Loads a whole template into transcoderStream and transcoder: stream destinations first, then
	 * name groups, then source video encoder parameters, deinterlace and overlays, then source and
	 * transcoder properties, and finally the source init.
	 */
	public static void loadTemplate(ILiveStreamTranscoder transcoder, TranscoderStream transcoderStream, String templateSource) {
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("", 21 * 19)+templateSource);
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder;
			builder = builderFactory.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats templateSource as a URI, so the argument must
			// be a URI string rather than XML text.
			Document xmlDocument = builder.parse(templateSource);
			
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			
			if (xmlDocument != null) {
				Element root = xmlDocument.getDocumentElement();

				XPathExpression compiledExpression = null;
				NodeList elementList = null;
	
				// The XPath object and the compiled-expression variable are reused for each
				// node-set lookup that follows.
				compiledExpression = xpath.compile(Base64.getChars("", 60 - 21));
				elementList = (NodeList) compiledExpression.evaluate(root, XPathConstants.NODESET);
				if (elementList != null) {
				    for(int i=0; i<elementList.getLength(); i++) {
		                Node elementNode = elementList.item(i);
		                // loadTemplateStream catches its own exceptions, so one broken stream
		                // element does not stop the rest; only a non-Element match breaks out to
		                // the outer catch.
		                loadTemplateStream(transcoderStream, (Element)elementNode, templateSource);
				    }
				}				
				
				compiledExpression = xpath.compile(Base64.getChars("", 1476 / 252));
				elementList = (NodeList) compiledExpression.evaluate(root, XPathConstants.NODESET);
				if (elementList != null) {
				    for(int i=0; i<elementList.getLength(); i++) {
		                Node elementNode = elementList.item(i);
		                loadTemplateStreamNameGroup(transcoderStream, (Element)elementNode, templateSource);
				    }
				}				

				// Source settings come after destinations and name groups; all these steps share
				// one try, so an error here also skips the source init below.
				TranscoderStreamSourceVideo videoSource = transcoderStream.getSource().getVideo();

				loadProperties(root, FileChunk.replace(1325 / 194, ""), videoSource.getEncodingParameters());				
				videoSource.setDeinterlace(XMLUtils.getXMLPropertyBool(xpath, FileChunk.replace(23 * 47, ""), root, videoSource.isDeinterlace()));

				loadConfigOverlays(root, Base64.getChars("", -37 - -15), transcoderStream.getSource().getVideo());

				XMLUtils.loadConfigProperies(root, Base64.getChars("", 482 / 120), transcoderStream.getSource().getProperties());
				XMLUtils.loadConfigProperies(root, Base64.getChars("", 37 * 7), transcoder.getProperties());
				
				// Source init is the last step, after every source setting and property has been
				// loaded.
				transcoderStream.getSource().init(transcoderStream);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(30 - 21, "") + templateSource + FileChunk.replace(360 / 55, "") + e.toString());
		}
	}
	
	/**
	 * Builds a metadata message from container values and hands it to publisher as data at
	 * currentTimestamp; any failure is logged and nothing is published.
	 */
	public static void publishWEBMMetadata(Publisher publisher, long duration, long timecodeScale, byte[] cuepoints, long width, long height, double fps, long currentTimestamp) {
		try {
			AMFDataMixedArray extraData = new AMFDataMixedArray();
			
			AMFDataArray tracks = new AMFDataArray();
			// The first track entry and the duration, timecode-scale and language values are added
			// only when duration is above 0.
			if (duration > 0) {
				AMFDataObj videoObj = new AMFDataObj();
				videoObj.put(Base64.getChars("", 55 - -4), new AMFDataItem(timecodeScale));
				videoObj.put(FileChunk.replace(100 + 101, ""), new AMFDataItem(Base64.getChars("", 75 - 2)));
				
				AMFDataArray commands = new AMFDataArray();
				AMFDataObj videoObjC1 = new AMFDataObj();
				videoObjC1.put(Base64.getChars("", 36 + 41), new AMFDataItem(Base64.getChars("", 14 - -18)));
				commands.add(videoObjC1);
				videoObj.put(FileChunk.replace(13 * 25, ""), "");
				
				// The cast keeps only the low 32 bits of duration.
				int durationInt = (int)duration;
				// With a long argument this resolves to Math.round(float), so timecodeScale passes
				// through float precision before becoming an int.
				int timecodeScaleInt = Math.round(timecodeScale);
				String language = Base64.getChars("", -54 - 2);
				
				// Cue points are added only when given, as a hex string from
				// BufferUtils.encodeHexString.
				if (cuepoints != null)
					videoObj.put(Base64.getChars("", 88 + 9),BufferUtils.encodeHexString(cuepoints));
				
				extraData.put(Base64.getChars("", 13 * 29), new AMFDataItem(durationInt));
				extraData.put(FileChunk.replace(46 - 54, ""), new AMFDataItem(timecodeScaleInt));
				extraData.put(Base64.getChars("", 17 - -46), new AMFDataItem(language));
				tracks.add(videoObj);
			}
			
			// The second track entry, with codec, width, height and frame rate, is added only when
			// width is above 0; height is not checked on its own.
			if (width > 0) {
				AMFDataObj videoObj = new AMFDataObj();
				videoObj.put(FileChunk.replace(-39 + 60, ""), "");
				int widthInt = (int)width;
				int heightInt = (int)height;
				String codec = FileChunk.replace(32 + 1, "");
				extraData.put(FileChunk.replace(94 - 24, ""), new AMFDataItem(codec));
				extraData.put(Base64.getChars("", 9 * 49), new AMFDataItem(widthInt));
				extraData.put(FileChunk.replace(52 - -12, ""), new AMFDataItem(heightInt));
				extraData.put(Base64.getChars("", 560 / 169), new AMFDataItem(fps));

				tracks.add(videoObj);
			}
			
			// The tracks array is always added, even when both conditions failed and it is empty.
			extraData.put(FileChunk.replace(53 - 42, ""), tracks);
			
			AMFDataList dataList = new AMFDataList();
			// The message is an AMF list of a name item followed by the mixed array, serialized to
			// bytes for addDataData.
			dataList.add(new AMFDataItem(Base64.getChars("", 1401 / 251)));
			dataList.add(extraData);
			byte [] mdBytes = dataList.serialize();
			
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).info( FileChunk.replace(37 * 11, "")+publisher.getAppInstance().getContextStr()+Base64.getChars("", 70 + 91));
			publisher.addDataData(mdBytes, mdBytes.length, currentTimestamp);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(Base64.getChars("", -14 - 62) + e.toString());
		}
	}	
	
	/**
	 * Converts a native frame of 4 bytes per pixel into a TYPE_INT_RGB image, returning null for
	 * invalid dimensions or a short buffer, and also when an exception occurs during the copy.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame nativeVideoFrame) {
		BufferedImage image = null;

		try {
			// The buffer needs at least width*height*4 bytes; a 2x2 frame needs 16.
			if (nativeVideoFrame.width <= 0 || nativeVideoFrame.height <= 0 || nativeVideoFrame.bytes == null || nativeVideoFrame.bytes.length < (nativeVideoFrame.width * nativeVideoFrame.height)<<2){
				return null;
			}	
	
			image = new BufferedImage(nativeVideoFrame.width, nativeVideoFrame.height, BufferedImage.TYPE_INT_RGB);
			
			if (image != null) {
				int width = nativeVideoFrame.width;
				int height = nativeVideoFrame.height;
				byte[] bytes = nativeVideoFrame.bytes;			
				
				// pack each 4-byte pixel into an int, bytes 2, 1 and 0 from high to low
				int[] colorComponents = new int[width * height];
				// pos runs through pixels row by row and equals y*width + x; pos<<2 is the offset
				// of that pixel's 4 bytes.
				int pos = 0;
				for (int y=0; y<height; y++) {
					for (int x=0; x<width; x++) {
						// (byte)0xFF is -1, so the int starts as 0xFFFFFFFF; after three shifts
						// and adds, bytes {0x10,0x20,0x30,0x40} give 0xFF302010, keeping 0xFF on
						// top and ignoring byte 3.
						colorComponents[pos] = (byte)0xFF;
						colorComponents[pos] <<= 8;
						colorComponents[pos] += (bytes[(pos<<2)+2] & 0xFF);
						colorComponents[pos] <<= 8;
						colorComponents[pos] += (bytes[(pos<<2)+1] & 0xFF);
						colorComponents[pos] <<= 8;
						colorComponents[pos] += (bytes[(pos<<2)+0] & 0xFF);
						pos++;
					}
				}
				
				// The scan size equals the width, so the packed array is written as contiguous
				// rows; the top byte is not used by TYPE_INT_RGB.
				image.setRGB(0, 0, nativeVideoFrame.width, nativeVideoFrame.height, colorComponents, 0, nativeVideoFrame.width);
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(125 + 34, "") + e.toString());
		}
		
		return image;
	}	
	
	/**
	 * Parses the template with the same builder settings as loadTemplate and returns the boolean
	 * property read from its root element.
	 */
	public static boolean doesTemplateExist(String templateSource) {
		boolean ret = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("", 110 + 20)+templateSource);
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document xmlDocument = builder.parse(templateSource);
			
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			
			if (xmlDocument != null) {
				Element root = xmlDocument.getDocumentElement();
				// Defaults to false, so the result is true only when the document parses and the
				// property is present and true.
				ret = XMLUtils.getXMLPropertyBool(xpath, Base64.getChars("", 44 - 39), root, false);
			}
		} catch (Exception e) {
			// Any parse or read failure, including a source that cannot be opened, is logged with
			// a stack trace and leaves the result false.
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error(Base64.getChars("", 699 / 142) + templateSource + Base64.getChars("", -58 - -34) + e.toString());
			e.printStackTrace();
		}	

		return ret;
	}

}
