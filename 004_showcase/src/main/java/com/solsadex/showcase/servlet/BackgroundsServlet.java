/*
 * Keeps the list of backgrounds as a JSON array in a data file and serves it through an action
 * parameter: adding an entry, issuing a fresh UUID, listing, toggling visibility and removing.
 * Each change reads the whole array, rebuilds it with the change applied, writes it back and
 * answers with the new array as JSON. The mutating methods are synchronized on the servlet
 * instance, so their read-modify-write cycles do not interleave within it. Removing a background
 * whose type is not 'color' also deletes its file from the backgrounds directory.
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
import jakarta.json.JsonWriter;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Iterator;

@WebServlet(name = "/backgrounds", urlPatterns = { "/servlet/backgrounds" })
public class BackgroundsServlet extends AbstractDataServlet {

	private static final LoggerIF LOGGER = Logger.getLogger(BackgroundsServlet.class);
	
	public BackgroundsServlet() {
		super(ApplicationPaths.getBackgroundsFile());
	}

	@Override
	final void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		final String action = request.getParameter("action");
		// The uuid is read for every action but only used by updateVisibility and remove.
		final String uuid = request.getParameter("uuid");
		try {
			switch (action) {
				case "add":
					final String background = request.getParameter("background");
					ServletUtil.writeJsonInHttpResponse(response, add(background));
					break;
				case "getBackgroundUuid":
					// Only hands out a UUID and stores nothing; add assigns its own uuid whatever
					// the client sends.
					writeResponse(response, Util.getUUID());
					break;
				case "get":
					ServletUtil.setApplicationJsonContentType(response);
					final JsonArray backgrounds = getBackgrounds();
					try (final JsonWriter jw = Json.createWriter(response.getWriter())) {
						jw.writeArray(backgrounds);
					}
					break;
				case "updateVisibility":
					// Boolean.valueOf yields true only for 'true' in any letter case; a missing or
					// different value gives false.
					final Boolean visible = Boolean.valueOf(request.getParameter("visible"));
					ServletUtil.writeJsonInHttpResponse(response, updateVisibility(uuid, visible.booleanValue()));
					break;
				case "remove":
					ServletUtil.writeJsonInHttpResponse(response, remove(uuid));
					break;
				default:
					super.doGet(request, response);
					break;
			}
		} catch (IOException | ServletException e) {
			LOGGER.error("Error during action : " + action, e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
	
	// Reads the same array from dataFile as getBackgrounds.
	private JsonArray get() throws IOException {
		return Util.getJsonArray(dataFile);
	}
	
	// The posted text must be a single JSON object. Existing entries are copied in order and the
	// new one is appended last; JsonObjectBuilder.add replaces names that already exist, so any
	// time, uuid or visible sent by the client is overwritten with the current epoch milliseconds,
	// a new UUID and true.
	private synchronized JsonArray add(String background) throws IOException {
		try (JsonReader jr = Json.createReader(new StringReader(background))) {
			final JsonObject backgroundJo = jr.readObject();
			final JsonArray backgrounds = get();
			final JsonArrayBuilder jab = Json.createArrayBuilder();
			final Iterator<JsonValue> i = backgrounds.iterator();
			while (i.hasNext()) {
				final JsonObject jo = (JsonObject) i.next();
				jab.add(jo);
			}
			final JsonObjectBuilder job = Json.createObjectBuilder(backgroundJo);
			job.add("time", new Date().getTime());
			job.add("uuid", Util.getUUID());
			job.add("visible", true);
			jab.add(job);
			final JsonArray ja = jab.build();
			// The data file is created when missing, before the array is written.
			if (!Files.exists(dataFile)) {
				Files.createFile(dataFile);
			}
			Util.writeJsonArray(dataFile, ja);
			return ja;
		}
	}

	private JsonArray getBackgrounds() throws IOException {
		return Util.getJsonArray(dataFile);
	}

	// Every entry whose uuid equals the given one gets its visible flag replaced, several if uuids
	// repeat, and all entries keep their positions. With no match the array is written back
	// unchanged. Each entry must carry a string uuid.
	private synchronized JsonArray updateVisibility(String uuid, boolean visible) throws IOException {
		final JsonArray backgrounds = getBackgrounds();
		final JsonArrayBuilder backgroundsJA = Json.createArrayBuilder();
		final Iterator<JsonValue> i = backgrounds.iterator();
		while (i.hasNext()) {
			final JsonObject backgroundJO = (JsonObject)i.next();
			final String backgroundUuid = backgroundJO.getString("uuid");
			if (!uuid.equals(backgroundUuid)) {
				backgroundsJA.add(backgroundJO);
			} else {
					final JsonObjectBuilder j = Json.createObjectBuilder(backgroundJO);
					j.add("visible", visible);
					backgroundsJA.add(j.build());
				}
			}
		final JsonArray ja = backgroundsJA.build();
		Util.writeJsonArray(dataFile, ja);
		return ja;
	}

	// Matching entries are dropped from the array, and every entry needs string uuid and type
	// fields because both are read before comparing.
	private synchronized JsonArray remove(String uuid) throws IOException {
		final JsonArray backgrounds = getBackgrounds();
		final JsonArrayBuilder backgroundsJA = Json.createArrayBuilder();
		final Iterator<JsonValue> i = backgrounds.iterator();
		while (i.hasNext()) {
			final JsonObject backgroundJO = (JsonObject)i.next();
			final String backgroundUuid = backgroundJO.getString("uuid");
			final String backgroundType = backgroundJO.getString("type");
			if (uuid.equals(backgroundUuid)) {
					// For any type other than 'color', value names a file inside the backgrounds
					// directory that is deleted; a value resolving to the directory itself or
					// outside it is only logged, and the entry is still dropped.
					if (!"color".equals(backgroundType)) {
						final Path backgroundsDir = ApplicationPaths.getBackgroundsDirectory().toAbsolutePath().normalize();
						final Path backgroundFile = backgroundsDir.resolve(backgroundJO.getString("value")).normalize();
						if (!backgroundFile.equals(backgroundsDir) && backgroundFile.startsWith(backgroundsDir)) {
							// Files.delete throws when the file does not exist, and the
							// IOException propagates before the array is written, so the entry
							// stays in the data file and the client gets a 500.
							Files.delete(backgroundFile);
						} else {
							LOGGER.warn(String.format("background file '%s' is not in the backgrounds directory", backgroundJO.getString("value")));
						}
					}
				} else {
					backgroundsJA.add(backgroundJO);
				}
			}
		final JsonArray ja = backgroundsJA.build();
		Util.writeJsonArray(dataFile, ja);
		return ja;
	}

}
