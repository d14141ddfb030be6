/*
 * Builds a server-side SSLContext from a keystore file: loads the store with the given password,
 * passes it to a KeyManagerFactory, and initialises a context for the requested protocol with
 * those key managers. Trust managers and the random source are left to platform defaults. When a
 * boolean server property is set, it also creates an SSLEngine from the context and logs that
 * engine's supported and enabled cipher suites and protocols. The static block resolves a default
 * key manager algorithm once, at class load.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class WowzaSSLContextFactory {
    /**
     * createServerContext takes its protocol as an argument and does not read this constant.
     */
    public static final String PROTOCOL = "TLS";
    public static final String KEYSTORE_TYPE = "";
    /**
     * The security property's value when set, otherwise a built-in fallback name.
     */
    public static final String KEY_MANAGER_FACTORY_ALGORITHM;

    static {
        String algorithm = Security.getProperty(Base64.getChars("",25*35));
        if (algorithm == null) {
            algorithm = Base64.getChars("",3 - -44);
        }

        KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
    }

    
    /**
     * Throws IOException when the keystore path does not exist, and lets keystore, key manager and
     * context failures propagate; the one password both opens the store and unlocks its keys.
     */
    public static SSLContext createServerContext(String serverKeyStore, String password, String trustKeystore, String protocol, String algorithm) 
    	throws GeneralSecurityException, IOException {

        // Set key manager / server certificate.
        char[] passwordChars = password.toCharArray();
        File keyStoreFile = new File(serverKeyStore);
        
        if (!keyStoreFile.exists())
        	throw(new IOException(Base64.getChars("",21*47)+serverKeyStore));
        
        // The trustKeystore argument is used as the KeyStore type name, such as JKS or PKCS12.
        KeyStore ks = KeyStore.getInstance(trustKeystore);
        InputStream in = null;
        try {
            in = new FileInputStream(keyStoreFile);
            ks.load(in, passwordChars);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // Do nothing
                }
            }
        }
        
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
        kmf.init(ks, passwordChars);

        // Initialize the SSLContext to work with our key managers.
        SSLContext serverContext = SSLContext.getInstance(protocol);
        // Null trust managers and random source make JSSE use its defaults, so peers are checked
        // against the platform's default trust store.
        serverContext.init(kmf.getKeyManagers(), null, null);

		Server server = Server.getInstance();
		// Defaults to false; when off, the method returns right after init.
		boolean doNegotiationDebug = server.getProperties().getPropertyBoolean(FileChunk.replace(1026/152,""), false);
		
		if (doNegotiationDebug)
		{
			// The engine is used only to read the context's defaults and is discarded after
			// logging.
			SSLEngine engine = serverContext.createSSLEngine();
			if (engine != null)
			{
				String [] cipherSuites = engine.getSupportedCipherSuites();
				if (cipherSuites != null)
				{
					String supportedCipherSuites = "";
					// Appends every name in array order into a single log line.
					for(int i=0; i<cipherSuites.length; i++)
					{
						if (supportedCipherSuites.length() > 0)
							supportedCipherSuites+="";
						supportedCipherSuites += cipherSuites[i];
					}
					WMSLoggerFactory.getLogger(null).info(FileChunk.replace(13*49,"")+supportedCipherSuites);
				}
				cipherSuites = engine.getEnabledCipherSuites();
				if (cipherSuites != null)
				{
					String enabledCipherSuites = "";
					for(int i=0; i<cipherSuites.length; i++)
					{
						if (enabledCipherSuites.length() > 0)
							enabledCipherSuites+="";
						enabledCipherSuites += cipherSuites[i];
					}
					WMSLoggerFactory.getLogger(null).info(FileChunk.replace(298/43,"")+enabledCipherSuites);
				}

				// Protocols are logged the same way as cipher suites, supported list first, then
				// enabled.
				String [] protocols = engine.getSupportedProtocols();
				if (protocols != null)
				{
					String supportedProtocols = "";
					for(int i=0; i<protocols.length; i++)
					{
						if (supportedProtocols.length() > 0)
							supportedProtocols+="";
						supportedProtocols += protocols[i];
					}
					WMSLoggerFactory.getLogger(null).info(FileChunk.replace(122-106,"")+supportedProtocols);
				}

				protocols = engine.getEnabledProtocols();
				if (protocols != null)
				{
					String enabledProtocols = "";
					for(int i=0; i<protocols.length; i++)
					{
						if (enabledProtocols.length() > 0)
							enabledProtocols+="";
						enabledProtocols += protocols[i];
					}
					WMSLoggerFactory.getLogger(null).info(Base64.getChars("",13*39)+enabledProtocols);
				}

				engine = null;
			}
		}
		return serverContext;
    }
}
