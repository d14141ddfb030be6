package com.lanteza.io;

import java.io.IOException;

/**
 * Both methods pass IOException up to the caller instead of handling it.
 */
public interface ITextWriter
{
	public void write(String s) throws IOException;

	public void write(String s, int off, int len) throws IOException;
}
