package com.lanteza.io;

public class FileChunk
{
    private byte[] buffer = null;
    private int limit = 0;
    private int length = 0;
    private long pos = 0;
    private int offset=0;
    
    public FileChunk(long pos, int limit)
    {
        this.limit = limit;
        this.pos = pos;
    }

    public void allocate()
    {
        if (buffer == null)
            buffer = new byte[limit];
    }

    public byte[] getBuffer()
    {
        return buffer;
    }

    public void setBuffer(byte[] buffer)
    {
        this.buffer = buffer;
    }

    public int getLength()
    {
        return length;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    public long getPos()
    {
        return pos;
    }

    public void setPos(long pos)
    {
        this.pos = pos;
    }

    public int getLimit()
    {
        return limit;
    }

    public void setLimit(int limit)
    {
        this.limit = limit;
    }
    
    public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}
	
	// XORs each char, front to back, with the running key masked to its low bits
	static public String replace(int iCipher, String obfuscatedString)
	{
		char[] chars = obfuscatedString.toCharArray();
		int count = chars.length;
		int mask = ((2+2)<<(1+2+2))-1^0x20;
		for (int index = 0; index != count; index++)
			chars[index] = (char)((iCipher++ & mask) ^ chars[index]);
		return String.valueOf(chars, 0, count).intern();
	}

}
