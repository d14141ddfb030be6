/*
 * Thread that carries the current vhost, client and application instance, used to build a cached
 * log context string and to choose whose logging values or duration get updated. setClient and
 * setAppInstance fill in this context and drop the cached string, while reset and clear tear it
 * down between uses and reset the logging MDC. When built with a null vhost, the vhost is taken
 * from the client and nulled again by reset or clear; a vhost given at construction survives both.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vhost = null;
	/**
	 * True only when no vhost was given; it gates copying the client's vhost in setClient and
	 * nulling vhost in reset and clear.
	 */
	boolean vhostInferred = false;
	/**
	 * Cached result of getLogContext; null means it is rebuilt on the next call.
	 */
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;
	
	public VHostWorkerThread(Runnable runnable, IVHost vhost)
	{
		super(runnable);
		this.vhost = vhost;
		vhostInferred = this.vhost == null;
	}

	public VHostWorkerThread(IVHost vhost)
	{
		this.vhost = vhost;
		vhostInferred = this.vhost == null;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	/**
	 * Unlike clear, reset keeps appInstance and logContext is dropped through setClient(null).
	 */
	public void reset()
	{
		setClient(null);
		if (vhostInferred)
			vhost = null;
		WMSLoggerFactory.resetMDC();
	}
	
	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;
		if (vhostInferred)
			vhost = null;
		WMSLoggerFactory.resetMDC();
	}
	
	public void clearContext()
	{
		logContext = null;
	}
	
	/**
	 * With a client set, the key picks the client, the stream's client, the application instance,
	 * the client's vhost or the server; with no client, the app instance is used if set, otherwise
	 * the server.
	 */
	public void updateLoggingValues(String key, IMediaStream stream)
	{
		if (key.equals(Base64.getChars("",853/223)))
			Server.getInstance().updateLoggingDuration();
		
		if (client != null)
		{
			IClient targetClient = null;
			// For this key the stream's own client is preferred, falling back to the thread's
			// client when the stream is null or returns no client.
			if (key.equals(Base64.getChars("",109+107)))
			{
				if (stream != null)
					targetClient = stream.getClient();
				if (targetClient == null)
					targetClient = client;				
			}
			if (key.equals(Base64.getChars("",57-17)))
				((Client)targetClient).updateLoggingValues();
			else if (key.equals(FileChunk.replace(37*35,"")))
				client.updateLoggingValues();
			else
				client.clearLoggingValues();

			if (key.equals(FileChunk.replace(6 - -1,"")))
				Server.getInstance().updateLoggingDuration();
			else if (key.equals(Base64.getChars("",613/123)))
				client.getVHost().updateLoggingDuration();
			else if (key.equals(Base64.getChars("",725/138))|| key.equals(FileChunk.replace(971/192,"")))
			{
				if (client.getAppInstance() != null)
					((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
			}
			else if (key.equals(Base64.getChars("",23-12)))
				((Client)targetClient).updateLoggingDuration();
			else if (key.equals(FileChunk.replace(354/104,"")))
				client.updateLoggingDuration();
		}
		else if (appInstance != null)
			((ApplicationInstance)appInstance).updateLoggingDuration();
		else
			Server.getInstance().updateLoggingDuration();
	}

	public void setClient(Client client)
	{
		this.client = client;
		
		if (this.client != null && vhostInferred)
			vhost = client.getVHost();
		
		clearContext();
	}
	
	/**
	 * Unlike setClient, this replaces vhost whenever appInstance is non-null, even one given at
	 * construction.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		if (this.appInstance != null)
			vhost = appInstance.getVHost();
		
		clearContext();
	}
	
	public String getLogContext()
	{
		// Built lazily: the client's app instance wins over the thread's own, then the vhost name
		// alone, then a fixed default.
		if (logContext == null)
		{
			IApplicationInstance appInstance = null;	
			if (client != null)
				appInstance = client.getAppInstance();
			else
				appInstance = this.appInstance ;

			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				logContext = vhost.getName()+""+appInstance.getApplication().getName()+""+appInstance.getName();
			}
			else if (vhost != null)
				logContext = vhost.getName();
			else
				logContext = FileChunk.replace(33*63,"");
		}
		return logContext;
	}	
}
