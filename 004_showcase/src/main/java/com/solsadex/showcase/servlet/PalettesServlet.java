/*
 * Manages palette items stored as one JSON array in a data file. A POST with action "add" imports
 * a temporary XML palette through PaletteUtil and streams progress bytes through ProgressionImpl,
 * while the other actions list items or remove a palette. An item's "informations.paletteInfos" is
 * either one object, for a single palette, or an array of palette entries. Removing a palette
 * deletes single-palette items along with their pictures, and only strips the id from items that
 * list several palettes.
 */
package com.solsadex.showcase.servlet;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.showcase.ProgressionIF;
import com.solsadex.showcase.application.ApplicationPaths;
import com.solsadex.showcase.util.FileLocker;
import com.solsadex.showcase.util.PaletteUtil;
import com.solsadex.showcase.util.Util;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;

@WebServlet(name = "/palettes", urlPatterns = "/servlet/palettes")
public class PalettesServlet extends AbstractDataServlet {

	private static final LoggerIF LOGGER = Logger.getLogger(PalettesServlet.class);

	public PalettesServlet() {
		super(ApplicationPaths.getPaletteFile());
	}

	/**
	 * Handles the HTTP
	 * <code>POST</code> method.
	 *
	 * @param request  servlet request
	 * @param response servlet response
	 * @throws IOException      if an I/O error occurs
	 */
	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		// Only "add" is handled on POST; any other action sends nothing.
		String action = request.getParameter("action");
		String uuid = request.getParameter("uuid");
		LOGGER.info(String.format("doPost action : %s, uuid : %s", action, uuid));
		try {
			if ("add".equals(action)) {
				addToPalette(uuid, request, response);
				// The "palettes" lock is released only after addToPalette returns normally.
				FileLocker.unlock("palettes");
			}
		} catch (IOException | XMLStreamException e) {
			LOGGER.error("Error during action : " + action, e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	@Override
	final void processRequest(final HttpServletRequest request, final HttpServletResponse response)
			throws IOException {
		String action = request.getParameter("action");
		String uuid = request.getParameter("uuid");
		try {
			// An unmatched action is passed to the inherited GET handling.
			switch (action) {
			case "get":
				ServletUtil.setApplicationJsonContentType(response);
				ServletUtil.writeJsonInHttpResponse(response, getPalettes());
				break;
			case "remove":
				ServletUtil.writeJsonInHttpResponse(response, removePalette(uuid));
				break;
			default:
				super.doGet(request, response);
			}
		} catch (IOException | ServletException e) {
			LOGGER.error("Error during action : " + action, e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	/**
	 * For example, with an id of A, an item whose paletteInfos is {id:A} is dropped and its
	 * pictures deleted. [{id:A},{id:B}] becomes the single object {id:B}, and [{id:A}] becomes an
	 * empty array that is still stored. Each palette entry must carry a string "id".
	 */
	private JsonArray removePalette(final String id) throws IOException {
		JsonArrayBuilder jab = Json.createArrayBuilder();
		JsonArray palette = getPalettes();
		Iterator<JsonValue> paletteI = palette.iterator();
		paletteI.forEachRemaining(item -> {
			JsonObject paletteItem = (JsonObject) item;
			JsonObject informations = paletteItem.getJsonObject("informations");
			JsonValue jv = informations.get("paletteInfos");
			// An object form means the item belongs to exactly one palette.
			if (jv.getValueType() == JsonValue.ValueType.OBJECT) {
				JsonObject paletteInfos = jv.asJsonObject();
				if (!paletteInfos.getString("id").equals(id))
					jab.add(paletteItem);
				else
					try {
						// A failed picture deletion is logged, and the item is still left out of
						// the array.
						deleteObjectPictures(paletteItem);
					} catch (IOException ioe) {
						LOGGER.error(ioe);
					}
			} else {
				JsonArray paletteInfosJa = jv.asJsonArray();
				Iterator<JsonValue> paletteInfosI = paletteInfosJa.iterator();
				JsonArrayBuilder upPalInfJab = Json.createArrayBuilder();
				paletteInfosI.forEachRemaining(piI -> {
					JsonObject paletteInfos = (JsonObject) piI;
					if (!paletteInfos.getString("id").equals(id))
						upPalInfJab.add(paletteInfos);
				});
				JsonObjectBuilder upInfJob = Json.createObjectBuilder(informations);
				JsonArray upPalInfJa = upPalInfJab.build();
				// A list that shrinks to one entry goes back to the single-object form; any other
				// size stays an array.
				if (upPalInfJa.size() == 1) {
					upInfJob.add("paletteInfos", upPalInfJa.get(0));
				} else {
					upInfJob.add("paletteInfos", upPalInfJa);
				}
				JsonObjectBuilder upPalItJob = Json.createObjectBuilder(paletteItem);
				upPalItJob.add("informations", upInfJob);
				jab.add(upPalItJob);
			}
		});
		JsonArray ja = jab.build();
		Util.writeJsonArray(dataFile, ja);
		return ja;
	}

	/**
	 * The "thumbnail" key is required and resolved in the thumbnails directory, while textures are
	 * resolved in the palettes directory; deleteIfExists makes files that are already absent
	 * harmless.
	 */
	private void deleteObjectPictures(final JsonObject jo) throws IOException {
		String thumbnail = jo.getString("thumbnail");
		Files.deleteIfExists(ApplicationPaths.getThumbnailsDirectory().resolve(thumbnail));
		deletePicture(jo, "ambientOcclusion");
		deletePicture(jo, "bump");
		deletePicture(jo, "diffuse");
		deletePicture(jo, "displacement");
		deletePicture(jo, "emissive");
		deletePicture(jo, "normal");
		deletePicture(jo, "opacity");
		deletePicture(jo, "roughness");
		deletePicture(jo, "specular");
	}

	private void deletePicture(JsonObject jo, final String texture) throws IOException {
		// A texture key that is absent gives null and is skipped.
		String textureName = jo.getString(texture, null);
		if (textureName != null) {
			Files.deleteIfExists(ApplicationPaths.getPalettesDirectory().resolve(textureName));
		}
	}

	private void addToPalette(final String uuid, final HttpServletRequest request, final HttpServletResponse response)
			throws IOException, XMLStreamException {
		ProgressionIF progression = new ProgressionImpl(response);
		Path directory = ApplicationPaths.getTemporaryPalettesDirectory().toAbsolutePath().normalize();
		// The uuid names the temporary XML file, and a name that normalizes outside the directory,
		// such as "../x", is rejected with an IOException that doPost turns into a 500.
		Path file = directory.resolve(uuid + ".xml").normalize();
		if (!file.startsWith(directory)) {
			throw new IOException(String.format("Invalid palette %s", uuid));
		}
		int count = PaletteUtil.getItemCount(file);
		// Each item counts for two progress steps, so 5 items give a 10-byte Content-Length and 10
		// one-byte increments.
		progression.initialize(count * 2, null);
		PaletteUtil.addPalette(file, count, request, progression);
	}

	private JsonArray getPalettes() throws IOException {
		return Util.getJsonArray(dataFile);
	}
}
