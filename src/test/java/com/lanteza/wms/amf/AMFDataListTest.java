package com.lanteza.wms.amf;

import java.util.Arrays;
import java.util.Date;

import org.junit.Assert;
import org.junit.Test;

public class AMFDataListTest
{
	/**
	 * Covers each kind of value the round trips check: string, number, nested object, date, null,
	 * strict array and boolean.
	 */
	private static AMFDataList sample()
	{
		AMFDataObj inner = new AMFDataObj();
		inner.put("level", 2.5);
		AMFDataObj obj = new AMFDataObj();
		obj.put("app", "live");
		obj.put("fpad", false);
		obj.put("capabilities", 15.0);
		obj.put("inner", inner);
		obj.put("when", new AMFDataItem(new Date(1300000000123L)));
		obj.put("none", new AMFDataItem());
		AMFDataArray array = new AMFDataArray();
		array.add(new AMFDataItem(-7.0));
		array.add(new AMFDataItem("two"));
		AMFDataList list = new AMFDataList();
		list.add("connect");
		list.add(1.0);
		list.add(obj);
		list.add(array);
		list.add(true);
		list.add(new Date(86400000L));
		return list;
	}

	// the context a command reply is written with when the client speaks AMF3 (see ResponseFunction)
	private static byte[] serializeAMF3(AMFDataList list)
	{
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(3);
		return list.serialize(context);
	}

	private static void assertSample(AMFDataList list)
	{
		Assert.assertEquals(6, list.size());
		Assert.assertEquals(AMFData.DATA_TYPE_STRING, list.getType(0));
		Assert.assertEquals("connect", list.getString(0));
		Assert.assertEquals(1.0, list.getDouble(1), 0);
		AMFDataObj obj = list.getObject(2);
		// Key order must survive serialization.
		Assert.assertEquals(Arrays.asList("app", "fpad", "capabilities", "inner", "when", "none"), obj.getKeys());
		Assert.assertEquals("live", obj.getString("app"));
		Assert.assertFalse(((AMFDataItem)obj.get("fpad")).booleanValue());
		Assert.assertEquals(15, obj.getInt("capabilities"));
		Assert.assertEquals(2.5, obj.getObject("inner").getDouble("level"), 0);
		Assert.assertEquals(new Date(1300000000123L), obj.get("when").getValue());
		Assert.assertEquals(AMFData.DATA_TYPE_NULL, obj.get("none").getType());
		AMFDataArray array = (AMFDataArray)list.get(3);
		Assert.assertEquals(2, array.size());
		Assert.assertEquals(-7, ((AMFDataItem)array.get(0)).intValue());
		Assert.assertEquals("two", array.get(1).toString());
		Assert.assertTrue(list.getBoolean(4));
		Assert.assertEquals(new Date(86400000L), list.getDate(5));
	}

	@Test
	public void roundTripAMF0()
	{
		// After the 10-byte string, the number 1.0 takes 9 bytes (marker 0, then double
		// 0x3ff0...). Byte 19 is 3, which starts the object.
		byte[] bytes = sample().serialize();
		// a command name is an AMF0 string: marker 2, u16 length, UTF-8
		Assert.assertArrayEquals(new byte[]{2, 0, 7, 'c', 'o', 'n', 'n', 'e', 'c', 't', 0, 0x3f, (byte)0xf0, 0, 0, 0, 0, 0, 0, 3}, Arrays.copyOf(bytes, 20));
		assertSample(new AMFDataList(bytes));
	}

	@Test
	public void roundTripAMF3()
	{
		// Byte 19 is where the object starts: 10 bytes of string, then 9 bytes of number.
		byte[] bytes = serializeAMF3(sample());
		// plain values stay AMF0, the object switches to AMF3 (0x11) as a dynamic anonymous object
		Assert.assertEquals(0x11, bytes[19]);
		// 0x0a is the AMF3 object marker, and 0x0b is its dynamic anonymous trait header.
		Assert.assertEquals(0x0a, bytes[20]);
		Assert.assertEquals(0x0b, bytes[21]);
		assertSample(new AMFDataList(bytes));
	}

	@Test
	public void amf3ReferencesAreWrittenOnceAndResolved()
	{
		AMFDataObj shared = new AMFDataObj();
		shared.put("name", "a");
		AMFDataObj other = new AMFDataObj();
		other.put("name", "b");
		AMFDataArray array = new AMFDataArray();
		array.add(shared);
		array.add(other);
		array.add(shared);
		AMFDataList list = new AMFDataList();
		list.add(array);
		byte[] bytes = serializeAMF3(list);
		// 11 09 07 01 | 0a 0b 01 09 'name' 06 03 'a' 01 | 0a 0b 01 00 06 03 'b' 01 | 0a 02
		Assert.assertArrayEquals(new byte[]{0x11, 0x09, 0x07, 0x01, 0x0a, 0x0b, 0x01, 0x09, 'n', 'a', 'm', 'e', 0x06, 0x03, 'a', 0x01,
			0x0a, 0x0b, 0x01, 0x00, 0x06, 0x03, 'b', 0x01, 0x0a, 0x02}, bytes);
		// In the second object, 01 00 is the empty class name, then 00 refers to string 0, "name".
		// The final 0a 02 is object reference 1 (the array itself is 0), written in place of the
		// shared object.
		AMFDataArray read = (AMFDataArray)new AMFDataList(bytes).get(0);
		Assert.assertEquals(3, read.size());
		// The third element must be the very object of the first, not a copy.
		Assert.assertSame(read.get(0), read.get(2));
		Assert.assertEquals("b", ((AMFDataObj)read.get(1)).getString("name"));
	}

	@Test
	public void amf3MixedArrayAndByteArray()
	{
		// Keys "0" and "1" sit next to a named key, and all three must come back in order.
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("0", new AMFDataItem("zero"));
		mixed.put("1", new AMFDataItem(1.0));
		mixed.put("key", new AMFDataItem("value"));
		AMFDataList list = new AMFDataList();
		list.add(mixed);
		// byte[] values are written as the AMF3 ByteArray type.
		list.add(new AMFDataItem(new byte[]{1, 2, 3}));
		AMFDataList read = new AMFDataList(serializeAMF3(list));
		Assert.assertEquals(2, read.size());
		AMFDataMixedArray readMixed = (AMFDataMixedArray)read.get(0);
		Assert.assertEquals(Arrays.asList("0", "1", "key"), readMixed.getKeys());
		Assert.assertEquals("zero", readMixed.getString("0"));
		Assert.assertEquals(1, readMixed.getInt("1"));
		Assert.assertEquals("value", readMixed.getString("key"));
		Assert.assertEquals(AMFData.DATA_TYPE_BYTEARRAY, read.getType(1));
		Assert.assertArrayEquals(new byte[]{1, 2, 3}, (byte[])read.get(1).getValue());
	}

	@Test
	public void amf0ObjectReference()
	{
		// object {a: 1} followed by a reference (marker 7) to object 0
		byte[] bytes = {3, 0, 1, 'a', 0, 0x3f, (byte)0xf0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 7, 0, 0};
		// 0, 0, 9 ends the object (an empty name, then the end marker). 7 with u16 0 then refers
		// back to that object.
		AMFDataList list = new AMFDataList(bytes);
		Assert.assertEquals(2, list.size());
		Assert.assertSame(list.get(0), list.get(1));
	}

	@Test
	public void amf0TypedObjectSkipsItsClassName()
	{
		// typed object (marker 16): u16 length and class name "Foo", then {a: 1}, then the string "x"
		byte[] bytes = {16, 0, 3, 'F', 'o', 'o', 0, 1, 'a', 0, 0x3f, (byte)0xf0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 2, 0, 1, 'x'};
		AMFDataList list = new AMFDataList(bytes);
		Assert.assertEquals(2, list.size());
		Assert.assertEquals(1, list.getObject(0).getInt("a"));
		Assert.assertEquals("x", list.getString(1));
	}

	@Test
	public void amf3IntegersAndStringReferences()
	{
		// AMF3 integers: 29-bit signed, 1-4 bytes; a string written twice is referenced the second time
		byte[] bytes = {0x11, 0x04, 0x05, 0x11, 0x04, (byte)0x81, 0x00, 0x11, 0x04, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
			0x11, 0x09, 0x05, 0x01, 0x06, 0x05, 'h', 'i', 0x06, 0x00};
		// Each 0x11 switches one value to AMF3. 04 05 is 5, 81 00 is 128, and four 0xff bytes are
		// 29 set bits, which read as -1. 09 05 01 is a dense array of 2 with no named keys. 06 05
		// is the inline 2-character "hi", and 06 00 refers back to it.
		AMFDataList list = new AMFDataList(bytes);
		Assert.assertEquals(4, list.size());
		Assert.assertEquals(5, list.getInt(0));
		Assert.assertEquals(128, list.getInt(1));
		Assert.assertEquals(-1, list.getInt(2));
		AMFDataArray array = (AMFDataArray)list.get(3);
		Assert.assertEquals("hi", array.get(0).toString());
		Assert.assertEquals("hi", array.get(1).toString());
	}

	@Test
	public void truncatedDataKeepsWhatWasRead()
	{
		AMFDataList list = new AMFDataList();
		list.add("onStatus");
		list.add(12345.0);
		byte[] bytes = list.serialize();
		// Cutting off the last 3 bytes leaves the number incomplete. It is dropped and the string
		// is kept.
		AMFDataList read = new AMFDataList(bytes, 0, bytes.length - 3);
		Assert.assertEquals(1, read.size());
		Assert.assertEquals("onStatus", read.getString(0));
	}
}
