package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

/**
 * One named value inside a shared object. It also records the object version, the last operation
 * and the id of the last client that changed it.
 */
public interface ISharedObjectSlot
{
	public AMFData getData();

	public void setData(byte[] dataArray);

	public void setData(byte[] dataArray, AMFDataContextDeserialize deserialize);

	public void setData(AMFData data);

	public void incSlotVersion();

	public int getSoVersion();

	public void setSoVersion(int soVersion);

	public int getLastOperation();

	public void setLastOperation(int lastOperation);

	public int getLastClientId();

	public void setLastClientId(int lastClientId);
}
