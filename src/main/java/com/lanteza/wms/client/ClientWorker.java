package com.lanteza.wms.client;

import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Drains the client's queued requests on one thread until none remain, then marks itself stopped.
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	public static void processNextReq(IVHost vhost, Client client, ByteBuffer buffer, int offset, int length)
	{
		processRequest(vhost, client, buffer, offset, length, new ArrayList());
	}

	/**
	 * Parsing fills the functions list first, and the functions are then run for the same client.
	 */
	private static void processRequest(IVHost vhost, Client client, ByteBuffer buffer, int offset, int length, List functions)
	{
		RequestProcessData.processNextRequest(vhost, client, buffer, offset, length, functions);
		RequestProcessFunctions.processFunctions(vhost, client, functions);
	}

	public void run()
	{
		while (true)
		{
			RequestData requestData = null;
			// Fetching the next request and clearing running and thread share the lock used by
			// isRunning and setRunning. A caller therefore sees running false only after the queue
			// was found empty.
			synchronized (this)
			{
				requestData = client.getNextRequestData();
				if (requestData == null)
				{
					running = false;
					thread = null;
					return;
				}
				thread = Thread.currentThread();
			}
			// Reuses the request's own result list when it has one. Otherwise an empty list is
			// started.
			List functions = requestData.getResultObjects() != null ? requestData.getResultObjects() : new ArrayList();
			processRequest(client.getVHost(), client, requestData.getBuffer(), requestData.getOffset(), requestData.getLength(), functions);
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
