package com.lanteza.wms.stream.publish;

public abstract class PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Defaults to true here. Stream always overwrites it with its own flag, which defaults to
	 * false.
	 */
	protected boolean sendOnMetadata = true;

	public abstract void close();
	public abstract boolean seek(long timecode);
	public abstract boolean seek(long timecode, int seekMode);
	public abstract long getDuration();
	public abstract void setDuration(long duration);
	public abstract void setRealTimeStartTime(long realTimeStart);

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
