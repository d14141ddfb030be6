package com.lanteza.wms.sharedobject;

/**
 * Callback fired after a slot of a shared object is set or deleted.
 */
public interface ISharedObjectSlotNotify
{
	public void onSlotSetValue(SharedObject sharedObject, ISharedObjectSlot slot);

	public void onSlotDelete(SharedObject sharedObject, ISharedObjectSlot slot);
}
