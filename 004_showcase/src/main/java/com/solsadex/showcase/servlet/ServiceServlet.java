package com.solsadex.showcase.servlet;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.showcase.Constants;
import com.solsadex.showcase.util.FileLocker;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

@WebServlet(name = "/service", urlPatterns = "/servlet/service")
@MultipartConfig(fileSizeThreshold = Constants.FILE_SIZE_THRESHOLD, maxFileSize = Constants.MAX_FILE_SIZE, maxRequestSize = Constants.MAX_REQUEST_SIZE)
public class ServiceServlet extends HttpServlet {

	private static final LoggerIF LOGGER = Logger.getLogger(ServiceServlet.class);

	public ServiceServlet() {
	}

	/**
	 * Handles the HTTP
	 * <code>GET</code> method.
	 *
	 * @param req  servlet request
	 * @param resp servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException      if an I/O error occurs
	 */
	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		processRequest(req, resp);
	}

	/**
	 * Handles the HTTP
	 * <code>POST</code> method.
	 *
	 * @param req  servlet request
	 * @param resp servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException      if an I/O error occurs
	 */
	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		processRequest(req, resp);
	}

	/**
	 * Processes requests for both HTTP
	 * <code>GET</code> and
	 * <code>POST</code> methods.
	 *
	 * @param request  servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException      if an I/O error occurs
	 */
	private void processRequest(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		String action = request.getParameter("action");
		String uuid = request.getParameter("uuid");
		LOGGER.debug(String.format("action : %s, uuid : %s", action, uuid));
		switch (action) {
		case "deploy":
			RequestDispatcher rd = request.getRequestDispatcher("deployment");
			rd.forward(request, response);
			break;
		case "isLocked":
		case "isDeployed":
			rd = request.getRequestDispatcher("models");
			rd.forward(request, response);
			break;
		case "upload":
			FileLocker.lock("models");
			rd = request.getRequestDispatcher("upload");
			rd.forward(request, response);
			break;
		default:
		}
	}
}
