/*
 * Registers each vhost item as a Commons Modeler component on create and unregisters it on
 * destroy, under a fixed prefix, the item's name and a suffix; updates are ignored. Both actions
 * depend on the enabled flag read at construction from the server's admin-interface object list,
 * and any exception is logged rather than thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private boolean enabled = true;

	public AdminVHostItemListener(AdminAgent adminAgent)
	{
		this.adminAgent = adminAgent;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.getChars("", 7 - -60).toLowerCase());
	}
	
	private final String buildObjectName(VHostItem vhostItem)
	{
		// Only the item's name varies, so items sharing a name map to the same registry name.
		return Base64.getChars("", 813 / 120)
				+ vhostItem.getName();
	}

	public void onVHostItemCreate(VHostItem vhostItem)
	{
		try
		{
			if (enabled)
			{
				String objname = buildObjectName(vhostItem);
				Registry.getRegistry(null, null).registerComponent(vhostItem, objname+FileChunk.replace(-63 - 2, ""), vhostItem.getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.getChars("", 61 * 55)+e.toString());
		}
	}
	
	public void onVHostItemUpdate(VHostItem vhostItem)
	{
	}

	public void onVHostItemDestroy(VHostItem vhostItem)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(vhostItem)+Base64.getChars("", 16 + 15));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(FileChunk.replace(1590 / 237, "")+e.toString());
		}
	}

}
