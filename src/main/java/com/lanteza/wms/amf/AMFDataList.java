/*
 * Holds an ordered sequence of AMF values and converts it to and from bytes without writing any
 * count or marker of its own. Construction from bytes reads values one after another until the
 * buffer is empty. Serialization writes each item in order, optionally preceded by raw bytes the
 * caller supplies. Both directions share the context's object encoding, which is reset to 0 after
 * every item, so a switch to a higher encoding covers only a single value. The typed getters go
 * through get, which turns an index past the end into null, and then fall back to 0, false or
 * null.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData
{
    /**
     * Elements added as primitives, strings or dates become AMFDataItem; elements added as AMFData
     * keep their own type, and the typed getters throw ClassCastException on those.
     */
    private List items = new ArrayList();

    public AMFDataList()
    {
        this.type = 10;
    }

    public AMFDataList(byte[] inBuf)
    {
        this.type = 10;
        // The whole array is wrapped and deserialize consumes to its end, so any trailing bytes
        // are read as further items.
        this.deserialize(ByteBuffer.wrap(inBuf));
    }

    public AMFDataList(byte[] inBuf, int offset, int size)
    {
        this.type = 10;
        // Only offset to offset+size is read, because the wrapped buffer's limit is set to
        // offset+size.
        this.deserialize(ByteBuffer.wrap(inBuf, offset, size));
    }

    public AMFDataList(ByteBuffer inBuf)
    {
        this.type = 10;
        this.deserialize(inBuf);
    }

    public AMFDataList(ByteBuffer inBuf, AMFDataContextDeserialize context)
    {
        this.type = 10;
        this.deserialize(inBuf, context);
    }

    public AMFData remove(int index)
    {
        // An index at or past the end yields null instead of an exception; a negative index still
        // reaches ArrayList.remove and throws.
        if(index < this.items.size())
            return (AMFData)this.items.remove(index);
        return null;
    }

    public int size()
    {
        return this.items.size();
    }

    public void add(AMFData data)
    {
        this.items.add(data);
    }

    public void add(String value)
    {
        this.items.add(new AMFDataItem(value));
    }

    public void add(double value)
    {
        this.items.add(new AMFDataItem(value));
    }

    public void add(int value)
    {
        this.items.add(new AMFDataItem(value));
    }

    public void add(long value)
    {
        this.items.add(new AMFDataItem(value));
    }

    public void add(Date dt)
    {
        this.items.add(new AMFDataItem(dt));
    }

    public void add(boolean value)
    {
        this.items.add(new AMFDataItem(value));
    }

    public void add(int index, AMFData data)
    {
        // index may equal size() to append at the end; any larger or negative index makes
        // ArrayList throw.
        this.items.add(index,data);
    }

    public void add(int index, String value)
    {
        this.items.add(index,new AMFDataItem(value));
    }

    public void add(int index, double value)
    {
        this.items.add(index,new AMFDataItem(value));
    }

    public void add(int index, int value)
    {
        this.items.add(index,new AMFDataItem(value));
    }

    public void add(int index, long value)
    {
        this.items.add(index,new AMFDataItem(value));
    }

    public void add(int index, Date dt)
    {
        this.items.add(index,new AMFDataItem(dt));
    }

    public void add(int index, boolean value)
    {
        this.items.add(index,new AMFDataItem(value));
    }

    public void set(int index, AMFData data)
    {
        // Replaces an existing slot only; unlike get, an index out of range throws here.
        this.items.set(index, data);
    }

    public void set(int index, String value)
    {
        this.items.set(index,new AMFDataItem(value));
    }

    public void set(int index, double value)
    {
        this.items.set(index,new AMFDataItem(value));
    }

    public void set(int index, int value)
    {
        this.items.set(index,new AMFDataItem(value));
    }

    public void set(int index, long value)
    {
        this.items.set(index,new AMFDataItem(value));
    }

    public void set(int index, Date dt)
    {
        this.items.set(index,new AMFDataItem(dt));
    }

    public void set(int index, boolean value)
    {
        this.items.set(index,new AMFDataItem(value));
    }

    public int getType(int index)
    {
    	try
    	{
	        // Returns -1 for an index past the end and for a null element; a negative index makes
	        // items.get throw, which is logged and also ends in -1.
	        if (index >= this.items.size())
	            return -1;
	
	        AMFData amfData = (AMFData)this.items.get(index);
	        if(amfData != null)
	        	return amfData.getType();
    	}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.getChars("", 5 * 3) + e.toString());
			e.printStackTrace();
		}
    	
		return -1;
    }

    public AMFData get(int index)
    {
    	try
    	{
	        if (index >= this.items.size())
	            return null;
	
	        return (AMFData)this.items.get(index);
    	}
		catch (Exception e) 
		{
			// A negative index lands here: the exception text is logged and null is returned.
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.getChars("", 29 - 1)+ e.toString());
            e.printStackTrace();
		}
		
		return null;
    }
    public String getString(int index)
    {
        // The cast fails for lists and objects stored in the list; an absent index gives null
        // through get.
        AMFDataItem data = (AMFDataItem)get(index);
		return data != null ? data.toString() : null;
    }
    public int getInt(int index)
    {
        AMFDataItem data = (AMFDataItem)get(index);
		// A missing index gives 0 rather than throwing, e.g. getInt(5) on a 3-item list returns 0.
		return data != null ? data.intValue() : 0;
    }
    public long getLong(int index)
    {
        AMFDataItem data = (AMFDataItem)get(index);
		return data != null ? data.longValue() : 0;
    }
    public double getDouble(int index)
    {
        AMFDataItem data = (AMFDataItem)get(index);
		return data != null ? data.doubleValue() : 0;
    }
    public float getFloat(int index)
    {
        AMFDataItem data = (AMFDataItem)get(index);
		return data != null ? data.floatValue() : 0;
    }
    public short getShort(int index)
    {
        AMFDataItem data = (AMFDataItem)get(index);
		return data != null ? data.shortValue() : 0;
    }

    public byte getByte(int index)
    {
        AMFDataItem data = (AMFDataItem)get(index);
		return data != null ? data.byteValue() : 0;
    }

    public boolean getBoolean(int index)
    {
        AMFDataItem data = (AMFDataItem)get(index);
		return data != null ? data.booleanValue() : false;
    }

    public Date getDate(int index)
    {
        AMFDataItem data = (AMFDataItem)get(index);
        Date dt = null;
        if (data != null)
        {
            // An item of any other type gives null instead of being converted.
            if (data.getType() == DATA_TYPE_DATE)
                dt = (Date)data.getValue();
        }
		return dt;
    }

    public AMFDataObj getObject(int index)
    {
        // The cast throws when the element is not an AMFDataObj; an AMFDataMixedArray passes,
        // since it extends AMFDataObj.
        return (AMFDataObj)get(index);
    }

    @Override
    public void deserialize(ByteBuffer inBuf)
    {
        // Starts from a new context from createContextDeserialize rather than sharing one with
        // surrounding data.
        deserialize(inBuf, AMFData.createContextDeserialize());
    }

    @Override
    public void deserialize(ByteBuffer inBuf, AMFDataContextDeserialize context)
    {
        try
        {
	        while (inBuf.hasRemaining())
	        {
	        	AMFData data = AMFData.deserializeInnerObject(inBuf, context);
	            if (data != null)
	                this.items.add(data);
	            else
	                WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.getChars("", 35 * 5));
	            // Reset after each value so an encoding switch read for one item does not carry
	            // into the next.
	            context.setObjectEncoding(0);
	        }
        }
        catch (Exception e)
        {
        	// Logs the buffer position and limit at the failure; items read before the exception
        	// stay in the list.
        	WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.getChars("", 4 - 26) + inBuf.position() + "" + inBuf.limit() + Base64.getChars("", 42 + 8) + e.toString());
        	if(WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
        	{
	        	// The buffer's whole backing array is dumped only when debug logging is on.
	        	WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.getChars("", -22 - -19) + DebugUtils.formatBytes(inBuf.array()) + Base64.getChars("", -22 - 31));
	            e.printStackTrace();
        	}
        }
    }

    @Override
    public void serialize(DataOutputStream outBuf)
    {
        // Passes a target encoding of 0; the loop emits the switch marker only when the current
        // object encoding is below the target.
        serialize(outBuf, AMFData.createContextSerialize(0), null);
    }

    @Override
    public void serialize(DataOutputStream outBuf, int targetAmfEncoding)
    {
        serialize(outBuf, AMFData.createContextSerialize(targetAmfEncoding), null);
    }

    @Override
    public void serialize(DataOutputStream outBuf, AMFDataContextSerialize context)
    {
    	serialize(outBuf, context, null);
    }
    
    public void serialize(DataOutputStream outBuf, AMFDataContextSerialize context, byte[] inlineBytes)
    {
        try
        {
        	// A raw prefix, written before any item and outside the encoding logic.
        	if(inlineBytes != null)
        		outBuf.write(inlineBytes);
        	
            int targetAmfEncoding = context.getTargetEncoding();
            for(Iterator iterator = this.items.iterator(); iterator.hasNext();){
            	AMFData data = (AMFData)iterator.next();
                // Example: target 3, current encoding 0 and triggerAMF3Switch true for the item:
                // byte 17 is written and the encoding is raised to 3, so data.serialize uses it;
                // the reset after the call drops it back to 0, so the next item is checked again.
                if (context.getObjectEncoding() < targetAmfEncoding && triggerAMF3Switch(data))
                {
                    outBuf.write(17);
                    context.setObjectEncoding(targetAmfEncoding);
                }
                data.serialize(outBuf, context);
                context.setObjectEncoding(0);
            }
        }
        catch (Exception e)
        {
        	// Any failure stops the writing; bytes already written stay in the stream, so the
        	// output can be cut short.
        	WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.getChars("", 940 / 152) + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public byte[] serialize()
    {
        return serialize(AMFData.createContextSerialize(0));
    }

    @Override
    public byte[] serialize(int targetAmfEncoding)
    {
        return serialize(AMFData.createContextSerialize(targetAmfEncoding));
    }

    @Override
    public byte[] serialize(AMFDataContextSerialize context)
    {
    	return serialize(context, null);
    }
    
    public byte[] serialize(AMFDataContextSerialize context, byte[] inlineBytes)
    {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        serialize(new DataOutputStream(outStream), context, inlineBytes);
        // Returns whatever was written, even when the inner call logged an exception.
        return outStream.toByteArray();
    }
    
    @Override
    public Object getValue()
    {
        // Returns the backing list itself, so changes made through it change this object.
        return this.items;
    }

    @Override
    public String toString()
    {
        StringBuffer output = new StringBuffer();
        output.append(FileChunk.replace(47 * 57, ""));
        int idx = 0;
        for(Iterator iterator = this.items.iterator(); iterator.hasNext(); idx++){
        	AMFData data = (AMFData)iterator.next();
            // Object elements and all others are labelled with different separator strings after
            // the index.
            if(data.getType() == DATA_TYPE_OBJECT)
            	 output.append("" + idx + FileChunk.replace(-20 - 17, "") + data.toString() + "\n");
            else
            	output.append("" + idx + FileChunk.replace(37 * 31, "") + data.toString() + "\n");
        }
        return output.toString();
    }
}
