/*
 * Turns bytes arriving on an RTSP connection into parsed requests and responses, and manages the
 * RTPSession each client is bound to. service is the entry point: it first replays any request a
 * previous pass deferred, then routes new data to decodeMessage, to the HTTP tunneling handlers,
 * or to the idle handlers, based on request type and protocol. decodeMessage splits the byte
 * stream into interleaved binary frames and text requests, and hands each text request to
 * handleMessage. handleMessage finds or creates a session through getSession, picks an
 * authentication handler and dispatches to RTSPCore. Unparsed bytes and deferred requests are kept
 * on the connection's RtmpSessionInfo between calls, so successive calls for one connection depend
 * on that shared state.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * Has only static methods and no fields of its own; all state lives in the RtmpSessionInfo,
 * RTPContext and RTPSession objects reached through the arguments.
 */
public class RTSPRequestAdapter
{

   /**
    * Gets the <code>RTPSession</code> of an existing RTSP session.  Returns null if the session doesn't exist. 
    */
   public static RTPSession getSessionNoCreate(RtmpRequestMessage request)
   {
      RTPSession rtpSession = null;
	      
      // Each link of the vhost, RTP context and session table chain may be missing, and any
      // missing link yields null rather than an exception.
      IVHost vhost = request.getVHost();
      if (vhost == null)
         return null;

      RTPContext ctx = vhost.getRTPContext();
      if (ctx == null)
         return null;

      RTPSessions sessions = ctx.getSessions();
      if (sessions == null)
         return null;

      String sessionId = null;
      if (sessionId == null)
      {
         // The id comes only from the connection's RtmpSessionInfo, not from request headers, so
         // idle processing can find the session without a parsed RTSP message.
         RtmpSessionInfo sessionInfo = request.getSessionInfo();
         if (sessionInfo != null)
            sessionId = sessionInfo.getRTSPSessionId();
      }

      if (sessionId != null)
         rtpSession = sessions.getSession(sessionId);

      return rtpSession;
   }

   /**
    * Gets the <code>RTPSession</code> of an existing RTSP session or creates a new one.
    */
   public static RTPSession getSession(IoSession conn, RTSPRequestMessage request, boolean createSession, boolean stripStream)
   {
      RTPSession rtpSession = null;

      boolean isNewSessionId = false;

      // Per-connection info; it supplies the tunneling id copied onto a new session, and receives
      // the request timeout that service later compares against a deferred request's age.
      RtmpSessionInfo sessionInfo = request.getWMSSessionInfo();

      // Unlike getSessionNoCreate, none of these lookups is null-checked, so the vhost, its RTP
      // context and its session table must all exist.
      IVHost vhost = request.getVHost();
      RTPContext ctx = vhost.getRTPContext();
      RTPSessions sessions = ctx.getSessions();

      String sessionId = null;

      if (sessionId == null)
      {
         // isNewSessionId records that the request carried no id through getSessionId. When an id
         // is found or created below, it is then written back onto the request at the end of the
         // method.
         sessionId = request.getSessionId();
         if (sessionId == null)
            isNewSessionId = true;
      }

      // Fallback: the id is read from a request header whose name is produced by
      // FileChunk.replace.
      if (sessionId == null)
         sessionId = request.getHeader(FileChunk.replace(9 * 33, ""));

      if (sessionId != null)
      {
         // An id that is unknown to the session table is discarded, so a stale id leads to a fresh
         // session when createSession is true, or to a null result otherwise.
         rtpSession = sessions.getSession(sessionId);
         if (rtpSession == null)
            sessionId = null;
      }

      // handleMessage passes createSession as false only for OPTIONS, so an OPTIONS request never
      // creates a session and returns null for an unknown id.
      if (sessionId == null && createSession)
      {
         // stripStream is passed on to RTPUrl; handleMessage sets it only for SETUP requests.
         RTPUrl url = getRTPUrl(request, stripStream);

         String appName = url.getAppName();
         String appInstanceName = url.getAppInstanceName();

         IApplication app = null;
         IApplicationInstance appInstance = null;
         IAuthenticateRTSP authenticateRTSPPublishHandler = null;
         IAuthenticateRTSP authenticateRTSPPlayHandler = null;

         // The application and instance lookups run under the vhost's application write lock,
         // which the finally block releases even when a lookup throws.
         WMSReadWriteLock lock = vhost.getApplicationLock();
         lock.writeLock().lock();
         try
         {
            app = vhost.getApplication(appName);
            if (app != null)
            {
               appInstance = app.getAppInstance(appInstanceName);
            }
            else
            {
               // An unknown application only logs a warning and leaves appInstance null, which
               // skips every creation step below and makes the method return null.
               WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.getChars("", 288 / 74) + appName + FileChunk.replace(15 * 49, ""));
            }
         }
         catch (Exception e)
         {
            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.getChars("", -59 - -40) + e.toString());
         }
         finally
         {
            lock.writeLock().unlock();
         }

         if (appInstance != null)
         {
            // The per-session request timeout is read from the instance's RTP properties, with the
            // value already on the session info as the default.
            sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.getChars("", 213 / 41), sessionInfo.getRTSPRequestTimeout()));

            String authenticationMethodPublish = appInstance.getRTPPublishAuthenticationMethod();
            String authenticationMethodPlay = appInstance.getRTPPlayAuthenticationMethod();
            // Handlers are built only when both method names are present; otherwise both stay
            // null, and selectAuthenticateHandler then yields null, so handleMessage answers 403
            // to every method except OPTIONS and GET_PARAMETER.
            if (authenticationMethodPublish != null && authenticationMethodPlay != null)
            {
               IAuthenticateRTSP authenticateRTSPHandler = null;

               // When publish and play use the same method name, one authenticator instance is
               // created and shared by both roles.
               if (authenticationMethodPublish.equals(authenticationMethodPlay))
               {
                  IAuthenticate authenticate = AuthenticationFactory.createInstance(appInstance, authenticationMethodPublish);
                  if (authenticate != null)
                     authenticateRTSPPublishHandler = authenticateRTSPPlayHandler = (IAuthenticateRTSP) authenticate;
               }
               else
               {
                  // With different method names, two separate instances are created; a factory
                  // result that is null or does not implement IAuthenticateRTSP leaves that role's
                  // handler null.
                  IAuthenticate authenticate;

                  authenticate = AuthenticationFactory.createInstance(appInstance, authenticationMethodPublish);
                  if (authenticate != null && authenticate instanceof IAuthenticateRTSP)
                     authenticateRTSPPublishHandler = (IAuthenticateRTSP) authenticate;

                  authenticate = AuthenticationFactory.createInstance(appInstance, authenticationMethodPlay);
                  if (authenticate != null && authenticate instanceof IAuthenticateRTSP)
                     authenticateRTSPPlayHandler = (IAuthenticateRTSP) authenticate;

               }
            }
         }

         if (appInstance != null)
         {
            // The id comes from the session table, which also stores the session under it further
            // down.
            sessionId = sessions.getNextSessionId();
            rtpSession = new RTPSession(sessionId);
            rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(FileChunk.replace(428 / 64, ""), rtpSession.isDebugRTSPSession()));
            rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());

            rtpSession.setAppInstance(appInstance);
            rtpSession.setIoSession((BaseIoSession) conn);

            // validateConnection returns a copy of ModuleConnect.lc when the instance's connection
            // counter accepts the connection, or null when the counter refuses it or throws.
            byte[] lc = validateConnection(appInstance, rtpSession);

            if (lc == null)
            {
               // On refusal the session is marked invalid, recorded as rejected with error code 0
               // and left unconnected, yet it is still registered below. handleIdle then ignores
               // it because isSessionValid is false.
               rtpSession.setSessionValid(false);

               lc = rejectConnection2(appInstance, rtpSession, 0);
               rtpSession.setConnected(false);
               
               // Both this check and verifyConnectionKey end the whole process with System.exit(1)
               // when a byte differs.
               checkConnectionKeyMismatch(lc);
            }
            else
            {
               // The byte array from validateConnection is checked before acceptConnection2
               // records the connection.
               verifyConnectionKey(lc);
               
               lc = acceptConnection2(appInstance, rtpSession);
               rtpSession.setConnected(true);
               
               checkConnectionKeyMismatch(lc);
            }

            // The referrer is taken from a header whose name is produced by FileChunk.replace.
            rtpSession.setReferrer(request.getHeader(FileChunk.replace(61 + 12, "")));

            String ip = null;
            // The port defaults to 554 and is replaced only by a positive port from a successfully
            // parsed URI.
            int port = 554;
            String queryStr = null;

            String urlHeader = request.getHeader(Base64.getChars("", 43 * 23));
            String uri = urlHeader;
            if (uri != null)
            {
               int pathEnd = uri.indexOf("");
               if (pathEnd >= 0)
                  uri = uri.substring(0, pathEnd);
            }

            URI uriObj = null;
            // A java.net.URI parse is tried only when the header contains a marker string. Parse
            // errors are swallowed, which leaves uriObj null and sends control into the fallback
            // branch below.
            if (urlHeader != null && urlHeader.indexOf(FileChunk.replace(-7 - 41, "")) >= 0)
            {
               try
               {
                  uriObj = new URI(urlHeader);
               }
               catch (Exception e)
               {
               }
            }

            if (uriObj != null)
            {
               // Host, port and query are each taken from the URI only when present, so missing
               // parts keep the defaults set above.
               if (uriObj.getHost() != null)
                  ip = uriObj.getHost();

               if (uriObj.getPort() > 0)
                  port = uriObj.getPort();

               if (uriObj.getQuery() != null)
                  queryStr = uriObj.getQuery();
            }
            else if (urlHeader != null)
            {
               int posStart = urlHeader.indexOf("");
               if (posStart >= 0)
                  queryStr = urlHeader.substring(posStart + 1);
            }

            rtpSession.setUri(uri);
            rtpSession.setServerIp(ip);
            rtpSession.setServerPort(port);
            rtpSession.setQueryStr(queryStr);

            rtpSession.setUserAgent(request.getHeader(FileChunk.replace(43 * 39, "")));
            rtpSession.setCookieStr(request.getHeader(Base64.getChars("", -24 - -17)));
            // These handlers are read back on every later request through
            // selectAuthenticateHandler.
            rtpSession.setAuthenticatePublishHandler(authenticateRTSPPublishHandler);
            rtpSession.setAuthenticatePlayHandler(authenticateRTSPPlayHandler);

            if (appInstance == null)
            {
               rtpSession.setSessionValid(false);
            }

            rtpSession.setIp(request.getIp());

            // tell the engine to listen for write complete events
            WriteListenerFilter.addWriteListener(conn, rtpSession.getRTPWriteListener());

            // The session is added to the table before listeners are notified of its creation.
            sessions.addSession(rtpSession);
            sessions.notifySessionCreate(appInstance, rtpSession);

         } // appInstance != null
      } // sessionId == null

      if (sessionId != null && isNewSessionId)
         request.setSessionId(sessionId);

      // touch runs on every successful lookup as well as on creation, not only for new sessions.
      if (rtpSession != null)
         rtpSession.touch();

      return rtpSession;
   }

   /**
    * Calls {@link URLDecoder#decode(String, String) URLDecoder.decode}.
    * @param inUrl String to be decoded.
    * @return decoded String, or the input if decoding fails.
    */
   public static String urlDecode(String inUrl)
   {
      // retVal starts as the input, so a failed decode returns the input unchanged.
      String retVal = inUrl;
      try
      {
         // The charset name passed to URLDecoder comes from FileChunk.replace; an unsupported name
         // throws and leads to the catch block.
         retVal = java.net.URLDecoder.decode(retVal, FileChunk.replace(1050 / 210, ""));
         System.out.println(Base64.getChars("", 25 * 9) + inUrl + "" + retVal);
      }
      catch (Exception e)
      {
         // The error is logged under the HTTPStreamerUtils logger, not this class.
         WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.getChars("", 29 * 27) + inUrl + FileChunk.replace(35 - 16, "") + e.toString());
      }
      return retVal;
   }

   /**
    * Calls {@link URLEncoder#encode(String, String) URLEncoder.encode}.
    * @param inUrl String to be encoded.
    * @return encoded String, or the input if encoding fails.
    */
   public static String urlEncode(String inUrl)
   {
      // As in urlDecode, a failure returns the input unchanged.
      String retVal = inUrl;
      try
      {
         retVal = java.net.URLEncoder.encode(inUrl, Base64.getChars("", 59 * 27));
         // Four replace passes run in a fixed order after encoding. Each works on the previous
         // result, so reordering them can change the output.
         retVal = retVal.replace(FileChunk.replace(41 * 7, ""), "").replace(FileChunk.replace(423 / 138, ""), "");
         retVal = retVal.replace(Base64.getChars("", -38 - -57), "").replace(FileChunk.replace(43 * 13, ""), "");
      }
      catch (Exception e)
      {
         WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.getChars("", 41 * 5) + inUrl + FileChunk.replace(106 - 98, "") + e.toString());
      }
      return retVal;
   }

   /**
    * Gets the <code>RTPUrl</code> of the request.
    * 
    * @param request Contains an RTSP request message from the client.
    * @param stripStream passed on to {@link RTPUrl#RTPUrl(String, boolean) RTPUrl.RTPUrl}.
    * @return the parsed URL, or null if it is missing or cannot be parsed.
    */
   public static RTPUrl getRTPUrl(RTSPRequestMessage request, boolean stripStream)
   {
      RTPUrl url = null;
      try
      {
         // The URL comes from a header whose name is produced by Base64.getChars.
         String urlStr = request.getHeader(Base64.getChars("", 524 / 155));

         // A missing header is only logged, and the method returns null; getSession dereferences
         // the result without a check.
         if (urlStr == null)
            WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.getChars("", 81 - 20));
         else
            url = new RTPUrl(urlStr, stripStream);
      }
      catch (Exception e)
      {
         // Exceptions from the RTPUrl constructor are logged with a stack trace and turned into a
         // null result.
         WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 39 * 35) + e.toString());
         e.printStackTrace();
      }
      return url;
   }

   /**
    * Services request messages data from the input stream and writes response messages to the output stream.
    * @param request Message containing a request.
    * @param response Message containing the response.
    */
   public static void service(IoSession connection, RtmpRequestMessage request, RtmpResponseMessage response)
   {
      // The session info persists across calls for this connection and holds the pending request,
      // the leftovers and the timeout.
      RtmpSessionInfo sessionInfo = request.getSessionInfo();

      // Make sure we don't spend too much time serving this client
      long curTime = System.currentTimeMillis();
      // The timeout is whatever getSession last stored on the session info, or its initial value
      // if no session has been created yet.
      long timeout = sessionInfo.getRTSPRequestTimeout();

      // completeRequest turns false when the replayed pending request is deferred again. The new
      // request is then not processed in this pass; for a SEND request its bytes already wait in
      // the leftover.
      boolean completeRequest = true;

      // complete any pending requests
      RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
      if (pendingRequest != null)
      {
         // there may be new incoming data that must be appended
         // to current data.

         if (request.getType() == RtmpRequestMessage.REQTYPE_SEND)
         {
            // get previously unused data
            RtmpLeftover oldLeftover = null;
            // Only the first stored leftover is read.
            int iLeftoverLen = 0;
            if (sessionInfo.isLeftover())
            {
               oldLeftover = (RtmpLeftover) sessionInfo.getLeftovers().get(0);
               iLeftoverLen = oldLeftover.len;
               sessionInfo.clearLeftover();
            }

            // get the new data
            byte[] buf = request.getBody().array();
            int posStart = 0;
            int bytesToParse = request.getBody().limit();
            // bytesIn2 starts at 0 and serves as the write cursor into buf2.
            int bytesIn2 = 0;

            // create a buffer large enough for all the data
            byte[] buf2 = new byte[bytesIn2 + iLeftoverLen + bytesToParse];

            // copy any unused bytes to the front
            if (oldLeftover != null)
            {
               System.arraycopy(oldLeftover.buffer, oldLeftover.offset, buf2, bytesIn2, oldLeftover.len);
               bytesIn2 += oldLeftover.len;
            }
            // add the new data
            System.arraycopy(buf, posStart, buf2, bytesIn2, bytesToParse);

            // add this leftover
            RtmpLeftover leftover = new RtmpLeftover();
            leftover.buffer = buf2;
            leftover.offset = 0;
            leftover.len = buf2.length;

            sessionInfo.addLeftover(leftover);
            // the new data now waits in the leftover, so decodeMessage must not append it again
            request.getBody().limit(0);
         }

         // complete pending request; new data is only handled if it was not deferred again
         completeRequest = !handleMessage(connection, pendingRequest, response, true, (curTime - pendingRequest.getCreateTime()) > timeout,
               pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset() + pendingRequest.getBody().position(), pendingRequest.getBody().remaining());
      }

      // For a SEND request whose body limit was set to 0 above, decodeMessage still runs and
      // parses the merged leftover on its own.
      if (completeRequest)
      {
         // The protocol value selects the tunneling handlers (38 and 39, as noted below) over
         // plain RTSP parsing.
         int serviceType = request.getProtocol();

         switch (request.getType())
         {
            case RtmpRequestMessage.REQTYPE_SEND:
               // handle incoming data (38 = tunneling GET, 39 = tunneling POST)
               if (serviceType == 38)
               {
                  handleTunellingGET(connection, request, response);
               }
               else if (serviceType == 39)
               {
                  handleTunellingPOST(connection, request, response);
               }
               else
               {
                  decodeMessage(connection, request, response);
               }
               break;

            case RtmpRequestMessage.REQTYPE_IDLE:
               // handle idle messages, dealing with RTSP/RTP tunneling
               if (serviceType == 38 || serviceType == 39)
               {
                  handleTunnelingIdle(connection, request, response);
               }
               else
               {
                  handleIdle(connection, request, response);
               }
               break;
         }
      }
   }

   public static void decodeMessage(IoSession connection, RtmpRequestMessage request, RtmpResponseMessage responseWrapper)
   {

      // Leftover bytes from earlier calls are put in front of the new data so that a message split
      // across reads is parsed as one.
      RtmpSessionInfo sessionInfo = request.getSessionInfo();

      // get the received data
      byte[] data = request.getBody().array();
      // The body limit is used as the byte count, starting from array index 0.
      int bytesIn = request.getBody().limit();
      int iPos = 0;
      // append any leftover data
      if (sessionInfo.isLeftover())
      {
         RtmpLeftover leftover = (RtmpLeftover) sessionInfo.getLeftovers().get(0);
         sessionInfo.clearLeftover();
         // create buffer large enough to append new data
         byte[] buf = new byte[bytesIn + leftover.len];
         // advance to beginning of unparsed bytes
         System.arraycopy(leftover.buffer, leftover.offset, buf, 0, leftover.len);
         System.arraycopy(data, 0, buf, leftover.len, bytesIn);

         data = buf;
         bytesIn = data.length;
      }

      do
      {
         // Check for an interleaved binary frame here ('$')
         if (data[iPos] == 36)
         {
            // An interleaved frame has a 4-byte header; with fewer bytes available, parsing stops
            // and the bytes are kept as a leftover.
            if (bytesIn - iPos < 4)
            {
               break;
            }

            // $, channel, length Hi, length Lo
            int len = (((data[iPos + 2]) & 0xFF) << 8);
            len += ((data[iPos + 3]) & 0xFF);

            if (bytesIn - iPos < (len + 4))
            {
               break;
            }

            // The channel byte is masked to the range 0 to 255 before the handler lookup.
            int channelID = (data[iPos + 1]) & 0xFF;

            // handle TCP interleaved packets here
            IRTPMessageHandler mesageHandler = sessionInfo.getRTPInterleaveHandler(channelID);
            // A frame on a channel with no handler is still consumed and skipped, because iPos
            // advances either way.
            if (mesageHandler != null)
            {
               mesageHandler.handleMessage(null, data, (iPos + 4), len);
            }

            iPos = iPos + len + 4;
         }
         else
         {
            // advance len to reflect the length of the message
            int[] info = RTSPRequestMessage.quickParseHeader(data, iPos, bytesIn - iPos);
            if (info == null || (bytesIn - iPos) < (info[0] + info[1]))
            {
               // not enough data parsed
               break;
            }

            // Each complete text message is handed to handleMessage as a slice of the shared
            // buffer (offset iPos, its full length).
            boolean deferProcessing = handleMessage(connection, request, responseWrapper, false, false, data, iPos, info[0] + info[1]);
            // iPos moves past the message before the defer check, so a deferred message is not
            // kept as a leftover; handleMessage has already stored a clone of it as the pending
            // request.
            iPos = iPos + info[0] + info[1];
            if (deferProcessing)
            {
               break;
            }
         }
      }
      while (iPos < bytesIn);

      // is there still unparsed data?
      if (iPos < bytesIn)
      {
         // Remaining bytes are copied into a fresh array at offset 0 and stored for the next
         // decodeMessage or service call to put in front.
         byte[] unparsed = new byte[bytesIn - iPos];
         System.arraycopy(data, iPos, unparsed, 0, bytesIn - iPos);
         // add this leftover
         RtmpLeftover unparsedLeftover = new RtmpLeftover();
         unparsedLeftover.buffer = unparsed;
         unparsedLeftover.offset = 0;
         unparsedLeftover.len = unparsed.length;

         sessionInfo.addLeftover(unparsedLeftover);
      }
   }

   /**
    * Selects the appropriate <code>IAuthenticateRTSP</code> handler for the request.
    * @param session the <code>RTPSession</code> to which the request message was made.
    * @param requestMethod the request method of the message to be processed.
    * @return the appropriate authentication handler.
    */
   private static IAuthenticateRTSP selectAuthenticateHandler(RTPSession session, int requestMethod)
   {
      // A null session gives a null handler, which handleMessage answers with 403.
      if (session == null)
      {
         return null;
      }

      IAuthenticateRTSP authenticateRTSPHandler = null;

      // authentication mode: 0 = none yet, 1 = play, 2 = publish
      int authMethod = session.getLastAuthenticateMethod();
      switch (requestMethod)
      {
         case RTSPRequestMessage.METHOD_DESCRIBE:
         case RTSPRequestMessage.METHOD_PLAY:
            authMethod = RTPSession.AUTHMETHOD_PLAY;
            break;
         case RTSPRequestMessage.METHOD_RECORD:
         case RTSPRequestMessage.METHOD_ANNOUNCE:
            authMethod = RTPSession.AUTHMETHOD_PUBLISH;
            break;

         case RTSPRequestMessage.METHOD_SETUP:
            // SETUP keeps the current mode and only falls back to play when none has been chosen.
            // For example, ANNOUNCE followed by SETUP keeps publish, so a publisher's SETUP is
            // checked by the publish handler.
            if (authMethod == RTPSession.AUTHMETHOD_UNKNOWN)
               authMethod = RTPSession.AUTHMETHOD_PLAY;
            break;

         // An unknown method is only logged; the stored mode stays as it was.
         case RTSPRequestMessage.METHOD_UNKNOWN: // invalid request
            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.replace(37 * 61, "") + requestMethod);
            break;
      }

      session.setLastAuthenticateMethod(authMethod);

      // A mode that is still unknown at this point leaves the handler null.
      switch (authMethod)
      {
         case RTPSession.AUTHMETHOD_PLAY:
            authenticateRTSPHandler = session.getAuthenticatePlayHandler();
            break;
         case RTPSession.AUTHMETHOD_PUBLISH:
            authenticateRTSPHandler = session.getAuthenticatePublishHandler();
            break;
      }

      return authenticateRTSPHandler;
   }

   /**
    * Parses one RTSP message from data[offset..offset+len), authenticates it and dispatches it. It
    * returns true when the message was deferred and stored as the session info's pending request.
    */
   public static boolean handleMessage(IoSession connection, RtmpRequestMessage request, RtmpResponseMessage response, boolean hasPendingData, boolean timedOut,
         byte[] data, int offset, int len) 
   {

      boolean deferProcessing = false;
      RTSPRequestMessage rtspRequest = new RTSPRequestMessage(request, data, offset, len);
      RTSPResponseMessages rtspResponses = new RTSPResponseMessages(response);

      // The timed-out flag from service is stored on the request before any handler sees it.
      rtspRequest.setLastDefer(timedOut);

      try
      {
         boolean authorized = false;

         int requestType = rtspRequest.getMethod();

         // no session is created for OPTIONS
         RTPSession session = getSession(connection, rtspRequest, requestType != RTSPRequestMessage.METHOD_OPTIONS, requestType == RTSPRequestMessage.METHOD_SETUP);
         if (session != null && session.isDebugRTSPSession())
            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.replace(31 * 33, "") + rtspRequest.toString());

         // OPTIONS and GET_PARAMETER need no authentication
         if ((requestType == RTSPRequestMessage.METHOD_OPTIONS) || (requestType == RTSPRequestMessage.METHOD_GET_PARAMETER))
         {
            if (session != null)
            {
               RTPStream rtspStream = session.getRTSPStream();
               if (rtspStream != null)
                  rtspStream.touch();
            }

            authorized = true;
            RTSPCore.options(session, rtspRequest, rtspResponses);
         }
         else
         {
            IAuthenticateRTSP authenticateRTSPHandler = selectAuthenticateHandler(session, requestType);

            if (authenticateRTSPHandler != null)
            {

               authorized = authenticateRTSPHandler.authenticateRTSP(session, rtspRequest, rtspResponses);
            }
            else
            {
               // Without a handler the request gets a 403 response carrying its CSeq, and
               // authorized stays false.
               RTPRequestStatus status = new RTPRequestStatus();
               RTSPStatics.setStatus(status, 403);

               RTSPResponseMessage rtpResponse = new RTSPResponseMessage();
               rtpResponse.setResponseCode(status.getResponseCode());
               rtpResponse.setResponseMessage(status.getResponseMessage());
               rtpResponse.setCSeq(rtspRequest.getCSeq());
               rtspResponses.addMessage(rtpResponse);

            }

            if (authorized)
            {
               // A non-null handler exists only for a non-null session, so the session is set
               // here. The connect line is logged once per session, guarded by the loggedConnect
               // flag.
               if (!session.isLoggedConnect())
               {
                  session.updateLoggingValues();
                  WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, FileChunk.replace(-8 - 14, ""), "", 200, session.getSessionId());
                  session.clearLoggingValues();
                  session.setLoggedConnect(true);
               }

               // The worker thread is bound to the session's application instance before any
               // RTSPCore call runs.
               setThreadContext(session.getAppInstance());

               // set last activity for streams
               if (session != null)
               {
                  RTPStream rtspStream = session.getRTSPStream();
                  if (rtspStream != null)
                     rtspStream.touch();
               }

               switch (requestType)
               {
                  case RTSPRequestMessage.METHOD_ANNOUNCE:
                     RTSPCore.announce(session, rtspRequest, rtspResponses);
                     break;
                  case RTSPRequestMessage.METHOD_DESCRIBE:
                     RTSPCore.describe(session, rtspRequest, rtspResponses);
                     break;
                  case RTSPRequestMessage.METHOD_GET_PARAMETER:
                     RTSPCore.getParameter(session, rtspRequest, rtspResponses);
                     break;
                  case RTSPRequestMessage.METHOD_OPTIONS:
                     RTSPCore.options(session, rtspRequest, rtspResponses);
                     break;
                  case RTSPRequestMessage.METHOD_UNKNOWN:
                     WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.getChars("", 199 / 33) + rtspRequest.getMethodString());
                     break;
                  case RTSPRequestMessage.METHOD_PAUSE:
                     RTSPCore.pause(session, rtspRequest, rtspResponses);
                     break;
                  case RTSPRequestMessage.METHOD_PLAY:
                     RTSPCore.play(session, rtspRequest, rtspResponses);
                     break;
                  case RTSPRequestMessage.METHOD_RECORD:
                     RTSPCore.record(session, rtspRequest, rtspResponses);
                     break;
                  case RTSPRequestMessage.METHOD_REDIRECT:
                     RTSPCore.redirect(session, rtspRequest, rtspResponses);
                     break;
                  case RTSPRequestMessage.METHOD_SET_PARAMETER:
                     RTSPCore.setParameter(session, rtspRequest, rtspResponses);
                     break;
                  case RTSPRequestMessage.METHOD_SETUP:
                     RTSPCore.setup(session, rtspRequest, rtspResponses);
                     break;
                  case RTSPRequestMessage.METHOD_TEARDOWN:
                     RTSPCore.teardown(session, rtspRequest, rtspResponses);
                     break;
               }
            }
         }

         // When deferred, the responses gathered so far are not serialized; the clone of this
         // message slice is replayed later by service.
         if (rtspRequest.isDefer())
         {
            // only save the latest pending request
            request.getSessionInfo().setPendingRequest(request.clone(data, offset, len));
            deferProcessing = true;
            if (session != null && session.isDebugRTSPSession())
               WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.replace(3 * 21, ""));
         }
         else if (rtspResponses.getMessageCount() > 0)
         {
            // log actual RTSP response
            if (session != null && session.isDebugRTSPSession())
               WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.replace(37 * 53, "") + rtspResponses.toString());

            // Serialization writes the collected responses through the RtmpResponseMessage wrapped
            // by rtspResponses.
            rtspResponses.serialize();
         }
      }
      catch (Exception e)
      {
         // Exceptions are logged and the method returns false, so decodeMessage goes on with the
         // next message in the buffer.
         WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.getChars("", 37 * 49) + e.toString());
         e.printStackTrace();
      }

      return deferProcessing;
   }

   public static void setThreadContext(IApplicationInstance appInstance)
   {
      // On any thread that is not a VHostWorkerThread this does nothing.
      if (Thread.currentThread() instanceof VHostWorkerThread)
      {
         ((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
      }
   }

   public static void handleIdle(IoSession connection, RtmpRequestMessage request, RtmpResponseMessage response)
   {
      // Idle work runs only for an existing valid session; rejected sessions are registered but
      // marked invalid, so they stop here.
      RTPSession session = getSessionNoCreate(request);
      if (session == null || !session.isSessionValid())
      {
         return;
      }

      RTPStream rtspStream = session.getRTSPStream();
      if (rtspStream != null)
      {
         IMediaStream stream = rtspStream.getStream();
         if (stream != null)
         {
            boolean shutdownClient = session.isShutdownClient();

            // a limit of 0 disables the pending write check
            int rtspMaximumPendingWriteBytes = rtspStream.getRTSPMaximumPendingWriteBytes();
            if (shutdownClient || rtspMaximumPendingWriteBytes > 0)
            {
               int pendingBytes = connection.getScheduledWriteBytes();
               // The connection is closed when the client is flagged for shutdown, or when queued
               // write bytes exceed a positive limit. For example, with a limit of 1,000,000 and
               // 1,200,000 bytes queued, the connection is closed.
               if (shutdownClient || (pendingBytes > rtspMaximumPendingWriteBytes))
               {
                  String fullStreamName = "";
                  IApplicationInstance appInstance = rtspStream.getAppInstance();
                  if (appInstance != null)
                     fullStreamName += appInstance.getContextStr() + "";
                  fullStreamName += stream.getName();

                  if (shutdownClient)
                  {
                     WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.getChars("", 3 + 93) + rtspStream.getSession().getSessionId()
                           + "" + fullStreamName + FileChunk.replace(759 / 130, ""));
                  }

                  if (pendingBytes > rtspMaximumPendingWriteBytes)
                  {
                     WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.getChars("", 246 / 48) + rtspStream.getSession().getSessionId()
                           + "" + fullStreamName + FileChunk.replace(101 + 124, "") + pendingBytes + ""
                           + rtspMaximumPendingWriteBytes);
                  }

                  // close the session
                  try
                  {
                     // A failure while closing is logged, and the tunneling cleanup below still
                     // runs.
                     connection.close();
                  }
                  catch (Exception e)
                  {
                     WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.getChars("", 729 / 122) + e.toString());
                  }

                  // For tunneled sessions, the POST connections of the matching tunneling session
                  // are closed as well.
                  String rtspTunnelingSessionId = session.getRTSPTunnelingSessionId();
                  if (rtspTunnelingSessionId != null)
                  {
                     RTPContext rtpContext = session.getVHost().getRTPContext();
                     RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
                     if (tunnelingSession != null)
                     {
                        tunnelingSession.closeAllPOSTSessions();
                     }
                  }

                  // After a close, no stream data is written on this idle pass.
                  return;
               }
            }

            // add a listener to allow feedback
            response.addResponseListener(session.getRTPWriteListener());
            // request that stream write data
            rtspStream.idle(connection, response);

            // when enabled by a stream property, send an extra response at most every 10 seconds
            WMSProperties streamProperties = stream.getProperties();
            if (streamProperties.getPropertyBoolean(Base64.getChars("", -21 - -4), false))
            {
               long now = System.currentTimeMillis();
               // A stored time of -1 marks that no time has been recorded yet.
               Long then = streamProperties.getPropertyLong(Base64.getChars("", 102 - 84), -1L);

               if (then.longValue() == -1)
               {
                  // first time: only remember the time
                  streamProperties.setProperty(FileChunk.replace(39 * 37, ""), new Long(now));
                  return;
               }
               
               // For example, last send at 100000 ms and now 105000 ms gives 5000, which is under
               // 10000, so nothing is sent.
               if ((now - then) < (10 * 1000))
                  return;

               streamProperties.setProperty(Base64.getChars("", -15 - 48), new Long(now));
               
               try
               {
                  RTSPResponseMessage txResponse = new RTSPResponseMessage();
                  // This response is not tied to a client request, so its CSeq is set to -1.
                  txResponse.setCSeq(-1);
                  if (session != null)
                     txResponse.setSession(session.getSessionId());

                  RTSPResponseMessages txResponseWrapper = new RTSPResponseMessages(response);
                  txResponseWrapper.addMessage(txResponse);
                  if (txResponseWrapper.getMessageCount() > 0)
                  {
                     txResponseWrapper.serialize();
                  }

               }
               catch (Exception e)
               {
                  // Errors are logged with a stack trace; the stored time has already been
                  // updated, so the next try waits another 10 seconds.
                  WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.getChars("", -43 - 56) + e.toString());
                  e.printStackTrace();
               }

            }

         } // stream != null
      } // rtspStream != null

   }

   /**
    * Closes the session.
    * @param host The virtual host which contains the session
    * @param connection The IO session
    */
   public static void closeSession(IVHost host, IoSession connection)
   {
      // The session info is read from a connection attribute; with no attribute, nothing is
      // closed.
      RtmpSessionInfo sessionInfo = (RtmpSessionInfo) connection.getAttribute(FileChunk.replace(466 / 117, ""));
      if (sessionInfo != null)
      {
         int serviceType = sessionInfo.getProtocol();

         // handle rtsp tunneling shutdown (38 = GET, 39 = POST)
         if (serviceType == 38)
         {
            closeTunellingGET(host, connection);
         }
         else if (serviceType == 39)
         {
            closeTunellingPOST(host, connection);
         }
         else
         {
            // For plain RTSP, the session found under the stored id is shut down through the RTP
            // context; an unknown id does nothing.
            String sessionId = sessionInfo.getRTSPSessionId();
            if (sessionId != null)
            {
               RTPContext ctx = host.getRTPContext();
               RTPSession s = ctx.getSessions().getSession(sessionId);
               if (s != null)
                  ctx.shutdownRTPSession(s);
            }
         }

      }
      return;
   }

   private static byte[] acceptConnection2(IApplicationInstance appInstance, RTPSession session)
   {
      // Builds a copy of ModuleConnect.lc and XORs each byte with a byte of a BigInteger taken
      // from MediaStreamBase.sinfo, at index (i + 11) modulo its length. For example, with 16
      // bytes and a 5-byte BigInteger, i = 0 uses byte 1 and i = 4 uses byte 0.
      BigInteger x = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.replace(98 - 4, ""));

      byte[] lc2 = new byte[ModuleConnect.lc.length];
      System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);

      byte[] xb = x.toByteArray();
      for (int i = 0; i < lc2.length; i++)
         lc2[i] ^= xb[(i + 11) % xb.length];

      // The connection counter is updated under the vhost's application write lock. A failure is
      // logged and the XORed copy is still returned for checkConnectionKeyMismatch.
      WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
      lock.writeLock().lock();
      try
      {
         appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), lc2);
      }
      catch (Exception e)
      {
         WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.getChars("", -27 - -46) + e.toString());
      }
      finally
      {
         lock.writeLock().unlock();
      }
      
      return lc2;
   }

   private static byte[] rejectConnection2(IApplicationInstance appInstance, RTPSession session, int errorCode)
   {
      // The key array is derived the same way as in acceptConnection2, but from a different sinfo
      // entry name.
      BigInteger x = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.replace(185 / 40, ""));

      byte[] lc2 = new byte[ModuleConnect.lc.length];
      System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);

      byte[] xb = x.toByteArray();
      for (int i = 0; i < lc2.length; i++)
         lc2[i] ^= xb[(i + 11) % xb.length];

      WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
      lock.writeLock().lock();
      try
      {
         // errorCode is passed through unchanged; getSession always passes 0.
         appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), errorCode, lc2);
      }
      catch (Exception e)
      {
         WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.replace(1336 / 233, "") + e.toString());
      }
      finally
      {
         lock.writeLock().unlock();
      }

      return lc2;
   }

   private static byte[] validateConnection(IApplicationInstance appInstance, RTPSession session)
   {
      // ret stays false when validateNewConnection throws, so an exception leads to the reject
      // path in getSession.
      boolean ret = false;
      Object lc2 = null;

      byte[] lc = new byte[ModuleConnect.lc.length];
      System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

      WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
      lock.writeLock().lock();
      try
      {
         // The counter receives an unmodified copy of ModuleConnect.lc, and that same array is
         // returned on success.
         ret = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), lc);
      }
      catch (Exception e)
      {
         WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.replace(126 + 31, "") + e.toString());
      }
      finally
      {
         lock.writeLock().unlock();
      }

      if (!ret)
         lc = null;

      return lc;

   }

   /**
    * Compares lc2 byte by byte with a copy of ModuleConnect.lc XORed with bytes from two
    * BigIntegers in MediaStreamBase.sinfo; lc2 must be at least as long as ModuleConnect.lc.
    */
   private static void verifyConnectionKey(byte[] lc2)
   {
      byte[] lc = new byte[ModuleConnect.lc.length];
      System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

      BigInteger mt = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.replace(11 * 3, ""));
      BigInteger tp = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.replace(9 - -4, ""));

      byte[] mtb = mt.toByteArray();
      byte[] tpb = tp.toByteArray();

      for (int i = 0; i < ModuleConnect.lc.length; i++)
      {
         // Each byte is XORed four times, at offsets 3 and 2 into tpb and 8 and 1 into mtb, each
         // taken modulo that array's length.
         lc[i] ^= tpb[(i + 3) % tpb.length];
         lc[i] ^= mtb[(i + 8) % mtb.length];
         lc[i] ^= tpb[(i + 2) % tpb.length];
         lc[i] ^= mtb[(i + 1) % mtb.length];

         // The first differing byte logs both values and ends the JVM through System.exit(1).
         if (lc[i] != lc2[i])
         {
            WMSLoggerFactory.getLogger(null).error(FileChunk.replace(356 / 84, "") + lc2[i] + "" + lc[i]);
            System.exit(1);
         }

      }
   }

   /**
    * Like verifyConnectionKey, but with two XOR steps (offset 11 into mtb, then offset 8 into
    * tpb); it checks the arrays returned by acceptConnection2 and rejectConnection2.
    */
   private static void checkConnectionKeyMismatch(byte[] lc2)
   {
      byte[] lc = new byte[ModuleConnect.lc.length];
      System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

      BigInteger mt = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.replace(201 / 56, ""));
      BigInteger tp = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("", 59 - -26));
      byte[] mtb = mt.toByteArray();
      byte[] tpb = tp.toByteArray();
      for (int i = 0; i < ModuleConnect.lc.length; i++)
      {
         // lb, lb1 and lb2 keep the byte before and after each XOR step, and are used only in the
         // error message.
         byte lb = lc[i];

         lc[i] ^= mtb[(i + 11) % mtb.length];
         byte lb1 = lc[i];

         lc[i] ^= tpb[(i + 8) % tpb.length];
         byte lb2 = lc[i];

         // A mismatch logs the index, both bytes, the intermediate values and the array lengths,
         // then ends the JVM through System.exit(1).
         if (lc2[i] != lc[i])
         {
            WMSLoggerFactory.getLogger(null).error(
                  Base64.getChars("", 1086 / 186) + i + Base64.getChars("", 51 * 15) + lc2[i] + FileChunk.replace(-23 - 34, "") + lc[i]
                        + FileChunk.replace(-10 - -20, "") + lb + "" + lb1 + "" + lb2 + "" + Base64.getChars("", 358 / 61)
                        + mtb.length + "" + tpb.length + Base64.getChars("", 103 - 20) + lc2.length + "" + ModuleConnect.lc.length + "" + lc.length + "");
            System.exit(1);
         }
      }
      
   }

   public static void closeTunellingPOST(IVHost vhost, IoSession conn)
   {
      RTPContext rtpCtx = vhost.getRTPContext();
      // With no tunneling id or no registered tunneling session, closing does nothing.
      RtmpSessionInfo sessionInfo = (RtmpSessionInfo) conn.getAttribute(FileChunk.replace(-16 - 12, ""));
      String sessionId = sessionInfo.getRTSPTunnelingSessionId();
      if (sessionId == null)
         return;

      // look up the tunneling session in the table in rtpContext
      RTSPTunnelingSession session = rtpCtx.getRTSPTunnelingSession(sessionId);
      if (session == null)
         return;

      // Closing the POST side is left to the shared tunneling session, which also receives the
      // vhost.
      session.closeSessionPOST(vhost, conn);
   }

   public static void closeTunellingGET(IVHost vhost, IoSession conn)
   {
      RTPContext rtpCtx = vhost.getRTPContext();
      // Same lookup as closeTunellingPOST, but it closes the GET side of the tunnel.
      RtmpSessionInfo sessionInfo = (RtmpSessionInfo) conn.getAttribute(FileChunk.replace(-56 - -17, ""));
      String sessionId = sessionInfo.getRTSPTunnelingSessionId();
      if (sessionId == null)
         return;

      // look up the tunneling session in the table in rtpContext
      RTSPTunnelingSession session = rtpCtx.getRTSPTunnelingSession(sessionId);
      if (session == null)
         return;

      session.closeSessionGET(vhost, conn);
   }

   public static void handleTunellingGET(IoSession conn, RtmpRequestMessage request, RtmpResponseMessage response)
   {
      // The response header is built from fixed strings, the server's release info and the current
      // date, formatted in the system default time zone and locale.
      String dateStr = FastDateFormat.getInstance(Base64.getChars("", 20 - 44), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date());

      StringBuffer rb = new StringBuffer();
      rb.append(FileChunk.replace(-32 - 53, ""));
      rb.append(FileChunk.replace(34 - 33, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + FileChunk.replace(851 / 156, "") + ReleaseInfo.getBuildNumber()
            + Base64.getChars("", 11 * 59));
      rb.append(Base64.getChars("", 44 - -12));
      rb.append(FileChunk.replace(11 + 58, "") + dateStr + FileChunk.replace(221 / 61, ""));
      rb.append(FileChunk.replace(-43 - -26, ""));
      rb.append(FileChunk.replace(37 * 47, ""));
      rb.append(Base64.getChars("", 639 / 161));

      RTPContext rtpContext = request.getVHost().getRTPContext();
      RtmpSessionInfo sessionInfo = request.getSessionInfo();

      String sessionId = sessionInfo.getRTSPTunnelingSessionId();
      // An id already on this connection is reused; otherwise one is derived from the request, and
      // a null result closes the connection without a reply.
      if (sessionId == null)
      {
         // generate a new session id
         sessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, conn, request);
         if (sessionId == null)
         {
            conn.close();
            return;
         }

         // store the session id in the session info object
         sessionInfo.setRTSPTunnelingSessionId(sessionId);
      }

      // create the shared tunneling session and register it in rtpContext
      RTSPTunnelingSession session = new RTSPTunnelingSession(rtpContext, sessionId);
      rtpContext.putRTSPTunnelingSession(sessionId, session);

      session.setResponseSession(conn);

      try
      {
         // getBytes uses the platform default charset; a write failure is only logged.
         response.getOutputStream().write(rb.toString().getBytes());
      }
      catch (Exception e)
      {
         WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 1180 / 223) + e.toString());
      }
   }

   public static void handleTunellingPOST(IoSession conn, RtmpRequestMessage request, RtmpResponseMessage response)
   {
      RTPContext rtpContext = request.getVHost().getRTPContext();

      // look up the session
      RtmpSessionInfo sessionInfo = request.getSessionInfo();
      // debug is true only when this call derived the id, which happens on the first POST data
      // seen on this connection.
      boolean debug = false;

      String sessionId = sessionInfo.getRTSPTunnelingSessionId();
      if (sessionId == null)
      {
         // generate a new session id
         sessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, conn, request);

         if (sessionId == null)
         {
            conn.close();
            WMSLoggerFactory.getLogger(null).warn(FileChunk.replace(89 + 97, ""));
            return;
         }

         // store the session id in the session info object
         sessionInfo.setRTSPTunnelingSessionId(sessionId);
         debug = true;
      }

      // A POST needs the tunneling session that its matching GET registered; without one, the
      // connection is closed and the id is logged.
      RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);

      if (tunnelingSession == null)
      {
         conn.close();
         WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 5 * 35) + sessionId);
         return;
      }

      // handle message
      tunnelingSession.handleMessage(conn, request, response, debug);
   }

   public static void handleTunnelingIdle(IoSession connection, RtmpRequestMessage request, RtmpResponseMessage response)
   {
      // Idle ticks on tunneled connections do nothing when no tunneling id or registered session
      // exists; otherwise the shared tunneling session handles them.
      RTPContext rtpContext = request.getVHost().getRTPContext();

      // look up the session
      RtmpSessionInfo sessionInfo = request.getSessionInfo();

      String sessionId = sessionInfo.getRTSPTunnelingSessionId();
      if (sessionId == null)
         return;

      RTSPTunnelingSession session = rtpContext.getRTSPTunnelingSession(sessionId);
      if (session == null)
         return;

      // handle session idle
      session.handleIdle(connection, request, response);
   }
}
