package com.solsadex.showcase.servlet;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;

/**
 * Base of the servlets that work on one JSON data file.
 */
abstract class AbstractDataServlet extends HttpServlet {

	private static final LoggerIF LOGGER = Logger.getLogger(AbstractDataServlet.class);

	protected final Path dataFile;

	abstract void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException;

	protected AbstractDataServlet(Path dataFile) {
		this.dataFile = dataFile;
	}

	protected void writeResponse(HttpServletResponse response, String responseText) throws IOException {
		ServletUtil.setTextPlainContentType(response);
		try(final PrintWriter pw = response.getWriter()) {
			pw.write(responseText);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			processRequest(request, response);
		} catch (IOException e) {
			LOGGER.warn(e);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
