/*
 * Progress callback: initialize takes a step count and description, and increment, complete and
 * error may each throw IOException.
 */
package com.solsadex.showcase;

import java.io.IOException;

public interface ProgressionIF {

    public void initialize(int steps, String description);

    public void increment() throws IOException;

    public void complete() throws IOException;

    public void error(String message) throws IOException;
}
