package com.solsadex.showcase.servlet;

import com.solsadex.showcase.ProgressionIF;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

class ProgressionImpl implements ProgressionIF {

	private static final int STEP = 1;
	private final HttpServletResponse response;
	private byte[] buffer;
	private int offset = 0;

	public ProgressionImpl(final HttpServletResponse response) {
		this.response = response;
	}

	/**
	 * Called to initialize the progression
	 *
	 * @param count number of progression steps
	 */
	@Override
	public void initialize(final int count, final String message) {
		ServletUtil.setApplicationOctetStreamContentType(response);
		response.setContentLength(count);
		if (message != null)
			response.setHeader("progression", message);
		buffer = new byte[count];
	}

	@Override
	public void increment() throws IOException {
		write(STEP);
	}

	/**
	 * Writes what is left of the announced count, so that the answer is as long as its Content-Length.
	 */
	@Override
	public void complete() throws IOException {
		write(buffer.length - offset);
	}

	@Override
	public void error(final String message) throws IOException {
		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
	}

	private void write(final int step) throws IOException {
		final int len = Math.max(0, Math.min(step, buffer.length - offset));
		response.getOutputStream().write(buffer, offset, len);
		response.getOutputStream().flush();
		offset += len;
	}
}
