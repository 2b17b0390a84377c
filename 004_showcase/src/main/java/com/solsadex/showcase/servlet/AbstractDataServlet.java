package com.solsadex.showcase.servlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Base of the servlets that work on one JSON data file: GET and POST both go to processRequest.
 */
abstract class AbstractDataServlet extends AbstractPartsServlet {

	protected final Path dataFile;

	protected AbstractDataServlet(Path dataFile) {
		this.dataFile = dataFile;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
