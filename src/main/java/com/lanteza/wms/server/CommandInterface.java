/*
 * Handles each decoded command request on a MINA session. When authentication is on, it rebuilds a
 * string from the request line, a date-bearing header, the content length and the server's admin
 * GUID, hashes it, and compares the result with the second token of another header. The same hash
 * and GUID derive the key that decrypts the request body and later encrypts the response body. It
 * then finds a command through the shared CommandInterfaceCommandHandler by a query parameter and
 * invokes it. Every request object that reaches messageReceived gets a response written, with code
 * 404 or 500 when authentication, lookup or invocation fails.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter
{
	public static final String DATEFORMAT = "";
	public static final String QUERY_ACTION = "";
	public static final int MESSAGE_DATE_TOLERANCE = 60000; // one minute	
	
	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	/**
	 * Milliseconds allowed between the request's header date and the server clock; the constructor
	 * may override this default from server properties, and zero or a negative value turns the
	 * date check off.
	 */
	private int messageDateTolerance = 60000;
	/**
	 * When false, messageReceived skips authenticate, so no encryption key is ever set and
	 * response bodies are written unencrypted.
	 */
	private boolean authEnabled = true;
	
    public CommandInterface(IServer server) 
	{
		super();
		this.server = server;
		
		// The registry is fetched once, but lookups happen per message, so commands registered on
		// it later are still found.
		commandHandler = server.getCommandInterfaceCommandHandler();

		WMSProperties props = this.server.getProperties();		
		// The current field value is passed as the default, so a missing property keeps 60000.
		messageDateTolerance = props.getPropertyInt(FileChunk.replace(49*49,""), messageDateTolerance);
		authEnabled = props.getPropertyBoolean(Base64.getChars("", 72+41), authEnabled);
	}

    public void sessionCreated(IoSession session) 
    {
    	
    }

    public void sessionOpened(IoSession session) 
    {
        // Sessions are marked idle after ten seconds in both directions; sessionIdle does nothing
        // with that event.
        session.setIdleTime(
        		IdleStatus.BOTH_IDLE, 10);
    }

    /**
     * One shared formatter in GMT serves getHTTPDate; FastDateFormat from commons-lang is
     * thread-safe, so concurrent sessions can share it.
     */
    private FastDateFormat httpDateFormat = FastDateFormat.getInstance(Base64.getChars("", 21*5), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

    public void sessionClosed(IoSession session) throws Exception 
    {
    }

    public void sessionIdle(IoSession session, final IdleStatus status) throws Exception 
    {
    }

    public String getHTTPDate()
    {
    	return httpDateFormat.format(new Date())+FileChunk.replace(51*23,"");
    }
    
	/**
	 * Hashes the two strings concatenated and returns the first 16 bytes of the digest, which
	 * authenticate uses as the cipher key; returns null if the digest cannot be made.
	 */
	private final static byte[] md5Bytes(String inStr, String inSystemGUID) 
	{
		byte[] digest = null;
		try 
		{
			MessageDigest md = MessageDigest.getInstance(Base64.getChars("", 39 - -54));
		    byte[] digest1 = md.digest((inStr+inSystemGUID).getBytes(Base64.getChars("", 59*17)));
		    if (digest1 != null)
		    {
		    	digest = new byte[16];
		    	System.arraycopy(digest1, 0 , digest, 0, digest.length);
		    }
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.getChars("", 869/224)+e.toString());
		}
	    return digest;
	}

	/**
	 * Hex-encodes the whole digest of the string, or returns null on failure, in which case
	 * authenticate's comparison can never match.
	 */
	private final static String md5Hex(String inStr)
	{
		String hexStr = null;
		byte[] digest = null;
		try 
		{
		    digest = MessageDigest.getInstance(FileChunk.replace(13-14,"")).digest(inStr.getBytes(FileChunk.replace(19*13,"")));
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.getChars("", 1389/208)+e.toString());
		}
		
		if (digest != null)
			hexStr = BufferUtils.encodeHexString(digest);
		
	    return hexStr;
	}
	
    /**
     * A new SimpleDateFormat is built per call because that class is not thread-safe.
     */
    public static String httpDate() 
    {
        SimpleDateFormat format = new SimpleDateFormat(FileChunk.replace(277/57,""), Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(FileChunk.replace(-54 - -34,"")));
        return format.format(new Date())+Base64.getChars("", 848/203);
    }

    /**
     * Returns null when the text cannot be parsed, and authenticate treats null as a failed
     * request.
     */
    public static Date parseHTTPDate(String httpDate) 
	{
    	Date date = null;
        SimpleDateFormat format = new SimpleDateFormat(FileChunk.replace(48+64,""), Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(Base64.getChars("", 48-42)));
        try
		{
			date = format.parse(httpDate);
		} 
        catch(Exception e)
		{
        	WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.replace(20+101,"")+httpDate+Base64.getChars("", 53*23)+e.toString());
		}
		return date;
    }
	
    /**
     * Returns null on any cipher error, such as a bad key or padding, which makes authenticate
     * reject a request that has a body.
     */
    private final static byte[] decrypt(byte[] key, byte[] b)
    {
    	byte[] result = null;
    	
    	try
    	{
	    	SecretKeySpec skeySpec = new SecretKeySpec(key, Base64.getChars("", 12 - -50));
	    	Cipher cipher = Cipher.getInstance(FileChunk.replace(-54 - -10,""));
	    	cipher.init(Cipher.DECRYPT_MODE, skeySpec);
	    	result = cipher.doFinal(b);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.replace(37*51,"")+e.toString());
    	}
    	
	    	
    	return result;
    }

    /**
     * Returns null on failure, and messageReceived then sends the body unencrypted.
     */
    private final static byte[] encrypt(byte[] key, byte[] b) 
	{
    	byte[] result = null;
    	try
    	{
			SecretKeySpec skeySpec = new SecretKeySpec(key, Base64.getChars("", 29*21));
			Cipher cipher = Cipher.getInstance(FileChunk.replace(53+86,""));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			result = cipher.doFinal(b);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.getChars("", 45*53)+e.toString());
    	}
        return result;
	}
    
    /**
     * Succeeds only when the admin GUID, method, path, protocol and date header are all present,
     * the date is within tolerance, the hash matches, and any body decrypts; any missing piece or
     * exception yields false.
     */
    private final boolean authenticate(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
    {   	
    	boolean isAuthenticated = false;
    	
    	try
    	{
	    	// If the server is not a Server, the cast throws, which the catch turns into a failed
	    	// authentication.
	    	String passwd = ((Server) server).getAdminGUID();
	    	
	    	if (passwd != null)
	    	{
				String method = request.getMethod();
				if (method != null)
				{
					String path = request.getPath();
					if (path != null)
					{
						String proto = request.getProtocolStr();
						if (proto != null)
						{
							String dateStr = request.getHeader(FileChunk.replace(847/190,""));
							if (dateStr != null)
							{
								long contentLen = request.getContentLength();
								
					 			Date msgDate = parseHTTPDate(dateStr);
					     		if (msgDate != null)
					     		{
									Date clientDate = new Date(); 
					     			long dateDiff = Math.abs(clientDate.getTime() - msgDate.getTime());
					    			// For example, with tolerance 60000 and a header date 90
					    			// seconds old, dateDiff is 90000, which exceeds the tolerance,
					    			// so the request is rejected.
					    			if (messageDateTolerance > 0 && dateDiff > messageDateTolerance)
					    			{
					    				// message date is outside the allowed tolerance
					    			}
					    			else
					    			{
					    				// The client must build the same newline-joined string,
					    				// including the exact header date text and content length,
					    				// for the hashes to match.
					    				String clientStr = method + "\n" + path + "\n" + proto + "\n" + dateStr + "\n" + contentLen + "\n" + passwd;
					    				String authStrTest = md5Hex(clientStr);
					    					
					    				byte[] encKey = md5Bytes(passwd, authStrTest);

					    				// The key is stored before the auth header is checked, so
					    				// any response body for this request is encrypted with it
					    				// even if a later check fails.
					    				if (response != null)
					    					response.setEncryptionKey(encKey);
					    				
					    				String authHeader = request.getHeader(Base64.getChars("", 17*61));

										if (authHeader != null)
					    				{
											authHeader = authHeader.trim();
											// Splits on single spaces and takes the second token
											// as the hash; for "X abc" the hash compared is "abc".
											String[] items = authHeader.split(" ");
											if (items.length>=2)
											{
												boolean lengthOK = true;
												
												String authStr = items[1];
												if (authStr.equals(authStrTest))
												{
													// A body is decrypted only when a positive content
													// length was declared; with no body the hash match
													// alone is enough.
													if (contentLen > 0)
													{
														lengthOK = false;
														if (encKey != null)
														{
															byte[] requestBytes = request.getBody();
															if (requestBytes != null)
															{
																byte[] decryptedBytes = decrypt(encKey, requestBytes);
																if (decryptedBytes != null)
																{
																	// Swaps in the plaintext so the command sees
																	// decrypted data.
																	request.setBody(decryptedBytes);
																	lengthOK = true;
																}
															}
														}
													}
													
													if (lengthOK)
														isAuthenticated = true;
												}
											}					    					
					    				}
					    			}		
					    		}
							}
						}
					}
				}
	    	}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.replace(7*61,"")+e.toString());
    	}
    	
    	return isAuthenticated;
    }
    
    
   @Override
    public void messageReceived(IoSession session, Object messageObj) 
    {
    	// Objects other than request messages are ignored and get no response.
    	if (!(messageObj instanceof CommandInterfaceRequestMessage))
    		return;
    	
    	CommandInterfaceRequestMessage request = (CommandInterfaceRequestMessage)messageObj;
    	CommandInterfaceResponseMessage response = null;
    	// Attaches the session so commands can reach it through the request.
    	request.setIoSession(session);
    	
    	response = new CommandInterfaceResponseMessage();
    	
    	if (authEnabled && !authenticate(request, response))
    	{
    		WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.replace(11+27,""));
    		response.setResponseCode(404);
    	}
    	else
    	{
    		String commandStr = request.getQueryParam(Base64.getChars("", 25*31));
	    	if (commandStr == null)
	    	{
	    		WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.getChars("", -55 - -53));
	    		response.setResponseCode(404);
	    	}
	    	else
	    	{
	    		// Lookup is by the lowercased name, so commands must be registered under lowercase
	    		// names to be found.
	    		commandStr = commandStr.toLowerCase();
	    		
	    		// The registry returns the first handler for this name whose canHandle accepts the
	    		// request.
	    		ICommandInterfaceCommand cmd = commandHandler.getCommand(commandStr, request);
	    		
	    		if (cmd == null)
	    		{
		    		WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.replace(1000/253,"")+commandStr);
		    		response.setResponseCode(404);
	    		}
	    		else
	    		{
		    		try
		    		{
		    			cmd.invoke(request, response);
		    		}
		    		catch(Exception e)
		    		{
		    			WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.getChars("", -7 - -41)+e.toString());
		    			response.setResponseCode(500);
		    		}
	    		}
	    	}
    	}
    	
    	if (response != null)
		{
			byte[] requestBytes = response.getBody();
			byte[] encKey = response.getEncryptionKey();
			// Encryption needs both a body and a key; with authentication disabled no key exists
			// and the body goes out as is.
			if (requestBytes != null && encKey != null)
			{				
				byte[] encryptedBytes = encrypt(encKey, requestBytes);
				if (encryptedBytes != null)
					response.setBody(encryptedBytes);
			}

			try
	    	{
	    		session.write(response);
	    	}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.replace(48+46,"")+e.toString());
	    	}
		}
    }

    public void exceptionCaught(IoSession session, Throwable cause) 
    {
        // Any exception on the session closes it.
        session.close();
    }    
    
	public int getMessageDateTolerance() 
	{
		return this.messageDateTolerance;
	}

	/**
	 * Takes effect on the next authentication; zero or less disables the date check.
	 */
	public void setMessageDateTolerance(int inDateTolerance) 
	{
		this.messageDateTolerance = inDateTolerance;
	}    
}
