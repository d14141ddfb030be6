package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.StreamTestEnv;

import org.junit.Assert;
import org.junit.Test;

public class SharedObjectActionsTest
{
	// a client without read access to an existing shared object gets the error and is not added to it
	@Test
	public void connectWithoutReadAccessIsRefused()
	{
		StreamTestEnv env = new StreamTestEnv();
		Client owner = new Client(env.vhost, 1);
		owner.setAppInstance(env.appInstance);
		Client reader = new Client(env.vhost, 2);
		reader.setAppInstance(env.appInstance);
		reader.setSharedObjectReadAccess("lobby");

		SharedObjectActions.connect(owner, "room", false);
		SharedObjectActions.connect(reader, "room", false);

		SharedObject so = (SharedObject)env.appInstance.getSharedObjects(false).get("room");
		Assert.assertEquals(1, so.getClients().size());
		Assert.assertSame(owner, so.getClients().get(0).getClient());
		Assert.assertTrue(reader.getRespFunctions().isPending());
	}

	// a shared object made with the three-argument constructor takes clients before it has a parent
	@Test
	public void sharedObjectWithoutParentTakesClients()
	{
		StreamTestEnv env = new StreamTestEnv();
		Client client = new Client(env.vhost, 1);
		client.setAppInstance(env.appInstance);

		SharedObject so = new SharedObject("room", false, null);
		so.addClient(client);

		Assert.assertEquals(1, so.getClients().size());
	}
}
