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
		buffer = new byte[count + STEP];
	}

	@Override
	public void increment() throws IOException {
		write();
		offset++;
	}

	@Override
	public void complete() throws IOException {
		write();
	}

	@Override
	public void error(final String message) throws IOException {
		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
	}

	private void write() throws IOException {
		int len;
		if ((offset > buffer.length) || (STEP + offset > buffer.length)) {
			len = buffer.length - offset;
			if (len < 0)
				len = 0;
		} else {
			len = STEP;
		}
		response.getOutputStream().write(buffer, offset, len);
		response.getOutputStream().flush();
	}
}
