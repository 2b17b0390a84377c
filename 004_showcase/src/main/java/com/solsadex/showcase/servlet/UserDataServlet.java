/*
 * Keeps each user's preferences and saved searches in one JSON file, username.json in the users
 * directory. Every action reads the whole file, rebuilds it with one top-level entry replaced, and
 * writes the whole object back, so other entries survive unchanged. All actions arrive as GET
 * query parameters. Reads reply with the stored object or an empty one, search changes reply with
 * the updated searches object, and savePreferences replies with an empty text/plain body.
 */
package com.solsadex.showcase.servlet;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.showcase.application.ApplicationPaths;
import com.solsadex.showcase.util.Util;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Path;

/**
 * A servlet to manipulate user data.
 */
@WebServlet(name = "/userdata", urlPatterns = "/servlet/userdata")
public class UserDataServlet extends HttpServlet {

	private static final LoggerIF LOGGER = Logger.getLogger(UserDataServlet.class);

	/**
	 * Looked up once per servlet instance; every user file path is resolved against it and checked
	 * to stay inside it.
	 */
	private final Path usersDirectoryPath;

	public UserDataServlet() {
		super();
		usersDirectoryPath = ApplicationPaths.getUsersDirectory();

	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String action = request.getParameter("action");
		String username = request.getParameter("username");

		LOGGER.debug(String.format("action : %s, username : %s", action, username));

		switch (action) {
		case "getPreferences":
			ServletUtil.writeJsonInHttpResponse(response, getPreferences(username));
			break;
		case "savePreferences":
			String options = request.getParameter("options");
			savePreferences(options, username);
			ServletUtil.setTextPlainContentType(response);
			response.getOutputStream().flush();
			break;
		case "getSearches":
			ServletUtil.writeJsonInHttpResponse(response, getSearches(username));
			break;
		case "addSearch":
			String search = request.getParameter("search");
			String name = request.getParameter("name");
			ServletUtil.writeJsonInHttpResponse(response, addSearch(search, name, username));
			break;
		case "removeSearches":
			String uuid = request.getParameter("uuid");
			ServletUtil.writeJsonInHttpResponse(response, removeSearch(uuid, username));
			break;
		default:
			break;
		}
	}

	private JsonObject getPreferences(String username) throws IOException {
		JsonObject data = getUserFile(username);
		JsonObject preferencesJo = data.getJsonObject("preferences");
		// A missing preferences entry gives an empty object rather than null; getSearches treats a
		// missing searches entry the same way.
		return preferencesJo == null ? Json.createObjectBuilder().build() : preferencesJo;
	}

	/**
	 * options must parse to a JSON object or reading it throws; it replaces the previous
	 * preferences whole rather than being merged key by key.
	 */
	private void savePreferences(String options, String username) throws IOException {
		JsonObject data = getUserFile(username);
		JsonObjectBuilder dataJob = Json.createObjectBuilder(data);
		try (JsonReader jr = Json.createReader(new StringReader(options))) {
			JsonObject jo = jr.readObject();
			dataJob.add("preferences", jo);
		}
		JsonObject jo = dataJob.build();
		Util.writeJsonObject(getUserFilePath(username), jo);
	}

	private JsonObject getSearches(String username) throws IOException {
		JsonObject data = getUserFile(username);
		JsonObject searchesJo = data.getJsonObject("searches");
		return searchesJo == null ? Json.createObjectBuilder().build() : searchesJo;
	}

	/**
	 * The search is stored under name with a freshly generated uuid entry, replacing any uuid it
	 * already had. Because the builder's add replaces an existing key, reusing a name overwrites
	 * that search. For example, adding the name "recent" twice leaves one "recent" entry holding
	 * the second uuid.
	 */
	private JsonObject addSearch(String search, String name, String username) throws IOException {
		JsonObject data = getUserFile(username);
		JsonObjectBuilder dataJob = Json.createObjectBuilder(data);
		JsonObject searchJo = data.getJsonObject("searches");
		try (JsonReader jr = Json.createReader(new StringReader(search))) {
			JsonObject jo = jr.readObject();
			JsonObjectBuilder job = Json.createObjectBuilder(jo);
			job.add("uuid", Util.getUUID());
			JsonObjectBuilder searchJob = searchJo == null ? Json.createObjectBuilder()
					: Json.createObjectBuilder(searchJo);
			searchJob.add(name, job);
			dataJob.add("searches", searchJob);
		}
		JsonObject jo = dataJob.build();
		Util.writeJsonObject(getUserFilePath(username), jo);
		return jo.getJsonObject("searches");
	}

	/**
	 * Rebuilds searches, keeping only entries whose uuid differs, so every entry with that uuid is
	 * removed. An unknown uuid leaves the searches as they were, though the file is still
	 * rewritten. Each entry must hold a string uuid, or getString throws.
	 */
	private JsonObject removeSearch(String uuid, String username) throws IOException {
		JsonObject data = getUserFile(username);
		JsonObjectBuilder dataJob = Json.createObjectBuilder(data);
		JsonObject searchJo = data.getJsonObject("searches");
		JsonObjectBuilder searchJob = Json.createObjectBuilder();
		for (String searchKey : searchJo.keySet()) {
			JsonObject jo = searchJo.getJsonObject(searchKey);
			if (!uuid.equals(jo.getString("uuid"))) {
				searchJob.add(searchKey, jo);
			}
		}
		dataJob.add("searches", searchJob);
		JsonObject jo = dataJob.build();
		Util.writeJsonObject(getUserFilePath(username), jo);
		return jo.getJsonObject("searches");
	}

	private JsonObject getUserFile(String username) throws IOException {
		Path userDirFile = getUserFilePath(username);
		return Util.getJsonObject(userDirFile);
	}

	/**
	 * Appends .json before resolving, then rejects paths outside the users directory. With
	 * directory /data/users, "alice" gives /data/users/alice.json, while "../alice" normalizes to
	 * /data/alice.json and throws IOException.
	 */
	private Path getUserFilePath(String username) throws IOException {
		Path userFile = usersDirectoryPath.resolve(username + ".json");
		if (!userFile.toAbsolutePath().normalize().startsWith(usersDirectoryPath.toAbsolutePath().normalize())) {
			throw new IOException(String.format("Invalid user name : %s", username));
		}
		return userFile;
	}

}
