/*
 * Checks base64-encoded username and password credentials for RTSP, SIP and HTTP requests against
 * a password provider, and answers a failed check with a 401 response that carries a challenge
 * header. One of the two init methods must run first: it reads the realm, the provider name
 * (application-level init only) and an optional password file path from the authentication item's
 * properties. RTSP and SIP share authenticateRTP, which remembers a success in the authenticated
 * field so that later calls on the same instance pass without any check. The HTTP path decodes
 * credentials itself and does not read that flag, but it does set it.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateSIP, IAuthenticateHTTPProvider
{
	private AuthenticationItem authenticationItem = null;
	/**
	 * Once any check succeeds this stays true, and authenticateRTP returns true at once from then
	 * on; it belongs to the instance, not to one user.
	 */
	private boolean authenticated = false;
	/**
	 * When null, buildChallenge leaves out the realm segment.
	 */
	private String realm = null;
	/**
	 * Consulted only when providerName is null.
	 */
	private File passwordFile = null;
	/**
	 * Takes precedence over passwordFile, and only the application-level init sets it.
	 */
	private String providerName = null;
	
	public AuthenticateBasic()
	{
		
	}
	
	@Override
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		// The current realm (null on a fresh instance) is the default, so a missing property
		// leaves it unchanged.
		realm = this.authenticationItem.getProperties().getPropertyStr(FileChunk.replace(-7 - 57, ""),realm);
		providerName = this.authenticationItem.getProperties().getPropertyStr(FileChunk.replace(-70 + 72, ""),providerName);
		// A null default means passwordFile stays null when the property is absent.
		String passwordFilePath = this.authenticationItem.getProperties().getPropertyStr(FileChunk.replace(291 / 58, ""), null);
		if (passwordFilePath!=null)
		{
			// Supplies the vhost name, vhost home path, application name and instance name for
			// substitution into the configured path.
			Map<String, String> variableMap = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			variableMap.put(FileChunk.replace(710 / 132, ""), vhost.getName());
			variableMap.put(FileChunk.replace(108 + 41, ""), vhost.getHomePath());
			variableMap.put(FileChunk.replace(105 - 38, ""), appInstance.getApplication().getName());
			variableMap.put(Base64.getChars("", 53 - -58), appInstance.getName());
			passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, variableMap);
			this.passwordFile = new File(passwordFilePath);
		}
	}
	
	@Override
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		// This init reads no provider name, so vhost-level checks rely only on the password file.
		this.authenticationItem = authenticationItem;
		realm = this.authenticationItem.getProperties().getPropertyStr(FileChunk.replace(123 - 117, ""),realm);
		String passwordFilePath = this.authenticationItem.getProperties().getPropertyStr(FileChunk.replace(45 - 8, ""), null);
		if (passwordFilePath!=null)
		{
			// Only the vhost name and home path are available at this level.
			Map<String, String> variableMap = new HashMap<String, String>();
			variableMap.put(Base64.getChars("", 39 - 60), vhost.getName());
			variableMap.put(Base64.getChars("", 76 + 2), vhost.getHomePath());
			passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, variableMap);
			this.passwordFile = new File(passwordFilePath);
		}
	}


	/**
	 * Starts from a fixed scheme text and appends the realm segment only when a realm is
	 * configured.
	 */
	private final String buildChallenge()
	{
		String out = Base64.getChars("", 108 + 78);
		if (realm != null)
			out += FileChunk.replace(57 * 35, "") + realm + "";
		return out;
	}



	// Implement IAuthenticateRTSP interface

	@Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage reqMessage, RTSPResponseMessages responseMessage)
	{
		// The header value is read under the same name as in authenticateSIP and passed to the
		// shared check.
		boolean matchFound = authenticateRTP(rtpSession, reqMessage.getHeader(FileChunk.replace(650 / 168, "")));

		if (!matchFound)
		{
			RTPRequestStatus status = new RTPRequestStatus();
			// RTSPStatics fills the status with the 401 code and its reason text, which are copied
			// into the reply.
			RTSPStatics.setStatus(status, 401);

			RTSPResponseMessage reply = new RTSPResponseMessage();
			reply.setResponseCode(status.getResponseCode());
			reply.setResponseMessage(status.getResponseMessage());
			reply.setHeader(FileChunk.replace(39 - -58, ""), buildChallenge());
			// Echoing the CSeq and session id lets the client match this reply to its request.
			reply.setCSeq(reqMessage.getCSeq());
			reply.setSession(rtpSession.getSessionId());
			responseMessage.addMessage(reply);
		}

		return matchFound;
	}

	// Implement IAuthenticateSIP interface

	@Override
	public boolean authenticateSIP(RTPSession rtpSession, SIPRequestMessage reqMessage, SIPResponseMessages responseMessages)
	{
		// Same flow as authenticateRTSP, but it uses SIP status text and a CSeq that also carries
		// the method.
		boolean matchFound = authenticateRTP(rtpSession, reqMessage.getHeader(FileChunk.replace(650 / 168, "")));

		if (!matchFound)
		{
			RTPRequestStatus status = new RTPRequestStatus();
			SIPStatics.setStatus(status, 401);

			SIPResponseMessage reply = new SIPResponseMessage();
			reply.setResponseCode(status.getResponseCode());
			reply.setResponseMessage(status.getResponseMessage());
			reply.setHeader(FileChunk.replace(39 - -58, ""), buildChallenge());
			reply.setCSeq(reqMessage.getCSeq(), reqMessage.getMethodString());
			reply.setSession(rtpSession.getSessionId());
			responseMessages.addMessage(reply);
		}

		return matchFound;
	}

	/**
	 * Returns false when the header is null, no provider can be obtained, or the credentials don't
	 * match.
	 */
	private final boolean authenticateRTP(RTPSession rtpSession, String authorization)
	{
		if (authenticated)
		{
			return true;
		}
		
		boolean matchFound = false;

		if (authorization != null)
		{
			authorization = authorization.trim();
			// A case-insensitive six-character scheme prefix is dropped before base64 decoding.
			if (authorization.toLowerCase().startsWith(Base64.getChars("", 254 / 38)))
				authorization = authorization.substring(6);

			byte[] b = Base64.decode(authorization.trim());
			String key = new String(b);

			String username = null;
			String password = null;

			// The decoded text splits at the first separator: the part before it is the username
			// and the part after it is the password; without a separator the whole text is the
			// username and the password stays null.
			int i = key.indexOf("");
			if (i >= 0)
			{
				username = key.substring(0, i);
				password = key.substring(i + 1);
			}
			else
				username = key;

			IAuthenticateUsernamePasswordProvider passwordProvider = null;

			// A configured provider name wins over the password file; with neither configured, the
			// provider is null and only a warning is logged.
			if (providerName != null)
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
			else if (passwordFile != null)
				passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

			if (passwordProvider!=null)
			{
				passwordProvider.setRTPSession(rtpSession);
				// This is plain string equality against the stored password, so a user whose
				// stored password is null never matches here.
				if (username != null && password != null)
				{
					String oldPass = passwordProvider.getPassword(username);
					if (oldPass != null && oldPass.equals(password))
					{
						matchFound = true;
						authenticated = true;
					}
				}
				// Password may be null if user does not have a password defined  
				else if (passwordProvider.userExists(username) && passwordProvider.getPassword(username) == null)
				{
						matchFound = true;
						authenticated = true;
				}
			}
			else
			{
				// The warning appends passwordFile, which is null when only a provider name was
				// configured.
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.getChars("", 719 / 104)+passwordFile);
			}

		}

		return matchFound;
	}


	// implement IAuthenticateHTTPProvider interface

	@Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Decodes and splits credentials the same way as authenticateRTP, but gives the provider
		// the vhost instead of an RTP session and does not short-circuit on the authenticated
		// flag.
		boolean matchFound = false;

		String authorization = req.getHeader(FileChunk.replace(11 * 11, ""));
		if (authorization != null)
		{
			authorization = authorization.trim();
			if (authorization.toLowerCase().startsWith(Base64.getChars("", 149 / 37)))
				authorization = authorization.substring(6);

			byte[] b = Base64.decode(authorization.trim());
			String key = new String(b);

			String username = null;
			String password = null;

			int i = key.indexOf("");
			if (i >= 0)
			{
				username = key.substring(0, i);
				password = key.substring(i + 1);
			}
			else
				username = key;

			IAuthenticateUsernamePasswordProvider passwordProvider = null;

			if (providerName != null)
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
			else if (passwordFile != null)
				passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

			if (passwordProvider!=null)
			{
				passwordProvider.setVHost(vhost);
				if (username != null && password != null)
				{
					String oldPass = passwordProvider.getPassword(username);
					if (oldPass != null && oldPass.equals(password))
					{
						matchFound = true;
						// Setting the shared flag here also lets later RTSP and SIP calls on this
						// instance pass without a check.
						authenticated = true;
					}
				}
				else if (passwordProvider.userExists(username) && passwordProvider.getPassword(username) == null)
				{
						matchFound = true;
						authenticated = true;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.getChars("", 63 * 49)+passwordFile);
			}

		}

		// Every failure path, including a missing header, ends in a 401 response with a challenge.
		if (!matchFound)
		{
			// We do not have access, send notice to browser.
			resp.setResponseCode(401);
			resp.setHeader(FileChunk.replace(19 * 53, ""), buildChallenge());
		}
		return matchFound;
	}


}
