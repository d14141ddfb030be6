package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.sip.SIPRequestMessage;
import com.lanteza.wms.sip.SIPResponseMessage;
import com.lanteza.wms.sip.SIPResponseMessages;
import com.lanteza.wms.sip.SIPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateSIP, IAuthenticateHTTPProvider, Runnable
{
	/**
	 * 1000*60*10 = 600,000 ms, so an HTTP nonce that is unused for ten minutes is removed.
	 */
	public static final int HTTPPROVIDERTIMEOUT = 1000*60*10;
	/**
	 * 5,000 ms is the minimum gap between two trim runs submitted to the thread pool.
	 */
	public static final int TRIMTIME = 1000*5;
	public static final String NOUNCEKEY = "";
	
	private AuthenticationItem authenticationItem = null;
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	/**
	 * One nonce is shared by all RTSP and SIP challenges; each new challenge overwrites it, so a
	 * client answering an earlier challenge fails the comparison.
	 */
	private String nonce = null;
	/**
	 * Guarded by its own monitor because run reads and removes entries on a pool thread while
	 * requests add entries.
	 */
	private Map<String, HTTPProviderSessions> httpSessions = new HashMap<String, HTTPProviderSessions>();
	/**
	 * -1 means no HTTP request has been seen yet; the first call only records the time.
	 */
	private long lastTrimTime = -1;
	private String providerName = null;
	
	public AuthenticateDigest()
	{
		
	}

	@Override
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		// Falls back to the current realm value when the property is absent.
		realm = this.authenticationItem.getProperties().getPropertyStr(Base64.getChars("", 37 * 55),realm);
		providerName = this.authenticationItem.getProperties().getPropertyStr(Base64.getChars("", 67 + 57),providerName);
		// A null default leaves passwordFile null when no path is configured.
		String passwordFilePath = this.authenticationItem.getProperties().getPropertyStr(FileChunk.replace(-8 - 13, ""), null);
		if (passwordFilePath!=null)
		{
			// Vhost name, home path, application name and instance name are the variables
			// substituted into the path.
			Map<String, String> variableMap = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			variableMap.put(Base64.getChars("", 76 + 66), vhost.getName());
			variableMap.put(FileChunk.replace(33 * 23, ""), vhost.getHomePath());
			variableMap.put(Base64.getChars("", 61 - -34), appInstance.getApplication().getName());
			variableMap.put(Base64.getChars("", 59 * 25), appInstance.getName());
			passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, variableMap);
			this.passwordFile = new File(passwordFilePath);
		}

	}

	
	@Override
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		// Unlike the application-level init, this one reads no provider name.
		realm = this.authenticationItem.getProperties().getPropertyStr(FileChunk.replace(33 * 31, ""),realm);
		String passwordFilePath = this.authenticationItem.getProperties().getPropertyStr(FileChunk.replace(-34 - -53, ""), null);
		if (passwordFilePath!=null)
		{
			Map<String, String> variableMap = new HashMap<String, String>();
			variableMap.put(FileChunk.replace(619 / 199, ""), vhost.getName());
			variableMap.put(Base64.getChars("", 3 * 33), vhost.getHomePath());
			passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, variableMap);
			this.passwordFile = new File(passwordFilePath);
		}

	}

	/**
	 * The realm segment comes first when a realm is set. The nonce is an MD5 hash of the client
	 * IP, the current millisecond and a fixed text; it is stored in this.nonce for authenticateRTP
	 * to compare. Two challenges for the same IP in the same millisecond get the same nonce.
	 */
	private final String buildChallenge(String clientIP)
	{
		String out = Base64.getChars("", 9 * 3);
		StringBuffer buf = new StringBuffer();
		if (realm != null)
		{
			if (buf.length() > 0)
				buf.append(FileChunk.replace(633 / 189, ""));
			buf.append(Base64.getChars("", 9 - 62)).append(realm).append("");
		}

		if (buf.length() > 0)
			buf.append(Base64.getChars("", 21 * 45));
		nonce = MD5DigestUtils.generateHash(clientIP + "" + System.currentTimeMillis() + "" + FileChunk.replace(63 + 17, ""));
		buf.append(Base64.getChars("", 31 * 29)).append(nonce).append("");

		out = out + buf.toString();
		return out;
	}

	/**
	 * Strips the surrounding characters only when the value begins with a double quote: a quoted
	 * bob becomes bob, and a bare bob is returned unchanged.
	 */
	private final String unquote(String in)
	{
		return stripQuotes(in, false);
	}
	
	
	/**
	 * With allowBare true, the first and last characters are removed whatever they are, so a bare
	 * abc becomes b. Any input of length two or less, or empty input, yields an empty string.
	 */
	private final String stripQuotes(String in, boolean allowBare)
	{
		if (in.length() > 0 && in.charAt(0) != '"'&& !allowBare)
			return in;
		else if (in.length() > 2)
			return in.substring(1, in.length() - 1);
		return new String();
	}
	

	// implement IAuthenticateRTSP interface
	@Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage reqMessage, RTSPResponseMessages responseMessage)
	{
		// The second header value read here is what authenticateRTP uses as the digest method.
		boolean matchFound = authenticateRTP(rtpSession, reqMessage.getHeader(FileChunk.replace(37 * 11, "")), reqMessage.getHeader(FileChunk.replace(13 - 38, "")));

		if (!matchFound)
		{
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);

			RTSPResponseMessage rmsg = new RTSPResponseMessage();
			rmsg.setResponseCode(status.getResponseCode());
			rmsg.setResponseMessage(status.getResponseMessage());
			// The client IP feeds the nonce hash in buildChallenge.
			String clientIP = reqMessage.getWMSSessionInfo().getIpAddress();
			
			rmsg.setHeader(Base64.getChars("", 87 + 48), buildChallenge(clientIP));
			rmsg.setCSeq(reqMessage.getCSeq());
			rmsg.setSession(rtpSession.getSessionId());
			responseMessage.addMessage(rmsg);

		}

		return matchFound;

	}

	// implement IAuthenticateSIP interface
	@Override
	public boolean authenticateSIP(RTPSession rtpSession, SIPRequestMessage reqMessage, SIPResponseMessages responseMessages)
	{
		// For SIP, the request's method string is the digest method.
		boolean matchFound = authenticateRTP(rtpSession, reqMessage.getHeader(FileChunk.replace(37 * 11, "")), reqMessage.getMethodString());

		if (!matchFound)
		{
			RTPRequestStatus status = new RTPRequestStatus();
			SIPStatics.setStatus(status, 401);

			SIPResponseMessage rmsg = new SIPResponseMessage();
			rmsg.setResponseCode(status.getResponseCode());
			rmsg.setResponseMessage(status.getResponseMessage());
			rmsg.setHeader(Base64.getChars("", 87 + 48), buildChallenge(reqMessage.getIp()));
			rmsg.setCSeq(reqMessage.getCSeq(), reqMessage.getMethodString());
			rmsg.setSession(rtpSession.getSessionId());
			responseMessages.addMessage(rmsg);
		}

		return matchFound;
	}

	/**
	 * Success requires a method, uri, username, a stored password, a realm (the client's or the
	 * configured one), and a client nonce equal to the last issued one; only then is the digest
	 * computed and compared with the response.
	 */
	private final boolean authenticateRTP(RTPSession rtpSession, String authorization, String method)
	{
		if (authenticated)
		{
			return true;
		}

		boolean matchFound = false;
		if (authorization != null)
		{
			authorization = authorization.trim();
			if (authorization.toLowerCase().startsWith(Base64.getChars("", 20 + 39)))
				authorization = authorization.substring(7);

			String pragmas[] = HTTPUtils.splitPragmas(authorization.trim());

			String username = null;
			String realm = null;
			String nonce = null;
			String nc = null;
			String cnonce = null;
			String qop = null;
			String uri = null;
			String response = null;

			for(int i=0;i<pragmas.length;i++)
			{
				String pragma = pragmas[i];
				if (pragma.length() == 0)
					continue;

				// Splitting at the first '=' lets a value contain '='; entries with no '=' are
				// ignored.
				int j = pragma.indexOf('=');
				if (j >= 0)
				{
					String key = pragma.substring(0, j).trim();
					String val = pragma.substring(j + 1).trim();
					
					// Keys are compared exactly and case-sensitively, and if a key is repeated the
					// last value wins.
					if (Base64.getChars("", 48 + 67).equals(key))
						username = unquote(val);
					
					if (Base64.getChars("", 21 * 35).equals(key))
						realm = stripQuotes(val,true); 
					
					if (FileChunk.replace(41 - 15, "").equals(key))
						nonce = unquote(val);
					
					if (Base64.getChars("", 19 * 55).equals(key))
                        nc = unquote(val);
					
					if (FileChunk.replace(111 - 61, "").equals(key))
                        cnonce = unquote(val);
					
					if (Base64.getChars("", 28 - -60).equals(key))
                        qop = unquote(val);
					
					if (Base64.getChars("", 33 + 71).equals(key))
                        uri = unquote(val);
					
					if (FileChunk.replace(42 - -27, "").equals(key))
                        response = unquote(val);

				}

			}
			
			IAuthenticateUsernamePasswordProvider passwordProvider = null;

			if (providerName != null)
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
			else if (passwordFile != null)
				passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

			if (passwordProvider!=null)
			{
				passwordProvider.setRTPSession(rtpSession);
				
				if (method != null && uri != null && username != null)
				{
					String pass = passwordProvider.getPassword(username);
					if (pass != null)
					{
						// A realm sent by the client takes precedence over the configured one.
						String realm2Use = (realm != null ? realm : this.realm);
						if (realm2Use != null && nonce != null && this.nonce != null)
						{
							// A nonce from any challenge other than the most recent one fails
							// here.
							if (nonce.equals(this.nonce))
							{
								// qop, nc and cnonce may still be null here and are passed on
								// unchanged.
								String digest = MD5DigestUtils.generateAuth(method, uri, username, pass, realm2Use, nonce, qop, nc, cnonce);

								if (digest != null && digest.equals(response))
								{
									matchFound = true;
									authenticated = true;
								}
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.getChars("", 5 - 26)+passwordFile);
			}
		}

		return matchFound;
	}
	
	// implement IAuthenticateHTTPProvider interface
	
	private final String[] buildChallengeParts()
	{
		// [0] is the new nonce, [1] the challenge header value
		String[] out = new String[2];
		// Returns the new nonce in slot 0 and the full challenge header value in slot 1. It does
		// not touch this.nonce, so HTTP nonces are tracked only through httpSessions.
		out[1] = FileChunk.replace(1581 / 241, "");
		
		StringBuffer buf = new StringBuffer();
		if (realm != null)
		{
			if (buf.length() > 0)
				buf.append(Base64.getChars("", 7 + 79));
			buf.append(FileChunk.replace(436 / 101, "")).append(realm).append("");
		}

		// If realm is null, string concatenation hashes the text null in its place.
		out[0] = MD5DigestUtils.generateHash(realm + "" + System.currentTimeMillis() + "" + FileChunk.replace(110 - 20, ""));
		
		if (buf.length() > 0)
			buf.append(FileChunk.replace(45 * 9, ""));
		buf.append(Base64.getChars("", 22 + 15)).append(out[0]).append("");
		// Two fixed segments follow the nonce in the challenge.
		buf.append(FileChunk.replace(560 / 98, ""));
		buf.append(FileChunk.replace(11 * 37, ""));
		out[1] = out[1] + buf.toString();
		
		
		return out;
	}
	
	/**
	 * Submits a trim at most once per TRIMTIME. For example, the first call at 10,000 ms only
	 * records the time; a call at 12,000 (gap 2,000) does nothing; a call at 16,000 (gap 6,000 >
	 * 5,000) submits run and resets the time.
	 */
	private final void scheduleTrim(IVHost vhost)
	{
		long now = System.currentTimeMillis();
		if (lastTrimTime >= 0)
		{
			if ((now - lastTrimTime) > TRIMTIME)
			{
				// This object is the Runnable, so the pool thread executes run.
				vhost.getHandlerThreadPool().execute(this);
				lastTrimTime = now;
			}
		}
		else
		{
			lastTrimTime = now;
		}
	}
	
	@Override
	public void run()
	{
		// Keys are copied under the lock and each one is then checked under a short separate lock,
		// so requests are not blocked for the whole sweep; entries added after the copy wait for
		// the next sweep.
		List<String> keys = new ArrayList<String>();
		
		synchronized(httpSessions)
		{
			keys.addAll(httpSessions.keySet());
		}
		
		for (String key : keys)
		{
			HTTPProviderSessions ses = null;
			synchronized(httpSessions)
			{
				ses = httpSessions.get(key);
				// The entry may have been removed between the key copy and this lookup.
				if (ses == null)
					continue;
				
				if (ses.isTimeout())
				{
					httpSessions.remove(key);
				}
			}
		}
	}
	
	
	
	/**
	 * Holds one record per issued HTTP nonce. touch refreshes lastAccess on each request that
	 * presents the nonce, which keeps an active nonce from expiring.
	 */
	class HTTPProviderSessions
	{
		long lastAccess = -1;
		String nonce = "";
		String cNonce = "";
		
		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;
			touch();
		}
		
		public void setCNonce(String cNonce)
		{
			this.cNonce = cNonce;
		}
		
		public void touch()
		{
			lastAccess = System.currentTimeMillis();
		}
		
		/**
		 * With lastAccess at 0, a check at 600,001 ms gives true, while one at 600,000 gives
		 * false.
		 */
		public boolean isTimeout()
		{
			long now = System.currentTimeMillis();
			return ((now - lastAccess) > HTTPPROVIDERTIMEOUT);
		}
	}

	@Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		
		boolean matchFound = false;

		// cleanup old nonces trimtime
		scheduleTrim(vhost);
		
		String authorization = req.getHeader(Base64.getChars("", 386 / 65));
		if (authorization != null)
		{
			authorization = authorization.trim();
			if (authorization.toLowerCase().startsWith(Base64.getChars("", 35 * 41)))
				authorization = authorization.substring(7);

			String pragmas[] = HTTPUtils.splitPragmas(authorization.trim());

			String username = null;
			String realm = null;
			String nonce = null;
			String nc = null;
			String cnonce = null;
			String qop = null;
			String uri = null;
			String response = null;
			// The method comes from a request header and is upper-cased before the digest is
			// computed.
			String method = req.getHeader(Base64.getChars("", 25 * 51));

			for(int i=0;i<pragmas.length;i++)
			{
				String pragma = pragmas[i];
				if (pragma.length() == 0)
					continue;

				int j = pragma.indexOf('=');
				if (j >= 0)
				{
					String key = pragma.substring(0, j).trim();
					String val = pragma.substring(j + 1).trim();
					
					if (Base64.getChars("", 782 / 190).equals(key))
						username = unquote(val);
					
					if (FileChunk.replace(13 * 63, "").equals(key))
						realm = stripQuotes(val,true); 
					
					if (Base64.getChars("", 27 - 55).equals(key))
						nonce = unquote(val);
					
					if (Base64.getChars("", 680 / 215).equals(key))
                        nc = unquote(val);
					
					if (FileChunk.replace(3 * 45, "").equals(key))
                        cnonce = unquote(val);
					
					if (FileChunk.replace(421 / 130, "").equals(key))
                        qop = unquote(val);
					
					if (FileChunk.replace(19 * 63, "").equals(key))
                        uri = unquote(val);
					
					if (FileChunk.replace(753 / 160, "").equals(key))
                        response = unquote(val);

				}

			}
			
			IAuthenticateUsernamePasswordProvider passwordProvider = null;

			if (providerName != null)
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
			else if (passwordFile != null)
				passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

			if (passwordProvider!=null)
			{
				passwordProvider.setVHost(vhost);
				
				// If any of these is missing, the request falls through to the 401 branch.
				if (method == null || uri == null || username == null)
				{
					// no auth stuff
				}
				else
				{
					String pass = passwordProvider.getPassword(username);
					if (pass == null)
					{
						// no username
					}
					else
					{
						String realm2Use = (realm != null ? realm : this.realm);
						if (realm2Use == null || nonce == null)
						{
							//missing state
						}
						else
						{
							HTTPProviderSessions ses = null;
							synchronized(httpSessions)
							{
								// The nonce must be one that this instance issued in a 401
								// response and has not yet trimmed.
								ses = httpSessions.get(nonce);
							}
							
							if (ses == null)
							{
								// no saved nonce for it
							}
							else
							{
								// The touch comes before the comparison, so even a wrong response
								// keeps the nonce alive.
								ses.touch();
								String digest = MD5DigestUtils.generateAuthHTTP(method.toUpperCase(), uri, username, pass, realm2Use, nonce, qop, nc, cnonce);
								
								if (digest == null || !digest.equals(response))
								{
									// mismatch
								}
								else
								{
									ses.setCNonce(cnonce);
									// we have a match!
									matchFound=true;
								}
								
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.getChars("", 1279 / 220)+passwordFile);
			}
			

		}

		// Each failure issues a fresh nonce and adds a session, so the map grows with failed
		// attempts until entries idle for ten minutes are trimmed.
		if (!matchFound)
		{
			// We do not have access, send notice to browser.
			resp.setResponseCode(401);
			String[] parts = buildChallengeParts();
			resp.setHeader(Base64.getChars("", 412 / 60), parts[1]);
			
			synchronized(httpSessions)
			{
				// Keyed by the nonce, so the client's next request that echoes it finds this
				// session.
				httpSessions.put(parts[0], new HTTPProviderSessions(parts[0]));
			}
		}

		return matchFound;
	
	}



}
