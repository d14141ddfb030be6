package com.lanteza.wms.stream.publish;

/**
 * A source a Stream plays from. When play returns false, Stream moves to the next playlist item.
 */
public interface IPublishingProvider
{
	public boolean play(Publisher publisher);
	public void close();
	public boolean seek(long timecode);
	public boolean seek(long timecode, int seekMode);
	public long getDuration();
	public void setDuration(long duration);
	public void setRealTimeStartTime(long realTimeStart);
	public void setSendOnMetadata(boolean sendOnMetadata);
}
