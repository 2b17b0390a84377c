/*
 * Stores environments as a JSON array in a data file and answers two actions: 'get' returns the
 * environment with a given uuid, and 'add' inserts or replaces one and returns the whole updated
 * array. Other actions leave the response empty.
 */
package com.solsadex.showcase.servlet;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.showcase.application.ApplicationPaths;
import com.solsadex.showcase.util.Util;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Date;
import java.util.Iterator;

@WebServlet(name = "/environments", urlPatterns = { "/servlet/environments" })
public class EnvironmentsServlet extends AbstractDataServlet {

	private static final LoggerIF LOGGER = Logger.getLogger(EnvironmentsServlet.class);
	
	public EnvironmentsServlet() {
		super(ApplicationPaths.getEnvironmentsFile());
	}
	
	@Override
	final void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		final String action = request.getParameter("action");
		final String uuid = request.getParameter("uuid");
		LOGGER.debug(String.format("action : %s, uuid : %s", action, uuid));
		switch (action) {
		case "get": {
			ServletUtil.writeJsonInHttpResponse(response, get(uuid));
			break;
		}
		case "add": {
			final String environment = request.getParameter("environment");
			ServletUtil.writeJsonInHttpResponse(response, add(environment));
			break;
		}
		default:
			break;
		}
	}
	
	// Linear search returning the first entry whose uuid matches. With no match or an empty array
	// the result is an empty JSON object {} rather than an error. Every entry must carry a string
	// uuid.
	private JsonObject get(String uuid) throws IOException {
		final JsonArray environments = get();
		final Iterator<JsonValue> i = environments.iterator();
		while (i.hasNext()) {
			final JsonObject environmentJO = (JsonObject) i.next();
			final String environmentUuid = environmentJO.getString("uuid");
			if (uuid.equals(environmentUuid)) {
				return environmentJO;
			}
		}
		return Json.createObjectBuilder().build();
	}
	
	private JsonArray get() throws IOException {
		return Util.getJsonArray(dataFile);
	}
	
	// Synchronized, so concurrent adds on this instance cannot overwrite each other's
	// read-modify-write. Each stored entry whose uuid equals the incoming one is replaced, in
	// place, by the incoming object stamped with the current epoch milliseconds; with no match the
	// stamped object is appended. The incoming uuid is only read while existing entries are
	// compared, so with an empty array an object without a uuid is still stored.
	private synchronized JsonArray add(String environment) throws IOException {
		try (JsonReader jr = Json.createReader(new StringReader(environment))) {
			final JsonObject environmentJo = jr.readObject();
			final JsonArray environments = get();
			final JsonArrayBuilder jab = Json.createArrayBuilder();
			final Iterator<JsonValue> i = environments.iterator();
			// an environment with the same uuid is replaced in place, otherwise it is appended
			boolean replaced = false;
			while (i.hasNext()) {
				final JsonObject jo = (JsonObject) i.next();
				if (environmentJo.getString("uuid").equals(jo.getString("uuid"))) {
					final JsonObjectBuilder job = Json.createObjectBuilder(environmentJo);
					job.add("time", new Date().getTime());
					jab.add(job);
					replaced = true;
				} else jab.add(jo);
			}
			if (!replaced) {
				final JsonObjectBuilder job = Json.createObjectBuilder(environmentJo);
				job.add("time", new Date().getTime());
				jab.add(job);
			}
			final JsonArray ja = jab.build();
			// Creates the data file on the first add.
			if (!Files.exists(dataFile)) {
				Files.createFile(dataFile);
			}
			Util.writeJsonArray(dataFile, ja);
			return ja;
		}
	}
	
}
