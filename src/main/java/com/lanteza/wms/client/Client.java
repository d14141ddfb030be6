/*
 * Holds the server-side state of one connected client and the entry points that other server parts
 * call on it. Incoming request data is queued under the worker's monitor, and one ClientWorker at
 * a time is handed to the vhost thread pool to drain the queue. Play streams each get a group of
 * three response AMF slots. Outgoing calls, pings and shutdown markers are queued as
 * ResponseFunction entries rather than written directly. Connection decisions (accept, reject,
 * redirect) are only recorded here. shutdownClientInternal tears everything down in a fixed order:
 * the worker, media-caster subscriptions, the RTP stream, open streams, shared objects, the
 * application instance and the session write listeners.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.WriteListenerFilter;

public class Client implements IClient {
    /**
     * Step added to nextConfirmBytes by incrementNextConfirmBytesReceived, so the thresholds run
     * 625500, 1251000, 1876500 and so on.
     */
    public static final int CONFIRM_BYTESRECEIVED = 625500;
    /**
     * Only returned by getValidationFrequency when neither an application instance nor a vhost is
     * attached.
     */
    public static final int VALIDATIONFREQUENCY = 8000; // interval between client validations
    /**
     * Last-resort fallback for getMaximumPendingWriteBytes; the next two constants play the same
     * role for getMaximumPendingReadBytes (512 * 1024 = 524288) and getMaximumSetBufferTime.
     */
    public static final int MAXIMUMPENDINGWRITEBYTES = 0;
    public static final int MAXIMUMPENDINGREADBYTES = 512 * 1024;
    public static final int MAXIMUMSETBUFFERTIME = 0;
    public static final int SMALLCHUNKSIZE = 512;
    public static final int LARGECHUNKSIZE = 4096;
    /**
     * Peer-reported version string, parsed by testFlashVersion and prefix-matched by
     * isFlashMediaLiveEncoder.
     */
    private String flashVer = FileChunk.replace(199 / 36, "");
    private int clientId;
    private int responseIndex = 0;
    private int lastRequestType = 0;
    /**
     * Also serves as the monitor for response-slot allocation and release, because addPlayStreams
     * and removePlayStreams call those helpers while holding it.
     */
    private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
    private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
    /**
     * Monitor for sendingData, which canSendData and doneSendData use as a non-blocking
     * single-owner flag.
     */
    private Object sendLock = new Object();
    private boolean sendingData = false;
    private int handshake;
    private IVHost vhost = null;
    private boolean acceptConnection = true;
    private AMFData acceptConnectionObj = null;
    private AMFDataObj acceptConnectionExObj = null;
    private boolean acceptConnectionExIsRedirect = false;
    private String acceptConnectionDescription = null;
    private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();
    private String streamType = Base64.getChars("", 1130 / 239);
    private String ip = Base64.getChars("", 23 * 25);
    private long connectTime = 0;
    private long pingRoundTripTime = 0;
    /**
     * The capability fields below start at 0 and are filled in on first query by their is...
     * methods, which cache the result.
     */
    private int h264Capability = 0; // 0 = unknown, -1 = no, 1 = yes
    private int flashVersion90115Capability = 0; // 0 = unknown, -1 = no, 1 = yes
    private int flashVersion10Capability = 0; // 0 = unknown, -1 = no, 1 = yes
    private int flashMediaLiveEncoder = 0;	// 0 = unknown, -1 = no, 1 = yes 
    private int liveRepeater = 0;  // 0 = unknown, -1 = no, 1 = yes
    private int debugDumpData = 0;
    /**
     * Bytes of an incomplete inbound message carried over to the next read; null means nothing is
     * pending, and leftOverMissing holds the caller-supplied count stored alongside it.
     */
    private byte[] leftOverData = null;
    private int leftOverMissing = 0;
    /**
     * Inbound AMF objects indexed by object number; the constructor pads indexes 0 to 4 with null
     * so the list can be addressed by number.
     */
    private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
    /**
     * Default chunk sizes until the peer or server changes them through the setters.
     */
    private int receiveChunkSize = 128;
    private int sendChunkSize = 512;
    /**
     * In-progress request functions keyed by integer index; setPartialFunctions merges into this
     * map rather than replacing it.
     */
    private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
    private ResponseFunctions respFunctions = new ResponseFunctions();
    private ResponseStreams respStreams = new ResponseStreams();
    /**
     * Outbound AMF objects indexed by object number. Entries 0 to 2 stay null, 3 and 4 are created
     * by the constructor, and from 5 on each play stream owns three consecutive entries (data,
     * audio, video).
     */
    private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
    /**
     * Maps a play stream to the first index of its three-entry group in respAMFObjs; absence means
     * the stream has no group.
     */
    private Map<IMediaStream, Integer> streamAMFIndex = new HashMap<IMediaStream, Integer>();
    /**
     * Its object encoding is kept in step with respAMFObjs by setObjectEncoding.
     */
    private AMFObj controlAMFObj = new AMFObj(5, 0);
    private byte lastHandshakeByte = 0;
    private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
    private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
    /**
     * Previous snapshots of totalIOPerformance, one for addIOPerformance and one for
     * addIOPerformance2, so each caller compares against its own last call.
     */
    private IOPerformanceCounter lastIOCounter = null;
    private IOPerformanceCounter lastIOCounter2 = null;
    private long nextConfirmBytes = CONFIRM_BYTESRECEIVED;
    private IApplicationInstance appInstance = null;
    /**
     * Last activity time in milliseconds, read and written only under touchLock.
     */
    private long touchTime = 0;
    private Object touchLock = new Object();
    private boolean connected = false;
    /**
     * Pending inbound data, guarded by the worker's monitor in every method that touches it.
     */
    private List<RequestData> requestData = null;
    private ClientWorker worker = null;
    private WMSProperties properties = new WMSProperties();
    private int lastStreamId = 0;
    private ClientCallResults callResults = new ClientCallResults();
    private ClientPingResults pingResults = new ClientPingResults();
    private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
    private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
    private FastPlaySettings fastPlaySettings = null;
    private boolean validatingConnection = false;
    private long lastValidateTime = 0;
    private boolean shutdownClient = false;
    private ConnectionHolder connectionHolder = new ConnectionHolder(this);
    private ElapsedTimer elapsedTimer = new ElapsedTimer();
    private int bufferTime = 0;
    private String queryStr = "";
    private String referrer = "";
    private String pageUrl = "";
    private String uri = "";
    private int protocol = 1;
    private boolean ssl = false;
    private boolean encrypted = false;
    private HostPort serverHostPort = null;
    private boolean immediateIdle = false;
    private Object immediateIdleLock = new Object();
    private IoSession ioSession = null;
    /**
     * Placeholder; the constructor and reparentClient replace it with the vhost's client idle
     * frequency.
     */
    private int idleFrequency = 500;
    private String streamVideoSampleAccess = "";
    private String streamAudioSampleAccess = "";
    private String streamReadAccess = "";
    private String streamWriteAccess = "";
    private String sharedObjectReadAccess = "";
    private String sharedObjectWriteAccess = "";
    private ClientWriteListener writeListener = new ClientWriteListener(this);
    private long timebase = 0L;
    /**
     * Count of outstanding I/O waits; waitingSince is -1 whenever no wait is being timed and is
     * reset on every count change.
     */
    private int waitingForIOCount = 0;
    private Object ioLock = new Object();
    private long waitingSince = -1;
    private String repeaterOriginUrl = null;
    /**
     * 0 selects AMF0 and any other value AMF3, per isObjectEncodingAMF0/isObjectEncodingAMF3.
     */
    private int objectEncoding = 0;
    /**
     * Held in an AtomicReference so get and set from different threads see each other's writes
     * without a lock.
     */
    private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);
    private IRTMPEncrypt rtmpEncryptHandlerIn = null;
    private IRTMPEncrypt rtmpEncryptHandlerOut = null;
    private long lastPingWriteId = -1;
    private String liveStreamPacketizerList = null;
    private String liveStreamTranscoderList = null;
    private int liveRepeaterCapabilities = 0;
    private Object fcSubscribeLock = new Object();
    /**
     * Per-stream-name subscription records, created on first successful fcSubscribe and always
     * accessed under fcSubscribeLock.
     */
    private Map<String, FCSubscribeHolder> fcSubscribeHolders = null;
    private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
    private boolean validateFMLEConnections = false;
    private long lastReqChunkCounter = 0;
    private Object requestLock = new Object();
    /**
     * Created on first call to getRequestPending; requestLock is exposed separately for callers
     * that coordinate access.
     */
    private Map<Long, RequestRTMPTHolder> requestPending = null;
    private long requestRTMPTSequence = 1L;

    /**
     * Requires a non-null vhost, since its idle frequency is read here; connectTime set now is the
     * zero point for ping ids and ping timeouts.
     */
    public Client(IVHost vhost, int clientId) {
        this.vhost = vhost;
        this.clientId = clientId;
        this.requestData = new ArrayList<RequestData>();
        this.worker = new ClientWorker(this);
        this.connectTime = System.currentTimeMillis();
        this.idleFrequency = vhost.getClientIdleFrequency();
        connectionHolder.setConnectionType(0);

        // add empty placeholders for slots 0 - 4
        for (int i = 0; i <= 4; i++) {
            respAMFObjs.add(null);
            reqAMFObjs.add(null);
        }

        // Built with objectEncoding still 0; a later setObjectEncoding call updates these along
        // with every other non-null slot.
        respAMFObjs.set(3, new AMFObj(3, objectEncoding));
        respAMFObjs.set(4, new AMFObj(4, objectEncoding));
    }

    /**
     * Moves the client to another vhost and refreshes the idle frequency; the next worker start in
     * addRequestData uses the new vhost's thread pool.
     */
    public void reparentClient(IVHost vhost) {
        this.vhost = vhost;
        this.idleFrequency = vhost.getClientIdleFrequency();
    }

    @NoMBean
    public void init(IApplicationInstance appInstance) {
        this.appInstance = appInstance;
        ((ApplicationInstance) appInstance).initClient(this);
    }

    public int getClientId() {
        return this.clientId;
    }

    /**
     * Waits for the worker to finish. If the worker is marked running but has no thread yet, it is
     * only queued in the pool, so clearing the flag is enough. Otherwise it polls every 100 ms.
     * After more than 100 polls (about 10 seconds) it logs the worker thread's stack, interrupts
     * it and stops waiting.
     */
    private final void stopClientWorker() {
        if (worker == null)
            return;

        int count = 0;
        // Same monitor as addRequestData, so the running flag cannot be set by a new request
        // between this check and the early return.
        synchronized (worker) {
            if (worker.isRunning()) {
                Thread t = worker.getThread();
                if (t == null) { 
                    WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.replace(41 * 57, "")
                            + getClientId()); 
                    worker.setRunning(false);
                    return;
                }
            }
        }

        // Polled outside the lock so the worker can still take the monitor to drain its queue
        // while this thread waits.
        while (worker.isRunning() == true) {
            try {
                Thread.currentThread().sleep(100);
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(Client.class).error(FileChunk.replace(-28 - -1, "") 
                        + e.toString());
            }

            if (++count > 100) {
                Thread t = worker.getThread();
                if (t != null) {
                    WMSLoggerFactory.getLogger(Client.class).debug(Base64.getChars("", -42 - 47)
                            + getClientId());
                    StackTraceElement[] stackEl = t.getStackTrace();
                    if (stackEl != null) {
                        for (int i = 0; i < stackEl.length; i++) {
                            WMSLoggerFactory.getLogger(Client.class).debug(Base64.getChars("", 88 + 69)
                                    + stackEl[i].getClassName() + ""
                                    + stackEl[i].getMethodName() + FileChunk.replace(1080 / 186, "")
                                    + stackEl[i].getLineNumber());
                        }
                    }
                    try {
                        t.interrupt();
                    }
                    catch (Exception e) {
                        WMSLoggerFactory.getLogger(Client.class).error(Base64.getChars("", 66 + 104)
                                + e.toString());
                    }
                }
                else {
                    WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.replace(67 - 13, "")
                            + getClientId());
                }
                // Leaves the loop after the single interrupt attempt whether or not the worker
                // actually stopped.
                break;
            }

        }

    }

    @NoMBean
    public int getRequestDataSize() {
        int size = 0;
        synchronized (this.worker) {
            size = this.requestData.size();
        }
        return size;
    }

    @NoMBean
    public void addRequestData(ByteBuffer in, int bufInPos, int length, List resultObjects) {
        // Queue and start are done under one lock, and running is set before execute, so
        // concurrent callers submit at most one worker: a second caller sees isRunning true and
        // only enqueues.
        synchronized (this.worker) {
            this.requestData.add(new RequestData(in, bufInPos, length, resultObjects));
            if (this.worker.isRunning() == false) {
                ThreadPool threadPool = this.vhost.getThreadPool();
                this.worker.setRunning(true);
                threadPool.execute(this.worker);
            }
        }
    }

    @NoMBean
    public RequestData getNextRequestData() {
        RequestData requestData = null;
        synchronized (this.worker) {
            if (this.requestData.size() > 0)
                requestData = this.requestData.remove(0);
        }
        return requestData;
    }

    @NoMBean
    public List getRespAMFObjs() {
        return this.respAMFObjs;
    }

    @NoMBean
    public int getRespAFMIndex(IMediaStream stream) {
        int index = -1;
        try {
            Integer indexVal = streamAMFIndex.get(stream);
            if (indexVal != null)
                index = indexVal.intValue();
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(Client.class).error(Base64.getChars("", 576 / 121) 
                    + e.toString());
        }
        return index;
    }

    @NoMBean
    public AMFObj getRespAMFAudioObj(IMediaStream stream) {
        AMFObj amfObj = null;
        try {
            int index = getRespAFMIndex(stream);
            if (index >= 0)
                amfObj = respAMFObjs.get(index + 1);
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(Client.class).error(FileChunk.replace(29 * 19, "") 
                    + e.toString());
        }
        return amfObj;
    }

    @NoMBean
    public AMFObj getRespAMFVideoObj(IMediaStream stream) {
        AMFObj amfObj = null;
        try {
            int index = getRespAFMIndex(stream);
            if (index >= 0)
                amfObj = respAMFObjs.get(index + 2);
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(Client.class).error(FileChunk.replace(404 / 123, "") 
                    + e.toString());
        }
        return amfObj;
    }

    @NoMBean
    public AMFObj getRespAMFDataObj(IMediaStream stream) {
        AMFObj amfObj = null;
        try {
            int index = getRespAFMIndex(stream);
            if (index >= 0)
                amfObj = respAMFObjs.get(index + 0);
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(Client.class).error(FileChunk.replace(580 / 101, "") 
                    + e.toString());
        }
        return amfObj;
    }

    public String getFlashVer() {
        return flashVer;
    }

    public void setFlashVer(String flashVer) {
        this.flashVer = flashVer;
    }

    @NoMBean
    public int getHandshake() {
        return this.handshake;
    }

    @NoMBean
    public void setHandshake(int handshake) {
        this.handshake = handshake;
    }

    @NoMBean
    public ResponseFunctions getRespFunctions() {
        return this.respFunctions;
    }

    @NoMBean
    public void setRespFunctions(ResponseFunctions respFunctions) {
        this.respFunctions = respFunctions;
    }

    @NoMBean
    public int getDebugDumpData() {
        return this.debugDumpData;
    }

    @NoMBean
    public void setDebugDumpData(int debugDumpData) {
        this.debugDumpData = debugDumpData;
    }

    @NoMBean
    public byte getLastHandshakeByte() {
        return lastHandshakeByte;
    }

    @NoMBean
    public void setLastHandshakeByte(byte lastHandshakeByte) {
        this.lastHandshakeByte = lastHandshakeByte;
    }

    @NoMBean
    public int getResponseIndex() {
        return this.responseIndex;
    }

    @NoMBean
    public int incResponseIndex() {
        return this.responseIndex++;
    }

    @NoMBean
    public void resetResponseIndex() {
        this.responseIndex = 0;
    }

    @NoMBean
    public void setResponseIndex(int val) {
        this.responseIndex = val;
    }

    @NoMBean
    public int getLastRequestType() {
        return this.lastRequestType;
    }

    @NoMBean
    public void setLastRequestType(int val) {
        this.lastRequestType = val;
    }

    @NoMBean
    public IOPerformanceCounter addIOPerformance(IOPerformanceCounter perf) {
        IOPerformanceCounter toAdd = totalIOPerformance.clone();
        perf.addDifference(toAdd, lastIOCounter);
        lastIOCounter = toAdd;
        return totalIOPerformance;
    }

    @NoMBean
    public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter perf) {
        IOPerformanceCounter toAdd = totalIOPerformance.clone();
        perf.addDifference(toAdd, lastIOCounter2);
        lastIOCounter2 = toAdd;
        return totalIOPerformance;
    }

    public long getTotalInBytes() {
        return totalIOPerformance.getMessagesInBytes();
    }

    @NoMBean
    public IOPerformanceCounter getTotalIOPerformanceCounter() {
        return totalIOPerformance;
    }

    @NoMBean
    public IOPerformanceCounter getMediaIOPerformanceCounter() {
        return mediaIOPerformance;
    }

    @NoMBean
    public long incrementTotalInBytes(long in) {
        return totalIOPerformance.incrementMessagesIn(in);
    }

    @NoMBean
    public long incrementTotalOutBytes(long out) {
        return totalIOPerformance.incrementMessagesOut(out);
    }

    @NoMBean
    public long incrementMediaOutBytes(long out, long cnt) {
        return mediaIOPerformance.incrementMessagesOut(out, cnt);
    }

    @NoMBean
    public long incrementMediaLossBytes(long out, long cnt) {
        return mediaIOPerformance.incrementMessagesLoss(out, cnt);
    }

    @NoMBean
    public long incrementTotalLossBytes(long out, long cnt) {
        return totalIOPerformance.incrementMessagesLoss(out, cnt);
    }

    @NoMBean
    public long incrementMediaInBytes(long in) {
        return mediaIOPerformance.incrementMessagesIn(in);
    }

    @NoMBean
    public long getNextConfirmBytesReceived() {
        return this.nextConfirmBytes;
    }

    @NoMBean
    public void setNextConfirmBytesReceived(long nextConfirmBytes) {
        this.nextConfirmBytes = nextConfirmBytes;
    }

    @NoMBean
    public long incrementNextConfirmBytesReceived() {
        this.nextConfirmBytes += CONFIRM_BYTESRECEIVED;
        return this.nextConfirmBytes;
    }

    @NoMBean
    public IApplicationInstance getAppInstance() {
        return this.appInstance;
    }

    @NoMBean
    public IApplication getApplication() {
        // Requires init or setAppInstance to have run; with no instance this throws a
        // NullPointerException.
        return this.appInstance.getApplication();
    }

    @NoMBean
    public void setAppInstance(IApplicationInstance appInstance) {
        this.appInstance = appInstance;
    }

    /**
     * Gives a play stream three consecutive response slots and is a no-op if it already has them.
     * It scans complete groups from index 5 in steps of 3 and reuses the first group whose first
     * entry is null (a released group). When none is free, the loop leaves slot equal to the old
     * list size and three entries are appended. Example: size 5 gives 5..7 (size 8); the next
     * stream gets 8..10; after the first is released, the next stream reuses 5.
     */
    private final void allocateResponseSlot(IMediaStream s) {
        if (this.streamAMFIndex.containsKey(s) == true)
            return;

        // find a free group of three slots, or append one at the end
        int slot;
        boolean found = false;
        // Only whole groups are tested (slot <= size - 3), and because the list grows in threes
        // from 5, a failed scan ends exactly at the old size.
        for (slot = 5; slot <= respAMFObjs.size() - 3; slot += 3) {
            if (respAMFObjs.get(slot) == null) {
                found = true;
                break;
            }
        }

        if (found == false) {
            respAMFObjs.add(null);
            respAMFObjs.add(null);
            respAMFObjs.add(null);
        }

        // The index is recorded before the AMFObj entries are created; all three use the current
        // objectEncoding.
        streamAMFIndex.put(s, new Integer(slot));
        respAMFObjs.set(slot, new AMFObj(slot, this.objectEncoding));
        respAMFObjs.set(slot + 1, new AMFObj(slot + 1, this.objectEncoding));
        respAMFObjs.set(slot + 2, new AMFObj(slot + 2, this.objectEncoding));
    }

    /**
     * Nulls the three entries instead of removing them, so the list length and every other
     * stream's indexes stay valid and the group can be reused.
     */
    private final void releaseResponseSlot(IMediaStream s) {
        try {
            int index = getRespAFMIndex(s);
            if (index >= 0) {
                respAMFObjs.set(index, null);
                respAMFObjs.set(index + 1, null);
                respAMFObjs.set(index + 2, null);
            }
            streamAMFIndex.remove(s);
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(Client.class).error(Base64.getChars("", 27 - -44) 
                    + e.toString());
        }
    }

    @NoMBean
    public void addPlayStreams(IMediaStream playStream) {
        synchronized (this.playStreams) {
            this.playStreams.add(playStream);
            allocateResponseSlot(playStream);
        }
    }

    @NoMBean
    public void getStreamSendDirectMessages() {
        synchronized (this.publishStreams) {
            if (this.publishStreams.size() > 0) {
                for (IMediaStream stream : this.publishStreams) {
                    ((MediaStream) stream).processSendDirectMessages();
                }
            }
        }
    }

    @NoMBean
    public int getPlayResponse() {
        int streamCount = 0;
        synchronized (this.playStreams) {
            if (this.playStreams.size() > 0) {
                for (IMediaStream stream : this.playStreams) {
                    IMediaStreamPlay streamPlay = stream.getPlayer();
                    boolean videoSent = false;
                    if (streamPlay != null)
                        videoSent = streamPlay.play();
                    if (videoSent == true)
                        respStreams.addStreamResponse(stream);
                }
            }
        }
        return streamCount;
    }

    @NoMBean
    public void removePlayStreams(IMediaStream stream) {
        try {
            synchronized (this.playStreams) {
                int index = playStreams.indexOf(stream);
                if (index >= 0)
                    playStreams.remove(index);
                releaseResponseSlot(stream);
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(Client.class).error(Base64.getChars("", 65 + 84) 
                    + e.toString());
        }
    }

    @NoMBean
    public List getPlayStreams() {
        return playStreams;
    }

    @NoMBean
    public void addPublishStreams(IMediaStream publish) {
        this.publishStreams.add(publish);
    }

    @NoMBean
    public void removePublishStreams(IMediaStream stream) {
        try {
            this.publishStreams.remove(stream);
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(Client.class).error(Base64.getChars("", 916 / 196) 
                    + e.toString());
        }
    }

    @NoMBean
    public List getPublishStreams() {
        return this.publishStreams;
    }

    @NoMBean
    public ResponseStreams getRespStreams() {
        return this.respStreams;
    }

    @NoMBean
    public void setRespStreams(ResponseStreams respStreams) {
        this.respStreams = respStreams;
    }

    @NoMBean
    public Map getPartialFunctions() {
        return this.partialFunctions;
    }

    @NoMBean
    public void setPartialFunctions(Map partialFunctions) {
        this.partialFunctions.putAll(partialFunctions);
    }

    @NoMBean
    public void clearPartialFunctions() {
        this.partialFunctions.clear();
    }

    @NoMBean
    public void addPartialFunction(Integer idx, RequestFunction reqFun) {
        this.partialFunctions.put(idx, reqFun);
    }

    private final void releaseRtpStream() {
        // Shutdown runs under the stream's own lock before the reference is cleared, so other
        // users of that lock do not see the stream mid-shutdown.
        RTPStream stream = getRTPStream();
        if (stream != null) {
            synchronized (stream.getStreamLock()) {
                stream.shutdown(new RTPRequestStatus());
            }
            setRTPStream(null);
        }
    }

    /**
     * Order matters: the worker is stopped first so no request is processed during teardown;
     * subscriptions and the RTP stream are released before streams are closed; shared objects and
     * the application instance are told last. The session's write listeners are cleared before the
     * reference is dropped, since afterwards no handle to the session remains here.
     */
    public void shutdownClientInternal() {
        stopClientWorker();
        fcUnSubscribeAll();
        releaseRtpStream();
        removeOpenStreams();
        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.replace(1321 / 238, "") 
                , "", 200, getClientId() + "");
        unregisterAllSharedObjects();
        if (appInstance != null)
            appInstance.shutdownClient(this);
        this.connected = false;
        this.respFunctions.clear();
        if (ioSession != null)
            WriteListenerFilter.clearWriteListeners(ioSession);
        ioSession = null;
    }

    /**
     * Does not tear anything down itself; it only queues a response function with an empty byte
     * body for the send path to handle.
     */
    public void shutdownClient() {
        ResponseFunction func = new ResponseFunction(this);
        func.addBytes(new byte[] {});
        getRespFunctions().add(func);
    }

    @NoMBean
    public void touch() {
        synchronized (touchLock) {
            this.touchTime = System.currentTimeMillis();
        }
    }

    @NoMBean
    public long getTouch() {
        long touch = 0L;
        synchronized (touchLock) {
            touch = this.touchTime;
        }
        return touch;
    }

    @NoMBean
    public void setIsConnected(boolean isConnected) {
        this.connected = isConnected;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public void doneSendData() {
        // Releases the flag taken by a successful canSendData call.
        synchronized (this.sendLock) {
            this.sendingData = false;
        }
    }

    public boolean canSendData() {
        // Test-and-set: the first caller gets true and owns sending until doneSendData; any other
        // caller meanwhile gets false without blocking.
        boolean canSend = false;
        synchronized (this.sendLock) {
            if (this.sendingData == false) {
                canSend = true;
                this.sendingData = true;
            }
        }
        return canSend;
    }

    @NoMBean
    public byte[] getLeftOverData() {
        return this.leftOverData;
    }

    @NoMBean
    public int getLeftOverMissing() {
        return this.leftOverMissing;
    }

    @NoMBean
    public void setLeftOverData(byte[] data, int dataOffset, int size) {
        setLeftOverData(data, dataOffset, size, 0);
    }

    @NoMBean
    public void setLeftOverData(byte[] data, int dataOffset, int size, int missing) {
        this.leftOverData = new byte[size];
        this.leftOverMissing = missing;
        System.arraycopy(data, dataOffset, this.leftOverData, 0, size);
    }

    @NoMBean
    public void clearLeftOverData() {
        this.leftOverData = null;
        this.leftOverMissing = 0;
    }

    @NoMBean
    public boolean isLeftOverData() {
        return this.leftOverData != null;
    }

    @NoMBean
    public List getReqAMFObjs() {
        return this.reqAMFObjs;
    }

    public int getReceiveChunkSize() {
        return receiveChunkSize;
    }

    @NoMBean
    public void setReceiveChunkSize(int receiveChunkSize) {
        this.receiveChunkSize = receiveChunkSize;
    }

    public int getSendChunkSize() {
        return sendChunkSize;
    }

    @NoMBean
    public void setSendChunkSize(int sendChunkSize) {
        this.sendChunkSize = sendChunkSize;
    }

    @NoMBean
    public WMSProperties getProperties() {
        return this.properties;
    }

    public String getStreamType() {
        return this.streamType;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public boolean isAcceptConnection() {
        return this.acceptConnection;
    }

    @NoMBean
    public void setAcceptConnection(boolean acceptConnection) {
        this.acceptConnection = acceptConnection;
    }

    @NoMBean
    public void acceptConnection() {
        acceptConnection((AMFData) null);
    }

    @NoMBean
    public void acceptConnection(String desc) {
        acceptConnection(new AMFDataItem(desc));
    }

    @NoMBean
    public void acceptConnection(AMFData desc) {
        // Unlike the reject and redirect paths, this stores desc even when it is null.
        this.acceptConnection = true;
        this.acceptConnectionObj = desc;
    }

    @NoMBean
    public void rejectConnection() {
        rejectConnection(null, (AMFData) null);
    }

    @NoMBean
    public void rejectConnection(String desc) {
        rejectConnection(null, new AMFDataItem(desc));
    }

    @NoMBean
    public void rejectConnection(AMFData desc) {
        rejectConnection(null, desc);
    }

    @NoMBean
    public void rejectConnection(String desc, String desc2) {
        rejectConnection(desc, new AMFDataItem(desc2));
    }

    @NoMBean
    public void rejectConnection(String desc, AMFData desc2) {
        this.acceptConnection = false;
        if (desc2 != null)
            this.acceptConnectionObj = desc2;
        if (desc != null)
            this.acceptConnectionDescription = desc;
    }

    @NoMBean
    public void redirectConnection(String target) {
        redirectConnection(target, null, (AMFData) null);
    }

    @NoMBean
    public void redirectConnection(String target, String description) {
        redirectConnection(target, description, (AMFData) null);
    }

    @NoMBean
    public void redirectConnection(String target, String description, String description2) {
        redirectConnection(target, description, new AMFDataItem(description2));
    }

    @NoMBean
    public void redirectConnection(String target, String description, AMFData description2) {
        this.acceptConnection = false;
        if (description2 != null)
            this.acceptConnectionObj = description2;
        if (description != null)
            this.acceptConnectionDescription = description;
        if (this.acceptConnectionExObj == null)
            this.acceptConnectionExObj = new AMFDataObj();
        this.acceptConnectionExObj.put(Base64.getChars("", 35 * 59)
                , new AMFDataItem(target));
        this.acceptConnectionExObj.put(Base64.getChars("", 43 * 15)
                , new AMFDataItem(302));
        this.acceptConnectionExIsRedirect = true;
    }

    @NoMBean
    public boolean isAcceptConnectionExIsRedirect() {
        return this.acceptConnectionExIsRedirect;
    }

    @NoMBean
    public IVHost getVHost() {
        return this.vhost;
    }

    public int getLastStreamId() {
        return this.lastStreamId;
    }

    @NoMBean
    public void setLastStreamId(int lastStreamId) {
        this.lastStreamId = lastStreamId;
    }

    @NoMBean
    public void call(String functionName, IModuleCallResult callResult, Object... paramsObj) {
        callInternal(functionName, callResult, AMFUtils.convertParams(paramsObj));
    }

    public void call(String functionName) {
        callInternal(functionName, (IModuleCallResult) null, (AMFData[]) null);
    }

    @NoMBean
    public void callInternal(String functionName, IModuleCallResult callResult, AMFData[] paramsObj) {
        double tranId = 0.0;
        if (callResult != null)
            tranId = callResults.add(callResult);

        ResponseFunction respFunc = new ResponseFunction(this);
        respFunc.createDefaultMessage(functionName, tranId);
        respFunc.setRetAMFNumber(4);
        respFunc.setSrc(0);
        respFunc.setTimecode(0L);
        if (paramsObj != null) {
            for (int i = 0; i < paramsObj.length; i++)
                respFunc.addBody(paramsObj[i]);
        }
        getRespFunctions().add(respFunc);
    }

    @NoMBean
    public ClientCallResults getCallResults() {
        return this.callResults;
    }

    @NoMBean
    public void registerStream(IMediaStream stream) {
        synchronized (this.registeredStreams) {
            this.registeredStreams.add(stream);
        }
    }

    @NoMBean
    public void unregisterStream(IMediaStream stream) {
        synchronized (this.registeredStreams) {
            this.registeredStreams.remove(stream);
        }
    }

    public void closeOpenStream(IMediaStream stream) {
        // Returns early for a null stream or one with no stream map. All work runs under the
        // stream's monitor and only while the stream is open. Publish streams queue up to two
        // status messages carrying the client id, then notify the map and stop publishing. Play
        // streams are removed from the application instance by name. A second pass logs play stop,
        // or clears the published name and logs unpublish.
        if (stream == null)
            return;
        MediaStreamMap streams = stream.getStreams();
        if (streams == null)
            return;

        synchronized (stream) {
            if (stream.isOpen()) {
                stream.close();
                if (!stream.isPlay()) {
                    // The id is sent as a double because AMF numbers are doubles.
                    double clientIdDouble = (double) getClientId();
                    ResponseFunctions respFuncs = getRespFunctions();
                    // Each log event is sent at most once: its flag is cleared right after the
                    // message is queued.
                    if (stream.isSendRecordStopLogEvent()) {
                        ResponseFunction funcResultLog = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                        funcResultLog.createDefaultMessage(Base64.getChars("", 319 / 54), 0.0D);
                        funcResultLog.setSrc(stream.getSrc());
                        AMFDataObj infoParamsLog = new AMFDataObj();
                        infoParamsLog.put(FileChunk.replace(57 * 49, "")
                                , new AMFDataItem(Base64.getChars("", 757 / 127)));
                        infoParamsLog.put(Base64.getChars("", -22 - -21)
                                , new AMFDataItem(Base64.getChars("", 80 + 61)));
                        infoParamsLog.put(FileChunk.replace(31 * 5, "")
                                , new AMFDataItem(FileChunk.replace(53 - 26, "") + stream.getName() + ""));
                        infoParamsLog.put(FileChunk.replace(47 * 33, "")
                                , new AMFDataItem(clientIdDouble));
                        funcResultLog.addBody(infoParamsLog);
                        respFuncs.add(funcResultLog);
                        stream.setSendRecordStopLogEvent(false);
                    }

                    if (stream.isSendPublishStopLogEvent()) {
                        ResponseFunction funcResultLog = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                        funcResultLog.createDefaultMessage(Base64.getChars("", 1021 / 155), 0.0D);
                        funcResultLog.setSrc(stream.getSrc());
                        AMFDataObj infoParamsLog = new AMFDataObj();
                        infoParamsLog.put(Base64.getChars("", 112 + 22)
                                , new AMFDataItem(FileChunk.replace(19 * 53, "")));
                        infoParamsLog.put(Base64.getChars("", -55 - -46)
                                , new AMFDataItem(FileChunk.replace(27 + 72, "")));
                        infoParamsLog.put(Base64.getChars("", 621 / 175)
                                , new AMFDataItem(stream.getName() + FileChunk.replace(43 - -2, "")));
                        infoParamsLog.put(FileChunk.replace(26 + 67, "")
                                , new AMFDataItem(clientIdDouble));
                        funcResultLog.addBody(infoParamsLog);
                        respFuncs.add(funcResultLog);
                        // Players of this name are told of the unpublish before the stop flag is
                        // cleared.
                        streams.notifyPlayUnpublish(stream);
                        stream.setSendPublishStopLogEvent(false);
                    }

                    stream.publish();
                    stream.stopPublishing();
                }
                else {
                    IApplicationInstance appInstance = getAppInstance();
                    if (appInstance != null)
                        appInstance.removePlayStreamByName(stream);
                }

                if (stream.isPlay()) {
                    if (stream.isSendPlayStopLogEvent()) {
                        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars("", 933 / 154)
                                , "", 200, stream.getName());
                        stream.setSendPlayStopLogEvent(false);
                        stream.notifyActionStop();
                        stream.sendPlayStop(0L, stream.getName());
                    }
                }
                else {
                    // Frees the published name in the stream map so another publisher can take it.
                    streams.clearStreamName(stream.getName(), stream);

                    if (stream.isRecord()) {
                        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars("", 37 * 61)
                                , "", 200, stream.getName());
                    }
                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.replace(25 * 41, "")
                            , "", 200, stream.getName());
                    stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
                }

            }
        }
    }

    @NoMBean
    public void removeOpenStreams() {
        List<IMediaStream> removeList = new ArrayList<IMediaStream>();
        synchronized (this.registeredStreams) {
            removeList.addAll(this.registeredStreams);
        }

        for (IMediaStream stream : removeList) {
            if (stream == null)
                continue;

            closeOpenStream(stream);

            if (appInstance != null)
                appInstance.getStreams().removeStream(this, stream.getSrc());
        }
    }

    @NoMBean
    public void registerSharedObject(ISharedObject sharedObject) {
        synchronized (this.sharedObjects) {
            if (this.sharedObjects.contains(sharedObject) == false)
                this.sharedObjects.add(sharedObject);
        }
    }

    @NoMBean
    public void unregisterSharedObject(ISharedObject sharedObject) {
        synchronized (this.sharedObjects) {
            if (this.sharedObjects.contains(sharedObject) == true)
                this.sharedObjects.remove(sharedObject);
        }
    }

    private final void unregisterAllSharedObjects() {
        // Works on a copy so the list can change while each object drops this client; entries are
        // not removed from sharedObjects by this method.
        List<ISharedObject> removeList = new ArrayList<ISharedObject>();

        synchronized (this.sharedObjects) {
            removeList.addAll(this.sharedObjects);
        }

        for (ISharedObject sharedObject : removeList) {
            sharedObject.removeClient(this);
        }
    }

    @NoMBean
    public void getSharedObjectUpdates() {
        synchronized (this.sharedObjects) {
            for (SharedObject sharedObject : (List<SharedObject>) (List) this.sharedObjects) {
                sharedObject.getClientUpdates(this);
            }
        }
    }

    public String getIp() {
        return this.ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    @NoMBean
    public FastPlaySettings getFastPlaySettings() {
        return this.fastPlaySettings;
    }

    @NoMBean
    public void setFastPlaySettings(FastPlaySettings fastPlaySettings) {
        this.fastPlaySettings = fastPlaySettings;
    }

    @NoMBean
    public void clearFastPlaySettings() {
        this.fastPlaySettings = null;
    }

    @NoMBean
    public void updateLoggingDuration() {
        WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 39 * 63)
                , new Double(elapsedTimer.getTime() / 1000.0));
    }

    @NoMBean
    public void clearLoggingValues() {
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(-54 - -44, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(52 - 18, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(115 - 102, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(43 * 63, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 58 - 20));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(75 + 114, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(24 - -36, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(47 + 91, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(119 + 90, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(607 / 183, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(31 - 18, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 781 / 142));
    }

    @NoMBean
    public void updateLoggingValues() {
        if (appInstance != null) {
            WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", -58 - -53) 
                    , appInstance.getApplication().getName());
            WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 43 + 104) 
                    , appInstance.getName());
        }

        WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(17 * 39, "") 
                , this.getVHost().getName());

        WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 82 - 46), this.getIp());

        // Protocol 3 uses a different key from all other protocols; in both branches the value is
        // chosen by SSL first, then encryption, then neither.
        if (this.protocol == 3)
            WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(120 + 114, ""), this.ssl == true ? FileChunk.replace(55 - -28, "") : (this.encrypted == true ? Base64.getChars("", 3 - -44) : Base64.getChars("", 617 / 148)));
        else
            WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(9 * 59, ""), this.ssl == true ? FileChunk.replace(-47 - -23, "") : (this.encrypted == true ? FileChunk.replace(938 / 156, "") : Base64.getChars("", 17 * 37)));

        // The logged URI includes the query string only when it is non-empty; the plain URI and
        // query are also logged separately below.
        String uri = getUri();
        String queryStr = getQueryStr();
        if (queryStr.length() > 0)
            uri += "" + queryStr;
        String referrer = getReferrer();
        // A null referrer is logged as an empty string.
        if (referrer == null)
            referrer = "";
        referrer.replace("", FileChunk.replace(352 / 100, ""));
        WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(554 / 129, ""), uri);
        WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 15 - -3), this.getUri());
        WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 19 * 27), queryStr);
        WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(110 - 82, ""), referrer);
        WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 623 / 111), this.getFlashVer());
        WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(43 * 23, ""), new Integer(this.getClientId()));

        // Server address and port are logged as null until setServerHostPort has been called.
        WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 1019 / 162) 
                , (this.serverHostPort == null ? null : this.serverHostPort.getAddressStr()));
        WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 43 * 33) 
                , (this.serverHostPort == null ? null : new Integer(this.serverHostPort.getPort())));

        WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(394 / 99, "") 
                , new Long(totalIOPerformance.getMessagesOutBytes()));
        WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(-56 - 25, "") 
                , new Long(totalIOPerformance.getMessagesInBytes()));
    }

    @NoMBean
    public void setThreadContext() {
        if (Thread.currentThread() instanceof VHostWorkerThread) {
            VHostWorkerThread workerThread = (VHostWorkerThread) Thread.currentThread();
            workerThread.setClient(this);
        }
    }

    @NoMBean
    public int ping(IModulePingResult pingResult) {
        long pingTime = System.currentTimeMillis() - connectTime;

        int pingId = (int) (pingTime & 0xffffffffL);
        while (pingResults.exists(pingId))
            pingId = (int) (++pingTime & 0xffffffffL);

        ResponseFunction respFunc = new ResponseFunction(this);
        respFunc.addBytes(new byte[] {});
        getRespFunctions().add(respFunc);
        pingResults.add(pingTime, pingId, pingResult);
        return pingId;
    }

    @NoMBean
    public void handlePingResult(int pingId, boolean on) {
        pingResults.handleResult(this, pingId, on);
    }

    @NoMBean
    public void checkPingTimeout() {
        // only check the ping timeout while no data is waiting to be written
        long bytesWaiting = (ioSession == null) ? 0 : ioSession.getScheduledWriteBytes();
        if (bytesWaiting == 0) {
            long clientTime = System.currentTimeMillis() - connectTime;
            pingResults.checkPingTimeout(this, clientTime);
        }
    }

    public long getLastValidateTime() {
        return this.lastValidateTime;
    }

    public void setLastValidateTime(long lastValidateTime) {
        this.lastValidateTime = lastValidateTime;
    }

    public boolean isValidatingConnection() {
        return this.validatingConnection;
    }

    @NoMBean
    public void setValidatingConnection(boolean validateConnection) {
        this.validatingConnection = validateConnection;
    }

    public boolean isShutdownClient() {
        return shutdownClient;
    }

    public void setShutdownClient(boolean shutdownClient) {
        // Setting the flag also forces an idle pass, so idle handling runs promptly instead of
        // waiting for the next idle tick.
        this.shutdownClient = shutdownClient;
        if (shutdownClient)
            doIdle();	// make sure the client gets idled
    }

    public long getConnectTime() {
        return connectTime;
    }

    public long getPingRoundTripTime() {
        return pingRoundTripTime;
    }

    public void setPingRoundTripTime(long pingRoundTripTime) {
        this.pingRoundTripTime = pingRoundTripTime;
    }

    @NoMBean
    public void setCallResultsStartIndex(int callResultsStartIndex) {
        callResults.setResultIndex(callResultsStartIndex);
    }

    @NoMBean
    public ConnectionHolder getConnectionHolder() {
        return connectionHolder;
    }

    public String getDateStarted() {
        return elapsedTimer.getDateString();
    }

    public String getTimeRunning() {
        return elapsedTimer.getTimeString();
    }

    public double getTimeRunningSeconds() {
        return elapsedTimer.getTimeSeconds();
    }

    public File getStreamFile(String streamName) {
        return getStreamFile(streamName, Base64.getChars("", 36 + 35), false);
    }

    public File getStreamFile(String streamName, String ext) {
        return getStreamFile(streamName, ext, false);
    }

    public File getStreamFile(String streamName, String ext, boolean buildDir) {
        // Builds storagePath, separator, stream name and extension into one path, and returns null
        // if it resolves outside the storage directory. With buildDir it creates each intermediate
        // directory one level at a time, checking each against the storage directory, and ignores
        // mkdir failures. The last split part is the file name, so for parts p1, p2, p3 it creates
        // p1 and p1/p2 only. An application instance must be attached.
        streamName = streamName.replace("", "");
        String[] streamNameDirs = streamName.split(Base64.getChars("", 96 + 35));
        String storagePath = getAppInstance().getStreamStoragePath();
        File storageDir = new File(storagePath + File.separatorChar);
        String fileName = storagePath + File.separatorChar + streamName + "" + ext;
        File streamFile = new File(fileName);
        if (!isInsideFolder(storageDir, streamFile))
            return null;
        if (buildDir && streamNameDirs.length > 1) {
            String streamDir = storagePath;
            for (int i = 0; i < streamNameDirs.length - 1; i++) {
                streamDir += File.separatorChar + streamNameDirs[i];
                File d = new File(streamDir);
                if (!isInsideFolder(storageDir, d))
                    return null;
                if (d.exists() == false) {
                    try {
                        d.mkdir();
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
        return streamFile;
    }

    /**
     * Compares canonical paths, which resolves ".." segments and links; the base plus a trailing
     * separator is used as the prefix so that /data/store2 is not taken to be inside /data/store.
     * The base itself counts as inside, and any IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return path.equals(basePath) || path.startsWith(prefix);
        }
        catch (IOException e) {
            return false;
        }
    }

    public int getBufferTime() {
        return this.bufferTime;
    }

    public void setBufferTime(int bufferTime) {
        this.bufferTime = bufferTime;
    }

    @NoMBean
    public AMFObj getResponseAMFObj(int objId) {
        return respAMFObjs.get(objId);
    }

    public String getQueryStr() {
        return queryStr;
    }

    public void setQueryStr(String queryStr) {
        this.queryStr = queryStr;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    @NoMBean
    public HostPort getServerHostPort() {
        return this.serverHostPort;
    }

    @NoMBean
    public void setServerHostPort(HostPort serverHostPort) {
        this.serverHostPort = serverHostPort;
    }

    public boolean isSecure() {
        return (this.ssl || this.encrypted);
    }

    public boolean isSSL() {
        return ssl;
    }

    public void setSSL(boolean ssl) {
        this.ssl = ssl;
    }

    public boolean isImmediateIdle() {
        synchronized (immediateIdleLock) {
            return immediateIdle;
        }
    }

    public void setImmediateIdle(boolean iImmediateIdle) {
        synchronized (immediateIdleLock) {
            immediateIdle = iImmediateIdle;
        }
    }

    @NoMBean
    public boolean clearImmediateIdle() {
        boolean tmp = false;
        synchronized (immediateIdleLock) {
            tmp = immediateIdle;
            immediateIdle = false;
        }
        return tmp;
    }

    @NoMBean
    public IoSession getIoSession() {
        return ioSession;
    }

    @NoMBean
    public void setIoSession(IoSession ioSession) {
        this.ioSession = ioSession;
    }

    @NoMBean
    public void doIdle() {
        IoSession ioSession = this.ioSession;
        if (ioSession != null) {
            touch();

            // only fire the idle event when no incoming messages are being handled
            boolean doIdle = true;
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.getChars("", 1322 / 243));
            if (rtmpSessionInfo != null) {
                // The in-handler count is read and the queue entry added under the session's
                // monitor, so both see one consistent state.
                synchronized (ioSession) {
                    // if there are incoming requests pending, queue an empty message instead
                    int reqCnt = rtmpSessionInfo.getInHandler();
                    if (reqCnt > 0) {
                        rtmpSessionInfo.addMessageQueue(null);
                        doIdle = false;
                    }
                }
            }

            if (doIdle)
                ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
            ((BaseIoSession) ioSession).increaseIdleCount(IdleStatus.BOTH_IDLE);
            touch();	// reset timeout
        }
    }

    public int getIdleFrequency() {
        return this.idleFrequency;
    }

    public void setIdleFrequency(int idleFrequency) {
        this.idleFrequency = idleFrequency;
    }

    public String getSharedObjectReadAccess() {
        return this.sharedObjectReadAccess;
    }

    public void setSharedObjectReadAccess(String sharedObjectReadAccess) {
        this.sharedObjectReadAccess = sharedObjectReadAccess;
    }

    public String getSharedObjectWriteAccess() {
        return this.sharedObjectWriteAccess;
    }

    public void setSharedObjectWriteAccess(String sharedObjectWriteAccess) {
        this.sharedObjectWriteAccess = sharedObjectWriteAccess;
    }

    public String getStreamVideoSampleAccess() {
        return this.streamVideoSampleAccess;
    }

    public void setStreamVideoSampleAccess(String streamVideoSampleAccess) {
        this.streamVideoSampleAccess = streamVideoSampleAccess;
    }

    public String getStreamAudioSampleAccess() {
        return this.streamAudioSampleAccess;
    }

    public void setStreamAudioSampleAccess(String streamAudioSampleAccess) {
        this.streamAudioSampleAccess = streamAudioSampleAccess;
    }

    public String getStreamReadAccess() {
        return this.streamReadAccess;
    }

    public void setStreamReadAccess(String streamReadAccess) {
        this.streamReadAccess = streamReadAccess;
    }

    public String getStreamWriteAccess() {
        return this.streamWriteAccess;
    }

    public void setStreamWriteAccess(String streamWriteAccess) {
        this.streamWriteAccess = streamWriteAccess;
    }

    @NoMBean
    public ClientWriteListener getWriteListener() {
        return this.writeListener;
    }

    @NoMBean
    public void addAcceptConnectionAttribute(String name, AMFDataObj attribute) {
        this.acceptConnectionAttributes.put(name, attribute);
    }

    @NoMBean
    public void addAcceptConnectionAttribute(String name, String attribute) {
        this.acceptConnectionAttributes.put(name, new AMFDataItem(attribute));
    }

    public Map getAcceptConnectionAttributes() {
        return this.acceptConnectionAttributes;
    }

    public long getTimebase() {
        return this.timebase;
    }

    public void setTimebase(long time) {
        this.timebase = time;
    }

    public void incWaitingForIOCount() {
        // Any change to the count restarts the wait timer, so the 60-second warning in
        // isWaitingForIO measures time since the last change.
        synchronized (ioLock) {
            waitingForIOCount++;
            waitingSince = -1;
        }
    }

    public void decWaitingForIOCount() {
        synchronized (ioLock) {
            waitingForIOCount--;
            waitingSince = -1;
        }
    }

    public boolean isWaitingForIO() {
        // While the count is positive, the first call starts the clock, and every call more than
        // 60000 ms later logs a warning with the elapsed time; for example, a start at 0 and a
        // call at 61000 logs 61000. The warning is written outside the lock. It returns true for
        // any non-zero count.
        boolean reportTimeout = false;
        long reportTimeAmt = -1;
        boolean hasStreams = false;
        synchronized (ioLock) {
            if (waitingForIOCount > 0) {
                long curTime = System.currentTimeMillis();
                if (waitingSince < 0)
                    waitingSince = curTime;
                else if (curTime - waitingSince > 60000) {
                    reportTimeAmt = curTime - waitingSince;
                    reportTimeout = true;
                }
            }
            hasStreams = waitingForIOCount != 0;
        }

        if (reportTimeout)
            WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.replace(1011 / 145, "") 
                            + clientId + FileChunk.replace(-35 - 48, "") 
                            + reportTimeAmt);

        return hasStreams;
    }

    public String getRepeaterOriginUrl() {
        // A value set on the client takes precedence; otherwise the application instance's value
        // is used, and the result is null with neither.
        String url = this.repeaterOriginUrl;
        if (url == null && appInstance != null)
            url = appInstance.getRepeaterOriginUrl();
        return url;
    }

    public void setRepeaterOriginUrl(String repeaterOriginUrl) {
        this.repeaterOriginUrl = repeaterOriginUrl;
    }

    public int getPingTimeout() {
        // Precedence is application instance, then vhost, then the hard-coded 12000; the four
        // methods below follow the same order with their class constants as the last fallback.
        if (appInstance != null)
            return appInstance.getPingTimeout();
        if (vhost != null)
            return vhost.getPingTimeout();
        return 12000;
    }

    public int getValidationFrequency() {
        if (appInstance != null)
            return appInstance.getValidationFrequency();
        if (vhost != null)
            return vhost.getValidationFrequency();
        return VALIDATIONFREQUENCY;
    }

    public int getMaximumPendingWriteBytes() {
        if (appInstance != null)
            return appInstance.getMaximumPendingWriteBytes();
        if (vhost != null)
            return vhost.getMaximumPendingWriteBytes();
        return MAXIMUMPENDINGWRITEBYTES;
    }

    public int getMaximumPendingReadBytes() {
        if (appInstance != null)
            return appInstance.getMaximumPendingReadBytes();
        if (vhost != null)
            return vhost.getMaximumPendingReadBytes();
        return MAXIMUMPENDINGREADBYTES;
    }

    public int getMaximumSetBufferTime() {
        if (appInstance != null)
            return appInstance.getMaximumSetBufferTime();
        if (vhost != null)
            return vhost.getMaximumSetBufferTime();
        return MAXIMUMSETBUFFERTIME;
    }

    public boolean isLiveRepeater() {
        // Decided once from the referrer and cached as 1 or -1.
        if (this.liveRepeater == 0)
            this.liveRepeater = this.referrer.equals(Base64.getChars("", 413 / 93)) ? 1 : -1;
        return this.liveRepeater > 0;
    }

    public boolean isFlashVersionH264Capable() {
        // testFlashVersion is given an empty array, so no components are compared: it returns 0
        // when the version string has a non-empty second space-separated token and -1 otherwise. 0
        // is then mapped to 1, so the cached answer is yes exactly when that token exists. The two
        // methods below follow the same pattern.
        if (h264Capability == 0) {
            h264Capability = testFlashVersion(new int[] {});
            if (h264Capability == 0)
                h264Capability = 1;
        }

        return h264Capability > 0;
    }

    public boolean isFlashVersion90115() {
        if (flashVersion90115Capability == 0) {
            flashVersion90115Capability = testFlashVersion(new int[] {});
            if (flashVersion90115Capability == 0)
                flashVersion90115Capability = 1;
        }

        return flashVersion90115Capability > 0;
    }

    public boolean isFlashVersion10() {
        if (flashVersion10Capability == 0) {
            flashVersion10Capability = testFlashVersion(new int[] {});
            if (flashVersion10Capability == 0)
                flashVersion10Capability = 1;
        }

        return flashVersion10Capability > 0;
    }

    public boolean isFlashMediaLiveEncoder() {
        // Returns false without caching when the version string is null or equals one specific
        // value, so those cases are tested again on the next call; otherwise the result of a
        // two-prefix match is cached.
        if (flashMediaLiveEncoder == 0) {
            String ver = getFlashVer();
            if (ver != null) {
                if (ver.equals(Base64.getChars("", 93 - 73))) {
                    return false;
                }
                flashMediaLiveEncoder = ver.startsWith(Base64.getChars("", -37 - -9)) || ver.startsWith(Base64.getChars("", 116 - 25)) ? 1 : -1;
            }
        }

        return flashMediaLiveEncoder > 0;
    }

    public int testFlashVersion(int[] ver) {
        // Takes the second space-separated token of the version string, splits it into components
        // and compares them pairwise with ver, up to the shorter length. The first difference
        // decides the result: -1 if the client's component is lower, 1 if higher. Components that
        // are not numbers are skipped. The result is 0 when all compared pairs match, and -1 when
        // no token can be found. Example: components 10 and 0 against {9, 5} return 1 at the first
        // pair.
        int compareResult = -1;
        String flashVer = getFlashVer();
        if (flashVer != null) {
            flashVer = flashVer.trim();
            if (flashVer.length() > 0) {
                String[] versionSplit = flashVer.split(" ");
                if (versionSplit.length >= 2) {
                    String version = versionSplit[1].trim();
                    if (version.length() > 0) {
                        String[] verStr = version.split(FileChunk.replace(37 * 27, ""));
                        compareResult = 0;

                        for (int i = 0; i < Math.min(ver.length, verStr.length); i++) {
                            try {
                                int compareValue = Integer.parseInt(verStr[i]);
                                if (compareValue < ver[i])
                                    return -1;
                                else if (compareValue > ver[i])
                                    return 1;
                            }
                            catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }

        return compareResult;
    }

    public boolean isObjectEncodingAMF3() {
        return (objectEncoding != 0);
    }

    public boolean isObjectEncodingAMF0() {
        return (objectEncoding == 0);
    }

    public void setObjectEncoding(int objectEncoding) {
        // Pushes the new encoding to the control object and to every allocated response slot; slot
        // groups allocated later read the field directly, while reqAMFObjs is not touched.
        this.objectEncoding = objectEncoding;
        this.controlAMFObj.setObjectEncoding(objectEncoding);
        for (AMFObj amfObj : this.respAMFObjs) {
            if (amfObj == null)
                continue;
            amfObj.setObjectEncoding(objectEncoding);
        }
    }

    public int getObjectEncoding() {
        return objectEncoding;
    }

    public RTPStream getRTPStream() {
        return rtpStream.get();
    }

    public void setRTPStream(RTPStream stream) {
        this.rtpStream.set(stream);
    }

    public IRTMPEncrypt getRTMPEncryptHandlerIn() {
        return this.rtmpEncryptHandlerIn;
    }

    public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn) {
        this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
    }

    public IRTMPEncrypt getRTMPEncryptHandlerOut() {
        return this.rtmpEncryptHandlerOut;
    }

    public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut) {
        this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public long getLastPingWriteId() {
        return lastPingWriteId;
    }

    public void setLastPingWriteId(long lastPingWriteId) {
        this.lastPingWriteId = lastPingWriteId;
    }

    @NoMBean
    public AMFData getAcceptConnectionObj() {
        return this.acceptConnectionObj;
    }

    @NoMBean
    public void setAcceptConnectionObj(AMFData acceptConnectionObj) {
        this.acceptConnectionObj = acceptConnectionObj;
    }

    @NoMBean
    public AMFDataObj getAcceptConnectionExObj() {
        return this.acceptConnectionExObj;
    }

    @NoMBean
    public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj) {
        this.acceptConnectionExObj = acceptConnectionExObj;
    }

    public String getAcceptConnectionDescription() {
        return this.acceptConnectionDescription;
    }

    public void setAcceptConnectionDescription(String acceptConnectionDescription) {
        this.acceptConnectionDescription = acceptConnectionDescription;
    }

    public String getLiveStreamPacketizerList() {
        return this.liveStreamPacketizerList;
    }

    public void setLiveStreamPacketizerList(String liveStreamPacketizerList) {
        this.liveStreamPacketizerList = liveStreamPacketizerList;
    }

    public String getLiveStreamTranscoderList() {
        return this.liveStreamTranscoderList;
    }

    public void setLiveStreamTranscoderList(String liveStreamTranscoderList) {
        this.liveStreamTranscoderList = liveStreamTranscoderList;
    }

    public ElapsedTimer getElapsedTime() {
        return this.elapsedTimer;
    }

    public int getLiveRepeaterCapabilities() {
        return this.liveRepeaterCapabilities;
    }

    public void setLiveRepeaterCapabilities(int liveRepeaterCapabilties) {
        this.liveRepeaterCapabilities = liveRepeaterCapabilties;
    }

    public void fcSubscribe(String streamName) {
        fcSubscribe(streamName, null);
    }

    public void fcSubscribe(String streamName, String mediaCasterName) {
        // The stream type falls back to a built-in default unless one is configured. When no
        // media-caster name is given, it is looked up in the application's stream properties,
        // which default to the stream type's own property, which defaults to the passed value
        // (null). Name mapping is enabled only if the stream type's property says so. An
        // application instance must be attached.
        String streamType = FileChunk.replace(21 * 7, "");
        String configType = getStreamType();
        if (configType != null)
            streamType = configType;

        boolean useMediaCaster = false;
        StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
        if (streamItem != null) {
            if (mediaCasterName == null)
                mediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.getChars("", 43 * 47) 
                        , streamItem.getProperties().getPropertyStr(FileChunk.replace(2 + 85, "") 
                                , mediaCasterName));

            useMediaCaster = streamItem.getProperties().getPropertyBoolean(FileChunk.replace(5 - 35, "") 
                    , useMediaCaster);
        }

        fcSubscribe(streamName, mediaCasterName, useMediaCaster);
    }

    public void fcSubscribe(String streamName, String mediaCasterName, boolean mapMediaCaster) {
        // The caster stream is acquired under the caster map's write lock, and that lock is
        // released before fcSubscribeLock is taken, so the two locks are never held together here
        // or in the unsubscribe paths.
        if (mapMediaCaster)
            streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);

        MediaCasterStreamItem streamItem = null;
        if (mediaCasterName != null) {
            MediaCasterStreamMap casterStreamMap = appInstance.getMediaCasterStreams();
            WMSReadWriteLock lock = casterStreamMap.getLock();
            lock.writeLock().lock();
            try {
                MediaCasterItem mediaCaster = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
                if (mediaCaster != null)
                    streamItem = casterStreamMap.acquire(streamName, mediaCaster);
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(Client.class).error(FileChunk.replace(38 - -13, "") 
                                + e.toString());
            }
            finally {
                lock.writeLock().unlock();
            }
        }

        // Only successful acquisitions are recorded: refCount and the item list both grow by one
        // per call, so two subscribes to one name leave refCount 2 and two items.
        if (streamItem != null) {
            synchronized (fcSubscribeLock) {
                if (fcSubscribeHolders == null)
                    fcSubscribeHolders = new HashMap<String, FCSubscribeHolder>();

                FCSubscribeHolder holder = fcSubscribeHolders.get(streamName);
                if (holder == null) {
                    holder = new FCSubscribeHolder();
                    holder.key = streamName;
                    holder.mediaCasterName = mediaCasterName;
                    fcSubscribeHolders.put(holder.key, holder);
                }

                holder.refCount++;
                holder.items.add(streamItem);
            }
        }
    }

    public void fcUnSubscribeAll() {
        // Empties every holder under fcSubscribeLock, then releases the collected items under the
        // caster map's write lock after that lock is dropped. The application instance is only
        // needed when there is something to release.
        List<MediaCasterStreamItem> removeItems = new ArrayList<MediaCasterStreamItem>();

        synchronized (fcSubscribeLock) {
            if (fcSubscribeHolders != null) {
                for (FCSubscribeHolder holder : fcSubscribeHolders.values()) {
                    removeItems.addAll(holder.items);
                    holder.items.clear();
                }

                fcSubscribeHolders.clear();
            }
        }

        if (removeItems.size() > 0) {
            WMSReadWriteLock lock = appInstance.getMediaCasterStreams().getLock();
            lock.writeLock().lock();
            try {
                for (MediaCasterStreamItem mediaCasterItem : removeItems) {
                    mediaCasterItem.release();
                }
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(Client.class).error(Base64.getChars("", 1296 / 223) 
                        + e.toString());
                e.printStackTrace();
            }
            finally {
                lock.writeLock().unlock();
            }
        }
    }

    public void fcUnSubscribe(String streamName) {
        // Resolves the mapping flag the same way fcSubscribe does, so subscribe and unsubscribe
        // map a name to the same key.
        String streamType = FileChunk.replace(883 / 149, "");
        String configType = getStreamType();
        if (configType != null)
            streamType = configType;

        boolean useMediaCaster = false;
        StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
        if (streamItem != null)
            useMediaCaster = streamItem.getProperties().getPropertyBoolean(Base64.getChars("", 37 * 61) 
                    , useMediaCaster);

        fcUnSubscribe(streamName, useMediaCaster);
    }

    public void fcUnSubscribe(String streamName, boolean mapMediaCaster) {
        // Decrements the holder's count and releases its oldest item, so after two subscribes one
        // unsubscribe leaves refCount 1 and one item. A holder is kept even when its count reaches
        // 0, and an unknown name does nothing.
        if (mapMediaCaster)
            streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);

        MediaCasterStreamItem streamItem = null;
        synchronized (fcSubscribeLock) {
            if (fcSubscribeHolders != null) {
                FCSubscribeHolder holder = fcSubscribeHolders.get(streamName);
                if (holder != null) {
                    holder.refCount--;
                    if (holder.items.size() > 0)
                        streamItem = holder.items.remove(0);
                }
            }
        }

        if (streamItem != null) {
            WMSReadWriteLock lock = appInstance.getMediaCasterStreams().getLock();
            lock.writeLock().lock();
            try {
                streamItem.release();
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(Client.class).error(Base64.getChars("", 85 + 57) 
                        + e.toString());
            }
            finally {
                lock.writeLock().unlock();
            }
        }
    }

    public Map<Long, IMediaStream> getStreamCache() {
        return streamCache;
    }

    public boolean isValidateFMLEConnections() {
        return validateFMLEConnections;
    }

    public void setValidateFMLEConnections(boolean validateFMLEConnections) {
        this.validateFMLEConnections = validateFMLEConnections;
    }

    public long incAndGetLastReqChunkCounter() {
        // Pre-increment: from 0 it returns 1.
        return ++lastReqChunkCounter;
    }

    public long getLastReqChunkCounter() {
        return lastReqChunkCounter;
    }

    public void setLastReqChunkCounter(long counter) {
        lastReqChunkCounter = counter;
    }

    public Object getRequestLock() {
        return requestLock;
    }

    public Map<Long, RequestRTMPTHolder> getRequestPending() {
        if (requestPending == null)
            requestPending = new HashMap<Long, RequestRTMPTHolder>();
        return requestPending;
    }

    public long getRequestRTMPTSequence() {
        return requestRTMPTSequence;
    }

    public void setRequestRTMPTSequence(long requestRTMPTSequence) {
        this.requestRTMPTSequence = requestRTMPTSequence;
    }

    /**
     * Per-stream-name subscription record: key and mediaCasterName are set when the holder is
     * created, and items keeps acquired caster streams in acquisition order so that fcUnSubscribe
     * releases the oldest first.
     */
    class FCSubscribeHolder {
        String key = null;
        String mediaCasterName = null;
        int refCount = 0;
        List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
    }

}
