/*
 * Requests licences from the server through the connector, always for the feature version given at
 * construction, and keeps each granted client under its session id until that session is released.
 * A refused request is logged as a warning and gives a License with no client, which is not
 * recorded. The License view returned to callers releases through the service, so the map entry
 * and the server's licence go together. releaseAll releases every recorded session.
 */
package com.solsadex.licensing;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.sntl.licensing.LicenseClient;
import com.sntl.licensing.LicensingException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Licences of the sessions, asked for the kernel's feature version and kept until released.
 */
public class LicenseService {

	private static final LoggerIF LOGGER = Logger.getLogger(LicenseService.class);

	private final LicenseServiceConnector connector;
	private final String featuresVersion;
	/**
	 * Only granted requests enter this map. Release removes the entry, so a second release of the
	 * same session finds nothing.
	 */
	private final Map<String, LicenseClient> granted = new ConcurrentHashMap<>();

	public LicenseService(final LicenseServiceConnector connector, final String featuresVersion) {
		this.connector = connector;
		this.featuresVersion = featuresVersion;
	}

	/**
	 * @return the licence of the session; not valid when the server refused it
	 */
	public LicenseIF getLicense(final String sessionId, final String feature) {
		try {
			// The connector throws LicensingException when the server refuses, so nothing reaches
			// the map in that case.
			final LicenseClient client = connector.request(feature, featuresVersion);
			granted.put(sessionId, client);
			return new License(sessionId, client);
		} catch (LicensingException ex) {
			LOGGER.warn(String.format("Licence %s %s refused for session %s", feature, featuresVersion, sessionId), ex);
			// A null client is what marks the licence as not valid.
			return new License(sessionId, null);
		}
	}

	public void release(final String sessionId) {
		// The entry is removed before the client is released, so a repeated or concurrent call for
		// the session gets null and does nothing.
		final LicenseClient client = granted.remove(sessionId);
		if (client != null) {
			client.release();
		}
	}

	public void releaseAll() {
		// The key set of a ConcurrentHashMap iterates weakly consistently, so release can remove
		// each key during this forEach without an exception.
		granted.keySet().forEach(this::release);
	}

	private final class License implements LicenseIF {
		private final String sessionId;
		private final LicenseClient client;

		private License(final String sessionId, final LicenseClient client) {
			this.sessionId = sessionId;
			this.client = client;
		}

		@Override
		public boolean isValid() {
			return client != null;
		}

		@Override
		public boolean isNamed() {
			// isValid is checked first, so an invalid licence answers false and 0 below without
			// touching the null client.
			return isValid() && client.isNamed();
		}

		@Override
		public int licensesNumber() {
			return isValid() ? client.getLicensesNumber() : 0;
		}

		@Override
		public void release() {
			// This goes through the service, not the client, so the session's map entry is dropped
			// as well.
			LicenseService.this.release(sessionId);
		}
	}
}
