package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.stream.StreamTestEnv;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HTTPStreamerSessionsTest
{
	/**
	 * JUnit creates a new instance per test method, so every test gets its own env, sessions and
	 * event list.
	 */
	private StreamTestEnv env = new StreamTestEnv();
	private HTTPStreamerSessions sessions = new HTTPStreamerSessions(env.vhost);
	private List<String> events = new ArrayList<String>();

	@After
	public void tearDown()
	{
		env.close();
	}

	private IHTTPSessionNotify listener = new IHTTPSessionNotify()
	{
		public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
		{
			events.add("create:" + httpSession.getSessionId());
		}

		public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
		{
			events.add("destroy:" + httpSession.getSessionId() + ":" + (appInstance == env.appInstance));
		}
	};

	/**
	 * Every session has a 1000 ms timeout, and its last request time is set to lastRequest.
	 */
	private HTTPStreamerSessionCupertino session(boolean timeout, long lastRequest)
	{
		HTTPStreamerSessionCupertino session = new HTTPStreamerSessionCupertino();
		session.setSessionId(sessions.getNextSessionId(null));
		session.setAppInstance(env.appInstance);
		session.setTimeoutSession(timeout);
		session.setSessionTimeout(1000);
		session.touch(lastRequest);
		sessions.addSession(session);
		return session;
	}

	// a session idle past its timeout is removed, shut down and announced; one that does not time out stays
	@Test
	public void idleSessionsTimeOut()
	{
		sessions.addSessionListener(listener);
		HTTPStreamerSessionCupertino idle = session(true, 5000);
		HTTPStreamerSessionCupertino kept = session(false, 5000);
		sessions.notifySessionCreate(idle);
		Assert.assertNotEquals(idle.getSessionId(), kept.getSessionId());
		Assert.assertSame(idle, sessions.getSession(idle.getSessionId()));
		Assert.assertNull(sessions.getSession(null));

		// At 6000 the idle session has waited exactly 1000 ms, which is not past its timeout. Only
		// 6001 removes it, so the check is strictly greater.
		sessions.checkTimeout(6000);
		Assert.assertSame(idle, sessions.getSession(idle.getSessionId()));
		Assert.assertTrue(idle.isActive());

		sessions.checkTimeout(6001);
		Assert.assertNull(sessions.getSession(idle.getSessionId()));
		Assert.assertFalse(idle.isActive());
		Assert.assertSame(kept, sessions.getSession(kept.getSessionId()));
		// Only the idle session is announced. Its destroy event carries env.appInstance, and the
		// kept session produces no event.
		Assert.assertEquals(Arrays.asList("create:" + idle.getSessionId(), "destroy:" + idle.getSessionId() + ":true"), events);

		// With the listener removed, timeouts still remove sessions but announce nothing, so the
		// event count stays at 2.
		sessions.removeSessionListener(listener);
		kept.setTimeoutSession(true);
		// kept now times out: 7000 - 5000 = 2000 ms idle, above its 1000 ms timeout.
		sessions.checkTimeout(7000);
		Assert.assertNull(sessions.getSession(kept.getSessionId()));
		Assert.assertEquals(2, events.size());
	}

	// a free numeric id asked for is kept; one in use or not numeric gets a new id; an origin id maps to one session id
	@Test
	public void sessionIds()
	{
		HTTPStreamerSessionCupertino used = session(false, 0);
		// A numeric id that no session uses is returned as given.
		Assert.assertEquals("123456", sessions.getNextSessionId("123456"));
		Assert.assertNotEquals(used.getSessionId(), sessions.getNextSessionId(used.getSessionId()));
		Assert.assertTrue(sessions.getNextSessionId("abc").matches("[0-9]+"));

		String a = sessions.httpOriginIdToSessionId("origin-a");
		// The same origin id always maps to the same session id.
		Assert.assertEquals(a, sessions.httpOriginIdToSessionId("origin-a"));
		Assert.assertNotEquals(a, sessions.httpOriginIdToSessionId("origin-b"));
	}
}
