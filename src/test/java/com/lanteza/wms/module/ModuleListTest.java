package com.lanteza.wms.module;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class ModuleListTest
{
	@Test
	public void modulesAreNotifiedInTheOrderTheyWereListed()
	{
		ApplicationInstance appInstance = (ApplicationInstance)new Application("live", new VHost("modulelist")).getAppInstance("_definst_");
		final List<String> loaded = new ArrayList<String>();
		final List<String> unloaded = new ArrayList<String>();
		// Name and base class are recorded on load, to show which item a repeated put left in
		// place.
		appInstance.addModuleListener(new IModuleNotify()
		{
			public void onModuleLoad(ModuleItem module)
			{
				loaded.add(module.getName() + " " + module.getBaseClass());
			}

			public void onModuleUnload(ModuleItem module)
			{
				unloaded.add(module.getName());
			}
		});

		ModuleList modules = appInstance.getModuleList();
		// Insertion order is kept, not name order: auth would sort before logging.
		for (String name : new String[] {"security", "logging", "auth", "stats", "cache"})
			modules.put(name, new ModuleItem(name, "a." + name));
		// a module listed again keeps its place and takes the new item
		modules.put("logging", new ModuleItem("logging", "b.logging"));
		Assert.assertTrue(modules.exists("auth"));
		Assert.assertFalse(modules.exists("gamma"));
		Assert.assertEquals("b.logging", modules.getModuleItem("logging").getBaseClass());

		// Unload walks the list in the same order as load, not reversed.
		appInstance.notifyModuleLoadAll();
		appInstance.notifyModuleUnloadAll();
		Assert.assertEquals(List.of("security a.security", "logging b.logging", "auth a.auth", "stats a.stats", "cache a.cache"), loaded);
		Assert.assertEquals(List.of("security", "logging", "auth", "stats", "cache"), unloaded);
	}
}
