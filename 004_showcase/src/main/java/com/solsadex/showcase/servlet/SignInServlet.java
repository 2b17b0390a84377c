/*
 * Forwards by action: signIn goes to the session servlet and getTheme to the options servlet,
 * while any other action produces an empty response.
 */
package com.solsadex.showcase.servlet;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.showcase.Constants;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

@WebServlet(name = "/signIn", urlPatterns = "/servlet/signIn")
@MultipartConfig(fileSizeThreshold = Constants.FILE_SIZE_THRESHOLD, maxFileSize = Constants.MAX_FILE_SIZE, maxRequestSize = Constants.MAX_REQUEST_SIZE)
public class SignInServlet extends HttpServlet {
	private static final LoggerIF LOGGER = Logger.getLogger(SignInServlet.class);

	public SignInServlet() {
		super();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processRequest(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processRequest(req, resp);
	}

	private void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		RequestDispatcher rd;

		String action = request.getParameter("action");
		LOGGER.debug(String.format("action : %s", action));

		switch (action) {
		case "signIn":
			// The dispatcher path is relative, so from /servlet/signIn it resolves to
			// /servlet/session; forward passes the same request, so the target sees action=signIn
			// again and can still read the unread body.
			rd = request.getRequestDispatcher("session");
			rd.forward(request, response);
			break;
		case "getTheme":
			rd = request.getRequestDispatcher("options");
			rd.forward(request, response);
			break;
		default:
			break;
		}
	}
}
