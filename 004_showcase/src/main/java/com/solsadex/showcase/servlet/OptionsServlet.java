/*
 * Reads and writes the application options, held as a single JSON object in a data file, choosing
 * the work by the "action" parameter. It can return the whole object, return just the theme name,
 * replace the object, or purge leases older than a given number of days. An unmatched action
 * writes no body.
 */
package com.solsadex.showcase.servlet;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.showcase.application.ApplicationInfos;
import com.solsadex.showcase.application.ApplicationPaths;
import com.solsadex.showcase.util.Util;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.StringReader;

@WebServlet(name = "/options", urlPatterns = "/servlet/options")
public class OptionsServlet extends AbstractDataServlet {

	private static final LoggerIF LOGGER = Logger.getLogger(OptionsServlet.class);

	public OptionsServlet() {
		super(ApplicationPaths.getOptionsFile());
	}

	/**
	 * Processes requests for both HTTP
	 * <code>GET</code> and
	 * <code>POST</code> methods.
	 *
	 * @param request  servlet request
	 * @param response servlet response
	 * @throws IOException      if an I/O error occurs
	 */
	@Override
	final void processRequest(final HttpServletRequest request, final HttpServletResponse response)
			throws IOException {
		String action = request.getParameter("action");
		String uuid = request.getParameter("uuid");
		LOGGER.debug(String.format("action : %s, uuid : %s", action, uuid));
		// Unlike the floors and palettes servlets, an unknown action is not passed to the base
		// class and leaves the response empty.
		switch (action) {
		case "get":
			ServletUtil.writeJsonInHttpResponse(response, get());
			break;
		case "getTheme":
			writeResponse(response, getTheme());
			break;
		case "save":
			String options = request.getParameter("options");
			// The posted object replaces the whole file; keys it omits are not kept from the old
			// options.
			save(options);
			response.setContentType("text/plain");
			// Flushing the empty text/plain body commits the response as a bare acknowledgement.
			response.getOutputStream().flush();
			break;
		case "resetLeases":
			String nbDays_Param = request.getParameter("nbDays");
			try {
				// A missing or non-numeric nbDays is only logged, and the reply below is still the
				// same empty success.
				int nbDays = Integer.parseInt(nbDays_Param);
				LOGGER.debug(String.format("Purging leases older than %d days", nbDays));
				ApplicationInfos.purgeLeases(nbDays);
				LOGGER.debug("Purged");
			} catch (NumberFormatException ex) {
				LOGGER.error("Error while purging leases", ex);
			}
			response.setContentType("text/plain");
			response.getOutputStream().flush();
			break;
		default:
		}
	}

	private String getTheme() throws IOException {
		JsonObject options = Util.getJsonObject(dataFile);
		// When the options have no "theme" key, "light-theme" is returned.
		return options.getString("theme", "light-theme");
	}

	private JsonObject get() throws IOException {
		return Util.getJsonObject(dataFile);
	}

	private void save(final String options) throws IOException {
		try (JsonReader jr = Json.createReader(new StringReader(options))) {
			JsonObject jo = jr.readObject();
			Util.writeJsonObject(dataFile, jo);
		}
	}
}
