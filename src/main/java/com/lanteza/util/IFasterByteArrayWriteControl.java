package com.lanteza.util;

/**
 * Callback that receives one control entry per call; the arguments are passed on as given.
 */
public interface IFasterByteArrayWriteControl
{
	public void writeControl(int src, boolean start, int type, Object data);
}
