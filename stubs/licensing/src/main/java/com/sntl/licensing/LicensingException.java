package com.sntl.licensing;

/**
 * Stand-in for the licence vendor's client (not served by any registry): the failure of a licence
 * request.
 */
public class LicensingException extends Exception {
    private static final long serialVersionUID = 1L;

    public LicensingException(final String message) {
        super(message);
    }
}
