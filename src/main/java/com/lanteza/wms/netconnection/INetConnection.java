package com.lanteza.wms.netconnection;

import java.util.List;
import java.util.Map;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * Per-connection state for one RTMP link: streams, handshake/chunking buffers, queued outgoing
 * messages, pending call and ping callbacks, and idle/validation bookkeeping.
 */
public interface INetConnection
{
	public int getNetConnectionId();

	public IApplicationInstance getAppInstance();

	public MediaStreamMap getStreams();

	public String getStreamType();

	public int getClientId();

	public void setClientId(int clientId);

	public int getObjectEncoding();

	public void close();

	public INetConnectionIdle getIdleHandler();

	public int getIdleFrequency();

	public void doIdle();

	public void checkLastIdlePing();

	public long getLastValidateTime();

	public void setLastValidateTime(long lastValidateTime);

	public boolean isValidatingConnection();

	public void setValidatingConnection(boolean validatingConnection);

	/**
	 * Queues a ping and returns its id; the same id comes back through handlePingResult when the
	 * peer answers.
	 */
	public int ping(INetConnectionPingResult pingResult);

	public void handlePingResult(int pingId, boolean success);

	public void checkPingTimeout();

	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectObj);

	public void call(String functionName, INetConnectionCallResult callResult, Object... params);

	public void call(String functionName, IMediaStream stream, INetConnectionCallResult callResult, Object... params);

	public NetConnectionCallResults getCallResults();

	public void handleCallback(RequestFunction function);

	public void registerStream(IMediaStream stream);

	public void unregisterStream(IMediaStream stream);

	public ResponseFunctions getRespFunctions();

	public AMFObj getResponseAMFObj(int id);

	public List getReqAMFObjs();

	public int getReceiveChunkSize();

	public void setReceiveChunkSize(int receiveChunkSize);

	public int getSendChunkSize();

	public Map getPartialFunctions();

	public void clearPartialFunctions();

	/**
	 * Keyed by chunk stream id; a request parked here is continued by the next read on that id.
	 */
	public void addPartialFunction(Integer key, RequestFunction function);

	public byte[] getLeftOverData();

	/**
	 * Keeps len bytes from offset so the next read can finish a chunk that was cut off.
	 */
	public void setLeftOverData(byte[] data, int offset, int len);

	public void clearLeftOverData();
}
