package com.lanteza.wms.response;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.IFasterByteArrayOutputStream;

public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
	}

	public synchronized boolean isPending()
	{
		return functions.size() > 0;
	}

	public synchronized void clear()
	{
		functions.clear();
	}

	/**
	 * Removes functions in FIFO order under the lock and writes them outside it, so add is never
	 * blocked during I/O. A function with doBreak set stops the drain and leaves the rest queued.
	 */
	public int output(IFasterByteArrayOutputStream out, int chunkSize)
	{
		int bytesWritten = 0;
		while (true)
		{
			ResponseFunction function = null;
			synchronized (this)
			{
				if (functions.size() > 0)
					function = functions.remove(0);
			}
			if (function == null)
				break;
			bytesWritten += function.write((OutputStream)out, true, chunkSize);
			if (function.doBreak)
				break;
		}
		return bytesWritten;
	}
}
