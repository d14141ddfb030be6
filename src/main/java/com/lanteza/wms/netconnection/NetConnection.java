package com.lanteza.wms.netconnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

/**
 * Client-side connection. Outgoing messages queue in respFunctions and are written by
 * NetConnectionAdapter once the handshake is done.
 */
public class NetConnection implements INetConnection
{
	public static final String FUNCTION_CONNECT = "";
	/**
	 * Size of each handshake packet after the single version byte.
	 */
	private static final int HANDSHAKE_SIZE = 1536;

	private IApplicationInstance appInstance;
	private int netConnectionId;
	private int clientId = -1;
	private int objectEncoding = 0;
	private IoSession session = null;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private IMediaStream targetStream = null;
	private int liveRepeaterCapabilities = 0;
	private long lastPingWriteId = -1;
	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	private long lastIdlePingTime = 0;
	/**
	 * Ping ids and ping timeouts are measured in milliseconds from this moment.
	 */
	private long connectTime = System.currentTimeMillis();
	/**
	 * Both chunk sizes start at 128 bytes until a set-chunk-size message changes the receive side.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;
	private byte[] leftOverData = null;
	private byte[] handshakeData = null;
	private boolean handshakeDone = false;
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private List reqAMFObjs = new ArrayList();
	private Map<Integer, AMFObj> respAMFObjs = new HashMap<Integer, AMFObj>();
	private Map partialFunctions = new HashMap();
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();
	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter lastIOPerformance = new IOPerformanceCounter();

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
	}

	public void connect(String host, int port, int connectTimeout, INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
		this.session = ((VHost)appInstance.getVHost()).getNetConnectionConnection().connect(this, host, port, connectTimeout);
	}

	public IoSession getSession()
	{
		return session;
	}

	/**
	 * Builds C0+C1: version byte 3, then 1536 random bytes with the first eight zeroed. Resets the
	 * receive buffer to empty so onHandshakeData can append to it.
	 */
	public synchronized byte[] startHandshake()
	{
		byte[] data = new byte[HANDSHAKE_SIZE + 1];
		new Random().nextBytes(data);
		data[0] = 3;
		for (int i = 1; i < 9; i++)
			data[i] = 0;
		handshakeData = new byte[0];
		handshakeDone = false;
		return data;
	}

	public synchronized boolean isHandshakeDone()
	{
		return handshakeDone;
	}

	/**
	 * Collects server bytes until 1 + 2*1536 = 3073 are held (S0, S1, S2). It then echoes S1 as C2
	 * and returns whatever followed as ordinary chunk data. Example: 3100 bytes received gives 27
	 * bytes returned. Returns null while incomplete.
	 */
	public byte[] onHandshakeData(byte[] data, java.io.OutputStream out) throws java.io.IOException
	{
		byte[] serverHandshake;
		synchronized (this)
		{
			byte[] all = new byte[handshakeData.length + data.length];
			System.arraycopy(handshakeData, 0, all, 0, handshakeData.length);
			System.arraycopy(data, 0, all, handshakeData.length, data.length);
			int size = 1 + HANDSHAKE_SIZE * 2;
			if (all.length < size)
			{
				handshakeData = all;
				return null;
			}
			// Buffer is dropped once done; only startHandshake arms it again.
			handshakeData = null;
			handshakeDone = true;
			out.write(all, 1, HANDSHAKE_SIZE);
			serverHandshake = new byte[all.length - size];
			System.arraycopy(all, size, serverHandshake, 0, serverHandshake.length);
		}
		// The handshake callback runs after the lock is released.
		if (handshakeResult != null)
			handshakeResult.onResult(this, null, null);
		return serverHandshake;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public MediaStreamMap getStreams()
	{
		return appInstance.getStreams();
	}

	public String getStreamType()
	{
		return null;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void close()
	{
		// Read once into a local so the null check and close act on the same session.
		IoSession ioSession = session;
		if (ioSession != null)
			ioSession.close();
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public int getIdleFrequency()
	{
		return appInstance.getVHost().getNetConnectionIdleFrequency();
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	/**
	 * The timestamp is taken first, so checkLastIdlePing measures from the start of this pass. It
	 * is forwarded only when the session handler is a NetConnectionSessionHandler.
	 */
	public void doIdle()
	{
		IoSession ioSession = session;
		lastIdlePingTime = System.currentTimeMillis();
		if (ioSession != null && ioSession.getHandler() instanceof NetConnectionSessionHandler)
			((NetConnectionSessionHandler)ioSession.getHandler()).sessionIdle(ioSession, IdleStatus.BOTH_IDLE);
	}

	public void checkLastIdlePing()
	{
		// Runs only with an idle handler set and at least getIdleFrequency() milliseconds since
		// the last pass.
		if (idleHandler != null && System.currentTimeMillis() - lastIdlePingTime >= getIdleFrequency())
			doIdle();
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public int ping(INetConnectionPingResult pingResult)
	{
		// Id is milliseconds since connect, truncated to 32 bits. If that id is still pending it
		// moves up by one until free. Example: two pings at 5000 ms get ids 5000 and 5001.
		long pingTime = System.currentTimeMillis() - connectTime;
		int pingId = (int)(pingTime & 0xffffffffL);
		while (pingResults.exists(pingId))
			pingId = (int)(++pingTime & 0xffffffffL);
		// User control message (type 4, 6-byte body) on chunk stream 2: event 6 (ping request)
		// followed by the id, big-endian.
		byte[] pingReq = {0x02, 0, 0, 0, 0, 0, 0x06, 0x04, 0, 0, 0, 0, 0, 0x06, (byte)(pingId >> 24), (byte)(pingId >> 16), (byte)(pingId >> 8), (byte)pingId};
		ResponseFunction respFunc = new ResponseFunction(this);
		respFunc.addBytes(pingReq);
		// Recorded with the adjusted time, so timeouts are measured on the same clock as the id.
		pingResults.add(pingTime, pingId, pingResult);
		respFunctions.add(respFunc);
		return pingId;
	}

	public void handlePingResult(int pingId, boolean success)
	{
		pingResults.handleResult(this, pingId, success);
	}

	public void checkPingTimeout()
	{
		pingResults.checkPingTimeout(this, System.currentTimeMillis() - connectTime);
	}

	/**
	 * Without a callback the transaction id is 0, so no reply is tracked. src picks the target
	 * stream, with 0 meaning connection level.
	 */
	private void callInternal(String functionName, int src, INetConnectionCallResult callResult, AMFData[] params)
	{
		ResponseFunction respFunc = new ResponseFunction(this);
		respFunc.createDefaultMessage(functionName, callResult == null ? 0 : callResults.add(callResult));
		respFunc.setSrc(src);
		if (params != null)
		{
			for (AMFData param : params)
				respFunc.addBody(param);
		}
		respFunctions.add(respFunc);
	}

	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectObj)
	{
		ResponseFunction respFunc = new ResponseFunction(this);
		respFunc.createDefaultMessage(FUNCTION_CONNECT, callResults.add(callResult));
		// The connect object goes in body slot 2, after the command name and transaction id.
		respFunc.setBody(2, connectObj);
		respFunctions.add(respFunc);
	}

	public void call(String functionName, INetConnectionCallResult callResult, Object... params)
	{
		callInternal(functionName, 0, callResult, AMFUtils.convertParams(params));
	}

	public void call(String functionName, IMediaStream stream, INetConnectionCallResult callResult, Object... params)
	{
		// Routes the call to the stream's source id; stream must not be null.
		callInternal(functionName, stream.getSrc(), callResult, AMFUtils.convertParams(params));
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public void handleCallback(RequestFunction function)
	{
		WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection.handleCallback: " + function.getMessage());
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized (streams)
		{
			streams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (streams)
		{
			streams.remove(stream);
		}
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	/**
	 * One response object per chunk stream id, created on demand with the current object encoding.
	 * Synchronized so concurrent callers get the same instance.
	 */
	public synchronized AMFObj getResponseAMFObj(int id)
	{
		AMFObj amfObj = respAMFObjs.get(Integer.valueOf(id));
		if (amfObj == null)
		{
			amfObj = new AMFObj(id, objectEncoding);
			respAMFObjs.put(Integer.valueOf(id), amfObj);
		}
		return amfObj;
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public void addPartialFunction(Integer key, RequestFunction function)
	{
		partialFunctions.put(key, function);
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public void setLeftOverData(byte[] data, int offset, int len)
	{
		// Copies the range so the caller's buffer can be reused.
		leftOverData = new byte[len];
		System.arraycopy(data, offset, leftOverData, 0, len);
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
	}

	public void incrementMediaInBytes(int bytes)
	{
		ioPerformance.incrementMessagesIn(bytes);
	}

	/**
	 * Adds only what changed since the previous call, then takes a new snapshot. Example: counter
	 * at 1000 bytes and snapshot at 600 means 400 is added.
	 */
	public synchronized void addIOPerformance(IOPerformanceCounter counter)
	{
		IOPerformanceCounter current = ioPerformance.clone();
		counter.addDifference(current, lastIOPerformance);
		lastIOPerformance = current;
	}
}
