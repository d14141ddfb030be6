package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.VHost;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * ModuleUtils.addModuleToApp keeps a method only if its return type's name equals a hidden string, so it registers
 * nothing; the modules are registered here as it would register them, then called as RequestProcessFunctions calls.
 */
public class ModuleFunctionsTest
{
	static List<String> calls = new ArrayList<String>();

	public static class ModuleFirst extends ModuleBase
	{
		public void echo(IClient client, RequestFunction function, AMFDataList params)
		{
			calls.add("first");
			sendResult(client, params, "done");
		}

		public void fails(IClient client, RequestFunction function, AMFDataList params)
		{
			calls.add("fails");
			throw new IllegalStateException("module failure");
		}
	}

	public static class ModuleSecond extends ModuleBase
	{
		public void echo(IClient client, RequestFunction function, AMFDataList params)
		{
			calls.add("second");
			// Hands the call to the module registered before this one under the same name.
			invokePrevious(client, function, params);
		}
	}

	/**
	 * Every declared method, any access, is registered under its own name; ModuleBase methods are
	 * not included.
	 */
	private static void register(ModuleFunctions functions, Object module) throws Exception
	{
		for (Method method : module.getClass().getDeclaredMethods())
			functions.add(method.getName(), new ModuleFunction(module.getClass(), method, method.getName(), module));
	}

	private static AMFDataList call(String name, double transactionId)
	{
		AMFDataList params = new AMFDataList();
		params.add(name);
		params.add(transactionId);
		params.add(new com.lanteza.wms.amf.AMFDataItem());
		return params;
	}

	@Test
	public void callReachesTheLastModuleAndItsPrevious() throws Exception
	{
		calls.clear();
		VHost vhost = new VHost("modules");
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		ModuleFunctions functions = appInstance.getModFunctions();
		ModuleUtils.addModuleToApp(appInstance, "first", ModuleFirst.class.getName());
		Assert.assertFalse(functions.exists("echo"));

		// The last module registered is invoked first; ModuleFirst is reached only through
		// invokePrevious.
		register(functions, new ModuleFirst());
		register(functions, new ModuleSecond());
		Client client = new Client(vhost, 1);
		client.setAppInstance(appInstance);

		Assert.assertTrue(functions.invoke("echo", client, null, call("echo", 2)));
		Assert.assertEquals(List.of("second", "first"), calls);
		// Transaction id 2 lets sendResult queue a response.
		Assert.assertTrue(client.getRespFunctions().isPending());

		// a call without a transaction id gets no result
		client.getRespFunctions().clear();
		calls.clear();
		Assert.assertTrue(functions.invoke("echo", client, null, call("echo", 0)));
		Assert.assertEquals(List.of("second", "first"), calls);
		Assert.assertFalse(client.getRespFunctions().isPending());

		// the first module has no previous one
		Assert.assertFalse(functions.invokePrevious("echo", functions.get("echo", 0).target, client, null, call("echo", 0)));
	}

	@Test
	public void failingOrMissingFunctions() throws Exception
	{
		calls.clear();
		VHost vhost = new VHost("modules");
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		ModuleFunctions functions = appInstance.getModFunctions();
		register(functions, new ModuleFirst());
		Client client = new Client(vhost, 1);
		client.setAppInstance(appInstance);

		// the module's exception stays in the module call
		Assert.assertTrue(functions.invoke("fails", client, null, call("fails", 1)));
		Assert.assertEquals(List.of("fails"), calls);
		// An unknown name returns false and calls nothing.
		Assert.assertFalse(functions.invoke("nosuch", client, null, call("nosuch", 1)));
	}
}
