package com.lanteza.wms.module;

/**
 * Notified with the module item on module load and unload.
 */
public interface IModuleNotify
{
	public void onModuleLoad(ModuleItem module);
	public void onModuleUnload(ModuleItem module);
}
