package com.melvitix.pe.service.session;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Sessions live in hash belts: a session untouched for the expired time is invalidated and no
 * longer found; a lookup keeps it alive.
 */
public class SessionManagerTest {

	@Test(timeout = 10000)
	public void untouchedSessionExpires() throws Exception {
		SessionManager manager = new SessionManager();
		manager.setExpiredTime(1);
		Session kept = manager.newSession();
		Session dropped = manager.newSession();
		kept.setAttribute("user", "bob");
		// one second over 30 belts: each lookup within it files the session in the freshest belt
		for (int i = 0; i < 12 || ((SessionImpl) dropped).isValid(); i++) {
			Thread.sleep(100);
			assertSame(kept, manager.getSession(kept.getId()));
		}
		assertNull(manager.getSession(dropped.getId()));
		assertFalse(((SessionImpl) dropped).isValid());
		assertSame("bob", manager.getSession(kept.getId()).getAttribute("user"));
	}
}
