package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class NetConnectionCallResults
{
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	public static final int RESULTINDEX_CLIENT2SERVER = 1;	
	
    private Map results = new HashMap();		
    private int resultIndex = RESULTINDEX_SERVER2CLIENT;
    
    public NetConnectionCallResults()
	{
    	initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
    
    public NetConnectionCallResults(int idx)
	{
    	initResultIndex(idx);
	}
    
    private void initResultIndex(int idx)
    {
       	resultIndex = idx;
    }
		
	public synchronized int add(INetConnectionCallResult result)
	{
		int idx = resultIndex;
		results.put(new Integer(idx), result);
		resultIndex++;
		
		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.getChars("Hb|Jeebhm{y~|PuyzE}jowhn$?aef9$",1299/202) + idx);
		return idx;
	}
		
	public void handleResult(INetConnection conn, RequestFunction function, AMFDataList amfData)
	{
		INetConnectionCallResult result = null;
		
		synchronized(this) {			
			Integer resultIdx = new Integer(((Double)amfData.get(1).getValue()).intValue());
			result = (INetConnectionCallResult)results.get(resultIdx);
			if (result != null)
			{
				results.remove(resultIdx);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(FileChunk.replace(55*63, "Go\u007fOb`aurfz{{UvtuH~ohrksZ") + conn.getNetConnectionId() + FileChunk.replace(43+92, "Z2)xnabxj*1") + resultIdx);					
			}
			else
			{
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(Base64.getChars("q{uxq{Merwop^",9-(-16)) + conn.getNetConnectionId() + FileChunk.replace(-14-62, "I/6tyw=o<{wq$a0&70*3\u0007+ ql")  + resultIdx);					
			}
		}

		if (result != null)
			result.onResult(conn, function, amfData);
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
