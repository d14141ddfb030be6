package org.apache.mina.util;

import java.nio.charset.Charset;

// Stand-in for the library variant's charset helper, written from its caller: hands on to the JDK's default charset.
public class CharsetUtil
{
	public static Charset getDefaultCharset()
	{
		return Charset.defaultCharset();
	}
}
