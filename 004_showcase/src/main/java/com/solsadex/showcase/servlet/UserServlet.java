/*
 * Manages user accounts kept as a JSON array in the users file, answering a request according to
 * its "action" parameter. Adding a user derives a unique username from the person's names, stores
 * an AES-GCM-encrypted random password and returns the clear password to the caller. Resetting a
 * password follows the same pattern for an existing entry. Every change is a read-modify-write of
 * the whole file: get() loads the array, a new array is built, and the result is written back over
 * the file.
 */
package com.solsadex.showcase.servlet;

import com.solsadex.basic.encryption.Crypto;
import com.solsadex.basic.encryption.CryptoException;
import com.solsadex.basic.encryption.CryptoHelper;
import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.basic.misc.StringUtil;
import com.solsadex.showcase.application.ApplicationInfos;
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
import java.text.Normalizer;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

@WebServlet(
		name = "/user",
		urlPatterns = {
				"/servlet/user"
		}
)
public class UserServlet extends AbstractDataServlet {
	
	// Logger
	private static final LoggerIF LOGGER = Logger.getLogger(UserServlet.class);
	
	// Binds the inherited dataFile to the users file, which every action below reads and rewrites.
	public UserServlet() {
		super(ApplicationPaths.getUsersFile());
	}
	
	/**
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	@Override
	final void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		// Add, remove and reset each send back a JSON value through ServletUtil, while get writes
		// the array itself; any other action, including an unrecognised one, is passed to
		// super.doGet.
		String action = request.getParameter("action");
		
		try {
			
			switch (action) {
				case "add": {
					String user = request.getParameter("user");
					ServletUtil.writeJsonInHttpResponse(response, add(user));
					break;
				}
				case "get": {
					// Streams the stored array straight into the response, so each entry is sent
					// exactly as held in the file, with its password in encrypted form.
					ServletUtil.setApplicationJsonContentType(response);
					JsonArray users = getUsers();
					try (
							JsonWriter jw = Json.createWriter(response.getWriter());
								) {
						jw.writeArray(users);
					}
					break;
				}
				case "remove": {
					String username = request.getParameter("username");
					ServletUtil.writeJsonInHttpResponse(response, remove(username));
					break;
				}
				case "reset": {
					String username = request.getParameter("username");
					ServletUtil.writeJsonInHttpResponse(response, reset(username));
					break;
				}
				default: 
					super.doGet(request, response);
					break;
			}
			
		} catch (IOException | ServletException | CryptoException e) {
			
			// Every failure lands here and is answered with a 500 carrying the exception message,
			// including reset's "User ... not found" IOException.
			LOGGER.error("Error during action : " + action, e);
			
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
	
	/**
	 * 
	 * @return
	 * @throws IOException
	 */
	private JsonArray getUsers() throws IOException {
		return Util.getJsonArray(dataFile);
	}
	
	/**
	 * 
	 * @param user
	 * @return
	 * @throws IOException
	 */
	private synchronized JsonObject add(String user) throws IOException, CryptoException {
		
		// The request parameter must hold a JSON object with string members lastname, firstname
		// and company; manager and superuser default to false. The method is synchronized, like
		// remove and reset, so their read, rebuild and write steps do not interleave within this
		// servlet instance.
		try (
				JsonReader jr = Json.createReader(new StringReader(user));
					) {
			JsonObject userJo = jr.readObject();
			String lastname = userJo.getString("lastname").toLowerCase();
			String firstname = userJo.getString("firstname").toLowerCase();
			String company = userJo.getString("company").toLowerCase();
			boolean manager = userJo.getBoolean("manager", false);
			boolean superuser = userJo.getBoolean("superuser", false);
			
			// Normalization
			String normalizedLastname = Normalizer.normalize(lastname, Normalizer.Form.NFD).
	    		    replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
			String normalizedFirstname = Normalizer.normalize(firstname, Normalizer.Form.NFD).
	    		    replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
	    	// Build the new username (6 first chars of the lastname + _ + first char of the firstname)
			String prefix = (normalizedLastname.length() >= 6 ? normalizedLastname.substring(0, 6) : normalizedLastname) + "_";
			// Needs a non-empty firstname. For example, "Müller" and "Jean" are lowercased and
			// stripped of the diaeresis to "muller", giving the prefix "muller_" and the username
			// "muller_j".
			String username = prefix + normalizedFirstname.substring(0, 1);
			
			// Copies every existing record into the new array and collects their usernames so
			// collisions can be detected.
			JsonArray users = get();
			JsonArrayBuilder jab = Json.createArrayBuilder();
			Iterator<JsonValue> i = users.iterator();
			Set<String> usernames = new HashSet<>();
			
			while (i.hasNext()) {
				JsonObject jo = (JsonObject) i.next();
				usernames.add(jo.getString("username"));
				jab.add(jo);
			}
			// A taken username gets one more char of the firstname, then a number once the
			// firstname is used up
			for (int n = 2; usernames.contains(username); n++) {
				// Continuing the example, if "muller_j" is taken the loop tries n=2 "muller_je",
				// then "muller_jea" and "muller_jean", then n=5 "muller_jean5", then
				// "muller_jean6", until a free name appears.
				username = prefix + (n <= normalizedFirstname.length() ? normalizedFirstname.substring(0, n) : normalizedFirstname + n);
			}
			
			JsonObjectBuilder job = Json.createObjectBuilder();
			// The display name is built from the lowercased but not normalized names, so accents
			// are kept, and the lastname is upper-cased.
			job.add("name", StringUtil.capitalize(firstname) + " " + lastname.toUpperCase());
			job.add("company", StringUtil.capitalize(company));
			job.add("username", username);
			// The flags are written only when true, so readers must treat a missing flag as false.
			if (manager) {
				job.add("manager", manager);
			}
			if (superuser) {
				job.add("superuser", superuser);
			}
			// Only the encrypted password, made with the application's password key, goes into the
			// file. The clear value is not stored and reaches the caller only in the response
			// built below.
			Crypto crypto = Crypto.buildAESGCMCrypto(ApplicationInfos.getPasswordKey());
			// Générer un mot de passe aléatoire et le crypter
			String clearPassword = Util.getRandomString();
			String cryptPassword = CryptoHelper.encrypt(clearPassword, crypto);
			job.add("password", cryptPassword);
			job.add("time", new Date().getTime());
			job.add("uuid", Util.getUUID());
			jab.add(job);
			
			JsonArray ja = jab.build();
			// The whole array, with the new record at the end, replaces the file's content.
			Util.writeJsonArray(dataFile, ja);
			
			JsonObjectBuilder retJOB = Json.createObjectBuilder();
			retJOB.add("username", username);
			retJOB.add("password", clearPassword);
			
			return retJOB.build();
		}
	}
	
	/**
	 * 
	 * @param username
	 * @return
	 * @throws IOException
	 */
	private synchronized JsonArray remove(String username) throws IOException {
		
		// Keeps every entry whose username differs. An unknown username leaves the list unchanged,
		// but the file is still rewritten, and the remaining list is returned.
		JsonArray users = get();
		Iterator<JsonValue> i = users.iterator();
		JsonArrayBuilder jab = Json.createArrayBuilder();
		
		while (i.hasNext()) {
			JsonObject jo = (JsonObject) i.next();
			if (!jo.getString("username").equals(username)) {
				jab.add(jo);
			}
		}
		
		JsonArray ja = jab.build();
		Util.writeJsonArray(dataFile, ja);
		return ja;
	}
	
	/**
	 * 
	 * @param username
	 * @return
	 * @throws IOException 
	 * @throws CryptoException 
	 */
	private synchronized JsonObject reset(String username) throws IOException, CryptoException {
		
		JsonArray users = get();
		JsonArrayBuilder jab = Json.createArrayBuilder();
		Iterator<JsonValue> i = users.iterator();
		
		// The new password is made before the scan, so every entry matching the username gets the
		// same encrypted value.
		Crypto crypto = Crypto.buildAESGCMCrypto(ApplicationInfos.getPasswordKey());
		// Générer un nouveau mot de passe aléatoire et le crypter
		String clearPassword = Util.getRandomString();
		String cryptPassword = CryptoHelper.encrypt(clearPassword, crypto);
		
		boolean found = false;
		while (i.hasNext()) {
			JsonObject jo = (JsonObject) i.next();
			if (jo.getString("username").equals(username)) {
				// Copies all of the entry's fields and replaces only the password.
				JsonObjectBuilder job = Json.createObjectBuilder(jo);
				job.add("password", cryptPassword);
				jab.add(job.build());
				found = true;
				continue;
			}
			jab.add(jo);
		}
		// Throwing here happens before any write, so the file stays untouched, and processRequest
		// turns this into a 500 response.
		if (!found) {
			throw new IOException(String.format("User %s not found", username));
		}
		
		JsonArray ja = jab.build();
		Util.writeJsonArray(dataFile, ja);
		
		JsonObjectBuilder retJOB = Json.createObjectBuilder();
		retJOB.add("username", username);
		retJOB.add("password", clearPassword);
		return retJOB.build();
	}
	
	/**
	 * 
	 * @return
	 * @throws IOException
	 */
	private JsonArray get() throws IOException {
		// Loads the whole stored array; each mutating method starts from this snapshot.
		return Util.getJsonArray(dataFile);
	}

}
