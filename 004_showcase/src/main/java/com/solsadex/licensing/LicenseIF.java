package com.solsadex.licensing;

/**
 * A licence asked for one session: valid when the licence server granted it.
 */
public interface LicenseIF {

	boolean isValid();

	/**
	 * @return true for a named-user licence, false for a floating one
	 */
	boolean isNamed();

	/**
	 * @return how many licences of the feature the server holds
	 */
	int licensesNumber();

	/**
	 * Gives the licence back to the server.
	 */
	void release();
}
