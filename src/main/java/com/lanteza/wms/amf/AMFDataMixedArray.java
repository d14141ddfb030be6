/*
 * Keeps named and numbered members in the inherited members map and order list, and reads or
 * writes them in the AMF0 or AMF3 layout chosen by the context. In AMF3 the associative pairs come
 * first and end with an empty key, followed by a dense run whose count is packed into the header
 * integer. On output that dense run is rebuilt from the leading keys "0", "1", ... present in
 * order. In AMF0 an array size is written and skipped on read, and name/value pairs run until an
 * end marker. The array registers itself in the context's object table before its members are
 * read.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
    public AMFDataMixedArray()
    {
        type = 8;
    }

    public AMFDataMixedArray(byte[] inBuf)
    {
        type = 8;
        deserialize(ByteBuffer.wrap(inBuf));
    }

    public AMFDataMixedArray(byte[] inBuf, int offset, int size)
    {
        type = 8;
        deserialize(ByteBuffer.wrap(inBuf, offset, size));
    }

    public AMFDataMixedArray(ByteBuffer inBuf)
    {
        type = 8;
        deserialize(inBuf);
    }

    public AMFDataMixedArray(ByteBuffer inBuf, AMFDataContextDeserialize context)
    {
        type = 8;
        deserialize(inBuf, context);
    }

    @Override
    public void deserialize(ByteBuffer inBuf)
    {
        deserialize(inBuf, AMFData.createContextDeserialize());
    }

    @Override
    public void deserialize(ByteBuffer inBuf, AMFDataContextDeserialize context)
    {
    	try
    	{
	        if(!context.isAMF0())
	        {
				int denseCount;
	            // The header may already have been read by the caller and kept in the context; in
	            // that case it is taken and cleared instead of being read again.
	            int mixedArrayLen = (context.isIntData()) ? context.clearIntData() : AMF3Utils.deserializeInt(inBuf);
	            // The low bit must be 1 for an inline array; a 0 is only logged, and parsing goes
	            // on as if the array were inline.
	            if((mixedArrayLen & 1) == 0)
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(Base64.getChars("", 4 + 87));
	            // The remaining bits are the dense count, e.g. header 7 gives 3 dense values.
	            mixedArrayLen >>= 1;
	            // Registered before any member is read, so nested values that refer back to this
	            // array find it.
	            context.addObject(this);
	            do
				{
					String key = AMF3Utils.deserializeString(inBuf, context);
					// An empty key ends the associative part; the dense values follow and are
					// named by their position.
					if(key.length() == 0)
					{
						denseCount = 0;
						String ikey;
						for(; denseCount < mixedArrayLen; denseCount++)
						{
							AMFData param = AMFData.deserializeInnerObject(inBuf, context);
							if(param != null)
							{
								ikey = new String(denseCount + "");
								members.put(ikey, param);
								order.remove(ikey);
								// Dense keys are moved to the front of order at their own index,
								// so "0", "1", ... come before the associative keys; a key already
								// present is removed first so that it is not listed twice.
								order.add(denseCount, ikey);
							}
						}

						// Nothing follows the dense values, so the loop ends here.
						break;
					}
					
					AMFData param = AMFData.deserializeInnerObject(inBuf, context);
					if(param != null)
					{
						members.put(key, param);
						order.remove(key);
						order.add(key);
					}
				} while(true);
	        }
	        else
	        {
	            context.addObject(this);
	            // The declared count is not used; the end marker decides how many pairs are read.
	            inBuf.getInt(); // skip array size
	            while (inBuf.remaining() >= 3)
	            {
	                int len = BufferUtils.getUnsignedShort(inBuf);
	                // A zero-length key ends the array only if isObjEnd agrees; otherwise it is
	                // kept as an empty-string key.
	                if (len == 0 && isObjEnd(inBuf, context))
	                    return;
	
	                String key = null;
	                if (len > 0)
	                {
	                    byte[] keyBuf = new byte[len];
	                    inBuf.get(keyBuf);
	                    key = new String(keyBuf,FileChunk.replace(63 * 13, ""));
	                }
	                else
	                    key = new String();
	
	                AMFData param = AMFData.deserializeInnerObject(inBuf, context);
	                if (param != null)
	                {
	                    members.put(key, param);
	                    order.add(key);
	                }
	                else
	                    WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.getChars("", 41 - 23));
	            }
	        }
    	}
		catch (Exception e)
		{
			// Logs the capacity and position; members read before the failure are kept.
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.getChars("", 53 * 51) + inBuf.capacity() + "" + inBuf.position() + Base64.getChars("", 36 + 56) + e.toString());
			e.printStackTrace();
		}
    }

    @Override
    public void serialize(DataOutputStream outBuf)
    {
        serialize(outBuf, AMFData.createContextSerialize(0));
    }

    @Override
    public void serialize(DataOutputStream outBuf, int targetAmfEncoding)
    {
        serialize(outBuf, AMFData.createContextSerialize(targetAmfEncoding));
    }

    @Override
    public void serialize(DataOutputStream outBuf, AMFDataContextSerialize context)
    {
    	try
    	{
	        if(!context.isAMF0())
	        {
	        	outBuf.write(9);
	    	    // A non-negative result means this array was already written in this context, so
	    	    // it is sent as a reference.
	    	    int objectReference = context.getObjectReference(this);
	    	    if(objectReference < 0)
	    	    {
	    	    	// Works on a copy so that dense keys can be removed without changing order
	    	    	// itself.
	    	    	List orderClone = new ArrayList(order);
		    	    int denseCount = 0;
		    	    int count = orderClone.size();
		    	    int index = 0;
		    	    // Count the leading keys "0", "1", ... that can be written as the dense part
		    	    for(; index < count;index++)
		    	    {
		    	    	String key = "" + index;
		    	    	// Counting stops at the first missing number: with keys "0", "1", "3", "x"
		    	    	// the dense count is 2, and "3" and "x" stay associative.
		    	    	if(!orderClone.contains(key))
		    	    		break;
		    	    	
		    	    	orderClone.remove(key);
		    	    	
		    	    	denseCount++;
		    	    }

	
		    	    // The count is shifted left and the low bit set to mark an inline array; 2
		    	    // dense values give 5.
		    	    int arrayLen = (denseCount << 1) | 1;
		    	    AMF3Utils.serializeInt(outBuf, arrayLen);
		    	    
		    	    for (Iterator iterator = orderClone.iterator(); iterator.hasNext();)
		    	    {
		    	    	String key = (String)iterator.next();
		    	    	context.writeString(outBuf, key);
		    	    	AMFData element = members.get(key);
		    	    	element.serialize(outBuf, context);
		    	    }
		    	    
		    	    // An empty key closes the associative part, as the reader expects before the
		    	    // dense values.
		    	    AMF3Utils.serializeZeroLengthString(outBuf);
		    	    
	                for(index = 0; index < denseCount; index++)
	                {
	            		String key = "" + index;
	            		AMFData element = members.get(key);
	                	element.serialize(outBuf, context);
	                }
	    	    }
	    	    else
	    	    {
	        	    // A reference is the index shifted left with the low bit clear.
	        	    AMF3Utils.serializeInt(outBuf, objectReference << 1);
	    	    }
	        }
	        else
	        {
	        	outBuf.write(8);
	        	
                // Keys that parse as integers set the size to the largest one plus 1, and other
                // keys are ignored: keys "0", "2", "name" give 3, and "name" alone gives 0.
                int maxIndex = 0;
                boolean hasIndex = false;
                for(Iterator iterator = order.iterator(); iterator.hasNext();){
                	String key = (String)iterator.next();
	                try
	                {
	                    int idx = Integer.parseInt(key);
	                    if(idx > maxIndex)
	                        maxIndex = idx;
	                    hasIndex = true;
	                }
	                catch (Exception e) { }
                }
                
                if(hasIndex)
                    maxIndex++;
                
                outBuf.writeInt(maxIndex);
                for(Iterator iterator = order.iterator(); iterator.hasNext();){
                	String key = (String)iterator.next();
                    // Every key, numeric or not, is written as a name/value pair in insertion
                    // order.
                    outBuf.writeUTF(key);
                    AMFData element = members.get(key);
                    element.serialize(outBuf, context);
                }
                // An empty name followed by byte 9 closes the pair list.
                outBuf.writeShort(0);
                outBuf.write(9);
	        }
    	}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.replace(51 + 25, "") + e.toString());
			e.printStackTrace();
		}
    }

    @Override
    public String toString()
    {
        StringBuffer outBuf = new StringBuffer();
        outBuf.append(Base64.getChars("", 37 * 41));
    	
    	int idx = 0;
    	for(Iterator iterator = order.iterator(); iterator.hasNext();){
    		String name = (String)iterator.next();
	
    		AMFData element = members.get(name);
            if (idx > 0)
                outBuf.append(Base64.getChars("", 27 * 13));
            // Elements of types 2, 11, 15 and 34 get a different separator string from all other
            // types.
            switch(element.getType()){
            case 2:
            case 11:
            case 15:
            case 34:
            	outBuf.append(name + Base64.getChars("", -48 - -42) + element.toString() + "");
            break;
            default:
            	outBuf.append(name + FileChunk.replace(19 * 63, "") + element.toString());
            }
            
    		idx++;
    	}
    	outBuf.append("");
    	return outBuf.toString();
    }
}
