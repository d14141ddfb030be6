/*
 * Builds the raw HTTP GET and HEAD request text for a byte reader, adding a signed authorization
 * header when both an access key id and a secret are configured. Each constructor stores its
 * optional application instance or vhost and then calls configure. configure reads settings from
 * the most specific properties source, derives pathPrefix from the host, and may replace the host
 * and proxy host. initAuth prepares a keyed Mac. getGetCommand and getHeadCommand each compute a
 * date, sign method, date and prefixed path with that Mac when it exists, and write the request
 * into the inherited msgBuf.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader
{
	/**
	 * After configure, the id and the secret are either both set or both null, and an empty
	 * property value counts as missing.
	 */
	private String awsSecretAccessKey = null;
	private String awsAccessKeyId = null;

	/**
	 * mac is built by initAuth, and a non-null mac is the sole switch that adds the authorization
	 * header in both request builders.
	 */
	private SecretKeySpec signingKey = null;
	private Mac mac = null;

	/**
	 * When false, the request path becomes pathPrefix + filePath, and configure swaps the
	 * inherited host and proxy host for fixed values.
	 */
	private boolean useAbsolutePath = true;
	private String pathPrefix = null;

	private boolean debugLogging = false;

	private IVHost vhost = null;
	private IApplicationInstance appInstance = null;
	
	public HTTPByteReaderS3(String host, int port)
	{
		super(host, port);
		configure(host, port);
	}

	/**
	 * The field is assigned after super and before configure, so configure already sees this
	 * instance's properties.
	 */
	public HTTPByteReaderS3(String host, int port, IApplicationInstance instance)
	{
		super(host, port);
		this.appInstance=instance;
		configure(host, port);
	}

	public HTTPByteReaderS3(String host, int port, IVHost vhost)
	{
		super(host, port);
		this.vhost = vhost;
		configure(host, port);
	}
	
	private final void configure(String host, int port)
	{
		// properties come from the application instance, the vhost or the server
		WMSProperties props=null;
		// Precedence is application instance, then vhost, then server; the plain two-argument
		// constructor leaves both null and so always falls through to server properties.
		if (appInstance != null)
			props = appInstance.getProperties();
		else if (vhost != null)
			props = vhost.getProperties();
		else 
			props = Server.getInstance().getProperties();
		
		// The debug check runs once here, so later changes to the logger level do not affect this
		// reader.
		if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
			debugLogging = true;
		
        useAbsolutePath = props.getPropertyBoolean(FileChunk.replace(63 - 9, ""),useAbsolutePath);

       	pathPrefix = host;
		// pathPrefix starts as the original host; if it is longer than a fixed string, its last (1
		// + length of another fixed string) characters are dropped.
		if (pathPrefix.length() > FileChunk.replace(35 * 63, "").length())
			pathPrefix = pathPrefix.substring(0, pathPrefix.length() - (1 + Base64.getChars("", 25 * 53).length()));

       	// pathPrefix has already captured the original host, so overwriting host and proxyHost
       	// here does not change the signed path.
       	if (!useAbsolutePath)
       	{
       		this.host = FileChunk.replace(108 + 101, "");
       		proxyHost = FileChunk.replace(379 / 106, "");
       	}

       	awsSecretAccessKey = props.getPropertyStr(FileChunk.replace(306 / 79, ""),null);
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;

       	awsAccessKeyId = props.getPropertyStr(Base64.getChars("", 491 / 91),null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;
		
		// A lone id or lone secret is discarded, so signing is never attempted with half a key
		// pair.
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
    		awsSecretAccessKey = null;
    		awsAccessKeyId = null;
		}
		
        // A failure in initAuth is only logged at info level, and construction still completes.
        if (awsAccessKeyId != null)
        {
	        try
			{
	        	initAuth();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(FileChunk.replace(15 * 37, "") + e.toString());
			}        	
        }
	}	
	
	/**
	 * Builds the key from the secret's bytes in the platform default charset and wraps both crypto
	 * failures in RuntimeException; the secret must be non-null. Setters do not call this, so call
	 * it again after changing the secret.
	 */
	public void initAuth()
    { 
        signingKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), Base64.getChars("", 101 + 44));
        try
		{
			mac = Mac.getInstance(Base64.getChars("", 29 + 20));
		}
        catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(Base64.getChars("", -65 - -63), e);
		}
        try
		{
			mac.init(signingKey);
		}
        catch (InvalidKeyException e)
		{
			throw new RuntimeException(Base64.getChars("", 37 + 99), e);
		} 
    }

	/**
	 * Resets msgBuf and writes one ranged GET request into it; nothing is sent here.
	 */
	@Override
	protected void getGetCommand(String filePath, long offset, int length)
	{
		String method = Base64.getChars("", 66 + 114);
        String date = httpDate();
        String contentType = "";
        String authToken = null;
        
        if (mac != null)
        {
        	// The signed string always uses pathPrefix + filePath, even when the request line uses
        	// the bare filePath because useAbsolutePath is true.
        	String stringToSign = method + FileChunk.replace(957 / 185, "") + date + "\n" + "" + pathPrefix + filePath;
	        String signature = signRequest(awsSecretAccessKey, stringToSign); 
	        authToken = Base64.getChars("", 21 * 63) + awsAccessKeyId + "" + signature;
        }

        
        String resPath = useAbsolutePath ? filePath : "" + pathPrefix + filePath;
        

		if (debugLogging)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.getChars("", 31 * 19) + host + Base64.getChars("", 1611 / 235) + resPath);
		
		long startOffset  = offset;
		// The range end is inclusive: offset 100 with length 50 gives 100 through 149.
		long endOffset = offset + length-1; 
			
		msgBuf.setLength(0);
		msgBuf.append(method + " " + resPath + Base64.getChars("", 42 - 13) + Base64.getChars("", 27 + 122));
		msgBuf.append(FileChunk.replace(135 / 40, "") + date + FileChunk.replace(74 + 84, ""));
		msgBuf.append(Base64.getChars("", 1247 / 180) + host + FileChunk.replace(-53 - -8, ""));
		msgBuf.append(Base64.getChars("", 1003 / 220) + contentType + Base64.getChars("", -11 - -6));
		msgBuf.append(FileChunk.replace(26 + 59, "") + startOffset + "" + endOffset + Base64.getChars("", 22 - -64));
		msgBuf.append(FileChunk.replace(29 - 8, ""));
		msgBuf.append(FileChunk.replace(964 / 234, ""));
		if (authToken != null)
			msgBuf.append(authToken + Base64.getChars("", 392 / 67));
		msgBuf.append(Base64.getChars("", 136 / 36));
	}
	
	/**
	 * Same steps as getGetCommand, but the request carries no range line.
	 */
	@Override
	protected void getHeadCommand(String filePath)
	{
		String method = Base64.getChars("", 16 - 3);
        String date = httpDate();
        String contentType = "";
        String authToken = null;
        
        if (mac != null)
        {
        	String stringToSign = method + FileChunk.replace(1242 / 217, "") + date + "\n" + "" + pathPrefix + filePath;
	        String signature = signRequest(awsSecretAccessKey, stringToSign); 
	        authToken = FileChunk.replace(43 * 59, "") + awsAccessKeyId + "" + signature;
        }

        
        String resPath = useAbsolutePath ? filePath : "" + pathPrefix + filePath;
        

		if (debugLogging)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(FileChunk.replace(103 + 81, "") + host + FileChunk.replace(57 * 37, "") + resPath);	
		
		msgBuf.setLength(0);
		msgBuf.append(method + " " + resPath + Base64.getChars("", 13 + 112) + FileChunk.replace(42 - 41, ""));
		msgBuf.append(FileChunk.replace(61 * 55, "") + date + Base64.getChars("", -55 + 99));
		msgBuf.append(FileChunk.replace(-18 - 53, "") + host + Base64.getChars("", 15 * 5));
		msgBuf.append(FileChunk.replace(72 + 109, "") + contentType + Base64.getChars("", 27 * 9));
		msgBuf.append(Base64.getChars("", 25 + 81));
		msgBuf.append(Base64.getChars("", 24 - -62));
		if (authToken != null)
			msgBuf.append(authToken + Base64.getChars("", 612 / 99));
		msgBuf.append(Base64.getChars("", 92 + 41));		
	}	
	

    /**
     * Formats the current time in GMT with a US locale and appends fixed text to it.
     */
    protected String httpDate() 
    {
		FileChunk.replace(115 - 49, "");
        FastDateFormat df = FastDateFormat.getInstance(Base64.getChars("", -31 - 60), TimeZone.getTimeZone("GMT"), Locale.US);
        
        String date = df.format(new Date()) + Base64.getChars("", 33 * 25);
        return date;
    }
	
	/**
	 * The secret argument is not read; the digest comes from the Mac set up by initAuth, so mac
	 * must be non-null. doFinal resets the Mac, which lets the same instance sign the next
	 * request. The source is encoded with the platform default charset.
	 */
	public String signRequest(String secret, String source)
	{
		return Base64.encodeBytes(mac.doFinal(source.getBytes()));
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	public String getAWSSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	/**
	 * Setting a key does not rebuild mac, and mac alone decides whether requests are signed.
	 */
	public void setAWSSecretAccessKey(String key)
	{
		awsSecretAccessKey = key;
	}
	
	public String getAWSAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String key)
	{
		awsAccessKeyId = key;
	}
}
