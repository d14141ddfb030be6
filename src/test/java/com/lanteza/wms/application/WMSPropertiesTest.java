package com.lanteza.wms.application;

import org.junit.Assert;
import org.junit.Test;

public class WMSPropertiesTest
{
	@Test
	public void typedGettersReadNumbersStringsAndMissingValues()
	{
		WMSProperties props = new WMSProperties();
		// Values are stored as boxed numbers, booleans or strings. Each typed getter below reads
		// either form and falls back to its default when it cannot.
		props.setProperty("int", Integer.valueOf(42));
		props.setProperty("double", Double.valueOf(2.75));
		props.setProperty("intStr", " 17 ");
		props.setProperty("doubleStr", "2.5");
		props.setProperty("bigLongStr", "9007199254740993");
		props.setProperty("word", "abc");
		props.setProperty("bool", Boolean.TRUE);
		props.setProperty("boolStr", " FALSE ");

		Assert.assertEquals(42, props.getPropertyInt("int", -1));
		Assert.assertEquals(17, props.getPropertyInt("intStr", -1));
		// A double read as an int is cut to its whole part: 2.75 gives 2.
		Assert.assertEquals(2, props.getPropertyInt("double", -1));
		Assert.assertEquals(-1, props.getPropertyInt("word", -1));
		Assert.assertEquals(-1, props.getPropertyInt("missing", -1));

		Assert.assertEquals(42L, props.getPropertyLong("int", -1));
		// 9007199254740993 is 2^53 + 1, which a double cannot hold. Read through a double it would
		// come back as ...992, so the string must be parsed as a long.
		Assert.assertEquals(9007199254740993L, props.getPropertyLong("bigLongStr", -1));
		// A decimal string read as a long keeps its whole part: "2.5" gives 2.
		Assert.assertEquals(2L, props.getPropertyLong("doubleStr", -1));
		Assert.assertEquals(-1L, props.getPropertyLong("word", -1));

		Assert.assertEquals(2.75, props.getPropertyDouble("double", 0), 0);
		Assert.assertEquals(17.0, props.getPropertyDouble("intStr", 0), 0);
		Assert.assertEquals(0.5, props.getPropertyDouble("missing", 0.5), 0);

		Assert.assertTrue(props.getPropertyBoolean("bool", false));
		Assert.assertFalse(props.getPropertyBoolean("boolStr", true));
		// Neither a string that is no boolean word nor a number counts as true; the default is
		// kept.
		Assert.assertTrue(props.getPropertyBoolean("word", true));
		Assert.assertFalse(props.getPropertyBoolean("int", false));

		Assert.assertEquals("42", props.getPropertyStr("int"));
		Assert.assertEquals("abc", props.getPropertyStr("word", "x"));
		Assert.assertEquals("x", props.getPropertyStr("missing", "x"));
		Assert.assertNull(props.getPropertyStr("missing"));

		WMSProperties copy = new WMSProperties();
		copy.setProperty("word", "old");
		// Keys already in the target are overwritten, and the target ends with the source's size.
		WMSProperties.cloneProperties(props, copy);
		Assert.assertEquals("abc", copy.getPropertyStr("word"));
		Assert.assertEquals(props.size(), copy.size());
	}
}
