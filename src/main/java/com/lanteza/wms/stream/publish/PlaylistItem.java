/*
 * Holds one playlist entry: a name with a start and a length, plus a position index. The index is
 * the only field that can change after construction, through setIndex. toString joins all four
 * values into one descriptive line.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class PlaylistItem {

    private String name;
    private int start;
    private int length;
    /**
     * The zero default is always overwritten by the constructor, so setIndex is the only later way
     * to change it.
     */
    private int index = 0;

    public PlaylistItem(String name, int start, int length, int index)
    {
        this.name = name;
        this.start = start;
        this.length = length;
        this.index = index;
    }

    public String getName()
    {
        return this.name;
    }

    public int getStart()
    {
        return this.start;
    }

    public int getLength()
    {
        return this.length;
    }
    
    public int getIndex()
    {
    	return this.index;
    }
    
    public void setIndex(int index)
    {
    	this.index = index;
    }
    
    @Override
    public String toString()
    {
    	// Fixed text pieces are placed around each value: index first, then name, start and
    	// length.
    	StringBuffer sb = new StringBuffer();
    	sb.append(FileChunk.replace(44 - 24,""));
    	sb.append(FileChunk.replace(-27 - 23,"") + this.index + "");
    	sb.append(FileChunk.replace(1237 / 230,"") + this.name + Base64.getChars("",27 - -13));
    	sb.append(FileChunk.replace(57 * 57,"") + this.start + "");
    	sb.append(Base64.getChars("",57 + 62) + this.length + "");
    	sb.append("");
    	
    	return sb.toString();
    }
}
