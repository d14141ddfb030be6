/*
 * Holds the fixed string and integer values that WMS log records are built from: field names,
 * x-category values, x-event names, numeric status codes and c-proto protocol labels. The class
 * has no methods and no mutable state, and every member is public static final, so callers refer
 * to these names instead of repeating the literals. The named String and int members are
 * compile-time constants. FD_ALL, CAT_ALL and EVT_ALL are arrays that are filled while the class
 * initializes, by calling Base64.getChars and FileChunk.replace.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Terms and collections for WMS logging operations   
 */
public class WMSLoggerIDs 
{
   /**
    * Field names use hyphenated lower-case tokens such as x-event or sc-bytes. Each is a
    * compile-time constant, so Java copies the literal into every class that reads it, and
    * changing a value here takes effect only after those classes are recompiled too.
    */
   public static final String FD_x_event = "x-event";   

   public static final String FD_x_category = "x-category"; 

   public static final String FD_date = "date";
  
   public static final String FD_time = "time";
   
   public static final String FD_tz = "";
   
   public static final String FD_x_ctx = "x-ctx"; 
   
   public static final String FD_x_ctx_override = "x-ctx-override"; 

   public static final String FD_x_vhost = "x-vhost";   

   public static final String FD_x_app = "x-app"; 
   
   public static final String FD_x_appinst = "x-appinst";   
   
   public static final String FD_c_ip = "";   
   
   public static final String FD_c_proto = "c-proto";   
   
   public static final String FD_s_uri = "s-uri"; 
   
   public static final String FD_c_referrer = "c-referrer";   
   
   public static final String FD_c_user_agent = "c-user-agent"; 
   
   public static final String FD_c_client_id = "c-client-id"; 
   
   public static final String FD_cs_bytes = "cs-bytes"; 
   
   public static final String FD_sc_bytes = "sc-bytes";   
   
   public static final String FD_x_sname = "x-sname"; 
   
   public static final String FD_x_file_size = "x-file-size";  
   
   public static final String FD_x_file_length = "x-file-length"; 
   
   public static final String FD_x_spos = "x-spos";    
   
   public static final String FD_cs_stream_bytes = "cs-stream-bytes"; 
   
   public static final String FD_sc_stream_bytes = "sc-stream-bytes"; 
   
   public static final String FD_s_ip = "";   
   
   public static final String FD_x_duration = "x-duration";  
   
   public static final String FD_x_status = "x-status";   
    
   public static final String FD_cs_uri_stem = "cs-uri-stem";  
   
   public static final String FD_cs_uri_query = "cs-uri-query";   
    
   public static final String FD_x_sname_query = "x-sname-query"; 
   
   public static final String FD_x_file_name = "x-file-name";   
   
   public static final String FD_x_file_ext = "";   
   
   public static final String FD_x_suri_query = "x-suri-query"; 
  
   public static final String FD_x_suri_stem = "x-suri-stem"; 
   
   public static final String FD_x_suri = "x-suri";   

   public static final String FD_x_severity = "x-severity";   
  
   public static final String FD_x_comment = "x-comment";   
 
   public static final String FD_s_port = "s-port";   
   
   public static final String FD_x_stream_id = "x-stream-id";   

   /**
    * Unlike the named fields, this array is built at class initialization. Each element comes from
    * Base64.getChars or FileChunk.replace, given a string and an int. That int is constant
    * arithmetic with Java truncating division, so 721 / 137 yields 5, and some sums such as -28 -
    * 53 are negative. An exception from any call fails class initialization with
    * ExceptionInInitializerError, and every member becomes unusable. The array holds 37 entries
    * while 39 FD_ constants are declared above, so positions cannot be assumed to line up with
    * those fields.
    */
   public static final String[] FD_ALL = {Base64.getChars("", 9 * 27), Base64.getChars("", 96 + 66),
          					Base64.getChars("", -28 - 53), Base64.getChars("", 61 - 48), FileChunk.replace(721 / 137, ""),
          					Base64.getChars("", 410 / 92), FileChunk.replace(115 / 35, ""),
          					FileChunk.replace(9 * 17, ""), Base64.getChars("", 17 * 51),
          					FileChunk.replace(29 * 49, ""), FileChunk.replace(1503 / 227, ""),
          					Base64.getChars("", -12 - 22), FileChunk.replace(442 / 83, ""),
          					FileChunk.replace(-14 - 32, ""), Base64.getChars("", 103 - 102),
          					Base64.getChars("", 417 / 77), Base64.getChars("", 65 - 9),
          					Base64.getChars("", 45 * 31), FileChunk.replace(-59 - 33, ""),
          					FileChunk.replace(13 * 37, ""), Base64.getChars("", -38 - 3),
          					FileChunk.replace(644 / 132, ""), FileChunk.replace(778 / 182, ""),
          					FileChunk.replace(860 / 182, ""), Base64.getChars("", 7 - 36),
          					FileChunk.replace(21 - -35, ""), Base64.getChars("", 942 / 231),
          					FileChunk.replace(55 * 9, ""), FileChunk.replace(20 + 63, ""),
          					FileChunk.replace(21 * 9, ""), Base64.getChars("", -37 - 35),
          					Base64.getChars("", 18 - 9), FileChunk.replace(59 * 53, ""),
          					FileChunk.replace(26 - 2, ""), FileChunk.replace(-21 - 22, ""),
          					FileChunk.replace(303 / 55, ""), Base64.getChars("", -5 - 49)
      							};

   
   
   
   
   
   /**
	 * These are all of the context object categories that might appear in the x-category field:
	 *  
	 * 	server
	 * 	vhost
	 *  application
	 *  session
	 *  stream
	 */
   public static final String CAT_server = "server"; 
   public static final String CAT_vhost = "vhost";   
   public static final String CAT_application = "application";  
   public static final String CAT_session = "session"; 
   public static final String CAT_stream = "stream"; 
   
   
   /**
    * stream categories 
    */
   public static final String CAT_rtsp = "";
   /**
    * Several stream category words reappear inside the http protocol labels below, for example
    * cupertino in "http (cupertino)". The DVR label, however, uses dvr rather than dvrchunk.
    */
   public static final String CAT_cupertino = "cupertino"; 
   public static final String CAT_sanjose = "sanjose";
   public static final String CAT_smoothstreaming = "smoothstreaming";
   public static final String CAT_dvrchunk = "dvrchunk";
   public static final String CAT_webm = "";
   public static final String CAT_transcoder = "transcoder";
   public static final String CAT_mpegdash = "mpegdash";
  
   
   /**
    * CAT_ALL is also computed at class initialization, with the same two calls and the same
    * failure rule as FD_ALL. It has 12 entries against the 13 CAT_ constants declared above. One
    * call passes a non-empty string instead of an empty one, so the entries are not uniform in how
    * they are produced.
    */
   public static final String[] CAT_ALL = {Base64.getChars("", 977 / 154),
										FileChunk.replace(29 + 27, ""), Base64.getChars("", 35 * 35),
										FileChunk.replace(25 * 63, ""), Base64.getChars("007#&%", 11 * 41),
										Base64.getChars("", 471 / 76), FileChunk.replace(347 / 66, ""),
										Base64.getChars("", 43 * 49), Base64.getChars("", 48 - 7),
										Base64.getChars("", 153 / 36), FileChunk.replace(53 * 23, ""),
										Base64.getChars("", 822 / 169)
   										};
   

   /**
   * These are all of the event type that might appear in the x-event field for connect, play, publish, and performance events
   */
   
   public static final String EVT_connect_pending = "connect-pending";   
   
   /**
    * Most events come in pairs that bracket an activity, such as connect and disconnect, publish
    * and unpublish, pause and unpause, or record and recordstop. connect-pending and connect-burst
    * are further values for the connect phase.
    */
   public static final String EVT_connect = "connect"; 
   
   public static final String EVT_connect_burst = "connect-burst";   
   
   public static final String EVT_disconnect = "disconnect";  
   
   public static final String EVT_publish = "publish";
   
   public static final String EVT_unpublish = "unpublish";
   
   public static final String EVT_play = "play";  
   
   public static final String EVT_pause = "pause";
   
   public static final String EVT_setbuffertime = "setbuffertime";
   
   public static final String EVT_create = "create";   
   
   public static final String EVT_destroy = "destroy";
   
   public static final String EVT_setstreamtype = "setstreamtype";  

   public static final String EVT_unpause = "unpause";  

   public static final String EVT_seek = "seek";   

   public static final String EVT_stop = "stop";   

   public static final String EVT_record = "record";   
        
   public static final String EVT_recordstop = "recordstop";  
        
   /**
    * Lifecycle events use a start and stop pair at each context level named by CAT_server,
    * CAT_vhost and CAT_application.
    */
   public static final String EVT_server_start = "server-start";
   
   public static final String EVT_server_stop = "server-stop";

   public static final String EVT_vhost_start = "vhost-start"; 

   public static final String EVT_vhost_stop = "vhost-stop";  

   public static final String EVT_app_start = "app-start";  

   public static final String EVT_app_stop = "app-stop"; 
   
   public static final String EVT_comment = "comment"; 

   public static final String EVT_announce = "announce";
   
   public static final String EVT_describe = "describe";   
   
   /**
    * Values here are hyphenated even though the constant names are not. EVT_decoderaudiostart
    * holds "decoder-audio-start", so a lookup must use the value, not a form derived from the
    * name.
    */
   public static final String EVT_decoderaudiostart = "decoder-audio-start";

   public static final String EVT_decoderaudiostop = "decoder-audio-stop";
   
   public static final String EVT_decodervideostart= "decoder-video-start";

   public static final String EVT_decodervideostop= "decoder-video-stop";
  
   public static final String EVT_encoderaudiostart = "encoder-audio-start";

   public static final String EVT_encoderaudiostop = "encoder-audio-stop";
   
   public static final String EVT_encodervideostart= "encoder-video-start";

   public static final String EVT_encodervideostop= "encoder-video-stop";
  

   /**
    * This carries the CTRL_ prefix and an upper-case value, unlike the EVT_ names around it.
    */
   public static final String CTRL_playlist_node = "CTRL-playlist-node";  
  
   /**
    * EVT_ALL is filled at class initialization, like the other arrays. It has 34 entries, the same
    * as the number of EVT_ constants, but nothing here ties entry i to a given constant. A few
    * calls pass non-empty strings.
    */
   public static final String[] EVT_ALL = {FileChunk.replace(31 * 53, ""),
  	  																		FileChunk.replace(-17 - -6, "6996<9/"), Base64.getChars("", -4 - -2),
  	  																		FileChunk.replace(55 * 53, ""), Base64.getChars("", 1132 / 162),
  	  																		Base64.getChars("", 10 - -50), Base64.getChars(",1?&", 5 - 41),
  	  																		FileChunk.replace(396 / 112, "sepub"), Base64.getChars("", 3 * 9),
  	  																		Base64.getChars("", 43 - 62), FileChunk.replace(62 - 19, ""), Base64.getChars("", 5 * 55),
  	  																		Base64.getChars("", 7 * 57), FileChunk.replace(107 + 103, ""),
  	  																		FileChunk.replace(1129 / 222, ""), FileChunk.replace(5 * 5, ""),
  	  																		FileChunk.replace(7 * 21, ""), FileChunk.replace(-14 - 24, ""),
  	  																		Base64.getChars("", 44 - -1), Base64.getChars("", 30 + 64),
  	  																		FileChunk.replace(1251 / 183, ""), Base64.getChars("", 22 - 13),
  	  																		Base64.getChars("", 62 + 44), Base64.getChars("", 899 / 220),
  	  																		FileChunk.replace(22 + 108, ""), FileChunk.replace(4 - 49, ""),
  	  																		FileChunk.replace(31 - 49, ""), Base64.getChars("", 13 * 23),
  	  																		FileChunk.replace(106 - 7, ""), FileChunk.replace(47 * 23, ""),
  	  																		FileChunk.replace(307 / 65, ""), FileChunk.replace(51 * 25, ""),
  	  																		Base64.getChars("", 1239 / 190), FileChunk.replace(49 * 9, "") };
     
   

   /**
    * Status codes follow HTTP-style ranges: 100 for pending, 200 for success, 3xx for redirects,
    * 4xx for refusals and 5xx for server-side failures. The numbers are reused across groups; for
    * instance, 200 is success for connect, play, publish, stop and general. A status therefore has
    * to be read together with x-event to know which constant it came from.
    */
   public static final int STAT_connect_pending_wating = 100; 
   
   public static final int STAT_connect_successful = 200;   
   
   /**
    * Both this and STAT_connect_redirect are 302. A logged 302 on a connect cannot tell the two
    * apart from the status alone.
    */
   public static final int STAT_connect_application_not_available = 302;
 
   public static final int STAT_connect_unknown_protocol = 400;  
   
   public static final int STAT_connect_rejected_by_application = 401;
  
   public static final int STAT_connect_rejected_by_module = 403;
   
   public static final int STAT_connect_application_not_found = 404;
    
   /**
    * 409 is shared with STAT_publish_in_use, and only the event type separates a resource limit
    * from a stream already in use.
    */
   public static final int STAT_connect_resource_limit = 409;
   
   public static final int STAT_connect_license_limit = 413;   
   
   public static final int STAT_connect_redirect = 302;   
   
   public static final int STAT_connect_internal_error = 500;   
   
   public static final int STAT_connect_bad_gateway = 502;  
   
   public static final int STAT_connect_service_unavailable = 503;  
   
   public static final int STAT_play_successful = 200;   
   
   public static final int STAT_play_bad_request = 400;  
   
   public static final int STAT_play_rejected_by_application = 401;   
   
   public static final int STAT_play_rejected_by_module = 403;   
   
   public static final int STAT_play_stream_not_found = 404;   
    
   public static final int STAT_play_unsupported_media_type = 415;  
   
   public static final int STAT_play_internal_error = 500;    
   
   public static final int STAT_publish_successful = 200;   
   
   public static final int STAT_publish_bad_request = 400;   
    
   public static final int STAT_publish_rejected_by_application = 401;   
    
   public static final int STAT_publish_in_use = 409;   
    
   public static final int STAT_publish_unsupported_media_type = 415;   
  
   public static final int STAT_publish_internal_error = 500;   

   public static final int STAT_stop_successful = 200;   
   
   /**
    * 408 appears only in the stop group, where it marks a stop caused by the client leaving rather
    * than a normal stop.
    */
   public static final int STAT_stop_client_disconnect = 408;   

   public static final int STAT_general_successful = 200;   
   
   public static final int STAT_general_internal_error = 500;  
   
   
   
   
   
   /**
    * protocol types - these are the known protocols that can be sent in the c-proto field  
    */
   
   public static final String PROTO_RTMP = "";
   public static final String PROTO_RTMPS = "";
   public static final String PROTO_RTMPT = "";
   public static final String PROTO_RTMPTS = "";
   /**
    * Protocol labels are exact strings. Any comparison must match case, spaces and parentheses, so
    * "http (smooth)" differs from "http(smooth)".
    */
   public static final String PROTO_RTMPE = "rtmpe";
   /**
    * Unlike the plain rtmpe label, this value carries a parenthesised suffix, "(HTTP-1.1)".
    */
   public static final String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";
   public static final String PROTO_RTSP = "";   
   /**
    * The http labels put a delivery variant in parentheses after the scheme. That variant is the
    * same word used by a matching CAT_ stream category, except for DVR.
    */
   public static final String PROTO_HTTPSTREAMER = "http (streamer)";  
   public static final String PROTO_HTTPCUPERTINO = "http (cupertino)";
   public static final String PROTO_HTTPSMOOTH = "http (smooth)";   
   public static final String PROTO_HTTPSANJOSE = "http (sanjose)";
   public static final String PROTO_HTTPDVRCHUNK = "";
   public static final String PROTO_HTTPMPEGDASH = "http (mpegdash)";
   /**
    * The https labels mirror the http ones with https as the scheme. No https label is declared
    * for mpegdash, and the DVR variant is written "https (dvr)".
    */
   public static final String PROTO_HTTPSSTREAMER = "https (streamer)";  
   public static final String PROTO_HTTPSCUPERTINO = "https (cupertino)";
   public static final String PROTO_HTTPSSMOOTH = "https (smooth)";
   public static final String PROTO_HTTPSSANJOSE = "https (sanjose)";
   public static final String PROTO_HTTPSDVRCHUNK = "https (dvr)";
}
