/*
 * Looks up a managed scheduled executor by JNDI name through a typed lookup. An unbound name
 * throws NamingException, and an object of another type throws ClassCastException.
 */
package com.solsadex.basicee.wildfly;

import com.solsadex.basic.naming.NamingUtil;

import jakarta.enterprise.concurrent.ManagedScheduledExecutorService;

import javax.naming.Context;
import javax.naming.NamingException;

public class WildflyHelper {

	/**
	 * @param name JNDI name, e.g. {@link Constants#DEFAULT_MANAGED_SCHEDULER_EXECUTOR}
	 */
	public static ManagedScheduledExecutorService getManagedScheduledExecutorService(final Context context, final String name)
			throws NamingException {
		return NamingUtil.lookup(context, name, ManagedScheduledExecutorService.class);
	}

	private WildflyHelper() {
	}
}
