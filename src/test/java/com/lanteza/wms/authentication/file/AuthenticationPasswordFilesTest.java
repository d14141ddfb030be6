package com.lanteza.wms.authentication.file;

import java.io.File;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AuthenticationPasswordFilesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void onePasswordFilePerPath() throws Exception
	{
		File one = tmp.newFile("one.password");
		File two = tmp.newFile("two.password");
		// getInstance is shared and caches one password file per path. Two File objects naming the
		// same path get the same object.
		AuthenticationPasswordFiles files = AuthenticationPasswordFiles.getInstance();
		AuthenticationPasswordFile first = files.getPasswordFile(one);
		Assert.assertSame(first, files.getPasswordFile(new File(tmp.getRoot(), "one.password")));
		Assert.assertSame(first, AuthenticationPasswordFiles.getInstance().getPasswordFile(one));
		Assert.assertNotSame(first, files.getPasswordFile(two));
	}
}
