/*
 * Shared constants for reaching a WildFly server: directory property keys, JNDI lookup names, the
 * naming-client factory class and default connection settings.
 */
package com.solsadex.basicee.wildfly;

public class Constants {

	/**
	 * Keys of WildFly system properties that hold the server's temp, log and base directories.
	 */
	public static final String JBOSS_SERVER_TEMP_DIR = "jboss.server.temp.dir";
	public static final String JBOSS_SERVER_LOG_DIR = "jboss.server.log.dir";
	public static final String JBOSS_SERVER_BASE_DIR = "jboss.server.base.dir";
	public static final String REMOTE_HTTP_SCHEME = "remote+http";
	public static final String INITIAL_CONTEXT_FACTORY = "org.wildfly.naming.client.WildFlyInitialContextFactory";
	public static final String REMOTE_CONNECTION_FACTORY = "jms/RemoteConnectionFactory";
	public static final String CONNECTION_FACTORY = "java:/ConnectionFactory";
	/**
	 * Reuses the remote+http constant, so the default scheme changes along with it.
	 */
	public static final String DEFAULT_SCHEME = REMOTE_HTTP_SCHEME;
	public static final String DEFAULT_HOST = "localhost";
	public static final int DEFAULT_PORT = 8080;
	public static final String DEFAULT_PATH = "";
	public static final String DEFAULT_MANAGED_SCHEDULER_EXECUTOR = "java:jboss/ee/concurrency/scheduler/default";
	
	/**
	 * The private constructor stops instances from being made, since the class has only static
	 * fields.
	 */
	private Constants() {
		
	}
}
