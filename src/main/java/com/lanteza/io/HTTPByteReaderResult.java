package com.lanteza.io;

/**
 * One ranged HTTP read. buffer holds headerLength header bytes followed by contentLength body
 * bytes, which is how HTTPDirectRandomAccessReader.read copies them out.
 */
public class HTTPByteReaderResult
{
	public byte[] buffer = null;
	public long contentLength = 0;
	public long headerLength = 0;
}
