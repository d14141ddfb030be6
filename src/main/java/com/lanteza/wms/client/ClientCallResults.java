/*
 * Tracks calls whose results arrive later. add stores a result handler under a sequential integer
 * index and returns that index. handleResult reads the index from the second parameter of an
 * incoming result, removes the matching handler and invokes it. The lookup and removal run inside
 * the lock, while the handler runs outside it.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults {

	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	
	private Map pendingResults = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;
	
	public ClientCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}

	public ClientCallResults(int resultIndexStart)
	{
		initResultIndex(resultIndexStart);
	}

	private final void initResultIndex(int resultIndexStart)
	{
		this.resultIndex = resultIndexStart;
	}
	
	/**
	 * Example: with the default start of 120781448, the first add returns 120781448 and the next
	 * returns 120781449.
	 */
	public synchronized int add(IModuleCallResult resultHandler)
	{
		int pos = resultIndex;

		Integer posKey = new Integer(pos);

		pendingResults.put(posKey, resultHandler);
		
		resultIndex++;

		return pos;
	}

	public void handleResult(IClient client, RequestFunction function, AMFDataList params)
	{
		Integer posKey = null;
		IModuleCallResult resultHandler = null;

		synchronized(this)
		{
			// The index is read as a Double and truncated to int; a value of any other type throws
			// ClassCastException.
			posKey = new Integer(((Double)params.get(1).getValue()).intValue());
			
			resultHandler = (IModuleCallResult)pendingResults.get(posKey);

			// Each index is used once, so a second result with the same index finds nothing and is
			// only logged.
			if (resultHandler != null)
				pendingResults.remove(posKey);
			else
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(FileChunk.replace(234 / 46,"") + posKey);
		}

		if (resultHandler != null)
			resultHandler.onResult(client, function, params);
	}

	public int getResultIndex() {
		return resultIndex;
	}

	public void setResultIndex(int resultIndex) {
		this.resultIndex = resultIndex;
	}
}
