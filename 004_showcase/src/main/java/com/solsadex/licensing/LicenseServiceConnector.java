package com.solsadex.licensing;

import com.sntl.licensing.LicenseClient;
import com.sntl.licensing.LicensingException;

/**
 * Reaches the licence server through the vendor's client.
 */
public class LicenseServiceConnector {

	private final String licenseServer;

	public LicenseServiceConnector(final String licenseServer) {
		this.licenseServer = licenseServer;
	}

	/**
	 * @return the client holding the granted licence
	 * @throws LicensingException when the server refuses it
	 */
	LicenseClient request(final String feature, final String version) throws LicensingException {
		final LicenseClient client = new LicenseClient(licenseServer);
		client.request(feature, version);
		return client;
	}
}
