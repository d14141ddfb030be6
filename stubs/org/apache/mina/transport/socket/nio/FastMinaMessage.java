package org.apache.mina.transport.socket.nio;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

// Stand-in for the library variant's gathered message, written from its callers: a list of buffers and their total size.
public class FastMinaMessage
{
	private List<ByteBuffer> bodyList;
	private int size;

	public FastMinaMessage(List<ByteBuffer> bodyList, int size)
	{
		this.bodyList = bodyList;
		this.size = size;
	}

	public int getSize()
	{
		return size;
	}
}
