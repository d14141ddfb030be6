package com.lanteza.wms.server;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * An IoSession with attributes, whose writes are collected in a list; what else is asked answers null, 0 or false.
 */
public class TestIoSession implements InvocationHandler
{
	public final Map<String, Object> attributes = new HashMap<String, Object>();
	public final List<Object> written = new ArrayList<Object>();
	/**
	 * Every IoSession call on this proxy lands in invoke below.
	 */
	public final IoSession session = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[] {IoSession.class}, this);

	public Object invoke(Object proxy, Method method, Object[] args)
	{
		String name = method.getName();
		if (name.equals("getAttribute"))
			return attributes.get(args[0]);
		// With no value argument the attribute is stored as TRUE. The previous value is returned,
		// as Map.put returns it.
		if (name.equals("setAttribute"))
			return attributes.put((String)args[0], args.length > 1 ? args[1] : Boolean.TRUE);
		// A write is recorded and then falls through to the return-type defaults. hashCode and
		// equals go by identity, so the proxy works as a map key.
		if (name.equals("write"))
			written.add(args[0]);
		else if (name.equals("hashCode"))
			return System.identityHashCode(proxy);
		else if (name.equals("equals"))
			return proxy == args[0];
		// Unhandled primitive returns must not be null, or unboxing throws. Other primitive types
		// are not covered here.
		Class<?> type = method.getReturnType();
		if (type == boolean.class)
			return false;
		if (type == int.class)
			return 0;
		if (type == long.class)
			return 0L;
		return null;
	}
}
