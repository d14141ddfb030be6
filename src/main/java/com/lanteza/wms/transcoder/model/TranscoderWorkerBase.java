package com.lanteza.wms.transcoder.model;

public abstract class TranscoderWorkerBase implements ITranscoderWorker, Runnable
{
	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	protected int maxCycleCount = 10;
	protected long frameCount = 0;
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
	}

	protected abstract boolean isWorkWaiting();

	public void runIfNeeded()
	{
		synchronized (lock)
		{
			if (active && !isRunning && isWorkWaiting())
			{
				// isRunning is set under the lock before handing off to the pool, so concurrent
				// calls cannot schedule a second run of this worker.
				isRunning = true;
				liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}

	public boolean deactivate()
	{
		synchronized (lock)
		{
			active = false;
			// The return value tells the caller a run may still be using the session after
			// deactivation.
			return isRunning;
		}
	}

	public boolean isActive()
	{
		synchronized (lock)
		{
			return active;
		}
	}

	public boolean isRunning()
	{
		synchronized (lock)
		{
			return isRunning;
		}
	}

	public boolean isEncoderInUse()
	{
		synchronized (lock)
		{
			return active && frameCount > 0;
		}
	}

	public Object getLock()
	{
		return lock;
	}

	protected long incFrameCount()
	{
		synchronized (lock)
		{
			// Post-increment: returns the count before this frame, so the first call yields 0.
			return frameCount++;
		}
	}

	protected void doNativeLogging()
	{
		transcodingSession.doNativeLogging();
	}
}
