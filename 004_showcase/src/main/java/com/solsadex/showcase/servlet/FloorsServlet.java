/*
 * Serves the floor records kept as one JSON array in a data file, choosing the work by the
 * "action" request parameter: list the records, append one, change one's visibility, remove one,
 * or hand out a new UUID. Each change reads the whole array, rebuilds it with a builder, writes it
 * back to the same file and returns the new array, which is sent back as JSON. The changing
 * methods are synchronized on the servlet instance, so their read-modify-write steps do not
 * interleave within that instance. Removing a record also deletes its texture images, and only for
 * paths that resolve inside the floors directory.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * The servlet answers at /servlet/floors.
 */
@WebServlet(name = "/floors", urlPatterns = "/servlet/floors")
public class FloorsServlet extends AbstractDataServlet {

	private static final LoggerIF LOGGER = Logger.getLogger(FloorsServlet.class);

	public FloorsServlet() {
		// The base class keeps this path as dataFile, the single file that every read and write
		// below uses.
		super(ApplicationPaths.getFloorsFile());
	}

	/**
	 * Processes requests for both HTTP <code>GET</code> and <code>POST</code>
	 * methods.
	 *
	 * @param request  servlet request
	 * @param response servlet response
	 * @throws IOException      if an I/O error occurs
	 */
	@Override
	final void processRequest(final HttpServletRequest request, final HttpServletResponse response)
			throws IOException {
		// Only updateVisibility and remove read uuid; the other actions ignore it.
		String action = request.getParameter("action");

		String uuid = request.getParameter("uuid");
		try {
			switch (action) {
			case "add":
				String floor = request.getParameter("floor");
				// The floor parameter must hold the text of one JSON object; the reply is the
				// whole updated array, not just the new record.
				ServletUtil.writeJsonInHttpResponse(response, add(floor));
				break;
			case "getFloorUuid":
				// The UUID is generated and returned without being stored anywhere.
				writeResponse(response, Util.getUUID());
				break;
			case "get":
				ServletUtil.setApplicationJsonContentType(response);
				JsonArray floors = getFloors();
				try (JsonWriter jw = Json.createWriter(response.getWriter())) {
					jw.writeArray(floors);
				}
				break;
			case "updateVisibility":
				// Boolean.valueOf gives true only for "true" in any letter case, so a missing or
				// other value hides the floor.
				Boolean visible = Boolean.valueOf(request.getParameter("visible"));
				ServletUtil.writeJsonInHttpResponse(response, updateVisibility(uuid, visible.booleanValue()));
				break;
			case "remove":
				ServletUtil.writeJsonInHttpResponse(response, remove(uuid));
				break;
			default:
				// Any action not matched above is passed to the inherited GET handling.
				super.doGet(request, response);
			}
		} catch (IOException | ServletException e) {
			// The error is logged with its action and becomes a 500 reply carrying the exception
			// message.
			LOGGER.error(String.format("Error during action : %s", action), e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	/**
	 * Reads the same file as getFloors.
	 */
	private JsonArray get() throws IOException {
		return Util.getJsonArray(dataFile);
	}

	private synchronized JsonArray add(String floor) throws IOException {
		try (JsonReader jr = Json.createReader(new StringReader(floor))) {
			JsonObject floorJo = jr.readObject();
			JsonArray floors = get();
			JsonArrayBuilder jab = Json.createArrayBuilder();
			// Each stored element is cast to JsonObject, so every entry in the file must be a JSON
			// object.
			Iterator<JsonValue> i = floors.iterator();
			while (i.hasNext()) {
				JsonObject jo = (JsonObject) i.next();
				jab.add(jo);
			}
			// JsonObjectBuilder.add replaces a key that is already present, so time, uuid and
			// visible sent by the client are overwritten; time is milliseconds since the epoch.
			JsonObjectBuilder job = Json.createObjectBuilder(floorJo);
			job.add("time", (new Date()).getTime());
			job.add("uuid", Util.getUUID());
			job.add("visible", true);
			jab.add(job);
			JsonArray ja = jab.build();
			// The data file is created if it does not exist yet, before the array is written to
			// it.
			if (!Files.exists(dataFile)) {
				Files.createFile(dataFile);
			}
			Util.writeJsonArray(dataFile, ja);
			return ja;
		}
	}

	private JsonArray getFloors() throws IOException {
		return Util.getJsonArray(dataFile);
	}

	/**
	 * Only entries whose "uuid" equals the argument get their "visible" replaced; the others are
	 * copied as they are, and if none match, the file is rewritten unchanged. The uuid argument
	 * must be non-null, and each entry must carry a string "uuid".
	 */
	private synchronized JsonArray updateVisibility(final String uuid, final boolean visible) throws IOException {
		JsonArray floors = getFloors();
		JsonArrayBuilder floorsJA = Json.createArrayBuilder();
		Iterator<JsonValue> i = floors.iterator();
		while (i.hasNext()) {
			JsonObject floorJO = (JsonObject) i.next();
			String floorUuid = floorJO.getString("uuid");
			if (!uuid.equals(floorUuid)) {
				floorsJA.add(floorJO);
				continue;
			}
			JsonObjectBuilder job = Json.createObjectBuilder(floorJO);
			job.add("visible", visible);
			floorsJA.add(job.build());
		}
		JsonArray ja = floorsJA.build();
		Util.writeJsonArray(dataFile, ja);
		return ja;
	}

	/**
	 * Every entry whose uuid matches is left out of the rebuilt array, and its image files are
	 * deleted first.
	 */
	private synchronized JsonArray remove(final String uuid) throws IOException {
		JsonArrayBuilder floorsJA = Json.createArrayBuilder();
		JsonArray floors = getFloors();
		Iterator<JsonValue> i = floors.iterator();
		while (i.hasNext()) {
			JsonObject floorJO = (JsonObject) i.next();
			String floorUuid = floorJO.getString("uuid");
			if (uuid.equals(floorUuid)) {
				List<Path> toDelete = new ArrayList<>();
				// The directory is made absolute and normalized, so it serves as the root for the
				// containment check below.
				Path floorsImagesPath = ApplicationPaths.getFloorsDirectory().toAbsolutePath().normalize();
				// "diffuse" must be present, since getString fails on a missing key; the other
				// texture keys are added only when present.
				toDelete.add(floorsImagesPath.resolve(floorJO.getString("diffuse")));
				if (Objects.nonNull(floorJO.get("normal")))
					toDelete.add(floorsImagesPath.resolve(floorJO.getString("normal")));
				if (Objects.nonNull(floorJO.get("displacement")))
					toDelete.add(floorsImagesPath.resolve(floorJO.getString("displacement")));
				if (Objects.nonNull(floorJO.get("ambientOcclusion")))
					toDelete.add(floorsImagesPath.resolve(floorJO.getString("ambientOcclusion")));
				if (Objects.nonNull(floorJO.get("specular")))
					toDelete.add(floorsImagesPath.resolve(floorJO.getString("specular")));
				if (Objects.nonNull(floorJO.get("opacity")))
					toDelete.add(floorsImagesPath.resolve(floorJO.getString("opacity")));
				toDelete.forEach(f -> {
					try {
						Path floorFile = f.normalize();
						// The normalized path must lie strictly below the directory. For example,
						// "../x.png" normalizes outside it and is only logged, and an empty name
						// resolves to the directory itself and is skipped.
						if (!floorFile.equals(floorsImagesPath) && floorFile.startsWith(floorsImagesPath)) {
							Files.delete(floorFile);
						} else {
							LOGGER.warn(String.format("floor file '%s' is not in the floors directory", f));
						}
					} catch (IOException ioe) {
						// A failed deletion, such as a file already gone, is only logged, so the
						// other files and the record removal still go ahead.
						LOGGER.error(ioe);
					}
				});
				continue;
			}
			floorsJA.add(floorJO);
		}
		JsonArray ja = floorsJA.build();
		Util.writeJsonArray(dataFile, ja);
		return ja;
	}
}
