/*
 * Keeps walls as a JSON array in the walls file and serves actions to list, add, update and remove
 * them, plus a check whether an item uuid appears as a parent inside any wall. Walls arrive as
 * JSON in the multipart part "wall". Every change reads the whole array via get(), builds a new
 * array and writes it back, stamping "time" and "uuid" on add and "updatedTime" on update.
 */
package com.solsadex.showcase.servlet;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.showcase.Constants;
import com.solsadex.showcase.application.ApplicationPaths;
import com.solsadex.showcase.util.Util;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Date;
import java.util.Iterator;

/**
 * The multipart configuration is what makes request.getPart usable; its size limits come from
 * Constants.
 */
@WebServlet(
		name = "/walls",
		urlPatterns = {
				"/servlet/walls"
		}
)
@MultipartConfig(fileSizeThreshold = Constants.FILE_SIZE_THRESHOLD, maxFileSize = Constants.MAX_FILE_SIZE, maxRequestSize = Constants.MAX_REQUEST_SIZE)
public class WallsServlet extends AbstractDataServlet {

	// Logger
	private static final LoggerIF LOGGER = Logger.getLogger(WallsServlet.class);
	
	public WallsServlet() {
		super(ApplicationPaths.getWallsFile());
	}

	@Override
	final void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		// The uuid parameter is read for every action, but only remove and isInWall use it.
		String action = request.getParameter("action");
		String uuid = request.getParameter("uuid");
		
		LOGGER.debug(String.format("action : %s, uuid : %s", action, uuid));
		
		try {
			switch (action) {
				case "get" : {
					ServletUtil.writeJsonInHttpResponse(response, get());
					break;
				}
				case "add" : {
					Part wall = request.getPart("wall");
					ServletUtil.writeJsonInHttpResponse(response, add(wall));
					break;
				}
				case "update" : {
					Part wall = request.getPart("wall");
					ServletUtil.writeJsonInHttpResponse(response, update(wall));
					break;
				}
				case "remove" : {
					ServletUtil.writeJsonInHttpResponse(response, remove(uuid));
					break;
				}
				case "isInWall" : {
					// Answers in plain text, "true" or "false", rather than JSON.
					ServletUtil.setTextPlainContentType(response);
					PrintWriter pw = response.getWriter();
					pw.write(isInWall(uuid).toString());
					break;
				}
				default : super.doGet(request, response);
			}
		} catch (IOException | ServletException e) {
			LOGGER.error("Error during deployment", e);
			// Errors are logged and answered with a bare 500 status, with no message.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * 
	 * @return
	 * @throws IOException 
	 */
	private JsonArray get() throws IOException {
		return Util.getJsonArray(dataFile);
	}
	
	/**
	 * 
	 * @param wall
	 * @return
	 * @throws IOException
	 */
	private JsonArray add(Part wall) throws IOException {
		// Appends the submitted wall after copies of all existing walls. Because builder add
		// replaces an existing name, any "time" or "uuid" sent by the client is overwritten with
		// the current time and a fresh uuid.
		try (
				JsonReader jr = Json.createReader(wall.getInputStream());
		) {
			JsonObject walljo = jr.readObject();
			
			JsonArray walls = get();
			JsonArrayBuilder jab = Json.createArrayBuilder();
			Iterator<JsonValue> i = walls.iterator();
			
			while (i.hasNext()) {
				JsonObject jo = (JsonObject) i.next();
				jab.add(jo);
			}
			
			JsonObjectBuilder job = Json.createObjectBuilder(walljo);
			job.add("time", new Date().getTime());
			job.add("uuid", Util.getUUID());
			jab.add(job);
			
			JsonArray ja = jab.build();
			// Creates the file when it is absent, before the write.
			if (!Files.exists(dataFile)) {
				Files.createFile(dataFile);
			}
			Util.writeJsonArray(dataFile, ja);
			
			return ja;
		}
	}
	
	/**
	 * 
	 * @param wall
	 * @return
	 * @throws IOException
	 */
	private JsonArray update(Part wall) throws IOException {
		
		try (
				JsonReader jr = Json.createReader(wall.getInputStream());
		) {
			JsonObject walljo = jr.readObject();
			// The submitted wall must carry a string "uuid". The matching entry is replaced
			// entirely by the submitted fields plus "updatedTime", so a field the client omits,
			// such as "time", is lost. If no entry matches, nothing is appended and the list is
			// rewritten unchanged.
			String uuid = walljo.getString("uuid");
			JsonObjectBuilder job = Json.createObjectBuilder(walljo);
			job.add("updatedTime", new Date().getTime());
			
			JsonArray walls = get();
			JsonArrayBuilder jab = Json.createArrayBuilder();
			Iterator<JsonValue> i = walls.iterator();
			
			while (i.hasNext()) {
				JsonObject jo = (JsonObject) i.next();
				if (jo.getString("uuid").equals(uuid)) {
					jab.add(job);
					continue;
				}
				jab.add(jo);
			}
			
			JsonArray ja = jab.build();
			if (!Files.exists(dataFile)) {
				Files.createFile(dataFile);
			}
			Util.writeJsonArray(dataFile, ja);
			
			return ja;
		}
	}
	
	/**
	 * 
	 * @param uuid
	 * @return
	 * @throws IOException
	 */
	private JsonArray remove(String uuid) throws IOException {
		// Keeps every wall whose uuid differs; an unknown uuid rewrites the same list. Every
		// stored wall must have a string "uuid".
		JsonArray walls = get();
		JsonArrayBuilder jab = Json.createArrayBuilder();
		Iterator<JsonValue> i = walls.iterator();
		
		while (i.hasNext()) {
			JsonObject jo = (JsonObject) i.next();
			String mUuid = jo.getString("uuid");
			if (!mUuid.equals(uuid)) {
				jab.add(jo);
			}
		}
		
		JsonArray newWalls = jab.build();
		
		Util.writeJsonArray(dataFile, newWalls);
		
		return newWalls;
	}
	
	/**
	 * 
	 * @param uuid
	 * @return
	 * @throws IOException
	 */
	private Boolean isInWall(String uuid) throws IOException {
		// Each wall's "items" is an array of arrays of objects, each carrying "parentUuid". For
		// example, items [[{parentUuid:"a"}],[{parentUuid:"b"}]] yields true for "b". The scan
		// visits everything even after a match, so every wall needs "items" and every object needs
		// "parentUuid".
		boolean found = false;
		JsonArray walls = get();
		Iterator<JsonValue> i = walls.iterator();
		
		while (i.hasNext()) {
			JsonObject wall = (JsonObject) i.next();
			JsonArray items = wall.getJsonArray("items");
			Iterator<JsonValue> j = items.iterator();
			
			while (j.hasNext()) {
				JsonArray item = (JsonArray) j.next();
				Iterator<JsonValue> k = item.iterator();
				
				while (k.hasNext()) {
					JsonObject itemK = (JsonObject) k.next();
					String mpUuid = itemK.getString("parentUuid");
					if (mpUuid.equals(uuid)) {
						found = true;
					}
				}
			}
		}
		
		return found;
	}
}
