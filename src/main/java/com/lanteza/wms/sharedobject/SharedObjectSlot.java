package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{

	String name;
	AMFData data;

	int slotVersion;
	int soVersion;
	int lastOperation = 0;
	int lastClientId = 0;

	/**
	 * Create instance of the shared object slot
	 *
	 * @param name		slot name
	 */
	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}

	/**
	 * Create instance of the shared object slot
	 *
	 * @param name		slot name
	 * @param data		slot data
	 */
	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}

	/**
	 * Initialize shared object slot
	 *
	 * @param name				slot name
	 * @param data				slot data
	 * @param slotVersion		slot version
	 */
	public void init(String name, AMFData data, int slotVersion)
	{
		this.name = name;

		// slot shared objects version number
		soVersion = 0;

		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;

		// slot version number
		this.slotVersion = slotVersion;
	}

	/**
	 * Get AMF data for this shared object slot
	 * @return AMFData object
	 */
	public AMFData getData()
	{
		return this.data;
	}

	/**
	 * Set slot data from byte array 
	 * 
	 * @param dataArray		slot data byte array
	 */
	public void setData(byte[] dataArray)
	{
		setData(dataArray, null);
	}

	/**
	 * Set slot data from byte array 
	 * 
	 * @param dataArray		slot data byte array
	 * @param deserialize	AMF context
	 */
	public void setData(byte[] dataArray, AMFDataContextDeserialize deserialize)
	{
		if (dataArray == null)
		{
			this.data = new AMFDataItem();
		}
		else if (dataArray.length == 0)
		{
			this.data = new AMFDataItem();			
		}
		else
		{
			ByteBuffer buffer = ByteBuffer.wrap(dataArray);
			this.data = null;
			try
			{
				if (deserialize == null)
					deserialize = AMFData.createContextDeserialize();
					
				this.data = AMFData.deserializeInnerObject(buffer, deserialize);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 473 / 70)+e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Set shared object slot data AMF object
	 * @param data slot data AMF object
	 */
	public void setData(AMFData data)
	{
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
	}

	/**
	 * Get slot name
	 * @return slot name
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * Set slot name
	 * @param name slot name
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Get shared object slot version
	 * 
	 * @return shared object slot version
	 */
	public int getSlotVersion()
	{
		return this.slotVersion;
	}

	/**
	 * Set shared object slot version
	 * 
	 * @param slotVersion shared object slot version
	 */
	public void setSlotVersion(int slotVersion)
	{
		this.slotVersion = slotVersion;
	}

	/**
	 * Increment shared object slot version
	 */
	public void incSlotVersion()
	{
		this.slotVersion++;
	}

	/**
	 * Get shared object version
	 * 
	 * @return shared object version
	 */
	public int getSoVersion()
	{
		return this.soVersion;
	}

	/**
	 * Set shared object version
	 * 
	 * @param soVersion	shared object version
	 */
	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}

	/**
	 * Get last shared object slot operation
	 * 
	 * @return last shared object slot operation
	 */
	public int getLastOperation()
	{
		return this.lastOperation;
	}

	/**
	 * Set last shared object slot operation
	 * 
	 * @param lastOperation last shared object slot operation
	 */
	public void setLastOperation(int lastOperation)
	{
		this.lastOperation = lastOperation;
	}

	/**
	 * Get client id of client that last made a change to this slot
	 * 
	 * @return client id of client that last made a change to this slot
	 */
	public int getLastClientId()
	{
		return this.lastClientId;
	}

	/**
	 * Set client id of client that last made a change to this slot
	 * 
	 * @param lastClientId client id of client that last made a change to this slot
	 */
	public void setLastClientId(int lastClientId)
	{
		this.lastClientId = lastClientId;
	}

	/** 
	 * Write out shared object slot data to a file formatted as XML
	 * @param out				PrintWriter for storing the data
	 * @param linePrefix		prefix for each line
	 */
	public void flush(PrintWriter out,String linePrefix)
	{
		try
		{
			out.println(linePrefix + Base64.getChars("", -7 - 41) + this.name + FileChunk.replace(3 * 33, ""));
			out.println(linePrefix + FileChunk.replace(-44 - -39, "") + this.slotVersion + Base64.getChars("", 47 - 18));
			out.println(linePrefix + Base64.getChars("", -35 - -17) + this.soVersion + Base64.getChars("", 15 * 55));
			out.println(linePrefix + Base64.getChars("", 107 + 18) + this.lastOperation + FileChunk.replace(-35 - 15, ""));
			out.println(linePrefix + Base64.getChars("", 12 - -43) + this.lastClientId + FileChunk.replace(88 - 71, ""));
			
			String encoded = null;
			
			if (this.data == null)
			{
				out.println(linePrefix + FileChunk.replace(68 + 71, ""));
			}
			else
			{
				AMFDataContextSerialize serialize = AMFData.createContextSerialize(3);

				ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();					
				DataOutputStream dataOut = new DataOutputStream(dataBytes);
				dataOut.write(17);
				
				this.data.serialize(dataOut, serialize);
				
				byte[] serializedBytes = dataBytes.toByteArray();
				encoded = Base64.getChars("", 17 + 25);

				try{ if(serializedBytes != null) encoded = Base64.encodeBytes(serializedBytes); } catch(Exception e){WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.getChars("", 114 + 68)+e.toString());};
				out.println(linePrefix + Base64.getChars("", 11 + 49) + encoded + Base64.getChars("", 35 * 51));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.replace(637 / 200, "")+e.toString());
		}
	}

	/**
	 * Load saved shared object slot persistent data
	 * @param ele	XML element holding the slot data
	 * @return loaded slot, or null if the element is incomplete or invalid
	 */
	public static SharedObjectSlot load(Element ele)
	{
		SharedObjectSlot soSlot = null;

		try
		{
			Node sloteElNode = XMLUtils.getNodeByTagName(ele, Base64.getChars("", 1254 / 243));
			Node slotversionElNode = XMLUtils.getNodeByTagName(ele, FileChunk.replace(1286 / 215, ""));
			Node soversionElNode = XMLUtils.getNodeByTagName(ele, FileChunk.replace(11 * 25, ""));
			Node lastoperationElNode = XMLUtils.getNodeByTagName(ele, FileChunk.replace(53 * 35, ""));
			Node clientidElNode = XMLUtils.getNodeByTagName(ele, FileChunk.replace(-28 - 29, ""));
			Node dataElNode = XMLUtils.getNodeByTagName(ele, FileChunk.replace(57 * 5, ""));

			if (sloteElNode != null 
					&& slotversionElNode != null 
					&& soversionElNode != null 
					&& lastoperationElNode != null
					&& clientidElNode != null
					&& dataElNode != null)
			{
				String slotName = XMLUtils.getNodeValue(sloteElNode);
				String xslotVersion = XMLUtils.getNodeValue(slotversionElNode);
				String xsoVersion = XMLUtils.getNodeValue(soversionElNode);
				String xlastOperation = XMLUtils.getNodeValue(lastoperationElNode);
				String xlastClientId = XMLUtils.getNodeValue(clientidElNode);
				String xData = XMLUtils.getNodeValue(dataElNode);

				int slotVersion = Integer.parseInt(xslotVersion);
				int soVersion = Integer.parseInt(xsoVersion);
				int lastOperation = Integer.parseInt(xlastOperation);
				Integer.parseInt(xlastClientId);

				AMFData amfData = null;
				if (!xData.equals(FileChunk.replace(39 + 50, "")))
				{
					byte[] dataArray = null;
					try{ dataArray = Base64.decode(xData); } catch(Exception e){WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.getChars("", 31 - 50)+e.toString());};
					if (dataArray != null)
					{
						// return new empty AMFDataItem
						if (dataArray == null)
						{
							amfData = new AMFDataItem();
						}
						else if (dataArray.length == 0)
						{
							amfData = new AMFDataItem();			
						}
						else
						{
							ByteBuffer buffer = ByteBuffer.wrap(dataArray);
							try
							{
								amfData = AMFData.deserializeInnerObject(buffer, AMFData.createContextDeserialize());
	
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 861 / 236)+e.toString());                	
								e.printStackTrace();
							}
						}
					}
				}

				soSlot = new SharedObjectSlot(slotName, amfData);
				soSlot.setSlotVersion(slotVersion);
				soSlot.setSoVersion(soVersion);
				soSlot.setLastOperation(lastOperation);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.getChars("", 25 * 21)+e.toString());
		}

		return soSlot;
	}

}
