/*
 * Signs web-client users in and out. For signIn it parses a JSON body holding username and
 * password and looks the pair up in the users file. It then throws away any existing session,
 * opens a new one, and asks the sessions service whether that session may be granted to the user.
 * The reply is either the user plus application settings or an object with a single error entry.
 * For signOut it releases the current session id in the sessions service and invalidates the
 * session; GET and POST follow the same path, and any other action leaves the response empty.
 */
package com.solsadex.showcase.servlet;

import com.solsadex.basic.encryption.Crypto;
import com.solsadex.basic.encryption.CryptoException;
import com.solsadex.basic.encryption.CryptoHelper;
import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.basic.misc.StringUtil;
import com.solsadex.showcase.Constants;
import com.solsadex.showcase.application.ApplicationInfos;
import com.solsadex.showcase.application.ApplicationPaths;
import com.solsadex.showcase.util.User;
import com.solsadex.showcase.util.Util;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.stream.Collectors;

@WebServlet(name = "/session", urlPatterns = "/servlet/session")
@MultipartConfig(fileSizeThreshold = Constants.FILE_SIZE_THRESHOLD, maxFileSize = Constants.MAX_FILE_SIZE, maxRequestSize = Constants.MAX_REQUEST_SIZE)
public class SessionServlet extends HttpServlet {

	private static final LoggerIF LOGGER = Logger.getLogger(SessionServlet.class);

	public SessionServlet() {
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

		String action = request.getParameter("action");
		LOGGER.debug(String.format("action : %s", action));

		switch (action) {
		case "signIn":
			// The body is read whole and parsed as one JSON object; getString throws if username
			// or password is absent or not a string, so authentication is not tried in that case.
			String body = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
			JsonObject jo = Util.getJsonObject(body);

			String username = jo.getString("username");
			String password = jo.getString("password");

			User user = authenticate(username, password);
			// A sign-in always starts a new session, so that no session id known before it is kept.
			HttpSession previous = request.getSession(false);
			if (previous != null) {
				previous.invalidate();
			}
			// The new session is created before the credentials are judged, so each outcome starts
			// from a fresh session; each failure branch below invalidates it again after writing
			// its reply.
			HttpSession hs = request.getSession();

			if (user == null) {
				JsonObjectBuilder job = Json.createObjectBuilder();
				job.add("error", "dic_authentication_failed");
				ServletUtil.writeJsonInHttpResponse(response, job.build());
				hs.invalidate();
			} else {
				// The sessions service decides for this session and user together; only when it
				// accepts does the client receive the user and infos, otherwise the session is
				// dropped as for a failed sign-in.
				if (ApplicationInfos.getSessionsService().isSessionAvailable(hs, user)) {
					ServletUtil.writeJsonInHttpResponse(response, getApplicationInfos(user.getJson()));
				} else {
					JsonObjectBuilder job = Json.createObjectBuilder();
					job.add("error", "dic_no_more_session_available");
					ServletUtil.writeJsonInHttpResponse(response, job.build());
					hs.invalidate();
				}
			}
			break;
		case "signOut":
			HttpSession hs2 = request.getSession(false);
			// Nothing to release when there is no current session
			if (hs2 == null) {
				break;
			}
			// The id is taken before invalidate, because most calls on a servlet session throw
			// IllegalStateException once it has been invalidated.
			String sessionId = hs2.getId();

			if (LOGGER.isTraceEnabled()) {
				User u = ApplicationInfos.getSessionsService().getUser(sessionId);
				LOGGER.trace(String.format("Signout : currentUser %s", u.getUsername()));
			}
			ApplicationInfos.getSessionsService().release(sessionId);
			hs2.invalidate();
			break;
		default:
			break;
		}

	}

	/**
	 * Builds the sign-in reply {"user": ..., "infos": {...}}. sup joins the kernel feature version
	 * and build number, so version 5 and build 120 give "BLD-DM-5.120". isExportEnabled is the
	 * negation of the XML-download-disabled flag, and sessionTimeout is sent as an int.
	 */
	private static JsonObject getApplicationInfos(JsonObject user) {
		JsonObjectBuilder job = Json.createObjectBuilder();

		job.add("featureVersion", ApplicationInfos.getKernelFeatureVersion());
		job.add("sup",
				String.format("BLD-DM-%s.%s", ApplicationInfos.getKernelFeatureVersion(),
						ApplicationInfos.getKernelBuildNumber()));
		job.add("biBuildNumber", ApplicationInfos.getBiBuildNumber());
		job.add("biBuildDate", ApplicationInfos.getBiBuildDate());
		job.add("biBuild", ApplicationInfos.getBiBuild());
		job.add("currentExportVersion", Constants.EXPORT_VERSION);
		job.add("dataURI", "servlet/resource/");
		job.add("sessionTimeout", ApplicationInfos.getSessionTimeout().intValue());
		job.add("isExportEnabled", !ApplicationInfos.notificationDisableXmlDownload());
		job.add("changeLogURL", "http://docs.example/suivi/devel/Showcase.xml");
		job.add("projectMode", ApplicationInfos.getProjectMode());

		JsonObjectBuilder job2 = Json.createObjectBuilder();
		job2.add("user", user);
		job2.add("infos", job);
		return job2.build();
	}

	/**
	 * Reads the users file on every call and scans its array in order; the first entry whose
	 * username matches exactly and whose password passes checkPassword becomes the User. Each
	 * element must be an object with string username and password entries. An unreadable file is
	 * logged as an error and, like a missing match, yields null, which the caller turns into an
	 * authentication failure.
	 */
	private static User authenticate(String username, String password) {
		Path users = ApplicationPaths.getUsersFile();

		try {
			JsonArray ja = Util.getJsonArray(users);

			for (Iterator<JsonValue> i = ja.iterator(); i.hasNext();) {
				JsonObject currentUserFromJson = (JsonObject) i.next();

				String currentUsername = currentUserFromJson.getString("username");
				String currentUserPassword = currentUserFromJson.getString("password");

				if (currentUsername.equals(username) && checkPassword(currentUserPassword, password)) {
					return new User(currentUserFromJson);
				}
			}
		} catch (IOException ioe) {
			LOGGER.error(String.format("Unable to open %s", users.toString()), ioe);
		}

		LOGGER.warn(String.format("User %s not found", username));
		return null;
	}

	/**
	 * Compares the stored value (first argument) with the typed one. Both null or empty counts as
	 * a match, and exactly one empty is a mismatch. Otherwise the stored value is decrypted with
	 * an AES-GCM Crypto built from the application password key and compared exactly. A
	 * CryptoException is logged and reported as a mismatch, so a stored value that cannot be
	 * decrypted never signs anyone in.
	 */
	private static boolean checkPassword(String password, String passwordToCheck) {
		boolean isUserPasswordNullOrEmpty = StringUtil.isNullOrEmpty(password);
		boolean isPasswordToCheckNullOrEmpty = StringUtil.isNullOrEmpty(passwordToCheck);

		LOGGER.info(String.format("isUserPasswordNullOrEmpty %s isPasswordToCheckNullOrEmpty %s",
				Boolean.toString(isUserPasswordNullOrEmpty), Boolean.toString(isPasswordToCheckNullOrEmpty)));

		boolean checked = false;

		if (isUserPasswordNullOrEmpty && isPasswordToCheckNullOrEmpty) {
			checked = true;
		} else if (!isPasswordToCheckNullOrEmpty && !isUserPasswordNullOrEmpty) {
			try {
				Crypto crypto = Crypto.buildAESGCMCrypto(ApplicationInfos.getPasswordKey());
				String decryptedPwd = CryptoHelper.decrypt(password,crypto);
				checked = passwordToCheck.equals(decryptedPwd);

			} catch (CryptoException ex) {
				LOGGER.warn("Error while checking password",ex);
			}
		}
		return checked;
	}

}
