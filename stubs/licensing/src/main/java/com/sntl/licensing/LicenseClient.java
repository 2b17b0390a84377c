package com.sntl.licensing;

/**
 * Stand-in for the licence vendor's client (not served by any registry). It stands for a licence
 * server that grants nothing: every request is refused, always.
 */
public class LicenseClient {

    private final String server;

    public LicenseClient(final String server) {
        this.server = server;
    }

    /**
     * Asks the server for one licence of the feature at the given version; once granted, it is held
     * by this client until {@link #release()}.
     *
     * @throws LicensingException always: the stand-in server refuses every request
     */
    public void request(final String feature, final String version) throws LicensingException {
        throw new LicensingException(String.format("licence server %s refused feature %s version %s", server, feature, version));
    }

    /** @return true for a named-user licence; only a granted licence has one */
    public boolean isNamed() {
        throw new IllegalStateException("no licence granted");
    }

    /** @return how many licences of the feature the server holds; only a granted licence has one */
    public int getLicensesNumber() {
        throw new IllegalStateException("no licence granted");
    }

    /** gives the granted licence back; only a granted licence has one */
    public void release() {
        throw new IllegalStateException("no licence granted");
    }
}
